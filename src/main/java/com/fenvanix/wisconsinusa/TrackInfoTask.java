package com.fenvanix.wisconsinusa;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common base of the tasks that fetch what the track info dialog shows: listener stats of a live
 * stream (MetadataFetchTask) or the embedded tags of a bundled asset (AssetInfoTask) or of a
 * remote or local file (StreamInfoTask).
 *
 * <p>The screens keep the pending task in a field of the raw type {@code TrackInfoTask}, start it
 * with {@code execute(...)} and stop it with {@code cancel(true)} when the "getting track info"
 * progress dialog is cancelled or the screen is destroyed. The result is typed {@code Object} so
 * that every subclass can hand its own result (or an error code) from doInBackground to
 * onPostExecute. Subclasses report to their callback only from onPostExecute, on the UI thread;
 * after {@code cancel(true)} AsyncTask runs onCancelled instead, so a cancelled task reports
 * nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /**
     * ID3 text clean-up: tags that cannot hold a dash often carry "--" instead. Each "--" (with
     * any spaces around it) becomes the separator " - ", e.g. "Artist--Title" gives
     * "Artist - Title". Null stays null.
     */
    static String fixDashDash(String s) {
        return s == null ? null : s.replaceAll("\\s*--\\s*", " - ");
    }

    /**
     * ID3 text clean-up: backticks, acute accents and typographic single quotes used as
     * apostrophes become the plain apostrophe, e.g. "Rock `n\u2019 Roll" gives "Rock 'n' Roll".
     * Null stays null.
     */
    static String fixTicks(String s) {
        return s == null ? null : s.replaceAll("[`\u00B4\u2018\u2019]", "'");
    }

    /** Missing tags become empty strings; no tag at all gives null. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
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
