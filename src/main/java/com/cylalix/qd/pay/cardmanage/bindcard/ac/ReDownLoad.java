/*
 * Sends a redownload request and reports the APDU returned for binding. The fields are hex text in
 * bitmap order; unlike Query there is no MAC, and the message is only padded, encrypted under SK
 * and wrapped with exchangeKey. The reply is decrypted with SK and checked by parse8583. On
 * failure the listener gets STATUS.ERR with responseCode; on success it gets the inherited
 * APDU_BIND_CARD value with STATUS.OK.
 */
package com.cylalix.qd.pay.cardmanage.bindcard.ac;

import com.cylalix.qd.pay.common.JsonOperation;
import android.content.Context;

import com.cylalix.qd.pay.common.CommonMethods;
import com.cylalix.qd.pay.common.Log;
import com.cylalix.qd.pay.common.Utils;

public class ReDownLoad extends UPReq {

    private String CSN = null;
    /**
     * This field is static and not final, so each constructor overwrites it from params[7] for
     * every instance.
     */
    private static String APDU2_RESULT = "FFC09000";
    private final static String APDU4_RESULT = "00009000";

    protected ReDownLoad(Context context, UPReqListener _uprl,
                         String[] params) {
        super(context, _uprl, STEP_REDOWNLOAD, params);

        // params order is: SK, exchangeKey, terminal, merchant, account, CSN, field 60 tail, APDU2
        // result. Fewer than eight entries throws.
        SK = params[0];
        exchangeKey = params[1];
        terminalId = params[2];
        merchantId = params[3];
        ACCOUNT = params[4];
        CSN = params[5];
        DOWNLOAD_60_PART3 = params[6];
        APDU2_RESULT = params[7];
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
        StringBuffer cmd = new StringBuffer();
        cmd.append("9004");

        // 2.位图
        byte[] bitmap = new byte[65];

        bitmap[2] = 1;
        bitmap[3] = 1;
        bitmap[41] = 1;
        bitmap[42] = 1;
        bitmap[56] = 1;
        bitmap[60] = 1;
        bitmap[62] = 1;
        String mapStr = makeBitmap(bitmap);

        bitmap = null;

        Log.d("BankCardAddConfActivity redownload() mapStr: ", mapStr);
        cmd.append(mapStr);
        // 3.1 PAN
        Log.d("BankCardAddConfActivity redownload() ACCOUNT: ", ACCOUNT);
        // The length is written in decimal after "00": a 16-digit account gives "0016", while a
        // 9-digit one gives only "009".
        cmd.append("00" + ACCOUNT.length()
                + Utils.hexEncode(ACCOUNT.getBytes()));
        // 4.处理码
        cmd.append("900401");
        // 8.41域(终端号)
        Log.d("BankCardAddConfActivity redownload() part 41>>", Utils.hexEncode(terminalId.getBytes()));
        cmd.append(Utils.hexEncode(terminalId.getBytes()));

        // 9.42域
        Log.d("BankCardAddConfActivity redownload() part 42>>", Utils.hexEncode(merchantId.getBytes()));
        cmd.append(Utils.hexEncode(merchantId.getBytes()));
        // 56域 CSN
        Log.d("BankCardAddConfActivity redownload() tmpCSN: ", CSN);
        cmd.append(Utils.hexEncode(CSN.getBytes()));
        // 60域
        cmd.append("0019" + Utils.hexEncode("upmobile".getBytes()) + "313031"
                + DOWNLOAD_60_PART3);
        // 62域 APDU执行结果
        String cmd62 = "0004" + APDU2_RESULT + "0004" + APDU4_RESULT;
        String cmd62_len = CommonMethods.convertInt2String(cmd62.length(), 4);
        String cmd62_ascll = Utils.hexEncode(cmd62.toUpperCase().getBytes());
        Log.d("BankCardAddConfActivity redownload() 62: ", cmd62_len
                + cmd62_ascll);
        cmd.append(cmd62_len + cmd62_ascll);
        String f4 = cmd.toString();
        Log.d("BankCardAddConfActivity redownload() f4>>>: ", f4);
        // 80填充后用会话密钥SK加密
        f4 = JsonOperation.padding80(f4);
        String f4SE = MacUtils.desecb(SK, f4, 0);

        String data = buildData(exchangeKey, f4SE);
        return data;
    }

    protected void processRsp(String response) {
        if (response == null) {
            uprl.onResult(currTransType, STATUS.ERR_NET);
            return;
        }

        // The reply is framed as in Query: the first 18 and last 4 characters are removed before
        // SK decryption.
        response = response.substring(18, response.length() - 4);
        response = MacUtils.desecb(SK, response, 1);

        boolean isSuccess = parse8583(response, currTransType);

        if (!isSuccess) {
            uprl.onResult(currTransType, STATUS.ERR, responseCode);
            return;
        }
        uprl.onResult(currTransType, STATUS.OK, APDU_BIND_CARD);

    }
}
