/*
 * Checks the file rules behind the status lists and the new-status check. AppUtils.getLatestFile
 * returns the entry with the greatest last-modified time, or null for a missing path, an empty
 * folder or a plain file. isImageFile and isVideoFile decide by exact, case-sensitive suffix.
 */
package com.download.story.status.statussaver.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.download.story.status.statussaver.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The file rules the status lists and the new-status check rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void latestFileIsTheNewestEntry() throws Exception {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertNull("missing", AppUtils.getLatestFile(root + "/none/"));
        File empty = new File(root, "empty");
        assertTrue(empty.mkdirs());
        assertNull("empty", AppUtils.getLatestFile(empty.getPath()));
        // A plain file passed as the folder path also gives null.
        File plain = TestSupport.storageFile("/plain.jpg", 1_000_000);
        assertNull("not a folder", AppUtils.getLatestFile(plain.getPath()));

        TestSupport.storageFile("/s/a.jpg", 1_000_000);
        File newest = TestSupport.storageFile("/s/b.mp4", 3_000_000);
        TestSupport.storageFile("/s/c.png", 2_000_000);
        // b.mp4 at 3_000_000 beats 1_000_000 and 2_000_000; a trailing slash in the path is
        // accepted.
        assertEquals(newest, AppUtils.getLatestFile(root + "/s/"));
        File folder = new File(root, "s/sub");
        // A subfolder stamped 4_000_000 outranks every file, so folders are compared too; this
        // path has no trailing slash.
        assertTrue(folder.mkdir() && folder.setLastModified(4_000_000));
        assertEquals("a folder counts too", folder, AppUtils.getLatestFile(root + "/s"));
    }

    @Test
    public void imageAndVideoBySuffix() {
        // Only the last suffix counts: "x.mp4.jpg" is an image and not a video.
        for (String name : new String[]{"a.jpg", "a.jpeg", "a.gif", "a.png", "x.mp4.jpg"}) {
            assertTrue(name, AppUtils.isImageFile(new File(name)));
            assertFalse(name, AppUtils.isVideoFile(new File(name)));
        }
        for (String name : new String[]{"a.mp4", "a.avi", "a.mkv", "a.3gp"}) {
            assertTrue(name, AppUtils.isVideoFile(new File(name)));
            assertFalse(name, AppUtils.isImageFile(new File(name)));
        }
        // Upper- or mixed-case suffixes, a bare "jpg", an extra ".txt" and ".nomedia" all fail
        // both checks.
        for (String name : new String[]{"A.JPG", "a.Png", "a.MP4", "a.3GP", "jpg", "a.jpg.txt", ".nomedia"}) {
            assertFalse(name, AppUtils.isImageFile(new File(name)));
            assertFalse(name, AppUtils.isVideoFile(new File(name)));
        }
    }
}
