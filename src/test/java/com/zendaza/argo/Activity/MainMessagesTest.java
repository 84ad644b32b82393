/*
 * Checks what reaches the signed-in main screen over time: the chat connection's life across the
 * home key and return, a like sent by another account, and operator actions on the back end such
 * as gems, a suspension, a status change and a forced update. Each test signs in through SignedIn
 * and gets MainActivity from MainScreenTest.started; home and back drive the activity lifecycle
 * through host.front(). Because these changes arrive asynchronously, checks poll with host.until
 * and a timeout; message and preview are the readers those polls use, the current AlertDialog's
 * text and a counter on the preview page.
 */
package com.zendaza.argo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zendaza.argo.BackendClient;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Chat.ChatXMPP;
import com.zendaza.argo.Fragment.PreviewFragment;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.R;
import com.zendaza.argo.SignedIn;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Utils;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen's chat connection and what reaches it: the operator's messages, likes, the use report's answer. */
@RunWith(RobolectricTestRunner.class)
public class MainMessagesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private MainActivity connected(SignedIn u) {
        MainActivity main = MainScreenTest.started(u);
        // Waits up to 10 s for the chat connection before the test sends anything through it.
        u.host.until(() -> ChatXMPP.getInstance().isConnected(), 10000);
        return main;
    }

    /** Home key: the system closes its dialogs (reason "homekey") and the app goes to the background. */
    private static void home(SignedIn u) {
        // The broadcast comes before pause and stop, in the order a real home-key press produces.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        u.host.front().pause().stop();
        u.host.advance(0);
    }

    private static void back(SignedIn u) {
        u.host.front().restart().resume();
        u.host.advance(0);
    }

    private String message(SignedIn u) {
        // Yields null for no dialog or a non-AlertDialog, so until keeps polling instead of
        // throwing.
        return u.host.dialog() instanceof AlertDialog
                ? ((TextView) u.host.dialog().findViewById(android.R.id.message)).getText().toString() : null;
    }

    private static TextView preview(MainActivity main, int id) {
        // Searches the child fragments of pager page 3 for the PreviewFragment; an AssertionError
        // if there is none.
        for (Fragment f : main.mSectionsPagerAdapter.getItem(3).getChildFragmentManager().getFragments())
            if (f instanceof PreviewFragment) return f.getView().findViewById(id);
        throw new AssertionError("no preview");
    }

    @Test
    public void chatLeavesWithTheHomeKeyComesBackWithTheAppAndALikeRaisesTheLikeCount() throws Exception {
        SignedIn u = new SignedIn("M", 1990);
        MainActivity main = connected(u);
        assertEquals("0", preview(main, R.id.like_count_tv).getText().toString());

        home(u);
        u.host.until(() -> !ChatXMPP.getInstance().isConnected(), 5000);
        // Kept by reference: the wait below passes only once a new user-info object has replaced
        // this one after the return.
        UserInfo before = ArgoConstants.MY_USER_INFO;
        back(u);
        u.host.until(() -> ChatXMPP.getInstance().isConnected() && ArgoConstants.MY_USER_INFO != before, 10000);

        // the other user's app: the like on the back end, then the message to me
        BackendClient.Account other = BackendClient.newAccount("F", 1994);
        // The like is posted on the back end before the chat message goes out.
        BackendClient.call("POST", "api/user/likeit", "userCallNumber", other.callNumber, "targetCallNumber", u.account.callNumber);
        // The other account logs in with its call number and the part of its e-mail before '@', in
        // plain text to the local server on port 5222.
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(other.callNumber, other.email.substring(0, other.email.lastIndexOf('@')))
                .setXmppDomain("localhost").setHost("127.0.0.1").setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        c.connect().login();
        // The recipient's address is the lower-cased call number at localhost; the body carries
        // type 5, subType 0 and the sender's number.
        c.sendStanza(StanzaBuilder.buildMessage().to(u.account.callNumber.toLowerCase() + "@localhost").ofType(Message.Type.chat)
                .setBody("{\"type\":5,\"subType\":0,\"from\":\"" + other.callNumber + "\"}").build());
        c.disconnect();

        u.host.until(() -> "1".equals(preview(main, R.id.like_count_tv).getText().toString()), 5000);
        assertEquals("1", ArgoConstants.MY_USER_INFO.getLikeItCount());
        // The new count must appear in three places: the preview, the in-memory user info and the
        // local database.
        assertEquals("1", DBHelper.getInstance().getUser(u.account.callNumber).getLikeItCount());
    }

    @Test
    public void theOperatorsGemsSuspensionAndStatusChangeReachTheApp() {
        SignedIn u = new SignedIn("F", 1993);
        MainActivity main = connected(u);
        String me = u.account.callNumber;

        BackendClient.grant(me, 50);
        // A grant of 50 shows on the preview's token counter and is stored in the remaining-token
        // preference.
        u.host.until(() -> "50".equals(preview(main, R.id.menu_token_count).getText().toString()), 10000);
        assertEquals(50, Utils.getSharedPrefInt(app.getString(R.string.pref_remain_token)));

        BackendClient.call("POST", "admin/user/suspend", "userCallNumber", me, "days", "1", "msg", "Paused for a day after reports.");
        // The suspension text reaches the user unchanged, in a dialog.
        u.host.until(() -> "Paused for a day after reports.".equals(message(u)), 10000);

        BackendClient.call("POST", "admin/user/status", "userCallNumber", me, "userStatus", "SUSPEND");
        u.host.until(() -> app.getString(R.string.LN_FRIEND_STOP_USER).equals(message(u)), 10000);
        ((AlertDialog) u.host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        u.host.advance(0);
        // Confirming the stopped-user dialog finishes the main screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void anUpdateAnswerToTheUseReportForcesTheUpdate() {
        SignedIn u = new SignedIn("M", 1989);
        MainActivity main = MainScreenTest.started(u);
        // In the background before the update is forced, so the check runs when the app returns.
        home(u);
        try {
            // Forces an update for this app's own version text.
            BackendClient.call("POST", "admin/app/force-update", "versions", "2.9.6aY");
            back(u);
            u.host.until(() -> app.getString(R.string.LN_LOGIN_LOWVERSION).equals(message(u)), 10000);
        } finally {
            // Cleared in finally, so a failed wait still leaves no forced update for later tests.
            BackendClient.call("POST", "admin/app/force-update", "versions", "");
        }
        AlertDialog dialog = (AlertDialog) u.host.dialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        u.host.advance(0);
        assertEquals("market://details?id=" + app.getPackageName(), u.host.external.get(u.host.external.size() - 1).getDataString());
        // Confirming opens the store page for this package and finishes the main screen.
        assertTrue(main.isFinishing());
    }
}
