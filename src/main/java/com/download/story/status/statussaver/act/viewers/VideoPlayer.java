/*
 * Activity that plays the video files named in its intent as one ExoPlayer playlist, starting at a
 * given index, with a floating menu to save, repost, delete or share the current video. Every menu
 * action resolves its file through getVideoFile with the player's current window index, so
 * videoPaths and the playlist must keep the same order and length. A persisted back-press counter
 * decides when a Facebook interstitial is preloaded and shown, with AdMob as fallback. Facebook
 * banners fall back to two AdMob banners, and deletions are reported to the caller as RESULT_OK
 * through the static videoDeleted flag.
 */
package com.download.story.status.statussaver.act.viewers;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.download.story.status.statussaver.R;
import com.download.story.status.statussaver.utils.AppUtils;
import com.download.story.status.statussaver.utils.DeviceInfoUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.InterstitialAdListener;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.DynamicConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.util.ArrayList;

public class VideoPlayer extends AppCompatActivity {
    SimpleExoPlayer player;
    DynamicConcatenatingMediaSource playlist;
    /**
     * Paths from the intent extra. Index i is playlist window i, and DeleteClickListener removes
     * entries from both at the same index.
     */
    ArrayList<String> videoPaths;
    FloatingActionMenu fabMenu;
    private AppUtils mediaSaver;
    /**
     * Reset to false in each onCreate and set true by the delete confirmation. setDeletedResult
     * reads it to decide the activity result.
     */
    static boolean videoDeleted;
    private AdView adViewTop, adViewBottom;
    com.facebook.ads.AdView fbBannerAd;
    private InterstitialAd adMobInterstitial;
    com.facebook.ads.InterstitialAd fbInterstitialAd;
    /**
     * Allows one delayed retry of the Facebook interstitial. It is never set back to false, so
     * after the first retry every later load error goes straight to AdMob.
     */
    private boolean interstitialRetried = false;
    private String logTag = "Video Player";
    static int position;

    @Override
    public void onBackPressed() {
        // The result has to be set before the activity finishes, otherwise the caller would not
        // see that a video was deleted.
        setDeletedResult();
        super.onBackPressed();
        // Counter shared with onCreate. Presses made while it is 0, 1 and 2 raise it to 1, 2 and
        // 3. From 3 on, an interstitial is attempted, and the counter drops back to 0 only when
        // one is actually shown.
        int count = DeviceInfoUtils.getStatusPref(this, "vidBack");
        if (count >= 3) {
            showInterstitialOrPending();
        } else {
            count++;
            DeviceInfoUtils.setStatusPref(this, "vidBack", count);
        }

        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        DeviceInfoUtils.checkRateDialog(this);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_act);

        videoDeleted = false;
        mediaSaver = new AppUtils(this);
        videoPaths = getIntent().getStringArrayListExtra("list");
        // Defaults to 1 when the extra is missing, which would start playback at the second
        // window.
        int pos = getIntent().getIntExtra("position", 1);
        Log.e("position", "" + pos);
        position = pos;
        fabMenu = findViewById(R.id.menu);
        fabMenu.showMenuButton(false);
        final FloatingActionButton saveFab = findViewById(R.id.save);
        FloatingActionButton repostFab = findViewById(R.id.rep);
        final FloatingActionButton deleteFab = findViewById(R.id.dlt);
        FloatingActionButton shareFab = findViewById(R.id.share);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();

        DefaultLoadControl loadControl = new DefaultLoadControl();
        DefaultRenderersFactory rendererFactory = new DefaultRenderersFactory(this);

        playlist = new DynamicConcatenatingMediaSource();

        // One media source per path, appended in list order so that window indices line up with
        // videoPaths.
        for (int i = 0; i < videoPaths.size(); i++) {
            playlist.addMediaSource(createMediaSource(Uri.fromFile(new File(videoPaths.get(i)))));
        }

        player = ExoPlayerFactory.newSimpleInstance(rendererFactory, trackSelector, loadControl);
        // Seeking before prepare makes window pos, rather than window 0, the first one played.
        player.seekTo(pos, 0);
        player.prepare(playlist);
        player.setPlayWhenReady(true);

