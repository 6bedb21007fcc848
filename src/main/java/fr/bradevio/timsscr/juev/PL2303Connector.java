/*
 * Drives a PL2303 USB serial adapter for the connector contract. connect opens the port at 9600
 * baud with 8 data bits, one stop bit, even parity and no flow control, and setBaudRate later
 * changes only the speed. send takes text of hex digits and writes the decoded bytes, while
 * receive polls for a reply and returns it as one char per byte, so outgoing and incoming data use
 * different forms. All methods use the driver passed to the constructor.
 */
package fr.bradevio.timsscr.juev;

import android.util.Log;

import java.io.IOException;

import tw.com.prolific.driver.pl2303.PL2303Driver;

public class PL2303Connector implements BasicRS232Connector{
	private static final String TAG = "PL2303Connector";
	PL2303Driver driver = null;

	public PL2303Connector(PL2303Driver driver) {
		this.driver = driver;
	}

	@Override
	public int connect() {
		int retVal = -1;
		// Enumeration is only tried when the driver is not already connected; -1 means no device
		// was found, -3 means port setup failed.
		if (!driver.isConnected()&&!driver.enumerate()) {
			retVal = -1;
		} else {
			if (driver.InitByPortSetting(PL2303Driver.BaudRate.B9600, PL2303Driver.DataBits.D8, PL2303Driver.StopBits.S1, PL2303Driver.Parity.EVEN, PL2303Driver.FlowControl.OFF)) {
				retVal = SUCCESS;
				System.out.println("opened by InitByPortSetting");
			} else {
				retVal = -3;
			}
		}
		return retVal;		
	}

	@Override
	public int close() {
		driver.end();
		return 0;
	}

	@Override
	public int send(String str) {
		// Stays 0, not ERROR, when the driver is missing or not connected, or when the write
		// reports a negative count.
		int retVal=0;
		Log.d(TAG, "Enter writeDataToSerial");
		if (driver != null) {
			if (driver.isConnected()) {
				System.out.println("PL2303Driver Write(" + str.length() + ") : " + str + " : ");
				byte[] toSent=parseStringToByteArray(str);
				
				int res = driver.write(toSent, toSent.length);
				if (res < 0) {
					System.out.println("setup: fail to controlTransfer: " + res);
				}
				else
					retVal=SUCCESS;
			}
		}
		return retVal;

	}

	/**
	 * Turns hex text into bytes, two digits per byte, e.g. "0A1F" gives {0x0A, 0x1F}. An odd
	 * length yields null, and a non-hex pair makes Integer.parseInt throw.
	 */
	public static byte[] parseStringToByteArray(String s){
		byte[] toReturnByte;
		if(s.length()%2!=0){
			System.out.println("Fonctions.parseString# Chaine non valide (caracteres impaires)");
			toReturnByte=null;
		}
		else{
			toReturnByte = new byte[s.length() / 2];
			int intVal;
			for (int i = 0; i < s.length(); i += 2) {
				intVal = Integer.parseInt(s.substring(i, i + 2), 16);
				toReturnByte[i/2] = (byte)intVal;
			}
		}
		return toReturnByte;
	}

	@Override
	public String receive() {
		String str=null;

		try{ Thread.sleep(200); }catch(InterruptedException e) { e.printStackTrace();}
		byte[] rbuf = new byte[4096];
		StringBuffer sbHex = new StringBuffer();
		System.out.println("Enter readDataFromSerial");
		if (null == driver) {
			return str;
		}
		if (driver.isConnected()) {
			int len = driver.read(rbuf);

			int i=0;
			// Polls every 40 ms while reads return nothing, giving up after 100 extra reads, about
			// four seconds of sleeping.
			while (len == 0) {				
				i++;				
				len = driver.read(rbuf);				
				try{ Thread.sleep(40); } catch(InterruptedException e) { e.printStackTrace(); }
				if(i==100) { System.out.println("Retrying 100 time without response"); break; }
			}
			// If polling gave up, len is 0 and total stays empty, so null is returned below.
			// A failed read (negative len) returns null at once.
			if (len < 0) {
				System.out.println("Fail to bulkTransfer(read data)");
				return str;
			}
			byte[] total=new byte[len];
			System.arraycopy(rbuf, 0, total, 0, len);

			System.out.println("first read = " + len);
			try {
				Thread.sleep(100);
				// Keeps appending chunks, 100 ms apart, until a read returns 0, growing total by
				// copying into a new array each time.
				while((len = driver.read(rbuf)) != 0){
					byte[] inter=new byte[total.length];
					System.arraycopy(total, 0, inter, 0, inter.length);
					total=new byte[total.length+len];
					System.arraycopy(inter, 0, total, 0, inter.length);
					System.arraycopy(rbuf, 0, total, inter.length, len);

					System.out.println("intermediate read = " + len);
					Thread.sleep(100);
				} 

				if (len < 0) {
					System.out.println("Fail to bulkTransfer(read data)");
					return str;
				}
				System.out.println("total read len = " + total.length);
				if (total.length > 0){
					for (i=0; i<total.length; i++) {
						// Each byte is masked to 0-255 and stored as one char, so ISO-8859-1
						// encoding turns the string back into the same bytes.
						sbHex.append((char)(total[i]&0xFF));
					}
					return sbHex.toString();
				}else{
					System.out.println("PL2303Connector.receive()# return null");
					return str;
				}

			} catch (Exception ex) {
				System.out.println("Erreur PL2303Connector.receive()# "+ex.getMessage());
				return str;
			}
		}

		return str;
	}

	@Override
	public int setBaudRate(int baudRate) {
		int retVal=0;
		PL2303Driver.BaudRate askedBr=PL2303Driver.BaudRate.B9600;
		// Only 115200, 9600 and 19200 are recognised; any other value falls back to 9600.
		switch(baudRate){
		case 115200:
			askedBr=PL2303Driver.BaudRate.B115200;
			break;
		case 9600:
			askedBr=PL2303Driver.BaudRate.B9600;
			break;
		case 19200:
			askedBr=PL2303Driver.BaudRate.B19200;
			break;
		default:
			askedBr=PL2303Driver.BaudRate.B9600;
			break;
		}
		try {
			// Returns the driver's setup result, or 0 if it throws IOException.
			retVal=driver.setup(askedBr, PL2303Driver.DataBits.D8, PL2303Driver.StopBits.S1, PL2303Driver.Parity.EVEN, PL2303Driver.FlowControl.OFF);
		} catch (IOException e) {
			Log.d(TAG, "setupError");
			e.printStackTrace();
		}
		return retVal;
	}
}
