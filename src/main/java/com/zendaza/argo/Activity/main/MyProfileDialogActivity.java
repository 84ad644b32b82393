package com.zendaza.argo.Activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;

/**
 * The signed-in user's own profile: picture, name (changed in ChangeNameDialogActivity), call
 * number (what friends search for), country and like count.
 */
public class MyProfileDialogActivity extends BaseActivity {

    private static final int REQUEST_CHANGE_NAME = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isMainSubActivity = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity_my_profile);
        setStatusBarColor(getResources().getColor(R.color.statusbar_color_1));

        UserInfo me = ArgoConstants.MY_USER_INFO;
        ImageView image = findViewById(R.id.my_profile_img);
        byte[] profile = DBHelper.getInstance().getUserProfileImg(ArgoConstants.MY_CALL_NUMBER);
        if (profile != null && profile.length > 0) Glide.with(this).load(profile).into(image);
        else image.setImageResource(GlobalApplication.getDefaultProfileResId(me.getGenderCode(), true, true));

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
        if (requestCode == REQUEST_CHANGE_NAME && resultCode == RESULT_OK) {
            ((TextView) findViewById(R.id.my_profile_name)).setText(ArgoConstants.MY_USER_INFO.getUserNameWithAppType());
        }
    }
}
