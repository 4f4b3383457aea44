/*
 * Declares the lifecycle and exchange operations callers use without depending on a concrete
 * adapter.
 */
package com.cylalix.qd.pay.devices.impl.hardware.sdcard;

public abstract class SDCardAdapter {
	public abstract int initSDCard(String... para) throws Exception;

	public abstract int shutdownSDCard() throws Exception;

	public abstract String sendApdu(String apdu) throws Exception;

	public abstract String sendApdu(byte[] apdu) throws Exception;

	public abstract String cardATR() throws Exception;

}
