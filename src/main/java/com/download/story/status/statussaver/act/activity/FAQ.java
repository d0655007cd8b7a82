/*
 * Shows a help screen of cards, six of which open a dialog with a short answer when tapped; the
 * not-working card also offers a Send Log button. Sending a log runs emailLog, which shows a
 * progress dialog while a background task lists five fixed status folders under external storage.
 * The task encrypts each normalized path with SimpleCipher, drops duplicate entries and overwrites
 * log.txt in the external cache directory. Two seconds after the task ends, the dialog closes and
 * a chooser opens with an email intent that attaches the log, through FileProvider on newer
 * releases or a plain file URI on older ones.
 */
package com.download.story.status.statussaver.act.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import com.download.story.status.statussaver.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.io.FilenameUtils;

import crypto.SimpleCipher;

/**
 * The help listeners are inner classes so that they can pass FAQ.this, the activity's Context, to
 * their dialog builders.
 */
public class FAQ extends AppCompatActivity {

    /**
     * Bound in onCreate to card0 through card6 in that order; each is null until then.
     */
    CardView cardPullRefresh, cardGallerySlow, cardSaveLocation, cardNotWorking, cardDelete, cardMultiSelect, cardOther;

    /**
     * Must be called on the main thread: it inflates a view, builds a dialog and calls
     * AsyncTask.execute, which the framework requires to run on the UI thread. The progress dialog
     * opens in onPreExecute and closes in the delayed runnable, so it stays up for the whole
     * listing plus two seconds.
     */
    @SuppressLint({"SetTextI18n", "StaticFieldLeak", "InflateParams"})
    public void emailLog() {
        // Inflated with no parent because the AlertDialog supplies the window that hosts the view.
        View dialogView = getLayoutInflater().inflate(R.layout.ps_check, null);
        ((TextView)dialogView.findViewById(R.id.text)).setText("Please wait a Moment...");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);
        final AlertDialog progressDialog = dialogBuilder.create();

