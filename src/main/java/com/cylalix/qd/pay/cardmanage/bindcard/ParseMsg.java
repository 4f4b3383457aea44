/*
 * Walks a hex-encoded 8583 reply field by field and pulls out the values that the later
 * card-binding steps need. The request type decides where the bitmap sits and how some length
 * prefixes are read. Each set bit becomes a "*n*;" marker, and the fields are then read in
 * ascending order, each one starting where the previous one ended. Results go into public static
 * fields shared by every instance and caller, so each parse overwrites earlier values. A parse
 * that returns false partway through can leave some of them updated and others stale. The method
 * returns false on a non-success response code or a failed key check value, and no later field is
 * read after that.
 */
package com.cylalix.qd.pay.cardmanage.bindcard;

import com.cylalix.qd.pay.cardmanage.bindcard.ac.MacUtils;
import com.cylalix.qd.pay.common.JsonOperation;
import android.content.Context;

import com.cylalix.qd.pay.common.Log;
import com.cylalix.qd.pay.common.ResourceUtils;
import com.cylalix.qd.pay.common.Utils;

/**
 * 8583报文解析工具
 */
public class ParseMsg {
    /**
     * Set only for a query (type 1) reply that carries field 2. For download types field 2 is
     * skipped and this keeps its previous value.
     */
    public static String ACCOUNT; //主账号
    /**
     * Set only by a download (type 2) reply. It holds 16 hex characters taken from field 60.
     */
    public static String DOWNLOAD_60_PART3; // 下载时60域的第三部分
    /**
     * This and the next two APDU fields are filled only by a download (type 2) reply, from fixed
     * slices of field 61.
     */
    public static String APDU1; // APDU指令1
    public static String APDU2; // APDU指令2
    public static String APDU3; // APDU指令3
    public static String APDU2_RESULT;
    /**
     * Set only by a re-download (type 3) reply that carries field 61.
     */
    public static String APDU_BIND_CARD; // 再次下载时61域中的绑卡APDU
    /**
     * Assigned only after the decrypted key's check value matches. A failed check leaves the
     * previous key in place.
     */
    public static String PIK; // 解密并校验通过的PIK
    public static String MAK; // 解密并校验通过的MAK
    /**
     * Written only when field 39 is present and not success. It is never cleared on a successful
     * parse, so it can still hold an earlier failure's code.
     */
    public static String responseCode; //报文返回错误码

    /**
     * Used only to look up the failure message strings by resource name.
     */
    private Context mContext;

    public ParseMsg(Context _mContext) {
        mContext = _mContext;
    }

