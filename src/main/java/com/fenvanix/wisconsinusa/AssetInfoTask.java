package com.fenvanix.wisconsinusa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded tags (title, artist, album, year, genre) of a bundled asset. It is executed
 * with the descriptor from {@code getAssets().openFd(folder + "/" + uri)} and closes it when done.
 *
 * <p>The callback is called once, from onPostExecute on the UI thread, with the tags or with null
 * when the asset has no tags or cannot be read. After {@code cancel(true)} it is not called.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns a TrackInfo, or null when there is nothing to show.
     */
    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params.length > 0 ? params[0] : null;
        if (afd == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Assets are stored inside the APK, so the data source is a slice of its file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException/RuntimeException for unreadable data.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
            try {
                afd.close();
            } catch (IOException ignored) {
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

    /** Missing tags become empty strings; no tag at all gives null. */
    private static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        boolean any = false;
        String value;
        if ((value = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE)) != null) {
            info.title = value;
            any = true;
        }
        if ((value = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST)) != null) {
            info.artist = value;
            any = true;
        }
        if ((value = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM)) != null) {
            info.album = value;
            any = true;
        }
        if ((value = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR)) != null) {
            info.year = value;
            any = true;
        }
        if ((value = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE)) != null) {
            info.genre = value;
            any = true;
        }
        return any ? info : null;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        if (value == null) {
            return null;
        }
        value = value.trim();
        return value.isEmpty() ? null : value;
    }
}
