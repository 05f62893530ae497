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
}
