/*
 * Robolectric tests that drive AudioService and SoundboardService by handing intents to
 * onStartCommand, then check the state broadcasts, the now-playing text, the foreground
 * notification, audio focus and the shadow MediaPlayer. setUp builds a fresh service for each test
 * and registers a Broadcasts recorder before it. The shadow media provider makes every track 1000
 * ms long with no prepare delay, so idling the main looper for 1000 ms plays one track to its end.
 * From the titles the tests check, index 0 is "Tone A", index 2 is the streamed "Remote tone" and
 * index 3 is "Live stream".
 */
package com.mivorio.dev686881.app843150;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by every action, extra and broadcast name used below.
     */
    private static final String P = "com.mivorio.dev686881.app843150.";
    private final Application context = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;
    private AudioService service;

    @Before
    public void setUp() {
        // Every data source reports a 1000 ms duration and a zero preparation delay; the
        // completion tests depend on both numbers.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Registered before the service is created, so broadcasts sent during onCreate are
        // recorded too.
        broadcasts = new Broadcasts(P + "broadcast.STATE_CHANGED", P + "broadcast.ERROR", P + "broadcast.PAUSED",
                P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        // create() runs onCreate only; each test sends its own start commands.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    @After
    public void tearDown() {
        // Clears the media info provider and any exceptions added with addException, so they don't
        // carry into the next test.
        ShadowMediaPlayer.resetStaticState();
    }

    /**
     * Builds a playlist from four parallel resource arrays of files, titles, descriptions and
     * types; every call returns a new Playlist instance.
     */
    static Playlist trackList(Context context) {
        Playlist.Builder builder = new Playlist.Builder(context).addTracks(context, R.array.Audio375687_track_files,
                R.array.Audio375687_track_titles, R.array.Audio375687_track_descriptions, R.array.Audio375687_track_types);
        builder.name = "Audio375687/playlist_843150_686881_375687";
        builder.id = P + "Audio375687";
        return builder.build();
    }

    /**
     * An index of -1 leaves TRACK_INDEX out of the intent, as pause, stop, skip and rewind need.
     * Idling the main looper afterwards runs posted work and delivers the local broadcasts before
     * the asserts.
     */
    private void command(AudioService target, String action, int index) {
        Intent intent = new Intent(action);
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        target.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the STATE extra of each STATE_CHANGED broadcast, in arrival order.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playPauseResumeAndStop() throws Exception {
        service.setPlaylist(trackList(context));
        command(service, service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        // await returns the newest NOW_PLAYING_TEXT_CHANGED broadcast, after running the looper
        // until one has arrived.
        assertEquals("Tone A", broadcasts.await(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached());
        assertTrue(shadowOf(service.player.mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED);

        command(service, service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        MediaPlayer player = service.player.mediaPlayer;
        // The play action while paused must resume the existing MediaPlayer; assertSame fails if a
        // new one was created.
        command(service, service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertSame(player, service.player.mediaPlayer);

        command(service, service.getStopAction(), -1);
        // Pausing, resuming and stopping each add exactly one state to the list.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        assertNull(service.getCurrentItem());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void skipAndRewindMoveThroughTheList() {
        service.setPlaylist(trackList(context));
        // Start at index 1 and skip to index 2, which is streamed; two rewinds then go back
        // through index 1 to index 0, which is local.
        command(service, service.getPlayAction(), 1);
        command(service, service.getSkipAction(), -1);
        assertEquals("Remote tone", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        command(service, service.getRewindAction(), -1);
        command(service, service.getRewindAction(), -1);
        assertEquals("Tone A", service.getNowPlayingText());
        assertFalse(service.isStreaming());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        Playlist list = trackList(context);
        service.setPlaylist(list);
        command(service, service.getPlayAction(), 2);
        // 1000 ms is one full track, so index 2 completes and playback moves on to index 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Live stream", service.getNowPlayingText());
        assertFalse(service.player.hasCapability(MediaPlayerWrapper.Capability.SEEK_TO));

        // Index 3 is the last item, so under the default repeat mode its completion stops the
        // service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service, service.getPlayAction(), 3);
        // With ONE_TRACK, completion replays index 3 rather than stopping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, completing the last index wraps to index 0, "Tone A".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Tone A", service.getNowPlayingText());
    }

    @Test
    public void pausesForAnAdAndResumesThePausedItemOnly() throws Exception {
        service.setPlaylist(trackList(context));
        command(service, service.getPlayAction(), 0);
        // PAUSE_IF_PLAYING announces the paused item in a PAUSED broadcast; the test later returns
        // that item to resume.
        command(service, P + "audio.action.PAUSE_IF_PLAYING", -1);
        AudioItem paused = broadcasts.await(P + "broadcast.PAUSED").getParcelableExtra(P + "extra.AUDIO_ITEM");
        assertEquals("Tone A", paused.title);
        assertTrue(service.isPaused());

        // An item other than the paused one (index 1) must leave the service paused.
        service.onStartCommand(new Intent(P + "audio.action.PLAY_IF_PAUSED")
                .putExtra(P + "extra.AUDIO_ITEM", trackList(context).getItem(1)), 0, 2);
        assertTrue(service.isPaused());
        service.onStartCommand(new Intent(P + "audio.action.PLAY_IF_PAUSED").putExtra(P + "extra.AUDIO_ITEM", paused), 0, 3);
        assertTrue(service.isPlaying());
    }

    @Test
    public void focusIsRequestedForPlaybackAndAbandonedOnStop() {
        service.setPlaylist(trackList(context));
        command(service, service.getPlayAction(), 0);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Starting playback asks for permanent focus, AUDIOFOCUS_GAIN.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).getLastAudioFocusRequest().durationHint);
        assertEquals(AudioFocus.FOCUSED, service.audioFocus);

        // A transient loss pauses playback, and regaining focus resumes it.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        command(service, service.getStopAction(), -1);
        assertEquals(AudioFocus.NO_FOCUS, service.audioFocus);
        assertNotNull(shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void unplayableUrlGivesTheErrorBroadcast() throws Exception {
        // URI of index 2; the shadow player throws an IOException when that source is set, and the
        // error message must name the URI.
        String uri = context.getResources().getStringArray(R.array.Audio375687_track_files)[2];
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new java.io.IOException("unplayable"));
        service.setPlaylist(trackList(context));
        command(service, service.getPlayAction(), 2);
        assertTrue(broadcasts.await(P + "broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains(uri));
        assertTrue(service.isStopped());
    }

    @Test
    public void soundboardPlayWhilePlayingRestartsTheClip() {
        SoundboardService soundboard = Robolectric.buildService(SoundboardService.class).create().get();
        soundboard.setPlaylist(trackList(context));
        command(soundboard, soundboard.getPlayAction(), 0);
        MediaPlayer player = soundboard.player.mediaPlayer;
        // Moves the position to 200 ms, so the check below shows that a second play restarted the
        // clip at 0 on the same player.
        player.seekTo(200);
        soundboard.onStartCommand(new Intent(soundboard.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 0), 0, 2);
        assertSame(player, soundboard.player.mediaPlayer);
        assertEquals(0, shadowOf(soundboard.player.mediaPlayer).getCurrentPositionRaw());
        assertTrue(soundboard.isPlaying());
    }

    @Test
    public void soundboardClipThatEndsLeavesTheServiceAsStopDoes() {
        SoundboardService soundboard = Robolectric.buildService(SoundboardService.class).create().get();
        soundboard.setPlaylist(trackList(context));
        command(soundboard, soundboard.getPlayAction(), 0);
        assertEquals(AudioFocus.FOCUSED, soundboard.audioFocus);
        MediaPlayer player = soundboard.player.mediaPlayer;
        // One 1000 ms clip ends. The service must then be in the same place a stop leaves it:
        // focus abandoned, notification removed and the player in END state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(soundboard.isStopped());
        assertEquals(AudioFocus.NO_FOCUS, soundboard.audioFocus);
        assertNull(shadowOf(soundboard).getLastForegroundNotification());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void managersHandTheServiceTheListItPlays() throws Exception {
        Playlist playing = trackList(context);
        service.setPlaylist(playing);
        command(service, service.getPlayAction(), 1);
        Playlist expanded = trackList(context);
        // The static callback hands over an expanded copy of the playing list; the looper is idled
        // before the check, and the current index 1 must carry over to the new list.
        AudioService.onPlaylistExpanded(expanded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(expanded, service.getPlaylist());
        assertEquals(1, expanded.getCurrentIndex());

        Intent load = Audio375687_PlaylistManager.buildLoadIntent(context, "Audio375687_playlist.json");
        // A play request for another playlist id carries a PendingIntent that loads it. The
        // service fires it, which starts the load action, and plays index 0 once onPlaylistLoaded
        // delivers a list with the matching id.
        Intent play = new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 0)
                .putExtra(P + "extra.PLAYLIST_ID", "Other")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        service.onStartCommand(play, 0, 2);
        assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());
        Playlist other = trackList(context);
        other.id = "Other";
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(other, service.getPlaylist());
        assertEquals("Tone A", service.getNowPlayingText());
    }
}
