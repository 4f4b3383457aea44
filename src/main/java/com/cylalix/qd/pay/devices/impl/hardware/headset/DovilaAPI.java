/*
 * Drives a card reader attached through the headset audio jack, using the DovilaApi SDK. init()
 * picks a working baud-rate code: it reuses one saved in SharedPreferences if the reader still
 * answers at it, and otherwise probes both rates. It saves the rate that works, applies per-phone
 * audio tuning from a raw "config" resource when the SDK asks for it, and sets the SE2 flag and
 * command prefix from the firmware version. sendApdu() then sends commands with up to three
 * attempts, answers repeated reset and select commands from cached replies, and rebuilds
 * multi-package replies by issuing fetch commands. All state is static and shared;
 * isHeadsetPlugged starts false and is only cleared here, so nothing reaches the device until a
 * caller sets it true.
 */
package com.cylalix.qd.pay.devices.impl.hardware.headset;

import com.cylalix.qd.pay.common.JsonOperation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;

import cn.com.whty.DovilaConfigJar.DovilaConfig;

import com.cylalix.dovila.sdk.DovilaApi;
import com.cylalix.qd.pay.common.Log;
import com.cylalix.qd.pay.common.ResourceUtils;
import com.cylalix.qd.pay.common.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * getInstance() hands out one shared object, but every flag and cached reply is static, so all
 * instances see the same reader state.
 */
public class DovilaAPI {
	public static boolean isHeadsetPlugged = false;
	public static boolean isInitSuccess = false;
	public static boolean isInitAudio = false;
	public static String SN = null;
	public static String HWINFO = null;
	public static String HWVER = null;
	public static String BINVER = null;
	/**
	 * Firmware version numbers compared in init() against the last number in the decoded BINVER.
	 */
	private static final int SE2_VERSION = 812;
	private static final int CMD_PREFIX_VERSION = 2737;
	public static boolean SE2 = false;
	/**
	 * Parsed as hex from the CMD_ELE reply during probing; it keeps its last value when a reply
	 * carries no data.
	 */
	public static  int ELE = 0;
	// reset
	private static final int CMD_ATR = 0;
	/**
	 * The CMD_* values are indexes into cmds and also select the branch in parserResult, so their
	 * order must match the array.
	 */
	private static final int CMD_HWINFO = 1; // get SE version
	private static final int CMD_SN_P1 = 2;// get SN, first part
	private static final  int CMD_SN_P2 = 3;// get SN, second part
	private static final int CMD_ELE = 4;
	/**
	 * SDK rate codes; init() logs 0 as 3675 and 3 as 14700.
	 */
	private static final int BAUD_RATE_14700 = 3;
	private static final int BAUD_RATE_3675 = 0;
	private static final String cmds[] = { 
		"F0C2000000", 
		"F0C1000000", 
		"00a404000c73656375726974792d706179", 
		"8050000108", 
		"F0A0000000" };
	
	private static final String TAG = "HandSetAPI";
	/**
	 * Starts at the faster code and is replaced by whatever initRate() finds; sendApdu() passes it
	 * on every exchange.
	 */
	private static int currentRate = BAUD_RATE_14700;
	
	/**
	 * Filled once by initOEM() and keyed by the uppercased text of the F0 and F1 values; each
	 * entry holds the whole TLV line.
	 */
	public static HashMap<String, String> configs  = new HashMap<>();
	
	private static DovilaAPI api = null;
	
	public static DovilaAPI getInstance() {
		if (api == null) {
			api = new DovilaAPI();
		}
		return api;
	}
	
	/**
	 * Set only by init(); terminateProcess() does nothing on an instance whose init() never ran.
	 */
	private Context mContext = null;
	/**
	 * The context argument is unused; only the isInitAudio flag guards against double init or
	 * uninit.
	 */
	public static void freeAudio(Context _mContext) {
		if (isInitAudio) {
			DovilaApi.uninitAudio();
		}
		isInitAudio = false;
	}
	public static void getAudio(Context _mContext){
		if (!isInitAudio) {
			DovilaApi.initAudio();
		}
		isInitAudio = true;
	}
	
