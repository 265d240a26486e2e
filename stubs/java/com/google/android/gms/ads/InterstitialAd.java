// Stand-in for Google Mobile Ads' InterstitialAd (the real SDK is not served here). No network
// and no canned ads: loadAd succeeds at once when a unit id is set, and fails with
// AdRequest.ERROR_CODE_INVALID_REQUEST when the unit id is null or blank (that is how a failed load
// is reached). show() opens the loaded ad at once and dismisses it CLOSE_DELAY_MILLIS later, as a
// user closing it would. The listener hears of every event on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    /** How long a shown ad stays open, in main-looper time. */
    public static final long CLOSE_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        final boolean valid = adUnitId != null && adUnitId.trim().length() > 0;
        handler.post(() -> {
            loaded = valid;
            if (adListener == null) {
                return;
            }
            if (valid) {
                adListener.onAdLoaded();
            } else {
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the loaded ad; does nothing when none is loaded. A shown ad is used up. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        final AdListener listener = adListener;
        if (listener != null) {
            handler.post(listener::onAdOpened);
            handler.postDelayed(listener::onAdClosed, CLOSE_DELAY_MILLIS);
        }
    }
}
