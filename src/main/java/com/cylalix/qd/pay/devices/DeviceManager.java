/*
 * Keeps the four device singletons in DEVICES, keyed 0 to 3. At start, initDevices initializes
 * each device, reads the state of those that came up, and registers each device's receiver.
 */
package com.cylalix.qd.pay.devices;

import android.content.Context;

import com.cylalix.qd.pay.devices.impl.HeadSetDevice;
import com.cylalix.qd.pay.devices.impl.ICDevice;
import com.cylalix.qd.pay.devices.impl.SDCard;
import com.cylalix.qd.pay.devices.impl.SWPSIMCard;

import java.util.HashMap;

public class DeviceManager {

	/**
	 * 0 SD卡，1 Dovila耳机设备，2 SWP SIM卡，3 音频刷卡器；未知编号得 null
	 */
	public static final HashMap<Integer, Device> DEVICES = new HashMap<Integer, Device>();

	static {
		DEVICES.put(0, SDCard.getInstance());
		DEVICES.put(1, HeadSetDevice.getInstance());
		DEVICES.put(2, SWPSIMCard.getInstance());
		DEVICES.put(3, ICDevice.getInstance());
	}

	/**
	 * 初始化每个设备，成功的读取其状态（CSN），并注册其广播接收者
	 */
	public static void initDevices(Context ctx) {
		// Walks the keys by index from 0 to size-1, so the keys must stay contiguous from 0. A gap
		// would give null and a NullPointerException.
		for (int i = 0; i < DEVICES.size(); i++) {
			Device device = DEVICES.get(i);
			if (device.init(ctx)) {
				device.chkState();
			}
			// Runs whether or not init succeeded. For the headset, init has already called
			// chkState, so that runs twice.
			device.registerReceiver(ctx);
		}
	}
}
