package com.mivorio.dev686881.app843150;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URI over HTTP into a file, reporting the total size first and then the progress after
 * each chunk. A partly written file is deleted when the fetch fails or is stopped.
 */
final class FileFetcher {
    interface ProgressListener {
        int getChunkSize();

        /**
         * @return true to stop the fetch.
         */
        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() { }

    static File fetch(String uri, File to, String accept, Collection<String> unacceptableMimeTypes,
                      ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                mimeType = mimeType.split(";")[0].trim();
                if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + uri);
                }
            }
            listener.setTotalBytes(connection.getContentLength());

            boolean keep = false;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(to);
            try {
                final byte[] buffer = new byte[8192];
                final int chunkSize = listener.getChunkSize();
                long bytes = 0;
                long reported = 0;
                boolean stopped = false;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes - reported >= chunkSize) {
                        reported = bytes;
                        stopped = listener.onProgress(bytes);
                    }
                }
                // The last part of the file, shorter than a chunk, is reported too.
                if (!stopped && bytes > reported) {
                    stopped = listener.onProgress(bytes);
                }
                keep = !stopped;
            } finally {
                out.close();
                in.close();
                if (!keep) {
                    to.delete();
                }
            }
            return to;
        } finally {
            connection.disconnect();
        }
    }
}
