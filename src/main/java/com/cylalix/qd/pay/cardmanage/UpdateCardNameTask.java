/*
 * Renames one card on a background thread, using the password stored for the device, and posts a
 * result code to a Handler. UPCard returns an integer result directly. A NetUPCard reply for
 * device 3 is mapped to the same integers, so one dispatch serves both paths.
 */
package com.cylalix.qd.pay.cardmanage;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cylalix.qd.pay.cardapps.NetUPCard;
import com.cylalix.qd.pay.cardapps.UPCard;
import com.cylalix.qd.pay.common.SharedPManager;
import com.cylalix.qd.pay.devices.DeviceManager;

/**
 * Description:更改银行卡名称
 */
public class UpdateCardNameTask extends AsyncTask {


    public static final int UPDATE_OK = 0;
    public static final int UPDATE_FAIL = 1;
    public static final int DEV_INIT_FAIL = 2;

    public static final int PSWD_ERROR = 3;

    public static final int DEVICE_LOCKED = 4;

    private int dev;
    private int cardIndex;
    private Context mContext;
    /**
     * Starts at 0, which matches no branch of the dispatch, so a result left at 0 sends no
     * message.
     */
    private int result = 0;
    private Handler mHandler;

    private String newName;

    public UpdateCardNameTask(Context context, Handler handler, int dev, int cardIndex, String newName) {
        mContext = context;
        mHandler = handler;
        this.dev = dev;
        this.cardIndex = cardIndex;
        this.newName = newName;
    }

    @Override
    protected Object doInBackground(Object... params) {
        Message msg = new Message();
        try {
            if (dev != 3) {
                UPCard scard = UPCard.getInstance(dev);
                // Devices other than 1 and 3 get an ATR reset before the rename.
                if (dev != 1) {
                    DeviceManager.DEVICES.get(dev).ATR();
                }
                result = scard.updateCardName(SharedPManager.getDevicePswd(mContext, dev), cardIndex, newName);
            } else {
                NetUPCard netUPCard = NetUPCard.getInstance();
                String code = netUPCard.updateCardName(SharedPManager.getDevicePswd(mContext, dev), cardIndex, newName);
                // 按卡片返回码映射为与UPCard一致的结果值：2成功，3失败
                if (code != null && code.endsWith("9000")) {
                    result = 2;
                } else {
                    result = 3;
                }
            }
            // 1 maps to PSWD_ERROR, 4 to DEVICE_LOCKED, 2 to UPDATE_OK and 3 to UPDATE_FAIL. Any
            // other value sends no message, so the handler hears nothing.
            if (result == 1) {
                msg.what = PSWD_ERROR;
                mHandler.sendMessage(msg);
            } else if (result == 4) {
                msg.what = DEVICE_LOCKED;
                mHandler.sendMessage(msg);
            } else if (result == 2) {
                msg.what = UPDATE_OK;
                mHandler.sendMessage(msg);
            } else if (result == 3) {
                msg.what = UPDATE_FAIL;
                mHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            // An exception from device lookup, reset or the rename itself is reported as
            // DEV_INIT_FAIL.
            e.printStackTrace();
            msg.what = DEV_INIT_FAIL;
            mHandler.sendMessage(msg);
        }
        return null;
    }
}
