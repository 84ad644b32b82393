/*
 * Holds process-wide app settings as public static fields. These cover flavor flags, server
 * endpoints, status codes, storage paths and the signed-in user's identity. Static initializers
 * supply defaults. Constructing an instance then runs initFlavor and initServer, which overwrite
 * those shared statics from the flavor flags and SERVER_TYPE, so code that reads them before
 * construction sees the defaults. initFilePath must run with a Context before the path fields are
 * read, because they stay null until then. The call-number helpers sort users by the first
 * character of a call number.
 */
package com.zendaza.argo.Base;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Utils.CustomLog;

import java.io.File;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Every field is static, so all instances share one set of values, and each constructor call
 * rewrites that shared state.
 */
public class ArgoConstants
{
    //Firebase
    public static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Both Firebase handles have no initializer and stay null until assigned elsewhere;
     * setMyCallNumber checks the Crashlytics one for null before using it.
     */
    public static FirebaseCrashlytics mFirebaseCrashlytics;

    //Flavor
    public static final String FLAVOR_ARGO = "argo";
    public static final String FLAVOR_Yaja = "yaja";
    public static final String FLAVOR_Onion = "onion";
    public static final String FLAVOR_Peach = "peach";
    public static final String FLAVOR_AZAview = "azaview";
    public static final String FLAVOR_Guroja = "guroja";

    /**
     * Only the first true flag, checked in the order declared here, takes effect in initFlavor's
     * if/else chain. With these defaults isYaja is that flag, so the Yaja branch wins. If every
     * flag is false, initFlavor changes nothing and the ARGO-style defaults stay.
     */
    public static boolean isARGO = false;
    public static boolean isYaja = true;
    public static boolean isOnion = false;
    public static boolean isPeach = false;
    public static boolean isAZAview = false;
    public static boolean isGuroja = false;

    /**
     * Values in use until initFlavor runs; log lines written before construction carry this tag,
     * and later ones carry the flavor's tag.
     */
    public static String APP_TYPE = "ARGO";
    public static String TAG = "ARGO";

    //개발/상용시 앱 버전
    public static final String APP_VERSION = "2.9.6aY";

    // DB Name
    public static String USER_DB_NAME = "UserList.db";


    // device screen size
    public static int DEVICE_SCREEN_WIDTH, DEVICE_SCREEN_HEIGHT;


    public static final String FILE_PROVIDER_NAME = "com.colive.yaja.fileprovider";

    // 서버 Construct
    public static final String APP_USE_STATUS_UPDATE = "UPDATE"; //		      수정요청
    public static final String APP_USE_STATUS_USE = "USE"; //			      이용가능
    public static final String USER_STATUS_LEAVE = "LEAVE"; //				      탈퇴
    public static final String USER_STATUS_SUSPEND = "SUSPEND"; //				      이용제한
    public static final String USER_STATUS_USE = "USE"; //				      활동중
    public static final String DEFAULT_TEAM_CALL_NUMBER = "YYYYYYYY"; //				         Default Argo Team CallNumber

    public static final String OS_TYPE = "ANDROID"; //                      OS type
    public static final String LOGIN_TYPE_NORMAL = "TYPE_NORMAL";
    public static final String LOGIN_TYPE_FACEBOOK = "TYPE_FACEBOOK";
    public static final String LOGIN_TYPE_KAKAOTALK = "TYPE_KAKAOTALK";
    public static final String LOGIN_TYPE_GOOGLE = "TYPE_GOOGLE";

    // SNS
    public static final String FACEBOOK = "FACEBOOK";
    public static final String KAKAOTALK = "KAKAOTALK";
    public static final String GOOGLE = "GOOGLE";

    public static final String CASH_KEY_USER_STATE_NORMAL = "CASH_KEY_USER_STATE_NORMAL";
    public static final String CASH_KEY_USER_STATE_HIDE = "CASH_KEY_USER_STATE_HIDE";
    public static final String CASH_KEY_USER_STATE_CUTOUT = "CASH_KEY_USER_STATE_CUTOUT";
    public static final String FRIEND_STATUS_NONE = "NONE"; // SNS 친구 검색실패시
    public static final String FRIEND_STATUS_NORMAL = "NORMAL";
    public static final String FRIEND_STATUS_HIDE = "HIDE";
    public static final String FRIEND_STATUS_FAVORITES = "FAVORITES";
    public static final String FRIEND_STATUS_CUTOUT = "CUTOUT";


