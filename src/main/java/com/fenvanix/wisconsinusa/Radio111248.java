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

public class Radio111248 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    // Variables

    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it whether the
     * parent screen can be reached, passing the "material" key.
     */
    private static ParentReachability mActivityHelper = new ParentReachability();
    /**
     * -1 means not yet set; onCreate fills it from StationUtils.getStationId, and the share
     * actions pass it to StationUtils.getStationName to build the fallback "listening to" text
     * when a track yields no text.
     */
    int accentColor = -1;
    private boolean shareInContext = true;
    /**
     * Together with pendingTrackIndex, carries a ringtone request (1 ringtone, 2 notification, 3
     * alarm) and the chosen track position across the write-settings screen and the permission
     * dialogs. A value of -1 in either field means nothing is pending, and every decline, cancel
     * or completion resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Overwritten in onStart from PodcastPreferences, so the STREAM default only holds until the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The last text put in the title line by setTrackTitle; it is saved in instance state,
     * restored in onCreate and compared with the no_track string when playback stops.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * A single Toast reused by showStatusToast, so quickly repeated mode toggles replace the
     * visible text instead of queueing one toast per tap.
     */
    private Toast statusToast = null;
    private int controlColor = 0xdfffffff;
    private int controlHighlightColor = 0xdfffffff;

    /**
     * Receives the AudioService once bindService, called from onStart or playTrack, completes;
     * from here it refreshes the controls, reconciles this screen's playlist with the service's,
     * and may start the one-time auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the reference is stored before
            // audioServiceBound is set so the UI update below can already query the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            updatePlaybackUi();
            // A service that is already paused on this playlist restarts the blinking time
            // display, which onStop had stopped.
            if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressTicker != null) {
                    progressTicker.start();
                }
            }
            // The playlist may still be null here when the playlist manager has not delivered it
            // yet; refreshAdapter then performs the auto-play step once the playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds a matching playlist, this screen switches to
                    // the service's instance so that list highlighting and current index follow
                    // the service, and the adapter is pointed at the same object.
                    if (playlist.matches(servicePlaylist)) {
                        // Adopt the service's copy of our playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is handed this screen's
                    // playlist; a service busy with some other, non-matching playlist keeps it
                    // untouched.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play is allowed when the service is stopped, or when it is paused on a
                // different playlist. For example, a service paused on this same playlist gives
                // false, so reopening the screen does not restart a track the user paused.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // A track index from the launch intent wins over plain auto-play on start. Both
                // flags are cleared either way, so auto-play is tried at most once even if the
                // service reconnects later.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference, which is why
            // callers check isPlaylistActive and the service state before acting.
            audioServiceBound = false;
        }
    };
    /**
     * The three receivers are created and registered in onStart and set back to null in onStop, so
     * a null field means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioServiceBound = false;
    /**
     * Set when a bind is requested and cleared in onStop after a completed or pending bind. It
     * keeps onStart from binding twice while the first bind is still pending.
     */
    private boolean audioServiceBinding = false;
    /**
     * Null until the first connection and set to null again in onDestroy; most UI code tests it
     * before every call.
     */
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Replaced by the playlist manager broadcasts and, on connection, possibly by the service's
     * own matching instance; it stays null while the manager is still loading or expanding.
     */
    private Playlist playlist;
    /**
     * These three flags gate the ringtone, notification and alarm context-menu entries and their
     * handlers; the entries appear only when the matching flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * The running track-info fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by the callbacks when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    private boolean timeCurrentVisible = false;
    private boolean shareInOptions = true;
    private final Handler handler = new Handler();
    /**
     * Read from the default display in onCreate; holds -1 when no display was returned.
     */
    private int lastRotation = -1;
    /**
     * Position to auto-play from the launch intent's AutoPlayTrack extra; -1 means none, and it is
     * cleared after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch not opened from a notification; cleared after the first auto-play
     * attempt in onServiceConnected or refreshAdapter.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    /**
     * Receives the cache service and prepares its cache files; merging the shared audio_cache.dat
     * happens before this screen's own cache file is selected.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.mergeCacheFile("audio_cache.dat");
            audioCacheService.selectCache("Radio111248_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Dropping the handle here means a later reconnect has to create a new one.
            audioCacheConnection = null;
        }
    };
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheServiceHandle audioCacheConnection;
    /**
     * Cancelled and cleared in onStop; its result decides whether the list adapter is refreshed.
     */
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the resource playlist can be expanded by the playlist manager; it decides whether
     * onStop saves the playlist and onRestart checks the manager's status, and it survives
     * recreation through instance state.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Set when updateRefreshItem ran before the refresh menu item existed, so onCreateOptionsMenu
     * can show the progress state once the menu is built.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item; saved in instance state so a
     * recreated screen keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is on screen; the dialog buttons clear it, and
     * onSaveInstanceState uses it to decide whether to store the scroll position.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description, saved across recreation and reapplied by
     * onPrepareDialog once the view has been laid out.
     */
    int trackInfoScrollY;
    /**
     * The track whose details are being fetched; saved as a Parcelable so a recreated screen can
     * resume the fetch when the progress dialog is shown again.
     */
    AudioItem trackInfoItem;
    /**
     * Holds the URI of the last stream whose metadata fetch returned nothing; isTrackChanged
     * compares against it so that stream is not queried again. Written from MetadataCallback,
     * hence volatile.
     */
    volatile String lastBadHtml;
    private int toolbarColor;
    /**
     * Texts shown in the track-info dialog; an empty or null value hides that section's heading,
     * divider and text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Each tick flips the time text between visible and invisible, producing a blink while
     * playback is paused; every stop path sets the view back to VISIBLE so it never stays hidden.
     */
    private BlinkTimer progressTicker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeCurrentVisible ? View.VISIBLE : View.INVISIBLE);
                timeCurrentVisible = !timeCurrentVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it is playing and writes the position to the seek bar
     * (when present) and the time text.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // The service reports -1 when no position is known; the time text then shows
                    // "0:00" instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The loop reposts itself only while playing, so pausing or stopping ends it;
                    // updatePlaybackUi starts it again on the next Playing state.
                    if (audioService.isPlaying()) {
                        // Repeat in 1 second
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the repost goes
                    // through timeCurrentView instead.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Repeat in 1 second
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // Implementation

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the RecyclerView NO_POSITION value of -1, are ignored so no
        // track is started for a row that has no adapter position.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu item id carries the track position and the group id picks the action, which
        // onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the playlist returns an item; otherwise the
                // header falls back to a generic title and the remaining entries still follow.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, because isPhoneCapable reports false on
            // devices whose phone type is NONE.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareInContext) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio111248_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return mActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsAndSet uses to open the write-settings
        // screen; the outcome is read back from canWriteSettings instead of the result code.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With write access granted, the pending ringtone request continues to the
                // storage-permission step; if either pending value was already reset, nothing more
                // happens.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Write access still denied, so the pending request is dropped.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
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
        int viewId;
        if (view != null) {
            viewId = view.getId();
            // Play hands this screen's playlist to the service first, so the PLAY intent's track
            // index refers to this playlist even if the service was playing another one.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Hand our playlist to the service and start playing it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio111248.this, audioService.getClass());
                    // Falls back to track 0 when there is no playlist yet.
                    playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio111248.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio111248.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this playlist, previous and next go through the service;
                // otherwise only the local selection moves and the list is redrawn to show it.
                if (isPlaylistActive()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio111248.this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio111248.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio111248.this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio111248.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a status toast; the current mode
                // comes from the playlist, then the service, then SEQUENTIAL.
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no
                // playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId;
        AudioItem audioItem;
        Intent cacheIntent;
        Intent promptIntent;
        Intent playIntent;
        Intent controlIntent;
        boolean playlistItemActive;
        boolean cacheChanged;

        // The item id is the track position set when the menu was built; -1 means the item did not
        // come from this screen's track menu.
        itemId = menuItem.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(menuItem);
        // Groups 1 to 4 and 6 come from onCreateItemContextMenu; the other groups cover caching,
        // playback control and deleting from cache, and unknown groups go to the superclass.
        switch (menuItem.getGroupId()) {
            case 1:
                // Without write-settings access the user is first sent to the system settings
                // screen, and the request resumes in onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsAndSet(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsAndSet(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsAndSet(3, itemId);
                    }
                }
                break;
            case 4:
                // Shares a plain-text "listening to" message for the selected track; a null
                // playlist or item shows an error toast and nothing is sent.
                if (shareInContext) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String selectedText = buildListeningText(selectedItem);
                            // buildListeningText returns an empty string for an item with neither
                            // title nor URI, so the station name is shared instead.
                            if (selectedText.length() == 0)
                                selectedText = getString(R.string.listening_to, StationUtils.getStationName(Radio111248.this, accentColor));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, selectedText);
                        } else {
                            Toast.makeText(Radio111248.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio111248.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6: // Track Info
                // Stores the item and shows the progress dialog (id 3); onPrepareDialog then
                // starts the fetch, and the callback replaces it with the info dialog (id 2).
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    // Download-and-play applies only to downloadable, non-live items.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code because PendingIntents
                        // whose intents differ only in extras would otherwise match and overwrite
                        // each other, losing the track index and title.
                        int newNotificationId = RequestCodes.next();
                        final Playlist playlist = this.playlist;
                        int trackIndex = itemId;
                        String title = audioItem.title;

                        playIntent = new Intent("com.fenvanix.wisconsinusa.audio.action.PLAY", null, Radio111248.this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            // Add the playlist id, to help us match later
                            playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111248_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TITLE", title);
                        }
                        // A service PendingIntent that reloads the saved playlist travels with the
                        // play request, alongside the playlist id and manager prefix.
                        Intent playlistLoadIntent = Radio111248_PlaylistManager.createLoadIntent(Radio111248.this, "Radio111248_playlist.json");
                        playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio111248.this, RequestCodes.next(), playlistLoadIntent, 0));
                        // The play request is wrapped so the cache service can start playback
                        // itself once the download finishes.
                        final PendingIntent autoplayIntent = PendingIntent.getService(Radio111248.this, newNotificationId, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the AUTOPLAY flag starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                cacheIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Radio111248.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same routing as above, but the download does not start playback
                        // afterwards.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            cacheIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (this.playlist != null && audioCacheService != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14: // Auto-advance track
            case 15: // Manually advance track
                // Both groups start the chosen track the same way a row tap does.
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause track
                if (audioService != null && this.playlist != null) {
                    // Pause is sent only when the service is playing this playlist and the chosen
                    // position is its current track, so pausing a row does not touch another
                    // playlist's playback.
                    playlistItemActive = this.playlist.matches(audioService.getPlaylist());
                    if (playlistItemActive && this.playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        controlIntent = new Intent(audioService.getPauseAction(), null, Radio111248.this, audioService.getClass());
                        startService(controlIntent);
                    }
                }
                break;
            case 17: // Stop track
                if (audioService != null && this.playlist != null) {
                    playlistItemActive = this.playlist.matches(audioService.getPlaylist());
                    if (playlistItemActive && this.playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        controlIntent = new Intent(audioService.getStopAction(), null, Radio111248.this, audioService.getClass());
                        startService(controlIntent);
                    }
                }
                break;
            case 18:
                // For the current track of the active playlist, playback is stopped before its
                // cache length is reset to 0; for any other track only the length is reset, and
                // only with a bound cache service. The list is redrawn only when something
                // changed.
                if (audioService != null && this.playlist != null) {
                    playlistItemActive = this.playlist.matches(audioService.getPlaylist());
                    cacheChanged = false;
                    if (playlistItemActive && this.playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setLength(this.playlist.getUri(itemId), 0);
                        }
                        cacheChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setLength(this.playlist.getUri(itemId), 0);
                        cacheChanged = true;
                    }
                    if (cacheChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete from cache
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Delete uses the bound cache service when available, otherwise a DELETE
                        // intent carrying the track URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(audioItem.uri);
                        } else {
                            promptIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            promptIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
                            startService(promptIntent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups fall through to the superclass; every handled group reports the
                // event as consumed below.
                return super.onContextItemSelected(menuItem);
        }
        return true;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first because the views looked up below belong to the layout it sets
        // through setContentView.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio111248_activity_title);
        // The control bar is a ViewStub filled with radio_controls; a failed inflation hides the
        // stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID (-1) the inflated root keeps the id from its own layout file instead of
            // receiving a new one.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only when not already cached, and wired to this activity's
        // onClick.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list uses a vertical LinearLayoutManager kept in layoutManager, which
        // savePreferences and refreshAdapter use for the scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Filled once; later recreations call onCreate on a new instance, so this runs again
        // there.
        if (accentColor == -1) {
            accentColor = StationUtils.getStationId(this);
        }
        boolean includesFromNotification = false;
        // Restores the track-info texts, the title text and the refresh-menu state saved in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            // Restore value of local variables from saved state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track-info fetch was in progress at save time; it forces a fresh
            // playlist load below.
            includesFromNotification = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved title back immediately avoids an empty title line until the
            // service reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent launchIntent = getIntent();
        boolean fromNotification = false;
        if (launchIntent != null) {
            // The launch intent's auto-play track is honoured only on a fresh start; a recreated
            // screen gets -1 so rotation does not restart a track.
            autoPlayTrack = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play on start unless we are re-loading a saved instance
        // or were opened from the notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // If the playlist manager is not busy, this screen chooses between loading a saved,
        // expandable playlist and building a fixed one from resources.
        if (!Radio111248_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio111248_track_types, R.array.Radio111248_track_files);
            if (playlistExpandable) {
                // Reload the playlist once it is older than 24 hours,
                // or immediately while track info is being shown.
                needRefreshAction = true;
                long maxAge = 24 * 60 * 60 * 1000; // 24 Hours
                // Normally a saved playlist up to 24 hours (86,400,000 ms) old is reused; with
                // track info on screen or being fetched the maximum age drops to 0, forcing a
                // fresh load.
                if (showingTrackInfo || includesFromNotification) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with repeat OFF and the current shuffle mode, then shown at once.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = ("Radio111248/radio_playlist_482859_504518_111248");
                playlistBuilder = playlistBuilder.withResources(this, R.array.Radio111248_track_files, R.array.Radio111248_track_titles, R.array.Radio111248_track_descriptions, R.array.Radio111248_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaylistShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, the playlist stays null until its PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED broadcast arrives.
            if (savedInstanceState == null) {
                // During initial startup, decide based on the content
                // of the initial un-expanded playlist whether we need
                // a refresh action
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio111248_track_types, R.array.Radio111248_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running is shown by expanding the refresh item's action view,
            // or deferred until the menu exists.
            if (Radio111248_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 means no explicit colour, so the controls take their colour from the toolbar theme
        // until onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogIndex) {
        // Dialog 2 shows track details and dialog 3 is the "getting track info" progress shown
        // while a fetch runs.
        switch (dialogIndex) {
            case 2:
                // Kept in a field because onPrepareDialog fills this view each time the dialog is
                // shown, and onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(Radio111248.this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(Radio111248.this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK or cancel keeps a recreated screen from treating
                        // the dialog as still open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog aborts the fetch, forgets the item, and
                        // removes the dialog so the next request creates it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(dialogIndex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing in the options menu the share item is always shown in the toolbar with the
        // share icon; otherwise it is removed.
        if (shareInOptions) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is remembered only while a refresh action is needed; a deferred
        // progress request from updateRefreshItem is replayed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancel background threads
        if (trackInfoTask != null) {
            // Cancelling the fetch keeps its callback from touching this activity after it is
            // destroyed.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            // Goto-current-track only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(Radio111248.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Preferences are written before the expansion starts so the list position and
                // player state are current.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    // A null message means no toast for changes made through the options menu,
                    // unlike the control-bar buttons.
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String infoStr = "";
                // Without a current track in the service, the text comes from the playlist's
                // selected item, if one is selected.
                if (audioService == null || !audioService.hasCurrentTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        infoStr = buildListeningText(playlist.getCurrentItem());
                    }
                } else {
                    String trackTitle = audioService.getNowPlayingText();

                    // The now-playing text is used only when it is not empty and not the no_track
                    // placeholder; a shareable URI of the current item is then appended after a
                    // space.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        infoStr = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasShareableUri()) {
                        if (infoStr.length() > 0)
                            infoStr += " ";
                        infoStr += trackItem.uri;
                    }
                }
                // With no usable text from either source, the station name is shared.
                if (infoStr.length() == 0)
                    infoStr = getString(R.string.listening_to, StationUtils.getStationName(this, accentColor));
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, infoStr);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                // Stop goes to the service as an intent, and the item counts as handled even when
                // no service is connected.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio111248.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the stored list position and player state current even if
        // the process is killed in the background.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);
        String string;
        TextView textView;
        if (which == 2) {
            // The dialog's sections are filled only while the dialog is meant to be visible and
            // its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        string = trackInfoTitle;
                    } else {
                        string = getString(R.string.track_has_no_title);
                    }
                    textView.setText(string);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream data, description) follows
                // the same rule: non-empty text shows the heading, divider and text; empty or null
                // hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is reapplied by a posted runnable, after the
                        // description text has been laid out; scrolling before layout would find
                        // no content height to scroll into.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (which == 3) {
            // Showing the progress dialog starts the matching background fetch for the stored
            // item.
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URI did not previously return empty metadata is queried;
                    // a stream already known to have none skips the network and shows the item's
                    // own details with empty stats.
                    if (isTrackChanged(item.uri)) {
                        // Retain state across rotations
                        trackInfoItem = item;
                        MetadataCallback metadataCallback = new MetadataCallback(Radio111248.this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataCallback);
                        // Stored so cancelling the progress dialog or destroying the activity can
                        // stop it.
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    // Retain state across rotations
                    trackInfoItem = item;
                    AssetCallback assetCallback = new AssetCallback(Radio111248.this, item);
                    // Tracks bundled as assets are read through an asset file descriptor; other
                    // non-live tracks are read over HTTP.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(assetCallback);
                        trackInfoTask = assetTask;
                        try {
                            // Need to prepend asset directory to asset filename
                            String assetName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prepended when set; for example folder "F"
                            // and URI "t.mp3" open "F/t.mp3", while an empty folder leaves
                            // "t.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // posted AssetErrorHandler removes the progress dialog and shows the
                            // item's own details.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new AssetErrorHandler(Radio111248.this, item));
                            }
                        }
                    } else {
                        // Http
                        StreamInfoTask httpMetadataTask = new StreamInfoTask(assetCallback);
                        // Both non-live branches report through the same AssetCallback.
                        trackInfoTask = httpMetadataTask;
                        httpMetadataTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no stored item, the progress dialog is simply removed by a posted
                // NoTrackHandler.
                handler.post(new NoTrackHandler(Radio111248.this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An interrupted request can deliver an empty result array, so the length is
                // checked before reading the first grant.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every outcome, including denial and unrelated
        // codes.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's saved status decides the next step: EXPANDED
        // starts another expansion, SAVED reloads the stored playlist if it is under 24 hours old.
        if (playlistExpandable) {
            // Check with the playlist manager to see if it finished expanding
            // playlist while we were away
            AdHelper.refresh();
            PlaylistStatus status = Radio111248_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    long maxAge = 24 * 60 * 60 * 1000; // 24 Hours
                    startPlaylistLoad(maxAge);
                }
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // Save value of instance variables as needed
        if (trackInfoItem != null) {
            // Saving the item lets onCreate see that a fetch was running and force a fresh
            // playlist load.
            outBundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // The URI with no metadata survives recreation, so that stream is still not queried again.
        outBundle.putString("LastBad7Html", lastBadHtml);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description's scroll offset is captured only while the dialog is shown and its
        // scroll view exists.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);
        // These flags rebuild the refresh menu and its progress state in the recreated screen.
        outBundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from preferences on every start, overriding the STREAM default.
        playerType = PodcastPreferences.getPlayerType(this);
        // audioServiceBinding blocks a second bind while the first is still pending;
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.fenvanix.wisconsinusa.audio.action.START", null, Radio111248.this, AudioService.class);
            intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, keeping registrations paired across start and stop cycles.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.wisconsinusa.Radio111248.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.Radio111248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.Radio111248.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.Radio111248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.Radio111248.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshes controls from a service that may already be connected; on a first start this
        // does nothing until onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is handed to the manager for saving, except while the manager is
        // already saving or expanding.
        if (playlistExpandable) {
            // Save the latest version of the playlist
            if (!Radio111248_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // A pending cache sync is cancelled so its result is not applied to a stopped screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still pending; the flags are cleared here because
        // onServiceDisconnected is not called for a normal unbind.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // Unregistering and nulling lets the next onStart register fresh receivers.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The blink stops with the view forced visible, so the time text is not left hidden.
        if (progressTicker != null) {
            progressTicker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Dropping the cached views makes setTrackTitle and updatePlaybackUi look them up again,
        // and a null trackTitleView makes updatePlaybackUi reload the now-playing text on the next
        // start.
        trackTitleView = null;
        seekBar = null;
        // Collapses any refresh progress and clears the deferred flag.
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchText, int swatchAccent) {
        // Tint the music controls background if a colour is available
        if (swatchText != -1) {
            // -1 means no text swatch; otherwise the control bar background takes that colour.
            toolbarColor = swatchText;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                // Set its background color
                container.setBackgroundColor(toolbarColor);
            }
        }
        // The accent swatch, possibly -1, becomes the control colour, with -1 meaning the theme
        // colour is used.
        applyToolbarColors(swatchAccent);
    }

    @Override
    protected void onUserLeaveHint() {
        // Deliberately do NOT call super
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text as the title, then the non-empty parts among album, artist and year in
     * parentheses, then the URI when shareable. For example title "S", album "A", artist "B" and
     * empty year give "S (A, B)", followed by a space and the URI if it is shareable.
     */
    private String buildListeningText(AudioItem audioItem) {
        String displayText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                boolean emptyArtist;
                boolean emptyAlbum = false;
                String trackArtist = null;
                String album = audioItem.album;
                if (album != null && album.length() > 0) {
                    emptyAlbum = true;
                }
                trackArtist = audioItem.artist;
                if (trackArtist != null && trackArtist.length() > 0) {
                    emptyArtist = true;
                } else {
                    emptyArtist = false;
                }
                String shoutcast = audioItem.year;
                boolean emptyShoutcast = false;
                if (shoutcast != null && shoutcast.length() > 0) {
                    emptyShoutcast = true;
                }
                displayText = title;
                // The parenthesis is added only when at least one of album, artist or year has
                // text; with only a year "Y" the result is "S (Y)".
                if (emptyAlbum || emptyArtist || emptyShoutcast) {
                    displayText += " ("; // Space before opening paren
                    if (emptyAlbum) {
                        displayText += album;
                        if (emptyArtist) {
                            displayText += ", " + trackArtist;
                        }
                        if (emptyShoutcast) {
                            displayText += ", " + shoutcast;
                        }
                    } else if (emptyArtist) {
                        displayText += trackArtist;
                        if (emptyShoutcast) {
                            displayText += ", " + shoutcast;
                        }
                    } else {
                        displayText += shoutcast;
                    }
                    displayText += ")";
                }
                // A shareable URI follows the title and details after one space.
                if (audioItem.hasShareableUri()) {
                    if (displayText.length() > 0) {
                        displayText += " "; // Space after title
                    }
                    displayText += audioItem.uri;
                }
            } else {
                // Without a title, the URI alone is used whether or not it is shareable; with
                // neither the result stays empty.
                String trackUri = audioItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    displayText = audioItem.uri;
                }
            }
        }
        // The result is wrapped in the listening_to string, or empty when no title or URI was
        // found.
        return displayText.length() > 0 ? getString(R.string.listening_to, displayText) : "";
    }

    /**
     * Second step of the ringtone flow: remembers the request, then either runs it at once when
     * storage permission is held, shows a rationale dialog, or asks for the permission, with the
     * answer arriving in onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        // Stored first because the dialog and permission callbacks run later and read these fields
        // instead of the arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        // Check for the required write external storage permission
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response!
                String message = getString(R.string.file_save_permission_request);
                // OK asks for the permission using the stored request code, so the same 1, 2 or 3
                // reaches onRequestPermissionsResult; any other button drops the request.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio111248.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;

                        }
                    }

                };
                // Dismissing the rationale dialog without a button also drops the request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types.
                case 1:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request finished synchronously, so nothing is left pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, accepting a stored copy no older
     * than maxAge milliseconds; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111248.PlaylistManager.action.LOAD", null, this, Radio111248_PlaylistManager.class);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111248_playlist.json");
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Final step for live streams and failed asset reads: fills the dialog texts from the stream
     * statistics, or from the item alone, and swaps the progress dialog for the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats result) {
        // Clearing these marks the fetch as finished, so onSaveInstanceState no longer stores the
        // item.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted to the main-thread handler, so it runs after the current
            // call finishes.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String builderValue;

                    // The progress dialog is removed, not just dismissed, so the next request
                    // creates and prepares it anew.
                    Radio111248.this.removeDialog(3);
                    // ListenerStats.empty() is compared by identity and means "no stream data". Such
                    // results take the else branch and show only the item's own title and
                    // description.
                    if (result != null && result != ListenerStats.empty()) {
                        final String lineBreak = System.getProperty("line.separator");
                        // A non-empty song title from the stream is appended after a blank line
                        // under the item title.
                        if (result.getSongTitle().length() > 0) {
                            // Also title as part of stream data
                            builderValue = item.title + lineBreak + lineBreak + result.getSongTitle();
                        } else {
                            builderValue = item.title;
                        }
                        trackInfoTitle = builderValue;
                        builderValue = "";
                        // A non-zero streamStatus selects the online text, zero the offline text;
                        // the listener counts and bitrate follow on separate lines.
                        builderValue += getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        builderValue += lineBreak;
                        builderValue += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        builderValue += lineBreak;
                        builderValue += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        builderValue += lineBreak;
                        builderValue += getString(R.string.metadata_max_listeners, result.maxListeners);
                        builderValue += lineBreak;
                        builderValue += getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = builderValue;
                    } else {
                        // No shoutcast data for this item
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream items have no tag data, so artist, album and year are blanked and
                    // their sections hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before the dialog is shown because onPrepareDialog
                    // fills the sections only when the flag is true.
                    Radio111248.this.showDialog(2);
                    isTrackChanged(item.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, then stores its name under
     * REPEAT_MODE in the shared audio preferences; commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        // Flag repeat aka loop state, and set pref
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showStatusToast(statusMessage);
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and the service's playlist, then stores its
     * name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        // Flag shuffled state, and set pref
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // This local shadows the field and holds the service's playlist, which may be a different
        // object from the local one.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showStatusToast(statusMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener handles dismissal with no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(Radio111248.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
        alertDialog.show();
    }

    /**
     * Shows pause instead of play only when the caller reports playing and the service is playing
     * this playlist; for example, true while the service plays another playlist still shows play.
     */
    private void updateControls(boolean controlState) {
        boolean isPlaying = controlState && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from the last URI that returned no metadata; a null URI
     * gives false.
     */
    private boolean isTrackChanged(String pageHtml) {
        boolean trackChanged = pageHtml != null && !pageHtml.equals(lastBadHtml);
        return trackChanged;
    }

    /**
     * First step of the ringtone flow on devices that need write-settings access: remembers the
     * request and asks the user to open the system settings screen.
     */
    private void requestWriteSettingsAndSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Start the activity to make the write settings change
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The data URI restricts the settings screen to this app's own package.
                        settingsIntent.setData(Uri.parse("package:com.fenvanix.wisconsinusa"));
                        // The answer arrives in onActivityResult under request code 50.
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Empty or null messages are ignored; otherwise the reused toast's text is replaced and shown.
     */
    private void showStatusToast(String statusMessage) {
        if (statusMessage != null && statusMessage.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(Radio111248.this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(statusMessage);
                statusToast.show();
            }
        }
    }

    /**
     * Chooses the control colour (explicit value, else the toolbar theme's primary colour, else
     * the previous value) and tints the control icons and texts with it.
     */
    private void applyToolbarColors(int toolbarColor) {
        // Give priority to the explicit specified value, if any
        int clientAttr;
        if (toolbarColor != -1) {
            controlColor = toolbarColor;
        } else {
            // Fall back on the toolbar theme
            clientAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // 0 means the toolbar theme attribute did not resolve, and the previous control colour
            // is kept.
            if (clientAttr != 0) {
                controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, clientAttr));
            }
        }
        // Derive the highlight colour from the toolbar theme
        controlHighlightColor = controlColor;
        // The highlight colour starts as the control colour and is replaced by the theme's accent
        // colour when the attribute resolves.
        clientAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (clientAttr != 0) {
            controlHighlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this,
                    clientAttr), controlColor);
        }
        // Apply the colour to the controls
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            // SRC_IN keeps each icon's shape and replaces its colour with the control colour.
            playImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        // These lookups use locals, so they do not fill the cached view fields.
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(controlColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(controlColor);
        }

        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }


    }

    /**
     * Last step of the ringtone flow: validates storage, playlist, index, track kind and device,
     * then asks SetRingtoneService to install the track; each failed check shows its own toast.
     */
    private void setRingtoneFromItem(int ringtoneIndex, int ringtoneType) {
        // First ensure we have external storage
        boolean diskMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (diskMounted) {
            if (playlist != null) {
                AudioItem ringtoneItem = null;
                // An invalid index leaves the item null and shows the selected-item error.
                if (playlist.isValidIndex(ringtoneIndex)) {
                    ringtoneItem = playlist.getItem(ringtoneIndex);
                }
                if (ringtoneItem != null) {
                    // Live streams cannot become ringtones, and the ringtone type additionally
                    // needs telephony; notification and alarm sounds do not.
                    if (ringtoneItem.type.isLiveStream()) {
                        Toast.makeText(Radio111248.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Notify the user that we can't set ringtone on a WiFi only device
                        Toast.makeText(Radio111248.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The folder travels with the item so the service can locate bundled
                        // files.
                        Intent setRingtoneIntent = new Intent(Radio111248.this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                        setRingtoneIntent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(Radio111248.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio111248.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio111248.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view lazily and ignores the update if the layout has none.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Selects the track, hands the playlist to the service and sends PLAY with the index; nothing
     * happens if the adapter has no item at that index or no service is connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        // The item comes from the adapter, so a missing adapter also prevents playback.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null) {
            // Start the play service
            if (audioService != null) {
                // The playlist is given to the service before the intent so the index in the
                // intent refers to it.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio111248.this, audioService.getClass());

                // Pass the index of the track that we want to play
                playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Clearing the cached title view makes updatePlaybackUi reload the now-playing
                // text.
                trackTitleView = null;
                // When not bound, binding with the same intent lets onServiceConnected refresh the
                // UI; otherwise the UI is refreshed at once.
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Records the text for instance state and the Stopped check, and writes it to the title view
     * when the layout has one.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException, and every call site passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
     * result; completion arrives as PLAYLIST_EXPANDED, failure as an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111248.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio111248_PlaylistManager.class);
        //Set playlist expansion properties.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = ("Radio111248/radio_playlist_482859_504518_111248");
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The base playlist is stored in the manager's static slot before the EXPAND intent is
        // sent.
        Radio111248_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111248_track_files);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111248_track_titles);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111248_track_descriptions);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111248_track_types);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111248_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the PLAYLIST_EXPANDED handler does not send a separate
        // save request.
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh progress now, or defers it until the menu exists.
        updateRefreshItem();
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll position, and runs the
     * one-time auto-play when the service is already connected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Construct a list adapter for listing the audio items
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as click and context-menu
            // listener; later calls only swap the playlist.
            AudioListAdapter listAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio111248);
            recyclerView.setAdapter(listAdapter);
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        // We need to reapply the list position, if possible.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // The position saved by savePreferences is reapplied; 0 is used when none was stored.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Start the requested or the first track if nothing else is playing
        if (playlist != null && audioService != null) {
            // Mirrors onServiceConnected: auto-play runs when the service is stopped, or paused on
            // a different playlist.
            boolean playlistItemActive;
            // A launch-intent track index takes precedence over plain auto-play on start and is
            // cleared after one attempt.
            if (autoPlayTrack >= 0) {
                playlistItemActive = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistItemActive) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returning here leaves autoPlayOnStart false, since it already is.
                if (!autoPlayOnStart)
                    return;
                playlistItemActive = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistItemActive) {
                    playTrack(0);
                }
            }
            // Reached only after an auto-play attempt, so onServiceConnected will not attempt it
            // again.
            autoPlayOnStart = false;
        }
    }

    /**
     * Repeat and shuffle modes live in this named preferences file, separate from the
     * activity-private preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        String TAG = "com.fenvanix.wisconsinusa.AudioActivity";
        return getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    /**
     * Takes the mode from the local playlist, then from the service, then defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePreferences() {
        // Save the list position and the playlist's player state
        if (layoutManager != null) {
            // Stores the first fully visible row, falling back to 0 when no row is fully visible,
            // along with the playlist's playback state and current index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Fall back to the first item when none is completely visible
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state and current track are written only when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is connected and its playlist matches this screen's; most control
     * and broadcast handling is gated on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 write-settings access is granted with the install, so no settings screen is
     * needed there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    private boolean isPhoneCapable() {
        // Devices without telephony report PHONE_TYPE_NONE
        boolean isCapable;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as capable; only a reported PHONE_TYPE_NONE marks a
        // device without telephony.
        isCapable = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isCapable;
    }

    /**
     * Expands the refresh item's action view to show progress; without the item yet,
     * progressWhenReady makes onCreateOptionsMenu do it later.
     */
    private void updateRefreshItem() {
        // Defer until the refresh menu item exists
        boolean deferred = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            deferred = true;
        }
        progressWhenReady = deferred;
    }

    /**
     * Collapses the refresh progress and cancels any deferred request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Brings the title, time text, progress loop and play/pause buttons in line with the service,
     * but only while it is playing this playlist.
     */
    private void updatePlaybackUi() {
        // Update the title and progress time to reflect the
        // state of the audio service.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                // The title is reloaded only after its cached view was dropped by onStop or
                // playTrack, so a text set by broadcasts is not overwritten on every refresh.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                String timeText;
                if (currentPosition != -1) {
                    timeText = TimeFormatter.format(currentPosition);
                } else {
                    timeText = "0:00";
                }
                setTimeText(timeText);
                // While playing, the once-per-second position loop starts one second from now.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            boolean activeControls = audioService.isPlaying();
            updateControls(activeControls);
        }
    }

    /**
     * Stores the current playlist in the manager's static slot and asks the manager to write it to
     * Radio111248_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111248.PlaylistManager.action.SAVE", null, this, Radio111248_PlaylistManager.class);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111248_playlist.json");
        Radio111248_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * When a new playlist replaces the old one, carries the service's current track and playback
     * state into it and hands it to the service, so playback continues on the same track.
     */
    private void mergePlaylistState(Playlist newPlaylist) {
        // Carry the playing item and player state over into a freshly loaded playlist
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.ensureInitialized();
                // If the service already holds a playlist equal to the new one, the index transfer
                // is skipped; a service playlist that does not match the new one is left alone by
                // returning early.
                if (!playingPlaylist.equals((Object) playlist)) {
                    if (!playingPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is trusted only when it still points at
                    // the item the service is playing.
                    int index = playingPlaylist.getCurrentIndex();
                    // Otherwise the playing item is looked up in the new playlist by item, then by
                    // URI; for example, index 2 pointing at another item while the playing item
                    // sits at 5 in the new list gives 5.
                    if (index == -1 || !AudioItem.areSame(playingPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Inherit the player state from the active playlist
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The new playlist goes to the service even when the service had none.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Routes a live-stream metadata result back to the activity and remembers a stream URI that
     * produced no data.
     */
    class MetadataCallback implements MetadataFetchTask.DownloadListener {
        final Radio111248 activity;
        final AudioItem item;

        MetadataCallback(Radio111248 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onResult(ListenerStats result) {
            // Remember a stream that returned no metadata so it is not queried again
            if (result == null || result == ListenerStats.empty()) {
                activity.lastBadHtml = item.uri;
            }
            activity.showTrackInfo(item, result);
        }
    }

    /**
     * Receives tag data for asset and HTTP tracks, clears the fetch state, replaces the progress
     * dialog and shows the info dialog.
     */
    class AssetCallback implements TrackInfoCallback {
        final Radio111248 activity;
        final AudioItem item;

        AssetCallback(Radio111248 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(3);
            // An empty title from the file tags falls back to the playlist item's title; album,
            // artist and year are shown as delivered, and empty ones are hidden by
            // onPrepareDialog. Without tags (null info) the item's own title and description are shown.
            activity.trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
            activity.trackInfoAlbum = info != null ? info.album : null;
            activity.trackInfoArtist = info != null ? info.artist : null;
            activity.trackInfoYear = info != null ? info.year : null;
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Removes the progress dialog when there is no track to describe.
     */
    class NoTrackHandler implements Runnable {
        Radio111248 activity;

        NoTrackHandler(Radio111248 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            if (activity != null) {
                activity.removeDialog(3);
            }
        }
    }

    /**
     * After an asset could not be opened, removes the progress dialog and shows the item's own
     * details with empty stream stats.
     */
    class AssetErrorHandler implements Runnable {
        Radio111248 activity;
        AudioItem item;

        AssetErrorHandler(Radio111248 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            if (activity != null) {
                activity.removeDialog(3);
                activity.showTrackInfo(item, ListenerStats.empty());
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track records with the files on disk
     * and with the service's current playback, returning whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio111248 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            AudioItem currentItem, audioItem;
            Playlist playlist;
            boolean changed;
            boolean currentPosition, cachingEnabled, cacheMode;

            changed = false;
            // Needs a playlist and a bound cache service; otherwise it reports no change.
            playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                cachingEnabled = CacheConditions.isStorageAvailable();
                cacheMode = CacheConditions.canDownload();
                // With an audio service, playback states are reconciled too; without one, only the
                // downloaded flags are checked.
                if (activity.audioService != null) {
                    currentPosition = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (currentPosition) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When another playlist is active, an empty item stands in so no track of
                        // this playlist is treated as current.
                        currentItem = AudioItem.empty();
                    }
                    int itemCount = activity.playlist.size();
                    changed = false;
                    // The loop stops early when the task is cancelled.
                    for (int itemPosition = 0; itemPosition < itemCount && !isCancelled(); itemPosition++) {
                        audioItem = activity.playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            String itemName = audioItem.uri;
                            boolean isSameItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(itemName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemName);
                                // A record marked cached loses that mark when storage is
                                // unavailable, it has no file name, or its file is gone.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setDownloaded(itemName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in DOWNLOADED state becomes cached if its file
                                    // exists, otherwise it falls back to NONE; either way the list
                                    // is refreshed.
                                    boolean isCached = cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                                    if (isCached) {
                                        activity.audioCacheService.setDownloaded(itemName, true);
                                    } else {
                                        activity.audioCacheService.setState(itemName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks start downloading when the cache conditions allow
                                // it, and only for downloadable, non-live items.
                                if (cacheMode && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.download(audioItem.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A record still marked as playing or streaming that is not
                                    // the service's current track is reset to STOPPED.
                                    if (!currentPosition || !isSameItem) {
                                        activity.audioCacheService.setState(itemName, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (currentPosition && isSameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(itemName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(itemName, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(itemName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    //Iterate all downloaded audio items.
                    int itemCount = activity.playlist.size();
                    changed = false;
                    // Without an audio service only the cached and downloaded flags are
                    // reconciled, using the same file checks as above.
                    for (int itemPosition = 0; itemPosition < itemCount && !isCancelled(); itemPosition++) {
                        audioItem = activity.playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            String itemName = audioItem.uri;
                            if (activity.audioCacheService.contains(itemName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemName);
                                if (cacheItem.cached) {
                                    boolean isCached = cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                                    if (!isCached) {
                                        activity.audioCacheService.setDownloaded(itemName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
                                    if (isCached) {
                                        activity.audioCacheService.setDownloaded(itemName, true);
                                    } else {
                                        activity.audioCacheService.setState(itemName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changed) {
            RecyclerView.Adapter adapter;
            // The list is redrawn only for a completed pass that changed something and while the
            // list view exists.
            if (!isCancelled() && ((Boolean) changed).booleanValue() && activity.recyclerView != null) {
                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR".equals(action)) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Applies audio-service broadcasts to the controls, title, time and list, but only while the
     * service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only handle broadcasts while the active playlist is playing
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
                // The STATE extra must hold the name of a PlaybackState constant; valueOf throws
                // for any other value.
                AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
                switch (playState) {
                    // Preparing shows the new title, switches to the pause button, stops the blink
                    // and resets progress to 0:00 before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (progressTicker != null && timeCurrentView != null) {
                            progressTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // updatePlaybackUi also restarts the once-per-second position loop.
                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        if (progressTicker != null && timeCurrentView != null) {
                            progressTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused switches back to the play button and starts the blinking time
                    // display.
                    case Paused:
                        updateControls(false);
                        if (progressTicker != null) {
                            progressTicker.start();
                        }
                        break;
                    // Stopped resets progress and controls, and clears the title unless it already
                    // shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (progressTicker != null && timeCurrentView != null) {
                            progressTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn on every state change so rows can reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; a new text arriving while the
                // service is stopped blanks the title unless it already shows the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message changes nothing.
                String text = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load starts an expansion, and a failed expansion ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.wisconsinusa.Radio111248.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service follows the new playlist
                // only if it has none or was playing a playlist matching the old one.
                boolean resumePlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement so the new playlist inherits the old shuffle mode;
                // repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist updatedPlaylist = Radio111248_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylistState(playlist);
                    // Refresh the list so that it displays
                    // the updated properties immediately
                    refreshAdapter();
                    // The loaded playlist is saved back through the manager right after being
                    // shown.
                    savePlaylist();
                    if (resumePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A service paused on the new playlist resumes the blinking time display.
                    if (audioService != null && isPlaylistActive()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (progressTicker != null) {
                                progressTicker.start();
                            }
                        }
                    }
                }
            } else if ("com.fenvanix.wisconsinusa.Radio111248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We couldn't load a saved playlist,
                // so we will have to create and persist a new one.
                expandPlaylist();
            } else if ("com.fenvanix.wisconsinusa.Radio111248.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement steps as for a loaded playlist, but without a save request,
                // since the expand request asked the manager to save after expanding.
                boolean restartPlayingItem = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist updatedPlaylist = Radio111248_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylistState(playlist);
                    refreshAdapter();
                    if (restartPlayingItem) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress ends once the expansion finishes, whether or not a playlist
                // was delivered.
                hideRefreshItem();
            } else if ("com.fenvanix.wisconsinusa.Radio111248.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvanix.wisconsinusa.Radio111248.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes the UI.
                String prefsStatus = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");
                if (prefsStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(prefsStatus);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case SAVED:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case EXPANDED:
                            break;
                    }
                }
            }
        }
    }
}
