/*
 * Test shadow of a USB device connection: what the app sends on a bulk OUT endpoint goes to the
 * device stand-in, whose answer the app reads on the bulk IN endpoint (-1 on timeout, as Android
 * does). The stock shadow cannot feed a bulk IN read.
 */
package fr.bradevio.timsscr.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class UsbLinkShadow extends ShadowUsbDeviceConnection {

	private static volatile UnaryOperator<byte[]> attached;
	/**
	 * The device attached when this connection was opened: threads of earlier tests keep theirs.
	 */
	private final UnaryOperator<byte[]> device = attached;
	private final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<byte[]>();
	/**
	 * The data of the last SET_LINE_CODING request.
	 */
	public static volatile byte[] lineCoding;

	/**
	 * Puts a device at the other end of the connections opened from now on: it takes each message
	 * sent, and answers one (or null).
	 */
	public static void attach(UnaryOperator<byte[]> standIn) {
		attached = standIn;
		lineCoding = null;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			byte[] answer = device.apply(Arrays.copyOfRange(buffer, offset, offset + length));
			if (answer != null)
				answers.add(answer);
			return length;
		}
		try {
			byte[] answer = answers.poll(timeout, TimeUnit.MILLISECONDS);
			if (answer == null)
				return -1;
			System.arraycopy(answer, 0, buffer, offset, answer.length);
			return answer.length;
		} catch (InterruptedException e) {
			return -1;
		}
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
			int timeout) {
		if (request == 0x20)
			lineCoding = Arrays.copyOf(buffer, length);
		return length;
	}
}
