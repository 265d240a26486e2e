/*
 * Wraps a Google Mobile Ads interstitial for one ad unit and pauses app audio while the ad is on
 * screen. loadInterstitial creates a fresh ad, attaches a listener and starts loading a request
 * from buildAdRequest; show displays the ad only once it has loaded. Before showing, show asks
 * AudioService to pause and registers a receiver, using state inherited from the base class
 * (activeContext, pausedAudioItem, awaitingAudioPause, audioServiceExists). The listener's
 * onAdClosed reads that same state to resume playback and then resets it. Closing, a failed load,
 * unload and dispose all drop the ad reference, so the next load starts over.
 */
package com.mivorio.dev686881.app843150;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase {
    /**
     * Ad unit given to each InterstitialAd this helper creates; it is fixed at construction.
     */
    private String unitId;
    /**
     * Current ad, or null when none is loading or loaded; each loadInterstitial call with a
     * non-null activity replaces it.
     */
    InterstitialAd interstitialAd;

    public AdMobInterstitial(String unitId) {
        this.unitId = unitId;
    }

    /**
     * Adds each id in testDevices to builder in list order and returns the same builder so calls
     * can chain; an empty list adds nothing, and a null builder comes back as null.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> testDevices) {
        if (builder != null && !testDevices.isEmpty()) {
            for (int i = 0; i < testDevices.size(); ++i) {
                builder.addTestDevice(testDevices.get(i));
            }
        }

        return builder;
    }

    /**
     * Builds the request in three steps: the fixed test device ids, then ids taken from a
     * comma-separated string, then the non-personalized flag when consent does not allow
     * personalized ads.
     */
    private static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

        List<String> devices = Arrays.asList(new String[]{"C39203941AC786B976B85F06ACEB89BE","5444FE11789FF7333B9F56DB9EC0C446","390628E1FDFD79E35567637E2603A8EB","EED192D773A9B7436C3A9A743587FA4D","622AA3C27ADCC76B9ABFE62D22F8D4EF","2286CDC2A13EC017EDC99FCD411F0C92","40B1500D2CDD19C0520EF1919AB29C70","E43A84FAA5F4D1437B4F711DB66BCD5E","C59B8D0CED3705D8942A7832FB2A3C28"});

        AdRequest.Builder withTestDevices = addTestDevices(builder, devices);
        String configuredDevices = "";
        List<String> devicesList = new ArrayList<String>();
        if (!configuredDevices.isEmpty()) {
            // Splits on commas and trims whitespace around them, so "a , b,c" gives [a, b, c].
            devicesList = Arrays.asList(configuredDevices.split("\\s*,\\s*"));
        }
        withTestDevices = addTestDevices(withTestDevices, devicesList);

        if (!AdConsent.isPersonalizedAdsAllowed())
        {
            // Request non-personalized ads
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            withTestDevices.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return withTestDevices.build();
    }

    @Override
    protected final boolean isEnabled() {
        return true;
    }

    /**
     * Returns false only for a null activity. Otherwise it builds a new ad on the application
     * context rather than the activity, starts loading, and returns true before the load finishes.
     */
    @Override
    protected final boolean loadInterstitial(Activity activity) {
        if(activity == null) {
            return false;
        }

        this.interstitialAd = new InterstitialAd(activity.getApplicationContext());
        this.interstitialAd.setAdUnitId(this.unitId);

        if (this.interstitialAd != null) {
            // A freshly built ad has not loaded yet, so this branch is where the request is sent.
            if (!this.interstitialAd.isLoaded()) {
                AdRequest adRequest = buildAdRequest();

                this.interstitialAd.setAdListener(new AdListener() {
                    // Runs after the user dismisses the ad. Audio is touched only when show found
                    // the service; activeContext is cleared in every case before the base class is
                    // told the interstitial closed.
                    @Override
                    public final void onAdClosed() {
                        AdMobInterstitial.this.interstitialAd = null;
                        if (activeContext != null && audioServiceExists) {
                            unregisterAudioReceiver();
                            // If an item was recorded as paused, a PLAY_IF_PAUSED intent carrying
                            // it resumes playback and the item is cleared; otherwise the pause is
                            // simply no longer awaited.
                            if (pausedAudioItem != null) {
                                Intent playIntent = new Intent("com.mivorio.dev686881.app843150.audio.action.PLAY_IF_PAUSED", null, activeContext, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev686881.app843150.extra.AUDIO_ITEM", pausedAudioItem);
                                activeContext.startService(playIntent);
                                pausedAudioItem = null;
                            } else {
                                awaitingAudioPause = false;
                            }
                        }
                        activeContext = null;
                        AdMobInterstitial.this.onInterstitialClosed();
                    }

                    // After a failed load there is nothing to show, so the ad is dropped and the
                    // base class is notified; errorCode is not used.
                    @Override
                    public final void onAdFailedToLoad(int errorCode) {
                        AdMobInterstitial.this.interstitialAd = null;
                        AdMobInterstitial.this.onInterstitialFailed();
                    }

                    @Override
                    public final void onAdLoaded() {
                    }

                    @Override
                    public final void onAdOpened() {
                    }
                });

                this.interstitialAd.loadAd(adRequest);
            }
            // True means loading started, not that an ad is ready; isReady reports readiness.
            return true;
        }
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdTypes.ADMOB;
    }

    /**
     * Shows the ad only when it has finished loading and returns whether it did; otherwise no
     * state changes and false is returned.
     */
    @Override
    protected final boolean show(Activity activity) {
        if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
            broadcastManager = LocalBroadcastManager.getInstance(activity);
            activeContext = activity;
            // The receiver is registered and the pause marked as awaited before the pause intent
            // goes out, so a reply from the service is not missed.
            registerAudioReceiver();
            awaitingAudioPause = true;
            Intent pauseIntent = new Intent("com.mivorio.dev686881.app843150.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class);
            // startService returns null when no matching service exists, which is how this code
            // learns there is nothing to pause.
            audioServiceExists = activity.startService(pauseIntent) != null;
            // Without the service, all audio state is rolled back and the receiver removed, but
            // the ad is still shown below.
            if (!audioServiceExists) {
                Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                activeContext = null;
                awaitingAudioPause = false;
                unregisterAudioReceiver();
            }
            interstitialAd.show();

            return true;
        }
        return false;
    }

    @Override
    protected final boolean isReady() {
        return this.interstitialAd != null && this.interstitialAd.isLoaded();
    }

    /**
     * unload and dispose both just drop the ad reference; a later loadInterstitial creates a new
     * ad.
     */
    @Override
    protected final void unload() {
        if (this.interstitialAd != null) {
            this.interstitialAd = null;
        }
    }

    @Override
    protected final void dispose() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }
}