    /**
     * No initializer, so it is null until assigned elsewhere.
     */
    public static String CHAT_PASSWORD;
    public final static String TF_API_MODEL_FILE = "argo_yolov4-tiny-320_v4.tflite";
    public final static String TF_API_LABELS_FILE = "labelmap.txt";
    public final static float MINIMUM_CONFIDENCE_TF_OD_API = 0.5f;
    public final static int INPUT_SIZE = 320;

    public final static int PROFILE_MAX_WIDTH = 960;
    public final static int PROFILE_MAX_HEIGHT = 960;

    ////////////////////////////////////////////////////////////////////////////////////////////
    ////서버 타입 설정
    public static ServerType SERVER_TYPE = ServerType.valueOf("상용");

    /**
     * The two init calls touch different fields. initFlavor writes only naming, database and
     * policy URL fields, and initServer writes only endpoint fields, so their order does not
     * affect the result.
     */
    public ArgoConstants() {
        CustomLog.d(TAG, "ARLAUNCH ArgoConstants onCreate ======================================");
        initFlavor();
        initServer();
    }

    /**
     * Constant names are used as-is by valueOf above and by the case labels in initServer, so
     * renaming one means updating both.
     */
    public enum ServerType {
        상용,
        QC,
        메가미트,
        개발,
        이중화테스트,
    }

    /**
     * Sets the log tag, app type, database file name and policy links together, so all four always
     * belong to the same flavor. A different database name per flavor keeps each flavor's user
     * list in its own file.
     */
    private void initFlavor(){
        if(isARGO){
            APP_TYPE = "ARGO";
            TAG = "ARGO";
            USER_DB_NAME = "UserList.db";
            PRIVACY_POLICY_URL = "https://www.videoapp.example/home/privacyPolicy";
            TERMS_SERVICE_URL = "https://www.videoapp.example/home/termsOfService";
        } else if (isYaja){
            APP_TYPE = "Yaja";
            TAG = "Yaja";
            USER_DB_NAME = "YajaUserList.db";
            PRIVACY_POLICY_URL = "http://www.livecam.example/home/privacyPolicy";
            TERMS_SERVICE_URL = "http://www.livecam.example/home/termsOfService";
        } else if (isOnion){
            APP_TYPE = "Orange";
            TAG = "Orange";
            USER_DB_NAME = "OrangeUserList.db";
            PRIVACY_POLICY_URL = "http://www.livecam.example/home/privacyPolicy";
            TERMS_SERVICE_URL = "http://www.livecam.example/home/termsOfService";
        } else if(isPeach) {
            APP_TYPE = "Peach";
            TAG = "Peach";
            USER_DB_NAME = "PeachUserList.db";
            PRIVACY_POLICY_URL = "http://www.livecam.example/home/privacyPolicy";
            TERMS_SERVICE_URL = "http://www.livecam.example/home/termsOfService";
        } else if(isAZAview) {
            APP_TYPE = "AZAview";
            TAG = "AZAview";
            USER_DB_NAME = "AZAviewUserList.db";
            PRIVACY_POLICY_URL = "http://www.palmstream.example/home/privacyPolicy";
            TERMS_SERVICE_URL = "http://www.palmstream.example/home/termsOfService";
        } else if(isGuroja){
            APP_TYPE = "Guroja";
            TAG = "Guroja";
            USER_DB_NAME = "GurojaUserList.db";
            PRIVACY_POLICY_URL = "http://www.talkhub.example/home/privacyPolicy";
            TERMS_SERVICE_URL = "http://www.talkhub.example/home/termsOfService";
        }
    }

