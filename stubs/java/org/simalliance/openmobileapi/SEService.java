package org.simalliance.openmobileapi;

import android.content.Context;

/**
 * Stand-in for the SIM Alliance Open Mobile API's service. Skeleton: the SIM and dongle issue
 * gives it the SIM's secure element.
 */
public class SEService {

	public interface CallBack {
		void serviceConnected(SEService service);
	}

	public SEService(Context context, CallBack callBack) {
		callBack.serviceConnected(this);
	}

	public Reader[] getReaders() {
		return new Reader[0];
	}
}
