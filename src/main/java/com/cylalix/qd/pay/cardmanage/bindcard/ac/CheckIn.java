/*
 * Builds and sends the check-in request, then decodes the reply to give the PIK and MAK for the
 * query step. The request body is padded, passed through desecb with the session key in mode 0,
 * and wrapped by buildData with the exchange key. The reply is stripped of its framing and run
 * through desecb in mode 1 before parse8583.
 */
package com.cylalix.qd.pay.cardmanage.bindcard.ac;

import com.cylalix.qd.pay.common.JsonOperation;
import android.content.Context;

import com.cylalix.qd.pay.common.CommonMethods;
import com.cylalix.qd.pay.common.Utils;

/**
 * 签到任务
 *
 */
public class CheckIn extends UPReq{

	protected CheckIn(Context context, UPReqListener _uprl, String[] params){
		super(context, _uprl, STEP_CHKIN);
		SK = params[0];
		exchangeKey = params[1];
		terminalId = params[2];
		merchantId = params[3];
		pinKey = params[4];
	}

	@Override
	public void execute() {
		try {
			req = buildReq();
		} catch (Exception e) {
			e.printStackTrace();
			// A build failure reports ERR_DATA and never reaches the network.
			uprl.onResult(currTransType, STATUS.ERR_DATA);
			return;
		}
		
		sendToNet(req);
	}
	
	@Override
	protected String buildReq() throws Exception {
		StringBuffer cmd = new StringBuffer();
		cmd.append("0800");
		byte[] bitmap = new byte[65];
		bitmap[10 + 1] = 1;
		bitmap[40 + 1] = 1;
		bitmap[41 + 1] = 1;
		bitmap[59 + 1] = 1;
		bitmap[62 + 1] = 1;

		String mapStr = makeBitmap(bitmap);
		bitmap = null;
		cmd.append(mapStr);
		String time = Utils.getSubmitTime();	
		cmd.append(time.substring(time.length() - 7, time.length() - 1));
		cmd.append(Utils.hexEncode(terminalId.getBytes()));
		cmd.append(Utils.hexEncode(merchantId.getBytes()));
		cmd.append("0011001234560030");
		cmd.append("0003303120");
		// Inserted at position 0 only once the body is complete, so this fixed header ends up
		// ahead of the 0800 type.
		cmd.insert(0, "003C6000010002602100000000");
		String f4 = cmd.toString();
		f4 = JsonOperation.padding80(f4);
		String f4SE = MacUtils.desecb(SK, f4, 0);
		String data = buildData(exchangeKey, f4SE);
		return data;
	}

	@Override
	protected void processRsp(String response) {
		if(response == null) {
			uprl.onResult(currTransType, STATUS.ERR_NET);
			return;
		}
		// Drops the first 18 and last 4 characters around the part desecb decodes; a reply shorter
		// than 22 characters makes substring throw.
		response = response.substring(18, response.length() - 4);
		response = MacUtils.desecb(SK, response, 1);
		boolean isSuccess = parse8583(response, currTransType);
        if(isSuccess) {
        	// PIK and MAK are the inherited fields read after parse8583; BindCardUtil accepts
        	// exactly these two values.
        	uprl.onResult(currTransType, STATUS.OK, PIK, MAK);
        } else {
        	uprl.onResult(currTransType, 3);
        }
	}

}
