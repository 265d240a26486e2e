/*
 * Exercises Playlist directly: stepping through tracks under each repeat mode, shuffling,
 * comparing lists, and telling expandable track sets apart. It also covers the failure paths of
 * the expander and the loader. Lists come from the Audio375687 arrays, whose four tracks end with
 * a live stream.
 */
package com.mivorio.dev686881.app843150;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a separate list with equal content, which the comparison test relies on.
     */
    private Playlist trackList() {
        Playlist.Builder builder = new Playlist.Builder(context).addTracks(context, R.array.Audio375687_track_files,
                R.array.Audio375687_track_titles, R.array.Audio375687_track_descriptions, R.array.Audio375687_track_types);
        builder.name = "Audio375687/playlist";
        builder.id = "Audio375687";
        return builder.build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist list = trackList();
        assertEquals(4, list.size());
        assertEquals("Audio375687", list.folder);
        list.setCurrentIndex(3);
        // In the default mode, an automatic advance stops at the last track and a manual one wraps
        // to the first. previous does not go below 0.
        assertFalse(list.next(Playlist.AdvanceType.AUTOMATIC));
        assertTrue(list.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(0, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats on an automatic advance (the index stays 0), but a manual next still
        // moves on to 1.
        assertTrue(list.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceType.MANUAL));
        assertEquals(1, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(3);
        // ALL_TRACKS wraps both ways: automatic next goes from 3 to 0, and previous goes from 0
        // back to 3.
        assertTrue(list.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(3, list.getCurrentIndex());
        assertTrue(list.getCurrentItem().type.isLiveStream());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndListsCompare() {
        Playlist list = trackList();
        Playlist copy = trackList();
        list.setCurrentIndex(2);
        AudioItem current = list.getCurrentItem();
        // A shuffle can give back the same order, so up to 20 tries are made before asserting a
        // change.
        for (int i = 0; i < 20 && list.hasSameOrder(copy); i++) {
            list.shuffle();
        }
        assertFalse(list.hasSameOrder(copy));
        // The current track stays the same object, and the index follows it to its new position.
        assertSame(current, list.getCurrentItem());
        assertEquals(list.getCurrentIndex(), list.indexOfUri(current.uri));
        // matches ignores order and isIdentical does not. A null list never matches.
        assertTrue(list.matches(copy));
        assertFalse(list.isIdentical(copy));
        assertFalse(list.matches(null));
        Playlist other = trackList();
        copy.setCurrentIndex(2);
        // hasSameOrder ignores the current index, while isIdentical also needs the indexes to be
        // equal.
        assertTrue(copy.hasSameOrder(other));
        assertFalse(copy.isIdentical(other));
        other.setCurrentIndex(2);
        assertTrue(copy.isIdentical(other));
    }

    @Test
    public void onlyListsWithAFeedAreExpandable() {
        assertFalse(Playlist.isExpandable(context, R.array.Audio375687_track_types, R.array.Audio375687_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio377552_track_types, R.array.Audio377552_track_files));
    }

    @Test
    public void failedOrCancelledJobsGiveNoList() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "folder");
        // The feed fetch fails, so build returns null and the expander is marked failed.
        assertNull(expander.expand(new String[]{"http://localhost:9/feed.xml"}, new String[]{"t"}, new String[]{"d"},
                new String[]{"feed"}).build());
        assertTrue(expander.isFailed());

        expander = new Playlist.PlaylistExpander("id", "folder");
        // Cancelling before expand makes build return null, even for a plain asset track.
        expander.cancel();
        assertNull(expander.expand(new String[]{"a.wav"}, new String[]{"t"}, new String[]{"d"}, new String[]{"asset"}).build());

        // A file that is not JSON makes load throw IOException and marks the loader failed.
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes());
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "bad.json");
            fail();
        } catch (IOException expected) {
            assertTrue(loader.isFailed());
        }
    }
}
