/*
 * Base for a device session driven through an RS232 connector. Subclasses implement the connect,
 * session, command, download and shutdown steps, each returning one of the int codes declared
 * here. They also keep the latest reply in lastResponse for callers to fetch. The class supplies a
 * one-byte checksum over hex text as well.
 */
package fr.bradevio.timsscr.juev;

public abstract class BasicUEVConnection{
	public static final int DATA_UNAVAILABLE=250;

	public static final int CONNECTOR_CONNECTION_FAILED=32;
	public static final int NO_CONNECTOR_DEFINED=16;
	public static final int BAUDRATE_ERROR=64;
	public static final int NO_RESPONSE_FROM_UEV=48;
	public static final int ERROR=2;
	public static final int SUCCESS=1;
	public static final int DOWNLOAD_REFUSE=80;
	public static final int INCOMPATIBLE_SERVICE=81;
	public static final int INCOMPATIBLE_UNDER_FONCTION=82;
	public static final int ERROR_LENGTH_MESSAGE=83;
	public static final int ERROR_CONDITION=84;
	public static final int EXCESS_DEMAND=85;
	public static final int RESPONSE_PENDING=86;
	public static final int NO_COMPANY_CARD=87;
	public static final int UEV_ERROR=89;
	
	public BasicRS232Connector connector=null;
	
	/**
	 * Reply from the most recent command; stays null until a subclass sets it.
	 */
	protected String lastResponse=null;

	public abstract int setBaudrateUev(int baudrate);

	public abstract int openDiagnosticSession();

	public abstract int etablishConnexion();

	public abstract int sendCommand(String command);

	public abstract int endOfCommunication();

	public abstract int downloadRequest();

	public abstract int endOfDownload();
	
	/**
	 * Set the connector instance to use
	 * 
	 * @param connector	BasicRS232Connector Instance
	 */
	public void setConnector(BasicRS232Connector connector) {
		this.connector=connector;
	}

	/**
	 * Return the connector instance used
	 * 
	 * @return	BasicRS232Connector Instance
	 */
	public BasicRS232Connector getConnector(){
		return connector;
	}

	/**
	 * Adds the byte values of the hex pairs in str and keeps the low eight bits, e.g. "FF01" gives
	 * 255+1=256, so 0. Letters are uppercased first, and an odd trailing character is ignored
	 * because only length/2 pairs are read.
	 */
	protected static int getChecksumTc(String str) {
		str=str.toUpperCase();
		int resultat=0;
		int c,d;
		for(int i=0;i<str.length()/2;++i){
			if(str.charAt(i*2)>'9')
				c=str.charAt(i*2) - 'A' + 10;
			else
				c=str.charAt(i*2)-'0';
			c=c<<4;
			if(str.charAt((i*2)+1)>'9')
				d=str.charAt((i*2)+1) - 'A' + 10;
			else
				d=str.charAt((i*2)+1)-'0';
			c=c+d;
			resultat+=c;
		}
		return resultat&0xFF;
	}
	
	public String getLastResponse(){
		return this.lastResponse;
	}
}
