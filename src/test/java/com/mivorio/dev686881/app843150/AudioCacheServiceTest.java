/*
 * Robolectric tests of AudioCacheService downloading from StandInServer. Each test drives the
 * service through delivered intents or direct calls, then waits until the expected AudioCache
 * broadcasts appear in names. setUp registers the receiver before the service is created, so that
 * no early broadcast is lost. The tests cover download with autoplay, repeated download and
 * delete, cancelling, a failing download, and saving and reloading a cache file. They also cover
 * merging one cache file into another and finishing a download after the selected file has
 * changed.
 */
package com.mivorio.dev686881.app843150;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev686881.app843150.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Common prefix of every action and extra name used here.
     */
    private static final String P = "com.mivorio.dev686881.app843150.";
    private StandInServer server;
    private Application app;
    /** AudioCache broadcasts by name; STATUS_CHANGE as "STATUS_" + the status. */
    private final List<String> names = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // "…AudioCache.broadcast.DOWNLOADED" is recorded as "DOWNLOADED"; a STATUS_CHANGE
            // whose status extra is CANCELLED is recorded as "STATUS_CANCELLED".
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            names.add(name.equals("STATUS_CHANGE") ? "STATUS_" + intent.getStringExtra(P + "extra.STATUS") : name);
        }
    };
    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Only these actions are recorded, so awaiting any other name would never be satisfied.
        for (String name : new String[]{"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR",
                "LOADED", "SAVED", "CANCELLED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // Broadcasts carrying CATEGORY_DEFAULT match only because the filter lists it; broadcasts
        // with no category match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the host creates the service, so broadcasts sent during its creation
        // are caught.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        host = new ServiceHost(app);
        service = host.get(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.destroyAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
    }

    private void command(Intent intent) {
        // setClass aims the intent at the service explicitly before the host delivers it.
        host.deliver(intent.setClass(app, AudioCacheService.class));
    }

    private void await(String what, BooleanSupplier done) throws Exception {
        // The message includes the names recorded so far, to show what did arrive when a wait
        // fails.
        host.await(what + " in " + names, done);
    }

    private void await(String name, int times) throws Exception {
        // Counts occurrences with at least, so extra broadcasts of the same name do not fail the
        // wait.
        await(times + " x " + name, () -> Collections.frequency(names, name) >= times);
    }

    private PendingIntent playIntent() {
        // The same request code and intent each time give an equal PendingIntent; it is immutable,
        // so the service can only send it.
        return PendingIntent.getBroadcast(app, 0, new Intent(P + "test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean played() {
        // True once the autoplay PendingIntent has been sent, as seen in Robolectric's record of
        // sent broadcasts.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> (P + "test.PLAY").equals(i.getAction()));
    }

    @Test
    public void downloadPlaysThenIsAlreadyInCacheThenDeletes() throws Exception {
        String uri = server.url("/audio/first.wav");
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", playIntent());
        command(download);
        await("DOWNLOADED", 1);
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(uri).status);
        assertTrue(played());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The same intent again must report ALREADY_IN_CACHE instead of downloading, and still
        // stop the foreground state.
        command(download);
        await("ALREADY_IN_CACHE", 1);
        assertTrue(shadowOf(service).isForegroundStopped());

        // Deleting must remove both the file on disk and the cache entry.
        command(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri));
        await("DELETED", 1);
        assertFalse(file.exists());
        assertFalse(service.isInCache(uri));
    }

    @Test
    public void cancelEndsInCancelled() throws Exception {
        String uri = server.url("/slow/cancel.wav");
        service.download(uri);
        await("DOWNLOADING", 1);
        service.cancelDownload(uri);
        // Once at the cancel and once when the downloader's fetch stops.
        await("STATUS_CANCELLED", 2);
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(names.contains("DOWNLOADED"));
        // After a cancel no file may be left for this URI.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void failingDownloadEndsInError() throws Exception {
        // A download of this path is expected to fail and end in ERROR.
        String uri = server.url("/page.html");
        service.download(uri);
        await("ERROR", 1);
        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(uri).status);
        assertFalse(service.isInCache(uri));
    }

    @Test
    public void savedCacheLoadsBackInNewService() throws Exception {
        String uri = server.url("/audio/saved.wav");
        service.selectFile("saved.dat");
        // The ERROR is awaited here so the later counts start from a known list.
        await("ERROR", 1); // nothing saved yet
        service.download(uri);
        await("DOWNLOADED", 1);
        command(new Intent(P + "AudioCache.action.SAVE_CACHE"));
        await("SAVED", 1);
        CacheItem saved = service.getCacheItem(uri);

        host.destroy(AudioCacheService.class);
        // The static registry of maps outlives the destroyed service. Without clearing it,
        // selectFile would reuse the same object, and loaded != saved would fail.
        AudioCacheService.registerCacheMap("saved.dat", null); // as in a new process
        service = host.get(AudioCacheService.class);
        service.selectFile("saved.dat");
        await("LOADED", 1);
        CacheItem loaded = service.getCacheItem(uri);
        // A different object with the same fields shows that the entry was read back from the
        // file.
        assertTrue(loaded != saved && loaded.downloaded);
        assertEquals(saved.fileName, loaded.fileName);
        assertEquals(saved.status, loaded.status);
    }

    @Test
    public void mergeCacheTakesInAnotherFileAndDeletesIt() throws Exception {
        String uri = server.url("/audio/merged.wav");
        service.selectFile("other.dat");
        await("ERROR", 1);
        service.download(uri);
        // Finishing a download is expected to save the selected map (other.dat) once.
        await("SAVED", 1);
        service.selectFile("main.dat"); // saves other.dat again
        await("SAVED", 2);
        // main.dat starts without the entry; it must come only from the merge.
        assertFalse(service.isInCache(uri));

        service.mergeCache("other.dat");
        await("LOADED", 1);
        assertTrue(service.isInCache(uri));
        assertTrue(AudioCacheService.getCacheMap("main.dat").isInCache(uri));
        assertNull(AudioCacheService.getCacheMap("other.dat"));
        // The file is deleted only some time after LOADED, so this is polled rather than checked
        // once.
        await("other.dat deleted", () -> !app.getFileStreamPath("other.dat").exists());
    }

    @Test
    public void downloadForAnotherFileIsMarkedThereAndPlays() throws Exception {
        String uri = server.url("/audio/marked.wav");
        service.selectFile("first.dat");
        await("ERROR", 1);
        service.startDownload(uri, false, true, playIntent());
        // The selection changes before the download ends; the result must still go to first.dat,
        // the map selected when it started.
        service.selectFile("second.dat");
        await("DOWNLOADED", 1);
        assertFalse(service.isInCache(uri));
        assertTrue(AudioCacheService.getCacheMap("first.dat").isInCache(uri));
        // Read directly from disk, so this checks that first.dat was saved and not only updated in
        // memory.
        assertTrue(AudioCacheMap.read(app.getFileStreamPath("first.dat")).isInCache(uri));
        assertTrue(played());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
