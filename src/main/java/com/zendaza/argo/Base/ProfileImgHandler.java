/*
 * Receives a downloaded profile image for one call number, stores it in UserImgTable through
 * DbExecutor, and then calls the listener. An empty body and a failed request also call
 * listener.done().
 */
package com.zendaza.argo.Base;

import android.content.Context;

import com.zendaza.argo.Others.CallbackHandler;
import cz.msebera.android.httpclient.Header;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DbExecutor;

class ProfileImgHandler extends CallbackHandler {
    private final BaseActivity baseActivity;
    private final String userCallNumber;
    private final BaseActivity.DoneListener listener;

    ProfileImgHandler(BaseActivity base, Context context, String call_numb, BaseActivity.DoneListener doneListener) {
        super(context);
        baseActivity = base;
        userCallNumber = call_numb;
        listener = doneListener;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
        if (bytes != null) {
            CustomLog.d(TAG, "userProfileImgDownload CALL, PROFILE_DOWNLOAD_DONE");
            // The save runs through DbExecutor.query, and the listener is called from its result
            // callback rather than directly here.
            DbExecutor.query(() -> saveProfileImage(userCallNumber, bytes),
                    saved -> notifyDone(listener, saved));
        } else
            listener.done();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
        super.onFailure(statusCode, headers, responseBody, throwable);
        listener.done();
    }

    private static Boolean saveProfileImage(String callNumber, byte[] bytes) {
        DBHelper helper = DBHelper.getInstance();
        // Returns false only when no DBHelper instance is available.
        if (helper == null) return false;

        // Inserts when no row exists for the call number and updates when one does. Any other
        // result from isInserted writes nothing, yet the method still returns true.
        int row = helper.isInserted("UserImgTable", callNumber);
        switch (row) {
            case DBHelper.NOT_FOUND:
                helper.insertProfileImg(callNumber, bytes);
                break;
            case DBHelper.FOUND:
                helper.updateUserProfileImg(callNumber, bytes);
                break;
        }
        return true;
    }

    private static void notifyDone(BaseActivity.DoneListener doneListener, Boolean saved) {
        doneListener.done();
    }
}
