/*
 * Robolectric tests of the FileDownloader service against a StandInServer that is started for each
 * test and stopped after it. Each download intent asks for a server path to be saved into the
 * cache directory. The tests wait on the service's local broadcasts: DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR. waitFor returns the short names of everything received so far,
 * so a test can assert the order of the whole sequence. The responses the server gives for paths
 * under /audio, /slow, /page.html and /missing.wav are the ones these tests expect.
 */
package com.mivorio.dev686881.app843150;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.mivorio.dev686881.app843150.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.mivorio.dev686881.app843150.";
    /**
     * Prefix of the downloader's broadcast actions.
     */
    private static final String D = P + "FileDownloader.broadcast.";
    private StandInServer server;
    private Broadcasts broadcasts;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        dir = RuntimeEnvironment.getApplication().getCacheDir();
        broadcasts = new Broadcasts(D + "DOWNLOADING", D + "PROGRESS", D + "DOWNLOADED", D + "CANCELLED", D + "ERROR");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fills every extra a download needs: no overwriting, an Accept header for audio, text/html
     * listed as an unacceptable reply, and a cache file name that the finished broadcast passes
     * back.
     */
    private Intent download(String path, File to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", server.url(path));
        intent.putExtra(P + "extra.TO_PATH", to.getAbsolutePath());
        intent.putExtra(P + "extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(P + "extra.OVERWRITE", false);
        intent.putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        intent.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "audio_cache.dat");
        return intent;
    }

    private List<String> waitFor(String last) throws InterruptedException {
        broadcasts.await(D + last);
        return broadcasts.actions();
    }

    /**
     * Creates the service and delivers the intent with start id 1; later commands go to the same
     * controller through withIntent with higher ids.
     */
    private ServiceController<FileDownloader> start(Intent intent) {
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void downloadsFileWithProgressAndPassesExtrasBack() throws Exception {
        File to = new File(dir, "remote.wav");
        start(download("/audio/remote.wav", to));

        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), waitFor("DOWNLOADED"));
        // The index follows the asserted order, so 2 is DOWNLOADED and 1 is the one PROGRESS
        // broadcast.
        Intent done = broadcasts.received.get(2);
        assertEquals(to.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
        assertEquals("audio_cache.dat", done.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
        Intent progress = broadcasts.received.get(1);
        // With a single progress broadcast, both the progress and the total equal the final file
        // length.
        assertEquals(to.length(), progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(to.length(), progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        // Fetches the same path again so the saved bytes can be compared with what the server
        // serves.
        byte[] served = new URL(server.url("/audio/remote.wav")).openStream().readAllBytes();
        assertArrayEquals(served, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void directoryTargetTakesFileNameFromUri() throws Exception {
        // The target is a directory, so the file name must come from the last segment of the URI.
        start(download("/audio/named.wav", dir));

        waitFor("DOWNLOADED");
        assertTrue(new File(dir, "named.wav").exists());
    }

    @Test
    public void htmlReplyOrHttpErrorEndsInError() throws Exception {
        File page = new File(dir, "page.wav");
        start(download("/page.html", page));
        // An HTML reply fails after DOWNLOADING has been sent, and no file may be left behind.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), waitFor("ERROR"));
        assertFalse(page.exists());

        broadcasts.received.clear();
        start(download("/missing.wav", new File(dir, "missing.wav")));
        waitFor("ERROR");
        // Index 1 assumes DOWNLOADING comes first again; the error message must carry the 404
        // status.
        assertTrue(broadcasts.received.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void missingParametersGiveError() throws Exception {
        // Only FROM_URI is set, so the service reports one ERROR without ever sending DOWNLOADING.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", server.url("/audio/a.wav"));
        start(intent);

        assertEquals(Arrays.asList("ERROR"), waitFor("ERROR"));
        assertEquals("Invalid parameters", broadcasts.received.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelForRunningUriEndsInCancelled() throws Exception {
        File to = new File(dir, "slow.wav");
        Intent intent = download("/slow/slow.wav", to);
        ServiceController<FileDownloader> controller = start(intent);
        waitFor("DOWNLOADING");

        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
        // A cancel for a URI that isn't being downloaded must not cancel anything. DOWNLOADING was
        // already received, so this waitFor only idles and returns the names.
        cancel.putExtra(P + "extra.FROM_URI", "http://localhost/other.wav");
        controller.withIntent(cancel).startCommand(0, 2);
        assertFalse(waitFor("DOWNLOADING").contains("CANCELLED"));

        cancel.putExtra(P + "extra.FROM_URI", intent.getStringExtra(P + "extra.FROM_URI"));
        controller.withIntent(cancel).startCommand(0, 3);
        List<String> names = waitFor("CANCELLED");
        assertFalse(names.contains("DOWNLOADED"));
        // Waits 1.5 s so that a download still running after the cancel would have had time to
        // finish; neither DOWNLOADED nor a partial file may appear.
        Thread.sleep(1500);
        assertFalse(waitFor("CANCELLED").contains("DOWNLOADED"));
        assertFalse(to.exists());
    }

    @Test
    public void bareCancelStopsTheRunningDownloadAndTheQueueGoesOn() throws Exception {
        ServiceController<FileDownloader> controller = start(download("/slow/slow.wav", new File(dir, "slow.wav")));
        waitFor("DOWNLOADING");
        File next = new File(dir, "next.wav");
        controller.withIntent(download("/audio/next.wav", next)).startCommand(0, 2);
        // A cancel without FROM_URI stops the running download. The queued next.wav must still
        // download, so CANCELLED and DOWNLOADED both appear.
        controller.withIntent(new Intent(P + "FileDownloader.action.CANCEL")).startCommand(0, 3);

        assertTrue(waitFor("DOWNLOADED").contains("CANCELLED"));
        assertTrue(next.exists());
        // A short pause, then a check that the cancelled download didn't also end in ERROR.
        Thread.sleep(300);
        assertFalse(waitFor("DOWNLOADED").contains("ERROR"));
    }
}
