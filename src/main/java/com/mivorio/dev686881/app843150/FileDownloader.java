package com.mivorio.dev686881.app843150;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Intent service that downloads a file per request, holding a WiFi lock during the download
 * and reporting start, progress, completion, errors and cancellation through local broadcasts.
 * A running download can be cancelled with a start Intent carrying the cancel action.
 */
public class FileDownloader extends IntentService {
    public class Constants {
        // Actions for start Intent.
        public static final String ACTION_CANCEL = "com.mivorio.dev686881.app843150.FileDownloader.action.CANCEL";

        // Extras for start Intent.
        public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev686881.app843150.extra.ACCEPT_HEADER";
        public static final String EXTRA_FROM_URI = "com.mivorio.dev686881.app843150.extra.FROM_URI";
        public static final String EXTRA_OVERWRITE = "com.mivorio.dev686881.app843150.extra.OVERWRITE";
        public static final String EXTRA_TIMESTAMP = "com.mivorio.dev686881.app843150.extra.TIMESTAMP";
        public static final String EXTRA_TO_PATH = "com.mivorio.dev686881.app843150.extra.TO_PATH";
        public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev686881.app843150.extra.UNACCEPTABLE_MIME_TYPES";

        // Broadcasts for clients.
        public static final String BROADCAST_CANCELLED              = "com.mivorio.dev686881.app843150.FileDownloader.broadcast.CANCELLED";
        public static final String BROADCAST_DOWNLOADED             = "com.mivorio.dev686881.app843150.FileDownloader.broadcast.DOWNLOADED";
        public static final String BROADCAST_DOWNLOADING_IN_PROGRESS = "com.mivorio.dev686881.app843150.FileDownloader.broadcast.DOWNLOADING";
        public static final String BROADCAST_ERROR                  = "com.mivorio.dev686881.app843150.FileDownloader.broadcast.ERROR";
        public static final String BROADCAST_PROGRESS               = "com.mivorio.dev686881.app843150.FileDownloader.broadcast.PROGRESS";

        // Extras for broadcasts to clients (FROM_URI and TO_PATH are shared with the start Intent).
        public static final String EXTRA_ERROR_MESSAGE               = "com.mivorio.dev686881.app843150.extra.ERROR_MESSAGE";
        public static final String EXTRA_PROGRESS_BYTES              = "com.mivorio.dev686881.app843150.extra.PROGRESS_BYTES";
        public static final String EXTRA_TOTAL_BYTES                 = "com.mivorio.dev686881.app843150.extra.TOTAL_BYTES";

        private Constants() { }
    }

    android.support.v4.content.LocalBroadcastManager broadcastManager ;
    DownloadProgressTracker      tracker;
    
    /**
     * These are volatile because onStartCommand and onDestroy write them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean     cancelled;
    private volatile String      sourceUri;
    /**
     * Zero means the start Intent carried no timestamp.
     */
    private volatile long        timestamp;
    
    /**
     * Constructor.
     */
    public FileDownloader() {
        super("FileDownloader");
    }
    
