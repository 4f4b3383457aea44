/*
 * Converts text to and from an uppercase hex cipher form using the native library "acenc".
 * Encoding hex-encodes the text's bytes, pads that hex with padding80, passes the ASCII bytes of
 * the padded hex to native encodeData, and hex-encodes the result. Decoding reverses this:
 * hex-decode, native decodeData, then hex-decode the output into text. The public methods return
 * null on empty input and catch every exception, also returning null, and use type 1 when no type
 * is given.
 */
package com.cylalix.qd.encode;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;

public class EncodeUtils {

    static {
        System.loadLibrary("acenc");
    }

    public static native byte[] encodeData(byte[] data, int type, long length);

    public static native byte[] decodeData(byte[] data, int type, long length);

    /**
     * 对文本数据进行加密，判断为空不加密
     *
     * @param data 待加密文本
     * @return 加密字符串
     */
    public static String encodeDataFromText(String data) {
        return encodeDataFromText(data, 1);
    }

    /**
     * 对文本数据进行加密，判断为空不加密
     *
     * @param data 待加密文本
     * @return 加密字符串
     */
    public static String encodeDataFromText(String data, int type) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            return encode(data, type).toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String encode(String data, int type) throws Exception {
        if (data != null && !"".equals(data)) {
            // getBytes() uses the platform default charset; decode rebuilds the text with the same
            // default through new String.
            String srcStr = hexEncode(data.getBytes());
            // The native routine receives the characters of the padded hex string as bytes, not
            // the raw text bytes.
            byte[] out = encodeData(padding80(srcStr).getBytes(), type, 3675);
            String encodeStr = hexEncode(out);
            return encodeStr;
        }
        return null;
    }


    /**
     * 对文本数据进行解密，带截取功能，并捕获异常
     *
     * @param data 待解密文本
     * @return 解密字符串
     */
    public static String decodeDataToText(String data) {
        return decodeDataToText(data, 1);
    }

    /**
     * 对文本数据进行解密，带截取功能，并捕获异常
     *
     * @param data 待解密文本
     * @return 解密字符串
     */
    public static String decodeDataToText(String data, int type) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            String result = decode(data, type);
            int pos = -1;
            // new String turns bytes that are invalid in the default charset into U+FFFD. If the
            // decoded bytes still end with the 0x80 marker added by padding80, that marker becomes
            // U+FFFD under Android's UTF-8 default, so cutting at the first one drops it and the
            // zero bytes after it.
            if (result != null && (pos = result.indexOf(0xfffd)) != -1) {
                result = result.substring(0, pos);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String decode(String data, int type) throws Exception {
        int len = data.length();
        // Input shorter than 51200 hex characters is decoded in one native call; anything longer
        // is split into 50000-character chunks.
        if (len < 51200) {
            byte[] in = hexDecode(data);
            byte[] out = decodeData(in, type, 14700);
            byte[] out2 = hexDecode(new String(out));
            return new String(out2);
        } else {
            // The first 32 hex characters (16 bytes) are put in front of every chunk after the
            // first. Each later native call therefore starts with the same leading bytes as the
            // first chunk.
            String head = data.substring(0, 32);

            int sublen = 50000;
            // Example: len 120000 gives count 2 and last 20000. The loop decodes characters 0 to
            // 50000 and 50000 to 100000, and the 20000-character tail is handled after the loop.
            int count = len / (sublen);
            int last = len % (sublen);

            StringBuffer sbf = new StringBuffer(1024);
            String subdata = null;
            byte[] in;
            byte[] out;
            byte[] out2;
            String outStr = null;
            // 前count 组，每组50000字节
            for (int i = 0; i < count; i++) {
                subdata = data.substring(i * sublen, (i + 1) * sublen);

                if (i == 0)
                    in = hexDecode(subdata);
                else
                    in = hexDecode(head + subdata);
                out = decodeData(in, type, 14700);
                outStr = new String(out);
                out2 = hexDecode(outStr);

                // Decoded chunks are appended in input order, so the result is their plain
                // concatenation.
                sbf.append(new String(out2));
                in = null;
                out = null;
                out2 = null;
                outStr = null;

            }
            // 最后一段不足50000字节的
            if (last != 0) {
                subdata = data.substring(count * sublen);
                in = hexDecode(head + subdata);
                out = decodeData(in, type, 14700);
                outStr = new String(out);
                out2 = hexDecode(outStr);

                sbf.append(new String(out2));
            }
            return sbf.toString();
        }
    }

    private static String padding80(String data) {
        // padlen is 8 minus (byte count mod 8), so it is always between 1 and 8. The hex gets "80"
        // followed by padlen-1 zero bytes, which brings it to a multiple of 8 bytes. Example: 5
        // bytes (10 hex chars) gives padlen 3 and appends "800000"; 8 bytes gives padlen 8, a
        // whole extra block.
        int padlen = 8 - (data.length() / 2) % 8;
        String padstr = "";
        for (int i = 0; i < padlen - 1; i++) {
            padstr += "00";
        }
        data = data + "80" + padstr;
        return data;
    }

    private static byte[] hexDecode(String data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Expects an even-length string of hex digits. An odd length throws
        // StringIndexOutOfBoundsException and a non-hex pair throws NumberFormatException; the
        // public callers catch both.
        for (int i = 0; i < data.length(); i += 2) {
            String onebyte = data.substring(i, i + 2);
            int b = Integer.parseInt(onebyte, 16) & 0xff;
            out.write(b);
        }
        return out.toByteArray();
    }

    private static String hexEncode(byte[] data) {
        // A null array gives an empty string instead of throwing.
        if (data == null) {
            return "";
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xff makes negative bytes positive, and a single digit gets a leading
            // zero, so each byte always becomes exactly two characters.
            String tmp = Integer.toHexString(data[i] & 0xff);
            if (tmp.length() < 2) {
                buffer.append('0');
            }
            buffer.append(tmp);
        }

        String retStr = buffer.toString().toUpperCase();
        return retStr;
    }
}
