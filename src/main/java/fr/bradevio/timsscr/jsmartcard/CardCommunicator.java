package fr.bradevio.timsscr.jsmartcard;

/**
 * Represents the link with a smartcard. Is serve to facilitate the communication between
 * the device which get the Smartcard (as a mobile) and the smartcard itself
 * 
 * Specialisation is made in {@link AndroidCommunicator}
 * 
 *
 */
public abstract class CardCommunicator {

	public static final String PHOF_CMD = "802A9000";
	public static final String CDS_CMD = "002A9E9A80";
	/**
	 * Compared with the hex status word strings returned by transmit.
	 */
	public static final String SUCCESS = "9000";
	public static final String ERROR = "0000";

	protected byte[] buffer = null;
	protected byte[] command = null;

	public abstract boolean connect();

	public String selectFile(String number) {
		String p1 = "04";
		// One '0' plus the byte count: "3F00" gives "02" and P1 "02"; longer paths use P1 "04".
		// Two digits only below 10 bytes.
		String lc = "0" + number.length() / 2;
		if (lc.equals("02")) {
			p1 = "02";
		}
		return transmit("00A4" + p1 + "0C" + lc + number);
	}

	public String readBinary(String ofh, String ofl, String le) {

		return transmit("00B0" + ofh + ofl + le);

	}

	public String updateBinary(String data) {
		// Byte count in hex, padded to two digits: "A1B2C3" gives "03", twelve bytes give "0C".
		String lc = Integer.toHexString(data.length() / 2).toUpperCase();
		while (lc.length() < 2) {
			lc = "0" + lc;
		}

		return transmit("00D60000" + lc + data);
	}

	public String performHashOfFile() {
		return transmit(PHOF_CMD);
	}

	public String computeDigitalSignature() {
		return transmit(CDS_CMD);
	}

	public byte[] getLastResponse() {
		return buffer;
	}

	public byte[] getLastCommand() {
		return command;
	}

	public abstract String transmit(String command);

	public abstract boolean reset();
}
