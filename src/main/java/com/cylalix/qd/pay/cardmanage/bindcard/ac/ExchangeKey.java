/*
 * Runs the key exchange step. A fresh random hex session key SK is encrypted with a fixed RSA
 * public key, hex-encoded, wrapped by buildData and sent through the inherited sendToNet.
 * processRsp then reads a status code from the reply. On success it takes a key identifier from
 * the reply and passes SK and that identifier to the listener, the same pair that Query and
 * ReDownLoad read as their first two params.
 */
package com.cylalix.qd.pay.cardmanage.bindcard.ac;

import com.cylalix.qd.pay.common.JsonOperation;
import android.content.Context;

import com.cylalix.qd.pay.common.CommonMethods;
import com.cylalix.qd.pay.common.Log;
import com.cylalix.qd.pay.common.Utils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class ExchangeKey extends UPReq {

    /**
     * Decimal text of the RSA modulus, parsed by getPublicKey.
     */
    String rsaPublicKey = "143082822918530571714503479932763586189659364216508847270790409356012007552296216394282620905630783282439950717488196814572993558184965891843234062482784785631352460539803292723751820399176810029260995854133838214999581706788184713310171662843615969662584131080098741487725272207713671161508525849647820139387";

    public ExchangeKey(Context _context, int transType, UPReqListener _uprl,
                       String... params) {
        super(_context, _uprl, transType, params);
    }

    /**
     * If building fails, the listener gets ERR_DATA and nothing is sent; otherwise the reply later
     * arrives in processRsp.
     */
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

    // 生成会话密钥SK，用RSA公钥加密后组包
    protected String buildReq() throws Exception {
        // SK is kept on the instance so processRsp can report the same key; each call replaces it
        // with a new one.
        SK = CommonMethods.yieldHexRand();
        byte[] skmi = rsa(JsonOperation.hexToBytes(SK));
        String skmiStr = Utils.hexEncode(skmi);
        // Later steps pass their exchangeKey in this position; this step passes a fixed
        // eight-digit value instead.
        String data = buildData("00000000", skmiStr);
        Log.d("BindCard exchangeKey() data>>>>>", data);
        return data;
    }

    /**
     * Does the same work as buildReq, including replacing SK, but only returns the packet and does
     * not send it.
     */
    public String getKey() throws Exception{
        SK = CommonMethods.yieldHexRand();
        byte[] skmi = rsa(JsonOperation.hexToBytes(SK));
        String skmiStr = Utils.hexEncode(skmi);
        String data = buildData("00000000", skmiStr);
        Log.d("BindCard exchangeKey() data>>>>>", data);
        return data;
    }

    protected void processRsp(String rsp) {
        if (rsp == null) {
            uprl.onResult(currTransType, STATUS.ERR_NET);
            return;
        }
        // The status is characters 18 to 21, since the substring end is exclusive; a reply shorter
        // than 22 characters throws StringIndexOutOfBoundsException here.
        String code = rsp.substring(18, 22);
        if ("3030".equals(code)) {
            // The key identifier is the eight characters at positions 2 to 9.
            exchangeKey = rsp.substring(2, 10);
            Log.d("exchangeKey", exchangeKey + "");
            uprl.onResult(currTransType, STATUS.OK, SK, exchangeKey);
        } else {
            uprl.onResult(currTransType, 3, code);
        }
    }

    PublicKey publicKey = null;

    /**
     * The public key is built on the first call and cached in publicKey. PKCS1 padding makes each
     * output as long as the modulus and different on every call.
     */
    private byte[] rsa(byte[] mingByte) throws Exception {
        if (publicKey == null) {
            publicKey = getPublicKey();
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] enBytes = cipher.doFinal(mingByte);
        return enBytes;
    }

    private PublicKey getPublicKey() throws Exception {
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(
                rsaPublicKey), new BigInteger("65537"));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(keySpec);
        return publicKey;
    }

}
