/*
 * Provides hex-string DES helpers. desecb encrypts or decrypts hex data in ECB mode with a key
 * type chosen by the key's length. calcMac XOR-folds a hex message into one 8-byte block and runs
 * two DES passes over the hex text of that block to give a 16-character MAC. Query uses both
 * helpers and ReDownLoad uses desecb.
 */
package com.cylalix.qd.pay.cardmanage.bindcard.ac;

import com.cylalix.qd.pay.common.JsonOperation;
import com.cylalix.qd.pay.common.Utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MacUtils {

    public static String calcMac(String src, String key) {
        StringBuffer sbf = new StringBuffer(src);
        // Appends '0' characters until the text is whole 8-byte blocks, for example 20 characters
        // to 32. An empty src gives partCount 0, and then depart[0] throws.
        while (sbf.length() % 16 != 0) {
            sbf.append("0");
        }
        src = sbf.toString();
        int partCount = src.length() / 16;
        byte[][] depart = new byte[partCount][];
        for (int i = 0; i < partCount; i++) {
            depart[i] = JsonOperation.hexToBytes(src.substring(i * 16, (i + 1) * 16));
        }
        // Folds every block into one by XOR; two blocks A and B give A^B.
        byte[] xorblock = depart[0];
        for (int i = 1; i < partCount; i++) {
            xorblock = Utils.xor(xorblock, depart[i]);
        }
        String HEXDECIMAL = Utils.hexEncode(xorblock);
        // The hex text of the folded block is hex-encoded again as ASCII, so front8 and back8
        // split it at 16 characters.
        byte[] ascll = HEXDECIMAL.getBytes();
        HEXDECIMAL = Utils.hexEncode(ascll);
        String front8 = HEXDECIMAL.substring(0, 16);
        String back8 = HEXDECIMAL.substring(16);
        // Encrypts the first half, XORs it with the second half, then encrypts that result. The
        // key must be 16, 32 or 48 characters, because desecb returns null for any other length.
        String front8_s = desecb(key, front8, 0);
        String tmp = Utils.hexEncode(Utils.xor(JsonOperation.hexToBytes(front8_s),
                JsonOperation.hexToBytes(back8)));
        tmp = desecb(key, tmp, 0);
        // The final hex cipher text is ASCII hex-encoded once more, and only its first 16
        // characters are returned.
        ascll = tmp.getBytes();
        HEXDECIMAL = Utils.hexEncode(ascll);

        return HEXDECIMAL.substring(0, 16);
    }

    public static String key = "YOUR_MAC_KEY_HERE";

    /**
     * Decrypts the static key field with a fixed 32-character key (3DES mode) and stores the
     * result back into key.
     */
    public static void main(String[] args) {
        String data =
        "5999275F07232CBD19CF2667F404BAE034EF3CCA30AC689338B789E99B9E3211CE226CEDA0146233D56976E43BABCA1D14CA65D14FEDDEFFDCC5A1550722B5A498E7B991C87D56FC1F687115B3DB8C35A055CE461111FFA5A5429327F011E99DBADA4AE3995DB0EB959D0A58F7AC12B4C02E2751F174F25830C3BDFC23A4F2DA";

         key = desecb("31313131313131313131313131313131",key, 1);

    }

    /**
     * Mode 0 encrypts and any other mode decrypts. With NoPadding the data must be a multiple of
     * 16 hex characters, otherwise doFinal throws and null is returned, as it also is for an
     * unsupported key length.
     */
    public static  String desecb(String key, String data, int mode) {
        try {


            int opmode = (mode == 0 ? Cipher.ENCRYPT_MODE
                    : Cipher.DECRYPT_MODE);
            SecretKeySpec keySpec = null;
            Cipher enc = null;
            // 长度为16用DES密钥；长度为32则补上前16位组成3DES密钥；长度为48直接用3DES密钥。
            if (key.length() == 16) {
                keySpec = new SecretKeySpec(JsonOperation.str2bytes(key), "DES");
                enc = Cipher.getInstance("DES/ECB/NoPadding");
            } else if (key.length() == 32) {
                keySpec = new SecretKeySpec(JsonOperation.str2bytes(key + key.substring(0,16)), "DESede");
                enc = Cipher.getInstance("DESede/ECB/NoPadding");
            } else if (key.length() == 48) {
                keySpec = new SecretKeySpec(JsonOperation.str2bytes(key), "DESede");
                enc = Cipher.getInstance("DESede/ECB/NoPadding");
            } else {
                return null;
            }
            enc.init(opmode, keySpec);
            byte[] br =enc.doFinal(JsonOperation.str2bytes(data));
            return JsonOperation.bytesToHexString(br).toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
