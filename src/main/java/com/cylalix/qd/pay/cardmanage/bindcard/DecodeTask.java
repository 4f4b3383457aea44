/*
 * Sends one hex string to the security module and returns the module's output, with the trailing
 * "9000" removed and in upper case, through the Handler. params[0] picks which of params[1..4] is
 * sent: 0 checkin, 1 query, 2 download, 3 redownload. It also picks the success code: 301, 901,
 * 1201 or 1701. With DovilaAPI.SE2 the data is padded and sent in one wrapped APDU. Otherwise a
 * reset and an application select must succeed first. A "0000" reply at any step, or any
 * exception, sends what 20 instead.
 */
package com.cylalix.qd.pay.cardmanage.bindcard;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cylalix.qd.pay.common.CommonMethods;
import com.cylalix.qd.pay.common.Log;
import com.cylalix.qd.pay.devices.impl.hardware.headset.DovilaAPI;

public class DecodeTask extends AsyncTask<Object, Object, Object> {
	private Context mContext = null;
	private Handler handler = null;
	private DovilaAPI api = null;
	public static byte[] CMD_RESET = new byte[]{(byte) 0xf0, (byte) 0xc2, 0x00, 0x00, 0x00};

	public DecodeTask(Context _mContext, Handler _handler) {
		mContext = _mContext;
		handler = _handler;
	}

	@Override
	protected Object doInBackground(Object... params) {
		api = DovilaAPI.getInstance();
		Integer type = (Integer) params[0];
		String checkinF4 = (String) params[1];
		String queryF4 = (String) params[2];
		String downloadF4 = (String) params[3];
		String redownloadF4 = (String) params[4];
		Log.e("BankCardAddConfActivity decodeTask() type: ", type + "");
		String miStr = "";
		String mingStr = "";
		String method = "";
		// A type outside 0–3 leaves miStr empty, and on success msg.what keeps its default of 0.
		switch (type) {
			case 0:
				miStr = checkinF4;
				method = "checkin()";
				break;
			case 1:
				miStr = queryF4;
				method = "query()";
				break;
			case 2:
				miStr = downloadF4;
				method = "download()";
				break;
			case 3:
				miStr = redownloadF4;
				method = "redownload()";
				break;
		}
		Message msg = new Message();
		try {
			if (DovilaAPI.SE2) {
				// Appends "80", then zeros until the length is a multiple of 16 hex characters (8
				// bytes). For example, 20 characters plus "80" makes 22, which is padded to 32.
				miStr = miStr + "80";
				if ((miStr.length() % 16 != 0)) {
					StringBuffer sbf = new StringBuffer(miStr);
					while ((sbf.length() % 16 != 0)) {
						sbf.append('0');
					}
					miStr = sbf.toString();
					sbf = null;
				}
				// The outer length is the inner data's byte count plus 5 for "80FA0100" and its
				// length byte. With 32 hex characters, the inner length is 16 and the outer length
				// is 21.
				mingStr = api.sendApdu("F0A10001" + CommonMethods.Int2HexStr(miStr.length() / 2 + 5, 2) + "80FA0100"
						+ CommonMethods.Int2HexStr(miStr.length() / 2, 2) + miStr);
			} else {
				// The reset must come before the select. A "0000" reply to either stops the task
				// before the data is sent.
				String resetResult = api.sendApdu(CMD_RESET);  //重置
				Log.e(method + " resetResult>>>", resetResult);
				if ("0000".equals(resetResult)) {
					msg.what = 20;
					msg.obj = "\"0000\".equals(resetResult)";
					handler.sendMessage(msg);
					return null;
				}

				String selectResult = api.sendApdu("00A404000C73656375726974792D706179");  //SP选择APP

				Log.e(method + " selectResult>>>", selectResult);
				if ("0000".equals(selectResult)) {
					msg.what = 20;
					msg.obj = "\"0000\".equals(selectResult)";
					handler.sendMessage(msg);
					return null;
				}

				mingStr = api.sendApdu("F0D200000DA0010283" + CommonMethods.Int2HexStr(miStr.length() / 2, 2) + miStr);
			}
			Log.e(method + " mingStr>>>", mingStr);
			if ("0000".equals(mingStr)) {
				msg.what = 20;
				msg.obj = "\"0000\".equals(mingStr)";
				handler.sendMessage(msg);
				return null;
			}
			// With no "9000" in the reply, lastIndexOf gives -1 and substring throws, which the
			// catch turns into what 20.
			mingStr = mingStr.substring(0, mingStr.lastIndexOf("9000"));
			Log.e(method + " mingStr>>>", mingStr);
			mingStr = mingStr.toUpperCase();
			Log.e(method + " mingStr>>>", mingStr);
		} catch (Exception e) {
			msg.what = 20;
			handler.sendMessage(msg);
			return null;
		}
		switch (type) {
			case 0:
				msg.what = 301;
				break;
			case 1:
				msg.what = 901;
				break;
			case 2:
				msg.what = 1201;
				break;
			case 3:
				msg.what = 1701;
				break;
		}
		msg.obj = mingStr;
		handler.sendMessage(msg);

		return null;
	}
}
