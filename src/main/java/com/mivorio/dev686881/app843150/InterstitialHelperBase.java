package com.mivorio.dev686881.app843150;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the interstitial helpers. A screen calls load to fetch an ad and showIfReady to show
 * it; a subclass does the work in the hooks. While an ad is shown, AudioService's PAUSED broadcast
 * names the item that the subclass resumes once the ad closes.
 */
public abstract class InterstitialHelperBase {
    private static final String P = "com.mivorio.dev686881.app843150.";

    protected Context activeContext;
    protected boolean audioServiceExists;
    protected AudioItem pausedAudioItem;
    protected boolean awaitingAudioPause;
    protected LocalBroadcastManager broadcastManager;
    private BroadcastReceiver audioReceiver;

    protected abstract boolean isEnabled();

    /** Starts loading an ad; true when a request went out or an ad is already loaded. */
    protected abstract boolean loadInterstitial(Activity activity);

    protected abstract int getAdType();

    /** Shows the loaded ad; false when there is none. */
    protected abstract boolean show(Activity activity);

    protected abstract boolean isReady();

    /** Drops the loaded ad. */
    protected abstract void unload();

    /** Releases what the helper holds; nothing by default. */
    protected void dispose() {
    }

    /** Starts loading an ad when the helper is enabled. */
    public boolean load(Activity activity) {
        return isEnabled() && loadInterstitial(activity);
    }

    public boolean isLoaded() {
        return isReady();
    }

    /** Shows the ad when one is loaded; false otherwise. */
    public boolean showIfReady(Activity activity) {
        return isEnabled() && isReady() && show(activity);
    }

    /** Drops the ad and stops listening, for a screen that is going away. */
    public void release() {
        unregisterAudioReceiver();
        unload();
        dispose();
    }

    /** Listens on broadcastManager for the audio service's PAUSED broadcast. */
    protected void registerAudioReceiver() {
        if (audioReceiver != null) {
            return;
        }
        audioReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (awaitingAudioPause) {
                    pausedAudioItem = intent.getParcelableExtra(P + "extra.AUDIO_ITEM");
                    awaitingAudioPause = false;
                }
            }
        };
        IntentFilter filter = new IntentFilter(P + "broadcast.PAUSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(audioReceiver, filter);
    }

    protected void unregisterAudioReceiver() {
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
    }

    /** Called by a subclass once its shown ad has closed and the audio was handed back. */
    protected void onInterstitialClosed() {
    }

    /** Called by a subclass when its ad failed to load and was dropped. */
    protected void onInterstitialFailed() {
    }
}
