package com.zendaza.argo.Utils.Kakao;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.MarketVersionChecker;

import java.io.InputStream;
import java.util.Properties;

/**
 * The application: sets flavour and servers at start, overrides the servers from the settings
 * file shipped in the assets, and keeps the activity in front.
 */
public class GlobalApplication extends Application {

    private static final String TAG = "GlobalApplication";

    private static Context appContext;
    private static Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        new ArgoConstants();
        loadServers();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (currentActivity == activity) currentActivity = null;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /**
     * STORE_URL is the store page MarketVersionChecker reads. Every other key of servers.properties names a static String field of ArgoConstants (API_SERVER_URL,
     * OPENFIRE_URL, ...) and replaces its value.
     */
    private void loadServers() {
        Properties servers = new Properties();
        try (InputStream in = getAssets().open("servers.properties")) {
            servers.load(in);
            MarketVersionChecker.STORE_URL = (String) servers.remove("STORE_URL");
            for (String name : servers.stringPropertyNames()) {
                ArgoConstants.class.getField(name).set(null, servers.getProperty(name));
            }
        } catch (Exception e) {
            CustomLog.e(TAG, "servers.properties : " + e);
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static int getDefaultProfileResId(String genderCode) {
        return getDefaultProfileResId(genderCode, false, false);
    }

    /**
     * The picture shown for a user without one: large for a profile card, and the user's own
     * picture for the signed-in user's header.
     */
    public static int getDefaultProfileResId(String genderCode, boolean large, boolean mine) {
        if (mine) return R.drawable.img_profile_me;
        if (ArgoConstants.GENDER_MALE.equals(genderCode))
            return large ? R.drawable.img_profile_default_m_large : R.drawable.img_profile_default_m;
        if (ArgoConstants.GENDER_FEMALE.equals(genderCode))
            return large ? R.drawable.img_profile_default_f_large : R.drawable.img_profile_default_f;
        return large ? R.drawable.img_profile_default_u_large : R.drawable.img_profile_default_u;
    }
}
