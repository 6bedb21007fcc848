/*
 * Stand-in for the PL2303 USB-serial driver that Prolific ships for Android, which no package
 * registry serves. Written here from its callers (UevDetectionActivity, PL2303Connector), with only
 * the members they call. It does the work over UsbManager: finds the cable (vendor 0x067B, product
 * 0x2303), asks permission, sets the line with the CDC SET_LINE_CODING request, and writes and reads
 * the bulk endpoints. The chip's own vendor requests and flow control are not sent.
 */
package tw.com.prolific.driver.pl2303;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;

public class PL2303Driver {

	public enum BaudRate {
		B9600(9600), B19200(19200), B115200(115200);

		final int rate;

		BaudRate(int rate) {
			this.rate = rate;
		}
	}

	public enum DataBits {
		D8(8);

		final int bits;

		DataBits(int bits) {
			this.bits = bits;
		}
	}

	/**
	 * The bCharFormat of SET_LINE_CODING: 0 for one stop bit.
	 */
	public enum StopBits {
		S1(0);

		final int code;

		StopBits(int code) {
			this.code = code;
		}
	}

	/**
	 * The bParityType of SET_LINE_CODING: 2 for even.
	 */
	public enum Parity {
		EVEN(2);

		final int code;

		Parity(int code) {
			this.code = code;
		}
	}

	public enum FlowControl {
		OFF
	}

	private static final int VENDOR_ID = 0x067B;
	private static final int PRODUCT_ID = 0x2303;
	private static final int SET_LINE_CODING = 0x20;
	private static final int CLASS_INTERFACE_OUT = 0x21;
	private static final int TIMEOUT = 1000;
	private static final int READ_TIMEOUT = 50;

	private final UsbManager manager;
	private final Context context;
	private final String permissionAction;
	private UsbDeviceConnection connection = null;
	private UsbInterface usbInterface = null;
	private UsbEndpoint bulkIn = null;
	private UsbEndpoint bulkOut = null;

	public PL2303Driver(UsbManager manager, Context context, String permissionAction) {
		this.manager = manager;
		this.context = context;
		this.permissionAction = permissionAction;
	}

	/**
	 * Finds the cable among the attached devices and opens it when permission is granted, else
	 * asks for it with a broadcast of the permission action.
	 * @return true once the cable is open
	 */
	public boolean enumerate() {
		for (UsbDevice device : manager.getDeviceList().values()) {
			if (device.getVendorId() != VENDOR_ID || device.getProductId() != PRODUCT_ID)
				continue;
			if (!manager.hasPermission(device)) {
				manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, new Intent(permissionAction), 0));
				return false;
			}
			return open(device);
		}
		return false;
	}

	private boolean open(UsbDevice device) {
		UsbDeviceConnection opened = manager.openDevice(device);
		if (opened == null)
			return false;
		UsbInterface found = device.getInterface(0);
		if (!opened.claimInterface(found, true)) {
			opened.close();
			return false;
		}
		for (int i = 0; i < found.getEndpointCount(); i++) {
			UsbEndpoint endpoint = found.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
					bulkIn = endpoint;
				else
					bulkOut = endpoint;
			}
		}
		usbInterface = found;
		connection = opened;
		return true;
	}

	public boolean isConnected() {
		return connection != null;
	}

	public boolean InitByPortSetting(BaudRate baudRate, DataBits dataBits, StopBits stopBits, Parity parity,
			FlowControl flowControl) {
		try {
			return setup(baudRate, dataBits, stopBits, parity, flowControl) == 1;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Sets the line: rate (4 bytes, little-endian), stop bits, parity, data bits.
	 * @return 1 once the port is set
	 */
	public int setup(BaudRate baudRate, DataBits dataBits, StopBits stopBits, Parity parity, FlowControl flowControl)
			throws IOException {
		if (!isConnected())
			throw new IOException("PL2303 not connected");
		byte[] lineCoding = { (byte) baudRate.rate, (byte) (baudRate.rate >> 8), (byte) (baudRate.rate >> 16),
				(byte) (baudRate.rate >> 24), (byte) stopBits.code, (byte) parity.code, (byte) dataBits.bits };
		if (connection.controlTransfer(CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, 0, lineCoding, lineCoding.length,
				TIMEOUT) < 0)
			throw new IOException("SET_LINE_CODING failed");
		return 1;
	}

	/**
	 * @return the number of bytes written, negative on failure
	 */
	public int write(byte[] buffer, int length) {
		if (!isConnected())
			return -1;
		return connection.bulkTransfer(bulkOut, buffer, length, TIMEOUT);
	}

	/**
	 * @return the number of bytes read, 0 when nothing came, negative when not connected
	 */
	public int read(byte[] buffer) {
		if (!isConnected())
			return -1;
		int count = connection.bulkTransfer(bulkIn, buffer, buffer.length, READ_TIMEOUT);
		// Android answers -1 for a transfer that timed out: nothing came.
		return count < 0 ? 0 : count;
	}

	public void end() {
		if (isConnected()) {
			connection.releaseInterface(usbInterface);
			connection.close();
			connection = null;
		}
	}
}
