package com.zendaza.argo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.zendaza.argo.Activity.main.PurchaseActivity;
import com.zendaza.argo.BackendClient;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Dialog.CustomConfirmDialog;
import com.zendaza.argo.Dialog.PromotionDialog;
import com.zendaza.argo.R;
import com.zendaza.argo.SignedIn;
import com.zendaza.argo.Utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Gems: the shop (Play Billing stand-in and the back end's credit), spending and the purchase prompts. */
@RunWith(RobolectricTestRunner.class)
public class GemsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Purchase> bought = new ArrayList<>();
    private SignedIn u;
    private MainActivity main;

    @After
    public void unpaid() {
        BillingClient.answerPaid = false;
    }

    /** A fresh user who spent the given uses on the server before logging in. */
    private SignedIn user(String... spent) {
        u = new SignedIn("M", 1995);
        for (String code : spent)
            BackendClient.call("POST", "api/token/use", "userCallNumber", u.account.callNumber, "whereUseCode", code);
        return u;
    }

    private void start() {
        main = MainScreenTest.started(u);
    }

    /** Opens the shop from the drawer and waits until its prices are shown (the spinner gone). */
    private PurchaseActivity openShop() {
        main.mRootDrawerLayout.openDrawer(GravityCompat.START, false);
        u.host.advance(0);
        u.host.click(R.id.main_drawer_shop_btn);
        PurchaseActivity shop = u.host.waitFor(PurchaseActivity.class, 5000);
        u.host.until(() -> u.host.dialog() == null, 5000);
        return shop;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int tokensOnServer() {
        return BackendClient.call("GET", "api/token/remain", "userCallNumber", u.account.callNumber).get("tokenBalances").getAsInt();
    }

    /** The Play account's purchases not consumed yet, as a Play client sees them. */
    private List<Purchase> owned() {
        List<Purchase> out = new ArrayList<>();
        BillingClient.newBuilder(app).setListener((r, p) -> { }).build().queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build(), (r, p) -> out.addAll(p));
        u.host.advance(0);
        return out;
    }

    @Test
    public void theShopShowsTheSixPacksAndAnUnpaidPurchaseAddsNoGems() {
        user();
        start();
        PurchaseActivity shop = openShop();
        int[] prices = {R.id.token_count1, R.id.token_count2, R.id.token_count3, R.id.token_count4, R.id.token_count5, R.id.token_count6};
        int[] packs = {R.id.token_desc1, R.id.token_desc2, R.id.token_desc3, R.id.token_desc4, R.id.token_desc5, R.id.token_desc6};
        String[] price = {"₩2,500", "₩5,900", "₩12,000", "₩25,000", "₩59,000", "₩99,000"};
        String[] gems = {"200", "500", "1,200", "2,500", "6,000", "10,000"};
        for (int i = 0; i < 6; i++) {
            assertEquals(price[i], text(shop, prices[i]));
            assertEquals(gems[i], text(shop, packs[i]));
        }
        assertEquals("100", text(shop, R.id.menu_token_count));

        // The Play account does not pay: the shop says the purchase failed, and closes on confirm.
        u.host.click(R.id.token_purchase_btn2);
        AlertDialog failed = (AlertDialog) u.host.dialog();
        assertEquals(app.getString(R.string.LN_CASH_ISSUE) + "\n" + app.getString(R.string.help_email),
                ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
        assertEquals(100, tokensOnServer());
        assertTrue(owned().isEmpty());
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        u.host.waitFor(MainActivity.class, 5000);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(shop).getResultCode());
        assertEquals("100", text(main, R.id.menu_token_count));
    }

    @Test
    public void aPaidPackIsCreditedConsumedAndShownOnTheMainScreen() {
        user();
        start();
        BillingClient.answerPaid = true;
        PurchaseActivity shop = openShop();
        u.host.click(R.id.token_purchase_btn3);
        u.host.until(() -> "1,300".equals(text(shop, R.id.menu_token_count)), 10000);
        assertEquals(1300, tokensOnServer());
        assertTrue(owned().isEmpty());
        assertNull(u.host.dialog());

        u.host.click(R.id.purchase_title_back);
        u.host.waitFor(MainActivity.class, 5000);
        assertEquals(MainActivity.RESULT_PURCHASE_SUCCESS, shadowOf(shop).getResultCode());
        u.host.until(() -> "1,300".equals(text(main, R.id.menu_token_count)), 5000);
    }

    /** Pays for a pack on the Play account through a Play client, as an earlier run of the app did. */
    private Purchase buyOnPlay(String sku) {
        BillingClient play = BillingClient.newBuilder(app).setListener((r, p) -> bought.addAll(p)).build();
        List<SkuDetails> details = new ArrayList<>();
        play.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(sku))
                .setType(BillingClient.SkuType.INAPP).build(), (r, d) -> details.addAll(d));
        u.host.advance(0);
        play.launchBillingFlow(null, BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build());
        u.host.advance(0);
        return bought.get(bought.size() - 1);
    }

    @Test
    public void aPurchaseCreditedButNotConsumedIsSentAgainAtTheNextStartRefusedAndConsumed() {
        user();
        BillingClient.answerPaid = true;
        // An earlier run: paid on Play and credited by the back end, then gone before the consume.
        Purchase left = buyOnPlay("gem200");
        BackendClient.call("POST", "api/token/purchase", "userCallNumber", u.account.callNumber, "whereUseCode", "C0000200",
                "storeOrderId", left.getOrderId(), "productId", "gem200", "purchaseToken", left.getPurchaseToken(), "osType", "ANDROID");
        assertEquals(300, tokensOnServer());

        start();
        u.host.until(() -> owned().isEmpty(), 10000);
        assertEquals(300, tokensOnServer());
        assertEquals("300", text(main, R.id.menu_token_count));
    }

    @Test
    public void spendingMoreGemsThanTheBalanceOffersTheShop() {
        user("D001", "P005", "P004");                          // 15 gems left; the camera switch costs 20
        start();
        main.findViewById(R.id.btn_camera_direction).performClick();
        u.host.advance(0);
        CustomConfirmDialog prompt = (CustomConfirmDialog) u.host.dialog();
        String gem = app.getString(R.string.LN_GEM);
        assertEquals(app.getString(R.string.LN_CASH_NEED_OTHER, gem), ((TextView) prompt.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals(app.getString(R.string.LN_CASH_NEED_CAMERA_CHANGE, 1, 20, gem),
                ((TextView) prompt.findViewById(R.id.dialog_content)).getText().toString());
        u.host.click(R.id.dialog_confirm);
        u.host.waitFor(PurchaseActivity.class, 5000).finish();
        u.host.waitFor(MainActivity.class, 5000);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ArgoConstants.CURRENT_CAMERA_FACING);
        assertEquals(15, tokensOnServer());

        // A direct call that ended for lack of gems offers the shop as well.
        main.onActivityResult(BaseActivity.REQUEST_DIRECT_CALL, BaseActivity.RESULT_DIRECT_NOT_ENOUGH_TOKEN, null);
        PromotionDialog promotion = (PromotionDialog) u.host.dialog();
        assertEquals(app.getString(R.string.LN_DIRECTCALL_END_NOT_ENOUGH_TOKEN),
                ((TextView) promotion.findViewById(R.id.promotion_text)).getText().toString());
        u.host.click(R.id.promotion_purchase);
        u.host.waitFor(PurchaseActivity.class, 5000);
    }

    @Test
    public void aCameraPassStillRunningOnTheServerIsNotPaidAgain() {
        user("P006");                                          // the day's pass, bought on another phone
        start();
        main.findViewById(R.id.btn_camera_direction).performClick();
        u.host.advance(0);
        ((AlertDialog) u.host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        u.host.until(() -> ArgoConstants.CURRENT_CAMERA_FACING == Camera.CameraInfo.CAMERA_FACING_BACK, 5000);
        assertEquals(80, tokensOnServer());
        assertEquals("80", text(main, R.id.menu_token_count));
        assertNotNull(Utils.getSharedPrefString(app.getString(R.string.pref_camera_change_expiry_date)));
    }
}
