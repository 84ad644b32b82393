/*
 * Lets the user look up another user by ID and send a friend request. A search starts from the
 * keyboard's search key or the search button. It checks that the ID holds only letters and digits,
 * asks the server for the user, then sorts the reply by account status and stored friend relation
 * into one message code. mHandler turns each code into the view state on the main thread. A found
 * user also starts a profile image download whose bytes come back through the same handler, and
 * the add button sends the request for the user in mUserInfo and closes with RESULT_ADD_FRIEND.
 */
package com.zendaza.argo.Activity.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.RadiusImageView;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.util.StringUtils;

public class AddUserDialogActivity extends BaseActivity {
	
	/**
	 * Message codes for mHandler; only their distinctness matters here.
	 */
	private static final int LOOKUP_FINISH_SUCCESS = 100;
	private static final int LOOKUP_FINISH_FAIL = 101;
	private static final int INVALID_CALLNUMBER = 102;
	private static final int ALREADY_FRIEND = 300;
	private static final int CHANGE_PROFILE = 200;
	private static final int SUSPEND_USER = 400;
	private static final int LEAVE_USER = 500;

	private ImageView mClearTextBtn;
	private ImageView mSearchUserBtn;

	private TextView mSearchResultView;
	private TextView mFriendNameView;
	private RadiusImageView mImageView;
	
	/**
	 * Last user returned by lookupUserInfo. It is set even when the status or relation leads to an
	 * error view, and both the add button and the handler read it.
	 */
	private UserInfo mUserInfo;
	
	private InputMethodManager imm;
	
