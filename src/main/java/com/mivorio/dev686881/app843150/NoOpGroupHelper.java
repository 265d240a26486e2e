/*
 * Group-ad helper stub: it is disabled, has type AdTypes.NONE, and every attach method returns
 * false without touching the views.
 */
package com.mivorio.dev686881.app843150;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpGroupHelper extends NativeAdHelperBase {
    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean attachView(final Activity activity, final View nativeAdView) {
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdTypes.NONE;
    }

    /**
     * No view is inserted at any position; the call only reports failure.
     */
    @Override
    public final boolean attachToGroup(final Activity activity, final ViewGroup group, final int position) {
        return false;
    }
}
