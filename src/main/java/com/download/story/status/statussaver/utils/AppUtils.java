/*
 * Groups the app's helpers for status files, ads, installed-package checks, permissions and the
 * first launch after an update. Every instance method reads one static context, set by the most
 * recent constructor call. An instance must therefore be built before use, and a later
 * construction replaces the context for all instances. checkAppVersion compares the installed
 * version code with the stored one, then shows the what's-new dialog and records the newest file
 * times of two status folders. saveStatusToGallery copies a status into the saver folder through
 * copyFile and then asks the media scanner to index it.
 */
package com.download.story.status.statussaver.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.download.story.status.statussaver.R;
import com.download.story.status.statussaver.act.activity.FirstActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AppUtils {
    private static final String prefsName = "myapp";
    private static final String versionNumberKey = "version_number";

    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    public AppUtils(Context context) {
        appContext = context;
    }

    /**
     * Creates any missing parent folders and the target, then streams 1024-byte chunks until read
     * reports end of stream. An existing target is truncated and overwritten. Both streams close
     * even when a read or write throws, and the IOException reaches the caller.
     */
    private void copyFile(File sourceFile, File newFile) throws IOException {
        if (!newFile.getParentFile().exists()) {
            newFile.getParentFile().mkdirs();
        }
        if (!newFile.exists()) {
            newFile.createNewFile();
        }

        try (InputStream in = new FileInputStream(sourceFile); OutputStream out = new FileOutputStream(newFile)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Scans the folder's direct entries and keeps the one with the greatest modification time. On
     * a tie the entry listed first wins, because the comparison is strict. Returns null when the
     * path is not a directory or has no entries. Subfolders count as entries, so callers check
     * isFile on the result.
     */
    public static File getLatestFile(String directoryPath) {

        File directory = new File(directoryPath);
        File[] files = directory.listFiles();
        if (!directory.isDirectory() || directoryPath == null || files.length == 0)
            return null;
        File lastModifiedFile = files[0];
        for (int i = 1; i < files.length; i++) {
            if (lastModifiedFile.lastModified() < files[i].lastModified()) {
                lastModifiedFile = files[i];
            }
        }
        return lastModifiedFile;
    }

    /**
     * Matching is by case-sensitive suffix only, so photo.jpg passes and photo.JPG does not; the
     * file's contents are never read.
     */
    public static boolean isImageFile(File file) {
        if (file.getName().endsWith(".jpg") || file.getName().endsWith(".jpeg") || file.getName().endsWith(".gif")) {
            return true;
        } else if (file.getName().endsWith(".png")) {
            return true;
        }
        return false;
    }

    /**
     * Same suffix rule as isImageFile: clip.mp4 passes and clip.MP4 does not.
     */
    public static boolean isVideoFile(File file) {
        if (file.getName().endsWith(".mp4") || file.getName().endsWith(".avi") || file.getName().endsWith(".mkv")) {
            return true;
        } else if (file.getName().endsWith(".3gp")) {
            return true;
        }
        return false;
    }

    /**
     * Stores the modification time of the newest file under whatsAppBusinessStatusPath, keyed by
     * businessLatestFileKey in a preferences file of that same name. Nothing is written when the
     * folder is missing or empty, or when its newest entry is a folder.
     */
    private void saveBusinessLatestFile() {
        File businessLatestFile = AppUtils.getLatestFile(Environment.getExternalStorageDirectory().getAbsolutePath() + StatusPaths.whatsAppBusinessStatusPath);
        if (businessLatestFile != null && businessLatestFile.isFile()) {
            SharedPreferences prefs = appContext.getSharedPreferences(StatusPaths.businessLatestFileKey, Context.MODE_PRIVATE);
            prefs.edit().putLong(StatusPaths.businessLatestFileKey, businessLatestFile.lastModified()).apply();
        }
    }

    /**
     * Same steps as saveBusinessLatestFile, using gbWhatsAppStatusPath and gbLatestFileKey.
     */
    private void saveGbLatestFile() {
        File gbLatestFile = AppUtils.getLatestFile(Environment.getExternalStorageDirectory().getAbsolutePath() + StatusPaths.gbWhatsAppStatusPath);
        if (gbLatestFile != null && gbLatestFile.isFile()) {
            SharedPreferences prefs = appContext.getSharedPreferences(StatusPaths.gbLatestFileKey, Context.MODE_PRIVATE);
            prefs.edit().putLong(StatusPaths.gbLatestFileKey, gbLatestFile.lastModified()).apply();
        }
    }

    /**
     * A failed version lookup leaves versionNumber at 0, which never exceeds the stored value, so
     * nothing runs. The stored value starts at 0, so a first install with code 5 shows the dialog
     * and stores 5. A later launch with 5 stored does nothing until an update to 6.
     */
    public void checkAppVersion(Context context) {
        int versionNumber = 0;
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        int versionNumberSaved = prefs.getInt(versionNumberKey, 0);
        try {
            versionNumber = context.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (versionNumber > versionNumberSaved) {
            showWhatsNewDialog(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(versionNumberKey, versionNumber);
            editor.apply();
            saveBusinessLatestFile();
            saveGbLatestFile();
        }
    }


    /**
     * Starts the ads SDK and a banner load. The view becomes visible once an ad arrives, which
     * also closes a showing snackbar, and it is hidden when the load fails.
     */
    public void loadBannerAd(final AdView adView, final Snackbar snackbar) {
        MobileAds.initialize(appContext);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                adView.setVisibility(View.GONE);
            }

        });
    }

    /**
     * Returns true only when the package manager knows the package; the not-found exception is the
     * false path and is logged.
     */
    public boolean isWhatsAppBusinessInstalled() {
        PackageManager packageManager = appContext.getPackageManager();
        try {
            packageManager.getPackageInfo("com.whatsapp.w4b", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Package Not Found Exception", e.toString());
            return false;
        }
    }

    /**
     * Same lookup as isWhatsAppBusinessInstalled, for a different package name.
     */
    public boolean isGbWhatsAppInstalled() {
        PackageManager packageManager = appContext.getPackageManager();
        try {
            packageManager.getPackageInfo("com.gbwhatsapp", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Package Not Found Exception", e.toString());
            return false;
        }
    }

    /**
     * Compares fully qualified class names against each running service the system reports,
     * stopping at the first match.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The stored context must be an AppCompatActivity or the cast throws. CLEAR_TOP drops any
     * activities above an existing FirstActivity, and then the current one finishes.
     */
    public void openFirstActivity() {
        Intent intent = new Intent(appContext, FirstActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        appContext.startActivity(intent);
        ((AppCompatActivity) appContext).finish();
    }

    public void saveStatusToGallery(File file) {
        try {
            String statusSaverPath = Environment.getExternalStorageDirectory().getAbsolutePath() + StatusPaths.statusSaverPath;
            File newFile = new File(statusSaverPath + file.getName());
            // Skips the copy when source and destination resolve to the same file, since opening
            // the output would truncate the source before it is read. The scan below still runs in
            // that case.
            if (!newFile.getCanonicalFile().equals(file.getCanonicalFile())) {
                copyFile(file, newFile);
            }
            MediaScannerConnection.scanFile(appContext, new String[]{statusSaverPath + file.getName()}, null, null);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Status Saver", " " + e.getMessage());
        }
    }

    /**
     * Not cancelable, so only the button closes it.
     */
    @SuppressLint("InflateParams")
    private void showWhatsNewDialog(Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("Whats New").setCancelable(false)
                .setView(LayoutInflater.from(context).inflate(R.layout.dialog_whatsnew, null))
                .setPositiveButton("Great!", new DismissClickListener());
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    class DismissClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            dialog.dismiss();
        }

    }

    public void removeAdView(ViewGroup view, AdView adview) {
        view.removeView(adview);
    }

    /**
     * Both read and write must be granted; if either is missing, the result is false.
     */
    public boolean hasStoragePermissions() {
        int readStorage = ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeStorage = ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return readStorage == PackageManager.PERMISSION_GRANTED && writeStorage == PackageManager.PERMISSION_GRANTED;
    }
}
