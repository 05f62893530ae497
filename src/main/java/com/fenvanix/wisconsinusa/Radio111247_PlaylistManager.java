/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A successful load or expand stores its result in
 * the static sharedPlaylist, which later expand and save requests read, so those need a load or
 * setSharedPlaylist first. Every step persists a PlaylistStatus to private SharedPreferences; the
 * static helpers poll it, and error broadcasts copy it. Cancel requests are acted on in
 * onStartCommand on the main thread, which sets a volatile flag and cancels the live loader or
 * expander.
 */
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

public class Radio111247_PlaylistManager extends IntentService {
    /**
     * Request actions; ACTION_CANCEL does its work in onStartCommand, and its queued copy is
     * ignored by onHandleIntent.
     */
    public static final String ACTION_LOAD = "com.fenvanix.wisconsinusa.Radio111247.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "com.fenvanix.wisconsinusa.Radio111247.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.fenvanix.wisconsinusa.Radio111247.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.fenvanix.wisconsinusa.Radio111247.PlaylistManager.action.SAVE";

    /**
     * Extra keys read from request intents; the four *_RES_ID extras name string-array resources
     * that an expand request reads.
     */
    public static final String EXTRA_FILENAME = "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * A zero or negative value makes loadPlaylist accept a stored playlist of any age.
     */
    public static final String EXTRA_MAX_AGE = "com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Outcome actions sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    public static final String ACTION_LOADED = "com.fenvanix.wisconsinusa.Radio111247.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_NOT_LOADED = "com.fenvanix.wisconsinusa.Radio111247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = "com.fenvanix.wisconsinusa.Radio111247.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_SAVED = "com.fenvanix.wisconsinusa.Radio111247.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_EXPANDED = "com.fenvanix.wisconsinusa.Radio111247.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Holds the name() of the PlaylistStatus in effect when the broadcast was built.
     */
    public static final String EXTRA_STATUS = "com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS";

    private final static String TAG = "Radio111247_PlaylistManager";

