/*
 * Runs in the background to store the Firebase instance ID on the activity and post the
 * device-info save to the activity's handler. It also persists the ID and the app version in
 * shared preferences.
 */
package com.zendaza.argo.Base;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zendaza.argo.Utils.RxAsyncTask;
import com.zendaza.argo.Utils.Utils;

import firebase.AppInstance;

class GcmRegTask extends RxAsyncTask<Void, Boolean> {
    private final BaseActivity baseActivity;

    GcmRegTask(BaseActivity base) {
        baseActivity = base;
    }

    @Override
    public Boolean doInBackground(Void... aVoid) {
        try {
            baseActivity.gcmRegId = FirebaseInstanceId.getInstance(AppInstance.get()).f();
            baseActivity.mBaseHandler.post(this::saveUserDeviceInfo);
            Utils.putSharedPrefString("gcmRegId", baseActivity.gcmRegId);
            Utils.putSharedPrefInt("appVersion", 433);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Returns true even when the steps above throw, so callers cannot tell success from
        // failure by the result.
        return true;
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
    }

    private void saveUserDeviceInfo() {
        baseActivity.userDeviceInfoSave(ArgoConstants.MY_CALL_NUMBER);
    }
}
