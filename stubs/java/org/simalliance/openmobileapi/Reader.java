package org.simalliance.openmobileapi;

import standin.SecureElement;

/**
 * Stand-in for the Open Mobile API's reader of the SIM (see SEService).
 */
public class Reader {

	public String getName() {
		return "SIM: UICC";
	}

	public boolean isSecureElementPresent() {
		return SecureElement.get("sim") != null;
	}

	/** Resets the SIM's card; fails while it is absent. */
	public Session openSession() {
		if (!isSecureElementPresent()) {
			throw new IllegalStateException("no secure element");
		}
		return new Session(SecureElement.get("sim").atr());
	}
}
