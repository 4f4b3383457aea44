/*
 * Builds the business-key download request from six positional parameters, sends it over the
 * network and reports the results to the listener. buildReq assembles the message fields as hex,
 * pads them, applies desecb with the session key and wraps the result with buildData. processRsp
 * reverses the wrapping and parses the reply. On success it passes four values, the last of which
 * BindCardUtil keeps for the re-download step.
 */
package com.cylalix.qd.pay.cardmanage.bindcard.ac;

import com.cylalix.qd.pay.common.JsonOperation;
import android.content.Context;

import com.cylalix.qd.pay.common.CommonMethods;
import com.cylalix.qd.pay.common.Log;
import com.cylalix.qd.pay.common.Utils;

/**
 * 密钥下载任务
 *
 */
public class DownLoad extends UPReq {
	private String CSN = null;

	protected DownLoad(Context context, UPReqListener _uprl, String[] params
			){
		// Unlike CheckIn, this also hands the params array to the superclass.
		super(context, _uprl, STEP_DOWNLOAD, params);
		SK = params[0];
		exchangeKey = params[1];
		terminalId = params[2];
		merchantId = params[3];
		ACCOUNT = params[4];
		CSN = params[5];
	}
	
	@Override
	public void execute() {
		try {
			req = buildReq();
		} catch (Exception e) {
			e.printStackTrace();
			uprl.onResult(currTransType, STATUS.ERR_DATA);
			return;
		}
		
		sendToNet(req);
	}
	
	@Override
	protected String buildReq() throws Exception {
		StringBuffer cmd = new StringBuffer();
		cmd.append("9004");
		byte[] bitmap = new byte[65];
		// Same slots as RedownloadTask except the one written 61 + 1, which only the re-download
		// request sets.
		bitmap[1 + 1] = 1;
		bitmap[2 + 1] = 1;
		bitmap[40 + 1] = 1;
		bitmap[41 + 1] = 1;
		bitmap[55 + 1] = 1;
		bitmap[59 + 1] = 1;

		String mapStr = makeBitmap(bitmap);
		bitmap = null;
		Log.d("BankCardAddConfActivity download() mapStr: ", mapStr);
		cmd.append(mapStr);
		Log.d("BankCardAddConfActivity download() ACCOUNT: ", ACCOUNT);
		// The prefix is "00" plus the decimal length, so a 19-character ACCOUNT yields "0019".
		cmd.append("00" + ACCOUNT.length() + Utils.hexEncode(ACCOUNT.getBytes()));
		cmd.append("900401");
		Log.d("BankCardAddConfActivity download() part 41>>", Utils
				.hexEncode(terminalId.getBytes()));
		cmd.append(Utils.hexEncode(terminalId.getBytes()));
		Log.d("BankCardAddConfActivity download() part 42>>", Utils
				.hexEncode(merchantId.getBytes()));
		cmd.append(Utils.hexEncode(merchantId.getBytes()));
		String tmpCSN = CSN;
		Log.d("BankCardAddConfActivity download() tmpCSN: ", tmpCSN);
		cmd.append(Utils.hexEncode(tmpCSN.getBytes()));
		// This fixed tail is the part that RedownloadTask replaces after 313031 with
		// DOWNLOAD_60_PART3.
		cmd.append("0019"+ Utils.hexEncode("upmobile".getBytes())
				+ "3130313030303030303030");
		String f4 = cmd.toString();
		Log.d("BankCardAddConfActivity download() f4>>>: ", f4);
		f4 = JsonOperation.padding80(f4);
		String f4SE = MacUtils.desecb(SK, f4,
				0);
		String data = buildData(exchangeKey, f4SE);
		return data;
	}

	@Override
	protected void processRsp(String response) {
		if(response == null) {
			uprl.onResult(currTransType, STATUS.ERR_NET);
			return;
		}
		// Same framing as CheckIn: the first 18 and last 4 characters are removed before desecb in
		// mode 1.
		response = response.substring(18, response.length() - 4);
		response = MacUtils.desecb(SK, response,
				1);
		boolean isSuccess = parse8583(response, currTransType);
		if(!isSuccess) {
			// On failure, responseCode is passed as the single value, which BindCardUtil forwards
			// to the Handler as the error obj.
			uprl.onResult(currTransType, STATUS.ERR, responseCode);
			return;
		}
		// The order matters: BindCardUtil checks for exactly four values and reads
		// DOWNLOAD_60_PART3 at index 3.
		uprl.onResult(currTransType, STATUS.OK, APDU1, APDU2, APDU3, DOWNLOAD_60_PART3);
	}

}
