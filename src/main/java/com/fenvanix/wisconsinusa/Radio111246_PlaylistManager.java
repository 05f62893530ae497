/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast carrying the filename, playlist id or status. A
 * successful load or expand replaces a static current playlist, which later expand and save
 * requests read. Status changes go through setStatus, which keeps an in-memory copy and commits it
 * to SharedPreferences so the static status queries work without a service instance. Cancel
 * intents are caught in onStartCommand on the main thread, which flags the volatile cancelled,
 * loader and expander fields that the worker checks after each step.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate
 * handler thread.
 */
public class Radio111246_PlaylistManager extends IntentService {
    private static final String INTENT_ACTION_PREFIX = "com.fenvanix.wisconsinusa.Radio111246.PlaylistManager.";

    /**
     * Process-wide playlist shared by all service instances and callers: loads and expands write
     * it, expand and save requests read it, and setCurrentPlaylist lets other code replace it
     * directly.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Request actions and the broadcast actions receivers listen for all share
     * INTENT_ACTION_PREFIX; the extra keys below are separate literals not built from that prefix.
     */
    public static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Name of the SharedPreferences file holding the single "STATUS" key; mode 0 passed with it is
     * Context.MODE_PRIVATE.
     */
    private static String prefsName = "com.fenvanix.wisconsinusa.Radio111246.PlaylistManager";

    /**
     * In-memory mirror of the persisted status; broadcastError and the NOT_LOADED broadcast read
     * it, so the status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a cancel intent it is never cleared, so every later load or expand handled by
     * this same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
     * cancelled while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Radio111246_PlaylistManager() {
        // The name given here becomes the name of the IntentService worker thread.
        super("Radio111246_PlaylistManager");
    }

    /**
     * Builds an intent that loads the playlist saved in the given file. A max age of 0
     * disables the staleness check.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio111246_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        long maxAgeMillis = 0;
        result.putExtra(Radio111246_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return result;
    }

    /**
     * Returns the loaded playlist only when the load succeeded and passed the age check, otherwise
     * null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }

        try {
            // The time is taken before loading, so the age is measured against when the request
            // began. Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
            // age exceeds the limit and the playlist is reported STALE.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                long age = now - playlistLoader.timestamp;
                // A zero or negative maxAgeMillis accepts any age; otherwise a negative age,
                // meaning a saved timestamp later than now, also counts as stale.
                if (maxAgeMillis <= 0
                        || (age >= 0 && age <= maxAgeMillis)) {
                    // Only this branch returns a non-null playlist. A failed load sets ERROR_LOADING;
                    // a cancelled one sets no status here and the caller's LOADING remains.
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (IOException e) {
            // A missing file is reported as NOT_FOUND rather than a load error, so receivers can
            // tell "nothing saved yet" apart from a failed read.
            if (e instanceof FileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } else {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it reports the last committed value even when no service is
     * running and across process restarts. An absent key gives UNKNOWN; a stored string that isn't
     * a PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets receivers build or match this service's action strings without duplicating the literal.
     */
    public static String getPrefix() {
        return INTENT_ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename up front with ERROR_SAVING and an error
     * broadcast, before any loader is created.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is stored in the shared field, so a cancel intent arriving during the save
        // can still flag it.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so once this returns the static readStatus queries on other
     * threads see the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(prefsName, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status and only those of filename and playlistId that
     * are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * All three checks read the persisted status, not the instance field, so they answer for
     * whichever instance last ran.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay within this app's process; receivers must register with the same
        // LocalBroadcastManager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a save under way is not marked cancelled; a
        // pending or running expander is cancelled in any state.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests are handled sequentially on the worker thread, so a load, expand or save never
        // overlaps another on the same instance.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                /** Load request **/
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default allows a saved playlist up to 86400000 ms,
                // 24 hours, old; createLoadIntent always sends 0, which accepts any age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a playlist that finished loading is still
                    // reported as CANCELLED_LOADING and not stored as current if a cancel arrived
                    // meanwhile.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                /** Expand request **/
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot of the static field, so the request works on one playlist even
                // if the static is replaced while it runs; the static is written back by its
                // qualified name further down.
                Playlist currentPlaylist = Radio111246_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPlaylist.id;

                // Each ID must name a string-array resource; getStringArray throws
                // Resources.NotFoundException for one that doesn't, including the default 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off the save step; a null filename with the flag set
                // reaches savePlaylist, which reports ERROR_SAVING.
                boolean shouldSaveAfterExpanding = ("".equals(filename)) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {

                        // Only the id and name go through the constructor; extras, category,
                        // description and image URL are copied next so the expanded playlist keeps
                        // the original's metadata.
                        playlistExpander = new Playlist.PlaylistExpander(
                                currentPlaylist.id,
                                currentPlaylist.name);
                        if (playlistExpander != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypeStrings = resources.getStringArray(typesResId);
                            playlistExpander.extras = currentPlaylist.extras;
                            playlistExpander.category = currentPlaylist.category;
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.imageUrl = currentPlaylist.imageUrl;
                            expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions,
                                    trackTypeStrings).build();
                        }
                    }
                }

                // A cancelled expander wins over a built result, so a cancel during expansion
                // leaves the current playlist as it was.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio111246_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs only after the EXPANDED broadcast, so receivers hear of the
                    // expansion before SAVING and SAVED or ERROR_SAVING follow.
                    if (shouldSaveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                /** Save request **/
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist holds at this moment; if it is null
                // savePlaylist reports ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
