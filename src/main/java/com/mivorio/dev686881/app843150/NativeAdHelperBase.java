package com.mivorio.dev686881.app843150;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** Base of the native ad helpers, which put an ad view into a screen's layout. */
public abstract class NativeAdHelperBase {
    protected abstract boolean isEnabled();

    /** Fills the given ad view; false when there is no ad. */
    protected abstract boolean attachView(Activity activity, View nativeAdView);

    protected abstract int getAdType();

    /** Adds an ad to the group at the given position; false when none was added. */
    public abstract boolean attachToGroup(Activity activity, ViewGroup group, int position);
}
