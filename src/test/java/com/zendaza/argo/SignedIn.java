package com.zendaza.argo;

import android.widget.EditText;

import com.zendaza.argo.Activity.LoginActivity;
import com.zendaza.argo.Activity.MainActivity;

/** A user with an account on the back end, logging in through the app's e-mail form. */
public class SignedIn {
    public final BackendClient.Account account;
    public final AppHost host = new AppHost();

    public SignedIn(String gender, int birthYear) {
        this(BackendClient.newAccount(gender, birthYear));
    }

    public SignedIn(BackendClient.Account account) {
        this.account = account;
    }

    /** Launches the app from its launcher activity, logs in and waits for the main screen. */
    public MainActivity start() {
        host.launchApp();
        host.waitFor(LoginActivity.class, 5000);
        host.until(() -> host.current().findViewById(R.id.btn_login) != null && host.dialog() == null, 10000);
        ((EditText) host.current().findViewById(R.id.login_email)).setText(account.email);
        ((EditText) host.current().findViewById(R.id.login_pwd)).setText(account.password);
        host.click(R.id.btn_login);
        return host.waitForMain(20000);
    }
}
