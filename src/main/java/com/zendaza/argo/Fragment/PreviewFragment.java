/*
 * Drives a camera preview page inside a pager: an inner loader opens the camera, and GPUImage
 * renders it onto a GLSurfaceView that createPreview replaces. Each time the preview resumes, the
 * last saved color filter and face sticker are applied again. Gender, region and age match filters
 * are restored from shared preferences and changed through radio dialogs, some of which charge
 * gems; the new values are persisted and pushed to the parent CallPagerFragment through setFilter.
 * A main-thread Handler serializes callback and timer work: like-count refresh, delayed pause,
 * emoticon animation start and stop, a repeating face-detection loop and the server update it
 * triggers. The parent and the activity reach this page through onMessage and the
 * FragmentLifeCycle pause/resume hooks, and a swipe-deck profile search overlay blocks pager
 * swiping while shown.
 */
package com.zendaza.argo.Fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.amazonaws.services.rekognition.model.AgeRange;
import com.amazonaws.services.rekognition.model.FaceDetail;
import com.amazonaws.services.rekognition.model.Gender;
import com.android.billingclient.api.BillingResult;
import com.bumptech.glide.Glide;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.animated.base.AbstractAnimatedDrawable;
import com.facebook.imagepipeline.image.ImageInfo;
import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Activity.main.MyProfileDialogActivity;
import com.zendaza.argo.Activity.main.RecommendVideoActivity;
import com.zendaza.argo.Adapter.ProfileSearchAdapter;
import com.zendaza.argo.Adapter.WizardTabAdapter;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseFragment;
import com.zendaza.argo.Dialog.CustomConfirmDialog;
import com.zendaza.argo.Dialog.CustomRadioDialog;
import com.zendaza.argo.Dialog.RegionFilterDialog;
import com.zendaza.argo.GpuImage.GPUImageFilterTools;
import com.zendaza.argo.GpuImage.Utils.CameraHelper;
import com.zendaza.argo.Interface.FragmentLifeCycle;
import com.zendaza.argo.Model.CustomRadioItem;
import com.zendaza.argo.Model.FilterItemElement;
import com.zendaza.argo.Model.ProfileSearchItem;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Others.FlagData;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.Others.ItemContentManager;
import com.zendaza.argo.Others.RadiusImageView;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.AwsRekognition.AwsRekognition;
import com.zendaza.argo.Utils.Billing.MyBillingImpl;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.FrescoUtil;
import com.zendaza.argo.Utils.GoogleVision.GoogleVisionFace;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;
import com.zendaza.argo.Utils.Utils;
import com.zendaza.argo.view.rossdeckview.FlingChief;
import com.zendaza.argo.view.rossdeckview.FlingChiefListener;
import com.zendaza.argo.view.rossdeckview.RossDeckView;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;

/**
 * Implements the FlingChief listeners so the profile search deck reports taps, returns and
 * dismissals back to this fragment; every boolean callback below returns true.
 */
public class PreviewFragment extends BaseFragment implements FragmentLifeCycle, FlingChiefListener.Actions, FlingChiefListener.Proximity {

    private static final String TAG = "PreviewFragment";
    /**
     * Replaced in createPreview and then used by the camera loader, switchFilterTo and
     * detectFaceUpdate, so filter changes and camera setup need createPreview to have run first.
     */
    private GPUImage mGPUImage;
    private GLSurfaceView mCameraView;
    private GPUImageFilter mFilter;
    private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;
    private View mView;
    /**
     * Side length in pixels of one wizard grid cell, a quarter of the screen width; cells are
     * square, so wizardCellHeight gets the same value in initWizardView.
     */
    private int wizardCellWidth;
    private int wizardCellHeight;

    private static final int DELAY = 1000;

    /**
     * Null while the camera is released; the PROCESS_DETECT_FACE branch of the handler checks it,
     * so pausing the preview also ends the face-detection retry loop.
     */
    private CameraLoader mCameraLoader;
    private CameraHelper mCameraHelper;

    private SimpleDraweeView wizardDraweeView;

    /**
     * In-memory copies of the "lastFilterType" and "lastFaceStickerType" preferences; the grid
     * click handlers compare a tapped item against them to skip reapplying the current choice.
     */
    private ItemContentManager.FilterType lastFilterType;
    private ItemContentManager.FaceStickerType lastFaceStickerType;

    private RecyclerView wizardRecyclerView;

    /**
     * The gender and age dialogs are built in initComponent; the region dialog is rebuilt by
     * makeRegionItem and stays null when no region entries could be read, which the region button
     * checks before showing it.
     */
    private CustomRadioDialog genderFilterDialog;
    private ArrayList<CustomRadioItem> genderFilterList;

    private RegionFilterDialog regionFilterDialog;
    private ArrayList<CustomRadioItem> regionFilterList;
    private CustomRadioDialog ageFilterDialog;
    private ArrayList<CustomRadioItem> ageFilterList;

    /**
     * Currently applied filter values, taken from the value side of the radio lists: "A", "M" or
     * "F" for gender, "00" to "40" for age, and region ids from the stored region list. "A", "00"
     * and "AA" are the values that leave the matching filter button unselected.
     */
    private String mFilterGender;
    private String mFilterRegion;
    private String mFilterAge;

    private MyBillingImpl mMyBillingImpl;

    /**
     * Read from preferences with a default of true; when false, initWizardView is skipped, so
     * wizardRecyclerView and wizardDraweeView stay null.
     */
    private boolean dataChannelEnabled;

    private ViewGroup mProfileSearchLayout;
    private ProfileSearchViewGroup mProfileSearchGroup;
    private ProfileSearchAdapter mProfileSearchAdapter;

    /**
     * Codes for mHandler messages; the what value picks the branch in handleMessage.
     * DELAY_DETECT_FACE is the retry delay in milliseconds for the face-detection loop.
     */
    private final int UPDATE_LIKEIT = 101;
    private final int WIZARD_ANIMATION_START = 103;
    private final int ANIMATION_STOP = 104;
    private final int PAUSE_PREVIEW = 201;
    private final int PROCESS_DETECT_FACE = 301;
    private final int UPDATE_USER_INFO_TO_SERVER = 302;
    private final int DELAY_DETECT_FACE = 1000;

    /**
     * Bound to the main looper so work arriving from network, face-detection and Fresco callbacks
     * can touch views; onDestroy removes every pending message and runnable.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            // Messages that arrive after the fragment is detached are dropped here, because the
            // branches below need the fragment's activity, resources or views.
            if (!isAdded()) {
                return;
            }

            switch (msg.what) {
                case UPDATE_LIKEIT:
                    // Refreshes from the shared MY_USER_INFO rather than from message data; a null
                    // like count is shown as "0", and a null user leaves the text as it was.
                    UserInfo myInfo = ArgoConstants.MY_USER_INFO;
                    if (myInfo != null) {
                        TextView likeCountView = mView.findViewById(R.id.like_count_tv);
                        if (myInfo.getLikeItCount() != null) {
                            likeCountView.setText(myInfo.getLikeItCount());
                        } else {
                            likeCountView.setText("0");
                        }
                    }
                    break;
                case PAUSE_PREVIEW:
                    pausePreview();
                    break;

                case WIZARD_ANIMATION_START:
                    CustomLog.v(TAG, "WIZARD_ANIMATION_START");

                    // When the wizard panel is closed, the activity tabs are shown again before
                    // the animation starts; msg.obj must be the path of a local animated file.
                    if (mView.findViewById(R.id.include_wizard_view).getVisibility() == View.GONE) {
                        ((MainActivity) getActivity()).setTabVisibility(true);
                    }

                    final String content = msg.obj.toString();
                    showWizard(content);
                    break;
                case ANIMATION_STOP:
                    // Stops and hides the animation only while it is visible; showWizard clears
                    // any earlier pending STOP, so the timer that fires here belongs to the latest
                    // animation.
                    if (wizardDraweeView != null) {
                        if (wizardDraweeView.getVisibility() == View.VISIBLE) {
                            CustomLog.v(TAG, "ANIMATION_STOP");
                            if (wizardDraweeView.getController().getAnimatable() != null) {
                                wizardDraweeView.getController().getAnimatable().stop();
                            }
                            wizardDraweeView.setVisibility(View.GONE);
                        }
                    }

                    break;

                case PROCESS_DETECT_FACE:
                    // Keeps the detection loop going only while a camera loader exists; after
                    // pausePreview the loop ends here until createCamera starts it again through
                    // checkGenderInMyUserInfo.
                    if (mCameraLoader != null) {
                        detectFaceUpdate();
                    }
                    break;
                case UPDATE_USER_INFO_TO_SERVER:
                    // obj carries the gender value string and arg1 the midpoint age of the
                    // detected range, both built in detectFaceUpdate.
                    updateUserInfo((String) msg.obj, msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    private ArrayList<ProfileSearchItem> mProfileList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        CustomLog.d(TAG + hashCode(), "ARPAGER onCreateView : " + 0);
        // Fresco is initialized on every view creation, before inflating the layout that contains
        // the SimpleDraweeView.
        Fresco.initialize(GlobalApplication.getAppContext());
        // The layout is inflated only on the first call and returned again afterwards, so the
        // listeners and state that initComponent sets on it carry over when the view is recreated.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_preview, container, false);
        }
        return mView;
    }

    /**
     * Builds the filter dialogs, restores the saved filters, fills the profile header, wires the
     * buttons and finally creates the camera preview. It reads mView and dereferences
     * MY_USER_INFO, so it runs from onViewCreated after inflation and needs the user info to be
     * loaded.
     */
    private void initComponent() {
        CustomLog.e(TAG, hashCode() + " PREVIEW initComponent");

        {
            // 성별 필터 옵션 세팅
            genderFilterList = new ArrayList<>();
            // Each CustomRadioItem pairs a display label with the value that is persisted and sent
            // upstream; list order sets the dialog indexes, and index 0 is the all entry that the
            // reset paths check again.
            CustomRadioItem genderAll = new CustomRadioItem(getString(R.string.LN_CALL_ALL), "A");
            genderFilterList.add(genderAll);
            CustomRadioItem genderMale = new CustomRadioItem(getString(R.string.LN_CALL_MALE), "M");
            genderFilterList.add(genderMale);
            CustomRadioItem genderFemale = new CustomRadioItem(getString(R.string.LN_CALL_FRMALE), "F");
            genderFilterList.add(genderFemale);

            // 나이 필터 옵션 세팅
            ageFilterList = new ArrayList<>();
            CustomRadioItem ageAll = new CustomRadioItem(getString(R.string.LN_CALL_ALL), "00");
            ageFilterList.add(ageAll);
            CustomRadioItem age10 = new CustomRadioItem(getString(R.string.LN_CALL_AGE_10), "10");
            ageFilterList.add(age10);
            CustomRadioItem age20 = new CustomRadioItem(getString(R.string.LN_CALL_AGE_20), "20");
            ageFilterList.add(age20);
            CustomRadioItem age30 = new CustomRadioItem(getString(R.string.LN_CALL_AGE_30), "30");
            ageFilterList.add(age30);
            CustomRadioItem age40 = new CustomRadioItem(getString(R.string.LN_CALL_AGE_40OVER), "40");
            ageFilterList.add(age40);

            // 다이얼로그 초기화
            genderFilterDialog = new CustomRadioDialog(getActivity(), genderFilterList, genderFilterListener);
            genderFilterDialog.setCancelable(false);
            genderFilterDialog.setTitleText(getString(R.string.LN_CALL_GENDER_FILTER));
            genderFilterDialog.setConfirmText(getString(R.string.LN_CONFIRM));

            // makeRegionItem must run before initFilter, which walks regionFilterList and sets the
            // checked index of the region dialog.
            makeRegionItem();

            ageFilterDialog = new CustomRadioDialog(getActivity(), ageFilterList, ageFilterListener);
            ageFilterDialog.setCancelable(false);
            ageFilterDialog.setTitleText(getString(R.string.LN_CALL_AGE_FILTER));
            ageFilterDialog.setConfirmText(getString(R.string.LN_CONFIRM));

            // 필터 옵션 가져오기
            initFilter();

            // 필터 상위 프래그먼트에 전달
            setFilter();
        }

        {
            // Fallback gender for the default avatar lookup, used when no thumbnail is stored and
            // no user info exists.
            String gender = "M";

            // UserInfo화면 초기화
            byte[] profileByte = DBHelper.getInstance().getUserThumbImg(ArgoConstants.MY_CALL_NUMBER);

            RadiusImageView profileImageView = mView.findViewById(R.id.preview_profile_img);

            // A thumbnail stored in the local database takes priority; otherwise a
            // gender-dependent default drawable is shown.
            if (profileByte != null) {

                Glide.with(getContext())
                        .load(profileByte)
                        .into(profileImageView);
            } else {

                if (ArgoConstants.MY_USER_INFO != null) {
                    gender = ArgoConstants.MY_USER_INFO.getGenderCode();
                }
                int profileResId = GlobalApplication.getDefaultProfileResId(gender, false, true);
                Glide.with(getContext())
                        .load(profileResId)
                        .fitCenter()
                        .into(profileImageView);
            }

            mView.findViewById(R.id.appbar_menu).setVisibility(View.GONE);

            UserInfo myInfo = ArgoConstants.MY_USER_INFO;
            TextView nameTextView = mView.findViewById(R.id.preview_profile_name);
            // getUserNameWithAppType yields the same string that onResumeFragment later compares
            // against to refresh this label.
            nameTextView.setText(myInfo.getUserNameWithAppType());

            TextView regionNameTextView = mView.findViewById(R.id.preview_profile_region_name);
            String countryCode = myInfo.getCountryCode();
            regionNameTextView.setText(UserInfo.getDisplayCountryCode(countryCode));

            // With isGuroja set the profile container is hidden, although its click listener is
            // still attached below.
            if (ArgoConstants.isGuroja) {
                mView.findViewById(R.id.my_profile_container).setVisibility(View.GONE);
            }

            // FLAG_ACTIVITY_NO_USER_ACTION keeps this launch from triggering onUserLeaveHint in
            // the current activity.
            mView.findViewById(R.id.my_profile_container)
                    .setOnClickListener(view -> {
                        Intent profileIntent = new Intent(getContext(), MyProfileDialogActivity.class);
                        profileIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);

                        startActivity(profileIntent);
                    });

            TextView likeCountView = mView.findViewById(R.id.like_count_tv);
            if (myInfo.getLikeItCount() != null) {
                likeCountView.setText(myInfo.getLikeItCount());
            } else {
                likeCountView.setText("0");
            }

            ImageView countryFlag = mView.findViewById(R.id.preview_profile_region_flag);
            FlagData.Country country = FlagData.valueOf(myInfo.getCountryCode());
            Glide.with(getContext())
                    .load(country.getDrawableId())
                    .fitCenter()
                    .into(countryFlag);
        }

