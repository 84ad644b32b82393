/*
 * Shows a full-screen, non-cancelable shop dialog that lists six gem packs, starts a purchase for
 * the one tapped and keeps the token balance on screen up to date. onCreate shows a loading dialog
 * and builds a MyBillingImpl whose callbacks drive the rest: onUpdateUI fills the views through
 * initComponent and hides the loader, onPurchaseSuccess shows it again, and onConsumeDone
 * refreshes the balance and hides it. Show and hide requests go through mHandler on the main
 * looper. Errors and a purchase that cannot start both lead to a help alert, and dismiss ends the
 * billing connection and reports the close to SanctionCenter.
 */
package com.zendaza.argo.Dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.BuildConfig;
import com.zendaza.argo.R;
import com.zendaza.argo.Manager.SanctionCenter;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Utils.Billing.MyBillingImpl;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import java.text.DecimalFormat;
import java.util.HashMap;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.Glide;

public class PurchaseDialog extends BaseDialog {
    private final String TAG = "PurchaseDialog";
    /**
     * Main-looper handler that shows or hides mLoadingDialog. It ignores other what values and
     * checks isShowing, so a repeated start or stop message has no effect.
     */
    final Handler mHandler;
    private final int START_LOADING_DIALOG = 101;
    private final int STOP_LOADING_DIALOG = 102;
    /**
     * Created and shown in onCreate, and null before that.
     */
    LoadingDialog mLoadingDialog;
    Context mContext;
    /**
     * Created in onCreate. Its overridden callbacks drive the loader, the price display and the
     * balance refresh.
     */
    private MyBillingImpl mMyBillingImpl;
    /**
     * Set only in initComponent, so it stays null until the first onUpdateUI.
     */
    private TextView mTokenView;

