/*
 * Connects to a reader over an RFCOMM socket to the service record of SERIAL_PORT and carries the
 * inherited CCID messages over the socket's streams. open keeps the socket only once it is
 * connected with both streams in hand; send writes and flushes each whole message, while receive
 * returns what one read yields, which may be less than asked, leaving the adapter to read again
 * until the answer is complete.
 */
package com.other.usb;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.other.usb.apdu.connection.ApduConnectionAdapter;
import com.other.usb.apdu.connection.ApduConnectionException;
import com.other.usb.device.exception.BluetoothFtException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Smart-card reader speaking CCID over a Bluetooth serial port (RFCOMM), connected on first use.
 */
public class BluetoothFTConnection extends ApduConnectionAdapter {

	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothDevice device;
	private BluetoothSocket socket = null;
	private InputStream input = null;
	private OutputStream output = null;

	public BluetoothFTConnection(BluetoothDevice device) {
		this.device = device;
	}

	@Override
	public synchronized void open() throws ApduConnectionException {
		if (socket != null)
			return;
		try {
			BluetoothSocket connected = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
			connected.connect();
			input = connected.getInputStream();
			output = connected.getOutputStream();
			// Set last, so a failed attempt leaves it null and the next open tries again.
			socket = connected;
		} catch (IOException e) {
			throw failure(new BluetoothFtException("Cannot connect to " + device.getName(), e));
		}
	}

	@Override
	protected void send(byte[] message) throws ApduConnectionException {
		try {
			output.write(message);
			output.flush();
		} catch (IOException e) {
			throw failure(new BluetoothFtException(e));
		}
	}

	@Override
	protected int receive(byte[] buffer, int offset, int length) throws ApduConnectionException {
		int count;
		try {
			count = input.read(buffer, offset, length);
		} catch (IOException e) {
			throw failure(new BluetoothFtException(e));
		}
		// A read of -1 means the stream has ended; returning it would shrink the adapter's byte
		// count.
		if (count < 0)
			throw failure(new BluetoothFtException("The Bluetooth link is closed"));
		return count;
	}

	private static ApduConnectionException failure(BluetoothFtException cause) {
		return new ApduConnectionException("Bluetooth reader failure", cause);
	}
}
