/*
 * Robolectric tests of the gem balance across the shop, the back end's token endpoints and the
 * in-app purchase prompts. The static BillingClient.answerPaid switch decides whether a launched
 * purchase is paid, and owned() lists the purchases the Play account still has unconsumed. Each
 * test builds an account with user(), optionally granting gems or spending uses on the server, and
 * then calls start(). The balance is checked on the server through tokensOnServer, on screen
 * through menu_token_count and in shared preferences. tearDown undoes the shared billing state and
 * closes any random-call peer.
 */
package com.zendaza.argo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.zendaza.argo.Activity.main.PurchaseActivity;
import com.zendaza.argo.AppHost;
import com.zendaza.argo.BackendClient;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Dialog.CustomConfirmDialog;
import com.zendaza.argo.Dialog.PromotionDialog;
import com.zendaza.argo.Dialog.PurchaseDialog;
import com.zendaza.argo.Fragment.CallFragment;
import com.zendaza.argo.Fragment.CallPagerFragment;
import com.zendaza.argo.Fragment.RandomPeer;
import com.zendaza.argo.R;
import com.zendaza.argo.SignedIn;
import com.zendaza.argo.Utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Gems: the shop (Play Billing stand-in and the back end's credit), spending and the purchase prompts. */
@RunWith(RobolectricTestRunner.class)
public class GemsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Purchases handed to buyOnPlay's listener; the list builds up across calls within one test.
     */
    private final List<Purchase> bought = new ArrayList<>();
    private SignedIn u;
    /**
     * Kept apart from u.host because the gift test replaces it with a new AppHost after restarting
     * the app.
     */
    private AppHost host;
    private MainActivity main;
    /**
     * Set only by the gift test; when it stays null, tearDown skips the call shutdown.
     */
    private RandomPeer peer;

    @After
    public void tearDown() throws Exception {
        // Resets the switch so the next test starts with purchases unpaid.
        BillingClient.answerPaid = false;
        BillingClient play = BillingClient.newBuilder(app).setListener((r, p) -> { }).build();
        for (Purchase left : owned())                         // none unless the test failed: the next user's app would get it
            play.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(left.getPurchaseToken()).build(), (r, t) -> { });
        if (peer != null) {
            // Finishes the current activity and runs pending tasks before closing the peer, then
            // closes the peer's link if one was opened.
            host.current().finish();
            host.advance(0);
            peer.closeBlocking();
            if (peer.link != null) peer.link.close();
        }
    }

    /** A fresh user (no gems) granted the given gems, who spent the given uses on the server before logging in. */
    private void user(int gems, String... spent) {
        u = new SignedIn("M", 1995);
        host = u.host;
        // Gems are granted only when the count is positive; a count of 0 leaves a fresh account
        // with no gems.
        if (gems > 0) BackendClient.grant(u.account.callNumber, gems);
        // Each code is recorded as a use on the server before the app starts, so the app learns of
        // it only from the server.
        for (String code : spent)
            BackendClient.call("POST", "api/token/use", "userCallNumber", u.account.callNumber, "whereUseCode", code);
    }

    private void start() {
        main = MainScreenTest.started(u);
    }

    /** Opens the shop from the drawer and waits until its prices are shown (the spinner gone). */
    private PurchaseActivity openShop() {
        main.mRootDrawerLayout.openDrawer(GravityCompat.START, false);
        // Runs pending tasks so the drawer's shop button is laid out before the click.
        host.advance(0);
        host.click(R.id.main_drawer_shop_btn);
        PurchaseActivity shop = host.waitFor(PurchaseActivity.class, 5000);
        host.until(() -> host.dialog() == null, 5000);
        return shop;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int tokensOnServer() {
        // The server's tokenBalances for the test user, read without going through the app.
        return BackendClient.call("GET", "api/token/remain", "userCallNumber", u.account.callNumber).get("tokenBalances").getAsInt();
    }

    /** The Play account's purchases not consumed yet, as a Play client sees them. */
    private List<Purchase> owned() {
        List<Purchase> out = new ArrayList<>();
        // A separate client runs the query, and the advance below runs its callback so that out is
        // filled before it is returned.
        BillingClient.newBuilder(app).setListener((r, p) -> { }).build().queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build(), (r, p) -> out.addAll(p));
        host.advance(0);
        return out;
    }

    @Test
    public void aNewAccountHasNoGems_theShopShowsTheSixPacksAndAnUnpaidPurchaseAddsNone() {
        user(0);
        start();
        PurchaseActivity shop = openShop();
        // The price and pack-size arrays line up by index with the six packs, top to bottom.
        int[] prices = {R.id.token_count1, R.id.token_count2, R.id.token_count3, R.id.token_count4, R.id.token_count5, R.id.token_count6};
        int[] packs = {R.id.token_desc1, R.id.token_desc2, R.id.token_desc3, R.id.token_desc4, R.id.token_desc5, R.id.token_desc6};
        String[] price = {"₩2,500", "₩5,900", "₩12,000", "₩25,000", "₩59,000", "₩99,000"};
        String[] gems = {"200", "500", "1,200", "2,500", "6,000", "10,000"};
        for (int i = 0; i < 6; i++) {
            assertEquals(price[i], text(shop, prices[i]));
            assertEquals(gems[i], text(shop, packs[i]));
        }
        // A new account's balance is 0.
        assertEquals("0", text(shop, R.id.menu_token_count));

        // The Play account does not pay: the shop says the purchase failed, and closes on confirm.
        host.click(R.id.token_purchase_btn2);
        // With answerPaid false the purchase is refused, and the shop shows this failure dialog.
        AlertDialog failed = (AlertDialog) host.dialog();
        assertEquals(app.getString(R.string.LN_CASH_ISSUE) + "\n" + app.getString(R.string.help_email),
                ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
        // The refused purchase left no gems on the server and no unconsumed purchase on the Play
        // account.
        assertEquals(0, tokensOnServer());
        assertTrue(owned().isEmpty());
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor(MainActivity.class, 5000);
        // Closing through the failure dialog returns RESULT_CANCELED to the main screen.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(shop).getResultCode());
        assertEquals("0", text(main, R.id.menu_token_count));
    }

    @Test
    public void aPaidPackIsCreditedConsumedAndShownOnTheMainScreen() {
        // 100 granted plus the third pack's 1,200 gems gives the 1,300 shown and stored on the
        // server.
        user(100);
        start();
        BillingClient.answerPaid = true;
        PurchaseActivity shop = openShop();
        host.click(R.id.token_purchase_btn3);
        host.until(() -> "1,300".equals(text(shop, R.id.menu_token_count)), 10000);
        assertEquals(1300, tokensOnServer());
        // The credited purchase is consumed, so the Play account owns nothing.
        assertTrue(owned().isEmpty());
        assertNull(host.dialog());

        host.click(R.id.purchase_title_back);
        host.waitFor(MainActivity.class, 5000);
        // Leaving the shop after a purchase returns RESULT_PURCHASE_SUCCESS, and the main screen
        // then shows the new balance.
        assertEquals(MainActivity.RESULT_PURCHASE_SUCCESS, shadowOf(shop).getResultCode());
        host.until(() -> "1,300".equals(text(main, R.id.menu_token_count)), 5000);
    }

    /** Pays for a pack on the Play account through a Play client, as an earlier run of the app did. */
    private Purchase buyOnPlay(String sku) {
        // Queries the details of the one SKU, launches the billing flow with no activity, and
        // returns the last purchase that the listener appended to bought; the SKU must be known or
        // details.get(0) fails.
        BillingClient play = BillingClient.newBuilder(app).setListener((r, p) -> bought.addAll(p)).build();
        List<SkuDetails> details = new ArrayList<>();
        play.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(sku))
                .setType(BillingClient.SkuType.INAPP).build(), (r, d) -> details.addAll(d));
        host.advance(0);
        play.launchBillingFlow(null, BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build());
        host.advance(0);
        return bought.get(bought.size() - 1);
    }

    @Test
    public void aPurchaseCreditedButNotConsumedIsSentAgainAtTheNextStartRefusedAndConsumed() {
        user(100);
        BillingClient.answerPaid = true;
        // An earlier run: paid on Play and credited by the back end, then gone before the consume.
        Purchase left = buyOnPlay("gem200");
        // The server credits the purchase directly: 100 plus 200 from gem200 gives 300, while the
        // purchase is still unconsumed on Play.
        BackendClient.call("POST", "api/token/purchase", "userCallNumber", u.account.callNumber, "whereUseCode", "C0000200",
                "storeOrderId", left.getOrderId(), "productId", "gem200", "purchaseToken", left.getPurchaseToken(), "osType", "ANDROID");
        assertEquals(300, tokensOnServer());

        start();
        // At start the app resends the owned purchase; the server refuses it and the balance stays
        // 300, and the app consumes it so owned() becomes empty.
        host.until(() -> owned().isEmpty(), 10000);
        assertEquals(300, tokensOnServer());
        assertEquals("300", text(main, R.id.menu_token_count));
    }

    @Test
    public void spendingMoreGemsThanTheBalanceOffersTheShop() {
        user(0);                                              // a new account: the camera switch costs 20
        start();
        // With 0 gems and a cost of 20, the switch shows a purchase prompt instead of switching.
        main.findViewById(R.id.btn_camera_direction).performClick();
        host.advance(0);
        CustomConfirmDialog prompt = (CustomConfirmDialog) host.dialog();
        String gem = app.getString(R.string.LN_GEM);
        assertEquals(app.getString(R.string.LN_CASH_NEED_OTHER, gem), ((TextView) prompt.findViewById(R.id.dialog_title)).getText().toString());
        // The content text gets 1, 20 and the gem word as format arguments.
        assertEquals(app.getString(R.string.LN_CASH_NEED_CAMERA_CHANGE, 1, 20, gem),
                ((TextView) prompt.findViewById(R.id.dialog_content)).getText().toString());
        host.click(R.id.dialog_confirm);
        // The shop is closed without buying, so the camera stays front-facing and the server still
        // holds 0 gems.
        host.waitFor(PurchaseActivity.class, 5000).finish();
        host.waitFor(MainActivity.class, 5000);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ArgoConstants.CURRENT_CAMERA_FACING);
        assertEquals(0, tokensOnServer());

        // A direct call that ended for lack of gems offers the shop as well.
        main.onActivityResult(BaseActivity.REQUEST_DIRECT_CALL, BaseActivity.RESULT_DIRECT_NOT_ENOUGH_TOKEN, null);
        PromotionDialog promotion = (PromotionDialog) host.dialog();
        assertEquals(app.getString(R.string.LN_DIRECTCALL_END_NOT_ENOUGH_TOKEN),
                ((TextView) promotion.findViewById(R.id.promotion_text)).getText().toString());
        host.click(R.id.promotion_purchase);
        host.waitFor(PurchaseActivity.class, 5000);
    }

    @Test
    public void aCameraPassStillRunningOnTheServerIsNotPaidAgain_theBalanceSentIsKept() {
        user(0);
        start();
        // Gems are granted after start; the app only learns of them through its stored balance,
        // which the wait checks.
        BackendClient.grant(u.account.callNumber, 100);
        host.until(() -> Utils.getSharedPrefInt(app.getString(R.string.pref_remain_token)) == 100, 10000);
        // The day's pass bought meanwhile on another phone of the same account: this one does not know it.
        BackendClient.call("POST", "api/token/use", "userCallNumber", u.account.callNumber, "whereUseCode", "P006");
        main.findViewById(R.id.btn_camera_direction).performClick();
        host.advance(0);
        ((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.until(() -> ArgoConstants.CURRENT_CAMERA_FACING == Camera.CameraInfo.CAMERA_FACING_BACK, 5000);
        // The server's 80 is the 100 granted less the pass recorded above; the switch charges
        // nothing more, and the app stores the balance the server returned.
        assertEquals(80, tokensOnServer());
        assertEquals(80, Utils.getSharedPrefInt(app.getString(R.string.pref_remain_token)));
        // The switch also stores an expiry date for the camera pass.
        assertNotNull(Utils.getSharedPrefString(app.getString(R.string.pref_camera_change_expiry_date)));
    }

    @Test
    public void inACallAGiftShortOfGemsOpensThePurchaseDialogWhichBuysTheSameWay() throws Exception {
        user(100);
        start();
        // The app's next start: the gift prices kept from the first run are there when the call pages are built.
        main.finish();
        host.advance(0);
        host = new AppHost();
        host.launchApp();
        main = host.waitFor(MainActivity.class, 20000);
        // Waits until both mCmd_1 and mCmd_2 are empty before using the call pager.
        host.until(() -> main.mCmd_1.isEmpty() && main.mCmd_2.isEmpty(), 15000);
        host.click(R.id.main_tab_callpager);
        CallPagerFragment pager = (CallPagerFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CallPagerFragment).findFirst().get();
        peer = new RandomPeer("F").match("A");
        // Page 1 is shown, and the call fragment with index 1 is the one that gets the match.
        pager.mViewPager.setCurrentItem(1);
        host.advance(0);
        CallFragment call = (CallFragment) pager.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CallFragment && ((CallFragment) f).index == 1).findFirst().get();
        View page = call.getView();
        // Waits for the peer's link and the shown profile before acting on the page.
        host.until(() -> peer.link != null && page.findViewById(R.id.user_profile_container).getVisibility() == View.VISIBLE, 10000);
        page.findViewById(R.id.btn_blur_off).performClick();            // the peer unblurred: the gift button shows
        host.until(() -> page.findViewById(R.id.btn_gift).getVisibility() == View.VISIBLE, 5000);

        page.findViewById(R.id.btn_gift).performClick();
        RecyclerView gifts = page.findViewById(R.id.gift_recycler_view);
        // Gives the gift list 100 ms to lay out, so position 3 has a view holder.
        host.advance(100);
        gifts.findViewHolderForAdapterPosition(3).itemView.performClick();   // G004: 300 gems
        host.advance(0);
        ((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.advance(0);
        // Found among all shown dialogs, because host.dialog() may still be the loading dialog on
        // top.
        PurchaseDialog shop = (PurchaseDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof PurchaseDialog).findFirst().get();
        host.until(() -> !(host.dialog() instanceof com.zendaza.argo.Dialog.LoadingDialog), 5000);   // its spinner hides once the prices are in
        assertEquals("₩2,500", ((TextView) shop.findViewById(R.id.token_count1)).getText().toString());
        assertEquals("10,000", ((TextView) shop.findViewById(R.id.token_desc6)).getText().toString());
        // The dialog shows the current balance of 100.
        assertEquals("100", ((TextView) shop.findViewById(R.id.menu_token_count)).getText().toString());

        BillingClient.answerPaid = true;
        // The fourth pack adds 2,500 gems: 100 plus 2,500 gives 2,600 on screen and on the server.
        shop.findViewById(R.id.token_purchase_btn4).performClick();
        host.until(() -> "2,600".equals(((TextView) shop.findViewById(R.id.menu_token_count)).getText().toString()), 10000);
        assertEquals(2600, tokensOnServer());
        assertTrue(owned().isEmpty());
        // The purchase dialog stays open after a successful purchase.
        assertTrue(shop.isShowing());
    }
}
