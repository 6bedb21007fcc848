package com.other.usb.apdu.connection;

import java.util.EventObject;

/**
 * A card came into or went out of the reader of its source connection.
 */
public class CardConnectionEvent extends EventObject {

	private static final long serialVersionUID = 4379370366455617591L;

	public CardConnectionEvent(ApduConnectionAdapter source) {
		super(source);
	}
}
