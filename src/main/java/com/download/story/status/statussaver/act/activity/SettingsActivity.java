/*
 * Hosts the settings screen: the activity sets up a toolbar with an up arrow and attaches a
 * SettingsFragment, which loads preferences from an XML resource and wires click and change
 * listeners to them. The notification checkbox starts or stops NotificationService and disables
 * the auto-save checkbox while notifications are on, so auto-save can't be switched on at the same
 * time. Auto-save starts or stops the same service. Clearing the cache empties Glide's memory
 * cache on the main thread, then deletes the app cache directory and Glide's disk cache in a
 * background task, and shows a toast when done.
 */
package com.download.story.status.statussaver.act.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.bumptech.glide.Glide;
import com.download.story.status.statussaver.R;
import com.download.story.status.statussaver.services.NotificationService;
import com.download.story.status.statussaver.utils.AppUtils;

import java.io.File;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Used as the log tag, so the onPause entry is logged under an empty tag.
     */
    static final String EMPTY_TAG = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment is only added when the container is empty; after a configuration change the
        // fragment manager restores the previous one, and adding again would stack a second copy.
        if (getSupportFragmentManager().findFragmentById(R.id.content_wrapper) == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_wrapper, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, but only the home (up) button does anything: it
        // closes this screen.
        if (item.getItemId() != android.R.id.home) {
            return true;
        }
        finish();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(EMPTY_TAG, "SettingsActivity: onPause() Called");
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        // Deletes the children of the given directory, emptying subdirectories first; stops at the
        // first file that can't be deleted.
        private boolean deleteCacheFiles(File file) {
            if (file != null && file.isDirectory()) {
                File[] files = file.listFiles();
                if (files == null) {
                    return false;
                }
                for (File child : files) {
                    // A child directory is emptied first, since only an empty one can be deleted.
                    if (child.isDirectory()) {
                        deleteCacheFiles(child);
                    }
                    boolean isDeleted = child.delete();
                    Log.i("Cache File:", child.getAbsolutePath());
                    if (!isDeleted) {
                        return false;
                    }
                }
            }
            return false;
        }

        @SuppressLint({"StaticFieldLeak"})
        private void clearCache(final Context context) {
            // AsyncTask runs onPreExecute on the main thread, doInBackground on a worker thread,
            // then onPostExecute back on the main thread. Glide needs clearMemory on the main
            // thread and clearDiskCache off it, which is why the two calls are split this way.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... param) {
                    // The boolean result is ignored, so the toast appears whether or not every
                    // file was deleted.
                    SettingsFragment.this.deleteCacheFiles(context.getCacheDir());
                    Glide.get(context).clearDiskCache();
                    return null;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    Glide.get(context).clearMemory();
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    Toast.makeText(context, "Cache Cleared", Toast.LENGTH_SHORT).show();
                }
            }.execute();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Preferences are loaded here in onCreate rather than in the empty
            // onCreatePreferences; the findPreference lookups below depend on this running first.
            addPreferencesFromResource(R.xml.settings_simplified);
            // Each key must exist in settings_simplified; findPreference returns null for a
            // missing key, and the listener calls below would then throw.
            final Preference mailPref = findPreference("mail");
            final Preference aboutPreference = findPreference("about");
            final Preference prefWhatsNew = findPreference("changelog");
            final Preference clearCache = findPreference("clear_cache");
            final CheckBoxPreference notifPreference = findPreference("notify");
            final CheckBoxPreference autoSavePreference = findPreference("auto_save");
            try {
                // Shows the installed versionName; if the package lookup fails, the summary keeps
                // whatever the XML defines.
                aboutPreference.setSummary("Version: " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            mailPref.setOnPreferenceClickListener(new FaqClickListener());
            prefWhatsNew.setOnPreferenceClickListener(new WhatsNewClickListener());
            // The checkbox toggles itself before this listener runs, so isChecked() here is the
            // new state.
            notifPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Turning notifications on starts the service only if it isn't already
                    // running. With notifications checked, setEnabled(!true) disables auto-save,
                    // so only the second summary branch applies and the user is told why.
                    if (notifPreference.isChecked()) {
                        AppUtils utils = new AppUtils(SettingsFragment.this.getActivity());
                        if (!utils.isServiceRunning(NotificationService.class)) {
                            ContextCompat.startForegroundService(SettingsFragment.this.getActivity(), new Intent(SettingsFragment.this.getActivity(), NotificationService.class));
                        }
                        notifPreference.setChecked(true);
                        autoSavePreference.setEnabled(!notifPreference.isChecked());
                        autoSavePreference.setChecked(false);
                        if (autoSavePreference.isEnabled()) {
                            autoSavePreference.setSummary("Automatically Save New Statuses when available");
                        }
                        if (!autoSavePreference.isEnabled()) {
                            autoSavePreference.setSummary("Disable 'Notifications' first");
                        }
                    } else {
                        // Turning notifications off stops the service if it is running, and
                        // setEnabled(!false) re-enables auto-save, left unchecked, with its normal
                        // summary.
                        AppUtils utils = new AppUtils(SettingsFragment.this.getActivity());
                        if (utils.isServiceRunning(NotificationService.class)) {
                            SettingsFragment.this.getActivity().stopService(new Intent(SettingsFragment.this.getActivity(), NotificationService.class));
                        }
                        notifPreference.setChecked(false);
                        autoSavePreference.setEnabled(!notifPreference.isChecked());
                        autoSavePreference.setChecked(false);
                        if (autoSavePreference.isEnabled()) {
                            autoSavePreference.setSummary("Automatically Save New Statuses when available");
                        }
                        if (!autoSavePreference.isEnabled()) {
                            autoSavePreference.setSummary("Disable 'Notifications' first");
                        }
                    }
                    // Returning false lets the preference continue its default click handling
                    // after this listener.
                    return false;
                }
            });
            // Auto-save drives the same NotificationService: checking it calls startService (not
            // the foreground variant used above) and unchecking stops it. Returning true accepts
            // the new value so it is stored.
            autoSavePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if ((Boolean) newValue) {
                        SettingsFragment.this.getActivity().startService(new Intent(SettingsFragment.this.getActivity(), NotificationService.class));
                    } else {
                        SettingsFragment.this.getActivity().stopService(new Intent(SettingsFragment.this.getActivity(), NotificationService.class));
                    }
                    return true;
                }
            });
            clearCache.setOnPreferenceClickListener(new ClearCacheClickListener());
            if (!notifPreference.isChecked() && !autoSavePreference.isEnabled() && !autoSavePreference.isChecked()) {
                autoSavePreference.setChecked(false);
            }
            // The enabled state and summary aren't stored the way checked values are, so the
            // notifications-on restriction is reapplied each time the fragment is created.
            if (notifPreference.isChecked()) {
                autoSavePreference.setSummary("Disable 'Notifications' first");
                autoSavePreference.setEnabled(false);
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        /**
         * Opens the FAQ activity; returning true marks the click as handled.
         */
        class FaqClickListener implements Preference.OnPreferenceClickListener {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SettingsFragment.this.startActivity(new Intent(SettingsFragment.this.getActivity(), FAQ.class));
                return true;
            }
        }

        class WhatsNewClickListener implements Preference.OnPreferenceClickListener {
            @Override
            @SuppressLint({"InflateParams"})
            public boolean onPreferenceClick(Preference preference) {
                // The positive button has no listener, so tapping it only dismisses the dialog.
                new AlertDialog.Builder(SettingsFragment.this.getActivity()).setTitle("What's New").setView(SettingsFragment.this.getActivity().getLayoutInflater().inflate(R.layout.dialog_whatsnew, null)).setPositiveButton("Great", null).create().show();
                return true;
            }
        }

        class ClearCacheClickListener implements Preference.OnPreferenceClickListener {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The activity becomes the context for the whole background task, including the
                // final toast.
                clearCache(getActivity());
                return true;
            }
        }
    }
}
