/*
 * Wraps the SWP SIM card as a Device. It gets its adapter from SWPSIMCardAdapter.getInstance and
 * initialises it with the SD card paths. ATR and APDU calls go to that adapter and return null on
 * any exception, including when init has not run. No broadcast receiver is used, so
 * registerReceiver and unregister do nothing.
 */
package com.cylalix.qd.pay.devices.impl;

import android.content.Context;
import android.text.TextUtils;

import com.cylalix.qd.pay.cardapps.PBOC;
import com.cylalix.qd.pay.cardapps.UPCard;
import com.cylalix.qd.pay.devices.Device;
import com.cylalix.qd.pay.devices.impl.hardware.sdcard.PathUtils;
import com.cylalix.qd.pay.devices.impl.hardware.sim.SWPSIMCardAdapter;

public class SWPSIMCard extends Device {

	private static SWPSIMCard swpsimCard = null;

	public static SWPSIMCard getInstance() {

		if (swpsimCard == null) {
			swpsimCard = new SWPSIMCard();
		}
		return swpsimCard;
	}

	private SWPSIMCardAdapter sim = null;

	@Override
	public void updataRight(int right) {

	}

	@Override
	public boolean init(Context ctx) {
		try {
			sim = SWPSIMCardAdapter.getInstance(ctx);
			String sdPaths[] = PathUtils.getSDRealPath();
			sim.initSDCard(sdPaths);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void registerReceiver(Context ctx) {

	}

	@Override
	public void unregister(Context ctx) {

	}

	@Override
	public String ATR() {
		try {

			return sim.cardATR();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String sendAPDU(byte[] apdu) {
		try {
			return sim.sendApdu(apdu);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String sendAPDU(String apdu) {
		try {
			return sim.sendApdu(apdu);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int chkState() {
		// Same state rules as the SD card version, but UPCard and PBOC are read at index 2 instead
		// of 0.
		UPCard upcard = UPCard.getInstance(2);
		CSN = upcard.getCardSerialNumber();
		System.out.println("******sim****CSN********" + CSN);
		if (TextUtils.isEmpty(CSN)) {
			ATR();
		}
		String cardFiles = null;
		char[] entry = upcard.getBankCardFileEntry();
		if (entry != null) {
			cardFiles = new String(entry).toUpperCase();
		}

		PBOC pboc = PBOC.getInstance_2(2);
		String accNum = pboc.getCardHolderInfo();
		if (CSN == null && entry == null && accNum == null) {
			STATE = 1;
		} else if (accNum == null && cardFiles != null && cardFiles.startsWith("1111111111")) {
			STATE = 2;
		} else {
			STATE = 0;
		}
		return STATE;
	}

	@Override
	public boolean destroy() {
		try {
			// Shuts the adapter down without freeing memory. If init never ran, the resulting
			// exception is caught and true is still returned.
			sim.shutdownSDCard();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}
