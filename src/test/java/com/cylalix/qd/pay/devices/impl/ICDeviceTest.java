/*
 * Checks DEVICES 3's init. With no wired headset, init fails and logs a "no card reader" event.
 * With one on, it logs an insertion event and reads ICDevice.SN. It also sets
 * Device.headDeviceType to 0 and gets its CSN from the service at ApplicationUrl.NetUpcardURL.
 * When that server stops, chkState gives 1 and CSN becomes null.
 */
package com.cylalix.qd.pay.devices.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.cylalix.qd.pay.common.ApplicationUrl;
import com.cylalix.qd.pay.devices.Device;
import com.cylalix.qd.pay.devices.DeviceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.SecureElement;
import standin.StandInServer;

/** The audio swiper (DEVICES 3): serial from the swiper, CSN from the net card service. */
@RunWith(RobolectricTestRunner.class)
public class ICDeviceTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final Device ic = DeviceManager.DEVICES.get(3);
	/**
	 * Started inside the test and stopped in tearDown; tearDown assumes the test has set it.
	 */
	private StandInServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	private String lastEvent() {
		// The first log under the swiper-event tag; logs are cleared before each init, so this is
		// that init's event.
		return ShadowLog.getLogsForTag("SwiperStateChangedListener").get(0).msg;
	}

	@Test
	public void initReadsSerialAndNetCsn() throws Exception {
		server = StandInServer.start(0);
		ApplicationUrl.NetUpcardURL = server.url() + "/netupcard";
		SecureElement.reload();
		// Destroys the device first so init starts from a closed device, whatever state an earlier
		// test left.
		ic.destroy();
		ShadowLog.clear();
		assertFalse(ic.init(ctx));
		assertEquals("未检测到刷卡设备", lastEvent());

		ctx.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
		ShadowLog.clear();
		assertTrue(ic.init(ctx));
		assertEquals("刷卡器插入手机", lastEvent());
		assertEquals("8810011200000035", ICDevice.SN);
		assertEquals(0, Device.headDeviceType);
		assertEquals(0, ic.chkState());
		assertEquals("86980115000000778899", ic.CSN);
		assertEquals("3b6b00000031c0648600000001000f90", ic.ATR());
		// The answer to this SELECT starts with "61".
		assertTrue(ic.sendAPDU("00A4040008A000000333010101").startsWith("61"));

		// With the server gone, the state check fails and clears the CSN.
		server.stop();
		assertEquals(1, ic.chkState());
		assertNull(ic.CSN);
	}
}
