/*
 * Checked exception offering the four usual Exception constructors, each passing its message and
 * cause unchanged to the superclass.
 */
package com.other.usb.device.exception;

public class BluetoothFtException extends Exception {

	public BluetoothFtException() {
	}
	
	public BluetoothFtException(String msg) {
		super(msg);
	}
	
	public BluetoothFtException(Throwable t) {
		super(t);
	}
	
	public BluetoothFtException(String msg, Throwable t) {
		super(msg, t);
	}
}
