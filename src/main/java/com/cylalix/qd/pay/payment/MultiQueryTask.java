/*
 * Builds an enquiry packet on a background thread through MultiChannelPacketsUtil.qeury and posts
 * the outcome to the given Handler. For the listed charge types it first cuts the pin and
 * cardholderIdInfo elements out of the XML text. The arguments passed to execute are ignored.
 */
package com.cylalix.qd.pay.payment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cylalix.qd.pay.common.Log;

public class MultiQueryTask extends AsyncTask {
	private Context mContext;
	private Handler mHandler;
	private String ele035;
	private String chargeType;
	public final static int MULTI_QUERY_FAIL = 0;
	public final static int MULTI_QUERY_SUCCESS = 1;

	public MultiQueryTask(Context context, Handler handler, String ele035,
			String chargeType) {
		this.mContext = context;
		this.mHandler = handler;
		this.ele035 = ele035;
		this.chargeType = chargeType;
	}

	@Override
	protected Object doInBackground(Object... arg0) {

		String data = MultiChannelPacketsUtil.qeury(ele035);
		Log.e("MultiQueryTask   data", data);

		Message msg = new Message();
		// for these charge types the pin and cardholder id elements are stripped
		if ((chargeType.equals("66"))
				|| (chargeType.equals("65"))
				|| (chargeType.equals("53"))
				|| (chargeType.equals("54"))
				|| (chargeType.equals("52"))
				|| (chargeType.equals("55"))
				|| (chargeType.equals("56"))
				|| (chargeType.equals("57"))
				|| (chargeType.equals("58"))
				|| (chargeType.equals("59"))) {
			try {
				// The added 6 is the length of "</pin>", so the cut includes the closing tag; when
				// a tag is missing or data is "", substring normally throws and the catch below
				// reports failure.
				int start17 = data.indexOf("<pin>");
				int end17 = data.indexOf("</pin>") + 6;

				String temp17 = data.substring(start17, end17);
				// replace removes every occurrence of that exact element text, not only the first.
				data = data.replace(temp17, "");

				int start27 = data.indexOf("<cardholderIdInfo>");
				// The added 19 is the length of "</cardholderIdInfo>".
				int end27 = data.indexOf("</cardholderIdInfo>") + 19;

				String temp27 = data.substring(start27, end27);
				data = data.replace(temp27, "");
			} catch (Exception e) {
				msg.what = MULTI_QUERY_FAIL;
				mHandler.sendMessage(msg);
				return null;
			}

			Log.e("MultiQueryTask   data", data);
		}

		// For other charge types the packet passes through unchanged; an empty string from qeury
		// is reported as failure.
		if (!data.equals("")) {
			msg.obj = data;
			msg.what = MULTI_QUERY_SUCCESS;
		} else
			msg.what = MULTI_QUERY_FAIL;
		mHandler.sendMessage(msg);
		return null;
	}
}
