/*
 * Checked exception that carries only an optional message; it has no constructor that takes a
 * cause.
 */
package com.other.usb.device.exception;

public class UsbCommandTransmissionException extends Exception {

	private static final long serialVersionUID = 7866707651866044939L;

	public UsbCommandTransmissionException() {
		super();
	}
	
	public UsbCommandTransmissionException(String message) {
		super(message);
	}
}
