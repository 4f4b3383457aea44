/*
 * Exercises the card jobs of device 1 (the Dovila dongle) and device 2 (the SWP SIM) under
 * Robolectric. The dongle runs once with a BINVER ending in 812, so SE2 is off, and once with
 * V2.900, so it is on. Read services fill the per-device lists and the merged BankCards list of
 * the shared CardOperation singleton, and the tests poll those lists. Rename and delete tasks
 * report through a main-looper Handler whose message codes are collected in got. setUp clears the
 * lists so each poll waits for fresh results, and tearDown undoes the CardFiles override and the
 * static headset flags that dongle() sets.
 */
package com.cylalix.qd.pay.cardmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cylalix.qd.pay.common.SharedPManager;
import com.cylalix.qd.pay.devices.DeviceManager;
import com.cylalix.qd.pay.devices.impl.HeadSetDevice;
import com.cylalix.qd.pay.devices.impl.hardware.headset.DovilaAPI;
import com.cylalix.qd.pay.info.BankCardInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CardFiles;

/** The card jobs on the Dovila dongle (device 1, SE2 off and on) and the SWP SIM (device 2). */
@RunWith(RobolectricTestRunner.class)
public class DovilaCardJobsTest {
	/**
	 * The dongle listing as cards() renders it: name, account and card index, with -1 for the
	 * third entry because its card type is not 0.
	 */
	private static final String DONGLE = "[建设银行 6227001234567890123 1, 农业银行 6228480000000001 4, "
			+ "null 6228480000000001 -1]";
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final List<Integer> got = new ArrayList<Integer>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			got.add(msg.what);
		}
	};
	private CardOperation cop;

	@Before
	public void setUp() {
		cop = CardOperation.getInstance(ctx);
		cop.BankCards = cop.BankCardsDovila = cop.BankCardsSWPSIM = null;
	}

	@After
	public void tearDown() {
		CardFiles.reset();
		HeadSetDevice.isHeadsetPlugged = DovilaAPI.isHeadsetPlugged = false;
	}

	/** Plugs the dongle with this BINVER and inits it. */
	private void dongle(String binver) throws Exception {
		CardFiles.use("dongle", "binver", binver);
		HeadSetDevice.isHeadsetPlugged = DovilaAPI.isHeadsetPlugged = true;
		assertTrue(DeviceManager.DEVICES.get(1).init(ctx));
		// Ties the BINVER to the SE2 flag that init sets: "V1.0.812" gives SE2 false and "V2.900"
		// gives true.
		assertEquals(!binver.endsWith("812"), DovilaAPI.SE2);
	}

	private static String cards(List<BankCardInfo> list) {
		List<String> s = new ArrayList<String>();
		for (BankCardInfo c : list) {
			// Cards whose type is not 0 print -1 instead of an index, so holder entries compare
			// equal whatever index they carry.
			s.add(c.getCardName() + " " + c.getAccount() + " " + (c.getCardType() == 0 ? c.getCardIndex() : -1));
		}
		return s.toString();
	}

	private void awaitCards(int n) throws Exception {
		// Polls at most 200 times 50 ms, about 10 s, until the merged list has n cards and neither
		// read service still reports reading; if time runs out, the assertion below fails.
		for (int i = 0; i < 200 && (cop.BankCards == null || cop.BankCards.size() != n
				|| ReadDovilaCardService.reading || ReadSWPSIMCardService.reading); i++) {
			Thread.sleep(50);
		}
		assertEquals(n, cop.BankCards.size());
	}

	private int run(AsyncTask task) throws Exception {
		got.clear();
		task.execute();
		// get waits up to 20 s for the background work, but the handler's message is only
		// delivered once the main looper is idled, so got is read after idle().
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return got.get(0);
	}

	@Test
	public void readServicesListSimAndDongleCards() throws Exception {
		Robolectric.buildService(ReadSWPSIMCardService.class).create().startCommand(0, 1);
		awaitCards(3);
		assertEquals("[交通银行 6222600000000001 0, 中国银行 6217850000000004 3, null 6222600000000001 -1]",
				cards(cop.BankCardsSWPSIM));
		assertEquals(2, cop.BankCardsSWPSIM.get(0).getDevice());
		for (String binver : new String[] { "V1.0.812", "V2.900" }) {
			dongle(binver);
			// BankCardsSWPSIM is kept, so the rebuilt merged list must hold the 3 dongle cards
			// plus the 3 SIM cards, 6 in all, with the dongle's first card at the head.
			cop.BankCards = cop.BankCardsDovila = null;
			Robolectric.buildService(ReadDovilaCardService.class).create().startCommand(0, 1);
			awaitCards(6);
			assertEquals(DONGLE, cards(cop.BankCardsDovila));
			assertEquals(1, cop.BankCardsDovila.get(0).getDevice());
			assertEquals(cop.BankCardsDovila.get(0), cop.BankCards.get(0));
		}
	}

	@Test
	public void deleteAndRenameOnDongleAndSim() throws Exception {
		for (String binver : new String[] { "V1.0.812", "V2.900", null }) {
			int dev = 1, index = 1;
			if (binver != null) {
				dongle(binver);
			} else {
				// Drops the dongle files so the SIM pass runs on its own data; the SIM's first
				// card has index 0, where the dongle's has index 1.
				CardFiles.reset();
				dev = 2;
				index = 0;
			}
			// The rename task takes no password argument and uses the one stored per device here,
			// while the delete task gets its password passed in.
			SharedPManager.setDevicePswd(ctx, dev, "123456");
			assertEquals(UpdateCardNameTask.UPDATE_OK, run(new UpdateCardNameTask(ctx, handler, dev, index, "Salary")));
			// One wrong password is refused with PSWD_ERROR2, and the correct password still
			// deletes afterwards.
			assertEquals(DeleteCardTask.PSWD_ERROR2, run(new DeleteCardTask(ctx, handler, dev, "111111", index)));
			cop.refreshCardList(dev);
			List<BankCardInfo> list = dev == 1 ? cop.BankCardsDovila : cop.BankCardsSWPSIM;
			assertEquals("Salary", list.get(0).getCardName());
			assertEquals(DeleteCardTask.DELETE_CARD_OK, run(new DeleteCardTask(ctx, handler, dev, "123456", index)));
			cop.refreshCardList(dev);
			list = dev == 1 ? cop.BankCardsDovila : cop.BankCardsSWPSIM;
			// After the delete the list shrinks from 3 to 2, and the former second card moves to
			// the head.
			assertEquals(2, list.size());
			assertEquals(dev == 1 ? "农业银行" : "中国银行", list.get(0).getCardName());
		}
	}
}
