/*
 * Runs one direct video call with one other user, either placing it (caller) or answering it
 * (receiver), over a WebRTC peer connection driven by a WebSocket signaling client. onCreate reads
 * the call's extras and registers listeners for remote cancel, the home key and phone calls. It
 * then checks camera and microphone permission and builds either the ringing caller screen or the
 * receiver's accept screen with a camera preview. startConnect and startCall, followed by the
 * signaling callbacks, exchange SDP and ICE until onIceConnected shows the in-call controls and,
 * for a paying host, starts token charges. Nearly every ending posts STOP_CONNECT to the
 * main-thread handler, whose disconnect runs once, records the call length and releases renderers,
 * audio and the peer connection. During the call the data channel carries chat lines, emoticons,
 * likes and gifts, which play as animations in one shared Fresco view until ANIMATION_STOP hides
 * it.
 */
package com.zendaza.argo.Activity.main;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.animated.base.AbstractAnimatedDrawable;
import com.facebook.imagepipeline.image.ImageInfo;
import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Adapter.MatchingChatListAdapter;
import com.zendaza.argo.Adapter.WizardTabAdapter;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Async.NatHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Chat.ChatXMPP;
import com.zendaza.argo.Dialog.PaymentCallDialog;
import com.zendaza.argo.Dialog.PurchaseDialog;
import com.zendaza.argo.Dialog.ReportDialog;
import com.zendaza.argo.Interface.AppRTCClient;
import com.zendaza.argo.Interface.ProxyRenderer;
import com.zendaza.argo.Manager.DirectCallBridgeManger;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.Model.FilterItemElement;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.LikeItModel;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Others.FlagData;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.Others.GiftContentData;
import com.zendaza.argo.Others.GiftTokenManager;
import com.zendaza.argo.Others.ItemContentManager;
import com.zendaza.argo.Others.RadiusImageView;
import com.zendaza.argo.Others.WizardContentData;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.BroadcastReceiverMgr;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.FrescoUtil;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;
import com.zendaza.argo.Utils.KeyboardHeightObserver;
import com.zendaza.argo.Utils.KeyboardHeightProvider;
import com.zendaza.argo.Utils.Utils;
import com.zendaza.argo.WebRTC.AppRTCAudioManager;
import com.zendaza.argo.WebRTC.PeerConnectionClient;
import com.zendaza.argo.WebRTC.WebSocketRTCClient;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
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
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;

/**
 * Receives the keyboard height callbacks and all signaling and peer-connection events for this
 * call. Callbacks that touch views or the client fields are moved onto the main thread with
 * runOnUiThread or mHandler first, so the fields below are read and written on that thread.
 */
