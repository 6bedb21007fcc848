/*
 * Opens a USB smart-card reader through UsbManager and keeps the first claimable interface that
 * has both a bulk IN and a bulk OUT endpoint, together with those two endpoints, for the inherited
 * CCID exchanges. ApduConnectionAdapter calls open before each exchange, so open must cost nothing
 * once done, and send and receive assume it has succeeded. Each failure reaches callers as an
 * ApduConnectionException whose cause tells whether the device was unavailable or a transfer
 * failed.
 */
package com.other.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.other.usb.apdu.connection.ApduConnectionAdapter;
import com.other.usb.apdu.connection.ApduConnectionException;
import com.other.usb.device.exception.NotAvailableUSBDeviceException;
import com.other.usb.device.exception.UsbCommandTransmissionException;

/**
 * Smart-card reader of the USB CCID class, reached through the bulk endpoints of its interface.
 */
public class AndroidCCIDConnection extends ApduConnectionAdapter {

	/**
	 * Milliseconds each bulk transfer may wait before it fails.
	 */
	private static final int TIMEOUT = 5000;

	private final UsbManager manager;
	private final UsbDevice device;
	/**
	 * Stays null until open has claimed an interface; it is what marks the link as open.
	 */
	private UsbDeviceConnection connection = null;
	private UsbEndpoint bulkIn = null;
	private UsbEndpoint bulkOut = null;

	public AndroidCCIDConnection(UsbManager manager, UsbDevice device) {
		this.manager = manager;
		this.device = device;
	}

	/**
	 * Opens the device and claims its interface that has bulk endpoints.
	 */
	@Override
	public synchronized void open() throws ApduConnectionException {
		// Already open: return at once, as each exchange calls open.
		if (connection != null)
			return;
		UsbDeviceConnection opened = manager.openDevice(device);
		if (opened == null)
			throw notAvailable("The device cannot be opened");
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface usbInterface = device.getInterface(i);
			UsbEndpoint in = null;
			UsbEndpoint out = null;
			for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
				UsbEndpoint endpoint = usbInterface.getEndpoint(j);
				if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
						in = endpoint;
					else
						out = endpoint;
				}
			}
			// Short-circuit order: claiming is tried only on an interface with both directions;
			// forcing it takes the interface from any kernel driver, and a refused claim moves on
			// to the next interface.
			if (in != null && out != null && opened.claimInterface(usbInterface, true)) {
				bulkIn = in;
				bulkOut = out;
				connection = opened;
				return;
			}
		}
		// No interface qualified: release the handle before failing, leaving every field null so a
		// later open starts over.
		opened.close();
		throw notAvailable("The device has no CCID interface");
	}

	@Override
	protected void send(byte[] message) throws ApduConnectionException {
		if (connection.bulkTransfer(bulkOut, message, message.length, TIMEOUT) != message.length)
			throw transmissionFailure("Bulk OUT transfer failed");
	}

	@Override
	protected int receive(byte[] buffer, int offset, int length) throws ApduConnectionException {
		int count = connection.bulkTransfer(bulkIn, buffer, offset, length, TIMEOUT);
		if (count <= 0)
			throw transmissionFailure("Bulk IN transfer failed");
		return count;
	}

	private ApduConnectionException notAvailable(String message) {
		return new ApduConnectionException(message,
				new NotAvailableUSBDeviceException(message + ": " + device.getDeviceName()));
	}

	private static ApduConnectionException transmissionFailure(String message) {
		return new ApduConnectionException(message, new UsbCommandTransmissionException(message));
	}
}
