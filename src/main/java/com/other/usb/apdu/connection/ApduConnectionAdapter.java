package com.other.usb.apdu.connection;

import android.util.Log;

import com.other.usb.apdu.ResponseApdu;
import com.other.usb.device.exception.UsbResponseException;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Smart-card reader of the USB CCID class. The CCID messages are built and read here, whatever
 * carries them (USB bulk transfers or a Bluetooth serial link): one exchange at a time, since
 * watching the slot and reading the card share the reader. Once a listener is added, the slot is
 * watched and the listeners are told when a card comes or goes.
 */
public abstract class ApduConnectionAdapter implements ApduConnection {

	private static final byte PC_TO_RDR_ICC_POWER_ON = 0x62;
	private static final byte PC_TO_RDR_GET_SLOT_STATUS = 0x65;
	private static final byte PC_TO_RDR_XFR_BLOCK = 0x6F;
	private static final int HEADER_LENGTH = 10;
	private static final int ICC_ABSENT = 2;
	/**
	 * Milliseconds between two slot status requests.
	 */
	private static final int POLL_DELAY = 300;

	private final List<CardConnectionListener> listeners = new CopyOnWriteArrayList<CardConnectionListener>();
	private Thread slotWatcher = null;
	private byte sequence = 0;

	/**
	 * Sends a whole CCID message to the reader.
	 */
	protected abstract void send(byte[] message) throws ApduConnectionException;

	/**
	 * Reads what the reader sent, at most length bytes put into buffer from offset.
	 * @return the number of bytes read
	 */
	protected abstract int receive(byte[] buffer, int offset, int length) throws ApduConnectionException;

	@Override
	public byte[] reset() throws ApduConnectionException {
		return getData(exchange(PC_TO_RDR_ICC_POWER_ON, new byte[0]));
	}

	@Override
	public ResponseApdu transmit(byte[] command) throws ApduConnectionException {
		return new ResponseApdu(getData(exchange(PC_TO_RDR_XFR_BLOCK, command)));
	}

	public void addCardConnectionListener(CardConnectionListener listener) {
		listeners.add(listener);
		if (slotWatcher == null) {
			slotWatcher = new Thread(new Runnable() {
				@Override
				public void run() {
					watchSlot();
				}
			});
			slotWatcher.setDaemon(true);
			slotWatcher.start();
		}
	}

	private void watchSlot() {
		boolean present = false;
		while (true) {
			try {
				byte[] status = exchange(PC_TO_RDR_GET_SLOT_STATUS, new byte[0]);
				if (present != ((status[7] & 0x03) != ICC_ABSENT)) {
					present = !present;
					CardConnectionEvent event = new CardConnectionEvent(this);
					for (CardConnectionListener listener : listeners) {
						if (present)
							listener.cardInserted(event);
						else
							listener.cardRemoved(event);
					}
				}
			} catch (ApduConnectionException e) {
				Log.w("ApduConnectionAdapter", "slot status: " + e.getCause());
			}
			try {
				Thread.sleep(POLL_DELAY);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Sends a CCID message (header of 10 bytes, then the data) and reads the reader's answer.
	 * @return the whole answer, header included
	 */
	private synchronized byte[] exchange(byte messageType, byte[] data) throws ApduConnectionException {
		open();
		byte[] message = new byte[HEADER_LENGTH + data.length];
		message[0] = messageType;
		for (int i = 0; i < 4; i++)
			message[1 + i] = (byte) (data.length >> (8 * i));
		message[6] = sequence++;
		System.arraycopy(data, 0, message, HEADER_LENGTH, data.length);
		send(message);

		byte[] answer = new byte[HEADER_LENGTH + 512];
		int length = 0;
		int expected = HEADER_LENGTH;
		while (length < expected) {
			length += receive(answer, length, answer.length - length);
			if (length >= HEADER_LENGTH) {
				expected = HEADER_LENGTH + (answer[1] & 0xFF) + ((answer[2] & 0xFF) << 8) + ((answer[3] & 0xFF) << 16);
				if (expected > answer.length)
					answer = Arrays.copyOf(answer, expected);
			}
		}
		return Arrays.copyOf(answer, expected);
	}

	/**
	 * @return the data of a successful answer
	 */
	private static byte[] getData(byte[] answer) throws ApduConnectionException {
		byte commandStatus = (byte) ((answer[7] >> 6) & 0x03);
		if (commandStatus != 0) {
			throw new ApduConnectionException("The reader refused the command", new UsbResponseException(
					answer[8], (byte) (answer[7] & 0x03), commandStatus, "CCID command failed"));
		}
		return Arrays.copyOfRange(answer, HEADER_LENGTH, answer.length);
	}
}
