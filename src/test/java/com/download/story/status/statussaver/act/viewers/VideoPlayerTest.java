/*
 * Checks the video player's actions by starting VideoPlayer with the "position" and "list" extras
 * the video grid sends and clicking its buttons. Videos are written to the WhatsApp statuses
 * folder, and results are read from storage, toasts, the confirmation dialog and the intents the
 * shadows record. Repost is tried before and after the messenger is made resolvable, and deletes
 * are checked both for moving to another video and for closing with a result. The vidBack counter
 * is checked across separate player instances.
 */
package com.download.story.status.statussaver.act.viewers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.download.story.status.statussaver.R;
import com.download.story.status.statussaver.TestSupport;
import com.download.story.status.statussaver.utils.DeviceInfoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The video player as the video grid opens it: save, repost, share and delete on the playing video, and its back press. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    private static final String DIR = "/WhatsApp/Media/.Statuses/";
    private static final String URI = "content://com.download.story.status.statussaver.fileprovider/external" + DIR;

    @Before
    public void reset() {
        // The FileProvider state is reset before each test so each one starts from a fresh
        // provider.
        TestSupport.freshFileProvider();
    }

    /** Opens the player on the statuses at the given index, with the extras VideosFragment.onItemClick puts. */
    private static VideoPlayer open(int position, String... names) throws Exception {
        // Each name becomes a file in DIR, and the paths keep the given order so position indexes
        // them.
        ArrayList<String> list = new ArrayList<>();
        for (String name : names) {
            list.add(TestSupport.storageFile(DIR + name, 0).getAbsolutePath());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class)
                .putExtra("position", position).putExtra("list", list);
        // setup() runs the lifecycle up to resume; idling then runs what the player posted while
        // starting.
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    private static void confirmDelete(VideoPlayer player) {
        // Clicks delete and confirms in the dialog it opens, then idles so the delete's posted
        // work finishes.
        player.findViewById(R.id.dlt).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File status(String name) {
        return new File(Environment.getExternalStorageDirectory(), DIR + name);
    }

    @Test
    public void saveCopiesThePlayingVideoIntoStatusSaver() throws Exception {
        // Position 1 is b.mp4, which must be copied byte for byte into Status Saver.
        VideoPlayer player = open(1, "a.mp4", "b.mp4");
        player.findViewById(R.id.save).performClick();
        File copy = new File(Environment.getExternalStorageDirectory(), "/Status Saver/b.mp4");
        assertArrayEquals(Files.readAllBytes(status("b.mp4").toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals("Video Saved to Gallery :)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repostSendsThePlayingVideoToTheMessengerOnceInstalled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VideoPlayer player = open(1, "a.mp4", "b.mp4");
        // checkActivities makes starting an unresolvable activity fail, as on a device without
        // WhatsApp.
        shadowOf(app).checkActivities(true);
        player.findViewById(R.id.rep).performClick();
        assertEquals("WhatsApp Not Install On Your Device!!!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        TestSupport.installPackage("com.whatsapp");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName picker = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        packages.addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("video/*");
        packages.addIntentFilterForActivity(picker, filter);
        player.findViewById(R.id.rep).performClick();
        // The repost targets com.whatsapp directly with b.mp4's content URI and a read grant; one
        // toast in total means this second click showed none.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("video/*", sent.getType());
        assertEquals(Uri.parse(URI + "b.mp4"), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void shareOffersThePlayingVideoThroughTheProvider() throws Exception {
        VideoPlayer player = open(0, "a.mp4", "b.mp4");
        player.findViewById(R.id.share).performClick();
        // Share goes through a chooser, and the video intent is the one it wraps.
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(Uri.parse(URI + "a.mp4"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void deletingTheLastOfSeveralVideosPlaysTheOneBefore() throws Exception {
        // Position 2 is c.mp4, the last; after it goes, videoPaths is a and b and the player moves
        // to b, the one before, instead of closing.
        VideoPlayer player = open(2, "a.mp4", "b.mp4", "c.mp4");
        confirmDelete(player);
        assertFalse(status("c.mp4").exists());
        assertTrue(status("a.mp4").exists() && status("b.mp4").exists());
        assertEquals("Video Deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(player.isFinishing());
        assertEquals(Arrays.asList(status("a.mp4").getPath(), status("b.mp4").getPath()), player.videoPaths);
        assertEquals(status("b.mp4"), player.getVideoFile(player.player.getCurrentWindowIndex()));

        // Any delete during the visit makes back return RESULT_OK.
        player.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
    }

    @Test
    public void deletingTheOnlyVideoClosesThePlayerWithOk() throws Exception {
        // Deleting the only video finishes the player with RESULT_OK.
        VideoPlayer player = open(0, "a.mp4");
        confirmDelete(player);
        assertFalse(status("a.mp4").exists());
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
    }

    @Test
    public void backPressesCountUpToThreeAndStayThereWhileNoAdShows() throws Exception {
        // vidBack is stored across players: 1, 2, 3, then 3 again, and each plain back press
        // returns RESULT_CANCELED.
        for (int expected : new int[]{1, 2, 3, 3}) {
            VideoPlayer player = open(0, "a.mp4");
            player.onBackPressed();
            assertTrue(player.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(player).getResultCode());
            assertEquals(expected, DeviceInfoUtils.getStatusPref(player, "vidBack"));
        }
    }
}
