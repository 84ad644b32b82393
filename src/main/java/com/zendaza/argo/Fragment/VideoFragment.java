/*
 * Shows one recommended video as a page of a video pager, with its owner's profile image, name,
 * flag, direct-call cost and action buttons. newInstance supplies the parent pager, the page
 * index, the TimeLineData entry and an error listener. onCreateView binds the views, fills them
 * through initFragment, then checkDownloadVideo makes sure the video file is on disk before
 * startVideo plays it. The flags isDownloading, isLoaded and isPaused are shared by the download
 * callback, startVideo and pauseVideo, and decide whether a call loads, resumes, rewinds or does
 * nothing. When the owner is viewing their own videos, a delete path replaces the call button and
 * asks the activity to refresh its list.
 */
package com.zendaza.argo.Fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.zendaza.argo.Async.VFHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Base.BaseFragment;
import com.zendaza.argo.Model.RecommendVideoInfo;
import com.zendaza.argo.Model.TimeLineData;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Others.FlagData;
import com.zendaza.argo.Others.RadiusImageView;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.HashMap;

/**
 * Each instance owns one TimeLineData entry and its position in the activity's list; startVideo
 * and pauseVideo are public entry points whose effect depends on the flags below.
 */
public class VideoFragment extends BaseFragment {

    private final String TAG = "VideoPagerFragment";

    /**
     * Told the page position when startVideo finds no local video file to play.
     */
    private RecommendVideoCallback mListener;

    /**
     * Gives access to the hosting activity (mActivity) for profile downloads, dialogs, calls and
     * the shared list, and to showNext for the next button.
     */
    private VideoPagerFragment mParent;

    /**
     * Replaced by newInstance; supplies the user, host and video info plus the local videoPath,
     * videoDir and videoName.
     */
    private TimeLineData mTimeLineData = new TimeLineData();

    /**
     * Compared with the activity's list size to hide the next button on the last page.
     */
    private int mPositionNumber;

    private ImageView video_thumbnail;
    private VideoView video_view;
    private View video_progress_wheel;
    private ViewGroup video_profile_top;
    private RadiusImageView video_profile_img;
    private TextView video_user_name;
    private ImageView video_flag_img;
    private TextView video_user_flag_text;
    private ImageView video_report_btn;
    private View video_call_btn;
    private TextView video_call_cost_tv;
    private View video_next_btn;
    private TextView video_index_tv;
    private View video_delete_btn;

    /**
     * True while a download is in flight, so startVideo returns early instead of reporting a
     * missing file.
     */
    private boolean isDownloading;
    /**
     * True once setVideoPath has been called, so later startVideo calls only resume playback.
     */
    private boolean isLoaded;
    /**
     * Set by pauseVideo; read by the prepared listener and by startVideo's resume branch.
     */
    private boolean isPaused;

    /**
     * Fields are set directly on the new instance rather than through an arguments Bundle.
     */
    public static VideoFragment newInstance(VideoPagerFragment parent, int index, TimeLineData data,
                                            RecommendVideoCallback listener) {
        VideoFragment fragment = new VideoFragment();
        fragment.mParent = parent;
        fragment.mPositionNumber = index;
        fragment.mTimeLineData = data;
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        video_view.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts playback straight on the VideoView, without going through startVideo's flags.
        video_view.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lays the content out under the status bar and recolours it for this full-screen page.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setStatusBarColor(getResources().getColor(R.color.statusbar_color_2));

        View view = inflater.inflate(R.layout.fragment_video, container, false);

        video_thumbnail = view.findViewById(R.id.video_thumbnail);
        video_view = view.findViewById(R.id.video_view);
        video_progress_wheel = view.findViewById(R.id.video_progress_wheel);
        video_profile_top = view.findViewById(R.id.video_profile_top);
        video_profile_img = view.findViewById(R.id.video_profile_img);
        video_user_name = view.findViewById(R.id.video_user_name);
        video_flag_img = view.findViewById(R.id.video_flag_img);
        video_user_flag_text = view.findViewById(R.id.video_user_flag_text);
        video_report_btn = view.findViewById(R.id.video_report_btn);
        video_call_btn = view.findViewById(R.id.video_call_btn);
        video_call_cost_tv = view.findViewById(R.id.video_call_cost_tv);
        video_next_btn = view.findViewById(R.id.video_next_btn);
        video_index_tv = view.findViewById(R.id.video_index_tv);
        video_delete_btn = view.findViewById(R.id.video_delete_btn);

        // Runs before the download check so the profile and buttons are shown while the video is
        // still being fetched.
        initFragment();

        // Runs at once when the file exists, or after a successful save; isDownloading is cleared
        // first so startVideo does not return early.
        checkDownloadVideo(() -> {
            isDownloading = false;
            video_progress_wheel.setVisibility(View.GONE);
            CustomLog.d(TAG, "startVideo() : position = " +
                    mPositionNumber + " create");
            startVideo();
        });

        return view;
    }

