package com.zendaza.argo.Manager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.view.WindowManager;

import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Activity.SplashActivity;
import com.zendaza.argo.Activity.main.DirectCallActivity;
import com.zendaza.argo.R;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Dialog.UpdateDialog;
import com.zendaza.argo.Others.CallbackHandler;
import cz.msebera.android.httpclient.Header;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;
import com.zendaza.argo.Utils.Utils;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 업데이트 필요 상태({@link #isUpdateRequired()})를 관리하고 업데이트 다이얼로그를 띄우는 전역 매니저.
 * <p>
 * 서버의 {@code appUseStatus} 가 {@code "UPDATE"} 이면 켜지고 {@code "USE"} 이면 꺼진다.
 * 로그인 전에는 버전 조회({@code checkAppVersion})로 이 값을 받는다. {@link #checkBeforeLogin()} 참고.
 */
public final class UpdateCenter {

    private static final String TAG = "UpdateCenter";

    /** Play 스토어 앱 패키지명. */
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    private static final UpdateCenter INSTANCE = new UpdateCenter();

    /** 업데이트가 필요한 상태인가. */
    private boolean required;

    /** 현재 띄워 둔 업데이트 다이얼로그. */
    private UpdateDialog dialog;

    /** [dialog]를 띄워 둔 화면. 그 화면이 사라지는 즉시 다이얼로그를 거둬야 새지 않는다. */
    private WeakReference<BaseActivity> owner = new WeakReference<>(null);

    /**
     * 로그인 전 버전 조회 요청이 날아가 응답을 기다리는 중인지. true 인 동안에는 같은 화면이 onResume 을 또 타도
     * 요청을 다시 날리지 않는다. 응답·실패 어느 쪽에서든 false 로 풀린다.
     */
    private boolean checking;

    private UpdateCenter() {
    }

    /** 앱 전역 인스턴스. */
    public static UpdateCenter get() {
        return INSTANCE;
    }

    /** 다이얼로그를 닫고 띄워 둔 화면 연결도 거둔다. */
    private void dismissDialog() {
        // Fields are cleared before dismiss(), so anything triggered during dismissal sees no
        // current dialog.
        UpdateDialog target = dialog;
        dialog = null;
        owner = new WeakReference<>(null);
        if (target != null && target.isShowing()) {
            target.dismiss();
        }
    }

    /** Play 스토어 웹 페이지 주소. */
    private static final String PLAY_STORE_WEB = "https://play.google.com/store/apps/details?id=";

    // ── 다이얼로그 표시·철거 ───────────────────────────────────────────────

    /**
     * [required] 가 켜져 있고 [activity] 에 띄울 수 있으면 업데이트 다이얼로그를 띄운다.
     * <p>
     * {@link SanctionCenter} 의 다이얼로그가 보이는 중이면 양보하고 건너뛴다.
     */
    private void showIfNeeded(BaseActivity activity) {
        // required is the only switch. Nothing is shown unless the server last reported "UPDATE".
        if (!required || activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // 스플래시와 통화 화면에는 띄우지 않는다.
        if (activity instanceof SplashActivity || activity instanceof DirectCallActivity) {
            return;
        }
        // The sanction dialog takes priority. The update dialog will be shown on a later resume.
        if (SanctionCenter.get().isDialogShowing()) {
            return;
        }
        // 이미 같은 화면에 띄워 둔 다이얼로그가 살아 있으면 또 만들지 않는다.
        if (dialog != null && dialog.isShowing() && owner.get() == activity) {
            return;
        }
        // 다른 화면에 묵은 다이얼로그가 남아 있으면 거두고, 지금 화면으로 옮겨 띄운다.
        dismissDialog();

        UpdateDialog updateDialog = new UpdateDialog(activity);
        updateDialog.setOnUpdateClick(v -> openStore());
        updateDialog.setOnExitClick(v -> exitApp());
        try {
            updateDialog.show();
        } catch (WindowManager.BadTokenException e) {
            // 사이에 창이 내려갔다. 상태는 건드리지 않고 다음 기회에 다시 시도하게 둔다.
            CustomLog.w(TAG, "show skipped, window gone: " + e.getMessage());
            return;
        }
        dialog = updateDialog;
        owner = new WeakReference<>(activity);
        CustomLog.w(TAG, "show on " + activity.getClass().getSimpleName());
        // Called only after dialog and owner are set, so the activity sees the finished state.
        activity.onUpdateDialogShown();
    }

    /** 지금 최상단 화면에 필요하면 다이얼로그를 띄운다. */
    public void showOnCurrent() {
        Activity currentActivity = GlobalApplication.getCurrentActivity();
        if (currentActivity instanceof BaseActivity) {
            showIfNeeded((BaseActivity) currentActivity);
        }
    }

    /** 업데이트가 필요한 상태인가. */
    public boolean isUpdateRequired() {
        return required;
    }

    /**
     * 다이얼로그를 띄워 둔 화면이 사라지면 다이얼로그를 거둬, 창을 잃은 채 남지 않게 한다.
     */
    public void onActivityDestroyed(BaseActivity activity) {
        if (owner.get() == activity) {
            dismissDialog();
        }
    }

    /**
     * 화면이 올라올 때 필요하면 다이얼로그를 띄운다.
     */
    public void onActivityResumed(BaseActivity activity) {
        showIfNeeded(activity);
        // 업데이트가 필요한데 메인 화면이 없으면(로그인 전) 버전을 다시 조회한다.
        if (required && MainActivity.getThis() == null) {
            checkBeforeLogin();
        }
    }

    /**
     * 제재 다이얼로그가 뜨면 업데이트 다이얼로그가 겹쳐 뜨지 않게 물러난다.
     */
    public void onSanctionDialogShown() {
        dismissDialog();
    }

    // ── 로그인 전 버전 조회 ─────────────────────────────────────────────

    /**
     * 로그인 전에 버전을 조회해 응답의 {@code appUseStatus} 를 {@link #onServerStatus(String)} 로 넘긴다.
     * [checking] 동안에는 같은 요청을 다시 날리지 않는다.
     */
    public void checkBeforeLogin() {
        // Prevents duplicate requests while one is in flight. Both onSuccess and onFailure clear
        // the flag.
        if (checking) {
            return;
        }
        checking = true;
        RequestParams params = new RequestParams();
        params.put("appType", ArgoConstants.APP_TYPE);
        params.put("osType", "ANDROID");
        params.put("appVersion", "4.3.3aY");
        ApiHelper.getInstance().checkAppVersion(params, new CallbackHandler(GlobalApplication.getAppContext()) {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                UpdateCenter.this.checking = false;
                CustomLog.w(TAG, "version check before login failed: " + statusCode + " " + error);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                UpdateCenter.this.checking = false;
                if (responseBody == null) {
                    return;
                }
                String status;
                try {
                    // A missing appUseStatus yields an empty string, which onServerStatus ignores.
                    status = new JSONObject(new String(responseBody, StandardCharsets.UTF_8)).optString("appUseStatus");
                } catch (JSONException e) {
                    CustomLog.w(TAG, "version check response is not json: " + e.getMessage());
                    return;
                }
                CustomLog.w(TAG, "version check before login: " + status);
                UpdateCenter.this.onServerStatus(status);
            }
        });
    }

    /**
     * 서버의 {@code appUseStatus} 를 반영한다.
     * <p>
     * {@code "UPDATE"} 면 업데이트 필요 상태를 켜고 지금 화면에 다이얼로그를 띄우며,
     * 필요 상태에서 {@code "USE"} 가 오면 상태를 끄고 다이얼로그를 거둔다.
     */
    public void onServerStatus(String status) {
        // Any status other than "UPDATE" or "USE" is ignored. "USE" has no effect unless an update
        // is currently required.
        if ("UPDATE".equals(status)) {
            if (!required) {
                CustomLog.w(TAG, "update required: app 4.3.3aY");
            }
            required = true;
            // 지금 띄울 수 없는 화면이면 건너뛰고, 다음 화면 진입(onActivityResumed) 때 띄운다.
            showOnCurrent();
        } else if ("USE".equals(status) && required) {
            CustomLog.w(TAG, "update no longer required");
            required = false;
            dismissDialog();
        }
    }

    private void exitApp() {
        // If the owning screen is already gone, the process is still killed.
        BaseActivity activity = owner.get();
        CustomLog.w(TAG, "exit app (update required)");
        if (activity != null) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finishAffinity();
        }
        Process.killProcess(Process.myPid());
    }

    /**
     * Play 스토어 앱으로 이 앱의 상세 페이지를 연다. 스토어 앱이 없으면 웹 페이지로 폴백하고,
     * 그것도 열 수 없으면 재시도 안내 토스트를 띄운다.
     */
    private void openStore() {
        BaseActivity activity = owner.get();
        // Without a live owner there is no context to start an activity from, so the click is
        // ignored.
        if (activity == null) {
            return;
        }
        String packageName = activity.getPackageName();
        Intent playStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        playStore.setPackage(PLAY_STORE_PACKAGE);
        playStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(playStore);
            CustomLog.w(TAG, "open play store");
            return;
        } catch (ActivityNotFoundException e) {
            CustomLog.w(TAG, "play store app not available: " + e.getMessage());
        }
        Intent playWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_WEB + packageName));
        playWeb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(playWeb);
            CustomLog.w(TAG, "open play store web page");
        } catch (ActivityNotFoundException e) {
            CustomLog.w(TAG, "no app can open the store page: " + e.getMessage());
            Utils.showSimpleToast(activity, R.string.LN_RETRY);
        }
    }

}
