/*
 * Holds process-wide settings in static fields, with one lazily created instance whose init()
 * fills them from bundled raw JSON resources. init() reads resource "cfg" into ApplicationUrl's
 * fields, records OS and telephony identifiers, then loads three more resources into the
 * response-code maps, in that order. getNotice reads those maps to turn a server response code
 * into text, so it gives real messages only after init() has run. Before that, it returns the
 * generic unknown-error string. The remaining statics (login and page flags, activity list,
 * listener) are shared state with no logic here.
 */
package com.cylalix.qd.pay.common;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cylalix.qd.pay.appinterface.DeviceChangedListener;
import com.cylalix.qd.pay.info.AccountInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ApplicationConfig {


    public static String sdPath = null;



    public static String Spid = "0074";//渠道
    public static String OSNAME = "Android";
    public static String OSVER = "";
    public static String OSDESCRIPT = "";
    public static String IMEI = "";
    public static String IMSI = "";
    public static String PHONE = "";
    public static String OEM = "";
    public static String LONGITITUDE = "";
    public static String LATITUDE = "";
    public static String CityCode = "420100";
    /**
     * Response code to message text, filled by init() from raw resource "trade". getNotice reads
     * it for Domain_UPay and as the fallback for Domain_MULTICHANNEL.
     */
    public static HashMap<String, String> RESPONSECODE = new HashMap<String, String>();
    public static HashMap<String, String> RESPONSECODE_MULTICHANNEL = new HashMap<String, String>();
    public static HashMap<String, String> RESPONSECODE_NOCARD = new HashMap<String, String>();
    /**
     * These domain values choose which map getNotice consults. Any other int, such as 1 or 2,
     * reaches the default branch and yields the unknown-error text.
     */
    public static final int Domain_UPay = 0;
    public static final int Domain_MULTICHANNEL = 3;
    public static final int Domain_NOCARD = 4;

    private Context mContext;
    /**
     * The single shared instance, created by the first getInstance call.
     */
    private static ApplicationConfig cfg;
    public static AccountInfo accountInfo = null;

    public static DeviceChangedListener dcl = null;

    public static boolean isLogon = false;

    public static boolean isHomePageShown = false;


    private ApplicationConfig(Context mContext) {
        super();
        this.mContext = mContext;


    }

    /**
     * Only the Context from the first call is kept. Later calls return the same object and ignore
     * their argument.
     */
    public static ApplicationConfig getInstance(Context mContext) {
        if (cfg == null) {
            cfg = new ApplicationConfig(mContext);
        }
        return cfg;
    }


    /**
     * Exceptions from loading a resource or reading a value propagate to the caller, so fields
     * already assigned before the failure keep their new values.
     */
    public void init() throws Exception {

        JSONObject json = null;

        json = LoadLocalJson.loadJSONObject(mContext, ResourceUtils.getResourceId(ResourceUtils.packageNameWithR, "raw","cfg"));


        // optString with an empty default means a key missing from cfg leaves the URL as "" rather
        // than its initial null.
        ApplicationUrl.MPIURL = json.optString("MPIURL", "");
        ApplicationUrl.BusinessURL = json.optString("BusinessURL", "");
        ApplicationUrl.UPayURL = json.optString("UPayURL", "");
        ApplicationUrl.UpayDataUrl = json.optString("UpayDataUrl", "");
        ApplicationUrl.JsonVersionUrl = json.optString("JsonVersionUrl", "");
        ApplicationUrl.AppVersionUrl = json.optString("AppVersionUrl", "");
        ApplicationUrl.TSMURL = json.optString("TSMURL", "");
        ApplicationUrl.UserServerUrl = json.optString("UserServerUrl", "");
        ApplicationUrl.UserParamServerUrl = json.optString("UserParamServerUrl", "");
        ApplicationUrl.CityListUrl = json.optString("CityListUrl", "");
        ApplicationUrl.ThemeListUrl = json.optString("ThemeListUrl", "");
        ApplicationUrl.CheckOrderURL = json.optString("CheckOrderURL", "");
        ApplicationUrl.LoadConfigURL = json.optString("LoadConfigURL", "");
        ApplicationUrl.GroupListUrl = json.optString("GroupListUrl", "");
        ApplicationUrl.MerchantUrl = json.optString("MerchantUrl", "");
        ApplicationUrl.UserInfoURL = json.optString("UserInfoURL", "");
        ApplicationUrl.SecretQuestionURL = json.optString("SecretQuestionURL", "");
        ApplicationUrl.TakeGoodsInfoURL = json.optString("TakeGoodsInfoURL", "");
        ApplicationUrl.SecretKeyCheckURL = json.optString("SecretKeyCheckURL", "");
        ApplicationUrl.DeviceInfoURL = json.optString("DeviceInfoURL", "");
        ApplicationUrl.ImageServletURL = json.optString("ImageServletURL", "");
        ApplicationUrl.NetUpcardURL = json.optString("NetUpcardURL", "");
        ApplicationUrl.UpayBindURL = json.optString("UpayBindURL", "");
        ApplicationUrl.NocardCheckOrder = json.optString("NocardCheckOrder", "");


        OSVER = Build.VERSION.RELEASE;
        OSDESCRIPT = Build.MODEL;
        OEM = Build.MANUFACTURER;
        // getDeviceId and getSimSerialNumber need the phone-state permission. A SecurityException
        // here stops init before any response-code map is loaded.
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        IMEI = tm.getDeviceId();
        IMSI = tm.getSimSerialNumber();//SIM卡序列号


        json = null;
        json = LoadLocalJson.loadJSONObject(mContext, ResourceUtils.getResourceId(ResourceUtils.packageNameWithR, "raw","trade"));

        // The map is not cleared first, so a second init() call overwrites matching keys and keeps
        // keys that have since disappeared from the resource.
        Iterator<String> it = json.keys();
        String key = null;
        String msg = null;
        while (it.hasNext()) {
            key = it.next();
            msg = json.getString(key);
            RESPONSECODE.put(key, msg);
        }


        // Same copy loop for the multichannel map.
        json = LoadLocalJson.loadJSONObject(mContext, ResourceUtils.getResourceId(ResourceUtils.packageNameWithR, "raw","trade_multichannel"));

        it = json.keys();
        key = null;
        msg = null;
        while (it.hasNext()) {
            key = it.next();
            msg = json.getString(key);
            RESPONSECODE_MULTICHANNEL.put(key, msg);
        }

        //no_card
        json = null;
        json = LoadLocalJson.loadJSONObject(mContext, ResourceUtils.getResourceId(ResourceUtils.packageNameWithR, "raw","trade_nocard"));

        it = json.keys();
        key = null;
        msg = null;
        while (it.hasNext()) {
            key = it.next();
            msg = json.getString(key);
            RESPONSECODE_NOCARD.put(key, msg);
        }


    }


    /**
     * A failed or missing lookup leaves notice null. For example, domain 3 with response "X"
     * absent from both maps returns the unknown_error_request string followed by "（X）". An empty
     * or null response returns that string alone. Exceptions thrown during the lookup are
     * swallowed, so they also lead to this fallback.
     */
    public static String getNotice(Context mContext, int domain, String response) {
        String notice = null;
        try {
            switch (domain) {

                case Domain_UPay:
                    notice = ApplicationConfig.RESPONSECODE.get(response);
                    break;
                case Domain_MULTICHANNEL:
                    notice = ApplicationConfig.RESPONSECODE_MULTICHANNEL.get(response);
                    // Multichannel codes not defined in their own map fall back to the general
                    // UPay messages.
                    if (notice == null) {
                        notice = ApplicationConfig.RESPONSECODE.get(response);
                    }
                    break;
                case Domain_NOCARD:
                    notice = ApplicationConfig.RESPONSECODE_NOCARD.get(response);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {

        }
        if (notice == null) {
            if (TextUtils.isEmpty(response)) {
                notice = mContext.getResources().getString(ResourceUtils.getResourceId(ResourceUtils.packageNameWithR, "string","unknow_error_request"));
            } else {
                notice = mContext.getResources().getString(ResourceUtils.getResourceId(ResourceUtils.packageNameWithR, "string","unknow_error_request"))
                        + "（" + response + "）";


            }

        }

        return notice;
    }


    /**
     * Shared list of activities. Nothing here adds to it or reads it.
     */
    public static List<Activity> activityList = new ArrayList<Activity>();
    public static boolean isServiceRun = false;

    public static boolean isSupport = false;
}