	public void init(Context _mContext) {
		mContext = _mContext;
		SN = null;
		isInitAudio = true;
		
		try {
			// Exceptions from SDK start-up are swallowed, so probing still runs and decides
			// isInitSuccess.
			DovilaApi.initSDK(currentRate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		DovilaConfig.autoConfig(currentRate);
		// The prefix stays off during probing and is turned on below only for firmware newer than
		// CMD_PREFIX_VERSION.
		DovilaApi.setCmdPrefix(false);
		// Probing also fills HWVER, BINVER, SN and ELE through parserResult as a side effect.
		int rate = initRate(_mContext);
		if (rate == -1) {
			isInitSuccess = false;
		} else {
			currentRate = rate;
			Log.e("DovilaConfig currentRate  0-3675， 3-14700", currentRate + "");
			// A state of -1 fails init, and -2 asks for the per-phone tuning from initOEM().
			int state = DovilaConfig.autoConfig(currentRate);
			Log.e("DovilaConfig state", state + "");
			if (state != -1) {
				isInitSuccess = true;
				if (state == -2) {
					initOEM(_mContext);
				} else {
					Log.e("DovilaConfig state", "do nothing");
				}
				Log.e("SN", SN + "");
				Log.e("HWVER", new String(JsonOperation.hexToBytes(HWVER==null?"":HWVER)) + "");
				Log.e("BINVER", new String(JsonOperation.hexToBytes(BINVER==null?"":BINVER)) + "");
				Log.e("SDKVER", DovilaApi.getSdkVersion());
				// With needATR false, a reset is answered from lastATRResult once a reset has
				// succeeded; until then it still goes to the card.
				needATR = false;
				needSelectUPCard = true;
				// Collects every digit run in the decoded BINVER text; for a text such as
				// "V1.2.900" the runs are 1, 2 and 900, and 900 is used.
				Pattern p = Pattern.compile("\\d{1,}");
				Matcher m = p.matcher(new String(JsonOperation.hexToBytes(BINVER==null?"":BINVER)));
				ArrayList<String> strs = new ArrayList<String>();
				while (m.find()) {
					strs.add(m.group(0));
				}
				if (strs.size() > 0) {
					String verStr = strs.get(strs.size() - 1);
					int ver = Integer.parseInt(verStr);
					// The last digit run of the decoded BINVER is the version. Above SE2_VERSION turns SE2
					// on, and above CMD_PREFIX_VERSION the command prefix too; exactly CMD_PREFIX_VERSION
					// leaves SE2 off.
					if ((ver > SE2_VERSION) && (ver < CMD_PREFIX_VERSION)) {
						SE2 = true;
					} else if(ver>CMD_PREFIX_VERSION){
						SE2 = true;
						DovilaApi.setCmdPrefix(true);
					}else {
						SE2 = false;
					}
				}
				Log.e("SE2", SE2 ? "ON" : "OFF");
			} else {
				isInitSuccess = false;
			}
		}
	}

	/**
	 * The resource is parsed only while configs is empty, so later calls just look up the current
	 * phone.
	 */
	private void initOEM(Context ctx) {
		if (configs.size() == 0) {
			InputStream inputStream = ctx.getResources()
					.openRawResource(
							ResourceUtils.getResourceId(
									ResourceUtils.packageNameWithR, "raw", "config"));
			
			BufferedReader br = new BufferedReader(
					new InputStreamReader(inputStream));
			String line = null;
			TLVTools tlv = null;
			try {
				// Each line is one hex TLV string.
				while ((line = br.readLine()) != null) {
					tlv = new TLVTools(line);
					String f0 = tlv.getTLV("F0");
					String f1 = tlv.getTLV("F1");
					String key = new String(JsonOperation.hexToBytes(f0+f1));
					String value = tlv.getSrc();
					configs.put(key.toUpperCase(), value);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally{
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
					}
					br = null;
				}
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
					inputStream = null;
				}
			}
			tlv = null;
		}
		// Lookup key is brand followed directly by model, uppercased to match the stored keys.
		String key = (Build.BRAND + Build.MODEL).toUpperCase();
		
		if (configs.containsKey(key)) {
			String value = configs.get(key);
			TLVTools tlv = new TLVTools(value);
			String f2 = tlv.getTLV("F2");
			String f7 = tlv.getTLV("F7");
			String f8 = tlv.getTLV("F8");
			String f9 = tlv.getTLV("F9");
			if (f2 != null) {
				int ma = Integer.parseInt(f2, 16);
				// F2 is a hex percentage, halved before scaling to 16-bit amplitude: "C8" (200) gives
				// 32767.
				DovilaApi.setMaxAmplitude(ma / 2 * 32767 / 100);
			}
			if (f7 != null) {
				int mina = Integer.parseInt(f7, 16);
				// F7 uses the same halve-then-scale rule as F2.
				DovilaApi.setMinAvailableAmplitude(mina / 2 * 32767 / 100);
			}
			if (f8 != null) {
				int buffer = Integer.parseInt(f8, 16);
				DovilaApi.setInitBufferArgs(buffer);
			}
			if (f9 != null) {
				// F8 and F9 are parsed as hex and passed to the SDK unscaled.
				int timeout = Integer.parseInt(f9, 16);
				DovilaApi.setTimeOut(timeout);
			}
		}
	}
	
	/**
	 * Returns a rate code, or -1 when neither rate passes the probe.
	 */
	private int initRate(Context ctx) {
		SharedPreferences spf = ctx.getSharedPreferences("Rate", Context.MODE_PRIVATE);
		int rate = spf.getInt("Rate", -1);
		//判断速率是否支持
		if (rate == -1) {
			rate = rateTest();
		} else {
			// A saved rate is re-checked with the full probe; if it fails, both rates are probed
			// again.
			boolean canused = chkHistoryRate(rate);
			if (!canused) {
				rate = rateTest();
			} else if (rate == BAUD_RATE_3675) {
				// The slower rate gets the longer 3500 timeout on both paths, the saved rate here
				// and a fresh probe in rateTest().
				DovilaApi.setTimeOut(3500);
			}
			
		}
		//将能使用的速率保存到share文件中
		if (rate != -1) {
			SharedPreferences.Editor edit = spf.edit();
			edit.putInt("Rate", rate);
			edit.commit();
		}
		return rate;
	}

	/**
	 * 测试速率
	 * @return 可用的速率，都不可用时返回-1
	 */
	private int rateTest() {
		int cmdIndexs[] = new int[] { CMD_ATR, CMD_HWINFO, CMD_SN_P1, CMD_SN_P2, CMD_ELE };
		
		// Tries the faster code first and falls back to the slower one only when the fast probe
		// fails.
		int rate = BAUD_RATE_14700;
		Log.e("rateTest", "14700");
		boolean result = testApdu(cmdIndexs, rate);
		if (result) {
			Log.e("rateTest", "14700 成功");
			return rate;
		}
		rate = BAUD_RATE_3675;
		Log.e("rateTest", "3675");
		result = testApdu(cmdIndexs, rate);
		if (result) {
			Log.e("rateTest", "3675成功");
			DovilaApi.setTimeOut(3500);
			return rate;
		}
		return -1;
	}
	/**
	 * 判断已保存的速率否支持
	 * 
	 * @param rate
	 * @return
	 */
	private boolean chkHistoryRate(int rate) {
		int cmdIndexs[] = new int[] { CMD_ATR, CMD_HWINFO, CMD_SN_P1, CMD_SN_P2, CMD_ELE };
		return testApdu(cmdIndexs, rate);
	}

	/**
	 * Switches the SDK to the rate, then sends each probe command; a command that fails is sent
	 * once more, and a second failure fails the whole rate.
	 */
	private boolean testApdu(int[] cmdIndexs, int rate) {
		DovilaApi.changeBaudrate(rate);
		DovilaConfig.autoConfig(rate);
		String result = null;
		for (int i = 0; i < cmdIndexs.length; i++) {
			result = testApdu(cmds[cmdIndexs[i]]);
			if (!parserResult(cmdIndexs[i], result)) {
				result = testApdu(cmds[cmdIndexs[i]]);
				boolean ret = parserResult(cmdIndexs[i], result);
				if (ret) {
					continue;
				} else {
					return ret;
				}
			} else {
				continue;
			}
		}
		return true;
	}

	/**
	 * 解析测试返回值
	 * 
	 * @param cmdIndex
	 * @param result
	 * @return 返回值是否有效
	 */
	private boolean parserResult(int cmdIndex, String result) {
		// Any reply shorter than four hex digits, or null because nothing came back, fails every
		// command.
		if ((result != null) && (result.length() >= 4)) {
			switch (cmdIndex) {
			case CMD_ATR:
				if (result.endsWith("9000")) {
					return true;
				}
				break;
			case CMD_HWINFO:
				HWINFO = result;
				// HWVER is the value of tag 30, and BINVER is tag 31, searched after skipping the
				// tag, its length and HWVER; for "3002abcd31..." the search starts at index 8.
				HWVER = getTLV(result, "30");
				if (HWVER != null) {
					BINVER = getTLV(result.substring(2 + 2 + HWVER.length()), "31");
				}
				if ((HWINFO != null) && (HWVER != null) && (BINVER != null)) {
					return true;
				}
				break;
			case CMD_SN_P1:
				// SN_P1 passes on a reply that starts with 61 or ends with 9000.
				if ((!result.startsWith("61")) && (!result.endsWith("9000"))) {
					break;
				}
				return true;
			// Once a reply has four hex digits, SN and ELE never fail the test. Without 9000, SN
			// is cleared and ELE keeps its previous value, as it does for a bare 9000.
			case CMD_SN_P2:
				if (result.endsWith("9000")) {
					SN = result.substring(0, result.length() - 4);
				} else {
					SN = null;
				}
				return true;
			case CMD_ELE:
				if (result.endsWith("9000") && result.length() > 4) {
					String eleStr = result.substring(0, result.length() - 4);
					ELE = Integer.parseInt(eleStr, 16);
				}
				return true;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * Returns null when the headset flag is off or when the SDK returns no bytes, which
	 * parserResult then treats as a failure.
	 */
	private String testApdu(String apdu) {
		Log.e("test() send", apdu);
		byte CMD[] = hexDecode(apdu);
		byte[] result = new byte[254];
		if (!isHeadsetPlugged) {
			return null;
		}
		try {
			int len = DovilaApi.transCommand(CMD, CMD.length, result);
			Log.e("HandSetAPItest()", "ret len: " + len);
			String resultStr = bytesToHexString(result, len);
			Log.e("HandSetAPItest()", "返回值: " + resultStr);
			return resultStr;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * sendApdu() itself returns "0000" on failure, so the catch here only covers exceptions it
	 * does not handle.
	 */
	public String reset() {
		String ATR = null;
		try {
			ATR = sendApdu(cmds[CMD_ATR]);
			return ATR;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "0000";
	}
	
	public String sendApdu(String apdu) throws Exception {
		return sendApdu(hexDecode(apdu));
	}
	
	private static boolean needATR = true;
	private static String lastATRResult = null;

	private static boolean needSelectUPCard = true;
	private static String lastUPCardResult = null;
	
	public static final String cupmobileAID = "00A404000FA0000003334355502D4D4F42494C45";
	
	/**
	 * Sends one command and returns its reply as lowercase hex, or "0000" when no reply is
	 * received.
	 */
	public String sendApdu(byte[] apdu) {
		String CMD = Utils.hexEncode(apdu);
		Log.e(TAG + " sendApdu:>>", CMD + "");
		if (CMD.equals(cmds[CMD_ATR])) {
			if ((!needATR) && (lastATRResult != null)) {
				Log.e(TAG, "This is ATR,state is ok,skip!");
				needSelectUPCard = true;
				return lastATRResult;
			}
		} else if (CMD.equalsIgnoreCase(cupmobileAID)) {
			if ((!needSelectUPCard) && (lastUPCardResult != null)) {
				Log.e(TAG, "This is SelectUPCard,state is ok,skip!");
				return lastUPCardResult;
			}
		}
		// Any SELECT, including the cupmobileAID one, clears the cached select reply, so the next
		// cupmobileAID select reaches the card unless this one succeeds.
		if (CMD.startsWith("00A4")) {
			needSelectUPCard = true;
		}
		int len = -1;
		byte resb[] = new byte[255];
		int retry = 0;
		// Up to three attempts while the headset flag is set; each empty reply forces a fresh
		// reset later and checks whether the headset was pulled.
		while ((isHeadsetPlugged) && (retry < 3)) {
			try {
				len = DovilaApi.transCommand(apdu, apdu.length, resb, currentRate);
			} catch (Exception e) {
				e.printStackTrace();
				needATR = true;
			}
			if (len <= 0) {
				Log.e("result len:<< ", len + "");
				retry++;
				needATR = true;
				terminateProcess();
			}else {
				break;
			}
		}

		// len stays -1 only when the flag was already off or every attempt threw; after three
		// zero-length replies len is 0, and bytesToHexString returns null, which becomes "0000".
		if (len < 0) {
			Log.e("result len:<< ", len + "");
			needATR = true;
			terminateProcess();
			return "0000";
		} 
		
		String result = null;
		// a trailer of 0x88 0x81 marks the first package of a multi-package response
		if(	len >= 4 && 
			resb[len - 2] == (byte) 0x88 &&
			resb[len - 1] == (byte) 0x81) {
			Log.e("多包第一包接收的长度: ", "多包第一包接收的长度:" + len);
			int length = 0xff & resb[len - 3] | resb[len - 4] << 8;
			Log.e("length: ", "" + length);
			Log.e("多包第一包接收的数据: ", "多包第一包接收的数据: " 
						+ bytesToHexString(resb, len));
			
			// A null from the reassembly leaves result null, which also ends as "0000".
			byte[] tempData = receiveMultiPackage(resb, len);
			if (tempData != null) {
				result = bytesToHexString(tempData, tempData.length);
			}
		} else {
			result = bytesToHexString(resb, len);
			
		}
		Log.e(TAG + " result: <<", result + "");
		// A reset reply is cached only when it ends in 9000; caching it also forces the next
		// cupmobileAID select to be sent.
		if (CMD.equals(cmds[CMD_ATR])) {
			if ((result != null) && (result.endsWith("9000"))) {
				needATR = false;
				lastATRResult = result;
				Log.e(TAG, "This is ATR,state is ok,save!");
				needSelectUPCard = true;
			}
		} else if ((CMD.equalsIgnoreCase(cupmobileAID)) && (result != null)) {
			if ((result.endsWith("9000")) || (result.startsWith("61"))) {
				needSelectUPCard = false;
				lastUPCardResult = result;
				Log.e(TAG, "This is SelectUPCard,state is ok,save!");
			}
		}
		if (result == null) {
			result = "0000";
		}
		return result;
	}

	/**
	 * When the flag says plugged but AudioManager reports no wired headset, clears the flag and
	 * broadcasts a headset-unplug intent with state 0.
	 */
	private void terminateProcess() {
		if (mContext == null) {
			return;
		}
		AudioManager audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		if (isHeadsetPlugged && !audioManager.isWiredHeadsetOn()) {
			isHeadsetPlugged = false;
			if (mContext != null) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_HEADSET_PLUG);
				intent.putExtra("state", 0);
				mContext.sendBroadcast(intent);
			}
		}
	}

	private byte[] receiveMultiPackage(byte[] FirstPackage,int FirstPackageLength) {
		if ((FirstPackage == null) || (FirstPackage.length < FirstPackageLength))
			return null;
		Log.e("HandSetAPIreceiveSubPackage()", "接收的第一包数据: "
				+ bytesToHexString(FirstPackage, FirstPackageLength));
		int PackageLen = 0;
		// Remaining length is big-endian in the two bytes before the 88 81 trailer; with a trailer
		// of 01 20 88 81, 288 bytes remain and are fetched as 128, 128 and 32.
		int RemainLength = (0x0000ff00 & (FirstPackage[FirstPackageLength - 4] << 8)) | (0x000000ff & FirstPackage[FirstPackageLength - 3]);
		// Reassembly buffer; replies are copied in without a bounds check against its 64 KiB size.
		byte[] buffer = new byte[64 * 1024];
		byte command[] = {(byte) 0xf0, (byte) 0x80, 0x00, 0x00, 0x00 };
		// The first package's data is everything except its four-byte trailer.
		int HaveReceivedLength = FirstPackageLength - 4;
		System.arraycopy(FirstPackage, 0 , buffer, 0, HaveReceivedLength);
		// terminal does not support more than 128 bytes per package
		while (RemainLength > 0) {
			PackageLen = RemainLength > 128 ? 128 : RemainLength;
			// The last byte of the fetch command asks for the chunk length.
			command[4] = (byte) PackageLen;
			byte result[] = new byte[300];
			int len = -1;
			Log.e("HandSetAPIreceiveSubPackage()", "发送接收数据命令：\n" + bytesToHexString(command, command.length) + "\n");
			int retry = 0;
			while ((isHeadsetPlugged) && (retry < 3)) {
				try {
					len = DovilaApi.transCommand(command, command.length, result, currentRate);
				} catch (Exception e) {
					e.printStackTrace();
					needATR = true;
				}
				if (len <= 0) {
					Log.e("result len:<< ", len + "");
					retry++;
					needATR = true;
					terminateProcess();
				}else {
					break;
				}
				Log.e("HandSetAPI SUBPACK", "retry: " + retry);
			}
			if ((len < 4)|| (result[len - 2] != (byte) 0x88)|| (result[len - 1] != (byte) 0x81)) {
				// A bare two-byte reply is returned as the status word in place of data.
				if (len == 2) {
					Log.e("HandSetAPIreceiveSubPackage()", "返回数据：\n" + bytesToHexString(result, len) + "\n");
					byte ERROR[] = new byte[2];
					ERROR[0] = result[0];
					ERROR[1] = result[1];
					return ERROR;
				} else {
					Log.e("HandSetAPIreceiveSubPackage()", "返回数据长度:  " + len + "\n");
				}
				return null;
			}
			Log.e("HandSetAPIreceiveSubPackage()", "返回数据：\n" + bytesToHexString(result, len) + "\n");
			System.arraycopy(result, 0, buffer, HaveReceivedLength, len - 4);
			HaveReceivedLength = HaveReceivedLength + len - 4;
			// Each chunk's own trailer gives the count still to fetch; zero ends the loop.
			RemainLength = 0xff00 & (result[len - 4] << 8) | (0xff & result[len - 3]);
			Log.e("HandSetAPIreceiveSubPackage()","剩余要返回的数据长度： " + RemainLength + "\n");
		}
		byte[] alldata = new byte[HaveReceivedLength];
		System.arraycopy(buffer, 0, alldata, 0, HaveReceivedLength);
		return alldata;
	}

	/**
	 * Lowercase hex of the first len bytes, zero-padded to two digits each; returns null for a
	 * null or empty array or len <= 0.
	 */
	private String bytesToHexString(byte[] src, int len) {
		StringBuilder stringBuilder = new StringBuilder("");
		if ((src == null) || (src.length <= 0) || len <= 0) {
			return null;
		}
		for (int i = 0; i < len; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	/**
	 * Expects an even number of hex digits; an odd length makes substring throw on the last pair.
	 */
	private byte[] hexDecode(String data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length(); i += 2) {
			String onebyte = data.substring(i, i + 2);
			int b = Integer.parseInt(onebyte, 16) & 0xff;
			out.write(b);
		}

		return out.toByteArray();
	}
	/**
	 * 获取TLV表数据
	 * @param src
	 * @param tag
	 * @return
	 */
	private String getTLV(String src, String tag) {
		if (src == null) {
			return null;
		}
		String value = null;
		int index = src.indexOf(tag);
		if (index != -1) {
			int start = index + tag.length() + 2;
			
			String lenStr = src.substring(index + tag.length(), index
					+ tag.length() + 2);
			int len = 0;
			try {
				len = Integer.parseInt(lenStr,16);
			} catch (NumberFormatException e) {
				
			}
			int end = index + tag.length() + 2 + len * 2;
			if (len != 0 && src.length() >= end) {
				try {
					value = src.substring(start, end);
				} catch (Exception e) {
					Log.e(tag, src, e);
					e.printStackTrace();
				}
			}
		}
		return value;
	}
}
