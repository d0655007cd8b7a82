/*
 * Gallery screen for statusFolderPath under external storage, with an Images tab and a Videos tab
 * in a ViewPager. It stores the newest file's modification time in SharedPreferences on create and
 * on pause, and cancels notifications when resumed. A persistent snackbar appears when AppUtils
 * reports the app missing. Ads run alongside: a banner waterfall from Facebook to AdMob to an
 * AdMob fallback, and an interstitial loaded at start with one delayed Facebook retry before
 * AdMob, shown when leaving the screen. The static instance and snackbar fields let other classes
 * reach this screen.
 */
package com.download.story.status.statussaver.act.activity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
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
import com.download.story.status.statussaver.frags.gb.GbVideoFragment;
import com.download.story.status.statussaver.frags.gb.ImageGalleryFragment;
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
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.io.File;

public class GBActivity extends AppCompatActivity {

	final String adKey = "rads";
	final String placeholder = "";
	/**
	 * Becomes true on the first Facebook interstitial error and is never reset. Every later error,
	 * including one after the reload that follows an AdMob dismissal, goes straight to AdMob.
	 */
	private boolean retried = false;
	private String logTag = "Business Activity";
    com.facebook.ads.AdView fbBannerAd;
    /**
     * Static reference set in onCreate, set again in onResume when null, and returned by
     * getInstance.
     */
    @SuppressLint("StaticFieldLeak")
    static GBActivity instance;
    /**
     * Evaluated when the activity object is constructed, before onCreate runs.
     */
    String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * The folder scanned for the latest file timestamp in onCreate and onPause.
     */
    String statusFolderPath = externalStoragePath + "/GBWhatsApp/Media/.Statuses/";
    /**
     * Static, so getSnackbar can return the last snackbar built by showSnackbar from any class.
     */
    public static Snackbar snackbar;
    private CoordinatorLayout coordinatorLayout;
    private TabLayout tabLayout;
    private AdView adMobBanner;
    /**
     * Second AdMob banner, requested only after adMobBanner fails to load.
     */
    private AdView adMobBannerFallback;

    private InterstitialAd adMobInterstitial;
    com.facebook.ads.InterstitialAd fbInterstitialAd;

