/*
 * Tests the settings screen and the FAQ screen. The settings test clicks the notify and auto_save
 * checkboxes while changing which services the ActivityManager reports as running. It checks which
 * start or stop of NotificationService each click records, how the enabled state and summary of
 * auto_save follow notify, cache clearing, and the FAQ entry. The FAQ test writes six status
 * files, opens each card's answer, sends the log, and checks the mailed attachment and the lines
 * of the log file.
 */
package com.download.story.status.statussaver.act.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.download.story.status.statussaver.R;
import com.download.story.status.statussaver.TestSupport;
import com.download.story.status.statussaver.services.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** Settings (service switches, cache, version, FAQ entry) and the FAQ's cards and log mail. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndFaqTest {

    /**
     * The summary auto_save shows while notify is on.
     */
    private static final String WAIT = "Disable 'Notifications' first";
    /**
     * The summary auto_save shows once notify is off.
     */
    private static final String AUTO = "Automatically Save New Statuses when available";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the next recorded start or stop of a service; gives null when none is left.
     */
    private String nextService(boolean started) {
        Intent intent = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void settingsSwitchesDriveTheServiceAndTheRestWork() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.content_wrapper);
        CheckBoxPreference notify = screen.findPreference("notify");
        CheckBoxPreference autoSave = screen.findPreference("auto_save");
        assertEquals("Version: 7.0", screen.findPreference("about").getSummary().toString());
        // notify starts checked, and while it is on, auto_save is disabled.
        assertTrue(notify.isChecked());
        assertFalse("auto-save waits until notifications are off", autoSave.isEnabled());
        assertEquals(WAIT, autoSave.getSummary().toString());

        // Reports the service as running before notify is unchecked; that click then records a
        // stop.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, NotificationService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        String service = NotificationService.class.getName();
        notify.performClick();
        assertFalse(notify.isChecked());
        assertEquals(service, nextService(false));
        assertTrue(autoSave.isEnabled());
        assertEquals(AUTO, autoSave.getSummary().toString());
        // With no service reported running, checking auto_save records a start and unchecking it
        // records a stop.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
        autoSave.performClick();
        assertTrue(autoSave.isChecked());
        assertEquals(service, nextService(true));
        autoSave.performClick();
        assertFalse(autoSave.isChecked());
        assertEquals(service, nextService(false));
        // Turning notify back on starts the service again, and it also unchecks and disables
        // auto_save.
        notify.performClick();
        assertTrue(notify.isChecked());
        assertEquals("the stopped service starts again", service, nextService(true));
        assertFalse(autoSave.isEnabled());
        assertFalse(autoSave.isChecked());
        assertEquals(WAIT, autoSave.getSummary().toString());
        // notify is left off, so the fresh settings screen opened next reads that stored value.
        notify.performClick();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        autoSave = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.content_wrapper)).findPreference("auto_save");
        assertTrue(autoSave.isEnabled());
        assertEquals("opened with notifications off", AUTO, autoSave.getSummary().toString());

        File cached = new File(settings.getCacheDir(), "thumb.bin");
        Files.write(cached.toPath(), new byte[]{1});
        screen.findPreference("clear_cache").performClick();
        // Clearing finishes off the main thread, so up to 20 settle rounds run until its toast
        // appears.
        for (int round = 0; round < 20 && ShadowToast.getTextOfLatestToast() == null; round++) {
            TestSupport.settle();
        }
        assertFalse(cached.exists());
        assertEquals("Cache Cleared", ShadowToast.getTextOfLatestToast());

        // The preference keyed "mail" opens the FAQ screen rather than sending mail.
        screen.findPreference("mail").performClick();
        assertEquals(FAQ.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void faqCardsExplainAndSendLogMailsEncryptedFileList() throws Exception {
        // The first folder appears twice, so six files land in five folders.
        String[] folders = {"/WhatsApp/Media/.Statuses/", "/WhatsApp/Media/.Statuses/", "/WhatsApp Business/Media/.Statuses/",
                "/GBWhatsApp/Media/.Statuses/", "/parallel_intl/0/WhatsApp/Media/.Statuses/",
                "/parallel_lite/0/WhatsApp/Media/.Statuses/"};
        HashSet<String> paths = new HashSet<>();
        for (int i = 0; i < folders.length; i++) {
            // The index in each name keeps the two files in the shared folder apart, so the set
            // holds 6 distinct absolute paths.
            paths.add(TestSupport.storageFile(folders[i] + i + ".jpg", 1000L).getAbsolutePath());
        }
        // FileProvider keeps its resolved roots in a static cache; clearing it makes the roots
        // come from this test's storage directory.
        TestSupport.freshFileProvider();
        FAQ faq = Robolectric.buildActivity(FAQ.class).setup().get();
        int[] cards = {R.id.card0, R.id.card1, R.id.card2, R.id.card3, R.id.card4, R.id.card5};
        String[] answers = {"Pull the Screen", "Gallery is Slow", "'Story Saver' folder", "Send Log",
                "Select Delete Icon", "Long Click"};
        for (int i = 0; i < cards.length; i++) {
            faq.findViewById(cards[i]).performClick();
            Dialog answer = ShadowDialog.getLatestDialog();
            assertTrue(answer.isShowing());
            String text = ((TextView) answer.findViewById(android.R.id.message)).getText().toString();
            assertTrue(answers[i] + " in " + text, text.contains(answers[i]));
        }
        // card6 has no click listener, so clicking it opens nothing.
        assertFalse("card6 opens nothing", faq.findViewById(R.id.card6).hasOnClickListeners());

        faq.findViewById(R.id.card3).performClick();
        // The positive button of the Send Log answer starts building the log in the background.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent chooser = null;
        // Polls for up to 20 settle rounds until the chooser has been started.
        for (int round = 0; round < 20 && chooser == null; round++) {
            TestSupport.settle();
            chooser = shadowOf(faq).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", attached.getScheme());
        // The attachment is a content URI that ends in log.txt, not a file URI.
        assertTrue(attached.getPath().endsWith("/log.txt"));

        List<String> lines = Files.readAllLines(new File(faq.getExternalCacheDir(), "log.txt").toPath());
        // Six status files give six lines.
        assertEquals("one line per status file", paths.size(), lines.size());
        for (String line : lines) {
            assertFalse(line.isEmpty());
            // No line contains a status folder path or equals one of the absolute paths that were
            // written.
            assertFalse("not a plain path: " + line, line.contains("/Statuses") || paths.contains(line));
        }
        // All the lines are distinct, so no two files map to the same line.
        assertEquals(lines.size(), new HashSet<>(lines).size());
        // Sending the log starts only the chooser.
        assertNull(shadowOf(faq).getNextStartedActivity());
    }
}
