/*
 * Reads the bank card file entry from the NetUPCard singleton on a background thread, hex-encodes
 * it with 9000 appended, and posts it to a Handler that calls the listener with STATUS.OK. The
 * Handler is created with no looper argument, so it is tied to the thread that constructed this
 * object.
 */
package com.cylalix.qd.pay.cardmanage.bindcard.ac;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cylalix.qd.pay.cardapps.NetUPCard;
import com.cylalix.qd.pay.common.Utils;

public class ExecAPDU extends UPReq {

	protected ExecAPDU(Context context, UPReqListener _uprl, String... params) {
		super(context, _uprl, STEP_EXECAPDU, params);
	}

	public void execute() {

		new Thread() {
			public void run() {
				NetUPCard smartCard = NetUPCard.getInstance();				
				if (smartCard != null) {
					String result = null;
					char[] cs = smartCard.getBankCardFileEntry();
					// A null entry gives an empty result with no 9000, yet it is still reported as
					// OK.
					if (cs == null) {
						result = "";
					} else {
						String value = new String(cs);

						result = Utils.convertBinToHex(value) + "9000";
					}
					Message msg = handler.obtainMessage();
					msg.what = 0;
					msg.obj = result;
					msg.sendToTarget();

				} else {
					// This path calls the listener directly on the worker thread, not through the
					// handler.
					uprl.onResult(STEP_EXECAPDU, STATUS.ERR_DATA);
				}
			}
		}.start();
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = (String) msg.obj;
			uprl.onResult(STEP_EXECAPDU, STATUS.OK, result);
		}
	};

	/**
	 * Neither buildReq nor processRsp does any work, because execute reads from the card and sends
	 * no network request.
	 */
	@Override
	protected String buildReq() throws Exception {
		return null;
	}

	@Override
	protected void processRsp(String rsp) {
	}

}
