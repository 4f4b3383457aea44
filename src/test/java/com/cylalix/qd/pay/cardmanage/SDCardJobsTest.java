package com.cylalix.qd.pay.cardmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cylalix.qd.pay.cardapps.UPCard;
import com.cylalix.qd.pay.common.SharedPManager;
import com.cylalix.qd.pay.info.BankCardInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SecureElement;

/** The card jobs on the SD card (device 0) against stubs/cards/sdcard.properties. */
@RunWith(RobolectricTestRunner.class)
public class SDCardJobsTest {
	/**
	 * The timestamp passed to the UPCard reads; changing its last digit changes the dynamic key.
	 */
	private static final String TS = "20240102030405";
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
		SecureElement.reload();
		cop = CardOperation.getInstance(ctx);
		cop.BankCards = cop.BankCardsSD = null;
	}

	private int run(AsyncTask task) throws Exception {
		got.clear();
		task.execute();
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		// A task that reported twice, or not at all, fails here.
		assertEquals(1, got.size());
		return got.get(0);
	}

	private BankCardInfo slot(int index) {
		// Refreshes first so each lookup sees the card's current state; returns null when no type
		// 0 card has that index, as after a delete.
		cop.refreshCardList(0);
		for (BankCardInfo c : cop.BankCardsSD) {
			if (c.getCardType() == 0 && c.getCardIndex() == index) {
				return c;
			}
		}
		return null;
	}

	@Test
	public void readServiceListsSlotsAndHolder() throws Exception {
		Robolectric.buildService(ReadSDCardService.class).create().startCommand(0, 1);
		// Polls up to 200 times 50 ms for the service to fill BankCards, then checks its contents.
		for (int i = 0; i < 200 && (cop.BankCards == null || cop.BankCards.isEmpty()); i++) {
			Thread.sleep(50);
		}
		assertEquals(3, cop.BankCardsSD.size());
		// With only the SD card read, the merged list equals the SD list.
		assertEquals(cop.BankCardsSD, cop.BankCards);
		BankCardInfo first = cop.BankCardsSD.get(0);
		assertEquals(0, first.getCardIndex());
		assertEquals("工商银行", first.getCardName());
		assertEquals("6222020200112233445", first.getAccount());
		assertTrue(first.getTrack2().toUpperCase().startsWith("6222020200112233445D4912"));
		assertEquals(0, first.getDevice());
		assertEquals("招商银行", cop.BankCardsSD.get(1).getCardName());
		// Slot 1 is empty, so the second entry carries index 2.
		assertEquals(2, cop.BankCardsSD.get(1).getCardIndex());
		BankCardInfo holder = cop.BankCardsSD.get(2);
		// The third entry is a holder card of type 1, not a slot.
		assertEquals(1, holder.getCardType());
		assertEquals("6222021001122334", holder.getAccount());
	}

	@Test
	public void deleteWithPasswordEmptiesSlot() throws Exception {
		assertEquals(DeleteCardTask.DELETE_CARD_OK, run(new DeleteCardTask(ctx, handler, 0, "123456", 0)));
		// The deleted slot is gone from the list, leaving slot 2 and the holder.
		assertEquals(null, slot(0));
		assertEquals(2, cop.BankCardsSD.size());
	}

	@Test
	public void wrongPasswordsCountDownThenLockCard() throws Exception {
		assertEquals(DeleteCardTask.PSWD_ERROR2, run(new DeleteCardTask(ctx, handler, 0, "111111", 0)));
		assertEquals(DeleteCardTask.PSWD_ERROR1, run(new DeleteCardTask(ctx, handler, 0, "111111", 0)));
		assertEquals(DeleteCardTask.DEVICE_LOCKED, run(new DeleteCardTask(ctx, handler, 0, "111111", 0)));
		// locked: the right password no longer helps
		assertEquals(DeleteCardTask.DEVICE_LOCKED, run(new DeleteCardTask(ctx, handler, 0, "123456", 0)));
		// The lock covers the rename task as well, and the card name stays unchanged.
		assertEquals(UpdateCardNameTask.DEVICE_LOCKED, runRename("123456", "X"));
		assertEquals("工商银行", slot(0).getCardName());
	}

	private int runRename(String storedPswd, String name) throws Exception {
		// Rename takes its password from the store, so each call first stores the one to try.
		SharedPManager.setDevicePswd(ctx, 0, storedPswd);
		return run(new UpdateCardNameTask(ctx, handler, 0, 2, name));
	}

	@Test
	public void renameWithStoredPassword() throws Exception {
		// A wrong stored password is refused without changing the name.
		assertEquals(UpdateCardNameTask.PSWD_ERROR, runRename("654321", "Salary"));
		assertEquals(UpdateCardNameTask.UPDATE_OK, runRename("123456", "Salary"));
		assertEquals("Salary", slot(2).getCardName());
		// a name that starts with byte 61
		assertEquals(UpdateCardNameTask.UPDATE_OK, runRename("123456", "abc"));
		assertEquals("abc", slot(2).getCardName());
		// over 20 bytes: the card keeps an empty name, and the slot still lists
		assertEquals(UpdateCardNameTask.UPDATE_OK, runRename("123456", "中国建设银行龙卡储蓄卡"));
		assertEquals("", slot(2).getCardName());
		// The slot keeps its place in the list, still 3 entries, even with an empty name.
		assertEquals(3, cop.BankCardsSD.size());
	}

	@Test
	public void upcardCalls() throws Exception {
		UPCard card = UPCard.getInstance(0);
		assertEquals("工商银行", card.getCardName(1, TS));
		// The number read here has 16 digits, the first 16 of the 19-digit account the list shows
		// for the same card.
		assertEquals("6222020200112233", card.getCardNum(1, TS));
		assertTrue(card.getTrack2Data(1, TS).toUpperCase().startsWith("6222020200112233445D"));
		String key = card.getDynamicKeyData(1, TS);
		assertEquals(16, key.length());
		// The key has 16 characters, and a timestamp one second later yields a different key.
		assertNotEquals(key, card.getDynamicKeyData(1, "20240102030406"));
		assertTrue(card.hasBind("80F2000102"));

		assertTrue(card.verify("123456").endsWith("9000"));
		assertEquals("9000", card.changePIN("123456", "654321"));
		assertTrue(card.verify("654321").endsWith("9000"));
		// Once the PIN has changed, the old one no longer verifies.
		assertTrue(card.verify("123456").endsWith("63c2"));

		// Builds the record from a 40-digit name field (54657374 padded with '0'), 20 account
		// digits and 40 track digits padded with F, 108 F's, then 24 fixed digits. That makes
		// 40+20+40+108+24 = 232 hex digits = 116 bytes = 0x74, the last byte of the 00DC022474
		// header.
		String rec = pad("54657374", 40, '0') + pad("6212260000000001", 20, 'F')
				+ pad("6212260000000001D3001", 40, 'F') + pad("", 108, 'F') + "3001FFFF0102030405060708";
		// With the PIN changed, 123456 is stale and bindCard returns 1; the current PIN returns 2,
		// after which the record appears in slot 1.
		assertEquals(1, card.bindCard("123456", "00DC022474" + rec));
		assertEquals(2, card.bindCard("654321", "00DC022474" + rec));
		BankCardInfo bound = slot(1);
		assertEquals("Test", bound.getCardName());
		assertEquals("6212260000000001", bound.getAccount());
	}

	/**
	 * Right-pads s with c up to len characters; a string already that long is returned unchanged.
	 */
	private static String pad(String s, int len, char c) {
		StringBuilder b = new StringBuilder(s);
		while (b.length() < len) {
			b.append(c);
		}
		return b.toString();
	}
}
