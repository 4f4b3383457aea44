/*
 * Sends two kinds of requests to ApplicationUrl.MPIURL, an order lookup and a transaction validity
 * check, and reports each outcome to the caller's Handler as a Message code. Both requests share
 * mOnLoadListener. The tag argument passed after the listener (0 for the lookup, 1 for the check)
 * comes back as `what` in the callbacks, and that value picks the parsing branch and the code set.
 * The two code sets reuse the values 0 to 3, so the receiving handler has to know which request it
 * started. mContext is cast to Activity when the request JSON is built, so callers must pass an
 * Activity.
 */
package com.cylalix.qd.pay.payment;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.cylalix.qd.pay.common.ApplicationUrl;
import com.cylalix.qd.pay.common.JsonOperation;
import com.cylalix.qd.pay.common.SecurityUtil;
import com.cylalix.qd.pay.common.net.OnLoadListener;
import com.cylalix.qd.pay.common.net.ResourceLoader;
import com.cylalix.qd.pay.devices.DeviceManager;
import com.cylalix.qd.pay.info.TransactionInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckOrder {
	/**
	 * Built fresh for each successful lookup and sent as the GET_ORDER_OK message object.
	 */
	private TransactionInfo tInfo;
	private Context mContext;
	private static String TAG = "CheckOrder";
	private Handler mHandler;
	/**
	 * Lookup result codes, sent when `what` is 0; a positive timeout sends
	 * ORDER_TIMEOUT_GREATER_THAN_ZERO and then GET_ORDER_OK for the same response.
	 */
	public final static int GET_ORDER_FAIL = 0;
	public final static int ORDER_CLOSED = 1;
	public final static int ORDER_UNUSUAL = 2;
	public final static int ORDER_DATA_ERROR = 3;
	public final static int ORDER_REQUEST_ERROR = 4;
	public final static int ORDER_TIMEOUT_GREATER_THAN_ZERO = 5;
	public final static int ORDER_TIMEOUT_EQUAL_TO_ZERO = 6;
	public final static int GET_ORDER_OK = 7;

	/**
	 * Validity-check result codes, sent when `what` is 1; they overlap numerically with the lookup
	 * codes above.
	 */
	public final static int TRANS_CHECK_DATA_WRONG = 0;
	public final static int TRANS_CHECK_DATA_ERROR = 1;
	public final static int TRANS_CHECK_REQUEST_ERROR = 2;
	public final static int TRANS_CHECK_DATA_OK = 3;
	/**
	 * Last TIMEOUT value read from a lookup response; it stays -1 when the key is absent.
	 */
	private int timeout = -1;

	public CheckOrder(Context context, Handler handler) {
		this.mContext = context;
		this.mHandler = handler;
	}

	public void queryOrder(String orderNumber) {
		String CSN = "";
		// Prefers the card serial number of DEVICES entry 1 and falls back to entry 0 when that
		// one is empty.
		CSN = DeviceManager.DEVICES.get(1).CSN;

		if (TextUtils.isEmpty(CSN)) {
			CSN = DeviceManager.DEVICES.get(0).CSN;
		}

		try {
			JSONObject encodeInfo = new JSONObject();

			encodeInfo.put("ORDER_ID", orderNumber);
			encodeInfo.put("CSN", CSN);

			// The cast throws ClassCastException unless mContext is an Activity.
			JSONObject root = JsonOperation.buildJSON("FIND_ORDER", encodeInfo,
					(Activity) mContext, null, true);
			Log.e("queryOrder", encodeInfo.toString());
			Log.e("queryOrder", root.toString());
			// Tag 0 routes the reply to the lookup branch of mOnLoadListener, where the result is
			// delivered.
			ResourceLoader.getInstance(mContext).startLoadingResource(
					ApplicationUrl.MPIURL, "POST", null, null,
					root.toString().getBytes(), 0L, 0, false, false,
					mOnLoadListener, 0);

		} catch (JSONException e) {
			e.printStackTrace();
			// Only a JSON build failure is reported from here; network and response outcomes
			// arrive through the listener.
			mHandler.sendEmptyMessage(GET_ORDER_FAIL);
		}
	}

	/**
	 * Unlike queryOrder, a JSONException reaches the caller instead of becoming a handler message,
	 * and the card number is added to the payload.
	 */
	public void CheckTransValidity(String orderid, String cardNumber)
			throws JSONException {

		String CSN = "";
		CSN = DeviceManager.DEVICES.get(1).CSN;
		if (TextUtils.isEmpty(CSN))
			CSN = DeviceManager.DEVICES.get(0).CSN;

		JSONObject encodeInfo = new JSONObject();

		encodeInfo.put("ORDER_ID", orderid);
		encodeInfo.put("CSN", CSN);

		encodeInfo.put("CARD_NO", cardNumber);
		JSONObject root = JsonOperation.buildJSON("VALID_TRANS", encodeInfo,
				(Activity) mContext, null, true);
		Log.e("handTransValidRequest", root.toString());
		// Tag 1 routes the reply to the risk-parsing branch; this call also passes 60000, which
		// queryOrder does not.
		ResourceLoader.getInstance(mContext).startLoadingResource(
				ApplicationUrl.MPIURL, "POST", null, null,
				root.toString().getBytes(), 0L, 0, false, false, mOnLoadListener,
				1, 60000);

	}

	/**
	 * decodeInfoObject is a field of the listener, but each branch reassigns it before reading, so
	 * one reply's data does not carry over to the next.
	 */
	private OnLoadListener mOnLoadListener = new OnLoadListener() {
		JSONObject decodeInfoObject = null;

		@Override
		public void data(byte[] data, int size, String url, int requestId,
				int what) {
			String str = new String(data);
			Log.e(TAG, str);
			JSONObject jObject = null;
			try {
				jObject = new JSONObject(str);
			} catch (Exception e) {
				e.printStackTrace();
				// An unparseable body yields code 0 for either request, because GET_ORDER_FAIL and
				// TRANS_CHECK_DATA_WRONG are both 0.
				mHandler.sendEmptyMessage(what == 0 ? GET_ORDER_FAIL : TRANS_CHECK_DATA_WRONG);
				return;
			}
			String reCode = jObject.optString("ACTION_RETURN_CODE");
			// Only "000000" counts as success; any other value, including the empty string when
			// the key is missing, goes to the error branch.
			if (reCode.equals("000000")) {
				String encodeInfoStr = jObject.optString("ACTION_INFO");

				Log.d(TAG + "encodeInfoStr", encodeInfoStr);

				if (what == 0) {
					// The lookup payload is decoded before parsing, with SecurityUtil or
					// JsonOperation depending on isStaticKey; the validity-check branch parses
					// ACTION_INFO as it arrives.
					if (JsonOperation.isStaticKey) {
						encodeInfoStr = SecurityUtil.decode(encodeInfoStr);
					} else {
						encodeInfoStr = JsonOperation
								.DecodeDataToText(encodeInfoStr);
					}
					Log.d(TAG + "encodeInfoStr", encodeInfoStr);

					try {
						decodeInfoObject = new JSONObject(encodeInfoStr);
					} catch (JSONException e) {
						e.printStackTrace();
						decodeInfoObject = null;
					}

					if (decodeInfoObject == null) {
						mHandler.sendEmptyMessage(GET_ORDER_FAIL);
						return;
					}

					String status = decodeInfoObject.optString("STATUS");
					// Accepted statuses are 0, 1, 3 and 99: 3 and 99 end with their own codes, 0
					// and 1 go on to build the order, and anything else, including a missing
					// STATUS, is a lookup failure.
					if (status != null
							&& (status.equals("0") || status.equals("1") || status
									.equals("3") || status.equals("99"))) {
						if ("3".equals(status)) {
							Toast.makeText(mContext, "该订单已关闭！",
									Toast.LENGTH_SHORT).show();
							mHandler.sendEmptyMessage(ORDER_CLOSED);
							return;
						} else if ("99".equals(status)) {
							mHandler.sendEmptyMessage(ORDER_UNUSUAL);
							return;
						}
					} else {
						mHandler.sendEmptyMessage(GET_ORDER_FAIL);
						return;
					}

					// A missing TIMEOUT gives -1 and skips both branches; 0 stops here; a positive
					// value such as 30 sends code 5 with 30 as obj and then continues, so the
					// handler also gets code 7.
					timeout = decodeInfoObject.optInt("TIMEOUT", -1);
					Log.e("timeout", timeout + "");
					if (timeout > 0) {

						Message msg = new Message();
						msg.what = ORDER_TIMEOUT_GREATER_THAN_ZERO;
						msg.obj = timeout;

						mHandler.sendMessage(msg);
					} else if (timeout == 0) {
						mHandler.sendEmptyMessage(ORDER_TIMEOUT_EQUAL_TO_ZERO);
						return;
					}

					String spid = decodeInfoObject.optString("SP_ID");
					Log.d("SP_ID", spid);
					String amount = decodeInfoObject.optString("AMOUNT");
					Log.d("AMOUNT", amount);

					String pay_name = decodeInfoObject
							.optString("MERCHANT_NAME");
					String pay_id = decodeInfoObject.optString("MERCHANT_ID");
					String pos_id = decodeInfoObject.optString("TERMINAL_ID");
					String order_id = decodeInfoObject.optString("ORDER_ID");

					String mall_order_id = decodeInfoObject
							.optString("MALL_ORDER_ID");
					Log.d("mall_order_id",
							"mall_order_id:" + mall_order_id);
					String trans_type = decodeInfoObject
							.optString("TRANS_TYPE");

					String currency = decodeInfoObject.optString("CURRENCY");
					String merchant_country = decodeInfoObject
							.optString("MERCHANT_COUNTRY");
					String SysProvide = decodeInfoObject
							.optString("SYS_PROVIDE");
					tInfo = new TransactionInfo();
					// An empty currency or merchant country falls back to "156".
					if (currency != null && !currency.equals("")) {
						tInfo.setCurrency(currency);
					} else {
						tInfo.setCurrency("156");
					}
					if (merchant_country != null
							&& !merchant_country.equals("")) {
						tInfo.setMerchantCountry(merchant_country);
					} else {
						tInfo.setMerchantCountry("156");
					}
					tInfo.setOrderId(order_id);
					tInfo.setMallOrderId(mall_order_id);
					tInfo.setTerminalId(pos_id);
					tInfo.setMerchantName(pay_name);
					tInfo.setMerchantId(pay_id);
					tInfo.setMoney(amount);
					tInfo.setTransType(trans_type);
					tInfo.setSpid(spid);
					tInfo.setSysProvide(SysProvide);
					Message msg = new Message();
					msg.what = GET_ORDER_OK;
					msg.obj = tInfo;
					mHandler.sendMessage(msg);

				} else if (what == 1) {

					try {
						decodeInfoObject = new JSONObject(encodeInfoStr);
					} catch (JSONException e) {
						mHandler.sendEmptyMessage(TRANS_CHECK_DATA_WRONG);
						return;
					}
					if (decodeInfoObject == null) {
						mHandler.sendEmptyMessage(TRANS_CHECK_DATA_WRONG);
						return;
					} else {
						// Missing risk fields become empty strings; the handler reads them from
						// the map under the keys "riskLevel" and "riskMessage".
						String riskLevel = decodeInfoObject
								.optString("RISK_LEVEL");
						String riskMessage = decodeInfoObject
								.optString("RISK_MESSAGE");

						Message msg = new Message();
						HashMap<String, String> riskMessageMap = new HashMap<String, String>();
						riskMessageMap.put("riskLevel", riskLevel);
						riskMessageMap.put("riskMessage", riskMessage);
						msg.obj = riskMessageMap;
						msg.what = TRANS_CHECK_DATA_OK;
						mHandler.sendMessage(msg);
					}
				}
			} else {
				// On a non-success code, obj carries the tips followed by the code, for example
				// tips "X" and code "100001" give "X(100001)".
				Message msg = new Message();
				if (what == 0) {
					msg.what = ORDER_DATA_ERROR;
				} else {
					msg.what = TRANS_CHECK_DATA_ERROR;
				}
				String returnTips = jObject.optString("ACTION_RETURN_TIPS");
				msg.obj = returnTips + "(" + reCode + ")";
				mHandler.sendMessage(msg);
			}
		}

		@Override
		public void error(int errorCode, String description, String failingUrl,
				int requestId, int what) {
			// A transport failure maps to the request-error code of whichever request the tag
			// names.
			Log.e(TAG, description + ":[" + failingUrl + "]");
			if (what == 0) {
				mHandler.sendEmptyMessage(ORDER_REQUEST_ERROR);
			} else {
				mHandler.sendEmptyMessage(TRANS_CHECK_REQUEST_ERROR);
			}
		}
	};
}
