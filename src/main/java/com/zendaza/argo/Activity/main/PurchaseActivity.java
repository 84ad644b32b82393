package com.zendaza.argo.Activity.main;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.f_2;

import com.zendaza.argo.AppResources;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.BuildConfig;
import com.zendaza.argo.Dialog.LoadingDialog;
import com.zendaza.argo.Manager.SanctionCenter;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Utils.Billing.MyBillingImpl;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import java.text.DecimalFormat;
import java.util.HashMap;

import L1.g_2;
import o1.k_2;
import o1.v_2;
import r1.d_2;

public class PurchaseActivity extends BaseActivity {

    private final String TAG = PurchaseActivity.class.getSimpleName();

    private MyBillingImpl mMyBillingImpl;

    /**
     * Bound to the main looper, so show and dismiss always run on the UI thread, whichever thread
     * sends the message.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity is finishing are dropped, so no dialog is
            // shown on a dead window.
            if (isFinishing() || isDestroyed())
                return;

            super.handleMessage(msg);

            // 101: show the loading dialog, 102: dismiss it
            switch (msg.what) {
                case 101:
                    // The isShowing checks make repeated 101 or 102 messages harmless.
                    if (mLoadingDialog != null && !mLoadingDialog.isShowing())
                        mLoadingDialog.show();
                    break;
                case 102:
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

    final void initComponent() {
        // Only this flag changes the title text; the cash and comment labels below are set in
        // either case.
        if (ArgoConstants.isGuroja) {
            TextView titleText = (TextView) findViewById(AppResources.id.purchase_title_text);
            titleText.setText(getString(AppResources.string.LN_CASH_PURCHASE_OTHER, getString(BuildConfig.TOKEN)));
        }
        TextView myCash = (TextView) findViewById(AppResources.id.purchase_my_cash_text);
        myCash.setText(getString(AppResources.string.LN_CASH_MY_CASH_OTHER, getString(BuildConfig.TOKEN)));
        TextView comment = (TextView) findViewById(AppResources.id.purchase_comment_text);
        comment.setText(getString(AppResources.string.LN_CASH_PURCHASE_COMMET_OTHER, getString(BuildConfig.TOKEN)));
        findViewById(AppResources.id.token_purchase_btn1).setOnClickListener(v -> handleBuy200Click(v));
        findViewById(AppResources.id.token_purchase_btn2).setOnClickListener(v -> handleBuy500Click(v));
        findViewById(AppResources.id.token_purchase_btn3).setOnClickListener(v -> handleBuy1200Click(v));
        findViewById(AppResources.id.token_purchase_btn4).setOnClickListener(v -> handleBuy2500Click(v));
        findViewById(AppResources.id.token_purchase_btn5).setOnClickListener(v -> handleBuy6000Click(v));
        findViewById(AppResources.id.token_purchase_btn6).setOnClickListener(v -> handleBuy10000Click(v));
        findViewById(AppResources.id.purchase_title_back).setOnClickListener(v -> handleBackClick(v));

        mTokenView = findViewById(AppResources.id.menu_token_count);

        ImageView tokenImageView1 = findViewById(AppResources.id.token_image1);
        ImageView tokenImageView2 = findViewById(AppResources.id.token_image2);
        ImageView tokenImageView3 = findViewById(AppResources.id.token_image3);
        ImageView tokenImageView4 = findViewById(AppResources.id.token_image4);
        ImageView tokenImageView5 = findViewById(AppResources.id.token_image5);
        ImageView tokenImageView6 = findViewById(AppResources.id.token_image6);

        // The coin images are loaded only when the flag is off; otherwise the image views keep
        // their layout content.
        if (!ArgoConstants.isGuroja) {
            g_2 imageLoader = g_2.e;
            d_2 coinRequest1 = imageLoader.b(this).a(AppResources.drawable.coin_01_006).k();
            coinRequest1.r = 3;
            coinRequest1.f(tokenImageView1);
            d_2 coinRequest2 = imageLoader.b(this).a(AppResources.drawable.coin_02_006).k();
            coinRequest2.r = 3;
            coinRequest2.f(tokenImageView2);
            d_2 coinRequest3 = imageLoader.b(this).a(AppResources.drawable.coin_03_006).k();
            coinRequest3.r = 3;
            coinRequest3.f(tokenImageView3);
            d_2 coinRequest4 = imageLoader.b(this).a(AppResources.drawable.coin_04_006).k();
            coinRequest4.r = 3;
            coinRequest4.f(tokenImageView4);
            d_2 coinRequest5 = imageLoader.b(this).a(AppResources.drawable.coin_05_006).k();
            coinRequest5.r = 3;
            coinRequest5.f(tokenImageView5);
            d_2 coinRequest6 = imageLoader.b(this).a(AppResources.drawable.coin_06_006).k();
            coinRequest6.r = 3;
            coinRequest6.f(tokenImageView6);
        }

        DataCash dataCash = DataCash.getInstance();
        if (dataCash.isDataInserted(DataCashKeys.CASH_KEY_TOKEN_PRICE)) {
            // getAndRemove consumes the cached prices, so a second call to initComponent finds no
            // key and leaves the price labels as the layout set them.
            HashMap<String, k_2> priceInfo
                    = (HashMap<String, k_2>) DataCash.getInstance().getAndRemove(DataCashKeys.CASH_KEY_TOKEN_PRICE);
            // A SKU missing from the map keeps its layout text; only the prices that are present
            // get overwritten.
            if (priceInfo.get("gem200") != null) {
                ((TextView) findViewById(AppResources.id.token_count1))
                        .setText(MyBillingImpl.getFormattedPrice(priceInfo.get("gem200")));
            }
            if (priceInfo.get("gem500") != null) {
                ((TextView) findViewById(AppResources.id.token_count2))
                        .setText(MyBillingImpl.getFormattedPrice(priceInfo.get("gem500")));
            }
            if (priceInfo.get("gem1200") != null) {
                ((TextView) findViewById(AppResources.id.token_count3))
                        .setText(MyBillingImpl.getFormattedPrice(priceInfo.get("gem1200")));
            }
            if (priceInfo.get("gem2500") != null) {
                ((TextView) findViewById(AppResources.id.token_count4))
                        .setText(MyBillingImpl.getFormattedPrice(priceInfo.get("gem2500")));
            }
            if (priceInfo.get("gem6000") != null) {
                ((TextView) findViewById(AppResources.id.token_count5))
                        .setText(MyBillingImpl.getFormattedPrice(priceInfo.get("gem6000")));
            }
            if (priceInfo.get("gem10000") != null) {
                ((TextView) findViewById(AppResources.id.token_count6))
                        .setText(MyBillingImpl.getFormattedPrice(priceInfo.get("gem10000")));
            }

            // A failure here only prints the stack trace, leaving every description label at its
            // layout text.
            try {
                DecimalFormat decimalFormat = new DecimalFormat("###,###");

                // The quantities come from the SKU names, not from the price map: "gem1200" loses
                // its non-digits to become 1200, which the "###,###" pattern shows as "1,200", and
                // "gem10000" shows as "10,000".
                int price200 = Integer.parseInt("gem200".replaceAll("[^0-9]", ""));
                int price500 = Integer.parseInt("gem500".replaceAll("[^0-9]", ""));
                int price1200 = Integer.parseInt("gem1200".replaceAll("[^0-9]", ""));
                int price2500 = Integer.parseInt("gem2500".replaceAll("[^0-9]", ""));
                int price6000 = Integer.parseInt("gem6000".replaceAll("[^0-9]", ""));
                int price10000 = Integer.parseInt("gem10000".replaceAll("[^0-9]", ""));

                ((TextView) findViewById(AppResources.id.token_desc1)).setText(decimalFormat.format(price200));
                ((TextView) findViewById(AppResources.id.token_desc2)).setText(decimalFormat.format(price500));
                ((TextView) findViewById(AppResources.id.token_desc3)).setText(decimalFormat.format(price1200));
                ((TextView) findViewById(AppResources.id.token_desc4)).setText(decimalFormat.format(price2500));
                ((TextView) findViewById(AppResources.id.token_desc5)).setText(decimalFormat.format(price6000));
                ((TextView) findViewById(AppResources.id.token_desc6)).setText(decimalFormat.format(price10000));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        updateTokenView();
    }

    private void buyItem(String sku) {
        // A false result shows the help dialog, whose confirm button closes this screen.
        boolean billingResult = mMyBillingImpl.IAB00_action_buy(sku);
        if (!billingResult) {
            showHelpDialog();
        }
    }

    @Override
    public void onBackPressedCompat() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the flag is already set during the base class's own
        // onCreate.
        isMainSubActivity = true;
        super.onCreate(savedInstanceState);
        // The base onCreate may have finished the activity; returning here skips the dialog, the
        // billing setup and the screen-open notice.
        if (isFinishing()) {
            return;
        }
        SanctionCenter.get().onPurchaseScreenOpened(this);
        mLoadingDialog = new LoadingDialog(this);
        // Shown until message 102 dismisses it, either from showHelpDialog or from other code, or
        // until onDestroy dismisses it.
        mLoadingDialog.show();

        mMyBillingImpl = new MyBillingImpl(PurchaseActivity.this) {
        };
    }

    @Override
    public void onDestroy() {
        // Dismissed before super.onDestroy so the dialog's window does not outlive the activity.
        if(mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        // Null when onCreate returned early, before the billing object was created.
        if (mMyBillingImpl != null)
            mMyBillingImpl.endConnection();
        // Pairs with onPurchaseScreenOpened in onCreate.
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
        // Nothing is shown once the activity is finishing or destroyed.
        if (isFinishing() || isDestroyed())
            return;

        // dismiss the loading dialog
        mHandler.sendEmptyMessage(102);

        String helpMSG = getString(AppResources.string.LN_CASH_ISSUE) + "\n" + getString(AppResources.string.help_email);
        v_2 dialogBuilder = new v_2(this);
        f_2 dialogParams = (f_2) dialogBuilder.b;
        dialogParams.m = false;
        // The only button closes the purchase screen.
        dialogBuilder.g(getString(AppResources.string.LN_CONFIRM), (dialog, which) -> handleHelpDialogClose(dialog, which));
        dialogParams.f = helpMSG;
        dialogBuilder.a().show();
    }

    private void handleHelpDialogClose(DialogInterface dialog, int which) {
        finish();
    }

    final void updateTokenView() {
        // Posted to the UI thread so it can be called from any thread.
        runOnUiThread(this::handleUpdateTokenView);
    }

    private void handleUpdateTokenView() {
        int userMoney = Utils.getSharedPrefInt(getString(AppResources.string.pref_remain_token));
        // A stored value of -1 is shown as 0, so the counter never displays a negative number.
        if (userMoney == -1)
            userMoney = 0;

        // Null until initComponent has looked up the view.
        if (mTokenView != null) {
            String money = Utils.numberToDecimalFormat(userMoney);
            mTokenView.setText(money);
        }
    }
}
