/*
 * Builds a radio station playlist, shows it in a RecyclerView and controls playback through a
 * bound AudioService. onCreate either builds the playlist from resource arrays or asks the
 * playlist manager service to load or expand it, and those results arrive later as local
 * broadcasts. onStart binds the audio service and registers three receivers, and onStop saves,
 * unbinds and unregisters them. When the service connects, its playlist and this one are
 * reconciled and a one-time auto-play may start; after that, service broadcasts keep the title,
 * time, seek bar and play/pause buttons current. Row taps, the row context menu and the options
 * menu lead to playback, sharing, ringtone, cache and repeat or shuffle actions, and a track-info
 * dialog starts background fetches whose results come back through handler posts.
 */
package com.fenvanix.wisconsinusa;

import android.Manifest;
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
 * The activity is its own click listener for the player buttons and its own listener for row
 * clicks and per-row context menus from AudioListAdapter. refreshPlaylistView builds that adapter
 * with this instance passed three times.
 */
public class Radio111266 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Request code for the system write-settings screen opened by requestSettingsPermission,
     * matched in onActivityResult. Storage permission requests use the ringtone type codes 1 to 3
     * as request codes instead, so this value must stay outside that range.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Name of the file the playlist manager service loads from and saves to. loadPlaylist,
     * savePlaylist and expandPlaylist send it as the FILENAME extra, and buildLoadIntent receives
     * it too.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio111266_playlist.json";
    /**
     * Path given to every playlist this activity builds, both in onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Radio111266/radio_playlist_482859_504518_111266";

    private static boolean enabled = true;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it
     * about this activity.
     */
    private static ParentReachability parentReachability = new ParentReachability();

    /**
     * Last toolbar color received in onToolbarSwatchReady, painted onto the background of the
     * player controls.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle, kept even when the title view is absent. It is saved as
     * StatusText and compared with the no_track string, so a stopped player blanks a real title
     * but leaves that message in place.
     */
    private String statusText;

    /**
     * Obtained early in onCreate. Every receiver in this class is registered and unregistered
     * through it, so these broadcasts stay inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Playlist shown in the list and handed to the service. It can be replaced by the service's
     * own instance when the two match, or by the manager's result, after which the adapter and the
     * service are pointed at the new object.
     */
    private Playlist playlist;
    /**
     * Set from the binder when the connection comes up, and null if the binder no longer holds the
     * service. It is cleared only in onDestroy and not on unbind in onStop, so code that checks it
     * for null can still reach a service from an earlier binding.
     */
    private AudioService audioService;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Values shown in the track info dialog, filled by showTrackInfo or TrackInfoResultHandler.
     * They are saved in onSaveInstanceState so a recreated activity can show the same dialog, and
     * the scroll offset resets to 0 whenever new values arrive.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It must be set before
     * showDialog(DIALOG_GET_TRACK_INFO), because onPrepareDialog reads it to choose and start the
     * fetch. It is cleared when a result, a failure or a cancel arrives, and it is saved as
     * GettingTrackInfo.
     */
    AudioItem pendingTrack;
    /**
     * Fetch task currently running for pendingTrack. It is kept so the loading dialog's cancel and
     * onDestroy can cancel it with interruption.
     */
    TrackInfoTask pendingTask;

    /**
     * URI of the latest stream whose metadata fetch gave no stats; isNewHtml refuses to fetch that
     * URI again. Only one URI is kept. volatile makes a write from the fetch listener visible to
     * whichever thread reads the field next.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the manager service must expand.
     * While it is set, onRestart reloads or re-expands the playlist and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * One-shot flag for a fresh start that was not opened from the notification.
     * onServiceConnected or refreshPlaylistView consumes it, playing track 0 when the service is
     * free, and then clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set while a configuration change retains the instance, and reset in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, present only when the menu was built with needRefreshAction set. Its
     * expanded action view stands for a refresh in progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the menu item existed, so
     * onCreateOptionsMenu can start it later. It is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should be showing. onPrepareDialog fills the dialog only
     * when it is set, and the dialog's buttons clear it. onCreate uses it to load the playlist
     * with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    private TrackInfoLoader trackInfoLoader;
    /**
     * Background cache check, cancelled and dropped in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * These views are looked up lazily and cached. onStop resets seekBar and trackTitleView to
     * null so the next use finds them again, and a null trackTitleView also lets refreshPlaybackUi
     * write the title.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Tint for the play, pause and stop buttons and for the title and time texts, plus the accent
     * derived from it. Both start from a fixed value and are replaced by applyToolbarColor.
     */
    private int controlColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBindRequested is set as soon as bindService is called, before the connection callback
     * sets serviceBound. This stops onStart and playTrack from binding twice; onStop resets both
     * flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Visibility the next blink tick applies to the time text; each tick flips it.
     */
    private boolean timeVisible = false;

    /**
     * Created while the activity is constructed on the main thread. Runnables posted to it from
     * fetch callbacks therefore touch dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation read in onCreate; it stays -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Station resource id, resolved once in onCreate while it is still -1. It supplies the share
     * text fallback when a track gives no text.
     */
    int stationIdRes = -1;

    /**
     * Reconciles this activity's playlist with the bound service and runs any pending one-time
     * auto-play. The UI refresh comes first, so the buttons and time show the service state before
     * playback may start below.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();

            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                // A paused service on this playlist makes the time text blink, the same as a
                // Paused broadcast would.
                if (state == AudioService.PlaybackState.Paused)
                {
                    if (progressBlinker != null)
                    {
                        progressBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no tracks takes this playlist as it is, with auto-play off so it
                // does not start on its own.
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When the service already holds a matching playlist, its instance is adopted
                    // so the current index and state are shared with the service, and the adapter
                    // is pointed at it. A service busy with a different playlist is left
                    // untouched.
                    if (playlist.matches(serviceList))
                    {
                        playlist = serviceList;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Auto-play may interrupt only a stopped service or one paused on another
                // playlist. For example, a service paused on this very playlist gives false, so
                // its paused track is kept.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && ! playlist.matches(audioService.getPlaylist()));
                // An explicit track from the launch intent wins over the start-up default of track
                // 0. Both flags are cleared even when playback was not allowed, so each request
                // acts at most once.
                if (autoPlayTrack >= 0)
                {
                    int trackIndex = autoPlayTrack;
                    if (canAutoPlay)
                    {
                        playTrack(trackIndex);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connection this keeps the cache service and its bound flag. It then merges the shared
     * cache file before selecting this activity's own cache file, in that order.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();

            cacheServiceBound = true;

            audioCacheService.mergeCacheFile("audio_cache.dat");
            audioCacheService.selectCache("Radio111266_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Disconnection clears the bound flag and the track info loader; audioCacheService
            // keeps its reference.
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Applies audio service broadcasts to the player controls. It is registered in onStart and
     * unregistered in onStop, and it ignores every broadcast while the service holds a playlist
     * that does not match this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only react to broadcasts for the playlist shown here
            if (! isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);

                // Enum.valueOf needs the extra to be the exact name of a PlaybackState constant. A
                // missing or unknown name throws instead of reaching the default branch.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state)
                {
                    case Stopped:
                        // Stopping resets the seek bar and time to zero and shows the play button.
                        // It also stops the blink and leaves the time visible, since a blink tick
                        // may have hidden it.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null && timeCurrentView != null)
                        {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // A real title is cleared, but the no_track message stays in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshPlaybackUi reads the position and title from the service and
                        // schedules the progress updater.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeCurrentView != null)
                        {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Shows the play button and starts the blink on the time text.
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                        {
                            progressBlinker.start();
                        }
                        break;

                    case Preparing:
                        // While preparing, the title becomes the service's now-playing text, the
                        // pause button shows at once and the position restarts at zero.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && timeCurrentView != null)
                        {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    default:
                        break;
                }
                // Every state change redraws all rows so the per-row indicators follow the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar may be absent, since onStop clears it and only the Stopped branch
                // looks it up again. The time text is updated either way.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Get track title
                String displayText = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A real text that arrives
                // while the service is stopped is blanked unless the title currently shows
                // no_track. For example, a stopped service with title "News" gives "".
                if (displayText != null && displayText.length() != 0)
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            displayText = "";
                        }
                    }
                }
                else
                {
                    displayText = getString(R.string.no_track);
                }
                setTrackTitle(displayText);
            }
            else if ("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action))
            {
                // Only a non-null error message replaces the title.
                String errorMessage = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Which context menu entries are offered; only sharing is on. onContextItemSelected checks the
     * same flags, so a disabled entry does nothing even if its group id arrives.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationSoundMenuEnabled = false;
    private boolean alarmSoundMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * Ringtone type (1 to 3) and row of a ringtone request, held while a permission dialog, the
     * system screen or a runtime request is open. -1 in both means no request, and every outcome
     * resets them.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private SetRingtoneReceiver setRingtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Applies the results of the playlist manager service. It is registered in onStart and
     * unregistered in onStop, so results that arrive while the activity is stopped are not applied
     * here; onRestart reads the manager's saved status instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvanix.wisconsinusa.Radio111266.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // syncSuccess is computed before playlist is replaced, so it compares the
                // service's playlist with the old one. A service without a playlist also counts as
                // in sync.
                boolean syncSuccess = false;

                if (audioService != null)
                {
                    Playlist currentServicePlaylist = audioService.getPlaylist();
                    syncSuccess = currentServicePlaylist == null || currentServicePlaylist.matches(playlist);
                }

                // Get current repeat mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // Get current shuffle mode
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get current playlist
                Playlist other = Radio111266_PlaylistManager.getCurrentPlaylist();
                // The manager's playlist always gets repeat OFF and the stored shuffle mode,
                // overriding whatever modes it arrives with. A null result from the manager
                // changes nothing.
                if (other != null)
                {
                    playlist = other;

                    // Copy playlist properties
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update audio service
                    syncServicePlaylist(playlist);

                    // The service is updated, then the list, and then the result is saved back
                    // through savePlaylist, which republishes this playlist to the manager.
                    refreshPlaylistView();

                    // Save updated playlist
                    savePlaylist();

                    // syncSuccess can only be true when audioService was non-null above, so this
                    // call is guarded. It hands the new playlist to the service even when
                    // syncServicePlaylist returned early.
                    if (syncSuccess)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The same refresh and paused-state blink as when the service connects.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused)
                        {
                            if (progressBlinker != null)
                            {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.fenvanix.wisconsinusa.Radio111266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            }
            else if ("com.fenvanix.wisconsinusa.Radio111266.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same steps as a load, with two differences. Nothing is saved here, because
                // expandPlaylist already asked the manager to save after expanding. The refresh
                // progress is hidden even when no playlist came back.
                boolean syncSuccess = false;

                if (audioService != null)
                {
                    Playlist currentServicePlaylist = audioService.getPlaylist();
                    syncSuccess = currentServicePlaylist == null || currentServicePlaylist.matches(playlist);
                }

                // Get current repeat mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // Get current shuffle mode
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Get current playlist
                Playlist other = Radio111266_PlaylistManager.getCurrentPlaylist();
                if (other != null)
                {
                    playlist = other;

                    // Copy playlist properties
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update audio service
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (syncSuccess)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hide refresh button
                hideRefreshAction();
            }
            else if ("com.fenvanix.wisconsinusa.Radio111266.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenvanix.wisconsinusa.Radio111266.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus constant. Only an expansion error
                // hides the refresh progress; load and save errors change nothing here.
                String statusText = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands other to the service after carrying over which track the service is playing. If the
     * service's playlist is neither equal to the activity's playlist nor a match for other, the
     * method returns without touching the service. With no service playlist, other is handed over
     * as it is.
     */
    private void syncServicePlaylist(Playlist other)
    {
        if (audioService != null && other != null)
        {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null)
            {
                Playlist.ensureInitialized();
                if (! currentServicePlaylist.equals(playlist))
                {
                    if (! currentServicePlaylist.matches(other))
                    {
                        return;
                    }
                    // Keep the track the service is playing selected in the new playlist
                    int playingIndex = currentServicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while the item at that index is the
                    // service's current item. Otherwise the current item is looked up in other,
                    // first by item and then by URI. Example: the service plays URI X and other
                    // holds X at index 2, so other's index becomes 2.
                    if (playingIndex == -1 || ! AudioItem.areSame(currentServicePlaylist.getItem(playingIndex), audioService.getCurrentItem()))
                    {
                        AudioItem playingTrack = audioService.getCurrentItem();
                        if (playingTrack != null)
                        {
                            playingIndex = other.indexOf(playingTrack);
                            if (playingIndex == -1)
                            {
                                playingIndex = other.indexOfUri(playingTrack.uri);
                            }
                        }
                        else
                        {
                            playingIndex = -1;
                        }
                    }
                    // A track that is not found gives -1, which is not a valid index, so other
                    // keeps its own current index.
                    if (other.isValidIndex(playingIndex))
                    {
                        other.setCurrentIndex(playingIndex);
                    }
                }
                // Copying the state lets savePlaybackState store the service's state with this
                // playlist.
                other.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(other);
            audioService.playerType = 3;
        }
    }

    /**
     * When set, onCreateOptionsMenu keeps the share item always on the toolbar with its icon;
     * otherwise the item is removed.
     */
    private boolean shareOnToolbar = true;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when there is none. It is
     * consumed once by the service connection or by refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    private boolean retainedDummy;

    /**
     * Blinks the time text while paused by flipping its visibility on each tick. Every place that
     * stops the blink also sets the text visible again, since it may stop in the hidden phase.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                if (timeVisible)
                {
                    timeCurrentView.setVisibility(TextView.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(TextView.INVISIBLE);
                }
                timeVisible = ! timeVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time from the service, then posts itself again after 1000 ms while
     * the service plays, so the loop ends by itself on pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                    {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track. Example: title "Song", album "A", artist "B", year
     * "1999" gives "Song (A, B, 1999)". Artist and year only give "Song (B, 1999)". A title alone
     * stays "Song". A non-empty result is then passed through the listening_to string.
     */
    private String buildListeningText(AudioItem track)
    {
        String trackInfo = "";
        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                String ta = title;
                if (hasAlbum || hasArtist || hasYear)
                {
                    ta = ta + " (";
                    if (hasAlbum)
                    {
                        ta = ta + album;
                        if (hasArtist)
                        {
                            ta = ta + ", " + artist;
                        }
                        if (hasYear)
                        {
                            ta = ta + ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            ta = ta + artist;
                            if (hasYear)
                            {
                                ta = ta + ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            ta = ta + year;
                        }
                    }
                    ta = ta + ")";
                }
                trackInfo = ta;

                // A shareable URI is appended after a space. For example, "Song (B)" with URI U
                // gives "Song (B) U".
                if (track.hasShareableUri())
                {
                    String uri = track.uri;
                    String u = (trackInfo.length() > 0 ? (trackInfo + " " + uri) : uri);
                    trackInfo = u;
                }
            }
            else
            {
                // Without a title only the URI is used. An empty URI leaves the text empty, which
                // callers replace with the station name.
                String uri = track.uri;
                if (uri != null && uri.length() > 0)
                {
                    trackInfo = uri;
                }
            }
        }
        String trackInfoText = trackInfo;

        // Put the track info in the share message
        String share = trackInfoText.length() > 0 ? getString(R.string.listening_to, trackInfoText) : "";
        return share;
    }

    /**
     * Asks the manager service to load the saved playlist; the outcome comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 86400000 ms, which is one day, or 0
     * while track info is being restored.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent managerIntent = new Intent("com.fenvanix.wisconsinusa.Radio111266.PlaylistManager.action.LOAD", null, this, Radio111266_PlaylistManager.class);
        managerIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        managerIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    /**
     * The playlist is published through the manager's static setter before the service starts, so
     * the save request finds this playlist.
     */
    private void savePlaylist()
    {
        Intent managerIntent = new Intent("com.fenvanix.wisconsinusa.Radio111266.PlaylistManager.action.SAVE", null, this, Radio111266_PlaylistManager.class);
        managerIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Radio111266_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Negative positions, such as -1, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action and its item id carries
     * the row position, which onContextItemSelected reads back. Nothing is added for an invalid
     * position or when no playlist exists.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null)
        {
            return;
        }

        if (playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);
            if (track != null)
            {
                String title = track.title;
                menu.setHeaderTitle(title);
                menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, since setRingtone refuses ringtones on
            // devices without it.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundMenuEnabled)
            {
                menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundMenuEnabled)
            {
                menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids of the row context menu, switched on in onContextItemSelected. The item id of each
     * entry holds the row position.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESTART = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REMOVE = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of NONE gives
     * false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    /**
     * Dispatches a row context menu choice by group id, with the row position as item id. An id of
     * -1 and unknown groups go to the superclass. Every other path returns true, including cases
     * that break without acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId)
        {
            // Ringtone requests use type codes 1, 2 and 3. Write-settings access is checked here
            // first, then setRingtoneWithPermission checks storage access, and setRingtone
            // receives 3 mapped to 4.
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, id);
                    }
                    else
                    {
                        requestSettingsPermission(1, id);
                    }
                    return true;
                }
                break;

            case MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationSoundMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, id);
                    }
                    else
                    {
                        requestSettingsPermission(2, id);
                    }
                    return true;
                }
                break;

            case MENU_GROUP_SET_ALARM_SOUND:
                if (alarmSoundMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, id);
                    }
                    else
                    {
                        requestSettingsPermission(3, id);
                    }
                    return true;
                }
                break;

            case MENU_GROUP_INFO:
            {
                // pendingTrack must be set before showDialog, since onPrepareDialog reads it to
                // start the fetch.
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(id);
                    if (track != null)
                    {
                        track.type.isLiveStream();
                        pendingTrack = track;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }

            case MENU_GROUP_SHARE:
            {
                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem trackToShare = playlist.getItem(id);
                        if (trackToShare == null)
                        {
                            // Tell user the item could not be retrieved
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // An item that yields no text, for example one with neither title nor
                            // URI, is shared as listening to the station name.
                            String title = buildListeningText(trackToShare);
                            if (title.length() == 0)
                            {
                                String stationName = StationUtils.getStationName(this, stationIdRes);
                                title = getString(R.string.listening_to, stationName);
                            }

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            startActivity(shareIntent);
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                break;
            }

            // Play and restart both start the row from the beginning through playTrack.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESTART:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track. Otherwise the case breaks and still reports the item as handled.
                if (audioService != null && playlist != null)
                {
                    boolean thisServicePlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (thisServicePlaylist)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null)
                {
                    boolean thisServicePlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (thisServicePlaylist)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Removing the current track stops playback first. In both branches the cached length
            // of the row's URI is set to 0 and the rows are redrawn. Without a cache service,
            // nothing changes unless the row is current.
            case MENU_GROUP_REMOVE:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    boolean thisServicePlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (thisServicePlaylist)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setLength(playlist.getUri(id), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setLength(playlist.getUri(id), 0);
                        changed = true;
                    }

                    // Update the item's presentation
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(id);
                    if (track != null)
                    {
                        // Only downloadable items that are not live streams are downloaded. A
                        // bound cache service is called directly; otherwise the request goes to
                        // the cache service as an intent with auto-play off.
                        boolean canDownload = (track.isDownloadable() && ! track.type.isLiveStream());
                        if (canDownload)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(track.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_CANCEL_DOWNLOAD:
            {
                // Cancelling needs the bound cache service; without it the case only breaks.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem track = playlist.getItem(id);
                    if (track != null)
                    {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            }

            case MENU_GROUP_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(id);
                    if (track != null)
                    {
                        // Deleting works with or without a bound cache service, by direct call or
                        // by intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteDownload(track.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            }

            // Download-and-play builds a PLAY request for this row, wraps it in a PendingIntent
            // and hands it to the cache service together with the download. The request also
            // carries a PendingIntent that loads the saved playlist through the manager.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(id);
                    if (track != null)
                    {
                        boolean canBuffer = (track.isDownloadable() && ! track.type.isLiveStream());
                        if (canBuffer)
                        {
                            // Create a unique ID for the request
                            int requestId = RequestCodes.next();

                            // Local copy of the field, used for the playlist id extra.
                            Playlist playlist = this.playlist;
                            String title = track.title;
                            Intent autoPlayIntent = new Intent("com.fenvanix.wisconsinusa.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", id);
                            autoPlayIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
                            if (playlist != null)
                            {
                                autoPlayIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID", playlist.id);
                            }
                            String prefix = Radio111266_PlaylistManager.getActionPrefix();
                            autoPlayIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX", prefix);

                            if (title != null && !title.isEmpty())
                            {
                                autoPlayIntent.putExtra("com.fenvanix.wisconsinusa.extra.TITLE", title);
                            }

                            // Lets the service reload the playlist before playing
                            Intent loadIntent = Radio111266_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILE_NAME);
                            int flags = 0;
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). PendingIntents that differ only in their extras
                            // are otherwise treated as the same one and would replace each other.
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags);
                            autoPlayIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestId, autoPlayIntent, flags);
                            // Without a PendingIntent the user sees an error toast and nothing is
                            // downloaded.
                            if (autoPlayPendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    boolean startNow = false;
                                    audioCacheService.download(track.uri, startNow, true, autoPlayPendingIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", track.uri);
                                    cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    startService(cacheIntent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, and persists it under
     * PREFS_KEY_PLAYLIST_MODE so getPlaylistMode returns it later. The text is toasted only when
     * non-empty; the options menu passes null for a silent change.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String displayText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = playlistMode;
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = playlistMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PREFS_KEY_PLAYLIST_MODE, playlistMode.name());
                // commit writes synchronously, so the value is stored before the method returns.
                prefsEditor.commit();
            }
        }

        if (displayText != null && displayText.length() > 0)
        {
            showToast(displayText);
        }
    }

    /**
     * Works like setPlaylistMode but for repeat, and sets the service's mode through its setter.
     * REPEAT_MODE is stored here, but loading, expanding and building a playlist in this class
     * always set repeat OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PREFS_KEY_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (displayText != null && displayText.length() > 0)
        {
            showToast(displayText);
        }
    }

    /**
     * Ringtone path once settings may be written; it checks storage permission first. If the
     * permission is missing, a rationale dialog or a direct runtime request follows, using the
     * ringtone type as request code so onRequestPermissionsResult can map it back. If it is
     * granted, the ringtone is set at once with type 3 mapped to 4.
     */
    private void setRingtoneWithPermission(int ringtoneType, int position)
    {
        int trackIndex = position;
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale)
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read when OK is pressed and is the type
                                // stored above.
                                ActivityCompat.requestPermissions(Radio111266.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else
        {
            // Set the ringtone; menu type 3 maps to the alarm sound type 4
            switch (ringtoneType)
            {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;

                case 2:
                    setRingtone(trackIndex, 2);
                    break;

                case 3:
                    setRingtone(trackIndex, 4);
                    break;

                default:
                    break;
            }

            // The pending values are cleared only in this granted branch; the request paths keep
            // them for onRequestPermissionsResult.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are ringtone storage requests, and a grant sets the ringtone for the
     * stored row with 3 mapped to 4. Afterwards the pending values are cleared for every request
     * code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            case 2:
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Set the ringtone while we have permission to do this
                    int ringtoneType = 1;
                    switch (requestCode)
                    {
                        case 1:
                            ringtoneType = 1;
                            break;

                        case 2:
                            ringtoneType = 2;
                            break;

                        case 3:
                            ringtoneType = 4;
                            break;
                    }
                    setRingtone(pendingTrackIndex, ringtoneType);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before API 23, writing system settings needs no special grant, so the result is true.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Asks the user for write-settings access. OK opens the system screen for this package, and
     * the answer comes back in onActivityResult under REQUEST_WRITE_SETTINGS. Cancel or dismissal
     * clears the pending request.
     */
    private void requestSettingsPermission(int ringtoneType, int position)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Grant write settings permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvanix.wisconsinusa"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener, cancelListener);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Radio111266_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string array resource.
        String[] parents = getResources().getStringArray(R.array.activity_000_classes);
        return parents;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        boolean result = true;
        return result;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent screen is delegated to the shared static helper with the
        // "material" argument.
        boolean result = parentReachability.isReachable(this, "material");
        return result;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * When the write-settings screen returns with access granted, a pending request continues
     * through setRingtoneWithPermission, which may still ask for storage access. Without access
     * the request is dropped. Only canWriteSettings is consulted; resultCode is not read.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    // Set the ringtone while we have permission to do this
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The broadcast manager is fetched right after super, before onStart registers receivers
        // with it.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio111266_activity_title);

        // Inflate the player controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The player controls come from a ViewStub. An inflated id of -1, View.NO_ID, lets the
        // inflated root keep the id from its own layout.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up only when not yet cached and gets this activity as its click
        // listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so the layout must provide it.
        // refreshPlaylistView attaches the adapter later.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIdRes == -1)
        {
            stationIdRes = StationUtils.getStationId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // Restores the dialog state using the same keys that onSaveInstanceState writes. Track
            // info counts as being restored when the dialog was showing or a fetch was pending,
            // and either way the playlist is then loaded with max age 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // A saved title is shown at once, before the service connects.
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            // Auto-play extras count only on a fresh start; a recreated activity gets -1 so a
            // rotation does not restart playback. An intent from the notification disables the
            // start-up auto-play.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from file, with a one-day max
        // age or 0 while track info is involved. Otherwise the playlist is built directly from the
        // resource arrays with the stored shuffle mode and repeat OFF, and shown at once.
        if (! Radio111266_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio111266_track_types, R.array.Radio111266_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_ID;
                Playlist.PlaylistExpander filled = expander.withResources(this, R.array.Radio111266_track_files,
                        R.array.Radio111266_track_titles,
                        R.array.Radio111266_track_descriptions,
                        R.array.Radio111266_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is already busy, so no new request is sent. On a fresh start the flags
            // are recomputed, otherwise the restored ones stay, and a running expansion shows
            // refresh progress.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio111266_track_types, R.array.Radio111266_track_files);
            }
            if (Radio111266_PlaylistManager.isExpanding(this))
            {
                updateRefreshAction();
            }
        }

        setVolumeControlStream(3);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // A null display leaves the rotation at -1.
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyToolbarColor take the control color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Inflates the options menu. The refresh item is kept only when needRefreshAction is set, and
     * progress that was requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOnToolbar)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
            {
                updateRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private Toast toast = null;
    /**
     * One Toast is reused, so quick repeated toggles replace the shown text instead of queuing
     * toasts. Empty text shows nothing.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Handles the player controls. Play hands this playlist to the service and starts its current
     * index, or 0 without a playlist. Prev and next go through the service only when it holds this
     * playlist; otherwise they just move the local selection without playing.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", index);
                    intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Tell service to play previous track
                boolean isPlayingPlaylist = isPlayingCurrentPlaylist();
                if (isPlayingPlaylist)
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Set playlist previous
                    playlist.previous();

                    // Tell adapter to redraw current item
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Tell service to play next track
                boolean isPlayingPlaylist = isPlayingCurrentPlaylist();
                if (isPlayingPlaylist)
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Set playlist forward
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Tell adapter to redraw current item
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL, including null, is switched to SEQUENTIAL.
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    // Shuffle mode is currently sequential
                    // Set shuffle mode
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    // Shuffle mode is currently on
                    // Set sequential mode
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. No playlist, or a
                // playlist with no mode, counts as OFF.
                Playlist.RepeatMode currentRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (currentRepeatMode)
                {
                    case OFF:
                        // Repeat is currently off
                        // Set repeat mode
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // Repeat is currently one track
                        // Set repeat mode
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // Repeat is currently all tracks
                        // Set repeat mode
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Final ringtone step, taking type 1, 2 or 4. It checks in turn for mounted storage, a
     * playlist, a valid row, a non-live item and, for a ringtone, telephony; any failure shows a
     * toast and stops. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType)
    {
        String externalStorageState = Environment.getExternalStorageState();
        if (! Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        boolean valid = playlist.isValidIndex(trackIndex);
        AudioItem item = (valid ? playlist.getItem(trackIndex) : null);
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (! hasTelephony() && ringtoneType == 1)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Only types 1, 2 and 4 are valid and 3 throws, so callers must map menu type 3 to 4 first.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String resName = null;
        switch (ringtoneType)
        {
            case 1:
                resName = getString(R.string.ringtone);
                break;

            case 2:
                resName = getString(R.string.notification_sound);
                break;

            case 4:
                resName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return resName;
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName()
    {
        String activityTypeForAnalytics = "Radio";
        String eventName = activityTypeForAnalytics.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Selects a row and asks the service to play it. The index is set on the playlist first and
     * the item is read through the adapter, so nothing plays without an adapter or a service.
     * Clearing trackTitleView lets refreshPlaybackUi write the new title. If the service is not
     * bound yet, the play intent is also used to bind, and the connection callback refreshes the
     * UI instead.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem selected = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        if (selected != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;

            if (! serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Callback for stream metadata fetches. It keeps the activity and the track so the result is
     * shown for the right item.
     */
    class MetadataDownloadListener implements MetadataFetchTask.DownloadListener
    {
        Radio111266 activity;
        AudioItem track;

        MetadataDownloadListener(Radio111266 activity, AudioItem track)
        {
            this.activity = activity;
            this.track = track;
        }

        @Override
        public void onResult(ListenerStats stats)
        {
            // Remember streams without usable metadata so they are not queried again
            if (stats == null)
            {
                activity.lastBadHtml = track.uri;
            }
            activity.showTrackInfo(track, stats);
        }
    }

    /**
     * Callback for file and asset tag fetches. Pending state is cleared at once, and the dialog
     * work is posted to the activity's handler so it runs on the main thread.
     */
    class TrackInfoResultHandler implements TrackInfoCallback
    {
        Radio111266 activity;
        AudioItem track;

        TrackInfoResultHandler(Radio111266 activity, AudioItem track)
        {
            this.activity = activity;
            this.track = track;
        }

        @Override
        public void onTrackInfo(final TrackInfo info)
        {
            activity.pendingTask = null;
            activity.pendingTrack = null;

            if (activity.handler != null)
            {
                activity.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        activity.removeDialog(DIALOG_GET_TRACK_INFO);

                        // A null result falls back to the fields of the playlist's own item. Files
                        // carry no description tag, so the item's own description is shown.
                        activity.trackInfoTitle = (info != null && info.title != null && info.title.length() > 0 ? info.title : track.title);
                        // When info exists, album, artist and year come from it even if they are
                        // empty or null; only an empty title falls back to the item. Example: info
                        // title "" and item title "Song" give "Song".
                        activity.trackInfoAlbum = (info != null ? info.album : track.album);
                        activity.trackInfoArtist = (info != null ? info.artist : track.artist);
                        activity.trackInfoYear = (info != null ? info.year : track.year);
                        // Files carry no stream statistics, so that section is hidden.
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = track.description;
                        activity.trackInfoScrollY = 0;

                        activity.showingTrackInfo = true;
                        activity.showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Posted when the loading dialog is prepared without a pending track. It closes the dialog and
     * reports that no item was found.
     */
    class NoTrackRunnable implements Runnable
    {
        Radio111266 activity;

        NoTrackRunnable(Radio111266 activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and then cached.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state keeps the text.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Posted when an asset cannot be opened. It closes the loading dialog and shows an error.
     */
    class TrackInfoFailedRunnable implements Runnable
    {
        Radio111266 activity;
        AudioItem track;

        TrackInfoFailedRunnable(Radio111266 activity, AudioItem track)
        {
            this.activity = activity;
            this.track = track;
        }

        @Override
        public void run()
        {
            activity.removeDialog(DIALOG_GET_TRACK_INFO);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True for a non-null URI other than the last one that gave no stats. Only one URI is
     * remembered, so after A fails and then B fails, A is fetched again.
     */
    private boolean isNewHtml(String html)
    {
        boolean result = html != null && ! html.equals(lastBadHtml);
        return result;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String permissionMessage, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(permissionMessage)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing and when the service holds this playlist; in every
     * other case the play button shows and pause is hidden.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = false;
        if (isPlaying)
        {
            showPause = isPlayingCurrentPlaylist();
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the control and accent colors and tints the controls. -1 means take the primary color
     * of the toolbar theme; if that theme attribute resolves to 0, the previous controlColor is
     * kept. The accent comes from the theme, with controlColor as fallback.
     */
    private void applyToolbarColor(int text)
    {
        if (text == -1)
        {
            int id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (id != 0)
            {
                text = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, id));
                controlColor = text;
            }
        }
        else
        {
            controlColor = text;
        }

        accentColor = controlColor;
        int id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (id != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, id), controlColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(controlColor);
        }
        TextView trackTimeCurrent = (TextView)findViewById(R.id.time_current);
        if (trackTimeCurrent != null)
        {
            trackTimeCurrent.setTextColor(controlColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows stream info on the main thread. Null or empty stats give just the item's title.
     * Otherwise the stream's song title follows a blank line, and a block of status, listener
     * counts and bitrate fills the stream section. Example: title "Station" and song "Tune" give
     * "Station", two line breaks, then "Tune".
     */
    void showTrackInfo(final AudioItem i, final ListenerStats stats)
    {
        pendingTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(Radio111266.DIALOG_GET_TRACK_INFO);

                    // Empty stats are detected by reference comparison with ListenerStats.empty(),
                    // which is what onPrepareDialog passes when it skips a fetch.
                    if (stats == null || stats == ListenerStats.empty())
                    {
                        trackInfoTitle = i.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String crlf = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = i.title + crlf + crlf + stats.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = i.title;
                        }

                        // A nonzero streamStatus is shown as online, 0 as offline.
                        String status = getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String current = getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, stats.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, stats.bitrate);
                        trackInfoShoutcast = status + crlf + current + crlf + peak + crlf + max + crlf + bitrate;
                    }

                    // Stream info has no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = i.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(i.uri);
                }
            });
        }
    }

    /**
     * Checks the cache records for every playlist item in the background and reports whether any
     * changed, so onPostExecute can redraw the list. The activity field must be set before
     * execute, since doInBackground reads it.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Radio111266 activity;

        @Override
        protected final Object doInBackground(Object[] p1)
        {
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // isMobile holds the storage availability result and gates every local file check.
                // isNetworkAvailable gates the start of queued downloads.
                boolean isMobile = CacheConditions.isStorageAvailable();
                boolean isNetworkAvailable = CacheConditions.canDownload();
                if (activity.audioService != null)
                {
                    Playlist currentServicePlaylist = activity.audioService.getPlaylist();
                    boolean canContinue = activity.playlist.matches(currentServicePlaylist);
                    // The service's current item is used only when the service holds this
                    // playlist; otherwise AudioItem.empty() is compared instead. A false
                    // canContinue also keeps the current-item rules below from applying.
                    AudioItem currentItem = (canContinue ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int numTracks = activity.playlist.size();
                    boolean wereChanges = false;
                    // The loop stops early when the task is cancelled.
                    for (int i = 0; i < numTracks && ! isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            boolean exists = activity.audioCacheService.contains(uri);
                            if (exists)
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked cached keeps that mark only when storage is
                                // available, the record names a file and that file exists;
                                // otherwise the mark is cleared.
                                if (cacheItem.cached)
                                {
                                    // Is the cached file still available?
                                    boolean canDownload = (cacheItem.cached && isMobile
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0);
                                    if (canDownload)
                                    {
                                        String localFileUri = activity.audioCacheService.getPath(cacheItem.fileName);
                                        File localFile = new File(localFileUri);
                                        canDownload = localFile.exists();
                                    }
                                    if (! canDownload)
                                    {
                                        // Cached file is missing - clear the complete flag
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        wereChanges = true;
                                    }
                                }
                                else
                                {
                                    CacheItem.CacheState state = cacheItem.state;
                                    // A record in DOWNLOADED state that is not marked cached
                                    // becomes cached if its file exists, or returns to NONE if
                                    // not. Either way it counts as a change.
                                    if (state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean playable = (isMobile && activity.audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0);
                                        if (playable)
                                        {
                                            String localFileUri = activity.audioCacheService.getPath(cacheItem.fileName);
                                            File localFile = new File(localFileUri);
                                            playable = localFile.exists();
                                        }
                                        if (playable)
                                        {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        wereChanges = true;
                                    }
                                }

                                // Start queued downloads, and stop items marked as playing that the service is not playing
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A download starts only for items that are downloadable and not
                                // live. Without network, a QUEUED record is left as it is.
                                if (  isNetworkAvailable
                                        && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // Start download only if it is currently downloadable
                                    boolean isDownloadable = (item.isDownloadable() && ! item.type.isLiveStream());
                                    if (isDownloadable)
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // Are we playing the correct playlist, and is it the current item?
                                    boolean asExpected = (canContinue && isCurrentItem);
                                    if (! asExpected)
                                    {
                                        // If not, stop it
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        wereChanges = true;
                                    }
                                }
                            }

                            // Enforce that the item is playing if it is expected to be playing
                            if (canContinue && isCurrentItem)
                            {
                                // Each of these writes counts as a change, even when the record
                                // already held that state, so the list is redrawn after every pass
                                // that finds the current item.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        wereChanges = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        wereChanges = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    wereChanges = true;
                                }
                            }
                        }
                    }

                    Boolean isChanged = new Boolean(wereChanges);
                    result = isChanged.booleanValue();
                }
                else
                {
                    // Without a service only the file checks run, and no playing states are
                    // touched.
                    int numTracks = activity.playlist.size();
                    boolean wereChanges = false;
                    for (int i = 0; i < numTracks && ! isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean exists = activity.audioCacheService.contains(uri);
                            if (exists)
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    // Is the cached file still available?
                                    boolean canDownload = (cacheItem.cached && isMobile
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0);
                                    if (canDownload)
                                    {
                                        String localFileUri = activity.audioCacheService.getPath(cacheItem.fileName);
                                        File localFile = new File(localFileUri);
                                        canDownload = localFile.exists();
                                    }
                                    if (! canDownload)
                                    {
                                        // Cached file is missing - clear the complete flag
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        wereChanges = true;
                                    }
                                }
                                else
                                {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean playable = (isMobile && activity.audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0);
                                        if (playable)
                                        {
                                            String localFileUri = activity.audioCacheService.getPath(cacheItem.fileName);
                                            File localFile = new File(localFileUri);
                                            playable = localFile.exists();
                                        }
                                        if (playable)
                                        {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        wereChanges = true;
                                    }
                                }
                            }
                        }
                    }

                    Boolean isChanged = new Boolean(wereChanges);
                    result = isChanged.booleanValue();
                }
            }
            else if (activity.playlist != null)
            {
            }
            // false when there is no playlist or no cache service.
            Boolean success = new Boolean(result);
            return success;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Nothing is redrawn after a cancel or when no record changed.
            boolean resultBool = ((Boolean)result).booleanValue();
            boolean isComplete = ! isCancelled();

            if (isComplete && resultBool && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Attaches the playlist to the list and scrolls to the row saved by savePlaybackState. When a
     * service is known, it then runs any pending auto-play under the same rules as
     * onServiceConnected. Without a playlist or a service, the flags stay set for the connection
     * callback.
     */
    private void refreshPlaylistView()
    {
        // Connect playlist with adapter
        if (recyclerView == null)
        {
            return;
        }

        AudioListAdapter adapter = null;
        // The adapter is created once, with this activity passed three times; later calls only
        // swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio111266);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scroll to index (where it was most recently)
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null)
        {
            String listIndexKey = "listIndex";
            int defaultListIndex = 0;
            // With nothing saved the default of 0 scrolls to the top.
            int listIndex = p.getInt(listIndexKey, defaultListIndex);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Precedence reads as: stopped, or paused and on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && ! samePlaylist)
                {
                    int trackIndex = autoPlayTrack;
                    playTrack(trackIndex);
                }
                // autoPlayTrack is cleared whether or not it played, and the line below also
                // clears autoPlayOnStart. With neither pending, the method returns early.
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! samePlaylist)
                {
                    int trackIndex = 0;
                    playTrack(trackIndex);
                }
            }
            else
            {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Preferences file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME_REPEAT_MODE, Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Without it, the method returns this playlist's mode, then the
     * service's, and finally SEQUENTIAL. A stored value that names no ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String stored = (prefs != null ? prefs.getString(PREFS_KEY_PLAYLIST_MODE, null) : null);
        if (stored != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(stored);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Asks the manager service to rebuild this playlist from the resource arrays. A playlist built
     * without those arrays, with the same path and modes as in onCreate, is published first
     * through the static setter. The array ids and file name travel as extras, the manager is told
     * to save afterwards, and results come back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Context context = getApplicationContext();

        // Ask the playlist manager to expand this playlist
        Intent expandIntent = new Intent("com.fenvanix.wisconsinusa.Radio111266.PlaylistManager.action.EXPAND", null, context, Radio111266_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        expander.repeatMode = repeatMode;
        expander.ownerClassName = getClass().getName();
        Playlist currentPlaylist = expander.build();
        Radio111266_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        int idsId = R.array.Radio111266_track_files;
        expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", idsId);
        int titlesId = R.array.Radio111266_track_titles;
        expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", titlesId);
        int descriptionsId = R.array.Radio111266_track_descriptions;
        expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);
        int typesId = R.array.Radio111266_track_types;
        expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesId);
        expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        boolean shouldSave = true;
        expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", shouldSave);

        startService(expandIntent);

        // Progress shows on the refresh item now, or is deferred until the menu exists.
        updateRefreshAction();
    }

    /**
     * Collapses the refresh progress and drops any deferred start.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Expands the refresh item's action view to show progress. Without the item,
     * startProgressWhenActionReady is set so onCreateOptionsMenu starts the progress later.
     */
    private void updateRefreshAction()
    {
        boolean menuItemVisible = false;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            menuItemVisible = true;
        }
        startProgressWhenActionReady = ! menuItemVisible;
    }

    /**
     * Handles the options menu, and handled items return true. The shuffle items, and the repeat
     * items when there is no playlist, leave handled false and so also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                handled = true;
                // No current track is looked up; the toast is always shown.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh:
            {
                // Save current playback state
                savePlaybackState();

                // Expand the playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share:
            {
                String shareMessage = buildShareText();
                // With no track text the station name is shared instead.
                if (shareMessage.length() == 0)
                {
                    String activityTitle = StationUtils.getStationName(this, stationIdRes);
                    shareMessage = getString(R.string.listening_to, activityTitle);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
        }

        if (handled)
        {
            return true;
        }

        boolean result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Share text for the options menu. When the service has a track, the now-playing text (unless
     * it is the no_track string) and any shareable URI are used, whichever playlist the service
     * holds. Otherwise the current playlist item goes through buildListeningText, and with neither
     * the result is "".
     */
    private String buildShareText()
    {
        String title = "";

        String trackTitle = "";
        if (audioService != null && audioService.hasCurrentTrack())
        {
            String audioServiceTitle = audioService.getNowPlayingText();
            if (audioServiceTitle != null && audioServiceTitle.length() > 0
                    && ! audioServiceTitle.equals(getString(R.string.no_track)))
            {
                trackTitle = getString(R.string.listening_to, audioServiceTitle);
                title = trackTitle;
            }

            AudioItem track = audioService.getCurrentItem();
            if (track != null)
            {
                if (track.hasShareableUri())
                {
                    String fullTitle = title;
                    if (fullTitle.length() > 0)
                    {
                        fullTitle += " ";
                    }
                    fullTitle += track.uri;
                    title = fullTitle;
                }
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            AudioItem track = playlist.getCurrentItem();
            trackTitle = buildListeningText(track);
            title = trackTitle;
        }

        return title;
    }

    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, using 0 when the layout manager reports -1, and with a
     * playlist also its playback state name and current index. Nothing is saved without a layout
     * manager, and the playlist's state must be non-null for name().
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null)
            {
                SharedPreferences.Editor e = p.edit();
                if (e != null)
                {
                    String listIndexKey = "listIndex";
                    e.putInt(listIndexKey, listIndex);

                    if (playlist != null)
                    {
                        String playerStateKey = "playerState";
                        String playerStateValue = playlist.playbackState.name();
                        e.putString(playerStateKey, playerStateValue);

                        String trackIndexKey = "currentTrack";
                        int currentTrackValue = playlist.getCurrentIndex();
                        e.putInt(trackIndexKey, currentTrackValue);
                    }

                    e.commit();
                }
            }
        }
    }

    /**
     * Marks that this instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        Object o = super.onRetainCustomNonConfigurationInstance();
        return o;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * After returning from the stopped state, an expandable playlist is refreshed according to the
     * manager's last status. EXPANDED expands again, SAVED loads the file with a one-day max age,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Radio111266_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Preference file and keys for the playlist's shuffle and repeat modes.
     */
    private static final String PREFS_NAME_REPEAT_MODE = "com.fenvanix.wisconsinusa.AudioActivity";
    private static final String PREFS_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Saves the dialog and refresh state under the keys read in onCreate. The scroll offset is
     * written only while the dialog is showing and its view exists; otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View s = trackInfoView.findViewById(R.id.scrollview);
                if (s != null)
                {
                    trackInfoScrollY = s.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once per start and registers the three receivers. Each receiver is
     * registered only when null, and onStop sets them null again, so none is registered twice. The
     * final refresh uses whatever service reference exists, possibly one from an earlier binding.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // The START action and the player type go with the bind intent.
        if (! serviceBound && ! serviceBindRequested)
        {
            // Bind to the service
            serviceBindRequested = true;
            Intent intent = new Intent("com.fenvanix.wisconsinusa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.wisconsinusa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                // Register the receiver
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                // Register the receiver
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.Radio111266.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111266.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111266.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111266.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                // Register the receiver
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Brings the title, time and buttons up to date, but only when the service holds this
     * playlist. The title is written only when trackTitleView is null, which happens after
     * playTrack or onStop cleared it or before first use, so a title set by broadcasts is not
     * overwritten. While playing, progressUpdater is posted after 1000 ms.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int position = audioService.getCurrentPosition();
                String positionStr = (position != -1 ? TimeFormatter.format(position) : "0:00");
                setTimeText(positionStr);

                boolean isPlaying = audioService.isPlaying();
                if (isPlaying)
                {
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            // Enable/disable pause buttons
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * True when the service and playlist exist and the playlist matches the service's. Playback
     * state is not checked, so a stopped service on this playlist also counts.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean isPlaying = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
        return isPlaying;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the cache task. It then unbinds, unregisters every receiver, clears the cached views, hides
     * refresh progress and stops the blink with the time left visible.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // If a save or expand operation is not already in progress, save the playlist now
            if (! Radio111266_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound || serviceBindRequested)
        {
            // The bind flags reset when bound or still binding, so onStart binds again.
            this.unbindService(this.audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
        if (progressBlinker != null && timeCurrentView != null)
        {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() { }

    /**
     * Indeterminate loading dialog for a track info fetch. Cancelling it, for example with back,
     * cancels the pending task with interruption and removes the dialog, so a later showDialog
     * builds a new one. With no task pending, the cancel only dismisses it.
     */
    private Dialog getTrackInfoLoadingDialog()
    {
        ProgressDialog loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.getting_track_info));
        loadingDialog.setIndeterminate(true);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                if (pendingTask != null)
                {
                    boolean mayInterrupt = true;
                    pendingTask.cancel(mayInterrupt);
                    pendingTask = null;
                    pendingTrack = null;
                    removeDialog(DIALOG_GET_TRACK_INFO);
                }
            }
        });
        return loadingDialog;
    }

    /**
     * Ids of the two managed dialogs: the finished track info and the loading dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Creates the managed dialogs. The info dialog keeps its inflated view in trackInfoView, and
     * both its OK button and its cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            case DIALOG_GET_TRACK_INFO:
                dialog = getTrackInfoLoadingDialog();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the dialogs each time they are shown. For track info, each section shows its heading,
     * line and text when its value is non-empty and hides all three otherwise. For the loading
     * dialog, the fetch for pendingTrack starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        // Set the title
                        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null)
                        {
                            String text = "";
                            // An empty title shows the track_has_no_title string.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            {
                                text = trackInfoTitle;
                            }
                            else
                            {
                                text = getString(R.string.track_has_no_title);
                            }
                            titleView.setText(text);
                        }

                        // Set the artist
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null)
                            {
                                String text = trackInfoArtist;
                                artistView.setText(text);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null)
                            {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistView != null)
                            {
                                artistView.setVisibility(View.GONE);
                            }
                        }

                        // Set album
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null)
                            {
                                String text = trackInfoAlbum;
                                albumView.setText(text);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null)
                            {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumView != null)
                            {
                                albumView.setVisibility(View.GONE);
                            }
                        }

                        // Set year
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null)
                            {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null)
                            {
                                String text = trackInfoYear;
                                yearView.setText(text);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null)
                            {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearView != null)
                            {
                                yearView.setVisibility(View.GONE);
                            }
                        }

                        // Set shoutcast
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null)
                            {
                                String text = trackInfoShoutcast;
                                shoutcastView.setText(text);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null)
                            {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null)
                            {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }

                        // Set description
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null)
                            {
                                String text = trackInfoDescription;
                                descriptionView.setText(text);
                                descriptionView.setVisibility(View.VISIBLE);

                                // The saved scroll offset is posted so it is applied after the new
                                // text is laid out. It is restored only when a description exists.
                                final ScrollView s = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (s != null)
                                {
                                    s.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            s.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null)
                            {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionView != null)
                            {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }

            // Chooses the fetch by item type. A live stream gets a metadata fetch unless its URI
            // last gave no stats, an asset gets a tag read from its file descriptor, and anything
            // else gets a tag read from its URI. Because this runs whenever the dialog is
            // prepared, a pendingTrack restored in onCreate starts a fresh fetch when the dialog
            // is shown again.
            case DIALOG_GET_TRACK_INFO:
            {
                if (pendingTrack != null)
                {
                    AudioItem track = pendingTrack;
                    boolean isStream = track.type.isLiveStream();
                    if (isStream)
                    {
                        // Can we fetch the data from the HTML?
                        if (isNewHtml(track.uri))
                        {
                            // Yes - set up to download metadata
                            pendingTrack = track;

                            // Create the task and connect it to the activity
                            MetadataDownloadListener l = new MetadataDownloadListener(this, track);
                            MetadataFetchTask task = new MetadataFetchTask(l);
                            pendingTask = task;

                            // Start the metadata task
                            task.execute(new String[]{track.uri});
                        }
                        else
                        {
                            // No - show the track info without stream metadata
                            showTrackInfo(track, ListenerStats.empty());
                        }
                    }
                    else
                    {
                        // Try to obtain metadata for the selected track
                        pendingTrack = track;

                        TrackInfoResultHandler listener = new TrackInfoResultHandler(this, track);

                        if (track.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;

                            try
                            {
                                String path = track.uri;

                                // Get asset folder
                                String assetFolder = (playlist != null) ? playlist.folder : null;
                                // No playlist gives no folder. A non-empty audioFolder is
                                // prefixed: folder "audio" with uri "a.mp3" gives "audio/a.mp3".
                                if (assetFolder != null && ! "".equals(assetFolder))
                                {
                                    path = assetFolder + "/" + path;
                                }

                                // openFd throws IOException for a missing asset. The catch clears
                                // the pending state and posts the failure runnable to close the
                                // dialog.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;

                                if (handler != null)
                                {
                                    handler.post(new TrackInfoFailedRunnable(this, track));
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{track.uri});
                        }
                    }
                }
                else
                {
                    // Without a pending track, the dialog is closed with an error from a posted
                    // runnable rather than from inside onPrepareDialog.
                    if (handler != null)
                    {
                        handler.post(new NoTrackRunnable(this));
                    }
                }
            }
        }
    }

    /**
     * Cancels a running fetch and drops the service reference before the superclass finishes
     * destruction.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Called with the toolbar colors, where -1 means no color and leaves the controls' background
     * as it is. The accent argument, not the field, becomes the control tint, and -1 there makes
     * applyToolbarColor use the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

}
