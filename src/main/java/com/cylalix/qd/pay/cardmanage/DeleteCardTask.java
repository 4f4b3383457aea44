/*
 * Deletes one card from a device on a background thread and reports the outcome to a Handler as a
 * message code. Device 3 is handled through NetUPCard, and any other device through UPCard. The
 * status word at the end of the card's reply picks the code sent.
 */
package com.cylalix.qd.pay.cardmanage;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cylalix.qd.pay.cardapps.NetUPCard;
import com.cylalix.qd.pay.cardapps.UPCard;
import com.cylalix.qd.pay.common.SharedPManager;
import com.cylalix.qd.pay.devices.DeviceManager;

public class DeleteCardTask extends AsyncTask {
    public static final int DELETE_CARD_OK = 0;
    public static final int DELETE_CARD_FAIL = 1;
    public static final int DEV_INIT_FAIL = 2;
    public static final int PSWD_ERROR1 = 31;
    public static final int PSWD_ERROR2 = 32;
    public static final int DEVICE_LOCKED = 4;

    private int dev;
    private int cardIndex;
    private Context mContext;
    private String pswd;
    private Handler mHandler;
    private String result;

    public DeleteCardTask(Context context, Handler handler, int dev, String pswd, int cardIndex) {
        mContext = context;
        mHandler = handler;
        this.dev = dev;
        // A null or empty password falls back to the password stored for this device.
        if (TextUtils.isEmpty(pswd)) {
            this.pswd = SharedPManager.getDevicePswd(mContext, dev);
        } else {
            this.pswd = pswd;
        }
        this.cardIndex = cardIndex;
    }

    @Override
    protected Object doInBackground(Object... params) {

        Message msg = new Message();
        try {
            // Devices other than 1 and 3 get an ATR reset before the cancel. The reply is
            // lowercased so the suffix checks below match either case.
            if (dev != 3) {
                UPCard scard = UPCard.getInstance(dev);
                if (dev != 1) {
                    DeviceManager.DEVICES.get(dev).ATR();
                }
                result = scard.cancelCard(pswd, cardIndex).toLowerCase();

            } else {
                NetUPCard netUPCard = NetUPCard.getInstance();
                result = netUPCard.cancelCard(pswd, cardIndex).toLowerCase();
            }

            // Matches the last four hex characters: 63c1 gives PSWD_ERROR1, 63c2 gives
            // PSWD_ERROR2, 63c0 or 6983 gives DEVICE_LOCKED, 9000 gives DELETE_CARD_OK, and
            // anything else gives DELETE_CARD_FAIL.
            if (result.endsWith("63c1")) {
                msg.what = PSWD_ERROR1;
                mHandler.sendMessage(msg);
            } else if (result.endsWith("63c2")) {
                msg.what = PSWD_ERROR2;
                mHandler.sendMessage(msg);
            } else if (result.endsWith("63c0") || result.endsWith("6983")) {
                msg.what = DEVICE_LOCKED;
                mHandler.sendMessage(msg);
            } else if (result.endsWith("9000")) {
                msg.what = DELETE_CARD_OK;
                mHandler.sendMessage(msg);
            } else {
                msg.what = DELETE_CARD_FAIL;
                mHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            // Any exception, including a null reply reaching toLowerCase, is reported as
            // DEV_INIT_FAIL.
            e.printStackTrace();
            msg.what = DEV_INIT_FAIL;
            mHandler.sendMessage(msg);
        }
        return null;
    }

}