public class DirectCallActivity extends BaseActivity
        implements KeyboardHeightObserver, AppRTCClient.SignalingEvents, PeerConnectionClient.PeerConnectionEvents {
    /**
     * Prefix added to log lines that trace the call setup and payment steps, so they can be
     * filtered together.
     */
    public static final String TAG_ARDIRECT = "ARDIRECT ";

    private static final String TAG = "DIRECTCALL";
    /**
     * The two values expected in the "type" extra. initLayoutWithCallType builds no screen for any
     * other value, and disconnect writes call history only for these two.
     */
    public static final String CALLTYPE_CALLER = "Caller";
    public static final String CALLTYPE_RECIEVER = "Reciever";
    /**
     * Copied from the "type" extra in initComponent and compared against the two constants above
     * throughout the call.
     */
    private String callType;
    /**
     * Public and static, so it keeps the last value written by any instance. Every direct-call
     * message from this screen is addressed to this number, and the report, profile and history
     * code all key on it.
     */
    public static String otherUserCallNumber;
    private UserInfo otherUserInfo;
    /**
     * Static room id: first taken from the "roomId" extra, then replaced by onDirectRoomCallback.
     * The cancel listener and the home-key receiver compare incoming cancels against it.
     */
    public static String roomId;

    /**
     * -1 means no result has been chosen yet, and finish then sets RESULT_DIRECT_END. Paths that
     * pick their own result write it here first so finish keeps it: 2009 when the token cost table
     * is missing, 2002 when a charge fails, and RESULT_DIRECT_RESTART when the call is switched.
     */
    private int mResultCode = -1;
    private PurchaseDialog mPurchaseDialog;
    public boolean alreadyAccepted; //수신측일때만 사용됨
    /**
     * Receiver only: the raw "free" extra. DirectCallBridgeManger.isRecvPaymentCall reads it to
     * decide whether to show the payment icon and whether the host reports the call length.
     */
    public String free;
    /**
     * Caller-only payment inputs read in initComponent. Together with the fee they decide
     * isNeedPayment, and only a host starts the charging timer.
     */
    public boolean isHost;
    public String payDirectCallTokenId;
    /**
     * Token price for payDirectCallTokenId, looked up in the cached cost map. It stays 0 when the
     * id is not in the map, which turns host charging off.
     */
    public int payDirectCallTokenFee;
    public boolean isPaymentWhenVideoRecv;
    /**
     * One-second ticking timer created by startHostPaymentTimer. It is cancelled and cleared in
     * onDestroy.
     */
    private Timer paymentTimer;
    /**
     * Parsed from the "appEventType" extra. postAppEvent sends it once, after the host's first
     * successful charge, and sends nothing when it is null.
     */
    private ArgoConstants.AppEventType mEventType = null;
    /**
     * Number of one-second payment timer ticks between two charges, so a host is charged again
     * about once a minute.
     */
    private final int DIRECT_CALL_PAYMENT_TERM = 60;

    /**
     * Starts as "en" (the language of Locale.US). It is replaced by a non-empty "languageCode"
     * extra and again by the stored profile in initOtherUserUI. It selects the locale of every
     * cancel and request text sent to the other user and is the translation target.
     */
    private String otherLanguageCode = Locale.US.getLanguage();
    private SurfaceViewRenderer localRender;
    private SurfaceViewRenderer remoteRender;
    /**
     * Set only in callConnected. It makes onResume recreate the keyboard provider and lets
     * disconnect record a call length.
     */
    private boolean isConnected;

    private static final int REQUEST_PERMISSION = 901;
    /**
     * Milliseconds from startCall until the timeout task sends a cancel and ends the call, unless
     * ICE connects first.
     */
    private static final int CALL_WAIT_TIME = 30000;
    /**
     * Read once in onCreate from shared preferences, defaulting to true. It gates building the
     * wizard panels and which buttons showUI reveals.
     */
    private boolean dataChannelEnabled;

    /**
     * Message codes handled by mHandler. START_LOADING shows the spinner, STOP_CONNECT runs
     * disconnect, START_RECV_FRAME starts payment, WIZARD_ANIMATION_START and LIKE_ANIMATION_START
     * play animations, and ANIMATION_STOP and HIDE_CHAT_LAYOUT hide overlays.
     */
    private static final int START_LOADING = 1005;
    private static final int START_RECV_FRAME = 1019;
    private static final int STOP_LOADING = 1006;
    private static final int STOP_CONNECT = 1001;
    private static final int HIDE_CHAT_LAYOUT = 1007;
    private static final int WIZARD_ANIMATION_START = 1008;
    private static final int ANIMATION_STOP = 1009;
    private static final int LIKE_ANIMATION_START = 1010;
    private boolean activityRunning; //액티비티 활성화 여부
    /**
     * Adapter of the gift grid. Its bBtnEnable flag is turned off while a gift animation plays and
     * back on by ANIMATION_STOP or hideUI.
     */
    private WizardTabAdapter giftTabAdapter;

    /**
     * One grid reused for the filter, emoticon and face-sticker panels; each tab swaps a new
     * adapter into it.
     */
    private RecyclerView wizardRecyclerView;
    private RecyclerView giftRecyclerView;
    /**
     * Last applied filter and face sticker. Selecting the same one again is ignored, and the names
     * are also kept in shared preferences.
     */
    private ItemContentManager.FilterType lastFilterType;
    private ItemContentManager.FaceStickerType lastFaceStickerType;
    private SimpleDraweeView wizardDraweeView;
    /**
     * The 30-second connect timeout timer created in startCall. callConnected and disconnect
     * cancel it.
     */
    private Timer mTimer;
    private ObjectAnimator mProgressAnimation;
    private ImageView mGiftBtn; //gif 형태로 동작하기때문에 ImageView를 사용함.
    /**
     * Square grid cell size, one quarter of the screen width, shared by every wizard and gift
     * adapter.
     */
    private int wizardCellWidth;
    private int wizardCellHeight;
    /**
     * Decoded from the stored thumbnail for the profile strip and recycled in onDestroy.
     */
    private Bitmap profileBitmap;
    private Vibrator mVibe;
    private ReportDialog mReportDialog;
    /**
     * Bytes of one remote video frame captured when the report button is pressed. They are
     * uploaded for an IMPROPER_VIDEO report.
     */
    private byte[] captureScreenData;
    /**
     * Stored thumbnail bytes of the other user. They are shown in the profile strip and uploaded
     * for an IMPROPER_PHOTO report.
     */
    private byte[] currentProfile;
    private MatchingChatListAdapter mChatListAdapter;
    /**
     * Mirrors the translate switch. initOtherUserUI turns it on by default when the two languages
     * differ and off when they match.
     */
    private boolean isTranslateChecked;
    /**
     * Exists only while the call is connected and the screen is resumed: created in callConnected
     * and onResume, closed in onPause and onDestroy.
     */
    private KeyboardHeightProvider keyboardHeightProvider;
    /**
     * Wraps the home and recent-apps receiver. It is created and registered once in
     * initBroadcastReceiver and unregistered in onDestroy.
     */
    private BroadcastReceiverMgr mBroadcastReceiverMgr = null;



    /**
     * Marks itself as a main sub-activity before super.onCreate runs. It leaves through a posted
     * finish, before any layout is set, when the database or the own user info is missing.
     * initComponent may already start the permission flow and the call screen, so the wizard grid
     * is built after it. All in-call controls start hidden until showUI reveals them when ICE
     * connects.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isMainSubActivity = true;
        super.onCreate(savedInstanceState);

        if( DBHelper.getInstance() == null || ArgoConstants.MY_USER_INFO == null ){
            // Posted instead of called so that finish runs after onCreate has returned.
            mHandler.post(this::finish);
            return;
        }

        // Set up before setContentView, because the layout inflates SimpleDraweeView instances,
        // which need Fresco initialised first.
        Fresco.initialize(this);
        setContentView(R.layout.activity_direct_call);

        initParentView();
        initComponent();
        initBroadcastReceiver();
        initCallStateReceiver();

        // A missing preference counts as enabled; makePeerConnectionParams reads the same key to
        // build the data channel settings.
        dataChannelEnabled = Utils.getSharedPrefBoolean(getString(R.string.pref_enable_datachannel_key), true);
        if( dataChannelEnabled )
            initWizardView();

        // Hidden while ringing. showUI turns the call controls back on, and no method here ever
        // makes the add-user, like, private-chat or report buttons visible.
        findViewById(R.id.btn_add_user).setVisibility(View.GONE);
        findViewById(R.id.btn_like).setVisibility(View.GONE);
        findViewById(R.id.btn_private_chat).setVisibility(View.GONE);
        findViewById(R.id.speaker_mute_switch).setVisibility(View.GONE);
        findViewById(R.id.report_btn).setVisibility(View.GONE);
        findViewById(R.id.btn_disconnect).setVisibility(View.GONE);
        findViewById(R.id.btn_chat).setVisibility(View.GONE);
        findViewById(R.id.btn_emoticon).setVisibility(View.GONE);
        findViewById(R.id.btn_wizard).setVisibility(View.GONE);
        findViewById(R.id.btn_sticker).setVisibility(View.GONE);
        findViewById(R.id.btn_gift).setVisibility(View.GONE);
        findViewById(R.id.btn_camera_direction).setVisibility(View.GONE);
    }

    /**
     * Handles the answer to the camera and microphone request made in initComponent. permissions
     * and grantResults are parallel arrays, and each denied entry shows its own toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            boolean cancelFlag = true;
            // One denied entry is enough to clear cancelFlag. With both denied, two toasts appear.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (permissions[i].equals(Manifest.permission.CAMERA)) {
                        Utils.showSimpleToast(this, R.string.LN_CALL_AUTH_CAM);
                    } else if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                        Utils.showSimpleToast(this, R.string.LN_CALL_AUTH_MIC);
                    }
                    cancelFlag = false;
                }
            }
            // The layout and connection start only when every requested permission was granted.
            // Any denial ends the call: in the rationale check, or here when both have a rationale.
            if( cancelFlag ){
                initLayoutWithCallType();
            }else if( !checkPermissionRationale(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}) ){
                mHandler.sendEmptyMessage(START_LOADING);
                mHandler.sendEmptyMessage(STOP_CONNECT);
            }
        }
    }

    /**
     * Removes the observer before closing, so a late height callback cannot reach a closed
     * provider. onResume creates a new provider if the call is connected.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (keyboardHeightProvider != null) {
            keyboardHeightProvider.setKeyboardHeightObserver(null);
            keyboardHeightProvider.close();
            keyboardHeightProvider = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause closed the keyboard provider; a connected call gets it back.
        if (isConnected) {
            keyboardHeightProvider = new KeyboardHeightProvider(this);
            keyboardHeightProvider.setKeyboardHeightObserver(this);
            keyboardHeightProvider.start();
        }
        // Nothing more is restored when the user is no longer logged in.
        if(!ArgoConstants.getArgoStateMgr().isLogin()) return;

        // The home-key receiver stopped the video source and cleared activityRunning; coming back
        // restarts the source when a client exists.
        if(isHomeKeyPressed) {
            activityRunning = true;

            if(peerConnectionClient != null)
                peerConnectionClient.startVideoSource();
        }
    }

    /**
     * Removes the bridge listener first, so cancel, reject and change-call events stop reaching
     * this screen once it is closing.
     */
    @Override
    public void finish() {
        DirectCallBridgeManger.removeDirectListener();
        // Only the default result is written here. A result chosen earlier (2009, 2002,
        // RESULT_DIRECT_RESTART) is left as it is.
        if( mResultCode == -1 ){
            mResultCode = RESULT_DIRECT_END;
            setResult(RESULT_DIRECT_END);
        }

        super.finish();
    }

    /**
     * Releases what onCreate and the call set up: the phone-state listener (an
     * IllegalStateException is only logged), the payment timer, the keyboard provider, every
     * pending handler message, the profile bitmap, the vibration and the home-key receiver.
     * Renderers, audio and the peer connection are released by disconnect, not here.
     */
    @Override
    public void onDestroy() {
        CustomLog.e(TAG, "onDestroy , " + roomId);
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        try {
            telMgr.listen(phoneCallCheckListener, PhoneStateListener.LISTEN_NONE);
        }catch (IllegalStateException e){
            CustomLog.e("ARGO", "TelephonyManager listen " + e);
        }
        if( paymentTimer != null ){
            paymentTimer.cancel();
            paymentTimer = null;
        }
        if (keyboardHeightProvider != null) {
            keyboardHeightProvider.close();
            keyboardHeightProvider = null;
        }
        // Clearing every message and runnable also drops a delayed startConnect, a camera retry
        // and any pending STOP_CONNECT, so none of them runs after destroy.
        mHandler.removeCallbacksAndMessages(null);
        if( profileBitmap != null )
        profileBitmap.recycle();

        if( mVibe != null ){
            mVibe.cancel();
        }
        if( mBroadcastReceiverMgr != null ){
            mBroadcastReceiverMgr.unregister();
            mBroadcastReceiverMgr = null;
        }
        super.onDestroy();
    }

    /**
     * Handles a new launch while this screen is on top. When both userCallNumber and msg are
     * non-blank, a chat-type message opens a friend-request prompt and a direct-call message
     * offers to switch to the new call. Other types are ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if( intent != null && intent.getStringExtra("userCallNumber") != null && intent.getStringExtra("userCallNumber").trim().length() != 0) {
            if( intent != null && intent.getStringExtra("msg") != null && intent.getStringExtra("msg").trim().length() != 0  ) {
                int messageType = intent.getIntExtra("type", -1);
                String msg = intent.getStringExtra("msg");

                if( messageType == MESSAGE_CHAT ){
                    // The requester is read from the local database by call number and handed to
                    // the prompt.
                    UserInfo user = DBHelper.getInstance().getUser(intent.getStringExtra("userCallNumber"));
                    showFriendRequestDialog(user, msg);
                }else if( messageType == MESSAGE_DIRECT_CALL ){
                    showNewCallRequestDialog(msg, intent.getStringExtra("free"));
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onKeyboardHeightChanged(final int keyboardHeight, int orientation) {
        // A non-zero height means the keyboard is up: the typed-chat row is shown and given a
        // bottom margin equal to the height, so an 800 px keyboard gives an 800 px margin. A zero
        // height hides the row only if it was visible and resets the sent-bubble margin.
        Log.i(TAG, "onKeyboardHeightChanged in pixels: " + keyboardHeight);

        if (keyboardHeight != 0) {
            //show
            mHandler.post(() -> {
                // Posted, with a guard, because the provider can report after the activity has
                // started finishing.
                if (isFinishing() || isDestroyed())
                    return;
                findViewById(R.id.call_chat_text_container).setVisibility(View.VISIBLE);
                LinearLayout layout = findViewById(R.id.call_chat_text_container);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                params.bottomMargin = keyboardHeight;
                layout.setLayoutParams(params);
            });
        } else {
            //hide
            if(findViewById(R.id.call_chat_text_container).getVisibility() == View.VISIBLE){
                findViewById(R.id.call_chat_text_container).setVisibility(View.GONE);
                changeSendChatHeight(0);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    private boolean checkPermissionRationale(String[] permissions) {
        // Walks the permissions in order. At the first one for which the system would show no
        // rationale (never asked, or denied for good), it toasts, ends the call and returns true.
        // It returns false only when every listed permission still has a rationale.
        for (String permission : permissions) {
            // A permission that still has a rationale needs nothing here, so the loop goes on to
            // the next one.
            if (ActivityCompat.shouldShowRequestPermissionRationale(DirectCallActivity.this, permission)) {
            } else {
                if (permission.equals(Manifest.permission.CAMERA)) {
                    Utils.showSimpleToast(this, R.string.LN_CALL_AUTH_CAM);
                }
                if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                    Utils.showSimpleToast(this, R.string.LN_CALL_AUTH_MIC);
                }
                mHandler.sendEmptyMessage(START_LOADING);
                mHandler.sendEmptyMessage(STOP_CONNECT);
                return true;
            }
        }
        return false;
    }
    ////////////////////////////////////////////////////////////////////////////////////////

    private String[] checkPermission() {
        // Lists the call permissions not yet granted, camera first, then audio. For example, only
        // the microphone missing gives {RECORD_AUDIO}. An empty array lets the call screen be
        // built at once.
        int selfPermissionCamera = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int selfPermissionRecord = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        ArrayList<String> array = new ArrayList<>();
        if (selfPermissionCamera == PackageManager.PERMISSION_DENIED) {
            array.add(Manifest.permission.CAMERA);
        }
        if (selfPermissionRecord == PackageManager.PERMISSION_DENIED) {
            array.add(Manifest.permission.RECORD_AUDIO);
        }

        String[] permissionResult = new String[array.size()];
        array.toArray(permissionResult);
        return permissionResult;
    }

    //Vibrate Phone when receiving direct call
    private void startViberate() {
        // Vibrates only in vibrate or normal ringer mode, so a silent phone stays still. The
        // pattern {0, 1000, 1000} with repeat index 0 starts at once, buzzes for 1 s, pauses for 1
        // s and loops until mVibe.cancel() in the accept click or in onDestroy.
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int rm = audio.getRingerMode();
        if (rm == AudioManager.RINGER_MODE_VIBRATE || rm == AudioManager.RINGER_MODE_NORMAL) {
            long[] pattern = {0, 1000, 1000};
            mVibe.vibrate(pattern, 0);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    PhoneStateListener phoneCallCheckListener = new PhoneStateListener() {
        // Registered in initCallStateReceiver and removed in onDestroy. Only a regular phone call
        // going off-hook ends this video call; idle and ringing are just logged, so an incoming
        // ring alone leaves the call running.
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if( state == TelephonyManager.CALL_STATE_IDLE ){
                CustomLog.e("ARGO", "CALL STATE : CALL_STATE_IDLE");
            }else if( state == TelephonyManager.CALL_STATE_RINGING ){
                CustomLog.e("ARGO", "CALL STATE : CALL_STATE_RINGING");
            }else if( state == TelephonyManager.CALL_STATE_OFFHOOK ){
                CustomLog.e("ARGO", "CALL STATE : CALL_STATE_OFFHOOK");
                mHandler.sendEmptyMessageDelayed(STOP_CONNECT, 0);
            }
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////

    private void changeSendChatHeight(int keyboardHeight){
        // Computes the bottom margin of the sent-chat bubble. It is 20 dp through getDp when the
        // height is 0; otherwise it is 20 dp plus the height minus the local video view's layout
        // height. At density 2 with a height of 800 and a 300 px local view: 40 + 800 - 300 = 540.
        // The value is written into the container's layout params on the UI thread.
        CustomLog.d(TAG, "changeSendChatHeight " + keyboardHeight);
        View container = findViewById(R.id.call_send_chat_container);
        RelativeLayout.LayoutParams containerLp= (RelativeLayout.LayoutParams) container.getLayoutParams();

        int keyboardMargin = 20;
        int keyboardMarginToDp = getDp(keyboardMargin);
        int localVideoHeight = findViewById(R.id.local_video_view).getLayoutParams().height;
        runOnUiThread(()->{
            if(keyboardHeight == 0)
                containerLp.bottomMargin = keyboardMarginToDp;
            else
                containerLp.bottomMargin = keyboardMarginToDp + keyboardHeight - localVideoHeight;
        });
    }

    ////////////////////////////////////////////////////////////////////////////////////////

    private BroadcastReceiver makeBroadcastReceiver() {
        // Builds a receiver for the close-system-dialogs broadcast, which Android sends with
        // reason "homekey" or "recentapps" when the user leaves by those keys. Either reason ends
        // the call: the video source stops, a cancel text in the other user's language is sent for
        // this room, and STOP_CONNECT is posted. isHomeKeyPressed makes this happen once, even if
        // both broadcasts arrive.
        return new BroadcastReceiver() {
            final String SYSTEM_DIALOG_REASON_KEY = "reason";
            final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
            final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

            @Override
            public void onReceive(Context context, Intent intent) {
                // A null intent or a missing reason is ignored, so other close-dialog broadcasts
                // leave the call alone.
                if (intent == null)
                    return;
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                    if (reason == null)
                        return;

                    CustomLog.e(TAG, "receive action:" + action + ",reason:" + reason);
                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY) ||  reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                        if(!isHomeKeyPressed) {
                            // HOME button pressed
                            isHomeKeyPressed = true;
                            CustomLog.e(TAG, "HomeKeyPressed");

                            activityRunning = false;

                            if (peerConnectionClient != null) peerConnectionClient.stopVideoSource();
                            Resources resources = Utils.getLocalizedResources(DirectCallActivity.this, new Locale(otherLanguageCode));
                            String pmsg = resources.getString(R.string.LN_FRIEND_DIRECTCALL_CANCEL);
                            sendDirectCallMessage(ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_CANCEL.ordinal(), DirectCallActivity.roomId, pmsg);
                            mHandler.sendEmptyMessage(STOP_CONNECT);
                        }
                    }
                }
            }
        };
    }

    /**
     * The manager is created once and registered here. onDestroy unregisters it and clears the
     * field.
     */
    private void initBroadcastReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        if( mBroadcastReceiverMgr == null )
            mBroadcastReceiverMgr = new BroadcastReceiverMgr(this, makeBroadcastReceiver(), filter);
        mBroadcastReceiverMgr.register();
    }

    /**
     * Starts listening for phone call state. An IllegalStateException from listen is only logged,
     * and the call then runs without the off-hook handling.
     */
    private void initCallStateReceiver(){
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        try {
            telMgr.listen(phoneCallCheckListener, PhoneStateListener.LISTEN_CALL_STATE);
        }catch (IllegalStateException e){
            CustomLog.e("ARGO", "TelephonyManager listen " + e);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////


    private void initParentView() {
        // Sets the status bar colour and marks the window FLAG_SECURE, which keeps its content out
        // of screenshots and non-secure displays. It also makes a tap on the background close
        // every open overlay.
        setStatusBarColor(getResources().getColor(R.color.statusbar_color_1));

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        //키보드가 올라와도 레이아웃을 조정하지 않음
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // One tap on the background closes the quick chat list, the typed-chat row with its
        // keyboard, the wizard panel and the gift grid. Closing the gift grid shows the local
        // preview again, because opening the grid hid it.
        findViewById(R.id.parent_view).setOnClickListener((v) -> {
            View chattingListContainer = findViewById(R.id.chatting_list_container);
            if (chattingListContainer.getVisibility() == View.VISIBLE) {
                chattingListContainer.setVisibility(View.GONE);
            }
            View chatContainer = findViewById(R.id.call_chat_text_container);
            if (chatContainer.getVisibility() == View.VISIBLE) {
                chatContainer.setVisibility(View.GONE);

                EditText editText = findViewById(R.id.call_chat_edit_text);
                InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
            View wizardView = findViewById(R.id.include_wizard_view);
            if( wizardView.getVisibility() == View.VISIBLE ){
                wizardView.setVisibility(View.GONE);
            }

            if( giftRecyclerView != null && giftRecyclerView.getVisibility() == View.VISIBLE ){
                giftRecyclerView.setVisibility(View.GONE);
                if( localRender != null )
                localRender.setVisibility(View.VISIBLE);
            }

            // Whatever was closed, the sent bubble goes back to its resting margin.
            changeSendChatHeight(0);
        });
    }

    /**
     * Reads the call extras, consumes an early cancel, checks the block list and registers the
     * bridge listener. It then creates the renderers, wires every button and finally starts the
     * permission check that leads to initLayoutWithCallType. A caller without the token cost table
     * in DataCash leaves with result 2009, and its return skips all of the rest, including the
     * listener registration.
     */
    private void initComponent() {
        CustomLog.e(TAG, "initComponent");

        // These static fields are overwritten by every launch of this screen.
        callType = getIntent().getStringExtra("type");
        otherUserCallNumber = getIntent().getStringExtra("userCallNumber");
        roomId = getIntent().getStringExtra("roomId");

        if (getIntent().hasExtra("languageCode")) {
            String languageCode = getIntent().getStringExtra("languageCode");
            if (StringUtils.isNotEmpty(languageCode)) {
                otherLanguageCode = languageCode;
            }
        }
        // valueOf needs the extra to be the exact name of an AppEventType constant; an empty or
        // missing extra leaves mEventType null.
        if( StringUtils.isNotEmpty(getIntent().getStringExtra("appEventType")) ){
            mEventType = ArgoConstants.AppEventType.valueOf(getIntent().getStringExtra("appEventType"));
        }

        // Caller-only settings: the host flag, the token id to charge and the pay-on-receive flag.
        // The fee is looked up from the cached token cost map and stays 0 when the id is absent.
        if (CALLTYPE_CALLER.equals(callType)) {
            isHost = getIntent().getBooleanExtra("isHost", false);
            payDirectCallTokenId = getIntent().getStringExtra("payDirectCallTokenId");
            isPaymentWhenVideoRecv = getIntent().getBooleanExtra("isPaymentWhenVideoRecv", false);

            HashMap<String, Integer> tokenCost = (HashMap<String, Integer>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_TOKEN_COST);
            if (tokenCost == null) {
                mResultCode = 2009;
                setResult(2009);
                finishOnError(0);
                return;
            } else {
                if (tokenCost.containsKey(payDirectCallTokenId)) {
                    payDirectCallTokenFee = tokenCost.get(payDirectCallTokenId);
                }
            }
        } else {
            // The receiver skips the accept screen only when "alreadyAccept" is exactly "1".
            free = getIntent().getStringExtra("free");
            alreadyAccepted = "1".equals(getIntent().getStringExtra("alreadyAccept"));
        }

        CustomLog.e(TAG, "init, roomId : " + roomId);
        // A cancel that arrived before this screen opened is cached under "DirectCallCancel". It
        // is consumed here whatever room it names, and it closes the screen only when it matches
        // this room or no room id was given.
        if (DataCash.getInstance().isDataInserted("DirectCallCancel")) {
            //이미 취소된 방이면 바로 종료
            String cancelRoomId = (String) DataCash.getInstance().getAndRemove("DirectCallCancel");
            if( roomId == null || roomId.equals(cancelRoomId) ){
                mHandler.sendEmptyMessage(START_LOADING);
                mHandler.post(this::finish);
            }
        }

        /**
         * 차단 여부 체크.
         */
        int res = DBHelper.getInstance().isInserted("BeCutoutTable", otherUserCallNumber);
        // isBeCutout stops a caller from sending the request message in onDirectRoomCallback. The
        // screen itself still goes through its normal setup.
        if( res != DBHelper.NOT_FOUND){
            isBeCutout = true;
        }

        // Registers this screen's reactions to call events that arrive through
        // DirectCallBridgeManger; finish removes the listener. onReject ends the call, and
        // onChangeCall shows the spinner and hands over to changeCall.
        DirectCallBridgeManger.addDirectListener(new DirectCallListener() {
            @Override
            public void onReject() {
                mHandler.sendEmptyMessage(START_LOADING);
                mHandler.sendEmptyMessageDelayed(STOP_CONNECT, 0);
            }

            @Override
            public void onChangeCall() {
                mHandler.sendEmptyMessage(START_LOADING);
                changeCall();
            }

            @Override
            public void onCancel( String cancelRoomId ) {
                // Only a cancel for this room, or any cancel while no room is known, closes the
                // screen. The preview camera is released first so the device is free before
                // STOP_CONNECT ends the call and finishes.
                if( DirectCallActivity.roomId == null || roomId.equals(cancelRoomId) ) {
                    // The preview camera is released before STOP_CONNECT, and disconnect later
                    // releases the WebRTC side.
                    mHandler.sendEmptyMessage(START_LOADING);
                    releaseCamera();
                    mHandler.sendEmptyMessage(STOP_CONNECT);
                }
            }
        });

        // Cleared so that the first STOP_CONNECT of this instance runs disconnect in full.
        isDisconnecting = false;
        // Renderers and connection parameters are built now, before the call-type layout can
        // trigger startConnect.
        initRTCComponnet();
        wizardDraweeView = findViewById(R.id.call_content_view);

        // The selected state means muted. setSpeakerMute turns off remote audio on the peer
        // connection when one exists.
        findViewById(R.id.speaker_mute_switch).setOnClickListener((v) -> {
            v.setSelected(!v.isSelected());
            setSpeakerMute(v.isSelected());
        });
        findViewById(R.id.btn_disconnect).setOnClickListener((v) -> {
            mHandler.sendEmptyMessage(START_LOADING);
            mHandler.sendEmptyMessage(STOP_CONNECT);
        });

        // isReporting blocks a second report until the upload ends or fails. The dialog opens only
        // after one remote frame has been captured, and a press with no remote renderer does not
        // open it.
        findViewById(R.id.report_btn).setOnClickListener(v -> {
            if (!isReporting) {
                isReporting = true;
                if( remoteRender != null )
                captureScreen(DirectCallActivity.this, remoteRender, bitmap -> {
                    captureScreenData = Utils.bitmapToByteArray(bitmap);
                    showReportDialog();
                });
            }
        });

        mGiftBtn = findViewById(R.id.btn_gift);
        // Loaded with Glide as an animated GIF from the drawable, caching source data on disk;
        // showUI makes the button visible later.
        Glide.with(this).load(R.drawable.icon_gift_btn).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mGiftBtn);
        mGiftBtn.setVisibility(View.GONE);
        // Opening the gift grid hides the local preview to make room for it; a background tap
        // reverses both.
        mGiftBtn.setOnClickListener((v) -> {
            if( giftRecyclerView != null ){
                giftRecyclerView.setVisibility(View.VISIBLE);
                if( localRender != null )
                localRender.setVisibility(View.GONE);
            }
        });

        // After a switch the local view is mirrored only for the front camera, and the saved
        // filter and face sticker are applied again to the new camera. Without a capturer, only a
        // retry toast appears.
        findViewById(R.id.btn_camera_direction).setOnClickListener((v) -> {
            onClickCameraChange(2, ()->{
                if( videoCapturer == null ){
                    Utils.showSimpleToast(getBaseContext(), R.string.LN_RETRY);
                }else{
                    Utils.switchCameraDirection(videoCapturer, new CameraVideoCapturer.CameraSwitchHandler() {
                        @Override
                        public void onCameraSwitchDone(boolean cameraSwitchSuccessful) {
                            if (localRender != null) {
                                localRender.setMirror(ArgoConstants.CURRENT_CAMERA_FACING == Camera.CameraInfo.CAMERA_FACING_FRONT);
                                setLastFilter();
                                setLastFaceStickerType();
                            }

                        }

                        @Override
                        public void onCameraSwitchError(String errorDescription) {

                        }
                    });
                }
            }, ()->{

            });
        });

        initOtherUserProfile();

        // Flips the translate flag that checkTranslate reads for typed and edited lines.
        findViewById(R.id.translate_switch).setOnClickListener((v) -> {
            v.setSelected(!v.isSelected());
            isTranslateChecked = v.isSelected();
        });

        // Opens the quick chat list and raises the sent bubble by the list's measured height.
        findViewById(R.id.btn_chat).setOnClickListener((v) -> {
            findViewById(R.id.chatting_list_container).setVisibility(View.VISIBLE);

            int listContainerHeight = findViewById(R.id.chatting_list_container).getMeasuredHeight();
            changeSendChatHeight(listContainerHeight);
        });

        // The typed text goes through checkTranslate, which either sends it as is or first asks
        // for a translation.
        findViewById(R.id.btn_send_message).setOnClickListener((v) -> {
            String message = ((EditText) findViewById(R.id.call_chat_edit_text)).getText().toString();
            checkTranslate(message);
        });

        // Runtime permissions exist from Android 6.0 (M); below it both are granted at install and
        // the screen is built at once. From M on, a missing permission defers the build to
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissionResult = checkPermission();
            if( permissionResult.length != 0 ){
                requestPermissions(permissionResult, REQUEST_PERMISSION);
            }else{
                initLayoutWithCallType();
            }
        } else {
            initLayoutWithCallType();
        }

        // The alpha is computed in integers: 255 * 40 / 100 = 102, about 40 % opacity for both
        // chat bubble backgrounds.
        Drawable drawRecv = getResources().getDrawable(R.drawable.chat_black_64_up);
        drawRecv.setAlpha(255 * 40 / 100);
        findViewById(R.id.call_recv_chat_container).setBackground(drawRecv);
        Drawable drawSend = getResources().getDrawable(R.drawable.chat_black_64_down);
        drawSend.setAlpha(255 * 40 / 100);
        findViewById(R.id.call_send_chat_container).setBackground(drawSend);
    }

    /**
     * Hides the profile strip until the other user's data is known. A stored friend fills it at
     * once. Otherwise the relation is checked, and the user is added first when not yet stored,
     * and the strip is filled afterwards.
     */
    private void initOtherUserProfile(){

        findViewById(R.id.user_profile_container).setVisibility(View.GONE);

        int resUser = DBHelper.getInstance().isInserted("UserTable", otherUserCallNumber);
        int relation = DBHelper.getInstance().getFriendRelation(otherUserCallNumber);
        // Counted as a friend when the stored relation ordinal equals ACCEPT or RES_ACCEPT.
        boolean isFriend = relation == ArgoConstants.FriendRequestSubType.ACCEPT.ordinal() ||
                relation == ArgoConstants.FriendRequestSubType.RES_ACCEPT.ordinal();

        // Shared next step for both non-friend paths: check the relation, adding the friend when
        // needed, then fill the profile unless the screen is finishing or already disconnecting.
        DoneListener listener = () -> checkRelationAndAddFriend(otherUserCallNumber, true, () -> {
            if (isFinishing() || isDisconnecting)
                return;
            initOtherUserUI();
        });

        if( resUser == DBHelper.FOUND && isFriend) {
                initOtherUserUI();
        }else{
            //상대방 정보가 내 디비에 없으면 조회 후 친구 관계 확인
            if( resUser == DBHelper.NOT_FOUND){
                // A user missing from the database is fetched first, with the REQ subtype, before
                // the relation step.
                lookupUserInfo(otherUserCallNumber, ArgoConstants.FriendRequestSubType.REQ, () -> {
                    listener.done();
                });
            }else{
                listener.done();
            }
        }

    }

    /**
     * Fills the profile strip and quick chat list from the stored user, so it needs the user row
     * to exist; initOtherUserProfile makes sure of that before calling. It also takes
     * otherLanguageCode from the profile and sets the translate switch default.
     */
    private void initOtherUserUI() {
        otherUserInfo = DBHelper.getInstance().getUser(otherUserCallNumber);
        otherLanguageCode = otherUserInfo.getLanguageCode();

        findViewById(R.id.user_profile_container).setVisibility(View.VISIBLE);
        TextView tvLikeCount = findViewById(R.id.like_count_tv);
        // Like count between this user and the other one; "0" when no row exists.
        LikeItModel likeItModel = DBHelper.getInstance().getUserLikeCount(ArgoConstants.MY_USER_INFO.getUserCallNumber(), otherUserCallNumber);
        if(likeItModel != null) {
            tvLikeCount.setText(String.valueOf(likeItModel.getLikeItCount()));
        }else{
            tvLikeCount.setText("0");
        }

        // Quick chat phrases from resources, with the user's own edits applied over them before
        // the adapter is built.
        String [] items = getResources().getStringArray(R.array.matchingChatList);
        ChatMessageEditActivity.applyEdits(items);

        mChatListAdapter = new MatchingChatListAdapter(this, android.R.layout.simple_list_item_1, items);
        ListView chatListView = findViewById(R.id.chatting_list);
        chatListView.setAdapter(mChatListAdapter);

        // Position 0 opens the typed-chat row with the keyboard, and edited phrases go through
        // checkTranslate like typed text. Other positions map to a string resource id. When the
        // languages differ, the list item is sent with the same resource read in the other user's
        // locale as its translation, so no translation request is made.
        chatListView.setOnItemClickListener((parent, view, position, id) -> {
            findViewById(R.id.chatting_list_container).setVisibility(View.GONE);
            if(position == 0) {
                CustomLog.e(TAG, "call_chat_text_container visible");
                findViewById(R.id.call_chat_text_container).setVisibility(View.VISIBLE);
                EditText editText = findViewById(R.id.call_chat_edit_text);
                editText.requestFocus();
                InputMethodManager im = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
                im.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

            }else if (ChatMessageEditActivity.isEdited(position)) {     // an edited phrase goes as a typed line
                checkTranslate(mChatListAdapter.getItem(position));
                changeSendChatHeight(0);
            }else{

                int chatId = -1;
                if(mChatListAdapter != null)
                    chatId =  mChatListAdapter.getChatId(position);

                // -1 means the position has no resource id, and nothing is sent.
                if(chatId == -1) return;

                String text =  getString(chatId);
                String trasnlatedText = "";
                if(!ArgoConstants.LANGUAGE_CODE.equals(otherUserInfo.getLanguageCode()))
                {
                    Resources transRes = Utils.getLocalizedResources(DirectCallActivity.this, new Locale(otherUserInfo.getLanguageCode()));
                    text = mChatListAdapter.getItem(position);
                    trasnlatedText = transRes.getString(chatId);
                }

                // Blank text is not sent, and nothing is sent before a peer connection exists.
                if (peerConnectionClient != null && !text.trim().equals("")) {
                    peerConnectionClient.sendChat(text, trasnlatedText);
                    showSenderChatLayout(text, trasnlatedText);
                }
                changeSendChatHeight(0);
            }
        });

        RadiusImageView profileImg = findViewById(R.id.preview_profile_img);

        // The stored thumbnail is shown when present; otherwise a default picture chosen by gender
        // is loaded with Glide.
        currentProfile = DBHelper.getInstance().getUserThumbImg(otherUserCallNumber);
        if (currentProfile != null && currentProfile.length != 0) {
            profileBitmap = Utils.createThumbnail(currentProfile);
            profileImg.setImageBitmap(profileBitmap);
        } else {
            int res = GlobalApplication.getDefaultProfileResId(otherUserInfo.getGenderCode());
            Glide.with(this).load(res).fitCenter().into(profileImg);
        }

        ((TextView) findViewById(R.id.preview_profile_name)).setText(otherUserInfo.getUserName());
        ((TextView) findViewById(R.id.preview_profile_region_name)).setText(
                UserInfo.getDisplayCountryCode(otherUserInfo.getCountryCode()));

        ImageView profileFlag = findViewById(R.id.preview_profile_region_flag);
        // FlagData.valueOf needs the stored country code to be one of its constant names.
        FlagData.Country country = FlagData.valueOf(otherUserInfo.getCountryCode());
        Glide.with(this).load(country.getDrawableId()).fitCenter().into(profileFlag);

        // When the app language is unset, the device language is used, and Chinese gets the
        // country appended, so Chinese in Taiwan gives "zh-TW".
        if( StringUtils.isNullOrEmpty(ArgoConstants.LANGUAGE_CODE) ) {
            ArgoConstants.LANGUAGE_CODE = Locale.getDefault().getLanguage();
            if ("zh".equals(ArgoConstants.LANGUAGE_CODE)) {
                ArgoConstants.LANGUAGE_CODE += "-" + Locale.getDefault().getCountry();
            }
        }
        // Matching languages disable the switch and turn translation off; differing ones enable it
        // and turn it on.
        if( ArgoConstants.LANGUAGE_CODE.equals(otherUserInfo.getLanguageCode()) ){
            findViewById(R.id.translate_switch).setEnabled(false);
            isTranslateChecked = false;
        }else{
            findViewById(R.id.translate_switch).setEnabled(true);
            findViewById(R.id.translate_switch).setSelected(true);
            isTranslateChecked = true;
        }
    }

    /**
     * Builds the grid shared by the filter, emoticon and face-sticker panels, and the separate
     * gift grid. Each panel switch swaps a new adapter into the same RecyclerView. onCreate calls
     * it only when the data channel is enabled.
     */
    private void initWizardView(){
        CustomLog.v(TAG, "initWizardView");
        // Square cells of a quarter of the screen width: a 1080 px wide screen gives 270 px cells.
        wizardCellWidth = wizardCellHeight = (getResources().getDisplayMetrics().widthPixels / 4);
        wizardRecyclerView = findViewById(R.id.test_wizard_view);
        StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
        wizardRecyclerView.setLayoutManager(gridLayoutManager);
        // 두 줄 높이로 고정
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) wizardRecyclerView.getLayoutParams();
        // Two rows of the four-column grid, for example 2 × 270 = 540 px.
        params.height = wizardCellHeight * 2;

        // Restores the saved filter so its cell shows as selected, then opens the emoticon tab.
        // With isGuroja set, it opens the filter tab instead and the tab row stays hidden. Any
        // exception in here, including a grid without an adapter, is only printed.
        findViewById(R.id.btn_wizard).setOnClickListener((v)-> {
            try {
                if(!ArgoConstants.isGuroja)
                    findViewById(R.id.wizard_tab_view).setVisibility(View.VISIBLE);
                lastFilterType = ItemContentManager.FilterType.NONE;
                if (Utils.containSharedPrefKey("lastFilterType")) {
                    lastFilterType = ItemContentManager.FilterType.valueOf(Utils.getSharedPrefString("lastFilterType", ItemContentManager.FilterType.NONE.name()));
                }

                // With no filters the current adapter stays in place, and the cast below works on
                // it.
                WizardTabAdapter adapter = createFilterTab();
                if (adapter != null) {
                    wizardRecyclerView.swapAdapter(adapter, false);
                    wizardRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
                    adapter.notifyDataSetChanged();
                }
                WizardTabAdapter wizardAdapter = (WizardTabAdapter)wizardRecyclerView.getAdapter();
                wizardAdapter.setSelectedPositionByFilterType(lastFilterType);
                wizardRecyclerView.getAdapter().notifyDataSetChanged();

                if(ArgoConstants.isGuroja) {
                    setTabSelected(R.id.filter_tab);
                    onClickFilterTab();
                }
                else {
                    setTabSelected(R.id.emotion_tab);
                    onClickEmotionTab();
                }
                showWizardView();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Hides the tab row (unless isGuroja is set) and restores the saved face sticker. A stored
        // name that is not a FaceStickerType constant falls back to NONE. It then shows the
        // sticker grid with that sticker selected.
        findViewById(R.id.btn_sticker).setOnClickListener( (v)->{
            try {
                if(!ArgoConstants.isGuroja)
                    findViewById(R.id.wizard_tab_view).setVisibility(View.GONE);
                ItemContentManager.FaceStickerType type = ItemContentManager.FaceStickerType.NONE;
                if (Utils.containSharedPrefKey("lastFaceStickerType")) {
                    try {
                        type = ItemContentManager.FaceStickerType.valueOf(Utils.getSharedPrefString("lastFaceStickerType", ItemContentManager.FaceStickerType.NONE.name()));
                    }catch (Exception e){
                        type = ItemContentManager.FaceStickerType.NONE;
                    }
                }
                lastFaceStickerType = type;

                // Emptying the grid first means it stays empty when createFaceStickerTab returns
                // null.
                wizardRecyclerView.setAdapter(null);
                WizardTabAdapter adapter = createFaceStickerTab();
                if (adapter != null) {
                    wizardRecyclerView.swapAdapter(adapter, false);
                    wizardRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
                    adapter.notifyDataSetChanged();
                }
                WizardTabAdapter wizardAdapter = (WizardTabAdapter)wizardRecyclerView.getAdapter();
                wizardAdapter.setSelectedPositionByFaceStickerType(type);
                wizardRecyclerView.getAdapter().notifyDataSetChanged();
                showWizardView();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Opens the panel directly on the emoticon tab.
        findViewById(R.id.btn_emoticon).setOnClickListener((v)-> {
            setTabSelected(R.id.emotion_tab);
            onClickEmotionTab();
            showWizardView();
        });
        findViewById(R.id.filter_tab).setOnClickListener((v)-> {onClickFilterTab();});
        findViewById(R.id.emotion_tab).setOnClickListener((v)->{onClickEmotionTab();});
        // The gift grid is built once here, not each time the gift button is pressed.
        giftRecyclerView = findViewById(R.id.gift_recycler_view);

        giftTabAdapter = createGiftTab();
        if (giftTabAdapter != null) {
            giftRecyclerView.setAdapter(giftTabAdapter);
            giftRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
        }

        setTabDefault();
    }

    /**
     * Builds the pre-connection screen for the call type and schedules the connection. A caller
     * sees the calling animation and a cancel button and connects as the offering side. A receiver
     * sees accept and reject (unless already accepted), a local camera preview and vibration, and
     * accepting connects as the answering side. Any other callType builds nothing.
     */
    private void initLayoutWithCallType() {
        if (CALLTYPE_CALLER.equals(callType)) {
            CustomLog.d(TAG, TAG_ARDIRECT+"init with CALLTYPE_CALLER");

            findViewById(R.id.remote_video_view).setVisibility(View.VISIBLE);
            findViewById(R.id.directcall_caller_container).setVisibility(View.VISIBLE);

            // Disabled at once so a double tap sends one cancel. The preview is hidden, a cancel
            // text in the other user's language is sent for this room, and STOP_CONNECT follows.
            findViewById(R.id.btn_directcall_cancel).setOnClickListener((v) -> {
                v.setEnabled(false);
                mHandler.sendEmptyMessage(START_LOADING);
                findViewById(R.id.camera_preview).setVisibility(View.GONE);
                Resources resources = Utils.getLocalizedResources(DirectCallActivity.this, new Locale(otherLanguageCode));
                String pmsg = resources.getString(R.string.LN_FRIEND_DIRECTCALL_CANCEL);
                sendDirectCallMessage(ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_CANCEL.ordinal(), roomId, pmsg);
                mHandler.sendEmptyMessage(STOP_CONNECT);
            });

            showCallingAnim();

            // Waits one second per NAT port before offering: 3 ports give 3000 ms, and 0 ports
            // post startConnect with no delay.
            int portSize = NatHelper.getInstance().getNatPortsSize();
            //port 하나당 1초씩 대기 후 연결
            int delayTime = portSize * 1000;
            CustomLog.i(TAG, "delayTime : " + delayTime + " , portSize : " + portSize);
            mHandler.postDelayed(() -> startConnect(true), delayTime);

        } else if (CALLTYPE_RECIEVER.equals(callType)) {
            CustomLog.d(TAG, TAG_ARDIRECT+"init with CALLTYPE_RECIEVER");

            if ( alreadyAccepted ) {
                findViewById(R.id.directcall_reciever_container).setVisibility(View.GONE);
            } else {
                findViewById(R.id.directcall_reciever_container).setVisibility(View.VISIBLE);
                findViewById(R.id.directcall_reciever_overlay).setVisibility(View.GONE);

                // The payment icon appears only for a paid incoming call when this user is a host.
                if( DirectCallBridgeManger.isRecvPaymentCall(free) && ArgoConstants.amIHost() ){
                    findViewById(R.id.directcall_reciever_payment_img).setVisibility(View.VISIBLE);
                }else{
                    findViewById(R.id.directcall_reciever_payment_img).setVisibility(View.GONE);
                }
            }
            findViewById(R.id.camera_preview).setVisibility(View.VISIBLE);
            // Only attaches the surface callback; the camera opens in surfaceCreated once the
            // SurfaceView has a surface.
            createCamera();

            // Reject sends a REJECT for this room and finishes without going through disconnect.
            findViewById(R.id.btn_directcall_reject).setOnClickListener((v) -> {
                v.setEnabled(false);
                mHandler.sendEmptyMessage(START_LOADING);
                findViewById(R.id.camera_preview).setVisibility(View.GONE);
                Resources resources = Utils.getLocalizedResources(DirectCallActivity.this, new Locale(otherLanguageCode));
                String pmsg = resources.getString(R.string.LN_FRIEND_DIRECTCALL_CANCEL);
                sendDirectCallMessage(ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_REJECT.ordinal(), roomId, pmsg);
                mHandler.postDelayed(this::finish, 0);
            });

            // Accept stops the vibration, then waits one second per NAT port plus 500 ms before
            // answering: 3 ports give 3500 ms.
            findViewById(R.id.btn_directcall_connect).setOnClickListener((v) -> {
                v.setEnabled(false);
                if (mVibe != null) {
                    mVibe.cancel();
                }

                int portSize = NatHelper.getInstance().getNatPortsSize();
                //port 하나당 1초씩, 추가로 500ms 대기 후 연결
                int delayTime = (portSize * 1000) + 500;
                CustomLog.i(TAG, "delayTime : " + delayTime + " , portSize : " + portSize);
                mHandler.postDelayed(() -> startConnect(false), delayTime);
            });

            mVibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            startViberate();

            // performClick runs the accept listener above, including the vibration cancel, right
            // after the vibration started.
            if ( alreadyAccepted ) { //이미 수락된 경우 바로 연결
                findViewById(R.id.btn_directcall_connect).performClick();
            }
        }
    }

    /**
     * Tab
     */

    private void setTabDefault(){
        // Picks the first tab the same way the wizard button does: the filter tab with the tab row
        // hidden when isGuroja is set, the emoticon tab otherwise.
        if(ArgoConstants.isGuroja) {
            findViewById(R.id.wizard_tab_view).setVisibility(View.GONE);
            setTabSelected(R.id.filter_tab);
            onClickFilterTab();
        }
        else {
            setTabSelected(R.id.emotion_tab);
            onClickEmotionTab();
        }
        createFaceStickerTab();
    }

    /**
     * Clears the selected state of all five tab views, then selects the given one, so only one tab
     * shows as selected.
     */
    private void setTabSelected(int resId) {
        findViewById(R.id.filter_tab).setSelected(false);
        findViewById(R.id.emotion_tab).setSelected(false);
        findViewById(R.id.overlay_tab).setSelected(false);
        findViewById(R.id.loop_sticker_tab).setSelected(false);
        findViewById(R.id.once_sticker_tab).setSelected(false);

        View selected = findViewById(resId);
        selected.setSelected(true);
    }

    /**
     * The grid is emptied before the swap, so it stays empty when no filter is available.
     */
    private void onClickFilterTab() {
        setTabSelected(R.id.filter_tab);
        wizardRecyclerView.setAdapter(null);
        WizardTabAdapter adapter = createFilterTab();
        if (adapter != null) {
            wizardRecyclerView.swapAdapter(adapter, false);
            wizardRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
        }
    }

    /**
     * Same as the filter tab, with the emoticon adapter; the grid stays empty when no emoticon is
     * downloaded.
     */
    private void onClickEmotionTab() {
        setTabSelected(R.id.emotion_tab);
        wizardRecyclerView.setAdapter(null);
        WizardTabAdapter adapter = createEmoticonTab();
        if (adapter != null) {
            wizardRecyclerView.swapAdapter(adapter, false);
            wizardRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
        }

    }

    /**
     * Lists emoticons from the database and keeps only those whose thumbnail is already
     * downloaded, returning null when none is. Tapping a cell sends the icon over the data
     * channel, plays it locally and closes the panel.
     */
    private WizardTabAdapter createEmoticonTab() {

        ArrayList<FilterItemElement> list = DBHelper.getInstance().getFilterItemElementList("EMOTICON");

        ArrayList<FilterItemElement> downloadedContent = new ArrayList<>();
        ArrayList<FilterItemElement> unDownloadedContent = new ArrayList<>();

        for (FilterItemElement item :  list) {
            String itemId = item.getItemId();
            if (ItemContentManager.getInstance().findThumbnail("EMOTICON", itemId)) {
                downloadedContent.add(item);
            }else{
                unDownloadedContent.add(item);
            }
        }
        if( downloadedContent.isEmpty() ) return null;

        String baseDir = ItemContentManager.EMOTICON_DIR;
        WizardTabAdapter.Builder builder = new WizardTabAdapter.Builder(DirectCallActivity.this);

        builder.setContentList(downloadedContent)
                .setBaseDir(baseDir)
                .setContentType("EMOTICON")
                .setWidth(wizardCellWidth).setHeight(wizardCellHeight)
                .setOnItemClickListener(new WizardTabAdapter.OnItemClickListener() {
                    @Override
                    public void onItemSelected(View view,int position, String content) {
                        // The separator index is the same in content and in path, so the name
                        // loses only the extension: content "/d/smile" gives path "/d/smile.webp",
                        // idx 2 and emotionName "smile".
                        String path = content + ".webp";
                        CustomLog.v(TAG, "content : "+path);
                        // When the peer's data channel does not offer the ICON level, an alert is
                        // shown and nothing is sent.
                        if( !peerConnectionClient.isAvailableLevel(PeerConnectionClient.DataChannelParameters.ChannelLevel.ICON) ){
                            dataChannelNotAvailable();
                            return;
                        }

                        int idx = path.lastIndexOf(File.separator);
                        String emotionName = content.substring(idx+1);
                        // The index sent is one-based: the first cell goes out as 1.
                        peerConnectionClient.sendIcon(position+1, emotionName);
                        File file = new File(path);
                        // A file missing locally is downloaded; downloadEmoticonItem plays it when
                        // the download succeeds.
                        if( file.exists() ) {
                            Message msg = new Message();
                            msg.what = WIZARD_ANIMATION_START;
                            msg.obj = path;
                            msg.arg1 = 0;
                            mHandler.sendMessage(msg);
                        }else{
                            downloadEmoticonItem(emotionName);
                        }

                        findViewById(R.id.include_wizard_view).setVisibility(View.GONE);
                    }
                    @Override
                    public void onDownloadRequest(View view, int position, String content) {
                    }
                });
        return builder.create();
    }

    /**
     * Builds the filter grid from ItemContentManager, returning null when it is empty. A tap maps
     * the cell's file name to a FilterType, ignores the filter already in use, saves the new one
     * and applies it through switchFilter.
     */
    private WizardTabAdapter  createFilterTab() {

        ArrayList<FilterItemElement> filterList = ItemContentManager.getInstance().getFilterList();
        if(filterList.size() == 0) return null;

        WizardTabAdapter.Builder builder = new WizardTabAdapter.Builder(DirectCallActivity.this);
        builder.setContentList(filterList)
                .setBaseDir(ItemContentManager.FILTER_DIR)
                .setContentType("FILTER")
                .setWidth(wizardCellWidth).setHeight(wizardCellHeight)
                .setOnItemClickListener(new WizardTabAdapter.OnItemClickListener() {
                    @Override
                    public void onItemSelected(View view, int position, String content) {
                        int idx = content.lastIndexOf(File.separator);
                        String filterName = content.substring(idx+1);
                        ItemContentManager.FilterType filterType = ItemContentManager.getInstance().getFilterTitle(filterName);
                        if( lastFilterType == filterType ){
                            return;
                        }

                        CustomLog.v(TAG, "filter :"+filterType.name());

                        // Redraws the grid so the new selection shows before the filter is
                        // applied.
                        wizardRecyclerView.getAdapter().notifyDataSetChanged();
                        lastFilterType = filterType;
                        // Saved so that setLastFilter restores this filter after a camera switch,
                        // on the first local frame and in later calls.
                        Utils.putSharedPrefString("lastFilterType", filterType.name());

                        switchFilter(filterType);
                    }
                    @Override
                    public void onDownloadRequest(View view, int position, String content) {
                    }
                });
        return builder.create();
    }

    /**
     * Builds the face-sticker grid, returning null when the list is empty. A tap ignores the
     * sticker already in use, saves the new one under "lastFaceStickerType" and passes its name to
     * GPUImageRenderer.setFaceSticker.
     */
    private WizardTabAdapter  createFaceStickerTab() {

        ArrayList<FilterItemElement> faceStickerList = ItemContentManager.getInstance().getFaceStickerList();
        if(faceStickerList.size() == 0) return null;

        WizardTabAdapter.Builder builder = new WizardTabAdapter.Builder(DirectCallActivity.this);
        builder.setContentList(faceStickerList)
                .setBaseDir(ItemContentManager.FACE_STICKER_DIR)
                .setContentType("FACE_STICKER")
                .setWidth(wizardCellWidth).setHeight(wizardCellHeight)
                .setOnItemClickListener(new WizardTabAdapter.OnItemClickListener() {
                    @Override
                    public void onItemSelected(View view, int position, String content) {
                        int idx = content.lastIndexOf(File.separator);
                        String faceStickerName = content.substring(idx+1);
                        ItemContentManager.FaceStickerType stickerType = ItemContentManager.getInstance().getFaceStickerTitle(faceStickerName);
                        if( lastFaceStickerType == stickerType ){
                            return;
                        }

                        CustomLog.v(TAG, "filter :"+stickerType.name());

                        wizardRecyclerView.getAdapter().notifyDataSetChanged();
                        lastFaceStickerType = stickerType;
                        Utils.putSharedPrefString("lastFaceStickerType", stickerType.name());

                        GPUImageRenderer.setFaceSticker(faceStickerName);
                    }
                    @Override
                    public void onDownloadRequest(View view, int position, String content) {
                    }
                });
        return builder.create();
    }

    /**
     * Builds the gift grid from GiftContentData. A tap checks that the data channel offers GIFT
     * and that enough tokens remain, then sends the gift. The guide alert comes first unless the
     * user chose not to see it again.
     */
    private WizardTabAdapter createGiftTab() {

        final ArrayList<FilterItemElement> contentList = GiftContentData.getGiftList();
        String baseDir = ItemContentManager.GIFT_DIR;
        WizardTabAdapter.Builder builder = new WizardTabAdapter.Builder(DirectCallActivity.this);
        builder.setContentList(contentList)
                .setBaseDir(baseDir)
                .setContentType("GIFT")
                .setWidth(wizardCellWidth).setHeight(wizardCellHeight)
                .setOnItemClickListener(new WizardTabAdapter.OnItemClickListener() {

                    @Override
                    public void onItemSelected(View view,int position, String giftName) {
                        CustomLog.v(TAG, "content : "+giftName);
                        // When the peer's channel does not offer the GIFT level, an alert is shown
                        // and no tokens are used.
                        if( !peerConnectionClient.isAvailableLevel(PeerConnectionClient.DataChannelParameters.ChannelLevel.GIFT) ){
                            dataChannelNotAvailable();
                            return;
                        }

                        // The item title holds the token price as a decimal number, so the title
                        // "30" needs 30 tokens; a non-numeric title throws NumberFormatException.
                        int needToken = Integer.parseInt(contentList.get(position).getTitle());
                        // Too few tokens: an alert offers a purchase, and the gift is not sent.
                        if (!Utils.checkToken(DirectCallActivity.this, needToken)) {
                            AlertDialog.OnClickListener listener = (dialog, which) -> {
                                mPurchaseDialog = new PurchaseDialog(DirectCallActivity.this);
                                mPurchaseDialog.show();
                                mPurchaseDialog.setOnDismissListener(dismissedDialog -> {

                                });
                            };
                            Utils.createPurchaseAlert(DirectCallActivity.this, listener, null);
                        } else {
                            boolean showAlert = false;
                            boolean doNotShowAgain = false;

                            // The guide alert shows unless the "doNotShowAgainGiftTokenAlert"
                            // preference is stored as true. Ticking its box sets that preference
                            // on either button, so cancelling can also silence it.
                            if (Utils.containSharedPrefKey("doNotShowAgainGiftTokenAlert")) {
                                doNotShowAgain = Utils.getSharedPrefBoolean("doNotShowAgainGiftTokenAlert");
                                showAlert = !doNotShowAgain;
                            } else {
                                showAlert = true;
                            }

                            if (showAlert == false) {
                                callSendGiftAPI(giftName);
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(DirectCallActivity.this);
                                View titleCustomView = getLayoutInflater().inflate(R.layout.dialog_check_alert, null);
                                CheckBox checkBox = titleCustomView.findViewById(R.id.dialog_checkbox);

                                builder.setMessage(getString(R.string.LN_CALL_GIFT_GUIDE_OTHER, getString(R.string.LN_GEM)));
                                builder.setView(titleCustomView);

                                builder.setPositiveButton(getString(R.string.LN_CALL_GIFT_SEND), (dialog, which)-> {
                                    if (checkBox.isChecked())
                                    Utils.putSharedPrefBoolean("doNotShowAgainGiftTokenAlert", true);

                                    callSendGiftAPI(giftName);
                                });
                                builder.setNegativeButton(getString(R.string.LN_CANCEL), (dialog, which)-> {
                                    if (checkBox.isChecked())
                                    Utils.putSharedPrefBoolean("doNotShowAgainGiftTokenAlert", true);

                                    dialog.dismiss();
                                });

                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                    }

                    @Override
                    public void onDownloadRequest(View view, int position, String name) {
                        CustomLog.v("WIZARD_TEST" , position + " , " + name);
                    }
                });
        return builder.create();
    }


    ////////////////////////////////////////////////////////////////////////////////////////

    private void updateVideoView() {
        // Lays both renderers out again and applies the saved filter and face sticker;
        // callConnected calls it once at connect.
        if( localRender != null )
        localRender.requestLayout();
        if( remoteRender != null )
        remoteRender.requestLayout();

        setLastFilter();
        setLastFaceStickerType();
    }

    /**
     * Asks the call pager fragment of the main screen to refresh its token display, when the main
     * activity instance exists.
     */
    private void updateToken(){
        MainActivity activity = MainActivity.getThis();
        if( activity != null ){
            activity.sendMessageToFragment(MainActivity.CALL_PAGER_FRAGMENT, FragmentMessage.PREVIEW_UPDATE_TOKEN, null);
        }
    }

    /**
     * Shows the whole wizard panel; the tab content is set by the caller beforehand.
     */
    private void showWizardView(){
        findViewById(R.id.include_wizard_view).setVisibility(View.VISIBLE);
    }

    /**
     * Drops a pending ANIMATION_STOP first, so the previous animation's timer cannot hide the new
     * one early.
     */
    private void showAnimation( String path, boolean isName ){
        mHandler.removeMessages(ANIMATION_STOP);
        showWizard(path, isName);
    }

    /**
     * With isName true, content is a WizardContents constant name mapped to a bundled drawable;
     * otherwise it is a file path. The view's controller is replaced, reusing the old one. The
     * listener sets the loop count to 2 through reflection on Fresco's AbstractAnimatedDrawable,
     * slides the view up, starts playback and schedules ANIMATION_STOP after two durations, e.g.
     * 1200 ms gives 2400 ms.
     */
    private void showWizard( String content, boolean isName) {

        Uri uri = null;
        if( isName ){
            WizardContentData.WizardContents wizard = WizardContentData.WizardContents.valueOf(content);
            uri = FrescoUtil.getFrescoUriFromResource(wizard.getDrawableId());

        }else {
            uri = FrescoUtil.getFrescoUriFromFile(content);
        }

        CustomLog.d(TAG, "showWizard : " + content + " , " + uri.getPath() );
        BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id,@Nullable ImageInfo imageInfo,@Nullable Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                CustomLog.d(TAG, "showWizard onFinalImageSet");
                // A still image has no Animatable, so no ANIMATION_STOP is scheduled for it.
                if (animatable == null)
                    return;
                try {
                    // mLoopCount를 2로 변경
                    Field loopCountField = AbstractAnimatedDrawable.class.getDeclaredField("mLoopCount");
                    loopCountField.setAccessible(true);
                    loopCountField.set(animatable, 2);

                    Field durationField = AbstractAnimatedDrawable.class.getDeclaredField("mDurationMs");
                    durationField.setAccessible(true);
                    int duration = durationField.getInt(animatable);
                    CustomLog.d(TAG, "webp duration : " + durationField.getName() + " , " + duration);

                    Animation anim = AnimationUtils.loadAnimation(DirectCallActivity.this, R.anim.anim_slide_down_to_up);
                    wizardDraweeView.startAnimation(anim);
                    animatable.start();
                    // Two loops were set above, so the stop comes after twice the duration read
                    // from the drawable.
                    mHandler.sendEmptyMessageDelayed(ANIMATION_STOP, duration * 2);

                } catch (Exception e) {
                    e.printStackTrace();
                    CustomLog.d(TAG, "ani e : " + e.toString());
                }
            }

            @Override
            public void onRelease(String id) {
                super.onRelease(id);
                CustomLog.d(TAG, "showWizard onRelease");
            }
        };

        // setMargins replaces all four margins: the container gets a 100 dp top margin and zero on
        // the other sides.
        int margin = 100;
        int dpMargin = Utils.getDp(margin, getResources().getDisplayMetrics().density);
        RelativeLayout container = (RelativeLayout) wizardDraweeView.getParent();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
        params.setMargins(0, dpMargin, 0, 0);// left top right down
        container.setLayoutParams(params);

        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .setOldController(wizardDraweeView.getController());
        DraweeController controller = builder.setControllerListener(listener).build();

        wizardDraweeView.setController(controller);
        wizardDraweeView.setVisibility(View.VISIBLE);
    }

    /**
     * Plays the bundled like animation. Unlike showWizard, it keeps the file's own loop count and
     * schedules ANIMATION_STOP after duration × loopCount, e.g. 800 ms × 3 gives 2400 ms. A loop
     * count of 0 gives a delay of 0, so the stop is sent at once.
     */
    private void showLike() {
        Uri uri = FrescoUtil.getFrescoUriFromResource(R.drawable.wizard_like);
        BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id,@Nullable ImageInfo imageInfo,@Nullable Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                CustomLog.d(TAG, "showWizard onFinalImageSet");
                if (animatable == null)
                    return;
                try {
                    // 반복 횟수 x 재생 시간 후 애니메이션 종료
                    Field loopCountField = AbstractAnimatedDrawable.class.getDeclaredField("mLoopCount");
                    loopCountField.setAccessible(true);
                    int loopCount = loopCountField.getInt(animatable);

                    Field durationField = AbstractAnimatedDrawable.class.getDeclaredField("mDurationMs");
                    durationField.setAccessible(true);
                    int duration = durationField.getInt(animatable);
                    mHandler.sendEmptyMessageDelayed(ANIMATION_STOP, duration * loopCount);

                } catch (Exception e) {
                    e.printStackTrace();
                    CustomLog.d(TAG, "ani e : " + e.toString());
                }
            }
        };

        // Only a 50 dp bottom margin is set, with the top margin cleared, so the like sits lower
        // than emoticons.
        int margin = 50;
        int dpMargin = Utils.getDp(margin, getResources().getDisplayMetrics().density);
        RelativeLayout container = (RelativeLayout) wizardDraweeView.getParent();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
        params.setMargins(0, 0, 0, dpMargin);// left top right down
        container.setLayoutParams(params);

        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .setOldController(wizardDraweeView.getController());
        DraweeController controller = builder.setControllerListener(listener).build();
        wizardDraweeView.setController(controller);
        CustomLog.d(TAG, "showLike visible");
        wizardDraweeView.setVisibility(View.VISIBLE);
    }

    /**
     * Plays a gift animation sized by a separate sizer drawable. While it plays, the gift buttons
     * are turned off; ANIMATION_STOP turns them back on after two loops.
     */
    private void showGiftAnim(String giftName){
        // A gift this version does not know has no animation to show.
        GiftContentData.GiftContentAnim giftContentAnim;
        try {
            giftContentAnim = GiftContentData.GiftContentAnim.valueOf(giftName);
        } catch (IllegalArgumentException e) {
            return;
        }
        // Drops a pending stop from an earlier animation, so it cannot cut this gift short.
        mHandler.removeMessages(ANIMATION_STOP);
        Uri uri = FrescoUtil.getFrescoUriFromResource(giftContentAnim.getDrawableId());
        CustomLog.d(TAG + this.hashCode(), "showGiftAnim : " + giftName + " , " + uri.getPath() );
        BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                CustomLog.d(TAG + DirectCallActivity.this.hashCode(), "showGiftAnim onFinalImageSet");
                if (animatable == null)
                    return;
                try {
                    // mLoopCount를 2로 변경
                    Field loopCountField = AbstractAnimatedDrawable.class.getDeclaredField("mLoopCount");
                    loopCountField.setAccessible(true);
                    loopCountField.set(animatable, 2);

                    Field durationField = AbstractAnimatedDrawable.class.getDeclaredField("mDurationMs");
                    durationField.setAccessible(true);
                    int duration = durationField.getInt(animatable);
                    CustomLog.d(TAG+ DirectCallActivity.this.hashCode(), "webp duration : " + durationField.getName() + " , " + duration);

                    Animation anim = AnimationUtils.loadAnimation(DirectCallActivity.this, R.anim.anim_slide_down_to_up);
                    wizardDraweeView.startAnimation(anim);
                    animatable.start();
                    mHandler.sendEmptyMessageDelayed(ANIMATION_STOP, duration * 2);

                    // Gift buttons stay off while the gift plays; ANIMATION_STOP and hideUI set
                    // bBtnEnable back to true.
                    if( giftTabAdapter != null ){
                        giftTabAdapter.bBtnEnable = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CustomLog.d(TAG + DirectCallActivity.this.hashCode(), "ani e : " + e.toString());
                }
            }

            @Override
            public void onRelease(String id) {
                super.onRelease(id);
                CustomLog.d(TAG + DirectCallActivity.this.hashCode(), "showGiftAnim onRelease");
            }
        };

        int margin = 100;
        int dpMargin = Utils.getDp(margin, getResources().getDisplayMetrics().density);
        RelativeLayout container = (RelativeLayout) wizardDraweeView.getParent();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
        // A 100 dp bottom margin with a zero top margin, replacing whatever margin the last
        // animation set.
        params.setMargins(0, 0, 0, dpMargin);// left top right down
        container.setLayoutParams(params);

        Drawable drawable = ResourcesCompat.getDrawable(getResources(), giftContentAnim.getSizerId(), null);
        // Get the original image dimensions
        if( drawable != null ) {
            // The sizer drawable gives only the aspect ratio. Width is 300 dp, and height follows
            // the ratio: if 300 dp converts to 900 px and the sizer is 600 × 400, then ratio 1.5
            // and height 600 px.
            int imageWidth = drawable.getIntrinsicWidth();
            int imageHeight = drawable.getIntrinsicHeight();
            int width = 300;
            width = Utils.getDp(width, getResources().getDisplayMetrics().density);
            float ratio = (float) width / imageWidth;
            int height = (int) (imageHeight * ratio);
            CustomLog.d(TAG + this.hashCode(), "Image Width: " + width);
            CustomLog.d(TAG + this.hashCode(), "Image Height: " + height);

            ViewGroup.LayoutParams imgParam = wizardDraweeView.getLayoutParams();
            imgParam.width = width;
            imgParam.height = height;
            wizardDraweeView.setLayoutParams(imgParam);
        }

        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .setOldController(wizardDraweeView.getController());
        DraweeController controller = builder.setControllerListener(listener).build();

        wizardDraweeView.setController(controller);
        wizardDraweeView.setVisibility(View.VISIBLE);
    }

    /**
     * Sets up the caller's looping calling animation in its own drawee view, separate from the
     * shared wizard view.
     */
    private void showCallingAnim(){
        SimpleDraweeView drawView = findViewById(R.id.directcall_caller_progress);

        Uri uri = FrescoUtil.getFrescoUriFromResource(R.drawable.calling);
        BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id,@Nullable ImageInfo imageInfo,@Nullable Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                if (animatable == null)
                    return;
                try {
                    // 무한 반복
                    Field loopCountField = AbstractAnimatedDrawable.class.getDeclaredField("mLoopCount");
                    loopCountField.setAccessible(true);
                    loopCountField.getInt(animatable);
                    loopCountField.setInt(animatable, 0);

                    Field durationField = AbstractAnimatedDrawable.class.getDeclaredField("mDurationMs");
                    durationField.setAccessible(true);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .setOldController(drawView.getController());
        DraweeController controller = builder.setControllerListener(listener).build();
        drawView.setController(controller);
    }

    /**
     * Picking a reason shows the result toast at once, runs reportUser and closes the dialog;
     * ready() is called right after show.
     */
    private void showReportDialog() {
        mReportDialog = new ReportDialog(this, otherUserCallNumber, ReportDialog.ReportType.matching, (callNumber, reportStr) -> {
            Utils.showSimpleToast(this, R.string.LN_CALL_REPORT_RESULT, Toast.LENGTH_SHORT);

            reportUser(callNumber, reportStr);
            mReportDialog.dismiss();
        });
        mReportDialog.show();
        if( mReportDialog != null )
        mReportDialog.ready();
    }

    /**
     * A non-cancelable prompt for a friend request received during the call. Accept and deny each
     * send the answer to the server, and the neutral button closes it with no answer.
     */
    private void showFriendRequestDialog( UserInfo userInfo, String msg ){
        androidx.appcompat.app.AlertDialog.Builder ab = new androidx.appcompat.app.AlertDialog.Builder(DirectCallActivity.this);

        ab.setCancelable(false);
        ab.setPositiveButton(getString(R.string.LN_ACCEPT),
                (dialog, which) -> addRequestApproval(userInfo));
        ab.setNegativeButton(getString(R.string.LN_DENY),
                (dialog, which) -> addRequestDisapproval(userInfo));
        ab.setNeutralButton(getString(R.string.LN_CANCEL),
                (dialog, which) -> {});
        // The accept question is appended on a new line below the incoming text.
        msg += "\n" + getString(R.string.LN_FRIEND_ACCEPT);
        ab.setMessage(msg);
        androidx.appcompat.app.AlertDialog dialog = ab.create();
        dialog.show();
    }

    /**
     * For a paid call to a host, PaymentCallDialog is used. Its accept writes alreadyAccept "1"
     * into the cached change-call parameters (the same flag this screen reads to skip its accept
     * screen), then ends this call through onChangeCall. Other calls get a plain
     * accept/deny/cancel prompt, and deny sends a reject through DirectCallBridgeManger.
     */
    private void showNewCallRequestDialog( String msg, String payValue ){
        if( DirectCallBridgeManger.isRecvPaymentCall(payValue) && ArgoConstants.amIHost() ) {
            new PaymentCallDialog(DirectCallActivity.this, ()->{
                HashMap<String, String> params = (HashMap<String, String>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_CHANGE_DIRECT_CALL);
                params.put("alreadyAccept", "1");
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_CHANGE_DIRECT_CALL, params);
                if (DirectCallBridgeManger.directCallListener != null)
                    DirectCallBridgeManger.directCallListener.onChangeCall();
            }, ()->{
                DirectCallBridgeManger.sendRejectDirectCallMessage(DirectCallActivity.this);
            }).show();
        }else {
            androidx.appcompat.app.AlertDialog.Builder ab = new androidx.appcompat.app.AlertDialog.Builder(DirectCallActivity.this);

            ab.setCancelable(false);
            ab.setPositiveButton(getString(R.string.LN_ACCEPT),
                    (dialog, which) -> {
                        if (DirectCallBridgeManger.directCallListener != null)
                            DirectCallBridgeManger.directCallListener.onChangeCall();
                    });
            ab.setNegativeButton(getString(R.string.LN_DENY),
                    (dialog, which) -> DirectCallBridgeManger.sendRejectDirectCallMessage(DirectCallActivity.this));
            ab.setNeutralButton(getString(R.string.LN_CANCEL),
                    (dialog, which) -> {
                    });
            msg += "\n" + getString(R.string.LN_FRIEND_ACCEPT);
            ab.setMessage(msg);
            androidx.appcompat.app.AlertDialog dialog = ab.create();
            dialog.show();
        }
    }


    /**
     * Reveals the call controls when ICE connects. Chat, wizard, sticker and gift buttons appear
     * only with the data channel enabled, and with isGuroja set the emoticon button replaces the
     * wizard button. Any exception is only printed.
     */
    private void showUI() {
        CustomLog.e(TAG, hashCode() + " , showUI");
        try {
            findViewById(R.id.remote_video_view).setVisibility(View.VISIBLE);
            findViewById(R.id.local_video_view).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_camera_direction).setVisibility(View.VISIBLE);
            findViewById(R.id.speaker_mute_switch).setVisibility(View.VISIBLE);
            // The mute switch shows the mute state already chosen, because setSpeakerMute may have
            // run before the controls appeared.
            findViewById(R.id.speaker_mute_switch).setSelected(isMute);
            findViewById(R.id.btn_disconnect).setVisibility(View.VISIBLE);

            if (dataChannelEnabled) {
                findViewById(R.id.btn_chat).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_wizard).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_sticker).setVisibility(View.VISIBLE);
                if(ArgoConstants.isGuroja) {
                    findViewById(R.id.btn_emoticon).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_wizard).setVisibility(View.GONE);
                }
                findViewById(R.id.btn_gift).setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Hides every control and overlay as soon as disconnect begins, resets the sent-bubble margin
     * and turns the gift buttons back on. Any exception is only printed.
     */
    private void hideUI() {
        try {
            findViewById(R.id.remote_video_view).setVisibility(View.GONE);
            findViewById(R.id.local_video_view).setVisibility(View.GONE);
            findViewById(R.id.btn_camera_direction).setVisibility(View.GONE);
            findViewById(R.id.speaker_mute_switch).setVisibility(View.GONE);
            findViewById(R.id.btn_disconnect).setVisibility(View.GONE);
            findViewById(R.id.report_btn).setVisibility(View.GONE);

            findViewById(R.id.btn_chat).setVisibility(View.GONE);
            findViewById(R.id.btn_wizard).setVisibility(View.GONE);
            findViewById(R.id.btn_emoticon).setVisibility(View.GONE);
            findViewById(R.id.btn_sticker).setVisibility(View.GONE);
            findViewById(R.id.btn_gift).setVisibility(View.GONE);
            findViewById(R.id.directcall_caller_container).setVisibility(View.GONE);
            findViewById(R.id.directcall_reciever_container).setVisibility(View.GONE);
            findViewById(R.id.connecting_text).setVisibility(View.GONE);
            findViewById(R.id.chatting_list_container).setVisibility(View.GONE);
            findViewById(R.id.call_recv_chat_container).setVisibility(View.GONE);
            findViewById(R.id.call_send_chat_container).setVisibility(View.GONE);
            findViewById(R.id.call_chat_text_container).setVisibility(View.GONE);
            findViewById(R.id.call_content_view).setVisibility(View.GONE);
            findViewById(R.id.user_profile_container).setVisibility(View.GONE);
            findViewById(R.id.include_wizard_view).setVisibility(View.GONE);

            changeSendChatHeight(0);

            if( giftTabAdapter != null ){
                CustomLog.d(TAG, "hideUI giftButtonEnabled.");
                giftTabAdapter.bBtnEnable = true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected int getDp( int dp ){
        // Pixels are dp × density, truncated: 20 dp at density 2.75 gives 55 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }


    /**
     * Restores the saved filter. A stored name that is not a FilterType constant becomes NONE.
     * With no stored key, the default filter is used and also saved, so later calls find it. The
     * method ends by applying the result through switchFilter.
     */
    private void setLastFilter() {
        lastFilterType = ItemContentManager.FilterType.NONE;

        if (Utils.containSharedPrefKey("lastFilterType")) {
            try {
                lastFilterType = ItemContentManager.FilterType.valueOf(Utils.getSharedPrefString("lastFilterType", ItemContentManager.DefaultFilterType.name()));
            }catch (Exception e){
                lastFilterType = ItemContentManager.FilterType.NONE;
            }
        } else {
            CustomLog.d(TAG + this.hashCode(), "setLastFilter Default : " + ItemContentManager.DefaultFilterType.name());
            lastFilterType = ItemContentManager.DefaultFilterType;
            Utils.putSharedPrefString("lastFilterType", ItemContentManager.DefaultFilterType.name());
        }

        switchFilter(lastFilterType);
    }

    /**
     * Same restore rules as setLastFilter, for the face sticker; the type is turned into a file
     * name before it goes to GPUImageRenderer.
     */
    private void setLastFaceStickerType(){
        lastFaceStickerType = ItemContentManager.FaceStickerType.NONE;

        if (Utils.containSharedPrefKey("lastFaceStickerType")) {

            try {
                lastFaceStickerType = ItemContentManager.FaceStickerType.valueOf(Utils.getSharedPrefString("lastFaceStickerType", ItemContentManager.FaceStickerType.NONE.name()));
            }catch (Exception e){
                lastFaceStickerType = ItemContentManager.FaceStickerType.NONE;
            }
        } else {
            CustomLog.d(TAG + this.hashCode(), "setLastFaceSticker Default : " + ItemContentManager.DefaultFaceStickerType.name());
            lastFaceStickerType = ItemContentManager.DefaultFaceStickerType;
            Utils.putSharedPrefString("lastFaceStickerType", ItemContentManager.DefaultFaceStickerType.name());
        }
        GPUImageRenderer.setFaceSticker(ItemContentManager.getInstance().convertFaceStickerTypeToName(lastFaceStickerType));
    }

    /**
     * Decodes the lookup textures for the filter and hands them, with the type, to the peer
     * connection client. An OutOfMemoryError while decoding shows a retry toast, and null is
     * passed instead of the list.
     */
    private void switchFilter(ItemContentManager.FilterType type){
        Log.i("PeerConnectionClient", "::  switchFilter :::::: " + type);
        ArrayList<Bitmap> bitmaps = null;

        try {
            bitmaps = getBitmap(type);
        }catch (OutOfMemoryError e){
            Utils.showSimpleToast(this, getString(R.string.LN_RETRY_MEMORY));
            e.printStackTrace();
        }

        peerConnectionClient.switchFilter(type, bitmaps);
    }

    /**
     * Maps each filter to its lookup textures, decoded from drawables in a fixed order that the
     * client receives as is: LOMO gives [lomo_map, vignette_map], and HEFE gives five maps. Types
     * not listed, such as NONE, give an empty list, and so does a released remote renderer.
     */
    private ArrayList<Bitmap> getBitmap(ItemContentManager.FilterType type) {
        ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
        if(remoteRender == null) return bitmaps;
        switch (type) {
            case LOMO:
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.lomo_map));
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.vignette_map));
                break;
            case LOOKUP_AMATORKA:
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.lookup_amatorka));
                break;
            case LOOKUP_MISS_ETIKATE:
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.lookup_miss_etikate));
                break;
            case SOFT_ELEGANCE:
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.lookup_soft_elegance_1));
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.lookup_soft_elegance_2));
                break;
            case EARLYBIRD:
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.earlybird_curves));
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.earlybird_overlay_map));
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.vignette_map));
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.earlybird_blowout));
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.earlybird_map));
                break;
            case HUDSON:
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.hudson_background));
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.overlay_map));
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.hudson_map));
                break;
            case HEFE:
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.edge_burn));
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.hefe_map));
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.hefe_gradient_map));
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.hefe_soft_light));
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.hefe_metal));
                break;
            case SIERRA:
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.sierra_vignette));
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.overlay_map));
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.sierra_map));
                break;
            case NASHBILLE:
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.nashville_map));
                break;
            case RISE:
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.blackboard));
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.overlay_map));
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.rise_map));
                break;
            case BRANNAN:
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.brannan_process));
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.brannan_blowout));
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.brannan_contrast));
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.brannan_luma));
                bitmaps.add(BitmapFactory.decodeResource(remoteRender.getResources(),
                        R.drawable.brannan_screen));
                break;
        }
        return bitmaps;
    }

    /**
     * Sends a typed line. When the two languages differ and the switch is on, it goes through
     * translateMessage, from this user's language into the other's; otherwise it is sent with an
     * empty translation. Blank text is not sent on either path.
     */
    private void checkTranslate(String text) {
        CustomLog.d(TAG, "checkTranslate " + text);
        String myLanguageCode = ArgoConstants.MY_USER_INFO.getLanguageCode();
        String remoteLanguageCode = otherLanguageCode;

        if( !myLanguageCode.equals(remoteLanguageCode) && isTranslateChecked ) {
            translateMessage(text, remoteLanguageCode, myLanguageCode);
        }else{
            if (!text.trim().equals("")) {
                peerConnectionClient.sendChat(text, "");
                showSenderChatLayout(text, "");
            }
        }
    }

    /**
     * Asks the server for a translation, then sends the untranslated line together with the result
     * and shows both in the sent bubble. The reply is read as data.translations[0].translatedText:
     * {"data":{"translations":[{"translatedText":"Hola"}]}} gives "Hola". A parse error is
     * printed, and then nothing is sent.
     */
    private void translateMessage(String chatMsg, String targetLanguageCode, String sourceLanguageCode) {
        ApiHelper.getInstance().translateMessage(chatMsg, targetLanguageCode, sourceLanguageCode, new CallbackHandler(DirectCallActivity.this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String jsonStrValue = new String(response);
                try{
                    // Wrong-thread use only gets logged, because the exception is caught right
                    // here.
                    checkIfCalledOnValidThread();
                }catch (IllegalStateException e){
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObj = new JSONObject(jsonStrValue);
                    jsonObj = jsonObj.getJSONObject("data");
                    JSONArray array = jsonObj.getJSONArray("translations");
                    String text = array.getJSONObject(0).getString("translatedText");
                    CustomLog.d(TAG, "Translate CALL : " + text);

                    if( !chatMsg.trim().equals("") ) {
                        peerConnectionClient.sendChat(chatMsg, text);
                        showSenderChatLayout(chatMsg, text);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                try{
                    checkIfCalledOnValidThread();
                }catch (IllegalStateException e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Archives a system chat line for the user and inserts or updates the user's last-chat row,
     * depending on whether that row already exists.
     */
    private void saveChatMessage( UserInfo user, String message){
        ChatContent chatContent = new ChatContent(false, 10, message);
        DBHelper.getInstance().saveChatArchive(user.getUserCallNumber(), chatContent);

        int ret = DBHelper.getInstance().isInserted("LastChatHistory", user.getUserCallNumber());
        if( ret == DBHelper.NOT_FOUND)
            DBHelper.getInstance().insertLastChat(user.getUserCallNumber(), chatContent);
        else
            DBHelper.getInstance().updateLastChat(user.getUserCallNumber(), chatContent);

    }

    /**
     * Handles the three report codes. A photo report uploads the stored profile thumbnail, and a
     * video report uploads the captured frame. Verbal abuse ends the call and records the report
     * locally without any upload. An exception while preparing an upload clears isReporting so
     * another report can be made.
     */
    private void reportUser(String reportCallNumber, String reportStr) {
        switch (reportStr) {
            case "IMPROPER_PHOTO":
                try {
                    resizeReportImage(reportCallNumber, "IMPROPER_PHOTO", currentProfile);
                } catch (Exception e) {
                    e.printStackTrace();
                    isReporting = false;
                }
                break;
            case "IMPROPER_VIDEO":
                try {
                    resizeReportImage(reportCallNumber, "IMPROPER_VIDEO", captureScreenData);
                } catch (Exception e) {
                    e.printStackTrace();
                    isReporting = false;
                }
                break;
            case "VERBAL_ABUSE":
                // Ends the call, then stores the report time ("yyyy-MM-dd HH:mm:ss") under the
                // reported number in the cached report list.
                mHandler.sendEmptyMessage(START_LOADING);
                mHandler.sendEmptyMessage(STOP_CONNECT);

                Date nowDate = new Date();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String timeStr = simpleDateFormat.format(nowDate);

                HashMap<String, String> reportList = (HashMap<String, String>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_REPORT_USER_LIST);
                reportList.put(reportCallNumber, timeStr);
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_REPORT_USER_LIST, reportList);
                isReporting = false;
                break;
        }
    }

    /**
     * Scales the report image to 720 × 480 before upload. A failed resize still uploads the
     * report, without an image.
     */
    private void resizeReportImage(String reportCallNumber, String reportStr, byte[] data) {
        int width = 720;
        int height = 480;
        Utils.resizeImageWithSize(data, width, height, new Utils.ImageResizeListener() {
            @Override
            public void onComplete(InputStream is) {
                CustomLog.e(TAG, DirectCallActivity.this.hashCode() + " , create report image");
                uploadReportPicture(reportCallNumber, reportStr, is);
            }

            @Override
            public void onFail() {
                CustomLog.e(TAG, DirectCallActivity.this.hashCode() + " , Failed creating report image");
                uploadReportPicture(reportCallNumber, reportStr, null);
            }
        });
    }

    /**
     * Ends the call before the request, so the upload goes on after the call is gone. A success
     * stores the report time under the reported number; a failure shows a retry toast. Both clear
     * isReporting.
     */
    private void uploadReportPicture(String reportCallNumber, String reportStr, InputStream inputStream) {
        mHandler.sendEmptyMessage(START_LOADING);
        mHandler.sendEmptyMessage(STOP_CONNECT);

        RequestParams params = new RequestParams();
        params.add("reportCode", reportStr);

        ApiHelper.getInstance().reportUser(reportCallNumber, params, new CallbackHandler(DirectCallActivity.this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Date nowDate = new Date();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String timeStr = simpleDateFormat.format(nowDate);

                HashMap<String, String> reportList = (HashMap<String, String>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_REPORT_USER_LIST);
                reportList.put(reportCallNumber, timeStr);
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_REPORT_USER_LIST, reportList);

                isReporting = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                runOnUiThread(() -> {
                    Utils.showSimpleToast(DirectCallActivity.this, R.string.LN_RETRY);
                });
                isReporting = false;
            }
        }, inputStream);
    }




    /**
     * Compares the current thread with the handler's looper thread, which is the main thread, and
     * throws when they differ. Every caller here catches and prints the exception, so in effect it
     * only logs.
     */
    private void checkIfCalledOnValidThread() {
        if (Thread.currentThread() != mHandler.getLooper().getThread()) {
            CustomLog.e(TAG, "checkIfCalledOnValidThread false");
            throw new IllegalStateException("CallFragment method is not called on valid thread");
        }
        CustomLog.e(TAG, "checkIfCalledOnValidThread true");
    }



    /**
     * Payment applies only when the recommended-video feature is on, and then for a host with a
     * non-zero fee or for a call flagged pay-on-receive. For example, a host with fee 10 gives
     * true, and a host with fee 0 and no flag gives false.
     */
    private boolean isNeedPayment(){
        if( !ArgoConstants.USE_RECOMMENDED_VIDEO ) return false;

        return (isHost && payDirectCallTokenFee != 0) || isPaymentWhenVideoRecv;
    }

    /**
     * Only a host is charged here. A non-host who needs payment is not charged in this class,
     * although onDirectRoomCallback still marks the request as paid (free = 0).
     */
    private void procPayment(){
        if( !isNeedPayment() )
            return;

        if( isHost ){
            startHostPaymentTimer();
        }
    }

    /**
     * Charges once at once, and reports the app event after that first charge succeeds. The timer
     * then ticks every second from 0: the 60th tick, 59 s after the start, charges again, and
     * every 60 ticks after that. Ticks after finishing or disconnecting charge nothing, and
     * onDestroy cancels the timer.
     */
    private void startHostPaymentTimer(){
        doPayment(()->{
            postAppEvent();
        });

        paymentTimer = new Timer();
        paymentTimer.schedule(new TimerTask() {
            final int term = DIRECT_CALL_PAYMENT_TERM;
            int time = 0;

            @Override
            public void run() {
                // The counter is changed under a lock on the task itself; the charge is then moved
                // to the UI thread.
                synchronized (this) {
                    time++;
                    if (time < term) return;
                    time = 0;

                    if( isFinishing() || isDisconnecting )
                        return;

                    runOnUiThread(()->{
                        doPayment(null);
                    });
                }
            }
        }, 0, 1000);
    }

    /**
     * Spends one charge of payDirectCallTokenId through useToken. Success runs the optional
     * listener. Failure sets result 2002 and ends the call with STOP_CONNECT.
     */
    private void doPayment( DoneListener listener ){
        CustomLog.d(TAG, TAG_ARDIRECT+"doPayment : " + payDirectCallTokenId + " , " + payDirectCallTokenFee);

        useToken(payDirectCallTokenId, new CheckListener() {
            @Override
            public void check(boolean is) {
                if (is) {
                    CustomLog.d(TAG, TAG_ARDIRECT+"doPayment done : "
                            + "remainToken=" + Utils.getSharedPrefInt(getString(R.string.pref_remain_token)));
                    if( listener != null )
                    listener.done();
                } else {
                    CustomLog.d(TAG, TAG_ARDIRECT+"doPayment fail : "
                            + "remainToken=" + Utils.getSharedPrefInt(getString(R.string.pref_remain_token)) + " > disconnect.");

                    mResultCode = 2002;
                    setResult(2002);
                    mHandler.sendEmptyMessage(STOP_CONNECT);
                }
            }
        });
    }

    /**
     * Reports the launch's app event type with this user's call number; it does nothing without an
     * event type, and the response is only logged.
     */
    private void postAppEvent(){
        if( mEventType == null ) return;
        RequestParams param = new RequestParams();
        param.add("userCallNumber", ArgoConstants.MY_CALL_NUMBER);
        param.add("appEventType", mEventType.name());
        ApiHelper.getInstance().postAppEvent(param, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomLog.d("ARGO", "postAppEvent onSuccess : " + statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.d("ARGO", "postAppEvent onFailure : " + statusCode);
            }
        });
    }

    /**
     * Downloads an emoticon file and plays it. The name comes from the Content-Disposition header:
     * `attachment; filename="smile.webp"` becomes smile.webp once the quotes and semicolons are
     * removed. A name that would resolve outside the content directory is rejected, and the file
     * is neither saved nor played.
     */
    private void downloadEmoticonItem(String itemId) {
        ApiHelper.getInstance().downloadOriginalItemFile("EMOTICON", itemId, new CallbackHandler(DirectCallActivity.this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String fileName = null;
                for (Header header : headers) {
                    if (header.getName().equals("Content-Disposition")) {
                        String val = header.getValue();
                        int idx = val.lastIndexOf("filename=");
                        fileName = val.substring(idx + "filename=".length()).replace("\"", "").replace(";", "");
                        CustomLog.v(TAG, "val : " + val + " file Name : " + fileName);
                    }
                }

                String contentDir = ItemContentManager.EMOTICON_DIR + File.separator + "CONTENT";
                String file = contentDir + File.separator + fileName;
                if( !isPathInside(contentDir, file) ) {
                    CustomLog.e(TAG, "invalid emoticon file name : " + fileName);
                    return;
                }
                Utils.createDirectoryAndSaveFile( responseBody, contentDir, fileName);

                Message msg = new Message();
                msg.what = WIZARD_ANIMATION_START;
                msg.obj = file;
                msg.arg1 = 0;
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Resolves both paths to canonical form, which removes ".." and follows links. It requires the
     * target to lie strictly below the base: base /a/CONTENT with /a/CONTENT/../x resolves to /a/x
     * and gives false, and the base itself also gives false. An IOException while resolving counts
     * as outside.
     */
    private static boolean isPathInside(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sends the gift through GiftTokenManager with the peer connection and the other user's
     * number. The local animation is posted right away, without waiting for a result, unless the
     * screen is finishing.
     */
    private void callSendGiftAPI( String content ){
        GiftTokenManager.SetGiftListener(res->{
        });

        GiftTokenManager.sendGift(DirectCallActivity.this, peerConnectionClient, otherUserCallNumber, content);

        if( !isFinishing() )
            runOnUiThread(() -> showGiftAnim(content));
    }
    /**
     * Accepts a friend request on the server. On success the friend is stored as NORMAL with
     * relation ACCEPT, an accept text in their language is sent, the user list is told to add them
     * and a toast confirms it. 403 and 404 failures show their own toasts; other codes show none
     * here.
     */
    private void addRequestApproval(UserInfo userInfo) {

        RequestParams params = new RequestParams();
        params.add("friendRequestStatusCode", ArgoConstants.FriendRequestSubType.ACCEPT.name());

        ApiHelper.getInstance().responseAddFriend(userInfo.getUserCallNumber(), params, new CallbackHandler(DirectCallActivity.this) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomLog.d("ARGO", "userAddFriend CALL");
                try{
                    checkIfCalledOnValidThread();
                }catch (IllegalStateException e){
                    e.printStackTrace();
                }

                FriendItem item = DBHelper.getInstance().getFriendUser(userInfo.getUserCallNumber());
                item.setFriendStatusCode("NORMAL");
                DBHelper.getInstance().updateFriendUser(item);

                DBHelper.getInstance().updateFriendRelation(userInfo.getUserCallNumber(), ArgoConstants.FriendRequestSubType.ACCEPT.ordinal());

                // The text sent to the new friend is built in their language, while the toast
                // below uses the same localized resources.
                Resources resources = Utils.getLocalizedResources(DirectCallActivity.this, new Locale(userInfo.getLanguageCode()));
                String pmsg = String.format(resources.getString(R.string.LN_FRIEND_RECV_ACCEPT), ArgoConstants.MY_USER_INFO.getUserName());
                sendFriendRelationMessage(userInfo, pmsg, ArgoConstants.FriendRequestSubType.ACCEPT);

                HashMap<String, Object> dataHash = new HashMap<>();
                dataHash.put("userCallNumber", userInfo.getUserCallNumber());

                MainActivity activity = MainActivity.getThis();
                if( activity != null ){
                    activity.sendMessageToFragment(MainActivity.USER_LIST_FRAGMENT, FragmentMessage.ADD_USER, dataHash);
                }


                String message = String.format(resources.getString(R.string.LN_FRIEND_ACCEPT_FRIEND), userInfo.getUserName());
                Utils.showSimpleToast(DirectCallActivity.this, message);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                super.onFailure(statusCode, headers, errorResponse, e);
                try{
                    checkIfCalledOnValidThread();
                }catch (IllegalStateException ee){
                    ee.printStackTrace();
                }

                if( statusCode == 403 ){
                    Utils.showSimpleToast(DirectCallActivity.this, R.string.LN_FRIEND_STOP_USER);
                }else if( statusCode == 404 ){
                    Utils.showSimpleToast(DirectCallActivity.this, R.string.LN_FRIEND_LEAVE_USER);
                }
            }
        });
    }

    /**
     * Declines a friend request. On success the relation becomes IGNORE and an empty-text IGNORE
     * message is sent, which also archives a decline line locally. 403 and 404 failures toast.
     */
    private void addRequestDisapproval(UserInfo userinfo) {

        RequestParams params = new RequestParams();
        params.add("friendRequestStatusCode", ArgoConstants.FriendRequestSubType.IGNORE.name());

        ApiHelper.getInstance().responseAddFriend(userinfo.getUserCallNumber(), params, new CallbackHandler(DirectCallActivity.this) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomLog.d("ARGO", "userAddFriend CALL");
                DBHelper.getInstance().updateFriendRelation(userinfo.getUserCallNumber(), ArgoConstants.FriendRequestSubType.IGNORE.ordinal());
                sendFriendRelationMessage(userinfo, "", ArgoConstants.FriendRequestSubType.IGNORE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                super.onFailure(statusCode, headers, errorResponse, e);
                if( statusCode == 403 ){
                    Utils.showSimpleToast(DirectCallActivity.this, R.string.LN_FRIEND_STOP_USER);
                }else if( statusCode == 404 ){
                    Utils.showSimpleToast(DirectCallActivity.this, R.string.LN_FRIEND_LEAVE_USER);
                }
            }
        });
    }

    /**
     * A host who received a paid call reports its length in whole seconds, with this user's and
     * the caller's numbers. Success is logged with the response body, and failure is left to the
     * base handler.
     */
    private void postHostDirectCallResult(int duringTime){

        RequestParams params = new RequestParams();
        params.put("userCallNumber", ArgoConstants.MY_CALL_NUMBER);
        params.put("callerUserCallNumber", otherUserCallNumber);
        params.put("directCallTime", duringTime);

        CustomLog.e(TAG, "postHostDirectCallResult : " +  params.toString());
        ApiHelper.getInstance().postHostDirectCallResult(params, new CallbackHandler( getApplicationContext() ) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomLog.e(TAG, "postHostDirectCallResult success --- " + new String(responseBody));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                super.onFailure(statusCode, headers, errorResponse, e);
            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }
        });
    }

    /**
     * Uses 1 for the free argument, so cancel and reject messages always go out as non-paid.
     */
    private void sendDirectCallMessage( int subType, String roomId, final String pmsg) {
        ChatXMPP.getInstance().sendDirectCallMsg(otherUserCallNumber, subType, roomId, pmsg, 1);
    }

    /**
     * Lets the request message carry the paid flag computed in onDirectRoomCallback.
     */
    private void sendDirectCallMessage( int subType, String roomId, final String pmsg, int free ){
        ChatXMPP.getInstance().sendDirectCallMsg(otherUserCallNumber, subType, roomId, pmsg, free);
    }

    /**
     * Sends the relation message, then archives a matching chat line in this device's language for
     * ACCEPT or IGNORE; other subtypes are only sent.
     */
    private void sendFriendRelationMessage(UserInfo userInfo, String pmsg, ArgoConstants.FriendRequestSubType subtype) {
        ChatXMPP.getInstance().sendFriendRelationMsg(userInfo.getUserCallNumber(), pmsg, subtype.ordinal());

        if (subtype == ArgoConstants.FriendRequestSubType.ACCEPT) {
            saveChatMessage(userInfo, String.format(getString(R.string.LN_FRIEND_ACCEPT_FRIEND), userInfo.getUserName()));
        }else if (subtype == ArgoConstants.FriendRequestSubType.IGNORE) {
            saveChatMessage(userInfo, String.format(getString(R.string.LN_FRIEND_REJECT_FRIEND), userInfo.getUserName()));
        }
    }



    ////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {
    }

    ////////////////////////////////////////////////////////////////////////////////////////

    // Peer connection statistics callback period in ms.
    private static final int STAT_CALLBACK_PERIOD = 1000;



    /**
     * Created in startConnect and cleared in disconnect. Callbacks that check it for null drop
     * events that arrive after the call ended.
     */
    private AppRTCClient appRtcClient;

    /**
     * The peer connection always renders into these proxies; setSwappedFeeds only changes which
     * on-screen view each proxy points at.
     */
    private ProxyRenderer localProxyRenderer = new ProxyRenderer();
    private ProxyRenderer remoteProxyRenderer = new ProxyRenderer();
    private final List<VideoSink> remoteRenderers = new ArrayList<VideoSink>();
    /**
     * Holds the PeerConnectionClient singleton from startConnect on; it is null before that and
     * after disconnect closes it.
     */
    private PeerConnectionClient peerConnectionClient = null;
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    private boolean iceConnected;
    private AppRTCClient.SignalingParameters signalingParameters;
    private AppRTCAudioManager audioManager = null;

    private boolean isMute = false;
    private boolean callControlFragmentVisible = true;
    private EglBase rootEglBase;
    /**
     * Set when startCall begins, for the delay logs in the ICE and SDP callbacks.
     */
    private long callStartedTimeMs = 0;
    private boolean micEnabled = true;

    /**
     * Set by the home-key receiver, and only once: later home broadcasts are ignored, and onResume
     * restarts the video source.
     */
    private boolean isHomeKeyPressed;
    /**
     * Makes reportError end the call only for the first error.
     */
    private boolean isError;
    /**
     * Set when the other user is in the BeCutoutTable, which stops the caller's request message.
     */
    private boolean isBeCutout;

    /**
     * Turned on by the first disconnect. It stops repeated disconnects, payment charges and late
     * profile or relation updates.
     */
    private boolean isDisconnecting;
    /**
     * Turned on at connect, so the 30-second timeout task does nothing even if it already started
     * running.
     */
    private boolean isCancel;

    /**
     * Blocks a new report while one is being captured or uploaded.
     */
    private boolean isReporting;

    /**
     * Runs on the main looper, so every message below touches views on the UI thread. While the
     * screen is finishing, every message is dropped, including STOP_CONNECT.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if( isFinishing() ){
                return;
            }

            switch (msg.what) {
                case START_LOADING:
                    findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);
                    break;
                case HIDE_CHAT_LAYOUT:
                    findViewById(R.id.call_recv_chat_container).setVisibility(View.GONE);
                    findViewById(R.id.call_send_chat_container).setVisibility(View.GONE);
                    break;
                case START_RECV_FRAME:
                    CustomLog.d(TAG, TAG_ARDIRECT+"START_RECV_FRAME ==============================");
                    // A call that is already ending is not charged.
                    if( isDisconnecting )
                        return;

                    procPayment();
                    break;
                case STOP_CONNECT:
                    disconnect();
                    break;
                case WIZARD_ANIMATION_START:
                    CustomLog.v(TAG, "WIZARD_ANIMATION_START");
                    // arg1 0 means obj is a file path, and 1 means it is a WizardContents constant
                    // name.
                    String content = msg.obj.toString();
                    boolean isName = msg.arg1==0?false:true;
                    showAnimation(content, isName);
                    break;
                case ANIMATION_STOP:
                    // Stops and hides the shared animation view only if it is showing, but
                    // re-enables the gift buttons in every case.
                    if( wizardDraweeView != null && wizardDraweeView.getVisibility() == View.VISIBLE ) {
                        CustomLog.v(TAG, "ANIMATION_STOP");
                        if( wizardDraweeView.getController().getAnimatable() != null )
                            wizardDraweeView.getController().getAnimatable().stop();
                        wizardDraweeView.setVisibility(View.GONE);
                    }
                    if( giftTabAdapter != null ){
                        CustomLog.d(TAG, "ANIMATION_STOP giftButtonEnabled.");
                        giftTabAdapter.bBtnEnable = true;
                    }
                    break;
                case LIKE_ANIMATION_START:
                    showLike();
                    break;
            }
        }
    };

    /**
     * Tells the user that the other side does not support the requested data channel feature; the
     * only button just closes the dialog.
     */
    public void dataChannelNotAvailable() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setCancelable(true);
        ab.setPositiveButton(getString(R.string.LN_CONFIRM), (dialog, which) -> {
        });

        ab.setMessage(getString(R.string.LN_CALL_NOT_SUPPORT));
        AlertDialog dialog = ab.create();
        dialog.show();
    }

    /**
     * Receives the single frame delivered by captureScreen, already on the UI thread.
     */
    private interface CaptureData {

        void onCapture(Bitmap bitmap);
    }


    /**
     * Used only for the receiver's preview before connecting, through the Camera1 API. The WebRTC
     * capturer opens the camera itself once this preview is released.
     */
    private Camera mCamera;
    private SurfaceView mCameraView;
    private SurfaceHolder mCameraHolder;

    /**
     * Created in initRTCComponnet and handed to createPeerConnection. It is null when no camera
     * was found, and then the camera switch only shows a retry toast.
     */
    private VideoCapturer videoCapturer = null;

    ////////////////////////////////////////////////////////////////////////////////////////


    public interface DirectCallListener {
        /**
         * Callbacks that DirectCallBridgeManger calls into the registered screen; onCancel
         * receives the id of the room being cancelled.
         */
        void onReject();
        void onChangeCall();
        void onCancel( String roomId );
    }


    private boolean useCamera2() {
        return false;
    }

    /**
     * Builds a Camera1 capturer through Utils.createCameraCapturer. A camera error shows a memory
     * retry toast, and the other events are ignored. It returns null when no capturer could be
     * made.
     */
    private VideoCapturer createVideoCapturer() {
        Logging.d(TAG, "Creating capturer using camera1 API.");
        VideoCapturer videoCapturer = Utils.createCameraCapturer(new Camera1Enumerator(false), new CameraVideoCapturer.CameraEventsHandler() {
            @Override
            public void onCameraError(String errorDescription) {
                Logging.d(TAG, "videoCapturer onCameraError : " + errorDescription);
                Utils.showSimpleToast(DirectCallActivity.this, getString(R.string.LN_RETRY_MEMORY));
            }

            @Override
            public void onCameraDisconnected() {

            }

            @Override
            public void onCameraFreezed(String errorDescription) {

            }

            @Override
            public void onCameraOpening(String cameraName) {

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
     * When the feeds are swapped, local frames draw into the large remote view and remote frames
     * into the small local one. Mirroring goes only to whichever view shows the local front
     * camera: front camera and swapped gives remoteRender mirrored and localRender not. The method
     * does nothing after the renderers are released.
     */
    private void setSwappedFeeds(boolean isSwappedFeeds) {
        Logging.d(TAG, "setSwappedFeeds: " + isSwappedFeeds);
        if( localRender == null || remoteRender == null ) return;
        localProxyRenderer.setTarget(isSwappedFeeds ? remoteRender : localRender);
        remoteProxyRenderer.setTarget(isSwappedFeeds ? localRender : remoteRender);
        remoteRender.setMirror(isSwappedFeeds && ArgoConstants.CURRENT_CAMERA_FACING == Camera.CameraInfo.CAMERA_FACING_FRONT);
        localRender.setMirror(!isSwappedFeeds && ArgoConstants.CURRENT_CAMERA_FACING == Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    ////////////////////////////////////////////////////////////////////////////////////////

    private void createCamera() {
        // Attaches the surface callback to the preview SurfaceView; startPreview runs once the
        // surface exists.
        mCameraView = findViewById(R.id.camera_preview);
        mCameraHolder = mCameraView.getHolder();
        mCameraHolder.addCallback(cameraHolderCallback);
    }

    private void startPreview() {
        CustomLog.w(TAG, hashCode() + "PREVIEW startPreView");

        // Create an instance of Camera
        try {
            // Opens the chosen camera at 640 × 360, rotates it 90 degrees for the portrait screen
            // and starts the preview. On failure it retries every second until it succeeds. The
            // retries are posted on mHandler, so onDestroy's message clear stops them.
            mCamera = Camera.open( Utils.getCameraDeviceID(new Camera1Enumerator(false)) );
            Utils.setCameraParams(mCamera, 640, 360);
            // Start live preview
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(mCameraHolder);
            mCamera.startPreview();

        } catch (Exception e) {
            e.printStackTrace();
            //카메라 생성 실패 시 1초 후 재시도
            mHandler.postDelayed(() -> {
                CustomLog.e(TAG, hashCode() + "카메라 생성 에러, 1초 후에 재실행");
                startPreview();
            }, 1000);
        }
    }

    /**
     * Adds a full-scale (1.0) frame listener. On the first frame it removes itself on the UI
     * thread and hands the bitmap on, so one press captures one frame.
     */
    private void captureScreen( Activity activity, SurfaceViewRenderer view, CaptureData data ){
        EglRenderer.FrameListener listener = new EglRenderer.FrameListener() {
            @Override
            public void onFrame(Bitmap bitmap) {
                if( activity != null ){
                    activity.runOnUiThread(() -> {
                        view.removeFrameListener(this);
                        data.onCapture(bitmap);
                    });
                }
            }
        };

        view.addFrameListener(listener, 1.f);
    }



    /**
     * Ties the preview camera to the surface's lifetime: opened when the surface appears and
     * released when it goes away.
     */
    private final SurfaceHolder.Callback cameraHolderCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            startPreview();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            CustomLog.w(TAG, DirectCallActivity.this.hashCode() + "surfaceDestroyed");
            releaseCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }
    };

    /**
     * Stops and releases the preview camera and detaches the surface callback, so a later
     * surfaceCreated cannot reopen it. The finally block clears the fields even if release throws.
     */
    private void releaseCamera() {
        CustomLog.w(TAG, "releaseCamera");
        try {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.setErrorCallback(null);
                mCamera.release();
                mCamera = null;
            }

            if (mCameraHolder != null) {
                mCameraHolder.removeCallback(cameraHolderCallback);
                mCameraView = null;
                mCameraHolder = null;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            mCamera = null;
            mCameraView = null;
            mCameraHolder = null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////

    private void initRTCComponnet() {
        // The remote proxy is the only remote sink. One EGL context is shared by both renderers
        // and later passed to the peer connection.
        remoteRenderers.add(remoteProxyRenderer);
        videoCapturer = createVideoCapturer();

        // Create video renderers.
        rootEglBase = EglBase.create();
        // The local view is drawn above the remote one, with aspect fit and the hardware scaler
        // on. The remote view fills its area and is never mirrored by default.
        localRender = (SurfaceViewRenderer) findViewById(R.id.local_video_view);
        localRender.init(rootEglBase.getEglBaseContext(), new VideoListener("localRenderer"));
        localRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        localRender.setMirror(ArgoConstants.CURRENT_CAMERA_FACING == Camera.CameraInfo.CAMERA_FACING_FRONT);
        localRender.setZOrderMediaOverlay(true);
        localRender.setEnableHardwareScaler(true /* enabled */);

        remoteRender = (SurfaceViewRenderer) findViewById(R.id.remote_video_view);
        remoteRender.init(rootEglBase.getEglBaseContext(), new VideoListener("remoteRender"));
        remoteRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        remoteRender.setMirror(false);

        // Start with local feed in fullscreen and swap it to the pip when the call is connected.
        setSwappedFeeds(true /* isSwappedFeeds */);

        // Create peer connection parameters.
        peerConnectionParameters = makePeerConnectionParams();
    }

    /**
     * Tells the two renderers apart by name: the local renderer's first frame applies the saved
     * filter and sticker, and the remote renderer's first frame reapplies mute.
     */
    private class VideoListener implements RendererCommon.RendererEvents{

        private String name;
        public VideoListener( String name ){
            this.name = name;
        }

        @Override
        public void onFirstFrameRendered() {
            if( name.equals("localRenderer") ){
                //로컬 비디오 첫 프레임에 필터와 페이스 스티커 적용
                setLastFilter();
                setLastFaceStickerType();
            }else if( name.equals("remoteRender") ) {
                //상대방 비디오 첫 프레임 수신
                DirectCallActivity.this.startRecvFrame();
            }

        }

        @Override
        public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////

    public void startRecvFrame() {
        // By the first remote frame the peer connection exists, so the mute state chosen earlier
        // now reaches it.
        setSpeakerMute(isMute); //현재 음소거 상태를 다시 적용
    }

    ////////////////////////////////////////////////////////////////////////////////////////

    private void startConnect( boolean isOffer ){
        // Opens the signaling client as the offering or answering side, prepares the shared peer
        // connection factory and starts the call. A delayed call that lands after finishing does
        // nothing.
        CustomLog.d(TAG, TAG_ARDIRECT+"startConnect : isOffer=" + isOffer);

        if (isFinishing()) {
            return;
        }

        // Hiding the SurfaceView destroys its surface, so surfaceDestroyed releases the preview
        // camera before WebRTC opens it.
        findViewById(R.id.camera_preview).setVisibility(View.GONE);

        appRtcClient = new WebSocketRTCClient(this, isOffer);

        // Create connection client.
        peerConnectionClient = PeerConnectionClient.getInstance();
        // On Wi-Fi a network ignore mask is set in the factory options before the factory is
        // created.
        if(Utils.isWifiConnected(DirectCallActivity.this)) {
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            options.networkIgnoreMask = 1 << 2;
            peerConnectionClient.setPeerConnectionFactoryOptions(options);
        }

        peerConnectionClient.createPeerConnectionFactory(DirectCallActivity.this, rootEglBase, peerConnectionParameters, DirectCallActivity.this);

        startCall();
    }

    /**
     * Starts the audio routing, notes the start time, connects the signaling client to the room
     * and arms the 30-second timeout. If ICE has not connected by then, the timeout sends a cancel
     * for this room and ends the call.
     */
    private void startCall() {
        CustomLog.d(TAG, TAG_ARDIRECT+"startCall");
        if (appRtcClient == null) {
            CustomLog.e(TAG, "AppRTC client is not allocated for a call.");
            return;
        }

        CustomLog.d(TAG, "Initializing the audio manager...");
        audioManager = AppRTCAudioManager.create(this);
        audioManager.start( new AppRTCAudioManager.AudioManagerEvents() {
            @Override
            public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice selectedAudioDevice,
                                             Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                CustomLog.d(TAG, "onAudioManagerDevicesChanged: " + availableAudioDevices + ", "
                        + "selected: " + selectedAudioDevice);
            }
        });
        callStartedTimeMs = System.currentTimeMillis();

        // Start room connection.
        appRtcClient.connectToRoom();

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if( !isCancel ) {
                    runOnUiThread(() -> {
                        CustomLog.e(TAG, "TIMEOUT");
                        Resources resources = Utils.getLocalizedResources(DirectCallActivity.this, new Locale(otherLanguageCode));
                        String pmsg = resources.getString(R.string.LN_FRIEND_DIRECTCALL_CANCEL);
                        sendDirectCallMessage(ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_CANCEL.ordinal(), roomId, pmsg);
                        mHandler.sendEmptyMessage(STOP_CONNECT);
                    });
                }
            }
        };
        mTimer = new Timer();
        mTimer.schedule(task, CALL_WAIT_TIME);
    }

    /**
     * Ends the current call so a new one can replace it: a REJECT is sent for this room, the
     * result becomes RESULT_DIRECT_RESTART and STOP_CONNECT follows.
     */
    private void changeCall() {
        Resources resources = Utils.getLocalizedResources(DirectCallActivity.this, new Locale(otherLanguageCode));
        String pmsg = resources.getString(R.string.LN_FRIEND_DIRECTCALL_CANCEL);
        sendDirectCallMessage(ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_REJECT.ordinal(), roomId, pmsg);
        mResultCode = RESULT_DIRECT_RESTART;
        setResult(RESULT_DIRECT_RESTART);
        mHandler.sendEmptyMessage(STOP_CONNECT);
    }

    /**
     * Ends the call once: the timeout timer is cancelled on every call, and the rest runs only the
     * first time. It hides the UI, records the call length and history when the call had
     * connected, then releases the signaling client, renderers, audio, EGL and the peer
     * connection. When no peer client exists it posts finish; otherwise finish comes from
     * onPeerConnectionClosed.
     */
    private void disconnect() {
        CustomLog.e(TAG, "disconnect");
        if( mTimer != null ) {
            mTimer.cancel();
        }

        if ( isDisconnecting ) {
            return;
        }else{
            isDisconnecting = true;
        }

        hideUI();
        findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);

        // History is written only for a call that connected and whose start time callConnected
        // stored in DataCash.
        if( isConnected && DataCash.getInstance().isDataInserted(getString(R.string.pref_direct_call_start_time)) ) {
            long startTime = (long) DataCash.getInstance().get(getString(R.string.pref_direct_call_start_time));
            long endTime = System.currentTimeMillis();

            long callMs = endTime - startTime;
            long remainingMs = callMs;
            // Splits the length into h:m:s, e.g. 3,723,500 ms gives 1 h, then 123,500 ms left
            // gives 2 min, then 3,500 ms left gives 3 s, so "01:02:03".
            int hour = (int) remainingMs / (1000 * 60 * 60);
            remainingMs = remainingMs - (1000 * 60 * 60 * hour);
            int min = (int) remainingMs / (1000 * 60);
            remainingMs = remainingMs - (1000 * 60 * min);
            int second = (int) remainingMs / 1000;

            String duringTime = String.format("%02d:%02d:%02d", hour, min, second);
            CustomLog.e(TAG, "duringTime : " + duringTime + " , " + callMs);

            Date nowDate = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            String timeStr = simpleDateFormat.format(nowDate);

            ChatContent chatContent = new ChatContent(false, 17, duringTime, timeStr);
            // The receiver's history row and last-chat entry are marked as received; the caller's
            // are not.
            if (CALLTYPE_CALLER.equals(callType)) {
                DBHelper.getInstance().insertDirectCallHistory(otherUserCallNumber, roomId, 17, timeStr, duringTime, false);
            } else if (CALLTYPE_RECIEVER.equals(callType)) {
                chatContent.setRecved(true);
                DBHelper.getInstance().insertDirectCallHistory(otherUserCallNumber, roomId, 17, timeStr, duringTime, true);
            }

            int ret = DBHelper.getInstance().isInserted("LastChatHistory", otherUserCallNumber);
            if (ret == DBHelper.NOT_FOUND)
                DBHelper.getInstance().insertLastChat(otherUserCallNumber, chatContent);
            else
                DBHelper.getInstance().updateLastChat(otherUserCallNumber, chatContent);


            MainActivity activity = MainActivity.getThis();
            if( activity != null ){
                HashMap<String,Object> hash = new HashMap<>();
                hash.put("userCallNumber", otherUserCallNumber);
                activity.sendMessageToFragment(MainActivity.CHAT_FRAGMENT, FragmentMessage.REFRESH, hash);

                // A host who received a paid call reports the length in whole seconds: 125,400 ms
                // gives 125. This runs only when the main activity exists.
                if( ArgoConstants.USE_RECOMMENDED_VIDEO && (ArgoConstants.amIHost() && CALLTYPE_RECIEVER.equals(callType) && DirectCallBridgeManger.isRecvPaymentCall(DirectCallActivity.this.free)) ){
                    postHostDirectCallResult((int)(callMs / 1000.f) );
                }
            }
        }


        // Remote audio is switched off first, then the signaling client, renderers, audio manager
        // and EGL context are released, each field cleared so no later callback uses it.
        activityRunning = false;
        if (peerConnectionClient != null) {
            peerConnectionClient.setRemoteAudioEnabled(false);
        }

        if( appRtcClient != null ){
            appRtcClient.disconnectFromRoom();
            appRtcClient = null;
        }

        if (localRender != null) {
            localRender.release();
            localRender = null;
        }
        if (remoteRender != null) {
            remoteRender.release();
            remoteRender = null;
        }
        if (audioManager != null) {
            try{
                audioManager.stop();
            }catch (Exception e){
                e.printStackTrace();
            }
            audioManager = null;
        }
        if (rootEglBase != null) {
            rootEglBase.release();
            rootEglBase = null;
        }
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        } else {
            mHandler.post(() -> finish());
        }
    }

    // Disconnect from remote resources, dispose of local resources, and exit.
    private void disconnectWithErrorMessage(final String errorMessage) {
        // Logs the error and ends the call like any other stop.
        CustomLog.e(TAG, "disconnectWithErrorMessage : " + errorMessage);
        mHandler.sendEmptyMessage(START_LOADING);
        mHandler.sendEmptyMessage(STOP_CONNECT);
    }

    /**
     * Only the first error ends the call; later errors from the channel or the peer connection are
     * ignored.
     */
    private void reportError(final String errorMessage) {
        CustomLog.e(TAG, "reportError");
        runOnUiThread(() -> {
            if (!isError) {
                isError = true;
                disconnectWithErrorMessage(errorMessage);
            }
        });
    }

    /**
     * Records the choice even before a peer connection exists; startRecvFrame applies it again
     * once remote video starts.
     */
    public void setSpeakerMute(boolean mute) {
        isMute = mute;
        if (peerConnectionClient != null) {
            peerConnectionClient.setRemoteAudioEnabled(!mute);
        }
    }



    @Override
    public void onConnectedToRoom(final AppRTCClient.SignalingParameters params) {
        // Signaling reports on its own terms; the peer connection is created on the UI thread.
        runOnUiThread(() -> onConnectedToRoomInternal(params));
    }

    /**
     * Creates the peer connection with the proxy sinks and the capturer. The initiator makes an
     * offer. Otherwise the room's offer is applied, an answer is created and the ICE candidates
     * already in the room are added. Nothing happens after disconnect cleared the client.
     */
    private void onConnectedToRoomInternal(final AppRTCClient.SignalingParameters params) {
        if( peerConnectionClient == null ) return;


        CustomLog.v(TAG, "onConnectedToRoomInternal");
        signalingParameters = params;
        peerConnectionClient.createPeerConnection(rootEglBase, localProxyRenderer, remoteRenderers, videoCapturer, signalingParameters);

        if (signalingParameters.initiator) {
            peerConnectionClient.createOffer();
        } else {
            if (params.offerSdp != null) {
                peerConnectionClient.setRemoteDescription(params.offerSdp);
                // Create answer. Answer SDP will be sent to offering client in
                // PeerConnectionEvents.onLocalDescription event.
                peerConnectionClient.createAnswer();
            }
            if (params.iceCandidates != null) {
                // Add remote ICE candidates from room.
                for (IceCandidate iceCandidate : params.iceCandidates) {
                    peerConnectionClient.addRemoteIceCandidate(iceCandidate);
                }
            }
        }
    }


    /**
     * A closed signaling channel ends the call like a hang-up.
     */
    @Override
    public void onChannelClose() {
        CustomLog.e(TAG, "onChannelClose");
        mHandler.sendEmptyMessage(START_LOADING);
        mHandler.sendEmptyMessage(STOP_CONNECT);
    }

    @Override
    public void onChannelError(final String description) {
        // A signaling error goes through reportError, so only the first error ends the call.
        reportError(description);
    }

    @Override
    public void invalideRoom() {
        CustomLog.e(TAG, "invalideRoom");
        mHandler.sendEmptyMessage(START_LOADING);
        mHandler.sendEmptyMessage(STOP_CONNECT);
    }

    /**
     * Stores the room id the signaling server assigned, replacing the extra. A caller who is not
     * blocked then sends the request to the other user, with this user's name in the other user's
     * language and the paid flag from isNeedPayment.
     */
    @Override
    public void onDirectRoomCallback(String roomID, String offerID, String answerID) {
        CustomLog.e(TAG, "onDirectRoomCallback. roomID:" + roomID + ", offerID:" + offerID + ", answerID:" + answerID);
        DirectCallActivity.roomId = roomID;

        Resources resources = Utils.getLocalizedResources(DirectCallActivity.this, new Locale(otherLanguageCode));
        String pmsg = String.format(resources.getString(R.string.LN_CALL_RECV_CALL),  ArgoConstants.MY_USER_INFO.getUserName());
        String languageCode = ArgoConstants.MY_USER_INFO.getLanguageCode();

        if (CALLTYPE_CALLER.equals(callType) && !isBeCutout) {
            int free = !(isNeedPayment()) ? 1 : 0;//0이면 결제 수신 1이면 일반 수신

            CustomLog.d(TAG, TAG_ARDIRECT+"onDirectRoomCallback. sendDirectCallMessage : roomID=" + roomID + ", pmsg=" + pmsg
                    + ", free=" + free + ", languageCode=" + languageCode);
            sendDirectCallMessage(ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_REQUEST.ordinal(), roomID, pmsg, free);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////



    @Override
    public void onIceConnected() {
        // The delay from startCall is measured on the callback's thread; the connect work runs on
        // the UI thread.
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        runOnUiThread(() -> {
            CustomLog.e(TAG, "ICE connected, delay=" + delta + "ms");
            iceConnected = true;
            callConnected();
        });
    }

    /**
     * Marks the call connected and disarms the timeout (isCancel first, so a task already running
     * does nothing). It shows the controls, puts the remote feed full screen, starts the keyboard
     * provider and stores the start time for disconnect. Filters, stats and payment follow only
     * when the client exists and no error was reported.
     */
    private void callConnected() {
        isConnected = true;
        isCancel = true;
        mTimer.cancel();
        showUI();
        setSwappedFeeds(false);
        findViewById(R.id.directcall_reciever_container).setVisibility(View.GONE);
        findViewById(R.id.directcall_caller_container).setVisibility(View.GONE);
        findViewById(R.id.connecting_text).setVisibility(View.GONE);

        keyboardHeightProvider = new KeyboardHeightProvider(this);
        keyboardHeightProvider.setKeyboardHeightObserver(this);
        keyboardHeightProvider.start();

        DataCash.getInstance().put(getString(R.string.pref_direct_call_start_time), Long.valueOf(System.currentTimeMillis()));
        CustomLog.i(TAG, "Call connected: delay=" + (System.currentTimeMillis() - callStartedTimeMs) + "ms");
        // The screen still shows the call controls in this case, but no filter, stats or payment
        // is started.
        if (peerConnectionClient == null || isError) {
            CustomLog.w(TAG, "Call is connected in closed or error state");
            return;
        }
        updateVideoView();
        peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
        // START_RECV_FRAME leads to procPayment, so a call already ending is not charged.
        if (!isDisconnecting) {
            mHandler.sendEmptyMessage(START_RECV_FRAME);
        }
    }

    @Override
    public void onIceDisconnected() {
        CustomLog.e(TAG, "ICE disconnected");
        iceConnected = false;
        mHandler.sendEmptyMessage(START_LOADING);
        mHandler.sendEmptyMessage(STOP_CONNECT);
    }


    /**
     * Builds the connection settings from string resource defaults; only the data channel switch
     * comes from user preferences. A resolution or fps string in an unexpected shape falls back to
     * 0, and the data channel parameters are null when the switch is off.
     */
    private PeerConnectionClient.PeerConnectionParameters makePeerConnectionParams() {
        boolean videoCallEnabled = Boolean.valueOf(getString(R.string.pref_videocall_default));
        String videoCodec =getString(R.string.pref_videocodec_default);
        String audioCodec = getString(R.string.pref_audiocodec_default);
        boolean hwCodecAcceleration = Boolean.valueOf(getString(R.string.pref_codec_hw_acceleration_default));
        boolean captureToTexture = Boolean.valueOf(getString(R.string.pref_capturetotexture_default));
        boolean noAudioProcessing = Boolean.valueOf(getString(R.string.pref_noaudioprocessing_default));
        boolean aecDump = Boolean.valueOf(getString(R.string.pref_aecdump_default));
        boolean useOpenSLES = Boolean.valueOf(getString(R.string.pref_opensles_default));
        boolean disableBuiltInAEC = Boolean.valueOf(getString(R.string.pref_disable_built_in_aec_default));
        boolean disableBuiltInAGC = Boolean.valueOf(getString(R.string.pref_disable_built_in_agc_default));
        boolean disableBuiltInNS = Boolean.valueOf(getString(R.string.pref_disable_built_in_ns_default));
        boolean enableLevelControl = Boolean.valueOf(getString(R.string.pref_enable_level_control_default));

        // Get video resolution from settings.
        int videoWidth = 0;
        // A value such as "1280 x 720" splits on spaces and "x" into 1280 and 720; any other shape
        // leaves 0 × 0.
        int videoHeight = 0;
        String resolution = getResources().getString(R.string.pref_resolution_default);

        String[] dimensions = resolution.split("[ x]+");
        if (dimensions.length == 2) {
            try {
                videoWidth = Integer.parseInt(dimensions[0]);
                videoHeight = Integer.parseInt(dimensions[1]);
            } catch (NumberFormatException e) {
                videoWidth = 0;
                videoHeight = 0;
                CustomLog.e(TAG, "Wrong video resolution setting: " + resolution);
            }
        }

        // Get camera fps from settings.
        int cameraFps = 0;
        // A value such as "30 fps" splits into ["30", "fps"], giving 30; a string without exactly
        // two parts leaves 0.
        String fps = getString(R.string.pref_fps_default);
        String[] fpsValues = fps.split("[ x]+");
        if (fpsValues.length == 2) {
            try {
                cameraFps = Integer.parseInt(fpsValues[0]);
            } catch (NumberFormatException e) {
                cameraFps = 0;
                CustomLog.e(TAG, "Wrong camera fps setting: " + fps);
            }
        }

        // Get video and audio start bitrate.
        int videoStartBitrate = Integer.parseInt(getString( R.string.pref_startvideobitratevalue_default));
        // Both start bitrates must be plain integers in resources, or parseInt throws.
        int audioStartBitrate = Integer.parseInt(getResources().getString(R.string.pref_startaudiobitratevalue_default));

        // Check statistics display option.
        boolean displayHud = Boolean.valueOf(getString(R.string.pref_tracing_default));

        // Data channel settings are built only when the data channel preference is on, and are
        // left null otherwise.
        PeerConnectionClient.DataChannelParameters dataChannelParameters = null;
        if (Utils.getSharedPrefBoolean(getString(R.string.pref_enable_datachannel_key), true)) {
            dataChannelParameters = new PeerConnectionClient.DataChannelParameters(true, -1,
                    -1, "", false, 25);
        }
        return new PeerConnectionClient.PeerConnectionParameters(videoCallEnabled,  false, displayHud, videoWidth, videoHeight, cameraFps, videoStartBitrate, videoCodec, hwCodecAcceleration, captureToTexture, audioStartBitrate, audioCodec, noAudioProcessing,  aecDump, false, useOpenSLES, disableBuiltInAEC, disableBuiltInAGC, disableBuiltInNS, false, false, dataChannelParameters);
    }

    ////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onPeerConnectionCreated() {
    }

    @Override
    public void onPeerConnectionError(final String description, boolean isRestart) {
        // A peer connection error goes through reportError, so only the first error ends the call.
        reportError(description);
    }

    @Override
    public void onPeerConnectionClosed() {
        // disconnect leaves finish to this callback whenever a peer client existed.
        mHandler.post(() -> finish());
    }

    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
    }

    /**
     * Local ICE candidates are forwarded to the other side through the signaling client, until
     * disconnect clears it.
     */
    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        runOnUiThread(() -> {
            if (appRtcClient != null) {
                appRtcClient.sendLocalIceCandidate(candidate);
            }
        });
    }

    /**
     * Removals of local candidates are forwarded the same way and dropped after disconnect.
     */
    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        runOnUiThread(() -> {
            if (appRtcClient != null) {
                appRtcClient.sendLocalIceCandidateRemovals(candidates);
            }
        });
    }

    /**
     * The initiator sends its SDP as an offer and the other side as an answer. A configured
     * maximum video bitrate is applied after sending.
     */
    @Override
    public void onLocalDescription(final SessionDescription localSdp) {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        runOnUiThread(() -> {
            if (appRtcClient != null) {
                CustomLog.e(TAG, "Sending " + localSdp.type + ", delay=" + delta + "ms");
                if (signalingParameters != null && signalingParameters.initiator) {
                    appRtcClient.sendOfferSdp(localSdp);
                } else {
                    appRtcClient.sendAnswerSdp(localSdp);

                }
                if (peerConnectionParameters.videoMaxBitrate > 0) {
                    CustomLog.d(TAG, "Set video maximum bitrate: " + peerConnectionParameters.videoMaxBitrate);
                    if (peerConnectionClient != null) {
                        peerConnectionClient.setVideoMaxBitrate(peerConnectionParameters.videoMaxBitrate);
                    }
                }
            }
        });
    }

    /**
     * Applies the remote SDP; the answering side then creates its answer, which onLocalDescription
     * sends.
     */
    @Override
    public void onRemoteDescription(final SessionDescription sdp) {
        runOnUiThread(() -> {
            if (peerConnectionClient == null) {
                CustomLog.e(TAG, "Received remote SDP for non-initilized peer connection.");
                return;
            }
            peerConnectionClient.setRemoteDescription(sdp);
            if (!signalingParameters.initiator) {
                peerConnectionClient.createAnswer();
            }
        });
    }

    /**
     * Remote candidates that arrive before the client exists, or after it closed, are logged and
     * dropped.
     */
    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        runOnUiThread(() -> {
            if (peerConnectionClient == null) {
                CustomLog.e(TAG, "Received ICE candidate for a non-initialized peer connection.");
                return;
            }
            peerConnectionClient.addRemoteIceCandidate(candidate);
        });
    }

    @Override
    public void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates) {
        runOnUiThread(() -> {
            if (peerConnectionClient == null) {
                CustomLog.e(TAG, "Received ICE candidate removals for a non-initialized peer connection.");
                return;
            }
            peerConnectionClient.removeRemoteIceCandidates(candidates);
        });
    }

    @Override
    public void onPrivateChat(int type, String extraMsg){

    }

    @Override
    public void onRecommendVideoList(String extraMsg) {

    }

    @Override
    public void onShowChat(final String message, final String translatedMsg) {
        // A chat line from the other side, shown in the received bubble.
        showReceiverChatLayout(message, translatedMsg);
    }

    /**
     * Adds the hearts carried by the gift to the stored total (40 stored plus 5 received gives
     * 45), plays the gift animation and asks the main screen to refresh tokens.
     */
    @Override
    public void onReceiveGift(String content, int heartNum) {

        int heart = Utils.getSharedPrefInt(getString(R.string.pref_remain_heart), 0) + heartNum;
        Utils.putSharedPrefInt(getString(R.string.pref_remain_heart), heart);
        runOnUiThread(()-> showGiftAnim(content));
        updateToken();
    }

    @Override
    public void onMatchingTimeout() {
    }

    @Override
    public void onUserFind(boolean isSuccess, String lastUserCallNumber, String msg) {
    }

    @Override
    public void onPassUser() {
    }

    /**
     * Negative ids are ignored. With no file name, the id indexes the built-in WizardContents:
     * with 5 constants, ids 0 to 4 play and 5 is ignored. A name starting with "like" plays the
     * like animation. Any other name is an emoticon file that is played if present, downloaded if
     * missing and rejected if it resolves outside the content directory.
     */
    @Override
    public void onShowIcon(final int itemId, final String customFile, final String index) {
        if (itemId < 0) return;

        CustomLog.d(TAG, "onShowIcon, "+itemId+" , "+customFile+" , " + index);
        if( customFile == null ) {
            WizardContentData.WizardContents[] list = WizardContentData.WizardContents.values();
            CustomLog.d(TAG, "onShowIcon, " + list.length + " , " + itemId + " , " + (itemId > list.length - 1));
            if ( itemId > list.length -1 ) return;
            Message msg = new Message();
            msg.what = WIZARD_ANIMATION_START;
            msg.arg1 = 1;
            msg.obj = list[itemId].name();
            mHandler.sendMessage(msg);
        }else if( !customFile.startsWith("like") ){
            try {
                String dir =  ItemContentManager.EMOTICON_DIR + File.separator + "CONTENT";
                String path = dir + File.separator + customFile + ".webp";
                if( !isPathInside(dir, path) ) {
                    CustomLog.e(TAG, "onShowIcon, invalid icon name : " + customFile);
                    return;
                }
                File file = new File(path);
                if( file.exists() ) {
                    CustomLog.d(TAG, "onShowIcon, path : " + path);
                    Message msg = new Message();
                    msg.what = WIZARD_ANIMATION_START;
                    msg.obj = path;
                    msg.arg1 = 0;
                    mHandler.sendMessage(msg);
                }else{
                    downloadEmoticonItem(customFile);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }else{
            try {
                CustomLog.d(TAG, "onShowLike");
                Message msg = new Message();
                msg.what = LIKE_ANIMATION_START;
                mHandler.sendMessage(msg);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the received bubble for 3 s: a translated line goes on top with the untranslated text
     * below it, and an untranslated line uses only the top row. Removing the pending hide first
     * gives every new message a full 3 s.
     */
    private void showReceiverChatLayout(final String message, final String translatedMsg) {
        mHandler.removeMessages(HIDE_CHAT_LAYOUT);

        mHandler.post(() -> {
            if( isFinishing() || isDestroyed() )
                return;

            // An empty or null translation means the text was not translated.
            if (translatedMsg != null && !translatedMsg.equals("")) {
                findViewById(R.id.call_recv_chat_down).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.call_recv_chat_up)).setText(translatedMsg);
                ((TextView) findViewById(R.id.call_recv_chat_down)).setText(message);
            } else {
                ((TextView) findViewById(R.id.call_recv_chat_up)).setText(message);
                findViewById(R.id.call_recv_chat_down).setVisibility(View.GONE);
            }
            findViewById(R.id.call_recv_chat_container).setVisibility(View.VISIBLE);
        });
        mHandler.sendEmptyMessageDelayed(HIDE_CHAT_LAYOUT, 3000);

    }

    /**
     * Shows the sent bubble for 3 s and clears the input field, but only when the data channel
     * offers the CHAT level. The pending hide is removed first so each new message gets a full 3
     * s.
     */
    private void showSenderChatLayout(final String message, final String translatedMsg) {
        if( !peerConnectionClient.isAvailableLevel(PeerConnectionClient.DataChannelParameters.ChannelLevel.CHAT) ) return;

        mHandler.removeMessages(HIDE_CHAT_LAYOUT);

        mHandler.post(() -> {
            if( isFinishing() || isDestroyed() )
                return;

            ((TextView) findViewById(R.id.call_send_chata_up)).setText(message);

            // An empty translation hides the second row, so only the typed text shows.
            if (translatedMsg != null && !translatedMsg.equals("")) {
                findViewById(R.id.call_send_chat_down).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.call_send_chat_down)).setText(translatedMsg);
            } else {
                findViewById(R.id.call_send_chat_down).setVisibility(View.GONE);
            }
            findViewById(R.id.call_send_chat_container).setVisibility(View.VISIBLE);
            ((EditText) findViewById(R.id.call_chat_edit_text)).setText("");
        });
        mHandler.sendEmptyMessageDelayed(HIDE_CHAT_LAYOUT, 3000);
    }

    ////////////////////////////////////////////////////////////////////////////////////////

}
