/*
 * Main screen of the app: a two-tab pager of image and video status lists, a navigation drawer
 * that opens other screens, and a toolbar menu for sharing the app and showing a how-to dialog.
 * onCreate records the newest file in the external statuses folder and starts the notification
 * service based on the notify and auto_save preferences. It then sets up the pager, drawer,
 * reminder dialogs and ads, in that order. Ads follow fallback chains: a Facebook banner falls
 * back to one AdMob banner and then a second one, and the Facebook interstitial is retried once
 * before an AdMob interstitial is loaded. A static field exposes the latest created activity
 * through getInstance.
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
import com.download.story.status.statussaver.frags.base.StatusListFragment;
import com.download.story.status.statussaver.frags.base.VideosFragment;
import com.download.story.status.statussaver.services.NotificationService;
import com.download.story.status.statussaver.utils.AppUtils;
import com.download.story.status.statussaver.utils.DeviceInfoUtils;
import com.download.story.status.statussaver.utils.DialogUtils;
import com.download.story.status.statussaver.utils.UpdateChecker;
import com.download.story.status.statussaver.utils.dialogs.AppSuggestionDialog;
import com.download.story.status.statussaver.utils.dialogs.RateDialog;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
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

public class MainActivity extends AppCompatActivity {

    /**
     * Set first thing in onCreate, and again in onResume when null; getInstance returns it. It is
     * not reset when the activity is destroyed.
     */
    private static MainActivity instance;
    private DrawerLayout drawerLayout;
    private RelativeLayout layoutHolder;

    private AppUtils appUtils;
    private TabLayout tabLayout;
    /**
     * Keys into the private "purchase" preferences file read by getPurchaseBoolean and written by
     * savePurchaseBoolean; of these three, only businessStatusesKey is read in this class.
     */
    private final String radsKey = "rads";
    private final String businessStatusesKey = "business_statuses";
    private final String parallelSpaceKey = "parallel_space";


    /**
     * Set to true by PositiveDialogCallback and to false by NegativeDialogCallback; being static,
     * the value outlives a single activity instance.
     */
    private static boolean consentGiven;
    private AdView bannerAdView;
    /**
     * Second AdMob banner, requested only after the first AdMob banner fails to load.
     */
    private AdView bannerAdViewRetry;
    private InterstitialAd adMobInterstitial;
    RateDialog rateDialog;
    com.facebook.ads.AdView fbBannerAd;
    com.facebook.ads.InterstitialAd fbInterstitialAd;

    private String logTag = "MainActivity";
    /**
     * Whether the Facebook interstitial has already had its one delayed retry. Once true it stays
     * true, so every later Facebook failure goes straight to the AdMob load.
     */
    private boolean interstitialRetried = false;


    /**
     * Creates the rate and app-suggestion prompts, each with its own threshold and day interval,
     * and lets trigger() on each decide whether it appears now. It then asks the update checker to
     * notify when an update exists. How the threshold and interval values are counted is handled
     * inside those classes.
     */
    private void setupDialogs() {
        rateDialog = new RateDialog(this);
        rateDialog.setThreshold(3);
        rateDialog.setIntervalDays(1);
        rateDialog.trigger();

        AppSuggestionDialog appRecommendationDialog = new AppSuggestionDialog(this);
        appRecommendationDialog.setThreshold(5);
        appRecommendationDialog.setIntervalDays(2);
        appRecommendationDialog.trigger();

        UpdateChecker updateChecker = new UpdateChecker(this);
        updateChecker.setUpdateEnabled(true);
        updateChecker.notifyIfUpdateAvailable();
    }

    /**
     * Installs the toolbar as the action bar and ties it to the drawer through an
     * ActionBarDrawerToggle. syncState makes the drawer icon match the drawer's current state, and
     * registering the toggle as a listener keeps it in step afterwards.
     */
    private void setupNavigationDrawer() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {

        };
        toggle.setDrawerIndicatorEnabled(true);
        toggle.syncState();
        drawerLayout.addDrawerListener(toggle);

        final NavigationView navigationView = findViewById(R.id.nav_view);
        // A null tint list lets the menu icons keep their own colours instead of the default tint.
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(navigationListener);
        navigationView.setCheckedItem(R.id.home);

    }

    @SuppressLint("InflateParams")
    NavigationView.OnNavigationItemSelectedListener navigationListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
            drawerLayout.closeDrawers();

            int id = menuItem.getItemId();
            getPurchaseBoolean(MainActivity.this, businessStatusesKey);
            switch (id) {
                case R.id.gallery:
                    startActivity(new Intent(MainActivity.this, GalleryActivity.class));
                    break;
                case R.id.business:
                    startActivity(new Intent(MainActivity.this, BusinessActivity.class));
                    break;
                case R.id.gb:
                    startActivity(new Intent(MainActivity.this, GBActivity.class));
                    break;
                case R.id.rate:
                    showRateDialog();
                    break;
                case R.id.ps_lite:
                    startActivity(new Intent(MainActivity.this, PsLiteActivity.class));
                    break;
                case R.id.ps:
                    startActivity(new Intent(MainActivity.this, PsActivity.class));
                    break;
                case R.id.settings:
                    startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                    break;
            }
            return true;
        }
    };

     /**
      * Reads a flag from the private "purchase" preferences file; a key that was never saved
      * yields false.
      */
     public static Boolean getPurchaseBoolean(Context context, String key){
        SharedPreferences sharedPref = context.getSharedPreferences("purchase", Context.MODE_PRIVATE);
        return sharedPref.getBoolean(key, false);

    }

    private void openMarketPage() {
        Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, " unable to find market app",Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Writes to the same "purchase" file that getPurchaseBoolean reads. apply() updates the
     * in-memory preferences at once and writes to disk in the background, so a read right after
     * sees the new value.
     */
    public static void savePurchaseBoolean(Context context, String key, Boolean value){
        SharedPreferences sharedPref = context.getSharedPreferences("purchase", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private void setupViewPager() {
        final ViewPager viewPager = findViewById(R.id.viewpager);
        final FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager());
        // The order of these two calls fixes the page indexes used below: images are at index 0
        // and videos at index 1.
        adapter.addFragment(new StatusListFragment(), "Images");
        adapter.addFragment(new VideosFragment(), "Videos");

        viewPager.setAdapter(adapter);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // A launcher shortcut can ask for a specific tab
        final Intent intent = getIntent();
        // A shortcut intent whose whichTab extra is "image" selects page 0, and one whose whichTab
        // is "video" selects page 1; any other value keeps the default first page. The "video"
        // check calls equals on the literal, so a null whichTab simply fails that test.
        if (intent != null && "com.download.story.status.statussaver.SHORTCUT".equals(intent.getAction())){
            final String whichTab = intent.getExtras().getString("whichTab");
            if (whichTab != null){
                if (whichTab.equals("image")){
                    viewPager.setCurrentItem(0, true);
                }
            }
            if ("video".equals(whichTab)){
                viewPager.setCurrentItem(1, true);
            }

        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            // Any change in swipe state finishes an open selection action mode in either fragment.
            // This keeps a contextual bar started on one tab from staying up while the other tab
            // is shown.
            @Override
            public void onPageScrollStateChanged(int state) {
                if (StatusListFragment.actionMode != null) {
                    StatusListFragment.actionMode.finish();
                }
                if (VideosFragment.activeActionMode != null) {
                    VideosFragment.activeActionMode.finish();
                }
            }
        });
    }

    /**
     * Built once per activity instance when its fields are initialised; onCreate and onPause both
     * look in this folder for the newest file.
     */
    String statusesDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/.Statuses/";

    @Override
    public void onBackPressed() {
        // With the drawer open, back only closes the drawer; with it closed, an exit confirmation
        // is shown instead of leaving straight away.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeDrawer();
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // setCancelable(false) stops a tap outside the dialog or another back press from
            // dismissing it, so one of Exit, Stay or Rate Us must be chosen.
            builder.setMessage("Sure to exit App?")
                    .setCancelable(false)
                    .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Exit finishes the activity and then calls showInterstitialAd, which
                            // shows the Facebook ad if it is loaded, else the AdMob ad if one
                            // exists, else nothing.
                            dialogInterface.dismiss();
                            finish();
                            showInterstitialAd();
                        }
                    })
                    .setNegativeButton("Stay", new DismissClickListener())
                    .setNeutralButton("Rate Us", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            showRateDialog();
                        }
                    });

            final AlertDialog alertDialog = builder.create();
            alertDialog.show();

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before the setup calls below, so getInstance already returns this activity
        // while they run.
        instance = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        appUtils = new AppUtils(this);

        final File latestFile = AppUtils.getLatestFile(statusesDirPath);
        // Only a recreated activity, one with a non-null savedInstanceState, stores the newest
        // status file's modification time here. A fresh launch does not write it in onCreate;
        // onPause writes the same value every time the activity pauses.
        if (savedInstanceState != null && latestFile != null && latestFile.isFile()) {
            final SharedPreferences sharedPreferences = getSharedPreferences("latestFile", Context.MODE_PRIVATE);
            sharedPreferences.edit().putLong("latestFile", latestFile.lastModified()).apply();
        }

        // When these settings were never saved, notify reads as true and auto_save as false, so on
        // a fresh install the service is started if it is not already running.
        final Boolean notify = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notify", true);
        final boolean autoSave = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_save", false);
        // The service is started when it is not running and notify or auto_save is on. When it is
        // already running, it is started again only with auto_save on, which hands it a new start
        // intent.
        if (!appUtils.isServiceRunning(NotificationService.class) && (notify || autoSave)) {
            startService(new Intent(this, NotificationService.class));
        } else if (appUtils.isServiceRunning(NotificationService.class) && autoSave) {
            startService(new Intent(this, NotificationService.class));
        }

        // tabLayout stays null until this call runs, so getTabLayout returns null before this
        // point.
        setupViewPager();

        appUtils.checkAppVersion(this);

        setupNavigationDrawer();

        setupDialogs();

        // The interstitial is requested during startup so it has time to load before the user
        // leaves through the exit dialog.
        loadInterstitialAd();
        loadBannerAd();
    }


    /**
     * Releases the first AdMob banner; the null check covers an activity destroyed before
     * loadBannerAd assigned the field.
     */
    @Override
    public void onDestroy() {
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        super.onDestroy();
    }




    /**
     * Returns true for every id, including ids it does not handle, so the menu item counts as
     * consumed in every case.
     */
    @SuppressLint("InflateParams")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.share){
            // Share sends a plain-text message containing the store link through the system
            // chooser, which makes the user pick the target app each time.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra("android.intent.extra.SUBJECT","Share Status Saver App");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Try this Awesome App 'Status Saver' which helps you in Saving all the WhatsApp Statuses ..! \nhttps://play.google.com/store/apps/details?id=com.download.story.status.statussaver");
           startActivity(Intent.createChooser(sendIntent, "Share Via"));
        }else if (id == R.id.tut){
            final LayoutInflater inflater = LayoutInflater.from(this);
            // The tutorial layout is inflated with a null parent because the dialog supplies its
            // own container; the lint warning for this is suppressed on the method.
            final View viewInflated = inflater.inflate(R.layout.tut, null);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setView(viewInflated)
                    .setTitle("How To Use?")
                    .setPositiveButton("Ok!", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the newest status file's last-modified time each time the activity pauses.
        // Nothing is written when getLatestFile returns null or when the newest entry is not a
        // regular file, so the previous value stays in place.
        final File latestFile = AppUtils.getLatestFile(statusesDirPath);
        if (latestFile != null && latestFile.isFile()) {
            final SharedPreferences sharedPreferences = getSharedPreferences("latestFile", Context.MODE_PRIVATE);
            sharedPreferences.edit().putLong("latestFile", latestFile.lastModified()).apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (instance == null) {
            instance = this;
        }

        // When the notification service has built a notification, cancelAll removes every
        // notification this app has posted, not only the service's own.
        if (NotificationService.getNotificationBuilder() != null) {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
        // The flag is cleared right after the dialog is shown, so one setting of the flag produces
        // one dialog on the next resume.
        if (DeviceInfoUtils.shouldShowRateDialog) {
            showRateDialog();
            DeviceInfoUtils.shouldShowRateDialog = false;
        }

    }

    /**
     * Loads a Facebook banner into the adf container; the container is emptied first, so a second
     * call replaces the banner instead of stacking another one. The AdMob banners are requested
     * only from the Facebook error callback.
     */
    public void loadBannerAd() {
        bannerAdView = findViewById(R.id.adView);
        bannerAdViewRetry = findViewById(R.id.adViewR);
        fbBannerAd = new com.facebook.ads.AdView(this, "YOUR_FB_BANNER_PLACEMENT_ID", com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        FrameLayout adContainer = findViewById(R.id.adf);
        adContainer.removeAllViews();
        adContainer.addView(fbBannerAd);


        // When the Facebook banner fails, fall back to the AdMob banners
        com.facebook.ads.AdListener adListener = new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("Error in load banner ad", adError.getErrorMessage() + " " + adError.getErrorCode() + " " + adError.toString());

                // First fallback: the adView banner becomes visible once it loads. If it fails, it
                // is hidden and the adViewR banner is requested, which becomes visible only on
                // success; it has no failure handler, so a failed retry leaves it with the
                // visibility its layout gives it.
                AdRequest adRequest = new AdRequest.Builder().build();
                bannerAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.e("Error in load banner ad", loadAdError.toString());

                        bannerAdView.setVisibility(View.GONE);

                        AdRequest adRequestRetry = new AdRequest.Builder().build();
                        bannerAdViewRetry.setAdListener(new com.google.android.gms.ads.AdListener(){
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                bannerAdViewRetry.setVisibility(View.VISIBLE);
                            }
                        });
                        bannerAdViewRetry.loadAd(adRequestRetry);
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
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };

        com.facebook.ads.AdView.AdViewLoadConfig loadAdConfig = fbBannerAd.buildLoadAdConfig()
                .withAdListener(adListener)
                .build();
        fbBannerAd.loadAd(loadAdConfig);
    }

    public void loadInterstitialAd() {
        // Each call creates a new Facebook interstitial and replaces fbInterstitialAd, so
        // showInterstitialAd always checks the most recently requested ad.
        fbInterstitialAd = new com.facebook.ads.InterstitialAd(this, "YOUR_FB_INTERSTITIAL_PLACEMENT_ID");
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
                // After one failed retry, fall back to AdMob; otherwise retry once after a delay
                if (interstitialRetried){
                    loadAdMobInterstitial();
                }
                if (!interstitialRetried){
                    interstitialRetried = true;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // If there is no network when the delay ends, nothing is reloaded and
                            // no AdMob fallback is requested either, so no interstitial will be
                            // ready.
                            if (DeviceInfoUtils.isNetworkConnected(MainActivity.this)) {
                                loadInterstitialAd();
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
        };

        com.facebook.ads.InterstitialAd.InterstitialLoadAdConfig loadAdConfig = fbInterstitialAd.buildLoadAdConfig()
                .withAdListener(interstitialAdListener)
                .build();

        fbInterstitialAd.loadAd(loadAdConfig);

    }

    public void showRateDialog() {
        // Resets both the stored and the in-memory rate counters to zero each time the dialog
        // opens, whichever way it was triggered.
        DeviceInfoUtils.setStatusPref(MainActivity.this, "rate_count", 0);
        DeviceInfoUtils.rateCount = 0;
        LayoutInflater inflater = LayoutInflater.from(this);
        final View viewInflated = inflater.inflate(R.layout.rate_dialoge, null);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setView(viewInflated);
        final AlertDialog dialog = dialogBuilder.create();
        final RatingBar mRatingBar = viewInflated.findViewById(R.id.ratingBar);
        final TextView submit = viewInflated.findViewById(R.id.txt_submit);
        final TextView cancel = viewInflated.findViewById(R.id.txt_cancel);
        final RelativeLayout rating = viewInflated.findViewById(R.id.rating);
        final RelativeLayout feedbackLayout = viewInflated.findViewById(R.id.dialog);
        final TextInputEditText editText = viewInflated.findViewById(R.id.edit_text);
        Button btnNotNow = viewInflated.findViewById(R.id.btnNotNow);

        // Submit builds an email whose body is the device information followed by the typed
        // feedback, opens a chooser, and closes the dialog. It then records the feedback path:
        // later_count goes up by one and total_count is set to 17.
        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String info = DeviceInfoUtils.buildDeviceInfo(MainActivity.this);
                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Status Saver FeedBack");
                emailIntent.putExtra(Intent.EXTRA_TEXT, info + editText.getText().toString());
                startActivity(Intent.createChooser(emailIntent, "Send Email"));
                dialog.dismiss();
                int laterCount = DeviceInfoUtils.getStatusPref(MainActivity.this, "later_count");
                laterCount++;
                DeviceInfoUtils.setStatusPref(MainActivity.this, "later_count", laterCount);
                DeviceInfoUtils.setStatusPref(MainActivity.this, "total_count", 17);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Cancel and Not now both store total_count as 11, so the stored value tells which
                // button closed the dialog: 11 for these, 15 for a high rating, 17 for sent
                // feedback.
                DeviceInfoUtils.setStatusPref(MainActivity.this, "total_count", 11);
            }
        });

        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float ratingValue, boolean fromUser) {
                // Example: tapping 3 stars gives ratingValue 3.0, which closes the dialog, opens
                // the store page, sets total_count to 15 and adds one to now_count. A rating of
                // 2.5 hides the stars and shows the feedback form in the same dialog.
                if (ratingValue >= 3) {
                    dialog.dismiss();
                    openMarketPage();
                    DeviceInfoUtils.setStatusPref(MainActivity.this, "total_count", 15);
                    int nowCount = DeviceInfoUtils.getStatusPref(MainActivity.this, "now_count");
                    nowCount++;
                    DeviceInfoUtils.setStatusPref(MainActivity.this, "now_count", nowCount);
                } else {
                    rating.setVisibility(View.GONE);
                    feedbackLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        btnNotNow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                DeviceInfoUtils.setStatusPref(MainActivity.this, "total_count", 11);
            }
        });

        dialog.show();
    }
    public void loadAdMobInterstitial(){
        // Loads in the background and stores the ad only on success; a failed load leaves
        // adMobInterstitial as it was.
        InterstitialAd.load(this,"YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID", new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        adMobInterstitial = interstitialAd;

                        adMobInterstitial.setFullScreenContentCallback(new FullScreenContentCallback(){

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // After the AdMob ad is dismissed, a Facebook interstitial is
                                // requested again. Because interstitialRetried is already true, a
                                // further Facebook failure goes straight back to this AdMob load.
                                loadInterstitialAd();
                            }
                        });
                    }
                });
    }

    public void showInterstitialAd() {
        // fbInterstitialAd is set by the loadInterstitialAd call in onCreate. The Facebook ad is
        // preferred; the AdMob ad is shown only when the Facebook one is not loaded and an AdMob
        // ad has been loaded at some point.
        if (fbInterstitialAd.isAdLoaded()) {
            fbInterstitialAd.show();
        }else if(adMobInterstitial != null){
            adMobInterstitial.show(this);
        }
    }

    private void closeDrawer() {
        // Animates the start-side drawer closed; onBackPressed calls it when the drawer is open.
        drawerLayout.closeDrawer(GravityCompat.START,true);
    }

    /**
     * Returns whichever activity last stored itself in instance.
     */
    public static MainActivity getInstance() {
        return instance;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    class CloseClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Used as the Stay button of the exit dialog; it only dismisses the dialog and leaves the
     * activity running.
     */
    class DismissClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Records consent as given and closes the dialog; NegativeDialogCallback records the opposite
     * answer in the same static field.
     */
    class PositiveDialogCallback implements DialogUtils.DialogActionListener {
        @Override
        public void onAction(DialogInterface dialog) {
            consentGiven = true;
            dialog.dismiss();
        }
    }

    class NegativeDialogCallback implements DialogUtils.DialogActionListener {
        @Override
        public void onAction(DialogInterface dialog) {
            consentGiven = false;
            dialog.dismiss();
        }
    }

    /**
     * Null until setupViewPager has run in onCreate.
     */
    public TabLayout getTabLayout(){
        return tabLayout;
    }


}
