/*
 * Checks the image viewer's actions by starting ImageViewer with the same "position" and "list"
 * extras a status grid sends, then clicking its buttons. Files are written under the WhatsApp
 * statuses folder on external storage, and outcomes are read from that storage, the latest toast
 * or dialog, and the intents the shadow activity records. Shared files are compared to the app's
 * FileProvider URI form held in URI, while one test forces an older SDK to get a plain file URI.
 * One test goes through MainActivity: it opens the viewer from the grid, deletes, and hands the
 * viewer's result back to see the grid reload.
 */
package com.download.story.status.statussaver.act.viewers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.download.story.status.statussaver.R;
import com.download.story.status.statussaver.TestSupport;
import com.download.story.status.statussaver.act.activity.MainActivity;
import com.download.story.status.statussaver.adapter.Adapter;
import com.download.story.status.statussaver.frags.base.StatusListFragment;
import com.download.story.status.statussaver.utils.DeviceInfoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The image viewer as a status grid opens it: its save, set-as, repost, share and delete, and its back press. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {

    private static final String DIR = "/WhatsApp/Media/.Statuses/";
    /**
     * Form of a shared status's content URI: provider authority, the "external" root, then the
     * path under external storage, with the file name appended per test.
     */
    private static final String URI = "content://com.download.story.status.statussaver.fileprovider/external" + DIR;

    @Before
    public void reset() {
        // These statics and the FileProvider state persist between tests, so each starts with no
        // selection, the rating flag down and a fresh provider.
        StatusListFragment.actionMode = null;
        DeviceInfoUtils.shouldShowRateDialog = false;
        TestSupport.freshFileProvider();
    }

    /** Opens the viewer on the statuses at the given index, with the extras StatusListFragment.onItemClick puts. */
    private static ImageViewer open(int position, String... names) throws Exception {
        // Each name is written as a file in DIR and passed in the given order, so position indexes
        // this list.
        ArrayList<String> list = new ArrayList<>();
        for (String name : names) {
            list.add(TestSupport.storageFile(DIR + name, 0).getAbsolutePath());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewer.class)
                .putExtra("position", position).putExtra("list", list);
        return started(intent);
    }

    private static ImageViewer started(Intent intent) {
        // setup() runs the lifecycle up to resume; idling the main looper then runs what the
        // viewer posted while starting.
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return viewer;
    }

    /**
     * Clicks delete, then the positive button of the confirmation it opens; idling lets the
     * delete's posted work finish before the test asserts.
     */
    private static void confirmDelete(Activity viewer) {
        viewer.findViewById(R.id.dlt).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent chooserTarget(Activity viewer) {
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call sees
        // the next start; the target is the intent the chooser wraps under EXTRA_INTENT.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static File status(String name) {
        return new File(Environment.getExternalStorageDirectory(), DIR + name);
    }

    @Test
    public void saveCopiesTheShownImageIntoStatusSaver() throws Exception {
        // Position 1 is b.jpg, so its bytes must appear in Status Saver under the same name.
        ImageViewer viewer = open(1, "a.jpg", "b.jpg");
        viewer.findViewById(R.id.save).performClick();
        File copy = new File(Environment.getExternalStorageDirectory(), "/Status Saver/b.jpg");
        assertArrayEquals(Files.readAllBytes(status("b.jpg").toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals("Image Saved to Gallery :)", ShadowToast.getTextOfLatestToast());

        // A viewer opened on the saved copy itself, with no position extra, saves onto that same
        // file, which must still hold the original status bytes.
        ArrayList<String> gallery = new ArrayList<>(Arrays.asList(copy.getAbsolutePath()));
        started(new Intent(viewer, ImageViewer.class).putExtra("list", gallery)).findViewById(R.id.save).performClick();
        assertArrayEquals("saving a saved image keeps it", Files.readAllBytes(status("b.jpg").toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void setAsAttachesTheShownImage() throws Exception {
        ImageViewer viewer = open(1, "a.jpg", "b.jpg");
        viewer.findViewById(R.id.wall).performClick();
        Intent attach = chooserTarget(viewer);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals(Uri.parse(URI + "b.jpg"), attach.getData());
        assertEquals("image/*", attach.getType());
        assertEquals("image/*", attach.getStringExtra("mimeType"));
        assertTrue((attach.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void repostWithoutTheMessengerSaysSo() throws Exception {
        ImageViewer viewer = open(0, "a.jpg");
        // With checkActivities on, Robolectric refuses to start an activity nothing resolves, as
        // when WhatsApp is absent; the viewer must show its toast and start nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        viewer.findViewById(R.id.rep).performClick();
        assertEquals("WhatsApp Not Install On Your Device!!!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }

    @Test
    public void shareOffersTheShownImageThroughTheProvider() throws Exception {
        ImageViewer viewer = open(0, "a.jpg", "b.jpg");
        viewer.findViewById(R.id.share).performClick();
        Intent send = chooserTarget(viewer);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(Uri.parse(URI + "a.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            viewer.findViewById(R.id.share).performClick();
            send = chooserTarget(viewer);
            assertEquals("below Android 7 too", "image/*", send.getType());
            assertEquals(Uri.fromFile(status("a.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));
        } finally {
            // Restored in finally so a failed assertion cannot leave later tests on the forced
            // SDK.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void deletingFromTheViewerReloadsTheGrid() throws Exception {
        // MainActivity needs storage access and the update check prepared before it starts.
        TestSupport.grantStorage();
        TestSupport.noUpdateServer();
        for (int i = 0; i < 3; i++) {
            // Values 60_000 apart and descending make the grid list a, b, c, so position 1 is b.
            TestSupport.storageFile(DIR + "abc".charAt(i) + ".jpg", 1_600_000_000_000L - i * 60_000L);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();
        // Tapping item 1 makes MainActivity start the viewer; the shadow records the intent
        // instead of launching it.
        grid(main).findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        // between activities the extras travel in a parcel, so the viewer gets its own list
        Parcel parcel = Parcel.obtain();
        opened.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ImageViewer viewer = started(Intent.CREATOR.createFromParcel(parcel));
        parcel.recycle();

        // Deleting b leaves two images; the viewer stays open and index 1, which showed b, now
        // shows c.
        confirmDelete(viewer);
        assertFalse(status("b.jpg").exists());
        assertTrue(status("a.jpg").exists() && status("c.jpg").exists());
        assertEquals("Image Deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(viewer.isFinishing());
        assertEquals(2, viewer.pagerAdapter.getCount());
        assertEquals(status("c.jpg"), viewer.getImageFile(viewer.viewPager.getCurrentItem()));

        // Back after a delete returns RESULT_OK; handing that result to MainActivity for the same
        // intent makes the grid reload to a and c.
        viewer.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        shadowOf(main).receiveResult(opened, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        TestSupport.settle();
        assertEquals(Arrays.asList(status("a.jpg").getPath(), status("c.jpg").getPath()),
                ((Adapter) grid(main).getAdapter()).getItems());
    }

    private static RecyclerView grid(MainActivity main) {
        // Takes the grid of the first StatusListFragment among MainActivity's fragments, the one
        // the viewer was opened from.
        for (Object fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof StatusListFragment) {
                return ((StatusListFragment) fragment).getView().findViewById(R.id.recycler_view);
            }
        }
        throw new AssertionError("no image grid");
    }

    @Test
    public void deletingTheOnlyImageClosesTheViewerWithOk() throws Exception {
        ImageViewer viewer = open(0, "a.jpg");
        // Deleting the only image finishes the viewer with RESULT_OK; a viewer left by back with
        // nothing deleted reports RESULT_CANCELED.
        confirmDelete(viewer);
        assertFalse(status("a.jpg").exists());
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());

        ImageViewer next = open(0, "b.jpg");
        next.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(next).getResultCode());
    }

    @Test
    public void backPressesCountUpToThreeAndStayThereWhileNoAdShows() throws Exception {
        // imgBack is stored, so it counts across four separate viewers: 1, 2, 3, then it stays at
        // 3 on the fourth press.
        for (int expected : new int[]{1, 2, 3, 3}) {
            ImageViewer viewer = open(0, "a.jpg");
            viewer.onBackPressed();
            assertTrue(viewer.isFinishing());
            assertEquals(expected, DeviceInfoUtils.getStatusPref(viewer, "imgBack"));
        }
    }
}
