/*
 * Runs playlist work one intent at a time on a worker thread: it loads a playlist from a file,
 * expands the currently loaded playlist from four string-array resources, or saves that playlist,
 * and announces each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and in private shared preferences, so the static helpers can read the status from
 * any context. The loaded or expanded playlist lives in a static field that expand and save read,
 * so both fail with an error status until a load or setLoadedPlaylist has filled it. Cancel
 * intents are handled in onStartCommand on the main thread, which flags the service, cancels the
 * current loader and expander, and stops the service.
 */
package com.fenvanix.wisconsinusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service to load playlists in a background thread
 * and to expand/generate them as needed.
 * Tasks:
 * 1) Load stored playlist.
 * 2) Expand playlist from resource arrays.
 * 3) Save playlist.
 * Loads and expands can be cancelled.
 * Broadcasts status of playlist.
 */
public class Radio111265_PlaylistManager extends IntentService {
    // Playlist manager broadcast name prefix:
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = "com.fenvanix.wisconsinusa.Radio111265.PlaylistManager.broadcast.";
    // Playlist manager actions:
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.fenvanix.wisconsinusa.Radio111265.PlaylistManager.action.";
    /**
     * Each action string selects one branch of onHandleIntent; ACTION_CANCEL is also checked in
     * onStartCommand before the intent is queued.
     */
    private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "CANCEL";
    // Playlist manager broadcasts:
    public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    // Playlist manager extra data names:
    public static final String EXTRA_PLAYLIST="com.fenvanix.wisconsinusa.PlaylistManager.extra.";
    /**
     * EXTRA_FILENAME is used both in request intents and in the outgoing loaded, saved and error
     * broadcasts.
     */
    public static final String EXTRA_FILENAME = EXTRA_PLAYLIST+"FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PLAYLIST+"PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PLAYLIST+"STATUS";
    /**
     * Read as a long in the load branch; if absent it defaults to 86400000 ms (24 hours), while
     * createLoadIntent always puts 0L, which means no age limit.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =EXTRA_PLAYLIST+"MAX_AGE_MILLISECS";
    /**
     * The four resource ids are read with a default of 0 and passed in parallel to the expander.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PLAYLIST+"FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PLAYLIST+"TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PLAYLIST+"DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PLAYLIST+"TRACK_TYPES_RES_ID";
    /**
     * Read with a default of false; saving after expanding also needs a non-empty filename.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PLAYLIST+"SAVE_AFTER_EXPANDING";
    //
    // Preference file name
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.fenvanix.wisconsinusa.Radio111265.PlaylistManager";
    // Preference for playlist status:
    private static final String PREF_STATUS   = "STATUS";
    /**
     * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts copy its
     * name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a cancel request in onStartCommand and never reset here, so on this
     * instance every later load reports CANCELLED_LOADING and every later expand returns early.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives the service instance and can be read by getLoadedPlaylist
     * and by the expand and save branches.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate; every broadcast method depends on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Creates the service with a named worker thread.
     */
    public Radio111265_PlaylistManager()
    {
        // Names the worker thread; IntentService hands queued intents to onHandleIntent one after
        // another on it.
        super("Radio111265_PlaylistManager");
    }

