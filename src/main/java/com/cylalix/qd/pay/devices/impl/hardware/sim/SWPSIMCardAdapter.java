/*
 * Holds one shared adapter that sends APDU commands to the SIM card through the SIMalliance Open
 * Mobile API. getInstance creates it and starts an SEService, and serviceConnected later picks the
 * SIM reader. initSDCard and sendApdu open a session on that reader. A SELECT command opens a
 * logical channel for its AID, and later commands go over that channel. shutdownSDCard closes the
 * channel and session, and the next sendApdu reopens them.
 */
package com.cylalix.qd.pay.devices.impl.hardware.sim;

import com.cylalix.qd.pay.common.JsonOperation;
import android.content.Context;

import com.cylalix.qd.pay.common.Log;
import com.cylalix.qd.pay.common.Utils;
import com.cylalix.qd.pay.devices.impl.hardware.sdcard.SDCardAdapter;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

public class SWPSIMCardAdapter extends SDCardAdapter implements
		org.simalliance.openmobileapi.SEService.CallBack {
	private static SWPSIMCardAdapter sim = null;
	private org.simalliance.openmobileapi.SEService se = null;
	private Reader reader = null;
	private Session session = null;
	private Channel channel = null;
	private Context mContext = null;

	/**
	 * The first call creates the single instance, stores the context and starts an SEService with
	 * the instance as its callback. Until serviceConnected runs, reader is null, so sendApdu
	 * returns null and initSDCard opens nothing. Later calls return the same instance and ignore
	 * their context argument.
	 */
	public static SWPSIMCardAdapter getInstance(Context context) {
		if (sim == null) {
			sim = new SWPSIMCardAdapter();
			sim.mContext = context;
			// 连接成功后回调 serviceConnected
			new SEService(context, sim);
		}
		return sim;
	}

	@Override
	public synchronized int initSDCard(String... para) throws Exception {
		if (reader != null)
			session = reader.openSession();
		return 0;
	}

	@Override
	public synchronized int shutdownSDCard() throws Exception {
		if (channel != null)
			channel.close();
		channel = null;
		if (session != null) {
			session.getATR();
			session.closeChannels();
			session.close();

		}
		session = null;
		return 0;
	}

	@Override
	public synchronized String sendApdu(String apdu) throws Exception {
		if (apdu == null)
			return null;
		return sendApdu(JsonOperation.hexToBytes(apdu));
	}

	/**
	 * Holds the AID from the latest SELECT, so a later non-SELECT command can reopen a channel
	 * after channel has been cleared.
	 */
	byte[] lastaid = null;

	@Override
	public synchronized String sendApdu(byte[] apdu) throws Exception {
		try {
			Thread.sleep(150);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (apdu == null)
			return null;
		Log.e("SSCA SEND>>",
				Thread.currentThread().getName() + "_"
						+ Utils.hexEncode(apdu));
		if (reader == null)
			return null;
		if (session == null)
			session = reader.openSession();
		// SELECT 命令：用其中的 AID 打开逻辑通道
		if (apdu[0] == 0x00 && apdu[1] == (byte) 0xa4 && apdu.length > 5) {
			// If the hex of the stored AID ends with the hex of the whole command, the method
			// answers 9000 and leaves the current channel open.
			if (lastaid != null
					&& Utils.hexEncode(lastaid).endsWith(Utils.hexEncode(apdu)))
			{
				return "9000";
			}

			// Only one logical channel is held at a time, so the previous one is closed before a
			// new one is opened.
			if (channel != null)
				channel.close();
			channel = null;
			byte[] aid = new byte[apdu.length - 5];
			System.arraycopy(apdu, 5, aid, 0, apdu.length - 5);
			lastaid = aid;
			try {
				if (session == null)
					System.out
							.println("**warning*****session==null****warning*****");

				channel = session.openLogicalChannel(aid);
			} catch (SecurityException exception) {
				return "6D00";
			}

			byte[] rsp = channel.getSelectResponse();
			return rsp == null ? "9000" : Utils.hexEncode(rsp);
		} else {
			// A non-SELECT command reopens the channel for the last selected AID if it is missing,
			// for example after shutdownSDCard.
			if (channel == null)
				channel = session.openLogicalChannel(lastaid);
			byte rsp[] = channel.transmit(apdu);
			if (rsp != null) {
				String rspstr = Utils.hexEncode(rsp);
				Log.e("SSCA RCV<<", Utils.hexEncode(rsp));
				return rspstr;
			} else
				return null;
		}
	}

	@Override
	public synchronized String cardATR() throws Exception {
		// Always returns null.
		return null;
	}

	@Override
	public synchronized void serviceConnected(SEService service) {
		se = service;
		Reader[] readers = se.getReaders();
		if (readers.length > 0) {
			for (Reader reader : readers) {
				if (reader.isSecureElementPresent()
						&& reader.getName().equalsIgnoreCase("SIM: UICC")) {
					this.reader = reader;
				}
			}
		}
		Log.e("ssca", "serviceConnected");
	}
}
