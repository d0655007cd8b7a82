/*
 * Posts a notification when one source's status folder holds an image or video newer than the time
 * stored under that source's preferences key. The scan matches AutoSaveTask's: ensure the folder,
 * list it, and compare against the stored time, which defaults to now when nothing is stored.
 * Images post under the source id and videos under id + 1, each on its own channel, and a tap
 * opens the source's activity. After each post, the stored time advances to the newest file's
 * time.
 */
package com.download.story.status.statussaver.services.tasks;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.download.story.status.statussaver.R;
import com.download.story.status.statussaver.utils.AppUtils;

import java.io.File;
import java.util.Date;

import model.StatusSource;

public class StatusNotifier {
    /**
     * Overwritten by every notification from any instance; readers see the last one built, or null
     * before the first. NotificationService.getNotificationBuilder exposes this field.
     */
    public static NotificationCompat.Builder builder;
    private static int fileCount;
    private Context context;
    private AppUtils mediaUtils;
    private Notification notification;
    private NotificationManager notificationManager;
    private StatusSource source;

    public StatusNotifier(Context context, NotificationManager notificationManager, StatusSource source) {
        this.context = context;
        this.source = source;
        mediaUtils = new AppUtils(context);
        this.notificationManager = notificationManager;
    }

    private void notifyNewStatuses() {
        int writePermission = ContextCompat
                .checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ContextCompat
                .checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);

        // Without both storage permissions the pass does nothing, and the stored time stays as it
        // was.
        if (readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED) {
            File[] files = null;
            final File statusDir = new File(source.getDirectory());
            if (statusDir.isFile()) {
                statusDir.delete();
            }
            if (!statusDir.isDirectory()) {
                statusDir.mkdirs();
            }
            if (!statusDir.exists()) {
                statusDir.mkdirs();
            }
            if (statusDir.isDirectory()) {
                try {
                    files = statusDir.listFiles();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            // AutoSaveTask reads and writes this same entry for the same source, so whichever task
            // runs first moves the time the other compares against.
            final Date latestLocalStatusDate = new Date(
                    context.getSharedPreferences(source.getPrefKey(), Context.MODE_PRIVATE).getLong(source.getPrefKey(), System.currentTimeMillis())
            );
            if (files != null) {
                fileCount = files.length;
            }
            if (files != null && fileCount > 0) {
                for (final File statusFile : files) {
                    final Date statusFileLastModDate = new Date(statusFile.lastModified());
                    // The stored date is read once per pass. Example: with 1,000 stored, an image
                    // at 1,500 and a video at 2,000 both qualify and post under id and id + 1, and
                    // the stored time becomes 2,000; on the next pass neither qualifies. Several
                    // new images repost the same id, so only one image notification remains.
                    if (statusFileLastModDate.compareTo(latestLocalStatusDate) > 0) {
                        // Both checks run for every file, so a file posts both kinds of
                        // notification only if AppUtils classes it as both image and video.
                        if (AppUtils.isImageFile(statusFile)) {
                            notifyNewImage(source);
                        }
                        if (AppUtils.isVideoFile(statusFile)) {
                            notifyNewVideo(source);
                        }
                    }
                }
            }
        }
    }

    private void notifyNewImage(StatusSource source) {
        builder = new NotificationCompat.Builder(context, "1111");
        Intent launchAppIntent = new Intent(context, source.getActivityClass());
        // SINGLE_TOP with CLEAR_TOP reuses an existing instance of the activity, clearing the
        // activities above it, instead of stacking a new copy.
        launchAppIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the source id and the flags are 0, so repeated calls for a source
        // return the same PendingIntent; the video path uses id + 1 to keep the two apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, source.getId(), launchAppIntent, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "1111";
            String channelName = "New Image Status";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            chan.enableVibration(false);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
        }

        // Channel "1111" exists from Android O on because of the block above; older versions
        // ignore the id.
        builder.setContentTitle(source.getTitle()).setContentText("New Image Status, Refresh Now!")
                .setContentIntent(pendingIntent).setSmallIcon(source.getIcon())
                .setAutoCancel(true).setVibrate(new long[]{
                0, 100, 100, 100
        })
                .setColor(ContextCompat.getColor(context, R.color.colorAccent));
        notification = builder.build();
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        notificationManager.notify(source.getId(), notification);

        //Store in sharedPref when was the latest file's latest modification date in order to show only new ones
        File latestFile = AppUtils.getLatestFile(source.getDirectory());
        long lastModified = 0;
        if (latestFile != null)    //There are some files
            lastModified = latestFile.lastModified();
        SharedPreferences preferences = context.getSharedPreferences(source.getPrefKey(), Context.MODE_PRIVATE);
        // A time of zero, meaning no latest file was found, leaves the stored value untouched.
        if (lastModified != 0) {
            preferences.edit().putLong(source.getPrefKey(), lastModified).apply();
        }
    }

    private void notifyNewVideo(StatusSource source) {
        builder = new NotificationCompat.Builder(context, "2222");
        Intent launchAppIntent = new Intent(context, source.getActivityClass());
        launchAppIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, source.getId() + 1, launchAppIntent, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "2222";
            String channelName = "New Video Status";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            chan.enableVibration(false);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
        }

        builder.setContentTitle(source.getTitle()).setContentText("New Video Status, Refresh Now!")
                .setContentIntent(pendingIntent).setSmallIcon(source.getIcon())
                .setAutoCancel(true).setVibrate(new long[]{
                0, 100, 100, 100
        })
                .setColor(ContextCompat.getColor(context, R.color.colorAccent));
        notification = builder.build();
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

        // Id + 1 keeps the video notification from replacing the same source's image notification;
        // for the WhatsApp source (id 1), the video is posted under 2.
        notificationManager.notify(source.getId() + 1, notification);

        File latestFile = AppUtils.getLatestFile(source.getDirectory());
        long lastModified = 0;
        if (latestFile != null)    //There are some files
            lastModified = latestFile.lastModified();
        SharedPreferences preferences = context.getSharedPreferences(source.getPrefKey(), Context.MODE_PRIVATE);
        // As in notifyNewImage, a zero time leaves the stored value as it was.
        if (lastModified != 0) {
            preferences.edit().putLong(source.getPrefKey(), lastModified).apply();
        }
    }

    public NotificationCompat.Builder getBuilder() {
        return builder;
    }

    /**
     * Runs the scan synchronously on the caller's thread (in NotificationService, the Timer
     * thread) and returns this.
     */
    public StatusNotifier execute() {
        notifyNewStatuses();
        return this;
    }
}
