/*
 * Tests the splash activity. The setup method launches it through the app's launch intent and runs
 * the main looper until the failed ad loads end in the storage request with code 111. A grant
 * starts MainActivity, finishes the splash and creates the status and save folders. A denial shows
 * a non-cancelable dialog: its positive button asks again, and its negative button finishes
 * without starting anything.
 */
package com.download.story.status.statussaver.act.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.download.story.status.statussaver.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The splash screen: its ad chain, the storage request and the answers to it. */
@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {

    /**
     * The permission list passed as the second argument of each simulated answer.
     */
    private static final String[] WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    private FirstActivity splash;

    /** Launches the splash screen and lets the ad stand-ins fail until it asks for storage. */
    @Before
    public void launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<FirstActivity> controller = Robolectric.buildActivity(FirstActivity.class, launch);
        splash = controller.create().get();
        // Kept so the check after the looper runs can prove a new ad object replaced it.
        Object firstAd = splash.fbInterstitialAd;
        // After create alone no request has been made yet; it only comes after the ad chain runs.
        assertNull("waits on the ads", shadowOf(splash).getLastRequestedPermission());
        controller.start().resume().visible();
        // Running the posted callbacks is what carries the ad failures on to the permission
        // request.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame("retried on the second placement", firstAd, splash.fbInterstitialAd);
        // Cleared so later checks of started activities see only what the answers start.
        shadowOf(app).clearNextStartedActivities(); // the system's permission prompt
    }

    @Test
    public void adFailuresLeadToTheStorageRequest() {
        PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertEquals(111, asked.requestCode);
        assertArrayEquals(WRITE, asked.requestedPermissions);
        // Until the user answers, nothing is started and the splash stays open.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void grantStartsMainAndMakesTheFolders() {
        // The grant is set on the application before the answer is delivered, because delivering
        // an answer does not change the recorded permission state.
        TestSupport.grantStorage();
        splash.onRequestPermissionsResult(111, WRITE, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals("Storage Permission has now been Granted", ShadowToast.getTextOfLatestToast());
        File root = Environment.getExternalStorageDirectory();
        // Each status folder and the save folder must exist under the external storage root after
        // the grant.
        for (String dir : new String[]{"WhatsApp/Media/.Statuses", "WhatsApp Business/Media/.Statuses",
                "GBWhatsApp/Media/.Statuses", "Status Saver"}) {
            assertTrue(dir, new File(root, dir).isDirectory());
        }
    }

    @Test
    public void denialShowsGrantOrExit() {
        // Kept so the check after Grant can show that a new request object was made.
        PermissionsRequest first = shadowOf(splash).getLastRequestedPermission();
        splash.onRequestPermissionsResult(111, WRITE, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A non-cancelable dialog cannot be dismissed with back, so the user must choose one of
        // its buttons.
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame("Grant asks again", first, shadowOf(splash).getLastRequestedPermission());
        assertFalse(splash.isFinishing());
        // Cleared so the final check that nothing started covers only the Exit path.
        shadowOf(app).clearNextStartedActivities();

        // A second denial shows a fresh dialog, and this time its negative button is pressed.
        splash.onRequestPermissionsResult(111, WRITE, new int[]{PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
