/*
 * Checks a chosen video against server-configured duration and size limits, transcodes it into an
 * app-owned upload path and posts it to the server as a multipart upload. The limits come from the
 * cached recommend-video setting when the object is built. After start(), the source duration is
 * checked, the transcoder writes the upload file, and its listener either uploads that output or,
 * on cancel or failure, uploads a plain copy of the original. The resulting file is checked
 * against the limits again before posting. Every ending dismisses the loading dialog and then
 * reports to the Listener through onResult or onLimitError.
 */
package com.zendaza.argo.Utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Async.VFHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Dialog.LoadingDialog;
import com.zendaza.argo.Model.RecommendVideoSetting;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.ypresto.androidtranscoder.MediaTranscoder;

public class RecommendVideoUploadUtil {

    private final static String TAG = RecommendVideoUploadUtil.class.getSimpleName();
    /**
     * onProgress receives the transcoder's progress value, onResult receives one of the
     * RESULT_CODE constants with the server body or an error text, and onLimitError receives the
     * configured limits.
     */
    public interface Listener {
        void onProgress(double progress);
        void onResult(int resultCode, String message);
        void onLimitError(int limitTime, int limitSize);
    }

    public static final int RESULT_CODE_EXCEPTION = -2;
    public static final int RESULT_CODE_FAIL = -1;
    public static final int RESULT_CODE_SUCCESS = 0;

    /**
     * LIMIT_DURATION is treated as seconds and compared in milliseconds; LIMIT_FILE_SIZE is
     * multiplied by 1000 and compared with a size in KB.
     */
    private final int LIMIT_DURATION;
    private final int LIMIT_FILE_SIZE;

    private Context mContext;
    private Listener mListener;
    private LoadingDialog mLoadingDialog;
    private FileDescriptor mFileDescriptor;

    private Uri mMediaUri;
    private String mUploadFileUri;

    public RecommendVideoUploadUtil (Context context, Uri uri, Listener listener) throws FileNotFoundException {
        mContext = context;
        mMediaUri = uri;
        mListener = listener;

        RecommendVideoSetting recommendVideoSetting = (RecommendVideoSetting) DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_SETTING);
        // With no cached setting both limits are 0, so any video of 1000 ms or more fails the
        // duration check and any file over 0 KB fails the size check.
        LIMIT_DURATION = recommendVideoSetting != null ? recommendVideoSetting.basicSetting.maxPlayTime : 0;
        LIMIT_FILE_SIZE = recommendVideoSetting != null ? recommendVideoSetting.basicSetting.maxFileSize : 0;

        mUploadFileUri = ArgoConstants.CONTENT_VIDEO_PATH + "upload" + File.separator + MediaStoreCopyUtil.getMediaFileName(context, uri);
        // openFileDescriptor throws FileNotFoundException when the uri can't be opened, and the
        // constructor passes it to the caller; the duration check and the transcoder both read
        // this one descriptor.
        mFileDescriptor = mContext.getContentResolver().openFileDescriptor(uri, "r").getFileDescriptor();

