package com.fenvanix.wisconsinusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists asynchronously.
 */
public class Radio111258_PlaylistManager extends IntentService {

    /** Prefix of the actions and broadcasts handled by this service. */
    private static final String ACTION_PREFIX = "com.fenvanix.wisconsinusa.Radio111258.PlaylistManager.";

    /** Name of the preferences holding the playlist status. */
    private static final String PREFS_NAME = "com.fenvanix.wisconsinusa.Radio111258.PlaylistManager";

    private static final String ACTION_LOAD = "com.fenvanix.wisconsinusa.Radio111258.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.fenvanix.wisconsinusa.Radio111258.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.fenvanix.wisconsinusa.Radio111258.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.fenvanix.wisconsinusa.Radio111258.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.fenvanix.wisconsinusa.Radio111258.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenvanix.wisconsinusa.Radio111258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.fenvanix.wisconsinusa.Radio111258.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.fenvanix.wisconsinusa.Radio111258.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.fenvanix.wisconsinusa.Radio111258.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Default maximum age of a loaded playlist. */
    private static final long DAY_IN_MILLISECONDS = 86400000L;

    /** Current status of the playlist */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The current playlist. */
    private static Playlist currentPlaylist;

    /** Used for loading playlists asynchronously. */
    private volatile Playlist.PlaylistLoader loader;

    /** Used for expanding playlists asynchronously. */
    private volatile Playlist.PlaylistExpander expander;

    /** Has loading/expansion been cancelled? */
    private volatile boolean cancelled;

    /** Used to deliver local broadcasts to listeners. */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an {@code Intent} to load the playlist with the given filename.
     *
     * @param c Context for accessing resources
     * @param filename name of the file from which to load this playlist
     * @return Intent that starts this service to load the playlist
     */
    static Intent createLoadIntent(Context c, String filename) {

        // Explicit component intent, so only this service receives it.
        Intent i = new Intent(ACTION_LOAD, null, c, Radio111258_PlaylistManager.class);

        // Store the filename in the intent so it is available when loading
        i.putExtra(EXTRA_FILENAME, filename);

        // A maximum age of zero disables the age check.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;

    }

    /**
     * Loads the playlist from local storage.
     *
     * @param fname filename of the playlist
     * @param maxAgeMilliseconds acceptable age of the playlist in milliseconds
     * @return playlist loaded or null if either it couldn't be loaded or was
     *      too old
     */
    private Playlist loadPlaylist(final String fname, final long maxAgeMilliseconds) {

        // Kept in a field so onStartCommand and onDestroy, on the main thread, can cancel it while
        // it runs on the worker thread.
        loader = new Playlist.PlaylistLoader();

        if (loader == null)
            return null;

        Playlist p = null;

        try {

            // The current time is compared with the time of the last save
            // to determine whether the playlist is out of date; see below
            final long now = System.currentTimeMillis();

            // The loader reads and parses its input file
            loader.load(this, fname);

            // Was loading cancelled or aborted?
            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed())
                return p;

            // Parsing the file was not cancelled; now that we have a valid
            // playlist, see if it hasn't expired
            final long playlistAge = now - loader.timestamp;

            // A zero or negative max age skips the check. Example: with a max of 86400000 (one
            // day) and a save 25 hours ago, the age is 90000000, so the playlist is STALE. A
            // negative age (saved "in the future") is also STALE.
            if (maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Ok, now we have a valid playlist that hasn't expired
            p = loader.getPlaylist(this);

            // FRESH is persisted before AudioService is told about the playlist.
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(p);

        } catch (final FileNotFoundException fnfe) {

            // p stays null, so the caller broadcasts PLAYLIST_NOT_LOADED carrying NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (final IOException ioe) {

            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);

        }

