package com.download.story.status.statussaver.services.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class NotifActionReceiver extends BroadcastReceiver {
    private final String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    private final String statusesPath = externalPath + "/WhatsApp/Media/.Statuses/";
    private File[] statusFiles = new File(statusesPath).listFiles();

    @Override
    public void onReceive(Context context, Intent intent) {
        //Remove the sender notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The key "notifID" is case-sensitive; Bundle.getInt returns 0 when the key is absent, in
        // which case notification 0 is cancelled.
        notificationManager.cancel(intent.getExtras().getInt("notifID"));

        //Perform action on click
        final String appPackageName = context.getPackageName();
        // The URI is built from the running package name, so it always points at whichever package
        // is installed.
        String urlBuild = "market://details?id=" + appPackageName;
        // NEW_TASK is required because a receiver's context is not an activity.
        Intent startIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlBuild)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startIntent);
    }
}
