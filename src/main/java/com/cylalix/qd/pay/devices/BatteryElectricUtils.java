/*
 * Stops the service named by ResourceUtils.DovilaElctServiceName in the package
 * ResourceUtils.packageName, using an explicit intent built from those two names.
 */
package com.cylalix.qd.pay.devices;

import android.content.Context;
import android.content.Intent;

import com.cylalix.qd.pay.common.ResourceUtils;

public class BatteryElectricUtils {

	/**
	 * 停止耳机设备的电量服务（ResourceUtils.DovilaElctServiceName）
	 */
	public static void stopService(Context context) {
		Intent intent = new Intent();
		intent.setClassName(ResourceUtils.packageName, ResourceUtils.DovilaElctServiceName);
		context.stopService(intent);
	}
}