        mLoadingDialog = new LoadingDialog(mContext);
    }

    /**
     * The dialog shown here stays up until sendResult or sendLimitError dismisses it.
     */
    public void start() {
        if(mLoadingDialog != null) {
            mLoadingDialog.show();
        }

        try {
            // The source duration is checked before transcoding so an over-long video is never
            // transcoded; a failed check has already called onLimitError.
            if(checkDuration()) {
                // The output location has to be ready before the transcoder starts writing to
                // mUploadFileUri.
                checkStorage();
                MediaTranscoder.getInstance().transcodeVideo(mFileDescriptor, mUploadFileUri, new AndroidCustomFormatStrategy(), makeMediaTranscoderListener());
            }
        } catch (IOException ignored) {
        }
    }

    private boolean checkDuration() throws IOException {
        boolean isDurationValid;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(mFileDescriptor);
        long duration =  Utils.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), 0);

        retriever.release();

        // One second of slack is allowed: with LIMIT_DURATION 60 the bound is 61000 ms, so 60999
        // ms passes and 61000 ms fails.
        isDurationValid = duration < (LIMIT_DURATION + 1) * 1000;

        if(!isDurationValid) {
            sendLimitError();
        }
        return isDurationValid;
    }

    private void checkStorage() {
        File uploadFile = new File(mUploadFileUri);
        // A missing output file gets its parent directories created.
        if(!uploadFile.exists()) {
            if(!uploadFile.getParentFile().exists()) {
                uploadFile.getParentFile().mkdirs();
            }
        } else {
            uploadFile.delete();  // 이전 업로드 파일이 남아있을 경우 삭제
        }
    }

    private MediaTranscoder.Listener makeMediaTranscoderListener() {
        return new MediaTranscoder.Listener() {
            @Override
            public void onTranscodeProgress(double progress) {
                mListener.onProgress(progress);
            }

            @Override
            public void onTranscodeCompleted() {
                // A completed transcode uploads the transcoded file at mUploadFileUri.
                Log.d(TAG, "uploadRecommendVideo onTranscodeCompleted");
                uploadRecommendVideo();
            }

            @Override
            public void onTranscodeCanceled() {
                Log.d(TAG, "uploadRecommendVideo onTranscodeCanceled");
                copyOriginalVideo();
            }

            @Override
            public void onTranscodeFailed(Exception exception) {
                Log.d(TAG, "uploadRecommendVideo onTranscodeFailed : " + exception);
                copyOriginalVideo();
            }
        };
    }

    private void copyOriginalVideo() {
        try {
            Uri copyUri = MediaStoreCopyUtil.copyMediaVideo(mContext, mMediaUri);

            if(copyUri != null) {
                // The path is replaced before uploading so the limit check, MIME lookup and
                // request body all use the copy rather than the transcoder's output.
                mUploadFileUri = copyUri.getPath();
                uploadRecommendVideo();
            } else {
                sendResult(RESULT_CODE_FAIL, "Failed copy to internal app cache storage.");
            }
        } catch (IOException e) {
            sendResult(RESULT_CODE_EXCEPTION, e.getLocalizedMessage());
        }
    }

    /**
     * Checks the limits again because the transcoded or copied file can differ from the source. If
     * the check fails, onLimitError has already been sent. A null params value means an exception
     * result has already been sent.
     */
    private void uploadRecommendVideo() {
        boolean isUploadValid = false;

        try {
            isUploadValid = checkUploadVideo();
        } catch (IOException ignored) { }

        if(isUploadValid) {
            RequestParams params = makeUploadRequestParams();
            if(params != null) {
                VFHelper.getInstance().postRecommendVideo(params, new CallbackHandler(mContext) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // The body is decoded with the platform charset, and a null body becomes
                        // "{}" so the listener always receives a string.
                        if(responseBody != null) {
                            String response = new String(responseBody);
                            sendResult(RESULT_CODE_SUCCESS, response);
                        } else {
                            sendResult(RESULT_CODE_SUCCESS, "{}");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);

                        // Failure is reported the same way, with the server's error body or "{}".
                        if(responseBody != null) {
                            String errorMessage = new String(responseBody);
                            sendResult(RESULT_CODE_FAIL, errorMessage);
                        } else {
                            sendResult(RESULT_CODE_FAIL, "{}");
                        }
                    }
                });
            }
        }
    }

    /**
     * Reads the duration from the file itself through a file uri. The size is rounded up to whole
     * KB, so 1025 bytes counts as 2 KB.
     */
    private boolean checkUploadVideo() throws IOException {
        File uploadFile = new File(mUploadFileUri);
        boolean isTimeOver;
        boolean isSizeOver;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(mContext, Uri.fromFile(uploadFile));
        long duration =  Utils.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), 0);
        retriever.release();
        int filesizeInKB = (int) Math.ceil((double)uploadFile.length() / 1024);

        CustomLog.d(TAG, "uploadRecommendVideo duration : " + duration/1000 + "." + duration%1000 + " secs , size : " + filesizeInKB + " KB");

        isTimeOver = duration >= (LIMIT_DURATION + 1) * 1000;
        // The KB limit uses 1000 as its factor: LIMIT_FILE_SIZE 50 allows 50000 KB, and 50001 KB
        // is over.
        isSizeOver = filesizeInKB > LIMIT_FILE_SIZE * 1000;

        CustomLog.d(TAG, "uploadRecommendVideo timeLimit : " + (LIMIT_DURATION + 1) * 1000 + " milli-secs , sizeLimit : " + LIMIT_FILE_SIZE * 1000 + " KB");
        CustomLog.d(TAG, "uploadRecommendVideo overTime : " + isTimeOver + " , overSize : " + isSizeOver);

        // Either limit being exceeded reports both configured limits to the listener.
        if(isTimeOver || isSizeOver) {
            sendLimitError();
            return false;
        } else {
            return true;
        }
    }

    private RequestParams makeUploadRequestParams() {
        File uploadFile = new File(mUploadFileUri);
        CustomLog.d(TAG, "uploadRecommendVideo file size : " + uploadFile.length() / 1024 + " KB");

        String mimeType = getMimeType();

        try {
            RequestParams params = new RequestParams();
            // The file is sent under the form field name "videoFile" with the MIME type found for
            // its extension.
            params.put("videoFile", uploadFile, mimeType);
            // Turning off the JSON streamer keeps the request a multipart form upload instead of a
            // JSON body, which is needed for sending the file.
            params.setUseJsonStreamer(false); // 중요!
            return params;
        } catch (FileNotFoundException exception) {
            CustomLog.e("ARGO", "uploadRecommendVideo FileNotFoundException");
            sendResult(RESULT_CODE_EXCEPTION, exception.getLocalizedMessage());
            return null;
        }
    }

    private String getMimeType() {
        // The extension comes from the path's suffix, so ".../clip.mp4" gives "mp4" and then
        // "video/mp4".
        String extension = MimeTypeMap.getFileExtensionFromUrl(mUploadFileUri);
        String mimeType = null;

        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(extension);
        }

        CustomLog.d(TAG, String.format("uploadRecommendVideo file extension : %s, mimeType : %s", extension, mimeType));

        // An unknown or absent extension falls back to the generic video type.
        if(mimeType == null) {
            mimeType = "video/*";
        }

        return mimeType;
    }

    private void sendLimitError() {
        // The dialog is dismissed before the callback so the listener can show its own UI over a
        // clear screen.
        if(mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
        mListener.onLimitError(LIMIT_DURATION, LIMIT_FILE_SIZE);
    }

    private void sendResult(int resultCode, String response) {
        if(mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
        mListener.onResult(resultCode, response);
    }
}
