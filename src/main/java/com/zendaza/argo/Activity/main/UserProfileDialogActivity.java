/*
 * Shows another user's profile as a dialog-style screen, keyed by the call number passed in the
 * intent: the user, like count, friend record and stored profile image are read from the local
 * database, and a newer image may be fetched from the server. The buttons send a like, start a
 * direct call, open a chat, toggle favorite, or open a hide, cut out and report dialog. Server
 * results arrive through ApiHelper callbacks, which update the local database and tell
 * MainActivity's fragments through sendMessageToFragment. The paid chat path runs startChat,
 * useToken, startChatAndAddUser, addFriendFromHistoryUser, saveUserData and then
 * startChatActivity, which opens the chat from MainActivity and closes this screen.
 */
package com.zendaza.argo.Activity.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Chat.ChatXMPP;
import com.zendaza.argo.Dialog.UserStateControlDialog;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.HistoryItem;
import com.zendaza.argo.Model.LikeItModel;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Others.FlagData;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;

@SuppressWarnings("ALL")
public class UserProfileDialogActivity extends BaseActivity {

	private final String TAG = "UserProfileDialogActivity";

	/**
	 * Message code posted to mHandler after a like request succeeds; its payload is the new count
	 * as text.
	 */
	private final int LIKE_CHANGED = 100;

	/**
	 * Holds the decoded profile image so onDestroy can recycle it; a later download replaces it.
	 */
	private Bitmap mBitmap;
	/**
	 * Current favorite state; each click of the favorite button flips it and passes it to
	 * changeFavorite.
	 */
	private boolean	mIsChecked;
	/**
	 * Call number of the user on display; it is the key for every database lookup and API request
	 * in this screen.
	 */
	private String mUserCallNumber;
	private UserInfo userInfo;
	private LikeItModel likeItModel;

