/*
 * Returns the shared CupMobileAdapter typed as SDCardAdapter.
 */
package com.cylalix.qd.pay.devices.impl.hardware.sdcard;

public class SDCardAdapterFactory {

	public static SDCardAdapter getCUPMobileAdapter() {
		return CupMobileAdapter.getInstance();
	}

}
