package org.simalliance.openmobileapi;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import standin.SecureElement;

/**
 * Stand-in for the Open Mobile API's session (see SEService): logical channels over the SIM's
 * secure element; opening one selects its AID (null: none).
 */
public class Session {
	private final byte[] atr;
	private final List<Channel> channels = new ArrayList<Channel>();
	private boolean closed;

	Session(byte[] atr) {
		this.atr = atr;
	}

	public byte[] getATR() {
		return atr;
	}

	public Channel openLogicalChannel(byte[] aid) {
		if (closed) {
			throw new IllegalStateException("session closed");
		}
		byte[] rsp = null;
		if (aid != null) {
			// The SELECT goes out with CLA 00 and no MANAGE CHANNEL first, unlike the real API,
			// which selects on a newly opened logical channel.
			byte[] select = new byte[5 + aid.length];
			select[1] = (byte) 0xA4;
			select[2] = 0x04;
			select[4] = (byte) aid.length;
			System.arraycopy(aid, 0, select, 5, aid.length);
			rsp = SecureElement.get("sim").transmit(select);
			int sw1 = rsp[rsp.length - 2] & 0xFF;
			if (sw1 != 0x90 && sw1 != 0x61) {
				throw new NoSuchElementException("AID not selectable");
			}
		}
		Channel c = new Channel(rsp);
		channels.add(c);
		return c;
	}

	public void closeChannels() {
		for (Channel c : channels) {
			c.close();
		}
		channels.clear();
	}

	public void close() {
		closeChannels();
		closed = true;
	}

	public boolean isClosed() {
		return closed;
	}
}
