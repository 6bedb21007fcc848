/*
 * Checks that updateBinary builds 00D60000, then the data length in hex (12 bytes give 0C), then
 * the data, by using a card whose transmit echoes the command.
 */
package fr.bradevio.timsscr.jsmartcard;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CardCommunicatorTest {

	@Test
	public void updateBinaryGivesTheDataLengthInHex() {
		CardCommunicator card = new CardCommunicator() {
			public boolean connect() { return true; }
			public boolean reset() { return true; }
			public String transmit(String command) { return command; }
		};
		assertEquals("00D600000C" + "00".repeat(12), card.updateBinary("00".repeat(12)));
	}
}
