/*
 * Keys of the in-memory DataCash. The comment gives the type of value kept under each key.
 */
package com.zendaza.argo.Others;

public class DataCashKeys {
    public static final String CASH_KEY_TOKEN_COST = "CASH_KEY_TOKEN_COST";                   // HashMap<String, Integer>
    public static final String CASH_KEY_TOKEN_HEART_INFO = "CASH_KEY_TOKEN_HEART_INFO";       // TreeMap<String, String>
    public static final String CASH_KEY_TOKEN_PRICE = "CASH_KEY_TOKEN_PRICE";                 // HashMap<String, SkuDetails>
    public static final String CASH_KEY_SERVER_INFO = "CASH_KEY_SERVER_INFO";                 // ServerInfo
    public static final String CASH_KEY_CAMERA_CHANGE_USE = "CASH_KEY_CAMERA_CHANGE_USE";     // Boolean
    public static final String CASH_KEY_COUNTRY_LOCK = "CASH_KEY_COUNTRY_LOCK";               // Boolean
    public static final String CASH_KEY_CHANGE_DIRECT_CALL = "CASH_KEY_CHANGE_DIRECT_CALL";   // HashMap<String, String>
    public static final String CASH_KEY_REPORT_USER_LIST = "CASH_KEY_REPORT_USER_LIST";       // HashMap<String, String>
    public static final String CASH_KEY_RECOMMEND_VIDEO_REPORT_USER_LIST = "CASH_KEY_RECOMMEND_VIDEO_REPORT_USER_LIST"; // HashMap<String, String>
    public static final String CASH_KEY_RECOMMEND_VIDEO_SETTING = "CASH_KEY_RECOMMEND_VIDEO_SETTING";     // RecommendVideoSetting
    public static final String CASH_KEY_RECOMMEND_VIDEO_HOST_INFO = "CASH_KEY_RECOMMEND_VIDEO_HOST_INFO"; // RecommendVideoHostInfo
    public static final String CASH_KEY_RECOMMEND_VIDEO_HOST_LIST = "CASH_KEY_RECOMMEND_VIDEO_HOST_LIST"; // List<String>
    public static final String CASH_KEY_RECOMMEND_VIDEO_HOST_LIST_RAW = "CASH_KEY_RECOMMEND_VIDEO_HOST_LIST_RAW"; // String "a,b,..."
    public static final String CASH_KEY_USER_STATE_TYPE = "CASH_KEY_USER_STATE_TYPE";         // String
}
