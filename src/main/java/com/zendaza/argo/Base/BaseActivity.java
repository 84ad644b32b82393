/*
 * Shared base activity that prepares the process and window on creation and then hosts the
 * launch-time data sync, token spending, friend handling, version check, push-token registration
 * and direct-call routing that subclasses call into. The sync runs in stages: cmd1_3_getSyncDate
 * compares server category markers with locally recorded ones and queues stale category names in
 * mCmd_1 and mCmd_2. requestCategory_1 and requestCategory_2 start the matching cmd lookups, and
 * each lookup's success callback passes its name to checkCategoryRequest, which fires the stage's
 * stored DoneListener once that list is empty. Results land in SharedPreferences, the DBHelper
 * singleton, DataCash and static ArgoConstants or DBHelper fields, which other screens read. Work
 * that must run on the UI thread, such as the loading and update dialogs and incoming direct-call
 * events, goes through mBaseHandler on the main looper.
 */
package com.zendaza.argo.Base;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Activity.IdentifyVerificationActivity;
import com.zendaza.argo.Activity.LoginActivity;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Activity.main.DirectCallActivity;
import com.zendaza.argo.Activity.main.PurchaseActivity;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Async.SignalHelper;
import com.zendaza.argo.Async.VFHelper;
import com.zendaza.argo.BuildConfig;
import com.zendaza.argo.Chat.ChatXMPP;
import com.zendaza.argo.Dialog.CallEndDialog;
import com.zendaza.argo.Dialog.CustomConfirmDialog;
import com.zendaza.argo.Dialog.LoadingDialog;
import com.zendaza.argo.Dialog.PromotionDialog;
import com.zendaza.argo.Fragment.CallPagerFragment;
import com.zendaza.argo.Manager.DirectCallBridgeManger;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.LikeItModel;
import com.zendaza.argo.Model.RecommendVideoHostInfo;
import com.zendaza.argo.Model.RecommendVideoSetting;
import com.zendaza.argo.Model.RegionItem;
import com.zendaza.argo.Model.ServerInfo;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.MarketVersionChecker;
import com.zendaza.argo.Utils.RxAsyncTask;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * Every screen that extends this class inherits the onCreate setup, the double-back exit,
 * direct-call result handling and mBaseHandler. The launch sync state in mCmd_1, mCmd_2 and the
 * DoneListener fields belongs to each instance, while user, server and cost data are published to
 * static or singleton stores that outlive it.
 */
public class BaseActivity extends AppCompatActivity {

    private final String TAG = "BaseActivity";

    /**
     * Filled in onCreate from the application's manifest meta-data. Because they are static, each
     * activity creation overwrites them with the same values, and they stay null until the first
     * onCreate reaches that block.
     */
    public static String TRANSLATE_KEY;
    public static String AWS_REKOGNITION_ACCESS_KEY_ID;
    public static String AWS_REKOGNITION_SECRET_KEY;

    /**
     * Set in onCreate right after DBHelper.setInstance, so it is null until then. It also stays
     * null when onCreate returns early after a failed initFilePath. The sync callbacks below write
     * through it.
     */
    protected DBHelper helper;

    /**
     * Created by subclasses. Only mBaseHandler shows or hides it, through START_LOADING_DIALOG and
     * STOP_LOADING_DIALOG, so callers on any thread can toggle it. onDestroy dismisses it if it is
     * still visible.
     */
    protected LoadingDialog mLoadingDialog;
    /**
     * Message codes for mBaseHandler. They share one switch with SHOW_UPDATE_DIALOG (600),
     * START_DIRECT_CALL (1001) and MESSAGE_DIRECT_CALL (906), so a new code must not reuse any of
     * these values.
     */
    protected final int START_LOADING_DIALOG = 101;
    protected final int STOP_LOADING_DIALOG = 102;

    /**
     * Built by cmd1_5_serverDataLookup from the server list response, and also saved to
     * preferences and DataCash. It stays null in an instance that never ran that lookup.
     */
    protected ServerInfo mServerInfo;

    /**
     * Time in milliseconds of the last back press that only showed the exit toast. Starting at 0
     * makes the first press's gap equal to the current epoch time, far above the 2000 ms window.
     */
    protected long backPressedTime = 0;

    /**
     * Read once inside onCreate after super.onCreate. A subclass must therefore set it before
     * then, for example in a field initializer, for the MainActivity check to apply.
     */
    public boolean isMainSubActivity = false;
    String test=null;

    /**
     * Bound to the main looper, so messages sent from background work such as checkUpdate's
     * RxAsyncTask are handled on the UI thread. onDestroy clears its queue, and the isFinishing
     * check drops anything that arrives while the activity is closing.
     */
    public Handler mBaseHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (isFinishing())
                return;

