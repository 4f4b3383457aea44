/*
 * A started service that reloads the SD card list on a worker thread through
 * CardOperation.refreshCardList(0), which also rebuilds the combined list. A start that arrives
 * while a read is running is ignored.
 */
package com.cylalix.qd.pay.cardmanage;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cylalix.qd.pay.common.Log;

/**
 * Description:读取SD卡类
 */
public class ReadSDCardService extends Service {
    private static final String TAG = "ReadSDCardService";

    private CardOperation cop;

    /**
     * An instance field rather than static, so only this service instance sees the flag.
     */
    private volatile boolean reading = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.i(TAG, "ReadSDCardService OnStart");
        if (reading) {
            Log.e(TAG, "ReadSDCardService is reading card,return");
            return;
        }

        cop = CardOperation.getInstance(this);

        // Set before the thread starts so that an overlapping start returns early.
        reading = true;
        new Thread() {
            public void run() {
                try {
                    cop.refreshCardList(0);
                    Log.e(TAG, "ReadSDCardService,read SD card over");
                } finally {
                    // Reset in finally so a failed read does not block later starts.
                    reading = false;
                }
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "ReadSDCardService,destory");
    }

}
