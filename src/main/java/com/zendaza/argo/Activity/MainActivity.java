/*
 * Hosts the app's main screen: a five-page view pager of chat, user-list, history, call-preview
 * and settings fragments, a side drawer with profile and options, and the XMPP chat connection
 * that feeds them. onCreate validates the session, builds the views, then chains server lookups
 * that end by starting XMPP and a ten-minute refresh timer. Incoming XMPP events are turned into
 * Messages on a main-looper Handler, which either passes them to the open chat screen through the
 * static ChattingListener or raises a toast and refreshes the chat list. Other classes reach
 * fragments only through sendMessageToFragment, which maps the fixed fragment numbers to pager
 * positions.
 */
package com.zendaza.argo.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Camera.CameraInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.zendaza.argo.R;
import com.zendaza.argo.Activity.main.DirectCallActivity;
import com.zendaza.argo.Activity.main.IntroduseActivity;
import com.zendaza.argo.Activity.main.MyProfileDialogActivity;
import com.zendaza.argo.Activity.main.UserManageDialogActivity;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Async.FileTransferHelper;
import com.zendaza.argo.Async.NatHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Chat.ChatXMPP;
import com.zendaza.argo.Dialog.LoadingDialog;
import com.zendaza.argo.Dialog.NoticeDialog;
import com.zendaza.argo.Fragment.CallPagerFragment;
import com.zendaza.argo.Fragment.ChatRoomFragment;
import com.zendaza.argo.Fragment.HistoryFragment;
import com.zendaza.argo.Fragment.SettingFragment;
import com.zendaza.argo.Fragment.UserListFragment;
import com.zendaza.argo.Interface.FragmentLifeCycle;
import com.zendaza.argo.Manager.DirectCallBridgeManger;
import com.zendaza.argo.Model.FilterItemElement;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.CustomDrawerLayout;
import com.zendaza.argo.Others.CustomViewPager;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.Others.ItemContentManager;
import com.zendaza.argo.Others.RadiusImageView;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;
import com.zendaza.argo.Utils.RecycleUtils;
import com.zendaza.argo.Utils.Utils;
import com.zendaza.argo.view.ObjectDetector.BadObjectDetector;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
	private static final String TAG = "MainActivity";
	/**
	 * Handler message codes used only inside this activity; the MESSAGE_* codes handled below are
	 * not declared here.
	 */
	private static final int REFRESH_CHAT_FRAGMENT = 1004;
	private static final int SHOW_NOTICE = 1005;
	private static final int XMPP_RECONNECT = 1006;
	private static final int FILE_DOWNLOAD_DONE = 1002;
	private static final int FILE_DOWNLOAD_START = 1003;
	/**
	 * Counted in one-second timer ticks, so 10 * 60 = 600 ticks between session refreshes.
	 */
	public static final int XMPP_KEEP_ALIVE_TERM = 10 * 60; // 10분 마다 소켓 재 접속
	public static final int XMPP_RECONNECT_DELAY = 30;
	/**
	 * Set to true by disconnectXmpp(true) to mark that the disconnect should be followed by a
	 * reconnect.
	 */
	public static boolean XMPP_RECONNECT_TRY = false;

	/**
	 * Fragment numbers, not pager positions; subtracting USER_LIST_FRAGMENT gives the position for
	 * the call pager, e.g. 14 - 11 = 3, while sendMessageToFragment maps the others explicitly.
	 */
	public static final int SETTING_FRAGMENT          = 15;
	public static final int USER_LIST_FRAGMENT        = 11;
	public static final int CHAT_FRAGMENT             = 12;
	public static final int HISTORY_FRAGMENT          = 13;
	public static final int CALL_PAGER_FRAGMENT       = 14;

	public static final int REQUEST_ADD_FRIEND			= 2010;
	public static final int RESULT_ADD_FRIEND 			= 2011;

	public static final int REQUEST_CHAT_ROOM 			= 2020;
	public static final int RESULT_CHAT_ROOM_CLOSE 		= 2021;
	public static final int RESULT_CHAT_ROOM_EXIT 		= 2022;

	public static final int REQUEST_PURCHASE			= 2030;
	public static final int RESULT_PURCHASE_SUCCESS 	= 2031;

	public static final int REQUEST_MATCHING_USER_PROFILE = 2040;

	private ViewGroup main_drawer_my_info_btn;
	private RadiusImageView main_drawer_my_image;
	private TextView main_drawer_name_tv;
	private ViewGroup main_drawer_coin_btn;
	private TextView main_drawer_coin_tv;
	private TextView main_drawer_like_tv;
	private ViewGroup main_drawer_shop_btn;
	private ViewGroup main_drawer_friends_btn;
	private ViewGroup main_drawer_friends_layout;
	private ViewGroup main_drawer_friends_list_btn;
	private ViewGroup main_drawer_friends_hidden_btn;
	private ViewGroup main_drawer_friends_blocked_btn;
	private ViewGroup main_drawer_settings_btn;
	private ViewGroup main_drawer_settings_layout;
	private ViewGroup main_drawer_introduce_btn;
	private ViewGroup main_drawer_remove_history_btn;
	private ViewGroup main_drawer_logout_btn;
	private ViewGroup main_drawer_review_btn;
	private Switch main_drawer_blurry_option_switch;
	private Switch main_drawer_all_alarm_switch;

	/**
	 * Static handle to the live instance, set in onCreate and cleared in onDestroy; getThis() and
	 * the handler use it to tell whether the activity is still alive.
	 */
	private static MainActivity mActivity;
	private ConsentInformation consentInformation;

	public SectionsPagerAdapter mSectionsPagerAdapter;

	private CustomViewPager mViewPager;
	public CustomDrawerLayout mRootDrawerLayout;

	private ChatXMPP xmpp;
	/**
	 * True from a home or recent-apps key press until onResumeProc; while set, reconnects and the
	 * periodic refresh are skipped.
	 */
	private boolean isHomeKeyPressed;

	public static String CHAT_TAG = "ChatXMPP_TAG";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the base class already sees this activity as the main,
		// non-sub screen when its own onCreate runs.
		isMainSubActivity = false;

		super.onCreate(savedInstanceState);
		CustomLog.d(TAG, "ARLAUNCH MainActivity onCreate ======================================");

		// Without an access token no API call can succeed, so the app is restarted and nothing
		// else, not even the layout, is set up.
		if(StringUtils.isNullOrEmpty(ArgoConstants.ACCESS_TOKEN))
		{
			CustomLog.e(TAG, "ARLAUNCH MainActivity ACCESS_TOKEN is Null.");
			Utils.RestartApp(this);
			return;
		}

		setContentView(R.layout.activity_main);
		mActivity = this;

		// With no database instance none of the user data below can be read; the user gets a retry
		// toast and every activity in the task is closed.
		if(DBHelper.getInstance() == null) {
			if(getApplicationContext() != null) Utils.showSimpleToast(getApplicationContext(), R.string.LN_RETRY);
			finishAffinity();
			return;
		}

		// When no stored profile exists updateMyInfoMain has already begun logout, so the rest of
		// setup is skipped.
		if(!updateMyInfoMain()) return;
		initComponent();
		initDrawer();

		initBroadcastReceiver();
		initCallStateReceiver();
		checkNoticeDate();

		checkExpiredContents();
		
		sendAppUseHistory(false);

		// The loading dialog stays up until the sync-date and first category requests finish, and
		// it is dismissed in the nested callback below.
		mLoadingDialog.show();

		// start actions ------------------
		updateToken();
		// Refreshes my profile from the server and only repaints the drawer header if the lookup
		// reports success.
		cmd1_2_lookupMyInfo(result -> {
			if(result) getMyStatus();
		}, true);

		// Steps run in strict order: sync dates, then the first category request, then XMPP and
		// its timer, so chat starts only after the base data is in place.
		cmd1_3_getSyncDate(() -> requestCategory_1(() -> {
			if(mLoadingDialog != null) mLoadingDialog.dismiss();

			initChatXmpp();
			startXmppTimer();

			// The second category request refreshes the user and chat lists only after its own
			// data has arrived, then refreshes recommendations without forcing an XMPP reconnect.
			requestCategory_2(() -> {

				sendMessageToFragment(USER_LIST_FRAGMENT, FragmentMessage.REFRESH, null);
				sendMessageToFragment(CHAT_FRAGMENT, FragmentMessage.REFRESH, null);
				updateSessionAndInfo(false);
			});

			checkUpdate(() -> {
				// after check update version
			});

			downloadItemThumbnail();
			lookUpGcmRegId();
		}));

		checkAdmobTerms();
	}

	/**
	 * 광고 Consent 정보를 갱신하고 필요하면 동의 폼을 띄운다.
	 */
	private void checkAdmobTerms() {
		// Requests ad consent status with the under-age tag off; a consent form is shown only when
		// the platform reports one is required, and both error paths are just logged.
		ConsentRequestParameters params = new ConsentRequestParameters.Builder()
				.setTagForUnderAgeOfConsent(false)
				.build();

		consentInformation = UserMessagingPlatform.getConsentInformation(this);
		consentInformation.requestConsentInfoUpdate(
				this,
				params,
				() -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(
						this,
						loadAndShowError -> {
							// Consent gathering failed.
							if (loadAndShowError != null) {
								CustomLog.d(TAG, String.format("loadAndShowError >>>>>  %s: %s", loadAndShowError.getErrorCode(),
										loadAndShowError.getMessage()));
							}
						}
				),
				requestConsentError -> {
					// Consent gathering failed.
					if (requestConsentError != null) {
						CustomLog.d(TAG, String.format("requestConsentError >>>>>  %s: %s", requestConsentError.getErrorCode(),
								requestConsentError.getMessage()));
					}
				});
	}

	/**
	 * Loads my user record from the local database by my call number into the shared constants;
	 * returns false after starting logout when no record exists, and asks the server to update the
	 * language when the stored code differs from the app's.
	 */
	private boolean updateMyInfoMain() {
		ArgoConstants.setMyUserInfo(DBHelper.getInstance().getUser(ArgoConstants.MY_CALL_NUMBER));
		CustomLog.d(TAG, "ARLAUNCHDETAIL MY_USER_INFO from DB main : MY_CALL_NUMBER="+ArgoConstants.MY_CALL_NUMBER+" , "+ArgoConstants.MY_USER_INFO);
		if(ArgoConstants.MY_USER_INFO == null) {
			logout(false);
			return false;
		}
		// A missing language code would throw here; the exception is swallowed so startup carries
		// on with the stored value.
		try {
			if(!ArgoConstants.MY_USER_INFO.getLanguageCode().equals(ArgoConstants.LANGUAGE_CODE))
				updateLanguageCode();
		} catch(Exception e) { e.printStackTrace(); }

		return true;
	}

	private void initComponent()
	{
		// Keeps the window size fixed when the keyboard opens, so the pager and tabs do not
		// resize.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		mViewPager = findViewById(R.id.main_view_pager);
		// A limit of 5 keeps all five pages alive at once, which lets sendMessageToFragment reach
		// fragments that are not on screen.
		mViewPager.setOffscreenPageLimit(5);
		mViewPager.setSwipeablePage(8);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Position of the page shown before the change; it starts at 0 so the first selection
			// pauses page 0.
			int currentPosition = 0;

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position)
			{
				// Resumes the newly shown fragment and pauses the one being left, giving the pager
				// fragments their own visible/hidden callbacks.
				CustomLog.d("ARGO", "MainActivity onPageSelected : "+position);
				((FragmentLifeCycle) mSectionsPagerAdapter.getItem(position)).onResumeFragment();
				((FragmentLifeCycle) mSectionsPagerAdapter.getItem(currentPosition)).onPauseFragment();
				currentPosition = position;
				// In this layout mode only pages 0 and 1 show the top bar with its message/friend
				// tabs, e.g. selecting page 3 hides it and uses the first status bar color.
				if(ArgoConstants.isGuroja) {
					if(position > 1) {
						setStatusBarColor(getResources().getColor(R.color.statusbar_color_1));
						setTopVisibility(false);
					} else {
						setStatusBarColor(getResources().getColor(R.color.statusbar_color_3));
						setTopVisibility(true);
						if(position == 0)		setTopSelected(R.id.main_top_tab_message);
						else if(position == 1)	setTopSelected(R.id.main_top_tab_friend);
					}
				} else {
					// In the other mode pages 3 and 4 get the second status bar color and pages 0
					// to 2 the first.
					if(position > 2)
						setStatusBarColor(getResources().getColor(R.color.statusbar_color_2));
					else
						setStatusBarColor(getResources().getColor(R.color.statusbar_color_1));
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		mViewPager.setOnTouchListener(null);

		// Each tab click switches pages without animation and, for the list tabs, asks the server
		// which profiles changed.
		findViewById(R.id.main_top_tab_message).setOnClickListener((view) -> {
			setTopSelected(view.getId());
			mViewPager.setCurrentItem(0, false);
			checkProfileChanges();
		});

		findViewById(R.id.main_top_tab_friend).setOnClickListener((view) -> showFriendsTab(view));
		findViewById(R.id.main_tab_userlist).setOnClickListener((view) -> {
			setTabSelected(view.getId());
			// The user list and chat list swap positions 0 and 1 depending on the layout mode,
			// matching SectionsPagerAdapter.getItem.
			if(ArgoConstants.isGuroja)	mViewPager.setCurrentItem(1, false);
			else						mViewPager.setCurrentItem(0, false);
			checkProfileChanges();
		});
		findViewById(R.id.main_tab_chatlist).setOnClickListener((view) -> {
			setTabSelected(view.getId());
			if(ArgoConstants.isGuroja)	mViewPager.setCurrentItem(0, false);
			else						mViewPager.setCurrentItem(1, false);
			checkProfileChanges();
		});

		findViewById(R.id.main_tab_historylist).setOnClickListener((view) -> {
			setTabSelected(view.getId());
			mViewPager.setCurrentItem(2, false);
		});

		findViewById(R.id.main_tab_callpager).setOnClickListener((view) -> movePreviewPage());

		findViewById(R.id.main_tab_setting).setOnClickListener((view) -> {
			setTabSelected(view.getId());
			mViewPager.setCurrentItem(4, false);
		});

		setStatusBarColor(getResources().getColor(R.color.statusbar_color_2));
		// The activity opens on the call preview page at position 3.
		movePreviewPage();
		mToast = new Toast(getApplicationContext());

		checkReportUser();

		// Clears every leftover file in the content-share folder at each start; each failed delete
		// is only logged.
		try{
			File dir = new File(ArgoConstants.CONTENT_SHARE_PATH);
			if(dir.exists())
			{
				for (File tempFile : dir.listFiles())
				{
					boolean result = tempFile.delete();
					CustomLog.e(TAG, tempFile.getName()+" file delete "+(result ? "Success" : "failed"));
				}
			}
		}catch (Exception e){ e.printStackTrace(); }

		getHostOption();

		// Created last, after the component setup, because onCreate shows it right after
		// initialization.
		mLoadingDialog = new LoadingDialog(this);
	}//initComponent

	private void initChatXmpp()
	{
		String user = Utils.getSharedPrefString("loginEmail");

		// A missing email, or one with no '@', cannot produce credentials, so the user is logged
		// out and the call pager is told to show a stop notice, naming a left account when the
		// email is empty.
		if(StringUtils.isNullOrEmpty(user) || user.lastIndexOf("@") == -1)
		{
			Utils.facebookLogout(this);
			Utils.setLogOut(true);
			HashMap<String, Object> dataMap = new HashMap<>();

			dataMap.put("report_suspend_type", "STOP");
			dataMap.put("report_suspend_message", getString(StringUtils.isNullOrEmpty(user) ? R.string.LN_FRIEND_LEAVE_USER : R.string.LN_RETRY));
			sendMessageToFragment(CALL_PAGER_FRAGMENT, FragmentMessage.REPORT_MSG, dataMap);
			return;
		}

		String callNumber = ArgoConstants.MY_CALL_NUMBER;
		String pw = user.substring(0, user.lastIndexOf("@"));
		CustomLog.i(CHAT_TAG, "onStartCommand, "+callNumber);
		ArgoConstants.CHAT_PASSWORD = pw;

		// Registers this activity's listener on the shared ChatXMPP instance before init and
		// connect, so no early event is missed.
		xmpp = ChatXMPP.getInstance();
		xmpp.addChatListener(chatListener);
		xmpp.init(callNumber, pw);
		xmpp.mContext = this;
		connectXmpp();
	}//initChatXmpp

	public void connectXmpp()
	{
		CustomLog.d(CHAT_TAG, "connectXmpp");
		// Any pending delayed reconnect is cancelled before connecting so two connects do not
		// overlap.
		mHandler.removeMessages(XMPP_RECONNECT);
		if(xmpp != null) xmpp.connectConnection();
	}

	public void disconnectXmpp(boolean needReconnect)
	{
		CustomLog.d(CHAT_TAG, "disconnectXmpp");
		// Cancels a queued reconnect so a deliberate disconnect is not undone by an earlier
		// request.
		mHandler.removeMessages(XMPP_RECONNECT);
		if(needReconnect)
		{
			XMPP_RECONNECT_TRY = true;
		}
		if(xmpp != null) xmpp.disconnectConnection();
	}

	public void reconnectXmpp(int delaySec)
	{
		// Queues a reconnect after delaySec seconds, e.g. 30 gives 30000 ms, unless the activity
		// is finishing or sent to the background.
		if(!isFinishing() && !isHomeKeyPressed)
		{
			CustomLog.d(CHAT_TAG, "reconnectXmpp");
			Message reconnectMsg = new Message();
			reconnectMsg.what = XMPP_RECONNECT;
			mHandler.sendMessageDelayed(reconnectMsg, delaySec * 1000);
		}
	}

	/**
	 * Runs all chat, file and system events on the main thread, since these handlers touch views,
	 * fragments and the database.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Drops any message that arrives after onDestroy cleared the static instance or while
			// the activity is finishing.
			if(getThis() == null || isFinishing()) return;
			super.handleMessage(msg);
			switch(msg.what){
				case SHOW_NOTICE:
					showNotice(msg.obj.toString());
					break;

				// A reconnect rebuilds the credentials and reconnects from scratch rather than
				// just reopening the socket.
				case XMPP_RECONNECT:
					initChatXmpp();
					break;

				// Refreshes the chat list for one conversation; the call number is passed to the
				// fragment under "userCallNumber".
				case REFRESH_CHAT_FRAGMENT: {
					String callNumber = msg.obj.toString();
					if(callNumber != null) {
						HashMap<String, Object> map = new HashMap<>(); map.put("userCallNumber", callNumber);
						sendMessageToFragment(CHAT_FRAGMENT, FragmentMessage.REFRESH, map);
					} }
					break;

				// A received file goes straight to the chat screen when it is open for that
				// sender, otherwise it becomes a notification and a chat list refresh.
				case FILE_DOWNLOAD_DONE: {
					HashMap<String, String> data = (HashMap<String, String>) msg.obj;
					String callNumber = data.get("userCallNumber");
					String mimeType = data.get("mimeType");
					String fileUUID = data.get("uuid");
					// The flag is sent as the text "true" or "false", so any other value counts as
					// live.
					boolean isDelayed = data.get("isDelayed").equals("true");
					if(chattingListener != null && chattingListener.getUserCallNumber().equals(callNumber))
						chattingListener.recvFile(callNumber, fileUUID, Integer.parseInt(mimeType));
					else if(chattingListener == null || !chattingListener.getUserCallNumber().equals(callNumber))
						notifyRecvMessage(callNumber, fileUUID, Integer.parseInt(mimeType), isDelayed);
				} break;

				case FILE_DOWNLOAD_START: {
					fileDownload((HashMap<String, String>) msg.obj);
				}break;

				// like it 수신
				case MESSAGE_LIKE_IT:
					recvLikeIt();
					break;

				// 채팅 메시지 수신
				case MESSAGE_CHAT: {
					HashMap<String, String> data = (HashMap<String, String>)msg.obj;
					String callNumber = data.get("userCallNumber");
					String chatMsg = data.get("chatMsg");
					boolean isDelayed = data.get("isDelay").equals("true");

					// Team messages are keyed under a fixed call number instead of the sender's,
					// so they land in one shared conversation.
					if(ArgoConstants.isArgoTeam(callNumber))
					{
						if(chattingListener != null && ArgoConstants.isArgoTeam(chattingListener.getUserCallNumber()))
							chattingListener.recvChatMsg("YYYYYYYY", chatMsg);
						else
							notifyRecvMessage("YYYYYYYY", chatMsg, 10, isDelayed);
					}
					else
					{
						if(chattingListener != null && chattingListener.getUserCallNumber().equals(callNumber))
						{
							CustomLog.i(CHAT_TAG, "recvChatMsg : "+chatMsg);
							chattingListener.recvChatMsg(callNumber, chatMsg);
						}
						else if(chattingListener == null || !chattingListener.getUserCallNumber().equals(callNumber))
						{
							// A sender not in the friend table is looked up first so the user
							// record exists before it is shown.
							if(DBHelper.getInstance().isInserted("FriendTable", callNumber) == DBHelper.NOT_FOUND)
							{
								String originMsg = chatMsg;
								// Long messages are cut to their first 500 characters, e.g. an
								// 800-character message keeps characters 0 to 499.
								if(originMsg != null && originMsg.length() > 500)
									originMsg = originMsg.substring(0, 500);

								String finalOriginMsg = originMsg;

								lookupUserInfo(callNumber, ArgoConstants.FriendRequestSubType.RECV, () -> {

									UserInfo userInfo = DBHelper.getInstance().getUser(callNumber);
									// Position 3 (14 - 11) is the call pager; a pending match
									// there gets the first message as a friend request.
									CallPagerFragment fragment = (CallPagerFragment)mSectionsPagerAdapter.getItem(CALL_PAGER_FRAGMENT - USER_LIST_FRAGMENT);
									if(fragment.isMatching()) {
										HashMap<String, Object> map = new HashMap<>();
										map.put("userInfo", userInfo);
										map.put("msg", finalOriginMsg);
										sendMessageToFragment(CALL_PAGER_FRAGMENT, FragmentMessage.RECEIVE_FRIEND_REQUEST, map);
									}

									// When a direct-call screen is registered the message is also
									// shown there as a chat-type request.
									if(DirectCallBridgeManger.directCallListener != null)
									{
										Intent intent = new Intent(MainActivity.this, DirectCallActivity.class);
										intent.putExtra("userCallNumber", userInfo.getUserCallNumber());
										intent.putExtra("msg", finalOriginMsg);
										intent.putExtra("type", MESSAGE_CHAT);
										startActivity(intent);
									}

									// If the message was already shown by matching or direct call
									// only the chat list is refreshed, without a toast.
									if(fragment.isMatching() || DirectCallBridgeManger.directCallListener != null) {
										Message refreshMsg = new Message();
										refreshMsg.what = REFRESH_CHAT_FRAGMENT;
										refreshMsg.obj = callNumber;
										mHandler.sendMessage(refreshMsg);
									} else {
										notifyRecvMessage(callNumber, finalOriginMsg, 10, isDelayed);
									}
								});
							}
							else {
								notifyRecvMessage(callNumber, chatMsg, 10, isDelayed);
							}
						}
					}

				} break;

				// 개인 채팅 요청 수신
				case MESSAGE_PRIVATE_CHAT: {
					HashMap<String, String> data = (HashMap<String, String>) msg.obj;
					String callNumber = data.get("userCallNumber");
					String chatMsg = data.get("chatMsg");
					boolean isDelayed = data.get("isDelay").equals("true");

					receivePrivateChat(callNumber, chatMsg, isDelayed);
				} break;

				// 시스템 메시지 수신
				case MESSAGE_SYSTEM: {

					String msgStr = msg.obj.toString();
					int type = msg.arg1;

					// System message types arrive as enum ordinals; a suspension re-reads my info
					// and sends a warning if the account still checks out, otherwise a stop
					// notice.
					if(type == ArgoConstants.SystemMessageType.SYSTEM_TYPE_SUSPEND.ordinal()) {

						cmd1_2_lookupMyInfo(result -> {
							HashMap<String, Object> dataMap = new HashMap<>();

							if(result) dataMap.put("report_suspend_type",    "WARN");
							else       dataMap.put("report_suspend_type",    "STOP");
							dataMap.put("report_suspend_message", msgStr);

							sendMessageToFragment(CALL_PAGER_FRAGMENT, FragmentMessage.REPORT_MSG, dataMap);
						}, false);
					}
					else if(type == ArgoConstants.SystemMessageType.SYSTEM_TYPE_ACCOUNT_REFRESH.ordinal()) {
						checkMyInfoState();
					}
					else if(type == ArgoConstants.SystemMessageType.SYSTEM_TYPE_TOKEN_REFRESH.ordinal()) {
						updateToken();
					}

				} break;
			}
		}
	};

	/**
	 * Turns each XMPP event into a Handler message, so the work runs on the main looper whatever
	 * thread delivered the event.
	 */
	private final ChatXMPP.ChatListener chatListener = new ChatXMPP.ChatListener() {

		@Override
		public void onSystemMessage(String msg, int type) {
			CustomLog.v(CHAT_TAG, msg);

			Message message = new Message();
			message.what = MESSAGE_SYSTEM;
			message.obj = msg;
			message.arg1 = type;
			mHandler.sendMessage(message);
		}

		@Override
		public void onRecvMessage(String callNumber, String msg, boolean isDelayed) {
			CustomLog.v(CHAT_TAG, isDelayed ? "[LIVE] " : "[DELAY] "+callNumber+" : "+msg);
			CustomLog.i(CHAT_TAG, "onShowChat, callNumber : "+callNumber+" , msg : "+msg);

			HashMap<String, String> data = new HashMap<>();
			data.put("userCallNumber", callNumber);
			data.put("chatMsg", msg);
			// Flags are put in the map as strings because the map only holds strings; the handler
			// compares them with "true".
			data.put("isDelay", isDelayed ? "true" : "false");

			Message message = new Message();
			message.what = MESSAGE_CHAT;
			message.obj = data;
			mHandler.sendMessage(message);
		}

		@Override
		public void onRecvPrivateChat(String callNumber, String msg, boolean isDelayed) {
			CustomLog.v(CHAT_TAG, isDelayed ? "[LIVE] " : "[DELAY] "+callNumber+" : "+msg);
			CustomLog.i(CHAT_TAG, "onShowChat, callNumber : "+callNumber+" , msg : "+msg);

			HashMap<String, String> data = new HashMap<>();
			data.put("userCallNumber", callNumber);
			data.put("chatMsg", msg);
			data.put("isDelay", isDelayed ? "true" : "false");

			Message message = new Message();
			message.what = MESSAGE_PRIVATE_CHAT;
			message.obj = data;
			mHandler.sendMessage(message);
		}

		@Override
		public void notifyFileRecv(HashMap<String, String> data) {
			CustomLog.v(CHAT_TAG, "notifyFileRecv");
			Message message = new Message();
			message.what = FILE_DOWNLOAD_START;
			message.obj = data;
			mHandler.sendMessage(message);
		}

		// Direct-call data is sent through sendDirectCallMessage so that whichever activity is in
		// front handles the call.
		@Override
		public void onDirectCall(String friendNumber, String roomId, int type, boolean free, int showable, String langCode) {
			CustomLog.d(CHAT_TAG, "ARDIRECT onDirectCall");

			HashMap<String, String> data = new HashMap<>();
			data.put("userCallNumber", friendNumber);
			data.put("roomId", roomId);
			data.put("isDelay", free+"");
			data.put("free", showable+"");
			data.put("languageCode", langCode);

			Message msg = new Message();
			msg.what = MESSAGE_DIRECT_CALL;
			msg.obj = data;
			msg.arg1 = type;

			sendDirectCallMessage(msg);
		}

		@Override
		public void onRecvLikeIt() {
			MainActivity.this.mHandler.sendEmptyMessage(MESSAGE_LIKE_IT);
		}
	};

	/**
	 * Counts one tick per second from the start and refreshes the session each 600 ticks (ten
	 * minutes), on the UI thread; ticks in the background are counted but the refresh is skipped.
	 */
	private Timer xmppTimer;
	private void startXmppTimer()
	{
		xmppTimer = new Timer();
		xmppTimer.schedule( new TimerTask() {
			final int term = XMPP_KEEP_ALIVE_TERM;
			int time = 0;

			@Override
			public void run() {
				// Locks the task itself so time cannot be updated by two runs at once.
				synchronized (this) {
					time += 1;
					if (time >= term) {
						time = 0;
						if(isFinishing() || isHomeKeyPressed) return;
						runOnUiThread(() -> {
							updateSessionAndInfo(true);
						});
					}
				}
			}
		}, 0, 1000L);
	}

	private void updateToken() {
		// Once the remaining token count is fetched, the call pager is told to redraw it.
		cmd1_1_lookUpRemainToken(() -> sendMessageToFragment(CALL_PAGER_FRAGMENT, FragmentMessage.PREVIEW_UPDATE_TOKEN, null));
	}

	/**
	 * Re-reads my account from the server; on failure the report code picks the message, and with
	 * no code a suspended or left account is logged out. Any other status ends without a notice.
	 */
	private void checkMyInfoState()
	{
		cmd1_2_lookupMyInfo(result -> {
			HashMap<String, Object> dataMap = new HashMap<>();
			if(!result) {
				String reportMsg = "";
				String reportType = "STOP";
				if(StringUtils.isNotEmpty(ArgoConstants.MY_USER_INFO.getReportCode())) {
					switch(ArgoConstants.MY_USER_INFO.getReportCode()) {
						case "IMPROPER_PHOTO":
							reportMsg = getString(R.string.LN_MSG_IMPROPER_PHOTO);
							break;
						case "IMPROPER_VIDEO":
							reportMsg = getString(R.string.LN_MSG_IMPROPER_VIDEO);
							break;
						// Any report code other than the photo and video ones gets the
						// verbal-abuse message.
						default:
							reportMsg = getString(R.string.LN_MSG_VERBAL_ABUSE);
							break;
					}
				} else {
					switch(ArgoConstants.MY_USER_INFO.getUserStatus())
					{
						case "SUSPEND":
							Utils.facebookLogout(MainActivity.this);
							Utils.setLogOut(true);
							reportType = "STOP";
							reportMsg = getString(R.string.LN_FRIEND_STOP_USER);
							break;

						case "LEAVE":
							Utils.facebookLogout(MainActivity.this);
							Utils.setLogOut(true);
							reportType = "STOP";
							reportMsg = getString(R.string.LN_FRIEND_LEAVE_USER);
							break;

						// A failed lookup with an unrecognized status returns early so no report
						// notice is sent.
						default:
							return;
					}
				}
				dataMap.put("report_suspend_type", reportType);
				dataMap.put("report_suspend_message", reportMsg);
				sendMessageToFragment(CALL_PAGER_FRAGMENT, FragmentMessage.REPORT_MSG, dataMap);
			}
		}, false);
	}

	private BroadcastReceiver mBroadCastReceiver;

	private void initBroadcastReceiver() {

		// Listens for network changes and for system dialogs closing, which is how home and
		// recent-apps presses are seen.
		mBroadCastReceiver = new BroadcastReceiver() {

			final static String SYSTEM_DIALOG_REASON_KEY = "reason";
			final static String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
			final static String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
			final static String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";

			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent != null) {
					String action = intent.getAction();
					if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
						boolean isWifiConnected = Utils.isWifiConnected(context);
						CustomLog.e(TAG, "Network Check : "+isWifiConnected+" , "+Utils.isMobileConnected(context));
						// NAT state is updated on a new thread so the broadcast callback does not
						// block on it.
						if(isWifiConnected) new Thread(() -> {
							NatHelper.getInstance().wifiConnected();
						}).start();
						else new Thread(() -> {
							NatHelper.getInstance().wifiDisconnected();
						}).start();

						if(xmpp != null && !xmpp.isConnected()) {
							connectXmpp();
						}
					} else if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))  {
						String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
						if(reason != null) {
							CustomLog.e(TAG, "receive action:"+action+",reason:"+reason);
							// Only the first home or recent-apps press while in the foreground
							// counts: it logs an app-exit record and drops the XMPP connection
							// without asking for a reconnect.
							if((reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY) ||
							   reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) && !isHomeKeyPressed) {
								isHomeKeyPressed = true;
								CustomLog.e(TAG, "HomeKeyPressed");
								sendAppUseHistory(true);

								if(xmpp != null && xmpp.isConnected())
									disconnectXmpp(false);
							}
						}
					}
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

		// On Android 12 (S) and newer the receiver is registered as not exported, so other apps
		// cannot send it these broadcasts.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
			this.registerReceiver(mBroadCastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(mBroadCastReceiver, intentFilter);
		}
	}

	private PhoneStateListener callStateListener;
	/**
	 * Watches the phone call state; when a call goes off-hook the call pager is told so it can
	 * react to the phone call.
	 */
	private void initCallStateReceiver() {
		callStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber)
			{
				if(state == TelephonyManager.CALL_STATE_IDLE)
					CustomLog.e(TAG, "CALL STATE : CALL_STATE_IDLE");
				else if(state == TelephonyManager.CALL_STATE_RINGING)
					CustomLog.e(TAG, "CALL STATE : CALL_STATE_RINGING");
				else if(state == TelephonyManager.CALL_STATE_OFFHOOK)
				{
					CustomLog.e(TAG, "CALL STATE : CALL_STATE_OFFHOOK");
					sendMessageToFragment(CALL_PAGER_FRAGMENT, FragmentMessage.TELEPHONY_CALL, null);
				}
			}
		};
		TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		// Listening needs phone-state permission; without it the SecurityException is logged and
		// call state is simply not tracked.
		try{
			telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (SecurityException e){e.printStackTrace();}
	}

	/**
	 * Deletes downloaded images whose last-modified date is more than 30 days old, e.g. a 31-day
	 * difference deletes and 30 keeps.
	 */
	private void checkExpiredContents()
	{
		File dir = new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH);
		if(!dir.exists())
			return;
		else
		{
			String files[] = dir.list();
			if(files == null || files.length <= 0) return;
			for(String path : files)
			{
				try {
					File file = new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH + File.separator + path);
					if (file.exists())
					{
						Date lastModDate = new Date(file.lastModified());
						// The modified time is formatted to text only because Utils.calcDiffDay
						// takes a formatted date string.
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String oldFileCreatedDate = simpleDateFormat.format(lastModDate);
						long diffDate = Utils.calcDiffDay("yyyy-MM-dd HH:mm:ss", oldFileCreatedDate);
						CustomLog.d(TAG, "checkExpiredContents, path : " + path + " , diffDate : " + diffDate);
						if (diffDate > 30) {
							if (file.delete()) CustomLog.d(TAG, "delete Success");
							else CustomLog.d(TAG, "delete Fail");
						}
					}
				} catch (Exception e) { e.printStackTrace(); }
			}
		}
	}

	/**
	 * The notice check runs when nothing is stored, or when the day difference computed from the
	 * stored date to today is zero or more.
	 */
	private void checkNoticeDate() {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
		String strNow = simpleDate.format(calendar.getTime());

		String noticeIgnoreDate = Utils.getSharedPrefString(getString(R.string.pref_ignore_notice_date));
		Log.v(TAG, "noticeIgnoreDate is "+(noticeIgnoreDate == null ? "null" : noticeIgnoreDate));
		if(noticeIgnoreDate != null)
		{
			long diffDate = Utils.calcDiffDayGMT("yyyy-MM-dd", noticeIgnoreDate, strNow);
			if(diffDate >= 0) checkNotice();
		}
		else checkNotice();
	}

	private void checkNotice() {
		// Two steps: checkNotice asks whether a notice exists and, only then, getNotice fetches
		// its HTML.
		ApiHelper.getInstance().checkNotice(true, new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				try {
					JSONObject jsonObject = new JSONObject(new String(body));
					boolean isExist = jsonObject.getBoolean("isExist");

					if(isExist) getNotice();
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	private void getNotice() {
		ApiHelper.getInstance().getNotice(true, new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				String response = new String(body);
				// The notice HTML is shown through the handler so the dialog is built on the main
				// thread and skipped once the activity is finishing.
				Message msg = new Message();
				msg.what = SHOW_NOTICE;
				msg.obj = response;
				mHandler.sendMessage(msg);
			}
		});
	}

	public void getHostOption()
	{
		// Only hosts get screenshot check settings; everyone else returns at once.
		if(!ArgoConstants.amIHost()) return;

		ApiHelper.getInstance().getHostOption(new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				String response = new String(body);
				try {
					JSONObject jsonObject = new JSONObject(response);
					String checkCycle = jsonObject.getString("checkCycle");
					String checkTime = jsonObject.getString("checkTime");
					// Both values are comma-separated "low,high" pairs, e.g. checkCycle "0,5"
					// gives low max(0,1)=1 and high max(5,1)=5, while "3" gives low 3 and high 3.
					String checkCycleArray[] = checkCycle.split(",");
					String checkTimeArray[] = checkTime.split(",");

					CallPagerFragment fragment = (CallPagerFragment)mSectionsPagerAdapter.getItem(CALL_PAGER_FRAGMENT - USER_LIST_FRAGMENT);
					if(checkCycleArray != null)
					{
						if(checkCycleArray.length > 0) fragment.setCheckCycleLow(Math.max(Integer.parseInt(checkCycleArray[0]), 1));
						if(checkCycleArray.length > 1) fragment.setCheckCycleHigh(Math.max(Integer.parseInt(checkCycleArray[1]), fragment.getCheckCycleLow()));
						else                           fragment.setCheckCycleHigh(fragment.getCheckCycleLow());

					}
					if(checkTimeArray != null)
					{
						if(checkTimeArray.length > 0) fragment.setCheckTimeLow(Math.max(Integer.parseInt(checkTimeArray[0]), 1));
						if(checkTimeArray.length > 1) fragment.setCheckTimeHigh(Math.max(Integer.parseInt(checkTimeArray[1]), fragment.getCheckTimeLow()));
						else                          fragment.setCheckTimeHigh(fragment.getCheckTimeLow());
					}

					// The screenshot schedule is reset only after all four bounds are set; a parse
					// error skips the reset.
					fragment.resetHostScreenShot();

				} catch (Exception e) { e.printStackTrace(); }
			}
		});
	}

	/**
	 * Adds one to my like count, kept as a string in both the database and the shared info, e.g.
	 * "7" becomes "8"; a blank count is left as is.
	 */
	private void recvLikeIt()
	{
		UserInfo userInfo = DBHelper.getInstance().getUser(ArgoConstants.MY_CALL_NUMBER);
		String likeItCountText = userInfo.getLikeItCount();
		CustomLog.v(CHAT_TAG, "onLikeItRecved, temp : "+likeItCountText);
		if(likeItCountText != null && !likeItCountText.trim().equals("")) {
			int likeItCount = Integer.parseInt(likeItCountText);
			likeItCount++;
			likeItCountText = Integer.toString(likeItCount);
			userInfo.setLikeItCount(likeItCountText);
			DBHelper.getInstance().updateUser(ArgoConstants.MY_CALL_NUMBER, userInfo);
			ArgoConstants.MY_USER_INFO.setLikeItCount(Integer.toString(likeItCount));
			sendMessageToFragment(CALL_PAGER_FRAGMENT, FragmentMessage.UPDATE_LIKEIT, null);
		}
	}

	/**
	 * A null response shows nothing; the HTML is given to the notice dialog as received.
	 */
	private void showNotice(String htmlString) {
		if(htmlString != null) {
			NoticeDialog dialog = new NoticeDialog(this);
			dialog.setHtmlData(htmlString);
			dialog.show();
		}
	}

	/**
	 * Non-cancelable dialog: confirming opens the store page, and both buttons close the app's
	 * whole task.
	 */
	private void showUpdateDialog() {
		if(!isFinishing()) {
			String message = getString(R.string.LN_LOGIN_LOWVERSION);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.LN_CONFIRM), (dialog, which) -> {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
				finishAffinity();
			});

			builder.setNegativeButton(getString(R.string.LN_CANCEL), (dialog, which) -> {
				finishAffinity();
			});
			builder.setMessage(message);
			builder.create().show();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back closes the drawer first, then returns to the call preview page from any other page,
		// and only from that page leaves the activity.
		if(mRootDrawerLayout != null && mRootDrawerLayout.isDrawerOpen(GravityCompat.START)) mRootDrawerLayout.closeDrawer(GravityCompat.START);
		else if (mViewPager != null && mViewPager.getCurrentItem() != CALL_PAGER_FRAGMENT - USER_LIST_FRAGMENT) movePreviewPage();
		else super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePreference();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Runs the foreground-return work only once after a home or recent-apps press: logs an app
	 * start, checks profile changes and forces a session refresh.
	 */
	public void onResumeProc() {
		CustomLog.e(TAG, "onResumeProc : isHomeKeyPressed="+isHomeKeyPressed);
		if(isHomeKeyPressed) {
			isHomeKeyPressed = false;
			sendAppUseHistory(false);
			checkProfileChanges();
			updateSessionAndInfo(true);
		}
	}

	/**
	 * With needCheck, a live connection is dropped with the reconnect flag and a missing one is
	 * rebuilt, then my account state is checked; recommendations are always refreshed.
	 */
	private void updateSessionAndInfo(boolean needCheck)
	{
		if(needCheck)
		{
			if(xmpp != null && xmpp.isConnected()) {
				this.disconnectXmpp(true);
			}else{
				initChatXmpp();
			}

			checkMyInfoState();
		}

		getRecommendUserList(null);

		if(ArgoConstants.amIHost())
			lookupRecommendVideoHostInfo(null);
	}

	public static MainActivity getThis()
	{
		return mActivity;
	}

	/**
	 * All five bottom tabs are cleared before one is marked, so exactly one stays selected.
	 */
	private void setTabSelected(int id) {
		findViewById(R.id.main_tab_userlist).setSelected(false);
		findViewById(R.id.main_tab_chatlist).setSelected(false);
		findViewById(R.id.main_tab_historylist).setSelected(false);
		findViewById(R.id.main_tab_setting).setSelected(false);
		findViewById(R.id.main_tab_callpager).setSelected(false);

		findViewById(id).setSelected(true);
	}

	private void setTopSelected(int id) {
		findViewById(R.id.main_top_tab_message).setSelected(false);
		findViewById(R.id.main_top_tab_friend).setSelected(false);

		findViewById(id).setSelected(true);
	}

	/**
	 * The friend tab always lands on page 1 and marks the chat-list tab, whatever the layout mode.
	 */
	private void showFriendsTab(View view) {
		setTabSelected(R.id.main_tab_chatlist);
		setTopSelected(view.getId());

		mViewPager.setCurrentItem(1, false);
		checkProfileChanges();
	}

	/**
	 * Keeps weak references to the fragments by position so getItem returns the same instance the
	 * pager shows, letting messages reach live fragments.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter
	{
		public final static String FRAGMENT_SAVE_PREFIX = "holder";
		/**
		 * Weak references let a fragment be freed once the fragment manager drops it; getItem then
		 * makes a new one.
		 */
		private final SparseArray<WeakReference<Fragment>> holder = new SparseArray<>();
		private final FragmentManager fragmentManager;
		/**
		 * Set by each getItem call to the last fragment returned.
		 */
		private Fragment fragment;

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			fragmentManager = fm;
		}

		private void holdFragment(int position, Fragment fragment) {
			if(fragment != null)
				holder.put(position, new WeakReference<>(fragment));
		}

		private Fragment getHoldedItem(int i) {
			WeakReference<Fragment> ref = holder.get(i);
			return ref == null ? null : ref.get();
		}

		@Override
		public Fragment getItem(int position)
		{
			// A held fragment is reused; otherwise one is created for the position, and positions
			// outside 0 to 4 return null, which holdFragment ignores.
			Fragment holdedItem = getHoldedItem(position);
			fragment = holdedItem;
			if(holdedItem != null)
				return holdedItem;

			switch(position) {
				case 0:
					if(ArgoConstants.isGuroja)	fragment = new ChatRoomFragment();
					else						fragment = new UserListFragment();
					break;
				case 1:
					if(ArgoConstants.isGuroja)	fragment = new UserListFragment();
					else						fragment = new ChatRoomFragment();
					break;
				case 2:
					fragment = new HistoryFragment();
					break;
				case 3:
					// The call pager gets its BadObjectDetector when created, not on reuse.
					fragment = new CallPagerFragment();
					((CallPagerFragment) fragment).detector = new BadObjectDetector();
					break;
				case 4:
					fragment = new SettingFragment();
					break;
			}

			holdFragment(position, fragment);
			return fragment;
		}

		@NonNull
		@Override
		public Parcelable saveState() {
			// Each held fragment is stored under "holder" plus its position, e.g. "holder3", so
			// restoreState can rebuild the map.
			Bundle bundle = new Bundle();
			try {
				for(int i = 0; i < holder.size(); ++i) {
					int key = holder.keyAt(i);
					Fragment fragment = getHoldedItem(key);
					String putKey = FRAGMENT_SAVE_PREFIX + key;
					fragmentManager.putFragment(bundle, putKey, fragment);
				}
			} catch(Exception e) { e.printStackTrace(); }
			return bundle;
		}

		@Override
		public void restoreState(Parcelable parcelable, ClassLoader loader) {
			try {
				Bundle bundle = (Bundle)parcelable;
				// Keys without the prefix are skipped; for others the position comes from the
				// suffix, e.g. "holder3" gives 3.
				for(String k:bundle.keySet()) {
					if(k.startsWith(FRAGMENT_SAVE_PREFIX)) {
						int key = Integer.parseInt(k.substring(FRAGMENT_SAVE_PREFIX.length()));
						holdFragment(key, fragmentManager.getFragment(bundle, k));
						CustomLog.w(TAG, "restoreState1 : "+key);
					}
					CustomLog.w(TAG, "restoreState2 : "+k);
				}
			} catch(Exception e) { e.printStackTrace(); }
		}

		@Override
		public int getCount()
		{
			// Fixed at five pages, matching the cases in getItem.
			return 5;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return null;
		}
	}

	/**
	 * Maps a fragment number to its pager position and delivers the message; numbers without a
	 * case do nothing. getItem may create the fragment if none is held.
	 */
	public void sendMessageToFragment(int fragmentNumber, FragmentMessage action, HashMap<String, Object> dataMap)
	{
		FragmentLifeCycle fragmentLifeCycle;

		switch (fragmentNumber)
		{
			case USER_LIST_FRAGMENT:
				// The user list sits at position 1 in one layout mode and 0 in the other,
				// mirroring getItem.
				if(ArgoConstants.isGuroja)	fragmentLifeCycle = (FragmentLifeCycle) mSectionsPagerAdapter.getItem(1);
				else						fragmentLifeCycle = (FragmentLifeCycle) mSectionsPagerAdapter.getItem(0);
				fragmentLifeCycle.onMessage(action, dataMap);
				break;

			case CHAT_FRAGMENT:
				if(ArgoConstants.isGuroja)	fragmentLifeCycle = (FragmentLifeCycle) mSectionsPagerAdapter.getItem(0);
				else						fragmentLifeCycle = (FragmentLifeCycle) mSectionsPagerAdapter.getItem(1);
				fragmentLifeCycle.onMessage(action, dataMap);
				break;

			case HISTORY_FRAGMENT:
				fragmentLifeCycle = (FragmentLifeCycle) mSectionsPagerAdapter.getItem(2);
				fragmentLifeCycle.onMessage(action, dataMap);
				break;

			case CALL_PAGER_FRAGMENT:
				fragmentLifeCycle = (FragmentLifeCycle) mSectionsPagerAdapter.getItem(3);
				fragmentLifeCycle.onMessage(action, dataMap);
				break;

			case SETTING_FRAGMENT:
				fragmentLifeCycle = (FragmentLifeCycle) mSectionsPagerAdapter.getItem(4);
				fragmentLifeCycle.onMessage(action, dataMap);
				break;
		}
	}

	public void setTopVisibility(boolean visible)
	{
		if(visible) {
			findViewById(R.id.main_top_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.main_top_layout_shadow).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.main_top_layout).setVisibility(View.GONE);
			findViewById(R.id.main_top_layout_shadow).setVisibility(View.GONE);
		}
	}

	public void setTabVisibility(boolean visible)
	{
		if(visible) {
			findViewById(R.id.main_bottom_layout).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.main_bottom_layout).setVisibility(View.GONE);
			// Hiding the bottom tabs also hides the top bar, but showing them leaves the top bar
			// unchanged.
			setTopVisibility(false);
		}
	}

	public synchronized void changeChatTabBadge(int count)
	{
		// Negative counts are clamped to 0, and a count of 0 hides the badge.
		if(count < 0) count = 0;
		final TextView badge = findViewById(R.id.main_tab_chatlist_badge);
		badge.setText(""+count);

		if(count == 0)	badge.setVisibility(View.GONE);
		else			badge.setVisibility(View.VISIBLE);
	}

	/**
	 * Position 3 (14 - 11) is the call preview page.
	 */
	public void movePreviewPage() {
		setTabSelected(R.id.main_tab_callpager);
		mViewPager.setCurrentItem(CALL_PAGER_FRAGMENT - USER_LIST_FRAGMENT, false);
	}

	/**
	 * Sends the direct-call message to the foreground activity's base handler when it is a
	 * BaseActivity, otherwise to this activity's own.
	 */
	private void sendDirectCallMessage(Message msg) {
		Activity activity = GlobalApplication.getCurrentActivity();
		if(activity instanceof BaseActivity) ((BaseActivity)activity).mBaseHandler.sendMessage(msg);
		else mBaseHandler.sendMessage(msg);
	}

	/**
	 * Confirming deletes every call history record and tells the history page to clear; cancel
	 * does nothing.
	 */
	public void deleteCallHistory() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.LN_CONFIRM), (dialog, which) -> {
			Utils.showSimpleToast(MainActivity.this, R.string.LN_SETTING_DELETE_RESULT);
			DBHelper.getInstance().deleteAllHistoryUser();
			sendMessageToFragment(HISTORY_FRAGMENT, FragmentMessage.DELETE_ALL_HISTORY, null);
		});

		builder.setNegativeButton(getString(R.string.LN_CANCEL), (dialog, which) -> {

		});

		builder.setMessage(getString(R.string.LN_SETTING_MESSAGE_DELETE_QUESTION));
		builder.create().show();
	}

	/**
	 * Builds the notification text for a type code (10 chat, 14 file, 11 photo); a toast is shown
	 * only when alarms are on, the sender is a friend with alarm "true" and the message is live.
	 */
	private void notifyRecvMessage(String callNumber, String msg, int type, boolean isDelayed)
	{
		runOnUiThread(() -> {
			String text = msg;
			if(!isIgnoredAlarm())
			{
				// 10: 채팅, 14: 파일, 11: 사진
				if(type == 10)
				{
					if(text.contains("\u11A0")) text = text.substring(text.lastIndexOf("\u11A0")+1,
							text.length());
				}
				else if(type == 14)		text = "파일";
				else if(type == 11)		text = getString(R.string.LN_CHAT_ATTACH_PHOTO);

				FriendItem friend =  DBHelper.getInstance().getJoinedFriendUser(callNumber);
				CustomLog.d(TAG, "notifyRecvMessage : "+(friend == null ? "null" : friend));
				if(friend != null && friend.getAlarm().equals("true") && !isDelayed)
					showCustomToast(callNumber, text, friend.getFriendUser().getGenderCode(), 500);
			}
			// The chat list is refreshed even when no toast is shown.
			Message refreshMsg = new Message();
			refreshMsg.what = REFRESH_CHAT_FRAGMENT;
			refreshMsg.obj = callNumber;
			mHandler.sendMessage(refreshMsg);
		});
	}

	/**
	 * The stored preference means "ignore all alarms", so true silences notification toasts.
	 */
	private boolean isIgnoredAlarm()
	{
		return Utils.getSharedPrefBoolean(getString(R.string.pref_all_ignore_alarm), false);
	}

	/**
	 * Always turns off auto-login and opens the login screen; with needRemoveData it also clears
	 * caches, tables and preferences but keeps the login email for normal logins.
	 */
	public void logout(boolean needRemoveData)
	{
		CustomLog.d(TAG, "logout : removeData="+needRemoveData);
		Utils.putSharedPrefBoolean("AutoLogin", false);
		String lastLoginEmail = "";

		if(needRemoveData)
		{
			DataCash.getInstance().removeAllData();
			DBHelper.getInstance().dropAllTable();

			if("TYPE_NORMAL".equals(ArgoConstants.LOGIN_TYPE))
				lastLoginEmail = Utils.getSharedPrefString("loginEmail");

			Utils.deletePrefData();

			// The email is written back after preferences are cleared; for other login types this
			// stores an empty value.
			Utils.putSharedPrefString("loginEmail", lastLoginEmail);
		}

		// The camera is reset to the front camera for the next login.
		ArgoConstants.CURRENT_CAMERA_FACING = CameraInfo.CAMERA_FACING_FRONT;
		ArgoConstants.getArgoStateMgr().setLogout();

		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Implemented by the open chat screen so this activity can hand it messages and files for the
	 * user it shows.
	 */
	public interface ChattingListener
	{
		void recvChatMsg(String callNumber, String msg);
		void recvFile(String callNumber, String fileUUID, int mimeType);
		String getUserCallNumber();
	}

	/**
	 * Static, so only one chat screen is registered at a time; adding replaces the previous
	 * listener.
	 */
	private static ChattingListener chattingListener;
	public static void addChattingListener(ChattingListener listener)
	{
		chattingListener = listener;
	}

	public void removeChattingListener()
	{
		CustomLog.e("MainActivity", "MainActivity removeChattingListener");
		chattingListener = null;
	}

	/**
	 * Downloads a received file by UUID, using downloadUrl when given; a 404 retries through the
	 * old-server path with the same data.
	 */
	private void fileDownload(final HashMap<String, String> data) {
		HashMap<String, String> downloadParams = new HashMap<>();
		downloadParams.put("fileUUID", data.get("uuid"));
		if(data.containsKey("downloadUrl"))
			downloadParams.put("downloadUrl", data.get("downloadUrl"));

		FileTransferHelper.getInstance().fileDownload(downloadParams, new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				String callNumber = data.get("userCallNumber");
				final String fileUUID = data.get("uuid");
				boolean isDelayed = data.get("isDelayed").equals("true");
				final int mimeType = Integer.parseInt(data.get("mimeType"));

				// Photos (mime type 11) go to the image folder and every other type to the content
				// folder.
				String saveDir = mimeType == 11 ? ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH : ArgoConstants.CONTENT_DOWNLOAD_PATH;
				// The UUID is used as a file name, so it must resolve inside the target folder;
				// one that escapes it is logged and not saved.
				if(fileUUID != null && !isInsideFolder(saveDir, fileUUID)) {
					CustomLog.e(TAG, "fileDownload, invalid file name : " + fileUUID);
					return;
				}

				if(mimeType == 11)
				{
					Utils.createDirectoryAndSaveFile(body, ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH, fileUUID);
				}
				else Utils.createDirectoryAndSaveFile(body, ArgoConstants.CONTENT_DOWNLOAD_PATH, fileUUID);
				if(chattingListener != null && chattingListener.getUserCallNumber().equals(callNumber))
				{
					chattingListener.recvFile(callNumber, fileUUID, mimeType);
				}
				else if(chattingListener == null || !chattingListener.getUserCallNumber().equals(callNumber))
				{
					notifyRecvMessage(callNumber, fileUUID, mimeType, isDelayed);
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				super.onFailure(statusCode, headers, body, error);
				if(statusCode == 404) fileDownloadOldServer(data);
			}
		});
	}

	/**
	 * Fallback download by UUID alone, with the same folder check, save and delivery steps as
	 * fileDownload.
	 */
	private void fileDownloadOldServer(HashMap<String, String> data) {
		String fileUUID = data.get("uuid");

		FileTransferHelper.getInstance().fileDownloadOldServer(fileUUID, new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				String callNumber = data.get("userCallNumber");
				final String fileUUID = data.get("uuid");
				boolean isDelayed = data.get("isDelayed").equals("true");
				final int mimeType = Integer.parseInt(data.get("mimeType"));
				String saveDir = mimeType == 11 ? ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH : ArgoConstants.CONTENT_DOWNLOAD_PATH;
				if(fileUUID != null && !isInsideFolder(saveDir, fileUUID)) {
					CustomLog.e(TAG, "fileDownloadOldServer, invalid file name : " + fileUUID);
					return;
				}
				if(mimeType == 11)   Utils.createDirectoryAndSaveFile(body, ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH, fileUUID);
				else                 Utils.createDirectoryAndSaveFile(body, ArgoConstants.CONTENT_DOWNLOAD_PATH, fileUUID);
				if(chattingListener != null && chattingListener.getUserCallNumber().equals(callNumber))
				{
					chattingListener.recvFile(callNumber, fileUUID, mimeType);
				}
				else if(chattingListener == null || !chattingListener.getUserCallNumber().equals(callNumber))
				{
					notifyRecvMessage(callNumber, fileUUID, mimeType, isDelayed);
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				super.onFailure(statusCode, headers, body, error);
			}
		});
	}

	/**
	 * Compares canonical paths so names like "../x" that resolve outside the folder are rejected;
	 * e.g. base /a/b with "../c" gives /a/c, which does not start with "/a/b/".
	 */
	private static boolean isInsideFolder(String folder, String name) {
		try {
			File base = new File(folder).getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			// The separator is appended so a sibling such as /a/bc is not taken as inside /a/b.
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}

	private void checkReportUser()
	{
		// Posted to the handler so the cleanup runs after onCreate finishes rather than during
		// setup.
		mHandler.post(() -> {
			HashMap<String, String> list = (HashMap<String, String>)DataCash.getInstance().get(DataCashKeys.CASH_KEY_REPORT_USER_LIST);

			ArrayList<String> removeItem = new ArrayList<>();

			if(list != null) {
				for(Object key : list.keySet()) {

					String callNumber = key.toString();
					String oldDate = list.get(callNumber);
					long diffDate = Utils.calcDiffDay("yyyy-MM-dd HH:mm:ss", oldDate);

					// Report entries older than seven days are dropped, e.g. a difference of 8
					// days removes one and 7 keeps it.
					if(diffDate > 7) {
						removeItem.add(callNumber);
					}
				}

				// Keys are collected first and removed afterward, since removing while iterating
				// the key set would throw.
				if(!removeItem.isEmpty()) {
					for(String key : removeItem) {
						if(list.containsKey(key)) {
							list.remove(key);
						}
					}
				}

				DataCash.getInstance().put(DataCashKeys.CASH_KEY_REPORT_USER_LIST, list);
			}
		});
	}

	@Override
	protected void onDestroy() {
		CustomLog.e(TAG, "ON DESTROY ACTIVITY");
		CustomLog.d(TAG, "ARLAUNCH MainActivity onDestroy ======================================");

		// Pending handler messages are removed first so none run during teardown.
		mHandler.removeCallbacksAndMessages(null);
		// Logs an app-exit record, sending back the usage uuid kept from the start record.
		this.sendAppUseHistory(true);
		super.onDestroy();
		mActivity = null;
		try {
			if(mBroadCastReceiver != null) {
				unregisterReceiver(mBroadCastReceiver);
				mBroadCastReceiver = null;
			}
		} catch(Exception e) { e.printStackTrace(); }
		// The call-state listener is detached with LISTEN_NONE, so call events stop coming to this
		// destroyed activity.
		if(callStateListener != null)
			((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		this.disconnectXmpp(false);
		// Cancelling the timer stops its once-a-second task.
		if(xmppTimer != null) { xmppTimer.cancel(); xmppTimer = null; }

		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		System.gc();
	}

	/**
	 * Stores the cached report lists in preferences as JSON when the activity pauses; a list that
	 * was never cached is not written.
	 */
	@Override
	protected void savePreference()
	{
		CustomLog.e(TAG, "savePref");
		super.savePreference();

		HashMap<String, String> list = (HashMap<String, String>)DataCash.getInstance().get(DataCashKeys.CASH_KEY_REPORT_USER_LIST);
		if(list != null) Utils.putSharedPrefString(getString(R.string.pref_report_user_list), new Gson().toJson(list));

		HashMap<String, String> recommendList = (HashMap<String, String>)DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_REPORT_USER_LIST);
		if(recommendList != null) {
			Utils.putSharedPrefString(getString(R.string.pref_recommend_video_report_user_list), new Gson().toJson(recommendList));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		CustomLog.e(TAG, "main onactivity Result : "+requestCode+" , "+resultCode);

		// The default branch handles chat-screen result codes for any request other than purchase
		// and matching profile, which still match their own cases.
		switch(requestCode)
		{
			case REQUEST_PURCHASE:
				if(resultCode == RESULT_PURCHASE_SUCCESS) sendMessageToFragment(CALL_PAGER_FRAGMENT, FragmentMessage.PREVIEW_UPDATE_TOKEN, null);
				break;

			default:
				// Closing a chat room drops the listener and, if the room was empty, deletes its
				// chat; exiting always deletes it.
				if(resultCode == RESULT_CHAT_ROOM_CLOSE) chatActivityClosed(data.getStringExtra("userCallNumber"), data.getBooleanExtra("isEmpty", false));
				else if(resultCode == RESULT_CHAT_ROOM_EXIT) chatActivityExit(data.getStringExtra("userCallNumber"));
				break;

			case REQUEST_MATCHING_USER_PROFILE:
				sendMessageToFragment(CALL_PAGER_FRAGMENT, FragmentMessage.PROFILE_CLOSED, null);
				break;
		}
	}

	/**
	 * Removes the chat listener, deletes an empty conversation's last chat and archive, then
	 * refreshes the chat list.
	 */
	private void chatActivityClosed(String callNumber, boolean isEmpty)
	{
		removeChattingListener();
		HashMap<String, Object> data = new HashMap<>(); data.put("userCallNumber", callNumber);
		if(isEmpty) {
			DBHelper.getInstance().deleteLastChat(callNumber);
			DBHelper.getInstance().deleteChatArchive(callNumber);
			sendMessageToFragment(CHAT_FRAGMENT, FragmentMessage.REMOVE_CHAT, data);
		}
		sendMessageToFragment(CHAT_FRAGMENT, FragmentMessage.REFRESH, null);
	}

	private void chatActivityExit(String callNumber)
	{
		removeChattingListener();
		HashMap<String, Object> data = new HashMap<>(); data.put("userCallNumber", callNumber);
		DBHelper.getInstance().deleteLastChat(callNumber);
		DBHelper.getInstance().deleteChatArchive(callNumber);
		sendMessageToFragment(CHAT_FRAGMENT, FragmentMessage.REMOVE_CHAT, data);
	}

	/**
	 * Looks up the requester and passes it with the message to the call pager only while matching;
	 * otherwise the request is dropped.
	 */
	private void receivePrivateChat(String userCallNumber, final String msg, boolean isDelayed)
	{
		final CallbackHandler privateChatHandler = new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				String response = new String(body);
				try {
					UserInfo userInfo = Utils.parseJsonData(response, UserInfo.class);
					CallPagerFragment fragment = (CallPagerFragment)mSectionsPagerAdapter.getItem(CALL_PAGER_FRAGMENT - USER_LIST_FRAGMENT);
					if(fragment.isMatching()) {
						HashMap<String, Object> map = new HashMap<>();
						map.put("userInfo", userInfo);
						map.put("msg", msg);
						sendMessageToFragment(CALL_PAGER_FRAGMENT, FragmentMessage.RECEIVE_PRIVAE_CHAT_REQUEST, map);
					}
				} catch(Exception e) { e.printStackTrace(); }
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				super.onFailure(statusCode, headers, body, error);
			}
		};
		ApiHelper.getInstance().lookupUserInfo(userCallNumber, privateChatHandler);
	}

	/**
	 * The server returns a JSON array of call numbers whose profiles changed; known users are
	 * flagged to reload thumbnails, and unknown ones are reported back at once as done.
	 */
	private void checkProfileChanges()
	{
		final CallbackHandler callbackHandler = new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				if(body != null) {
					String response = new String(body);

					try {
						CustomLog.d("ARGO", "checkProfileChanges onSuccess : "+response);
						JSONArray array = new JSONArray(response);

						String userCallNumber;
						HashMap<String, UserInfo> map = new HashMap<>();
						for(int i=0; i<array.length(); ++i) {
							userCallNumber = array.getString(i);
							UserInfo userData = DBHelper.getInstance().getUser(userCallNumber);
							if(userData != null) {
								userData.setNeedThumbImg(true);
								userData.setNeedProfileImg(false);

								map.put(userCallNumber, userData);
							} else {
								notifyProfileCheckDone(userCallNumber);
							}
						}
						// All flagged users are saved in one batch before both lists are told to
						// reload profile images.
						DBHelper.getInstance().updateUsers(map);

						sendMessageToFragment(USER_LIST_FRAGMENT, FragmentMessage.REFRESH_PROFILE, null);
						sendMessageToFragment(CHAT_FRAGMENT, FragmentMessage.REFRESH_PROFILE, null);
					} catch(Exception e) { e.printStackTrace(); }
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				super.onFailure(statusCode, headers, body, error);
				CustomLog.d("ARGO", "checkProfileChanges onFailure : "+statusCode);
			}
		};

		ApiHelper.getInstance().checkProfileChanges(callbackHandler);

	}

	/**
	 * Reports one user's profile check as done and, on success, refreshes that user in both lists.
	 */
	public void notifyProfileCheckDone(String userCallNumber) {
		CustomLog.d(TAG, "notifyProfileCheckDone");
		final CallbackHandler callbackHandler = new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				HashMap<String, Object> map = new HashMap<>(); map.put("userCallNumber", userCallNumber);

				sendMessageToFragment(USER_LIST_FRAGMENT, FragmentMessage.REFRESH_PROFILE, map);
				sendMessageToFragment(CHAT_FRAGMENT, FragmentMessage.REFRESH_PROFILE, map);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				super.onFailure(statusCode, headers, body, error);
			}
		};

		ApiHelper.getInstance().notifyProfileCheckDone(userCallNumber, callbackHandler);

	}

	/**
	 * The local language code is updated only after the server accepts it, so a failed request
	 * leaves the mismatch to be retried at the next start.
	 */
	private void updateLanguageCode() {
		CustomLog.d(TAG, "updateLanguageCode");
		final CallbackHandler callbackHandler = new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				ArgoConstants.MY_USER_INFO.setLanguageCode(ArgoConstants.LANGUAGE_CODE);
				DBHelper.getInstance().updateUser(ArgoConstants.MY_CALL_NUMBER, ArgoConstants.MY_USER_INFO);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				super.onFailure(statusCode, headers, body, error);
			}
		};

		RequestParams requestParams = new RequestParams();
		requestParams.put("languageCode", ArgoConstants.LANGUAGE_CODE);
		ApiHelper.getInstance().updateUserInfo(requestParams, callbackHandler);
	}

	private Toast mToast;
	/**
	 * Reuses the one mToast and shows it after the sender's image loads, or at once with a gender
	 * default image when no image is stored or the activity is finishing.
	 */
	private void showCustomToast(String callNumber, String msg, String genderCode, int duration) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_chat_toast, (ViewGroup)findViewById(R.id.chat_container));
		UserInfo user = DBHelper.getInstance().getUser(callNumber);
		TextView title = layout.findViewById(R.id.chat_name);
		title.setText(user.getUserName());

		TextView msgTv = layout.findViewById(R.id.chat_msg);

		if(msg.contains("\u11A0")) msgTv.setText(msg.substring(msg.lastIndexOf("\u11A0"), msg.length()));
		else                       msgTv.setText(msg);

		// Shown at the top of the screen, 40 dp down.
		mToast.setGravity(Gravity.TOP, 0, getDp(40));
		mToast.setDuration(duration);
		mToast.setView(layout);
		byte[] imageByte = DBHelper.getInstance().getUserProfileImg(callNumber);
		RadiusImageView imageView = layout.findViewById(R.id.chat_user_img);

		if(imageByte != null && !isFinishing())
		{
			Glide.with(this).load(imageByte).dontAnimate().into(new ViewTarget<RadiusImageView, GlideDrawable>(imageView) {
				@Override
				public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
					this.view.setImageDrawable(resource);
					mToast.show();
				}
			});
		}
		else {
			imageView.setImageResource(GlobalApplication.getDefaultProfileResId(genderCode));
			mToast.show();
		}
	}

	/**
	 * Sends an app-usage record: useType 1 on start and 0 on exit; the uuid from the start reply
	 * is stored and sent back, then removed, with the exit record.
	 */
	private void sendAppUseHistory(boolean isExit)
	{
		CustomLog.e(TAG, "sendAppUseHistory, "+isExit);

		RequestParams requestParams = new RequestParams();
		requestParams.put("userCallNumber", ArgoConstants.MY_CALL_NUMBER);

		if(!isExit) requestParams.put("useType", 1);
		else        requestParams.put("useType", 0);

		if(isExit && DataCash.getInstance().isDataInserted("uuid"))
			requestParams.put("uuid", (String) DataCash.getInstance().getAndRemove("uuid"));

		requestParams.put("appType", ArgoConstants.APP_TYPE);
		requestParams.add("osType", "ANDROID");
		requestParams.add("appVersion", "2.9.6aY");

		final CallbackHandler callbackHandler = new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				String responseStr = new String(body);
				CustomLog.e(TAG, "Appuse log : "+responseStr);

				try{
					JSONObject jsonObject = new JSONObject(responseStr);
					if(jsonObject.has("uuid"))
						DataCash.getInstance().put("uuid", jsonObject.getString("uuid"));
					// An "UPDATE" status prompts for a new version only on start records, never
					// while exiting.
					if(jsonObject.has("appUseStatus") && jsonObject.getString("appUseStatus").equals("UPDATE") && !isExit) {
						showUpdateDialog();
					}
				} catch(Exception e) { e.printStackTrace(); }
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				super.onFailure(statusCode, headers, body, error);
			}
		};

		ApiHelper.getInstance().sendAppUseHistory(requestParams, callbackHandler);

	}

	/**
	 * Fetches the emoticon list and restores the bundled emoticon files when no sync date is
	 * stored, the date differs from the expected one, or thumbnails are reported missing.
	 */
	private void downloadItemThumbnail()
	{
		boolean isThumbnailNull = ItemContentManager.getInstance().checkThumbnail("EMOTICON");

		// Check Sync Date If Emoticon Date is Null or Need Update Date in here
		String itemEmoticonDate = DBHelper.getInstance().getSyncDate(DBHelper.SYNC_CATEGORY.ITEM_EMOTICON.name());
		CustomLog.v(TAG, "downloadItemThumbnail, ITEM_EMOTICON "+isThumbnailNull);
		if(itemEmoticonDate == null || !itemEmoticonDate.equals(DBHelper.SYNC_ITEM_EMOTICON_DATE) || isThumbnailNull)
		{
			lookupItemList("EMOTICON");

			restoreEmoticonThumbFile();
			restoreEmoticonFile();
		}
	}

	/**
	 * Inserts or updates each item of the group, then records a sync date for it; an unknown group
	 * throws inside the try, so no sync date is written.
	 */
	private void lookupItemList(String itemGroupCode)
	{
		ApiHelper.getInstance().getItemActiveList(itemGroupCode, new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				String response = new String(body);
				try {
					JSONArray jsonArray = new JSONArray(response);
					CustomLog.e(TAG, "lookupItemList"+itemGroupCode+" : "+jsonArray.toString());
					for(int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						FilterItemElement filterItemElement = Utils.parseJsonData(jsonObject, FilterItemElement.class);
						if(DBHelper.getInstance().isInsertedFilterItem(filterItemElement.getItemId(), itemGroupCode) == DBHelper.NOT_FOUND) {
							DBHelper.getInstance().insertFilterItemElement(filterItemElement, itemGroupCode);
						} else {
							DBHelper.getInstance().updateFilterItemElement(filterItemElement, itemGroupCode);
						}
					}
					String category = null;
					switch(itemGroupCode) {
						case "EMOTICON":
							category = DBHelper.SYNC_CATEGORY.ITEM_EMOTICON.name();
							break;
						case "STICKER":
							category = DBHelper.SYNC_CATEGORY.ITEM_STICKER.name();
							break;
						case "TIME_STICKER":
							category = DBHelper.SYNC_CATEGORY.ITEM_TIME_STICKER.name();
							break;
						case "OVERLAY":
							category = DBHelper.SYNC_CATEGORY.ITEM_OVERLAY.name();
							break;
					}
					if(category == null) throw new NullPointerException();
					DBHelper.getInstance().insertSyncDate(category);
				}catch (Exception e){ e.printStackTrace(); }
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				super.onFailure(statusCode, headers, body, error);
			}
		});
	}

	/**
	 * Copies the eight bundled emoticon resources into EMOTICON_DIR/CONTENT named after their
	 * entries, e.g. R.raw.ec1 becomes "ec1.webp".
	 */
	public void restoreEmoticonFile()
	{
		int[] rawList = new int[]{ R.raw.ec1, R.raw.ec2, R.raw.ec3, R.raw.ec4, R.raw.ec5, R.raw.ec6, R.raw.ec7, R.raw.ec8 };
		String path = ItemContentManager.EMOTICON_DIR+ File.separator +"CONTENT";
		int resId;
		for(int i=0; i<rawList.length; ++i)
		{
			resId = rawList[i];
			InputStream is = this.getResources().openRawResource(resId);
			String filename = getResources().getResourceEntryName(resId)+".webp";
			CustomLog.v(TAG, "restore filename : "+filename);

			try{
				Utils.createDirectoryAndSaveFile(is, path, filename);
			} catch(Exception e) {
				e.printStackTrace();
			}

			CustomLog.v(TAG, "restoreEmoticonFile : "+path+".."+filename);
		}
	}

	/**
	 * Copies the eight bundled thumbnails into EMOTICON_DIR/THUMBNAIL, e.g. R.raw.ec1_t becomes
	 * "ec1_t.png".
	 */
	public void restoreEmoticonThumbFile()
	{
		int[] rawList = new int[]{ R.raw.ec1_t, R.raw.ec2_t, R.raw.ec3_t, R.raw.ec4_t, R.raw.ec5_t, R.raw.ec6_t, R.raw.ec7_t, R.raw.ec8_t };
		String path = ItemContentManager.EMOTICON_DIR+ File.separator +"THUMBNAIL";
		int resId;
		for(int i=0; i<rawList.length; ++i)
		{
			resId = rawList[i];
			InputStream is = this.getResources().openRawResource(resId);
			String filename = getResources().getResourceEntryName(resId)+".png";
			CustomLog.v(TAG, "restore Thumbname : "+filename);

			try{
				Utils.createDirectoryAndSaveFile(is, path, filename);
			} catch(Exception e) {
				e.printStackTrace();
			}

			CustomLog.v(TAG, "restoreEmoticonThumb : "+path+".."+filename);
		}
	}

	/**
	 * Feeds a team message into the same handler path as a live XMPP chat message.
	 */
	public void recvArgoTeamChat(String userCallNumber, String msg) {
		HashMap<String, String> data = new HashMap<>();
		data.put("userCallNumber", userCallNumber);
		data.put("chatMsg", msg);
		data.put("isDelay", "false");

		Message message = new Message();
		message.what = MESSAGE_CHAT;
		message.obj = data;
		mHandler.sendMessage(message);
	}

	private void initDrawer() {
		mRootDrawerLayout = findViewById(R.id.main_drawer_layout);
		mRootDrawerLayout.addDrawerListener(myDrawerListener);
		// Locked closed, so the drawer opens only from code, not by a swipe.
		mRootDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		main_drawer_my_info_btn = findViewById(R.id.main_drawer_my_info_btn);
		main_drawer_my_image = findViewById(R.id.main_drawer_my_image);
		main_drawer_name_tv = findViewById(R.id.main_drawer_name_tv);
		main_drawer_coin_btn = findViewById(R.id.main_drawer_coin_btn);
		main_drawer_coin_tv = findViewById(R.id.main_drawer_coin_tv);
		main_drawer_like_tv = findViewById(R.id.main_drawer_like_tv);

		main_drawer_shop_btn = findViewById(R.id.main_drawer_shop_btn);
		main_drawer_friends_btn = findViewById(R.id.main_drawer_friends_btn);
		main_drawer_friends_layout = findViewById(R.id.main_drawer_friends_layout);
		// Both submenus start collapsed; their toggles use the button's selected state.
		main_drawer_friends_layout.setVisibility(View.GONE);
		main_drawer_friends_list_btn = findViewById(R.id.main_drawer_friends_list_btn);
		main_drawer_friends_hidden_btn = findViewById(R.id.main_drawer_friends_hidden_btn);
		main_drawer_friends_blocked_btn = findViewById(R.id.main_drawer_friends_blocked_btn);
		main_drawer_settings_btn = findViewById(R.id.main_drawer_settings_btn);
		main_drawer_settings_layout = findViewById(R.id.main_drawer_settings_layout);
		main_drawer_settings_layout.setVisibility(View.GONE);
		main_drawer_introduce_btn = findViewById(R.id.main_drawer_introduce_btn);
		main_drawer_remove_history_btn = findViewById(R.id.main_drawer_remove_history_btn);
		main_drawer_logout_btn = findViewById(R.id.main_drawer_logout_btn);
		main_drawer_review_btn = findViewById(R.id.main_drawer_review_btn);
		main_drawer_blurry_option_switch = findViewById(R.id.main_drawer_blurry_option_switch);
		main_drawer_all_alarm_switch = findViewById(R.id.main_drawer_all_alarm_switch);

		TextView shop_tv = findViewById(R.id.main_drawer_shop_tv);
		shop_tv.setText(getString(R.string.LN_CASH_PURCHASE_OTHER, getString(R.string.LN_GEM)));

		main_drawer_my_info_btn.setOnClickListener(view -> {
			Intent intent = new Intent(MainActivity.this, MyProfileDialogActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			startActivity(intent);
		});
		main_drawer_coin_btn.setOnClickListener(view -> GotoPurchaseActivity());
		main_drawer_shop_btn.setOnClickListener(view -> GotoPurchaseActivity());
		main_drawer_friends_btn.setOnClickListener(view -> toggleDrawerFriendsLayout());
		main_drawer_friends_list_btn.setOnClickListener(view -> {
			showFriendsTab(findViewById(R.id.main_top_tab_friend));
			if(mRootDrawerLayout != null && mRootDrawerLayout.isDrawerOpen(GravityCompat.START))
				mRootDrawerLayout.closeDrawer(GravityCompat.START);
		});
		main_drawer_friends_hidden_btn.setOnClickListener(view -> {
			Intent intent = new Intent(MainActivity.this, UserManageDialogActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			intent.putExtra("manageType", 0);
			startActivity(intent);
		});
		main_drawer_friends_blocked_btn.setOnClickListener(view -> {
			Intent intent = new Intent(MainActivity.this, UserManageDialogActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			intent.putExtra("manageType", 1);
			startActivity(intent);
		});
		main_drawer_settings_btn.setOnClickListener(view -> toggleDrawerSettingsLayout());
		main_drawer_introduce_btn.setOnClickListener(view -> {
			Intent intent = new Intent(MainActivity.this, IntroduseActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			startActivity(intent);
		});
		main_drawer_remove_history_btn.setOnClickListener(view -> deleteCallHistory());
		main_drawer_logout_btn.setOnClickListener(view -> logout(true));
		main_drawer_review_btn.setOnClickListener(view -> {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + getPackageName()));
			startActivity(intent);
		});

		// 미리보기 블러옵션 설정값
		String pref = getString(R.string.pref_blurry_option_enable);
		boolean blurryOptionEnable = Utils.getSharedPrefBoolean(pref, true);
		main_drawer_blurry_option_switch.setChecked(blurryOptionEnable);
		// The blur option defaults to on and is saved each time the switch changes.
		main_drawer_blurry_option_switch.setOnCheckedChangeListener((buttonView, isChecked) -> Utils.putSharedPrefBoolean(pref, isChecked));
		// 전체 알람끄기 설정값
		boolean allAlarmOption = Utils.getSharedPrefBoolean(getString(R.string.pref_all_ignore_alarm), false);
		// The preference stores "ignore alarms", so the switch shows and saves its inverse:
		// checked means alarms on.
		main_drawer_all_alarm_switch.setChecked(!allAlarmOption);
		main_drawer_all_alarm_switch.setOnCheckedChangeListener((buttonView, isChecked) -> Utils.putSharedPrefBoolean(getString(R.string.pref_all_ignore_alarm), !isChecked));

		getMyStatus();
	}

	/**
	 * Fills the drawer header from my stored thumbnail, name, remaining tokens and like count;
	 * does nothing before my info is loaded.
	 */
	private void getMyStatus()
	{
		if(ArgoConstants.MY_USER_INFO == null) return;
		byte[] imageByte = DBHelper.getInstance().getUserThumbImg(ArgoConstants.MY_CALL_NUMBER);
		// An empty or missing thumbnail falls back to the default profile image.
		if(imageByte == null || imageByte.length == 0) main_drawer_my_image.setImageDrawable(getResources().getDrawable(R.drawable.img_profile_me));
		else {
			Bitmap bitmap = Utils.createThumbnail(imageByte);
			main_drawer_my_image.setImageBitmap(bitmap);
		}
		main_drawer_name_tv.setText(ArgoConstants.MY_USER_INFO.getUserName());
		int remainTokens = Utils.getSharedPrefInt(getString(R.string.pref_remain_token));
		main_drawer_coin_tv.setText(remainTokens+"");
		main_drawer_like_tv.setText(ArgoConstants.MY_USER_INFO.getLikeItCount());
	}

	/**
	 * Flips the selected state and shows the submenu when it becomes selected.
	 */
	private void toggleDrawerFriendsLayout() {
		final boolean isShow = !main_drawer_friends_btn.isSelected();
		main_drawer_friends_btn.setSelected(isShow);
		main_drawer_friends_layout.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}
	private void toggleDrawerSettingsLayout() {
		final boolean isShow = !main_drawer_settings_btn.isSelected();
		main_drawer_settings_btn.setSelected(isShow);
		main_drawer_settings_layout.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	/**
	 * Pauses the call preview while the drawer is open and resumes it on close, re-reading the
	 * blur setting and header on each open.
	 */
	private final DrawerLayout.DrawerListener myDrawerListener = new DrawerLayout.DrawerListener() {
		@Override
		public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
		}

		@Override
		public void onDrawerOpened(@NonNull View drawerView) {
			boolean blurryOptionEnable = Utils.getSharedPrefBoolean(getString(R.string.pref_blurry_option_enable), true);
			main_drawer_blurry_option_switch.setChecked(blurryOptionEnable);

			sendMessageToFragment(CALL_PAGER_FRAGMENT, FragmentMessage.PAUSE_PREVIEW, null);
			getMyStatus();
		}

		@Override
		public void onDrawerClosed(@NonNull View drawerView) {
			sendMessageToFragment(CALL_PAGER_FRAGMENT, FragmentMessage.RESUME_PREVIEW, null);
		}

		@Override
		public void onDrawerStateChanged(int newState) {
		}
	};
}
