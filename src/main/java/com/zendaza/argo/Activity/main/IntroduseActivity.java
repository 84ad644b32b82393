/*
 * Runs the app's about screen: it shows the installed version name and a menu of contact, license,
 * privacy policy, terms, child-safety and account-deletion entries. All menu entries share one
 * click listener that branches on the view id. Document entries open a viewer activity with a url
 * extra. Account deletion asks for confirmation and then calls the server. On success it clears a
 * Facebook session when that was the login type, and asks the running MainActivity to log out in
 * its account-deletion mode.
 */
package com.zendaza.argo.Activity.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.login.LoginManager;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Activity.WebViewActivity;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

public class IntroduseActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isMainSubActivity = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduce);

        initComponent();
    }


    private void initComponent() {
        TextView version = findViewById(R.id.introduce_version);

        findViewById(R.id.title_back).setOnClickListener(v -> finish());

        // All six entries use the same listener, so a new entry needs both a registration here and
        // an id branch in onClickListener.
        findViewById(R.id.introduce_menu_conteact).setOnClickListener(onClickListener);
        findViewById(R.id.introduce_menu_lisence).setOnClickListener(onClickListener);
        findViewById(R.id.introduce_menu_privacy_policy).setOnClickListener(onClickListener);
        findViewById(R.id.introduce_menu_terms).setOnClickListener(onClickListener);
        findViewById(R.id.introduce_menu_backout).setOnClickListener(onClickListener);
        findViewById(R.id.introduce_menu_child).setOnClickListener(onClickListener);


        // The version comes from the package manager; if the lookup throws, the text view keeps
        // its layout value.
        try {
            version.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private final View.OnClickListener onClickListener = v -> {


        if (v.getId() == R.id.introduce_menu_conteact) {

            // Subject and body are percent-encoded with Uri.encode so brackets, spaces and
            // newlines survive inside the mailto URI. For example, "[Inquiry]" becomes
            // "%5BInquiry%5D". The body is a template that ends with the user's own call number as
            // the account.
            String mailto = "mailto:" + getString(R.string.contact_email) + "?subject="
                    + Uri.encode("[Inquiry]") + "&body="

                    +Uri.encode("* Please provide the following details:" + "\n" + "- Inquiry :" + "\n" + "- Device model :" + "\n" + "- Account : " + ArgoConstants.MY_CALL_NUMBER);

            Uri uri = Uri.parse(mailto);

            // ACTION_SENDTO with mailto data limits the chooser to apps that handle email
            // addresses.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(uri);
            try {
                startActivity(emailIntent);
            } catch (ActivityNotFoundException anf) {
                anf.printStackTrace();
            }
        } else if (v.getId() == R.id.introduce_menu_lisence) {

            Intent intent = new Intent(IntroduseActivity.this, WebViewActivity.class);
            intent.putExtra("url", ArgoConstants.PRIVACY_POLICY_URL);
            // FLAG_ACTIVITY_NO_USER_ACTION keeps onUserLeaveHint from firing on this screen when
            // the page opens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivity(intent);

        } else if (v.getId() == R.id.introduce_menu_privacy_policy) {
            // The web-view entries differ only in their url extra. The child-safety url comes from
            // a string resource rather than a constant.
            Intent intent = new Intent(IntroduseActivity.this, WebViewActivity.class);
            intent.putExtra("url", ArgoConstants.PRIVACY_POLICY_URL);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivity(intent);

        } else if (v.getId() == R.id.introduce_menu_terms) {
            Intent intent = new Intent(IntroduseActivity.this, WebViewActivity.class);
            intent.putExtra("url", ArgoConstants.TERMS_SERVICE_URL);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivity(intent);


        } else if (v.getId() == R.id.introduce_menu_child) {
            Intent intent = new Intent(IntroduseActivity.this, WebViewActivity.class);
            intent.putExtra("url", getString(R.string.child_protection_and_safety));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivity(intent);
        } else if (v.getId() == R.id.introduce_menu_backout) {
            showBackoutDialog();
        }
    };

    private void showBackoutDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so back or outside taps cannot dismiss it. The empty Cancel listener
        // only closes the dialog.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.LN_CONFIRM), (dialog, which) -> deleteArgoUser());
        builder.setNegativeButton(getString(R.string.LN_CANCEL), (dialog, which) -> {
        });
        builder.setMessage(getString(R.string.LN_SETTING_LEAVE_MEMBER_QUESTION));
        builder.create().show();
    }

    private void deleteArgoUser() {

        ApiHelper.getInstance().deleteArgoUser(new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // Only accounts that logged in with Facebook also clear the Facebook SDK session.
                String type = Utils.getSharedPrefString(getString(R.string.pref_login_type));
                if (type != null && type.equals("TYPE_FACEBOOK"))
                    facebookLogout();//로그아웃

                // When getThis returns null, nothing further happens here after the server has
                // deleted the account.
                MainActivity act = MainActivity.getThis();
                if (act != null) {
                    act.logout(true); //true : 계정탈퇴
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // Only status 500 shows a retry toast; other failures are left to CallbackHandler.
                if (statusCode == 500)
                    Utils.showSimpleToast(IntroduseActivity.this, R.string.LN_RETRY);
            }
        });
    }

    /**
     * 페이스북 로그아웃
     */
    private void facebookLogout() {
        LoginManager.getInstance().logOut();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

}
