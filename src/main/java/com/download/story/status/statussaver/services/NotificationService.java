/*
 * Runs a long-lived service that, every 10 seconds on a Timer thread, reads the "notify" and
 * "auto_save" preferences and runs a StatusNotifier and an AutoSaveTask over two of the five
 * status sources built in the constructor. On Android O and later, onStartCommand creates a
 * low-importance channel. It then promotes the service to the foreground with a notification whose
 * text depends on which preference is on. onCreate assigns notificationManager before it schedules
 * the timer, because every run passes that manager to the tasks. When destroyed, the service
 * broadcasts to BootReceiver, which starts it again while either preference is on.
 */
package com.download.story.status.statussaver.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.download.story.status.statussaver.R;
import com.download.story.status.statussaver.act.activity.BusinessActivity;
import com.download.story.status.statussaver.act.activity.GBActivity;
import com.download.story.status.statussaver.act.activity.MainActivity;
import com.download.story.status.statussaver.act.activity.PsActivity;
import com.download.story.status.statussaver.act.activity.PsLiteActivity;
import com.download.story.status.statussaver.services.receivers.BootReceiver;
import com.download.story.status.statussaver.services.tasks.AutoSaveTask;
import com.download.story.status.statussaver.services.tasks.StatusNotifier;

import java.util.Timer;
import java.util.TimerTask;

import model.StatusSource;

public class NotificationService extends Service {
    final String businessStatusesName = "business_statuses";
    final String emptyName = "";
    /**
     * Each source bundles a status directory, a preferences key, a numeric id from 1 to 5, a
     * notification title, an icon and the activity to open; the tasks derive notification ids and
     * pending-intent request codes from that id.
     */
    public final StatusSource whatsAppSource;
    public final StatusSource businessSource;
    public final StatusSource gbSource;
    public final StatusSource psSource;
    public final StatusSource psLiteSource;
    Notification notification;
    /**
     * Each path is built once per instance from the external storage root; the three with a
     * trailing slash and the two without both work, because File drops a trailing separator.
     */
    private final String whatsAppStatusesDir =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/.Statuses/";
    private final String businessStatusesDir =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/.Statuses/";
    private final String gbStatusesDir =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/GBWhatsApp/Media/.Statuses/";
    private final String psStatusesDir =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/parallel_intl/0/WhatsApp/Media/.Statuses";
    private final String psLiteStatusesDir =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/parallel_lite/0/WhatsApp/Media/.Statuses";
    /**
     * Each key names both a SharedPreferences file and the long entry inside it that holds the
     * last seen modification time for one source.
     */
    private final String latestFileKey = "latestFile";
    private final String businessLatestFileKey = "businessLatestFile";
    private final String gbLatestFileKey = "gbLatestFile";
    private final String psLatestFileKey = "psLatestFile";
    private final String psLiteLatestFileKey = "psLiteLatestFile";
    private Timer timer;
    private NotificationManager notificationManager;

    /**
     * The path and key fields are set by their initialisers before this body runs, so each source
     * receives real values rather than nulls.
     */
    public NotificationService() {
        whatsAppSource = new StatusSource(
                whatsAppStatusesDir,
                latestFileKey,
                1,
                "Status Saver",
                R.drawable.notif,
                MainActivity.class);
        businessSource = new StatusSource(
                businessStatusesDir,
                businessLatestFileKey,
                2,
                "Status Saver (Business)",
                R.drawable.business_notif,
                BusinessActivity.class);
        gbSource = new StatusSource(
                gbStatusesDir,
                gbLatestFileKey,
                3,
                "Status Saver (G.B)",
                R.drawable.gb_notif,
                GBActivity.class);
        psSource = new StatusSource(
                psStatusesDir,
                psLatestFileKey,
                4,
                "Status Saver (Parallel Space)",
                R.drawable.ps_notify,
                PsActivity.class);
        psLiteSource = new StatusSource(
                psLiteStatusesDir,
                psLiteLatestFileKey,
                5,
                "Status Saver (Parallel Space Lite)",
                R.drawable.ps_notify,
                PsLiteActivity.class);
    }

