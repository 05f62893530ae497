/*
 * Drives a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService by sending it play, pause, stop, previous and
 * next intents. Loading and expansion run in Radio111265_PlaylistManager, which reports back
 * through local broadcasts to PlaylistManagerReceiver, while AudioServiceReceiver copies the
 * service's state, position and now-playing text into the controls. The service connection and the
 * playlist can arrive in either order, so onServiceConnected and refreshPlaylistView each check
 * for a pending auto-play and consume it. onStart binds the service and registers the receivers,
 * and onStop undoes both; context menu entries add track info dialogs, sharing, sound settings and
 * cache downloads, and CacheSyncTask reconciles cache entries with files on disk.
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
import android.media.AudioManager;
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

public class Radio111265 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
 private static boolean enabled;

 /**
  * One reachability checker is created in the static initializer and shared by every instance;
  * isParentReachable asks it with the key "material".
  */
 private static AndromoActivity.ParentReachability parentChecker;

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 static final int PERMISSION_REQUEST_EXTERNAL_STORAGE_RINGTONE = 1;
 /**
  * Request codes 1, 2 and 3 serve twice: as the permission request code and as the sound kind
  * passed to setTrackAsSound. startSetRingtoneService maps them to ringtone types 1, 2 and 4, so
  * the alarm code 3 becomes type 4.
  */
 static final int PERMISSION_REQUEST_EXTERNAL_STORAGE_NOTIFICATION = 2;
 static final int PERMISSION_REQUEST_EXTERNAL_STORAGE_ALARM = 3;
 /**
  * Kept apart from 1 to 3 so onActivityResult can tell the system write-settings screen returning
  * from the storage permission requests.
  */
 static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

 /**
  * Ids passed to showDialog; onCreateDialog builds the dialogs and onPrepareDialog fills them in,
  * and the progress dialog's prepare step also starts the fetch.
  */
 private static final int DIALOG_TRACK_INFO = 2;
 private static final int DIALOG_GETTING_TRACK_INFO = 3;

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private int toolbarColor;
 /**
  * Last text put in the track title line, saved under "StatusText" so a rotated activity can
  * restore the title before the service reconnects.
  */
 private String statusText;
 private AudioService audioService;
 private AudioServiceReceiver audioReceiver;
 /**
  * Set when cacheConnection connects and cleared when it disconnects; the rest of the class tests
  * cacheService directly.
  */
 private boolean cacheBound;
 private AudioCacheService cacheService;
 private SetRingtoneReceiver ringtoneReceiver;
 private PlaylistManagerReceiver playlistReceiver;
 private LocalBroadcastManager localBroadcastManager;
 /**
  * Cancelled and dropped in onStop so a running reconciliation stops early through its isCancelled
  * checks.
  */
 private CacheSyncTask cacheTask;
 /**
  * Content view of the track info dialog, inflated once in onCreateDialog and searched by
  * onPrepareDialog and onSaveInstanceState.
  */
 private View trackInfoView;
 /**
  * Scroll offset of the dialog's scroll view, saved in onSaveInstanceState and reapplied by a
  * posted scrollTo once the dialog is laid out again.
  */
 int trackInfoScrollY;
 /**
  * These strings hold what the track info dialog shows; an empty or null value hides that section
  * in onPrepareDialog.
  */
 String trackInfoTitle;
 String trackInfoAlbum;
 String trackInfoArtist;
 String trackInfoYear;
 String trackInfoShoutcast;
 String trackInfoDescription;
 /**
  * Track whose info is being fetched; non-null means the progress dialog is pending, and it is
  * saved so the fetch restarts after recreation.
  */
 AudioItem trackInfoAudioItem;
 /**
  * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
  */
 TrackInfoTask trackInfoTask;
 /**
  * URL of the last live stream whose stats fetch returned nothing; volatile because the fetch
  * listener may write it from another thread.
  */
 volatile String lastBadHtml;
 /**
  * True when the playlist comes from the manager's load and expand cycle; it enables the refresh
  * menu item and the save in onStop.
  */
 private boolean playlistExpandable;
 /**
  * Asks for track 0 to start once both the service and the playlist are ready; only a fresh launch
  * that did not come from a notification sets it.
  */
 private boolean startupPlayPending;
 /**
  * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
  */
 private boolean configRetained;
 protected RecyclerView recyclerView;
 protected LinearLayoutManager layoutManager;
 private MenuItem refreshMenuItem;
 /**
  * Remembers that the refresh item's action view should be expanded once the options menu exists;
  * saved under "StartProgressWhenActionReady".
  */
 private boolean progressVisible;
 /**
  * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable.
  */
 private boolean refreshNeeded;
 /**
  * True while the track info dialog is open; its OK and cancel handlers clear it, and it is saved
  * across recreation.
  */
 boolean showingTrackInfo;
 /**
  * The playlist on screen. After onServiceConnected finds a matching one in the service, both
  * refer to the same object, so index and mode changes are seen by both.
  */
 private Playlist playlist;
 private CacheServiceHandle loadTask;
 /**
  * Only resetSeekBarAndTime looks this up, and onStop clears it, so the progress code falls back
  * to updating the time text alone.
  */
 private SeekBar seekBar;
 private TextView currentTimeView;
 private TextView trackTitleView;
 private ImageButton playButton;
 private ImageButton pauseButton;
 private ImageButton stopButton;
 /**
  * -1 means not yet resolved; onCreate fills it from StationUtils, and sharing uses it for the
  * station name when a track yields no description.
  */
 int stationId;
 /**
  * Sound kind (1 to 3) and playlist index waiting on a permission answer; -1 in either means
  * nothing is pending.
  */
 private int pendingRingtoneType;
 private int pendingTrackPosition;
 /**
  * Read from PodcastPreferences on each onStart.
  */
 private PlayerType playbackMode;
 /**
  * A single Toast is reused so that quick repeated taps replace its text instead of queueing
  * several toasts.
  */
 private Toast audioToast;
 private int themeColor;
 private int accentColor;
 /**
  * serviceBound is true only while audioConnection is connected; serviceBindRequested marks a bind
  * that has been issued, so onStop unbinds in either case.
  */
 private boolean serviceBound;
 private boolean serviceBindRequested;
 /**
  * The constructor sets these three to false, so onCreateItemContextMenu leaves out the ringtone,
  * notification and alarm entries unless they are changed elsewhere.
  */
 private boolean ringtoneAllowed;
 private boolean notificationAllowed;
 private boolean alarmAllowed;
 private boolean shareAllowed;
 /**
  * Default to true, so the share entry appears in the context menu and the share action is pinned
  * to the toolbar.
  */
 private boolean shareMenuShown;
 /**
  * Phase of the paused-time blink; each tick shows the time when true, hides it when false, then
  * flips.
  */
 private boolean blinkOn;
 /**
  * Handler on the thread that constructs the activity; fetch callbacks post to it so dialog work
  * runs there.
  */
 private final Handler handler;
 private int rotation;
 /**
  * Track index requested through the launching intent's "AutoPlayTrack" extra; -1 means none, and
  * it is reset once consumed.
  */
 private int autoPlayTrack;

 //=====================================================================================================================================================

 public Radio111265 ()
 {
  // -1 in these fields means not set yet.
  stationId = -1;
  pendingRingtoneType = -1;
  pendingTrackPosition = -1;
  playbackMode = PlayerType.STREAM;
  audioToast = null;
  // -1 ^ 0x20000000 clears bit 29 of all ones, giving 0xDFFFFFFF; applyToolbarColor uses this
  // value to tint the controls unless the toolbar theme resolves to a colour.
  accentColor = themeColor = -1 ^ 0x20000000;

  // No bind is in progress until onStart issues one.
  serviceBound = serviceBindRequested = false;

  ringtoneAllowed = notificationAllowed = alarmAllowed = false;
  shareAllowed = shareMenuShown = true;

  blinkOn = false;
  // The no-argument Handler binds to the constructing thread's Looper, so posted runnables run
  // there.
  handler = new Handler();
  rotation = -1;
  autoPlayTrack = -1;
 }

 //=====================================================================================================================================================

 static
 {
  // Runs once per class load, before any instance exists.
  enabled = true;

  parentChecker = new AndromoActivity.ParentReachability();
 }

 //=====================================================================================================================================================

 private ServiceConnection audioConnection = new ServiceConnection()
 {
  @Override
  public void onServiceConnected (ComponentName name, IBinder binder)
  {
   // The binder carries a reference to the service object, which is taken out and cast here.
   final ServiceBinder typedBinder = (ServiceBinder) binder;
   audioService = (AudioService) typedBinder.serviceRef.get();

   // Flag is set before the UI refresh so updatePlaybackUi and later clicks see a bound service.
   serviceBound = true;

   // The screen may have been drawn while unbound, so the title, time and buttons are refreshed
   // from the service at once.
   updatePlaybackUi();

   // The blink starts here because a paused state was reached before this activity could receive
   // the STATE_CHANGED broadcast.
   if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
   {
    startBlinking();
   }

   // A null playlist means it is still loading; PlaylistManagerReceiver hands it over later
   // through syncServicePlaylist.
   if (playlist != null && audioService != null)
   {
    Playlist apl = audioService.getPlaylist();
    if (apl != null && apl.size() != 0)
    {
     // When the service already holds the same list, its instance is adopted so the current index
     // and playback state come from the service.
     if (playlist.matches(apl))
     {
      // Swapping to the service's object means later changes through playlist also change what the
      // service plays.
      playlist = apl;
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
       adapter.setPlaylist(apl);
      }
     }
    }
    else
    {
     // An empty or missing service playlist is replaced by ours without starting playback, since
     // auto-play is turned off just after.
     audioService.setPlaylist(playlist);
     audioService.playerType = 3;
     audioService.setAutoPlay(false);
    }

    // An explicit auto-play index wins over the startup play, and the return leaves
    // startupPlayPending cleared so track 0 does not start too.
    if (autoPlayTrack >= 0)
    {
     // Starts only when nothing would be interrupted: the service is stopped, or it is paused on
     // some other playlist.
     if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
     {
      playTrackAt(autoPlayTrack);
     }
     // Both requests are consumed even when playback was not started, so a later reconnect does
     // not retry them.
     autoPlayTrack = -1;
     startupPlayPending = false;
     return;
    }
    // Same guard as above, but the startup request always starts at track 0.
    if (startupPlayPending)
    {
     if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
     {
      playTrackAt(0);
     }
     startupPlayPending = false;
    }
   }
  }

  @Override
  public void onServiceDisconnected (ComponentName name)
  {
   // audioService keeps its last value; code that must know whether the service is connected reads
   // serviceBound.
   serviceBound = false;
  }
 };

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private ServiceConnection cacheConnection = new ServiceConnection()
 {
  @Override
  public void onServiceConnected (ComponentName name, IBinder binder)
  {
   final ServiceBinder typedBinder = (ServiceBinder) binder;
   // Cache service object taken out of the binder, as for the audio service.
   cacheService = (AudioCacheService) typedBinder.serviceRef.get();

   cacheBound = true;
   // The shared "audio_cache.dat" is merged first, and then this screen's own cache file is
   // selected for later lookups.
   cacheService.mergeCacheFile("audio_cache.dat");
   cacheService.selectCache("Radio111265_cache.dat");
  }

  @Override
  public void onServiceDisconnected (ComponentName name)
  {
   // Clearing loadTask along with the flag drops any handle tied to the lost connection.
   cacheBound = false;
   loadTask = null;
  }
 };

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 // Toggles the current time text on and off while playback is paused
 private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
   @Override
   public void run ()
   {
    // Without the time view, a tick does nothing and the phase does not advance.
    if (currentTimeView != null)
    {
     if (blinkOn)
     {
      currentTimeView.setVisibility(View.VISIBLE);
     }
     else
     {
      currentTimeView.setVisibility(View.INVISIBLE);
     }
     // Flipping after the update makes the next tick do the opposite, so the text alternates once
     // per tick.
     blinkOn = !blinkOn;
    }
   }
  });

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private Runnable progressUpdater = new Runnable()
  {
   @Override
   public void run ()
   {
    // Nothing is shown or rescheduled until the service is bound.
    if (audioService != null)
    {
     if (seekBar != null)
     {
      // getCurrentPosition returns -1 when there is no position; the time then shows "0:00".
      int seek_position = audioService.getCurrentPosition();
      if (seek_position != -1)
      {
       seekBar.setProgress(seek_position);
       String current_time = TimeFormatter.format(seek_position);
       setCurrentTimeText(current_time);
      }
      else
      {
       seekBar.setProgress(seek_position);
       setCurrentTimeText("0:00");
      }
      if (audioService.isPlaying())
      {
       // Re-posting only while playing makes this a once-a-second loop that ends after pause or
       // stop; updatePlaybackUi starts it again.
       seekBar.postDelayed(progressUpdater, 1000);
      }
     }
     else
     {
      int seek_position = audioService.getCurrentPosition();
      if (seek_position != -1)
      {
       String current_time = TimeFormatter.format(seek_position);
       setCurrentTimeText(current_time);
      }
      else
      {
       setCurrentTimeText("0:00");
      }
      // Same loop without a seek bar, posted on the time view instead.
      if (audioService.isPlaying())
      {
       currentTimeView.postDelayed(progressUpdater, 1000);
      }
     }
    }
   }
  };

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 @Override
 public void onClick (final View v)
 {
  // Null views are ignored, as the click handler is also called directly.
  if (v == null)
  {
   return;
  }

  final int view_id = v.getId();

  // Play hands over the playlist first so the service starts from this screen's list at its
  // current index, or 0 when there is no playlist.
  if (view_id == R.id.play)
  {
   if (audioService != null)
   {
    audioService.setPlaylist(playlist);
    audioService.playerType = 3;

    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    // The extra keys are the strings the service side reads; a changed key here must also change
    // there.
    intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
    intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
    startService(intent);

    getEventName();
    getActivityTitleForAnalytics();
   }
  }
  else if (view_id == R.id.pause)
  {
   if (audioService != null)
   {
    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    startService(intent);
   }
  }
  else if (view_id == R.id.stop)
  {
   if (audioService != null)
   {
    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    startService(intent);
   }
  }
  else if (view_id == R.id.prev)
  {
   // While the service plays this playlist it moves the track itself; otherwise only the local
   // cursor moves and the list redraws to show the new selection.
   if (isPlayingPlaylist())
   {
    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
    startService(intent);
   }
   else
   {
    // Without a playlist there is nothing to step through, so an error toast appears instead.
    if (playlist != null)
    {
     playlist.previous();

     final RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
  }
  else if (view_id == R.id.next)
  {
   if (isPlayingPlaylist())
   {
    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
    startService(intent);
   }
   else
   {
    if (playlist != null)
    {
     playlist.advance(Playlist.AdvanceReason.MANUAL);

     final RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
  }
  else if (view_id == R.id.indicator_shuffle)
  {
   // Tapping the indicator toggles between sequential and shuffled order and persists the choice
   // through setPlaylistMode.
   Playlist.ShuffleMode shuffle_mode = currentPlaylistMode();
   if (shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL)
   {
    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
   }
   else
   {
    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
   }
  }
  else if (view_id == R.id.indicator_repeat)
  {
   // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; an unset mode counts as OFF, so the
   // first tap gives ONE_TRACK.
   Playlist.RepeatMode repeat_mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : getDefaultRepeatMode();
   switch (repeat_mode)
   {
    case OFF:
     setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
     break;

    case ONE_TRACK:
     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
     break;

    case ALL_TRACKS:
     setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
     break;
   }
  }
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 @Override
 protected boolean isParentReachable ()
 {
  // The parent counts as reachable only when the shared checker reports it for this activity.
  return true & parentChecker.isReachable(this, "material");
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 @Override
 protected boolean isToolbarEnabled ()
 {
  return true;
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 @Override
 protected boolean isDetailActivity ()
 {
  return false;
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 @Override
 public String[] getParentClassNamesArray ()
 {
  // Class names of possible parent activities come from a string array resource.
  return getResources().getStringArray(R.array.activity_000_classes);
 }

 //=====================================================================================================================================================

 @Override
 protected void onActivityResult (final int requestCode, final int resultCode, final Intent data)
 {
  // Only the write-settings screen launched by requestWriteSettingsPermission reports here; other
  // codes go straight to the superclass.
  if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS)
  {
   if (canWriteSettings())
   {
    // With permission granted, the pending sound request is replayed, which goes on to the storage
    // permission check in setTrackAsSound.
    if (pendingRingtoneType != -1 && pendingTrackPosition != -1)
    {
     setTrackAsSound(pendingRingtoneType, pendingTrackPosition);
    }
   }
   else
   {
    // Declining clears the pending request so a later permission answer does not act on it.
    pendingRingtoneType = -1;
    pendingTrackPosition = -1;
   }
  }

  // Called last so the superclass also sees every result, including this one.
  super.onActivityResult(requestCode, resultCode, data);
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 @Override
 public void onBackPressed ()
 {
  super.onBackPressed();
 }

 //=====================================================================================================================================================

 @Override
 protected void setContentView ()
 {
  setContentView(R.layout.audio_main);
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 @Override
 public void onCreate (final Bundle state)
 {
  super.onCreate(state);

  localBroadcastManager = LocalBroadcastManager.getInstance(this);

  setToolbarTitle(R.string.Radio111265_activity_title);

  // The controls come from a ViewStub; an inflated id of -1 keeps the ids of the inflated layout,
  // so findViewById can still reach the buttons by their own ids.
  ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
  if (stub != null)
  {
   stub.setLayoutResource(R.layout.radio_controls);
   stub.setInflatedId(-1);
   View inflated = stub.inflate();
   if (inflated == null)
   {
    stub.setVisibility(View.GONE);
   }
  }
  // Buttons are looked up only if not already cached, and a missing one is skipped instead of
  // failing.
  if (playButton == null)
  {
   playButton = (ImageButton) findViewById(R.id.play);
  }
  if (playButton != null)
  {
   playButton.setOnClickListener(this);
  }
  if (pauseButton == null)
  {
   pauseButton = (ImageButton) findViewById(R.id.pause);
  }
  if (pauseButton != null)
  {
   pauseButton.setOnClickListener(this);
  }
  if (stopButton == null)
  {
   stopButton = (ImageButton) findViewById(R.id.stop);
  }
  if (stopButton != null)
  {
   stopButton.setOnClickListener(this);
  }

  // The list uses a vertical LinearLayoutManager, kept in a field so scroll positions can be saved
  // and restored.
  recyclerView = (RecyclerView) findViewById(R.id.recycler);
  recyclerView.setHasFixedSize(true);
  layoutManager = new LinearLayoutManager(this);
  recyclerView.setLayoutManager(layoutManager);

  // Resolved only once per instance.
  if (stationId == -1)
  {
   stationId = StationUtils.getStationId(this);
  }

  // A restored state marks track info as pending when the dialog was showing or a fetch was under
  // way; that forces a playlist load with age 0 further down.
  boolean track_info_pending = false;
  if (state != null)
  {
   showingTrackInfo = state.getBoolean("ShowingTrackInfo");
   track_info_pending = showingTrackInfo;
   lastBadHtml = state.getString("LastBad7Html");
   // A saved fetch target means the progress dialog was open; recreating it runs onPrepareDialog,
   // which starts the fetch again.
   trackInfoAudioItem = (AudioItem) state.getParcelable("GettingTrackInfo");
   if (trackInfoAudioItem != null)
   {
    track_info_pending = true;
   }
   trackInfoTitle = state.getString("TrackInfoTitle");
   trackInfoAlbum = state.getString("TrackInfoAlbum");
   trackInfoArtist = state.getString("TrackInfoArtist");
   trackInfoYear = state.getString("TrackInfoYear");
   trackInfoShoutcast = state.getString("TrackInfoShoutcast");
   trackInfoDescription = state.getString("TrackInfoDescription");
   trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
   // The saved title text is shown at once so the header is not blank before the service
   // reconnects.
   statusText = state.getString("StatusText");

   if (statusText != null)
   {
    setTrackTitle(statusText);
   }

   // These restore the refresh menu item state and whether the playlist comes from the manager.
   progressVisible = state.getBoolean("StartProgressWhenActionReady");
   refreshNeeded = state.getBoolean("NeedRefreshAction");
   playlistExpandable = state.getBoolean("PlaylistIsExpandable");
  }

  boolean fromNotification = false;
  final Intent intent = getIntent();
  if (intent != null)
  {
   // The auto-play extra counts only on a fresh start, so a rotation does not play the track
   // again.
   autoPlayTrack = (state == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
   fromNotification = intent.getBooleanExtra("fromNotification", false);
  }
  // Example: a fresh launch from a home screen gives true; a launch carrying "fromNotification" or
  // a recreated activity gives false.
  startupPlayPending = (state == null && !fromNotification);

  // When the manager is already busy, no second load is started; its broadcast will deliver the
  // playlist to PlaylistManagerReceiver.
  if (Radio111265_PlaylistManager.isLoadingOrExpanding(this))
  {
   if (state == null)
   {
    // After recreation the saved flags are kept; only a fresh start recomputes expandability from
    // the resource arrays.
    playlistExpandable = Playlist.isExpandable(this, R.array.Radio111265_track_types, R.array.Radio111265_track_files);
    refreshNeeded = playlistExpandable;
   }

   // An expansion in progress expands the refresh item's action view, or records that in
   // progressVisible if the menu is not built yet.
   if (Radio111265_PlaylistManager.isExpanding(this))
   {
    hideRefreshProgress();
   }
  }
  else
  {
   // An expandable playlist is loaded through the manager; any other one is built here from
   // resources at once.
   playlistExpandable = Playlist.isExpandable(this, R.array.Radio111265_track_types, R.array.Radio111265_track_files);

   if (playlistExpandable)
   {
    refreshNeeded = true;
    long max_age = 86400000L; // 1 day
    // With the info dialog showing or pending, 0 is passed as the maximum age instead of one day.
    if (showingTrackInfo || track_info_pending)
    {
     max_age = 0L;
    }
    // The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled in
    // PlaylistManagerReceiver.
    loadPlaylistFile(max_age);
   }
   else
   {
    // The static playlist is built from the file, title, description and type arrays, with repeat
    // off and the saved shuffle mode.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio111265/radio_playlist_482859_504518_111265";
    Playlist.PlaylistExpander resource_expander = expander.withResources(this, R.array.Radio111265_track_files, R.array.Radio111265_track_titles, R.array.Radio111265_track_descriptions, R.array.Radio111265_track_types);
    resource_expander.source = Playlist.PlaylistSource.AUTOMATIC;
    resource_expander.shuffleMode = currentPlaylistMode();
    resource_expander.repeatMode = Playlist.RepeatMode.OFF;
    // The owner class name marks which screen built this playlist.
    resource_expander.ownerClassName = getClass().getName();
    playlist = resource_expander.build();
    // Builds the adapter at once and tries any pending auto-play if the service is already bound.
    refreshPlaylistView();
   }
  }

  // Hardware volume keys then adjust the music stream while this screen is in front.
  setVolumeControlStream(AudioManager.STREAM_MUSIC);

  final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
  AdHelper.loadAd(this, layout);

  // The rotation is read once at creation.
  final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
  if (display != null)
  {
   rotation = display.getRotation();
  }

  // -1 asks applyToolbarColor to take the colour from the toolbar theme.
  applyToolbarColor(-1);
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private void loadPlaylistFile (long max_age)
 {
  // Asks the manager service to read the saved JSON playlist, passing the file name and the
  // maximum age in milliseconds.
  Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111265.PlaylistManager.action.LOAD", null, this, Radio111265_PlaylistManager.class);
  intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111265_playlist.json");
  intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);
  startService(intent);
 }

 //=====================================================================================================================================================

 private void expandPlaylist ()
 {
  // Expansion builds the playlist from the resource arrays in the manager service and saves the
  // result to the JSON file.
  final Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111265.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio111265_PlaylistManager.class);

  Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
  expander.path = "Radio111265/radio_playlist_482859_504518_111265";
  expander.source = Playlist.PlaylistSource.AUTOMATIC;
  expander.shuffleMode = currentPlaylistMode();
  expander.repeatMode = Playlist.RepeatMode.OFF;
  expander.ownerClassName = getClass().getName();
  // The manager is given an empty playlist carrying path, modes and owner before the intent
  // starts, so it has these settings to expand into.
  Radio111265_PlaylistManager.setLoadedPlaylist(expander.build());

  intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111265_track_files);
  intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111265_track_titles);
  intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111265_track_descriptions);
  intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111265_track_types);
  intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111265_playlist.json");
  // Saving after expansion lets the next start load the file instead of expanding again.
  intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
  startService(intent);

  // Expands the refresh item's action view for as long as the expansion runs; the
  // PLAYLIST_EXPANDED and ERROR_EXPANDING paths collapse it again.
  hideRefreshProgress();
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private void refreshPlaylistView ()
 {
  // Called from onCreate and from the playlist broadcasts; before the list view exists there is
  // nothing to update.
  if (recyclerView == null)
  {
   return;
  }

  // The adapter is created once; later playlists are swapped into it so the list keeps its layout
  // manager and scroll state.
  if (recyclerView.getAdapter() == null)
  {
   recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio111265));
  }
  else
  {
   AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
   if (adapter != null)
   {
    adapter.setPlaylist(playlist);
   }
  }

  // Restores the first row saved by savePlaybackState under "listIndex", defaulting to row 0.
  SharedPreferences state = getPreferences(0);
  if (state != null)
  {
   final int firstItem = state.getInt("listIndex", 0);
   if (layoutManager != null)
   {
    layoutManager.scrollToPosition(firstItem);
   }
  }

  // Pairs with onServiceConnected: whichever of the service and the playlist arrives last runs the
  // pending auto-play.
  if (playlist != null && audioService != null)
  {
   // Example: AutoPlayTrack 5 with the service stopped plays track 5; with the service paused on
   // this same playlist nothing starts, but the request is still consumed.
   if (autoPlayTrack >= 0)
   {
    boolean playing_playlist = playlist.matches(audioService.getPlaylist());
    if (audioService.isStopped() || (audioService.isPaused() && !playing_playlist))
    {
     playTrackAt(autoPlayTrack);
    }
    autoPlayTrack = -1;
   }
   else
   {
    // No startup request leaves startupPlayPending untouched and returns.
    if (!startupPlayPending)
    {
     return;
    }
    boolean playing_playlist = playlist.matches(audioService.getPlaylist());
    if (audioService.isStopped() || (audioService.isPaused() && !playing_playlist))
    {
     playTrackAt(0);
    }
   }
   // Reached only with a bound service, so the request is dropped whether or not playback began.
   startupPlayPending = false;
  }
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private void playTrackAt (int index)
 {
  // Moving the cursor first keeps the list selection right even when no service is bound to play.
  if (playlist != null)
  {
   playlist.setCurrentIndex(index);
  }

  // The item comes from the adapter; without an adapter or an item at that index nothing plays.
  AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
  AudioItem audio_item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
  // Handing over the playlist before the play intent makes the service resolve the index against
  // this list.
  if (audio_item != null && audioService != null)
  {
   audioService.setPlaylist(playlist);
   audioService.playerType = 3;
   audioService.setAutoPlay(false);

   final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
   intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", index);
   startService(intent);

   // Clearing the cached title view makes updatePlaybackUi fetch the new now-playing text, as it
   // writes the title only while this field is null.
   trackTitleView = null;
   // When not yet bound, the same play intent is used to bind, and onServiceConnected refreshes
   // the controls later.
   if (!serviceBound)
   {
    serviceBindRequested = true;
    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
   }
   else
   {
    updatePlaybackUi();
   }
  }
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private void setTrackTitle (String title)
 {
  statusText = title; // so that it can be retained across screen changes
  // The view is looked up lazily and re-found after onStop clears it; a layout without it just
  // keeps statusText.
  if (trackTitleView == null)
  {
   trackTitleView = (TextView) findViewById(R.id.track_title);
  }
  if (trackTitleView != null)
  {
   trackTitleView.setText(title);
  }
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private void setCurrentTimeText (String text)
 {
  // Same lazy lookup as for the title, so time updates work before and after onStop.
  if (currentTimeView == null)
  {
   currentTimeView = (TextView) findViewById(R.id.time_current);
  }
  if (currentTimeView != null)
  {
   currentTimeView.setText(text);
  }
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private String describeTrack (final AudioItem track)
 {
  // Only a non-empty text is wrapped in the listening_to string. Example: title
  // "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". A shareable URL is appended
  // after one space. An untitled track uses its URL alone.
  String description = "";
  if (track != null)
  {
   String title = track.title;
   // An empty or missing title falls back to the URL alone, without album, artist or year.
   if (title == null || title.length() <= 0)
   {
    String path = track.uri;
    if (path != null && path.length() > 0)
    {
     description = track.uri;
    }
   }
   else
   {
    String aname = track.album, sname = track.artist, year = track.year;
    boolean aname_present = (aname != null && aname.length() > 0);
    boolean sname_present = (sname != null && sname.length() > 0);
    boolean byear_present = (year != null && year.length() > 0);
    // The parentheses appear only when at least one of album, artist and year is present; a title
    // with none of them stays bare.
    if (aname_present || sname_present || byear_present)
    {
     title += " (";
     if (aname_present)
     {
      title += aname;
      if (sname_present)
      {
       title += ", " + sname;
      }
      if (byear_present)
      {
       title += ", " + year;
      }
     }
     else if (sname_present)
     {
      title += sname;
      if (byear_present)
      {
       title += ", " + year;
      }
     }
     else if (byear_present)
     {
      title += year;
     }
     title += ")";
    }
    // The URL is added only when the item reports it as shareable.
    if (track.hasShareableUri())
    {
     if (title.length() > 0)
     {
      title += " ";
     }
     title += track.uri;
    }
    description = title;
   }
  }

  // An empty result stays empty instead of being wrapped, so callers can detect it and use the
  // station name.
  description = (description.length() > 0) ? getString(R.string.listening_to, description) : "";

  return description;
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private SharedPreferences getAudioPreferences ()
 {
  // A private preferences file named after the audio activity holds the shuffle and repeat
  // choices.
  final SharedPreferences prefs = getSharedPreferences("com.fenvanix.wisconsinusa.AudioActivity", MODE_PRIVATE);
  return prefs;
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private Playlist.ShuffleMode currentPlaylistMode ()
 {
  // A saved mode wins; valueOf throws IllegalArgumentException if the stored name matches no
  // ShuffleMode constant.
  String saved_mode = getAudioPreferences().getString("PLAYLIST_MODE", null);
  Playlist.ShuffleMode shuffle_mode = (saved_mode != null) ? Playlist.ShuffleMode.valueOf(saved_mode) : null;
  // With nothing saved, the current playlist's mode is used, then the service's, then SEQUENTIAL.
  if (shuffle_mode == null)
  {
   if (playlist != null)
   {
    shuffle_mode = playlist.shuffleMode;
   }
   else if (audioService != null)
   {
    shuffle_mode = audioService.getShuffleMode();
   }
   else
   {
    shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
   }
  }

  return shuffle_mode;
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private static Playlist.RepeatMode getDefaultRepeatMode ()
 {
  return Playlist.RepeatMode.OFF;
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private void setPlaylistMode (Playlist.ShuffleMode mode, String message)
 {
  // Both playlist objects are set because they may differ before onServiceConnected adopts the
  // service's instance.
  if (playlist != null)
  {
   playlist.shuffleMode = mode;
  }
  // The service's playlist is changed in place so shuffling applies to the list being played.
  Playlist apl = (audioService != null) ? audioService.getPlaylist() : null;
  if (apl != null)
  {
   apl.shuffleMode = mode;
  }

  // The mode is persisted so currentPlaylistMode returns it on later starts and after playlist
  // reloads.
  final SharedPreferences settings = getAudioPreferences();
  if (settings != null)
  {
   final SharedPreferences.Editor editor = settings.edit();
   if (editor != null)
   {
    editor.putString("PLAYLIST_MODE", mode.name());
    // commit writes synchronously, so the value is on disk before any reload reads it.
    editor.commit();
   }
  }

  if (message != null && message.length() > 0)
  {
   showToast(message);
  }
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private void setRepeatMode (Playlist.RepeatMode mode, String message)
 {
  // The service's repeat mode is set through its method and the local playlist's through its
  // field, so both stay in step.
  if (audioService != null)
  {
   audioService.setRepeatMode(mode);
  }
  if (playlist != null)
  {
   playlist.repeatMode = mode;
  }

  final SharedPreferences settings = getAudioPreferences();
  if (settings != null)
  {
   final SharedPreferences.Editor editor = settings.edit();
   if (editor != null)
   {
    // Stored under "REPEAT_MODE" in the same audio preferences file as the shuffle mode.
    editor.putString("REPEAT_MODE", mode.name());
    editor.commit();
   }
  }

  if (message != null && message.length() > 0)
  {
   showToast(message);
  }
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private void showToast (String message)
 {
  // Empty messages show nothing; the menu items pass null to change a mode silently.
  if (message != null && message.length() > 0)
  {
   if (audioToast == null)
   {
    audioToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
   }
   if (audioToast != null)
   {
    audioToast.setText(message);
    audioToast.show();
   }
  }
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private void showConfirmDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
 {
  // The one listener serves both buttons and tells them apart by the which argument; dismissing
  // without a button runs the cancel listener.
  new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
 }

 //=====================================================================================================================================================

 private boolean isPlayingPlaylist ()
 {
  // True only when the service is bound, a playlist exists and the service's playlist matches it;
  // the broadcast handlers and button code depend on this test.
  boolean playing = (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
  return playing;
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private boolean canWriteSettings ()
 {
  // Before API 23 no runtime write-settings grant exists, so the check passes.
  boolean result = true;
  if (Build.VERSION.SDK_INT >= 23)
  {
   result = Settings.System.canWrite(this);
  }
  return result;
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private boolean isCachedFileAvailable (String fileName)
 {
  // False when the cache service is unbound or the name is null or empty; otherwise the cache
  // service builds the path and the file must exist.
  return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getPath(fileName)).exists();
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private void setTrackAsSound (int type, int folder_position)
 {
  // Stored first because the permission callbacks and onActivityResult read these fields instead
  // of getting them back.
  pendingRingtoneType = type;
  pendingTrackPosition = folder_position;

  // With storage permission already granted, the sound is set at once below; otherwise permission
  // is requested with the kind as the request code.
  if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
  {
   // When the system says an explanation is due, a dialog comes first and the request is made only
   // after OK.
   if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
   {
    String message = getString(R.string.file_save_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
     {
      @Override
      public void onClick (DialogInterface dialog, int which)
      {
       switch (which)
       {
        case DialogInterface.BUTTON_POSITIVE:
         // Uses the stored kind as the request code, so onRequestPermissionsResult picks the
         // matching sound type.
         ActivityCompat.requestPermissions(Radio111265.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
         break;

        default:
         // Any other button drops the pending request.
         pendingRingtoneType = -1;
         pendingTrackPosition = -1;
         break;
       }
      }
     };
    DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener()
     {
      @Override
      public void onCancel (DialogInterface dialogInterface)
      {
       pendingRingtoneType = -1;
       pendingTrackPosition = -1;
      }
     };
    showConfirmDialog(message, listener, cancellistener);
   }
   else
   {
    // No explanation needed, so the permission is requested straight away with the kind as the
    // code.
    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
   }
  }
  else
  {
   // Kinds 1, 2 and 3 map to sound types 1, 2 and 4 here; any other kind does nothing.
   switch (type)
   {
    case PERMISSION_REQUEST_EXTERNAL_STORAGE_RINGTONE:
     startSetRingtoneService(folder_position, 1);
     break;

    case PERMISSION_REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
     startSetRingtoneService(folder_position, 2);
     break;

    case PERMISSION_REQUEST_EXTERNAL_STORAGE_ALARM:
     startSetRingtoneService(folder_position, 4);
     break;
   }

   // The request is finished, so the pending fields are reset.
   pendingRingtoneType = -1;
   pendingTrackPosition = -1;
  }
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private void requestWriteSettingsPermission (int type, int folder_position)
 {
  // Kept so onActivityResult can resume this request after the settings screen returns.
  pendingRingtoneType = type;
  pendingTrackPosition = folder_position;

  String message = getString(R.string.write_settings_permission_request);
  DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
   {
    @Override
    public void onClick (DialogInterface dialog, int which)
    {
     switch (which)
     {
      case DialogInterface.BUTTON_POSITIVE:
       // OK opens the system screen for this package's write-settings grant; its return reaches
       // onActivityResult with code 50.
       Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
       intent.setData(Uri.parse("package:com.fenvanix.wisconsinusa"));
       startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
       break;

      default:
       // Declining or cancelling drops the pending request at once.
       pendingRingtoneType = -1;
       pendingTrackPosition = -1;
       break;
     }
    }
   };
  DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener()
   {
    @Override
    public void onCancel (DialogInterface dialogInterface)
    {
     pendingRingtoneType = -1;
     pendingTrackPosition = -1;
    }
   };
  showConfirmDialog(message, listener, cancellistener);
 }

 //=====================================================================================================================================================

 private static String getEventName ()
 {
  // Lower-cases "Radio" and appends "_event", giving "radio_event".
  return "Radio".toLowerCase() + "_event";
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 @Override
 protected String getActivityTitleForAnalytics ()
 {
  // The analytics title is the screen's own title string.
  String title = getString(R.string.Radio111265_activity_title);
  return title;
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 @Override
 protected String getActivityTypeForAnalytics ()
 {
  return "Radio";
 }

 //=====================================================================================================================================================

 // ringtone_type: 1 = ringtone, 2 = notification sound, 4 = alarm sound
 private void startSetRingtoneService (int position, int ringtone_type)
 {
  // Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
  // for ringtones a voice-capable device; each failure shows its own toast.
  String state = Environment.getExternalStorageState();
  if (Environment.MEDIA_MOUNTED.equals(state))
  {
   if (playlist != null)
   {
    AudioItem audioItem = null;
    // An out-of-range index leaves audioItem null, which falls to the "could not get selected
    // item" toast.
    if (playlist.isValidIndex(position))
    {
     audioItem = playlist.getItem(position);
    }
    if (audioItem != null)
    {
     // Live streams cannot become sounds, and a ringtone needs a device with a phone radio;
     // notification and alarm sounds skip that second check.
     if (audioItem.type.isLiveStream())
     {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtone_type)), Toast.LENGTH_LONG).show();
     }
     else if (!isVoiceCapable() && ringtone_type == 1)
     {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
     }
     else
     {
      // The actual work runs in SetRingtoneService, given the item, the playlist's folder and the
      // sound type.
      final Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", audioItem);
      intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
      startService(intent);
     }
    }
    else
    {
     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
   }
   else
   {
    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
   }
  }
  else
  {
   // Without mounted external storage the toast names which kind of sound could not be set.
   int msgId;
   msgId = R.string.unable_to_set_no_external_storage;
   Toast.makeText(this, getString(msgId, getSoundTypeName(ringtone_type)), Toast.LENGTH_LONG).show();
  }
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private String getSoundTypeName (int ringtoneType)
 {
  // Maps sound types 1, 2 and 4 to their display strings.
  String name;
  switch (ringtoneType)
  {
   case 1:
    name = getString(R.string.ringtone);
    break;

   case 2:
    name = getString(R.string.notification_sound);
    break;

   case 4:
    name = getString(R.string.alarm_sound);
    break;

   default:
    // Any other type throws; the callers in this class pass only 1, 2 or 4.
    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
  }
  return name;
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private boolean isVoiceCapable ()
 {
  // A device without a telephony service counts as voice capable; otherwise any phone type other
  // than PHONE_TYPE_NONE does.
  TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
  return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
 }

 //=====================================================================================================================================================

 public class AudioServiceReceiver extends BroadcastReceiver
 {
  @Override
  public void onReceive (final Context context, final Intent intent)
  {
   // The receiver is registered with LocalBroadcastManager in onStart, so it sees only broadcasts
   // sent inside this app.
   final String action = intent.getAction();

   // Broadcasts about some other playlist are ignored so this screen's controls describe only its
   // own list.
   if (!isPlayingPlaylist())
   {
    return;
   }

   if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action))
   {
    String state_name = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
    intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);
    // The state arrives by name and is turned back into the enum; a name matching no constant
    // throws.
    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(state_name);
    switch (state)
    {
     // Preparing shows the new title and the pause button, stops any blink, and resets position to
     // zero.
     case Preparing:
      if (audioService != null)
      {
       setTrackTitle(audioService.getNowPlayingText());
      }
      updatePlayPauseButtons(true);
      stopBlinking();
      if (seekBar != null)
      {
       seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
      break;

     case Stopped:
     {
      resetSeekBarAndTime();
      updatePlayPauseButtons(false);
      stopBlinking();
      // The title is blanked on stop unless it already shows the "no track" text, which is kept.
      if (statusText != null && !statusText.equals(getString(R.string.no_track)))
      {
       setTrackTitle("");
      }
      break;
     }

     // Playing refreshes the title and time and starts the once-a-second progress loop.
     case Playing:
     {
      updatePlaybackUi();
      updatePlayPauseButtons(true);
      stopBlinking();
      break;
     }

     // Paused shows the play button and blinks the frozen time.
     case Paused:
     {
      updatePlayPauseButtons(false);
      startBlinking();
      break;
     }

     default:
      break;
    }

    // Every state change redraws the rows so each row's play state matches the service.
    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null)
    {
     adapter.notifyDataSetChanged();
    }
   }
   else if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action))
   {
    // The position extra defaults to 0, shown as "0:00".
    if (seekBar != null)
    {
     int seek_position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
     seekBar.setProgress(seek_position);
     String current_time = TimeFormatter.format(seek_position);
     setCurrentTimeText(current_time);
    }
    else
    {
     int seek_position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
     String current_time = TimeFormatter.format(seek_position);
     setCurrentTimeText(current_time);
    }
   }
   else if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
   {
    // A missing or empty now-playing text shows the "no track" string instead of a blank line.
    String track_title = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
    if (track_title == null || track_title.length() == 0)
    {
     track_title = getString(R.string.no_track);
    }
    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
    {
     // While stopped, new text is blanked unless the title already shows "no track".
     if (statusText != null && !statusText.equals(getString(R.string.no_track)))
     {
      track_title = "";
     }
    }
    setTrackTitle(track_title);
   }
   else if ("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(action))
   {
   }
   else if ("com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action))
   {
    // A service error message replaces the title; a missing message leaves the title as it was.
    String error_message = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");
    if (error_message != null)
    {
     setTrackTitle(error_message);
    }
   }
  }
 }

 //=====================================================================================================================================================

 public class PlaylistManagerReceiver extends BroadcastReceiver
 {
  @Override
  public void onReceive (final Context context, final Intent intent)
  {
   final String action = intent.getAction();
   if ("com.fenvanix.wisconsinusa.Radio111265.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
   {
    // Computed before the playlist field is replaced, so it compares the service's list with the
    // previous playlist; it is true when the service has no list or the same one.
    boolean start_now = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
    // A loaded playlist always starts with repeat off and with the saved shuffle mode.
    Playlist.RepeatMode repeat_mode = getDefaultRepeatMode();
    Playlist.ShuffleMode shuffle_mode = currentPlaylistMode();
    // The manager passes the playlist through a static slot instead of the intent.
    Playlist new_playlist = Radio111265_PlaylistManager.getLoadedPlaylist();
    if (new_playlist != null)
    {
     playlist = new_playlist;
     playlist.repeatMode = repeat_mode;
     playlist.shuffleMode = shuffle_mode;
     // Sync comes before the list refresh so a playing track's index is carried over before the
     // rows are drawn.
     syncServicePlaylist(playlist);
     refreshPlaylistView();
     // A playlist just loaded is written back through the manager's save action.
     savePlaylist();
     // Handed to the service only when the service had no playlist or the same one, so another
     // playing list is not replaced.
     if (start_now)
     {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
     }
     updatePlaybackUi();

     // Restarts the blink if the service was already paused on this playlist when it arrived.
     if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
     {
      startBlinking();
     }
    }
   }
   else if ("com.fenvanix.wisconsinusa.Radio111265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
   {
    // With no saved playlist file, the playlist is built by expansion instead.
    expandPlaylist();
   }
   else if ("com.fenvanix.wisconsinusa.Radio111265.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
   {
    // Same order as for a loaded playlist: compared before the swap; expansion is already saving,
    // so no save is started here.
    boolean start_now = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
    Playlist.RepeatMode repeat_mode = getDefaultRepeatMode();
    Playlist.ShuffleMode shuffle_mode = currentPlaylistMode();
    Playlist new_playlist = Radio111265_PlaylistManager.getLoadedPlaylist();
    if (new_playlist != null)
    {
     playlist = new_playlist;
     playlist.repeatMode = repeat_mode;
     playlist.shuffleMode = shuffle_mode;
     syncServicePlaylist(playlist);
     refreshPlaylistView();
     if (start_now)
     {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
     }
    }
    // Collapses the refresh item's action view now that expansion is done, even when no playlist
    // came back.
    showRefreshProgress();
   }
   else if ("com.fenvanix.wisconsinusa.Radio111265.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
   {
   }
   else if ("com.fenvanix.wisconsinusa.Radio111265.PlaylistManager.broadcast.ERROR".equals(action))
   {
    // The status names a PlaylistStatus constant; only ERROR_EXPANDING changes the screen, by
    // collapsing the refresh item.
    String status = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");
    if (status != null)
    {
     PlaylistStatus error_status = PlaylistStatus.valueOf(status);
     switch (error_status)
     {
      case ERROR_LOADING:
       break;

      case ERROR_SAVING:
       break;

      case ERROR_EXPANDING:
       showRefreshProgress();
       break;

      default:
       break;
     }
    }
   }
  }
 }

 //=====================================================================================================================================================

 public class AudioCacheServiceReceiver extends BroadcastReceiver
 {
  @Override
  public void onReceive (final Context context, final Intent intent)
  {
  }
 }

 //=====================================================================================================================================================

 public class SetRingtoneReceiver extends BroadcastReceiver
 {
  @Override
  public void onReceive (final Context context, final Intent intent)
  {
   final String action = intent.getAction();
   if (!"com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET".equals(action))
   {
    "com.fenvanix.wisconsinusa.SetRingtoneService.ERROR".equals(action);
   }
  }
 }

 //=====================================================================================================================================================

 // Hands the freshly loaded playlist to the audio service, keeping the current track when the service plays the same list
 private void syncServicePlaylist (Playlist new_playlist)
 {
  // Called after the playlist field has already been set to new_playlist; with no service or no
  // new list nothing happens.
  if (audioService != null && new_playlist != null)
  {
   // A service without a playlist just receives the new one below.
   Playlist apl = audioService.getPlaylist();
   if (apl != null)
   {
    Playlist.ensureInitialized();
    // When the service holds the activity's current playlist, no index carry-over is needed.
    if (!apl.equals((Object) playlist))
    {
     // A service playing some other list keeps it, and the new playlist is not handed over.
     if (!apl.matches(new_playlist))
     {
      return;
     }
     // The service list's index is trusted only if its item is the one the service is playing.
     int index = apl.getCurrentIndex();
     // Otherwise the current item is searched in the new list, first as the same item and then by
     // URI; example: a track at old index 4 that moved to 2 gives index 2.
     if (index == -1 || !AudioItem.areSame(apl.getItem(index), audioService.getCurrentItem()))
     {
      AudioItem current_item = audioService.getCurrentItem();
      if (current_item != null)
      {
       index = new_playlist.indexOf(current_item);
       if (index == -1)
       {
        index = new_playlist.indexOfUri(current_item.uri);
       }
      }
      else
      {
       index = -1;
      }
     }
     // An index of -1 or out of range leaves the new playlist's current index unchanged.
     if (new_playlist.isValidIndex(index))
     {
      new_playlist.setCurrentIndex(index);
     }
    }
    // The new list takes the service's playback state so row drawing and saved state agree with
    // the player.
    new_playlist.playbackState = audioService.getPlaybackState();
   }
   // The service receives the new list on every path except the non-matching return above.
   audioService.setPlaylist(new_playlist);
   audioService.playerType = 3;
  }
 }

 //=====================================================================================================================================================

 @Override
 protected void onStart ()
 {
  super.onStart();

  // Read on every start so a preference change made elsewhere applies when the screen returns.
  playbackMode = PodcastPreferences.getPlayerType(this);

  // serviceBindRequested blocks a second bindService call while the first connection is pending.
  // Both flags are reset in onStop, whether or not the bind completed.
  if (serviceBound == false && serviceBindRequested == false)
  {
   serviceBindRequested = true;
   // Binding with BIND_AUTO_CREATE starts the service if needed; the start action and player type
   // go with the bind intent.
   Intent intent = new Intent("com.fenvanix.wisconsinusa.audio.action.START", null, this, AudioService.class);
   intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
   bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
  }

  // Each receiver is created and registered only once per start, and onStop unregisters and clears
  // it so the next start registers a fresh one.
  if (audioReceiver == null)
  {
   IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED");
   filter.addAction("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
   filter.addAction("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED");
   filter.addAction("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED");
   filter.addAction("com.fenvanix.wisconsinusa.broadcast.ERROR");
   filter.addCategory(Intent.CATEGORY_DEFAULT);
   audioReceiver = new AudioServiceReceiver();
   if (audioReceiver != null)
   {
    localBroadcastManager.registerReceiver(audioReceiver, filter);
   }
  }

  // Registered for the ringtone result and error broadcasts.
  if (ringtoneReceiver == null)
  {
   IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET");
   filter.addAction("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR");
   filter.addCategory(Intent.CATEGORY_DEFAULT);
   ringtoneReceiver = new SetRingtoneReceiver();
   if (ringtoneReceiver != null)
   {
    localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
   }
  }

  // Listens for the manager's loaded, not loaded, saved, expanded and error broadcasts.
  if (playlistReceiver == null)
  {
   IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.Radio111265.PlaylistManager.broadcast.PLAYLIST_LOADED");
   filter.addAction("com.fenvanix.wisconsinusa.Radio111265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
   filter.addAction("com.fenvanix.wisconsinusa.Radio111265.PlaylistManager.broadcast.PLAYLIST_SAVED");
   filter.addAction("com.fenvanix.wisconsinusa.Radio111265.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
   filter.addAction("com.fenvanix.wisconsinusa.Radio111265.PlaylistManager.broadcast.ERROR");
   filter.addCategory(Intent.CATEGORY_DEFAULT);
   playlistReceiver = new PlaylistManagerReceiver();
   if (playlistReceiver != null)
   {
    localBroadcastManager.registerReceiver(playlistReceiver, filter);
   }
  }

  // Refreshes controls at once in case the service stayed bound from an earlier start.
  updatePlaybackUi();
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 @Override
 protected void onStop ()
 {
  super.onStop();

  // The playlist is saved only when expandable and the manager is not already saving or expanding,
  // so two writes of the file do not overlap.
  if (playlistExpandable)
  {
   if (Radio111265_PlaylistManager.isSavingOrExpanding(this) == false)
   {
    savePlaylist();
   }
  }

  // Cancelling with true may interrupt the worker; its loop also checks isCancelled on each item.
  if (cacheTask != null)
  {
   cacheTask.cancel(true);
   cacheTask = null;
  }

  // Unbinds whether the bind completed or is only pending, then clears both flags so onStart binds
  // again.
  if (serviceBound == true || serviceBindRequested == true)
  {
   unbindService(audioConnection);
   serviceBound = false;
   serviceBindRequested = false;
  }

  // Unregistering here stops broadcasts from reaching a stopped screen.
  if (audioReceiver != null)
  {
   localBroadcastManager.unregisterReceiver(audioReceiver);
   audioReceiver = null;
  }

  if (ringtoneReceiver != null)
  {
   localBroadcastManager.unregisterReceiver(ringtoneReceiver);
   ringtoneReceiver = null;
  }

  if (playlistReceiver != null)
  {
   localBroadcastManager.unregisterReceiver(playlistReceiver);
   playlistReceiver = null;
  }

  // Cached views are dropped so they are looked up again after the activity returns.
  trackTitleView = null;
  seekBar = null;

  // Collapses the refresh item's action view and clears progressVisible.
  showRefreshProgress();
  stopBlinking();
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 @Override
 protected void onPause ()
 {
  super.onPause();
  // List position and playback state are written on each pause, as this is the last point the
  // activity is surely running.
  savePlaybackState();
  configRetained = false;
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 @Override
 protected void onDestroy ()
 {
  // A fetch still running is cancelled so its callback does not show a dialog on a destroyed
  // activity.
  if (trackInfoTask != null)
  {
   trackInfoTask.cancel(true);
   trackInfoTask = null;
  }
  trackInfoAudioItem = null;
  audioService = null;
  super.onDestroy();
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private void savePlaybackState ()
 {
  if (layoutManager != null)
  {
   // The first fully visible row is stored; NO_POSITION, as on an empty list, becomes 0.
   int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
   if (firstVisible == RecyclerView.NO_POSITION)
   {
    firstVisible = 0;
   }
   final SharedPreferences state = getPreferences(MODE_PRIVATE /*Cannot be seen or used by outside applications*/);
   if (state != null)
   {
    final SharedPreferences.Editor editor = state.edit();
    if (editor != null)
    {
     editor.putInt("listIndex", firstVisible);
     if (playlist != null)
     {
      // The playlist's state name and current index are saved with the scroll position in the
      // activity's own preferences.
      editor.putString("playerState", playlist.playbackState.name());
      editor.putInt("currentTrack", playlist.getCurrentIndex());
     }
     // commit writes synchronously so the values are on disk before the activity can be killed.
     editor.commit();
    }
   }
  }
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private void savePlaylist ()
 {
  // The playlist goes into the manager's static slot before the SAVE action starts, with the file
  // name in the intent.
  Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111265.PlaylistManager.action.SAVE", null, this, Radio111265_PlaylistManager.class);
  intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111265_playlist.json");
  Radio111265_PlaylistManager.setLoadedPlaylist(playlist);
  startService(intent);
 }

 //=====================================================================================================================================================

 private void resetSeekBarAndTime ()
 {
  // The seek bar is looked up only here, and reset to 0 together with the time text.
  if (seekBar == null)
  {
   seekBar = (SeekBar) findViewById(R.id.seekbar);
  }
  if (seekBar != null)
  {
   seekBar.setProgress(0);
  }
  setCurrentTimeText("0:00");
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private void startBlinking ()
 {
  // Starts the blink timer that toggles the time text while paused.
  if (blinker != null)
  {
   blinker.start();
  }
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private void stopBlinking ()
 {
  // The blink is stopped only once the time view exists, and the text is then forced visible so it
  // is not left hidden mid-blink.
  if (blinker != null && currentTimeView != null)
  {
   blinker.stop();
   currentTimeView.setVisibility(View.VISIBLE);
  }
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private void showRefreshProgress ()
 {
  // Collapses the refresh item's action view and clears the pending flag, so onCreateOptionsMenu
  // does not expand it again.
  if (refreshMenuItem != null)
  {
   MenuItemCompat.collapseActionView(refreshMenuItem);
  }
  progressVisible = false;
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private void hideRefreshProgress ()
 {
  // With the menu built, the action view is expanded at once; otherwise progressVisible stays true
  // so onCreateOptionsMenu expands it later.
  boolean done = true;
  if (refreshMenuItem != null)
  {
   MenuItemCompat.expandActionView(refreshMenuItem);
   done = false;
  }
  progressVisible = done;
 }

 //=====================================================================================================================================================

 private void updatePlaybackUi ()
 {
  // Controls change only while the service plays this playlist; otherwise they keep their current
  // look.
  if (audioService != null && isPlayingPlaylist())
  {
   if (audioService.hasCurrentTrack())
   {
    // The title is fetched only when the cached title view is unset, which is how playTrackAt
    // forces a refresh.
    if (trackTitleView == null)
    {
     String track_title = audioService.getNowPlayingText();
     setTrackTitle(track_title);
    }
    int seek_position = audioService.getCurrentPosition();
    String current_time = (seek_position != -1) ? TimeFormatter.format(seek_position) : "0:00";
    setCurrentTimeText(current_time);
    // Starts the one-second progress loop while playing; the loop stops itself once playback
    // stops.
    if (audioService.isPlaying() && currentTimeView != null)
    {
     currentTimeView.postDelayed(progressUpdater, 1000);
    }
   }
   else
   {
    setCurrentTimeText("0:00");
   }

   // Play or pause button follows whether the service is playing.
   updatePlayPauseButtons(audioService.isPlaying());
  }
 }

 //=====================================================================================================================================================

 private void updatePlayPauseButtons (boolean playing)
 {
  // A playing service counts only for this playlist, so another list's playback still shows the
  // play button.
  playing = (playing && isPlayingPlaylist());

  if (playButton == null)
  {
   playButton = (ImageButton) findViewById(R.id.play);
  }
  if (playButton != null)
  {
   if (playing)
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
   if (playing)
   {
    pauseButton.setVisibility(View.VISIBLE);
   }
   else
   {
    pauseButton.setVisibility(View.GONE);
   }
  }
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 @Override
 protected void onResume ()
 {
  super.onResume();
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private boolean isDifferentFromLastBad (String url)
 {
  // True only for a non-null URL that differs from the last failed one; with no failure recorded,
  // any non-null URL counts as different.
  String lastTracked = lastBadHtml;
  final boolean changed = (url != null && !url.equals(lastTracked));

  return changed;
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private void setListenerStatsInfo (final AudioItem audioItem, final ListenerStats stats)
 {
  String description;
  // The empty stats object is recognised by reference against ListenerStats.empty(), so a failed
  // fetch and a null result both take the plain branch.
  if (stats != null && stats != ListenerStats.empty())
  {
   String newline = System.getProperty("line.separator");
   // Example: item title "Station" and song "Tune" give "Station", two line breaks, then "Tune";
   // an empty song title leaves just "Station".
   trackInfoTitle = (stats.getSongTitle().length() > 0) ? audioItem.title + newline + newline + stats.getSongTitle() : audioItem.title;
   // Online or offline follows whether streamStatus is non-zero, followed by listener counts and
   // bitrate, one per line.
   description =
    getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
    getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)) + newline +
    getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)) + newline +
    getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)) + newline +
    getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
  }
  else
  {
   // Without stats only the item title shows; the empty stats text hides that section.
   trackInfoTitle = audioItem.title;
   description = "";
  }
  trackInfoShoutcast = description;
  // Artist, album and year are blanked so those sections stay hidden for live streams.
  trackInfoArtist = "";
  trackInfoAlbum = "";
  trackInfoYear = "";
  trackInfoDescription = audioItem.description;
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 void showTrackInfoDialog (final AudioItem audioItem, final ListenerStats stats)
 {
  // The fetch has ended, so the task and pending item are cleared before the dialog swap.
  trackInfoTask = null;
  trackInfoAudioItem = null;
  if (handler != null)
  {
   // The swap is posted to the handler because this method is called from the fetch listener.
   handler.post(new Runnable()
    {
     @Override
     public void run ()
     {
      // The progress dialog is removed, not just dismissed, so the next request builds a fresh one
      // and runs onPrepareDialog again.
      removeDialog(DIALOG_GETTING_TRACK_INFO);
      setListenerStatsInfo(audioItem, stats);
      trackInfoScrollY = 0;
      showingTrackInfo = true;
      showDialog(DIALOG_TRACK_INFO);
      isDifferentFromLastBad(audioItem.uri);
     }
    });
  }
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private void showTrackInfoDialog (final AudioItem audioItem, final TrackInfo trackInfo)
 {
  // Info read from the file wins; with none, the playlist item's own fields are shown.
  if (trackInfo != null)
  {
   trackInfoTitle = trackInfo.title;
   trackInfoAlbum = trackInfo.album;
   trackInfoArtist = trackInfo.artist;
   trackInfoYear = trackInfo.year;
   trackInfoDescription = trackInfo.description;
  }
  else
  {
   trackInfoTitle = audioItem.title;
   trackInfoAlbum = audioItem.album;
   trackInfoArtist = audioItem.artist;
   trackInfoYear = audioItem.year;
   trackInfoDescription = audioItem.description;
  }
  // The stream stats section is blanked because files have none.
  trackInfoShoutcast = "";
  trackInfoScrollY = 0;
  showingTrackInfo = true;
  showDialog(DIALOG_TRACK_INFO);
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 @Override
 protected void onPrepareDialog (final int id, final Dialog dialog)
 {
  super.onPrepareDialog(id, dialog);

  // Runs on each showDialog, filling the dialog from the trackInfo fields, which may have been
  // restored from saved state.
  if (id == DIALOG_TRACK_INFO)
  {
   if (showingTrackInfo && trackInfoView != null)
   {
    View title_heading;
    View org_line;
    TextView text;

    text = (TextView) trackInfoView.findViewById(R.id.title_text);
    if (text != null)
    {
     // The title line always shows, using "no title" text when the title is empty.
     final String string = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
     text.setText(string);
    }

    title_heading = trackInfoView.findViewById(R.id.artist_heading);
    org_line = trackInfoView.findViewById(R.id.artist_line);
    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
    // Artist heading, divider and text show together only for a non-empty artist; album, year,
    // stats and description below follow the same rule.
    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
    {
     if (title_heading != null)
     {
      title_heading.setVisibility(View.VISIBLE);
     }
     if (org_line != null)
     {
      org_line.setVisibility(View.VISIBLE);
     }
     if (text != null)
     {
      text.setText(trackInfoArtist);
      text.setVisibility(View.VISIBLE);
     }
    }
    else
    {
     if (title_heading != null)
     {
      title_heading.setVisibility(View.GONE);
     }
     if (org_line != null)
     {
      org_line.setVisibility(View.GONE);
     }
     if (text != null)
     {
      text.setVisibility(View.GONE);
     }
    }

    title_heading = trackInfoView.findViewById(R.id.album_heading);
    org_line = trackInfoView.findViewById(R.id.album_line);
    text = (TextView) trackInfoView.findViewById(R.id.album_text);
    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
    {
     if (title_heading != null)
     {
      title_heading.setVisibility(View.VISIBLE);
     }
     if (org_line != null)
     {
      org_line.setVisibility(View.VISIBLE);
     }
     if (text != null)
     {
      text.setText(trackInfoAlbum);
      text.setVisibility(View.VISIBLE);
     }
    }
    else
    {
     if (title_heading != null)
     {
      title_heading.setVisibility(View.GONE);
     }
     if (org_line != null)
     {
      org_line.setVisibility(View.GONE);
     }
     if (text != null)
     {
      text.setVisibility(View.GONE);
     }
    }

    title_heading = trackInfoView.findViewById(R.id.year_heading);
    org_line = trackInfoView.findViewById(R.id.year_line);
    text = (TextView) trackInfoView.findViewById(R.id.year_text);
    if (trackInfoYear != null && trackInfoYear.length() > 0)
    {
     if (title_heading != null)
     {
      title_heading.setVisibility(View.VISIBLE);
     }
     if (org_line != null)
     {
      org_line.setVisibility(View.VISIBLE);
     }
     if (text != null)
     {
      text.setText(trackInfoYear);
      text.setVisibility(View.VISIBLE);
     }
    }
    else
    {
     if (title_heading != null)
     {
      title_heading.setVisibility(View.GONE);
     }
     if (org_line != null)
     {
      org_line.setVisibility(View.GONE);
     }
     if (text != null)
     {
      text.setVisibility(View.GONE);
     }
    }

    title_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
    org_line = trackInfoView.findViewById(R.id.shoutcast_line);
    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
    {
     if (title_heading != null)
     {
      title_heading.setVisibility(View.VISIBLE);
     }
     if (org_line != null)
     {
      org_line.setVisibility(View.VISIBLE);
     }
     if (text != null)
     {
      text.setText(trackInfoShoutcast);
      text.setVisibility(View.VISIBLE);
     }
    }
    else
    {
     if (title_heading != null)
     {
      title_heading.setVisibility(View.GONE);
     }
     if (org_line != null)
     {
      org_line.setVisibility(View.GONE);
     }
     if (text != null)
     {
      text.setVisibility(View.GONE);
     }
    }

    title_heading = trackInfoView.findViewById(R.id.description_heading);
    org_line = trackInfoView.findViewById(R.id.description_line);
    text = (TextView) trackInfoView.findViewById(R.id.description_text);
    // The description also restores the saved scroll offset.
    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
    {
     if (title_heading != null)
     {
      title_heading.setVisibility(View.VISIBLE);
     }
     if (org_line != null)
     {
      org_line.setVisibility(View.VISIBLE);
     }
     if (text != null)
     {
      text.setText(trackInfoDescription);
      text.setVisibility(View.VISIBLE);
      final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
       // scrollTo is posted so it runs after layout; scrolling before the text is measured would
       // have no effect.
       scrollView.post(new Runnable()
        {
         @Override
         public void run ()
         {
          scrollView.scrollTo(0, trackInfoScrollY);
         }
        });
      }
     }
    }
    else
    {
     if (title_heading != null)
     {
      title_heading.setVisibility(View.GONE);
     }
     if (org_line != null)
     {
      org_line.setVisibility(View.GONE);
     }
     if (text != null)
     {
      text.setVisibility(View.GONE);
     }
    }
   }
  }
  else if (id == DIALOG_GETTING_TRACK_INFO)
  {
   // Preparing the progress dialog is what starts the fetch, so reshowing it after recreation
   // fetches again.
   final AudioItem getting_track = trackInfoAudioItem;

   if (getting_track != null)
   {
    // Live streams get listener stats from their URL; other tracks get file metadata.
    if (getting_track.type.isLiveStream())
    {
     final String url = getting_track.uri;
     // A URL that failed last time is not fetched again; the dialog shows with empty stats at
     // once.
     if (isDifferentFromLastBad(url))
     {
      trackInfoAudioItem = getting_track;
      MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener()
       {
        @Override
        public void onResult (ListenerStats stats)
        {
         // Success clears the remembered failure; a null result records this URL so the next
         // request skips straight to the dialog.
         if (stats != null)
         {
          lastBadHtml = null;
          showTrackInfoDialog(getting_track, stats);
         }
         else
         {
          lastBadHtml = url;
          showTrackInfoDialog(getting_track, ListenerStats.empty());
         }
        }
       };
      // Kept in trackInfoTask so cancelling the progress dialog can stop it.
      MetadataFetchTask listenerStatsTask = new MetadataFetchTask(listener);
      trackInfoTask = listenerStatsTask;
      listenerStatsTask.execute(new String[]{ url });
     }
     else
     {
      showTrackInfoDialog(getting_track, ListenerStats.empty());
     }
    }
    else
    {
     trackInfoAudioItem = getting_track;
     // The callback clears the fetch state, then posts the dialog swap to the handler.
     TrackInfoCallback listener = new TrackInfoCallback()
      {
       @Override
       public void onTrackInfo (final TrackInfo track_info)
       {
        trackInfoTask = null;
        trackInfoAudioItem = null;
        handler.post(new Runnable()
         {
          @Override
          public void run ()
          {
           removeDialog(DIALOG_GETTING_TRACK_INFO);
           showTrackInfoDialog(getting_track, track_info);
          }
         });
       }
      };
     // Packaged assets are read through a file descriptor from the asset manager, and other tracks
     // by URI.
     if (getting_track.isAsset())
     {
      AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
      trackInfoTask = assetInfoTask;
      try
      {
       String filename = getting_track.uri;
       String folder = (playlist != null) ? playlist.folder : null;
       // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder uses
       // the file name alone.
       String assetFilename = (folder == null || "".equals(folder)) ? filename : (folder + "/" + filename);
       assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetFilename)});
      }
      catch (IOException e)
      {
       // A missing asset clears the fetch state and shows the dialog with the item's own fields.
       e.printStackTrace();
       trackInfoTask = null;
       trackInfoAudioItem = null;
       if (handler != null)
       {
        handler.post(new Runnable()
         {
          @Override
          public void run ()
          {
           removeDialog(DIALOG_GETTING_TRACK_INFO);
           showTrackInfoDialog(getting_track, (TrackInfo) null);
          }
         });
       }
      }
     }
     else
     {
      // Remote or local tracks that are not assets are read from their URI.
      StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
      trackInfoTask = streamInfoTask;
      streamInfoTask.execute(new String[]{ getting_track.uri });
     }
    }
   }
   else
   {
    // With no pending track, as after a cancelled fetch, the progress dialog is just removed.
    if (handler != null)
    {
     handler.post(new Runnable()
      {
       @Override
       public void run ()
       {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
       }
      });
    }
   }
  }
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 @Override
 public void onCreateItemContextMenu (ContextMenu menu, int track_number)
 {
  // Each entry uses the track index as its item id and the action as its group id;
  // onContextItemSelected reads them back that way.
  if (playlist != null && playlist.isValidIndex(track_number))
  {
   final AudioItem track_item = playlist.getItem(track_number);
   if (track_item != null)
   {
    menu.setHeaderTitle(track_item.title);
    // Track info is offered only when the item exists; a missing item keeps the generic header.
    menu.add(6, track_number, 0, R.string.audio_context_menu_track_info);
   }
   else
   {
    menu.setHeaderTitle(R.string.audio_context_menu_title);
   }
   // A ringtone entry also needs a voice-capable device, matching the check in
   // startSetRingtoneService.
   if (ringtoneAllowed && isVoiceCapable())
   {
    menu.add(1, track_number, 0, R.string.audio_context_menu_ringtone);
   }
   if (notificationAllowed)
   {
    menu.add(2, track_number, 0, R.string.audio_context_menu_notification_sound);
   }
   if (alarmAllowed)
   {
    menu.add(3, track_number, 0, R.string.audio_context_menu_alarm_sound);
   }
   if (shareAllowed)
   {
    menu.add(4, track_number, 0, R.string.audio_context_menu_share);
   }
  }
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 @Override
 public boolean onContextItemSelected (MenuItem item)
 {
  // Items with id -1 do not come from onCreateItemContextMenu, which uses track indexes, so they
  // go to the superclass.
  final int track_number = item.getItemId();
  if (track_number == -1)
  {
   return super.onContextItemSelected(item);
  }
  else
  {
   final int menu_code = item.getGroupId();

   switch (menu_code)
   {
    case 6: // track info
    {
     if (playlist != null)
     {
      final AudioItem track_item = playlist.getItem(track_number);
      if (track_item != null)
      {
       final boolean live_stream = track_item.type.isLiveStream();
       // Storing the track and then showing the progress dialog triggers the fetch in
       // onPrepareDialog.
       trackInfoAudioItem = track_item;
       showDialog(DIALOG_GETTING_TRACK_INFO);
      }
     }
     break;
    }

    // Sound entries check write-settings first; without it the settings screen is requested and
    // the same request resumes in onActivityResult.
    case 1: // ringtone
    {
     if (ringtoneAllowed)
     {
      if (canWriteSettings())
      {
       setTrackAsSound(PERMISSION_REQUEST_EXTERNAL_STORAGE_RINGTONE, track_number);
      }
      else
      {
       requestWriteSettingsPermission(PERMISSION_REQUEST_EXTERNAL_STORAGE_RINGTONE, track_number);
      }
     }
     break;
    }

    case 2: // notification sound
    {
     if (notificationAllowed)
     {
      if (canWriteSettings())
      {
       setTrackAsSound(PERMISSION_REQUEST_EXTERNAL_STORAGE_NOTIFICATION, track_number);
      }
      else
      {
       requestWriteSettingsPermission(PERMISSION_REQUEST_EXTERNAL_STORAGE_NOTIFICATION, track_number);
      }
     }
     break;
    }

    case 3: // alarm sound
    {
     if (alarmAllowed)
     {
      if (canWriteSettings())
      {
       setTrackAsSound(PERMISSION_REQUEST_EXTERNAL_STORAGE_ALARM, track_number);
      }
      else
      {
       requestWriteSettingsPermission(PERMISSION_REQUEST_EXTERNAL_STORAGE_ALARM, track_number);
      }
     }
     break;
    }

    // Sharing sends plain text through a chooser-free ACTION_SEND intent; an empty description
    // falls back to listening to the station name.
    case 4: // share
    {
     if (shareAllowed)
     {
      Intent intent = null;
      if (playlist != null)
      {
       AudioItem track = playlist.getItem(track_number);
       if (track != null)
       {
        String description = describeTrack(track);
        if (description.length() == 0)
        {
         description = getString(R.string.listening_to, StationUtils.getStationName(this, stationId));
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, description);
       }
       else
       {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
       }
      }
      else
      {
       Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      if (intent != null)
      {
       startActivity(intent);
      }
     }
     break;
    }

    case 11: // download, then play
     if (playlist != null)
     {
      AudioItem track = playlist.getItem(track_number);
      if (track != null && track.isDownloadable() && !track.type.isLiveStream())
      {
       // Two request codes from RequestCodes.next keep the play and load PendingIntents apart, as
       // PendingIntents with equal intents and equal codes would be merged.
       int request_code = RequestCodes.next();
       Playlist current_playlist = playlist;
       String title = track.title;
       // The play intent carries the track index, playlist id, manager action prefix and title, so
       // the service can start this track once the download is done.
       Intent play_intent = new Intent("com.fenvanix.wisconsinusa.audio.action.PLAY", null, this, AudioService.class);
       play_intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", track_number);
       play_intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
       if (current_playlist != null)
       {
        play_intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID", current_playlist.id);
       }
       play_intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111265_PlaylistManager.getActionPrefix());
       if (title != null && !title.isEmpty())
       {
        play_intent.putExtra("com.fenvanix.wisconsinusa.extra.TITLE", title);
       }
       // A nested PendingIntent lets the service reload this playlist from its JSON file.
       Intent load_intent = Radio111265_PlaylistManager.createLoadIntent(this, "Radio111265_playlist.json");
       play_intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), load_intent, 0));
       PendingIntent service = PendingIntent.getService(this, request_code, play_intent, 0);
       if (service != null)
       {
        // A bound cache service is called directly; otherwise a DOWNLOAD intent starts it with the
        // play PendingIntent attached.
        if (cacheService != null)
        {
         cacheService.download(track.uri, false, true, service);
        }
        else
        {
         Intent intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
         intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", track.uri);
         intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
         intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", service);
         startService(intent);
        }
        getEventName();
        getActivityTitleForAnalytics();
       }
       else
       {
        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
       }
      }
     }
     break;

    // Plain download: only for downloadable, non-live tracks, and with auto-play off.
    case 12: // download
     if (playlist != null)
     {
      AudioItem track = playlist.getItem(track_number);
      if (track != null && track.isDownloadable() && !track.type.isLiveStream())
      {
       if (cacheService != null)
       {
        cacheService.download(track.uri);
       }
       else
       {
        Intent intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", track.uri);
        intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
        startService(intent);
       }
      }
     }
     break;

    // Cancelling a download needs the bound cache service; unbound, nothing happens.
    case 13: // cancel download
     if (playlist != null && cacheService != null)
     {
      AudioItem track = playlist.getItem(track_number);
      if (track != null)
      {
       cacheService.cancelDownload(track.uri);
      }
     }
     break;

    // Codes 14 and 15 both play the selected track.
    case 14:
    case 15: // play
     playTrackAt(track_number);
     getEventName();
     getActivityTitleForAnalytics();
     break;

    // Pause and stop act only when the selected row is the service's current track in this
    // playlist.
    case 16: // pause the current track
    {
     if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track_number))
     {
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
      startService(intent);
     }
     break;
    }

    case 17: // stop the current track
    {
     if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track_number))
     {
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
      startService(intent);
     }
     break;
    }

    case 18: // remove from cache, stopping the track first when it is playing
    {
     if (audioService != null && playlist != null)
     {
      boolean changed = false;
      // The playing track is stopped before its cached length is zeroed, so the player is not left
      // on that track.
      if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track_number))
      {
       audioService.playerType = 3;
       audioService.setAutoPlay(false);
       // Stops through the service object directly, not through an intent.
       audioService.stopPlayback();
       if (cacheService != null)
       {
        cacheService.setLength(playlist.getUri(track_number), 0);
       }
       changed = true;
      }
      else if (cacheService != null)
      {
       cacheService.setLength(playlist.getUri(track_number), 0);
       changed = true;
      }
      if (changed)
      {
       final RecyclerView.Adapter adapter = recyclerView.getAdapter();
       if (adapter != null)
       {
        adapter.notifyDataSetChanged();
       }
      }
     }
     break;
    }

    case 19: // delete cached file
     if (playlist != null)
     {
      AudioItem track = playlist.getItem(track_number);
      if (track != null)
      {
       if (cacheService != null)
       {
        cacheService.deleteDownload(track.uri);
       }
       else
       {
        Intent intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", track.uri);
        startService(intent);
       }
      }
     }
     break;

    // Unknown group ids go to the superclass; the handled cases fall through to return true.
    default:
     return super.onContextItemSelected(item);
   }

   return true;
  }
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 private void applyToolbarColor (int default_color)
 {
  // -1 means no colour was passed, so the toolbar theme's primary colour is used; if the theme
  // does not resolve, themeColor keeps its value.
  if (default_color == -1)
  {
   int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
   if (styleId != 0)
   {
    themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, styleId));
   }
  }
  else
  {
   themeColor = default_color;
  }
  // Accent starts as the theme colour and is replaced by the theme's accent when the style
  // resolves.
  accentColor = themeColor;
  int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
  if (styleId != 0)
  {
   accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, styleId), themeColor);
  }

  // Play, pause and stop icons are tinted with SRC_IN, so the icon shape keeps its alpha and takes
  // the colour.
  ImageView playView = (ImageView) findViewById(R.id.play);
  if (playView != null)
  {
   playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
  }

  ImageView pauseView = (ImageView) findViewById(R.id.pause);
  if (pauseView != null)
  {
   pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
  }

  // Local variables shadow the fields here, so the lazily cached title and time views are not set
  // by this method.
  TextView  trackTitleView = (TextView) findViewById(R.id.track_title);
  if (trackTitleView != null)
  {
   trackTitleView.setTextColor(themeColor);
  }

  TextView  currentTimeView = (TextView) findViewById(R.id.time_current);
  if (currentTimeView != null)
  {
   currentTimeView.setTextColor(themeColor);
  }

  ImageView stopView = (ImageView) findViewById(R.id.stop);
  if (stopView != null)
  {
   stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
  }
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 @Override
 protected void onUserLeaveHint ()
 {
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 @Override
 protected boolean getHandleCustomWindowColor ()
 {
  // The superclass is told not to apply its custom window colour on this screen.
  return false;
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 @Override
 public void onDelayedAdLoad ()
 {
  // The ad is loaded into the same layout as in onCreate.
  super.onDelayedAdLoad();

  final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
  AdHelper.loadAd(this, layout);
 }

 //=====================================================================================================================================================

 @Override
 public void onItemClick (int index)
 {
  // Negative indexes ignore the click.
  if (index < 0)
  {
   return;
  }

  playTrackAt(index);

  getEventName();
  getActivityTitleForAnalytics();
 }

 //=====================================================================================================================================================

 @Override
 protected Dialog onCreateDialog (final int dialog_id)
 {
  switch (dialog_id)
  {
   case DIALOG_TRACK_INFO:
   {
    final LayoutInflater layoutInflater = LayoutInflater.from(this);
    // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time it is
    // shown.
    trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

    return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
     {
      @Override
      public void onClick (DialogInterface dialog, int which)
      {
       // Closing through OK or cancel clears the flag so the dialog is not reopened after
       // recreation.
       showingTrackInfo = false;
      }
     }).setOnCancelListener(new DialogInterface.OnCancelListener()
     {
      @Override
      public void onCancel (DialogInterface dialog)
      {
       showingTrackInfo = false;
      }
     }).create();
   }

   case DIALOG_GETTING_TRACK_INFO:
   {
    // An indeterminate progress dialog with no fixed end.
    final ProgressDialog progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.getting_track_info));
    progressDialog.setIndeterminate(true);
    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
     {
      @Override
      public void onCancel (DialogInterface dialog)
      {
       // Cancelling stops the fetch and clears the pending track, so recreation does not restart
       // it.
       if (trackInfoTask != null)
       {
        trackInfoTask.cancel(true);
        trackInfoTask = null;
        trackInfoAudioItem = null;
        removeDialog(DIALOG_GETTING_TRACK_INFO);
       }
      }
     });
    return progressDialog;
   }

   default:
    return super.onCreateDialog(dialog_id);
  }
 }

 //=====================================================================================================================================================

 @Override
 public boolean onPrepareOptionsMenu (Menu menu)
 {
  return super.onPrepareOptionsMenu(menu);
 }

 //=====================================================================================================================================================

 @Override
 public boolean onOptionsItemSelected (MenuItem item)
 {
  // Unhandled cases set handled to false and go to the superclass.
  boolean handled = true;
  switch (item.getItemId())
  {
   // This item only shows a toast.
   case R.id.goto_current_track:
   {
    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    break;
   }

   // Refresh saves the scroll position, then rebuilds the playlist by expansion.
   case R.id.refresh:
    savePlaybackState();
    expandPlaylist();
    getEventName();
    getActivityTitleForAnalytics();
    break;

   // Repeat menu items need a playlist; without one the item passes to the superclass.
   case R.id.repeat_mode_all:
    if (playlist != null)
    {
     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    }
    else
    {
     handled = false;
    }
    break;

   case R.id.repeat_mode_off:
    if (playlist != null)
    {
     setRepeatMode(Playlist.RepeatMode.OFF, null);
    }
    else
    {
     handled = false;
    }
    break;

   case R.id.repeat_mode_single:
    if (playlist != null)
    {
     setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    }
    else
    {
     handled = false;
    }
    break;

   case R.id.share:
   {
    String description = "";
    // A service with a current track supplies the text; the "no track" string is not shared.
    if (audioService != null && audioService.hasCurrentTrack())
    {
     String track_title = audioService.getNowPlayingText();
     if (track_title != null && track_title.length() > 0 && track_title.equals(getString(R.string.no_track)) == false)
     {
      description = getString(R.string.listening_to, track_title);
     }

     // The service's current item adds its URL when the item allows sharing.
     final AudioItem streamTrack = audioService.getCurrentItem();
     if (streamTrack != null && streamTrack.hasShareableUri())
     {
      if (description.length() > 0)
      {
       description += " ";
      }
      description += streamTrack.uri;
     }
    }
    else if (playlist != null && playlist.getCurrentIndex() != -1)
    {
     // Without a service track, the playlist's current item is described the same way as in the
     // context menu.
     description = describeTrack(playlist.getCurrentItem());
    }
    // Empty text falls back to listening to the station name.
    if (description.length() == 0)
    {
     description = getString(R.string.listening_to, StationUtils.getStationName(this, stationId));
    }
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, description);
    startActivity(intent);
    break;
   }

   // Shuffle items set the mode silently and still pass to the superclass.
   case R.id.shuffle_mode_off:
    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    handled = false;
    break;

   case R.id.shuffle_mode_on:
    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
    handled = false;
    break;

   // Stop in the menu sends the same stop action as the stop button.
   case R.id.stop:
    if (audioService != null)
    {
     final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
     startService(intent);
    }
    break;

   default:
    handled = false;
  }

  if (handled)
  {
   return true;
  }
  return super.onOptionsItemSelected(item);
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 @Override
 public boolean onCreateOptionsMenu (final Menu menu)
 {
  final MenuInflater inflater = getMenuInflater();
  inflater.inflate(R.menu.radio_list_options_menu, menu);

  // Share is pinned to the toolbar with its icon, or removed from the menu entirely.
  if (shareMenuShown)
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

  // The refresh item is kept only for expandable playlists; a pending expansion expands its action
  // view now that it exists.
  if (refreshNeeded)
  {
   refreshMenuItem = menu.findItem(R.id.refresh);
   if (progressVisible)
   {
    hideRefreshProgress();
   }
  }
  else
  {
   refreshMenuItem = null;
   menu.removeItem(R.id.refresh);
  }

  // The superclass finishes the menu with the inflater and false as its last argument.
  return super.onCreateOptionsMenu(inflater, menu, false);
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 @Override
 protected void onRestart ()
 {
  super.onRestart();

  // On return, a playlist left EXPANDED by the manager is expanded again and a SAVED one is
  // reloaded with a one-day age.
  if (playlistExpandable)
  {
   AdHelper.refresh();
   PlaylistStatus status = Radio111265_PlaylistManager.getStatus(this);
   if (status == PlaylistStatus.EXPANDED)
   {
    expandPlaylist();
   }
   else if (status == PlaylistStatus.SAVED)
   {
    long max_age_millisecs = 86400000L; // 1 day
    loadPlaylistFile(max_age_millisecs);
   }
  }
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 @Override
 public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
 {
  // Request codes are the sound kinds 1, 2 and 3; a grant starts the service with types 1, 2 and 4
  // for the stored track.
  switch (requestCode)
  {
   case PERMISSION_REQUEST_EXTERNAL_STORAGE_RINGTONE:
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    {
     startSetRingtoneService(pendingTrackPosition, 1);
    }
    break;

   case PERMISSION_REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    {
     startSetRingtoneService(pendingTrackPosition, 2);
    }
    break;

   case PERMISSION_REQUEST_EXTERNAL_STORAGE_ALARM:
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    {
     startSetRingtoneService(pendingTrackPosition, 4);
    }
    break;

   default:
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  // Reset on every result, granted or not, including codes passed to the superclass.
  pendingRingtoneType = -1;
  pendingTrackPosition = -1;
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 @Override
 public Object onRetainCustomNonConfigurationInstance ()
 {
  // Marks that the activity is being recreated for a configuration change; onPause clears it.
  configRetained = true;
  return super.onRetainCustomNonConfigurationInstance();
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 @Override
 protected void onRestoreInstanceState (final Bundle state)
 {
  super.onRestoreInstanceState(state);
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 @Override
 public void onSaveInstanceState (final Bundle state)
 {
  super.onSaveInstanceState(state);

  // A pending fetch target is saved so onCreate marks the info as pending and the progress dialog
  // restarts its fetch.
  if (trackInfoAudioItem != null)
  {
   state.putParcelable("GettingTrackInfo", trackInfoAudioItem);
  }

  state.putString("LastBad7Html", lastBadHtml);
  state.putBoolean("ShowingTrackInfo", showingTrackInfo);

  // The scroll offset is read from the live dialog only while it is open.
  if (showingTrackInfo && trackInfoView != null)
  {
   final View scrollView = trackInfoView.findViewById(R.id.scrollview);
   if (scrollView != null)
   {
    trackInfoScrollY = scrollView.getScrollY();
    state.putInt("TrackInfoScrollY", trackInfoScrollY);
   }
  }

  state.putString("TrackInfoTitle", trackInfoTitle);
  state.putString("TrackInfoAlbum", trackInfoAlbum);
  state.putString("TrackInfoArtist", trackInfoArtist);
  state.putString("TrackInfoYear", trackInfoYear);
  state.putString("TrackInfoShoutcast", trackInfoShoutcast);
  state.putString("TrackInfoDescription", trackInfoDescription);

  // Restored in onCreate under the same keys.
  state.putBoolean("StartProgressWhenActionReady", progressVisible);
  state.putBoolean("NeedRefreshAction", refreshNeeded);
  state.putBoolean("PlaylistIsExpandable", playlistExpandable);

  state.putString("StatusText", statusText);
 }

 //-----------------------------------------------------------------------------------------------------------------------------------------------------

 @Override
 protected void onToolbarSwatchReady (int color, int contrastColor)
 {
  // -1 means no swatch colour, so the controls background keeps its layout colour.
  if (color != -1)
  {
   toolbarColor = color;

   final LinearLayout wheel = (LinearLayout) findViewById(R.id.music_controls);
   if (wheel != null)
   {
    wheel.setBackgroundColor(toolbarColor);
   }
  }
  // The contrast colour tints the controls, and -1 falls back to the toolbar theme.
  applyToolbarColor(contrastColor);
 }

 //=====================================================================================================================================================

 // Brings the cache state of each playlist entry in line with the cached files and the player
 final class CacheSyncTask extends AsyncTask
 {
  /**
   * Must be set before execute, as doInBackground reads the playlist and services through it.
   */
  Radio111265 activity;

  @Override
  protected final Object doInBackground (Object[] params)
  {
   // All work needs a playlist and a bound cache service; otherwise nothing changes and false is
   // returned.
   Playlist current_playlist = activity.playlist;
   boolean changed = false;
   if (current_playlist != null && activity.cacheService != null)
   {
    // Storage and download conditions are read once per run, not once per track.
    boolean storage_available = CacheConditions.isStorageAvailable();
    boolean download_allowed = CacheConditions.canDownload();
    if (activity.audioService != null)
    {
     // A service playing another list counts as no current item, using AudioItem.empty.
     boolean playing_playlist = activity.playlist.matches(activity.audioService.getPlaylist());
     AudioItem current_item = playing_playlist ? activity.audioService.getCurrentItem() : AudioItem.empty();
     int count = activity.playlist.size();
     changed = false;
     for (int index = 0; index < count && !isCancelled(); index++)
     {
      AudioItem track = activity.playlist.getItem(index);
      if (track != null)
      {
       String url = track.uri;
       // Marks the track the service is playing, compared against the service's current item.
       boolean is_current = track.isSameAs(current_item);
       if (activity.cacheService.contains(url))
       {
        CacheItem entry = activity.cacheService.getItem(url);
        // An entry marked cached whose file is gone, or whose storage is unavailable, is marked
        // not downloaded.
        if (entry.cached)
        {
         if (!(storage_available && activity.isCachedFileAvailable(entry.fileName)))
         {
          activity.cacheService.setDownloaded(url, false);
          changed = true;
         }
        }
        else if (entry.state == CacheItem.CacheState.DOWNLOADED)
        {
         // DOWNLOADED but not cached becomes cached if the file exists, otherwise it returns to
         // NONE.
         if (storage_available && activity.isCachedFileAvailable(entry.fileName))
         {
          activity.cacheService.setDownloaded(url, true);
         }
         else
         {
          activity.cacheService.setState(url, CacheItem.CacheState.NONE);
         }
         changed = true;
        }
        // The state read from the entry is used to decide whether to start a queued download.
        CacheItem.CacheState state = entry.state;
        // Queued tracks start only when downloading is allowed and the track is downloadable and
        // not live.
        if (download_allowed && state == CacheItem.CacheState.QUEUED)
        {
         if (track.isDownloadable() && !track.type.isLiveStream())
         {
          activity.cacheService.download(track.uri);
         }
        }
        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing_playlist || !is_current))
        {
         // A row left in playing or streaming that is not the service's current track is set to
         // STOPPED.
         activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
         changed = true;
        }
       }
       // The current track's state follows the service: STREAMING or PLAYING while playing, PAUSED
       // while paused, and unchanged when stopped.
       if (playing_playlist && is_current)
       {
        CacheItem.CacheState playback_state;
        if (activity.audioService.isPlaying())
        {
         if (activity.audioService.isStreaming())
         {
          playback_state = CacheItem.CacheState.STREAMING;
         }
         else
         {
          playback_state = CacheItem.CacheState.PLAYING;
         }
        }
        else
        {
         if (!activity.audioService.isPaused())
         {
          continue;
         }
         playback_state = CacheItem.CacheState.PAUSED;
        }
        activity.cacheService.setState(url, playback_state);
        changed = true;
       }
      }
     }
    }
    else
    {
     // With the service unbound, only the cached-file flags are checked; playback states are left
     // alone.
     int count = activity.playlist.size();
     changed = false;
     for (int index = 0; index < count && !isCancelled(); index++)
     {
      AudioItem track = activity.playlist.getItem(index);
      if (track != null)
      {
       String url = track.uri;
       if (activity.cacheService.contains(url))
       {
        CacheItem entry = activity.cacheService.getItem(url);
        // A cached entry with its file present is skipped, otherwise it is marked not downloaded.
        if (entry.cached)
        {
         if (storage_available && activity.isCachedFileAvailable(entry.fileName))
         {
          continue;
         }
         activity.cacheService.setDownloaded(url, false);
        }
        else
        {
         // Only DOWNLOADED entries are checked here; others are skipped.
         if (entry.state != CacheItem.CacheState.DOWNLOADED)
         {
          continue;
         }
         if (storage_available && activity.isCachedFileAvailable(entry.fileName))
         {
          activity.cacheService.setDownloaded(url, true);
         }
         else
         {
          activity.cacheService.setState(url, CacheItem.CacheState.NONE);
         }
        }
        changed = true;
       }
      }
     }
    }
   }
   else if (activity.playlist != null)
   {
    AudioCacheService service = activity.cacheService;
   }
   // Reports whether any entry changed so onPostExecute redraws the list only then.
   return new Boolean(changed);
  }

  @Override
  protected final void onCancelled ()
  {
  }

  @Override
  protected final void onPostExecute (Object result)
  {
   Boolean changed = (Boolean) result;
   // Nothing is redrawn for a cancelled task or when the list view is gone.
   if (!isCancelled() && changed && activity.recyclerView != null)
   {
    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
    if (adapter != null)
    {
     adapter.notifyDataSetChanged();
    }
   }
  }
 }
}
