/*
 * Holds server endpoint URLs as static fields shared across the app. Each is null until
 * ApplicationConfig.init() copies it from the cfg raw resource. After init(), a key absent from
 * that resource leaves its field as an empty string. Code reading these fields before init() has
 * run sees null.
 */
package com.cylalix.qd.pay.common;

public class ApplicationUrl {
    public static String MPIURL = null;
    public static String BusinessURL = null;
    public static String UPayURL = null;
    public static String UpayDataUrl = null;
    public static String JsonVersionUrl = null;
    public static String AppVersionUrl = null;
    public static String CheckOrderURL =null;

    public static String TSMURL = null;
    public static String UserServerUrl = null ;
    public static String LoadConfigURL = null;
    public static String UserParamServerUrl = null ;
    public static String CityListUrl = null ;


    public static String ThemeListUrl = null ;
    public static String GroupListUrl =  null;
    public static String MerchantUrl =  null;
    public static String UserInfoURL = null ;
    public static String  SecretQuestionURL=null;
    public static String  TakeGoodsInfoURL = null;
    public static String  SecretKeyCheckURL=null;
    public static String  DeviceInfoURL=null;
    public static String  ImageServletURL=null;

    public static String  NetUpcardURL=null;
    public static String  UpayBindURL=null;
    public static String  NocardCheckOrder=null;


}
