package org.simalliance.openmobileapi;

/**
 * Stand-in for the Open Mobile API's logical channel (see SEService).
 */
public class Channel {

	public byte[] transmit(byte[] command) {
		return null;
	}

	public byte[] getSelectResponse() {
		return null;
	}

	public void close() {
	}
}
