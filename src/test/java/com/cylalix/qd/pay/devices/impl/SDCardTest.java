/*
 * Exercises DEVICES 0, whose answers come from an sdcard.properties file read by SecureElement.
 * The file's directory is set through the "standin.cards" system property. The states checked are
 * 0 with the full file, 2 when the account slots and PBOC AID are removed (CSN still read), and 1
 * with no file (CSN null, init false). shutdown and destroy make sendAPDU return null until init
 * runs again. ATR fails after the adapter disconnects. A media receiver shows a toast for
 * scanner-finished and unmount broadcasts.
 */
package com.cylalix.qd.pay.devices.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.cylalix.qd.pay.devices.Device;
import com.cylalix.qd.pay.devices.DeviceManager;
import com.cylalix.qd.pay.devices.impl.hardware.sdcard.CupMobileAdapter;
import com.cylalix.qd.pay.devices.impl.hardware.sdcard.SDCardAdapterFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.SecureElement;

/** The SD card device (DEVICES 0) over CupMobileAdapter and the SCIF bus. */
@RunWith(RobolectricTestRunner.class)
public class SDCardTest {
	private static final String SELECT = "00A404000FA0000003334355502D4D4F42494C45";
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final Device sd = DeviceManager.DEVICES.get(0);

	@Before
	public void setUp() {
		// Re-reads card data before each test so changes from an earlier test do not remain.
		SecureElement.reload();
	}

	@After
	public void tearDown() {
		// Clears the directory override and reloads, bringing back the default card; the state-1
		// test calls this directly.
		System.clearProperty("standin.cards");
		SecureElement.reload();
	}

	/** Points the cards at a directory holding sdcard.properties without the given keys, or none. */
	private void useCard(boolean present, String... without) throws Exception {
		// A new empty temp directory per call; with present false it stays empty, so the card does
		// not answer.
		File dir = Files.createTempDirectory("cards").toFile();
		if (present) {
			Properties p = new Properties();
			// The full card file is read from stubs/cards/sdcard.properties, relative to the
			// working directory.
			try (Reader r = new InputStreamReader(new FileInputStream("stubs/cards/sdcard.properties"),
					StandardCharsets.UTF_8)) {
				p.load(r);
			}
			for (String k : without) {
				p.remove(k);
			}
			try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, "sdcard.properties")),
					StandardCharsets.UTF_8)) {
				p.store(w, null);
			}
		}
		System.setProperty("standin.cards", dir.getPath());
		// Reloads after setting the property so SecureElement reads the new directory.
		SecureElement.reload();
	}

	@Test
	public void startConnectsAndReadsState() {
		// PayApplication ran SDCard.init and chkState
		assertEquals(0, sd.STATE);
		assertEquals("86980115000000123456", sd.CSN);
		assertEquals("3b680000435550534430", sd.ATR());
		assertEquals("9000", sd.sendAPDU(SELECT));
		assertEquals(0, sd.chkState());
	}

	@Test
	public void emptyCardWithoutPbocIsState2() throws Exception {
		// Removing both account slots and the PBOC AID gives state 2, while the CSN is still read.
		useCard(true, "slot.1.account", "slot.3.account", "pboc.aid");
		assertEquals(2, sd.chkState());
		assertEquals("86980115000000123456", sd.CSN);
	}

	@Test
	public void cardThatDoesNotAnswerIsState1() throws Exception {
		useCard(false);
		assertEquals(1, sd.chkState());
		// A card that does not answer leaves CSN null, and init fails too.
		assertNull(sd.CSN);
		assertFalse(sd.init(ctx));
		// Restores the default card inside the test, after which init and the state check succeed.
		tearDown();
		assertTrue(sd.init(ctx));
		assertEquals(0, sd.chkState());
	}

	@Test
	public void shutdownAndDestroyCloseUntilInit() {
		SDCard card = SDCard.getInstance();
		card.shutdown();
		// After shutdown, APDUs get null until init reopens the card.
		assertNull(card.sendAPDU(SELECT));
		assertTrue(card.init(ctx));
		assertEquals("9000", card.sendAPDU(SELECT));
		// destroy reports true and also closes the card until the next init.
		assertTrue(card.destroy());
		assertNull(card.sendAPDU(SELECT));
		assertTrue(card.init(ctx));
		assertEquals("9000", card.sendAPDU(SELECT));
	}

	@Test
	public void atrOutsideASessionFails() throws Exception {
		((CupMobileAdapter) SDCardAdapterFactory.getCUPMobileAdapter()).cardDisconnect();
		// Outside a card session there is no ATR; init opens a session again.
		assertNull(sd.ATR());
		assertTrue(sd.init(ctx));
		assertEquals("3b680000435550534430", sd.ATR());
	}

	@Test
	public void receiverToastsMediaBroadcasts() {
		ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///sdcard")));
		// Broadcasts are delivered on the main looper, so it is run before each toast is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("SD卡正在初始化", ShadowToast.getTextOfLatestToast());
		ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("SD卡已拔出", ShadowToast.getTextOfLatestToast());
	}
}
