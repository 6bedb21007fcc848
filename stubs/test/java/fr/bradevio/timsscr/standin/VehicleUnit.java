/*
 * Stand-in for a tachograph vehicle unit (Annex 1B) behind the PL2303 cable, in the test. It takes
 * the frames 80 EE F0 length data checksum (81 EE F0 data checksum for a one-byte request) and
 * answers 80 F0 EE length data checksum: start of communication, diagnostic session, download
 * request, transfer data (TREP 01 to 06, split in messages of 251 data bytes acknowledged by
 * 83 76 counter), end of download and end of communication. A wrong checksum or an unknown request
 * gets the negative answer 7F SID code. Every answer is computed from its state.
 */
package fr.bradevio.timsscr.standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

public class VehicleUnit implements UnaryOperator<byte[]> {

	private static final int MESSAGE_DATA = 251;
	private static final int GENERAL_REJECT = 0x10;
	private static final int SERVICE_NOT_SUPPORTED = 0x11;
	private static final int SUB_FUNCTION_NOT_SUPPORTED = 0x12;
	private static final int CONDITIONS_NOT_CORRECT = 0x22;
	private static final int REQUEST_OUT_OF_RANGE = 0x31;
	private static final int UPLOAD_NOT_ACCEPTED = 0x50;

	private final int nation;
	private final String registration;
	private final long currentTime;
	private final long lastDownload;
	/**
	 * Co-driver slot in the high nibble, driver slot in the low: 1 driver card, 4 company card.
	 */
	private final int cardSlots;
	private final DriverCard card;
	private final KeyPair keys;
	private List<byte[]> messages = new ArrayList<byte[]>();
	/**
	 * The days (TimeReal) of the TREP 02 requests received.
	 */
	public final List<Long> activityDays = new ArrayList<Long>();

	public VehicleUnit(int nation, String registration, long currentTime, long lastDownload, int cardSlots,
			DriverCard card) throws GeneralSecurityException {
		this.nation = nation;
		this.registration = registration;
		this.currentTime = currentTime;
		this.lastDownload = lastDownload;
		this.cardSlots = cardSlots;
		this.card = card;
		keys = DriverCard.newKeys();
	}

	@Override
	public synchronized byte[] apply(byte[] frame) {
		int sum = 0;
		for (int i = 0; i < frame.length - 1; i++)
			sum += frame[i] & 0xFF;
		boolean shortFormat = (frame[0] & 0x3F) != 0;
		int start = shortFormat ? 3 : 4;
		int length = shortFormat ? frame[0] & 0x3F : frame[3] & 0xFF;
		int sid = frame.length > start ? frame[start] & 0xFF : 0;
		if ((sum & 0xFF) != (frame[frame.length - 1] & 0xFF) || start + length + 1 != frame.length)
			return negative(sid, GENERAL_REJECT);
		byte[] request = Arrays.copyOfRange(frame, start, start + length);
		switch (sid) {
		case 0x81:
			return frame(0xC1, 0xEA, 0x8F);
		case 0x10:
			return frame(0x50, request[1]);
		case 0x35:
			return frame(0x75, 0x00, 0xFF);
		case 0x36:
			return transfer(request);
		case 0x83:
			int counter = ((request[2] & 0xFF) << 8) | (request[3] & 0xFF);
			if (request[1] != 0x76 || counter < 1 || counter > messages.size())
				return negative(sid, REQUEST_OUT_OF_RANGE);
			return frame(messages.get(counter - 1));
		case 0x37:
			return frame(0x77);
		case 0x82:
			return frame(0xC2);
		default:
			return negative(sid, SERVICE_NOT_SUPPORTED);
		}
	}

	private byte[] transfer(byte[] request) {
		int trep = request[1];
		if (trep != 1 && (cardSlots & 0x0F) != 4 && (cardSlots >> 4) != 4)
			return negative(0x36, UPLOAD_NOT_ACCEPTED);
		byte[] data;
		switch (trep) {
		case 1:
			data = overview();
			break;
		case 2:
			long day = ByteBuffer.wrap(request, 2, 4).getInt() & 0xFFFFFFFFL;
			activityDays.add(day);
			data = signed(ByteBuffer.allocate(12).putInt((int) day).put(new byte[3]).array());
			break;
		case 3:
			data = signed(ByteBuffer.allocate(14).put(new byte[2]).putInt((int) lastDownload)
					.putInt((int) currentTime).array());
			break;
		case 4:
			data = signed(new byte[2]);
			break;
		case 5:
			data = signed(new byte[116 + 20 + 1]);
			break;
		case 6:
			if ((cardSlots & 0x0F) != 1 && (cardSlots >> 4) != 1)
				return negative(0x36, CONDITIONS_NOT_CORRECT);
			data = card.downloadFile();
			break;
		default:
			return negative(0x36, SUB_FUNCTION_NOT_SUPPORTED);
		}
		messages = new ArrayList<byte[]>();
		if (data.length + 2 < 255)
			return frame(concat(new byte[] { 0x76, (byte) trep }, data));
		// Full messages carry 251 bytes; the last one is shorter, even empty.
		for (int offset = 0; offset <= data.length; offset += MESSAGE_DATA) {
			byte[] part = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + MESSAGE_DATA));
			int counter = messages.size() + 1;
			messages.add(concat(new byte[] { 0x76, (byte) trep, (byte) (counter >> 8), (byte) counter }, part));
		}
		return frame(messages.get(0));
	}

	/**
	 * The data of TREP 01: certificates, vehicle, times, card slots, last download, then the
	 * company locks, the controls (none) and the signature.
	 */
	public byte[] overview() {
		ByteBuffer data = ByteBuffer.allocate(194 * 2 + 17 + 15 + 4 + 8 + 1 + 58 + 2);
		for (int i = 0; i < 388; i++)
			data.put((byte) i);
		registration(data);
		data.putInt((int) currentTime).putInt((int) lastDownload).putInt((int) currentTime).put((byte) cardSlots);
		data.putInt((int) lastDownload).put(new byte[18 + 36 + 2]);
		return signed(data.array());
	}

	/**
	 * Puts the VIN (17 bytes), then nation, code page and the registration (13 bytes, space padded).
	 */
	private void registration(ByteBuffer data) {
		byte[] vin = new byte[17];
		Arrays.fill(vin, (byte) 'V');
		byte[] number = new byte[13];
		Arrays.fill(number, (byte) ' ');
		System.arraycopy(registration.getBytes(), 0, number, 0, registration.length());
		data.put(vin).put((byte) nation).put((byte) 1).put(number);
	}

	private byte[] signed(byte[] data) {
		return concat(data, DriverCard.sign(keys, data));
	}

	private static byte[] concat(byte[] first, byte[] second) {
		byte[] all = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}

	private static byte[] negative(int sid, int code) {
		return frame(0x7F, sid, code);
	}

	private static byte[] frame(int... data) {
		byte[] bytes = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			bytes[i] = (byte) data[i];
		return frame(bytes);
	}

	private static byte[] frame(byte[] data) {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x80);
		frame.write(0xF0);
		frame.write(0xEE);
		frame.write(data.length);
		frame.write(data, 0, data.length);
		int sum = 0;
		for (byte b : frame.toByteArray())
			sum += b & 0xFF;
		frame.write(sum);
		return frame.toByteArray();
	}
}
