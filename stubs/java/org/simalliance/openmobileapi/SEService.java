package org.simalliance.openmobileapi;

import android.content.Context;

/**
 * Stand-in for the SIM Alliance Open Mobile API's service: connected at once, with one reader
 * named "SIM: UICC" over the SIM's secure element (standin.SecureElement "sim", present while
 * stubs/cards/sim.properties exists).
 */
public class SEService {
	private final Reader[] readers = { new Reader() };

	public interface CallBack {
		void serviceConnected(SEService service);
	}

	public SEService(Context context, CallBack callBack) {
		callBack.serviceConnected(this);
	}

	public Reader[] getReaders() {
		return readers;
	}
}
