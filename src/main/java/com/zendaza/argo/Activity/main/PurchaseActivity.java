/*
 * Drives a token shop screen. On creation it shows a loading dialog and builds a MyBillingImpl
 * whose callbacks steer the rest of the screen. When billing calls onUpdateUI, initComponent runs
 * on the UI thread: it wires the six buy buttons to fixed SKU strings, fills prices from a
 * SkuDetails map taken from DataCash, and the dialog is hidden. A tapped button calls buyItem; on
 * success the loading dialog comes back, and onConsumeDone sets the result code, refreshes the
 * token count from shared preferences and hides the dialog. Any billing failure leads to a help
 * dialog whose only button closes the activity.
 */
package com.zendaza.argo.Activity.main;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.Glide;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.BuildConfig;
import com.zendaza.argo.R;
import com.zendaza.argo.Dialog.LoadingDialog;
import com.zendaza.argo.Manager.SanctionCenter;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Utils.Billing.MyBillingImpl;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import java.text.DecimalFormat;
import java.util.HashMap;


public class PurchaseActivity extends BaseActivity {

    private final String TAG = PurchaseActivity.class.getSimpleName();

    private MyBillingImpl mMyBillingImpl;

    /**
     * Bound to the main looper, so show and dismiss requests sent from billing callbacks always
     * reach the loading dialog on the UI thread.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages can still be delivered after finish() or destruction; dropping them keeps
            // the dialog from being shown or dismissed on a window that is going away.
            if (isFinishing() || isDestroyed())
                return;

            super.handleMessage(msg);

            // 101: show the loading dialog, 102: dismiss it
            switch (msg.what) {
                case START_LOADING_DIALOG:
                    // The isShowing checks make repeated START or STOP messages harmless: a second
                    // START does not show the dialog twice, and a STOP with nothing visible does
                    // nothing.
                    if (mLoadingDialog != null && !mLoadingDialog.isShowing())
                        mLoadingDialog.show();
                    break;
                case STOP_LOADING_DIALOG:
                    if (mLoadingDialog != null && mLoadingDialog.isShowing())
                        mLoadingDialog.dismiss();
                    break;
            }
        }
    };
    LoadingDialog mLoadingDialog;

    /**
     * 토큰 갯수 msg 를 동적으로 변경하기 위한 객체
     */
    private TextView mTokenView;

