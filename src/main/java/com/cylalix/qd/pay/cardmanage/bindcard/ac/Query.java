/*
 * Builds and sends a card query. Fields are appended as hex text in bitmap order, MAK signs them
 * with a MAC, a header is prepended, and the result is padded, encrypted under SK and wrapped by
 * buildData with exchangeKey. The reply is cut down, decrypted with SK and checked by parse8583,
 * which decides between STATUS.OK and STATUS.ERR_QUERY with responseCode. params must hold at
 * least ten entries, and CSN must be at least 18 characters long.
 */
package com.cylalix.qd.pay.cardmanage.bindcard.ac;

import com.cylalix.qd.pay.common.JsonOperation;
import android.content.Context;

import com.cylalix.qd.pay.common.CommonMethods;
import com.cylalix.qd.pay.common.Log;
import com.cylalix.qd.pay.common.Utils;

public class Query extends UPReq {

    private String track2 = null;
    private String track3 = null;
    private String CSN = null;
    private String shortCSN = null;
    private String PSW = null;

    protected Query(Context context, UPReqListener _uprl, String[] params) {
        super(context, _uprl, STEP_QUERY, params);

        // params order is: SK, exchangeKey, terminal, merchant, PIK, MAK, track2, track3, CSN,
        // PSW. Fewer than ten entries throws ArrayIndexOutOfBoundsException.
        SK = params[0];
        exchangeKey = params[1];
        terminalId = params[2];
        merchantId = params[3];
        PIK = params[4];
        MAK = params[5];
        track2 = params[6];
        track3 = params[7];
        CSN = params[8];
        PSW = params[9];
        shortCSN = calcShortCSN(CSN);
    }

    public void execute() {
        try {
            req = buildReq();
        } catch (Exception e) {
            e.printStackTrace();
            uprl.onResult(currTransType, STATUS.ERR_DATA);
            return;
        }
        sendToNet(req);
    }

    protected String buildReq() throws Exception {
        StringBuffer P0 = new StringBuffer();
        // 1.消息类型
        P0.append("0200");

        // 2.位图
        byte[] bitmap = new byte[65];

        // Each array index is a field number, so a size of 65 allows fields 1 to 64; makeBitmap
        // turns the flags into the bitmap text.
        bitmap[3] = 1;
        bitmap[11] = 1;
        bitmap[22] = 1;
        bitmap[25] = 1;
        bitmap[26] = 1;
        bitmap[35] = 1;
        // This flag must match the conditional track3 append below, or the bitmap will describe a
        // field that is absent.
        if (track3 != null && !"".equalsIgnoreCase(track3))
            bitmap[36] = 1;
        bitmap[41] = 1;
        bitmap[42] = 1;
        bitmap[49] = 1;
        bitmap[52] = 1;
        bitmap[53] = 1;
        bitmap[60] = 1;
        bitmap[62] = 1;
        bitmap[64] = 1;

        String mapStr = makeBitmap(bitmap);

        bitmap = null;

        Log.d("BankCardAddConfActivity query() mapStr: ", mapStr);
        P0.append(mapStr);
        // 3.处理码
        P0.append("310000");

        // 4.系统跟踪号(取自提交时间)
        String time = Utils.getSubmitTime();
        // Takes six characters ending one before the last; for a 14-character time this is
        // positions 7 to 12.
        P0.append(time.substring(time.length() - 7, time.length() - 1));

        // 22域 服务点输入方式码
        P0.append("0210");

        // 25域 服务点条件码
        P0.append("00");

        // 26域 服务点PIN获取码
        P0.append("06");

        // 35域 第二磁道数据
        P0.append(track2);

        // 36域 第三磁道数据(可选)
        if (track3 != null && !"".equalsIgnoreCase(track3)) {
            P0.append(track3);
        }

        // 8.41域(终端号)
        Log.d("BankCardAddConfActivity query() part 41>>", Utils.hexEncode(terminalId.getBytes()));
        // The terminal and merchant IDs are sent as the hex of their bytes.
        P0.append(Utils.hexEncode(terminalId.getBytes()));

        // 9.42域
        Log.d("BankCardAddConfActivity query() part 42>>", Utils.hexEncode(merchantId.getBytes()));
        P0.append(Utils.hexEncode(merchantId.getBytes()));

        // 9.交易货币代码
        P0.append("313536");
        // 10.52域 个人标识码
        String pan = calcPIN(track2, PSW);
        // The PIN block from calcPIN is encrypted under PIK. PIK must be 16, 32 or 48 characters,
        // or desecb returns null.
        String pinMI = MacUtils.desecb(PIK, pan, 0);
        Log.d("BindCard query() part 52>>", pinMI);
        P0.append(pinMI);
        // 11.53域 安全控制信息
        P0.append("2600000000000000");
        // 12.60域
        P0.append("0011010000010010");
        // 13.附加交易信息
        P0.append("0003" + shortCSN);
        Log.d("shortCSN", shortCSN);
        String P0Str = P0.toString();
        Log.d("BankCardAddConfActivity query() P0Str>>>: ", P0Str);
        // The MAC covers only the fields built so far, so the header inserted next lies outside
        // the MAC but inside the encryption.
        String mac = MacUtils.calcMac(P0Str, MAK);
        Log.d("BindCard query() 64>>", mac);
        // 14.64域 MAC
        P0.append(mac);
        // 报文头
        P0.insert(0, "00A86000010002602100000000");

        // 80填充
        String f4 = JsonOperation.padding80(P0.toString());
        // After padding80, one more fixed 8-byte block is appended before encryption.
        f4 = f4 + "0808080808080808";

        Log.d("BankCardAddConfActivity query() f4>>>: ", f4);
        // 用会话密钥SK加密
        String f4SE = MacUtils.desecb(SK, f4, 0);
        Log.d("BankCardAddConfActivity query() f4SE>>>: ", f4SE);
        String data = buildData(exchangeKey, f4SE);
        Log.d("BankCardAddConfActivity query() data>>>>>: ", data);
        return data;
    }

    protected void processRsp(String response) {

        if (response == null) {
            uprl.onResult(currTransType, STATUS.ERR_NET);
            return;
        }

        // Drops the first 18 and last 4 characters and decrypts the rest with SK. A reply shorter
        // than 22 characters throws.
        response = response.substring(18, response.length() - 4);
        response = MacUtils.desecb(SK, response, 1);
        boolean isSuccess = parse8583(response, currTransType);
        if (!isSuccess) {
            uprl.onResult(currTransType, STATUS.ERR_QUERY, responseCode);
        } else {
            uprl.onResult(currTransType, STATUS.OK);
        }

    }

    // 每3位字符的ASCII码之和取个位，组成6位短CSN
    private String calcShortCSN(String CSN) {
        // Takes the first 18 characters in six groups of three. Example: "123" has bytes
        // 49+50+51=150, which gives the digit 0. Bytes are signed, so a group with non-ASCII bytes
        // can give a negative sum and a digit such as "-3".
        String[] part = new String[6];
        StringBuffer shortCSN = new StringBuffer();
        int start = 0;
        for (int i = 0; i < 6; i++) {
            part[i] = CSN.substring(start, (i + 1) * 3);
            start = (i + 1) * 3;
            int all = 0;
            byte[] b = part[i].getBytes();
            for (int j = 0; j < b.length; j++) {
                all += b[j];
            }
            shortCSN.append(all % 10 + "");

        }
        return shortCSN.toString();
    }

}