    /**
     * Returns the builder that StatusNotifier last created and holds statically; it is null until
     * some notifier in this process has posted a notification.
     */
    public static NotificationCompat.Builder getNotificationBuilder() {
        return StatusNotifier.builder;
    }

    @Override
    public void onCreate() {
        //We'll check after certain interval if there is a new status present
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        //Check every 10 seconds
        timer = new Timer();
        // A delay of 0 runs the first check at once; after that, runs are aimed 10,000 ms apart,
        // and because a Timer uses one thread, a slow run delays the later ones instead of
        // overlapping them.
        timer.scheduleAtFixedRate(new StatusCheckTask(), 0, 10 * 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The broadcast targets BootReceiver explicitly; that receiver ignores the action and
        // starts the service again if either preference is on.
        sendBroadcast(new Intent(this, BootReceiver.class).setAction("com.download.story.status.statussaver.notif.onDestroyed"));
        // Cancelling discards pending runs, but a run already in progress is allowed to finish.
        timer.cancel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true also removes the foreground notification posted in onStartCommand.
            stopForeground(true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Notification stuff
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating a channel with an existing id does not duplicate it, so this block can
            // run on every start command.
            String NOTIFICATION_CHANNEL_ID = "4896";
            String channelName = "Status Saver Notification";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            chan.enableVibration(false);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            // These defaults (notify on, auto_save off) match the ones read in StatusCheckTask and
            // BootReceiver.
            boolean isStatusDeliveryAllowed = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notify", true);
            boolean isAutoSaveAllowed = PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("auto_save", false);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                    MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT), PendingIntent.FLAG_UPDATE_CURRENT);

            // When both preferences are on, the notify text wins; the two notifications differ
            // only in what the user is told will happen.
            if (isStatusDeliveryAllowed) {
                notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle("Status Saver")
                        .setContentText("You will be Notified when a New Status is available!")
                        .setSmallIcon(R.drawable.notif)
                        .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                        .setContentIntent(pendingIntent)
                        .build();
            } else if (isAutoSaveAllowed) {
                notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle("Status Saver")
                        .setContentText("New Statuses will be Saved whenever available!")
                        .setSmallIcon(R.drawable.notif)
                        .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                        .setContentIntent(pendingIntent)
                        .build();
            }
            // ONLY_ALERT_ONCE keeps later updates of this notification from sounding or vibrating
            // again.
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            // Id 101 is kept apart from the source ids 1 to 5 and the +1 video ids, so status
            // notifications never replace the foreground one.
            startForeground(101, notification);
        }
        // START_STICKY asks the system to recreate the service after it is killed, passing a null
        // intent; this method never reads the intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes every bind attempt fail, so the service can only be started.
        return null;
    }

    public class LocalBinder extends Binder {
        NotificationService getService() {
            // Return this instance so clients can call public methods
            return NotificationService.this;
        }
    }

    //Subclass of Timer task to perform some job on intervals
    private class StatusCheckTask extends TimerTask {
        @Override
        public void run() {
            // The preferences are read on each run, so toggling one takes effect within one
            // interval without restarting the service.
            boolean isStatusDeliveryAllowed = PreferenceManager
                    .getDefaultSharedPreferences(NotificationService.this)
                    .getBoolean("notify", true);
            boolean isAutoSaveAllowed = PreferenceManager
                    .getDefaultSharedPreferences(NotificationService.this)
                    .getBoolean("auto_save", false);

            // Notify the user
            if (isStatusDeliveryAllowed) {
                // Both tasks run synchronously on the timer thread, WhatsApp and then GB. A
                // source's notifier and saver share its preferences key. So when both preferences
                // are on, the notifier runs first and advances the stored time, and the saver then
                // compares against that newer value.
                new StatusNotifier(NotificationService.this, notificationManager, whatsAppSource)
                        .execute();
                new StatusNotifier(NotificationService.this, notificationManager, gbSource)
                        .execute();
            }
            // Auto Save the new found files
            if (isAutoSaveAllowed) {
                new AutoSaveTask(NotificationService.this, notificationManager, whatsAppSource)
                        .execute();
                new AutoSaveTask(NotificationService.this, notificationManager, gbSource)
                        .execute();
            }
        }
    }
}
