/*
 * Keeps the app's local data in one SQLite database of ten tables and hands it out as model
 * objects. Callers use the single instance made by setInstance, and most methods go through the
 * private query, queryString, replace, update and delete helpers. Users and items are stored as
 * Gson JSON and parsed back on each read, while friends, chats, likes, images and dates are mapped
 * column by column. The insert methods on keyed tables replace any row with the same key, update
 * methods change only rows that already exist, and ChatArchive has no key, so it takes every
 * insert as a new row. The SYNC_* statics must be filled before insertSyncDate copies one of them
 * into SyncDateTable.
 */
package com.zendaza.argo.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.Model.FilterItemElement;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.HistoryItem;
import com.zendaza.argo.Model.LikeItModel;
import com.zendaza.argo.Model.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's local SQLite store (users, friends, chats, match history, likes, items, sync dates).
 * One instance, made by setInstance; getInstance is null before that. Lookups answer the sentinels
 * the callers compare against: 25535 for a present row, -25535 for an absent one.
 */
public class DBHelper extends SQLiteOpenHelper {

    public static final int FOUND = 25535;
    public static final int NOT_FOUND = -25535;

    /**
     * Written only under setInstance's class lock; getInstance reads it without the lock and
     * returns null until setInstance has run once.
     */
    private static DBHelper instance;

    // The server's getSyncDate answer, copied in by BaseActivity; insertSyncDate stores them.
    public static String SYNC_FRIEND_DATE, SYNC_FRIEND_INFO_DATE, SYNC_BE_CUTOUT_DATE, SYNC_SERVER_DATE,
            SYNC_COUNTRY_FILTER_DATE, SYNC_COUNTRY_FILTER_CHARGE_DATE, SYNC_TOKEN_INFO, SYNC_TOKEN_HEART_INFO,
            SYNC_MY_INFO_DATE, SYNC_FRIEND_LIKE_IT_DATE, SYNC_PROHIBITED_WORDS_DATE, SYNC_RECOMMEND_VIDEO_SETTING_DATE,
            SYNC_ITEM_OVERLAY_DATE, SYNC_ITEM_STICKER_DATE, SYNC_ITEM_TIME_STICKER_DATE, SYNC_ITEM_EMOTICON_DATE;

    /**
     * name() is the key of the getSyncDate answer and of SyncDateTable. REMAIN_TOKEN and SYNC_DATE
     * only name launch requests and have no date.
     */
    public enum SYNC_CATEGORY {
        /**
         * insertSyncDate looks these up with valueOf, so a category string must match one name
         * exactly; REMAIN_TOKEN and SYNC_DATE fall to syncDateOf's default and yield a null date.
         */
        FRIEND, FRIEND_INFO, BE_CUTOUT, SERVER, COUNTRY_FILTER, COUNTRY_FILTER_CHARGE, TOKEN_INFO, TOKEN_HEART_INFO,
        MY_INFO, FRIEND_LIKE_IT, PROHIBITED_WORDS, RECOMMEND_VIDEO_SETTING, ITEM_OVERLAY, ITEM_STICKER,
        ITEM_TIME_STICKER, ITEM_EMOTICON, REMAIN_TOKEN, SYNC_DATE
    }

    // Users and filter items are kept as their Gson JSON, the form the server sends them in.
    // ChatArchive holds chat rows (types 10/11/14) and direct-call rows (15/16/17, msg = duration).
    private static final String[] CREATE_TABLES = {
            "CREATE TABLE UserTable (userCallNumber TEXT PRIMARY KEY, userInfo TEXT)",
            "CREATE TABLE UserImgTable (userCallNumber TEXT PRIMARY KEY, img BLOB)",
            "CREATE TABLE FriendTable (userCallNumber TEXT PRIMARY KEY, friendStatusCode TEXT, relationStatus INTEGER, alarm TEXT, modDateGMT TEXT)",
            "CREATE TABLE BeCutoutTable (userCallNumber TEXT PRIMARY KEY)",
            "CREATE TABLE LastChatHistory (userCallNumber TEXT PRIMARY KEY, isRecved INTEGER, type INTEGER, msg TEXT, time TEXT)",
            "CREATE TABLE ChatArchive (userCallNumber TEXT, isRecved INTEGER, type INTEGER, msg TEXT, time TEXT, roomId TEXT)",
            "CREATE TABLE HistoryTable (userCallNumber TEXT PRIMARY KEY, date TEXT)",
            "CREATE TABLE LikeItTable (sender TEXT, receiver TEXT, likeItCount INTEGER, PRIMARY KEY (sender, receiver))",
            "CREATE TABLE FilterItemTable (itemId TEXT, groupCode TEXT, item TEXT, PRIMARY KEY (itemId, groupCode))",
            "CREATE TABLE SyncDateTable (category TEXT PRIMARY KEY, date TEXT)"
    };

