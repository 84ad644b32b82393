/*
 * Shows the settings screen, wiring each menu row to one click listener and keeping three switches
 * in step with stored preferences. handleMenuClick picks an action by the row's view id: it opens
 * another screen, deletes the call history through the host activity, opens the store page, or
 * logs out. Logout clears auto-login, signs out of Facebook when that was the login type, shows a
 * loading dialog and sends device info to the server; when the request finishes the app restarts
 * at the splash screen in a new task. The blur switch is read again from preferences on
 * onResumeFragment and on an UPDATE_BLUR_FLAG message, and both rely on mView having been made in
 * onCreateView first.
 */
package com.zendaza.argo.Fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Activity.SplashActivity;
import com.zendaza.argo.Activity.main.ChatMessageEditActivity;
import com.zendaza.argo.Activity.main.IntroduseActivity;
import com.zendaza.argo.Activity.main.OnboardingActivity;
import com.zendaza.argo.Activity.main.UserManageDialogActivity;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseFragment;
import com.zendaza.argo.Base.DeviceInfo;
import com.zendaza.argo.R;
import com.zendaza.argo.Dialog.LoadingDialog;
import com.zendaza.argo.Interface.FragmentLifeCycle;
import com.zendaza.argo.Manager.PermissionPrompts;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

import jp.co.cyberagent.android.gpuimage.sticker.MlKitAvailability;

import com.facebook.login.LoginManager;

public class SettingFragment extends BaseFragment implements FragmentLifeCycle {

    // 멤버 변수선언
    private String mPackageName;
    /**
     * Cached root view; because onCreateView inflates only while this is null, initComponent and
     * its listeners run once per fragment instance.
     */
    private View mView;

    /**
     * Set by logout(); holds the dialog shown while the logout request is running.
     */
    LoadingDialog mLoadingDialog;