    /**
     * Tabs follow the order fragments are added: Images at position 0, Videos at position 1.
     */
    private void setupViewPager(ViewPager viewPager) {
        FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager());
        adapter.addFragment(new ImageGalleryFragment(), "Images");
        adapter.addFragment(new GbVideoFragment(), "Videos");
        viewPager.setAdapter(adapter);
    }


    /**
     * Banner waterfall: the FB banner in bannerContainer comes first. The AdMob banner is requested
     * only after FB fails, and the fallback AdMob banner only after that one fails. Each banner is made
     * visible only once it has loaded. This looks up views, so setContentView must run first.
     */
    public void loadBannerAds() {

        adMobBanner = findViewById(R.id.adView);
        adMobBannerFallback = findViewById(R.id.adViewR);

        fbBannerAd = new com.facebook.ads.AdView(this, "YOUR_FB_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);

        FrameLayout bannerContainer = findViewById(R.id.adf );
        // Clearing the container first keeps repeated calls from stacking Facebook banners inside
        // it.
        bannerContainer.removeAllViews();
        bannerContainer.addView(fbBannerAd);

        AdListener adListener = new AdListener() {

            @Override
            public void onError(Ad ad, AdError adError) {

                // The AdMob listener is attached before the loadAd call below so that it receives
                // that request's result.
                AdRequest adMobAdRequest = new AdRequest.Builder().build();

                // Callbacks for single AdMob Banner

                adMobBanner.setAdListener(new com.google.android.gms.ads.AdListener() {

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {

                        // Hides AdMob BannerAd
                        adMobBanner.setVisibility(View.GONE);

                        // The fallback gets its own request, and its listener reacts only to
                        // success by making it visible.
                        AdRequest adMobAdRequestFallback = new AdRequest.Builder().build();

                        // Callbacks for AdMob Fallback Banner

                        adMobBannerFallback.setAdListener(new com.google.android.gms.ads.AdListener() {

                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                // Displays AdMob BannerFallback
                                adMobBannerFallback.setVisibility(View.VISIBLE);
                            }
                        });

                        adMobBannerFallback.loadAd(adMobAdRequestFallback);

                    }

                    @Override
                    public void onAdLoaded() {

                        super.onAdLoaded();
                        // Display AdMob BannerAd
                        adMobBanner.setVisibility(View.VISIBLE);

                    }

                });

                adMobBanner.loadAd(adMobAdRequest);

            }

            @Override
            public void onAdLoaded(Ad ad) {
                fbBannerAd.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

        };

        fbBannerAd.loadAd(fbBannerAd.buildLoadAdConfig().withAdListener(adListener).build());

    }

    /**
     * Loads the interstitial that showInterstitial uses. If an error comes while retried is false,
     * it waits 3000 ms and, if the network is connected then, loads the same placement again. If
     * an error comes while retried is true, it loads AdMob instead. A loaded AdMob ad calls this
     * again when dismissed, so a new Facebook ad is fetched for the next show.
     */
    public void loadFbInterstitial() {

        fbInterstitialAd = new com.facebook.ads.InterstitialAd(this, "YOUR_FB_INTERSTITIAL_PLACEMENT_ID");

        com.facebook.ads.InterstitialAd.InterstitialLoadAdConfig loadAdConfig = fbInterstitialAd
                .buildLoadAdConfig()
                .withAdListener(new InterstitialAdListener() {

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        Log.d(logTag, "Interstitial ad failed to load: " + adError.getErrorMessage());
                        if (retried) {
                            loadAdMobInterstitial(); // If already retried attempt loads AdMob Interstitial
                        }
                        if (!retried) {
                            retried = true;
                            // The Handler uses the calling thread's looper. If the device is
                            // offline when the delay ends, the retry is skipped and no other
                            // interstitial load starts.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (DeviceInfoUtils.isNetworkConnected(GBActivity.this)) {

                                        loadFbInterstitial();

                                    }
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

                })
                .build();

        fbInterstitialAd.loadAd(loadAdConfig);
    }

    /**
     * Only success is handled: a failed load leaves adMobInterstitial unchanged and starts nothing
     * else. On dismissal the full-screen callback loads a Facebook interstitial again.
     */
    public void loadAdMobInterstitial() {

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID", adRequest,
                new InterstitialAdLoadCallback() {

                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {

                        adMobInterstitial = interstitialAd;
                        adMobInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                loadFbInterstitial();
                            }

                        });

                    }

                });

    }

    /**
     * Finishes, shows an interstitial, then passes the activity to
     * DeviceInfoUtils.checkRateDialog. super.onBackPressed is not called, so leaving relies on
     * finish.
     */
    @Override
    public void onBackPressed() {
        finish();
        showInterstitial();
        DeviceInfoUtils.checkRateDialog(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getInstance returns this activity from here on, including during super.onCreate.
        instance = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gb_activity);
        AppUtils appUtils = new AppUtils(this);
        // Stores the newest file's lastModified under key gbLatestFile in the preferences file of
        // the same name. Nothing is written if no file is found or the result is not a regular
        // file. onPause repeats this.
        File latestFile = AppUtils.getLatestFile(statusFolderPath);
        if (latestFile != null && latestFile.isFile()) {
            SharedPreferences sharedPref = getSharedPreferences("gbLatestFile", Context.MODE_PRIVATE);
            sharedPref.edit().putLong("gbLatestFile", latestFile.lastModified()).apply();
        }
        coordinatorLayout = findViewById(R.id.coordinator);
        Toolbar toolbar = findViewById(R.id.business_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar's bar here only because setSupportActionBar ran
        // just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ViewPager viewPager = findViewById(R.id.business_viewpager);
        setupViewPager(viewPager);
        tabLayout = findViewById(R.id.business_tabs);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener( new PageChangeListener() );

        // The snackbar is indefinite, so this message stays until dismissed.
        if (!appUtils.isGbWhatsAppInstalled()) {
            showSnackbar("G.B App not Installed!");
        }

        // Ads start after setContentView because loadBannerAds looks up views. fbInterstitialAd
        // must also be assigned here before back or home can reach showInterstitial.
        loadFbInterstitial();
        loadBannerAds();

    }

    /**
     * Any scroll between tabs ends an open selection action mode in either fragment, reached
     * through their static fields, so a selection never stays active on the other tab.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            if (ImageGalleryFragment.activeActionMode != null) {
                ImageGalleryFragment.activeActionMode.finish();
            }
            if (GbVideoFragment.actionMode != null) {
                GbVideoFragment.actionMode.finish();
            }
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes and shows an interstitial like back does, but without the rate
        // dialog. true is returned for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
            showInterstitial();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Refreshed on pause, so the stored timestamp matches the newest file present when the
        // user leaves this screen.
        File latestFile = AppUtils.getLatestFile(statusFolderPath);
        if (latestFile != null && latestFile.isFile()) {
            SharedPreferences sharedPref = getSharedPreferences("gbLatestFile", Context.MODE_PRIVATE);
            sharedPref.edit().putLong("gbLatestFile", latestFile.lastModified()).apply();
        }
    }

    @Override
    protected void onResume() {
        if (instance == null) {
            instance = this;
        }
        // When NotificationService holds a builder, every notification posted by this app is
        // cancelled on returning here.
        if (NotificationService.getNotificationBuilder() != null) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }
        super.onResume();
    }

    /**
     * Prefers a loaded Facebook interstitial, otherwise one stored by loadAdMobInterstitial; with
     * neither, nothing shows. fbInterstitialAd is assigned in onCreate through loadFbInterstitial,
     * so this must not run before that.
     */
    public void showInterstitial() {

        if (fbInterstitialAd.isAdLoaded()) {

            // show FB interstitial
            fbInterstitialAd.show();

        } else {
            if (adMobInterstitial != null)
                adMobInterstitial.show(this);
        }

    }

    /**
     * Builds an indefinite snackbar on coordinatorLayout with an accent background and serif text
     * on the Material snackbar_text view. Each call replaces the stored static snackbar.
     */
    public void showSnackbar(String text) {
        snackbar = Snackbar.make(coordinatorLayout, text, Snackbar.LENGTH_INDEFINITE);
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        sbView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
        textView.setTypeface(Typeface.SERIF);
        snackbar.show();
    }

    public static GBActivity getInstance() {
        return instance;
    }

    public static Snackbar getSnackbar() {
        return snackbar;
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
