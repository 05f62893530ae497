package com.fenvanix.wisconsinusa;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Items are made by Playlist.PlaylistExpander and Playlist.PlaylistLoader;
 * they are Parcelable so a screen can keep the item whose info it is fetching across a restart.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track's uri names. The playlist's track-type strings are the lower-case names.
     */
    public enum TrackType {
        /** A live radio stream: never cached, and its info is the server's listener stats */
        STREAM,
        /** A recorded file at a web or file uri */
        FILE,
        /** A file bundled in the app's assets, relative to the playlist folder */
        ASSET,
        /** An M3U playlist file that lists the streams to play */
        M3U,
        /** A PLS playlist file that lists the streams to play */
        PLS;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * True for a playlist file that expansion replaces by the entries it lists.
         */
        public boolean isPlaylistFile() {
            return this == M3U || this == PLS;
        }

        /**
         * The type named by a track-type string. An empty or unknown name is taken from the file's
         * extension (".m3u", ".pls"), and is otherwise a live stream.
         */
        public static TrackType of(String name, String file) {
            if (name != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim()))
                        return type;
                }
            }
            String path = file != null ? file.toLowerCase(Locale.US) : "";
            int query = path.indexOf('?');
            if (query >= 0)
                path = path.substring(0, query);
            if (path.endsWith(".m3u") || path.endsWith(".m3u8"))
                return M3U;
            if (path.endsWith(".pls"))
                return PLS;
            return STREAM;
        }
    }

    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    /** The track's source uri, also its cache key; for an asset, its path in the playlist folder */
    public String uri;
    public TrackType type = TrackType.STREAM;

    private static final AudioItem EMPTY = new AudioItem();

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A placeholder that is the same as no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True for a recorded file on the web, which the audio cache can download.
     */
    public boolean isDownloadable() {
        return type == TrackType.FILE && hasShareableUri();
    }

    /**
     * True when the uri is a web address worth adding to a shared text.
     */
    public boolean hasShareableUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Same track: same uri and title. The empty placeholder matches no track.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY
                && equal(uri, other.uri) && equal(title, other.title);
    }

    /**
     * Null-safe isSameAs; two nulls are the same.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null)
            return a == b;
        return a.isSameAs(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        uri = in.readString();
        type = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
