/*
 * Reads a raw resource fully into memory in 1 KB chunks and parses the bytes, decoded as UTF-8, as
 * one JSON object.
 */
package com.cylalix.qd.pay.common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class LoadLocalJson {

	/**
	 * 读取 raw 资源中的 JSON 对象
	 */
	public static JSONObject loadJSONObject(Context context, int rawId) throws Exception {
		InputStream in = context.getResources().openRawResource(rawId);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			// Throws JSONException when the text is not a single JSON object; the finally block
			// still closes the stream.
			return new JSONObject(out.toString("UTF-8"));
		} finally {
			in.close();
		}
	}
}
