/*
 * Builds a plain-text device report and keeps small integer counters in the "status" preferences
 * file. checkRateDialog reads those counters to decide whether a rating prompt is due. A counter
 * that was never written reads as 0. The decision is left in the static shouldShowRateDialog flag
 * for other code to read.
 */
package com.download.story.status.statussaver.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class DeviceInfoUtils {
    /**
     * Set to true by checkRateDialog and never reset in this class.
     */
    public static boolean shouldShowRateDialog;
    /**
     * In-memory count that restarts at 0 with each process, even though each new value is also
     * written to rate_count.
     */
    public static int rateCount;

    /**
     * Each line ends with a newline, and the network line appears only when the operator name is
     * non-empty. A row of equals signs closes the report. A failed package lookup shows an empty
     * version name and code -1.
     */
    public static String buildDeviceInfo(Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("Device: %s\n", getDeviceName()));
        builder.append(String.format("OS: %s\n", Build.VERSION.RELEASE));
        builder.append(String.format("AppVersion: %1$s / App Version Code: %2$s\n", getAppVersionName(context), getAppVersionCode(context)));
        if (!TextUtils.isEmpty(getNetworkProvider(context))) {
            builder.append(String.format("Network Provider: %1$s\n", getNetworkProvider(context)));
        }
        builder.append(String.format("==============================\n"));
        return builder.toString();
    }

    private static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    private static Integer getAppVersionCode(Context context) {
        int versionCode = -1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private static String getNetworkProvider(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    /**
     * Joins manufacturer and model with a space, falling back to whichever one is non-empty.
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (TextUtils.isEmpty(model)) {
            return manufacturer;
        }
        if (TextUtils.isEmpty(manufacturer)) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public static int getStatusPref(Context context, String prefName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("status", Context.MODE_PRIVATE);
        return sharedPreferences.getInt(prefName, 0);
    }

    /**
     * A null context, no active network, or any exception during the lookup all give false.
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            if (context == null){
                return false;
            }
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
        } catch (Exception ignored) {}
        return false;
    }

    public static void setStatusPref(Context context, String prefName, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("status", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(prefName, value);
        editor.apply();
    }

    /**
     * Each call raises the counter and saves it. It then sets the flag when the counter exceeds
     * total_count while now_count stays below 5 and later_count below 9. With total_count 2,
     * now_count 1 and later_count 0, the third call in a process sets the flag.
     */
    public static void checkRateDialog(Context context) {
        int rate = ++rateCount;
        setStatusPref(context,"rate_count", rate);
        int totalCount = getStatusPref(context,"total_count");
        final int nowCount = getStatusPref(context,"now_count");
        final int laterCount = getStatusPref(context,"later_count");
        if (rate > totalCount) {
            if (nowCount < 5 && laterCount < 9) {
                shouldShowRateDialog = true;
            }
        }
    }
}
