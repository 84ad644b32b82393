/*
 * Caches the recommended video host settings from the server in two places: the in-memory DataCash
 * under its key, and a JSON string in shared preferences under RecommendVideoHostInfo. A failed
 * request posts a retry toast on the activity handler and does not call the listener.
 */
package com.zendaza.argo.Base;

import android.content.Context;

import com.google.gson.Gson;
import com.zendaza.argo.Model.RecommendVideoHostInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;
import cz.msebera.android.httpclient.Header;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

class RecommendVideoHostHandler extends CallbackHandler {
    private final BaseActivity baseActivity;
    private final BaseActivity.DoneListener listener;

    RecommendVideoHostHandler(BaseActivity base, Context context, BaseActivity.DoneListener doneListener) {
        super(context);
        baseActivity = base;
        listener = doneListener;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
        try {
            String json = new String(bytes);
            CustomLog.d(TAG, "ARRCVIDEO lookupRecommendVideoHostInfo : " + json);
            Gson gson = new Gson();
            RecommendVideoHostInfo videoHostInfo = (RecommendVideoHostInfo) gson.b(RecommendVideoHostInfo.class, json);
            DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_INFO, videoHostInfo);
            // The object is serialized again with the same Gson instead of storing the raw
            // response text, so the preference holds only the fields the model class maps.
            String cashInfo = gson.toJson(videoHostInfo);
            Utils.putSharedPrefString("RecommendVideoHostInfo", cashInfo);
        } catch (Exception ex) {
            CustomLog.d(TAG, "CALL CATCH : " + ex.toString());
            ex.printStackTrace();
        }

        // Runs after the try block, so a parse failure still notifies the listener. A null
        // listener is allowed.
        if (listener != null) listener.done();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
        super.onFailure(statusCode, headers, responseBody, throwable);
        baseActivity.mBaseHandler.post(this::displayRetryToast);
    }

    private void displayRetryToast() {
        Utils.showSimpleToast(baseActivity, R.string.LN_RETRY);
    }
}
