/*
 * Builds a payment request message on a worker thread and hands the resulting XML back through a
 * Handler. The constructor only stores the card, amount, account and merchant inputs.
 * doInBackground picks one of four builders by payType to fill a CUPPack, then buildXMLAndSendMSG
 * serializes the pack's DOM and posts either BUILD_XML_OK with the XML string or BUILD_XML_WRONG
 * with the caught exception. The xml field keeps the string from a successful run for callers that
 * hold the task.
 */
package com.cylalix.qd.pay.payment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cylalix.qd.pay.cardapps.CUPPack;
import com.cylalix.qd.pay.common.Log;
import com.cylalix.qd.pay.common.Utils;

import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class PayPackMsgTask extends AsyncTask {

    private static String TAG = "PayPackMsgTask";
    private Context mContext;
    private Handler mHandler;
    /**
     * Assigned only on the success path, just before the OK message is sent, so it stays empty
     * after a failed build.
     */
    public String xml = "";

    /**
     * Values for Message.what: with OK, obj is the XML string; with WRONG, obj is the exception
     * that stopped the build.
     */
    public static final int BUILD_XML_OK = 0;
    public static final int BUILD_XML_WRONG = 1;

    /**
     * Selects the builder in doInBackground: 0 balance enquiry, 1 purchase, 2 repayment, 3
     * transfer; any other value leaves the pack null.
     */
    private int payType;
    private String pswd;
    private int cardIndex;
    private int cardType;
    private int cardDevice;
    private String sum;

    /**
     * Second account number, written only by the repayment and transfer builders.
     */
    private String accountNum;
    
    /**
     * Used only by the purchase builder: empty spid, merchantId and terminalId fall back to fixed
     * values, while an empty sysProvide leaves that element unset.
     */
    private String spid;
    private String sysProvide;
    private String currentcy;
    private String merchantName;
    private String merchantCountry;
    private String merchantId;
    private String orderId;
    private String terminalId;
    
    /**
     * Only stores its arguments without checking them; nothing is built until the task is
     * executed.
     */
    public PayPackMsgTask(Context mContext, Handler handler, int payType, String pswd, int cardIndex, int cardType,
            int cardDevice, String sum, String accountNum, String spid, String sysProvide, String currentcy,
            String merchantName, String merchantCountry, String merchantId, String orderId, String terminalId) {
        super();
        this.mContext = mContext;
        mHandler = handler;
        this.payType = payType;
        this.pswd = pswd;
        this.cardIndex = cardIndex;
        this.cardType = cardType;
        this.cardDevice = cardDevice;
        this.sum = sum;

        this.accountNum = accountNum;
        this.spid = spid;
        this.sysProvide = sysProvide;
        this.currentcy = currentcy;
        this.merchantName = merchantName;
        this.merchantCountry = merchantCountry;
        this.merchantId = merchantId;
        this.orderId = orderId;
        this.terminalId = terminalId;
    }

    /**
     * Every path ends in buildXMLAndSendMSG, so each run posts exactly one message. If payType is
     * outside 0 to 3, or the purchase builder throws, pack stays null, buildXML then throws inside
     * the try and the handler gets BUILD_XML_WRONG. Returns null, so onPostExecute receives
     * nothing useful.
     */
    @Override
    protected Object doInBackground(Object... arg0) {
        // payType: 0 余额查询, 1 消费, 2 还款, 3 转账
        CUPPack pack = null;
        if (payType == 0) {
            pack = initPackRemaining();
        } else if (payType == 1) {
            // The exception is only printed here; the caller learns of it through the null pack
            // reaching buildXMLAndSendMSG.
            try {
                pack = initPackConsume();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (payType == 2) {
            pack = initPackRepayment();
        } else if (payType == 3) {
            pack = initPackTransfer();
        }
        buildXMLAndSendMSG(pack);
        return null;
    }

    /**
     * 生成报文XML并通过Handler发送结果
     */
    private void buildXMLAndSendMSG(CUPPack pack) {
        try {
            // A null pack fails right here, and that exception, like any transform error, lands in
            // the catch below.
            Document doc = pack.buildXML();
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            // A Transformer made without a stylesheet does an identity copy, writing the DOM
            // unchanged into the StringWriter.
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            Message msg = new Message();
            xml = writer.toString();
            msg.obj = xml;
            msg.what = BUILD_XML_OK;
            // sendMessage queues the message on the handler's own thread, so the receiver runs
            // there rather than on this worker thread.
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            msg.obj = e;
            msg.what = BUILD_XML_WRONG;
            mHandler.sendMessage(msg);
        }

    }

    /**
     * 余额查询
     */
    private CUPPack initPackRemaining() {
        // Balance enquiry sets only submit time, PIN, transaction type, chip type and the default
        // spid; no amount or merchant fields.
        CUPPack pack = new CUPPack();

        pack.ele004_transaction_submittime = Utils.getSubmitTime();
        pack.ele017_transaction_pin = pswd;
        pack.ele003_transaction_type_name = CUPPack.VAL003_TRANSACTION_TYPE_NAME_BALANCEENQUIRY;
        pack.ele003_transaction_type_direction = CUPPack.VAL003_TRANSACTION_TYPE_DIRECTION_APREQ;
        pack.ele037_securitychiptp = CUPPack.VAL037_SECURITYCHIPTP;
        pack.ele038_transaction_spid = CUPPack.VAL038_TRANSACTION_SPID;

        pack.cardIndex = cardIndex;
        pack.cardType = cardType;
        pack.cardDevice = cardDevice;

        return pack;
    }

    /**
     * 消费，支持指定的spid和sysProvide
     *
     * @return
     * @throws Exception
     */
    private CUPPack initPackConsume() throws Exception {
        CUPPack pack = new CUPPack();

        String submitTime = Utils.getSubmitTime();

        pack.ele004_transaction_submittime = submitTime;
        pack.ele003_transaction_type_name = CUPPack.VAL003_TRANSACTION_TYPE_NAME_PURCHASEADVICE;
        pack.ele003_transaction_type_direction = CUPPack.VAL003_TRANSACTION_TYPE_DIRECTION_APREQ;
        pack.ele037_securitychiptp = CUPPack.VAL037_SECURITYCHIPTP;
        // An empty or null spid falls back to the default constant, the same one the other
        // builders always use.
        if (!TextUtils.isEmpty(spid)) {
            pack.ele038_transaction_spid = spid;
        } else {
            pack.ele038_transaction_spid = CUPPack.VAL038_TRANSACTION_SPID;
        }
        if (!TextUtils.isEmpty(sysProvide)) {
            pack.ele040_transaction_SysProvide = sysProvide;
        }
        pack.ele017_transaction_pin = pswd;
        pack.ele011_transaction_transamout = sum;
        pack.ele012_transaction_transamout_currentcy = currentcy;
        pack.ele006_transaction_merchant_name = merchantName;
        pack.ele007_transaction_merchant_country = merchantCountry;
        // An empty merchantId is replaced by a fixed merchant id.
        if (!TextUtils.isEmpty(merchantId)) {
            pack.ele005_transaction_merchant_id = merchantId;
        } else {
            pack.ele005_transaction_merchant_id = "898420173920186";
        }
        // The order id is assigned before the check, but for an empty value the throw discards the
        // pack: orderId "" throws, doInBackground catches it, and the handler receives
        // BUILD_XML_WRONG.
        pack.ele009_transaction_order_id = orderId;
        if (TextUtils.isEmpty(orderId)) {
            throw new Exception("order id error");
        }
        // An empty terminalId gets the same fixed terminal id that repayment uses.
        if (!TextUtils.isEmpty(terminalId)) {
            pack.ele008_transaction_terminal_id = terminalId;
        } else {
            pack.ele008_transaction_terminal_id = "67109918";
        }


        pack.cardIndex = cardIndex;
        pack.cardType = cardType;
        pack.cardDevice = cardDevice;

        return pack;
    }

    /**
     * 还款
     *
     * @return
     */
    private CUPPack initPackRepayment() {
        // Repayment always uses a fixed merchant and terminal id, sends the credit card repayment
        // service info, and puts the target account in accountnumber2.
        CUPPack pack = new CUPPack();

        pack.ele004_transaction_submittime = Utils.getSubmitTime();
        pack.ele005_transaction_merchant_id = "305420173926001";
        pack.ele017_transaction_pin = pswd;
        pack.ele008_transaction_terminal_id = "67109918";
        pack.ele003_transaction_type_name = CUPPack.VAL003_TRANSACTION_TYPE_NAME_PURCHASE;
        pack.ele003_transaction_type_direction = CUPPack.VAL003_TRANSACTION_TYPE_DIRECTION_APREQ;
        pack.ele011_transaction_transamout = sum;
        pack.ele033_transaction_accountnumber2 = accountNum;
        pack.ele037_securitychiptp = CUPPack.VAL037_SECURITYCHIPTP;
        pack.ele038_transaction_spid = CUPPack.VAL038_TRANSACTION_SPID;
        pack.ele035_transaction_serviceinfo = CUPPack.VAL_CREDITCARDREPAYMENTS_SERVICEINFO;

        pack.cardIndex = cardIndex;
        pack.cardType = cardType;
        pack.cardDevice = cardDevice;

        // Only cardType 1 gets the extra dcdata element; other card types leave it unset.
        if (pack.cardType == 1) {
            pack.ele251_transaction_dcdata = "9F3602000095050000000000";
        }

        return pack;
    }

    /**
     * 转账
     */
    private CUPPack initPackTransfer() {
        // Transfer differs from repayment in its own fixed terminal id, no merchant id, and the
        // bank card transfer service info.
        CUPPack pack = new CUPPack();
        pack.ele004_transaction_submittime = Utils.getSubmitTime();
        pack.ele017_transaction_pin = pswd;
        pack.ele008_transaction_terminal_id = "0003BB01";
        pack.ele003_transaction_type_name = CUPPack.VAL003_TRANSACTION_TYPE_NAME_PURCHASE;
        pack.ele003_transaction_type_direction = CUPPack.VAL003_TRANSACTION_TYPE_DIRECTION_APREQ;
        pack.ele011_transaction_transamout = sum;
        pack.ele033_transaction_accountnumber2 = accountNum;
        pack.ele037_securitychiptp = CUPPack.VAL037_SECURITYCHIPTP;
        pack.ele038_transaction_spid = CUPPack.VAL038_TRANSACTION_SPID;
        pack.ele035_transaction_serviceinfo = CUPPack.VAL_BANKCARDTRANSFER_SERVICEINFO;

        pack.cardIndex = cardIndex;
        pack.cardType = cardType;
        pack.cardDevice = cardDevice;

        // As in repayment, dcdata is added only for cardType 1.
        if (pack.cardType == 1) {
            pack.ele251_transaction_dcdata = "9F3602000095050000000000";
        }

        return pack;
    }
}
