/*
 * Splash screen that waits for an interstitial ad to load or fail, then lets the user into
 * MainActivity only once the storage write permission is granted. onCreate starts the ad chain in
 * loadInterstitialAd: a Facebook Audience Network placement, one retry with a second placement,
 * then an AdMob interstitial. Every end of that chain, loaded or failed, calls continueToMain.
 * continueToMain and a granted permission result run the same steps: open MainActivity, finish,
 * create the status folders and show whichever interstitial loaded. Request code 111 links
 * requestStoragePermission to onRequestPermissionsResult.
 */
package com.download.story.status.statussaver.act.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.download.story.status.statussaver.R;
import com.download.story.status.statussaver.utils.DeviceInfoUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;

public class FirstActivity  extends AppCompatActivity {

   /**
    * Assigned in loadInterstitialAd before any load callback can reach continueToMain, so it is
    * set by the time showInterstitial reads it.
    */
   public InterstitialAd fbInterstitialAd;
   /**
    * Set only when the AdMob fallback loads and stays null otherwise, in which case
    * showInterstitial shows nothing from this network.
    */
   private com.google.android.gms.ads.interstitial.InterstitialAd adMobInterstitial;

   private String tag = "First Activity";
   /**
    * Chooses the placement in loadInterstitialAd and decides whether an error brings one more
    * Facebook attempt or AdMob. It is set once and never cleared.
    */
   private boolean retried = false;



    /**
     * Builds a new Facebook interstitial on each call, so a retry replaces fbInterstitialAd. Only
     * one retry happens: the first error with a network sets retried and calls this again with the
     * retry placement, and the second error goes to loadAdMobInterstitial.
     */
    private void loadInterstitialAd() {


        if (retried) {
            fbInterstitialAd = new InterstitialAd(this, "YOUR_FB_INTERSTITIAL_RETRY_PLACEMENT_ID");
        } else {
            fbInterstitialAd = new InterstitialAd(this, "YOUR_FB_INTERSTITIAL_PLACEMENT_ID");
        }

        InterstitialAd.InterstitialLoadAdConfig loadAdConfig = fbInterstitialAd
                .buildLoadAdConfig()
                .withAdListener(new InterstitialAdListener() {

                    @Override
                    public void onError(Ad ad, AdError adError) {

                        // With no connection no further ad is tried and the splash moves on at
                        // once. With one, the trace runs like this. On the first error retried is
                        // false, so the first if is skipped and the second sets it and reloads. On
                        // the second error retried is true, so AdMob loads and the second if is
                        // skipped. Setting retried before the first check would start AdMob and
                        // the retry together.
                        if (DeviceInfoUtils.isNetworkConnected(FirstActivity.this)) {

                            if (retried) {
                                loadAdMobInterstitial(); // If already retried attempt loads AdMob Interstitial
                            }
                            if (!retried) {
                                retried = true;
                                loadInterstitialAd();
                            }

                        } else {
                            continueToMain();
                        }
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {

                        // A loaded ad only ends the wait. The ad is shown later, from
                        // continueToMain through showInterstitial.
                        continueToMain();

                    }

                    @Override
                    public void onAdClicked(Ad ad) {

                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {

                    }

                    @Override
                    public void onInterstitialDisplayed(Ad ad) {

                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {

                    }

                })
                .build();

        // Loading is asynchronous, and the splash stays up until one of the listener callbacks
        // calls continueToMain.
        fbInterstitialAd.loadAd(loadAdConfig);
    }


    /**
     * Both branches make the same request with code 111. When the system says a rationale should
     * be shown, a short explanatory toast is added.
     */
    private void requestStoragePermission() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);

            Toast.makeText(this,
                    "Permission needed to save status images and videos",
                    Toast.LENGTH_SHORT).show();

        } else {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
        }
    }


