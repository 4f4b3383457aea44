/*
 * Builds the JSON envelopes sent as requests and decodes hex replies, with hex, padding,
 * JSON-parsing and URL-encoding helpers. Each envelope gets APP_ID, ACTION_NAME, an optional
 * CITY_CODE, an ACTION_INVOKER head and an ACTION_INFO body that is plain, passed through
 * SecurityUtil, or encrypted by EncodeData and hex-encoded. The head is cached in a static field
 * across all builds. It is made once from device serial numbers, ApplicationConfig values and the
 * screen size, and is rebuilt only after invalidateHead or a failed build. The static flags
 * isStaticKey and debugKeyPath change both the head's VER field and the path EncodeData is set up
 * with.
 */
package com.cylalix.qd.pay.common;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.cylalix.qd.encode.EncodeData;
import com.cylalix.qd.pay.devices.DeviceManager;
import com.cylalix.qd.pay.devices.impl.HeadSetDevice;
import com.cylalix.qd.pay.devices.impl.ICDevice;
import com.cylalix.qd.pay.devices.impl.hardware.headset.DovilaAPI;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonOperation {
	/**
	 * Cached head shared by every build; null means the next getJSONHEAD rebuilds it from current
	 * device and config state.
	 */
	private static JSONObject JSONHEAD = null;
	private static String CSN = null;

	/**
	 * When true, bodies go through SecurityUtil.encode instead of EncodeData, and VER is "0"
	 * without touching EncodeData setup.
	 */
	public static boolean isStaticKey = false;
	/**
	 * A non-empty value replaces the APK source path as EncodeData.resFilePath.
	 */
	public static String debugKeyPath = "";

	/**
	 * Call after device, serial or ApplicationConfig values change; otherwise later envelopes keep
	 * the old head.
	 */
	public static void invalidateHead() {
		JSONHEAD = null;
	}

	/**
	 * 组装JSON
	 * 
	 * @param actionName
	 * @param body
	 * @param activity
	 * @param appId
	 * @param isEncrypt
	 * @return
	 * @throws JSONException
	 */
	public static JSONObject buildJSON(String actionName, JSONObject body, Activity activity, String appId,
			boolean isEncrypt) throws JSONException {
		JSONObject obj = new JSONObject();
		// A null appId leaves APP_ID out entirely rather than writing a null value.
		if (null != appId) {
			obj.put("APP_ID", appId);
		}
		obj.put("ACTION_NAME", actionName);
		// CITY_CODE is left out when it is null or empty.
		if (ApplicationConfig.CityCode != null && !ApplicationConfig.CityCode.equals("")) {
			obj.put("CITY_CODE", ApplicationConfig.CityCode);
		}

		// The head is fetched before ACTION_INFO is encoded. On the first build this runs
		// getVersionCode, which calls EncodeData.init, unless isStaticKey is set or activity is null.
		obj.put("ACTION_INVOKER", getJSONHEAD(activity));
		// Unencrypted bodies are nested as a JSON object; encrypted ones become a hex string.
		if (isEncrypt)
			obj.put("ACTION_INFO",
					isStaticKey ? SecurityUtil.encode(body.toString()) : encodeDataToCipherText(body.toString()));
		else
			obj.put("ACTION_INFO", body);
		return obj;
	}

	/**
	 * 组装JSON，不带 CITY_CODE
	 * 
	 * @param actionName
	 * @param body
	 * @param activity
	 * @param appId
	 * @return
	 * @throws JSONException
	 */
	public static JSONObject buildJSONNoCity(String actionName, JSONObject body, Activity activity, String appId)
			throws JSONException {
		JSONObject obj = new JSONObject();
		if (null != appId) {
			obj.put("APP_ID", appId);
		}
		obj.put("ACTION_NAME", actionName);

		obj.put("ACTION_INVOKER", getJSONHEAD(activity));
		// Unlike buildJSON there is no isEncrypt switch, so the body is always encoded.
		obj.put("ACTION_INFO",
				isStaticKey ? SecurityUtil.encode(body.toString()) : encodeDataToCipherText(body.toString()));
		return obj;
	}

	/**
	 * 获取Json头文件
	 * 
	 * @param activity
	 * @return
	 * @throws JSONException
	 */
	private static JSONObject getJSONHEAD(Activity activity) throws JSONException {
		// Lazy and unsynchronized, so two threads building at once may each build a head.
		if (null == JSONHEAD) {
			BuildJSONHead(activity);
		}
		return JSONHEAD;
	}

	private static void BuildJSONHead(Activity activity) throws JSONException {

		// headDeviceType picks the DEVICES slot: -1 uses index 0, 0 uses index 3, any other value
		// uses index 1; DEVICES must hold those indices.
		if (HeadSetDevice.headDeviceType == -1)
			CSN = DeviceManager.DEVICES.get(0).CSN;
		else if (HeadSetDevice.headDeviceType == 0)
			CSN = DeviceManager.DEVICES.get(3).CSN;
		else
			CSN = DeviceManager.DEVICES.get(1).CSN;

		// Falls back to slot 2's serial only when the chosen one is null or empty and
		// ApplicationConfig.isSupport is set.
		if (TextUtils.isEmpty(CSN) && ApplicationConfig.isSupport) {
			CSN = DeviceManager.DEVICES.get(2).CSN;
		}

		String sn = "";
		if (HeadSetDevice.headDeviceType == -1)
			sn = "";
		else if (HeadSetDevice.headDeviceType == 0)
			sn = ICDevice.SN;
		else
			sn = DovilaAPI.SN;

		// Stored globally and measured only once; a 1080x1920 display gives "w1080h1920".
		if (null == ApplicationConfig.OSDESCRIPT && null != activity) {
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			ApplicationConfig.OSDESCRIPT = "w" + width + "h" + height;
		}
		try {
			// JSONHEAD is assigned before it is filled, so the catch must reset it, or a
			// half-built head would be cached.
			JSONHEAD = new JSONObject();
			JSONHEAD.put("IMEI", ApplicationConfig.IMEI);
			JSONHEAD.put("IMSI", ApplicationConfig.IMSI);
			JSONHEAD.put("CSN", null == CSN ? "" : CSN);
			JSONHEAD.put("SN", sn);
			JSONHEAD.put("PHONE", ApplicationConfig.PHONE);
			JSONHEAD.put("OSNAME", ApplicationConfig.OSNAME);
			JSONHEAD.put("OSVER", ApplicationConfig.OSVER);
			JSONHEAD.put("OSDESCRIPT", ApplicationConfig.OSDESCRIPT);
			JSONHEAD.put("LONGITITUDE", ApplicationConfig.LONGITITUDE);
			JSONHEAD.put("LATITUDE", ApplicationConfig.LATITUDE);
			// With a static key or a null activity, VER is "0" and getVersionCode is never called.
			JSONHEAD.put("VER", isStaticKey || null == activity ? "0" : getVersionCode(activity));
			JSONHEAD.put("DEBUG", "0");
		} catch (JSONException e) {
			JSONHEAD = null;
			throw new JSONException("生成头文件失败！");
		}
	}

	/**
	 * Returns the plain versionCode, e.g. "12", but first pads it to "0012", hex-encodes the ASCII
	 * to "30303132", turns that into bytes and feeds them to EncodeData.init. The sign data it
	 * derives is only logged. If the package lookup fails, version stays "" and init gets "0000".
	 */
	private static String getVersionCode(Activity context) {
		String hexDigits = "0123456789abcdef";
		EncodeData.resFilePath = context.getApplicationInfo().sourceDir;
		if (!TextUtils.isEmpty(debugKeyPath)) {
			EncodeData.resFilePath = debugKeyPath;
		}
		Log.e("readResFileData( )", "EncodeData.resFilePath= " + EncodeData.resFilePath);
		String version = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionCode + "";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		StringBuffer sb = new StringBuffer(version);
		// Left-pads to four digits; longer codes are kept unchanged.
		while (sb.length() < 4) {
			sb.insert(0, '0');
		}
		String hexStr = encodeHexString(sb.toString(), hexDigits);

		byte[] versionByte = hexToBytes(hexStr);
		// 密钥索引
		final int keyIndex = 0;
		// 密钥版本
		final long keyVersion = 1234;
		// 相关因子
		final long dataVersion = 5678;
		EncodeData.init(versionByte);
		byte[] signdata = EncodeData.getSignData(keyIndex, keyVersion, dataVersion);
		String signdataStr = bytesToHexString(signdata);
		Log.d("versionCodeEncode------>", signdataStr);

		return version;
	}

	/**
	 * 数据末尾补80，不足8的倍数以 00补位
	 * 
	 * @param data
	 * @return
	 */
	public static String padding80(String data) {

		// Counts bytes as hex chars / 2 and always adds 1 to 8 bytes. "616263" (3 bytes) gets 5:
		// "80" then four "00". An exact multiple of 8 bytes gets a whole extra block. Input must
		// be an even-length hex string.
		int padlen = 8 - (data.length() / 2) % 8; // 计算不足8的长度

		String padstr = "";
		for (int i = 0; i < padlen - 1; i++) { // 补00
			padstr += "00";
		}

		data += "80" + padstr;

		return data;
	}

	/**
	 * Lowercase, two chars per byte, so 0x0A becomes "0a"; null gives "".
	 */
	public static String bytesToHexString(byte[] bytes) {
		if (bytes == null)
			return "";
		StringBuffer buff = new StringBuffer();
		int len = bytes.length;
		for (int j = 0; j < len; j++) {
			if ((bytes[j] & 0xff) < 0x10)
				buff.append('0');
			buff.append(Integer.toHexString(bytes[j] & 0xff));
		}
		return buff.toString();
	}

	/**
	 * 把字符串转成16进制字符串
	 * 
	 * @param str
	 *            待转换字符串
	 * @return 返回转换好的字符串
	 */
	public static String encodeHexString(String str, String hexDigits) {
		// Uses the platform default charset; each byte gives its high then low nibble as an index
		// into hexDigits, which needs at least 16 characters.
		byte[] bytes = str.getBytes();
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			sb.append(hexDigits.charAt((bytes[i] & 0xf0) >> 4));
			sb.append(hexDigits.charAt((bytes[i] & 0x0f) >> 0));
		}
		return sb.toString();
	}

	// 16进制转byte[]
	public static byte[] hexToBytes(String hex) {
		// An odd trailing character is ignored; non-hex pairs throw NumberFormatException.
		byte[] buffer = new byte[hex.length() / 2];
		for (int i = 0; i < buffer.length; i++) {
			String strByte = hex.substring(i * 2, i * 2 + 2);
			buffer[i] = (byte) Integer.parseInt(strByte, 16);
		}
		return buffer;
	}

	/**
	 * 把16进制字符串转换成"byte[]"数组
	 * 
	 * @param src
	 *            转换前的字符串
	 * @return 返回转换后的字节数组，输入为空或长度为奇数时返回null
	 */
	public static byte[] str2bytes(String src) {
		// Unlike hexToBytes, rejects empty or odd-length input with null.
		if (src == null || src.length() == 0 || src.length() % 2 != 0) {
			return null;
		}

		int nSrcLen = src.length();
		byte byteArrayResult[] = new byte[nSrcLen / 2];
		String strTemp;
		for (int i = 0; i < nSrcLen - 1; i = i + 2) {
			strTemp = src.substring(i, i + 2);
			byteArrayResult[i / 2] = (byte) Integer.parseInt(strTemp, 16);
		}
		return byteArrayResult;
	}

	/**
	 * 加密数据
	 * 
	 * @param value
	 * @return
	 */
	protected static String encodeDataToCipherText(String value) {
		// The padded hex text itself, as ASCII bytes, is what EncodeData encrypts, not the raw
		// body bytes; the result is hex-encoded with bytesToHexString.
		if (TextUtils.isEmpty(value))
			return "";
		byte[] src = value.getBytes();
		String srcStr = Utils.hexEncode(src);
		String data80 = padding80(srcStr);
		// 密钥索引
		final int keyIndex = 0;
		// 密钥版本
		final long keyVer = 1234;
		// 相关因子
		final long dataVer = 5678;

		byte[] out = EncodeData.encodeData(keyIndex, keyVer, dataVer, data80.getBytes());
		String signStr = bytesToHexString(out);
		return signStr;
	}

	/**
	 * Reverses encodeDataToCipherText: hex to bytes, DecodeData, read the output as hex text, then
	 * turn that hex back into a string.
	 */
	public static String DecodeDataToText(String textData) {
		if (TextUtils.isEmpty(textData))
			return "";
		int len = textData.length();
		// Input under 51200 hex chars is decoded in one call.
		if (len < 50 * 1024) {
			byte[] in = JsonOperation.hexToBytes(textData);
			// 密钥索引
			final int keyIndex = 0;
			// 密钥版本
			final long keyVer = 1234;
			// 相关因子
			final long dataVer = 5678;
			byte[] out = EncodeData.DecodeData(keyIndex, keyVer, dataVer, in);
			String outStr = new String(out);
			byte[] out2 = JsonOperation.hexToBytes(outStr);
			return new String(out2);
		} else {
			// 数据过长时分段解密，后续分段前补上首段的头部
			String head = textData.substring(0, 32);
			String subdata;
			byte[] in;
			byte[] out;
			String outStr;
			byte[] out2;
			int sublen = 50 * 1000;
			int count = len / sublen;
			int last = len % sublen;
			StringBuffer sbf = new StringBuffer(1024);
			subdata = null;
			outStr = null;
			for (int i = 0; i < count; i++) {
				subdata = textData.substring(i * sublen, (i + 1) * sublen);
				if (i != 0) {
					subdata = head + subdata;
				}
				in = JsonOperation.hexToBytes(subdata);
				// 密钥索引
				final int keyIndex = 0;
				// 密钥版本
				final long keyVer = 1234;
				// 相关因子
				final long dataVer = 5678;
				out = EncodeData.DecodeData(keyIndex, keyVer, dataVer, in);
				outStr = new String(out);
				out2 = JsonOperation.hexToBytes(outStr);
				sbf.append(new String(out2));
				in = null;
				out = null;
				out2 = null;
				outStr = null;
			}
			if (last != 0) {
				subdata = textData.substring((count) * sublen);
				in = JsonOperation.hexToBytes(head + subdata);
				// 密钥索引
				final int keyIndex = 0;
				// 密钥版本
				final long keyVer = 1234;
				// 相关因子
				final long dataVer = 5678;
				out = EncodeData.DecodeData(keyIndex, keyVer, dataVer, in);
				outStr = new String(out);
				out2 = JsonOperation.hexToBytes(outStr);
				sbf.append(new String(out2));
			}
			return sbf.toString();
		}
	}

	/**
	 * Decodes as UTF-8; null input returns null.
	 */
	public static String byteToString(byte[] data) {
		if (null == data)
			return null;
		String json = null;
		try {
			json = new String(data, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Returns null both for null input and for text that fails to parse.
	 */
	public static JSONObject stringToJSONObject(String json) {
		if (null == json)
			return null;
		JSONObject obj = null;
		try {
			obj = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * A parse failure returns an empty array, not null, unlike stringToJSONObject.
	 */
	public static JSONArray stringToJSONArray(String json) {
		JSONArray obj = new JSONArray();
		try {
			obj = new JSONArray(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject bytesToJSONObject(byte[] data) {
		if (null == data)
			return null;
		return stringToJSONObject(byteToString(data));
	}

	/**
	 * Letters, digits and . - * _ : / = ? & % stay as they are, so existing %xx escapes and query
	 * separators pass through. Every other byte becomes lowercase %xx, e.g. space gives "%20" and
	 * "é" gives "%c3%a9". Non-ASCII bytes are negative, so they fail every range check and are
	 * escaped.
	 */
	public static String urlEncode(String str) {
		StringBuffer buf = new StringBuffer();
		byte[] utfBuf;
		try {
			utfBuf = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			System.out.println("URLEncode: Failed to get UTF-8 bytes from string.");
			utfBuf = str.getBytes();
		}
		for (int i = 0; i < utfBuf.length; i++) {
			byte c = utfBuf[i];
			if (((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z')) || (c == ('.'))
					|| (c == ('-')) || (c == ('*')) || (c == ('_')) || (c == (':')) || (c == ('/')) || (c == ('='))
					|| (c == ('?')) || (c == ('&')) || (c == ('%'))) {
				buf.append((char) c);
			} else {
				buf.append("%").append(String.format("%02x", 0xFF & c));
			}
		}
		return buf.toString();
	}

}
