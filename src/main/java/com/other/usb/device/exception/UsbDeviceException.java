/*
 * Checked exception built with no argument, with a message or with a cause; each constructor
 * passes its argument straight to Exception.
 */
package com.other.usb.device.exception;

public class UsbDeviceException extends Exception {

	/**
	 * Generated serial version UID.
	 */
	private static final long serialVersionUID = -1156028201713756451L;

	public UsbDeviceException() {
		super();
	}

	public UsbDeviceException(String text) {
		super(text);
	}

	public UsbDeviceException(Throwable cause) {
		super(cause);
	}
}
