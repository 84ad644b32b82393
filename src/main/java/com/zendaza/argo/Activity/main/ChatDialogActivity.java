/*
 * Runs the one-to-one chat screen for the contact whose call number arrives in the
 * "userCallNumber" intent extra. It loads that contact and the friend record from DBHelper, shows
 * the newest archived entries, and prepends older pages as the list is scrolled near its top.
 * Outgoing text goes through ChatXMPP, optionally after a translation request. Picked images are
 * shrunk and rotated on a worker thread, then handed back through mHandler, which also receives
 * incoming messages from the listener registered with MainActivity. Friend requests, the alarm
 * toggle and the exit actions call ApiHelper and report to MainActivity's fragments and result
 * codes.
 */
package com.zendaza.argo.Activity.main;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Adapter.ChattingAdapter;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Async.FileTransferHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.ArgoConstants.FriendRequestSubType;
import com.zendaza.argo.Base.ArgoConstants.TransFileSubType;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Chat.ChatXMPP;
import com.zendaza.argo.Dialog.ChatItemControlDialog;
import com.zendaza.argo.Dialog.FullImageDialog;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.FlagData;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.Others.RadiusImageView;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;
import com.zendaza.argo.Utils.MediaStoreCopyUtil;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatDialogActivity extends BaseActivity {

    private static final String TAG = "ChatDialogActivity";

    /**
     * Message codes handled by mHandler. UPDATE_CHAT_UI carries a ready ChatContent in obj, and
     * IMAGE_ROTATE_JOB_DONE carries the path of the re-saved image.
     */
    private static final int UPDATE_CHAT_UI = 100;
    private static final int IMAGE_ROTATE_JOB_DONE = 101;

    /**
     * Row count asked for by the first archive load. It also seeds totalChatCount, which sizes the
     * first page that scrolling loads.
     */
    private static final int FIRST_CHAT_LOAD_SIZE = 50;

    /**
     * Request codes passed to startActivityForResult. onActivityResult tells an image pick from a
     * file pick only by these values.
     */
    private static final int REQUEST_SELECT_PICTURE = 1001;
    private static final int REQUEST_SELECT_FILE = 1002;

    /**
     * Permission request codes, kept apart from the picker codes so onRequestPermissionsResult can
     * reopen the matching picker after a grant.
     */
    private static final int REQUEST_SELECT_PICTURE_PERMISSION = 1011;
    private static final int REQUEST_SELECT_FILE_PERMISSION = 1012;

    /**
     * The contact row read in initComponent. Most methods read it without a null check, so the
     * screen closes at once when it is null.
     */
    private UserInfo userInfo;
    private String mUserCallNumber;

    private EditText mEditText;
    private ListView mChatListView;
    private ChattingAdapter mChatAdapter;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    private InputMethodManager imm;

    /**
     * Drives the size of each scroll page, which is twice this value. It becomes 50 after a
     * non-empty first load and the adapter count after each scroll load. With an empty archive it
     * stays 0, so scroll loads ask for 0 rows.
     */
    private int totalChatCount = 0;

    /**
     * Set while a page is being prepended so that onScroll callbacks fired by the insertions do
     * not start another load.
     */
    private boolean isScrolling;
    private boolean isTranslateChecked;
    private boolean isAlarmOn;
    /**
     * isBeCutout is fixed once in initComponent. isResIgnore is re-read from the friend relation
     * before each send. Either one blocks network sends.
     */
    private boolean isBeCutout;
    private boolean isResIgnore;

    /**
     * Held by onScroll around each page load together with the isScrolling flag.
     */
    private final Object threadLock = new Object();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag already holds while BaseActivity's onCreate runs.
        isMainSubActivity = true;

        super.onCreate(savedInstanceState);

        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the input bar stays above
        // it. STATE_HIDDEN keeps the keyboard closed when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setStatusBarColor(getResources().getColor(R.color.statusbar_color_1));

        setContentView(R.layout.dialog_activity_chat);

        CustomLog.e("ARGO", "chat Start");

        // initComponent may call onBackPressed and return early, but initBroadcastReceiver still
        // runs afterwards. The receiver is therefore registered in every case, which matches the
        // unconditional unregister in onDestroy.
        initComponent();
        initBroadcastReceiver();
    }


    private void initComponent() {
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // DBHelper is a process-wide instance. When none is set yet, one is created here with this
        // activity as its context.
        if (null == DBHelper.getInstance()) {
            DBHelper.setInstance(this);
        }

        mUserCallNumber = getIntent().getStringExtra("userCallNumber");
        userInfo = DBHelper.getInstance().getUser(mUserCallNumber);

        // Without a stored user the screen closes. onBackPressed then reports isEmpty as false,
        // because mChatAdapter has not been created yet.
        if (null == userInfo) {
            Utils.showSimpleToast(this, R.string.LN_FRIEND_FAIL_ADD);
            onBackPressed();
            return;
        }

        CustomLog.e("ARGO", "ChatDialog initComponent : " + mUserCallNumber + " , " + userInfo.toString());


        // The adapter holds the visible history in order, oldest first and newest last. Loads,
        // sends and deletes all go through it.
        mChatAdapter = new ChattingAdapter(this, userInfo.getUserNameWithAppType(), android.R.layout.simple_list_item_1);
        mChatAdapter.setChatItemListener(new ChattingAdapter.ChatItemListener() {
            @Override
            public void showFullImg(String filename, boolean isSent) {
                // Opens the image full screen from DOWNLOAD_IMAGE_STORAGE_PATH joined with the
                // stored filename. This is where rotateImage saves outgoing images.
                FullImageDialog fullImageDialog = new FullImageDialog(ChatDialogActivity.this, android.R.style.Theme);
                fullImageDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

                if (isSent)
                    fullImageDialog.setImagePath(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH + File.separator + filename);
                else
                    fullImageDialog.setImagePath(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH + File.separator + filename);

                fullImageDialog.show();
            }


            @Override
            public void onImageExpired() {
                mHandler.post(() ->
                        Utils.showSimpleToast(ChatDialogActivity.this, R.string.LN_CHAT_EXPIRE_FILE)
                );
            }


            @Override
            public void onDelete(int position) {
                // The lambda runs only when the user confirms in ChatItemControlDialog. It reads
                // the item by position at that moment, not when the dialog opened.
                ChatItemControlDialog chatItemControlDialog = new ChatItemControlDialog(ChatDialogActivity.this, () -> {
                    ChatContent targetItem = (ChatContent) mChatAdapter.getItem(position);

                    String time = targetItem.getTime();

                    boolean isChatHistory;

                    int type = targetItem.getType();

                    // chat text, file and image entries live in the chat archive; anything else is a direct call record
                    if (type == 10
                            || type == 14
                            || type == 11) {
                        isChatHistory = true;

                    } else {
                        isChatHistory = false;
                    }

                    // When the newest entry is removed, the last-chat summary row must follow it.
                    // With a single entry the summary is deleted. Otherwise the entry just before
                    // it becomes the summary: in a list of 5, deleting position 4 writes position
                    // 3 there.
                    boolean isLastItem = (position == mChatAdapter.getCount() - 1);

                    CustomLog.i(TAG, "onDelete : " + !isChatHistory + " , " + isLastItem + " , " + time);

                    if (isChatHistory) {
                        DBHelper.getInstance().deleteChatItem(mUserCallNumber, time);

                    } else {
                        DBHelper.getInstance().deleteDirectCallItem(mUserCallNumber, time);
                    }

                    if (isLastItem) {
                        if (position == 0) {
                            DBHelper.getInstance().deleteLastChat(mUserCallNumber);

                        } else {
                            ChatContent newLastItem = (ChatContent) mChatAdapter.getItem(position - 1);

                            DBHelper.getInstance().updateLastChat(mUserCallNumber, newLastItem);
                        }
                    }

                    // Removal from the adapter comes after the database updates, because getCount
                    // and getItem(position - 1) above rely on the list still holding the target.
                    mChatAdapter.remove(targetItem);
                });

                chatItemControlDialog.show();
            }
        });

        mChatListView = findViewById(R.id.chat_listview);
        mChatListView.setAdapter(mChatAdapter);
        // Touching the list only hides the keyboard. Returning false leaves scrolling and item
        // clicks to the ListView.
        mChatListView.setOnTouchListener((view, motionEvent) -> {
            hideKeyboard();

            return false;
        });


        TextView profileUserName = findViewById(R.id.chat_profile_user_name);

        // Team conversations show the team name and hide the country row, which is otherwise
        // filled in below.
        if (ArgoConstants.isArgoTeam(userInfo.getUserCallNumber())) {
            profileUserName.setText(getString(R.string.team_name));
            findViewById(R.id.country_layer).setVisibility(View.GONE);

        } else {
            profileUserName.setText(userInfo.getUserNameWithAppType());
        }


        findViewById(R.id.chat_title_menu).setOnClickListener(onClickListener);
        findViewById(R.id.chat_title_back).setOnClickListener(onClickListener);


        // Tapping the header opens the profile screen for the same contact. The isChat extra tells
        // it that it was opened from a chat.
        findViewById(R.id.chat_profile_container).setOnClickListener((view) -> {
            Intent intent = new Intent(this, UserProfileDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.putExtra("userCallNumber", this.mUserCallNumber);
            intent.putExtra("isChat", true);

            startActivity(intent);
        });


        RadiusImageView userProfileImageView = findViewById(R.id.chat_profile_user_image);

        byte[] profileImgData = DBHelper.getInstance().getUserThumbImg(this.mUserCallNumber);

        // With no stored thumbnail, or an empty one, a default drawable chosen by the contact's
        // gender code is shown instead.
        if (profileImgData == null || profileImgData.length == 0) {
            userProfileImageView.setImageDrawable(getResources().getDrawable(GlobalApplication.getDefaultProfileResId(userInfo.getGenderCode())));

        } else {
            userProfileImageView.setImageBitmap(Utils.createThumbnail(profileImgData));
        }

        ImageView countryImageView = findViewById(R.id.chat_profile_country_image);

        // The stored country code is mapped to a FlagData.Country, whose drawable Glide loads into
        // the header.
        FlagData.Country country = FlagData.valueOf(userInfo.getCountryCode());

        Glide.with(this)
                .load(country.getDrawableId())
                .fitCenter()
                .into(countryImageView);

        // button click listener
        findViewById(R.id.send_content_image).setOnClickListener(onClickListener);

        // The file button is gone from the layout, so only the image button leads to a picker from
        // this row.
        findViewById(R.id.send_content_file).setVisibility(View.GONE);


        mEditText = findViewById(R.id.chat_edit_text);


        findViewById(R.id.btn_send_message).setOnClickListener(onClickListener);
        findViewById(R.id.bound_content_send).setOnClickListener(onClickListener);


        // isInserted returns NOT_FOUND when no row exists. Any other value means the contact is in
        // BeCutoutTable. After that, messages are still archived locally but not sent.
        if (DBHelper.getInstance().isInserted("BeCutoutTable", this.mUserCallNumber)
                != DBHelper.NOT_FOUND) {

            this.isBeCutout = true;
        }


        // Shows the contact's current local time as HH:mm in their stored time zone. At 10:00 UTC,
        // a zone of Asia/Seoul shows 19:00. An unknown zone ID falls back to GMT in
        // TimeZone.getTimeZone.
        Date date = new Date();
        DateFormat df = new SimpleDateFormat("HH:mm");
        df.setTimeZone(TimeZone.getTimeZone(userInfo.getTimezone()));

        String time = df.format(date);
        ((TextView) findViewById(R.id.chat_profile_current_time)).setText(time);


        // Registers chattingListener with MainActivity, so incoming messages and files for this
        // contact reach mHandler while the screen exists.
        MainActivity.addChattingListener(chattingListener);


        mDrawerLayout = findViewById(R.id.drawerLayout);
        // The message field is disabled while the side drawer is open and enabled again when it
        // closes, so typing cannot continue behind the menu.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.navigation_open, R.string.navigation_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                mEditText.setEnabled(true);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                mEditText.setEnabled(false);
            }
        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerLayout.setOnTouchListener((view, motionEvent) -> {
            hideKeyboard();

            return false;
        });


        RecyclerView slideMenuContainer = findViewById(R.id.slide_menu_container);
        slideMenuContainer.setLayoutManager(new LinearLayoutManager(this));


        findViewById(R.id.slide_menu_back_btn).setOnClickListener(onClickListener);
        findViewById(R.id.slide_menu_back_with_cutout).setOnClickListener(onClickListener);


        // Team chats hide both exit buttons. When the contact's call number equals the fixed value
        // below, input and send are also disabled.
        if (ArgoConstants.isArgoTeam(this.mUserCallNumber)) {

            findViewById(R.id.slide_menu_back_btn).setVisibility(View.GONE);
            findViewById(R.id.slide_menu_back_with_cutout).setVisibility(View.GONE);

            boolean isSameUser = userInfo.getUserCallNumber().equals("YYYYYYYY");

            findViewById(R.id.chat_edit_text).setEnabled(!isSameUser);
            findViewById(R.id.btn_send_message).setEnabled(!isSameUser);
        }


        // The listener copies the switch into isTranslateChecked. The setChecked(true) call below
        // fires it, so translation starts on whenever the contact's language differs from the
        // app's.
        Switch translateSwitch = (Switch) findViewById(R.id.translate_switch);

        translateSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            isTranslateChecked = isChecked;
        });

        try {
            // With no language code, or the same code as ArgoConstants.LANGUAGE_CODE, the switch
            // is disabled and translation stays off.
            if (userInfo.getLanguageCode() == null || ArgoConstants.LANGUAGE_CODE.equals(userInfo.getLanguageCode())) {
                findViewById(R.id.translate_switch).setEnabled(false);

                this.isTranslateChecked = false;

            } else {
                translateSwitch.setEnabled(true);
                translateSwitch.setChecked(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // A second required lookup: without a friend record the screen closes just as it does for
        // a missing user.
        FriendItem userAddReqItem = DBHelper.getInstance().getFriendUser(this.mUserCallNumber);

        if (userAddReqItem == null) {
            Utils.showSimpleToast(this, R.string.LN_FRIEND_FAIL_ADD);

            onBackPressed();
            return;

        } else {
            // The accept/reject banner appears only for a received request from someone who is not
            // the team account.
            if (userAddReqItem.getRelationStatus() == FriendRequestSubType.RECV.ordinal() && !ArgoConstants.isArgoTeam(userInfo.getUserCallNumber())) {
                String text = String.format(getString(R.string.LN_FRIEND_RECV_FRIEND), userInfo.getUserName());

                ((TextView) findViewById(R.id.chat_addfriend_text)).setText(text + " " + getString(R.string.LN_FRIEND_ACCEPT));

                findViewById(R.id.chat_addfriend_view).setVisibility(View.VISIBLE);

            } else {
                findViewById(R.id.chat_addfriend_view).setVisibility(View.GONE);
            }
        }

        Switch alarmSwitch = (Switch) findViewById(R.id.alarm_switch);
        alarmSwitch.setOnClickListener(onClickListener);

        // Only the exact strings "true" and "false" are recognised. Any other value leaves
        // isAlarmOn at its default of false.
        if (userAddReqItem.getAlarm().equals("true")) {
            isAlarmOn = true;
        } else if (userAddReqItem.getAlarm().equals("false")) {
            isAlarmOn = false;
        }

        alarmSwitch.setChecked(isAlarmOn);

        // The relation is re-read at tap time. If it is still RECV, the pending request is
        // answered with addRequestApproval. Otherwise a fresh request is sent through
        // userAddFriend.
        findViewById(R.id.chat_approval).setOnClickListener((view) -> {
            findViewById(R.id.chat_addfriend_view).setVisibility(View.GONE);

            int friendRelation = DBHelper.getInstance().getFriendRelation(ChatDialogActivity.this.mUserCallNumber);

            if (friendRelation != FriendRequestSubType.RECV.ordinal()) {
                userAddFriend();

            } else {
                addRequestApproval();
            }
        });


        // Rejecting hides the banner before the server call, so a failed call does not bring it
        // back on this screen.
        findViewById(R.id.chat_disapproval).setOnClickListener((view) -> {
            findViewById(R.id.chat_addfriend_view).setVisibility(View.GONE);

            addRequestDisapproval();
        });
    }


    /**
     * Listens for ACTION_CLOSE_SYSTEM_DIALOGS, which reports home and recent-apps presses with a
     * "reason" extra.
     */
    private void initBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        // From Android S, the receiver is registered with RECEIVER_NOT_EXPORTED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            registerReceiver(mBroadCastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mBroadCastReceiver, filter);
    }


    /**
     * Runs after onCreate and state restore. The drawer icon is synced, the first page is loaded,
     * and only then is the scroll listener attached, so paging starts from a filled adapter.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();

        // The archive is loaded here rather than in initComponent, so it runs after the drawer
        // toggle is synced.
        loadChatArchive();

        mChatListView.setOnScrollListener(onScrollListener);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the drawer toggle consume the home/up item before the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Loads offset 0 with FIRST_CHAT_LOAD_SIZE rows, appends them, scrolls to the end, and tells
     * MainActivity's chat fragment that this conversation is open.
     */
    private void loadChatArchive() {
        ArrayList<ChatContent> chatHistoryArrayList = DBHelper.getInstance().loadChatArchiveLimited(0, FIRST_CHAT_LOAD_SIZE, this.mUserCallNumber);

        if (chatHistoryArrayList != null && !chatHistoryArrayList.isEmpty()) {
            for (ChatContent chatContent : chatHistoryArrayList) {
                // Type 15 and 16 entries are call records. Their shown text comes from localized
                // strings here, not from the stored row.
                if (chatContent.getType() == 15) {
                    chatContent.setMsg(getString(R.string.LN_FRIEND_DIRECTCALL_CANCEL));
                } else if (chatContent.getType() == 16) {
                    chatContent.setMsg(getString(R.string.LN_FRIEND_DIRECTCALL_REJECT));
                }

                mChatAdapter.add(chatContent);
            }

            // Set to 50 even when fewer rows come back. After 20 rows, the first scroll load asks
            // for offset 20 and 100 rows.
            this.totalChatCount = FIRST_CHAT_LOAD_SIZE;
        }

        CustomLog.d(TAG, "setSelection 3");
        // Selecting the position equal to the count scrolls the list to its last, newest entry.
        mChatListView.setSelection(mChatAdapter.getCount());


        // MainActivity.getThis can be null, for example when the main screen no longer exists. The
        // fragment message is then skipped.
        MainActivity mainActivity = MainActivity.getThis();
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("userCallNumber", this.mUserCallNumber);
        if (mainActivity != null) {
            mainActivity.sendMessageToFragment(MainActivity.CHAT_FRAGMENT, FragmentMessage.OPEN_CHAT, hashMap);
        }
    }


    /**
     * Decoding, rotating and recompressing run on a worker thread. The result reaches the UI only
     * through an IMAGE_ROTATE_JOB_DONE message carrying the saved path. An image that fails to
     * decode ends the thread silently and nothing is sent.
     */
    private void rotateImage(String imagePath) {
        new Thread(() -> {
            Bitmap bitmap;
            Bitmap oldbitmap;

            int[] bitmapSize = Utils.getBitmapSize(imagePath);

            int bitmapWidth = bitmapSize[0];
            int bitmapHeight = bitmapSize[1];

            // The pixel budget is 1000 * 1024 = 1,024,000. Above it, each side is multiplied by
            // the square root of budget/pixels, so the area lands on the budget. For 4000x3000
            // (12,000,000 pixels) the factor is about 0.292, giving a target of about 1168x876.
            int pixelCount = bitmapWidth * bitmapHeight;

            if (pixelCount > 1000 * 1024) {
                CustomLog.e(TAG, "\ub9ac\uc0ac\uc774\uc988 \ud558\uace0 \ubcf4\ub0c4");

                // The float constant equals the same 1,024,000 budget used in the comparison
                // above.
                double scale = 1.024E06F / pixelCount;

                float newWidth = (float) Math.sqrt(scale) * bitmapWidth;
                float newHeight = (float) Math.sqrt(scale) * bitmapHeight;

                // Each side's reduction ratio is rounded and the smaller one kept, so neither side
                // is decoded below its target. For 4000x3000 both ratios are about 3.42, which
                // gives 3.
                int roughRatio = Math.round((float) bitmapHeight / newHeight);
                int resizedRatio = Math.round((float) bitmapWidth / newWidth);

                if (roughRatio > resizedRatio) {
                    roughRatio = resizedRatio;
                }

                BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
                // BitmapFactory rounds inSampleSize down to a power of two, so a ratio of 3
                // decodes at half size: 4000x3000 becomes 2000x1500.
                sizeOptions.inSampleSize = roughRatio;
                sizeOptions.inPurgeable = true;
                sizeOptions.inDither = true;

                oldbitmap = BitmapFactory.decodeFile(imagePath, sizeOptions);

                if (oldbitmap == null) {
                    return;
                }

                int orientationDegree = Utils.getExifOrientation(imagePath);

                // Exif orientation is applied about the image centre. In this branch the rotated
                // bitmap keeps the sampled decode size rather than the computed target.
                if (orientationDegree != 0) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(orientationDegree, oldbitmap.getWidth() / (float) 2, oldbitmap.getHeight() / (float) 2);
                    bitmap = Bitmap.createBitmap(oldbitmap, 0, 0, oldbitmap.getWidth(), oldbitmap.getHeight(), matrix, true);
                } else {
                    // Without rotation, the sampled bitmap is scaled to the exact target size, for
                    // example 1168x876.
                    bitmap = Bitmap.createScaledBitmap(oldbitmap, (int) newWidth, (int) newHeight, true);
                }

            } else {
                // Images within the budget are decoded at full size and only rotated when Exif
                // asks for it.
                oldbitmap = BitmapFactory.decodeFile(imagePath);

                if (oldbitmap == null) {
                    return;
                }

                int orientationDegree = Utils.getExifOrientation(imagePath);

                if (orientationDegree != 0) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(orientationDegree, oldbitmap.getWidth() / (float) 2, oldbitmap.getHeight() / (float) 2);
                    bitmap = Bitmap.createBitmap(oldbitmap, 0, 0, oldbitmap.getWidth(), oldbitmap.getHeight(), matrix, true);
                } else {
                    // Here bitmap and oldbitmap are the same object, which the recycle step below
                    // checks for.
                    bitmap = oldbitmap;
                }
            }

            // The output keeps the picked file's name, but is written as JPEG under
            // DOWNLOAD_IMAGE_STORAGE_PATH.
            String filename = imagePath.substring(imagePath.lastIndexOf(File.separator) + 1, imagePath.length());

            File folder = new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH);
            // The result of mkdirs is only logged. Saving goes ahead either way.
            if (!folder.exists()) {
                if (folder.mkdirs()) {
                    CustomLog.e(TAG, "\ud3f4\ub354 \uc0dd\uc131 \uc131\uacf5");
                } else {
                    CustomLog.e(TAG, "\ud3f4\ub354 \uc0dd\uc131 \uc2e4\ud328");
                }
            }

            String filePathWithName = ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH + File.separator + filename;

            Utils.saveImage(filePathWithName, bitmap, Bitmap.CompressFormat.JPEG);

            // Bitmaps are freed only after saving. oldbitmap is recycled separately only when a
            // new bitmap was made, so one object is never recycled twice.
            bitmap.recycle();

            if (bitmap != oldbitmap) {
                oldbitmap.recycle();
            }

            // mHandler was built on the main thread, so the list update and upload start there,
            // not on this worker.
            Message msg = new Message();
            msg.what = IMAGE_ROTATE_JOB_DONE;
            msg.obj = filePathWithName;
            mHandler.sendMessage(msg);

        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK does any work. Both picker results share this branch and are split by
        // requestCode below.
        switch (resultCode) {
            case Activity.RESULT_OK:
                Uri selectedFileUri = data.getData();

                File transferFile;
                String selectedFilePath;

                try {
                    // The picked content URI is copied to a local File through MediaStoreCopyUtil.
                    // Its path is used both for rotation and for upload. A failed copy shows a
                    // toast and stops.
                    transferFile = MediaStoreCopyUtil.copyMediaImage(this, selectedFileUri);
                    selectedFilePath = transferFile.getPath();

                } catch (IOException e) {
                    e.printStackTrace();

                    Utils.showSimpleToast(this, "Cannot retrieve selected image");
                    return;
                }

                // The relation is read fresh for each pick. RES_IGNORE sets isResIgnore, which,
                // like a cutout, blocks sending.
                int relationStatus = DBHelper.getInstance().getFriendRelation(this.mUserCallNumber);

                if (relationStatus == FriendRequestSubType.RES_IGNORE.ordinal()) {
                    isResIgnore = true;

                } else {
                    isResIgnore = false;
                }

                if (requestCode == REQUEST_SELECT_PICTURE) {
                    if (isBeCutout || isResIgnore) {
                        Utils.showSimpleToast(this, R.string.LN_CHAT_CANNOT_SEND_FILE);

                    } else {
                        // Sending needs an ACCEPT or RES_ACCEPT relation. Every other relation
                        // gets the same cannot-send toast as the blocked case.
                        if (relationStatus == FriendRequestSubType.ACCEPT.ordinal() || relationStatus == FriendRequestSubType.RES_ACCEPT.ordinal()) {
                            rotateImage(selectedFilePath);
                        } else {
                            Utils.showSimpleToast(this, R.string.LN_CHAT_CANNOT_SEND_FILE);
                        }
                    }

                    // toggleSubMenu runs whatever the outcome, flipping the attach panel that was
                    // used to reach the picker.
                    toggleSubMenu();

                } else if (requestCode == REQUEST_SELECT_FILE) {
                    if (isBeCutout || isResIgnore) {
                        Utils.showSimpleToast(this, R.string.LN_CHAT_CANNOT_SEND_FILE);

                    } else {
                        if (relationStatus == FriendRequestSubType.ACCEPT.ordinal() || relationStatus == FriendRequestSubType.RES_ACCEPT.ordinal()) {
                            String fileName = selectedFilePath.substring(selectedFilePath.lastIndexOf(File.separator) + 1, selectedFilePath.length());

                            CustomLog.e("ARGO", "File name : " + fileName + " , path : " + selectedFilePath);
                            // A file entry (type 14) stores the full local path. Image entries
                            // (type 11) store only the filename.
                            ChatContent info = new ChatContent(false, 14, selectedFilePath);

                            mChatAdapter.add(info);

                            DBHelper.getInstance().saveChatArchive(mUserCallNumber, info);

                            // Upsert of the last-chat summary: insert when isInserted reports
                            // NOT_FOUND, otherwise update. The same pattern appears in
                            // saveChatMessage and the image handler.
                            if (DBHelper.getInstance().isInserted("LastChatHistory", mUserCallNumber) == DBHelper.NOT_FOUND)
                                DBHelper.getInstance().insertLastChat(mUserCallNumber, info);
                            else
                                DBHelper.getInstance().updateLastChat(mUserCallNumber, info);

                            sendFileMessage(mUserCallNumber, selectedFilePath, TransFileSubType.TRANS_TYPE_FILE.ordinal());

                        } else {
                            Utils.showSimpleToast(this, R.string.LN_CHAT_CANNOT_SEND_FILE);
                        }
                    }

                    toggleSubMenu();
                }

                break;

            case Activity.RESULT_CANCELED:
                break;
            default:
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // After a grant the matching picker is called again. It rechecks the permission, which now
        // passes, and opens. A denial does nothing further.
        switch (requestCode) {
            case REQUEST_SELECT_PICTURE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickFromGallery();
                }
                break;

            case REQUEST_SELECT_FILE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickFromStorage();
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    /**
     * On Android 13 and later READ_MEDIA_IMAGES is checked, before that READ_EXTERNAL_STORAGE.
     * When permission is missing it is requested and this call returns. The picker reopens from
     * onRequestPermissionsResult.
     */
    private void pickFromGallery() {
        //Check if the Runtime Permission has been given or not, if not request for the permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                requestPermission(Manifest.permission.READ_MEDIA_IMAGES, "Storage read permission is needed to pick files.", REQUEST_SELECT_PICTURE_PERMISSION);
                return;
            }

        } else {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, "Storage read permission is needed to pick files.", REQUEST_SELECT_PICTURE_PERMISSION);
                return;
            }
        }


        //Launch the file picker intent if permission has been granted
        Intent intent = new Intent();
        // GET_CONTENT with an image MIME type and CATEGORY_OPENABLE limits choices to images that
        // can be opened as a stream, which MediaStoreCopyUtil needs.
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_SELECT_PICTURE);
    }


    /**
     * Same flow as pickFromGallery, but on Android 13 and later it asks for READ_MEDIA_VIDEO and
     * reports REQUEST_SELECT_FILE_PERMISSION.
     */
    private void pickFromStorage() {
        // Check if the Runtime Permission has been given or not, if not request for the permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                requestPermission(Manifest.permission.READ_MEDIA_VIDEO, "Storage read permission is needed to pick files.", REQUEST_SELECT_FILE_PERMISSION);
                return;
            }

        } else {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, "Storage read permission is needed to pick files.", REQUEST_SELECT_FILE_PERMISSION);
                return;
            }
        }


        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is accepted. EXTRA_LOCAL_ONLY asks the picker to offer only content
        // already on the device.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        startActivityForResult(Intent.createChooser(intent, "Select a file"), REQUEST_SELECT_FILE);
    }


    /**
     * When the system says a rationale should be shown, a dialog explains it first and requests
     * only on confirm. Cancel has no handler, so nothing is requested. Otherwise the request is
     * made directly.
     */
    private void requestPermission(String permission, String rationale, final int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            showAlertDialog(
                    "Permission needed",
                    rationale,
                    (dialogInterface, which) -> ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode),
                    getString(R.string.LN_CONFIRM),
                    null,
                    getString(R.string.LN_CANCEL)
            );

        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }


    /**
     * A null button listener just dismisses the dialog, which is how the permission rationale's
     * cancel button works.
     */
    private void showAlertDialog(String title, String rationale, DialogInterface.OnClickListener okHandler, String okTitle, DialogInterface.OnClickListener cancelHandler, String cancelTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(rationale);
        builder.setPositiveButton(okTitle, okHandler);
        builder.setNegativeButton(cancelTitle, cancelHandler);
        builder.create().show();
    }


    /**
     * One listener serves every view it is set on, dispatching by view id.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog alertDialog;

            switch (view.getId()) {
                case R.id.chat_title_menu:
                    // The drawer opens from the END edge and only when it is not already open.
                    if (!mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                        mDrawerLayout.openDrawer(Gravity.END);
                    }
                    break;

                case R.id.chat_title_back:
                    Intent intent = new Intent();
                    intent.putExtra("userCallNumber", mUserCallNumber);
                    // isEmpty tells the caller whether the conversation ended with no entries.
                    intent.putExtra("isEmpty", mChatAdapter.isEmpty());
                    // RESULT_CHAT_ROOM_CLOSE is the same result code onBackPressed uses for a plain close.
                    setResult(MainActivity.RESULT_CHAT_ROOM_CLOSE, intent);
                    finish();

                    break;

                case R.id.slide_menu_back_btn:
                    // Exit waits for confirmation in makeAlertDialog, then finishes with
                    // RESULT_CHAT_ROOM_EXIT.
                    alertDialog = makeAlertDialog(getString(R.string.LN_CHAT_EXIT_MSG), (dialogInterface, which) -> {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("userCallNumber", mUserCallNumber);
                        resultIntent.putExtra("isEmpty", mChatAdapter.isEmpty());
                        // RESULT_CHAT_ROOM_EXIT is shared with backWithCutout. The caller gets the same code
                        // whether or not a cutout was requested.
                        setResult(MainActivity.RESULT_CHAT_ROOM_EXIT, resultIntent);
                        finish();
                    });

                    alertDialog.show();
                    break;

                case R.id.slide_menu_back_with_cutout:
                    // The cutout exit also asks first, then backWithCutout notifies the user list
                    // and finishes.
                    alertDialog = makeAlertDialog(getString(R.string.LN_CHAT_EXIT_CUTOUT_MSG), (dialogInterface, which) -> {
                        backWithCutout();
                    });

                    alertDialog.show();
                    break;

                case R.id.bound_content_send:
                    toggleSubMenu();
                    break;

                case R.id.send_content_image:
                    pickFromGallery();
                    break;

                case R.id.send_content_file:
                    pickFromStorage();
                    break;

                case R.id.alarm_switch:
                    // A click fires after the switch has flipped, so isChecked is the new state
                    // that is sent to the server.
                    if (((Switch) view).isChecked()) {
                        changeFriendAlarmStatus(true);

                    } else {
                        changeFriendAlarmStatus(false);
                    }
                    break;

                case R.id.btn_send_message:
                    String strContent = mEditText.getText().toString();

                    // Only an exactly empty string is ignored. Whitespace-only text is still sent.
                    if (strContent.equals("")) {
                        return;
                    }

                    // The field is cleared before checkTranslate, so it is empty while a
                    // translation request is pending.
                    mEditText.setText("");

                    checkTranslate(strContent);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Pages older history in when the user scrolls near the top.
     */
    private final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        }


        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (visibleItemCount == 0) {
                return;
            }

            // A load starts when one of the first three rows is visible and no load is running.
            if (firstVisibleItem < 3 && !isScrolling) {
                synchronized (threadLock) {
                    isScrolling = true;
                    // The offset is the count already shown and the size is twice totalChatCount,
                    // so pages grow. After 50 shown: offset 50, 100 rows. If 100 arrive, the count
                    // becomes 150 and the next request is offset 150 with 300 rows.
                    ArrayList<ChatContent> chatHistoryArrayList = DBHelper.getInstance().loadChatArchiveLimited(totalItemCount, totalChatCount * 2, mUserCallNumber);

                    if (chatHistoryArrayList != null && !chatHistoryArrayList.isEmpty()) {
                        // Inserting from the last row to the first, each at index 0, keeps the
                        // batch in its returned order above the existing entries.
                        for (int position = chatHistoryArrayList.size() - 1; position >= 0; position--) {
                            ChatContent chatContent = chatHistoryArrayList.get(position);

                            if (chatContent.getType() == 15) {
                                chatContent.setMsg(getString(R.string.LN_FRIEND_DIRECTCALL_CANCEL));

                            } else if (chatContent.getType() == 16) {
                                chatContent.setMsg(getString(R.string.LN_FRIEND_DIRECTCALL_REJECT));
                            }

                            mChatAdapter.insert(chatContent, 0);
                        }

                        // Selecting the count of inserted rows keeps the entry that was at the top
                        // in view after the prepend.
                        mChatListView.setSelection(chatHistoryArrayList.size());

                        // An empty page leaves totalChatCount unchanged, so the same query runs
                        // again on the next callback near the top.
                        totalChatCount = mChatAdapter.getCount();
                    }

                    isScrolling = false;
                }
            }
        }
    };


    /** The friend's language, for texts the friend reads; the device's when none is stored. */
    private Locale friendLocale() {
        return userInfo.getLanguageCode() != null ? new Locale(userInfo.getLanguageCode()) : Locale.getDefault();
    }

    /**
     * Sends a new friend request for this contact. On success the local relation becomes ACCEPT
     * and the status NORMAL. An acceptance message and a history line follow, and the user list
     * fragment gets ADD_USER. 403 and 404 show their own toasts.
     */
    private void userAddFriend() {
        CustomLog.d("ARGO", "userAddFriend CALL");

        ApiHelper.getInstance().userAddFriend(userInfo.getUserCallNumber(), null, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                DBHelper.getInstance().updateFriendRelation(mUserCallNumber , FriendRequestSubType.ACCEPT.ordinal());

                FriendItem targetUser = DBHelper.getInstance().getFriendUser(mUserCallNumber);
                targetUser.setFriendStatusCode("NORMAL");

                DBHelper.getInstance().updateFriendUser(targetUser);

                // The text is built from the friend's locale because the friend reads it. The
                // local history line added by sendFriendRelationMessage uses this device's
                // strings.
                String message = String.format(Utils.getLocalizedResources(ChatDialogActivity.this, friendLocale()).getString(R.string.LN_FRIEND_RECV_ACCEPT),
                        ArgoConstants.MY_USER_INFO.getUserName());

                sendFriendRelationMessage(mUserCallNumber, message, FriendRequestSubType.ACCEPT);

                MainActivity mainActivity = MainActivity.getThis();
                HashMap<String, Object> params = new HashMap<>();
                params.put("userCallNumber", mUserCallNumber);

                if (mainActivity != null) {
                    mainActivity.sendMessageToFragment(MainActivity.USER_LIST_FRAGMENT, FragmentMessage.ADD_USER, params);
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);

                if (statusCode == 403) {
                    Utils.showSimpleToast(ChatDialogActivity.this, R.string.LN_FRIEND_STOP_USER);
                } else if (statusCode == 404) {
                    Utils.showSimpleToast(ChatDialogActivity.this, R.string.LN_FRIEND_LEAVE_USER);
                }
            }
        });
    }


    /**
     * Answers a received request by sending the ACCEPT name as friendRequestStatusCode. The
     * success path matches userAddFriend step for step.
     */
    private void addRequestApproval() {
        RequestParams params = new RequestParams();

        params.add("friendRequestStatusCode", FriendRequestSubType.ACCEPT.name());

        ApiHelper.getInstance().responseAddFriend(mUserCallNumber, params, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomLog.d("ARGO", "userAddFriend CALL");

                DBHelper.getInstance().updateFriendRelation(mUserCallNumber , FriendRequestSubType.ACCEPT.ordinal());

                FriendItem targetUser = DBHelper.getInstance().getFriendUser(mUserCallNumber);
                targetUser.setFriendStatusCode("NORMAL");

                DBHelper.getInstance().updateFriendUser(targetUser);

                String message = String.format(Utils.getLocalizedResources(ChatDialogActivity.this, friendLocale()).getString(R.string.LN_FRIEND_RECV_ACCEPT),
                        ArgoConstants.MY_USER_INFO.getUserName());

                sendFriendRelationMessage(mUserCallNumber, message, FriendRequestSubType.ACCEPT);

                MainActivity mainActivity = MainActivity.getThis();
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("userCallNumber", mUserCallNumber);
                if (mainActivity != null) {
                    mainActivity.sendMessageToFragment(MainActivity.USER_LIST_FRAGMENT, FragmentMessage.ADD_USER, hashMap);
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);

                if (statusCode == 403) {
                    Utils.showSimpleToast(ChatDialogActivity.this, R.string.LN_FRIEND_STOP_USER);
                } else if (statusCode == 404) {
                    Utils.showSimpleToast(ChatDialogActivity.this, R.string.LN_FRIEND_LEAVE_USER);
                }
            }
        });
    }


    /**
     * Answers a received request with IGNORE. On success the relation is stored as IGNORE, and a
     * relation message with empty text is sent.
     */
    private void addRequestDisapproval() {
        RequestParams params = new RequestParams();

        params.add("friendRequestStatusCode", FriendRequestSubType.IGNORE.name());

        ApiHelper.getInstance().responseAddFriend(mUserCallNumber, params, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomLog.d("ARGO", "userAddFriend CALL");
                DBHelper.getInstance().updateFriendRelation(mUserCallNumber , FriendRequestSubType.IGNORE.ordinal());
                // An IGNORE subtype also makes sendFriendRelationMessage add a local reject line
                // to the history.
                sendFriendRelationMessage(mUserCallNumber, "", FriendRequestSubType.IGNORE);
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);

                if (statusCode == 403) {
                    Utils.showSimpleToast(ChatDialogActivity.this, R.string.LN_FRIEND_STOP_USER);
                } else if (statusCode == 404) {
                    Utils.showSimpleToast(ChatDialogActivity.this, R.string.LN_FRIEND_LEAVE_USER);
                }
            }
        });
    }


    /**
     * Translates only when the user's own language is known, differs from the friend's, and the
     * switch is on. Otherwise the text is sent as typed.
     */
    private void checkTranslate(String text) {
        String myLanguageCode = null;
        String friendLanguageCode = null;

        try {
            myLanguageCode = ArgoConstants.MY_USER_INFO.getLanguageCode();
            friendLanguageCode = userInfo.getLanguageCode();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If MY_USER_INFO is null, the exception above is caught and myLanguageCode stays null, so
        // the text goes out untranslated.
        if (myLanguageCode != null && !myLanguageCode.equals(friendLanguageCode) && isTranslateChecked) {
            translateMessage(text, friendLanguageCode, myLanguageCode);

        } else {
            sendChatMessage(mUserCallNumber, text);
        }
    }


    /**
     * Records an outgoing text entry (false, type 10). It archives the entry, upserts the
     * last-chat summary, then posts UPDATE_CHAT_UI so the list changes on mHandler's thread.
     */
    private void saveChatMessage(String msg) {
        ChatContent info = new ChatContent(false, 10, msg);

        DBHelper.getInstance().saveChatArchive(mUserCallNumber, info);

        if (DBHelper.getInstance().isInserted("LastChatHistory", mUserCallNumber) == DBHelper.NOT_FOUND)
            DBHelper.getInstance().insertLastChat(mUserCallNumber, info);
        else
            DBHelper.getInstance().updateLastChat(mUserCallNumber, info);

        // Posting rather than adding directly lets network callbacks call this method as well.
        Message message = new Message();
        message.what = UPDATE_CHAT_UI;
        message.obj = info;

        mHandler.sendMessage(message);
    }


    /**
     * The entry is saved before any check, so it appears in the history even when a cutout,
     * RES_IGNORE or a missing MY_USER_INFO stops the XMPP send.
     */
    private void sendChatMessage(String receiver, String msg) {
        saveChatMessage(msg);

        int relationStatus = DBHelper.getInstance().getFriendRelation(mUserCallNumber);

        if (relationStatus == FriendRequestSubType.RES_IGNORE.ordinal()) {
            isResIgnore = true;

        } else {
            isResIgnore = false;
        }

        // Blocked contacts return silently after the local save. No toast is shown.
        if (isBeCutout || isResIgnore) {
            return;
        }

        // The sender name comes from MY_USER_INFO. Without it only a retry toast is shown.
        if (ArgoConstants.MY_USER_INFO != null) {
            ChatXMPP.getInstance().sendMsg(receiver, msg, ArgoConstants.MY_USER_INFO.getUserName());

        } else {
            Utils.showSimpleToast(this, R.string.LN_RETRY);
        }
    }


    /**
     * The relation message goes out over XMPP first. Only ACCEPT and IGNORE then add a local
     * history line, and other subtypes add none.
     */
    private void sendFriendRelationMessage(String receiver, String message, FriendRequestSubType subType) {
        ChatXMPP.getInstance().sendFriendRelationMsg(receiver, message, subType.ordinal());

        if (subType == FriendRequestSubType.ACCEPT) {
            saveChatMessage(String.format(getString(R.string.LN_FRIEND_ACCEPT_FRIEND), userInfo.getUserName()));

        } else if (subType == FriendRequestSubType.IGNORE) {
            saveChatMessage(String.format(getString(R.string.LN_FRIEND_REJECT_FRIEND), userInfo.getUserName()));
        }
    }


    /**
     * Uploads the file through FileTransferHelper. On success the returned fileUUID and optional
     * downloadUrl are announced to the receiver with ChatXMPP.sendFileMsg. The local entry was
     * already added by the caller.
     */
    private void sendFileMessage(String receiver, String filePath, int type) {
        try {
            File file = new File(filePath);
            RequestParams params = new RequestParams();

            // RequestParams.put with a File throws FileNotFoundException when the file is missing.
            // That case is caught below with a toast and no upload.
            params.put("file", file);

            FileTransferHelper.getInstance().fileUpload(params, new CallbackHandler(this) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String result = new String(responseBody);
                    CustomLog.e("ARGO", "File Upload result : " + result);

                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        // fileUUID is required: if it is absent, getString throws and nothing is
                        // announced. downloadUrl may be absent and is passed as null.
                        String fileName = jsonObject.getString("fileUUID");
                        String downloadUrl = jsonObject.has("downloadUrl") ? jsonObject.getString("downloadUrl") : null;

                        String desc = "";

                        // Image uploads carry a description in the friend's language with the
                        // sender's name. File uploads carry fixed text, and other types an empty
                        // one.
                        if (type == TransFileSubType.TRANS_TYPE_IMAGE.ordinal()) {
                            desc = String.format(Utils.getLocalizedResources(ChatDialogActivity.this, friendLocale()).getString(R.string.LN_CHAT_RECV_IMAGE2),
                                    ArgoConstants.MY_USER_INFO.getUserName());

                        } else if (type == TransFileSubType.TRANS_TYPE_FILE.ordinal()) {
                            desc = "file send String";

                        } else {
                            desc = "";
                        }

                        // This XMPP message is how the receiver learns of the upload. Upload
                        // failure reaches only the retry toast below.
                        ChatXMPP.getInstance().sendFileMsg(receiver, type, fileName, desc, downloadUrl);

                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }


                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);

                    Toast.makeText(ChatDialogActivity.this.getApplicationContext(), ChatDialogActivity.this.getString(R.string.LN_RETRY), Toast.LENGTH_SHORT).show();
                }
            });

        } catch (FileNotFoundException e) {
            e.printStackTrace();

            Toast.makeText(getApplicationContext(), "file not found.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Switches between two states. Showing the attach panel sets the button text to "x" and
     * anchors the chat bar above the panel. Hiding it restores the attach icon and bottom
     * alignment.
     */
    private void toggleSubMenu() {
        if (findViewById(R.id.chat_send_container).getVisibility() == View.GONE) {
            ((Button) findViewById(R.id.btn_content_send)).setText("x");
            findViewById(R.id.btn_content_send).setBackground(null);

            findViewById(R.id.chat_send_container).setVisibility(View.VISIBLE);

            LinearLayout chatContainer = (LinearLayout) findViewById(R.id.chat_container);

            // The old rule is removed before the new one is added, so the container is never
            // aligned to the bottom and above the panel at once.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) chatContainer.getLayoutParams();
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ABOVE, R.id.chat_send_container);

            chatContainer.setLayoutParams(params);

        } else if (findViewById(R.id.chat_send_container).getVisibility() == View.VISIBLE) {
            ((Button) findViewById(R.id.btn_content_send)).setText(null);
            findViewById(R.id.btn_content_send).setBackgroundResource(R.drawable.icon_file_attach);

            findViewById(R.id.chat_send_container).setVisibility(View.GONE);

            LinearLayout chatContainer = (LinearLayout) findViewById(R.id.chat_container);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) chatContainer.getLayoutParams();
            params.removeRule(RelativeLayout.ABOVE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            chatContainer.setLayoutParams(params);
        }
    }


    /**
     * Expects a JSON body of data.translations[0].translatedText. The callback overrides only
     * onSuccess, and a parse error sends nothing; the typed text has already been cleared from the
     * field.
     */
    private void translateMessage(String sourceMessage, String srcLanguageCode, final String targetLanguageCode) {
        ApiHelper.getInstance().translateMessage(sourceMessage, srcLanguageCode, targetLanguageCode, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = new String(responseBody);
                String translatedResult;

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject translationJsonObject = jsonObject.getJSONObject("data");
                    JSONArray jsonArray = translationJsonObject.getJSONArray("translations");

                    JSONObject translationResultJsonObject = jsonArray.getJSONObject(0);

                    translatedResult = translationResultJsonObject.getString("translatedText");

                    CustomLog.d("ARGO", "testTranslate CALL : " + translatedResult);

                    // When translation returns the same text, only the original is sent.
                    if (sourceMessage.equals(translatedResult)) {
                        sendChatMessage(mUserCallNumber, sourceMessage);

                    } else {
                        // Otherwise the original and the translation go out as one message, joined
                        // by the separator character in the literal.
                        sendChatMessage(mUserCallNumber, sourceMessage + "\u11a0" + translatedResult);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Sends the new alarm setting for this contact. The local friend record is updated only on
     * success, with the same "true"/"false" strings initComponent reads.
     */
    private void changeFriendAlarmStatus(final boolean status) {
        RequestParams params = new RequestParams();

        params.add("alarm", status ? "true" : "false");

        ApiHelper.getInstance().changeFriendAlarmStatus(mUserCallNumber, params, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomLog.d("ARGO", "userAddFriend CALL");

                FriendItem targetUser = DBHelper.getInstance().getFriendUser(mUserCallNumber);
                // The record is re-read here, so other fields changed since the screen opened are
                // kept.
                targetUser.setAlarm(status ? "true" : "false");

                DBHelper.getInstance().updateFriendUser(targetUser);
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);

                if (statusCode == 403) {
                    Toast.makeText(ChatDialogActivity.this, getString(R.string.LN_LOGIN_NETWORK_BAD), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    private AlertDialog makeAlertDialog(String msg, DialogInterface.OnClickListener toDo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.LN_CHAT_EXIT), toDo);
        builder.setNegativeButton(getString(R.string.LN_CANCEL), (dialogInterface, which) -> {
        });

        builder.setMessage(msg);

        return builder.create();
    }


    /**
     * Tells the user list fragment to cut out this contact, when MainActivity exists, then
     * finishes like a normal exit.
     */
    private void backWithCutout() {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("userCallNumber", this.mUserCallNumber);
        MainActivity mainActivity = MainActivity.getThis();
        if (mainActivity != null) {
            mainActivity.sendMessageToFragment(MainActivity.USER_LIST_FRAGMENT, FragmentMessage.CUTOUT, hashMap);
        }

        Intent intent = new Intent();

        intent.putExtra("userCallNumber", mUserCallNumber);
        intent.putExtra("isEmpty", mChatAdapter.isEmpty());

        // Uses the same RESULT_CHAT_ROOM_EXIT code as the plain exit path.
        setResult(MainActivity.RESULT_CHAT_ROOM_EXIT, intent);

        finish();
    }


    /**
     * Uses the message field's window token, which works whichever view currently holds focus.
     */
    private void hideKeyboard() {
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }


    /**
     * Created in a field initializer on the main thread, so every message runs there. Worker
     * threads, network callbacks and chattingListener all reach the UI through it.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case UPDATE_CHAT_UI:
                    // Adds the entry and scrolls to the end. It writes nothing to the database, so
                    // callers that need storage save before posting.
                    ChatContent info = (ChatContent) msg.obj;

                    CustomLog.e("ARGO", "UPDATE_CHAT_UI, " + info.getMsg());
                    mChatAdapter.add(info);
                    mChatAdapter.notifyDataSetChanged();

                    CustomLog.d(TAG, "setSelection 2");

                    mChatListView.setSelection(mChatAdapter.getCount());
                    break;

                case IMAGE_ROTATE_JOB_DONE:
                    String imagePath = (String) msg.obj;

                    String filename = imagePath.substring(imagePath.lastIndexOf(File.separator) + 1, imagePath.length());

                    CustomLog.d(TAG, "IMAGE_ROTATE_JOB_DONE , " + imagePath);

                    // The list entry stores only the filename. showFullImg rebuilds the full path
                    // under DOWNLOAD_IMAGE_STORAGE_PATH.
                    ChatContent sendImageInfo = new ChatContent(false, 11, filename);

                    mChatAdapter.add(sendImageInfo);
                    mChatAdapter.notifyDataSetChanged();

                    CustomLog.d(TAG, "setSelection 5");

                    mChatListView.setSelection(mChatAdapter.getCount());

                    // The image is archived and the summary upserted before the upload starts, so
                    // the entry exists even if the upload fails.
                    DBHelper.getInstance().saveChatArchive(mUserCallNumber, sendImageInfo);

                    if (DBHelper.getInstance().isInserted("LastChatHistory", mUserCallNumber) == DBHelper.NOT_FOUND)
                        DBHelper.getInstance().insertLastChat(mUserCallNumber, sendImageInfo);
                    else
                        DBHelper.getInstance().updateLastChat(mUserCallNumber, sendImageInfo);

                    sendFileMessage(mUserCallNumber, imagePath, TransFileSubType.TRANS_TYPE_IMAGE.ordinal());
                    break;

                default:
                    break;
            }

            return false;
        }
    });


    /**
     * Receives chat events from MainActivity for whichever contact sent them.
     */
    private final MainActivity.ChattingListener chattingListener = new MainActivity.ChattingListener() {
        @Override
        public void recvChatMsg(String uid, String msg) {
            // Events for other contacts are dropped here.
            boolean isMyChatLog = uid.equals(mUserCallNumber);

            if (!isMyChatLog)
                return;

            Message message = new Message();
            message.what = UPDATE_CHAT_UI;
            message.obj = new ChatContent(true, 10, msg);

            mHandler.sendMessage(message);
        }


        @Override
        public void recvFile(String uid, String filePath, int type) {
            boolean isMyChatLog = uid.equals(mUserCallNumber);

            if (!isMyChatLog)
                return;

            Message message = new Message();
            message.what = UPDATE_CHAT_UI;
            // The received type is used directly as the entry type, with the file path as its
            // content. Entries are marked true as received.
            message.obj = new ChatContent(true, type, filePath);

            mHandler.sendMessage(message);
        }


        // Exposes which contact this open chat belongs to.
        @Override
        public String getUserCallNumber() {
            return mUserCallNumber;
        }
    };

    /**
     * Holds the reason keys of close-system-dialogs broadcasts and logs the reason when present.
     */
    private BroadcastReceiver mBroadCastReceiver = new BroadcastReceiver() {

        final static String SYSTEM_DIALOG_REASON_KEY = "reason";
        final static String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
        final static String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        final static String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action would throw in the comparison below. Only ACTION_CLOSE_SYSTEM_DIALOGS
            // is registered, so the action matches.
            if (intent != null) {
                String action = intent.getAction();

                // this for home key event
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                    if (reason != null) {
                        CustomLog.e(TAG, "receive action:" + action + ",reason:" + reason);
                        if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        CustomLog.e("ARGO", "Chat Activity onDestroy");
        // Pairs with the registration in initBroadcastReceiver.
        unregisterReceiver(mBroadCastReceiver);
    }


    @Override
    protected void onStop() {
        super.onStop();

        CustomLog.e("ARGO", "Chat Activity onStop");
    }


    /**
     * Also called from initComponent before the adapter exists, which is why isEmpty checks
     * mChatAdapter for null.
     */
    @Override
    public void onBackPressed() {
        CustomLog.e("ARGO", "Chat Activity onBackPressed");

        Intent intent = new Intent();
        intent.putExtra("userCallNumber", mUserCallNumber);
        // With a null adapter this reports false, not true, for isEmpty.
        intent.putExtra("isEmpty", mChatAdapter != null && mChatAdapter.isEmpty());

        setResult(MainActivity.RESULT_CHAT_ROOM_CLOSE, intent);

        finish();
    }
}
