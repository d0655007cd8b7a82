/*
 * Decides, each time trigger is called, whether to show a dialog whose Show Now button opens this
 * app's store page. Its state lives in the "suggestionsThreshold" preferences: a call counter that
 * wraps at the threshold, a start date seeded from the install time, and a neverSuggest flag. The
 * dialog appears only on the call where the counter reaches the threshold, the flag is false and
 * intervalDays have passed since the start date. Both settings default to zero, which makes every
 * call eligible, so set them before calling trigger.
 */
package com.download.story.status.statussaver.utils.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.download.story.status.statussaver.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AppSuggestionDialog {

    private Context context;
    /**
     * Holds one less than the value given to setThreshold, so it can be compared directly with the
     * zero-based counter kept in preferences.
     */
    private int threshold = 0;
    private int intervalDays = 0;
    private SharedPreferences prefs;


    public AppSuggestionDialog(Context context) {
        this.context = context;
    }

    private void showDialog() {

        LayoutInflater inflater = LayoutInflater.from(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog cannot be closed by back or outside taps, so it goes away only through one of
        // its two buttons.
        builder.setCancelable(false);

        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.suggestion_dialog, null);
        builder.setView(view);

        builder.setPositiveButton("Show Now", new ShowNowListener());
        builder.setNegativeButton("Later", new DismissListener());
        builder.create().show();
    }


    private void checkSuggestion() {

        prefs = context.getSharedPreferences("suggestionsThreshold", Context.MODE_PRIVATE);

        int count = prefs.getInt("count", 0);
        boolean neverSuggest = prefs.getBoolean("neverSuggest", false);
        long storedDate = prefs.getLong("date", 0);
        // A stored zero means no start date yet, so the first call seeds it with the app's install
        // time, or keeps the current time created just above if the package lookup fails.
        if (storedDate == 0) {
            Date date = new Date();
            try {
                date = new Date(this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).firstInstallTime);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            prefs.edit().putLong("date", date.getTime()).apply();
        }

        // The counter cycles from 0 up to threshold and back to 0: with setThreshold(3) the stored
        // value is 2, calls write 1, 2, 0, and the third call, which read 2, is the one that may
        // show the dialog.
        if (count == threshold) {
            prefs.edit().putInt("count", 0).apply();
        } else {
            prefs.edit().putInt("count", count + 1).apply();
        }

        Date startDate = new Date(prefs.getLong("date", 0));
        long intervalMillis = TimeUnit.DAYS.toMillis(intervalDays);

        if (count == threshold) {
            if (!neverSuggest) {

                long now = new Date().getTime();
                // Example: with intervalDays 7 and an install at noon on day 0, the dialog can
                // first appear at noon on day 7.
                if (startDate.getTime() + intervalMillis <= now) showDialog();
            }
        }
    }


    public void setIntervalDays(int intervalDays) {
        this.intervalDays = intervalDays;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold - 1;
    }

    public void trigger() {
        checkSuggestion();
    }


    class DismissListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {

            dialog.dismiss();
        }
    }

    /**
     * Tries the store app's market link first, then the same page as a web address, and shows a
     * toast if neither has a handler; the dialog is dismissed in every case.
     */
    class ShowNowListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            try {
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                try {
                    Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW,
                            uri);
                    context.startActivity(goToMarket);

                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(context, "Play Store not found", Toast.LENGTH_SHORT).show();
                }
            }
            dialog.dismiss();
        }
    }
}
