/*
 * Shows the status files found in a WhatsApp .Statuses folder under external storage in two
 * swipeable tabs, images and videos, and runs the ad flow around the screen. onCreate builds the
 * toolbar, tabs and banner, stores the newest status file time in SharedPreferences, and preloads
 * a Facebook interstitial once the persisted "ps" exit counter has reached 2. Each exit by back or
 * up uses the same counter: below 2 it is raised, and at 2 or more showInterstitial runs. The
 * banner and the interstitial each fall back from Facebook to AdMob on load errors. A static
 * instance lets other code reach the live activity and its TabLayout.
 */
package com.download.story.status.statussaver.act.activity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.download.story.status.statussaver.R;
import com.download.story.status.statussaver.adapter.FragmentTabAdapter;
import com.download.story.status.statussaver.frags.ps.ImageStatusFragment;
import com.download.story.status.statussaver.frags.ps.VideoStatusFragment;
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
import com.google.android.material.tabs.TabLayout;

import java.io.File;

public class PsActivity extends AppCompatActivity {
    /**
     * Static handle returned by getInstance; onCreate always overwrites it with the newest
     * activity, while onResume only fills it when it is null.
     */
    @SuppressLint("StaticFieldLeak")
    private static PsActivity instance;
    private final String cloneSpaceName = "parallel_space";
    final String emptyPrefix = "";
    private TabLayout tabLayout;
    com.facebook.ads.InterstitialAd facebookInterstitial;
    private InterstitialAd adMobInterstitial;
    private AdView adView;
    private AdView fallbackAdView;
    com.facebook.ads.AdView facebookAdView;
    /**
     * Becomes true on the first Facebook interstitial error and is not reset anywhere in this
     * class, so every later error in the same activity loads AdMob instead of retrying.
     */
    private boolean retryScheduled = false;
    private String logTag = "Business Activity";

    /**
     * Built once per activity instance from the external storage root; onCreate and onPause both
     * look up the newest file in it.
     */
    String statusesDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/parallel_intl/0/WhatsApp/Media/.Statuses";

    /**
     * Tabs follow insertion order, Images first and Videos second, and these titles become the tab
     * labels once tabLayout.setupWithViewPager runs in onCreate.
     */
    private void setupAdapter(ViewPager viewPager) {
        FragmentTabAdapter fragmentTabAdapter = new FragmentTabAdapter(getSupportFragmentManager());
        fragmentTabAdapter.addFragment(new ImageStatusFragment(), "Images");
        fragmentTabAdapter.addFragment(new VideoStatusFragment(), "Videos");
        viewPager.setAdapter(fragmentTabAdapter);
    }


