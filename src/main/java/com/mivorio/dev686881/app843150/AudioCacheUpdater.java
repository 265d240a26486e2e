package com.mivorio.dev686881.app843150;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and saves
 * that file. The map registered under the name is used when there is one, so a later save of it
 * keeps the mark; otherwise the file is read, or a new map is started. Broadcasts SAVED or ERROR
 * with the start extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.KEY");
        final File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                cacheMap = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            cacheMap.setPath(key, intent.getStringExtra("com.mivorio.dev686881.app843150.extra.PATH"));
            cacheMap.setDownloaded(key, true);
            cacheMap.write(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        final Intent reply = new Intent("com.mivorio.dev686881.app843150.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
