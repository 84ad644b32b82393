package com.zendaza.argo.Fragment;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.AppHost;
import com.zendaza.argo.BackendClient;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.R;
import com.zendaza.argo.SignedIn;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.Consumer;

/** A signed-in user of the app in a random call with a RandomPeer, on the call page. */
class InCall {
    final SignedIn me;
    final RandomPeer peer;
    final CallPagerFragment pager;
    final View page;

    InCall(String peerLanguage, String... spent) throws Exception {
        this(new SignedIn("M", 1995), peerLanguage, spent);
    }

    /** Signs in (granted 100 gems, spending those token uses first), opens a call page and waits until the call with a fresh peer is up. */
    InCall(SignedIn me, String peerLanguage, String... spent) throws Exception {
        this(me, peerLanguage, 2, host -> { }, spent);
    }

    /** As above, on call page index; first runs on the main screen, which has made page 1, before the call pager opens. */
    InCall(SignedIn me, String peerLanguage, int index, Consumer<AppHost> first, String... spent) throws Exception {
        this.me = me;
        BackendClient.grant(me.account.callNumber, 100);
        for (String code : spent)
            BackendClient.call("POST", "api/token/use", "userCallNumber", me.account.callNumber, "whereUseCode", code);
        // The user has put the notice off until tomorrow (it would come up over the call at any moment).
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        Utils.putSharedPrefString(RuntimeEnvironment.getApplication().getString(R.string.pref_ignore_notice_date),
                new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow.getTime()));
        MainActivity main = me.start();
        first.accept(me.host);
        me.host.click(R.id.main_tab_callpager);
        pager = (CallPagerFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CallPagerFragment).findFirst().get();
        // The first call page was made before the launch sync brought the gifts; the next one has them.
        me.host.until(() -> DataCash.getInstance().get(DataCashKeys.CASH_KEY_TOKEN_HEART_INFO) != null, 10000);
        for (int i = 1; i <= index; i++) {
            pager.mViewPager.setCurrentItem(i);
            me.host.advance(0);
        }
        page = pager.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CallFragment && ((CallFragment) f).index == index).findFirst().get().getView();
        peer = new RandomPeer("F");
        BackendClient.call("POST", "api/user/info/update", "userCallNumber", peer.account.callNumber, "languageCode", peerLanguage);
        peer.match("A");
        me.host.until(() -> peer.link != null && page.findViewById(R.id.user_profile_container).getVisibility() == View.VISIBLE, 10000);
    }

    /** The app closes and the other user goes. */
    void close() throws Exception {
        if (me.host.current() != null) {
            me.host.current().finish();
            me.host.advance(0);
        }
        peer.leave();
    }

    void click(int id) {
        page.findViewById(id).performClick();
        me.host.advance(0);
    }

    String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The index-th data-channel message the app sent. */
    JsonObject frame(int index) {
        me.host.until(() -> peer.frames.size() > index, 5000);
        return peer.frames.get(index);
    }

    /** The positive button of the dialog shown. */
    void positive() {
        me.host.dialog().findViewById(android.R.id.button1).performClick();
        me.host.advance(0);
    }

    void tap(int recyclerId, int position) {
        RecyclerView grid = page.findViewById(recyclerId);
        me.host.advance(100);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        me.host.advance(0);
    }

    /** Shows the in-call buttons: the blur stays on until a face is seen, which the stand-in never sees. */
    void blurOff() {
        me.host.until(() -> page.findViewById(R.id.btn_blur_off).isShown(), 5000);
        click(R.id.btn_blur_off);
    }

    /** A data-channel message of the other user. */
    static JsonObject message(Object... keysAndValues) {
        JsonObject m = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            if (v instanceof Number) m.addProperty((String) keysAndValues[i], (Number) v);
            else m.addProperty((String) keysAndValues[i], (String) v);
        }
        return m;
    }
}