    /**
     * Three-step banner chain: the Facebook banner goes into the adf container; on its error the
     * adView AdMob unit loads, and if that fails too it is hidden and adViewR is tried. Each AdMob
     * view is made visible only after it loads.
     */
    public void loadBannerAd() {
        adView = findViewById(R.id.adView);
        fallbackAdView = findViewById(R.id.adViewR);
        facebookAdView = new com.facebook.ads.AdView(this, "YOUR_FB_PS_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        FrameLayout adViewContainer = findViewById(R.id.adf);
        // Clears the container first, so a repeated call replaces the old Facebook banner instead
        // of stacking a second one.
        adViewContainer.removeAllViews();
        adViewContainer.addView(facebookAdView);
        AdListener listener = new AdListener() {
            // Falls back to the AdMob banners when the Facebook banner fails to load
            @Override
            public void onError(Ad ad, AdError adError) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        // The first AdMob view is hidden before the second request, so only one
                        // banner slot can show.
                        adView.setVisibility(View.GONE);
                        AdRequest fallbackAdRequest = new AdRequest.Builder().build();
                        fallbackAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                fallbackAdView.setVisibility(View.VISIBLE);
                            }
                        });
                        fallbackAdView.loadAd(fallbackAdRequest);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adView.setVisibility(View.VISIBLE);
                    }
                });
                adView.loadAd(adRequest);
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
        };
        facebookAdView.loadAd(facebookAdView.buildLoadAdConfig().withAdListener(listener).build());
    }

    /**
     * Each call builds a new Facebook interstitial and replaces the field, so showInterstitial
     * always checks the latest attempt. The retry and AdMob fallback below feed the same fields.
     */
    public void loadFacebookInterstitial() {
        facebookInterstitial = new com.facebook.ads.InterstitialAd(this, "YOUR_FB_PS_INTERSTITIAL_PLACEMENT_ID");
        InterstitialAdListener listener = new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
            }

            // First failure retries Facebook once after a delay, later failures switch to AdMob
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.d(logTag, "Interstitial ad failed to load: " + adError.getErrorMessage());
                // Trace: the first error finds retryScheduled false, sets it and posts a reload
                // 3000 ms later; if that reload also errors, this branch runs and AdMob is loaded.
                // The first check does not change the flag, so one error never takes both paths.
                if (retryScheduled) {
                    loadAdMobInterstitial();
                }
                if (!retryScheduled) {
                    retryScheduled = true;
                    final Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // With no network at retry time nothing is loaded, and because no
                            // error follows, the AdMob fallback is not reached either.
                            if (DeviceInfoUtils.isNetworkConnected(PsActivity.this)) {
                                loadFacebookInterstitial();
                            }
                        }
                    };
                    handler.postDelayed(runnable, 3000);
                }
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
        };
        facebookInterstitial.loadAd(facebookInterstitial.buildLoadAdConfig().withAdListener(listener).build());
    }


    /**
     * Only a successful load stores the ad; there is no failure handler, so after a failure
     * adMobInterstitial keeps its previous value, which is null if none ever loaded.
     */
    public void loadAdMobInterstitial() {
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                adMobInterstitial = interstitialAd;
                adMobInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Closing the AdMob ad starts a new Facebook interstitial request.
                        loadFacebookInterstitial();
                    }
                });
            }
        });
    }

    /**
     * When neither ad is ready nothing is shown and the count is left unchanged, so a stored 2
     * stays 2 and the next exit tries again.
     */
    public void showInterstitial() {
        // Facebook wins when both ads are ready; it is null when the count reached 2 only during this
        // visit. The count is reset to 1, not 0, so the very next exit brings it back to 2.
        if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
            facebookInterstitial.show();
            DeviceInfoUtils.setStatusPref(PsActivity.this, "ps", 1);
        } else if (adMobInterstitial != null) {
            adMobInterstitial.show(PsActivity.this);
            DeviceInfoUtils.setStatusPref(PsActivity.this, "ps", 1);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        int count = DeviceInfoUtils.getStatusPref(PsActivity.this, "ps");
        // Counter trace for the "ps" key: a stored 0 becomes 1, a 1 becomes 2, and with 2 stored
        // the next back press calls showInterstitial instead of counting.
        if (count >= 2) {
            showInterstitial();
        } else {
            // The pre-increment stores the raised value, not the old one.
            DeviceInfoUtils.setStatusPref(PsActivity.this, "ps", ++count);
        }
        // Runs on every back press, whether or not an interstitial was shown; the up-arrow path in
        // onOptionsItemSelected does not call it.
        DeviceInfoUtils.checkRateDialog(PsActivity.this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before anything else, so getInstance already returns this activity while
        // super.onCreate and the tab fragments run.
        instance = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ps_activity);
        // Stores the last-modified time only when the newest entry is a regular file; when
        // getLatestFile returns null or a directory, the earlier stored value is kept.
        File latestFile = AppUtils.getLatestFile(statusesDirectory);
        if (latestFile != null && latestFile.isFile()) {
            SharedPreferences preferences = getSharedPreferences("psLatestFile", MODE_PRIVATE);
            preferences.edit().putLong("psLatestFile", latestFile.lastModified()).apply();
        }
        Toolbar toolbar = findViewById(R.id.business_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was just set as the action bar;
        // the up arrow it enables is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ViewPager viewPager = findViewById(R.id.business_viewpager);
        setupAdapter(viewPager);
        tabLayout = findViewById(R.id.business_tabs);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new PageScrollListener());

        // Preloading here gives the Facebook ad the whole visit to load before the exit that shows
        // it.
        if (DeviceInfoUtils.getStatusPref(PsActivity.this, "ps") >= 2) {
            loadFacebookInterstitial();
        }
        loadBannerAd();
    }


    /**
     * Applies the same counter rule as onBackPressed to the up arrow, but without the rate dialog.
     * Every item, home or not, is reported as handled by returning true.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            int count = DeviceInfoUtils.getStatusPref(PsActivity.this, "ps");
            if (count >= 2) {
                showInterstitial();
            } else {
                DeviceInfoUtils.setStatusPref(PsActivity.this, "ps", ++count);
            }
        }
        return true;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Refreshes the same stored timestamp when the screen is left, so it also covers files
        // that arrived during the visit.
        File latestFile = AppUtils.getLatestFile(statusesDirectory);
        if (latestFile != null && latestFile.isFile()) {
            SharedPreferences preferences = getSharedPreferences("psLatestFile", MODE_PRIVATE);
            preferences.edit().putLong("psLatestFile", latestFile.lastModified()).apply();
        }
    }


    /**
     * Cancels every notification this app has posted, but only when NotificationService holds a
     * builder.
     */
    @Override
    protected void onResume() {
        if (PsActivity.instance == null) {
            PsActivity.instance = this;
        }
        if (NotificationService.getNotificationBuilder() != null) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
        }
        super.onResume();
    }


    /**
     * Returns the activity last stored by onCreate or onResume, or null if neither has run yet.
     */
    public static PsActivity getInstance() {
        return instance;
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    /**
     * Page listener added in onCreate; only scroll events are acted on, and selection and
     * scroll-state changes are ignored.
     */
    class PageScrollListener implements ViewPager.OnPageChangeListener {

        // Ends any selection mode left open in either tab while swiping
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // actionMode is a static field on each fragment class, so it is reached here without a
            // fragment reference.
            if (ImageStatusFragment.actionMode != null) {
                ImageStatusFragment.actionMode.finish();
            }
            if (VideoStatusFragment.actionMode != null) {
                VideoStatusFragment.actionMode.finish();
            }
        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Returns true without inflating anything, so the options menu is empty and the toolbar
     * carries only the up arrow.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
