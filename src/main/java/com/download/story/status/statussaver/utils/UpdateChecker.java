/*
 * Reads a remote JSON descriptor for a newer version code and posts an update notification.
 * notifyIfUpdateAvailable starts a background fetch and, without waiting for it, notifies from the
 * version stored by an earlier fetch. When the fetch finishes, onPostExecute stores any newer
 * version and tries to notify again. isUpdateAvailable reads only the stored version. Each
 * notification path goes through showUpdateNotification, which setUpdateEnabled can silence
 * without stopping fetches or storage.
 */
package com.download.story.status.statussaver.utils;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.download.story.status.statussaver.R;
import com.download.story.status.statussaver.modal.UpdaterModal;
import com.download.story.status.statussaver.services.receivers.NotifActionReceiver;

public class UpdateChecker {
    private Context context;
    /**
     * The "isAppUpdated" preferences file, holding version_code and version_name; a code of 0
     * means nothing is stored.
     */
    private SharedPreferences prefs;
    /**
     * Gates only the showing of the notification.
     */
    private boolean updateEnabled = true;

    public UpdateChecker(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("isAppUpdated", Context.MODE_PRIVATE);
    }

    @SuppressLint("StaticFieldLeak")
    private class FetchUpdateTask extends AsyncTask<String, UpdaterModal, UpdaterModal> {
        private Context context;

        FetchUpdateTask(Context context) {
            this.context = context;
        }

        /**
         * An IOException from the download returns null, which onPostExecute ignores.
         */
        @Override
        protected UpdaterModal doInBackground(String... params) {
            UpdaterModal data = null;
            try {
                data = fetchUpdateInfo();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return data;
        }

        @Override
        protected void onPostExecute(UpdaterModal data) {
            // Stores the remote version only when it is newer than the installed one: server 21
            // against installed 20 is stored, and 20 against 20 is not. The notification call runs
            // either way but shows nothing unless the code is newer.
            if (data != null) {
                try {
                    if (data.getVersionCode() > context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode) {
                        prefs.edit()
                                .putInt("version_code", data.getVersionCode())
                                .putString("version_name", data.getVersionName())
                                .apply();
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                showUpdateNotification(context, data.getVersionCode(), data.getVersionName());
            }
            super.onPostExecute(data);
        }
    }

    /**
     * Reads the descriptor address from the default preferences, falling back to a built-in one.
     * It expects version_code as an int and version_name as a string. Malformed JSON is logged,
     * and the modal comes back holding whatever was set before the failure. Network errors,
     * including the 3000 ms timeout, propagate as IOException.
     */
    private UpdaterModal fetchUpdateInfo() throws IOException {
        UpdaterModal info = new UpdaterModal();
        try {
            String updaterUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("updater_url", "https://www.google.com/app_updates/ss/updater.json");
            // Downloads the update descriptor and parses its text as JSON
            JSONObject json = new JSONObject(org.jsoup.Jsoup
                    .connect(updaterUrl).ignoreContentType(true)
                    .timeout(3000)
                    .header("Connection", "keep-alive")
                    .header("Cache-Control", "max-age=0")
                    .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/36.0.1985.125 Safari/537.36")
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("Referer", "Status Saver (App)")
                    .header("Accept-Encoding", "gzip,deflate,sdch")
                    .header("Accept-Language", "en-US,en;q=0.8,ru;q=0.6")
                    .get().body().text());

            info.setVersionCode(json.getInt("version_code"));
            info.setVersionName(json.getString("version_name"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    public void notifyIfUpdateAvailable() {
        // The fetch result arrives later on the main thread, so the checks below see only what an
        // earlier fetch stored.
        new FetchUpdateTask(context).execute();
        int versionCode = prefs.getInt("version_code", 0);
        String versionName = prefs.getString("version_name", "");
        // 0 is the default when no newer version has ever been stored.
        if (versionCode == 0)
            return;
        try {
            if (versionCode > context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode) {
                showUpdateNotification(context, versionCode, versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when nothing is stored or the package lookup fails.
     */
    public boolean isUpdateAvailable() {
        int versionCode = prefs.getInt("version_code", 0);
        if (versionCode == 0)
            return false;
        try {
            return versionCode > context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shows nothing unless the code is positive, above the installed code, and updates are
     * enabled. The fixed ID 1 makes a repeat replace the earlier notification. FLAG_CANCEL_CURRENT
     * replaces any earlier pending intent with request code 1. Tapping the notification broadcasts
     * to NotifActionReceiver with that ID as notifID.
     */
    private void showUpdateNotification(Context context, int versionCode, String versionName) {
        if (versionCode > 0) {
            try {
                int currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                if (versionCode > currentVersionCode && updateEnabled) {
                    Intent intent = new Intent(context, NotifActionReceiver.class);
                    int notifID = 1;
                    intent.putExtra("notifID", notifID);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                            .setContentTitle("App Update")
                            .setAutoCancel(true)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText("Most recent version: (" + versionName + ") is now available."))
                            .setContentIntent(pendingIntent)
                            .setContentText("Most recent version: (" + versionName + ") is now available.");
                    NotificationManager manager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
                    manager.notify(notifID, builder.build());
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public void setUpdateEnabled(boolean enabled) {
        this.updateEnabled = enabled;
    }
}
