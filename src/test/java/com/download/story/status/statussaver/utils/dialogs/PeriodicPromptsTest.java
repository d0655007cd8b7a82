/*
 * Tests RateDialog and AppSuggestionDialog. trigger() counts calls and shows a dialog on every
 * threshold-th call once the interval in days has passed since the "date" stored in that dialog's
 * own preferences file: "rateThreshold" or "suggestionsThreshold". It stops after "Never" or after
 * the neverSuggest flag is set. promptsOnLastOf spots a new dialog by comparing ShadowDialog's
 * latest dialog before and after each call. The second test follows Rate into the rating form,
 * where 3 stars open the market page and 2 stars lead to a feedback mail.
 */
package com.download.story.status.statussaver.utils.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.download.story.status.statussaver.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/** RateDialog and AppSuggestionDialog: when trigger() prompts, and where the rating form leads. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicPromptsTest {

    private final AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    private void storeDate(String prefsFile, long hoursAgo) {
        host.getSharedPreferences(prefsFile, 0).edit()
                .putLong("date", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hoursAgo)).commit();
    }

    /** Calls trigger() n times; true when the last call, and only it, showed a new dialog. */
    private static boolean promptsOnLastOf(int n, Runnable trigger) {
        for (int i = 1; i <= n; i++) {
            Dialog before = ShadowDialog.getLatestDialog();
            trigger.run();
            // Stops at the first call that shows a dialog and reports whether that was call n; a
            // run with no dialog gives false.
            if (ShadowDialog.getLatestDialog() != before) {
                return i == n;
            }
        }
        return false;
    }

    @Test
    public void triggerPromptsEachThresholdCallOnceIntervalPassedUntilNever() {
        RateDialog rate = new RateDialog(host);
        rate.setThreshold(3);
        rate.setIntervalDays(2);
        AppSuggestionDialog suggest = new AppSuggestionDialog(host);
        suggest.setThreshold(2);
        suggest.setIntervalDays(1);

        // 47 h is short of 2 days (48 h) and 23 h of 1 day, so a full round of calls shows
        // nothing.
        storeDate("rateThreshold", 47);
        storeDate("suggestionsThreshold", 23);
        assertFalse("interval not yet over", promptsOnLastOf(3, rate::trigger));
        assertFalse("interval not yet over", promptsOnLastOf(2, suggest::trigger));

        // 49 h and 25 h pass the intervals, so the third rate call and the second suggestion call
        // prompt.
        storeDate("rateThreshold", 49);
        storeDate("suggestionsThreshold", 25);
        assertTrue(promptsOnLastOf(3, rate::trigger));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // A second round of three calls prompts again.
        assertTrue(promptsOnLastOf(3, rate::trigger));
        assertTrue(promptsOnLastOf(2, suggest::trigger));
        AlertDialog suggestion = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Show Now", suggestion.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", suggestion.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertTrue(promptsOnLastOf(2, suggest::trigger));

        assertEquals("Never", prompt.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // "Never" on the rate prompt stops the rate dialog; for the suggestion dialog the test
        // sets neverSuggest directly.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.getSharedPreferences("suggestionsThreshold", 0).edit().putBoolean("neverSuggest", true).commit();
        // Six and four calls are two full rounds each, and still nothing is shown.
        assertFalse(promptsOnLastOf(6, rate::trigger));
        assertFalse(promptsOnLastOf(4, suggest::trigger));
    }

    @Test
    public void rateLeadsToTheRatingFormThenMarketOrFeedbackMail() {
        // show() opens the prompt directly, without the trigger() count.
        new RateDialog(host).show();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Rate", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // "Rate" opens a separate rating form, checked below as a new, showing dialog.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog form = ShadowDialog.getLatestDialog();
        assertNotSame(prompt, form);
        assertTrue(form.isShowing());

        ((RatingBar) form.findViewById(R.id.ratingBar)).setRating(3f);
        // Setting 3 stars on the form's RatingBar started this market intent.
        Intent market = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + host.getPackageName(), market.getDataString());

        ((RatingBar) form.findViewById(R.id.ratingBar)).setRating(2f);
        // 2 stars instead hide the rating section and show the feedback section.
        assertEquals(View.GONE, form.findViewById(R.id.rating).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.dialog).getVisibility());
        ((TextView) form.findViewById(R.id.edit_text)).setText("too slow");
        form.findViewById(R.id.txt_submit).performClick();
        // Submit wraps an ACTION_SEND mail in a chooser. The text ends with a line of "=" followed
        // by the typed feedback, and the form closes without opening another dialog.
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("==============================\ntoo slow"));
        assertFalse(form.isShowing());
        assertSame(form, ShadowDialog.getLatestDialog());
    }
}
