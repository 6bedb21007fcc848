/*
 * Checked exception that keeps three status bytes beside its message and prints all three with the
 * message in toString.
 */
package com.other.usb.device.exception;

import fr.bradevio.timsscr.utils.Fonctions;

public class UsbResponseException extends Exception {

	private static final long serialVersionUID = 6173469040352723982L;

	private final byte errorCode;
	private final byte iccStatus;
	private final byte commandStatus;

	public UsbResponseException(byte errorCode, byte iccStatus,
	                            byte commandStatus, String msg) {
		super(msg);
		this.errorCode = errorCode;
		this.iccStatus = iccStatus;
		this.commandStatus = commandStatus;
	}

	@Override
	public String toString() {
		// The three bytes have no getters, so this text is the only place they show; each byte
		// goes through oneByteToInt and then hexify before being joined with the message.
		return "Response error [code=" + Fonctions.hexify(Fonctions.oneByteToInt(errorCode)) + ";ICC state="
				+ Fonctions.hexify(Fonctions.oneByteToInt(iccStatus)) + ";Command state="
				+ Fonctions.hexify(Fonctions.oneByteToInt(commandStatus)) + "]: " + getMessage();
	}
}
