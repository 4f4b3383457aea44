/*
 * Builds a purchase packet on a background thread through MultiChannelPacketsUtil.charge and posts
 * the outcome to the given Handler. The arguments passed to execute are ignored; all inputs come
 * from the constructor.
 */
package com.cylalix.qd.pay.payment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cylalix.qd.pay.common.Log;

public class MultiChargeTask extends AsyncTask {
	private Context mContext;
	private Handler mHandler;
	private String sum;
	private String pswd;
	private String ele035;
	private int cardIndex;
	private int cardType;
	private int device;
	public final static int MULTI_CHARGE_FAIL = 0;
	public final static int MULTI_CHARGE_SUCCESS = 1;

	public MultiChargeTask(Context context, Handler handler, String sum,
			String pswd, String ele035, int cardIndex, int cardType, int device) {
		this.mContext = context;
		this.mHandler = handler;
		this.sum = sum;
		this.pswd = pswd;
		this.ele035 = ele035;
		this.cardIndex = cardIndex;
		this.cardType = cardType;
		this.device = device;
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		Message msg = new Message();
		String data = MultiChannelPacketsUtil.charge(sum, pswd, ele035,
				cardIndex, cardType, device);

		Log.e("MultiChargeTask  data", data);

		// charge signals failure with "", so any non-empty string is posted as success with the
		// XML as obj.
		if (!data.equals("")) {
			msg.obj = data;
			msg.what = MULTI_CHARGE_SUCCESS;
		} else
			msg.what = MULTI_CHARGE_FAIL;

		mHandler.sendMessage(msg);
		return null;
	}
}
