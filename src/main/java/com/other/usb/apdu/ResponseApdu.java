package com.other.usb.apdu;

import java.util.Arrays;

/**
 * Answer of a card to a command APDU: the response data followed by the two status bytes.
 */
public class ResponseApdu {

	private final byte[] bytes;

	public ResponseApdu(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * @return the whole answer, status word included
	 */
	public byte[] getBytes() {
		return bytes;
	}

	/**
	 * @return the answer without its last two bytes
	 */
	public byte[] getData() {
		return Arrays.copyOf(bytes, bytes.length - 2);
	}

	/**
	 * @return the last two bytes of the answer, e.g. 90 00
	 */
	public ResponseApdu getStatusWord() {
		return new ResponseApdu(Arrays.copyOfRange(bytes, bytes.length - 2, bytes.length));
	}
}
