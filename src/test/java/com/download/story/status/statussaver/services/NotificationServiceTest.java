/*
 * Tests NotificationService and its two timer tasks, StatusNotifier and AutoSaveTask, on
 * Robolectric's shared storage. Each task compares the entries of one source's status folder with
 * a timestamp kept in a preferences file named after its key: latestFile for the WhatsApp source,
 * gbLatestFile for the GB one. Depending on the task, it posts new-status notices or copies new
 * media into Status Saver. The service tests start the real service and poll the shadow
 * notification manager, because the timer posts from its own thread. The rule tests call execute()
 * directly on a source taken from a service that is built but not created.
 */
package com.download.story.status.statussaver.services;

import static com.download.story.status.statussaver.TestSupport.grantStorage;
import static com.download.story.status.statussaver.TestSupport.storageFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.download.story.status.statussaver.R;
import com.download.story.status.statussaver.act.activity.MainActivity;
import com.download.story.status.statussaver.services.tasks.AutoSaveTask;
import com.download.story.status.statussaver.services.tasks.StatusNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;

import model.StatusSource;

/** The watch service: its foreground notice, its timer's new-status notices and auto-save copies. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    /**
     * One hour before now, rounded down to whole seconds, so T and the T + n*1000 offsets stay
     * whole seconds. Example: now 1_700_000_123_456 gives 1_699_996_523_000.
     */
    private static final long T = (System.currentTimeMillis() / 1000 - 3600) * 1000;
    private static final String WA = "/WhatsApp/Media/.Statuses/";
    private static final String GB = "/GBWhatsApp/Media/.Statuses/";

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Preferences file and key share one name, for example stamps("latestFile") holds the long
     * "latestFile".
     */
    private SharedPreferences stamps(String key) {
        return app.getSharedPreferences(key, Context.MODE_PRIVATE);
    }

    /** Waits (bounded) for the service's timer thread to post notification {@code id}. */
    private Notification awaitNotification(int id) throws InterruptedException {
        // Polls at most 100 times at 50 ms, about 5 s, and returns null if nothing was posted by
        // then.
        for (int i = 0; i < 100 && shadowOf(nm).getNotification(id) == null; i++) Thread.sleep(50);
        return shadowOf(nm).getNotification(id);
    }

    /** Destroys the service and waits for its cancelled timer thread to end. */
    private void destroy(ServiceController<NotificationService> service) throws InterruptedException {
        service.destroy();
        // java.util.Timer threads are named "Timer-" by default; joining them, up to 5 s each,
        // keeps a cancelled task from running into later tests. The idle afterwards runs the
        // main-looper work that onDestroy posted.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("Timer-")) t.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timerNotifiesNewStatusAndTapOpensItsScreen() throws Exception {
        grantStorage();
        // With T stored, a.jpg at T + 1000 counts as new on the timer's first pass.
        stamps("latestFile").edit().putLong("latestFile", T).commit();
        storageFile(WA + "a.jpg", T + 1000);
        ServiceController<NotificationService> service =
                Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);

        Notification fg = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground notice uses id 101, and its text follows the preferences; here the
        // default notify text.
        assertEquals(101, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("You will be Notified when a New Status is available!", shadowOf(fg).getContentText());

        // A new WhatsApp image is posted under id 1, and tapping it opens MainActivity.
        Notification n = awaitNotification(1);
        assertNotNull(n);
        assertEquals("Status Saver", shadowOf(n).getContentTitle());
        assertEquals("New Image Status, Refresh Now!", shadowOf(n).getContentText());
        assertEquals(R.drawable.notif, n.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        destroy(service);
        // onDestroy tells BootReceiver, which starts the service again.
        assertEquals(NotificationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void timerAutoSavesNewStatusAndNotifies() throws Exception {
        grantStorage();
        // Notify is off and auto-save on, so the foreground text changes and the GB task copies
        // instead of only notifying.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("notify", false).putBoolean("auto_save", true).commit();
        stamps("gbLatestFile").edit().putLong("gbLatestFile", T).commit();
        storageFile(GB + "v.mp4", T + 1000);
        ServiceController<NotificationService> service =
                Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);

        assertEquals("New Statuses will be Saved whenever available!",
                shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentText());
        // The GB source's auto-save notice is id 3, and the file lands in Status Saver/v.mp4.
        Notification n = awaitNotification(3);
        assertNotNull(n);
        assertEquals("Status Saver (G.B)", shadowOf(n).getContentTitle());
        assertEquals("New Status Saved (Auto Save)", shadowOf(n).getContentText());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Status Saver/v.mp4").isFile());
        destroy(service);
    }

    @Test
    public void notifierTimestampRules() throws Exception {
        grantStorage();
        // Taken from a built service without onCreate, so no timer runs while execute() is called
        // by hand.
        StatusSource wa = Robolectric.buildService(NotificationService.class).get().whatsAppSource;
        ShadowNotificationManager shadow = shadowOf(nm);
        storageFile(WA + "old.jpg", T);

        // First run: nothing stored, so nothing notifies and nothing is stored.
        new StatusNotifier(app, nm, wa).execute();
        // With no stored time there is no baseline, and the task neither notifies nor writes one.
        assertEquals(0, shadow.size());
        assertFalse(stamps("latestFile").contains("latestFile"));

        // A file exactly at the stored time is not new.
        stamps("latestFile").edit().putLong("latestFile", T).commit();
        new StatusNotifier(app, nm, wa).execute();
        assertEquals(0, shadow.size());

        // Newer image and video notify under id and id + 1; the newest entry's time (any kind) is stored.
        storageFile(WA + "b.jpg", T + 1000);
        storageFile(WA + "c.mp4", T + 2000);
        storageFile(WA + "d.txt", T + 3000);
        new StatusNotifier(app, nm, wa).execute();
        assertEquals("New Image Status, Refresh Now!", shadowOf(shadow.getNotification(1)).getContentText());
        assertEquals("New Video Status, Refresh Now!", shadowOf(shadow.getNotification(2)).getContentText());
        assertEquals(T + 3000, stamps("latestFile").getLong("latestFile", 0));
    }

    @Test
    public void autoSaveTimestampRules() throws Exception {
        grantStorage();
        // Same rules for the GB source's AutoSaveTask: copies replace notices, and there is a
        // single notice under id 3.
        StatusSource gb = Robolectric.buildService(NotificationService.class).get().gbSource;
        File saved = new File(Environment.getExternalStorageDirectory(), "Status Saver");
        storageFile(GB + "old.jpg", T);

        // First run: nothing stored, so nothing is copied and nothing stored.
        new AutoSaveTask(app, nm, gb).execute();
        assertFalse(saved.exists());
        assertFalse(stamps("gbLatestFile").contains("gbLatestFile"));

        // Strictly newer media are copied (the equal one is not); the newest entry's time is stored.
        stamps("gbLatestFile").edit().putLong("gbLatestFile", T).commit();
        storageFile(GB + "b.png", T + 1000);
        storageFile(GB + "c.3gp", T + 2000);
        storageFile(GB + "d.txt", T + 3000);
        new AutoSaveTask(app, nm, gb).execute();
        // b.png and c.3gp are newer than T and are copied. old.jpg sits exactly at T and is not.
        // d.txt is newer but not media.
        assertTrue(new File(saved, "b.png").isFile());
        assertTrue(new File(saved, "c.3gp").isFile());
        assertFalse(new File(saved, "old.jpg").exists());
        assertFalse(new File(saved, "d.txt").exists());
        assertEquals("Status Saver (G.B)", shadowOf(shadowOf(nm).getNotification(3)).getContentTitle());
        assertEquals(T + 3000, stamps("gbLatestFile").getLong("gbLatestFile", 0));
    }

    @Test
    public void withoutStoragePermissionTasksDoNothing() throws Exception {
        // No grantStorage here, so both tasks stop early: no notice, no Status Saver folder, and
        // the stamp stays at T.
        NotificationService service = Robolectric.buildService(NotificationService.class).get();
        stamps("latestFile").edit().putLong("latestFile", T).commit();
        storageFile(WA + "a.jpg", T + 1000);
        new StatusNotifier(app, nm, service.whatsAppSource).execute();
        new AutoSaveTask(app, nm, service.whatsAppSource).execute();
        assertEquals(0, shadowOf(nm).size());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Status Saver").exists());
        assertEquals(T, stamps("latestFile").getLong("latestFile", 0));
    }
}
