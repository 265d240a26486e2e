/*
 * Drives AdMobInterstitial through load, show and close under Robolectric, moving main-looper time
 * by hand. When an AudioService can be started, showing the ad sends it a pause-if-playing command
 * and the ad keeps the paused item. Closing then sends play-if-paused, which resumes that same
 * item. When startService finds nothing, the ad neither listens for pause broadcasts nor sends
 * commands. Other tests cover a failed load, the request built without consent, and the no-op
 * helpers.
 */
package com.mivorio.dev686881.app843150;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.time.Duration;

/** AdMobInterstitial through the stand-in ad SDK, with and without a playing AudioService. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    private static final String P = "com.mivorio.dev686881.app843150.";

    /** A host where AudioService does not exist: startService finds nothing. */
    public static class NoServiceActivity extends Activity {
        @Override
        public ComponentName startService(Intent service) {
            // Returning null without calling the superclass tells the caller that no service
            // answered, and nothing is recorded as started.
            return null;
        }
    }

    private static void idle() {
        // Runs every message already due on the main looper without moving its clock, which
        // delivers posted ad and service callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void closeAd() {
        // Moves the looper clock forward by InterstitialAd.CLOSE_DELAY_MILLIS, so the ad's close
        // and whatever it posts run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InterstitialAd.CLOSE_DELAY_MILLIS));
    }

    private static AdMobInterstitial loadedAd(Activity activity) {
        // load must be accepted at once, but the ad reports loaded only after the looper has run.
        AdMobInterstitial ad = new AdMobInterstitial(activity.getString(R.string.admob_interstitial_unit_id));
        assertTrue(ad.load(activity));
        idle();
        assertTrue(ad.isLoaded());
        return ad;
    }

    /** Delivers what the helper started to the running service, as the system would. */
    private static void deliver(AudioService service, String action) {
        // Consumes the oldest intent the application started and checks its action, so successive
        // calls follow the order the commands were sent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(P + "audio.action." + action, intent.getAction());
        service.onStartCommand(intent, 0, 2);
        idle();
    }

    @Test
    public void showingPausesAudioAndClosingResumesTheSameItem() {
        // Every data source reports a 10000 ms duration with no preparation delay, so playback
        // starts as soon as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.Builder builder = new Playlist.Builder(service).addTracks(service, R.array.Audio375687_track_files,
                R.array.Audio375687_track_titles, R.array.Audio375687_track_descriptions, R.array.Audio375687_track_types);
        builder.name = "Audio375687/playlist";
        service.setPlaylist(builder.build());
        // Starts the third track (index 2) by calling onStartCommand on the service directly, not
        // through startService.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 2), 0, 1);
        idle();
        assertTrue(service.isPlaying());
        AudioItem playing = service.getCurrentItem();

        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        AdMobInterstitial ad = loadedAd(activity);
        assertTrue(ad.showIfReady(activity));
        // Showing found the service through the activity, so a pause command is now queued for
        // deliver to check.
        assertTrue(ad.audioServiceExists);
        deliver(service, "PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
        // After the service has paused, the ad holds an item equal to the one that was playing.
        assertTrue(AudioItem.areEqual(playing, ad.pausedAudioItem));

        closeAd();
        // Closing sent play-if-paused, and the same item resumes. The ad then forgets the item and
        // is no longer loaded, so one load serves one showing.
        deliver(service, "PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
        assertTrue(AudioItem.areEqual(playing, service.getCurrentItem()));
        assertNull(ad.pausedAudioItem);
        assertFalse(ad.isLoaded());
        service.onDestroy();
    }

    @Test
    public void withoutAudioServiceTheAdShowsWithoutListening() {
        Activity activity = Robolectric.buildActivity(NoServiceActivity.class).create().get();
        AdMobInterstitial ad = loadedAd(activity);
        assertTrue(ad.showIfReady(activity));
        // startService returned null, so the ad records no service and does not wait for a pause.
        assertFalse(ad.audioServiceExists);
        assertFalse(ad.awaitingAudioPause);

        // A pause broadcast from outside must be ignored because the ad is not listening, so this
        // item never reaches pausedAudioItem.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(P + "broadcast.PAUSED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.AUDIO_ITEM", new AudioItem(AudioItem.Type.ASSET, "a.mp3", "A", null)));
        closeAd();
        assertNull(ad.pausedAudioItem);
        assertFalse(ad.isLoaded());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void failedLoadIsNotReady() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // A blank unit id still lets load start and create the ad. The load then fails on the
        // looper, the reference is dropped, and the ad is never ready.
        AdMobInterstitial ad = new AdMobInterstitial(" ");
        assertTrue(ad.load(activity));
        assertNotNull(ad.interstitialAd);
        idle();
        assertNull(ad.interstitialAd);
        assertFalse(ad.isLoaded());
        assertFalse(ad.showIfReady(activity));
    }

    @Test
    public void requestIsNonPersonalisedWithoutConsent() throws Exception {
        assertFalse(AdConsent.isPersonalizedAdsAllowed());
        // buildAdRequest is private and static, hence setAccessible and invoke with a null target.
        Method build = AdMobInterstitial.class.getDeclaredMethod("buildAdRequest");
        build.setAccessible(true);
        AdRequest request = (AdRequest) build.invoke(null);
        // AdMob treats npa set to 1 in its adapter's extras bundle as a request for
        // non-personalised ads.
        assertEquals("1", request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    @Test
    public void noOpHelpersAreDisabledAndAttachNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // Every no-op helper of either base type must report itself disabled and refuse to load,
        // be loaded or show.
        for (InterstitialHelperBase helper : new InterstitialHelperBase[]{
                new NoOpInterstitialHelper(), new NoOpPopupHelper(), new NoOpFullscreenHelper()}) {
            assertFalse(helper.isEnabled());
            assertFalse(helper.load(activity));
            assertFalse(helper.isLoaded());
            assertFalse(helper.showIfReady(activity));
        }
        LinearLayout layout = new LinearLayout(activity);
        for (NativeAdHelperBase helper : new NativeAdHelperBase[]{
                new NoOpNativeHelper(), new NoOpBannerHelper(), new NoOpFeedHelper(), new NoOpGroupHelper()}) {
            assertFalse(helper.isEnabled());
            assertFalse(helper.attachToGroup(activity, layout, 0));
        }
        // With nothing to add, loadContentAd leaves the layout empty and hides it.
        AdConsent.loadContentAd(activity, layout);
        assertEquals(0, layout.getChildCount());
        assertEquals(View.GONE, layout.getVisibility());
    }
}