        SimpleExoPlayerView playerView = findViewById(R.id.player);
        playerView.setPlayer(player);
        playerView.setKeepScreenOn(true);
        playerView.requestFocus();
        // Keeps the floating menu in step with the player controls, visible only while they are.
        playerView.setControllerVisibilityListener(new ControllerVisibilityListener());

        // Preference deciding whether each menu action also closes the floating menu afterwards;
        // it defaults to true.
        final boolean showFabMenu = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_hide_fab_menu", true);

        // The delete button can be hidden through this preference and is shown by default.
        boolean showDltBtn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("deleteFab", true);
        if (showDltBtn)
            deleteFab.setVisibility(View.VISIBLE);
        else
            deleteFab.setVisibility(View.GONE);

        saveFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaSaver.saveStatusToGallery(getVideoFile(player.getCurrentWindowIndex()));
                Toast.makeText(VideoPlayer.this, "Video Saved to Gallery :)", Toast.LENGTH_SHORT).show();
                if (showFabMenu)
                    fabMenu.close(true);
            }
        });

        repostFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A FileProvider content URI with a read grant lets the receiving app open the
                // file. The authority is the package name plus .fileprovider, which has to match
                // the provider declared for this app.
                Uri contentUri = FileProvider.getUriForFile(VideoPlayer.this, getPackageName() + ".fileprovider", getVideoFile(player.getCurrentWindowIndex()));
                Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
                whatsappIntent.setType("video/*");
                // Restricted to a single package. If that app is missing, startActivity throws
                // ActivityNotFoundException and a toast is shown instead.
                whatsappIntent.setPackage("com.whatsapp");
                whatsappIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(whatsappIntent);
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(VideoPlayer.this, "WhatsApp Not Install On Your Device!!!", Toast.LENGTH_SHORT).show();
                }
                if (showFabMenu)
                    fabMenu.close(true);
            }
        });

        deleteFab.setOnClickListener(new DeleteClickListener(this, showFabMenu));

        shareFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri contentUri = FileProvider.getUriForFile(VideoPlayer.this , getApplicationContext().getPackageName() + ".fileprovider", getVideoFile(player.getCurrentWindowIndex()));
                    share = new Intent(Intent.ACTION_SEND);
                    share.setType("video/*");
                    share.putExtra(Intent.EXTRA_STREAM, contentUri);
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(share, "Share Video Via"));
                    if (showFabMenu)
                        fabMenu.close(true);
                }
                else {
                    String filename = getVideoFile(player.getCurrentWindowIndex()).getAbsolutePath();
                    Uri videoUri = Uri.fromFile(new File(filename));
                    share = new Intent(Intent.ACTION_SEND);
                    share.setType("video/*");
                    share.putExtra(Intent.EXTRA_STREAM, videoUri);
                    startActivity(Intent.createChooser(share, "Share Video Via"));
                    if (showFabMenu)
                        fabMenu.close(true);
                }
            }
        });


        // The interstitial is preloaded only when the next back press will try to show it, that is
        // once the counter has reached 3.
        int backTimes = DeviceInfoUtils.getStatusPref(this, "vidBack");
        if (backTimes >= 3) {
            loadFacebookInterstitial();

        }

        loadBannerAds();
    }

    @Override
    protected void onDestroy() {
        // Releases the player's decoders and playback thread when the activity is destroyed.
        if (player != null) {
            player.release();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (player != null) {
            // Pauses rather than releases, so the player and its position are kept.
            player.setPlayWhenReady(false);
        }
        super.onPause();
    }

    /**
     * Hides the floating menu with animation when the controls hide, and shows it without
     * animation otherwise.
     */
    class ControllerVisibilityListener implements PlayerControlView.VisibilityListener {
        @Override
        public void onVisibilityChange(int visibility) {
            if (visibility == View.GONE) {
                fabMenu.hideMenuButton(true);
            } else {
                fabMenu.showMenuButton(false);
            }
        }
    }

    /**
     * Sets RESULT_OK only when a deletion happened; otherwise the result is left unchanged.
     */
    public void setDeletedResult() {
        if (videoDeleted)
            setResult(RESULT_OK, new Intent());
    }

    /**
     * Tries the Facebook banner in the adf container first, and only its error callback starts the
     * AdMob chain. The top banner is shown if it loads. If it fails, it is hidden and the bottom
     * banner is loaded, becoming visible only once it loads.
     */
    public void loadBannerAds() {
        adViewTop = findViewById(R.id.adView);
        adViewBottom = findViewById(R.id.adViewR);

        fbBannerAd = new com.facebook.ads.AdView(this, "YOUR_FB_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        FrameLayout adContainer = findViewById(R.id.adf);
        adContainer.removeAllViews();
        adContainer.addView(fbBannerAd);
        // Falls back to the AdMob banners when the Facebook banner fails
        AdListener adListener = new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adViewTop.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        adViewTop.setVisibility(View.GONE);
                        AdRequest adRequest = new AdRequest.Builder().build();
                        adViewBottom.setAdListener(new com.google.android.gms.ads.AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                adViewBottom.setVisibility(View.VISIBLE);
                            }
                        });
                        adViewBottom.loadAd(adRequest);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adViewTop.setVisibility(View.VISIBLE);
                    }
                });
                adViewTop.loadAd(adRequest);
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
        fbBannerAd.loadAd(fbBannerAd.buildLoadAdConfig().withAdListener(adListener).build());

    }

    /**
     * Builds a new Facebook interstitial on each call, replacing the one in fbInterstitialAd. On
     * the first load error it waits 3000 ms and retries if the network is connected. On any later
     * error it loads an AdMob interstitial instead.
     */
    public void loadFacebookInterstitial() {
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
                // Tested before the flag is set below, so the first error only schedules the retry
                // and does not also start AdMob.
                if (interstitialRetried)
                    loadAdMobInterstitial();
                if (!interstitialRetried) {
                    interstitialRetried = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (DeviceInfoUtils.isNetworkConnected(VideoPlayer.this))
                                loadFacebookInterstitial();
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

        fbInterstitialAd.loadAd(fbInterstitialAd.buildLoadAdConfig().withAdListener(interstitialAdListener).build());
    }

    /**
     * The AdMob ad is stored only once it has loaded, and that non-null field is what
     * showInterstitialOrPending tests. After the ad is dismissed, a fresh Facebook interstitial is
     * loaded.
     */
    public void loadAdMobInterstitial() {
        InterstitialAd.load(this, "YOUR_ADMOB_INTERSTITIAL_UNIT_ID", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                adMobInterstitial = interstitialAd;
                adMobInterstitial.setFullScreenContentCallback(new FullScreenContentCallback(){
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        loadFacebookInterstitial();
                    }

                });

            }

        });
    }

    /**
     * Prefers a loaded Facebook interstitial, otherwise any loaded AdMob one. The back counter is
     * reset only when an ad is shown, so when none is ready the next back press tries again.
     */
    public void showInterstitialOrPending() {

        if (fbInterstitialAd != null && fbInterstitialAd.isAdLoaded()) {
            fbInterstitialAd.show();
            DeviceInfoUtils.setStatusPref(VideoPlayer.this, "vidBack", 0);
        } else if (adMobInterstitial != null) {
            adMobInterstitial.show(VideoPlayer.this);
            DeviceInfoUtils.setStatusPref(VideoPlayer.this, "vidBack", 0);
        }


    }

    /**
     * Builds a file-backed source with the default extractors. Passing null for the handler and
     * listener means no load events are reported.
     */
    private MediaSource createMediaSource(Uri uri) {
        return new ExtractorMediaSource(uri,
                new DefaultDataSourceFactory(this, Util.getUserAgent(this, "ExoPlayer")), new DefaultExtractorsFactory(), null, null);
    }

    /**
     * id is a playlist window index and has to lie within videoPaths, or get throws
     * IndexOutOfBoundsException.
     */
    public File getVideoFile(int id) {
        return new File(videoPaths.get(id));
    }

}