    /**
     * Overwrites the endpoint fields from the branch matching SERVER_TYPE. Every ServerType
     * constant has a case, and each case sets the same eight fields, so no value is left over from
     * an earlier type. Because it is public, calling it again after changing SERVER_TYPE switches
     * endpoints at runtime.
     */
    public void initServer()
    {
        switch(SERVER_TYPE)
        {
            case 상용:
                OPENFIRE_URL = "chat.videoapp.example";
                OPENFIRE_PORT = "5222";
                FILESERVER_URL_OLD = "http://203.0.113.13";
                FILESERVER_PORT_OLD = "9090";
                FILESERVER_URL = "https://chat.videoapp.example";
                FILESERVER_PORT = "8443";
                OAUTH_API_URL = "https://api.videoapp.example:443/oauth/token";
                API_SERVER_URL = "https://api.videoapp.example:443/api/";
                break;
            case QC:
                OPENFIRE_URL = "172.16.31.109";
                OPENFIRE_PORT = "5222";
                // Built from OPENFIRE_URL, so OPENFIRE_URL must be assigned first in this case.
                // The old and new file servers share the chat host here and differ only by port.
                FILESERVER_URL_OLD = "http://"+OPENFIRE_URL;
                FILESERVER_PORT_OLD = "9090";
                FILESERVER_URL = "http://"+OPENFIRE_URL;
                FILESERVER_PORT = "8081";
                OAUTH_API_URL = "http://172.16.31.109:80/oauth/token";
                API_SERVER_URL = "http://172.16.31.109:80/api/";
                break;
            case 메가미트:
                OPENFIRE_URL = "203.0.113.138";
                OPENFIRE_PORT = "5222";
                FILESERVER_URL_OLD = "http://"+OPENFIRE_URL;
                FILESERVER_PORT_OLD = "9090";
                FILESERVER_URL = "http://"+OPENFIRE_URL;
                FILESERVER_PORT = "8082";
                OAUTH_API_URL = "https://partner.confhost.example/oauth/token";
                API_SERVER_URL = "https://partner.confhost.example/api/";
                break;
            case 개발:
                OPENFIRE_URL = "172.16.31.173";
                OPENFIRE_PORT = "5222";
                FILESERVER_URL_OLD = "http://"+OPENFIRE_URL;
                FILESERVER_PORT_OLD = "9090";
                FILESERVER_URL = "http://"+OPENFIRE_URL;
                FILESERVER_PORT = "8081";
                OAUTH_API_URL = "http://172.16.31.173:18080/oauth/token";
                API_SERVER_URL = "http://172.16.31.173:18080/api/";
                break;
            case 이중화테스트:
                OPENFIRE_URL = "chat33.videoapp.example";
                OPENFIRE_PORT = "5222";
                FILESERVER_URL_OLD = "http://203.0.113.13";
                FILESERVER_PORT_OLD = "9090";
                FILESERVER_URL = "http://chat33.videoapp.example";
                FILESERVER_PORT = "8443";
                OAUTH_API_URL = "https://api.videoapp.example:443/oauth/token";
                API_SERVER_URL = "https://api.videoapp.example:443/api/";
                break;
        }
    }

    /**
     * These defaults equal the values the 상용 case of initServer assigns, so endpoints look the
     * same before construction as after it with the default SERVER_TYPE.
     */
    public static String OPENFIRE_URL = "chat.videoapp.example";
    public static String OPENFIRE_PORT = "5222";
    public static String OAUTH_API_URL = "https://api.videoapp.example:443/oauth/token";
    public static String API_SERVER_URL = "https://api.videoapp.example:443/api/";

    public static String FILESERVER_URL_OLD = "http://203.0.113.13";
    public static String FILESERVER_PORT_OLD = "9090";
    public static String FILESERVER_URL = "https://chat.videoapp.example";
    public static String FILESERVER_PORT = "8443";
    public static String VF_SERVER_URL = "";
    public static String KMC_AUTH_URL = "";

    public static String NOTIFICATION_CHANNEL_ID = "10000";

    /**
     * These defaults equal the isARGO branch of initFlavor, which overwrites them for whichever
     * flavor flag is true.
     */
    public static String PRIVACY_POLICY_URL = "https://www.videoapp.example/home/privacyPolicy";
    public static String TERMS_SERVICE_URL = "https://www.videoapp.example/home/termsOfService";

    public static final String REGION_ALL = "AA"; //		      전국
    public static final String REGION_GLOBAL = "AG"; //		      전세계
    public static final String REGION_KOREA = "A4"; //		      대한민국 country code 82
    public static final String REGION_UNKNOWN = "A0"; //		      알수 없음


    public static final String GENDER_MALE = "M";
    public static final String GENDER_FEMALE = "F";
    public static final String GENDER_NONE = "N";
    public static final String GENDER_UNKNOWN = "U";
    public static final String GENDER_ALL = "A";

    public static final String AGE_ALL = "00";

    //ARGO 입 + 출력 명령어
    public static final String USE_TOKEN_TYPE_AGE = "P002";       // 나이
    public static final String USE_TOKEN_TYPE_GENDER = "P001";    // 성별
    public static final String USE_TOKEN_TYPE_COUNTRY = "P003";   // 국가

