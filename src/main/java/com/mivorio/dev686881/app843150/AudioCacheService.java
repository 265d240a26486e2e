/*
 * Runs an Android service that keeps an AudioCacheMap of audio items for the current cache file.
 * It starts helper services that download items, load, save and update cache files, and it follows
 * their local broadcast replies to update item status and send AudioCache broadcasts of its own. A
 * static registry keyed by file name hands maps between this service and those helpers: a map is
 * registered before a save starts, and load replies look maps up by name. Download bookkeeping
 * rests on the activeDownloads counter, the pendingDownloads set and one foreground progress
 * notification; when the last pending download ends, the current file is saved if it changed and
 * foreground mode stops. The savingFileName and loadingFileName fields hold one save and one load
 * in flight, so that replies for any other file are ignored.
 */
package com.mivorio.dev686881.app843150;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instance fields live from construction through onDestroy, but the static registry outlives the
 * instance. Any map left in it keeps the listeners last assigned to it, except the current map,
 * whose listeners onDestroy clears.
 */
public class AudioCacheService extends Service implements AudioCacheHost {
    /**
     * Stays null until the first registerCacheMap call with a non-empty key, so every reader
     * checks for null. It is static, so all instances in the process share one set of maps, and a
     * ConcurrentHashMap is used because helpers may touch it from other threads.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Name of the cache file that cacheMap belongs to. An empty value means no file is selected
     * yet; in that case selectFile switches without saving, and startDownload sends an empty
     * AUDIO_CACHE_FILENAME.
     */
    private String currentFileName = "";
    /**
     * File to load once the current save reply arrives; each saver reply handler loads it when it
     * is non-empty and then clears it.
     */
    private String nextFileName = "";
    /**
     * Replaced by switchCurrentFile and by merge loads, and set to null in onDestroy, so the
     * public accessors below check it for null before use.
     */
    AudioCacheMap cacheMap;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Set to the current time by every status change and every finished load; hasPendingChanges
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver confirms a save of savingFileName.
     */
    private long lastSaveTime;

    /**
     * Counts downloads started by startDownload that have not yet ended. Each end event for a
     * pending key lowers it, and the value is clamped at zero, where the current file is saved and
     * foreground mode stops.
     */
    private int activeDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the file whose save is in flight, or empty. startSaving refuses a second save of the
     * same name, and saver replies for other names are ignored.
     */
    private String savingFileName;
    /**
     * Name of the file whose plain load is in flight, or empty. Merge loads started by mergeCache
     * never set it.
     */
    private String loadingFileName;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Keys of downloads this service waits for. It is null whenever it is empty:
     * addPendingDownload creates it, and every removal sets it back to null once the last key is
     * gone.
     */
    private Set<String> pendingDownloads;

    /**
     * Called after the broadcast for each status change, but only when it is non-null.
     */
    private CacheStatusListener listener;

    public AudioCacheService() {
        // Field initializers run after super() and before the rest of this constructor, so
        // mapListener is already set when the first map is created below.
        super();

        // Only the delete listener is attached here; onCreate adds the status listener once the
        // service is set up.
        cacheMap = new AudioCacheMap(mapListener);
    }

