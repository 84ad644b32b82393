/*
 * Wraps one of two BaseActivity actions in a Runnable for later execution. The constructor used
 * sets kind, and run() casts target back to the type that constructor took.
 */
package com.zendaza.argo.Base;

import com.zendaza.argo.Model.UserInfo;

public final class DeferredActionRunner implements Runnable {
    public final int kind;
    public final Object target;
    public final String text;
    public final UserInfo user;

    public DeferredActionRunner(BaseActivity target, String text, UserInfo user) {
        this.kind = 1;
        this.target = target;
        this.text = text;
        this.user = user;
    }

    public DeferredActionRunner(UserInfo user, ArgoConstants.FriendRequestSubType target, String text) {
        this.kind = 0;
        this.user = user;
        this.target = target;
        this.text = text;
    }

    @Override
    public final void run() {
        // Kind 0 comes only from the UserInfo-first constructor and kind 1 only from the other, so
        // each cast below matches what was stored.
        switch (this.kind) {
            case 0:
                BaseActivity$25.insertFriendRecord(this.user, (ArgoConstants.FriendRequestSubType) this.target, this.text);
                return;
            default:
                BaseActivity.handleUserInfo((BaseActivity) this.target, this.text, this.user);
                return;
        }
    }
}
