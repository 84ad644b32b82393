/*
 * Runs an identity check in a WebView and admits only adults. The page reports its result through
 * postMessage on the JavaScript bridge. The reply is split into fields and the birth date is
 * checked with isAdult. For an adult, the code is sent to the server by confirmAuthNum, birth year
 * and gender are then saved by updateUserInfo, and appFinish returns RESULT_OK. A minor or a
 * failed request instead gets a dialog whose only button calls finishAffinity. Links the page
 * opens stay in the WebView, except intent URLs and three app schemes, which are started as
 * browsable intents.
 */
package com.zendaza.argo.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;

import cz.msebera.android.httpclient.Header;

import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class IdentifyVerificationActivity  extends BaseActivity {
    private static final String TAG = "ARGO_IdentifyVerificationActivity";

    private WebView mWebView;

    private WebAppInterface mWebAppInterface;
    private String mRegisterType;

    public static final String LOGIN_REGISTER_TYPE = "registerType";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resizes the window when the soft keyboard opens, so form fields in the page stay above
        // it.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        WindowInsetsControllerCompat windowInsetsController =
                ViewCompat.getWindowInsetsController(getWindow().getDecorView());
        // Asks for dark status bar icons on a light background; the controller call may return
        // null, hence the check.
        if(windowInsetsController != null)
            windowInsetsController.setAppearanceLightStatusBars(true);
        Intent intent = getIntent();
        mRegisterType = intent.getStringExtra(LOGIN_REGISTER_TYPE);
        setContentView(R.layout.activity_webview_identify);
        initComponent();
    }

    private void initComponent() {

        CustomLog.d(TAG,"ArgoConstants.KMC_AUTH_URL : " + ArgoConstants.KMC_AUTH_URL);
        mWebView = (WebView)findViewById(R.id.webview);
        mWebView.setWebViewClient(new AuthWebViewClient());
        // Shows the page's JavaScript alert and confirm calls as native dialogs.
        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(view.getContext())
                        .setTitle("KMCERT ALERT")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(true)
                        .create()
                        .show();
                // Returning true tells the WebView the dialog is handled here, so the page's
                // script waits until result.confirm() runs on OK.
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(view.getContext())
                        .setTitle("KMCERT CONFIRM")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel makes the page's confirm() return false; OK above
                                        // makes it return true.
                                        result.cancel();
                                    }
                                })
                        .create()
                        .show();
                return true;
            }
        });
        // Receives the split fields of the page's result on the main thread. Index 3 holds the
        // code sent to the server, 5 the birth date as yyyyMMdd and 6 the gender flag, so the
        // array needs at least seven entries.
        mWebAppInterface = new WebAppInterface(this, new WebEventListener(){
            @Override
            public void onAuth(String[] msgs) {
                CustomLog.d(TAG,"onAuth : " + msgs.toString());
                // Takes the first four characters of msgs[5] as the year; this parse throws before
                // the adult check if they are not digits.
                int birthYear = Integer.parseInt(msgs[5].substring(0,4));
                // A minor is stopped here and no request is sent. The dialog can only be closed by
                // its button, which closes this activity and those below it in the task.
                if (!isAdult(msgs[5])){
                    AlertDialog.Builder builder = new AlertDialog.Builder(IdentifyVerificationActivity.this);
                    builder.setCancelable(false);
                    builder.setPositiveButton( IdentifyVerificationActivity.this.getString(R.string.LN_CONFIRM), (dialog,which) -> {
                        finishAffinity();
                    });
                    builder.setMessage("이 앱은 청소년이용불가 앱으로\n만 19세 미만인 사람은 이용할 수 없습니다.");
                    builder.create().show();
                    return;
                }
                String tmpCode = msgs[3];
                // Only "0" maps to M; any other value, including an empty field, maps to F.
                String genderCode = msgs[6].equals("0") ? "M" : "F";

                // The steps are chained: updateUserInfo starts only after confirmAuthNum succeeds,
                // and appFinish only after updateUserInfo succeeds. A failure at either step shows
                // restOnFail instead.
                confirmAuthNum(tmpCode,ArgoConstants.MY_CALL_NUMBER,()->{
                    updateUserInfo(birthYear,genderCode,()-> appFinish());
                });


            }
        });
        // The same object is exposed under three names, so the page may call postMessage through
        // any of them.
        mWebView.addJavascriptInterface(mWebAppInterface, "AJInterface");
        mWebView.addJavascriptInterface(mWebAppInterface, "callbackHandler");
        mWebView.addJavascriptInterface(mWebAppInterface, "android");
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgentString(webSettings.getUserAgentString()+ " Android");
        mWebView.loadUrl(ArgoConstants.KMC_AUTH_URL);
        CustomLog.d(TAG,"loadUrl ");
    }

    /**
     * Parses date as yyyyMMdd and returns whether the person is 19 or older today. The age is the
     * year difference, minus one if this year's birthday has not come yet. For a birth date 19
     * years back, in the current month, whose day of month is one after today's, the age is 19 - 1
     * = 18 and the result is false. A date that fails to parse returns false.
     */
    private boolean isAdult(String date){

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date birthDate = null;
        try {
            birthDate = sdf.parse(date);
            Calendar birthCal = Calendar.getInstance();
            Calendar curCal = Calendar.getInstance();
            birthCal.setTime(birthDate);
            int curYear = curCal.get(Calendar.YEAR);
            int birthYear = birthCal.get(Calendar.YEAR);

            int age = curYear - birthYear;

            int curMonth = curCal.get(Calendar.MONTH);
            int birthMonth = birthCal.get(Calendar.MONTH);

            int curDay = curCal.get(Calendar.DAY_OF_MONTH);
            int birthDay = birthCal.get(Calendar.DAY_OF_MONTH);

            // Month is compared first; the day matters only within the same month, so a birthday
            // still to come this year lowers the age by one.
            if(curMonth < birthMonth)
                age--;
            else if(curMonth == birthMonth && curDay < birthDay)
                age--;

            return age >=19;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return false;
    }

    interface CheckListener{
        void done();
    }

    /**
     * Base listener with an empty onAuth; the activity overrides it to act on the result.
     */
    public static class WebEventListener{
        public void onAuth(String[] msgs){

        }
    }
    public class WebAppInterface {
        Context mContext;
        private WebEventListener mWebEventListener;
        /** Instantiate the interface and set the context */
        WebAppInterface(Context context, WebEventListener listener) {
            mContext = context;
            mWebEventListener = listener;
        }

        /**
         * Acts only on messages containing command=kmcAuth. The text after the first data= is
         * split on slashes, so command=kmcAuth&data=a/b/c gives the fields a, b and c. A message
         * with no data= part is ignored.
         */
        @JavascriptInterface
        public void postMessage(String msg) {
            CustomLog.d(TAG,"postMessage : " + msg);
            if(msg.contains("command=kmcAuth")){
                String[] parts = msg.split("data=");
                if(parts.length > 1){
                    String[] msgs = parts[1].split("/");

                    // Called on the WebView's own thread: the result is taken on the main thread, and only from a page
                    // of the identity check's server (scheme, host and port of KMC_AUTH_URL).
                    runOnUiThread(() -> {
                        Uri auth = Uri.parse(ArgoConstants.KMC_AUTH_URL);
                        if(String.valueOf(mWebView.getUrl()).startsWith(auth.getScheme() + "://" + auth.getAuthority() + "/"))
                            mWebEventListener.onAuth(msgs);
                    });
                }
            }
        }

    }

    protected class AuthWebViewClient extends WebViewClient {
        public AuthWebViewClient() {
            super();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            CustomLog.d(TAG,"shouldOverrideUrlLoading : " + url);
            try {
                if (url.startsWith("intent://")) {
                    Intent intent = parseBrowsableIntent(url);
                    startActivity(intent);
                } else if (url.startsWith("tauthlink://")) {
                    Intent intent = parseBrowsableIntent(url);
                    startActivity(intent);
                } else if (url.startsWith("ktauthexternalcall://")) {
                    Intent intent = parseBrowsableIntent(url);
                    startActivity(intent);
                } else if (url.startsWith("upluscorporation://")) {
                    Intent intent = parseBrowsableIntent(url);
                    startActivity(intent);
                } else {
                    view.loadUrl(url);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        /**
         * Builds the intent from an intent-scheme URI, then adds the browsable category and clears
         * any explicit component and selector. The URL therefore cannot pick a specific component,
         * and it resolves only to activities that accept browsable intents.
         */
        private Intent parseBrowsableIntent(String url) throws URISyntaxException {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            return intent;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            CustomLog.d(TAG,"onPageFinished : " + url);
        }
    }

    /**
     * Posts the code from the page together with the user's own call number. On success it
     * continues with listener; on failure it runs the base handler's onFailure and then shows the
     * retry dialog.
     */
    private void confirmAuthNum(String phone, String userCallNumber, CheckListener listener) {
        CustomLog.d(TAG,"ARGOCERTIFY confirmAuthNum phone:"+phone +", userCallNumber:"+userCallNumber);

        final RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("userCallNumber", userCallNumber);

        ApiHelper.getInstance().postCertifyAdultCertVerity(params, new CallbackHandler(this){

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomLog.d(TAG, "ARGOCERTIFY authNum success code : " + statusCode);
                listener.done();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);

                restOnFail();

            }
        });
    }

    /**
     * Sends gender and birth year as strings. Only after the server accepts them is the cached
     * user info's gender set and written to the local database under the own call number, before
     * listener runs. The local copy gets the gender but not the birth year.
     */
    private void updateUserInfo(int birthYear,String gender, CheckListener listener){
        final RequestParams params = new RequestParams();
        params.put("genderCode", gender);
        params.put("birthYear",String.valueOf(birthYear));
        ApiHelper.getInstance().updateUserInfo(params, new CallbackHandler(this){

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomLog.d(TAG, "updateGenderCode success.");
                ArgoConstants.MY_USER_INFO.setGenderCode(gender);
                DBHelper.getInstance().updateUser(ArgoConstants.MY_CALL_NUMBER, ArgoConstants.MY_USER_INFO);
                listener.done();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                CustomLog.d(TAG, "updateGenderCode failure.");
                super.onFailure(statusCode, headers, responseBody, error);
                restOnFail();

            }
        });
    }

    /**
     * Shared failure dialog: it cannot be cancelled, and its one button calls finishAffinity, so
     * the user leaves the flow instead of retrying here.
     */
    private void restOnFail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(IdentifyVerificationActivity.this);
        builder.setCancelable(false);
        builder.setPositiveButton( IdentifyVerificationActivity.this.getString(R.string.LN_CONFIRM), (dialog, which) -> {
            finishAffinity();
        });
        builder.setMessage(R.string.LN_RETRY);
        builder.create().show();
    }

    /**
     * Success exit: an empty intent with RESULT_OK tells the caller the check passed.
     */
    private void appFinish(){
        setResult(RESULT_OK,new Intent());
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the page's history and leaves the activity only when there is
        // none.
        if(mWebView.canGoBack())
            mWebView.goBack();
        else
            super.onBackPressed();
    }
}
