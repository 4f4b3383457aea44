/*
 * Environment checks built on Android system services: whether a network is connected, whether
 * external storage is mounted, and whether a package is installed. The package methods also
 * compare the installed package's versionCode with a given one. Each package method asks
 * PackageManager for the package and treats NameNotFoundException as "not installed".
 */
package com.cylalix.qd.pay.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;

public class InstallUtils {


   public static boolean isNetworkOk(final Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		// 获取APN级有效网络信息
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, so the null check
		// covers airplane mode and no connectivity.
		if (ni != null && ni.isConnected()) {
			return true;
		}
		return false;
	}

	public static boolean isSdcardMounted() {
		final String sdStatus = Environment.getExternalStorageState();
		if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}
	
	public static boolean isApkInstalled(final Context context, final String pkgName) {
		try {
			context.getPackageManager().getPackageInfo(pkgName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Returns true only when the package is installed and its versionCode is below the given one.
	 * A missing package or an empty name returns false.
	 */
	public static boolean isApkUpdatable(final Context context,
			final String pkgName, final int versionCode) {
		// The empty-name check comes before the null-context check, so an empty name returns false
		// even with a null context. Example: installed versionCode 5 with argument 6 returns true,
		// while argument 5 returns false.
		if (TextUtils.isEmpty(pkgName)) {
			return false;
		}
		if (context == null) {
			throw new IllegalArgumentException("context may not be null.");
		}
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(pkgName, 0);
			if (packageInfo.versionCode >= versionCode) {
				return false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}
	
	public static int getCompareVerCode(final Context context,
			final String pkgName, final int versionCode){
		// The result is the given code minus the installed one: positive when the given code is
		// newer, zero when equal, negative when older. A missing package also leaves -1.
		int ret = -1;
		try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packInfo = pm.getPackageInfo(pkgName, 0);
    		ret = versionCode - packInfo.versionCode;  
        } catch (PackageManager.NameNotFoundException e) {  
           
        }
		return ret;
	}

}