        // Null after a cancel leaves the status at LOADING, an abort sets ERROR_LOADING; the
        // caller checks the cancellation flags itself.
        return p;

    }

    /**
     * Convenience method to read playlist status from preferences.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        // Read status from preferences
        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        // Reads the value setStatus writes under "STATUS". valueOf throws if the stored name is no
        // longer a PlaylistStatus constant, so renaming constants breaks reading old values.
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                final String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                s = PlaylistStatus.valueOf(name);
            }
        }

        return s;

    }

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set the playlist currently in use.
     *
     * @param p the playlist to use
     */
    static void setCurrentPlaylist(final Playlist p) {
        // Static, so it outlives each service instance between intents.
        currentPlaylist = p;
    }

    /**
     * Saves the given playlist to the given file.
     */
    private void savePlaylist(final Playlist p, final String fname) {

        // Playlist and its file name are required
        if (p == null || fname == null  || "".equals(fname)) {

            // Set before broadcasting, because broadcastError sends the current status.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fname, null);

            return;

        }

        // While SAVING, onDestroy does not cancel the loader, so a save is not cut short.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any earlier loader in the field, so an earlier load can no longer be cancelled
        // through it.
        loader = new Playlist.PlaylistLoader(p);

        if (loader == null)
            return;

        try {

            loader.save(this, fname);

            setStatus(PlaylistStatus.SAVED);

            // Notify listeners that the playlist was saved

            final Intent intent = new Intent();
            intent.setAction(Radio111258_PlaylistManager.ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fname);

            broadcastManager.sendBroadcast(intent);

        } catch (final IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fname, null);
        }

    }

    /**
     * Sets the current status and saves it to preferences.
     */
    private void setStatus(final PlaylistStatus status) {

        // The persisted copy lets the static is* queries report progress to other components
        // without a running instance.
        this.status = status;

        // Persist the status
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                // commit() writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                e.commit();
            }
        }

    }

    /**
     * Sends a broadcast indicating that an error occurred.
     */
    private void broadcastError(final String fname, final String playlistID) {

        // Notify listeners of the error and the current status.
        final Intent intent = new Intent();
        intent.setAction(Radio111258_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, so callers set the status before broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());

        // Filename and/or playlist ID are optional
        if (fname != null)
            intent.putExtra(EXTRA_FILENAME, fname);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Whether the stored status says a playlist is being expanded.
     */
    static boolean isExpanding(final ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist currently in use.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Whether the stored status says a playlist is being loaded or expanded.
     */
    static boolean isLoading(final ContextWrapper c) {

        final PlaylistStatus status = readStatus(c);

        // EXPANDING counts as both loading and saving (see isSaving).
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;

    }

    /**
     * Whether the stored status says a playlist is being saved or expanded.
     */
    static boolean isSaving(final ContextWrapper c) {

        final PlaylistStatus status = readStatus(c);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;

    }

    /**
     * Required
     */
    public Radio111258_PlaylistManager() {
        // Names the worker thread on which onHandleIntent runs.
        super("Radio111258_PlaylistManager");
    }

    /**
     * Set up the broadcast manager.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        // Local broadcasts are used to deliver messages to listeners in this app.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    /**
     * If loading or expansion are under way when this service terminates,
     * ensure that they are cancelled.
     */
    @Override
    public void onDestroy() {

        // If we're not saving...
        if (status != PlaylistStatus.SAVING) {

            // In case the service is stopping while a playlist is being loaded,
            // cancel any loading under way
            if (loader != null) {
                // Only a running or pending loader is marked cancelled; a finished one is left as
                // is.
                if (loader.isRunning() || loader.isPending())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

        }

        // Cancel any expansion under way
        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        // Called last, after cancellation has been signalled to the loader and expander.
        super.onDestroy();

    }

    /**
     * Cancels any loading or expansion under way when the cancel action
     * arrives, then stops the service.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // Terminate a loading/expansion operation when the service
        // is told (via the cancel action) to stop.
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // while onHandleIntent is busy with an earlier intent. The cancel intent itself still
            // reaches onHandleIntent, which ignores it.
            if (ACTION_CANCEL.equals(action)) {
                // Stays true for the life of this instance, so later loads and expansions on it
                // report cancellation.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Without a start id this stops the service even if other intents are queued;
                // onDestroy then cancels any remaining work.
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * Queue actions for this service to avoid conflicts between loading, expanding and
     * then saving.
     *
     * @param intent contains the action for this service to take, plus other parameters as needed
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent == null)
            return;

        final String action = intent.getAction();
        Playlist p;

        if (ACTION_LOAD.equals(action)) {

            // Loading a playlist from its file
            setStatus(PlaylistStatus.LOADING);

            // The filename identifies the playlist
            final String fname = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the age limit is one day; createLoadIntent always passes 0, which
            // disables it.
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECONDS);

            // A missing or empty filename is reported as ERROR_LOADING.
            if (fname != null && !"".equals(fname)) {

                // First look for the playlist in local storage
                p = loadPlaylist(fname, maxAgeMilliseconds);

            } else {

                // Filename wasn't passed as an extra, so we're cooked
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fname, null);

                return;

            }

            // Report cancellation if loading or expansion was cancelled
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                // A cancelled load is reported through the error broadcast with CANCELLED_LOADING,
                // not as PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fname, null);

                return;

            }

            // Loading was successful
            if (p != null) {
                // Notify the listeners that the playlist has been loaded.
                if (p != null) {
                    final Intent notify = new Intent();
                    notify.setAction(Radio111258_PlaylistManager.ACTION_PLAYLIST_LOADED);
                    notify.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced only after a successful, uncancelled load.
                    currentPlaylist = p;
                    notify.putExtra(EXTRA_FILENAME, fname);
                    notify.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(notify);
                }
                return;
            }

            // Loading failed; notify the listeners that the playlist has not been loaded.
            final Intent notify = new Intent();
            notify.setAction(Radio111258_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
            notify.addCategory(Intent.CATEGORY_DEFAULT);
            // Tells listeners why: STALE, NOT_FOUND or ERROR_LOADING, also if the loader
            // stopped without an exception.
            notify.putExtra(EXTRA_STATUS, status.name());
            notify.putExtra(EXTRA_FILENAME, fname);

            broadcastManager.sendBroadcast(notify);

            return;

        } else if (ACTION_EXPAND.equals(action)) {

            // Expanding a playlist comes from the information already in memory
            setStatus(PlaylistStatus.EXPANDING);
            // Local copy, so a concurrent setCurrentPlaylist cannot change which playlist is
            // expanded.
            final Playlist current = currentPlaylist;

            // Nothing to expand
            if (current == null) {

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

                return;

            }

            final String pl_id = current.id;

            // Get resources from the intent
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            // All four ids must be passed; a missing one reads as 0, which is not a valid resource
            // id.
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fname = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving. A null one does not, and the later save then
            // fails with ERROR_SAVING.
            final boolean savePlaylistAfterExpanding = !"".equals(fname)
                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Expand the playlist unless the operation was cancelled
            if (cancelled) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);

                return;

            } else {

                p = expandPlaylist(current, filesResId, titlesResId, descriptionsResId, trackTypesResId);

            }

            // Report the result unless the expansion was cancelled
            if (expander == null || !expander.isCancelled()) {

                if (p != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the playlist as it was before expansion;
                    // currentPlaylist is replaced afterwards.
                    AudioService.onPlaylistExpanded(current);

                    // Notify the listeners that the playlist has been expanded.
                    if (p != null) {
                        final Intent notify = new Intent();
                        notify.setAction(Radio111258_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                        notify.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        notify.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(notify);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pl_id);

                    return;

                }

            } else {

                // A cancelled expansion is never saved.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, pl_id);

                return;

            }

            // If the playlist should now be saved, do it immediately
            if (savePlaylistAfterExpanding) {

                // Reached only after a successful, uncancelled expansion. The status moves from
                // EXPANDED to SAVING to SAVED, or to ERROR_SAVING.
                savePlaylist(p, fname);

            }

            return;

        } else if (ACTION_SAVE.equals(action)) {

            // Save the playlist to disk
            final String fname = intent.getStringExtra(EXTRA_FILENAME);

            // savePlaylist sets SAVING again; if there is no current playlist, it sets
            // ERROR_SAVING instead.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(currentPlaylist, fname);

            return;

        } else if (ACTION_CANCEL.equals(action)) {

            // Cancellation was already handled in onStartCommand.
            return;

        }

    }

    /**
     * Expands the given playlist with the metadata held in the given
     * string array resources.
     *
     * @param p the playlist to expand
     * @param filesResId resource id of the files array
     * @param titlesResId resource id of the titles array
     * @param descriptionsResId resource id of the descriptions array
     * @param trackTypesResId resource id of the track types array
     * @return the expanded version of the playlist
     */
    protected Playlist expandPlaylist(final Playlist p, final int filesResId, final int titlesResId,
            final int descriptionsResId, final int trackTypesResId) {

        Playlist expanded = null;

        final Resources r = getResources();

        if (r == null)
            return null;

        // Kept in a field so onStartCommand and onDestroy can cancel it.
        expander = new Playlist.PlaylistExpander(p.id, p.name);

        if (expander != null) {

            final String[] files = r.getStringArray(filesResId);
            final String[] titles = r.getStringArray(titlesResId);
            final String[] descriptions = r.getStringArray(descriptionsResId);
            final String[] trackTypes = r.getStringArray(trackTypesResId);

            // Copy the playlist's attributes to the expander
            final Playlist.PlaylistExpander ex = expander;
            // The constructor takes only the id and title, so the other attributes are copied
            // here.
            ex.description = p.description;
            ex.author = p.author;
            ex.imageUrl = p.imageUrl;
            ex.category = p.category;

            // Add the metadata from the resource arrays and expand
            expanded = ex.expand(files, titles, descriptions, trackTypes).build();

        }

        // Null when resources are unavailable.
        return expanded;

    }

}
