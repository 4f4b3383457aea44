package com.cylalix.qd.pay.devices.impl.hardware.headset;

import java.util.HashMap;

/**
 * Reads a hex TLV string with one-byte tags and one-byte lengths, in order.
 */
public class TLVTools {
	private final String src;
	private final HashMap<String, String> values = new HashMap<String, String>();

	public TLVTools(String hex) {
		src = hex;
		int pos = 0;
		while (pos + 4 <= hex.length()) {
			String tag = hex.substring(pos, pos + 2).toUpperCase();
			int len = Integer.parseInt(hex.substring(pos + 2, pos + 4), 16) * 2;
			if (pos + 4 + len > hex.length()) {
				break;
			}
			values.put(tag, hex.substring(pos + 4, pos + 4 + len));
			pos += 4 + len;
		}
	}

	/**
	 * The value of tag as hex, or null when the string has no such tag.
	 */
	public String getTLV(String tag) {
		return values.get(tag.toUpperCase());
	}

	public String getSrc() {
		return src;
	}
}
