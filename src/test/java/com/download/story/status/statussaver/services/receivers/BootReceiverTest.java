/*
 * Tests that BOOT_COMPLETED starts NotificationService unless both the "notify" and "auto_save"
 * default preferences are false. bootStarts() writes both preferences, sends the broadcast, idles
 * the main looper so the receiver runs, and returns the next started service intent, or null if
 * there is none. getNextStartedService takes the intent off Robolectric's queue, so each call sees
 * only its own broadcast.
 */
package com.download.story.status.statussaver.services.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.download.story.status.statussaver.services.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Boot start: BOOT_COMPLETED starts the watch service unless both its preferences are off. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent bootStarts(boolean notify, boolean autoSave) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("notify", notify).putBoolean("auto_save", autoSave).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsServiceByDefault() {
        // No preference has been written, so this covers the defaults: the service still starts.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NotificationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void eitherPreferenceStartsItBothOffDoesNot() {
        // One preference set to true is enough.
        assertEquals(NotificationService.class.getName(), bootStarts(false, true).getComponent().getClassName());
        // With both false nothing is started, and the call returns null.
        assertNull(bootStarts(false, false));
    }
}
