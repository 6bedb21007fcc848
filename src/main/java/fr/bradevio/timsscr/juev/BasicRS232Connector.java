/*
 * Extends the link contract with a way to change the serial speed.
 */
package fr.bradevio.timsscr.juev;

public interface BasicRS232Connector extends BasicConnector{
 public int setBaudRate(int baudRate);
}