    /**
     * Static so it outlives each service instance; written when a load or expand succeeds, read by
     * expand and save.
     */
    private static Playlist sharedPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread. Only a new instance
     * starts with it false again.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value passed to persistStatus, so broadcasts can report it without reading
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Also assigned by savePlaylist, so it may hold a loader that is saving; onDestroy tells the
     * two uses apart by status.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Uses the same preferences file and key as persistStatus and returns UNKNOWN when the key is
     * absent. valueOf throws IllegalArgumentException if the stored text names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.fenvanix.wisconsinusa.Radio111247.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here, so callers see one busy state across a load followed by an
     * expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Every ACTION_ constant starts with this string; the EXTRA_ keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.fenvanix.wisconsinusa.Radio111247.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio111247_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the freshness check, in place of the one-day
        // default used when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    public Radio111247_PlaylistManager() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any onHandleIntent call, so the broadcast manager is set before any result
        // is sent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the store is left running. Otherwise a loader that is still
        // running or pending is marked CANCELLED through its state field.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread when the intent arrives. Cancelling here
            // reaches a job already in progress, which onHandleIntent would only see after that
            // job ends.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, where onHandleIntent's empty branch
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before any work, so isLoading is true for the whole request.
            persistStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
            // A missing or empty filename ends the request with ERROR_LOADING; a null filename
            // adds no filename extra to the error broadcast.
            if (filename == null || "".equals(filename)) {
                persistStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loadPlaylist returns, so cancellation wins over a result. Even a
                // playlist it returned is dropped unshared, and its FRESH status is overwritten.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    persistStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // The status extra carries whatever loadPlaylist left: NOT_FOUND, STALE, or
                    // ERROR_LOADING, also when the loader stopped early.
                    if (playlist == null) {
                        final Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        // Broadcasts the Intent to notify listeners that the playlist was not loaded.
                        localBroadcastManager.sendBroadcast(localIntent);
                    } else {
                        if (playlist != null) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so a receiver
                            // calling getSharedPlaylist sees the new one.
                            sharedPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            // Broadcasts the Intent to notify listeners that the playlist loaded.
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // The source is the shared playlist at the moment this request runs, not when it was
            // queued.
            persistStatus(PlaylistStatus.EXPANDING);
            final Playlist fromPlaylist = sharedPlaylist;
            if (fromPlaylist == null) {
                persistStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                final String id = fromPlaylist.id;
                // All four must be supplied: a missing extra reads as 0, which getStringArray
                // cannot resolve to a resource.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. With the flag set it reaches savePlaylist,
                // which then reports ERROR_SAVING.
                boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist finalPlaylist = null;
                // A cancel that arrived before this point ends the request before the expander is
                // built.
                if (cancelled) {
                    persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, fromPlaylist.id);
                    return;
                } else {
                    if (fromPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // A new expander is built for each request. Copying the metadata
                            // fields keeps description, extras, category and image URL on the
                            // expanded playlist.
                            playlistExpander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(typesResId);
                                playlistExpander.description = fromPlaylist.description;
                                playlistExpander.extras = fromPlaylist.extras;
                                playlistExpander.category = fromPlaylist.category;
                                playlistExpander.imageUrl = fromPlaylist.imageUrl;
                                finalPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                }
                // A cancelled expander counts as cancelled even if it built a playlist; a null
                // result counts as an error.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (finalPlaylist == null) {
                    persistStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                } else {
                    persistStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the source playlist, before sharedPlaylist is replaced
                    // by the expanded one.
                    AudioService.onPlaylistExpanded(fromPlaylist);
                    if (finalPlaylist != null) {
                        final Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = finalPlaylist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, finalPlaylist.id);
                        // Broadcasts the Intent to notify listeners that the playlist was expanded.
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so any ACTION_SAVED or save error
                    // follows ACTION_EXPANDED.
                    if (save) {
                        savePlaylist(finalPlaylist, filename);
                    }
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Intents run in order, so a save queued after an expand saves the expanded playlist.
            persistStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null shared playlist or missing filename makes savePlaylist report ERROR_SAVING.
            savePlaylist(sharedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }

    /**
     * The status extra comes from the status field, so each caller persists its error status
     * before calling. Filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        final Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        // Broadcasts the Intent to notify listeners of the error.
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Saves through a new PlaylistLoader wrapping the playlist and broadcasts SAVED or an error.
     * Setting status to SAVING here covers the expand path, which arrives in EXPANDED.
     */
    private void savePlaylist(final Playlist thisPlaylist, final String filename) {
        if (thisPlaylist == null || filename == null || "".equals(filename)) {
            persistStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            persistStatus(PlaylistStatus.SAVING);
            // Stored in playlistStore so that onDestroy, seeing SAVING, leaves the write running.
            playlistStore = new Playlist.PlaylistLoader(thisPlaylist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                persistStatus(PlaylistStatus.SAVED);
                final Intent localIntent = new Intent();
                localIntent.setAction(ACTION_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                // Broadcasts the Intent to notify listeners that the playlist was saved.
                localBroadcastManager.sendBroadcast(localIntent);
            } catch (IOException e) {
                // Only IOException is turned into ERROR_SAVING; other exceptions from save
                // propagate.
                e.printStackTrace();
                persistStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and is fresh, and records why otherwise. On
     * cancellation it returns null with status still LOADING, leaving onHandleIntent to set
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlistLoaded = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before load, so time spent loading does not add to the age.
                final long currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    if (!playlistStore.isCancelled()) {
                        persistStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlistLoaded;
                } else {
                    // E.g. maxAge 86400000 and a timestamp two hours old gives age 7200000, which
                    // is FRESH. A timestamp in the future gives a negative age, which is STALE
                    // unless maxAge is 0 or less.
                    final long age = currentTime - playlistStore.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // AudioService is told here, before onHandleIntent's cancellation check
                        // can discard the result.
                        playlistLoaded = playlistStore.getPlaylist(this);
                        persistStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlistLoaded);
                    } else {
                        persistStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                persistStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                persistStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlistLoaded;
    }

    /**
     * The field is set first, so broadcastError reports the new value. commit writes
     * synchronously, so readStatus sees it once this returns.
     */
    private void persistStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.fenvanix.wisconsinusa.Radio111247.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
}
