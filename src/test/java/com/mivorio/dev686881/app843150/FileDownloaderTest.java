package com.mivorio.dev686881.app843150;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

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
    private StandInServer server;
    private final List<Intent> broadcasts = new ArrayList<>();
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        Context context = RuntimeEnvironment.getApplication();
        dir = context.getCacheDir();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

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
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            names.clear();
            for (Intent intent : broadcasts) {
                names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
            if (names.contains(last)) {
                return names;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + last + " in " + names);
    }

    private ServiceController<FileDownloader> start(Intent intent) {
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void downloadsFileWithProgressAndPassesExtrasBack() throws Exception {
        File to = new File(dir, "remote.wav");
        start(download("/audio/remote.wav", to));

        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), waitFor("DOWNLOADED"));
        Intent done = broadcasts.get(2);
        assertEquals(to.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
        assertEquals("audio_cache.dat", done.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
        Intent progress = broadcasts.get(1);
        assertEquals(to.length(), progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(to.length(), progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        byte[] served = new URL(server.url("/audio/remote.wav")).openStream().readAllBytes();
        assertArrayEquals(served, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void directoryTargetTakesFileNameFromUri() throws Exception {
        start(download("/audio/named.wav", dir));

        waitFor("DOWNLOADED");
        assertTrue(new File(dir, "named.wav").exists());
    }

    @Test
    public void htmlReplyOrHttpErrorEndsInError() throws Exception {
        File page = new File(dir, "page.wav");
        start(download("/page.html", page));
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), waitFor("ERROR"));
        assertFalse(page.exists());

        broadcasts.clear();
        start(download("/missing.wav", new File(dir, "missing.wav")));
        waitFor("ERROR");
        assertTrue(broadcasts.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void missingParametersGiveError() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", server.url("/audio/a.wav"));
        start(intent);

        assertEquals(Arrays.asList("ERROR"), waitFor("ERROR"));
        assertEquals("Invalid parameters", broadcasts.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelForRunningUriEndsInCancelled() throws Exception {
        File to = new File(dir, "slow.wav");
        Intent intent = download("/slow/slow.wav", to);
        ServiceController<FileDownloader> controller = start(intent);
        waitFor("DOWNLOADING");

        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
        cancel.putExtra(P + "extra.FROM_URI", "http://localhost/other.wav");
        controller.withIntent(cancel).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(waitFor("DOWNLOADING").contains("CANCELLED"));

        cancel.putExtra(P + "extra.FROM_URI", intent.getStringExtra(P + "extra.FROM_URI"));
        controller.withIntent(cancel).startCommand(0, 3);
        List<String> names = waitFor("CANCELLED");
        assertFalse(names.contains("DOWNLOADED"));
        Thread.sleep(1500);
        assertFalse(waitFor("CANCELLED").contains("DOWNLOADED"));
        assertFalse(to.exists());
    }
}
