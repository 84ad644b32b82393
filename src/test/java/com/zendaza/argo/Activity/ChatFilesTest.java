/*
 * Tests the chat's pictures and files end to end, using a signed-in app user and a Peer on the
 * other side of the chat. One direction checks that a picked image is shrunk, uploaded and sent as
 * a type-2 message that carries a download link; the other uploads files straight to the file
 * server as a peer would and sends links to them, then checks what the app saves to disk, shows in
 * the list of rooms and opens from the chat list. The helpers build JPEG bytes in memory, upload
 * by hand-written multipart and build the message bodies, so each test controls exactly what is
 * sent.
 */
package com.zendaza.argo.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendaza.argo.Activity.main.ChatDialogActivity;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Dialog.FullImageDialog;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.R;
import com.zendaza.argo.SignedIn;
import com.zendaza.argo.Utils.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Pictures and files in the chat: the app sends a picked image, and downloads and shows what the client sends. */
@RunWith(RobolectricTestRunner.class)
public class ChatFilesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * An all-black image of the given size is encoded to JPEG with ImageIO, giving real image
     * bytes whose size the tests can check.
     */
    static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    private static byte[] get(String url) throws Exception {
        // The whole response body is read into memory, to compare the bytes or decode them as an
        // image.
        return new URL(url).openStream().readAllBytes();
    }

    /** The client's upload to the file server, as the app's: {"fileUUID", "downloadUrl"}. */
    private static JsonObject upload(String name, byte[] file) throws Exception {
        // The upload is written by hand as multipart form data with the boundary "part": an
        // opening delimiter, a header carrying the file name, a blank line, the bytes and a
        // closing delimiter.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18081/file/upload").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
        c.getOutputStream().write(("--part\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        c.getOutputStream().write(file);
        c.getOutputStream().write("\r\n--part--\r\n".getBytes(StandardCharsets.UTF_8));
        // The server's JSON answer is parsed for its file ID and download link.
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * A type-2 body is built with the file fields; the link is left out when null, which is how
     * the lost image is sent.
     */
    private static JsonObject fileMessage(int subType, String fileUUID, String downloadUrl) {
        JsonObject body = new JsonObject();
        body.addProperty("type", 2);
        body.addProperty("subType", subType);
        body.addProperty("fileUUID", fileUUID);
        body.addProperty("msg", "sent you a file");
        if (downloadUrl != null) body.addProperty("downloadUrl", downloadUrl);
        return body;
    }

    /** Taps the room's row at that position (an image opens or says it expired). */
    private static void tap(ChatDialogActivity chat, int position) {
        ListView list = chat.findViewById(R.id.chat_listview);
        // getView with no view to reuse builds a fresh row, whose container is clicked as a user
        // would tap it.
        list.getAdapter().getView(position, null, list).findViewById(R.id.chat_item_text_container).performClick();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)     // the start's mode
    public void aPickedImageIsShrunkUploadedAndSentAsALink() throws Exception {
        SignedIn u = new SignedIn("M", 1990);
        try (Peer b = new Peer("F", 1992)) {
            String me = u.account.callNumber;
            FriendsTest.befriend(me, b.number);
            MainActivity main = FriendsTest.connected(u);
            ChatDialogActivity chat = ChatTest.openFromFriends(u, main, b.number);
            File photo = new File(app.getCacheDir(), "holiday.jpg");
            Files.write(photo.toPath(), jpeg(1600, 1200));

            u.host.click(R.id.bound_content_send);
            u.host.click(R.id.send_content_image);
            // The last external intent is the chooser that the image button started; its inner
            // intent asks for images.
            Intent picker = u.host.external.get(u.host.external.size() - 1);
            assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
            assertEquals("image/*", picker.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
            // Handing the chooser back a result with the file's URI stands in for the user picking
            // the photo.
            shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            // Waits for the peer to hold a type-2 message, the type that fileMessage also uses.
            u.host.until(() -> b.last(2) != null, 10000);

            JsonObject sent = b.last(2);
            assertEquals(0, sent.get("subType").getAsInt());
            // The file ID starts with the picked file's base name.
            assertTrue(sent.get("fileUUID").getAsString().startsWith("holiday"));
            assertEquals(app.getString(R.string.LN_CHAT_RECV_IMAGE2, ArgoConstants.MY_USER_INFO.getUserName()), sent.get("msg").getAsString());
            BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(get(sent.get("downloadUrl").getAsString())));
            // 1600 × 1200 keeps its 4:3 shape: 1168 × 876 is 1,023,168 pixels and 1168/876 is 4/3.
            assertEquals(1168, uploaded.getWidth());        // to about 1,024,000 pixels
            assertEquals(876, uploaded.getHeight());

            ListView rows = chat.findViewById(R.id.chat_listview);
            ChatContent row = (ChatContent) rows.getAdapter().getItem(0);
            // The sent picture appears in the chat as a row of type 11 whose text is the file
            // name.
            assertEquals(11, row.getType());
            assertEquals("holiday.jpg", row.getMsg());
            View shown = rows.getAdapter().getView(0, null, rows).findViewById(R.id.chat_content_image);
            // Height is the tighter bound (876/540 is more than 1168/960), so the height becomes
            // 540 and the width 1168 × 540/876 = 720.
            assertEquals(720, shown.getLayoutParams().width);        // 1168 x 876 fitted into 960 x 540
            assertEquals(540, shown.getLayoutParams().height);
            // The send panel that offered the image button closes after the picture is sent.
            assertEquals(View.GONE, chat.findViewById(R.id.chat_send_container).getVisibility());
            u.host.click(R.id.chat_title_back);
            u.host.waitFor(MainActivity.class, 5000);
            // The room's last message is shown as the photo text next to the peer's number.
            assertEquals(java.util.List.of(b.number + " " + app.getString(R.string.LN_CHAT_ATTACH_PHOTO)), ChatTest.rooms(u, main));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFriendStoredWithoutALanguageIsAcceptedAndSentAPicture() throws Exception {
        SignedIn u = new SignedIn("F", 1992);
        try (Peer b = new Peer("M", 1991)) {
            String me = u.account.callNumber;
            MainActivity main = FriendsTest.connected(u);
            // The peer asks for friendship on the back end, then sends the type-4 request message
            // that tells the app.
            b.api("POST", "friend/add", "targetCallNumber", me);
            b.send(me, 4, ArgoConstants.FriendRequestSubType.REQ.ordinal(), b.number + " wants to be your friend.");
            DBHelper db = DBHelper.getInstance();
            // The app records the request as received once the message arrives.
            u.host.until(() -> db.getFriendRelation(b.number) == ArgoConstants.FriendRequestSubType.RECV.ordinal(), 10000);
            com.zendaza.argo.Model.UserInfo info = db.getUser(b.number);
            // The friend's stored language is cleared in the local database to check that
            // accepting and sending still work without it.
            info.setLanguageCode(null);
            db.updateUser(b.number, info);
            ChatDialogActivity chat = ChatTest.openFromFriends(u, main, b.number);
            u.host.click(R.id.chat_approval);
            // Accepting sends the peer a type-4 message with the accept text.
            u.host.until(() -> b.last(4) != null, 10000);
            assertEquals(app.getString(R.string.LN_FRIEND_RECV_ACCEPT, ArgoConstants.MY_USER_INFO.getUserName()), b.last(4).get("msg").getAsString());

            File photo = new File(app.getCacheDir(), "small.jpg");
            // A 40 × 30 image is small, so this picture goes through with its size kept.
            Files.write(photo.toPath(), jpeg(40, 30));
            u.host.click(R.id.bound_content_send);
            u.host.click(R.id.send_content_image);
            shadowOf(chat).receiveResult(u.host.external.get(u.host.external.size() - 1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            u.host.until(() -> b.last(2) != null, 10000);
            assertEquals(app.getString(R.string.LN_CHAT_RECV_IMAGE2, ArgoConstants.MY_USER_INFO.getUserName()), b.last(2).get("msg").getAsString());
        }
    }

    @Test
    public void theClientsImagesAreDownloadedAndOpenFullSize_aMovedOneFromTheOldServer_aLostOneHasExpired() throws Exception {
        SignedIn u = new SignedIn("F", 1991);
        try (Peer a = new Peer("M", 1989)) {
            String me = u.account.callNumber;
            FriendsTest.befriend(me, a.number);
            MainActivity main = FriendsTest.connected(u);
            // Two images of opposite shape and a text file let the tests tell apart which one was
            // opened and where each was saved.
            byte[] first = jpeg(40, 30), second = jpeg(30, 40), text = "minutes".getBytes(StandardCharsets.UTF_8);
            JsonObject one = upload("beach.jpg", first), two = upload("hill.jpg", second), notes = upload("notes.txt", text);
            a.send(me, fileMessage(0, one.get("fileUUID").getAsString(), one.get("downloadUrl").getAsString()));
            // A received image is saved under the image download folder by its file ID.
            File saved = new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH, one.get("fileUUID").getAsString());
            u.host.until(saved::exists, 10000);
            assertArrayEquals(first, Files.readAllBytes(saved.toPath()));
            // The arrival is announced by a toast with a custom view, whose message field carries
            // the photo text.
            assertEquals(app.getString(R.string.LN_CHAT_ATTACH_PHOTO),
                    ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.chat_msg)).getText().toString());
            // The room shows the photo text with one unread message.
            assertEquals(java.util.List.of(a.number + " " + app.getString(R.string.LN_CHAT_ATTACH_PHOTO) + " (1)"), ChatTest.rooms(u, main));

            // a link that no longer answers: the old server has it by its name; then one that is on neither
            a.send(me, fileMessage(0, two.get("fileUUID").getAsString(), "http://127.0.0.1:18081/file/download?fileUUID=moved"));
            // This image has no link and is not on the old server either.
            a.send(me, fileMessage(0, "lost.jpg", null));
            // Sub-type 3 is a plain file, saved in the content download folder instead of the
            // image one.
            a.send(me, fileMessage(3, notes.get("fileUUID").getAsString(), notes.get("downloadUrl").getAsString()));
            File moved = new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH, two.get("fileUUID").getAsString()),
                    file = new File(ArgoConstants.CONTENT_DOWNLOAD_PATH, notes.get("fileUUID").getAsString());
            u.host.until(() -> moved.exists() && file.exists(), 10000);
            assertArrayEquals(second, Files.readAllBytes(moved.toPath()));
            assertArrayEquals(text, Files.readAllBytes(file.toPath()));
            u.host.until(() -> ChatTest.tabBadge(main).equals("3"), 10000);     // the lost one is not announced

            ((ListView) main.findViewById(R.id.chat_room_list)).performItemClick(null, 0, 0);
            ChatDialogActivity chat = u.host.waitFor(ChatDialogActivity.class, 5000);
            ListView list = chat.findViewById(R.id.chat_listview);
            // All four messages get a row, the lost image included.
            assertEquals(4, list.getAdapter().getCount());
            // The file row shows a fixed prefix followed by the file's ID.
            assertEquals("파일 : " + notes.get("fileUUID").getAsString(), ((TextView) list.getAdapter().getView(3, null, list)
                    .findViewById(R.id.chat_content_file)).getText().toString());
            // Row 1 is the image fetched from the old server by its name.
            tap(chat, 1);
            FullImageDialog full = (FullImageDialog) u.host.dialog();
            u.host.until(() -> ((ImageView) full.findViewById(R.id.full_image_view)).getDrawable() != null, 5000);
            Drawable picture = ((ImageView) full.findViewById(R.id.full_image_view)).getDrawable();
            assertEquals(4 / 3f, picture.getIntrinsicHeight() / (float) picture.getIntrinsicWidth(), 0.01);    // the 30 x 40 one, fitted
            full.findViewById(R.id.close_button).performClick();
            // Row 2 is the lost image, which only shows the expired-file toast.
            tap(chat, 2);
            u.host.advance(0);
            assertEquals(app.getString(R.string.LN_CHAT_EXPIRE_FILE), ShadowToast.getTextOfLatestToast());
            // The local archive keeps the four messages, the lost one included.
            assertEquals(4, DBHelper.getInstance().loadChatArchiveLimited(0, 50, a.number).size());
        }
    }
}
