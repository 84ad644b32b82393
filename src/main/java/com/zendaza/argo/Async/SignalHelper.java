package com.zendaza.argo.Async;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Model.ServerInfo;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Utils.DataCash;

import cz.msebera.android.httpclient.Header;

/**
 * HTTP requests to the signalling server, at the wsPostUrl of the stored server list.
 */
public class SignalHelper {
    private static final SignalHelper instance = new SignalHelper();

    private final AsyncHttpClient client = new AsyncHttpClient();

    public static SignalHelper getInstance() {
        return instance;
    }

    // The hosts with recommended videos: the body {"msg": {"hostid": "a,b"}, "errorCode": 0} goes to
    // the listener as it is; null when there is no server list yet or the request fails.
    public void getRecommendVideo(BaseActivity.DataListener listener) {
        ServerInfo serverInfo = (ServerInfo) DataCash.getInstance().get(DataCashKeys.CASH_KEY_SERVER_INFO);
        if (serverInfo == null) {
            listener.get(null);
            return;
        }
        client.get(serverInfo.getWsPostUrl() + "/recommend/video", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                listener.get(body == null ? null : new String(body));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                listener.get(null);
            }
        });
    }
}
