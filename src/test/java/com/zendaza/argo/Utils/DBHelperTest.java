/*
 * Tests the app's local SQLite store, DBHelper, under Robolectric by writing rows through its
 * insert and update methods and reading them back through its queries. Each test starts from the
 * singleton bound to the test application, with every table emptied first. Three helpers build the
 * inputs and read the results: a UserInfo parsed from a small JSON string, a FriendItem whose
 * relation is a FriendRequestSubType ordinal, and the message texts of a chat list in order. The
 * assertions fix the store's contract: the sentinel values for present and absent rows,
 * replacement versus accumulation, per-room and per-pair keys, and the order rows come back in.
 */
package com.zendaza.argo.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.zendaza.argo.Base.ArgoConstants.FriendRequestSubType;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.Model.FilterItemElement;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.HistoryItem;
import com.zendaza.argo.Model.LikeItModel;
import com.zendaza.argo.Model.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The local store as the launch sync, friend, chat and history screens use it. */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    /**
     * Set afresh in setUp before every test.
     */
    private DBHelper db;

    @Before
    public void setUp() {
        // setInstance must run before getInstance hands out the helper. Dropping every table means
        // each test starts with no rows, so counts such as the four joined friends cannot include
        // rows left by another test.
        DBHelper.setInstance(RuntimeEnvironment.getApplication());
        db = DBHelper.getInstance();
        db.dropAllTable();
    }

    /**
     * Gson accepts the single-quoted, unquoted-key form here, and fields not named stay at their
     * defaults. The values are spliced in unescaped, so a call number or name must not contain a
     * quote.
     */
    private static UserInfo user(String callNumber, String name) {
        return new Gson().fromJson("{userCallNumber:'" + callNumber + "', userName:'" + name + "'}", UserInfo.class);
    }

    /**
     * The relation is stored as the enum's ordinal, which is the same int that getFriendRelation
     * returns.
     */
    private static FriendItem friend(String callNumber, String status, FriendRequestSubType relation) {
        FriendItem item = new FriendItem();
        item.setFriendUserCallNumber(callNumber);
        item.setFriendStatusCode(status);
        item.setRelationStatus(relation.ordinal());
        return item;
    }

    /**
     * Keeps the store's row order, so tests can compare against a list literal.
     */
    private static List<String> msgs(List<ChatContent> chats) {
        List<String> list = new ArrayList<>();
        for (ChatContent c : chats)
            list.add(c.getMsg());
        return list;
    }

    /**
     * isInserted answers -25535 for a key with no row and 25535 for one that exists. The second
     * insertBeCutout leaves only C, so B reads as absent afterwards.
     */
    @Test
    public void isInsertedAnswersSentinels() {
        assertEquals(-25535, db.isInserted("UserTable", "A"));
        db.insertUser(user("A", "a"));
        assertEquals(25535, db.isInserted("UserTable", "A"));

        // The server's list of users who cut me out replaces the former one.
        db.insertBeCutout(new ArrayList<>(Arrays.asList("B", "C")));
        db.insertBeCutout(new ArrayList<>(Arrays.asList("C")));
        assertEquals(-25535, db.isInserted("BeCutoutTable", "B"));
        assertEquals(25535, db.isInserted("BeCutoutTable", "C"));
    }

    @Test
    public void friendRelationIsRequestSubTypeOrdinal() {
        // A user with no friend row gets the same absent sentinel, not an ordinal.
        assertEquals(-25535, db.getFriendRelation("A"));
        db.insertFriend(friend("A", "NORMAL", FriendRequestSubType.RECV));
        assertEquals(FriendRequestSubType.RECV.ordinal(), db.getFriendRelation("A"));

        // Accepting a request (addRequestApproval): relation, then status, both kept.
        db.updateFriendRelation("A", FriendRequestSubType.ACCEPT.ordinal());
        FriendItem item = db.getFriendUser("A");
        item.setFriendStatusCode("FAVORITES");
        db.updateFriendUser(item);
        assertEquals(FriendRequestSubType.ACCEPT.ordinal(), db.getFriendRelation("A"));
        assertEquals("FAVORITES", db.getFriendUser("A").getFriendStatusCode());
    }

    /**
     * Each of the four statuses gets a friend row and a matching user row. NOUSER gets only a
     * friend row. The joined map holds the four that have a user, keyed by call number. The plain
     * friend list counts all five, and the joined lookup for NOUSER gives null.
     */
    @Test
    public void joinedFriendsCarryStatusAndUser() {
        String[] statuses = {"NORMAL", "FAVORITES", "HIDE", "CUTOUT"};
        for (String status : statuses) {
            db.insertFriend(friend(status, status, FriendRequestSubType.ACCEPT));
            db.insertUser(user(status, "name " + status));
        }
        db.insertFriend(friend("NOUSER", "NORMAL", FriendRequestSubType.ACCEPT));

        // The friend list keeps NORMAL/FAVORITES and sorts by user name; the manage screen picks HIDE or CUTOUT.
        Map<String, FriendItem> joined = db.getAllJoinedFriendUser();
        assertEquals(4, joined.size());
        for (String status : statuses) {
            assertEquals(status, joined.get(status).getFriendStatusCode());
            assertEquals("name " + status, joined.get(status).getFriendUser().getUserName());
        }
        assertEquals(5, db.getAllFriendUser().size());
        assertNull(db.getJoinedFriendUser("NOUSER"));
    }

    /**
     * A has a user row, a friend row, an archived chat and a last-chat row. B has a friend row and
     * an archived chat. deleteAll("A") clears A's friend row, archive and last chat, leaves B's
     * archive, and keeps A's user row, which still reads 25535.
     */
    @Test
    public void deleteAllRemovesFriendAndChatsOnly() {
        db.insertUser(user("A", "a"));
        db.insertFriend(friend("A", "NORMAL", FriendRequestSubType.ACCEPT));
        db.insertFriend(friend("B", "NORMAL", FriendRequestSubType.ACCEPT));
        ChatContent chat = new ChatContent(true, 10, "hi", "2024-01-01 10:00:00");
        db.saveChatArchive("A", chat);
        db.insertLastChat("A", chat);
        db.saveChatArchive("B", chat);

        db.deleteAll("A");
        assertNull(db.getFriendUser("A"));
        assertTrue(db.loadChatArchiveLimited(0, 10, "A").isEmpty());
        assertNull(db.getAllLastChat().get("A"));
        assertEquals(1, db.loadChatArchiveLimited(0, 10, "B").size());
        assertEquals(25535, db.isInserted("UserTable", "A"));
    }

    /**
     * A's rows are m1 to m5 at seconds 01 to 05, plus m6, also at 05. B's row must never show up
     * in A's pages. Pages come back oldest first: offset 0 gives the newest three, m4 to m6;
     * offset 3 gives m1 to m3; offset 6 finds nothing.
     */
    @Test
    public void chatArchivePagesOlderRowsOldestFirst() {
        for (int i = 1; i <= 5; i++)
            db.saveChatArchive("A", new ChatContent(false, 10, "m" + i, "2024-01-01 10:00:0" + i));
        db.saveChatArchive("A", new ChatContent(false, 10, "m6", "2024-01-01 10:00:05"));
        db.saveChatArchive("B", new ChatContent(false, 10, "other", "2024-01-01 11:00:00"));

        // First load: the newest rows; paging: offset = rows shown. m6 shares m5's second and stays after it.
        assertEquals(Arrays.asList("m4", "m5", "m6"), msgs(db.loadChatArchiveLimited(0, 3, "A")));
        assertEquals(Arrays.asList("m1", "m2", "m3"), msgs(db.loadChatArchiveLimited(3, 6, "A")));
        assertTrue(db.loadChatArchiveLimited(6, 12, "A").isEmpty());
    }

    /**
     * The photo (type 11) and the direct-call row (type 17) share one timestamp in A's archive.
     * deleteChatItem removes only the chat row. The call row stays, with its duration as the
     * message, until deleteDirectCallItem removes it.
     */
    @Test
    public void deletingChatRowSparesCallRowOfSameTime() {
        String time = "2024-01-01 10:00:00";
        db.saveChatArchive("A", new ChatContent(false, 11, "photo", time));
        db.insertDirectCallHistory("A", "room", 17, time, "00:01:00", false);

        db.deleteChatItem("A", time);
        List<ChatContent> left = db.loadChatArchiveLimited(0, 10, "A");
        assertEquals(1, left.size());
        assertEquals(17, left.get(0).getType());
        assertEquals("00:01:00", left.get(0).getMsg());

        db.deleteDirectCallItem("A", time);
        assertTrue(db.loadChatArchiveLimited(0, 10, "A").isEmpty());
    }

    /**
     * updateLastChat overwrites every field of A's single row: text, type, received flag and time.
     * B's insert adds a second room, so the map holds exactly two rows.
     */
    @Test
    public void lastChatIsOneRowPerRoom() {
        db.insertLastChat("A", new ChatContent(false, 10, "first", "2024-01-01 10:00:00"));
        db.updateLastChat("A", new ChatContent(true, 11, "photo", "2024-01-01 10:01:00"));
        db.insertLastChat("B", new ChatContent(false, 10, "hello", "2024-01-01 09:00:00"));

        Map<String, ChatContent> last = db.getAllLastChat();
        assertEquals(2, last.size());
        ChatContent a = last.get("A");
        assertEquals("photo", a.getMsg());
        assertEquals(11, a.getType());
        assertTrue(a.isRecved());
        assertEquals("2024-01-01 10:01:00", a.getTime());
    }

    /**
     * A met twice yields one history entry, placed by its newest time (the 3rd), so A comes before
     * B (the 2nd). Meeting B again at the same second as A puts B first, so ties go to the later
     * insert.
     */
    @Test
    public void historyIsNewestMatchFirstAndDeletesAll() {
        for (String n : new String[]{"A", "B"})
            db.insertUser(user(n, n));
        db.insertHistoryUser(user("A", "A"), "2024-01-01 10:00:00");
        db.insertHistoryUser(user("B", "B"), "2024-01-02 10:00:00");
        db.insertHistoryUser(user("A", "A"), "2024-01-03 10:00:00");

        List<HistoryItem> history = db.getAllJoinedHistoryUser();
        assertEquals(2, history.size());
        assertEquals("A", history.get(0).getUserInfo().getUserCallNumber());
        assertEquals("B", history.get(1).getUserInfo().getUserCallNumber());
        db.insertHistoryUser(user("B", "B"), "2024-01-03 10:00:00");      // met in the same second: the later one first
        assertEquals("B", db.getAllJoinedHistoryUser().get(0).getUserInfo().getUserCallNumber());

        db.deleteAllHistoryUser();
        assertTrue(db.getAllJoinedHistoryUser().isEmpty());
    }

    /**
     * Counts are keyed by the ordered sender and receiver pair. The update replaces 3 with 4, and
     * the reverse pair A to me stays absent.
     */
    @Test
    public void likeCountIsPerSenderAndReceiver() {
        assertNull(db.getUserLikeCount("me", "A"));
        LikeItModel like = new LikeItModel();
        like.setSender("me");
        like.setReceiver("A");
        like.setLikeItCount(3);
        db.insertUserLikeIt(like);
        like.setLikeItCount(4);
        db.updateUserLikeCount(like);

        assertEquals(4, db.getUserLikeCount("me", "A").getLikeItCount());
        assertNull(db.getUserLikeCount("A", "me"));
    }

    /**
     * insertSyncDate stores the static date field for that category as it stands at call time.
     * Changing SYNC_FRIEND_DATE and inserting FRIEND again replaces the earlier date, leaving two
     * categories. A category never inserted reads null.
     */
    @Test
    public void syncDateStoresServerDateOfCategory() {
        assertTrue(db.getAllSyncDate().isEmpty());
        DBHelper.SYNC_FRIEND_DATE = "2024-01-01 10:00:00";
        DBHelper.SYNC_ITEM_EMOTICON_DATE = "2024-01-02 10:00:00";
        db.insertSyncDate(DBHelper.SYNC_CATEGORY.FRIEND.name());
        db.insertSyncDate(DBHelper.SYNC_CATEGORY.ITEM_EMOTICON.name());
        DBHelper.SYNC_FRIEND_DATE = "2024-02-01 10:00:00";
        db.insertSyncDate(DBHelper.SYNC_CATEGORY.FRIEND.name());

        Map<String, String> dates = db.getAllSyncDate();
        assertEquals(2, dates.size());
        assertEquals("2024-02-01 10:00:00", dates.get("FRIEND"));
        assertEquals("2024-01-02 10:00:00", db.getSyncDate("ITEM_EMOTICON"));
        assertNull(db.getSyncDate("ITEM_STICKER"));
    }

    /**
     * Items are kept per group code, and isInsertedFilterItem uses the same sentinels as
     * isInserted. Item "2" was inserted before "1" and keeps its first place after the update
     * changes its title. Id "1" under STICKER is a separate row from id "1" under EMOTICON.
     */
    @Test
    public void filterItemsAreKeptPerGroupInOrder() {
        assertEquals(-25535, db.isInsertedFilterItem("1", "EMOTICON"));
        db.insertFilterItemElement(new FilterItemElement("2", "two"), "EMOTICON");
        db.insertFilterItemElement(new FilterItemElement("1", "one"), "EMOTICON");
        db.insertFilterItemElement(new FilterItemElement("1", "sticker"), "STICKER");
        db.updateFilterItemElement(new FilterItemElement("2", "two again"), "EMOTICON");

        assertEquals(25535, db.isInsertedFilterItem("1", "EMOTICON"));
        List<FilterItemElement> emoticons = db.getFilterItemElementList("EMOTICON");
        assertEquals(2, emoticons.size());
        assertEquals("two again", emoticons.get(0).getTitle());
        assertEquals("one", emoticons.get(1).getTitle());
        assertEquals("sticker", db.getFilterItemElementList("STICKER").get(0).getTitle());
    }
}
