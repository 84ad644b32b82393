/*
 * Drives the profile screens through the SignedIn host on top of MainScreenTest.started(). It
 * renames the user, uploads a picture chosen from the album, and picks up a friend's name and
 * picture change from the friends tab. It also deletes the account through the settings menu. Each
 * UI step is checked against the back end's user endpoints and the local DBHelper rows.
 */
package com.zendaza.argo.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.zendaza.argo.Activity.main.ChangeNameDialogActivity;
import com.zendaza.argo.Activity.main.IntroduseActivity;
import com.zendaza.argo.Activity.main.MyProfileDialogActivity;
import com.zendaza.argo.BackendClient;
import com.zendaza.argo.R;
import com.zendaza.argo.SignedIn;
import com.zendaza.argo.Utils.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** My profile (name, picture), a friend's profile change reaching the app, and deleting the account. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Encodes a 64×64 single-colour bitmap as JPEG at quality 90. The bytes are uploaded and later
     * compared byte for byte with what the app stored.
     */
    static byte[] jpeg(int color) {
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Reads a TextView's current text by id, for comparison with back-end values.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Native graphics lets Bitmap actually encode pixels, so jpeg() and the app's image handling
     * produce real image data.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)     // the start's mode
    public void iRenameMyselfWithoutProhibitedWordsAndChangeMyPicture() throws Exception {
        SignedIn u = new SignedIn("M", 1990);
        String me = u.account.callNumber;
        MainActivity main = MainScreenTest.started(u);
        main.mRootDrawerLayout.openDrawer(GravityCompat.START, false);
        u.host.click(R.id.main_drawer_my_info_btn);
        MyProfileDialogActivity profile = u.host.waitFor(MyProfileDialogActivity.class, 5000);
        assertEquals(me, text(profile, R.id.my_profile_call_number));

        u.host.click(R.id.my_profile_name_edit);
        ChangeNameDialogActivity rename = u.host.waitFor(ChangeNameDialogActivity.class, 5000);
        EditText name = rename.findViewById(R.id.edit_name);
        // This name is refused with the improper-nickname toast. Its length, 3 + 1 + 4 + 1 + 4 =
        // 13, shows in the counter as "13/20".
        name.setText("The scam king");
        u.host.click(R.id.change_name_title_confirm);
        assertEquals(app.getString(R.string.LN_FRIEND_PROFILE_NICKNAME_IMPROPER), ShadowToast.getTextOfLatestToast());
        assertEquals("13/20", text(rename, R.id.text_count_view));
        name.setText("Neo");
        u.host.click(R.id.change_name_title_confirm);
        // After the rename the profile screen comes back to the front. The new name must reach the
        // profile text, the back end and the local user row.
        u.host.waitFor(MyProfileDialogActivity.class, 5000);
        assertEquals("Neo (Yaja)", text(profile, R.id.my_profile_name));
        assertEquals("Neo", BackendClient.call("GET", "api/user/info", "userCallNumber", me).get("userName").getAsString());
        assertEquals("Neo", DBHelper.getInstance().getUser(me).getUserName());

        // a picture from the album
        File picked = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(jpeg(Color.RED));
        }
        u.host.click(R.id.my_profile_img);
        ((ListView) u.host.dialog().findViewById(R.id.item_container)).performItemClick(null, 1, 1);
        u.host.advance(0);
        Intent pick = u.host.external.get(u.host.external.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The album result is fed straight back to the profile activity as a file URI. The upload
        // is asynchronous, so the test waits until the local image exists.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        u.host.until(() -> DBHelper.getInstance().getUserProfileImg(me) != null, 5000);
        assertArrayEquals(DBHelper.getInstance().getUserProfileImg(me), BackendClient.request("GET", "api/user/profile/img", "userCallNumber", me));

        u.host.click(R.id.my_profile_close);
        u.host.waitFor(MainActivity.class, 5000);
        // Closing and reopening the drawer makes the header read the name again.
        main.mRootDrawerLayout.closeDrawer(GravityCompat.START, false);
        main.mRootDrawerLayout.openDrawer(GravityCompat.START, false);
        u.host.advance(0);
        assertEquals("Neo", ((TextView) main.findViewById(R.id.main_drawer_name_tv)).getText().toString());
    }

    @Test
    public void aFriendsNewNameAndPictureShowAfterTheProfileSync() {
        SignedIn u = new SignedIn("F", 1994);
        String me = u.account.callNumber, b = BackendClient.newAccount("M", 1990).callNumber;
        FriendsTest.befriend(me, b);
        MainActivity main = MainScreenTest.started(u);
        // The friend has no stored picture before the change, so the later equality proves the
        // sync fetched it.
        assertNull(DBHelper.getInstance().getUserProfileImg(b));

        byte[] picture = jpeg(Color.BLUE);
        BackendClient.call("POST", "api/user/info/update", "userCallNumber", b, "userName", "Nova");
        BackendClient.upload("api/user/profile/img/upload", "profileImage", picture, "userCallNumber", b);
        // The back end lists friend b as a profile change pending for me before the app has
        // looked.
        assertEquals(b, MainScreenTest.get("api/user/profile/changes", "userCallNumber", me).getAsJsonArray().get(0).getAsString());

        u.host.click(R.id.main_tab_userlist);      // the friends tab checks for profile changes
        // The change list empties once the app has fetched it. The extra 300 ms lets the list row
        // redraw before it is read.
        u.host.until(() -> MainScreenTest.get("api/user/profile/changes", "userCallNumber", me).getAsJsonArray().isEmpty(), 10000);
        u.host.advance(300);
        assertArrayEquals(picture, DBHelper.getInstance().getUserProfileImg(b));
        ListView list = main.findViewById(R.id.user_list);
        assertEquals("Nova (Yaja)", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.row_name)).getText().toString());
    }

    @Test
    public void deletingMyAccountLogsMeOutAndTheBackEndForgetsMe() {
        SignedIn u = new SignedIn("M", 1988);
        String me = u.account.callNumber, b = BackendClient.newAccount("F", 1990).callNumber;
        // Having a friend lets the test check that leaving also removes me from the other user's
        // friend list.
        FriendsTest.befriend(me, b);
        MainActivity main = MainScreenTest.started(u);
        main.mRootDrawerLayout.openDrawer(GravityCompat.START, false);
        u.host.click(R.id.main_drawer_settings_btn);
        u.host.click(R.id.main_drawer_introduce_btn);
        u.host.waitFor(IntroduseActivity.class, 5000);
        u.host.click(R.id.introduce_menu_backout);
        assertEquals(app.getString(R.string.LN_SETTING_LEAVE_MEMBER_QUESTION), ((TextView) u.host.dialog().findViewById(android.R.id.message)).getText().toString());
        // button1 is the dialog's positive button, which confirms leaving and returns to the login
        // screen.
        u.host.dialog().findViewById(android.R.id.button1).performClick();
        u.host.waitFor(LoginActivity.class, 10000);
        assertTrue(main.isFinishing());

        // The account is not erased on the back end; its status becomes LEAVE. My row is gone from
        // b's friend list and locally, while the login email stays in preferences.
        assertEquals("LEAVE", BackendClient.call("GET", "api/user/info", "userCallNumber", me).get("userStatus").getAsString());
        assertNull(Peer.row(b, me));
        assertNull(DBHelper.getInstance().getUser(me));
        assertEquals(u.account.email, com.zendaza.argo.Utils.Utils.getSharedPrefString("loginEmail"));
    }
}
