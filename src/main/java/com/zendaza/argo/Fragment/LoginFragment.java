/*
 * Drives the sign-in screen: email login, email sign-up, password reset, and sign-in through
 * Facebook, Google and Kakao. On success it tells the host listener whether the account is new or
 * returning. Each path builds RequestParams and calls ApiHelper; a successful response is parsed
 * into UserInfo, written to DBHelper and shared preferences, and the account status then leads to
 * the listener callback, a pause dialog or a deny dialog. External sign-ins first ask the server
 * whether the account exists; a 404 leads to userExternalLogin, possibly after asking for gender
 * and birth year, and that step may download and upload a profile picture. Work from background
 * threads returns through a main-looper Handler whose messages are dropped once the fragment is
 * detached or destroyed.
 */
package com.zendaza.argo.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.UserApiClient;
import com.kakao.sdk.user.model.Account;
import com.kakao.sdk.user.model.User;
import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Activity.WebViewActivity;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseFragment;
import com.zendaza.argo.Base.DeviceInfo;
import com.zendaza.argo.Dialog.BirthYearSelectDialog;
import com.zendaza.argo.Dialog.CustomConfirmDialog;
import com.zendaza.argo.Dialog.InputGenderDialog;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.RxAsyncTask;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Results reach the host only through mListener, which is set by addLoginFragmentEventListener.
 * Every listener call is null-checked, so without a listener the flows run but nothing moves on
 * from this screen.
 */
public class LoginFragment extends BaseFragment {

    /**
     * Tag shared by every CustomLog and Log call in this class.
     */
    private static final String ARGO = "ARGO";

    /**
     * Inflated once in onCreateView and then reused, so a re-created view keeps the same widgets
     * and field values instead of running initComponent again.
     */
    private View mView;
    private LoginFragmentEventListener mListener;
    private InputMethodManager imm;
    private RelativeLayout mMainBoxLayout;
    /**
     * mSavedEmail is the email remembered from the previous login, read once in initComponent;
     * logging in or signing up with a different one wipes local data. myUserCallNumber is set
     * after a registration and keys the profile image stored by downloadProfileImage.
     */
    private String mSavedEmail, myUserCallNumber;

    private EditText mEmailInputView, mPasswordInputView;
    private TextView mBirthYearView;
    /**
     * Holds the last non-null reportCode from a login response. It picks the reason line in the
     * account-pause dialog and stays as it is until another response carries a code.
     */
    private String reportCode = null;

    //Facebook
    private CallbackManager mCallbackManager;
    //Google
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Message codes for mHandler. 101 carries downloaded profile bytes, or null when the download
     * failed. 102–104 carry the external-user JSON, and the code itself names the provider, which
     * userExternalLogin maps back to a type string.
     */
    private final static int PROFILE_IMAGE_DOWNLOADED = 101;
    private final static int USER_EXTERNAL_LOGIN_FACEBOOK = 102;
    private final static int USER_EXTERNAL_LOGIN_GOOGLE = 103;
    private final static int USER_EXTERNAL_LOGIN_KAKAOTALK = 104;

    /**
     * Bound to the main looper so that network and background callbacks can touch views and
     * dialogs. Messages that arrive after the fragment is detached are dropped by the isAdded
     * check.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message message)
        {
            if (!isAdded()) {
                return;
            }
            switch (message.what) {
                case PROFILE_IMAGE_DOWNLOADED:
                    byte[] profileData = (byte[])message.obj;

                    // A null payload comes from a failed download, so the user goes on as new
                    // without a picture upload.
                    if(profileData!=null) {
                        uploadProfileImg(profileData);
                    } else if(mListener!=null) {
                        mListener.onUserCheck(true);
                    }
                    break;
                case USER_EXTERNAL_LOGIN_FACEBOOK:
                case USER_EXTERNAL_LOGIN_GOOGLE:
                case USER_EXTERNAL_LOGIN_KAKAOTALK:
                    // message.what is passed on so that userExternalLogin can tell which provider
                    // produced the JSON.
                    JSONObject infoResponse = (JSONObject) message.obj;
                    userExternalLogin(infoResponse, message.what);

                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Kept as a field initializer because AndroidX accepts registerForActivityResult only before
     * the fragment is created. Any result code other than RESULT_OK, such as a closed chooser, is
     * ignored without feedback.
     */
    ActivityResultLauncher<Intent> googleSignInLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                CustomLog.d(ARGO, "구글 로그인 Result, "+result.getResultCode());
                if(result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);