        // 보석 구매 화면 이동
        mView.findViewById(R.id.appbar_include_token_menu).setOnClickListener(v -> GotoPurchaseActivity());

        // Order here: the profile search views first, then the gem label, then the camera preview;
        // createPreview opens the camera, so the preview runs as soon as the view is built.
        initProfileSearch();

        updateTokenView();

        createPreview();

        // onClickCameraChange receives two callbacks, one that flips the camera through the
        // current loader and one that refreshes the gem count; the lambda reads mCameraLoader when
        // it runs, not when the button is wired.
        mView.findViewById(R.id.btn_camera_direction).setOnClickListener((v) -> {
            ((MainActivity) getActivity()).onClickCameraChange(1,
                    () -> mCameraLoader.switchCameraDirection(),
                    () -> updateTokenView());
        });

        // The recommend video button starts hidden; onMessage with UPDATE_RECOMMEND_VIDEO_MENU
        // sets its visibility later.
        mView.findViewById(R.id.btn_recommend_video).setVisibility(View.GONE);
        mView.findViewById(R.id.btn_recommend_video).setOnClickListener(v -> {
            startActivityForResult(new Intent(getContext(), RecommendVideoActivity.class), 0);
        });
    }

    /**
     * Opens the activity's root drawer from the start edge unless it is already open; any
     * exception, such as one from a null drawer layout, is caught and printed.
     */
    private static void openRootDrawer(View view) {
        try {
            if (MainActivity.getThis() != null) {
                if (MainActivity.getThis().mRootDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    // drawer opened...
                } else {
                    // drawer closed...
                    MainActivity.getThis().mRootDrawerLayout.openDrawer(GravityCompat.START);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each of gender, region and age: read the saved value, find it in the option list, check
     * that index in the dialog, and mark the button selected unless it is the all value. An empty
     * preference falls back to the first entry. Click listeners are attached again on every call.
     */
    private void initFilter() {
        // 성별 필터 초기세팅
        mFilterGender = Utils.getSharedPrefString(getString(R.string.pref_filter_gender));
        if (StringUtils.isNotEmpty(mFilterGender)) {
            for (int i = 0; i < genderFilterList.size(); i++) {
                String val = genderFilterList.get(i).getValue();
                if (val.equals(mFilterGender)) {
                    // 성별 다이얼로그 체크 업데이트
                    genderFilterDialog.setCheckedIndex(i);

                    // 성별 필터 활성화 비활성화 UI 업데이트
                    if (!val.equals("A")) {
                        mView.findViewById(R.id.btn_gender_filter).setSelected(true);
                    } else {
                        mView.findViewById(R.id.btn_gender_filter).setSelected(false);
                    }
                    break;
                }
            }
        } else {
            mFilterGender = genderFilterList.get(0).getValue();
        }

        mView.findViewById(R.id.btn_gender_filter).setOnClickListener((v) -> genderFilterDialog.show());

        // 지역 필터 초기설정
        mFilterRegion = Utils.getSharedPrefString(getString(R.string.pref_filter_region));
        if (StringUtils.isNotEmpty(mFilterRegion)) {
            for (int i = 0; i < regionFilterList.size(); i++) {
                String val = regionFilterList.get(i).getValue();
                if (val.equals(mFilterRegion)) {

                    // 지역 필터 다이얼로그 체크 업데이트
                    regionFilterDialog.setCheckedIndex(i);

                    // 지역 필터 아이콘 온오프 UI 업데이트
                    if (!val.equals("AA")) {
                        mView.findViewById(R.id.btn_region_filter).setSelected(true);
                    } else {
                        mView.findViewById(R.id.btn_region_filter).setSelected(false);
                    }
                    break;
                }
            }
        } else {

            // Region falls back to "AA" only when no region list could be loaded; otherwise the
            // first entry's id is used.
            if (regionFilterList.size() > 0) {
                mFilterRegion = regionFilterList.get(0).getValue();
            } else {
                mFilterRegion = "AA";
            }
        }

        // The region dialog can be null when no region data was stored; in that case the user gets
        // a retry toast instead.
        mView.findViewById(R.id.btn_region_filter).setOnClickListener((v) -> {
            if (regionFilterDialog != null) {
                regionFilterDialog.show();
            } else {

                Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY));
            }
        });

        // 나이 필터 초기세팅
        mFilterAge = Utils.getSharedPrefString(getString(R.string.pref_filter_age));
        // Worked example: a saved age of "20" matches at i = 2, so index 2 is checked and the age
        // button is selected. A saved value that is missing from the list is kept in mFilterAge,
        // but the dialog and the button are left unchanged.
        if (StringUtils.isNotEmpty(mFilterAge)) {
            for (int i = 0; i < ageFilterList.size(); i++) {
                String val = ageFilterList.get(i).getValue();
                if (val.equals(mFilterAge)) {

                    // 나이 다이얼로그 체크 업데이트
                    ageFilterDialog.setCheckedIndex(i);

                    // 나이 필터 활성화 비활성화 UI 업데이트
                    if (!val.equals("00")) {
                        mView.findViewById(R.id.btn_age_filter).setSelected(true);
                    } else {
                        mView.findViewById(R.id.btn_age_filter).setSelected(false);
                    }
                    break;
                }
            }
        } else {
            mFilterAge = ageFilterList.get(0).getValue();
        }

        mView.findViewById(R.id.btn_age_filter).setOnClickListener((v) -> ageFilterDialog.show());
    }

    /**
     * 성별 다이얼로그 클릭 리스너
     */
    private final CustomRadioDialog.CustomRadioDialogListener genderFilterListener = (data, isOKPressed) -> {
        // Handles confirmation from the gender dialog. Choosing "A" applies at once. Any other
        // value costs the gem amount cached under "P001". With enough gems, leaving "A" asks once
        // more before applying, while switching between non-"A" values applies directly. Without
        // enough gems a purchase dialog appears and mFilterGender keeps its old value.
        if (data != null) {

            final String genderVal = data.getValue();

            // The cached cost map must hold a "P001" entry, because its Integer is unboxed into an
            // int.
            if (!genderVal.equals("A")) {

                // 성별 필터 토큰 비용
                int usedTokenVal = ((HashMap<String, Integer>) DataCash.getInstance()
                        .get(DataCashKeys.CASH_KEY_TOKEN_COST)).get("P001");

                // 토큰 지불 다이얼로그 메시지
                final String purchaseMessage = String.format(getString(R.string.LN_CASH_NEED_GENDER_OTHER), usedTokenVal, getString(R.string.LN_GEM));

                // 토큰이 부족하면 구매 다이얼로그를 띄운다.
                if (Utils.checkToken(getContext(), usedTokenVal)) {

                    // 기존 필터가 전체일 경우 토큰 적용 여부 다시 묻기
                    if (mFilterGender.equals("A")) {
                        // First paid selection. This confirmation cannot be dismissed without a
                        // button: Continue applies and persists the new value, while Cancel
                        // restores "A", checks index 0 again and persists "A".
                        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                        alert.setCancelable(false);
                        alert.setPositiveButton(getString(R.string.LN_CONTINUE), (dialogInterface, i) -> {

                            mFilterGender = genderVal;

                            setFilter(); // 필터 설정 저장정보 생성 및 콜전달
                            mView.findViewById(R.id.btn_gender_filter).setSelected(true);
                            Utils.putSharedPrefString(getString(R.string.pref_filter_gender), mFilterGender);
                        });

                        alert.setNegativeButton(R.string.LN_CANCEL, (dialog, which) -> {

                            mFilterGender = "A";
                            genderFilterDialog.setCheckedIndex(0);
                            setFilter(); // 필터 설정 저장정보 생성 및 콜전달
                            mView.findViewById(R.id.btn_gender_filter).setSelected(false);
                            Utils.putSharedPrefString(getString(R.string.pref_filter_gender), mFilterGender);
                        });
                        alert.setMessage(purchaseMessage);
                        alert.create().show();
                    } else {
                        // The filter already holds a paid value, so moving to another paid value
                        // applies without asking again; genderVal is not "A" here, so the button
                        // ends up selected.
                        mFilterGender = genderVal;

                        setFilter(); // 필터 설정 저장정보 생성 및 콜전달

                        if (!mFilterGender.equals("A")) {
                            mView.findViewById(R.id.btn_gender_filter).setSelected(true);
                        } else {

                            mView.findViewById(R.id.btn_gender_filter).setSelected(false);
                        }

                        Utils.putSharedPrefString(getString(R.string.pref_filter_gender), mFilterGender);
                    }
                } else {

                    // Not enough gems: both buttons reset the dialog to index 0 and clear the
                    // icon, then save mFilterGender, which still holds the value from before this
                    // selection; Confirm also opens the purchase screen.
                    Utils.createPurchaseDialog(getContext(), purchaseMessage)
                            .addConfirmDialogListener(new CustomConfirmDialog.ConfirmDialogListener() {
                                @Override
                                public void onConfirm() {
                                    genderFilterDialog.setCheckedIndex(0); //초기화
                                    mView.findViewById(R.id.btn_gender_filter).setSelected(false); // 아이콘 비활성화
                                    Utils.putSharedPrefString(getString(R.string.pref_filter_gender), mFilterGender);
                                    GotoPurchaseActivity();
                                }

                                @Override
                                public void onCancel() {
                                    genderFilterDialog.setCheckedIndex(0); //초기화
                                    mView.findViewById(R.id.btn_gender_filter).setSelected(false); // 아이콘 비활성화
                                    Utils.putSharedPrefString(getString(R.string.pref_filter_gender), mFilterGender);
                                }
                            });
                }
            } else {

                // "A" is free: it is applied, the icon is cleared and the value is persisted.
                mFilterGender = genderVal;
                setFilter(); // 필터 설정 저장정보 생성 및 콜전달

                if (!mFilterGender.equals("A")) {
                    mView.findViewById(R.id.btn_gender_filter).setSelected(true);
                } else {

                    mView.findViewById(R.id.btn_gender_filter).setSelected(false);
                }
                Utils.putSharedPrefString(getString(R.string.pref_filter_gender), mFilterGender);
            }
        }
    };

    /**
     * 지역 다이얼로그 클릭 리스너
     */
    private final RegionFilterDialog.RegionFilterDialogListener regionFilterListener =
            new RegionFilterDialog.RegionFilterDialogListener() {
                @Override
                public void onConfirm(CustomRadioDialog.ValuePair data, boolean isOKPressed) {

                    // Any confirmed region is applied directly; charging for locked entries goes
                    // through onClickLockedItem instead.
                    mFilterRegion = data.getValue();

                    setFilter(); // 필터 설정 저장정보 생성 및 콜전달

                    if (!data.getValue().equals("AA")) {
                        mView.findViewById(R.id.btn_region_filter).setSelected(true);
                    } else {
                        mView.findViewById(R.id.btn_region_filter).setSelected(false);
                    }
                    Utils.putSharedPrefString(getString(R.string.pref_filter_region), mFilterRegion);
                }

                @Override
                public void onClickLockedItem(boolean islock) {

                    // Reached when a region entry is tapped. With islock true and enough gems for
                    // the "P003" cost, Continue spends them through useToken("P003") and Cancel
                    // checks index 0 again. Without enough gems the purchase dialog resets index 0
                    // and clears the icon, and Confirm also opens the purchase screen. With islock
                    // false nothing happens here.
                    if (islock) {
                        // 다이얼로그 메시지
                        int usedTokenVal = ((HashMap<String, Integer>) DataCash.getInstance()
                                .get(DataCashKeys.CASH_KEY_TOKEN_COST)).get("P003");

                        final String purchaseMessage = String.format(getString(R.string.LN_CASH_NEED_REGION_OTHER), usedTokenVal, getString(R.string.LN_GEM));

                        // 보석이 충분한지 체크 후 충분하지 않으면 구매 페이지로
                        if (Utils.checkToken(getContext(), usedTokenVal)) {
                            Utils.createContinueAlert(getContext(), purchaseMessage, (dialog, which) -> {
                                useToken("P003");
                            }, (dialog, which) -> {
                                regionFilterDialog.setCheckedIndex(0);
                            });
                        } else {

                            Utils.createPurchaseDialog(getContext(), purchaseMessage)
                                    .addConfirmDialogListener(new CustomConfirmDialog.ConfirmDialogListener() {
                                        @Override
                                        public void onConfirm() {
                                            regionFilterDialog.setCheckedIndex(0);
                                            mView.findViewById(R.id.btn_region_filter).setSelected(false); // 아이콘 비활성화
                                            GotoPurchaseActivity();
                                        }

                                        @Override
                                        public void onCancel() {
                                            regionFilterDialog.setCheckedIndex(0);
                                            mView.findViewById(R.id.btn_region_filter).setSelected(false); // 아이콘 비활성화
                                        }
                                    });
                        }
                    }
                }
            };

    /**
     * 나이 다이얼로그 클릭 리스너
     */
    private final CustomRadioDialog.CustomRadioDialogListener ageFilterListener = (data, isOKPressed) -> {
        // Follows the same flow as the gender listener, with "00" as the free value and "P002" as
        // the cost key; the extra confirmation is asked only when leaving "00".
        if (data != null) {

            final String ageVal = data.getValue();

            if (!ageVal.equals("00")) {

                // 나이 필터 토큰 비용
                int usedTokenVal = ((HashMap<String, Integer>) DataCash.getInstance()
                        .get(DataCashKeys.CASH_KEY_TOKEN_COST)).get("P002");

                // 토큰 지불 다이얼로그 메시지
                final String purchaseMessage = String.format(getString(R.string.LN_CASH_NEED_AGE_OTHER), usedTokenVal, getString(R.string.LN_GEM));

                // 토큰이 부족하면 구매 다이얼로그를 띄운다.
                if (Utils.checkToken(getContext(), usedTokenVal)) {

                    // 기존 필터가 전체일 경우 토큰 적용 여부 다시 묻기
                    if (mFilterAge.equals("00")) {

                        // Continue applies and saves the chosen age; Cancel restores "00", checks
                        // index 0 again and saves "00".
                        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                        alert.setCancelable(false);
                        alert.setPositiveButton(getString(R.string.LN_CONTINUE), (dialogInterface, i) -> {


                            mFilterAge = ageVal;

                            setFilter(); // 필터 설정 저장정보 생성 및 콜전달
                            mView.findViewById(R.id.btn_age_filter).setSelected(true);
                            Utils.putSharedPrefString(getString(R.string.pref_filter_age), mFilterAge);
                        });

                        alert.setNegativeButton(R.string.LN_CANCEL, (dialog, which) -> {

                            mFilterAge = "00";
                            ageFilterDialog.setCheckedIndex(0);

                            setFilter(); // 필터 설정 저장정보 생성 및 콜전달
                            mView.findViewById(R.id.btn_age_filter).setSelected(false);
                            Utils.putSharedPrefString(getString(R.string.pref_filter_age), mFilterAge);
                        });
                        alert.setMessage(purchaseMessage);
                        alert.create().show();
                    } else {
                        mFilterAge = ageVal;

                        setFilter(); // 필터 설정 저장정보 생성 및 콜전달

                        if (!mFilterAge.equals("00")) {
                            mView.findViewById(R.id.btn_age_filter).setSelected(true);
                        } else {

                            mView.findViewById(R.id.btn_age_filter).setSelected(false);
                        }

                        Utils.putSharedPrefString(getString(R.string.pref_filter_age), mFilterAge);
                    }
                } else {

                    // Without enough gems the preference is rewritten with the unchanged
                    // mFilterAge, and the dialog shows its first entry again.
                    Utils.createPurchaseDialog(getContext(), purchaseMessage)
                            .addConfirmDialogListener(new CustomConfirmDialog.ConfirmDialogListener() {
                                @Override
                                public void onConfirm() {
                                    ageFilterDialog.setCheckedIndex(0); //초기화
                                    mView.findViewById(R.id.btn_age_filter).setSelected(false); // 아이콘 비활성화
                                    Utils.putSharedPrefString(getString(R.string.pref_filter_age), mFilterAge);
                                    GotoPurchaseActivity();
                                }

                                @Override
                                public void onCancel() {
                                    ageFilterDialog.setCheckedIndex(0); //초기화
                                    mView.findViewById(R.id.btn_age_filter).setSelected(false); // 아이콘 비활성화
                                    Utils.putSharedPrefString(getString(R.string.pref_filter_age), mFilterAge);
                                }
                            });
                }
            } else {

                // "00" applies for free and clears the age icon.
                mFilterAge = ageVal;
                setFilter(); // 필터 설정 저장정보 생성 및 콜전달

                if (!mFilterAge.equals("00")) {
                    mView.findViewById(R.id.btn_age_filter).setSelected(true);
                } else {

                    mView.findViewById(R.id.btn_age_filter).setSelected(false);
                }
                Utils.putSharedPrefString(getString(R.string.pref_filter_age), mFilterAge);
            }
        }
    };

    /**
     * Runs setup in a fixed order: initComponent, which also opens the camera; then the wizard
     * panel if the data channel preference allows it; then initFilter a second time; then the
     * billing helper; then the status bar color.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        CustomLog.i(TAG, hashCode() + " onViewCreated");

        super.onViewCreated(view, savedInstanceState);

        initComponent();

        // Defaults to true when the preference is absent, so the wizard controls are built unless
        // the preference turns them off.
        dataChannelEnabled = Utils.getSharedPrefBoolean(getString(R.string.pref_enable_datachannel_key), true);
        if (dataChannelEnabled) {
            initWizardView();
        }

        initFilter();

        // Billing callbacks: a finished consume refreshes the gem count and ends the connection,
        // no item also ends it, and the other callbacks do nothing. onDestroy ends the connection
        // as well.
        mMyBillingImpl = new MyBillingImpl(getActivity()) {

            @Override
            public void onConsumeDone() {
                updateTokenView();
                if (mMyBillingImpl != null) {
                    mMyBillingImpl.endConnection();
                }
            }

            @Override
            public void onNoItem() {
                if (mMyBillingImpl != null) {
                    mMyBillingImpl.endConnection();
                }
            }

            @Override
            public void onUpdateUI() {
            }

            @Override
            public void onError(BillingResult billingResult) {
            }

            @Override
            public void onConsumeError(BillingResult billingResult) {
            }

            @Override
            public void onPurchaseSuccess() {
            }
        };

        ((MainActivity) getActivity()).setStatusBarColor(getResources().getColor(R.color.statusbar_color_2));
    }

    /**
     * Releases the camera when the pager moves away; skipped if the fragment is not attached.
     */
    @Override
    public void onPauseFragment() {

        CustomLog.w(TAG, hashCode() + "onPause Preview Fragment");

        if (isAdded()) {
            pausePreview();
        }
    }

    /**
     * Reopens the camera, then closes it again at once if the profile search overlay is showing or
     * the root drawer is open. It then refreshes the gem count and, on a later turn of the main
     * loop, the displayed name.
     */
    @Override
    public void onResumeFragment() {

        CustomLog.w(TAG, hashCode() + " onResume Preview Fragment : " + isAdded());

        if (!isAdded() || MainActivity.getThis() == null) {
            return;
        }

        resumePreview();

        boolean isOpenedDrawer = MainActivity.getThis().mRootDrawerLayout.isDrawerOpen(GravityCompat.START);
        // mProfileSearchLayout is assigned in initProfileSearch, so this hook expects
        // initComponent to have run.
        if (mProfileSearchLayout.getVisibility() == View.VISIBLE || isOpenedDrawer) {

            pausePreview();
        }

        updateTokenView();

        // Posted so that the name refresh runs after the current message; the label changes only
        // when MY_USER_INFO's name differs from the text shown.
        mHandler.post(() -> {
            if (mView == null || ArgoConstants.MY_USER_INFO == null)
                return;

            TextView tvName = mView.findViewById(R.id.preview_profile_name);

            if (tvName == null)
                return;

            String nameWithApp = tvName.getText().toString();
            String newName = ArgoConstants.MY_USER_INFO.getUserNameWithAppType();

            if (nameWithApp != null && newName != null) {
                if (!nameWithApp.equals(newName)) {
                    tvName.setText(newName);
                }
            }
        });
    }

    @Override
    public void onDestroy() {

        CustomLog.d(TAG + hashCode(), "ARPAGER onDestroy : " + 0);
        super.onDestroy();

        // Removes every pending message and runnable, so delayed pauses, detection retries and
        // animation stops don't run against a destroyed fragment.
        mHandler.removeCallbacksAndMessages(null);

        if (mMyBillingImpl != null) {
            mMyBillingImpl.endConnection();
        }
    }

    /**
     * Dispatches messages from the parent pager or the activity; a message that arrives while the
     * fragment is not attached is ignored. Most branches touch views directly, while
     * CHANGE_MY_PROFILE and UPDATE_LIKEIT go through the handler.
     */
    @Override
    public void onMessage(FragmentMessage msg, HashMap<String, Object> data) {

        CustomLog.e(TAG, hashCode() + " PreviewFragment, isAdded : " + isAdded() + " , " + msg.name());

        if (!isAdded()) {
            return;
        }

        if (msg == FragmentMessage.CHANGE_MY_PROFILE) {

            mHandler.post(() -> {
                // Reloads the thumbnail from the database and falls back to the gender-based
                // default avatar, the same rule that initComponent uses for the header.
                final byte[] thumbImg = DBHelper.getInstance().getUserThumbImg(ArgoConstants.MY_CALL_NUMBER);

                RadiusImageView profileImageView = mView.findViewById(R.id.preview_profile_img);
                if (thumbImg != null) {

                    Glide.with(getContext())
                            .load(thumbImg)
                            .fitCenter()
                            .into(profileImageView);
                } else {
                    String gender = "M";
                    if (ArgoConstants.MY_USER_INFO != null) {
                        gender = ArgoConstants.MY_USER_INFO.getGenderCode();
                    }

                    int profileResId = GlobalApplication.getDefaultProfileResId(gender, false, true);
                    Glide.with(getContext())
                            .load(profileResId)
                            .fitCenter()
                            .into(profileImageView);

                }
            });
        } else if (msg == FragmentMessage.PREVIEW_UPDATE_TOKEN) {

            updateTokenView();
        } else if (msg == FragmentMessage.PAUSE_PREVIEW) {

            // The pause is delayed by 500 ms so that a RESUME_PREVIEW can cancel it in
            // resumePreview: a pause request at 0 ms followed by a resume at 200 ms removes the
            // pause before it fires.
            mHandler.sendEmptyMessageDelayed(PAUSE_PREVIEW, 500);
        } else if (msg == FragmentMessage.RESUME_PREVIEW) {

            resumePreview();
        } else if (msg == FragmentMessage.SET_FILTER) {

            // Overwrites the three filter fields without touching the dialogs, the buttons or the
            // preferences; data must contain all three keys, since each value is dereferenced.
            mFilterRegion = data.get("filterRegion").toString();
            mFilterGender = data.get("filterGender").toString();
            mFilterAge = data.get("filterAge").toString();
        } else if (msg == FragmentMessage.UPDATE_LIKEIT) {
            mHandler.sendEmptyMessage(UPDATE_LIKEIT);
        } else if (msg == FragmentMessage.PREVIEW_UPDATE_REGION) {

            // Region data changed: rebuild the region list and dialog, restore all three filters
            // from preferences, and push them to the parent.
            makeRegionItem();
            initFilter();
            setFilter();
        } else if (msg == FragmentMessage.REPORT_MSG) {

            // "STOP" shows an alert with no cancel path whose button calls finishAffinity on the
            // activity; "WARN" asks the parent to show its warning dialog with the arguments 60
            // and true. An empty message or any other type does nothing.
            String type = data.get("report_suspend_type").toString();
            String message = data.get("report_suspend_message").toString();

            if (StringUtils.isNotEmpty(message)) {

                if ("STOP".equals(type)) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setCancelable(false);
                    alert.setPositiveButton(getString(R.string.LN_CONFIRM), (dialogInterface, i) -> {
                        if (MainActivity.getThis() != null) {
                            MainActivity.getThis().finishAffinity();
                        }
                    });
                    alert.setMessage(message);

                    AlertDialog dialog = alert.create();
                    dialog.show();
                } else if ("WARN".equals(type)) {

                    CallPagerFragment parentFragment = (CallPagerFragment) getParentFragment();
                    if (parentFragment != null) {
                        parentFragment.showWarningDialog(60, true);
                    }
                }
            }
        } else if (msg == FragmentMessage.UPDATE_RECOMMEND_VIDEO_MENU) {
            // "visible" must hold a View visibility constant such as View.VISIBLE or View.GONE; it
            // is unboxed straight into setVisibility.
            int visibility = (int) data.get("visible");
            mView.findViewById(R.id.btn_recommend_video).setVisibility(visibility);
        }
    }

    /**
     * Releases any open camera first, so the previous camera is closed before a new one opens. It
     * then builds a fresh helper and loader, opens the camera, and starts face detection when the
     * user's gender code is "U".
     */
    private void createCamera() {

        CustomLog.w(TAG, hashCode() + "PREVIEW createCamera, mCameraLoader is " + (mCameraLoader == null ? "null" : "not null"));

        releaseCamera();

        mCameraHelper = new CameraHelper(getContext());
        mCameraLoader = new CameraLoader();
        mCameraLoader.setUpCamera();

        checkGenderInMyUserInfo();
    }

    /**
     * Nulling mCameraLoader also stops the detection loop, which checks this field in the handler.
     */
    private void releaseCamera() {
        if (mCameraLoader != null) {
            mCameraLoader.releaseCamera();
            mCameraLoader = null;
        }
    }

    /**
     * Logs each frame delivered to it.
     */
    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {

            Log.e("PreviewCallback", "onPreviewFrame...");

        }
    };


    /**
     * Replaces any previous GLSurfaceView with a new one at child index 0 of preview_parent, which
     * places it beneath the overlay controls. It then binds a new GPUImage to that view and opens
     * the camera. A GPUImage error shows a memory toast and calls finishAffinity on the activity.
     */
    private void createPreview() {

        RelativeLayout parentPreview = mView.findViewById(R.id.preview_parent);

        if (mCameraView != null) {
            try {
                mCameraView.setVisibility(View.GONE);
                parentPreview.removeView(mCameraView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mCameraView = new GLSurfaceView(getContext());

        // Tapping the preview closes the wizard panel, brings back the filter buttons and the
        // tabs, and lets the pager swipe again.
        mCameraView.setOnClickListener((v) -> {

            if (MainActivity.getThis() != null) {

                MainActivity.getThis().setTabVisibility(true);
                mView.findViewById(R.id.include_wizard_view).setVisibility(View.GONE);
                mView.findViewById(R.id.filter_container).setVisibility(View.VISIBLE);

                CallPagerFragment parentFragment = (CallPagerFragment) getParentFragment();
                parentFragment.setSwipeable(true);
            }
        });

        parentPreview.addView(mCameraView, 0);

        mGPUImage = new GPUImage(getContext(), error -> {

            Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY_MEMORY));

            if (MainActivity.getThis() != null) {
                MainActivity.getThis().finishAffinity();
            }
        });
        mGPUImage.setGLSurfaceView(mCameraView);

        createCamera();
    }

    /**
     * Pausing only releases the camera; the GL view and GPUImage stay in place for the next
     * createCamera.
     */
    private void pausePreview() {
        releaseCamera();
    }

    /**
     * Cancelling a pending PAUSE_PREVIEW first keeps a delayed pause from closing the camera that
     * is opened here. The saved filter and sticker are applied again after the camera is created.
     */
    private void resumePreview() {
        mHandler.removeMessages(PAUSE_PREVIEW);

        createCamera();
        setLastFilter();
        setLastFaceStickerType();

        updateTokenView();
    }

    /**
     * Latest gender reported by the face-detected callback; it is assigned directly from that
     * callback, not through the handler.
     */
    Gender genderAWS = null;

    /**
     * Starts automatic face detection only when the user's gender code equals "U", ignoring case;
     * for any other code the loop is never entered.
     */
    private void checkGenderInMyUserInfo()
    {
        if ( ArgoConstants.MY_USER_INFO != null
                && "U".equalsIgnoreCase(ArgoConstants.MY_USER_INFO.getGenderCode()))
        {
            //Start Preview Detection
            detectFaceUpdate();
        }
    }

    /**
     * Cancels any queued retry, then registers a frame listener on mGPUImage. A delivered bitmap
     * goes to a new background thread for the Google Vision check; on success the same bitmap is
     * sent to Rekognition, whose result is posted as UPDATE_USER_INFO_TO_SERVER. Each failure path
     * reschedules PROCESS_DETECT_FACE: after 1000 ms for a null bitmap, a missing GPUImage, a
     * Vision failure or an exception, and at once for a Rekognition error.
     */
    private void detectFaceUpdate() {

        mHandler.removeMessages(PROCESS_DETECT_FACE);

        try {
            if (mGPUImage != null) {
                mGPUImage.addFrameListener(bitmap -> {
                    if (bitmap != null) {
                        new Thread(() -> GoogleVisionFace.detectFace(getContext(), bitmap, new Utils.ActionCallback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                Log.i(TAG, "PreviewFragment detectFace: onSuccess");
                                AwsRekognition.awsFace(bitmap, new AwsRekognition.FaceCallback() {
                                    @Override
                                    public void faceDetected(FaceDetail faceDetail) {

                                        Log.i(TAG, "PreviewFragment AwsRekognition: faceDetected : "
                                                + faceDetail.getAgeRange().toString()
                                                + ", " + faceDetail.getGender().toString());

                                        AgeRange ageRange = faceDetail.getAgeRange();
                                        Gender gender = faceDetail.getGender();

                                        // The message below carries the midpoint age with integer
                                        // division: a range of 21 to 28 gives 21 + 7 / 2 = 24, and
                                        // 20 to 30 gives 25.
                                        genderAWS = gender;

                                        // 나이 범위의 중간값을 arg1으로 전달
                                        mHandler.sendMessage(Message.obtain(mHandler,
                                                UPDATE_USER_INFO_TO_SERVER,
                                                ageRange.getLow() + (ageRange.getHigh() - ageRange.getLow()) / 2, 0,
                                                gender.getValue()));
                                    }

                                    @Override
                                    public void faceError(String error) {
                                        Log.i(TAG, "PreviewFragment AwsRekognition: faceError : " + error);

                                        mHandler.sendEmptyMessage(PROCESS_DETECT_FACE);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Error error) {
                                Log.i(TAG, "PreviewFragment detectFace: onFailure : " + (error != null ? error.toString() : error));
                                mHandler.sendEmptyMessageDelayed(PROCESS_DETECT_FACE, DELAY_DETECT_FACE);
                            }
                        })).start();
                    } else {

                        Log.i(TAG, "bitmap is null, detect restart");
                        mHandler.sendEmptyMessageDelayed(PROCESS_DETECT_FACE, DELAY_DETECT_FACE);
                    }
                });
            } else {

                Log.i(TAG, "mGPUImage is null, detect restart");
                mHandler.sendEmptyMessageDelayed(PROCESS_DETECT_FACE, DELAY_DETECT_FACE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendEmptyMessageDelayed(PROCESS_DETECT_FACE, DELAY_DETECT_FACE);
        }
    }

    /**
     * 본인 프로필 이미지를 최신화 한다.
     */
    private void setProfileImage(Bitmap bitmap)
    {
        // Sets the header avatar directly from a bitmap, without going through Glide.
        RadiusImageView profileImageView = mView.findViewById(R.id.preview_profile_img);
        profileImageView.setImageBitmap(bitmap);
    }

    /**
     * Converts the detected gender value and age into a gender code and a birth year through
     * Utils, then sends both to the server. On success only the gender code is copied into
     * MY_USER_INFO and the local database. A failure goes to CallbackHandler's default handling
     * after logging.
     */
    private void updateUserInfo(String genderCode, int age) {

        final String verifyGenderCode = Utils.generateGenderCode(genderCode);
        final int verifyBirthYear = Utils.generateBirthYear(age);

        CustomLog.d(TAG, "updateGenderCode : " + genderCode + ":" + verifyGenderCode + ", " + age + ":" + verifyBirthYear);

        final RequestParams params = new RequestParams();
        params.put("genderCode", verifyGenderCode);
        params.put("birthYear", verifyBirthYear);

        ApiHelper.getInstance().updateUserInfo(params, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                CustomLog.d(TAG, "updateGenderCode success.");

                ArgoConstants.MY_USER_INFO.setGenderCode(verifyGenderCode);
                DBHelper dbHelper = DBHelper.getInstance();
                dbHelper.updateUser(ArgoConstants.MY_CALL_NUMBER, ArgoConstants.MY_USER_INFO);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                CustomLog.d(TAG, "updateGenderCode failure.");
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    /**
     * Posted to the handler so it can be called from network callbacks. It reads the remaining
     * gems from preferences, shows a stored -1 as 0, and formats the count with
     * numberToDecimalFormat.
     */
    private void updateTokenView() {

        mHandler.post(() -> {
            int tokenCount = Utils.getSharedPrefInt(getString(R.string.pref_remain_token));
            if (tokenCount == -1) {
                tokenCount = 0;
            }

            String savedTokenVal = Utils.numberToDecimalFormat(tokenCount);

            TextView textView = mView.findViewById(R.id.menu_token_count);
            textView.setText(savedTokenVal);
        });
    }

    /**
     * Spends gems for the given usage code. The response is a JSON array, and only its first
     * object is read, for "result" and, with "P003", also "tokenBalances" and "expiryDateGMT".
     * HTTP 402 shows a toast saying more gems are needed.
     */
    private void useToken(String code) {

        final RequestParams params = new RequestParams();
        params.add("whereUseCode", code);

        ApiHelper.getInstance().useToken(params, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // An empty body is ignored, so the lock state and the balance stay as they were.
                if (responseBody == null || responseBody.length == 0) {
                    return;
                }

                final String result = new String(responseBody);
                try {
                    CustomLog.d(TAG, PreviewFragment.this.hashCode() + " useToken : " + code + " , " + statusCode + " , " + result);
                    JSONArray jArray = new JSONArray(result);
                    String filter = jArray.getJSONObject(0).getString("result");

                    // For "P003" the balance is saved unless the result is "PAYMENT_ALREADY". In
                    // both cases the country lock is cleared in DataCash, the region dialog is
                    // unlocked, the expiry date is saved and the region icon is selected. Other
                    // codes go no further than the log line.
                    if ("P003".equals(code)) {

                        if (!filter.equals("PAYMENT_ALREADY")) {
                            final int savedTokenBalances = jArray.getJSONObject(0).getInt("tokenBalances");

                            Utils.putSharedPrefInt(getString(R.string.pref_remain_token), savedTokenBalances);
                            updateTokenView(); // 토큰 개수 최신화
                        }

                        DataCash.getInstance().put(DataCashKeys.CASH_KEY_COUNTRY_LOCK, false);

                        String expiryDateGMT = jArray.getJSONObject(0).getString("expiryDateGMT");

                        regionFilterDialog.changeLockState(false);
                        Utils.putSharedPrefString(getString(R.string.pref_country_expiry_date), expiryDateGMT);
                        mView.findViewById(R.id.btn_region_filter).setSelected(true); // 아이콘 활성화
                    }
                } catch (Exception e) {
                    // Parse errors, including a missing key, are printed; any steps that ran
                    // before the failure stay applied.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                super.onFailure(statusCode, headers, responseBody, error);

                CustomLog.e(TAG, PreviewFragment.this.hashCode() + " useToken, " + statusCode);

                if (statusCode == 402) {
                    Utils.showSimpleToast(PreviewFragment.this.getContext(), getString(R.string.LN_CASH_NEED_OTHER, getString(R.string.LN_GEM)));
                }
            }
        });
    }

    /**
     * Rebuilds regionFilterList from the "FilterInfo" preference, a JSON array of objects with
     * regionName and regionId. The first three entries (indexes 0 to 2) are never locked. Later
     * entries are locked unless DataCash holds a false CASH_KEY_COUNTRY_LOCK, which useToken sets
     * after payment. Example: with five regions and no cached lock value, entries 3 and 4 are
     * locked.
     */
    private void makeRegionItem() {
        // 지역 필터 옵션 세팅
        regionFilterList = new ArrayList<>();

        // 지역 필터 다이얼로그 아이템 세팅
        try {
            String filterListStr = Utils.getSharedPrefString("FilterInfo");
            if (filterListStr != null) {

                boolean countryFilterLock = true;
                if (DataCash.getInstance().isDataInserted(DataCashKeys.CASH_KEY_COUNTRY_LOCK)) {
                    countryFilterLock = (boolean) DataCash.getInstance().get(DataCashKeys.CASH_KEY_COUNTRY_LOCK);
                }

                boolean countryFilterLimit = Utils.getSharedPrefBoolean("countryFilterCharge", false);

                JSONArray jArray = new JSONArray(filterListStr);
                CustomRadioItem countryItem;
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject regionObj = jArray.getJSONObject(i);

                    String regionName = regionObj.getString("regionName");
                    String regionId = regionObj.getString("regionId");

                    // 앞의 세 항목은 잠금 없이 노출
                    if (i > 2) {
                        countryItem = new CustomRadioItem(regionName, regionId, countryFilterLock);
                    } else {
                        countryItem = new CustomRadioItem(regionName, regionId, false);
                    }

                    regionFilterList.add(countryItem);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The dialog is created only for a non-empty list; with an empty list, a dialog left from
        // an earlier call is kept.
        if (regionFilterList.size() > 0) {
            // 다이얼로그 초기화
            regionFilterDialog = new RegionFilterDialog(getActivity(), regionFilterList, regionFilterListener);
            regionFilterDialog.setCancelable(false);
            regionFilterDialog.setTitleText(getString(R.string.LN_CALL_REGION_FILTER));
            regionFilterDialog.setConfirmText(getString(R.string.LN_CONFIRM));
        }
    }

    /**
     * 필터정보를 상위 콜프레그먼트로 전달한다.
     */
    private void setFilter() {
        // Sends the three current filter values to the parent as SET_FILTER; the parent must be a
        // CallPagerFragment, since it is cast and called without a null check.
        CallPagerFragment parentFragment = (CallPagerFragment) getParentFragment();

        HashMap<String, Object> data = new HashMap<>();
        data.put("filterGender", mFilterGender);
        data.put("filterRegion", mFilterRegion);
        data.put("filterAge", mFilterAge);

        parentFragment.onMessage(FragmentMessage.SET_FILTER, data);
    }

    /**
     * 위자드 관련 메소드
     **/
    private void setLastFilter() {

        // A stored name that is not a FilterType constant falls back to NONE. A missing key makes
        // DefaultFilterType both used and stored, so the default is written once on the first run.
        // The chosen filter is then built and applied.
        lastFilterType = ItemContentManager.FilterType.NONE;

        if (Utils.containSharedPrefKey("lastFilterType")) {

            try {
                lastFilterType = ItemContentManager.FilterType.valueOf(Utils.getSharedPrefString("lastFilterType", ItemContentManager.DefaultFilterType.name()));
            } catch (Exception e) {
                lastFilterType = ItemContentManager.FilterType.NONE;
            }
        } else {
            CustomLog.d(TAG + hashCode(), "setLastFilter Default : " + ItemContentManager.DefaultFilterType.name());

            lastFilterType = ItemContentManager.DefaultFilterType;

            Utils.putSharedPrefString("lastFilterType", ItemContentManager.DefaultFilterType.name());
        }

        switchFilterTo(GPUImageFilterTools.createFilterForType(getContext(), lastFilterType));
    }

    /**
     * Follows the same restore rules for face stickers; the enum is turned into a sticker name by
     * ItemContentManager and handed to GPUImageRenderer's static setFaceSticker.
     */
    private void setLastFaceStickerType() {

        lastFaceStickerType = ItemContentManager.FaceStickerType.NONE;
        if (Utils.containSharedPrefKey("lastFaceStickerType")) {

            try {
                lastFaceStickerType = ItemContentManager.FaceStickerType.valueOf(Utils.getSharedPrefString("lastFaceStickerType", ItemContentManager.FaceStickerType.NONE.name()));
            } catch (Exception e) {
                lastFaceStickerType = ItemContentManager.FaceStickerType.NONE;
            }
        } else {
            CustomLog.d(TAG + hashCode(), "setLastFaceSticker Default : " + ItemContentManager.DefaultFaceStickerType.name());

            lastFaceStickerType = ItemContentManager.DefaultFaceStickerType;

            Utils.putSharedPrefString("lastFaceStickerType", ItemContentManager.DefaultFaceStickerType.name());
        }

        GPUImageRenderer.setFaceSticker(ItemContentManager.getInstance().convertFaceStickerTypeToName(lastFaceStickerType));
    }

    /**
     * A null filter is ignored and the current one stays; otherwise it becomes the GPUImage
     * filter, and a new adjuster wraps it.
     */
    private void switchFilterTo(final GPUImageFilter filter) {

        if (filter != null) {

            mFilter = filter;

            mGPUImage.setFilter(mFilter);

            mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(mFilter);
        }
    }

    private void initWizardView() {

        wizardDraweeView = mView.findViewById(R.id.call_content_view);

        // Worked example: a screen 1080 px wide gives 270 px cells, and the grid below is set to
        // 540 px, two rows of four cells.
        wizardCellWidth = getContext().getResources().getDisplayMetrics().widthPixels / 4;
        wizardCellHeight = wizardCellWidth;

        wizardRecyclerView = mView.findViewById(R.id.test_wizard_view);
        wizardRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));

        ((RelativeLayout.LayoutParams) wizardRecyclerView.getLayoutParams()).height = wizardCellHeight * 2;
        mView.findViewById(R.id.btn_wizard).setVisibility(View.VISIBLE);
        // Opens the filter grid: it hides the activity tabs, shows the filter and emoticon tab bar
        // unless isGuroja is set, rebuilds the filter adapter, highlights the saved filter and
        // blocks pager swipes. A tap on the preview re-enables swipes. Exceptions are printed, and
        // the panel stays in whatever state it had reached.
        mView.findViewById(R.id.btn_wizard).setOnClickListener(v -> {

            try {

                MainActivity.getThis().setTabVisibility(false);

                if (!ArgoConstants.isGuroja) {
                    mView.findViewById(R.id.wizard_tab_view).setVisibility(View.VISIBLE);
                }

                lastFilterType = ItemContentManager.FilterType.NONE;

                if (Utils.containSharedPrefKey("lastFilterType")) {

                    try {
                        lastFilterType = ItemContentManager.FilterType.valueOf(Utils.getSharedPrefString("lastFilterType", ItemContentManager.DefaultFilterType.name()));
                    } catch (Exception e) {
                        lastFilterType = ItemContentManager.FilterType.NONE;
                    }
                }

                WizardTabAdapter adapter = createFilterTab();
                if (adapter != null) {
                    wizardRecyclerView.swapAdapter(adapter, false);
                    wizardRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
                    adapter.notifyDataSetChanged();
                }

                ((WizardTabAdapter) wizardRecyclerView.getAdapter()).setSelectedPositionByFilterType(lastFilterType);

                wizardRecyclerView.getAdapter().notifyDataSetChanged();
                mView.findViewById(R.id.include_wizard_view).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.filter_container).setVisibility(View.INVISIBLE);

                CallPagerFragment parentFragment = (CallPagerFragment) getParentFragment();
                parentFragment.setSwipeable(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        mView.findViewById(R.id.btn_sticker).setVisibility(View.VISIBLE);
        // Does the same for face stickers, but with isGuroja false it hides the tab bar;
        // setTabDefault has already hidden it when isGuroja is true, so the tab bar is hidden
        // either way.
        mView.findViewById(R.id.btn_sticker).setOnClickListener(v -> {

            try {

                MainActivity.getThis().setTabVisibility(false);

                if(!ArgoConstants.isGuroja)
                {
                    mView.findViewById(R.id.wizard_tab_view).setVisibility(View.GONE);
                }

                lastFaceStickerType = ItemContentManager.FaceStickerType.NONE;

                if (Utils.containSharedPrefKey("lastFaceStickerType")) {

                    try {
                        lastFaceStickerType = ItemContentManager.FaceStickerType.valueOf(Utils.getSharedPrefString("lastFaceStickerType", ItemContentManager.FaceStickerType.NONE.name()));
                    } catch (Exception e) {
                        lastFaceStickerType = ItemContentManager.FaceStickerType.NONE;
                    }
                }

                // Clearing the adapter first leaves the grid empty when createFaceStickerTab
                // returns null.
                wizardRecyclerView.setAdapter(null);
                WizardTabAdapter adapter = createFaceStickerTab();
                if (adapter != null) {
                    wizardRecyclerView.swapAdapter(adapter, false);
                    wizardRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
                    adapter.notifyDataSetChanged();
                }

                ((WizardTabAdapter) wizardRecyclerView.getAdapter()).setSelectedPositionByFaceStickerType(lastFaceStickerType);

                wizardRecyclerView.getAdapter().notifyDataSetChanged();
                mView.findViewById(R.id.include_wizard_view).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.filter_container).setVisibility(View.INVISIBLE);

                CallPagerFragment parentFragment = (CallPagerFragment) getParentFragment();
                parentFragment.setSwipeable(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // These two tabs switch the grid between filters and emoticons; the overlay and sticker
        // tabs are only deselected by setTabSelected and get no listener here.
        mView.findViewById(R.id.filter_tab).setOnClickListener(v -> onClickFilterTab());
        mView.findViewById(R.id.emotion_tab).setOnClickListener(v -> onClickEmotionTab());

        // Applies the saved filter and sticker right away, then selects the filter tab and loads
        // its grid.
        setLastFilter();
        setLastFaceStickerType();

        setTabDefault();
    }

    /**
     * Hides the tab bar when isGuroja is set, selects the filter tab and fills the grid with
     * filters.
     */
    private void setTabDefault() {

        if(ArgoConstants.isGuroja)
        {
            mView.findViewById(R.id.wizard_tab_view).setVisibility(View.GONE);
        }

        setTabSelected(R.id.filter_tab);

        onClickFilterTab();

        createFaceStickerTab();
    }

    /**
     * Clears all five tab buttons and then selects only tabViewId, so exactly one of them shows as
     * selected.
     */
    private void setTabSelected(int tabViewId) {
        mView.findViewById(R.id.filter_tab).setSelected(false);
        mView.findViewById(R.id.emotion_tab).setSelected(false);
        mView.findViewById(R.id.overlay_tab).setSelected(false);
        mView.findViewById(R.id.loop_sticker_tab).setSelected(false);
        mView.findViewById(R.id.once_sticker_tab).setSelected(false);
        mView.findViewById(tabViewId).setSelected(true);
    }

    /**
     * Replaces the grid with filter items; when there are no filters the grid stays empty, because
     * the adapter is cleared first.
     */
    private void onClickFilterTab() {

        setTabSelected(R.id.filter_tab);

        wizardRecyclerView.setAdapter(null);
        WizardTabAdapter adapter = createFilterTab();
        if (adapter != null) {
            wizardRecyclerView.swapAdapter(adapter, false);
            wizardRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the grid with emoticons; when no thumbnail is present yet, the grid stays empty.
     */
    private void onClickEmotionTab() {

        setTabSelected(R.id.emotion_tab);

        wizardRecyclerView.setAdapter(null);
        WizardTabAdapter adapter = createEmoticonTab();
        if (adapter != null) {
            wizardRecyclerView.swapAdapter(adapter, false);
            wizardRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only emoticons whose thumbnails exist locally are shown; the rest are sorted into
     * downloadList. Returns null when no thumbnail is present.
     */
    private WizardTabAdapter createEmoticonTab() {

        final ArrayList<FilterItemElement> itemList = DBHelper.getInstance().getFilterItemElementList("EMOTICON");
        final ArrayList<FilterItemElement> verifyList = new ArrayList<>();
        final ArrayList<FilterItemElement> downloadList = new ArrayList<>();

        for (FilterItemElement element : itemList) {

            final String itemId = element.getItemId();

            // 썸네일이 없으면 다운로드 대기 리스트로 분류
            if (ItemContentManager.getInstance().findThumbnail("EMOTICON", itemId)) {

                verifyList.add(element);
            } else {
                downloadList.add(element);
            }
        }

        if (verifyList.isEmpty()) {
            return null;
        }

        final String baseDir = ItemContentManager.EMOTICON_DIR;

        final WizardTabAdapter.Builder builder = new WizardTabAdapter.Builder(getContext());

        builder.setContentList(verifyList)
                .setBaseDir(baseDir)
                .setContentType("EMOTICON")
                .setWidth(wizardCellWidth)
                .setHeight(wizardCellHeight)
                .setOnItemClickListener(new WizardTabAdapter.OnItemClickListener() {
                    @Override
                    public void onDownloadRequest(View v, int pos, String path) {
                        CustomLog.v("WIZARD_TEST", pos + " , " + path);
                    }

                    @Override
                    public void onItemSelected(View v, int pos, String path) {

                        // The full animation sits next to the grid item as path + ".webp". If it
                        // exists it plays at once and swipes are re-enabled; otherwise the last
                        // path segment is downloaded and played when the download finishes.
                        // Example: "<dir>/item7" plays "<dir>/item7.webp" or downloads "item7".
                        // Either way the wizard panel closes.
                        final String content = path + ".webp";

                        CustomLog.v(TAG, "content : " + content);

                        if (new File(content).exists()) {

                            Message message = new Message();
                            message.what = WIZARD_ANIMATION_START;
                            message.obj = content;
                            message.arg1 = 0;
                            mHandler.sendMessage(message);

                            CallPagerFragment parentFragment = (CallPagerFragment) getParentFragment();
                            parentFragment.setSwipeable(true);
                        } else {
                            final String contentType = path.substring(path.lastIndexOf(File.separator) + 1);
                            downloadEmoticonItem(contentType);
                        }

                        mView.findViewById(R.id.include_wizard_view).setVisibility(View.GONE);
                        mView.findViewById(R.id.filter_container).setVisibility(View.VISIBLE);
                    }
                });
        return builder.create();
    }

    /**
     * Returns null for an empty filter list; the callers then skip installing a new adapter.
     */
    private WizardTabAdapter createFilterTab() {

        final ArrayList<FilterItemElement> itemList = ItemContentManager.getInstance().getFilterList();

        if (itemList.size() == 0) {
            return null;
        }

        final String baseDir = ItemContentManager.FILTER_DIR;

        final WizardTabAdapter.Builder builder = new WizardTabAdapter.Builder(getContext());

        builder.setContentList(itemList)
                .setBaseDir(baseDir)
                .setContentType("FILTER")
                .setWidth(wizardCellWidth)
                .setHeight(wizardCellHeight)
                .setOnItemClickListener(new WizardTabAdapter.OnItemClickListener() {
                    @Override
                    public void onDownloadRequest(View v, int pos, String path) {

                    }

                    @Override
                    public synchronized void onItemSelected(View v, int pos, String path) {

                        // The title is the last path segment, so "<dir>/item7" gives "item7",
                        // which ItemContentManager maps to a FilterType. Tapping the current
                        // filter does nothing, and an unmatched title throws NullPointerException.
                        // The choice is saved to "lastFilterType" before the filter is swapped, so
                        // setLastFilter restores it on the next resume.
                        final String filterTitle = path.substring(path.lastIndexOf(File.separator) + 1);

                        ItemContentManager.FilterType filterType = ItemContentManager.getInstance().getFilterTitle(filterTitle);

                        if (lastFilterType == filterType) {
                            return;
                        }

                        if (filterType == null) {
                            throw new NullPointerException();
                        }

                        CustomLog.v(TAG, "filter : " + filterType.name());

                        wizardRecyclerView.getAdapter().notifyDataSetChanged();

                        lastFilterType = filterType;
                        Utils.putSharedPrefString("lastFilterType", filterType.name());

                        GPUImageFilter newFilter = GPUImageFilterTools.createFilterForType(getContext(), filterType);

                        switchFilterTo(newFilter);
                    }
                });
        return builder.create();
    }

    private WizardTabAdapter createFaceStickerTab() {

        final ArrayList<FilterItemElement> itemList = ItemContentManager.getInstance().getFaceStickerList();

        if (itemList.size() == 0) {
            return null;
        }

        final String baseDir = ItemContentManager.FACE_STICKER_DIR;

        final WizardTabAdapter.Builder builder = new WizardTabAdapter.Builder(getContext());

        builder.setContentList(itemList)
                .setBaseDir(baseDir)
                .setContentType("FACE_STICKER")
                .setWidth(wizardCellWidth)
                .setHeight(wizardCellHeight)
                .setOnItemClickListener(new WizardTabAdapter.OnItemClickListener() {
                    @Override
                    public void onDownloadRequest(View v, int pos, String path) {

                    }

                    @Override
                    public synchronized void onItemSelected(View v, int pos, String path) {

                        // Follows the same selection rules as the filter grid; the enum name is
                        // what gets saved, while the raw title string is what the renderer
                        // receives.
                        final String stickerTitle = path.substring(path.lastIndexOf(File.separator) + 1);

                        ItemContentManager.FaceStickerType faceStickerType = ItemContentManager.getInstance().getFaceStickerTitle(stickerTitle);

                        if (lastFaceStickerType == faceStickerType) {
                            return;
                        }

                        if (faceStickerType == null) {
                            throw new NullPointerException();
                        }

                        CustomLog.v(TAG, "faceSticker : " + faceStickerType.name());

                        wizardRecyclerView.getAdapter().notifyDataSetChanged();

                        lastFaceStickerType = faceStickerType;
                        Utils.putSharedPrefString("lastFaceStickerType", faceStickerType.name());

                        GPUImageRenderer.setFaceSticker(stickerTitle);
                    }
                });
        return builder.create();
    }

    /**
     * Cancels any pending ANIMATION_STOP so an earlier timer cannot hide this animation. It sets a
     * top margin of 100 dp, converted by Utils.getDp, on the drawee's parent, then loads the file
     * through a new Fresco controller that reuses the old one.
     */
    private void showWizard(String content) {

        mHandler.removeMessages(ANIMATION_STOP);

        Uri contentUri = FrescoUtil.getFrescoUriFromFile(content);

        BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);

                CustomLog.d(TAG + PreviewFragment.this.hashCode(), "showWizard onFinalImageSet");


                // Once the image is set, reflection on AbstractAnimatedDrawable sets its loop
                // count to 2 and reads its duration, the view slides up, and ANIMATION_STOP is
                // scheduled after two durations: a 1500 ms animation is hidden at 3000 ms. If
                // reflection fails, the error is logged and no stop is scheduled.
                if (animatable != null) {

                    try {
                        Field loopCount = AbstractAnimatedDrawable.class.getDeclaredField("mLoopCount");
                        loopCount.setAccessible(true);
                        loopCount.set(animatable, 2);

                        Field durationField = AbstractAnimatedDrawable.class.getDeclaredField("mDurationMs");
                        durationField.setAccessible(true);

                        int duration = durationField.getInt(animatable);

                        CustomLog.d(TAG + PreviewFragment.this.hashCode(), "webp duration : " + durationField.getName() + " , " + duration);

                        Animation slideUpAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_slide_down_to_up);

                        wizardDraweeView.startAnimation(slideUpAnimation);
                        animatable.start();

                        // 두 번 재생 후 애니메이션 정지
                        mHandler.sendEmptyMessageDelayed(ANIMATION_STOP, duration * 2);
                    } catch (Exception e) {
                        e.printStackTrace();
                        CustomLog.d(TAG + PreviewFragment.this.hashCode(), "ani e : " + e.toString());
                    }
                }
            }

            @Override
            public void onRelease(String id) {
                super.onRelease(id);

                CustomLog.d(TAG + PreviewFragment.this.hashCode(), "showWizard onRelease");
            }
        };

        int dp = Utils.getDp(100, getResources().getDisplayMetrics().density);
        RelativeLayout layout = (RelativeLayout) wizardDraweeView.getParent();
        RelativeLayout.LayoutParams parentLayoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        parentLayoutParams.setMargins(0, dp, 0, 0);
        layout.setLayoutParams(parentLayoutParams);

        AbstractDraweeController controller = ((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder()
                .setUri(contentUri)
                .setAutoPlayAnimations(true)
                .setOldController(wizardDraweeView.getController()))
                .setControllerListener(listener)
                .build();

        wizardDraweeView.setController(controller);
        wizardDraweeView.setVisibility(View.VISIBLE);
    }

    private void downloadEmoticonItem(String contentType) {

        // Names the downloaded file from the Content-Disposition header: the text after the last
        // "filename=", with quotes and semicolons removed, reduced to its final path element. For
        // example, filename="a/b.webp" becomes b.webp. The file is saved under
        // EMOTICON_DIR/CONTENT, and its path is posted as WIZARD_ANIMATION_START. When no such
        // header is present, output stays null.
        ApiHelper.getInstance().downloadOriginalItemFile("EMOTICON", contentType, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String output = null;

                for (Header header : headers) {
                    if (header.getName().equals("Content-Disposition")) {
                        final String val = header.getValue();
                        final String filenameKey = "filename=";
                        output = fileNameOnly(val.substring(val.lastIndexOf(filenameKey) + filenameKey.length()).replace("\"", "").replace(";", ""));

                        CustomLog.v(TAG, "val : " + val + " file Name : " + output);
                    }
                }

                final String dirPath = ItemContentManager.EMOTICON_DIR + File.separator + "CONTENT";
                Utils.createDirectoryAndSaveFile(responseBody, dirPath, output);

                final String filePath = dirPath + File.separator + output;

                Message message = new Message();
                message.what = WIZARD_ANIMATION_START;
                message.obj = filePath;
                message.arg1 = 0;
                mHandler.sendMessage(message);

                CallPagerFragment parentFragment = (CallPagerFragment) getParentFragment();
                parentFragment.setSwipeable(true);
            }
        });
    }

    /**
     * Keeps only the last path element of name, so "../x.webp" becomes "x.webp"; null input, an
     * empty result, "." and ".." all return null.
     */
    private static String fileNameOnly(String name) {
        if (name == null) {
            return null;
        }
        String base = new File(name).getName();
        if (base.isEmpty() || ".".equals(base) || "..".equals(base)) {
            return null;
        }
        return base;
    }

    /**
     * Wires the search overlay: the search button shows it and fills the deck, and the back button
     * hides it. The gem label is filled once from preferences, and the deck accepts only LEFT
     * flings and reports them to this fragment.
     */
    private void initProfileSearch() {

        mView.findViewById(R.id.btn_profile_search).setOnClickListener((v) -> {
            showProfileSearch();
            getProfileSearchList();
        });

        mProfileSearchLayout = mView.findViewById(R.id.preview_profile_search);
        mProfileSearchGroup = new ProfileSearchViewGroup(mView);

        mProfileSearchGroup.mBackBtn.setOnClickListener((v) -> hideProfileSearch());

        int tokenCount = Utils.getSharedPrefInt(getString(R.string.pref_remain_token));

        String savedTokenVal = Utils.numberToDecimalFormat(tokenCount);

        mProfileSearchGroup.mTokenCountTv.setText(savedTokenVal);

        ArrayList<ProfileSearchItem> profileSearchItemList = new ArrayList<>();
        mProfileSearchAdapter = new ProfileSearchAdapter(getContext(), profileSearchItemList);

        mProfileSearchGroup.mDeckView.setAdapter(mProfileSearchAdapter);
        FlingChief.Direction dir[] = new FlingChief.Direction[1];
        dir[0] = FlingChief.Direction.LEFT;
        mProfileSearchGroup.mDeckView.setDirections(dir);

        mProfileSearchGroup.mDeckView.setProximityListener(this);
        mProfileSearchGroup.mDeckView.setActionsListener(this);
    }

    /**
     * Shows the overlay, blocks pager swipes, hides the activity tabs and switches the status bar
     * color. Nothing here pauses the camera; onResumeFragment pauses it while the overlay is
     * visible.
     */
    private void showProfileSearch() {
        // 프로필 검색창 매니징
        mProfileSearchLayout.setVisibility(View.VISIBLE);

        // 프로필 검색창 표시시 스와이프를 차단한다.
        CallPagerFragment parentFragment = (CallPagerFragment) getParentFragment();
        if (parentFragment != null) {
            // 스와이프 차단.
            parentFragment.setSwipeable(false);
        }

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setTabVisibility(false);
            activity.setStatusBarColor(getResources().getColor(R.color.statusbar_color_1));
        }
    }

    /**
     * Reopens the camera before hiding the overlay, then restores swipes, the tabs and the default
     * status bar color.
     */
    private void hideProfileSearch() {

        // 프리뷰 활성화
        resumePreview();

        // 프로필 검색창 매니징
        mProfileSearchLayout.setVisibility(View.GONE);

        // 프로필 검색창 표시시 셋스와이핑 차단을 위해 해제 한다.
        CallPagerFragment parentFragment = (CallPagerFragment) getParentFragment();
        if (parentFragment != null) {
            // 스와이프 해제.
            parentFragment.setSwipeable(true);
        }

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setTabVisibility(true);
            activity.setStatusBarColor(getResources().getColor(R.color.statusbar_color_2));
        }
    }

    /**
     * Clears the adapter and fills the deck with five entries built from the user's own thumbnail
     * and name plus a numeric suffix. mProfileList is appended to rather than cleared, so it grows
     * by five on each call, and the whole list goes to the adapter. Requires MY_USER_INFO.
     */
    private void getProfileSearchList() {
        // 최초 검색 진입시 목록 호출
        mProfileSearchAdapter.clear();

        byte[] myThumbnail = DBHelper.getInstance().getUserThumbImg(ArgoConstants.MY_CALL_NUMBER);

        UserInfo userInfo0 = new UserInfo();
        userInfo0.setUserName(ArgoConstants.MY_USER_INFO.getUserName() + " 1");
        mProfileList.add(new ProfileSearchItem(myThumbnail, userInfo0));

        UserInfo userInfo1 = new UserInfo();
        userInfo1.setUserName(ArgoConstants.MY_USER_INFO.getUserName() + " 22");
        mProfileList.add(new ProfileSearchItem(myThumbnail, userInfo1));

        UserInfo userInfo2 = new UserInfo();
        userInfo2.setUserName(ArgoConstants.MY_USER_INFO.getUserName() + " 333");
        mProfileList.add(new ProfileSearchItem(myThumbnail, userInfo2));

        UserInfo userInfo3 = new UserInfo();
        userInfo3.setUserName(ArgoConstants.MY_USER_INFO.getUserName() + " 4444");
        mProfileList.add(new ProfileSearchItem(myThumbnail, userInfo3));

        UserInfo userInfo4 = new UserInfo();
        userInfo4.setUserName(ArgoConstants.MY_USER_INFO.getUserName() + " 55555");
        mProfileList.add(new ProfileSearchItem(myThumbnail, userInfo4));

        mProfileSearchAdapter.setProfileList(mProfileList);
        mProfileSearchAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onReturn(View attachedView) {
        return true;
    }

    @Override
    public boolean onReturned(View attachedView) {
        return true;
    }

    @Override
    public boolean onDismiss(FlingChief.Direction direction, View attachedView) {

        CustomLog.d(TAG, "Dismiss to " + direction);
        return true;
    }

    /**
     * A dismissed card removes the first entry of mProfileList, the top card of the deck, and then
     * refreshes the adapter.
     */
    @Override
    public boolean onDismissed(View attachedView) {

        CustomLog.d(TAG, "onDismissed " + 0);

        mProfileList.remove(0);
        mProfileSearchAdapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean onTapped() {

        CustomLog.v(TAG, "Tapped");
        return true;
    }

    @Override
    public boolean onDoubleTapped() {

        CustomLog.v(TAG, "Double tapped");
        return true;
    }

    @Override
    public void onProximityUpdate(float[] proxScores, View attachedView) {
    }

    /**
     * Looks up the overlay's views once from the fragment root so that initProfileSearch can wire
     * them.
     */
    private class ProfileSearchViewGroup {
        private ViewGroup mBackBtn; // 뒤로가기 버튼
        private TextView mTokenCountTv; // 토큰 개수

        private ViewGroup mGenderFilterBtn; // 성별 필터 버튼
        private ViewGroup mRegionFilterBtn; // 지역 필터 버튼
        private RossDeckView mDeckView;
        private ViewGroup mProfileCardLayout;
        private View mLeftView;
        private View mUpView;
        private View mRightView;
        private View mDownView;

        private ImageButton mUnlimitedSearchBtn; // 무한 검색 버튼

        private ProfileSearchViewGroup(View view) {
            mBackBtn = (ViewGroup) view.findViewById(R.id.profile_search_title_back);
            mTokenCountTv = (TextView) view.findViewById(R.id.profile_search_title_token_count);

            mGenderFilterBtn = (ViewGroup) view.findViewById(R.id.profile_search_btn_gender_filter);
            mRegionFilterBtn = (ViewGroup) view.findViewById(R.id.profile_search_btn_region_filter);

            mProfileCardLayout = view.findViewById(R.id.profile_search_profile_card_layout);
            mDeckView = view.findViewById(R.id.profile_search_profile_deck);

            mUnlimitedSearchBtn = view.findViewById(R.id.profile_search_unlimited_search_btn);

            mLeftView = view.findViewById(R.id.profile_search_profile_deck_left);
            mUpView = view.findViewById(R.id.profile_search_profile_deck_up);
            mRightView = view.findViewById(R.id.profile_search_profile_deck_right);
            mDownView = view.findViewById(R.id.profile_search_profile_deck_down);
        }
    }

    // Camera Loader class
    private class CameraLoader {

        /**
         * Holds the open android.hardware.Camera for one preview session; the fragment builds a
         * whole new loader on every createCamera.
         */
        private Camera mCameraInstance;

        /**
         * Picks the device id through Camera1Enumerator, created without capture to texture, and
         * Utils.getCameraDeviceID, then opens that camera.
         */
        private void setUpCamera() {

            Camera1Enumerator cameraEnumerator = new Camera1Enumerator(false);
            final int cameraId = Utils.getCameraDeviceID(cameraEnumerator);

            setUpCamera(cameraId);
        }

        /**
         * A failed open leaves mCameraInstance null and skips configuration. Otherwise the camera
         * gets 640x480 parameters and the display rotation from CameraHelper, with horizontal
         * flipping only for a front-facing camera, all passed to GPUImage.
         */
        private void setUpCamera(final int id) {
            mCameraInstance = getCameraInstance(id);

            if (mCameraInstance != null) {
                Utils.setCameraParams(mCameraInstance, 640, 480);

                int degrees = mCameraHelper.getCameraDisplayOrientation(PreviewFragment.this.getActivity(), id);
                CameraHelper.CameraInfo2 info = new CameraHelper.CameraInfo2();
                mCameraHelper.getCameraInfo(id, info);
                boolean flipHorizontal = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;

                mGPUImage.setUpCamera(mCameraInstance, degrees, flipHorizontal, false);
            }
        }

        /**
         * Exceptions thrown while opening are printed and turned into a null return.
         */
        private Camera getCameraInstance(final int id) {
            Camera camera = null;
            try {
                CustomLog.d(TAG, "ARLAUNCH getCameraInstance " + "mCameraHelper.openCamera : " + id);
                camera = mCameraHelper.openCamera(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return camera;
        }

        /**
         * Clears the preview callback before releasing and then nulls the field, so a second call
         * does nothing.
         */
        private void releaseCamera() {

            if (mCameraInstance != null) {
                CustomLog.v(TAG, "releaseCamera");
                mCameraInstance.setPreviewCallback(null);
                mCameraInstance.release();
                mCameraInstance = null;
            }
        }

        /**
         * Toggles the shared ArgoConstants.CURRENT_CAMERA_FACING between front and back, between a
         * pause and a resume. pausePreview drops the fragment's reference to this loader, so
         * resumePreview builds and opens a new one; this instance only finishes the call.
         */
        private void switchCameraDirection() {

            pausePreview();

            if (ArgoConstants.CURRENT_CAMERA_FACING == Camera.CameraInfo.CAMERA_FACING_FRONT) {

                CustomLog.v(TAG, "switchCameraDirection : CAMERA_FACING_FRONT >>> CAMERA_FACING_BACK");
                ArgoConstants.CURRENT_CAMERA_FACING = Camera.CameraInfo.CAMERA_FACING_BACK;
            } else {
                CustomLog.v(TAG, "switchCameraDirection : CAMERA_FACING_BACK >>> CAMERA_FACING_FRONT");
                ArgoConstants.CURRENT_CAMERA_FACING = Camera.CameraInfo.CAMERA_FACING_FRONT;
            }

            resumePreview();
        }
    }
}
