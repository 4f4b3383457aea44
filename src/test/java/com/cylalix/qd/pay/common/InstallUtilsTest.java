/*
 * Drives InstallUtils against the Robolectric connectivity and package-manager shadows.
 * isNetworkOk is true only for an active network in the CONNECTED state. For packages, a missing
 * package or a null context never counts as installed or updatable. An installed package is
 * updatable only when the given version code is above its own. getCompareVerCode gives 2 for an
 * installed package with a newer version and -1 for a missing one.
 */
package com.cylalix.qd.pay.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class InstallUtilsTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void networkIsOkOnlyWhenTheActiveNetworkIsConnected() {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE));
		cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(InstallUtils.isNetworkOk(ctx));
		cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTING,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
		// The network exists and is available, but it is still CONNECTING, which is not enough.
		assertFalse(InstallUtils.isNetworkOk(ctx));
		// With no active network at all, the check must give false rather than fail.
		cm.setActiveNetworkInfo(null);
		assertFalse(InstallUtils.isNetworkOk(ctx));
	}

	@Test
	public void installedPackageAndItsVersionCode() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.wallet";
		info.versionCode = 5;
		// Registers a package with versionCode 5, against which every version comparison below is
		// made.
		shadowOf(ctx.getPackageManager()).installPackage(info);

		assertTrue(InstallUtils.isApkInstalled(ctx, "com.example.wallet"));
		assertFalse(InstallUtils.isApkInstalled(ctx, "com.example.none"));
		assertTrue(InstallUtils.isApkUpdatable(ctx, "com.example.wallet", 6));
		// An equal version code (5 against 5) is not an update.
		assertFalse(InstallUtils.isApkUpdatable(ctx, "com.example.wallet", 5));
		assertFalse(InstallUtils.isApkUpdatable(ctx, "com.example.none", 6));
		// A null context must give false.
		assertFalse(InstallUtils.isApkUpdatable(null, "", 6));
		// Installed 5 against offered 7 returns 2, while the missing package returns -1.
		assertEquals(2, InstallUtils.getCompareVerCode(ctx, "com.example.wallet", 7));
		assertEquals(-1, InstallUtils.getCompareVerCode(ctx, "com.example.none", 7));
	}
}
