/*
 * Checks the CCID framing of ApduConnectionAdapter with PacketLink, which records every sent
 * message and plays back one prepared answer in pieces of at most 64 bytes. One test checks that a
 * multi-piece answer is joined into one response and that the command header is built as expected;
 * the other checks that a failed status becomes an UsbResponseException cause.
 */
package com.other.usb.apdu.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.other.usb.apdu.ResponseApdu;
import com.other.usb.device.exception.UsbResponseException;

import fr.bradevio.timsscr.utils.Fonctions;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class ApduConnectionAdapterTest {

	/**
	 * A reader link giving its answer 64 bytes at a time, as USB packets come.
	 */
	private static class PacketLink extends ApduConnectionAdapter {
		final ByteArrayOutputStream sent = new ByteArrayOutputStream();
		byte[] answer;
		int read = 0;

		PacketLink(int status, int error, byte[] data) {
			// Answer header: first byte 0x80, length little-endian in bytes 1 and 2 (byte 3 stays
			// 0), status in byte 7, error in byte 8, data from byte 10.
			answer = Arrays.copyOf(Fonctions.toByteArray("80"), 10 + data.length);
			answer[1] = (byte) data.length;
			answer[2] = (byte) (data.length >> 8);
			answer[7] = (byte) status;
			answer[8] = (byte) error;
			System.arraycopy(data, 0, answer, 10, data.length);
		}

		@Override
		public void open() {
		}

		@Override
		protected void send(byte[] message) {
			sent.write(message, 0, message.length);
		}

		@Override
		protected int receive(byte[] buffer, int offset, int length) {
			int count = Math.min(64, Math.min(length, answer.length - read));
			System.arraycopy(answer, read, buffer, offset, count);
			read += count;
			return count;
		}
	}

	@Test
	public void answerSpreadOverPacketsIsOneResponse() throws Exception {
		// 258 bytes: 256 of data then 90 00; the 268-byte answer comes as 64, 64, 64, 64 and 12
		// bytes, the length being known after the first piece.
		byte[] data = new byte[258];
		data[256] = (byte) 0x90;
		PacketLink link = new PacketLink(0, 0, data);
		ResponseApdu response = link.transmit(Fonctions.toByteArray("00B00000FF"));

		assertEquals(256, response.getData().length);
		assertArrayEquals(Fonctions.toByteArray("9000"), response.getStatusWord().getBytes());
		// PC_to_RDR_XfrBlock, dwLength 5 (little-endian), slot 0, sequence 0, then the APDU.
		assertArrayEquals(Fonctions.toByteArray("6F 05000000 00 00 000000 00B00000FF"), link.sent.toByteArray());
	}

	@Test
	public void commandFailedByTheReaderCarriesItsStatus() {
		// Command failed (bits 6-7), no card (ICC status 2), bError ICC_MUTE.
		PacketLink link = new PacketLink(0x42, 0xFE, new byte[0]);
		try {
			link.reset();
			fail();
		} catch (ApduConnectionException e) {
			assertTrue(e.getCause() instanceof UsbResponseException);
			assertTrue(e.getCause().toString(), e.getCause().toString().contains("[code=FE;ICC state=02;Command state=01]"));
			// reset sends PC_to_RDR_IccPowerOn, type 0x62, before getData rejects the answer.
			assertEquals(0x62, link.sent.toByteArray()[0]);
		}
	}
}
