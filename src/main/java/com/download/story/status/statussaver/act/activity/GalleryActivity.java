/*
 * Hosts the saved-status gallery: a toolbar-and-drawer screen with an Images tab and a Videos tab,
 * plus rating, share and tutorial dialogs. onCreate runs the steps in order: it records the newest
 * saved file's time, starts NotificationService according to the "notify" and "auto_save"
 * preferences, builds the tabs, drawer and prompt dialogs, then starts loading ads. Each ad tries
 * the Facebook network first and turns to AdMob on failure. The banner can fall through to two
 * AdMob views. The interstitial retries once before loading AdMob, and whichever interstitial is
 * ready is shown when the user backs out. A static instance reference exposes the live activity
 * through getInstance, and static helpers read and write flags in the "purchase" preferences.
 */
package com.download.story.status.statussaver.act.activity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.download.story.status.statussaver.R;
import com.download.story.status.statussaver.adapter.FragmentTabAdapter;
import com.download.story.status.statussaver.frags.gallery.GalleryImageFragment;
import com.download.story.status.statussaver.frags.gallery.VideoGalleryFragment;
import com.download.story.status.statussaver.services.NotificationService;
import com.download.story.status.statussaver.utils.AppUtils;
import com.download.story.status.statussaver.utils.DeviceInfoUtils;
import com.download.story.status.statussaver.utils.ParallelSpaceChecker;
import com.download.story.status.statussaver.utils.UpdateChecker;
import com.download.story.status.statussaver.utils.dialogs.AppSuggestionDialog;
import com.download.story.status.statussaver.utils.dialogs.RateDialog;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;

public class GalleryActivity extends AppCompatActivity {

    /**
     * Facebook banner created in loadBannerAd and placed in the adf container; it is requested
     * before either AdMob banner.
     */
    com.facebook.ads.AdView facebookBannerAd;
    private DrawerLayout drawerLayout;
    private TabLayout tabLayout;
    /**
     * First AdMob banner, loaded only after the Facebook banner reports an error; onDestroy
     * releases it.
     */
    private AdView bannerAdView;
    /**
     * Second AdMob banner, requested only when bannerAdView also fails to load, and made visible
     * once it loads.
     */
    private AdView fallbackBannerAdView;
    /**
     * Stays null until loadAdMobInterstitial receives an ad; showInterstitial uses it only when
     * the Facebook interstitial is not loaded.
     */
    private InterstitialAd adMobInterstitial;
    RateDialog rateDialog;
    private AppUtils helper;
    private RelativeLayout rootLayout;
    /**
     * Static, so the value written by the consent listeners is shared by every instance of the
     * activity and outlives recreation while the process lives.
     */
    private static boolean consentGiven;
    private final String adsTag = "rads";
    private final String businessKey = "business_statuses";
    private final String parallelSpaceKey = "parallel_space";
    private String logTag = "MainActivity";
    com.facebook.ads.InterstitialAd facebookInterstitial;
    /**
     * False until the first Facebook interstitial error. Nothing in this class sets it back, so
     * after one retry every later Facebook error goes straight to AdMob.
     */
    private boolean interstitialRetried = false;
    /**
     * Built once per instance from the external storage root. onCreate and onPause scan it for the
     * newest saved file.
     */
    String statusSaveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Status Saver/";

    public void onSetupComplete() {
    }
    /**
     * Set in onCreate, and again in onResume if it is null, so other code can reach the running
     * activity through getInstance.
     */
    @SuppressLint("StaticFieldLeak")
    private static GalleryActivity instance;
    /**
     * Creates the rate prompt and the app-suggestion prompt and triggers each one right away, then
     * runs the update check. The threshold and interval values take effect inside RateDialog and
     * AppSuggestionDialog.
     */
    private void setupDialogs() {
        rateDialog = new RateDialog(this);
        rateDialog.setThreshold(3);
        rateDialog.setIntervalDays(1);
        rateDialog.trigger();

        AppSuggestionDialog suggestionDialog = new AppSuggestionDialog(this);
        suggestionDialog.setThreshold(5);
        suggestionDialog.setIntervalDays(2);
        suggestionDialog.trigger();

        UpdateChecker updateChecker = new UpdateChecker(this);
        updateChecker.setUpdateEnabled(true);
        updateChecker.notifyIfUpdateAvailable();
    }