    public static final String USE_TOKEN_TYPE_CHATTING = "P004";
    public static final String USE_TOKEN_TYPE_DIRECT_CALL = "P005";
    public static final String USE_TOKEN_TYPE_CAMERA_CHANGE = "P006";

    public static final String WHEREUSECODE_1 = "C0000200";
    public static final String WHEREUSECODE_2 = "C0000500";
    public static final String WHEREUSECODE_3 = "C0001200";
    public static final String WHEREUSECODE_4 = "C0002500";
    public static final String WHEREUSECODE_5 = "C0006000";
    public static final String WHEREUSECODE_6 = "C0010000";

    /**
     * Read once, when the class initializes, from Build.PRODUCT.
     */
    public static final String DEVICE_MODEL = android.os.Build.PRODUCT;

    //SDK VERSION CODE
    public static final int OS_VERSION = Build.VERSION.SDK_INT;

    public static String DOWNLOAD_IMAGE_STORAGE_PATH; //다운로드 content image 파일 저장 경로
    public static String DOWNLOAD_ITEM_STORAGE_PATH; // 아이템 저장 경로
    public static String CONTENT_DOWNLOAD_PATH;
    public static String CONTENT_SHARE_PATH;
    public static String CONTENT_VIDEO_PATH;

    public static boolean SHOW_MYPROFILE_GENDER = true; //프로필에서 성별값 보여줄지 여부(false로 하면 안보여줌)

    // recommend video 플래그값  (true시 recommend api 호출하고 false시 api안부름)
    public static boolean USE_RECOMMENDED_VIDEO = true;

    public static boolean TEST_AUTO_MATCH = false; //true: 자동매칭 , false: 버튼매칭(기존방식)

    /**
     * Set through setMyUserInfo and setMyCallNumber. Those setters ignore null or empty input, so
     * they never clear these fields once a value is stored.
     */
    public static UserInfo MY_USER_INFO;
    public static String MY_CALL_NUMBER;
    public static String MY_TEAM_CALL_NUMBER;
    public static String PROHIBITED_WORDS_LIST = "";

    public static String NETWORK_COUNTRY_CODE;

    public static String ACCESS_TOKEN;
    public static String LANGUAGE_CODE;
    public static String LOGIN_TYPE;

    //delegate 관련
    public static int PRIVATE_CHAT_STATUS = -1;//private chat delegate status


    /**
     * Starts with the front camera. This is a Camera.CameraInfo facing constant, not a camera id.
     */
    public static int CURRENT_CAMERA_FACING = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /**
     * An empty or null number is ignored and the previous number is kept. A valid one also becomes
     * the Crashlytics user id, but only if the Crashlytics handle has already been assigned;
     * otherwise just the field is updated.
     */
    public static void setMyCallNumber(String myCallNumber)
    {
        if(StringUtils.isNotEmpty(myCallNumber))
        {
            MY_CALL_NUMBER = myCallNumber;
            if(mFirebaseCrashlytics != null)
                mFirebaseCrashlytics.setUserId(MY_CALL_NUMBER);
        }
    }

    /**
     * Passing null does nothing, so this method cannot clear a previously stored user.
     */
    public static void setMyUserInfo(UserInfo userInfo)
    {
        if(userInfo != null)
        {
            MY_USER_INFO = userInfo;
        }
    }
    /**
     * Returns false while MY_CALL_NUMBER is still null, that is, before setMyCallNumber has stored
     * a non-empty number.
     */
    public static boolean amIHost()
    {
        return isHost(MY_CALL_NUMBER);
    }

    /**
     * Checks only the first character, case-insensitively: "Z123" and "z9" give true, while
     * "A123", "" and null give false.
     */
    public static boolean isHost(String callnumber)
    {
        if(callnumber != null && !callnumber.isEmpty())
        {
            return callnumber.startsWith("Z") || callnumber.startsWith("z");
        }
        return false;
    }

    /**
     * Same first-character test as isHost but for Y or y, so "Y1" gives true while "Z1", "" and
     * null give false; no call number can pass both checks.
     */
    public static boolean isArgoTeam(String callnumber)
    {
        if(callnumber != null && !callnumber.isEmpty())
        {
            return callnumber.startsWith("Y") || callnumber.startsWith("y");
        }
        return false;
    }

    /**
     * Delegates to the singleton accessor, so every caller gets the same ArgoStateMgr instance.
     */
    public static ArgoStateMgr getArgoStateMgr()
    {
        return ArgoStateMgr.getInstance();
    }

