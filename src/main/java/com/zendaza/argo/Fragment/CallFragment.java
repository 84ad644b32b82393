/*
 * Drives one page of a video-call matching pager. While a match is being found it shows an ad and
 * searching screen. It then connects a WebRTC call through the PeerConnectionClient handed over by
 * the parent CallPagerFragment, and layers chat, emoticons, filters, face stickers, gifts, likes,
 * friend requests, private chat, reports, object checks and face-detection blur over the video.
 * The parent reports events through the CallFragmentListener callbacks such as onPrepareMatching,
 * onShowUserInfo, onStartCall, onUpdateUserProfile, onConnectedToRoom, onDisconnect and onReMatch.
 * onConnectedToRoom does nothing unless onShowUserInfo or setUserInfo has set currentCallNumber
 * first. Most callbacks only post a code to mHandler, which does the UI work on the main thread;
 * it uses isDisconnecting, isRematch and currentCallNumber to drop steps that belong to a match
 * that has already ended.
 */
package com.zendaza.argo.Fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.animated.base.AbstractAnimatedDrawable;
import com.facebook.imagepipeline.image.ImageInfo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Activity.main.ChatMessageEditActivity;
import com.zendaza.argo.Adapter.MatchingChatListAdapter;
import com.zendaza.argo.Adapter.WizardTabAdapter;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseFragment;
import com.zendaza.argo.Chat.ChatXMPP;
import com.zendaza.argo.Dialog.LoadingDialog;
import com.zendaza.argo.Dialog.PurchaseDialog;
import com.zendaza.argo.Interface.AppRTCClient;
import com.zendaza.argo.Interface.FragmentLifeCycle;
import com.zendaza.argo.Interface.ProxyRenderer;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.Model.FilterItemElement;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.LikeItModel;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.FlagData;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.Others.GiftContentData;
import com.zendaza.argo.Others.GiftTokenManager;
import com.zendaza.argo.Others.ItemContentManager;
import com.zendaza.argo.Others.RadiusImageView;
import com.zendaza.argo.Others.WizardContentData;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.FrescoUtil;
import com.zendaza.argo.Utils.GoogleVision.GoogleVisionFace;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;
import com.zendaza.argo.Utils.KeyboardHeightObserver;
import com.zendaza.argo.Utils.KeyboardHeightProvider;
import com.zendaza.argo.Utils.Utils;
import com.zendaza.argo.WebRTC.PeerConnectionClient;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;

/**
 * Implements KeyboardHeightObserver to move the typed-chat box above the keyboard,
 * FragmentLifeCycle for onPauseFragment and onResumeFragment, and
 * CallPagerFragment.CallFragmentListener, through which the parent reports each matching and call
 * event.
 */
public class CallFragment extends BaseFragment implements KeyboardHeightObserver, FragmentLifeCycle, CallPagerFragment.CallFragmentListener {

    private static final String TAG = "CallFragment";
    /**
     * One EGL context shared by every CallFragment, because the field is static. initRTCComponent
     * creates it lazily the first time any page connects, and it is passed to both renderers and
     * to createPeerConnection, so the surfaces and the peer connection use the same context.
     * Nothing in this class releases it.
     */
    public static EglBase rootEglBase;
    /**
     * Root view, inflated once in onCreateView and kept for the life of the fragment. Every
     * findViewById in this class goes through it, so the handler cases and click handlers assume
     * it is set.
     */
    private View mView;

    /**
     * Parent pager, cached in onCreateView. The object-detection capture callback reads
     * mParent.detector from it, and onStartCall reads the parent's warning dialog from it.
     */
    private CallPagerFragment mParent;
    /**
     * Runs the UI work on the main looper. WebRTC, HTTP, timer and face-detection callbacks post a
     * what code here instead of touching views themselves. The codes are the static ints declared
     * in the view-adjustment section and beside the face-detection helpers.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A message that arrives after the fragment is detached could not use getString or the
            // views, so every case is skipped.
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case STOP_CONNECT:
                    disconnect();
                    break;
                case START_LOADING:
                    mLoadingDialog.show();
                    break;
                case STOP_LOADING:
                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                    break;
                case SHOW_PROGRESS:
                    CustomLog.d(TAG, TAG_ARMATCHDETAIL + "SHOW_PROGRESS");
                    showProgressUI();
                    break;
                case SET_PROFILE:
                    CustomLog.d(TAG, TAG_ARMATCHDETAIL + "SET_PROFILE : isDisconnecting=" + isDisconnecting
                            + " , isRematch=" + isRematch + " , currentCallNumber=" + currentCallNumber+ " , isShowUI=" + isShowUI);
                    // isRematch or isDisconnecting means this profile belongs to a match being
                    // torn down, and a null currentCallNumber means disconnect has already cleared
                    // it. In either case the profile is neither drawn nor written to history.
                    if (isDisconnecting || isRematch || currentCallNumber == null) {
                        break;
                    }
                    // isShowUI is set by showUI and cleared by hideUI. When it is false, the
                    // in-call preview and its keyboard provider are not set up, but the history
                    // row below is still written.
                    if (isShowUI) {
                        setMatchingScreenUI();
                    }
                    // 프로필 업데이트후에 히스토리 테이블에 저장
                    insertMatchingHistory();
                    break;
                case UPDATE_PROFILE:
                    if (isDisconnecting || isRematch || currentCallNumber == null) {
                        break;
                    }
                    try {
                        if (isShowUI) {
                            setProfileImage();
                        }
                        // currentProfile holds the bytes from onUpdateUserProfile. Without them
                        // there is no image to store, although setProfileImage above still shows
                        // the gender default.
                        if (currentProfile != null) {
                            // 프로필 업데이트 수신완료일때, 히스토리 테이블에 저장
                            updateMatchingHistory();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MATCHING_SUCCESS:
                    CustomLog.d(TAG, TAG_ARMATCHDETAIL + "MATCHING_SUCCESS");
                    mProgressAnimation = null;
                    if (isDisconnecting || isRematch || currentCallNumber == null) {
                        break;
                    }
                    // MATCHING_SUCCESS is posted 100 ms after onConnectedToRoom. The guard above
                    // drops it if the user hung up or a rematch started within that window.
                    callConnected();
                    break;
                // Posted 3000 ms after each shown chat bubble. It hides the received and the sent
                // bubble together.
                case HIDE_CHAT_LAYOUT:
                    try {
                        if (mView != null) {
                            mView.findViewById(R.id.call_recv_chat_container).setVisibility(View.GONE);
                            mView.findViewById(R.id.call_send_chat_container).setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case WIZARD_ANIMATION_START:
                    CustomLog.v(TAG, "WIZARD_ANIMATION_START");
                    // msg.obj holds either a WizardContents constant name (arg1 == 1) or an
                    // absolute .webp path (arg1 == 0). onShowIcon, downloadEmoticonItem and the
                    // emoticon grid build these messages.
                    String wizardString = msg.obj.toString();
                    boolean isRes = (msg.arg1 == 0) ? false : true;
                    showAnimation(wizardString, isRes);
                    break;
                // Sent once an animation's computed play time has passed. It also arrives with no
                // delay from disconnect and showAdProgressLoading, to clear any overlay at once.
                // It hides the overlay drawee and stops its animatable if the drawee is visible,
                // then re-enables the gift grid that showGiftAnim disabled.
                case ANIMATION_STOP:
                    // wizard
                    if (wizardDraweeView != null) {
                        if (wizardDraweeView.getVisibility() == View.VISIBLE) {
                            CustomLog.v(TAG, "ANIMATION_STOP");
                            if (wizardDraweeView.getController().getAnimatable() != null) {
                                wizardDraweeView.getController().getAnimatable().stop();
                            }
                            wizardDraweeView.setVisibility(View.GONE);
                        }
                    }
                    // gift
                    if (giftTabAdapter != null) {
                        CustomLog.d(TAG, "ANIMATION_STOP giftButtonEnabled.");
                        giftTabAdapter.bBtnEnable = true;
                    }
                    break;
                case LIKE_ANIMATION_START:

                    showLike();
                    break;
                // arg1 is the like count computed in likeItUser's success callback, for example 6
                // after a stored count of 5.
                case LIKE_CHANGED:
                    TextView like_count_tv = (TextView) mView.findViewById(R.id.like_count_tv);
                    like_count_tv.setText("" + msg.arg1);
                    break;
                // The match search timed out. This case swaps to the ad screen with the
                // not-matched text and disables the disconnect button at half alpha until
                // prepareConnect or callConnected enables it again.
                case TIME_OUT:
                    if (getActivity() != null && isAdded()) {
                        hideUI();
                        mProgressView.setVisibility(View.GONE);
                        mAdvertiseView.setVisibility(View.VISIBLE);
                        mAdvertiseSub.setVisibility(View.VISIBLE);
                        disableDisconnectBtn();
                        setLoadingText(true);
                    }
                    break;
                case PREPARE_CONNECT:
                    prepareConnect();
                    break;

                // Posted 5000 ms after setMatchingScreenUI. hideUI, onPressDisconnect,
                // onDisconnect and onPrepareMatching remove it if the match ends first.
                case SHOW_LIKE_BTN:
                    if (isDisconnecting || isRematch || currentCallNumber == null) {
                        break;
                    }
                    mView.findViewById(R.id.btn_like).setVisibility(View.VISIBLE);
                    break;
                // Posted on the remote renderer's first frame. It reveals and enables the report
                // button, removes the remote spinner and tells the parent. The host's start time
                // is stamped here, so the reported call duration counts from the first received
                // frame. checkBlur then decides whether the partner is shown blurred.
                case START_RECV_FRAME:
                    CustomLog.d(TAG, TAG_ARMATCH + "START_RECV_FRAME ==============================");
                    mView.findViewById(R.id.report_btn).setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.report_btn).setEnabled(true);
                    mView.findViewById(R.id.remote_video_progress).setVisibility(View.GONE);
                    CallPagerFragment parentFragment = (CallPagerFragment) getParentFragment();
                    if (parentFragment != null) {
                        parentFragment.startRecvFrame();
                    }
                    saveStartTimeForHost();
                    checkBlur();
                    break;
                case HIDE_UI:
                    hideUI();
                    break;
                // One step of the face-check loop. detectFace posts the next step after
                // DELAY_DETECT_FACE ms for as long as blur is on.
                case PROCESS_DETECT_FACE:
                    detectFace();
                    break;
                // Unblurs the remote video, shows the local preview and shows the data-channel
                // buttons.
                case FACE_DETECTED:
                    CustomLog.v(TAG, "FACE_DETECTED");
                    if (isDisconnecting || isRematch) {
                        break;
                    }
                    mView.findViewById(R.id.blurry_container).setVisibility(View.GONE);
                    if (localRender != null) {
                        localRender.setVisibility(View.VISIBLE);
                    }
                    setUsingBlur(false);
                    showDataChannelUi();
                    if (!isFaceAutoDetected) {
                        // isFaceAutoDetected is false after the skip button or the blur switch. In
                        // that case the pending checks are removed so the loop ends. After a real
                        // detection the loop keeps running and can blur again.
                        mHandler.removeMessages(PROCESS_DETECT_FACE);
                    }
                    break;
                // Posted only when a face had been found earlier and is now missing. Blur is
                // applied again and the data-channel buttons are hidden.
                case FACE_NOT_DETECTED:
                    CustomLog.v(TAG, "FACE_NOT_DETECTED");
                    if (isDisconnecting || isRematch) {
                        break;
                    }
                    mView.findViewById(R.id.blurry_container).setVisibility(View.VISIBLE);
                    // While the partner is blurred, the host keeps the local preview visible and
                    // every other user has it hidden.
                    if (ArgoConstants.amIHost()) {
                        if (localRender != null) {
                            localRender.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (localRender != null) {
                            localRender.setVisibility(View.GONE);
                        }
                    }
                    setUsingBlur(true);
                    hideDataChannelBtn();
                    break;
            }
        }
    };

    /**
     * Handles a hang-up by the user, from the disconnect button or from object detection.
     * isAnimationCancel stops the remote first-frame callback from posting START_RECV_FRAME.
     * Removing the two pending messages keeps the report and like buttons from appearing again.
     * The parent's disconnectBtnPressed then does the actual disconnect.
     */
    private void onPressDisconnect() {
        mHandler.removeMessages(START_RECV_FRAME);
        mHandler.removeMessages(SHOW_LIKE_BTN);
        isAnimationCancel = true;
        if (mProgressAnimation != null) {
            mProgressAnimation.cancel();
        }
        // START_LOADING is posted rather than shown directly, so the dialog opens on the main
        // thread even when the object-detection path calls this method.
        if (mLoadingDialog != null) {
            mHandler.sendEmptyMessage(START_LOADING);
        }
        hideUI();
        ((CallPagerFragment) getParentFragment()).disconnectBtnPressed();
    }

    /**
     * Captures the next remote frame as the report image and passes it, with the call number, to
     * the parent's report dialog. Without a remote renderer the dialog gets a null bitmap. The
     * report button's click handler disabled the button, and onReportDone enables it again.
     */
    private void report_user(final String callNum) {
        CustomLog.i(TAG + hashCode(), "report renderer check : " + remoteRender);

        if (remoteRender != null) {
            Activity act = getActivity();
            captureScreen(act, remoteRender, new CaptureData() {
                @Override
                public void onCapture(Bitmap bitmap) {
                    ((CallPagerFragment) getParentFragment()).showReportDialog(callNum, bitmap);
                }
            });
        } else {
            ((CallPagerFragment) getParentFragment()).showReportDialog(callNum, null);
        }
    }


    // 광고
    private ViewGroup mAdvertiseView; //view includes loading image
    private ViewGroup mAdvertiseSub; // 광고 ViewGroup
    /**
     * Progress card for the matched user, with name, region, like count and pass button.
     * showProgressUI shows it between the match and the connection.
     */
    private ViewGroup mProgressView;
    private AdView mAdView; //advertise
    private ProgressBar progressBarHided;

    /**
     * Binds the ad, ad-sub and progress containers and hides the ad and progress ones. It then
     * builds a medium-rectangle AdView in code with the application context and adds it to
     * ad_view_parent. hideUI, requestAd and the TIME_OUT case use these views, so this must run
     * first. If the activity is gone, the containers are still bound but no AdView is created and
     * the loading text is not set.
     */
    private void initAdvertiseView() {
        mAdvertiseView = (ViewGroup) mView.findViewById(R.id.include_advertise_view);
        mAdvertiseSub = (ViewGroup) mView.findViewById(R.id.ad_sub);
        mProgressView = (ViewGroup) mView.findViewById(R.id.include_progress_view);
        mAdvertiseView.setVisibility(View.GONE);
        mAdvertiseSub.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.GONE);

        final ViewGroup admobGroup = (ViewGroup) mView.findViewById(R.id.ad_view_parent);

        if (getActivity() == null) {
            return;
        }
        mAdView = new AdView(getActivity().getApplicationContext());
        mAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        mAdView.setAdUnitId(getString(R.string.ad_unit_id_banner));
        admobGroup.addView(mAdView);