            switch (msg.what) {
                case START_LOADING_DIALOG:
                    // The dialog is shown only when not already visible and dismissed only when
                    // visible, so repeated START or STOP messages do nothing extra.
                    if (mLoadingDialog != null && !mLoadingDialog.isShowing())
                        mLoadingDialog.show();
                    break;
                case STOP_LOADING_DIALOG:
                    if (mLoadingDialog != null && mLoadingDialog.isShowing())
                        mLoadingDialog.dismiss();
                    break;

                // checkUpdate sets arg1 to CANCELABLE_UPDATE with the store version in obj, or to
                // FORCE_UPDATE with no obj. Only the cancelable branch reads obj, and any other
                // arg1 value is handled as a forced update.
                case SHOW_UPDATE_DIALOG:
                    if (msg.arg1 == CANCELABLE_UPDATE)
                        showUpdateDialog(false, msg.obj.toString());
                    else
                        showUpdateDialog(true, "");

                    break;

                // obj must be a ready Intent. Starting it for REQUEST_DIRECT_CALL routes its
                // result to onActivityResult, and overridePendingTransition(0, 0) suppresses the
                // transition animation.
                case START_DIRECT_CALL:
                    Intent directCallIntent = (Intent) msg.obj;
                    directCallIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    startActivityForResult(directCallIntent, REQUEST_DIRECT_CALL);
                    overridePendingTransition(0, 0);
                    break;
                // obj is a map with the keys userCallNumber, roomId, free and languageCode, any of
                // which may be null. arg1 holds the ordinal of an ArgoConstants.DirectCallSubType;
                // arg1 values matching none of the three subtypes fall through and do nothing.
                case MESSAGE_DIRECT_CALL:
                    HashMap<String, String> dcMap = (HashMap<String, String>) msg.obj;
                    String dcUserCallNumber = dcMap.get("userCallNumber");
                    String dcRoomId = dcMap.get("roomId");
                    String dcFree = dcMap.get("free");
                    String dcLanguageCode = dcMap.get("languageCode");

                    if (msg.arg1 == ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_CANCEL.ordinal()) {
                        CustomLog.e(MainActivity.CHAT_TAG, "TYPE CANCEL Roomid : " + dcRoomId);
                        DirectCallBridgeManger.cancelDirectCall(BaseActivity.this, dcUserCallNumber, dcRoomId);
                    } else if (msg.arg1 == ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_REJECT.ordinal()) {
                        CustomLog.e(MainActivity.CHAT_TAG, "TYPE REJECT");
                        DirectCallBridgeManger.rejectDirectCall(dcUserCallNumber);
                    } else if (msg.arg1 == ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_REQUEST.ordinal()) {
                        CustomLog.e(MainActivity.CHAT_TAG, "ARDIRECT MESSAGE_TYPE_DIRECT_REQUEST Roomid : " + dcRoomId);
                        // A request with free equal to "1" is dropped without further handling
                        // when isInserted for the caller in UserTable returns -25535. Any other
                        // code continues.
                        if ("1".equals(dcFree) && DBHelper.getInstance().isInserted("UserTable", dcUserCallNumber) == -25535)
                            return;

                        // The request details are cached under CASH_KEY_CHANGE_DIRECT_CALL before
                        // a path is chosen. Whichever path runs next, the change dialog,
                        // DirectCallActivity or changeDirectCall, can then read them from
                        // DataCash.
                        HashMap<String, String> changeDataMap = new HashMap<>();
                        changeDataMap.put("userCallNumber", dcUserCallNumber);
                        changeDataMap.put("roomId", dcRoomId);
                        changeDataMap.put("free", dcFree);
                        changeDataMap.put("languageCode", dcLanguageCode);
                        DataCash.getInstance().put(DataCashKeys.CASH_KEY_CHANGE_DIRECT_CALL, changeDataMap);

                        // Without a live MainActivity nothing happens after the cache write. Page
                        // 3 of the pager adapter is cast to CallPagerFragment, so the adapter must
                        // keep that fragment at index 3 or the cast throws ClassCastException.
                        if (MainActivity.getThis() != null) {
                            CallPagerFragment callFragment = (CallPagerFragment) MainActivity.getThis().mSectionsPagerAdapter.getItem(3);
                            // While the call fragment is matching, the user is asked through a
                            // dialog. Otherwise, when DirectCallBridgeManger.directCallListener is
                            // set, DirectCallActivity opens with the int type MESSAGE_DIRECT_CALL
                            // and a disconnect-and-call message. When the listener is unset, the
                            // change happens at once.
                            if (callFragment.isMatching()){
                                DirectCallBridgeManger.showChangeCallDialog(BaseActivity.this, dcUserCallNumber, dcFree);
                            } else {
                                if (DirectCallBridgeManger.directCallListener != null) {
                                    Intent intent = new Intent(BaseActivity.this, DirectCallActivity.class);
                                    intent.putExtra("userCallNumber", dcUserCallNumber);
                                    intent.putExtra("msg", getString(R.string.LN_CALL_DISCON_N_CALL));
                                    intent.putExtra("type", MESSAGE_DIRECT_CALL);
                                    intent.putExtra("free", dcFree);
                                    startActivity(intent);
                                } else {
                                    DirectCallBridgeManger.changeDirectCall(BaseActivity.this);
                                }
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Result codes a direct-call screen returns for REQUEST_DIRECT_CALL. onActivityResult handles
     * RESTART, NOT_ENOUGH_TOKEN and END; every other code, RESULT_DIRECT_NOTHING included, only
     * triggers the disconnect notice.
     */
    public static final int RESULT_DIRECT_RESTART = 2001;
    public static final int RESULT_DIRECT_NOT_ENOUGH_TOKEN = 2002;
    public static final int RESULT_DIRECT_END = 2003;
    public static final int RESULT_DIRECT_NOTHING = 2009;

    /**
     * Both GotoDirectCallActivity and the START_DIRECT_CALL handler case start the call screen
     * under this request code, so onActivityResult sees results from either.
     */
    public static final int REQUEST_DIRECT_CALL = 2000;
    /**
     * A mBaseHandler message code, not a request code; post it with an Intent in obj.
     */
    public static final int START_DIRECT_CALL = 1001;
    /**
     * Used by GotoCertifyPhoneActivity; onActivityResult in this class does not check for it.
     */
    public static final int REQUEST_CERTIFY_PHONE = 3000;

    /**
     * Message type codes. MESSAGE_DIRECT_CALL also serves as a mBaseHandler what value and as the
     * int type extra given to DirectCallActivity.
     */
    public static final int MESSAGE_CHAT = 904;
    public static final int MESSAGE_SYSTEM = 903;
    public static final int MESSAGE_DIRECT_CALL = 906;
    public static final int MESSAGE_LIKE_IT = 907;
    public static final int MESSAGE_PRIVATE_CHAT = 908;

    /**
     * FORCE_UPDATE and CANCELABLE_UPDATE travel in arg1 of a SHOW_UPDATE_DIALOG message from
     * checkUpdate to mBaseHandler.
     */
    private static final int FORCE_UPDATE = 11;
    private static final int CANCELABLE_UPDATE = 12;
    private static final int SHOW_UPDATE_DIALOG = 600;

    /**
     * Passed as the first format argument, before the token cost and gem name, to the
     * camera-change purchase and continue prompts in onClickCameraChange.
     */
    private final int CAMERA_EXPIRE_DATE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A sub-screen opened without a live MainActivity restarts the app. There is no return
        // here, so the rest of onCreate still runs afterwards.
        if (isMainSubActivity && MainActivity.getThis() == null) {
            CustomLog.e(TAG, "ARLAUNCH MainActivity is Null.");
            Utils.RestartApp(BaseActivity.this);
        }

        // Fresco is initialized on every activity creation, and the Firebase analytics and
        // crashlytics instances are stored in static ArgoConstants fields.
        Fresco.initialize(this);

        ArgoConstants.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        ArgoConstants.mFirebaseCrashlytics = FirebaseCrashlytics.getInstance();

        // If the app file paths cannot be set up, the app restarts and onCreate stops here. This
        // skips the window setup, preferences, database and meta-data reads below, so helper stays
        // null.
        if (!ArgoConstants.initFilePath(this)) {
            Utils.RestartApp(BaseActivity.this);
            return;
        }

        // Fixes portrait orientation, pans rather than resizes for the soft keyboard, and keeps
        // the screen on. On API 21 and above, the status bar color 0 is fully transparent ARGB.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CustomLog.d("ARGO", "BaseActivity setStatusBarColor : " + 0);
            getWindow().setStatusBarColor(0);
        }

        // Preferences and the DBHelper singleton must be ready before updateMyInfo, which reads
        // the saved call number from one and the user row from the other.
        Utils.initSharedPref(getApplicationContext());
        DBHelper.setInstance(getApplicationContext());
        helper = DBHelper.getInstance();

        updateMyInfo();
        ArgoConstants.getArgoStateMgr();

        // Copies three string entries from this application's meta-data into the static key
        // fields. A NameNotFoundException for this package is only logged.
        try {
            ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            TRANSLATE_KEY = bundle.get("google.translate.key").toString();
            AWS_REKOGNITION_ACCESS_KEY_ID = bundle.get("aws.rekognition.accessKey").toString();
            AWS_REKOGNITION_SECRET_KEY = bundle.get("aws.rekognition.secretKey").toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the state manager check fails, the method returns before notifying MainActivity.
     * Otherwise resuming any subclass, MainActivity included, calls MainActivity.onResumeProc.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!ArgoConstants.getArgoStateMgr().check(this))
            return;

        if (MainActivity.getThis() != null) {
            MainActivity.getThis().onResumeProc();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the handler drops queued dialog runnables and the delayed finish from
        // finishOnError, so none of them run against a destroyed activity. A visible loading
        // dialog is dismissed so its window is not left attached.
        mBaseHandler.removeCallbacksAndMessages(null);
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms of the stored one exits. For example, a press at 10000 ms
        // is stored; a press at 11500 ms (gap 1500) exits, while one at 12500 ms (gap 2500) shows
        // the toast again and becomes the new reference. The 0 <= gap test rejects a clock that
        // moved backwards.
        long currentTime = System.currentTimeMillis();
        long gap = currentTime - backPressedTime;

        try {
            if (0 <= gap && 2000 >= gap) {
                setResult(RESULT_CANCELED);
                // finishAffinity closes every activity of this task. Killing the process
                // afterwards ends background work too, so the next launch starts fresh.
                finishAffinity();
                android.os.Process.killProcess(android.os.Process.myPid());
            } else {
                backPressedTime = currentTime;
                Utils.showSimpleToast(this, R.string.LN_ETC_BACK, Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_DIRECT_CALL is handled. RESULT_DIRECT_RESTART switches the direct call
        // through DirectCallBridgeManger. Every other result first tells the call pager fragment
        // that the direct call disconnected. Then, if this activity is not finishing, it shows the
        // token-shortage promotion or the call-end dialog for the two matching codes.
        if (requestCode == REQUEST_DIRECT_CALL) {
            if (resultCode == RESULT_DIRECT_RESTART) {
                DirectCallBridgeManger.changeDirectCall(BaseActivity.this);
            } else {
                if (MainActivity.getThis() != null)
                    MainActivity.getThis().sendMessageToFragment(MainActivity.CALL_PAGER_FRAGMENT, FragmentMessage.DIRECTCALL_DISCONNECT, null);
                if (!isFinishing()) {
                    if (resultCode == RESULT_DIRECT_NOT_ENOUGH_TOKEN) {
                        PromotionDialog dialog = new PromotionDialog(this, null);

                        dialog.setText(getString(R.string.LN_DIRECTCALL_END_NOT_ENOUGH_TOKEN));

                        dialog.show();
                    }else if(resultCode == RESULT_DIRECT_END){
                        try {
                            new CallEndDialog(this).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the generic retry text as the toast message.
     */
    protected void finishOnError(int delay) {
        finishOnError(delay, getString(R.string.LN_RETRY));
    }

    /**
     * The toast goes through runOnUiThread, so this may be called from a background callback, and
     * finish is posted delay milliseconds later on mBaseHandler. For example, finishOnError(1500)
     * shows the toast now and finishes 1.5 s later, unless onDestroy clears the handler first.
     */
    protected void finishOnError(int delay, String toastMsg) {
        runOnUiThread(() -> Utils.showSimpleToast(this, toastMsg));
        mBaseHandler.postDelayed(() -> finish(), delay);
    }

    /**
     * Loads the cached identity only when MY_USER_INFO is still null, so a copy already set from
     * the server by procMyInfo is kept. The call number comes from preferences and the user row
     * from the database. The return value is always true and onCreate ignores it.
     */
    private boolean updateMyInfo() {
        if (ArgoConstants.MY_USER_INFO == null) {
            ArgoConstants.setMyCallNumber(Utils.getSharedPrefString("myUserCallNumber"));
            ArgoConstants.setMyUserInfo(DBHelper.getInstance().getUser(ArgoConstants.MY_CALL_NUMBER));

            CustomLog.d(TAG, "ARLAUNCHDETAIL MY_USER_INFO from DB first : MY_CALL_NUMBER=" + ArgoConstants.MY_CALL_NUMBER + " , " + ArgoConstants.MY_USER_INFO);
        }

        return true;
    }

    protected int getDp(int value) {
        return Utils.getDp(value, getResources().getDisplayMetrics().density);
    }

    /**
     * Below API 21 this does nothing, since Window.setStatusBarColor exists only from that level.
     */
    public void setStatusBarColor(int color){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CustomLog.d("ARGO", "BaseActivity setStatusBarColor : " + color);
            getWindow().setStatusBarColor(color);
        }
    }

    /**
     * Opens the system app-details screen for this package. NO_HISTORY and EXCLUDE_FROM_RECENTS
     * keep that screen out of the back stack and the recents list, and the caller's requestCode is
     * passed to startActivityForResult.
     */
    protected void moveApplicationSetting(int requestCode) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        startActivityForResult(intent, requestCode);
    }

    /**
     * The result comes back under REQUEST_CERTIFY_PHONE, with the isMainSubActivity extra set on
     * the intent for the certification screen.
     */
    public void GotoCertifyPhoneActivity() {
        Intent intent = new Intent(BaseActivity.this, IdentifyVerificationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("isMainSubActivity", true);
        startActivityForResult(intent, REQUEST_CERTIFY_PHONE);
    }

    /**
     * Uses MainActivity.REQUEST_PURCHASE as the request code, which onActivityResult in this class
     * does not handle.
     */
    public void GotoPurchaseActivity() {
        Intent purchaseIntent = new Intent(BaseActivity.this, PurchaseActivity.class);
        purchaseIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivityForResult(purchaseIntent, MainActivity.REQUEST_PURCHASE);
    }

    /**
     * Starts a direct call only for a host target or when the stored relation is ACCEPT or
     * RES_ACCEPT. Any other relation, such as REQ or no friend row, shows the cannot-call toast
     * instead. The extras describe the caller side with the string type "Caller", and the result
     * returns under REQUEST_DIRECT_CALL.
     */
    public void GotoDirectCallActivity(String userCallNumber, String languageCode, ArgoConstants.AppEventType appEventType, boolean isHost, String payDirectCallTokenId, boolean isPaymentWhenVideoRecv) {
        int relation = DBHelper.getInstance().getFriendRelation(userCallNumber);
        if (isHost || relation == ArgoConstants.FriendRequestSubType.ACCEPT.ordinal() || relation == ArgoConstants.FriendRequestSubType.RES_ACCEPT.ordinal()) {
            Intent intent = new Intent(BaseActivity.this, DirectCallActivity.class);
            intent.putExtra("type", "Caller");
            intent.putExtra("appEventType", appEventType.name());
            intent.putExtra("userCallNumber", userCallNumber);
            intent.putExtra("languageCode", languageCode);
            intent.putExtra("isHost", isHost);
            intent.putExtra("payDirectCallTokenId", payDirectCallTokenId);
            intent.putExtra("isPaymentWhenVideoRecv", isPaymentWhenVideoRecv);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivityForResult(intent, REQUEST_DIRECT_CALL);
        } else {
            Utils.showSimpleToast(this, R.string.LN_CHAT_CANNOT_CALL);
        }
    }

    /**
     * Spends tokens for the given use code and reports through tokenListener. It reports true
     * after a parsed success, false on any HTTP failure, and nothing at all when the body is null,
     * empty or fails to parse. The new balance from the first array element is stored after every
     * parsed success.
     */
    public void useToken(String useCode, final CheckListener tokenListener) {
        RequestParams params = new RequestParams();
        params.add("whereUseCode", useCode);

        ApiHelper.getInstance().useToken(params, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
                String body;
                if (response == null) {
                    return;
                }
                if (response.length == 0) {
                    return;
                }
                body = new String(response);
                try {
                    CustomLog.d(TAG, BaseActivity.this.hashCode() + " useToken : " + useCode + " , " + statusCode + " , " + body);
                    JSONArray jsonArray = new JSONArray(body);
                    String result = jsonArray.getJSONObject(0).getString("result");
                    int remainToken = jsonArray.getJSONObject(0).getInt("tokenBalances");

                    Utils.putSharedPrefInt(getString(R.string.pref_remain_token), remainToken);

                    // For P006, the returned expiryDateGMT is saved to the preference that
                    // checkCameraChangeExpireTime compares with the current GMT time. The
                    // in-memory flag is also set, so onClickCameraChange lets the switch through.
                    if ("P006".equals(useCode)) {
                        result.equals("PAYMENT_ALREADY");
                        String data = jsonArray.getJSONObject(0).getString("expiryDateGMT");
                        Utils.putSharedPrefString(getString(R.string.pref_camera_change_expiry_date), data);
                        DataCash.getInstance().put(DataCashKeys.CASH_KEY_CAMERA_CHANGE_USE, true);
                    }

                    if (tokenListener != null)
                        tokenListener.check(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.e(TAG, BaseActivity.this.hashCode() + " useToken, " + statusCode);
                // HTTP 402 gets the need-more-gems toast. tokenListener hears false for every
                // failure status, 402 included.
                if (statusCode == 402) {
                    Utils.showSimpleToast(BaseActivity.this, getString(R.string.LN_CASH_NEED_OTHER, getString(R.string.LN_GEM)));
                }
                if (tokenListener != null)
                    tokenListener.check(false);
            }
        });
    }

    /**
     * Gates switching away from the back camera. Facing back goes straight to okListener;
     * otherwise an unexpired P006 purchase lets it through. Without one, the P006 cost from the
     * cached token cost map decides the prompt: mode 2 with too few tokens only informs, and other
     * modes offer the purchase screen. With enough tokens, a continue prompt spends them and on
     * success calls tokenListener, then okListener. Declining a prompt, or a cost map without
     * P006, calls neither listener.
     */
    public void onClickCameraChange(final int mode, final DoneListener okListener, final DoneListener tokenListener) {
        if (ArgoConstants.CURRENT_CAMERA_FACING == Camera.CameraInfo.CAMERA_FACING_BACK) {
            okListener.done();
            return;
        }

        // Refreshes CASH_KEY_CAMERA_CHANGE_USE from the saved expiry before reading it, so an
        // expired purchase is not honoured.
        checkCameraChangeExpireTime();

        boolean isSubscription = false;
        if (DataCash.getInstance().isDataInserted(DataCashKeys.CASH_KEY_CAMERA_CHANGE_USE)) {
            isSubscription = (boolean) DataCash.getInstance().get(DataCashKeys.CASH_KEY_CAMERA_CHANGE_USE);
        } else {
            isSubscription = false;
        }

        if (isSubscription) {
            okListener.done();
            return;
        }

        // The map comes from cmd1_4_tokenInfoLookup, keyed by tokenId with the token cost as
        // value. When P006 has no price, the method returns without calling either listener.
        HashMap<String, Integer> tokenCostMap = ((HashMap<String, Integer>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_TOKEN_COST));
        if (!tokenCostMap.containsKey("P006"))
            return;

        int needToken = tokenCostMap.get("P006");
        if (!Utils.checkToken(this, needToken)) {
            // In mode 2 the dialog only states that the change is not possible. Its confirm text
            // is replaced and both listener methods are empty, so nothing follows the user's
            // choice.
            if (mode == 2) {
                CustomConfirmDialog dialog = Utils.createPurchaseDialog(BaseActivity.this, String.format(getString(R.string.LN_CASH_NEED_CAMERA_CHANGE_CANNOT)));
                dialog.addConfirmDialogListener(new CustomConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {

                    }

                    @Override
                    public void onCancel() {

                    }
                });
                dialog.setConfirmText(getString(R.string.LN_CONFIRM));
            } else {
                // The message is filled with CAMERA_EXPIRE_DATE (1), the P006 cost (for example
                // 30) and the gem name. Confirming opens the purchase screen.
                CustomConfirmDialog dialog = Utils.createPurchaseDialog(BaseActivity.this, String.format(getString(R.string.LN_CASH_NEED_CAMERA_CHANGE), CAMERA_EXPIRE_DATE, needToken, getString(R.string.LN_GEM)));
                dialog.addConfirmDialogListener(new CustomConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        GotoPurchaseActivity();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        } else {
            // Tokens are spent only after the user continues. tokenListener runs before
            // okListener, and both run only when useToken reports true, so a refused or failed
            // payment leaves the camera as is.
            Utils.createContinueAlert(BaseActivity.this, String.format(getString(R.string.LN_CASH_NEED_CAMERA_CHANGE_CONTINUE), CAMERA_EXPIRE_DATE, needToken, getString(R.string.LN_GEM)), (dialog, which) -> {
                useToken("P006", new BaseActivity.CheckListener() {
                    @Override
                    public void check(boolean isAvailable) {
                        if (isAvailable) {
                            tokenListener.done();
                            okListener.done();
                        }
                    }
                });
            }, (dialog, which) -> {

            });
        }
    }

    /**
     * Decides whether a paid camera change is still active. It compares the current time,
     * formatted in GMT with the same pattern as the saved expiryDateGMT, against that saved value.
     */
    private void checkCameraChangeExpireTime() {
        Date currentDate = new Date();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String currentTime = df.format(currentDate);
        long diffSec = 0;

        String endDate = Utils.getSharedPrefString(getString(R.string.pref_camera_change_expiry_date));
        // A null or blank saved expiry means there is no active purchase.
        if (endDate == null || endDate.trim().equals("")) {
            DataCash.getInstance().put(DataCashKeys.CASH_KEY_CAMERA_CHANGE_USE, false);
            return;
        }

        diffSec = Utils.calcDiffSecGMT("yyyy-MM-dd HH:mm:ss", currentTime, endDate);
        // Utils.calcDiffSecGMT gets the pattern, the current time and the expiry. A result below 1
        // is handled as expired and clears the saved expiry; 1 or more keeps the flag true.
        if (diffSec < 1) {
            Utils.putSharedPrefString(getString(R.string.pref_camera_change_expiry_date), null);
            DataCash.getInstance().put(DataCashKeys.CASH_KEY_CAMERA_CHANGE_USE, false);
        } else {
            DataCash.getInstance().put(DataCashKeys.CASH_KEY_CAMERA_CHANGE_USE, true);
        }
    }

    /**
     * Pending sync category names for the two launch stages. They are ArrayLists, so a name added
     * twice needs two checkCategoryRequest calls before the list empties, because remove(Object)
     * drops one occurrence per call.
     */
    public ArrayList<String> mCmd_1 = new ArrayList<>();
    public ArrayList<String> mCmd_2 = new ArrayList<>();

    /**
     * Each listener is held until its matching list empties, then called once and cleared. A new
     * requestCategory call replaces any listener that has not fired yet.
     */
    DoneListener requestCategory1DoneListener;
    DoneListener requestCategory2DoneListener;

    /**
     * Synchronized on the activity. Stores the listener and fires it at once when nothing is
     * queued; otherwise starts whichever of the token-info and server lookups are queued. Other
     * names in the list, such as REMAIN_TOKEN or SYNC_DATE added by cmd1_1_lookUpRemainToken and
     * cmd1_3_getSyncDate, are removed by their own callbacks, and the listener waits for them too.
     */
    public synchronized void requestCategory_1(DoneListener doneListener) {
        CustomLog.d(TAG, "ARLAUNCH requestCategory_1 mCmd_1:[" + mCmd_1.size() + "] , " + mCmd_1.toString());
        this.requestCategory1DoneListener = doneListener;

        if (mCmd_1.isEmpty()) {
            if (requestCategory1DoneListener != null) {
                requestCategory1DoneListener.done();
                requestCategory1DoneListener = null;
            }
            return;
        }

        if (mCmd_1.contains(DBHelper.SYNC_CATEGORY.TOKEN_INFO.name()))
            cmd1_4_tokenInfoLookup();

        if (mCmd_1.contains(DBHelper.SYNC_CATEGORY.SERVER.name()))
            cmd1_5_serverDataLookup();
    }

    /**
     * Same pattern as requestCategory_1 for the second stage. The lookups start in the order
     * below, but each completes asynchronously, so they may finish in any order. The listener
     * fires only after the last queued name is removed.
     */
    public synchronized void requestCategory_2(DoneListener doneListener) {
        CustomLog.d(TAG, "ARLAUNCH requestCategory_2 mCmd_2:[" + mCmd_2.size() + "] , " + mCmd_2.toString());
        this.requestCategory2DoneListener = doneListener;

        if (mCmd_2.isEmpty()) {
            if (requestCategory2DoneListener != null) {
                requestCategory2DoneListener.done();
                requestCategory2DoneListener = null;
            }
            return;
        }

        if (mCmd_2.contains(DBHelper.SYNC_CATEGORY.FRIEND.name()))
            cmd2_1_userFriendListLookup();

        if (mCmd_2.contains(DBHelper.SYNC_CATEGORY.FRIEND_INFO.name()))
            cmd2_2_checkMyFriendsInfo();

        if (mCmd_2.contains(DBHelper.SYNC_CATEGORY.BE_CUTOUT.name()))
            cmd2_3_beCutoutLookup();

        if (mCmd_2.contains(DBHelper.SYNC_CATEGORY.COUNTRY_FILTER.name()))
            cmd2_5_regionFilterLookup();

        if (mCmd_2.contains(DBHelper.SYNC_CATEGORY.COUNTRY_FILTER_CHARGE.name()))
            cmd2_10_regionFilterChargeLookup();

        if (mCmd_2.contains(DBHelper.SYNC_CATEGORY.TOKEN_HEART_INFO.name()))
            cmd2_6_tokenHeartInfoLookup();

        if (mCmd_2.contains(DBHelper.SYNC_CATEGORY.FRIEND_LIKE_IT.name()))
            cmd2_7_lookupFriendLikeIt();

        if (mCmd_2.contains(DBHelper.SYNC_CATEGORY.PROHIBITED_WORDS.name()))
            cmd2_8_lookupProhibitedWords();

        if (mCmd_2.contains(DBHelper.SYNC_CATEGORY.RECOMMEND_VIDEO_SETTING.name()))
            cmd2_9_lookupRecommendVideoSetting();
    }

    /**
     * Removes the finished name from both lists, since callers do not say which stage it belonged
     * to. It then fires and clears each stage listener whose list is now empty. For example, with
     * mCmd_2 holding FRIEND and BE_CUTOUT, finishing FRIEND fires nothing and finishing BE_CUTOUT
     * fires the stage-two listener. A cleared listener is not fired twice. Failure callbacks
     * below, except the 404 case of cmd2_6_tokenHeartInfoLookup, do not call this method, so their
     * name stays queued.
     */
    public void checkCategoryRequest(String doneKey) {
        mCmd_1.remove(doneKey);
        mCmd_2.remove(doneKey);

        CustomLog.d(TAG, "ARLAUNCH checkCategoryRequest remain mCmd_1:[" + mCmd_1.size() + "] , mCmd_2:[" + mCmd_2.size() + "] , done : [" + doneKey + "]");

        if (mCmd_1.isEmpty()) {
            if (requestCategory1DoneListener != null) {
                requestCategory1DoneListener.done();
                requestCategory1DoneListener = null;
            }
        }
        if (mCmd_2.isEmpty()) {
            if (requestCategory2DoneListener != null) {
                requestCategory2DoneListener.done();
                requestCategory2DoneListener = null;
            }
        }
    }

    /**
     * Queues REMAIN_TOKEN before sending the request, so a waiting stage-one listener also waits
     * for this result.
     */
    public void cmd1_1_lookUpRemainToken(DoneListener doneListener) {
        CustomLog.d(TAG, "ARLAUNCH cmd1_1_lookUpRemainToken");
        mCmd_1.add(DBHelper.SYNC_CATEGORY.REMAIN_TOKEN.name());
        ApiHelper.getInstance().remainTokenLookup(new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String body = new String(response);
                CustomLog.d(TAG, "ARLAUNCHDETAIL cmd1_1_lookUpRemainToken onSuccess : " + body);
                try {
                    JSONObject bodyObject = new JSONObject(body);
                    // The heart balance defaults to 0 when the response has no heartBalances.
                    // doneListener runs before the queue update, and a parse error skips
                    // doneListener but still removes REMAIN_TOKEN.
                    int remainToken = bodyObject.getInt("tokenBalances");
                    int tokenHeart = bodyObject.has("heartBalances") ? bodyObject.getInt("heartBalances") : 0;
                    Utils.putSharedPrefInt(getString(R.string.pref_remain_token), remainToken);
                    Utils.putSharedPrefInt(getString(R.string.pref_remain_heart), tokenHeart);
                    doneListener.done();
                } catch (Exception e) {
                    CustomLog.e(TAG, "Exception : " + e.toString());
                }

                checkCategoryRequest(DBHelper.SYNC_CATEGORY.REMAIN_TOKEN.name());
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.d(TAG, "ARLAUNCHDETAIL cmd1_1_lookUpRemainToken onFailure : " + statusCode);
                // HTTP 404 shows the login-info message and any other status the retry message. In
                // every failure case the activity finishes and REMAIN_TOKEN stays queued.
                if (statusCode == 404) {
                    Utils.showSimpleToast(BaseActivity.this, R.string.LN_LOGIN_INFO_CORRECT);
                } else {
                    Utils.showSimpleToast(BaseActivity.this, R.string.LN_RETRY);
                }
                finish();
            }
        });
    }

    /**
     * Fetches the user's own profile and hands it to procMyInfo, whose verdict checkListener
     * receives. When the body parses to null or throws, checkListener is not called. An available
     * user also records the MY_INFO sync date and removes MY_INFO from the queues, which does
     * nothing if it was never queued.
     */
    public void cmd1_2_lookupMyInfo(CheckListener checkListener, boolean isShowStopInfo) {
        CustomLog.d(TAG, "ARLAUNCH cmd1_2_lookupMyInfo");
        ApiHelper.getInstance().lookupUserInfo(ArgoConstants.MY_CALL_NUMBER, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String body = new String(response);
                CustomLog.d(TAG, "ARLAUNCHDETAIL cmd1_2_lookupMyInfo onSuccess : " + body);
                try {
                    UserInfo userInfo = Utils.parseJsonData(body, UserInfo.class);
                    if (userInfo != null) {
                        procMyInfo(userInfo, new CheckListener() {
                            @Override
                            public void check(boolean availableUser) {
                                if (availableUser) {
                                    helper.insertSyncDate(DBHelper.SYNC_CATEGORY.MY_INFO.name());
                                    checkCategoryRequest(DBHelper.SYNC_CATEGORY.MY_INFO.name());
                                }

                                checkListener.check(availableUser);
                            }
                        }, isShowStopInfo);
                    }
                } catch (Exception e) {
                    CustomLog.e(TAG, "Exception : " + e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody,
                                  Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.d(TAG, "ARLAUNCHDETAIL cmd1_2_lookupMyInfo onFailure : " + statusCode);
                // HTTP 404 sends a LoginActivity back to its login fragment or logs a MainActivity
                // out, then returns without finishing. 403 and 500 show their toasts and other
                // codes show none. Every non-404 failure finishes the activity.
                if (statusCode == 404) {
                    Utils.showSimpleToast(BaseActivity.this, getString(R.string.LN_LOGIN_INFO_CORRECT));
                    if (BaseActivity.this instanceof LoginActivity) {
                        ((LoginActivity) BaseActivity.this).changeLoginFragment();
                    } else if (BaseActivity.this instanceof MainActivity) {
                        ((MainActivity) BaseActivity.this).logout(false);
                    }
                    return;
                }
                if (statusCode == 403) {
                    Utils.showSimpleToast(BaseActivity.this, getString(R.string.LN_FRIEND_STOP_USER));
                } else if (statusCode == 500) {
                    Utils.showSimpleToast(BaseActivity.this, getString(R.string.LN_RETRY));
                }
                finish();
            }
        });
    }

    /**
     * Publishes the server copy as the current user, upserts it in UserTable by the FOUND or
     * NOT_FOUND code, and saves login fields to preferences before deciding availability. Only
     * status USE without a pause reports true. A paused or non-USE account reports false and shows
     * its dialog when isShowStopInfo is set. Any exception shows a retry toast and reports false.
     */
    private void procMyInfo(UserInfo userInfo, CheckListener checkListener, boolean isShowStopInfo) {
        String callNumber = userInfo.getUserCallNumber();
        ArgoConstants.setMyCallNumber(callNumber);
        ArgoConstants.setMyUserInfo(userInfo);

        CustomLog.d(TAG, "ARLAUNCHDETAIL MY_USER_INFO from Server : MY_CALL_NUMBER=" + ArgoConstants.MY_CALL_NUMBER + " , " + ArgoConstants.MY_USER_INFO);
        try {
            int myUserInfoInsertedCode = helper.isInserted("UserTable", callNumber);
            if (myUserInfoInsertedCode == DBHelper.NOT_FOUND)
                helper.insertUser(userInfo);
            else if (myUserInfoInsertedCode == DBHelper.FOUND)
                helper.updateUser(callNumber, userInfo);

            Utils.putSharedPrefString("loginEmail", userInfo.getEmail());
            Utils.putSharedPrefString("myUserCallNumber", callNumber);
            Utils.putSharedPrefString("birthYear", userInfo.getBirthYear());
            Utils.putSharedPrefString("genderCode", userInfo.getGenderCode());
            Utils.putSharedPrefString("countryCode", userInfo.getCountryCode());

            if ("USE".equals(userInfo.getUserStatus())) {
                if (userInfo.getAccountPause()) { // 정지 체크
                    if (isShowStopInfo)
                        procMyInfoPaused();
                } else {
                    // Phone certification is requested when the network country (compared after
                    // upper-casing) and the account country are both KR and the phone is not
                    // certified. For example, network "kr" with account "KR" and no certification
                    // opens the dialog, while network "US" does not. The user is still reported
                    // available.
                    if ((ArgoConstants.NETWORK_COUNTRY_CODE != null && ArgoConstants.NETWORK_COUNTRY_CODE.toUpperCase().equals("KR") &&
                            userInfo.getCountryCode() != null && userInfo.getCountryCode().equals("KR") && !userInfo.isPhoneCertified())) {
                        procNeedCertifyPhone();
                    }
                    checkListener.check(true);
                    return;
                }
            } else {
                if (isShowStopInfo)
                    procMyInfoStop();
            }
        } catch (Exception e) {
            Utils.showSimpleToast(this, getString(R.string.LN_RETRY));
            CustomLog.d(TAG, "CALL CATCH : " + e.toString());
            e.printStackTrace();
        }
        checkListener.check(false);
    }

    /**
     * Created at most once per activity: after the first build it is never set back to null. Later
     * calls while it is hidden post a runnable that finds it non-null and shows nothing.
     */
    AlertDialog certifyCheckDialog;

    private void procNeedCertifyPhone() {
        if (certifyCheckDialog == null || !certifyCheckDialog.isShowing()) {
            // Built and shown on the main thread through mBaseHandler. It cannot be cancelled, and
            // its only button opens the certification screen.
            mBaseHandler.post(() -> {
                if (certifyCheckDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.LN_CONFIRM), (dialog, which) -> {
                        GotoCertifyPhoneActivity();
                    });
                    builder.setMessage(getString(R.string.LN_CERTIFY_PHONE_DETAIL));
                    certifyCheckDialog = builder.create();
                    certifyCheckDialog.show();
                }
            });
        }
    }

    /**
     * Shows the pause notice for the current MY_USER_INFO. The reason text depends on reportCode:
     * IMPROPER_PHOTO and IMPROPER_VIDEO have their own strings, any other non-empty code uses the
     * verbal-abuse string, and an empty code leaves a single space. Confirming finishes the
     * activity.
     */
    private void procMyInfoPaused() {
        final UserInfo userInfo = ArgoConstants.MY_USER_INFO;
        mBaseHandler.post(() -> {
            if (!isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.LN_CONFIRM), (dialog, which) -> {
                    finish();
                });
                String message = " ";
                if (StringUtils.isNotEmpty(userInfo.getReportCode())) {
                    String reportCode = userInfo.getReportCode();
                    switch (reportCode) {
                        case "IMPROPER_PHOTO":
                            message = getString(R.string.LN_MSG_IMPROPER_PHOTO);
                            break;
                        case "IMPROPER_VIDEO":
                            message = getString(R.string.LN_MSG_IMPROPER_VIDEO);
                            break;
                        default:
                            message = getString(R.string.LN_MSG_VERBAL_ABUSE);
                            break;
                    }
                }

                try {
                    // The stored stop time is GMT text without a zone, so "+0000" is appended to
                    // parse it with the Z pattern; it is then shown in the user's timezone. For
                    // example, 12:00:00 GMT appears as 21:00:00 for a timezone nine hours ahead.
                    // An unknown timezone ID falls back to GMT, and a parse failure shows the raw
                    // GMT text.
                    String utcDate = userInfo.getAccountPauseStopDateGMT();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
                    Date date = sdf.parse(utcDate + "+0000");
                    DateFormat display = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    display.setTimeZone(TimeZone.getTimeZone(userInfo.getTimezone()));
                    String showExpireDate = display.format(date);
                    builder.setMessage(getString(R.string.LN_FRIEND_STOP_USER)+ "\n\n ( ... ~ " + showExpireDate + " )" + "\n\n : " + message);
                } catch (Exception e) {
                    builder.setMessage(getString(R.string.LN_FRIEND_STOP_USER)+ "\n\n ( ... ~ " + userInfo.getAccountPauseStopDateGMT() + " )" + "\n\n : " + message);
                }

                builder.create().show();
            }
        });
    }

    /**
     * Status LEAVE shows the leave message and SUSPEND the stop message; any other status leaves
     * the dialog without a message. The dialog cannot be cancelled, and its button finishes the
     * activity.
     */
    private void procMyInfoStop() {
        final UserInfo userInfo = ArgoConstants.MY_USER_INFO;
        mBaseHandler.post(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.LN_CONFIRM), (dialog, which) -> {
                finish();
            });

            try {
                if (userInfo.getUserStatus().equals("LEAVE")) {
                    builder.setMessage(getString(R.string.LN_FRIEND_LEAVE_USER));
                } else if (userInfo.getUserStatus().equals("SUSPEND")) {
                    builder.setMessage(getString(R.string.LN_FRIEND_STOP_USER));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            builder.create().show();
        });
    }

    /**
     * Reads the server's per-category update markers into DBHelper's static fields, overwriting
     * only the keys present. It then queues each category whose locally recorded value from
     * helper.getAllSyncDate is missing or different. MY_INFO and the ITEM_ markers are stored but
     * not compared here. SYNC_DATE is queued first, so stage one waits for this response.
     */
    public void cmd1_3_getSyncDate(DoneListener doneListener) {
        CustomLog.d(TAG, "ARLAUNCH cmd1_3_getSyncDate");
        mCmd_1.add(DBHelper.SYNC_CATEGORY.SYNC_DATE.name());
        ApiHelper.getInstance().getSyncDate(new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String body = new String(response);
                CustomLog.d(TAG, "ARLAUNCHDETAIL cmd1_3_getSyncDate onSuccess : " + body);
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    if(jsonObject.has(DBHelper.SYNC_CATEGORY.FRIEND.name()))
                        DBHelper.SYNC_FRIEND_DATE = jsonObject.getString(DBHelper.SYNC_CATEGORY.FRIEND.name());
                    if(jsonObject.has(DBHelper.SYNC_CATEGORY.FRIEND_INFO.name()))
                        DBHelper.SYNC_FRIEND_INFO_DATE = jsonObject.getString(DBHelper.SYNC_CATEGORY.FRIEND_INFO.name());
                    if(jsonObject.has(DBHelper.SYNC_CATEGORY.BE_CUTOUT.name()))
                        DBHelper.SYNC_BE_CUTOUT_DATE = jsonObject.getString(DBHelper.SYNC_CATEGORY.BE_CUTOUT.name());
                    if(jsonObject.has(DBHelper.SYNC_CATEGORY.SERVER.name()))
                        DBHelper.SYNC_SERVER_DATE = jsonObject.getString(DBHelper.SYNC_CATEGORY.SERVER.name());
                    if(jsonObject.has(DBHelper.SYNC_CATEGORY.COUNTRY_FILTER.name()))
                        DBHelper.SYNC_COUNTRY_FILTER_DATE = jsonObject.getString(DBHelper.SYNC_CATEGORY.COUNTRY_FILTER.name());
                    if(jsonObject.has(DBHelper.SYNC_CATEGORY.COUNTRY_FILTER_CHARGE.name()))
                        DBHelper.SYNC_COUNTRY_FILTER_CHARGE_DATE = jsonObject.getString(DBHelper.SYNC_CATEGORY.COUNTRY_FILTER_CHARGE.name());
                    if(jsonObject.has(DBHelper.SYNC_CATEGORY.TOKEN_INFO.name()))
                        DBHelper.SYNC_TOKEN_INFO = jsonObject.getString(DBHelper.SYNC_CATEGORY.TOKEN_INFO.name());
                    if(jsonObject.has(DBHelper.SYNC_CATEGORY.TOKEN_HEART_INFO.name()))
                        DBHelper.SYNC_TOKEN_HEART_INFO = jsonObject.getString(DBHelper.SYNC_CATEGORY.TOKEN_HEART_INFO.name());
                    if(jsonObject.has(DBHelper.SYNC_CATEGORY.MY_INFO.name()))
                        DBHelper.SYNC_MY_INFO_DATE = jsonObject.getString(DBHelper.SYNC_CATEGORY.MY_INFO.name());
                    if(jsonObject.has(DBHelper.SYNC_CATEGORY.FRIEND_LIKE_IT.name()))
                        DBHelper.SYNC_FRIEND_LIKE_IT_DATE = jsonObject.getString(DBHelper.SYNC_CATEGORY.FRIEND_LIKE_IT.name());
                    if(jsonObject.has(DBHelper.SYNC_CATEGORY.PROHIBITED_WORDS.name()))
                        DBHelper.SYNC_PROHIBITED_WORDS_DATE = jsonObject.getString(DBHelper.SYNC_CATEGORY.PROHIBITED_WORDS.name());
                    if(jsonObject.has(DBHelper.SYNC_CATEGORY.RECOMMEND_VIDEO_SETTING.name()))
                        DBHelper.SYNC_RECOMMEND_VIDEO_SETTING_DATE = jsonObject.getString(DBHelper.SYNC_CATEGORY.RECOMMEND_VIDEO_SETTING.name());
                    if(jsonObject.has(DBHelper.SYNC_CATEGORY.ITEM_OVERLAY.name()))
                        DBHelper.SYNC_ITEM_OVERLAY_DATE = jsonObject.getString(DBHelper.SYNC_CATEGORY.ITEM_OVERLAY.name());
                    if(jsonObject.has(DBHelper.SYNC_CATEGORY.ITEM_STICKER.name()))
                        DBHelper.SYNC_ITEM_STICKER_DATE = jsonObject.getString(DBHelper.SYNC_CATEGORY.ITEM_STICKER.name());
                    if(jsonObject.has(DBHelper.SYNC_CATEGORY.ITEM_TIME_STICKER.name()))
                        DBHelper.SYNC_ITEM_TIME_STICKER_DATE = jsonObject.getString(DBHelper.SYNC_CATEGORY.ITEM_TIME_STICKER.name());
                    if(jsonObject.has(DBHelper.SYNC_CATEGORY.ITEM_EMOTICON.name()))
                        DBHelper.SYNC_ITEM_EMOTICON_DATE = jsonObject.getString(DBHelper.SYNC_CATEGORY.ITEM_EMOTICON.name());

                    HashMap<String, String> syncDataMaps = helper.getAllSyncDate();

                    // An empty local record, as on a first launch, queues every category of both
                    // stages without comparing.
                    if (syncDataMaps.size() == 0) {
                        mCmd_1.add(DBHelper.SYNC_CATEGORY.TOKEN_INFO.name());
                        mCmd_1.add(DBHelper.SYNC_CATEGORY.SERVER.name());

                        mCmd_2.add(DBHelper.SYNC_CATEGORY.FRIEND.name());
                        mCmd_2.add(DBHelper.SYNC_CATEGORY.FRIEND_INFO.name());
                        mCmd_2.add(DBHelper.SYNC_CATEGORY.BE_CUTOUT.name());
                        mCmd_2.add(DBHelper.SYNC_CATEGORY.COUNTRY_FILTER.name());
                        mCmd_2.add(DBHelper.SYNC_CATEGORY.COUNTRY_FILTER_CHARGE.name());
                        mCmd_2.add(DBHelper.SYNC_CATEGORY.TOKEN_HEART_INFO.name());
                        mCmd_2.add(DBHelper.SYNC_CATEGORY.FRIEND_LIKE_IT.name());
                        mCmd_2.add(DBHelper.SYNC_CATEGORY.PROHIBITED_WORDS.name());
                        mCmd_2.add(DBHelper.SYNC_CATEGORY.RECOMMEND_VIDEO_SETTING.name());
                    } else {
                        // For example, local TOKEN_INFO "a" and SERVER "b" against server values
                        // "a" and "c" queue only SERVER. A compared category with no local entry
                        // is queued, because its value is null.
                        String tokenInfo = syncDataMaps.get(DBHelper.SYNC_CATEGORY.TOKEN_INFO.name());
                        if (tokenInfo == null || !tokenInfo.equals(DBHelper.SYNC_TOKEN_INFO))
                            mCmd_1.add(DBHelper.SYNC_CATEGORY.TOKEN_INFO.name());

                        String server = syncDataMaps.get(DBHelper.SYNC_CATEGORY.SERVER.name());
                        if (server == null || !server.equals(DBHelper.SYNC_SERVER_DATE))
                            mCmd_1.add(DBHelper.SYNC_CATEGORY.SERVER.name());

                        String friend = syncDataMaps.get(DBHelper.SYNC_CATEGORY.FRIEND.name());
                        if (friend == null || !friend.equals(DBHelper.SYNC_FRIEND_DATE))
                            mCmd_2.add(DBHelper.SYNC_CATEGORY.FRIEND.name());

                        String friendInfo = syncDataMaps.get(DBHelper.SYNC_CATEGORY.FRIEND_INFO.name());
                        if (friendInfo == null || !friendInfo.equals(DBHelper.SYNC_FRIEND_INFO_DATE))
                            mCmd_2.add(DBHelper.SYNC_CATEGORY.FRIEND_INFO.name());

                        String beCutout = syncDataMaps.get(DBHelper.SYNC_CATEGORY.BE_CUTOUT.name());
                        if (beCutout == null || !beCutout.equals(DBHelper.SYNC_BE_CUTOUT_DATE))
                            mCmd_2.add(DBHelper.SYNC_CATEGORY.BE_CUTOUT.name());

                        String countryFilter = syncDataMaps.get(DBHelper.SYNC_CATEGORY.COUNTRY_FILTER.name());
                        if (countryFilter == null || !countryFilter.equals(DBHelper.SYNC_COUNTRY_FILTER_DATE))
                            mCmd_2.add(DBHelper.SYNC_CATEGORY.COUNTRY_FILTER.name());

                        // COUNTRY_FILTER_CHARGE and RECOMMEND_VIDEO_SETTING are compared only when
                        // the server supplied a marker for them. With no marker, they are not
                        // queued here.
                        if (DBHelper.SYNC_COUNTRY_FILTER_CHARGE_DATE != null) {
                            String countryFilterCharge = syncDataMaps.get(DBHelper.SYNC_CATEGORY.COUNTRY_FILTER_CHARGE.name());
                            if (countryFilterCharge == null || !countryFilterCharge.equals(DBHelper.SYNC_COUNTRY_FILTER_CHARGE_DATE))
                                mCmd_2.add(DBHelper.SYNC_CATEGORY.COUNTRY_FILTER_CHARGE.name());
                        }

                        String tokenHeartInfo = syncDataMaps.get(DBHelper.SYNC_CATEGORY.TOKEN_HEART_INFO.name());
                        if (tokenHeartInfo == null || !tokenHeartInfo.equals(DBHelper.SYNC_TOKEN_HEART_INFO))
                            mCmd_2.add(DBHelper.SYNC_CATEGORY.TOKEN_HEART_INFO.name());

                        String friendLikeIt = syncDataMaps.get(DBHelper.SYNC_CATEGORY.FRIEND_LIKE_IT.name());
                        if (friendLikeIt == null || !friendLikeIt.equals(DBHelper.SYNC_FRIEND_LIKE_IT_DATE))
                            mCmd_2.add(DBHelper.SYNC_CATEGORY.FRIEND_LIKE_IT.name());

                        String prohibitedWords = syncDataMaps.get(DBHelper.SYNC_CATEGORY.PROHIBITED_WORDS.name());
                        if (prohibitedWords == null || !prohibitedWords.equals(DBHelper.SYNC_PROHIBITED_WORDS_DATE))
                            mCmd_2.add(DBHelper.SYNC_CATEGORY.PROHIBITED_WORDS.name());

                        if (DBHelper.SYNC_RECOMMEND_VIDEO_SETTING_DATE != null) {
                            String recommendVideoSetting = syncDataMaps.get(DBHelper.SYNC_CATEGORY.RECOMMEND_VIDEO_SETTING.name());
                            if (recommendVideoSetting == null || !recommendVideoSetting.equals(DBHelper.SYNC_RECOMMEND_VIDEO_SETTING_DATE))
                                mCmd_2.add(DBHelper.SYNC_CATEGORY.RECOMMEND_VIDEO_SETTING.name());
                        }
                    }

                    // Even when markers match, a missing token cost or heart cost preference
                    // forces the matching lookup, so those maps exist after the launch.
                    if (!mCmd_1.contains(DBHelper.SYNC_CATEGORY.TOKEN_INFO.name()) && Utils.getSharedPrefString(getString(R.string.pref_token_cost)) == null)
                        mCmd_1.add(DBHelper.SYNC_CATEGORY.TOKEN_INFO.name());

                    if (!mCmd_2.contains(DBHelper.SYNC_CATEGORY.TOKEN_HEART_INFO.name()) && Utils.getSharedPrefString(getString(R.string.pref_token_heart_info)) == null)
                        mCmd_2.add(DBHelper.SYNC_CATEGORY.TOKEN_HEART_INFO.name());

                    // An empty string is saved before each expiry lookup, so the lookup runs only
                    // while the preference key is absent. Until the lookup answers, the empty
                    // value reads as no purchase.
                    boolean containCountryFilterExpireDate = Utils.containSharedPrefKey(getString(R.string.pref_country_expiry_date));
                    if (!containCountryFilterExpireDate) {
                        Utils.putSharedPrefString(getString(R.string.pref_country_expiry_date), "");
                        lookUpRegionExpireDate();
                    }

                    boolean containCameraChangeExpireDate = Utils.containSharedPrefKey(getString(R.string.pref_camera_change_expiry_date));
                    if (!containCameraChangeExpireDate) {
                        Utils.putSharedPrefString(getString(R.string.pref_camera_change_expiry_date), "");
                        lookUpCameraChangeExpireDate();
                    }
                    // doneListener runs before SYNC_DATE leaves the queue. On a parse error, a
                    // retry toast replaces doneListener but SYNC_DATE is still removed. An HTTP
                    // failure only shows a toast and leaves SYNC_DATE queued.
                    doneListener.done();
                } catch (Exception e) {
                    CustomLog.d(TAG, "cmd1_3_getSyncDate Error : " + e.toString());
                    e.printStackTrace();
                    Utils.showSimpleToast(BaseActivity.this, R.string.LN_RETRY);
                }
                checkCategoryRequest(DBHelper.SYNC_CATEGORY.SYNC_DATE.name());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.d(TAG, "ARLAUNCHDETAIL cmd1_3_getSyncDate onFailure : " + statusCode);
                Utils.showSimpleToast(BaseActivity.this, R.string.LN_RETRY);
            }
        });
    }

    /**
     * Builds a tokenId-to-cost map, with later entries overwriting duplicates. It is stored as
     * JSON in preferences and as a HashMap in DataCash for the cost lookups in onClickCameraChange
     * and showHostDirectCallPopup. The TOKEN_INFO sync is recorded only after both writes succeed,
     * and TOKEN_INFO leaves the queue even when parsing fails.
     */
    private void cmd1_4_tokenInfoLookup() {
        ApiHelper.getInstance().tokenInfoLookup(new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
                String body = new String(response);
                try {
                    CustomLog.d(TAG, "ARLAUNCHDETAIL cmd1_4_tokenInfoLookup : " + body);
                    JSONArray jsonArray = new JSONArray(body);
                    HashMap<String, Integer> tokenCostMap = new HashMap<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String tokenId = jsonArray.getJSONObject(i).getString("tokenId");
                        int tokenUseValue = jsonArray.getJSONObject(i).getInt("tokenUseValue");
                        tokenCostMap.put(tokenId, tokenUseValue);
                    }

                    String jsonStr = new Gson().toJson(tokenCostMap);
                    Utils.putSharedPrefString(getString(R.string.pref_token_cost), jsonStr);

                    DataCash.getInstance().put(DataCashKeys.CASH_KEY_TOKEN_COST, tokenCostMap);
                    helper.insertSyncDate(DBHelper.SYNC_CATEGORY.TOKEN_INFO.name());
                } catch (Exception e) {
                    CustomLog.e(TAG, "Exception : " + e.toString());
                }

                checkCategoryRequest(DBHelper.SYNC_CATEGORY.TOKEN_INFO.name());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                mBaseHandler.post(() -> Utils.showSimpleToast(BaseActivity.this, R.string.LN_RETRY));
            }
        });
    }

    private void cmd1_5_serverDataLookup() {
        ApiHelper.getInstance().serverDataLookup(new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String body = new String(response);

                try {
                    JSONObject jsonObject = new JSONObject(body);

                    // the response carries TURN credentials, so the body is not logged
                    CustomLog.d("ARGO", "cmd1_5_serverDataLookup");

                    // Only the first SIGNAL entry is used, for both the socket URL and the extra
                    // POST URL.
                    JSONArray signalArray = jsonObject.getJSONArray("SIGNAL");
                    String wsUrl = signalArray.getJSONObject(0).getString("serverUrl");

                    String wsPostUrl = jsonObject.getJSONArray("SIGNAL").getJSONObject(0).getString("extraServerUrl");

                    LinkedList<PeerConnection.IceServer> iceServerList = new LinkedList<>();
                    JSONArray turnArray = jsonObject.getJSONArray("TURN");
                    JSONObject turnObject = turnArray.getJSONObject(0);

                    // Every "argo@" is removed from the TURN URL before use, while the username
                    // and password stay as sent.
                    String turnUrl = turnObject.getString("serverUrl").replaceAll("argo@", "");
                    String turnId = turnObject.getString("serverUsername");
                    String turnPassword = turnObject.getString("serverPassword");

                    PeerConnection.IceServer turnIceServer = new PeerConnection.IceServer(turnUrl, turnId, turnPassword);
                    // With SERVER_TYPE equal to ArgoConstants.ServerType.이중화테스트, a fixed TURN URL
                    // is used with the server's credentials; otherwise the server's TURN entry is
                    // used. Either way it is added first, ahead of the STURN entries, which carry
                    // empty credentials.
                    iceServerList.add(ArgoConstants.SERVER_TYPE == ArgoConstants.ServerType.이중화테스트 ? new PeerConnection.IceServer("turn:argo@203.0.113.10:3478", turnId, turnPassword) : turnIceServer);

                    JSONArray sturnArray = jsonObject.getJSONArray("STURN");
                    for (int i = 0; i < sturnArray.length(); i++) {
                        JSONObject sturnObject = sturnArray.getJSONObject(i);
                        String stunUrl = sturnObject.getString("serverUrl");
                        PeerConnection.IceServer stunIceServer = new PeerConnection.IceServer(stunUrl, "", "");
                        iceServerList.add(stunIceServer);
                    }

                    // A missing or malformed VF array is caught here, leaving the list empty while
                    // the rest of the server info is still saved.
                    LinkedList<ServerInfo.ServerDetail> serverDetails = new LinkedList<>();
                    try {
                        JSONArray vfArray = jsonObject.getJSONArray("VF");
                        Gson gson = new Gson();
                        for (int i = 0; i < vfArray.length(); i++) {
                            ServerInfo.ServerDetail serverDetail = gson.fromJson(vfArray.getJSONObject(i).toString(), ServerInfo.ServerDetail.class);
                            serverDetails.add(serverDetail);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The assembled ServerInfo is stored in this field, in preferences as JSON
                    // under ServerInfo, and in DataCash. ArgoConstants.VF_SERVER_URL is taken from
                    // the entry getVfServer picks. Any exception before these lines skips all of
                    // them and the SERVER sync record, though SERVER still leaves the queue.
                    mServerInfo = new ServerInfo();
                    mServerInfo.setWsUrl(wsUrl);
                    mServerInfo.setWsPostUrl(wsPostUrl);
                    mServerInfo.setIceServers(iceServerList);
                    mServerInfo.setVfServers(serverDetails);
                    ArgoConstants.VF_SERVER_URL = mServerInfo.getVfServer().serverUrl;
                    String jsonStr = new Gson().toJson(mServerInfo);
                    Utils.putSharedPrefString("ServerInfo", jsonStr);
                    DataCash.getInstance().put(DataCashKeys.CASH_KEY_SERVER_INFO, mServerInfo);
                    helper.insertSyncDate(DBHelper.SYNC_CATEGORY.SERVER.name());
                } catch (Exception e) {
                    CustomLog.e(TAG, "Exception : " + e.toString());
                }

                checkCategoryRequest(DBHelper.SYNC_CATEGORY.SERVER.name());
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                Toast.makeText(BaseActivity.this, getString(R.string.LN_RETRY), Toast.LENGTH_SHORT).show();
                mBaseHandler.post(() -> Utils.showSimpleToast(BaseActivity.this, R.string.LN_RETRY));
            }
        });
    }

    /**
     * Reconciles the local friend table with the server list, which includes each friend's user
     * info.
     */
    private void cmd2_1_userFriendListLookup() {
        RequestParams params = new RequestParams();
        params.add("userCallNumber", ArgoConstants.MY_CALL_NUMBER);
        params.add("inUserInfo", "true");
        ApiHelper.getInstance().friendListLookup(params, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String body = new String(response);
                CustomLog.d(TAG, "ARLAUNCHDETAIL cmd2_1_userFriendListLookup onSuccess : " + body);

                try {
                    JSONArray jsonArray = new JSONArray(body);
                    HashMap<String, FriendItem> beforeFriends = helper.getAllFriendUser();
                    // Local friends are deleted only when the server list is shorter. For example,
                    // local A, B, C against server A, C removes A and C from the copy and deletes
                    // B through deleteAll. A list of equal or greater length deletes nothing.
                    if (jsonArray.length() < beforeFriends.size()) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String keptUserCallNumber = jsonArray.getJSONObject(i).getString("friendUserCallNumber");
                            beforeFriends.remove(keptUserCallNumber);
                        }
                        for (String deleteUserCallNumber : beforeFriends.keySet()) {
                            helper.deleteAll(deleteUserCallNumber);
                        }
                    }

                    List<FriendItem> updateList = new ArrayList<>();
                    List<FriendItem> insertList = new ArrayList<>();
                    List<UserInfo> insertUserList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject friendObject = jsonArray.getJSONObject(i);
                        FriendItem friendItem = Utils.parseJsonData(friendObject.toString(), FriendItem.class);
                        // The server status text is mapped to the FriendRequestSubType ordinal
                        // stored locally. An unmatched text keeps whatever relation the parsed
                        // item already had.
                        String requestStatusCode = friendObject.getString("friendRequestStatusCode");
                        if (requestStatusCode.equals(ArgoConstants.FriendRequestSubType.REQ.name()))            // 친구신청보냄
                            friendItem.setRelationStatus(ArgoConstants.FriendRequestSubType.REQ.ordinal());
                        else if (requestStatusCode.equals(ArgoConstants.FriendRequestSubType.RES_ACCEPT.name()))    // 내가 수락함
                            friendItem.setRelationStatus(ArgoConstants.FriendRequestSubType.RES_ACCEPT.ordinal());
                        else if (requestStatusCode.equals(ArgoConstants.FriendRequestSubType.RES_IGNORE.name()))    // 내가 무시함
                            friendItem.setRelationStatus(ArgoConstants.FriendRequestSubType.RES_IGNORE.ordinal());
                        else if (requestStatusCode.equals(ArgoConstants.FriendRequestSubType.RECV.name()))        // 후보친구
                            friendItem.setRelationStatus(ArgoConstants.FriendRequestSubType.RECV.ordinal());
                        else if (requestStatusCode.equals(ArgoConstants.FriendRequestSubType.ACCEPT.name()))    // 내가 친구리퀘스트 받고 수락함
                            friendItem.setRelationStatus(ArgoConstants.FriendRequestSubType.ACCEPT.ordinal());
                        else if (requestStatusCode.equals(ArgoConstants.FriendRequestSubType.IGNORE.name()))    // 내가 친구리퀘스트 받고 무시함
                            friendItem.setRelationStatus(ArgoConstants.FriendRequestSubType.IGNORE.ordinal());

                        CustomLog.d(TAG, "Friend item : " + friendItem);
                        // FOUND rows are updated, NOT_FOUND rows inserted, and other codes
                        // skipped. The friend's user record is inserted only when UserTable lacks
                        // it. All writes happen in batches after the loop.
                        int insertedCode = helper.isInserted("FriendTable", friendItem.getFriendUserCallNumber());
                        if (insertedCode == DBHelper.FOUND) {
                            updateList.add(friendItem);
                        } else if (insertedCode == DBHelper.NOT_FOUND) {
                            insertList.add(friendItem);
                        }

                        if (helper.isInserted("UserTable", friendItem.getFriendUserCallNumber()) == DBHelper.NOT_FOUND)
                            insertUserList.add(friendItem.getFriendUser());
                    }
                    CustomLog.d(TAG, "ARLAUNCHDETAIL cmd2_1_userFriendListLookup onSuccess needUpdateFriend=" + updateList.size() + " , needInsertFriend=" + insertList.size() + " , needInsertUser=" + insertUserList.size());
                    helper.updateFriendUser(updateList);
                    helper.insertFriend(insertList);
                    helper.insertUser(insertUserList);
                    helper.insertSyncDate(DBHelper.SYNC_CATEGORY.FRIEND.name());
                } catch (Exception e) {
                    CustomLog.d(TAG, "ARLAUNCHDETAIL cmd2_1_userFriendListLookup Error : " + e.toString());
                    e.printStackTrace();
                }

                checkCategoryRequest(DBHelper.SYNC_CATEGORY.FRIEND.name());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.d(TAG, "ARLAUNCHDETAIL CALL : cmd2_1_userFriendListLookup onFailure : " + statusCode);
                mBaseHandler.post(() -> Utils.showSimpleToast(BaseActivity.this, R.string.LN_RETRY));
            }
        });
    }

    private void cmd2_2_checkMyFriendsInfo() {
        ApiHelper.getInstance().checkMyFriendsInfo(new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    CustomLog.d(TAG, "ARLAUNCHDETAIL cmd2_2_checkMyFriendsInfo onSuccess : " + statusCode);
                    String body = new String(response);
                    JSONArray jsonArray = new JSONArray(body);
                    // Keyed by call number, so a repeated user keeps the last entry. The database
                    // update is skipped for an empty list, but the sync is still recorded.
                    HashMap<String, UserInfo> updateUserList = new HashMap<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject userObject = jsonArray.getJSONObject(i);
                        UserInfo userInfo = Utils.parseJsonData(userObject.toString(), UserInfo.class);
                        updateUserList.put(userInfo.getUserCallNumber(), userInfo);
                    }

                    CustomLog.d(TAG, "ARLAUNCHDETAIL cmd2_2_checkMyFriendsInfo onSuccess updateUserList=" + updateUserList.size());
                    if (!updateUserList.isEmpty())
                        helper.updateUsers(updateUserList);

                    helper.insertSyncDate(DBHelper.SYNC_CATEGORY.FRIEND_INFO.name());
                } catch (Exception e) {
                    CustomLog.e(TAG, "Exception : " + e.toString());
                }

                checkCategoryRequest(DBHelper.SYNC_CATEGORY.FRIEND_INFO.name());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                mBaseHandler.post(() -> Utils.showSimpleToast(BaseActivity.this, R.string.LN_RETRY));
            }
        });
    }

    private void cmd2_3_beCutoutLookup() {
        ApiHelper.getInstance().beCutout(new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String body;
                try {
                    CustomLog.d(TAG, "ARLAUNCHDETAIL cmd2_3_beCutoutLookup");
                    body = new String(response);
                    // Collects the userCallNumber of each entry for BeCutoutTable, which
                    // sendAddFriendMessage checks before sending friend messages.
                    ArrayList<String> cutoutIdList = new ArrayList<>();
                    JSONArray cutoutArray = new JSONArray(body);
                    for (int i = 0; i < cutoutArray.length(); i++) {
                        JSONObject cutoutObject = cutoutArray.getJSONObject(i);
                        cutoutIdList.add(cutoutObject.getString("userCallNumber"));
                    }

                    helper.insertBeCutout(cutoutIdList);

                    helper.insertSyncDate(DBHelper.SYNC_CATEGORY.BE_CUTOUT.name());
                } catch (Exception e) {
                    CustomLog.d(TAG, "CALL CATCH : " + e.toString());
                    e.printStackTrace();
                }

                checkCategoryRequest(DBHelper.SYNC_CATEGORY.BE_CUTOUT.name());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                mBaseHandler.post(() -> Utils.showSimpleToast(BaseActivity.this, R.string.LN_RETRY));
            }
        });
    }

    private void cmd2_5_regionFilterLookup() {
        CustomLog.d(TAG, "cmd2_5_regionFilterLookup");
        RequestParams params = new RequestParams();
        // Region names come back in the app language sent as localeCode.
        params.add("localeCode", ArgoConstants.LANGUAGE_CODE);

        ApiHelper.getInstance().regionFilterLookup(params, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String body = new String(response);
                CustomLog.d(TAG, "ARLAUNCHDETAIL cmd2_5_regionFilterLookup onSuccess : " + body);

                try {
                    ArrayList<RegionItem> regionItemList = new ArrayList<>();
                    JSONArray jsonArray = new JSONArray(body);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        RegionItem regionItem = new RegionItem();
                        regionItem.setRegionId(jsonObject.getJSONObject("region").getString("regionId"));
                        regionItem.setRegionName(jsonObject.getJSONObject("region").getString("regionName"));
                        regionItem.setFilterId(jsonObject.getString("filterId"));
                        regionItemList.add(regionItem);
                    }

                    // The list is saved as JSON under FilterInfo, and the call pager fragment is
                    // told to refresh its region preview.
                    String json = new Gson().toJson(regionItemList);
                    Utils.putSharedPrefString("FilterInfo", json);

                    if (MainActivity.getThis() != null)
                        MainActivity.getThis().sendMessageToFragment(MainActivity.CALL_PAGER_FRAGMENT, FragmentMessage.PREVIEW_UPDATE_REGION, null);

                    helper.insertSyncDate(DBHelper.SYNC_CATEGORY.COUNTRY_FILTER.name());
                } catch (Exception e) {
                    CustomLog.d(TAG, "CALL CATCH : " + e.toString());
                    e.printStackTrace();
                }

                checkCategoryRequest(DBHelper.SYNC_CATEGORY.COUNTRY_FILTER.name());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.d(TAG, "ARLAUNCHDETAIL cmd2_5_regionFilterLookup onFailure : " + statusCode);
                mBaseHandler.post(() -> Utils.showSimpleToast(BaseActivity.this, R.string.LN_RETRY));
            }
        });
    }

    private void cmd2_6_tokenHeartInfoLookup() {
        ApiHelper.getInstance().tokenHeartInfoLookup(new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
                String body = new String(response);
                try {
                    CustomLog.d(TAG, "ARLAUNCHDETAIL cmd2_6_tokenHeartInfoLookup : " + body);
                    JSONArray jsonArray = new JSONArray(body);
                    // Each value packs the heart and token costs as "heart,token"; for example,
                    // heartUseValue 5 and tokenUseValue 10 give "5,10".
                    HashMap<String, String> heartCostMap = new HashMap<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String tokenId = jsonArray.getJSONObject(i).getString("tokenId");
                        int heartUseValue = jsonArray.getJSONObject(i).getInt("heartUseValue");
                        int tokenUseValue = jsonArray.getJSONObject(i).getInt("tokenUseValue");
                        heartCostMap.put(tokenId, String.format("%d,%d",heartUseValue,tokenUseValue));
                    }
                    // A TreeMap keeps the keys sorted for the logs and the stored JSON. DataCash
                    // receives this TreeMap itself.
                    TreeMap<String, String> tree = new TreeMap<>(heartCostMap);
                    for (String key :  tree.keySet()) {
                        Log.d("ARGO","cmd2_6_tokenHeartInfoLookup - " + key + "," + tree.get(key));
                    }
                    Log.d("ARGO","cmd2_6_tokenHeartInfoLookup heartCost : " + tree);
                    Log.d("ARGO","cmd2_6_tokenHeartInfoLookup heartCost Gson : " + new Gson().toJson(tree));

                    String jsonStr = new Gson().toJson(tree);
                    Utils.putSharedPrefString(getString(R.string.pref_token_heart_info), jsonStr);

                    DataCash.getInstance().put(DataCashKeys.CASH_KEY_TOKEN_HEART_INFO, tree);
                    helper.insertSyncDate(DBHelper.SYNC_CATEGORY.TOKEN_HEART_INFO.name());
                } catch (Exception e) {
                    CustomLog.e(TAG, "Exception : " + e.toString());
                }

                checkCategoryRequest(DBHelper.SYNC_CATEGORY.TOKEN_HEART_INFO.name());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // HTTP 404 counts as finished, so the second stage can still complete. Other
                // failures show a toast and leave the name queued.
                if (statusCode == 404) {
                    checkCategoryRequest(DBHelper.SYNC_CATEGORY.TOKEN_HEART_INFO.name());
                } else {
                    mBaseHandler.post(() -> Utils.showSimpleToast(BaseActivity.this, R.string.LN_RETRY));
                }
            }
        });
    }

    private void cmd2_7_lookupFriendLikeIt() {
        ApiHelper.getInstance().friendLikeItList(ArgoConstants.MY_CALL_NUMBER, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
                try {
                    String body = new String(response);
                    JSONArray likeItArray = new JSONArray(body);
                    // Each entry becomes a like record with this user as sender, the listed user
                    // as receiver, and the server's count.
                    List<LikeItModel> insertLikeList = new ArrayList<>();
                    CustomLog.d(TAG,"ARLAUNCHDETAIL cmd2_7_lookupFriendLikeIt : " + likeItArray.length() + " === " + body);
                    for (int i = 0; i < likeItArray.length(); i++) {
                        JSONObject likeItObject = likeItArray.getJSONObject(i);
                        String userCallNumber = likeItObject.getString("userCallNumber");
                        int likeItCount = likeItObject.getInt("likeItCount");
                        LikeItModel likeItModel = new LikeItModel();
                        likeItModel.setReceiver(userCallNumber);
                        likeItModel.setSender(ArgoConstants.MY_CALL_NUMBER);
                        likeItModel.setLikeItCount(likeItCount);
                        insertLikeList.add(likeItModel);
                    }

                    helper.insertUserLikeIt(insertLikeList);

                    helper.insertSyncDate(DBHelper.SYNC_CATEGORY.FRIEND_LIKE_IT.name());
                } catch (Exception e) {
                    CustomLog.d(TAG, "CALL CATCH : " + e.toString());
                    e.printStackTrace();
                }
                checkCategoryRequest(DBHelper.SYNC_CATEGORY.FRIEND_LIKE_IT.name());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                mBaseHandler.post(() -> Utils.showSimpleToast(BaseActivity.this, R.string.LN_RETRY));
            }
        });
    }

    private void cmd2_8_lookupProhibitedWords() {
        ApiHelper.getInstance().getProhibited(new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String body = new String(response);
                    CustomLog.d(TAG,"ARLAUNCHDETAIL cmd2_8_lookupProhibitedWords : " + body);
                    JSONObject bodyJson = new JSONObject(body);
                    // The words arrive as one string, stored unchanged in preferences and in
                    // ArgoConstants.PROHIBITED_WORDS_LIST.
                    String prohibitedWords = bodyJson.getString("words");
                    Utils.putSharedPrefString(getString(R.string.pref_prohibited_words), prohibitedWords);
                    ArgoConstants.PROHIBITED_WORDS_LIST = prohibitedWords;
                    Log.d(TAG, "PROHIBITED_WORDS_LIST: "+ArgoConstants.PROHIBITED_WORDS_LIST);
                    helper.insertSyncDate(DBHelper.SYNC_CATEGORY.PROHIBITED_WORDS.name());
                } catch (Exception e) {
                    CustomLog.d(TAG, "CALL CATCH : " + e.toString());
                    e.printStackTrace();
                }
                checkCategoryRequest(DBHelper.SYNC_CATEGORY.PROHIBITED_WORDS.name());
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                mBaseHandler.post(() -> Utils.showSimpleToast(BaseActivity.this, R.string.LN_RETRY));
            }
        });
    }

    private void cmd2_9_lookupRecommendVideoSetting() { // 추천 셋팅
        // Without a loaded user there is no country code to send, so the method returns without a
        // request and without removing its queued name.
        if (ArgoConstants.MY_USER_INFO == null)
            return;

        RequestParams params = new RequestParams();
        params.put("appType", ArgoConstants.APP_TYPE);
        params.put("osType", "ANDROID");
        params.put("countryCode", ArgoConstants.MY_USER_INFO.getCountryCode());

        ApiHelper.getInstance().getRecommendVideoSetting(params, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
                try {
                    String body = new String(response);
                    CustomLog.d(TAG,"ARRCVIDEO ARLAUNCHDETAIL cmd2_9_lookupRecommendVideoSetting onSuccess : " + body);

                    // Parsed with Gson and stored in DataCash and preferences;
                    // getRecommendUserList reads it back from DataCash. A failed request is only
                    // logged.
                    RecommendVideoSetting setting = new Gson().fromJson(body, RecommendVideoSetting.class);
                    DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_SETTING, setting);
                    Utils.putSharedPrefString("RecommendVideoSetting", new Gson().toJson(setting));

                    helper.insertSyncDate(DBHelper.SYNC_CATEGORY.RECOMMEND_VIDEO_SETTING.name());
                } catch (Exception e) {
                    CustomLog.d(TAG, "CALL CATCH : " + e.toString());
                    e.printStackTrace();
                }
                checkCategoryRequest(DBHelper.SYNC_CATEGORY.RECOMMEND_VIDEO_SETTING.name());
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.d(TAG,"ARRCVIDEO ARLAUNCHDETAIL cmd2_9_lookupRecommendVideoSetting onFailure : " + statusCode);
            }
        });
    }

    private void cmd2_10_regionFilterChargeLookup() {
        // Returns without a request when no user is loaded, leaving its queued name in place.
        if (ArgoConstants.MY_USER_INFO == null)
            return;

        RequestParams params = new RequestParams();
        params.add("appType", ArgoConstants.APP_TYPE);
        params.add("countryCode", ArgoConstants.MY_USER_INFO.getCountryCode());

        CustomLog.d(TAG, "cmd2_10_regionFilterChargeLookup : " + params);

        ApiHelper.getInstance().regionFilterChargeLookup(params, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String body = new String(response);
                CustomLog.d(TAG, "ARLAUNCHDETAIL cmd2_10_regionFilterChargeLookup onSuccess : " + body);

                try {
                    JSONObject bodyJson = new JSONObject(body);
                    // The country filter charge flag is saved as a boolean preference, and the
                    // call pager fragment refreshes its region preview.
                    boolean regionFilterCharge = bodyJson.getBoolean("countryFilterCharge");

                    Utils.putSharedPrefBoolean("countryFilterCharge", regionFilterCharge);
                    if (MainActivity.getThis() != null)
                        MainActivity.getThis().sendMessageToFragment(MainActivity.CALL_PAGER_FRAGMENT, FragmentMessage.PREVIEW_UPDATE_REGION, null);
                    helper.insertSyncDate(DBHelper.SYNC_CATEGORY.COUNTRY_FILTER_CHARGE.name());
                } catch (Exception e) {
                    CustomLog.d(TAG, "CALL CATCH : " + e.toString());
                    e.printStackTrace();
                }
                checkCategoryRequest(DBHelper.SYNC_CATEGORY.COUNTRY_FILTER_CHARGE.name());
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.d(TAG, "ARLAUNCHDETAIL cmd2_10_regionFilterChargeLookup onFailure : " + statusCode);
            }
        });
    }

    /**
     * Kept in a field because the continuation fires from two places: the background check, or
     * later the cancel button of showUpdateDialog.
     */
    DoneListener updateDoneListener;

    /**
     * Continues the launch through doneListener when the store version is unknown, equals the
     * installed one, or was ignored before; otherwise mBaseHandler shows an update dialog. A store
     * version whose last dot-separated part is "0" and differs from the installed version forces
     * the update. For example, store 1.3.0 against installed 1.2.5 is forced, while 1.3.2 against
     * 1.3.1 is optional unless 1.3.2 was ignored.
     */
    public void checkUpdate(DoneListener doneListener) {
        CustomLog.d(TAG, "ARLAUNCH checkUpdate");
        this.updateDoneListener = doneListener;

        new RxAsyncTask<Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean isNeedUpdate = true;

                // The store lookup runs inside doInBackground, off the main thread. A null answer
                // continues the launch without a dialog.
                String storeVersion = MarketVersionChecker.getMarketVersion(getPackageName());
                if (storeVersion == null) {
                    CustomLog.d(TAG, "ARLAUNCH checkUpdate : storeVersion is null");
                    updateDoneListener.done();
                    return isNeedUpdate;
                }

                try {
                    PackageInfo packageInfo = BaseActivity.this.getPackageManager().getPackageInfo(BaseActivity.this.getPackageName(), 0);
                    String currentVersion = packageInfo.versionName;

                    // Without a dot, lastIndexOf returns -1 and the whole version string is
                    // compared with "0".
                    int lastPointPosition = storeVersion.lastIndexOf(".");
                    String postFix = storeVersion.substring(lastPointPosition + 1);

                    boolean isForceUpdate = false;
                    if(postFix.equals("0") && !storeVersion.equals(currentVersion)) {
                        isForceUpdate = true;
                    }

                    String ignoreVersion = Utils.getSharedPrefString(getString(R.string.pref_ignore_update_version));
                    // With no ignored version saved, the current version stands in, so the test
                    // reduces to store version versus installed version.
                    if (ignoreVersion == null)
                        ignoreVersion = currentVersion;

                    // The forced path sends no store version and never calls updateDoneListener,
                    // so the launch waits on the dialog's update button.
                    if (isForceUpdate) {
                        Message msg = new Message();
                        msg.what = SHOW_UPDATE_DIALOG;
                        msg.arg1 = FORCE_UPDATE;
                        mBaseHandler.sendMessage(msg);
                        return isNeedUpdate;
                    } else if (!(storeVersion.equals(currentVersion) || storeVersion.equals(ignoreVersion))) { // 이전 버전 무시한 상태이면 업데이트 창 뜨면 안됨.
                        Message msg = new Message();
                        msg.what = SHOW_UPDATE_DIALOG;
                        msg.arg1 = CANCELABLE_UPDATE;
                        msg.obj = storeVersion;
                        mBaseHandler.sendMessage(msg);
                        return isNeedUpdate;
                    } else {
                        CustomLog.d(TAG, "ARLAUNCH checkUpdate : need not Update");
                        updateDoneListener.done();
                        return isNeedUpdate;
                    }
                } catch (Exception e) {
                    // Errors are posted to mBaseHandler, so onError's toast and finish run on the
                    // main thread.
                    mBaseHandler.post(() -> onError(e));
                }

                return isNeedUpdate;
            }

            @Override
            protected void onError(Throwable e) {
                super.onError(e);
                Utils.showSimpleToast(BaseActivity.this, R.string.LN_RETRY);
                finish();
            }
        }.executeOnExecutor();
    }

    /**
     * The dialog cannot be dismissed by back or outside taps. The update button opens the store
     * page for this package and does not continue the launch. The cancel button, added only for
     * optional updates, saves that store version as ignored so checkUpdate will not offer it
     * again, then continues the launch.
     */
    private void showUpdateDialog(boolean isForceUpdate, String storeVersion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.LN_LOGIN_UPDATE), (dialog, which) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
            startActivity(intent);

        });
        if (!isForceUpdate) {
            builder.setNegativeButton(getString(R.string.LN_CANCEL), (dialog, which) -> {
                Utils.putSharedPrefString(getString(R.string.pref_ignore_update_version), storeVersion);
                CustomLog.d(TAG, "ARLAUNCH checkUpdate : update dialog cancel");
                updateDoneListener.done();
            });
        }

        builder.setMessage(getString(R.string.LN_LOGIN_NEWVERSION));
        builder.create().show();
    }

    /**
     * Re-registers the push token when the server has no device record (404), when no valid token
     * is saved locally, or when the saved token differs from the server's. Other failures do
     * nothing.
     */
    public void lookUpGcmRegId() {
        CustomLog.d(TAG, "ARLAUNCH lookUpGcmRegId");
        ApiHelper.getInstance().userDeviceInfoLookup(ArgoConstants.MY_CALL_NUMBER, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String body = new String(response);
                    JSONObject bodyJson = new JSONObject(body);
                    String deviceToken = bodyJson.getString("deviceToken");

                    String savedGcmId = getSavedGcmId();
                    if (savedGcmId.equals("") || !deviceToken.equals(savedGcmId)) {
                        registGcmInBackground();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                if (statusCode == 404)
                    registGcmInBackground();
            }
        });
    }

    /**
     * Written on the background thread in registGcmInBackground, and read by userDeviceInfoSave
     * after that thread posts it to the main thread.
     */
    private String gcmRegId;

    /**
     * Returns "" when no ID is saved, when no app version is saved (-1), or when the saved version
     * differs from BuildConfig.VERSION_CODE, which registGcmInBackground writes. Any of these makes
     * lookUpGcmRegId register again.
     */
    private String getSavedGcmId() {
        String gcmRegId = Utils.getSharedPrefString("gcmRegId");
        if (gcmRegId == null) {
            CustomLog.i(TAG, "No RegId");
            return "";
        } else {
            int lastSavedVersion = Utils.getSharedPrefInt("appVersion");
            if (lastSavedVersion == -1)
                return "";
            else if (lastSavedVersion != BuildConfig.VERSION_CODE) {
                CustomLog.i(TAG, "App version Changed");
                return "";
            }
            return gcmRegId;
        }
    }

    private void registGcmInBackground() {
        new RxAsyncTask<Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // The token is assigned before the runnable is posted, so userDeviceInfoSave
                    // reads it. The token and VERSION_CODE are then saved, and getSavedGcmId
                    // checks them on the next lookup. An exception from getToken skips both the
                    // post and the saves.
                    gcmRegId = FirebaseInstanceId.getInstance().getToken();
                    mBaseHandler.post(() -> {
                        userDeviceInfoSave(ArgoConstants.MY_CALL_NUMBER);
                    });
                    Utils.putSharedPrefString("gcmRegId", gcmRegId);
                    Utils.putSharedPrefInt("appVersion", BuildConfig.VERSION_CODE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            protected void onError(Throwable e) {
                super.onError(e);
            }
        }.executeOnExecutor();
    }

    /**
     * Sends the OS, model, token and IMEI from DeviceInfo with a fixed appVersion string; the
     * outcome is only logged.
     */
    private void userDeviceInfoSave(String callNumber) {
        CustomLog.d(TAG, "userDeviceInfoSave : " + callNumber);
        RequestParams params = new RequestParams();
        params.add("osType", "ANDROID");
        params.add("osVersion", "" + ArgoConstants.OS_VERSION);
        params.add("deviceModel", ArgoConstants.DEVICE_MODEL);
        params.add("deviceToken", gcmRegId);
        params.add("deviceImei", DeviceInfo.getInstance().getImei());
        params.add("appVersion", "2.9.6aY");
        ApiHelper.getInstance().userDeviceInfoSave(callNumber, params, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
                CustomLog.d(TAG, "userDeviceInfoSave onSuccess : " + statusCode);
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.d(TAG, "userDeviceInfoSave onFailure : " + statusCode);
            }
        });
    }

    /**
     * Fetches the last P003 purchase, saves its expiryDateGMT, re-evaluates the region lock and
     * asks the call pager to refresh its region preview. On failure, the empty expiry saved by
     * cmd1_3_getSyncDate remains and the region stays locked.
     */
    private void lookUpRegionExpireDate() {
        ApiHelper.getInstance().tokenLastHistoryLookup("P003", new CallbackHandler(BaseActivity.this) {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
                String body = new String(response);
                try {
                    JSONObject object = new JSONObject(body);
                    CustomLog.e(TAG, "country expire Date : " + object.getString("expiryDateGMT"));
                    Utils.putSharedPrefString(getString(R.string.pref_country_expiry_date), object.getString("expiryDateGMT"));
                    checkRegionExpireTime();
                    if (MainActivity.getThis() != null)
                        MainActivity.getThis().sendMessageToFragment(MainActivity.CALL_PAGER_FRAGMENT, FragmentMessage.PREVIEW_UPDATE_REGION, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    /**
     * Sets CASH_KEY_COUNTRY_LOCK, where true means locked. No saved expiry, or a result below 1
     * from Utils.calcDiffSecGMT, locks; the expired case also clears the chosen filter region and
     * the expiry. A result of 1 or more unlocks.
     */
    public void checkRegionExpireTime() {
        Date currentDate = new Date();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        String currentTime = df.format(currentDate);
        long diffSec = 0;

        String endDate = Utils.getSharedPrefString(getString(R.string.pref_country_expiry_date));

        if (endDate == null || endDate.trim().equals("")) {
            DataCash.getInstance().put(DataCashKeys.CASH_KEY_COUNTRY_LOCK, true);
            return;
        }

        diffSec = Utils.calcDiffSecGMT("yyyy-MM-dd HH:mm:ss", currentTime, endDate);

        if (diffSec < 1) { // 일자 만료
            Utils.putSharedPrefString(getString(R.string.pref_filter_region), "");
            Utils.putSharedPrefString(getString(R.string.pref_country_expiry_date), "");
            DataCash.getInstance().put(DataCashKeys.CASH_KEY_COUNTRY_LOCK, true);
        } else {
            DataCash.getInstance().put(DataCashKeys.CASH_KEY_COUNTRY_LOCK, false);
        }
    }

    /**
     * Only the P006 expiry is saved here. CASH_KEY_CAMERA_CHANGE_USE is recomputed from it when
     * onClickCameraChange calls checkCameraChangeExpireTime.
     */
    private void lookUpCameraChangeExpireDate() {
        ApiHelper.getInstance().tokenLastHistoryLookup("P006", new CallbackHandler(BaseActivity.this) {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
                String body = new String(response);
                try {
                    JSONObject object = new JSONObject(body);
                    CustomLog.e(TAG, "camera_change expire Date : " + object.getString("expiryDateGMT"));
                    Utils.putSharedPrefString(getString(R.string.pref_camera_change_expiry_date), object.getString("expiryDateGMT"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    /**
     * Empty in this class; protected so subclasses can supply their own saving.
     */
    protected void savePreference() {

    }

    /**
     * Fetches a user's profile and upserts it with checkInsertUser. A team account's call number
     * is recorded as MY_TEAM_CALL_NUMBER and in preferences. When friendRequestSubType is not
     * null, a friend row is added with status NONE and that relation. It finishes with
     * userProfileImgDownload, which calls doneListener. A failed request or a parse error never
     * reaches doneListener. The handler uses the application context.
     */
    public void lookupUserInfo(String userKey, ArgoConstants.FriendRequestSubType friendRequestSubType, DoneListener doneListener) {
        CustomLog.d(TAG, "lookupUserInfo , " + userKey);
        ApiHelper.getInstance().lookupUserInfo(userKey, new CallbackHandler(getApplicationContext()) {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
                String body = new String(response);
                CustomLog.d(TAG, "lookupUserInfo CALL : " + body);

                try {
                    UserInfo user = Utils.parseJsonData(body, UserInfo.class);
                    DBHelper.getInstance().checkInsertUser(user);
                    if (ArgoConstants.isArgoTeam(user.getUserCallNumber())) {
                        Utils.putSharedPrefString(getString(R.string.team_name), user.getUserCallNumber());
                        ArgoConstants.MY_TEAM_CALL_NUMBER = user.getUserCallNumber();
                        CustomLog.d("ARGO", "MY_TEAM_CALL_NUMBER : " + ArgoConstants.MY_TEAM_CALL_NUMBER);
                    }

                    if (friendRequestSubType != null) {
                        FriendItem friendItem = new FriendItem();
                        friendItem.setFriendStatusCode("NONE");
                        friendItem.setFriendUserCallNumber(userKey);
                        friendItem.setFriendUser(user);
                        friendItem.setRelationStatus(friendRequestSubType.ordinal());
                        friendItem.setModDateGMT(user.getModDateGMT());
                        DBHelper.getInstance().insertFriend(friendItem);
                    }

                    userProfileImgDownload(userKey, doneListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    /**
     * Upserts the image bytes in UserImgTable when a body arrives. listener.done is called after
     * success, with or without a body, and after failure, so a caller continues even without an
     * image.
     */
    public void userProfileImgDownload(String userKey, DoneListener listener) {
        CustomLog.d(TAG, "userProfileImgDownload , " + userKey);
        ApiHelper.getInstance().userProfileImgDownload(userKey, new CallbackHandler(getApplicationContext()) {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
                if (response != null) {
                    CustomLog.d(TAG, "userProfileImgDownload CALL, PROFILE_DOWNLOAD_DONE");
                    int insertedCode = DBHelper.getInstance().isInserted("UserImgTable", userKey);
                    if (insertedCode == DBHelper.NOT_FOUND)
                        DBHelper.getInstance().insertProfileImg(userKey, response);
                    else if (insertedCode == DBHelper.FOUND)
                        DBHelper.getInstance().updateUserProfileImg(userKey, response);
                }

                listener.done();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                listener.done();
            }
        });
    }

    /**
     * Does nothing for a non-host user, including not calling doneListener. A successful response
     * is cached in DataCash and preferences, and doneListener runs even if parsing fails. An HTTP
     * failure shows a toast without calling it.
     */
    public void lookupRecommendVideoHostInfo(DoneListener doneListener) {
        if (ArgoConstants.amIHost()) {
            VFHelper.getInstance().getRecommendVideoHostInfo(ArgoConstants.MY_CALL_NUMBER, new CallbackHandler(this) {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
                    try {
                        String body = new String(response);
                        CustomLog.d(TAG, "ARRCVIDEO lookupRecommendVideoHostInfo : " + body);

                        RecommendVideoHostInfo hostInfo = new Gson().fromJson(body, RecommendVideoHostInfo.class);
                        DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_INFO, hostInfo);
                        Utils.putSharedPrefString("RecommendVideoHostInfo", new Gson().toJson(hostInfo));
                    } catch (Exception e) {
                        CustomLog.d(TAG, "CALL CATCH : " + e.toString());
                        e.printStackTrace();
                    }
                    if (doneListener != null)
                        doneListener.done();
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    mBaseHandler.post(() -> Utils.showSimpleToast(BaseActivity.this, R.string.LN_RETRY));
                }
            });
        }
    }

    /**
     * Ensures the target user is in the local database, fetching it first when NOT_FOUND, then
     * picks the friend action. With forceAccept, a forced add is sent. Otherwise a RECV relation
     * is approved, an IGNORE relation is re-added as an acceptance, a relation equal to
     * DBHelper.NOT_FOUND sends a new request, and any other relation only calls doneListener. An
     * isInserted code other than FOUND or NOT_FOUND does nothing.
     */
    public void checkRelationAndAddFriend(final String userCallNumber, final boolean forceAccept, DoneListener doneListener) {
        DoneListener userLookupListener = new DoneListener() {
            @Override
            public void done() {
                UserInfo targetUserInfo = DBHelper.getInstance().getUser(userCallNumber);
                if (forceAccept) {
                    userAddFriend(targetUserInfo, false, forceAccept, doneListener);
                } else {
                    int relationStatus = DBHelper.getInstance().getFriendRelation(userCallNumber);

                    if (relationStatus == ArgoConstants.FriendRequestSubType.RECV.ordinal()) { // request approval
                        addRequestApproval(targetUserInfo, forceAccept, doneListener);
                    } else if (relationStatus == ArgoConstants.FriendRequestSubType.IGNORE.ordinal()) { // 무시한 후보 친구
                        userAddFriend(targetUserInfo, true, forceAccept, doneListener);
                    } else if (relationStatus == DBHelper.NOT_FOUND) { // request friend
                        userAddFriend(targetUserInfo, false, forceAccept, doneListener);
                    } else {
                        if (doneListener != null)
                            doneListener.done();
                    }
                }
            }
        };

        int insertedCode = DBHelper.getInstance().isInserted("UserTable", userCallNumber);
        if (insertedCode == DBHelper.NOT_FOUND) {
            lookupUserInfo(userCallNumber, null, userLookupListener);
        } else if (insertedCode == DBHelper.FOUND){
            userLookupListener.done();
        }
    }

    /**
     * Accepts a pending request. On success the relation becomes ACCEPT and the status NORMAL, a
     * notice is sent and logged in chat unless needForceAccept is set, and the user list fragment
     * adds the user. From checkRelationAndAddFriend it runs with needForceAccept false. Failures
     * show a toast for 403 or 404 and do not call doneListener.
     */
    private void addRequestApproval(UserInfo userInfo, final boolean needForceAccept, DoneListener doneListener) {
        RequestParams params = new RequestParams();
        params.add("friendRequestStatusCode", ArgoConstants.FriendRequestSubType.ACCEPT.name());
        ApiHelper.getInstance().responseAddFriend(userInfo.getUserCallNumber(), params, new CallbackHandler(getApplicationContext()) {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
                CustomLog.d("ARGO", "addRequestApproval onSuccess : " + statusCode);

                DBHelper.getInstance().updateFriendRelation(userInfo.getUserCallNumber(), ArgoConstants.FriendRequestSubType.ACCEPT.ordinal());
                FriendItem item = DBHelper.getInstance().getFriendUser(userInfo.getUserCallNumber());
                item.setFriendStatusCode("NORMAL");
                DBHelper.getInstance().updateFriendUser(item);

                if (!needForceAccept) {
                    String localeCode = userInfo.getLanguageCode();
                    // The notice is built from resources in the target's language code and
                    // formatted with this user's name, so the recipient reads it in their own
                    // language.
                    String message = String.format(Utils.getLocalizedResources(getApplicationContext(), new Locale(localeCode)).getString(R.string.LN_FRIEND_RECV_ACCEPT),
                            ArgoConstants.MY_USER_INFO.getUserName());
                    sendFriendRelationMessage(userInfo, userInfo.getUserCallNumber(), message, ArgoConstants.FriendRequestSubType.ACCEPT);
                }

                if (MainActivity.getThis() != null) {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("userCallNumber", userInfo.getUserCallNumber());
                    MainActivity.getThis().sendMessageToFragment(MainActivity.USER_LIST_FRAGMENT, FragmentMessage.ADD_USER, data);
                }

                if (doneListener != null)
                    doneListener.done();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.d("ARGO", "addRequestApproval onFailure : " + statusCode);
                if (statusCode == 403)
                    Utils.showSimpleToast(BaseActivity.this.getApplicationContext(), R.string.LN_FRIEND_STOP_USER);
                else if (statusCode == 404)
                    Utils.showSimpleToast(BaseActivity.this.getApplicationContext(), R.string.LN_FRIEND_LEAVE_USER);
            }
        });
    }

    /**
     * forceAccept adds regType FORCE_ACCEPT to the request. Local data is saved only for HTTP 200,
     * though doneListener runs for any success status. Failures show a toast for 403 or 404 and
     * skip doneListener.
     */
    private void userAddFriend(UserInfo userInfo, final boolean isIgnored, final boolean forceAccept, DoneListener doneListener) {
        RequestParams params = new RequestParams();
        if (forceAccept) {
            params.put("regType", "FORCE_ACCEPT");
        }
        ApiHelper.getInstance().userAddFriend(userInfo.getUserCallNumber(), params, new CallbackHandler(getApplicationContext()) {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
                CustomLog.d("ARGO", "userAddFriend onSuccess : " + statusCode);
                if (statusCode == 200) {
                    saveUserData(userInfo, isIgnored, forceAccept);
                }
                if (doneListener != null)
                    doneListener.done();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.d("ARGO", "userAddFriend onFailure : " + statusCode);
                if (statusCode == 403)
                    Utils.showSimpleToast(BaseActivity.this.getApplicationContext(), R.string.LN_FRIEND_STOP_USER);
                else if (statusCode == 404)
                    Utils.showSimpleToast(BaseActivity.this.getApplicationContext(), R.string.LN_FRIEND_LEAVE_USER);
            }
        });
    }

    /**
     * Upserts the friend row after a successful add; a new row starts as NORMAL with relation REQ.
     * With forceAccept, the relation becomes ACCEPT and no messages are sent or logged. Otherwise
     * an ignored candidate becomes ACCEPT with an acceptance notice, and a fresh target becomes
     * REQ with a request notice. For example, a target whose relation was IGNORE ends as ACCEPT
     * and gets the ACCEPT subtype message. The user list and chat fragments then refresh.
     */
    private void saveUserData(UserInfo targetUserInfo, boolean isIgnored, boolean forceAccept) {
        try {
            final String userCallNumber = targetUserInfo.getUserCallNumber();

            int friendInsertedCode = DBHelper.getInstance().isInserted("FriendTable", userCallNumber);

            FriendItem friendItem = null;
            if (friendInsertedCode == DBHelper.NOT_FOUND) {
                friendItem = new FriendItem();
                friendItem.setModDateGMT(targetUserInfo.getModDateGMT());
                friendItem.setFriendStatusCode("NORMAL");
                friendItem.setFriendUserCallNumber(userCallNumber);
                friendItem.setFriendUser(targetUserInfo);
                friendItem.setRelationStatus(ArgoConstants.FriendRequestSubType.REQ.ordinal());
            } else {
                friendItem = DBHelper.getInstance().getFriendUser(userCallNumber);
            }

            if (forceAccept) { // force request
                friendItem.setRelationStatus(ArgoConstants.FriendRequestSubType.ACCEPT.ordinal());
            }
            if (!forceAccept) {
                String localeCode = targetUserInfo.getLanguageCode();
                Resources localResources = Utils.getLocalizedResources(getApplicationContext(), new Locale(localeCode));
                String message = null;
                if (isIgnored) {
                    friendItem.setRelationStatus(ArgoConstants.FriendRequestSubType.ACCEPT.ordinal());
                    message = String.format(localResources.getString(R.string.LN_FRIEND_RECV_ACCEPT),
                            ArgoConstants.MY_USER_INFO.getUserName());
                } else {
                    friendItem.setRelationStatus(ArgoConstants.FriendRequestSubType.REQ.ordinal());
                    message = String.format(localResources.getString(R.string.LN_FRIEND_RECV_FRIEND),
                            ArgoConstants.MY_USER_INFO.getUserName());
                }
                // The notice goes out over XMPP unless the target is in BeCutoutTable, but the
                // local chat line below is saved either way.
                sendAddFriendMessage(userCallNumber, message, isIgnored);

                String contentMessage = null;
                String userName = targetUserInfo.getUserName();
                if (isIgnored) {
                    contentMessage = String.format(getString(R.string.LN_FRIEND_ACCEPT_FRIEND), userName);
                } else {
                    contentMessage = String.format(getResources().getString(R.string.LN_FRIEND_SEND_FRIEND), userName);
                }
                saveChatMessage(userCallNumber, contentMessage);
            }
            if (friendInsertedCode == DBHelper.NOT_FOUND)
                DBHelper.getInstance().insertFriend(friendItem);
            else
                DBHelper.getInstance().updateFriendUser(friendItem);

            if (MainActivity.getThis() != null) {
                HashMap<String, Object> data = new HashMap<>();
                data.put("userCallNumber", userCallNumber);
                MainActivity.getThis().sendMessageToFragment(MainActivity.USER_LIST_FRAGMENT, FragmentMessage.ADD_USER, data);
                MainActivity.getThis().sendMessageToFragment(MainActivity.CHAT_FRAGMENT, FragmentMessage.REFRESH, data);
            }
        } catch (Exception e) {
            CustomLog.d("ARGO", "CATCH : " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Sends the notice over XMPP, then logs a local chat line only for the ACCEPT and IGNORE
     * subtypes. Other subtypes are sent without a local record.
     */
    private void sendFriendRelationMessage(UserInfo userInfo, String targetCallNumber, String message, ArgoConstants.FriendRequestSubType subType) {
        ChatXMPP.getInstance().sendFriendRelationMsg(targetCallNumber, message, subType.ordinal());

        String contentMessage = null;
        if (subType == ArgoConstants.FriendRequestSubType.ACCEPT) {
            contentMessage = String.format(getString(R.string.LN_FRIEND_ACCEPT_FRIEND), userInfo.getUserName());
            saveChatMessage(userInfo.getUserCallNumber(), contentMessage);

        } else if (subType == ArgoConstants.FriendRequestSubType.IGNORE) {
            contentMessage = String.format(getString(R.string.LN_FRIEND_REJECT_FRIEND), userInfo.getUserName());
            saveChatMessage(userInfo.getUserCallNumber(), contentMessage);
        }
    }

    private void sendAddFriendMessage(String targetCallNumber, String message, boolean ignoredRecommend) {
        // Any isInserted code other than NOT_FOUND counts as present in BeCutoutTable and
        // suppresses the message.
        boolean isCutout = DBHelper.getInstance().isInserted("BeCutoutTable", targetCallNumber) != DBHelper.NOT_FOUND;
        if (!isCutout) {
            int subType = ArgoConstants.FriendRequestSubType.REQ.ordinal();
            if (ignoredRecommend)
                subType = ArgoConstants.FriendRequestSubType.ACCEPT.ordinal();
            ChatXMPP.getInstance().sendFriendRelationMsg(targetCallNumber, message, subType);
        }
    }

    /**
     * Appends the line to the chat archive and inserts or updates the conversation's last-chat
     * entry, so the chat list shows it.
     */
    private void saveChatMessage(String targetCallNumber, String message) {
        ChatContent content = new ChatContent(false, 10, message);

        DBHelper.getInstance().saveChatArchive(targetCallNumber, content);
        int insertedCode = DBHelper.getInstance().isInserted("LastChatHistory", targetCallNumber);
        if (insertedCode == DBHelper.NOT_FOUND)
            DBHelper.getInstance().insertLastChat(targetCallNumber, content);
        else
            DBHelper.getInstance().updateLastChat(targetCallNumber, content);
    }

    /**
     * Runs only for male users when the recommend-video setting is enabled and at least one of
     * friendView or mainView is on. Every other case, including a missing setting or user, calls
     * doneListener at once. The result is a filtered host list cached in DataCash plus menu
     * visibility messages to three fragments.
     */
    protected void getRecommendUserList(DoneListener doneListener) {
        RecommendVideoSetting setting = (RecommendVideoSetting)DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_SETTING);
        if (setting == null || ArgoConstants.MY_USER_INFO == null) {
            if (doneListener != null) doneListener.done();
            return;
        }

        boolean isMale = "M".equals(ArgoConstants.MY_USER_INFO.getGenderCode());
        boolean isUseRecommendVideo = setting.use && (setting.countrySetting.friendView || setting.countrySetting.mainView);
        if (isMale && isUseRecommendVideo) {
            SignalHelper.getInstance().getRecommendVideo(body -> {
                try {
                    List<String> recommendVideoHostList = new ArrayList<>();
                    // The body is JSON whose msg field is itself JSON text with a comma-separated
                    // hostid. split with -1 keeps empty parts, so "a,,b" yields a, an empty string
                    // and b. A malformed body leaves the list empty, which hides the menus.
                    if (StringUtils.isNotEmpty(body)) {
                        try {
                            JSONObject bodyJson = new JSONObject(body);
                            String data = bodyJson.getString("msg");
                            int errorCode = bodyJson.getInt("errorCode");

                            JSONObject dataJson = new JSONObject(data);
                            String hostId = dataJson.getString("hostid");
                            recommendVideoHostList = new ArrayList<>(Arrays.asList(hostId.split(",", -1)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    List<String> filteredHostList = checkVideoReportUser(recommendVideoHostList);
                    String filteredHost = Utils.stringJoin(",", filteredHostList);
                    DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_LIST, filteredHostList);
                    DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_LIST_RAW, filteredHost);

                    CustomLog.d(TAG, "ARRCVIDEO getRecommendVideo : " + filteredHostList);

                    // Fragment messages go through runOnUiThread, and doneListener is called right
                    // after they are queued, so it may run before the fragments update. The user
                    // list and chat menus show only with hosts and friendView; the call pager menu
                    // shows only with hosts and mainView.
                    int hostSize = filteredHostList.size();
                    runOnUiThread(() -> {
                        if(MainActivity.getThis() != null) {
                            HashMap<String, Object> data = new HashMap<>();
                            data.put("visible", (hostSize == 0 || !setting.countrySetting.friendView) ? View.GONE : View.VISIBLE);
                            MainActivity.getThis().sendMessageToFragment(MainActivity.USER_LIST_FRAGMENT, FragmentMessage.UPDATE_RECOMMEND_VIDEO_MENU, data);
                            MainActivity.getThis().sendMessageToFragment(MainActivity.CHAT_FRAGMENT, FragmentMessage.UPDATE_RECOMMEND_VIDEO_MENU, data);

                            data.clear();
                            data.put("visible", (hostSize == 0 || !setting.countrySetting.mainView) ? View.GONE : View.VISIBLE);
                            MainActivity.getThis().sendMessageToFragment(MainActivity.CALL_PAGER_FRAGMENT, FragmentMessage.UPDATE_RECOMMEND_VIDEO_MENU, data);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (doneListener != null)
                    doneListener.done();
            });
        } else {
            if (doneListener != null)
                doneListener.done();
        }
    }

    /**
     * Keeps the order of hostList and keeps duplicates. It drops null entries and any host that is
     * a key in the reported-user map from DataCash; for example, a, b, c with b reported gives a,
     * c.
     */
    public ArrayList<String> checkVideoReportUser(List<String> hostList) {
        ArrayList<String> resultHostList = new ArrayList<>();
        HashMap<String, String> reportRecommendVideoMap = (HashMap<String, String>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_REPORT_USER_LIST);
        for (String host : hostList) {
            if (host == null)
                continue;

            if (!reportRecommendVideoMap.containsKey(host))
                resultHostList.add(host);
        }
        return resultHostList;
    }

    /**
     * Host targets go through the token-priced path in hostDirectCall; other targets start
     * immediately with no token id.
     */
    public void procDirectCall(String targetUserCallNumber, String languageCode, ArgoConstants.AppEventType appEventType, String tokenId) {
        if (ArgoConstants.isHost(targetUserCallNumber)) {
            hostDirectCall(targetUserCallNumber, languageCode, appEventType, tokenId);
        } else {
            startDirectCall(targetUserCallNumber, languageCode, appEventType, null, false);
        }
    }

    private void hostDirectCall(String targetUserCallNumber, String languageCode, ArgoConstants.AppEventType appEventType, String tokenId) {
        // With a token id, the price prompt shows at once. Without one, the host info is fetched
        // behind the loading dialog, which both callbacks dismiss through mBaseHandler, and the
        // prompt then uses the call number and token id from the response.
        if (StringUtils.isNotEmpty(tokenId)) {
            showHostDirectCallPopup(targetUserCallNumber, languageCode, appEventType, tokenId);
        } else {
            mBaseHandler.sendEmptyMessage(START_LOADING_DIALOG);
            ApiHelper.getInstance().getHostInfo(targetUserCallNumber, new CallbackHandler(getApplicationContext()) {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
                    mBaseHandler.sendEmptyMessage(STOP_LOADING_DIALOG);
                    String body;
                    try {
                        body = new String(response);
                        JSONObject bodyJson = new JSONObject(body);

                        Log.d(TAG, "getHostInfo onSuccess: " + bodyJson);
                        String userCallNumber = bodyJson.getString("userCallNumber");
                        String tokenId = bodyJson.getString("payDirectCallTokenId");
                        showHostDirectCallPopup(userCallNumber, languageCode, appEventType, tokenId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.showSimpleToast(getApplicationContext(), R.string.LN_RETRY);
                    }
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    mBaseHandler.sendEmptyMessage(STOP_LOADING_DIALOG);
                    Utils.showSimpleToast(getApplicationContext(), R.string.LN_RETRY);
                }
            });
        }
    }

    /**
     * Looks up the token id's price in the cached cost map and returns silently when it is absent.
     * For a cost of 50, the message is formatted with "50". With enough tokens per
     * Utils.checkToken, a continue prompt starts the call with that token id; otherwise the same
     * message appears in the purchase prompt.
     */
    private void showHostDirectCallPopup(String targetUserCallNumber, String languageCode, ArgoConstants.AppEventType type, String tokenId) {
        HashMap<String, Integer> tokenCostMap = (HashMap<String, Integer>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_TOKEN_COST);
        if (!tokenCostMap.containsKey(tokenId))
            return;

        int cost = tokenCostMap.get(tokenId);
        String costMessage = String.format(getString(R.string.LN_DIRECTCALL_COST_BALANCE), "" + cost);

        if (Utils.checkToken(BaseActivity.this, cost)) {
            Utils.createContinueAlert(BaseActivity.this, costMessage, (dialog, which) -> {
                startDirectCall(targetUserCallNumber, languageCode, type, tokenId, false);
            }, (dialog, which) -> {

            });
        } else {
            showPurchaseDialog(costMessage);
        }
    }

    /**
     * Confirming opens the purchase screen; cancelling does nothing.
     */
    protected void showPurchaseDialog(String messages) {
        CustomConfirmDialog dialog = Utils.createPurchaseDialog(this, messages);
        dialog.addConfirmDialogListener(new CustomConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                GotoPurchaseActivity();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void startDirectCall(String targetUserCallNumber, String languageCode, ArgoConstants.AppEventType type, String tokenId, boolean isPaymentWhenVideoRecv) {
        // isHost is recomputed from the target, so a host call passes the relation check in
        // GotoDirectCallActivity.
        GotoDirectCallActivity(targetUserCallNumber, languageCode, type, ArgoConstants.isHost(targetUserCallNumber), tokenId, isPaymentWhenVideoRecv);
    }

    /**
     * Callback carrying a yes or no outcome, used for token spending and account checks.
     */
    public interface CheckListener {
        public void check(boolean isAvailable);
    }

    /**
     * Callback for a single string value.
     */
    public interface DataListener {
        public void get(String data);
    }

    /**
     * Completion callback without an outcome. Several methods here skip it on failure, so a caller
     * waiting on it also waits on success.
     */
    public interface DoneListener {
        public void done();
    }
}
