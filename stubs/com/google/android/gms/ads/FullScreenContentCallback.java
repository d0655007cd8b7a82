// Stand-in for Google Mobile Ads (not served here): full-screen callbacks; never called, as no interstitial exists.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }
}
