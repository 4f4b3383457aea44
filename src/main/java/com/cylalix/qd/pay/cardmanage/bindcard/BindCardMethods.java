/*
 * Helpers shared by the bind-card tasks. They derive a six-digit short CSN from a CSN, pick a
 * terminal CSN from DeviceManager.DEVICES by interaction mode and security-module version, frame a
 * security-module result into a message with fixed "02"/"03" ends and an LRC byte, and turn a 0/1
 * field-flag array into a hex bitmap. The tasks call makeBitmap while assembling a request and
 * buildData after the security module has answered.
 */
package com.cylalix.qd.pay.cardmanage.bindcard;

import com.cylalix.qd.pay.common.JsonOperation;
import com.cylalix.qd.pay.common.CommonMethods;
import com.cylalix.qd.pay.common.Utils;
import com.cylalix.qd.pay.devices.DeviceManager;

public class BindCardMethods {
	/**
	 * 根据交互模式,当前终端,SIM卡CSN来获取短CSN
	 *
	 * @param device  当前设备
	 * @param simcsn  SIM卡CSN
	 * @param headType 安全模块版本
	 */
	public static String getShortCSN(int device, String simcsn, int headType) {
		String tmpCSN = null;
		String shortCSN = null;

		// Mode 3 uses the SIM CSN as it is. Every other mode looks up a terminal CSN and shortens
		// it. If calcShortCSN throws, for example on a CSN shorter than 18 characters, the stack
		// trace is printed and null is returned.
		if (device == 3) {
			shortCSN = simcsn;    //直接使用SIM卡CSN
		} else {
			/*--获取终端CSN--*/
			if (headType == 0 && device == 1) {
				tmpCSN = DeviceManager.DEVICES.get(3).CSN;
			} else {
				tmpCSN = DeviceManager.DEVICES.get(device).CSN;
			}
			try {
				shortCSN = calcShortCSN(tmpCSN);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return shortCSN;
	}

	/**
	 * 获取CSN
	 *
	 * @param device 交互模式
	 * @param headType 安全模块版本
	 */
	public static String getTmpCSN(int device, int headType) {
		String tmpCSN = null;
		// Any mode other than 0, 1 or 2 returns null.
		if (device == 0) {
			tmpCSN = DeviceManager.DEVICES.get(0).CSN;
		} else if (device == 1) {
			if (headType == 0) {
				tmpCSN = DeviceManager.DEVICES.get(3).CSN;
			} else {
				tmpCSN = DeviceManager.DEVICES.get(1).CSN;
			}
		} else if (device == 2) {
			tmpCSN = DeviceManager.DEVICES.get(2).CSN;
		}
		return tmpCSN;
	}

	/**
	 * 由长CSN生成短csn的算法 <br/>
	 * 取前18位,以三位为一组分成 A,B,C,D,E,F六组 <br/>
	 * 分别计算每组的ASCII码的十进制的值 <br/>
	 * 然后模10 也就是取余数 <br/>
	 * 然后拼接起来的 就是6位短csn了
	 */
	public static String calcShortCSN(String CSN) {
		String part[] = new String[6];
		StringBuffer shortCSN = new StringBuffer();
		int start = 0;
		for (int i = 0; i < 6; i++) {
			// Groups are [0,3), [3,6) … [15,18), so the input needs at least 18 characters. For
			// example, "ABC" gives bytes 65+66+67=198, and 198%10 contributes the digit 8.
			part[i] = CSN.substring(start, (i + 1) * 3);
			start = (i + 1) * 3;

			int all = 0;
			// 获取每一位的ascii值
			byte[] b = part[i].getBytes();
			for (int j = 0; j < b.length; j++) {
				all += b[j];
			}
			shortCSN.append((all % 10) + "");
		}

		return shortCSN.toString();
	}

	/***
	 * 构建发送的报文
	 *
	 * @param f2 报文的F2部分
	 * @param f4 安全模块返回的数据
	 */
	public static String buildData(String f2, String f4) {
		String F1 = "02";//f1固定为02
		String F2 = f2;
		// f4 is hex, two characters per byte, so a 256-character f4 gives f4len 128.
		int f4len = f4.length() / 2;
		String F3 = CommonMethods.convertInt2String(f4len, 8);//f3为f4的长度
		String F4 = f4;//F4 为安全模块返回的计算结果
		// The LRC covers F1 through F4 only, not F6, and its single byte is hex-encoded into two
		// characters.
		String F5 = Utils.hexEncode(new byte[] {Utils.calcLRC(JsonOperation.hexToBytes(F1 + F2 + F3 + F4))});//F5为f1,f2,f3,f4的LRC校验码,转换为16进制
		String F6 = "03";//f6固定为03

		return F1 + F2 + F3 + F4 + F5 + F6;
	}

	public static String makeBitmap(byte[] bitmap) {
		// Slot 0 is dropped, so input index n marks field n. A 65-slot array yields 64 binary
		// digits, each byte appended as its decimal 0 or 1.
		byte[] realbitmap = new byte[bitmap.length - 1];
		System.arraycopy(bitmap, 1, realbitmap, 0, realbitmap.length);
		StringBuffer sbf = new StringBuffer();
		for (byte bit : realbitmap) {
			sbf.append(bit);
		}
		String bitmapHex = Utils.convertBinToHex(sbf.toString());
		realbitmap = null;
		sbf = null;
		return bitmapHex;
	}
}
