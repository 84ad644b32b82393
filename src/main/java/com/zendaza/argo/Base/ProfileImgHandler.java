package com.zendaza.argo.Base;

import android.content.Context;

import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.Header;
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
    public void onSuccess(int i, Header[] h, byte[] bytes) {
        if (bytes != null) {
            CustomLog.d(TAG, "userProfileImgDownload CALL, PROFILE_DOWNLOAD_DONE");
            DbExecutor.query(() -> saveProfileImage(userCallNumber, bytes),
                    found -> notifyDone(listener, found));
        } else
            listener.done();
    }

    @Override
    public void onFailure(int i, Header[] h, byte[] b, Throwable throwable) {
        super.onFailure(i, h, b, throwable);
        listener.done();
    }

    private static Boolean saveProfileImage(String user, byte[] bytes) {
        DBHelper helper = DBHelper.getInstance();
        if (helper == null) return false;

        int row = helper.isInserted("UserImgTable", user);
        switch (row) {
            case -25535:
                helper.insertProfileImg(user, bytes);
                break;
            case 25535:
                helper.updateUserProfileImg(user, bytes);
                break;
        }
        return true;
    }

    private static void notifyDone(BaseActivity.DoneListener l, Boolean b) {
        l.done();
    }
}
