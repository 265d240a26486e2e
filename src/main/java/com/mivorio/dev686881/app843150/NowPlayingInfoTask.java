package com.mivorio.dev686881.app843150;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream's status from its server's 7.html page: current listeners, stream status,
 * peak listeners, maximum listeners, unique listeners, bitrate and the song title.
 */
final class NowPlayingInfoTask extends TrackInfoTask<String, LoadResult> {
    interface LoaderListener {
        void onLoaded(LoadResult result);

        /** -1: the page could not be fetched; -3: it did not hold a status line. */
        void onStatusChanged(String uri, int status);
    }

    private final LoaderListener listener;
    private String uri;
    private int status;

    NowPlayingInfoTask(LoaderListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... uris) {
        uri = uris[0];
        try {
            URL stream = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            String page;
            try (InputStream in = connection.getInputStream()) {
                page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            } finally {
                connection.disconnect();
            }
            int start = page.toLowerCase().indexOf("<body>");
            int end = page.toLowerCase().indexOf("</body>");
            String[] fields = start >= 0 && end > start ? page.substring(start + 6, end).split(",", 7) : new String[0];
            if (fields.length < 7) {
                status = -3;
                return null;
            }
            LoadResult result = new LoadResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields[6].trim();
            return result;
        } catch (NumberFormatException e) {
            status = -3;
        } catch (IOException | RuntimeException e) {
            status = -1;
        }
        return null;
    }

    /** A failed page is reported, then the track is shown without stream data. */
    @Override
    protected void onPostExecute(LoadResult result) {
        if (result == null) {
            listener.onStatusChanged(uri, status);
            result = LoadResult.empty();
        }
        listener.onLoaded(result);
    }
}
