package com.mivorio.dev686881.app843150;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/** Both screens, launched with their services as the system joins them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    private static final String P = "com.mivorio.dev686881.app843150.";

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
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
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new ServiceHost(app);
        host.bindScreenServices();
        audio = host.get(AudioService.class);
        launch();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.destroyAll();
        server.stop();
    }

    private void launch() throws InterruptedException {
        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        host.await("the list", () -> adapter() != null && adapter().getItemCount() > 0);
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws InterruptedException {
        screen.findViewById(id).performClick();
        host.await("the service", () -> true);
    }

    /** Opens a row's context menu and returns its item of the given group. */
    private MenuItem rowMenuItem(int position, int group) {
        row(position).performLongClick();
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
        Intent play = shadowOf(app).peekNextStartedService();
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        host.await("playing", () -> audio.isPlaying());
        assertEquals(adapter().getItem(1).title, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.next);
        assertEquals(adapter().getItem(2).title, text(R.id.track_title));
        click(R.id.prev);
        assertEquals(adapter().getItem(1).title, audio.getNowPlayingText());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.await("stopped", () -> audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChangeTheIndicatorAndThePreferences() throws Exception {
        android.content.SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Mivorio Audio", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        int remote = adapter().getItemCount() - (type == Audio375687.class ? 2 : 1);
        AudioItem item = adapter().getItem(remote);
        screen.onContextItemSelected(rowMenuItem(remote, 4));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String album = item.album != null ? " (" + item.album + ")" : "";
        assertEquals("Listening to " + item.title + album + " " + item.uri, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowMenuDownloadsTheTrackThroughTheCache() throws Exception {
        int remote = adapter().getItemCount() - (type == Audio375687.class ? 2 : 1);
        String uri = adapter().getItem(remote).uri;
        screen.onContextItemSelected(rowMenuItem(remote, 12));
        AudioCacheService cache = host.get(AudioCacheService.class);
        host.await("the download", () -> cache.isInCache(uri));
        assertTrue(new java.io.File(cache.getFilePath(uri)).exists());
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
        assertEquals(P + "Audio377552.PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
        assertNotNull(refresh.getActionView());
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
        controller.recreate();
        screen = controller.get();
        host.await("the list", () -> adapter() != null && adapter() != list && adapter().getItemCount() > 0);
        assertEquals(adapter().getItem(1).title, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertNotSame(list, adapter());
    }
}
