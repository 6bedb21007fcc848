/*
 * Hands out the raw bytes of the last card response held by the communicator.
 */
package fr.bradevio.timsscr.jsmartcard;

public class CardAcquisition {

	protected CardCommunicator communicator = null;
	
	/**
	 * Requires communicator to be set first; returns null before any response.
	 */
	protected byte[] getBuffer(){
		return communicator.getLastResponse();
	}
	
	
}
