/*
 * Runs playlist load, expand and save requests as an IntentService, handling one intent at a time
 * on a worker thread, while cancel requests take effect at once in onStartCommand. Each step
 * records its progress as a PlaylistStatus, both in a field and in private SharedPreferences, so
 * static helpers such as readStatus and isLoadingOrExpanding can report it to other components.
 * Results go out as local broadcasts carrying the filename, the playlist id or the status. The
 * latest loaded or expanded playlist is kept in a static field, and expand and plain save work on
 * that playlist, so a load or setLoadedPlaylist must come first.
 */
package com.fenvanix.wisconsinusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio111276_PlaylistManager extends IntentService {
    /**
     * Shared with the main thread, where onStartCommand and onDestroy mark these cancelled while
     * onHandleIntent may be using them, hence volatile; loader is replaced by every load and every
     * save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set when a CANCEL intent arrives and never cleared, so every later load or expand handled by
     * this same instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value setStatus last wrote to preferences; error and not-loaded broadcasts read
     * it to say what happened.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a single service instance; load and expand replace it, and expand and
     * save read it.
     */
    private static Playlist loadedPlaylist;
    private static final String ACTION_PREFIX = "com.fenvanix.wisconsinusa.Radio111276.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX = "com.fenvanix.wisconsinusa.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * The action prefix minus its trailing dot, used as the name of the preferences file that
     * holds the status.
     */
    private static final String PREF_FILE_KEY = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_STATUS_KEY = "STATUS";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Radio111276_PlaylistManager() {
        super("Radio111276_PlaylistManager");
    }

    /**
     * Every error broadcast carries the current status, so callers set the status before calling;
     * the filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String pFilename, String pPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (pFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, pFilename);
        }
        if (pPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pPlaylistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The field is set first so broadcasts built afterwards agree with preferences; commit writes
     * synchronously, so a readStatus call from another component right afterwards sees the new
     * value.
     */
    private void setStatus(PlaylistStatus pStatus) {
        status = pStatus;
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString(PREF_STATUS_KEY, status.name());
                editPrefs.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching the
     * loader; on success the status is already SAVED when the PLAYLIST_SAVED broadcast goes out.
     */
    private void savePlaylist(Playlist playlistToSave, String pFilenameToSave) {
        // Error checking
        if (playlistToSave == null || pFilenameToSave == null || "".equals(pFilenameToSave)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(pFilenameToSave, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Save the playlist.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, pFilenameToSave);
            setStatus(PlaylistStatus.SAVED);

            // Broadcast a PLAYLIST_SAVED intent
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, pFilenameToSave);
            broadcaster.sendBroadcast(broadcastIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            // Stop on error.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(pFilenameToSave, null);
            return;
        }
    }

    /**
     * Returns null unless the file reads fully and is fresh enough. A pMaxAgeMilliseconds of 0 or
     * less skips the age check. A cancelled or failed read returns null; a cancelled one leaves the
     * status as the caller set it, a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String pFilename, long pMaxAgeMilliseconds) {
        Playlist playlistLoaded = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlistLoaded;
        }

        try {
            // Taken before the read so the age is measured from when the request began, not from
            // when loading finished.
            long endTime = System.currentTimeMillis();
            loader.load(this, pFilename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlistLoaded;
            }
            long downloadTime = endTime - loader.timestamp;
            // Example: with the default max age of one day (86,400,000 ms) and a loader timestamp
            // two days old, downloadTime is 172,800,000, which exceeds the limit, so the result is
            // STALE; a timestamp later than now gives a negative value and is STALE as well.
            if (pMaxAgeMilliseconds > 0
                    && (downloadTime < 0 || downloadTime > pMaxAgeMilliseconds)) {
                setStatus(PlaylistStatus.STALE);
                return playlistLoaded;
            }
            // AudioService is notified only on this path, after the status is FRESH; stale,
            // cancelled, missing and failed loads never reach it.
            playlistLoaded = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlistLoaded);

            return playlistLoaded;
        } catch (FileNotFoundException e) {
            // A missing file is NOT_FOUND rather than ERROR_LOADING, so receivers can tell an
            // absent file from a failed read.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlistLoaded;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored enum name is turned
     * back into a PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper pContext) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = pContext.getSharedPreferences(PREF_FILE_KEY, Context.MODE_PRIVATE);

        if (prefs == null) {
            return playlistStatus;
        }

        if (prefs.contains(PREF_STATUS_KEY)) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a load started from this
     * intent accepts a file of any age.
     */
    static Intent createLoadIntent(Context pContext, String pFilename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, pContext, Radio111276_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, pFilename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Lets callers supply the playlist that a later expand or save will work on.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio111276_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static Playlist getLoadedPlaylist() {
        return Radio111276_PlaylistManager.loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper pContext) {
        return readStatus(pContext) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper pContext) {
        PlaylistStatus playlistStatus = readStatus(pContext);
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper pContext) {
        PlaylistStatus playlistStatus = readStatus(pContext);
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread when the service stops, including after stopSelf from a CANCEL; a
     * running or pending loader is marked cancelled only when the status is not SAVING, so a save
     * under way is not cancelled here.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Loading a playlist
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // One day is the default only when the extra is absent; createLoadIntent sends 0,
            // which disables the age check.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (DateUtils.DAY_IN_MILLIS));
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so even a playlist that did load is
                // reported as CANCELLED_LOADING once a CANCEL has arrived.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // Broadcast a playlist-loaded msg.
                    sendPlaylistLoadedNotification(filename, playlist);
                } else {
                    // Broadcast a PLAYLIST_NOT_LOADED intent.
                    Intent broadcastIntent = new Intent();
                    // The status loadPlaylist left, for example NOT_FOUND or STALE, travels with
                    // this broadcast so receivers can tell why nothing loaded.
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
            } else {
                // Report an error
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expanding a playlist
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the static playlist from an earlier load or setLoadedPlaylist;
            // without one it fails at once.
            Playlist playlistToExpand = loadedPlaylist;
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            String playlistId = playlistToExpand.id;
            // Each id names a string-array resource; the four arrays are read and passed to expand
            // in the order files, titles, descriptions, track types.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String pFilenameToSave = intent.getStringExtra(EXTRA_FILENAME);
            // Saving follows only when the flag is set and the filename is not empty; a missing
            // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(pFilenameToSave)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else {
                final Resources res = this.getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Carries the source playlist's description, image URL, category and base
                        // URL over to the expander before expanding.
                        expander.description = playlistToExpand.description;
                        expander.imageUrl = playlistToExpand.imageUrl;
                        expander.category = playlistToExpand.category;
                        expander.baseUrl = playlistToExpand.baseUrl;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during expand outranks any result; a null result without cancellation,
            // including a null Resources, is reported as ERROR_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(playlistToExpand);

                // Broadcast a PLAYLIST_EXPANDED intent.
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before sending, so a receiver calling
                    // getLoadedPlaylist gets the expanded one.
                    loadedPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

                // The save runs on the same worker thread, so its SAVED or ERROR_SAVING broadcast
                // is sent after PLAYLIST_EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, pFilenameToSave);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saving a playlist
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist was last loaded or expanded; with none, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }

    }

    private void sendPlaylistLoadedNotification(String filename, Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stored as the shared playlist before broadcasting, so getLoadedPlaylist and later expand
        // or save intents use it.
        loadedPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread as soon as an intent is delivered, even while onHandleIntent is busy
     * on the worker thread, so a CANCEL takes effect at once instead of waiting in the queue; the
     * CANCEL intent is still passed to super and later reaches onHandleIntent, which does nothing
     * with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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
        return super.onStartCommand(intent, flags, startId);
    }
}
