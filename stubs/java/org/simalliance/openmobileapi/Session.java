package org.simalliance.openmobileapi;

/**
 * Stand-in for the Open Mobile API's session (see SEService).
 */
public class Session {

	public byte[] getATR() {
		return null;
	}

	public Channel openLogicalChannel(byte[] aid) {
		return new Channel();
	}

	public void closeChannels() {
	}

	public void close() {
	}
}
