// Stand-in for Google Mobile Ads' AdListener (the real SDK is not served here): the events of an
// ad, reported by the stand-in InterstitialAd on the main looper.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
