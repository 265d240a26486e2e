package com.mivorio.dev686881.app843150;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the private file of that name. Broadcasts
 * SAVED, CANCELLED when no map is registered under the name, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground at once. The
        // channel is the one AudioCacheService creates.
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.FILENAME");
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        if (cacheMap == null) {
            result = "CANCELLED";
        } else {
            try {
                cacheMap.write(getFileStreamPath(filename));
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        final Intent reply = new Intent("com.mivorio.dev686881.app843150.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev686881.app843150.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