        // A fixed name in the app's external cache, so every call writes the same file and
        // replaces whatever the previous call left in it.
        final File logFile = new File(getExternalCacheDir().getAbsoluteFile(), "log.txt");

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            // Runs on the main thread after doInBackground returns; the Handler created here binds
            // to the main looper, so the email runnable also runs on the main thread, 2000 ms
            // later.
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                //noinspection Convert2Lambda
                new Handler().postDelayed(new AsyncTaskEmailRunnable(), 2000);
            }

            // Runs on the main thread before the background work starts, so the dialog is visible
            // before any folder is listed.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.show();
            }

            // Runs off the main thread and touches only files and the cipher. It always returns
            // null and reports failures only as stack traces, so onPostExecute still fires and the
            // email still opens when the log is empty or partial.
            @Override
            protected Void doInBackground(Void... voids) {

                // Collects encrypted paths from all five folders before anything is written to the
                // log.
                ArrayList<String> fileNames = new ArrayList<>();

                // An IOException while creating the file is printed and the method continues to
                // the FileWriter, which creates the file if needed. Without an append flag it
                // truncates the file, so the log holds only this run's listing.
                if(!logFile.exists()) {
                    try {
                        //noinspection unused
                        boolean isLogCreated = logFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The writer is closed on leaving the try, even when an append or flush throws.
                try (FileWriter logWriter = new FileWriter(logFile)) {

                    // Each folder path is built from the external storage root; listFiles returns
                    // null when a folder is missing, is not a directory or cannot be read, and the
                    // null checks below treat that as contributing no entries.
                    String statusDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp"+ "/Media/.Statuses/";
                    File[] statusFiles = new File(statusDirectory).listFiles();

                    String statusDirectoryBusiness = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business" + "/Media/.Statuses/";
                    File[] statusFilesBusiness = new File(statusDirectoryBusiness).listFiles();

                    String statusDirectoryGb = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GBWhatsApp"+ "/Media/.Statuses/";
                    File[] statusFilesGb = new File(statusDirectoryGb).listFiles();

                    String statusDirectoryPs = Environment.getExternalStorageDirectory().getAbsolutePath() + "/parallel_intl"+ "/0/WhatsApp/Media/.Statuses";
                    File[] statusFilesPs = new File(statusDirectoryPs).listFiles();

                    String statusDirectoryPsLite = Environment.getExternalStorageDirectory().getAbsolutePath() + "/parallel_lite"+ "/0/WhatsApp/Media/.Statuses";
                    File[] statusFilesPsLite = new File(statusDirectoryPsLite).listFiles();

                    // File names are written encrypted; a name that fails to encrypt is skipped
                    if(statusFiles != null) {
                        // Each entry is the absolute path passed through FilenameUtils.normalize
                        // before encryption, so a path such as root/x/./y becomes root/x/y, and
                        // equal locations give equal input to the cipher.
                        for(File file : statusFiles) {
                            String filePath = file.getAbsolutePath();
                            try {
                                fileNames.add(SimpleCipher.encrypt("YOUR_LOG_KEY", FilenameUtils.normalize(filePath)));
                            } catch (GeneralSecurityException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Same handling for the business folder; its entries follow the first folder's
                    // entries in fileNames.
                    if(statusFilesBusiness != null) {
                        for(File file : statusFilesBusiness) {
                            String filePath = file.getAbsolutePath();
                            try {
                                fileNames.add(SimpleCipher.encrypt("YOUR_LOG_KEY", FilenameUtils.normalize(filePath)));
                            } catch (GeneralSecurityException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Same handling for the third folder; a null listing adds nothing and the loop
                    // is skipped.
                    if(statusFilesGb != null) {
                        for(File file : statusFilesGb) {
                            String filePath = file.getAbsolutePath();
                            try {
                                fileNames.add(SimpleCipher.encrypt("YOUR_LOG_KEY", FilenameUtils.normalize(filePath)));
                            } catch (GeneralSecurityException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // This path and the next have no trailing slash, which File handles the same
                    // way as the paths above that have one.
                    if(statusFilesPs != null) {
                        for (File file : statusFilesPs) {
                            String filePath = file.getAbsolutePath();
                            try {
                                fileNames.add(SimpleCipher.encrypt("YOUR_LOG_KEY", FilenameUtils.normalize(filePath)));
                            } catch (GeneralSecurityException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Last folder; once this loop ends, fileNames holds every encrypted path that
                    // the cipher accepted.
                    if(statusFilesPsLite != null) {
                        for (File file : statusFilesPsLite) {
                            String filePath = file.getAbsolutePath();
                            try {
                                fileNames.add(SimpleCipher.encrypt("YOUR_LOG_KEY", FilenameUtils.normalize(filePath)));
                            } catch (GeneralSecurityException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // When no folder yields an entry, nothing is appended, but log.txt has already
                    // been truncated, so an empty file is attached.
                    if(fileNames.size() != 0) {

                        // Passing the list through a HashSet keeps one copy of each equal string:
                        // [a, b, a] becomes two entries, written in the set's iteration order
                        // rather than folder order.
                        HashSet<String> noDuplicates = new HashSet<>(fileNames);
                        fileNames.clear();
                        fileNames.addAll(noDuplicates);

                        // Each entry ends with a newline, giving one encrypted path per line.
                        for(String entry : fileNames) logWriter.append(entry + "\n");
                    }

                    logWriter.flush();
                } catch (IOException e) {
                    // An IOException from opening, appending or flushing stops the listing early;
                    // lines already appended may remain, and the method still returns normally.
                    e.printStackTrace();
                }
                return null;
            }

            // Declared inside the anonymous task, so it reads the task's captured progressDialog
            // and logFile and calls FAQ's Context methods through FAQ.this.
            @SuppressWarnings("unused")
            class AsyncTaskEmailRunnable implements Runnable {

                @Override
                public void run() {
                    // The isShowing check skips dismiss when the dialog has already closed, for
                    // example if the user cancelled it during the wait.
                    if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    Uri logUri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? FileProvider.getUriForFile(FAQ.this, getPackageName() + ".provider", logFile) : Uri.fromFile(logFile);

                    String[] recipients = {"support@app.example"};
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    // setDataAndType sets both values together; setData alone would clear the
                    // type. The message/rfc822 type limits the chooser to apps that accept mail.
                    emailIntent.setDataAndType(Uri.parse("mailto:"), "message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Status Saver (Issue)");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                    emailIntent.putExtra(Intent.EXTRA_STREAM, logUri);
                    // createChooser shows the picker on every send instead of reusing a remembered
                    // default app.
                    startActivity(Intent.createChooser(emailIntent, "Select a Mail client"));
                }
            }
        };
        // The default AsyncTask executor runs tasks one after another on a single background
        // thread, so a second call waits for the first to finish.
        task.execute();
    }

    /**
     * The action bar calls are valid only after setSupportActionBar installs the toolbar; the up
     * arrow they enable is handled in onOptionsItemSelected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.faq_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Ids map in order: card0 pull to refresh, card1 slow gallery, card2 save location, card3
        // not working, card4 delete, card5 multi-select, card6 other.
        cardPullRefresh = findViewById(R.id.card0);
        cardGallerySlow = findViewById(R.id.card1);
        cardSaveLocation = findViewById(R.id.card2);
        cardNotWorking = findViewById(R.id.card3);
        cardDelete = findViewById(R.id.card4);
        cardMultiSelect = findViewById(R.id.card5);
        cardOther = findViewById(R.id.card6);

        // Each listener builds its dialog at tap time, so repeated taps create fresh dialogs, and
        // the order of these calls has no effect.
        cardPullRefresh.setOnClickListener(new PullRefreshHelpListener());
        cardGallerySlow.setOnClickListener(new GallerySlowHelpListener());
        cardSaveLocation.setOnClickListener(new SaveLocationHelpListener());
        cardDelete.setOnClickListener(new DeleteHelpListener());
        cardMultiSelect.setOnClickListener(new MultiSelectHelpListener());
        cardNotWorking.setOnClickListener(new NotWorkingHelpListener());

    }

    /**
     * The home (up) item finishes the activity; every item returns true, so the framework's
     * default handling never runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
    /**
     * The only help dialog with two buttons; its positive button starts the log flow, and the
     * negative one has a null listener, which just closes the dialog.
     */
    class NotWorkingHelpListener implements View.OnClickListener {

        /**
         * emailLog shows its own progress dialog, so this dialog is dismissed right after emailLog
         * has started the background task, which keeps running.
         */
        class SendLogListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                FAQ.this.emailLog();
                dialog.dismiss();
            }
        }

        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FAQ.this);
            AlertDialog dialog = builder
                    .setMessage("This may happen if you haven't seen a Status especially for Video Statuses.\nFirst, See the Status then open Status Saver App & do a Refresh. \nYou will see All the Statuses :) \n\nNote: You need to See Video Status Completely, then only you can see that Video in Status Saver.\n\nStill Not Working? \nTap the 'Send Log' Button & we'll try to fix the issue...")
                    .setPositiveButton("Send Log" ,new SendLogListener())
                    .setNegativeButton("Okay!", null)
                    .create();
            dialog.show();
        }
    }

    /**
     * Builds a one-button dialog on each tap with FAQ.this as its context; the inner class's own
     * this would not be a Context.
     */
    class MultiSelectHelpListener implements View.OnClickListener {

        class MultiSelectDismissListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }

        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FAQ.this);
            AlertDialog dialog = builder
                    .setMessage("Just Long Click on a Status to Activate the Multi Choice Mode... \nAfter Selection, Choose Delete or Save from the Toolbar Menu :)")
                    .setPositiveButton("Okay!", new MultiSelectDismissListener())
                    .create();
            dialog.show();
        }
    }

    /**
     * Same one-button pattern; the text points the user to multi-selection followed by the
     * toolbar's delete action.
     */
    class DeleteHelpListener implements View.OnClickListener {

        class DeleteDismissListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }

        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FAQ.this);
            AlertDialog dialog = builder
                    .setMessage("Select any Status in Status Saver App via Multi - Selection, Select Delete Icon from the Toolbar & Confirm! :)")
                    .setPositiveButton("Okay!", new DeleteDismissListener())
                    .create();
            dialog.show();
        }
    }

    /**
     * Unlike the other help listeners, this one uses the AppCompat AlertDialog builder, so its
     * dialog follows the activity's AppCompat theme rather than the platform dialog style.
     */
    class SaveLocationHelpListener implements View.OnClickListener {

        class SaveLocationDismissListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }

        @Override
        public void onClick(View v) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(FAQ.this);
            androidx.appcompat.app.AlertDialog dialog = builder
                    .setMessage("Your Saved Statuses can be found in the 'Story Saver' folder in Internal Storage :)")
                    .setPositiveButton("Okay!", new SaveLocationDismissListener())
                    .create();
            dialog.show();
        }
    }

    /**
     * One-button dialog built on each tap; tapping Okay! only dismisses it and changes nothing
     * else.
     */
    class GallerySlowHelpListener implements View.OnClickListener {

        class GalleryDismissListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }

        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FAQ.this);
            AlertDialog dialog = builder
                    .setMessage("Sometimes, The Android Gallery is Slow to Load the Saved Images & Videos... \nDon't Worry, Your Statuses are Saved but may take some time to show up in Gallery :)")
                    .setPositiveButton("Okay!", new GalleryDismissListener())
                    .create();
            dialog.show();
        }
    }

    /**
     * One-button dialog built on each tap; its listener only dismisses the dialog, like the other
     * single-button help listeners.
     */
    class PullRefreshHelpListener implements View.OnClickListener {

        class PullRefreshDismissListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }

        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FAQ.this);
            AlertDialog dialog = builder
                    .setMessage("Just Pull the Screen to Refresh :)")
                    .setPositiveButton("Okay!", new PullRefreshDismissListener())
                    .create();
            dialog.show();
        }
    }
}
