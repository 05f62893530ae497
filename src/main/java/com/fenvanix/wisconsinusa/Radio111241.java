/*
 * Shows a radio playlist in a RecyclerView and controls playback by binding to AudioService and
 * sending it play, pause, stop, previous and next intents. The playlist is built straight from
 * resource arrays, or, when it is expandable, in the background by the playlist manager service.
 * That service's LOADED and EXPANDED broadcasts replace the activity's playlist and hand it to the
 * player service. Playback changes reach the controls through local broadcasts, a one-second
 * progress poll and a blink timer while paused, all wired up in onStart and removed in onStop.
 * Context menu actions set ringtones after permission checks, share track text, open a track info
 * dialog filled by background tasks, and queue, cancel or delete cached downloads.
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
 * Class that plays radio using AudioService
 */
public class Radio111241 extends AndromoActivity implements View.OnClickListener,
  AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

  private static boolean enabled = true;
  /**
   * Shared by every instance of this screen; isParentReachable asks it about the "material" key.
   */
  private static AndromoActivity.ParentReachability featureChecker = new AndromoActivity.ParentReachability();
  /**
   * Background colour taken from onToolbarSwatchReady and applied to the music controls bar.
   */
  private int toolbarSwatch;
  /**
   * Last text put in the track title view; kept so it survives instance-state saving and so the
   * Stopped handling can compare it with the no_track placeholder.
   */
  private String statusText;
  /**
   * Set when the binding connects and cleared in onDestroy; most code checks it for null because
   * the screen can act before the binding completes.
   */
  private AudioService playerService;
  /**
   * Non-null only while registered with the local broadcast manager: onStart registers it only
   * when null, and onStop unregisters it and nulls it again.
   */
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  /**
   * Set by cacheConnection; when it is null, cache actions fall back to sending intents to
   * AudioCacheService.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and dropped in onStop so a running sync doesn't outlive the visible screen.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Root of the track info dialog, inflated once in onCreateDialog and refilled in
   * onPrepareDialog; its scroll offset is saved with the instance state.
   */
  private View trackInfoView;
  int trackInfoScrollY;
  /**
   * Track info dialog contents. They are filled either by setTrackInfo (streams) or by the tag
   * callback (files), and written to and read from the saved instance state under matching keys.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Item whose info is being fetched while the progress dialog (id 3) is up; saved as a parcelable
   * so onPrepareDialog can start the fetch again after recreation.
   */
  AudioItem pendingItem;
  /**
   * Background fetch for the track info dialog; cancelled when the progress dialog is cancelled or
   * the activity is destroyed.
   */
  TrackInfoTask pendingTask;
  /**
   * Uri of the last stream whose statistics came back empty or null; isDifferentStatus compares
   * against it so that stream is not queried again.
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist comes from the playlist manager rather than only from resource arrays;
   * onRestart and onStop reload or save the playlist only when it is set.
   */
  private boolean playlistExpandable;
  /**
   * True on a fresh start not launched from a notification; whichever of refreshList or
   * onServiceConnected first sees both a playlist and a service consumes it and plays track 0 if
   * allowed.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;                    // UI for list of the playlist
  protected LinearLayoutManager layoutManager;            // manages layout of recycler view
  /**
   * The refresh menu item, or null when the menu doesn't exist yet or has no refresh entry.
   */
  private MenuItem refreshItem;
  /**
   * Records that the refresh spinner should run; onCreateOptionsMenu starts it once the menu item
   * exists.
   */
  private boolean refreshSpinning;
  /**
   * Whether the options menu keeps the refresh entry; set for expandable playlists and restored
   * from saved state.
   */
  private boolean needRefresh;
  /**
   * True while the track info dialog is meant to be open; cleared by its OK button or cancel, and
   * restored from saved state.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheServiceHandle cacheDialogHelper;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 until onCreate looks up the station; share text falls back to this station's name.
   */
  int stationId = -1;
  /**
   * Ringtone request waiting on a permission step: the request code (1 ringtone, 2 notification, 3
   * alarm) and the row index. Both go back to -1 when the request finishes or the user declines.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast so a new message replaces the visible one instead of queueing
   * behind it.
   */
  private Toast toast = null;
  private int primaryColor = -536870913;
  private int accentColor = -536870913;
  /**
   * serviceBound is set on connect; serviceBinding is set when bindService is called. onStart
   * binds only when both are false, and only onStop clears both, after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Gate the context menu entries and their handlers; as initialised, the ringtone, notification
   * and alarm entries are off and sharing is on.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  /**
   * Phase of the paused blink: true means the next tick shows the time, false means it hides it.
   */
  private boolean blinkOn = false;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted from task
   * callbacks touch dialogs on the main thread.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;
  private int autoPlayTrack = -1;                        // index of track to autoplay; -1=none

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder carries a reference to the service; get() can yield null, so the steps below
      // check playerService before use.
      playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      // Controls are refreshed first, so the UI reflects the service even when the playlist isn't
      // ready yet.
      refreshPlaybackUi();
      if (playerService != null && isPlayingThisPlaylist() && playerService.getPlaybackState() == AudioService.PlaybackState.Paused)
        startBlinking();
      // Reconciles playlists: when the service already holds a non-empty playlist that matches
      // ours, its instance is adopted so the current index and state come from the service. When
      // the service holds none, ours is handed over. A different non-empty playlist in the service
      // is left playing untouched.
      if (playlist != null && playerService != null) {
        Playlist serverPlaylist = playerService.getPlaylist();
        if (serverPlaylist != null && serverPlaylist.size() != 0) {
          if (playlist.matches(serverPlaylist)) {
            playlist = serverPlaylist;
            playerService.playerType = 3;
            playerService.setAutoPlay(false);
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(serverPlaylist);
          }
        }
        else {
          playerService.setPlaylist(playlist);
          playerService.playerType = 3;
          playerService.setAutoPlay(false);
        }
        // Autoplay never interrupts running playback: it is allowed only when the service is
        // stopped, or paused on a different playlist.
        boolean canAutoPlay = playerService.isStopped()
            || (playerService.isPaused() && !playlist.matches(playerService.getPlaylist()));
        // An explicit AutoPlayTrack from the launch intent wins over the generic pending autoplay.
        // Both flags are consumed even when playback wasn't allowed, so autoplay is tried at most
        // once per launch.
        if (autoPlayTrack >= 0) {
          if (canAutoPlay)
            playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending) {
          if (canAutoPlay)
            playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The cache service is asked to merge the general cache file first and then select this
      // screen's own cache file, in that order.
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      cacheService.mergeCacheFile("audio_cache.dat");
      cacheService.selectCache("Radio111241_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // The helper depends on the cache service, so it is dropped with the connection.
      cacheDialogHelper = null;
    }
  };

  /**
   * Makes the time indicator blink while playback is paused
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Each tick applies the current phase and then flips it, so the time view alternates shown
      // and hidden while the timer runs; stopBlinking makes it visible again.
      if (timeCurrentView != null) {
        if (blinkOn)
          timeCurrentView.setVisibility(View.VISIBLE);
        else
          timeCurrentView.setVisibility(View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Updates the progress indicators
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      // Re-posts itself every 1000 ms only while the service reports playing, so polling ends on
      // its own after pause or stop. A position of -1 means unknown and is shown as 0:00.
      if (playerService != null) {
        if (seekBar != null) {
          int position = playerService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (playerService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
          return;
        }
        // Without a seek bar only the time text is updated, and the next tick is posted on the
        // time view instead.
        int position = playerService.getCurrentPosition();
        if (position != -1)
          setTimeText(TimeFormatter.format(position));
        else
          setTimeText("0:00");
        if (playerService.isPlaying())
          timeCurrentView.postDelayed(progressUpdater, 1000L);
      }
    }
  };

  /**
   * Builds the share text for a track. With a title, the non-empty album, artist and year follow
   * in parentheses; for example title "Song", artist "Band" and year "1999" give "Song (Band,
   * 1999)". A shareable uri is appended after a space. Without a title, the uri alone is used. A
   * null item or an item with no title and no uri gives an empty string.
   */
  private String describeTrack(AudioItem item) {
    String trackTitle = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean bAlbum = album != null && album.length() > 0;
        boolean bArtist = artist != null && artist.length() > 0;
        boolean bYear = year != null && year.length() > 0;
        // Without any album, artist or year the bare title is used, with no empty parentheses.
        if (bAlbum || bArtist || bYear) {
          trackTitle = title + " (";
          if (bAlbum) {
            trackTitle += album;
            if (bArtist) {
              trackTitle += ", ";
              trackTitle += artist;
            }
            if (bYear) {
              trackTitle += ", ";
              trackTitle += year;
            }
          }
          else if (bArtist) {
            trackTitle += artist;
            if (bYear) {
              trackTitle += ", ";
              trackTitle += year;
            }
          }
          else if (bYear) {
            trackTitle += year;
          }
          trackTitle += ")";
        }
        else
          trackTitle = title;
        if (item.hasShareableUri()) {
          if (trackTitle.length() > 0)
            trackTitle += " ";
          trackTitle += item.uri;
        }
      }
      else {
        // With no title the uri stands in; the shareable-uri step above is not run, so the uri is
        // not added twice.
        String url = item.uri;
        if (url != null && url.length() > 0)
          trackTitle = item.uri;
      }
    }
    // The result is wrapped in the listening_to string, or empty when trackTitle stays empty.
    return trackTitle.length() > 0 ? getString(com.fenvanix.wisconsinusa.R.string.listening_to, trackTitle) : "";
  }

  /**
   * Requests storage permission if needed, then sets the track as ringtone, notification or alarm sound
   *
   * @param requestCode   The type of setting we received from onContextItemSelected()
   * @param trackIndex    The selected track index
   */
  private void startRingtoneSave(int requestCode, int trackIndex) {
    // Stored first so the permission callbacks and dialogs can finish the request later.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale should be shown, a confirm dialog explains it first; OK
      // requests the permission using the stored code, and Cancel or dismissal clears the pending
      // request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(com.fenvanix.wisconsinusa.R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Radio111241.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          });
        return;
      }
      // The request code is the ringtone kind (1, 2 or 3), so onRequestPermissionsResult can pick
      // the right ringtone type from it.
      ActivityCompat.requestPermissions(this,
        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
        requestCode);
      return;
    }
    // Permission is already granted, so the code maps straight to a RingtoneManager type; unknown
    // codes do nothing.
    switch (requestCode) {
      case 1:
        setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    // Cleared on every path that gets here, granted or not, so a stale request can't fire later.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager to load this screen's saved JSON playlist if it is no older than
   * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
   * PlaylistManagerReceiver expands from resources in the second case.
   */
  private void requestPlaylistLoad(long maxAgeMillis) {
    Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111241.PlaylistManager.action.LOAD", null, this, Radio111241_PlaylistManager.class);
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111241_playlist.json");
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Shows the track info dialog for the given item
   *
   * @param item  The item to describe
   * @param stats The listener statistics of a stream, or null
   */
  private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
    // The fetch is over, so the pending state is cleared before posting, and a later save won't
    // restart it.
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      // Posted so the dialog calls run on the main thread even when the fetch callback arrives
      // elsewhere; the progress dialog (3) is removed before the info dialog (2) is shown.
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          setTrackInfo(item, stats);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isDifferentStatus(item.uri);
        }
      });
    }
  }

  /**
   * Set the shuffle mode
   *
   * @param shuffleMode The new shuffle mode
   * @param msg         Optional message to display after setting, if not null
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {
    // The activity's playlist and the service's playlist can be different objects, so both are
    // updated.
    if (playlist != null)
      playlist.shuffleMode = shuffleMode;
    Playlist servicePlaylist;
    if (playerService != null)
      servicePlaylist = playerService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
      servicePlaylist.shuffleMode = shuffleMode;
    // Saved by enum name under PLAYLIST_MODE in the shared audio preferences, which
    // getPlaylistMode reads before anything else; commit writes synchronously.
    SharedPreferences settings = getAudioPreferences();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0)
      showToast(msg);
  }

  /**
   * Set the repeat mode
   *
   * @param repeatMode The new repeat mode
   * @param msg        Optional message to display after setting, if not null
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
    // The service takes the mode through its setter, and the local playlist field is set too so
    // the repeat indicator cycle in onClick reads the new value.
    if (playerService != null)
      playerService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;
    SharedPreferences settings = getAudioPreferences();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        // Persisted by name under REPEAT_MODE; the playlist receivers still reset repeat to OFF
        // whenever a playlist is loaded or expanded.
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0)
      showToast(msg);
  }

  /**
   * Fills the track info fields from the item and the stream's listener statistics
   */
  private void setTrackInfo(AudioItem item, ListenerStats stats) {
    String shoutcast;
    // ListenerStats.empty() is compared by identity and means "no statistics".
    if (stats != null && stats != ListenerStats.empty()) {
      // With statistics, the stream's current song follows the item title after two line breaks;
      // for example "Station" and song "Band - Tune" give "Station", a blank line, then "Band -
      // Tune". Without a song title only the item title is used.
      String br = System.getProperty("line.separator");
      trackTitle = stats.getSongTitle().length() > 0 ? item.title + br + br + stats.getSongTitle() : item.title;
      StringBuilder sb = new StringBuilder();
      // Five lines follow: online or offline (any non-zero streamStatus counts as online), current
      // and unique listeners, peak, maximum and bitrate.
      sb.append(getString(stats.streamStatus != 0 ? com.fenvanix.wisconsinusa.R.string.metadata_status_online : com.fenvanix.wisconsinusa.R.string.metadata_status_offline));
      sb.append(br);
      sb.append(getString(com.fenvanix.wisconsinusa.R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners));
      sb.append(br);
      sb.append(getString(com.fenvanix.wisconsinusa.R.string.metadata_peak_listeners, stats.peakListeners));
      sb.append(br);
      sb.append(getString(com.fenvanix.wisconsinusa.R.string.metadata_max_listeners, stats.maxListeners));
      sb.append(br);
      sb.append(getString(com.fenvanix.wisconsinusa.R.string.metadata_bitrate, stats.bitrate));
      shoutcast = sb.toString();
    }
    else {
      trackTitle = item.title;
      shoutcast = "";
    }
    // Streams carry no tag data, so artist, album and year are blanked and their dialog sections
    // are hidden.
    trackShoutcast = shoutcast;
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
  }

  /**
   * Show a dialog asking the user a question
   *
   * @param message            The message to show
   * @param listener           The listener for the positive and negative buttons
   * @param cancelListener     The listener for cancel actions
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    // The same listener serves both buttons, so callers switch on which button was pressed; back
    // or an outside touch goes to the cancel listener instead.
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  private void updatePlayPauseButtons(boolean visible) {
    // Exactly one of play and pause is shown: pause only when playback is wanted and the service
    // is on this playlist, play otherwise.
    boolean isPlaying = visible && isPlayingThisPlaylist();
    // The buttons are looked up lazily because the cached fields can still be null at this point.
    if (playButton == null)
      playButton = (ImageButton) findViewById(com.fenvanix.wisconsinusa.R.id.play);
    if (playButton != null)
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(com.fenvanix.wisconsinusa.R.id.pause);
    if (pauseButton != null)
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
  }

  /** Returns whether the cached file at the given path exists */
  private boolean isCachedFilePresent(String path) {
    // Requires the cache service; the cache file name is turned into a path by
    // cacheService.getPath before checking that the file exists.
    return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
  }

  /** Returns whether we had an attempt at getting the metadata for this url and failed */
  private boolean isDifferentStatus(String theUri) {
    // True when the uri is non-null and is not the last stream that returned no statistics;
    // onPrepareDialog fetches statistics again only in that case.
    return theUri != null && !theUri.equals(lastBadHtml);
  }

  /**
   * From Android M, writing system settings needs the user to allow it on a system screen. OK
   * opens that screen for this package with request code 50, and onActivityResult picks the stored
   * request back up.
   */
  private void startSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(com.fenvanix.wisconsinusa.R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.fenvanix.wisconsinusa"));
              startActivityForResult(intent, 50);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      });
  }

  /**
   * Hands the given playlist to the player service, keeping the service's current track
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Nothing happens without both a service and a new playlist. When the service has no playlist,
    // the new one is handed over directly.
    if (playerService != null && newPlaylist != null) {
      Playlist servicePlaylist = playerService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        // Index carry-over runs only when the service holds a playlist other than ours that
        // matches the new one; a service playing an unrelated playlist is left alone.
        if (!servicePlaylist.equals((Object) playlist)) {
          if (!servicePlaylist.matches(newPlaylist))
            return;
          // The service's own index is kept while it still points at the service's current item.
          // Otherwise the item is searched in the new playlist, first as an item and then by uri.
          // For example, a current item that has moved to row 6 in the new list makes row 6
          // current.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), playerService.getCurrentItem())) {
            AudioItem currentItem = playerService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            else
              index = -1;
          }
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The new playlist takes the service's playback state, so row indicators match what is
        // actually playing.
        newPlaylist.playbackState = playerService.getPlaybackState();
      }
      playerService.setPlaylist(newPlaylist);
      playerService.playerType = 3;
    }
  }

  private void showToast(String msg) {
    // Null or empty messages show nothing.
    if (msg != null && msg.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  private void applyToolbarColors(int primaryColor) {
    // -1 means no colour was supplied, so the primary colour comes from the toolbar theme; if the
    // theme attribute isn't set, the previous primaryColor field stays.
    if (primaryColor == -1) {
      // if no primary, get it from the theme
      int toolbarTheme = ThemeUtils.resolveThemeAttr(this, com.fenvanix.wisconsinusa.R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
        this.primaryColor = primaryColor;
      }
    }
    else
      this.primaryColor = primaryColor;
    // figure out the accent from the overall primary
    this.accentColor = this.primaryColor;
    int toolbarTheme = ThemeUtils.resolveThemeAttr(this, com.fenvanix.wisconsinusa.R.attr.toolbar_theme);
    if (toolbarTheme != 0)
      this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), this.primaryColor);
    // The play, pause and stop icons are tinted with SRC_IN, and the title and time texts are
    // recoloured with the primary colour.
    ImageView play = (ImageView) findViewById(com.fenvanix.wisconsinusa.R.id.play);
    if (play != null)
      play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView pause = (ImageView) findViewById(com.fenvanix.wisconsinusa.R.id.pause);
    if (pause != null)
      pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    TextView trackTitle = (TextView) findViewById(com.fenvanix.wisconsinusa.R.id.track_title);
    if (trackTitle != null)
      trackTitle.setTextColor(this.primaryColor);
    TextView timeCurrent = (TextView) findViewById(com.fenvanix.wisconsinusa.R.id.time_current);
    if (timeCurrent != null)
      timeCurrent.setTextColor(this.primaryColor);
    ImageView stop = (ImageView) findViewById(com.fenvanix.wisconsinusa.R.id.stop);
    if (stop != null)
      stop.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
  }

  private void setRingtoneFromItem(int position, int ringtoneType) {
    // Checks run in order and each failure shows a long toast and stops: external storage mounted,
    // a playlist, a valid row, not a live stream, and telephony present for the ringtone type.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem selectedAudio;
        if (playlist.isValidIndex(position))
          selectedAudio = playlist.getItem(position);
        else
          selectedAudio = null;
        if (selectedAudio != null) {
          if (selectedAudio.type.isLiveStream()) {
            Toast.makeText(this, getString(com.fenvanix.wisconsinusa.R.string.unable_to_set_live_stream,
              getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, com.fenvanix.wisconsinusa.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The actual work happens in SetRingtoneService, which gets the item, the playlist
          // folder and the ringtone type; its outcome comes back as a local broadcast to
          // SetRingtoneReceiver.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", selectedAudio);
          intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, com.fenvanix.wisconsinusa.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, com.fenvanix.wisconsinusa.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(com.fenvanix.wisconsinusa.R.string.unable_to_set_no_external_storage,
      getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  /**
   * Updates the time indicator with the given text
   *
   * @param text The text to display
   */
  private void setTimeText(String text) {
    // Looked up lazily, since broadcasts and the progress poll can call this before the field is
    // set.
    if (timeCurrentView == null)
      timeCurrentView = (TextView) findViewById(com.fenvanix.wisconsinusa.R.id.time_current);
    if (timeCurrentView != null)
      timeCurrentView.setText(text);
  }

  /**
   * Starts playback of the audio at the given index
   *
   * @param trackIndex The index of the track to play
   */
  private void playTrack(int trackIndex) {
    // The current index is set before the playlist is handed to the service, so the service starts
    // on that row.
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    // The adapter lookup also checks the index: a row the adapter can't return, or a missing
    // service, leaves playback untouched.
    if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && playerService != null) {
      playerService.setPlaylist(playlist);
      playerService.playerType = 3;
      playerService.setAutoPlay(false);
      // Started as well as bound, so playback keeps running after onStop unbinds.
      Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
      intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Clearing the cached view makes refreshPlaybackUi write the new now-playing text, since it
      // sets the title only when this field is null.
      trackTitleView = null;
      // When not yet bound, binding is started, and onServiceConnected refreshes the UI once the
      // service arrives.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  /**
   * Updates the title with the given text
   *
   * @param text The text to display
   */
  private void setTitleText(String text) {
    // Kept even when the view is missing, so saved state and the Stopped check still see the
    // latest text.
    statusText = text;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(com.fenvanix.wisconsinusa.R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(text);
  }

  /**
   * Get the display name for a ringtone type
   *
   * @param type A ringtone type, e.g. RingtoneManager.TYPE_RINGTONE
   * @return The name associated with the type
   */
  private String getRingtoneTypeName(int type) {
    int resId;
    // Only the three RingtoneManager types have names; any other value throws
    // IllegalArgumentException.
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = com.fenvanix.wisconsinusa.R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = com.fenvanix.wisconsinusa.R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = com.fenvanix.wisconsinusa.R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  private void requestPlaylistExpand() {
    // The playlist manager receives a descriptor (path, source, shuffle mode from preferences,
    // repeat OFF and owner class) through its static setCurrentPlaylist before the EXPAND intent.
    // The intent carries the resource array ids to build tracks from and asks the manager to save
    // after expanding.
    Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111241.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio111241_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio111241/radio_playlist_482859_504518_111241";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio111241_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", com.fenvanix.wisconsinusa.R.array.Radio111241_track_files);
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", com.fenvanix.wisconsinusa.R.array.Radio111241_track_titles);
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.fenvanix.wisconsinusa.R.array.Radio111241_track_descriptions);
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.fenvanix.wisconsinusa.R.array.Radio111241_track_types);
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111241_playlist.json");
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Starts the refresh spinner; the PLAYLIST_EXPANDED or expanding-error broadcast stops it.
    updateRefreshMenu();
  }

  private void refreshList() {
    if (recyclerView == null)
      return;
    // The adapter is created once; later calls only swap its playlist.
    if (recyclerView.getAdapter() == null)
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, com.fenvanix.wisconsinusa.R.layout.audio_list_row_radio111241));
    else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    // Restores the scroll position that savePlaylistPosition stored under listIndex in this
    // activity's own preferences, defaulting to the top.
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null) {
      int index = settings.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(index);
    }
    // Same autoplay rules as onServiceConnected: the launch track wins, playback only starts when
    // the service is stopped or paused on another playlist, and the request is consumed either
    // way.
    if (playlist != null && playerService != null) {
      if (autoPlayTrack >= 0) {
        boolean matches = playlist.matches(playerService.getPlaylist());
        if (playerService.isStopped() || (playerService.isPaused() && !matches))
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      }
      else {
        if (!autoPlayPending)
          return;
        boolean matches = playlist.matches(playerService.getPlaylist());
        if (playerService.isStopped() || (playerService.isPaused() && !matches))
          playTrack(0);
      }
      autoPlayPending = false;
    }
  }

  private SharedPreferences getAudioPreferences() {
    // A fixed preferences file name, unlike getPreferences, which gives each activity its own
    // file.
    return getSharedPreferences("com.fenvanix.wisconsinusa.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Gets the current shuffle mode of the playlist
   *
   * @return The shuffle mode of the playlist, or Sequential if none is set
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    SharedPreferences settings = getAudioPreferences();
    // A saved PLAYLIST_MODE wins. Otherwise the mode comes from the local playlist, then the
    // service, and finally SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name
    // that is not an enum constant.
    String savedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
    Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (shuffleMode == null) {
      if (playlist != null)
        return playlist.shuffleMode;
      if (playerService != null)
        return playerService.getShuffleMode();
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  private void savePlaylistPosition() {
    if (layoutManager != null) {
      // The first fully visible row is saved; NO_POSITION (for example an empty list) is stored as
      // 0, which refreshList scrolls back to.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION)
        index = 0;
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          // The playback state name and current index are saved with it, but only when a playlist
          // exists.
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isPlayingThisPlaylist() {
    // Uses matches rather than identity, because the service may hold an equivalent playlist
    // instance. Most UI updates are gated on this, so another screen's playback doesn't change
    // these controls.
    return playerService != null && playlist != null && playlist.matches(playerService.getPlaylist());
  }

  private void stopBlinking() {
    // Visibility is restored so the time isn't left hidden mid-blink.
    if (blinkTimer != null && timeCurrentView != null) {
      blinkTimer.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private boolean canWriteSettings() {
    // Before Android M the WRITE_SETTINGS permission is granted at install time, so no runtime
    // check is needed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  /**
   * Determines whether telephony features are available
   *
   * @return true if telephony features are available
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE (a device
    // without a phone radio) blocks ringtones.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Starts the refresh indicator, or remembers to start it once the menu exists
   */
  private void updateRefreshMenu() {
    boolean startLater;
    // With a menu item, its action view is expanded now. Without one, refreshSpinning is set so
    // onCreateOptionsMenu starts it later.
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      startLater = false;
    }
    else
      startLater = true;
    refreshSpinning = startLater;
  }

  private void resetProgress() {
    // Looked up lazily because onStop clears the seekBar field.
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(com.fenvanix.wisconsinusa.R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setTimeText("0:00");
  }

  /**
   * Stops the refresh indicator
   */
  private void stopRefreshSpinner() {
    // Safe to call before the menu exists; the flag is cleared either way, so the spinner is not
    // started later.
    if (refreshItem != null)
      MenuItemCompat.collapseActionView(refreshItem);
    refreshSpinning = false;
  }

  /**
   * Refresh the playback UI with the current status of playback
   */
  private void refreshPlaybackUi() {
    // Does nothing unless the service is on this playlist, so another screen's playback leaves
    // these controls alone.
    if (playerService != null && isPlayingThisPlaylist()) {
      if (playerService.hasCurrentTrack()) {
        if (trackTitleView == null)
          setTitleText(playerService.getNowPlayingText()); // will call findViewById()
        int position = playerService.getCurrentPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        // Starts the one-second poll, which keeps rescheduling itself while playing.
        if (playerService.isPlaying() && timeCurrentView != null)
          timeCurrentView.postDelayed(progressUpdater, 1000L);
      }
      else
        setTimeText("0:00");
      updatePlayPauseButtons(playerService.isPlaying());
    }
  }

  /**
   * Saves the playlist using PlaylistManager
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111241.PlaylistManager.action.SAVE", null, this, Radio111241_PlaylistManager.class);
    intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111241_playlist.json");
    // The playlist manager reads the playlist through its static current-playlist slot, so it is
    // set before the SAVE intent is sent.
    Radio111241_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking() {
    if (blinkTimer != null)
      blinkTimer.start();
  }

  /**
   * Handle clicks on row items
   * <p>
   * This opens and plays the URI of the given audio item.
   *
   * @param position The adapter's position of the item clicked
   */
  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0)
      return;
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Each entry's item id is the row position and its group id is the action;
    // onContextItemSelected reads both back. Rows outside the playlist get no menu.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, com.fenvanix.wisconsinusa.R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(com.fenvanix.wisconsinusa.R.string.audio_context_menu_title);
      // Ringtone needs both the flag and a phone radio; notification, alarm and share need only
      // their flags.
      if (ringtoneEnabled && hasTelephony())
        menu.add(1, position, 0, com.fenvanix.wisconsinusa.R.string.audio_context_menu_ringtone);
      if (notificationEnabled)
        menu.add(2, position, 0, com.fenvanix.wisconsinusa.R.string.audio_context_menu_notification_sound);
      if (alarmEnabled)
        menu.add(3, position, 0, com.fenvanix.wisconsinusa.R.string.audio_context_menu_alarm_sound);
      if (shareEnabled)
        menu.add(4, position, 0, com.fenvanix.wisconsinusa.R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(com.fenvanix.wisconsinusa.R.string.Radio111241_activity_title);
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
    return getResources().getStringArray(com.fenvanix.wisconsinusa.R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Answered by the shared reachability checker for the "material" key.
    return featureChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // returning from the system's write settings screen
    if (requestCode == 50) {
      // If the user allowed settings writes, the stored ringtone request resumes and may still ask
      // for storage permission; otherwise it is dropped.
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1)
          startRingtoneSave(pendingRequestCode, pendingTrackIndex);
      }
      else {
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
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      // Play hands this playlist to the service and starts at its current index, or 0 when there
      // is no playlist.
      if (id == com.fenvanix.wisconsinusa.R.id.play) {
        if (playerService != null) {
          playerService.setPlaylist(playlist);
          playerService.playerType = 3;
          Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
          intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == com.fenvanix.wisconsinusa.R.id.pause) {
        if (playerService != null) {
          Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
          startService(intent);
        }
      }
      else if (id == com.fenvanix.wisconsinusa.R.id.stop) {
        if (playerService != null) {
          Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
          startService(intent);
        }
      }
      else if (id == com.fenvanix.wisconsinusa.R.id.prev) {
        // When the service is on this playlist, the service moves. Otherwise only the local
        // current index moves, and the list redraws to show the new current row.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, com.fenvanix.wisconsinusa.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == com.fenvanix.wisconsinusa.R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, com.fenvanix.wisconsinusa.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == com.fenvanix.wisconsinusa.R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored or effective mode,
        // and a toast confirms the new state.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.fenvanix.wisconsinusa.R.string.audio_shuffle_is_on));
        else
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.fenvanix.wisconsinusa.R.string.audio_shuffle_is_off));
      }
      else if (id == com.fenvanix.wisconsinusa.R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist or mode
        // counts as OFF.
        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.fenvanix.wisconsinusa.R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.fenvanix.wisconsinusa.R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(com.fenvanix.wisconsinusa.R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Handle context menu clicks
   *
   * @param item The menu item selected
   * @return true if we handle the command
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the row position set in onCreateItemContextMenu; -1 marks items that don't
    // belong to the row menu.
    int position = item.getItemId();
    if (position == -1)
      return super.onContextItemSelected(item);
    int groupId = item.getGroupId();
    boolean logEvent = false;        // for analytics
    switch (groupId) {
      case 1:
        // Each ringtone kind checks settings-write access first and then goes on to the storage
        // permission step in startRingtoneSave.
        if (ringtoneEnabled) {
          if (canWriteSettings())
            startRingtoneSave(1, position);
          else
            startSettingsPermission(1, position);
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings())
            startRingtoneSave(2, position);
          else
            startSettingsPermission(2, position);
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings())
            startRingtoneSave(3, position);
          else
            startSettingsPermission(3, position);
        }
        break;
      case 4:
        if (shareEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
              // Falls back to "listening to" plus the station name when the track yields no text.
              String trackTitle = describeTrack(trackItem);
              if (trackTitle.length() == 0)
                trackTitle = getString(com.fenvanix.wisconsinusa.R.string.listening_to, StationUtils.getStationName(this, stationId));
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
            }
            else
              Toast.makeText(this, com.fenvanix.wisconsinusa.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
          else
            Toast.makeText(this, com.fenvanix.wisconsinusa.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          if (intent != null)
            startActivity(intent);
        }
        break;
      case 6:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            // The fetch itself starts in onPrepareDialog for dialog 3, which reads pendingItem.
            pendingItem = audioItem;
            showDialog(3);
          }
        }
        break;
      case 11:
        if (playlist != null) {
          AudioItem cacheItem = playlist.getItem(position);
          // Download-then-play applies only to downloadable items that are not live streams.
          if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
            // Each PendingIntent gets its own request code so it is not matched and reused with an
            // earlier one for the same service and action.
            int playRequestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = cacheItem.title;
            Intent playIntent = new Intent("com.fenvanix.wisconsinusa.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null)
              playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID", currentPlaylist.id);
            playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111241_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty())
              playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TITLE", title);
            // The play intent also carries a PendingIntent that reloads this screen's saved
            // playlist, along with the playlist id and the manager's action prefix.
            Intent loadIntent = Radio111241_PlaylistManager.createLoadIntent(this, "Radio111241_playlist.json");
            playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent action = PendingIntent.getService(this, playRequestCode, playIntent, 0);
            // Without a PendingIntent nothing is queued, and the user is told the audio service
            // couldn't be started.
            if (action == null) {
              Toast.makeText(this, com.fenvanix.wisconsinusa.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // A connected cache service is called directly; otherwise a DOWNLOAD intent asks it to
            // fire the play PendingIntent once the download is done.
            if (cacheService != null)
              cacheService.download(cacheItem.uri, false, true, action);
            else {
              // tell the downloader to start playing immediately after downloading
              Intent intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", cacheItem.uri);
              intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
              intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", action);
              startService(intent);
            }
            logEvent = true;
          }
        }
        break;
      case 12:
        if (playlist != null) {
          AudioItem cacheItem = playlist.getItem(position);
          if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
            // Download only, with no autoplay, using the same direct-call or intent fallback as
            // above.
            if (cacheService != null)
              cacheService.download(cacheItem.uri);
            else {
              Intent intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", cacheItem.uri);
              intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case 13:
        // Cancelling needs the connected cache service; without it nothing happens.
        if (playlist != null && cacheService != null) {
          AudioItem cacheItem = playlist.getItem(position);
          if (cacheItem != null)
            cacheService.cancelDownload(cacheItem.uri);
        }
        break;
      case 14:
      case 15:
        playTrack(position);
        logEvent = true;
        break;
      case 16:  // pause
        // Pause and stop act only when the row is the current track of the playlist the service is
        // playing.
        if (playerService != null && playlist != null
          && playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          playerService.playerType = 3;
          playerService.setAutoPlay(false);
          Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
          startService(intent);
        }
        break;
      case 17:  // stop
        if (playerService != null && playlist != null
          && playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          playerService.playerType = 3;
          playerService.setAutoPlay(false);
          Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
          startService(intent);
        }
        break;
      case 18:  // skip
        if (playerService != null && playlist != null) {
          boolean needsRefresh = false;
          // For the current track of the playing playlist, playback stops first. In both cases the
          // cache length for the row's uri is set to 0 when a cache service exists, and the list
          // redraws.
          if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            playerService.playerType = 3;
            playerService.setAutoPlay(false);
            playerService.stopPlayback();
            if (cacheService != null)
              cacheService.setLength(playlist.getUri(position), 0);
            needsRefresh = true;
          }
          else if (cacheService != null) {
            cacheService.setLength(playlist.getUri(position), 0);
            needsRefresh = true;
          }
          if (needsRefresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      case 19:
        if (playlist != null) {
          AudioItem cacheItem = playlist.getItem(position);
          if (cacheItem != null) {
            // Deleting uses the connected cache service, or a DELETE intent when it isn't
            // connected.
            if (cacheService != null)
              cacheService.deleteDownload(cacheItem.uri);
            else {
              Intent intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", cacheItem.uri);
              startService(intent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    if (logEvent) {
      getEventName();
      getActivityTitleForAnalytics();
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(com.fenvanix.wisconsinusa.R.string.Radio111241_activity_title);
    ViewStub stub = (ViewStub) findViewById(com.fenvanix.wisconsinusa.R.id.music_controls);
    if (stub != null) {
      // With NO_ID the inflated root keeps the id from its own layout instead of taking the stub's
      // id.
      stub.setLayoutResource(com.fenvanix.wisconsinusa.R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }
    // The buttons exist only after the stub is inflated, which is why they are wired up here.
    if (playButton == null)
      playButton = (ImageButton) findViewById(com.fenvanix.wisconsinusa.R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(com.fenvanix.wisconsinusa.R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    if (stopButton == null)
      stopButton = (ImageButton) findViewById(com.fenvanix.wisconsinusa.R.id.stop);
    if (stopButton != null)
      stopButton.setOnClickListener(this);

    // Assumed present in audio_main; the list code below uses it without a null check.
    recyclerView = (RecyclerView) findViewById(com.fenvanix.wisconsinusa.R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (stationId == -1)
      stationId = StationUtils.getStationId(this);

    boolean restoreTrackInfo = false;
    // Restores what onSaveInstanceState wrote, under the same keys; a saved pendingItem means a
    // track info fetch was running and must be redone.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      restoreTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
        restoreTrackInfo = true;
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTitleText(statusText);
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    boolean fromNotification = false;       // if true, playlist is already ready, so don't do this
    if (intent != null) {
      // The launch track is read only on a fresh start, so recreating the screen (for example
      // after rotation) doesn't replay it.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = savedInstanceState == null && !fromNotification;

    // When the manager is not already loading: an expandable playlist is loaded from saved JSON no
    // older than 24 hours (24 × 60 × 60 × 1000 = 86,400,000 ms), or 0 when the track info dialog
    // is being restored. Otherwise the playlist is built synchronously from the resource arrays
    // and shown.
    if (!Radio111241_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, com.fenvanix.wisconsinusa.R.array.Radio111241_track_types, com.fenvanix.wisconsinusa.R.array.Radio111241_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        long maxAgeMillis = 24L /*hours*/ * 60L /*minutes*/ * 60L /*seconds*/ * 1000L /*msec*/;
        if (showingTrackInfo || restoreTrackInfo)
          maxAgeMillis = 0L;
        requestPlaylistLoad(maxAgeMillis);
      }
      else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio111241/radio_playlist_482859_504518_111241";
        Playlist.PlaylistExpander arrayExpander = expander.withResources(this, com.fenvanix.wisconsinusa.R.array.Radio111241_track_files, com.fenvanix.wisconsinusa.R.array.Radio111241_track_titles, com.fenvanix.wisconsinusa.R.array.Radio111241_track_descriptions, com.fenvanix.wisconsinusa.R.array.Radio111241_track_types);
        arrayExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        arrayExpander.shuffleMode = getPlaylistMode();
        arrayExpander.repeatMode = Playlist.RepeatMode.OFF;
        arrayExpander.ownerClassName = getClass().getName();
        playlist = arrayExpander.build();
        refreshList();
      }
    }
    else {
      // A load already in progress will report through the playlist broadcasts. Expandability is
      // recomputed only on a fresh start because restored state already holds it, and the spinner
      // resumes if the manager is expanding.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, com.fenvanix.wisconsinusa.R.array.Radio111241_track_types, com.fenvanix.wisconsinusa.R.array.Radio111241_track_files);
        needRefresh = playlistExpandable;
      }
      if (Radio111241_PlaylistManager.isExpanding(this))
        updateRefreshMenu();
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadAd(this, (LinearLayout) findViewById(com.fenvanix.wisconsinusa.R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      rotation = display.getRotation();
    // -1 tells applyToolbarColors to take the primary colour from the toolbar theme.
    applyToolbarColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Managed dialogs: 2 is the track info dialog and 3 is the progress dialog shown while its
    // data is fetched. Each is created once here and refreshed in onPrepareDialog every time it is
    // shown.
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(com.fenvanix.wisconsinusa.R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
          .setTitle(com.fenvanix.wisconsinusa.R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
      case 3:
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(com.fenvanix.wisconsinusa.R.string.getting_track_info));
        dialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the fetch and clears the pending item;
        // removeDialog forces a fresh dialog next time.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface di) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        return dialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(com.fenvanix.wisconsinusa.R.menu.radio_list_options_menu, menu);
    // When sharing is visible the share item is always shown as an action; otherwise it is
    // removed.
    if (shareMenuVisible) {
      MenuItem item = menu.findItem(com.fenvanix.wisconsinusa.R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(com.fenvanix.wisconsinusa.R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(com.fenvanix.wisconsinusa.R.id.share);
    // The refresh item is kept only when needRefresh is set; a spinner requested before the menu
    // existed is started now.
    if (needRefresh) {
      refreshItem = menu.findItem(com.fenvanix.wisconsinusa.R.id.refresh);
      if (refreshSpinning)
        updateRefreshMenu();
    }
    else {
      refreshItem = null;
      menu.removeItem(com.fenvanix.wisconsinusa.R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(com.fenvanix.wisconsinusa.R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // The fetch is cancelled and references are dropped; playerService is cleared so later
    // callbacks don't reach a destroyed screen's service.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    playerService = null;
    super.onDestroy();
  }

  /**
   * Handle menu item clicks
   *
   * @param item The item clicked
   * @return true if item was handled
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case com.fenvanix.wisconsinusa.R.id.goto_current_track:
        Toast.makeText(this, com.fenvanix.wisconsinusa.R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case com.fenvanix.wisconsinusa.R.id.refresh:
        // The scroll position is saved before expanding, so refreshList can restore it when the
        // expanded playlist arrives.
        savePlaylistPosition();
        requestPlaylistExpand();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case com.fenvanix.wisconsinusa.R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case com.fenvanix.wisconsinusa.R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case com.fenvanix.wisconsinusa.R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case com.fenvanix.wisconsinusa.R.id.share:
        String trackTitle = "";
        // Share text prefers the service's now-playing text (ignoring the no_track placeholder)
        // plus a shareable uri, then the playlist's current item, and finally the station name.
        if (playerService != null && playerService.hasCurrentTrack()) {
          String title = playerService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(com.fenvanix.wisconsinusa.R.string.no_track)))
            trackTitle = getString(com.fenvanix.wisconsinusa.R.string.listening_to, title);
          AudioItem currentItem = playerService.getCurrentItem();
          if (currentItem != null && currentItem.hasShareableUri()) {
            if (trackTitle.length() > 0)
              trackTitle += " ";
            trackTitle += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
          trackTitle = describeTrack(playlist.getCurrentItem());
        if (trackTitle.length() == 0)
          trackTitle = getString(com.fenvanix.wisconsinusa.R.string.listening_to, StationUtils.getStationName(this, stationId));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
        startActivity(shareIntent);
        handled = true;
        break;
      case com.fenvanix.wisconsinusa.R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case com.fenvanix.wisconsinusa.R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case com.fenvanix.wisconsinusa.R.id.stop:
        // Stop sends the service's stop action when a service is bound; the item counts as handled
        // either way.
        if (playerService != null) {
          Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    // Unhandled items, including the shuffle entries after their mode is set, go on to the base
    // class.
    if (!handled) {
      if (super.onOptionsItemSelected(item))
        return true;
      return false;
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the list position and playback state on every pause, so refreshList can scroll back.
    savePlaylistPosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Each optional section (artist, album, year, stream statistics, description) shows its
      // heading, divider and text only when that text is non-empty, and is hidden otherwise.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.title_text);
        if (titleText != null)
          titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
            : getString(com.fenvanix.wisconsinusa.R.string.track_has_no_title));
        View artistHeading = trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0) {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(trackArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.album_heading);
        View albumLine = trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0) {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.year_heading);
        View yearLine = trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.year_text);
        if (trackYear != null && trackYear.length() > 0) {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0) {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(trackShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0) {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(trackDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.scrollview);
            if (scrollView != null) {
              // Posted so the saved scroll offset is applied after the dialog has been laid out.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
        return;
      }
    }
    else if (id == 3) {
      // The progress dialog starts its own fetch from pendingItem, so the fetch is redone after
      // recreation; without an item the dialog is removed again.
      final AudioItem item = pendingItem;
      if (item != null) {
        // A live stream gets listener statistics unless its uri is the last one that returned
        // none; in that case the dialog opens at once with empty statistics.
        if (item.type.isLiveStream()) {
          if (isDifferentStatus(item.uri)) {
            pendingItem = item;
            MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {
              @Override
              public void onResult(ListenerStats stats) {
                // remember streams that gave no statistics so we don't ask again
                if (stats == null || stats == ListenerStats.empty())
                  lastBadHtml = item.uri;
                showTrackInfo(item, stats);
              }
            });
            pendingTask = task;
            task.execute(new String[]{item.uri});
            return;
          }
          showTrackInfo(item, ListenerStats.empty());
          return;
        }
        pendingItem = item;
        // Shared by the asset and url tasks. It clears the pending state, removes the progress
        // dialog and fills the fields from the tags, falling back to the item's title when no tag
        // title is found.
        TrackInfoCallback callback = new TrackInfoCallback() {
          @Override
          public void onTrackInfo(TrackInfo info) {
            pendingTask = null;
            pendingItem = null;
            removeDialog(3);
            // Without tags (null info) the item's own title and description are shown.
            trackTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
            trackAlbum = info != null ? info.album : null;
            trackArtist = info != null ? info.artist : null;
            trackYear = info != null ? info.year : null;
            trackShoutcast = "";
            trackDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
          }
        };
        // Bundled assets are opened from the playlist folder when it is non-empty, for example
        // folder "a" and uri "b.mp3" give "a/b.mp3".
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(callback);
          pendingTask = assetTask;
          try {
            String url = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          }
          catch (IOException e) {
            e.printStackTrace();
            pendingTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(3);
                }
              });
            }
            return;
          }
        }
        // Anything that is not a live stream or an asset is read from its uri.
        StreamInfoTask urlTask = new StreamInfoTask(callback);
        pendingTask = urlTask;
        urlTask.execute(new String[]{item.uri});
        return;
      }
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request codes are the ringtone kinds sent by startRingtoneSave; an empty result array
    // (an interrupted request) counts as denied.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Cleared whatever the result, so a later result for another code can't reuse the row.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // For expandable playlists the manager's status decides: EXPANDED triggers a new expand, and
    // SAVED reloads the saved file with a 24-hour (86,400,000 ms) maximum age.
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Radio111241_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        requestPlaylistExpand();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        requestPlaylistLoad(86400000L);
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
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The pending item is written only when a fetch is running; onCreate treats its presence as a
    // request to redo the fetch.
    if (pendingItem != null)
      outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog when it is showing; otherwise the last stored
    // value is kept in the field.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Binds with the START action only when neither bound nor binding; playerConnection then
    // reconciles playlists and autoplay.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.fenvanix.wisconsinusa.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // All three receivers use the in-process LocalBroadcastManager and are created only when null,
    // so repeated onStart calls don't register twice.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED");
      filter.addAction("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED");
      filter.addAction("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED");
      filter.addAction("com.fenvanix.wisconsinusa.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        broadcastManager.registerReceiver(audioReceiver, filter);
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.Radio111241.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.fenvanix.wisconsinusa.Radio111241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.fenvanix.wisconsinusa.Radio111241.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.fenvanix.wisconsinusa.Radio111241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.fenvanix.wisconsinusa.Radio111241.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }
    // Brings the controls up to date in case the service is already bound.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // save playlist in case tracks are missing cache info
    if (playlistExpandable && !Radio111241_PlaylistManager.isSaving(this))
      savePlaylist();
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // The service is unbound if bound or still binding. Started playback keeps running after this.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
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
    // if we don't null these, they leak the activity
    trackTitleView = null;
    seekBar = null;
    // Stopping the spinner and the blink here keeps neither running while the screen is stopped.
    stopRefreshSpinner();
    stopBlinking();
  }

  @Override
  protected void onToolbarSwatchReady(int bgColor, int fallbackColor) {
    // -1 means no swatch colour; the controls background stays as it is, and the fallback colour
    // still goes to applyToolbarColors, where -1 means resolve from the theme.
    if (bgColor != -1) {
      toolbarSwatch = bgColor;
      LinearLayout layout = (LinearLayout) findViewById(com.fenvanix.wisconsinusa.R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(toolbarSwatch);
    }
    applyToolbarColors(fallbackColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(com.fenvanix.wisconsinusa.R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.fenvanix.wisconsinusa.SetRingtoneService.ERROR".equals(action);
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean updateService = false;
      // Whether the service should take the new playlist is decided before the field is replaced:
      // the service must hold no playlist or one matching the old one.
      if ("com.fenvanix.wisconsinusa.Radio111241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if (playerService != null
          && (playerService.getPlaylist() == null || playerService.getPlaylist().matches(playlist)))
          updateService = true;
        // A loaded playlist always starts with repeat OFF and the stored shuffle mode.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loaded = Radio111241_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Order matters: the service's current track is carried over first, then the list is
          // shown, then the playlist is saved back through the manager.
          syncServicePlaylist(playlist);
          refreshList();
          savePlaylist();
          if (updateService) {
            playerService.setPlaylist(playlist);
            playerService.playerType = 3;
          }
          refreshPlaybackUi();
          if (playerService != null && isPlayingThisPlaylist()
            && playerService.getPlaybackState() == AudioService.PlaybackState.Paused)
            startBlinking();
        }
        return;
      }
      // No usable saved playlist, so it is rebuilt from the resource arrays.
      if ("com.fenvanix.wisconsinusa.Radio111241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        requestPlaylistExpand();
        return;
      }
      // Handled like a load, but not saved here, since the expand request asked the manager to
      // save after expanding; the spinner stops even if no playlist came back.
      if ("com.fenvanix.wisconsinusa.Radio111241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (playerService != null
          && (playerService.getPlaylist() == null || playerService.getPlaylist().matches(playlist)))
          updateService = true;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist expanded = Radio111241_PlaylistManager.getCurrentPlaylist();
        if (expanded != null) {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          if (updateService) {
            playerService.setPlaylist(playlist);
            playerService.playerType = 3;
          }
        }
        stopRefreshSpinner();
        return;
      }
      if (!"com.fenvanix.wisconsinusa.Radio111241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.fenvanix.wisconsinusa.Radio111241.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING has an effect here: it stops the spinner. valueOf throws for a
        // status name that is not an enum constant.
        String statusExtra = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");
        if (statusExtra != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts about another playlist are ignored, so this screen's controls only follow its
      // own playback.
      if (!isPlayingThisPlaylist())
        return;
      if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
        intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state)) {
          // Preparing shows the pause button and resets the time to 0:00 while the new track
          // loads.
          case Preparing:
            if (playerService != null)
              setTitleText(playerService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null)
              seekBar.setProgress(0);
            setTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            // A stop clears the title unless it already shows the no_track placeholder.
            if (statusText != null && !statusText.equals(getString(com.fenvanix.wisconsinusa.R.string.no_track)))
              setTitleText("");
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          // Paused shows the play button and blinks the time until playback resumes or stops.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        // After any state change the list redraws so row indicators match the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position extra defaults to 0 and updates the seek bar when present, and the time
          // text in all cases.
          int position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
          return;
        }
        int position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
        setTimeText(TimeFormatter.format(position));
        return;
      }
      if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track string; non-empty text arriving while the service is
        // stopped is blanked, unless the title already shows no_track.
        if (text != null && text.length() != 0) {
          if (playerService != null && playerService.getPlaybackState() == AudioService.PlaybackState.Stopped
            && statusText != null
            && !statusText.equals(getString(com.fenvanix.wisconsinusa.R.string.no_track)))
            text = "";
        }
        else
          text = getString(com.fenvanix.wisconsinusa.R.string.no_track);
        setTitleText(text);
        return;
      }
      if (!"com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(action)
        && "com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action)) {
        // Error messages replace the title text; a null message leaves it as is.
        String message = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");
        if (message != null)
          setTitleText(message);
      }
    }
  }

  /**
   * Brings the cache status of the playlist's tracks in line with the files and the player
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute, because doInBackground reads the playlist and both services
     * through it.
     */
    Radio111241 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.cacheService != null) {
        // For each playlist track in the cache, the cached flag and DOWNLOADED state are checked
        // against whether storage is available and the file exists.
        boolean storageAvailable = CacheConditions.isStorageAvailable();
        boolean canDownload = CacheConditions.canDownload();
        if (activity.playerService != null) {
          boolean isCurrentPlaylist = activity.playlist.matches(activity.playerService.getPlaylist());
          AudioItem currentItem = isCurrentPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem trackItem = activity.playlist.getItem(i);
            if (trackItem != null) {
              String url = trackItem.uri;
              boolean isCurrentItem = trackItem.isSameAs(currentItem);
              if (activity.cacheService.contains(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                // A track flagged as cached whose file is gone, or whose storage is unavailable,
                // is marked not downloaded.
                if (cacheItem.cached) {
                  if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                    activity.cacheService.setDownloaded(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                    activity.cacheService.setDownloaded(url, true);
                  else
                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // Queued tracks start downloading when downloads are allowed. PLAYING or STREAMING
                // marks on rows that are not the service's current item become STOPPED.
                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                  if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                    activity.cacheService.download(trackItem.uri);
                }
                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                  activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current item gets STREAMING, PLAYING or PAUSED to match the service;
              // when stopped it is left unchanged.
              if (isCurrentPlaylist && isCurrentItem) {
                AudioCacheService service;
                CacheItem.CacheState newStatus;
                if (activity.playerService.isPlaying()) {
                  if (activity.playerService.isStreaming()) {
                    service = activity.cacheService;
                    newStatus = CacheItem.CacheState.STREAMING;
                  }
                  else {
                    service = activity.cacheService;
                    newStatus = CacheItem.CacheState.PLAYING;
                  }
                }
                else {
                  if (!activity.playerService.isPaused())
                    continue;
                  service = activity.cacheService;
                  newStatus = CacheItem.CacheState.PAUSED;
                }
                service.setState(url, newStatus);
                changed = true;
              }
            }
          }
        }
        else {
          // Without a player service only the file checks run; play-state marks are not touched.
          int size = activity.playlist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem trackItem = activity.playlist.getItem(i);
            if (trackItem != null) {
              String url = trackItem.uri;
              if (activity.cacheService.contains(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.cached) {
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                    continue;
                  activity.cacheService.setDownloaded(url, false);
                }
                else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                    activity.cacheService.setDownloaded(url, true);
                  else
                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // The list redraws only when some state changed and the task wasn't cancelled.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
