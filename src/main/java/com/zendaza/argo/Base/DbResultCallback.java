/*
 * Routes one DbExecutor result to one of two BaseActivity handlers, picked by the kind fixed at
 * construction.
 */
package com.zendaza.argo.Base;

import com.zendaza.argo.Utils.DbExecutor;

public final class DbResultCallback implements DbExecutor.Callback {
    public final int kind;
    public final Object payload;

    public DbResultCallback(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onResult(Object result) {
        // Kind 0 expects a DoneListener payload; any other kind treats the payload as a String,
        // and both paths cast the result to Boolean.
        switch (this.kind) {
            case 0:
                BaseActivity$26.notifyDone((BaseActivity.DoneListener) this.payload, (Boolean) result);
                return;
            default:
                BaseActivity.onDbResult((String) this.payload, (Boolean) result);
                return;
        }
    }
}
