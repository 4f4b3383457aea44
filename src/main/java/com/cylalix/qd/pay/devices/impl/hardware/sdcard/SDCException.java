/*
 * Carries the status code of a failed exchange, so callers choose a retry path by type.
 */
package com.cylalix.qd.pay.devices.impl.hardware.sdcard;

public class SDCException extends Exception {
	private short errorType = 0;

	public SDCException(short _errorType) {
		errorType = _errorType;
	}

	public short getErrorType() {
		return errorType;
	}

	public void setErrorType(short errorType) {
		this.errorType = errorType;
	}
}
