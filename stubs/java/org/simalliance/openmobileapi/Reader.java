package org.simalliance.openmobileapi;

/**
 * Stand-in for the Open Mobile API's reader (see SEService).
 */
public class Reader {

	public String getName() {
		return "SIM: UICC";
	}

	public boolean isSecureElementPresent() {
		return false;
	}

	public Session openSession() {
		return new Session();
	}
}
