/*
 * Contract for opening, closing, writing to and reading from a link, with result codes.
 */
package fr.bradevio.timsscr.juev;

public interface BasicConnector {
	public static int SUCCESS=1;
	public static int ERROR=2;

	public int connect();
	
	public int close();
	
	public int send(String str);
	
	public String receive();
}
