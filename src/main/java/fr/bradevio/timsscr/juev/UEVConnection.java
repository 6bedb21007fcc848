package fr.bradevio.timsscr.juev;

import fr.bradevio.timsscr.utils.Fonctions;

import java.nio.charset.Charset;

/**
 * Drives a UEV card through the RS232 connector: each method sends a fixed hex frame, reads one
 * reply and compares it case-insensitively with the expected frame, which is first passed through
 * charify.
 */
public class UEVConnection extends BasicUEVConnection {

	/**
	 * Set by etablishConnexion once a reply has been read, whether or not it matched. The other
	 * methods only print a warning when it is false and still send.
	 */
	boolean init = false;
	
	public UEVConnection(BasicRS232Connector crs232c) {
		super();
		this.setConnector(crs232c);
	}

	@Override
	public int etablishConnexion() {
		System.out.println("etablishConnexion() ...");
		int ret;

		// Return codes: 16 means no connector, 32 means connect() returned anything but 1, 48
		// means the reply differs, and 1 means success.
		if (this.getConnector() != null) {
			int cret = this.getConnector().connect();
			if (cret == BasicConnector.SUCCESS) {
				System.out.println("81EEF081E0 ...");
				this.getConnector().send("81EEF081E0");
				String response = this.getConnector().receive();
				System.out.println("response :" + response);
				if (Fonctions.charify("80F0EE03C1EA8F9B").equalsIgnoreCase(
						response)) {
					System.out
							.println("etablishConnexion() Connection etablish with the UEV");
					ret = SUCCESS;
				} else {
					System.out
							.println("etablishConnexion() Error connection with the UEV try to etablish a new connection");
					ret = NO_RESPONSE_FROM_UEV;
				}
				
				// Also reached when the reply did not match (ret 48), so later calls no longer
				// warn.
				init = true;
			} else {
				System.out
						.println("CONNECTOR_CONNECTION_FAILED ... " + cret);
				ret = CONNECTOR_CONNECTION_FAILED;
			}
		} else {
			System.out.println("NO_CONNECTOR_DEFINED ...");
			ret = NO_CONNECTOR_DEFINED;
		}
		return ret;
	}
	
	/**
	 * Open a diagnostic session.
	 * 
	 * @return 1 if success, 48 if there is no answer or 2 if the answer
	 *         is unexpected.
	 */
	@Override
	public int openDiagnosticSession() {
		System.out.println("openDiagnosticSession() ...");
		int ret;
		
		if(!init)
		{
			System.out.println("You should use etablishConnection first");
		}
		
		this.getConnector().send("80EEF0021081F1");
		String buffer = this.getConnector().receive();

		if (buffer == null) {
			ret = NO_RESPONSE_FROM_UEV;
		} else if (buffer.equalsIgnoreCase(Fonctions
				.charify("80F0EE02508131"))) {
			System.out
					.println("openDiagnosticSession() Diagnostic Session Open");
			ret = SUCCESS;
		} else {
			System.out
					.println("openDiagnosticSession() Error during etablish a Diagnostic Session");
			ret = ERROR;
		}
		return ret;
	}

