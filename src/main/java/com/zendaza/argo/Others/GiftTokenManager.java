/*
 * Sends a gift request for a consumer and applies the server's reply. sendGift posts whereUseCode
 * through ApiHelper, and both the success and failure callbacks pass the status code and body text
 * to onSendGift. On 200 it stores the new token balance, notifies the listener and forwards the
 * gift to the peer connection. On 402 it shows a toast asking for more tokens.
 */
package com.zendaza.argo.Others;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.BuildConfig;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.Utils;
import com.zendaza.argo.WebRTC.PeerConnectionClient;

import cz.msebera.android.httpclient.Header;
import org.json.JSONObject;

import android.text.TextUtils;

public class GiftTokenManager {
    final static String TAG = "GiftTokenManager";

    /**
     * One static slot shared by all callers: each SetGiftListener call replaces the previous
     * listener, and null clears it.
     */
    private static GiftListener mGiftListener;

    public interface GiftListener {
        void onSendSuccess(String whereUseCode);
    }

    public static void SetGiftListener(GiftListener listener) {
        mGiftListener = listener;
    }


    /**
     * A missing field or malformed body on a 200 throws before the balance is stored, so nothing
     * is updated and the exception is only logged.
     */
    private static void onSendGift(final Context mContext,
                                   final PeerConnectionClient pcc,
                                   int statusCode,
                                   String responseBody) {
        try {
            CustomLog.i(TAG, "GiftTokenManager onSendGift: " + statusCode + " === " + responseBody);

            if (statusCode == 200) {
                // The fields are read only on success: a failure's body need not carry them.
                JSONObject json = new JSONObject(responseBody);
                String whereUseCode = json.getString("whereUseCode");
                int tokenUseValue = json.getInt("tokenUseValue");
                int tokenBalances = json.getInt("tokenBalances");
                String result = json.getString("result");
                String useDateGMT = json.getString("useDateGMT");
                // The balance is stored before the listener runs, so the listener already sees the
                // new value.
                Utils.putSharedPrefInt(mContext.getString(R.string.pref_remain_token), tokenBalances);
                if (null != mGiftListener) {
                    mGiftListener.onSendSuccess(whereUseCode);
                }
                if (null != pcc) {
                    // The spent value is sent negated, so a tokenUseValue of 10 goes out as "-10".
                    pcc.sendGift(whereUseCode, Integer.toString(tokenUseValue * -1));
                }
            } else {

                // Status codes other than 200 and 402 are only logged.
                if (statusCode == 402) {
                    //need more token
                    Utils.showSimpleToast(mContext, mContext.getString(R.string.LN_CASH_NEED_OTHER, mContext.getString(BuildConfig.TOKEN)));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            CustomLog.e(TAG, "Exception GiftTokenManager onSendGift: " + e.toString());

        }
    }

    public static void sendGift(final Context mContext, final PeerConnectionClient pcc, final String consumerId, String whereUseCode) {
        // If either argument is null or empty, no request is made and no callback runs.
        if (!TextUtils.isEmpty(consumerId) && !TextUtils.isEmpty(whereUseCode)) {

            RequestParams giftParams = new RequestParams();
            giftParams.add("whereUseCode", whereUseCode);
            ApiHelper.getInstance().giftToken(consumerId, giftParams, new CallbackHandler(mContext) {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String resultStr = new String(response);
                    onSendGift(mContext, pcc, statusCode, resultStr);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    super.onFailure(statusCode, headers, errorResponse, e);
                    // A null error body becomes an empty string, so onSendGift always gets
                    // non-null text.
                    String resultStr = "";
                    if (errorResponse != null) {
                        resultStr = new String(errorResponse);
                    }
                    onSendGift(mContext, pcc, statusCode, resultStr);
                }
            });

        }
    }
}