    /**
     * Puts views and flags back to their starting state: playback stopped, texts and images
     * emptied, progress wheel and next button visible. Used at the start of initFragment and from
     * onDestroyView.
     */
    void clearFragment() {
        CustomLog.d(TAG, "clearFragment: " + mPositionNumber);
        video_thumbnail.setImageBitmap(null);
        video_view.stopPlayback();
        video_progress_wheel.setVisibility(View.VISIBLE);
        video_profile_img.setImageDrawable(null);
        video_user_name.setText("");
        video_flag_img.setImageDrawable(null);
        video_user_flag_text.setText("");
        video_call_cost_tv.setText("");
        video_next_btn.setVisibility(View.VISIBLE);

        isDownloading = false;
        isLoaded = false;
        isPaused = false;
    }

    void initFragment() {
        clearFragment();
        CustomLog.d(TAG, "initFragment: " + mPositionNumber);
        RecommendVideoInfo.User user = mTimeLineData.info.user;

        // A thumbnail already stored in UserImgTable is shown at once; otherwise the activity
        // downloads it and setProfileImage runs in the completion callback.
        if (DBHelper.getInstance().isInserted("UserImgTable", user.userCallNumber) == DBHelper.FOUND)
            setProfileImage();
        else
            mParent.mActivity.userProfileImgDownload(user.userCallNumber,
                    () -> setProfileImage()
            );

        video_user_name.setText(mTimeLineData.info.user.userName);

        // A null country code leaves the flag and country text empty; otherwise the code is
        // upper-cased, e.g. "kr" becomes "KR", to find the flag drawable.
        if (user.countryCode != null) {
            FlagData.Country country = FlagData.valueOf(user.countryCode.toUpperCase());
            Glide.with(getActivity()).load(country.getDrawableId())
                    .fitCenter().into(video_flag_img);
            video_user_flag_text.setText(UserInfo.getDisplayCountryCode(user.countryCode));
        }


        // Stays hidden until startVideo has set the video path.
        video_report_btn.setVisibility(View.GONE);
        video_report_btn.setOnClickListener(v -> {
            mParent.mActivity.showReportDialog(user.userCallNumber);
        });

        // The cost map is keyed by the host's direct-call token id; string concatenation turns a
        // missing entry into "null". For a stored cost of 30, the text is built from "30" and the
        // gem label.
        HashMap costs = (HashMap) DataCash.getInstance()
                .get(DataCashKeys.CASH_KEY_TOKEN_COST);
        String cost = "" + costs.get(mTimeLineData.info.host.payDirectCallTokenId);
        video_call_cost_tv.setText(getString(R.string.LN_DIRECTCALL_COST, cost, getString(R.string.LN_GEM)));
        video_call_btn.setOnClickListener(v -> {
            mParent.mActivity.procDirectCall(user.userCallNumber,
                    user.languageCode,
                    ArgoConstants.AppEventType.RECOMMEND_VIDEO_PAY_DIRECT_CALL,
                    mTimeLineData.info.host.payDirectCallTokenId);
        });

        video_next_btn.setOnClickListener(v -> {
            mParent.showNext();
        });
        // With 5 entries, only position 4 hides the next button.
        if (mPositionNumber == mParent.mActivity.mTimeLineData.size() - 1) {
            video_next_btn.setVisibility(View.GONE);
        }

        // Deletion needs confirmation; only the positive button calls deleteVideoFromServer.
        video_delete_btn.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(getString(R.string.LN_VIDEO_DELETE_REQ));
            builder.setPositiveButton(getString(R.string.LN_DELETE),
                    (dialog, which) -> deleteVideoFromServer());
            builder.setNegativeButton(getString(R.string.LN_CANCEL),
                    (dialog, which) -> dialog.dismiss());
            builder.create().show();
        });

        // In own-video mode the profile strip and call button are hidden and delete is shown,
        // except when the list holds a single video.
        if (mParent.mActivity.isShowMyVideo) {
            video_profile_top.setVisibility(View.GONE);
            video_delete_btn.setVisibility(View.VISIBLE);
            video_call_btn.setVisibility(View.GONE);
            if (mParent.mActivity.mTimeLineData.size() == 1)
                video_delete_btn.setVisibility(View.GONE);
        } else {
            video_delete_btn.setVisibility(View.GONE);
            video_call_btn.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Loads the cached thumbnail bytes for the video's user; null or empty bytes fall back to the
     * default image for "F". Any exception is only printed, leaving the image view as
     * clearFragment left it.
     */
    private void setProfileImage() {
        try {
            byte[] buffer = DBHelper.getInstance()
                    .getUserThumbImg(mTimeLineData.info.user.userCallNumber);
            if (buffer == null || buffer.length == 0) {
                int defaultImgId = GlobalApplication.getDefaultProfileResId("F");
                Glide.with(getContext()).load(defaultImgId).fitCenter()
                        .into(video_profile_img);
                return;
            }

            Bitmap bitmap = Utils.createThumbnail(buffer);
            video_profile_img.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls listener only once the file at videoPath exists. An empty response body never calls it,
     * so isDownloading stays true and the progress wheel stays visible; a failed download or save
     * lets startVideo tell the owner.
     */
    private void checkDownloadVideo(BaseActivity.DoneListener listener) {
        File file = new File(mTimeLineData.videoPath);
        CustomLog.d(TAG, "checkDownloadVideo: " + mTimeLineData.videoPath);
        if (file.exists()) {
            listener.done();
        } else {
            isDownloading = true;
            String userCallNumber = mTimeLineData.info.user.userCallNumber;
            int videoNumber = mTimeLineData.info.video.videoNumber;
            // The body is saved as videoName inside videoDir, and success is then judged by
            // whether videoPath exists, so videoPath must name that same file.
            VFHelper.getInstance().getRecommendVideoDownload(
                    userCallNumber, videoNumber,
                    new CallbackHandler(getContext()) {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            if (responseBody == null || responseBody.length == 0) return;
                            try {
                                CustomLog.d(TAG, "getRecommendVideoDownload onSuccess : "
                                        + userCallNumber + " , " + videoNumber);
                                Utils.createDirectoryAndSaveFile(responseBody,
                                        mTimeLineData.videoDir, mTimeLineData.videoName);

                                if (new File(mTimeLineData.videoPath).exists()) listener.done();
                                else {
                                    // Not saved: no download is pending any more, so startVideo tells the owner.
                                    isDownloading = false;
                                    startVideo();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            super.onFailure(statusCode, headers, responseBody, error);
                            // No download is pending any more: startVideo tells the owner of the missing file.
                            isDownloading = false;
                            startVideo();
                        }
                    }
            );
        }
    }

    /**
     * Has three outcomes: return while downloading, load the file on the first call after a
     * download, or resume a paused video that is already loaded.
     */
    public void startVideo() {
        // If not downloaded then return.
        if (isDownloading) {
            // A start requested during the download clears any earlier pause, so the video plays
            // once the download callback calls startVideo.
            isPaused = false;
            return;
        }

        if (!isLoaded) {
            File file = new File(mTimeLineData.videoPath);
            if (file.exists()) {
                isLoaded = true;
                if (video_view != null) {
                    video_view.setVideoPath(mTimeLineData.videoPath);
                    // pauseVideo may run between setVideoPath and preparation; then the prepared
                    // player is rewound and held instead of playing. Looping is set on every
                    // preparation.
                    video_view.setOnPreparedListener(mp -> {
                        mp.setLooping(true);
                        if (isPaused) {
                            video_view.seekTo(0);
                            video_view.pause();
                        } else {
                            CustomLog.d(TAG, "startVideo() : position = " +
                                    mPositionNumber + " done.");

                        }
                    });
                    video_view.start();
                    video_report_btn.setVisibility(View.VISIBLE);
                }
            } else {
                // Reached after a failed download or save, or when the cached file has
                // disappeared.
                mListener.onError(mPositionNumber);
            }
        } else {
            // Already loaded: start is called again only after a pause, and the pause flag is
            // always cleared.
            if (isPaused) {
                CustomLog.d(TAG, "startVideo() : position = " +
                        mPositionNumber + " done.");
                if (video_view != null) video_view.start();
            }
            isPaused = false;
        }
    }

    /**
     * Rewinds and pauses only while playing, but always sets isPaused. A pause before preparation
     * is applied by the prepared listener, and the next startVideo resumes from the beginning.
     */
    public void pauseVideo() {
        CustomLog.d(TAG, "  pauseVideo() : position = " + mPositionNumber);
        if (video_view != null && video_view.isPlaying()) {
            video_view.seekTo(0);
            video_view.pause();
        }
        isPaused = true;
    }

    @Override
    public void onDestroyView() {
        // Resetting isLoaded means a recreated view reloads the video path on its next startVideo.
        clearFragment();
        super.onDestroyView();
    }

    /**
     * On success the activity refreshes its own-video list; a failure is only logged and the list
     * is left unchanged.
     */
    private void deleteVideoFromServer() {
        String userCallNumber = mTimeLineData.info.user.userCallNumber;
        int videoNumber = mTimeLineData.info.video.videoNumber;
        VFHelper.getInstance().deleteRecommendVideo(userCallNumber, videoNumber,
                new CallbackHandler(getContext()) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        CustomLog.d(TAG, "deleteRecommendVideo onSuccess : "
                                + userCallNumber + " , " + videoNumber);
                        mParent.mActivity.refreshMyVideoList();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        CustomLog.d(TAG, "deleteRecommendVideo onFailure : " + statusCode);
                    }
                });

    }

    /**
     * Implemented by the owner of the pages to react when a page's video file cannot be played.
     */
    public interface RecommendVideoCallback {
        void onError(int positionNumber);
    }
}
