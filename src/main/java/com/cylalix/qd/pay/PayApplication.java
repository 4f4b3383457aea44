/*
 * Starts the app: records the package name, loads ApplicationConfig, then initializes every device
 * in DeviceManager.DEVICES and registers its receivers, in that order.
 */
package com.cylalix.qd.pay;

import android.app.Application;

import com.cylalix.qd.pay.common.ApplicationConfig;
import com.cylalix.qd.pay.common.Log;
import com.cylalix.qd.pay.common.ResourceUtils;
import com.cylalix.qd.pay.devices.DeviceManager;

/**
 * 程序入口：设置包名，读取配置，初始化各设备并注册其广播接收者
 */
public class PayApplication extends Application {
	private static final String TAG = "PayApplication";

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, because device code such as BatteryElectricUtils builds intents from
		// ResourceUtils.packageName.
		ResourceUtils.setPackageName(getPackageName());
		// A config failure is only logged, so device setup below still runs.
		try {
			ApplicationConfig.getInstance(this).init();
		} catch (Exception e) {
			Log.e(TAG, "ApplicationConfig init failed", e);
		}
		DeviceManager.initDevices(this);
	}
}
