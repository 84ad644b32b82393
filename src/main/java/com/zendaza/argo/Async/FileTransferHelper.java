package com.zendaza.argo.Async;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Others.CallbackHandler;

import java.util.HashMap;

/**
 * Client of the chat file server (FILESERVER_URL:FILESERVER_PORT; files sent before the move are on
 * FILESERVER_URL_OLD:FILESERVER_PORT_OLD). An upload answers {"fileUUID", "downloadUrl"}; a download
 * answers the file's bytes.
 */
public class FileTransferHelper {
    private static final FileTransferHelper instance = new FileTransferHelper();

    private final AsyncHttpClient client = new AsyncHttpClient();

    public static FileTransferHelper getInstance() {
        return instance;
    }

    public void fileUpload(RequestParams params, CallbackHandler handler) {
        client.post(ArgoConstants.FILESERVER_URL + ":" + ArgoConstants.FILESERVER_PORT + "/file/upload", params, handler);
    }

    // By the downloadUrl the upload handed out when the message carried one, otherwise by fileUUID.
    public void fileDownload(HashMap<String, String> params, CallbackHandler handler) {
        String downloadUrl = params.get("downloadUrl");
        if (downloadUrl != null) client.get(downloadUrl, handler);
        else client.get(ArgoConstants.FILESERVER_URL + ":" + ArgoConstants.FILESERVER_PORT + "/file/download",
                new RequestParams("fileUUID", params.get("fileUUID")), handler);
    }

    public void fileDownloadOldServer(String fileUUID, CallbackHandler handler) {
        client.get(ArgoConstants.FILESERVER_URL_OLD + ":" + ArgoConstants.FILESERVER_PORT_OLD + "/file/download",
                new RequestParams("fileUUID", fileUUID), handler);
    }
}
