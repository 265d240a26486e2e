/*
 * Plays one playlist track at a time and is driven by two sources: the intent actions dispatched
 * in onStartCommand, and the MediaPlayer's prepared, completion and error callbacks.
 * play(AudioItem) is the path to a new track. It releases the old player, picks the source (asset
 * folder, cache file or URL), requests focus and prepares asynchronously; onPrepared then starts
 * playback. Every state change goes through setPlaybackState, which mirrors the state into the
 * playlist and broadcasts it. Playlist managers reach the running service through the static
 * current field. Their lists are posted to the main thread, where takePlaylist either starts a
 * pending autoplay or swaps in an updated copy of the held list.
 */
package com.mivorio.dev686881.app843150;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist, one MediaPlayer at a time, as commanded by intents: asset tracks
 * from the playlist's folder in the assets, remote ones by URL. At the end of a track it moves on by
 * the playlist's repeat and shuffle modes. Its state goes out to the screens as local broadcasts,
 * and it shows a notification while it plays. Clients bind to it for the shared playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from play(AudioItem) until onPrepared; only Playing and Paused count as
     * prepared.
     */
    enum State { Preparing, Stopped, Playing, Paused }

    private static final String P = "com.mivorio.dev686881.app843150.";
    private static final String ACTION = P + "audio.action.";
    private static final String CHANNEL = "audio_playback";
    /** The audio cache's file that both screens select. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running audio service, which the playlist managers hand new lists to. */
    private static volatile AudioService current;

    /**
     * Change it only through setPlaybackState, which also copies it into the playlist and
     * broadcasts it.
     */
    protected State playbackState = State.Stopped;
    /**
     * Null before the first track and after releasePlayer; its MediaPlayer is queried only while
     * isPrepared() holds.
     */
    protected MediaPlayerWrapper player;
    protected AudioFocus audioFocus = AudioFocus.NO_FOCUS;
    /**
     * Created in onCreate; the focus methods check it for null.
     */
    protected AudioFocusHelper audioFocusHelper;

    /** Retries of the current track after a player error; reset whenever a client sets a list. */
    public int retryCount;

    private Playlist playlist;
    private AudioItem currentItem;
    /** The current remote track plays from its downloaded file in the audio cache. */
    private boolean fromCache;
    /**
     * True while a play intent waits for its list to load; takePlaylist clears it when that list
     * arrives, and a cancelled load intent clears it at once.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    /**
     * Keeps the intent's TRACK_INDEX, which may be -1 when the intent had none.
     */
    private int pendingIndex = -1;
    /**
     * Set only when a transient focus loss paused playback; a user pause or a regained focus
     * clears it.
     */
    private boolean resumeOnFocusGain;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so lists handed over from other threads are applied on the main
     * thread.
     */
    private Handler handler;

    /** A list that a playlist manager loaded: the service takes it when it plays that list. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        // Reads the volatile field once, so the same instance is checked and used even if current
        // changes meanwhile.
        final AudioService service = current;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(playlist);
                }
            });
        }
    }

    private void takePlaylist(Playlist newPlaylist) {
        // This is the list a play intent was waiting for: adopt it, jump to the stored index and
        // start the track.
        if (autoPlay && newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            setPlaylist(newPlaylist);
            playlist.setCurrentIndex(pendingIndex);
            autoPlay = false;
            playCurrent();
        } else if (playlist != null && playlist.matches(newPlaylist)) {
            // An updated copy of the held list keeps the user's modes and the player state. It
            // re-finds the playing track by URI, because the track's position may differ in the
            // new list. A list that fits neither case is ignored.
            newPlaylist.repeatMode = playlist.repeatMode;
            newPlaylist.shuffleMode = playlist.shuffleMode;
            newPlaylist.playerState = playbackState;
            newPlaylist.setCurrentIndex(currentItem != null ? newPlaylist.indexOfUri(currentItem.uri) : -1);
            playlist = newPlaylist;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        audioFocusHelper = new AudioFocusHelper(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Only a service reporting playback type 0 registers, so a subclass returning another type
        // never receives playlist hand-overs.
        if (getPlaybackType() == 0) {
            current = this;
        }
    }

    @Override
    public void onDestroy() {
        // Clears the field only if it still points here, so a newer instance stays registered.
        if (current == this) {
            current = null;
        }
        releasePlayer();
        abandonAudioFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        // The five main actions come from overridable getters, while URL, PAUSE_IF_PLAYING and
        // PLAY_IF_PAUSED are fixed under the ACTION prefix.
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        } else if ((ACTION + "URL").equals(action)) {
            playUrl(intent);
        } else if ((ACTION + "PAUSE_IF_PLAYING").equals(action)) {
            pauseIfPlaying();
        } else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
            playIfPaused(intent);
        }
        // The system will not recreate the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    /** Next track. */
    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    /** Previous track. */
    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    /** The PLAYER_TYPE of this service's broadcasts. */
    int getPlaybackType() {
        // Decides both registration as current and the PLAYER_TYPE extra of state broadcasts.
        return 0;
    }

    /** The content type of the audio attributes. */
    int getContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    protected void onPlaybackStarted() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackPaused() {
    }

    /** At the end of a track the next one plays, as the playlist's modes say. */
    protected void onPlaybackCompleted() {
        // If next reports no track, nothing starts, and onCompletion then stops the service.
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            playCurrent();
        }
    }

    protected void onTrackChanged(String track) {
        broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", track));
    }

    protected void onPlaybackProgress(String track, long position) {
        // The position is narrowed to int for the extra.
        broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", (int) position));
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    State getState() {
        return playbackState;
    }

    boolean isPrepared() {
        return playbackState == State.Playing || playbackState == State.Paused;
    }

    boolean isPlaying() {
        return playbackState == State.Playing;
    }

    boolean isPaused() {
        return playbackState == State.Paused;
    }

    boolean isStopped() {
        return playbackState == State.Stopped;
    }

    /** Playing from the network rather than from the app or the audio cache. */
    boolean isStreaming() {
        return currentItem != null && currentItem.isRemote() && !fromCache;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getCurrentTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    String getNowPlayingText() {
        return getCurrentTitle();
    }

    /** Position in milliseconds, or -1 when nothing is prepared. */
    int getCurrentPosition() {
        // MediaPlayer positions are only meaningful after preparation, so other states report -1.
        return isPrepared() ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    /** Duration in milliseconds, or -1 when unknown. */
    int getDuration() {
        return isPrepared() ? player.mediaPlayer.getDuration() : -1;
    }

    void seekTo(int millis) {
        // Seeks only when the wrapper reports SEEK_TO, then broadcasts the new position at once
        // rather than waiting for the player.
        if (isPrepared() && player.hasCapability(MediaPlayerWrapper.Capability.SEEK_TO)) {
            player.seekTo(millis);
            onPlaybackProgress(getCurrentTitle(), millis);
        }
    }

    /**
     * Plays TRACK_INDEX of the shared list, or resumes the track that the player holds
     * when TRACK_INDEX is absent or names that track; a playing one plays on.
     * A PLAYLIST_ID naming a list the service does not hold sends PLAYLIST_LOAD_INTENT to its
     * manager, and the track plays once the manager hands the list over.
     */
    void play(Intent intent) {
        int index = intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(P + "extra.PLAYLIST_ID");
        // A different list cannot play until its manager loads it, so the id and index are stored
        // and takePlaylist finishes the request. Without a load intent, the request is dropped.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent load = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
            if (load != null) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                autoPlay = true;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled intent will never deliver the list, so the service stops waiting
                    // for it.
                    autoPlay = false;
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // With no index, or the index of the prepared track, the track is not restarted: a paused
        // track resumes and a playing one continues.
        if (isPrepared() && (index == -1 || currentItem.isSameItem(playlist.getItem(index)))) {
            if (isPaused()) {
                resume();
            }
            return;
        }
        // An index that isValidIndex rejects falls back to the current index, raised to at least
        // 0. For example, a rejected index with current index -1 plays track 0.
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : Math.max(playlist.getCurrentIndex(), 0));
        playCurrent();
    }

    /** Plays the intent's data as a single track, outside any list. */
    void playUrl(Intent intent) {
        if (intent.getData() != null) {
            // A remote item, so a downloaded copy in the audio cache is used when one exists.
            play(new AudioItem(AudioItem.Type.REMOTE, intent.getDataString(),
                    intent.getStringExtra(P + "extra.TITLE"), null));
        }
    }

    void pause(boolean byUser) {
        // Only a playing player is paused. A user pause always cancels a pending resume and gives
        // up focus, even if nothing was playing.
        if (playbackState == State.Playing) {
            player.mediaPlayer.pause();
            setPlaybackState(State.Paused);
            updateNotification(getCurrentTitle());
            onPlaybackPaused();
        }
        if (byUser) {
            resumeOnFocusGain = false;
            abandonAudioFocus();
        }
    }

    void stop() {
        // Releases the player before the state changes, and stopForeground(true) also removes the
        // notification.
        releasePlayer();
        currentItem = null;
        setPlaybackState(State.Stopped);
        abandonAudioFocus();
        stopForeground(true);
        onPlaybackStopped();
    }

    void skip() {
        // MANUAL advance, as opposed to AUTOMATIC at a track's end; the track plays only when next
        // reports one.
        if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
            playCurrent();
        }
    }

    void rewind() {
        // The result of previous is not checked, so any non-empty list replays whichever track
        // becomes current.
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            playCurrent();
        }
    }

    /** Pauses for an interstitial ad and tells it which track to resume afterwards. */
    void pauseIfPlaying() {
        if (playbackState == State.Playing) {
            pause(false);
            // The item travels with PAUSED, so a later PLAY_IF_PAUSED resumes only if the same
            // track is still loaded.
            broadcast(new Intent(P + "broadcast.PAUSED").putExtra(P + "extra.AUDIO_ITEM", currentItem));
        }
    }

    void playIfPaused(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "extra.AUDIO_ITEM");
        // areEqual compares type, URI and title; if the track changed meanwhile, or the item is
        // null while a track is loaded, playback is not resumed.
        if (playbackState == State.Paused && AudioItem.areEqual(item, currentItem)) {
            resume();
        }
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(getContentType()).build();
    }

    void requestAudioFocus() {
        // Asks only when focus is not held. Focus counts as held only if the system grants it.
        if (audioFocus != AudioFocus.FOCUSED && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? audioFocusHelper.requestFocus(buildFocusRequest())
                        : audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))) {
            audioFocus = AudioFocus.FOCUSED;
        }
    }

    void abandonAudioFocus() {
        // Abandons only held focus, using the same request or listener that gained it.
        if (audioFocus == AudioFocus.FOCUSED && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? audioFocusHelper.abandonFocus(buildFocusRequest())
                        : audioFocusHelper.abandonFocus())) {
            audioFocus = AudioFocus.NO_FOCUS;
        }
    }

    private AudioFocusRequest focusRequest;

    @TargetApi(Build.VERSION_CODES.O)
    AudioFocusRequest buildFocusRequest() {
        // Built once and cached, so abandonFocus passes the very object that requested focus.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    /** A short loss pauses until the focus comes back; a lasting loss pauses for good. */
    void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Resumes only if a transient loss paused the track; a plain gain otherwise changes
            // nothing.
            if (resumeOnFocusGain) {
                resumeOnFocusGain = false;
                resume();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // Marking focus lost first makes pause(true)'s abandon call a no-op, and the
            // user-pause path rules out resuming on a later gain.
            audioFocus = AudioFocus.NO_FOCUS;
            pause(true);
        } else if (playbackState == State.Playing) {
            pause(false);
            resumeOnFocusGain = true;
        }
    }

    void setPlaybackState(State state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        // The state is sent as its enum name, and PLAYER_TYPE lets receivers tell player services
        // apart.
        broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", state.name())
                .putExtra(P + "extra.PLAYER_TYPE", getPlaybackType()));
    }

    /** Shows the playing notification and keeps the service in the foreground. */
    void updateNotification(String text) {
        // The playlist id doubles as the activity class to open. Without one, the notification has
        // no content intent.
        Intent open = new Intent().putExtra("fromNotification", true);
        if (playlist != null && playlist.id != null) {
            open.setClassName(this, playlist.id);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(playbackState == State.Playing)
                .setContentIntent(open.getComponent() != null ? PendingIntent.getActivity(this, 0, open, 0) : null)
                .build();
        // Repeated calls with the same id replace the notification; it is ongoing only while
        // playing.
        startForeground(R.id.audio_playback_notification, notification);
    }

    void startPlayer() {
        player.mediaPlayer.start();
        onPlaybackStarted();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state and notification show Playing before the player starts.
        setPlaybackState(State.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stopped is set first. If onPlaybackCompleted starts another track, play sets Preparing
        // and the check below is skipped. For example, on the last track with no next, the state
        // stays Stopped and stop() runs.
        setPlaybackState(State.Stopped);
        onPlaybackCompleted();
        if (playbackState == State.Stopped) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Built before stop(), which clears currentItem.
        String message = "Unable to play " + (currentItem != null ? currentItem.uri : "") + " (" + what + ", " + extra + ")";
        // retryCount++ < 1 allows one retry: the first error (count 0) replays the track, and the
        // second (count 1) stops, resets the count and broadcasts the error. Returning true marks
        // the error as handled, so MediaPlayer does not also call onCompletion.
        if (retryCount++ < 1 && currentItem != null) {
            play(currentItem);
        } else {
            retryCount = 0;
            stop();
            broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", message));
        }
        return true;
    }

    private void resume() {
        // Focus is requested again, because a user pause abandoned it.
        requestAudioFocus();
        setPlaybackState(State.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            play(item);
        }
    }

    private void play(AudioItem item) {
        // The previous player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        currentItem = item;
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // Plays from the cache only for remote items marked downloaded in the map registered under
        // CACHE_FILE; with no map registered, the item streams.
        fromCache = item.isRemote() && cache != null && cache.isInCache(item.uri);
        player = new MediaPlayerWrapper(item.type.isLiveStream());
        MediaPlayer mediaPlayer = player.mediaPlayer;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setAudioAttributes(getAudioAttributes());
        requestAudioFocus();
        setPlaybackState(State.Preparing);
        // Preparing and the new title are broadcast before preparation, so screens update at once.
        onTrackChanged(getCurrentTitle());
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // With a non-empty folder the asset path is folder/uri, for example "songs" and
                // "a.mp3" give "songs/a.mp3"; otherwise the uri alone is used.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // A FileDescriptor data source lets the caller close the descriptor once
                // setDataSource returns.
                afd.close();
            } else if (fromCache) {
                mediaPlayer.setDataSource(cache.getPath(item.uri));
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            // Returns at once; onPrepared starts playback later, and preparation failures arrive
            // through onError.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Failures while setting the source take the same retry path as player errors.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
        }
    }

    private void broadcast(Intent intent) {
        // Adds CATEGORY_DEFAULT so receivers whose filters list that category match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
