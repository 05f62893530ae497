/*
 * Runs a radio playlist screen that shows a playlist in a RecyclerView and sends play, pause,
 * stop, next, previous and per-track menu commands to a bound AudioService as startService
 * intents. onStart binds the service and registers local-broadcast receivers, and onStop undoes
 * both. State, position and now-playing broadcasts from the service drive the play/pause buttons,
 * seek bar, elapsed time and title, but only while the service holds this activity's playlist.
 * Playlist-manager broadcasts replace the playlist with a loaded or expanded one and pass it to
 * the service. Track info is fetched behind dialog 3 and shown in dialog 2, and choosing a
 * ringtone, notification or alarm sound goes through write-settings and storage permission steps
 * before SetRingtoneService is started.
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

import com.fenvanix.wisconsinusa.Playlist.AdvanceReason;
import com.fenvanix.wisconsinusa.Playlist.PlaylistExpander;
import com.fenvanix.wisconsinusa.Playlist.PlaylistSource;
import com.fenvanix.wisconsinusa.Playlist.RepeatMode;
import com.fenvanix.wisconsinusa.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio111249 extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.ItemClickListener,
			AudioListAdapter.ContextMenuListener
{
	private static boolean flagEnabled = true;
	/**
	 * Stays -1 until onCreate fills it from StationUtils.getStationId; it is then passed to
	 * StationUtils.getStationName to build the fallback share text when no track text is
	 * available.
	 */
	int languageCode = -1;
	
	/**
	 * Scroll offset of the track-info dialog's scroll view. onSaveInstanceState captures it while
	 * the dialog is showing, and onPrepareDialog posts a scrollTo with it, so the position
	 * survives recreation.
	 */
	int trackInfoScrollY;
	/**
	 * Contents of dialog 2. postTrackInfo fills them, they are saved and restored through the
	 * instance-state bundle, and onPrepareDialog hides any section whose string is null or empty.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose track info is being fetched. It is set before showDialog(3), saved as the
	 * "GettingTrackInfo" parcelable, and cleared when the result is posted or the fetch is
	 * cancelled.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info-fetch task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared against a uri by isNewHtml and kept across recreation under "LastBad7Html";
	 * volatile, so a write from any thread is visible to the UI thread that reads it.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * One Toast is reused, so showToast replaces the text of the toast already on screen instead
	 * of queueing a new one.
	 */
	private Toast toast = null;

	/**
	 * The starting value is replaced by applyThemeColor, which runs at the end of onCreate and
	 * again from onToolbarSwatchReady.
	 */
	private int themeColor = -536870913;
	/**
	 * Accent colour derived from themeColor through the toolbar theme style when that theme
	 * attribute resolves.
	 */
	private int activeThemeColor = -536870913;
	
	// The service which plays and controls audio in the background
	private AudioService audioService;
	/**
	 * serviceStarting is set when bindService is issued and serviceBound when the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
	 * a bind still in flight is also released.
	 */
	private boolean serviceBound = false, serviceStarting = false;

	// The service which caches and uncaches tracks on demand
	private AudioCacheService audioCacheService;
    private boolean cacheBound;
	/**
	 * Cleared with cacheBound when the cache service disconnects.
	 */
	private CacheServiceHandle cacheStatus;

	// Single item in playlist might be ringtone, notification sound, etc.
	private boolean ringtoneAllowed = false;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
	 * checks them again before acting.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the toolbar share item. shareAllowed covers only the
	 * per-track share entry.
	 */
	private boolean shareMenuEnabled = true;
	
	// Seek bar and elapsed time display
	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * Flipped on each blinker tick, so the elapsed-time view alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI thread
	 * even when posted from a background task.
	 */
	private final Handler handler = new Handler();
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// To properly handle orientation change
	private View trackInfoView;
	/**
	 * True while dialog 2 is meant to be visible. The dialog's OK and cancel handlers clear it,
	 * and it is saved so the dialog can be refilled after rotation.
	 */
	boolean showingTrackInfo;
	private int rotation = -1;
	/**
	 * Set when a non-configuration instance is retained and reset in onPause.
	 */
	private boolean retainedInstance;

	// Track to start playing automatically
	private int autoPlayTrack = -1;
	/**
	 * True only for a fresh launch that did not come from a notification. onServiceConnected or
	 * refreshList consumes it once and starts track 0 only when the service is stopped, or is
	 * paused on a different playlist.
	 */
	private boolean autoPlayPending;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The activity's playlist. onServiceConnected can replace it with the service's own instance
	 * when the two match, so that both sides share indices and state.
	 */
	private Playlist playlist;

	// Receivers
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	// For permission requests
	private int pendingPermissionRequest = -1;
	/**
	 * pendingPermissionRequest holds 1, 2 or 3 for ringtone, notification or alarm, and -1 when
	 * nothing is pending. pendingRingtoneType holds the playlist index of the chosen track,
	 * because it reaches setRingtone as the index argument.
	 */
	private int pendingRingtoneType = -1;

	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshAction runs before the menu item exists, so that onCreateOptionsMenu
	 * expands the refresh action later. It is also saved across recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;
	
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle. It is saved in the bundle so the title is restored after
	 * recreation.
	 */
	private String statusText;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private Radio111249.PlaylistCacheTask cacheTask;
	
	/**
	 * Static, so every instance of this activity shares one reachability helper.
	 */
	private static AndromoActivity.ParentReachability parentReachability =
			new AndromoActivity.ParentReachability();
	
	/**
	 * Handles AudioService local broadcasts (state, position, now-playing text, track change and
	 * error) and updates the control strip.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about any other playlist the service is playing must not change this
			// screen, so they are dropped here.
			if (!isPlayingPlaylist()) return;

			if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateName = intent.getStringExtra(
						"com.fenvanix.wisconsinusa.extra.STATE");

				intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);
				
				// Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
				// name.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
					{
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updateControls(true);

						// The blinker may have left the time view invisible while paused, so it is
						// stopped and the view forced visible before the position is reset to
						// 0:00.
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					}

					case Stopped:
					{
						// onStop nulls seekBar, so it is looked up again here before being reset.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);	
						}
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						updateControls(false);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						
						// The title is cleared on stop unless it already shows the no_track text,
						// which is then kept as the visible message.
						if (statusText != null && !statusText.equals(
								getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						
						break;
					}

					case Playing:
					{
						// syncPlaybackUi refreshes the title and time and schedules
						// progressRunnable, which keeps ticking while the service plays.
						syncPlaybackUi();
						updateControls(true);
						if (blinker != null && timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Paused:
					{
						updateControls(false);
						// While paused the elapsed time blinks, until a Preparing, Playing or
						// Stopped state or onStop stops the blinker.
						if (blinker != null) blinker.start();
						break;
					}
				}

				// Each row is redrawn so its playing or paused marker follows the new state.
				// recyclerView comes from onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			
			else if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The same position value drives both the seek bar progress and the formatted
					// time text; with no seek bar only the text is updated.
					final int position = intent.getIntExtra(
							"com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					final int position = intent.getIntExtra(
							"com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}

			else if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra(
						"com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
				// A missing or empty now-playing text becomes the no_track string rather than a
				// blank title.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					// Text arriving while stopped is cleared
					final AudioService service = audioService;
					final boolean receivedWhileStopped = (service != null && service.getPlaybackState() ==
							AudioService.PlaybackState.Stopped);
					// This uses the same rule as the Stopped state: a no_track title is kept, and
					// any other text is cleared.
					if (receivedWhileStopped && statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}

			else if ("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			
			else if ("com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action))
			{
				final String message = intent.getStringExtra(
						"com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");
				// Error messages are shown in the title slot; a null message leaves the title as
				// it was.
				if (message != null) setTrackTitle(message);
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				
			}

			else if ("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Handles playlist-manager broadcasts. A loaded or expanded playlist replaces the current one
	 * and is handed to the service, a failed load triggers an expand, and expand results or errors
	 * end the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fenvanix.wisconsinusa.Radio111249.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// Computed before playlist is replaced, so it records whether the service had no
				// playlist or was on the old one. Computing it after the assignment would compare
				// against the new list.
				boolean syncIndices = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				// A loaded playlist always starts with repeat off and takes the shuffle mode
				// stored in preferences.
				final RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist list = Radio111249_PlaylistManager.getCurrentPlaylist();
				if (list != null)
				{
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Keeps the service's current track selected in the new list and gives the
					// list to the service, before the adapter is refreshed and the list is written
					// back to its file.
					adjustPlaylistForService(playlist);
					refreshList();
					savePlaylist();
					if (syncIndices)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					// The Paused broadcast may have arrived before this list was adopted, so the
					// blinking is restarted here for a paused track.
					if (audioService != null && isPlayingPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null) blinker.start();
					}
				}
			}

			else if ("com.fenvanix.wisconsinusa.Radio111249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// No stored playlist could be loaded, so one is built from the track resources
				// instead.
				expandPlaylist();
			}
			
			else if ("com.fenvanix.wisconsinusa.Radio111249.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				// Follows the same steps as PLAYLIST_LOADED without saving, because expandPlaylist
				// asks the manager to save after expanding. The refresh progress is hidden even
				// when no playlist is available.
				boolean syncIndices = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));
				final RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist list = Radio111249_PlaylistManager.getCurrentPlaylist();
				if (list != null)
				{
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adjustPlaylistForService(playlist);
					refreshList();
					if (syncIndices)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			}
			
			else if ("com.fenvanix.wisconsinusa.Radio111249.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
				
			}
			
			else if ("com.fenvanix.wisconsinusa.Radio111249.PlaylistManager.broadcast.ERROR"
					.equals(action))
			{
				String status = intent.getStringExtra(
						"com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// Enum.valueOf throws on an unknown status string. Only an expand error ends
					// the refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_LOADING:
							break;
							
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
							
						case ERROR_SAVING:
							// ignore
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Background pass that brings each playlist item's cache state into line with the files on
	 * disk and with what the service is playing. It returns a Boolean telling onPostExecute
	 * whether the list must be redrawn. The activity field must be set before execute is called.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		Radio111249 activity;
		
		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// A cancelled task or an unchanged result leaves the list alone.
			if (isCancelled() || !changed.booleanValue()) return;
			
			if (activity.recyclerView == null) return;
			
			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter == null) return;

			adapter.notifyDataSetChanged();
		}

		@Override
		protected final Object doInBackground(Object[] paramArrayOfParams)
		{
			final Playlist playlist = activity.playlist;
			// With no playlist or no bound cache service there is nothing to reconcile, and false
			// means no redraw.
			if (playlist == null || activity.audioCacheService == null)
			{
				return new Boolean(false);
			}
			
			// Set when any cache state was changed, so the list gets refreshed.
			boolean listChanged = false;

			// Read once before the loop so every item is judged under the same conditions.
			final boolean networkIsAvailable = NetworkUtils.isAvailable();
			final boolean downloadingAllowed = CacheConditions.canDownload();
			
			if (activity.audioService != null)
			{
				// Get a reference to the playing item here so we don't continuously
				// get it inside the loop below.
				final boolean playingPlaylist = activity.playlist.matches(
						activity.audioService.getPlaylist());
				final AudioItem item = (playingPlaylist ? activity.audioService.getCurrentItem() :
						AudioItem.empty());
				
				final int count = activity.playlist.size();
				// The loop checks for cancellation on each pass, so onStop's cancel(true) ends it
				// early.
				for (int i = 0; !isCancelled() && i < count; i++)
				{
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem == null) continue;

					String uri = audioItem.uri;
					final boolean isSameItem = audioItem.isSameAs(item);
					
					// Reset the cache state of any item which was cached previously
					// but now isn't because it was deleted from the file system.
					if (activity.audioCacheService.contains(uri))
					{
						boolean fileExists;
						CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						// An item flagged as cached is kept only if it has a non-empty file name
						// whose path exists. Otherwise it is marked not downloaded so the row
						// stops showing it as cached.
						if (cacheItem.cached)
						{
							fileExists = (networkIsAvailable && activity.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									new File(activity.audioCacheService.getPath(
											cacheItem.fileName)).exists());
							if (!fileExists)
							{
								activity.audioCacheService.setDownloaded(uri, false);
								listChanged = true;
							}
						}
						
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							fileExists = (networkIsAvailable && activity.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									new File(activity.audioCacheService.getPath(
											cacheItem.fileName)).exists());
							if (fileExists)
							{
								activity.audioCacheService.setDownloaded(uri, true);
							}
							else
							{
								activity.audioCacheService.setState(uri,
										CacheItem.CacheState.NONE);
							}
							listChanged = true;
						}
						
						// The state is read from the item fetched before the updates above. QUEUED
						// items start downloading only when downloading is allowed and the item is
						// downloadable and not a live stream.
						CacheItem.CacheState cacheState = cacheItem.state;
						if (downloadingAllowed && cacheState == CacheItem.CacheState.QUEUED)
						{
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
								activity.audioCacheService.download(audioItem.uri);
						}
						else if (cacheState == CacheItem.CacheState.PLAYING ||
								cacheState == CacheItem.CacheState.STREAMING)
						{
							if (!playingPlaylist || !isSameItem)
							{
								activity.audioCacheService.setState(uri,
										CacheItem.CacheState.STOPPED);
								listChanged = true;
							}
						}
					}
					
					// The current item takes its state from the service: STREAMING or PLAYING
					// while playing, PAUSED while paused. No change is made in other states.
					if (playingPlaylist && isSameItem)
					{
						if (activity.audioService.isPlaying())
						{
							if (activity.audioService.isStreaming())
							{
								activity.audioCacheService.setState(uri,
										CacheItem.CacheState.STREAMING);
							}
							else
							{
								activity.audioCacheService.setState(uri,
										CacheItem.CacheState.PLAYING);
							}
							listChanged = true;
						}
						
						else if (activity.audioService.isPaused())
						{
							activity.audioCacheService.setState(uri,
									CacheItem.CacheState.PAUSED);
							listChanged = true;
						}
					}
				}
			}
			
			else // audioService is not available
			{
				// Without the audio service only the cache-versus-file checks run, and playback
				// marks are left untouched.
				final int count = activity.playlist.size();
				for (int i = 0; !isCancelled() && i < count; i++)
				{
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem == null) continue;

					String uri = audioItem.uri;

					// Reset the cache state of any item which was cached previously
					// but now isn't because it was deleted from the file system.
					if (activity.audioCacheService.contains(uri))
					{
						CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						if (cacheItem.cached)
						{
							boolean fileExists = (networkIsAvailable &&
									activity.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									new File(activity.audioCacheService.getPath(
											cacheItem.fileName)).exists());
							if (!fileExists)
							{
								activity.audioCacheService.setDownloaded(uri, false);
								listChanged = true;
							}
						}
						
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							boolean fileExists = (networkIsAvailable &&
									activity.audioCacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									new File(activity.audioCacheService.getPath(
											cacheItem.fileName)).exists());
							if (fileExists)
							{
								activity.audioCacheService.setDownloaded(uri, true);
							}
							else
							{
								activity.audioCacheService.setState(uri,
										CacheItem.CacheState.NONE);
							}

							listChanged = true;
						}
					}
				}
			}
			
			Boolean b = new Boolean(listChanged);
			return b;
		}
	}
	
	/**
	 * Each tick shows or hides the elapsed-time view according to blinkVisible and then flips it,
	 * which makes the time blink.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Copies the service position into the seek bar and time text, and uses 0:00 when the position
	 * is -1. It reposts itself after 1000 ms only while the service is playing, so updates stop on
	 * pause or stop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int positionSecs = audioService.getCurrentPosition();
					if (positionSecs != -1)
					{
						seekBar.setProgress(positionSecs);
						setTimeText(TimeFormatter.format(positionSecs));
					}
					else
					{
						seekBar.setProgress(positionSecs);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000); 
				}
				else
				{
					final int positionSecs = audioService.getCurrentPosition();
					if (positionSecs != -1)
					{
						setTimeText(TimeFormatter.format(positionSecs));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Set from onToolbarSwatchReady and used as the background of the music controls.
	 */
	private int toolbarColor;
	
	/**
	 * Example: title "Song", artist "Ann", no album and year "1999" give "Song (Ann, 1999)". When
	 * includesUrl is true, the uri follows after a space. Without a title the uri alone is used.
	 * The result is wrapped in the listening_to string, or empty when there is no text.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				text = item.title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				
				if (haveArtist || haveAlbum || haveYear)
				{
					text += " (";
					if (haveArtist)
					{
						text += artist;
						if (haveAlbum)
						{
							text += ", " + album;
						}
						if (haveYear)
						{
							text += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						text += album;
						if (haveYear)
						{
							text += ", " + year;
						}
					}
					else if (haveYear)
					{
						text += year;
					}
					text += ")";
				}
				
				// The uri follows the bracketed details only when item.hasShareableUri() is true,
				// separated by one space.
				if (item.hasShareableUri())
				{
					if (text.length() > 0) text += " ";
					text += item.uri;
				}
			}
			else
			{
				// if no title, fall back to URL
				
				if (item.uri != null && item.uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		
		// For example, title "Song" with no details and no shareable uri gives the listening_to
		// string formatted with "Song". A null item, or one with no title and no uri, gives "".
		text = (text.length() > 0 ? getString(R.string.listening_to, text) : "");
		return text;
	}
	
	/**
	 * Records the request, then checks write-external-storage. If granted, it starts the ringtone,
	 * notification or alarm step at once for request code 1, 2 or 3. Otherwise it shows a
	 * rationale dialog or asks the system directly, and the result arrives in
	 * onRequestPermissionsResult.
	 */
	private void handleStoragePermission(int requestCode, int ringtoneType)
	{
		pendingPermissionRequest = requestCode;
		pendingRingtoneType = ringtoneType;

		int permissionCheck = ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// showConfirmDialog uses this one listener for both buttons. OK asks for the
				// permission under the recorded request code, and any other button clears the
				// pending request.
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int button)
					{
						switch (button)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio111249.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
								
							default:
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};
				
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				};
				
				showConfirmDialog(getString(R.string.file_save_permission_request),
						listener, cancelListener);
			}
			else
			{
				// The request code is 1, 2 or 3, which onRequestPermissionsResult maps back to the
				// sound type.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}	
		}
		else
		{
			switch (requestCode)
			{
				case 1:
					setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			// The request was handled synchronously, so nothing stays pending.
			pendingPermissionRequest = -1;
			pendingRingtoneType = -1;
		}
	}
	
	/**
	 * Asks the playlist manager service to load the stored playlist file within maxAgeMillis. The
	 * outcome comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
	 */
	private void requestPlaylistLoad(long maxAgeMillis)
	{
		final Intent intent = new Intent(
				"com.fenvanix.wisconsinusa.Radio111249.PlaylistManager.action.LOAD",
				null, this, Radio111249_PlaylistManager.class);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME",
				"Radio111249_playlist.json");
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Turns a fetched item and its listener stats into the track-info dialog. The work is posted
	 * to the main-thread handler so it can run after a background fetch. The pending fields are
	 * cleared first, so the fetch no longer counts as in progress.
	 */
	void postTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		pendingTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					// Dismisses and discards the "getting track info" progress dialog before the
					// info dialog replaces it.
					removeDialog(3);
					String shoutcastStats = "";
					// An empty stats object means no listener information is available.
					if (stats != null && stats != ListenerStats.empty())
					{
						final String lineEnding = System.getProperty("line.separator");
						
						trackInfoTitle = item.title;
						// A non-empty song title is appended after a blank line: title "Station"
						// with song "A - B" gives "Station", an empty line, then "A - B".
						if (stats.getSongTitle().length() > 0)
							trackInfoTitle += lineEnding + lineEnding + stats.getSongTitle();
						
						// A non-zero streamStatus selects the online label; zero selects offline.
						String onlineText =
								getString((stats.streamStatus != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline));
						
						shoutcastStats = onlineText + lineEnding;
						shoutcastStats += getString(R.string.metadata_current_listeners,
								stats.currentListeners, stats.uniqueListeners) + lineEnding;
						shoutcastStats += getString(R.string.metadata_peak_listeners,
								stats.peakListeners) + lineEnding;
						shoutcastStats += getString(R.string.metadata_max_listeners,
								stats.maxListeners) + lineEnding;
						shoutcastStats += getString(R.string.metadata_bitrate,
								stats.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					
					// Artist, album and year are emptied so onPrepareDialog hides those sections,
					// and the scroll position starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcastStats;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// onPrepareDialog(2) copies the fields above into the dialog views.
					showDialog(2);
					
					String html = item.uri;
					isNewHtml(html);
				}
			});
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
    {
    	// OK and Cancel share one listener, which tells them apart by the button argument. The
    	// cancel listener covers back-press dismissal.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this)
    			.setMessage(message)
    			.setPositiveButton(android.R.string.ok, listener)
    			.setNegativeButton(android.R.string.cancel, listener)
    			.setOnCancelListener(cancelListener);

    	AlertDialog alert = builder.create();
		alert.show();
    }
		
	private void updateControls(boolean isPlaying)
	{
		// The play button shows unless this playlist is the one playing, and the pause button
		// shows in exactly that case, so only one of them is visible.
		boolean playingPlaylist = isPlaying && isPlayingPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(playingPlaylist ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(playingPlaylist ? View.VISIBLE : View.GONE);
	}
	
	private boolean isNewHtml(String uri)
	{
		// True for any non-null uri that differs from lastBadHtml. onPrepareDialog skips the
		// metadata fetch and shows only the title when this is false.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Records the pending request and asks the user to grant write-settings. OK opens the system
	 * settings screen for this package with request code 50, and onActivityResult continues to the
	 * storage step once access is granted.
	 */
	private void requestWriteSettings(int requestCode, int ringtoneType)
	{
		pendingPermissionRequest = requestCode;
		pendingRingtoneType = ringtoneType;
		
		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int button)
			{
				switch (button)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenvanix.wisconsinusa"));
						startActivityForResult(intent, 50);
						break;
					}
					
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
						break;
						
					default:
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		};
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}
	
	private void showToast(String message)
	{
		if (message == null || message.length() == 0)
			return;
		
		// The toast is made once with empty text and then reused with new text.
		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	private void setTimeText(String timeText)
	{
		// The view is looked up lazily because it may not exist yet or may have been released.
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}

	private void applyThemeColor(int color)
	{
		// -1 means the primary colour is taken from the toolbar theme style. If that attribute
		// does not resolve, themeColor keeps its previous value.
		if (color == -1)
		{
			int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (attr != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, attr));
				themeColor = color;
			}
		}
		else
		{
			themeColor = color;
		}
		
		activeThemeColor = themeColor;
		
		int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (attr != 0)
		{
			// Falls back to the plain theme colour unless the toolbar theme supplies an accent.
			activeThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, attr), themeColor);
		}
		
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(themeColor);
		}

		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(themeColor);
		}

		ImageView stopCtrl = (ImageView)findViewById(R.id.stop);
		if (stopCtrl != null)
		{
			stopCtrl.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	@Override
	public void onItemClick(int index)
	{
		// Negative indices, such as a click on a row being removed, are ignored.
		if (index < 0) return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index)) return;
		
		AudioItem item = playlist.getItem(index);
		
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Each entry uses the track index as its item id and a group id that
			// onContextItemSelected dispatches on: 6 info, 1 ringtone, 2 notification sound, 3
			// alarm, 4 share.
			menu.add(6, index,
					0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
			
		// The ringtone entry also requires a phone radio, which hasTelephony reports.
		if (ringtoneAllowed && hasTelephony()) menu.add(1, index,
				0, R.string.audio_context_menu_ringtone);

		if (notificationAllowed) menu.add(2, index,
				0, R.string.audio_context_menu_notification_sound);

		if (alarmAllowed) menu.add(3, index,
				0, R.string.audio_context_menu_alarm_sound);

		if (shareAllowed) menu.add(4, index,
				0, R.string.audio_context_menu_share);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio111249_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		// 50 is the request code requestWriteSettings uses when it opens the write-settings
		// screen.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// The storage step continues only if a ringtone request was waiting; if access was
				// refused the request is dropped.
				if (pendingPermissionRequest != -1 &&
						pendingRingtoneType != -1)
				{
					handleStoragePermission(pendingPermissionRequest,
							pendingRingtoneType);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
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
	public void onClick(View v)
	{
		if (v == null) return;

		final int id = v.getId();
		
		if (id == R.id.play)
		{
			// Play first hands this playlist to the service, then starts its play action at the
			// playlist's current index (0 when there is no playlist).
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent ss = new Intent(
						audioService.getPlayAction(),
						null, this, audioService.getClass());
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				ss.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", trackIndex);
				ss.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
				startService(ss);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent ss = new Intent(
						audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(ss);
			}
		}

		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent ss = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(ss);
			}
		}
		
		else if (id == R.id.prev)
		{
			// When the service is on this playlist it moves the track itself. Otherwise only the
			// local selection moves and the list is redrawn.
			if (isPlayingPlaylist())
			{
				Intent ss = new Intent(
						audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(ss);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		}

		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent ss = new Intent(
						audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(ss);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		}

		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, and the new
			// mode is shown in a toast.
			if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}

		else if (id == R.id.indicator_repeat)
		{
			final Playlist.RepeatMode repeatMode =
					(playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and a missing
			// playlist counts as OFF.
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent = null;
		// The item id carries the playlist position set by onCreateItemContextMenu; -1 is left to
		// the superclass.
		int position = item.getItemId();
		
		if (position == -1) return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		
		// Track info
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null)
				{
					item2.type.isLiveStream();
					// onPrepareDialog(3) reads pendingTrack to start the matching info fetch
					// behind the progress dialog.
					pendingTrack = item2;
					showDialog(3);
				}
			}
			return true;
		}
	
		switch (groupId)
		{
			case 1:
				if (!ringtoneAllowed) break;
				// Setting a system sound needs write-settings first, then storage permission, and
				// each step resumes the next with the same request code and track index.
				if (canWriteSettings())
				{
					handleStoragePermission(1, position);
				}
				else
				{
					requestWriteSettings(1, position);
				}
				break;
				
			case 2:
				if (!notificationAllowed) break;
				if (canWriteSettings())
				{
					handleStoragePermission(2, position);
				}
				else
				{
					requestWriteSettings(2, position);
				}
				break;
				
			case 3:
				if (!alarmAllowed) break;
				if (canWriteSettings())
				{
					handleStoragePermission(3, position);
				}
				else
				{
					requestWriteSettings(3, position);
				}
				break;
				
			case 4:
			{
				if (!shareAllowed) break;
				
				AudioItem item2 = null;
				
				if  (playlist != null)
				{
					item2 = playlist.getItem(position);
					if (item2 != null)
					{
						// An empty now-playing text falls back to "listening to" with the station
						// name for languageCode.
						String text = buildNowPlayingText(item2);
						if (text.length() == 0)
						{
							text = getString(R.string.listening_to,
									StationUtils.getStationName(this, languageCode));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				
				if (intent != null) startActivity(intent);
				break;
			}
			
			default:
			{
				boolean trackEvent = false;
				switch (groupId)
				{
					case 11:
					{
						// Download, then play
						if (playlist == null) break;
						AudioItem item2 = playlist.getItem(position);
						if (item2 == null || !item2.isDownloadable() || item2.type.isLiveStream()) break;
						
						// Two PendingIntents are built, each with its own request code from
						// RequestCodes.next(). One plays the track through AudioService and the
						// other reloads the stored playlist. The cache service fires the play
						// intent once the download finishes.
						int requestCode = RequestCodes.next();
						Playlist list = playlist;
						String title = item2.title;
						Intent play = new Intent("com.fenvanix.wisconsinusa.audio.action.PLAY",
								null, this, AudioService.class);
						play.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", position);
						play.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
						if (list != null)
						{
							play.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID", list.id);
						}
						play.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX",
								Radio111249_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							play.putExtra("com.fenvanix.wisconsinusa.extra.TITLE", title);
						}
						Intent loadIntent = Radio111249_PlaylistManager.createLoadIntent(this,
								"Radio111249_playlist.json");
						play.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent service = PendingIntent.getService(this, requestCode, play, 0);
						if (service == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						
						// When the cache service is bound it is called directly. Otherwise the
						// same request goes to it as a DOWNLOAD intent carrying the autoplay flag
						// and intent.
						if (audioCacheService != null)
						{
							audioCacheService.download(item2.uri, false, true, service);
						}
						else
						{
							Intent download = new Intent(
									"com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", item2.uri);
							download.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
							download.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", service);
							startService(download);
						}
						trackEvent = true;
						break;
					}
					
					case 12:
					{
						// Download
						if (playlist == null) break;
						AudioItem item2 = playlist.getItem(position);
						if (item2 == null || !item2.isDownloadable() || item2.type.isLiveStream()) break;
						if (audioCacheService != null)
						{
							audioCacheService.download(item2.uri);
						}
						else
						{
							Intent download = new Intent(
									"com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", item2.uri);
							download.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
							startService(download);
						}
						break;
					}
					
					case 13:
					{
						// Cancel download
						if (playlist != null && audioCacheService != null)
						{
							AudioItem item2 = playlist.getItem(position);
							if (item2 != null) audioCacheService.cancelDownload(item2.uri);
						}
						break;
					}
					
					case 14:
					case 15:
						playTrack(position);
						trackEvent = true;
						break;
						
					case 16:
						// Pause
						if (audioService != null && playlist != null &&
								playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass()));
						}
						break;
						
					case 17:
						// Stop
						if (audioService != null && playlist != null &&
								playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(),
									null, this, audioService.getClass()));
						}
						break;
						
					case 18:
					{
						// Remove from cache, stopping the track first if it is playing
						if (audioService != null && playlist != null)
						{
							boolean changed = false;
							// If the row is the one playing, playback stops before its cached
							// length is set to 0; the list is redrawn only when something changed.
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.stopPlayback();
								if (audioCacheService != null)
								{
									audioCacheService.setLength(playlist.getUri(position), 0);
								}
								changed = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setLength(playlist.getUri(position), 0);
								changed = true;
							}
							
							if (changed)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) adapter.notifyDataSetChanged();
							}
						}
						break;
					}
					
					case 19:
					{
						// Delete cached file
						if (playlist == null) break;
						AudioItem item2 = playlist.getItem(position);
						if (item2 == null) break;
						// Deletes the cached file directly, or by a DELETE intent when the cache
						// service is not bound.
						if (audioCacheService != null)
						{
							audioCacheService.deleteDownload(item2.uri);
						}
						else
						{
							Intent delete = new Intent(
									"com.fenvanix.wisconsinusa.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", item2.uri);
							startService(delete);
						}
						break;
					}
					
					default:
						return super.onContextItemSelected(item);
				}
				
				// Only play and download-then-play reach the analytics helpers.
				if (trackEvent)
				{
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
		}

		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio111249_activity_title);
		
		// The radio control layout is inflated into the stub before the buttons are looked up,
		// because they live inside it.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// onCreate sets recyclerView, and later methods rely on it without checking for null.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
    	if (languageCode == -1)
    	{
    		languageCode = StationUtils.getStationId(this);
    	}

		boolean restoringTrackInfo = false;
		
		// Restores the track-info dialog, the pending fetch, the title and the refresh flags saved
		// by onSaveInstanceState under the same keys.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			AudioItem item = savedInstanceState.getParcelable("GettingTrackInfo");
			pendingTrack = item;
			if  (pendingTrack != null)
			{
				// A fetch that was still pending counts as restoring track info, which affects the
				// load age below.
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
			if (statusText != null) setTrackTitle(statusText);

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		
		boolean fromNotification = false;
		if (intent != null)
		{
			// A track to auto-play is taken from the intent only on a fresh start, so rotation
			// does not restart playback.
			autoPlayTrack = (savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1);
			fromNotification = intent.getBooleanExtra(
					"fromNotification", false);
		}

		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// If the manager is idle, an expandable playlist is requested from its stored file (max
		// age 0 while track info is involved, otherwise one day), and any other playlist is built
		// here from the resource arrays. If the manager is busy, nothing new is started.
		if (!Radio111249_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio111249_track_types,
					R.array.Radio111249_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;

				long maxAge = (showingTrackInfo || restoringTrackInfo ?
						0 : 86400000);
				
				requestPlaylistLoad(maxAge);
			}
			else
			{
				PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio111249/radio_playlist_482859_504518_111249";
				PlaylistExpander expander = builder
						.withResources(this, R.array.Radio111249_track_files,
								R.array.Radio111249_track_titles,
								R.array.Radio111249_track_descriptions,
								R.array.Radio111249_track_types);
				
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				expander.repeatMode = repeatMode;
				expander.ownerClassName = getClass().getName();

				// A built playlist is shown at once. The service receives it when the connection
				// arrives.
				playlist = expander.build();
				
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio111249_track_types,
						R.array.Radio111249_track_files);
				needRefresh = playlistExpandable;
			}
			
			// An expand already in progress shows the refresh progress, deferred through
			// refreshInProgress if the menu is not built yet.
			if (Radio111249_PlaylistManager.isExpanding(this)) showRefreshAction();
		}
		
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			// Dialog 2 shows track info, and dismissing it either way clears showingTrackInfo.
			// Dialog 3 is an indeterminate progress dialog whose cancellation stops the pending
			// fetch.
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
	
			case 3:
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}		
				});
				return dlg;
	
			default:
				return super.onCreateDialog(id);
 		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate options menu from XML resource
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);
		
		// The share item is forced to always show as a toolbar icon; when sharing is off it is
		// removed.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A refresh started before the menu existed is shown now that the item can be
			// expanded.
			if (refreshInProgress)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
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
		// Stops any metadata fetch so its result is not posted into a destroyed activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		
		audioService = null;
		
		super.onDestroy();
 	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
			{
				// Refresh saves the scroll and track position, then rebuilds the playlist through
				// the manager.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS,null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share:
			{
				String text = "";

				// Sharing prefers the service's now-playing text plus the current item's shareable
				// uri, then the playlist's current item, and finally "listening to" the station
				// name.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to,
								title);
					}

					AudioItem liveStream = audioService.getCurrentItem();
					if (liveStream != null && liveStream.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += liveStream.uri;
					}
				}
				else if (playlist != null)
				{
					final int position = playlist.getCurrentIndex();
					if (position != -1)
					{
						AudioItem item2 = playlist.getCurrentItem();
						text = buildNowPlayingText(item2);
					}
				}
				
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							StationUtils.getStationName(this, languageCode));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent ss = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(ss);
				}
				handled = true;
				break;
		}

		if (handled == false)
		{
			if (super.onOptionsItemSelected(item)) return true;
			else return false;
		}
		
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the first fully visible row and the track state each time the screen leaves the
		// foreground.
		savePlaybackState();
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case 2:
				// Each section (artist, album, year, listener stats, description) is shown only
				// when its text is non-empty, together with its heading and divider.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title != null)
					{
						String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
						title.setText(titleText);
					}
	
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);					
					TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artist != null)
						{
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artist != null) artist.setVisibility(View.GONE);
					}
	
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);				
					TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (album != null)
						{
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (album != null) album.setVisibility(View.GONE);
					}
	
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);					
					TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (year != null) year.setVisibility(View.GONE);
					}
	
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcast != null) {
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcast != null) shoutcast.setVisibility(View.GONE);
					}
	
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);					
					TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (description != null)
						{
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
	
							final ScrollView scrollView = 
									(ScrollView)trackInfoView.findViewById(R.id.scrollview);
	
							// Restore the saved scroll position once the view is laid out
							if (scrollView != null)
							{
								// Posting waits until the dialog is laid out, since scrollTo on an
								// unmeasured view has nothing to scroll.
								scrollView.post(new Runnable()
								{
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (description != null) description.setVisibility(View.GONE);
					}
				}
				break;
				
			case 3:
				if (pendingTrack != null)
				{
					final AudioItem pendingItem = pendingTrack;

					// Live streams get listener metadata from MetadataFetchTask unless the uri
					// matches lastBadHtml, in which case only the title is shown. Other tracks use
					// AssetInfoTask for assets and StreamInfoTask for everything else.
					if (pendingItem.type.isLiveStream())
					{
						String html = pendingItem.uri;
						if (isNewHtml(html))
						{
							pendingTrack = pendingItem;

							Radio111249_DownloadListener listener =
									new Radio111249_DownloadListener(this, pendingItem);
							MetadataFetchTask task = new MetadataFetchTask(listener);
							pendingTask = task;
							task.execute(new String[]{pendingItem.uri});
						}
						else
						{
							// If no html fetched, then at least print track title.
							postTrackInfo(pendingItem, ListenerStats.empty());
						}
					}
					else
					{
						pendingTrack = pendingItem;

						Radio111249_TrackInfoCallback listener =
								new Radio111249_TrackInfoCallback(this, pendingItem);
						if (pendingItem.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							pendingTask = task;

							try
							{
								String uri = pendingItem.uri;
								String folder = (playlist != null ? playlist.folder : null);
								// Assets are opened relative to the playlist folder: folder
								// "music" and uri "a.mp3" give "music/a.mp3", and with no folder
								// the uri is used as is.
								String fileName =
										(folder != null && !"".equals(folder) ?
												folder + "/" + uri : uri);
								AssetFileDescriptor afd = getAssets().openFd(fileName);
								task.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e1)
							{
								// If the asset cannot be opened, the fetch is abandoned and the
								// basic track info is posted instead.
								e1.printStackTrace();
								pendingTask = null;
								pendingTrack = null;
								
								if (handler != null)
								{
									handler.post(new Radio111249_ShowTrackInfoRunnable(this, pendingItem));
								}
							}
						}
						else
						{
							StreamInfoTask task = new StreamInfoTask(listener);
							pendingTask = task;
							task.execute(new String[]{pendingItem.uri});
						}
					}
				}
				else
				{
					if (handler != null)
					{
						// With no pending track the error runnable is posted instead of a fetch.
						handler.post(new Radio111249_TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
        switch (requestCode)
        {
			case 1:
	        {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 &&
	                grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	    			setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
	        
			case 2:
	        {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 &&
	                grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	    			setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }
	        
			case 3:
	        {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 &&
	                grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	    			setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }

	        default:
	        {
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	        }
        }

        // Each permission result ends the pending request, whether it was granted or not.
        pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists are refreshed on return: an EXPANDED status expands again, and
		// a SAVED status reloads the file if it is at most one day old.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			
			final PlaylistStatus status = Radio111249_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
			{
				final long maxAgeMillis = 86400000; // one day
				requestPlaylistLoad(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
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
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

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
		// The scroll offset is captured only while the dialog is showing; otherwise any earlier
		// value is left out of the bundle.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the service if needed. The UI syncs when
		// onServiceConnected runs.
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;

			Intent ss = new Intent(
					"com.fenvanix.wisconsinusa.audio.action.START",
					null, this, AudioService.class);
			ss.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
			bindService(ss, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop nulls the fields, so
		// every start/stop cycle registers them exactly once.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.fenvanix.wisconsinusa.Radio111249.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fenvanix.wisconsinusa.Radio111249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenvanix.wisconsinusa.Radio111249.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenvanix.wisconsinusa.Radio111249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvanix.wisconsinusa.Radio111249.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		
		// Does nothing until the service is connected and playing this playlist.
		syncPlaybackUi();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable)
		{
			if (!Radio111249_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound || serviceStarting)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cached views are dropped so that later updates look them up again, and syncPlaybackUi
		// refreshes the title when trackTitleView is null.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshAction();

		if (blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int titleColor, int statusColor)
	{
		// -1 means no title colour was picked. A statusColor of -1 makes applyThemeColor derive
		// the colour from the theme.
		if (titleColor != -1)
		{
			toolbarColor = titleColor;
			LinearLayout audioView = (LinearLayout)findViewById(R.id.music_controls);
			if (audioView != null)
			{
				audioView.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColor(statusColor);
	}

	@Override
	protected void onUserLeaveHint()
    {
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private String getRingtoneLabel(int type)
	{
		// Called only with the three RingtoneManager types used in this class; any other value
		// throws.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
				
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
				
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a non-live track and,
	 * for ringtones, a phone radio, with a toast for each failure. It then hands the item, folder
	 * and type to SetRingtoneService.
	 */
	private void setRingtone(int index, int ringtoneType)
	{
		boolean externalStorageAvailable = "mounted".equals(Environment.getExternalStorageState());
		if (!externalStorageAvailable)
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
					getRingtoneLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = (playlist.isValidIndex(index) ? playlist
				.getItem(index) : null);
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getRingtoneLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		Intent svc = new Intent(this, SetRingtoneService.class);
		svc.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", item);
		svc.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		svc.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(svc);
	}
	
	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, so the saved state still carries
		// the title.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
	
	/**
	 * Selects the row first, then reads the item through the adapter and stops if none exists. It
	 * hands the playlist to the service, turns auto-play off, and starts playback at that index.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) item = (AudioItem)((AudioListAdapter)adapter).getItem(position);
		if (item == null)
		{
			return;
		}
		
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent ss = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());
			ss.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", position);
			startService(ss);
	
			// Nulling the view makes syncPlaybackUi set the title again from the service's
			// now-playing text.
			trackTitleView = null;
			
			// If not yet bound, the play intent is also used to bind, and syncPlaybackUi runs from
			// onServiceConnected.
			if (serviceBound == false)
			{
				serviceStarting = true;
				bindService(ss, serviceConnection, Context.BIND_AUTO_CREATE);
				// syncPlaybackUi() will be called when connected
			}
			else
			{
				syncPlaybackUi();
			}
		}
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			
			syncPlaybackUi();

			// A track that was already paused needs the blink started here, because no state
			// broadcast will arrive for it.
			if (audioService != null && isPlayingPlaylist() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null) blinker.start();
			}
			
			if (playlist != null && audioService != null)
			{
				// The service already has a playlist,
				// so we replace our playlist with its.

				Playlist newPlaylist = audioService.getPlaylist();
				// An empty service gets this playlist. A matching one is adopted instead, so the
				// activity and the service share one instance and its indices.
				if (newPlaylist == null || newPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(newPlaylist))
				{
					playlist = newPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						((AudioListAdapter)adapter).setPlaylist(newPlaylist);
					}
				}
				
				// Auto-play runs only if the service is stopped, or is paused on some other
				// playlist. Paused on this one, it is left as is.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() &&
						!playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay) playTrack(0);
					autoPlayPending = false;
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.fenvanix.wisconsinusa.Radio111249.PlaylistManager.action.SAVE",
				null, this,
				Radio111249_PlaylistManager.class);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME",
				"Radio111249_playlist.json");
		// The manager reads the playlist from this static slot, so it must be set before the SAVE
		// intent starts.
		Radio111249_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			
			// On connection the shared cache file is merged in first, then this activity's own
			// cache file is selected.
			audioCacheService.mergeCacheFile("audio_cache.dat");
			audioCacheService.selectCache("Radio111249_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheStatus = null;
		}
	};
	
	private SharedPreferences getPrefs()
	{
		// One preferences file holds PLAYLIST_MODE and REPEAT_MODE for the playlist modes.
		return getSharedPreferences(
				"com.fenvanix.wisconsinusa.AudioActivity",
				Context.MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to both the activity's and the service's playlist, since they can be
	 * different objects, persists it, and shows an optional toast.
	 */
	private void setShuffleMode(ShuffleMode mode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;
		
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	private void setRepeatMode(RepeatMode mode, String message)
	{
		// The service applies the repeat mode through its own setter instead of a direct playlist
		// field write.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		
		if (playlist != null)
			playlist.repeatMode = mode;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	private ShuffleMode getPlaylistMode()
	{
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
		// A stored name wins, and an unknown name makes valueOf throw. Without one, the mode comes
		// from the playlist, then the service, then SEQUENTIAL.
		ShuffleMode mode = (savedMode != null ? ShuffleMode.valueOf(savedMode) : null);
		if (mode == null)
		{
			
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	private void savePlaybackState()
	{
		if (layoutManager == null)
		{
			return;
		}

		// -1 (no fully visible row) is stored as 0, and refreshList scrolls back to this row.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1)
		{
			index = 0;
		}
		SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);

				if (playlist != null)
				{
					final AudioService.PlaybackState state = playlist.playbackState;
					editor.putString("playerState", state.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	private boolean isPlayingPlaylist()
	{
		// True only when the service's playlist matches the activity's; most UI updates depend on
		// this.
		return (audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist()));
	}
	
	private boolean canWriteSettings()
	{
		boolean canWriteSettings;
		
	    // Before Android M apps needed no special grant to write system settings, so true is
	    // returned there.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	    {
	    	canWriteSettings = Settings.System.canWrite(this);
	    }
	    else
	    {
	    	canWriteSettings = true;
	    }

	    return canWriteSettings;
	}
	
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	    if (manager != null)
	    {
	        int phoneType = manager.getPhoneType();
	        return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
	    }
	    // A missing telephony manager is treated as having telephony.
	    return true;
	}

	private void showRefreshAction()
	{
		// Without the menu item yet, remember to show the progress once it exists.
		boolean saveProgress = true;
		
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			saveProgress = false;
		}
		
		// refreshInProgress stays true only when the item was missing, so onCreateOptionsMenu can
		// show the progress later.
		refreshInProgress = saveProgress;
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Also clears a deferred request, so a later menu build does not show a stale spinner.
		refreshInProgress = false;
	}

	private void refreshList()
	{
		if (recyclerView == null) return;
		
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		
		// The adapter is created on the first call, and later calls only swap its playlist. Either
		// way the list scrolls to the saved listIndex.
		if (adapter == null)
		{
			adapter = new AudioListAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_radio111249);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			adapter = recyclerView.getAdapter();
			if (adapter != null)
				((AudioListAdapter)adapter).setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
		
		if (playlist != null && audioService != null)
		{
			// Uses the same auto-play rule as onServiceConnected, whichever of the two runs with
			// both a playlist and a service first consumes the request.
			if (autoPlayTrack >= 0)
			{
				Playlist newPlaylist = audioService.getPlaylist();
				boolean isPlayingPlaylist = playlist.matches(newPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				Playlist newPlaylist = audioService.getPlaylist();
				boolean isPlayingPlaylist = playlist.matches(newPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
	
	private void adjustPlaylistForService(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null) return;
		
		// When the service holds a different playlist object that matches the new one, the
		// service's current track stays selected. Its index is used if it still points at that
		// track; otherwise the track is found in the new list by item, then by uri.
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.ensureInitialized();
			if (!servicePlaylist.equals((Object) playlist))
			{
				// A service playlist that does not match is left alone, and the new list is not
				// given to the service.
				if (!servicePlaylist.matches(newPlaylist)) return;
				
				// Keep the track the service is on selected in the new playlist
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
						audioService.getCurrentItem()))
				{
					AudioItem current = audioService.getCurrentItem();
					if (current != null)
					{
						index = newPlaylist.indexOf(current);
						if (index == -1)
							index = newPlaylist.indexOfUri(current.uri);
					}
					else
					{
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			// The new list copies the service's playback state, and then the service takes the new
			// list.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}
	
	private void syncPlaybackUi()
	{
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title comes from the service only when the view reference was dropped
				// (onStop, playTrack or first use).
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				final int positionSecs = audioService.getCurrentPosition();

				// -1 means no position, shown as 0:00.
				setTimeText(positionSecs != -1 ? TimeFormatter.format(positionSecs) : "0:00");

				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updateControls(audioService.isPlaying());
		}
	}
	
	private void expandPlaylist()
	{
		// The playlist manager service expands the playlist from the track resources.
		Intent intent = new Intent(
				"com.fenvanix.wisconsinusa.Radio111249.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio111249_PlaylistManager.class);

		PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio111249/radio_playlist_482859_504518_111249";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		expander.repeatMode = repeatMode;
		expander.ownerClassName = getClass().getName();
		
		// The manager expands the playlist set here, using the resource ids sent below, and saves
		// it afterwards; its PLAYLIST_EXPANDED broadcast hands the result back.
		Radio111249_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio111249_track_files);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio111249_track_titles);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio111249_track_descriptions);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio111249_track_types);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME",
				"Radio111249_playlist.json");
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The refresh progress stays on until the expanded broadcast or an expand error hides it.
		showRefreshAction();
	}
}
