/*
 * Drives a radio screen that lists a playlist in a RecyclerView and controls playback through a
 * bound AudioService. onCreate builds the playlist from resource arrays, or, when it is
 * expandable, asks Radio111274_PlaylistManager to load or expand it; the result comes back as a
 * local broadcast to PlaylistManagerReceiver. onStart binds the player and registers the
 * receivers, and onStop unregisters them, unbinds and saves the playlist. Buttons and menu items
 * send play, pause, stop, previous and next intents to the service, whose state broadcasts update
 * the title, time text, seek bar and play/pause buttons. Row context menus open track info
 * dialogs, share intents, cache downloads and ringtone setting behind permission prompts.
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
 * Listens for clicks on the control buttons and, as the adapter's item click and context menu
 * listener, for taps and long presses on playlist rows; refreshPlaylistView passes this activity
 * to AudioListAdapter in all three roles.
 */
public class Radio111274 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/*
	 * Data fields
	 */

	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one helper; it is read only by
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentReachability activityHelper = new AndromoActivity.ParentReachability();

	/**
	 * Set by onToolbarSwatchReady when it gets a title color other than -1, and painted as the
	 * background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Mirrors the last text passed to setTrackTitle. It is saved and restored with the instance
	 * state, and the Stopped handling compares it with the no_track string to decide whether the
	 * title must be cleared.
	 */
	private String statusText;

	/**
	 * Stays -1 until onCreate asks StationUtils for it; the share actions use it to fall back to
	 * the station name when there is no track text.
	 */
	int stationId = -1;

	private AudioService audioService;
	/**
	 * bindRequested is set before bindService returns so a second onStart cannot bind again while
	 * the connection is pending. onStop unbinds when either flag is set and then clears both.
	 */
	private boolean audioBound = false, bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Cancelled and dropped in onStop so a running sync cannot touch the list after the activity
	 * stops.
	 */
	private CacheSyncTask cacheSyncTask;

	/* Track info variables. */
	private View trackInfoView;
	/**
	 * Scroll offset of the description scroll view in the track info dialog. onSaveInstanceState
	 * captures it, showTrackInfo resets it to 0 and onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track info dialog (id 2); onPrepareDialog hides the heading, rule and text of
	 * any section whose string is null or empty.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set before showDialog(3), cleared by
	 * showTrackInfo and by cancellation, and saved as a parcelable so onCreate can tell that a
	 * fetch was in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against a live stream's uri in isNewHtml; when they are equal onPrepareDialog skips
	 * the metadata fetch and shows the info with empty stats. Volatile because it is also read
	 * from callbacks that may run off the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is meant to be open; the dialog's OK button and cancel
	 * listener reset it.
	 */
	boolean showingTrackInfo;

	/* Set ringtone. */
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Remember a requested sound change across the permission dialog and the system settings
	 * screen. The type is 1 for ringtone, 2 for notification and 3 for alarm, and -1 in both
	 * fields means nothing is pending.
	 */
	private int pendingType = -1, pendingTrackIndex = -1;

	/**
	 * The playlist this screen shows. onServiceConnected may swap it for the service's own
	 * instance when the two match, and the playlist manager broadcasts replace it with a freshly
	 * loaded or expanded one.
	 */
	private Playlist playlist;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Whether the playlist comes from the playlist manager rather than straight from resource
	 * arrays; it decides whether onCreate loads, onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;

	/**
	 * Set by cacheConnection. Every use checks it for null, and the download, delete and
	 * download-and-play actions send intents to AudioCacheService instead when it is absent.
	 */
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound = false;
	private CacheServiceHandle serviceHandle;

	/* Controls / UI. */
	private int textColor = 0xdfffffff, resolvedTextColor = textColor;
	/**
	 * Looked up lazily by findViewById and kept, so code that uses them first checks for null and
	 * looks them up again.
	 */
	private ImageButton playButton, pauseButton, stopButton;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item; null before the menu exists or when needRefreshAction is false, in
	 * which case updateRefreshProgress only sets startProgressPending for onCreateOptionsMenu to
	 * act on later.
	 */
	private MenuItem refreshItem;
	private boolean needRefreshAction, startProgressPending;

	/* Local broadcasts. */
	private PlayerType playbackMode = PlayerType.STREAM;
	private LocalBroadcastManager broadcastManager;

	/* Miscellaneous. */
	private Toast toast = null;
	/**
	 * These flags gate both adding the context menu items and acting on their selection; as set
	 * here only the share item is offered.
	 */
	private boolean showRingtoneItem = false;
	private boolean showNotificationItem = false;
	private boolean showAlarmItem = false;
	private boolean showShareItem = true, showShareAction = true;
	/**
	 * True on a fresh start that did not come from a notification. Whichever of onServiceConnected
	 * and refreshPlaylistView first finds both a playlist and a service plays track 0 and clears
	 * it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Track requested through the AutoPlayTrack extra, read only on a fresh start so recreation
	 * does not replay it; -1 means none.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Current phase of the paused-time blink; flipped on every tick of blinkTimer.
	 */
	private boolean blinkOn = false;

	/**
	 * Brings the cache state of the playlist's tracks in line with the cached files and the player.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Reads the activity's playlist, services and file check through this reference from the
		 * background thread.
		 */
		private Radio111274 radio;

		private CacheSyncTask(Radio111274 radio) {
			this.radio = radio;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist playlist = radio.playlist;
			boolean updateNeeded = false;

			// Both the playlist and the cache service are required; otherwise nothing is checked
			// and the result is false.
			if (playlist != null && radio.audioCacheService != null) {
				// cacheMedia false makes every file check fail, so all cached records below are
				// treated as missing their file.
				boolean cacheMedia = CacheConditions.isStorageAvailable();
				boolean autoDownload = CacheConditions.canDownload();

				// With a bound player the loop also syncs the playing, streaming, paused and
				// stopped states; without one only the files are checked.
				if (radio.audioService != null) {
					boolean playlistActive = radio.playlist.matches(radio.audioService.getPlaylist());
					// When the service plays another playlist, no track of this one can count as
					// now playing.
					AudioItem nowPlayingItem = playlistActive ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int numTracks = radio.playlist.size();

					// The loop stops early once the task is cancelled; the partial result is then
					// ignored by onPostExecute.
					for (int trackIndex = 0; trackIndex < numTracks && !isCancelled(); trackIndex++) {
						AudioItem audioItem = radio.playlist.getItem(trackIndex);

						if (audioItem == null) {
							continue;
						}

						String fromUri = audioItem.uri;
						boolean nowPlaying = audioItem.isSameAs(nowPlayingItem);

						if (radio.audioCacheService.contains(fromUri)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);

							// A record flagged as cached whose file is gone, or whose storage is
							// unavailable, loses the flag; with the file present nothing changes
							// here.
							if (cacheItem.cached) {
								boolean hasMediaFile = cacheMedia && radio.cachedFileExists(cacheItem.fileName);

								if (!hasMediaFile) {
									/* Clear the cached flag. */
									radio.audioCacheService.setDownloaded(fromUri, false);
									updateNeeded = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								/* Check if the file with cached media exists. */
								boolean hasMediaFile = cacheMedia && radio.cachedFileExists(cacheItem.fileName);

								if (hasMediaFile) {
									radio.audioCacheService.setDownloaded(fromUri, true);
								} else {
									radio.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
								}

								updateNeeded = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// Queued tracks are downloaded only when CacheConditions allows
							// downloads, and never for live streams or items that are not
							// downloadable.
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									radio.audioCacheService.download(audioItem.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!playlistActive || !nowPlaying)) {
								/* The item is no longer playing. */
								radio.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
								updateNeeded = true;
							}
						}

						// The track the service is on takes its state from the player: STREAMING
						// or PLAYING while it plays, PAUSED while paused; other player states
						// leave the record as it is.
						if (playlistActive && nowPlaying) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
								} else {
									radio.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
								}

								updateNeeded = true;
							} else if (radio.audioService.isPaused()) {
								radio.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
								updateNeeded = true;
							}
						}
					}
				} else {
					int numTracks = radio.playlist.size();

					for (int trackIndex = 0; trackIndex < numTracks && !isCancelled(); trackIndex++) {
						AudioItem audioItem = radio.playlist.getItem(trackIndex);

						if (audioItem == null) {
							continue;
						}

						String fromUri = audioItem.uri;

						if (radio.audioCacheService.contains(fromUri)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);

							if (cacheItem.cached) {
								if (cacheMedia && radio.cachedFileExists(cacheItem.fileName)) {
									continue;
								}

								radio.audioCacheService.setDownloaded(fromUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}

								if (cacheMedia && radio.cachedFileExists(cacheItem.fileName)) {
									radio.audioCacheService.setDownloaded(fromUri, true);
								} else {
									radio.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
								}
							}

							updateNeeded = true;
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService audioCacheService = radio.audioCacheService;
			}

			// Boxed because the raw AsyncTask passes its result as an Object.
			return new Boolean(updateNeeded);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean updateNeeded = (Boolean)result;

			if (!isCancelled() && updateNeeded && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private int rotation = -1;

	/**
	 * Receives the bound AudioService, adopts or installs the playlist and starts any pending
	 * automatic playback.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service object through serviceRef.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			audioBound = true;
			updateNowPlaying();

			/* Restart blinking if the audio service is paused. */
			if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service already holds a non-empty playlist matching this one, its
				// instance is adopted so the list shows the service's current track; if the
				// service holds none or an empty one, this playlist is handed over. A non-matching
				// service playlist is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Auto play may start only when the player is stopped, or paused on some other
				// playlist; for example a player paused on this very playlist keeps its paused
				// track.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				// An explicit track index wins over the generic pending flag and clears both, then
				// returns.
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					return;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioBound = false;
		}
	};
	/**
	 * Receives the bound AudioCacheService, merges the records from audio_cache.dat and then
	 * selects this screen's own cache file.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Radio111274.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			audioCacheBound = true;
			audioCacheService.mergeCacheFile("audio_cache.dat");
			audioCacheService.selectCache("Radio111274_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioCacheBound = false;
			serviceHandle = null;
		}
	};
	/**
	 * Each tick flips the time text between visible and invisible. It runs while playback is
	 * paused; every other state and onStop stop it and leave the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Used to move dialog work from task callbacks onto the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Shows the player's position every 1000 ms, reposting itself only while the service is
	 * playing, so the loop ends by itself on pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int position = audioService.getCurrentPosition();

					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds "Title (Artist, Album, Year)" and leaves out empty parts. For example, title "Song",
	 * album "Live" and year "1999" give "Song (Live, 1999)". A remote item adds a space and its
	 * uri. Without a title only the uri is used. A non-empty result goes through the listening_to
	 * format; an empty one is returned as is.
	 */
	private String formatNowPlaying(AudioItem audioItem) {
		String nowPlaying = "";

		if (audioItem != null) {
			String title = audioItem.title;

			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";

					if (hasArtist) {
						title += artist;

						if (hasAlbum) {
							title += ", " + album;
						}

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}

					title += ")";
				}

				if (audioItem.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += audioItem.uri;
				}

				nowPlaying = title;
			} else {
				String uri = audioItem.uri;

				if (uri != null && uri.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}

		// The non-empty text is wrapped by the listening_to string; for example "Song (Live,
		// 1999)" becomes the result of getString(R.string.listening_to, "Song (Live, 1999)").
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Before Android M there is no separate write settings grant, so the result is true there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				canWrite = false;
			}
		}

		return canWrite;
	}

	/**
	 * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
	 * granted. The request is kept in pendingType and pendingTrackIndex so the permission result
	 * can carry it out later.
	 */
	private void requestSoundPermission(int permissionCode, int trackIndex) {
		/* Save the pending type and track index. */
		pendingType = permissionCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(Radio111274.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			/* Permission is not granted. */
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio111274.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				/* Show an explanation first, then request the permission if the user agrees. */
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The pending type doubles as the request code, so
							// onRequestPermissionsResult maps 1, 2 and 3 back to the sound type.
							ActivityCompat.requestPermissions(Radio111274.this, new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE
							}, pendingType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				/* No explanation needed; just request the permission. */
				ActivityCompat.requestPermissions(Radio111274.this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, permissionCode);
			}
		} else {
			/* Permission has already been granted. */
			switch (permissionCode) {
			case 1:
				setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * A device without a phone radio cannot take a ringtone, so setSound and the context menu
	 * check this. Without a TelephonyManager the device is assumed to have a phone.
	 */
	private boolean hasPhone() {
		boolean phone = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		if (telephonyManager == null) {
			phone = true;	/* Default to true. */
		} else {
			/* PHONE_TYPE_NONE means the device has no phone radio. */
			phone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return phone;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file; the outcome arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAgeMillis is passed on as is, for example
	 * 86400000, which is 24 hours.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		/* Run asynchronously and send result to broadcast receiver. */
		Intent loadIntent = new Intent("com.fenvanix.wisconsinusa.Radio111274.PlaylistManager.action.LOAD", null,
				Radio111274.this, Radio111274_PlaylistManager.class);

		loadIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME",
				"Radio111274_playlist.json");
		loadIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Called from the fetch callbacks, so it clears the task and item at once and posts the rest
	 * to the main thread, where it closes the progress dialog, fills the dialog fields and opens
	 * the track info dialog.
	 */
	void showTrackInfo(AudioItem prep, final ListenerStats result) {
		/* Update the track info and show. */
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			final AudioItem item = prep;

			handler.post(new Runnable()
			{
				@Override
				public void run() {
					removeDialog(3);
					String stationInfo = "";

					// Stats are used only when they are not the shared empty instance; otherwise
					// only the item's title is shown.
					if (result != null && result != ListenerStats.empty()) {
						String newLine = System.getProperty("line.separator");

						// With a current song the title becomes the item title, two line breaks
						// and the song title; the station info lists online status, current and
						// unique listeners, peak, maximum and bitrate, one per line.
						trackInfoTitle = (result.getSongTitle().length() > 0) ?
								item.title + newLine + newLine + result.getSongTitle() :
								item.title;
						String status = getString(result.streamStatus != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline);

						stationInfo = status + newLine +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = stationInfo;
					// Artist, album and year are always blank here, so their sections stay hidden
					// in the dialog.
					trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, stores it under
	 * PLAYLIST_MODE in the shared audio preferences, and shows the toast only for a non-empty
	 * message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Same flow as setShuffleMode, but the service is told through setRepeatMode and the mode is
	 * stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a back press
	 * or outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(Radio111274.this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Shows exactly one of play and pause: pause only when playing and the service is on this
	 * playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton)Radio111274.this.findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)Radio111274.this.findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Asks the user to allow writing system settings and opens the system screen with request code
	 * 50; onActivityResult picks the saved request up again from there.
	 */
	private void requestWriteSettings(final int permitCode, final int trackIndex) {
		/* Save the pending type and track index. */
		pendingType = permitCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
				{
					Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

					// The settings screen needs the app's package as a package: uri to show its
					// own toggle.
					manageIntent.setData(Uri.parse("package:com.fenvanix.wisconsinusa"));
					startActivityForResult(manageIntent, 50);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Ignores null or empty text; otherwise shows the text on the shared toast.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * With -1 the text color comes from the primary color of the toolbar theme, when one is set;
	 * any other value is used directly. The color then tints the play, pause and stop icons and
	 * colors the title and time texts.
	 */
	private void applyColors(int color) {
		if (color == -1) {
			int toolBarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

			if (toolBarTheme != 0) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(Radio111274.this, toolBarTheme));
			}
		} else {
			textColor = color;
		}

		resolvedTextColor = textColor;
		int toolBarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

		if (toolBarTheme != 0) {
			// The accent color is derived from the toolbar theme with textColor as its fallback
			// argument.
			resolvedTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(Radio111274.this, toolBarTheme),
					textColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(textColor);
		}

		textView = (TextView)findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(textColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);

		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * gives an item, that it is not a live stream and, for ringtones, that the device has a phone;
	 * the first failed check shows a toast. Only then does SetRingtoneService get the item, its
	 * folder and the sound type.
	 */
	private void setSound(int trackIndex, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Playlist currentPlaylist = playlist;

			if (currentPlaylist != null) {
				AudioItem audioItem = null;

				if (currentPlaylist.isValidIndex(trackIndex)) {
					audioItem = currentPlaylist.getItem(trackIndex);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						/* Can't set live streams. */
						int errorId = R.string.unable_to_set_live_stream;
						String label = getSoundLabel(soundType);

						Toast.makeText(Radio111274.this, getString(errorId, label),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
						/* Can't set ringtones on devices without a phone radio. */
						int errId = R.string.unable_to_set_ringtone_on_wifi;

						Toast.makeText(Radio111274.this, errId, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(Radio111274.this, SetRingtoneService.class);

						intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", audioItem);
						String audioFolder = currentPlaylist.folder;
						intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", audioFolder);
						intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					int errId = R.string.error_could_not_get_selected_item;

					Toast.makeText(Radio111274.this, errId, Toast.LENGTH_LONG).show();
				}
			} else {
				int errId = R.string.error_no_playlist;

				Toast.makeText(Radio111274.this, errId, Toast.LENGTH_LONG).show();
			}
		} else {
			int errId = R.string.unable_to_set_no_external_storage;
			String label = getSoundLabel(soundType);

			Toast.makeText(Radio111274.this, getString(errId, label), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the time view up on first use or after it was dropped and ignores the call when the
	 * layout has none.
	 */
	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Selects the track in this playlist, hands the playlist to the service and sends the play
	 * action with the track index. If the service is not bound yet the same intent is used to bind
	 * it, and onServiceConnected then refreshes the now playing display.
	 */
	private void playTrack(int trackIndex) {
		Playlist currentPlaylist = playlist;

		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		// The item is read through the list adapter, so nothing is played before
		// refreshPlaylistView has set one up.
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, Radio111274.this,
					audioService.getClass());

			intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			/* Reset the title view so the title is looked up again. */
			trackTitleView = null;

			if (!audioBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Stores the text in statusText even when the view is missing, so it can be saved and
	 * restored.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundLabel(int soundType) {
		int messageId;

		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			messageId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			messageId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			messageId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(messageId);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reacts to player broadcasts only while the service plays this screen's playlist; broadcasts
	 * for other playlists are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistActive()) {
				return;
			}

			if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
				intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);

				// The state extra carries the enum name of AudioService.PlaybackState.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
				{
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);

					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setTimeText("0:00");
					break;
				}
				case Stopped:
				{
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setTimeText("0:00");
					updatePlayPauseButtons(false);

					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					// Clears the title after a stop unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}

					break;
				}
				case Playing:
				{
					// updateNowPlaying also restarts progressRunnable, which drives the time text
					// while playing.
					updateNowPlaying();
					updatePlayPauseButtons(true);

					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					break;
				}
				case Paused:
				{
					updatePlayPauseButtons(false);

					if (blinkTimer != null) {
						blinkTimer.start();
					}

					break;
				}
				default:
					break;
				}

				// Row states depend on the player state, so the list is redrawn after every state
				// change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
				String text = nowPlayingText;

				// An empty text shows no_track. While stopped, any other text is replaced by an
				// empty title unless no_track is already shown; for example "Song A" arriving
				// after a stop while the title reads "Song A" clears it.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}

				setTrackTitle(text);
			} else if ("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action)) {
				// A player error replaces the title with its message; an error without a message
				// is ignored.
				String errorMessage = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the shown
	 * one, a missing saved playlist triggers an expansion, and expansion errors end the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.fenvanix.wisconsinusa.Radio111274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: the service counts as playing this
				// playlist when it holds none or one that matches the old list.
				boolean playlistActive = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before replacing the playlist so the new list keeps the previous shuffle
				// mode; repeat is always reset to OFF.
				Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio111274_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = prevShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// The loaded playlist is written straight back through savePlaylist.
					savePlaylist();

					if (playlistActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					if (audioService != null && isPlaylistActive()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.fenvanix.wisconsinusa.Radio111274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				/* Did not find an up to date playlist, so
				   need to expand default playlist.  */
				expandPlaylist();
			} else if ("com.fenvanix.wisconsinusa.Radio111274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as for a loaded playlist but without saving here, because the
				// expand intent already asks the manager to save after expanding.
				boolean playlistActive = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio111274_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = prevShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (playlistActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh progress ends even when the manager gave no playlist.
				hideRefreshProgress();
			} else if ("com.fenvanix.wisconsinusa.Radio111274.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.fenvanix.wisconsinusa.Radio111274.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					// Only an expansion error ends the refresh progress; load and save errors
					// change nothing on screen.
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio111274_activity_title);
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

	/**
	 * Return whether this activity is a detail view of an item.
	 *
	 * @return True if this activity is a detail activity.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Return whether our parent is reachable.
	 *
	 * @return true if parent is reachable, false otherwise.
	 */
	@Override
	protected boolean isParentReachable() {
		// The reachability check is delegated to the shared static helper.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write settings screen opened by requestWriteSettings. If the grant is now
		// present the saved request continues with the storage permission; otherwise it is
		// dropped.
		switch (requestCode) {
		case 50:	/* Write settings request. */
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingTrackIndex != -1) {
					requestSoundPermission(pendingType, pendingTrackIndex);
				}
			} else {
				pendingType = -1;
				pendingTrackIndex = -1;
			}

			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play hands the playlist to the service and plays its current
	 * index (0 without a playlist); previous and next go to the service when it plays this
	 * playlist, else they only move the selection here. Shuffle toggles and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		// Local copies keep each branch on the same service and playlist even if a callback
		// replaces the fields meanwhile.
		AudioService audioService = this.audioService;
		Playlist playlist = this.playlist;

		if (v != null) {
			int id = v.getId();

			if (R.id.play == id) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playerIntent = new Intent(audioService.getPlayAction(), null,
							Radio111274.this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

					playerIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", trackIndex);
					playerIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
					startService(playerIntent);
					analyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (R.id.pause == id) {
				if (audioService != null) {
					Intent playerIntent = new Intent(audioService.getPauseAction(), null,
							Radio111274.this, audioService.getClass());

					startService(playerIntent);
				}
			} else if (R.id.stop == id) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							Radio111274.this, audioService.getClass());

					startService(stopIntent);
				}
			} else if (R.id.prev == id) {
				if (isPlaylistActive()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
							Radio111274.this, audioService.getClass());

					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio111274.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (R.id.next == id) {
				if (isPlaylistActive()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
							Radio111274.this, audioService.getClass());

					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio111274.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (R.id.indicator_shuffle == id) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					String shuffleOnLabel = getString(R.string.audio_shuffle_is_on);

					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, shuffleOnLabel);
				} else {
					String shuffleOffLabel = getString(R.string.audio_shuffle_is_off);

					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, shuffleOffLabel);
				}
			} else if (R.id.indicator_repeat == id) {
				// A missing playlist or repeat mode counts as OFF, so the first tap selects
				// ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode) {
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

	/**
	 * Inflates the controls, sets up the list, restores saved dialog and refresh state, reads the
	 * auto play request and then either starts a playlist load or builds the playlist from
	 * resource arrays at once. Volume keys are tied to the music stream, an ad is loaded and
	 * colors are taken from the theme.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent;
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio111274_activity_title);

		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(View.NO_ID);

			// If the stub produced no view, the controls area is hidden.
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}

		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		/* Set up recycler view to show playlist. */
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// recyclerView is used without a null check here and in several handlers, so the layout
		// must contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = StationUtils.getStationId(this);
		}

		boolean gettingTrackInfo = false;

		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved trackInfoItem means a fetch was in progress when the state was saved.
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		intent = getIntent();

		if (intent != null) {
			// The auto play track is honored only on a fresh start, so recreation after a rotation
			// does not start it again.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// When the playlist manager is idle, an expandable playlist is loaded from its saved file;
		// otherwise the playlist is built from the resource arrays right away. When the manager is
		// already busy, its broadcast will deliver the playlist and only the refresh state is set
		// up.
		if (!Radio111274_PlaylistManager.isLoadingOrExpanding(this)) {
			int sourceResId = R.array.Radio111274_track_types;
			int filesResId = R.array.Radio111274_track_files;

			playlistExpandable = Playlist.isExpandable(this, sourceResId, filesResId);

			if (playlistExpandable) {
				needRefreshAction = true;

				// The load allows a saved playlist up to 86400000 ms (24 hours) old, or 0 when a
				// track info dialog is shown or a fetch is pending.
				startPlaylistLoad(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio111274/radio_playlist_482859_504518_111274";
				Playlist.PlaylistExpander trackExpander = expander.withResources(Radio111274.this,
						R.array.Radio111274_track_files,
						R.array.Radio111274_track_titles,
						R.array.Radio111274_track_descriptions,
						R.array.Radio111274_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.ownerClassName = getClass().getName();

				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio111274_track_types,
						R.array.Radio111274_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion already running shows the refresh progress, or defers it until the menu
			// exists.
			if (Radio111274_PlaylistManager.isExpanding(this)) {
				updateRefreshProgress();
			}
		}

		/* Other updates. */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			rotation = display.getRotation();
		}

		applyColors(-1);
	}

	/**
	 * Dialog 2 is the track info view, dialog 3 the indeterminate progress shown while info is
	 * fetched; other ids go to the superclass. Cancelling dialog 3 cancels the fetch and removes
	 * the dialog so it is rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 2:	/* Track info. */
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		}
		case 3:	/* Getting track info. */
		{
			ProgressDialog progressDialog = new ProgressDialog(this);

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});

			dialog = progressDialog;
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * The share item is always shown as an action with its icon when showShareAction is set. The
	 * refresh item is kept only when needRefreshAction is set, and a progress request made before
	 * the menu existed is carried out now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		/* Set share action. */
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem must be taken from this menu instance, since a rebuilt menu holds a new
		// item.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressPending) {
				updateRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items marked unhandled, including both shuffle items, fall through to the superclass
	 * handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = true;

		switch (id) {
		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}
		case R.id.refresh:
		{
			// The list position is saved before the playlist is rebuilt by expansion.
			savePlaybackPosition();
			expandPlaylist();
			analyticsEvent();
			getActivityTitleForAnalytics();
			break;
		}
		case R.id.repeat_mode_all:
		{
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}

			break;
		}
		case R.id.repeat_mode_off:
		{
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}

			break;
		}
		case R.id.repeat_mode_single:
		{
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}

			break;
		}
		case R.id.share:
		{
			String message = "";
			AudioService audioService = this.audioService;
			Playlist playlist = this.playlist;

			// Sharing prefers the service's now playing text plus a shareable uri, then the
			// selected item of this playlist, and finally the station name; an empty message at
			// each step moves on to the next.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();

				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null && currentItem.hasShareableUri()) {
					if (message.length() > 0) {
						message += " ";
					}

					message += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				/* Share currently selected item. */
				message = formatNowPlaying(playlist.getCurrentItem());
			}

			if (message.length() == 0) {
				message = getString(R.string.listening_to, StationUtils.getStationName(this, stationId));
			}

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);
			break;
		}
		case R.id.shuffle_mode_off:
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on:
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		}
		case R.id.stop:
		{
			AudioService audioService = this.audioService;

			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						Radio111274.this, audioService.getClass());

				startService(stopIntent);
			}

			break;
		}
		default:
			handled = false;
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	/**
	 * Saves the list position and player state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, fills title, artist, album, year, station info and description, hiding each
	 * section without text and showing the title placeholder when there is no title. For dialog 3,
	 * starts the fetch that matches the item; its callback ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleTextView != null) {
					String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle :
								getString(R.string.track_has_no_title);
					titleTextView.setText(trackTitle);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						/* Put scroll view at saved position. */
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted so the scroll happens after the dialog has laid out its
							// content.
							scrollView.post(new Runnable()
							{
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = trackInfoItem;

			if (audioItem != null) {
				// Live streams fetch listener stats from the stream's metadata unless their uri
				// equals lastBadHtml, in which case the info is shown at once with empty stats.
				if (audioItem.type.isLiveStream()) {
					/* Get station info from the stream's metadata. */
					if (isNewHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						MetadataFetchTask.DownloadListener resultHandler = new MetadataFetchTask.DownloadListener()
						{
							@Override
							public void onResult(ListenerStats result) {
								showTrackInfo(audioItem, result);
							}
						};
						MetadataFetchTask metadataTask = new MetadataFetchTask(resultHandler);

						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] {
							audioItem.uri
						});
						return;
					}

					showTrackInfo(audioItem, ListenerStats.empty());
					return;
				}

				trackInfoItem = audioItem;
				// The callback ignores the fetched TrackInfo, so file tracks end up showing only
				// the item's own title and description.
				TrackInfoCallback resultHandler = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(TrackInfo result) {
						// The dialog shows the item's own title and description; tags are not shown.
						showTrackInfo(audioItem, ListenerStats.empty());
					}
				};

				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(resultHandler);

					trackInfoTask = assetTask;

					try {
						String fileName = audioItem.uri;
						String audioFolder = (playlist != null) ? playlist.folder : null;
						// Assets are opened relative to the playlist folder when it is set; for
						// example folder "music" and file "song.mp3" give "music/song.mp3".
						String assetPath = audioFolder != null && !"".equals(audioFolder) ?
								audioFolder + "/" + fileName :
									fileName;

						assetTask.execute(new AssetFileDescriptor[] {
							getAssets().openFd(assetPath)
						});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;

						if (handler != null) {
							handler.post(new Runnable()
							{
								@Override
								public void run() {
									removeDialog(3);
									trackInfoTask = null;
									trackInfoItem = null;

									if (audioItem != null) {
										/* Show the track info without metadata. */
										showTrackInfo(audioItem, ListenerStats.empty());
									}
								}
							});
						}

						return;
					}
				}

				// Items that are neither live streams nor assets are read over the network by
				// StreamInfoTask.
				StreamInfoTask httpTask = new StreamInfoTask(resultHandler);

				trackInfoTask = httpTask;
				httpTask.execute(new String[] {
					audioItem.uri
				});
				return;
			}

			// Without an item there is nothing to fetch, so the progress dialog is just removed.
			if (handler != null) {
				handler.post(new Runnable()
				{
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

	/**
	 * Codes 1, 2 and 3 are the sound permission requests from requestSoundPermission; a grant sets
	 * the pending track as that sound. The pending request is cleared afterwards for every code,
	 * granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		/* For all cases:
		   If request is cancelled, the result arrays are empty. */
		switch (requestCode) {
		case 1:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}

			break;
		}
		case 2:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
		}
		case 3:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}

			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On a return to an expandable playlist, the manager's stored status decides what to do: an
	 * EXPANDED status expands again and a SAVED one reloads a file up to 24 hours old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Radio111274_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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

	/**
	 * Stores the same keys onCreate reads back. The scroll offset is captured only while the track
	 * info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player once, registers the three local receivers and refreshes the now playing
	 * display; the receivers are created only when null, and onStop nulls them, so repeated starts
	 * do not register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Intent playerIntent;
		playbackMode = PodcastPreferences.getPlayerType(this);

		/* Bind audio service. */
		if (!audioBound && !bindRequested) {
			bindRequested = true;
			// The bind intent carries the START action and player type 3.
			playerIntent = new Intent("com.fenvanix.wisconsinusa.audio.action.START", null,
					Radio111274.this, AudioService.class);
			playerIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		/* Register Receivers. */
		if (audioServiceReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED");

			broadcastFilter.addAction("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.fenvanix.wisconsinusa.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET");

			broadcastFilter.addAction("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.fenvanix.wisconsinusa.Radio111274.PlaylistManager.broadcast.PLAYLIST_LOADED");

			broadcastFilter.addAction("com.fenvanix.wisconsinusa.Radio111274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.fenvanix.wisconsinusa.Radio111274.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.fenvanix.wisconsinusa.Radio111274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.fenvanix.wisconsinusa.Radio111274.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
			}
		}

		// Does nothing until the service is connected and plays this playlist; onServiceConnected
		// calls it again.
		updateNowPlaying();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds the player and unregisters the receivers. Cached views are dropped so
	 * they are looked up again after a restart, and the blink stops with the time text left
	 * visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio111274_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		/* Unbind audio service. */
		if (audioBound || bindRequested) {
			unbindService(playerConnection);
			audioBound = false;
			bindRequested = false;
		}

		/* Unregister receivers. */
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		/* Clear controls/UI. */
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();

		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A title color other than -1 paints the controls background; the body color goes to
	 * applyColors, where -1 means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorTitle, int colorBody) {
		if (colorTitle != -1) {
			toolbarColor = colorTitle;
			LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);

			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(colorBody);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Shared audio preferences that hold the shuffle and repeat modes, unlike getPreferences,
	 * which keeps this activity's list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.fenvanix.wisconsinusa.AudioActivity", 0);
	}

	/**
	 * Takes the shuffle mode from this playlist first, then from the service, and defaults to
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		AudioService audioService = this.audioService;
		Playlist playlist = this.playlist;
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

	/**
	 * Stores the first fully visible row, falling back to 0 when none is fully visible, plus the
	 * playlist's player state and current track in this activity's own preferences;
	 * refreshPlaylistView scrolls back to the stored row.
	 */
	private void savePlaybackPosition() {
		/* Save position of the first visible item, the player state
		   and the current track. */
		if (layoutManager != null) {
			/* Note: This may return NO_POSITION if no item view is entirely visible. */
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", index);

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
	 * True only when the service exists and its playlist matches this screen's playlist.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Hands the new playlist to the audio service, keeping its current track if it plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.ensureInitialized();

				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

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

				// The new list takes over the player state so rows show the right play or pause
				// state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * False when there is no cache service or the name is null or empty; otherwise checks the file
	 * at the path the cache service resolves.
	 */
	private boolean cachedFileExists(String filePath) {
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(audioCacheService.getPath(filePath)).exists();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, scrolls back to the
	 * saved row and starts any pending auto play with the same rules as onServiceConnected: only
	 * when the player is stopped or paused on another playlist.
	 */
	private void refreshPlaylistView() {
		/* Set adapter and meta data. */
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio111274));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		/* Restore position of last visible recycler view item. */
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		/* Start any pending automatic playback. */
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean playlistActive = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
					playTrack(autoPlayTrackIndex);
				}

				// The explicit index is consumed whether or not it could be played; the code below
				// also clears the generic flag.
				autoPlayTrackIndex = -1;
			} else if (autoPlayPending) {
				boolean playlistActive = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
					playTrack(0);
				}
			} else {
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Only acts while the service plays this playlist. It shows the position, or 0:00 without a
	 * current track, starts the one-second progress loop when playing and sets the play/pause
	 * buttons.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getCurrentPosition();

				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Builds a playlist from the path and modes, gives it to the manager as its current playlist
	 * and starts the manager with the track resource arrays; the expanded list is saved to the
	 * playlist file and announced as PLAYLIST_EXPANDED. The refresh progress runs until that
	 * broadcast or an expansion error.
	 */
	private void expandPlaylist() {
		/* Run asynchronously and send result to onReceive(). */
		Intent expandIntent = new Intent("com.fenvanix.wisconsinusa.Radio111274.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio111274_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Radio111274/radio_playlist_482859_504518_111274";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio111274_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio111274_track_files);
		expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio111274_track_titles);
		expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio111274_track_descriptions);
		expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio111274_track_types);
		expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME",
				"Radio111274_playlist.json");
		expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		updateRefreshProgress();
	}

	/**
	 * The manager saves whatever playlist is set as its current one, so it is set before the
	 * service is started.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.fenvanix.wisconsinusa.Radio111274.PlaylistManager.action.SAVE", null,
				Radio111274.this, Radio111274_PlaylistManager.class);

		saveIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME",
				"Radio111274_playlist.json");
		Radio111274_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Expands the refresh action view when the item exists; otherwise records the request for
	 * onCreateOptionsMenu.
	 */
	private void updateRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressPending = false;
	}

	/**
	 * Yields "radio_event" from the lower-cased type name.
	 */
	private static String analyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Negative positions are ignored; any other tap plays that row.
	 */
	@Override
	public void onItemClick(int position) {
		/* Start playback. */
		if (position < 0) {
			return;
		}

		playTrack(position);
		analyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each action is added with its action code as group id and the row position as item id, which
	 * onContextItemSelected reads back. The ringtone item also requires a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}

		boolean isValid = playlist.isValidIndex(position);

		if (!isValid) {
			return;
		}

		AudioItem audioItem = playlist.getItem(position);

		/* Add title and context menu actions. */
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (showRingtoneItem && hasPhone()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (showNotificationItem) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (showAlarmItem) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (showShareItem) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id carries the row position, so -1 means the item did not come from a row and goes
	 * to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int which = item.getItemId();
		AudioItem audioItem;

		if (which == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId) {
		case 1:	/* Set ringtone. */
			if (showRingtoneItem) {
				// With the write settings grant present the flow goes straight to the storage
				// permission; otherwise the settings screen is opened first and onActivityResult
				// continues the request.
				if (canWriteSettings()) {
					requestSoundPermission(1, which);
				} else {
					requestWriteSettings(1, which);
				}
			}

			break;
		case 2:	/* Set notification sound. */
			if (showNotificationItem) {
				if (canWriteSettings()) {
					requestSoundPermission(2, which);
				} else {
					requestWriteSettings(2, which);
				}
			}

			break;
		case 3:	/* Set alarm sound. */
			if (showAlarmItem) {
				if (canWriteSettings()) {
					requestSoundPermission(3, which);
				} else {
					requestWriteSettings(3, which);
				}
			}

			break;
		case 4:	/* Share. */
			if (showShareItem) {
				Intent shareIntent = null;

				// The share text is the row item's formatted now playing text, or the station name
				// when that text is empty.
				if (playlist != null) {
					audioItem = playlist.getItem(which);

					if (audioItem != null) {
						String nowPlaying = formatNowPlaying(audioItem);

						if (nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.listening_to, StationUtils.getStationName(this, stationId));
						}

						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
					} else {
						int errId = R.string.error_could_not_get_selected_item;

						Toast.makeText(Radio111274.this, errId, Toast.LENGTH_LONG).show();
					}
				} else {
					int errId = R.string.error_no_playlist;

					Toast.makeText(Radio111274.this, errId, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}

			break;
		case 6:	/* Track info. */
		{
			if (playlist != null) {
				audioItem = playlist.getItem(which);

				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// Setting the item before showDialog(3) lets onPrepareDialog start the fetch
					// for it.
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}

			break;
		}
		case 11:	/* Download and play. */
		{
			if (playlist != null) {
				audioItem = playlist.getItem(which);

				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from RequestCodes.next, so the
					// play intent and the nested playlist load intent do not replace each other.
					int notificationRequestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String audioTitle = audioItem.title;
					Intent autoPlayIntentObj = new Intent("com.fenvanix.wisconsinusa.audio.action.PLAY", null,
							Radio111274.this, AudioService.class);

					autoPlayIntentObj.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", which);
					autoPlayIntentObj.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);

					if (currentPlaylist != null) {
						autoPlayIntentObj.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID", currentPlaylist.id);
					}

					autoPlayIntentObj.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX",
							Radio111274_PlaylistManager.getNamePrefix());

					/* Use provided audio title to display in Now Playing text. */
					if (audioTitle != null && !audioTitle.isEmpty()) {
						autoPlayIntentObj.putExtra("com.fenvanix.wisconsinusa.extra.TITLE", audioTitle);
					}

					// The play intent carries a pending playlist load, along with the playlist id
					// and manager prefix, so the player can reload this playlist when the download
					// finishes.
					Intent playlistIntentObj = Radio111274_PlaylistManager.createLoadIntent(this,
							"Radio111274_playlist.json");

					autoPlayIntentObj.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), playlistIntentObj, 0));
					PendingIntent autoPlayIntent = PendingIntent.getService(this, notificationRequestCode, autoPlayIntentObj, 0);

					if (autoPlayIntent == null) {
						Toast.makeText(Radio111274.this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();

						return true;
					}

					// The bound cache service downloads directly; without it the same request goes
					// as a DOWNLOAD intent with auto play and the pending play intent.
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
					} else {
						Intent intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
						intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(intent);
					}

					analyticsEvent();
					getActivityTitleForAnalytics();
				}
			}

			break;
		}
		case 12:	/* Download. */
		{
			if (playlist != null) {
				audioItem = playlist.getItem(which);

				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri);
					} else {
						Intent intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}

			break;
		}
		case 13:	/* Cancel download. */
		{
			if (playlist != null && audioCacheService != null) {
				audioItem = playlist.getItem(which);

				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}

			break;
		}
		case 14:
		case 15:	/* Play. */
		{
			playTrack(which);
			analyticsEvent();
			getActivityTitleForAnalytics();
			break;
		}
		case 16:	/* Pause. */
		{
			// Pause and stop act only on the row the service is currently playing from this
			// playlist.
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						Radio111274.this, audioService.getClass());

				startService(pauseIntent);
			}

			break;
		}
		case 17:	/* Stop. */
		{
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						Radio111274.this, audioService.getClass());

				startService(stopIntent);
			}

			break;
		}
		case 18:	/* Clear cached track. */
		{
			boolean needUpdate = false;

			if (audioService != null && playlist != null) {
				// Clearing the current track first stops playback, then sets the cached length of
				// the row's uri to 0; any other row only has its length reset, which needs the
				// cache service.
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();

					if (audioCacheService != null) {
						audioCacheService.setLength(playlist.getUri(which), 0);
					}

					needUpdate = true;
				} else if (audioCacheService != null) {
					audioCacheService.setLength(playlist.getUri(which), 0);
					needUpdate = true;
				}

				if (needUpdate) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			break;
		}
		case 19:	/* Delete cached file. */
		{
			if (playlist != null) {
				audioItem = playlist.getItem(which);

				if (audioItem != null) {
					// The bound cache service deletes directly; otherwise a DELETE intent with the
					// item's uri is sent to AudioCacheService.
					if (audioCacheService != null) {
						audioCacheService.deleteDownload(audioItem.uri);
					} else {
						Intent intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
						startService(intent);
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
}
