/*
 * Drives one random call through the InCall helper, which holds the signed-in user (c.me), the
 * call pager (c.pager), the call page's view (c.page) and the other user (c.peer), whose sent
 * frames and received message types the tests read. Each test builds its own InCall, and tearDown
 * closes it. Outgoing data-channel messages are read by their position in sending order with
 * c.frame(n), so every later index and frame count depends on each send above it. Gem balances are
 * read straight from the back end with BackendClient and compared with what the app shows.
 */
package com.zendaza.argo.Fragment;

import static com.zendaza.argo.Fragment.InCall.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;
import com.zendaza.argo.Activity.MainMenuTest;
import com.zendaza.argo.BackendClient;
import com.zendaza.argo.SignedIn;
import com.zendaza.argo.Dialog.PurchaseDialog;
import com.zendaza.argo.Others.ItemContentManager;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Utils;
import com.zendaza.argo.WebRTC.PeerConnectionClient;
import com.zendaza.argo.view.ObjectDetector.BadObjectDetector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;

/** What passes between the two users of a random call over the data channel: chat, icons, likes, gifts. */
@RunWith(RobolectricTestRunner.class)
public class InCallTest {
    /**
     * Set by each test; stays null if the test fails before its InCall is built, which tearDown
     * checks.
     */
    private InCall c;

    @After
    public void tearDown() throws Exception {
        // Closing here also runs after a failed assertion, so no call or connection carries over
        // into the next test.
        if (c != null) c.close();
    }

    /** Picks a line of the quick-message list (0 opens the free-text box). */
    private void pick(int index) {
        // The chat button opens the quick-message list, and the item click either sends that line
        // or, at 0, opens the free-text box; advance(0) runs the posted work so the send or the
        // box exists before the caller goes on.
        c.click(R.id.btn_chat);
        ((ListView) c.page.findViewById(R.id.chatting_list)).performItemClick(null, index, index);
        c.me.host.advance(0);
    }

    /** Types a line in the free-text box and sends it. */
    private void say(String line) {
        // The box must be opened first, because the edit text and the send button are only used
        // after pick(0).
        pick(0);
        ((EditText) c.page.findViewById(R.id.call_chat_edit_text)).setText(line);
        c.click(R.id.btn_send_message);
    }