	/**
	 * Change vitesse du bus RS232 (115kbits/s,57kbits/s,38kbits/s,19kbits/s)
	 * 
	 * @param baudrate :
	 *            vitesse souhaitee en bits/s, modifie la vitesse du bus RS232 si
	 *            la carte reponds.
	 * @return 1 if success, 2 if the local port speed could not be changed,
	 *         48 if there is no answer, 64 if the card refuses the speed or
	 *         0 if an exception occurs.
	 */
	@Override
	public int setBaudrateUev(int baudrate) {
		System.out.println("setBaudrateUev() ...");
		int ret = SUCCESS;

		if(!init)
		{
			System.out.println("You should use etablishConnection first");
		}
		
		try {
			String sBaudrate = "";
			// Any unlisted rate, such as 9600, sends the default code 01EC.
			switch (baudrate) {
			case 19200:
				sBaudrate = "02ED";
				break;
			case 38400:
				sBaudrate = "03EE";
				break;
			case 57600:
				sBaudrate = "04EF";
				break;
			case 115200:
				sBaudrate = "05F0";
				break;
			default:
				sBaudrate = "01EC";
			}
			// For example, 57600 gives 80EEF00487010104EF.
			String command = "80EEF004870101" + sBaudrate;

			System.out.println("setBaudrateUev() Try "
					+ "to set Uev baudrate " + baudrate + " with command "
					+ command);
			
			this.getConnector().send(command);
			String buffer = this.getConnector().receive();

			if (buffer == null) {
				ret = NO_RESPONSE_FROM_UEV;
			} else if (buffer.equalsIgnoreCase(Fonctions
					.charify("80F0EE02C70128"))) {
				System.out.println("setBaudrateUev() Baudrate ("
						+ baudrate + ") is set ");
				
				// Sent before the local port changes speed, so it still goes out at the old rate.
				// Its reply is not read.
				this.getConnector().send("80EEF003870203ED");
				int retVal = this.getConnector().setBaudRate(baudrate);

				// A ret of 2 here means the card accepted the rate but the local port did not.
				if (retVal == BasicConnector.SUCCESS)
					ret = SUCCESS;
				else
					ret = ERROR;
			} else {
				System.out.println("setBaudrateUev() Error setting baud rate");
				ret = BAUDRATE_ERROR;
			}
		} catch (Exception pex) {
			pex.printStackTrace();
			ret = 0;
		}
		return ret;

	}

	/**
	 * Request de telechargement de donnees a partir de la carte.
	 * 
	 * @return 1 if success, 48 if there is no answer or 2 if the answer
	 *         is unexpected.
	 */
	@Override
	public int downloadRequest() {
		System.out.println("downloadRequest() ... Try "
				+ "to request a download");
		int ret;

		if(!init)
		{
			System.out.println("You should use etablishConnection first");
		}
		
		this.getConnector().send("80EEF00A35FFFFFFFF000000000099");
		String buffer = this.getConnector().receive();

		if (buffer == null) {
			ret = NO_RESPONSE_FROM_UEV;
		} else if (buffer.equalsIgnoreCase(Fonctions
				.charify("80F0EE037500FFD5"))) {
			System.out
					.println("downloadRequest() Download Request OK");
			ret = SUCCESS;
		} else {
			System.out
					.println("downloadRequest() Error during the download Request");
			ret = ERROR;
		}
		return ret;
	}

	/**
	 * End de donnees a partir de la carte.
	 * 
	 * @return 1 if success, 48 if there is no answer or 2 if the answer
	 *         is unexpected.
	 */
	@Override
	public int endOfDownload() {
		System.out.println("endOfDownload() ...");
		int ret;

		if(!init)
		{
			System.out.println("You should use etablishConnection first");
		}
			
		System.out.println("endOfDownload() Try to request a end of download");
		this.getConnector().send("80EEF0013796");
		String buffer = this.getConnector().receive();

		if (buffer == null) {
			ret = NO_RESPONSE_FROM_UEV;
		} else if (buffer.equalsIgnoreCase(Fonctions
				.charify("80F0EE0177D6"))) {
			System.out.println("endOfDownload() endOfDownload OK");
			ret = SUCCESS;
		} else {
			System.out
					.println("endOfDownload() Error during the endOfDownload");
			ret = ERROR;
		}
		return ret;
	}

	/**
	 * End de la communication entre le lecteur et la carte.
	 * 
	 * @return 1 if success, 48 if there is no answer or 2 if the answer
	 *         is unexpected.
	 */
	@Override
	public int endOfCommunication() {
		System.out.println("endOfCommunication() ...");
		int ret;

		if(!init)
		{
			System.out.println("You should use etablishConnection first");
		}
		
		System.out
				.println("endOfCommunication() Try to request end of communication");
		this.getConnector().send("80EEF00182E1");
		String buffer = this.getConnector().receive();

		if (buffer == null) {
			ret = NO_RESPONSE_FROM_UEV;
		} else if (buffer.equalsIgnoreCase(Fonctions
				.charify("80F0EE01C221"))) {
			System.out
					.println("endOfCommunication() endOfCommunication OK");
			ret = SUCCESS;
		} else {
			System.out
					.println("endOfCommunication() Error during the endOfCommunication");
			ret = ERROR;
		}
		return ret;
	}

