/*
 * Checks the pure helpers of BindCardMethods (the short CSN, framed data and the 64-field bitmap)
 * and the CSN lookup for each device and headset type. The lookup test brings up the swiper
 * through a StandInServer and the dongle through the headset flags before reading any CSN.
 */
package com.cylalix.qd.pay.cardmanage.bindcard;

import static com.cylalix.qd.pay.cardmanage.bindcard.BindCardMethods.calcShortCSN;
import static com.cylalix.qd.pay.cardmanage.bindcard.BindCardMethods.getShortCSN;
import static com.cylalix.qd.pay.cardmanage.bindcard.BindCardMethods.getTmpCSN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.cylalix.qd.pay.common.ApplicationUrl;
import com.cylalix.qd.pay.devices.DeviceManager;
import com.cylalix.qd.pay.devices.impl.HeadSetDevice;
import com.cylalix.qd.pay.devices.impl.hardware.headset.DovilaAPI;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BindCardMethodsTest {

	/**
	 * Each triple's sum mod 10 gives one digit: 147 gives 7, 156 gives 6, 165 gives 5, 188 gives
	 * 8, 204 gives 4 and 213 gives 3, hence 765843.
	 */
	@Test
	public void shortCsnIsTheAsciiSumOfEachOfSixTriplesModTen() {
		// 012: 147, 345: 156, 678: 165, 9AB: 188, CDE: 204, FGH: 213; the rest is ignored
		assertEquals("765843", BindCardMethods.calcShortCSN("0123456789ABCDEFGHIJ"));
	}

	/**
	 * The frame is 02, then AB, a four-byte length 00000002 for the two data bytes, the data, the
	 * LRC and 03. A8 is the XOR of every byte from the leading 02: 02^AB=A9, then ^02=AB, ^01=AA,
	 * ^02=A8.
	 */
	@Test
	public void buildDataFramesTheDataWithItsByteLengthAndLrc() {
		// LRC of 02 AB 00 00 00 02 01 02 is A8
		assertEquals("02AB000000020102A803", BindCardMethods.buildData("AB", "0102"));
	}

	@Test
	public void makeBitmapSetsBitNForFieldNAndSkipsIndexZero() {
		byte[] fields = new byte[65];
		fields[0] = 1;
		fields[3] = fields[11] = fields[39] = fields[62] = 1;
		// Bit 1 is the top bit: field 3 sets 0x20 in byte 1, field 11 sets 0x20 in byte 2, field
		// 39 sets 0x02 in byte 5 and field 62 sets 0x04 in byte 8, while fields[0] changes
		// nothing.
		assertEquals("2020000002000004", BindCardMethods.makeBitmap(fields));
	}

	/** Device 1 with headset type 0 is the swiper (device 3), whose CSN comes from the net card. */
	@Test
	public void csnOfEachDeviceAndHeadsetType() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		StandInServer server = StandInServer.start(0);
		ApplicationUrl.NetUpcardURL = server.url() + "/netupcard";
		ctx.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
		DeviceManager.DEVICES.get(3).destroy();
		assertTrue(DeviceManager.DEVICES.get(3).init(ctx));
		DeviceManager.DEVICES.get(3).chkState();
		// The server is stopped before any CSN is read, so the swiper's CSN must already be held
		// from init and chkState.
		server.stop();
		HeadSetDevice.isHeadsetPlugged = DovilaAPI.isHeadsetPlugged = true;
		assertTrue(DeviceManager.DEVICES.get(1).init(ctx));
		String sd = "86980115000000123456", net = "86980115000000778899", dongle = "86980115000000777777",
				sim = "86980115000000654321";
		// The pairs are (0,1) SD, (1,0) net card, (1,1) dongle and (2,0) SIM. Device 3 has no
		// temporary CSN, and its short CSN is the SIM CSN passed in, while the other devices
		// shorten their own CSN with calcShortCSN.
		assertEquals(Arrays.asList(sd, net, dongle, sim, null),
				Arrays.asList(getTmpCSN(0, 1), getTmpCSN(1, 0), getTmpCSN(1, 1), getTmpCSN(2, 0), getTmpCSN(3, 1)));
		assertEquals(Arrays.asList(calcShortCSN(sd), calcShortCSN(net), calcShortCSN(dongle), calcShortCSN(sim), "SIMCSN"),
				Arrays.asList(getShortCSN(0, null, 1), getShortCSN(1, null, 0), getShortCSN(1, null, 1),
						getShortCSN(2, null, 0), getShortCSN(3, "SIMCSN", 0)));
	}
}