	private boolean mIsHistory;
	private boolean mIsMatching;
    /**
     * When true, the message button only closes this screen instead of opening a chat.
     */
    private boolean mIsChat;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the flag is already in place when the base class's
		// onCreate runs.
		isMainSubActivity = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_activity_user_profile);
		setStatusBarColor(getResources().getColor(R.color.statusbar_color_1));
		// Missing extras leave the call number null and the flags false; a null call number makes
		// initComponent finish the screen.
		if(getIntent() != null) {
			mUserCallNumber = getIntent().getStringExtra("userCallNumber");
			mIsHistory = getIntent().getBooleanExtra("isHistory",false);
			mIsMatching = getIntent().getBooleanExtra("isMatching",false);
			mIsChat	= getIntent().getBooleanExtra("isChat",false);
		}
		// FLAG_SECURE keeps the window out of screenshots and shows it blank in the recent apps
		// list.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		initComponent();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the pixel memory of the decoded profile image.
		if(mBitmap != null) {
			mBitmap.recycle();
		}
	}

	/**
	 * 화면 컴포넌트 초기 설정
	 */
	private void initComponent() {
		// Creates the database helper with this context when none exists yet, because every lookup
		// below goes through it.
		if(DBHelper.getInstance() == null) {
			DBHelper.setInstance(this);
		}
		// The like lookup needs the user's own call number, so without MY_USER_INFO the screen
		// closes right away.
		if(ArgoConstants.MY_USER_INFO == null) {
			finish();
			return;
		}
		userInfo = DBHelper.getInstance().getUser(mUserCallNumber);
		// An empty call number or a user with no stored record closes the screen; the return stops
		// before any view is filled.
		if(StringUtils.isNullOrEmpty(mUserCallNumber) || userInfo == null) {
			finish();
			return;
		}
		// May be null when no like record exists; the like count then shows "0".
		likeItModel = DBHelper.getInstance().getUserLikeCount(ArgoConstants.MY_USER_INFO.getUserCallNumber(), mUserCallNumber);
		{	//Download user profile image
			// Shows the stored image at once; passing true lets setUserImage also ask the server
			// for a newer one.
			setUserImage(DBHelper.getInstance().getUserProfileImg(userInfo.getUserCallNumber()), true);
		}

		{	//set user name
			TextView userName = (TextView) findViewById(R.id.profile_user_name);
			userName.setText(userInfo.getUserNameWithAppType());
		}

		{	//set Region name
			TextView regionName = (TextView) findViewById(R.id.profile_region_name);
			regionName.setText(UserInfo.getDisplayCountryCode(userInfo.getCountryCode()));

			ImageView regionFlag = (ImageView) findViewById(R.id.profile_region_flag);
			FlagData.Country country = FlagData.valueOf(userInfo.getCountryCode());
			Glide.with(this).load(country.getDrawableId()).fitCenter().into(regionFlag);
		}
		{ //set LIke count
			TextView likeCount = (TextView) findViewById(R.id.like_count_tv);
			if(likeItModel != null) {
				likeCount.setText(String.valueOf(likeItModel.getLikeItCount()));
			} else {
				likeCount.setText("0");
			}
		}
		// All five buttons share mOnclickListener, which also locks the tapped button for a
		// second.
		findViewById(R.id.btn_like).setOnClickListener(mOnclickListener);
		findViewById(R.id.call_btn).setOnClickListener(mOnclickListener);
		findViewById(R.id.message_btn).setOnClickListener(mOnclickListener);
		findViewById(R.id.user_profile_dismiss).setOnClickListener(mOnclickListener);
		findViewById(R.id.show_user_status_dialog).setOnClickListener(mOnclickListener);
		{
			Button favoriteButton = findViewById(R.id.profile_favorite);
			// With no friend record the button stays unselected and mIsChecked stays false.
			FriendItem item = DBHelper.getInstance().getFriendUser(mUserCallNumber);
			if(item != null) {
				mIsChecked = item.getFriendStatusCode().equals("FAVORITES");
				favoriteButton.setSelected(mIsChecked);
			}
			// The button's selected state flips on every click, but changeFavorite only writes
			// anything when a friend record exists.
			favoriteButton.setOnClickListener(v -> {
				mIsChecked = !mIsChecked;
				v.setSelected(mIsChecked);
				changeFavorite(mIsChecked);
			});
		}
	}

	/**
	 * Re-reads the friend record and sets its status to FAVORITES or NORMAL. A confirmation dialog
	 * appears only when a favorite is added. The change is saved only to the local database, with
	 * no API request, and then the user list fragment is asked to refresh this user's status.
	 */
	private void changeFavorite(boolean isChecked){
		FriendItem item = DBHelper.getInstance().getFriendUser(mUserCallNumber);
		if(item != null) {
			if(isChecked){
				item.setFriendStatusCode("FAVORITES");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The empty handler leaves the dialog to close itself on the button tap.
				builder.setPositiveButton(getString(R.string.LN_CONFIRM),(dialog, which)->{});
				builder.setMessage(getString(R.string.LN_FRIEND_ADD_FAVORITE));
				AlertDialog dialog = builder.create();
				dialog.show();
			}else {
				item.setFriendStatusCode("NORMAL");
			}
			DBHelper.getInstance().updateFriendUser(item);
			HashMap<String, Object> data = new HashMap<>();
			data.put("userCallNumber", mUserCallNumber);
			MainActivity activity = MainActivity.getThis();
			if(activity != null) {
				activity.sendMessageToFragment(MainActivity.USER_LIST_FRAGMENT, FragmentMessage.REFRESH_STATUS, data);
			}
		}
	}
	/**
	 * Each case hands off to one action; the lines after the switch run for every tap, including
	 * dismiss.
	 */
	View.OnClickListener mOnclickListener = view -> {
		switch (view.getId()) {
			case R.id.call_btn:
				// Calls this user directly, passing their language code and the friend paid direct
				// call event type to the base class's procDirectCall.
				procDirectCall(mUserCallNumber, userInfo.getLanguageCode(), ArgoConstants.AppEventType.FRIEND_PAY_DIRECT_CALL, null);
				break;
			case R.id.btn_like:
				likeItUser();
				break;
			case R.id.show_user_status_dialog:
				// Stores the normal state type in DataCash before the state dialog opens.
				DataCash.getInstance().put(DataCashKeys.CASH_KEY_USER_STATE_TYPE, "CASH_KEY_USER_STATE_NORMAL");
				showStateControlDialog();
				break;
			case R.id.message_btn:
				startChat();
				break;
			case R.id.user_profile_dismiss:
				finish();
				break;
			default:
				break;
		}
		// Locks the tapped view for 1000 ms so a quick double tap cannot start the same action
		// twice.
		view.setEnabled(false);
		view.postDelayed(() -> view.setEnabled(true), 1000);
	};

	/**
	 * Runs on the main looper, so it receives LIKE_CHANGED and also posts the toast from the token
	 * callback onto the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after the screen starts finishing are dropped.
			if(isFinishing()) {
				return;
			}
			super.handleMessage(msg);
			switch (msg.what) {
				case LIKE_CHANGED:
					CustomLog.i(TAG,"like count : "+msg.obj);
					break;
			}
		}
	};

	/**
	 * The toast appears before the request is sent. On success, a non-null stored like count is
	 * raised by one, saved, and posted as LIKE_CHANGED. An XMPP like message is then sent, whether
	 * or not the count was null.
	 */
	private void likeItUser() {
		Utils.showSimpleToast(this, R.string.LN_CALL_SEND_LIKEIT,Toast.LENGTH_SHORT);
		ApiHelper.getInstance().likeItUser(mUserCallNumber, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            	if(userInfo.getLikeItCount() != null) {
            		// The count is stored as text, so it is parsed, raised and written back; for
            		// example "4" becomes "5".
            		int count = Integer.parseInt(userInfo.getLikeItCount()) + 1;
					userInfo.setLikeItCount(Integer.toString(count));
					DBHelper.getInstance().updateUser(mUserCallNumber,userInfo);
					Message msg = new Message();
					msg.what = LIKE_CHANGED;
					msg.obj = userInfo.getLikeItCount();
					mHandler.sendMessage(msg);
				}
				ChatXMPP.getInstance().sendLikeItMsg(userInfo.getUserCallNumber());

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
                super.onFailure(statusCode, headers, responseBytes, error);
            }
        });
	}

	/**
	 * There are three outcomes. When opened from a chat, the screen just closes. When any friend
	 * relation exists, the chat opens for free. Otherwise the user pays the P004 token price after
	 * confirming, or sees the purchase dialog when their balance is too low.
	 */
	private void startChat(){
	    if(mIsChat){
	        finish();
        }else{
            if(DBHelper.getInstance().getFriendRelation(mUserCallNumber) != DBHelper.NOT_FOUND) {
                startChatActivity(mUserCallNumber);
            }else{
                // The price comes from the token-cost map cached in DataCash; the same code P004
                // is sent to useToken below.
                int chatPrice	= ((HashMap<String, Integer>)DataCash.getInstance().get(DataCashKeys.CASH_KEY_TOKEN_COST)).get("P004");
                String msg = String.format(getString(R.string.LN_MATCH_PAYMENT_OTHER), chatPrice , getString(R.string.LN_GEM));
                if(Utils.checkToken(this, chatPrice)) {
                    Utils.createContinueAlert(this, msg
                            ,(dialog, which) -> {
                                // The done callback runs only after the server reports SUCCESS, so
                                // no toast appears and no chat opens when the payment fails.
                                useToken("P004", ()->{
                                    mHandler.post(() -> Utils.showSimpleToast(this, String.format(getString(R.string.LN_FRIEND_SEND_FRIEND), userInfo.getUserName())));
                                    startChatAndAddUser(mUserCallNumber);
                                });
                            }, (dialog, which) -> {});
                } else {
                    showPurchaseDialog(msg);
                }
            }
        }
	}
	/**
	 * Hide, cut out and report close this screen after sending their request. Back to friend list
	 * only resets the status to NORMAL and keeps the screen open.
	 */
	private void showStateControlDialog() {
		new UserStateControlDialog(this, userInfo.getUserName(), new UserStateControlDialog.UserStateControlListener() {
			@Override
			public void onUserHide() {
				friendStatusChange(mUserCallNumber, "HIDE");
				finish();
			}

			@Override
			public void onUserCutout() {
				friendStatusChange(mUserCallNumber, "CUTOUT");
				finish();
			}

			@Override
			public void onUserBackToFriendList() {
				friendStatusChange(mUserCallNumber, "NORMAL");
			}

			@Override
			public void onUserReport() {
				Utils.showSimpleToast(UserProfileDialogActivity.this, R.string.LN_CALL_REPORT_RESULT, Toast.LENGTH_SHORT);
				// The report and the cut out are separate requests, both started without waiting
				// for the other.
				reportUser(mUserCallNumber, "IMPROPER_PHOTO");
				friendStatusChange(mUserCallNumber, "CUTOUT");                  //for report-> cutout user
				finish();
			}
		},false).show();
	}

	/**
	 * Resizes the stored profile image to 720 by 480 and uploads it with the report. When the
	 * resize fails, the report is still sent, with no image. Exceptions thrown here are only
	 * printed.
	 */
	private void reportUser( String userCallNumber, String reportCode) {
		try {
			byte[] imageData = DBHelper.getInstance().getUserProfileImg(userCallNumber);
			Utils.resizeImageWithSize(imageData, 720, 480, new Utils.ImageResizeListener() {

				@Override
				public void onComplete(InputStream inputStream) {
					CustomLog.e("ARGO", "create report image");
					uploadReportPicture(userCallNumber, reportCode, inputStream);
				}

				@Override
				public void onFail() {
					CustomLog.e("ARGO", "Failed creating report image");
					uploadReportPicture(userCallNumber, reportCode, null);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the report code with the optional image stream. On success, the report time is
	 * recorded under this user's call number in the report list cached in DataCash.
	 */
	private void uploadReportPicture(String userCallNumber, String reportCode, InputStream inputStream) {
		RequestParams params = new RequestParams();
		params.add("reportCode", reportCode);

		ApiHelper.getInstance().reportUser(userCallNumber, params, new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Date currentTime = new Date();
				String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(currentTime);

				// Reads the cached map, adds this user with the time as "yyyy-MM-dd HH:mm:ss", and
				// stores the map back under the same key.
				HashMap<String, String> reportUserList = (HashMap<String, String>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_REPORT_USER_LIST);
				reportUserList.put(userCallNumber, dateString);

				DataCash.getInstance().put(DataCashKeys.CASH_KEY_REPORT_USER_LIST, reportUserList);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
				super.onFailure(statusCode, headers, responseBytes, error);
				Utils.showSimpleToast(UserProfileDialogActivity.this, R.string.LN_RETRY);
			}
		}, inputStream);
	}

	/**
	 * Sends the new status to the server first and changes the local friend record only on
	 * success. Only HIDE and CUTOUT remove the user from the list fragment; NORMAL just updates
	 * the database.
	 */
	private void friendStatusChange(String friendCallNumber, String friendStatus) {
		CustomLog.e("ARGO", "friendStatusChange : " + friendCallNumber + " , HIDE");

		RequestParams params = new RequestParams();
		params.add("friendStatusCode", friendStatus);

		ApiHelper.getInstance().friendStatusChange(friendCallNumber, params, new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// Every caller passes mUserCallNumber, so both keys name the same user. A
					// missing friend record throws inside the try and is only printed.
					FriendItem item = DBHelper.getInstance().getFriendUser(mUserCallNumber);
					item.setFriendStatusCode(friendStatus);
					DBHelper.getInstance().updateFriendUser(item);
					HashMap<String, Object> data = new HashMap<>();
					data.put("userCallNumber", friendCallNumber);
					MainActivity activity = MainActivity.getThis();
					if (activity != null) {
						if (friendStatus.equals("HIDE") || friendStatus.equals("CUTOUT")) {
							activity.sendMessageToFragment(MainActivity.USER_LIST_FRAGMENT, FragmentMessage.REMOVE_USER, data);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
				super.onFailure(statusCode, headers, responseBytes, error);
			}
		});
	}

	/**
	 * user add friend
	 */

	private void addFriendFromHistoryUser(String userCallNumber) {
		// Sends the friend request with no extra parameters. Status 200 leads to saveUserData; 403
		// and 404 show different toasts; other failures are left to the base handler.
		ApiHelper.getInstance().userAddFriend(userCallNumber, null, new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {

				if(statusCode == HttpStatus.SC_OK) {
					saveUserData(userCallNumber);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
				super.onFailure(statusCode, headers, responseBytes, error);
				if(statusCode == HttpStatus.SC_FORBIDDEN) {
					Utils.showSimpleToast(UserProfileDialogActivity.this, R.string.LN_FRIEND_STOP_USER);
				} else if(statusCode == HttpStatus.SC_NOT_FOUND) {
					Utils.showSimpleToast(UserProfileDialogActivity.this, R.string.LN_FRIEND_LEAVE_USER);
				}
			}
		});
	}
	/**
	 * Builds a NORMAL friend record with REQ relation from the joined history entry, and stops
	 * quietly when there is none. It then notifies the list fragment, sends the XMPP request,
	 * saves the user and friend rows, adds a local chat line, and opens the chat.
	 */
	private void saveUserData(String userCallNumber) {
		HistoryItem item =  DBHelper.getInstance().getJoinedHistoryUser(userCallNumber);
		if(item == null) return;
		UserInfo user = item.getUserInfo();
		FriendItem friendItem = new FriendItem();
		friendItem.setModDateGMT(user.getModDateGMT());
		friendItem.setFriendStatusCode("NORMAL");
		friendItem.setFriendUserCallNumber(userCallNumber);
		friendItem.setFriendUser(user);
		friendItem.setRelationStatus(ArgoConstants.FriendRequestSubType.REQ.ordinal());

		byte[] profileImg = DBHelper.getInstance().getUserProfileImg(userCallNumber);
		if(profileImg != null) {
			DBHelper.getInstance().insertProfileImg(user.getUserCallNumber(), profileImg);
		}
		HashMap<String, Object> data = new HashMap<>();
		data.put("userCallNumber", userCallNumber);

		MainActivity activity = MainActivity.getThis();
		if(activity != null) {
			activity.sendMessageToFragment(MainActivity.USER_LIST_FRAGMENT, FragmentMessage.ADD_USER, data);
		}
		// The request text uses the target user's language and is filled with the user's own name.
		// It is sent before insertFriend, so the relation lookup in sendAddFriendMessage still
		// finds no relation.
		sendAddFriendMessage(userCallNumber, String.format(Utils.getLocalizedResources(this, new Locale(user.getLanguageCode())).getString(R.string.LN_FRIEND_RECV_FRIEND),ArgoConstants.MY_USER_INFO.getUserName()));
		String userName = user.getUserName();
		String msg = String.format(getResources().getString(R.string.LN_FRIEND_SEND_FRIEND),userName);
		DBHelper.getInstance().insertUser(user);
		DBHelper.getInstance().insertFriend(friendItem);
		saveChatMessage(msg, userCallNumber);
		startChatActivity(userCallNumber);
	}

	/**
	 * Sends the XMPP friend request only when the user is not in BeCutoutTable and no friend
	 * relation is found.
	 */
	private void sendAddFriendMessage(String userCallNumber, String msg) {
		int relation = DBHelper.getInstance().getFriendRelation(userCallNumber);
		boolean isCutOutUser = DBHelper.getInstance().isInserted("BeCutoutTable", userCallNumber) != DBHelper.NOT_FOUND;
		if(!isCutOutUser && relation == DBHelper.NOT_FOUND && relation != ArgoConstants.FriendRequestSubType.IGNORE.ordinal()) {
			ChatXMPP.getInstance().sendFriendRelationMsg(userCallNumber, msg, ArgoConstants.FriendRequestSubType.REQ.ordinal());
		}
	}
	/**
	 * Archives the line and then inserts or updates the LastChatHistory row, so that table keeps
	 * one latest entry per user.
	 */
	private void saveChatMessage(String msg, String userCallNumber) {
		ChatContent content = new ChatContent(false, 10, msg);
		DBHelper.getInstance().saveChatArchive(userCallNumber, content);
		if(DBHelper.getInstance().isInserted("LastChatHistory", userCallNumber) == DBHelper.NOT_FOUND){
			DBHelper.getInstance().insertLastChat(userCallNumber, content);
		}else{
			DBHelper.getInstance().updateLastChat(userCallNumber, content);
		}
	}


	/**
	 * whereUseCode is optional and is left out when null. The reply is read as a JSON array, and
	 * only its first object matters. A SUCCESS result stores tokenBalances in shared preferences,
	 * tells the call pager fragment to update its token display, and then calls the listener. Any
	 * other result or parse error leaves the listener uncalled.
	 */
	private void useToken(final String whereUseCode, DoneListener tokenListener) {
		final RequestParams params = new RequestParams();
		if(whereUseCode != null) {
			params.add("whereUseCode", whereUseCode);
		}
		ApiHelper.getInstance().useToken(params, new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody);
				try {
					JSONArray jsonArray = new JSONArray(response);
					String result = jsonArray.getJSONObject(0).getString("result");
					if(result.equals("SUCCESS")) {
						int remainToken = jsonArray.getJSONObject(0).getInt("tokenBalances");
						Utils.putSharedPrefInt(getString(R.string.pref_remain_token), remainToken);
						MainActivity activity = MainActivity.getThis();
						if(activity != null) {
							activity.sendMessageToFragment(MainActivity.CALL_PAGER_FRAGMENT, FragmentMessage.PREVIEW_UPDATE_TOKEN, null);
						}
						if(tokenListener != null)
							tokenListener.done();
					}
				} catch(Exception e) {
					e.printStackTrace();
					CustomLog.e("ARGO", "Exception UserProfileDialogActivity useToken: " + e.toString());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
				super.onFailure(statusCode, headers, responseBytes, error);
				// Status 402 means the balance was too low, so the toast names the gem currency.
				if(statusCode == HttpStatus.SC_PAYMENT_REQUIRED) {
					Utils.showSimpleToast(UserProfileDialogActivity.this, getString(R.string.LN_CASH_NEED_OTHER,getString(R.string.LN_GEM)));
				}
			}
		});

	}
	/**
	 * A user not in FriendTable goes through the add-friend request, which opens the chat itself
	 * after saving; otherwise the chat opens directly.
	 */
	private void startChatAndAddUser(String userCallNumber) {
		if(DBHelper.getInstance().isInserted("FriendTable", userCallNumber) == DBHelper.NOT_FOUND) {
			addFriendFromHistoryUser(userCallNumber);
		}else {
			startChatActivity(userCallNumber);
		}
	}
	/**
	 * The chat is started from MainActivity for REQUEST_CHAT_ROOM, so the result goes there. This
	 * screen finishes either way, so nothing opens when MainActivity is not available.
	 */
	private void startChatActivity(String userCallNumber) {
		MainActivity activity = MainActivity.getThis();
		Intent intent = new Intent(this,ChatDialogActivity.class);
		intent.putExtra("userCallNumber", userCallNumber);
		// FLAG_ACTIVITY_NO_USER_ACTION keeps the activity being left from getting onUserLeaveHint.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		if(activity != null) activity.startActivityForResult(intent, MainActivity.REQUEST_CHAT_ROOM);
		finish();
	}
	/**
	 * user profile image set , download
	 */
	private void setUserImage(byte[] img, boolean needDownload) {
		// Null or empty bytes show the gender-based default image; any other bytes are decoded and
		// shown in place of it.
		ImageView userProfileIv = (ImageView)findViewById(R.id.user_profile_img);
		ImageView defaultProfileIv = (ImageView)findViewById(R.id.default_profile_img);
		if(img == null || img.length == 0) {
			defaultProfileIv.setImageResource(GlobalApplication.getDefaultProfileResId(userInfo.getGenderCode(), true, false));
			userProfileIv.setVisibility(View.GONE);
			defaultProfileIv.setVisibility(View.VISIBLE);
		} else {
			mBitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
			userProfileIv.setImageBitmap(mBitmap);
			userProfileIv.setVisibility(View.VISIBLE);
			defaultProfileIv.setVisibility(View.GONE);
		}

		// Only the first call passes true; the download callback passes false, so a fetched image
		// never starts another download.
		if(userInfo.getNeedProfileImg() && needDownload) {
			profileImgDownload(userInfo.getUserCallNumber(), userInfo);
		}

	}

	/**
	 * On success the bytes are saved to the database first and then shown through setUserImage.
	 * The callback handler is built with the application context rather than this activity.
	 */
	private void profileImgDownload(final String downloadCallNumber, final UserInfo user) {
		CustomLog.d("ARGO", "profileImgDownload CALL : " + downloadCallNumber + " " + user.getUserName());
		ApiHelper.getInstance().userProfileImgDownload(downloadCallNumber, new CallbackHandler(getApplicationContext()) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if(responseBody != null) {
					try {
						DBHelper.getInstance().updateUserProfileImg(downloadCallNumber, responseBody);

						CustomLog.d("ARGO","profileImgDownload onSuccess : " + downloadCallNumber + " === user : " + user.getUserCallNumber());
						setUserImage(responseBody, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
				super.onFailure(statusCode, headers, responseBytes, error);
				CustomLog.d("ARGO","userThumbImgDownload onFailure : " + downloadCallNumber + " === user : " + user.getUserCallNumber());
			}
		});
	}
}
