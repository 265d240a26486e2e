/*
 * Shows an audio playlist with playback controls and keeps the list, a bound player service and a
 * bound cache service in step. onCreate either builds a fixed playlist from resource arrays or
 * asks Audio375687_PlaylistManager to load or expand one. The manager answers with local
 * broadcasts, and PlaylistManagerReceiver turns each answer into a new in-memory playlist, pushes
 * it to the player and redraws the rows. onStart binds both services and registers three
 * receivers, and onStop saves an expandable list, unbinds the services and unregisters the
 * receivers, so everything in between relies on that pairing. Player state reaches the screen
 * through AudioServiceReceiver broadcasts and a one-second progress poll, and shuffle and repeat
 * modes are stored in shared preferences and applied to both the local list and the player's list.
 * Row context menus drive track-info dialogs, ringtone setting behind a two-step permission chain,
 * sharing and cache downloads.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The three interfaces route control-button taps, row taps and row context menus from
 * PlaylistAdapter back into this activity; onClick, onRowClicked and onCreateRowContextMenu are
 * their entry points.
 */
public class Audio375687 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.RowClickListener,
        PlaylistAdapter.RowContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Builds "audio_event" by lowercasing "Audio" and appending "_event".
     */
    private static String getAnalyticsEvent() { return "Audio".toLowerCase() + "_event"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio375687_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Up navigation to a parent screen is offered only when the shared themeChecker accepts
        // this activity for "material"; the rules of that check live in
        // MivorioActivity.ThemeChecker.
        return themeChecker.check(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Every findViewById below depends on the layout being in place once the base onCreate
        // returns; the setContentView() override names the layout resource.
        super.onCreate(savedInstanceState);
        // Kept for onStart and onStop, which register and unregister the three local receivers
        // through it; onCreate runs before onStart, so the field is set by the time it is used.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio375687_activity_title);

        // Initialize playback control layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar lives in a ViewStub. If the stub is missing, the button lookups below
        // return null, and each of them checks for that.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps whatever id the music_controls layout gives
            // it, instead of taking an id from the stub; onToolbarSwatchReady later looks the
            // controls up as a LinearLayout by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // on every state change; the null test lets a value that is already set be reused.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat are only wired to onClick, which tells them apart by
        // view id, so they are not kept; the indicators are looked up again whenever their colors
        // change.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Initialize playlist display
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Unlike the buttons, the recycler is used without a null check, here and later in
        // refreshList, playTrackAt and the receivers, so audio_main must contain R.id.recycler. A
        // fixed size lets RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the name resource as not yet resolved; it is looked up once and used for the
        // share text that falls back to the app's name.
        if (appNameResId == -1)
        {
            appNameResId = AppNameHelper.getNameResId(this);
        }

        // Restore state
        boolean fetchingInProgress = false;
        // The keys here mirror onSaveInstanceState. fetchingInProgress becomes true when the info
        // dialog was showing or an item was waiting for its info, because either case needs the
        // in-memory playlist again straight away.
        if (savedInstanceState != null)
        {
            boolean state = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = state;
            fetchingInProgress = state;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                fetchingInProgress = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // setTrackTitle also writes statusText, so restoring through it keeps the field
                // and the title view the same.
                setTrackTitle(statusText);
            }
            // refreshPending survives recreation, so a spinner that was running, or was waiting
            // for the menu, resumes in onCreateOptionsMenu.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if an item should be played right away.
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested. The index waits here until both a playlist and a
            // bound player exist; refreshList and the player connection consume it and reset it to
            // -1, so it plays at most once.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Rebuild in-memory playlist (if necessary) and display it.
        reloadPending = false;
        // While the manager is already loading or expanding, no second request is started; that
        // request's result comes through PlaylistManagerReceiver, which installs the playlist.
        if (!Audio375687_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Whether the list is dynamic or fixed is decided from the track types and files
            // arrays, and the answer is saved with the instance state.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio375687_track_types, R.array.Audio375687_track_files);

            if (playlistExpandable)
            {
                // Dynamic playlist. See if one has already been expanded and saved.
                needRefreshAction = true;

                // 1000 × 60 × 60 × 24 gives 86,400,000 ms. This age limit is passed to the manager
                // with the load request, and a PLAYLIST_NOT_LOADED answer makes the receiver call
                // expandPlaylist to build a fresh list.
                long maxAgeMillis = 1000 * 60 * 60 * 24; // Older than one day
                if (showingTrackInfo || fetchingInProgress)
                {
                    // Force a refresh. An in-memory playlist is about to be needed.
                    maxAgeMillis = 0;
                }

                startPlaylistLoad(maxAgeMillis);
            }
            else
            {
                // A fixed playlist is built synchronously from the four resource arrays, so no
                // manager round trip is needed. Its name and id match the ones set in
                // expandPlaylist, and the id is the activity's full class name. The modes come
                // from the stored preferences, so they carry over between runs.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio375687/playlist_843150_686881_375687";
                Playlist.Builder tracks = builder.addTracks(this, R.array.Audio375687_track_files, R.array.Audio375687_track_titles, R.array.Audio375687_track_descriptions, R.array.Audio375687_track_types);
                tracks.updateMode = Playlist.UpdateMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();

                // refreshList attaches the adapter now. If the player is not bound yet, any
                // requested autoplay waits for the player connection.
                refreshList();
            }
        }
        else
        {
            // With saved state, both flags were already restored from the bundle; only a fresh
            // start recomputes them while a load is under way.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio375687_track_types, R.array.Audio375687_track_files);
                needRefreshAction = playlistExpandable;
            }

            // refreshItem is still null because the menu has not been built yet, so this only sets
            // refreshPending, and onCreateOptionsMenu starts the spinner later.
            if (Audio375687_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ads
        AdConsent.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save the current rotation, so we know later if it's changed.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the control color from the toolbar theme rather than
        // from a palette swatch.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView()
    {
        // Supplies audio_main as this screen's layout; the control bar inside it comes from the
        // ViewStub inflated in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the content ad again once the base class reports that delayed ads may load.
        super.onDelayedAdLoad();

        // Initialize ads
        AdConsent.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The body is empty, so no base-class handling runs when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch. The color is also kept in swatchColor, because the controls may not
        // be in the hierarchy yet when the swatch arrives.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor; // Save, in case controls aren't otherwise visible yet.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        // The toolbar text color passed here becomes the active control color; -1 falls back to
        // the theme.
        applyThemeColors(textColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending; on restore, the presence of this key alone counts
        // as a fetch in progress.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and the restore reads the default of 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View layout = trackInfoView.findViewById(R.id.scrollview);
            if (layout != null)
            {
                trackInfoScrollY = layout.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Together with NeedRefreshAction and PlaylistIsExpandable, this lets the recreated
        // activity rebuild its menu and spinner state without asking the manager again.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the first fully visible row and the current track in the activity's preferences,
        // so refreshList can scroll back there.
        savePosition();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only dynamic lists are refreshed when the user returns to the screen. An EXPANDED status
        // triggers a full expand, which also starts the spinner; a SAVED status reloads the saved
        // file if it is under one day old; any other status leaves the list as it is.
        if (playlistExpandable)
        {
            AdConsent.reset();
            PlaylistStatus status = Audio375687_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the instance is being retained across a configuration change, before the
        // base class returns its retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy()
    {
        // cancel(true) may interrupt the background fetch. infoTask and pendingItem are cleared so
        // no fetch state outlives the activity. The player binding was already released in onStop,
        // so only the reference is dropped here.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // A paused screen's blink would otherwise go on holding the destroyed activity.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareMenuEnabled, the share item is forced into the toolbar with its share icon;
        // otherwise it is removed from the inflated menu.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable lists. If a refresh began before the menu
        // existed, refreshPending is set, and the animation starts now.
        if (needRefreshAction)
        {
            // refreshItem is kept so startRefreshAnimation and stopRefreshAnimation can swap its
            // action view later; it is replaced each time the menu is rebuilt.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Without a refresh action, refreshItem is nulled, so a later startRefreshAnimation
            // only records refreshPending instead of touching a removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu opens, so the checked entries follow the currently stored modes.
        // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                // OFF, and any mode not listed below, keeps repeat_mode_off as the checked entry.
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // onPrepareDialog runs on every showDialog, so the reused dialog view is refilled from the
        // trackInfo fields each time. The title falls back to track_has_no_title. Each other
        // section shows its heading, divider and text only when its string is non-empty, and is
        // hidden completely otherwise.
        if (id == SHOW_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out. It
                        // is restored only when a description exists; trackInfoScrollY is 0 for a
                        // fresh show and holds the saved offset after recreation.
                        final ScrollView layout = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (layout != null)
                        {
                            layout.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    layout.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == GETTING_TRACK_INFO)
        {
            // The progress dialog is showing, and the fetch for pendingItem starts here. The task
            // is kept in infoTask so that cancelling the dialog or destroying the activity can
            // stop it.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (!item.type.isLiveStream())
                {
                    // Offload to a background task
                    TrackInfoCallback callback = new Audio375687TrackInfoCallback(this, item);
                    // Assets are opened through a file descriptor on the main thread, and only the
                    // descriptor is handed to the background task.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try
                        {
                            // Update to reflect folder within assets.
                            String path = item.uri;
                            // Assets sit under the playlist's folder when one is set: for example,
                            // folder "music" and uri "track1.mp3" open "music/track1.mp3". A null
                            // or empty folder leaves the uri unchanged.
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder))
                            {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch state is cleared and
                            // Audio375687ShowTrackInfoRunnable is posted for the item instead of
                            // running a task.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio375687ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                else
                {
                    // Live streams are queried for now-playing data only when their uri differs
                    // from lastBadHtml. For the uri stored there, or for a null uri, the dialog
                    // opens at once with an empty result.
                    if (isNewHtml(item.uri))
                    {
                        // Offload to a background task
                        NowPlayingInfoTask task = new NowPlayingInfoTask(new Audio375687LoaderListener(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, LoadResult.empty());
                    }
                }
            }
            else
            {
                // With no pending item, as after a recreation once the fetch was cleared, the
                // progress dialog is removed in a posted runnable, so the removal happens after
                // the current show completes rather than during its preparation.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Audio375687.this.removeDialog(Audio375687.GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        AlertDialog.Builder builder;

        switch (id)
        {
            // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset. Both OK and cancel clear showingTrackInfo, so a dismissed
            // dialog is not reopened after recreation.
            case SHOW_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Audio375687.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            Audio375687.this.showingTrackInfo = false;
                        }
                    }
                );
                dialog = builder.create();
                break;

            case GETTING_TRACK_INFO:
                // An indeterminate spinner shown while pendingItem's info is fetched;
                // onPrepareDialog starts the fetch each time it is shown.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops and forgets the running task, then removes the dialog
                        // so the next showDialog builds it again. When no task is running, the
                        // cancel only dismisses the dialog.
                        if (Audio375687.this.infoTask != null)
                        {
                            Audio375687.this.infoTask.cancel(true);
                            Audio375687.this.infoTask = null;
                            Audio375687.this.pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
     * on them and send any other id to the base class.
     */
    static final int SHOW_TRACK_INFO = 2;
    static final int GETTING_TRACK_INFO = 3;

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
                // The share text comes from the first source that has one: the player's
                // now-playing title, then the local current track, then the app name. For a remote
                // item, a space and the uri are appended after the listening_to text.
                String text = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not a real title, so it is not shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (text.length() > 0) text += " ";
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Used when the player is not prepared but the list still has a current track;
                    // getCurrentIndex gives -1 when no track is current.
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppNameHelper.getName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;

            // Only shows the no_current_track message; the list does not scroll.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // handled stays false for the shuffle entries, so after the mode is set the item is
            // also passed to the base class, and the base class's result becomes this method's
            // result.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes need a playlist here; without one, the item falls through to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first, because the list is rebuilt when
                // PLAYLIST_EXPANDED arrives and refreshList then scrolls back to the saved row.
                savePosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                // The stop request goes through startService with the service's own action string,
                // so the player handles it like any other command.
                if (audioService != null)
                {
                    Intent intent  = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
        }

        // Anything not handled above goes to the base class, and the base class's answer is
        // returned.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }

        return true;
    }

    private boolean canWriteSettings()
    {
        // From API 23, writing system settings is a special permission that the user grants on a
        // settings screen; below that level this check returns true.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony()
    {
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE, a device
        // with no phone radio, returns false. The result hides the ringtone entry and blocks
        // ringtone setting.
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onRowClicked(int position)
    {
        // RecyclerView reports -1 for a row that is no longer bound, so negative positions are
        // ignored.
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses its group id as the action code and the row position as its item id, and
        // onContextItemSelected reads both back. Here the groups are 6 for info, 1 for ringtone, 2
        // for notification, 3 for alarm and 4 for share, and entries appear only for a valid row.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                // The info entry is offered only when the row has an item; otherwise the header
                // shows a generic title.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, which matches the check in setRingtone.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int index = menuItem.getItemId();
        // An item id of -1 is not a row position, so such items belong to the base class.
        if (index == -1)
        {
            return super.onContextItemSelected(menuItem);
        }
        // Groups 1-6 come from this activity's context menu, 11-19 from the list rows.
        switch (menuItem.getGroupId())
        {
            case 1:
                // Setting a sound needs two permissions, in order: write-settings first, then
                // storage. If write-settings is already granted, the chain starts at the storage
                // step; otherwise the write-settings screen comes first and onActivityResult
                // continues the chain. Cases 2 and 3 follow the same path for notification and
                // alarm sounds.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionThenSet(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionThenSet(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionThenSet(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 6:
                // pendingItem must be set before showDialog, because onPrepareDialog reads it to
                // start the fetch; a missing item shows nothing.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        pendingItem = item;
                        showDialog(GETTING_TRACK_INFO);
                    }
                }
                break;

            case 4:
                // The text comes from describeTrack, with the app-name message when the item has
                // neither a title nor a uri. A missing item or a missing list shows an error toast
                // and no share sheet.
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            String text = describeTrack(item);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppNameHelper.getName(this, appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11:
                // Download the track, then play it.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    // Only cacheable items that are not live streams are downloaded; other items
                    // are ignored.
                    if (item != null && item.isCacheable() && !item.type.isLiveStream())
                    {
                        // Two separate codes from RequestCodeGenerator keep the play and load
                        // PendingIntents distinct, since PendingIntent matching ignores extras.
                        // The play intent names the track, list and title for the player, and it
                        // carries a PendingIntent that runs the manager's load of
                        // Audio375687_playlist.json.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev686881.app843150.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev686881.app843150.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev686881.app843150.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev686881.app843150.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev686881.app843150.extra.PLAYLIST_MANAGER_PREFIX", Audio375687_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev686881.app843150.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio375687_PlaylistManager.buildLoadIntent(this, "Audio375687_playlist.json");
                        playIntent.putExtra("com.mivorio.dev686881.app843150.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent there is nothing to hand to the cache service,
                        // so the download is not started, and the item is still reported as
                        // handled.
                        if (autoplayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request is
                        // sent as a DOWNLOAD intent, which also starts the service.
                        if (cacheService != null)
                        {
                            cacheService.startDownload(item.uri, false, true, autoplayIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev686881.app843150.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev686881.app843150.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev686881.app843150.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev686881.app843150.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Both groups play the row's track through playTrackAt.
            case 14:
            case 15:
                playTrackAt(index);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                break;

            case 16:
                // Pause applies only when the player is on this list and the row is its current
                // track; other rows do nothing. Auto-play is turned off and the retry count is
                // cleared before the command is sent.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // Uses the same guard as pause, but sends the player's stop action.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                // Restarting the current track seeks the player to 0 and clears its stored cache
                // progress. For any other row, only the stored progress is cleared, which needs
                // the bound cache service. The rows are redrawn only when something changed.
                if (audioService != null && playlist != null)
                {
                    boolean refresh = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemKey(index), 0);
                        }
                        refresh = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getItemKey(index), 0);
                        refresh = true;
                    }
                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 12:
                // Downloads without playing, with AUTOPLAY set to false, using the same
                // eligibility test and the same direct-or-intent route as group 11.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev686881.app843150.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev686881.app843150.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev686881.app843150.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 19:
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when the service is not bound.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCached(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev686881.app843150.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev686881.app843150.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every recognised group reports the item as handled, even when its preconditions stopped
        // it from acting.
        return true;
    }

    /**
     * The type and index are stored first, because the permission answer arrives later in a
     * callback that carries only the request code. The type (1, 2 or 3) doubles as that request
     * code, and onRequestPermissionsResult maps it back to a ringtone type.
     */
    private void requestStoragePermissionThenSet(int type, int index)
    {
        permissionRequestCode = type;
        permissionTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // See if the user has denied permission in the past.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // After an earlier refusal, an explanation is shown first. OK asks again with the
                // stored code, while Cancel or dismissal forgets the deferred action.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio375687.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio375687.this.permissionRequestCode = -1;
                                Audio375687.this.permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        Audio375687.this.permissionRequestCode = -1;
                        Audio375687.this.permissionTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, clickListener, onCancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Have permission now.
            switch (type)
            {
                // With storage permission already held, the sound is set at once: 1 maps to
                // ringtone, 2 to notification and 3 to alarm, and other values do nothing.
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Don't want deferred ringtone-set action anymore.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * When the user agrees, this opens the system write-settings screen for this app, and the
     * answer comes back to onActivityResult under WRITE_SETTINGS_REQUEST_CODE. Cancel or dismissal
     * forgets the deferred action.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        permissionRequestCode = type;
        permissionTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev686881.app843150"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio375687.this.permissionRequestCode = -1;
                        Audio375687.this.permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                Audio375687.this.permissionRequestCode = -1;
                Audio375687.this.permissionTrackIndex = -1;
            }
        };

        showPermissionDialog(message, clickListener, onCancelListener);
    }

    /**
     * The same click listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Codes 1 to 3 set the sound for the stored track index when the first result is a grant;
        // an empty result array counts as a refusal. Any result, including one handed to the base
        // class, clears the deferred action afterwards.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Don't want deferred ringtone-set action anymore.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The settings screen returns no grant result, so the permission is checked again. When it
        // is granted, a stored action moves on to the storage step; otherwise the action is
        // dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                {
                    requestStoragePermissionThenSet(permissionRequestCode, permissionTrackIndex);
                }
            }
            else
            {
                // No permission, forget about using it
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read again on every start, so a playback-mode change made elsewhere is picked up.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // bindRequested stops a second bind while a connection is still pending, and onStop
        // unbinds when either flag is set. The START action with BIND_AUTO_CREATE creates the
        // player if it is not running.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            // Proactively start the service.
            Intent intent = new Intent("com.mivorio.dev686881.app843150.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev686881.app843150.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound whenever no connection exists yet; cacheBound becomes true in onServiceConnected
        // and false on disconnect or in onStop.
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start. onStop unregisters it and sets the field to
        // null, so the next onStart registers a fresh one. Local broadcasts stay within the app's
        // process.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev686881.app843150.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev686881.app843150.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev686881.app843150.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev686881.app843150.Audio375687.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev686881.app843150.Audio375687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev686881.app843150.Audio375687.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev686881.app843150.Audio375687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev686881.app843150.Audio375687.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the player is not connected yet, this shows the stopped state; the player connection
        // calls it again once bound.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // A dynamic list is saved when the screen is left, unless the manager is already busy
        // saving or expanding.
        if (playlistExpandable && !Audio375687_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // The sync task reads the activity's fields from a background thread, so it is cancelled
        // before the services it uses are unbound.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding uses the same connection objects that were bound, and the flags are cleared so
        // onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes setTrackTitle and refreshPlaybackUi look them up again.
        // With seekBar null, a pending progressUpdater run does nothing and stops rescheduling
        // itself.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder hands over the service object itself. selectFile is called before
            // mergeCache, naming the shared audio_cache.dat first and this screen's
            // Audio375687_cache.dat second.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio375687_cache.dat");

            // The rows' cache state is brought in line with the files and the player.
            cacheTask = new CacheSyncTask();
            // The task is given the activity before execute, because doInBackground reads the
            // playlist and both services through that field.
            cacheTask.activity = Audio375687.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared, so the next onStart binds again.
            cacheBound = false;
            cacheHost = null;
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder hands over the service object itself. refreshPlaybackUi runs before the
            // playlists are reconciled, so the controls show the player's state first.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Restore current player state
            refreshPlaybackUi();

            // A player that is paused on this list starts the blinking time display again.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused)
            {
                startPausedBlink();
            }

            // Apply current playlist (if any)
            if (playlist != null && audioService != null)
            {
                // See if service is playing a list.
                Playlist shared = audioService.getPlaylist();
                // A non-empty player list that matches ours replaces the local list, because the
                // player's copy carries its current track and any updates; the adapter is pointed
                // at it so the rows show the same object. A player with no list, or an empty one,
                // receives ours instead, and a non-matching player list is left alone.
                if (shared != null && shared.size() != 0)
                {
                    if (playlist.matches(shared))
                    {
                        // Use the service's shared list. It may have been updated.
                        playlist = shared;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(shared);
                        }
                    }
                }
                else
                {
                    // Tell the service about the local in-memory list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A requested track plays once the lists are reconciled. Both request flags are
                // then cleared, so a later reconnect does not replay it.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                }
                else if (reloadPending)
                {
                    playTrackAt(0);
                    reloadPending = false;
                }
            }

            // Update displayed playlist modes
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * True when the list is dynamic and the toolbar keeps its refresh action; saved across
     * recreation.
     */
    private boolean needRefreshAction;

    /**
     * The toolbar's refresh item while the menu exists and keeps it. When it is null, spinner
     * requests are deferred through refreshPending.
     */
    private MenuItem refreshItem;

    private boolean playlistExpandable;
    /**
     * The sound type (1 to 3) waiting for a permission, or -1 when nothing is pending; it is
     * always set and cleared together with permissionTrackIndex.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    private boolean retainingInstance;
    private View trackInfoView;
    /**
     * The strings shown by the track-info dialog. Null or empty sections are hidden, and all of
     * them are saved and restored with the instance.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is open, so the dialog reopens after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is non-null from the context-menu choice until the
     * fetch ends, is cancelled or fails.
     */
    AudioItem pendingItem;
    /**
     * The stream uri that isNewHtml skips. It is volatile, so a write from another thread is seen
     * by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Set when the spinner was requested before the refresh item existed; onCreateOptionsMenu and
     * startRefreshAnimation clear it.
     */
    private boolean refreshPending;
    /**
     * The last text put in the title line, kept even when the view is missing. It is compared with
     * the no_track string to tell whether a real title is showing.
     */
    private String statusText;
    /**
     * The display rotation captured in onCreate, or -1 when no display was available.
     */
    private int displayRotation = -1;
    /**
     * The requested track index from the launching intent, or -1 when none is pending.
     */
    private int autoPlayTrack = -1;
    private boolean reloadPending;

    /**
     * Request code for the write-settings screen. Runtime permission requests use codes 1 to 3
     * through a separate callback.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * The last palette swatch applied to the control bar's background.
     */
    private int swatchColor;
    /**
     * Resource id of the app's name, -1 until it is resolved in onCreate.
     */
    int appNameResId = -1;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        // The local list is handed to the player first, and the play action starts
                        // at the list's current index, or at 0 when there is no list; a -1 index
                        // from getCurrentIndex is passed through unchanged.
                        int position = 0;

                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        if (playlist != null)
                        {
                            position = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.mivorio.dev686881.app843150.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev686881.app843150.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // When the player is on this list, the command goes to the player. Otherwise
                    // only the local current track moves and the rows are redrawn, with no sound,
                    // and a missing list gives an error toast. Next works the same way, with a
                    // MANUAL advance.
                    if (isPlayingPlaylist())
                    {
                        Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist())
                    {
                        Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // A two-state toggle; the toast confirms the new mode.
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Cycles from off to one track, then to all tracks, then back to off, with a
                    // toast naming the new mode.
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The manager is first given a template list with this screen's name, modes and id but no
     * tracks, through setCurrentPlaylist, before the EXPAND intent is sent. The intent passes the
     * four resource array ids, the file name and SAVE_AFTER_EXPANDING set to true. A
     * PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops the spinner this starts.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev686881.app843150.Audio375687.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio375687_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio375687/playlist_843150_686881_375687";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio375687_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.FILES_RES_ID", R.array.Audio375687_track_files);
        intent.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio375687_track_titles);
        intent.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio375687_track_descriptions);
        intent.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio375687_track_types);
        intent.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.FILENAME", "Audio375687_playlist.json");
        intent.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * If the menu is not built yet, refreshPending records the request and onCreateOptionsMenu
     * starts the animation later.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            // The action view replaces the icon with the refresh_progress layout until
            // stopRefreshAnimation clears it.
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        }
        else
        {
            // Start once the refresh action is available.
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // Passing null brings back the item's normal icon.
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        // Clearing refreshPending stops a deferred start from running after the refresh is over.
        refreshPending = false;
    }

    /**
     * The dialog's scroll offset: 0 for a fresh show, the saved value after recreation.
     */
    int trackInfoScrollY;
    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can stop it; null
     * when no fetch is running.
     */
    TrackInfoTask infoTask;

    private void savePosition()
    {
        if (this.layoutManager != null)
        {
            // -1 comes back when no row is fully visible, including for an empty list, and it is
            // stored as 0 so the restore scrolls to the top. getPreferences keeps these values
            // private to this activity, separate from the mode file in getPrefs, and commit writes
            // them before onPause returns.
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == -1)
            {
                scrollPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", scrollPosition);
                    if (playlist != null)
                    {
                        // The player state is stored by its enum name, together with the current
                        // index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void refreshList()
    {
        // Before the recycler exists there is nothing to show, so the call is ignored.
        if (recyclerView == null) return;

        // Update adapter
        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once, with this screen's row layout and listeners; later
            // calls only give it the new playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio375687));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls to the row saved by savePosition, or to the top when no row was saved.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }

        // Play any requested track.
        if (playlist != null && audioService != null)
        {
            // A requested track plays only when the player is stopped, or paused on a different
            // list, so current playback of this list is not interrupted. For example, with
            // autoPlayTrack 3 and the player paused on another screen's list, track 3 starts. The
            // request is cleared either way; without a player it waits for the player connection.
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (reloadPending)
            {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrackAt(0);
                }
            }
            else
            {
                // Nothing was requested, and reloadPending is already false on this path.
                return;
            }
            reloadPending = false;
        }
    }

    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            // The local current index moves even when nothing is played, so later play and share
            // actions use this row.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The player is told to play only when the adapter has an item at that row and the player
        // is connected. It receives the local list first, with retries reset and auto-play turned
        // off.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev686881.app843150.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // If the connection has not completed yet, the player connection refreshes the screen
            // when it arrives, so the refresh here is skipped.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * The answer comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or an ERROR broadcast, all
     * handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev686881.app843150.Audio375687.PlaylistManager.action.LOAD", null, this, Audio375687_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.FILENAME", "Audio375687_playlist.json");
        intent.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The list to save is passed through setCurrentPlaylist before the SAVE intent goes out,
     * because the intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev686881.app843150.Audio375687.PlaylistManager.action.SAVE", null, this, Audio375687_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.FILENAME", "Audio375687_playlist.json");
        Audio375687_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both callers set the playlist field to newPlaylist before calling this. If the player holds
     * a list that isIdentical does not equate with ours, that list must match the new one; the
     * player's current track is then carried into the new list, and if it does not match, nothing
     * is pushed. The new list then takes the player's state and replaces the player's copy.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist shared = audioService.getPlaylist();
            if (shared != null)
            {
                if (!shared.isIdentical(playlist))
                {
                    if (!shared.matches(newPlaylist))
                    {
                        return;
                    }
                    // Keep the track the service is on current in the new list.
                    int index = shared.getCurrentIndex();
                    // The player's own index is trusted only if it still points at the item being
                    // played. Otherwise the item is searched for in the new list, first as an item
                    // and then by uri; for example, if the playing item moved from row 2 to row 5,
                    // the index becomes 5. A result of -1, or an out-of-range result, leaves the
                    // new list's index unchanged.
                    if (index == -1 || !AudioItem.areEqual(shared.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player's state, so savePosition stores the player's real state for
                // this list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private boolean isPlayingPlaylist()
    {
        // "Playing" here means the player holds a list that matches ours, whatever its state. It
        // gates the service receiver, the seek bar and the routing of previous and next.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // The stored enum name wins, with OFF when nothing was stored, and an unknown stored
            // name makes valueOf throw. The list and the player are consulted only when no
            // preferences object is available.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_NAME_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Follows the same order as getRepeatMode, with SEQUENTIAL as the default.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_NAME_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void updateModeIndicators()
    {
        // Both modes are read from the stored preferences, so the indicators match what the menus
        // will check.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void stopPausedBlink()
    {
        // Both the timer and the time view are needed. The view is made visible and the toggle
        // reset, so the next blink starts by hiding it.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            timeBlinkHidden = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startPausedBlink()
    {
        // The blinking stops in stopPausedBlink, which the Preparing, Stopped and Playing
        // broadcasts call, or in onDestroy.
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named preference file for the shuffle and repeat modes; any code that opens the same
        // name sees the same values.
        return getSharedPreferences("com.mivorio.dev686881.app843150.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRingtone(int index, int type)
    {
        // Setting a sound needs mounted external storage, a list, a valid row and an item that is
        // not a live stream, and a ringtone also needs telephony; each failure shows its own
        // toast. SetRingtoneService receives the item, the list's folder and the type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev686881.app843150.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev686881.app843150.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev686881.app843150.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type)
    {
        String name;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // setRingtone passes only the three RingtoneManager types; any other value throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private boolean isNewHtml(String uri)
    {
        // A null uri never counts as new, and the uri stored in lastBadHtml is skipped.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String fileName)
    {
        // True only when the cache service is bound, the name is non-empty, and the service's path
        // for that name exists on disk.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    private String describeTrack(AudioItem item)
    {
        // Builds "title (artist, album, year)" from whichever parts are non-empty: title "Song",
        // artist "Band" and year "1999" with no album give "Song (Band, 1999)". A remote item gets
        // a space and its uri appended, and with no title the uri alone is used; the result is
        // wrapped in listening_to. An item with neither title nor uri returns the empty string
        // unwrapped, which callers replace with the app-name message.
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    private void populateTrackInfo(AudioItem item, LoadResult loadResult)
    {
        String shoutcast;
        // Non-empty now-playing data adds the song title under the item title after two line
        // separators, plus a five-line status block: online when streamStatus is non-zero, current
        // and unique listeners, peak, maximum and bitrate. The check compares the result by
        // reference with LoadResult.empty().
        if (loadResult != null && loadResult != LoadResult.empty())
        {
            String newLine = System.getProperty("line.separator");
            if (loadResult.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + newLine + newLine + loadResult.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            StringBuilder sb = new StringBuilder();
            sb.append(getString(loadResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(newLine);
            sb.append(getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners));
            sb.append(newLine);
            sb.append(getString(R.string.metadata_peak_listeners, loadResult.peakListeners));
            sb.append(newLine);
            sb.append(getString(R.string.metadata_max_listeners, loadResult.maxListeners));
            sb.append(newLine);
            sb.append(getString(R.string.metadata_bitrate, loadResult.bitrate));
            shoutcast = sb.toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are emptied, so the dialog hides those sections; the description
        // comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final LoadResult loadResult)
    {
        // The fetch state is cleared at once, and the dialog work is posted to the main-thread
        // handler, so it runs there whatever thread calls this method. Inside, the progress dialog
        // is removed first, and the fields are filled before showDialog so onPrepareDialog sees
        // them, with the scroll set back to the top.
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GETTING_TRACK_INFO);
                    populateTrackInfo(item, loadResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Clears the fetch state, as showTrackInfo does, for the track-info helpers.
     */
    void clearInfoFetch()
    {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * A newly filled info dialog starts at the top, as in showTrackInfo.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Views looked up lazily and cached; onStop clears titleView and seekBar so they are found
     * again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Keys for the stored enum names of the repeat and shuffle modes.
     */
    private static final String PREF_NAME_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_NAME_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Replaced in onStart with the stored playback mode.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    // Brings the cache state of each playlist item in line with the files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute; every field that doInBackground reads goes through it.
         */
        Audio375687 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Runs off the main thread and reports whether any cache entry changed, so
            // onPostExecute can redraw the rows. Cancellation is checked before each item.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // keepCached decides whether finished files still count as downloaded; startAll
                // lets queued items start downloading during the sync.
                boolean keepCached = CachePrefs.keepCachedFiles();
                boolean startAll = CachePrefs.autoDownload();
                if (activity.audioService != null)
                {
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the player is not on this list, AudioItem.empty() is compared against
                    // each row instead of the player's item.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            if (activity.cacheService.hasCacheItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A downloaded flag is kept only when files are kept and the file
                                // still exists; with keepCached false, for example, a downloaded
                                // entry is reset to not downloaded. An entry whose status is
                                // DOWNLOADED but whose flag is off gets the flag back if its file
                                // is kept, or is reset to NONE.
                                if (cacheItem.downloaded)
                                {
                                    if (!(keepCached && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued entries start downloading when auto-download is on,
                                // provided the item can be cached and is not a stream. A PLAYING
                                // or STREAMING status left on a row that is not the player's
                                // current item of this list becomes STOPPED.
                                if (startAll && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isPlaying || !isCurrentItem))
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The player's current row takes its status from the player: STREAMING
                            // or PLAYING while sound plays, and PAUSED when paused.
                            if (isPlaying && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a connected player, only the downloaded flags are reconciled, by the
                    // same rules. Rows that need no change are skipped with continue, so they do
                    // not mark the result as changed.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.hasCacheItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (keepCached && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Redraws on the main thread only when the task was not cancelled and something
            // changed.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * The running sync task, cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev686881.app843150.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev686881.app843150.SetRingtoneService.ERROR".equals(action))
            {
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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev686881.app843150.Audio375687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the list is replaced, so it compares against the old list. It is
                // true when there is no player, when the player has no list, or when the player's
                // list matches ours.
                boolean sameList = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(Audio375687.this.playlist)));
                // Store the session states
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio375687_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio375687.this.playlist = playlist;
                    Audio375687.this.playlist.repeatMode = repeatMode;
                    Audio375687.this.playlist.shuffleMode = shuffleMode;

                    // The player's current track is carried over first; then the rows are rebuilt,
                    // the indicators updated, and the list saved back to the manager's file.
                    syncServicePlaylist(Audio375687.this.playlist);
                    refreshList();
                    updateModeIndicators();

                    savePlaylist();

                    // If playing a list now, update the service's copy
                    if (sameList)
                    {
                        audioService.setPlaylist(Audio375687.this.playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused)
                    {
                        startPausedBlink();
                    }
                }
            }
            else if ("com.mivorio.dev686881.app843150.Audio375687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was loaded, so a fresh list is expanded, which also starts the
                // spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev686881.app843150.Audio375687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Takes the same steps as PLAYLIST_LOADED, except that the list is not saved here.
                boolean sameList = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(Audio375687.this.playlist)));
                // Store the session states
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio375687_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio375687.this.playlist = playlist;
                    Audio375687.this.playlist.repeatMode = repeatMode;
                    Audio375687.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio375687.this.playlist);
                    refreshList();
                    updateModeIndicators();

                    // If playing a list now, update the service's copy
                    if (sameList)
                    {
                        audioService.setPlaylist(Audio375687.this.playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops whether or not the manager supplied a list.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev686881.app843150.Audio375687.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev686881.app843150.Audio375687.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status names a PlaylistStatus constant. Only a failed expand is acted on
                // here, to stop the spinner; loading and saving failures leave the screen as it
                // is.
                String statusString = intent.getStringExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored while the player is not on this screen's list, so another
            // screen's playback does not change these controls.
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev686881.app843150.broadcast.STATE_CHANGED".equals(action))
            {
                String stateId = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.STATE");
                intent.getIntExtra("com.mivorio.dev686881.app843150.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name; valueOf throws for an unknown name.
                switch (AudioService.State.valueOf(stateId))
                {
                    case Preparing:
                        // Preparing shows the new track's title and the pause button, and zeroes
                        // the progress.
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
                        setCurrentTime("0:00");
                        break;

                    // On stop, the title is cleared unless it already reads no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopPausedBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi sets the duration, position and seek listener, and starts
                    // the one-second progress poll.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopPausedBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startPausedBlink();
                        break;

                    default:
                        break;
                }

                // The rows are redrawn on every state change, so they reflect the current track's
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev686881.app843150.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Position updates move the bar and the time label directly, without waiting
                    // for the next poll.
                    int value = intent.getIntExtra("com.mivorio.dev686881.app843150.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTime(TimeFormat.format(value));
                }
            }
            else if ("com.mivorio.dev686881.app843150.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text shows the no_track placeholder.
                String text = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        // The next track is queued but not yet prepared.
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev686881.app843150.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title line; a missing message leaves the title
                // unchanged.
                String text = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheHost cacheHost;

    private void updatePlayPauseButtons(final boolean playing)
    {
        // The pause button shows only when playback is on and the player is on this list; when
        // both buttons exist, exactly one of them is visible.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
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
     * Records whether the last blink hid the current time.
     */
    private boolean timeBlinkHidden = false;

    // Makes the current time flash while playback is paused.
    private DelayedBlinkRunner blinkTimer = new DelayedBlinkRunner(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the time label between visible and invisible; INVISIBLE keeps its
            // space, so the layout does not shift.
            if (currentTimeView != null)
            {
                if (timeBlinkHidden)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkHidden = !timeBlinkHidden;
            }
        }
    });

    /**
     * The progress poll interval: the seek bar and time label update once a second while playing.
     */
    private static final int UPDATE_PERIOD_MILLIS = 1000;
    /**
     * Created with the activity on the main thread, so posted runnables touch views from that
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reads the player's position, where -1 means unknown and shows "0:00". It reschedules itself
     * through the seek bar only while the player is playing, so pausing, stopping or a cleared
     * seekBar ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Keep updating only while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, UPDATE_PERIOD_MILLIS);
                    }
                }
            }
        }
    };

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call, which also refills the field that onStop
        // clears.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // With the player on this list, the bar is enabled. Once the player is prepared, the
            // bar's range becomes the track duration, in the same units as the positions, and the
            // title, times and polling are set from the player; before that, the bar only returns
            // to 0.
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached yet or no real title is
                    // showing, so error messages and stream text are not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, UPDATE_PERIOD_MILLIS);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while the player is still on this list;
                // the time label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                // The player is on this list, so the method returns here; the code below is for
                // every other case.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Without a player on this list, the controls show no track, zero times and a disabled
            // bar, and the blink and rows are reset. A missing seek bar skips all of this.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopPausedBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void resetSeekBar()
    {
        // Looked up lazily, because refreshPlaybackUi may not have run since onStop cleared the
        // field.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is written even when the view is missing, so the text survives recreation
        // through onSaveInstanceState.
        this.statusText = text;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            // SEQUENTIAL restores the plain shuffle icon in the inactive color; SHUFFLE keeps the
            // icon and switches to the active color.
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            int color;
            // ONE_TRACK swaps in the repeat-one icon. OFF and ALL_TRACKS use the plain icon,
            // inactive for OFF and active for ALL_TRACKS.
            switch (mode)
            {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The mode is applied to the player and the local list, shown on the indicator, and
        // committed to preferences, so later lists and menus read it. A toast appears only for a
        // non-empty message, as from the indicator button; menu choices pass null.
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
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_NAME_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        // Shuffling reorders the local list at once and redraws it; turning shuffle off only
        // changes the mode field here.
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
        Playlist sharedList = audioService != null ? audioService.getPlaylist() : null;
        if (sharedList != null)
        {
            sharedList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The player's list is shuffled only when hasSameOrder says its order differs from
                // ours, or when there is no local list.
                if (playlist != null ? !sharedList.hasSameOrder(playlist) : true)
                {
                    sharedList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Stored so that getShuffleMode returns it on later starts.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_NAME_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // A single Toast is reused, so quick mode changes replace the text instead of queuing
            // several toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Both start equal, and applyThemeColors sets them from onCreate on. The active color is used
     * for the main controls, and the inactive color for the shuffle and repeat indicators when
     * they are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private void applyThemeColors(int textColor)
    {
        // Without an explicit color, take it from the toolbar theme.
        if (textColor == -1)
        {
            // Without a toolbar style in the theme, activeColor keeps its earlier value.
            int toolbarThemeResId = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.loadStyle(this, toolbarThemeResId));
            }
        }
        else
        {
            activeColor = textColor;
        }
        // inactiveColor equals activeColor unless the toolbar style yields a separate one through
        // getInactiveColor.
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.loadStyle(this, toolbarThemeResId), activeColor);
        }

        // Play, pause, previous, next and the text labels take the active color; the shuffle and
        // repeat indicators start inactive until updateModeIndicators recolors them by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(activeColor);
        }

        titleText = (TextView) findViewById(R.id.time_current);
        if (titleText != null)
        {
            titleText.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        titleText = (TextView) findViewById(R.id.time_total);
        if (titleText != null)
        {
            titleText.setTextColor(activeColor);
        }
    }

    /**
     * Set in onCreate; refreshList, playTrackAt and the receivers reach the adapter through it.
     */
    protected RecyclerView recyclerView;
    /**
     * The in-memory list that is shown and played. It is replaced on every load or expand, and by
     * the player's own copy when that copy matches.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    /**
     * bindRequested marks a bind call whose connection may still be pending, and serviceBound
     * marks a live connection; onStop unbinds when either is set.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    /**
     * Set when the player connects, and cleared in onDestroy.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while the receiver is registered with localBroadcastManager.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Switches for the context-menu entries and the toolbar share item; all of them start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
}
