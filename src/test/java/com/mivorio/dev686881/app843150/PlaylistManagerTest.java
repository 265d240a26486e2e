/*
 * Runs the same playlist-manager scenarios against each of the four manager services, one
 * parameter set per owner. Each set carries the service class plus the static setter and getter of
 * its current playlist. Actions and broadcasts use an owner-specific prefix, while extras share
 * one common prefix. A test starts the service with an intent built by start, waits for the
 * manager's broadcast through Broadcasts, then checks the current playlist and the files in app
 * storage. The local server serves the feed that expansion reads.
 */
package com.mivorio.dev686881.app843150;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.mivorio.dev686881.app843150.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The four playlist managers run one state machine under their own prefixes. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras keep one prefix for all managers, unlike actions and broadcasts, which carry the
     * owner name.
     */
    private static final String X = "com.mivorio.dev686881.app843150.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(
                manager("Audio375547", Audio375547_PlaylistManager.class, Audio375547_PlaylistManager::setCurrentPlaylist, Audio375547_PlaylistManager::getCurrentPlaylist),
                manager("Audio375687", Audio375687_PlaylistManager.class, Audio375687_PlaylistManager::setCurrentPlaylist, Audio375687_PlaylistManager::getCurrentPlaylist),
                manager("Audio377534", Audio377534_PlaylistManager.class, Audio377534_PlaylistManager::setCurrentPlaylist, Audio377534_PlaylistManager::getCurrentPlaylist),
                manager("Audio377552", Audio377552_PlaylistManager.class, Audio377552_PlaylistManager::setCurrentPlaylist, Audio377552_PlaylistManager::getCurrentPlaylist));
    }

    private static Object[] manager(String owner, Class<? extends Service> type, Consumer<Playlist> set, Supplier<Playlist> get) {
        return new Object[]{owner, type, set, get};
    }

    private final String prefix;
    private final Class<? extends Service> type;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> getCurrent;
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private Broadcasts broadcasts;

    public PlaylistManagerTest(String owner, Class<? extends Service> type, Consumer<Playlist> set, Supplier<Playlist> get) {
        // The owner sits between the package and PlaylistManager, so owner Audio375547 yields
        // actions such as Audio375547.PlaylistManager.action.LOAD under the package.
        this.prefix = "com.mivorio.dev686881.app843150." + owner + ".PlaylistManager.";
        this.type = type;
        this.setCurrent = set;
        this.getCurrent = get;
    }

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        broadcasts = new Broadcasts(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        server.stop();
        // The current playlist lives in static state of the manager class, so it must be cleared
        // or it would leak into the next test.
        setCurrent.accept(null);
    }

    /**
     * extras alternate name and value. An odd count runs past the end of the array.
     */
    private ServiceController<? extends Service> start(String action, Object... extras) {
        Intent intent = new Intent(prefix + "action." + action, null, context, type);
        for (int i = 0; i < extras.length; i += 2) {
            // The putExtra overload chosen fixes the stored type of the extra. A value that is not
            // Long, Integer or Boolean is cast to String, so any other type throws
            // ClassCastException.
            if (extras[i + 1] instanceof Long) {
                intent.putExtra(X + extras[i], (Long) extras[i + 1]);
            } else if (extras[i + 1] instanceof Integer) {
                intent.putExtra(X + extras[i], (Integer) extras[i + 1]);
            } else if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(X + extras[i], (Boolean) extras[i + 1]);
            } else {
                intent.putExtra(X + extras[i], (String) extras[i + 1]);
            }
        }
        // Creates a fresh service and delivers the intent once with start id 1. The returned
        // controller lets a test send more commands to the same instance.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /**
     * An empty list with id Screen, used both as the list that expansion replaces and as a file to
     * save.
     */
    private static Playlist emptyList() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.name = "Audio377552/playlist";
        builder.id = "Screen";
        return builder.build();
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void expandsFeedSavesItAndLoadsItBack() throws Exception {
        // The manager and a running AudioService both start with an empty list, so the test can
        // see expansion replace each of them.
        setCurrent.accept(emptyList());
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        audio.get().setPlaylist(emptyList());
        start("EXPAND", "FILES_RES_ID", R.array.Audio377552_track_files, "TITLES_RES_ID", R.array.Audio377552_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio377552_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio377552_track_types,
                "FILENAME", "list.json", "SAVE_AFTER_EXPANDING", true);
        assertEquals("list.json", broadcasts.await(prefix + "broadcast.PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        // Expansion is announced before the save, and nothing else is broadcast.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
        Playlist expanded = getCurrent.get();
        assertEquals(Arrays.asList("Chime", "Episode 1", "Episode 2", "Live stream"), titles(expanded));
        // The third item's uri comes from the feed the local server serves, so it points back at
        // that server.
        assertEquals(server.url("/audio/episode2.wav"), expanded.getItem(2).uri);
        assertEquals("Audio377552", expanded.folder);
        // The running AudioService receives the expanded list as the same object, not a copy.
        assertSame(expanded, audio.get().getPlaylist());
        audio.destroy();

        setCurrent.accept(null);
        start("LOAD", "FILENAME", "list.json");
        Intent loaded = broadcasts.await(prefix + "broadcast.PLAYLIST_LOADED");
        // The id Screen set by emptyList survives expansion, saving and loading, and the load
        // broadcast carries it.
        assertEquals("Screen", loaded.getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(titles(expanded), titles(getCurrent.get()));
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws Exception {
        // Saves a list, then rewrites its saved timestamp to two days back (2 × 86400000 ms) so
        // the file looks old.
        new Playlist.PlaylistLoader(emptyList()).save(context, "old.json");
        File file = context.getFileStreamPath("old.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("saved", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        // With a one-day maximum age, the two-day-old file is rejected as STALE and the current
        // list stays null.
        start("LOAD", "FILENAME", "old.json", "MAX_AGE_MILLISECS", 86400000L);
        assertEquals("STALE", broadcasts.await(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        assertNull(getCurrent.get());

        // A maximum age of 0 lets the same file load, so zero imposes no limit here.
        start("LOAD", "FILENAME", "old.json", "MAX_AGE_MILLISECS", 0L);
        broadcasts.await(prefix + "broadcast.PLAYLIST_LOADED");
        assertEquals("Screen", getCurrent.get().id);

        // Earlier broadcasts are dropped so that the next await sees this load's reply and not the
        // earlier NOT_LOADED.
        broadcasts.received.clear();
        start("LOAD", "FILENAME", "none.json");
        assertEquals("NOT_FOUND", broadcasts.await(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
    }

    @Test
    public void saveWritesCurrentListAndErrorsCarryTheirStatus() throws Exception {
        setCurrent.accept(emptyList());
        start("SAVE", "FILENAME", "saved.json");
        broadcasts.await(prefix + "broadcast.PLAYLIST_SAVED");
        assertTrue(context.getFileStreamPath("saved.json").exists());

        // An empty file name is reported as ERROR_LOADING on the ERROR broadcast, not as
        // NOT_FOUND.
        start("LOAD", "FILENAME", "");
        assertEquals("ERROR_LOADING", broadcasts.await(prefix + "broadcast.ERROR").getStringExtra(X + "STATUS"));

        broadcasts.received.clear();
        setCurrent.accept(null);
        // Saving with no current list fails with ERROR_SAVING.
        start("SAVE", "FILENAME", "saved.json");
        assertEquals("ERROR_SAVING", broadcasts.await(prefix + "broadcast.ERROR").getStringExtra(X + "STATUS"));
    }

    @Test
    public void cancelStopsTheLoad() throws Exception {
        new Playlist.PlaylistLoader(emptyList()).save(context, "list.json");
        // CANCEL arrives first with start id 1. The LOAD sent afterwards to the same instance is
        // then reported as cancelled and sets no list.
        ServiceController<? extends Service> controller = start("CANCEL");
        controller.withIntent(new Intent(prefix + "action.LOAD").putExtra(X + "FILENAME", "list.json")).startCommand(0, 2);
        assertEquals("CANCELLED_LOADING", broadcasts.await(prefix + "broadcast.ERROR").getStringExtra(X + "STATUS"));
        assertNull(getCurrent.get());
    }
}
