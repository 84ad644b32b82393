package com.zendaza.argo.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.BackendClient;
import com.zendaza.argo.Dialog.CustomConfirmDialog;
import com.zendaza.argo.R;
import com.zendaza.argo.SignedIn;
import com.zendaza.argo.WebRTC.PeerConnectionClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Random matching on the call pager (page 3 of the main screen) against the signalling server. */
@RunWith(RobolectricTestRunner.class)
public class MatchingTest {
    private final List<Peer> peers = new ArrayList<>();
    private SignedIn me;
    private CallPagerFragment pager;

    /** Another user (RandomPeer), who goes after the test. */
    class Peer extends RandomPeer {
        Peer(String gender) throws Exception {
            super(gender);
            peers.add(this);
        }

        @Override
        public Peer match(String filterGender) {
            super.match(filterGender);
            return this;
        }
    }

    /** The app closes (its search or call ends) and the other users go. */
    @After
    public void tearDown() throws Exception {
        if (me != null && me.host.current() != null) {
            me.host.current().finish();
            me.host.advance(0);
        }
        for (Peer p : peers) {
            p.closeBlocking();
            if (p.link != null) p.link.close();
        }
    }

    /** Signs up (granted 100 gems, spending the given token uses on the server first), signs in and opens the call pager's preview. */
    private void signIn(String gender, String... spent) {
        me = new SignedIn(gender, 1995);
        BackendClient.grant(me.account.callNumber, 100);
        for (String code : spent)
            BackendClient.call("POST", "api/token/use", "userCallNumber", me.account.callNumber, "whereUseCode", code);
        MainActivity main = me.start();
        me.host.click(R.id.main_tab_callpager);
        pager = (CallPagerFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CallPagerFragment).findFirst().get();
    }

