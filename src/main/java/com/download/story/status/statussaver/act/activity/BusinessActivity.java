/*
 * Shows the statuses in the business app's hidden .Statuses folder in two tabs, Images and Videos,
 * and places banner and interstitial ads around them. onCreate records the newest status file's
 * modification time in preferences. It then builds the toolbar, pager and tabs, and shows a
 * persistent snackbar when the AppUtils install check fails, before starting both ad loads;
 * onPause records the timestamp again. Banners cascade from a Facebook banner to a top AdMob
 * banner to a bottom one, each step requested only after the previous one fails. Interstitials
 * cascade from Facebook, retried once after three seconds when online, to AdMob, and
 * showInterstitial displays whichever is ready, preferring Facebook, when the user goes back or
 * up. The static instance and snackbar let other classes reach the live activity.
 */
package com.download.story.status.statussaver.act.activity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.download.story.status.statussaver.R;
import com.download.story.status.statussaver.adapter.FragmentTabAdapter;
import com.download.story.status.statussaver.frags.business.BusinessVideoFragment;
import com.download.story.status.statussaver.frags.business.ImagesFragment;
import com.download.story.status.statussaver.services.NotificationService;
import com.download.story.status.statussaver.utils.AppUtils;
import com.download.story.status.statussaver.utils.DeviceInfoUtils;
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
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.io.File;

/**
 * Ad objects are kept in fields because their callbacks fill them asynchronously and
 * showInterstitial reads them later from another method.
 */