    public PurchaseDialog(Context context) {
        super(context);
        this.mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                int what = message.what;
                // Any message other than START lands in this branch, and only STOP acts. The show
                // branch below needs a loader that exists and is hidden.
                if (what != START_LOADING_DIALOG) {
                    if (what == STOP_LOADING_DIALOG && PurchaseDialog.this.mLoadingDialog != null && PurchaseDialog.this.mLoadingDialog.isShowing()) {
                        PurchaseDialog.this.mLoadingDialog.dismiss();
                    }
                } else if (PurchaseDialog.this.mLoadingDialog != null && !PurchaseDialog.this.mLoadingDialog.isShowing()) {
                    PurchaseDialog.this.mLoadingDialog.show();
                }
            }
        };
        this.mContext = context;
        setContentView(R.layout.dialog_purchase);
        // Back and outside touches do not cancel the dialog, but onBackPressed is overridden, so
        // back still closes it.
        setCancelable(false);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    // Static bridges invoked by the listener dispatch classes.
    public static void buyGem10000Click(PurchaseDialog purchaseDialog, View view) {
        purchaseDialog.handleBuyGem10000(view);
    }

    public static void buyGem1200Click(PurchaseDialog purchaseDialog, View view) {
        purchaseDialog.handleBuyGem1200(view);
    }

    public static void buyGem200Click(PurchaseDialog purchaseDialog, View view) {
        purchaseDialog.handleBuyGem200(view);
    }

    public static void buyGem2500Click(PurchaseDialog purchaseDialog, View view) {
        purchaseDialog.handleBuyGem2500(view);
    }

    public static void buyGem500Click(PurchaseDialog purchaseDialog, View view) {
        purchaseDialog.handleBuyGem500(view);
    }

    public static void buyGem6000Click(PurchaseDialog purchaseDialog, View view) {
        purchaseDialog.handleBuyGem6000(view);
    }

    /**
     * Asks billing to start a purchase for the given product id. A false return means the purchase
     * could not start, and the user sees the help alert instead.
     */
    private void buyItem(String str) {
        if (!this.mMyBillingImpl.IAB00_action_buy(str)) {
            showHelpDialog();
        }
    }

    /**
     * Listener for the help alert's confirm button. handleIgnoreDialog has an empty body, so the
     * click only triggers the alert's built-in dismiss on button press.
     */
    public static void onHelpConfirmClick(DialogInterface dialogInterface, int which) {
        handleIgnoreDialog(dialogInterface, which);
    }

    private static void handleIgnoreDialog(DialogInterface dialogInterface, int which) {
    }

    private void handleRefreshTokenView() {
        // A stored value of -1 is shown as 0 tokens. Any other value is passed to
        // numberToDecimalFormat unchanged.
        int remainTokens = Utils.getSharedPrefInt(this.mContext.getString(R.string.pref_remain_token));
        if (remainTokens == -1) {
            remainTokens = 0;
        }
        // Refreshes that arrive before initComponent has found the view are skipped rather than
        // failing.
        if (this.mTokenView != null) {
            this.mTokenView.setText(Utils.numberToDecimalFormat(remainTokens));
        }
    }

    public static void onCloseClick(PurchaseDialog purchaseDialog, View view) {
        purchaseDialog.handleClose(view);
    }

    public static void refreshTokenView(PurchaseDialog purchaseDialog) {
        purchaseDialog.handleRefreshTokenView();
    }

    /**
     * Runs from onUpdateUI on the UI thread. It wires the buttons, fills the price and amount
     * labels from the cached map, then refreshes the balance.
     */
    final void initComponent() {
        // Only the isGuroja variant retitles the dialog with the token name; the my-cash label
        // below is set in both variants.
        if (ArgoConstants.isGuroja) {
            ((TextView) findViewById(R.id.purchase_title_text)).setText(this.mContext.getString(R.string.LN_CASH_PURCHASE_OTHER, this.mContext.getString(BuildConfig.TOKEN)));
        }
        TextView textView = (TextView) findViewById(R.id.purchase_my_cash_text);
        textView.setText(this.mContext.getString(R.string.LN_CASH_MY_CASH_OTHER, this.mContext.getString(BuildConfig.TOKEN)));
        findViewById(R.id.purchase_bottom_line).setVisibility(View.GONE);
        findViewById(R.id.token_purchase_btn1).setOnClickListener(v -> buyGem200Click(this, v));
        findViewById(R.id.token_purchase_btn2).setOnClickListener(v -> buyGem500Click(this, v));
        findViewById(R.id.token_purchase_btn3).setOnClickListener(v -> buyGem1200Click(this, v));
        findViewById(R.id.token_purchase_btn4).setOnClickListener(v -> buyGem2500Click(this, v));
        findViewById(R.id.token_purchase_btn5).setOnClickListener(v -> buyGem6000Click(this, v));
        findViewById(R.id.token_purchase_btn6).setOnClickListener(v -> buyGem10000Click(this, v));
        findViewById(R.id.purchase_title_back).setOnClickListener(v -> onCloseClick(this, v));
        this.mTokenView = (TextView) findViewById(R.id.menu_token_count);
        ImageView tokenImage1 = (ImageView) findViewById(R.id.token_image1);
        ImageView tokenImage2 = (ImageView) findViewById(R.id.token_image2);
        ImageView tokenImage3 = (ImageView) findViewById(R.id.token_image3);
        ImageView tokenImage4 = (ImageView) findViewById(R.id.token_image4);
        ImageView tokenImage5 = (ImageView) findViewById(R.id.token_image5);
        ImageView tokenImage6 = (ImageView) findViewById(R.id.token_image6);
        // The coin images load only when isGuroja is false; otherwise the layout's own images
        // stay.
        if (!ArgoConstants.isGuroja) {
            Glide.with(this.mContext).load(R.drawable.coin_01_006).into(tokenImage1);
            Glide.with(this.mContext).load(R.drawable.coin_02_006).into(tokenImage2);
            Glide.with(this.mContext).load(R.drawable.coin_03_006).into(tokenImage3);
            Glide.with(this.mContext).load(R.drawable.coin_04_006).into(tokenImage4);
            Glide.with(this.mContext).load(R.drawable.coin_05_006).into(tokenImage5);
            Glide.with(this.mContext).load(R.drawable.coin_06_006).into(tokenImage6);
        }
        // getAndRemove consumes the cached price map, so a later initComponent call finds no entry
        // and leaves the labels as they already are.
        if (DataCash.getInstance().isDataInserted(DataCashKeys.CASH_KEY_TOKEN_PRICE)) {
            HashMap priceMap = (HashMap) DataCash.getInstance().getAndRemove(DataCashKeys.CASH_KEY_TOKEN_PRICE);
            // Each label is set only when the map holds SkuDetails for that product id; a missing
            // id keeps the layout's text.
            if (priceMap.get("gem200") != null) {
                ((TextView) findViewById(R.id.token_count1)).setText(MyBillingImpl.getFormattedPrice((SkuDetails) priceMap.get("gem200")));
            }
            if (priceMap.get("gem500") != null) {
                ((TextView) findViewById(R.id.token_count2)).setText(MyBillingImpl.getFormattedPrice((SkuDetails) priceMap.get("gem500")));
            }
            if (priceMap.get("gem1200") != null) {
                ((TextView) findViewById(R.id.token_count3)).setText(MyBillingImpl.getFormattedPrice((SkuDetails) priceMap.get("gem1200")));
            }
            if (priceMap.get("gem2500") != null) {
                ((TextView) findViewById(R.id.token_count4)).setText(MyBillingImpl.getFormattedPrice((SkuDetails) priceMap.get("gem2500")));
            }
            if (priceMap.get("gem6000") != null) {
                ((TextView) findViewById(R.id.token_count5)).setText(MyBillingImpl.getFormattedPrice((SkuDetails) priceMap.get("gem6000")));
            }
            if (priceMap.get("gem10000") != null) {
                ((TextView) findViewById(R.id.token_count6)).setText(MyBillingImpl.getFormattedPrice((SkuDetails) priceMap.get("gem10000")));
            }
            try {
                DecimalFormat decimalFormat = new DecimalFormat("###,###");
                // Each amount comes from its product id with non-digits removed, for example
                // "gem1200" gives 1200, which the ###,### pattern formats as "1,200".
                int tokenAmount1 = Integer.parseInt("gem200".replaceAll("[^0-9]", ""));
                int tokenAmount2 = Integer.parseInt("gem500".replaceAll("[^0-9]", ""));
                int tokenAmount3 = Integer.parseInt("gem1200".replaceAll("[^0-9]", ""));
                int tokenAmount4 = Integer.parseInt("gem2500".replaceAll("[^0-9]", ""));
                int tokenAmount5 = Integer.parseInt("gem6000".replaceAll("[^0-9]", ""));
                int tokenAmount6 = Integer.parseInt("gem10000".replaceAll("[^0-9]", ""));
                ((TextView) findViewById(R.id.token_desc1)).setText(String.valueOf(decimalFormat.format(tokenAmount1)));
                ((TextView) findViewById(R.id.token_desc2)).setText(String.valueOf(decimalFormat.format(tokenAmount2)));
                ((TextView) findViewById(R.id.token_desc3)).setText(String.valueOf(decimalFormat.format(tokenAmount3)));
                ((TextView) findViewById(R.id.token_desc4)).setText(String.valueOf(decimalFormat.format(tokenAmount4)));
                ((TextView) findViewById(R.id.token_desc5)).setText(String.valueOf(decimalFormat.format(tokenAmount5)));
                ((TextView) findViewById(R.id.token_desc6)).setText(String.valueOf(decimalFormat.format(tokenAmount6)));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs last, so the balance shows even when no price map was cached.
        updateTokenView();
    }

    private void handleBuyGem10000(View view) {
        buyItem("gem10000");
    }

    private void handleBuyGem1200(View view) {
        buyItem("gem1200");
    }

    private void handleBuyGem200(View view) {
        buyItem("gem200");
    }

    private void handleBuyGem2500(View view) {
        buyItem("gem2500");
    }

    private void handleBuyGem500(View view) {
        buyItem("gem500");
    }

    private void handleBuyGem6000(View view) {
        buyItem("gem6000");
    }

    /**
     * Hides the loader before closing; the dismiss override then ends billing and notifies
     * SanctionCenter.
     */
    private void handleClose(View view) {
        this.mLoadingDialog.dismiss();
        dismiss();
    }

    final void showHelpDialog() {
        // mContext must be an Activity here, or the cast throws. No alert is built while that
        // activity is finishing.
        if (!((Activity) this.mContext).isFinishing()) {
            // Hides the loader through mHandler before the alert is built.
            this.mHandler.sendEmptyMessage(STOP_LOADING_DIALOG);
            String message = this.mContext.getString(R.string.LN_CASH_ISSUE) + "\n" + this.mContext.getString(R.string.help_email);
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.mContext);
            // Set on the builder before create(), so it applies to the alert that gets built.
            alertBuilder.setCancelable(false);
            // Confirm is the alert's only button, and setCancelable(false) means back or an
            // outside touch cannot close it.
            alertBuilder.setPositiveButton(this.mContext.getString(R.string.LN_CONFIRM), PurchaseDialog::onHelpConfirmClick);
            alertBuilder.setMessage(message);
            alertBuilder.create().show();
        }
    }

    /**
     * Posts the refresh to the UI thread so billing callbacks can call it from any thread;
     * runOnUiThread runs it at once when already on that thread.
     */
    final void updateTokenView() {
        ((Activity) this.mContext).runOnUiThread(() -> refreshTokenView(this));
    }

    @Override
    public void dismiss() {
        // mMyBillingImpl is null if dismiss runs before onCreate, so the connection is ended only
        // once it exists.
        MyBillingImpl myBillingImpl = this.mMyBillingImpl;
        if (myBillingImpl != null) {
            myBillingImpl.endConnection();
        }
        super.dismiss();
        // Called after super.dismiss and paired with onPurchaseScreenOpened in onCreate.
        SanctionCenter.get().onPurchaseScreenClosed(this);
    }

    @Override
    public void onBackPressed() {
        // Back is handled here despite setCancelable(false): the loader is hidden, then dismiss
        // ends billing.
        this.mLoadingDialog.dismiss();
        dismiss();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Called before the loader and billing are created.
        SanctionCenter.get().onPurchaseScreenOpened(this, (Activity) this.mContext);
        this.mLoadingDialog = new LoadingDialog(this.mContext);
        // The loader stays up until onUpdateUI or an error path sends STOP_LOADING_DIALOG.
        this.mLoadingDialog.show();
        this.mMyBillingImpl = new MyBillingImpl((Activity) this.mContext) {
            @Override
            public void onPurchaseSuccess() {
                // Shows the loader again after a purchase; onConsumeDone hides it once the balance
                // is refreshed.
                mHandler.sendEmptyMessage(START_LOADING_DIALOG);
            }

            // Reports of no item take no action, so the loader stays as it is.
            @Override
            public void onNoItem() {
            }

            @Override
            public void onConsumeDone() {
                // The balance refresh is posted before the loader is hidden.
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
                ((Activity) mContext).runOnUiThread(() -> {
                    // initComponent looks up and changes views, so it runs inside runOnUiThread.
                    // The loader is hidden only after the prices are filled in.
                    initComponent();
                    mHandler.sendEmptyMessage(STOP_LOADING_DIALOG);
                });
            }
        };
    }
}
