package fr.bradevio.timsscr.jsmartcard;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.other.usb.apdu.connection.ApduConnectionAdapter;

import fr.bradevio.timsscr.juev.UevProperty;
import fr.bradevio.timsscr.ui.ProgressView;
import fr.bradevio.timsscr.utils.Fonctions;
import fr.bradevio.timsscr.utils.TimsPreference;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Downloads a driver card (Annex 1B): every elementary file is read whole and written, with the
 * signature of the signed ones, as blocks [FID][00 data | 01 signature][length][bytes] into a
 * private file, which is sent by FTP.
 */
public class DriverCardAcquisition extends CardAcquisition {

	private static final String WORK_FILE = "temp.C1B";
	private static final String DF_TACHOGRAPH = "FF544143484F";
	private static final String CARD_DOWNLOAD = "050E";
	private static final int READ_LENGTH = 0xFF;

	private Activity parent = null;
	private ProgressView progressView = null;

	public DriverCardAcquisition(ApduConnectionAdapter connection, Activity parent) {
		this.communicator = new AndroidCommunicator(connection);
		this.parent = parent;
	}

	public void setProgressView(ProgressView progressView) {
		this.progressView = progressView;
	}

	/**
	 * @return UevProperty.UEV_READ_SUCCESS once the file is sent, else ERROR_NO_CARD, UEV_ERROR,
	 *         UEV_SAVE_ERROR or UEV_TRANSFER_ERROR
	 */
	public int process() {
		if (!communicator.connect())
			return UevProperty.UEV_ERROR;
		if (!communicator.reset())
			return UevProperty.ERROR_NO_CARD;

		int result;
		try {
			FileOutputStream output = parent.openFileOutput(WORK_FILE, Context.MODE_PRIVATE);
			try {
				result = download(output);
			} finally {
				output.close();
			}
		} catch (IOException e) {
			Log.e("DriverCardAcquisition", "cannot write " + WORK_FILE, e);
			return UevProperty.UEV_SAVE_ERROR;
		}
		if (result != UevProperty.UEV_READ_SUCCESS)
			return result;

		// The card keeps the time of its last download (TimeReal, seconds since 1970).
		String now = String.format("%08X", System.currentTimeMillis() / 1000);
		if (!CardCommunicator.SUCCESS.equals(communicator.selectFile(CARD_DOWNLOAD))
				|| !CardCommunicator.SUCCESS.equals(communicator.updateBinary(now)))
			return UevProperty.UEV_ERROR;

		if (progressView != null)
			progressView.setText("transfert " + WORK_FILE);
		if (!Fonctions.transferFTPFile(parent, WORK_FILE, getCardName(WORK_FILE, parent)))
			return UevProperty.UEV_TRANSFER_ERROR;
		return UevProperty.UEV_READ_SUCCESS;
	}

	private int download(OutputStream output) throws IOException {
		if (readFile(output, "0002", 25, false) == null || readFile(output, "0005", 8, false) == null
				|| !CardCommunicator.SUCCESS.equals(communicator.selectFile(DF_TACHOGRAPH)))
			return UevProperty.UEV_ERROR;
		byte[] application = readFile(output, "0501", 10, true);
		if (application == null)
			return UevProperty.UEV_ERROR;

		// Sizes of the variable files, from Application_Identification.
		int events = Fonctions.oneByteToInt(application[3]);
		int faults = Fonctions.oneByteToInt(application[4]);
		int activity = Fonctions.bytesToInt(application, 5, 2);
		int vehicles = Fonctions.bytesToInt(application, 7, 2);
		int places = Fonctions.oneByteToInt(application[9]);
		String[] files = { "C100", "C108", "0520", CARD_DOWNLOAD, "0521", "0502", "0503", "0504", "0505",
				"0506", "0507", "0508", "0522" };
		int[] sizes = { 194, 194, 143, 4, 53, 6 * events * 24, 2 * faults * 24, 4 + activity,
				2 + vehicles * 31, 1 + places * 10, 19, 46, 280 };
		for (int i = 0; i < files.length; i++) {
			// The two certificates are not signed.
			if (readFile(output, files[i], sizes[i], i >= 2) == null)
				return UevProperty.UEV_ERROR;
		}
		return UevProperty.UEV_READ_SUCCESS;
	}

	/**
	 * Selects the file, reads it whole and writes its block, then the block of its signature.
	 * @return the file's bytes, or null when the card refused a command
	 */
	private byte[] readFile(OutputStream output, String fid, int size, boolean signed) throws IOException {
		if (progressView != null)
			progressView.setText("lecture " + fid);
		if (!CardCommunicator.SUCCESS.equals(communicator.selectFile(fid))
				|| signed && !CardCommunicator.SUCCESS.equals(communicator.performHashOfFile()))
			return null;

		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (int offset = 0; offset < size; offset += READ_LENGTH) {
			String length = Fonctions.hexify(Math.min(READ_LENGTH, size - offset));
			if (!CardCommunicator.SUCCESS.equals(communicator.readBinary(Fonctions.hexify(offset >> 8),
					Fonctions.hexify(offset & 0xFF), length)))
				return null;
			content.write(getBuffer());
		}
		byte[] bytes = content.toByteArray();
		writeBlock(output, fid, 0, bytes);

		if (signed) {
			if (!CardCommunicator.SUCCESS.equals(communicator.computeDigitalSignature()))
				return null;
			writeBlock(output, fid, 1, getBuffer());
		}
		return bytes;
	}

	private static void writeBlock(OutputStream output, String fid, int type, byte[] data) throws IOException {
		output.write(Fonctions.toByteArray(fid));
		output.write(type);
		output.write(data.length >> 8);
		output.write(data.length);
		output.write(data);
	}

	/**
	 * Names a card download file from its Identification block (0520):
	 * C_yyMMddHHmm_surname_cardnumber.format, the time being now.
	 * @param file a private file of blocks, that may begin with 76 06 (part 3606 of a vehicle unit)
	 * @return the name, or null when the file cannot be read or has no Identification
	 */
	public static String getCardName(String file, Activity parent) {
		try {
			File path = new File(parent.getFilesDir(), file);
			byte[] content = new byte[(int) path.length()];
			DataInputStream input = new DataInputStream(new FileInputStream(path));
			input.readFully(content);
			input.close();

			int offset = (content.length > 1 && content[0] == 0x76 && content[1] == 0x06) ? 2 : 0;
			while (offset + 5 <= content.length) {
				if (Fonctions.bytesToInt(content, offset, 3) == 0x052000) {
					// cardNumber follows cardIssuingMemberState; holderSurname starts at 65
					// with its code page byte.
					String number = new String(content, offset + 6, 16, "ISO-8859-1").trim();
					String surname = new String(content, offset + 5 + 66, 35, "ISO-8859-1").trim();
					return "C_" + new SimpleDateFormat("yyMMddHHmm").format(new Date()) + "_" + surname + "_"
							+ number + "." + TimsPreference.getInstance(parent).getString("card_format", "C1B");
				}
				offset += 5 + Fonctions.bytesToInt(content, offset + 3, 2);
			}
		} catch (IOException e) {
			Log.e("DriverCardAcquisition", "cannot read " + file, e);
		}
		return null;
	}
}
