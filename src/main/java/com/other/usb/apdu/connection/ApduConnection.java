package com.other.usb.apdu.connection;

import com.other.usb.apdu.ResponseApdu;

/**
 * A link to a smart card through a reader.
 */
public interface ApduConnection {

	/**
	 * Opens the link with the reader; opening an opened link does nothing.
	 */
	public void open() throws ApduConnectionException;

	/**
	 * Powers the card on.
	 * @return the ATR bytes of the card
	 */
	public byte[] reset() throws ApduConnectionException;

	/**
	 * Sends a command APDU to the card.
	 * @return the card's answer
	 */
	public ResponseApdu transmit(byte[] command) throws ApduConnectionException;
}
