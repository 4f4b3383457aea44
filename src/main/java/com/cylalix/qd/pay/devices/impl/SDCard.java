/*
 * Wraps a card reached through the SD card slot as a Device and passes ATR reads and APDU
 * exchanges to an SDCardAdapter taken from the factory. init must run before the adapter is used.
 * Until then, ATR and sendAPDU catch the resulting exception and return null. registerReceiver and
 * unregister manage a static receiver for storage media broadcasts. chkState combines UPCard and
 * PBOC reads into the inherited STATE field.
 */
package com.cylalix.qd.pay.devices.impl;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.cylalix.qd.pay.cardapps.PBOC;
import com.cylalix.qd.pay.cardapps.UPCard;
import com.cylalix.qd.pay.devices.Device;
import com.cylalix.qd.pay.devices.impl.hardware.sdcard.CupMobileAdapter;
import com.cylalix.qd.pay.devices.impl.hardware.sdcard.PathUtils;
import com.cylalix.qd.pay.devices.impl.hardware.sdcard.SDCardAdapter;
import com.cylalix.qd.pay.devices.impl.hardware.sdcard.SDCardAdapterFactory;
import com.cylalix.qd.pay.devices.receiver.SdcardStatusReceiver;

public class SDCard extends Device {
	private static final String TAG = "SDCard";
	/**
	 * Created lazily by getInstance, so every caller shares this one instance and its adapter.
	 */
	private static SDCard sdcard = null;

	public static SDCard getInstance() {

		if (sdcard == null) {
			sdcard = new SDCard();
		}
		return sdcard;
	}

	private SDCardAdapter sd = null;

	@Override
	public void updataRight(int right) {

	}

	@Override
	public boolean init(Context ctx) {
		try {
			// The casts below assume the factory returned a CupMobileAdapter; any exception here,
			// including a failed cast, makes init return false.
			sd = SDCardAdapterFactory.getCUPMobileAdapter();
			String sdPaths[] = PathUtils.getSDRealPath();
			sd.initSDCard(sdPaths);
			// 是否打印调试信息
			((CupMobileAdapter) sd).setPrintLog(false);
			((CupMobileAdapter) sd).setCountSleepTimer(500, 300);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Static, so unregister removes whichever receiver the latest registerReceiver call stored;
	 * registering twice drops the reference to the first one.
	 */
	private static SdcardStatusReceiver mSdcardStautusReceiver;

	@Override
	public void registerReceiver(Context ctx) {
		mSdcardStautusReceiver = new SdcardStatusReceiver();
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		// Media broadcasts carry a file URI, so without this scheme the filter would not match
		// them.
		intentFilter.addDataScheme("file");
		ctx.registerReceiver(mSdcardStautusReceiver, intentFilter);

	}

	@Override
	public void unregister(Context ctx) {
		ctx.unregisterReceiver(mSdcardStautusReceiver);

	}

	@Override
	public String ATR() {
		// Any failure, including sd still being null before init, is caught and reported as a null
		// result.
		try {

			return sd.cardATR();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String sendAPDU(byte[] apdu) {
		try {
			return sd.sendApdu(apdu);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String sendAPDU(String apdu) {
		try {
			return sd.sendApdu(apdu);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns 1 when CSN, file entry and account number are all null. Returns 2 when there is no
	 * account number and the file entry starts with ten '1's. Otherwise returns 0.
	 */
	@Override
	public int chkState() {
		// is has bank app
		UPCard upcard = UPCard.getInstance(0);
		CSN = upcard.getCardSerialNumber();
		// The ATR result is not kept; it is only requested when the serial number is null or
		// empty.
		if (TextUtils.isEmpty(CSN)) {
			// no csn, read the atr
			ATR();
		}
		String cardFiles = null;
		char[] entry = upcard.getBankCardFileEntry();
		if (entry != null) {
			cardFiles = new String(entry).toUpperCase();
		}
		PBOC pboc = PBOC.getInstance_2(0);
		String accNum = pboc.getCardHolderInfo();
		// An empty but non-null CSN still counts as present. With CSN "", no entry and no account
		// number, this test fails, the next fails on null cardFiles, and STATE becomes 0.
		if (CSN == null && entry == null && accNum == null) {
			STATE = 1;
		} else if (accNum == null && cardFiles != null && cardFiles.startsWith("1111111111")) {
			STATE = 2;
		} else {
			STATE = 0;
		}
		return STATE;
	}

	/**
	 * Checks for a null adapter and, unlike destroy, does not free its memory.
	 */
	public void shutdown() {
		if (sd != null) {
			try {
				sd.shutdownSDCard();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike shutdown, this also frees the adapter memory. Does nothing when init never ran.
	 */
	@Override
	public boolean destroy() {
		try {
			sd.shutdownSDCard();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (sd != null) {
			((CupMobileAdapter) sd).freeSDMem();
		}
		return true;
	}
}
