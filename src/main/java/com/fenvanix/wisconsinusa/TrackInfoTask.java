package com.fenvanix.wisconsinusa;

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
}