	/**
	 * Profile image bytes from the last successful download, written by the download callback and
	 * read when CHANGE_PROFILE is handled.
	 */
	private byte[] mImageByte;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isMainSubActivity = true;
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_activity_add_user);
		
		// Stretches the dialog-styled window to the full screen.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		
		initComponent();
	}

	private void initComponent() {
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		LinearLayout mainLayout = (LinearLayout)this.findViewById(R.id.layout_dialog_activity_add_user);
		// Tapping the layout outside the field closes the keyboard.
		mainLayout.setOnClickListener(v->hideKeyboard());
		
		final EditText search_id = (EditText) findViewById(R.id.search_id);
		// Returns false, so the editor's default handling of the action still follows.
		search_id.setOnEditorActionListener((v, actionId, event) -> {
			if(actionId == EditorInfo.IME_ACTION_SEARCH){
				String id = search_id.getText().toString();
				if(validCheck(id)){
					lookupUserInfo(id);
				}else{
					mHandler.sendEmptyMessage(INVALID_CALLNUMBER);
				}
				hideKeyboard();
			}
			return false;
		});
		
		search_id.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String searchText = search_id.getText().toString();
				// Forces lowercase. setText calls this watcher again, but the second pass finds
				// the text already lowercase, so it does not repeat. start + 1 puts the cursor
				// after a single typed character.
				if(StringUtils.isNotEmpty(searchText) && !searchText.equals(searchText.toLowerCase())){
					search_id.setText(searchText.toLowerCase());
					search_id.setSelection(start+1);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if(search_id.getText().toString().length()!=0){
					mClearTextBtn.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The clear button shows only while the field has text.
				if(search_id.getText().toString().length()==0){
					mClearTextBtn.setVisibility(View.GONE);
				}else{
					mClearTextBtn.setVisibility(View.VISIBLE);
				}
			}
		});
		
		mSearchUserBtn = (ImageView) findViewById(R.id.search_user_btn);
		mSearchUserBtn.setOnClickListener(v->{
			String id = search_id.getText().toString();

			if(validCheck(id)){
				lookupUserInfo(id);
			}else{
				mHandler.sendEmptyMessage(INVALID_CALLNUMBER);
			}
			hideKeyboard();
		});
		
		mClearTextBtn = (ImageView) findViewById(R.id.clear_text);
		mClearTextBtn.setOnClickListener(v->search_id.setText(""));
		
		mSearchResultView = (TextView) findViewById(R.id.search_result_view);
		mFriendNameView = (TextView) findViewById(R.id.friend_name_view);
		mImageView = (RadiusImageView) findViewById(R.id.friend_img_view);
		
		findViewById(R.id.btn_add_user).setOnClickListener(view->{
			if(mUserInfo != null){
				// The result is set and the screen closed right after checkRelationAndAddFriend
				// returns.
				checkRelationAndAddFriend(mUserInfo.getUserCallNumber(), false, null);
				setResult(MainActivity.RESULT_ADD_FRIEND);
				finish();

			}
		});
		
		findViewById(R.id.chat_title_back).setOnClickListener(view-> finish());
		
		TextView myId = (TextView) findViewById(R.id.my_id_view);
		myId.setText(ArgoConstants.MY_CALL_NUMBER);
	}

	/**
	 * True only if every character is an ASCII letter or digit. Because the pattern uses *, an
	 * empty string also passes, so "abc12" and "" are accepted and "ab-c" is not.
	 */
	private boolean validCheck(String id){
		Pattern idPattern = Pattern.compile("^[a-zA-Z0-9]*$");
		Matcher matcher = idPattern.matcher(id);
		return matcher.matches();
	}
	
	private void lookupUserInfo(String userCallnumber) {
		ApiHelper.getInstance().lookupUserInfo(userCallnumber, new CallbackHandler(this) {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String response = new String(responseBody);
					CustomLog.d("ARGO", "CALL : " + response);
					
					mUserInfo = Utils.parseJsonData(response, UserInfo.class);
					
					// Status is checked in order: SUSPEND and LEAVE get their own messages, and
					// CUTOUT shows the already-friend message. Only another status reaches the
					// local database.
					if(mUserInfo.getUserStatus().equals("SUSPEND")){
						mHandler.sendEmptyMessage(SUSPEND_USER);
					}else if(mUserInfo.getUserStatus().equals("LEAVE")){
						mHandler.sendEmptyMessage(LEAVE_USER);
					}else if(mUserInfo.getUserStatus().equals("CUTOUT")){
						mHandler.sendEmptyMessage(ALREADY_FRIEND);
					}else{
						DBHelper.getInstance().checkInsertUser(mUserInfo);
						// The found user is stored locally before its relation is read. A user
						// with no stored relation, or one whose relation is IGNORE or RECV, may be
						// added; any other relation counts as already a friend.
						int relation = DBHelper.getInstance().getFriendRelation(mUserInfo.getUserCallNumber());
						// -25535 means no relation is stored
						if(relation == DBHelper.NOT_FOUND || relation == ArgoConstants.FriendRequestSubType.IGNORE.ordinal() || relation == ArgoConstants.FriendRequestSubType.RECV.ordinal()){
							mHandler.sendEmptyMessage(LOOKUP_FINISH_SUCCESS);
						}else{
							mHandler.sendEmptyMessage(ALREADY_FRIEND);
						}
					}
				} catch (Exception e) {
					// Any error while parsing the reply, including a missing status, ends in the
					// no-result view.
					e.printStackTrace();
					mHandler.sendEmptyMessage(LOOKUP_FINISH_FAIL);
				}
				
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				Message msg = new Message();
				msg.what = LOOKUP_FINISH_FAIL;
				mHandler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * On a non-null body, the bytes are kept and saved locally under the call number before
	 * CHANGE_PROFILE is posted. On failure, the default image for the found user's gender is
	 * shown.
	 */
	private void userProfileImgDownload(final String userCallNumber) {
		ApiHelper.getInstance().userProfileImgDownload(userCallNumber, new CallbackHandler(this) {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if(responseBody != null){
					mImageByte = responseBody;
					if(mImageByte != null)
						DBHelper.getInstance().insertProfileImg(userCallNumber, mImageByte);
					Message msg = new Message();
					msg.what = CHANGE_PROFILE;
					mHandler.sendMessage(msg);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				mImageView.setImageResource(GlobalApplication.getDefaultProfileResId(mUserInfo.getGenderCode()));
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	/**
	 * Shared error view: placeholder photo, message text in place of the name, and the add button
	 * hidden while keeping its space.
	 */
	private void showErrorView(String msg) {
		try {
			if(!this.isFinishing()){
	    		Glide.with(this).load(R.drawable.img_photo).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mImageView);
				mSearchResultView.setVisibility(View.VISIBLE);
				mFriendNameView.setVisibility(View.GONE);
				mSearchResultView.setText(msg);
				
				findViewById(R.id.btn_add_user).setVisibility(View.INVISIBLE);
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Main-looper handler, so view changes run on the main thread whatever thread sent the
	 * message; messages that arrive while the activity is finishing are dropped.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			if(!isFinishing()){
				switch (msg.what) {
				case LOOKUP_FINISH_SUCCESS:
					mSearchResultView.setVisibility(View.GONE);
					mFriendNameView.setVisibility(View.VISIBLE);
					mFriendNameView.setText(mUserInfo.getUserName());
					userProfileImgDownload(mUserInfo.getUserCallNumber());
					// Finding one's own ID shows the user but disables the add button.
					if(mUserInfo.getUserCallNumber().equals(ArgoConstants.MY_CALL_NUMBER)){
						findViewById(R.id.btn_add_user).setEnabled(false);
					}else{
						findViewById(R.id.btn_add_user).setEnabled(true);
					}

					findViewById(R.id.btn_add_user).setVisibility(View.VISIBLE);
					
					break;
				case LOOKUP_FINISH_FAIL:
					
					showErrorView(getString(R.string.LN_FRIEND_NO_RESULT));
					
					break;

				case INVALID_CALLNUMBER:
					showErrorView(getString(R.string.LN_FRIEND_VALID_CALLNUMBER));
					
					break;
				case ALREADY_FRIEND:
					showErrorView(getString(R.string.LN_FRIEND_EXIT_FRIEND));
					
					break;
				case SUSPEND_USER:
					showErrorView(getString(R.string.LN_FRIEND_STOP_USER));
					
					break;
					
				case LEAVE_USER:
					showErrorView(getString(R.string.LN_FRIEND_LEAVE_USER));
					
					break;
					
				case CHANGE_PROFILE:
					if(!isFinishing()){
						Glide.with(AddUserDialogActivity.this).load(mImageByte).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mImageView);
					}
					break;

				}
			}
		}
	};

	/**
	 * Uses the search button's window token, so it needs initComponent to have run.
	 */
	private void hideKeyboard() {
		imm.hideSoftInputFromWindow(mSearchUserBtn.getWindowToken(), 0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending messages are removed so none reach the handler after the activity is gone.
		mHandler.removeCallbacksAndMessages(null);
	}
}
