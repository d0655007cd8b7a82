/*
 * Tests ParallelSpaceChecker: it shows a "Checking for Parallel Space..." dialog, then after 2.5 s
 * closes it and shows a result dialog. The tests advance the main looper's clock with idleFor
 * instead of waiting. The result gets a visible Purchase button only when one of the two clone
 * packages is installed and one of the two status folders exists. Pressing Purchase passes the
 * dialog to the listener, which collects it in purchased.
 */
package com.download.story.status.statussaver.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.download.story.status.statussaver.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The check dialog, then a purchase prompt only when a clone app and its status folder are both there. */
@RunWith(RobolectricTestRunner.class)
public class ParallelSpaceCheckerTest {

    private final AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final List<DialogInterface> purchased = new ArrayList<>();

    private static File folder(String path) {
        File dir = new File(Environment.getExternalStorageDirectory(), path);
        // mkdirs returns false when the folder already exists; the result is ignored, so repeat
        // calls are harmless.
        dir.mkdirs();
        return dir;
    }

    /** Runs a check; returns the dialog shown after the 2.5 s wait. */
    private AlertDialog check() {
        ParallelSpaceChecker checker = new ParallelSpaceChecker(host);
        checker.setListener(purchased::add);
        checker.startCheck();
        AlertDialog checking = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Checking for Parallel Space...", ((TextView) checking.findViewById(
                com.download.story.status.statussaver.R.id.text)).getText().toString());
        // Moves the fake clock by 2.5 s so that the delayed result step runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(checking.isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static boolean isPurchasePrompt(AlertDialog dialog) {
        assertTrue(dialog.isShowing());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        Button purchase = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Cancel is expected on every result; only the prompt also has a visible positive button
        // labelled "Purchase".
        return purchase.getVisibility() == View.VISIBLE && "Purchase".equals(purchase.getText().toString());
    }

    @Test
    public void purchasePromptOnlyForAnInstalledCloneWithItsFolder() {
        File intl = folder(StatusPaths.parallelIntlStatusPath);
        File lite = folder(StatusPaths.parallelLiteStatusPath);
        // Folders alone are not enough without an installed package.
        assertFalse("folders but no app", isPurchasePrompt(check()));

        TestSupport.installPackage("com.ba.student.main");
        TestSupport.installPackage("com.lbe.parallel.intl");
        // The folders are empty, so delete() removes them.
        intl.delete();
        lite.delete();
        assertFalse("apps but no folder", isPurchasePrompt(check()));

        // With the packages installed, the lite folder alone gives the prompt.
        folder(StatusPaths.parallelLiteStatusPath);
        assertTrue(isPurchasePrompt(check()));
        lite.delete();
        // The intl folder alone gives it as well.
        folder(StatusPaths.parallelIntlStatusPath);
        AlertDialog prompt = check();
        assertTrue(isPurchasePrompt(prompt));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One click calls the listener once, with the prompt dialog itself.
        assertEquals(1, purchased.size());
        assertSame(prompt, purchased.get(0));
    }

    @Test
    public void noResultDialogOnAScreenClosedDuringTheCheck() {
        new ParallelSpaceChecker(host).startCheck();
        AlertDialog checking = (AlertDialog) ShadowDialog.getLatestDialog();
        // Finishing the host before the 2.5 s pass means no result dialog appears: the latest
        // dialog is still the checking one.
        host.finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertSame(checking, ShadowDialog.getLatestDialog());
    }
}
