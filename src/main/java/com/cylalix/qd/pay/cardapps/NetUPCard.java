/*
 * Carries out card operations by posting each one over HTTP to ApplicationUrl.NetUpcardURL: PIN
 * and data encryption, MAC calculation, reading card entries, binding, naming and cancelling.
 * Every public method puts ICDevice.SN and its own arguments into a map. requestHttp turns that
 * map into JSON, encrypts it into ACTION_INFO next to ACTION_NAME, sends it through netProcess,
 * and parses the reply. requestHttpWithCode turns the reply's ACTION_RETURN_CODE into a
 * four-character status word, while requestHttpWithValue decrypts ACTION_INFO and returns one
 * named field. Card details fetched by getBankCardInfo are cached per timestamp, so the name,
 * number, track and key getters can share one request.
 */
package com.cylalix.qd.pay.cardapps;

import android.text.TextUtils;

import com.cylalix.qd.encode.EncodeUtils;
import com.cylalix.qd.pay.common.ApplicationUrl;
import com.cylalix.qd.pay.common.JsonOperation;
import com.cylalix.qd.pay.common.Log;
import com.cylalix.qd.pay.common.Utils;
import com.cylalix.qd.pay.devices.impl.ICDevice;
import com.cylalix.qd.pay.info.BankCardInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONException;
import org.json.JSONObject;

public class NetUPCard {
    private static final String TAG = "NetUPCard";

    private static NetUPCard INSTANCE = null;
    /**
     * Server code for success. requestHttpWithCode reports it as 9000, and requestHttpWithValue
     * only reads ACTION_INFO when the reply carries it.
     */
    private static final String OK = "000000";

