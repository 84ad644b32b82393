/*
 * Runs the app's launch and login flow, from first screen to the main screen. onCreate prepares
 * the window, screen-size globals and the loading dialog. If the network is up, it builds the
 * login fragment, reads the direct-call flag and requests an OAuth access token. With a token, a
 * stored call number plus the AutoLogin pref go straight to loginProcess; otherwise the login
 * fragment is shown, and its onUserCheck callback leads to loginProcess, with phone certification
 * first for sign-ups in KR. loginProcess restores cached prefs into DataCash and ends in nextPage,
 * which shows a three-page guide to new sign-ups or starts MainActivity. Static ArgoConstants
 * fields, mIsSignUpNow and loginDoneListener carry state between these steps.
 */
package com.zendaza.argo.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.facebook.AccessToken;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Base.DeviceInfo;
import com.zendaza.argo.Dialog.LoadingDialog;
import com.zendaza.argo.Fragment.LoginFragment;
import com.zendaza.argo.Model.RecommendVideoHostInfo;
import com.zendaza.argo.Model.RecommendVideoSetting;
import com.zendaza.argo.Model.ServerInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Others.ItemContentManager;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    private final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Facebook token read from AccessToken.getCurrentAccessToken once the OAuth request succeeds.
     */
    private AccessToken mFbToken;

    private LoginFragment mLoginFragment;

    private ViewPager mGuidePager;

    /**
     * Set by onUserCheck; nextPage reads it to choose between the guide pager and MainActivity.
     */
    private boolean mIsSignUpNow;
    /**
     * True only when the launching intent has notiType "directCall"; loginProcess then calls
     * nextPage itself instead of loginDoneListener.
     */
    private boolean isDirectCall;

    /**
     * Held while IdentifyVerificationActivity is open; onActivityResult calls it when that
     * activity returns.
     */
    private DoneListener mCertifyPhoneListener;
    /**
     * Stored by getOAuthAccessToken and called at the end of loginProcess; onCreate passes a
     * lambda that calls nextPage.
     */
    DoneListener loginDoneListener;

    /**
     * Main-looper handler used for the delayed finish after a failed token request and for posting
     * loading-dialog changes from the fragment listener.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) return;

            switch (msg.what) {

            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isMainSubActivity = false;

        super.onCreate(savedInstanceState);

        CustomLog.d(TAG, "ARLAUNCH LoginActivity onCreate ======================================");

        setContentView(R.layout.activity_login);

        initComponent();
        // Without a network only a toast appears and the lambda never runs, so no fragment is
        // built and no token is requested.
        checkNetwork(() -> {
            initUIFragment();
            checkDirectCall();
            // The token request must come after initUIFragment, because its success path may call
            // changeLoginFragment, which needs mLoginFragment.
            getOAuthAccessToken(() -> nextPage());
        });
    }

    @Override
    protected void onDestroy() {
        CustomLog.d(TAG, "ARLAUNCH LoginActivity onDestroy ======================================");

        super.onDestroy();

        // Drops the pending delayed finish and any posted dialog runnables, so none of them runs
        // against a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_CERTIFY_PHONE is the request code used by checkCertifyPhone. The listener fires whatever the
        // resultCode, so certification is not required to continue.
        if (requestCode == REQUEST_CERTIFY_PHONE && mCertifyPhoneListener != null) {
            mCertifyPhoneListener.done();
        }
    }

    private void loadBackground() {

        int bgIndex = getIntent().getIntExtra("backgroundImageIndex", 3);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.main_fragment_layout);

        // ViewTarget hands the loaded drawable to onResourceReady, which sets it as the layout's
        // background instead of an image source; DiskCacheStrategy.SOURCE caches the undecoded
        // source data.
        Glide.with(this)
                .load(R.drawable.intro_bl_04)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(new ViewTarget<RelativeLayout, GlideDrawable>(layout) {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        this.view.setBackground(resource);
                    }
                });
    }

    private void initComponent() {
        CustomLog.d(TAG, "ARLAUNCH initComponent");

        // Lets the layout draw under the status bar, which is then made transparent, while keeping
        // inset positions stable.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setStatusBarColor(Color.TRANSPARENT);

        loadBackground();

        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        // Screen size is kept in static globals so other screens can read it without a Context.
        ArgoConstants.DEVICE_SCREEN_WIDTH = metrics.widthPixels;
        ArgoConstants.DEVICE_SCREEN_HEIGHT = metrics.heightPixels;


        // Must exist before getOAuthAccessToken, which calls show on it without a null check.
        mLoadingDialog = new LoadingDialog(this);

        DeviceInfo.getInstance().setImei(Utils.getDeviceImei(this));

        ItemContentManager.getInstance().init(this);

        AppEventsLogger.activateApp(getApplication());

    }

    private void initUIFragment() {
        CustomLog.d(TAG, "ARLAUNCH initUIFragment");

        Bundle bundle = new Bundle();
        // Forwards the launching intent's background index to the fragment, with 0 when the extra
        // is absent.
        bundle.putInt("backgroundImageIndex", getIntent().getIntExtra("backgroundImageIndex", 0));

        mLoginFragment = new LoginFragment();
        mLoginFragment.setArguments(bundle);
        // The fragment is only built here; it is not shown until changeLoginFragment runs, and its
        // callbacks go to mLoginFragmentListener.
        mLoginFragment.addLoginFragmentEventListener(mLoginFragmentListener);
    }

    public void changeLoginFragment() {

        // Closes the spinner left showing by getOAuthAccessToken or loginProcess before the
        // fragment appears.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) mLoadingDialog.dismiss();

        changeFragment(mLoginFragment, "loginFragment");
    }


    private void changeFragment(Fragment fragment, String tag) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // replace puts the fragment into main_fragment_layout, the same view that
            // loadBackground paints.
            fragmentTransaction.replace(R.id.main_fragment_layout, fragment, tag);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // commitAllowingStateLoss lets the commit go through even after the state has been
            // saved, as can happen when a network callback arrives late; the change may then be
            // lost on restore.
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeFragment(Fragment fragment) {
        try {
            // Skips the transaction once the activity is finishing.
            if (!isFinishing()) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(fragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkNetwork(DoneListener listener) {
        CustomLog.d(TAG, "ARLAUNCH checkNetwork");

        if (!Utils.checkNetworkState(this)) {
            Toast.makeText(this, getString(R.string.LN_LOGIN_NETWORK_BAD), Toast.LENGTH_LONG).show();
        } else listener.done();
    }


    private void saveCountry() {

        ArgoConstants.LANGUAGE_CODE = Locale.getDefault().getLanguage();

        if ("zh".equals(ArgoConstants.LANGUAGE_CODE)) {
            ArgoConstants.LANGUAGE_CODE += "-" + Locale.getDefault().getCountry();
        }

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        ArgoConstants.NETWORK_COUNTRY_CODE = tm.getSimCountryIso().toUpperCase();
        if (StringUtils.isNullOrEmpty(ArgoConstants.NETWORK_COUNTRY_CODE)) {
            ArgoConstants.NETWORK_COUNTRY_CODE = tm.getNetworkCountryIso().toUpperCase();
            if (StringUtils.isNullOrEmpty(ArgoConstants.NETWORK_COUNTRY_CODE))
                ArgoConstants.NETWORK_COUNTRY_CODE = Locale.getDefault().getCountry();
        }

        CustomLog.d(TAG, "ARLAUNCH saveCountry : NETWORK_COUNTRY_CODE , LANGUAGE_CODE : " + ArgoConstants.NETWORK_COUNTRY_CODE + " , " + ArgoConstants.LANGUAGE_CODE);
    }

    private void checkDirectCall() {

        if (getIntent() != null) {
            String notiType = getIntent().getStringExtra("notiType");
            // The null check comes first, so a missing extra leaves isDirectCall false.
            if (null != notiType && notiType.equals("directCall"))
                isDirectCall = true;
        }

        CustomLog.d(TAG, "ARLAUNCH checkDirectCall : " + isDirectCall);
    }

    private void getOAuthAccessToken(DoneListener done) {

        CustomLog.d(TAG, "ARLAUNCH getOAuthAccessToken");

        loginDoneListener = done;
        // The dialog stays up until the login fragment is shown, the guide opens or the activity
        // finishes.
        mLoadingDialog.show();
        ApiHelper.getInstance().getOAuthAccessToken(new CallbackHandler(this) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A null body is handled like a network failure: a retry toast, then finish after
                // 1000 ms.
                if (responseBody == null) {
                    CustomLog.e(TAG, "ARLAUNCH getOAuthAccessToken Error");
                    onFailure(statusCode, headers, responseBody, null);
                    return;
                }

                try {

                    String strJsonData = new String(responseBody);
                    JSONObject jsonObj = new JSONObject(strJsonData);
                    // getString throws JSONException when "access_token" is missing. The catch
                    // below then fails the request like onFailure: a retry toast and finish.
                    String strAccessToken = jsonObj.getString("access_token");
                    if (strAccessToken != null) ArgoConstants.ACCESS_TOKEN = strAccessToken;

                    // A blank token cannot be used for later API calls, so the activity shows the
                    // retry toast and closes after 1000 ms.
                    if (StringUtils.isNullOrEmpty(ArgoConstants.ACCESS_TOKEN)) {
                        Toast.makeText(LoginActivity.this, getString(R.string.LN_RETRY), Toast.LENGTH_SHORT).show();
                        mHandler.postDelayed(LoginActivity.this::finish,1000);

                    } else {
                        mFbToken = AccessToken.getCurrentAccessToken();

                        // The global is cleared first, so the auto-login test below depends only
                        // on what setMyCallNumber takes from the stored pref.
                        ArgoConstants.MY_CALL_NUMBER = null;
                        ArgoConstants.setMyCallNumber(Utils.getSharedPrefString("myUserCallNumber"));

                        boolean autoLogin = Utils.getSharedPrefBoolean("AutoLogin");

                        CustomLog.d(TAG, "ARLAUNCH getOAuthAccessToken onSuccess : mFbToken=" + mFbToken + " , MY_CALL_NUMBER=" + ArgoConstants.MY_CALL_NUMBER + " , autoLogin=" + autoLogin);

                        // Auto-login needs both a saved call number and the AutoLogin flag.
                        // mIsSignUpNow stays false on this path, so nextPage goes straight to
                        // MainActivity.
                        if (null != ArgoConstants.MY_CALL_NUMBER && autoLogin) {

                            CustomLog.d(TAG, "ARLAUNCH getOAuthAccessToken > auto login");

                            loginProcess();
                        } else {

                            CustomLog.d(TAG, "ARLAUNCH getOAuthAccessToken > login fragment");

                            if (null != mLoadingDialog) mLoadingDialog.dismiss();
                            changeLoginFragment();
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse errors reuse the failure path, so the user sees the retry toast and
                    // the activity finishes.
                    onFailure(statusCode, headers, responseBody, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The base CallbackHandler failure handling runs before the retry toast and
                // delayed finish.
                super.onFailure(statusCode, headers, responseBody, error);

                Toast.makeText(LoginActivity.this, getString(R.string.LN_RETRY), Toast.LENGTH_SHORT).show();
                mHandler.postDelayed(LoginActivity.this::finish,1000);

            }


        });
    }

    private void checkCertifyPhone(DoneListener done) {

        // Only a KR country code opens certification; any other value, or null, continues at once
        // through done.
        if (ArgoConstants.NETWORK_COUNTRY_CODE != null && ArgoConstants.NETWORK_COUNTRY_CODE.toUpperCase().equals("KR")) {
            mCertifyPhoneListener = done;
            Intent intent = new Intent(this, IdentifyVerificationActivity.class);
            // FLAG_ACTIVITY_NO_USER_ACTION keeps this activity's onUserLeaveHint from firing while
            // certification opens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.putExtra("isMainSubActivity", false);
            startActivityForResult(intent, REQUEST_CERTIFY_PHONE);
        } else done.done();

    }

    private void loginProcess() {

        CustomLog.d(TAG, "ARLAUNCH loginProcess");

        // May be reached from auto-login with the dialog already up, or from the fragment after it
        // was dismissed, so it shows only when not showing.
        if (mLoadingDialog != null && !mLoadingDialog.isShowing() && !isFinishing())
            mLoadingDialog.show();

        // Writes false only when the key is missing, so a value the user saved is kept.
        if (!Utils.containSharedPrefKey(getString(R.string.pref_all_ignore_alarm)))
            Utils.putSharedPrefBoolean(getString(R.string.pref_all_ignore_alarm), false);

        ArgoConstants.LOGIN_TYPE = Utils.getSharedPrefString(getString(R.string.pref_login_type));

        // The same toast appears for the Facebook login type, or for any other type when a call
        // number is known; a null login type shows nothing.
        if (ArgoConstants.LOGIN_TYPE != null) {

            if (ArgoConstants.LOGIN_TYPE.equals("TYPE_FACEBOOK")) {
                Toast.makeText(this, getString(R.string.LN_GUIDE_STEP1_YAJA), Toast.LENGTH_SHORT).show();
            } else {
                if (ArgoConstants.MY_CALL_NUMBER != null) {
                    Toast.makeText(this, getString(R.string.LN_GUIDE_STEP1_YAJA), Toast.LENGTH_SHORT).show();
                }
            }
        }


        // Falls back to an empty string, so PROHIBITED_WORDS_LIST is never set to null here.
        ArgoConstants.PROHIBITED_WORDS_LIST = Utils.getSharedPrefString(getString(R.string.pref_prohibited_words), "");
        Log.d(TAG, "PROHIBITED_WORDS_LIST: " + ArgoConstants.PROHIBITED_WORDS_LIST);


        String tokenCostString = Utils.getSharedPrefString(getString(R.string.pref_token_cost));
        if (tokenCostString != null) {
            Log.d(TAG, "pref_token_cost: " + tokenCostString);

            // Values are stored as Integer costs keyed by String; Gson's TypeToken keeps the
            // generic type for parsing.
            HashMap<String, Integer> tokenCostMap = Utils.parseJsonData(tokenCostString, new TypeToken<HashMap<String, Integer>>() {
            }.getType());

            // An unparsable or empty map is not cached: the pref is cleared, the sync marker is
            // nulled and the category is recorded through helper.insertSyncDate.
            if (tokenCostMap == null || tokenCostMap.size() == 0) {
                Utils.putSharedPrefString(getString(R.string.pref_token_cost), null);
                DBHelper.SYNC_TOKEN_INFO = null;
                helper.insertSyncDate(DBHelper.SYNC_CATEGORY.TOKEN_INFO.name());
            } else DataCash.getInstance().put(DataCashKeys.CASH_KEY_TOKEN_COST, tokenCostMap);
        }


        String tokenHeartString = Utils.getSharedPrefString(getString(R.string.pref_token_heart_info));
        if (tokenHeartString != null) {
            Log.d(TAG, "pref_token_heart_info: " + tokenHeartString);

            // A TreeMap keeps the heart info entries sorted by key.
            TreeMap<String, String> tokenHeartMap = Utils.parseJsonData(tokenHeartString, new TypeToken<TreeMap<String, String>>() {
            }.getType());
            if (tokenHeartMap == null || tokenHeartMap.size() == 0) {
                Utils.putSharedPrefString(getString(R.string.pref_token_heart_info), null);
                DBHelper.SYNC_TOKEN_HEART_INFO = null;
                helper.insertSyncDate(DBHelper.SYNC_CATEGORY.TOKEN_HEART_INFO.name());
            } else DataCash.getInstance().put(DataCashKeys.CASH_KEY_TOKEN_HEART_INFO, tokenHeartMap);
        }

        String reportUserList = Utils.getSharedPrefString(getString(R.string.pref_report_user_list));
        // A missing pref, an empty string or the literal "null" all leave an empty map in the
        // cache; any other text is parsed and stored as it comes back, null included.
        if (reportUserList == null) {
            DataCash.getInstance().put(DataCashKeys.CASH_KEY_REPORT_USER_LIST, new HashMap<String, String>());
        } else {

            if (reportUserList.equals("") || reportUserList.equals("null")) {
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_REPORT_USER_LIST, new HashMap<String, String>());
            } else {
                HashMap<String, String> reportUserListMap = Utils.parseJsonData(reportUserList, new TypeToken<HashMap<String, String>>() {
                }.getType());
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_REPORT_USER_LIST, reportUserListMap);
            }

        }

        String strVideoSetting = "RecommendVideoSetting";
        // Setting objects are cached only when their pref key exists, so the DataCash entry may be
        // absent.
        if (Utils.containSharedPrefKey(strVideoSetting)) {
            Gson gson = new Gson();
            RecommendVideoSetting recommendVideoSetting = gson.fromJson(
                    Utils.getSharedPrefString(strVideoSetting)
                    , RecommendVideoSetting.class);

            DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_SETTING, recommendVideoSetting);
        }

        String strVideoHostInfo = "RecommendVideoHostInfo";
        if (Utils.containSharedPrefKey(strVideoHostInfo)) {
            Gson gson = new Gson();
            RecommendVideoHostInfo recommendVideoHostInfo = gson.fromJson(
                    Utils.getSharedPrefString(strVideoHostInfo)
                    , RecommendVideoHostInfo.class);

            DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_INFO, recommendVideoHostInfo);
        }

        String recommendVideoReportUserList = Utils.getSharedPrefString(getString(R.string.pref_recommend_video_report_user_list));
        if (recommendVideoReportUserList == null) {
            DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_REPORT_USER_LIST, new HashMap<String, String>());
        } else {

            if (recommendVideoReportUserList.equals("") || recommendVideoReportUserList.equals("null")) {
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_REPORT_USER_LIST, new HashMap<String, String>());
            } else {
                HashMap<String, String> recommendVideoReportUserListMap = Utils.parseJsonData(recommendVideoReportUserList, new TypeToken<HashMap<String, String>>() {
                }.getType());
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_REPORT_USER_LIST, recommendVideoReportUserListMap);
            }

        }


        // go main
        if (isDirectCall) {
            CustomLog.d(TAG, "ARLAUNCH isDirectCall > quick Start Main");
            nextPage();
        } else loginDoneListener.done();
    }

    private void nextPage() {

        // New sign-ups see the guide pager first; its start button on the last page calls
        // runMainActivity.
        if (mIsSignUpNow) {
            if (null != mLoadingDialog) {
                if (mLoadingDialog.isShowing()) mLoadingDialog.dismiss();
            }
            showGuide();
        } else runMainActivity();
    }

    private void runMainActivity() {

        CustomLog.d(TAG, "ARLAUNCH runMainActivity");

        // mServerInfo is loaded from the "ServerInfo" pref only when it is still null. An
        // old-format URI discards it, resets the server sync date to "" and records the category
        // again; otherwise the VF server URL is copied to ArgoConstants.
        if (null == mServerInfo) {
            mServerInfo = Utils.parseJsonData(Utils.getSharedPrefString("ServerInfo"), ServerInfo.class);
            if (null != mServerInfo) {

                if (mServerInfo.checkOldFormatUri()) {
                    Utils.putSharedPrefString("ServerInfo", null);
                    mServerInfo = null;
                    DBHelper.SYNC_SERVER_DATE = "";
                    helper.insertSyncDate(DBHelper.SYNC_CATEGORY.SERVER.name());
                } else {
                    ArgoConstants.VF_SERVER_URL = mServerInfo.getVfServer().serverUrl;
                }
            }
        }

        // Stored even when null, so readers of CASH_KEY_SERVER_INFO must handle a missing server
        // info.
        DataCash.getInstance().put(DataCashKeys.CASH_KEY_SERVER_INFO, mServerInfo);

        ArgoConstants.getArgoStateMgr().setLogin();

        Intent goMainIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP together with finish below leaves no login screen to return to with Back.
        goMainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goMainIntent);
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
        finish();
    }

    private void showGuide() {
        CustomLog.d(TAG, "ARLAUNCH showGuide");

        PagerAdapter pagerAdapter = new GuidePagerAdapter(getLayoutInflater());
        mGuidePager = (ViewPager) findViewById(R.id.login_guide);
        mGuidePager.setAdapter(pagerAdapter);
        // The login fragment is removed so the pager, made visible next, is not covered by it.
        removeFragment(mLoginFragment);

        mGuidePager.setVisibility(View.VISIBLE);
    }

    /*****************************************************************************************************************
     * Listener
     */
    private LoginFragment.LoginFragmentEventListener mLoginFragmentListener
            = new LoginFragment.LoginFragmentEventListener() {

        @Override
        public void onUserCheck(boolean isSignUp) {
            mIsSignUpNow = isSignUp;
            if (mIsSignUpNow) {
                // Sign-ups pass through checkCertifyPhone first; existing users go straight to
                // loginProcess.
                checkCertifyPhone(() -> loginProcess());
            } else {
                loginProcess();
            }
        }

        @Override
        public void showLoading() {
            // Posting to the main-looper handler lets the fragment call this from any thread; the
            // isFinishing check avoids showing a dialog on a closing activity.
            mHandler.post(() -> {
                if (mLoadingDialog != null && !mLoadingDialog.isShowing() && !isFinishing()) {
                    mLoadingDialog.show();
                }
            });
        }

        @Override
        public void dismissLoading() {
            mHandler.post(() -> {
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
            });
        }
    };

    /**
     * Builds the three guide pages on demand from one layout, configuring each by its position.
     */
    private class GuidePagerAdapter extends PagerAdapter {

        LayoutInflater inflater;

        GuidePagerAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            View view = inflater.inflate(R.layout.guide_child_page, null);

            ImageView guideImage = (ImageView) view.findViewById(R.id.guide_image);

            ImageView leftArrow = (ImageView) view.findViewById(R.id.navigator_left_arrow);
            ImageView rightArrow = (ImageView) view.findViewById(R.id.navigator_right_arrow);

            // Arrows move one page back or forward. On the first page the left arrow is hidden and
            // on the last the right arrow is hidden, so neither moves outside pages 0 to 2.
            leftArrow.setOnClickListener((v) -> mGuidePager.setCurrentItem(position - 1));
            rightArrow.setOnClickListener((v) -> mGuidePager.setCurrentItem(position + 1));

            TextView guideText = (TextView) view.findViewById(R.id.guide_text);

            TextView startButton = (TextView) view.findViewById(R.id.start_argo_text);
            // Every page wires the start button, but only page 2 makes it visible.
            startButton.setOnClickListener((v) -> runMainActivity());

            ImageView navigator_page1 = (ImageView) view.findViewById(R.id.navigator_page1);
            ImageView navigator_page2 = (ImageView) view.findViewById(R.id.navigator_page2);
            ImageView navigator_page3 = (ImageView) view.findViewById(R.id.navigator_page3);

            // Each case selects one of the three navigator dots, so the selected dot always
            // matches the page shown.
            switch (position) {
                case 0:
                    guideText.setText(getApplicationContext().getString(R.string.LN_GUIDE_STEP1_YAJA));
                    guideImage.setImageResource(R.drawable.img_guide_01);
                    navigator_page1.setSelected(true);
                    navigator_page2.setSelected(false);
                    navigator_page3.setSelected(false);
                    leftArrow.setVisibility(View.GONE);
                    rightArrow.setVisibility(View.VISIBLE);
                    startButton.setVisibility(View.GONE);
                    break;
                case 1:
                    guideText.setText(getApplicationContext().getString(R.string.LN_GUIDE_STEP2_YAJA));
                    guideImage.setImageResource(R.drawable.img_guide_02);
                    navigator_page1.setSelected(false);
                    navigator_page2.setSelected(true);
                    navigator_page3.setSelected(false);
                    leftArrow.setVisibility(View.VISIBLE);
                    rightArrow.setVisibility(View.VISIBLE);
                    startButton.setVisibility(View.GONE);
                    break;
                case 2:
                    guideText.setText(getApplicationContext().getString(R.string.LN_GUIDE_STEP3_YAJA));
                    guideImage.setImageResource(R.drawable.img_guide_03);
                    navigator_page1.setSelected(false);
                    navigator_page2.setSelected(false);
                    navigator_page3.setSelected(true);
                    leftArrow.setVisibility(View.VISIBLE);
                    rightArrow.setVisibility(View.GONE);
                    startButton.setVisibility(View.VISIBLE);
                    break;
            }

            // The page view is added to the container and returned as its own key, which
            // isViewFromObject compares by identity.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem returned for this position.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Matches the three positions 0, 1 and 2 handled by the switch in instantiateItem.
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
