/*
 * Copies one source's new image and video statuses into the app's save folder and posts a
 * notification for each copy. A file counts as new when its modification time is later than the
 * time stored under the source's preferences key. After each copy, the stored time moves to the
 * newest file in the source directory. Tapping the notification fires CloseDialogReceiver, which
 * cancels it and closes system dialogs. All work runs synchronously inside execute().
 */
package com.download.story.status.statussaver.services.tasks;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.download.story.status.statussaver.R;
import com.download.story.status.statussaver.utils.AppUtils;
import com.download.story.status.statussaver.utils.StatusPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Date;

import model.StatusSource;

public class AutoSaveTask {
    /**
     * Static, so it holds the builder of the last notification built by any instance; getBuilder
     * returns it, and it is null before the first copy.
     */
    private static NotificationCompat.Builder builder;
    /**
     * Static and shared by every instance; it only ever holds the length of the most recent
     * listing.
     */
    private static int fileCount;
    private Context context;
    private AppUtils mediaUtils;
    private Notification notification;
    private NotificationManager notificationManager;
    private StatusSource source;

    public AutoSaveTask(Context context, NotificationManager notificationManager, StatusSource source) {
        this.context = context;
        this.source = source;
        mediaUtils = new AppUtils(context);
        this.notificationManager = notificationManager;
    }

    /**
     * Runs only when both storage permissions are granted.
     */
    private void saveNewStatuses() {
        int writePermission = ContextCompat
                .checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ContextCompat
                .checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED) {
            File[] files = null;
            final File statusDir = new File(source.getDirectory());
            // A plain file at the status path is deleted and replaced by a directory, so that the
            // listing below can succeed; if mkdirs fails, files stays null and nothing is saved.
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
            // The preferences file and the entry inside it share one name. With no stored value
            // the default is the current time, so on a first pass only files modified after this
            // moment qualify. Example: with 1,000 ms stored, a file at 1,500 ms qualifies and one
            // at 900 ms does not.
            final Date latestLocalStatusDate = new Date(
                    context.getSharedPreferences(source.getPrefKey(), Context.MODE_PRIVATE).getLong(source.getPrefKey(), System.currentTimeMillis())
            );
            if (files != null) {
                fileCount = files.length;
            }
            if (files != null && fileCount > 0) {
                for (final File statusFile : files) {
                    final Date statusFileLastModDate = new Date(statusFile.lastModified());
                    // The comparison date is fixed for the whole pass, so even after the stored
                    // time advances mid-loop, every file newer than the starting value is still
                    // copied.
                    if (statusFileLastModDate.compareTo(latestLocalStatusDate) > 0) {
                        // Files of any other type are skipped and leave the stored time unchanged.
                        if (AppUtils.isImageFile(statusFile) || AppUtils.isVideoFile(statusFile)) {
                            try {
                                //Setup notification
                                Intent closeDialogIntent = new Intent(context, CloseDialogReceiver.class);
                                // The key "notifId" matches the one CloseDialogReceiver reads.
                                closeDialogIntent.putExtra("notifId", source.getId());
                                PendingIntent pendingIntent = PendingIntent
                                        .getBroadcast(context, (int) System.currentTimeMillis(), closeDialogIntent, 0);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    String NOTIFICATION_CHANNEL_ID = "3333";
                                    String channelName = "Auto Save Status";
                                    NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
                                    chan.enableVibration(false);
                                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                    manager.createNotificationChannel(chan);
                                }
                                // The compat builder ignores the channel id before Android O; from
                                // O on, channel "3333" exists because of the block above.
                                builder = new NotificationCompat.Builder(context, "3333");
                                builder.setContentTitle(source.getTitle()).setContentText("New Status Saved (Auto Save)")
                                        .setContentIntent(pendingIntent).setSmallIcon(source.getIcon())
                                        .setAutoCancel(true).setVibrate(new long[]{
                                        0, 100, 100, 100
                                })
                                        .setColor(ContextCompat.getColor(context, R.color.colorAccent));
                                notification = builder.build();
                                notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                                // The timestamp is advanced only after the copy. A file whose copy
                                // throws is therefore tried again on the next check, unless another
                                // file of this pass is copied and advances it.
                                copyAndNotify(statusFile, notification, source.getId());
                                File latestFile = AppUtils.getLatestFile(source.getDirectory());
                                // If getLatestFile returns null, 0 is stored, and on the next pass
                                // every file with a positive modification time counts as new.
                                long lastModified = 0;
                                if(latestFile != null) lastModified = latestFile.lastModified();
                                context.getSharedPreferences(source.getPrefKey(), Context.MODE_PRIVATE).edit()
                                        .putLong(source.getPrefKey(), lastModified).apply();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The destination is the storage root plus StatusPaths.statusSaverPath plus the source file's
     * name, so an earlier copy with the same name is overwritten. Missing parent folders are
     * created first. Any IOException propagates to saveNewStatuses, which catches it.
     */
    private void copyAndNotify(File file, Notification notification, int id) throws IOException {
        String envPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String appPath = StatusPaths.statusSaverPath;
        String targetPath = envPath + appPath + file.getName();
        File targetFile = new File(targetPath);

        FileChannel sourceChannel = null;
        FileChannel destinationChannel = null;
        if (!targetFile.getParentFile().exists()) {
            targetFile.getParentFile().mkdirs();
        }

        if (!targetFile.exists()) {
            targetFile.createNewFile();
        }

        try {
            sourceChannel = new FileInputStream(file).getChannel();
            destinationChannel = new FileOutputStream(targetFile).getChannel();
            // Copies up to sourceChannel.size() bytes, measured when the call starts, into the
            // target, which FileOutputStream has already truncated.
            destinationChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
            // The scan adds the copy to the media store so gallery apps can see it; the null
            // callback means no result is waited for.
            MediaScannerConnection.scanFile(context, new String[]{
                    targetPath}, null, null);
            // The notification is posted only after the transfer returns; if the copy throws, no
            // notification appears.
            notificationManager.notify(id, notification);
        } finally {
            // Both channels are closed in finally whether or not the copy throws; a channel that
            // was never opened stays null and is skipped.
            if (sourceChannel != null) {
                sourceChannel.close();
            }
            if (destinationChannel != null) {
                destinationChannel.close();
            }
        }
    }

    public NotificationCompat.Builder getBuilder() {
        return builder;
    }

    /**
     * The whole scan and copy run on the calling thread; the method returns this for chaining and
     * queues nothing.
     */
    public AutoSaveTask execute() {
        saveNewStatuses();
        return this;
    }

    /**
     * Cancels the notification whose id arrives in the "notifId" extra set by saveNewStatuses. It
     * then broadcasts ACTION_CLOSE_SYSTEM_DIALOGS so the notification shade closes.
     */
    public static class CloseDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Close the System Dialog and Dismiss the Notification
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(intent.getExtras().getInt("notifId"));
            Intent closeDialogsIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(closeDialogsIntent);
        }
    }
}
