package com.fenvanix.wisconsinusa;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the embedded tags (title, artist, album, year, genre) of a track that is neither a live
 * stream nor a bundled asset. It is executed with the item's URL: an http(s) URL is read over the
 * network, anything else is taken as a local file path ({@code file://} URLs included).
 *
 * <p>The callback is called once, from onPostExecute on the UI thread, with the tags or with null
 * when the track has no tags or cannot be opened. After {@code cancel(true)} it is not called.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0 Mobile Safari/537.36";

    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns a TrackInfo, or null when there is nothing to show.
     */
    @Override
    protected Object doInBackground(String... params) {
        String source = params.length > 0 ? params[0] : null;
        if (source == null || source.isEmpty()) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String lower = source.toLowerCase(Locale.US);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-Agent", USER_AGENT);
                retriever.setDataSource(source, headers);
            } else if (lower.startsWith("file://")) {
                retriever.setDataSource(Uri.parse(source).getPath());
            } else {
                retriever.setDataSource(source);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException/RuntimeException for a missing file,
            // an unreachable host or unreadable data.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (callback == null || isCancelled()) {
            return;
        }
        callback.onTrackInfo(result instanceof TrackInfo ? (TrackInfo) result : null);
    }
}
