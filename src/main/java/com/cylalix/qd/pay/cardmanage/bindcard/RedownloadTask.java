/*
 * Builds a key re-download request from eight positional parameters, has the secure element
 * process it, and posts the processed reply to a Handler. The whole message body is assembled
 * before any device call. How it reaches the device depends on DovilaAPI.SE2: either padded and
 * wrapped in one F0A1 command, or sent after a reset and an application select. A reply of "0000"
 * at any step, or any exception, posts what 20; success posts what 16 with the output of
 * BindCardMethods.buildData.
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

public class RedownloadTask extends AsyncTask{
	private Context mContext = null;
	private Handler handler = null;
	private DovilaAPI api = null;
	
	public RedownloadTask(Context _mContext, Handler _handler){
		this.mContext = _mContext;
		this.handler = _handler;
	}
	
	/**
	 * Raw five-byte reset command, sent only on the non-SE2 path before the select.
	 */
	public static byte[] CMD_RESET = new byte[] { (byte) 0xf0, (byte) 0xc2, 0x00, 0x00, 0x00 };

	@Override
	protected Object doInBackground(Object... params) {
		api = DovilaAPI.getInstance();
		// Parameters are read outside the try block, so a missing or mistyped entry throws without
		// any Message being posted.
		String ACCOUNT = (String)params[0];
		String terminalId = (String)params[1];
		String merchantId = (String)params[2];
		String DOWNLOAD_60_PART3  = (String)params[3];
		String APDU2_RESULT = (String)params[4];
		String APDU4_RESULT = (String)params[5];
		String exchangeKey = (String)params[6];
		String shortCSN = (String)params[7];
		
		StringBuffer cmd = new StringBuffer();
		cmd.append("9004");
		// Same slots as the DownLoad request plus the one written 61 + 1; the body here also ends
		// with the cmd62 part built from the two APDU results.
		byte[] bitmap = new byte[65];
		bitmap[1 + 1] = 1;
		bitmap[2 + 1] = 1;
		bitmap[40 + 1] = 1;
		bitmap[41 + 1] = 1;
		bitmap[55 + 1] = 1;
		bitmap[59 + 1] = 1;
		bitmap[61 + 1] = 1;

		String mapStr = BindCardMethods.makeBitmap(bitmap);
		bitmap = null;
		Log.e("BankCardAddConfActivity redownload() mapStr: ", mapStr);
		cmd.append(mapStr);
		Log.e("BankCardAddConfActivity redownload() ACCOUNT: ", ACCOUNT);
		Log.e("BankCardAddConfActivity redownload() Utils.hexEncode(ACCOUNT.getBytes()): ",
				Utils.hexEncode(ACCOUNT.getBytes()));
		// The prefix is "00" followed by the decimal character count, so a 19-character ACCOUNT
		// gives "0019" before its hex bytes.
		cmd.append("00" + ACCOUNT.length()
				+ Utils.hexEncode(ACCOUNT.getBytes()));
		cmd.append("900401");
		Log.e("BankCardAddConfActivity redownload() part 41>>",
				Utils.hexEncode(terminalId.getBytes()));
		cmd.append(Utils.hexEncode(terminalId.getBytes()));
		Log.e("BankCardAddConfActivity redownload() part 42>>",
				Utils.hexEncode(merchantId.getBytes()));
		cmd.append(Utils.hexEncode(merchantId.getBytes()));
		String tmpCSN = shortCSN;
		Log.e("BankCardAddConfActivity redownload() tmpCSN: ", tmpCSN);
		Log.e("BankCardAddConfActivity redownload() serial: ",
				Utils.hexEncode(tmpCSN.getBytes()));
		cmd.append(Utils.hexEncode(tmpCSN.getBytes()));
		// Matches the DownLoad request up to 313031, but the rest here is the DOWNLOAD_60_PART3
		// value that download returned instead of a fixed string.
		cmd.append("0019" + Utils.hexEncode("upmobile".getBytes())
				+ "313031" + DOWNLOAD_60_PART3);
		// The length counts cmd62 before hex encoding: two 4-character results give 16 characters,
		// formatted 4 wide, and the encoded part is 32 hex characters.
		String cmd62 = "0004" + APDU2_RESULT + "0004" + APDU4_RESULT;
		String cmd62_len = CommonMethods.convertInt2String(cmd62.length(), 4);
		String cmd62_ascll = Utils.hexEncode(cmd62.toUpperCase()
				.getBytes());
		Log.e("BankCardAddConfActivity redownload() 62: ", cmd62_len
				+ cmd62_ascll);
		cmd.append(cmd62_len + cmd62_ascll);
		String f4 = cmd.toString();
		Log.e("BankCardAddConfActivity redownload() f4>>>: ", f4);
		String f4Copy = f4;
		Log.e("BankCardAddConfActivity redownload() f4Copy>>>", f4Copy);
		String data = "";
		Message msg = new Message();
		try {
			String f4SE = null;
			if (DovilaAPI.SE2) {
				// Appends 80, then zeros up to a multiple of 16 hex characters (8 bytes): a
				// 52-character body becomes 54 and is then padded to 64.
				f4Copy += "80";
				if (f4Copy.length() % 16 != 0) {
					StringBuffer sbf = new StringBuffer(f4Copy);
					while (sbf.length() % 16 != 0) {
						sbf.append('0');
					}
					f4Copy = sbf.toString();
					sbf = null;
				}
				// The outer length is the inner byte count plus 5 for 80FA0000 and its length
				// byte: 64 hex characters give 32 inner bytes and 37 outer.
				f4SE = api.sendApdu("F0A10001"
						+ CommonMethods.Int2HexStr(f4Copy.length() / 2 + 0x05, 2)
						+ "80FA0000"
						+ CommonMethods.Int2HexStr(f4Copy.length() / 2, 2) + f4Copy);
			} else {
				// Without SE2, the element is reset and an application selected before the body is
				// sent unpadded.
				String resetResult = api.sendApdu(CMD_RESET);
				Log.e("BankCardAddConfActivity download() resetResult>>>", resetResult);
				if ("0000".equals(resetResult)) {
					msg.what = 20;
					msg.obj = "\"0000\".equals(resetResult)";
					handler.sendMessage(msg);
					return null;
				}
				String selectResult = api.sendApdu("00A404000C73656375726974792D706179");
				Log.e("BankCardAddConfActivity download() selectResult>>>", selectResult);
				if ("0000".equals(selectResult)) {
					msg.what = 20;
					msg.obj = "\"0000\".equals(selectResult)";
					handler.sendMessage(msg);
					return null;
				}
				f4SE = api.sendApdu("F0D200000DA0010082"
						+ CommonMethods.Int2HexStr(f4Copy.length() / 2, 2) + f4Copy);
			}
			Log.e("BankCardAddConfActivity redownload() f4SE>>>", f4SE);
			if ("0000".equals(f4SE)) {
				msg.what = 20;
				msg.obj = "\"0000\".equals(f4SE)";
				handler.sendMessage(msg);
				return null;
			}

			// Cuts at the last 9000 and drops everything after it; there is no upper-casing here,
			// so only an exact 9000 matches, and a missing one throws into the catch.
			f4SE = f4SE.substring(0, f4SE.lastIndexOf("9000"));
			Log.e("BankCardAddConfActivity redownload() f4SE>>>", f4SE);
			data = BindCardMethods.buildData(exchangeKey, f4SE);
			Log.e("BankCardAddConfActivity redownload() data>>>>>: ", data);
		} catch (Exception ex) {
			msg.what = 20;
			handler.sendMessage(msg);
			return null;
		}
		// Success uses what 16, which keeps this result apart from the query task's 8.
		msg.what = 16;
		msg.obj = data;
		handler.sendMessage(msg);
		return null;
	}

}
