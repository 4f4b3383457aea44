/*
 * Drives the headset-jack dongle through the DovilaAPI singleton. init starts the API and claims
 * the jack, ATR and APDUs go straight to the API, and card state comes from UPCard.getInstance(1).
 * registerReceiver listens for ACTION_HEADSET_PLUG. unregister uses the receiver stored by the
 * last registerReceiver call, so it must follow one.
 */
package com.cylalix.qd.pay.devices.impl;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cylalix.qd.pay.cardapps.UPCard;
import com.cylalix.qd.pay.devices.Device;
import com.cylalix.qd.pay.devices.impl.hardware.headset.DovilaAPI;
import com.cylalix.qd.pay.devices.receiver.HeadsetReceiver;

/**
 * The Dovila dongle on the headset jack, over DovilaAPI.
 */
public class HeadSetDevice extends Device {
	public static boolean isHeadsetPlugged = false;

	private static HeadSetDevice headSetDevice = null;
	private static HeadsetReceiver mHeadsetReceiver;

	public static HeadSetDevice getInstance() {
		if (headSetDevice == null) {
			headSetDevice = new HeadSetDevice();
		}
		return headSetDevice;
	}

	/**
	 * Each instance takes the DovilaAPI singleton when it is constructed.
	 */
	private DovilaAPI api = DovilaAPI.getInstance();

	@Override
	public void updataRight(int right) {

	}

	/**
	 * Fails while the headset is unplugged. On success the jack holds the Dovila device and its
	 * CSN is read.
	 */
	@Override
	public boolean init(Context ctx) {
		api.init(ctx);
		// Success is read from the static DovilaAPI.isInitSuccess flag after the call, not from a
		// return value.
		if (!DovilaAPI.isInitSuccess) {
			return false;
		}
		// Sets the shared Device.headDeviceType, which ICDevice.init sets to 0. DeviceManager
		// initializes key 1 before key 3, so if both devices come up the IC device's 0 is what
		// remains.
		headDeviceType = 1;
		chkState();
		return true;
	}

	@Override
	public void registerReceiver(Context ctx) {
		// Each call makes a new receiver and overwrites the static field, so unregister only
		// reaches the latest one.
		mHeadsetReceiver = new HeadsetReceiver();
		ctx.registerReceiver(mHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}

	@Override
	public void unregister(Context ctx) {
		ctx.unregisterReceiver(mHeadsetReceiver);
	}

	@Override
	public String ATR() {
		return api.reset();
	}

	@Override
	public String sendAPDU(byte[] apdu) {
		return api.sendApdu(apdu);
	}

	@Override
	public String sendAPDU(String apdu) {
		// Unlike the byte[] overload, exceptions here are printed and turned into null.
		try {
			return api.sendApdu(apdu);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 0 when the dongle gives its CSN, else 1.
	 */
	@Override
	public int chkState() {
		CSN = UPCard.getInstance(1).getCardSerialNumber();
		STATE = CSN == null ? 1 : 0;
		return STATE;
	}

	@Override
	public boolean destroy() {
		// Always reports true; the headset receiver stays registered after this.
		DovilaAPI.freeAudio(null);
		return true;
	}
}
