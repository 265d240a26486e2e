package com.mivorio.dev686881.app843150;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The user's ad consent and the screens' content ad. The app records no consent, so consent
 * counts as not given and ad requests are non-personalised.
 */
final class AdConsent {
    private static NativeAdHelperBase contentAdHelper;

    private AdConsent() {
    }

    static boolean isPersonalizedAdsAllowed() {
        return false;
    }

    /** Puts a content ad into the layout; the layout is hidden when no ad is attached. */
    static void loadContentAd(Activity activity, LinearLayout layout) {
        if (contentAdHelper == null) {
            contentAdHelper = new NoOpNativeHelper();
        }
        if (!contentAdHelper.isEnabled() || !contentAdHelper.attachToGroup(activity, layout, 0)) {
            layout.setVisibility(View.GONE);
        }
    }

    /** Drops the content-ad helper, so the next loadContentAd starts afresh. */
    static void reset() {
        contentAdHelper = null;
    }
}
