/*
 * Picks a storage root. A configured ApplicationConfig.sdPath wins unless it is null or the text
 * "null". Otherwise /mnt/ and then /mnt/sdcard/ are scanned for one of five directory names, and
 * the first match is returned as a one-element array.
 */
package com.cylalix.qd.pay.devices.impl.hardware.sdcard;

import com.cylalix.qd.pay.common.ApplicationConfig;

import java.io.File;

public class PathUtils {
	/** 获取内外置内存卡路径 */
	public static String[] getSDRealPath() {
		if (ApplicationConfig.sdPath != null && !"null".equalsIgnoreCase(ApplicationConfig.sdPath)) {
			return new String[]{ApplicationConfig.sdPath};
		}
		try {
			File f = new File("/mnt/");
			// If list() returns null the loop throws, and the catch leads to the empty array.
			String[] list = f.list();
			for (int i = 0; i < list.length; i++) {
				if (list[i].equals("sdcard-ext") 
						|| list[i].equals("external_sd") 
						|| list[i].equals("ext_sdcard")
						|| list[i].equals("extSdCard")
						|| list[i].equals("extrasd_bind")) {
					return new String[]{"/mnt/" + list[i]};
				}
			}
			f = null;
			list = null;

			f = new File("/mnt/sdcard/");
			list = f.list();
			for (int i = 0; i < list.length; i++) {
				if (list[i].equals("sdcard-ext") 
						|| list[i].equals("external_sd") 
						|| list[i].equals("ext_sdcard")
						|| list[i].equals("extSdCard")
						|| list[i].equals("extrasd_bind")) {
					return new String[]{"/mnt/sdcard/" + list[i]};
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new String[0];//不要返回null，防止空指针
	}
}
