/*
 * Interstitial helper that never loads or shows anything: it is disabled, reports AdTypes.NONE, is
 * never ready, and unload has no work to do.
 */
package com.mivorio.dev686881.app843150;

import android.app.Activity;

public final class NoOpFullscreenHelper extends InterstitialHelperBase {
    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean loadInterstitial(final Activity activity) {
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdTypes.NONE;
    }

    /**
     * Returning false here, like isReady, signals that no ad was displayed.
     */
    @Override
    protected final boolean show(final Activity activity) {
        return false;
    }

    @Override
    protected final boolean isReady() {
        return false;
    }

    @Override
    protected final void unload() {
    }
}
