/*
 * Formatting helpers for bank card numbers, money amounts and compact timestamps. toNormalNumber
 * and yuanToFen share the same padding and truncation rules, and yuanToFen then converts the
 * result to fen as a long.
 */
package com.cylalix.qd.pay.common;

public class FinancialMethods {

	/**
	 * 隐藏银行卡号，只保留前4位和后4位
	 * 
	 * @param num
	 *            银行卡号
	 * @return String
	 */
	public static String hideBankNum(String num) {
		// Example: "6222 0212 3456 7890" becomes 16 digits, giving 8 asterisks and
		// "6222********7890". Input of 4 to 8 characters gets no asterisks, and its first and last
		// four may overlap. Fewer than 4 characters makes substring throw.
		num = num.trim().replace(" ", "");
		final StringBuilder sb = new StringBuilder("");
		for (int i = 0; i < num.length() - 8; i++) {
			sb.append("*");
		}
		return num.substring(0, 4) + sb.toString() + num.substring(num.length() - 4, num.length());
	}

	/**
	 * 格式化银行卡号
	 * 
	 * @param cardNumber
	 * @return
	 */
	public static String formatBankNum(String cardNumber) {
		// Spaces are removed first so already grouped input is regrouped cleanly. For example,
		// "6222 02123 45" becomes "6222 0212 345".
		StringBuffer str = new StringBuffer();
		char[] cs = cardNumber.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] != ' ')
				str.append(cs[i]);
		}
		String card = str.toString();

		cs = null;
		cs = card.toCharArray();
		str = null;
		str = new StringBuffer();
		for (int i = 0; i < cs.length; i++) {
			if (i != 0 && i % 4 == 0) {
				str.append(' ');
			}
			str.append(cs[i]);
		}

		return str.toString();

	}

	/**
	 * 将金额格式化为保留两位小数的字符串
	 * 
	 * @param numString
	 *            null、""、"." 返回 "0.00"
	 * @return
	 */
	public static String toNormalNumber(String numString) {
		// Extra decimals are cut off, not rounded. For example, "12.345" gives "12.34", "5" gives
		// "5.00", "3." gives "3.00", ".5" gives "0.50" and ".567" gives "0.56".
		if (numString == null || numString.equals("") || numString.equals(".")) {
			return "0.00";

		} else {
			String formatNum = "";
			int i = numString.indexOf(".");
			int j = numString.length();
			if (i != -1) {// 有小数点
				if (i == 0) {// 小数点在首位
					if (j == i + 2) {
						formatNum = "0" + numString + "0";
					} else {
						formatNum = "0" + numString.substring(0, 3);
					}
				} else {
					if (j == i + 2) {// 小数点之后只有1位小数
						formatNum = numString + "0";
					} else if (j == i + 1) {
						formatNum = numString + "00";
					} else {
						formatNum = numString.substring(0, i + 3);// 小数点之后有两位以上小数，只取2位
					}
				}
			} else {
				formatNum = numString + ".00";
			}
			return formatNum;

		}
	}

	public static long yuanToFen(String numString) {
		if (numString == null || numString.equals("") || numString.equals(".")) {
			return 0L;

		} else {
			String formatNum = "";
			int i = numString.indexOf(".");
			int j = numString.length();
			if (i != -1) {// 有小数点
				if (i == 0) {// 小数点在首位
					if (j == i + 2) {
						formatNum = "0" + numString + "0";
					} else {
						formatNum = "0" + numString.substring(0, 3);
					}
				} else {
					if (j == i + 2) {// 小数点之后只有1位小数
						formatNum = numString + "0";
					} else if (j == i + 1) {
						formatNum = numString + "00";
					} else {
						formatNum = numString.substring(0, i + 3);// 小数点之后有两位以上小数，只取2位
					}
				}
			} else {
				formatNum = numString + ".00";
			}
			// The padded string must parse as a double, otherwise NumberFormatException is thrown.
			// For example, "0.29" times 100 is 28.999999999999996 in double arithmetic, and
			// Math.round turns it into 29.
			Double m = Double.parseDouble(formatNum);
			Double n = m * 100;
			// 四舍五入，避免浮点误差导致少一分
			return Math.round(n);
		}
	}


	/**
	 * Expects at least 14 characters laid out as year(4) month(2) day(2) hour(2) minute(2)
	 * second(2), and returns "XXXX-XX-XX XX:XX:XX". Characters past the 14th are ignored. Shorter
	 * input throws StringIndexOutOfBoundsException.
	 */
	public static String formatTime(String time){
		StringBuilder sb = new StringBuilder();
		sb.append(time.substring(0,4));
		sb.append("-");
		sb.append(time.substring(4,6));
		sb.append("-");
		sb.append(time.substring(6,8));
		sb.append(" ");
		sb.append(time.substring(8,10));
		sb.append(":");
		sb.append(time.substring(10,12));
		sb.append(":");
		sb.append(time.substring(12,14));

		return sb.toString();
	}
}
