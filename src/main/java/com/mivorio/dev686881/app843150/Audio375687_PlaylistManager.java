/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: LOAD reads a file through PlaylistLoader and may reject a stale copy, EXPAND builds a
 * new playlist from the static current playlist plus four string-array resources, and SAVE writes
 * the current playlist. LOAD and EXPAND replace the static currentPlaylist on success, so EXPAND
 * and SAVE need one of them, or setCurrentPlaylist, to have run first. Each step writes its
 * PlaylistStatus both to a volatile field and to shared preferences, where the static getStatus
 * helpers read it. CANCEL is handled on the main thread in onStartCommand, which flags the running
 * loader or expander and stops the service.
 */
package com.mivorio.dev686881.app843150;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev686881.app843150.Playlist.PlaylistExpander;
import com.mivorio.dev686881.app843150.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio375687_PlaylistManager extends IntentService {
	
	/**
	 * These strings are built from getActionPrefix() during static initialisation, so changing the
	 * prefix renames every action and broadcast at once.
	 */
	private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";	// Passed in to onHandleIntent()
	private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";	// Passed to onStartCommand()
	private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";	// Passed in to onHandleIntent()	
	private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";	// Passed in to onHandleIntent()
	
	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers in this app's process see
	 * them, and each carries CATEGORY_DEFAULT.
	 */
	private final static String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private final static String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private final static String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private final static String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Extra keys use a different prefix from the actions, with no Audio375687 segment, so
	 * receivers must match these exact strings rather than build them from getActionPrefix().
	 */
	private final static String EXTRA_FILENAME = "com.mivorio.dev686881.app843150.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev686881.app843150.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev686881.app843150.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev686881.app843150.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev686881.app843150.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_STATUS = "com.mivorio.dev686881.app843150.PlaylistManager.extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev686881.app843150.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev686881.app843150.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev686881.app843150.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Builds an explicit LOAD intent for this service. A max age of 0 turns off the staleness
	 * check in loadPlaylist, whereas an intent that lacks the extra gets the one-day default in
	 * onHandleIntent.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio375687_PlaylistManager.ACTION_LOAD, null, context, Audio375687_PlaylistManager.class);
		intent.putExtra(Audio375687_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio375687_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Most recently loaded or expanded playlist.
	private static Playlist currentPlaylist;
	private static final String TAG = "Audio375687_PlaylistManager";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Assigned in onCreate, so no broadcast can be sent before the service is created.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status. broadcastError and the NOT_LOADED response send its name,
	 * while static callers read the copy saved in preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * IntentService uses the name passed to super for its worker thread.
	 */
	public Audio375687_PlaylistManager() {
		super(TAG);
	}
	
	// Prefix of the actions and broadcasts of this service
	public static String getActionPrefix() {
		return "com.mivorio.dev686881.app843150.Audio375687.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other code seed the playlist that the next EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Load the playlist from the given file; null if it is stale, cancelled or could not be read.
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Load the playlist.
		Playlist result = null;
		// Kept in a field so that onStartCommand and onDestroy can cancel the load while it runs.
		loader = new PlaylistLoader();
		if (loader == null) {
			return null;
		}
		
		try {
			// The time is taken before reading, so the age is measured from when the request
			// began, not from when reading finished.
			long loaderStartedMillisecs = System.currentTimeMillis();
			loader.load(this, filename);
			// Cancelled and failed loads return null without setting a status, so the status stays
			// LOADING unless onHandleIntent sees the cancellation.
			if (loader.isCancelled()) {
				return null;
			}
			
			if (loader.isFailed()) {
				return null;
			}
			
			// Example: a start at 100,000,000 ms with loader.timestamp 10,000,000 gives an age of
			// 90,000,000, over the 86,400,000 default, so the result is STALE. A negative age,
			// from a timestamp in the future, is also STALE. With maxAgeMillisecs at 0 or below,
			// any age is accepted.
			long ageMillisecs = loaderStartedMillisecs - loader.timestamp;
			if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			// FRESH is set and AudioService is told before the result goes back to onHandleIntent,
			// which may still drop it if a cancel arrived meanwhile.
			result = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works without a running
	 * service, and it is UNKNOWN when nothing is stored. The preferences name must match the one
	 * in setStatus, and valueOf throws IllegalArgumentException for a stored string that is not a
	 * constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev686881.app843150.Audio375687.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel loading in progress.
		// However if we are in SAVING status, must go all the way through saving.
		if (status != PlaylistStatus.SAVING) {
			// The loader is cancelled by writing its state field directly, while the expander is
			// cancelled through cancel().
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails before SAVING is set, and the error
		// broadcast includes the filename only when it is not null.
		if (playlist == null || filename == null || ("").equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Setting SAVING before the write matters because onDestroy leaves the loader running
		// while this status is SAVING.
		setStatus(PlaylistStatus.SAVING);
		
		// Save the playlist.
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			// On success this broadcasts PLAYLIST_SAVED with the filename; an IOException ends as
			// ERROR_SAVING through broadcastError instead.
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first, then commit() writes to preferences synchronously, so getStatus
	 * sees the new value as soon as this returns. If the preferences or the editor is null, only
	 * the field changes.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev686881.app843150.Audio375687.PlaylistManager", MODE_PRIVATE);
		if (preferences == null) {
			return;
		}
		
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}
		
		editor.putString("STATUS", status.name());
		editor.commit();
	}
	
	/**
	 * Sends the current status name, so callers must call setStatus before this. The filename and
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			// Get playlist filename; the maximum age defaults to one day
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			// Load the playlist
			Playlist playlist = null;
			// A null or empty filename ends as ERROR_LOADING before any loader is created.
			if (filename != null && !("").equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillisecs);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Abort if the service, the loader or the expander was cancelled
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				// This check comes after loading, so a cancel during the load wins over any
				// result. The expander is also tested because the field can still hold one from an
				// earlier EXPAND on this instance.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// The playlist could not be loaded from file.
			if (playlist == null) {
				// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
				// the loader reported failure.
				Intent intentResponse = new Intent();
				intentResponse.setAction(ACTION_PLAYLIST_NOT_LOADED);
				intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
				intentResponse.putExtra(EXTRA_STATUS, status.name());
				intentResponse.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intentResponse);					
				return;
			}
			
			// Return the loaded playlist.
			if (playlist != null) {
				Intent intentResponse = new Intent();
				intentResponse.setAction(ACTION_PLAYLIST_LOADED);
				intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is replaced before the broadcast, so a receiver calling
				// getCurrentPlaylist() already gets the new playlist.
				setCurrentPlaylist(playlist);
				intentResponse.putExtra(EXTRA_FILENAME, filename);
				intentResponse.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(intentResponse);			
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Get the passed-in playlist and its ID.
			Playlist playlistToExpand = currentPlaylist;
			// The static playlist is read once into a local, so the whole expansion works on one
			// playlist even if setCurrentPlaylist is called meanwhile.
			String playlistId = null;
			if (playlistToExpand != null) {
				playlistId = playlistToExpand.id;
			} else {
				// With no current playlist, playlistId is still null, so this error broadcast
				// carries neither a filename nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// Resource ids of the arrays that describe the tracks
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			// Missing extras default to 0, which is never a valid resource id, so getStringArray
			// throws Resources.NotFoundException for it.
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			// Expand the playlist with the tracks from the resource arrays.
			Playlist expandedPlaylist = null;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test, so saving can be requested with no
			// filename, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!("").equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) { // Cancelled before expanding
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
			} else if (playlistToExpand != null) {
				Resources res = getResources();
				if (res != null) {
					// Kept in the field so a CANCEL arriving during expansion can reach it. The id
					// and folder go to its constructor, and creator, info, annotation and image
					// are copied from the source playlist.
					expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
					if (expander != null) {
						String[] filesArray = res.getStringArray(filesResId);
						String[] titlesArray = res.getStringArray(titlesResId);
						String[] descriptionsArray = res.getStringArray(descriptionsResId);
						String[] trackTypesArray = res.getStringArray(trackTypesResId);
						expander.creator = playlistToExpand.creator;
						expander.info = playlistToExpand.info;
						expander.annotation = playlistToExpand.annotation;
						expander.image = playlistToExpand.image;
						// The four arrays are passed in file, title, description and track-type
						// order, and build() turns the expander's result into the new playlist.
						expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
					}
				}
			}
			
			// Expanding was cancelled.
			if (expander != null && expander.isCancelled()) {
				// Checked after expand returns, so a cancel during expansion discards the result
				// even when build() produced one.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			}
			
			// Return the expanded playlist, so that it can become the "current" playlist.
			if (expandedPlaylist != null) {
				// EXPANDED is set and AudioService is told before the broadcast and any save. A
				// save then moves the status on to SAVING, then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);

				// Return the expanded playlist.
				if (expandedPlaylist != null) {
					Intent intentResponse = new Intent();
					intentResponse.setAction(ACTION_PLAYLIST_EXPANDED);
					intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
					// The same order as in LOAD: the static playlist is replaced before receivers
					// are told.
					setCurrentPlaylist(expandedPlaylist);
					intentResponse.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(intentResponse);			
				}
				
				// Save expanded playlist? Do so now in the same thread.
				if (saveAfterExpanding) {
					// The save runs on this worker thread, so the next queued intent starts only
					// after it has finished.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is set here and again inside savePlaylist, unless the playlist or filename
			// check there fails first and sets ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// This action is handled in onStartCommand()
		}
	}
	
	/**
	 * Runs on the main thread when the service is started, before the intent is queued, so a
	 * CANCEL takes effect while an earlier intent is still being handled on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Stays set for the life of this service instance. onHandleIntent checks it after
				// loading and before expanding.
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf() leads to onDestroy. The CANCEL intent is still passed to
				// super.onStartCommand, and onHandleIntent has no work for it.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
