/*
 * Receives state callbacks from the CSwiperController card swiper and logs each event at error
 * level, with Chinese messages under one tag. The exception is onDecodeCompleted, which ignores
 * the decoded swipe data, so nothing is passed on from this class.
 */
package com.cylalix.qd.pay.devices.impl.hardware.ac;

import com.lakala.cswiper4.CSwiperController;
import com.cylalix.qd.pay.common.Log;

public class ACStateChangedListener implements CSwiperController.CSwiperStateChangedListener {
    /**
     * The tag names a swiper listener, not this class.
     */
    private static final String TAG = "SwiperStateChangedListener";

    @Override
    public void onCardSwipeDetected() {
        Log.e(TAG, "读取到卡信息");
    }

    @Override
    public void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length, int track2Length, int track3Length, String randomNumber, String maskedPAN, String expiryDate, String cardHolderName) {

    }

    @Override
    public void onDecodeError(CSwiperController.DecodeResult decodeResult) {
        Log.e(TAG, "解码失败");
    }

    @Override
    public void onDecodingStart() {
        Log.e(TAG, "开始解码");
    }

    @Override
    public void onDevicePlugged() {
        Log.e(TAG, "刷卡器插入手机");
    }

    @Override
    public void onDeviceUnplugged() {
        // Logs the same message as onNoDeviceDetected, so the two events look alike in the log.
        Log.e(TAG, "未检测到刷卡设备");

    }

    @Override
    public void onError(int error, String msg) {
        Log.e(TAG, "onError" + error + "_" + msg);
    }

    @Override
    public void onInterrupted() {
        Log.e(TAG, "用户中断操作");
    }

    @Override
    public void onNoDeviceDetected() {
        Log.e(TAG, "未检测到刷卡设备");
    }

    @Override
    public void onTimeout() {
        Log.e(TAG, "操作超时");
    }

    @Override
    public void onWaitingForCardSwipe() {
        Log.e(TAG, "请刷卡...");
    }

    @Override
    public void onWaitingForDevice() {
        Log.e(TAG, "查找设备中...");
    }


}