    /**
     * deleteChatItem uses this fragment and deleteDirectCallItem uses its negation, which splits
     * the ChatArchive rows of one time into chat rows and all other rows.
     */
    private static final String CHAT_TYPES = "type IN (10, 11, 14)";

    /**
     * Serializes and parses the JSON columns UserTable.userInfo and FilterItemTable.item with the
     * same class mapping on both sides.
     */
    private final Gson gson = new Gson();

    private DBHelper(Context context) {
        // Version 1: raising it makes SQLiteOpenHelper call onUpgrade, which drops every table and
        // its data instead of migrating them.
        super(context, ArgoConstants.USER_DB_NAME, null, 1);
    }

    public static synchronized void setInstance(Context context) {
        // The application context is kept so the long-lived singleton holds no Activity; a second
        // call is ignored, even if it passes another context.
        if (instance == null)
            instance = new DBHelper(context.getApplicationContext());
    }

    public static DBHelper getInstance() {
        return instance;
    }

    /**
     * SQLiteOpenHelper calls this when the database file is first created, and dropAndCreate calls
     * it after dropping the tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : CREATE_TABLES)
            db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade, from any older version, discards all stored rows and rebuilds the schema
        // empty.
        dropAndCreate(db);
    }

    private void dropAndCreate(SQLiteDatabase db) {
        // The table name is the third space-separated word of each CREATE statement: "CREATE TABLE
        // UserTable (..." splits into CREATE, TABLE, UserTable, so index 2 is UserTable. Any new
        // statement must keep that shape.
        for (String sql : CREATE_TABLES)
            db.execSQL("DROP TABLE IF EXISTS " + sql.split(" ")[2]);
        onCreate(db);
    }

    /** Empties the whole store (log-out, another account). */
    public void dropAllTable() {
        dropAndCreate(getWritableDatabase());
    }

    // ---- small helpers

    private Cursor query(String sql, String... args) {
        // Callers own the returned cursor and must close it; each caller here does so with
        // try-with-resources.
        return getReadableDatabase().rawQuery(sql, args);
    }

