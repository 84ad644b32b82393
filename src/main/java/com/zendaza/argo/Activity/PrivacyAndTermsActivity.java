/*
 * Runs a consent screen with three items (adult, terms, privacy) plus an "all" toggle, and returns
 * RESULT_OK to its caller when continue is pressed. Every tap goes through onClick, which updates
 * the boolean flags. checkSubUIUpdate then copies the flags onto the rows' selected state.
 * checkAllChecked derives isAllChecked from the three flags and updates the all row, and
 * updateContinueBt enables continue only while isAllChecked holds. The two "more" buttons open
 * PrivacyWebViewActivity with a url and title extra, over the same Glide-loaded background.
 */
package com.zendaza.argo.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;

public class PrivacyAndTermsActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ARGO_PRIVACY";

    /**
     * Derived rather than set directly: checkAllChecked recomputes it after every click as the AND
     * of the three flags below.
     */
    boolean isAllChecked = false;
    boolean isAdultChecked = false;
    boolean isTermsChecked = false;
    boolean isPrivacyChecked = false;


    ViewGroup mAllCheckContainer, mAllCheckBox;
    ViewGroup mAdultCheck, mTermsCheck, mPrivacyCheck;
    ViewGroup mTermsMoreBt, mPrivacyMoreBt;
    TextView mAllCheckBoxText;

    ViewGroup mContinueBt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_terms);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setStatusBarColor(Color.TRANSPARENT);
        mAllCheckContainer  = findViewById(R.id.privacy_check_all_container);
        mAllCheckBox = findViewById(R.id.privacy_check_all);
        mAllCheckBoxText = findViewById(R.id.privacy_check_all_txt);

        // Only the container row is a click target for the all toggle, and onClick matches on the
        // container's id, not on mAllCheckBox.
        mAllCheckContainer.setOnClickListener(this);

        mAdultCheck     = findViewById(R.id.privacy_check_adult);
        mAdultCheck.setOnClickListener(this);
        mTermsCheck     = findViewById(R.id.privacy_check_terms);
        mTermsCheck.setOnClickListener(this);
        mPrivacyCheck   = findViewById(R.id.privacy_check_privacy);
        mPrivacyCheck.setOnClickListener(this);


        mContinueBt = findViewById(R.id.privacy_continue);
        // The button can only fire once all three items are checked, because updateContinueBt
        // keeps it disabled otherwise; RESULT_OK carries no data and is the only signal of
        // consent.
        mContinueBt.setOnClickListener(v -> {

            setResult(RESULT_OK);
            finish();
        });


        // All flags start false, so continue starts disabled until the user checks everything.
        updateContinueBt();

        mTermsMoreBt = findViewById(R.id.privacy_more_terms);
        mTermsMoreBt.setOnClickListener( v -> {

            // PrivacyWebViewActivity reads exactly these two extra keys, "url" and "title", so the
            // names must stay in step.
            Intent intent = new Intent(getApplicationContext(), PrivacyWebViewActivity.class);
            intent.putExtra("url", ArgoConstants.TERMS_SERVICE_URL);
            intent.putExtra("title", getString(R.string.LN_TERM_TERM_SERVICE));

            // NO_USER_ACTION suppresses this activity's onUserLeaveHint for the switch, and
            // NO_ANIMATION skips the opening transition.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent );
        });

        mPrivacyMoreBt = findViewById(R.id.privacy_more_privacy);
        mPrivacyMoreBt.setOnClickListener( v -> {

            Intent intent = new Intent(getApplicationContext(), PrivacyWebViewActivity.class);
            intent.putExtra("url", ArgoConstants.PRIVACY_POLICY_URL);
            intent.putExtra("title", getString(R.string.LN_TERM_PRIVACY_POLICY));

            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent );

        });

        setBackground();
    }


    /**
     * set background image
     */
    private void setBackground(){

        RelativeLayout layout = (RelativeLayout)findViewById(R.id.fragment_layout);

        // A custom ViewTarget lets Glide set the drawable as the RelativeLayout's background
        // instead of an ImageView source; DiskCacheStrategy.SOURCE caches the original resource
        // data.
        Glide.with( this )
                .load( R.drawable.intro_bl_04 )
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into( new ViewTarget<RelativeLayout, GlideDrawable>( layout ) {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        this.view.setBackground(resource);
                    }
                } );

    }


    @Override
    public void onClick(View view) {

        // The all row flips all three flags based on the current derived value: with adult and
        // terms checked but privacy not, isAllChecked is false, so the tap sets all three true; a
        // second tap clears them all.
        if( view.getId() == R.id.privacy_check_all_container ){

            if( !isAllChecked ){
                isAdultChecked = true;
                isTermsChecked = true;
                isPrivacyChecked = true;
            }
            else{
                isAdultChecked = false;
                isTermsChecked = false;
                isPrivacyChecked = false;
            }
        }
        else if( view.getId() == R.id.privacy_check_adult ){
            isAdultChecked = !isAdultChecked;

        }
        else if( view.getId() == R.id.privacy_check_terms ){
            isTermsChecked = !isTermsChecked;

        }
        else if( view.getId() == R.id.privacy_check_privacy ){
            isPrivacyChecked = !isPrivacyChecked;
        }

        // Order matters: checkAllChecked must run before updateContinueBt, which reads the freshly
        // recomputed isAllChecked.
        checkSubUIUpdate();
        checkAllChecked();
        updateContinueBt();

    }


    private void allCheckUiUpdate(){
        mAllCheckContainer.setSelected(isAllChecked);
    }

    private void checkAllChecked(){

        // For example adult=true, terms=true, privacy=false gives false, so the all row is
        // deselected and continue stays disabled.
        isAllChecked = isAdultChecked && isTermsChecked && isPrivacyChecked;
        allCheckUiUpdate();
    }

    private void checkSubUIUpdate(){
        mAdultCheck.setSelected(isAdultChecked);
        mTermsCheck.setSelected(isTermsChecked);
        mPrivacyCheck.setSelected(isPrivacyChecked);
    }
    private void updateContinueBt() {
        mContinueBt.setEnabled(isAllChecked);
    }

    @Override
    protected void onDestroy() {
        CustomLog.d(TAG, "onDestroy ======================================");
        super.onDestroy();
    }
}
