/*
 * Checked exception with an optional message only; no constructor takes a cause.
 */
package com.other.usb.device.exception;

public class UsbSmartCardChannelException extends Exception {

	private static final long serialVersionUID = 5669734920651151641L;
	
	public UsbSmartCardChannelException() {
		super();
	}
	
	public UsbSmartCardChannelException(String message) {
		super(message);
	}

}
