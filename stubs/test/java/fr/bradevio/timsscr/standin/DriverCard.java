/*
 * Stand-in for a tachograph driver card (Annex 1B) in the test. It answers the APDUs that
 * CardCommunicator builds: select by file id and by name, read binary, update binary, perform hash
 * of file and compute digital signature (SHA1withRSA, 1024-bit key, over the hashed file's bytes).
 * Its files have Annex 1B's sizes, filled from the values the test gives.
 */
package fr.bradevio.timsscr.standin;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class DriverCard {

	static final byte[] ATR = { 0x3B, 0x02, 0x14, 0x50 };
	private static final byte[] OK = { (byte) 0x90, 0x00 };
	private static final byte[] FILE_NOT_FOUND = { 0x6A, (byte) 0x82 };
	private static final byte[] WRONG_OFFSET = { 0x6B, 0x00 };
	private static final byte[] NOT_SUPPORTED = { 0x6D, 0x00 };
	private static final byte[] DF_TACHOGRAPH = { (byte) 0xFF, 0x54, 0x41, 0x43, 0x48, 0x4F };

	private final Map<Integer, byte[]> mf = new LinkedHashMap<Integer, byte[]>();
	private final Map<Integer, byte[]> tachograph = new LinkedHashMap<Integer, byte[]>();
	public final KeyPair keys;
	private Map<Integer, byte[]> df = mf;
	private byte[] current = null;
	private byte[] hashed = null;

	public DriverCard(String surname, String cardNumber, int events, int faults, int activityLength, int vehicles,
			int places) throws GeneralSecurityException {
		// Each card gets a freshly generated key pair with no certificate chain behind it, unlike
		// a real driver card whose key is certified.
		keys = newKeys();
		mf.put(0x0002, file(0x0002, 25));
		mf.put(0x0005, file(0x0005, 8));
		tachograph.put(0x0501, new byte[] { 1, 0, 1, (byte) events, (byte) faults, (byte) (activityLength >> 8),
				(byte) activityLength, (byte) (vehicles >> 8), (byte) vehicles, (byte) places });
		// The two certificate files hold only filler bytes built from their file id, not
		// certificates that would verify the card's key.
		tachograph.put(0xC100, file(0xC100, 194));
		tachograph.put(0xC108, file(0xC108, 194));
		byte[] identification = file(0x0520, 143);
		text(identification, 1, cardNumber, 16);
		text(identification, 66, surname, 35);
		tachograph.put(0x0520, identification);
		tachograph.put(0x050E, new byte[4]);
		tachograph.put(0x0521, file(0x0521, 53));
		tachograph.put(0x0502, file(0x0502, 6 * events * 24));
		tachograph.put(0x0503, file(0x0503, 2 * faults * 24));
		tachograph.put(0x0504, file(0x0504, 4 + activityLength));
		tachograph.put(0x0505, file(0x0505, 2 + vehicles * 31));
		tachograph.put(0x0506, file(0x0506, 1 + places * 10));
		tachograph.put(0x0507, file(0x0507, 19));
		tachograph.put(0x0508, file(0x0508, 46));
		tachograph.put(0x0522, file(0x0522, 280));
	}

	private static byte[] file(int fid, int size) {
		byte[] content = new byte[size];
		for (int i = 0; i < size; i++)
			content[i] = (byte) (fid + i);
		return content;
	}

	private static void text(byte[] content, int offset, String value, int length) {
		Arrays.fill(content, offset, offset + length, (byte) ' ');
		byte[] bytes = value.getBytes();
		System.arraycopy(bytes, 0, content, offset, bytes.length);
	}

	public byte[] file(int fid) {
		return tachograph.containsKey(fid) ? tachograph.get(fid) : mf.get(fid);
	}

	/**
	 * A reset, as at power-on: back at the MF, with no current file and no hashed file.
	 */
	synchronized void reset() {
		df = mf;
		current = null;
		hashed = null;
	}

	public synchronized byte[] process(byte[] apdu) {
		int offset = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
		int length = apdu.length > 4 ? apdu[4] & 0xFF : 0;
		switch (apdu[1] & 0xFF) {
		case 0xA4:
			byte[] id = Arrays.copyOfRange(apdu, 5, 5 + length);
			if (apdu[2] == 4) {
				if (!Arrays.equals(id, DF_TACHOGRAPH))
					return FILE_NOT_FOUND;
				df = tachograph;
				current = null;
			} else if (apdu[5] == 0x3F && apdu[6] == 0) {
				df = mf;
				current = null;
			} else {
				current = df.get(((id[0] & 0xFF) << 8) | (id[1] & 0xFF));
				if (current == null)
					return FILE_NOT_FOUND;
			}
			return OK;
		case 0xB0:
			if (current == null || offset + length > current.length)
				return WRONG_OFFSET;
			return answer(Arrays.copyOfRange(current, offset, offset + length));
		case 0xD6:
			if (current == null || offset + length > current.length)
				return WRONG_OFFSET;
			System.arraycopy(apdu, 5, current, offset, length);
			return OK;
		case 0x2A:
			// Perform hash keeps a copy of the selected file's bytes, and compute signature then
			// signs them with SHA1withRSA. A real card keeps only the hash it computed.
			if (apdu[2] == (byte) 0x90) {
				hashed = current.clone();
				return OK;
			}
			if (apdu[2] == (byte) 0x9E && hashed != null)
				return answer(sign(keys, hashed));
			return NOT_SUPPORTED;
		default:
			return NOT_SUPPORTED;
		}
	}

	private static byte[] answer(byte[] data) {
		byte[] answer = Arrays.copyOf(data, data.length + 2);
		answer[data.length] = OK[0];
		return answer;
	}

	/**
	 * A 1024-bit RSA key pair, the size of Annex 1B's signatures.
	 */
	static KeyPair newKeys() throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	static byte[] sign(KeyPair keys, byte[] data) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(keys.getPrivate());
			signature.update(data);
			return signature.sign();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The card download file of its files as they are now: [FID][00 data | 01 signature][length][bytes].
	 */
	public synchronized byte[] downloadFile() {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		for (Map<Integer, byte[]> folder : Arrays.asList(mf, tachograph)) {
			for (Map.Entry<Integer, byte[]> entry : folder.entrySet()) {
				block(output, entry.getKey(), 0, entry.getValue());
				if (folder == tachograph && entry.getKey() != 0xC100 && entry.getKey() != 0xC108)
					block(output, entry.getKey(), 1, sign(keys, entry.getValue()));
			}
		}
		return output.toByteArray();
	}

	private static void block(ByteArrayOutputStream output, int fid, int type, byte[] data) {
		output.write(fid >> 8);
		output.write(fid);
		output.write(type);
		output.write(data.length >> 8);
		output.write(data.length);
		output.write(data, 0, data.length);
	}
}
