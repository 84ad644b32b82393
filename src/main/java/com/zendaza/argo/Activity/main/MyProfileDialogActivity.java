/*
 * Shows the signed-in user's profile from ArgoConstants.MY_USER_INFO and the locally stored
 * picture, and lets the user replace the picture or the name. A tap on the picture opens a
 * PhotoDialog whose choice starts either the camera or the content picker. onActivityResult turns
 * the returned image into bytes and passes them to uploadProfileImg. Only after the server accepts
 * the upload is the image written to the local database, shown here and announced to
 * MainActivity's call pager fragment. The name screen returns through the same onActivityResult.
 */
package com.zendaza.argo.Activity.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Dialog.PhotoDialog;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;
import com.zendaza.argo.Utils.MediaStoreCopyUtil;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * The signed-in user's own profile: picture (tapped: a new one from the camera or the album,
 * uploaded as the profile picture), name (changed in ChangeNameDialogActivity), call number (what
 * friends search for), country and like count.
 */
public class MyProfileDialogActivity extends BaseActivity {

    /**
     * The three request codes tell apart the results arriving in onActivityResult.
     */
    private static final int REQUEST_CHANGE_NAME = 100;
    private static final int REQUEST_CAMERA = 101;
    private static final int REQUEST_ALBUM = 102;

    private ImageView mImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isMainSubActivity = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity_my_profile);
        setStatusBarColor(getResources().getColor(R.color.statusbar_color_1));

        UserInfo me = ArgoConstants.MY_USER_INFO;
        mImage = findViewById(R.id.my_profile_img);
        // Picture stored locally under my call number. When it is null or empty, the gender's
        // default resource is shown instead.
        byte[] profile = DBHelper.getInstance().getUserProfileImg(ArgoConstants.MY_CALL_NUMBER);
        if (profile != null && profile.length > 0) Glide.with(this).load(profile).into(mImage);
        else mImage.setImageResource(GlobalApplication.getDefaultProfileResId(me.getGenderCode(), true, true));
        mImage.setOnClickListener(v -> new PhotoDialog(this, type -> {
            if (type == PhotoDialog.SHOT_PHOTO)
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
            else
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_ALBUM);
        }).show());

        ((TextView) findViewById(R.id.my_profile_name)).setText(me.getUserNameWithAppType());
        ((TextView) findViewById(R.id.my_profile_call_number)).setText(me.getUserCallNumber());
        ((TextView) findViewById(R.id.my_profile_region)).setText(UserInfo.getDisplayCountryCode(me.getCountryCode()));
        ((TextView) findViewById(R.id.like_count_tv)).setText(me.getLikeItCount() != null ? me.getLikeItCount() : "0");

        findViewById(R.id.my_profile_name_edit).setOnClickListener(v ->
                startActivityForResult(new Intent(this, ChangeNameDialogActivity.class), REQUEST_CHANGE_NAME));
        findViewById(R.id.my_profile_close).setOnClickListener(v -> finish());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results of any request are ignored, so nothing is uploaded and the
        // shown name stays.
        if (resultCode != RESULT_OK) return;
        // The new name is not taken from data but reread from MY_USER_INFO. It shows here only if
        // ChangeNameDialogActivity has updated that object before returning OK.
        if (requestCode == REQUEST_CHANGE_NAME) {
            ((TextView) findViewById(R.id.my_profile_name)).setText(ArgoConstants.MY_USER_INFO.getUserNameWithAppType());
        } else if (requestCode == REQUEST_CAMERA) {
            // The camera intent sets no output file. The result is therefore the small bitmap in
            // the "data" extra, not a full-size photo.
            uploadProfileImg(Utils.bitmapToByteArray((Bitmap) data.getExtras().get("data")));
        } else if (requestCode == REQUEST_ALBUM) {
            try {
                // The picked content URI is first copied to a file so BitmapFactory can decode it
                // by path. An IOException from the copy shows a retry toast, and nothing is
                // uploaded.
                Bitmap picked = BitmapFactory.decodeFile(MediaStoreCopyUtil.copyMediaImage(this, data.getData()).getPath());
                uploadProfileImg(Utils.bitmapToByteArray(picked));
            } catch (IOException e) {
                Utils.showSimpleToast(this, R.string.LN_RETRY);
            }
        }
    }

    /** Uploads the JPEG as my profile picture; once the server has it, it is mine here too. */
    private void uploadProfileImg(byte[] img) {
        RequestParams params = new RequestParams();
        // Sent as the multipart part "profileImage", named profile.jpg and declared as image/jpeg.
        // The bytes are whatever Utils.bitmapToByteArray produced.
        params.put("profileImage", new ByteArrayInputStream(img), "profile.jpg", "image/jpeg");
        ApiHelper.getInstance().uploadProfileImg(params, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The local copy is replaced only on success, so a failed upload leaves the stored
                // and shown picture unchanged.
                DBHelper.getInstance().insertProfileImg(ArgoConstants.MY_CALL_NUMBER, img);
                // The callback can arrive after this screen was closed. The check skips only the
                // view update then; the database write above still happens.
                if (!isFinishing()) Glide.with(MyProfileDialogActivity.this).load(img).into(mImage);
                // getThis() is null when no MainActivity instance is registered, and then no
                // message is sent.
                if (MainActivity.getThis() != null)
                    MainActivity.getThis().sendMessageToFragment(MainActivity.CALL_PAGER_FRAGMENT, FragmentMessage.CHANGE_MY_PROFILE, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The base handler runs first, then the retry toast. Nothing is stored on failure.
                super.onFailure(statusCode, headers, responseBody, error);
                Utils.showSimpleToast(MyProfileDialogActivity.this, R.string.LN_RETRY);
            }
        });
    }
}
