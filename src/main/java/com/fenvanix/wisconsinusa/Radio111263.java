/*
 * Shows a radio playlist in a RecyclerView with play, pause, stop, previous and next controls, and
 * drives playback by binding to AudioService and sending it action intents through startService.
 * The playlist is either built at once from resource arrays or, when it is expandable, loaded,
 * expanded and saved by Radio111263_PlaylistManager. That manager's broadcasts reach
 * PlaylistManagerReceiver, which takes the playlist from the manager's static current playlist.
 * AudioServiceReceiver turns player state, position and title broadcasts into button, time and
 * title updates. onStart binds the service and registers the local receivers, and onStop saves the
 * playlist, unbinds and unregisters them. Context menu items open track info dialogs, start cache
 * downloads, share a track, or set a track as a ringtone, notification or alarm sound once the
 * needed permissions are granted.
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
 * Activity that lists the tracks of a radio playlist and controls their playback through {@link AudioService}.
 */
public class Radio111263 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
  private static       boolean flag            = true;
  /**
   * Shared by every instance of this activity; isParentReachable asks it whether the parent
   * activity can be reached for the "material" style.
   */
  private static       AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

  /**
   * Dialog ids for showDialog and removeDialog: onCreateDialog builds each dialog once, and
   * onPrepareDialog fills the info dialog or starts the fetch for the progress dialog each time it
   * is shown.
   */
  private static final int TRACK_INFO_DIALOG         = 2;
  private static final int GET_TRACK_INFO_DIALOG     = 3;

  /**
   * Taken from onToolbarSwatchReady when the swatch gives a status bar colour other than -1, and
   * used as the background of the music control bar.
   */
  private        int               primaryColor;

  /**
   * Last text passed to setTrackTitle. It is saved under "StatusText" and put back in onCreate.
   * The Stopped handling compares it with the no_track string to decide whether the title must be
   * cleared.
   */
  private        String            statusText;

  /**
   * Set in playerConnection.onServiceConnected and cleared in onDestroy; every use checks it for
   * null because clicks and broadcasts can arrive before the bind completes.
   */
  private        AudioService      audioService;
  private        AudioServiceReceiver audioReceiver;
  private        boolean           cacheBound;
  /**
   * Set when cacheConnection connects; download, delete and cache-length actions fall back to
   * starting AudioCacheService with an intent while this is null.
   */
  private        AudioCacheService    audioCacheService;
  private        SetRingtoneReceiver ringtoneReceiver;
  private        PlaylistManagerReceiver playlistReceiver;
  private        LocalBroadcastManager localBroadcastManager;

  /**
   * Background pass that brings cache states in line with files and player state; onStop cancels
   * it and drops the reference.
   */
  private        CacheSyncTask        cacheSyncTask;

  /**
   * Inflated once by onCreateDialog for TRACK_INFO_DIALOG and kept, so onPrepareDialog can fill it
   * and onSaveInstanceState can read its scroll offset.
   */
  private View             trackInfoView;
  /**
   * Vertical scroll of the info dialog's scroll view. It is saved only while the dialog is
   * showing, restored on recreation, and reset to 0 when fresh info is shown.
   */
  int             trackInfoScrollY;
  /**
   * The trackInfo strings are written by setTrackInfo and saved in the instance state, so a
   * recreated activity can refill the info dialog without fetching again.
   */
  String          trackInfoTitle;
  String          trackInfoAlbum;
  String          trackInfoArtist;
  String          trackInfoYear;
  String          trackInfoShoutcast;
  String          trackInfoDescription;
  /**
   * Saved under "GettingTrackInfo". A restored non-null value makes onCreate treat the dialog as
   * showing, which loads an expandable playlist with a maximum age of 0.
   */
  AudioItem pendingItem;   // Item for which GET_TRACK_INFO_DIALOG is being displayed, if any
  /**
   * The running info or metadata task. The progress dialog's cancel listener and onDestroy cancel
   * it, and showTrackInfo drops it once a result arrives.
   */
  TrackInfoTask   trackInfoTask;
  /**
   * Compared with a live stream's uri by isNewBadHtml: when they are equal the metadata fetch is
   * skipped and empty stats are shown. It is volatile, and it is saved and restored under
   * "LastBad7Html".
   */
  volatile String lastBadHtml;

  /**
   * True when Playlist.isExpandable says the resource playlist must go through the playlist
   * manager. It decides between manager loading and a direct build in onCreate, and it enables the
   * reload in onRestart and the save in onStop.
   */
  private boolean playlistExpandable;
  /**
   * True on a fresh launch that did not come from a notification. The first track is then played
   * once both the playlist and the service are ready, and the flag is cleared after that single
   * attempt.
   */
  private boolean autoPlayFirst;
  /**
   * Set when the framework asks for a non-configuration instance and cleared in onPause.
   */
  private boolean retainingInstance;

  protected RecyclerView      recyclerView;
  protected LinearLayoutManager layoutManager;    // Layout manager for setting list scroll states

  /**
   * Null until onCreateOptionsMenu keeps the refresh item; start and stop of the refresh animation
   * expand or collapse its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
   * start it later; it is also kept across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the refresh item stays in the options menu; it is set whenever the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is open. The dialog's OK button and cancel clear it, and it
   * is saved so the dialog can be restored after recreation.
   */
  boolean         showingTrackInfo;

  /**
   * The activity's playlist. It can be replaced by the service's matching instance on connect, or
   * by the manager's playlist on load or expand broadcasts.
   */
  private Playlist playlist;
  private CacheServiceHandle cacheListener;

  /**
   * Cleared in onStop; only the Stopped branch of AudioServiceReceiver looks it up again, and
   * progressUpdater takes its other branch when it is null.
   */
  private SeekBar      seekBar;
  private TextView     currentTimeView;
  private TextView     trackTitleView;

  // Play, pause & stop buttons
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton  stopButton;

  /**
   * Stays -1 until onCreate fills it from StationUtils.getStationId; it is passed to
   * StationUtils.getStationName to build the fallback share text.
   */
  int defaultColor = -1;

  /**
   * While a permission is being obtained, pendingRequestCode holds the sound request (1 ringtone,
   * 2 notification, 3 alarm) and pendingSoundType holds the track index; -1 in either means no
   * request is pending.
   */
  private int                 pendingRequestCode = -1;
  private int                 pendingSoundType   = -1;

  /**
   * Read from PodcastPreferences in each onStart.
   */
  private PlayerType playerMode = PlayerType.STREAM;

  /**
   * One Toast reused by showToast, so a new message replaces the text of the one already shown.
   */
  private Toast toast = null;
  /**
   * Both colours are overwritten by applyToolbarColor: iconColor tints the control buttons and
   * texts, and highlightColor takes the theme's accent colour.
   */
  private int   iconColor             = -536870913;
  private int   highlightColor        = -536870913;

  /**
   * serviceBinding is set before bindService so that onStart does not issue a second bind while
   * one is still pending. onStop unbinds and clears both flags, whether or not the bind has completed.
   */
  private boolean serviceBound   = false;
  private boolean serviceBinding = false;

  /**
   * Switch the context menu entries. onCreateItemContextMenu and onContextItemSelected both check
   * them, so a disabled entry is neither offered nor acted on.
   */
  private boolean   ringtoneEnabled     = false;
  private boolean   notificationEnabled = false;
  private boolean   alarmEnabled        = false;
  private boolean   shareContextEnabled = true;
  /**
   * Keeps the share action in the toolbar; when false the item is removed from the menu.
   */
  private boolean   showShareAction     = true;

  /**
   * Toggled on each blink tick to alternate the visibility of the current time view.
   */
  private boolean blinkVisible = false;

  /**
   * Created with the activity, so Runnables posted from task callbacks run on that thread, where
   * dialogs may be shown and removed.
   */
  private final Handler handler = new Handler();

  /**
   * Rotation of the default display, recorded in onCreate.
   */
  private int displayRotation = -1;

  private int autoPlayTrackIndex = -1;       // Starting track kept so it can be played once the service connects

  private        ServiceConnection playerConnection = new ServiceConnection()
  {
    // On connect the activity either adopts the service's playlist or hands the service its own,
    // refreshes the UI, and may start the requested autoplay.
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder)
    {
      // The binder must be a ServiceBinder; the service instance is taken from its serviceRef
      // reference.
      audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;

      // Ensure playback state is correctly reflected
      updatePlaybackUi();

      // If player is paused, keep the current time blinking
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
      {
        // The time display of a paused track keeps blinking, matching what the Paused broadcast
        // would have started.
        if (blinkTimer != null) { blinkTimer.start(); }
      }

      // Needs both sides. When the playlist is not loaded yet, refreshPlaylistView performs the
      // same autoplay once it arrives.
      if (playlist != null && audioService != null)
      {
        // Check if playlist is already set in audio service
        final Playlist currentPlaylist = audioService.getPlaylist();
        // When the service already holds a non-empty playlist it is only adopted if it matches
        // ours; a different playlist in the service is left alone. An empty or missing service
        // playlist is replaced by ours.
        if (currentPlaylist != null && currentPlaylist.size() != 0)
        {
          if (playlist.matches(currentPlaylist))
          {
            // The activity takes the service's instance in place of its own, so the current index
            // and state it shows are those the service uses.
            playlist = currentPlaylist;

            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Set adapter to updated playlist
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(currentPlaylist);
            }
          }
        }
        else
        {
          // Set player to local playlist
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // Check if autoplay requested
        final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
        // A track index from the launching intent wins over autoPlayFirst. Both requests are
        // dropped after this single attempt, even when canAutoPlay is false.
        if (autoPlayTrackIndex >= 0)
        {
          if (canAutoPlay) { playTrack(autoPlayTrackIndex); }
          autoPlayTrackIndex = -1;
          autoPlayFirst      = false;
        }
        else if (autoPlayFirst)
        {
          if (canAutoPlay) { playTrack(0); }
          autoPlayFirst = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private        ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder)
    {
      // The shared cache file is merged before the per-activity cache file is selected, so the
      // selected cache can use entries from both.
      audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
      cacheBound        = true;
      // Set cache file names
      audioCacheService.mergeCacheFile("audio_cache.dat");
      audioCacheService.selectCache("Radio111263_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name)
    {
      cacheBound   = false;
      // The cache listener only lives as long as the cache connection.
      cacheListener   = null;
    }
  };

  // Blinks the current time view while playback is paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Each tick shows or hides the time view according to blinkVisible and then flips it, so
      // successive ticks alternate.
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  // Progress state updater for reflecting current audio state in progress bar
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      // Refreshes the seek bar and time text from the service position; with no seek bar only the
      // text is updated.
      if (audioService != null)
      {
        if (seekBar != null)
        {
          final int currentPosition = audioService.getCurrentPosition();
          // A position of -1 means the service has no position, and the time reads "0:00".
          if (currentPosition != -1)
          {
            seekBar.setProgress(currentPosition);
            final String currentTime = TimeFormatter.format(currentPosition);
            setCurrentTimeText(currentTime);
          }
          else
          {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
          }

          // The Runnable reschedules itself every second only while playing. Once playback pauses
          // or stops the chain ends, and updatePlaybackUi posts it again when playback resumes.
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          final int currentPosition = audioService.getCurrentPosition();
          if (currentPosition != -1)
          {
            final String currentTime = TimeFormatter.format(currentPosition);
            setCurrentTimeText(currentTime);
          }
          else
          {
            setCurrentTimeText("0:00");
          }

          // Without a seek bar the next tick is posted on the time view, which setCurrentTimeText
          // has just looked up if needed.
          if (audioService.isPlaying())
          {
            currentTimeView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Returns the share text for the specified item.
   * @param item the item
   * @return "listening to" text describing the item.
   */
  private String buildNowPlayingText(final AudioItem item)
  {
    // An item with a title gives "title (artist, album, year)" with missing parts left out,
    // followed by a space and the uri when the item has a shareable uri. For example title "Song",
    // artist "A", no album, year "1999" gives "Song (A, 1999)". An item without a title falls back
    // to its uri alone.
    String nowPlayingText = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        // Include author, collection and date if present
        final String author     = item.artist;
        final String collection = item.album;
        final String date       = item.year;
        final boolean hasAuthor     = author != null && author.length() > 0;
        final boolean hasCollection = collection != null && collection.length() > 0;
        final boolean hasDate       = date != null && date.length() > 0;
        // The parenthesis is added only when at least one of artist, album and year is non-empty;
        // each part after the first is joined with ", ".
        if (hasAuthor || hasCollection || hasDate)
        {
          title += " (";
          if (hasAuthor)
          {
            title += author;
            if (hasCollection)
            {
              title += ", " + collection;
              if (hasDate) { title += ", " + date; }
            }
            else if (hasDate) { title += ", " + date; }
          }
          else if (hasCollection)
          {
            title += collection;
            if (hasDate) { title += ", " + date; }
          }
          else  if (hasDate) { title += date; }
          title += ")";
        }

        String description = "";
        // Only items reporting a shareable uri add their uri to the text.
        if (item.hasShareableUri())   // Include source link
        {
          if (title.length() > 0) { description += " "; }
          description += item.uri;
        }
        nowPlayingText = title + description;
      }
      else
      {
        final String source = item.uri;
        if (source != null && source.length() > 0)
        {
          nowPlayingText = item.uri;
        }
      }
    }
    // A null item, or one with neither title nor source, yields an empty text, not the
    // listening_to text.
    return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
  }

  @Override
  public final void onItemClick(final int position)
  {
    // Negative positions are ignored.
    if (position < 0)
    {
      return;
    }

    // Play item immediately
    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(final ContextMenu menu, final int trackIndex)
  {
    // Each entry's group id names the action and its item id carries the track index;
    // onContextItemSelected decodes both. Nothing is added for an invalid index.
    if (playlist != null && playlist.isValidIndex(trackIndex))
    {
      final AudioItem trackItem = playlist.getItem(trackIndex);
      if (trackItem != null)
      {
        menu.setHeaderTitle(trackItem.title);
        // The track info entry is offered only when the item exists; otherwise a generic header is
        // shown.
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a phone radio; see hasTelephony.
      if (ringtoneEnabled && hasTelephony())
      {
        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled)
      {
        menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled)
      {
        menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareContextEnabled)
      {
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio111263_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() { return "Radio"; }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() { return false; }

  @Override
  protected boolean isParentReachable()
  {
    return parentReachability.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() { return true; }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
  {
    // Request code 50 is the one requestWriteSettingsPermission uses for the system settings
    // screen. If access was granted the stored request is retried; otherwise it is dropped.
    if (requestCode == 50)    // Returning from WRITE_SETTINGS permission activity
    {
      if (canWriteSettings())
      {
        if (pendingRequestCode != -1 && pendingSoundType != -1)
        {
          setSoundWithPermission(pendingRequestCode, pendingSoundType);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingSoundType   = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(final View v)
  {
    if (v != null)
    {
      final int id = v.getId();
      // Play hands the activity playlist to the service and starts it at the playlist's current
      // index, or 0 when there is no playlist. Nothing happens before the service is connected.
      if (id == R.id.play)
      {
        final Playlist currentPlaylist = playlist;
        if (audioService != null)
        {
          audioService.setPlaylist(currentPlaylist);
          audioService.playerType = 3;
          final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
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
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        // While the service holds this playlist, previous and next go to the service. Otherwise
        // only the local current index moves and the list is redrawn, with nothing played.
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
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
      else if (id == R.id.next)
      {
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          // Advance playlist to next item then refresh adapter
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
      else if (id == R.id.indicator_shuffle)
      {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the effective playback order.
        if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the mode
        // counts as OFF, so the first press selects ONE_TRACK.
        final Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (mode)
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

          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item)
  {
    // The item id carries the track index. Id -1 is not one of this activity's entries and goes to
    // the parent.
    final int position = item.getItemId();
    if (position == -1)
    {
      return super.onContextItemSelected(item);
    }

    // Groups 1 to 4 and 6 come from onCreateItemContextMenu; groups 11 to 19 are handled here too.
    // Any other group goes to the parent.
    final int itemCategory = item.getGroupId();
    switch (itemCategory)
    {
      case 1:        // Ringtone menu item clicked
        // Each sound entry first needs write-settings access. With it the storage permission step
        // follows; without it a dialog asks for access and stores the code and position for
        // onActivityResult.
        if (ringtoneEnabled)
        {
          if (canWriteSettings())
          {
            setSoundWithPermission(1, position);
          }
          else
          {
            requestWriteSettingsPermission(1, position);
          }
        }
        break;

      case 2:    // Notification menu item clicked
        if (notificationEnabled)
        {
          if (canWriteSettings())
          {
            setSoundWithPermission(2, position);
          }
          else
          {
            requestWriteSettingsPermission(2, position);
          }
        }
        break;

      case 3:        // Alarm menu item clicked
        if (alarmEnabled)
        {
          if (canWriteSettings())
          {
            setSoundWithPermission(3, position);
          }
          else
          {
            requestWriteSettingsPermission(3, position);
          }
        }
        break;

      case 4:           // Share menu item clicked
        if (shareContextEnabled)
        {
          Intent intent = null;
          if (this.playlist != null)
          {
            final AudioItem selectedItem = this.playlist.getItem(position);
            if (selectedItem != null)
            {
              String nowPlayingText = buildNowPlayingText(selectedItem);

              // An item that yields no text is shared as "listening to" the station name.
              if (nowPlayingText.length() == 0)
              {
                nowPlayingText = getString(R.string.listening_to, StationUtils.getStationName(this, defaultColor));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

      case 6:        // Show Track Info menu item clicked
        if (playlist != null)
        {
          final AudioItem trackItem = playlist.getItem(position);
          if (trackItem != null)
          {
            trackItem.type.isLiveStream();
            // pendingItem is set before showDialog because onPrepareDialog reads it to start the
            // fetch.
            pendingItem = trackItem;
            showDialog(GET_TRACK_INFO_DIALOG);
          }
        }
        break;

      case 14:
      case 15:
        // Play item immediately
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        break;

      case 16:      // Pause
        // Pause and stop apply only when the service holds this playlist and the chosen row is its
        // current track.
        if ((audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
        {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;

      case 17:      // Stop
        if ((audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
        {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      case 12:      // Download
        if (playlist != null)
        {
          final AudioItem trackItem = playlist.getItem(position);
          // Live streams and items that cannot be downloaded are ignored. An unbound cache service
          // is started with a DOWNLOAD intent and autoplay set to false.
          if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
          {
            if (audioCacheService != null)
            {
              audioCacheService.download(trackItem.uri);
            }
            else
            {
              // Cache service is not running; send an intent to start it
              final Intent intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", trackItem.uri);
              intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;

      case 13:      // Enqueue
        // Cancels any download of the item's uri in the bound cache service; nothing happens when
        // it is not bound.
        if (playlist != null && audioCacheService != null)
        {
          final AudioItem trackItem = playlist.getItem(position);
          if (trackItem != null)
          {
            audioCacheService.cancelDownload(trackItem.uri);
          }
        }
        break;

      case 11:      // Play when downloaded
        if (playlist != null)
        {
          final AudioItem trackItem = playlist.getItem(position);
          if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
          {
            // The PLAY intent carries the track index, playlist id, manager action prefix, title
            // and a PendingIntent that loads the playlist file, so the service has what it needs
            // to play this track after the download. Each PendingIntent gets its own request code
            // from RequestCodes.next(), which keeps the two from being matched as the same
            // PendingIntent.
            final int autoplayRequestCode = RequestCodes.next();
            final Playlist currentPlaylist = this.playlist;
            final String trackTitle = trackItem.title;

            // Intent that plays the item once it is downloaded
            final Intent intent = new Intent("com.fenvanix.wisconsinusa.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", position);
            intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) { intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID", currentPlaylist.id); }
            intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111263_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty()) { intent.putExtra("com.fenvanix.wisconsinusa.extra.TITLE", trackTitle); }

            // Create playlist loader intent
            final Intent loadIntent = Radio111263_PlaylistManager.createLoadIntent(this, "Radio111263_playlist.json");
            intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

            final PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayRequestCode, intent, 0);
            // The download is queued with the autoplay PendingIntent; a null PendingIntent ends in
            // an error toast.
            if (autoplayIntent != null)
            {
              if (audioCacheService != null)
              {
                // Add item to cache and request to start playing it when downloaded
                audioCacheService.download(trackItem.uri, false, true, autoplayIntent);
              }
              else
              {
                // Cache service is not running; send an intent to start it
                final Intent downloadIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", trackItem.uri);
                downloadIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(downloadIntent);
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

      case 19:      // Delete downloaded file
        if (playlist != null)
        {
          final AudioItem trackItem = playlist.getItem(position);
          // The download of the item is deleted by the bound cache service, or by a DELETE intent
          // that starts it.
          if (trackItem != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.deleteDownload(trackItem.uri);
            }
            else
            {
              // Cache service is not running; send an intent to start it
              final Intent intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", trackItem.uri);
              startService(intent);
            }
          }
        }
        break;

      case 18:      // Remove from cache
        // If the row is the service's current track, playback is stopped before the cached length
        // is set to 0. Other rows need the cache service to be bound. The list is redrawn only
        // when something changed.
        if (audioService != null && playlist != null)
        {
          boolean removed = false;
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (audioCacheService != null)
            {
              audioCacheService.setLength(playlist.getUri(position), 0);
            }
            removed = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setLength(playlist.getUri(position), 0);
            removed = true;
          }
          if (removed)
          {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      default:          // Call parent handler if menu was not handled
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Local broadcasts from the service and the manager are received through this manager; onStart
    // registers the receivers with it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio111263_activity_title);

    final ViewStub musicControlLayout = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlLayout != null)
    {
      // The stub becomes the radio control bar. With NO_ID as inflated id, the inflated view keeps
      // the id from its own layout.
      musicControlLayout.setLayoutResource(R.layout.radio_controls);
      musicControlLayout.setInflatedId(View.NO_ID);

      final View musicControls = musicControlLayout.inflate();
      if (musicControls == null)
      {
        musicControlLayout.setVisibility(View.GONE);
      }
    }

    // Buttons are looked up only if not already known, and this activity handles their clicks in
    // onClick.
    if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
    if (playButton != null) { playButton.setOnClickListener(this); }
    if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
    if (pauseButton != null) { pauseButton.setOnClickListener(this); }
    if (stopButton == null) { stopButton = (ImageButton) findViewById(R.id.stop); }
    if (stopButton != null) { stopButton.setOnClickListener(this); }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Layout manager kept in a field so savePlaybackState and refreshPlaylistView can read and set
    // the scroll position.
    recyclerView.setHasFixedSize(true);

    // Set layout manager for getting last scroll position
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultColor == -1)
    {
      defaultColor = StationUtils.getStationId(this);
    }

    // Restore state
    boolean showingTrackInfoInitially = false;
    // Restores the track info fields, the menu flags and the status text saved by
    // onSaveInstanceState; the keys must match those written there.
    if (savedInstanceState != null)
    {
      showingTrackInfoInitially = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showingTrackInfoInitially;

      lastBadHtml  = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch that was running counts as a showing dialog for the load decision below.
      if (pendingItem != null) { showingTrackInfoInitially = true; }

      trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction      = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable     = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Get starting track from intent
    final Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null)
    {
      // The AutoPlayTrack extra is honoured only on a fresh create, so recreating the activity
      // does not replay the track.
      autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirst = savedInstanceState == null && !fromNotification;

    // While the manager is already loading or expanding, its broadcast will deliver the playlist,
    // so only the flags are set here and the animation is started if it is expanding.
    final boolean playlistManagerLoadingOrExpanding = Radio111263_PlaylistManager.isLoadingOrExpanding(this);
    if (!playlistManagerLoadingOrExpanding)
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio111263_track_types, R.array.Radio111263_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // Maximum age of the saved playlist: 0 while track info is shown or pending, otherwise
        // 24*60*60*1000 = 86,400,000 ms, one day.
        final long maxAgeMillis = showingTrackInfo || showingTrackInfoInitially ? 0 : 24*60*60*1000;
        loadPlaylist(maxAgeMillis);
      }
      else
      {
        // Build playlist immediately from resources
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio111263/radio_playlist_482859_504518_111263";
        final Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio111263_track_files, R.array.Radio111263_track_titles, R.array.Radio111263_track_descriptions, R.array.Radio111263_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaybackOrder();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        // On a fresh start the flags are computed here; after recreation they came from the saved
        // state.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio111263_track_types, R.array.Radio111263_track_files);
      }
      if (Radio111263_PlaylistManager.isExpanding(this))
      {
        startRefreshAnimation();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }

    // Set color dependent upon theme
    applyToolbarColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(final int id)
  {
    switch (id)
    {
      case TRACK_INFO_DIALOG:
        // The view is kept in trackInfoView so onPrepareDialog can fill it on every show.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(final DialogInterface dialog, final int which)
            {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(final DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          })
          .create();

      case GET_TRACK_INFO_DIALOG:
      {
        // Indeterminate progress dialog shown while the info task runs.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(final DialogInterface dialog)
          {
            // If task still running, cancel it
            if (trackInfoTask != null)
            {
              // Cancelling stops the task and removes the dialog, so the next showDialog builds a
              // fresh one. Without a task, cancel only dismisses it and pendingItem stays set.
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem  = null;
              removeDialog(GET_TRACK_INFO_DIALOG);
            }
          }
        });
        return progressDialog;
      }

      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu)
  {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share item is forced into the toolbar with its icon; otherwise it is removed from the
    // menu.
    if (showShareAction)
    {
      final MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareMenuItem != null)
        {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists. A deferred animation request is
    // replayed now that the item exists.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);

      // Start progress animation for refresh menu item if playlist is being expanded
      if (startProgressWhenReady)
      {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    // If trackInfoTask is still running stop it
    if (trackInfoTask != null)
    {
      // Cancels a running info task so its result is not delivered to a destroyed activity.
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingItem  = null;
    audioService        = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    // Shuffle cases set handled to false after acting, so the parent also sees them; repeat cases
    // are unhandled when there is no playlist.
    boolean handled = true;

    final Playlist currentPlaylist = playlist;

    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.refresh:
        // Save current position
        savePlaybackState();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        break;

      case R.id.repeat_mode_all:
        if (currentPlaylist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else { handled = false; }
        break;

      case R.id.repeat_mode_off:
        if (currentPlaylist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else { handled = false; }
        break;

      case R.id.repeat_mode_single:
        if (currentPlaylist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else { handled = false; }
        break;

      case R.id.share:
        String nowPlayingText = "";
        // The service's now-playing text is used unless it equals the no_track string, with a
        // shareable uri appended. Without a current service track the playlist's current item is
        // used, and the station name is the last fallback.
        if (audioService != null && audioService.hasCurrentTrack())
        {
          final String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
          {
            nowPlayingText = getString(R.string.listening_to, title);
          }

          final AudioItem itemToShare = audioService.getCurrentItem();
          if (itemToShare != null && itemToShare.hasShareableUri())
          {
            if (nowPlayingText.length() > 0) { nowPlayingText += " "; }
            nowPlayingText += itemToShare.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (nowPlayingText.length() == 0)
        {
          nowPlayingText = getString(R.string.listening_to, StationUtils.getStationName(this, defaultColor));
        }

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.stop:
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      default:    // For basic menu events, just forward to parent
        handled = false;
        break;
    }
    // The parent handler runs only for items left unhandled here.
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // Save current list index
    savePlaybackState();

    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      case TRACK_INFO_DIALOG:
        // Every optional section is hidden together with its heading and separator when its text
        // is empty, and the title falls back to track_has_no_title.
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView textView;

          textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null)
          {
            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
          }

          final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          final View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistSeparator != null) artistSeparator.setVisibility(View.VISIBLE);
            if (textView != null)
            {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistSeparator != null) artistSeparator.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          final View albumSeparator = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumSeparator != null) albumSeparator.setVisibility(View.VISIBLE);
            if (textView != null)
            {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumSeparator != null) albumSeparator.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          final View yearSeparator = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearSeparator != null) yearSeparator.setVisibility(View.VISIBLE);
            if (textView != null)
            {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearSeparator != null) yearSeparator.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          final View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.VISIBLE);
            if (textView != null)
            {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }

          final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          final View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionSeparator != null) descriptionSeparator.setVisibility(View.VISIBLE);
            if (textView != null)
            {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scroll != null)
              {
                // Scrolling is posted so it runs after the dialog has laid out its text.
                scroll.post(new Runnable()
                {
                  @Override
                  public final void run() { scroll.scrollTo(0, trackInfoScrollY); }
                });
              }
            }
          }
          else
          {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
            if (descriptionSeparator != null) descriptionSeparator.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }
        }
        break;

      case GET_TRACK_INFO_DIALOG:
      {
        // With no pending item the dialog is removed in a posted Runnable, after the framework has
        // finished preparing it.
        final AudioItem currentItem = pendingItem;
        if (currentItem == null)
        {
          if (handler != null)
          {
            handler.post(new Runnable()
            {
              @Override
              public final void run() { removeDialog(GET_TRACK_INFO_DIALOG); }
            });
          }
          break;
        }

        // For live streams, listener stats are fetched unless the uri equals lastBadHtml, in which
        // case the dialog opens at once with empty stats.
        if (currentItem.type.isLiveStream())
        {
          // Fetch listener statistics for the stream
          if (isNewBadHtml(currentItem.uri))
          {
            pendingItem = currentItem;
            final MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.DownloadListener()
            {
              @Override
              public void onResult(final ListenerStats listenerStats)
              {
                showTrackInfo(currentItem, listenerStats);
              }
            });
            trackInfoTask = metadataTask;
            metadataTask.execute(new String[]{ currentItem.uri });
            return;
          }
          showTrackInfo(currentItem, ListenerStats.empty());
          return;
        }

        pendingItem = currentItem;
        // Info for other items goes to Radio111263_TrackInfoCallback with this activity and the
        // item.
        final TrackInfoCallback listener = new TrackInfoCallback()
        {
          @Override
          public void onTrackInfo(final TrackInfo info)
          {
            new Radio111263_TrackInfoCallback(Radio111263.this, currentItem).onTrackInfo(info);
          }
        };
        // The asset path is prefixed with the playlist folder when it is non-empty: folder "f" and
        // uri "a.mp3" open "f/a.mp3".
        if (currentItem.isAsset())  // Metadata for local asset file is read from its descriptor
        {
          final AssetInfoTask assetTask = new AssetInfoTask(listener);
          trackInfoTask = assetTask;
          try
          {
            final String sourceUri = currentItem.uri;
            final String playlistFolder = playlist != null ? playlist.folder : null;
            final String assetUri = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + sourceUri : sourceUri;
            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetUri) });
            return;
          }
          catch (final IOException e)
          {
            e.printStackTrace();
            trackInfoTask = null;
            pendingItem  = null;
            if (handler != null)
            {
              handler.post(new Runnable()
              {
                @Override
                public final void run() { showTrackInfo(currentItem, ListenerStats.empty()); }
              });
            }
            return;
          }
        }

        // Non-asset items are read from their uri by a stream info task.
        final StreamInfoTask streamTask = new StreamInfoTask(listener);
        trackInfoTask = streamTask;
        streamTask.execute(new String[]{ currentItem.uri });
        return;
      }

      default:
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
  {
    switch (requestCode)
    {
      // Request codes 1 to 3 match those passed by setSoundWithPermission, and pendingSoundType
      // holds the track index stored there.
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingSoundType, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:          // Call parent handler if request was not made here
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Clear pending request
    pendingRequestCode = -1;
    pendingSoundType   = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // For an expandable playlist, a manager status of EXPANDED triggers a new expansion and SAVED
    // reloads the file with a one-day maximum age.
    if (playlistExpandable)
    {
      AdHelper.refresh();

      final PlaylistStatus status = Radio111263_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(24*60*60*1000);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (pendingItem != null)
    {
      // Only a fetch in progress is saved, so onCreate can tell that the dialog was pending.
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view only while it is showing; otherwise the
    // earlier value is not saved again.
    if (showingTrackInfo && trackInfoView != null)
    {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    // Player mode is read from preferences each time the activity starts.
    playerMode = PodcastPreferences.getPlayerType(this);

    // Binding starts only when neither bound nor already binding. The START action with
    // BIND_AUTO_CREATE creates the service if needed.
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      final Intent intent = new Intent("com.fenvanix.wisconsinusa.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }

    // Set up local broadcast listener for player state changes
    if (audioReceiver == null)
    {
      final IntentFilter audioIntentFilter = new IntentFilter("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED");
      audioIntentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioIntentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED");
      audioIntentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED");
      audioIntentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.ERROR");
      audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
      }
    }

    // Set up local broadcast listener for set ringtone events
    if (ringtoneReceiver == null)
    {
      final IntentFilter ringtoneIntentFilter = new IntentFilter("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET");
      ringtoneIntentFilter.addAction("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR");
      ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
      }
    }

    // Set up local broadcast listener for playlist manager events
    if (playlistReceiver == null)
    {
      final IntentFilter playlistIntentFilter = new IntentFilter("com.fenvanix.wisconsinusa.Radio111263.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistIntentFilter.addAction("com.fenvanix.wisconsinusa.Radio111263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistIntentFilter.addAction("com.fenvanix.wisconsinusa.Radio111263.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistIntentFilter.addAction("com.fenvanix.wisconsinusa.Radio111263.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistIntentFilter.addAction("com.fenvanix.wisconsinusa.Radio111263.PlaylistManager.broadcast.ERROR");
      playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
      }
    }

    // Refreshes the controls in case playback changed while the activity was stopped.
    updatePlaybackUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // Ensure current playlist is saved
    if (playlistExpandable && !Radio111263_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }

    // Stop synchronization task
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbind service connection
    if (serviceBound || serviceBinding)
    {
      // A pending bind is unbound as well as a completed one.
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    // Unregister local broadcast receivers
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

    // Ensure view references are not retained
    trackTitleView = null;
    // The seek bar is dropped with the activity stopped; only the Stopped branch of
    // AudioServiceReceiver looks it up again.
    seekBar = null;

    // The refresh animation and blinking are stopped, and the time view is made visible so it is
    // not left hidden mid-blink.
    stopRefreshAnimation();
    if (blinkTimer != null) { blinkTimer.stop(); }
    if (currentTimeView != null) { currentTimeView.setVisibility(View.VISIBLE); }
  }

  @Override
  protected void onToolbarSwatchReady(final int statusBarColor, final int toolbarTextColor)
  {
    // A status bar colour of -1 leaves the control bar background unchanged; the text colour goes
    // to applyToolbarColor either way.
    if (statusBarColor != -1)
    {
      primaryColor = statusBarColor;
      final LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControlLayout != null)
      {
        musicControlLayout.setBackgroundColor(primaryColor);
      }
    }
    applyToolbarColor(toolbarTextColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  private void applyToolbarColor(int palleteTextColor)
  {
    // -1 means no swatch colour, and the primary colour of the toolbar theme is used instead. If
    // no toolbar theme resolves, iconColor keeps its previous value.
    if (palleteTextColor == -1)
    {
      // Use text color of the toolbar theme
      final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        palleteTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
        iconColor = palleteTextColor;
      }
    }
    else
    {
      iconColor = palleteTextColor;
    }

    // highlightColor falls back to iconColor, and is replaced by the theme's accent colour when
    // the toolbar theme resolves.
    highlightColor = iconColor;
    final int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (theme != 0)
    {
      highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, theme), iconColor);
    }

    ImageView imageView;
    imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) { imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN); }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) { imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN); }

    TextView textView;
    textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) { textView.setTextColor(iconColor); }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) { textView.setTextColor(iconColor); }

    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) { imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN); }
  }

  private void setCurrentTimeText(final String currentTime)
  {
    // The time view is looked up lazily because onStop and inflation order can leave the field
    // null.
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(currentTime);
    }
  }

  private void loadPlaylist(final long maxAgeMillis)
  {
    // Asks the playlist manager to load the saved playlist file if it is not older than
    // maxAgeMillis. PlaylistManagerReceiver handles the result, and falls back to expandPlaylist
    // when the playlist was not loaded.
    final Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111263.PlaylistManager.action.LOAD", null, this, Radio111263_PlaylistManager.class);
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111263_playlist.json");
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void expandPlaylist()
  {
    // A seed playlist with path, shuffle and repeat modes is handed to the manager through its
    // static current playlist before the EXPAND intent starts. The resource ids tell it what to
    // expand, and SAVE_AFTER_EXPANDING has it write the file afterwards.
    final Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111263.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio111263_PlaylistManager.class);
    final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio111263/radio_playlist_482859_504518_111263";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaybackOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Radio111263_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111263_track_files);
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111263_track_titles);
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111263_track_descriptions);
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111263_track_types);
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111263_playlist.json");
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  private void savePlaylist()
  {
    // The playlist is set as the manager's current playlist before the SAVE intent, because the
    // intent carries only the file name.
    final Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111263.PlaylistManager.action.SAVE", null, this, Radio111263_PlaylistManager.class);
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111263_playlist.json");
    Radio111263_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void setShuffleMode(final Playlist.ShuffleMode requestShuffleMode, final String msg)
  {
    // Set in playlist
    if (playlist != null)
    {
      // The mode goes into both the activity's playlist and the service's playlist, then is stored
      // under "PLAYLIST_MODE" with a synchronous commit.
      playlist.shuffleMode = requestShuffleMode;
    }

    // Set in audio service playlist
    final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = requestShuffleMode;
    }

    // Set in preferences
    final SharedPreferences prefs = getAppPreferences();
    if (prefs != null)
    {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", requestShuffleMode.name());
        editor.commit();
      }
    }

    if (msg != null && msg.length() > 0)
    {
      showToast(msg);
    }
  }

  private void setRepeatMode(final Playlist.RepeatMode requestRepeatMode, final String msg)
  {
    if (audioService != null)
    {
      // The repeat mode reaches the service through its own setter and the activity's playlist
      // through its field, then is stored under "REPEAT_MODE".
      audioService.setRepeatMode(requestRepeatMode);
    }

    // Set in playlist
    if (playlist != null)
    {
      playlist.repeatMode = requestRepeatMode;
    }

    // Set in preferences
    final SharedPreferences prefs = getAppPreferences();
    if (prefs != null)
    {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", requestRepeatMode.name());
        editor.commit();
      }
    }

    if (msg != null && msg.length() > 0)
    {
      showToast(msg);
    }
  }

  private void showToast(final String msg)
  {
    if (msg != null && msg.length() > 0)
    {
      // The toast is created once with empty text and reused afterwards.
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

  private void requestWriteSettingsPermission(final int requestCode, final int soundType)
  {
    // The request is stored first, because the answer comes back through onActivityResult. OK
    // opens the system write-settings screen for this package with request code 50, while Cancel
    // or dismissal drops the request.
    pendingRequestCode = requestCode;
    pendingSoundType   = soundType;
    final String message = getString(R.string.write_settings_permission_request);
    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(final DialogInterface dialog, final int which)
      {
        switch(which)
        {
          case Dialog.BUTTON_POSITIVE:
            final Intent permissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            permissionsIntent.setData(Uri.parse("package:com.fenvanix.wisconsinusa"));
            startActivityForResult(permissionsIntent, 50);
            break;

          default:
            pendingRequestCode = -1;
            pendingSoundType   = -1;
            break;
        }
      }
    };
    final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(final DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingSoundType   = -1;
      }
    };
    showPermissionDialog(message, listener, cancelListener);
  }

  private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
  {
    // One listener serves both buttons and tells them apart by the which argument; a dismissal
    // goes to cancelListener.
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * Returns true if permission to write settings has been granted by the user now or earlier.
   * @return true if permission has been granted
   */
  private boolean canWriteSettings()
  {
    // Before Android M the permission is granted at install time, so this returns true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private void setSoundWithPermission(final int requestCode, final int soundType)
  {
    // The request is stored because a permission answer may arrive later in
    // onRequestPermissionsResult.
    pendingRequestCode = requestCode;
    pendingSoundType   = soundType;

    // Request external storage write permission
    final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    final int permissionResult = ContextCompat.checkSelfPermission(this, permission);
    if (permissionResult != PackageManager.PERMISSION_GRANTED)
    {
      // When the system suggests an explanation, a dialog is shown first and OK requests the
      // permission with the stored code; otherwise the permission is requested at once.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
      {
        final String message = getString(R.string.file_save_permission_request);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(final DialogInterface dialog, final int which)
          {
            switch(which)
            {
              case Dialog.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio111263.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                break;

              default:
                pendingRequestCode = -1;
                pendingSoundType   = -1;
                break;
            }
          }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(final DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingSoundType   = -1;
          }
        };
        showPermissionDialog(message, listener, cancelListener);
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    }
    else
    {
      // With storage access already granted, the code maps straight to the RingtoneManager type,
      // and the pending request is cleared afterwards.
      switch(requestCode)
      {
        case 1:
          setRingtone(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setRingtone(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setRingtone(pendingSoundType, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }
      pendingRequestCode = -1;
      pendingSoundType   = -1;
    }
  }

  private boolean hasTelephony()
  {
    final TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
    // absent.
    return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void setRingtone(final int position, final int soundType)
  {
    // External storage must be mounted; otherwise a toast names the sound type and nothing is set.
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      final String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType));
      Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null)
    {
      // An invalid index yields no item and the "could not get selected item" toast.
      final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
      if (item != null)
      {
        // Live streams cannot become sounds, and a ringtone needs telephony. Every other case goes
        // to SetRingtoneService with the item, the playlist folder and the sound type.
        if (item.type.isLiveStream())
        {
          final String errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType));
          Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
          return;
        }
        else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
        {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }

        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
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

  private String getRingtoneTypeName(final int soundType)
  {
    final int nameId;
    // Only the three RingtoneManager types have names; any other value throws
    // IllegalArgumentException.
    switch (soundType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        nameId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        nameId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        nameId = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(nameId);
  }

  /**
   * Returns the current shuffle mode.
   * @return the current shuffle mode.
   */
  private Playlist.ShuffleMode getPlaybackOrder()
  {
    // The order comes from the activity's playlist first, then the service, and is SEQUENTIAL when
    // neither exists.
    Playlist.ShuffleMode playbackOrder = null;
    if (playbackOrder == null)
    {
      if (playlist != null)
      {
        return playlist.shuffleMode;
      }
      if (audioService != null)
      {
        return audioService.getShuffleMode();
      }
      playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return playbackOrder;
  }

  private static Playlist.RepeatMode getRepeatModeDefault()
  {
    // Loaded and expanded playlists are given this repeat mode.
    return Playlist.RepeatMode.OFF;
  }

  private static String getEventName()
  {
    // Yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  private void updatePlayPauseButtons(final boolean playing)
  {
    // Pause shows only when playing is true and the service holds this playlist; in every other
    // case play shows.
    final boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();
    if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
    if (playButton != null)
    {
      if (playingCurrentPlaylist) { playButton.setVisibility(View.GONE); }
      else { playButton.setVisibility(View.VISIBLE); }
    }
    if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
    if (pauseButton != null)
    {
      if (playingCurrentPlaylist) { pauseButton.setVisibility(View.VISIBLE); }
      else { pauseButton.setVisibility(View.GONE); }
    }
  }

  // Sets the track title to the argument string
  private void setTrackTitle(final String statusText)
  {
    // Stored before the view is touched, so the text survives recreation even when the view is not
    // found.
    this.statusText = statusText;  // Save status text for when activity is recreated
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(statusText);
    }
  }

  private boolean isPlayingCurrentPlaylist()
  {
    // True whenever the service holds a playlist matching this one, whether it is playing, paused
    // or stopped.
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  private void playTrack(final int position)
  {
    if (playlist != null)
    {
      // The current index is set first, so the adapter and the service see the new track. Without
      // an adapter item or a connected service, only the index changes.
      playlist.setCurrentIndex(position);
    }
    final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    final AudioItem itemToPlay = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    if (itemToPlay != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", position);
      startService(intent);

      // Dropping the title view makes updatePlaybackUi look it up again and set the new
      // now-playing text.
      trackTitleView = null;

      // Bind to audio service to handle play state updates
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  private void updatePlaybackUi()
  {
    // Changes nothing unless the service holds this playlist. With no current track the time reads
    // "0:00".
    if (audioService != null && isPlayingCurrentPlaylist())
    {
      if (audioService.hasCurrentTrack())
      {
        // The title is set here only when no title view is held, which is the case after playTrack
        // or onStop.
        if (trackTitleView == null)
        {
          setTrackTitle(audioService.getNowPlayingText());
        }
        final int currentPosition = audioService.getCurrentPosition();
        setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
        // Starts the once-a-second progress chain when playback is running.
        if (audioService.isPlaying() && currentTimeView != null)
        {
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      }
      else
      {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void savePlaybackState()
  {
    // Saves the first fully visible row (0 when none is) together with the playlist state and
    // current track in this activity's private preferences; refreshPlaylistView scrolls back to
    // that row.
    if (layoutManager != null)
    {
      // Save current scroll position
      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == -1)
      {
        firstVisibleItem = 0;
      }
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisibleItem);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private SharedPreferences getAppPreferences()
  {
    // Shuffle and repeat choices are kept in this named preferences file.
    return getSharedPreferences("com.fenvanix.wisconsinusa.AudioActivity", MODE_PRIVATE);
  }

  private void refreshPlaylistView()
  {
    if (recyclerView == null) { return; }
    // The adapter is created once and later only receives the new playlist, then the list scrolls
    // to the saved row.
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio111263));
    }
    else
    {
      final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      final int firstIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) { layoutManager.scrollToPosition(firstIndex); }
    }
    // Autoplay here covers a service that connected before the playlist arrived, and mirrors
    // onServiceConnected.
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrackIndex >= 0)
      {
        // Check if already playing item
        final boolean alreadyPlaying = playlist.matches(audioService.getPlaylist());

        // Autoplay requested track (if not already playing)
        if (audioService.isStopped() || audioService.isPaused() && !alreadyPlaying)
        {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      }
      else if (autoPlayFirst)
      {
        final boolean alreadyPlaying = playlist.matches(audioService.getPlaylist());

        if (audioService.isStopped() || audioService.isPaused() && !alreadyPlaying)
        {
          playTrack(0);
        }
      }
      // autoPlayFirst is cleared as soon as playlist and service are both present, whether or not
      // a track was played.
      autoPlayFirst = false;
    }
  }

  private void startRefreshAnimation()
  {
    // Without a menu item yet, the request is recorded and onCreateOptionsMenu starts the
    // animation.
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else
    {
      // Menu not created yet; start the animation once it is
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  // Brings the given playlist in line with the playlist of the audio service and hands it to the service
  private void syncWithServicePlaylist(final Playlist loadedPlaylist)
  {
    // Callers have already made loadedPlaylist the activity's playlist. If the service holds a
    // playlist that is not equal to it and does not match it either, the method returns and the
    // service keeps its playlist.
    if (audioService != null && loadedPlaylist != null)
    {
      final Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null)
      {
        Playlist.ensureInitialized();
        if (!currentPlaylist.equals((Object) playlist))
        {
          if (!currentPlaylist.matches(loadedPlaylist))
          {
            return;
          }

          // Find the service's current track in the loaded playlist (by item first, then by source)
          int trackIndex = currentPlaylist.getCurrentIndex();
          // The service's own index is kept while its item is the service's current item.
          // Otherwise the item is searched in the loaded playlist, first as an item and then by
          // uri. For example, an item moved from row 2 to row 5 is found at 5.
          if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
          {
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              trackIndex = loadedPlaylist.indexOf(currentItem);
              if (trackIndex == -1)
              {
                trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              trackIndex = -1;
            }
          }
          // Only a valid index is applied; -1 leaves the loaded playlist's index unchanged.
          if (loadedPlaylist.isValidIndex(trackIndex))
          {
            loadedPlaylist.setCurrentIndex(trackIndex);
          }
        }

        // Set play state to match service
        loadedPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(loadedPlaylist);
      audioService.playerType = 3;
    }
  }

  private void setTrackInfo(final AudioItem source, final ListenerStats listenerStats)
  {
    final String shoutcast;
    // With stats, the title becomes the item title, a blank line and the stream's song title. The
    // stats text lists status (offline when streamStatus is 0), current and unique listeners,
    // peak, maximum and bitrate, one per line.
    if (listenerStats != null && listenerStats != ListenerStats.empty())
    {
      final String line = System.getProperty("line.separator");
      trackInfoTitle = listenerStats.getSongTitle().length() > 0 ? source.title + line + line + listenerStats.getSongTitle() : source.title;

      final String status  = getString(listenerStats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
      final String current = getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners);
      final String peak    = getString(R.string.metadata_peak_listeners, listenerStats.peakListeners);
      final String max     = getString(R.string.metadata_max_listeners, listenerStats.maxListeners);
      final String bitrate = getString(R.string.metadata_bitrate, listenerStats.bitrate);
      shoutcast = status  + line +
                  current + line +
                  peak + line +
                  max + line +
                  bitrate;
    }
    else
    {
      trackInfoTitle = source.title;
      shoutcast = "";
    }

    trackInfoShoutcast = shoutcast;
    // Artist, album and year are cleared and the item's description is used, so those sections
    // stay hidden for this item.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = source.description;
  }

  void showTrackInfo(final AudioItem source, final ListenerStats listenerStats)
  {
    // Clear pending item and task now that info was found
    trackInfoTask = null;
    pendingItem = null;

    if (handler != null) { handler.post(new Runnable()
    {
      @Override
      public final void run()
      {
        removeDialog(GET_TRACK_INFO_DIALOG);
        setTrackInfo(source, listenerStats);
        trackInfoScrollY  = 0;

        showingTrackInfo  = true;
        showDialog(TRACK_INFO_DIALOG);
        isNewBadHtml(source.uri);
      }
    }); }
  }

  private boolean isNewBadHtml(final String html)
  {
    // True for a non-null value that differs from lastBadHtml; a null uri gives false.
    return html != null && !html.equals(lastBadHtml);
  }

  private boolean cachedFileExists(final String fileName)
  {
    // False when the cache service is unbound or the name is empty; otherwise the file at the
    // cache service's path must exist.
    return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      final String action = intent.getAction();
      if (!"com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.fenvanix.wisconsinusa.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  // Broadcast receiver for playlist manager task
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      // A loaded playlist takes the default repeat mode and the current shuffle order, is synced
      // with the service, shown, and saved back to the file.
      final String action = intent.getAction();
      if ("com.fenvanix.wisconsinusa.Radio111263.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before playlist is replaced: true when the service has no playlist or its
        // playlist matches the one shown so far.
        final boolean playingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        // Keep repeat and shuffle modes for the loaded playlist
        final Playlist.RepeatMode   repeatMode     = getRepeatModeDefault();
        final Playlist.ShuffleMode  shuffleMode    = getPlaybackOrder();

        // Playlist is handed over through a static instance
        final Playlist playlistLoaded = Radio111263_PlaylistManager.getCurrentPlaylist();
        if (playlistLoaded != null)
        {
          playlist = playlistLoaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);

          refreshPlaylistView();
          savePlaylist();

          // A service that was on the old playlist, or had none, is moved to the new instance.
          if (playingCurrent)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();

          // If player is paused, keep the current time blinking
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
          {
            // A paused track keeps its time display blinking after the reload.
            if (blinkTimer != null) { blinkTimer.start(); }
          }
        }
        return;
      }
      if ("com.fenvanix.wisconsinusa.Radio111263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Playlist could not be loaded so generate it by expanding
        expandPlaylist();
        return;
      }
      if ("com.fenvanix.wisconsinusa.Radio111263.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same handover as a load. It is not saved here because the expansion was requested with
        // SAVE_AFTER_EXPANDING.
        final boolean playingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        final Playlist.RepeatMode   repeatMode     = getRepeatModeDefault();
        final Playlist.ShuffleMode  shuffleMode    = getPlaybackOrder();

        final Playlist playlistExpanded = Radio111263_PlaylistManager.getCurrentPlaylist();
        if (playlistExpanded != null)
        {
          playlist = playlistExpanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);

          refreshPlaylistView();

          if (playingCurrent)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // Stop refresh progress animation
        stopRefreshAnimation();
        return;
      }
      // PLAYLIST_SAVED needs nothing. For ERROR, only ERROR_EXPANDING stops the refresh animation.
      if (!"com.fenvanix.wisconsinusa.Radio111263.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.fenvanix.wisconsinusa.Radio111263.PlaylistManager.broadcast.ERROR".equals(action))
      {
        final String statusString = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;

            case ERROR_EXPANDING:
              // Stop refresh progress animation
              stopRefreshAnimation();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
    }
  }

  // Broadcast listener for audio player changes
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      final String action = intent.getAction();
      // Broadcasts are ignored unless the service holds this playlist.
      if (!isPlayingCurrentPlaylist())
      {
        // Playing audio from a different playlist so ignore
        return;
      }

      if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action))
      {
        final String stringState = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
        intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(stringState))
        {
          // Preparing shows the new title and the pause button and resets the time to "0:00".
          // Blinking stops and the time view is left visible.
          case Preparing:
            if (audioService != null) { setTrackTitle(audioService.getNowPlayingText()); }
            updatePlayPauseButtons(true);
            if (blinkTimer != null) { if (currentTimeView != null) { blinkTimer.stop(); currentTimeView.setVisibility(View.VISIBLE); } }
            if (seekBar != null) { seekBar.setProgress(0); }
            setCurrentTimeText("0:00");
            break;

          case Paused:
            updatePlayPauseButtons(false);
            // Paused leaves the play button showing and blinks the time.
            if (blinkTimer != null) { blinkTimer.start(); }
            break;

          case Playing:
            // Playing restarts the progress chain through updatePlaybackUi and stops any blinking.
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            if (blinkTimer != null) { if (currentTimeView != null) { blinkTimer.stop(); currentTimeView.setVisibility(View.VISIBLE); } }
            break;

          case Stopped:
            // Stopped resets the seek bar and time, shows play, and clears the title unless it
            // already reads no_track.
            if (seekBar == null)
            {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) { seekBar.setProgress(0); }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkTimer != null) { if (currentTimeView != null) { blinkTimer.stop(); currentTimeView.setVisibility(View.VISIBLE); } }
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              // Clear track title
              setTrackTitle("");
            }
            break;

          default:
            break;
        }

        // Every state change redraws the rows, which can show the playing state of each track.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action))
      {
        // The service sends the position in the extra; the seek bar is updated only when present.
        if (seekBar != null)
        {
          final int currentPosition = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
          seekBar.setProgress(currentPosition);
          setCurrentTimeText(TimeFormatter.format(currentPosition));
          return;
        }
        final int currentPosition = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
        setCurrentTimeText(TimeFormatter.format(currentPosition));
        return;
      }
      if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String title = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
        // An empty title shows no_track. A non-empty one is blanked when the service is stopped
        // and the title does not already read no_track.
        if (title != null && title.length() != 0)
        {
          // Don't show a title once playback has stopped
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            title = "";
          }
        }
        else
        {
          title = getString(R.string.no_track);
        }
        setTrackTitle(title);
        return;
      }
      // Of TRACK_CHANGED and ERROR, only ERROR changes the UI, showing its message as the title.
      if (!"com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(action)
          && "com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action))
      {
        final String errorMessage = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the cache states of the playlist items in line with the cached files and the player state
  final class CacheSyncTask extends AsyncTask<Object, String, Boolean>
  {
    @Override
    protected final Boolean doInBackground(final Object... params)
    {
      // Runs on a background thread and reads the activity's playlist and services directly; the
      // loops check isCancelled so onStop can stop them between items.
      boolean statesChanged = false;
      if (playlist != null && audioCacheService != null)
      {
        final boolean connected = CacheConditions.isStorageAvailable();
        final boolean hasWifi   = CacheConditions.canDownload();

        if (audioService != null)
        {
          final boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
          // The service item is compared only when the service holds this playlist; otherwise an
          // empty item is used.
          final AudioItem serviceItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          final int playlistSize = playlist.size();
          for (int i = 0; i < playlistSize && !isCancelled(); i++)
          {
            final AudioItem listItem = playlist.getItem(i);
            if (listItem == null) { continue; }

            final String fromUri = listItem.uri;
            final boolean isServiceItem = listItem.isSameAs(serviceItem);
            if (audioCacheService.contains(fromUri))
            {
              final CacheItem cacheItem = audioCacheService.getItem(fromUri);
              // An item flagged cached loses the flag when storage is unavailable or its file is
              // gone. An item in DOWNLOADED state without the flag gains it if the file exists, or
              // goes back to NONE.
              if (cacheItem.cached)
              {
                if (!(connected && cachedFileExists(cacheItem.fileName)))
                {
                  audioCacheService.setDownloaded(fromUri, false);
                  statesChanged = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                if (connected && cachedFileExists(cacheItem.fileName))
                {
                  audioCacheService.setDownloaded(fromUri, true);
                }
                else
                {
                  audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                }
                statesChanged = true;
              }

              final CacheItem.CacheState state = cacheItem.state;
              // Queued downloads are resumed when CacheConditions allows downloading, and only for
              // downloadable items that are not live streams.
              if (hasWifi && state == CacheItem.CacheState.QUEUED)
              {
                // Resume queued download
                if (listItem.isDownloadable() && !listItem.type.isLiveStream())
                {
                  audioCacheService.download(listItem.uri);
                }
              }
              else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isServiceItem))
              {
                // Marked as playing but is not
                audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                statesChanged = true;
              }
            }

            // The service's current item gets STREAMING, PLAYING or PAUSED from the service's
            // state; a stopped service leaves it unchanged.
            if (isPlayingPlaylist && isServiceItem)
            {
              final CacheItem.CacheState newState;
              if (audioService.isPlaying())
              {
                if (audioService.isStreaming())
                {
                  newState = CacheItem.CacheState.STREAMING;
                }
                else
                {
                  newState = CacheItem.CacheState.PLAYING;
                }
              }
              else
              {
                if (!audioService.isPaused())
                {
                  continue;
                }
                newState = CacheItem.CacheState.PAUSED;
              }
              audioCacheService.setState(fromUri, newState);
              statesChanged = true;
            }
          }
        }
        else    // Check only for cache state mismatches
        {
          final int playlistSize = playlist.size();
          for (int i = 0; i < playlistSize && !isCancelled(); i++)
          {
            final AudioItem listItem = playlist.getItem(i);
            if (listItem == null) { continue; }

            final String fromUri = listItem.uri;
            if (audioCacheService.contains(fromUri))
            {
              final CacheItem cacheItem = audioCacheService.getItem(fromUri);
              if (cacheItem.cached)
              {
                if (connected && cachedFileExists(cacheItem.fileName))
                {
                  continue;
                }
                audioCacheService.setDownloaded(fromUri, false);
              }
              else
              {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                {
                  continue;
                }
                if (connected && cachedFileExists(cacheItem.fileName))
                {
                  audioCacheService.setDownloaded(fromUri, true);
                }
                else
                {
                  audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                }
              }
              statesChanged = true;
            }
          }
        }
      }
      else if (playlist != null)
      {
        final AudioCacheService service = audioCacheService;
      }

      return statesChanged;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(final Boolean changed)
    {
      // Runs on the main thread; the list is redrawn only when a state changed and the task was
      // not cancelled.
      if (!isCancelled() && changed && recyclerView != null)
      {
        // Refresh adapter
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
