/*
 * Drives MainActivity under Robolectric. Before each test, storage is granted, the update check
 * points at a closed local port, and the rate counters are reset. Helper methods open the activity
 * and let its background loads post back, find a tab's fragment view, read file names from the
 * tab's grid adapter, and read or click dialogs. The tests cover sorting status files by kind, the
 * empty state and pull-to-refresh, drawer and menu navigation, the store and feedback paths of the
 * rate dialog, back-press handling, when the notification service starts, the one-time rate and
 * what's-new prompts, and the return to the first screen when storage is revoked.
 */
package com.download.story.status.statussaver.act.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.download.story.status.statussaver.R;
import com.download.story.status.statussaver.TestSupport;
import com.download.story.status.statussaver.adapter.Adapter;
import com.download.story.status.statussaver.frags.base.StatusListFragment;
import com.download.story.status.statussaver.frags.base.VideosFragment;
import com.download.story.status.statussaver.services.NotificationService;
import com.download.story.status.statussaver.ui.GridRecyclerView;
import com.download.story.status.statussaver.utils.DeviceInfoUtils;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen: its tabs, drawer, menu, dialogs and prompts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The leading slash is harmless because storageFile joins this path under the external storage
     * root.
     */
    private static final String STATUSES = "/WhatsApp/Media/.Statuses/";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void grant() {
        TestSupport.grantStorage();
        TestSupport.noUpdateServer();
        // These static fields survive from one test to the next, so each test starts with no
        // pending rate prompt and a zero count.
        DeviceInfoUtils.rateCount = 0;
        DeviceInfoUtils.shouldShowRateDialog = false;
    }

    private void open() {
        // setup runs create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        main = controller.get();
        // settle lets results from background loads reach the main thread before anything is
        // checked.
        TestSupport.settle();
        // Cleared so that started() returns only activities started by the test's own actions.
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Matches by fragment type rather than tag, and fails with the type's simple name when no such
     * fragment is attached.
     */
    private View tab(Class<? extends Fragment> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    private static List<String> names(View tab) {
        List<String> names = new ArrayList<>();
        // The adapter holds full paths, and only their file names are compared.
        for (String path : ((Adapter) ((GridRecyclerView) tab.findViewById(R.id.recycler_view)).getAdapter()).getItems()) {
            names.add(new File(path).getName());
        }
        return names;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabsListTheirKindNewestFirst() throws Exception {
        TestSupport.storageFile(STATUSES + "old.jpg", 1_000_000);
        TestSupport.storageFile(STATUSES + "new.png", 3_000_000);
        TestSupport.storageFile(STATUSES + "clip.mp4", 2_000_000);
        TestSupport.storageFile(STATUSES + "late.3gp", 4_000_000);
        // note.txt has the newest time of all the files but is neither an image nor a video.
        TestSupport.storageFile(STATUSES + "note.txt", 5_000_000);
        TestSupport.storageFile(STATUSES + "mid.gif", 2_500_000);
        open();
        // The image tab holds the jpg, png and gif files, newest first: new 3,000,000 before mid
        // 2,500,000 before old 1,000,000; note.txt appears in no tab.
        assertEquals(Arrays.asList("new.png", "mid.gif", "old.jpg"), names(tab(StatusListFragment.class)));
        // .3gp counts as video: late at 4,000,000 comes before clip at 2,000,000.
        assertEquals(Arrays.asList("late.3gp", "clip.mp4"), names(tab(VideosFragment.class)));
        assertEquals(View.GONE, tab(VideosFragment.class).findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void emptyUntilPullToRefresh() throws Exception {
        open();
        main = controller.recreate().get(); // turning the phone keeps an empty screen
        TestSupport.settle();
        View images = tab(StatusListFragment.class);
        assertEquals(View.VISIBLE, images.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.VISIBLE, tab(VideosFragment.class).findViewById(R.id.empty_view).getVisibility());

        // This file is written after both loads have finished, so only a refresh can bring it onto
        // the screen.
        TestSupport.storageFile(STATUSES + "later.jpg", 1_000_000);
        SwipeRefreshLayout refresh = images.findViewById(R.id.ref);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        TestSupport.settle();
        assertEquals(Arrays.asList("later.jpg"), names(images));
        assertEquals(View.GONE, images.findViewById(R.id.empty_view).getVisibility());
        // The spinner has to stop once the reload has posted its result.
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void drawerAndOptionsMenu() {
        open();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // These are parallel arrays: the drawer item at index i must open the screen at the same
        // index.
        int[] items = {R.id.gallery, R.id.business, R.id.gb, R.id.ps, R.id.ps_lite, R.id.settings};
        Class<?>[] screens = {GalleryActivity.class, BusinessActivity.class, GBActivity.class,
                PsActivity.class, PsLiteActivity.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), started().getComponent().getClassName());
        }
        // The rate item shows a dialog rather than starting an activity.
        nav.getMenu().performIdentifierAction(R.id.rate, 0);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar).isShown());

        shadowOf(main).clickMenuItem(R.id.share);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text carries a store details link built from the app's own package name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + app.getPackageName()));

        shadowOf(main).clickMenuItem(R.id.tut);
        assertEquals("How To Use?", text(ShadowDialog.getLatestDialog(), androidx.appcompat.R.id.alertTitle));
    }

    @Test
    public void rateDialogGoesToStoreOrFeedback() {
        open();
        main.showRateDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(3);
        assertFalse(dialog.isShowing());
        assertEquals("market://details?id=" + app.getPackageName(), started().getDataString());

        main.showRateDialog();
        dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(2);
        assertEquals(View.GONE, dialog.findViewById(R.id.rating).getVisibility());
        assertTrue(dialog.findViewById(R.id.edit_text).isShown());
        assertNull(started());
        ((TextView) dialog.findViewById(R.id.edit_text)).setText("Videos do not play");
        dialog.findViewById(R.id.txt_submit).performClick();
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        // The mail body has some text before the feedback, which is added after a newline.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nVideos do not play"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backClosesTheDrawerThenAsksBeforeExit() {
        open();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is fully open before back is pressed.
        drawer.openDrawer(GravityCompat.START, false);
        // Counted first so the test can show that the back press that closes the drawer adds no
        // dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        main.onBackPressed();
        // The close is animated, so the clock is moved forward and the scroller is stepped until
        // the slide ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // as a drawn frame does: the closing slide ends
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // With the drawer shut, back asks for confirmation instead of finishing.
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Sure to exit App?", text(dialog, android.R.id.message));
        assertFalse(main.isFinishing());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void serviceStartsOnlyWithNotifyOrAutoSaveOn() {
        open();
        // With the default preferences, opening the screen starts NotificationService.
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("notify", false).putBoolean("auto_save", false).commit();
        // Once both switches are off, neither a new MainActivity nor GalleryActivity starts the
        // service.
        open();
        Robolectric.buildActivity(GalleryActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void ratePromptOnceAfterEnoughViews() {
        open();
        int shown = ShadowDialog.getShownDialogs().size();
        // This marks the prompt as pending; it only appears on the next resume.
        DeviceInfoUtils.checkRateDialog(main);
        controller.pause().resume();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar).isShown());
        // Showing the prompt clears the flag, so the next resume shows no dialog.
        assertFalse(DeviceInfoUtils.shouldShowRateDialog);
        controller.pause().resume();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Counts the shown dialogs titled "Whats New". Dialogs without an alert title view are skipped
     * by the null check.
     */
    private static int whatsNew() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            count += title != null && "Whats New".equals(((TextView) title).getText().toString()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void whatsNewOncePerVersion() {
        open();
        assertEquals(1, whatsNew());
        // Shown dialogs accumulate within one test, so a count still at 1 after the second open
        // means the dialog was not shown again.
        open();
        assertEquals(1, whatsNew());
    }

    @Test
    public void revokedStorageReturnsToFirstScreen() {
        open();
        // Revoking both permissions while the screen is open is the case checked on the next
        // resume.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        controller.pause().resume();
        Intent first = started();
        assertEquals(FirstActivity.class.getName(), first.getComponent().getClassName());
        // CLEAR_TOP is expected on the intent that returns the user to FirstActivity.
        assertTrue((first.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(main.isFinishing());
    }
}
