/*
 * Processes the server's per-category sync dates during launch and decides which categories must
 * be fetched again. Each date found in the JSON is copied into the matching static SYNC_* field of
 * DBHelper. Those values are then compared with the dates stored locally from
 * helper.getAllSyncDate(), and stale or missing categories are appended by name to the activity's
 * mCmd_1 (TOKEN_INFO, SERVER) or mCmd_2 (all others). Next it adds requests for missing
 * preferences, calls the listener and reports SYNC_DATE to checkCategoryRequest. A parse error or
 * an HTTP failure instead hands a rerun of cmd1_3_getSyncDate to retryLaunchSync.
 */
package com.zendaza.argo.Base;

import android.content.Context;

import helpers.LogHelper;

import com.zendaza.argo.Others.CallbackHandler;
import cz.msebera.android.httpclient.Header;
import com.zendaza.argo.AppResources;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;

import static com.zendaza.argo.Base.ArgoConstants.LANGUAGE_CODE;
import static com.zendaza.argo.Utils.DBHelper.SYNC_APP_BEHAVIOR_DATE;
import static com.zendaza.argo.Utils.DBHelper.SYNC_BE_CUTOUT_DATE;
import static com.zendaza.argo.Utils.DBHelper.SYNC_CATEGORY.APP_BEHAVIOR;
import static com.zendaza.argo.Utils.DBHelper.SYNC_CATEGORY.BE_CUTOUT;
import static com.zendaza.argo.Utils.DBHelper.SYNC_CATEGORY.COUNTRY_FILTER;
import static com.zendaza.argo.Utils.DBHelper.SYNC_CATEGORY.COUNTRY_FILTER_CHARGE;
import static com.zendaza.argo.Utils.DBHelper.SYNC_CATEGORY.FRIEND;
import static com.zendaza.argo.Utils.DBHelper.SYNC_CATEGORY.FRIEND_INFO;
import static com.zendaza.argo.Utils.DBHelper.SYNC_CATEGORY.ITEM_EMOTICON;
import static com.zendaza.argo.Utils.DBHelper.SYNC_CATEGORY.ITEM_OVERLAY;
import static com.zendaza.argo.Utils.DBHelper.SYNC_CATEGORY.ITEM_STICKER;
import static com.zendaza.argo.Utils.DBHelper.SYNC_CATEGORY.ITEM_TIME_STICKER;
import static com.zendaza.argo.Utils.DBHelper.SYNC_CATEGORY.MY_INFO;
import static com.zendaza.argo.Utils.DBHelper.SYNC_CATEGORY.PROHIBITED_WORDS;
import static com.zendaza.argo.Utils.DBHelper.SYNC_CATEGORY.RECOMMEND_VIDEO_SETTING;
import static com.zendaza.argo.Utils.DBHelper.SYNC_CATEGORY.SERVER;
import static com.zendaza.argo.Utils.DBHelper.SYNC_CATEGORY.SYNC_DATE;
import static com.zendaza.argo.Utils.DBHelper.SYNC_CATEGORY.TOKEN_HEART_INFO;
import static com.zendaza.argo.Utils.DBHelper.SYNC_CATEGORY.TOKEN_INFO;
import static com.zendaza.argo.Utils.DBHelper.SYNC_COUNTRY_FILTER_CHARGE_DATE;
import static com.zendaza.argo.Utils.DBHelper.SYNC_COUNTRY_FILTER_DATE;
import static com.zendaza.argo.Utils.DBHelper.SYNC_FRIEND_DATE;
import static com.zendaza.argo.Utils.DBHelper.SYNC_FRIEND_INFO_DATE;
import static com.zendaza.argo.Utils.DBHelper.SYNC_ITEM_EMOTICON_DATE;
import static com.zendaza.argo.Utils.DBHelper.SYNC_ITEM_OVERLAY_DATE;
import static com.zendaza.argo.Utils.DBHelper.SYNC_ITEM_STICKER_DATE;
import static com.zendaza.argo.Utils.DBHelper.SYNC_ITEM_TIME_STICKER_DATE;
import static com.zendaza.argo.Utils.DBHelper.SYNC_MY_INFO_DATE;
import static com.zendaza.argo.Utils.DBHelper.SYNC_PROHIBITED_WORDS_DATE;
import static com.zendaza.argo.Utils.DBHelper.SYNC_RECOMMEND_VIDEO_SETTING_DATE;
import static com.zendaza.argo.Utils.DBHelper.SYNC_SERVER_DATE;
import static com.zendaza.argo.Utils.DBHelper.SYNC_TOKEN_HEART_INFO;
import static com.zendaza.argo.Utils.DBHelper.SYNC_TOKEN_INFO;