    /** Swipes the pager to the next call page, where matching starts. */
    private View swipeOn() {
        pager.mViewPager.setCurrentItem(pager.mViewPager.getCurrentItem() + 1);
        me.host.until(() -> pager.getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof CallFragment && ((CallFragment) f).index == pager.mViewPager.getCurrentItem()), 5000);
        return page().getView();
    }

    private CallFragment page() {
        return (CallFragment) pager.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CallFragment && ((CallFragment) f).index == pager.mViewPager.getCurrentItem())
                .findFirst().get();
    }

    /** Waits until the call page shows the peer (the overlay is filled once the call is up). */
    private void awaitCallWith(View page, Peer peer) {
        me.host.until(() -> peer.link != null && page.findViewById(R.id.user_profile_container).getVisibility() == View.VISIBLE
                && peer.account.callNumber.equals(text(page, R.id.preview_profile_name)), 10000);
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
        me.host.advance(0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void pick(int index) {
        ListView list = me.host.dialog().findViewById(R.id.item_container);
        list.performItemClick(null, index, index);
        me.host.click(R.id.dialog_confirm);
    }

    private int tokensOnServer() {
        return BackendClient.call("GET", "api/token/remain", "userCallNumber", me.account.callNumber).get("tokenBalances").getAsInt();
    }

    @Test
    public void twoUsersAreMatchedAndTheCallComesUpOverTheLoopbackLink() throws Exception {
        signIn("M");
        View page = swipeOn();
        View ad = ((ViewGroup) page.findViewById(R.id.ad_view_parent)).getChildAt(0);
        me.host.until(() -> ad.getVisibility() == View.VISIBLE, 3000);     // the banner while searching
        assertEquals(me.host.current().getString(R.string.LN_CALL_FIND), text(page, R.id.loading_text));

        Peer peer = new Peer("F").match("A");
        awaitCallWith(page, peer);
        assertEquals("United States", text(page, R.id.preview_profile_region_name));
        assertEquals(View.GONE, ad.getVisibility());
        JsonObject meSeen = peer.matched.getAsJsonObject("user");             // the other side sees this user
        assertEquals(me.account.callNumber, meSeen.get("userName").getAsString());
        assertEquals("US", meSeen.get("countryCode").getAsString());

        // ICE connected over the stand-in's socket: the data channel is open both ways.
        assertTrue(PeerConnectionClient.getInstance().isAvailableLevel(PeerConnectionClient.DataChannelParameters.ChannelLevel.CHAT));
        peer.chat("hello there");
        me.host.until(() -> page.findViewById(R.id.call_recv_chat_container).getVisibility() == View.VISIBLE, 5000);
        assertEquals("hello there", text(page, R.id.call_recv_chat_up));

        // The plain first frame: report button, spinner gone, the peer blurred until a face is seen.
        me.host.until(() -> page.findViewById(R.id.report_btn).getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.GONE, page.findViewById(R.id.remote_video_progress).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.blurry_container).getVisibility());
        assertTrue(pager.getCallStartedTimeMs() > 0);
    }

    @Test
    public void aPassSendsBothBackToMatchingAndTheNextUserIsFound() throws Exception {
        signIn("M");
        View page = swipeOn();
        Peer first = new Peer("F").match("A");
        awaitCallWith(page, first);
        Peer second = new Peer("F").match("A");                 // waits while the call goes on
        me.host.advance(300);

        first.send("{\"type\":\"pass\"}");                       // the other user passes this one
        awaitCallWith(page, second);
        assertEquals(1, ReflectionHelpers.<List<?>>getField(page(), "remoteRenderers").size());   // one sink for the second call too
        assertEquals(me.host.current().getString(R.string.LN_CALL_NOT_MATCH), text(page, R.id.loading_text));
        assertEquals(1, pager.mViewPager.getCurrentItem());

        View next = swipeOn();                                    // this user passes: the next page searches
        me.host.until(() -> second.received.contains("pass"), 5000);
        assertEquals(2, pager.mViewPager.getCurrentItem());
        assertEquals(View.VISIBLE, next.findViewById(R.id.include_advertise_view).getVisibility());
        assertTrue(pager.isMatching());
    }

    @Test
    public void endingTheCallFromEitherSideReturnsBothToThePreview() throws Exception {
        signIn("M");
        View page = swipeOn();
        Peer first = new Peer("F").match("A");
        awaitCallWith(page, first);
        click(page, R.id.btn_disconnect);
        me.host.until(() -> first.received.contains("leave"), 5000);
        assertEquals(0, pager.mViewPager.getCurrentItem());
        assertFalse(pager.isMatching());

        page = swipeOn();
        Peer second = new Peer("F").match("A");
        awaitCallWith(page, second);
        second.send("{\"type\":\"leave\"}");
        me.host.until(() -> pager.mViewPager.getCurrentItem() == 0, 5000);
        assertFalse(pager.isMatching());
    }

    @Test
    public void aPaidGenderFilterIsPaidForEachUserItFindsAndAsksToBuyWhenShort() throws Exception {
        signIn("M", "D001", "P005", "P004");                              // 100 - 85: 15 gems left
        me.host.click(R.id.btn_gender_filter);
        pick(2);                                                          // women: 10 gems a user, confirmed
        ((AlertDialog) me.host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        me.host.advance(0);
        assertTrue(pager.getView().findViewById(R.id.btn_gender_filter).isSelected());

        Peer man = new Peer("M").match("M");        // would take this user, but is not a woman
        Peer woman = new Peer("F").match("M");
        View page = swipeOn();
        awaitCallWith(page, woman);
        me.host.until(() -> tokensOnServer() == 5, 5000);
        assertFalse(man.received.contains("matched"));

        click(page, R.id.btn_disconnect);
        me.host.until(() -> "5".equals(text(pager.getView(), R.id.menu_token_count)), 5000);
        me.host.click(R.id.btn_gender_filter);
        pick(1);                                                          // men: 10 gems, 5 left
        assertTrue(me.host.dialog() instanceof CustomConfirmDialog);

        // The filter kept from before still searches; the user it finds cannot be paid: the call ends.
        me.host.dialog().dismiss();
        Peer another = new Peer("F").match("M");
        pager.mViewPager.setCurrentItem(1);
        me.host.until(() -> another.received.contains("leave"), 10000);
        assertEquals(0, pager.mViewPager.getCurrentItem());
        assertEquals(me.host.current().getString(R.string.LN_CASH_NEED_OTHER, me.host.current().getString(R.string.LN_GEM)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(5, tokensOnServer());
    }
}
