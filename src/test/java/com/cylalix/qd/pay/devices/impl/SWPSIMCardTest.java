/*
 * Checks the SWP SIM device, DEVICES entry 2, against the SIM card file served through the Open
 * Mobile API. The first test reads the state and serial left by the application start, then the
 * state after two account slots are removed. The second test sends a SELECT and then destroy. It
 * reads the adapter's private channel and session fields by reflection to see them closed, and to
 * see the next APDU open a fresh session. tearDown restores the card files so later tests see the
 * originals.
 */
package com.cylalix.qd.pay.devices.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cylalix.qd.pay.devices.Device;
import com.cylalix.qd.pay.devices.DeviceManager;
import com.cylalix.qd.pay.devices.impl.hardware.sim.SWPSIMCardAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Session;

import standin.CardFiles;

/** The SWP SIM (DEVICES 2) over the Open Mobile API. */
@RunWith(RobolectricTestRunner.class)
public class SWPSIMCardTest {
	/**
	 * An ISO 7816 SELECT by name (00A40400) with a 15-byte AID; the SIM answers 9000 when it holds
	 * that application.
	 */
	private static final String SELECT = "00A404000FA0000003334355502D4D4F42494C45";
	private final Device sim = DeviceManager.DEVICES.get(2);

	@After
	public void tearDown() {
		CardFiles.reset();
	}

	@Test
	public void startReadsSimState() throws Exception {
		// PayApplication ran SWPSIMCard.init and chkState
		assertEquals(0, sim.STATE);
		assertEquals("86980115000000654321", sim.CSN);
		// A null value removes the key, so slots 1 and 4 lose their accounts; use also reloads the
		// card, and chkState then reports 2.
		CardFiles.use("sim", "slot.1.account", null, "slot.4.account", null);
		assertEquals(2, sim.chkState());
	}

	@Test
	public void destroyClosesChannelAndSession() {
		SWPSIMCardAdapter adapter = SWPSIMCardAdapter.getInstance(RuntimeEnvironment.getApplication());
		assertEquals("9000", sim.sendAPDU(SELECT));
		// Both are read before destroy, because destroy leaves the session field null and the
		// objects could not be reached afterwards.
		Channel channel = ReflectionHelpers.getField(adapter, "channel");
		Session session = ReflectionHelpers.getField(adapter, "session");
		assertTrue(sim.destroy());
		assertTrue(channel.isClosed());
		assertTrue(session.isClosed());
		assertNull(ReflectionHelpers.getField(adapter, "session"));
		// An APDU after destroy opens a new session, so the adapter can be destroyed and used
		// again.
		assertEquals("9000", sim.sendAPDU(SELECT));
		assertFalse(((Session) ReflectionHelpers.getField(adapter, "session")).isClosed());
	}
}
