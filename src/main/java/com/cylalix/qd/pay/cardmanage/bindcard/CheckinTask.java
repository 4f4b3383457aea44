/*
 * Builds a request starting with "0800" on a background thread, has the headset security module
 * process it, and reports through the Handler. params must be the strings terminalId, merchantId
 * and exchangeKey. The finished request goes out through DovilaAPI.sendApdu, the reply's trailing
 * "9000" status is cut off, and BindCardMethods.buildData frames the rest with exchangeKey as F2.
 * The Handler receives what 2 with the framed data, or what 20 on a "0000" reply or any exception.
 */
package com.cylalix.qd.pay.cardmanage.bindcard;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cylalix.qd.pay.common.CommonMethods;
import com.cylalix.qd.pay.common.Log;
import com.cylalix.qd.pay.common.Utils;
import com.cylalix.qd.pay.devices.impl.hardware.headset.DovilaAPI;

public class CheckinTask extends AsyncTask {
	private Context mContext = null;
	private Handler handler = null;
	private DovilaAPI api = null;

	public CheckinTask(Context _mContext, Handler _handler) {
		mContext = _mContext;
		handler = _handler;
	}

	@Override
	protected Object doInBackground(Object... params) {
		String terminalId = (String) params[0];
		String merchantId = (String) params[1];
		String exchangeKey = (String) params[2];
		Log.e("terminalId >>>", terminalId);
		Log.e("merchantId >>>", merchantId);
		Log.e("exchangeKey >>>", exchangeKey);
		StringBuffer cmd = new StringBuffer();// 报文

		cmd.append("0800");

		api = DovilaAPI.getInstance();

		// Slots 11, 41, 42, 60 and 63 match the fields appended below, in that order. makeBitmap
		// ignores slot 0.
		byte[] bitmap = new byte[64 + 1];
		bitmap[11] = 1;
		bitmap[41] = 1;
		bitmap[42] = 1;
		bitmap[60] = 1;
		bitmap[63] = 1;

		String mapStr = BindCardMethods.makeBitmap(bitmap);
		bitmap = null;

		cmd.append(mapStr);

		String time = Utils.getSubmitTime();
		// Takes the six characters that end one before the last character. For "0123456789" this
		// is substring(3,9), giving "345678".
		cmd.append(time.substring(time.length() - 7, time.length() - 1));
            /*41域*/
		Log.e("CheckinTask checkin() part 41>>", Utils.hexEncode(terminalId.getBytes()));
		cmd.append(Utils.hexEncode(terminalId.getBytes()));
            /*42域*/
		Log.e("CheckinTask checkin() part 42>>", Utils.hexEncode(merchantId.getBytes()));
		cmd.append(Utils.hexEncode(merchantId.getBytes()));
            /*60域*/
		cmd.append("0011001234560030");
            /*63域*/
		cmd.append("0003303120");

		// The fixed header is inserted at the front only after the body is complete, so the bitmap
		// and fields stay in order behind it.
		cmd.insert(0, "003C6000010002602100000000");

		String f4 = cmd.toString();
		Log.e("CheckinTask checkin() f4>>>", f4);
		String f4Copy = f4;
		Log.e("CheckinTask checkin() f4Copy>>>", f4Copy);

		String data = "";
		Message msg = new Message();
		try {
                /* SE的结果 */
			String f4SE = null;
                /* 将报文发送给安全模块计算 */
			f4SE = api.sendApdu("F0D200000DA0010082" + CommonMethods.Int2HexStr(f4Copy.length() / 2, 2) + f4Copy);
			Log.e("CheckinTask checkin() f4SE>>>", f4SE);
			/* 如果计算的返回为0000 则无法执行后续的方法 */
			if ("0000".equals(f4SE)) {
				msg.what = 20;
				msg.obj = "\"0000\".equals(f4SE)";
				handler.sendMessage(msg);
				return null;
			}

			// If "9000" is absent, lastIndexOf returns -1, substring throws, and the catch below
			// reports what 20.
			int statusIndex = f4SE.lastIndexOf("9000");
			f4SE = f4SE.substring(0, statusIndex);
			Log.e("CheckinTask checkin() f4SE>>>", f4SE);
                /*根据f4SE（安全模块返回的结果）来构建出包含了f4SE的一整串的报文*/
			data = BindCardMethods.buildData(exchangeKey, f4SE);
			Log.e("CheckinTask checkin() data>>>>>", data);
		} catch (Exception e) {
			// On an exception, no obj is set, unlike the "0000" case.
			msg.what = 20;
			handler.sendMessage(msg);
			return null;
		}

		msg.what = 2;
		msg.obj = data;
		handler.sendMessage(msg);

		return null;
	}
}
