/*
 * Shows a long toast when the media scanner finishes and another when external storage is
 * unmounted. Other broadcast actions are only logged. The message strings are looked up by name
 * through ResourceUtils, so they can change without touching this code.
 */
package com.cylalix.qd.pay.devices.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.cylalix.qd.pay.common.Log;
import com.cylalix.qd.pay.common.ResourceUtils;

/**
 * @category 接收sdcard是否卸载的广播
 * 
 */
public class SdcardStatusReceiver extends BroadcastReceiver {
    private static String TAG = "SdcardStatusReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "sdcard action:" + action);
        if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
            // Both branches resolve the string resource at runtime rather than through a compiled
            // R constant.
            Toast.makeText(
                    context,
                    ResourceUtils.getResourceId(ResourceUtils.packageNameWithR,
                            "string", "sdcard_initing"), Toast.LENGTH_LONG)
                    .show();
        } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
            Toast.makeText(
                    context,
                    ResourceUtils.getResourceId(ResourceUtils.packageNameWithR,
                            "string", "sdcard_uninstalled"), Toast.LENGTH_LONG)
                    .show();
        }
    }
}
