package com.cylalix.qd.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cylalix.qd.pay.cardmanage.CardOperation;
import com.cylalix.qd.pay.cardmanage.ReadSDCardService;
import com.cylalix.qd.pay.info.BankCardInfo;
import com.cylalix.qd.pay.payment.PayPackMsgTask;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's run command, as a host app would use the library: the start has run from the
 * manifest; ReadSDCardService reads the SD card's cards, and a balance enquiry request is built
 * for the first one. Run it with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		CardOperation cop = CardOperation.getInstance(ctx);
		Robolectric.buildService(ReadSDCardService.class).create().startCommand(0, 1);
		for (int i = 0; i < 200 && (cop.BankCards == null || cop.BankCards.isEmpty()); i++) {
			Thread.sleep(50);
		}
		System.out.println("SD card's cards:");
		for (BankCardInfo card : cop.BankCardsSD) {
			System.out.println((card.getCardType() == 1 ? "  PBOC   " : "  slot " + (card.getCardIndex() + 1))
					+ "  " + card.getCardName() + "  " + card.getAccount());
		}
		BankCardInfo first = cop.BankCardsSD.get(0);
		final String[] xml = new String[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				xml[0] = String.valueOf(msg.obj);
			}
		};
		PayPackMsgTask task = new PayPackMsgTask(ctx, handler, 0, "888888", first.getCardIndex(),
				first.getCardType(), first.getDevice(), null, first.getAccount(), null, null, "156", null,
				"156", null, null, null);
		task.execute();
		task.get(20, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
		System.out.println("Balance enquiry request:");
		System.out.println(xml[0]);
	}
}
