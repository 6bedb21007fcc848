package fr.bradevio.timsscr.jsmartcard;

import com.other.usb.apdu.ResponseApdu;
import com.other.usb.apdu.connection.ApduConnection;
import com.other.usb.apdu.connection.ApduConnectionException;

import fr.bradevio.timsscr.utils.Fonctions;

/**
 * Represents the link between the Android application and the Smartcard
 * Specialisation of {@link CardCommunicator}
 * 
 *
 */
public class AndroidCommunicator extends CardCommunicator{

	ApduConnection connection = null;

	/**
	 * Initialise the communicator with the appropriate apdu connector
	 * @param connection: the used device
	 */
	public AndroidCommunicator(ApduConnection connection) {

		this.connection = connection;

	}

	public boolean connect() {
		// Returns false only on ApduConnectionException; any other exception propagates.
		boolean success = true;

		try {
			connection.open();
		} catch (ApduConnectionException e) {
			success = false;
		}

		return success;
	}

	public boolean reset() {
		boolean success = true;
		try {
			// On failure buffer keeps the previous response.
			this.buffer = connection.reset();

		} catch (Exception ex) {
			ex.printStackTrace();
			success = false;
		}

		return success;
	}

	public String transmit(String command) {

		// Stored before sending, so getLastCommand() also reports a command that failed.
		this.command = Fonctions.toByteArray(command);

		ResponseApdu resp;
		String swb = null;
		try {
			resp = connection.transmit(Fonctions.toByteArray(command));
			this.buffer = resp.getData();

			// Hex status word, e.g. "9000"; null on any exception, with buffer left unchanged.
			swb = Fonctions.hexify(resp.getStatusWord().getBytes()).replace(" ", "");
		} catch (Exception ex) {

			ex.printStackTrace();
		}
		return swb;
	}

}
