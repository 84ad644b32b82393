/*
 * Shows the user's hidden or cut-out friends in a list and lets the user move each one back. On
 * creation it reads every joined friend from the local database, keeps those whose status code is
 * HIDE (manageType 0) or CUTOUT (any other value), sorts them by name and downloads missing
 * thumbnails. Choosing an action in a row's state dialog goes through friendStatusChange, which
 * calls the server, writes the new code to the database and posts REMOVE_USER to mHandler to drop
 * the row. Restoring a cut-out user whose relation is IGNORE or RECV instead offers a friend
 * request through userAddFriend, which then chains friendStatusChange and saveUserData.
 */
package com.zendaza.argo.Activity.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Adapter.UserManageAdapter;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Chat.ChatXMPP;
import com.zendaza.argo.Dialog.UserStateControlDialog;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Model.UserListItem;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class UserManageDialogActivity extends BaseActivity {
	/**
	 * Message code handled by mHandler; msg.obj carries the call number of the row to remove.
	 */
	private static final int REMOVE_USER = 11;
	/**
	 * The adapter is built on this same list, so sorting it and then calling notifyDataSetChanged
	 * reorders the rows on screen.
	 */
	private ArrayList<UserListItem> mUserList;
	/**
	 * Orders rows by user name with the default-locale Collator, so names follow that locale's
	 * sorting rules rather than raw character codes.
	 */
	private static final Comparator<UserListItem> comparator = new Comparator<UserListItem>() {
		private final Collator collator = Collator.getInstance();
		@Override
		public int compare(UserListItem object1, UserListItem object2) {
			return collator.compare(object1.getUserName(), object2.getUserName());
		}
	};



	private UserManageAdapter adapter;

	/**
	 * Created with the activity, so it runs on the thread that built the activity; network
	 * callbacks post list and view changes here.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			if (msg.what == REMOVE_USER) {
				String removeUserNumber = msg.obj.toString();

				// Every row is compared with the call number; each match is removed from the
				// adapter and the empty-state view is refreshed at once.
				for (int i = 0; i < adapter.getCount(); i++) {
					UserListItem item = adapter.getItem(i);
					if (removeUserNumber.equals(item.getFriendItem().getFriendUserCallNumber())) {
						adapter.remove(item);
						adapter.notifyDataSetChanged();
						renewFriendsListVisibility();
					}
				}
			}

			// Returning false passes the message on to the Handler's own handleMessage, which adds
			// nothing here.
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already in place when BaseActivity's onCreate
		// runs.
		isMainSubActivity = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_activity_user_manage);
		initComponent();
	}


	@Override
	public void onBackPressed() {
		finish();
	}

	private void initComponent(){

		HashMap<String, FriendItem> friendHashMap = DBHelper.getInstance().getAllJoinedFriendUser();
		// manageType 0, which is also the default when the extra is absent, selects hidden
		// friends; any other value selects cut-out friends.
		int type = getIntent().getIntExtra("manageType", 0);
		boolean isHide = (type == 0);
		mUserList = new ArrayList<>();

		// With no friend map the list stays empty and the empty-state view is shown.
		if (friendHashMap != null) {
			HashMap<String, byte[]> imgCache = DBHelper.getInstance().getAllUserThumbImg();
			for (String callNumber : friendHashMap.keySet()) {
				FriendItem item = friendHashMap.get(callNumber);
				if (isHide) {
					if (item.getFriendStatusCode().equals("HIDE")) {
						// The thumbnail cache is keyed like friendHashMap. A miss adds the row
						// without an image and starts a download that fills it in later through
						// updateUserProfile.
						byte[] image = imgCache.get(callNumber);
						if (image != null) {
							mUserList.add(new UserListItem(image, item));
						} else {
							mUserList.add(new UserListItem(null, item));
							userProfileImgDownload(item.getFriendUserCallNumber());
						}
					}
				} else {
					if (item.getFriendStatusCode().equals("CUTOUT")) {
						byte[] image = imgCache.get(callNumber);
						if (image != null) {
							mUserList.add(new UserListItem(image, item));
						} else {
							mUserList.add(new UserListItem(null, item));
							userProfileImgDownload(item.getFriendUserCallNumber());
						}
					}
				}
			}
		}



		// Each callback stores a state type in DataCash and then opens a UserStateControlDialog.
		// Only the dialog choices wired below change anything; the empty ones do nothing.
		adapter = new UserManageAdapter(this, android.R.layout.simple_list_item_1, mUserList, isHide, new UserManageAdapter.UserListAdapterListener() {
			@Override
			public void showManageDialog(String userName, String userCallNumber) {
				DataCash.getInstance().put(DataCashKeys.CASH_KEY_USER_STATE_TYPE, "CASH_KEY_USER_STATE_HIDE");
				UserStateControlDialog userStateControlDialog = new UserStateControlDialog(UserManageDialogActivity.this, userName, new UserStateControlDialog.UserStateControlListener() {
					@Override
					public void onUserCutout() {
						// Moves the hidden user to CUTOUT; on success the row leaves this list.
						friendStatusChange(userCallNumber, "CUTOUT");

					}

					@Override
					public void onUserReport() {

					}

					@Override
					public void onUserHide() {

					}

					@Override
					public void onUserBackToFriendList() {
						friendStatusChange(userCallNumber, "NORMAL");
					}
				});
				userStateControlDialog.show();

			}

			@Override
			public void onCancelCutout(String userName, String userCallNumber) {

				DataCash.getInstance().put(DataCashKeys.CASH_KEY_USER_STATE_TYPE, "CASH_KEY_USER_STATE_CUTOUT");
				UserStateControlDialog userStateControlDialog = new UserStateControlDialog(UserManageDialogActivity.this, userName, new UserStateControlDialog.UserStateControlListener() {
					@Override
					public void onUserCutout() {

					}

					@Override
					public void onUserReport() {

					}

					@Override
					public void onUserHide() {

					}

					@Override
					public void onUserBackToFriendList() {
						FriendItem friendItem = DBHelper.getInstance().getFriendUser(userCallNumber);
						// A relation of IGNORE or RECV needs a friend request before the two are
						// friends again, so the user chooses between adding the friend and
						// cancelling. Cancelling still lifts the cut-out by setting the status to
						// NONE. Any other relation goes straight back to NORMAL.
						if(friendItem.getRelationStatus() == ArgoConstants.FriendRequestSubType.IGNORE.ordinal() ||
								friendItem.getRelationStatus() == ArgoConstants.FriendRequestSubType.RECV.ordinal()){
							AlertDialog.Builder builder = new AlertDialog.Builder(UserManageDialogActivity.this);
							builder.setMessage(String.format(getString(R.string.LN_SETTING_CUTOUT_RELEASE), userName));

							builder.setPositiveButton(getString(R.string.LN_FRIEND_ADD), (dialog, which) -> userAddFriend(friendItem.getFriendUserCallNumber()));

							builder.setNegativeButton(getString(R.string.LN_CANCEL), (dialog, which) -> friendStatusChange(userCallNumber, "NONE"));
							AlertDialog dialog = builder.create();
							// Requested before show so the dialog is drawn without a title bar.
							dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.show();
						}else {
							friendStatusChange(userCallNumber, "NORMAL");

						}
					}
				});
				userStateControlDialog.show();
			}
		});


		TextView titleText = findViewById(R.id.title_text);
		ImageView emptyImg = findViewById(R.id.no_friends_img);
		TextView emptyText = findViewById(R.id.no_friends_text);
		if(isHide){
			titleText.setText(getString(R.string.LN_SETTING_FRIEND_HIDDEN));
			emptyImg.setImageResource(R.drawable.bfriends_no);
			emptyText.setText(R.string.LN_SETTING_FRIEND_HIDDEN_NONE);
		}else{
			titleText.setText(getString(R.string.LN_SETTING_FRIEND_CUTOUT));
			emptyImg.setImageResource(R.drawable.xfriends_no);
			emptyText.setText(R.string.LN_SETTING_FRIEND_CUTOUT_NONE);
		}


		((ListView) findViewById(R.id.user_container)).setAdapter(adapter);
		findViewById(R.id.button_back).setOnClickListener(v -> finish());
		// The list is sorted after the adapter is attached; notifyDataSetChanged then redraws the
		// rows in name order, and the empty view is set to match the row count.
		Collections.sort(mUserList, comparator);
		adapter.notifyDataSetChanged();
		renewFriendsListVisibility();
	}

	/**
	 * Sends the new status code to the server. The local FriendItem is updated and the row removed
	 * only on success, so a failed call leaves both the database and the list unchanged.
	 */
	private void friendStatusChange(String userCallNumber, String friendStatus){
		CustomLog.e("ARGO", "[UserManageDialogActivity] friendStatusChange : " + userCallNumber + " , "+ friendStatus);
		RequestParams params = new RequestParams();
		params.add("friendStatusCode", friendStatus);
		ApiHelper.getInstance().friendStatusChange(userCallNumber, params, new CallbackHandler(this){
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// If any step here throws, the catch below logs it and the remaining steps,
					// including the row removal, are skipped.
					FriendItem friendItem = DBHelper.getInstance().getFriendUser(userCallNumber);
					friendItem.setFriendStatusCode(friendStatus);
					DBHelper.getInstance().updateFriendUser(friendItem);
					Message msg = new Message();
					msg.what = REMOVE_USER;
					msg.obj = userCallNumber;
					mHandler.sendMessage(msg);

					// NORMAL 상태이면 friend로 만들어주어야 한다.
					if (friendStatus.equals("NORMAL")){
						// Restoring to NORMAL also asks MainActivity, when it is running, to add
						// the user back in its fragment.
						mHandler.post(() -> {
							HashMap<String, Object> data = new HashMap<>();
							data.put("userCallNumber", userCallNumber);
							MainActivity mainActivity = MainActivity.getThis();
							if (mainActivity != null) {
								mainActivity.sendMessageToFragment(MainActivity.USER_LIST_FRAGMENT, FragmentMessage.ADD_USER, data);
							}
						});
					}

				} catch (Exception e) {
					CustomLog.d("ARGO", "CATCH : " + e.toString());
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				CustomLog.e("ARGO", "onFailure");
			}

		});
	}

	/**
	 * Fetches one thumbnail; a null body is ignored, so the row keeps no image.
	 */
	private void userProfileImgDownload(String userCallNumber){
		ApiHelper.getInstance().userProfileImgDownload(userCallNumber, new CallbackHandler(this){
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				if(responseBody != null){
					// The image is stored in the database first, so later opens of this screen
					// find it in the thumbnail cache.
					DBHelper.getInstance().insertProfileImg(userCallNumber, responseBody);
					updateUserProfile(userCallNumber, responseBody);
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
			}
		});
	}


	private void updateUserProfile(String userCallNumber, byte[] profileImg) {
		// Runs through mHandler so the list change and redraw happen on the handler's thread. The
		// first row with this call number gets the image and the scan stops there.
		mHandler.post(() -> {

			for (int i = 0; i < mUserList.size(); i++) {
				UserListItem item = mUserList.get(i);
				if (item.getFriendItem().getFriendUserCallNumber().equals(userCallNumber)) {
					item.setUserImage(profileImg);
					mUserList.set(i, item);
					break;
				}
			}

			Collections.sort(mUserList, comparator);
			adapter.notifyDataSetChanged();
		});
	}

	private void renewFriendsListVisibility(){
		// Uses the adapter count, which drops as rows are removed, to switch between the
		// no_friends view and the list.
		if(adapter.getCount()==0){
			findViewById(R.id.no_friends).setVisibility(View.VISIBLE);
			findViewById(R.id.user_container).setVisibility(View.GONE);
		}else{
			findViewById(R.id.no_friends).setVisibility(View.GONE);
			findViewById(R.id.user_container).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Completes an accepted friend request on the handler thread. It notifies the other user,
	 * records a local chat line, marks the relation ACCEPT and asks MainActivity to refresh the
	 * new friend.
	 */
	private void saveUserData(String userCallNumber) {

		mHandler.post(() -> {
			try {
				// The acceptance text is built from resources in the other user's language code
				// and filled with this user's name, so the other user reads it in their own
				// language.
				UserInfo info = DBHelper.getInstance().getUser(userCallNumber);

				// 1. 친구 추가 메시지 보내기
				sendAddFriendMessage(userCallNumber, String.format(Utils.getLocalizedResources(UserManageDialogActivity.this, new Locale(info.getLanguageCode())).getString(R.string.LN_FRIEND_RECV_ACCEPT), ArgoConstants.MY_USER_INFO.getUserName()));

				// 2. 저장하기
				String userName = info.getUserName();
				// This local line uses the device's own resources, filled with the other user's
				// name.
				saveChatMessage(String.format(getString(R.string.LN_FRIEND_ACCEPT_FRIEND), userName), userCallNumber);

				DBHelper.getInstance().updateFriendRelation(userCallNumber, ArgoConstants.FriendRequestSubType.ACCEPT.ordinal());

				// 3. 친구목록에서 새 친구를 새로고침한다.
				HashMap<String, Object> data = new HashMap<>();
				data.put("userCallNumber", userCallNumber);
				MainActivity mainActivity = MainActivity.getThis();
				if (mainActivity != null) {
					mainActivity.sendMessageToFragment(MainActivity.CHAT_FRAGMENT, FragmentMessage.REFRESH, data);
				}

			} catch (Exception e) {
				CustomLog.d("ARGO", "CATCH : " + e.toString());
				e.printStackTrace();
			}

		});

	}
	/**
	 * No XMPP message is sent when a BeCutoutTable row already exists for this user.
	 */
	private void sendAddFriendMessage(String userCallNumber, String message) {
		// -25535: the row is not in the table
		if (DBHelper.getInstance().isInserted("BeCutoutTable", userCallNumber) != DBHelper.NOT_FOUND) {
			return;
		}
		ChatXMPP.getInstance().sendFriendRelationMsg(userCallNumber, message, ArgoConstants.FriendRequestSubType.ACCEPT.ordinal());
	}

	private void saveChatMessage(String msg, String userCallNumber) {
		// The line is first archived in the user's chat. A LastChatHistory row is then inserted or
		// updated, depending on whether one exists for this user.
		ChatContent chatItem = new ChatContent(false, 10, msg);
		DBHelper.getInstance().saveChatArchive(userCallNumber, chatItem);

		if (DBHelper.getInstance().isInserted("LastChatHistory", userCallNumber) == DBHelper.NOT_FOUND) {
			DBHelper.getInstance().insertLastChat(userCallNumber, chatItem);
		} else {
			DBHelper.getInstance().updateLastChat(userCallNumber, chatItem);
		}
	}

	/**
	 * Sends a friend request with no extra parameters; only an HTTP 200 goes on to restore the
	 * status and save the acceptance.
	 */
	private void userAddFriend(String userCallNumber){
		CustomLog.d("ARGO", "userAddFriend CALL");
		ApiHelper.getInstance().userAddFriend(userCallNumber, null, new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (statusCode == 200) {
					// 친구창에 추가해야 한다.
					// 테이블 업데이트, Friend 상태로 업데이트 하자.
					friendStatusChange(userCallNumber, "NORMAL");

					// Both steps follow a successful request: the status change removes the row
					// from this list, and saveUserData records the acceptance.
					saveUserData(userCallNumber);

				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				// 403 and 404 each show their own toast; other failures get only the base
				// CallbackHandler handling.
				if (statusCode == 403) {
					Utils.showSimpleToast(UserManageDialogActivity.this, R.string.LN_FRIEND_STOP_USER);
				} else if (statusCode == 404) {
					Utils.showSimpleToast(UserManageDialogActivity.this, R.string.LN_FRIEND_LEAVE_USER);
				}
			}
		});
	}
}
