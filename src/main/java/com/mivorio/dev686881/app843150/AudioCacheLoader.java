package com.mivorio.dev686881.app843150;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME and registers its map under that name before it
 * broadcasts LOADED; otherwise broadcasts FILE_NOT_FOUND or ERROR. FILENAME and MERGE_AND_DELETE
 * go back with the reply.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev686881.app843150.extra.FILENAME");
        final File file = getFileStreamPath(filename);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // The service looks the map up by name when LOADED arrives.
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(file));
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        final Intent reply = new Intent("com.mivorio.dev686881.app843150.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev686881.app843150.extra.FILENAME", filename);
        reply.putExtra("com.mivorio.dev686881.app843150.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev686881.app843150.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