    // 다운로드/공유/캐시 경로 초기화, 외부 저장소 경로를 못 얻으면 false
    public static boolean initFilePath(Context context)
    {
        CustomLog.d(TAG,">>>>>>> [initFilePath] Build.VERSION_CODES : "+Build.VERSION.SDK_INT);
        // From KitKat on, app-specific external directories are used, with Downloads preferred and
        // Documents as the fallback. If neither is available, the method returns false before
        // setting any path field, so all five keep their previous values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if(context != null)
            {
                if(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) != null)
                    CONTENT_DOWNLOAD_PATH = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator;
                else if(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) != null)
                    CONTENT_DOWNLOAD_PATH = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + File.separator;
                else
                    return false;
            }
        } else {
            // Before KitKat the path is built by hand under the external storage root, giving
            // root/Android/data/com.colive.yaja/files/Download/ with a trailing separator, the
            // same ending as the newer branch.
            CONTENT_DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + "com.colive.yaja" + File.separator + "files" + File.separator + Environment.DIRECTORY_DOWNLOADS +  File.separator;
        }
        // No separator is added because CONTENT_DOWNLOAD_PATH already ends with one. A download
        // path of /x/Download/ therefore gives /x/Download/.share, an entry inside it with no
        // trailing separator.
        CONTENT_SHARE_PATH = CONTENT_DOWNLOAD_PATH + ".share";
        // This path and the two below use the app's internal cache and files directories, so they
        // do not depend on which external branch ran. The video path ends with a separator, while
        // the two storage paths do not.
        CONTENT_VIDEO_PATH = context.getCacheDir().getAbsolutePath() + File.separator + "yaja" + File.separator + "vcache" + File.separator;
        DOWNLOAD_IMAGE_STORAGE_PATH = context.getFilesDir().getAbsolutePath() + File.separator + "content";
        DOWNLOAD_ITEM_STORAGE_PATH = context.getFilesDir().getAbsolutePath() + File.separator + "ArgoItem";
        return true;
    }


    //FCM 타입 정의
    public enum MessageType {
        MESSAGE_TYPE_SYSTEM,
        MESSAGE_TYPE_CHAT,
        MESSAGE_TYPE_FILE,
        MESSAGE_TYPE_DIRECT,
        MESSAGE_TYPE_ADD_FRIEND,
        MESSAGE_TYPE_LIKE_IT,
        MESSAGE_TYPE_MARKETING,

        MESSAGE_TYPE_PRIVATE_CHAT
    };

    public enum SystemMessageType {
        SYSTEM_TYPE_NOTICE,
        SYSTEM_TYPE_SUSPEND,
        SYSTEM_TYPE_ACCOUNT_REFRESH,
        SYSTEM_TYPE_TOKEN_REFRESH
    };

    /**
     * Only these three constants exist; the existing notes give the state change each one stands
     * for.
     */
    public enum DirectCallSubType {
        MESSAGE_TYPE_DIRECT_REQUEST,    //request to mobile call 0->1
        MESSAGE_TYPE_DIRECT_REJECT,     //reject to mobile call 1->0
        MESSAGE_TYPE_DIRECT_CANCEL      //cancel to mobile call 0->1
    };

    public enum TransFileSubType {
        TRANS_TYPE_IMAGE,
        TRANS_TYPE_VIDEO,
        TRANS_TYPE_AUDIO,
        TRANS_TYPE_FILE,
    };


    /**
     * The first three names and the last three form matching pairs (REQ/RECV, RES_ACCEPT/ACCEPT,
     * RES_IGNORE/IGNORE). PrivateChatRequestSubType below has the same six names in the same
     * order, so their ordinals line up.
     */
    public enum FriendRequestSubType {
        REQ,
        RES_ACCEPT,
        RES_IGNORE,

        RECV,    //수신
        ACCEPT,
        IGNORE
    };

    /**
     * ADDED is the only constant.
     */
    public enum LikeItSubType {
        ADDED,

    };

    //Private 1:1 통화
    public enum PrivateChatRequestSubType {
        REQ,    //request to private chat 0->1
        RES_ACCEPT,
        RES_IGNORE,

        RECV,       //for receiver
        ACCEPT,
        IGNORE
    };

    public enum AppEventType{
        RECOMMEND_VIDEO_LIST,
        RECOMMEND_VIDEO_PAY_DIRECT_CALL,
        FRIEND_PAY_DIRECT_CALL
    }
}
