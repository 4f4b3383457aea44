/*
 * Asks the security module for a random value, encrypts it with MacUtils.desecb in mode 0 under a
 * fixed hex key, and sends that back to obtain a key block. The block is framed by
 * BindCardMethods.buildData with F2 "00000000". params[0] is the type: 0 to 3 map to what 0, 4, 5
 * and 6 on success. A "0000" reply, a reply not ending in "9000", or any exception sends what 20.
 */
package com.cylalix.qd.pay.cardmanage.bindcard;

import com.cylalix.qd.pay.cardmanage.bindcard.ac.MacUtils;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cylalix.qd.pay.common.CommonMethods;
import com.cylalix.qd.pay.common.Log;
import com.cylalix.qd.pay.common.Utils;
import com.cylalix.qd.pay.devices.impl.hardware.headset.DovilaAPI;

public class ExchangeKeyTask extends AsyncTask {
	private Context mContext = null;
	private Handler handler = null;
	private DovilaAPI api = null;
	private byte[] CMD_CREATE_SECRET_KEY = new byte[]{(byte) 0xf0, (byte) 0xd1, 0x00, 0x00, 0x10};
	public static final int START_EXCHANGE_KEY = 0;

	public ExchangeKeyTask(Context _mContext, Handler _handler) {
		mContext = _mContext;
		handler = _handler;
	}

	@Override
	protected Object doInBackground(Object... params) {
		Integer type = (Integer) params[0];
		Log.e("BankCardAddConfActivity exchangeKey() type: ", type + "");
		api = DovilaAPI.getInstance();

		String data = "";
		Message msg = new Message();

		try {
                /* 获取安全模块返回的随机数 */
			String getRandom = api.sendApdu("F0D7000000");

			Log.e("BankCardAddConfActivity exchangeKey() getRandom: ", getRandom);
			if ("0000".equals(getRandom)) {
				msg.what = 20;
				msg.obj = "\"0000\".equals(getRandom)";
				handler.sendMessage(msg);
				return null;
			}
                /* 对随机数做DES ECB运算 */
			String encryptedRandom = MacUtils.desecb("00000000000000000000000000000000", getRandom, 0);
			Log.e("BankCardAddConfActivity exchangeKey() encryptedRandom: ", encryptedRandom);

                /* 获取SE返回的密钥 */
			String result = api.sendApdu(Utils.hexEncode(CMD_CREATE_SECRET_KEY) + CommonMethods.yieldHexRand() + encryptedRandom);
			Log.e("BankCardAddConfActivity exchangeKey() result: ", result);

			if ("0000".equals(result)) {
				msg.what = 20;
				msg.obj = "\"0000\".equals(result)";
				handler.sendMessage(msg);
				return null;
			}
                /* 仅在返回以9000结尾时截取密钥 */
			String skmiStrSE = "";
			if (result.endsWith("9000")) {
				// len is parsed as decimal from characters 2–4 and only logged. Digits that are
				// not decimal make parseInt throw, and the catch reports what 20.
				int len = Integer.parseInt(result.substring(2, 4));
				Log.e("BankCardAddConfActivity exchangeKey() len: ", len + "");
				// A fixed range of 256 hex characters (128 bytes) is taken. A reply shorter than
				// 260 characters throws and ends as what 20.
				skmiStrSE = result.substring(4, 260);
				Log.e("BankCardAddConfActivity exchangeKey() skmiStrSE: ", skmiStrSE);
			} else {
				// Unlike the other failures, the raw reply is passed as obj.
				msg.what = 20;
				msg.obj = result;
				handler.sendMessage(msg);
				return null;
			}
			data = BindCardMethods.buildData("00000000", skmiStrSE);  //构建报文
			Log.e("BankCardAddConfActivity exchangeKey() data>>>>>", data);
		} catch (Exception e) {
			msg.what = 20;
			handler.sendMessage(msg);
			return null;
		}
		// A type outside 0–3 leaves what at its default of 0, the same code START_EXCHANGE_KEY
		// produces.
		switch (type) {
			case START_EXCHANGE_KEY:
				msg.what = 0;
				break;
			case 1:
				msg.what = 4;
				break;
			case 2:
				msg.what = 5;
				break;
			case 3:
				msg.what = 6;
				break;
		}
		msg.obj = data;
		handler.sendMessage(msg);
		return null;
	}
}
