/*
 * Drives the saved gallery and the four alternate-messenger screens through Robolectric, checking
 * what each lists in its tabs, how selection, the drawer and back press behave, and which notices
 * and counters they leave. Each test builds real activities with open(), then reads grids through
 * grid() and tab(), which walk the ViewPager's FragmentTabAdapter down to a page's RecyclerView.
 * Status files are placed on storage by TestSupport before a screen opens. Static fields on the
 * activities, on VideoGalleryFragment and on DeviceInfoUtils carry state from one screen to the
 * next, so setUp clears them before every test.
 */
package com.download.story.status.statussaver.act.activity;

import static com.download.story.status.statussaver.utils.DeviceInfoUtils.getStatusPref;
import static com.download.story.status.statussaver.utils.DeviceInfoUtils.setStatusPref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.download.story.status.statussaver.R;
import com.download.story.status.statussaver.TestSupport;
import com.download.story.status.statussaver.adapter.Adapter;
import com.download.story.status.statussaver.adapter.FragmentTabAdapter;
import com.download.story.status.statussaver.frags.gallery.VideoGalleryFragment;
import com.download.story.status.statussaver.utils.DeviceInfoUtils;
import com.google.android.material.snackbar.Snackbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The saved gallery and the Business, GB, Parallel Space and Lite screens. */
@RunWith(RobolectricTestRunner.class)
public class StatusScreensTest {

    /**
     * Context used to read and write the stored counters that the back-press tests assert on.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Storage access and the update check are prepared before any screen starts, since every
        // test here opens at least one activity.
        TestSupport.grantStorage();
        TestSupport.noUpdateServer();
        // Statics outlive each activity and each test method, so the rating counter, the rating
        // flag, both snackbars and the action mode are cleared; later tests assert exact values of
        // them.
        DeviceInfoUtils.rateCount = 0;
        DeviceInfoUtils.shouldShowRateDialog = false;
        BusinessActivity.currentSnackbar = null;
        GBActivity.snackbar = null;
        VideoGalleryFragment.activeActionMode = null;
    }

    /**
     * setup() runs the activity through create, start and resume, then settling lets work the
     * screen queued while starting run before the test looks at it.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        TestSupport.settle();
        return activity;
    }

    /**
     * The page's fragment view must already exist, since requireView() throws otherwise. Its
     * adapter can arrive later than the view, so this settles up to 20 rounds until one is
     * attached, and returns the grid as it is if none appears.
     */
    private static RecyclerView grid(Activity screen, int pager, int tab) {
        FragmentTabAdapter pages = (FragmentTabAdapter) ((ViewPager) screen.findViewById(pager)).getAdapter();
        RecyclerView grid = pages.getItem(tab).requireView().findViewById(R.id.recycler_view);
        for (int round = 0; round < 20 && grid.getAdapter() == null; round++) {
            TestSupport.settle();
        }
        return grid;
    }

    /** Tab title, then the file names its grid lists, newest first. */
    private static List<String> tab(Activity screen, int pager, int tab) {
        // Names are taken from the full paths the Adapter holds, so the folder part drops out and
        // each screen's list compares by file name alone.
        List<String> shown = new ArrayList<>();
        shown.add(((ViewPager) screen.findViewById(pager)).getAdapter().getPageTitle(tab).toString());
        for (String path : ((Adapter) grid(screen, pager, tab).getAdapter()).getItems()) {
            shown.add(new File(path).getName());
        }
        return shown;
    }

