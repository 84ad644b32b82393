/*
 * Tracks whether the app is logged in and, through check, decides whether an activity may keep
 * running or must restart the app. BaseActivity instances pass themselves to check; in the
 * logged-in state, main-screen activities also trigger checkMandatoryValueAtLoginState. That
 * method refills the shared static fields in ArgoConstants that may be empty, using shared
 * preferences, the local database, the locale and the telephony service. Only one instance exists,
 * and it starts logged out; callers flip the state with setLogin and setLogout.
 */
package com.zendaza.argo.Base;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Utils;

import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;

public class ArgoStateMgr {

    /**
     * Volatile, so a thread that sees a non-null reference in getInstance also sees a fully built
     * object.
     */
    private static volatile ArgoStateMgr argoStateMgr = null;

    private AppState mState = null;
    private enum AppState { STATE_LOGOUT, STATE_LOGIN }

    private ArgoStateMgr() {
        setState(AppState.STATE_LOGOUT);
    }

    /**
     * Double-checked locking: the outer null test skips the lock once the instance exists, and the
     * inner test stops two threads that both passed the outer test from building two instances.
     */
    public static ArgoStateMgr getInstance() {
        if (argoStateMgr == null) {
            synchronized (ArgoStateMgr.class) {
                if (argoStateMgr == null) {
                    argoStateMgr = new ArgoStateMgr();
                }
            }
        }

        return argoStateMgr;
    }

    /**
     * A null state counts as logged out, and that default is stored so later reads see the same
     * value.
     */
    private AppState getState() {
        if(mState == null) {
            mState = AppState.STATE_LOGOUT;
        }
        return mState;
    }

    private void setState(AppState state) { this.mState = state; }

    public void setLogin() {
        setState(AppState.STATE_LOGIN);
    }

    public void setLogout() {
        setState(AppState.STATE_LOGOUT);
    }

    public boolean isLogin() {
        return getState() == AppState.STATE_LOGIN ? true : false;
    }

    /**
     * Returns false, after restarting the app, in two cases: a main or main-sub activity is shown
     * while logged out, or it is shown while logged in but a required value cannot be restored.
     * Synchronized so that two activities checking at once do not interleave their state changes
     * and ArgoConstants writes.
     */
    public synchronized boolean check(BaseActivity baseActivity) {
        boolean bCheck = true;
        switch (getState()) {
            case STATE_LOGOUT:
                if (baseActivity.isMainSubActivity || baseActivity instanceof MainActivity) {
                    Utils.RestartApp(baseActivity);
                    bCheck = false;
                }
                break;
            case STATE_LOGIN:
                if (baseActivity.isMainSubActivity || baseActivity instanceof MainActivity) {
                    if( !checkMandatoryValueAtLoginState(baseActivity)) {
                        Utils.RestartApp(baseActivity);
                        bCheck = false;
                    }
                } else {
                    // Any other activity seen while logged in drops the state to logout, so the
                    // next main-screen check will restart the app unless setLogin is called first.
                    setState(AppState.STATE_LOGOUT);
                }
                break;
            default:
                break;
        }

        return bCheck;
    }

    /**
     * Returns false only when the access token is empty, the call number cannot be found in shared
     * preferences, or no user row exists for it. The language, country and path steps always
     * succeed.
     */
    private boolean checkMandatoryValueAtLoginState(Activity activity) {
        if( StringUtils.isNullOrEmpty(ArgoConstants.ACCESS_TOKEN) ) return false;

        if( StringUtils.isNullOrEmpty(ArgoConstants.MY_CALL_NUMBER) ) {
            // Restores the call number saved under "myUserCallNumber"; the user lookup below
            // depends on it, so this step must run first.
            String callNumber = Utils.getSharedPrefString("myUserCallNumber");
            if( !StringUtils.isNullOrEmpty(callNumber) ) {
                ArgoConstants.setMyCallNumber(callNumber);
            } else {
                return false;
            }
        }

        if( ArgoConstants.MY_USER_INFO == null ) {
            // Looks up the user in the local database by the call number settled just above.
            UserInfo user = DBHelper.getInstance().getUser(ArgoConstants.MY_CALL_NUMBER);
            if( user != null ) {
                ArgoConstants.setMyUserInfo(user);
            } else {
                return false;
            }
        }

        if( StringUtils.isNullOrEmpty(ArgoConstants.LANGUAGE_CODE) ) {
            ArgoConstants.LANGUAGE_CODE = Locale.getDefault().getLanguage();
            // Only Chinese gets its region appended, so a zh_TW default locale gives "zh-TW",
            // while an English one stays "en".
            if("zh".equals(ArgoConstants.LANGUAGE_CODE)) {
                ArgoConstants.LANGUAGE_CODE += "-" + Locale.getDefault().getCountry();
            }
        }

        if( StringUtils.isNullOrEmpty(ArgoConstants.NETWORK_COUNTRY_CODE) ) {
            // Falls back from the SIM country to the network country and then to the locale
            // country, stopping at the first non-empty value; the ISO codes are upper-cased to
            // match Locale.getCountry.
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            ArgoConstants.NETWORK_COUNTRY_CODE = telephonyManager.getSimCountryIso().toUpperCase();
            if (StringUtils.isNullOrEmpty(ArgoConstants.NETWORK_COUNTRY_CODE)) {
                ArgoConstants.NETWORK_COUNTRY_CODE = telephonyManager.getNetworkCountryIso().toUpperCase();
                if (StringUtils.isNullOrEmpty(ArgoConstants.NETWORK_COUNTRY_CODE)) {
                    ArgoConstants.NETWORK_COUNTRY_CODE = Locale.getDefault().getCountry();
                }
            }
        }

        // If any one path is empty, all of them are rebuilt together.
        if( StringUtils.isNullOrEmpty(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH) ||
                StringUtils.isNullOrEmpty(ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH) ||
                StringUtils.isNullOrEmpty(ArgoConstants.CONTENT_DOWNLOAD_PATH) ||
                StringUtils.isNullOrEmpty(ArgoConstants.CONTENT_SHARE_PATH) ||
                StringUtils.isNullOrEmpty(ArgoConstants.CONTENT_VIDEO_PATH) ){
            //내부 경로정보 초기화
            ArgoConstants.initFilePath(activity);
        }

        return true;
     }
}
