package com.mivorio.dev686881.app843150;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current index and its shuffle and repeat modes. A screen
 * builds it from its track arrays with a {@link Builder}; a playlist manager expands one that holds
 * podcast feeds with a {@link PlaylistExpander} and saves and loads it with a
 * {@link PlaylistLoader}.
 */
final class Playlist {
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the listener asked for the next track; AUTOMATIC: the current one ended. */
    enum AdvanceType { MANUAL, AUTOMATIC }

    enum UpdateMode { AUTOMATIC }

    /** The class name of the screen that owns the list; lists with the same id match. */
    String id;
    /** Folder in the assets that holds the list's asset tracks. */
    String folder;
    UpdateMode updateMode = UpdateMode.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.State playerState = AudioService.State.Stopped;
    String creator;
    String info;
    String annotation;
    String image;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** True when the track arrays hold a podcast feed, which a playlist manager must expand. */
    static boolean isExpandable(Context context, int typesArray, int filesArray) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArray);
        String[] files = resources.getStringArray(filesArray);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The key under which the audio cache keeps the track. */
    String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same logical list: the one owned by the same screen. */
    boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same list, with the same tracks in the same order at the same current index. */
    boolean isIdentical(Object other) {
        return other == this || (other instanceof Playlist && matches((Playlist) other)
                && hasSameOrder((Playlist) other) && currentIndex == ((Playlist) other).currentIndex);
    }

    boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areEqual(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** Moves to the previous track; from the first one to the last only when repeating all. */
    void previous() {
        if (!items.isEmpty()) {
            currentIndex = currentIndex > 0 ? currentIndex - 1
                    : (repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0);
        }
    }

    /**
     * Moves to the track to play next. When a track ends, repeating one track stays on it, and
     * the end of the list wraps to the start only when repeating all.
     *
     * @return false when there is no next track.
     */
    boolean next(AdvanceType advance) {
        if (items.isEmpty()) {
            return false;
        }
        if (advance == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (advance == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
            return false;
        }
        currentIndex = 0;
        return true;
    }

    /** Builds a screen's list from its track arrays. */
    static final class Builder {
        /** "folder/name": the folder part is the list's asset folder. */
        String name;
        String id;
        UpdateMode updateMode = UpdateMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        Builder(Context context) {
        }

        Builder addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            addAll(items, resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.folder = name != null && name.contains("/") ? name.substring(0, name.lastIndexOf('/')) : "";
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    private static void addAll(List<AudioItem> items, String[] files, String[] titles, String[] descriptions, String[] types) {
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(AudioItem.Type.parse(types[i]), files[i], titles[i], descriptions[i]));
        }
    }

    /** Shared by the loader and the expander: a job's state, set to CANCELLED from another thread. */
    abstract static class Job {
        volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == PlaylistLoader.LoaderState.FAILED;
        }

        /** Moves on to the given state unless the job was cancelled. */
        void advance(PlaylistLoader.LoaderState next) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = next;
            }
        }
    }

    /** Saves a playlist to a private JSON file with the time it was saved, and loads it back. */
    static final class PlaylistLoader extends Job {
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** When the loaded file was saved, in milliseconds. */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** @throws java.io.FileNotFoundException when there is no such file. */
        void load(Context context, String filename) throws IOException {
            advance(LoaderState.RUNNING);
            if (isCancelled()) {
                return;
            }
            try (InputStream in = context.openFileInput(filename)) {
                JSONObject json = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
                timestamp = json.getLong("saved");
                playlist = fromJson(json.getJSONObject("playlist"));
                advance(LoaderState.DONE);
            } catch (JSONException | IOException e) {
                advance(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        void save(Context context, String filename) throws IOException {
            advance(LoaderState.RUNNING);
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("saved", timestamp).put("playlist", toJson(playlist));
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                advance(LoaderState.DONE);
            } catch (JSONException | IOException e) {
                advance(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        Playlist toPlaylist(Context context) {
            return playlist;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri)
                        .put("title", item.title).put("description", item.description)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            return new JSONObject().put("id", playlist.id).put("folder", playlist.folder)
                    .put("updateMode", playlist.updateMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                    .put("creator", playlist.creator).put("info", playlist.info)
                    .put("annotation", playlist.annotation).put("image", playlist.image).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(AudioItem.Type.valueOf(o.getString("type")), o.getString("uri"),
                        o.optString("title", null), o.optString("description", null));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = json.optString("id", null);
            playlist.folder = json.optString("folder", "");
            playlist.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            playlist.creator = json.optString("creator", null);
            playlist.info = json.optString("info", null);
            playlist.annotation = json.optString("annotation", null);
            playlist.image = json.optString("image", null);
            return playlist;
        }
    }

    /**
     * Builds a list from track arrays, fetching each podcast feed and adding its episodes (the
     * enclosures of its items) in its place. It can be cancelled between tracks.
     */
    static final class PlaylistExpander extends Job {
        private final String id;
        private final String folder;
        String creator;
        String info;
        String annotation;
        String image;
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            advance(PlaylistLoader.LoaderState.RUNNING);
            for (int i = 0; i < files.length && isRunning(); i++) {
                AudioItem.Type type = AudioItem.Type.parse(types[i]);
                if (type != AudioItem.Type.FEED) {
                    items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                    continue;
                }
                try {
                    addEpisodes(files[i]);
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                    advance(PlaylistLoader.LoaderState.FAILED);
                }
            }
            if (isRunning()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        /** @return the list, or null when expanding failed or was cancelled. */
        Playlist build() {
            if (state != PlaylistLoader.LoaderState.DONE) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.folder = folder;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            return playlist;
        }

        private void addEpisodes(String feedUri) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUri).openConnection();
            try {
                if (connection.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + connection.getResponseCode() + ": " + feedUri);
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                String channelTitle = null;
                String title = null;
                String description = null;
                String enclosure = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            inItem = true;
                            title = description = enclosure = null;
                        } else if ("enclosure".equals(tag) && inItem) {
                            enclosure = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(tag)) {
                            String text = parser.nextText();
                            if (inItem) {
                                title = text;
                            } else if (channelTitle == null) {
                                channelTitle = text;
                            }
                        } else if ("description".equals(tag) && inItem) {
                            description = parser.nextText();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        if (enclosure != null) {
                            AudioItem item = new AudioItem(AudioItem.Type.REMOTE, enclosure, title, description);
                            item.album = channelTitle;
                            items.add(item);
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
