/*
 * Acts as the launch screen. It resets the launcher badge, loads the background and logo, writes
 * language and country codes into ArgoConstants, creates the notification channel, then asks for
 * runtime permissions chosen by API level. Once every permission is granted, or directly below API
 * 23, checkPrivacyAndTerms either opens PrivacyAndTermsActivity or starts LoginActivity after a
 * 500 ms delay. The consent screen opens only when no consent is stored and the country is KR. A
 * RESULT_OK from that screen is stored in SharedPreferences before login; any other result, or any
 * denied permission, ends the splash.
 */
package com.zendaza.argo.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.Utils;

import java.util.Arrays;
import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;

public class SplashActivity extends BaseActivity {
    private static final String TAG = "ARGO_SPLASH";

    /**
     * Request code that onRequestPermissionsResult matches before inspecting the grant results.
     */
    private static final int PERMISSIONS_REQUEST_RESULT = 101;
    /**
     * Passed to moveApplicationSetting when a permission is denied.
     */
    private static final int REQUEST_CODE_SETTING_ACTIVITY = 10;

    /**
     * Delay in milliseconds before LoginActivity is started.
     */
    private static final int SPLASH_DEFAULT_TIME = 500; // mills

    private int mBackgroundImageIndex;



    private RelativeLayout mBackgroundLayout;

