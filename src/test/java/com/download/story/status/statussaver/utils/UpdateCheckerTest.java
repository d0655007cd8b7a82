/*
 * Tests UpdateChecker.notifyIfUpdateAvailable against a local HttpServer whose "/updater.json"
 * returns the current body. The default preference "updater_url" points the checker at it. For a
 * body with version_code 8, the checker caches the code and name in the "isAppUpdated" preferences
 * and posts notification 1. Tapping that notification goes through NotifActionReceiver, which
 * clears the notification and opens the store page. A body with code 7 caches and posts nothing.
 */
package com.download.story.status.statussaver.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.download.story.status.statussaver.TestSupport;
import com.download.story.status.statussaver.services.receivers.NotifActionReceiver;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The update check against a local update server: a newer version notifies, the tap opens the store. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final SharedPreferences cache = app.getSharedPreferences("isAppUpdated", 0);
    private HttpServer server;
    /**
     * The server's handler thread reads this field while the test thread writes it; volatile makes
     * each new body visible to that thread.
     */
    private volatile String body;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/updater.json", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Written before each test so every check in it reaches this server.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("updater_url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/updater.json").commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the check, waits for its AsyncTask (queued first on the serial executor), then runs its result. */
    private void check() throws Exception {
        // The checker's AsyncTask is queued on SERIAL_EXECUTOR, which runs tasks one at a time in
        // order. A no-op queued after it can only finish once the background part is done; the
        // wait is capped at 10 s. Idling then runs the result step on the main looper.
        new UpdateChecker(app).notifyIfUpdateAvailable();
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerVersionNotifiesAndTapOpensStore() throws Exception {
        body = "{\"version_code\":8,\"version_name\":\"8.0\"}";
        check();
        Notification n = shadowOf(nm).getNotification(1);
        assertNotNull(n);
        assertEquals("App Update", shadowOf(n).getContentTitle());
        assertEquals("Most recent version: (8.0) is now available.", shadowOf(n).getContentText());
        // The newer code and name are cached in "isAppUpdated".
        assertEquals(8, cache.getInt("version_code", 0));
        assertEquals("8.0", cache.getString("version_name", ""));

        // Sending the tap's PendingIntent and idling delivers it to NotifActionReceiver, which
        // clears the notification and starts the market intent.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).size());
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertEquals(NotifActionReceiver.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void sameVersionOrNoServerPostsNothing() throws Exception {
        body = "{\"version_code\":7,\"version_name\":\"7.0\"}";
        check();
        assertEquals(0, shadowOf(nm).size());
        // With code 7 nothing is cached either.
        assertFalse(cache.contains("version_code"));

        TestSupport.noUpdateServer();
        check();
        assertEquals(0, shadowOf(nm).size());
    }
}
