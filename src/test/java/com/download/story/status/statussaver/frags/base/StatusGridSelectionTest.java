/*
 * Robolectric tests for multi-select in the main screen's status grids: long-press, tap toggling,
 * and the check-all, save, share and delete items of the contextual menu. Each test first calls
 * open() to place status files with falling timestamps, build MainActivity and pick out the grid
 * of the wanted fragment. It then works on items through item() and on the menu through cab(), and
 * checks the adapter's selection, files on storage, toasts and started intents. The fragments keep
 * their action modes in static fields, so reset() clears them before every test and tests read
 * them directly.
 */
package com.download.story.status.statussaver.frags.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.download.story.status.statussaver.R;
import com.download.story.status.statussaver.TestSupport;
import com.download.story.status.statussaver.act.activity.MainActivity;
import com.download.story.status.statussaver.adapter.Adapter;
import com.download.story.status.statussaver.utils.DeviceInfoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Multi-select in the main screen's status grids: the selection mode, its cab menu and what each item does. */
@RunWith(RobolectricTestRunner.class)
public class StatusGridSelectionTest {

    /**
     * Status folder relative to the external storage root; open() writes files here and status()
     * resolves them back.
     */
    private static final String DIR = "/WhatsApp/Media/.Statuses/";
    /**
     * Prefix of the content URIs in share intents; the image grid adds "fileprovider", the video
     * grid adds "provider".
     */
    private static final String PROVIDER = "content://com.download.story.status.statussaver.";

    private MainActivity main;
    private RecyclerView grid;

    @Before
    public void reset() {
        // These fields are static, so without clearing them a mode from an earlier test could
        // remain and break the null checks on the action mode.
        StatusListFragment.actionMode = null;
        VideosFragment.activeActionMode = null;
        // Keeps the rate prompt's flag unset so that the grid's screen starts without it.
        DeviceInfoUtils.shouldShowRateDialog = false;
        TestSupport.freshFileProvider();
        TestSupport.grantStorage();
        TestSupport.noUpdateServer();
    }

