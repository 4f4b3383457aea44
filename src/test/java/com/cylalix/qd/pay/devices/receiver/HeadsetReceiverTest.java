/*
 * Sends ACTION_HEADSET_PLUG broadcasts through Robolectric's main looper and checks the static
 * state that HeadsetReceiver changes. setUp clears the card files, the receiver's lastPlug time
 * and the ApplicationConfig.dcl callback, so each test starts with no recent event. A plug sets
 * both headset flags and, while the home page is shown, starts the password activity. An unplug
 * sent right after the previous event is ignored; one sent 500 ms later stops the battery service
 * and clears the dongle's and swiper's serials, states and bank cards.
 */
package com.cylalix.qd.pay.devices.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.cylalix.qd.pay.cardmanage.CardOperation;
import com.cylalix.qd.pay.common.ApplicationConfig;
import com.cylalix.qd.pay.common.ResourceUtils;
import com.cylalix.qd.pay.devices.Device;
import com.cylalix.qd.pay.devices.DeviceManager;
import com.cylalix.qd.pay.devices.impl.HeadSetDevice;
import com.cylalix.qd.pay.devices.impl.ICDevice;
import com.cylalix.qd.pay.devices.impl.hardware.headset.DovilaAPI;
import com.cylalix.qd.pay.info.BankCardInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.CardFiles;

/** HEADSET_PLUG broadcasts reaching the HeadsetReceiver that HeadSetDevice registered. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private int changed;

	@Before
	public void setUp() {
		CardFiles.reset();
		// Zero as the last handled time lets the first broadcast of a test pass the receiver's
		// debounce.
		ReflectionHelpers.setStaticField(HeadsetReceiver.class, "lastPlug", 0L);
		ApplicationConfig.dcl = null;
	}

	private void plug(int state) {
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		// Idling the main looper delivers the broadcast to the receiver before the asserts run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void plugSetsFlagsStartsPasswordScreenAndDebounces() throws Exception {
		ApplicationConfig.isHomePageShown = true;
		ResourceUtils.DovilaPswdActivityName = "com.cylalix.qd.pay.Pswd";
		plug(1);
		assertTrue(HeadSetDevice.isHeadsetPlugged);
		assertTrue(DovilaAPI.isHeadsetPlugged);
		assertEquals("com.cylalix.qd.pay.Pswd",
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Sent at once after the plug, this unplug is dropped by the debounce, so the flag stays
		// true until the unplug sent 500 ms later.
		plug(0);
		assertTrue(HeadSetDevice.isHeadsetPlugged);
		Thread.sleep(500);
		plug(0);
		assertFalse(HeadSetDevice.isHeadsetPlugged);
	}

	@Test
	public void unplugForgetsDongleAndItsCards() throws Exception {
		ApplicationConfig.isHomePageShown = false;
		plug(1);
		// With isHomePageShown false, the plug starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
		Device dongle = DeviceManager.DEVICES.get(1), swiper = DeviceManager.DEVICES.get(3);
		assertTrue(dongle.init(app));
		CardOperation cop = CardOperation.getInstance(app);
		cop.refreshCardList(2);
		// Device 2's cards, then device 1's, make six bank cards; the unplug must remove the three
		// on device 1 and keep the rest.
		cop.refreshCardList(1);
		assertEquals(6, cop.BankCards.size());
		ICDevice.SN = swiper.CSN = "1234";
		// Counts the callback's calls, so the test can see the unplug notify it exactly once.
		ApplicationConfig.dcl = () -> changed++;
		ResourceUtils.DovilaElctServiceName = "com.cylalix.qd.pay.Battery";

		// Waits out the debounce window that began with the plug above.
		Thread.sleep(500);
		plug(0);
		assertEquals("com.cylalix.qd.pay.Battery",
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(HeadSetDevice.isHeadsetPlugged || DovilaAPI.isHeadsetPlugged);
		assertNull(DovilaAPI.SN);
		assertNull(DovilaAPI.BINVER);
		assertNull(DovilaAPI.HWVER);
		assertNull(ICDevice.SN);
		for (Device d : new Device[] { dongle, swiper }) {
			assertNull(d.CSN);
			// Both the dongle (1) and the swiper (3) end with no serial and state 4.
			assertEquals(4, d.STATE);
		}
		assertTrue(cop.BankCardsDovila.isEmpty());
		assertEquals(3, cop.BankCards.size());
		for (BankCardInfo c : cop.BankCards) {
			assertNotEquals(1, c.getDevice());
		}
		assertEquals(-1, Device.headDeviceType);
		assertEquals(1, changed);
	}
}
