/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers start it with ACTION_* intents whose
 * EXTRA_* values carry the file name, age limit, resource array ids or save flag, and
 * onHandleIntent dispatches on the action to loadPlaylist, the inline expand code or savePlaylist.
 * Each stage is recorded by setStatus in a volatile field and in shared preferences, so the static
 * getters can poll it from other components. The static currentPlaylist links the actions: a
 * successful LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out, so EXPAND and
 * SAVE need a playlist loaded or set first. ACTION_CANCEL is acted on in onStartCommand on the
 * main thread, which flags the loader and expander the worker is using.
 */
package com.fenvanix.wisconsinusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.fenvanix.wisconsinusa.Playlist.PlaylistExpander;
import com.fenvanix.wisconsinusa.Playlist.PlaylistLoader;
import com.fenvanix.wisconsinusa.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio111263_PlaylistManager extends IntentService {
    /**
     * The tag passed to IntentService names its worker thread.
     */
    public Radio111263_PlaylistManager() { super(TAG); }
    private static final String ACTION_PREFIX = "com.fenvanix.wisconsinusa.Radio111263.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_EVENT_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String EXTRA_PREFIX = "com.fenvanix.wisconsinusa.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_EVENT_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_EVENT_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_EVENT_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_EVENT_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_EVENT_PREFIX + "ERROR";
    /**
     * Default age limit for ACTION_LOAD when the intent has no EXTRA_MAX_AGE_MILLISECS: 1000 * 60
     * * 60 * 24 = 86,400,000 ms, one day.
     */
    static final int PLAYLIST_EXPIRATION_MILLIS = (1000 * 60 * 60 * 24);
    private final static String TAG = "Radio111263_PlaylistManager";
    private final static String SHAREDPREFS = "com.fenvanix.wisconsinusa.Radio111263.PlaylistManager";
    private final static String STATUS_KEY = "STATUS";
    public static String getActionPrefix() { return ACTION_PREFIX; }
    /**
     * loader and expander are replaced on the worker thread and read by onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL and not cleared in this class; onHandleIntent checks it after a load
     * returns and before an expand starts.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set, used as EXTRA_STATUS in broadcasts; the static
     * getters read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance and stays readable through getCurrentPlaylist
     * after the service stops.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * An age limit of 0 makes loadPlaylist accept the file whatever its timestamp, unlike an
     * intent without the extra, which gets the one-day default.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context, Radio111263_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     * Reads the persisted status so any component with a context can check it, giving UNKNOWN when
     * nothing has been stored; setStatus stores values via name(), which valueOf turns back into
     * the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHAREDPREFS, 0);
        if (prefs != null && prefs.contains(STATUS_KEY))
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist newPlaylist) { currentPlaylist = newPlaylist; }

    /**
     * Returns null when the load is cancelled, fails, or finds the file too old. On cancel the
     * status is left as the caller set it; on failure it becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Assigned to the field before loading so a cancel from onStartCommand or onDestroy can
        // reach it.
        loader = new PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            try {
                // The clock is read before load, and loader.timestamp is compared against it.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed())
                    return result;
                final long age = now - loader.timestamp;
                // maxAgeMillis <= 0 disables the check; otherwise the age must lie between 0 and
                // the limit. With the one-day default, a timestamp 2 hours before now gives age
                // 7,200,000 and FRESH, while one 25 hours before now (90,000,000) gives STALE and
                // a null result, as does a timestamp later than now.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent checks for a cancel and
                    // before currentPlaylist is set.
                    AudioService.onPlaylistLoaded(result);
                } else
                    setStatus(PlaylistStatus.STALE);
            } catch (final FileNotFoundException ffne) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Called for ACTION_SAVE and for a save after expanding. A null playlist or a null or empty
     * filename skips the write and goes straight to ERROR_SAVING with an error broadcast; success
     * sends BROADCAST_PLAYLIST_SAVED and returns early so the error tail does not run.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A loader wrapping the playlist does the write, and it replaces the field so a cancel
            // or onDestroy sees the saver.
            loader = new PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent result = new Intent();
                result.setAction(BROADCAST_PLAYLIST_SAVED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(result);
                return;
            } catch (final IOException ioe) {
                // The exception falls through to the ERROR_SAVING tail below.
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHAREDPREFS, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                // commit() writes before returning, so getStatus called from elsewhere sees the
                // new value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts carry the current status name so receivers can tell which stage failed or
     * was cancelled; filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            result.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(result);
    }

    @Override public void onCreate() {
        super.onCreate();
        // Every path in onHandleIntent can broadcast, and onCreate runs before any intent is
        // delivered, so the manager is always set by then.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // While saving, the loader's state is left alone, so a write in progress is not marked
        // cancelled when the service is destroyed; a running or pending expander is cancelled
        // either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_EXPIRATION_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns and wins over a loaded
                    // playlist, which is then dropped; an expander left over from an earlier
                    // EXPAND is checked too.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces currentPlaylist; on any failure the
                            // previous one stays.
                            currentPlaylist = playlist;
                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                    } else {
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here can be STALE, NOT_FOUND or ERROR_LOADING.
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(result);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // With no current playlist, the else branch reports ERROR_EXPANDING with neither
                // filename nor id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Kept for the error broadcasts, which report the id of the playlist that was
                    // being expanded.
                    final String oldId = playlist.id;
                    Playlist result = null;
                    // Each id defaults to 0 when missing; 0 names no resource, so getStringArray
                    // below would throw Resources.NotFoundException, which nothing here catches,
                    // and all four ids must be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist still runs and reports ERROR_SAVING; an empty filename turns
                    // saving off.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point stops the expand before any resource
                    // arrays are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander starts from the current playlist's tracks, extras,
                                // source URL and cache.
                                // The track data (tracks) comes from the resource arrays passed to expand().
                                // expander.tracks = playlist.tracks;
                                expander.extras = playlist.extras;
                                expander.baseUrl = playlist.baseUrl;
                                expander.baseUrl = playlist.baseUrl;
                                // The expanded playlist comes from build() after expand(), and it
                                // becomes currentPlaylist only if no cancel is seen below.
                                result = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // As with LOAD, a cancel is reported even when build() returned a playlist,
                    // and that playlist is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (result != null) {
                            Intent resultBroadcast = new Intent();
                            resultBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist gets the expanded one.
                            currentPlaylist = result;
                            resultBroadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(resultBroadcast);
                        }
                        // Saving follows the expanded broadcast, so receivers hear EXPANDED before
                        // SAVED or a save error.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null one ends as ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier request instead of waiting its turn.
     */
    @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which makes its own cancel pass over
                // the loader and expander.
                stopSelf();
            }
        }
        // Passing the intent on queues it like any other; onHandleIntent does nothing for
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
