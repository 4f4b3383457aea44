/*
 * Checks the request envelope from JsonOperation.buildJSON. The envelope holds an ACTION_INVOKER
 * head, an ACTION_INFO, and APP_ID and CITY_CODE unless built by buildJSONNoCity. The head is
 * cached across calls until invalidateHead. Its CSN and SN come from the device chosen by
 * Device.headDeviceType, and its VER from the package version code. ACTION_INFO is the body
 * encrypted to lowercase hex, decodable by DecodeDataToText, or the body itself when encryption is
 * off. With isStaticKey set, the head carries VER "0" and SecurityUtil.decode reads the info.
 * setUp resets the shared static state so each test starts with an empty cache.
 */
package com.cylalix.qd.pay.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.cylalix.qd.pay.devices.Device;
import com.cylalix.qd.pay.devices.DeviceManager;
import com.cylalix.qd.pay.devices.impl.ICDevice;
import com.cylalix.qd.pay.devices.impl.hardware.headset.DovilaAPI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonOperationTest {
	private Activity activity;
	private final JSONObject body = new JSONObject();

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Gives the app versionCode 7 so the head's VER reads "7".
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 7;
		// These statics are shared between tests, so the key mode, the cached head and the device
		// type are reset before each one.
		JsonOperation.isStaticKey = false;
		JsonOperation.invalidateHead();
		Device.headDeviceType = -1;
		body.put("ORDER_ID", "20240501000000000001").put("CSN", "abc");
	}

	/**
	 * Builds an encrypted envelope for action "A" and returns its head only.
	 */
	private JSONObject head() throws Exception {
		return JsonOperation.buildJSON("A", body, activity, null, true).getJSONObject("ACTION_INVOKER");
	}

	@Test
	public void headFollowsDeviceTypeAfterInvalidate() throws Exception {
		DeviceManager.DEVICES.get(0).CSN = "SD01";
		DeviceManager.DEVICES.get(1).CSN = "";
		DeviceManager.DEVICES.get(2).CSN = "SIM02";
		DeviceManager.DEVICES.get(3).CSN = "IC03";
		ICDevice.SN = "ICSN";
		DovilaAPI.SN = "DVSN";
		JSONObject head = head();
		// With headDeviceType -1 the head takes DEVICES 0's CSN and an empty SN.
		assertEquals("SD01", head.getString("CSN"));
		assertEquals("", head.getString("SN"));
		assertEquals("7", head.getString("VER"));
		Device.headDeviceType = 0;
		// Changing the device type alone does not rebuild the head: the same cached object comes
		// back until invalidateHead.
		assertSame(head, head());
		JsonOperation.invalidateHead();
		// Type 0 takes the CSN of DEVICES 3 and ICDevice.SN.
		assertEquals("IC03", head().getString("CSN"));
		assertEquals("ICSN", head().getString("SN"));
		Device.headDeviceType = 1;
		// Type 1, with ApplicationConfig.isSupport on, takes DEVICES 2's CSN and DovilaAPI.SN.
		// DEVICES 1's CSN is empty in this test.
		ApplicationConfig.isSupport = true;
		JsonOperation.invalidateHead();
		assertEquals("SIM02", head().getString("CSN"));
		assertEquals("DVSN", head().getString("SN"));
	}

	@Test
	public void actionInfoIsEncryptedAndDecodes() throws Exception {
		JSONObject root = JsonOperation.buildJSON("FIND_ORDER", body, activity, "999", true);
		assertEquals("999", root.getString("APP_ID"));
		assertEquals(ApplicationConfig.CityCode, root.getString("CITY_CODE"));
		String info = root.getString("ACTION_INFO");
		// The cipher is lowercase hex of at least 48 characters.
		assertTrue(info.matches("[0-9a-f]{48,}"));
		assertEquals(body.toString(), new JSONObject(JsonOperation.DecodeDataToText(info)).toString());
		JSONObject noCity = JsonOperation.buildJSONNoCity("FIND_ORDER", body, activity, null);
		assertFalse(noCity.has("CITY_CODE") || noCity.has("APP_ID"));
		// The same body gives the same cipher with or without city fields, so encryption here
		// depends on the body alone.
		assertEquals(info, noCity.getString("ACTION_INFO"));
		// With encryption off, ACTION_INFO holds the very body object, not a copy.
		assertSame(body, JsonOperation.buildJSON("A", body, activity, null, false).get("ACTION_INFO"));
	}

	@Test
	public void decodesTextOverLimitInChunks() throws Exception {
		String text = new JSONObject().put("V", "0123456789".repeat(3000)).toString();
		String cipher = JsonOperation.encodeDataToCipherText(text);
		// 30000 digits make a cipher longer than 2 × 50000 hex characters, so the round trip
		// crosses that size.
		assertTrue(cipher.length() > 2 * 50000);
		assertEquals(text, new JSONObject(JsonOperation.DecodeDataToText(cipher)).toString());
	}

	@Test
	public void headWithoutActivity() throws Exception {
		JSONObject root = JsonOperation.buildJSON("FIND_ORDER", body, null, null, true);
		// Without an activity there is no package to ask, and VER falls back to "0".
		assertEquals("0", root.getJSONObject("ACTION_INVOKER").getString("VER"));
		assertEquals(body.toString(), new JSONObject(JsonOperation.DecodeDataToText(root.getString("ACTION_INFO"))).toString());
	}

	@Test
	public void staticKeyHeadAndInfo() throws Exception {
		JsonOperation.isStaticKey = true;
		JSONObject root = JsonOperation.buildJSONNoCity("FIND_ORDER", body, activity, null);
		// In static-key mode VER is "0" even though the activity has versionCode 7.
		assertEquals("0", root.getJSONObject("ACTION_INVOKER").getString("VER"));
		assertEquals(body.toString(), SecurityUtil.decode(root.getString("ACTION_INFO")));
	}
}
