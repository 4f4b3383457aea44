/*
 * Handles headset plug broadcasts, ignoring any that arrive within a short gap of the last
 * accepted one. On plug-in it sets the shared plugged flags and may open the password screen. On
 * removal it stops the service first and then clears the cached identities and states. It
 * refreshes the card list and notifies the device-change listener last, after everything else is
 * cleared.
 */
package com.cylalix.qd.pay.devices.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.cylalix.qd.pay.cardmanage.CardOperation;
import com.cylalix.qd.pay.common.ApplicationConfig;
import com.cylalix.qd.pay.common.JsonOperation;
import com.cylalix.qd.pay.common.Log;
import com.cylalix.qd.pay.common.ResourceUtils;
import com.cylalix.qd.pay.devices.BatteryElectricUtils;
import com.cylalix.qd.pay.devices.Device;
import com.cylalix.qd.pay.devices.DeviceManager;
import com.cylalix.qd.pay.devices.impl.HeadSetDevice;
import com.cylalix.qd.pay.devices.impl.ICDevice;
import com.cylalix.qd.pay.devices.impl.hardware.headset.DovilaAPI;

public class HeadsetReceiver extends BroadcastReceiver {
    private static final String TAG = "DovilaReceiver";
    private Handler mHandler;
    /**
     * Static so the debounce holds across receiver instances. Only accepted broadcasts move
     * lastPlug.
     */
    private static long lastPlug = 0;
    /**
     * This is the debounce gap in milliseconds used by onReceive.
     */
    private static long Delay = 500;
    private CardOperation cop;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            cop = CardOperation.getInstance(context);
            long now = System.currentTimeMillis();
            Log.e("HeadSet_Plug", now + " receive");
            // For example, broadcasts at 1000 and 1300 give a gap of 300, which is less than 500,
            // so the second is skipped. lastPlug stays at 1000, so a broadcast at 1600 is
            // accepted.
            if (now - lastPlug < Delay) {
                Log.e("HeadSet_Plug", (now - lastPlug) + "less than Delay,skip");
                return;
            }
            lastPlug = now;
            // The state extra is -1 when it is missing. Values other than 0, 1 or 2 change
            // nothing, but they have already moved lastPlug.
            int plugged = intent.getIntExtra("state", -1);
            Log.d(TAG, "plugged:" + plugged);

            if (plugged == 2 || plugged == 1) {
                HeadSetDevice.isHeadsetPlugged = true;
                DovilaAPI.isHeadsetPlugged = true;
                JsonOperation.invalidateHead();

                // 跳出启动提示界面
                if (ApplicationConfig.isHomePageShown) {
                    Intent it = new Intent();
                    it.setClassName(ResourceUtils.packageName,
                            ResourceUtils.DovilaPswdActivityName);
                    // This flag is required because the context a receiver gets is not an
                    // activity.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(it);
                }
            } else if (plugged == 0) {
                // 先停止headsetService
                BatteryElectricUtils.stopService(context);
                Log.e("HeadsetReceiver", "设备已拔出");
                HeadSetDevice.isHeadsetPlugged = false;
                DovilaAPI.isHeadsetPlugged = false;
                JsonOperation.invalidateHead();
                DovilaAPI.SN = null;
                DovilaAPI.BINVER = null;
                DovilaAPI.HWVER = null;
                // Entries 1 and 3 of DEVICES get their CSN cleared and STATE set to 4, so the list
                // must hold at least four entries.
                DeviceManager.DEVICES.get(1).CSN = null;
                DeviceManager.DEVICES.get(1).STATE = 4;
                ICDevice.SN = null;
                DeviceManager.DEVICES.get(3).CSN = null;
                DeviceManager.DEVICES.get(3).STATE = 4;

                // The list is refreshed only after the device entries are reset, so it reflects
                // the removed hardware.
                cop.refreshCardList();
                Device.headDeviceType = -1;

                // The listener is optional and is called only after all shared state has been
                // cleared.
                if (ApplicationConfig.dcl != null) {
                    ApplicationConfig.dcl.deviceChanged();
                }
            }
        }
    }
}