    /** Lays the statuses newest first, opens the main screen and returns the grid of the given tab's fragment. */
    private RecyclerView open(Class<? extends Fragment> tab, String... names) throws Exception {
        for (int i = 0; i < names.length; i++) {
            // Each later name is one minute older: i = 0 gives 1_600_000_000_000, i = 1 gives
            // 1_599_999_940_000. So names[0] is the newest, and the tests expect it at position 0.
            TestSupport.storageFile(DIR + names[i], 1_600_000_000_000L - i * 60_000L);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();
        // If more than one fragment matches, the grid of the last match is kept.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                grid = fragment.getView().findViewById(R.id.recycler_view);
            }
        }
        return grid;
    }

    private Adapter adapter() {
        return (Adapter) grid.getAdapter();
    }

    private View item(int position) {
        // Idling runs any pending layout first; without it findViewHolderForAdapterPosition can
        // return null for a position that has not been bound yet.
        shadowOf(Looper.getMainLooper()).idle();
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void cab(int id) {
        // Only reaches StatusListFragment's mode; the video test calls
        // VideosFragment.activeActionMode itself. The idle afterwards lets work posted by the menu
        // item finish.
        StatusListFragment.actionMode.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File status(String name) {
        return new File(Environment.getExternalStorageDirectory(), DIR + name);
    }

    private static File saved(String name) {
        // Destination folder of saved and auto-saved copies, relative to the storage root.
        return new File(Environment.getExternalStorageDirectory(), "/Status Saver/" + name);
    }

    @Test
    public void longPressStartsSelectionAndTapsToggle() throws Exception {
        open(StatusListFragment.class, "a.jpg", "b.jpg", "c.jpg");
        // A long-press starts the mode with item 0 selected, and the mode's title shows the
        // selected count.
        assertTrue(item(0).performLongClick());
        assertEquals("1", StatusListFragment.actionMode.getTitle().toString());
        // The R.id.parent overlay marks selection: visible on the chosen item, invisible on the
        // others.
        assertEquals(View.VISIBLE, item(0).findViewById(R.id.parent).getVisibility());
        assertEquals(View.INVISIBLE, item(1).findViewById(R.id.parent).getVisibility());

        // While the mode is on, a tap toggles the item; the null check on the next started
        // activity shows that no viewer opened.
        item(2).performClick();
        assertEquals("2", StatusListFragment.actionMode.getTitle().toString());
        assertEquals(Arrays.asList(0, 2), adapter().getSelectedItems());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Deselecting both remaining items ends the mode, and the static field returns to null.
        item(0).performClick();
        item(2).performClick();
        assertNull(StatusListFragment.actionMode);
        assertEquals(0, adapter().getSelectedCount());
    }

    @Test
    public void checkAllSelectsEveryStatusThenNone() throws Exception {
        open(StatusListFragment.class, "a.jpg", "b.jpg", "c.jpg");
        item(1).performLongClick();
        // With 1 of 3 selected, the first press selects all three (0, 1, 2).
        cab(R.id.chk_unchk);
        assertEquals(Arrays.asList(0, 1, 2), adapter().getSelectedItems());
        assertEquals("3", StatusListFragment.actionMode.getTitle().toString());

        // A second press on the same item clears everything and ends the mode.
        cab(R.id.chk_unchk);
        assertEquals(0, adapter().getSelectedCount());
        assertNull(StatusListFragment.actionMode);
    }

    @Test
    public void saveCopiesTheChosenStatuses() throws Exception {
        open(StatusListFragment.class, "a.jpg", "b.jpg", "c.jpg");
        item(0).performLongClick();
        item(2).performClick();
        // Only positions 0 and 2 are copied, so b.jpg must be absent; the mode closes after
        // saving.
        cab(R.id.save);
        assertTrue(saved("a.jpg").isFile());
        assertFalse(saved("b.jpg").exists());
        assertTrue(saved("c.jpg").isFile());
        assertEquals("Saved :)", ShadowToast.getTextOfLatestToast());
        assertNull(StatusListFragment.actionMode);
    }

    @Test
    public void shareSendsTheChosenStatuses() throws Exception {
        open(StatusListFragment.class, "a.jpg", "b.jpg", "c.jpg");
        item(0).performLongClick();
        item(1).performClick();
        cab(R.id.repost);
        Intent sent = shadowOf(main).getNextStartedActivity();
        // Two chosen items give ACTION_SEND_MULTIPLE, with the URIs in selection order.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("image/*", sent.getType());
        assertEquals(Arrays.asList(Uri.parse(PROVIDER + "fileprovider/external" + DIR + "a.jpg"),
                Uri.parse(PROVIDER + "fileprovider/external" + DIR + "b.jpg")),
                sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Deselecting a.jpg leaves one item, which switches the intent to ACTION_SEND with a
        // single EXTRA_STREAM.
        item(0).performClick();
        cab(R.id.repost);
        sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(Uri.parse(PROVIDER + "fileprovider/external" + DIR + "b.jpg"), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void videoGridSharesThroughItsOwnAuthority() throws Exception {
        open(VideosFragment.class, "a.mp4", "b.mp4", "c.jpg");
        // The video grid lists only the two .mp4 files; c.jpg is left out.
        assertEquals(2, adapter().getItemCount());
        item(1).performLongClick();
        VideosFragment.activeActionMode.getMenu().performIdentifierAction(R.id.repost, 0);
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("video/*", sent.getType());
        assertEquals(Uri.parse(PROVIDER + "provider/external" + DIR + "b.mp4"), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAsksUntilToldNotToAndDeletesOnlyTheChosen() throws Exception {
        // Four files, so the selection of positions 1 and 2 (b and c) leaves one survivor on each
        // side.
        open(StatusListFragment.class, "a.jpg", "b.jpg", "c.jpg", "d.jpg");
        item(1).performLongClick();
        item(2).performClick();
        cab(R.id.delete);
        // Delete first shows a notice dialog; ticking its checkbox and pressing the positive
        // button deletes.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        ((CheckBox) notice.findViewById(R.id.notice_checkbox)).setChecked(true);
        ((AlertDialog) notice).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(status("b.jpg").exists());
        assertFalse(status("c.jpg").exists());
        assertTrue(status("a.jpg").exists() && status("d.jpg").exists());
        // The adapter drops the deleted paths, leaving a then d.
        assertEquals(Arrays.asList(status("a.jpg").getPath(), status("d.jpg").getPath()), adapter().getItems());
        assertEquals("Done! :)", ShadowToast.getTextOfLatestToast());
        assertNull(StatusListFragment.actionMode);

        // Position 1 now holds d.jpg. Because the notice was ticked off, delete acts at once: no
        // new dialog appears and the file goes.
        item(1).performLongClick();
        cab(R.id.delete);
        assertSame(notice, ShadowDialog.getLatestDialog());
        assertFalse(status("d.jpg").exists());
        assertEquals(Arrays.asList(status("a.jpg").getPath()), adapter().getItems());
    }
}
