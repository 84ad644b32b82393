/*
 * Handles the response to a user lookup for one call number and turns it into local friend data. A
 * user whose status is LEAVE or SUSPEND, or a 404 whose error code is not_found_user, is purged
 * through FriendCleaner instead of being stored. Otherwise the user row, plus a friend row when a
 * request subtype is given, is written through DbExecutor. The profile image download is then
 * started with the caller's listener, and that call is the only place the listener is passed on.
 */
package com.zendaza.argo.Base;

import android.content.Context;

import com.zendaza.argo.Manager.FriendCleaner;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import cz.msebera.android.httpclient.Header;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DbExecutor;
import com.zendaza.argo.Utils.Utils;

class FriendLookupHandler extends CallbackHandler {
    private final BaseActivity baseActivity;
    private final String userCallNumber;
    /**
     * A null subtype means only the user row is refreshed. RECV suppresses the toast for departed
     * users.
     */
    private final ArgoConstants.FriendRequestSubType requestSubType;
    private final BaseActivity.DoneListener listener;

    FriendLookupHandler(BaseActivity base, Context context, String call_numb, ArgoConstants.FriendRequestSubType subType, BaseActivity.DoneListener doneListener) {
        super(context);
        baseActivity = base;
        userCallNumber = call_numb;
        requestSubType = subType;
        listener = doneListener;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
        String json = new String(bytes);
        CustomLog.d(TAG, "lookupUserInfo CALL : " + json);
        try {
            UserInfo userInfo = Utils.parseJsonData(json, UserInfo.class);
            String status = userInfo.getUserStatus();
            // LEAVE and SUSPEND end processing here, so no DB insert or image download happens and
            // this handler never calls the listener on this path.
            if ("LEAVE".equals(status) || "SUSPEND".equals(status) ) {
                FriendCleaner.purgeGone(userCallNumber, status, false);
                // Only non-RECV lookups show the toast. SUSPEND picks the stop-user message and
                // LEAVE picks the leave-user message.
                if (requestSubType != ArgoConstants.FriendRequestSubType.RECV) {
                    int resID = "SUSPEND".equals(status) ? R.string.LN_FRIEND_STOP_USER : R.string.LN_FRIEND_LEAVE_USER;
                    Utils.showSimpleToast(baseActivity.getApplicationContext(), resID);
                }
                return;
            }
            // A team account's number is saved to preferences under the key read from the
            // team_name string resource, and is also kept in the static MY_TEAM_CALL_NUMBER.
            if (ArgoConstants.isArgoTeam(userInfo.getUserCallNumber())) {
                String teamNumKey = baseActivity.getString(R.string.team_name);
                Utils.putSharedPrefString(teamNumKey, userInfo.getUserCallNumber());
                ArgoConstants.MY_TEAM_CALL_NUMBER = userInfo.getUserCallNumber();
                CustomLog.d("ARGO", "MY_TEAM_CALL_NUMBER : " + ArgoConstants.MY_TEAM_CALL_NUMBER);
            }
            DbExecutor.execute(() -> insertFriendRecord(userInfo, requestSubType, userCallNumber));
            baseActivity.userProfileImgDownload(userCallNumber, listener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
        super.onFailure(statusCode, headers, responseBody, throwable);
        // Only a 404 whose parsed error code, the first array element, is not_found_user is
        // treated as a departed user. Other failures stop at the base class handling.
        if (statusCode == 404) {
            String[] error = FriendCleaner.parseError(responseBody);
            if ("not_found_user".equals(error[0]))
                FriendCleaner.purgeGone(userCallNumber, "LEAVE", false);
        }
    }

    private static void insertFriendRecord(UserInfo info, ArgoConstants.FriendRequestSubType subType, String call_num) {
        DBHelper helper = DBHelper.getInstance();
        if (helper != null) {
            helper.checkInsertUser(info);
            // Without a subtype only checkInsertUser runs and no FriendItem is written.
            if (subType == null) return;

            FriendItem item = new FriendItem();
            item.setFriendStatusCode("NONE");
            item.setFriendUserCallNumber(call_num);
            item.setFriendUser(info);
            // The enum ordinal is stored, so reordering the FriendRequestSubType constants changes
            // what saved rows mean.
            item.setRelationStatus(subType.ordinal());
            item.setModDateGMT(info.getModDateGMT());
            helper.insertFriend(item);
        }
    }
}