    /**
     * The one listener instance that setupDrawer hands to the navigation view.
     */
    @SuppressLint("InflateParams")
    NavigationView.OnNavigationItemSelectedListener navigationListener = new NavigationListener();
    /**
     * The toolbar must be installed as the action bar before the toggle is built, because the
     * toggle draws its indicator on that toolbar. syncState then matches the icon to the drawer's
     * current open or closed state.
     */
    private void setupDrawer() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
        };
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerToggle.syncState();
        drawerLayout.addDrawerListener(drawerToggle);

        NavigationView navigation = findViewById(R.id.nav_view);
        // A null tint list leaves the menu icons in their own colours instead of a uniform tint.
        navigation.setItemIconTintList(null);
        navigation.setNavigationItemSelectedListener(navigationListener);
        navigation.setCheckedItem(R.id.home);
    }
    /**
     * Both small listeners only dismiss the dialog they are attached to; neither records which
     * button was pressed.
     */
    static class ConfirmDismissListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
    static class CancelDismissListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
    /**
     * Closes the drawer before acting on the item. Ids with no case, home among them, do nothing
     * beyond closing the drawer. It always returns true, so the tapped item is shown as selected.
     */
    class NavigationListener implements NavigationView.OnNavigationItemSelectedListener {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            drawerLayout.closeDrawers();
            int id = item.getItemId();
            boolean unlockedBusiness = getPurchaseFlag(GalleryActivity.this, "business_statuses");

            switch (id) {
                case R.id.gb:
                    startActivity(new Intent(GalleryActivity.this, GBActivity.class));
                    break;
                case R.id.business:
                    startActivity(new Intent(GalleryActivity.this, BusinessActivity.class));
                    break;
                case R.id.ps:
                    startActivity(new Intent(GalleryActivity.this, PsActivity.class));
                    break;
                case R.id.ps_lite:
                    startActivity(new Intent(GalleryActivity.this, PsLiteActivity.class));
                    break;
                case R.id.rate:
                    showRatingDialog();

                    break;
            }
            return true;
        }
        /**
         * Each consent listener writes the static consentGiven flag before dismissing, so the
         * choice is visible to any instance that reads it later.
         */
        class ConsentDeclineListener implements ParallelSpaceChecker.PurchaseListener {
            @Override
            public void onPurchase(DialogInterface dialog) {
                consentGiven = false;
                dialog.dismiss();
            }
        }

        class ConsentAcceptListener implements ParallelSpaceChecker.PurchaseListener {
            @Override
            public void onPurchase(DialogInterface dialog) {
                consentGiven = true;
                dialog.dismiss();
            }
        }

    }


    /**
     * Reads the private "purchase" preferences file. A key that was never written yields false, so
     * the boxed result is never null.
     */
    public static Boolean getPurchaseFlag(Context ctx, String key) {
        SharedPreferences prefs = ctx.getSharedPreferences("purchase", MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    /**
     * Opens this app's store page through a market: URI built from the package name. If no
     * installed app handles that scheme, the ActivityNotFoundException is caught and a toast is
     * shown instead of the activity crashing.
     */
    private void openMarket() {
        String url = "market://details?id=" + getPackageName();
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Writes to the same "purchase" file that getPurchaseFlag reads. apply persists in the
     * background, but the in-memory preferences change at once, so an immediate read sees the new
     * value. A null v throws NullPointerException when it is unboxed for putBoolean.
     */
    public static void setPurchaseFlag(Context ctx, String key, Boolean v) {
        SharedPreferences prefs = ctx.getSharedPreferences("purchase", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, v);
        editor.apply();
    }
    /**
     * Tab positions follow the order of the addFragment calls: Images is 0 and Videos is 1. The
     * shortcut handling below depends on those indices.
     */
    private void setupViewPager() {
        ViewPager viewPager = findViewById(R.id.viewpager);
        FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager());
        adapter.addFragment(new GalleryImageFragment(), "Images");
        adapter.addFragment(new VideoGalleryFragment(), "Videos");
        viewPager.setAdapter(adapter);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        Intent intent = getIntent();
        // Only a launch with the shortcut action reads the "whichTab" extra. "image" selects page
        // 0 and "video" selects page 1. A missing bundle, a missing extra or any other value
        // leaves the pager on its first page.
        if (intent != null && "com.download.story.status.statussaver.SHORTCUT".equals(intent.getAction())){


            Bundle bundle = intent.getExtras();
            String whichTab = bundle != null ? bundle.getString("whichTab") : null;

            if ("image".equals(whichTab)){
                viewPager.setCurrentItem(0, true);
            }
            if ("video".equals(whichTab)){
                viewPager.setCurrentItem(1, true);
            }
        }
        // Whenever the pager starts dragging, settles or goes idle, any open selection action mode
        // in either fragment is finished. This keeps a selection begun in one tab from staying
        // active after a swipe.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Both modes are read from static fields on the fragments and are null when no
                // selection is active, hence the null checks.
                final ActionMode mode = GalleryImageFragment.actionMode;
                if (mode != null) {
                    mode.finish();
                }
                final ActionMode videoMode = VideoGalleryFragment.activeActionMode;
                if (videoMode != null) {
                    videoMode.finish();
                }
            }
        });
    }

    /**
     * When the drawer is open, the first back press only closes it. Otherwise the activity
     * finishes and then shows whichever interstitial is loaded.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START, true);
            return;
        }
        finish();
        showInterstitial();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so getInstance already returns this activity while
        // fragments are being created or restored.
        instance = GalleryActivity.this;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        helper = new AppUtils(this);
        File latestFile = AppUtils.getLatestFile(statusSaveDir);
        // The newest file's modification time is stored here only when the activity is restored
        // from saved state, such as after a rotation; a fresh launch skips it. onPause writes the
        // same key on every pause.
        if (savedInstanceState != null){
            if(latestFile != null && latestFile.isFile()){
                SharedPreferences preferences = getSharedPreferences("latestFile", Context.MODE_PRIVATE);
                preferences.edit().putLong("latestFile", latestFile.lastModified()).apply();
            }
        }
        // "notify" defaults to true and "auto_save" to false, so on a first launch with neither
        // set, the not-running branch below starts the service.
        Boolean isChecked = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notify", true);
        boolean isAutoSave = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_save", false);
        // The service starts when it is not running and notify or auto-save is on. A running
        // service is started again only with auto-save on, which redelivers the start intent to it.
        if (!helper.isServiceRunning(NotificationService.class) && (isChecked || isAutoSave)) {
            startService(new Intent(this, NotificationService.class));
        }else if (helper.isServiceRunning(NotificationService.class) && (isAutoSave)){
            startService(new Intent(this, NotificationService.class));
        }
        // setupViewPager runs before the drawer and dialogs, so tabLayout is set before
        // getTabLayout can be used by anything those steps trigger.
        setupViewPager();

        helper.checkAppVersion(this);
        setupDrawer();
        setupDialogs();

        // Ads load last, after setContentView, because loadBannerAd looks up its containers in the
        // activity_gallery layout.
        loadInterstitialAd();
        loadBannerAd();

    }

    /**
     * Only the first AdMob banner is destroyed here, and only if loadBannerAd has already looked
     * it up.
     */
    @Override
    public void onDestroy() {
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        super.onDestroy();
    }
    /**
     * share opens a chooser for a plain-text message, and tut shows the inflated tutorial layout
     * in a dialog with a single dismiss button. Every item, handled or not, returns true.
     */
    @SuppressLint("InflateParams")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.share) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Status Saver App");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Try this Awesome App 'Status Saver' which helps you in Saving all the WhatsApp Statuses ..! \nhttps://play.google.com/store/apps/details?id=com.download.story.status.statussaver");
                startActivity(Intent.createChooser(shareIntent, "Share Via"));



        } else if (id == R.id.tut) {
            AlertDialog dialog = new AlertDialog.Builder(GalleryActivity.this)
                    .setView(LayoutInflater.from(this).inflate(R.layout.tut, null))
                    .setTitle("How To Use?")
                    .setPositiveButton("Ok!", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            dialog.show();
        }


        return true;
    }



    /**
     * Each time the activity leaves the foreground, the newest saved file's lastModified value is
     * written to the "latestFile" preferences. This is skipped when getLatestFile returns null or
     * a path that is not a regular file.
     */
    @Override
    protected void onPause() {
        super.onPause();
        File latestFile = AppUtils.getLatestFile(statusSaveDir);
        if (latestFile != null){
            if (latestFile.isFile()){

                SharedPreferences preferences = getSharedPreferences("latestFile", Context.MODE_PRIVATE);
                preferences.edit().putLong("latestFile", latestFile.lastModified()).apply();
            }

        }
    }

    /**
     * Restores the static instance if it was cleared. It also clears all of this app's
     * notifications once NotificationService has created a builder.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (instance == null) {
            instance = GalleryActivity.this;
        }
        if (NotificationService.getNotificationBuilder() != null) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
        // The flag is cleared right after the dialog is shown, so the rating dialog appears on
        // only one resume for each time the flag is set.
        if (DeviceInfoUtils.shouldShowRateDialog) {
            showRatingDialog();

            DeviceInfoUtils.shouldShowRateDialog = false;
        }

    }


    /**
     * Three-step fallback. The Facebook banner loads first. On its error the first AdMob banner
     * loads, and if that fails it is hidden and the second AdMob view is loaded and shown on
     * success.
     */
    public void loadBannerAd() {
        bannerAdView = findViewById(R.id.adView);
        fallbackBannerAdView = findViewById(R.id.adViewR);
        facebookBannerAd = new com.facebook.ads.AdView(this, "YOUR_FB_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        FrameLayout adContainer = findViewById(R.id.adf);
        // Clearing the container first keeps repeated calls from stacking several Facebook
        // banners.
        adContainer.removeAllViews();
        adContainer.addView(facebookBannerAd);

        // Set adListener Inside loadAd
        AdListener adListener = new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("Error in load banner ad", adError.getErrorMessage() + " " + adError.getErrorCode() + " " + adError.toString());

                // Load AdMob banner ad

                AdRequest adRequest = new AdRequest.Builder().build();
                // The listener is attached before loadAd so the load result is not missed.
                bannerAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.e("Error in load banner ad", loadAdError.toString());
                        bannerAdView.setVisibility(View.GONE);
                        AdRequest adRequestRetry = new AdRequest.Builder().build();
                        fallbackBannerAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                fallbackBannerAdView.setVisibility(View.VISIBLE);
                            }
                        });
                        fallbackBannerAdView.loadAd(adRequestRetry);
                    }

                    @Override

                    public void onAdLoaded() {
                        super.onAdLoaded();

                        bannerAdView.setVisibility(View.VISIBLE);
                    }
                });
                bannerAdView.loadAd(adRequest);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ad loaded
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        };