        // The cast holds only if ad_view_parent is a RelativeLayout, because addView without
        // parameters gives the child the parent's default layout params. The size is
        // Utils.getDp(300, density) wide and Utils.getDp(250, density) high.
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mAdView.getLayoutParams();
        params.width = Utils.getDp(250 + 50, this.getResources().getDisplayMetrics().density);
        params.height = Utils.getDp(200 + 50, this.getResources().getDisplayMetrics().density);
        mAdView.setLayoutParams(params);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                CustomLog.e(TAG + CallFragment.this.hashCode(), "onAdLoaded");
                // Posted through mHandler so the visibility change runs on the main looper, after
                // any UI messages already queued.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ArgoConstants.amIHost() || mProgressView == null || getActivity() == null || !isAdded() || isShowUI) {
                            // 호스트이거나 뷰가 없거나 UI 표시중이면 광고를 보이지 않음
                            return;
                        }
                        mAdView.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                CustomLog.e(TAG + CallFragment.this.hashCode(), "onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                CustomLog.e(TAG + CallFragment.this.hashCode(), "onAdFailedToLoad errorMessage : " + adError.getMessage());
            }
        });

        // false selects the searching text, LN_CALL_FIND.
        setLoadingText(false);
    }

    /**
     * Created in setMatchingScreenUI for each match and closed in onPause and disconnect. It is
     * null while no match is shown.
     */
    private KeyboardHeightProvider keyboardHeightProvider;

    /**
     * Cancelled by onPause, disconnect, onPressDisconnect and the pass button, and set to null by
     * prepareConnect and MATCHING_SUCCESS.
     */
    private ObjectAnimator mProgressAnimation;

    /**
     * Changed only through enableDisconnectBtn and disableDisconnectBtn, which post to mHandler,
     * so any thread may call them.
     */
    private ImageView mDisconnectBtn;
    /**
     * Created in initComponent with its progress indicator hidden. START_LOADING shows it and
     * STOP_LOADING, posted at the end of disconnect, dismisses it.
     */
    private LoadingDialog mLoadingDialog;

    /**
     * Image view over the remote video. setUsingBlur shows a blurred snapshot in it.
     */
    private ImageView blurFrame;
    /**
     * Sets up the two ways out of blurring: the skip button and the blur switch. Both set
     * isBlurEnabled and isFaceAutoDetected to false and post FACE_DETECTED, which unblurs at once
     * and ends the face loop because no automatic detection took place. The switch also stores its
     * checked state under pref_blurry_option_enable, whose default is true, and onStartCall reads
     * that value for the next call. The current call is unblurred whichever way the switch is
     * toggled.
     */
    private void initBlurOptionView() {
        View skip_view = mView.findViewById(R.id.btn_blur_off);
        skip_view.setOnClickListener(v -> {
            isBlurEnabled = false;
            isFaceAutoDetected = false;
            mHandler.sendEmptyMessage(FACE_DETECTED);
        });
        String prefBlurKey = getContext().getString(R.string.pref_blurry_option_enable);
        final Switch blur_switch = mView.findViewById(R.id.blurry_option_switch);
        isBlurEnabled = Utils.getSharedPrefBoolean(prefBlurKey, true);
        blur_switch.setChecked(isBlurEnabled);
        blur_switch.setOnCheckedChangeListener((compoundButton, checked) -> {
            Utils.putSharedPrefBoolean(prefBlurKey, checked);
            Toast.makeText(getContext(), getString(R.string.LN_CALL_USE_BLUR_COMMENT), Toast.LENGTH_SHORT).show();
            isBlurEnabled = false;
            isFaceAutoDetected = false;
            mHandler.sendEmptyMessage(FACE_DETECTED);
        });
    }

    /**
     * Blocking catcher for one EglRenderer frame. onFrame stores the bitmap and wakes any waiter.
     * waitForBitmap blocks until a frame arrives or the timeout passes. resetAndGetBitmap hands
     * the frame out and re-arms the flag. All three are synchronized on the listener, which wait
     * and notify require.
     */
    private static class TestFrameListener implements EglRenderer.FrameListener {
        private final ArrayList<Bitmap> bitmaps = new ArrayList<>();
        private Bitmap storedBitmap;

        @Override
        public synchronized void onFrame(Bitmap bitmap) {
            bitmapReceived = true;
            storedBitmap = bitmap;
            notify();
        }

        public synchronized boolean waitForBitmap(int timeoutMs) throws InterruptedException {
            // The deadline is computed once, so repeated wake-ups do not extend the total wait.
            // With a timeoutMs of 500 starting at clock 1000, the loop returns false once the
            // clock passes 1500 and no frame has arrived.
            final long endTimeMs = System.currentTimeMillis() + timeoutMs;
            while (!bitmapReceived) {
                final long waitTimeMs = endTimeMs - System.currentTimeMillis();
                if (waitTimeMs < 0) {
                    return false;
                }
                wait(timeoutMs);
            }
            return true;
        }

        public synchronized Bitmap resetAndGetBitmap() {
            bitmapReceived = false;
            return storedBitmap;
        }

        /**
         * Guarded by the listener's monitor. onFrame sets it and resetAndGetBitmap clears it.
         */
        boolean bitmapReceived;
    }

    /**
     * Callback for captureScreen. It receives the captured frame on the UI thread.
     */
    private interface CaptureData {
        void onCapture(Bitmap bitmap);
    }

    /**
     * Takes a single frame from a renderer without blocking. It adds a FrameListener at scale 1f,
     * which means full size. On the first frame the listener moves to the UI thread, removes
     * itself so no further frames reach it, and passes the bitmap on. It is called from the main
     * thread and from the object-detection timer thread; only addFrameListener runs on the
     * caller's thread.
     */
    private void captureScreen(Activity act, final SurfaceViewRenderer renderer, CaptureData captureData) {
        EglRenderer.FrameListener frameListener = new EglRenderer.FrameListener() {
            @Override
            public void onFrame(Bitmap bitmap) {
                if (act == null) {
                    return;
                }
                act.runOnUiThread(() -> {
                    renderer.removeFrameListener(this);
                    captureData.onCapture(bitmap);
                });
            }
        };

        // If addFrameListener throws, the error is logged and the capture callback never runs.
        try {
            renderer.addFrameListener(frameListener, 1f);
        } catch (Exception e) {
            e.printStackTrace();
            CustomLog.e("SurfaceViewRenderer", "wait error, " + e.toString());
        }
    }

    // CallFragment에서 컨텐츠를 표시하는 SimpledraweeView
    private SimpleDraweeView wizardDraweeView;

    private void showAnimation(String wizardString, boolean isRes) {
        showWizard(wizardString, isRes);
    }

    /**
     * Plays an emoticon or wizard animation over the call. isRes chooses the source: true uses the
     * drawable of the WizardContents constant named wizardString, and false treats wizardString as
     * a file path. A pending ANIMATION_STOP is removed first, so an earlier animation's timer
     * cannot hide this one early.
     */
    private void showWizard(String wizardString, boolean isRes) {
        mHandler.removeMessages(ANIMATION_STOP);

        Uri uri;
        if (isRes) {
            // valueOf throws IllegalArgumentException for an unknown name. onShowIcon only sends
            // names taken from WizardContents.values().
            uri = FrescoUtil.getFrescoUriFromResource(WizardContentData.WizardContents.valueOf(wizardString).getDrawableId());
        } else {
            uri = FrescoUtil.getFrescoUriFromFile(wizardString);
        }
        CustomLog.d(TAG + hashCode(), "showWizard : " + wizardString + " , " + uri.getPath());
        BaseControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(
                    String id,
                    @Nullable ImageInfo imageInfo,
                    @Nullable Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                CustomLog.d(TAG + CallFragment.this.hashCode(), "showWizard onFinalImageSet");
                if (animatable != null) {
                    try {
                        // Writes 2 into the private mLoopCount field of AbstractAnimatedDrawable
                        // and reads mDurationMs, both by reflection. ANIMATION_STOP is then due
                        // after two durations; a 1200 ms webp is hidden after 2400 ms. If a field
                        // is missing, or the animatable is not that class, the exception is logged
                        // and no stop is scheduled.
                        Field mLoopCount = AbstractAnimatedDrawable.class.getDeclaredField("mLoopCount");
                        mLoopCount.setAccessible(true);
                        mLoopCount.set(animatable, 2);
                        Field mDuration = AbstractAnimatedDrawable.class.getDeclaredField("mDurationMs");
                        mDuration.setAccessible(true);
                        int duration = mDuration.getInt(animatable);
                        CustomLog.d(TAG + CallFragment.this.hashCode(), "webp duration : " + mDuration.getName() + " , " + duration);
                        // The slide-up entrance starts together with the animation.
                        Animation fromBottom = AnimationUtils.loadAnimation(getContext(), R.anim.anim_slide_down_to_up);
                        wizardDraweeView.startAnimation(fromBottom);
                        animatable.start();
                        mHandler.sendEmptyMessageDelayed(ANIMATION_STOP, duration * 2);
                    } catch (Exception e) {
                        e.printStackTrace();
                        CustomLog.d(TAG + CallFragment.this.hashCode(), "ani e : " + e.toString());
                    }
                }
            }

            @Override
            public void onRelease(String id) {
                super.onRelease(id);
                CustomLog.d(TAG + CallFragment.this.hashCode(), "showWizard onRelease");
            }
        };

        // Pushes the overlay container down from the top by Utils.getDp(100, density). showLike
        // and showGiftAnim set a bottom margin instead, and each call replaces the margins set by
        // the previous one.
        int bottomMargin = Utils.getDp(100, this.getResources().getDisplayMetrics().density);
        RelativeLayout rootLayout = (RelativeLayout) wizardDraweeView.getParent();
        RelativeLayout.LayoutParams rootParam = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
        rootParam.setMargins(0, bottomMargin, 0, 0);
        rootLayout.setLayoutParams(rootParam);

        ViewGroup.LayoutParams param = wizardDraweeView.getLayoutParams();
        param.height = ViewGroup.LayoutParams.MATCH_PARENT;
        param.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wizardDraweeView.setLayoutParams(param);

        // setOldController hands Fresco the drawee's current controller to reuse. Autoplay starts
        // the animation once it is decoded, and the listener then sets the loop count and
        // schedules the stop.
        AbstractDraweeController controller = ((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .setOldController(wizardDraweeView.getController()))
                .setControllerListener(controllerListener)
                .build();
        wizardDraweeView.setController(controller);
        wizardDraweeView.setVisibility(View.VISIBLE);
    }

    /**
     * Plays R.drawable.wizard_like in the same overlay drawee. Unlike showWizard, it reads the
     * loop count instead of forcing it.
     */
    private void showLike() {
        mHandler.removeMessages(ANIMATION_STOP);

        Uri uri = FrescoUtil.getFrescoUriFromResource(R.drawable.wizard_like);

        BaseControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(
                    String id,
                    @Nullable ImageInfo imageInfo,
                    @Nullable Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                CustomLog.d(TAG + CallFragment.this.hashCode(), "showWizard onFinalImageSet");
                if (animatable != null) {
                    try {
                        Field mLoopCount = AbstractAnimatedDrawable.class.getDeclaredField("mLoopCount");
                        mLoopCount.setAccessible(true);
                        // The stop is due after duration × loopCount; an 800 ms animation with 3
                        // loops stops after 2400 ms. A loop count of 0 posts the stop with no
                        // delay.
                        int loopCount = mLoopCount.getInt(animatable);

                        Field mDuration = AbstractAnimatedDrawable.class.getDeclaredField("mDurationMs");
                        mDuration.setAccessible(true);
                        int duration = mDuration.getInt(animatable);
                        mHandler.sendEmptyMessageDelayed(ANIMATION_STOP, duration * loopCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                        CustomLog.d(TAG + CallFragment.this.hashCode(), "ani e : " + e.toString());
                    }
                }
            }
        };

        // Sets a bottom margin of Utils.getDp(50, density) and no top margin, which places the
        // like animation lower than wizard animations.
        int bottomMargin = Utils.getDp(50, this.getResources().getDisplayMetrics().density);
        RelativeLayout rootLayout = (RelativeLayout) wizardDraweeView.getParent();
        RelativeLayout.LayoutParams rootParam = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
        rootParam.setMargins(0, 0, 0, bottomMargin);
        rootLayout.setLayoutParams(rootParam);

        ViewGroup.LayoutParams param = wizardDraweeView.getLayoutParams();
        param.height = ViewGroup.LayoutParams.MATCH_PARENT;
        param.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wizardDraweeView.setLayoutParams(param);

        AbstractDraweeController controller = ((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .setOldController(wizardDraweeView.getController()))
                .setControllerListener(controllerListener)
                .build();
        wizardDraweeView.setController(controller);
        CustomLog.d(TAG + hashCode(), "showLike visible");
        wizardDraweeView.setVisibility(View.VISIBLE);
    }

    /**
     * Plays the gift animation, sized from the gift's sizer drawable. content must be the name of
     * a GiftContentAnim constant; an unknown name returns before any state changes. While the
     * animation plays, the gift adapter's bBtnEnable is false, and ANIMATION_STOP and hideUI set
     * it back to true.
     */
    private void showGiftAnim(String content) {
        // A gift this version does not know has no animation to show.
        GiftContentData.GiftContentAnim giftContent;
        try {
            giftContent = GiftContentData.GiftContentAnim.valueOf(content);
        } catch (IllegalArgumentException e) {
            return;
        }
        // 진행중이던 Message, gift button 처리
        mHandler.removeMessages(ANIMATION_STOP);

        Uri uri = FrescoUtil.getFrescoUriFromResource(giftContent.getDrawableId());
        CustomLog.d(TAG + hashCode(), "showGiftAnim : " + content + " , " + uri.getPath());
        BaseControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(
                    String id,
                    @Nullable ImageInfo imageInfo,
                    @Nullable Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                CustomLog.d(TAG + CallFragment.this.hashCode(), "showGiftAnim onFinalImageSet");
                if (animatable != null) {
                    try {
                        Field mLoopCount = AbstractAnimatedDrawable.class.getDeclaredField("mLoopCount");
                        mLoopCount.setAccessible(true);
                        // Uses the same forced two loops and duration × 2 stop timer as
                        // showWizard.
                        mLoopCount.set(animatable, 2);
                        Field mDuration = AbstractAnimatedDrawable.class.getDeclaredField("mDurationMs");
                        mDuration.setAccessible(true);
                        int duration = mDuration.getInt(animatable);
                        CustomLog.d(TAG + CallFragment.this.hashCode(), "webp duration : " + mDuration.getName() + " , " + duration);
                        Animation fromBottom = AnimationUtils.loadAnimation(getContext(), R.anim.anim_slide_down_to_up);
                        wizardDraweeView.startAnimation(fromBottom);
                        animatable.start();
                        mHandler.sendEmptyMessageDelayed(ANIMATION_STOP, duration * 2);

                        // 선물애니메이션이 실행 중일때는, Gift 버튼만 비활성화(Filter, sticker는 허용)
                        if (giftTabAdapter != null) {
                            giftTabAdapter.bBtnEnable = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        CustomLog.d(TAG + CallFragment.this.hashCode(), "ani e : " + e.toString());
                    }
                }
            }

            @Override
            public void onRelease(String id) {
                super.onRelease(id);
                CustomLog.d(TAG + CallFragment.this.hashCode(), "showGiftAnim onRelease");
            }
        };
        int bottomMargin = Utils.getDp(100, this.getResources().getDisplayMetrics().density);
        RelativeLayout rootLayout = (RelativeLayout) wizardDraweeView.getParent();
        RelativeLayout.LayoutParams rootParam = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
        rootParam.setMargins(0, 0, 0, bottomMargin);
        rootLayout.setLayoutParams(rootParam);

        // gif 크기를 가로 300 고정으로 맞추고 세로는 비율대로 계산
        Drawable sizer = ResourcesCompat.getDrawable(getResources(), giftContent.getSizerId(), null);
        if (sizer != null) {
            int intrinsicWidth = sizer.getIntrinsicWidth();
            int intrinsicHeight = sizer.getIntrinsicHeight();

            int width = Utils.getDp(300, this.getResources().getDisplayMetrics().density);
            // Height keeps the sizer's aspect ratio. A 400×300 sizer and a width of 900 px give
            // 300 × (900 / 400) = 675 px. If the sizer cannot be loaded, the drawee keeps its
            // previous size.
            int height = (int) (intrinsicHeight * ((float) width / intrinsicWidth));
            CustomLog.d(TAG + hashCode(), "Image Width: " + width);
            CustomLog.d(TAG + hashCode(), "Image Height: " + height);

            ViewGroup.LayoutParams param = wizardDraweeView.getLayoutParams();
            param.width = width;
            param.height = height;
            wizardDraweeView.setLayoutParams(param);
        }


        AbstractDraweeController controller = ((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .setOldController(wizardDraweeView.getController()))
                .setControllerListener(controllerListener)
                .build();
        wizardDraweeView.setController(controller);
        wizardDraweeView.setVisibility(View.VISIBLE);
    }

    /**
     * Creates a page for pager slot idx. index is only used in log lines here.
     */
    public static final CallFragment newInstance(int idx) {
        CallFragment fragment = new CallFragment();
        fragment.index = idx;
        return fragment;
    }

    public int index;

    /**
     * Inflates and sets up the layout only on the first call. Later calls return the same mView,
     * so listeners and state carry over when the pager recreates the view. FLAG_SECURE on the
     * activity window keeps its contents out of screenshots and off non-secure displays. The
     * wizard and gift panels are built only when pref_enable_datachannel_key is set (default
     * true); otherwise wizardRecyclerView and giftTabAdapter stay null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CustomLog.d(TAG + hashCode(), "ARPAGER onCreateView : " + index);
        mParent = (CallPagerFragment) getParentFragment();

        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_call, container, false);
            mView.setOnTouchListener(null);
            mView.setOnClickListener(null);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            setStatusBarColor(getResources().getColor(R.color.statusbar_color_2));

            initComponent();

            /*
             * Main Wizard View
             */
            dataChannelEnabled = Utils.getSharedPrefBoolean(getString(R.string.pref_enable_datachannel_key), true);
            if (dataChannelEnabled) {
                initWizardView();
            }
        }

        return mView;
    }

    private RecyclerView wizardRecyclerView;
    private RecyclerView giftRecyclerView;
    // NOTE: Filter 에서 EMOTICON 으로 Tab을 이동할 경우
    //  다시 돌아왔을때 (RecyclerView 가 새로 생성되기때문에) Filter 탭을 초기화하기 위해 상태를 저장하기 위해 사용됨
    private boolean mLastTabStatus = false;
    /**
     * bBtnEnable on this adapter controls whether gifts can be tapped. showGiftAnim clears it, and
     * ANIMATION_STOP and hideUI set it again.
     */
    private WizardTabAdapter giftTabAdapter;

    /**
     * Builds the effect panel and the gift panel. Each cell is square and a quarter of the screen
     * width, and the 4-column grid is two rows high. On a 1080 px wide screen a cell is 270 px and
     * the recycler is 540 px high.
     */
    private void initWizardView() {
        CustomLog.v(TAG, "initWizardView");

        // Width should be screen width / columns
        wizardCellWidth = getContext().getResources().getDisplayMetrics().widthPixels / 4;
        wizardCellHeight = wizardCellWidth;

        wizardRecyclerView = (RecyclerView) mView.findViewById(R.id.test_wizard_view);
        wizardRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
        RelativeLayout.LayoutParams recyclerParam = (RelativeLayout.LayoutParams) wizardRecyclerView.getLayoutParams();
        recyclerParam.height = 2 * wizardCellHeight;

        // Opens the panel on the filter list with the saved filter highlighted, then picks a tab.
        // ArgoConstants.isGuroja forces the filter tab; otherwise mLastTabStatus reopens whichever
        // tab was used last. If there is no filter list, the previous adapter stays, and if the
        // grid has no adapter at all, setTabDefault loads one.
        mView.findViewById(R.id.btn_wizard).setOnClickListener(v -> {
            try {
                // NOTE: 구로자 라이브 적용 버전에서는 효과 탭이 사용되지않음으로 구로자 사용시에는 비가시화 처리
                if (!ArgoConstants.isGuroja) {
                    mView.findViewById(R.id.wizard_tab_view).setVisibility(View.VISIBLE);
                }
                lastFilterType = ItemContentManager.FilterType.NONE;
                // A stored name that no longer matches any FilterType falls back to NONE.
                if (Utils.containSharedPrefKey("lastFilterType")) {
                    try {
                        lastFilterType = ItemContentManager.FilterType.valueOf(Utils.getSharedPrefString("lastFilterType", ItemContentManager.DefaultFilterType.name()));
                    } catch (Exception e) {
                        lastFilterType = ItemContentManager.FilterType.NONE;
                    }
                }
                WizardTabAdapter adapter = createFilterTab();
                if (adapter != null) {
                    wizardRecyclerView.swapAdapter(adapter, false);
                    wizardRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
                    adapter.notifyDataSetChanged();
                }

                WizardTabAdapter recyclerAdapter = (WizardTabAdapter) wizardRecyclerView.getAdapter();

                if (recyclerAdapter == null) {
                    Log.d(TAG, "wizardRecyclerView.getAdapter() is null");
                    setTabDefault();
                } else {
                    Log.d(TAG, "wizardRecyclerView.getAdapter() is exist");
                    recyclerAdapter.setSelectedPositionByFilterType(lastFilterType);
                    recyclerAdapter.notifyDataSetChanged();
                    if (ArgoConstants.isGuroja) {
                        setTabSelected(R.id.filter_tab);
                        onClickFilterTab();
                    } else {
                        if( mLastTabStatus){
                            setTabSelected(R.id.filter_tab);
                            onClickFilterTab();
                        } else {
                            setTabSelected(R.id.emotion_tab);
                            onClickEmotionTab();
                        }
                    }
                }

                showWizardView();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Shows the face-sticker grid with the tab bar hidden (unless isGuroja) and the saved
        // sticker highlighted. The adapter is cleared first, so with an empty sticker list
        // getAdapter returns null and setTabDefault loads a tab instead.
        mView.findViewById(R.id.btn_sticker).setOnClickListener(v -> {
            try {
                if (!ArgoConstants.isGuroja) {
                    mView.findViewById(R.id.wizard_tab_view).setVisibility(View.GONE);
                }
                lastFaceStickerType = ItemContentManager.FaceStickerType.NONE;
                if (Utils.containSharedPrefKey("lastFaceStickerType")) {
                    try {
                        lastFaceStickerType = ItemContentManager.FaceStickerType.valueOf(Utils.getSharedPrefString("lastFaceStickerType", ItemContentManager.FaceStickerType.NONE.name()));
                    } catch (Exception e) {
                        lastFaceStickerType = ItemContentManager.FaceStickerType.NONE;
                    }
                }
                wizardRecyclerView.setAdapter(null);
                WizardTabAdapter adapter = createFaceStickerTab();
                if (adapter != null) {
                    wizardRecyclerView.swapAdapter(adapter, false);
                    wizardRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
                    adapter.notifyDataSetChanged();
                }

                WizardTabAdapter recyclerAdapter = (WizardTabAdapter) wizardRecyclerView.getAdapter();

                if (recyclerAdapter == null) {
                    Log.d(TAG, "wizardRecyclerView.getAdapter() is null");
                    setTabDefault();
                } else {
                    Log.d(TAG, "wizardRecyclerView.getAdapter() is exist");
                    recyclerAdapter.setSelectedPositionByFaceStickerType(lastFaceStickerType);
                    recyclerAdapter.notifyDataSetChanged();
                }

                showWizardView();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // showDataChannelUi shows this button only when isGuroja is set, in place of btn_wizard.
        // It opens the panel directly on the emoticon tab.
        mView.findViewById(R.id.btn_emoticon).setOnClickListener(v -> {
            setTabSelected(R.id.emotion_tab);
            onClickEmotionTab();
            showWizardView();
        });

        mView.findViewById(R.id.filter_tab).setOnClickListener(v -> onClickFilterTab());

        mView.findViewById(R.id.emotion_tab).setOnClickListener(v -> onClickEmotionTab());

        /*
         * Gift View
         */
        giftRecyclerView = (RecyclerView) mView.findViewById(R.id.gift_recycler_view);

        // The gift grid uses the same cell size as the effect grid.
        giftTabAdapter = createGiftTab();

        if (giftTabAdapter != null) {
            giftRecyclerView.setAdapter(giftTabAdapter);
            giftRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
        }

        setTabDefault();
    }

    /**
     * Points the two proxy sinks at the surfaces. false sends local video to localRender and
     * remote video to remoteRender; true swaps them. Only the surface showing local video can
     * mirror, and it does so when ArgoConstants.CURRENT_CAMERA_FACING is 1. The surface showing
     * remote video never mirrors.
     */
    private void setSwappedFeeds(boolean value) {
        Logging.d(TAG, "setSwappedFeeds: " + value);
        if (localRender != null && remoteRender != null) {
            localProxyRenderer.setTarget(value ? remoteRender : localRender);
            remoteProxyRenderer.setTarget(value ? localRender : remoteRender);
            remoteRender.setMirror(ArgoConstants.CURRENT_CAMERA_FACING == 1 && value);
            localRender.setMirror(ArgoConstants.CURRENT_CAMERA_FACING == 1 && !value);
        }
    }

    /**
     * Opening the panel turns off pager swiping, so a drag in the grid does not change the page,
     * and hides the local preview surface. The root click listener in initComponent and the
     * emoticon item tap undo both.
     */
    private void showWizardView() {
        mView.findViewById(R.id.include_wizard_view).setVisibility(View.VISIBLE);
        ((CallPagerFragment) getParentFragment()).setSwipeable(false);
        if (localRender != null) {
            localRender.setVisibility(View.GONE);
        }
    }

    /**
     * Called after the panel is built and whenever a tab's list comes back empty. When isGuroja is
     * set it also hides the tab bar.
     */
    private void setTabDefault() {

        // NOTE: 구로자는 효과 탭이 사용되지않음으로 구로자 사용시에는 필터탭을 디폴트 탭으로 사용
        if (ArgoConstants.isGuroja) {
            mView.findViewById(R.id.wizard_tab_view).setVisibility(View.GONE);
            setTabSelected(R.id.filter_tab);
            onClickFilterTab();
        } else {
            setTabSelected(R.id.emotion_tab);
            onClickEmotionTab();
        }
    }

    /**
     * Clears the selected state on all five tab views before selecting tabTag, so exactly one tab
     * is marked when tabTag is one of the five.
     */
    private void setTabSelected(int tabTag) {
        mView.findViewById(R.id.filter_tab).setSelected(false);
        mView.findViewById(R.id.emotion_tab).setSelected(false);
        mView.findViewById(R.id.overlay_tab).setSelected(false);
        mView.findViewById(R.id.loop_sticker_tab).setSelected(false);
        mView.findViewById(R.id.once_sticker_tab).setSelected(false);
        mView.findViewById(tabTag).setSelected(true);
    }

    /**
     * The adapter is cleared first, so an empty filter list leaves the grid blank instead of
     * showing the previous tab. mLastTabStatus set to true makes btn_wizard reopen on this tab.
     */
    private void onClickFilterTab() {
        setTabSelected(R.id.filter_tab);
        wizardRecyclerView.setAdapter(null);
        mLastTabStatus = true;
        WizardTabAdapter adapter = createFilterTab();
        if (adapter != null) {
            wizardRecyclerView.swapAdapter(adapter, false);
            wizardRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
        }
    }

    /**
     * Same as onClickFilterTab for emoticons. mLastTabStatus set to false makes btn_wizard reopen
     * on the emoticon tab.
     */
    private void onClickEmotionTab() {
        setTabSelected(R.id.emotion_tab);
        wizardRecyclerView.setAdapter(null);
        mLastTabStatus = false;
        WizardTabAdapter adapter = createEmoticonTab();
        if (adapter != null) {
            wizardRecyclerView.swapAdapter(adapter, false);
            wizardRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
        }
    }

    /**
     * Loads a new banner each time the search screen is shown. The view stays INVISIBLE until
     * onAdLoaded decides whether to show it. An OutOfMemoryError during loading shows a
     * retry-memory toast instead of ending the app.
     */
    private void requestAd() {

        if (mAdView == null) {
            return;
        }
        mAdView.setVisibility(View.INVISIBLE);
        boolean isFemale = false;
        if (ArgoConstants.MY_USER_INFO != null) {
            isFemale = "F".equals(ArgoConstants.MY_USER_INFO.getGenderCode());
        }
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        try {
            mAdView.loadAd(adRequest);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY_MEMORY));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * true shows LN_CALL_NOT_MATCH and false shows LN_CALL_FIND, both at text size 20. TIME_OUT
     * passes true, and onReMatch and onPrepareMatching pass their own flag.
     */
    private void setLoadingText(boolean setRematchText) {
        TextView loadingText = (TextView) mView.findViewById(R.id.loading_text);
        if (setRematchText) {
            loadingText.setText(getContext().getString(R.string.LN_CALL_NOT_MATCH));
            loadingText.setTextSize(20);
        } else {
            loadingText.setText(getContext().getString(R.string.LN_CALL_FIND));
            loadingText.setTextSize(20);
        }
    }

    /**
     * True once face detection has succeeded in this call, and false after a manual skip. It
     * decides whether a later miss blurs the partner again and whether FACE_DETECTED ends the
     * loop.
     */
    private boolean isFaceAutoDetected;
    /**
     * True between showUI and hideUI, that is, while the live-call controls are shown. The ad
     * listener and the SET_PROFILE and UPDATE_PROFILE cases read it.
     */
    public boolean isShowUI = false;

    /**
     * Returns the page to its idle look: every call control, video surface, chat box and panel
     * hidden, the swipe hint shown, the preview avatar cleared and the gift grid re-enabled.
     * isShowUI is cleared before the try block, so it is false even if a view lookup throws. The
     * exception is logged and the remaining steps in the block are skipped.
     */
    private void hideUI() {
        CustomLog.d(TAG + hashCode(), "hideUI s");
        isShowUI = false;
        try {
            mHandler.removeMessages(SHOW_LIKE_BTN);
            mAdvertiseView.setVisibility(View.GONE);
            mProgressView.setVisibility(View.GONE);
            wizardDraweeView.setVisibility(View.GONE);
            mAdView.setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.swipe_text).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.progress_country_image_border).setVisibility(View.GONE);
            mView.findViewById(R.id.user_profile_container).setVisibility(View.GONE);
            mView.findViewById(R.id.speaker_mute_switch).setVisibility(View.GONE);
            mView.findViewById(R.id.include_wizard_view).setVisibility(View.GONE);
            mView.findViewById(R.id.gift_recycler_view).setVisibility(View.GONE);
            mView.findViewById(R.id.btn_add_user).setVisibility(View.GONE);
            mView.findViewById(R.id.report_btn).setVisibility(View.GONE);
            mView.findViewById(R.id.btn_like).setVisibility(View.GONE);
            mView.findViewById(R.id.btn_private_chat).setVisibility(View.GONE);
            mView.findViewById(R.id.local_video_view).setVisibility(View.GONE);
            mView.findViewById(R.id.btn_camera_direction).setVisibility(View.GONE);
            mView.findViewById(R.id.remote_video_view).setVisibility(View.GONE);
            mView.findViewById(R.id.remote_video_progress).setVisibility(View.GONE);
            mView.findViewById(R.id.blur_img_view).setVisibility(View.GONE);
            mView.findViewById(R.id.blurry_container).setVisibility(View.GONE);
            mView.findViewById(R.id.chatting_list_container).setVisibility(View.GONE);
            changeSendChatHeight(0);
            mView.findViewById(R.id.call_chat_text_container).setVisibility(View.GONE);
            mView.findViewById(R.id.call_recv_chat_container).setVisibility(View.GONE);
            mView.findViewById(R.id.call_send_chat_container).setVisibility(View.GONE);

            hideDataChannelBtn();

            RadiusImageView profile_img = mView.findViewById(R.id.preview_profile_img);
            profile_img.setBackground(null);
            profile_img.setImageDrawable(null);
            profile_img.invalidate();

            if (giftTabAdapter != null) {

                CustomLog.d(TAG, "hideUI giftButtonEnabled.");
                giftTabAdapter.bBtnEnable = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        CustomLog.d(TAG + hashCode(), "hideUI e");
    }

    /**
     * Shows the live-call controls. Until the first remote frame (isRecvFrame), the report button
     * stays hidden and a spinner covers the remote view. The data-channel buttons appear here only
     * when blur is off; with blur on they wait for FACE_DETECTED. The speaker button copies the
     * parent's mute state.
     */
    private void showUI() {
        CustomLog.e(TAG + hashCode(), hashCode() + " , showUI");
        isShowUI = true;
        try {
            mAdView.setVisibility(View.GONE);
            mView.findViewById(R.id.swipe_text).setVisibility(View.GONE);
            mView.findViewById(R.id.user_profile_container).setVisibility(View.GONE);
            mView.findViewById(R.id.speaker_mute_switch).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.btn_private_chat).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.local_video_view).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.btn_camera_direction).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.remote_video_view).setVisibility(View.VISIBLE);
            if (!isRecvFrame) {
                mView.findViewById(R.id.report_btn).setVisibility(View.GONE);
                mView.findViewById(R.id.remote_video_progress).setVisibility(View.VISIBLE);
            }
            CallPagerFragment parentFragment = (CallPagerFragment) getParentFragment();
            mView.findViewById(R.id.speaker_mute_switch).setSelected(parentFragment.isSpeakerMute());
            if (dataChannelEnabled && !isBlurEnabled) {
                showDataChannelUi();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When ArgoConstants.isGuroja is set, the emoticon button replaces the wizard button.
     */
    private void showDataChannelUi() {
        mView.findViewById(R.id.btn_chat).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.btn_wizard).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.btn_sticker).setVisibility(View.VISIBLE);

        if (ArgoConstants.isGuroja) { // NOTE: 효과탭 사용하지않는 구로자는 이모티콘 버튼을 사용
            mView.findViewById(R.id.btn_emoticon).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.btn_wizard).setVisibility(View.GONE);
        }
        mGiftBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Counterpart of showDataChannelUi. It hides btn_emoticon as well, whichever mode shows it.
     */
    private void hideDataChannelBtn() {
        mView.findViewById(R.id.btn_chat).setVisibility(View.GONE);
        mView.findViewById(R.id.btn_wizard).setVisibility(View.GONE);
        mView.findViewById(R.id.btn_emoticon).setVisibility(View.GONE);
        mView.findViewById(R.id.btn_sticker).setVisibility(View.GONE);
        mGiftBtn.setVisibility(View.GONE);
    }

    @Override
    public void onPauseFragment() {
        CustomLog.e(TAG + hashCode(), hashCode() + " , onPauseFragment");
    }

    /**
     * When the page becomes current, sets the blur switch from the stored preference. setChecked
     * runs the switch's listener whenever the state actually changes, which also turns blur off
     * for this page and shows the toast. A NullPointerException from a missing view or context is
     * ignored.
     */
    @Override
    public void onResumeFragment() {
        CustomLog.e(TAG + hashCode(), hashCode() + " , onResumeFragment");
        try {
            Switch blur_switch = mView.findViewById(R.id.blurry_option_switch);
            String prefBlurKey = getContext().getString(R.string.pref_blurry_option_enable);
            blur_switch.setChecked(Utils.getSharedPrefBoolean(prefBlurKey, true));
        } catch (NullPointerException e) {

        }
    }

    /**
     * Closes the keyboard observer and cancels the progress animation. The UI is hidden unless a
     * gift purchase dialog is open (bPauseWithPurchaseDialog), so the call screen is still in
     * place when that dialog closes.
     */
    @Override
    public void onPause() {
        CustomLog.e(TAG + hashCode(), hashCode() + " , onPause");
        super.onPause();

        if (keyboardHeightProvider != null) {
            keyboardHeightProvider.setKeyboardHeightObserver(null);
            keyboardHeightProvider.close();
            keyboardHeightProvider = null;
        }

        if (mProgressAnimation != null) {
            mProgressAnimation.cancel();
        }

        CallPagerFragment parentFragment = (CallPagerFragment) getParentFragment();
        if (parentFragment != null && !parentFragment.bPauseWithPurchaseDialog) {
            CustomLog.e(TAG + hashCode(), "onPause hide ui s");
            hideUI();
        }
    }

    @Override
    public void onResume() {
        CustomLog.e(TAG + hashCode(), hashCode() + " , onResume");
        super.onResume();
    }

    /**
     * Handles app-wide messages routed through the activity. CHANGE_CALL and TELEPHONY_CALL hide
     * the ad and progress screens. RECEIVE_FRIEND_REQUEST asks whether to accept or deny the user
     * in map under "userInfo". RECEIVE_PRIVAE_CHAT_REQUEST is acted on only for the user in the
     * current call, and ArgoConstants.PRIVATE_CHAT_STATUS chooses which dialog appears.
     */
    @Override
    public void onMessage(FragmentMessage message, HashMap<String, Object> map) {
        CustomLog.e(TAG + hashCode(), hashCode() + " , CallPage OnMessage : " + message.name());
        if (!isAdded()) {
            return;
        }

        if (message == FragmentMessage.CHANGE_CALL) {
            if (mAdvertiseView.getVisibility() == View.VISIBLE) {
                mAdvertiseView.setVisibility(View.GONE);
            }
            if (mProgressView.getVisibility() == View.VISIBLE) {
                mProgressView.setVisibility(View.GONE);
            }
        } else if (message == FragmentMessage.TELEPHONY_CALL) {
            if (mAdvertiseView.getVisibility() == View.VISIBLE) {
                mAdvertiseView.setVisibility(View.GONE);
            }
            if (mProgressView.getVisibility() == View.VISIBLE) {
                mProgressView.setVisibility(View.GONE);
            }
        } else if (message == FragmentMessage.RECEIVE_FRIEND_REQUEST) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.LN_ACCEPT), (dialog, which) -> {
                addRequestApproval((UserInfo) map.get("userInfo"));
            });
            builder.setNegativeButton(getString(R.string.LN_DENY), (dialog, which) -> {
                addRequestDisapproval((UserInfo) map.get("userInfo"));
            });
            builder.setNeutralButton(getString(R.string.LN_CANCEL), (dialog, which) -> {
            });
            // map must also carry the message text under "msg".
            builder.setMessage((String)map.get("msg") + "\n" +getString(R.string.LN_FRIEND_ACCEPT));
            AlertDialog alert = builder.create();
            alert.show();

        } else if (message == FragmentMessage.RECEIVE_PRIVAE_CHAT_REQUEST) {
            UserInfo userInfo = (UserInfo) map.get("userInfo");
            // Requests from anyone other than the current match are ignored. mUserInfo must be set
            // for this comparison.
            if (mUserInfo.getUserCallNumber().equals(userInfo.getUserCallNumber())) {
                if (ArgoConstants.PRIVATE_CHAT_STATUS == ArgoConstants.PrivateChatRequestSubType.REQ.ordinal()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.LN_ACCEPT), (dialog, which) -> acceptPrivateChat((UserInfo) map.get("userInfo")));
                    builder.setNegativeButton(getString(R.string.LN_DENY), (dialog, which) -> denyPrivateChat((UserInfo) map.get("userInfo")));
                    builder.setNeutralButton(getString(R.string.LN_CANCEL), (dialog, which) -> {
                    });
                    builder.setMessage((String) map.get("msg") + "\n\n" + getString(R.string.LN_FRIEND_ACCEPT));
                    AlertDialog alert = builder.create();
                    alert.show();
                } else if (ArgoConstants.PRIVATE_CHAT_STATUS == ArgoConstants.PrivateChatRequestSubType.ACCEPT.ordinal()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.LN_CONFIRM), (dialog, which) -> {
                        mView.findViewById(R.id.report_btn).setVisibility(View.GONE);
                        mView.findViewById(R.id.btn_private_chat).setVisibility(View.GONE);
                    });
                    builder.setMessage((String) map.get("msg") + "\n\n" + getString(R.string.LN_START_PRIVATE_CHAT));
                    AlertDialog alert = builder.create();
                    alert.show();
                } else if (ArgoConstants.PRIVATE_CHAT_STATUS == ArgoConstants.PrivateChatRequestSubType.IGNORE.ordinal()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.LN_CONFIRM), (dialog, which) -> {
                    });
                    builder.setMessage((String) map.get("msg") + "\n\n" + getString(R.string.LN_CANCEL_PRIVATE_CHAT));
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                // The status is reset to -1 after one dialog, so the same status is not handled
                // twice.
                ArgoConstants.PRIVATE_CHAT_STATUS = -1;
            }
        }
    }

    /**
     * Sends the server an IGNORE reply to a friend request. On success it stores IGNORE as the
     * relation, notifies the other user over XMPP with an empty text and archives a rejection
     * line. A 403 reply shows LN_FRIEND_STOP_USER and a 404 reply shows LN_FRIEND_LEAVE_USER.
     */
    private void addRequestDisapproval(final UserInfo userinfo) {
        RequestParams requestParams = new RequestParams();
        requestParams.add("friendRequestStatusCode", ArgoConstants.FriendRequestSubType.IGNORE.name());
        ApiHelper.getInstance().responseAddFriend(userinfo.getUserCallNumber(), requestParams, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                CustomLog.d("ARGO", "userAddFriend CALL");
                //Update DB & Cached List
                DBHelper.getInstance().updateFriendRelation(userinfo.getUserCallNumber(), ArgoConstants.FriendRequestSubType.IGNORE.ordinal());
                //Send Rogger Message
                sendFriendRelationMessage(userinfo, "", ArgoConstants.FriendRequestSubType.IGNORE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                if ( statusCode == 403 ) {
                    Utils.showSimpleToast(CallFragment.this.getContext(), R.string.LN_FRIEND_STOP_USER);
                } else if ( statusCode == 404 ) {
                    Utils.showSimpleToast(CallFragment.this.getContext(), R.string.LN_FRIEND_LEAVE_USER);
                }
            }
        });
    }

    /**
     * Sends a friend request for userInfo. The add button is hidden at once, before any reply
     * arrives. On a 200 reply the local data is saved only if the same user is still in the call,
     * so a reply meant for an earlier match is dropped. isIgnored is passed on as saveUserData's
     * isAccept flag.
     */
    private void addUser(final boolean isIgnored, final UserInfo userInfo) {
        ApiHelper.getInstance().userAddFriend(userInfo.getUserCallNumber(), null, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (statusCode == 200) {
                    try {
                        // checkIfCalledOnValidThread throws when the callback is not on the main
                        // thread. It is caught here and only logged.
                        checkIfCalledOnValidThread();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    if (currentCallNumber != null && userInfo.getUserCallNumber().equals(currentCallNumber)) {
                        saveUserData(isIgnored, userInfo);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                try {
                    checkIfCalledOnValidThread();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                if ( statusCode == 403 ) {
                    Utils.showSimpleToast(CallFragment.this.getContext(), R.string.LN_FRIEND_STOP_USER);
                } else if ( statusCode == 404 ) {
                    Utils.showSimpleToast(CallFragment.this.getContext(), R.string.LN_FRIEND_LEAVE_USER);
                }
            }
        });
        mView.findViewById(R.id.btn_add_user).setVisibility(View.GONE);
    }


    /**
     * Runs on the main thread through mHandler and records the friendship locally. It builds a
     * FriendItem with status NORMAL and relation REQ, or ACCEPT when isAccept is set. It then
     * sends the other user an XMPP note in their language, archives a chat line in this device's
     * language, upserts the user, friend and profile-image rows and tells the user-list and chat
     * fragments. A null info only shows a retry toast.
     */
    private void saveUserData(boolean isAccept, UserInfo info) {
        mHandler.post(() -> {
            if (info != null) {
                String userCallNumber = info.getUserCallNumber();
                FriendItem friendItem = new FriendItem();
                friendItem.setModDateGMT(info.getModDateGMT());
                friendItem.setFriendStatusCode("NORMAL");       //NONE, REQUEST, NORMAL
                friendItem.setFriendUserCallNumber(userCallNumber);
                friendItem.setFriendUser(info);
                friendItem.setRelationStatus(ArgoConstants.FriendRequestSubType.REQ.ordinal());

                // Resources for the other user's language code, so the note they receive is in
                // their language; a code of "fr" picks the French strings if the app has them.
                Resources friendRequestRes = Utils.getLocalizedResources(getContext(), new Locale(info.getLanguageCode()));
                String roggerMessage = String.format(friendRequestRes.getString(R.string.LN_FRIEND_RECV_FRIEND), ArgoConstants.MY_USER_INFO.getUserName());
                if (isAccept) {
                    friendItem.setRelationStatus(ArgoConstants.FriendRequestSubType.ACCEPT.ordinal());
                    roggerMessage = String.format(friendRequestRes.getString(R.string.LN_FRIEND_RECV_ACCEPT), ArgoConstants.MY_USER_INFO.getUserName());
                }
                //Send rogger message for sender
                sendAddFriendMessage(userCallNumber, roggerMessage, isAccept);

                String chatMsg = info.getUserName();
                if (isAccept) {
                    chatMsg = String.format(getString(R.string.LN_FRIEND_ACCEPT_FRIEND), chatMsg);
                } else {
                    chatMsg = String.format(getString(R.string.LN_FRIEND_SEND_FRIEND), chatMsg);
                }
                saveChatMessage(info, chatMsg);

                // Each of the three tables is written the same way: insert when isInserted reports
                // NOT_FOUND, update otherwise, keyed on userCallNumber.
                if (DBHelper.getInstance().isInserted("UserTable", userCallNumber) == DBHelper.NOT_FOUND) {
                    DBHelper.getInstance().insertUser(info);
                } else {
                    DBHelper.getInstance().updateUser(info.getUserCallNumber(), info);
                }
                if (DBHelper.getInstance().isInserted("FriendTable", userCallNumber) == DBHelper.NOT_FOUND) {
                    DBHelper.getInstance().insertFriend(friendItem);
                } else {
                    DBHelper.getInstance().updateFriendUser(friendItem);
                }
                if (DBHelper.getInstance().isInserted("UserImgTable", userCallNumber) == DBHelper.NOT_FOUND) {
                    // currentProfile belongs to whoever is in the call now. addUser only gets here
                    // when that is still userInfo.
                    DBHelper.getInstance().insertProfileImg(info.getUserCallNumber(), currentProfile);
                } else {
                    DBHelper.getInstance().updateUserProfileImg(info.getUserCallNumber(), currentProfile);
                }

                HashMap<String, Object> map = new HashMap<>();
                map.put("userCallNumber", userCallNumber);

                MainActivity act = (MainActivity) getActivity();
                if (act != null) {
                    act.sendMessageToFragment(MainActivity.USER_LIST_FRAGMENT, FragmentMessage.ADD_USER, map);
                    act.sendMessageToFragment(MainActivity.CHAT_FRAGMENT, FragmentMessage.REFRESH, map);
                }

                String msg = String.format(getString(R.string.LN_FRIEND_SEND_ADD), info.getUserName());
                Utils.showSimpleToast(getContext(), msg);
            } else {
                Utils.showSimpleToast(getContext(), R.string.LN_RETRY);
            }
        });
    }

    /**
     * No XMPP message is sent when the user has a row in BeCutoutTable. The relation goes as the
     * ordinal of ACCEPT or REQ.
     */
    private void sendAddFriendMessage(String userCallNumber, String message, boolean isAccept) {
        boolean isBlocked = DBHelper.getInstance().isInserted("BeCutoutTable", userCallNumber) != DBHelper.NOT_FOUND; //차단여부
        if (isBlocked) {
            return;
        }
        int relation = isAccept ? ArgoConstants.FriendRequestSubType.ACCEPT.ordinal() : ArgoConstants.FriendRequestSubType.REQ.ordinal();

        ChatXMPP.getInstance().sendFriendRelationMsg(userCallNumber, message, relation);
    }

    /**
     * Switches to the search screen on the UI thread. When isRematch is true it also shows the
     * not-matched text and restarts the progress graphic.
     */
    private void showAdvertiseView(final boolean isRematch) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                CustomLog.d(TAG, "showAdvertiseView");
                setLoadingText(isRematch);
                if (isRematch) {
                    resetAdvertProgress();
                }
                mAdvertiseView.setVisibility(View.VISIBLE);
                mAdvertiseSub.setVisibility(View.VISIBLE);
                mView.findViewById(R.id.swipe_text).setVisibility(View.GONE);
            });
        }
    }

    /**
     * ArgoConstants.isAZAview selects the plain spinner wheel. Otherwise the searching animation
     * plays.
     */
    private void resetAdvertProgress() {
        if (ArgoConstants.isAZAview) {
            showAdProgressLoading();
        } else {
            showAdProgressAnim(R.drawable.searching);
        }
    }

    /**
     * Hides the animated drawee, shows the wheel and posts ANIMATION_STOP with no delay, which
     * also clears any overlay animation still on screen.
     */
    private void showAdProgressLoading() {
        SimpleDraweeView draweeView = (SimpleDraweeView) mView.findViewById(R.id.advertise_progress);
        draweeView.setVisibility(View.GONE);
        mView.findViewById(R.id.advertise_progress_wheel).setVisibility(View.VISIBLE);

        mHandler.sendEmptyMessageDelayed(ANIMATION_STOP, 0);
    }

    /**
     * Loads the animated resource into advertise_progress. The listener reads the animation's loop
     * count, writes 0 into mLoopCount, and schedules ANIMATION_STOP after duration × the count it
     * read; 2000 ms × 2 loops gives 4000 ms. ANIMATION_STOP acts on the overlay drawee and the
     * gift grid, not on this drawee.
     */
    private void showAdProgressAnim(int id) {
        final SimpleDraweeView draweeView = (SimpleDraweeView) mView.findViewById(R.id.advertise_progress);
        Uri uri = FrescoUtil.getFrescoUriFromResource(id);

        BaseControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(
                    String id,
                    @Nullable ImageInfo imageInfo,
                    @Nullable Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                CustomLog.d(TAG + CallFragment.this.hashCode(), "showWizard onFinalImageSet");
                if (animatable != null) {
                    try {
                        Field mLoopCount = AbstractAnimatedDrawable.class.getDeclaredField("mLoopCount");
                        mLoopCount.setAccessible(true);
                        int loopCount = mLoopCount.getInt(animatable);
                        mLoopCount.setInt(animatable, 0);
                        Field mDuration = AbstractAnimatedDrawable.class.getDeclaredField("mDurationMs");
                        mDuration.setAccessible(true);
                        int duration = mDuration.getInt(animatable);
                        mHandler.sendEmptyMessageDelayed(ANIMATION_STOP, duration * loopCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                        CustomLog.d(TAG + CallFragment.this.hashCode(), "ani e : " + e.toString());
                    }
                }
            }
        };

        AbstractDraweeController controller = ((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .setOldController(draweeView.getController()))
                .setControllerListener(controllerListener)
                .build();
        draweeView.setController(controller);
    }

    /**
     * Accepts a pending friend request. It calls the server with ACCEPT; on success it marks the
     * friend row NORMAL with relation ACCEPT, sends an acceptance note in the other user's
     * language, archives a chat line, refreshes the user list and shows a toast. A null userInfo
     * does nothing.
     */
    private void addRequestApproval(final UserInfo userInfo) {
        if (userInfo == null) {
            return;
        }
        RequestParams requestParams = new RequestParams();
        requestParams.add("friendRequestStatusCode", ArgoConstants.FriendRequestSubType.ACCEPT.name());
        ApiHelper.getInstance().responseAddFriend(userInfo.getUserCallNumber(), requestParams, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                CustomLog.d("ARGO", "userAddFriend CALL");
                try {
                    checkIfCalledOnValidThread();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                //Update DB & Cached List
                FriendItem friendItem = DBHelper.getInstance().getFriendUser(userInfo.getUserCallNumber());
                // The result of getFriendUser is used without a null check, so a FriendTable row
                // for this user must already exist.
                friendItem.setFriendStatusCode("NORMAL");
                DBHelper.getInstance().updateFriendUser(friendItem);
                DBHelper.getInstance().updateFriendRelation(userInfo.getUserCallNumber(), ArgoConstants.FriendRequestSubType.ACCEPT.ordinal());
                //Send Rogger Message
                Resources res = Utils.getLocalizedResources(CallFragment.this.getActivity(), new Locale(userInfo.getLanguageCode()));
                String roggerMessage = String.format(res.getString(R.string.LN_FRIEND_RECV_ACCEPT), ArgoConstants.MY_USER_INFO.getUserName());
                sendFriendRelationMessage(userInfo, roggerMessage, ArgoConstants.FriendRequestSubType.ACCEPT);
                //UI 갱신
                HashMap<String, Object> map = new HashMap<>();
                map.put("userCallNumber", userInfo.getUserCallNumber());
                MainActivity act = (MainActivity) CallFragment.this.getActivity();

                if (act != null) {
                    act.sendMessageToFragment(MainActivity.USER_LIST_FRAGMENT, FragmentMessage.ADD_USER, map);
                }

                // The toast text comes from res, the other user's language resources, not this
                // device's locale.
                String msg = String.format(res.getString(R.string.LN_FRIEND_ACCEPT_FRIEND), userInfo.getUserName());
                Utils.showSimpleToast(CallFragment.this.getContext(), msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                 super.onFailure(statusCode, headers, responseBody, error);
                //친구신청 동의 실패. 탈퇴하거나 중지된 친구일 경우
                 try {
                     checkIfCalledOnValidThread();
                 } catch (IllegalStateException e) {
                     e.printStackTrace();
                 }
                 if ( statusCode == 403 ) {
                     Utils.showSimpleToast(CallFragment.this.getContext(), R.string.LN_FRIEND_STOP_USER);
                 } else if ( statusCode == 404 ) {
                     Utils.showSimpleToast(CallFragment.this.getContext(), R.string.LN_FRIEND_LEAVE_USER);
                 }
            }
        });
    }

    /**
     * Sends the relation change over XMPP, then archives a local chat line for ACCEPT or IGNORE
     * only. The archive step is skipped when MainActivity.getThis() is null, because its strings
     * are needed to build the line.
     */
    private void sendFriendRelationMessage(UserInfo userInfo, String msg, ArgoConstants.FriendRequestSubType subType) {
        ChatXMPP.getInstance().sendFriendRelationMsg(userInfo.getUserCallNumber(), msg, subType.ordinal());
        if (MainActivity.getThis() != null) {
            String chatMsg = userInfo.getUserName();
            if (subType == ArgoConstants.FriendRequestSubType.ACCEPT) {
                chatMsg = String.format(MainActivity.getThis().getString(R.string.LN_FRIEND_ACCEPT_FRIEND), chatMsg);
                saveChatMessage(userInfo, chatMsg);
            } else if (subType == ArgoConstants.FriendRequestSubType.IGNORE) {
                chatMsg = String.format(MainActivity.getThis().getString(R.string.LN_FRIEND_REJECT_FRIEND), chatMsg);
                saveChatMessage(userInfo, chatMsg);
            }
        }
    }

    /**
     * Appends the line to the user's chat archive and inserts or updates that user's
     * LastChatHistory row with the same content.
     */
    private void saveChatMessage(UserInfo userInfo, String chatMsg) {
        ChatContent chatContent = new ChatContent(false, 10, chatMsg);
        DBHelper.getInstance().saveChatArchive(userInfo.getUserCallNumber(), chatContent);
        if (DBHelper.getInstance().isInserted("LastChatHistory", userInfo.getUserCallNumber()) == DBHelper.NOT_FOUND) {
            DBHelper.getInstance().insertLastChat(userInfo.getUserCallNumber(), chatContent);
        } else {
            DBHelper.getInstance().updateLastChat(userInfo.getUserCallNumber(), chatContent);
        }
    }

    /**
     * 프라이빗 대화요청
     */
    private void showRequestPrivateChatDialog() {
        // Asks the user to confirm before sending a private-chat request; cancelling does nothing.
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.LN_CONFIRM), (dialog, which) -> requestPrivateChat());
        builder.setNegativeButton(getString(R.string.LN_CANCEL), (dialog, which) -> {
        });
        builder.setMessage(getString(R.string.LN_REQUEST_PRIVATE_CHAT));
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sends a private-chat request (type 0) over the data channel, or shows a notice when the
     * PRIVATE_CHAT channel level is not available.
     */
    private void requestPrivateChat() {
        if (!peerConnectionClient.isAvailableLevel(PeerConnectionClient.DataChannelParameters.ChannelLevel.PRIVATE_CHAT)) {
            dataChannelNotAvailable();
        } else {
            peerConnectionClient.sendPrivateChat(0, ""); // 0 = request
        }
    }

    /**
     * Accepts a request that came in through XMPP. It replies over XMPP in the requester's
     * language, hides the report and private-chat buttons and sets isPrivateChat. That flag stops
     * object-detection checks and host screenshots.
     */
    private void acceptPrivateChat(UserInfo userInfo) {
        int reqType = ArgoConstants.PrivateChatRequestSubType.ACCEPT.ordinal();
        Resources res = Utils.getLocalizedResources(getContext(), new Locale(userInfo.getLanguageCode()));
        String roggerMessage = String.format(res.getString(R.string.LN_RECV_ACCEPT_PRIVATE_CHAT), ArgoConstants.MY_USER_INFO.getUserName());
        ChatXMPP.getInstance().sendRequestPrivateChatMsg(userInfo.getUserCallNumber(), roggerMessage, reqType);
        mView.findViewById(R.id.report_btn).setVisibility(View.GONE);
        mView.findViewById(R.id.btn_private_chat).setVisibility(View.GONE);
        Utils.showSimpleToast(getContext(), R.string.LN_START_PRIVATE_CHAT);
        isPrivateChat= true;
    }

    /**
     * Rejects a request that came in through XMPP, replying in the requester's language with the
     * IGNORE type.
     */
    private void denyPrivateChat(UserInfo userInfo) {
        int reqType = ArgoConstants.PrivateChatRequestSubType.IGNORE.ordinal();
        Resources res = Utils.getLocalizedResources(getContext(), new Locale(userInfo.getLanguageCode()));
        String roggerMessage = String.format(res.getString(R.string.LN_RECV_REJECT_PRIVATE_CHAT), ArgoConstants.MY_USER_INFO.getUserName());
        ChatXMPP.getInstance().sendRequestPrivateChatMsg(userInfo.getUserCallNumber(), roggerMessage, reqType);
    }

    /**
     * Data-channel counterpart of acceptPrivateChat. It replies with type 1 and sets
     * isPrivateChat.
     */
    private void acceptDataPrivateChat() {
        mView.findViewById(R.id.report_btn).setVisibility(View.GONE);
        mView.findViewById(R.id.btn_private_chat).setVisibility(View.GONE);
        peerConnectionClient.sendPrivateChat(1, "");
        Utils.showSimpleToast(getContext(), R.string.LN_START_PRIVATE_CHAT);
        isPrivateChat= true;
    }

    /**
     * Data-channel rejection, replying with type 2. No flag changes.
     */
    private void denyDataPrivateChat() {
        peerConnectionClient.sendPrivateChat(2, "");
        Utils.showSimpleToast(getContext(), R.string.LN_CANCEL_PRIVATE_CHAT);
    }

    /**
     * Tears the AdView down together with the view. The listener is detached first so no ad
     * callback posts into the fragment, then the view is removed from its parent and destroyed.
     * Afterwards mAdView is null and requestAd returns early.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mAdView != null && mAdView.getParent() != null) {
            mAdView.setAdListener(null);
            ((ViewGroup) mAdView.getParent()).removeView(mAdView);
            mAdView.destroy();
            mAdView = null;
        }
    }

    /**
     * Removes all pending handler messages and posted Runnables, so none runs after the fragment
     * is destroyed.
     */
    @Override
    public void onDestroy() {

        CustomLog.d(TAG + hashCode(), "ARPAGER onDestroy : " + index);
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }


    /*
     * WebRTC Components Start
     *
     */

    private PeerConnectionClient peerConnectionClient = null;
    /**
     * Both renderers are created in initRTCComponent and released and set to null in disconnect.
     * Code that captures frames or changes visibility checks them for null first.
     */
    private SurfaceViewRenderer localRender;
    private SurfaceViewRenderer remoteRender;

    /**
     * The proxies give the peer connection fixed sinks while setSwappedFeeds retargets them.
     * remoteRenderers holds the remote proxy once.
     */
    private ProxyRenderer localProxyRenderer = new ProxyRenderer();
    private ProxyRenderer remoteProxyRenderer = new ProxyRenderer();
    private final List<VideoSink> remoteRenderers = new ArrayList<VideoSink>();
    /**
     * Created on the first connect in initRTCComponent, stopped and disposed in disconnect, and
     * used by the camera-direction button.
     */
    private VideoCapturer videoCapturer = null;
    private final TestFrameListener testFrameListener = new TestFrameListener();

    /**
     * Re-lays out both surfaces after they become visible and applies the saved filter and face
     * sticker to the new connection.
     */
    private void updateVideoView() {
        if (localRender != null) {
            localRender.requestLayout();
        }
        if (remoteRender != null) {
            remoteRender.requestLayout();
        }
        setLastFilter();
        setLastFaceStickerType();
    }


    /**
     * Creates whatever the last disconnect released: the capturer, the shared EGL context (once
     * per process) and the two renderers on that context. Each step is guarded by a null check, so
     * a second call creates nothing new. The feeds are then routed unswapped.
     */
    private void initRTCComponent() {
        if (!remoteRenderers.contains(remoteProxyRenderer)) remoteRenderers.add(remoteProxyRenderer);

        if (videoCapturer == null) {
            videoCapturer = createVideoCapturer();
        }
        // RTC Components
        if (rootEglBase == null) {
            rootEglBase = EglBase.create();
        }

        if (localRender == null) {
            localRender = (SurfaceViewRenderer) mView.findViewById(R.id.local_video_view);
            // On the first local frame, the saved filter and face sticker are applied to the
            // capture.
            localRender.init(rootEglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
                @Override
                public void onFirstFrameRendered() {
                    CustomLog.e(TAG + CallFragment.this.hashCode(), "onStartRecvFrame localRender");
                    setLastFilter();
                    setLastFaceStickerType();
                    if(isAnimationCancel) {

                    }
                }

                @Override
                public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {

                }

            });
            // The local preview fits inside its box without cropping, mirrors when
            // CURRENT_CAMERA_FACING is 1, and is layered as a media overlay above the remote
            // SurfaceView.
            localRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            localRender.setMirror(ArgoConstants.CURRENT_CAMERA_FACING == 1);
            localRender.setZOrderMediaOverlay(true);
            localRender.setEnableHardwareScaler(true);

        }

        if (remoteRender == null) {
            CustomLog.e(TAG + hashCode(), "init remoteRender");
            remoteRender = (SurfaceViewRenderer) mView.findViewById(R.id.remote_video_view);
            remoteRender.init(rootEglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
                @Override
                public void onFirstFrameRendered() {
                    CustomLog.e(TAG + CallFragment.this.hashCode(), "onStartRecvFrame remoteRender");
                    // isRecvFrame tells showUI that remote video is already flowing.
                    // START_RECV_FRAME is skipped once the user has pressed pass or disconnect
                    // (isAnimationCancel).
                    isRecvFrame = true;
                    if (!isAnimationCancel) {
                        mHandler.sendEmptyMessage(START_RECV_FRAME);
                    }
                }

                @Override
                public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                }
            });
            // Remote video fills the view and is cropped to it.
            remoteRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            remoteRender.setMirror(false);
            remoteRender.setEnableHardwareScaler(false /* enabled */);
        }

        setSwappedFeeds(false /* isSwappedFeeds */);
    }

    private boolean useCamera2() {
        return false;
    }

    /**
     * The host's call start as yyyyMMddHHmmss. It is set on the first remote frame and consumed,
     * set back to null, by sendHostMatchingResult. Because it is static, one value is shared by
     * all pages.
     */
    private static String currentCallStartTime;

    /**
     * Runs for every user on the first remote frame, but only the host path in onReMatch and
     * onDisconnect reads the value.
     */
    private void saveStartTimeForHost() {
        Date date = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        currentCallStartTime = df.format(date);
        CustomLog.d(TAG, "sendHostMatchingResult : " + currentCallStartTime + " -");
    }

    // write history when chat started
    private void insertMatchingHistory() {
        // Timestamp for the history row, formatted as yyyy-MM-dd HH:mm:ss in the device's default
        // locale and time zone.
        Date date = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String stringDate = df.format(date);

        // Upserts the matched user, adds a history row, tells the history fragment and seeds the
        // like-count record. An isInserted result other than NOT_FOUND or FOUND leaves the user
        // row as it is.
        if (mUserInfo != null) {
            int inserted = DBHelper.getInstance().isInserted("UserTable", currentCallNumber);
            if (inserted == DBHelper.NOT_FOUND) {
                DBHelper.getInstance().insertUser(mUserInfo);
            } else if (inserted == DBHelper.FOUND) {
                DBHelper.getInstance().updateUser(currentCallNumber, mUserInfo);
            }
            DBHelper.getInstance().insertHistoryUser(mUserInfo, stringDate);

            HashMap<String, Object> map = new HashMap<>();
            map.put("userCallNumber", currentCallNumber);
            MainActivity act = (MainActivity) getActivity();
            if (act != null) {
                act.sendMessageToFragment(MainActivity.HISTORY_FRAGMENT, FragmentMessage.HISTORY_INSERTED, map);
            }

            int count = 0;

            // LikeItCount null 처리
            if (mUserInfo.getLikeItCount() != null) {
                // A null count is treated as 0. A non-numeric string makes Integer.parseInt throw
                // NumberFormatException.
                count = Integer.parseInt(mUserInfo.getLikeItCount());
            }
            LikeItModel model = new LikeItModel();
            model.setReceiver(currentCallNumber);
            model.setSender(ArgoConstants.MY_CALL_NUMBER);
            model.setLikeItCount(count);
            DBHelper.getInstance().insertUserLikeIt(model);
        }
    }

    /**
     * Stores currentProfile for the matched user, inserting or updating the row, and tells the
     * history fragment that the profile image changed.
     */
    private void updateMatchingHistory() {
        if (mUserInfo != null) {
            int inserted = DBHelper.getInstance().isInserted("UserImgTable", currentCallNumber);
            if (inserted == DBHelper.NOT_FOUND) {
                DBHelper.getInstance().insertProfileImg(currentCallNumber, currentProfile);
            } else if (inserted == DBHelper.FOUND) {
                DBHelper.getInstance().updateUserProfileImg(currentCallNumber, currentProfile);
            }
            HashMap<String, Object> map = new HashMap<>();
            map.put("userCallNumber", currentCallNumber);
            MainActivity act = (MainActivity) getActivity();
            if (act != null) {
                act.sendMessageToFragment(MainActivity.HISTORY_FRAGMENT, FragmentMessage.HISTORY_PROFILE_UPDATE, map);
            }
        }
    }


    /**
     * Camera1Enumerator(false) captures into byte buffers instead of textures, and
     * Utils.createCameraCapturer picks the device. Only onCameraError reacts, with a toast; the
     * other camera events are ignored. Returns null when no capturer could be made, and the
     * camera-switch button then shows a retry toast.
     */
    private VideoCapturer createVideoCapturer() {
        VideoCapturer videoCapturer;
        Logging.d(TAG, "Creating capturer using camera1 API.");
        videoCapturer = Utils.createCameraCapturer(new Camera1Enumerator(false), new CameraVideoCapturer.CameraEventsHandler() {
            @Override
            public void onCameraError(String s) {
                Logging.d(TAG, "videoCapturer onCameraError : " + s);
                Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY_MEMORY));
            }

            @Override
            public void onCameraDisconnected() {
            }

            @Override
            public void onCameraFreezed(String s) {
            }


            @Override
            public void onCameraOpening(String s) {
            }

            @Override
            public void onFirstFrameAvailable() {
            }

            @Override
            public void onCameraClosed() {
            }

        });
        if (videoCapturer == null) {
            return null;
        }
        return videoCapturer;
    }


    /**
     * Makes the button half transparent and not clickable.
     */
    private void disableDisconnectBtn() {
        mHandler.post(() -> {
            if (mDisconnectBtn != null) {
                mDisconnectBtn.setAlpha(0.5f);
                mDisconnectBtn.setEnabled(false);
            }
        });
    }

    /**
     * Restores full opacity and clicks. Called by prepareConnect and callConnected.
     */
    private void enableDisconnectBtn() {
        mHandler.post(() -> {
            if (mDisconnectBtn != null) {
                mDisconnectBtn.setAlpha(1.0f);
                mDisconnectBtn.setEnabled(true);
            }
        });

    }

    /**
     * Shown whenever a data-channel feature is used on a connection whose channel level does not
     * allow it.
     */
    private void dataChannelNotAvailable() {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.LN_CONFIRM), (dialog, which) -> {
        });
        builder.setMessage(getString(R.string.LN_CALL_NOT_SUPPORT));
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    private static final int HIDE_CHAT_LAYOUT = 1009;

    /**
     * Shows the received bubble. With no translation, the untranslated text goes on the upper line
     * and the lower line is hidden. With a translation, the translation goes on top and the
     * untranslated text below. Any pending hide is removed before a new 3000 ms hide is posted, so
     * back-to-back messages each stay up for a full 3 s.
     */
    private void showReceiverChatLayout(final String chat, final String translate) {
        mHandler.removeMessages(HIDE_CHAT_LAYOUT);
        mHandler.post(() -> {
            if (mView == null || getActivity() == null || !isAdded()) {
                return;
            }
            if (translate == null || translate.equals("")) {
                ((TextView) mView.findViewById(R.id.call_recv_chat_up)).setText(chat);
                mView.findViewById(R.id.call_recv_chat_down).setVisibility(View.GONE);
            } else {
                mView.findViewById(R.id.call_recv_chat_down).setVisibility(View.VISIBLE);
                ((TextView) mView.findViewById(R.id.call_recv_chat_up)).setText(translate);
                ((TextView) mView.findViewById(R.id.call_recv_chat_down)).setText(chat);
            }
            mView.findViewById(R.id.call_recv_chat_container).setVisibility(View.VISIBLE);
        });
        mHandler.sendEmptyMessageDelayed(HIDE_CHAT_LAYOUT, 3000);
    }

    /**
     * Shows the sent bubble: the typed text on top, and the translation below when there is one.
     * It also clears the input box. Nothing is shown when the CHAT channel level is unavailable.
     */
    private void showSenderChatLayout(final String chat, final String translate) {
        if (!peerConnectionClient.isAvailableLevel(PeerConnectionClient.DataChannelParameters.ChannelLevel.CHAT)) {
            return;
        }
        mHandler.removeMessages(HIDE_CHAT_LAYOUT);
        mHandler.post(() -> {
            if (mView == null || getActivity() == null || !isAdded()) {
                return;
            }
            ((TextView) mView.findViewById(R.id.call_send_chata_up)).setText(chat);

            if (translate != null && !translate.equals("")) {
                mView.findViewById(R.id.call_send_chat_down).setVisibility(View.VISIBLE);
                ((TextView) mView.findViewById(R.id.call_send_chat_down)).setText(translate);
            } else {
                mView.findViewById(R.id.call_send_chat_down).setVisibility(View.GONE);
            }

            mView.findViewById(R.id.call_send_chat_container).setVisibility(View.VISIBLE);
            ((EditText) mView.findViewById(R.id.call_chat_edit_text)).setText("");
        });
        mHandler.sendEmptyMessageDelayed(HIDE_CHAT_LAYOUT, 3000);
    }

    /*  WebRTC Components End */


    /**
     *  View 조정
     */
    private static final int SET_PROFILE = 1001;
    /**
     * Handler what codes. Each only needs to differ from the others, including HIDE_CHAT_LAYOUT
     * and the face-detection codes.
     */
    private static final int UPDATE_PROFILE = 1002;
    private static final int STOP_CONNECT = 1004;
    private static final int START_LOADING = 1005;
    private static final int STOP_LOADING = 1006;
    private static final int SHOW_PROGRESS = 1007;
    private static final int MATCHING_SUCCESS = 1008;
    private static final int WIZARD_ANIMATION_START = 1012;
    private static final int ANIMATION_STOP = 1014;
    private static final int LIKE_ANIMATION_START = 1013;
    private static final int LIKE_CHANGED = 1015;
    private static final int TIME_OUT = 1016;
    private static final int PREPARE_CONNECT = 1017;
    private static final int SHOW_LIKE_BTN = 1018;
    private static final int START_RECV_FRAME = 1019;
    private static final int HIDE_UI = 1020;

    /**
     * Blanks the name, region and flag, so a previous match's details are not shown while the next
     * one loads.
     */
    private void initProgressUI() {
        ((TextView) mView.findViewById(R.id.progress_name)).setText("");
        ((TextView) mView.findViewById(R.id.progress_region_name)).setText("");
        ((ImageView) mView.findViewById(R.id.progress_flag)).setImageDrawable(null);
    }

    /**
     * Fills the progress card from mUserInfo: name, region with flag, and a like count that
     * defaults to "0". It shows and enables the pass button and then tells the parent the card is
     * up. It returns early if the containers were never bound. mUserInfo must be non-null.
     */
    private void showProgressUI() {
        try {
            mAdvertiseSub.setVisibility(View.GONE);
            mProgressView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        ((TextView) mView.findViewById(R.id.progress_name)).setText(mUserInfo.getUserName());

        if (mUserInfo.getCountryCode() != null) {
            ((TextView) mView.findViewById(R.id.progress_region_name)).setText(UserInfo.getDisplayCountryCode(mUserInfo.getCountryCode()));
            mView.findViewById(R.id.progress_country_image_border).setVisibility(View.VISIBLE);
            ImageView flag = (ImageView) mView.findViewById(R.id.progress_flag);
            FlagData.Country region = FlagData.valueOf(mUserInfo.getCountryCode());
            try {
                Glide.with(getContext())
                        .load(region.getDrawableId())
                        .fitCenter()
                        .into(flag);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        TextView likeCount = (TextView) mView.findViewById(R.id.progress_like_count);
        if (mUserInfo.getLikeItCount() != null) {
            likeCount.setText(mUserInfo.getLikeItCount());
        } else {
            likeCount.setText("0");
        }
        mView.findViewById(R.id.progress_like_container).setVisibility(View.VISIBLE);

        mView.findViewById(R.id.progress_pass).setEnabled(true);
        mView.findViewById(R.id.progress_pass).setVisibility(View.VISIBLE);
        // Pass skips this match. isAnimationCancel blocks START_RECV_FRAME, the card and button
        // disappear, and the parent's passBtnPressed handles what comes next. The button is
        // disabled first, so a double tap cannot pass twice.
        mView.findViewById(R.id.progress_pass).setOnClickListener(v -> {
            CustomLog.e(TAG + hashCode(), "progress_pass onClick");
            isAnimationCancel = true;
            mView.findViewById(R.id.progress_pass).setEnabled(false);
            mView.findViewById(R.id.progress_pass).setVisibility(View.GONE);
            mProgressView.setVisibility(View.GONE);
            if (mProgressAnimation != null) {
                mProgressAnimation.cancel();
            }
            ((CallPagerFragment) getParentFragment()).passBtnPressed();
        });

        CallPagerFragment parentFragment = (CallPagerFragment) getParentFragment();
        if (parentFragment != null) {
            parentFragment.onProgressDone();
        }
    }

    /**
     * Loads the profile bytes into the progress and preview avatars. When no bytes have arrived it
     * uses the gender default from GlobalApplication.getDefaultProfileResId, and a failed load
     * shows img_photo. Glide throws IllegalArgumentException for a destroyed activity; that is
     * logged.
     */
    private void setProfileImage() {
        RadiusImageView progress_profile_img = ((RadiusImageView) mView.findViewById(R.id.progress_profile_img));
        RadiusImageView preview_profile_img = ((RadiusImageView) mView.findViewById(R.id.preview_profile_img));

        try {
            if (currentProfile == null) {
                int resId = GlobalApplication.getDefaultProfileResId(mUserInfo.getGenderCode());
                Glide.with(getContext())
                        .load(resId)
                        .dontAnimate()
                        .into(progress_profile_img);

                Glide.with(getContext())
                        .load(resId)
                        .dontAnimate()
                        .into(preview_profile_img);
            } else {
                Glide.with(getContext())
                        .load(currentProfile)
                        .dontAnimate()
                        .error(R.drawable.img_photo)
                        .into(progress_profile_img);

                Glide.with(getContext())
                        .load(currentProfile)
                        .dontAnimate()
                        .error(R.drawable.img_photo)
                        .into(preview_profile_img);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the in-call profile overlay for mUserInfo and sets up per-match helpers. It shows the
     * add-friend button, shows the like button after 5000 ms, sets the translate switch and
     * creates a new KeyboardHeightProvider with this fragment as observer. The switch is enabled
     * and turned on only when the partner's language differs from ArgoConstants.LANGUAGE_CODE. A
     * null language code leaves it unchanged.
     */
    private void setMatchingScreenUI() {
        if (mUserInfo == null) {
            return;
        }

        ((TextView) mView.findViewById(R.id.preview_profile_name)).setText(mUserInfo.getLimitedLengthUserName());

        if (mUserInfo.getCountryCode() != null) {
            ((TextView) mView.findViewById(R.id.preview_profile_region_name)).setText(UserInfo.getDisplayCountryCode(mUserInfo.getCountryCode()));
            ImageView flag = (ImageView) mView.findViewById(R.id.preview_profile_region_flag);
            FlagData.Country region = FlagData.valueOf(mUserInfo.getCountryCode());
            try {
                Glide.with(getContext())
                        .load(region.getDrawableId())
                        .fitCenter()
                        .into(flag);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        FriendItem item = com.zendaza.argo.Utils.DBHelper.getInstance().getFriendUser(mUserInfo.getUserCallNumber());
        //NONE = Add Button, REQUEST = Accept Button, NORMAL = Nothing
        if (item == null || item.getFriendStatusCode().equals("NONE")) {
            mView.findViewById(R.id.btn_add_user).setVisibility(View.VISIBLE);
        }

        mHandler.sendEmptyMessageDelayed(SHOW_LIKE_BTN, 5000);

        TextView likeCount = (TextView) mView.findViewById(R.id.like_count_tv);
        if (mUserInfo.getLikeItCount() != null) {
            likeCount.setText(mUserInfo.getLikeItCount());
        } else {
            likeCount.setText("0");
        }

        if (mUserInfo.getLanguageCode() != null) {
            if (ArgoConstants.LANGUAGE_CODE.equals(mUserInfo.getLanguageCode())) {
                mView.findViewById(R.id.translate_switch).setEnabled(false);
                isTranslateChecked = false;
            } else {
                mView.findViewById(R.id.translate_switch).setEnabled(true);
                mView.findViewById(R.id.translate_switch).setSelected(true);
                isTranslateChecked = true;
            }
        }

        try {
            // Any exception is logged. Without a provider, onKeyboardHeightChanged never fires for
            // this match.
            keyboardHeightProvider = new KeyboardHeightProvider(getActivity());

            // add the keyboard height observer to this activity
            keyboardHeightProvider.setKeyboardHeightObserver(this);
            keyboardHeightProvider.start();

        } catch (Exception e) {
            e.printStackTrace();
        }

        mView.findViewById(R.id.user_profile_container).setVisibility(View.VISIBLE);
    }


    /**
     * Timer period in ms between object-detection captures.
     */
    private static final int BAD_OBJECT_DETECT_PERIOD = 1000;
    // confidence thresholds for the bad object detection
    public static final float[] BAD_OBJECT_DETECT_CONFIDENCE = {
            .95f, .95f, .95f
    };

    /**
     * Passed to the parent's warning dialog when a bad object is found.
     */
    public static final int BAD_OBJECT_WARNING_TIME = 60;

    /**
     * Non-null while object detection runs. stopObjectDetect cancels it and sets it to null.
     */
    private Timer objectDetectTimer;
    /**
     * The timer stops on its 12th tick, so at most 11 captures are taken, about 1 s apart.
     */
    private static final int BAD_OBJECT_DETECT_MAX_COUNT = 11; // increase value for longer delay

    /**
     * Delay in ms between face checks while blur is on.
     */
    private static final int DELAY_DETECT_FACE = 1000;

    /**
     * One face-check step. It grabs the next remote frame and runs GoogleVisionFace.detectFace on
     * a new thread, so detection stays off the UI thread. On success the face is marked found,
     * FACE_DETECTED is posted and, if blur is still on, the next check is scheduled. On failure,
     * while blur is on, the partner is blurred again (FACE_NOT_DETECTED) only if a face had been
     * found before, and the next check is scheduled. Nothing runs without a remote renderer or
     * during teardown.
     */
    private void detectFace() {
        if (remoteRender == null || isDisconnecting || isRematch) {
            return;
        }

        try {
            CustomLog.d(TAG, "CallFragment detectFace: captureScreen");
            Activity act = getActivity();
            captureScreen(act, remoteRender, new CaptureData() {
                @Override
                public void onCapture(Bitmap bitmap) {
                    if (bitmap != null) {
                        CustomLog.d(TAG, "CallFragment detectFace: bitmap is not null, detect Start");

                        // The callback runs on this worker thread, and it only reaches the UI by
                        // posting messages to mHandler.
                        new Thread(() -> {
                            GoogleVisionFace.detectFace(getContext(), bitmap, new Utils.ActionCallback<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    Log.d(TAG, "CallFragment detectFace: onSuccess");
                                    isFaceAutoDetected = true;
                                    mHandler.sendEmptyMessage(FACE_DETECTED);
                                    if (isBlurEnabled) {
                                        mHandler.sendEmptyMessageDelayed(PROCESS_DETECT_FACE, DELAY_DETECT_FACE);
                                    }
                                }

                                @Override
                                public void onFailure(Error error) {
                                    Log.d(TAG, "CallFragment detectFace: onFailure");
                                    if (isBlurEnabled) {
                                        if (isFaceAutoDetected) {
                                            mHandler.sendEmptyMessage(FACE_NOT_DETECTED);
                                        }
                                        mHandler.sendEmptyMessageDelayed(PROCESS_DETECT_FACE, DELAY_DETECT_FACE);
                                    }
                                }
                            });
                        }).start();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Periodically checks the local camera frame with the parent's detector. A Timer fires at once
     * and then every BAD_OBJECT_DETECT_PERIOD ms. The counter is a one-element array so the
     * anonymous task can change it. A bad object shows the parent's warning for
     * BAD_OBJECT_WARNING_TIME and hangs up. Checks are skipped during disconnect, in private chat,
     * and when there is no detector or call number.
     */
    private void startObjectDetect() {
        final int[] count = {0};
        if (localRender == null || isDisconnecting || isRematch) {
            return;
        }
        try {
            CustomLog.d(TAG, "objectDetect START");

            TimerTask mainTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Tick 12 is the first whose count exceeds 11, so only ticks 1 to 11 capture.
                    if (++count[0] > BAD_OBJECT_DETECT_MAX_COUNT) {
                        CustomLog.d(TAG, "objectDetect max count cancel");
                        stopObjectDetect();
                        return;
                    }

                    // disconnect sets localRender to null, so a tick after teardown ends the timer
                    // here even if stopObjectDetect has not run yet.
                    if (localRender == null) {
                        CustomLog.d(TAG, "objectDetect cancel");
                        stopObjectDetect();
                        return;
                    }
                    captureScreen(getActivity(), localRender, new CaptureData() {
                        @Override
                        public void onCapture(Bitmap bitmap) {
                            if (isDisconnecting || isPrivateChat) {
                                return;
                            }
                            if (bitmap == null || mParent == null || mParent.detector == null || currentCallNumber == null) {
                                return;
                            }
                            if (mParent.detector.isBadObject(bitmap)) {

                                if (mParent != null) {
                                    mParent.showWarningDialog(BAD_OBJECT_WARNING_TIME, true);
                                }

                                // onCapture runs on the UI thread, so onPressDisconnect changes
                                // views from there.
                                onPressDisconnect();
                                stopObjectDetect();
                            }
                        }
                    });
                }
            };
            objectDetectTimer = new Timer();
            objectDetectTimer.schedule(mainTimerTask, 0, BAD_OBJECT_DETECT_PERIOD);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A second call finds the timer null and returns. Timer.cancel does not interrupt a tick that
     * is already running.
     */
    public void stopObjectDetect() {
        if (objectDetectTimer == null) return;
        objectDetectTimer.cancel();
        objectDetectTimer = null;
    }

    /**
     * Period in ms of the peer connection's stats events.
     */
    private static final int STAT_CALLBACK_PERIOD = 1000;

    /**
     * Turns the match into a live call, in this order: the parent is told the call number is
     * connected, disconnect is enabled, the progress card is hidden, the call controls are shown,
     * the renderers are re-laid out with filter and sticker applied, the host screenshot is
     * scheduled, stats start every 1000 ms and object detection begins. It locks the fragment like
     * disconnect and returns at once if a disconnect has started.
     */
    private synchronized void callConnected() {
        CustomLog.d(TAG, TAG_ARMATCHDETAIL + "callConnected : isDisconnecting=" + isDisconnecting);
        if(isDisconnecting ) {
            return;
        }
        ((CallPagerFragment) getParentFragment()).setConnected(currentCallNumber);
        enableDisconnectBtn();
        mProgressView.setVisibility(View.GONE);
        showUI();
        updateVideoView();

        // 호스트만 스크린 샷 전송 로직
        if (ArgoConstants.amIHost()) {
            tryHostProcess(0);
        }
        peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
        startObjectDetect();

        CustomLog.d(TAG, TAG_ARMATCH + "callConnected Done. ==============================");

        if (ArgoConstants.TEST_AUTO_MATCH) {
        }
    }

    /**
     * Moves the parent pager one page forward without smooth scrolling.
     */
    private void moveToNextPage() {
        if (mParent != null) {
            mParent.mViewPager.setCurrentItem(mParent.mViewPager.getCurrentItem() + 1, false);
        }
    }

    /**
     * Host only. After a delay it captures a local frame and uploads it through the parent. The
     * first try happens only if the parent wants an upload, with a random delay between
     * getCheckTimeLow and getCheckTimeHigh seconds but at least 5, so a random 3 becomes 5 s. A
     * missing frame retries after 1 s for tryCount up to 3, so there are at most four captures.
     * Nothing is captured once private chat has started.
     */
    private void tryHostProcess(final Integer tryCount) {
        final CallPagerFragment parent = (CallPagerFragment) getParentFragment();

        if (localRender != null) {
            localRender.setVisibility(View.VISIBLE);
        }

        if (tryCount == 0) {
            if (!parent.checkUploadWithHostScreenShot()) {
                return;
            }
        }

        long startMs = parent.getCallStartedTimeMs();
        long nowMs = System.currentTimeMillis();
        int delay = Utils.getRandomNumber(parent.getCheckTimeLow(), parent.getCheckTimeHigh());
        delay = tryCount == 0 ? Math.max(delay, 5) : 1;

        // new Handler() binds to the calling thread's looper. Both callers, callConnected and the
        // capture callback, run on the main thread.
        new Handler().postDelayed(() -> {
            CustomLog.i(TAG + hashCode(), "tryHostProcess : " + localRender);

            if(isPrivateChat) {
                return;
            }

            if (localRender != null) {
                Activity act = getActivity();
                captureScreen(act, localRender, new CaptureData() {
                    @Override
                    public void onCapture(Bitmap bitmap) {
                        if (bitmap != null) {
                            byte[] capturedImage = Utils.bitmapToByteArray(bitmap);
                            parent.uploadHostScreenShot(capturedImage);
                        } else {
                            if (tryCount < 3) {
                                tryHostProcess(tryCount + 1);
                            }
                            CustomLog.d(TAG + CallFragment.this.hashCode(), "callConnected : frameInfo is null");
                        }

                    }
                });
            } else {
                CustomLog.d(TAG + hashCode(), "callConnected : localRender is null");
            }
        }, delay * 1000);

    }

    /**
     * Prefixes for the matching trace in log lines.
     */
    public static final String TAG_ARMATCH = "     ARMATCH ";
    public static final String TAG_ARMATCHDETAIL = "     ARMATCHDETAIL ";

    /**
     * Tears down the current match on the main thread. It stops object detection, forgets the user
     * and clears every pending handler message. It then closes the effect panel and keyboard
     * provider, releases both renderers, and stops and disposes the capturer so the next
     * initRTCComponent creates new ones. STOP_LOADING dismisses the dialog opened by onDisconnect
     * or onPressDisconnect. Finally isRematch is reset. It locks the fragment like callConnected.
     */
    private synchronized void disconnect() {
        CustomLog.d(TAG, TAG_ARMATCHDETAIL + "disconnect : isRematch=" + isRematch);
        stopObjectDetect();
        currentCallNumber = null;
        mUserInfo = null;
        if (mProgressAnimation != null) {
            mProgressAnimation.cancel();
        }

        mHandler.removeMessages(MATCHING_SUCCESS);
        mHandler.removeMessages(WIZARD_ANIMATION_START);
        mHandler.removeCallbacksAndMessages(null);
        // Posted after the purge above, so it survives the purge and hides any overlay animation.
        mHandler.sendEmptyMessage(ANIMATION_STOP);

        if (mView != null) {
            View wizardView = mView.findViewById(R.id.include_wizard_view);
            if (wizardView != null && wizardView.getVisibility() == View.VISIBLE) {
                wizardView.setVisibility(View.GONE);
            }
        }

        if (keyboardHeightProvider != null) {
            keyboardHeightProvider.setKeyboardHeightObserver(null);
            keyboardHeightProvider.close();
            keyboardHeightProvider = null;
        }

        if (mProgressView != null && mProgressView.getVisibility() == View.VISIBLE) {
            mProgressView.setVisibility(View.GONE);
        }

        if (localRender != null) {
            localRender.setVisibility(View.GONE);
            localRender.release();
            localRender = null;
        }

        if (remoteRender != null) {
            CustomLog.e(TAG + hashCode(), "remoteRender release");
            // isRecvFrame is reset so that showUI for the next match shows the spinner until its
            // first frame.
            isRecvFrame = false;
            remoteRender.setVisibility(View.GONE);
            remoteRender.release();
            remoteRender = null;
        }
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            videoCapturer.dispose();
            videoCapturer = null;
        }

        mHandler.sendEmptyMessage(STOP_LOADING);
        isRematch = false;
    }

    private boolean isTranslateChecked;

    /**
     * Resets per-match state for a new connection: isAnimationCancel false lets START_RECV_FRAME
     * run again, translation is off, the avatar shows a placeholder, the disconnect button is
     * enabled and the progress texts are blanked.
     */
    private void prepareConnect() {
        isAnimationCancel = false;
        isTranslateChecked = false;
        mProgressAnimation = null;

        // 입장 프로그래스 초기화
        RadiusImageView progress_profile_img = ((RadiusImageView) mView.findViewById(R.id.progress_profile_img));
        try {
            Glide.with(getContext())
                    .load(R.drawable.img_photo)
                    .dontAnimate()
                    .into(progress_profile_img);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        enableDisconnectBtn();
        initProgressUI();
    }

    /**
     * Set by onDisconnect and cleared by onStartCall. While it is true, handler steps and click
     * handlers for the old match do nothing, and onDisconnect ignores repeated calls.
     */
    private boolean isDisconnecting;
    /**
     * Set when private chat is agreed through either channel. It stops object-detection checks and
     * host screenshots, and onDisconnect clears it.
     */
    private boolean isPrivateChat;

    /**
     * Builds the WebRTC session on the UI thread for the match in currentCallNumber. The renderers
     * are created, then createPeerConnection links the EGL context, the local proxy, the remote
     * sinks and the capturer. A missing renderer, context or params, or any setup error, shows a
     * retry toast and asks the parent to disconnect.
     */
    private void onConnectedToRoomInternal(final AppRTCClient.SignalingParameters params) {
        CustomLog.d(TAG, TAG_ARMATCHDETAIL + "onConnectedToRoomInternal : " + isDisconnecting);
        if (isDisconnecting | currentCallNumber == null) {
            return;
        }
        initRTCComponent();

        try {
            if (rootEglBase == null || localRender == null || remoteRender == null || params == null) {
                throw new IllegalStateException();
            }
            CustomLog.d(TAG, TAG_ARMATCH + "onConnectedToRoomInternal createPeerConnection\n=====");
            peerConnectionClient.createPeerConnection(rootEglBase, localProxyRenderer, remoteRenderers, videoCapturer, params);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showSimpleToast(getContext(), R.string.LN_RETRY);
            CallPagerFragment parentFragment = (CallPagerFragment) getParentFragment();
            parentFragment.disconnectBtnPressed();
            return;
        }


        // The initiator creates an offer. The other side applies the offer it received, answers,
        // and adds any ICE candidates delivered with params.
        if (params.initiator) {
            peerConnectionClient.createOffer();
        } else {
            if (params.offerSdp != null) {
                peerConnectionClient.setRemoteDescription(params.offerSdp);
                peerConnectionClient.createAnswer();
            }
            if (params.iceCandidates != null) {
                for (IceCandidate iceCandidate : params.iceCandidates) {
                    peerConnectionClient.addRemoteIceCandidate(iceCandidate);
                }
            }
        }
    }

    /**
     * Throws IllegalStateException unless the current thread is the main-looper thread behind
     * mHandler. Every caller catches it and only logs, so it only reports the thread in the logs.
     */
    private void checkIfCalledOnValidThread() {
        CustomLog.e(TAG + hashCode(), "checkIfCalledOnValidThread : " + Thread.currentThread().hashCode() + " , "
                + mHandler.getLooper().getThread().hashCode());
        if (Thread.currentThread() != mHandler.getLooper().getThread()) {
            CustomLog.e(TAG + hashCode(), "checkIfCalledOnValidThread false");
            throw new IllegalStateException("CallFragment method is not called on valid thread");
        }
        CustomLog.e(TAG + hashCode(), "checkIfCalledOnValidThread true");
    }

    /**
     * A non-zero height shows the typed-chat box and raises it by that height; 800 px gives a
     * bottom margin of 800. This part is posted to mHandler and checks that the fragment is still
     * attached. A height of 0 hides the box and resets the sent-bubble margin.
     */
    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        Log.i(TAG + hashCode(), "onKeyboardHeightChanged in pixels: " + height);
        if (height != 0) {
            mHandler.post(() -> {
                if (mView == null || getActivity() == null || !isAdded()) {
                    return;
                }
                mView.findViewById(R.id.call_chat_text_container).setVisibility(View.VISIBLE);

                LinearLayout chatParam = (LinearLayout) mView.findViewById(R.id.call_chat_text_container);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) chatParam.getLayoutParams();
                params.bottomMargin = height;
                chatParam.setLayoutParams(params);
            });
        } else {
            if (mView.findViewById(R.id.call_chat_text_container).getVisibility() == View.VISIBLE) {
                mView.findViewById(R.id.call_chat_text_container).setVisibility(View.GONE);
                changeSendChatHeight(0);
            }
        }
    }

    // UserInfo
    private UserInfo mUserInfo;
    /**
     * Call number of the current match, null between matches; the handler guards read null as "no
     * match". setUserInfo and onShowUserInfo set it together with mUserInfo, and disconnect clears
     * it.
     */
    private String currentCallNumber;
    /**
     * The partner's profile image bytes from onUpdateUserProfile. disconnect does not clear them.
     */
    private byte[] currentProfile;
    /**
     * True after pass or disconnect is pressed, and cleared by prepareConnect. It stops the remote
     * first frame from posting START_RECV_FRAME.
     */
    private boolean isAnimationCancel;

    /**
     * Same as onShowUserInfo but without posting SET_PROFILE. userInfo must be non-null.
     */
    public void setUserInfo(UserInfo userInfo) {
        mUserInfo = userInfo;
        currentCallNumber = userInfo.getUserCallNumber();
    }

    /**
     * Read from the preference in onStartCall. The skip button or the blur switch sets it to false
     * for the rest of the call.
     */
    private boolean isBlurEnabled;
    /**
     * True only while the disconnect inside onReMatch runs; disconnect resets it at its end.
     */
    private boolean isRematch;
    /**
     * Set by the remote renderer's first frame and cleared when disconnect releases that renderer.
     */
    private boolean isRecvFrame;

    /**
     * Stores the matched user and posts SET_PROFILE, which draws the preview when the UI is shown
     * and writes the history row.
     */
    @Override
    public void onShowUserInfo(UserInfo userInfo) {
        mUserInfo = userInfo;
        currentCallNumber = userInfo.getUserCallNumber();
        mHandler.sendEmptyMessage(SET_PROFILE);
    }

    /**
     * Starts a new call attempt. It clears isDisconnecting, reloads the blur preference and posts
     * PREPARE_CONNECT. If the parent's warning dialog is still showing, the user is disconnected
     * at once. A NullPointerException, for example from a missing view, is logged.
     */
    @Override
    public void onStartCall() {
        try {
            if (!isAdded()) {
                return;
            }

            CustomLog.d(TAG, TAG_ARMATCHDETAIL + "onStartCall");

            isDisconnecting = false;
            isBlurEnabled = Utils.getSharedPrefBoolean(getString(R.string.pref_blurry_option_enable), true);
            mHandler.sendEmptyMessage(PREPARE_CONNECT);

            if (mParent != null && mParent.mWarningDialog != null) {

                if (mParent.mWarningDialog.isShowing()) {
                    onPressDisconnect();
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the bytes and posts UPDATE_PROFILE, which applies them to whichever match is current
     * when the message runs.
     */
    @Override
    public void onUpdateUserProfile(byte[] profile) {
        currentProfile = profile;
        mHandler.sendEmptyMessage(UPDATE_PROFILE);
    }

    /**
     * Keeps the client for later data-channel and filter calls. Then, on the UI thread, it builds
     * the peer connection and posts MATCHING_SUCCESS 100 ms later. That message is dropped if a
     * disconnect or rematch arrives in the meantime.
     */
    @Override
    public void onConnectedToRoom(final AppRTCClient.SignalingParameters params, PeerConnectionClient peerConnectionClient) {
        if (getActivity() == null) {
            return;
        }
        this.peerConnectionClient = peerConnectionClient;
        getActivity().runOnUiThread(() -> {
            onConnectedToRoomInternal(params);
            mHandler.sendEmptyMessageDelayed(MATCHING_SUCCESS, 100);
        });
    }

    @Override
    public void onShowChat(String chat, String translate) {
        showReceiverChatLayout(chat, translate);
    }


    /**
     * Plays an icon sent by the peer. A negative item_id is ignored. With no custom_file, item_id
     * indexes WizardContents and plays only if in range: with 6 contents index 5 plays and 6 is
     * dropped. A name starting with "like" plays the like animation. Any other name is the file
     * EMOTICON_DIR/CONTENT/<name>.webp, which plays if present and is downloaded and then played
     * if not.
     */
    @Override
    public void onShowIcon(int item_id, String custom_file, String path) {
        if (item_id < 0) {
            return;
        }
        CustomLog.d(TAG + hashCode(), "onShowIcon, " + item_id + " , " + custom_file + " , " + path);
        if (custom_file == null) {
            WizardContentData.WizardContents[] contents = WizardContentData.WizardContents.values();
            if (item_id < 0) {
                return;
            }
            CustomLog.d(TAG + hashCode(), "onShowIcon, " + contents.length + " , " + item_id + " , " + (item_id > contents.length - 1));
            if (item_id <= contents.length - 1) {
                Message msg = new Message();
                msg.what = WIZARD_ANIMATION_START;
                msg.arg1 = 1;        // local Resource --> 1, external file --> 0
                msg.obj = contents[item_id].name();
                mHandler.sendMessage(msg);
            }
        } else if (custom_file.startsWith("like")) {
            try {
                CustomLog.d(TAG + hashCode(), "onShowLike");
                Message msg = new Message();
                msg.what = LIKE_ANIMATION_START;
                mHandler.sendMessage(msg);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            try {
                String orgPath = ItemContentManager.EMOTICON_DIR + File.separator + "CONTENT";
                String fullPath = orgPath + File.separator + custom_file + ".webp";
                CustomLog.d(TAG + hashCode(), "onShowIcon, " + fullPath);
                File file = new File(fullPath);
                // The name is refused if its canonical path leaves the CONTENT folder, for example
                // through a ".." segment.
                if (!isInsideDir(new File(orgPath), file)) {
                    return;
                }

                if (file.exists()) {
                    CustomLog.d(TAG + hashCode(), "onShowIcon, path : " + fullPath);
                    Message msg = new Message();
                    msg.what = WIZARD_ANIMATION_START;
                    msg.obj = fullPath;
                    msg.arg1 = 0;        // local Resource --> 1, external file --> 0
                    mHandler.sendMessage(msg);
                } else {
                    downloadEmoticonItem(custom_file);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The peer's data-channel private-chat message, by msg_type: 0 is a request (accept replies 1,
     * deny replies 2, cancel does nothing); 1 means accepted, so private chat starts and
     * confirming hides the report and private-chat buttons; 2 means rejected. It is ignored
     * without an activity or a current user.
     */
    @Override
    public void onPrivateChat(int msg_type, String custom_file) {
        if (getActivity() == null || mUserInfo == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            String userName = mUserInfo.getUserName();
            if (msg_type == 0) { // request
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.LN_ACCEPT), (dialog, which) -> {
                    acceptDataPrivateChat();
                });
                builder.setNegativeButton(getString(R.string.LN_DENY), (dialog, which) -> {
                    denyDataPrivateChat();
                });
                builder.setNeutralButton(getString(R.string.LN_CANCEL), (dialog, which) -> {
                });
                builder.setMessage(String.format(getString(R.string.LN_RECV_PRIVATE_CHAT), userName) + "\n\n" + getString(R.string.LN_FRIEND_ACCEPT));
                AlertDialog alert = builder.create();
                alert.show();
            } else if (msg_type == 1) { // accept
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.LN_CONFIRM), (dialog, which) -> {
                    mView.findViewById(R.id.report_btn).setVisibility(View.GONE);
                    mView.findViewById(R.id.btn_private_chat).setVisibility(View.GONE);
                });
                builder.setMessage(String.format(getString(R.string.LN_RECV_ACCEPT_PRIVATE_CHAT), userName) + "\n\n" + getString(R.string.LN_START_PRIVATE_CHAT));
                AlertDialog alert = builder.create();
                alert.show();
                isPrivateChat= true;
            } else if (msg_type == 2) { // ignore
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.LN_CONFIRM), (dialog, which) -> {
                });
                builder.setMessage(String.format(getString(R.string.LN_RECV_REJECT_PRIVATE_CHAT), userName) + "\n\n" + getString(R.string.LN_CANCEL_PRIVATE_CHAT));
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Adds gift_type to the stored pref_remain_heart count, so a stored 20 plus 5 becomes 25. Then
     * it plays the animation for gift_name on the UI thread.
     */
    @Override
    public void onReceiveGift(String gift_name, int gift_type) {
        int totalToken = Utils.getSharedPrefInt(getString(R.string.pref_remain_heart), 0) + gift_type;
        Utils.putSharedPrefInt(getString(R.string.pref_remain_heart), totalToken);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> showGiftAnim(gift_name));
        }
    }

    /**
     * Ends the current match and returns to searching. The face-check messages are removed at
     * once. Then, on the UI thread, the blur and UI are hidden, isRematch is set while disconnect
     * clears everything, PREPARE_CONNECT is queued and the search screen is shown, with
     * setRematchText choosing its text. The host also reports the times of the finished call.
     */
    @Override
    public void onReMatch(boolean setRematchText) {
        CustomLog.d(TAG, TAG_ARMATCH + "onReMatch : setRematchText="+setRematchText+" ==============================");

        mHandler.removeMessages(PROCESS_DETECT_FACE);
        mHandler.removeMessages(FACE_DETECTED);
        mHandler.removeMessages(FACE_NOT_DETECTED);

        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                mView.findViewById(R.id.blurry_container).setVisibility(View.GONE);
                mProgressView.setVisibility(View.GONE);
                hideUI();
                isRematch = true;
                disconnect();
                mHandler.sendEmptyMessage(PREPARE_CONNECT);
                showAdvertiseView(setRematchText);
            });
        }

        if (ArgoConstants.amIHost()) {
            sendHostMatchingResult();
        }
    }

    /**
     * Ends the current call only once; further calls return until onStartCall clears
     * isDisconnecting. It removes pending like and face messages and posts HIDE_UI, START_LOADING
     * and STOP_CONNECT in that order. Since the handler runs them in order, disconnect runs after
     * the UI is hidden and the dialog is shown. The host also sends the call times.
     */
    @Override
    public void onDisconnect() {
        CustomLog.d(TAG + hashCode(), "onDisconnect, " + isDisconnecting);
        if (isDisconnecting) {
            return;
        }
        isDisconnecting = true;
        isPrivateChat = false;
        mHandler.removeMessages(SHOW_LIKE_BTN);
        mHandler.removeMessages(PROCESS_DETECT_FACE);
        mHandler.removeMessages(FACE_DETECTED);
        mHandler.removeMessages(FACE_NOT_DETECTED);
        mHandler.sendEmptyMessage(HIDE_UI);
        if (mLoadingDialog != null) {
            mHandler.sendEmptyMessage(START_LOADING);
        }
        disableDisconnectBtn();
        mHandler.sendEmptyMessage(STOP_CONNECT);

        if (ArgoConstants.amIHost()) {
            sendHostMatchingResult();
        }
    }

    /**
     * Posted so the timeout UI runs on the main thread.
     */
    @Override
    public void onTimeout() {
        mHandler.sendEmptyMessage(TIME_OUT);
    }

    @Override
    public void onReportDone() {
        mView.findViewById(R.id.report_btn).setEnabled(true);
    }

    /**
     * Posts the host's call start and end, both as yyyyMMddHHmmss, for this user to the server. It
     * returns if no start was recorded, which also covers a second call after the first one
     * consumed the start. The duration is only logged: a start at 12:00:00 and an end at 12:01:30
     * on the same day gives 90 s.
     */
    private void sendHostMatchingResult() {
        if (currentCallStartTime == null) {
            CustomLog.e(TAG, "sendHostMatchingResult : null - ");
            return;
        }
        Date date = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        String currentEndTime = df.format(date);

        try {
            Date startDate = df.parse(currentCallStartTime);
            long diff = date.getTime() - startDate.getTime();
            CustomLog.e(TAG, "sendHostMatchingResult : " + currentCallStartTime + " - " + currentEndTime + " : " + diff / 1000 + "s");

        } catch (Exception e) {
            e.printStackTrace();
        }

        final RequestParams params = new RequestParams();
        params.put("userCallNumber", ArgoConstants.MY_CALL_NUMBER); // client call number
        params.put("startDate", currentCallStartTime); // yyyyMMddHHmmss
        params.put("endDate", currentEndTime);

        // Cleared before the request is sent, so onReMatch followed by onDisconnect cannot report
        // the same call twice.
        currentCallStartTime = null;

        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                ApiHelper.getInstance().postHostMatchingResult(params, new CallbackHandler(getContext()) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        String postResult = new String(response);
                        CustomLog.e(TAG, "sendHostMatchingResult success --- " + postResult);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                    }

                    // false tells the loopj handler to deliver its callbacks through a looper, not
                    // on the request thread.
                    @Override
                    public boolean getUseSynchronousMode() {
                        return false;
                    }
                });
            });
        }
    }

    private static final int FACE_DETECTED = 1022;
    private static final int FACE_NOT_DETECTED = 1023;
    private static final int PROCESS_DETECT_FACE = 1021;

    /**
     * Runs on the first remote frame and decides whether the partner is blurred. With blur on, the
     * local preview is hidden, the blur container and a blurred snapshot appear and the face loop
     * starts. With blur off, only the snapshot view is hidden.
     */
    private void checkBlur() {
        if (isBlurEnabled) {
            if (localRender != null) {
                localRender.setVisibility(View.GONE);
            }
            mView.findViewById(R.id.blurry_container).setVisibility(View.VISIBLE);
            setUsingBlur(true);
            mHandler.sendEmptyMessage(PROCESS_DETECT_FACE);
        } else {
            setUsingBlur(false);
        }
    }

    /**
     * true captures the next remote frame and shows Utils.fastblur(bitmap, 1, 60) in blurFrame;
     * the capture is skipped without a renderer or during teardown. false hides blurFrame. Both
     * branches need getActivity() to be non-null.
     */
    private void setUsingBlur(boolean value) {
        if (value) {
            if (remoteRender != null && !isDisconnecting && !isRematch) {
                try {
                    CustomLog.d(TAG, "CallFragment detectFace: captureScreen");
                    Activity act = getActivity();
                    captureScreen(act, remoteRender, bitmap -> {
                        if (bitmap != null) {
                            getActivity().runOnUiThread(() -> {
                                // 값이 커질수록 blur 처리를 강하게 해준다.
                                float radius = 1f;
                                int iterations = 60;
                                blurFrame.setImageBitmap(Utils.fastblur(bitmap, radius, iterations));
                                blurFrame.setVisibility(View.VISIBLE);
                            });
                        }

                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            getActivity().runOnUiThread(() -> {
                blurFrame.setVisibility(View.GONE);
            });

        }
    }

    /**
     * 이모티콘 원본 파일 다운로드
     */
    private void downloadEmoticonItem(String path) {
        // Downloads an emoticon file by name and plays it. The saved name comes from the
        // Content-Disposition header: for attachment; filename="7.webp" the text after filename=
        // (9 characters) is kept and quotes and semicolons are removed, giving 7.webp. A name that
        // resolves outside EMOTICON_DIR/CONTENT stops the save. Otherwise the file is written
        // there and WIZARD_ANIMATION_START is sent with its path.
        ApiHelper.getInstance().downloadOriginalItemFile("EMOTICON", path, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String fileName = null;

                for (Header header : headers) {
                    if (header.getName().equals("Content-Disposition")) {
                        String val = header.getValue();
                        fileName = val.substring(val.lastIndexOf("filename=") + 9).replace("\"", "").replace(";", "");
                        CustomLog.v(TAG, "val : " + val + " file Name : " + fileName);
                    }
                }

                String orgPath = ItemContentManager.EMOTICON_DIR + File.separator + "CONTENT";
                if (fileName != null && !isInsideDir(new File(orgPath), new File(orgPath, fileName))) {
                    return;
                }
                Utils.createDirectoryAndSaveFile(responseBody, orgPath, fileName);
                String fullPath = orgPath + File.separator + fileName;
                Message msg = new Message();
                msg.what = WIZARD_ANIMATION_START;
                msg.obj = fullPath;
                msg.arg1 = 0;        // local Resource --> 1, external file --> 0
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Compares canonical paths, which resolve ".." segments and symbolic links, and requires the
     * file's path to start with the directory plus a separator. CONTENT/../x.webp resolves outside
     * and fails, and the trailing separator keeps a sibling folder such as CONTENT2 from matching.
     * An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     *  wizard 탭 컨텐츠
     */
    private int wizardCellHeight;
    private int wizardCellWidth;

    /**
     * Builds the emoticon grid from the EMOTICON items in the database, keeping only items whose
     * thumbnail is on disk. Returns null when none are, and the caller's grid stays empty. A tap
     * needs the ICON level. It sends the item's number and file name, then plays the file from
     * disk or downloads it. Finally it closes the panel, turns swiping back on and shows the local
     * preview again.
     */
    private WizardTabAdapter createEmoticonTab() {

        ArrayList<FilterItemElement> emoticonList = DBHelper.getInstance().getFilterItemElementList("EMOTICON");

        ArrayList<FilterItemElement> downloadList = new ArrayList<>();
        ArrayList<FilterItemElement> onlineList = new ArrayList<>();

        for (FilterItemElement one : emoticonList) {
            String itemID = one.getItemId();
            boolean result = ItemContentManager.getInstance().findThumbnail("EMOTICON", itemID);

            if (result) {
                downloadList.add(one);
            } else {
                onlineList.add(one);
            }
        }

        if (downloadList.isEmpty()) {
            return null;
        }

        String basePath = ItemContentManager.EMOTICON_DIR;
        // Width should be screen width / columns
        WizardTabAdapter.Builder builder = new WizardTabAdapter.Builder(getContext());
        builder.setContentList(downloadList)
                .setBaseDir(basePath)
                .setContentType("EMOTICON")
                .setWidth(wizardCellWidth)
                .setHeight(wizardCellHeight)
                .setOnItemClickListener(new WizardTabAdapter.OnItemClickListener() {
                    @Override
                    public void onItemSelected(View view, int position, String path) {

                        String fullPath = path + ".webp";
                        CustomLog.v(TAG, "content : " + fullPath);

                        if (!peerConnectionClient.isAvailableLevel(PeerConnectionClient.DataChannelParameters.ChannelLevel.ICON)) {
                            dataChannelNotAvailable();
                        } else {
                            // The file name sent is the part of path after the last separator.
                            int itemNum = position + 1;   // 웹피 파일 명은 1 ~ n 까지
                            String customFile = path.substring(path.lastIndexOf(File.separator) + 1);
                            peerConnectionClient.sendIcon(itemNum, customFile);

                            File localfile = new File(fullPath);
                            if (localfile.exists()) {
                                Message msg = new Message();
                                msg.what = WIZARD_ANIMATION_START;
                                msg.obj = fullPath;
                                msg.arg1 = 0;        // local Resource --> 1, external file --> 0
                                mHandler.sendMessage(msg);
                                ((CallPagerFragment) getParentFragment()).setSwipeable(true);
                            } else {
                                downloadEmoticonItem(customFile);
                                ((CallPagerFragment) getParentFragment()).setSwipeable(true);
                            }
                            mView.findViewById(R.id.include_wizard_view).setVisibility(View.GONE);

                            if (localRender != null) {
                                localRender.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onDownloadRequest(View view, int position, String path) {
                        CustomLog.v("WIZARD_TEST", position + " , " + path);
                    }
                });

        return builder.create();
    }

    /*
        NOTE: Filter 목록 리스트 로딩
     */
    private ItemContentManager.FilterType lastFilterType;

    /**
     * Filter grid from ItemContentManager's list; returns null when the list is empty. A tap maps
     * the file name to a FilterType. If it differs from the current one, the highlight is
     * refreshed, the name is saved as lastFilterType and switchFilter applies it. Tapping the
     * active filter again does nothing.
     */
    private WizardTabAdapter createFilterTab() {
        ArrayList<FilterItemElement> elementList = ItemContentManager.getInstance().getFilterList();

        if (elementList.size() == 0) {
            return null;
        }

        WizardTabAdapter.Builder builder = new WizardTabAdapter.Builder(getContext());
        builder.setContentList(elementList)
                .setBaseDir(ItemContentManager.FILTER_DIR)
                .setContentType("FILTER")
                .setWidth(wizardCellWidth)
                .setHeight(wizardCellHeight)
                .setOnItemClickListener(new WizardTabAdapter.OnItemClickListener() {
                    @Override
                    public void onItemSelected(View view, int position, String path) {

                        String customFile = path.substring(path.lastIndexOf(File.separator) + 1);
                        ItemContentManager.FilterType filter = ItemContentManager.getInstance().getFilterTitle(customFile);
                        if (lastFilterType == filter) {
                            return;
                        }

                        CustomLog.v(TAG, "filter : " + filter.name());
                        wizardRecyclerView.getAdapter().notifyDataSetChanged();
                        lastFilterType = filter;
                        Utils.putSharedPrefString("lastFilterType", filter.name());
                        switchFilter(filter);
                    }

                    @Override
                    public void onDownloadRequest(View view, int position, String path) {

                    }
                });

        return builder.create();
    }

    /*
     * NOTE: 페이스 스티커 탭 생성
     */
    private ItemContentManager.FaceStickerType lastFaceStickerType;

    /**
     * Face-sticker grid, built the same way as the filter grid. A new choice is saved as
     * lastFaceStickerType and passed to GPUImageRenderer.setFaceSticker as the file name. Tapping
     * the active sticker again does nothing.
     */
    private WizardTabAdapter createFaceStickerTab() {
        ArrayList<FilterItemElement> elementList = ItemContentManager.getInstance().getFaceStickerList();

        if (elementList.size() == 0) {
            return null;
        }

        WizardTabAdapter.Builder builder = new WizardTabAdapter.Builder(getContext());
        builder.setContentList(elementList)
                .setBaseDir(ItemContentManager.FACE_STICKER_DIR)
                .setContentType("FACE_STICKER")
                .setWidth(wizardCellWidth)
                .setHeight(wizardCellHeight)
                .setOnItemClickListener(new WizardTabAdapter.OnItemClickListener() {
                    @Override
                    public void onItemSelected(View view, int position, String path) {

                        String customFile = path.substring(path.lastIndexOf(File.separator) + 1);
                        ItemContentManager.FaceStickerType faceSticker = ItemContentManager.getInstance().getFaceStickerTitle(customFile);
                        if (lastFaceStickerType == faceSticker) {
                            return;
                        }

                        CustomLog.v(TAG, "faceSticker : " + faceSticker.name());
                        wizardRecyclerView.getAdapter().notifyDataSetChanged();
                        lastFaceStickerType = faceSticker;
                        Utils.putSharedPrefString("lastFaceStickerType", faceSticker.name());
                        GPUImageRenderer.setFaceSticker(customFile);
                    }

                    @Override
                    public void onDownloadRequest(View view, int position, String path) {

                    }
                });

        return builder.create();
    }

    /**
     * Gift grid from GiftContentData. A tap needs the GIFT channel level. If Utils.checkToken
     * rejects the item, a purchase alert opens PurchaseDialog. Otherwise the gift is sent, after a
     * confirmation dialog unless doNotShowAgainGiftTokenAlert is stored as true. Ticking the box
     * before either button stores that flag.
     */
    private WizardTabAdapter createGiftTab() {

        ArrayList<FilterItemElement> elementList = GiftContentData.getGiftList();
        String basePath = ItemContentManager.GIFT_DIR;

        // Width should be screen width / columns
        WizardTabAdapter.Builder builder = new WizardTabAdapter.Builder(getContext());
        builder.setContentList(elementList)
                .setBaseDir(basePath)
                .setContentType("GIFT")
                .setWidth(wizardCellWidth)
                .setHeight(wizardCellHeight)
                .setOnItemClickListener(new WizardTabAdapter.OnItemClickListener() {
                    @Override
                    public void onItemSelected(View view, int position, String path) {
                        CustomLog.v(TAG, "content : " + path);

                        if (!peerConnectionClient.isAvailableLevel(PeerConnectionClient.DataChannelParameters.ChannelLevel.GIFT)) {
                            dataChannelNotAvailable();
                        } else {
                            // The item's title must parse as an int, otherwise Integer.parseInt
                            // throws NumberFormatException. That number goes to Utils.checkToken.
                            int itemNum = Integer.parseInt(elementList.get(position).getTitle());
                            if (!Utils.checkToken(getContext(), itemNum)) {
                                Utils.createPurchaseAlert(getContext(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final CallPagerFragment parentFragment = (CallPagerFragment) CallFragment.this.getParentFragment();
                                        if (parentFragment != null) {
                                            // While the dialog is up, bPauseWithPurchaseDialog
                                            // stops onPause from hiding the call UI. Dismissing
                                            // the dialog clears it.
                                            parentFragment.bPauseWithPurchaseDialog = true;
                                        }

                                        mPurchaseDialog = new PurchaseDialog(CallFragment.this.getContext());
                                        mPurchaseDialog.show();
                                        mPurchaseDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                if (parentFragment != null) {
                                                    parentFragment.bPauseWithPurchaseDialog = false;
                                                }
                                            }
                                        });
                                    }
                                }, null);
                            } else {
                                boolean getShowAgainPref = false;
                                // A missing key counts as false, so the confirmation dialog
                                // appears.
                                if (Utils.containSharedPrefKey("doNotShowAgainGiftTokenAlert")) {
                                    getShowAgainPref = Utils.getSharedPrefBoolean("doNotShowAgainGiftTokenAlert");
                                }
                                if (getShowAgainPref) {
                                    callSendGiftAPI(path);
                                } else {
                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
                                    LayoutInflater inflater = getLayoutInflater();
                                    View dialogView = inflater.inflate(R.layout.dialog_check_alert, null);

                                    final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.dialog_checkbox);

                                    String msg = getString(R.string.LN_CALL_GIFT_GUIDE_OTHER, getString(R.string.LN_GEM));
                                    builder.setMessage(msg);
                                    builder.setView(dialogView);
                                    builder.setPositiveButton(getString(R.string.LN_CALL_GIFT_SEND), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (checkBox.isChecked()) {
                                                Utils.putSharedPrefBoolean("doNotShowAgainGiftTokenAlert", true);       // 다시 이 메시지를 보지 않도록 설정
                                            }
                                            callSendGiftAPI(path);
                                        }
                                    });
                                    builder.setNegativeButton(getString(R.string.LN_CANCEL), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (checkBox.isChecked()) {
                                                Utils.putSharedPrefBoolean("doNotShowAgainGiftTokenAlert", true);       // 다시 이 메시지를 보지 않도록 설정

                                            }
                                            dialog.dismiss();
                                        }
                                    });

                                    android.app.AlertDialog dialog = builder.create();
                                    dialog.show();
                                }
                            }
                        }
                    }

                    @Override
                    public void onDownloadRequest(View view, int position, String path) {
                        CustomLog.v("WIZARD_TEST", position + " , " + path);
                    }
                });

        return builder.create();
    }

    // 선물 보내기
    private void callSendGiftAPI(final String path) {
        // Registers an empty gift listener, sends the gift through GiftTokenManager for the
        // current call number, and plays the gift animation at once without waiting for a result.
        GiftTokenManager.SetGiftListener(giftName -> {
        });
        GiftTokenManager.sendGift(getContext(), peerConnectionClient, currentCallNumber, path);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> showGiftAnim(path));
        }
    }

    /**
     * Puts the page on the search screen before a match: the like button and the UI are hidden, a
     * new ad is requested, the progress graphic is reset and the search screen is shown, with
     * isRematch choosing its text.
     */
    @Override
    public void onPrepareMatching(boolean isRematch) {
        CustomLog.d(TAG, TAG_ARMATCHDETAIL + "onPrepareMatching : setRematchText="+isRematch);

        mHandler.removeMessages(SHOW_LIKE_BTN);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                mView.findViewById(R.id.btn_like).setVisibility(View.GONE);
                mProgressView.setVisibility(View.GONE);
                hideUI();
                requestAd();
                resetAdvertProgress();
                showAdvertiseView(isRematch);
            });
        }
    }

    /**
     * Applies the stored filter to the peer connection. With no stored key, the default is used
     * and stored. An unknown stored name gives NONE. peerConnectionClient must be set.
     */
    private void setLastFilter() {
        lastFilterType = ItemContentManager.FilterType.NONE;

        if (Utils.containSharedPrefKey("lastFilterType")) {
            try {
                lastFilterType = ItemContentManager.FilterType.valueOf(Utils.getSharedPrefString("lastFilterType", ItemContentManager.DefaultFilterType.name()));
            } catch (Exception e) {
                lastFilterType = ItemContentManager.FilterType.NONE;
            }
        } else {
            CustomLog.d(TAG + hashCode(), "setLastFilter Default : " + ItemContentManager.DefaultFilterType.name());
            lastFilterType = ItemContentManager.DefaultFilterType;
            Utils.putSharedPrefString("lastFilterType", ItemContentManager.DefaultFilterType.name());
        }

        switchFilter(lastFilterType);
    }

    /**
     * Works like setLastFilter. The sticker type is converted to the name
     * GPUImageRenderer.setFaceSticker takes.
     */
    private void setLastFaceStickerType() {
        lastFaceStickerType = ItemContentManager.FaceStickerType.NONE;

        if (Utils.containSharedPrefKey("lastFaceStickerType")) {
            try {
                lastFaceStickerType = ItemContentManager.FaceStickerType.valueOf(Utils.getSharedPrefString("lastFaceStickerType", ItemContentManager.FaceStickerType.NONE.name()));
            } catch (Exception e) {
                lastFaceStickerType = ItemContentManager.FaceStickerType.NONE;
            }
        } else {
            CustomLog.d(TAG + hashCode(), "setLastFaceSticker Default : " + ItemContentManager.DefaultFaceStickerType.name());
            lastFaceStickerType = ItemContentManager.DefaultFaceStickerType;
            Utils.putSharedPrefString("lastFaceStickerType", ItemContentManager.DefaultFaceStickerType.name());
        }

        String faceSticker = ItemContentManager.getInstance().convertFaceStickerTypeToName(lastFaceStickerType);
        GPUImageRenderer.setFaceSticker(faceSticker);
    }

    /**
     * Decodes the filter's texture bitmaps and passes them with the type to the peer connection.
     * If decoding runs out of memory, a toast appears and null is passed as the list.
     */
    private void switchFilter(ItemContentManager.FilterType filterType) {
        Log.i("PeerConnectionClient", "::  switchFilter :::::: " + filterType);

        ArrayList<Bitmap> bitmapArray = null;
        try {
            bitmapArray = getBitmap(filterType);
        } catch (OutOfMemoryError e) {
            Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY_MEMORY));
            e.printStackTrace();
        }

        peerConnectionClient.switchFilter(filterType, bitmapArray);
    }

    /**
     * Returns the lookup textures each filter needs, in the order they are added. HUDSON gets
     * three (background, overlay map and its own map), HEFE, BRANNAN and EARLYBIRD five each, and
     * NONE none. Resources come from remoteRender, so the list is empty when it is null. A
     * resource that cannot be decoded adds a null entry.
     */
    private ArrayList<Bitmap> getBitmap(ItemContentManager.FilterType filterType) {
        ArrayList<Bitmap> bitmapArray = new ArrayList<>();
        if (remoteRender == null) {
            return bitmapArray;
        }
        switch (filterType) {
            case NONE:
                break;
            case HEFE:
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.edge_burn));
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.hefe_map));
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.hefe_gradient_map));
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.hefe_soft_light));
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.hefe_metal));
                break;
            case HUDSON:
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.hudson_background));
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.overlay_map));
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.hudson_map));
                break;
            case BRANNAN:
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.brannan_process));
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.brannan_blowout));
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.brannan_contrast));
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.brannan_luma));
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.brannan_screen));
                break;
            case NASHBILLE:
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.nashville_map));
                break;
            case SIERRA:
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.sierra_vignette));
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.overlay_map));
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.sierra_map));
                break;
            case EARLYBIRD:
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.earlybird_curves));
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.earlybird_overlay_map));
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.vignette_map));
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.earlybird_blowout));
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.earlybird_map));
                break;
            case SOFT_ELEGANCE:
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.lookup_soft_elegance_1));
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.lookup_soft_elegance_2));
                break;
            case LOOKUP_MISS_ETIKATE:
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.lookup_miss_etikate));
                break;
            case LOOKUP_AMATORKA:
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.lookup_amatorka));
                break;
            case LOMO:
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.lomo_map));
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.vignette_map));
                break;
            case RISE:
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.blackboard));
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.overlay_map));
                bitmapArray.add(BitmapFactory.decodeResource(remoteRender.getResources(), R.drawable.rise_map));
                break;
        }

        return bitmapArray;
    }

    /**
     * Read once from pref_enable_datachannel_key in onCreateView. It controls whether the panels
     * are built and whether showUI shows the data-channel buttons.
     */
    private boolean dataChannelEnabled;

    /**
     * Adapter for the quick-phrase list; position 0 opens free typing.
     */
    private MatchingChatListAdapter mChatListAdapter;

    /**
     * One-time setup of the inflated view. The ad views and blur option are bound first; then the
     * overlay drawee, loading dialog, gift button and other buttons. hideUI near the end uses all
     * of them, so it must come after. The shared private-chat status is reset at the end.
     */
    private void initComponent() {

        CustomLog.e(TAG + hashCode(), hashCode() + " , initComponent");

        initAdvertiseView();
        initBlurOptionView();
        // A tap on the empty call area closes whichever overlay is open: the phrase list, the
        // typing box with its keyboard, the effect panel or the gift panel. Swiping and the local
        // preview are restored, and the sent-bubble margin is reset.
        mView.setOnClickListener(v -> {
            /*
             * When user touches any other window, the
             * chatting message box disappear.
             */
            View chatTextContainer = mView.findViewById(R.id.chatting_list_container);
            if (chatTextContainer.getVisibility() == View.VISIBLE) {
                chatTextContainer.setVisibility(View.GONE);
            }

            View chatMessageHeader = mView.findViewById(R.id.call_chat_text_container);
            if (chatMessageHeader.getVisibility() == View.VISIBLE) {
                chatMessageHeader.setVisibility(View.GONE);
                EditText edittext = ((EditText) mView.findViewById(R.id.call_chat_edit_text));
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
            }

            View includeWizardView = mView.findViewById(R.id.include_wizard_view);
            if (includeWizardView.getVisibility() == View.VISIBLE) {
                includeWizardView.setVisibility(View.GONE);
                ((CallPagerFragment) getParentFragment()).setSwipeable(true);
                if (localRender != null) {
                    localRender.setVisibility(View.VISIBLE);
                }
            }

            if (giftRecyclerView != null && giftRecyclerView.getVisibility() == View.VISIBLE) {
                giftRecyclerView.setVisibility(View.GONE);
                ((CallPagerFragment) getParentFragment()).setSwipeable(true);
                if (localRender != null) {
                    localRender.setVisibility(View.VISIBLE);
                }
            }
            changeSendChatHeight(0);
        });

        wizardDraweeView = mView.findViewById(R.id.call_content_view);

        // Created here once for the view's lifetime. START_LOADING and STOP_LOADING show and
        // dismiss it.
        mLoadingDialog = new LoadingDialog(getContext());
        mLoadingDialog.setProgressVisibility(false);

        mDisconnectBtn = (ImageView) mView.findViewById(R.id.btn_disconnect);


        mDisconnectBtn.setOnClickListener(v -> {

            CustomLog.v(TAG + hashCode(), "disconnect btn pressed");
            onPressDisconnect();
        });

        mGiftBtn = (ImageView) mView.findViewById(R.id.btn_gift);
        // asGif plays the gift icon as an animation, and DiskCacheStrategy.SOURCE caches its
        // source data.
        Glide.with(getContext())
                .load(R.drawable.icon_gift_btn)
                .asGif()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(mGiftBtn);
        mGiftBtn.setVisibility(View.GONE);
        mGiftBtn.setOnClickListener(v -> {
            if (giftRecyclerView != null) {
                giftRecyclerView.setVisibility(View.VISIBLE);
                ((CallPagerFragment) getParentFragment()).setSwipeable(false);
                if (localRender != null) {
                    localRender.setVisibility(View.GONE);
                }
            }
        });

        // The camera switch goes through MainActivity.onClickCameraChange; its first callback
        // flips the capturer. When the switch is done, mirroring is reset from
        // CURRENT_CAMERA_FACING and the filter and sticker are applied again. Without a capturer a
        // retry toast appears.
        mView.findViewById(R.id.btn_camera_direction).setOnClickListener(v -> {
            ((MainActivity) getActivity()).onClickCameraChange(2, () -> {
                if (videoCapturer == null) {
                    Utils.showSimpleToast(getContext(), R.string.LN_RETRY);
                } else {
                    Utils.switchCameraDirection(videoCapturer, new CameraVideoCapturer.CameraSwitchHandler() {
                        @Override
                        public void onCameraSwitchDone(boolean isFrontCamera) {
                            if (localRender != null) {
                                localRender.setMirror(ArgoConstants.CURRENT_CAMERA_FACING == 1);
                                setLastFilter();
                                setLastFaceStickerType();
                            }
                        }

                        @Override
                        public void onCameraSwitchError(String s) {

                        }
                    });
                }
            }, () -> {
            });
        });

        // The button starts disabled; prepareConnect and callConnected enable it for each call.
        disableDisconnectBtn();

        hideUI();

        mView.findViewById(R.id.swipe_text).setVisibility(View.VISIBLE);
        ((TextView) mView.findViewById(R.id.swipe_text)).setText(getString(R.string.LN_GUIDE_STEP1_YAJA));

        progressBarHided = (ProgressBar) mView.findViewById(R.id.progress_bar_hided);

        ProgressBar progressBarCircularLoopAlways = (ProgressBar) mView.findViewById(R.id.progress_bar_circular_loop_always);

        // Endless linear rotation for the circular bar that always loops.
        Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_circular);
        rotation.setInterpolator(new LinearInterpolator());
        progressBarCircularLoopAlways.startAnimation(rotation);

        String[] items = getResources().getStringArray(R.array.matchingChatList);
        mChatListAdapter = new MatchingChatListAdapter(getContext(), android.R.layout.simple_list_item_1, items);
        ListView list = (ListView) mView.findViewById(R.id.chatting_list);
        list.setAdapter(mChatListAdapter);
        // Handles a phrase tap, which needs the CHAT level. Position 0 opens the typing box with
        // the keyboard. A phrase edited in ChatMessageEditActivity goes through checkTranslate
        // like typed text. Any other phrase uses its string resource. If the partner's language
        // differs from ArgoConstants.LANGUAGE_CODE, the displayed text is sent with the same
        // resource read in the partner's locale as the translation, so no translation request is
        // made.
        list.setOnItemClickListener((adapterView, view, position, id) -> {
            mView.findViewById(R.id.chatting_list_container).setVisibility(View.GONE);

            if (!peerConnectionClient.isAvailableLevel(PeerConnectionClient.DataChannelParameters.ChannelLevel.CHAT)) {
                dataChannelNotAvailable();
            } else if (position == 0) {
                CustomLog.e(TAG + hashCode(), "call_chat_text_container visible");
                mView.findViewById(R.id.call_chat_text_container).setVisibility(View.VISIBLE);
                EditText edittext = ((EditText) mView.findViewById(R.id.call_chat_edit_text));
                edittext.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edittext, InputMethodManager.SHOW_IMPLICIT);
            } else if (ChatMessageEditActivity.isEdited(position)) {     // an edited phrase goes as a typed line
                if (!isDisconnecting && !isRematch && mUserInfo != null) checkTranslate(mChatListAdapter.getItem(position));
                changeSendChatHeight(0);
            } else {
                // getChatId returns -1 for a position without a resource, and then nothing is
                // sent.
                int resId = mChatListAdapter != null ? mChatListAdapter.getChatId(position) : -1;
                if (resId == -1) {
                    return;
                }
                if (!isDisconnecting && !isRematch && mUserInfo != null) {
                    String chat = getString(resId);
                    String translate = "";
                    String userLanguage = mUserInfo.getLanguageCode();

                    if (!ArgoConstants.LANGUAGE_CODE.equals(userLanguage)) {    // translate
                        Resources targetResources = Utils.getLocalizedResources(getContext(), new Locale(userLanguage));
                        chat = mChatListAdapter.getItem(position);
                        translate = targetResources.getString(resId);
                    }

                    if (!chat.trim().equals("")) {
                        peerConnectionClient.sendChat(chat, translate);
                        showSenderChatLayout(chat, translate);
                    }
                }
                changeSendChatHeight(0);
            }
        });

        // The selected state of the view is the translate flag that checkTranslate reads.
        mView.findViewById(R.id.translate_switch).setOnClickListener(v -> {
            v.setSelected(!v.isSelected());
            isTranslateChecked = v.isSelected();
        });

        // Copies the phrases as edited in the settings into the shared items array before the list
        // is shown, then raises the sent bubble by the list container's measured height.
        mView.findViewById(R.id.btn_chat).setOnClickListener(v -> {
            ChatMessageEditActivity.applyEdits(items);      // the phrases as edited in the settings by now
            mChatListAdapter.notifyDataSetChanged();
            mView.findViewById(R.id.chatting_list_container).setVisibility(View.VISIBLE);
            changeSendChatHeight(mView.findViewById(R.id.chatting_list_container).getMeasuredHeight());
        });

        mView.findViewById(R.id.btn_send_message).setOnClickListener(v -> {
            EditText editText = (EditText) mView.findViewById(R.id.call_chat_edit_text);
            String chat = editText.getText().toString();
            if (isDisconnecting || isRematch || mUserInfo == null) {
                return;
            }
            checkTranslate(chat);
        });

        // Chooses the action from the stored relation: RECV approves the partner's request, IGNORE
        // and NOT_FOUND send a new request (with isIgnored true and false), and anything else
        // shows LN_FRIEND_EXIT_FRIEND.
        mView.findViewById(R.id.btn_add_user).setOnClickListener(v -> {
            if (isDisconnecting || isRematch || mUserInfo == null) {
                return;
            }

            int friendRelation = DBHelper.getInstance().getFriendRelation(currentCallNumber);
            if (friendRelation == ArgoConstants.FriendRequestSubType.RECV.ordinal()) {
                addRequestApproval(mUserInfo);
            } else if (friendRelation == ArgoConstants.FriendRequestSubType.IGNORE.ordinal()) {
                addUser(true, mUserInfo);
            } else if (friendRelation == DBHelper.NOT_FOUND) {
                addUser(false, mUserInfo);
            } else {
                Utils.showSimpleToast(getContext(), R.string.LN_FRIEND_EXIT_FRIEND);
            }
        });

        // The button hides after one tap, so it gives one like for each time it is shown.
        mView.findViewById(R.id.btn_like).setOnClickListener(v -> {
            if (isDisconnecting || isRematch || mUserInfo == null) {
                return;
            }
            mView.findViewById(R.id.btn_like).setVisibility(View.GONE);
            likeItUser(mUserInfo);
        });

        mView.findViewById(R.id.btn_private_chat).setOnClickListener(v -> {
            if (isDisconnecting || isRematch || mUserInfo == null) {
                return;
            }
            showRequestPrivateChatDialog();
        });

        // Smack's StringUtils.isNotEmpty rejects a null or empty call number, so no report is made
        // between matches.
        mView.findViewById(R.id.report_btn).setOnClickListener(v -> {
            CustomLog.d(TAG + hashCode(), "pressed report_btn currentCallNumber : " + currentCallNumber);
            if (StringUtils.isNotEmpty(currentCallNumber)) {
                v.setEnabled(false);
                report_user(currentCallNumber);
            }
        });

        // The selected state stands for muted and is passed to the parent.
        mView.findViewById(R.id.speaker_mute_switch).setOnClickListener(v -> {
            v.setSelected(!v.isSelected());
            ((CallPagerFragment) getParentFragment()).setSpeakerMute(v.isSelected());
        });


        // Alpha 102 of 255, about 40% opacity, for both bubble backgrounds.
        Drawable background = getResources().getDrawable(R.drawable.chat_black_64_up);
        background.setAlpha(102);
        mView.findViewById(R.id.call_recv_chat_container).setBackground(background);

        Drawable background_send = getResources().getDrawable(R.drawable.chat_black_64_down);
        background_send.setAlpha(102);
        mView.findViewById(R.id.call_send_chat_container).setBackground(background_send);

        blurFrame = mView.findViewById(R.id.blur_img_view);
        blurFrame.setVisibility(View.GONE);

        // Reset so that onMessage does not act on a private-chat status left over from earlier.
        ArgoConstants.PRIVATE_CHAT_STATUS = -1;
    }

    /**
     * Sets the sent bubble's bottom margin: base alone when speedPadHeight is 0, otherwise base +
     * speedPadHeight − the local video's layout height. With a base of 60 px, a 600 px list and a
     * 300 px preview, the margin is 360 px. The value is written into the existing params object
     * on the UI thread.
     */
    private void changeSendChatHeight(int speedPadHeight) {

        CustomLog.d(TAG + hashCode(), "changeSendChatHeight " + speedPadHeight);
        RelativeLayout.LayoutParams sendChatLp = (RelativeLayout.LayoutParams) mView.findViewById(R.id.call_send_chat_container).getLayoutParams();
        int base = Utils.getDp(20, this.getResources().getDisplayMetrics().density);
        View localVideoView = mView.findViewById(R.id.local_video_view);
        int localVideoHeight = localVideoView.getLayoutParams().height;

        getActivity().runOnUiThread(() -> {
            if (speedPadHeight == 0) {
                sendChatLp.bottomMargin = base;
            } else {
                sendChatLp.bottomMargin = base + speedPadHeight - localVideoHeight;
            }
        });

    }


    /**
     * Sends a typed line. It is translated first when the two languages differ and the translate
     * switch is on. Otherwise it is sent as is with an empty translation. Blank lines are not
     * sent. ArgoConstants.MY_USER_INFO must be set.
     */
    private void checkTranslate(String chat) {
        if (mUserInfo == null) {
            return;
        }
        CustomLog.d(TAG + hashCode(), "checkTranslate " + chat);
        String myLanguage = ArgoConstants.MY_USER_INFO.getLanguageCode();
        String userLanguage = mUserInfo.getLanguageCode();

        if (!(myLanguage.equals(userLanguage)) && isTranslateChecked) {   // need Translate
            translateMessage(chat, userLanguage, myLanguage);
        } else {                                                                                    // no need Translate
            if (!chat.trim().equals("")) {
                peerConnectionClient.sendChat(chat, "");
                showSenderChatLayout(chat, "");
            }
        }
    }

    /**
     * Asks the server to translate chat, passing sourceLang and targetLang as given;
     * checkTranslate passes the partner's language first. The reply is read as
     * data.translations[0].translatedText. On success the untranslated line and the translation
     * are sent together and shown. Parse errors and failures are only logged, and nothing is sent.
     */
    private void translateMessage(final String chat, String sourceLang, String targetLang) {

        ApiHelper.getInstance().translateMessage(chat, sourceLang, targetLang, new CallbackHandler(getContext()) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String result = new String(response);
                try {
                    checkIfCalledOnValidThread();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject data = json.getJSONObject("data");

                    JSONArray resultArray = data.getJSONArray("translations");
                    JSONObject firstTranslation = resultArray.getJSONObject(0);
                    String translate = firstTranslation.getString("translatedText");
                    CustomLog.d(TAG + CallFragment.this.hashCode(), "Translate CALL : " + translate);

                    if (!chat.trim().equals("")) {
                        peerConnectionClient.sendChat(chat, translate);
                        showSenderChatLayout(chat, translate);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                try {
                    checkIfCalledOnValidThread();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 좋아요 처리
     */
    private void likeItUser(final UserInfo userInfo) {

        // Plays the like animation locally at once, tells the peer over the data channel when the
        // ICON level allows, and records the like on the server. On success a known count goes up
        // by one, so "5" becomes "6"; it is saved to the user row if one exists and to the like
        // table. An XMPP like message goes out and LIKE_CHANGED shows the new count. With an
        // unknown count, 1 is displayed and nothing is stored.
        Message msg = new Message();
        msg.what = LIKE_ANIMATION_START;
        mHandler.sendMessage(msg);

        if (peerConnectionClient.isAvailableLevel(PeerConnectionClient.DataChannelParameters.ChannelLevel.ICON)) {
            peerConnectionClient.sendLike();
        }
        ApiHelper.getInstance().likeItUser(userInfo.getUserCallNumber(), new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                CustomLog.v(TAG + CallFragment.this.hashCode(), "likeItUser onSuccess");
                int count = 0;
                if (userInfo.getLikeItCount() != null) {
                    count = Integer.parseInt(userInfo.getLikeItCount());
                    userInfo.setLikeItCount(Integer.toString(count + 1));

                    if (DBHelper.getInstance().isInserted("UserTable", userInfo.getUserCallNumber()) == DBHelper.FOUND) {
                        DBHelper.getInstance().updateUser(userInfo.getUserCallNumber(), userInfo);
                    }

                    LikeItModel model = new LikeItModel();
                    model.setSender(ArgoConstants.MY_CALL_NUMBER);
                    model.setReceiver(userInfo.getUserCallNumber());
                    model.setLikeItCount(count + 1);

                    DBHelper.getInstance().updateUserLikeCount(model);
                }

                ChatXMPP.getInstance().sendLikeItMsg(userInfo.getUserCallNumber());
                Message msg = new Message();
                msg.what = LIKE_CHANGED;
                msg.arg1 = count + 1;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }


    /**
     * Gift button, shown and hidden together with the data-channel buttons. A tap opens the gift
     * panel.
     */
    private ImageView mGiftBtn;

    private PurchaseDialog mPurchaseDialog;
}
