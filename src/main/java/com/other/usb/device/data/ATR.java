/*
 * Wraps a byte array, keeping and returning the same array reference without copying it.
 */
package com.other.usb.device.data;

public class ATR {

	private final byte[] atrBytes;
	
	public ATR(byte[] bytes) {
		atrBytes = bytes;
	}

	public byte[] getAtrBytes() {
		return atrBytes;
	}
}
