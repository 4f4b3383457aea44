/*
 * Runs DEVICES 1's init through DovilaAPI with the headset flags set. The dongle's answers are
 * chosen with CardFiles.use, and the DovilaApi statics record what init did. Init tries rate 3 and
 * then 0, and later inits reuse the rate found. It reads SN, hardware and binary versions and
 * battery level. Through its CSN it makes the device the head device (type 1). BINVER decides the
 * SE2 and command-prefix flags, and Build's brand and model select audio settings from an OEM
 * table. Unplugging makes init fail.
 */
package com.cylalix.qd.pay.devices.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.cylalix.dovila.sdk.DovilaApi;
import com.cylalix.qd.pay.common.JsonOperation;
import com.cylalix.qd.pay.devices.Device;
import com.cylalix.qd.pay.devices.DeviceManager;
import com.cylalix.qd.pay.devices.impl.hardware.headset.DovilaAPI;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.CardFiles;

/** The Dovila dongle (DEVICES 1) over DovilaAPI, with the headset plugged. */
@RunWith(RobolectricTestRunner.class)
public class HeadSetDeviceTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final Device dev = DeviceManager.DEVICES.get(1);

	@Before
	public void setUp() {
		// Card answers are reset before and after each test so one test's CardFiles.use does not
		// carry into the next.
		CardFiles.reset();
		HeadSetDevice.isHeadsetPlugged = DovilaAPI.isHeadsetPlugged = true;
		DovilaApi.rateChanges.clear();
	}

	@After
	public void tearDown() {
		CardFiles.reset();
		HeadSetDevice.isHeadsetPlugged = DovilaAPI.isHeadsetPlugged = false;
	}

	/**
	 * Turns hex into bytes and reads them as text in the platform charset.
	 */
	private static String text(String hex) {
		return new String(JsonOperation.hexToBytes(hex));
	}

	@Test
	public void initTestsRateReadsDongleAndReusesRate() throws Exception {
		CardFiles.use("dongle", "rates", "0");
		assertTrue(dev.init(ctx));
		// The first init tries rate 3 and then settles on 0.
		assertEquals(Arrays.asList(3, 0), DovilaApi.rateChanges);
		// 3500 is the timeout without an OEM entry; compare 3000 in the OEM test.
		assertEquals(3500, DovilaApi.timeOut);
		assertEquals("4456000000001234", DovilaAPI.SN);
		assertEquals("DV-H2", text(DovilaAPI.HWVER));
		assertEquals("V1.0.812", text(DovilaAPI.BINVER));
		assertEquals(85, DovilaAPI.ELE);
		assertFalse(DovilaAPI.SE2);
		assertEquals(1, Device.headDeviceType);
		assertEquals("86980115000000777777", dev.CSN);
		assertEquals(0, dev.STATE);

		DovilaApi.rateChanges.clear();
		assertTrue(dev.init(ctx));
		// A second init goes straight to rate 0, the rate found before.
		assertEquals(Arrays.asList(0), DovilaApi.rateChanges);

		HeadSetDevice.isHeadsetPlugged = DovilaAPI.isHeadsetPlugged = false;
		assertFalse(dev.init(ctx));
		// Unplugged, init fails and leaves DovilaAPI.isInitSuccess false.
		assertFalse(DovilaAPI.isInitSuccess);

		// a dongle that gives no battery level keeps the last one
		HeadSetDevice.isHeadsetPlugged = DovilaAPI.isHeadsetPlugged = true;
		CardFiles.use("dongle", "battery", "");
		assertTrue(dev.init(ctx));
		// An empty battery answer leaves ELE at 85, the value from the earlier init in this test.
		assertEquals(85, DovilaAPI.ELE);
	}

	@Test
	public void binverDecidesSe2AndPrefix() throws Exception {
		String[] binver = { "V1.0.812", "V2.900", "V2.2737", "V3.2800" };
		// Per BINVER: "V1.0.812" sets neither flag, "V2.900" SE2 only, "V2.2737" neither,
		// "V3.2800" both.
		boolean[] se2 = { false, true, false, true }, prefix = { false, false, false, true };
		for (int i = 0; i < binver.length; i++) {
			CardFiles.use("dongle", "binver", binver[i]);
			assertTrue(dev.init(ctx));
			assertEquals(binver[i], se2[i], DovilaAPI.SE2);
			assertEquals(binver[i], prefix[i], DovilaApi.cmdPrefix);
			// The CSN read is the same whichever BINVER the dongle reports.
			assertEquals("86980115000000777777", dev.CSN);
		}
	}

	@Test
	public void oemTableOfRawConfigForBuild() throws Exception {
		CardFiles.use("dongle", "audio", "oem");
		// Build.BRAND and MODEL are set by reflection so init finds this device's row in the OEM
		// audio table.
		ReflectionHelpers.setStaticField(Build.class, "BRAND", "Xiaomi");
		ReflectionHelpers.setStaticField(Build.class, "MODEL", "MI 2");
		assertTrue(dev.init(ctx));
		assertEquals(16383, DovilaApi.maxAmplitude);
		assertEquals(3276, DovilaApi.minAvailableAmplitude);
		assertEquals(8, DovilaApi.initBufferArgs);
		// The OEM row sets the timeout to 3000, replacing the 3500 seen without it.
		assertEquals(3000, DovilaApi.timeOut);
	}

	@Test
	public void resetAndAudioOnceEach() {
		assertTrue(dev.init(ctx));
		assertEquals("3b68000044564c41309000", DovilaAPI.getInstance().reset());
		// Counters are zeroed after init so that only the calls below are counted.
		DovilaApi.audioStarts = DovilaApi.audioStops = 0;
		DovilaAPI.freeAudio(ctx);
		DovilaAPI.freeAudio(ctx);
		assertFalse(DovilaApi.audio);
		DovilaAPI.getAudio(ctx);
		DovilaAPI.getAudio(ctx);
		// Two getAudio calls start audio once and two freeAudio calls stop it once, so repeated
		// calls are no-ops.
		assertEquals(1, DovilaApi.audioStarts);
		assertEquals(1, DovilaApi.audioStops);
		// APDUs still get answers after audio has been released and taken again.
		assertEquals("559000", dev.sendAPDU("F0A0000000"));
	}
}
