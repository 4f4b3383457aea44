/*
 * Writes a bind-card APDU to the card. execute passes params[0] and the device password to
 * NetUPCard.bindCard and reports OK only when the result ends with 9000. The overridden sendToNet
 * POSTs a body to ApplicationUrl.NetUpcardURL through ResourceLoader, and resultLoadListener
 * routes the reply to processRsp, which checks ACTION_RETURN_CODE in the JSON. buildReq reads the
 * APDU header, records savepos and returns the data segment.
 */
package com.cylalix.qd.pay.cardmanage.bindcard.ac;

import android.content.Context;

import com.cylalix.qd.pay.cardapps.NetUPCard;
import com.cylalix.qd.pay.common.ApplicationUrl;
import com.cylalix.qd.pay.common.Log;
import com.cylalix.qd.pay.common.net.OnLoadListener;
import com.cylalix.qd.pay.common.net.ResourceLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveCard extends UPReq {

	private String apdu = null;
	private int savepos = 0;
	private String savedata = null;
	private String devPasswrod;

	protected SaveCard(Context context, UPReqListener _uprl, String devPasswrod,
			String[] params) {
		super(context, _uprl, STEP_SAVECARD, params);

		this.devPasswrod = devPasswrod;
		apdu = params[0];
	}

	public void execute() {
		// buildReq reads header characters up to index 10, so shorter APDUs are rejected here.
		if (apdu.length() < 10) {
			uprl.onResult(currTransType, STATUS.ERR_DATA);
			return;
		}
		// 通过NetUPCard执行绑卡APDU，返回以9000结尾表示成功
		NetUPCard smartCard = NetUPCard.getInstance();
		if (smartCard != null) {
			String result = smartCard.bindCard(devPasswrod, apdu);
			// A null result, or one not ending in 9000, is reported as ERR.
			if (result != null && result.endsWith("9000")) {
				uprl.onResult(currTransType, STATUS.OK);
			} else {
				uprl.onResult(currTransType, STATUS.ERR);
			}
		} else {
			uprl.onResult(currTransType, STATUS.ERR_DATA);
		}
	}

	@Override
	protected String buildReq() throws Exception {
		// Example: "00D6010003AABBCC" gives savepos 1 from characters 4 to 5 and length 3 from
		// characters 8 to 9, and returns the 6 characters "AABBCC". Data shorter than the stated
		// length throws.
		String pos = apdu.substring(4, 6);
		savepos = Integer.parseInt(pos, 16);
		String lenStr = apdu.substring(8, 10);
		int len = Integer.parseInt(lenStr, 16);
		return apdu.substring(10, 10 + len * 2);

	}

	@Override
	protected void sendToNet(String req) {
		Log.e(currTransType + " REQ:", req);
		// The load handle is kept in mLoadControler, and the response comes back through
		// resultLoadListener.
		mLoadControler = ResourceLoader.getInstance(mContext)
				.startLoadingResource(ApplicationUrl.NetUpcardURL, "POST",
						null, null, req.getBytes(), 0, 0, false, false,
						resultLoadListener, 30000, 0);
	}

	protected OnLoadListener resultLoadListener = new OnLoadListener() {

		@Override
		public void error(int id, String description, String failingUrl,
				int requestId, int actionId) {
			uprl.onResult(currTransType, STATUS.ERR_NET, description);
		}

		@Override
		public void data(byte[] data, int length, String url, int requestId,
				int actionId) {
			// The response bytes are decoded with the platform default charset.
			String rsp = new String(data);
			Log.e(currTransType + " RSP:", rsp);
			processRsp(rsp);
		}

	};

	protected void processRsp(String rsp) {
		if (rsp == null) {
			uprl.onResult(currTransType, STATUS.ERR_DATA);
			return;
		}
		JSONObject body = null;
		try {
			body = new JSONObject(rsp);
		} catch (JSONException e) {
			e.printStackTrace();
			uprl.onResult(currTransType, STATUS.ERR_DATA);
			return;
		}
		// optString returns "" when the key is absent, which leads to ERR.
		String actionCode = body.optString("ACTION_RETURN_CODE");
		if ("000000".equals(actionCode)) {
			uprl.onResult(currTransType, STATUS.OK);
		} else {
			uprl.onResult(currTransType, STATUS.ERR);
		}

	}

	/**
	 * Wraps body under ACTION_INFO next to ACTION_NAME.
	 */
	private JSONObject buildJSON(JSONObject body, String actionName)
			throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("ACTION_NAME", actionName);
		obj.put("ACTION_INFO", body);
		return obj;
	}
}
