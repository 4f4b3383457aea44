/*
 * getNotice maps a domain and a response code to a message, or to the unknown-error string with
 * the code in full-width parentheses. For code "51", UPay and multichannel give different texts.
 * Multichannel code "55" takes UPay's text. The no-card domain has its own "55" text but no entry
 * for "51".
 */
package com.cylalix.qd.pay.common;

import static com.cylalix.qd.pay.common.ApplicationConfig.getNotice;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.cylalix.qd.pay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationConfigTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void knownCodeGivesItsDomainsMessageAndMultichannelFallsBackToUPay() {
		assertEquals("余额不足", getNotice(ctx, ApplicationConfig.Domain_UPay, "51"));
		assertEquals("账户余额不足", getNotice(ctx, ApplicationConfig.Domain_MULTICHANNEL, "51"));
		assertEquals("密码错误", getNotice(ctx, ApplicationConfig.Domain_MULTICHANNEL, "55"));
		assertEquals("支付密码错误", getNotice(ctx, ApplicationConfig.Domain_NOCARD, "55"));
	}

	@Test
	public void unknownCodeGivesUnknownErrorWithTheCodeAndEmptyCodeWithout() {
		String unknown = ctx.getString(R.string.unknow_error_request);
		// the no-card domain has no fallback to the UPay table
		assertEquals(unknown + "（51）", getNotice(ctx, ApplicationConfig.Domain_NOCARD, "51"));
		// Domain 9 is none of the named domains, so even "00" falls to the unknown-error text plus
		// the code.
		assertEquals(unknown + "（00）", getNotice(ctx, 9, "00"));
		// An empty code gives the bare unknown-error text with no parentheses.
		assertEquals(unknown, getNotice(ctx, ApplicationConfig.Domain_UPay, ""));
	}
}