// Setup the `Ad` using `buildLoadAdConfig()` and set the callback :
        facebookBannerAd.loadAd(facebookBannerAd.buildLoadAdConfig().withAdListener(adListener).build());
    }

    /**
     * Each call builds a new Facebook interstitial and replaces the field, so a retry or a reload
     * after an AdMob ad is dismissed always works on a fresh object.
     */
    public void loadInterstitialAd() {
        facebookInterstitial  =
                new com.facebook.ads.InterstitialAd(this, "YOUR_FB_INTERSTITIAL_PLACEMENT_ID");

        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.d(logTag, "Interstitial ad failed to load: " + adError.getErrorMessage());
                // retry once after a delay if connected; if the retry fails too, fall back to AdMob
                if (interstitialRetried){
                    loadAdMobInterstitial();
                }
                if (!interstitialRetried) {
                    interstitialRetried = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Connectivity is checked when the Runnable runs, 3000 ms after the
                            // error. If the device is offline then, the retry is skipped and AdMob
                            // is not requested for that failure.
                            if (DeviceInfoUtils.isNetworkConnected(GalleryActivity.this)){
                                loadInterstitialAd();
                            }
                        }
                    }, 3000L);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }
            @Override
            public void onAdClicked(Ad ad) {
            }
            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        };

        // Load a new interstitial.
        facebookInterstitial.loadAd(
                facebookInterstitial.buildLoadAdConfig()
                        .withAdListener(interstitialAdListener)
                        .build());

    }

    /**
     * Resets rate_count both in preferences and in the static DeviceInfoUtils field before
     * building the dialog. A rating of 3.0 or more sends the user to the store, while a lower one,
     * such as 2.5, swaps the rating panel for the feedback panel.
     */
    public void showRatingDialog() {
        DeviceInfoUtils.setStatusPref(this, "rate_count", 0);
        DeviceInfoUtils.rateCount = 0;

        final View dialogView = LayoutInflater.from(this).inflate(R.layout.rate_dialoge, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();
        RatingBar ratingBar = dialogView.findViewById(R.id.ratingBar);

        TextView submitButton = dialogView.findViewById(R.id.txt_submit);
        TextView cancelButton = dialogView.findViewById(R.id.txt_cancel);
        RelativeLayout ratingLayout = dialogView.findViewById(R.id.rating);
        RelativeLayout feedbackLayout = dialogView.findViewById(R.id.dialog);
        TextInputEditText editText = dialogView.findViewById(R.id.edit_text);
        Button btnNotNow = dialogView.findViewById(R.id.btnNotNow);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message body is the device info string followed directly by whatever the
                // user typed in the feedback field.
                String appInfo = DeviceInfoUtils.buildDeviceInfo(GalleryActivity.this);
                Intent sendMail = new Intent(Intent.ACTION_SEND);
                sendMail.setType("message/rfc822");
                sendMail.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@mail.example"});
                sendMail.putExtra(Intent.EXTRA_SUBJECT,"Status Saver FeedBack");
                sendMail.putExtra(Intent.EXTRA_TEXT, appInfo+editText.getText().toString());
                startActivity(Intent.createChooser(sendMail, "Send Email"));
                dialog.dismiss();

                // later_count is read, incremented and written back, so sending feedback twice
                // gives 2 when it started at 0. total_count is then overwritten with a fixed 17,
                // while cancel and Not now write 11 and a high rating writes 15.
                int laterCount = DeviceInfoUtils.getStatusPref(GalleryActivity.this, "later_count");
                laterCount = laterCount + 1;
                DeviceInfoUtils.setStatusPref(GalleryActivity.this, "later_count", laterCount);

                DeviceInfoUtils.setStatusPref(GalleryActivity.this, "total_count", 17);

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                DeviceInfoUtils.setStatusPref(GalleryActivity.this, "total_count", 11);

            }
        });
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // fromUser is not checked, so any change of rating, not only a user tap, runs this
                // branch.
                if (rating >= 3.0f) {
                    dialog.dismiss();
                    openMarket();

                    DeviceInfoUtils.setStatusPref(GalleryActivity.this, "total_count", 15);

                    // now_count counts the times the store was opened from this dialog, for
                    // example going from 4 to 5 after a fourth-star tap.
                    int nowCount = DeviceInfoUtils.getStatusPref(GalleryActivity.this, "now_count");
                    nowCount = nowCount + 1;
                    DeviceInfoUtils.setStatusPref(GalleryActivity.this, "now_count", nowCount);

                } else {
                    ratingLayout.setVisibility(View.GONE);
                    feedbackLayout.setVisibility(View.VISIBLE);

                }
            }
        });
        btnNotNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                DeviceInfoUtils.setStatusPref(GalleryActivity.this, "total_count", 11);

            }
        });

        dialog.show();
    }


    /**
     * Stores the ad only when the load succeeds. Because no failure callback is overridden, a
     * failed load leaves adMobInterstitial as it was.
     */
    public void loadAdMobInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this,"YOUR_ADMOB_INTERSTITIAL_UNIT_ID", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The adMobInterstitial reference will be null until
                        // an ad is loaded.
                        adMobInterstitial = interstitialAd;
                        adMobInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() { @Override
                        public void onAdDismissedFullScreenContent() {

                            // Dismissing the AdMob ad starts a new Facebook interstitial load.
                            // Since interstitialRetried is already true by then, a failure of that
                            // load goes straight back to AdMob.
                            loadInterstitialAd();
                        }

                        });

                    }
                });
    }

    /**
     * The Facebook interstitial is preferred and AdMob is the fallback; if neither is ready,
     * nothing is shown. facebookInterstitial is assigned in onCreate through loadInterstitialAd,
     * so it is set by the time back is pressed.
     */
    public void showInterstitial() {
        if (facebookInterstitial.isAdLoaded()){
            facebookInterstitial.show();
        }
        else if (adMobInterstitial != null){
            adMobInterstitial.show(this);
        }
    }

    /**
     * Returns the activity last stored by onCreate or onResume, or null if neither has run yet in
     * this process.
     */
    public static GalleryActivity getInstance() {
        return instance;
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Returns null until setupViewPager has run during onCreate.
     */
    public TabLayout getTabLayout() {
        return tabLayout;
    }


}
