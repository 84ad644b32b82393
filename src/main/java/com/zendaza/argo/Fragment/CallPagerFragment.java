package com.zendaza.argo.Fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Base.BaseFragment;
import com.zendaza.argo.Dialog.ReportDialog;
import com.zendaza.argo.Dialog.WarningDialog;
import com.zendaza.argo.Interface.AppRTCClient;
import com.zendaza.argo.Interface.FragmentLifeCycle;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;
import com.zendaza.argo.WebRTC.AppRTCAudioManager;
import com.zendaza.argo.WebRTC.PeerConnectionClient;
import com.zendaza.argo.WebRTC.WebSocketRTCClient;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

/**
 * Page 3 of the main pager: the random video call. Its own pager shows the PreviewFragment on page
 * 0 and a CallFragment on every further page. Selecting a call page starts matching there, and
 * leaving it ends that page's call: swiping on passes the other user, who searches again; going back
 * to the preview (or the disconnect button) ends the call for both. This fragment owns the matching client,
 * the PeerConnectionClient and the audio, and drives the page in the order CallFragment's guards
 * need: onPrepareMatching (or onReMatch), onStartCall, setUserInfo, onConnectedToRoom, and once the
 * page reports setConnected, onShowUserInfo and onUpdateUserProfile.
 */
public class CallPagerFragment extends BaseFragment implements FragmentLifeCycle {

    private static final String TAG = "CallPagerFragment";

    public interface CallFragmentListener {
        void onPrepareMatching(boolean isRematch);

        void onStartCall();

        void onShowUserInfo(UserInfo userInfo);

        void onUpdateUserProfile(byte[] profile);

        void onConnectedToRoom(AppRTCClient.SignalingParameters params, PeerConnectionClient peerConnectionClient);

        void onShowChat(String chat, String translate);

        void onShowIcon(int itemId, String customFile, String path);

        void onPrivateChat(int msgType, String customFile);

        void onReceiveGift(String giftName, int giftType);

        void onReMatch(boolean setRematchText);

        void onDisconnect();

        void onTimeout();

        void onReportDone();
    }

    /** Checks a frame of the own video for objects that must not be shown. */
    public interface ObjectDetector {
        boolean isBadObject(Bitmap bitmap);
    }

    /** The page pager; swiping is off while a page shows a panel (setSwipeable). */
    public static class SwipePager extends ViewPager {
        private boolean swipeable = true;

