/*
 * Reads a track's tags from an asset file descriptor on the task's background thread and passes
 * the resulting TrackInfo to the callback when the task finishes. If the data source cannot be
 * set, the callback receives null.
 */
package com.mivorio.dev686881.app843150;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's span, because an asset
            // descriptor can point into a larger file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A failed read is reported to the callback as null instead of being thrown.
            return null;
        } finally {
            release(retriever);
            try {
                // The descriptor is closed here in every case, so the caller must not reuse it
                // after executing the task.
                files[0].close();
            } catch (IOException ignored) {
                // Nothing was written.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
