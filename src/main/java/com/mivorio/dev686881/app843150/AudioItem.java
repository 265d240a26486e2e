package com.mivorio.dev686881.app843150;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a file in the playlist's asset folder, a remote file, a live stream,
 * or a podcast feed that the playlist managers expand into its episodes.
 */
final class AudioItem implements Parcelable {
    enum Type {
        ASSET, REMOTE, STREAM, FEED;

        boolean isLiveStream() {
            return this == STREAM;
        }

        /** Reads a track type from the playlist arrays ("asset", "remote", "stream", "feed"). */
        static Type parse(String name) {
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem(Type.ASSET, "", "", "");

    final Type type;
    final String uri;
    final String title;
    final String description;
    String artist;
    String album;
    String year;

    AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    boolean isRemote() {
        return type == Type.REMOTE || type == Type.STREAM;
    }

    /** Only remote files can be downloaded to the cache. */
    boolean isCacheable() {
        return type == Type.REMOTE;
    }

    boolean isSameItem(AudioItem other) {
        return areEqual(this, other);
    }

    static boolean areEqual(AudioItem a, AudioItem b) {
        return a == b || (a != null && b != null && a.type == b.type
                && TextUtils.equals(a.uri, b.uri) && TextUtils.equals(a.title, b.title));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
