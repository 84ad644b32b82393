/*
 * Runs in-app purchases of the six token products with the Play Billing client, and records each
 * purchase with the app's server before consuming it on the store. The constructor connects the
 * client. Once connected, it loads product details into a map, which feeds the buy flow and the
 * price cache, and it replays any purchases still owned. The purchase listener and the replay both
 * go to the server registration step, which on success or on certain failures goes on to
 * consumption. A static step variable blocks a new purchase until the current one resets to idle,
 * and payment events are posted to the server as app logs.
 */
package com.zendaza.argo.Utils.Billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Model.TokenContent;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public abstract class MyBillingImpl {

    private final String TAG = "ARGO_BILLING";
    private final Activity mActivity;
    private BillingClient mBillingClient;

    public static final String SKU_TOKEN_1 = "gem200";
    public static final String SKU_TOKEN_2 = "gem500";
    public static final String SKU_TOKEN_3 = "gem1200";
    public static final String SKU_TOKEN_4 = "gem2500";
    public static final String SKU_TOKEN_5 = "gem6000";
    public static final String SKU_TOKEN_6 = "gem10000";

    /**
     * Product ids sent in the details query at connection time, filled once by the static block
     * below in ascending token order.
     */
    public static final ArrayList<String> SKU_TOKEN_ARRAY = new ArrayList<>();

    static {
        SKU_TOKEN_ARRAY.add(SKU_TOKEN_1);
        SKU_TOKEN_ARRAY.add(SKU_TOKEN_2);
        SKU_TOKEN_ARRAY.add(SKU_TOKEN_3);
        SKU_TOKEN_ARRAY.add(SKU_TOKEN_4);
        SKU_TOKEN_ARRAY.add(SKU_TOKEN_5);
        SKU_TOKEN_ARRAY.add(SKU_TOKEN_6);
    }

    /**
     * Steps a purchase passes through, in order: buy launched, store purchase reported, server
     * accepted, store consume done, then back to idle through IAB05_reset_state.
     */
    enum E_BILLING_STEP{
        IAB_00_STATE_IDLE,
        IAB_01_STATE_BUY_ACTION,
        IAB_02_STATE_GOOGLE_PURCHASE_DONE,
        IAB_03_STATE_API_SERVER_PURCHASE_DONE,
        IAB_04_STATE_GOOGLE_CONSUME_DONE
    }

    // 현재 결제 단계
    public static E_BILLING_STEP IAB_CURRENT_STATE = E_BILLING_STEP.IAB_00_STATE_IDLE;

    /**
     * Filled asynchronously once the product details query returns, keyed by product id; until
     * then IAB01_action_google_purchase finds no entry and refuses to launch.
     */
    public final HashMap<String, SkuDetails> mSkuDetailsMap = new HashMap<>();

    /**
     * The activity is kept for launching the billing flow, for posting work to the UI thread, and
     * for naming the screen in app logs.
     */
    protected MyBillingImpl(Activity activity){
        logD("INIT");
        mActivity = activity;
        initialize();
    }

    /**
     * BILLING INITIALIZE!! & CHECK RESUME_PURCHASES
     */
    public void initialize(){
        // The client is built only once per instance, so repeated initialize calls reuse the same
        // listener and client.
        if (mBillingClient == null) {
            mBillingClient = BillingClient.newBuilder(mActivity.getApplicationContext())
                    .setListener(mPurchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();
        }

        // A connected client is left as is, so calling initialize again neither re-queries details
        // nor replays purchases.
        if (!mBillingClient.isReady()) {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // On a failed setup nothing is queried, so the details map stays empty and
                    // purchases cannot be launched.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        logE("onBillingSetupFinished error.. responseCode = " + billingResult.getResponseCode() + ", message = " + billingResult.getDebugMessage());
                        return;
                    }
                    logD("onBillingSetupFinished success");

                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    // SkuToken List
                    List<String> skuList = MyBillingImpl.SKU_TOKEN_ARRAY;
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                logE("onSkuDetailsResponse error... responseCode = " + billingResult.getResponseCode() + ", message = " + billingResult.getDebugMessage());
                                return;
                            }
                            if (skuDetailsList == null) {
                                logE("SkuList is Null...");
                                return;
                            }
                            logD("onSkuDetailsResponse success");
                            for (SkuDetails skuDetailInfo : skuDetailsList) {
                                // A product returned twice keeps its last details; products the
                                // store does not return are simply absent from the map.
                                mSkuDetailsMap.put(skuDetailInfo.getSku(), skuDetailInfo);
                            }

                            // The same map object is shared through the data cache, so later puts
                            // into it are visible there too.
                            DataCash.getInstance().put(DataCashKeys.CASH_KEY_TOKEN_PRICE, mSkuDetailsMap);
                            onUpdateUI();
                        }
                    });

                    // Starts alongside the details query rather than after it, because the replay
                    // only needs the purchase tokens, not the details.
                    CheckResumePurchase();
                }

                @Override
                public void onBillingServiceDisconnected() {
                    logD("onBillingServiceDisconnected");
                }
            });
        }
    }

    /**
     * purchaseUpdatedListener = 구매가 완료되었을때 받는 리스너이다.
     * 구글 결제가 종료되면 이 callback 함수가 수신한다
     * 이후 IAB03 함수로 진행
     */
    PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            sendAppLog("[1]PURCHASE_UPDATE_EVENT", "Receive Event from google" );
            // A null or empty list with an OK code is handled as an error below, which resets the
            // step and reports through onError.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && purchases.size() > 0) {
                logD("purchase Success, No consume");
                IAB_CURRENT_STATE = E_BILLING_STEP.IAB_02_STATE_GOOGLE_PURCHASE_DONE;
                onPurchaseSuccess();

                for (Purchase purchase : purchases) {
                    // Only the first product of each purchase is used; an id outside the six known
                    // ones maps to an empty code and is skipped.
                    String where_use_code = skuToWhereUseCode(purchase.getProducts().get(0));
                    if(where_use_code.isEmpty())
                        continue;
                    sendAppLog("[1]PURCHASE_UPDATE_EVENT", " state : " + purchase.getPurchaseState() + " , " +
                            purchase.getProducts().get(0) + ", " +
                            "getOrderId : " + purchase.getOrderId() );
                    // Pending purchases are logged but not registered; they are picked up later by
                    // CheckResumePurchase once they are no longer pending.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        IAB03_action_api_server_purchase(where_use_code, purchase );
                    }
                }
            } else {
                logE("onPurchasesUpdated error... responseCode = " + billingResult.getResponseCode() + ", message = " + billingResult.getDebugMessage());
                sendAppLog("[1]PURCHASE_UPDATE_EVENT", " ERROR (responseCode = " + billingResult.getResponseCode() + ", message = " + billingResult.getDebugMessage() + ")" );
                IAB05_reset_state();
                onError(billingResult);
            }
        }
    };

    /**
     * Unconsumed purchases are still returned by the store, so this replays purchases whose
     * earlier registration or consume never finished. It requires a connected client, which is why
     * initialize calls it from the setup callback.
     */
    public void CheckResumePurchase(){
        sendAppLog("[0]RE_CHECK_PURCHASE", "START from " + getCurrentActivity());

        logD("CheckResumePurchase start");
        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        // The response code is not checked, so an error with an empty list is
                        // treated the same as having nothing to resume.
                        if (list == null || list.isEmpty()) {
                            IAB05_reset_state();
                            logD("CheckResumePurchase onNoItem");
                            onNoItem();
                            sendAppLog("[0]RE_CHECK_PURCHASE", "NO ITEM");
                            return;
                        }
                        for (Purchase purchase : list) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                logD("CheckResumePurchase : " + IAB_CURRENT_STATE + ", querySkuToken : " + purchase.getProducts().get(0));
                                String where_use_code = skuToWhereUseCode(purchase.getProducts().get(0));
                                if(where_use_code.isEmpty())
                                    continue;
                                sendAppLog("[0]RE_CHECK_PURCHASE", "PurchaseState PURCHASED (querySkuToken : " + purchase.getProducts().get(0) +
                                        ", getOrderId : " + purchase.getOrderId() + ")" );
                                // Sends with bRetry set, so any server failure still leads to
                                // consumption instead of leaving the purchase unconsumed again.
                                IAB03_action_api_server_purchase(where_use_code, purchase, true);
                            } else {
                                sendAppLog("[0]RE_CHECK_PURCHASE", "PurchaseState PENDING  (querySkuToken : " + purchase.getProducts().get(0) +
                                        ", getOrderId : " + purchase.getOrderId() + ")" );
                            }
                        }
                    }
                });
    }

    /**
     * IAB00 액션
     * Args : SkuToken
     */
    public boolean IAB00_action_buy(String SkuToken) {

        // 결제 단계가 맞는지 체크.
        if( IAB_CURRENT_STATE != E_BILLING_STEP.IAB_00_STATE_IDLE)
            return false;

        logD( "IAB01_action_buy("+SkuToken+")");
        IAB01_action_google_purchase( SkuToken );
        return true;
    }

    /**
     * IAB01 액션
     * Args : SkuToken
     */
    public void IAB01_action_google_purchase(String SkuToken) {
        logD( "IAB02_action_google_purchase("+SkuToken+")");

        // Fails when the details query has not returned yet or did not include this id.
        if( mSkuDetailsMap.containsKey(SkuToken) == false) {
            logE( "Not found SkuToken.. SkuToken name = "+SkuToken);
            return;
        }

        // From here the step stays at BUY_ACTION until the purchase listener either advances it or
        // resets it.
        IAB_CURRENT_STATE = E_BILLING_STEP.IAB_01_STATE_BUY_ACTION;

        SkuDetails skuDetails = mSkuDetailsMap.get(SkuToken);
        if( skuDetails == null){
            logE( "SkuDetails is null.. SkuToken name = "+SkuToken);
            return;
        }

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        // The result arrives through mPurchasesUpdatedListener, not through this call.
        mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
    }

    public void IAB03_action_api_server_purchase(String where_use_code, Purchase pItem){
        IAB03_action_api_server_purchase(where_use_code, pItem,false);
    }

    /**
     * Registers the purchase with the server, then consumes it on the store once the server has
     * accepted it. The request goes through the UI thread and is watched by a 10 second timer.
     */
    public void IAB03_action_api_server_purchase(String where_use_code, Purchase pItem, boolean bRetry){
        logD( "IAB03_action_api_server_purchase("+where_use_code+")");

        RequestParams params = new RequestParams();
        // Token counts are chosen by the product code here; for example gem500 arrives as
        // C0000500, from skuToWhereUseCode.
        params.add("whereUseCode", where_use_code);
        params.add("storeOrderId", pItem.getOrderId() );// getOrderid
        params.add("productId", pItem.getProducts().get(0) );        // get SKU
        params.add("purchaseToken", pItem.getPurchaseToken() );
        params.add("osType", "ANDROID");

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendAppLog("[2]API_SERVER_PURCHASE", "RETRY(" + bRetry + ") SEND params : " + params);
                ApiHelper.getInstance().purchaseToken(params, new CallbackHandler(mActivity) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                        stopPaymentTimer();
                        String strResponse = new String(body);
                        try {
                            logD("purchaseToken success response : " + strResponse);
                            sendAppLog("[2]API_SERVER_PURCHASE", "RETRY(" + bRetry + ") onSuccess response : " + strResponse);

                            // Marked done before parsing, so a parse failure below leaves the step
                            // at API_SERVER_PURCHASE_DONE and skips consumption.
                            IAB_CURRENT_STATE = E_BILLING_STEP.IAB_03_STATE_API_SERVER_PURCHASE_DONE;

                            TokenContent tokenContent = Utils.parseJsonData(new JSONObject(strResponse), TokenContent.class);
                            // Stores the balance returned by the server rather than adding the
                            // product amount locally.
                            Utils.putSharedPrefInt(mActivity.getString(R.string.pref_remain_token), tokenContent.getTokenBalances());

                            IAB04_action_google_consume(pItem);
                        }
                        catch (Exception e) {
                            CustomLog.e(TAG, "Exception : " + e.toString() );
                            sendAppLog("[2]API_SERVER_PURCHASE", "Exception : " + e );
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable e) {
                        stopPaymentTimer();
                        super.onFailure(statusCode, headers, body, e);
                        logD("purchaseToken fail response : " + statusCode);
                        sendAppLog("[2]API_SERVER_PURCHASE", "RETRY(" + bRetry + ") onFail statusCode : " + statusCode );

                        // A 409 response, or any failure during a replay, still consumes the
                        // purchase. Other first-attempt failures reset to idle without consuming,
                        // so the purchase stays owned and CheckResumePurchase retries it later.
                        if( statusCode == 409 || bRetry == true) {
                            IAB04_action_google_consume(pItem);
                        }
                        else {
                            IAB05_reset_state();
                        }
                    }
                }, mActivity);
                // Started after the request is issued; whichever callback runs first cancels it.
                startPaymentTimer(params.toString());
            }
        });
    }

    private Timer paymentTimer;
    /**
     * Shared by all requests of this instance, so starting a new timer cancels the previous one's
     * pending warning.
     */
    private void stopPaymentTimer(){
        if( paymentTimer != null) {
            paymentTimer.cancel();
            paymentTimer = null;
        }
    }

    /**
     * If no response arrives within 10000 ms, only a "No Response" app log is sent; the request
     * itself is not cancelled or retried.
     */
    private void startPaymentTimer(final String msg){
        stopPaymentTimer();

        paymentTimer = new Timer();
        paymentTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendAppLog("[2]API_SERVER_PURCHASE", "No Response " + msg );
            }
        }  , 10000);
    }

    /**
     * IAB04 액션
     * 방금 구매한 PURCHASE 아이템 전달
     */
    public void IAB04_action_google_consume(Purchase purchase) {
        logD( "IAB04_action_google_consume()");
        sendAppLog("[3]GOOGLE_CONSUME", "START state " + purchase.getPurchaseState() );

        // Purchases that are not PURCHASED are ignored, leaving the step unchanged.
        if ( purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // consume
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            ConsumeResponseListener consumeListener = (billingResult, outToken) -> {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    logE("onConsumeResponse error... responseCode = " + billingResult.getResponseCode() + ", message = " + billingResult.getDebugMessage());
                    sendAppLog("[3]GOOGLE_CONSUME", "ERROR  (responseCode = " + billingResult.getResponseCode() + ", message = " + billingResult.getDebugMessage() + ")" );
                    // Resets before notifying, so onConsumeError sees the idle step and a new
                    // purchase can start.
                    IAB05_reset_state();
                    onConsumeError(billingResult);
                } else {
                    logD("onConsumeResponse -- purchaseToken : " + outToken + " -- done.");

                    // Set before onConsumeDone so the callback sees CONSUME_DONE; the reset right
                    // after returns to idle.
                    IAB_CURRENT_STATE = E_BILLING_STEP.IAB_04_STATE_GOOGLE_CONSUME_DONE;
                    // update ui
                    onConsumeDone();
                    // Reset state
                    IAB05_reset_state();
                    sendAppLog("[3]GOOGLE_CONSUME", "::: COMPLETION :::" );
                }
            };
            mBillingClient.consumeAsync(consumeParams, consumeListener);
        }
    }

    /**
     * IAB05 액션
     */
    public void IAB05_reset_state() {
        logD( "IAB05_reset_state()");
        IAB_CURRENT_STATE = E_BILLING_STEP.IAB_00_STATE_IDLE;
    }

    /**
     * GET WHERE USE CODE
     */
    private String skuToWhereUseCode( String sku ){
        String where_use_code = "";

        switch (sku){
            case MyBillingImpl.SKU_TOKEN_1:
                where_use_code = "C0000200";
                break;

            case MyBillingImpl.SKU_TOKEN_2:
                where_use_code = "C0000500";
                break;

            case MyBillingImpl.SKU_TOKEN_3:
                where_use_code = "C0001200";
                break;

            case MyBillingImpl.SKU_TOKEN_4:
                where_use_code = "C0002500";
                break;

            case MyBillingImpl.SKU_TOKEN_5:
                where_use_code = "C0006000";
                break;

            case MyBillingImpl.SKU_TOKEN_6:
                where_use_code = "C0010000";
                break;

            default:
                break;
        }

        return where_use_code;
    }

    /**
     * Returns the store's price string, already formatted for the user's locale and currency.
     */
    public static String getFormattedPrice(SkuDetails skuDetails) {
        return skuDetails.getPrice();
    }

    /**
     * onPurchaseSuccess fires when the store reports a completed buy; onNoItem fires when the
     * replay finds nothing owned; onConsumeDone and onConsumeError end the consume step; onError
     * covers failed or cancelled buys; onUpdateUI fires after product details load.
     */
    public abstract void onPurchaseSuccess();
    public abstract void onNoItem();
    public abstract void onConsumeDone();
    public abstract void onError(BillingResult billingResult );
    public abstract void onConsumeError(BillingResult billingResult );
    public abstract void onUpdateUI();

    /**
     * Safe to call once per instance at teardown; after it, initialize would reconnect the same
     * client object.
     */
    public void endConnection(){
        logD("endConnection");
        if( paymentTimer != null ) {
            paymentTimer.cancel();
            paymentTimer = null;
        }

        // mBillingClient is always set by the constructor, so only its connection state is checked
        // here.
        if( mBillingClient.isReady() )
            mBillingClient.endConnection();
    }

    private void logD(String msg){
    }
    private void logE(String msg){
    }

    /**
     * Every payment event is posted to the server on the UI thread, together with the user number,
     * the screen name and the send time in milliseconds; the response is ignored.
     */
    private void sendAppLog(String logType, String eventMsg ) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams();
                params.add("userCallNumber", ArgoConstants.MY_CALL_NUMBER);		//유저 전화번호
                params.add("eventType", "PAYMENT");
                params.add("logType", logType );
                // The message is prefixed with the screen name, for example [MainActivity] Receive
                // Event from google.
                params.add("msg", "["+ getCurrentActivity() + "] " + eventMsg );					    //메시지
                params.add("timestamp", Long.toString(System.currentTimeMillis()) );	//메시지 전송 시간(유닉스 타임)

                logD(":::::::::  sendAppLog : " + params.toString() );
                ApiHelper.getInstance().postAppLog(params, new CallbackHandler( mActivity ) {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable e) {
                        super.onFailure(statusCode, headers, body, e);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] body) {

                    }
                });
            }
        });
    }

    /**
     * Keeps the last dotted part of the local class name, so ui.MainActivity becomes MainActivity;
     * a name without dots is returned whole.
     */
    private String getCurrentActivity(){
        String activity = "Activity NULL Unknown";
        if( mActivity != null ){
            String[] nameParts = mActivity.getLocalClassName().split("\\.");
            activity = nameParts[nameParts.length-1];
        }
        return activity;
    }
}
