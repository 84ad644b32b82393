/*
 * Shows a full-window dialog for editing the user's display name. The field is prefilled from the
 * cached profile, and a text watcher keeps a character counter and a clear button in step with it.
 * Confirm sends the name to the server only if it is non-blank and the prohibited-word filter
 * leaves it unchanged. On success the in-memory profile and the local database row are updated. A
 * message to the main-thread handler then sets RESULT_OK and closes the dialog.
 */
package com.zendaza.argo.Activity.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

public class ChangeNameDialogActivity extends BaseActivity {

	private final String TAG = "ChangeNameDialogActivity";
	private static final int MAX_NAME_LENGTH = 20;

	private final String DEFAULT_COUNT = "0/20";
	private InputMethodManager imm;
	private EditText mNameInputView;
	private TextView mTextCountView;
	private ImageView mClearTextBtn;

	/**
	 * Bound to the main looper so the network success callback can finish the activity on the UI
	 * thread. The isFinishing check drops a done message that arrives after the user has already
	 * left.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) return;

			switch (msg.what) {
				case PROCESSES_DONE:
					setResult(Activity.RESULT_OK);
					finish();
					break;
			}
		}
	};
	/**
	 * Message code sent by the success callback in updateUserName and consumed by mHandler.
	 */
	private static final int PROCESSES_DONE = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isMainSubActivity = true;
		// The title feature must be requested before setContentView, because the window rejects
		// feature requests once content is added.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_activity_change_name);

		// set background lay out full size
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		initComponent();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	private void initComponent() {
		imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		LinearLayout mainLayout = findViewById(R.id.layout_dialog_activity_change_name);
		mainLayout.setOnClickListener(v -> hideKeyboard());//키보드 숨기기
		mNameInputView = findViewById(R.id.edit_name);

		// The Done key only hides the keyboard, since saving goes through the confirm button.
		// Returning false keeps the editor's default Done handling.
		mNameInputView.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				String userNewName = mNameInputView.getText().toString();
				hideKeyboard();//키보드 숨기기
			}
			return false;
		});

		// 텍스트 변경시...
		mNameInputView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				// Runs before the edit, so the button is shown whenever the field already held
				// text. During the initial prefill at setText the field is still empty, so the
				// button (not yet looked up) is never touched here.
				if (mNameInputView.getText().toString().length() != 0)
					mClearTextBtn.setVisibility(View.VISIBLE);

			}

			@Override
			public void onTextChanged(final CharSequence s, int start, int before, int count) {
				// Posting defers the counter update to a later main-loop turn. This matters
				// because the prefill setText fires this watcher before mTextCountView is assigned
				// and before DEFAULT_COUNT is written. The posted update then overwrites "0/20"
				// with the real length, e.g. a name "Alice" shows "5/20".
				mHandler.post(() -> {
					mTextCountView.setText(mNameInputView.getText().length() + "/" + MAX_NAME_LENGTH);
				});
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Paired with beforeTextChanged: the clear button disappears as soon as the field
				// becomes empty.
				if (mNameInputView.getText().toString().length() == 0)
					mClearTextBtn.setVisibility(View.GONE);
			}
		});

		mNameInputView.setText(ArgoConstants.MY_USER_INFO.getUserName());
		mTextCountView = findViewById(R.id.text_count_view);
		mTextCountView.setText(DEFAULT_COUNT);

		//clearText 버튼
		mClearTextBtn = findViewById(R.id.clear_text);
		// The counter is reset at once; the watcher's posted update then writes the same "0/20".
		mClearTextBtn.setOnClickListener(v -> {
			mNameInputView.setText("");
			mTextCountView.setText(DEFAULT_COUNT);
		});

		findViewById(R.id.change_name_title_back).setOnClickListener(v -> finish());

		//저장..
		findViewById(R.id.change_name_title_confirm).setOnClickListener(v -> {
			String newName = mNameInputView.getText().toString();
			// Blank or whitespace-only names are silently ignored.
			if (newName.trim().length() > 0) {
				// A name is rejected when filtering changes it, meaning it contained a prohibited
				// word. A toast is shown and nothing is sent.
				if (!newName.equals(Utils.parseProhibitedWords(newName)))
					Utils.showSimpleToast(this, getString(R.string.LN_FRIEND_PROFILE_NICKNAME_IMPROPER));
				else
					updateUserName(newName);
			}
		});
	}

	private void updateUserName(final String userName) {
		CustomLog.d(TAG, "updateUserName");
		RequestParams param = new RequestParams();
		param.put("userName", userName);

		ApiHelper.getInstance().updateUserInfo(param, new CallbackHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				CustomLog.d(TAG, "updateUserName success.");
				// Update the in-memory profile first, then persist it to the local row keyed by
				// the user's own call number, then signal the handler to close.
				ArgoConstants.MY_USER_INFO.setUserName(userName);
				DBHelper.getInstance().updateUser(ArgoConstants.MY_CALL_NUMBER, ArgoConstants.MY_USER_INFO);
				mHandler.sendEmptyMessage(PROCESSES_DONE);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Failure only delegates to CallbackHandler; the dialog stays open with the typed
				// name.
				super.onFailure(statusCode, headers, responseBody, error);
			}
		});
	}

	private void hideKeyboard() {
		// Any view's token in this window works for hiding the keyboard.
		imm.hideSoftInputFromWindow(mClearTextBtn.getWindowToken(), 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending done messages are discarded so none is handled after destruction.
		mHandler.removeCallbacksAndMessages(null);
	}
}