    /**
     * Receives the outcome of deletions made by the map itself and turns it into a DELETED
     * broadcast, or into an ERROR broadcast carrying a localized message that names the path.
     */
    private AudioCacheMap.CacheDeleteListener mapListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onDeleted(
                String key,
                String path,
                boolean result) {
            if (result) {
                AudioCacheService.this.broadcastDeleted(
                        key,
                        path);
            } else {
                AudioCacheService.this.broadcastFailure(
                        key,
                        AudioCacheService.this.getString(
                                R.string.unable_to_delete_file,
                                path));
            }
        }
    };

    /**
     * A null or empty key is ignored. A null map removes the entry for that key, and any other map
     * replaces the earlier one stored under the same name.
     */
    public static void registerCacheMap(
            String key,
            AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            // The registry is created on first use, so registering is the only call that can make
            // it exist.
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (audioCacheMaps != null) {
                if (cacheMap != null) {
                    audioCacheMaps.put(key, cacheMap);
                } else {
                    audioCacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any map has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0 && audioCacheMaps != null) {
            return audioCacheMaps.get(key);
        }
        return null;
    }

    /**
     * Handles the five FileDownloader broadcasts. An event is acted on when the broadcast names
     * the current cache file (fileMatch) or when the current map already holds the key; any other
     * event is ignored, except DOWNLOADED, which is also sent on to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra(
                    "com.mivorio.dev686881.app843150.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started for the file that is current now. If the
            // user switched files since, this is false and the key must already be in the current
            // map for local handling to happen.
            final boolean fileMatch = audioCacheFilename != null && audioCacheFilename.equals(AudioCacheService.this.currentFileName);

            if ("com.mivorio.dev686881.app843150.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.FROM_URI");
                // The key is added to the pending set here as well; it is a set, so a key that
                // startDownload already added stays once.
                if (key != null && key.length() > 0 && (fileMatch || AudioCacheService.this.cacheMap.hasItem(key))) {
                    final String path = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.TO_PATH");

                    // Setting the status fires statusListener, which stamps lastChangeTime and
                    // broadcasts STATUS_CHANGE before the DOWNLOADING broadcast below.
                    AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(key);

                    AudioCacheService.this.broadcastDownloading(
                            key,
                            path);
                }
            }

            if ("com.mivorio.dev686881.app843150.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (fileMatch || AudioCacheService.this.cacheMap.hasItem(key)) {
                        final String path = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.TO_PATH");

                        // The downloaded flag is set before the status, so listeners that react to
                        // DOWNLOADED already see the item marked as on disk.
                        AudioCacheService.this.cacheMap.setDownloaded(key, true);
                        AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev686881.app843150.extra.AUTOPLAY", false);
                        // When autoplay was asked for, the caller's PendingIntent is fired now
                        // that the file exists. A cancelled PendingIntent is skipped silently.
                        if (autoplay) {
                            PendingIntent pIntent = intent.getParcelableExtra("com.mivorio.dev686881.app843150.extra.AUTOPLAY_INTENT");
                            if (pIntent != null) {
                                try {
                                    pIntent.send();
                                } catch (PendingIntent.CanceledException e1) {
                                    // Do nothing
                                }
                            }
                        }

                        // Pending state must be read before the key is removed from the set,
                        // because afterwards isPending would always return false and the counter
                        // would never drop.
                        boolean isPending = fileMatch || AudioCacheService.this.isPending(key);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(
                                key,
                                path);

                        // Only downloads this service counted are released. When the count reaches
                        // zero, the map is saved if it changed and stopForeground(true) also
                        // removes the progress notification.
                        if (isPending) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrent();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // For a download started under another cache file (or with no file name), the
                    // result is also recorded in that file through the updater. markDownloaded
                    // does nothing when the file name, key or path is null or empty.
                    if (!fileMatch) {
                        final String path = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.TO_PATH");
                        AudioCacheService.this.markDownloaded(intent, audioCacheFilename, key, path);
                    }
                }
            }

            if ("com.mivorio.dev686881.app843150.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.FROM_URI");
                if (key != null && key.length() > 0 && (fileMatch || AudioCacheService.this.cacheMap.hasItem(key))) {
                    // Byte counts default to 0 when missing. They are cast to int for setProgress,
                    // so counts above Integer.MAX_VALUE do not map correctly onto the progress
                    // bar.
                    long progress = intent.getLongExtra("com.mivorio.dev686881.app843150.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev686881.app843150.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.TO_PATH");
                    String file = "";

                    // Show only the file name part of the path
                    int i;
                    // Only the last path segment is shown: "/data/cache/a1.mp3" gives "a1.mp3".
                    // When there is no '/', a '\' is tried, and with neither the whole path is
                    // shown.
                    if (path != null) {
                        file = path;
                        i = path.lastIndexOf('/');
                        if (i < 0) {
                            i = path.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            file = path.substring(i + 1);
                        }
                    }

                    Notification notification = AudioCacheService.this
                            .getNotificationBuilder().setContentText(file).setProgress((int) total, (int) progress, false).build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification rather than adding a second one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // The status is set to CANCELLED and the download is released exactly as in
            // DOWNLOADED, but no AudioCache broadcast is sent for it.
            if ("com.mivorio.dev686881.app843150.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (fileMatch || AudioCacheService.this.cacheMap.hasItem(key)) {
                        AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);

                        boolean isPending = fileMatch || AudioCacheService.this.isPending(key);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        if (isPending) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrent();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev686881.app843150.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.FROM_URI");
                if (key != null && key.length() > 0 && (fileMatch || AudioCacheService.this.cacheMap.hasItem(key))) {
                    AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheStatus.ERROR);

                    String message = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on in the FILE extra of the
                    // AudioCache ERROR broadcast; without one, broadcastError sends an empty FILE.
                    if (message != null && message.length() > 0) {
                        final Intent errorIntent = new Intent();

                        errorIntent.setAction("com.mivorio.dev686881.app843150.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        errorIntent.putExtra(
                                "com.mivorio.dev686881.app843150.extra.FILE",
                                message);

                        AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    // Read before removal for the same reason as in DOWNLOADED.
                    boolean isPending = fileMatch || AudioCacheService.this.isPending(key);
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    if (isPending) {
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater started by markDownloaded. Only keys still pending here
     * change the download count; the others only trigger the DOWNLOADED broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev686881.app843150.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.PATH");

                    // The extras were copied from the downloader broadcast, so the autoplay
                    // request made with the download is honoured here as well.
                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev686881.app843150.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pIntent = intent.getParcelableExtra("com.mivorio.dev686881.app843150.extra.AUTOPLAY_INTENT");
                        if (pIntent != null) {
                            try {
                                pIntent.send();
                            } catch (PendingIntent.CanceledException e1) {
                                // Do nothing
                            }
                        }
                    }

                    // isPending returning true guarantees that pendingDownloads is non-null, so
                    // the removal needs no null check.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }

                        AudioCacheService.this.broadcastDownloaded(
                                key,
                                path);

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        // Keys not pending still produce a DOWNLOADED broadcast, so listeners hear
                        // that the other cache file was updated.
                        AudioCacheService.this.broadcastDownloaded(
                                key,
                                path);
                    }
                }
            }

            if ("com.mivorio.dev686881.app843150.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.KEY");
                // Cancelled or failed updates release only keys this service still counts as
                // pending; no broadcast is sent for them.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrent();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }

            if ("com.mivorio.dev686881.app843150.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrent();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the loader. A reply flagged MERGE_AND_DELETE comes from mergeCache; any
     * other reply belongs to a plain load started by loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev686881.app843150.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filenameCached = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.FILENAME");
                if (filenameCached != null && filenameCached.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev686881.app843150.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // The inner check repeats the outer one and also skips merging the current
                        // file into itself.
                        if (filenameCached != null && filenameCached.length() > 0 && !filenameCached.equals(AudioCacheService.this.currentFileName)) {
                            AudioCacheMap newCacheMap = AudioCacheService.getCacheMap(filenameCached);
                            // When no map is registered under the merged file's name, the reply is
                            // dropped with no broadcast and the file is left in place.
                            if (newCacheMap != null) {
                                if (newCacheMap != null) {
                                    // The loaded map is taken over as the current one, so it must
                                    // report deletions and status changes to this instance.
                                    newCacheMap.deleteListener = AudioCacheService.this.mapListener;
                                    newCacheMap.statusListener = AudioCacheService.this.statusListener;
                                    // The entries of the current map are merged into the loaded
                                    // map, which then replaces the current map and is registered
                                    // under the current file name.
                                    if (newCacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                        newCacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = newCacheMap;

                                    AudioCacheService.registerCacheMap(
                                            AudioCacheService.this.currentFileName,
                                            AudioCacheService.this.cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. Once merged, the source file is deleted in the
                                // background and the result of the deletion is ignored.
                                File file = AudioCacheService.this.getFileStreamPath(filenameCached);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onComplete(
                                                boolean result) {

                                        }
                                    }).execute(path);
                                }

                                // Marked as not found so that later mergeCache calls for this name
                                // return without starting a load.
                                AudioCacheService.markNotFound(
                                        AudioCacheService.this,
                                        filenameCached);

                                // The merged file's own registry entry is removed, so a later
                                // lookup by that name no longer finds the map that is now current.
                                if (filenameCached != null && filenameCached.length() > 0 && AudioCacheService.audioCacheMaps != null) {
                                    AudioCacheService.audioCacheMaps.remove(filenameCached);
                                }

                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(filenameCached);
                            }
                        }
                    } else {
                        // A reply for a file that is no longer current is ignored, so a late load
                        // cannot replace the map of a file the user has switched to.
                        if (filenameCached.equals(AudioCacheService.this.currentFileName)) {
                            // The copy argument is true, so any entries added to the interim empty
                            // map while the load was running are merged into the loaded map,
                            // unless the registry still holds that same instance.
                            AudioCacheService.this.switchCurrentFile(filenameCached, true);

                            if (filenameCached.equals(AudioCacheService.this.nextFileName)) {
                                AudioCacheService.this.nextFileName = "";
                            }
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                            AudioCacheService.this.broadcastLoaded(filenameCached);

                            AudioCacheService.this.loadingFileName = "";
                        }
                    }
                }
            }

            // Reported only when the file is the one loadFile asked for.
            if ("com.mivorio.dev686881.app843150.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filenameCached = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.FILENAME");
                if (filenameCached != null && filenameCached.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filenameCached);

                    AudioCacheService.this.loadingFileName = "";
                }
            }

            if ("com.mivorio.dev686881.app843150.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filenameCached = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev686881.app843150.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is only remembered in preferences; no error is
                // broadcast. filenameCached may be null here, and markNotFound then does nothing.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(
                            AudioCacheService.this,
                            filenameCached);
                } else {
                    if (filenameCached != null && filenameCached.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();

                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev686881.app843150.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filenameCached = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev686881.app843150.extra.MERGE_AND_DELETE", false);
                // Errors in merge loads are dropped silently; only the tracked plain load produces
                // an ERROR broadcast.
                if (!mergeAndDelete) {
                    if (filenameCached != null && filenameCached.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();

                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Stores a true flag under "notfound_" plus the name (for "a.cache" the key is
     * "notfound_a.cache") in private preferences named by TAG. apply() writes to disk in the
     * background; the in-memory value is visible right away to the read in mergeCache.
     */
    private static void markNotFound(
            Context context,
            String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.TAG, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles replies from the saver started by startSaving. Each of the three outcomes clears
     * savingFileName before loading any queued nextFileName, so the load is not made to wait
     * behind the finished save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev686881.app843150.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filenameCached = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.FILENAME");
                if (filenameCached != null && filenameCached.equals(AudioCacheService.this.savingFileName)) {
                    // Marks the data as saved, so hasPendingChanges stays false until the next
                    // status change.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();

                    AudioCacheService.this.broadcastSaved(filenameCached);

                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.nextFileName != null && AudioCacheService.this.nextFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFileName);

                        AudioCacheService.this.nextFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev686881.app843150.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filenameCached = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.FILENAME");
                if (filenameCached != null && filenameCached.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filenameCached);

                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.nextFileName != null && AudioCacheService.this.nextFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFileName);

                        AudioCacheService.this.nextFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev686881.app843150.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filenameCached = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.FILENAME");
                if (filenameCached != null && filenameCached.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();

                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.nextFileName != null && AudioCacheService.this.nextFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFileName);

                        AudioCacheService.this.nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Writes the current file only when something changed since the last confirmed save.
     */
    private void saveCurrent() {
        if (this.hasPendingChanges()) {
            this.saveCacheFile(this.currentFileName);
        }
    }

    /**
     * Saves the current map, under whatever name is passed in.
     */
    private void saveCacheFile(String filename) {
        this.startSaving(filename, this.cacheMap);
    }

    private void startSaving(String filename, AudioCacheMap inCache) {
        // Skips a null or empty name, a null map, or a second save of the name already being
        // saved. A save under a different name still starts and takes over savingFileName, so
        // replies for the earlier save are then ignored.
        if (filename != null && filename.length() > 0 && inCache != null && !filename.equals(AudioCacheService.this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // The saver intent carries only the file name, so the map is put into the registry
            // first under that name.
            AudioCacheService.registerCacheMap(
                    filename,
                    inCache);

            intent.putExtra("com.mivorio.dev686881.app843150.extra.FILENAME", filename);

            AudioCacheService.this.savingFileName = filename;

            // Started as a foreground service, which on Android 8 and later requires the saver to
            // call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Asks the cache updater to mark the item as downloaded in another cache file
    private void markDownloaded(
            Intent intent,
            String filename,
            String key,
            String path) {
        // Returns without starting the updater when the file name, key or path is empty; a null
        // value also ends the method without doing anything.
        if (filename != null) {
            if (filename.isEmpty()) {
                return;
            }
            if (key != null) {
                if (key.isEmpty()) {
                    return;
                }
                if (path != null) {
                    if (path.isEmpty()) {
                        return;
                    }
                    Intent updateIntent = new Intent(
                            "com.mivorio.dev686881.app843150.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null,
                            this.getApplicationContext(),
                            AudioCacheUpdater.class);
                    // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are carried
                    // over; the puts that follow override the three extras they name.
                    if (intent != null) {
                        updateIntent.putExtras(intent.getExtras());
                    }
                    updateIntent.putExtra("com.mivorio.dev686881.app843150.extra.AUDIO_CACHE_FILENAME", filename);
                    updateIntent.putExtra("com.mivorio.dev686881.app843150.extra.KEY", key);
                    updateIntent.putExtra("com.mivorio.dev686881.app843150.extra.PATH", path);
                    ContextCompat.startForegroundService(this, updateIntent);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on Android 8 and later. The id "audio_cache" must match
        // the id used by getNotificationBuilder, and the channel is silent, badge-less and hidden
        // on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // The constructor's map is kept unless it is null or the EMPTY sentinel. Either way the
        // status listener is attached here, because the constructor wires only the delete
        // listener.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
        }
        this.cacheMap.statusListener = this.statusListener;

        // Each receiver is created and registered only while its field is null; onDestroy
        // unregisters it and sets the field back to null, so none is registered twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev686881.app843150.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev686881.app843150.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev686881.app843150.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev686881.app843150.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev686881.app843150.FileDownloader.broadcast.ERROR");
            // A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists it too,
            // so each filter adds it.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                        downloaderReceiver,
                        intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev686881.app843150.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev686881.app843150.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev686881.app843150.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(saverReceiver, intentFilter);

                // Starts with no save in flight, so the first startSaving is not blocked.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev686881.app843150.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev686881.app843150.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev686881.app843150.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev686881.app843150.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);

                // Starts with no load in flight, so the first loadFile call goes through.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev686881.app843150.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev686881.app843150.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev686881.app843150.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no late helper reply runs against a service that is shutting
        // down.
        if (downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // Clearing savingFileName lets the final saveCurrent below start even if a save of the
            // same file was still in flight. Its reply is no longer received here.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a final save of the current file if it has unsaved changes, while cacheMap still
        // refers to it.
        saveCurrent();

        // The map may stay in the static registry, so its listeners are detached and it no longer
        // calls into this destroyed instance.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId) {
        // Dispatches on the intent's action. START and SET_ITEM do nothing, and an action not
        // listed here is ignored.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev686881.app843150.AudioCache.action.START")) {
            // Nothing to do, the service is just started
        } else if (action.equals("com.mivorio.dev686881.app843150.AudioCache.action.SAVE_CACHE")) {
            String filenameCached = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.FILENAME");
            // With no FILENAME extra, the current file is used; if no file is current, the name
            // stays empty and startSaving ignores it.
            if (filenameCached == null || filenameCached.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    filenameCached = this.currentFileName;
                }
            }

            // When ONLY_IF_CHANGED is set, the save happens only if something changed since the
            // last save; otherwise it is always requested.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev686881.app843150.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.hasPendingChanges()) {
                this.saveCacheFile(filenameCached);
            }
        } else if (action.equals("com.mivorio.dev686881.app843150.AudioCache.action.LOAD_CACHE")) {
            String filenameCached = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.FILENAME");
            // Same fallback as SAVE_CACHE; loadFile ignores a name that is still null or empty.
            if (filenameCached == null || filenameCached.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    filenameCached = this.currentFileName;
                }
            }
            this.loadFile(filenameCached);
        } else if (action.equals("com.mivorio.dev686881.app843150.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.mivorio.dev686881.app843150.AudioCache.action.DOWNLOAD")) {
            // The AUTOPLAY_INTENT extra may be missing, in which case null is passed and no
            // PendingIntent is fired later.
            this.startDownload(
                    intent.getStringExtra("com.mivorio.dev686881.app843150.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev686881.app843150.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev686881.app843150.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.mivorio.dev686881.app843150.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev686881.app843150.AudioCache.action.DELETE")) {
            this.deleteCached(intent.getStringExtra("com.mivorio.dev686881.app843150.extra.FROM_URI"));
        }
        // The system does not restart the service by itself after it is killed; work resumes only
        // on a new start or bind.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true means onRebind is called when a client binds again after all clients have
        // unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    final void loadFile(String filename) {
        // A null or empty name is ignored, and so is a repeat of the name already loading, so only
        // one load per file is in flight. Replies reach AudioCacheLoaderReceiver.
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(this.loadingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

                intent.putExtra(
                        "com.mivorio.dev686881.app843150.extra.FILENAME",
                        filename);

                // Set before the loader starts, so its CANCELLED, FILE_NOT_FOUND and ERROR replies
                // can be matched against it.
                this.loadingFileName = filename;
                this.startService(intent);

                // A queued load of the same file is dropped, since it is now underway.
                if (filename.equals(this.nextFileName)) {
                    this.nextFileName = "";
                }
            }
        }
    }

    /**
     * Returns false once onDestroy has cleared the map.
     */
    public final boolean hasCacheItem(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.hasItem(key);
        }

        return false;
    }

    /**
     * Forwards to the map and returns false once onDestroy has cleared it.
     */
    public final boolean isInCache(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.isInCache(key);
        }

        return false;
    }

    @Override
    public final String getFilePath(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(key);
        }

        return "";
    }

    @Override
    public final void mergeCache(String filename) {
        // Merges another cache file into the current one by starting the loader with
        // MERGE_AND_DELETE. The result is handled by the LOADED branch above, which deletes that
        // file once it has been merged.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = this.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            // Names marked not found and the current file itself are skipped. loadingFileName is
            // not set, so merge replies are told apart only by their MERGE_AND_DELETE flag.
            if (!notFound && !filename.equals(this.currentFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

                intent.putExtra("com.mivorio.dev686881.app843150.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev686881.app843150.extra.MERGE_AND_DELETE", true);

                this.startService(intent);
            }
        }
    }

    @Override
    public final void selectFile(String filename) {
        // Does nothing for an empty name or for the file that is already current.
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFileName)) {
                    return;
                }

                // With no current file, the map in use belongs to no file yet, so it is merged
                // into the selected file's map (copy true) and not saved on its own.
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    this.switchCurrentFile(
                            filename,
                            true);
                    return;
                } else {
                    // Otherwise the current map is registered and saved under its own name before
                    // the switch, and the switch does not copy. Selecting "b" while "a" is current
                    // saves "a" and then makes "b" current.
                    AudioCacheService.registerCacheMap(this.currentFileName, this.cacheMap);

                    this.saveCacheFile(this.currentFileName);
                }
            }
            // Also reached when cacheMap is null; the switch then happens without any save.
            this.switchCurrentFile(filename, false);
        }
    }

    /**
     * Makes filename the current file. A registered map is reused. Otherwise a new empty map is
     * registered and a load is started, and its LOADED reply calls back here with copy true.
     */
    private void switchCurrentFile(String filename, boolean copy) {
        AudioCacheMap registeredCacheMap = AudioCacheService.getCacheMap(filename);
        // The new empty map is registered before the load starts, so the name already has a map
        // while the load is running.
        if (registeredCacheMap == null) {
            AudioCacheService.this.cacheMap = new AudioCacheMap(mapListener);
            AudioCacheService.this.cacheMap.statusListener = AudioCacheService.this.statusListener;

            AudioCacheService.registerCacheMap(
                    filename,
                    AudioCacheService.this.cacheMap);

            AudioCacheService.this.loadFile(filename);
        } else {
            // A registered map may have been created elsewhere, so it is wired to this instance's
            // listeners before use.
            registeredCacheMap.deleteListener = AudioCacheService.this.mapListener;
            registeredCacheMap.statusListener = AudioCacheService.this.statusListener;
            if (copy
                    && AudioCacheService.this.cacheMap != null
                    && registeredCacheMap != AudioCacheService.this.cacheMap) {
                registeredCacheMap.mergeFrom(AudioCacheService.this.cacheMap);
            }
            AudioCacheService.this.cacheMap = registeredCacheMap;
        }
        // The name is set only after the matching map is in place, so the current name and the
        // current map always belong to the same file.
        AudioCacheService.this.currentFileName = filename;
    }

    /**
     * Shortcut for a download with no overwrite and no autoplay.
     */
    public final boolean download(String key) {
        return this.startDownload(
                key,
                false,
                false,
                null);
    }

    public final boolean startDownload(
            String key,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent) {
        // A key already pending returns true without a second download, even when the current map
        // is null.
        if (this.isPending(key)) {
            return true;
        }

        if (this.cacheMap != null
                && key != null
                && key.length() > 0) {
            // Without overwrite, an item the map reports as cached whose file still exists on disk
            // is set to READY and reported as ALREADY_IN_CACHE. If the file is gone, the item is
            // downloaded again.
            if (!overwrite
                    && this.cacheMap.isInCache(key)) {
                String path = this.cacheMap.getPath(key);
                File fileInfo = new File(path);
                if (fileInfo.exists()) {
                    this.cacheMap.setStatus(key, CacheItem.CacheStatus.READY);

                    this.broadcastAlreadyInCache(
                            key,
                            path);

                    return true;
                }
            }

            // Returns false when cache storage is not available, after the cached-file shortcut
            // has been tried.
            if (!CachePrefs.isCacheAvailable()) {
                return false;
            }

            this.cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);

            File dir = new File(this.cacheMap.getDirectory());
            // The directory is created if needed; the result is not checked, and an existing
            // directory is left as it is.
            dir.mkdirs();

            // A new path is stored on the item before the intent reads it back with getPath.
            String path = this.cacheMap.createPath(key);
            this.cacheMap.setPath(key, path);

            final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

            intent.putExtra(
                    "com.mivorio.dev686881.app843150.extra.FROM_URI",
                    key);
            intent.putExtra(
                    "com.mivorio.dev686881.app843150.extra.TO_PATH",
                    this.cacheMap.getPath(key));
            intent.putExtra(
                    "com.mivorio.dev686881.app843150.extra.ACCEPT_HEADER",
                    "audio/*");
            intent.putExtra(
                    "com.mivorio.dev686881.app843150.extra.AUTOPLAY",
                    autoplay);
            // Records which cache file started the download. The downloader's broadcasts return
            // it, which sets fileMatch, or routes the result through markDownloaded when the
            // current file has changed meanwhile.
            intent.putExtra(
                    "com.mivorio.dev686881.app843150.extra.AUDIO_CACHE_FILENAME",
                    this.currentFileName);

            intent.putExtra(
                    "com.mivorio.dev686881.app843150.extra.TIMESTAMP",
                    System.currentTimeMillis());

            if (autoplayIntent != null) {
                intent.putExtra(
                        "com.mivorio.dev686881.app843150.extra.AUTOPLAY_INTENT",
                        autoplayIntent);
            }

            intent.putExtra(
                    "com.mivorio.dev686881.app843150.extra.OVERWRITE",
                    false);

            // The downloader is told not to accept a text/html response as the audio file.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");

            intent.putStringArrayListExtra(
                    "com.mivorio.dev686881.app843150.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimeTypes);

            // Starts with empty text; PROGRESS broadcasts fill in the file name and the bar.
            Notification notification = getNotificationBuilder().setContentText("").build();

            // The count rises before foreground mode starts, so the first end event brings it back
            // to zero.
            this.activeDownloads += 1;

            this.startForeground(
                    R.id.audio_download_notification,
                    notification);

            // Plain startService; the downloader's broadcasts come back to FileDownloaderReceiver.
            AudioCacheService.this.startService(intent);

            // Added after the downloader starts; the DOWNLOADING broadcast adds it too, and the
            // set keeps a single copy.
            this.addPendingDownload(key);

            return true;
        }

        return false;
    }

    public final void cancelDownload(String uri) {
        if (this.cacheMap != null
                && uri != null
                && uri.length() > 0) {
            CacheItem.CacheStatus status = this.cacheMap.getStatus(uri);
            // Only queued or running downloads are cancelled. The counter and the pending set
            // change only when the downloader's CANCELLED broadcast arrives.
            if (status == CacheItem.CacheStatus.QUEUED
                    || status == CacheItem.CacheStatus.DOWNLOADING) {
                final Intent intent = new Intent(
                        "com.mivorio.dev686881.app843150.FileDownloader.action.CANCEL",
                        null,
                        this.getApplicationContext(),
                        FileDownloader.class);

                intent.putExtra(
                        "com.mivorio.dev686881.app843150.extra.FROM_URI",
                        uri);
                intent.putExtra(
                        "com.mivorio.dev686881.app843150.extra.TIMESTAMP",
                        System.currentTimeMillis());
                intent.putExtra(
                        "com.mivorio.dev686881.app843150.extra.AUDIO_CACHE_FILENAME",
                        this.currentFileName);

                this.startService(intent);
            }
        }
    }

    public final boolean deleteCached(String key) {
        // Returns false unless there is a map and a non-empty key, cache storage is available and
        // the map reports the key as cached.
        if (this.cacheMap != null
                && key != null
                && key.length() > 0
                && CachePrefs.isCacheAvailable()
                && this.cacheMap.isInCache(key)) {
            final String path = this.cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                File fileInfo = new File(path);
                // When the file exists it is deleted in the background, and true is returned
                // before the deletion finishes; the callback updates the map later.
                if (fileInfo.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onComplete(
                                boolean result) {
                            if (result) {
                                AudioCacheService.this.cacheMap.setDownloaded(
                                        key,
                                        false);
                                AudioCacheService.this.cacheMap.setStatus(
                                        key,
                                        CacheItem.CacheStatus.READY);

                                AudioCacheService.this.broadcastDeleted(
                                        key,
                                        path);
                            } else {
                                AudioCacheService.this.broadcastFailure(
                                        key,
                                        AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                }
                // When the file is already gone from disk, the item is reset to not downloaded and
                // READY at once, with no broadcast.
                this.cacheMap.setDownloaded(
                        key,
                        false);
                this.cacheMap.setStatus(
                        key,
                        CacheItem.CacheStatus.READY);
            }
            // Also returns true for an empty stored path, which changes nothing.
            return true;
        }

        return false;
    }

    public final CacheItem getCacheItem(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(key);
        }

        // Returns CacheItem.empty() rather than null when there is no map.
        return CacheItem.empty();
    }

    public final void setDownloaded(String key, boolean downloaded) {
        // Forwards to the map; does nothing once onDestroy has cleared it.
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(
                    key,
                    downloaded);
        }
    }

    public final void setProgress(String key, int progress) {
        // Forwards to the map; does nothing once onDestroy has cleared it.
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(
                    key,
                    progress);
        }
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        // Forwards to the map, whose status listener then reports the change; does nothing once
        // the map is cleared.
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(
                    key,
                    status);
        }
    }

    /**
     * Every status change on the current map stamps lastChangeTime, so the next saveCurrent writes
     * the file. It also sends STATUS_CHANGE and then notifies the optional listener.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(
                String key,
                CacheItem.CacheStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            AudioCacheService.this.broadcastStatusChange(
                    key,
                    status
                    );

            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(
                        key,
                        status);
            }
        }
    };

    private boolean hasPendingChanges() {
        // Strictly greater: with a change at 1000 ms and a save at 1000 ms nothing is pending,
        // while a save at 900 ms leaves the change pending. Both times start at 0, so a new
        // instance has nothing pending.
        return this.lastChangeTime > this.lastSaveTime;
    }

    // Notifications
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, with a title, an icon and the "audio_cache" channel.
        // setOnlyAlertOnce keeps repeated progress updates from alerting again, and setOngoing
        // keeps the notification from being swiped away.
        if (this.notificationBuilder == null) {
            this.notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    // Pending downloads
    final boolean isPending(String key) {
        // Safe to call with a null key or with no pending set; both give false.
        return this.pendingDownloads != null
                && key != null
                && this.pendingDownloads.contains(key);
    }

    private void addPendingDownload(String key) {
        // Created on first use, since removals set the set back to null once it is empty.
        if (this.pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(key);
    }

    // Broadcasts
    final void broadcastError() {
        // Sends a generic AudioCache ERROR with an empty FILE extra. All broadcasts here go
        // through LocalBroadcastManager and so reach only receivers in this process.
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev686881.app843150.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(
                "com.mivorio.dev686881.app843150.extra.FILE",
                "");

        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastFailure(
            String key,
            String errorMessage) {
        // Unlike broadcastError, this puts the key in FILE and the message in ERROR_MESSAGE.
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev686881.app843150.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(
                "com.mivorio.dev686881.app843150.extra.ERROR_MESSAGE",
                errorMessage);
        intent.putExtra(
                "com.mivorio.dev686881.app843150.extra.FILE",
                key);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filenameCached) {
        // Tells listeners that a cache file finished loading, either a plain load or a merge.
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev686881.app843150.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(
                "com.mivorio.dev686881.app843150.extra.FILENAME",
                filenameCached);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filenameCached) {
        // Used both for load and for save cancellations, so FILENAME is the only clue to which
        // file was affected.
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev686881.app843150.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(
                "com.mivorio.dev686881.app843150.extra.FILENAME",
                filenameCached);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastAlreadyInCache(
            String key,
            String path) {
        // Sent when startDownload finds the file already on disk and starts no download.
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev686881.app843150.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(
                "com.mivorio.dev686881.app843150.extra.FROM_URI",
                key);
        intent.putExtra(
                "com.mivorio.dev686881.app843150.extra.TO_PATH",
                path);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(
            String key,
            String path) {
        // Sent by mapListener and by the deleteCached callback after a successful deletion.
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev686881.app843150.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(
                "com.mivorio.dev686881.app843150.extra.FROM_URI",
                key);
        intent.putExtra(
                "com.mivorio.dev686881.app843150.extra.TO_PATH",
                path);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(
            String key,
            String path) {
        // Sent after a download finishes and after the updater saves a downloaded flag into
        // another cache file.
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev686881.app843150.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(
                "com.mivorio.dev686881.app843150.extra.FROM_URI",
                key);
        intent.putExtra(
                "com.mivorio.dev686881.app843150.extra.TO_PATH",
                path);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(
            String key,
            String path) {
        // Forwards the downloader's DOWNLOADING event with the same key and path.
        final Intent intentNext = new Intent();

        intentNext.setAction("com.mivorio.dev686881.app843150.AudioCache.broadcast.DOWNLOADING");
        intentNext.addCategory(Intent.CATEGORY_DEFAULT);

        intentNext.putExtra(
                "com.mivorio.dev686881.app843150.extra.FROM_URI",
                key);
        intentNext.putExtra(
                "com.mivorio.dev686881.app843150.extra.TO_PATH",
                path);

        this.localBroadcastManager.sendBroadcast(intentNext);
    }

    void broadcastSaved(String filename) {
        // Sent only for the save whose name matches savingFileName.
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev686881.app843150.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(
                "com.mivorio.dev686881.app843150.extra.FILENAME",
                filename);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(
            String key,
            CacheItem.CacheStatus status
            ) {
        // The status goes out as the enum constant's name, and the key goes in the FILE extra.
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev686881.app843150.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(
                "com.mivorio.dev686881.app843150.extra.STATUS",
                status.name());
        intent.putExtra(
                "com.mivorio.dev686881.app843150.extra.FILE",
                key);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Also serves as the name of the SharedPreferences file that holds the not-found flags.
     */
    private static final String TAG = "AudioCacheService";
}