@SuppressWarnings("FieldCanBeLocal")
public class BusinessActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before super.onCreate and refilled in onResume when null, so
     * getInstance returns the most recently created activity; the lint suppression acknowledges
     * that a static field keeps the activity reachable.
     */
    @SuppressLint("StaticFieldLeak")
    static BusinessActivity instance;

    /**
     * Written by showSnackbar and read through getSnackbar; it holds the last snackbar created by
     * any instance, whether or not it is still on screen.
     */
    public static Snackbar currentSnackbar;

    private CoordinatorLayout coordinatorLayout;
    private TabLayout tabLayout;

    /**
     * AdMob banners from the layout, requested only as fallbacks after the Facebook banner reports
     * an error.
     */
    private AdView adMobBannerTop, adMobBannerBottom;
    com.facebook.ads.InterstitialAd fbInterstitial;
    private com.google.android.gms.ads.interstitial.InterstitialAd adMobInterstitial;


    final String statusesKey = "business_statuses";

    com.facebook.ads.AdView fbBanner;
    /**
     * Resolved once, when the activity object is constructed, from the external storage root;
     * onCreate and onPause read it to find the newest status file.
     */
    String statusDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business" + "/Media/.Statuses/";

    private String logTag = "Business Activity";

    /**
     * Set by the first Facebook interstitial error and never reset, so one activity instance
     * retries Facebook at most once and sends every later error to AdMob.
     */
    private boolean interstitialRetryScheduled = false;

    /**
     * onCreate calls this before tabLayout.setupWithViewPager, so the tabs are built from an
     * adapter that already holds both pages: Images at position 0 and Videos at position 1.
     */
    private void setupViewPager(ViewPager viewPager) {
        FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager());
        adapter.addFragment(new ImagesFragment(), "Images");
        adapter.addFragment(new BusinessVideoFragment(), "Videos");
        viewPager.setAdapter(adapter);
    }

    /**
     * Needs setContentView to have run, since it looks up adView, adViewR and adf. Trace: a
     * Facebook error requests the top banner; if the top banner loads, it becomes visible; if it
     * fails, it is hidden and the bottom banner is requested, which becomes visible if it loads. A
     * Facebook success ends the chain with no AdMob request.
     */
    public void loadBannerAds() {
        adMobBannerTop = findViewById(R.id.adView);
        adMobBannerBottom = findViewById(R.id.adViewR);

        // A new Facebook banner is created on each call, and removeAllViews empties the container
        // first, so repeated calls leave exactly one banner in it.
        fbBanner = new com.facebook.ads.AdView(this, "YOUR_FB_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        FrameLayout bannerContainer = findViewById(R.id.adf);
        bannerContainer.removeAllViews();
        bannerContainer.addView(fbBanner);


        AdListener listener = new AdListener() {

            // Falls back to the AdMob banners when the Facebook banner fails
            @Override
            public void onError(Ad ad, AdError adError) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adMobBannerTop.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        adMobBannerTop.setVisibility(View.GONE);

                        AdRequest adRequest = new AdRequest.Builder().build();
                        adMobBannerBottom.setAdListener(new com.google.android.gms.ads.AdListener(){
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                adMobBannerBottom.setVisibility(View.VISIBLE);
                            }

                        });
                        adMobBannerBottom.loadAd(adRequest);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adMobBannerTop.setVisibility(View.VISIBLE);
                    }

                });
                adMobBannerTop.loadAd(adRequest);

            }

            // Success needs no action: the banner is already in the container and no AdMob request
            // is made.
            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };

        // The listener travels in the load config; its callbacks arrive later, after this method
        // has returned.
        fbBanner.loadAd(fbBanner.buildLoadAdConfig().withAdListener(listener).build());
    }

    /**
     * Replaces fbInterstitial with a fresh, unloaded ad on every call, so showInterstitial sees
     * isAdLoaded as false until this request completes. Trace: on the first error the flag is
     * false, so AdMob is skipped, the flag is set, and Facebook is requested again 3000 ms later
     * if the network is up. On a second error the flag is true, so AdMob is requested and no
     * further retry is scheduled.
     */
    public void loadFacebookInterstitial() {
        fbInterstitial = new com.facebook.ads.InterstitialAd(this, "YOUR_FB_INTERSTITIAL_PLACEMENT_ID");
        fbInterstitial.loadAd(fbInterstitial.buildLoadAdConfig().withAdListener(new InterstitialAdListener() {
            // First failure schedules one retry; later failures fall back to AdMob
            @Override
            public void onError(Ad ad, AdError error) {
                Log.d(logTag, "Interstitial ad failed to load: " + error.getErrorMessage());

                if (interstitialRetryScheduled) loadAdMobInterstitial();

                if (!interstitialRetryScheduled) {
                    interstitialRetryScheduled = true;
                    // If the device is offline when the 3000 ms delay ends, nothing is reloaded
                    // and no AdMob request is made either, so no interstitial is pending until
                    // another call loads one.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (DeviceInfoUtils.isNetworkConnected(BusinessActivity.this)) loadFacebookInterstitial();
                        }
                    }, 3000);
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


            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }
        }).build());
    }

    /**
     * Load failures have no callback override, so adMobInterstitial keeps its previous value, null
     * on the first attempt. On success the ad is stored, and dismissing it requests a new Facebook
     * interstitial. Because the retry flag is already set, a Facebook error at that point goes
     * straight back to AdMob.
     */
    public void loadAdMobInterstitial() {
        com.google.android.gms.ads.interstitial.InterstitialAd.load(BusinessActivity.this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                        adMobInterstitial = interstitialAd;
                        adMobInterstitial.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdDismissedFullScreenContent () {
                                loadFacebookInterstitial();
                            }
                        });
                    }
                });
    }

    /**
     * Does not call super; the screen is closed by finish, and the interstitial and the
     * DeviceInfoUtils rating check run within the same back press.
     */
    @Override
    public void onBackPressed() {
        finish();

        showInterstitial();
        DeviceInfoUtils.checkRateDialog(this);

    }

    /**
     * instance is assigned before super.onCreate, so getInstance already returns this activity
     * while super.onCreate runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.business_activity);

            // Stores the newest status file's modification time as soon as the screen opens; a
            // null result or a directory leaves the stored value unchanged.
            File latestFile = AppUtils.getLatestFile(statusDirectory);
            if(latestFile != null && latestFile.isFile()) {
                // The same preference name and key are written again in onPause.
                SharedPreferences prefs = getSharedPreferences("businessLatestFile", MODE_PRIVATE);
                prefs.edit().putLong("businessLatestFile", latestFile.lastModified()).apply();
            }

        // Must be found before showSnackbar below, which anchors the snackbar to this layout.
        coordinatorLayout =  findViewById(R.id.coordinator);

        Toolbar toolbar = findViewById(R.id.business_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar installed the
        // toolbar on the line before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ViewPager viewPager = findViewById(R.id.business_viewpager);
        setupViewPager(viewPager);

        tabLayout = findViewById(R.id.business_tabs);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new PageChangeListener());

        // The warning is indefinite, so it stays until something dismisses it, for example through
        // getSnackbar.
        if(!new AppUtils(this).isWhatsAppBusinessInstalled()) {
            showSnackbar("Business App not Installed!");
        }

        // Both ad loads are asynchronous, so onCreate returns before any ad arrives.
        loadFacebookInterstitial();

        loadBannerAds();
    }

    /**
     * Returning true with nothing inflated shows an empty options menu, leaving only the up arrow
     * on the toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Consumes every item by returning true; only the home (up) arrow acts, closing the screen and
     * showing any interstitial that is ready.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
           finish();
           showInterstitial();

        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Repeats the latest-file check from onCreate, so the stored time matches the folder as it was
     * when the user left the screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        File latest = AppUtils.getLatestFile(statusDirectory);
        if(latest != null && latest.isFile()) {
            SharedPreferences prefs = getSharedPreferences("businessLatestFile", MODE_PRIVATE);
            prefs.edit().putLong("businessLatestFile", latest.lastModified()).apply();
        }
    }

    /**
     * Once NotificationService has built a notification, cancelAll removes every notification this
     * app has posted, not only that service's.
     */
    @Override
    protected void onResume() {
        if (instance == null) instance = this;
        if(NotificationService.getNotificationBuilder() != null) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
        }
        super.onResume();
    }

    /**
     * Prefers a loaded Facebook ad, otherwise any AdMob ad stored earlier; with neither, nothing
     * is shown and no preference is written. Each display stores 1 under "bus" through
     * DeviceInfoUtils.setStatusPref.
     */
    public void showInterstitial() {
        {
            if (fbInterstitial.isAdLoaded()) {
                fbInterstitial.show();
                DeviceInfoUtils.setStatusPref(this, "bus", 1);

            }

            else if(adMobInterstitial != null) {
                adMobInterstitial.show(BusinessActivity.this);
                DeviceInfoUtils.setStatusPref(this, "bus", 1);

            }
        }
    }

    /**
     * onPageScrolled fires repeatedly while the pager moves, so a contextual selection in either
     * fragment ends as soon as the user starts swiping between tabs.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (ImagesFragment.activeActionMode != null) ImagesFragment.activeActionMode.finish();
            if (BusinessVideoFragment.actionMode != null) BusinessVideoFragment.actionMode.finish();
        }

        @Override
        public void onPageSelected(int position) {}

        @Override
        public void onPageScrollStateChanged(int state) {}
    }

    /**
     * Requires coordinatorLayout from onCreate. The static reference is replaced by each new
     * snackbar; snackbar_text is the Material library's message view, so the serif typeface
     * changes the message text only.
     */
    public void showSnackbar(String text) {
        currentSnackbar = Snackbar.make(coordinatorLayout, text, BaseTransientBottomBar.LENGTH_INDEFINITE);

        View snackBarView = currentSnackbar.getView();
        TextView textView = snackBarView.findViewById(R.id.snackbar_text);

        snackBarView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
        textView.setTypeface(Typeface.SERIF);

        currentSnackbar.show();
    }

    /**
     * Null until the first onCreate runs.
     */
    public static BusinessActivity getInstance() {
        return instance;
    }

    /**
     * Null until showSnackbar has run once.
     */
    public static Snackbar getSnackbar() {
        return currentSnackbar;
    }

    /**
     * Null until onCreate binds business_tabs.
     */
    public TabLayout getTabLayout() {
        return tabLayout;
    }
}
