/*
 * Checks that Robolectric starts PayApplication from the manifest. After that start,
 * ApplicationUrl holds the configured URLs and all three response-code tables in ApplicationConfig
 * map codes to their messages.
 */
package com.cylalix.qd.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.cylalix.qd.pay.common.ApplicationConfig;
import com.cylalix.qd.pay.common.ApplicationUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startReadsConfigAndTables() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof PayApplication);
		assertEquals("http://127.0.0.1:18583/netupcard", ApplicationUrl.NetUpcardURL);
		// The configured TSM URL is empty, and this assertion pins that value.
		assertEquals("", ApplicationUrl.TSMURL);
		assertEquals("余额不足", ApplicationConfig.RESPONSECODE.get("51"));
		assertEquals("充值成功", ApplicationConfig.RESPONSECODE_MULTICHANNEL.get("00"));
		assertEquals("支付密码错误", ApplicationConfig.RESPONSECODE_NOCARD.get("55"));
	}
}
