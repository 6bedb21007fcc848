/*
 * Holds status codes, card-state labels and read identifiers for the unit, plus static helpers
 * that turn binary strings and byte buffers into numbers.
 */
package fr.bradevio.timsscr.juev;

public class UevProperty {

	public static final int UEV_EVER_READ = 1;

	public static final int UEV_READ_SUCCESS = 2;
	public static final int UEV_RECAPITULATIF_ERROR = 9;
	public static final int UEV_STRUCTURE_ERROR = 11;
	
	public static final int UEV_TRANSFER_ERROR = 0;
	public static final int UEV_INFORMATION_ERROR = 3;
	public static final int UEV_SAVE_ERROR = 4;
	public static final int UEV_ERROR = 5;
	public static final int UEV_NO_DATA = 6;
	public static final int UEV_WRITING_ERROR = 7;
	public static final int BAD_FILE = 8;
	  public static final int ERROR_NO_COMPAGNY_CARD = 10;
	  public static final int UEV_READ_CANCELLED = 12;
	  public static final int DRIVER_FOUND = 13;
	  public static final int DRIVER_UNKNOW = 14;
	  public static final int DOWNLOAD_REFUSE = 15;
	  public static final int INCOMPATIBLE_SERVICE = 16;
	  public static final int INCOMPATIBLE_UNDER_FONCTION = 17;
	  public static final int ERROR_LENGTH_MESSAGE = 18;
	  public static final int ERROR_CONDITION = 19;
	  public static final int EXCESS_DEMAND = 20;
	  public static final int RESPONSE_PENDING = 22;
	  public static final int DATA_UNAVAILABLE = 23;
	  public static final int ERROR_NO_CARD = 24;

	public static final String ETAT_INCONNU = "INCONNU";
	public static final String ETAT_INSERE = "INSEREE";
	public static final String ETAT_NON_INSERE = "NON INSEREE";

	/**
	 * These values equal the "36" + 01..06 read identifiers that UevStructure builds.
	 */
	public static final int OFFSET_ACTIVITY = 0x3602;
	public static final int OFFSET_EVENT = 0x3603;
	public static final int OFFSET_SPEED = 0x3604;
	public static final int OFFSET_TECHNICAL = 0x3605;
	public static final int OFFSET_CARD = 0x3606;
	public static final int OFFSET_INFORMATION = 0x3601;

	public static String getEtatCarte(String binaire) {
		// Only exactly "0" counts as inserted; any other text, even "00", gives not inserted.
		return (binaire.equals("0")) ? ETAT_INSERE : ETAT_NON_INSERE;
	}

	public static int getHeure(String binaire) {
		// Parses base 2, so "1011" gives 11; any other digit throws NumberFormatException.
		return Integer.parseInt(binaire, 2);
	}

	public static String getBinaryActivity(String octet) {
		// Left-pads with zeros to 16 characters, e.g. "101" becomes "0000000000000101"; longer
		// input is returned unchanged.
		while (octet.length() < 16) {
			octet = "0" + octet;
		}
		return octet;
	}

	public static int oneByteToInt(byte b) {
		// The mask keeps the value in 0..255, so byte 0xFF gives 255, not -1.
		return b & 0xFF;
	}
	
	public static int bytesToInt(byte[] buffer, int index, int nbBytes) {
		int result = 0;
		// Big-endian: bytes {0x01, 0x02} from index 0 with nbBytes 2 give (1 << 8) + 2 = 258;
		// nbBytes 0 returns 0.
		for (int i = nbBytes; i > 0; i--) {
			result += oneByteToInt(buffer[index++]) << ((i - 1) * 8);
		}
		return result;
	}
	
}
