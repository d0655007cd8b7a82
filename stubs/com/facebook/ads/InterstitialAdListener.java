// Stand-in for the Audience Network SDK (not served here): interstitial callbacks; no interstitial ever shows here.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
