package com.other.usb.apdu.connection;

/**
 * Told by an {@link ApduConnectionAdapter} when a card comes into or goes out of the reader.
 */
public interface CardConnectionListener {

	public void cardInserted(CardConnectionEvent cce);

	public void cardRemoved(CardConnectionEvent cce);
}