    private String queryString(String sql, String... args) {
        try (Cursor c = query(sql, args)) {
            // Null both when no row matches and when the first column of the first row is NULL;
            // any later rows are ignored.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private void replace(String table, ContentValues values) {
        // CONFLICT_REPLACE deletes a row that clashes on the primary key and then inserts the new
        // one, so callers pass a full row; any column left out becomes NULL.
        getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void update(String table, ContentValues values, String userCallNumber) {
        // Changes only a row that already has that userCallNumber; if there is no such row,
        // nothing is written and no row is added.
        getWritableDatabase().update(table, values, "userCallNumber = ?", new String[]{userCallNumber});
    }

    private void delete(String table, String where, String... args) {
        // A null where clause, as insertBeCutout and deleteAllHistoryUser pass it, deletes every
        // row of the table.
        getWritableDatabase().delete(table, where, args);
    }

    /** table is one of the tables keyed by userCallNumber ("UserTable", "FriendTable", ...). */
    public int isInserted(String table, String key) {
        // table is pasted into the SQL text, so it must name a table that has a userCallNumber
        // column; only key is bound as an argument.
        try (Cursor c = query("SELECT 1 FROM " + table + " WHERE userCallNumber = ?", key)) {
            return c.moveToFirst() ? FOUND : NOT_FOUND;
        }
    }

    /** Removes a former friend: the friend row and the chats with that user. */
    public void deleteAll(String userCallNumber) {
        // The user's UserTable, UserImgTable, like and history rows are kept.
        for (String table : new String[]{"FriendTable", "LastChatHistory", "ChatArchive"})
            delete(table, "userCallNumber = ?", userCallNumber);
    }

    // ---- sync dates

    private static String syncDateOf(SYNC_CATEGORY category) {
        // The statics are read at call time, so insertSyncDate stores whatever value was last
        // assigned to the matching static.
        switch (category) {
            case FRIEND: return SYNC_FRIEND_DATE;
            case FRIEND_INFO: return SYNC_FRIEND_INFO_DATE;
            case BE_CUTOUT: return SYNC_BE_CUTOUT_DATE;
            case SERVER: return SYNC_SERVER_DATE;
            case COUNTRY_FILTER: return SYNC_COUNTRY_FILTER_DATE;
            case COUNTRY_FILTER_CHARGE: return SYNC_COUNTRY_FILTER_CHARGE_DATE;
            case TOKEN_INFO: return SYNC_TOKEN_INFO;
            case TOKEN_HEART_INFO: return SYNC_TOKEN_HEART_INFO;
            case MY_INFO: return SYNC_MY_INFO_DATE;
            case FRIEND_LIKE_IT: return SYNC_FRIEND_LIKE_IT_DATE;
            case PROHIBITED_WORDS: return SYNC_PROHIBITED_WORDS_DATE;
            case RECOMMEND_VIDEO_SETTING: return SYNC_RECOMMEND_VIDEO_SETTING_DATE;
            case ITEM_OVERLAY: return SYNC_ITEM_OVERLAY_DATE;
            case ITEM_STICKER: return SYNC_ITEM_STICKER_DATE;
            case ITEM_TIME_STICKER: return SYNC_ITEM_TIME_STICKER_DATE;
            case ITEM_EMOTICON: return SYNC_ITEM_EMOTICON_DATE;
            default: return null;
        }
    }

    /** Records the server date now held in the category's SYNC_* static (null is stored as is). */
    public void insertSyncDate(String category) {
        ContentValues values = new ContentValues();
        values.put("category", category);
        // valueOf throws IllegalArgumentException for a name outside SYNC_CATEGORY, before
        // anything is written.
        values.put("date", syncDateOf(SYNC_CATEGORY.valueOf(category)));
        // SyncDateTable is keyed by category, so each category keeps one row, holding the date
        // written last.
        replace("SyncDateTable", values);
    }

    public String getSyncDate(String category) {
        // Null when the category was never recorded, and also when its stored date is null.
        return queryString("SELECT date FROM SyncDateTable WHERE category = ?", category);
    }

    public HashMap<String, String> getAllSyncDate() {
        HashMap<String, String> map = new HashMap<>();
        try (Cursor c = query("SELECT category, date FROM SyncDateTable")) {
            // Keys are category names; a category that was never recorded is absent from the map,
            // not mapped to null.
            while (c.moveToNext())
                map.put(c.getString(0), c.getString(1));
        }
        return map;
    }

    // ---- users

    public UserInfo getUser(String userCallNumber) {
        // Checked first because binding a null argument to rawQuery throws
        // IllegalArgumentException.
        if (userCallNumber == null)
            return null;
        String json = queryString("SELECT userInfo FROM UserTable WHERE userCallNumber = ?", userCallNumber);
        // Each call parses a new UserInfo, so changes to the returned object are lost unless
        // insertUser or updateUser writes them back.
        return json == null ? null : gson.fromJson(json, UserInfo.class);
    }

    private ContentValues userValues(UserInfo user) {
        ContentValues values = new ContentValues();
        values.put("userCallNumber", user.getUserCallNumber());
        values.put("userInfo", gson.toJson(user));
        return values;
    }

    public void insertUser(UserInfo user) {
        replace("UserTable", userValues(user));
    }

    public void insertUser(List<UserInfo> users) {
        for (UserInfo user : users)
            insertUser(user);
    }

    /** Inserts the user, or replaces the stored copy. */
    public void checkInsertUser(UserInfo user) {
        insertUser(user);
    }

    /**
     * The argument picks the row to change, but the new key comes from user.getUserCallNumber(),
     * so a user with a different number rewrites that row's key.
     */
    public void updateUser(String userCallNumber, UserInfo user) {
        update("UserTable", userValues(user), userCallNumber);
    }

    public void updateUsers(HashMap<String, UserInfo> users) {
        // Each map key picks the row to overwrite with its value; keys that have no stored row
        // change nothing.
        for (Map.Entry<String, UserInfo> entry : users.entrySet())
            updateUser(entry.getKey(), entry.getValue());
    }

    // ---- friends

    private static ContentValues friendValues(FriendItem item) {
        ContentValues values = new ContentValues();
        values.put("userCallNumber", item.getFriendUserCallNumber());
        values.put("friendStatusCode", item.getFriendStatusCode());
        values.put("relationStatus", item.getRelationStatus());
        values.put("alarm", item.getAlarm());
        values.put("modDateGMT", item.getModDateGMT());
        return values;
    }

    /** Friend rows by call number; joined ones carry their UserTable user (rows without one are left out). */
    private HashMap<String, FriendItem> queryFriends(boolean joined, String where, String... args) {
        // where is appended directly and must start with a space, as the callers pass it; this
        // column order fixes the cursor indexes read below, with userInfo at 5 only when joined.
        String sql = "SELECT f.userCallNumber, friendStatusCode, relationStatus, alarm, modDateGMT"
                + (joined ? ", userInfo FROM FriendTable f JOIN UserTable u ON u.userCallNumber = f.userCallNumber" : " FROM FriendTable f")
                + where;
        HashMap<String, FriendItem> map = new HashMap<>();
        try (Cursor c = query(sql, args)) {
            while (c.moveToNext()) {
                FriendItem item = new FriendItem();
                item.setFriendUserCallNumber(c.getString(0));
                item.setFriendStatusCode(c.getString(1));
                item.setRelationStatus(c.getInt(2));
                item.setAlarm(c.getString(3));
                item.setModDateGMT(c.getString(4));
                if (joined)
                    item.setFriendUser(gson.fromJson(c.getString(5), UserInfo.class));
                // Keyed by call number in a HashMap, so the order of the returned friends is
                // unspecified.
                map.put(c.getString(0), item);
            }
        }
        return map;
    }

    public FriendItem getFriendUser(String userCallNumber) {
        // Null when there is no friend row for that number.
        return queryFriends(false, " WHERE f.userCallNumber = ?", userCallNumber).get(userCallNumber);
    }

    public FriendItem getJoinedFriendUser(String userCallNumber) {
        // Null also when the friend row exists but UserTable has no user for it.
        return queryFriends(true, " WHERE f.userCallNumber = ?", userCallNumber).get(userCallNumber);
    }

    public HashMap<String, FriendItem> getAllFriendUser() {
        return queryFriends(false, "");
    }

    public HashMap<String, FriendItem> getAllJoinedFriendUser() {
        return queryFriends(true, "");
    }

    /** The friend's user goes to UserTable separately (insertUser). */
    public void insertFriend(FriendItem item) {
        // Replaces the whole row, so a relationStatus set earlier by updateFriendRelation is
        // overwritten with the item's own value.
        replace("FriendTable", friendValues(item));
    }

    public void insertFriend(List<FriendItem> items) {
        for (FriendItem item : items)
            insertFriend(item);
    }

    public void updateFriendUser(FriendItem item) {
        // Changes only an existing friend row; a new friend must go through insertFriend.
        update("FriendTable", friendValues(item), item.getFriendUserCallNumber());
    }

    public void updateFriendUser(List<FriendItem> items) {
        for (FriendItem item : items)
            updateFriendUser(item);
    }

    /** A FriendRequestSubType ordinal, or -25535 when there is no friend row. */
    public int getFriendRelation(String userCallNumber) {
        String relation = queryString("SELECT relationStatus FROM FriendTable WHERE userCallNumber = ?", userCallNumber);
        // Also NOT_FOUND when the row exists but relationStatus is NULL, since queryString then
        // yields null; otherwise the stored integer is parsed, e.g. "2" gives 2.
        return relation == null ? NOT_FOUND : Integer.parseInt(relation);
    }

    public void updateFriendRelation(String userCallNumber, int relation) {
        ContentValues values = new ContentValues();
        values.put("relationStatus", relation);
        // Only relationStatus changes; the other friend columns keep their stored values.
        update("FriendTable", values, userCallNumber);
    }

    /** Replaces the list of users who cut me out with the server's full list. */
    public void insertBeCutout(ArrayList<String> userCallNumbers) {
        // Clearing first makes the table match the given list exactly: an empty list leaves it
        // empty, and a repeated number collapses into one row through replace.
        delete("BeCutoutTable", null);
        for (String userCallNumber : userCallNumbers) {
            ContentValues values = new ContentValues();
            values.put("userCallNumber", userCallNumber);
            replace("BeCutoutTable", values);
        }
    }

    // ---- profile images (one image per user; callers scale it for thumbnails)

    private byte[] getImg(String userCallNumber) {
        try (Cursor c = query("SELECT img FROM UserImgTable WHERE userCallNumber = ?", userCallNumber)) {
            // Null when the user has no image row or the blob is NULL.
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }

    public byte[] getUserThumbImg(String userCallNumber) {
        // Returns the same blob as getUserProfileImg, because one image is kept per user.
        return getImg(userCallNumber);
    }

    public byte[] getUserProfileImg(String userCallNumber) {
        return getImg(userCallNumber);
    }

    public HashMap<String, byte[]> getAllUserThumbImg() {
        HashMap<String, byte[]> map = new HashMap<>();
        try (Cursor c = query("SELECT userCallNumber, img FROM UserImgTable")) {
            while (c.moveToNext())
                map.put(c.getString(0), c.getBlob(1));
        }
        return map;
    }

    private static ContentValues imgValues(String userCallNumber, byte[] img) {
        ContentValues values = new ContentValues();
        values.put("userCallNumber", userCallNumber);
        values.put("img", img);
        return values;
    }

    public void insertProfileImg(String userCallNumber, byte[] img) {
        replace("UserImgTable", imgValues(userCallNumber, img));
    }

    public void updateUserProfileImg(String userCallNumber, byte[] img) {
        // Overwrites only an existing image row; a user without one needs insertProfileImg.
        update("UserImgTable", imgValues(userCallNumber, img), userCallNumber);
    }

    // ---- likes (count sent from sender to receiver)

    public LikeItModel getUserLikeCount(String sender, String receiver) {
        String count = queryString("SELECT likeItCount FROM LikeItTable WHERE sender = ? AND receiver = ?", sender, receiver);
        // A sender that has no row for this receiver gets null, not a count of zero.
        if (count == null)
            return null;
        LikeItModel like = new LikeItModel();
        like.setSender(sender);
        like.setReceiver(receiver);
        like.setLikeItCount(Integer.parseInt(count));
        return like;
    }

    public void insertUserLikeIt(LikeItModel like) {
        ContentValues values = new ContentValues();
        values.put("sender", like.getSender());
        values.put("receiver", like.getReceiver());
        values.put("likeItCount", like.getLikeItCount());
        // (sender, receiver) is the key, so this sets the count to the item's value instead of
        // adding to it.
        replace("LikeItTable", values);
    }

    public void insertUserLikeIt(List<LikeItModel> likes) {
        for (LikeItModel like : likes)
            insertUserLikeIt(like);
    }

    public void updateUserLikeCount(LikeItModel like) {
        ContentValues values = new ContentValues();
        values.put("likeItCount", like.getLikeItCount());
        // A pair with no row is not created here, and the count is set, not incremented.
        getWritableDatabase().update("LikeItTable", values, "sender = ? AND receiver = ?",
                new String[]{like.getSender(), like.getReceiver()});
    }

    // ---- chats

    private static ContentValues chatValues(String userCallNumber, boolean isRecved, int type, String msg, String time) {
        ContentValues values = new ContentValues();
        values.put("userCallNumber", userCallNumber);
        // Stored as 1 or 0; loadChatArchiveLimited and getAllLastChat read it back by comparing
        // with 1.
        values.put("isRecved", isRecved ? 1 : 0);
        values.put("type", type);
        values.put("msg", msg);
        values.put("time", time);
        return values;
    }

    private static ContentValues chatValues(String userCallNumber, ChatContent c) {
        return chatValues(userCallNumber, c.isRecved(), c.getType(), c.getMsg(), c.getTime());
    }

    /** Rows oldest first: the newest `limit` rows after skipping the newest `offset` ones. */
    public ArrayList<ChatContent> loadChatArchiveLimited(int offset, int limit, String userCallNumber) {
        ArrayList<ChatContent> list = new ArrayList<>();
        // Sorting newest first lets LIMIT and OFFSET count back from the newest row; time is TEXT
        // and compares as a string, and rowid orders rows of the same time by insertion.
        try (Cursor c = query("SELECT isRecved, type, msg, time FROM ChatArchive WHERE userCallNumber = ?"
                        + " ORDER BY time DESC, rowid DESC LIMIT ? OFFSET ?",
                userCallNumber, String.valueOf(limit), String.valueOf(offset))) {
            while (c.moveToNext())
                list.add(new ChatContent(c.getInt(0) == 1, c.getInt(1), c.getString(2), c.getString(3)));
        }
        // Example: with 30 rows, offset 10 and limit 20 select the 11th to 30th newest, which this
        // reverse turns into oldest-first order.
        Collections.reverse(list);
        return list;
    }

    public void saveChatArchive(String userCallNumber, ChatContent c) {
        // ChatArchive has no key, so saving the same message twice stores two rows; roomId stays
        // NULL on chat rows.
        getWritableDatabase().insert("ChatArchive", null, chatValues(userCallNumber, c));
    }

    /** Direct-call note of the chat room; the duration ("HH:mm:ss") is its message. */
    public void insertDirectCallHistory(String userCallNumber, String roomId, int msgType, String time, String duration, boolean isRecved) {
        ContentValues values = chatValues(userCallNumber, isRecved, msgType, duration, time);
        values.put("roomId", roomId);
        // Stored in ChatArchive beside the chat rows, with the duration as msg and the call's
        // roomId filled in.
        getWritableDatabase().insert("ChatArchive", null, values);
    }

    public void deleteChatArchive(String userCallNumber) {
        delete("ChatArchive", "userCallNumber = ?", userCallNumber);
    }

    /** Deletes the text, image or file row of that time. */
    public void deleteChatItem(String userCallNumber, String time) {
        // Matches by time, so it removes every chat row of that user with that exact time string,
        // not just one.
        delete("ChatArchive", "userCallNumber = ? AND time = ? AND " + CHAT_TYPES, userCallNumber, time);
    }

    /** Deletes the direct-call row of that time. */
    public void deleteDirectCallItem(String userCallNumber, String time) {
        // The negated filter removes any row of that time whose type is not a chat type, which
        // covers the direct-call rows.
        delete("ChatArchive", "userCallNumber = ? AND time = ? AND NOT " + CHAT_TYPES, userCallNumber, time);
    }

    public void insertLastChat(String userCallNumber, ChatContent c) {
        // One row per user: each new last message replaces the previous one.
        replace("LastChatHistory", chatValues(userCallNumber, c));
    }

    public void updateLastChat(String userCallNumber, ChatContent c) {
        // Leaves LastChatHistory unchanged if the user has no row there yet.
        update("LastChatHistory", chatValues(userCallNumber, c), userCallNumber);
    }

    public HashMap<String, ChatContent> getAllLastChat() {
        HashMap<String, ChatContent> map = new HashMap<>();
        try (Cursor c = query("SELECT userCallNumber, isRecved, type, msg, time FROM LastChatHistory")) {
            while (c.moveToNext())
                map.put(c.getString(0), new ChatContent(c.getInt(1) == 1, c.getInt(2), c.getString(3), c.getString(4)));
        }
        return map;
    }

    public void deleteLastChat(String userCallNumber) {
        delete("LastChatHistory", "userCallNumber = ?", userCallNumber);
    }

    // ---- match history (one row per matched user, with the last match date)

    public void insertHistoryUser(UserInfo user, String date) {
        ContentValues values = new ContentValues();
        values.put("userCallNumber", user.getUserCallNumber());
        values.put("date", date);
        // A repeat match with the same user replaces the row, so only the newest date for that
        // user is kept.
        replace("HistoryTable", values);
    }

    public HistoryItem getJoinedHistoryUser(String userCallNumber) {
        // The inner join yields null when the history row has no UserTable user.
        String json = queryString("SELECT userInfo FROM HistoryTable h JOIN UserTable u ON u.userCallNumber = h.userCallNumber"
                + " WHERE h.userCallNumber = ?", userCallNumber);
        return json == null ? null : new HistoryItem(gson.fromJson(json, UserInfo.class));
    }

    /** Newest match first; within one second (the date's step) the row written last, as a replace writes anew. */
    public ArrayList<HistoryItem> getAllJoinedHistoryUser() {
        ArrayList<HistoryItem> list = new ArrayList<>();
        // The join also leaves out history rows whose user is missing from UserTable.
        try (Cursor c = query("SELECT userInfo FROM HistoryTable h JOIN UserTable u ON u.userCallNumber = h.userCallNumber"
                + " ORDER BY date DESC, h.rowid DESC")) {
            while (c.moveToNext())
                list.add(new HistoryItem(gson.fromJson(c.getString(0), UserInfo.class)));
        }
        return list;
    }

    public void deleteAllHistoryUser() {
        // Only history rows go; the matched users stay in UserTable.
        delete("HistoryTable", null);
    }

    // ---- items (effects, stickers, emoticons, gifts) by group code

    public ArrayList<FilterItemElement> getFilterItemElementList(String groupCode) {
        ArrayList<FilterItemElement> list = new ArrayList<>();
        // rowid order is insertion order; insertFilterItemElement on an existing item writes a new
        // row and moves the item to the end, while updateFilterItemElement keeps its place.
        try (Cursor c = query("SELECT item FROM FilterItemTable WHERE groupCode = ? ORDER BY rowid", groupCode)) {
            while (c.moveToNext())
                list.add(gson.fromJson(c.getString(0), FilterItemElement.class));
        }
        return list;
    }

    public int isInsertedFilterItem(String itemId, String groupCode) {
        // An item id is unique only within its group, so the same id can exist in several groups.
        try (Cursor c = query("SELECT 1 FROM FilterItemTable WHERE itemId = ? AND groupCode = ?", itemId, groupCode)) {
            return c.moveToFirst() ? FOUND : NOT_FOUND;
        }
    }

    private ContentValues itemValues(FilterItemElement e, String groupCode) {
        ContentValues values = new ContentValues();
        values.put("itemId", e.getItemId());
        values.put("groupCode", groupCode);
        // The whole element is kept as JSON, so new FilterItemElement fields need no schema
        // change; itemId is copied into its own column only to form the key.
        values.put("item", gson.toJson(e));
        return values;
    }

    public void insertFilterItemElement(FilterItemElement e, String groupCode) {
        replace("FilterItemTable", itemValues(e, groupCode));
    }

    public void updateFilterItemElement(FilterItemElement e, String groupCode) {
        // itemId is rewritten with the same value used in the match, so the key stays put; an item
        // with no stored row is not added.
        getWritableDatabase().update("FilterItemTable", itemValues(e, groupCode), "itemId = ? AND groupCode = ?",
                new String[]{e.getItemId(), groupCode});
    }
}