        public SwipePager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return swipeable && super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return swipeable && super.onTouchEvent(ev);
        }
    }

    public boolean bPauseWithPurchaseDialog;
    // Set by MainActivity, which makes the pager; CallFragment checks its own video with it during a call.
    public ObjectDetector detector;
    public SwipePager mViewPager;
    public WarningDialog mWarningDialog;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // Pages the adapter holds; the preview (0) is never destroyed, so it always gets its messages.
    private final SparseArray<Fragment> mPages = new SparseArray<>();
    private int mPageCount = 2;
    private int mCurrentPage;

    private String mFilterGender = ArgoConstants.GENDER_ALL;
    private String mFilterRegion = ArgoConstants.REGION_ALL;
    private String mFilterAge = ArgoConstants.AGE_ALL;

    private Session mSession;
    private PeerConnectionClient mPcc;
    private AppRTCAudioManager mAudioManager;
    private ReportDialog mReportDialog;

    private boolean mSpeakerMute;
    private long mCallStartedTimeMs;

    // Host accounts: a screenshot is uploaded on one call in every checkCycle calls, checkTime
    // seconds after the call starts (MainActivity sets both ranges from the host options).
    private int mCheckCycleLow = 1, mCheckCycleHigh = 1, mCheckTimeLow = 1, mCheckTimeHigh = 1;
    private int mCallsUntilScreenShot = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call_pager, container, false);
        mViewPager = view.findViewById(R.id.call_pager_view_pager);
        mViewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new PreviewFragment() : CallFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return mPageCount;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                mPages.put(position, fragment);
                return fragment;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                if (position > 0) {
                    mPages.remove(position);
                    super.destroyItem(container, position, object);
                }
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageChanged(position);
            }
        });

        // A warning still running when the app was closed is shown again for the time left.
        String warningEnd = Utils.getSharedPrefString("WARNING_TIME");
        if (warningEnd != null) {
            long left = (Long.parseLong(warningEnd) - System.currentTimeMillis()) / 1000;
            if (left > 0) showWarningDialog((int) left, false);
        }
        return view;
    }

    private void onPageChanged(int position) {
        CustomLog.d(TAG, "onPageChanged : " + mCurrentPage + " -> " + position);
        if (mCurrentPage == 0) ((FragmentLifeCycle) mPages.get(0)).onPauseFragment();
        else endSession(position > 0);
        mCurrentPage = position;

        if (position == 0) {
            ((FragmentLifeCycle) mPages.get(0)).onResumeFragment();
            return;
        }
        // There is always a page after the current one to swipe to.
        if (position == mPageCount - 1) {
            mViewPager.post(() -> {
                mPageCount++;
                mViewPager.getAdapter().notifyDataSetChanged();
            });
        }
        CallFragment page = (CallFragment) mPages.get(position);
        page.onPrepareMatching(false);
        openSession(page);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!bPauseWithPurchaseDialog) endSession(false);
    }

    @Override
    public void onDestroyView() {
        endSession(false);
        super.onDestroyView();
    }

    // ---- FragmentLifeCycle (main pager page 3), forwarded to the shown page

    @Override
    public void onResumeFragment() {
        Fragment page = mPages.get(mCurrentPage);
        if (page != null) ((FragmentLifeCycle) page).onResumeFragment();
    }

    @Override
    public void onPauseFragment() {
        endSession(false);
        Fragment page = mPages.get(mCurrentPage);
        if (page != null) ((FragmentLifeCycle) page).onPauseFragment();
    }

    @Override
    public void onMessage(FragmentMessage msg, HashMap<String, Object> data) {
        CustomLog.d(TAG, "onMessage : " + msg.name());
        switch (msg) {
            case SET_FILTER:
                mFilterGender = data.get("filterGender").toString();
                mFilterRegion = data.get("filterRegion").toString();
                mFilterAge = data.get("filterAge").toString();
                return;
            case CHANGE_CALL:
            case TELEPHONY_CALL:
                // A direct call or a phone call takes over: the random call ends.
                if (mSession != null) {
                    mSession.page.onMessage(msg, data);
                    endSession(false);
                }
                return;
            case RECEIVE_FRIEND_REQUEST:
            case RECEIVE_PRIVAE_CHAT_REQUEST:
                if (mSession != null && mSession.peerInfo != null) mSession.page.onMessage(msg, data);
                return;
            case RESUME_PREVIEW:
                // The camera belongs to the call pages while one is shown.
                if (mCurrentPage != 0) return;
                break;
        }
        Fragment preview = mPages.get(0);
        if (preview != null) ((FragmentLifeCycle) preview).onMessage(msg, data);
    }

    // ---- members the pages call

    public boolean isMatching() {
        return mSession != null;
    }

    public void setSwipeable(boolean swipeable) {
        mViewPager.swipeable = swipeable;
    }

    public void showWarningDialog(int seconds, boolean save) {
        mWarningDialog = new WarningDialog(getActivity());
        mWarningDialog.setWarningTime(seconds, save);
        mWarningDialog.show();
    }

    public void disconnectBtnPressed() {
        showPreview();
    }

    public void passBtnPressed() {
        rematch(false);
    }

    /** Back to the preview page, which ends the call on the page left. */
    private void showPreview() {
        mViewPager.setCurrentItem(0, false);
    }

    // The progress card (peer shown before connecting) has no step of its own here.
    public void onProgressDone() {
    }

    public void startRecvFrame() {
        mCallStartedTimeMs = System.currentTimeMillis();
        // The remote audio exists now, so the mute switch is applied again.
        setSpeakerMute(mSpeakerMute);
    }

    public void setConnected(String userCallNumber) {
        Session session = mSession;
        if (session == null || !userCallNumber.equals(session.peerCallNumber)) return;
        session.connected = true;
        session.page.onShowUserInfo(session.peerInfo);
        if (session.peerProfile != null) session.page.onUpdateUserProfile(session.peerProfile);
    }

    public void showReportDialog(String userCallNumber, Bitmap capture) {
        CallFragment page = (CallFragment) mPages.get(mCurrentPage);
        mReportDialog = new ReportDialog(getActivity(), userCallNumber, ReportDialog.ReportType.matching, (callNumber, reason) -> {
            mReportDialog.dismiss();
            Utils.showSimpleToast(getContext(), R.string.LN_CALL_REPORT_RESULT, Toast.LENGTH_SHORT);
            reportUser(callNumber, reason, capture);
            // The call with a reported user ends.
            if (mSession != null && callNumber.equals(mSession.peerCallNumber)) rematch(false);
        });
        mReportDialog.setOnDismissListener(dialog -> page.onReportDone());
        mReportDialog.setReportBitmap(capture);
        mReportDialog.show();
        mReportDialog.ready();
    }

    public boolean isSpeakerMute() {
        return mSpeakerMute;
    }

    public void setSpeakerMute(boolean mute) {
        mSpeakerMute = mute;
        if (mSession != null) mPcc.setRemoteAudioEnabled(!mute);
    }

    public boolean checkUploadWithHostScreenShot() {
        if (--mCallsUntilScreenShot > 0) return false;
        resetHostScreenShot();
        return true;
    }

    public long getCallStartedTimeMs() {
        return mCallStartedTimeMs;
    }

    public void uploadHostScreenShot(byte[] jpeg) {
        RequestParams params = new RequestParams();
        params.put("userCallNumber", ArgoConstants.MY_CALL_NUMBER);
        params.put("screenShot", new ByteArrayInputStream(jpeg), "screenshot.jpg", "image/jpeg");
        ApiHelper.getInstance().uploadHostScreenShot(params, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomLog.d(TAG, "uploadHostScreenShot : " + statusCode);
            }
        });
    }

    public void setCheckCycleLow(int v) {
        mCheckCycleLow = v;
    }

    public void setCheckCycleHigh(int v) {
        mCheckCycleHigh = v;
    }

    public int getCheckCycleLow() {
        return mCheckCycleLow;
    }

    public void setCheckTimeLow(int v) {
        mCheckTimeLow = v;
    }

    public void setCheckTimeHigh(int v) {
        mCheckTimeHigh = v;
    }

    public int getCheckTimeLow() {
        return mCheckTimeLow;
    }

    public int getCheckTimeHigh() {
        return mCheckTimeHigh;
    }

    public void resetHostScreenShot() {
        mCallsUntilScreenShot = Utils.getRandomNumber(mCheckCycleLow, mCheckCycleHigh);
    }

    // ---- the matching session of the shown call page

    private void openSession(CallFragment page) {
        mPcc = PeerConnectionClient.getInstance();
        if (CallFragment.rootEglBase == null) CallFragment.rootEglBase = EglBase.create();
        mSession = new Session(page);
        mPcc.createPeerConnectionFactory(getContext(), CallFragment.rootEglBase, makePeerConnectionParams(), mSession);
        mAudioManager = AppRTCAudioManager.create(getContext());
        mAudioManager.start((device, devices) -> CustomLog.d(TAG, "audio device : " + device));
        mSession.client.connectToMatching(mFilterGender, mFilterAge, mFilterRegion);
    }

    /** pass: the other user is skipped and searches again; otherwise the call ends for both. */
    private void closeSession(boolean pass) {
        if (pass) mSession.client.passUser();
        else mSession.client.disconnectFromRoom();
        mSession = null;
        mPcc.close();
        mAudioManager.stop();
    }

    /** Ends the running session and the call on its page. */
    private void endSession(boolean pass) {
        Session session = mSession;
        if (session == null) return;
        closeSession(pass);
        session.page.onDisconnect();
    }

    /** Passes the user of the call and looks for the next one on the same page. */
    private void rematch(boolean showNotMatched) {
        Session session = mSession;
        if (session == null) return;
        closeSession(true);
        session.page.onReMatch(showNotMatched);
        openSession(session.page);
    }

    private PeerConnectionClient.PeerConnectionParameters makePeerConnectionParams() {
        String[] size = getString(R.string.pref_resolution_default).split("[ x]+");
        PeerConnectionClient.DataChannelParameters dataChannel = null;
        if (Utils.getSharedPrefBoolean(getString(R.string.pref_enable_datachannel_key), true)) {
            dataChannel = new PeerConnectionClient.DataChannelParameters(true, -1, -1, "", false, 25);
        }
        return new PeerConnectionClient.PeerConnectionParameters(flag(R.string.pref_videocall_default), false,
                flag(R.string.pref_tracing_default), Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                Integer.parseInt(getString(R.string.pref_fps_default).split("[ x]+")[0]),
                Integer.parseInt(getString(R.string.pref_startvideobitratevalue_default)),
                getString(R.string.pref_videocodec_default), flag(R.string.pref_codec_hw_acceleration_default),
                flag(R.string.pref_capturetotexture_default),
                Integer.parseInt(getString(R.string.pref_startaudiobitratevalue_default)),
                getString(R.string.pref_audiocodec_default), flag(R.string.pref_noaudioprocessing_default),
                flag(R.string.pref_aecdump_default), false, flag(R.string.pref_opensles_default),
                flag(R.string.pref_disable_built_in_aec_default), flag(R.string.pref_disable_built_in_agc_default),
                flag(R.string.pref_disable_built_in_ns_default), false, false, dataChannel);
    }

    private boolean flag(int resId) {
        return Boolean.parseBoolean(getString(resId));
    }

    private void reportUser(String callNumber, String reason, Bitmap capture) {
        if (capture == null) {
            sendReport(callNumber, reason, null);
            return;
        }
        // The picture goes at 720x480, or the report goes without one.
        Utils.resizeImageWithSize(Utils.bitmapToByteArray(capture), 720, 480, new Utils.ImageResizeListener() {
            @Override
            public void onComplete(InputStream jpeg) {
                sendReport(callNumber, reason, jpeg);
            }

            @Override
            public void onFail() {
                sendReport(callNumber, reason, null);
            }
        });
    }

    private void sendReport(String callNumber, String reason, InputStream picture) {
        RequestParams params = new RequestParams();
        params.add("reportCode", reason);
        ApiHelper.getInstance().reportUser(callNumber, params, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                HashMap<String, String> reportList = (HashMap<String, String>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_REPORT_USER_LIST);
                reportList.put(callNumber, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_REPORT_USER_LIST, reportList);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                Utils.showSimpleToast(getContext(), R.string.LN_RETRY);
            }
        }, picture);
    }

    /**
     * One try at a call on one page: searching, then the call with the matched user. Its events come
     * on other threads and are run on the main thread only while it is still the running session.
     */
    private class Session implements AppRTCClient.SignalingEvents, PeerConnectionClient.PeerConnectionEvents {
        final CallFragment page;
        final WebSocketRTCClient client = new WebSocketRTCClient(this, false);
        AppRTCClient.SignalingParameters params;
        String peerCallNumber;
        UserInfo peerInfo;
        byte[] peerProfile;
        boolean connected;

        Session(CallFragment page) {
            this.page = page;
        }

        private void post(Runnable event) {
            mHandler.post(() -> {
                if (mSession == this) event.run();
            });
        }

        @Override
        public void onUserFind(boolean isSuccess, String lastUserCallNumber, String msg) {
            post(() -> {
                if (!isSuccess) {
                    onMatchingTimeout();
                    return;
                }
                // Users reported in the last days (MainActivity keeps 7 of them) are passed.
                HashMap<String, String> reportList = (HashMap<String, String>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_REPORT_USER_LIST);
                if (reportList.containsKey(lastUserCallNumber)) {
                    rematch(false);
                    return;
                }
                peerCallNumber = lastUserCallNumber;
                peerInfo = Utils.parseJsonData(msg, UserInfo.class);
                page.onStartCall();
                page.setUserInfo(peerInfo);
                // The preview only checks the balance for a paid filter: each user it finds is paid here.
                if (!ArgoConstants.GENDER_ALL.equals(mFilterGender)) payFilter(ArgoConstants.USE_TOKEN_TYPE_GENDER);
                if (!ArgoConstants.AGE_ALL.equals(mFilterAge)) payFilter(ArgoConstants.USE_TOKEN_TYPE_AGE);
                ApiHelper.getInstance().userProfileImgDownload(peerCallNumber, new CallbackHandler(getContext()) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        post(() -> {
                            peerProfile = responseBody;
                            if (connected) page.onUpdateUserProfile(responseBody);
                        });
                    }
                });
            });
        }

        /** Unpaid (too few gems, which the app has toasted), the call ends. */
        private void payFilter(String code) {
            ((BaseActivity) getActivity()).useToken(code, paid -> post(() -> {
                onMessage(FragmentMessage.PREVIEW_UPDATE_TOKEN, null);
                if (!paid) showPreview();
            }));
        }

        @Override
        public void onMatchingTimeout() {
            // Nobody was found in time: the page says so and the search goes on.
            post(() -> {
                closeSession(false);
                page.onTimeout();
                openSession(page);
            });
        }

        @Override
        public void onConnectedToRoom(AppRTCClient.SignalingParameters params) {
            post(() -> {
                this.params = params;
                page.onConnectedToRoom(params, mPcc);
            });
        }

        @Override
        public void onRemoteDescription(SessionDescription sdp) {
            post(() -> {
                mPcc.setRemoteDescription(sdp);
                if (!params.initiator) mPcc.createAnswer();
            });
        }

        @Override
        public void onRemoteIceCandidate(IceCandidate candidate) {
            post(() -> mPcc.addRemoteIceCandidate(candidate));
        }

        @Override
        public void onRemoteIceCandidatesRemoved(IceCandidate[] candidates) {
            post(() -> mPcc.removeRemoteIceCandidates(candidates));
        }

        @Override
        public void onLocalDescription(SessionDescription sdp) {
            post(() -> {
                if (params.initiator) client.sendOfferSdp(sdp);
                else client.sendAnswerSdp(sdp);
            });
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            post(() -> client.sendLocalIceCandidate(candidate));
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            post(() -> client.sendLocalIceCandidateRemovals(candidates));
        }

        // The other user ended the call: back to the preview.
        @Override
        public void onChannelClose() {
            post(() -> showPreview());
        }

        // The other user passed: look for the next one.
        @Override
        public void onPassUser() {
            post(() -> rematch(true));
        }

        // The other user's leave or pass comes through the signalling server (which also tells when the
        // other's connection to it drops) and says what follows; the link going down decides nothing.
        @Override
        public void onIceDisconnected() {
        }

        // The signalling or the connection failed: the call ends.

        @Override
        public void onChannelError(String description) {
            fail("onChannelError : " + description);
        }

        @Override
        public void invalideRoom() {
            fail("invalideRoom");
        }

        @Override
        public void onPeerConnectionError(String description, boolean isRestart) {
            fail("onPeerConnectionError : " + description);
        }

        private void fail(String description) {
            CustomLog.e(TAG, description);
            post(() -> {
                showPreview();
                Utils.showSimpleToast(getContext(), R.string.LN_RETRY);
            });
        }

        // Data channel, shown by the page.

        @Override
        public void onShowChat(String message, String translatedMsg) {
            post(() -> page.onShowChat(message, translatedMsg));
        }

        @Override
        public void onShowIcon(int itemId, String customFile, String index) {
            post(() -> page.onShowIcon(itemId, customFile, index));
        }

        @Override
        public void onReceiveGift(String giftName, int heartNum) {
            post(() -> page.onReceiveGift(giftName, heartNum));
        }

        @Override
        public void onPrivateChat(int type, String extraMsg) {
            post(() -> page.onPrivateChat(type, extraMsg));
        }

        // Direct rooms and recommended videos are not part of random matching; the call start is
        // the page's own (MATCHING_SUCCESS).

        @Override
        public void onDirectRoomCallback(String roomID, String offerID, String answerID) {
        }

        @Override
        public void onRecommendVideoList(String extraMsg) {
        }

        @Override
        public void onIceConnected() {
        }

        @Override
        public void onPeerConnectionCreated() {
        }

        @Override
        public void onPeerConnectionClosed() {
        }

        @Override
        public void onPeerConnectionStatsReady(StatsReport[] reports) {
        }
    }
}
