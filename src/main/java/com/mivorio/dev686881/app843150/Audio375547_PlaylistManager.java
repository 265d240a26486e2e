/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix().
 * Progress is recorded both in the status field and in a private SharedPreferences entry, so the
 * static helpers can report it to other components without a reference to the service. The loaded
 * or expanded playlist lives in a static field that outlasts the service. An EXPAND request works
 * on whatever that field holds, so a LOAD or setCurrentPlaylist call must come first. CANCEL is
 * caught in onStartCommand on the main thread, which flags the loader or expander the worker may
 * be running.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio375547_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL request on the main thread and read by the worker after a load and before an
	 * expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader from either a load or a save, so that cancellation from the
	 * main thread can reach it mid-operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist is shared across service instances and with callers through the
	 * getter and setter.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Created in onCreate, and every broadcast goes through it, so results stay inside the app
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio375547_PlaylistManager()
	{
		super("Audio375547_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev686881.app843150.Audio375547.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
	 * this extra gets a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD");
		intent.setClass(context, Audio375547_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored. A stored name that is not an enum
	 * constant would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev686881.app843150.Audio375547.PlaylistManager",
															   Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio375547_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone, so a save in progress is not marked cancelled
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while the worker is still busy. The intent still reaches onHandleIntent
			// later, where it does nothing.
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Cancel request
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Intent responseIntent;
		String fileName;

		if (intent != null)
		{
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				// LOADING is stored before validation, so the stored status shows this attempt
				// even if it is rejected at once.
				setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName == null || "".equals(fileName))
				{
					// Can't handle this request
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAge);
				// Cancellation is checked after loading because a CANCEL may have arrived while
				// the load was running.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						responseIntent = new Intent();
						responseIntent
								.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on a successful load. The broadcast
						// carries just the file name and id, so receivers fetch the playlist
						// itself through getCurrentPlaylist.
						Audio375547_PlaylistManager.currentPlaylist = playlist;
						responseIntent.putExtra
								("com.mivorio.dev686881.app843150.PlaylistManager.extra.FILENAME", fileName);
						responseIntent.putExtra
								("com.mivorio.dev686881.app843150.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(responseIntent);
					}
				}
				else
				{
					// The status extra carries whatever loadPlaylist recorded, such as STALE,
					// NOT_FOUND or ERROR_LOADING. It stays LOADING if the loader reported failure
					// without throwing.
					responseIntent = new Intent();
					responseIntent
							.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					responseIntent
							.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.STATUS", status.name());
					responseIntent.putExtra
							("com.mivorio.dev686881.app843150.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(responseIntent);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio375547_PlaylistManager.currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Resources resources = getResources();
				Playlist expandedPlaylist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				}
				else if (playlist != null)
				{
					if (resources != null)
					{
						expander =
								new Playlist.PlaylistExpander(playlist.id, playlist.folder);
						if (expander != null)
						{
							// All four array resource ids are expected in the intent; a missing
							// extra yields 0, which is not a valid resource id for getStringArray.
							int filesResId = intent.getIntExtra
									("com.mivorio.dev686881.app843150.PlaylistManager.extra.FILES_RES_ID", 0);
							int titlesResId = intent.getIntExtra
									("com.mivorio.dev686881.app843150.PlaylistManager.extra.TITLES_RES_ID", 0);
							int descriptionsResId = intent.getIntExtra
									("com.mivorio.dev686881.app843150.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
							int trackTypesResId = intent.getIntExtra
									("com.mivorio.dev686881.app843150.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Metadata is copied onto the expander so the rebuilt playlist keeps
							// the source playlist's creator, info, annotation and image.
							expander.creator = playlist.creator;
							expander.info = playlist.info;
							expander.annotation = playlist.annotation;
							expander.image = playlist.image;
							expandedPlaylist = expander
									.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked again after expanding, because CANCEL can arrive while
				// expand runs.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist before the broadcast goes
					// out and before the shared field is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
						responseIntent = new Intent();
						responseIntent
								.setAction
										(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio375547_PlaylistManager.currentPlaylist = expandedPlaylist;
						responseIntent.putExtra
								("com.mivorio.dev686881.app843150.PlaylistManager.extra.PLAYLIST_ID",
								 expandedPlaylist.id);
						broadcastManager.sendBroadcast(responseIntent);
					}
					// If save flag is specified, save or overwrite
					// the file name specified with new details
					String saveFileName = intent.getStringExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a non-empty name. A null name passes this
					// test, but savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(saveFileName)) && intent
							.getBooleanExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											 false);
					if (saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, saveFileName);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist.id);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// SAVE always writes the shared current playlist, so it saves whatever the last
				// load, expand or setter left there.
				savePlaylist(Audio375547_PlaylistManager.currentPlaylist,
							 intent.getStringExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.FILENAME"));
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Stores a fresh loader in the field before loading, so onStartCommand or onDestroy can cancel
	 * it mid-load. It returns null for a cancelled, failed, stale, missing or unreadable file.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSeconds)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return playlist;
		}
		try
		{
			// The reference time is taken before loading, so the time spent loading does not count
			// toward the playlist's age.
			long refTime = System.currentTimeMillis();
			loader.load(this, fileName);
			if (loader.isCancelled() || loader.isFailed())
			{
				return playlist;
			}
			// Treat the playlist as stale if the one that was loaded is too old
			long age = (refTime - loader.timestamp);
			// Example: with the default 86400000 ms limit, a playlist stamped 25 hours earlier has
			// an age of 90000000 and is stale. A negative age means a timestamp ahead of the
			// clock, which is also treated as stale.
			if (maxAgeMilliSeconds > 0 && (age < 0 || age > maxAgeMilliSeconds))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException fnfex)
		{
			playlist = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			playlist = null;
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader kept in the loader field. The SAVING status it sets tells
	 * onDestroy not to cancel that loader.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		Intent responseIntent;
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		try
		{
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			responseIntent = new Intent();
			responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
			responseIntent
					.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.FILENAME", fileName);
			broadcastManager.sendBroadcast(responseIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Uses commit rather than apply, so the status is written synchronously before any broadcast
	 * that follows. Other components calling getStatus then see it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev686881.app843150.Audio375547.PlaylistManager",
													   Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current status field, so callers set the status first. The
	 * file name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent responseIntent = new Intent();
		responseIntent
				.setAction(getActionPrefix() + "broadcast.ERROR");
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent
				.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
		{
			responseIntent.putExtra
					("com.mivorio.dev686881.app843150.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null)
		{
			responseIntent
					.putExtra("com.mivorio.dev686881.app843150.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(responseIntent);
	}
}
