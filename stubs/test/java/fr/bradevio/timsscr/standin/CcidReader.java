/*
 * Stand-in for a USB CCID smart-card reader with one slot, in the test: it answers
 * PC_to_RDR_IccPowerOn and PC_to_RDR_XfrBlock with RDR_to_PC_DataBlock, PC_to_RDR_GetSlotStatus with
 * RDR_to_PC_SlotStatus, and a card can be inserted and pulled out. It is reached through
 * UsbLinkShadow or through a Bluetooth socket's streams.
 */
package fr.bradevio.timsscr.standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.function.UnaryOperator;

public class CcidReader implements UnaryOperator<byte[]> {

	private static final int ICC_MUTE = 0xFE;
	private static final int CMD_NOT_SUPPORTED = 0x00;
	private static final int FAILED = 0x40;

	private volatile DriverCard card = null;
	private boolean powered = false;

	public synchronized void insert(DriverCard inserted) {
		card = inserted;
		powered = false;
	}

	public synchronized void pull() {
		card = null;
	}

	@Override
	public synchronized byte[] apply(byte[] message) {
		int iccStatus = card == null ? 2 : powered ? 0 : 1;
		switch (message[0]) {
		case 0x62:
			if (card == null)
				return answer(0x80, message, FAILED | iccStatus, ICC_MUTE, new byte[0]);
			powered = true;
			card.reset();
			return answer(0x80, message, 0, 0, DriverCard.ATR);
		case 0x6F:
			if (!powered || card == null)
				return answer(0x80, message, FAILED | iccStatus, ICC_MUTE, new byte[0]);
			return answer(0x80, message, 0, 0, card.process(Arrays.copyOfRange(message, 10, message.length)));
		case 0x65:
			return answer(0x81, message, iccStatus, 0, new byte[0]);
		default:
			return answer(0x81, message, FAILED | iccStatus, CMD_NOT_SUPPORTED, new byte[0]);
		}
	}

	private static byte[] answer(int type, byte[] message, int status, int error, byte[] data) {
		byte[] answer = new byte[10 + data.length];
		answer[0] = (byte) type;
		for (int i = 0; i < 4; i++)
			answer[1 + i] = (byte) (data.length >> (8 * i));
		answer[5] = message[5];
		answer[6] = message[6];
		answer[7] = (byte) status;
		answer[8] = (byte) error;
		System.arraycopy(data, 0, answer, 10, data.length);
		return answer;
	}

	/**
	 * Serves the messages of a serial link (a Bluetooth socket's streams) on a thread of its own.
	 */
	public void serve(InputStream fromApp, OutputStream toApp) {
		Thread server = new Thread(() -> {
			DataInputStream input = new DataInputStream(fromApp);
			while (true) {
				try {
					byte[] header = new byte[10];
					input.readFully(header);
					int length = (header[1] & 0xFF) | (header[2] & 0xFF) << 8;
					byte[] message = Arrays.copyOf(header, 10 + length);
					input.readFully(message, 10, length);
					toApp.write(apply(message));
					toApp.flush();
				} catch (IOException e) {
					// A piped stream whose last writer thread ended: wait for the next one.
					try {
						Thread.sleep(50);
					} catch (InterruptedException stop) {
						return;
					}
				}
			}
		});
		server.setDaemon(true);
		server.start();
	}
}
