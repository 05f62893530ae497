/*
 * Plays a radio playlist. It shows the tracks in a RecyclerView and drives playback through a
 * bound AudioService. The playlist either comes from the PlaylistManager service, which loads the
 * saved JSON file or expands the resource arrays and answers with local broadcasts, or is built
 * directly from the resource arrays when it cannot be expanded. Each loaded playlist is handed to
 * the service so both share the same current track and playback state. AudioServiceReceiver keeps
 * the title, elapsed time, progress bar and play/pause buttons in step with the service. onStart
 * binds the service and registers the receivers, and onStop undoes both. Context-menu actions
 * cover sharing, track info dialogs, setting a track as a system sound through a permission chain,
 * and cache downloads.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for the control buttons and its own item and context-menu
 * listener for the AudioListAdapter rows. Everything it does runs through the playlist and
 * audioService fields.
 */
public class Radio111253 extends AndromoActivity	implements 
														View.OnClickListener,
														AudioListAdapter.ItemClickListener,
														AudioListAdapter.ContextMenuListener
														{
	
	// Brings the cache state of every playlist item in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {

		/**
		 * The owning activity. doInBackground and onPostExecute dereference it without a null
		 * check, so it must be assigned before execute() is called.
		 */
		Radio111253 activity;

		/**
		 * Returns a Boolean that is true when at least one cache entry was rewritten, so
		 * onPostExecute can skip a redraw when nothing moved. Storage and network availability are
		 * read once per run, not once per item.
		 */
		@Override
		protected final Object doInBackground(Object args[]) {
			// The field is read here only for the null check. The loops below go back through
			// this.activity.playlist each time, so a playlist swapped on the main thread mid-run
			// is picked up by later iterations.
			Playlist playlist = this.activity.playlist;
			boolean changed = false;
			if (playlist != null && this.activity.audioCacheService != null) {
				boolean storageAvailable = CacheConditions.isStorageAvailable();
				boolean networkAvailable = CacheConditions.canDownload();
				if (this.activity.audioService != null) {
					// When the service holds a different playlist, the current item is replaced by
					// AudioItem.empty(), so no row here matches the service's current track.
					boolean isActivePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					AudioItem currentItem = isActivePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on every pass, so cancel(true) from onStop ends
					// the walk between items, not only before it starts.
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (this.activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								// An entry flagged as cached loses the flag when storage is
								// unavailable or its file no longer exists under the cache
								// service's path.
								if (cacheItem.cached) {
									if (!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
										this.activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										this.activity.audioCacheService.setDownloaded(uri, true);
									} else {
										this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state is read from the cacheItem fetched above, after any
								// setDownloaded or setState call in this iteration.
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only when the network allows
								// it, and only for downloadable items that are not live streams.
								// Starting a download does not set changed.
								if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isActivePlaylist || !isCurrent)) {
									// A row left in PLAYING or STREAMING while it is not the
									// service's current item, or while the service holds another
									// playlist, is reset to STOPPED so only one row shows as
									// active.
									this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused. When the service is neither playing
							// nor paused, for example stopped or preparing, continue leaves the
							// row's state as it was.
							if (isActivePlaylist && isCurrent) {
								CacheItem.CacheState playState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								this.activity.audioCacheService.setState(uri, playState);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the file-versus-flag reconciliation runs.
					// Play states are not touched, and queued downloads are not started.
					int count = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (this.activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								// A cached entry whose file is still present hits continue, which
								// skips the shared changed = true below. Only entries that were
								// rewritten count as changes.
								if (cacheItem.cached) {
									if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									this.activity.audioCacheService.setDownloaded(uri, false);
								} else {
									// Uncached entries in any state other than DOWNLOADED are left
									// alone.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										this.activity.audioCacheService.setDownloaded(uri, true);
									} else {
										this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The result is boxed because the raw AsyncTask signature carries Object values.
			// onPostExecute unboxes it again.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
			
		}

		@Override
		protected final void onPostExecute(Object resultObject) {
			Boolean result = (Boolean)resultObject;
			// The adapter is refreshed only when the task was not cancelled and something changed.
			// A cancelled run never redraws the list.
			if(!this.isCancelled() && result && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if(adapter != null) {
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

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each playback broadcast is routed on its action string.
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this activity's playlist, so
			// playback of another playlist does not change this screen's controls.
			if (Radio111253.this.isPlayingThisPlaylist()) {
				String text;
				int position;
				// STATE_CHANGED carries the state as the name of a PlaybackState constant.
				if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action)) {
					text = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
					intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// constant, and NullPointerException when the extra is missing.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(text);
					switch (state) {
					// Preparing takes the service's now-playing text as the title, shows the pause
					// button, and resets the elapsed time and progress to zero before audio
					// starts.
					case Preparing:
						if (Radio111253.this.audioService != null) {
							Radio111253.this.setTrackTitle(Radio111253.this.audioService.getNowPlayingText());
						}

						Radio111253.this.updatePlayPauseButtons(true);
						if (Radio111253.this.progressBlinker != null && Radio111253.this.currentTimeView != null) {
							Radio111253.this.progressBlinker.stop();
							Radio111253.this.currentTimeView.setVisibility(0);
						}

						if (Radio111253.this.progressBar != null) {
							Radio111253.this.progressBar.setProgress(0);
						}

						Radio111253.this.setCurrentTimeText("0:00");
						break;
					// On Stopped the seek bar is looked up again, because onStop sets progressBar
					// to null. Progress and time go back to 0:00 and the play button returns.
					case Stopped:
						if (Radio111253.this.progressBar == null) {
							Radio111253.this.progressBar = (SeekBar) Radio111253.this.findViewById(R.id.seekbar);
						}

						if (Radio111253.this.progressBar != null) {
							Radio111253.this.progressBar.setProgress(0);
						}

						Radio111253.this.setCurrentTimeText("0:00");
						Radio111253.this.updatePlayPauseButtons(false);
						if (Radio111253.this.progressBlinker != null && Radio111253.this.currentTimeView != null) {
							Radio111253.this.progressBlinker.stop();
							Radio111253.this.currentTimeView.setVisibility(0);
						}

						// The title is blanked on stop unless it currently holds the no_track
						// text, which is left showing.
						if (Radio111253.this.statusText != null && !Radio111253.this.statusText.equals(Radio111253.this.getString(R.string.no_track))) {
							Radio111253.this.setTrackTitle("");
						}
						break;
					// On Playing, updatePlaybackUi restarts the once-a-second progress updater,
					// and the blinking elapsed time is cleared and made visible.
					case Playing:
						Radio111253.this.updatePlaybackUi();
						Radio111253.this.updatePlayPauseButtons(true);
						if (Radio111253.this.progressBlinker != null && Radio111253.this.currentTimeView != null) {
							Radio111253.this.progressBlinker.stop();
							Radio111253.this.currentTimeView.setVisibility(0);
						}
						break;
					// On Paused the elapsed time starts blinking. The blinker is stopped again by
					// the Preparing, Stopped and Playing cases and by onStop.
					case Paused:
						Radio111253.this.updatePlayPauseButtons(false);
						if (Radio111253.this.progressBlinker != null) {
							Radio111253.this.progressBlinker.start();
						}
						break;
					default:
						break;
					}

					// Every state change redraws the list so the play-state indicator moves to the
					// right row.
					RecyclerView.Adapter adapter = Radio111253.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else{
					// POSITION_CHANGED moves the progress bar when it exists and always updates
					// the time text. TimeFormatter formats the position value from the extra.
					if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action)) {
						if (Radio111253.this.progressBar != null) {
							position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
							Radio111253.this.progressBar.setProgress(position);
							Radio111253.this.setCurrentTimeText(TimeFormatter.format(position));
						} else {
							position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
							Radio111253.this.setCurrentTimeText(TimeFormatter.format(position));
						}
					} else{
						// NOW_PLAYING_TEXT_CHANGED updates the title bar.
						if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
							text = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
							// Non-empty text replaces the title, except in the case checked below.
							if (text != null && text.length() != 0) {
								// While the service is stopped and the title is something other
								// than no_track, incoming text is turned into an empty title.
								// Metadata that arrives after a stop therefore does not bring the
								// last title back.
								if (Radio111253.this.audioService != null && Radio111253.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio111253.this.statusText != null && !Radio111253.this.statusText.equals(Radio111253.this.getString(R.string.no_track))) {
									text = "";
								}
							} else {
								// A missing or empty now-playing text falls back to the no_track
								// string.
								text = Radio111253.this.getString(R.string.no_track);
							}

							Radio111253.this.setTrackTitle(text);
						} else if(!"com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(action)) {
							if ("com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action)) {
								text = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");
								if (text != null) {
									Radio111253.this.setTrackTitle(text);
								}
							}
						}
					}					
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the replies of the PlaylistManager service to the LOAD, EXPAND and SAVE
			// requests sent by loadPlaylist, expandPlaylist and savePlaylist.
			String action = intent.getAction();
			// Whether to rebind is decided before this.playlist is replaced. The service takes the
			// new playlist only when it holds none or holds one matching the old local playlist,
			// so playback of another playlist is left alone.
			boolean bind = false;
			if ("com.fenvanix.wisconsinusa.Radio111253.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().matches(playlist))) {
					bind = true;
				}

				// A loaded playlist always starts with repeat OFF. Shuffle comes from
				// getShuffleMode, which prefers the saved preference.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio111253.this.getShuffleMode();
				// The manager hands back its result through a static slot, not through the intent.
				// A null slot leaves the current playlist and UI untouched.
				Playlist loaded = Radio111253_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					Radio111253.this.playlist = loaded;
					Radio111253.this.playlist.repeatMode = repeatMode;
					Radio111253.this.playlist.shuffleMode = shuffleMode;
					// syncService runs before the adapter refresh, so the list is drawn with the
					// current index and playback state copied from the service.
					Radio111253.this.syncService(Radio111253.this.playlist);
					Radio111253.this.refreshPlaylistAdapter();
					// After a load the playlist is written straight back through the manager,
					// which stores the repeat and shuffle values set above.
					Radio111253.this.savePlaylist();
					// syncService already calls setPlaylist when the service's playlist matches,
					// so this line mainly covers a service that holds no playlist yet.
					if (bind) {
						Radio111253.this.audioService.setPlaylist(Radio111253.this.playlist);
						Radio111253.this.audioService.playerType = 3;
					}

					Radio111253.this.updatePlaybackUi();
					// A paused session shows the blinking elapsed time again after the playlist is
					// reloaded.
					if (audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			} else {
				// When no saved playlist could be loaded, or it is older than the allowed age, the
				// playlist is rebuilt from resources.
				if ("com.fenvanix.wisconsinusa.Radio111253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					Radio111253.this.expandPlaylist();
				} else{
					// An expanded playlist is applied the same way as a loaded one, without the
					// explicit save: expandPlaylist asked the manager to save after expanding.
					if ("com.fenvanix.wisconsinusa.Radio111253.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
						if (audioService != null
								&& (audioService.getPlaylist() == null || audioService
										.getPlaylist().matches(playlist))) {
							bind = true;
						}

						// Repeat is forced OFF and shuffle is read from preferences, matching the
						// LOADED branch.
						Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
						Playlist.ShuffleMode shuffleMode = Radio111253.this.getShuffleMode();
						Playlist loaded = Radio111253_PlaylistManager.getCurrentPlaylist();
						if (loaded != null) {
							Radio111253.this.playlist = loaded;
							Radio111253.this.playlist.repeatMode = repeatMode;
							Radio111253.this.playlist.shuffleMode = shuffleMode;
							Radio111253.this.syncService(Radio111253.this.playlist);
							Radio111253.this.refreshPlaylistAdapter();
							if (bind) {
								Radio111253.this.audioService.setPlaylist(Radio111253.this.playlist);
								Radio111253.this.audioService.playerType = 3;
							}
						}

						// The refresh spinner is hidden even when the slot was empty, so a failed
						// expansion does not leave it running.
						Radio111253.this.hideRefreshProgress();
					} else {

						String stringExtra;
						// PLAYLIST_SAVED needs no handling. For ERROR, the STATUS extra names a
						// PlaylistStatus constant.
						if (!"com.fenvanix.wisconsinusa.Radio111253.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
							if ("com.fenvanix.wisconsinusa.Radio111253.PlaylistManager.broadcast.ERROR".equals(action)) {
								stringExtra = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");
								if (stringExtra != null) {
									// valueOf throws when the extra does not name a PlaylistStatus
									// constant.
									PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
									switch (status) {
									case ERROR_SAVING:
									case ERROR_LOADING:
										break;
									// Only an expansion failure has visible state to undo: the
									// refresh spinner started by expandPlaylist.
									case ERROR_EXPANDING:
										hideRefreshProgress();
										break;
									default:
										break;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET".equals(action)
					&& "com.fenvanix.wisconsinusa.SetRingtoneService.ERROR".equals(action)) {
				;
			}
		}
	}

	/**
	 * Static, so one reachability helper is shared by every instance. isParentReachable uses it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentReachability activityHelper = new AndromoActivity.ParentReachability();
	private static boolean autoRefresh = true;
	/**
	 * -1 means the station id has not been looked up yet. onCreate fills it from StationUtils, and
	 * the share actions use it for the station name fallback.
	 */
	int shareAppId = -1;
	/**
	 * A pending sound-setting request that waits for a permission. The code is 1 for ringtone, 2
	 * for notification or 3 for alarm, and the arg is the playlist index. Both are -1 when nothing
	 * is pending, and every dialog exit, result callback or direct start resets them.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestArg = -1;
	private PlayerType playerType;
	private Toast toast;
	private int toolbarColor;
	private int toolbarTextColor;
	private int toolbarTextColorAlt;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBound is set once the connection delivers the service. serviceBinding is set when
	 * bindService is called. onStart binds only when both are false, and onStop unbinds when
	 * either is true.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private boolean cacheBound;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private boolean canSetRingtone;
	private boolean canSetNotificationSound;
	private boolean canSetAlarmSound;
	private boolean canShare;
	private boolean showShareAction;
	private MenuItem refreshMenuItem;
	private boolean configChanging;
	/**
	 * The track-info dialog (id 2) takes its text from these fields in onPrepareDialog. They are
	 * saved and restored with the instance state so the dialog survives recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * The stream URI compared by isNewHtml. A live stream whose URI equals this value skips the
	 * metadata fetch and shows empty stats. Declared volatile and kept across recreation under the
	 * LastBad7Html key.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being fetched for the progress dialog (id 3). A non-null value
	 * restored in onCreate means a fetch was running, which forces an immediate playlist load.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item. Only expandable playlists need it.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when showRefreshProgress runs before the menu exists. onCreateOptionsMenu sees the flag
	 * and starts the spinner then.
	 */
	private boolean refreshAnimating;
	/**
	 * Set only on a fresh launch that did not come from a notification, and cleared once an
	 * autoplay attempt has been made.
	 */
	private boolean autoPlayOnStart;
	private int autoPlayTrack;
	/**
	 * Decides whether the playlist goes through the PlaylistManager (load, expand, save) or is
	 * built directly from the resource arrays.
	 */
	private boolean playlistExpandable;
	private CacheServiceHandle trackLoader;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The phase of the pause blink. Each blinker tick shows or hides the elapsed time depending on
	 * it, then flips it.
	 */
	private boolean progressBlinkOn;
	private BlinkTimer progressBlinker;
	private final Handler mainHandler;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private String statusText;
	private SeekBar progressBar;
	/**
	 * The display rotation recorded in onCreate. -1 until it has been read.
	 */
	private int lastRotation;
	private CacheSyncTask cacheTask;
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	/**
	 * Re-posts itself every 1000 ms while the service is playing, and stops posting when playback
	 * stops.
	 */
	private Runnable progressUpdater;

	/**
	 * The connections and runnables are built once here and reused across every bind and unbind
	 * cycle and every post.
	 */
	public Radio111253() {
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.toolbarTextColor = -536870913;
		this.toolbarTextColorAlt = -536870913;
		this.serviceBound = false;
		this.serviceBinding = false;
		this.canSetRingtone = false;
		this.canSetNotificationSound = false;
		this.canSetAlarmSound = false;
        this.canShare = true;
        this.showShareAction = true;
		this.progressBlinkOn = false;
		this.mainHandler = new Handler();
		this.lastRotation = -1;
		// -1 means no track was requested through the AutoPlayTrack extra.
		this.autoPlayTrack = -1;
		// On connect the service is stored, the UI is brought up to date, and the local playlist
		// is reconciled with the one the service holds.
		this.audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder) {
				// The service comes from the binder's serviceRef. The checks below allow for a
				// null result.
				AudioService resultService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
				
				Radio111253.this.audioService = resultService;
				Radio111253.this.serviceBound = true;
				Radio111253.this.updatePlaybackUi();
				if(Radio111253.this.audioService != null && 
					Radio111253.this.isPlayingThisPlaylist() && 
					Radio111253.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused &&
					progressBlinker != null) {
					progressBlinker.start();
                }
                // Reconciling needs both a local playlist and the service. Without a local
                // playlist the PLAYLIST_LOADED or PLAYLIST_EXPANDED handlers do this later.
                if(playlist != null && audioService != null) {
					Playlist previousPlaylist = audioService.getPlaylist();
					// A service with no playlist, or an empty one, simply takes this activity's
					// playlist without starting playback.
					if(previousPlaylist == null || previousPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					} else if(playlist.matches(previousPlaylist)) {
						playlist = previousPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) Radio111253.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(previousPlaylist);
						}
					}
					// A track requested through the AutoPlayTrack extra takes precedence over
					// autoPlayOnStart. Both are consumed once. refreshPlaylistAdapter consumes
					// them too, so whichever runs first with both a playlist and a bound service
					// decides. As there, autoplay runs only when the service is stopped, or
					// paused on another playlist.
					boolean isSame = playlist.matches(audioService.getPlaylist());
					boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isSame;
					if(autoPlayTrack >= 0) {
						if(canAutoPlay) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayOnStart = false;
					} else if(autoPlayOnStart) {
						if(canAutoPlay) {
							playTrack(0);
						}
						autoPlayOnStart = false;
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				// Only the flag is cleared. The audioService reference stays until onDestroy.
				Radio111253.this.serviceBound = false;
			}
		};
		this.cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, 
					IBinder binder) {
				// The cache service first merges the shared audio_cache.dat entries, then selects
				// this activity's own cache file.
				AudioCacheService resultService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
				
				Radio111253.this.audioCacheService = resultService;
				Radio111253.this.cacheBound = true;
				Radio111253.this.audioCacheService.mergeCacheFile("audio_cache.dat");
				Radio111253.this.audioCacheService.selectCache("Radio111253_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				Radio111253.this.cacheBound = false;
				// trackLoader is dropped together with the cache binding.
				Radio111253.this.trackLoader = null;
			}
		};
		// Toggles the elapsed time on and off while playback is paused.
		this.progressBlinker = new BlinkTimer(
			new Runnable() {
				@Override
				public final void run() {
					// Each tick toggles the time view. With the flag false it goes INVISIBLE and
					// the flag becomes true, and the next tick shows it again, giving one on/off
					// cycle every two ticks.
					if(Radio111253.this.currentTimeView != null) {
						if(Radio111253.this.progressBlinkOn) {
							Radio111253.this.currentTimeView.setVisibility(0);
						} else {
							Radio111253.this.currentTimeView.setVisibility(4);
						}

						Radio111253.this.progressBlinkOn = !Radio111253.this.progressBlinkOn;
					}
				}
			}
		);
		// Runs first from updatePlaybackUi's delayed post and then re-posts itself. A position of
		// -1 shows as 0:00.
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if(Radio111253.this.audioService != null) {
					int position;
					if(Radio111253.this.progressBar != null) {
						position = Radio111253.this.audioService.getCurrentPosition();
						// getCurrentPosition returns -1 when no position is available. The bar is
						// still set to -1, which resets it, and the text shows 0:00.
						if(position != -1) {
							Radio111253.this.progressBar.setProgress(position);
							Radio111253.this.setCurrentTimeText(TimeFormatter.format(position));
						} else {
							Radio111253.this.progressBar.setProgress(position);
							Radio111253.this.setCurrentTimeText("0:00");
						}

						// The next tick is scheduled only while playing. A pause or stop therefore
						// ends the cycle after at most one more tick.
						if(Radio111253.this.audioService.isPlaying()) {
							long delay = 1000L;
							Radio111253.this.progressBar.postDelayed(Radio111253.this.progressUpdater, delay);
						}

					} else {
						position = Radio111253.this.audioService.getCurrentPosition();
						if(position != -1) {
							Radio111253.this.setCurrentTimeText(TimeFormatter.format(position));
						} else {
							Radio111253.this.setCurrentTimeText("0:00");
						}

						if(Radio111253.this.audioService.isPlaying()) {
							long delay = 1000L;
							Radio111253.this.currentTimeView.postDelayed(Radio111253.this.progressUpdater, delay);
						}

					}
				}
			}
		};
	}

	/**
	 * Builds the share text. With no title it falls back to the URI, or else is empty.
	 * Otherwise album, artist and year are added in that order inside parentheses, skipping empty
	 * ones, and a URL item gets its URI appended. Example: title "Song", artist "Band", year
	 * "1999" and no album give "Song (Band, 1999)" inside the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		// Accumulates the result text, starting empty.
		String notPlayingString = "";
		if(item == null) {
			return "";
		} else {
			String title = item.title;
			if(title == null || title.length() <= 0) {
				if(item.uri != null && item.uri.length() > 0) {
					notPlayingString = item.uri;
				}

				// With no title, a URI "x" gives listening_to formatted with "x". An item with
				// neither title nor URI gives an empty string, which the callers replace with the
				// station name.
				return notPlayingString.length() > 0 ? this.getString(R.string.listening_to, notPlayingString) : "";
			} else {
				String albumName = item.album;
				String artistName = item.artist;
				String yearNumber = item.year;
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;
				if(albumName != null && albumName.length() > 0) {
					hasAlbum = true;
				}

				if(artistName != null && artistName.length() > 0) {
					hasArtist = true;
				}

				if(yearNumber != null && yearNumber.length() > 0) {
					hasYear = true;
				}

				// Album, artist and year are joined with ", " in that order. Album "A" alone gives
				// "Song (A)", and artist plus year without album gives "Song (Band, 1999)".
				notPlayingString = title;
				if(hasAlbum || hasArtist || hasYear) {
					notPlayingString = notPlayingString + " (";
					if(hasAlbum) {
						notPlayingString = notPlayingString + albumName;
						if(hasArtist) {
							notPlayingString = notPlayingString + ", " + artistName;
						}

						if(hasYear) {
							notPlayingString = notPlayingString + ", " + yearNumber;
						}
					} else if(hasArtist) {
						notPlayingString = notPlayingString + artistName;
						if(hasYear) {
							notPlayingString = notPlayingString + ", " + yearNumber;
						}
					} else if(hasYear) {
						notPlayingString = notPlayingString + yearNumber;
					}

					notPlayingString = notPlayingString + ")";
				}

				// Only items whose URI is shareable get it appended after a space, for example
				// "Song (Band) http-uri".
				if(item.hasShareableUri()) {
					if(notPlayingString.length() > 0) {
						notPlayingString = notPlayingString + " ";
					}

					notPlayingString = notPlayingString + item.uri;
				}

				return this.getString(R.string.listening_to, notPlayingString);
			}
		}
	}

	/**
	 * Records the pending request, then makes sure external-storage write permission is held
	 * before starting SetRingtoneService. requestCode 1, 2 or 3 selects ringtone, notification or
	 * alarm, and itemIndex is the playlist row.
	 */
	private void handleSoundPermission(int requestCode, int itemIndex) {
			this.permissionRequestCode = requestCode;
			this.permissionRequestArg = itemIndex;
			// A result other than 0 (PERMISSION_GRANTED) means permission is missing. The request
			// then finishes in onRequestPermissionsResult, which reads the stored index.
			if (ContextCompat.checkSelfPermission(this,
					"android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
				// When the platform says a rationale should be shown, the user sees an explanation
				// dialog first, and the system request is made only on OK.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						"android.permission.WRITE_EXTERNAL_STORAGE")) {
					this.showPermissionDialog(
							this.getString(R.string.file_save_permission_request),
							new DialogInterface.OnClickListener() {

								@Override
								public final void onClick(
										DialogInterface dialog, int which) {
									// Cancel, or any button other than OK, drops the pending
									// request so a later result cannot act on a stale index.
									switch (which) {
									case DialogInterface.BUTTON_NEGATIVE: {
										Radio111253.this.permissionRequestCode = -1;
										Radio111253.this.permissionRequestArg = -1;
										break;
									}
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat
												.requestPermissions(
														Radio111253.this,
														new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
														Radio111253.this.permissionRequestCode);
										break;
									}
									default: {
										Radio111253.this.permissionRequestCode = -1;
										Radio111253.this.permissionRequestArg = -1;
									}
									}
								}
							},
							new DialogInterface.OnCancelListener() {
								@Override
								public final void onCancel(
										DialogInterface dialog) {
									Radio111253.this.permissionRequestCode = -1;
									Radio111253.this.permissionRequestArg = -1;
								}
							});
				} else {
					// The sound type code doubles as the permission request code, so
					// onRequestPermissionsResult can tell which sound to set.
					ActivityCompat.requestPermissions(
							this,
							new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
							requestCode);
				}
			} else {
				// Permission is already held, so the sound is set immediately. Unknown codes fall
				// through and only clear the pending request.
				switch (requestCode) {
				case 1: {
					this.startSetSoundService(itemIndex,
							RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					this.startSetSoundService(itemIndex,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					this.startSetSoundService(itemIndex,
							RingtoneManager.TYPE_ALARM);
					break;
				}
				}
				// Cleared after the direct start, because no result callback will follow.
				this.permissionRequestCode = -1;
				this.permissionRequestArg = -1;
			}
	}

	/**
	 * Asks the PlaylistManager service to load Radio111253_playlist.json. A file older than
	 * maxAgeMillis counts as not loaded. PlaylistManagerReceiver handles the LOADED and NOT_LOADED
	 * broadcasts that answer it.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent msg = new Intent("com.fenvanix.wisconsinusa.Radio111253.PlaylistManager.action.LOAD", null, this, Radio111253_PlaylistManager.class);
		msg.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111253_playlist.json");
		// 0 forces a fresh result. onCreate and onRestart otherwise pass 86400000 ms, which is 24
		// × 60 × 60 × 1000, one day.
		msg.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(msg);
}

	/**
	 * Called from fetch callbacks and on failure. It clears the fetch bookkeeping, then posts to
	 * the main thread to replace the progress dialog (3) with the info dialog (2).
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		this.infoTask = null;
		this.trackInfoItem = null;
		// mainHandler is final and assigned in the constructor, so the post always happens.
		if(this.mainHandler != null) {
			this.mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed, not just dismissed, so the next info request
					// builds a fresh one.
					Radio111253.this.removeDialog(3);
					String shoutcast = "";
					String crLf = System.getProperty("line.separator");
					// Stats are used only when present and not the shared empty instance, which is
					// compared by identity. Each stats value then gets its own line: status,
					// current and unique listeners, peak, max and bitrate.
					if(stats != null && stats != ListenerStats.empty()) {
						if(stats.getSongTitle().length() > 0) {
							Radio111253.this.trackInfoTitle = item.title + crLf + crLf + stats.getSongTitle();
						} else {
							Radio111253.this.trackInfoTitle = item.title;
						}

						// A non-zero streamStatus shows as online, and zero as offline.
						String onOffLine = Radio111253.this.getString(stats.streamStatus != 0?R.string.metadata_status_online: R.string.metadata_status_offline);
						shoutcast = onOffLine + crLf + Radio111253.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)}) + crLf + Radio111253.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(stats.peakListeners)}) + crLf + Radio111253.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(stats.maxListeners)}) + crLf + Radio111253.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(stats.bitrate)});
					} else {
						Radio111253.this.trackInfoTitle = item.title;
					}

					Radio111253.this.trackInfoShoutcast = shoutcast;
					// Live-stream info has no artist, album or year, so those sections are cleared
					// and onPrepareDialog hides them.
					Radio111253.this.trackInfoArtist = "";
					Radio111253.this.trackInfoAlbum = "";
					Radio111253.this.trackInfoYear = "";
					Radio111253.this.trackInfoDescription = item.description;
					Radio111253.this.trackInfoScrollY = 0;
					Radio111253.this.showingTrackInfo = true;
					Radio111253.this.showDialog(2);
					Radio111253.this.isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The view is looked up lazily and cached. Calls made before the controls are inflated are
	 * dropped.
	 */
	private void setCurrentTimeText(String text) {
		if(this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}

		if(this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, and persists it under REPEAT_MODE.
	 * No toast appears for a null or empty message, as in the menu path.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if(this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		// commit() writes synchronously. A null preferences object or editor skips persistence
		// only.
		SharedPreferences prefs = this.getAppPreferences();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}

	}
	
	/**
	 * The service's playlist object is updated separately, because it can be a different instance
	 * from this.playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		Playlist shuffleInstance = null;
		if(this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}

		if(this.audioService != null) {
			shuffleInstance = this.audioService.getPlaylist();
		}

		// The mode is saved under PLAYLIST_MODE, which getShuffleMode reads back first.
		if(shuffleInstance != null) {
			shuffleInstance.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = this.getAppPreferences();
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}
	}	

	/**
	 * One listener receives both buttons and tells them apart by the which argument. A back-press
	 * or outside tap goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * The pause button shows and play hides only when stateBoolean is true and this playlist is in
	 * the service. For example, true while another playlist plays still shows play.
	 */
	private void updatePlayPauseButtons(boolean stateBoolean) {
		int playing = R.id.play;
		boolean isPlayingThisPlaylist = false;
		// Any other case shows play and hides pause. Visibility values 0 and 8 are View.VISIBLE
		// and View.GONE.
		if(stateBoolean && this.isPlayingThisPlaylist()) {
			isPlayingThisPlaylist = true;
		}

		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(playing);
		}

		if(this.playButton != null) {
			if(isPlayingThisPlaylist) {
				this.playButton.setVisibility(8);
			} else {
				this.playButton.setVisibility(0);
			}
		}

		int pause = R.id.pause;
		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(pause);
		}

		if(this.pauseButton != null) {
			if(isPlayingThisPlaylist) {
				this.pauseButton.setVisibility(0);
			} else {
				this.pauseButton.setVisibility(8);
			}
		}

	}

	/**
	 * True for a non-null URI that differs from lastBadHtml. A null URI gives false.
	 */
	private boolean isNewHtml(String uri
	) {
		boolean isNew = false;
		if(uri != null && !uri.equals(this.lastBadHtml)) {
			isNew = true;
		}

		return isNew;
	}

	/**
	 * Empty or null file names and an unbound cache service all count as no file.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getPath(fileName)).exists();
	}
	
	/**
	 * Stores the pending sound request and, on OK, opens the system screen for modifying system
	 * settings. onActivityResult with code 50 resumes the chain through handleSoundPermission.
	 */
	private void handleWriteSettingsPermission(int ringtoneType, int args) {
		this.permissionRequestCode = ringtoneType;
		this.permissionRequestArg = args;
		this.showPermissionDialog(
				this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog,
							int which) {
						
						// The result is read from the dialog button. Only OK keeps the pending
						// request alive.
						switch(which) {
						case DialogInterface.BUTTON_NEGATIVE:
	                        Radio111253.this.permissionRequestCode = -1;
	                        Radio111253.this.permissionRequestArg = -1;
	                        return;
						case DialogInterface.BUTTON_POSITIVE:
	                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
	                        // The package: URI scopes the settings screen to this app.
	                        intent.setData(Uri.parse("package:com.fenvanix.wisconsinusa"));
	                        Radio111253.this.startActivityForResult(intent, 50);
	                        return;
						default:
	                        Radio111253.this.permissionRequestCode = -1;
	                        Radio111253.this.permissionRequestArg = -1;
	                        return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(
							DialogInterface dialog) {
						Radio111253.this.permissionRequestCode = -1;
						Radio111253.this.permissionRequestArg = -1;
					}
				});
	}

	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			// Length 0 is Toast.LENGTH_SHORT.
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", 0);
			}

			if(this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * -1 asks for the color to come from the toolbar theme. If that attribute does not resolve,
	 * toolbarTextColor keeps its previous value.
	 */
	private void applyToolbarColors(int textColor) {
		int themeResId;
		// A theme resolution result of 0 means the attribute is absent.
		if(textColor == -1) {
			themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if(themeResId != 0) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
				this.toolbarTextColor = textColor;
			}
		} else {
			this.toolbarTextColor = textColor;
		}

		// The alternate color defaults to the main text color and is replaced by the theme accent
		// when the theme resolves.
		this.toolbarTextColorAlt = this.toolbarTextColor;
		themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if(themeResId != 0) {
			this.toolbarTextColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeResId), this.toolbarTextColor);
		}

		ImageView playButton = (ImageView) this.findViewById(R.id.play);
		if(playButton != null) {
			playButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(this.toolbarTextColor);
		}
		textView = (TextView) this.findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(this.toolbarTextColor);
		}
		
		ImageView stopButton = (ImageView) this.findViewById(R.id.stop);
		if(stopButton != null) {
			stopButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Checks run in order: storage mounted, a playlist, a valid item, not a live stream, and
	 * telephony for ringtones. Each failure shows a long toast and stops.
	 */
	private void startSetSoundService(int index, int soundType) {
		String storageState = Environment.getExternalStorageState();
		// Compares against Environment.MEDIA_MOUNTED.
		if("mounted".equals(storageState)) {
			if(this.playlist != null) {
				AudioItem item = null;
				if(this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				}

				if(item != null) {
					// Live streams have no fixed file to install as a sound.
					if(item.type.isLiveStream()) {
						String message = this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(soundType)});
						Toast.makeText(this, message, 1).show();
						return;
					}
					
					// Only the ringtone type needs telephony. Notification and alarm sounds pass
					// on devices without it.
					if(!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
						return;
					}
					// The service receives the item, the playlist folder used to locate the file,
					// and the RingtoneManager type.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", soundType);
					this.startService(intent);
					return;
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
				return;
			}
		} else {
			String msg = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(soundType)});
			Toast.makeText(this, msg, 1).show();
		}
	}

	/**
	 * statusText is stored even when the view is absent, so the title survives recreation through
	 * the saved state.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if(this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}

		if(this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}

	}

	/**
	 * Selects the row locally, then tells the service to play that index. The item is read from
	 * the adapter, so an index the adapter cannot resolve does nothing beyond the index change.
	 */
	private void playTrack(int index) {
		if(this.playlist != null) {
			// The index is set first so the playlist handed to the service already points at the
			// requested track.
			this.playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
		if(adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if(item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing the cached view makes updatePlaybackUi fetch it again and refresh the title
			// from the service.
			this.trackTitleView = null;
			// When not yet bound, binding uses the same play intent. The UI update then runs from
			// onServiceConnected instead of here.
			if(!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.audioServiceConnection, 1);
				return;
			}

			this.updatePlaybackUi();
		}

	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts.
	 */
	private String getSoundTypeName(int soundType) {
		int nameResId;
		switch(soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			nameResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameResId = R.string.alarm_sound;
			break;
		default:
			// Only the three types used by the context menu are supported.
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return this.getString(nameResId);
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String buildEventName() {
		return ("Radio").toLowerCase() + "_event";
	}

	/**
	 * Requests a rebuild from the resource arrays. The answer arrives as PLAYLIST_EXPANDED or
	 * ERROR, handled by PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent msg = new Intent("com.fenvanix.wisconsinusa.Radio111253.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio111253_PlaylistManager.class);
		// The manager's static slot is seeded with a playlist carrying this activity's path, modes
		// and owner class before the request is sent.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio111253/radio_playlist_482859_504518_111253";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		// The slot must be set before startService, since the request reads it.
		Radio111253_PlaylistManager.setCurrentPlaylist(builder.build());
		msg.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111253_track_files);
		msg.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111253_track_titles);
		msg.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111253_track_descriptions);
		msg.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111253_track_types);
		msg.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111253_playlist.json");
		// The manager saves after expanding, which is why the EXPANDED handler does not call
		// savePlaylist.
		msg.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(msg);
		this.showRefreshProgress();
	}	

	/**
	 * Creates the adapter on first use or swaps the playlist into the existing one, restores the
	 * scroll row, and consumes any pending autoplay request.
	 */
	private void refreshPlaylistAdapter() {
		if(this.recyclerView == null) {
			return;
		}
		else if(this.recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio111253);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		
		// listIndex is the first fully visible row saved by savePlaybackState, and defaults to the
		// top.
		SharedPreferences prefs = this.getPreferences(0);
		if(prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if(this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		// Autoplay waits until both the playlist and the service exist. Whichever of this method
		// or onServiceConnected gets there first makes the attempt.
		if(playlist != null && audioService != null) {
			if(this.autoPlayTrack >= 0) {
				boolean isSame = playlist.matches(audioService.getPlaylist());
				// Plays when the service is stopped, or paused on a different playlist. Paused on
				// this playlist keeps the user's pause, and playing is never interrupted.
				if(audioService.isStopped() || audioService.isPaused() && !isSame) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				// With no autoplay pending, the method returns before clearing anything.
				if(!autoPlayOnStart) {
					return;
				}
				boolean isSame = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !isSame) {
					playTrack(0);
				}
			}

			// Reached after either autoplay branch, so a requested track also cancels the start-up
			// autoplay.
			autoPlayOnStart = false;
		}

	}

	/**
	 * Repeat and shuffle preferences live in a named file, not in the per-activity preferences
	 * used for scroll state.
	 */
	private SharedPreferences getAppPreferences() {
		return this.getSharedPreferences("com.fenvanix.wisconsinusa.AudioActivity", 0);
	}

	/**
	 * Lookup order: saved preference, then the local playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = this.getAppPreferences();
		if(prefs != null) {
			String saved = prefs.getString("PLAYLIST_MODE", null);
			if(saved != null) {
				// valueOf throws when the stored name is no longer a ShuffleMode constant.
				shuffleMode = Playlist.ShuffleMode.valueOf(saved);
			}
		}
		// Without a saved preference the result can still be null when the playlist's own
		// shuffleMode is null.
		if(shuffleMode == null) {
			if(this.playlist != null) {
				return playlist.shuffleMode;
			}
			if(this.audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Saves the scroll row, playback state and current index in the per-activity preferences.
	 * Nothing is written before the layout manager exists.
	 */
	private void savePlaybackState() {

		if (layoutManager != null) {
			// -1 means no row is fully visible, so 0 is stored instead.
			int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentPosition == -1) {
				currentPosition = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentPosition);
					// State and track are written only when a playlist exists. The scroll row is
					// saved either way.
					if (playlist != null) {
						editor.putString("playerState", playlist
								.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when a service and a playlist exist and the service's playlist matches this one.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Below API 23 the permission is granted at install, so only newer versions need the settings
	 * check.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A missing TelephonyManager counts as capable. Only a reported PHONE_TYPE_NONE (0) rules the
	 * device out.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
		// The check is used to hide and block the ringtone option.
		return tm == null || tm.getPhoneType() != 0;
	}

	/**
	 * Expanding the action view starts the spinner. Without a menu item, the request is remembered
	 * in refreshAnimating for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if(this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);

			this.refreshAnimating = false;
		} else {
			this.refreshAnimating = true;
		}

	}

	/**
	 * Clears the deferred request too, so a later menu creation does not restart the spinner.
	 */
	private void hideRefreshProgress() {
		if(this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.refreshAnimating = false;
	}

	/**
	 * Syncs title, time, progress updater and buttons with the service, but only while it holds
	 * this playlist.
	 */
	private void updatePlaybackUi() {
		if(this.audioService != null && this.isPlayingThisPlaylist()) {
			if(this.audioService.hasCurrentTrack()) {
				// The title is set only when the cached view is missing, meaning after onStop or
				// playTrack. Otherwise the broadcasts keep it current.
				if(this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}

				int position = this.audioService.getCurrentPosition();
				String text;
				if (position != -1) {
					text = TimeFormatter.format(position);
				} else {
					text = "0:00";
				}
				this.setCurrentTimeText(text);

				// Starts the once-a-second updater. It needs the time view, because the first post
				// is made on it.
				if(this.audioService.isPlaying()) {
					if(this.currentTimeView != null) {
						long delay = 1000L;
						this.currentTimeView.postDelayed(this.progressUpdater, delay);
					}
				}
			} else {
				this.setCurrentTimeText("0:00");
				
			}

			// Passes the service's playing flag, so a paused service shows the play button.
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Puts the playlist in the manager's static slot and asks it to write
	 * Radio111253_playlist.json.
	 */
	private void savePlaylist() {
		
		Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111253.PlaylistManager.action.SAVE", null, this, Radio111253_PlaylistManager.class);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111253_playlist.json");
		// The slot must hold the playlist before the SAVE request is started.
		Radio111253_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);	
	}

	// Hands the loaded playlist to the service, keeping the track and state it is already playing.
	private void syncService(Playlist loaded) {
		if(this.audioService == null || loaded == null)
			return;
			
		// A service without a playlist skips the reconciliation and simply takes the loaded one.
		Playlist servicePlaylist = audioService.getPlaylist();
		if(servicePlaylist != null) {
			Playlist.ensureInitialized();
			// When the service already holds the same instance as this.playlist, only the playback
			// state is copied back.
			if(!servicePlaylist.equals((Object) playlist)) {
				// A service playing some other playlist is left alone. Nothing is handed over.
				if(!servicePlaylist.matches(loaded)) {
					return;
				}

				// The service's index is kept when it still points at the service's current item.
				// Otherwise the current item is looked up in the loaded playlist.
				int index = servicePlaylist.getCurrentIndex();
				// The lookup tries indexOf first, then falls back to the URI. For example, an item
				// at row 4 in the new list whose object differs from the old one is found by URI.
				if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null) {
						index = loaded.indexOf(currentItem);
						if(index == -1) {
							index = loaded.indexOfUri(currentItem.uri);
						}
					} else {
						index = -1;
					}
				}

				// A lookup that fails with -1 leaves the loaded playlist's index unchanged.
				if(loaded.isValidIndex(index)) {
					loaded.setCurrentIndex(index);
				}
			}

			// Copying the state lets the list rows show the same playing or paused state as the
			// service.
			loaded.playbackState = audioService.getPlaybackState();
		}

		// Reached when the service had no playlist, or one equal to or matching the loaded one.
		audioService.setPlaylist(loaded);
		audioService.playerType = 3;
	}

	/**
	 * Taps on negative positions are ignored. Any other index goes to playTrack.
	 */
	@Override
	public final void onItemClick(int index) {
		if(index < 0) {
			return;
		}

		this.playTrack(index);
		buildEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id encodes the playlist row.
	 * onContextItemSelected reads both back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if(playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 opens track info. It is offered only when the row resolves to an item.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone needs both the feature flag and telephony, matching the check in
			// startSetSoundService.
			if(this.canSetRingtone && isPhoneCapable()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if(this.canSetNotificationSound) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if(this.canSetAlarmSound) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(this.canShare) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}

			
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio111253_activity_title);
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
		// The parent activity classes come from an array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is checked against the "material" key through the shared static helper.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 comes back from the settings screen opened by handleWriteSettingsPermission. If
	 * writing is now allowed and a request is pending, it continues to the storage-permission
	 * step. Otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int result, Intent data) {
		if(requestCode == 50) {
			if(this.canWriteSettings()) {
				if(this.permissionRequestCode != -1 && this.permissionRequestArg != -1) {
					this.handleSoundPermission(this.permissionRequestCode, this.permissionRequestArg);
				}
			} else {
				this.permissionRequestCode = -1;
				this.permissionRequestArg = -1;
			}
		}

		// The base class still sees every result, including code 50.
		super.onActivityResult(requestCode, result, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes each control-button tap on its view id.
	 */
	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			Intent intent = null;
			String message;
			if(id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// Play resumes at the playlist's current index, or index 0 when there is no
					// playlist. The service receives this playlist first.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
					this.startService(intent);
					buildEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			} else if(id == R.id.prev) {
				// While the service plays this playlist, prev and next go through it. Otherwise
				// only the local index moves, and the rows are redrawn so the selection follows.
				if(this.isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					this.startService(intent);
				} else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
			} else if(id == R.id.next) {
				if(this.isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					this.startService(intent);
				} else if(playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
				// for the new state.
				if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					message = this.getString(R.string.audio_shuffle_is_on);
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
				} else {
					message = this.getString(R.string.audio_shuffle_is_off);
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
				}
			} else if(id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				if(this.playlist != null && this.playlist.repeatMode != null) {
					repeatMode = this.playlist.repeatMode;
				}
				// The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A playlist
				// without a repeat mode counts as OFF.
				switch(repeatMode) {
				case OFF:
					message = this.getString(R.string.repeating_current_song);
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
					break;
				case ONE_TRACK:
					message = this.getString(R.string.repeating_all_songs);
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
					break;
				case ALL_TRACKS:
					message = this.getString(R.string.repeat_is_off);
					this.setRepeatMode(Playlist.RepeatMode.OFF, message);
				default:
					break;
				}
			}
		}

	}

	/**
	 * Dispatches the context-menu groups built in onCreateItemContextMenu, plus download and
	 * playback groups 11 to 19. The item id is always the playlist row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		// Items without a row index go to the base class.
		if(itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		Intent cacheIntent;
		// Groups 1 to 3 first need WRITE_SETTINGS, then external storage, before the sound is set.
		switch(groupId) {
		// Each sound group is guarded by its feature flag, so a disabled feature ignores the
		// selection.
		case 1:
			if(this.canSetRingtone) {
				if(this.canWriteSettings()) {
					this.handleSoundPermission(1, itemId);
				} else {
					this.handleWriteSettingsPermission(1, itemId);
				}
			}
			break;
		case 2:
			if(this.canSetNotificationSound) {
				if(this.canWriteSettings()) {
					this.handleSoundPermission(2, itemId);
				} else {
					this.handleWriteSettingsPermission(2, itemId);
				}
			}
			break;
		case 3:
			if(this.canSetAlarmSound) {
				if(this.canWriteSettings()) {
					this.handleSoundPermission(3, itemId);
				} else {
					this.handleWriteSettingsPermission(3, itemId);
				}
			}
			break;
		// Share builds a plain-text SEND intent from describeTrack.
		case 4:
			if(this.canShare) {
				Intent shareIntent = null;
				if(this.playlist != null) {
					AudioItem shareItem = this.playlist.getItem(itemId);
					if(shareItem != null) {
						String text = this.describeTrack(shareItem);
						// An item with neither title nor URI shares the station name instead.
						if(text.length() == 0) {
							text = this.getString(R.string.listening_to, StationUtils.getStationName(this, this.shareAppId));
						}

						shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT", text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}

				if(shareIntent != null) {
					this.startActivity(shareIntent);
				}
			}
			break;
		// Group 6 stores the row and shows the progress dialog. onPrepareDialog for id 3 starts
		// the actual fetch.
		case 6:
			if(this.playlist != null) {
				AudioItem infoItem = this.playlist.getItem(itemId);
				if(infoItem != null) {
					infoItem.type.isLiveStream();
					this.trackInfoItem = infoItem;
					this.showDialog(3);
				}
			}
			break;
		// Download with autoplay. The cache service gets a PendingIntent that, when fired, plays
		// the row through AudioService with the playlist id, manager prefix, title and a reload
		// intent attached.
		case 11:
			if(this.playlist != null) {
				AudioItem downloadItem = this.playlist.getItem(itemId);
				if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
					// Each PendingIntent takes its own RequestCodes value, so separate downloads
					// do not overwrite each other's extras.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = this.playlist;
					String title = downloadItem.title;
					// The play intent names AudioService explicitly, since it may fire after this
					// activity is gone.
					Intent playIntent = new Intent("com.fenvanix.wisconsinusa.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
					if(currentPlaylist != null) {
						playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID", currentPlaylist.id);
					}

					playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111253_PlaylistManager.getActionPrefix());
					if(title != null && !title.isEmpty()) {
						playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TITLE", title);
					}

					// The embedded load intent lets playback reload Radio111253_playlist.json when
					// the playlist is not in memory.
					Intent loadIntent = Radio111253_PlaylistManager.createLoadIntent(this, "Radio111253_playlist.json");
					playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if(autoplayIntent != null) {
						// With the cache service bound the call is direct. Otherwise a DOWNLOAD
						// intent carries the same URI and autoplay intent.
						if(this.audioCacheService != null) {
							this.audioCacheService.download(downloadItem.uri, false, true, autoplayIntent);
						} else {
							cacheIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", downloadItem.uri);
							cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", autoplayIntent);
							this.startService(cacheIntent);
						}
						buildEventName();
						this.getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
					}
				}
			}
			break;
		// A plain download, without autoplay, follows the same direct-or-intent choice.
		case 12:
			if(this.playlist != null) {
				AudioItem downloadItem = this.playlist.getItem(itemId);
				if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
					if(this.audioCacheService != null) {
						this.audioCacheService.download(downloadItem.uri);
					} else {
						cacheIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", downloadItem.uri);
						cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
						this.startService(cacheIntent);
					}
				}
			}
			break;
		// Cancelling needs the bound cache service. There is no intent fallback.
		case 13:
			if(this.playlist != null && this.audioCacheService != null) {
				AudioItem cancelItem = this.playlist.getItem(itemId);
				if(cancelItem != null) {
					this.audioCacheService.cancelDownload(cancelItem.uri);
				}
			}
			break;
		// Groups 14 and 15 both play the row.
		case 14:
		case 15:
			this.playTrack(itemId);
			buildEventName();
			this.getActivityTitleForAnalytics();
			break;
		// Pause and stop apply only to the service's current track of this playlist.
		case 16:
			if(this.audioService != null && this.playlist != null
					&& this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
				this.audioService.playerType = 3;
				this.audioService.setAutoPlay(false);
				this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			if(this.audioService != null && this.playlist != null
					&& this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
				this.audioService.playerType = 3;
				this.audioService.setAutoPlay(false);
				this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		// Group 18 resets the cached length to 0. For the row that is currently playing, playback
		// is stopped first.
		case 18:
			if(this.audioService != null && this.playlist != null) {
				boolean changed = false;
				// The stop runs synchronously through stopPlayback, not through an intent.
				if(this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					this.audioService.stopPlayback();
					if(this.audioCacheService != null) {
						this.audioCacheService.setLength(this.playlist.getUri(itemId), 0);
					}
					changed = true;
				} else if(this.audioCacheService != null) {
					this.audioCacheService.setLength(this.playlist.getUri(itemId), 0);
					changed = true;
				}

				if(changed) {
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Delete uses the bound service when there is one, otherwise a DELETE intent.
		case 19:
			if(this.playlist != null) {
				AudioItem deleteItem = this.playlist.getItem(itemId);
				if(deleteItem != null) {
					if(this.audioCacheService != null) {
						this.audioCacheService.deleteDownload(deleteItem.uri);
					} else {
						cacheIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", deleteItem.uri);
						this.startService(cacheIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	// callback for when activity is created
	@Override
	public void onCreate(Bundle savedState) {
		// Setup order: controls, buttons, list, station id, restored state, autoplay flags,
		// playlist source, then volume stream, ad, rotation and toolbar colors.
		super.onCreate(savedState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio111253_activity_title);
		ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
		if(controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// -1 (View.NO_ID) lets the inflated root keep the id from radio_controls.
			controlsStub.setInflatedId(-1);
			if(controlsStub.inflate() == null) {
				controlsStub.setVisibility(8);
			}
		}

		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		if(this.stopButton == null) {
			this.stopButton = (ImageButton)this.findViewById(R.id.stop);
		}

		if(this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		// The RecyclerView is required. Later calls dereference it without a check.
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// The station id is fetched once. It is only used in share fallbacks.
		if(this.shareAppId == -1) {
			this.shareAppId = StationUtils.getStationId(this);
		}

		boolean gettingTrackInfo;
		// A non-null bundle means recreation. Dialog text, title, refresh flags and expandability
		// come back from it.
		if(savedState != null) {
			gettingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = gettingTrackInfo;
			this.lastBadHtml = savedState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
			// A restored in-progress item counts as getting info, which forces an immediate
			// playlist load below.
			if (this.trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			this.trackInfoTitle = savedState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedState.getString("TrackInfoArtist");
			this.trackInfoYear = savedState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.refreshAnimating = savedState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		Intent intent = this.getIntent();
		boolean fromNotification;
		if(intent != null) {
			// AutoPlayTrack is honoured only on a fresh start, so rotating does not replay the
			// track.
			this.autoPlayTrack = savedState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}

		// Autoplay on start is off after recreation and when opened from a notification.
		this.autoPlayOnStart = savedState == null && !fromNotification;
		// When the manager is idle, an expandable playlist is loaded through it. Otherwise the
		// playlist is built synchronously from resources.
		if(!Radio111253_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio111253_track_types, R.array.Radio111253_track_files);
			if(this.playlistExpandable) {
				this.needRefreshAction = true;
				// A one-day maximum age normally applies. While track info is shown or being
				// fetched, 0 is passed instead.
				this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				// Non-expandable playlists are built directly with the same path and modes that
				// expandPlaylist uses.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio111253/radio_playlist_482859_504518_111253";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio111253_track_files,
						R.array.Radio111253_track_titles, R.array.Radio111253_track_descriptions,
						R.array.Radio111253_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.refreshPlaylistAdapter();
			}
		} else {
			// The manager is already busy, so only flags are set. The pending result arrives
			// through PlaylistManagerReceiver once onStart registers it.
			if(savedState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio111253_track_types, R.array.Radio111253_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if(Radio111253_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}

		// 3 is AudioManager.STREAM_MUSIC, so the volume keys control playback volume.
		this.setVolumeControlStream(3);
		AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		// Records the rotation at creation into lastRotation.
		Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
		if(display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 selects the theme's toolbar color until onToolbarSwatchReady supplies one.
		this.applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 shows fetch progress. Both are filled or started in
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		// The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
		// can reach its fields.
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					Radio111253.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					Radio111253.this.showingTrackInfo = false;
				}
			});
			return builder.create();
		// An indeterminate spinner shown while info is fetched.
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling aborts the running fetch and removes the dialog so it is rebuilt next
			// time.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if(Radio111253.this.infoTask != null) {
						Radio111253.this.infoTask.cancel(true);
						Radio111253.this.infoTask = null;
						Radio111253.this.trackInfoItem = null;
						Radio111253.this.removeDialog(3);
					}

				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Share is shown as an action when enabled. Refresh is kept only for expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
        if(showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(2);
                if(item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
		// A spinner requested before the menu existed is started now that refreshMenuItem is
		// available.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshAnimating) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	/**
	 * Cancels any info fetch. The binding itself was already released in onStop.
	 */
	@Override
	protected void onDestroy() {
		if(this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}

		this.trackInfoItem = null;
		// Dropping the service reference stops late callbacks from using it.
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Unhandled items go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch(item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, 1).show();
			handled = true;
			break;
			
		case R.id.refresh:
			// The scroll row is saved before refreshing, so refreshPlaylistAdapter can restore it.
			savePlaybackState();
			this.expandPlaylist();
			buildEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if(playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if(playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		// Share prefers the service's now-playing text plus the shareable URI, then the local
		// current item, then the station name.
		case R.id.share:
			String shareText = "";
			// The now-playing text is skipped when it is the no_track placeholder.
			if(this.audioService != null && this.audioService.hasCurrentTrack()) {
				String nowPlaying = this.audioService.getNowPlayingText();
				if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
					shareText = this.getString(R.string.listening_to, nowPlaying);
				}

				AudioItem currentItem = this.audioService.getCurrentItem();
				if(currentItem != null && currentItem.hasShareableUri()) {
					if(shareText.length() > 0) {
						shareText = shareText + " ";
					}

					shareText = shareText + currentItem.uri;
				}
			} else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				shareText = this.describeTrack(this.playlist.getCurrentItem());
			}

			// An empty result falls back to the station name so the shared text is never empty.
			if(shareText.length() == 0) {
				shareText = this.getString(R.string.listening_to, StationUtils.getStationName(this, this.shareAppId));
			}

			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", shareText);
			this.startActivity(shareIntent);
			handled = true;
			break;
		// The shuffle items return handled = false after applying the mode, so the base class also
		// sees them.
		case R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if(audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(intent);
			}
			handled = true;
			break;
		default:
			handled = false;
		}

		if(!handled) {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Saving on every pause keeps the scroll row and current track for the next creation.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.configChanging = false;
	}

	/**
	 * Dialog 2 gets its fields filled. Dialog 3 starts the info fetch for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Filled only while showingTrackInfo is set and the view exists.
		if(id == 2) {
			if(this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
							: this.getString(R.string.track_has_no_title));
				}

				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				// Each optional section shows its heading, divider and text together, or hides all
				// three with GONE when the value is empty.
				if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if(heading != null) {
						heading.setVisibility(0);
					}

					if(line != null) {
						line.setVisibility(0);
					}

					if(text != null) {
						text.setText(this.trackInfoArtist);
						text.setVisibility(0);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(8);
					}

					if(line != null) {
						line.setVisibility(8);
					}

					if(text != null) {
						text.setVisibility(8);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if(heading != null) {
						heading.setVisibility(0);
					}

					if(line != null) {
						line.setVisibility(0);
					}

					if(text != null) {
						text.setText(this.trackInfoAlbum);
						text.setVisibility(0);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(8);
					}

					if(line != null) {
						line.setVisibility(8);
					}

					if(text != null) {
						text.setVisibility(8);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if(heading != null) {
						heading.setVisibility(0);
					}

					if(line != null) {
						line.setVisibility(0);
					}

					if(text != null) {
						text.setText(this.trackInfoYear);
						text.setVisibility(0);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(8);
					}

					if(line != null) {
						line.setVisibility(8);
					}

					if(text != null) {
						text.setVisibility(8);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if(heading != null) {
						heading.setVisibility(0);
					}

					if(line != null) {
						line.setVisibility(0);
					}

					if(text != null) {
						text.setText(this.trackInfoShoutcast);
						text.setVisibility(0);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(8);
					}

					if(line != null) {
						line.setVisibility(8);
					}

					if(text != null) {
						text.setVisibility(8);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if(heading != null) {
						heading.setVisibility(0);
					}

					if(line != null) {
						line.setVisibility(0);
					}

					if(text != null) {
						text.setText(this.trackInfoDescription);
						text.setVisibility(0);
						// The scroll is posted so it runs after the view has taken the new text.
						// The saved offset then lands on content that exists.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Radio111253.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(heading != null) {
						heading.setVisibility(8);
					}

					if(line != null) {
						line.setVisibility(8);
					}

					if(text != null) {
						text.setVisibility(8);
					}
				}
			}
		} else if(id == 3) {
			// Captured as final for the callbacks. It falls through to removing the dialog when
			// there is no item.
			final AudioItem item = this.trackInfoItem;
			if(item != null) {
				// Live streams fetch listener stats. Other items read tags from an asset or a
				// stream.
				if(item.type.isLiveStream()) {
					// A live-stream URI equal to lastBadHtml skips the fetch and shows the info
					// with empty stats.
					if(this.isNewHtml(item.uri)) {
						this.trackInfoItem = item;
						MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {
							@Override
							public void onResult(ListenerStats stats) {
								Radio111253.this.showTrackInfo(item, stats);
							}
						});
						this.infoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
						return;
					}
					// The empty stats instance fails the identity test in showTrackInfo, so only
					// the title and description appear.
					this.showTrackInfo(item, ListenerStats.empty());
					return;
				}

				this.trackInfoItem = item;
				// Callback for asset and stream fetches. It clears the fetch state, closes the
				// spinner and shows dialog 2. A missing or empty tag title falls back to the item
				// title.
				TrackInfoCallback trackListener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						Radio111253.this.infoTask = null;
						Radio111253.this.trackInfoItem = null;
						Radio111253.this.removeDialog(3);
						Radio111253.this.trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
						Radio111253.this.trackInfoAlbum = info != null ? info.album : null;
						Radio111253.this.trackInfoArtist = info != null ? info.artist : null;
						Radio111253.this.trackInfoYear = info != null ? info.year : null;
						Radio111253.this.trackInfoShoutcast = "";
						Radio111253.this.trackInfoDescription = item.description;
						Radio111253.this.trackInfoScrollY = 0;
						Radio111253.this.showingTrackInfo = true;
						Radio111253.this.showDialog(2);
					}
				};
				// Asset items are opened from the APK. The path is prefixed with the playlist
				// folder when there is one.
				if(item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(trackListener);
					this.infoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						// With folder "music" and URI "a.mp3" the path is "music/a.mp3". A null or
						// empty folder uses the URI alone.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.infoTask = null;
						this.trackInfoItem = null;
						if(this.mainHandler != null) {
							this.mainHandler.post(new Runnable() {
								@Override
								public final void run() {
									Radio111253.this.showTrackInfo(item, null);
								}
							});
						}
						return;
					}
				}

				// Non-asset, non-live items are read from their URI by StreamInfoTask.
				StreamInfoTask streamTask = new StreamInfoTask(trackListener);
				this.infoTask = streamTask;
				streamTask.execute(new String[]{item.uri});
				return;
			}

			// With no item to fetch, the progress dialog is removed on the next main-loop pass.
			if(this.mainHandler != null) {
				this.mainHandler.post(new Runnable() {
					@Override
					public final void run() {
						Radio111253.this.removeDialog(3);
					}
				});
			}
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the sound types passed as permission request codes by
	 * handleSoundPermission. A grant starts the sound service with the stored row.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case 1:
			// Requires a non-empty result whose first entry is 0, PERMISSION_GRANTED. A denial
			// only clears the pending request.
			if(grantResults.length > 0 && grantResults[0] == 0) {
				this.startSetSoundService(this.permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if(grantResults.length > 0 && grantResults[0] == 0) {
				this.startSetSoundService(this.permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if(grantResults.length > 0 && grantResults[0] == 0) {
				this.startSetSoundService(this.permissionRequestArg, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Cleared for every code, granted or not, so no request stays pending.
		this.permissionRequestCode = -1;
		this.permissionRequestArg = -1;
	}

	/**
	 * After returning, the ad is refreshed and the playlist is reapplied according to the
	 * manager's last status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(this.playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio111253_PlaylistManager.getStatus(this);
			// An EXPANDED status is answered by expanding again, and a SAVED status by loading
			// with the one-day age limit.
			if(status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Marks a configuration change. onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys match the ones onCreate restores. A missing in-progress item key means no fetch was
	 * running.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The dialog's scroll offset is read from the live view so onPrepareDialog can restore it.
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the audio service, registers the three local receivers once, then syncs the UI.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The player type is refreshed from PodcastPreferences on every start.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// The two flags prevent a second bind while one is in progress. onStop clears both after
		// unbinding.
		if(!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent startIntent = new Intent("com.fenvanix.wisconsinusa.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
			this.bindService(startIntent, this.audioServiceConnection, 1);
		}

		// Each receiver is registered only when its field is null. onStop clears the fields, so
		// every start registers afresh.
		if(this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.wisconsinusa.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if(this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if(this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if(this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if(this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.Radio111253.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111253.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111253.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if(this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Runs before the connection completes on a first start, when the service is still null.
		// onServiceConnected calls it again.
		this.updatePlaybackUi();
	}

	/**
	 * Releases what onStart acquired, in reverse: playlist save, cache task, binding, receivers,
	 * then cached views and the blinker.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when it comes from the manager and no save or expansion is
		// already running.
		if(this.playlistExpandable && !Radio111253_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if(this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// Unbinds even while only binding, then resets both flags so onStart can bind again.
		if(this.serviceBound || this.serviceBinding) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if(this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if(this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if(this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Cached views are dropped so updatePlaybackUi and the Stopped handler look them up
		// afresh. Clearing trackTitleView also forces a title refresh.
		this.trackTitleView = null;
		this.progressBar = null;
		this.hideRefreshProgress();
		// Ends the pause blink and leaves the time visible.
		if(this.progressBlinker != null && this.currentTimeView != null) {
			this.progressBlinker.stop();
			this.currentTimeView.setVisibility(0);
		}
	}
	
	/**
	 * Tints the music control bar with the swatch background and reapplies the text colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no background color was supplied, so the controls keep their current one.
		if(backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * audio_main is the layout this activity fills with the control stub and the list.
	 */
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	
}