    protected NetUPCard() {
    }

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static NetUPCard getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NetUPCard();
        }
        return INSTANCE;
    }

    public synchronized String encryptPIN(String pin, String timestamp) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("SN", ICDevice.SN);
        map.put("PIN", pin);
        map.put("TIMESTAMP", timestamp);
        // Returns the PINVALUE field of the decrypted reply, or null when the request fails or the
        // return code is not OK.
        return requestHttpWithValue(map, "ENCRYPTPIN", "PINVALUE");
    }

    public String changePIN(String oldPwd, String newPwd) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("SN", ICDevice.SN);
        map.put("OLDPWD", oldPwd);
        map.put("NEWPWD", newPwd);
        return requestHttpWithCode(map, "CHANGEPIN");
    }

    public String unlock(String key) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("SN", ICDevice.SN);
        map.put("KEY", key);
        return requestHttpWithCode(map, "UNLOCK");
    }

    public synchronized String encryptMsg(String msg, String timestamp) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("SN", ICDevice.SN);
        map.put("DATA", msg);
        map.put("TIMESTAMP", timestamp);
        return requestHttpWithValue(map, "ENCRYPTDATA", "DATAVALUE");
    }

    public synchronized String getCardHolderInfo() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("SN", ICDevice.SN);
        return requestHttpWithValue(map, "CARDHOLDERINFO", "CARDHOLDERINFO");
    }

    public synchronized String getCardSerialNumber() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("SN", ICDevice.SN);
        return requestHttpWithValue(map, "CARDCSN", "CSN");
    }

    public synchronized String getMainKey() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("SN", ICDevice.SN);
        return requestHttpWithValue(map, "CARDMK", "MAINKEY");
    }

    public synchronized char[] getBankCardFileEntry() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("SN", ICDevice.SN);
        // POSSTR is passed through Utils.convertHexToBin and handed back as a char array; apduExe
        // turns it back with Utils.convertBinToHex.
        String result = requestHttpWithValue(map, "CARDPOS", "POSSTR");
        if (result != null) {
            String bin = Utils.convertHexToBin(result);
            return bin.toCharArray();
        }
        return null;
    }

    /**
     * Keyed by the caller's timestamp. Because this is a WeakHashMap, an entry can disappear once
     * no other code holds the key string, and the getters then request the card again.
     */
    private WeakHashMap<String, BankCardInfo> bankCardInfos = new WeakHashMap<String, BankCardInfo>();

    public synchronized String getBankCardInfo(int cardIndex, String timestamp) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("SN", ICDevice.SN);
        // cardIndex is sent unchanged here, whereas updateCardName and cancelCard send cardIndex +
        // 1 as SAVEINDEX.
        map.put("CARDINDEX", cardIndex + "");
        map.put("TIMESTAMP", timestamp + "");
        JSONObject result = requestHttp(map, "CARDINFOBYINDEX");
        if (result != null) {

            String actionCode = result.optString("ACTION_RETURN_CODE");
            if (OK.equals(actionCode)) {
                // If ACTION_INFO decrypts to an empty string, result stays the outer reply and the
                // card fields are read from it instead.
                String actionInfoStr = EncodeUtils.decodeDataToText(result.optString("ACTION_INFO"));
                if (!TextUtils.isEmpty(actionInfoStr)) {
                    result = JsonOperation.stringToJSONObject(actionInfoStr);
                }
                if (result != null) {
                    String all = result.optString("ALLDATA");
                    String cardName = result.optString("CARDNAME");
                    String cardNum = result.optString("CARDNO");
                    String track2 = result.optString("TRACK2");
                    String track3 = result.optString("TRACK3");
                    String dymKey = result.optString("DYMKEY");
                    // optString gives an empty string for a missing key. So whenever the reply
                    // parses, an entry is cached, possibly holding empty fields, and ALLDATA is
                    // returned.
                    if (cardNum != null && cardName != null && track2 != null && track3 != null && dymKey != null) {
                        BankCardInfo bci = new BankCardInfo(cardName, cardNum, track2, track3, null, dymKey);

                        bankCardInfos.put(timestamp, bci);
                        return all;
                    }
                }
            }
        }
        return null;

    }

    public synchronized String getCardName(int cardIndex, String timestamp) {
        // Checks the cache first. On a miss it runs getBankCardInfo with the same index and
        // timestamp and reads the cache again, returning null if that request stored nothing.
        // getCardNum, getTrack2Data and getDynamicKeyData follow the same path.
        BankCardInfo bci = bankCardInfos.get(timestamp);
        if (bci == null) {
            getBankCardInfo(cardIndex, timestamp);
            bci = bankCardInfos.get(timestamp);
            if (bci == null) {
                return null;
            }
        }
        return bci.getCardName();
    }

    public synchronized String verify(String sdPwd) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("SN", ICDevice.SN);
        map.put("PASSWD", sdPwd);
        return requestHttpWithCode(map, "VERIFY");
    }

    public synchronized String updateCardName(String pwd, int cardIndex, String accountname) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("SN", ICDevice.SN);
        map.put("PASSWD", pwd);
        map.put("CARDNAME", toHexString(accountname));
        // The index is sent one-based: cardIndex 0 is sent as "1".
        map.put("SAVEINDEX", (cardIndex + 1) + "");
        return requestHttpWithCode(map, "UPDATECARDNAME");
    }

    // Encodes the name as UTF-8 into a zero-padded 20-byte field; longer names leave the field empty
    private String toHexString(String accountname) {
        try {
            byte[] cbName = new byte[20];
            byte[] cbByte = accountname.getBytes("UTF-8");
            int len = cbByte.length;
            if (len <= 20) {
                System.arraycopy(cbByte, 0, cbName, 0, len);
            }
            return Utils.hexEncode(cbName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public synchronized String getCardNum(int cardIndex, String timestamp) {
        BankCardInfo bci = bankCardInfos.get(timestamp);
        if (bci == null) {
            getBankCardInfo(cardIndex, timestamp);
            bci = bankCardInfos.get(timestamp);
            if (bci == null) {
                return null;
            }
        }
        return bci.getAccount();
    }

    public synchronized String getTrack2Data(int cardIndex, String timestamp) {
        BankCardInfo bci = bankCardInfos.get(timestamp);
        if (bci == null) {
            getBankCardInfo(cardIndex, timestamp);
            bci = bankCardInfos.get(timestamp);
            if (bci == null) {
                return null;
            }
        }
        return bci.getTrack2();
    }

    public synchronized String getDynamicKeyData(int cardIndex, String timestamp) {
        BankCardInfo bci = bankCardInfos.get(timestamp);
        if (bci == null) {
            getBankCardInfo(cardIndex, timestamp);
            bci = bankCardInfos.get(timestamp);
            if (bci == null) {
                return null;
            }
        }
        return bci.getDynamicKeyData();
    }

    public synchronized String calcMAC(String src, String timestamp) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("SN", ICDevice.SN);
        map.put("MSG", src);
        map.put("TIMESTAMP", timestamp);
        return requestHttpWithValue(map, "CALCMAC", "MACVALUE");
    }

    public synchronized String downloadExe(String apdu1, String apdu2, String apdu3, String apdu4) {
        // Returns the success word without making any request.
        return "9000";
    }

    /**
     * cmd and part are not used. The reply is the file-entry bits turned back into hex with 9000
     * appended, or null when the file entry cannot be read.
     */
    public synchronized String apduExe(String cmd, int part) {
        char[] cs = getBankCardFileEntry();
        if (cs == null) {
            return null;
        }
        String hex = Utils.convertBinToHex(new String(cs)) + "9000";
        return hex;
    }

    public boolean hasBind(String cardNo) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("SN", ICDevice.SN);
        map.put("CARDNO", cardNo);
        String result = requestHttpWithValue(map, "VALIDBIND", "CADFLAG");
        // A CADFLAG of "0" counts as bound. Any other value, or the null from a failed request,
        // counts as not bound.
        return "0".equals(result);
    }

    public synchronized String bindCard(String pwd, String apdu) {
        // apdu is read as hex. Characters 4–5 give the save position, 8–9 give the data length in
        // bytes, and the next len*2 characters are the data. Example: "0000030005" followed by 10
        // hex characters gives SAVEINDEX 3 and those 10 characters as TRACKDATA. Input shorter
        // than 10 characters returns null, and input shorter than 10 + len*2 throws
        // StringIndexOutOfBoundsException.
        if (apdu.length() < 10) return null;
        String pos = apdu.substring(4, 6);
        int savepos = Integer.parseInt(pos, 16);
        String lenStr = apdu.substring(8, 10);
        int len = Integer.parseInt(lenStr, 16);
        String savedata = apdu.substring(10, 10 + len * 2);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("SN", ICDevice.SN);
        map.put("PASSWD", pwd);

        // The parsed position is sent as it is, without the +1 that cancelCard and updateCardName
        // apply.
        map.put("SAVEINDEX", savepos + "");
        map.put("TRACKDATA", savedata);
        return requestHttpWithCode(map, "BINDCARD");
    }

    public String cancelCard(String pwd, int cardIndex) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("SN", ICDevice.SN);
        map.put("PASSWD", pwd);
        map.put("SAVEINDEX", (cardIndex + 1) + "");
        return requestHttpWithCode(map, "CANCELCARD");
    }

    private JSONObject buildINFO(Map<String, Object> info) {
        JSONObject jsonObject = new JSONObject();
        // Keys are trimmed. A null or empty map gives an empty JSON object, so the request then
        // carries an encrypted "{}".
        if (info != null && !info.isEmpty()) {
            Iterator<Map.Entry<String, Object>> it = info.entrySet()
                    .iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                try {
                    jsonObject.put(entry.getKey().trim(),
                            entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return jsonObject;
        } else {
            return jsonObject;
        }
    }

    private JSONObject buildJSON(JSONObject body, String actionName) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("ACTION_NAME", actionName);
            // encodeDataFromText returns null on failure. JSONObject.put with a null value removes
            // the key, so ACTION_INFO would then be missing from the request.
            obj.put("ACTION_INFO", EncodeUtils.encodeDataFromText(body.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
            obj = null;
        }
        return obj;
    }

    private String requestHttpWithCode(Map<String, Object> map, String actionName) {
        JSONObject result = requestHttp(map, actionName);
        if (result != null) {
            // Server codes map to status words: 000000 to 9000, 100043 to 6983, 100041 to 63c2,
            // 100042 to 63c1, 100005 to 0005, 100006 to 0006. Any other code, or a request that
            // yields no parsed reply, gives 0000.
            String actionCode = result.optString("ACTION_RETURN_CODE");
            if (OK.equals(actionCode)) {
                return "9000";
            } else if ("100043".equals(actionCode)) {
                return "6983";
            } else if ("100041".equals(actionCode)) {
                return "63c2";
            } else if ("100042".equals(actionCode)) {
                return "63c1";
            } else if ("100043".equals(actionCode)) {
                return "63c0";
            } else if ("100005".equals(actionCode)) {
                return "0005";
            } else if ("100006".equals(actionCode)) {
                return "0006";
            }
        }
        return "0000";

    }

    private String requestHttpWithValue(Map<String, Object> map, String actionName, String returnTag) {
        JSONObject result = requestHttp(map, actionName);
        if (result != null) {

            String actionCode = result.optString("ACTION_RETURN_CODE");
            if (OK.equals(actionCode)) {
                // ACTION_INFO is decrypted with EncodeUtils' default type 1. A missing returnTag
                // in the reply gives an empty string, not null.
                String actionInfoStr = EncodeUtils.decodeDataToText(result.optString("ACTION_INFO"));
                if (!TextUtils.isEmpty(actionInfoStr)) {
                    result = JsonOperation.stringToJSONObject(actionInfoStr);
                }
                if (result != null) {
                    return result.optString(returnTag);
                }
            }
        }
        return null;
    }

    private JSONObject requestHttp(Map<String, Object> map, String actionName) {
        String response = null;
        try {
            // Any exception while building or sending leaves response null, and that null is what
            // JsonOperation.stringToJSONObject receives.
            JSONObject object = buildJSON(buildINFO(map), actionName);

            if (object != null) {
                response = netProcess(object.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return JsonOperation.stringToJSONObject(response);
    }

    private String netProcess(String req) {

        String url = ApplicationUrl.NetUpcardURL;
        Log.e("NUC SEND>>", "length = " + req.length());

        HttpClient httpclient = new DefaultHttpClient();
        // Connect and read timeouts are 3000 ms each, and a new DefaultHttpClient is created for
        // every call.
        httpclient.getParams().setParameter(
                CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
        httpclient.getParams().setParameter(
                CoreConnectionPNames.SO_TIMEOUT, 3000);
        HttpPost post = new HttpPost();
        post.setURI(URI.create(url));
        // With expect-continue off, the body is sent straight after the headers instead of waiting
        // for a 100 Continue reply.
        post.getParams().setBooleanParameter(
                "http.protocol.expect-continue", false);
        HttpEntity reqentity = null;
        try {
            // StringEntity(String) encodes as ISO-8859-1. The request holds only JSON keys, the
            // action name and uppercase hex, and those characters pass through that encoding
            // unchanged.
            reqentity = new StringEntity(req);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return null;
        }
        post.setEntity(reqentity);

        try {
            HttpResponse response = httpclient.execute(post);
            StatusLine statuesLine = response.getStatusLine();
            int code = statuesLine.getStatusCode();
            Log.d(TAG, code + "");
            if (code == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream is = entity.getContent();

                    String charset = null;
                    Header header = response.getFirstHeader("Content-Type");
                    if (header != null) {
                        charset = header.getValue();
                        // Example: "application/json; charset=UTF-8" yields "UTF-8". Without
                        // "charset=", the whole header value is kept; new String then rejects it,
                        // and the code falls back to the default charset.
                        int index = charset.indexOf("charset=");
                        if (index != -1 && charset.length() > index + 8) {
                            charset = charset.substring(index + 8);
                        }
                    }
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int tmp = -1;
                    // Copies the body one byte at a time until end of stream.
                    while ((tmp = is.read()) != -1) {
                        bos.write(tmp);
                    }
                    byte[] b = bos.toByteArray();
                    String rsp = null;
                    if (charset == null) {
                        rsp = new String(b);
                    } else {
                        try {
                            rsp = new String(b, charset);
                            Log.e("NUC RECV>>", "length = " + b.length);
                        } catch (Exception e) {
                            rsp = new String(b);
                        }
                    }
                    return rsp;
                }
            } else {
                Log.e("net code", code + "");
                return null;
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Reached only when the status is 200 and the response has no entity.
        return null;
    }

}