    @Test
    public void chatLinesGoBothWaysTranslatedWhereAskedAndAnEmptyLineIsNotSent() throws Exception {
        // The phrase is edited in the settings after the main screen has made call page 1, where the call then is.
        c = new InCall(new SignedIn("M", 1995), "ko", 1, host -> MainMenuTest.editQuickMessage(host, 2, "Lunch after this?"));
        assertTrue(c.page.findViewById(R.id.translate_switch).isSelected());    // the other user speaks another language
        // No line has been sent yet, so the own chat bubble is still hidden.
        assertEquals(View.GONE, c.page.findViewById(R.id.call_chat_text_container).getVisibility());
        say("hello");
        JsonObject first = c.frame(0);
        assertEquals("hello", first.get("message").getAsString());
        assertEquals("hello", first.get("translated").getAsString());      // the stand-in's translation: the text unchanged
        // The sent line fills both rows of the own bubble, the up row and the down row.
        assertEquals("hello", c.text(R.id.call_send_chata_up));
        assertEquals("hello", c.text(R.id.call_send_chat_down));

        // Turning translation off leaves the next frame's translated field empty, as checked
        // below.
        c.click(R.id.translate_switch);
        say("see you");
        JsonObject second = c.frame(1);
        assertEquals("see you", second.get("message").getAsString());
        assertEquals("", second.get("translated").getAsString());

        // A line of spaces sends no frame, so the quick message below is frame 2 rather than 3.
        say("   ");
        pick(1);                                                                 // a quick message, in both languages
        JsonObject quick = c.frame(2);
        // A quick message carries its text in the app's language and, as the translation, the same
        // string from the Korean resources.
        assertEquals(c.me.host.current().getString(R.string.LN_CALL_MSG1), quick.get("message").getAsString());
        assertEquals(Utils.getLocalizedResources(c.me.host.current(), Locale.KOREAN).getString(R.string.LN_CALL_MSG1),
                quick.get("translated").getAsString());
        assertEquals("Lunch after this?", ((ListView) c.page.findViewById(R.id.chatting_list)).getAdapter().getItem(2));
        pick(2);                                              // edited in the settings: goes as a typed line (translation is off)
        JsonObject edited = c.frame(3);
        assertEquals("Lunch after this?", edited.get("message").getAsString());
        assertEquals("", edited.get("translated").getAsString());
        // Four frames: "hello", "see you", the quick message and the edited one; the blank line
        // added none.
        assertEquals(4, c.peer.frames.size());

        // For a received line, the translation goes in the up row and the original in the down
        // row.
        c.peer.data(message("type", "chat", "message", "안녕", "translated", "hi"));
        c.me.host.until(() -> "hi".equals(c.text(R.id.call_recv_chat_up)), 5000);
        assertEquals("안녕", c.text(R.id.call_recv_chat_down));
        assertEquals(View.VISIBLE, c.page.findViewById(R.id.call_recv_chat_container).getVisibility());

        // With the channel closed, the CHAT level turns unavailable; a send then shows the
        // not-supported dialog and adds no frame, so the count stays at 4.
        c.peer.link.close();                                                     // the data channel is gone, the call not
        c.me.host.until(() -> !PeerConnectionClient.getInstance().isAvailableLevel(PeerConnectionClient.DataChannelParameters.ChannelLevel.CHAT), 5000);
        pick(1);
        assertEquals(c.me.host.current().getString(R.string.LN_CALL_NOT_SUPPORT),
                ((TextView) c.me.host.dialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(4, c.peer.frames.size());
    }

    @Test
    public void theSpeakerMuteAndTheFilterReachTheMediaAndTheBadObjectCheckEndsTheCallOnlyWhenItFindsOne() throws Exception {
        c = new InCall("en");
        // The wrapper below counts each check but returns the original detector's answer, so
        // detection itself is unchanged.
        CallPagerFragment.ObjectDetector standIn = c.pager.detector;
        assertTrue(standIn instanceof BadObjectDetector);
        AtomicInteger checks = new AtomicInteger();
        c.pager.detector = frame -> {
            checks.incrementAndGet();
            return standIn.isBadObject(frame);
        };
        // Two checks with nothing found must leave the warning dialog unset.
        c.me.host.until(() -> checks.get() >= 2, 5000);                          // a frame of my video each second: nothing found
        assertNull(c.pager.mWarningDialog);

        PeerConnectionClient pcc = PeerConnectionClient.getInstance();
        c.click(R.id.speaker_mute_switch);
        // The private track fields are read by reflection; each click on the mute switch flips the
        // remote audio track's enabled flag.
        assertFalse(ReflectionHelpers.<Boolean>getField(ReflectionHelpers.getField(pcc, "remoteAudioTrack"), "enabled"));
        c.click(R.id.speaker_mute_switch);
        assertTrue(ReflectionHelpers.<Boolean>getField(ReflectionHelpers.getField(pcc, "remoteAudioTrack"), "enabled"));

        c.click(R.id.btn_wizard);
        c.click(R.id.filter_tab);
        // The grid position of an effect is its FilterType ordinal; HUDSON applies a contrast
        // filter to the local video source.
        c.tap(R.id.test_wizard_view, ItemContentManager.FilterType.HUDSON.ordinal());
        assertTrue(ReflectionHelpers.getField(ReflectionHelpers.getField(pcc, "localVideoSource"), "filter") instanceof GPUImageContrastFilter);

        // A detector that always answers true makes the next checked frame show the warning and
        // end the call.
        c.pager.detector = frame -> true;                                          // something not to be shown: a warning, the call ends
        c.me.host.until(() -> c.pager.mWarningDialog != null && c.pager.mWarningDialog.isShowing(), 5000);
        // The other user sees the end of the call as a "leave" message.
        c.me.host.until(() -> c.peer.received.contains("leave"), 5000);
    }

    @Test
    public void iconsAndLikesGoBothWaysAndAMissingIconIsFetched() throws Exception {
        c = new InCall("en");
        // The switch only appears after the call is up, so the click waits for it.
        c.me.host.until(() -> c.page.findViewById(R.id.blurry_option_switch).isShown(), 5000);
        c.click(R.id.blurry_option_switch);                                      // no blur from now on
        // The preference defaults to true, so false here means the click wrote it.
        assertFalse(Utils.getSharedPrefBoolean(c.me.host.current().getString(R.string.pref_blurry_option_enable), true));
        assertEquals(View.GONE, c.page.findViewById(R.id.blurry_container).getVisibility());
        c.click(R.id.speaker_mute_switch);
        assertTrue(c.pager.isSpeakerMute());
        c.click(R.id.btn_wizard);
        // Grid position 1 sends itemId 2 with file "ec2".
        c.tap(R.id.test_wizard_view, 1);
        JsonObject sent = c.frame(0);
        assertEquals(2, sent.get("itemId").getAsInt());
        assertEquals("ec2", sent.get("file").getAsString());
        SimpleDraweeView shown = c.page.findViewById(R.id.call_content_view);
        assertEquals(View.VISIBLE, shown.getVisibility());

        File ec3 = new File(ItemContentManager.EMOTICON_DIR + "/CONTENT/ec3.webp");
        // Deleting the cached file makes the app fetch it when "ec3" arrives; the wait below needs
        // both the file back on disk and the view shown.
        assertTrue(ec3.delete());
        shown.setVisibility(View.GONE);
        c.peer.data(message("type", "icon", "itemId", 3, "file", "ec3"));
        c.me.host.until(() -> ec3.exists() && shown.getVisibility() == View.VISIBLE, 5000);

        // The like button only shows after a while, hence the longer 7-second timeout.
        c.me.host.until(() -> c.page.findViewById(R.id.btn_like).getVisibility() == View.VISIBLE, 7000);
        c.click(R.id.btn_like);
        JsonObject like = c.frame(1);
        // A like travels as an icon frame with itemId 0 and file "like".
        assertEquals(0, like.get("itemId").getAsInt());
        assertEquals("like", like.get("file").getAsString());
        c.me.host.until(() -> "1".equals(c.text(R.id.like_count_tv)), 5000);
        // The like is counted on the back end against the other user's account.
        assertEquals("1", BackendClient.call("GET", "api/user/info", "userCallNumber", c.peer.account.callNumber)
                .get("likeItCount").getAsString());

        shown.setVisibility(View.GONE);
        c.peer.data(message("type", "icon", "itemId", 0, "file", "like"));
        c.me.host.until(() -> shown.getVisibility() == View.VISIBLE, 5000);
    }

    private int tokensOnServer() {
        // Reads the signed-in user's balance from the server, not from the app's own count.
        return BackendClient.call("GET", "api/token/remain", "userCallNumber", c.me.account.callNumber).get("tokenBalances").getAsInt();
    }

    @Test
    public void aGiftIsPaidOnTheBackEndAndShownAtTheOtherEndAndOneTooDearAsksToBuy() throws Exception {
        c = new InCall("en");
        c.blurOff();
        c.click(R.id.btn_gift);
        c.tap(R.id.gift_recycler_view, 0);                                      // G001, 10 gems of 100
        c.positive();
        JsonObject gift = c.frame(0);
        assertEquals("G001", gift.get("name").getAsString());
        // The gift's price is sent as a negative amount in string form.
        assertEquals("-10", gift.get("amount").getAsString());
        // 100 gems less the 10 for G001 leaves 90 on the server.
        assertEquals(90, tokensOnServer());

        c.peer.data(message("type", "gift", "name", "G002", "amount", "-50"));
        String hearts = c.me.host.current().getString(R.string.pref_remain_heart);
        // Received gifts add their amount to the stored heart count: 50 after G002, then 60 after
        // G999.
        c.me.host.until(() -> Utils.getSharedPrefInt(hearts, 0) == 50, 5000);
        assertEquals(View.VISIBLE, c.page.findViewById(R.id.call_content_view).getVisibility());   // its animation
        c.peer.data(message("type", "gift", "name", "G999", "amount", "-10"));  // a gift of a newer version: counted, not shown
        c.me.host.until(() -> Utils.getSharedPrefInt(hearts, 0) == 60, 5000);
        c.me.host.advance(200);

        c.click(R.id.btn_gift);
        c.tap(R.id.gift_recycler_view, 3);                                      // G004, 300 gems: too dear
        c.positive();
        // The gift costs more than the balance, so a purchase dialog opens and no frame is sent.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof PurchaseDialog && d.isShowing()));

        // Spending 70 on the server directly leaves 20 (90 − 70) while the app still counts 90.
        for (String code : new String[]{"P003", "P005", "P006"})                 // 70 gems spent elsewhere: 20 left
            BackendClient.call("POST", "api/token/use", "userCallNumber", c.me.account.callNumber, "whereUseCode", code);
        ShadowDialog.getShownDialogs().forEach(d -> d.dismiss());
        c.click(R.id.btn_gift);
        // The app lets the 50-gem gift through its own check, the server refuses it, and the
        // result is the toast asking for gems; the frame count stays 1 and the balance stays 20.
        c.tap(R.id.gift_recycler_view, 1);                                      // G002, 50: the app still counts 90
        c.positive();
        c.me.host.until(() -> c.me.host.current().getString(R.string.LN_CASH_NEED_OTHER, c.me.host.current().getString(R.string.LN_GEM))
                .equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(1, c.peer.frames.size());
        assertEquals(20, tokensOnServer());
    }
}
