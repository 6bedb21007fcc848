package com.other.usb.device.exception;

/**
 * Final checked exception with a fixed serialVersionUID, so serialized instances stay readable as
 * long as the fields keep their shape.
 */
public final class NotAvailableUSBDeviceException extends Exception {
	/**
	 * Generated serial version UID.
	 */
	private static final long serialVersionUID = 6544243612069659316L;

	/**
	 * Instantiates a new not available usb device exception.
	 *
	 * @param text
	 *            the text
	 * @param cause
	 *            the cause
	 */
	public NotAvailableUSBDeviceException(final String text,
	                                      final Throwable cause) {
		super(text, cause);
	}

	/**
	 * Instantiates a new not available usb device exception.
	 *
	 * @param text
	 *            the text
	 */
	public NotAvailableUSBDeviceException(final String text) {
		super(text);
	}
}