    /**
     * Called from the billing onUpdateUI callback rather than from onCreate, so the buttons have
     * no click listeners until billing reports back; each later call sets the texts and listeners
     * again.
     */
    final void initComponent() {
        // The title text is replaced only in this mode; in the other mode the layout's own title
        // stays and the coin images are loaded further down instead.
        if (ArgoConstants.isGuroja) {
            TextView titleText = (TextView) findViewById(R.id.purchase_title_text);
            titleText.setText(getString(R.string.LN_CASH_PURCHASE_OTHER, getString(BuildConfig.TOKEN)));
        }
        TextView myCash = (TextView) findViewById(R.id.purchase_my_cash_text);
        myCash.setText(getString(R.string.LN_CASH_MY_CASH_OTHER, getString(BuildConfig.TOKEN)));
        TextView comment = (TextView) findViewById(R.id.purchase_comment_text);
        comment.setText(getString(R.string.LN_CASH_PURCHASE_COMMET_OTHER, getString(BuildConfig.TOKEN)));
        // Each button maps to one fixed SKU string, which buyItem passes unchanged to the billing
        // object.
        findViewById(R.id.token_purchase_btn1).setOnClickListener(v -> handleBuy200Click(v));
        findViewById(R.id.token_purchase_btn2).setOnClickListener(v -> handleBuy500Click(v));
        findViewById(R.id.token_purchase_btn3).setOnClickListener(v -> handleBuy1200Click(v));
        findViewById(R.id.token_purchase_btn4).setOnClickListener(v -> handleBuy2500Click(v));
        findViewById(R.id.token_purchase_btn5).setOnClickListener(v -> handleBuy6000Click(v));
        findViewById(R.id.token_purchase_btn6).setOnClickListener(v -> handleBuy10000Click(v));
        findViewById(R.id.purchase_title_back).setOnClickListener(v -> handleBackClick(v));

        mTokenView = findViewById(R.id.menu_token_count);

        ImageView tokenImageView1 = findViewById(R.id.token_image1);
        ImageView tokenImageView2 = findViewById(R.id.token_image2);
        ImageView tokenImageView3 = findViewById(R.id.token_image3);
        ImageView tokenImageView4 = findViewById(R.id.token_image4);
        ImageView tokenImageView5 = findViewById(R.id.token_image5);
        ImageView tokenImageView6 = findViewById(R.id.token_image6);

        if (!ArgoConstants.isGuroja) {
            Glide.with(this).load(R.drawable.coin_01_006).into(tokenImageView1);
            Glide.with(this).load(R.drawable.coin_02_006).into(tokenImageView2);
            Glide.with(this).load(R.drawable.coin_03_006).into(tokenImageView3);
            Glide.with(this).load(R.drawable.coin_04_006).into(tokenImageView4);
            Glide.with(this).load(R.drawable.coin_05_006).into(tokenImageView5);
            Glide.with(this).load(R.drawable.coin_06_006).into(tokenImageView6);
        }

        // The price map is fetched with getAndRemove; if nothing is stored under the key, this
        // whole block is skipped and the price and quantity texts keep their layout values or
        // whatever an earlier call set.
        DataCash dataCash = DataCash.getInstance();
        if (dataCash.isDataInserted(DataCashKeys.CASH_KEY_TOKEN_PRICE)) {
            // Unchecked cast: the stored entry must be a HashMap keyed by SKU string; a SKU
            // missing from it leaves its price text unchanged.
            HashMap<String, SkuDetails> priceInfo
                    = (HashMap<String, SkuDetails>) DataCash.getInstance().getAndRemove(DataCashKeys.CASH_KEY_TOKEN_PRICE);
            if (priceInfo.get("gem200") != null) {
                ((TextView) findViewById(R.id.token_count1))
                        .setText(MyBillingImpl.getFormattedPrice(priceInfo.get("gem200")));
            }
            if (priceInfo.get("gem500") != null) {
                ((TextView) findViewById(R.id.token_count2))
                        .setText(MyBillingImpl.getFormattedPrice(priceInfo.get("gem500")));
            }
            if (priceInfo.get("gem1200") != null) {
                ((TextView) findViewById(R.id.token_count3))
                        .setText(MyBillingImpl.getFormattedPrice(priceInfo.get("gem1200")));
            }
            if (priceInfo.get("gem2500") != null) {
                ((TextView) findViewById(R.id.token_count4))
                        .setText(MyBillingImpl.getFormattedPrice(priceInfo.get("gem2500")));
            }
            if (priceInfo.get("gem6000") != null) {
                ((TextView) findViewById(R.id.token_count5))
                        .setText(MyBillingImpl.getFormattedPrice(priceInfo.get("gem6000")));
            }
            if (priceInfo.get("gem10000") != null) {
                ((TextView) findViewById(R.id.token_count6))
                        .setText(MyBillingImpl.getFormattedPrice(priceInfo.get("gem10000")));
            }

            try {
                DecimalFormat decimalFormat = new DecimalFormat("###,###");

                // The shown quantity is the digits of the SKU string: "gem1200" strips to "1200",
                // parses to 1200, and the "###,###" format shows "1,200"; "gem10000" shows
                // "10,000".
                int quantity200 = Integer.parseInt("gem200".replaceAll("[^0-9]", ""));
                int quantity500 = Integer.parseInt("gem500".replaceAll("[^0-9]", ""));
                int quantity1200 = Integer.parseInt("gem1200".replaceAll("[^0-9]", ""));
                int quantity2500 = Integer.parseInt("gem2500".replaceAll("[^0-9]", ""));
                int quantity6000 = Integer.parseInt("gem6000".replaceAll("[^0-9]", ""));
                int quantity10000 = Integer.parseInt("gem10000".replaceAll("[^0-9]", ""));

                ((TextView) findViewById(R.id.token_desc1)).setText(decimalFormat.format(quantity200));
                ((TextView) findViewById(R.id.token_desc2)).setText(decimalFormat.format(quantity500));
                ((TextView) findViewById(R.id.token_desc3)).setText(decimalFormat.format(quantity1200));
                ((TextView) findViewById(R.id.token_desc4)).setText(decimalFormat.format(quantity2500));
                ((TextView) findViewById(R.id.token_desc5)).setText(decimalFormat.format(quantity6000));
                ((TextView) findViewById(R.id.token_desc6)).setText(decimalFormat.format(quantity10000));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs whether or not price data was found, so the balance is refreshed on every call.
        updateTokenView();
    }

    /**
     * A false return from IAB00_action_buy is treated as failure and leads straight to the help
     * dialog, which finishes the activity once confirmed.
     */
    private void buyItem(String sku) {
        boolean billingResult = mMyBillingImpl.IAB00_action_buy(sku);
        if (!billingResult) {
            showHelpDialog();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while BaseActivity's onCreate
        // runs.
        isMainSubActivity = true;
        super.onCreate(savedInstanceState);
        // If the base onCreate already finished the activity, no layout, dialog or billing object
        // is created, so mLoadingDialog and mMyBillingImpl may still be null in onDestroy, which
        // checks for that.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.dialog_purchase);
        SanctionCenter.get().onPurchaseScreenOpened(this);
        // The dialog stays up until onUpdateUI hides it or a billing error leads to
        // showHelpDialog, which sends STOP first.
        mLoadingDialog = new LoadingDialog(this);
        mLoadingDialog.show();

        mMyBillingImpl = new MyBillingImpl(PurchaseActivity.this) {
            @Override
            public void onPurchaseSuccess() {
                // After payment the dialog is shown again while the purchase is consumed;
                // onConsumeDone, or showHelpDialog via onConsumeError, hides it.
                mHandler.sendEmptyMessage(START_LOADING_DIALOG);
            }

            @Override
            public void onNoItem() {
            }

            @Override
            public void onConsumeDone() {
                // Lets the calling activity see RESULT_PURCHASE_SUCCESS once any purchase has been
                // consumed, even if the user backs out afterwards.
                setResult(MainActivity.RESULT_PURCHASE_SUCCESS);
                updateTokenView();
                mHandler.sendEmptyMessage(STOP_LOADING_DIALOG);
            }

            @Override
            public void onError(BillingResult billingResult) {
                showHelpDialog();
            }

            @Override
            public void onConsumeError(BillingResult billingResult) {
                showHelpDialog();
            }

            @Override
            public void onUpdateUI() {
                // initComponent touches views, so it is posted to the UI thread, and the dialog is
                // hidden only after the views are filled.
                runOnUiThread(() -> {
                    initComponent();
                    mHandler.sendEmptyMessage(STOP_LOADING_DIALOG);
                });
            }
        };
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the dialog from outliving the activity window it is attached to.
        if(mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        // Ends the connection of the MyBillingImpl created in onCreate; the field is null when
        // onCreate stopped early.
        if (mMyBillingImpl != null)
            mMyBillingImpl.endConnection();
        SanctionCenter.get().onPurchaseScreenClosed(this);
        super.onDestroy();
    }

    private void handleBuy200Click(View v) {
        buyItem("gem200");
    }

    private void handleBuy500Click(View v) {
        buyItem("gem500");
    }

    private void handleBuy1200Click(View v) {
        buyItem("gem1200");
    }

    private void handleBuy2500Click(View v) {
        buyItem("gem2500");
    }

    private void handleBuy6000Click(View v) {
        buyItem("gem6000");
    }

    private void handleBuy10000Click(View v) {
        buyItem("gem10000");
    }

    private void handleBackClick(View v) {
        finish();
    }

    /**
     * 비상 상황시 고객센터 문의하라고 안내하는 메시지창
     */
    final void showHelpDialog() {
        // Skips the dialog when the activity is finishing or destroyed, since an AlertDialog needs
        // a live activity window.
        if (isFinishing() || isDestroyed())
            return;

        // dismiss the loading dialog
        mHandler.sendEmptyMessage(STOP_LOADING_DIALOG);

        String helpMSG = getString(R.string.LN_CASH_ISSUE) + "\n" + getString(R.string.help_email);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // Not cancelable, so back presses and outside taps cannot close it; the confirm button is
        // the only way out, and it finishes the activity.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(getString(R.string.LN_CONFIRM), (dialog, which) -> handleHelpDialogClose(dialog, which));
        dialogBuilder.setMessage(helpMSG);
        dialogBuilder.create().show();
    }

    private void handleHelpDialogClose(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Can be called from billing callbacks off the UI thread, because the view update is posted
     * with runOnUiThread.
     */
    final void updateTokenView() {
        runOnUiThread(this::handleUpdateTokenView);
    }

    private void handleUpdateTokenView() {
        int userMoney = Utils.getSharedPrefInt(getString(R.string.pref_remain_token));
        // A stored value of -1 is shown as 0, so the counter displays "0" rather than a negative
        // balance.
        if (userMoney == -1)
            userMoney = 0;

        // mTokenView is null until initComponent has run, so a refresh before then only reads the
        // preference and changes nothing on screen.
        if (mTokenView != null) {
            mTokenView.setText(Utils.numberToDecimalFormat(userMoney));
        }
    }
}