	/*
	Sends a command framed as
	   80 EE F0 (length of command in bytes) (command) (checksum)
	then reads the answer.
	An error answer starts with 80F0EE037F; its seventh byte tells the error:
	   50 : no company card (returns 87)
	   78 : response pending, the answer is read again
	Any other error returns the error byte as a number.
	*/
	@Override
	public int sendCommand(String command)
	{
		// Stays 2 when an exception is caught.
		int retval= ERROR;
		
		System.out.println("sendCommand() ...");
		
		try {
			
			// Two hex characters make one byte, so "3602" gives length 02. Lengths over 255 bytes
			// produce three digits.
			String lengthCommand = Integer.toHexString(command.length() / 2);
			while (lengthCommand.length() < 2) {
				lengthCommand = "0" + lengthCommand;
			}
			String fullCommand = "80EEF0" + lengthCommand + command;
			// The checksum covers the header and the length as well as the command. It is padded
			// to two hex digits.
			int checksum = getChecksumTc(fullCommand); 
			String checksumHex = Integer.toHexString(checksum);
			while(checksumHex.length()<2)
			{
				checksumHex="0"+checksumHex;
			}
			fullCommand += checksumHex;
			// Uppercasing is done after appending, because toHexString yields lower case.
			fullCommand = fullCommand.toUpperCase();
			System.out.println("sendCommand() sending..." + fullCommand);
			
			this.getConnector().send(fullCommand);
			lastResponse = this.getConnector().receive();

			if (lastResponse == null) {
				retval = NO_RESPONSE_FROM_UEV;
			} else {
				// While the reply is "response pending": if the buffer holds more than 8
				// characters, the 8 of the pending frame are dropped and the rest is checked again.
				// Otherwise the answer is read again, and no answer gives 48.
				while(isPending())
				{
					System.out.println("sendCommand() RESPONSE_PENDING ...");
					if(lastResponse.length() > 8)
						lastResponse = lastResponse.substring(8);
					else if((lastResponse = this.getConnector().receive()) == null)
						return NO_RESPONSE_FROM_UEV;
				}
				
				System.out.println("#UEVConnection.sendCommand()# response length " + ((lastResponse == null)? "0" : "" + lastResponse.length()));
				
				// This is checked before isError, so error byte 0x50 returns 87 rather than 80.
				if(isNoCompanyCard())
				{
					System.out.println("sendCommand() #ERROR_NO_COMPANY_CARD");
					retval = NO_COMPANY_CARD;
				} else {
					
					if(isError())
					{
						System.out.println("sendCommand() status (startwith 80F0EE037F) ...");
						// Character 6 holds the error byte. It is hexified, spaces are stripped
						// and it is parsed as base 16, so 0x22 returns 34.
						String error = Fonctions.hexify(lastResponse.substring(6,7).getBytes(Charset.forName("ISO-8859-1")));
						System.out.println("... error = "+error+" ("+Fonctions.hexify(lastResponse.getBytes(Charset.forName("ISO-8859-1")))+")");
						retval = Integer.parseInt(error.replace(" ", ""),16);
					}
					else {
						
						// Drops the four header characters and the trailing checksum character.
						// Replies of 9 characters or fewer are kept whole but still return 1.
						if(lastResponse.length() > 9)
							lastResponse = lastResponse.substring(4, lastResponse.length()-1);
						else
							System.out.println("#UEVConnection.sendCommand()# buffString < 9 ???????? on met null.... ???? !!!!");
						
						retval = SUCCESS;
					}
				}
				
			}
		} catch (Exception ex) {
			System.out.println("#UEVConnection.sendCommand()# " + ex.getMessage());
			ex.printStackTrace();
		}
		
		return retval;
	}
	

	private boolean isNoCompanyCard()
	{
		return (isError() && lastResponse.substring(6,7).equals(Fonctions.charify("50")));
	}

	private boolean isError()
	{
		return lastResponse.startsWith(Fonctions.charify("80F0EE037F"));
	}
	
	private boolean isPending()
	{
		return (isError() && lastResponse.substring(6,7).equals(Fonctions.charify("78")));
	}
}
