/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each stage in private shared preferences, and reports results through local broadcasts.
 * A load reads a named file through Playlist.PlaylistLoader, can reject it as stale, and passes
 * the result to AudioService. An expand rebuilds the static current playlist from four
 * string-array resources and can then save it. A save writes the current playlist to a named file.
 * Cancel requests are handled on the main thread by stopping the running loader or expander, and
 * the static status helpers let other components read the persisted status.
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

public class Radio111268_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below starts with this prefix, which getActionPrefix
     * exposes; the extra keys use a different prefix.
     */
    private static final String ACTION_PREFIX = "com.fenvanix.wisconsinusa.Radio111268.PlaylistManager.";
    private static final String ACTION_PLAYLIST_LOAD = "com.fenvanix.wisconsinusa.Radio111268.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = "com.fenvanix.wisconsinusa.Radio111268.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = "com.fenvanix.wisconsinusa.Radio111268.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_CANCEL = "com.fenvanix.wisconsinusa.Radio111268.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.fenvanix.wisconsinusa.Radio111268.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenvanix.wisconsinusa.Radio111268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.fenvanix.wisconsinusa.Radio111268.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.fenvanix.wisconsinusa.Radio111268.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = "com.fenvanix.wisconsinusa.Radio111268.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "com.fenvanix.wisconsinusa.Radio111268.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day, and applies only when a load intent carries
     * no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLI_SECS = 86400000L;

    /**
     * Static, so the loaded or expanded playlist outlives this service instance (an IntentService
     * stops once its queue is empty) and later expand or save intents can still act on it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it in setStatus while onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader, expander and cancelled are volatile because the main thread sets and cancels them in
     * onStartCommand and onDestroy while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio111268_PlaylistManager() {
        super("Radio111268_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a successfully read file is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String sPlaylistFile) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Radio111268_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, sPlaylistFile);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, failed to load or was cancelled, and leaves
     * the reason in status. A cancelled load sets no status here; onHandleIntent then records
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String sFilename, long nMaxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {

                // Taken before load() so that the time spent reading does not count toward the
                // playlist's age.
                long startTime = System.currentTimeMillis();
                loader.load(this, sFilename);

                if (!loader.isCancelled() &&
                    !loader.hasFailed()) {

                    // Check how old the playlist is if we have a max age.
                    if (nMaxAgeMilliSecs > 0) {
                        // Example: with a max age of 86,400,000 and a file saved 90,000,000 ms
                        // before startTime, nAge exceeds the limit, so the result is STALE and
                        // null. A negative age means the timestamp is later than startTime, and
                        // that is also treated as stale.
                        long nAge = startTime - loader.timestamp;
                        if (nAge < 0 ||
                            nAge > nMaxAgeMilliSecs) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent sends the LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException ex) {
                // This catch must stay before the IOException catch because FileNotFoundException
                // is a subclass, and it is what lets a missing file be reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Gives UNKNOWN when no status has been persisted yet. Enum.valueOf throws
     * IllegalArgumentException for any stored string that is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String sStatus;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null &&
            prefs.contains(PREF_STATUS)) {
            sStatus = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(sStatus);
        }
        return status;
    }

    public static String getActionPrefix() {return ACTION_PREFIX;}

    /**
     * Lets other code seed the playlist that later expand and save intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, and onHandleIntent only runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING, because savePlaylist reuses this field and
        // cancelling it would cut off the write. The expander is cancelled in any state.
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isRunning() ||
             loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
            (expander.isRunning() ||
             expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs right away on the main thread,
            // while onHandleIntent would only reach the cancel intent after the current request
            // finished. The cancelled flag is never reset, so every later request on this instance
            // is treated as cancelled.
            if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String sFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day when the extra is absent; intents from createLoadIntent
                // carry 0.
                final long nMaxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLI_SECS);
                if (sFilename != null &&
                    !"".equals(sFilename)) {

                    Playlist playlist = loadPlaylist(sFilename, nMaxAgeMilliSecs);
                    // Even a successfully loaded playlist is reported as CANCELLED_LOADING when
                    // the flag is set or the loader or expander is cancelled.
                    if (!cancelled &&
                        (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Broadcast that we've loaded the playlist.
                            if (playlist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(ACTION_PLAYLIST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on success, so expand and save keep
                                // acting on the last good playlist.
                                currentPlaylist = playlist;
                                resultIntent.putExtra(EXTRA_FILENAME, sFilename);
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                        }
                        else {
                            // Broadcast that we've not loaded the playlist.
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status set by loadPlaylist, such as STALE or NOT_FOUND,
                            // so receivers can tell why nothing was loaded.
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, sFilename);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(sFilename, null);
                    }
                }
                else {
                    // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                    // created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sFilename, null);
                }
            }
            else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand works on the static playlist rather than a file, so a load or
                // setCurrentPlaylist must come first.
                Playlist playlist = Radio111268_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    String sPlaylistId = playlist.id;
                    // Each id defaults to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for id 0, so callers must supply all four ids.
                    int nFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int nTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int nDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int nTracksResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String sFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test ("".equals(null) is false), so with the
                    // flag set, savePlaylist is still called and ends in ERROR_SAVING.
                    boolean bSave = !"".equals(sFilename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // The cancel flag is checked before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // These four arrays are passed together to expand(), which builds
                                // the track data from them.
                                String asSongFiles[] = resources.getStringArray(nFilesResId);
                                String asSongTitles[] = resources.getStringArray(nTitlesResId);
                                String asSongDescriptions[] = resources.getStringArray(nDescriptionsResId);
                                String asTrackTypes[] = resources.getStringArray(nTracksResId);
                                expander.category = playlist.category;
                                expander.extras = playlist.extras;
                                expander.extras = playlist.extras;
                                // The track data (trackIndex) comes from the resource arrays passed to expand().
                                // expander.trackIndex = playlist.trackIndex;
                                expandedPlaylist = expander.expand(asSongFiles, asSongTitles, asSongDescriptions, asTrackTypes).build();
                            }
                        }
                    }

                    // After expand() returns, cancellation is judged only by the expander, not by
                    // the cancelled flag.
                    if ((expander == null ||
                                !expander.isCancelled())) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the playlist as it was before expanding, while
                            // currentPlaylist and the broadcast use the expanded one.
                            AudioService.onPlaylistExpanded(playlist);
                            // Broadcast that we've expanded the playlist.
                            if (expandedPlaylist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                            // The save runs after the EXPANDED broadcast, so receivers see
                            // EXPANDED first and then SAVED or ERROR.
                            if (bSave) {
                                savePlaylist(expandedPlaylist, sFilename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sPlaylistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String sFilename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again and turns a null playlist or filename into
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, sFilename);
            }
            else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * The playlist is wrapped in a new loader that is stored in the loader field, which the SAVING
     * check in onDestroy relies on. A null playlist, a null or empty filename, or an IOException
     * all fall through to the error broadcast at the end. Success returns early.
     */
    private void savePlaylist(Playlist playlist, String sFilename) {
        if (playlist != null &&
            sFilename != null &&
            !"".equals(sFilename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;

            try {
                loader.save(this, sFilename);
                setStatus(PlaylistStatus.SAVED);

                Intent resultIntent = new Intent();
                resultIntent.setAction(ACTION_PLAYLIST_SAVED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_FILENAME, sFilename);
                broadcastManager.sendBroadcast(resultIntent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(sFilename, null);
    }

    /**
     * The field is set first because broadcasts read status.name(). commit() writes to storage
     * synchronously, so getStatus in other components sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Persist it in shared preferences so other components can check it.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the current status, so callers set the status before calling.
     * The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String sFilename, String sPlaylistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_PLAYLIST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (sFilename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, sFilename);
        }
        if (sPlaylistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, sPlaylistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading too, so this is true during both stages.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
}
