package fr.bradevio.timsscr.juev;

import static org.junit.Assert.assertEquals;

import fr.bradevio.timsscr.utils.Fonctions;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;

public class UEVConnectionTest {

	/**
	 * A connection to a unit that gives these answers (hex), one a receive.
	 */
	private static UEVConnection answering(String... answers) {
		final Deque<String> queue = new ArrayDeque<String>();
		for (String answer : answers)
			queue.add(Fonctions.charify(answer));
		return new UEVConnection(new BasicRS232Connector() {
			public int setBaudRate(int baudRate) { return 1; }
			public int connect() { return 1; }
			public int close() { return 0; }
			public int send(String str) { return 1; }
			public String receive() { return queue.poll(); }
		});
	}

	@Test(timeout = 10000)
	public void sendCommandWaitsOutPendingAnswersAndGivesNegativeCodes() {
		UEVConnection pending = answering("80F0EE037F367880", "80F0EE057601020304E6");
		assertEquals(BasicUEVConnection.SUCCESS, pending.sendCommand("3601"));
		// The answer without its header and checksum.
		assertEquals(Fonctions.charify("7601020304"), pending.getLastResponse());
		// The pending frame and the answer in one read; then a pending frame that no answer follows.
		pending = answering("80F0EE037F367880" + "80F0EE057601020304E6");
		assertEquals(BasicUEVConnection.SUCCESS, pending.sendCommand("3601"));
		assertEquals(Fonctions.charify("7601020304"), pending.getLastResponse());
		assertEquals(BasicUEVConnection.NO_RESPONSE_FROM_UEV, answering("80F0EE037F367880").sendCommand("3601"));

		assertEquals(0x22, answering("80F0EE037F36222A").sendCommand("3601"));
		assertEquals(BasicUEVConnection.NO_COMPANY_CARD, answering("80F0EE037F365058").sendCommand("3601"));
		assertEquals(BasicUEVConnection.NO_RESPONSE_FROM_UEV, answering().sendCommand("3601"));
	}
}
