package com.other.usb.apdu.connection;

/**
 * Failure of an {@link ApduConnection}; the cause tells the reader's own failure.
 */
public class ApduConnectionException extends Exception {

	private static final long serialVersionUID = -2787164327066478263L;

	public ApduConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
