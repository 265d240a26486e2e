/*
 * Runs each test against both screen activities within one simulated app process. A ServiceHost
 * first binds the services the screen uses, then the activity is set up and the test waits for its
 * playlist adapter to fill. Tests act through rows, buttons, menu items and dialogs, then wait on
 * the host until the audio, cache or ringtone service or a dialog reaches the expected state. A
 * local server supplies remote tracks, a feed and a live stream, while the media shadows supply
 * durations and tags. Every test ends by taking the activity down before the services, so any test
 * that destroys the screen must leave a live one behind.
 */
package com.mivorio.dev686881.app843150;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivorio.dev686881.app843150.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;

/** Both screens, launched with their services as the system joins them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Common package prefix for service actions, extras and preference names.
     */
    private static final String P = "com.mivorio.dev686881.app843150.";

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // One parameter per screen. Audio375687 has no feed and Audio377552 has one, which decides
        // whether refresh exists.
        return Arrays.asList(new Object[]{Audio375687.class}, new Object[]{Audio377552.class});
    }

    private final Class<? extends MivorioActivity> type;
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private ServiceHost host;
    private ActivityController<? extends MivorioActivity> controller;
    private MivorioActivity screen;
    private AudioService audio;

    public ScreenTest(Class<? extends MivorioActivity> type) {
        this.type = type;
    }

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        // Each data source reports 60000 ms with no preparation delay, so a prepared track starts
        // as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        startProcess();
    }

    @After
    public void tearDown() {
        endProcess();
        server.stop();
    }

    /** The app's process: the screen with the services it binds. */
    private void startProcess() throws InterruptedException {
        // The host binds the screen's services before the screen exists. audio is the AudioService
        // instance whose state the tests check.
        host = new ServiceHost(app);
        host.bindScreenServices();
        audio = host.get(AudioService.class);
        launch();
    }

    private void endProcess() {
        // Takes the screen through pause, stop and destroy before destroying the services it was
        // bound to.
        controller.pause().stop().destroy();
        host.destroyAll();
    }

    private void launch() throws InterruptedException {
        // setup runs the activity from create to resume. The list fills asynchronously, so the
        // test waits for a non-empty adapter.
        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        host.await("the list", () -> adapter() != null && adapter().getItemCount() > 0);
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The explicit measure and layout after scrolling make the list bind a holder for the
        // position before it is looked up.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String[] titles() {
        // Titles come from the adapter, in its order, which after a shuffle is the list's new
        // order.
        String[] titles = new String[adapter().getItemCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = adapter().getItem(i).title;
        }
        return titles;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws InterruptedException {
        screen.findViewById(id).performClick();
        // The condition is always true, so the call only passes through host.await, giving what
        // the click started the chance to reach its service before the caller asserts.
        host.await("the service", () -> true);
    }

    /** Opens a row's context menu and returns its item of the given group. */
    private MenuItem rowMenuItem(int position, int group) {
        row(position).performLongClick();
        // The long-click context menu appears as an AlertDialog whose list entries are MenuItems.
        // The item is found by group id, and the menu is dismissed before the caller selects it.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) menu.getListView().getAdapter().getItem(i);
            if (item.getGroupId() == group) {
                menu.dismiss();
                return item;
            }
        }
        throw new AssertionError("no group " + group);
    }

    @Test
    public void rowClickPlaysTheTrackAndTheScreenFollowsTheService() throws Exception {
        row(1).performClick();
        // peek reads the PLAY command without removing it from the started-service queue.
        Intent play = shadowOf(app).peekNextStartedService();
        assertEquals(P + "audio.action.PLAY", play.getAction());
        // The row's adapter position becomes TRACK_INDEX.
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        host.await("playing", () -> audio.isPlaying());
        assertEquals(adapter().getItem(1).title, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // Next and previous act through the service, and the title view and now-playing text
        // follow the current item.
        click(R.id.next);
        assertEquals(adapter().getItem(2).title, text(R.id.track_title));
        click(R.id.prev);
        assertEquals(adapter().getItem(1).title, audio.getNowPlayingText());
        row(0).performClick();
        host.await("row 0 playing", () -> audio.isPlaying() && adapter().getItem(0).title.equals(audio.getNowPlayingText()));
        assertEquals(adapter().getItem(0).title, text(R.id.track_title));
        // Pausing first shows that a row click made while paused plays that row.
        click(R.id.pause);
        row(2).performClick();
        host.await("row 2 playing", () -> audio.isPlaying() && adapter().getItem(2).title.equals(audio.getNowPlayingText()));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the elapsed-time view blinks: 500 ms after the pause it is invisible, and
        // 500 ms later it is visible again. Play shows it steadily.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.pause);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.await("stopped", () -> audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void destroyStopsThePausedBlink() throws Exception {
        row(0).performClick();
        host.await("playing", () -> audio.isPlaying());
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // After destroy, the view's visibility must not change over 500 ms, which shows that the
        // blink callbacks no longer run.
        controller.pause().stop().destroy();
        int visibility = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int later = time.getVisibility();
        // Relaunching before the assertion gives tearDown a live screen to take down.
        launch();
        assertEquals(visibility, later);
    }

    @Test
    public void shuffleAndRepeatChangeTheIndicatorAndThePreferences() throws Exception {
        // Both modes persist in this preferences file, under PLAYLIST_MODE and REPEAT_MODE.
        android.content.SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
        String[] order = titles();
        row(0);
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // After shuffling, each row shows the title at the same adapter position, so rows and data
        // stay in step.
        for (int i = 0; i < order.length; i++) {
            assertEquals(adapter().getItem(i).title, rowTitle(i));
        }
        row(1).performClick();
        host.await("playing", () -> audio.isPlaying());
        assertEquals(rowTitle(1), audio.getNowPlayingText());
        // The playing row is highlighted with a non-transparent color background.
        assertTrue(row(1).getBackground() instanceof android.graphics.drawable.ColorDrawable
                && ((android.graphics.drawable.ColorDrawable) row(1).getBackground()).getColor() != 0);

        // A fresh start with Shuffle On kept plays a shuffled list (all restarts in order: 1 in 24^5).
        boolean shuffled = false;
        // Each round restarts the services and the screen while the SHUFFLE setting is kept.
        // Rounds repeat up to five times because a shuffle can reproduce the original order.
        for (int i = 0; i < 5 && !shuffled; i++) {
            endProcess();
            startProcess();
            shuffled = !Arrays.equals(order, titles());
        }
        assertTrue("restarted in order", shuffled);
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        // One click on the repeat indicator selects ONE_TRACK and shows the repeat-one icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        // The options menu sets both modes back, and the indicator returns to the repeat-all icon.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        // Before any track plays, the share option sends a fixed text.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Mivorio Audio", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        int remote = 2;
        AudioItem item = adapter().getItem(remote);
        screen.onContextItemSelected(rowMenuItem(remote, 4));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to", the title, the album in parentheses only when present,
        // then the uri. For title T, album A and uri U this gives: Listening to T (A) U.
        String album = item.album != null ? " (" + item.album + ")" : "";
        assertEquals("Listening to " + item.title + album + " " + item.uri, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowMenuDownloadsDeletesAndDownloadsToPlay() throws Exception {
        int remote = 2;
        String uri = adapter().getItem(remote).uri;
        AudioCacheService cache = host.get(AudioCacheService.class);
        // Selecting group 12 must cache the row's file and leave playback stopped.
        screen.onContextItemSelected(rowMenuItem(remote, 12));
        host.await("the download", () -> cache.isInCache(uri));
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        assertFalse(audio.isPlaying());

        // Selecting group 19 must delete the cached file and drop its cache entry.
        screen.onContextItemSelected(rowMenuItem(remote, 19));
        host.await("the deletion", () -> !file.exists());
        assertFalse(cache.isInCache(uri));

        // Selecting group 11 must download again and then play that track.
        screen.onContextItemSelected(rowMenuItem(remote, 11));
        host.await("playing after the download", () -> audio.isPlaying());
        assertTrue(file.exists());
        assertEquals(uri, audio.getCurrentItem().uri);

        // With the server down, a row click still plays, using the cached file's path as the data
        // source instead of streaming.
        server.stop();
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.await("stopped", () -> audio.isStopped());
        row(remote).performClick();
        host.await("playing offline", () -> audio.isPlaying());
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadowOf(audio.player.mediaPlayer).getDataSource());
        assertFalse(audio.isStreaming());
    }

    @Test
    public void rowMenuRestartsPausesAndStopsThePlayingRow() throws Exception {
        row(1).performClick();
        host.await("playing", () -> audio.isPlaying());
        String key = adapter().getItem(1).uri;
        AudioCacheService cache = host.get(AudioCacheService.class);
        // Stored progress 7 and a seek to 5000 ms give the restart something to reset.
        cache.setProgress(key, 7);
        audio.seekTo(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.getCurrentPosition() >= 5000);
        // Selecting group 18 must move playback back below one second and zero the stored
        // progress.
        screen.onContextItemSelected(rowMenuItem(1, 18));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.getCurrentPosition() < 1000);
        assertEquals(0, cache.getCacheItem(key).progress);

        // Groups 16 and 17 pause and then stop the playing row.
        screen.onContextItemSelected(rowMenuItem(1, 16));
        host.await("paused", () -> audio.isPaused());
        screen.onContextItemSelected(rowMenuItem(1, 17));
        host.await("stopped", () -> audio.isStopped());
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        if (type == Audio375687.class) {
            assertNull(refresh); // a list without a feed has nothing to refresh
            return;
        }
        AudioItem before = adapter().getItem(1);
        screen.onOptionsItemSelected(refresh);
        // Refresh sends EXPAND to the Audio377552 manager and shows an action view on the item
        // while the expansion runs.
        assertEquals(P + "Audio377552.PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
        assertNotNull(refresh.getActionView());
        // The new list holds new item objects (compared by reference) with the same uris, and the
        // action view is gone once it arrives.
        host.await("the expanded list", () -> adapter().getItem(1) != before);
        assertEquals(before.uri, adapter().getItem(1).uri);
        assertNull(refresh.getActionView());
    }

    @Test
    public void recreationKeepsTheState() throws Exception {
        row(1).performClick();
        host.await("playing", () -> audio.isPlaying());
        click(R.id.indicator_repeat);
        Object list = adapter();
        // recreate builds a new activity, so the screen and adapter must be fetched again. The
        // track title, pause button and repeat icon must still match the service's state.
        controller.recreate();
        screen = controller.get();
        host.await("the list", () -> adapter() != null && adapter() != list && adapter().getItemCount() > 0);
        assertEquals(adapter().getItem(1).title, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertNotSame(list, adapter());
    }

    /** Opens a row's track info and waits for the info dialog. */
    private Dialog trackInfo(int position) throws InterruptedException {
        // Selecting group 6 starts the info fetch, and the info dialog follows.
        screen.onContextItemSelected(rowMenuItem(position, 6));
        return awaitInfo();
    }

    private Dialog awaitInfo() throws InterruptedException {
        // A progress dialog can be the latest dialog first, so the wait also requires the title
        // view of the info layout.
        host.await("the info dialog", () -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Closes the info dialog with its button, as the listener does. */
    private static void close(Dialog info) {
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as empty, so a missing tag compares equal to an empty string.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
        AudioItem item = adapter().getItem(0);
        // File descriptors are turned into asset@offset, so the tags registered for the asset's
        // own start offset are found when the screen opens that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource tags;
        try (AssetFileDescriptor file = app.getAssets().openFd(type.getSimpleName() + "/" + item.uri)) {
            tags = DataSource.toDataSource("asset@" + file.getStartOffset());
        }
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        Dialog info = trackInfo(0);
        assertEquals(item.title, text(info, R.id.title_text));
        assertEquals("Mivorio", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("2026", text(info, R.id.year_text));
        assertEquals(item.description, text(info, R.id.description_text));
        // An asset track has no stream status, so that field stays hidden.
        assertEquals("", text(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoShowsTheTagsOfARemoteTrack() throws Exception {
        AudioItem item = adapter().getItem(2);
        // A remote track's tags are keyed by its uri with an empty header map, as a retriever set
        // from a URL with headers would see them.
        DataSource tags = DataSource.toDataSource(item.uri, new java.util.HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Artist");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");

        Dialog info = trackInfo(2);
        assertEquals(item.title, text(info, R.id.title_text));
        assertEquals("Stand-in Artist", text(info, R.id.artist_text));
        // No album tag was given, so the album field stays hidden.
        assertEquals("", text(info, R.id.album_text));
        assertEquals("2025", text(info, R.id.year_text));
    }

    @Test
    public void liveStreamShowsItsStatus() throws Exception {
        // Holding a connection to /stream open makes the server count one listener while the
        // dialog fetches the status.
        java.net.HttpURLConnection listener = (java.net.HttpURLConnection) new java.net.URL(server.url("/stream")).openConnection();
        byte[] header = new byte[44];
        try (InputStream in = listener.getInputStream()) {
            new java.io.DataInputStream(in).readFully(header);
            // The four little-endian bytes at offset 28 of the 44-byte header are read as the byte
            // rate. The expected bitrate is byteRate × 8 / 1000, so 16000 bytes per second shows
            // as 128 kbps.
            int byteRate = java.nio.ByteBuffer.wrap(header, 28, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
            Dialog info = trackInfo(3);
            assertEquals("Live stream\n\n" + StandInServer.STREAM_NAME, text(info, R.id.title_text));
            assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMaximum listeners: "
                    + StandInServer.MAX_LISTENERS + "\nBitrate: " + byteRate * 8 / 1000 + " kbps", text(info, R.id.shoutcast_text));
        } finally {
            listener.disconnect();
        }
    }

    /** The fetch under way, or null. */
    private TrackInfoTask<?, ?> infoTask() {
        // Each screen class has its own infoTask field, so the cast follows the parameter.
        return screen instanceof Audio375687 ? ((Audio375687) screen).infoTask : ((Audio377552) screen).infoTask;
    }

    @Test
    public void aStreamWhosePageFailedIsNotFetchedAgain() throws Exception {
        server.stop();
        screen.onContextItemSelected(rowMenuItem(3, 6));
        // The task exists right after the menu selection, before any fetch result.
        assertNotNull(infoTask());
        Dialog info = awaitInfo();
        // With the server down, only the plain title shows and the status is hidden.
        assertEquals("Live stream", text(info, R.id.title_text));
        assertEquals("", text(info, R.id.shoutcast_text));

        server = StandInServer.start();
        close(info);
        // After the page failed once, no new task starts for this stream, even with the server
        // back.
        screen.onContextItemSelected(rowMenuItem(3, 6));
        assertNull(infoTask());
    }

    @Test
    public void cancellingTheProgressStopsTheFetch() throws Exception {
        CountDownLatch fetchesWait = new CountDownLatch(1);
        // Occupies AsyncTask's serial executor behind a latch, so the info fetch queued after it
        // cannot start before the progress is cancelled.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                fetchesWait.await();
            } catch (InterruptedException ignored) {
                // The queue goes on.
            }
        });
        screen.onContextItemSelected(rowMenuItem(3, 6));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Releasing the executor and then sleeping lets the cancelled fetch run on its background
        // thread. The host wait then flushes any result back to the main looper.
        fetchesWait.countDown();
        Thread.sleep(200);
        host.await("the looper", () -> true);
        // No info dialog replaced the cancelled progress dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void recreationRestoresTheInfoDialogAndItsScroll() throws Exception {
        // The small-screen qualifiers make the info content taller than its ScrollView, so it can
        // scroll to 40.
        ScrollView scroll = (ScrollView) trackInfo(3).findViewById(R.id.scrollview);
        scroll.scrollTo(0, 40);
        assertEquals(40, scroll.getScrollY());
        controller.recreate();
        screen = controller.get();
        // The system shows the managed dialog again; Robolectric's activity leaves that to the test.
        screen.showDialog(2);
        host.await("the restored dialog", () -> true);
        Dialog info = ShadowDialog.getLatestDialog();
        // The restored dialog has a new ScrollView, and its scroll position of 40 was carried
        // over.
        assertNotSame(scroll, info.findViewById(R.id.scrollview));
        assertEquals("Live stream\n\n" + StandInServer.STREAM_NAME, text(info, R.id.title_text));
        assertEquals(40, info.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void rowMenuSetsTheTrackAsEachKindOfSound() throws Exception {
        // Both permissions are granted so that no request dialog interrupts the flow.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Broadcasts replies = new Broadcasts(P + "SetRingtoneService.RINGTONE_SET", P + "SetRingtoneService.ERROR");
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Groups 1 to 3 map in order to ringtone, notification and alarm through types[group - 1].
        // Each round clears the replies and waits for the ringtone service to answer.
        for (int group = 1; group <= 3; group++) {
            replies.received.clear();
            screen.onContextItemSelected(rowMenuItem(0, group));
            host.await("the ringtone service", () -> !replies.received.isEmpty());
            assertEquals(Arrays.asList("RINGTONE_SET"), replies.actions());
            // The default sound for that type must point to a copy whose bytes equal the row's
            // asset.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]);
            try (InputStream copy = app.getContentResolver().openInputStream(sound);
                 InputStream asset = app.getAssets().open(type.getSimpleName() + "/" + adapter().getItem(0).uri)) {
                assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
            }
        }
    }

    @Test
    public void refusedPermissionsAndLiveStreamsSetNoSound() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS refused in app ops, selecting the item shows a permission request,
        // which is declined.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        screen.onContextItemSelected(rowMenuItem(0, 2));
        android.support.v7.app.AlertDialog request = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) request.findViewById(android.R.id.message)).getText().toString());
        request.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        screen.onContextItemSelected(rowMenuItem(0, 2));
        // Settings writes are now allowed, but the storage permission result comes back denied.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both granted, a live stream row is refused with a toast. None of the three attempts
        // set a notification sound.
        screen.onContextItemSelected(rowMenuItem(3, 2));
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        host.await("the services", () -> true);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void interstitialLoadsOnOneVisitAndShowsOnTheNextPausingTheAudio() throws Exception {
        // Playing first gives the ad audio to pause.
        row(0).performClick();
        host.await("playing", () -> audio.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Pausing and resuming the screen counts as the next visit, on which the loaded ad shows
        // and pauses the audio. A further second lets the ad close and the same track resume.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.await("the pause for the ad", () -> audio.isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.await("the audio back after the ad", () -> audio.isPlaying());
        assertEquals(adapter().getItem(0).title, audio.getNowPlayingText());
    }
}
