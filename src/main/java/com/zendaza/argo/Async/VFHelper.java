/*
 * Sends the recommended-video requests to VF_SERVER_URL on a client of its own, without the bearer
 * header ApiHelper sets. Each method reads the base URL at call time, so a new value stored after
 * the server list arrives applies from the next call.
 */
package com.zendaza.argo.Async;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Others.CallbackHandler;

/**
 * Client of the recommended-video server (ArgoConstants.VF_SERVER_URL, from the server list).
 */
public class VFHelper {
    /**
     * Created at class load and shared, together with its client.
     */
    private static final VFHelper instance = new VFHelper();

    private final AsyncHttpClient client = new AsyncHttpClient();

    public static VFHelper getInstance() {
        return instance;
    }

    // A host's own uploads: {"fileList": [{"videoNumber", "regDate"}]}
    public void getRecommendVideoHostInfo(String userCallNumber, CallbackHandler handler) {
        // The number goes in the query string of a GET.
        client.get(ArgoConstants.VF_SERVER_URL + "/recommend/video/host/info", new RequestParams("userCallNumber", userCallNumber), handler);
    }

    // userCallNumber: host numbers joined by ","; answers [{"video", "user", "host"}]
    public void getRecommendVideoInfos(RequestParams params, CallbackHandler handler) {
        // The caller builds the query, including the joined host list.
        client.get(ArgoConstants.VF_SERVER_URL + "/recommend/video/infos", params, handler);
    }

    // The mp4's bytes.
    public void getRecommendVideoDownload(String userCallNumber, int videoNumber, CallbackHandler handler) {
        // The int videoNumber is turned into text in the query, as in videoNumber=3.
        client.get(ArgoConstants.VF_SERVER_URL + "/recommend/video/download",
                new RequestParams("userCallNumber", userCallNumber, "videoNumber", videoNumber), handler);
    }

    public void deleteRecommendVideo(String userCallNumber, int videoNumber, CallbackHandler handler) {
        // The same two fields go as a POST form, not in the query.
        client.post(ArgoConstants.VF_SERVER_URL + "/recommend/video/delete",
                new RequestParams("userCallNumber", userCallNumber, "videoNumber", videoNumber), handler);
    }
}
