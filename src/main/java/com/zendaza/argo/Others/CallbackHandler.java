/*
 * Response handler of every ApiHelper, VFHelper and FileTransferHelper request. The body comes to
 * onSuccess as raw bytes: callers read JSON or text from it with new String(body), and images,
 * videos and files as they are. A failure that a caller does not handle itself is logged here.
 */
package com.zendaza.argo.Others;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zendaza.argo.Utils.CustomLog;

import cz.msebera.android.httpclient.Header;

public abstract class CallbackHandler extends AsyncHttpResponseHandler {

    private static final String TAG = "CallbackHandler";

    // The context is the screen that made the request; results are delivered on its (main) thread.
    public CallbackHandler(Context context) {
        super();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        CustomLog.e(TAG, "request failed, status " + statusCode + (error != null ? " : " + error : ""));
    }
}