                    handleGoogleSignInResult(task);
                }
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Facebook SDK delivers login results through this manager, which onActivityResult
        // feeds.
        mCallbackManager = CallbackManager.Factory.create();

        String webClientId = getString(R.string.default_web_client_id);

        // Asks for an ID token for the web client id plus the email address;
        // handleGoogleSignInResult then reads the id, email and display name from the signed-in
        // account.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webClientId)
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);

        // Only logs the signing key hashes; nothing later reads the result.
        getAppKeyHash();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates and wires the layout only the first time; later calls return the cached view as
        // it is.
        if(mView == null) {
            mView = inflater.inflate(R.layout.fragment_login, container, false);
            initComponent();
        }

        return mView;
    }

    private void initComponent()
    {
        // A touch on the root layout hides the keyboard; returning false leaves the event to
        // normal touch handling.
        imm = (InputMethodManager)getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        ((RelativeLayout)mView.findViewById(R.id.layout_fragment_login)).setOnTouchListener((view, event) -> {
            hideKeyboard();
            return false;
        });

        mMainBoxLayout = mView.findViewById(R.id.main_box_layout);
        // The email form starts hidden and becomes visible through the email join button.
        mMainBoxLayout.setVisibility(View.INVISIBLE);

        mBirthYearView = mView.findViewById(R.id.join_birth);
        mEmailInputView = mView.findViewById(R.id.login_email);
        mPasswordInputView = mView.findViewById(R.id.login_pwd);

        Switch loginSwitch = mView.findViewById(R.id.sign_switch);

        mSavedEmail = Utils.getSharedPrefString("loginEmail");
        CustomLog.d(ARGO,"email : "+mSavedEmail);
        // The stored email counts as missing when it is null, blank or the literal text "null";
        // otherwise it prefills the field and the form switches to login mode.
        if(mSavedEmail != null && !mSavedEmail.trim().equals("") && !mSavedEmail.equals("null")) {
            mEmailInputView.setText(mSavedEmail);
            arrangeMainBoxLayout(true);
            ((Switch) mView.findViewById(R.id.sign_switch)).setChecked(true);
        }

        // Switch checked means login mode and unchecked means sign-up mode.
        loginSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> arrangeMainBoxLayout(isChecked));

        mView.findViewById(R.id.btn_login).setOnClickListener(view -> {
            String email = mEmailInputView.getText().toString();
            String password = mPasswordInputView.getText().toString();
            // Login needs only email and password. checkRegistValue shows its own toast for some
            // failures, and this branch adds a general one on top.
            if(checkRegistValue(false, email,password, null, null))
            {
                // A login with an email other than the remembered one first drops all local tables
                // and preferences, so the previous account's data is not reused. The null guard
                // keeps a first login from wiping anything.
                if(mSavedEmail!=null && !mSavedEmail.equals(email)){
                    DBHelper.getInstance().dropAllTable();
                    Utils.deletePrefData();
                }
                userCheck(email,password);
            }else{
                Utils.showSimpleToast(getContext(), R.string.LN_LOGIN_INFO_CORRECT);
            }
        });

        mView.findViewById(R.id.btn_sign_up).setOnClickListener(view -> {
            String email = mEmailInputView.getText().toString();
            String password = mPasswordInputView.getText().toString();
            String bYear = mBirthYearView.getText().toString();
            String gender = getGender();

            // Sign-up also needs the email to match checkEmailForm's pattern. That check runs
            // before the combined condition, so both checks are evaluated even when one of them
            // fails.
            boolean isValidEmailForm = checkEmailForm(email);
            if(checkRegistValue(true, email,password, bYear, gender) && isValidEmailForm)
            {
                if(mSavedEmail!=null && !mSavedEmail.equals(email)){
                    DBHelper.getInstance().dropAllTable();
                    Utils.deletePrefData();
                }
                // userRegist turns the "F" from getGender into "U" before sending.
                userRegist(email,password, bYear, gender);
            }else{
                Utils.showSimpleToast(getContext(), R.string.LN_LOGIN_INFO_CORRECT);
            }
        });

        //로그인, 회원가입
        mView.findViewById(R.id.join_birth_layout).setVisibility(View.GONE);
        mView.findViewById(R.id.join_gender_view).setVisibility(View.GONE);

        // Tints the background drawable of both inputs with the primary color.
        int selectedThemeColor = getResources().getColor(R.color.colorPrimary);
        mEmailInputView.getBackground().setColorFilter(selectedThemeColor, PorterDuff.Mode.SRC_IN);
        mPasswordInputView.getBackground().setColorFilter(selectedThemeColor, PorterDuff.Mode.SRC_IN);

        // The year chosen in the dialog is written into mBirthYearView, which the sign-up button
        // then reads as bYear.
        mView.findViewById(R.id.join_birth).setOnClickListener(view -> {
            BirthYearSelectDialog dlg = new BirthYearSelectDialog(getActivity());
            dlg.setListener(selectBirthYear -> mBirthYearView.setText(selectBirthYear));
            dlg.show();
        });

        TextView emailBtnTxt = mView.findViewById(R.id.join_email_box_text);
        // Adds the underline flag to the flags already set instead of replacing them.
        emailBtnTxt.setPaintFlags(emailBtnTxt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        if(ArgoConstants.isYaja) {
            emailBtnTxt.setTextColor(getResources().getColor(R.color.text_gray));
        }

        // Shows the form and forces login mode.
        mView.findViewById(R.id.email_join_btn).setOnClickListener(view -> {
            mView.findViewById(R.id.main_box_layout).setVisibility(View.VISIBLE);
            // Called directly because setChecked does not fire the change listener when the switch
            // is already checked, so the layout would otherwise stay in whatever mode it had.
            arrangeMainBoxLayout(true);
            ((Switch)mView.findViewById(R.id.sign_switch)).setChecked(true);
        });

        mView.findViewById(R.id.find_pwd).setOnClickListener(view -> {
            String email = mEmailInputView.getText().toString();
            CustomConfirmDialog customConfirmDialog = new CustomConfirmDialog(getActivity());
            customConfirmDialog.setTitleText(getActivity().getString(R.string.LN_LOGIN_FIND_PASSWORD));

            // A reset request goes out only for non-blank text that contains "@". The dialog text
            // is chosen here and does not wait for the server's answer.
            if(!email.trim().equals("") && email.contains("@")) {
                customConfirmDialog.setContentText(getActivity().getString(R.string.LN_LOGIN_SEND_EMAIL));
                userForgotPassword(email);
            }else{
                customConfirmDialog.setContentText(getActivity().getString(R.string.LN_LOGIN_INPUT_EMAIL));
            }
            customConfirmDialog.setConfirmText(getActivity().getString(R.string.LN_CONFIRM));
            customConfirmDialog.show();
        });

        TextView ignoreNewText = mView.findViewById(R.id.ignore_new_text);
        // Wraps the label's existing text in parentheses, so "x" becomes "(x)".
        ignoreNewText.setText("("+ignoreNewText.getText().toString()+")");

        mView.findViewById(R.id.terms_text).setOnClickListener(view -> {
            // Opens the terms page in WebViewActivity through the "url" extra. The flags skip the
            // user-leave callback of the current activity and skip the transition animation.
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("url",ArgoConstants.TERMS_SERVICE_URL);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        });

        mView.findViewById(R.id.policy_text).setOnClickListener(view -> {
            // Same launch as the terms link, pointed at the privacy policy URL.
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("url",ArgoConstants.PRIVACY_POLICY_URL);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        });

        mView.findViewById(R.id.facebook_join_btn).setOnClickListener(view -> facebookLogin());
        mView.findViewById(R.id.google_join_btn).setOnClickListener(view -> googleLogin());
        mView.findViewById(R.id.kakao_join_btn).setOnClickListener(view -> kakaoLogin());
        // The Kakao button stays hidden unless the network country code is KR, which is compared
        // after upper-casing.
        mView.findViewById(R.id.kakao_join_btn).setVisibility(View.GONE);
        if(ArgoConstants.NETWORK_COUNTRY_CODE!=null && ArgoConstants.NETWORK_COUNTRY_CODE.toUpperCase().equals("KR")) {
            mView.findViewById(R.id.kakao_join_btn).setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded to the Facebook CallbackManager; without this step the
        // FacebookCallback registered in facebookLogin never fires.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void facebookLogin() {

        List<String> permissionNeeds = new ArrayList<String>();

        // When isPeach is set, user_gender is left out. This matches facebookLoginSuccess, which
        // then drops gender from the requested fields.
        permissionNeeds.add("public_profile");
        permissionNeeds.add("email");
        if(!ArgoConstants.isPeach) {
            permissionNeeds.add("user_gender");
        }

        // An existing access token skips the login dialog and goes straight to the profile
        // request.
        if ( AccessToken.getCurrentAccessToken() != null) {

            facebookLoginSuccess();

        }else {
            LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);

            // Registered after the login call; the result arrives later through onActivityResult,
            // so the callback is in place before it is needed.
            LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {

                    CustomLog.d(ARGO, "페이스북 UserId : " + loginResult.getAccessToken().getUserId());
                    CustomLog.d(ARGO, "페이스북 Value : " + loginResult.getAccessToken().toString());
                    facebookLoginSuccess();
                }

                @Override
                public void onCancel() {
                    //Facebook Login 취소 처리

                    CustomLog.d(ARGO, "페이스북 로그인 취소, 이미 로그인 되어 있으면 해당 정보로 로그인 시도");
                    // A cancel with a token still present falls back to that token's profile.
                    if (AccessToken.getCurrentAccessToken() != null) {
                        facebookLoginSuccess();
                    }
                }

                @Override
                public void onError(FacebookException e) {
                    // An error only shows a retry toast; nothing else follows.
                    Utils.showSimpleToast(getContext(), R.string.LN_RETRY);
                    CustomLog.d(ARGO, "페이스북 로그인 에러, "+e.toString());
                }
            });
        }
    }

    private void googleLogin()
    {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The chooser result returns through googleSignInLauncher, which calls
        // handleGoogleSignInResult.
        googleSignInLauncher.launch(signInIntent);
    }

    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask)
    {
        try{
            // getResult throws ApiException when sign-in failed. Every exception below is only
            // printed, so a failure leaves the screen unchanged with no message.
            GoogleSignInAccount acct = completedTask.getResult(ApiException.class);
            if(acct == null){
                return;
            }

            String id = acct.getId();
            String email = acct.getEmail();
            String displayName = acct.getDisplayName();

            // Reshapes the account into the keys the Facebook Graph response uses (id, email,
            // first_name), so checkExternalUser and userExternalLogin handle every provider alike.
            // No gender or birthday is set, so a Google account unknown to the server always
            // reaches InputGenderDialog.
            JSONObject infoResponse = new JSONObject();

            infoResponse.put("id", id);
            infoResponse.put("email", email);
            infoResponse.put("first_name", displayName);

            checkExternalUser(infoResponse, "TYPE_GOOGLE");

            // Signs the client out after the check is sent; the listener only logs.
            // checkExternalUser already holds the JSON it needs.
            mGoogleSignInClient.signOut()
                    .addOnCompleteListener(getActivity(), task -> {
                        CustomLog.d(ARGO,"mGoogleSignInClient signOut()");
                    });

        }catch (JSONException e){
            e.printStackTrace();
        }catch (ApiException e){
            e.printStackTrace();
        }catch (NullPointerException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void kakaoLogin() {
        // 카카오톡이 설치되어 있으면 카카오톡으로 로그인, 아니면 카카오계정으로 로그인
        if (UserApiClient.getInstance().isKakaoTalkLoginAvailable(getActivity())) {
            // Both branches end in requestKakaoUserInfo when a token arrives.
            kakaoTalkLogin();
        } else {
            kakaoAccountLogin();
        }
    }

    public void kakaoTalkLogin() {
        // 로그인 공통 callback 구성
        Function2<OAuthToken, Throwable, Unit> callback = new Function2<OAuthToken, Throwable, Unit>() {
            @Override
            public Unit invoke(OAuthToken oAuthToken, Throwable error) {
                if (error != null) {
                    Log.e(ARGO, "로그인 실패", error);
                    Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                }
                else if (oAuthToken != null) {
                    Log.i(ARGO, "로그인 성공");
                    requestKakaoUserInfo();
                }
                return null;
            }
        };

        // 카카오톡으로 로그인
        UserApiClient.getInstance().loginWithKakaoTalk(getActivity(), callback);
    }

    /**
     * Same callback as kakaoTalkLogin, used when the app login is not available on the device.
     */
    public void kakaoAccountLogin() {
        Function2<OAuthToken, Throwable, Unit> callback = new Function2<OAuthToken, Throwable, Unit>() {
            @Override
            public Unit invoke(OAuthToken oAuthToken, Throwable error) {
                if (error != null) {
                    Log.e(ARGO, "로그인 실패", error);
                    Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                }
                else if (oAuthToken != null) {
                    Log.i(ARGO, "로그인 성공");
                    requestKakaoUserInfo();
                }
                return null;
            }
        };

        // 카카오계정으로 로그인
        UserApiClient.getInstance().loginWithKakaoAccount(getActivity(), callback);
    }

    public void requestKakaoUserInfo() {
        // Turns the Kakao profile into the provider-neutral JSON. The "birthday" key ends up
        // holding an estimated birth year, because userExternalLogin sends it as birthYear.
        Function2<User, Throwable, Unit> meCallback = new Function2<User, Throwable, Unit>() {
            @Override
            public Unit invoke(User user, Throwable error) {
                try {
                    if (error != null) {
                        Log.e(ARGO, "사용자 정보 요청 실패", error);
                    } else {
                        System.out.println("로그인 완료");
                        Log.i(ARGO, user.toString());
                        {
                            Account kakaoAccount = user.getKakaoAccount();
                            System.out.println("사용자 계정" + kakaoAccount);

                            String userId = "";
                            String email = "";
                            String userName = "";
                            String profileUrl = "";
                            String gender = null;
                            String age = null;
                            String birthday = "";
                            String birthYear = null;

                            // A missing account or profile throws here. The generic catch only
                            // prints the error, so the login stops without any message.
                            userId = String.valueOf(user.getId());
                            email = user.getKakaoAccount().getEmail();
                            userName = user.getKakaoAccount().getProfile().getNickname();
                            profileUrl = user.getKakaoAccount().getProfile().getProfileImageUrl();
                            // An UNKNOWN age range is treated like no range, which leaves age and
                            // birthYear null.
                            if (user.getKakaoAccount().getAgeRange() != null && user.getKakaoAccount().getAgeRange() != Account.AgeRange.UNKNOWN) {
                                age = user.getKakaoAccount().getAgeRange().toString();
                            }
                            birthday = kakaoAccount.getBirthday();
                            // gender holds the enum's text form; checkExternalUser later compares
                            // it with "male" and "female" ignoring case.
                            if (kakaoAccount.getGender() != null) {
                                gender = kakaoAccount.getGender().toString();
                            }

                            // 연령대의 하한값으로 출생년도를 추정
                            if (age != null) {
                                // Reduces the range text to its lower bound: "20~29" splits on "~"
                                // into "20", and text of the form AGE_20_29 splits on "_" with
                                // element 1 giving "20". parseInt throws if neither form yields
                                // digits, and that ends the login in the catch.
                                if (age.contains("~")) {
                                    age = age.split("~")[0];
                                } else if (age.contains("_")) {
                                    age = age.split("_")[1];
                                }
                                int userAge = Integer.parseInt(age);
                                Calendar cal = Calendar.getInstance();
                                int currentYear = cal.get(Calendar.YEAR);
                                // Adds 2 to the lower bound before subtracting. A lower bound of
                                // 20 becomes 22, so for a current year Y the birth year is Y − 22.
                                userAge+=2;
                                int birthYearTmp = currentYear - userAge;
                                birthYear = Integer.toString(birthYearTmp);
                            }

                            Log.i(ARGO,"userId:" + userId);
                            Log.i(ARGO,"email:" + email);
                            Log.i(ARGO,"userName:" + userName);
                            Log.i(ARGO,"profileUrl:" + profileUrl);
                            Log.i(ARGO,"age:" + age);
                            Log.i(ARGO,"birthYear:" + birthYear);
                            Log.i(ARGO,"birthday:" + birthday);
                            Log.i(ARGO,"gender:" + gender);

                            JSONObject infoResponse = new JSONObject();

                            infoResponse.put("id", userId);
                            infoResponse.put("email", email);
                            infoResponse.put("first_name", userName);
                            infoResponse.put("profileUrl", profileUrl);
                            infoResponse.put("gender", gender);
                            // Stores birthYear under "birthday". When it is null,
                            // checkExternalUser asks for it in a dialog and userExternalLogin
                            // substitutes its default.
                            infoResponse.put("birthday", birthYear);

                            checkExternalUser(infoResponse, "TYPE_KAKAOTALK");
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }
        };
        UserApiClient.getInstance().me(meCallback);
    }

    private void arrangeMainBoxLayout(boolean isLoginMode)
    {
        // Login mode shows the find-password link and the login button. Sign-up mode shows the
        // birth-year row, the gender group and the sign-up button.
        if(isLoginMode)
        {
            mView.findViewById(R.id.find_pwd).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.join_birth_layout).setVisibility(View.GONE);
            mView.findViewById(R.id.join_gender_view).setVisibility(View.GONE);
            mView.findViewById(R.id.btn_login).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.btn_sign_up).setVisibility(View.GONE);
        }
        else
        {
            mView.findViewById(R.id.find_pwd).setVisibility(View.GONE);
            mView.findViewById(R.id.join_birth_layout).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.join_gender_view).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.btn_login).setVisibility(View.GONE);
            mView.findViewById(R.id.btn_sign_up).setVisibility(View.VISIBLE);
        }
    }

    private void facebookLoginSuccess() {
        Bundle parameters = new Bundle();

        // With isPeach the field list ends in "email,birthday"; otherwise gender is added after
        // them.
        String facebookFields = "id,first_name,picture,";
        facebookFields += (!ArgoConstants.isPeach) ? "email,birthday,gender" : "email,birthday";

        parameters.putString("fields", facebookFields);
        parameters.putString("type", "large");

        // Needs a current access token; both callers reach this only when getCurrentAccessToken is
        // non-null or a login has just succeeded.
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                AccessToken.getCurrentAccessToken().getUserId(), parameters, HttpMethod.GET,
                new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {

                if (response != null) {
                    CustomLog.d(ARGO, "facebookLoginSuccess response : " + response.getJSONObject());
                    // A Graph error can give a null JSON object, which makes checkExternalUser's
                    // first toString throw inside its try and end in a retry toast.
                    checkExternalUser(response.getJSONObject(), "TYPE_FACEBOOK");
                }
            }
        });

        request.executeAsync();
    }

    /**
     * Asks the server whether this provider account is already registered. On a hit it saves the
     * account locally and routes by status as userCheck does; on a 404 it completes gender and
     * birthday and hands the JSON to userExternalLogin through mHandler.
     */
    private void checkExternalUser(JSONObject infoResponse, String type)
    {
        RequestParams params = new RequestParams();

        String id = "";
        try {
            CustomLog.d(ARGO, "checkExternalUser : " + infoResponse.toString());
            // A missing id throws JSONException, which shows a retry toast and returns before any
            // request.
            id = infoResponse.getString("id");

            params.put("userId", id);
            // Maps the type string to registerType; any other type sends no registerType.
            if (type.equals("TYPE_FACEBOOK")) {
                params.put("registerType", "FACEBOOK");
            } else if (type.equals("TYPE_GOOGLE")) {
                params.put("registerType", "GOOGLE");
            } else if (type.equals("TYPE_KAKAOTALK")) {
                params.put("registerType", "KAKAOTALK");
            }
            params.put("appType", ArgoConstants.APP_TYPE);
            params.add("imei",DeviceInfo.getInstance().getImei());

        }catch (Exception e) {
            e.printStackTrace();
            Utils.showSimpleToast(getContext(), R.string.LN_RETRY);
            return;
        }

        ApiHelper.getInstance().externalUserCheck(params, new CallbackHandler(getContext()){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The body of a success response is an existing account, decoded with the platform
                // default charset.
                String jsonStr = new String(response);
                CustomLog.d(ARGO, "CALL : " + jsonStr);
                try
                {
                    UserInfo user = Utils.parseJsonData(jsonStr, UserInfo.class);

                    String number = user.getUserCallNumber();
                    // Upserts by call number: NOT_FOUND inserts and FOUND updates. Any other
                    // result leaves the table as it was.
                    int rs = DBHelper.getInstance().isInserted("UserTable", number);
                    if(rs == DBHelper.NOT_FOUND) {
                        DBHelper.getInstance().insertUser(user);
                    }else if(rs == DBHelper.FOUND){
                        DBHelper.getInstance().updateUser(number, user);
                    }

                    JSONObject jObj = new JSONObject(jsonStr);
                    // getString and getBoolean throw when "email" or "accountPause" is missing,
                    // which lands in the catch and shows a retry toast.
                    String email = jObj.getString("email");
                    boolean accountPause = jObj.getBoolean("accountPause");

                    if(!jObj.isNull("reportCode")){
                        reportCode = jObj.getString("reportCode");
                    }

                    Utils.putSharedPrefString("loginEmail", email);
                    Utils.putSharedPrefString("myUserCallNumber", number);
                    Utils.putSharedPrefString("birthYear", user.getBirthYear());
                    Utils.putSharedPrefString("genderCode", user.getGenderCode());
                    Utils.putSharedPrefString("countryCode", user.getCountryCode());
                    // AutoLogin is turned on before any status check, so it is saved even for
                    // paused or denied accounts.
                    Utils.putSharedPrefBoolean("AutoLogin", true);

                    ArgoConstants.setMyCallNumber(number);

                    // The static LOGIN_TYPE and the stored preference both take the provider type;
                    // uploadProfileImg reads the static value later.
                    ArgoConstants.LOGIN_TYPE = type;
                    Utils.putSharedPrefString(getActivity().getString(R.string.pref_login_type), type);

                    // Only status "USE" can proceed. Any other status goes to showLoginDenyDialog.
                    if(user.getUserStatus().equals("USE")) {
                        if (accountPause) {

                            // Posted to the main thread because it builds and shows a dialog.
                            mHandler.post(() -> {
                                if(mListener!=null)
                                    mListener.dismissLoading();

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setCancelable(false);
                                // The dialog cannot be cancelled, so confirming is the only way
                                // out, and it closes every activity in the task.
                                builder.setPositiveButton(getActivity().getString(R.string.LN_CONFIRM), (dialogInterface, i) -> getActivity().finishAffinity());

                                String reportMsg;
                                // IMPROPER_PHOTO and IMPROPER_VIDEO have their own messages. Any
                                // other non-null code falls back to the verbal-abuse message, and
                                // no code gives a single space.
                                if(reportCode != null) {
                                    switch (reportCode) {
                                        case "IMPROPER_PHOTO": reportMsg = getString(R.string.LN_MSG_IMPROPER_PHOTO); break;
                                        case "IMPROPER_VIDEO": reportMsg = getString(R.string.LN_MSG_IMPROPER_VIDEO); break;
                                        default: reportMsg = getString(R.string.LN_MSG_VERBAL_ABUSE);
                                    }
                                }else {
                                    reportMsg = " ";
                                }

                                try {
                                    String stopTimeStamp = user.getAccountPauseStopDateGMT();

                                    // The server sends the stop time as "yyyy-MM-dd HH:mm:ss" in
                                    // GMT. Appending "+0000" lets the Z pattern parse it as UTC,
                                    // and localFormatter prints it in the user's zone, so 10:00:00
                                    // UTC shows as 19:00:00 in a UTC+9 zone. A parse failure shows
                                    // the raw GMT text instead.
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
                                    Date stopDate = formatter.parse(stopTimeStamp + "+0000");


                                    SimpleDateFormat localFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    localFormatter.setTimeZone(TimeZone.getTimeZone(user.getTimezone()));

                                    builder.setMessage(getActivity().getString(R.string.LN_FRIEND_STOP_USER)+ "\n\n ( ... ~ "+localFormatter.format(stopDate)+" )\n\n : "+reportMsg);
                                }catch (Exception e) {
                                    builder.setMessage(getActivity().getString(R.string.LN_FRIEND_STOP_USER)+ "\n\n ( ... ~ "+user.getAccountPauseStopDateGMT()+" )\n\n : "+reportMsg);
                                }
                                builder.create().show();
                            });

                        }else {

                            if(mListener!=null) {
                                // false tells the host that this is a returning account.
                                mListener.onUserCheck(false);
                            }
                        }
                    }else{

                        mHandler.post(() -> showLoginDenyDialog(user));
                    }

                }catch (Exception e)
                {
                    CustomLog.d(ARGO, "CALL CATCH : " + e.toString());
                    e.printStackTrace();
                    Utils.showSimpleToast(getContext(), R.string.LN_RETRY);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                // Returns before super.onFailure when the fragment is detached, so no toast or
                // dialog needs a missing context.
                if (!isAdded()) {
                    return;
                }
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.d(ARGO, "Failure statusCode : " + statusCode);
                // 404 means the provider account is not registered yet, so registration starts
                // from the provider data.
                if(statusCode == 404)
                {
                    try {
                        // When the provider gave an id but no email, the email becomes the id
                        // followed by a provider-specific domain suffix, so registration always
                        // has one.
                        if (infoResponse.isNull("email") && !infoResponse.isNull("id")) {
                            String email = "";
                            if (type.equals("TYPE_FACEBOOK")) {
                                email = infoResponse.getString("id") + "@facebook.com";
                            } else if (type.equals("TYPE_GOOGLE")) {
                                email = infoResponse.getString("id") + "@google.com";
                            } else if (type.equals("TYPE_KAKAOTALK")) {
                                email = infoResponse.getString("id") + "@kakao.com";
                            }
                            infoResponse.put("email", email);
                        }

                        String gender = null;
                        // A missing gender or birthday is stored as null, so later isNull checks
                        // keep reporting it as absent.
                        if (infoResponse.isNull("gender")) {
                            infoResponse.put("gender", null);
                        } else {
                            gender = infoResponse.getString("gender");
                        }

                        String birthday = null;
                        if (infoResponse.isNull("birthday")) {
                            infoResponse.put("birthday", null);
                        } else {
                            birthday = infoResponse.getString("birthday");
                        }

                        // Gender counts as valid only when it is male or female in any letter
                        // case; any non-null birthday counts as valid.
                        boolean isGenderValid = false;
                        if (gender != null && (gender.equalsIgnoreCase("male") || gender.equalsIgnoreCase("female"))) {
                            isGenderValid = true;
                        }
                        boolean isBirthdayValid = (birthday != null);

                        // With both values present the JSON goes straight to the handler.
                        // Otherwise InputGenderDialog is told which of the two are already valid,
                        // so it can ask for the missing ones.
                        if (isGenderValid && isBirthdayValid) {
                            Message message = new Message();
                            if (type.equals("TYPE_FACEBOOK")) {
                                message.what = USER_EXTERNAL_LOGIN_FACEBOOK;
                            } else if (type.equals("TYPE_GOOGLE")) {
                                message.what = USER_EXTERNAL_LOGIN_GOOGLE;
                            } else if (type.equals("TYPE_KAKAOTALK")) {
                                message.what = USER_EXTERNAL_LOGIN_KAKAOTALK;
                            }
                            message.obj = infoResponse;
                            mHandler.sendMessage(message);
                        } else {
                                InputGenderDialog genderDialog = new InputGenderDialog(getActivity(), isGenderValid, isBirthdayValid);
                            // Overwrites only the values the dialog returned non-null, then sends
                            // the same provider message as the direct branch.
                            genderDialog.setListener((genderValue, birthdayValue) -> {
                                try {
                                    if (genderValue != null) {
                                        infoResponse.put("gender", genderValue);
                                    }
                                    if (birthdayValue != null) {
                                        infoResponse.put("birthday", birthdayValue);
                                    }

                                    Message message = new Message();
                                    if (type.equals("TYPE_FACEBOOK")) {
                                        message.what = USER_EXTERNAL_LOGIN_FACEBOOK;
                                    }else if (type.equals("TYPE_GOOGLE")) {
                                        message.what = USER_EXTERNAL_LOGIN_GOOGLE;
                                    }else if (type.equals("TYPE_KAKAOTALK")) {
                                        message.what = USER_EXTERNAL_LOGIN_KAKAOTALK;
                                    }
                                    message.obj = infoResponse;
                                    mHandler.sendMessage(message);
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });

                            genderDialog.show();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }else if(statusCode == 403){
                    // 403 and 500 get toasts; any other code shows nothing.
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_FRIEND_STOP_USER));
                }else if(statusCode == 500) {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY));
                }
                // Runs after every failure, including a 404 that continues into registration;
                // userExternalLogin shows loading again when it starts.
                if(mListener!=null) {
                    mListener.dismissLoading();
                }
            }
        });
    }

    private String getGender()
    {
        RadioGroup rg = mView.findViewById(R.id.join_gender_view);
        int genderId = rg.getCheckedRadioButtonId();
        // Only a checked male button gives "M". Any other state, including no selection (id -1),
        // gives "F", so the blank-gender check in checkRegistValue never fails on this path.
        if(genderId == R.id.radio_gender_male)
        {
            return "M";
        }

        return "F";
    }

    private void userCheck(String email, String pwd)
    {
        if(mListener!=null) {
            mListener.showLoading();
        }

        RequestParams params = new RequestParams();
        params.add("email",email);
        params.add("password",pwd);
        params.put("appType", ArgoConstants.APP_TYPE);
        params.add("imei",DeviceInfo.getInstance().getImei());

        ApiHelper.getInstance().userCheck(params, new CallbackHandler(getContext()){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String jsonStr = new String(response);
                CustomLog.d(ARGO, "CALL : " + jsonStr);
                try
                {
                    UserInfo user = Utils.parseJsonData(jsonStr, UserInfo.class);

                    String number = user.getUserCallNumber();
                    // Same upsert by call number as in checkExternalUser.
                    int rs = DBHelper.getInstance().isInserted("UserTable", number);
                    if(rs == DBHelper.NOT_FOUND) {
                        DBHelper.getInstance().insertUser(user);
                    }else if(rs == DBHelper.FOUND){
                        DBHelper.getInstance().updateUser(number, user);
                    }

                    JSONObject jObj = new JSONObject(jsonStr);
                    String email = jObj.getString("email");
                    boolean accountPause = jObj.getBoolean("accountPause");

                    if(!jObj.isNull("reportCode")){
                        reportCode = jObj.getString("reportCode");
                    }

                    Utils.putSharedPrefString("loginEmail", email);
                    Utils.putSharedPrefString("myUserCallNumber", number);
                    Utils.putSharedPrefString("birthYear", user.getBirthYear());
                    Utils.putSharedPrefString("genderCode", user.getGenderCode());
                    Utils.putSharedPrefString("countryCode", user.getCountryCode());
                    Utils.putSharedPrefBoolean("AutoLogin", true);

                    ArgoConstants.setMyCallNumber(number);

                    Utils.putSharedPrefString(getActivity().getString(R.string.pref_login_type), "TYPE_NORMAL");

                    if(user.getUserStatus().equals("USE")) {
                        if (accountPause) {

                            // Same pause dialog as in checkExternalUser: it closes the task on
                            // confirm and shows the stop time in the user's zone with the reason
                            // text.
                            mHandler.post(() -> {
                                if(mListener!=null)
                                    mListener.dismissLoading();

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setCancelable(false);
                                builder.setPositiveButton(getActivity().getString(R.string.LN_CONFIRM), (dialogInterface, i) -> getActivity().finishAffinity());

                                String reportMsg;
                                if(reportCode != null) {
                                    switch (reportCode) {
                                        case "IMPROPER_PHOTO": reportMsg = getString(R.string.LN_MSG_IMPROPER_PHOTO); break;
                                        case "IMPROPER_VIDEO": reportMsg = getString(R.string.LN_MSG_IMPROPER_VIDEO); break;
                                        default: reportMsg = getString(R.string.LN_MSG_VERBAL_ABUSE);
                                    }
                                }else {
                                    reportMsg = " ";
                                }

                                try {
                                    String stopTimeStamp = user.getAccountPauseStopDateGMT();

                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
                                    Date stopDate = formatter.parse(stopTimeStamp + "+0000");

                                    SimpleDateFormat localFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    localFormatter.setTimeZone(TimeZone.getTimeZone(user.getTimezone()));

                                    builder.setMessage(getActivity().getString(R.string.LN_FRIEND_STOP_USER)+ "\n\n ( ... ~ "+localFormatter.format(stopDate)+" )\n\n : "+reportMsg);
                                }catch (Exception e) {
                                    builder.setMessage(getActivity().getString(R.string.LN_FRIEND_STOP_USER)+ "\n\n ( ... ~ "+user.getAccountPauseStopDateGMT()+" )\n\n : "+reportMsg);
                                }
                                builder.create().show();
                            });

                        }else {

                            if(mListener!=null) {
                                // false marks a returning account.
                                mListener.onUserCheck(false);
                            }
                        }
                    }else{

                        mHandler.post(() -> showLoginDenyDialog(user));
                    }

                }catch (Exception e)
                {
                    CustomLog.d(ARGO, "CALL CATCH : " + e.toString());
                    e.printStackTrace();
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                if (!isAdded()) {
                    return;
                }
                super.onFailure(statusCode, headers, responseBody, error);
                // Here a 404 means the email or password did not match, not that registration
                // should start.
                if(statusCode == 404)
                {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_LOGIN_INFO_CORRECT));
                }else if(statusCode == 403){
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_FRIEND_STOP_USER));
                }else if(statusCode == 500) {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY));
                }
                if(mListener!=null) {
                    mListener.dismissLoading();
                }
            }
        });
    }

    private void userRegist(String email, String pwd, String birthYear, String gender)
    {
        if(mListener!=null) {
            mListener.showLoading();
        }
        // Compared ignoring case, so "f" maps as well. With getGender the request carries only "M"
        // or "U".
        if("F".equalsIgnoreCase(gender)){
            gender = "U";
        }

        RequestParams params = new RequestParams();
        params.add("email",email);
        params.add("password",pwd);
        params.add("birthYear",birthYear);
        params.add("genderCode",gender);
        params.add("languageCode", ArgoConstants.LANGUAGE_CODE);
        params.add("countryCode", ArgoConstants.NETWORK_COUNTRY_CODE);
        // Sends the device's default time-zone ID, which the pause dialog later reads back as the
        // user's timezone.
        params.add("timezone",TimeZone.getDefault().getID());
        params.put("appType", ArgoConstants.APP_TYPE);
        params.add("imei",DeviceInfo.getInstance().getImei());

        ApiHelper.getInstance().userRegist(params, new CallbackHandler(getContext()){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String jsonStr = new String(response);
                CustomLog.d(ARGO, "CALL : " + jsonStr);
                try
                {
                    JSONObject jsonObject = new JSONObject(jsonStr);

                    UserInfo user = Utils.parseJsonData(jsonObject, UserInfo.class);
                    // Inserts without the existence check the login paths use.
                    DBHelper.getInstance().insertUser(user);
                    myUserCallNumber = user.getUserCallNumber();
                    ArgoConstants.setMyCallNumber(myUserCallNumber);
                    Utils.putSharedPrefString("loginEmail", jsonObject.getString("email"));
                    Utils.putSharedPrefString("myUserCallNumber", myUserCallNumber);
                    Utils.putSharedPrefString(getActivity().getString(R.string.pref_login_type), "TYPE_NORMAL");
                    Utils.putSharedPrefBoolean("AutoLogin", true);

                    if(mListener!=null) {
                        mListener.onUserCheck(true);
                    }
                }catch (Exception e)
                {
                    CustomLog.d(ARGO, "CALL CATCH : " + e.toString());
                    e.printStackTrace();
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                if (!isAdded()) {
                    return;
                }
                super.onFailure(statusCode, headers, responseBody, error);
                // The toast and dismissLoading are posted to the main thread. 400 means the email
                // was refused, 409 means it already exists, and other codes show no toast.
                mHandler.post(() -> {
                    if (statusCode == 400) {
                        Utils.showSimpleToast(getContext(), getString(R.string.LN_LOGIN_EMAIL_CORRECT));
                    } else if (statusCode == 403) {
                        Utils.showSimpleToast(getContext(), getString(R.string.LN_FRIEND_STOP_USER));
                    } else if (statusCode == 409) {
                        Utils.showSimpleToast(getContext(), getString(R.string.LN_LOGIN_INFO_EXIST));
                    } else if (statusCode == 500) {
                        Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY));
                    }
                    if (mListener != null) {
                        mListener.dismissLoading();
                    }
                });
            }
        });
    }

    private void userExternalLogin(JSONObject infoResponse, int requestCode)
    {

        String type;
        // Any code other than the Facebook or Google ones is treated as Kakao.
        if(requestCode == USER_EXTERNAL_LOGIN_FACEBOOK) {
            type = "TYPE_FACEBOOK";
        }else if(requestCode == USER_EXTERNAL_LOGIN_GOOGLE) {
            type = "TYPE_GOOGLE";
        }else {
            type = "TYPE_KAKAOTALK";
        }

        String id = null, givenName = null, email = null, birthday = null, gender = null, profileImgUrl = null;

        if(mListener!=null) {
            mListener.showLoading();
        }

        String registerType = null;

        try {
            CustomLog.d(ARGO, "userExternalLogin : " + infoResponse.toString());
            if (type.equals("TYPE_FACEBOOK")) {
                registerType = "FACEBOOK";
            } else if (type.equals("TYPE_GOOGLE")) {
                registerType = "GOOGLE";
            } else if (type.equals("TYPE_KAKAOTALK")) {
                registerType = "KAKAOTALK";
            }

            id = infoResponse.getString("id");
            givenName = infoResponse.getString("first_name");

            // A missing email shows a retry toast but does not stop; the request then goes out
            // with a null email.
            if (!infoResponse.isNull("email")) {
                email = infoResponse.getString("email");
            } else {
                Utils.showSimpleToast(getContext(), R.string.LN_RETRY);
            }

            // A missing birthday defaults to "2001". Facebook's MM/DD/YYYY form keeps only the
            // text after the last slash, the year.
            if(infoResponse.isNull("birthday")){
                birthday = "2001";
            }else{
                birthday = infoResponse.getString("birthday");
                if(birthday.contains("/")) {   //facebook : 11/30/1943
                    birthday = birthday.substring(birthday.lastIndexOf("/")+1);
                }
            }

            if(infoResponse.isNull("gender")){
                gender = "N";
            }else {
                // male becomes "M", female and unknown both become "U", and anything else or a
                // missing value becomes "N", the same as userRegist's mapping of female.
                switch (infoResponse.getString("gender").toLowerCase()) {
                    case "male":
                        gender = "M";
                        break;
                    case "female":
                        gender = "U";
                        break;
                    case "unknown":
                        gender = "U";
                        break;
                    default:
                        gender = "N";
                        break;
                }
            }

            if(infoResponse.has("profileUrl")){
                profileImgUrl = infoResponse.getString("profileUrl");
            }

        }catch (Exception e){
            e.printStackTrace();

            // Any parse error is reported on the main thread and returns before the local wipe or
            // any request.
            mHandler.post(() -> {
                Utils.showSimpleToast(getContext(), getString(R.string.LN_LOGIN_INFO_CORRECT));
                if(mListener!=null) {
                    mListener.dismissLoading();
                }
            });
            return;
        }

        // Same wipe rule as the email paths; a null email counts as different from a remembered
        // one.
        if(mSavedEmail!=null && !mSavedEmail.equals(email)){
            DBHelper.getInstance().dropAllTable();
            Utils.deletePrefData();
        }

        RequestParams params = new RequestParams();

        params.add("userId", id);
        params.add("userName", givenName);
        params.add("email", email);
        params.add("birthYear", birthday);
        params.add("genderCode", gender);
        params.add("languageCode", ArgoConstants.LANGUAGE_CODE);
        params.add("countryCode", ArgoConstants.NETWORK_COUNTRY_CODE);
        params.add("timezone", TimeZone.getDefault().getID());
        params.add("registerType", registerType);
        params.put("appType", ArgoConstants.APP_TYPE);


        params.add("imei",DeviceInfo.getInstance().getImei());

        params.add("osType","ANDROID");
        params.add("osVersion",""+ ArgoConstants.OS_VERSION);
        params.add("deviceModel", ArgoConstants.DEVICE_MODEL);
        params.add("deviceToken", FirebaseInstanceId.getInstance().getToken());
        params.add("deviceImei",DeviceInfo.getInstance().getImei());
        params.add("appVersion","2.9.6aY");

        // Effectively-final copies so the anonymous callback can read them.
        String loginType = type;
        String loginProfileUrl = profileImgUrl;

        CustomLog.d(ARGO+" userExternalLogin", params.toString());

        ApiHelper.getInstance().userExternalRegist(params, new CallbackHandler(getContext()){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                try
                {
                    CustomLog.d(ARGO, "userExternalLogin Success : " + response.toString());

                    String jsonStr = new String(response);
                    JSONObject jsonObject = new JSONObject(jsonStr);

                    UserInfo user = Utils.parseJsonData(jsonObject, UserInfo.class);
                    // myUserCallNumber must be set before downloadProfileImage runs, because the
                    // image is stored under it.
                    myUserCallNumber = user.getUserCallNumber();
                    ArgoConstants.setMyCallNumber(myUserCallNumber);
                    DBHelper.getInstance().insertUser(user);
                    String email = jsonObject.getString("email");

                    Utils.putSharedPrefString("myUserCallNumber", myUserCallNumber);
                    Utils.putSharedPrefString("loginEmail", email);
                    ArgoConstants.LOGIN_TYPE = loginType;
                    Utils.putSharedPrefString(getActivity().getString(R.string.pref_login_type), loginType);
                    Utils.putSharedPrefBoolean("AutoLogin", true);

                    Profile facebookProfile = Profile.getCurrentProfile();

                    // Facebook accounts fetch the current profile's 960×960 picture. Download and
                    // upload then finish the flow, so this returns without dismissing loading or
                    // calling the listener.
                    if (facebookProfile != null && loginType.equals("TYPE_FACEBOOK")) {
                        Uri uri = facebookProfile.getProfilePictureUri(960, 960);
                        String facebookProfileUrl = uri.toString();

                        downloadProfileImage(facebookProfileUrl);
                        return;
                    }

                    // Kakao and Google use the profileUrl captured from the provider JSON, but
                    // only when it is non-empty.
                    if (loginType.equals("TYPE_KAKAOTALK") || loginType.equals("TYPE_GOOGLE")) {
                        if (loginProfileUrl != null && !loginProfileUrl.isEmpty()) {
                            downloadProfileImage(loginProfileUrl);
                            return;
                        }
                    }

                    // Without a picture to fetch, the flow ends here as a new user.
                    if(mListener!=null) {
                        mListener.dismissLoading();
                    }

                    if(mListener!=null) {
                        mListener.onUserCheck(true);
                    }

                }catch (Exception e)
                {
                    // In the catch, a detached fragment returns before building a toast that would
                    // need its context.
                    if(getActivity() == null || !isAdded()) return;
                    CustomLog.d(ARGO, "CALL CATCH : " + e.toString());
                    e.printStackTrace();
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                if (!isAdded()) {
                    return;
                }
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.d(ARGO, "userExternalLogin Failure : " + statusCode);
                // 400 means the provider data was refused and 409 means the account already
                // exists; other codes show no toast.
                if(statusCode == 400)
                {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_LOGIN_INFO_CORRECT));
                }else if(statusCode == 403){
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_FRIEND_STOP_USER));
                }else if(statusCode == 409) {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_LOGIN_INFO_EXIST));
                }else if(statusCode == 500) {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY));
                }

                if(mListener!=null) {
                    mListener.dismissLoading();
                }
            }
        });
    }

    private boolean checkRegistValue(boolean isSignMode, String email,String password, String bYear, String gender)
    {
        if(email != null && !email.trim().equals(""))
        {
            if(password != null && !password.equals(""))
            {
                // The allowed length is 4 to 12 inclusive: a 3-character or 13-character password
                // fails with a toast, and 4 or 12 passes.
                if(password.length() > 12 || password.length() < 4) {
                    Toast.makeText(getContext(), getString(R.string.LN_LOGIN_PASSWORD_DEGIT), Toast.LENGTH_SHORT).show();
                    return false;
                }

                if(isSignMode)
                {
                    if(bYear == null || bYear.trim().equals("")) {
                        Toast.makeText(getContext(), getString(R.string.LN_LOGIN_BIRTH_NO_YEAR), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    // A blank gender fails without a toast, unlike the birth year.
                    if(gender == null || gender.trim().equals("")) {
                        return false;
                    }
                }

                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            Toast.makeText(getContext(), getString(R.string.LN_LOGIN_INPUT_EMAIL), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private void userForgotPassword(String email)
    {
        RequestParams params = new RequestParams();
        params.add("email",email);
        params.put("appType", ArgoConstants.APP_TYPE);

        ApiHelper.getInstance().userForgotPassword(params, new CallbackHandler(getContext()){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                if (!isAdded()) {
                    return;
                }
                super.onFailure(statusCode, headers, responseBody, error);
                // 404 means the email is unknown.
                if(statusCode == 404)
                {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_LOGIN_INFO_CORRECT));
                }else if(statusCode == 403){
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_FRIEND_STOP_USER));
                }else if(statusCode == 500) {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY));
                }
            }
        });
    }

    private void downloadProfileImage(String uri)
    {
        new RxAsyncTask<String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... paths) {
                boolean rslt = false;
                try {
                    String link = paths[0];
                    URL url = new URL(link);
                    InputStream is = url.openStream();

                    byte[] profile = Utils.inputStreamToByteArray(is);

                    // Null bytes skip the DB write, but the message is still sent and the handler
                    // then treats the download as failed.
                    if(profile!=null) {
                        DBHelper.getInstance().insertProfileImg(myUserCallNumber, profile);
                    }

                    Message msg = new Message();
                    msg.what = PROFILE_IMAGE_DOWNLOADED;
                    msg.obj = profile;
                    mHandler.sendMessage(msg);

                    rslt = true;
                }catch (Exception e){
                    e.printStackTrace();
                    if(mListener!=null) {
                        mListener.dismissLoading();
                    }
                    mHandler.sendEmptyMessage(PROFILE_IMAGE_DOWNLOADED);
                }
                return rslt;
            }

            // onError only dismisses loading; it does not report a new user.
            @Override
            protected void onError(Throwable e) {
                e.printStackTrace();
                if(mListener!=null) {
                    mListener.dismissLoading();
                }
            }
        }.executeOnExecutor(new String[]{uri});
    }

    private void uploadProfileImg(byte[] profile)
    {
        File folder = new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH);
        if (!folder.exists())
        {
            new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH).mkdirs();
        }

        File file = new File(new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH), "tempFile");
        // Any earlier temp file is removed so that an older image cannot be sent.
        if (file.exists()) {
            file.delete();
        }

        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(profile);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestParams params = new RequestParams();
        try {
            // A new FileOutputStream truncates the file, so this write leaves exactly one copy of
            // the bytes. If it fails, the flow ends as a new user without an upload.
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));

            bos.write(profile);
            bos.flush();
            bos.close();

            long fileSize = file.length();
            CustomLog.e(ARGO, "file size : " + fileSize + " , " + fileSize / 1024 + " KB");
            // Attached under "profileImage" as image/jpeg. Turning off the JSON streamer keeps the
            // body a form upload so the file part can be sent.
            params.put("profileImage", file, "image/jpeg");
            params.setUseJsonStreamer(false);
        } catch (Exception e)
        {
            if(mListener!=null) {
                mListener.dismissLoading();
                mListener.onUserCheck(true);
            }
            return;
        }

        try {
            if (getContext() != null) {
                // Saves the login type and AutoLogin again, guarded against a missing context.
                Utils.putSharedPrefString(getContext().getString(R.string.pref_login_type), ArgoConstants.LOGIN_TYPE);
                Utils.putSharedPrefBoolean("AutoLogin", true);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        ApiHelper.getInstance().uploadProfileImg(params, new CallbackHandler(getContext()){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                CustomLog.e(ARGO, "facebook uploadProfileImg onSuccess");

                try {

                    if(mListener!=null) {
                        mListener.dismissLoading();
                    }
                    // The file is deleted only after loading is dismissed; the new-user callback
                    // follows in both outcomes, so a failed upload never blocks entry.
                    file.delete();

                    if(mListener!=null) {
                        mListener.onUserCheck(true);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    if(isAdded())
                    Utils.showSimpleToast(getActivity(), R.string.LN_RETRY);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                if (!isAdded()) {
                    return;
                }
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.e(ARGO, "facebook uploadProfileImg onFailure");

                if(mListener!=null) {
                    mListener.dismissLoading();
                }
                file.delete();

                if(mListener!=null) {
                    mListener.onUserCheck(true);
                }
            }
        });
    }

    // EMAIL 유효성 검사
    private boolean checkEmailForm(String email)
    {
        if(email==null) return false;

        final String EMAIL_PATTERN =
                "^[_a-zA-Z0-9-.]+@[.a-zA-Z0-9-]+\\.[a-zA-Z]+$";
        Matcher matcher = Pattern.compile(EMAIL_PATTERN).matcher(email);

        return matcher.matches();
    }

    private void showLoginDenyDialog(UserInfo user) {
        // Shows a non-cancelable dialog whose confirm button closes the task. LEAVE and SUSPEND
        // have their own messages; any other status shows the dialog with only the button.
        if (mListener != null) {
            mListener.dismissLoading();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setPositiveButton(getActivity().getString(R.string.LN_CONFIRM), (dialogInterface, i) -> getActivity().finishAffinity());

        try {
            if (user.getUserStatus().equals("LEAVE")) {
                builder.setMessage(getActivity().getString(R.string.LN_FRIEND_LEAVE_USER));
            } else if (user.getUserStatus().equals("SUSPEND")) {
                builder.setMessage(getActivity().getString(R.string.LN_FRIEND_STOP_USER));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        builder.create().show();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes pending messages and posted runnables, so no result handling runs after the
        // fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void addLoginFragmentEventListener(LoginFragmentEventListener listener) {
        // Replaces any earlier listener; only one host receives events.
        this.mListener = listener;
    }

    /**
     * 키보드 숨기기
     */
    private void hideKeyboard() {
        // Uses the email field's window token, which serves for the whole window whichever field
        // has focus.
        imm.hideSoftInputFromWindow(mEmailInputView.getWindowToken(), 0);
    }

    private void getAppKeyHash() {
        try {
            // For each signing certificate, takes the "SHA" digest, Base64-encodes it and logs it.
            // Any failure is logged and ignored.
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyHash = new String(Base64.encode(md.digest(), 0));
                Log.d(ARGO, "getAppKeyHash > Hash key:" + keyHash);
            }
        } catch (Exception e) {
            Log.e(ARGO, "getAppKeyHash > name not found : " + e.toString());
        }
    }

    /**
     * onUserCheck(true) follows a new registration, including after a picture upload attempt or a
     * failed download, and onUserCheck(false) follows an existing-account login. showLoading and
     * dismissLoading bracket the network calls.
     */
    public interface LoginFragmentEventListener{
        void onUserCheck(boolean isNewUser);
        void showLoading();
        void dismissLoading();
    }
}