    /**
     * Reads the message from the Snackbar's own text view.
     */
    private static String snackText(Snackbar bar) {
        return ((TextView) bar.getView().findViewById(R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void eachScreenListsItsOwnFolderInItsTabs() throws Exception {
        // Six folders, each with two images, one video and a note.txt. The second argument orders
        // a grid, larger first: own2.png (2_000_000) is listed before own1.jpg (1_000_000). The
        // "wa" folder belongs to no screen below, so its files, like every note.txt, must appear
        // in no tab.
        String[][] folders = {
                {"saved", "/Status Saver/"}, {"biz", "/WhatsApp Business/Media/.Statuses/"},
                {"gb", "/GBWhatsApp/Media/.Statuses/"}, {"ps", "/parallel_intl/0/WhatsApp/Media/.Statuses/"},
                {"lite", "/parallel_lite/0/WhatsApp/Media/.Statuses/"}, {"wa", "/WhatsApp/Media/.Statuses/"}};
        for (String[] folder : folders) {
            TestSupport.storageFile(folder[1] + folder[0] + "1.jpg", 1_000_000L);
            TestSupport.storageFile(folder[1] + folder[0] + "2.png", 2_000_000L);
            TestSupport.storageFile(folder[1] + folder[0] + ".mp4", 3_000_000L);
            TestSupport.storageFile(folder[1] + "note.txt", 4_000_000L);
        }
        // Screen class, id of its ViewPager and the prefix of the folder it should list; the four
        // alternate screens share the business_viewpager id.
        Object[][] screens = {
                {GalleryActivity.class, R.id.viewpager, "saved"}, {BusinessActivity.class, R.id.business_viewpager, "biz"},
                {GBActivity.class, R.id.business_viewpager, "gb"}, {PsActivity.class, R.id.business_viewpager, "ps"},
                {PsLiteActivity.class, R.id.business_viewpager, "lite"}};
        for (Object[] screen : screens) {
            Activity activity = open(((Class<?>) screen[0]).asSubclass(Activity.class));
            String own = (String) screen[2];
            int pager = (Integer) screen[1];
            // Tab 0 holds only the two images and tab 1 only the video, so files from the other
            // five folders and every .txt are left out; the prefix is the message that names the
            // failing screen.
            assertEquals(own, Arrays.asList("Images", own + "2.png", own + "1.jpg"), tab(activity, pager, 0));
            assertEquals(own, Arrays.asList("Videos", own + ".mp4"), tab(activity, pager, 1));
        }
    }

    @Test
    public void galleryVideoSelectionStartsOnTheGallery() throws Exception {
        TestSupport.storageFile("/Status Saver/a.mp4", 1_000_000L);
        GalleryActivity gallery = open(GalleryActivity.class);
        RecyclerView videos = grid(gallery, R.id.viewpager, 1);
        // A long press on the only video starts the action mode kept in the static
        // VideoGalleryFragment.activeActionMode.
        videos.findViewHolderForAdapterPosition(0).itemView.performLongClick();

        // The title is the selection count, Save is hidden for already saved videos, and the tab
        // strip takes the actionMode colour while selecting.
        assertEquals("1", VideoGalleryFragment.activeActionMode.getTitle().toString());
        assertFalse("saved videos offer no Save", VideoGalleryFragment.activeActionMode.getMenu().findItem(R.id.save).isVisible());
        assertEquals(ContextCompat.getColor(gallery, R.color.actionMode),
                ((ColorDrawable) gallery.getTabLayout().getBackground()).getColor());
        // Finishing must clear the static and restore the colorPrimary background, so no stale
        // mode outlives the selection.
        VideoGalleryFragment.activeActionMode.finish();
        assertNull(VideoGalleryFragment.activeActionMode);
        assertEquals(ContextCompat.getColor(gallery, R.color.colorPrimary),
                ((ColorDrawable) gallery.getTabLayout().getBackground()).getColor());
    }

    @Test
    public void galleryBackClosesTheDrawerThenLeaves() {
        GalleryActivity gallery = open(GalleryActivity.class);
        DrawerLayout drawer = gallery.findViewById(R.id.drawer_layout);
        // Opened without animation, the drawer is fully open before back is pressed.
        drawer.openDrawer(GravityCompat.START, false);
        gallery.onBackPressed();
        // The first back press must close the drawer rather than leave; the looper is run a second
        // ahead so the closing work can go on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // as a drawn frame does: the closing slide ends
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(gallery.isFinishing());
        // With the drawer closed and the activity still alive, the second back press finishes it.
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void businessAndGbTellOnlyWhenTheirAppIsMissing() {
        // With neither messenger package installed, each screen leaves a snackbar in its static
        // that getSnackbar() returns.
        open(BusinessActivity.class);
        open(GBActivity.class);
        assertEquals("Business App not Installed!", snackText(BusinessActivity.getSnackbar()));
        assertEquals("G.B App not Installed!", snackText(GBActivity.getSnackbar()));

        // Cleared by hand so that a null afterwards proves the reopened screens posted nothing.
        BusinessActivity.currentSnackbar = null;
        GBActivity.snackbar = null;
        // Once the Business and GB packages are installed, neither screen posts a notice.
        TestSupport.installPackage("com.whatsapp.w4b");
        TestSupport.installPackage("com.gbwhatsapp");
        open(BusinessActivity.class);
        open(GBActivity.class);
        assertNull(BusinessActivity.getSnackbar());
        assertNull(GBActivity.getSnackbar());
    }

    /** Business and GB back: close, and count one use toward the rating prompt. */
    @Test
    public void businessAndGbBackCountAUse() {
        // One back press closes Business, stores rate_count 1 and raises the static rating flag.
        BusinessActivity business = open(BusinessActivity.class);
        business.onBackPressed();
        assertTrue(business.isFinishing());
        assertEquals(1, getStatusPref(app, "rate_count"));
        assertTrue(DeviceInfoUtils.shouldShowRateDialog);

        // The flag is lowered so the GB check proves GB raised it itself; rate_count is stored, so
        // it carries over from 1 to 2.
        DeviceInfoUtils.shouldShowRateDialog = false;
        setStatusPref(app, "total_count", 1);
        GBActivity gb = open(GBActivity.class);
        gb.onBackPressed();
        assertTrue(gb.isFinishing());
        assertEquals(2, getStatusPref(app, "rate_count"));
        assertTrue(DeviceInfoUtils.shouldShowRateDialog);
    }

    /** Parallel Space ("ps") and Lite ("psl") count exits apart; at 2 an exit tries an ad instead. */
    @Test
    public void parallelScreensCountTheirExits() {
        // ps is a stored counter; rateCount is a static one. Trace: back gives ps 1 and rateCount
        // 1, the home arrow gives ps 2 with rateCount still 1, the next back leaves ps at 2 and
        // brings rateCount to 2.
        PsActivity ps = open(PsActivity.class);
        ps.onBackPressed();
        assertTrue(ps.isFinishing());
        assertEquals(1, getStatusPref(app, "ps"));
        assertTrue(DeviceInfoUtils.shouldShowRateDialog);
        ps.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(2, getStatusPref(app, "ps"));
        assertEquals("the home arrow skips the rating check", 1, DeviceInfoUtils.rateCount);
        ps.onBackPressed(); // the count reached 2 during this visit, so no ad was loaded
        assertEquals(2, getStatusPref(app, "ps"));

        // Lite keeps its own psl counter and leaves ps at 2; after its back, home and back, psl is
        // 2 and rateCount 4.
        PsLiteActivity lite = open(PsLiteActivity.class);
        lite.onBackPressed();
        assertTrue(lite.isFinishing());
        assertEquals(1, getStatusPref(app, "psl"));
        assertEquals(2, getStatusPref(app, "ps"));
        lite.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        lite.onBackPressed();
        assertEquals(2, getStatusPref(app, "psl"));

        // A new PsActivity reads the stored ps of 2 and its back press leaves it there.
        PsActivity again = open(PsActivity.class);
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertEquals("no ad loaded: the count waits at 2", 2, getStatusPref(app, "ps"));
        // Five back presses happened in this test and neither home arrow counted, so rateCount
        // ends at 5.
        assertEquals(5, DeviceInfoUtils.rateCount);
    }
}
