/*
 * A started service that reloads the Dovila card list on a worker thread on each start, through
 * CardOperation.refreshCardList(1), which also rebuilds the combined list. A start that arrives
 * while a read is running returns at once.
 */
package com.cylalix.qd.pay.cardmanage;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cylalix.qd.pay.common.Log;

/**
 * Description:读取dovila卡
 */
public class ReadDovilaCardService extends Service {

    private static final String TAG = "ReadDovilaCardService";

    private CardOperation cop;

    /**
     * Public and static, so other classes can see whether a Dovila read is in progress.
     */
    public static volatile boolean reading = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "ReadDovilaCardService OnCreate");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.i(TAG, "Service_OnStart");
        if (reading) {
            Log.e(TAG, "ReadDovilaCardService is reading card,return");
            return;
        }

        cop = CardOperation.getInstance(this);

        // Set before the thread starts so that a second start arriving meanwhile is turned away.
        reading = true;
        new Thread() {
            public void run() {
                try {
                    cop.refreshCardList(1);
                    Log.e(TAG, "ReadDovilaCardService read card over");
                } finally {
                    // Cleared in finally, so a read that throws does not block later starts.
                    reading = false;
                }
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "ReadDovilaCardService destory");
    }

}
