/*
 * Shows a full-screen, swipeable viewer for a list of image paths passed in the launching intent,
 * with a floating menu to save, set as, send, delete or share the current image, plus banner and
 * interstitial ads. onCreate builds a PhotoPagerAdapter over the same list that getImageFile
 * reads, so every action turns the current pager index into a file through that shared list, and
 * deletions made by DeleteListener shrink both at once. The static deleted flag is reset on each
 * creation and turned into RESULT_OK on exit. Ads load with fallbacks: a Facebook banner and then
 * two AdMob banners, and a Facebook interstitial retried once before an AdMob one. A back-press
 * counter kept under imgBack decides when an interstitial is loaded and shown.
 */
package com.download.story.status.statussaver.act.viewers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.download.story.status.statussaver.R;
import com.download.story.status.statussaver.ui.HackyViewPager;
import com.download.story.status.statussaver.utils.AppUtils;
import com.download.story.status.statussaver.utils.DeviceInfoUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.InterstitialAdListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageViewer extends AppCompatActivity {


    PhotoPagerAdapter pagerAdapter;
    HackyViewPager viewPager;
    FloatingActionMenu fabMenu;
    public int position;
    private ArrayList<String> imagePaths;
    com.facebook.ads.AdView facebookBannerView;
    com.facebook.ads.InterstitialAd facebookInterstitial;
    private InterstitialAd adMobInterstitial;
    /**
     * Limits the Facebook interstitial to a single retry: it is set after the first failure and
     * never cleared, so later failures fall through to AdMob.
     */
    private boolean interstitialRetried = false;
    private String logTag = "Image Activity";
    private AppUtils gallerySaver;
    private AdView adView, fallbackAdView;
    /**
     * Static so that DeleteListener can set it through the class; read by setResultIfDeleted and
     * reset to false in onCreate.
     */
    static boolean deleted;


    /**
     * Sets RESULT_OK with an empty intent only after a confirmed delete; otherwise the activity
     * keeps the default RESULT_CANCELED.
     */
    public void setResultIfDeleted() {
        if (deleted) {
            setResult(RESULT_OK, new Intent());
        }
    }

    @Override
    public void onBackPressed() {
        setResultIfDeleted();
        // The imgBack counter paces interstitials. Values 0, 1 and 2 are incremented on back, so
        // from the fourth back press on (value 3 or more) the viewer tries to show an ad. The
        // counter goes back to 0 only inside showInterstitial when an ad was actually shown, so
        // with no ad ready it stays at 3 and the next back press tries again.
        int backCount = DeviceInfoUtils.getStatusPref(this,"imgBack");
        if (backCount >=3 ) {
            showInterstitial();
        }else {
            DeviceInfoUtils.setStatusPref(this, "imgBack", backCount+1);
        }
        finish();
        // Must follow finish() so that the slide animation replaces the default exit transition.
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
        DeviceInfoUtils.checkRateDialog(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image);

        deleted = false;
        gallerySaver = new AppUtils(ImageViewer.this);
        final Intent intent = getIntent();
        // The pager starts at this index; getExtras() is dereferenced directly, so the extras must
        // be present.
        position = intent.getExtras().getInt("position");
        imagePaths = intent.getStringArrayListExtra("list");

        fabMenu = findViewById(R.id.menu);
        FloatingActionButton saveButton = findViewById(R.id.save);
        FloatingActionButton wallButton = findViewById(R.id.wall);
        FloatingActionButton repButton = findViewById(R.id.rep);
        FloatingActionButton dltButton = findViewById(R.id.dlt);
        FloatingActionButton shareButton = findViewById(R.id.share);

        viewPager = findViewById(R.id.pager);
        // The adapter keeps this same ArrayList rather than a copy, so removeItem also removes
        // from imagePaths and getImageFile stays aligned with the pager indices.
        pagerAdapter = new ImageViewer.PhotoPagerAdapter(this, imagePaths);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(position);

        // Both preferences default to true: deleteFab shows the delete button, and
        // show_hide_fab_menu makes each action close the floating menu afterwards.
        boolean deleteFab = PreferenceManager.getDefaultSharedPreferences(ImageViewer.this).getBoolean("deleteFab", true);
        final boolean showHideFabMenu = PreferenceManager.getDefaultSharedPreferences(ImageViewer.this).getBoolean("show_hide_fab_menu", true);

        if (deleteFab) {
            dltButton.setVisibility(View.VISIBLE);
        } else {
            dltButton.setVisibility(View.GONE);
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each action works on viewPager.getCurrentItem(), the page shown when the button
                // is tapped.
                gallerySaver.saveStatusToGallery(getImageFile(viewPager.getCurrentItem()));
                Toast.makeText(ImageViewer.this, "Image Saved to Gallery :)", Toast.LENGTH_SHORT).show();
                if (showHideFabMenu) {
                    fabMenu.close(true);
                }
            }
        });


        wallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String authorities = getApplicationContext().getPackageName() + ".fileprovider";
                    Uri contentUri = FileProvider.getUriForFile(ImageViewer.this, authorities, getImageFile(viewPager.getCurrentItem()));
                    // ACTION_ATTACH_DATA asks the app picked in the chooser to attach the image
                    // somewhere, such as a wallpaper or a contact photo.
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(contentUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, "Set as: "));

                    if (showHideFabMenu) {
                        fabMenu.close(true);
                    }
                } else {
                    String filePath = getImageFile(viewPager.getCurrentItem()).getAbsolutePath();
                    Uri imageUri = Uri.parse("file://" + filePath);
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(imageUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, "Set as: "));

                    if (showHideFabMenu) {
                        fabMenu.close(true);
                    }
                }
            }
        });


        repButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String authorities = getPackageName() + ".fileprovider";
                    Uri contentUri = FileProvider.getUriForFile(ImageViewer.this, authorities, getImageFile(viewPager.getCurrentItem()));

                    Intent whatsappIntent = new Intent(Intent.ACTION_SEND);

                    whatsappIntent.setType("image/*");
                    // setPackage limits ACTION_SEND to one app with no chooser. If that package is
                    // not installed, startActivity throws ActivityNotFoundException, which is
                    // caught and shown as a toast.
                    whatsappIntent.setPackage("com.whatsapp");
                    whatsappIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

                    whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    try {
                        startActivity(whatsappIntent);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Log.e("Whatsapp", "not found");
                        Toast.makeText(ImageViewer.this, "WhatsApp Not Install On Your Device!!!", Toast.LENGTH_SHORT).show();
                    }

                    if (showHideFabMenu) {
                        fabMenu.close(true);
                    }
                } else {
                    Uri uri = Uri.parse("file://" + getImageFile(viewPager.getCurrentItem()).getAbsolutePath());
                    Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
                    whatsappIntent.setType("image/*");
                    whatsappIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    whatsappIntent.setPackage("com.whatsapp");
                    try {
                        startActivity(whatsappIntent);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Log.e("Whatsapp", "not found");
                        Toast.makeText(ImageViewer.this, "WhatsApp Not Install On Your Device!!!", Toast.LENGTH_SHORT).show();
                    }

                    if (showHideFabMenu) {
                        fabMenu.close(true);
                    }
                }
            }
        });

        // Deletion is handed to DeleteListener, which reaches back into pagerAdapter, viewPager
        // and fabMenu on this activity.
        dltButton.setOnClickListener(new DeleteListener(ImageViewer.this,showHideFabMenu));

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String authorities = getPackageName() + ".fileprovider";
                    Uri contentUri = FileProvider.getUriForFile(ImageViewer.this, authorities, getImageFile(viewPager.getCurrentItem()));

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);

                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    startActivity(Intent.createChooser(shareIntent, "Share Image Via"));

                    if (showHideFabMenu) {
                        fabMenu.close(true);
                    }
                } else {
                    Uri uri = Uri.parse("file://" + getImageFile(viewPager.getCurrentItem()).getAbsolutePath());
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                    startActivity(Intent.createChooser(shareIntent, "Share Image Via"));

                    if (showHideFabMenu) {
                        fabMenu.close(true);
                    }
                }
            }
        });

        // The interstitial is loaded only when the counter has already reached 3, that is, on the
        // visit where the next back press will try to show it; banners load on every visit.
        int backCount = DeviceInfoUtils.getStatusPref(this,"imgBack");
        if (backCount >= 3) {
            loadFacebookInterstitial();
        }
        loadBannerAd();

    }

    /* ---- Banner Ads loading start ---- */
    public void loadBannerAd() {
        // Banner waterfall: the Facebook banner is added to the adf container and loaded first.
        // Only its onError starts the AdMob adView, and only that view's failure hides it and
        // loads fallbackAdView. Each AdMob view is made visible only in its own onAdLoaded.
        adView = findViewById(R.id.adView);
        fallbackAdView = findViewById(R.id.adViewR);
        facebookBannerView = new com.facebook.ads.AdView(this, "YOUR_FACEBOOK_BANNER_PLACEMENT_ID", com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        FrameLayout adContainer = findViewById(R.id.adf);
        // Clearing the container first keeps a single Facebook banner in it if this method runs
        // again.
        adContainer.removeAllViews();
        adContainer.addView(facebookBannerView);
        AdListener adListener = new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                AdRequest adRequests = new AdRequest.Builder().build();
                adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        adView.setVisibility(View.GONE);
                        AdRequest adRequest = new AdRequest.Builder().build();
                        fallbackAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                fallbackAdView.setVisibility(View.VISIBLE);
                            }
                        });
                        fallbackAdView.loadAd(adRequest);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adView.setVisibility(View.VISIBLE);
                    }
                });
                adView.loadAd(adRequests);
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
        facebookBannerView.loadAd(facebookBannerView.buildLoadAdConfig()
                .withAdListener(adListener)
                .build());
    }

    /* ---- Interstitials Ad Loading start ---- */
    public void loadFacebookInterstitial() {
        // Each call creates a new Facebook interstitial and replaces the field, so
        // showInterstitial checks the latest one.
        facebookInterstitial = new com.facebook.ads.InterstitialAd(this, "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID");
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {}

            @Override
            public void onInterstitialDismissed(Ad ad) {}

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.d(logTag, "Interstitial ad failed to load: " + adError.getErrorMessage());
                // interstitialRetried is checked before it is set. On the first failure only a
                // retry is scheduled after 3000 ms, and it runs only if
                // DeviceInfoUtils.isNetworkConnected returns true; on any later failure AdMob is
                // loaded instead. Swapping the two blocks would load AdMob on the first failure as
                // well.
                if (interstitialRetried) {
                    loadAdMobInterstitial();
                }
                if (!interstitialRetried) {
                    interstitialRetried = true;
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (DeviceInfoUtils.isNetworkConnected(ImageViewer.this)) {
                                loadFacebookInterstitial();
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
        facebookInterstitial.loadAd(facebookInterstitial.buildLoadAdConfig()
                .withAdListener(interstitialAdListener)
                .build());
    }

    public void loadAdMobInterstitial() {
        // Stores the loaded ad for showInterstitial; once it is dismissed, a fresh Facebook
        // interstitial is requested, restarting the Facebook-first order. A failed load leaves
        // adMobInterstitial as it was.
        InterstitialAd.load(this, "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID", new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        adMobInterstitial = interstitialAd;
                        adMobInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                loadFacebookInterstitial();
                            }
                        });

                    }

                });
    }

    public void showInterstitial() {
        // Prefers a loaded Facebook ad, then any stored AdMob ad. The imgBack counter resets to 0
        // only when one of them is shown, and nothing happens if neither is ready.
        if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
            facebookInterstitial.show();
            DeviceInfoUtils.setStatusPref(this,"imgBack",0);
        } else if (adMobInterstitial != null) {
            adMobInterstitial.show(this);
            DeviceInfoUtils.setStatusPref(this,"imgBack",0);
        }
    }

    /**
     * Pager adapter over image paths; each page is a zoomable PhotoView filled by Glide from the
     * file at that index.
     */
    class PhotoPagerAdapter extends PagerAdapter {
        private Context context;
        private List<String> paths;

        PhotoPagerAdapter(Context context, List<String> paths) {
            this.paths = paths;
            this.context = context;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final PhotoView imageView = new PhotoView(context);
            imageView.setZoomable(true);
            File imageFile = new File(paths.get(position));
            // Glide loads asynchronously, so the view is added and returned as the page key before
            // the image arrives; isViewFromObject matches on that same view.
            Glide.with(context).load(imageFile).into(imageView);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);

        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes ViewPager drop and rebuild every page on
            // notifyDataSetChanged, which is how a removed path disappears after refresh().
            return POSITION_NONE;
        }


        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        void removeItem(int position) {
            // Removes from the list shared with ImageViewer.imagePaths; refresh() must follow so
            // that the pager redraws.
            paths.remove(position);
        }

        void refresh() {
            notifyDataSetChanged();
        }
    }

    public File getImageFile(int position) {
        // Reads imagePaths, which is the adapter's list, so the index is a current pager position;
        // an index past the end throws IndexOutOfBoundsException.
        return new File(imagePaths.get(position));
    }

}