    private void initComponent() {
        // 초기화

        mView.findViewById(R.id.setting_menu_hide_friends).setOnClickListener(mOnClicklistener);
        mView.findViewById(R.id.setting_menu_cutout_friends).setOnClickListener(mOnClicklistener);
        mView.findViewById(R.id.setting_menu_logout).setOnClickListener(mOnClicklistener);
        mView.findViewById(R.id.setting_menu_contact).setOnClickListener(mOnClicklistener);
        mView.findViewById(R.id.setting_menu_delete_call_history).setOnClickListener(mOnClicklistener);
        mView.findViewById(R.id.setting_menu_review).setOnClickListener(mOnClicklistener);
        mView.findViewById(R.id.setting_menu_chat_message).setOnClickListener(mOnClicklistener);
        mView.findViewById(R.id.setting_menu_onboarding).setOnClickListener(mOnClicklistener);


        // dark theme.
        boolean dark_theme = Utils.getSharedPrefBoolean(getString(R.string.pref_dark_theme), false);
        Switch dark_theme_switch = mView.findViewById(R.id.setting_menu_switch_dark_theme);
        dark_theme_switch.setChecked(dark_theme);
        // A click listener fires only on taps, and by the time it runs isChecked already holds the
        // new state; setDefaultNightMode applies to the whole app, not just this screen.
        dark_theme_switch.setOnClickListener(v -> {
            boolean isChecked = dark_theme_switch.isChecked();
            Utils.putSharedPrefBoolean(getString(R.string.pref_dark_theme), isChecked);
            if (isChecked) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        });


        // 모든알림끄기
        boolean isAlarmCut = Utils.getSharedPrefBoolean(getString(R.string.pref_all_ignore_alarm), false);

        // 패키지명 설정
        mPackageName = getActivity().getPackageName();
        CustomLog.e("ARGO", "mPackageName : " + mPackageName);

        // 전체 알람 끄기
        Switch alarm_switch = mView.findViewById(R.id.setting_menu_switch_all_alarm);
        // The preference stores whether alarms are ignored, so the switch shows the inverse: a
        // stored true shows the switch as off.
        alarm_switch.setChecked(!isAlarmCut);
        alarm_switch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            Utils.putSharedPrefBoolean(getString(R.string.pref_all_ignore_alarm), !isChecked); // 알림 무시 여부라서 스위치 값을 반대로 저장
            // isPressed limits this to a real touch, so a setChecked call from code never opens
            // the system notification settings; turning the switch on never opens them.
            if (isChecked == false && compoundButton.isPressed()) {
                PermissionPrompts.openAppNotificationSettings(getActivity());
            }
        });

        // background blur option.
        String blurryStateKey = getContext().getString(R.string.pref_blurry_option_enable);

        // A missing preference counts as enabled, so the switch starts on for a user who never set
        // it.
        boolean isBlurEnabled = Utils.getSharedPrefBoolean(blurryStateKey, true);
        Switch blurOptionEnable = mView.findViewById(R.id.setting_menu_blurry_option_switch);
        blurOptionEnable.setChecked(isBlurEnabled);
        blurOptionEnable.setOnClickListener(v-> {
            String blurryUserExplictOffKey = getString(R.string.pref_blurry_user_explicit_off);
            // The switch already reads off here, but nothing is stored until the dialog's confirm
            // button is pressed.
            if (!blurOptionEnable.isChecked()) {
                // The user turned off the background blur feature.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // Not cancelable, so the user must press confirm or cancel; with a dismissed
                // dialog the switch would show off while the preference stayed on.
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.LN_CONFIRM), (dialogInterface, i) -> {
                    // isChecked is false at this point, so this stores false and records that the
                    // user turned blur off on purpose.
                    Utils.putSharedPrefBoolean(blurryStateKey, blurOptionEnable.isChecked());
                    Utils.putSharedPrefBoolean(blurryUserExplictOffKey, true);
                });
                builder.setNegativeButton(getString(R.string.LN_CANCEL), (dialogInterface, i)-> {
                    // Cancel flips the switch back on and leaves both preferences untouched.
                    blurOptionEnable.setChecked(!blurOptionEnable.isChecked());
                });
                builder.setMessage(getContext().getString(R.string.LN_CALL_BLUR_OFF_CONFIRM));
                builder.show();
            } else {
                // Turning blur on where ML Kit is known to be unavailable shows a toast and
                // reverts the switch; no preference is written.
                if (MlKitAvailability.isDeterminedUnavailable()) {
                    Toast.makeText(getContext(), R.string.LN_FEATURE_NOT_SUPPORTED, Toast.LENGTH_SHORT).show();
                    blurOptionEnable.setChecked(false);
                } else {
                    // Stores true and clears the explicit-off flag, the reverse of the confirm
                    // path above.
                    Utils.putSharedPrefBoolean(blurryStateKey, blurOptionEnable.isChecked());
                    Utils.putSharedPrefBoolean(blurryUserExplictOffKey, false);
                }
            }
        });
    }

    /**
     * 뷰 클릭이벤트
     */
    private final android.view.View.OnClickListener mOnClicklistener = new android.view.View.OnClickListener() {
        public void onClick(View view) {
            // All eight menu rows share this listener, so each new row needs a branch in
            // handleMenuClick.
            handleMenuClick(view);
        }
    };

    private void handleMenuClick(View view) {
        // The hidden and blocked friend rows open the same activity and differ only in manageType,
        // 0 and 1 respectively.
        if (view.getId() == R.id.setting_menu_hide_friends) {
            // 숨김친구 관리
            Intent intent = new Intent(getActivity(), UserManageDialogActivity.class);
            // FLAG_ACTIVITY_NO_USER_ACTION keeps the current activity's onUserLeaveHint from
            // firing for this launch.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.putExtra("manageType", 0);
            startActivity(intent);
        } else if (view.getId() == R.id.setting_menu_cutout_friends) {
            // 차단친구 관리
            Intent intent = new Intent(getActivity(), UserManageDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.putExtra("manageType", 1);
            startActivity(intent);
        } else if (view.getId() == R.id.setting_menu_logout) {
            // 로그아웃
            logout();
        } else if (view.getId() == R.id.setting_menu_contact) {
            // 소개 정보 보기
            Intent intent = new Intent(getActivity(), IntroduseActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivity(intent);
        } else if (view.getId() == R.id.setting_menu_delete_call_history) {
            // 통화기록 삭제 [메인이 살아 있는 경우에만 삭제]
            MainActivity mainActivity = (MainActivity) getActivity();
            // getActivity() is null when the fragment is detached, and in that case nothing is
            // deleted.
            if (mainActivity != null) {
                mainActivity.deleteCallHistory();
            }
        } else if (view.getId() == R.id.setting_menu_review) {
            // 스토어 열기
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The market: scheme needs an app to handle it; when none exists the
                // ActivityNotFoundException is caught and only logged.
                intent.setData(Uri.parse("market://details?id=" + mPackageName));
                startActivity(intent);
            } catch (ActivityNotFoundException anf) {
                anf.printStackTrace();
            }
        } else if (view.getId() == R.id.setting_menu_chat_message) {
            Intent intent = new Intent(getActivity(), ChatMessageEditActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivity(intent);
        } else if (view.getId() == R.id.setting_menu_onboarding) {
            startActivity(OnboardingActivity.createIntent(getActivity(), true));
        }
    }

    /**
     * 로그아웃 요청
     */
    private void logout() {
        // 자동로그인 해제
        Utils.putSharedPrefBoolean("AutoLogin", false);

        // The null check comes first so a missing login type skips the Facebook sign-out instead
        // of throwing.
        String type = Utils.getSharedPrefString(getString(R.string.pref_login_type));

        if (null != type && type.equals("TYPE_FACEBOOK")) {
            facebookLogout();
        }

        // 로딩 다이얼로그 표시
        mLoadingDialog = new LoadingDialog(getActivity());
        // Shown before the request starts; the screen stays behind it until onFinish replaces the
        // task.
        mLoadingDialog.show();

        // 로그아웃
        userDeviceInfoSave(ArgoConstants.MY_CALL_NUMBER);

    }

    /**
     * 페이스북 로그아웃
     */
    private void facebookLogout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * 로그아웃 요청
     */
    private void userDeviceInfoSave(String usid) {
        CustomLog.e("ARGO", "userDeviceInfoSave");
        // With a null usid no request is sent, so onFinish never runs and the splash restart does
        // not happen.
        if (usid == null) {
            return;
        }

        String osType = "ANDROID";                        // osType
        String osVer = "" + ArgoConstants.OS_VERSION;        // osVer
        String deviceModel = ArgoConstants.DEVICE_MODEL;     // deviceModel
        // The token is sent as an empty string.
        String deviceToken = "";   // deviceToken
        String deviceImei = DeviceInfo.getInstance().getImei();       // deviceImei
        String appVersion = "4.3.3aY";                       // appVersion

        RequestParams params = new RequestParams();
        params.add("osType", osType);
        params.add("osVersion", osVer);
        params.add("deviceModel", deviceModel);
        params.add("deviceToken", deviceToken);
        params.add("deviceImei", deviceImei);
        params.add("appVersion", appVersion);
        // onFailure and onSuccess do nothing, so the restart in onFinish happens whether the
        // server accepted the request or not.
        ApiHelper.getInstance().userDeviceInfoSave(usid, params, new CallbackHandler(getContext()) {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFinish() {
                // A screen remade or closed while the request ran has no activity to restart from.
                if (getActivity() == null) return;
                // 로그아웃 처리
                Intent intent = new Intent(getActivity(), SplashActivity.class);
                // CLEAR_TASK together with NEW_TASK empties the back stack, so Back cannot return
                // to screens from before the logout.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Also finishes the host activity explicitly after the new task is started.
                getActivity().finish();
            }
        });

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mView == null) {
            // attachToRoot is false because the fragment manager attaches the returned view to the
            // container itself.
            mView = inflater.inflate(R.layout.fragment_setting, container, false);
            initComponent();
        }
        return mView;
    }

    @Override
    public void onMessage(FragmentMessage msg, HashMap<String, Object> data) {
        // Any other message is ignored.
        if (msg == FragmentMessage.UPDATE_BLUR_FLAG) {
            updateBlurInfo();
        }
    }

    @Override
    public void onResumeFragment() {
        // Read again because the preference may have changed while the fragment was hidden;
        // setChecked does not fire the click listener, so no confirm dialog appears.
        boolean isBlurEnabled = Utils.getSharedPrefBoolean(getContext().getString(R.string.pref_blurry_option_enable), true);
        Switch blurOptionEnable = mView.findViewById(R.id.setting_menu_blurry_option_switch);
        blurOptionEnable.setChecked(isBlurEnabled);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPauseFragment() {

    }

    /**
     * Same read as onResumeFragment, but triggered by the UPDATE_BLUR_FLAG message; like it, this
     * needs mView to exist.
     */
    public void updateBlurInfo(){
        // As in the other reads of this preference, a missing value shows the switch as on.
        boolean isBlurEnabled = Utils.getSharedPrefBoolean(getContext().getString(R.string.pref_blurry_option_enable), true);
        Switch blurOptionEnable = mView.findViewById(R.id.setting_menu_blurry_option_switch);
        blurOptionEnable.setChecked(isBlurEnabled);
    }
}
