/*
 * Runs a radio station screen that lists a playlist in a RecyclerView, plays its tracks through a
 * bound AudioService, and keeps the playlist in step with a playlist manager service that loads,
 * expands and saves it as Radio111264_playlist.json. onCreate either builds the playlist from
 * resource arrays or asks the manager for it. onStart binds the audio service and registers three
 * local receivers, and onStop saves the playlist, unbinds and unregisters them, so each
 * registration made in onStart is undone in the next onStop. The fields playlist and audioService
 * are shared by click handlers, receivers and service callbacks. The audio receiver and the
 * per-track pause, stop and reset actions act only when the service holds a playlist that matches
 * this screen's one. Context menu groups carry the chosen action and item ids carry the row
 * position; they cover track info dialogs, sharing, setting a track as a system sound after a
 * permission flow, and download control through AudioCacheService.
 */
package com.fenvanix.wisconsinusa;

import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.view.View;

/**
 * The activity is its own click, item-click and context-menu listener. updateAdapter passes this
 * instance to AudioListAdapter in all three roles, so row taps arrive in onItemClick and row menus
 * are built in onCreateItemContextMenu.
 */
public class Radio111264 extends com.fenvanix.wisconsinusa.AndromoActivity implements View.OnClickListener, com.fenvanix.wisconsinusa.AudioListAdapter.ItemClickListener, com.fenvanix.wisconsinusa.AudioListAdapter.ContextMenuListener {
  private static boolean enabledByDefault = true;
  /**
   * Static, so one instance serves every Radio111264 instance; isParentReachable asks it with the
   * key "material".
   */
  private static ParentReachability parentReachability = new ParentReachability();
  private com.fenvanix.wisconsinusa.AudioService audioService;
  /**
   * Refreshed from PodcastPreferences at every onStart.
   */
  private com.fenvanix.wisconsinusa.PlayerType playbackMode = com.fenvanix.wisconsinusa.PlayerType.STREAM;
  private com.fenvanix.wisconsinusa.AudioCacheService audioCacheService;
  /**
   * onStop cancels and clears this task so a sync does not outlive the visible screen.
   */
  private Radio111264.CacheSyncTask cacheTask;
  private int controlsColor;
  /**
   * Pending sound request kept across the permission dialogs: the context menu group (1 ringtone,
   * 2 notification, 3 alarm), with -1 meaning none. It is reset whenever a request finishes, is
   * refused or is cancelled.
   */
  private int permissionRequestCode = -1;
  /**
   * Playlist position waiting for a permission result, paired with permissionRequestCode; -1 means
   * nothing pending.
   */
  private int pendingTrackIndex = -1;
  private Playlist playlist;
  private String statusText;
  /**
   * Starting value only; applyToolbarColor replaces it from the toolbar theme or the swatch
   * colour.
   */
  private int textColor = 0xdfffffff;
  private int accentColor = 0xdfffffff;
  private android.widget.ImageButton playButton;
  private android.widget.ImageButton pauseButton;
  private android.widget.TextView currentTimeView;
  private android.widget.ImageButton stopButton;
  /**
   * audioServiceBinding is set before bindService is called, so a second onStart during a pending
   * bind does not bind again. onStop clears both flags, whether or not the bind has completed.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceBinding = false;
  private Radio111264.AudioServiceReceiver audioServiceReceiver;
  /**
   * Set and cleared only by cacheServiceConnection.
   */
  private boolean cacheBound;
  /**
   * These three flags are false, so onCreateItemContextMenu adds no ringtone, notification or
   * alarm items, and the matching branches in onContextItemSelected do nothing.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  /**
   * shareEnabled gates the per-row share item; shareMenuEnabled decides whether the toolbar share
   * action is kept or removed.
   */
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * True when the playlist must be produced by the manager service rather than built straight from
   * resources. It is saved in the instance state and read again by onStop and onRestart.
   */
  private boolean playlistExpandable;
  private Radio111264.PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * One-shot flag. It is set on a fresh launch not started from a notification, and cleared once
   * an auto-play decision has been made, either in the service connection or in updateAdapter.
   */
  private boolean autoPlayOnStart;
  private Radio111264.SetRingtoneReceiver setRingtoneReceiver;
  private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. While true, the
   * runnables posted from onPrepareDialog return without removing the progress dialog.
   */
  private boolean retainingInstance;
  protected android.support.v7.widget.RecyclerView recyclerView;
  protected android.support.v7.widget.LinearLayoutManager layoutManager;
  private android.view.MenuItem refreshMenuItem;
  /**
   * Records that the refresh animation was requested before the refresh menu item existed.
   * onCreateOptionsMenu then starts it, and the flag survives rotation through the saved state.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  private android.widget.SeekBar seekBar;
  /**
   * Visibility to apply on the next blink tick; flipped after each tick.
   */
  private boolean progressBlinkVisible = false;
  /**
   * Track info dialog state. showTrackInfo fills these fields, onPrepareDialog reads them, and
   * onSaveInstanceState and onCreate carry them across recreation.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched behind progress dialog 3. While it is non-null a fetch counts
   * as pending: it is saved as a Parcelable, and after recreation onPrepareDialog starts the fetch
   * again.
   */
  com.fenvanix.wisconsinusa.AudioItem gettingTrackItem;
  com.fenvanix.wisconsinusa.TrackInfoTask trackInfoTask;
  private android.widget.TextView trackTitleView;
  /**
   * Created with the activity on the main thread, so runnables posted here run on the UI thread
   * even when the track info callbacks fire elsewhere.
   */
  private final android.os.Handler handler = new android.os.Handler();
  private android.widget.Toast toast = null;
  private com.fenvanix.wisconsinusa.TrackInfoLoader cacheLoader;
  /**
   * URI of the last live stream whose metadata fetch gave no stats. hasNewHtml returns false for
   * it, so a repeat request shows the dialog at once without fetching again.
   */
  volatile String lastBadHtml;
  /**
   * -1 until onCreate looks the station up; used for the share fallback text.
   */
  int stationId = -1;
  private int rotation = -1;
  /**
   * Track index from the AutoPlayTrack extra, read only on a fresh launch. -1 means none, and it
   * is reset to -1 after one attempt.
   */
  private int autoPlayTrack = -1;
  private android.view.View trackInfoView;
  /**
   * Scroll offset of the info dialog's description. It is saved while the dialog shows and
   * reapplied by a posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Each BlinkTimer tick flips the current-time label between visible and invisible. The audio
   * receiver starts the blinking when preparing, stopped or playing, and stops it when paused.
   */
  private com.fenvanix.wisconsinusa.BlinkTimer progressBlinker =
      new com.fenvanix.wisconsinusa.BlinkTimer(new Runnable() {
        @Override
        public void run() {
          // The label is looked up lazily by setCurrentTime, so ticks before that lookup do
          // nothing.
          if (currentTimeView != null) {
            currentTimeView.setVisibility(
                progressBlinkVisible ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
            // The flag flips after it is applied, so consecutive ticks alternate VISIBLE,
            // INVISIBLE, VISIBLE.
            progressBlinkVisible = !progressBlinkVisible;
          }
        }
      });
  /**
   * Bound in onStart and playTrack. On connect it copies the service reference, shares or adopts
   * the playlist, and makes the single auto-play decision for this launch.
   */
  private android.content.ServiceConnection audioServiceConnection =
      new android.content.ServiceConnection() {
        @Override
        public void onServiceConnected(android.content.ComponentName name,
                                       android.os.IBinder serviceBinder) {
          com.fenvanix.wisconsinusa.ServiceBinder binder =
              (com.fenvanix.wisconsinusa.ServiceBinder) serviceBinder;
          // The binder holds the service through serviceRef, and the result may be null, which the
          // checks below allow for. audioServiceBound is set even then.
          audioService = (com.fenvanix.wisconsinusa.AudioService) binder.serviceRef.get();
          audioServiceBound = true;
          updatePlaybackUi();
          if (audioService != null && isPlayingPlaylist() &&
              audioService.getPlaybackState() ==
                  com.fenvanix.wisconsinusa.AudioService.PlaybackState.Paused) {
            if (progressBlinker != null) progressBlinker.stop();
          }
          if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // The service has no tracks, so it takes this screen's playlist without starting
            // playback; autoplay is switched off so nothing starts on its own.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
            } else if (playlist.matches(servicePlaylist)) {
              // Same playlist content: this screen adopts the service's instance and hands it to
              // the adapter, so the current index and playback state shown are the service's own.
              playlist = servicePlaylist;
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              com.fenvanix.wisconsinusa.AudioListAdapter audioListAdapter =
                  (com.fenvanix.wisconsinusa.AudioListAdapter) recyclerView.getAdapter();
              if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(servicePlaylist);
              }
            }
            // Auto-play is allowed when the service is stopped, or paused on a different playlist.
            // Example: paused on this station's list gives false, so a rotation or return does not
            // restart a track the user paused.
            boolean canAutoPlay = audioService.isStopped()
                || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
            // An explicit AutoPlayTrack index wins over plain auto-play of track 0. Both flags are
            // cleared even when canAutoPlay is false, so the decision is taken once per launch.
            if (autoPlayTrack >= 0) {
              if (canAutoPlay) playTrack(autoPlayTrack);
              autoPlayTrack = -1;
              autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
              if (canAutoPlay) playTrack(0);
              autoPlayOnStart = false;
            }
          }
        }

        @Override
        public void onServiceDisconnected(android.content.ComponentName name) {
          // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
          audioServiceBound = false;
        }
      };
  /**
   * On connect the cache service first merges the shared audio_cache.dat and then selects this
   * screen's own cache file; the order is kept as written.
   */
  private android.content.ServiceConnection cacheServiceConnection =
      new android.content.ServiceConnection() {
        @Override
        public void onServiceConnected(android.content.ComponentName name,
                                       android.os.IBinder serviceBinder) {
          com.fenvanix.wisconsinusa.ServiceBinder binder =
              (com.fenvanix.wisconsinusa.ServiceBinder) serviceBinder;
          audioCacheService = (com.fenvanix.wisconsinusa.AudioCacheService) binder.serviceRef.get();
          cacheBound = true;
          audioCacheService.mergeCacheFile("audio_cache.dat");
          audioCacheService.selectCache("Radio111264_cache.dat");
        }

        @Override
        public void onServiceDisconnected(android.content.ComponentName name) {
          cacheBound = false;
          // Drops the loader along with the connection.
          cacheLoader = null;
        }
      };
  /**
   * Updates the seek bar, when present, and the time label from the service position. It reposts
   * itself every 1000 ms only while the service is playing, so the loop ends on its own after
   * pause or stop. A position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(com.fenvanix.wisconsinusa.TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            // The repost goes through whichever view is in use, the seek bar here and the time
            // label in the branch below.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            setCurrentTime(com.fenvanix.wisconsinusa.TimeFormatter.format(position));
          } else {
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  @Override
  public void onCreate(android.os.Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio111264_activity_title);
    // The controls stub is filled with radio_controls. setInflatedId(NO_ID) lets the inflated
    // layout keep its own id, and the stub is hidden if inflation returns nothing.
    android.view.ViewStub stub = (android.view.ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(android.view.ViewStub.NO_ID);
      android.view.View stubView = stub.inflate();
      if (stubView == null) stub.setVisibility(android.view.View.GONE);
    }
    // The buttons are looked up only when not yet cached, and each reports to onClick, which
    // dispatches on the view id.
    if (playButton == null) playButton = (android.widget.ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    if (stopButton == null) stopButton = (android.widget.ImageButton) findViewById(R.id.stop);
    if (stopButton != null) stopButton.setOnClickListener(this);
    recyclerView = (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Looked up once; a non-default value set earlier is kept.
    if (stationId == -1) stationId = com.fenvanix.wisconsinusa.StationUtils.getStationId(this);
    // Becomes true when the saved state shows that the info dialog was open or a fetch was
    // running. The playlist load below then uses a max age of 0 instead of one day.
    boolean trackInfoPending = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoPending = showingTrackInfo;
      // The key "LastBad7Html" must match the one written in onSaveInstanceState or the value is
      // lost on recreation.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackItem != null) {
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
      // Restores the visible title at once; setTrackTitle also stores it back into statusText.
      if (statusText != null) setTrackTitle(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    android.content.Intent intent = getIntent();
    if (intent != null) {
      // Auto-play extras are honoured only on a fresh launch (savedInstanceState null), so
      // recreation after rotation does not start playback again. A launch with fromNotification
      // true never auto-plays.
      autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      autoPlayOnStart = (savedInstanceState == null) && !intent.getBooleanExtra("fromNotification", false);
    } else {
      // Without an intent, a fresh launch still auto-plays track 0 once the service connects.
      autoPlayOnStart = (savedInstanceState == null);
    }
    // When the manager is already loading or expanding, no new request is sent; the result arrives
    // later through PlaylistManagerReceiver. On a fresh launch the expandable state and the need
    // for the refresh item are computed here.
    if (com.fenvanix.wisconsinusa.Radio111264_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = com.fenvanix.wisconsinusa.Playlist.isExpandable(this,
                R.array.Radio111264_track_types, R.array.Radio111264_track_files);
        needRefreshAction = playlistExpandable;
      }
      // A running expansion shows the refresh progress, or defers it until the menu exists.
      if (com.fenvanix.wisconsinusa.Radio111264_PlaylistManager.isExpanding(this)) {
        updateRefreshAction();
      }
    } else {
      playlistExpandable = com.fenvanix.wisconsinusa.Playlist.isExpandable(this,
              R.array.Radio111264_track_types, R.array.Radio111264_track_files);
      // Expandable playlists are loaded through the manager service with a max age of 86400000 ms
      // (24 hours), or 0 while track info state is being restored.
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
      } else {
        // A non-expandable playlist is built at once from the four resource arrays, with the
        // stored shuffle mode and repeat OFF, and is shown straight away through updateAdapter.
        com.fenvanix.wisconsinusa.Playlist.PlaylistExpander expander =
            new com.fenvanix.wisconsinusa.Playlist.PlaylistExpander(this);
        expander.path = "Radio111264/radio_playlist_482859_504518_111264";
        com.fenvanix.wisconsinusa.Playlist.PlaylistExpander resourceExpander = expander
            .withResources(this, R.array.Radio111264_track_files, R.array.Radio111264_track_titles,
                R.array.Radio111264_track_descriptions, R.array.Radio111264_track_types);
        resourceExpander.source = com.fenvanix.wisconsinusa.Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getPlaylistMode();
        resourceExpander.repeatMode = com.fenvanix.wisconsinusa.Playlist.RepeatMode.OFF;
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();
        updateAdapter();
      }
    }
    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
    com.fenvanix.wisconsinusa.AdHelper.loadAd(this, (android.widget.LinearLayout)
        findViewById(R.id.contentAdLayout));
    android.view.Display display =
        ((android.view.WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      // The display rotation is stored at creation.
      rotation = display.getRotation();
    }
    // -1 asks applyToolbarColor to take the colour from the toolbar theme until
    // onToolbarSwatchReady supplies one.
    applyToolbarColor(-1);
  }

  /**
   * Collapses the refresh action view and clears the deferred request, so the next
   * onCreateOptionsMenu does not start the animation again.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  @Override
  protected void onToolbarSwatchReady(int bgColor, int textColor) {
    // -1 means no swatch background, so the controls keep their current colour; the text colour is
    // passed on either way, and -1 there again means the theme colour.
    if (bgColor != -1) {
      controlsColor = bgColor;
      android.widget.LinearLayout controls =
          (android.widget.LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) controls.setBackgroundColor(controlsColor);
    }
    applyToolbarColor(textColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentReachability.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio111264_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Cancels a running info fetch and clears its item, so no result is posted for a destroyed
   * activity. The binding itself is released earlier in onStop.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onClick(android.view.View view) {
    // A click on the pause button asks the service to pause by sending its pause action through
    // startService.
    if (view == null) return;
    int id = view.getId();
    if (id == R.id.pause) {
      if (audioService != null) {
        android.content.Intent intent = new android.content.Intent(
            audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.play) {
      // Play hands the whole playlist to the service as player type 3 and starts it at the
      // playlist's current index, or index 0 when there is no playlist.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        android.content.Intent intent = new android.content.Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
        startService(intent);
        getEventKey();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        android.content.Intent intent = new android.content.Intent(
            audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      // When the service is on this playlist, previous is sent as a service action. Otherwise only
      // the local current index moves and the list is redrawn, with a toast when there is no
      // playlist; the next branch works the same way.
      if (isPlayingPlaylist()) {
        android.content.Intent intent = new android.content.Intent(
            audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else {
        android.widget.Toast.makeText(this, com.fenvanix.wisconsinusa.R.string.error_no_playlist,
                android.widget.Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingPlaylist()) {
        android.content.Intent intent = new android.content.Intent(
            audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.advance(com.fenvanix.wisconsinusa.Playlist.AdvanceReason.MANUAL);
        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else {
        android.widget.Toast.makeText(this, R.string.error_no_playlist,
                android.widget.Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
      // setShuffleMode then stores the choice and shows the toast.
      com.fenvanix.wisconsinusa.Playlist.ShuffleMode shuffleMode = getPlaylistMode();
      if (shuffleMode == com.fenvanix.wisconsinusa.Playlist.ShuffleMode.SEQUENTIAL) {
        shuffleMode = com.fenvanix.wisconsinusa.Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
      } else {
        shuffleMode = com.fenvanix.wisconsinusa.Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or a null
      // mode counts as OFF. For example, one tap from OFF selects ONE_TRACK and shows the
      // repeating_current_song toast.
      com.fenvanix.wisconsinusa.Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
          playlist.repeatMode : com.fenvanix.wisconsinusa.Playlist.RepeatMode.OFF;
      switch (repeatMode) {
        case OFF:
          repeatMode = com.fenvanix.wisconsinusa.Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          repeatMode = com.fenvanix.wisconsinusa.Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          repeatMode = com.fenvanix.wisconsinusa.Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
          break;
      }
    }
  }

  private static String getEventKey() {
    // Returns "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  protected void onStart() {
    super.onStart();
    playbackMode = com.fenvanix.wisconsinusa.PodcastPreferences.getPlayerType(this);
    // Binds only when neither bound nor already binding. BIND_AUTO_CREATE creates the service if
    // it is not running, and the START intent carries player type 3.
    if (!audioServiceBound && !audioServiceBinding) {
      audioServiceBinding = true;
      android.content.Intent intent = new android.content.Intent(
          "com.fenvanix.wisconsinusa.audio.action.START", null, this, com.fenvanix.wisconsinusa.AudioService.class);
      intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, android.content.Context.BIND_AUTO_CREATE);
    }
    // Each receiver uses LocalBroadcastManager, so only broadcasts from inside this process reach
    // it. onStop unregisters it and sets it to null, which lets the next onStart register it
    // again.
    if (audioServiceReceiver == null) {
      android.content.IntentFilter filter = new android.content.IntentFilter(
          "com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED");
      filter.addAction("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED");
      filter.addAction("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED");
      filter.addAction("com.fenvanix.wisconsinusa.broadcast.ERROR");
      filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new Radio111264.AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }
    if (setRingtoneReceiver == null) {
      android.content.IntentFilter filter = new android.content.IntentFilter(
          "com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR");
      filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new Radio111264.SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }
    if (playlistManagerReceiver == null) {
      android.content.IntentFilter filter = new android.content.IntentFilter(
          "com.fenvanix.wisconsinusa.Radio111264.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.fenvanix.wisconsinusa.Radio111264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.fenvanix.wisconsinusa.Radio111264.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.fenvanix.wisconsinusa.Radio111264.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.fenvanix.wisconsinusa.Radio111264.PlaylistManager.broadcast.ERROR");
      filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new Radio111264.PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }
    // Does nothing until the service is connected and holds this playlist; the connection callback
    // calls it again once it is.
    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is handed to the manager for saving on every stop, unless the manager
    // reports that it is already saving or expanding.
    if (playlistExpandable && !com.fenvanix.wisconsinusa.Radio111264_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinds whether the bind completed or is still pending, and clears both flags so onStart
    // binds again.
    if (audioServiceBound || audioServiceBinding) {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioServiceBinding = false;
    }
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
    // Clearing the cached title view makes the next updatePlaybackUi write the now-playing text
    // again, since it sets the title only when this view is null.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  @SuppressWarnings("deprecation")
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration change so the dialog runnables posted in onPrepareDialog skip
    // removeDialog; onPause clears the mark.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public boolean onCreateOptionsMenu(android.view.Menu menu) {
    android.view.MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // When sharing is on, the share item is always shown on the toolbar with the share icon;
    // otherwise it is removed from the menu.
    if (shareMenuEnabled) {
      android.view.MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept, and its reference stored, only when needed. A refresh requested
    // before the menu existed starts its animation now through updateRefreshAction.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        updateRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(android.view.Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected android.app.Dialog onCreateDialog(int id) {
    // Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while info is
    // fetched; onPrepareDialog fills in or starts each one.
    switch (id) {
      case 2: {
        // The view is kept so onPrepareDialog and onSaveInstanceState can reach its fields and
        // scroll position.
        trackInfoView = android.view.LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(com.fenvanix.wisconsinusa.R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
              @Override
              public void onClick(android.content.DialogInterface dialog, int which) {
                // Closing the dialog clears showingTrackInfo, so it is not restored after
                // recreation.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(android.content.DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
      }
      case 3: {
        android.app.ProgressDialog progressDialog = new android.app.ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(android.content.DialogInterface dialog) {
            // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
            // showDialog(3) builds a fresh dialog and fetches again.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      }
    }
    return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, android.app.Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: {
        // Each section (artist, album, year, shoutcast, description) shows its heading, divider
        // and text only when its string is non-empty, and is GONE otherwise. The title falls back
        // to track_has_no_title.
        if (showingTrackInfo && trackInfoView != null) {
          android.widget.TextView titleView = (android.widget.TextView)
              trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                trackInfoTitle : getString(R.string.track_has_no_title));
          }
          boolean showArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);
          android.view.View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          android.view.View artistLine = trackInfoView.findViewById(R.id.artist_line);
          android.widget.TextView artistView = (android.widget.TextView)
              trackInfoView.findViewById(R.id.artist_text);
          if (showArtist) {
            if (artistHeading != null) artistHeading.setVisibility(android.view.View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(android.view.View.VISIBLE);
            if (artistView != null) {
              artistView.setText(trackInfoArtist);
              artistView.setVisibility(android.view.View.VISIBLE);
            }
          } else {
            if (artistHeading != null) artistHeading.setVisibility(android.view.View.GONE);
            if (artistLine != null) artistLine.setVisibility(android.view.View.GONE);
            if (artistView != null) artistView.setVisibility(android.view.View.GONE);
          }
          boolean showAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
          android.view.View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          android.view.View albumLine = trackInfoView.findViewById(R.id.album_line);
          android.widget.TextView albumView = (android.widget.TextView)
              trackInfoView.findViewById(R.id.album_text);
          if (showAlbum) {
            if (albumHeading != null) albumHeading.setVisibility(android.view.View.VISIBLE);
            if (albumLine != null) albumLine.setVisibility(android.view.View.VISIBLE);
            if (albumView != null) {
              albumView.setText(trackInfoAlbum);
              albumView.setVisibility(android.view.View.VISIBLE);
            }
          } else {
            if (albumHeading != null) albumHeading.setVisibility(android.view.View.GONE);
            if (albumLine != null) albumLine.setVisibility(android.view.View.GONE);
            if (albumView != null) albumView.setVisibility(android.view.View.GONE);
          }
          boolean showYear = (trackInfoYear != null && trackInfoYear.length() > 0);
          android.view.View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          android.view.View yearLine = trackInfoView.findViewById(R.id.year_line);
          android.widget.TextView yearView = (android.widget.TextView)
              trackInfoView.findViewById(R.id.year_text);
          if (showYear) {
            if (yearHeading != null) yearHeading.setVisibility(android.view.View.VISIBLE);
            if (yearLine != null) yearLine.setVisibility(android.view.View.VISIBLE);
            if (yearView != null) {
              yearView.setText(trackInfoYear);
              yearView.setVisibility(android.view.View.VISIBLE);
            }
          } else {
            if (yearHeading != null) yearHeading.setVisibility(android.view.View.GONE);
            if (yearLine != null) yearLine.setVisibility(android.view.View.GONE);
            if (yearView != null) yearView.setVisibility(android.view.View.GONE);
          }
          boolean showShoutcast = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
          android.view.View shoutcastHeading =
              trackInfoView.findViewById(R.id.shoutcast_heading);
          android.view.View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          android.widget.TextView shoutcastView = (android.widget.TextView)
              trackInfoView.findViewById(R.id.shoutcast_text);
          if (showShoutcast) {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(android.view.View.VISIBLE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(android.view.View.VISIBLE);
            if (shoutcastView != null) {
              shoutcastView.setText(trackInfoShoutcast);
              shoutcastView.setVisibility(android.view.View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(android.view.View.GONE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(android.view.View.GONE);
            if (shoutcastView != null)
              shoutcastView.setVisibility(android.view.View.GONE);
          }
          boolean showDescription = (trackInfoDescription != null &&
              trackInfoDescription.length() > 0);
          android.view.View descriptionHeading =
              trackInfoView.findViewById(R.id.description_heading);
          android.view.View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          android.widget.TextView descriptionView = (android.widget.TextView)
              trackInfoView.findViewById(R.id.description_text);
          if (showDescription) {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(android.view.View.VISIBLE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(android.view.View.VISIBLE);
            if (descriptionView != null) {
              descriptionView.setText(trackInfoDescription);
              descriptionView.setVisibility(android.view.View.VISIBLE);
              final android.widget.ScrollView scrollView = (android.widget.ScrollView)
                  trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the dialog has laid out its content;
                // scrolling earlier could not reach the saved offset.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(android.view.View.GONE);
            if (descriptionLine != null) descriptionLine.setVisibility(android.view.View.GONE);
            if (descriptionView != null)
              descriptionView.setVisibility(android.view.View.GONE);
          }
        }
        break;
      }
      case 3: {
        // Dialog 3 starts the fetch each time it is prepared, including after recreation, because
        // gettingTrackItem is restored from the saved state.
        if (gettingTrackItem != null) {
          final com.fenvanix.wisconsinusa.AudioItem trackItem = gettingTrackItem;
          if (trackItem.type.isLiveStream()) {
            // Live streams fetch listener metadata, unless this URI gave no stats last time; then
            // the dialog opens at once with empty stats.
            if (hasNewHtml(trackItem.uri)) {
              gettingTrackItem = trackItem;
              MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {
                @Override
                public void onResult(ListenerStats result) {
                  handleMetadata(trackItem, result);
                }
              });
              trackInfoTask = task;
              task.execute(trackItem.uri);
            } else {
              showTrackInfo(trackItem, ListenerStats.empty());
            }
          } else {
            gettingTrackItem = trackItem;
            TrackInfoCallback callback = new TrackInfoCallback() {
              @Override
              public void onTrackInfo(TrackInfo info) {
                new Radio111264_TrackInfoCallback(Radio111264.this, trackItem).onTrackInfo(info);
              }
            };
            // Assets are opened relative to the playlist folder when one is set. Example: folder
            // "music" and uri "a.mp3" open "music/a.mp3", and an empty folder opens "a.mp3" as is.
            if (trackItem.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              trackInfoTask = task;
              String path = trackItem.uri;
              String folder = (playlist != null) ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) path = folder + "/" + path;
              try {
                android.content.res.AssetFileDescriptor afd = getAssets().openFd(path);
                task.execute(afd);
              } catch (java.io.IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                gettingTrackItem = null;
                if (handler != null) handler.post(new Runnable() {
                  @Override
                  public void run() {
                    if (retainingInstance) return;
                    removeDialog(3);
                    String errorMessage = getString(R.string.unable_to_get_track_info_reason,
                        getString(R.string.file_does_not_exist));
                    showToast(errorMessage);
                  }
                });
              }
            } else {
              // Other tracks are read by StreamInfoTask from their URI; its result comes back
              // through the same callback as the asset case.
              StreamInfoTask task = new StreamInfoTask(callback);
              trackInfoTask = task;
              task.execute(trackItem.uri);
            }
          }
        } else {
          // With nothing to fetch, for example a restored dialog whose fetch already finished, the
          // progress dialog is removed in a later main-thread turn.
          if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
              if (retainingInstance) return;
              removeDialog(3);
            }
          });
        }
        break;
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(android.view.MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.repeat_mode_off:
        // Repeat items count as handled only when a playlist exists; otherwise they fall through
        // to super.
        if (playlist != null) {
          setRepeatMode(com.fenvanix.wisconsinusa.Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(com.fenvanix.wisconsinusa.Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(com.fenvanix.wisconsinusa.Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      // The shuffle items leave handled false, so super.onOptionsItemSelected still sees them
      // after the mode is set.
      case R.id.shuffle_mode_off:
        setShuffleMode(com.fenvanix.wisconsinusa.Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(com.fenvanix.wisconsinusa.Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.share: {
        // Share text is built from the first source that gives anything: the service's now-playing
        // text (ignored when empty or equal to no_track) plus a shareable URI, then the playlist's
        // current item, and finally "listening to" the station name.
        String nowPlayingText = "";
        android.content.Intent intent = null;
        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
              !title.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, title);
          }
          com.fenvanix.wisconsinusa.AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.hasShareableUri()) {
            // Example: now-playing "Song" and a shareable URI "u" give the listening_to text for
            // "Song" followed by " u"; without a title only the URI is added.
            if (nowPlayingText.length() > 0) {
              nowPlayingText = nowPlayingText + " ";
            }
            nowPlayingText = nowPlayingText + audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to,
              com.fenvanix.wisconsinusa.StationUtils.getStationName(this, stationId));
        }
        intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.stop:
        if (audioService != null) {
          android.content.Intent intent = new android.content.Intent(
              audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      // Saves the list position first, so the refreshed list scrolls back to the same row once
      // updateAdapter runs.
      case R.id.refresh: {
        saveListState();
        expandPlaylist();
        getEventKey();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      // Always answers with the no_current_track toast.
      case R.id.goto_current_track:
        android.widget.Toast.makeText(this, R.string.no_current_track,
            android.widget.Toast.LENGTH_LONG).show();
        handled = true;
        break;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    } else {
      return true;
    }
  }

  @Override
  public void onCreateItemContextMenu(android.view.ContextMenu menu, int position) {
    // Every item uses the row position as its item id and the action as its group id (6 info, 1
    // ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes. Nothing is
    // added for an invalid position.
    if (playlist != null && playlist.isValidIndex(position)) {
      com.fenvanix.wisconsinusa.AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, com.fenvanix.wisconsinusa.R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone item also needs telephony, as judged by hasTelephony.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    // The item id is the row position given in onCreateItemContextMenu.
    int position = item.getItemId();
    if (position == android.widget.AdapterView.INVALID_POSITION) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      case 6:
        if (playlist != null) {
          com.fenvanix.wisconsinusa.AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            // Setting the item before showDialog(3) matters, because onPrepareDialog starts the
            // fetch from gettingTrackItem.
            gettingTrackItem = audioItem;
            showDialog(3);
          }
        }
        break;
      case 1:
        // Each sound group first needs the system write-settings permission; with it,
        // setAsSoundWithPermission goes on to the storage permission, and without it the settings
        // screen is requested.
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
        }
        break;
      case 4:
        if (shareEnabled) {
          // The share intent is sent only when an item was found; the other paths end with an
          // error toast.
          android.content.Intent intent = null;
          if (playlist != null) {
            com.fenvanix.wisconsinusa.AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String nowPlayingText = buildNowPlayingText(audioItem);
              if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to,
                    com.fenvanix.wisconsinusa.StationUtils.getStationName(this, stationId));
              }
              intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
            } else {
              android.widget.Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  android.widget.Toast.LENGTH_LONG).show();
            }
          } else {
            android.widget.Toast.makeText(this, R.string.error_no_playlist,
                android.widget.Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case 11:
        if (playlist != null) {
          com.fenvanix.wisconsinusa.AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Download-then-play: the PLAY intent carries index, player type 3, playlist id,
            // manager prefix, optional title and a PendingIntent that reloads the playlist JSON.
            // Distinct request codes from RequestCodes.next keep the two PendingIntents from
            // matching each other or earlier ones.
            int requestCode = com.fenvanix.wisconsinusa.RequestCodes.next();
            com.fenvanix.wisconsinusa.Playlist thisPlaylist = playlist;
            String title = audioItem.title;
            android.content.Intent playIntent = new android.content.Intent(
                "com.fenvanix.wisconsinusa.audio.action.PLAY", null,
                this, com.fenvanix.wisconsinusa.AudioService.class);
            playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
            if (thisPlaylist != null) {
              playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID",
                  thisPlaylist.id);
            }
            playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX",
                com.fenvanix.wisconsinusa.Radio111264_PlaylistManager.getPreferencesPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TITLE", title);
            }
            android.content.Intent loadIntent = com.fenvanix.wisconsinusa.Radio111264_PlaylistManager.createLoadIntent(this, "Radio111264_playlist.json");
            android.app.PendingIntent loadPendingIntent = android.app.PendingIntent.getService(this,
                com.fenvanix.wisconsinusa.RequestCodes.next(), loadIntent, 0);
            playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT",
                loadPendingIntent);
            android.app.PendingIntent playPendingIntent
                = android.app.PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              // A bound cache service gets the call directly; otherwise the same request goes out
              // as a DOWNLOAD start command with AUTOPLAY and the play PendingIntent.
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true,
                    playPendingIntent);
              } else {
                android.content.Intent intent = new android.content.Intent(
                    "com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), com.fenvanix.wisconsinusa.AudioCacheService.class);
                intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI",
                    audioItem.uri);
                intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
                intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT",
                    playPendingIntent);
                startService(intent);
              }
              getEventKey();
              getActivityTitleForAnalytics();
            } else {
              android.widget.Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  android.widget.Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case 12:
        if (playlist != null) {
          com.fenvanix.wisconsinusa.AudioItem audioItem = playlist.getItem(position);
          // Download only: not for live streams or items that are not downloadable, and without
          // autoplay.
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri);
            } else {
              android.content.Intent intent = new android.content.Intent(
                  "com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), com.fenvanix.wisconsinusa.AudioCacheService.class);
              intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case 13:
        // Cancelling needs the bound cache service; there is no start-command fallback here.
        if (playlist != null && audioCacheService != null) {
          com.fenvanix.wisconsinusa.AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 14:
      case 15:
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause acts only when the service is on this playlist and the row is its current track;
        // otherwise nothing is sent.
        if (audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          android.content.Intent intent = new android.content.Intent(
              audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case 17:
        if (audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          android.content.Intent intent = new android.content.Intent(
              audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case 18:
        // When the row is the service's current track, playback stops and the cached length is
        // reset to 0. For another row only the length is reset, and only with the cache service
        // bound. The list is redrawn when anything changed.
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setLength(playlist.getUri(position), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setLength(playlist.getUri(position), 0);
            changed = true;
          }
          if (changed) {
            android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if (playlist != null) {
          com.fenvanix.wisconsinusa.AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteDownload(audioItem.uri);
            } else {
              android.content.Intent intent = new android.content.Intent(
                  "com.fenvanix.wisconsinusa.AudioCache.action.DELETE", null,
                  getApplicationContext(), com.fenvanix.wisconsinusa.AudioCacheService.class);
              intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI",
                  audioItem.uri);
              startService(intent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Every recognised group reports handled, even when its guards skipped the action.
    return true;
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
    if (position < 0) return;
    playTrack(position);
    getEventKey();
    getActivityTitleForAnalytics();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the scroll position and playback state on every pause, and clears the
    // configuration-change flag.
    saveListState();
    retainingInstance = false;
  }

  @Override
  public void onSaveInstanceState(android.os.Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (gettingTrackItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise the key
    // is left out and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      android.view.View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    com.fenvanix.wisconsinusa.AdHelper.loadAd(this, (android.widget.LinearLayout)
        findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
                                         int[] grantResults) {
    // Request codes are context menu groups 1 to 3. Group 3, the alarm, maps to sound type 4,
    // matching getSoundTypeName.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, 1);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, 2);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, 4);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    // The pending request is cleared whatever the result, so a later grant cannot reuse a stale
    // position.
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
    // 50 is the request code that requestWriteSettingsPermission uses for the system settings
    // screen. The permission is checked again on return, because that screen reports no result of
    // its own.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
          setAsSoundWithPermission(permissionRequestCode, pendingTrackIndex);
        }
      } else {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // On return from the stopped state, an expandable playlist is refreshed according to the
    // manager status: EXPANDED expands again, and SAVED reloads with a 24-hour max age.
    if (playlistExpandable) {
      com.fenvanix.wisconsinusa.AdHelper.refresh();
      com.fenvanix.wisconsinusa.PlaylistStatus status =
              com.fenvanix.wisconsinusa.Radio111264_PlaylistManager.getStatus(this);
      if (status == com.fenvanix.wisconsinusa.PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == com.fenvanix.wisconsinusa.PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  private boolean hasNewHtml(String url) {
    // Returns false for a null URL and for the URI recorded in lastBadHtml; any other URL is worth
    // fetching.
    return (url != null) && !url.equals(lastBadHtml);
  }

  /**
   * Example: title "Song", album "A", artist empty, year "1999" gives "Song (A, 1999)". A
   * shareable item then gets " " and its URL appended. With no title, the URL alone is used. A
   * non-empty result is passed through the listening_to format, and an empty one is returned empty.
   */
  private String buildNowPlayingText(com.fenvanix.wisconsinusa.AudioItem audioItem) {
    // Example: title "Song", artist "B", no album and no year give "Song (B)"; artist "B" with
    // year "1999" gives "Song (B, 1999)".
    String nowPlayingText = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasAlbum || hasArtist || hasYear) {
          title = title + " (";
          if (hasAlbum) {
            title = title + album;
            if (hasArtist) {
              title = title + ", " + artist;
            }
            if (hasYear) {
              title = title + ", " + year;
            }
          } else if (hasArtist) {
            title = title + artist;
            if (hasYear) {
              title = title + ", " + year;
            }
          } else {
            title = title + year;
          }
          title = title + ")";
        }
        if (audioItem.hasShareableUri()) {
          if (title.length() > 0) {
            title = title + " ";
          }
          title = title + audioItem.uri;
        }
        nowPlayingText = title;
      } else {
        String url = audioItem.uri;
        if (url != null && url.length() > 0) {
          nowPlayingText = audioItem.uri;
        }
      }
    }
    return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
  }

  // requestCode is the context menu group: 1 ringtone, 2 notification, 3 alarm
  private void setAsSoundWithPermission(final int requestCode, final int position) {
    // The pending code and position are stored first, because the permission result comes back
    // later through onRequestPermissionsResult, or through the rationale dialog.
    permissionRequestCode = requestCode;
    pendingTrackIndex = position;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED) {
      // When Android says a rationale should be shown, a confirm dialog explains the need; OK
      // requests the permission with the stored code, and cancel or dismiss clears the pending
      // request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, new android.content.DialogInterface.OnClickListener() {
          @Override
          public void onClick(android.content.DialogInterface dialog, int which) {
            switch (which) {
              case android.content.DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio111264.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
                break;
              case android.content.DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new android.content.DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(android.content.DialogInterface dialog) {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    } else {
      // Storage is already granted, so the sound is set at once; group 3 maps to type 4, and the
      // pending request is cleared.
      switch (requestCode) {
        case 1:
          setTrackAsSound(position, 1);
          break;
        case 2:
          setTrackAsSound(position, 2);
          break;
        case 3:
          setTrackAsSound(position, 4);
          break;
        default:
          break;
      }
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * The mode goes to the local playlist and to the service's playlist, which may be the same
   * object. It is stored as PLAYLIST_MODE, which getPlaylistMode reads first, and commit writes it
   * before returning.
   */
  private void setShuffleMode(com.fenvanix.wisconsinusa.Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    android.content.SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      android.content.SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The same pattern for repeat: the service, the local playlist, then REPEAT_MODE in the shared
   * audio preferences, and a toast only when a message is given.
   */
  private void setRepeatMode(com.fenvanix.wisconsinusa.Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    android.content.SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      android.content.SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private android.content.SharedPreferences getAudioPreferences() {
    // A file with a fixed name, so the stored modes are shared with any code that opens the same
    // preferences name.
    return getSharedPreferences("com.fenvanix.wisconsinusa.AudioActivity", MODE_PRIVATE);
  }

  private void saveListState() {
    if (layoutManager != null) {
      // Stores the first fully visible row, 0 when none is. updateAdapter scrolls back to it, and
      // getPreferences keeps the value private to this activity.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == android.support.v7.widget.RecyclerView.NO_POSITION)
        position = 0;
      android.content.SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        android.content.SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void requestWriteSettingsPermission(final int requestCode, final int position) {
    // Records the request, then offers the system write-settings screen for this package.
    // onActivityResult resumes with code 50, and dismissing clears the request.
    permissionRequestCode = requestCode;
    pendingTrackIndex = position;
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, new android.content.DialogInterface.OnClickListener() {
      @Override
      public void onClick(android.content.DialogInterface dialog, int which) {
        switch (which) {
          case android.content.DialogInterface.BUTTON_POSITIVE:
            android.content.Intent intent = new android.content.Intent(
                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(android.net.Uri.parse("package:com.fenvanix.wisconsinusa"));
            startActivityForResult(intent, 50);
            break;
          case android.content.DialogInterface.BUTTON_NEGATIVE:
          default:
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    }, new android.content.DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(android.content.DialogInterface dialog) {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Starts the refresh animation at once when the menu item exists; otherwise it defers by setting
   * startProgressWhenReady for onCreateOptionsMenu.
   */
  private void updateRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
      return;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void expandPlaylist() {
    android.content.Intent intent = new android.content.Intent(
        "com.fenvanix.wisconsinusa.Radio111264.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), com.fenvanix.wisconsinusa.Radio111264_PlaylistManager.class);
    // The expander template reaches the manager through the static shared-playlist slot, and the
    // resource ids travel as extras. SAVE_AFTER_EXPANDING asks the manager to write the JSON too,
    // and the result returns as PLAYLIST_EXPANDED or ERROR.
    com.fenvanix.wisconsinusa.Playlist.PlaylistExpander expander =
        new com.fenvanix.wisconsinusa.Playlist.PlaylistExpander(this);
    expander.path = "Radio111264/radio_playlist_482859_504518_111264";
    expander.source = com.fenvanix.wisconsinusa.Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = com.fenvanix.wisconsinusa.Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    com.fenvanix.wisconsinusa.Radio111264_PlaylistManager.setSharedPlaylist(expander.build());
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio111264_track_files);
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio111264_track_titles);
    intent.putExtra(
        "com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio111264_track_descriptions);
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio111264_track_types);
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME",
        "Radio111264_playlist.json");
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(intent);
    updateRefreshAction();
  }

  private void savePlaylist() {
    android.content.Intent intent = new android.content.Intent(
        "com.fenvanix.wisconsinusa.Radio111264.PlaylistManager.action.SAVE", null,
        this, com.fenvanix.wisconsinusa.Radio111264_PlaylistManager.class);
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME",
        "Radio111264_playlist.json");
    // The playlist is placed in the shared slot before the service starts, so the SAVE command
    // finds it there.
    com.fenvanix.wisconsinusa.Radio111264_PlaylistManager.setSharedPlaylist(playlist);
    startService(intent);
  }

  private void loadPlaylist(long maxAge) {
    android.content.Intent intent = new android.content.Intent(
        "com.fenvanix.wisconsinusa.Radio111264.PlaylistManager.action.LOAD", null,
        this, com.fenvanix.wisconsinusa.Radio111264_PlaylistManager.class);
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME",
        "Radio111264_playlist.json");
    // maxAge is in milliseconds. The result comes back as PLAYLIST_LOADED, or as
    // PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAge);
    startService(intent);
  }

  private void setCurrentTime(String text) {
    if (currentTimeView == null)
      currentTimeView = (android.widget.TextView) findViewById(com.fenvanix.wisconsinusa.R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTrackTitle(String title) {
    // statusText is updated even when the view is missing, so the text is saved and restored with
    // the instance state.
    statusText = title;
    if (trackTitleView == null) trackTitleView =
        (android.widget.TextView) findViewById(com.fenvanix.wisconsinusa.R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  private void updatePlayPauseButtons(boolean displayPauseButton) {
    // The pause button shows only when asked for and the service is on this playlist; exactly one
    // of play and pause is visible.
    boolean isPlaying = (displayPauseButton && isPlayingPlaylist());
    if (playButton == null) playButton = (android.widget.ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (isPlaying) playButton.setVisibility(android.view.View.GONE);
      else playButton.setVisibility(android.view.View.VISIBLE);
    }
    if (pauseButton == null) pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (isPlaying) pauseButton.setVisibility(android.view.View.VISIBLE);
      else pauseButton.setVisibility(android.view.View.GONE);
    }
  }

  private String getSoundTypeName(int type) {
    switch (type) {
      case 1: {
        return getString(R.string.ringtone);
      }
      case 2: {
        return getString(R.string.notification_sound);
      }
      case 4: {
        return getString(R.string.alarm_sound);
      }
      // Only types 1, 2 and 4 are named; any other value throws IllegalArgumentException.
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
  }

  private void setTrackAsSound(int position, int type) {
    // Checks come in order: external storage mounted, a valid item, not a live stream, and
    // telephony for ringtones. Each failure shows its own toast and stops.
    if (!android.os.Environment.MEDIA_MOUNTED
        .equals(android.os.Environment.getExternalStorageState())) {
      android.widget.Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
          android.widget.Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist != null) {
      com.fenvanix.wisconsinusa.AudioItem item =
          playlist.isValidIndex(position) ? playlist.getItem(position) : null;
      if (item != null) {
        if (item.type.isLiveStream()) {
          android.widget.Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
              android.widget.Toast.LENGTH_LONG).show();
          return;
        } else if (!hasTelephony() && type == 1) {
          android.widget.Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
              android.widget.Toast.LENGTH_LONG).show();
          return;
        }
        // SetRingtoneService gets the item, the playlist folder and the sound type.
        android.content.Intent intent = new android.content.Intent(this,
            com.fenvanix.wisconsinusa.SetRingtoneService.class);
        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
      } else {
        android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item,
            android.widget.Toast.LENGTH_LONG).show();
      }
    } else {
      android.widget.Toast.makeText(this, R.string.error_no_playlist,
          android.widget.Toast.LENGTH_LONG).show();
    }
  }

  private boolean canWriteSettings() {
    // Before API 23 there is no runtime write-settings check, so writing counts as allowed.
    if (Build.VERSION.SDK_INT >= 23) {
      return android.provider.Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasTelephony() {
    android.telephony.TelephonyManager telephonyManager =
        (android.telephony.TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
    return telephonyManager == null || telephonyManager.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE;
  }

  private void updateAdapter() {
    if (recyclerView == null) return;
    // The adapter is created once; later calls only swap in the new playlist, so the RecyclerView
    // keeps its adapter.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new com.fenvanix.wisconsinusa.AudioListAdapter(this,
          this, this, playlist, R.layout.audio_list_row_radio111264));
    } else {
      android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
      com.fenvanix.wisconsinusa.AudioListAdapter audioListAdapter =
          (com.fenvanix.wisconsinusa.AudioListAdapter) adapter;
      if (audioListAdapter != null) {
        audioListAdapter.setPlaylist(playlist);
      }
    }
    android.content.SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // Scrolls back to the row saved by saveListState, or row 0 when none was saved.
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean playlistChanged = playlist.matches(audioService.getPlaylist());
        // playlistChanged is true when the playlists match. The test reads as stopped, or (paused
        // and not matching). Example: paused on another station's list plays; paused on this list
        // does not.
        if (audioService.isStopped() || audioService.isPaused() && !playlistChanged) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayOnStart) {
        boolean playlistChanged = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !playlistChanged) {
          playTrack(0);
        }
      } else {
        // Without an auto-play request, it returns here and leaves the flags alone; both other
        // branches clear autoPlayOnStart below.
        return;
      }
      autoPlayOnStart = false;
    }
  }

  private void playTrack(int position) {
    if (playlist != null) {
      // The current index is moved before the adapter lookup, so the list shows the chosen row
      // even if the service is not available.
      playlist.setCurrentIndex(position);
    }
    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
    com.fenvanix.wisconsinusa.AudioItem audioItem = (adapter != null) ?
        (com.fenvanix.wisconsinusa.AudioItem) ((com.fenvanix.wisconsinusa.AudioListAdapter) adapter).getItem(position) : null;
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      android.content.Intent intent = new android.content.Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
      intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", position);
      startService(intent);
      // Clearing the cached title view makes updatePlaybackUi write the new now-playing text.
      trackTitleView = null;
      // If the service is not bound yet, the same PLAY intent is used to bind, and the connection
      // callback refreshes the UI.
      if (!audioServiceBound) {
        audioServiceBinding = true;
        bindService(intent, audioServiceConnection, android.content.Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  private boolean isPlayingPlaylist() {
    // True only when the service is connected and its playlist matches this screen's one.
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  // Carries the current item and playback state over to a newly loaded copy of the playlist.
  private void syncPlaylistWithService(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        // When the service already holds an equal playlist, no index is copied. A service playing
        // a different list is left untouched, because the method returns.
        if (!servicePlaylist.equals((Object) playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service index is trusted only if its item is the service's current item. Otherwise
          // the current item is searched in the new list, first as an item and then by URI.
          if (index == -1 || !com.fenvanix.wisconsinusa.AudioItem.areSame(
              servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            com.fenvanix.wisconsinusa.AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied whenever the service has a playlist; the new list then goes
        // to the service as player type 3.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  private com.fenvanix.wisconsinusa.Playlist.ShuffleMode getPlaylistMode() {
    com.fenvanix.wisconsinusa.Playlist.ShuffleMode shuffleMode = null;
    android.content.SharedPreferences prefs = getAudioPreferences();
    // The stored PLAYLIST_MODE comes first and must be a ShuffleMode name, or valueOf throws. Then
    // the playlist's mode, then the service's, and SEQUENTIAL when none exists.
    String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
    if (storedMode != null) shuffleMode = com.fenvanix.wisconsinusa.Playlist.ShuffleMode.valueOf(storedMode);
    if (shuffleMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = com.fenvanix.wisconsinusa.Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  private void updatePlaybackUi() {
    // Refreshes only when the service is on this playlist. The title is set only when the cached
    // title view is null, and the one-second progress loop starts only while playing.
    if (audioService != null && isPlayingPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getCurrentPosition();
        setCurrentTime((position != -1) ? com.fenvanix.wisconsinusa.TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && currentTimeView != null)
          currentTimeView.postDelayed(progressUpdater, 1000);
      } else {
        setCurrentTime("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener listener,
                         android.content.DialogInterface.OnCancelListener cancelListener) {
    // The same listener serves OK and Cancel; its which argument tells them apart.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  void showTrackInfo(final com.fenvanix.wisconsinusa.AudioItem trackItem,
                     final ListenerStats stats) {
    // The fetch state is cleared before the post, so a save in between does not restart a finished
    // fetch.
    trackInfoTask = null;
    gettingTrackItem = null;
    if (handler != null) {
      // UI work is posted to the main-thread handler, because task callbacks may arrive on another
      // turn or thread.
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String title, shoutcast;
          // Stats count as data unless they are the ListenerStats.empty() instance, compared by
          // reference. Example: item "Station" and song "Tune" give a title of Station, two line
          // separators, then Tune.
          if (stats != null && stats != ListenerStats.empty()) {
            String eol = System.getProperty("line.separator");
            title = (stats.getSongTitle().length() > 0) ?
                trackItem.title + eol + eol + stats.getSongTitle() :
                trackItem.title;
            shoutcast = getString(stats.streamStatus != 0 ? R.string.metadata_status_online :
                R.string.metadata_status_offline) + eol + getString(
                    R.string.metadata_current_listeners, stats.currentListeners,
                    stats.uniqueListeners) + eol + getString(R.string.metadata_peak_listeners,
                    stats.peakListeners) + eol + getString(R.string.metadata_max_listeners,
                    stats.maxListeners) + eol + getString(R.string.metadata_bitrate,
                    stats.bitrate);
          } else {
            title = trackItem.title;
            shoutcast = "";
          }
          trackInfoTitle = title;
          trackInfoShoutcast = shoutcast;
          // Artist, album and year are blanked, so the dialog shows only title, stream summary and
          // description.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = trackItem.description;
          trackInfoScrollY = 0;
          // showingTrackInfo is set before showDialog(2), so onPrepareDialog fills in the fields.
          showingTrackInfo = true;
          showDialog(2);
          hasNewHtml(trackItem.uri);
        }
      });
    }
  }

  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      // A single Toast is reused, so a new message replaces the text of the previous one.
      if (toast == null) toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  private void applyToolbarColor(int textColor) {
    // With -1 the colour comes from the toolbar theme, when that attribute resolves; the accent is
    // derived from the same theme.
    if (textColor == -1) {
      int toolbarResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarResId != 0) {
        this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarResId));
      }
    } else {
      this.textColor = textColor;
    }
    accentColor = this.textColor;
    int toolbarResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (toolbarResId != 0) {
      accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarResId), this.textColor);
    }
    // Play, pause and stop are tinted with SRC_IN, and the title and time labels take the same
    // colour.
    android.widget.ImageView iv = (android.widget.ImageView) findViewById(R.id.play);
    if (iv != null) {
      iv.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    iv = (android.widget.ImageView) findViewById(R.id.pause);
    if (iv != null) {
      iv.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    android.widget.TextView tv = (android.widget.TextView) findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(this.textColor);
    }
    tv = (android.widget.TextView) findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(this.textColor);
    }
    iv = (android.widget.ImageView) findViewById(R.id.stop);
    if (iv != null) {
      iv.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
  }

  private void handleMetadata(com.fenvanix.wisconsinusa.AudioItem trackItem, ListenerStats result) {
    // Real stats clear lastBadHtml. Empty stats store the URI, so hasNewHtml skips fetching that
    // stream next time while the dialog still opens.
    if (result != null && result != ListenerStats.empty()) {
      showTrackInfo(trackItem, result);
      lastBadHtml = null;
    } else {
      showTrackInfo(trackItem, ListenerStats.empty());
      lastBadHtml = trackItem.uri;
    }
  }

  /**
   * Background pass over the playlist that reconciles cache entries with files on disk and, when
   * connected, with the service's playback. It returns whether anything changed, and onPostExecute
   * then redraws the list.
   */
  final class CacheSyncTask extends android.os.AsyncTask {
    Radio111264 activity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object[] params) {
      boolean modified = false;
      // Without a playlist or cache service, it reports no change.
      if (activity.playlist == null || activity.audioCacheService == null) {
        return new Boolean(modified);
      }
      boolean allowCache = com.fenvanix.wisconsinusa.CacheConditions.isStorageAvailable();
      boolean allowDownload = com.fenvanix.wisconsinusa.CacheConditions.canDownload();
      if (activity.audioService != null) {
        boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
        com.fenvanix.wisconsinusa.AudioItem currentItem = sameList ?
            activity.audioService.getCurrentItem() : com.fenvanix.wisconsinusa.AudioItem.empty();
        int size = activity.playlist.size();
        for (int i = 0; i < size; ++i) {
          if (isCancelled()) {
            break;
          }
          com.fenvanix.wisconsinusa.AudioItem item = activity.playlist.getItem(i);
          if (item == null) {
            continue;
          }
          String url = item.uri;
          boolean sameItem = item.isSameAs(currentItem);
          if (activity.audioCacheService.contains(url)) {
            com.fenvanix.wisconsinusa.CacheItem cacheItem = activity.audioCacheService.getItem(url);
            boolean pinned = cacheItem.cached;
            // A pinned entry whose file is missing, or whose file cannot be checked because
            // storage is unavailable, is unmarked as downloaded.
            if (pinned) {
              boolean fileExists = false;
              if (allowCache && activity.audioCacheService != null) {
                String filePath = cacheItem.fileName;
                if (filePath != null && filePath.length() > 0) {
                  String fullPath = activity.audioCacheService.getPath(filePath);
                  fileExists = (new java.io.File(fullPath)).exists();
                }
              }
              if (!fileExists) {
                activity.audioCacheService.setDownloaded(url, false);
                modified = true;
              }
            } else if (cacheItem.state == com.fenvanix.wisconsinusa.CacheItem.CacheState.DOWNLOADED) {
              boolean fileExists = false;
              if (allowCache && activity.audioCacheService != null) {
                String filePath = cacheItem.fileName;
                if (filePath != null && filePath.length() > 0) {
                  String fullPath = activity.audioCacheService.getPath(filePath);
                  fileExists = (new java.io.File(fullPath)).exists();
                }
              }
              if (fileExists) {
                activity.audioCacheService.setDownloaded(url, true);
              } else {
                activity.audioCacheService.setState(url, com.fenvanix.wisconsinusa.CacheItem.CacheState.NONE);
              }
              modified = true;
            }
            com.fenvanix.wisconsinusa.CacheItem.CacheState state = cacheItem.state;
            // Queued entries start downloading only when downloads are allowed and the item is
            // downloadable and not a live stream.
            if (allowDownload && (state == com.fenvanix.wisconsinusa.CacheItem.CacheState.QUEUED)) {
              if (item.isDownloadable() && !item.type.isLiveStream()) {
                activity.audioCacheService.download(item.uri);
              }
            } else if ((state == com.fenvanix.wisconsinusa.CacheItem.CacheState.PLAYING ||
                state == com.fenvanix.wisconsinusa.CacheItem.CacheState.STREAMING)) {
              // PLAYING or STREAMING left on a row that is not the service's current track becomes
              // STOPPED.
              if (!sameList || !sameItem) {
                activity.audioCacheService.setState(url, com.fenvanix.wisconsinusa.CacheItem.CacheState.STOPPED);
                modified = true;
              }
            }
          }
          // The current row takes STREAMING or PLAYING from the service while playing, and PAUSED
          // when paused.
          if (sameList && sameItem) {
            if (activity.audioService.isPlaying()) {
              activity.audioCacheService.setState(url, activity.audioService.isStreaming() ?
                  com.fenvanix.wisconsinusa.CacheItem.CacheState.STREAMING :
                  com.fenvanix.wisconsinusa.CacheItem.CacheState.PLAYING);
              modified = true;
            } else if (activity.audioService.isPaused()) {
              activity.audioCacheService.setState(url, com.fenvanix.wisconsinusa.CacheItem.CacheState.PAUSED);
              modified = true;
            }
          }
        }
      } else {
        // Without a service, only the file checks run, with no playback state updates.
        int size = activity.playlist.size();
        for (int i = 0; i < size; ++i) {
          if (isCancelled()) {
            break;
          }
          com.fenvanix.wisconsinusa.AudioItem item = activity.playlist.getItem(i);
          if (item == null)
            continue;
          String url = item.uri;
          if (activity.audioCacheService.contains(url)) {
            com.fenvanix.wisconsinusa.CacheItem cacheItem = activity.audioCacheService.getItem(url);
            // fix becomes false when nothing needs changing, so modified is set only after a real
            // update.
            boolean fix = true;
            boolean pinned = cacheItem.cached;
            if (pinned) {
              boolean fileExists = false;
              if (allowCache && activity.audioCacheService != null) {
                String filePath = cacheItem.fileName;
                if (filePath != null && filePath.length() > 0) {
                  String fullPath = activity.audioCacheService.getPath(filePath);
                  fileExists = (new java.io.File(fullPath)).exists();
                }
              }
              if (fileExists) {
                fix = false;
              } else {
                activity.audioCacheService.setDownloaded(url, false);
              }
            } else {
              if (cacheItem.state == com.fenvanix.wisconsinusa.CacheItem.CacheState.DOWNLOADED) {
                boolean fileExists = false;
                if (allowCache && activity.audioCacheService != null) {
                  String filePath = cacheItem.fileName;
                  if (filePath != null && filePath.length() > 0) {
                    String fullPath = activity.audioCacheService.getPath(filePath);
                    fileExists = (new java.io.File(fullPath)).exists();
                  }
                }
                if (fileExists) {
                  activity.audioCacheService.setDownloaded(url, true);
                } else {
                  activity.audioCacheService.setState(url, com.fenvanix.wisconsinusa.CacheItem.CacheState.NONE);
                }
              } else {
                fix = false;
              }
            }
            if (fix) {
              modified = true;
            }
          }
        }
      }
      return new Boolean(modified);
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean flag = (Boolean) result;
      // No redraw after cancellation or when nothing changed.
      if (!isCancelled() && flag && activity.recyclerView != null) {
        android.support.v7.widget.RecyclerView.Adapter adapter =
            activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class AudioServiceReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service holds this playlist, so another station's
      // playback does not touch this screen.
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
        intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);
        // The STATE extra must hold a PlaybackState name, or valueOf throws.
        com.fenvanix.wisconsinusa.AudioService.PlaybackState state =
            com.fenvanix.wisconsinusa.AudioService.PlaybackState.valueOf(stateStr);
        switch (state) {
          // Preparing shows the title and the pause button, starts blinking and resets the time to
          // 0:00.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (progressBlinker != null && currentTimeView != null) {
              progressBlinker.start();
              currentTimeView.setVisibility(android.view.View.VISIBLE);
            }
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
          // Stopped resets the bar and time, shows play and blinks the time. It blanks the title
          // unless the title already shows no_track.
          case Stopped:
            if (seekBar == null) seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            if (progressBlinker != null && currentTimeView != null) {
              progressBlinker.start();
              currentTimeView.setVisibility(android.view.View.VISIBLE);
            }
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (progressBlinker != null) progressBlinker.stop();
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            if (progressBlinker != null && currentTimeView != null) {
              progressBlinker.start();
              currentTimeView.setVisibility(android.view.View.VISIBLE);
            }
            break;
        }
        // Every state change redraws the list so the rows reflect the new state.
        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // SEEK_POSITION defaults to 0 and sets both the bar and the formatted time.
          int position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(com.fenvanix.wisconsinusa.TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
          setCurrentTime(com.fenvanix.wisconsinusa.TimeFormatter.format(position));
        }
        return;
      }
      if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
        // An empty title shows no_track. While stopped, a new title is blanked unless the current
        // status is no_track.
        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        } else if (audioService != null &&
            audioService.getPlaybackState() ==
                com.fenvanix.wisconsinusa.AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            title = "";
          }
        }
        setTrackTitle(title);
        return;
      }
      if ("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(action)) {
        return;
      }
      if ("com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action)) {
        // A service error message replaces the track title.
        String message = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
        return;
      }
    }
  }

  public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent) {
      String action = intent.getAction();
      if ("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
        return;
      }
      if ("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR".equals(action)) {
        return;
      }
    }
  }

  public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent) {
      String action = intent.getAction();
      // syncToService is judged against the old playlist before it is replaced. The loaded list
      // gets repeat OFF and the stored shuffle mode, is synced, shown and saved, and is then given
      // to the service.
      if ("com.fenvanix.wisconsinusa.Radio111264.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean syncToService = (audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist()
                .matches(playlist)));
        com.fenvanix.wisconsinusa.Playlist.RepeatMode repeatMode = com.fenvanix.wisconsinusa.Playlist.RepeatMode.OFF;
        com.fenvanix.wisconsinusa.Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        com.fenvanix.wisconsinusa.Playlist p = com.fenvanix.wisconsinusa.Radio111264_PlaylistManager.getSharedPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          updateAdapter();
          savePlaylist();
          if (syncToService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          if (audioService != null && isPlayingPlaylist() &&
              audioService.getPlaybackState() ==
                  com.fenvanix.wisconsinusa.AudioService.PlaybackState.Paused) {
            if (progressBlinker != null) progressBlinker.stop();
          }
        }
        return;
      }
      // No saved list could be loaded, so a fresh expansion is started.
      if ("com.fenvanix.wisconsinusa.Radio111264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      // Like a load, but not saved again here, because the expand request asks the manager to
      // save. The refresh animation stops even if no playlist came back.
      if ("com.fenvanix.wisconsinusa.Radio111264.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean syncToService = (audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
        com.fenvanix.wisconsinusa.Playlist.RepeatMode repeatMode = com.fenvanix.wisconsinusa.Playlist.RepeatMode.OFF;
        com.fenvanix.wisconsinusa.Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        com.fenvanix.wisconsinusa.Playlist p = com.fenvanix.wisconsinusa.Radio111264_PlaylistManager.getSharedPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          updateAdapter();
          if (syncToService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshAnimation();
        return;
      }
      if ("com.fenvanix.wisconsinusa.Radio111264.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        return;
      }
      if ("com.fenvanix.wisconsinusa.Radio111264.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra(
            "com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // STATUS must be a PlaylistStatus name. Only ERROR_EXPANDING stops the refresh
          // animation.
          com.fenvanix.wisconsinusa.PlaylistStatus status = com.fenvanix.wisconsinusa.PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
          }
        }
        return;
      }
    }
  }
}
