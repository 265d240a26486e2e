/*
 * A playback service for soundboard clips built on AudioService. onStartCommand maps intent
 * actions to play, pause, skip, stop, rewind, URL playback and the conditional pause and play
 * calls. Playing again while a clip is already playing seeks back to 0, so the clip starts over.
 * Audio focus is transient and duckable. On API 26 and above, focus is requested and abandoned
 * through one cached AudioFocusRequest; older versions use the stream-based calls. The audioFocus
 * field records the current state, so repeated requests or abandons are skipped. The playback
 * callback hooks are all empty.
 */
package com.mivorio.dev686881.app843150;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    protected final void onPlaybackStarted() {

    }

    @Override
    protected final void onPlaybackStopped() {
    }


    @Override
    final void play(Intent intent) {
        // The seek happens only while playing, with a player that reports SEEK_TO. For example,
        // tapping a clip mid-playback rewinds it to 0 before super.play handles the intent.
        if (playbackState == State.Playing && player != null && player.hasCapability(MediaPlayerWrapper.Capability.SEEK_TO)) {
            player.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    protected final void onPlaybackCompleted() {
    }


    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    final int getPlaybackType() {
        return 1;
    }

    @Override
    final int getContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    @Override
    protected final void onTrackChanged(String track) {
    }

    @Override
    protected final void onPlaybackProgress(String track, long position) {
    }

    /**
     * Each action string returned here is also compared literally in onStartCommand, so changing
     * one means changing both places.
     */
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev686881.app843150.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev686881.app843150.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev686881.app843150.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev686881.app843150.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev686881.app843150.soundboard.action.REWIND";
    }

    /**
     * Cached so that abandoning focus passes the same AudioFocusRequest object that was used to
     * request it, which the framework requires in order to match the two.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus != AudioFocus.FOCUSED && audioFocusHelper != null) {
                // Only a true result marks the service FOCUSED; on failure the state is left
                // unchanged, so the next call tries again.
                boolean result = audioFocusHelper.requestFocus(buildFocusRequest());

                if (result) {
                    audioFocus = AudioFocus.FOCUSED;
                }
            }
        } else {
            if (audioFocus != AudioFocus.FOCUSED && audioFocusHelper != null) {
                boolean result = audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC);

                if (result) {
                    audioFocus = AudioFocus.FOCUSED;
                }
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.O)
    @Override
    final AudioFocusRequest buildFocusRequest() {
        // Built lazily on first use. It asks for transient gain that may duck, accepts delayed
        // gain, and pauses instead of ducking. Both callers check audioFocusHelper for null first,
        // so the listener stored here is that helper.
        if (audioFocusRequest == null) {
            audioFocusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                            .setAudioAttributes(getAudioAttributes())
                            .setAcceptsDelayedFocusGain(true)
                            .setWillPauseWhenDucked(true)
                            .setOnAudioFocusChangeListener(audioFocusHelper)
                            .build();
        }

        return audioFocusRequest;
    }

    @Override
    final void abandonAudioFocus() {
        // Focus is given up only while FOCUSED, and the state returns to NO_FOCUS only when the
        // helper reports success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus == AudioFocus.FOCUSED && audioFocusHelper != null) {
                boolean result = audioFocusHelper.abandonFocus(buildFocusRequest());

                if (result) {
                    audioFocus = AudioFocus.NO_FOCUS;
                }
            }
        } else {
            if (audioFocus == AudioFocus.FOCUSED && audioFocusHelper != null) {
                boolean result = audioFocusHelper.abandonFocus();

                if (result) {
                    audioFocus = AudioFocus.NO_FOCUS;
                }
            }
        }
    }


    //Binder
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    //MediaPlayer
    @SuppressWarnings("deprecation")
    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set to Playing and the notification shows the title followed by the
        // localized playing label before the player is started.
        setPlaybackState(State.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unrecognised action does nothing. Every path returns
        // START_NOT_STICKY.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev686881.app843150.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev686881.app843150.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev686881.app843150.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev686881.app843150.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev686881.app843150.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev686881.app843150.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev686881.app843150.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev686881.app843150.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        return START_NOT_STICKY; // Means we started the service, but don't want it to restart in case it's killed.
    }

}