class SyncDateHandler extends CallbackHandler {
    private final BaseActivity baseActivity;
    private final BaseActivity.DoneListener listener;

    SyncDateHandler(BaseActivity base, Context context, BaseActivity.DoneListener doneListener) {
        super(context);
        baseActivity = base;
        listener = doneListener;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
        String json = new String(bytes);

        CustomLog.d(TAG, "ARLAUNCHDETAIL cmd1_3_getSyncDate onSuccess : " + json);
        try {
            // Any JSONException from parsing or from getString lands in the catch below and
            // schedules a retry.
            JSONObject json_object = new JSONObject(json);

            // Categories are read one at a time. When a key is missing from the response, the
            // static field keeps whatever value it held before this call.
            String category_key = FRIEND.name();
            if (json_object.has(category_key)) {
                SYNC_FRIEND_DATE = json_object.getString(category_key);
            }

            category_key = FRIEND_INFO.name();
            if (json_object.has(category_key)) {
                SYNC_FRIEND_INFO_DATE = json_object.getString(category_key);
            }

            category_key = BE_CUTOUT.name();
            if (json_object.has(category_key)) {
                SYNC_BE_CUTOUT_DATE = json_object.getString(category_key);
            }

            category_key = SERVER.name();
            if (json_object.has(category_key)) {
                SYNC_SERVER_DATE = json_object.getString(category_key);
            }

            category_key = COUNTRY_FILTER.name();
            if (json_object.has(category_key)) {
                SYNC_COUNTRY_FILTER_DATE = json_object.getString(category_key);
            }

            category_key = COUNTRY_FILTER_CHARGE.name();
            if (json_object.has(category_key)) {
                SYNC_COUNTRY_FILTER_CHARGE_DATE = json_object.getString(category_key);
            }

            category_key = TOKEN_INFO.name();
            if (json_object.has(category_key)) {
                SYNC_TOKEN_INFO = json_object.getString(category_key);
            }

            category_key = TOKEN_HEART_INFO.name();
            if (json_object.has(category_key)) {
                SYNC_TOKEN_HEART_INFO = json_object.getString(category_key);
            }

            category_key = MY_INFO.name();
            if (json_object.has(category_key)) {
                SYNC_MY_INFO_DATE = json_object.getString(category_key);
            }

            category_key = PROHIBITED_WORDS.name();
            if (json_object.has(category_key)) {
                SYNC_PROHIBITED_WORDS_DATE = json_object.getString(category_key);
            }

            category_key = RECOMMEND_VIDEO_SETTING.name();
            if (json_object.has(category_key)) {
                SYNC_RECOMMEND_VIDEO_SETTING_DATE = json_object.getString(category_key);
            }

            category_key = APP_BEHAVIOR.name();
            // APP_BEHAVIOR is the only category cleared before reading. Its field is therefore
            // null exactly when the current response lacks the key, and the checks further down
            // rely on that to skip it.
            SYNC_APP_BEHAVIOR_DATE = null;
            if (json_object.has(category_key)) {
                SYNC_APP_BEHAVIOR_DATE = json_object.getString(category_key);
            }

            category_key = ITEM_OVERLAY.name();
            if (json_object.has(category_key)) {
                SYNC_ITEM_OVERLAY_DATE = json_object.getString(category_key);
            }

            category_key = ITEM_STICKER.name();
            if (json_object.has(category_key)) {
                SYNC_ITEM_STICKER_DATE = json_object.getString(category_key);
            }

            category_key = ITEM_TIME_STICKER.name();
            if (json_object.has(category_key)) {
                SYNC_ITEM_TIME_STICKER_DATE = json_object.getString(category_key);
            }

            category_key = ITEM_EMOTICON.name();
            if (json_object.has(category_key)) {
                SYNC_ITEM_EMOTICON_DATE = json_object.getString(category_key);
            }

            HashMap<String, String> syncDateHdr = baseActivity.helper.getAllSyncDate();
            // An empty map means no category has a stored sync date yet, and every category is
            // queued. Otherwise each category is compared one by one.
            if (syncDateHdr.size() == 0) {
                baseActivity.mCmd_1.add(TOKEN_INFO.name());
                // TOKEN_INFO and SERVER go to mCmd_1 and the rest to mCmd_2. The comparison branch
                // below keeps the same split.
                baseActivity.mCmd_1.add(SERVER.name());

                baseActivity.mCmd_2.add(FRIEND.name());
                baseActivity.mCmd_2.add(FRIEND_INFO.name());
                baseActivity.mCmd_2.add(BE_CUTOUT.name());
                baseActivity.mCmd_2.add(COUNTRY_FILTER.name());
                baseActivity.mCmd_2.add(COUNTRY_FILTER_CHARGE.name());
                baseActivity.mCmd_2.add(TOKEN_HEART_INFO.name());
                baseActivity.mCmd_2.add(PROHIBITED_WORDS.name());
                baseActivity.mCmd_2.add(RECOMMEND_VIDEO_SETTING.name());
                // In this branch only APP_BEHAVIOR depends on the server providing a date.
                // COUNTRY_FILTER_CHARGE and RECOMMEND_VIDEO_SETTING are queued regardless.
                if (SYNC_APP_BEHAVIOR_DATE != null)
                    baseActivity.mCmd_2.add(APP_BEHAVIOR.name());
            } else {
                String date = syncDateHdr.get(TOKEN_INFO.name());
                // A category is queued when no local date exists or when the local date differs
                // from the server's. For example, local A against server B queues it, while A
                // against A does not.
                if (date == null || !date.equals(SYNC_TOKEN_INFO))
                    baseActivity.mCmd_1.add(TOKEN_INFO.name());

                date = syncDateHdr.get(SERVER.name());
                if (date == null || !date.equals(SYNC_SERVER_DATE))
                    baseActivity.mCmd_1.add(SERVER.name());

                // friend
                date = syncDateHdr.get(FRIEND.name());
                // Unguarded comparisons like this one queue the category whenever the server value
                // is null, because equals(null) is false.
                if (date == null || !date.equals(SYNC_FRIEND_DATE))
                    baseActivity.mCmd_2.add(FRIEND.name());

                // friend info
                date = syncDateHdr.get(FRIEND_INFO.name());
                if (date == null || !date.equals(SYNC_FRIEND_INFO_DATE))
                    baseActivity.mCmd_2.add(FRIEND_INFO.name());

                // be cutout
                date = syncDateHdr.get(BE_CUTOUT.name());
                if (date == null || !date.equals(SYNC_BE_CUTOUT_DATE))
                    baseActivity.mCmd_2.add(BE_CUTOUT.name());

                // country filter
                date = syncDateHdr.get(COUNTRY_FILTER.name());
                if (date == null || !date.equals(SYNC_COUNTRY_FILTER_DATE))
                    baseActivity.mCmd_2.add(COUNTRY_FILTER.name());

                // COUNTRY_FILTER_CHARGE is compared only when its static field is non-null. When
                // the field is null the category is not queued here, even if no local date exists.
                if (SYNC_COUNTRY_FILTER_CHARGE_DATE != null) {
                    date = syncDateHdr.get(COUNTRY_FILTER_CHARGE.name());
                    if (date == null || !date.equals(SYNC_COUNTRY_FILTER_CHARGE_DATE))
                        baseActivity.mCmd_2.add(COUNTRY_FILTER_CHARGE.name());
                }

                date = syncDateHdr.get(TOKEN_HEART_INFO.name());
                if (date == null || !date.equals(SYNC_TOKEN_HEART_INFO))
                    baseActivity.mCmd_2.add(TOKEN_HEART_INFO.name());

                // prohibited words
                date = syncDateHdr.get(PROHIBITED_WORDS.name());
                if (date == null || !date.equals(SYNC_PROHIBITED_WORDS_DATE))
                    baseActivity.mCmd_2.add(PROHIBITED_WORDS.name());

                // Uses the same guard as COUNTRY_FILTER_CHARGE: a null RECOMMEND_VIDEO_SETTING
                // date skips the comparison.
                if (SYNC_RECOMMEND_VIDEO_SETTING_DATE != null) {
                    // recomm video setting
                    date = syncDateHdr.get(RECOMMEND_VIDEO_SETTING.name());
                    if (date == null || !date.equals(SYNC_RECOMMEND_VIDEO_SETTING_DATE))
                        baseActivity.mCmd_2.add(RECOMMEND_VIDEO_SETTING.name());
                }

                // Because the field was reset above, this block runs only when this response
                // carries APP_BEHAVIOR.
                if (SYNC_APP_BEHAVIOR_DATE != null) {
                    date = syncDateHdr.get(APP_BEHAVIOR.name());
                    if (date == null || !date.equals(SYNC_APP_BEHAVIOR_DATE))
                        baseActivity.mCmd_2.add(APP_BEHAVIOR.name());
                }
            }

            // Even when the dates match, COUNTRY_FILTER is fetched again if the language it was
            // last stored for differs from LANGUAGE_CODE, for example a saved ko while the current
            // code is en. The contains check prevents a duplicate entry.
            if (LANGUAGE_CODE != null && !baseActivity.mCmd_2.contains(COUNTRY_FILTER.name())) {
                String prefFilterInfoLang = Utils.getSharedPrefString("FilterInfoLang");
                if (prefFilterInfoLang == null || !prefFilterInfoLang.equals(LANGUAGE_CODE))
                    baseActivity.mCmd_2.add(COUNTRY_FILTER.name());
            }

            // 트랜잭션 코스트 요청
            if (!baseActivity.mCmd_1.contains(TOKEN_INFO.name())) {
                // TOKEN_INFO is also requested when the token cost preference has never been
                // written. A missing cached value therefore forces a fetch even when the sync
                // dates match.
                final String token_cost_key = baseActivity.getString(AppResources.string.pref_token_cost);
                String token_cost_value = Utils.getSharedPrefString(token_cost_key);
                if (token_cost_value == null) {
                    baseActivity.mCmd_1.add(TOKEN_INFO.name());
                }
            }
            // 하트 트랜잭션 코스트 요청
            if (!baseActivity.mCmd_2.contains(TOKEN_HEART_INFO.name())) {
                // The same rule applies to TOKEN_HEART_INFO, keyed on the heart info preference
                // and added to mCmd_2.
                final String token_cost_key = baseActivity.getString(AppResources.string.pref_token_heart_info);
                String token_cost_value = Utils.getSharedPrefString(token_cost_key);
                if (token_cost_value == null) {
                    baseActivity.mCmd_2.add(TOKEN_HEART_INFO.name());
                }
            }

            // 국가 만료 날짜
            if (!Utils.containSharedPrefKey(baseActivity.getString(AppResources.string.pref_country_expiry_date))) {
                // The key is written before the lookup starts, so containSharedPrefKey is true on
                // later syncs. The region expiry lookup is therefore started only while the key is
                // absent.
                final String country_exp_key = baseActivity.getString(AppResources.string.pref_country_expiry_date);
                Utils.putSharedPrefString(country_exp_key, "");
                baseActivity.lookUpRegionExpireDate();
            }

            // 카메라 만료 날짜
            if (!Utils.containSharedPrefKey(baseActivity.getString(AppResources.string.pref_camera_change_expiry_date))) {
                // Follows the same pattern for the camera change expiry lookup.
                final String cam_exp_key = baseActivity.getString(AppResources.string.pref_camera_change_expiry_date);
                Utils.putSharedPrefString(cam_exp_key, "");
                baseActivity.lookUpCameraChangeExpireDate();
            }
            // The listener is called inside the try, so an exception it throws is caught below and
            // triggers a retry. checkCategoryRequest runs only after the whole block completes.
            listener.done();

        } catch (Exception ex) {
            CustomLog.d(TAG, "cmd1_3_getSyncDate Error : " + ex.toString());
            ex.printStackTrace();
            // The return skips checkCategoryRequest. Names already added to mCmd_1 and mCmd_2
            // before the error stay in those lists.
            baseActivity.retryLaunchSync(SYNC_DATE.name(), () -> runRetrySyncDate(listener));
            return;
        }
        baseActivity.checkCategoryRequest(SYNC_DATE.name());
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
        super.onFailure(statusCode, headers, responseBody, throwable);
        LogHelper.logValue(statusCode, "ARLAUNCHDETAIL cmd1_3_getSyncDate onFailure : ", TAG);
        // An HTTP failure follows the same retry route as a parse error. runContinueSyncDate and
        // runRetrySyncDate both just call cmd1_3_getSyncDate again with the same listener.
        baseActivity.retryLaunchSync(SYNC_DATE.name(), () -> runContinueSyncDate(listener));
    }

    private void runRetrySyncDate(BaseActivity.DoneListener listener) {
        baseActivity.cmd1_3_getSyncDate(listener);
    }

    private void runContinueSyncDate(BaseActivity.DoneListener listener) {
        baseActivity.cmd1_3_getSyncDate(listener);
    }
}
