package org.simalliance.openmobileapi;

import standin.SecureElement;

/**
 * Stand-in for the Open Mobile API's logical channel (see SEService).
 */
public class Channel {
	private final byte[] selectResponse;
	private boolean closed;

	Channel(byte[] selectResponse) {
		this.selectResponse = selectResponse;
	}

	public byte[] transmit(byte[] command) {
		if (closed) {
			throw new IllegalStateException("channel closed");
		}
		// Unlike the real API, this sends on no logical channel of its own.
		return SecureElement.get("sim").transmit(command);
	}

	public byte[] getSelectResponse() {
		return selectResponse;
	}

	public void close() {
		closed = true;
	}

	public boolean isClosed() {
		return closed;
	}
}
