/*
 * Shows a checking dialog, waits 2.5 seconds, then tells the user whether a supported clone app
 * and its status folder were found. startCheck is the only entry point. The delayed task runs on
 * the Handler of the thread that called it, so that thread needs a looper. On a match, a
 * non-cancelable dialog offers Purchase, which goes to the listener given through setListener, and
 * Cancel. Otherwise a not-found dialog with Cancel appears.
 */
package com.download.story.status.statussaver.utils;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.download.story.status.statussaver.R;

import java.io.File;

public class ParallelSpaceChecker {
    /**
     * Optional; while it is null, the Purchase button triggers nothing from this class.
     */
    private PurchaseListener listener;
    private AppCompatActivity activity;

    /**
     * Called with the dialog whose Purchase button was pressed.
     */
    public interface PurchaseListener {
        void onPurchase(DialogInterface dialog);
    }

    public ParallelSpaceChecker(AppCompatActivity activity) {
        this.activity = activity;
    }

    @SuppressLint("InflateParams")
    private void showParallelCheckDialog() {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setView(layoutInflater.inflate(R.layout.ps_check, null));
        final AlertDialog dialog = alertDialog.create();
        dialog.show();
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // A screen closed during the wait took its dialogs with it, so nothing more shows.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // The checking dialog may already have been closed by the user, hence the
                // isShowing test.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                String intlPath = Environment.getExternalStorageDirectory().getAbsolutePath() + StatusPaths.parallelIntlStatusPath;
                File parallelIntlPath = new File(intlPath);
                String litePath = Environment.getExternalStorageDirectory().getAbsolutePath() + StatusPaths.parallelLiteStatusPath;
                File parallelLitePath = new File(litePath);
                // Either pairing is enough: the package checked by isPsInstalled with the intl
                // folder, or the package checked by isPsLiteInstalled with the lite folder. A
                // package without its folder, or a folder without its package, counts as not
                // found.
                if ((isPsInstalled() && parallelIntlPath.exists() && parallelIntlPath.isDirectory())
                        || (isPsLiteInstalled() && parallelLitePath.exists() && parallelLitePath.isDirectory())) {

                    LayoutInflater layoutInflater = LayoutInflater.from(activity);
                    AlertDialog.Builder psAlertDialog = new AlertDialog.Builder(activity);
                    psAlertDialog.setCancelable(false);
                    psAlertDialog.setView(layoutInflater.inflate(R.layout.buy_ps, null));
                    psAlertDialog.setPositiveButton("Purchase", new PurchaseClickListener());
                    psAlertDialog.setNegativeButton("Cancel", new CancelClickListener());
                    final AlertDialog purchaseDialog = psAlertDialog.create();
                    purchaseDialog.show();
                } else {
                    LayoutInflater layoutInflater = LayoutInflater.from(activity);
                    // Reuses the first builder with a new view and a Cancel button that has no
                    // listener, creating a second dialog; the first was already dismissed above.
                    alertDialog.setView(layoutInflater.inflate(R.layout.ps_not_found, null));
                    alertDialog.setNegativeButton("Cancel", null);
                    AlertDialog notFoundDialog = alertDialog.create();
                    notFoundDialog.show();
                }
            }

            class PurchaseClickListener implements DialogInterface.OnClickListener {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onPurchase(dialog);
                    }
                }
            }

            class CancelClickListener implements DialogInterface.OnClickListener {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }
        };
        // The result appears 2500 ms after the checking dialog was shown.
        handler.postDelayed(runnable, 2500);
    }

    private boolean isPsInstalled() {
        return isPackageInstalled("com.ba.student.main", activity.getPackageManager());
    }

    private boolean isPsLiteInstalled() {
        return isPackageInstalled("com.lbe.parallel.intl", activity.getPackageManager());
    }

    /**
     * The not-found exception is the false path; flags of 0 ask for no extra package details.
     */
    private boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void startCheck() {
        showParallelCheckDialog();
    }

    public void setListener(PurchaseListener listener) {
        this.listener = listener;
    }
}