    /**
     * Prefers the Facebook ad when it has loaded, otherwise the AdMob ad if one was stored. With
     * neither, nothing is shown.
     */
    private void showInterstitial() {

        if (fbInterstitialAd.isAdLoaded()) {

            // show FB interstitial
            fbInterstitialAd.show();

        } else {
            if (adMobInterstitial != null)
                adMobInterstitial.show(this);
        }
    }

    /**
     * Called by every ad callback that ends the splash wait. If the permission is missing it is
     * requested, and the answer arrives in onRequestPermissionsResult, whose granted branch
     * repeats the steps below.
     */
    public void continueToMain() {
        // The user may have left the splash screen with back while the ad was loading.
        if (isFinishing()) {
            return;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Asks for permission
            requestStoragePermission();
        } else {
            // Same order as the granted branch of onRequestPermissionsResult, so a change to one
            // should be made to both.
            startActivity(new Intent(FirstActivity.this, MainActivity.class));
            finish();
            createStatusFolders();
            showInterstitial();
        }

    }

    /**
     * Last step of the ad chain. Success stores the ad for showInterstitial, and success or
     * failure both call continueToMain, so either outcome ends the wait.
     */
    public void loadAdMobInterstitial() {

        AdRequest adRequest = new AdRequest.Builder().build();

        com.google.android.gms.ads.interstitial.InterstitialAd.load(this,
                "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID", adRequest,
                new InterstitialAdLoadCallback() {

                    @Override
                    public void onAdLoaded(@NonNull com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                        adMobInterstitial = interstitialAd;
                        continueToMain();
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        continueToMain();
                    }

                });
    }

    /**
     * Makes sure four directories exist under the external storage root: three status folders for
     * the messaging app variants and a Status Saver folder. Each one is created only if it is not
     * already a directory, and the mkdirs results are not checked. It is called only on paths
     * where the write permission has been granted.
     */
    public void createStatusFolders() {
        String statusFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/.Statuses/";
        File statusDirectory = new File(statusFolderPath);
        if (!statusDirectory.isDirectory()) {
            statusDirectory.mkdirs();
        }

        String businessStatusFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/.Statuses/";

        File businessStatusDirectory = new File(businessStatusFolderPath);
        if (!businessStatusDirectory.isDirectory()) {
            businessStatusDirectory.mkdirs();
        }

        String gbStatusFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GBWhatsApp/Media/.Statuses/";
        File gbStatusDirectory = new File(gbStatusFolderPath);
        if (!gbStatusDirectory.isDirectory()) {
            gbStatusDirectory.mkdirs();
        }

        String savedMediaFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Status Saver/";
        File savedMediaDirectory = new File(savedMediaFolderPath);
        if (!savedMediaDirectory.isDirectory()) {
            savedMediaDirectory.mkdirs();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);

        // The Audience Network SDK is initialized before the first load request.
        AudienceNetworkAds.initialize(this);
        loadInterstitialAd();

        View decorView = getWindow().getDecorView();
        // Hide the navigation bar in sticky immersive mode.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only request code 111, which requestStoragePermission uses, is handled here. Any other
        // code goes to the superclass.
        switch (requestCode) {

            case 111:

                // The length is checked against 1 because exactly one permission is requested. An
                // empty result, as from a cancelled request, takes the denied branch.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(this, "Storage Permission has now been Granted", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                    createStatusFolders();
                    showInterstitial();
                } else {

                    Toast.makeText(this, "Storage permission required\n" +
                            "to Save Status of images & videos", Toast.LENGTH_SHORT).show();

                    // The dialog cannot be cancelled, so the user must pick Grant, which asks
                    // again and comes back here, or Exit, which finishes the splash.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    LayoutInflater inflater = this.getLayoutInflater();
                    builder.setCancelable(false);
                    builder.setView(inflater.inflate(R.layout.storage_perm, null))
                            .setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    requestStoragePermission();
                                }


                            })
                            .setNegativeButton("Exit", new DialogInterface.OnClickListener() {


                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    FirstActivity.this.finish();
                                }
                            });

                    AlertDialog permissionAlert = builder.create();
                    permissionAlert.show();
                }
                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;

        }
    }


}
