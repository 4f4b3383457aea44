/*
 * Shows that SharedPManager keys per-device values by the device's current CSN, not by its index
 * in DeviceManager.DEVICES. Values set through index 0 appear through index 2 once both devices
 * share a CSN. The app-wide settings each have a default until something is stored: last device 0,
 * config state false, SD path null, JSON version "", launch state true. The second test needs a
 * fresh preferences store, which Robolectric gives each test.
 */
package com.cylalix.qd.pay.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cylalix.qd.pay.devices.Device;
import com.cylalix.qd.pay.devices.DeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPManagerTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void perDeviceValuesFollowTheDevicesCsn() {
		Device sd = DeviceManager.DEVICES.get(0), sim = DeviceManager.DEVICES.get(2);
		String sdCsn = sd.CSN, simCsn = sim.CSN;
		// DEVICES is static and shared with other tests, so the original CSNs are restored in
		// finally even if an assertion fails.
		try {
			sd.CSN = "CSN-A";
			sim.CSN = "CSN-B";
			SharedPManager.setDevicePswd(ctx, 0, "123456");
			SharedPManager.setDeviceState(ctx, 0, true);
			SharedPManager.setDeviceLockState(ctx, 0, true);
			// Device 2 has a different CSN, so it sees only the defaults: "", false, false.
			assertEquals("", SharedPManager.getDevicePswd(ctx, 2));
			assertFalse(SharedPManager.getDeviceState(ctx, 2));
			assertFalse(SharedPManager.getDeviceLockState(ctx, 2));

			// With only the CSN changed, device 2 now reads everything stored for device 0.
			sim.CSN = "CSN-A";
			assertEquals("123456", SharedPManager.getDevicePswd(ctx, 2));
			assertTrue(SharedPManager.getDeviceState(ctx, 2));
			assertTrue(SharedPManager.getDeviceLockState(ctx, 2));
		} finally {
			sd.CSN = sdCsn;
			sim.CSN = simCsn;
		}
	}

	@Test
	public void settingsHaveTheirDefaultsUntilStored() {
		assertEquals(0, SharedPManager.getLastDevice(ctx));
		assertFalse(SharedPManager.getConfigState(ctx));
		assertNull(SharedPManager.getConfigSDPath(ctx));
		assertEquals("", SharedPManager.getJsonVersion(ctx));
		assertTrue(SharedPManager.getLaunchState(ctx));

		// Each value written differs from its default, so each read-back proves the store took
		// effect.
		SharedPManager.setLastDevice(ctx, 2);
		SharedPManager.setConfigState(ctx, true);
		SharedPManager.setConfigSDPath(ctx, "/sdcard/qd");
		SharedPManager.setJsonVersion(ctx, "1.2");
		SharedPManager.setLaunchState(ctx, false);
		assertEquals(2, SharedPManager.getLastDevice(ctx));
		assertTrue(SharedPManager.getConfigState(ctx));
		assertEquals("/sdcard/qd", SharedPManager.getConfigSDPath(ctx));
		assertEquals("1.2", SharedPManager.getJsonVersion(ctx));
		assertFalse(SharedPManager.getLaunchState(ctx));
	}
}