    /**
     * 按位元表逐域解析16进制形式的8583报文
     *
     * @param decodeF4 16进制报文
     * @param type     0签到、1查询、2下载、3再次下载
     * @param pinKey   用于解密62域密钥的密钥
     * @return 应答码非成功或密钥校验失败时返回false
     */
    public boolean parse8583(String decodeF4, int type, String pinKey) {

        // A type outside 0..3 leaves method and msg empty and also matches neither bitmap branch
        // below, so no bitmap offset is chosen.
        String method = "";
        String msg = "";
        switch (type) {
            case 0:
                method = "checkin()";
                msg = mContext.getString(ResourceUtils.getResourceId(ResourceUtils.packageNameWithR, "string", "checkin_fail"));
                break;
            case 1:
                method = "query()";
                msg = mContext.getString(ResourceUtils.getResourceId(ResourceUtils.packageNameWithR, "string", "query_fail"));
                break;
            case 2:
                method = "download()";
                msg = mContext.getString(ResourceUtils.getResourceId(ResourceUtils.packageNameWithR, "string", "download_fail"));
                break;
            case 3:
                method = "redownload()";
                msg = mContext.getString(ResourceUtils.getResourceId(ResourceUtils.packageNameWithR, "string", "redownload_fail"));
                break;
            default:
                break;
        }
        // Every log line in this parse is prefixed with this tag so that output from the four
        // request types can be told apart.
        String tag = " parse8583() " + method;

        /**
         * 解析位元表
         * 签到、查询时位元表在第30-46个字符
         * 下载、再次下载时在第4-20个字符
         */
        String bitMapStr = "";
        // Offsets are in hex characters, two per byte. For types 0/1 a 26-character header plus 4
        // more characters come first, giving 30. For types 2/3 only the 4 characters come first.
        // Both cases read 16 characters, which is a 64-bit bitmap.
        if (type == 0 || type == 1) {
            bitMapStr = decodeF4.substring(30, 46);
        } else if (type == 2 || type == 3) {
            bitMapStr = decodeF4.substring(4, 20);
        }
        Log.e(tag, "位元表: " + bitMapStr);
        // 转为二进制
        String bin = Utils.convertHexToBin(bitMapStr);
        Log.e(tag + " bin>>>: ", bin);
        String posStr = "";
        // 遍历bin，取出每一位的值
        for (int i = 0; i < bin.length(); i++) {
            String mark = bin.substring(i, i + 1);
            Log.e(tag + " mark>>>: ", mark);
            if (mark.equals("1")) {
                posStr = posStr + "*" + (i + 1) + "*" + ";";
            }
        }
        Log.e(tag + " posStr>>>: ", posStr);

        // For types 0/1 every field start is shifted past the 26-character header. For types 2/3
        // the header is absent, so field 2 starts right after the bitmap at character 20.
        int TPDULen = 26;
        if (type == 2 || type == 3) {
            TPDULen = 0;
        }
        /**
         * 解析2域:
         * 查询时长度位占1字节，奇数长度补齐为偶数
         */
        int res2len = 0;
        // Defaults to the start of field 2, so when field 2 is absent the next field is read from
        // that same position.
        int res2end = 20 + TPDULen;
        if (posStr.contains("*2*") && type == 1) {
            // The two-character prefix is parsed as decimal digits, not as hex, and it counts
            // digits, which are packed two per byte. Example: "19" means 19 digits, so 20
            // characters are read and ACCOUNT keeps the first 19.
            res2len = Integer.parseInt(decodeF4.substring(20 + TPDULen, 20 + TPDULen + 2));
            Log.e(tag, "2域长度位: " + decodeF4.substring(20 + TPDULen, 20 + TPDULen + 2));
            int res2len_copy = res2len;
            res2len = res2len % 2 == 0 ? res2len : (res2len + 1);
            Log.e(tag, "2域长度: " + res2len);
            String res2 = decodeF4.substring(20 + TPDULen + 2, 20 + TPDULen + 2 + res2len);
            Log.e(tag, "2域主帐号: " + res2);
            if (res2len_copy % 2 != 0)
                ACCOUNT = res2.substring(0, res2len_copy);
            else
                ACCOUNT = res2;

            Log.e(tag, "2域主帐号ACCOUNT: " + ACCOUNT);
            res2end = 20 + TPDULen + 2 + res2len;
        } else if (posStr.contains("*2*") && ((type == 2) || (type == 3))) {
            /**
             * 下载、再次下载时长度位占2字节，长度按字节计
             */
            res2len = Integer.parseInt(decodeF4.substring(20 + TPDULen, 20 + TPDULen + 4));
            Log.e(tag, "2域长度位: " + decodeF4.substring(20 + TPDULen, 20 + TPDULen + 4));
            // Here the four-character prefix counts bytes, so it is doubled to get hex characters.
            // Example: "0010" means 10 bytes, which is 20 characters. The value is only logged.
            res2len = res2len * 2;
            Log.e(tag, "2域长度: " + res2len);
            String res2 = decodeF4.substring(20 + TPDULen + 4, 20 + TPDULen + 4 + res2len);
            Log.e(tag, "2域主帐号: " + res2);
            res2end = 20 + TPDULen + 4 + res2len;
        }
        Log.e(tag + " res2end>>>: ", res2end + "");

        /**
         * 解析3域:
         * 3域交易处理码占3字节
         */
        int res3len = 0;
        if (posStr.contains("*3*")) {
            res3len = 6;
            String res3 = decodeF4.substring(res2end, res2end + 6);
            Log.e(tag, "3域交易处理码: " + res3);

        }
        // When field 3 is absent its length stays 0 and the cursor passes unchanged to field 11.
        // Every fixed-length field below follows the same pattern, with the length in characters
        // always twice the byte count.
        int res3end = res2end + res3len;
        Log.e(tag + " res3end>>>: ", res3end + "");

        /**
         * 解析11域:
         * 11域受卡方系统跟踪号占3字节
         */
        int res11len = 0;
        if (posStr.contains("*11*")) {
            res11len = 6;
            String res11 = decodeF4.substring(res3end, res3end + 6);
            Log.e(tag, "11域受卡方系统跟踪号: " + res11);
        }
        int res11end = res3end + res11len;
        Log.e(tag + " res11end>>>: ", res11end + "");

        /**
         * 解析12域:
         * 12域受卡方所在地时间占3字节
         */
        int res12len = 0;
        if (posStr.contains("*12*")) {
            res12len = 6;
            String res12 = decodeF4.substring(res11end, res11end + 6);
            Log.e(tag, "12域受卡方所在地时间: " + res12);
        }
        int res12end = res11end + res12len;
        Log.e(tag + " res12end>>>: ", res12end + "");

        /**
         * 解析13域:
         * 13域受卡方所在地日期占2字节
         */
        int res13len = 0;
        if (posStr.contains("*13*")) {
            res13len = 4;
            String res13 = decodeF4.substring(res12end, res12end + 4);
            Log.e(tag, "13域受卡方所在地日期: " + res13);
        }
        int res13end = res12end + res13len;
        Log.e(tag + " res13end>>>: ", res13end + "");

        /**
         * 解析14域:
         * 14域卡有效期占2字节
         */
        int res14len = 0;
        if (posStr.contains("*14*")) {
            res14len = 4;
            String res14 = decodeF4.substring(res13end, res13end + 4);
            Log.e(tag, "14域卡有效期: " + res14);
        }
        int res14end = res13end + res14len;
        Log.e(tag + " res14end>>>: ", res14end + "");

        /**
         * 解析25域:
         * 25域服务点条件码 占1字节
         */
        int res25len = 0;
        if (posStr.contains("*25*")) {
            res25len = 2;
            String res25 = decodeF4.substring(res14end, res14end + 2);
            Log.e(tag, "25域服务点条件码: " + res25);
        }
        int res25end = res14end + res25len;
        Log.e(tag + " res25end>>>: ", res25end + "");

        /**
         * 解析32域:
         * 长度位占1字节，奇数长度补齐为偶数
         */
        int res32len = 0;
        int res32end = res25end;
        if (posStr.contains("*32*")) {
            // Read the same way as field 2 in a query: a digit count that is rounded up to an even
            // number of characters.
            res32len = Integer.parseInt(decodeF4.substring(res25end, res25end + 2));
            Log.e(tag, "32域长度位: " + decodeF4.substring(res25end, res25end + 2));
            res32len = res32len % 2 == 0 ? res32len : (res32len + 1);
            Log.e(tag, "32域长度: " + res32len);
            String res32 = decodeF4.substring(res25end + 2, res25end + 2 + res32len);
            Log.e(tag, "32域受理方标识码: " + res32);
            res32end = res25end + 2 + res32len;
        }
        Log.e(tag + " res32end>>>: ", res32end + "");

        /**
         * 解析37域:
         * 37域 检索参考号占12字节
         */
        int res37len = 0;
        if (posStr.contains("*37*")) {
            res37len = 24;
            String res37 = decodeF4.substring(res32end, res32end + 24);
            Log.e(tag, "37域 检索参考号: " + res37);
        }
        int res37end = res32end + res37len;
        Log.e(tag + " res37end>>>: ", res37end + "");

        /**
         * 解析39域:
         * 应答码占2字节，非“00”时返回false
         */
        int res39len = 0;
        // When field 39 is absent no response check happens and parsing goes on as if it had
        // succeeded.
        if (posStr.contains("*39*")) {
            res39len = 4;
            String res39 = decodeF4.substring(res37end, res37end + 4);
            Log.e(tag, "39域应答码: " + res39);
            // The comparison is made on the raw hex characters. Any other value stops the parse
            // here, so fields 60 to 62 are not read and APDUs and keys from an earlier parse
            // remain in the static fields.
            if (!res39.equals("3030")) {
                /**
                 * 将该域的16进制ASCII码转为对应的字符串，如“3030”转为“00”
                 */
                responseCode = new String(JsonOperation.hexToBytes(res39));
                Log.e("ParseMsg", "responseCode: " + responseCode);
                return false;
            }
        }
        int res39end = res37end + res39len;
        Log.e(tag + " res39end>>>: ", res39end + "");

        /**
         * 解析41域:
         * 41域 受卡机终端标识码占8字节
         */
        int res41len = 0;
        if (posStr.contains("*41*")) {
            res41len = 16;
            String res41 = decodeF4.substring(res39end, res39end + 16);
            Log.e(tag, "41域受卡机终端标识码: " + res41);
        }
        int res41end = res39end + res41len;
        Log.e(tag + " res41end>>>: ", res41end + "");

        /**
         * 解析42域:
         * 42域 受卡方标识码占15字节
         */
        int res42len = 0;
        if (posStr.contains("*42*")) {
            res42len = 30;
            String res42 = decodeF4.substring(res41end, res41end + 30);
            Log.e(tag, "42域受卡方标识码: " + res42);
        }
        int res42end = res41end + res42len;
        Log.e(tag + " res42end>>>: ", res42end + "");

        /**
         * 解析44域:
         * 长度位占1字节，长度按字节计
         */
        int res44len = 0;
        int res44end = res42end;
        if (posStr.contains("*44*")) {
            // A two-character prefix counting bytes, doubled to get characters. Example: "05"
            // means 10 characters of data.
            res44len = Integer.parseInt(decodeF4.substring(res42end, res42end + 2));
            Log.e(tag, "44域长度位: " + decodeF4.substring(res42end, res42end + 2));
            res44len = res44len * 2;
            Log.e(tag, "44域长度: " + res44len);
            String res44 = decodeF4.substring(res42end + 2, res42end + 2 + res44len);
            Log.e(tag, "44域附加响应数据: " + res44);
            res44end = res42end + 2 + res44len;
        }
        Log.e(tag + " res44end>>>: ", res44end + "");

        /**
         * 解析49域:
         * 49域 交易货币代码占3字节
         */
        int res49len = 0;
        if (posStr.contains("*49*")) {
            res49len = 6;
            String res49 = decodeF4.substring(res44end, res44end + 6);
            Log.e(tag, "49域交易货币代码: " + res49);
        }
        int res49end = res44end + res49len;
        Log.e(tag + " res49end>>>: ", res49end + "");

        /**
         * 解析53域:
         * 53域 安全控制信息占8字节
         */
        int res53len = 0;
        if (posStr.contains("*53*")) {
            res53len = 16;
            String res53 = decodeF4.substring(res49end, res49end + 16);
            Log.e(tag, "53域安全控制信息: " + res53);
        }
        int res53end = res49end + res53len;
        Log.e(tag + " res53end>>>: ", res53end + "");

        /**
         * 解析54域:
         * 长度位占2字节，长度按字节计
         */
        int res54len = 0;
        int res54end = res53end;
        if (posStr.contains("*54*")) {
            // A four-character byte count, unlike the two-character prefix of field 44.
            res54len = Integer.parseInt(decodeF4.substring(res53end, res53end + 4));
            Log.e(tag, "54域长度位: " + decodeF4.substring(res53end, res53end + 4));
            res54len = res54len * 2;
            Log.e(tag, "54域长度: " + res54len);
            String res54 = decodeF4.substring(res53end + 4, res53end + 4 + res54len);
            Log.e(tag, "54域  附加金额: " + res54);
            res54end = res53end + 4 + res54len;
        }
        Log.e(tag + " res54end>>>: ", res54end + "");

        /**
         * 查询、签到解析60域
         * 长度位占2字节，奇数长度补齐为偶数
         */
        int res60len = 0;
        int res60end = res54end;
        // For types 0/1 the prefix counts digits and is rounded up to an even number. For types
        // 2/3 it counts bytes and is doubled. Example: a prefix of "0011" gives 12 characters for
        // type 0 and 22 characters for type 2.
        if (posStr.contains("*60*") && (type == 0 || type == 1)) {
            res60len = Integer.parseInt(decodeF4.substring(res54end, res54end + 4));
            Log.e(tag, "60域长度位: " + decodeF4.substring(res54end, res54end + 4));
            res60len = res60len % 2 == 0 ? res60len : (res60len + 1);
            Log.e(tag, "60域长度: " + res60len);
            String res60 = decodeF4.substring(res54end + 4, res54end + 4 + res60len);
            Log.e(tag, "60域自定义域: " + res60);
        } else if (posStr.contains("*60*") && ((type == 2) || (type == 3))) {
            /**
             * 下载、再次下载时长度位占2字节，长度按字节计
             */
            res60len = Integer.parseInt(decodeF4.substring(res54end, res54end + 4));
            Log.e(tag, "60域长度位: " + decodeF4.substring(res54end, res54end + 4));
            res60len = res60len * 2;
            Log.e(tag, "60域长度: " + res60len);
            String res60 = decodeF4.substring(res54end + 4, res54end + 4 + res60len);
            Log.e(tag, "60域服务请求域: " + res60);
            // 下载时拆分出三部分，保存第三部分
            if (type == 2) {
                // The value is split into slices of 16, 6 and 16 characters, and only the last
                // slice is kept. The value must be at least 38 characters long, or substring
                // throws StringIndexOutOfBoundsException.
                String res60_1 = res60.substring(0, 16);
                Log.e(tag, "60域服务请求域part1: " + res60_1);
                String res60_2 = res60.substring(16, 22);
                Log.e(tag, "60域服务请求域part2: " + res60_2);
                String res60_3 = res60.substring(22, 38);
                Log.e(tag, "60域服务请求域part1: " + res60_3);
                DOWNLOAD_60_PART3 = res60_3;
            }
        }
        // The end of field 60 is set in one place for both branches, after the length has been
        // turned into hex characters.
        if (posStr.contains("*60*")) {
            res60end = res54end + 4 + res60len;
        }
        Log.e(tag + " res60end>>>: ", res60end + "");

        /**
         * 解析61域:
         * 长度位占2字节，长度按字节计
         * 下载时取出三条APDU，再次下载时取出绑卡APDU
         */
        int res61len = 0;
        int res61end = res60end;
        if (posStr.contains("*61*")) {
            res61len = Integer.parseInt(decodeF4.substring(res60end, res60end + 4));
            Log.e(tag, "61域长度位: " + decodeF4.substring(res60end, res60end + 4));
            res61len = res61len * 2;
            Log.e(tag, "61域长度: " + res61len);
            String res61 = decodeF4.substring(res60end + 4, res60end + 4 + res61len);
            Log.e(tag, "61域服务响应数据域: " + res61);
            // APDU1 takes characters 6 to 46 (20 bytes), APDU2 takes characters 50 to 60 and APDU3
            // takes characters 64 to 94. The 6-character lead and the 4-character gaps between
            // slices are not kept. The value must be at least 94 characters long.
            if (type == 2) {
                String res61_1 = res61.substring(6, 46);
                Log.e(tag, "61域服务响应数据域part1: " + res61_1);
                APDU1 = res61_1;
                String res61_2 = res61.substring(50, 60);
                Log.e(tag, "61域服务响应数据域part2: " + res61_2);
                APDU2 = res61_2;
                // Keeps the first 9 characters and replaces the 10th with "2". Example:
                // "0011223344" becomes "0011223342".
                APDU2 = APDU2.substring(0, 9) + "2";
                Log.e(tag, "61域服务响应数据域APDU2: " + APDU2);
                String res61_3 = res61.substring(64, 94);
                Log.e(tag, "61域服务响应数据域part1: " + res61_3);
                APDU3 = res61_3;
            } else if (type == 3) {
                // Everything after the first byte, which is the first two characters, is taken as
                // the binding APDU.
                APDU_BIND_CARD = res61.substring(2);
                Log.e(tag, "61域服务响应数据域APDU_BIND_CARD: " + APDU_BIND_CARD);
            }
            res61end = res60end + 4 + res61len;
        }
        Log.e(tag + " res61end>>>: ", res61end + "");

        /**
         * 解析62域:
         * 长度位占2字节，长度按字节计
         */
        int res62len = 0;
        int res62end = res61end;
        if (posStr.contains("*62*")) {
            res62len = Integer.parseInt(decodeF4.substring(res61end, res61end + 4));
            Log.e(tag, "62域长度位: " + decodeF4.substring(res61end, res61end + 4));
            res62len = res62len * 2;
            Log.e(tag, "62域长度: " + res62len);
            String res62 = decodeF4.substring(res61end + 4, res61end + 4 + res62len);
            Log.e(tag, "62域终端密钥: " + res62);
            /**
             * 按长度80或48解出PIK、MAK，并用校验值验证
             */
            if (res62len == 80) {
                // PIK
                // pin密文
                String pinMiContent = res62.substring(0, 32);
                Log.e(tag, "pinMiContent: " + pinMiContent);
                // pin明文
                String pinMingContent = MacUtils.desecb(pinKey, pinMiContent, 1);
                // 用pin明文对全0数据计算校验值
                String pinResultRe = MacUtils.desecb(pinMingContent, "00000000000000000000000000000000", 0);
                Log.e(tag, "pinResultRe: " + pinResultRe);
                // pin校验值
                String pinCheckValue = res62.substring(32, 40);
                Log.e(tag, "pinCheckValue: " + pinCheckValue);
                Log.e(tag, "pinResultRe.substring(0, 8): " + pinResultRe.substring(0, 8));
                // The check value is the first 8 hex characters (4 bytes) of the zero block
                // encrypted under the decrypted key. PIK is stored before the MAK check, so a MAK
                // mismatch returns false with the new PIK already stored.
                if (pinResultRe.substring(0, 8).equals(pinCheckValue)) {
                    PIK = pinMingContent;
                } else {
                    return false;
                }
                // MAK
                // mac密文
                String macMiContent = res62.substring(40, 56);
                Log.e(tag, "macMiContent: " + macMiContent);
                // mac明文
                String macMingContent = MacUtils.desecb(pinKey, macMiContent, 1);
                // 用mac明文对8字节全0数据计算校验值
                String macResultRe = MacUtils.desecb(macMingContent, "0000000000000000", 0);
                Log.e(tag, "macResultRe: " + macResultRe);
                // mac校验值
                String macCheckValue = res62.substring(72, 80);
                Log.e(tag, "macCheckValue: " + macCheckValue);
                Log.e(tag, "macResultRe.substring(0, 8): " + macResultRe.substring(0, 8));
                if (macResultRe.substring(0, 8).equals(macCheckValue)) {
                    MAK = macMingContent;
                } else {
                    return false;
                }
            } else if (res62len == 48) {
                // PIK
                // pin密文
                String pinMiContent = res62.substring(0, 16);
                Log.e(tag, "pinMiContent: " + pinMiContent);
                // pin明文
                String pinMingContent = MacUtils.desecb(pinKey, pinMiContent, 1);
                // 用pin明文对8字节全0数据计算校验值
                String pinResultRe = MacUtils.desecb(pinMingContent, "0000000000000000", 0);
                Log.e(tag, "pinResultRe: " + pinResultRe);
                // pin校验值
                String pinCheckValue = res62.substring(16, 24);
                Log.e(tag, "pinCheckValue: " + pinCheckValue);
                Log.e(tag, "pinResultRe.substring(0, 8): " + pinResultRe.substring(0, 8));
                if (pinResultRe.substring(0, 8).equals(pinCheckValue)) {
                    PIK = pinMingContent;
                } else {
                    return false;
                }
                // mac密文
                String macMiContent = res62.substring(24, 40);
                Log.e(tag, "macMiContent: " + macMiContent);
                // mac明文
                String macMingContent = MacUtils.desecb(pinKey, macMiContent, 1);
                // 用mac明文对8字节全0数据计算校验值
                String macResultRe = MacUtils.desecb(macMingContent, "0000000000000000", 0);
                Log.e(tag, "macResultRe: " + macResultRe);
                // mac校验值
                String macCheckValue = res62.substring(40, 48);
                Log.e(tag, "macCheckValue: " + macCheckValue);
                Log.e(tag, "macResultRe.substring(0, 8): " + macResultRe.substring(0, 8));
                if (macResultRe.substring(0, 8).equals(macCheckValue)) {
                    MAK = macMingContent;
                } else {
                    return false;
                }
            }
            // The cursor moves past field 62 only when both checks have passed, because each
            // mismatch returns before this line.
            res62end = res61end + 4 + res62len;
        }
        Log.e(tag + " res62end>>>: ", res62end + "");

        /**
         * 64域解析
         * 64域MAC占用8字节
         */
        if (posStr.contains("*64*")) {
            // The 16-character value is logged and not compared with anything.
            String res64 = decodeF4.substring(res62end, res62end + 16);
            Log.e(tag, "64域MAC: " + res64);
        }

        // Reaching this line means that field 39 was success or absent, and that any field 62 of
        // length 80 or 48 passed both key check values.
        return true;
    }

}
