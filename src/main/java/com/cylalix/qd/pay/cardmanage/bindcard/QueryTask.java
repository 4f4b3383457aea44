/*
 * Runs in the background to have the card reader's secure element build a card query request, and
 * reports the result to a Handler. doInBackground takes eight positional parameters. It sends a
 * chain of APDUs through the DovilaAPI singleton: PIN string, MAK, a fixed header, then the
 * assembled message. It stops at the first reply equal to "0000". Each outcome is posted as one
 * Message: what 20 on failure, or what 8 with the string from BindCardMethods.buildData on
 * success. The return value is always null.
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

public class QueryTask extends AsyncTask {
	private Context mContext = null;
	private Handler handler = null;
	private DovilaAPI api = null;
	
	private String pswstr = null;
	private String MAK = null;
	private boolean hasTrack3 = false;
	private String terminalId = null;
	private String merchantId = null;
	private String PIK = null;
	private String exchangeKey = null;
	private String shortCSN = null; 
	
	public QueryTask(Context _mContext, Handler _handler){
		this.mContext = _mContext;
		this.handler = _handler;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		// Parameter order is fixed: PIN string, MAK, track-3 flag (a Boolean unboxed here),
		// terminal id, merchant id, PIK, exchange key, short CSN. These reads sit outside the try
		// block, so a wrong type or null flag throws with no Message posted.
		pswstr = (String)params[0];
		MAK = (String)params[1];
		hasTrack3 = (Boolean)params[2];
		terminalId = (String)params[3];
		merchantId = (String)params[4];
		PIK = (String)params[5];
		exchangeKey = (String)params[6];
		shortCSN = (String)params[7];
		
		api = DovilaAPI.getInstance();
		
		String data = "";
		Message msg = new Message();
		try {
			// The reply panSE is reused later: desecb with the PIK turns it into the part logged
			// as 52.
			String panSE = api.sendApdu("F0D400000806" + pswstr + "FFFFFFFF");
			// A reply of exactly "0000" counts as failure at every step, and obj names the failing
			// check so the receiver can tell which APDU stopped the flow.
			if("0000".equals(panSE)) {
				msg.what = 20;
				msg.obj = "\"0000\".equals(panSE)";
				handler.sendMessage(msg);
				return null;
			}
			
			String setMAK = api.sendApdu("F0D5000008" + MAK);
			Log.e("QueryTask query() setMAK: ", setMAK);
			if("0000".equals(setMAK)) {
				msg.what = 20;
				msg.obj = "\"0000\".equals(setMAK)";
				handler.sendMessage(msg);
				return null;
			}
			
			String setTPDU = api.sendApdu("F0D600000D00A86000010002602100000000");
			Log.e("QueryTask query() setTPDU: ", setTPDU);
			if("0000".equals(setTPDU)) {
				msg.what = 20;
				msg.obj = "\"0000\".equals(setTPDU)";
				handler.sendMessage(msg);
				return null;
			}
			
			StringBuffer P0 = new StringBuffer();
			StringBuffer P1 = new StringBuffer();
			P0.append("0200");
			// Slots are written as n + 1 and flagged with 1 for makeBitmap; the slot written 35 +
			// 1 is set only when hasTrack3, so the bitmap varies with the track-3 flag.
			byte[] bitmap = new byte[65];
			bitmap[2 + 1] = 1;
			bitmap[10 + 1] = 1;
			bitmap[21 + 1] = 1;
			bitmap[24 + 1] = 1;
			bitmap[25 + 1] = 1;
			bitmap[34 + 1] = 1;
			if(hasTrack3)
				bitmap[35 + 1] = 1;
			bitmap[40 + 1] = 1;
			bitmap[41 + 1] = 1;
			bitmap[48 + 1] = 1;
			bitmap[51 + 1] = 1;
			bitmap[52 + 1] = 1;
			bitmap[59 + 1] = 1;
			bitmap[61 + 1] = 1;
			bitmap[63 + 1] = 1;
			String mapStr = BindCardMethods.makeBitmap(bitmap);
			bitmap = null;
			Log.e("QueryTask query() mapStr: ", mapStr);
			P0.append(mapStr);
			P0.append("310000");
			String time = Utils.getSubmitTime();
			// Keeps the six characters that end one before the last; for a 14-character time
			// string that is indices 7 to 12.
			P0.append(time.substring(time.length() - 7, time.length() - 1));
			P0.append("0210");
			P0.append("00");
			P0.append("06");
			// P0 and P1 are built separately because they travel as two length-prefixed parts of
			// one APDU.
			Log.e("QueryTask query() part 41>>", Utils.hexEncode(terminalId.getBytes()));
			P1.append(Utils.hexEncode(terminalId.getBytes()));
			Log.e("QueryTask query() part 42>>", Utils.hexEncode(merchantId.getBytes()));
			P1.append(Utils.hexEncode(merchantId.getBytes()));
			P1.append("313536");
			String pinMI = MacUtils.desecb(PIK, panSE,0);
			Log.e("QueryTask query() part 52>>", pinMI);
			P1.append(pinMI);
			P1.append("2600000000000000");
			P1.append("0011010000010010");
			P1.append("0003" + shortCSN);
			Log.e("shortCSN", shortCSN);
			String P0Str = P0.toString();
			String P1Str = P1.toString();
			Log.e("QueryTask query() P0Str>>>: ", P0Str);
			Log.e("QueryTask query() P1Str>>>: ", P1Str);
			// Each part is preceded by its tag (80 or 81) and its byte count, which is the hex
			// length halved (a 60-character P0Str gives 30), formatted to width 2 by Int2HexStr.
			String f4SE = api.sendApdu("F0D200000BA0010180"
					+ CommonMethods.Int2HexStr(P0Str.length() / 2, 2) + P0Str + "81"
					+ CommonMethods.Int2HexStr(P1Str.length() / 2, 2) + P1Str);
			Log.e("QueryTask query() f4SE>>>: ", f4SE);
			if("0000".equals(f4SE)) {
				msg.what = 20;
				msg.obj = "\"0000\".equals(f4SE)";
				handler.sendMessage(msg);
				return null;
			}
			
			// Upper-casing first lets lastIndexOf find the trailing 9000 in any hex case; if 9000
			// is absent, lastIndexOf gives -1, substring throws, and the catch posts what 20.
			f4SE = f4SE.toUpperCase();
			f4SE = f4SE.substring(0, f4SE.lastIndexOf("9000"));
			Log.e("QueryTask query() f4SE>>>", f4SE);
			
			data = BindCardMethods.buildData(exchangeKey, f4SE);
			Log.e("QueryTask query() data>>>>>: ", data);
		} catch(Exception ex) {
			msg.what = 20;
			handler.sendMessage(msg);
			return null;
		}
		// Success uses what 8, with the buildData result as obj.
		msg.what = 8;
		msg.obj = data;
		handler.sendMessage(msg);
		return null;
	}
	
}
