/*
 * Builds balance and transfer requests with PayPackMsgTask on the Dovila dongle and on the SWP
 * SIM. The account is decrypted with each card's key.13 under the request's own submit time. The
 * first test loops over two dongle firmware versions, the second of which turns on DovilaAPI.SE2,
 * and then the SIM with the original card files. For the dongle it also encrypts a text of over
 * 150 characters. The second test copies the SD card's pboc entries into the SIM card file with a
 * record whose CDOL1 ends in 9F34. tearDown restores the card files and clears the headset flags.
 */
package com.cylalix.qd.pay.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cylalix.qd.pay.cardapps.UPCard;
import com.cylalix.qd.pay.cardmanage.bindcard.ac.MacUtils;
import com.cylalix.qd.pay.common.JsonOperation;
import com.cylalix.qd.pay.devices.DeviceManager;
import com.cylalix.qd.pay.devices.impl.HeadSetDevice;
import com.cylalix.qd.pay.devices.impl.hardware.headset.DovilaAPI;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CardFiles;
import standin.SecureElement;

/** Payment requests built with the Dovila dongle (device 1, SE2 off and on) and the SWP SIM (2). */
@RunWith(RobolectricTestRunner.class)
public class SimDonglePaymentTest {
	private static final String TS = "20240102030405";
	private final Context ctx = RuntimeEnvironment.getApplication();
	private Message got;
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			got = Message.obtain(msg);
		}
	};

	@After
	public void tearDown() {
		CardFiles.reset();
		HeadSetDevice.isHeadsetPlugged = DovilaAPI.isHeadsetPlugged = false;
	}

	private static String field(String xml, String name) {
		// Reads only element text, never attribute values; the first match, or null when the
		// element is absent.
		Matcher m = Pattern.compile("<" + name + "[^>]*>([^<]*)").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	/** Undoes the card's 801A 13 / 80FA encryption: 3DES under the session key of the time. */
	private static String decrypt(String card, String cipher, String time) {
		// As in the SD test, the time plus 80 fills one DES block, and its complement gives the
		// second half of the session key.
		String key = SecureElement.get(card).prop("key.13"), ts = time + "80";
		StringBuilder inv = new StringBuilder();
		for (char c : ts.toCharArray()) {
			inv.append(Integer.toHexString(15 - Character.digit(c, 16)));
		}
		String sk = MacUtils.desecb(key, ts, 0) + MacUtils.desecb(key, inv.toString(), 0);
		return new String(JsonOperation.hexToBytes(MacUtils.desecb(sk, cipher.toUpperCase(), 1))).replace("\0", "");
	}

	@Test
	public void balanceAndTransferOnDongleAndSim() throws Exception {
		StringBuilder longText = new StringBuilder();
		// Fourteen copies of the 11-character phrase give 154 characters, the first length of 150
		// or more.
		while (longText.length() < 150) {
			longText.append("long reply ");
		}
		for (String binver : new String[] { "V1.0.812", "V2.900", null }) {
			// A null version stands for the SIM run: dev 2 with index 0; the dongle runs use dev 1
			// with index 1.
			int dev = binver == null ? 2 : 1, index = 2 - dev;
			String card = dev == 1 ? "dongle" : "sim";
			if (binver != null) {
				CardFiles.use("dongle", "binver", binver);
				// transCommand answers only while the headset is plugged, so init needs both flags
				// set.
				HeadSetDevice.isHeadsetPlugged = DovilaAPI.isHeadsetPlugged = true;
				assertTrue(DeviceManager.DEVICES.get(1).init(ctx));
				// SE2 is on only for the firmware that ends in 900.
				assertEquals(binver.endsWith("900"), DovilaAPI.SE2);
				// a reply over 128 bytes, fetched in packages
				assertEquals(longText.toString(), decrypt(card, UPCard.getInstance(1).encryptMsg(longText.toString(), TS), TS));
			} else {
				CardFiles.reset();
			}
			// payType 0 and the transfer type 3, each checked for its account, serial and MAC.
			for (int payType : new int[] { 0, 3 }) {
				got = null;
				PayPackMsgTask task = new PayPackMsgTask(ctx, handler, payType, "888888", index, 0, dev, "1500",
						"6225880137654321", null, null, "156", "shop", "156", null, null, null);
				task.execute();
				task.get(20, TimeUnit.SECONDS);
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(PayPackMsgTask.BUILD_XML_OK, got.what);
				String xml = (String) got.obj, time = field(xml, "submitTime");
				assertEquals(dev == 1 ? "6227001234567890123" : "6222600000000001",
						decrypt(card, field(xml, "accountNumber1"), time));
				assertEquals(SecureElement.get(card).prop("csn"), field(xml, "cardSerialNumber"));
				assertTrue(field(xml, "mac").matches("[0-9a-fA-F]{8}"));
			}
		}
	}

	@Test
	public void pbocOnSimWhoseCdolEndsWith9F34() throws Exception {
		// the SD card's PBOC application on the SIM, its CDOL1 ending with 9F34 03
		Properties sd = new Properties();
		// The path is relative, so the test must run from the project root.
		try (Reader r = new InputStreamReader(new FileInputStream("stubs/cards/sdcard.properties"), StandardCharsets.UTF_8)) {
			sd.load(r);
		}
		List<String> keys = new ArrayList<String>();
		// Each pboc.* key is added followed by its value, the pair form that CardFiles.use takes.
		for (String k : sd.stringPropertyNames()) {
			if (k.startsWith("pboc.")) {
				keys.addAll(Arrays.asList(k, sd.getProperty(k)));
			}
		}
		// Replaces record 2.1 with one holding account 6222021001122334 under 5A and a CDOL1 (8C)
		// list whose last entry is 9F34 03.
		keys.addAll(Arrays.asList("pboc.record.2.1", "703F5A0862220210011223345F24032512315F25032001015F3401019F0702FF00"
				+ "8C1E9F02069F03069F1A0295055F2A029A039C019F37049F21039F4E149F3403"));
		CardFiles.use("sim", keys.toArray(new String[0]));
		got = null;
		PayPackMsgTask task = new PayPackMsgTask(ctx, handler, 0, "888888", 0, 1, 2, "1500", "6225880137654321", null,
				null, "156", "shop", "156", null, null, null);
		task.execute();
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PayPackMsgTask.BUILD_XML_OK, got.what);
		assertEquals("6222021001122334", decrypt("sim", field((String) got.obj, "accountNumber1"), field((String) got.obj, "submitTime")));
		// A DCData starting with the 9F26 cryptogram shows the card produced its cryptogram with
		// this CDOL1.
		assertTrue(field((String) got.obj, "DCData").startsWith("9F2608"));
	}
}
