/*
 * Checks the call pager's preview page against the back end. setUp signs up a male user, grants
 * him 100 gems, opens the call pager tab and finds the PreviewFragment among that pager's child
 * fragments, so each test starts from a fresh 100-gem state. The click helpers run posted work
 * right after each tap, field reads private state by reflection, and tokensOnServer reads the
 * server's balance. The tests take 20 gems for the camera pass (100 to 80) and 30 for the region
 * unlock (100 to 70).
 */
package com.zendaza.argo.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.BackendClient;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Dialog.RegionFilterDialog;
import com.zendaza.argo.Model.CustomRadioItem;
import com.zendaza.argo.Others.ItemContentManager;
import com.zendaza.argo.R;
import com.zendaza.argo.SignedIn;
import com.zendaza.argo.Utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;

/** The preview page of the call pager: own profile, gems, filters, effects, camera and profile search. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    private SignedIn me;
    private MainActivity main;
    private PreviewFragment page;
    /**
     * The preview page's root view; every view lookup in the helpers starts here.
     */
    private View preview;

    @Before
    public void setUp() {
        me = new SignedIn("M", 1995);
        BackendClient.grant(me.account.callNumber, 100);
        main = me.start();
        me.host.click(R.id.main_tab_callpager);
        // The preview is nested in the CallPagerFragment, so two fragment managers are walked;
        // either get() throws if its fragment is absent.
        page = (PreviewFragment) main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CallPagerFragment)
                .findFirst().get().getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PreviewFragment).findFirst().get();
        preview = page.getView();
    }

    private void click(int id) {
        preview.findViewById(id).performClick();
        // Runs the tasks posted by the click, so the tests see its effects.
        me.host.advance(0);
    }

    private void positive() {
        ((AlertDialog) me.host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        me.host.advance(0);
    }

    /** Taps the item of the open effects grid. */
    private void tapEffect(int position) {
        RecyclerView grid = preview.findViewById(R.id.test_wizard_view);
        // Lets the grid lay out first, since findViewHolderForAdapterPosition returns null for a
        // position that is not bound yet.
        me.host.advance(100);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        me.host.advance(0);
    }

    private String text(int id) {
        return ((TextView) preview.findViewById(id)).getText().toString();
    }

    private int tokensOnServer() {
        return BackendClient.call("GET", "api/token/remain", "userCallNumber", me.account.callNumber).get("tokenBalances").getAsInt();
    }

    private static Object field(Object owner, Class<?> c, String name) throws Exception {
        // getDeclaredField only finds fields declared on c itself and not inherited ones, hence
        // the class argument; owner may be null for a static field.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void chosenFilterAndStickerAreAppliedAndTheFrontCameraSwitchIsPaid() throws Exception {
        click(R.id.btn_wizard);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.include_wizard_view).getVisibility());
        tapEffect(ItemContentManager.FilterType.HUDSON.ordinal());
        GPUImage gpuImage = (GPUImage) field(page, PreviewFragment.class, "mGPUImage");
        assertTrue(field(gpuImage, GPUImage.class, "filter") instanceof GPUImageContrastFilter);
        assertEquals("HUDSON", Utils.getSharedPrefString("lastFilterType"));

        click(R.id.btn_sticker);
        tapEffect(ItemContentManager.FaceStickerType.CAT.ordinal());
        // faceSticker is static on GPUImageRenderer, so no owner is passed.
        assertEquals("CAT", field(null, GPUImageRenderer.class, "faceSticker"));
        assertEquals("CAT", Utils.getSharedPrefString("lastFaceStickerType"));

        // The front camera starts; leaving it costs P006 (a day's pass), coming back is free.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ArgoConstants.CURRENT_CAMERA_FACING);
        click(R.id.btn_camera_direction);
        positive();
        me.host.until(() -> ArgoConstants.CURRENT_CAMERA_FACING == Camera.CameraInfo.CAMERA_FACING_BACK, 5000);
        // The P006 pass took 20 of the 100 gems.
        assertEquals(80, tokensOnServer());
        me.host.until(() -> "80".equals(text(R.id.menu_token_count)), 3000);
        click(R.id.btn_camera_direction);
        // Switching back to the front camera is free and takes effect at once, without a wait.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ArgoConstants.CURRENT_CAMERA_FACING);
        click(R.id.btn_camera_direction);                      // within the pass: no new charge
        me.host.until(() -> ArgoConstants.CURRENT_CAMERA_FACING == Camera.CameraInfo.CAMERA_FACING_BACK, 5000);
        assertEquals(80, tokensOnServer());
    }

    @Test
    public void headerGemsPaidRegionsAndProfileSearchAreShown() throws Exception {
        assertEquals(me.account.callNumber + " (Yaja)", text(R.id.preview_profile_name));
        assertEquals("United States", text(R.id.preview_profile_region_name));
        assertEquals("100", text(R.id.menu_token_count));

        // Regions past the first three are locked until P003 is paid; then the one chosen is the filter.
        click(R.id.btn_region_filter);
        RegionFilterDialog regions = (RegionFilterDialog) me.host.dialog();
        ListView list = regions.findViewById(R.id.item_container);
        // Seven regions are offered; item 3 is the first one locked.
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("North America", ((CustomRadioItem) list.getAdapter().getItem(3)).getDesc());
        assertTrue(((CustomRadioItem) list.getAdapter().getItem(3)).isLock());
        list.performItemClick(null, 3, 3);
        regions.findViewById(R.id.dialog_confirm).performClick();
        me.host.advance(0);
        // Confirms the payment; 100 − 70 shows that P003 cost 30.
        positive();
        me.host.until(() -> "70".equals(text(R.id.menu_token_count)), 5000);
        assertEquals(70, tokensOnServer());
        // The open list's adapter already shows the region unlocked.
        assertFalse(((CustomRadioItem) list.getAdapter().getItem(3)).isLock());
        click(R.id.btn_region_filter);
        list.performItemClick(null, 3, 3);
        regions.findViewById(R.id.dialog_confirm).performClick();
        me.host.advance(0);
        // The preference holds the chosen region's code.
        assertEquals("B2", Utils.getSharedPrefString(main.getString(R.string.pref_filter_region)));
        assertTrue(preview.findViewById(R.id.btn_region_filter).isSelected());

        // The profile search panel: five cards made from the own profile, the tabs hidden meanwhile.
        click(R.id.btn_profile_search);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.preview_profile_search).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_bottom_layout).getVisibility());
        ViewGroup deck = preview.findViewById(R.id.profile_search_profile_deck);
        // Only three of the five cards are in the deck's views at a time.
        assertEquals(3, deck.getChildCount());                  // the top three of the deck
        // The card at child index 2 is named with the call number and " 1".
        assertEquals(me.account.callNumber + " 1",
                ((TextView) deck.getChildAt(2).findViewById(R.id.profile_search_item_name)).getText().toString());
        click(R.id.profile_search_title_back);
        assertEquals(View.GONE, preview.findViewById(R.id.preview_profile_search).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_bottom_layout).getVisibility());
    }
}
