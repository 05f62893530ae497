/*
 * Shows the station's playlist in a list and controls playback through a separately running
 * AudioService, which it binds to for state and drives by sending intents. onCreate either builds
 * the playlist from resource arrays or asks Radio111255_PlaylistManager to load or expand it. The
 * manager hands the result back through its static current playlist and a local broadcast that
 * PlaylistManagerReceiver handles. onStart binds the audio service and registers the local
 * receivers, and onStop saves, unbinds and unregisters them. The playlist, audioService and
 * audioCacheService fields are shared by the receivers, the service connections, the menus and
 * CacheSyncTask. Context menu actions set ringtones after a permission chain, share text, show a
 * track info dialog, or drive the cache service.
 */
package com.fenvanix.wisconsinusa;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Radio activity listing the station's tracks and controlling playback.
 **/
public class Radio111255 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Static, so every instance shares one helper; isParentReachable() asks it with the key
     * "material" whether the parent screen can be navigated to.
     */
    private static AndromoActivity.ParentReachability activityHelper = new AndromoActivity.ParentReachability();

    /**
     * Last palette colour received in onToolbarSwatchReady; it becomes the background of the music
     * controls strip.
     */
    private int toolbarColor;
    /**
     * Mirrors whatever setTrackTitle last showed, even when the title view was not found. It is
     * saved as "StatusText" and restored in onCreate. It is compared against R.string.no_track so
     * that a stop clears a track title but keeps the "no track" message.
     */
    private String statusText;

    /**
     * Background pass that brings the cache service's entries for each playlist row in line with
     * the files on disk and with what the audio service is playing. It yields a Boolean "changed"
     * that onPostExecute turns into a list redraw. owner must be assigned before execute(),
     * because every step reads the activity's fields through it. onStop cancels the task held in
     * cacheSyncTask.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose playlist, audio service and cache service are read; it is dereferenced
         * without a null check.
         */
        Radio111255 owner;

        @Override
        protected final void onPostExecute(Object obj) {
            // doInBackground always returns a Boolean, so this cast cannot fail on its own result.
            Boolean changed = (Boolean) obj;

            // No redraw when the task was cancelled (onStop cancels it), when nothing changed, or
            // when the list view is gone.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;

            // Both a playlist and a bound cache service are needed; without either, no entry is
            // touched and the result stays false.
            if ((currentPlaylist != null) && (owner.audioCacheService != null)) {
                // When storage is unavailable, a cached file is treated as absent even if it
                // exists, so cached entries get demoted below.
                boolean cachingEnabled = CacheConditions.isStorageAvailable();
                // Gates only the start of QUEUED downloads; the state fixes in the loop run
                // regardless.
                boolean manageDownloads = CacheConditions.canDownload();

                if (owner.audioService != null) {
                    // Rows can only be the service's current track when the service is playing
                    // this same playlist.
                    boolean linked = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (linked) {
                        currentTrack = owner.audioService.getCurrentItem();
                    } else {
                        // When the playlists differ, rows are compared against this placeholder
                        // rather than against the service's real track.
                        currentTrack = AudioItem.empty();
                    }

                    int size = owner.playlist.size();

                    // Checks cancellation on every row, so a cancelled pass can stop partway with
                    // some entries already updated.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }

                        String fromUri = playlistItem.uri;
                        // Despite its name, this flags whether the row is the track the service
                        // currently holds; it says nothing about the cache.
                        boolean cachedItem = playlistItem.isSameAs(currentTrack);
                        if (owner.audioCacheService.contains(fromUri)) {
                            CacheItem item = owner.audioCacheService.getItem(fromUri);
                            // An entry flagged as cached keeps that flag only while caching is
                            // enabled and its file is found through cacheFileExists.
                            if (item.cached) {
                                // link-only entries without a cached file are dropped
                                if (!(cachingEnabled && owner.cacheFileExists(item.fileName))) {
                                    owner.audioCacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && owner.cacheFileExists(item.fileName)) {
                                    owner.audioCacheService.setDownloaded(fromUri, true);
                                } else {
                                    owner.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // QUEUED entries start downloading only when downloads are allowed and
                            // the row is downloadable and not a live stream. PLAYING or STREAMING
                            // entries are set to STOPPED unless the row is the service's current
                            // track in the matching playlist.
                            CacheItem.CacheState state = item.state;
                            if (manageDownloads && (state == CacheItem.CacheState.QUEUED)) {
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    owner.audioCacheService.download(playlistItem.uri);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                    && (!linked || !cachedItem)) {
                                owner.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's cache state copies the service: playing while
                        // streaming gives STREAMING, other playing gives PLAYING, and paused gives
                        // PAUSED. A stopped service leaves the entry alone.
                        if (linked && cachedItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                            } else {
                                // Skips the changed flag when the service is neither playing nor
                                // paused, because no state was written.
                                continue;
                            }
                            changed = true;
                        }
                    }
                } else {
                    // audio service is not instantiated
                    int size = owner.playlist.size();

                    // With no audio service bound, only file presence is reconciled; playback
                    // states are left as they are.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }

                        String fromUri = playlistItem.uri;
                        if (owner.audioCacheService.contains(fromUri)) {
                            CacheItem item = owner.audioCacheService.getItem(fromUri);
                            if (item.cached) {
                                if (cachingEnabled && owner.cacheFileExists(item.fileName)) {
                                    // Cached entry whose file is still present: nothing to update.
                                    continue;
                                }
                                owner.audioCacheService.setDownloaded(fromUri, false);
                            } else {
                                // Only DOWNLOADED entries are rechecked; every other state is left
                                // for the pass that has a service.
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && owner.cacheFileExists(item.fileName)) {
                                    owner.audioCacheService.setDownloaded(fromUri, true);
                                } else {
                                    owner.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            // For example, one row flagged cached whose file was deleted gets
            // setDownloaded(false). The task returns true, and onPostExecute notifies the adapter.
            return new Boolean(changed);
        }
    }

    /**
     * Registered in onStart on the local broadcast manager for the service's STATE_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR actions, and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is dropped unless the service's playlist matches this screen's, so
            // playback started from another list never changes these controls.
            boolean playing = isPlayingCurrent();
            String action = intent.getAction();

            if (!playing) {
                return;
            }

            if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
                int playerType = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state;

                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing, so the sender must always
                // put a valid state name.
                state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // A new track is loading: show its title and the pause button, end any pause
                    // blinking with the time visible, and reset the position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkRunner != null) {
                            if (currentTimeView != null) {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // The seek bar may not have been looked up yet, or onStop may have cleared it,
                    // so it is fetched again before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkRunner != null) {
                            if (currentTimeView != null) {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // A stop clears a track title but keeps the "no track" message on screen.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateNowPlaying also schedules progressRunner, so the time starts
                        // ticking again.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);

                        if (blinkRunner != null) {
                            if (currentTimeView != null) {
                                blinkRunner.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        // Shows the play button and starts the blink timer, so the time view
                        // flashes while paused.
                        updatePlayPauseButtons(false);

                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;

                    default:
                        break;
                }
                // recyclerView is assigned in onCreate, before onStart registers this receiver, so
                // it is set here. Redrawing lets rows show the new playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same value drives the seek bar progress and the formatted time, so the
                    // seek bar's range must use the same units that TimeFormatter.format expects.
                    int position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the "no track" message. A real text is blanked
                // when the service is stopped and the title is not already "no track", which
                // matches the Stopped handling above.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if (!"com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvanix.wisconsinusa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Handles replies from Radio111255_PlaylistManager to the LOAD, EXPAND and SAVE requests. The
     * playlist itself does not travel in the intent; it is read from the manager's static current
     * playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist synchronizedPlaylist;

            if ("com.fenvanix.wisconsinusa.Radio111255.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or holds one matching the old list, and only then is the service
                // handed the new list below.
                boolean isPlaying =
                        (audioService != null)
                                && ((audioService.getPlaylist() == null)
                                        || audioService.getPlaylist().matches(playlist));
                // Repeat mode is reset to OFF on every load. Shuffle is carried over from
                // currentShuffleMode, which still sees the old playlist at this point.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                synchronizedPlaylist = Radio111255_PlaylistManager.getCurrentPlaylist();

                if (synchronizedPlaylist != null) {
                    playlist = synchronizedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order matters. Syncing first copies the service's current index and
                    // playback state into the new list; refreshList then rebinds rows and may
                    // auto-play; only then is the merged list saved back.
                    syncWithService(playlist);
                    refreshList();
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null) {
                        // Restores the pause blinking when the screen comes back to a paused track
                        // of this list.
                        if (isPlayingCurrent() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                        }
                    }
                }
            } else if ("com.fenvanix.wisconsinusa.Radio111255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so it is rebuilt from resources; expandPlaylist
                // shows the refresh spinner until PLAYLIST_EXPANDED or an expand error arrives.
                expandPlaylist();
            } else if ("com.fenvanix.wisconsinusa.Radio111255.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load, except that the manager already saved the list
                // (SAVE_AFTER_EXPANDING), so savePlaylist is not called. The spinner is hidden
                // even if no playlist came back.
                boolean isPlaying =
                        (audioService != null)
                                && ((audioService.getPlaylist() == null)
                                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                synchronizedPlaylist = Radio111255_PlaylistManager.getCurrentPlaylist();

                if (synchronizedPlaylist != null) {
                    playlist = synchronizedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);
                    refreshList();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshSpinner();
            } else if (!"com.fenvanix.wisconsinusa.Radio111255.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvanix.wisconsinusa.Radio111255.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no action. For ERROR, a STATUS extra that is not a
                // PlaylistStatus name makes valueOf throw; only ERROR_EXPANDING changes the UI, by
                // stopping the spinner.
                String status = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the share text for one row. For example, title "Song", album "A", artist "B" and year
     * "1999" give "Song (A, B, 1999)"; a title with only a year gives "Song (1999)". A shareable
     * uri is appended after a space. An item with no title falls back to its uri alone, whether
     * shareable or not.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";

        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                trackDescription = trackTitle;
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasTrackAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasTrackArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasTrackYear = (trackYear != null) && (trackYear.length() > 0);
                if (hasTrackAlbum || hasTrackArtist || hasTrackYear) {
                    String trackInfo = trackDescription + " (";
                    StringBuilder builder;

                    if (hasTrackAlbum) {
                        trackInfo += trackAlbum;
                        if (hasTrackArtist) {
                            trackInfo += ", " + trackArtist;
                        }
                        if (hasTrackYear) {
                            builder = new StringBuilder();
                            trackInfo = builder.append(trackInfo).append(", ").append(trackYear).toString();
                        }
                    } else if (hasTrackArtist) {
                        trackInfo += trackArtist;
                        if (hasTrackYear) {
                            builder = new StringBuilder();
                            trackInfo = builder.append(trackInfo).append(", ").append(trackYear).toString();
                        }
                    } else if (hasTrackYear) {
                        builder = new StringBuilder();
                        trackInfo = builder.append(trackInfo).append(trackYear).toString();
                    }
                    trackDescription = trackInfo + ")";
                }
                if (item.hasShareableUri()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            } else {
                String link = item.uri;
                if ((link != null) && (link.length() > 0)) {
                    trackDescription = item.uri;
                }
            }
        }

        // An empty result lets the share callers substitute the station name instead of formatting
        // an empty listening_to message.
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    private boolean cacheBound;
    /**
     * Set by cacheConnection. CacheSyncTask needs it; the download and delete menu actions fall
     * back to intents sent to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Station id, looked up once in onCreate when still -1, and used to fetch the station name for
     * share text.
     */
    int appIndex = -1;
    /**
     * Carries a ringtone request (code 1 ringtone, 2 notification, 3 alarm) and its row index
     * across the confirm dialog, the system settings screen and the permission prompt; -1 means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text of one still showing instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;

    /**
     * Its first completely visible position is stored as "listIndex", and refreshList scrolls back
     * to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item; its action view shows progress while the playlist is expanded.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested before the refresh menu item existed. It is saved as
     * "StartProgressWhenActionReady", and onCreateOptionsMenu replays it.
     */
    private boolean refreshSpinning;

    /**
     * Whether the options menu has the refresh item.
     */
    private boolean refreshNeeded;

    /**
     * The list shown on screen. It may be swapped for the service's own instance when they match
     * (onServiceConnected) or for the manager's list after a load or expand.
     */
    private Playlist playlist;

    /**
     * Obtained from the binder in playbackConnection; it stays null until then and is cleared
     * again in onDestroy.
     */
    private AudioService audioService;

    /**
     * These start false and nothing in this class sets them, so the context menu offers no
     * ringtone, notification or alarm entry and groups 1 to 3 are ignored on selection.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * shareEnabled gates the per-row share entry and its handler; shareVisible decides whether the
     * toolbar share action is kept or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Visibility the next blink tick applies; it flips on each tick.
     */
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    /**
     * Created during construction on the UI thread, so runnables posted from fetch callbacks run
     * on the main thread where dialogs may be changed.
     */
    private final Handler handler = new Handler();

    // toggles the current time view while paused
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick applies the stored visibility and then inverts it, so successive ticks
                // alternate between visible and invisible.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Display rotation captured in onCreate; it stays -1 if no display is returned.
     */
    private int rotation = -1;
    /**
     * Row to play automatically, read from the "AutoPlayTrack" extra only on a fresh create; -1
     * means none. The first of onServiceConnected or refreshList that runs with both playlist and
     * service present consumes it.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The later null checks guard against the binder's reference yielding no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist hand-over below and only acts if the service already plays
            // a matching list, for example when returning to a screen whose track is still
            // playing.
            updateNowPlaying();

            if (audioService != null) {
                if (isPlayingCurrent()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist sp = audioService.getPlaylist();

                if ((sp == null) || (sp.size() == 0)) {
                    // the service has no playlist, so give it the activity's
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // the service already plays this playlist, so follow its state
                    if (playlist.matches(sp)) {
                        // Adopting the service's instance means later index and mode changes made
                        // through either reference affect the same object the service plays from.
                        playlist = sp;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) (recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }
                }

                // Auto-play is allowed only when the service is stopped, or paused on some other
                // list, so a track of this list that is already playing or paused is never
                // restarted.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track wins over the default start. Both flags are cleared even when
                // auto-play was not allowed, so it is attempted at most once per create.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing the flag makes playTrack bind again instead of assuming a live connection.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Calls mergeCacheFile with "audio_cache.dat" and then selectCache with this screen's
            // own file name, before any cache lookups by this screen.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.mergeCacheFile("audio_cache.dat");
            audioCacheService.selectCache("Radio111255_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * The track info dialog's content. It is filled by showTrackInfo or the track info callback,
     * read by onPrepareDialog, and saved in onSaveInstanceState so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose info is being fetched. It is set before showDialog(3), cleared once a result
     * arrives, and saved as "GettingTrackInfo" so onCreate knows a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared in isNewHtml: a live stream whose uri equals this value skips the metadata fetch
     * and shows empty stats. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from the manager rather than straight from resources. It gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh create not launched from a notification; it makes track 0 play once the
     * service and playlist are both ready.
     */
    private boolean autoPlayOnStart;
    /**
     * Set true when a non-configuration instance is retained and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog should be shown; the dialog's OK and cancel listeners clear
     * it, and it is saved as "ShowingTrackInfo".
     */
    boolean showingTrackInfo;
    private CacheServiceHandle trackInfoLoader;
    /**
     * Views looked up lazily; onStop clears titleView and seekBar so they are found again later.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The local is always null at the check, so the order is: the playlist's mode, else the
     * service's mode, else SEQUENTIAL. For example, with no playlist and a service in SHUFFLE, it
     * returns SHUFFLE. A playlist whose mode is null returns null.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private SharedPreferences getPrefs() {
        // A fixed-name file, separate from the per-activity getPreferences file that holds the
        // list position, stores the shuffle and repeat modes.
        return getSharedPreferences("com.fenvanix.wisconsinusa.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, which happens for example when no row is completely visible, is stored
            // as 0 so refreshList scrolls to the top.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    // Playback state and current index are written only when a playlist exists;
                    // the list position is written in every case. commit() writes synchronously
                    // before onPause returns.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The common gate for UI updates: true only when the service is bound and is playing from a
     * playlist matching this screen's.
     */
    private boolean isPlayingCurrent() {
        return (audioService != null)
                && (playlist != null)
                && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // The WRITE_SETTINGS check exists only from API 23; earlier versions grant it at install,
        // so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE means the device
        // cannot take calls, so the ringtone entry is hidden and ringtone setting is refused.
        return (manager == null)
                || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean cacheFileExists(String fileName) {
        // Needs the cache service to resolve the file's path; a null or empty name is never
        // treated as existing.
        return (audioCacheService != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    // Brings the given playlist in line with the one held by the audio service.
    private void syncWithService(Playlist synchronizedPlaylist) {
        // Does nothing unless both the service and the given playlist exist.
        if ((audioService != null) && (synchronizedPlaylist != null)) {
            Playlist playbackPlaylist = audioService.getPlaylist();

            if (playbackPlaylist != null) {
                Playlist.ensureInitialized();
                // Compares with the playlist field, not the argument. The receivers assign the
                // field first, so a service already holding that same object skips the index
                // matching and only copies the state.
                if (!playbackPlaylist.equals((Object) playlist)) {
                    // A service holding an unrelated playlist is left alone: the method returns
                    // before handing over the given list.
                    if (!playbackPlaylist.matches(synchronizedPlaylist)) {
                        return;
                    }

                    // The service's index is trusted when its own list still has the current item
                    // at that index; otherwise the item is searched for in the new list, by item
                    // and then by uri. For example, if the current item moved from index 2 to 5
                    // and the service's index no longer points at it, index 5 is found and
                    // applied.
                    int itemIndex = playbackPlaylist.getCurrentIndex();
                    if ((itemIndex == -1)
                            || !AudioItem.areSame(playbackPlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            itemIndex = synchronizedPlaylist.indexOf(item);
                            if (itemIndex == -1) {
                                itemIndex = synchronizedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }
                    // An index not found (-1) leaves the new list's current index unchanged.
                    if (synchronizedPlaylist.isValidIndex(itemIndex)) {
                        synchronizedPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                synchronizedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached whenever both are present, unless the playlists did not match above; the
            // service then plays from the given list.
            audioService.setPlaylist(synchronizedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Entry point for codes 1 to 3. The pending fields are recorded first, so the permission
     * result can finish the job. With storage permission already granted the tone is set at once
     * and the pending fields are cleared; otherwise an explanation dialog or the system prompt
     * follows, and onRequestPermissionsResult completes it.
     */
    private void startPermissionThenSet(final int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestValue = index;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio111255.this,
                                                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing drops the pending request, so a
                                        // later permission grant cannot act on it.
                                        pendingRequestCode = -1;
                                        pendingRequestValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
    }

    /**
     * Needed on API 23+ when this app may not write system settings. The pending request is kept
     * until onActivityResult sees request code 50.
     */
    private void requestWriteSettings(final int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestValue = index;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system screen for this application's own package,
                                // where the user can grant write access.
                                intent.setData(Uri.parse("package:com.fenvanix.wisconsinusa"));
                                startActivityForResult(intent, 50);
                                // the pending request continues in onActivityResult()
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
    }

    /**
     * Sets the mode on the screen's playlist and on the service's playlist, which may be different
     * objects; unlike repeat mode, the service itself is not called. The mode is persisted by enum
     * name under "PLAYLIST_MODE". A null or empty message, as sent from the options menu, shows no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }

        Playlist sp;
        if (audioService != null) {
            sp = audioService.getPlaylist();
        } else {
            sp = null;
        }

        if (sp != null) {
            sp.shuffleMode = playlistMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * The service is told directly through setRepeatMode, the screen's playlist is updated, and
     * the enum name is persisted under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode playlistMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(playlistMode);
        }

        if (playlist != null) {
            playlist.repeatMode = playlistMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                // Created once with an empty text and then only retargeted, so repeated messages
                // replace each other.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that tells them apart by the "which" argument; back or
        // an outside tap goes to the cancel listener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * The color applied to the player's text and icons.
     */
    private int themeColor = -536870913;
    /**
     * Accent variant derived from themeColor in applyToolbarTheme; it falls back to themeColor
     * when the theme attribute cannot be resolved.
     */
    private int themeColorDark = -536870913;

    /**
     * A color of -1 means the primary color is resolved from the toolbar theme; if that attribute
     * is missing, themeColor keeps its previous value. Any other value is used directly. The play,
     * pause and stop icons are then tinted and the title and time text recolored. onCreate passes
     * -1; onToolbarSwatchReady passes the swatch's contrast color.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, resId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        themeColorDark = themeColor;
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            themeColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, resId), themeColor);
        }

        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        iconView = (ImageView) findViewById(R.id.stop);
        if (iconView != null) {
            iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row with an item, not
     * a live stream, and telephony for the ringtone type. Each failure shows a long toast naming
     * the problem. Only when every check passes does SetRingtoneService receive the item, the
     * playlist folder and the tone type.
     */
    private void setRingtoneFromItem(int selectedItem, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(selectedItem)) {
                    item = playlist.getItem(selectedItem);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent tonesIntent = new Intent(this, SetRingtoneService.class);
                            tonesIntent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", item);
                            tonesIntent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            tonesIntent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(tonesIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String title) {
        // Recorded before the view lookup, so onSaveInstanceState keeps the text even if the
        // layout has no title view yet.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void playTrack(int selectedItem) {
        if (playlist != null) {
            // The current index is moved even if playback cannot start below, so the list
            // highlights the chosen row.
            playlist.setCurrentIndex(selectedItem);
        }

        // The item comes from the adapter rather than the playlist. recyclerView is assigned in
        // onCreate before any path reaches here.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(selectedItem);
        }

        // Without a bound service nothing is sent; only the index change above takes effect.
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent podcastIntent =
                    new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

            podcastIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", selectedItem);
            startService(podcastIntent);

            // Clearing the cached view makes updateNowPlaying, which only sets the title when
            // titleView is null, take the new track's text from the service.
            titleView = null;

            // If the connection dropped, the service is bound again with the same intent and the
            // refresh is left to onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(
                        podcastIntent,
                        this.playbackConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    private String ringtoneTypeLabel(int ringtoneType) {
        int labelResId;
        // Any type other than these three throws; every caller in this class passes one of the
        // three RingtoneManager constants.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelResId);
    }

    /**
     * Whether the audio service is bound, and whether binding is in progress.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService so onStart does not bind a second time while a connection is pending;
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBinding = false;

    private void expandPlaylist() {
        final Intent manager =
                new Intent(
                        "com.fenvanix.wisconsinusa.Radio111255.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Radio111255_PlaylistManager.class);

        // Seeds the manager's static current playlist with one built from the path and modes only,
        // without the resource arrays that onCreate adds. The manager fills it from the resource
        // ids passed below.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Radio111255/radio_playlist_482859_504518_111255";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = currentShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        Radio111255_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        manager.putExtra(
                "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio111255_track_files);
        manager.putExtra(
                "com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio111255_track_titles);
        manager.putExtra(
                "com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio111255_track_descriptions);
        manager.putExtra(
                "com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio111255_track_types);
        manager.putExtra(
                "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME",
                "Radio111255_playlist.json");

        // Save the list after expanding.
        manager.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The manager saves the expanded list and broadcasts PLAYLIST_EXPANDED or an ERROR; either
        // reply is what hides the spinner started next.
        startService(manager);
        showRefreshSpinner();
    }

    /**
     * Refreshes the list from the playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as click and context menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(
                            this, // parent activity context
                            this, // click listener
                            this, // context menu listener
                            playlist,
                            R.layout.audio_list_row_radio111255));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the position saved by savePlaybackState, defaulting to the top.
            int listPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPos);
            }
        }

        // The same auto-play rule as in onServiceConnected, for when the playlist arrives after
        // the service connected. For example, with autoPlayTrack 3 and a stopped service, track 3
        // plays and the field becomes -1. The flags are consumed only once a service is available.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Return the event name used when the user selects a track.
     *
     * @return "radio_event"
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A null uri is never new; a uri equal to lastBadHtml is treated as already known.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    void showTrackInfo(final AudioItem item, final ListenerStats result) {
        // Cleared first, so a state save from now on no longer records a fetch in progress.
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // Posted to the handler so the dialog changes run on the main thread, whatever thread
            // delivers the result.
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // builds a fresh one.
                    removeDialog(3);
                    // The empty stats object is compared by identity. Either it or null gives a
                    // title-only dialog with no stream section.
                    if ((result == null) || (result == ListenerStats.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        String shoutcastTitle = result.getSongTitle();
                        // A song title reported by the stream goes under the item title after a
                        // blank line, for example "Station" then "Song".
                        if (shoutcastTitle.length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        int titleId;
                        // Any nonzero stream status counts as online.
                        if (result.streamStatus != 0) {
                            titleId = R.string.metadata_status_online;
                        } else {
                            titleId = R.string.metadata_status_offline;
                        }
                        String statusLine = getString(titleId);
                        trackInfoShoutcast =
                                statusLine
                                        + newLine + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
                                        + newLine + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
                                        + newLine + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
                                        + newLine + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                    }

                    // Stream items show no artist, album or year, so these are cleared to keep a
                    // previous track's values out of the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which copies these fields into the
                    // dialog's views.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id selects the action and the item id carries the row position;
        // onContextItemSelected decodes both. Rows outside the playlist get no menu.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Group 6 opens the track info dialog. It is added only when the row has an item.
                menu.add(
                        6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device that can take calls.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu
                        .add(
                                4,
                                position,
                                0,
                                R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position comes back as the item id; -1 means the entry is not one of this list's
        // row entries.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Groups 1 to 3 first ensure the app may write settings, via the system screen if
                // needed, and then the storage permission, before the tone is set.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startPermissionThenSet(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startPermissionThenSet(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startPermissionThenSet(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(position);
                        if (listItem != null) {
                            String description = describeTrack(listItem);
                            // An empty description falls back to the station name.
                            if (description.length() == 0) {
                                String activityName = StationUtils.getStationName(this, appIndex);
                                description = getString(R.string.listening_to, activityName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(position);
                    if (listItem != null) {
                        listItem.type.isLiveStream();
                        pendingTrackItem = listItem;
                        // Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch
                        // for pendingTrackItem.
                        showDialog(3);
                    }
                }
                break;

            case 16:
                // Pause (16) and stop (17) act only when the row is the current track of the list
                // the service is playing; otherwise nothing happens.
                if ((audioService != null)
                        && (playlist != null)
                        && (playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent =
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if ((audioService != null)
                        && (playlist != null)
                        && (playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                if ((audioService != null)
                        && (playlist != null)) {
                    boolean playingCurrent =
                            (playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(position);

                    boolean playlistUpdated = false;
                    // The current track is stopped first. The row's cached length is then reset to
                    // 0 through the cache service, and the list redrawn. With neither a current
                    // track nor a cache service, nothing changes.
                    if (playingCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setLength(playlist.getUri(position), 0);
                        }

                        playlistUpdated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setLength(playlist.getUri(position), 0);

                        playlistUpdated = true;
                    }

                    if (playlistUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 14:
            case 15:
                // Play entries behave like a row tap.
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case 11:
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(position);
                    if ((listItem != null) && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from
                        // RequestCodes.next(). This keeps the load and play intents, and those
                        // of earlier downloads, distinct instead of letting the system match and
                        // reuse one for another.
                        int requestCode = RequestCodes.next();
                        // The play intent below names the playlist by id and manager prefix, and
                        // carries an intent for reloading it, so the service can play the row
                        // without this screen.
                        Playlist sp = playlist;

                        String title = listItem.title;

                        // plays the item once the cache service has it
                        Intent playIntent =
                                new Intent(
                                        "com.fenvanix.wisconsinusa.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);

                        // Player type 3 is also used for every other playback request from this
                        // screen.
                        playIntent.putExtra(
                                "com.fenvanix.wisconsinusa.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra(
                                "com.fenvanix.wisconsinusa.extra.PLAYER_TYPE",
                                3);

                        if (sp != null) {
                            playIntent.putExtra(
                                    "com.fenvanix.wisconsinusa.extra.PLAYLIST_ID",
                                    sp.id);
                        }
                        playIntent.putExtra(
                                "com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio111255_PlaylistManager.getPrefix());

                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra(
                                    "com.fenvanix.wisconsinusa.extra.TITLE",
                                    title);
                        }

                        // lets the audio service reload the playlist
                        Intent loadIntent =
                                Radio111255_PlaylistManager.buildLoadIntent(
                                        this,
                                        "Radio111255_playlist.json");
                        // The reload intent gets its own request code as well, so it is not
                        // matched with the play intent created next.
                        PendingIntent loadPending =
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0);
                        playIntent.putExtra(
                                "com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT",
                                loadPending);

                        final PendingIntent playPending =
                                PendingIntent.getService(
                                        this,
                                        requestCode,
                                        playIntent,
                                        0);

                        // Returning true still marks the menu item as handled.
                        if (playPending == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // The play PendingIntent is fired once the download completes. A bound
                        // cache service receives it directly; otherwise the same request goes as a
                        // DOWNLOAD intent with AUTOPLAY true.
                        if (audioCacheService != null) {
                            audioCacheService.download(listItem.uri, false, true, playPending);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            cacheIntent.putExtra(
                                    "com.fenvanix.wisconsinusa.extra.FROM_URI",
                                    listItem.uri);
                            cacheIntent.putExtra(
                                    "com.fenvanix.wisconsinusa.extra.AUTOPLAY",
                                    true);
                            cacheIntent.putExtra(
                                    "com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT",
                                    playPending);

                            startService(cacheIntent);
                        }

                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Download only: the same two paths as above, but with AUTOPLAY false and no play
            // intent.
            case 12:
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(position);
                    if ((listItem != null) && listItem.isDownloadable()) {
                        if (!listItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(listItem.uri);
                            } else {
                                Intent intent =
                                        new Intent(
                                                "com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                intent.putExtra(
                                        "com.fenvanix.wisconsinusa.extra.FROM_URI",
                                        listItem.uri);
                                intent
                                        .putExtra(
                                                "com.fenvanix.wisconsinusa.extra.AUTOPLAY",
                                                false);

                                startService(intent);
                            }
                        }
                    }
                }
                break;

            // Delete needs only a row item; no downloadable or live stream check is made.
            case 19:
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(position);
                    if (listItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(listItem.uri);
                        } else {
                            Intent intent =
                                    new Intent(
                                            "com.fenvanix.wisconsinusa.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                            intent
                                    .putExtra(
                                            "com.fenvanix.wisconsinusa.extra.FROM_URI",
                                            listItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancel works only through a bound cache service; without one, nothing is done.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem listItem = playlist.getItem(position);
                        if (listItem != null) {
                            audioCacheService.cancelDownload(listItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Asks the manager to load the saved JSON playlist when it is younger than staleDuration
     * milliseconds. It replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * triggers an expand. onCreate and onRestart pass 86400000 (24 hours); onCreate passes 0 while
     * track info is shown or being fetched.
     */
    private void loadPlaylistIfStale(long staleDuration) {
        Intent intent =
                new Intent(
                        "com.fenvanix.wisconsinusa.Radio111255.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Radio111255_PlaylistManager.class);
        intent.putExtra(
                "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME",
                "Radio111255_playlist.json");
        intent.putExtra(
                "com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                staleDuration);
        startService(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result is checked, because each request asks for the single
                // storage permission.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared for every request code, including those passed on to the
        // superclass.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettings. If access is now
        // granted, the request continues to the storage permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestValue != -1)) {
                    startPermissionThenSet(pendingRequestCode, pendingRequestValue);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's playlist to the service and starts at its current index, or
            // 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent =
                            new Intent(
                                    audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    intent.putExtra(
                            "com.fenvanix.wisconsinusa.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.fenvanix.wisconsinusa.extra.PLAYER_TYPE",
                            3);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }  else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
            }  else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it is playing this list;
                // otherwise the local cursor moves and the rows are redrawn to show it.
                if (isPlayingCurrent()) {
                    Intent intent =
                            new Intent(
                                    audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    Intent intent =
                            new Intent(
                                    audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode smode = currentShuffleMode();
                // Toggles between SEQUENTIAL and SHUFFLE; any other mode, including null, is
                // switched to SEQUENTIAL.
                if (smode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
                // when there is no playlist or mode.
                Playlist.RepeatMode rmode = ((playlist != null) && (playlist.repeatMode != null))
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (rmode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio111255_activity_title);

        // The controls are inflated from the stub before the buttons are looked up, because the
        // buttons live in the inflated layout. NO_ID (-1) lets the inflated root keep its own id.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);

            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }


        // The layout must contain this view; later code uses recyclerView without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIndex == -1) {
            appIndex = StationUtils.getStationId(this);
        }

        // true while track info is shown or still being fetched
        boolean trackInfoPending;
        // Restores what onSaveInstanceState wrote. A fetch that was in progress counts as pending
        // track info even if the dialog was not yet showing.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // We can get this from a notification, in which case we don't play at startup.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Auto-play extras apply only to a fresh create, never after recreation.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Starting from a notification, or recreating, never auto-plays track 0.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // When the manager is already loading or expanding, its broadcast will deliver the list,
        // so nothing is built here.
        boolean newPlaylist =
                !Radio111255_PlaylistManager
                        .isLoadingOrExpanding(this);

        if (newPlaylist) {
            boolean isExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Radio111255_track_types,
                            R.array.Radio111255_track_files
                    );

            playlistExpandable = isExpandable;

            // An expandable list is loaded from the saved file through the manager, and
            // PlaylistManagerReceiver installs it. Otherwise the list is built synchronously from
            // the resource arrays and shown at once.
            if (isExpandable) {
                refreshNeeded = true;

                // synchronized when the playlist manager reports the loaded playlist
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Radio111255/radio_playlist_482859_504518_111255";
                Playlist.PlaylistExpander resourceBuilder =
                        playlistBuilder.withResources(
                                this,
                                R.array.Radio111255_track_files,
                                R.array.Radio111255_track_titles,
                                R.array.Radio111255_track_descriptions,
                                R.array.Radio111255_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // After recreation the restored flags are kept. On a fresh create they are recomputed,
            // and the spinner is resumed if an expand is running.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Radio111255_track_types,
                                R.array.Radio111255_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio111255_PlaylistManager
                    .isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme resolve the color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is the track info alert, 3 the progress dialog shown while info is
        // fetched.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(
                                        android.R.string.ok,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public final void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // Both OK and cancel clear the flag, so the dialog
                                                // is not shown again after recreation.
                                                showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });

                return builder.create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request creates it anew.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat items act only with a playlist. The shuffle items leave result false, so the
        // superclass also receives them.
        int id = item.getItemId();
        boolean result = false;

        switch (id) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.share: {
                String description = "";
                // Text from the service is used unless it is the "no track" message, and a
                // shareable uri of the current item is appended. Without a current track in the
                // service, the local current row is described. The station name is the last
                // fallback.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String text = audioService.getNowPlayingText();
                    if ((text != null) && (text.length() > 0) && !text.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    description = describeTrack(playlist.getCurrentItem());
                }

                if (description.length() == 0) {
                    String activityName = StationUtils.getStationName(this, appIndex);
                    description = getString(R.string.listening_to, activityName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                result = true;
                break;
            }

            case R.id.refresh:
                // The scroll position is saved first, so refreshList returns to it after the
                // rebuild.
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            default:
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and current track on every pause.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view;
        TextView textView;
        View lineView;
        View headingView;
        ScrollView scrollView;

        switch (id) {
            case 2:
                // Called every time the dialog is displayed, so fill in the current track info.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        view = trackInfoView;
                        textView = (TextView) view.findViewById(R.id.title_text);
                        if (textView != null) {
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                textView.setText(trackInfoTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Artist, album, year, stream stats and description follow one rule:
                        // heading, divider and text are shown together only when the text is
                        // non-empty, and otherwise all three are GONE.
                        headingView = view.findViewById(R.id.artist_heading);
                        lineView = view.findViewById(R.id.artist_line);
                        textView = (TextView) view.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = view.findViewById(R.id.album_heading);
                        lineView = view.findViewById(R.id.album_line);
                        textView = (TextView) view.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = view.findViewById(R.id.year_heading);
                        lineView = view.findViewById(R.id.year_line);
                        textView = (TextView) view.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = view.findViewById(R.id.shoutcast_heading);
                        lineView = view.findViewById(R.id.shoutcast_line);
                        textView = (TextView) view.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = view.findViewById(R.id.description_heading);
                        lineView = view.findViewById(R.id.description_line);
                        textView = (TextView) view.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                scrollView = (ScrollView) view.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    final ScrollView scroller = scrollView;

                                    // Posted so the scroll runs after the dialog has laid out its
                                    // content; otherwise the restored offset could exceed the
                                    // current height.
                                    scroller.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scroller.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 3: {
                // Starts the fetch for the row chosen in the context menu. A live stream gets
                // listener stats unless its uri equals lastBadHtml. A bundled asset is read
                // through its file descriptor; anything else is fetched over its uri. With no
                // item, the progress dialog is just removed.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {

                                @Override
                                public void onResult(ListenerStats result) {
                                    showTrackInfo(item, result);
                                }
                            });
                            pendingTask = task;
                            task.execute(new String[] {item.uri});
                            break;
                        }
                        // A known uri skips the network and shows the dialog with empty stats at
                        // once.
                        showTrackInfo(item, ListenerStats.empty());
                        break;
                    }

                    pendingTrackItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {

                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            // Results from the asset and stream tasks are handled by
                            // Radio111255_TrackInfoCallback for this activity and item.
                            new Radio111255_TrackInfoCallback(Radio111255.this, item).onTrackInfo(result);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String fromUri = item.uri;
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            // For example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3". A
                            // null or empty folder, or a playlist not yet loaded, uses the uri
                            // alone.
                            String assetPath = (audioFolder != null) && (!"".equals(audioFolder))
                                    ? audioFolder + "/" + fromUri : fromUri;
                            // openFd throws IOException when the asset cannot be opened, for
                            // example when it does not exist at the joined path.
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // On failure the pending markers are cleared and the progress dialog
                            // is removed, so the screen is not left waiting.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                        break;
                    }

                    StreamInfoTask httpTask = new StreamInfoTask(listener);
                    pendingTask = httpTask;
                    httpTask.execute(new String[] {item.uri});
                    break;
                }

                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * The inflated track info dialog content.
     */
    private View trackInfoView;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed lists are rechecked. After an expand the list is expanded again;
        // after a save it is reloaded when older than 24 hours.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus =
                    Radio111255_PlaylistManager
                            .readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Dismiss the refresh progress spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            // Also clears the deferred flag, so a later menu rebuild does not start the spinner
            // again.
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The fetch item is saved only when one is in progress; onCreate treats its presence as
        // pending track info.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read from the live view only while it is shown; otherwise
        // the previous value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor binding. The START action with player type 3 matches
        // what playback requests use.
        if (!(serviceBound || serviceBinding)) {
            serviceBinding = true;
            Intent intent =
                    new Intent(
                            "com.fenvanix.wisconsinusa.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            intent.putExtra(
                    "com.fenvanix.wisconsinusa.extra.PLAYER_TYPE",
                    3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start; the null checks pair with
        // onStop, which unregisters them and clears the fields.
        if (audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.fenvanix.wisconsinusa.Radio111255.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.Radio111255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.Radio111255.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.Radio111255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.Radio111255.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the title, time and buttons when the service is already connected.
        updateNowPlaying();
    }

    /**
     * Shows the refresh progress spinner, or defers it until the menu item exists.
     */
    private void showRefreshSpinner() {
        boolean delaySpinner = false;

        // Without the menu item the spinner is deferred: refreshSpinning becomes true and
        // onCreateOptionsMenu calls this method again. When the item exists, the flag becomes
        // false because nothing remains pending.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            delaySpinner = true;
        }

        refreshSpinning = delaySpinner;
    }

    /**
     * Updates the title, time and play/pause buttons from the audio service.
     */
    private void updateNowPlaying() {
        // Does nothing unless the service is playing this list.
        if ((audioService != null) && isPlayingCurrent()) {
            if (audioService.hasCurrentTrack()) {
                // The title is taken from the service only when the view reference was cleared, as
                // after onStop or playTrack.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // The first progress tick is one second later; progressRunner keeps
                        // rescheduling itself while playing.
                        currentTimeView.postDelayed(progressRunner, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while this list is playing; otherwise play shows. Exactly
        // one of the two is visible.
        boolean isPlayingCurrent = isPlaying && isPlayingCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlayingCurrent ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlayingCurrent ? View.VISIBLE : View.GONE);
        }
    }

    // updates the seek bar and time once a second while playing
    private Runnable progressRunner = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                // Reschedules itself on whichever view exists and stops once the service is no
                // longer playing, so pausing or stopping ends the ticks.
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                } else {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunner, 1000);
                    }
                }
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem = null;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon, or removed entirely.
        if (shareVisible) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for manager-backed lists. A spinner requested before the
        // menu existed is started now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                // the spinner was requested before the menu item existed
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Return the parent class names.
     *
     * @return Gets the parent class names resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio111255_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running fetch, so its callback does not show dialogs on a destroyed screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;

        // Clearing the reference makes later callbacks skip their service calls.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A manager-backed list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio111255_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whether the connection finished or is still pending, then resets both flags so
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so they are looked up again; updateNowPlaying's title refresh depends on
        // titleView being null.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
        // Stops the pause blink and leaves the time visible, so the screen does not return with a
        // hidden time.
        if ((blinkRunner != null) && (currentTimeView != null)) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int palette, int contrast) {
        // A palette of -1 leaves the controls' background unchanged; the contrast value is passed
        // on as the tint, and -1 there means resolve it from the theme.
        if (palette != -1) {
            toolbarColor = palette;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(contrast);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * The playlist travels through the manager's static current playlist, not the intent, so it
     * must be set before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent(
                        "com.fenvanix.wisconsinusa.Radio111255.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Radio111255_PlaylistManager.class);
        saveIntent
                .putExtra(
                        "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME",
                        "Radio111255_playlist.json");
        Radio111255_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must provide the recycler, the music_controls stub, the title and
        // time views and the ad container used by onCreate.
        setContentView(R.layout.audio_main);
    }
}
