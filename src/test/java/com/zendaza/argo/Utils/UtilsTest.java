/*
 * Tests the static Utils helpers under Robolectric as the screens call them. The shared
 * preferences are initialised on the test application before each test. The tests check preference
 * defaults, the gem balance check, GMT and local date differences, word masking, number
 * formatting, and file saving and deletion. The date tests build inputs relative to the current
 * clock, so the expected differences are exact whatever day they run.
 */
package com.zendaza.argo.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** The helpers as the screens call them: preferences, gems, dates, word masking, downloads. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * The timestamp format that the date helpers are given in these tests.
     */
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Must run before any get or put on the preferences.
        Utils.initSharedPref(context);
    }

    @Test
    public void sharedPrefDefaultsAndNullRemoves() {
        // Absent keys read as -1, null and false, not as an exception.
        assertEquals(-1, Utils.getSharedPrefInt("missing"));
        assertNull(Utils.getSharedPrefString("missing"));
        assertFalse(Utils.getSharedPrefBoolean("missing"));

        // An expired camera change is cleared with null and then reads as absent.
        Utils.putSharedPrefString("expiry", "2024-01-01 10:00:00");
        Utils.putSharedPrefString("expiry", null);
        assertNull(Utils.getSharedPrefString("expiry"));
        assertFalse(Utils.containSharedPrefKey("expiry"));
    }

    @Test
    public void checkTokenComparesRemainingGems() {
        String key = context.getString(R.string.pref_remain_token);
        // With no balance stored, even a cost of 1 fails. With 30 stored, a cost of 30 passes and
        // 31 fails, so an equal balance counts as enough.
        assertFalse(Utils.checkToken(context, 1));
        Utils.putSharedPrefInt(key, 30);
        assertTrue(Utils.checkToken(context, 30));
        assertFalse(Utils.checkToken(context, 31));
    }

    @Test
    public void gmtExpiryIsSecondsFromNow() {
        SimpleDateFormat df = new SimpleDateFormat(PATTERN);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Truncating to whole seconds matters because the pattern has no milliseconds. It keeps
        // the formatted times exactly 3600 and 60 seconds apart.
        long now = System.currentTimeMillis() / 1000 * 1000;
        String current = df.format(new Date(now));

        // Callers treat a result below 1 as expired (country filter, camera change).
        assertEquals(3600, Utils.calcDiffSecGMT(PATTERN, current, df.format(new Date(now + 3600_000))));
        assertEquals(-60, Utils.calcDiffSecGMT(PATTERN, current, df.format(new Date(now - 60_000))));
        // A second time that cannot be parsed yields 0, which callers read as expired.
        assertEquals(0, Utils.calcDiffSecGMT(PATTERN, current, "not a date"));
    }

    @Test
    public void chatRowsSplitByDayAndMinute() {
        // A date header shows when the day changes; times group by minute.
        assertEquals(1, Utils.calcDiffDayGMT(PATTERN, "2024-01-01 23:59:59", "2024-01-02 00:00:01"));
        assertEquals(0, Utils.calcDiffDayGMT(PATTERN, "2024-01-02 00:00:01", "2024-01-02 23:59:59"));
        // Only the minute field matters. 10:00:00 and 10:00:59 count as the same minute, while one
        // second later, at 10:01:00, starts a new one.
        assertFalse(Utils.isDiffMin("2024-01-01 10:00:00", "2024-01-01 10:00:59"));
        assertTrue(Utils.isDiffMin("2024-01-01 10:00:59", "2024-01-01 10:01:00"));
    }

    @Test
    public void noticeAndFileAgesCountWholeDays() {
        // The notice comes back when its ignore date is today or earlier.
        assertEquals(0, Utils.calcDiffDayGMT("yyyy-MM-dd", "2024-03-31", "2024-03-31"));
        // A second date earlier than the first gives a negative count.
        assertEquals(-1, Utils.calcDiffDayGMT("yyyy-MM-dd", "2024-04-01", "2024-03-31"));

        // Downloaded files older than 30 days are deleted (local time).
        SimpleDateFormat local = new SimpleDateFormat(PATTERN);
        // calcDiffDay measures from now in local time and counts whole days down. Exactly 31 days
        // ago gives 31, and one minute later gives 30.
        long days31 = System.currentTimeMillis() - 31 * 86_400_000L;
        assertEquals(31, Utils.calcDiffDay(PATTERN, local.format(new Date(days31))));
        assertEquals(30, Utils.calcDiffDay(PATTERN, local.format(new Date(days31 + 60_000))));
    }

    @Test
    public void prohibitedWordsAreMaskedIgnoringCase() {
        // The list is a global static, so it is cleared again at the end to leave the other tests
        // unaffected.
        ArgoConstants.PROHIBITED_WORDS_LIST = "";
        assertEquals("Bad name", Utils.parseProhibitedWords("Bad name"));

        ArgoConstants.PROHIBITED_WORDS_LIST = "bad, a.c";
        // Matching ignores case, and each match becomes one star per character. Bad gives ***, and
        // BADbad is two matches, giving six stars.
        assertEquals("*** name ******", Utils.parseProhibitedWords("Bad name BADbad"));
        // The dot matches only a literal dot, so abc is left alone and only a.c is masked.
        assertEquals("abc ***", Utils.parseProhibitedWords("abc a.c"));
        ArgoConstants.PROHIBITED_WORDS_LIST = "";
    }

    @Test
    public void gemCountsAreGroupedByThousands() {
        assertEquals("0", Utils.numberToDecimalFormat(0));
        assertEquals("950", Utils.numberToDecimalFormat(950));
        // Groups of three digits are separated by commas.
        assertEquals("1,234,567", Utils.numberToDecimalFormat(1234567));
    }

    @Test
    public void downloadsAreSavedAndFoldersDeleted() throws Exception {
        File root = new File(context.getCacheDir(), "video");
        String dir = new File(root, "user/1").getPath();
        Utils.createDirectoryAndSaveFile(new byte[]{1, 2, 3}, dir, "a.mp4");
        // Saving the same name again replaces the file's contents rather than appending.
        Utils.createDirectoryAndSaveFile(new byte[]{4}, dir, "a.mp4");
        assertArrayEquals(new byte[]{4}, Files.readAllBytes(new File(dir, "a.mp4").toPath()));

        // Removes the folder with everything under it, including the nested user/1 folder.
        Utils.deleteRecursive(root);
        assertFalse(root.exists());
    }
}
