/*
 * Drives the app's text chat end to end under Robolectric against a live back end, with a Peer
 * playing the other client. Each test signs in through SignedIn, befriends the peer with
 * FriendsTest.befriend and waits for the chat connection with FriendsTest.connected. It then
 * steers screens by clicking through u.host, and waits with until or waitFor because messages
 * arrive asynchronously. The static helpers flatten the room list, the open room and the chat tab
 * badge into plain strings, so one assertion can compare a whole screen. Peer messages go out
 * through send(me, 1, 0, text).
 */
package com.zendaza.argo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.zendaza.argo.Activity.main.ChatDialogActivity;
import com.zendaza.argo.Activity.main.UserProfileDialogActivity;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.R;
import com.zendaza.argo.SignedIn;
import com.zendaza.argo.Utils.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Text chat between the app and a plain client: the room list, the room, sending and receiving, translation. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Application context, used for string resources and the cache directory that holds the picked
     * photo.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The chat page's rows: call number, last line and unread badge ("(n)", absent when none). */
    static List<String> rooms(SignedIn u, MainActivity main) {
        // Switches to the chat tab first, so the list read below is the page the user would see.
        u.host.click(R.id.main_tab_chatlist);
        ListView list = main.findViewById(R.id.chat_room_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for item i, so rows scrolled
            // out of sight are read too.
            View row = list.getAdapter().getView(i, null, list);
            TextView badge = row.findViewById(R.id.row_badge);
            // The item is the partner's call number. For example, item 12345 with last line
            // "second" and a visible badge "2" gives "12345 second (2)"; with the badge hidden it
            // gives "12345 second".
            rows.add(list.getAdapter().getItem(i) + " " + ((TextView) row.findViewById(R.id.row_text)).getText()
                    + (badge.getVisibility() == View.VISIBLE ? " (" + badge.getText() + ")" : ""));
        }
        return rows;
    }

    /**
     * Gives the chat tab's unread count as shown, or "" when the badge is hidden, so tests can
     * wait for a count or check that it cleared.
     */
    static String tabBadge(MainActivity main) {
        TextView badge = main.findViewById(R.id.main_tab_chatlist_badge);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** The room's rows as shown: "<" received, ">" sent, the main text, then " / " and the translation line if shown. */
    static List<String> lines(ChatDialogActivity chat) {
        ListView list = chat.findViewById(R.id.chat_listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView translated = row.findViewById(R.id.chat_translated_msg);
            // The direction comes from the adapter's ChatContent, not from the row layout, so a
            // layout change does not flip it.
            rows.add((((ChatContent) list.getAdapter().getItem(i)).isRecved() ? "< " : "> ")
                    + ((TextView) row.findViewById(R.id.chat_content_msg)).getText()
                    + (translated.getVisibility() == View.VISIBLE ? " / " + translated.getText() : ""));
        }
        return rows;
    }

    /** Opens the chat with a friend from his profile, as the friends page does. */
    static ChatDialogActivity openFromFriends(SignedIn u, MainActivity main, String number) {
        u.host.click(R.id.main_tab_userlist);
        FriendsTest.openRow(main, number);
        // Clicks act on the current screen, so the profile must be up before its message button is
        // pressed.
        u.host.waitFor(UserProfileDialogActivity.class, 5000);
        u.host.click(R.id.message_btn);
        return u.host.waitFor(ChatDialogActivity.class, 5000);
    }

    @Test
    public void theProfilesMessageButtonWithTheMainScreenGone_closesTheProfile() throws Exception {
        SignedIn u = new SignedIn("M", 1990);
        try (Peer b = new Peer("F", 1992)) {
            FriendsTest.befriend(u.account.callNumber, b.number);
            MainActivity main = FriendsTest.connected(u);
            u.host.click(R.id.main_tab_userlist);
            FriendsTest.openRow(main, b.number);
            UserProfileDialogActivity profile = u.host.waitFor(UserProfileDialogActivity.class, 5000);
            // Finishing main and advancing by 0 runs the pending lifecycle steps, so the profile
            // is left with nothing behind it.
            main.finish();             // the system closes the main screen behind the profile
            u.host.advance(0);
            u.host.click(R.id.message_btn);
            assertTrue(profile.isFinishing());
        }
    }

    /**
     * Fills the current screen's edit field and presses send. An empty text adds no row and sends
     * nothing, as the next test checks.
     */
    static void type(SignedIn u, String text) {
        ((EditText) u.host.current().findViewById(R.id.chat_edit_text)).setText(text);
        u.host.click(R.id.btn_send_message);
    }

    /**
     * An incoming-message banner is a toast with a custom view; this reads its message field.
     */
    private static String bannerText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.chat_msg)).getText().toString();
    }

    @Test
    public void theClientsTwoTextsWaitUnreadInTheListWithABanner_theAppAnswers_alarmsOffNoBanner() throws Exception {
        SignedIn u = new SignedIn("F", 1992);
        try (Peer a = new Peer("M", 1990)) {
            String me = u.account.callNumber;
            FriendsTest.befriend(me, a.number);
            MainActivity main = FriendsTest.connected(u);
            a.send(me, 1, 0, "first");
            a.send(me, 1, 0, "second");
            // Waiting for the badge to reach "2" ensures both texts have arrived before the list
            // is read.
            u.host.until(() -> tabBadge(main).equals("2"), 10000);
            // One room for the sender shows only the newest text, with both messages counted as
            // unread.
            assertEquals(List.of(a.number + " second (2)"), rooms(u, main));
            assertEquals("second", bannerText());
            // The banner's name field shows the sender's name as stored in the local database.
            assertEquals(DBHelper.getInstance().getUser(a.number).getUserName(),
                    ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.chat_name)).getText().toString());

            ((ListView) main.findViewById(R.id.chat_room_list)).performItemClick(null, 0, 0);
            // Tapping row 0 above opens the only room; opening it marks both messages read, so the
            // tab badge clears.
            ChatDialogActivity chat = u.host.waitFor(ChatDialogActivity.class, 5000);
            assertEquals(List.of("< first", "< second"), lines(chat));
            assertEquals("", tabBadge(main));
            type(u, "answer");
            // The reply travels asynchronously, so the peer is polled until last(1) stops being
            // null.
            u.host.until(() -> a.last(1) != null, 10000);
            assertEquals("answer", a.last(1).get("msg").getAsString());
            assertEquals(ArgoConstants.MY_USER_INFO.getUserName(), a.last(1).get("name").getAsString());
            assertEquals(List.of("< first", "< second", "> answer"), lines(chat));

            // the alarm switch turns this friend's banner off, on the back end too
            u.host.click(R.id.alarm_switch);
            // The switch is seen locally first; the back-end row from Peer.row must then agree.
            u.host.until(() -> "false".equals(DBHelper.getInstance().getFriendUser(a.number).getAlarm()), 5000);
            assertEquals("false", Peer.row(me, a.number).get("alarm").getAsString());
            u.host.click(R.id.chat_title_back);
            u.host.waitFor(MainActivity.class, 5000);
            assertEquals(List.of(a.number + " answer"), rooms(u, main));
            ListView list = main.findViewById(R.id.chat_room_list);
            // The row shows five characters of the stored time, from index 11 to 16, of the room's
            // last chat.
            assertEquals(DBHelper.getInstance().getAllLastChat().get(a.number).getTime().substring(11, 16),
                    ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.row_time)).getText().toString());

            // The toast count taken now lets the next message prove that it adds no banner.
            int banners = ShadowToast.shownToastCount();
            a.send(me, 1, 0, "third");
            u.host.until(() -> tabBadge(main).equals("1"), 10000);
            assertEquals(List.of(a.number + " third (1)"), rooms(u, main));
            // With the alarm off, the message still counts as unread, but no toast is shown.
            assertEquals(banners, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void theAppsTextsReachTheClient_anEmptyOneIsNotSent_theAnswerShowsInTheOpenRoom() throws Exception {
        SignedIn u = new SignedIn("M", 1990);
        try (Peer b = new Peer("F", 1993)) {
            String me = u.account.callNumber;
            FriendsTest.befriend(me, b.number);
            MainActivity main = FriendsTest.connected(u);
            ChatDialogActivity chat = openFromFriends(u, main, b.number);
            type(u, "");
            // The empty send left the room empty.
            assertEquals(List.of(), lines(chat));
            type(u, "one");
            type(u, "two");
            // Both texts must arrive before their order is checked; they reach the peer as one,
            // then two.
            u.host.until(() -> b.received.size() == 2, 10000);
            assertEquals("one", b.received.get(0).get("msg").getAsString());
            assertEquals("two", b.received.get(1).get("msg").getAsString());
            // "from" carries the app user's own call number.
            assertEquals(me, b.received.get(1).get("from").getAsString());

            int banners = ShadowToast.shownToastCount();
            b.send(me, 1, 0, "three");
            u.host.until(() -> lines(chat).size() == 3, 10000);
            assertEquals(List.of("> one", "> two", "< three"), lines(chat));
            assertEquals(banners, ShadowToast.shownToastCount());     // the open room shows it, no banner
            u.host.click(R.id.chat_title_back);
            u.host.waitFor(MainActivity.class, 5000);
            assertEquals(List.of(b.number + " three"), rooms(u, main));
            // The archive holds all three rows, both sent and received, within the 50-row page.
            assertEquals(3, DBHelper.getInstance().loadChatArchiveLimited(0, 50, b.number).size());
        }
    }

    @Test
    public void withDifferentLanguagesAnUnchangedTranslationGoesOutAloneAndATranslatedLineShowsBoth() throws Exception {
        SignedIn u = new SignedIn("M", 1991);
        try (Peer b = new Peer("F", 1994)) {
            String me = u.account.callNumber;
            // The peer switches its language before the friendship exists, so the app sees two
            // different languages when it loads the friend.
            b.api("POST", "user/info/update", "languageCode", "ko");
            FriendsTest.befriend(me, b.number);
            MainActivity main = FriendsTest.connected(u);
            ChatDialogActivity chat = openFromFriends(u, main, b.number);
            Switch translate = chat.findViewById(R.id.translate_switch);
            // With differing languages, the translate switch starts both enabled and on.
            assertTrue(translate.isEnabled() && translate.isChecked());

            // the stand-in's translation leaves a text as it is: it goes out alone, as any does with the switch off
            type(u, "Zed");
            u.host.until(() -> b.received.size() == 1, 10000);
            // Turning the switch off sends "hi" untranslated.
            u.host.click(R.id.translate_switch);
            type(u, "hi");
            u.host.until(() -> b.received.size() == 2, 10000);
            assertEquals(List.of("Zed", "hi"), b.received.stream().map(m -> m.get("msg").getAsString()).toList());
            b.send(me, 1, 0, "고맙습니다\u11A0thank you");
            u.host.until(() -> lines(chat).size() == 3, 10000);
            assertEquals(List.of("> Zed", "> hi", "< thank you / 고맙습니다"), lines(chat));
            u.host.click(R.id.chat_title_back);
            u.host.waitFor(MainActivity.class, 5000);
            // The room list shows only the main line, not the translation.
            assertEquals(List.of(b.number + " thank you"), rooms(u, main));
        }
    }

    @Test
    public void oneMessageIsDeleted_leavingEmptiesTheRoom_leavingWithCutOutBlocksTheFriend() throws Exception {
        SignedIn u = new SignedIn("F", 1990);
        try (Peer b = new Peer("M", 1992); Peer c = new Peer("M", 1993)) {
            String me = u.account.callNumber;
            FriendsTest.befriend(me, b.number);
            FriendsTest.befriend(me, c.number);
            MainActivity main = FriendsTest.connected(u);
            b.send(me, 1, 0, "keep");
            Thread.sleep(1100);         // rows are told apart by their second
            b.send(me, 1, 0, "drop");
            c.send(me, 1, 0, "bye");
            // Waits for two rooms, one per sender, before opening b's room.
            u.host.until(() -> rooms(u, main).size() == 2, 10000);

            ChatDialogActivity chat = openFromFriends(u, main, b.number);
            assertEquals(List.of("< keep", "< drop"), lines(chat));
            ListView list = chat.findViewById(R.id.chat_listview);
            // Long-pressing the second row opens an item menu dialog; its first entry deletes that
            // message from the screen, the archive and the room's last chat.
            list.getAdapter().getView(1, null, list).findViewById(R.id.chat_item_text_container).performLongClick();
            ((ListView) u.host.dialog().findViewById(R.id.item_container)).performItemClick(null, 0, 0);
            assertEquals(List.of("< keep"), lines(chat));
            assertEquals(1, DBHelper.getInstance().loadChatArchiveLimited(0, 50, b.number).size());
            // The room's last chat falls back to the message that remains.
            assertEquals("keep", DBHelper.getInstance().getAllLastChat().get(b.number).getMsg());

            u.host.click(R.id.chat_title_menu);
            // Menu, leave, then the confirm button: b's room is emptied and the app returns to
            // main.
            u.host.click(R.id.slide_menu_back_btn);
            ((AlertDialog) u.host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            u.host.waitFor(MainActivity.class, 5000);
            // Only c's room remains, still holding its one unread message.
            assertEquals(List.of(c.number + " bye (1)"), rooms(u, main));
            assertEquals(0, DBHelper.getInstance().loadChatArchiveLimited(0, 50, b.number).size());

            ((ListView) main.findViewById(R.id.chat_room_list)).performItemClick(null, 0, 0);
            // The click above opened c's room, now the sole row. Leaving it with cut-out changes
            // the friend's status to CUTOUT on the back end and locally.
            u.host.waitFor(ChatDialogActivity.class, 5000);
            u.host.click(R.id.chat_title_menu);
            u.host.click(R.id.slide_menu_back_with_cutout);
            ((AlertDialog) u.host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            u.host.waitFor(MainActivity.class, 5000);
            assertEquals(List.of(), rooms(u, main));
            // The status change reaches the back end asynchronously, so its row is polled.
            u.host.until(() -> "CUTOUT".equals(Peer.row(me, c.number).get("friendStatusCode").getAsString()), 5000);
            assertEquals(ArgoConstants.FRIEND_STATUS_CUTOUT, DBHelper.getInstance().getFriendUser(c.number).getFriendStatusCode());
            // A friend who has been cut out no longer appears on the friends page.
            assertFalse(FriendsTest.rows(main).stream().anyMatch(r -> r.startsWith(c.number)));
        }
    }

    @Test
    public void aTextToOneWhoCutMeOutIsKeptButNotSent_anImageNotAtAll_olderMessagesPageIn() throws Exception {
        SignedIn u = new SignedIn("M", 1988);
        try (Peer b = new Peer("F", 1990)) {
            String me = u.account.callNumber;
            FriendsTest.befriend(me, b.number);
            // All 55 texts and the peer's cut-out are in place before the app connects, so the app
            // loads them on connection.
            for (int i = 0; i < 55; i++) b.send(me, 1, 0, "m" + i);
            b.api("POST", "friend/status/change", "targetCallNumber", me, "friendStatusCode", "CUTOUT");
            MainActivity main = FriendsTest.connected(u);
            // Waits until every one of the 55 messages is stored locally; the 100-row limit leaves
            // room to count them all.
            u.host.until(() -> DBHelper.getInstance().loadChatArchiveLimited(0, 100, b.number).size() == 55, 10000);

            InstrumentationRegistry.getInstrumentation().setInTouchMode(true);     // a finger on the screen
            ChatDialogActivity chat = openFromFriends(u, main, b.number);
            // The room first loads the newest 50 of the 55, so row 0 is m5 and the last is m54.
            assertEquals(50, lines(chat).size());
            assertEquals("< m5", lines(chat).get(0));
            ListView list = chat.findViewById(R.id.chat_listview);
            // Scrolling to the top loads the older page, giving 55 rows that start at m0.
            list.setSelection(0);
            u.host.until(() -> list.getAdapter().getCount() == 55, 5000);
            assertEquals("< m0", lines(chat).get(0));

            type(u, "still there?");
            // Rows 0 to 54 are the old messages, so the new text sits at index 55. It is kept
            // locally even though the peer has cut the user out.
            assertEquals("> still there?", lines(chat).get(55));
            assertEquals("still there?", DBHelper.getInstance().getAllLastChat().get(b.number).getMsg());
            File photo = new File(app.getCacheDir(), "me.jpg");
            // A real 40 by 30 JPEG in the cache gives the picker result a file that exists.
            Files.write(photo.toPath(), ChatFilesTest.jpeg(40, 30));
            u.host.click(R.id.bound_content_send);
            u.host.click(R.id.send_content_image);
            // Answers the most recent external intent, the image picker, with the photo's file
            // URI.
            shadowOf(chat).receiveResult(u.host.external.get(u.host.external.size() - 1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            assertEquals(app.getString(R.string.LN_CHAT_CANNOT_SEND_FILE), ShadowToast.getTextOfLatestToast());
            // After 1.5 simulated seconds, the peer has received neither the text nor the image.
            u.host.advance(1500);
            assertEquals(List.of(), b.received);
        }
    }
}