    /**
     * Called by a client to construct an Intent that loads a playlist from a file
     *
     * @param context context used to address the service
     * @param playlistFileName name of the playlist file to load
     * @return The created Intent
     */
    static Intent createLoadIntent(final Context context, final String playlistFileName)
    {
        // Explicit intent aimed at this service class, with no data URI.
        final Intent intent = new Intent(ACTION_LOAD,null,context, Radio111265_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // 0 disables the age check in loadPlaylist, overriding the one-day default that applies
        // when the extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return intent;
    }

    /**
     * Private method that does the actual loading of the playlist.
     *
     * @param playlistFileName name of the playlist file to load
     * @param maxAgeMilliSecs maximum age of the stored playlist, 0 or less for no limit
     * @return the loaded playlist, or null if it could not be loaded or is stale
     */
    private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMilliSecs)
    {
        // Stored in the field, not a local, so a cancel request can reach the loader while load()
        // runs.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(loader != null)
        {
            try
            {
                // The current time is taken before loading, and elapsed = now - loader.timestamp.
                long modifiedTime = System.currentTimeMillis();
                loader.load(this,playlistFileName);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    long elapsed = modifiedTime - loader.timestamp;
                    // No limit when maxAge <= 0; otherwise the age must be within 0..maxAge.
                    // Example: maxAge 86400000 and a file stamped 3600000 ms ago gives elapsed
                    // 3600000, so the playlist is FRESH; a timestamp in the future gives a
                    // negative elapsed, so it is STALE.
                    if((maxAgeMilliSecs <= 0) || ((elapsed >= 0) && (elapsed <= maxAgeMilliSecs)))
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told here, but the static loadedPlaylist is only set
                        // later in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        // A stale playlist is not returned, so the caller sends
                        // PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(final FileNotFoundException fnfe)
            {
                // Returns null with NOT_FOUND, which the not-loaded broadcast then carries in
                // EXTRA_STATUS.
                setStatus(PlaylistStatus.NOT_FOUND);

            }
            catch(final IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the playlist status stored in the preferences.
     *
     * @param contextWrapper context used to read the preferences
     * @return Current status
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        // UNKNOWN is returned when the preference has never been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            if (prefs.contains(PREF_STATUS))
            {
                final String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // Stored names come only from setStatus, which writes status.name(), so they match
                // a constant.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getActionPrefix()
    {
        // The common prefix of both the broadcast and the action name prefixes above.
        return "com.fenvanix.wisconsinusa.Radio111265.PlaylistManager.";
    }

    static void setLoadedPlaylist(final Playlist playlist)
    {
        // Lets other code install a playlist that a later expand or save will use without a load.
        loadedPlaylist = playlist;
    }

    /**
     * Saves the specified playlist to a file with the specified name
     * @param playlistToSave playlist to save
     * @param playlistFileName name of the file to save to
     */
    private void savePlaylist(final Playlist playlistToSave,final String playlistFileName)
    {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if((playlistToSave != null)&& (playlistFileName != null) && !"".equals(playlistFileName))
        {
            setStatus(PlaylistStatus.SAVING);

            // This loader wraps the playlist for writing; onDestroy leaves it uncancelled while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if(loader == null)
            {
                return;
            }
            try
            {
                loader.save(this,playlistFileName);
                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, playlistFileName);
                broadcastManager.sendBroadcast(intent);

                // Returning here keeps the success path from falling through to the error status
                // below.
                return;
            }
            catch(final IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        // Reached on invalid arguments or on an IOException from save().
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName,null);
    }

    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        // commit() writes synchronously on the worker thread, so a getStatus call made right after
        // this returns already sees the new value.
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,Context.MODE_PRIVATE);
        if(prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    // "filename" and "playlistId" should be null if not applicable
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is the reason for the error, for example CANCELLED_EXPANDING or
        // ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Checks the stored status to see if the playlist is currently being expanded.
     *
     * @return true if playlist is being expanded
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        // These static checks read the persisted status rather than the instance field, so they
        // work from any component, with or without a running service.
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks the stored status to see whether the playlist is currently being loaded or expanded.
     *
     * @return true if the playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {

        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks the stored status to see whether the playlist is currently being saved or expanded.
     *
     * @return true if the playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {

        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must run before onHandleIntent, because every branch ends in a broadcast.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any already-busy loader threads (do this before the expander):
        if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            // The loader is cancelled by setting its state directly; a loader that is saving is
            // skipped, so a file write in progress is not cut short.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel any already-busy expander threads:
        if((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is one day; intents from createLoadIntent always carry 0, which
                // means no limit.
                final long staleAfterMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);
                if((playlistFileName != null) && !"".equals(playlistFileName)) {
                    final Playlist playlist = loadPlaylist(playlistFileName,staleAfterMilliSecs);
                    // Cancellation counts if the service flag is set, the loader was cancelled, or
                    // an expander left from an earlier expand was cancelled.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName,null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers can fetch it with
                                // getLoadedPlaylist.
                                Radio111265_PlaylistManager.loadedPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // At this point the status is STALE, NOT_FOUND, ERROR_LOADING or
                            // LOADING, and receivers get it in EXTRA_STATUS.
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    // A null or empty filename is treated as a load error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName,null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever playlist is currently stored in the static field.
                final Playlist basePlaylist = loadedPlaylist;
                if(basePlaylist != null) {
                    final String playlistId = basePlaylist.id;

                    Playlist expandedPlaylist = null;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so a true flag still leads to
                    // savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // After any cancel request on this instance, expand stops before reading
                    // resources and reports CANCELLED_EXPANDING.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(
                                null /* filename */,
                                basePlaylist.id);
                        return;
                    } else {
                        if (basePlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field so onStartCommand or onDestroy can cancel it
                                // during expand().
                                expander = new Playlist.PlaylistExpander(basePlaylist.id,basePlaylist.name);
                                if(expander != null) {
                                    // The four arrays are read from the ids in the intent and
                                    // passed in parallel to expand().
                                    final String files[] = resources.getStringArray(filesResId);
                                    final String titles[] = resources.getStringArray(titlesResId);
                                    final String descriptions[] = resources.getStringArray(descriptionsResId);
                                    final String trackTypesStr[] = resources.getStringArray(trackTypesResId);

                                    // The expander takes its category, extras and source from the
                                    // base playlist, so the expanded playlist keeps them.
                                    expander.category = basePlaylist.category;
                                    expander.extras = basePlaylist.extras;
                                    expander.category = basePlaylist.category;
                                    expander.source = basePlaylist.source;

                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypesStr).build();
                                }
                            }
                        }
                    }
                    // A cancelled expander is reported as cancelled even if expand() returned a
                    // playlist.
                    if (((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(
                                null, /*filename*/
                                playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is given the base playlist, while the static field
                            // below takes the expanded one.
                            AudioService.onPlaylistExpanded(basePlaylist);

                            if (expandedPlaylist != null) {
                                final Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the base one, so later save or
                                // expand requests work on it.
                                Radio111265_PlaylistManager.loadedPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // Saving runs after the expanded broadcast, so the status goes
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, playlistFileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(
                                    null, /* filename*/
                                    playlistId);
                        }
                    }
                } else {
                    // With no playlist loaded, the error carries neither a filename nor a playlist
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static playlist, which is either the last one loaded or the last one
                // expanded.
                savePlaylist(loadedPlaylist,playlistFileName);

            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the intent arrives, so it can cancel a load or expand
        // still running on the worker thread.
        if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Cancel any already-busy loader threads (do this before the expander):
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // Cancel any already-busy expander threads:
            if(expander != null) {
                expander.cancel();
            }
            // Requests a stop once the current work has been cancelled; onDestroy then also
            // cancels any worker that is still busy.
            stopSelf();
        }
        // Passing every intent to super, including cancel intents, queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
