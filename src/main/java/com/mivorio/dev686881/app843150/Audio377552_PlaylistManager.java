/*
 * Runs playlist loading, expanding and saving as queued background work in an Android
 * IntentService, and reports each outcome through local broadcasts. onHandleIntent dispatches on
 * the intent action: LOAD reads a file through a Playlist.PlaylistLoader and checks its age,
 * EXPAND builds a new playlist from resource string arrays with a Playlist.PlaylistExpander, and
 * SAVE writes the static current playlist to a file. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so static helpers such as readStatus can report progress to
 * other components. A CANCEL intent is acted on in onStartCommand, which marks the active loader
 * and expander cancelled while queued work is still running.
 */
package com.mivorio.dev686881.app843150;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio377552_PlaylistManager extends IntentService {

    /**
     * Last status passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
     * its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; EXPAND and SAVE start from it, and successful LOAD and EXPAND replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader, expander and cancelled fields are written on the worker thread in onHandleIntent
     * and read from onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist because that check requires maxAgeMillis > 0.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent intent = new Intent("com.mivorio.dev686881.app843150.Audio377552.PlaylistManager.action.LOAD", null,
                context, Audio377552_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.FILENAME", playlistFile);
        intent.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    public Audio377552_PlaylistManager() {
        super("Audio377552_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader still working is marked cancelled, except while status is SAVING, because the
        // loader field then holds the one created by savePlaylist.
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can hand over a null intent, for example after the system restarts the
        // service; nothing is done then.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();

        if ("com.mivorio.dev686881.app843150.Audio377552.PlaylistManager.action.LOAD".equals(action)) {
            // Written before the file is read, so isLoadingOrExpanding reports true for the whole
            // load.
            this.setStatus(PlaylistStatus.LOADING);
            String playlistFile = intent.getStringExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.FILENAME");
            // defaults to one day
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            if (playlistFile != null && !"".equals(playlistFile)) {

                Playlist thePlaylist = this.loadPlaylist(playlistFile, maxAgeMillis);

                // Cancellation is checked after loading returns and takes priority over a loaded
                // playlist, so a CANCEL that arrives during the load leaves currentPlaylist
                // unchanged.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(playlistFile, null);
                } else {
                    if (thePlaylist != null) {
                        if (thePlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev686881.app843150.Audio377552.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new playlist.
                            Audio377552_PlaylistManager.currentPlaylist = thePlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.FILENAME", playlistFile);
                            broadcastIntent.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.PLAYLIST_ID", thePlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null playlist means loadPlaylist did not reach FRESH; the STATUS extra
                        // carries the reason it recorded, such as STALE or NOT_FOUND.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev686881.app843150.Audio377552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.FILENAME", playlistFile);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(playlistFile, null);
            }
        } else if ("com.mivorio.dev686881.app843150.Audio377552.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from the shared current playlist; without one, the outer
            // else reports ERROR_EXPANDING with neither filename nor id.
            Playlist startingPlaylist = Audio377552_PlaylistManager.currentPlaylist;
            Playlist expandedPlaylist = null;
            if (startingPlaylist != null) {
                String startingPlaylistId = startingPlaylist.id;

                // A missing extra defaults to 0, which is not a valid resource id, so callers have
                // to pass all four array ids.
                int filesResId = intent.getIntExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descrsResId = intent.getIntExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int tracktypesResId = intent.getIntExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String savePath = intent.getStringExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.FILENAME");
                // A null savePath passes this test because "".equals(null) is false; if the flag
                // is set, savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(savePath)
                        && intent.getBooleanExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // A CANCEL that arrived before this point skips expansion entirely and reports the
                // starting playlist's id.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, startingPlaylist.id);
                } else if (startingPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the starting playlist's id and folder, so the
                        // expanded playlist is built under the same identity.
                        this.expander = new Playlist.PlaylistExpander(startingPlaylist.id, startingPlaylist.folder);

                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descrsResId);
                            String[] trackTypes = resources.getStringArray(tracktypesResId);

                            // The expander keeps the playlist's metadata, and the resource
                            // arrays become its tracks.
                            this.expander.creator = startingPlaylist.creator;
                            this.expander.info = startingPlaylist.info;
                            this.expander.annotation = startingPlaylist.annotation;
                            this.expander.image = startingPlaylist.image;
                            expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();

                        }
                    }
                }

                // A cancelled expansion is reported with the id of the playlist it started from,
                // and currentPlaylist stays unchanged.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, startingPlaylistId);
                } else if (expandedPlaylist != null) {

                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist before the broadcast and
                    // before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev686881.app843150.Audio377552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio377552_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving happens only after the EXPANDED broadcast, so the status moves on to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (save) {
                        this.savePlaylist(expandedPlaylist, savePath);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, startingPlaylistId);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        } else if ("com.mivorio.dev686881.app843150.Audio377552.PlaylistManager.action.SAVE".equals(action)) {

            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; with no playlist or no path, savePlaylist
            // reports ERROR_SAVING.
            this.savePlaylist(Audio377552_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.FILENAME"));
        } else if ("com.mivorio.dev686881.app843150.Audio377552.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    private void savePlaylist(Playlist thePlaylist, String savePath) {

        if (thePlaylist == null || savePath == null || "".equals(savePath)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(savePath, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being saved, so a CANCEL during the save
            // marks this loader cancelled.
            this.loader = new Playlist.PlaylistLoader(thePlaylist);
            if (this.loader != null) {

                try {
                    this.loader.save(this, savePath);
                    this.setStatus(PlaylistStatus.SAVED);
                    // broadcast
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev686881.app843150.Audio377552.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.FILENAME", savePath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    // On a write failure no PLAYLIST_SAVED broadcast is sent, only an error
                    // carrying the path.
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(savePath, null);
                }
            }
        }
    }

    /**
     * Returns a playlist only when it is read and fresh enough, and returns null otherwise after
     * recording why as STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
        Playlist thePlaylist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The start time is taken before reading, so the time spent loading does not add
                // to the file's age.
                long loadStart = System.currentTimeMillis();
                this.loader.load(this, playlistFile);
                // On this early return setStatus is not called, so the status stays LOADING and
                // the caller's cancellation checks decide what gets broadcast.
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    return null;
                }
                long savedAt = this.loader.timestamp;
                long age = loadStart - savedAt;
                // A negative age means savedAt is later than the start time. That is treated as
                // stale, like an old file. With the one-day default, a file saved 90000000 ms
                // earlier has age 90000000 > 86400000 and is STALE.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                } else {
                    thePlaylist = this.loader.toPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist before onHandleIntent sends
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(thePlaylist);
                }
            } catch (FileNotFoundException e) {
                // This catch has to stay above the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return thePlaylist;
    }

    /**
     * commit writes the preferences synchronously, so readStatus called from another component
     * sees the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev686881.app843150.Audio377552.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field, so callers set the failing status before calling
     * this; the filename and id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev686881.app843150.Audio377552.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns UNKNOWN until this service has stored a status for the first time.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev686881.app843150.Audio377552.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant. Renaming a constant breaks statuses already stored on the device.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * @return the prefix shared by this service's actions and broadcasts
     */
    public static String getPrefix() {
        return "com.mivorio.dev686881.app843150.Audio377552.PlaylistManager.";
    }

    /**
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return Audio377552_PlaylistManager.currentPlaylist;
    }

    /**
     * Sets the current playlist.
     *
     * @param thePlaylist the playlist to keep
     */
    static void setCurrentPlaylist(Playlist thePlaylist) {
        Audio377552_PlaylistManager.currentPlaylist = thePlaylist;
    }

    /**
     * Reads the stored status from shared preferences rather than from a running instance, so it
     * works while the service is not running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The same stored status makes SAVING and EXPANDING look alike to callers, whether the save
     * came from a SAVE intent or followed an expansion.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL can reach a load or
        // expansion that onHandleIntent is busy with. stopSelf asks the system to stop the
        // service, which leads to onDestroy.
        if (intent != null && "com.mivorio.dev686881.app843150.Audio377552.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The superclass still queues every intent, including CANCEL, and onHandleIntent later
        // takes no action for it.
        return super.onStartCommand(intent, flags, startId);

    }
}