    /**
     * Used on API 23 to 30.
     */
    private static final String[] MANDATORY_PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };
    /**
     * Used on API 31 and 32; BLUETOOTH_CONNECT became a runtime permission on Android 12.
     */
    private static final String[] MANDATORY_PERMISSIONS_31 = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.BLUETOOTH_CONNECT
    };

    /**
     * Used on API 33 and up: READ_EXTERNAL_STORAGE is dropped and POST_NOTIFICATIONS, runtime from
     * Android 13, is added.
     */
    private static final String[] MANDATORY_PERMISSIONS_33 = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS,

    };
    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the base class sees false during its own onCreate.
        isMainSubActivity = false;
        super.onCreate(savedInstanceState);
        CustomLog.d(TAG, "ARLAUNCH SplashActivity onCreate ======================================");
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setStatusBarColor(Color.TRANSPARENT);
        // The stored badge counter and the launcher icon badge are both reset to zero on every
        // launch.
        Utils.putSharedPrefInt(getString(R.string.pref_launcher_bagde_counter), 0);

        Utils.updateIconBadge(getApplicationContext(),0);


        setContentView(R.layout.activity_splash);

        mBackgroundLayout = findViewById(R.id.splash_background);
        loadBackground();

        // Must run before checkPrivacyAndTerms, which reads NETWORK_COUNTRY_CODE.
        saveCountry();

        createNotificationChannel();

        // On API 23 and up the flow continues only in onRequestPermissionsResult; below that,
        // permissions are granted at install time, so the flow goes straight on.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CustomLog.d(TAG, "Check Permissioin ====================================== "+Build.VERSION.SDK_INT);
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ){
                requestPermissions(MANDATORY_PERMISSIONS_33, PERMISSIONS_REQUEST_RESULT);
            }
            else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ){
                requestPermissions(MANDATORY_PERMISSIONS_31, PERMISSIONS_REQUEST_RESULT);
            }
            else {
                requestPermissions(MANDATORY_PERMISSIONS, PERMISSIONS_REQUEST_RESULT);
            }

        }else {
            checkPrivacyAndTerms();
        }
    }

    @Override
    protected void onDestroy() {
        CustomLog.d(TAG, "ARLAUNCH SplashActivity onDestroy ======================================");
        super.onDestroy();
    }

    private void createNotificationChannel(){

        // Channels exist only on API 26 and up; recreating a channel with an existing id leaves
        // the user's settings for it unchanged.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {

            CharSequence name = getString(R.string.LN_NOTIFICATION_CHANNEL_NAME);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(ArgoConstants.NOTIFICATION_CHANNEL_ID, name, importance);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void checkPrivacyAndTerms(){


        // Both conditions are needed: with no stored consent but country "US", login starts
        // directly; with stored consent, login starts whatever the country.
        if( !checkPrivacyAndTermsFromSharedPreferences() && ArgoConstants.NETWORK_COUNTRY_CODE.toUpperCase().equals("KR")) {
            Intent intent = new Intent(this, PrivacyAndTermsActivity.class);
            privacyTermsActivityResult.launch(intent);
        }
        else{
            startLoginActivity();
        }
    }

    private boolean checkPrivacyAndTermsFromSharedPreferences(){
        // A missing key reads as false, so a fresh install always counts
        // as not yet consented.
        SharedPreferences prefs = getSharedPreferences("ArgoPrivacyAndTermsPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.apply();

        return prefs.getBoolean("PrivacyAndTerms", false);

    }

    /**
     * commit writes synchronously, so the consent flag is on disk before startLoginActivity is
     * called.
     */
    private void completePrivacyAndTermsFromSharedPreferences(){
        SharedPreferences prefs = getSharedPreferences("ArgoPrivacyAndTermsPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.apply();

        editor.putBoolean("PrivacyAndTerms", true);
        editor.commit();
    }

    /**
     * Registered as a field initializer, so registration happens before the activity reaches
     * STARTED, as the Activity Result API requires.
     */
    ActivityResultLauncher<Intent> privacyTermsActivityResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                CustomLog.d("ARGO", "이용 약관 Result, "+ result.getResultCode());

                // Any result other than RESULT_OK closes the splash, including RESULT_CANCELED
                // when the consent screen is left with back.
                if( result.getResultCode() == RESULT_OK ) {
                    completePrivacyAndTermsFromSharedPreferences();
                    startLoginActivity();

                }
                else{
                    finish();
                }
            }
    );


    private void saveCountry(){
        // Only Chinese gets a region suffix: a zh locale in Taiwan gives "zh-TW", while Korean
        // stays "ko".
        ArgoConstants.LANGUAGE_CODE = Locale.getDefault().getLanguage();

        if("zh".equals(ArgoConstants.LANGUAGE_CODE)) {
            ArgoConstants.LANGUAGE_CODE += "-"+Locale.getDefault().getCountry();
        }


        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Fallback order is SIM country, then network country, then locale country; the telephony
        // values come back lowercase, such as "kr", and are upper-cased.
        ArgoConstants.NETWORK_COUNTRY_CODE = manager.getSimCountryIso().toUpperCase();
        CustomLog.d(TAG, ":::::::::::::::: getSimCountryIso  "+manager.getSimCountryIso().toUpperCase());
        if( StringUtils.isNullOrEmpty(ArgoConstants.NETWORK_COUNTRY_CODE) ) {

            ArgoConstants.NETWORK_COUNTRY_CODE = manager.getNetworkCountryIso().toUpperCase();
            CustomLog.d(TAG, ":::::::::::::::: getNetworkCountryIso  "+manager.getNetworkCountryIso().toUpperCase());
            if( StringUtils.isNullOrEmpty(ArgoConstants.NETWORK_COUNTRY_CODE) ) {

                CustomLog.d(TAG, ":::::::::::::::: Locale.getDefault().getCountry()  "+Locale.getDefault().getCountry());

                // Locale.getCountry already returns uppercase, and it may be empty when the locale
                // has no region.
                ArgoConstants.NETWORK_COUNTRY_CODE = Locale.getDefault().getCountry();
            }
        }

        CustomLog.d(TAG, "ARLAUNCH saveCountry : NETWORK_COUNTRY_CODE , LANGUAGE_CODE : "+ArgoConstants.NETWORK_COUNTRY_CODE+" , "+ArgoConstants.LANGUAGE_CODE);

    }


    private void startLoginActivity(){
        // delay
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                // Always 3, since loadBackground sets this fixed index.
                intent.putExtra("backgroundImageIndex", mBackgroundImageIndex);
                startActivity( intent );
                // Zero animations remove the transition into LoginActivity.
                overridePendingTransition(0, 0);
                // Finishing keeps the splash out of the back stack.
                finish();
            }
        }, SPLASH_DEFAULT_TIME );
    }

    /**
     * set background image
     */
    private void loadBackground(){

        // Fixed index, forwarded to LoginActivity as "backgroundImageIndex".
        mBackgroundImageIndex = 3;

        Glide.with( this )
                .load( R.drawable.intro_bl_04 )
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .dontAnimate()
                .into( new ViewTarget<RelativeLayout, GlideDrawable>( mBackgroundLayout ) {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        this.view.setBackground(resource);
                    }
                } );

        Glide.with( this )
                .load( R.drawable.logo_splash)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .dontAnimate()
                .into( (ImageView)findViewById(R.id.splash_logo) );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if( requestCode == PERMISSIONS_REQUEST_RESULT ){
            CustomLog.d(TAG, "Permission , "+ Arrays.toString(grantResults)+", "+Arrays.toString(permissions));
            // One denied entry is enough to stop: [0, -1, 0, 0] shows the toast, opens app
            // settings and finishes. An empty grantResults array skips the loop and continues to
            // the consent check.
            for( int res : grantResults ){
                if( res == PackageManager.PERMISSION_DENIED){
                    Toast.makeText(this, getString(R.string.LN_LOGIN_DENY_AUTHORITY), Toast.LENGTH_LONG).show();
                    moveApplicationSetting(REQUEST_CODE_SETTING_ACTIVITY);
                    finish();
                    return;
                }
            }
            checkPrivacyAndTerms();

        }
    }

    /**
     * impossible to finish this activity with back key
     */
    @Override
    public void onBackPressed() {

    }
}
