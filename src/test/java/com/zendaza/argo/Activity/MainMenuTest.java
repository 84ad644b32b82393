/*
 * Drives the signed-in main screen under Robolectric through its drawer, its settings tab, its two
 * drawer switches and the call-history deletion, checking for each tap which activity, dialog,
 * stored preference or outgoing intent results. Each test first calls start, which signs in a new
 * account through SignedIn and takes the running MainActivity from MainScreenTest.started; every
 * later step goes through u.host. The opens helper clicks an item, waits for the expected
 * activity, finishes it and waits for MainActivity again, so each check begins from the main
 * screen. Intents that leave the app are read from host.external, whose last entry marketPage
 * returns. editQuickMessage is static and takes an AppHost rather than these fields.
 */
package com.zendaza.argo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;

import com.zendaza.argo.Activity.main.ChatMessageEditActivity;
import com.zendaza.argo.Activity.main.IntroduseActivity;
import com.zendaza.argo.Activity.main.MyProfileDialogActivity;
import com.zendaza.argo.Activity.main.OnboardingActivity;
import com.zendaza.argo.Activity.main.PurchaseActivity;
import com.zendaza.argo.Activity.main.UserManageDialogActivity;
import com.zendaza.argo.AppHost;
import com.zendaza.argo.BackendClient;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CustomViewPager;
import com.zendaza.argo.R;
import com.zendaza.argo.SignedIn;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The main screen's drawer and settings page: each item opens what it names; switches; deleting the call history. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Both set by start(); every test calls it before any helper that reads u or main.
     */
    private SignedIn u;
    private MainActivity main;

    private void start() {
        u = new SignedIn("M", 1990);
        main = MainScreenTest.started(u);
    }

    /** Clicks the item, checks the screen it opens, and goes back to the main screen. */
    private <T extends Activity> T opens(int item, Class<T> screen) {
        // The click lands on the main screen because the previous opens call left it in front
        // again.
        u.host.click(item);
        T opened = u.host.waitFor(screen, 5000);
        // Finishing here and waiting for MainActivity puts the main screen back in front for the
        // next click; the opened activity is still returned so callers can read its launch intent.
        opened.finish();
        u.host.waitFor(MainActivity.class, 5000);
        return opened;
    }

    /** Edits the call's quick message of that row (1 = the first phrase) in the settings' quick-message screen, and comes back. */
    public static void editQuickMessage(AppHost host, int row, String text) {
        // Goes through the settings tab first, since the quick-message item is on that page.
        host.click(R.id.main_tab_setting);
        host.click(R.id.setting_menu_chat_message);
        ChatMessageEditActivity screen = host.waitFor(ChatMessageEditActivity.class, 5000);
        ((ListView) screen.findViewById(R.id.chat_message_edit_list)).performItemClick(null, row - 1, row - 1);
        host.advance(0);
        AlertDialog edit = (AlertDialog) host.dialog();
        ((EditText) ((ViewGroup) edit.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(text);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.click(R.id.chat_message_edit_back);
        // Waiting for MainActivity makes the caller continue only once the main screen is back in
        // front.
        host.waitFor(MainActivity.class, 5000);
    }

    private String marketPage() {
        // Throws if nothing has been sent outside the app yet, since size() - 1 is then -1.
        return u.host.external.get(u.host.external.size() - 1).getDataString();
    }

    @Test
    public void drawerItemsOpenWhatTheyName() {
        start();
        // Opened without animation so one advance is enough before its items can be clicked.
        main.mRootDrawerLayout.openDrawer(GravityCompat.START, false);
        u.host.advance(0);

        opens(R.id.main_drawer_my_info_btn, MyProfileDialogActivity.class);
        opens(R.id.main_drawer_coin_btn, PurchaseActivity.class);
        opens(R.id.main_drawer_shop_btn, PurchaseActivity.class);
        u.host.click(R.id.main_drawer_friends_btn);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_drawer_friends_layout).getVisibility());
        // Hidden friends open the manage screen with manageType 0, blocked ones with 1; the
        // default -1 makes a missing extra fail the check.
        assertEquals(0, opens(R.id.main_drawer_friends_hidden_btn, UserManageDialogActivity.class).getIntent().getIntExtra("manageType", -1));
        assertEquals(1, opens(R.id.main_drawer_friends_blocked_btn, UserManageDialogActivity.class).getIntent().getIntExtra("manageType", -1));
        u.host.click(R.id.main_drawer_friends_list_btn);
        // The friends-list item switches the pager to page 1 and selects the friend tab instead of
        // opening a screen.
        assertEquals(1, ((CustomViewPager) main.findViewById(R.id.main_view_pager)).getCurrentItem());
        assertTrue(main.findViewById(R.id.main_top_tab_friend).isSelected());

        u.host.click(R.id.main_drawer_settings_btn);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_drawer_settings_layout).getVisibility());
        u.host.click(R.id.main_drawer_introduce_btn);
        IntroduseActivity about = u.host.waitFor(IntroduseActivity.class, 5000);
        assertEquals("2.9.6aY", ((TextView) about.findViewById(R.id.introduce_version)).getText().toString());
        u.host.click(R.id.introduce_menu_lisence);
        WebViewActivity licence = u.host.waitFor(WebViewActivity.class, 5000);
        // The licence item opens the web screen with the privacy-policy address in its "url"
        // extra.
        assertEquals(ArgoConstants.PRIVACY_POLICY_URL, licence.getIntent().getStringExtra("url"));
        licence.finish();
        u.host.waitFor(IntroduseActivity.class, 5000);
        u.host.click(R.id.title_back);
        u.host.waitFor(MainActivity.class, 5000);
        // The extra 500 ms lets the return settle before checking that the same MainActivity
        // instance is in front.
        u.host.advance(500);
        assertTrue(u.host.current() == main);

        u.host.click(R.id.main_drawer_review_btn);
        assertEquals("market://details?id=" + app.getPackageName(), marketPage());
        u.host.click(R.id.main_drawer_remove_history_btn);
        // Deleting history from the drawer asks first, with the same question as the settings item
        // in the third test.
        assertEquals(app.getString(R.string.LN_SETTING_MESSAGE_DELETE_QUESTION),
                ((TextView) u.host.dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void settingsItemsOpenWhatTheyName() {
        start();
        u.host.click(R.id.main_tab_historylist);
        // Each tab sets its own status-bar colour: the history tab statusbar_color_1, the settings
        // tab (pager page 4) statusbar_color_2.
        assertEquals(app.getColor(R.color.statusbar_color_1), main.getWindow().getStatusBarColor());
        u.host.click(R.id.main_tab_setting);
        assertEquals(4, ((CustomViewPager) main.findViewById(R.id.main_view_pager)).getCurrentItem());
        assertEquals(app.getColor(R.color.statusbar_color_2), main.getWindow().getStatusBarColor());

        // The settings items reach the same manage screen as the drawer, with the same 0 and 1
        // manageType values.
        assertEquals(0, opens(R.id.setting_menu_hide_friends, UserManageDialogActivity.class).getIntent().getIntExtra("manageType", -1));
        assertEquals(1, opens(R.id.setting_menu_cutout_friends, UserManageDialogActivity.class).getIntent().getIntExtra("manageType", -1));
        opens(R.id.setting_menu_contact, IntroduseActivity.class);
        opens(R.id.setting_menu_chat_message, ChatMessageEditActivity.class);
        u.host.click(R.id.setting_menu_review);
        assertEquals("market://details?id=" + app.getPackageName(), marketPage());

        u.host.click(R.id.setting_menu_onboarding);
        OnboardingActivity guide = u.host.waitFor(OnboardingActivity.class, 5000);
        androidx.viewpager.widget.ViewPager pages = guide.findViewById(R.id.onboarding_pager);
        pages.setCurrentItem(2, false);
        u.host.advance(0);
        // The start text is looked up on the last child, the page shown after jumping to page 2
        // without animation.
        pages.getChildAt(pages.getChildCount() - 1).findViewById(R.id.start_argo_text).performClick();
        u.host.waitFor(MainActivity.class, 5000);
        assertTrue(u.host.current() == main);

        main.onBackPressed();   // back from a page goes to the call pager, and from there asks before leaving
        // From settings (page 4) the first back lands on page 3.
        assertEquals(3, ((CustomViewPager) main.findViewById(R.id.main_view_pager)).getCurrentItem());
        main.onBackPressed();
        assertEquals(app.getString(R.string.LN_ETC_BACK), ShadowToast.getTextOfLatestToast());
        // The second back only shows a toast; the activity keeps running.
        assertFalse(main.isFinishing());
    }

    @Test
    public void switchesAreStoredAndDeletingTheCallHistoryAsksFirst() {
        start();
        String blur = app.getString(R.string.pref_blurry_option_enable), ignoreAlarm = app.getString(R.string.pref_all_ignore_alarm);
        Switch blurSwitch = main.findViewById(R.id.main_drawer_blurry_option_switch), alarmSwitch = main.findViewById(R.id.main_drawer_all_alarm_switch);
        // Both switches start checked on a new account.
        assertTrue(blurSwitch.isChecked() && alarmSwitch.isChecked());
        blurSwitch.performClick();
        alarmSwitch.performClick();
        // Defaults are the opposite of the expected value, so a key that was never written fails:
        // getSharedPrefBoolean(blur, true) returns true unless false was stored.
        assertFalse(Utils.getSharedPrefBoolean(blur, true));
        // Unchecking the alarm switch stores true under the ignore key; checking it again stores
        // false.
        assertTrue(Utils.getSharedPrefBoolean(ignoreAlarm, false));
        alarmSwitch.performClick();
        assertFalse(Utils.getSharedPrefBoolean(ignoreAlarm, true));

        u.host.click(R.id.main_tab_setting);
        Switch settingsAlarm = main.findViewById(R.id.setting_menu_switch_all_alarm);
        // Marked pressed, as a user's tap would be, before the click.
        settingsAlarm.setPressed(true);
        settingsAlarm.performClick();
        assertTrue(Utils.getSharedPrefBoolean(ignoreAlarm, false));
        u.host.advance(0);
        // Turning on ignore-all-alarms from settings also opens the system notification settings
        // for the app.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, u.host.external.get(u.host.external.size() - 1).getAction());

        // Seeds one history row from a real back-end account, so the deletion has something to
        // remove.
        BackendClient.Account other = BackendClient.newAccount("F", 1996);
        UserInfo met = Utils.parseJsonData(BackendClient.call("GET", "api/user/info", "userCallNumber", other.callNumber).toString(), UserInfo.class);
        DBHelper.getInstance().insertUser(met);
        DBHelper.getInstance().insertHistoryUser(met, "2026-01-01 10:00:00");
        u.host.click(R.id.setting_menu_delete_call_history);
        AlertDialog ask = (AlertDialog) u.host.dialog();
        assertEquals(app.getString(R.string.LN_SETTING_MESSAGE_DELETE_QUESTION), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        u.host.advance(0);
        // Declining leaves that one row in place.
        assertEquals(1, DBHelper.getInstance().getAllJoinedHistoryUser().size());

        u.host.click(R.id.setting_menu_delete_call_history);
        ((AlertDialog) u.host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        u.host.advance(0);
        assertEquals(0, DBHelper.getInstance().getAllJoinedHistoryUser().size());
        // Confirming empties the history and shows the result toast.
        assertEquals(app.getString(R.string.LN_SETTING_DELETE_RESULT), ShadowToast.getTextOfLatestToast());
    }
}
