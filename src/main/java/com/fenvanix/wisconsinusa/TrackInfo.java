package com.fenvanix.wisconsinusa;

/**
 * The embedded tags (ID3 or similar) of a track that is not a live stream, as read by
 * AssetInfoTask and StreamInfoTask. The tasks never deliver an instance without any tag; they
 * deliver null instead. A tag that the file does not have is an empty string, never null.
 */
public class TrackInfo {

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";

    /** Files carry no description tag; callers fall back to the item's own description. */
    public String description = "";

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
