/*
 * Runs a playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and controls
 * playback through a bound AudioService, while a bound AudioCacheService tracks per-track
 * downloads. onCreate decides whether the playlist is built at once from resource arrays or
 * requested from Audio377552_PlaylistManager, whose load, expand and error results arrive as local
 * broadcasts in PlaylistManagerReceiver. onStart binds both services and registers three
 * receivers, and onStop unbinds and unregisters them again. Player broadcasts reach
 * AudioServiceReceiver, which drives the seek bar, times, title and play/pause buttons, and a
 * paused player makes the current time blink. Shuffle and repeat modes live in a private
 * preferences file and are pushed to both the screen's playlist and the service's playlist.
 */
package com.mivorio.dev686881.app843150;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for every playback control and as PlaylistAdapter's row-click and
 * row context-menu listener, so taps and long-press menus come back here with the row position.
 */
public class Audio377552 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.RowClickListener,
        PlaylistAdapter.RowContextMenuListener
{
    private static boolean initialized = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it about the parent with the
     * "material" key.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

    /**
     * String resource id of the app's name, or -1 while not resolved yet. It is filled once from
     * AppNameHelper.getNameResId and passed back to AppNameHelper.getName.
     */
    int appNameResId = -1;

    /**
     * Set in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so these broadcasts stay inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Remembers which set-as-sound action is waiting on a permission step: 1 ringtone, 2
     * notification, 3 alarm. onActivityResult and onRequestPermissionsResult read it to resume the
     * action, and -1 means nothing is pending.
     */
    private int pendingRequestType = -1;
    /**
     * Row position for the pending set-as-sound action; it is set and cleared together with
     * pendingRequestType, and -1 means no row.
     */
    private int pendingTrackIndex = -1;

    /**
     * Last swatch colour given to onToolbarSwatchReady; it is also painted as the background of
     * the music controls bar.
     */
    private int toolbarColor;


    private AudioCacheHost cacheHost;

    private int displayRotation = -1;

    /**
     * Null until cacheServiceConnection connects. Each cache action checks it and, when it is
     * null, sends an intent to AudioCacheService instead of calling it directly; cancelling a
     * download has no such fallback.
     */
    private AudioCacheService audioCacheService;


    /**
     * Turns true only in onServiceConnected, and onStop unbinds only while it is true.
     */
    private boolean cacheServiceBound;

    /**
     * Set when the refresh animation is asked for before the menu item exists; onCreateOptionsMenu
     * then starts it. It is saved and restored across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item; it is true for expandable playlists.
     */
    private boolean refreshEnabled;
    /**
     * True when the playlist is built by the playlist manager service rather than directly from
     * the resource arrays. It decides loading in onCreate, saving in onStop and reloading or
     * re-expanding in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * True while the track info dialog (id 2) is meant to show. onPrepareDialog fills the dialog
     * only while it is set, and the dialog's OK and cancel clear it. It and the trackInfo fields
     * are saved so the dialog keeps its text after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view. It is read back when state is saved and
     * reapplied after the description is set, and it is zero for a newly filled dialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) shows. onPrepareDialog
     * reads it to pick the fetch path, and onSaveInstanceState parcels it so a restart knows a
     * fetch was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, held so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * A live-stream uri equal to this value is not fetched again by onPrepareDialog. It is
     * volatile, so a write made on any thread is visible to the UI-thread read in isNewHtml.
     */
    volatile String lastBadHtml;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null, so a non-null field means registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * A new task is started each time the cache service connects; onStop cancels it so its loop
     * stops once the screen is no longer visible.
     */
    private CacheSyncTask syncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The screen's playlist. It may be replaced by the service's own instance when the two match,
     * or by the manager's loaded playlist, and it stays null until a manager load finishes, so
     * most uses check it first.
     */
    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. It is used once playback can
     * start, when the service connects or when the adapter is refreshed with a bound service, and
     * is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Taken from the binder in playlistServiceConnection; null before the first connection and
     * after onDestroy.
     */
    private AudioService audioService;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Copy of the title text last set, kept even when the title view is not found, so it can be
     * saved, restored and compared with the no_track string.
     */
    private String statusText;

    private boolean retainingInstance;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * One Toast reused by showToast, so each mode message goes through the same Toast object with
     * new text.
     */
    private Toast toast = null;

    /**
     * Tints for the playback controls and the shuffle and repeat indicators; applyThemeColors
     * recomputes both from the toolbar theme or from a swatch colour.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Turns true when the player connection arrives and false on disconnect or in onStop.
     */
    private boolean audioServiceBound = false;
    /**
     * Marks a bindService call made but not yet undone. onStart does not bind again while it is
     * set, and onStop unbinds even if the connection never arrived, then clears it.
     */
    private boolean serviceBindPending = false;
    /**
     * These switches decide which context menu actions are offered and carried out; each starts
     * true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility that the next blink applies to the current time; each run flips it, so the time
     * alternates between hidden and shown.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Runs the toggle below; it is started when the service reports Paused and stopped by
     * stopPausedBlink and by onDestroy.
     */
    private DelayedBlinkRunner blinkRunner = new DelayedBlinkRunner(
            new Runnable()
            {
                @Override
                public void run()
                {
                    // The time view is looked up lazily by setCurrentTimeText, so it can still be
                    // null when the first blink runs, and then the run does nothing.
                    if (currentTimeView != null)
                    {
                        currentTimeView.setVisibility(blinkVisible
                            ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );


    /**
     * Refresh action item, set only while the menu keeps it. While it is null,
     * startRefreshAnimation and stopRefreshAnimation can only record the request in
     * refreshPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * When true, track 0 is played once the service connects or the adapter is refreshed with the
     * service bound; both paths clear it afterwards.
     */
    private boolean autoPlayPending;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio377552_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // Supplies audio_main as this screen's layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio377552_activity_title);

        // The control bar is a ViewStub replaced by music_controls. With the inflated id set to
        // NO_ID, the inflated root keeps the id from its own layout instead of taking the stub's
        // id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // A control may already be cached from an earlier lookup, so each field is looked up only
        // while it is still null.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Controls missing from the layout are skipped. All controls share onClick, which tells
        // them apart by view id.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // A fixed size lets the RecyclerView skip measuring itself again when items change; the
        // adapter is attached later by refreshPlaylistAdapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the -1 default marks it as not yet resolved.
        if (appNameResId == -1)
        {
            appNameResId = AppNameHelper.getNameResId(this);
        }

        // Becomes true when a track info fetch was in progress at save time; that case, like a
        // showing info dialog, makes the load below ask for a saved playlist no older than 0 ms.
        boolean restoreTrackInfo = false;
        // Restores the dialog, title and refresh-menu state written by onSaveInstanceState, using
        // the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoreTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved title is written back at once, so the control bar shows it before the
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, which means no track is auto-played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // When the manager is not already loading or expanding, this screen decides how to build
        // the playlist; otherwise it only restores its flags and the refresh animation and waits
        // for the manager's broadcast.
        if (! Audio377552_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable means the manager service builds the playlist from the resource arrays;
            // the other branch builds it here at once.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio377552_track_types,
                R.array.Audio377552_track_files);
            if (playlistExpandable)
            {
                refreshEnabled = true;
                boolean useSavedPlaylist = !showingTrackInfo && !restoreTrackInfo;
                // The value is the allowed age of the saved playlist in milliseconds: 86,400,000
                // ms is 24 hours. With a track info dialog showing or a fetch pending, 0 is passed
                // instead.
                loadPlaylist(useSavedPlaylist ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built directly from the four resource arrays, with
                // the stored shuffle and repeat modes and the class name as id, and is shown at
                // once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio377552/playlist_843150_686881_377552";
                Playlist.Builder tracks = builder.addTracks(this,
                    R.array.Audio377552_track_files,
                    R.array.Audio377552_track_titles,
                    R.array.Audio377552_track_descriptions,
                    R.array.Audio377552_track_types);
                tracks.updateMode = Playlist.UpdateMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // Only a fresh start needs the expandable flag computed here; after recreation it was
            // already restored from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio377552_track_types,
                    R.array.Audio377552_track_files);
                refreshEnabled = playlistExpandable;
            }
            // A running expansion keeps the refresh animation going; with no menu yet this only
            // sets refreshPending.
            if (Audio377552_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(
            R.id.contentAdLayout);
        AdConsent.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();

        }

        // -1 tells applyThemeColors to take the active colour from the toolbar theme instead of a
        // swatch.
        applyThemeColors(-1);
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        // List scroll position, player state and current track are stored whenever the screen
        // leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor)
    {
        // A swatch of -1 leaves the control bar background unchanged; applyThemeColors still runs
        // and itself treats a themeColor of -1 as a request to read the toolbar theme.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeColor);
    }



    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set while the activity is being recreated for a configuration change; the next onPause
        // clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a fetch still in progress is parcelled; its presence on restore is what onCreate
        // uses to request a fresh playlist load.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so it is only current while the
        // dialog shows; otherwise the last stored offset is not saved again.
        if (showingTrackInfo && trackInfoView != null)
        {
            View content = trackInfoView.findViewById(R.id.scrollview);
            if (content != null)
            {
                trackInfoScrollY = content.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These keys must match the ones read in onCreate, including the spelling of LastBad7Html.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override protected void onResume()
    {
        super.onResume();
    }

    @Override protected void onStart()
    {
        super.onStart();


        // Re-read on each start, so a preference change made elsewhere applies when the screen
        // returns.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Binding only when neither bound nor pending prevents a second bind while the first
        // connection is still arriving. The START action and player type 0 travel with the bind
        // intent.
        if (!audioServiceBound && ! serviceBindPending)
        {
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev686881.app843150.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev686881.app843150.extra.PLAYER_TYPE", 0);
            bindService(intent,
                    playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection selects the cache file and starts CacheSyncTask when it arrives.
        if (! cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered for the screen's visible lifetime; the null checks keep a
        // repeated onStart from registering twice.
        if (audioServiceReceiver == null)
        {
            // Player broadcasts: state, now-playing text, seek position, track change and errors,
            // all handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev686881.app843150.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev686881.app843150.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev686881.app843150.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev686881.app843150.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev686881.app843150.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Results from SetRingtoneService.
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev686881.app843150.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev686881.app843150.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Results of the playlist manager's load, save and expand requests.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev686881.app843150.Audio377552.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev686881.app843150.Audio377552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev686881.app843150.Audio377552.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev686881.app843150.Audio377552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev686881.app843150.Audio377552.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the seek bar, times and buttons in line with the service, or resets them to 0:00
        // and no_track while it is not yet bound.
        refreshPlaybackUi();
    }



    @Override protected void onStop()
    {
        super.onStop();
        // Expandable playlists are written back unless the manager is busy saving or expanding, so
        // no save is queued while it is already writing or rebuilding the same file.
        if (playlistExpandable && ! Audio377552_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // Cancelling stops the sync loop, which checks isCancelled on each row.
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }
        // serviceBindPending is reset only together with an actual unbind, which a bind still
        // pending needs as well.
        if (audioServiceBound || serviceBindPending)
        {
            unbindService(playlistServiceConnection);
            audioServiceBound = false;
            serviceBindPending = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views makes setTrackTitle look the title view up again on next use.
        trackTitleView = null;
        seekBar = null;
        // This also clears refreshPending, so the next menu build after a restart does not resume
        // an old animation.
        stopRefreshAnimation();

    }

    @Override protected void onDestroy()
    {
        // The running fetch is cancelled and both fetch fields are cleared before the base class
        // tears the activity down.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        // Only the reference is dropped; the service was already unbound in onStop.
        audioService = null;
        // A paused screen's blink would otherwise go on holding the destroyed activity.
        if (blinkRunner != null)
        {
            blinkRunner.stop();
        }
        super.onDestroy();
    }


    @Override protected void onRestart()
    {
        super.onRestart();
        // On return from another screen the manager's status decides: EXPANDED reruns expansion,
        // SAVED reloads with the 24-hour age, and any other status leaves the playlist as it is.
        if (playlistExpandable)
        {
            AdConsent.reset();
            PlaylistStatus status = Audio377552_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            {
                if (status == PlaylistStatus.SAVED)
                {
                    loadPlaylist(86400000L);
                }
            }
        }

    }

    @Override protected Dialog onCreateDialog(int id)
    {
        // Two managed dialogs: 2 shows track info and 3 is the indeterminate progress shown while
        // that info is fetched. Both are opened with showDialog and filled or started in
        // onPrepareDialog.
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog can refill the
                // same dialog for each track without building it again.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        // OK and cancel both clear showingTrackInfo, so onPrepareDialog leaves the
                        // dialog unfilled and a later save no longer marks it as showing.
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            showingTrackInfo = false;
                        }

                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the fetch and clears the pending
                // item; removeDialog discards the managed instance so a later showDialog(3) builds
                // it again.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // When no task is running there is nothing to cancel, and the dialog is
                        // not removed here.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        // onPrepareDialog runs on each showDialog, so dialog 2 is refilled from the trackInfo
        // fields and dialog 3 starts its fetch every time it is shown.
        switch (dialogId)
        {
            case 2:
            {
                // Each optional section hides its heading, separator line and text together when
                // its value is null or empty; a missing title instead shows the track_has_no_title
                // string.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null)
                    {
                        text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View sep = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (sep != null) sep.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (sep != null) sep.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    sep = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (sep != null) sep.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (sep != null) sep.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    sep = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (sep != null) sep.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (sep != null) sep.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    sep = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (sep != null) sep.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (sep != null) sep.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    sep = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (sep != null) sep.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new description is laid
                            // out; ScrollView clamps scrollTo to its content, so an immediate
                            // scroll could be cut short by the old height.
                            final ScrollView content = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (content != null)
                            {
                                content.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        content.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (sep != null) sep.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
            }
            break;
            case 3:
            {
                // Three fetch paths: live streams fetch now-playing data, assets read metadata
                // from the packaged file, and other items are fetched from their uri. Each path
                // stores its task in infoTask so cancelling the dialog can stop it.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A stream whose uri equals lastBadHtml is not fetched again;
                        // showTrackInfo then gets the empty result, which shows the item's title
                        // and description and no stream section.
                        if (isNewHtml(item.uri))
                        {
                            // A failed fetch records the uri in lastBadHtml before the result is
                            // shown. That recorded value is what isNewHtml checks the next time.
                            NowPlayingInfoTask task = new NowPlayingInfoTask(new Audio377552LoaderListener(this, item));
                            infoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    }
                    else
                    {
                        TrackInfoCallback callback = new TrackInfoDialogCallback(this, item);
                        // Asset items go through AssetInfoTask with the file descriptor; other
                        // items go through RemoteInfoTask with the uri.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try
                            {
                                // Assets sit under the playlist folder when one is set: for
                                // example, folder "audio" and uri "a.mp3" open "audio/a.mp3",
                                // while a null or empty folder uses the uri alone.
                                String path = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder))
                                {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException for a missing asset and also for one
                                // stored compressed, and both cases reach the catch below.
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);

                            }
                            catch (IOException e)
                            {
                                // On failure the fetch state is cleared and ShowTrackInfoTask is
                                // posted to the UI handler, so it runs only after onPrepareDialog
                                // has returned.
                                e.printStackTrace();

                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null)
                                {

                                    uiHandler.post(new ShowTrackInfoTask(this, item));
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            infoTask = task;

                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed; the removal is posted so it runs after showDialog has finished with
                    // this dialog.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * Clears the fetch state, as showTrackInfo does, for the track-info helpers.
     */
    void clearInfoFetch()
    {
        infoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * A newly filled info dialog starts at the top, as in showTrackInfo.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Ends a fetch: its state is cleared at once, and a runnable posted to the UI thread removes
     * the progress dialog, fills the trackInfo fields from the item and the optional stream
     * result, and shows dialog 2. All view and dialog work happens inside that runnable.
     */
    void showTrackInfo(final AudioItem item, final LoadResult info)
    {
        infoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String shoutcast = "";
                    // A null result or the empty result means no stream data: the title is the
                    // item's own title and the stream section stays empty, which hides it.
                    if (info != null && info != LoadResult.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title follows the item title after a blank line; for
                        // example "Radio X" and "Song Y" give "Radio X", an empty line, then "Song
                        // Y".
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }


                        // The stream section has five lines: online or offline from streamStatus,
                        // where any non-zero value counts as online, then current with unique
                        // listeners, peak, maximum, and the bitrate with no separator after it.
                        shoutcast = getString(info.streamStatus != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + newLine;
                        shoutcast += getString(R.string.metadata_current_listeners,
                            info.currentListeners,
                            info.uniqueListeners) + newLine;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                            info.peakListeners) + newLine;
                        shoutcast += getString(R.string.metadata_max_listeners,
                            info.maxListeners) + newLine;
                        shoutcast += getString(R.string.metadata_bitrate,
                            info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are cleared on every call, so their sections hide;
                    // only the title, stream data and the item's description are shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;

                    // Each newly shown track opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode,
            Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // The outcome is read with canWriteSettings rather than from resultCode; if access is
        // granted, the saved type and row continue to the storage permission step, otherwise the
        // pending action is dropped.
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    {
                        ensureStoragePermission(pendingRequestType,
                            pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }





    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction the share item is forced into the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (showShareAction)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when refreshEnabled is set; a start request made before the
        // menu existed is carried out now that refreshMenuItem holds the item.
        if (refreshEnabled)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled decides whether the base class also gets the item; cases that set it to false
        // pass the item on after acting on it.
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh:
            {
                // Scroll position and player state are saved before the rebuild, because the
                // rebuilt playlist replaces the current one when the PLAYLIST_EXPANDED broadcast
                // arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
            case R.id.stop:
            {
                // Stop is sent to the service as a started-service intent; nothing happens while
                // it is not bound.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case R.id.repeat_mode_single:
            {
                // Repeat choices need a playlist; without one the item goes on to the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
            }
            break;
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;
            case R.id.share:
            {
                // Share text prefers what the service plays: its now-playing text unless it equals
                // no_track, plus the uri for remote items. Without a prepared service it describes
                // the playlist's current item, and with nothing at all it names the app.
                String message = "";

                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            ! title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    // For a remote item the uri is appended after a space, so the shared text
                    // carries the stream address.
                    if (current != null && current.isRemote())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += current.uri;
                    }
                }
                else
                {
                    if (playlist != null &&
                                playlist.getCurrentIndex() != -1)
                    {
                        message = describeItem(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to,
                        AppNameHelper.getName(this, appNameResId));
                }
                Intent intent = new Intent(
                    Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
            }
            break;
            default:
                handled = false;
                break;
        }
        if (! handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return true;
        }
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu opens, the entries matching the stored shuffle and repeat modes are
        // checked; a mode not listed keeps the off entry picked as the default.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null)
        {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null)
            {
                int id = R.id.shuffle_mode_off;
                switch (getShuffleMode())
                {
                    case SEQUENTIAL:
                    {
                        id = R.id.shuffle_mode_off;
                    }
                    break;
                    case SHUFFLE:
                    {
                        id = R.id.shuffle_mode_on;
                    }
                    break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null)
            {
                int id = R.id.repeat_mode_off;

                switch (getRepeatMode())
                {
                    case OFF:
                    {
                        id = R.id.repeat_mode_off;
                    }
                    break;
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                    }
                    break;
                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                    }
                    break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands the screen's playlist to the service, resets its retry count and starts
            // it at the playlist's current index, or 0 without a playlist. Nothing happens while
            // the service is not yet bound.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra(
                        "com.mivorio.dev686881.app843150.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(
                        "com.mivorio.dev686881.app843150.extra.PLAYER_TYPE",
                        0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            return;
        }
        else if (id == R.id.prev)
        {
            // When the service plays this playlist, prev and next are sent to it as rewind and
            // skip; otherwise only the screen playlist's cursor moves and the list redraws,
            // without starting playback.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getRewindAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getSkipAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between the two modes, and setShuffleMode stores the choice and
            // shows the message.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a message
            // for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                }
                break;
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                }
                break;
                default:
                    break;
            }
        }
    }


    /**
     * Builds a row's long-press menu. The group id carries the action and the item id carries the
     * row position, which onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share. An invalid position or missing playlist gives an empty menu.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || ! playlist.isValidIndex(position))
        {
            return;
        }
        AudioItem item = playlist.getItem(position);
        // Track info is offered only when the row has an item; the other actions are still listed
        // and check for an item when they are chosen.
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone needs a phone radio; isPhoneAvailable also reports true when no
        // TelephonyManager is returned.
        if (ringtoneEnabled && isPhoneAvailable())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override public void onRowClicked(int position)
    {
        // Negative positions are ignored, which covers RecyclerView.NO_POSITION (-1).
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position given when the menu was built; an id of -1 names no row
        // and goes straight to the base class.
        int position = item.getItemId();

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        boolean handled = true;
        Intent intent;

        // Groups 1 to 4 and 6 come from onCreateRowContextMenu. Groups 11 to 19 carry cache and
        // playback actions for the row at position.
        switch (item.getGroupId())
        {
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // The item is stored and the progress dialog shown; onPrepareDialog then
                        // starts the matching fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            break;
            case 1:
            {
                // Set-as-sound actions first need write-settings access on API 23 and later. With
                // it they go on to the storage permission check; without it the user is sent to
                // the settings screen and onActivityResult resumes the action.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
            }
            break;
            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
            }
            break;
            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
            }
            break;
            case 4:
            {
                if (shareEnabled)
                {
                    intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {

                            // describeItem already wraps the text in the listening_to wording; an
                            // item with neither title nor uri falls back to the app name.
                            String message = describeItem(audioItem);
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to,
                                    AppNameHelper.getName(this, appNameResId));
                            }
                            intent = new Intent(
                                Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
            }
            break;
            case 18:
            {
                // Reset (group 18): when the row is the current track of the playing playlist, the
                // service seeks to 0 with auto-play off; with a cache service bound, the stored
                // progress for the row's key is set to 0. The list redraws only when something
                // changed.
                AudioService audioService = this.audioService;
                if (audioService != null && playlist != null)
                {
                    boolean playing =
                        playlist.matches(audioService.getPlaylist());
                    boolean changed = false;
                    if (playing && playlist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(
                                    playlist.getItemKey(position),
                                    0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(
                                playlist.getItemKey(position),
                                0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 16:
            {
                // Pause and stop (groups 16 and 17) act only on the row that is current in the
                // playlist the service is playing; auto-play is turned off and the retry count
                // reset before the action is sent.
                AudioService audioService = this.audioService;
                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;
            case 17:
            {
                AudioService audioService = this.audioService;
                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;
            // Both play groups start the row directly through playTrack.
            case 15:
            case 14:
            {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
            case 11:
            {
                // Download-and-play (group 11) applies to cacheable, non-live items only. It
                // builds a PLAY intent for this row and playlist, wraps it in a PendingIntent and
                // hands it to the cache service as the auto-play action, directly when bound or
                // through a DOWNLOAD intent otherwise.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() &&
                            ! audioItem.type.isLiveStream())
                    {
                        // This request code belongs to the PLAY PendingIntent; the load intent
                        // below takes a second, separate code.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        intent = new Intent(
                                "com.mivorio.dev686881.app843150.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra(
                                "com.mivorio.dev686881.app843150.extra.TRACK_INDEX",
                                position);
                        intent.putExtra(
                                "com.mivorio.dev686881.app843150.extra.PLAYER_TYPE",
                                0);
                        if (playlist != null)
                        {
                            intent.putExtra(
                                    "com.mivorio.dev686881.app843150.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        intent.putExtra(
                                "com.mivorio.dev686881.app843150.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio377552_PlaylistManager.getPrefix());
                        if (title != null && ! title.isEmpty())
                        {
                            intent.putExtra(
                                    "com.mivorio.dev686881.app843150.extra.TITLE",
                                    title);
                        }
                        Intent loadIntent = Audio377552_PlaylistManager.createLoadIntent(
                                this, "Audio377552_playlist.json");
                        // Each PendingIntent gets its own request code from RequestCodeGenerator. Intent
                        // equality ignores extras, so two downloads sharing a request code would
                        // end up sharing one PendingIntent and one set of extras.
                        intent.putExtra(
                                "com.mivorio.dev686881.app843150.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodeGenerator.next(),
                                        loadIntent, 0));

                        PendingIntent autoplay = PendingIntent.getService(this,
                                requestCode, intent, 0);
                        if (autoplay != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false,
                                    true, autoplay);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev686881.app843150.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev686881.app843150.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.mivorio.dev686881.app843150.extra.AUTOPLAY",
                                        true);
                                intent.putExtra(
                                        "com.mivorio.dev686881.app843150.extra.AUTOPLAY_INTENT",
                                        autoplay);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case 12:
            {
                // Download only (group 12): the same item checks as group 11, but no auto-play
                // action is attached and AUTOPLAY is false.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() &&
                            ! audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev686881.app843150.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev686881.app843150.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra(
                                    "com.mivorio.dev686881.app843150.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }

                    }
                }
            }
            break;
            case 13:
            {
                // Cancel (group 13) needs a bound cache service; without one the request is
                // dropped.
                AudioCacheService audioCacheService = this.audioCacheService;
                if (playlist == null || audioCacheService == null)
                {
                    break;
                }
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
            case 19:
            {
                // Deleting the cached copy (group 19) goes through the bound service or, when
                // unbound, through a DELETE intent.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev686881.app843150.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev686881.app843150.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            default:
                handled = false;
                break;
        }
        if (! handled)
        {
            return super.onContextItemSelected(item);
        }
        return true;
    }


    /**
     * Private file holding the shuffle and repeat mode names; the list position and player state
     * go to getPreferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev686881.app843150.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name and turns it back into the enum with valueOf, defaulting to
     * SEQUENTIAL when none is stored; a stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String value = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies a mode to both the screen's playlist and the service's playlist, updates the
     * indicator, stores the mode and shows the message. Turning shuffle on reshuffles the screen
     * playlist and redraws; the service playlist is reshuffled only when its order differs from
     * the screen playlist's.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                if (recyclerView != null && recyclerView.getAdapter() != null)
                {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        }
        Playlist playerList = null;
        if (audioService != null)
        {
            playerList = audioService.getPlaylist();
        }
        if (playerList != null)
        {
            playerList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean needShuffle = true;
                if (playlist != null)
                {
                    needShuffle = ! playerList.hasSameOrder(playlist);
                }
                if (needShuffle)
                {
                    playerList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new value is stored before the next
                // getShuffleMode call reads it.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null  && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Same lookup as getShuffleMode, for the REPEAT_MODE key with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Repeat goes to the service through setRepeatMode rather than through its playlist object,
     * and the screen playlist's field is set directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain icon and differ by
     * tint, inactive for OFF and active for the others.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color = -1;
            switch (mode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor,
                                    PorterDuff.Mode.SRC_IN);
                    return;

            }
            imageView.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the current icon and only switches to the active tint; SEQUENTIAL resets the
     * icon and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color = 0;
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE:
                {
                    color = activeColor;
                    break;
                }
                default:
                {
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
                }

            }
            button.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Only a non-null value counts, and only when it differs from the last value recorded by
     * Audio377552LoaderListener.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && ! uri.equals(lastBadHtml);
    }

    /**
     * The full path comes from the cache service for the stored name; an unbound service or an
     * empty name counts as missing, which makes CacheSyncTask clear the entry's downloaded flag.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; a back press
     * or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending action before the dialog so the settings screen's result can resume it.
     * OK opens the system write-settings screen for this package with request code 50; any other
     * button or a cancel clears the pending action.
     */
    private void requestWriteSettingsPermission(int requestType, int position)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent resultIntent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            resultIntent.setData(Uri.parse("package:com.mivorio.dev686881.app843150"));
                            startActivityForResult(resultIntent, 50);
                        }
                        break;
                        default:
                        {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults)
    {
        // Request codes 1 to 3 are the set-as-sound types passed through ensureStoragePermission.
        // A grant sets the sound for the saved row; a denial or an empty result, which the
        // platform gives for an interrupted request, does nothing. The pending action is cleared
        // in every case afterwards.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Last step before setAsRingtone: with storage already granted it sets the sound at once;
     * otherwise it asks for WRITE_EXTERNAL_STORAGE, first through an explanation dialog when the
     * platform says one is due, and onRequestPermissionsResult continues with the same request
     * code.
     */
    private void ensureStoragePermission(final int requestCode,
            final int position)
    {
        pendingRequestType = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user asynchronously; the
                // permission is requested once the user accepts it.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(Audio377552.this,
                                            new String[]
                                            {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                            pendingRequestType);
                                }
                                break;
                                default:
                                {
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                }
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // A request code outside 1 to 3 sets nothing here but still clears the pending state.
            switch (requestCode)
            {
                case 1:
                {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Below API 23 the WRITE_SETTINGS permission is granted at install time, so no runtime check
     * is made.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Phone type NONE, as on a device without a phone radio, is the only case reported as
     * unavailable; a missing TelephonyManager counts as available.
     */
    private boolean isPhoneAvailable()
    {
        boolean available = false;

        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null ||
                manager.getPhoneType()
                    != TelephonyManager.PHONE_TYPE_NONE)
        {
            available = true;
        }
        return available;
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
     * and a phone for the ringtone type, and each failure shows its own toast. The item, the
     * playlist folder and the RingtoneManager type then go to SetRingtoneService.
     */
    private void setAsRingtone(int position, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                            .show();
                        return;
                    }

                    if (! isPhoneAvailable() &&
                            type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                        return;
                    }

                    Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra(
                            "com.mivorio.dev686881.app843150.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra(
                            "com.mivorio.dev686881.app843150.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.mivorio.dev686881.app843150.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                        .show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                    .show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int id;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                id = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException(
                    "Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Handles the player service binding. On connect it refreshes the UI, resumes the paused
     * blink, and reconciles playlists: an empty service takes the screen's playlist, a matching
     * one is adopted by the screen and adapter, and a different one is left alone. A pending
     * auto-play request then starts.
     */
    private ServiceConnection playlistServiceConnection =
            new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name,
                IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder)service)
                    .serviceRef.get();
            audioServiceBound = true;

            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() ==
                            AudioService.State.Paused)
            {
                if (blinkRunner != null)
                {
                    blinkRunner.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist playerList = audioService.getPlaylist();
                if (playerList == null || playerList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(playerList))
                {
                    // Screen and adapter now use the service's own Playlist object, so cursor
                    // moves made by either side are seen by the other.
                    playlist = playerList;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)
                        recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(playerList);
                    }
                }
                // Auto-play runs after the playlist hand-off, so playTrack works on the reconciled
                // list.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn from the stored modes after the playlist may have been
            // replaced.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };

    /**
     * On connect it selects the shared cache file, merges this screen's own cache file, then
     * starts a CacheSyncTask to reconcile the rows' cache state. Each connection starts a new task
     * and replaces syncTask.
     */
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name,
                IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder)
                    service).serviceRef.get();
            cacheServiceBound = true;
            // selectFile runs before mergeCache, so the merge happens while audio_cache.dat is the
            // selected file.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio377552_cache.dat");

            // The rows' cache state is brought in line with the files and the player.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio377552.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheHost = null;
        }
    };

    /**
     * Runs off the UI thread over every playlist row, rewriting cache entries so they match the
     * files on disk and, when the player is bound, its state. onPostExecute redraws the list when
     * anything changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by the creator before execute; the background loop reads the activity's playlist and
         * services through it.
         */
        Audio377552 activity;

        @Override
        protected void onCancelled() {}

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // With keepCachedFiles off, every file counts as missing, so each downloaded flag
                // met in the loop is cleared.
                boolean cacheSongs = CachePrefs.keepCachedFiles();
                boolean autoDownload = CachePrefs.autoDownload();
                if (activity.audioService != null)
                {
                    Playlist playerList = activity.audioService.getPlaylist();
                    boolean playing =
                        activity.playlist.matches(playerList);
                    // current holds the service's item only when the service plays this playlist;
                    // otherwise it stays AudioItem.empty().
                    AudioItem current = AudioItem.empty();
                    if (playing)
                    {
                        current = activity.audioService.getCurrentItem();
                    }
                    // isCancelled is checked on each row, so the cancel from onStop ends the loop
                    // early.
                    for (int i = 0, limit = activity.playlist.size(); !isCancelled() && i < limit; i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String filename = item.uri;
                            boolean isCurrent = item.isSameItem(current);
                            if (activity.audioCacheService.hasCacheItem(filename))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                                // Two cases: an entry flagged downloaded keeps the flag only if
                                // its file exists, and an entry with DOWNLOADED status but no flag
                                // either gains the flag or is reset to NONE. For example,
                                // keepCachedFiles off with the flag set gives
                                // setDownloaded(false).
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = cacheSongs &&
                                            activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists == false)
                                    {
                                        activity.audioCacheService.setDownloaded(filename, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    boolean fileExists = cacheSongs &&
                                            activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists == true)
                                    {
                                        activity.audioCacheService.setDownloaded(filename, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued items start downloading only with auto-download on, and
                                // only when cacheable and not live.
                                if (autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (item.isCacheable() && ! item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                        cacheStatus == CacheItem.CacheStatus.STREAMING))
                                {
                                    // A PLAYING or STREAMING entry becomes STOPPED unless it is
                                    // the current item of this playlist in the service.
                                    if (playing == false || ! isCurrent)
                                    {
                                        activity.audioCacheService.setStatus(filename,
                                            CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row follows the live player: STREAMING or PLAYING while
                            // playing, PAUSED while paused; any other player state leaves the row
                            // untouched through continue.
                            if (playing && isCurrent)
                            {
                                CacheItem.CacheStatus newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheStatus.PLAYING;
                                    }

                                }
                                else if (activity.audioService.isPaused())
                                {
                                    newState = CacheItem.CacheStatus.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(filename, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the player only the file checks run; play statuses and queued
                    // downloads are left as they are.
                    for (int i = 0, limit = activity.playlist.size(); !isCancelled() && i < limit; i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String filename = item.uri;
                            if (activity.audioCacheService.hasCacheItem(filename))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = cacheSongs &&
                                            activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists == false)
                                    {
                                        activity.audioCacheService.setDownloaded(filename, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    boolean fileExists = cacheSongs &&
                                            activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists == true)
                                    {
                                        activity.audioCacheService.setDownloaded(filename, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                if (activity.audioCacheService == null) {}
            }
            return new Boolean(changed);
        }
        @Override
        protected void onPostExecute(Boolean changed)
        {
            // The adapter is redrawn on the UI thread only when the pass changed something and was
            // not cancelled.
            if (! isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter =
                    activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }

    }

    /**
     * Turns player broadcasts into UI updates, ignoring all of them unless the service is playing
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (! isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev686881.app843150.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev686881.app843150.extra.PLAYER_TYPE",
                        0);
                // valueOf throws on a null or unknown state name.
                switch (AudioService.State.valueOf(state))
                {
                    // Preparing shows the new title, the pause button and a reset position, and
                    // stops any blink.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopPausedBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the position and buttons; the title is cleared unless it
                    // already shows no_track.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopPausedBlink();
                        if (statusText != null && ! statusText.equals(
                                getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing re-reads duration, position and title and restarts the one-second
                    // position poll.
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopPausedBlink();
                        break;
                    }
                    // While paused, the current time blinks. The other states call stopPausedBlink,
                    // which stops the blink and leaves the time visible.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null)
                        {
                            blinkRunner.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Each state change redraws the list, so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev686881.app843150.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped while seekBar is null, as after onStop until
                // refreshPlaybackUi looks it up again.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev686881.app843150.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev686881.app843150.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra(
                        "com.mivorio.dev686881.app843150.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; a non-empty text is blanked while the service is
                // stopped and the title shows something other than no_track.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped &&
                                statusText != null &&
                                    ! statusText.equals(
                            getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev686881.app843150.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev686881.app843150.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title text; an error without a message changes
                // nothing.
                String error = intent.getStringExtra(
                        "com.mivorio.dev686881.app843150.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev686881.app843150.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev686881.app843150.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist, keep the stored shuffle and repeat modes, sync it with the service and refresh the
     * list; LOADED also saves it, updates the controls and resumes the paused blink. NOT_LOADED
     * falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev686881.app843150.Audio377552.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playing is computed before the swap: the service counts as on this playlist when
                // it has none or its list matches the old one, and only then does it receive the
                // new list below.
                boolean playing = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // The modes are taken from preferences before the swap, so the loaded playlist
                // keeps the user's stored choices rather than its own.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist loadedPlaylist =
                    Audio377552_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    playlist = syncWithAudioService(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() ==
                                    AudioService.State.Paused)
                    {
                        if (blinkRunner != null)
                        {
                            blinkRunner.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev686881.app843150.Audio377552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // NOT_LOADED leads to a rebuild from the resource arrays through expandPlaylist.
                expandPlaylist();
            }
            else if ("com.mivorio.dev686881.app843150.Audio377552.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playing = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist loadedPlaylist =
                    Audio377552_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    playlist = syncWithAudioService(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev686881.app843150.Audio377552.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev686881.app843150.Audio377552.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus constant; only an expand error needs
                // action, stopping the animation that expandPlaylist started.
                String stat = intent.getStringExtra(
                    "com.mivorio.dev686881.app843150.PlaylistManager.extra.STATUS");
                if (stat != null)
                {
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(stat);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                        }
                        break;
                    }
                }
            }
        }

    }

    /**
     * A themeColor of -1 takes the active colour from the text colour of the toolbar theme style,
     * keeping the previous value if no theme is set; otherwise the given colour is used. Playback
     * buttons and texts get the active colour, and both indicators the inactive one until their
     * update methods retint them.
     */
    private void applyThemeColors(int themeColor)
    {
        int themeResId;
        if (themeColor == -1)
        {
            themeResId = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                activeColor = ThemeUtils.getTextColor(
                        ThemeUtils.loadStyle(this, themeResId));
            }
        }
        else
        {
            activeColor = themeColor;
        }

        // The inactive colour starts equal to the active one and is derived from the theme only
        // when a toolbar theme is set.
        inactiveColor = activeColor;
        themeResId = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.loadStyle(this, themeResId), activeColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null)
        {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
        {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView view = (TextView)findViewById(R.id.track_title);
        if (view != null)
        {
            view.setTextColor(activeColor);
        }
        view = (TextView)findViewById(R.id.time_current);
        if (view != null)
        {
            view.setTextColor(activeColor);
        }
        image = (ImageView)findViewById(R.id.prev);
        if (image != null)
        {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null)
        {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null)
        {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (TextView)findViewById(R.id.time_total);
        if (view != null)
        {
            view.setTextColor(activeColor);
        }
    }

    /**
     * Sets the manager's current playlist to a new, empty one carrying this screen's name, id and
     * stored modes, then sends EXPAND with the array ids, file name and SAVE_AFTER_EXPANDING. The
     * refresh animation starts here and is stopped by the PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcasts.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.mivorio.dev686881.app843150.Audio377552.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio377552_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.name = "Audio377552/playlist_843150_686881_377552";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio377552_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
            "com.mivorio.dev686881.app843150.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio377552_track_files);
        intent.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio377552_track_titles);
        intent.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio377552_track_descriptions);
        intent.putExtra(
            "com.mivorio.dev686881.app843150.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio377552_track_types);
        intent.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.FILENAME",
            "Audio377552_playlist.json");
        intent.putExtra(
            "com.mivorio.dev686881.app843150.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as the click, context-menu and context
     * arguments, or points the existing one at the current playlist, then scrolls to the saved
     * first-visible row.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter;
            adapter = new PlaylistAdapter(
                    this,
                    this,
                    this, playlist,
                    R.layout.audio_list_row_audio377552);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own file; savePlaybackState writes listIndex there.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // With the service bound, a pending auto-play starts only when the service is stopped, or
        // paused on another playlist; the request is used up either way.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playing = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused() && ! playing)))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean playing = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused() && ! playing)))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reconciles a newly loaded playlist with the service's list. A non-matching service list
     * returns the playlist untouched; otherwise the current index follows the service's track, the
     * player state is copied, and the playlist is handed to the service.
     */
    private Playlist syncWithAudioService(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist playerList = audioService.getPlaylist();
            if (playerList != null)
            {
                if (! playerList.isIdentical(this.playlist))
                {
                    if (! playerList.matches(playlist))
                    {
                        return playlist;
                    }
                    // The service's index stands when its list still holds the playing item there.
                    // Otherwise the item is searched by value, then by uri: for example, a playing
                    // item found at 5 sets index 5, while -1 leaves the index unchanged.
                    int currentIndex = playerList.getCurrentIndex();
                    boolean sameSong = currentIndex != -1 &&
                            AudioItem.areEqual(
                                    playerList.getItem(currentIndex),
                                    audioService.getCurrentItem());
                    if (! sameSong)
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex =
                                    playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex))
                    {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
        return playlist;
    }

    /**
     * Sends a LOAD request for the playlist file with the given maximum age in milliseconds;
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        Intent intent = new Intent(
                "com.mivorio.dev686881.app843150.Audio377552.PlaylistManager.action.LOAD",
                null,
                this,
                Audio377552_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.FILENAME",
            "Audio377552_playlist.json");
        intent.putExtra(
                "com.mivorio.dev686881.app843150.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * The screen's playlist is handed to the manager as its current playlist before the SAVE
     * request for the same file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev686881.app843150.Audio377552.PlaylistManager.action.SAVE",
                null,
                this,
                Audio377552_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.FILENAME",
            "Audio377552_playlist.json");
        Audio377552_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, and with a playlist its
     * player state name and current index. Nothing is stored before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Moves the playlist cursor to pos; then, if the adapter has an item there and the service
     * object exists, hands it the playlist and sends PLAY for pos.
     */
    private void playTrack(int pos)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ?
            adapter.getItem(pos) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra(
                "com.mivorio.dev686881.app843150.extra.TRACK_INDEX", pos);
            startService(intent);
            // The title view is looked up again on its next use.
            trackTitleView = null;
            // When the bound flag is false, the same PLAY intent is used to bind again, and the
            // connection callback then refreshes the UI.
            if (audioServiceBound)
            {
                refreshPlaybackUi();
            }
            else
            {
                serviceBindPending = true;
                bindService(intent,
                        playlistServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Builds share text: the title, then album, artist and year in brackets, comma separated and
     * skipping empty ones, then the uri for remote items. For example title "Song", artist "Band",
     * year "1999" and no album give "Song (Band, 1999)", wrapped by listening_to.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            text = item.title;
            if (text != null && text.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    text = text + " (";
                    if (hasAlbum)
                    {
                        text += album;
                        if (hasArtist) text += ", " + artist;
                        if (hasYear) text += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        text += artist;
                        if (hasYear) text += ", " + year;
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else
            {
                // An item without a title uses its uri alone as the text, so the remote uri is not
                // appended a second time.
                text = item.uri;
                if (text == null || text.length() == 0)
                {
                    text = "";
                }
            }
        }
        // An item with no title and no uri gives empty text, for which the callers share the
        // app's name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Lazy lookup; calls made before the controls exist change nothing.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title is still saved in
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Gate for player-driven UI: true only with a service whose playlist matches the screen's by
     * Playlist.matches, not by identity.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Acts only once the time view exists; it stops the runner, resets the toggle so the next
     * blink starts by hiding the time, and leaves the time visible.
     */
    private void stopPausedBlink()
    {
        if (blinkRunner != null && currentTimeView != null)
        {
            blinkRunner.stop();
            blinkVisible = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service position once a second while it plays, rescheduling itself through
     * seekBar.postDelayed; it stops when playback stops or when the service or seek bar is null. A
     * position of -1 shows 0:00.
     */
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service plays this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings the control bar in line with the service. For this playlist and a prepared player it
     * sets the bar's maximum to the duration, the position and times (-1 shows 0:00), a missing or
     * no_track title, and the one-second poll while playing. Otherwise everything resets to 0:00
     * and no_track and the list redraws.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            boolean enabled = audioService != null && isPlayingThisPlaylist();
            seekBar.setEnabled(enabled);
            if (enabled)
            {
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String text;
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        text = TimeFormat.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int total = audioService.getDuration();
                    if (total != -1)
                    {
                        text = TimeFormat.format(total);
                    }
                    else
                    {
                        text = "0:00";
                    }
                    setTotalTimeText(text);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // The listener is installed on each refresh while this playlist is playing.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser)
                    {
                        // Only user drags seek the player, and only on this playlist; the time
                        // text follows the thumb whenever the service exists.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(
                                    TimeFormat.format(progress));
                        }
                    }

                    @Override public void onStartTrackingTouch(
                            SeekBar seekBar)
                    {
                    }

                    @Override public void onStopTrackingTouch(
                            SeekBar seekBar)
                    {
                    }
                });


                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopPausedBlink();
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Clears refreshPending so the next menu build does not start the animation again.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            // Removing the action view brings back the item's normal icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshPending = false;
    }

    /**
     * If the menu is not built yet, refreshPending is set so onCreateOptionsMenu starts the
     * animation once the refresh item exists.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            // The refresh_progress layout replaces the icon while the manager works.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        }
        else
        {
            // The menu is not ready yet; start once it is created.
            refreshPending = true;
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(
            R.id.contentAdLayout);
        AdConsent.loadContentAd(this, adLayout);
    }
}
