/*
 * Removes a friend who left or was suspended from the local data.
 */
package com.zendaza.argo.Manager;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

public class FriendCleaner {

    private static final String TAG = "FriendCleaner";

    /** Drops the user's friend, chat and last-chat rows; with notify, the friend and chat lists drop them too. */
    public static void purgeGone(String userCallNumber, String status, boolean notify) {
        CustomLog.d(TAG, "purgeGone " + userCallNumber + " : " + status);
        DBHelper.getInstance().deleteAll(userCallNumber);
        if (notify && MainActivity.getThis() != null) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("userCallNumber", userCallNumber);
            MainActivity.getThis().sendMessageToFragment(MainActivity.USER_LIST_FRAGMENT, FragmentMessage.REMOVE_USER, data);
            MainActivity.getThis().sendMessageToFragment(MainActivity.CHAT_FRAGMENT, FragmentMessage.REMOVE_CHAT, data);
        }
    }

    /** An API error body {"error": code, "message": text} as {code, text}; empty strings when absent. */
    public static String[] parseError(byte[] body) {
        try {
            JSONObject json = new JSONObject(body == null ? "" : new String(body));
            return new String[]{json.optString("error"), json.optString("message")};
        } catch (JSONException e) {
            return new String[]{"", ""};
        }
    }
}
