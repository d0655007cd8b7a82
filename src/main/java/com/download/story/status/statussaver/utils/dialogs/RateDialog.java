/*
 * Decides, each time trigger is called, whether to ask the user to rate the app, then turns a star
 * rating into either a store visit or a feedback email. It keeps a call counter, a start date and
 * an interval check under the "rateThreshold" preferences, plus a neverRate flag that the Never
 * button sets. The first dialog's Rate button opens a second form: ratings of three stars or more
 * open the store page, while lower ones swap the stars for a text field whose Submit sends the
 * text by email with device info. show and showRatingForm are public and run without any of these
 * checks when called directly.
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
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.download.story.status.statussaver.R;
import com.download.story.status.statussaver.utils.DeviceInfoUtils;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class RateDialog {

    private Context context;
    private int threshold = 0;
    private int intervalDays = 0;
    private SharedPreferences prefs;
    private AlertDialog.Builder builder;


    public RateDialog(Context context) {
        this.context = context;
    }


    private void checkRating() {

        prefs = context.getSharedPreferences("rateThreshold", Context.MODE_PRIVATE);

        int count = prefs.getInt("count", 0);
        boolean neverRate = prefs.getBoolean("neverRate", false);
        long storedDate = prefs.getLong("date", 0);
        // With no stored date, the first call seeds it from the install time, or from the current
        // time if the package lookup fails.
        if (storedDate == 0) {
            Date date = new Date();
            try {
                date = new Date(this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).firstInstallTime);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            prefs.edit().putLong("date", date.getTime()).apply();
        }

        // The counter wraps to 0 when it reaches threshold; the dialog may show only on that call,
        // judged by the count read before this write.
        if (count == threshold) {
            prefs.edit().putInt("count", 0).apply();
        } else {
            prefs.edit().putInt("count", count + 1).apply();
        }

        Date startDate = new Date(prefs.getLong("date", 0));
        long intervalMillis = TimeUnit.DAYS.toMillis(intervalDays);

        if (count == threshold) {
            if (!neverRate) {

                long now = new Date().getTime();
                // Shown only when at least intervalDays have passed since the stored date; with
                // intervalDays 0 the date test passes for any start date not in the future.
                if (startDate.getTime() + intervalMillis <= now) show();
            }
        }
    }

    /**
     * Opens this app's page through the market link only, with no web fallback; if no handler
     * exists, a toast is shown instead.
     */
    private void openMarket() {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

    public void show() {

        LayoutInflater inflater = LayoutInflater.from(context);
        builder = new AlertDialog.Builder(context);
        // Not cancelable, so the user has to pick Rate, Later or Never to close it.
        builder.setCancelable(false);

        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.rate_dialog, null);
        builder.setView(view);

        builder.setPositiveButton("Rate", (dialog, which) -> {
            showRatingForm();

        });
        builder.setNegativeButton("Later", (dialog, which) -> dialog.dismiss());

        builder.setNeutralButton("Never", new NeverRateListener());
        builder.create().show();
    }

    class NeverRateListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {

            // Reloads prefs because show can run without checkRating having set the field first,
            // which would leave it null here.
            prefs = context.getSharedPreferences("rateThreshold", Context.MODE_PRIVATE);
            prefs.edit().putBoolean("neverRate", true).apply();
            dialog.dismiss();
        }
    }

    public void showRatingForm() {


        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(context).inflate(R.layout.rate_dialoge, null);


        AlertDialog alert = new AlertDialog.Builder(context)
                .setView(view)
                .create();

        RatingBar ratingBar = view.findViewById(R.id.ratingBar);
        TextView submitText = view.findViewById(R.id.txt_submit);
        TextView cancelText = view.findViewById(R.id.txt_cancel);
        final RelativeLayout ratingLayout = view.findViewById(R.id.rating);
        final RelativeLayout dialogLayout = view.findViewById(R.id.dialog);
        final TextInputEditText editText = view.findViewById(R.id.edit_text);


        submitText.setOnClickListener(v -> {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("message/rfc822");
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            email.putExtra(Intent.EXTRA_SUBJECT, "Status Saver FeedBack");
            // The body is the device info string followed directly by the typed text, with no
            // separator added here.
            email.putExtra(Intent.EXTRA_TEXT, DeviceInfoUtils.buildDeviceInfo(context) + editText.getText().toString());
            context.startActivity(Intent.createChooser(email, "Send Email"));
            alert.dismiss();
        });

        cancelText.setOnClickListener(v -> alert.dismiss());

        ratingBar.setOnRatingBarChangeListener((ratingBar2, rating, fromUser) -> {

            // Fires on every change of the bar: 3.0 or 4.5 opens the store while this form stays
            // open, and 2.5 hides the rating layout and shows the feedback layout.
            if (rating >= 3F) {
                openMarket();
            } else {
                ratingLayout.setVisibility(View.GONE);
                dialogLayout.setVisibility(View.VISIBLE);
            }
        });
        alert.show();

    }


    public void setIntervalDays(int intervalDays) {
        this.intervalDays = intervalDays;
    }

    public void setThreshold(int threshold) {
        // setThreshold(5) stores 4, so the dialog becomes eligible on every fifth call of trigger.
        this.threshold = threshold - 1;
    }

    public void trigger() {
        checkRating();
    }
}