    /**
     * Download a file.
     * @param fromUri URI of the file to download.
     * @param toPath Path to download to. If it is a directory, the file name is guessed
     * via URLUtil.guessFileName.
     * @param acceptHeader Accept header value handed to the fetcher.
     * @param unacceptableMimeTypes Types that count as errors if received.
     * @param overwriteIfExists True if the file is to be downloaded again if it exists.
     * @param originalIntent Original start command Intent. Its extras are returned to clients in broadcasts.
     * @return File downloaded to, the existing file if it is not to be overwritten, or null if
     * a parameter was missing or an IOException was thrown while downloading.
     * @see FileFetcher#fetch(String, File, String, Collection, FileFetcher.ProgressListener)
     * @see URLUtil#guessFileName(String, String, String)
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwriteIfExists, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            final String fileNameFromUri = URLUtil.guessFileName(fromUri, null, null);
            if (fileNameFromUri == null) {
                // This is thrown before the WiFi lock is created, so nothing needs releasing, and
                // no error broadcast is sent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, fileNameFromUri);
        }

        // An existing file is returned without a DOWNLOADING broadcast, and onHandleIntent still
        // reports it as DOWNLOADED.
        if (!overwriteIfExists && toFile.exists()) {
            return toFile;
        }

        // Acquire WifiLock.
        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).
                createWifiLock(WifiManager.WIFI_MODE_FULL, "Acme-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, one release frees the lock however many times it was
                // acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException ignored) {
                    // The download still goes ahead without the lock.
                    ignored.printStackTrace();
                    // Not fatal, just means WiFi might idle out.
                }
            }

            final String toPathExpanded = toFile.getAbsolutePath();

            final Intent downloadingIntent = new Intent();
            downloadingIntent.setAction(Constants.BROADCAST_DOWNLOADING_IN_PROGRESS);
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The original extras are copied first, so the explicit FROM_URI and TO_PATH below
            // replace any values in them. TO_PATH is absolute and includes a guessed file name.
            if (originalIntent != null) downloadingIntent.putExtras(originalIntent.getExtras());
            downloadingIntent.putExtra(Constants.EXTRA_FROM_URI, fromUri);
            downloadingIntent.putExtra(Constants.EXTRA_TO_PATH, toPathExpanded);
            broadcastManager.sendBroadcast(downloadingIntent);

            // The tracker is kept in a field so onStartCommand and onDestroy can flag a running
            // fetch as cancelled.
            tracker = new DownloadProgressTracker(fromUri, new Intent(originalIntent));
            FileFetcher.fetch(fromUri, toFile, acceptHeader, unacceptableMimeTypes, tracker);

            return toFile;
        }
        catch (IOException e) {
            e.printStackTrace();
            // Returning null suppresses DOWNLOADED. If a cancel also arrived, onHandleIntent
            // broadcasts CANCELLED after this error.
            broadcastError(fromUri, e.getMessage(), originalIntent);
        }
        finally {
            // The lock is released on success, on IOException and on any unchecked exception from
            // the fetch.
            if ((wifiLock != null) && (wifiLock.isHeld())) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(Constants.BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) cancelledIntent.putExtras(originalIntent);
        cancelledIntent.putExtra(Constants.EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(Constants.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) errorIntent.putExtras(originalIntent);
        errorIntent.putExtra(Constants.EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(Constants.EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // A fetch in progress sees this at its next progress callback.
        if (tracker != null) tracker.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is queued only so that the service stops
        // once the queue is empty.
        if (Constants.ACTION_CANCEL.equals(intent.getAction())) return;
        // The source URI and timestamp are published so a cancel handled in onStartCommand can be
        // matched against the download now running, which a cancel of an earlier one leaves alone.
        cancelled = false;
        sourceUri = intent.getStringExtra(Constants.EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(Constants.EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(Constants.EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(Constants.EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(Constants.EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, an existing file is downloaded again.
        final boolean overwriteIfExists = intent.getBooleanExtra(Constants.EXTRA_OVERWRITE, true);

        if ((sourceUri != null) && (toPath != null)) {
            File downloadedFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteIfExists, intent);

            // Cancellation wins over a returned file, so a cancelled download reports CANCELLED,
            // not DOWNLOADED.
            if (cancelled) {
                broadcastCancelled(sourceUri, intent);
            }
            else if (downloadedFile != null) {
                final String fromUri = sourceUri;
                final String toPathExpanded = downloadedFile.getAbsolutePath();
                
                final Intent downloadedIntent = new Intent();
                downloadedIntent.setAction(Constants.BROADCAST_DOWNLOADED);
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) downloadedIntent.putExtras(intent.getExtras());
                downloadedIntent.putExtra(Constants.EXTRA_FROM_URI, fromUri);
                downloadedIntent.putExtra(Constants.EXTRA_TO_PATH, toPathExpanded);
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        }
        else {
            // sourceUri may be null in this error broadcast.
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel takes effect at once instead of waiting behind
        // the running download in the worker queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(Constants.ACTION_CANCEL)) {
                    final String fromUri = intent.getStringExtra(Constants.EXTRA_FROM_URI);

                    // Examine timestamp, if present: a cancel older than the running download is ignored.
                    long commandTimestamp = intent.getLongExtra(Constants.EXTRA_TIMESTAMP, 0);
                    // Zero on either side counts as fresh. Example: a cancel stamped 100 against a
                    // download stamped 200 is ignored, while one stamped 200 or later cancels.
                    final boolean freshCommand = (commandTimestamp == 0) ||
                            (timestamp == 0) ||
                            (commandTimestamp >= timestamp);

                    // A null URI cancels whatever is running, an empty URI never cancels, and any
                    // other URI must match the running source and be fresh.
                    if ((fromUri == null) || ((fromUri.length() > 0) && (fromUri.equals(sourceUri)) && (freshCommand))) {
                        cancelled = true;
                        if (tracker != null) tracker.cancelled = true;

                        broadcastCancelled(sourceUri, intent);
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reports download progress to clients and tells the fetcher whether to stop.
     */
    private final class DownloadProgressTracker implements FileFetcher.ProgressListener {
        private long    totalBytes;
        private String  sourceUri;
        private Intent  originalIntent;
        volatile boolean cancelled;
        
        DownloadProgressTracker (String fromUri, Intent originalIntent) {
            this.sourceUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // At least 2 MB, otherwise 5% of total.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (cancelled == false) {
                final String fromUri = sourceUri;
                final long totalBytes = this.totalBytes;
                final Intent originalIntent = this.originalIntent;

                final Intent progressIntent = new Intent();
                progressIntent.setAction(Constants.BROADCAST_PROGRESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) progressIntent.putExtras(originalIntent.getExtras());
                progressIntent.putExtra(Constants.EXTRA_FROM_URI, fromUri);
                progressIntent.putExtra(Constants.EXTRA_PROGRESS_BYTES, progressBytes);
                progressIntent.putExtra(Constants.EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            // Returning true stops the fetch, and no progress broadcast is sent after
            // cancellation.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalSize) {
            // Until this is called, totalBytes is 0, so progress broadcasts report a total of 0.
            this.totalBytes = totalSize;
        }
    }
}
