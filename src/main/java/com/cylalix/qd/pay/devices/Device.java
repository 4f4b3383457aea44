package com.cylalix.qd.pay.devices;

import android.content.Context;

/**
 * A card device: the SD card, the Dovila headset, the SWP SIM or the audio swiper.
 */
public abstract class Device {
	/**
	 * The device on the headset jack: -1 none, 0 the IC device (DEVICES 3), else the Dovila
	 * headset (DEVICES 1).
	 */
	public static int headDeviceType = -1;

	public String CSN = null;
	public int STATE = 1;

	public abstract boolean init(Context ctx);

	public abstract void registerReceiver(Context ctx);

	public abstract void unregister(Context ctx);

	public abstract String ATR();

	public abstract String sendAPDU(byte[] apdu);

	public abstract String sendAPDU(String apdu);

	public abstract int chkState();

	public abstract boolean destroy();

	public abstract void updataRight(int right);
}
