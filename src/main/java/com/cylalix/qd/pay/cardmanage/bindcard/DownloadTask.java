/*
 * Builds a request starting with "9004" that carries the account, terminal ID, merchant ID, a CSN
 * and a fixed field 60. The security module then processes it, and the result is framed with
 * BindCardMethods.buildData using exchangeKey as F2. params must be five strings: ACCOUNT,
 * terminalId, merchantId, exchangeKey and tmpCSN. The SE2 and non-SE2 paths follow DecodeTask's
 * pattern, with padding on one and reset plus select on the other, but use different command
 * headers. The Handler receives what 11 with the framed data, or what 20 on a "0000" reply or any
 * exception.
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

public class DownloadTask extends AsyncTask {
	private Context mContext = null;
	private Handler handler = null;
	private DovilaAPI api = null;
	public static byte[] CMD_RESET = new byte[]{(byte) 0xf0, (byte) 0xc2, 0x00, 0x00, 0x00};

	public DownloadTask(Context _mContext, Handler _handler) {
		mContext = _mContext;
		handler = _handler;
	}

	@Override
	protected Object doInBackground(Object... params) {
		api = DovilaAPI.getInstance();
		String ACCOUNT = (String) params[0];
		String terminalId = (String) params[1];
		String merchantId = (String) params[2];
		String exchangeKey = (String) params[3];
		String tmpCSN = (String) params[4];
        /* 声明一个sb容器 存储数据 */
		StringBuffer cmd = new StringBuffer();
		cmd.append("9004");
		// Slots 2, 3, 41, 42, 56 and 60 match the fields appended below, in that order. makeBitmap
		// drops slot 0.
		byte[] bitmap = new byte[64 + 1];
		bitmap[2] = 1;
		bitmap[3] = 1;
		bitmap[41] = 1;
		bitmap[42] = 1;
		bitmap[56] = 1;
		bitmap[60] = 1;
		String mapStr = BindCardMethods.makeBitmap(bitmap);
		bitmap = null;
		Log.e("BankCardAddConfActivity download() mapStr: ", mapStr);
		cmd.append(mapStr);
            /* 帐号 */
		Log.e("BankCardAddConfActivity download() ACCOUNT: ", ACCOUNT);
		Log.e("BankCardAddConfActivity download() Utils.hexEncode(ACCOUNT.getBytes()): ", Utils.hexEncode(ACCOUNT
				.getBytes()));
		// Writes "00", then the account's character count in decimal, then the account
		// hex-encoded. A 16-character account gives "0016" followed by 32 hex characters.
		cmd.append("00" + ACCOUNT.length() + Utils.hexEncode(ACCOUNT.getBytes()));
            /* 处理码 */
		cmd.append("900401");
            /*41域*/
		Log.e("BankCardAddConfActivity download() part 41>>", Utils.hexEncode(terminalId.getBytes()));
		cmd.append(Utils.hexEncode(terminalId.getBytes()));
            /*42域*/
		Log.e("BankCardAddConfActivity download() part 42>>", Utils.hexEncode(merchantId.getBytes()));
		cmd.append(Utils.hexEncode(merchantId.getBytes()));
            /*56*/
		Log.e("BankCardAddConfActivity download() tmpCSN: ", tmpCSN);
		Log.e("BankCardAddConfActivity download() tmpCSN: ", Utils.hexEncode(tmpCSN.getBytes()));
		cmd.append(Utils.hexEncode(tmpCSN.getBytes()));
            /*60域*/
		cmd.append("0019" + Utils.hexEncode("upmobile".getBytes()) + "3130313030303030303030");
		String f4 = cmd.toString();

		Log.e("BankCardAddConfActivity download() f4>>>: ", f4);
		String f4Copy = f4;
		Log.e("BankCardAddConfActivity checkin() f4Copy>>>", f4Copy);

		String f4SE = null;
		String data = "";
		Message msg = new Message();
		try {
			if (DovilaAPI.SE2) {
				// Same padding as DecodeTask: "80", then zeros up to a multiple of 16 hex
				// characters. The wrapper's outer length again adds 5 for "80FA0000" and its
				// length byte.
				f4Copy = f4Copy + "80";
				if ((f4Copy.length() % 16 != 0)) {
					StringBuffer sbf = new StringBuffer(f4Copy);
					while ((sbf.length() % 16 != 0)) {
						sbf.append('0');
					}
					f4Copy = sbf.toString();
					sbf = null;
				}
				// This header pair ("F0A10101" / "80FA0000") differs from DecodeTask's ("F0A10001"
				// / "80FA0100").
				f4SE = api.sendApdu("F0A10101" + CommonMethods.Int2HexStr(f4Copy.length() / 2 + 5, 2) +
						"80FA0000" + CommonMethods.Int2HexStr(f4Copy.length() / 2, 2) + f4Copy);
			} else {
				// Without SE2, the module is reset and the application selected before the data
				// goes out with the same command prefix CheckinTask uses.
				String resetResult = api.sendApdu(CMD_RESET);  //重置
				Log.e("BankCardAddConfActivity download() resetResult>>>", resetResult);
				if ("0000".equals(resetResult)) {
					msg.what = 20;
					msg.obj = "\"0000\".equals(resetResult)";
					handler.sendMessage(msg);
					return null;
				}

				String selectResult = api.sendApdu("00A404000C73656375726974792D706179");  //SP选择APP

				Log.e("BankCardAddConfActivity download() selectResult>>>", selectResult);
				if ("0000".equals(selectResult)) {
					msg.what = 20;
					msg.obj = "\"0000\".equals(selectResult)";
					handler.sendMessage(msg);
					return null;
				}

				f4SE = api.sendApdu("F0D200000DA0010082" + CommonMethods.Int2HexStr(f4Copy.length() / 2, 2) + f4Copy);
			}
			Log.e("BankCardAddConfActivity download() f4SE>>>", f4SE);
			if ("0000".equals(f4SE)) {
				msg.what = 20;
				msg.obj = "\"0000\".equals(f4SE)";
				handler.sendMessage(msg);
				return null;
			}

			// A reply without "9000" makes lastIndexOf return -1, so substring throws and the
			// catch sends what 20.
			int statusIndex = f4SE.lastIndexOf("9000");
			f4SE = f4SE.substring(0, statusIndex);
			Log.e("BankCardAddConfActivity download() f4SE>>>", f4SE);
			//根据f4SE（安全模块返回的结果）来构建出包含了f4SE的一整串的报文
			data = BindCardMethods.buildData(exchangeKey, f4SE);
			Log.e("BankCardAddConfActivity download() data>>>>>: ", data);
		} catch (Exception e) {
			msg.what = 20;
			handler.sendMessage(msg);
			return null;
		}

		msg.what = 11;
		msg.obj = data;
		handler.sendMessage(msg);

		return null;
	}
}
