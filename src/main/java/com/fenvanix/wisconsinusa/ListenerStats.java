package com.fenvanix.wisconsinusa;

import java.util.Locale;

/**
 * Listener and server stats of a live stream, as published by a SHOUTcast v1 server in its
 * "7.html" status page. The page body is one CSV line:
 * {@code current,status,peak,max,unique,bitrate,songtitle}.
 *
 * <p>The track info dialog shows the song title under the item's title when it is not empty, and
 * the other fields as the "shoutcast" lines (online/offline, current and unique listeners, peak,
 * max, bitrate).
 */
public class ListenerStats {

    /** Shared "no stats" instance; callers compare against it with ==. */
    private static final ListenerStats EMPTY = new ListenerStats();

    /** Listeners connected now. */
    public int currentListeners;
    /** Non-zero when the source is connected and the stream is up. */
    public int streamStatus;
    /** Most listeners connected at once since the server started. */
    public int peakListeners;
    /** Listener limit of the server. */
    public int maxListeners;
    /** Distinct listener addresses. */
    public int uniqueListeners;
    /** Stream bitrate in kbit/s. */
    public int bitrate;

    private String songTitle = "";

    /**
     * The title the server is currently streaming; an empty string when there is none, never
     * null, because callers call length() on it without a check.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The shared instance that stands for "no stats". It is shown straight away for a stream
     * whose 7.html failed before, so that the dialog does not wait for it again.
     */
    public static ListenerStats empty() {
        return EMPTY;
    }

    /**
     * Parses a 7.html page. The text between {@code <body>} and {@code </body>} (or the whole
     * page if it has no body tag) is stripped of any other tags and split on commas into at most
     * 7 fields, because the song title, which comes last, may itself contain commas.
     *
     * @return the stats, or null when the page is null, has fewer than 7 fields, or one of the
     * first six fields is not an integer.
     */
    static ListenerStats parse(String html) {
        if (html == null) {
            return null;
        }
        String text = html;
        String lower = html.toLowerCase(Locale.US);
        int bodyTag = lower.indexOf("<body");
        if (bodyTag >= 0) {
            int bodyStart = lower.indexOf('>', bodyTag);
            if (bodyStart < 0) {
                return null;
            }
            int bodyEnd = lower.indexOf("</body", bodyStart);
            text = html.substring(bodyStart + 1, bodyEnd >= 0 ? bodyEnd : html.length());
        }
        text = text.replaceAll("<[^>]*>", "").trim();

        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ListenerStats stats = new ListenerStats();
        try {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.streamStatus = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        stats.songTitle = unescape(fields[6].trim());
        return stats;
    }

    /** Decodes the few HTML entities a server may use in the song title. &amp;amp; goes last. */
    private static String unescape(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }
}
