/*
 * Shows one radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback through a bound AudioService. The playlist is either built at once from resource
 * arrays or, when Playlist.isExpandable says so, loaded or expanded by the
 * Radio111252_PlaylistManager service. That service's result comes back as a local broadcast, and
 * PlaylistManagerReceiver picks it up through getCurrentPlaylist. onStart binds the service and
 * registers three local receivers; onStop unbinds and unregisters them, so the receiver fields and
 * the serviceBound/serviceBinding flags follow that pairing. Context menu entries carry the action
 * in the group id and the track index in the item id. onContextItemSelected turns them into
 * ringtone requests (through the write-settings and storage permission steps), sharing, cache
 * actions, or a track info lookup that runs behind dialog 3 and ends in dialog 2.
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

public class Radio111252 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean initialized = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached under the "material" key.
	 */
	private static AndromoActivity.ParentReachability compatHelper = new AndromoActivity.ParentReachability();
	/**
	 * Background colour reported by onToolbarSwatchReady; it is also painted onto the music
	 * controls bar.
	 */
	private int toolbarColor;

	/**
	 * Yields "radio_event": the activity type lower-cased, with an "_event" suffix.
	 */
	private static String getAnalyticsEvent()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for one item. Example: title "Song", album "A", artist "B" gives "Song
	 * (A, B)". With only a shoutcast value, "Song (S)". Streams also get their URI after a space.
	 * A blank title falls back to the URI alone. A null item, or one with neither title nor URI,
	 * gives an empty string instead of going through R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				text = trackTitle;
				String album = item.album;
				String artist = item.artist;
				// The item's year field is the value treated as shoutcast text here; it is always
				// the last entry inside the brackets.
				String shoutcast = item.year;
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasShoutcast = false;
				if (album != null && album.length() > 0)
					hasAlbum = true;
				if (artist != null && artist.length() > 0)
					hasArtist = true;
				if (shoutcast != null && shoutcast.length() > 0)
					hasShoutcast = true;
				// Parts join with ", " in album, artist, shoutcast order, and empty parts are
				// skipped, so artist "B" plus shoutcast "S" gives " (B, S)".
				if (hasAlbum || hasArtist || hasShoutcast)
				{
					text += " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
						{
							text += ", " + artist;
						}
						if (hasShoutcast)
						{
							text += ", " + shoutcast;
						}
					}
					else if (hasArtist)
					{
						text += artist;
						if (hasShoutcast)
						{
							text += ", " + shoutcast;
						}
					}
					else if (hasShoutcast)
					{
						text += shoutcast;
					}
					text += ")";
				}
				// The test is hasShareableUri, not the item type; text is never empty at this
				// point, so the URI always follows a single space.
				if (item.hasShareableUri())
					text = (text.length() > 0 ? text + " " : text) + item.uri;
			}
			else
			{
				String path = item.uri;
				// With a blank title the URI is used whether or not the item reports it as
				// shareable.
				if (path != null && path.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		// The composed text is the format argument of R.string.listening_to; both share handlers
		// test for an empty result and substitute the station name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Background pass that reconciles the cache service's record for each playlist URI with the
	 * files on disk and, when an audio service is known, with its play state. doInBackground
	 * dereferences activity without a check, so that field must be set before execute. The Boolean
	 * result tells onPostExecute whether the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio111252 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean needRefresh = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean currentlyCached;
				// When this check is false, every cached entry is treated as missing: cached
				// entries are marked not downloaded and DOWNLOADED entries drop to NONE.
				boolean onWifi = CacheConditions.isStorageAvailable();
				// Gates only the start of downloads for QUEUED entries below; the file
				// reconciliation runs regardless.
				boolean useOnMobile = CacheConditions.canDownload();
				if (activity.audioService != null)
				{
					// matches compares the lists rather than requiring the same object; when the
					// service plays another list, AudioItem.empty() is used as the current item
					// for the comparisons below.
					boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = (playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int cacheCount = activity.playlist.size();
					// isCancelled is checked on each pass, so a cancel(true) from onStop ends the
					// scan between items.
					for (int i = 0; i < cacheCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean current = item.isSameAs(currentItem);

							// If the track is in the cache service, make sure the state is correct
							if (activity.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// Two disagreements are repaired. A cached flag whose file is gone
								// is cleared. A DOWNLOADED state becomes a cached flag when the
								// file exists, or is reset to NONE when it does not, and that
								// branch always asks for a redraw.
								if (cacheItem.cached)
								{
									currentlyCached = onWifi && activity.cachedFileExists(cacheItem.fileName);
									if (!currentlyCached)
									{
										activity.audioCacheService.setDownloaded(uri, false);
										needRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									currentlyCached = onWifi && activity.cachedFileExists(cacheItem.fileName);
									if (currentlyCached)
									{
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// A queued entry is downloaded only if the item is downloadable
								// and not a live stream, and only while canDownload allows it.
								if (useOnMobile && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.download(item.uri);
								}
								else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING)
								{
									// Make sure this item is really playing
									if (!playingThisPlaylist || !current)
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										needRefresh = true;
									}
								}
							}

							// The current item's entry mirrors the service: STREAMING or PLAYING
							// while playing (chosen by isStreaming), and PAUSED while paused. A
							// stopped service leaves the entry as it is.
							if (playingThisPlaylist && current)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									needRefresh = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									needRefresh = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file checks run; play-related states
					// are not touched.
					int cacheCount = activity.playlist.size();
					for (int i = 0; i < cacheCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							if (activity.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached)
								{
									currentlyCached = onWifi && activity.cachedFileExists(cacheItem.fileName);
									if (!currentlyCached)
									{
										activity.audioCacheService.setDownloaded(uri, false);
										needRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									currentlyCached = onWifi && activity.cachedFileExists(cacheItem.fileName);
									if (currentlyCached)
									{
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// Boxed so it fits AsyncTask's Object result; onPostExecute casts it back.
			return new Boolean(needRefresh);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean needRefresh = (Boolean) result;
			// A cancelled task never redraws, and a change anywhere refreshes the whole adapter
			// rather than single rows.
			if (!isCancelled() && needRefresh && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Stays -1 until onCreate asks StationUtils; the share handlers use it to name the station
	 * when no track text is available.
	 */
	int stationId = -1;

	private Playlist playlist;
	private CacheServiceHandle cacheRequest;
	/**
	 * The pending ringtone request, kept while permission dialogs or the settings screen are up.
	 * The type is 1, 2 or 3 for ringtone, notification or alarm, the track is the playlist index,
	 * and -1 in both means nothing pending. The type also serves as the permission request code.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestTrack = -1;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Replaced in onStart by the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one already shown.
	 */
	private Toast toast = null;
	/**
	 * Tint for the controls; applyToolbarTheme replaces it from the toolbar theme or from the
	 * swatch text colour.
	 */
	private int iconColor = 0xdfffffff;
	/**
	 * Recomputed from the toolbar theme in applyToolbarTheme, with iconColor as its fallback.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * Display rotation captured in onCreate; stays -1 if no display was returned.
	 */
	private int displayRotation = -1;

	// Views in the main layout
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Looked up on first use. playTrack and onStop null it, which makes syncPlayerUi set the title
	 * again on its next pass.
	 */
	private TextView trackTitleView;
	/**
	 * Found lazily by resetProgress; when absent, position updates fall back to the time text
	 * only.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;

	// Receivers
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Each receiver field is non-null exactly while it is registered: onStart registers only null
	 * ones, and onStop unregisters and nulls them.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	// Connections to the services
	private AudioService audioService;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when both are false; onStop unbinds when either is true, then
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * Set by cacheConnection. Uses check it for null, and downloads and deletes fall back to
	 * starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;

	// Timers etc.
	private final Handler handler = new Handler();

	// Context and option menus
	private boolean ringtoneMenuEnabled = false;
	/**
	 * These flags gate both the entries added in onCreateItemContextMenu and their handling in
	 * onContextItemSelected; the ringtone entry also needs telephony.
	 */
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	// RecyclerView and items
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Miscellaneous member variables
	private boolean blinkVisible = false;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Last text put in the title view; saved under StatusText and reapplied in onCreate. Several
	 * handlers compare it with R.string.no_track.
	 */
	private String statusText;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Refresh menu item, or null before the menu exists or when the refresh entry was removed.
	 */
	private MenuItem refreshMenuItem;

	// Special flags
	private boolean needRefreshAction;
	/**
	 * needRefreshAction keeps the refresh item in the menu. startProgressWhenReady records that
	 * showRefreshAction ran before that item existed, so onCreateOptionsMenu expands it once
	 * created. Both are saved across recreation.
	 */
	private boolean startProgressWhenReady;

	// Track Info dialog
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched behind the progress dialog (id 3). It is saved as a
	 * Parcelable so a restored activity resumes the lookup, and cleared when a fetch ends or
	 * fails.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Saved and restored under LastBad7Html; isNewBadHtml treats a URI equal to it as one whose
	 * stream stats are not fetched.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the playlist goes through the playlist manager (load, expand, save) rather than
	 * straight from resources. It decides saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set on a fresh launch not opened from a notification. The first chance with both a bound
	 * service and a playlist plays track 0, then the flag is cleared.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the AutoPlayTrack extra on a fresh launch, -1 otherwise; it takes
	 * precedence over autoPlayPending.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Sets a track as ringtone, notification or alarm sound once write-settings access is known.
	 * ringtoneType doubles as the permission request code, so onRequestPermissionsResult can
	 * finish the job with pendingRequestTrack. Example: type 2 with the permission granted calls
	 * setRingtoneFromItem(track, TYPE_NOTIFICATION) at once and clears the pending pair.
	 */
	private void requestRingtoneSave(int ringtoneType, int track)
	{
		pendingRequestType = ringtoneType;
		pendingRequestTrack = track;
		boolean perm = true;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			perm = false;
			// When a rationale should be shown, the request is made only after OK; Cancel or
			// dismissing clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio111252.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingRequestTrack = -1;
							break;

						default:
							pendingRequestType = -1;
							pendingRequestTrack = -1;
							break;
						}
					}

				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingRequestTrack = -1;
					}
				});
			}
			else
			{
				// We can request the permission.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		// When the permission was missing, the pending pair stays set for the permission result
		// callback.
		if (perm)
		{
			switch (ringtoneType)
			{
			case 1:
				setRingtoneFromItem(track, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtoneFromItem(track, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtoneFromItem(track, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			pendingRequestType = -1;
			pendingRequestTrack = -1;
		}
	}

	/**
	 * Shows a rationale, then opens the system write-settings screen for this package with request
	 * code 50. onActivityResult checks canWriteSettings again and reruns requestRingtoneSave with
	 * the stored pair.
	 */
	private void requestWriteSettings(int ringtoneType, int track)
	{
		pendingRequestType = ringtoneType;
		pendingRequestTrack = track;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestType = -1;
					pendingRequestTrack = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:
				{
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.fenvanix.wisconsinusa"));
					startActivityForResult(intent, 50);
					break;
				}

				default:
					pendingRequestType = -1;
					pendingRequestTrack = -1;
					break;
				}
			}

		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		});
	}

	/**
	 * Asks the playlist manager service to read the JSON playlist file, with a maximum age in
	 * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second makes
	 * the receiver expand the playlist instead.
	 */
	private void loadPlaylistFromFile(long maxAgeMillis)
	{
		Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111252.PlaylistManager.action.LOAD", null,
				this, Radio111252_PlaylistManager.class);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111252_playlist.json");
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Turns fetched stats into dialog text and swaps the progress dialog for the info dialog. The
	 * work is posted through handler so it runs on the main thread whatever thread the task
	 * callback uses. Album, artist and year are blanked because only the title, stats and
	 * description come from this path.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(3);
					String statsText = "";
					// The identity test excludes the shared empty instance. With stats, a
					// non-empty song title is shown under the item title after a blank line.
					if (stats != null && stats != ListenerStats.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						if (stats.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineSeparator +
								lineSeparator + stats.getSongTitle();
						else
							trackInfoTitle = item.title;
						// Five lines: online or offline by streamStatus, current and unique
						// listeners, peak, maximum, then bitrate, each split by the platform line
						// separator.
						statsText = getString(stats.streamStatus != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) +
								lineSeparator +
								getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
								lineSeparator +
								getString(R.string.metadata_peak_listeners, stats.peakListeners) +
								lineSeparator +
								getString(R.string.metadata_max_listeners, stats.maxListeners) +
								lineSeparator +
								getString(R.string.metadata_bitrate, stats.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = statsText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the shuffle mode to both the activity's playlist and the service's. It persists the
	 * enum name under PLAYLIST_MODE, where getDefaultPlaylistOrder reads it, and toasts message if
	 * non-empty.
	 */
	private void setPlaylistOrder(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Same pattern as setPlaylistOrder for the repeat mode, stored under REPEAT_MODE; the service
	 * is told through setRepeatMode rather than a field.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The same click listener serves OK and Cancel, so callers switch on the button; back or an
	 * outside touch goes to the cancel listener.
	 */
	private void showPermissionDialog(String rationale, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// Set a dialog message
		alertDialogBuilder
			.setMessage(rationale)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener);

		// Create the alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// Show it
		alertDialog.show();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * A playing state only counts when the service is playing this playlist; exactly one of play
	 * and pause is visible afterwards.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playing)
		{
			playing = isPlayingThisPlaylist();
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False with no cache service or an empty name; otherwise the service maps the stored name to
	 * a path that is checked on disk.
	 */
	private boolean cachedFileExists(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0 &&
				new File(audioCacheService.getPath(path)).exists();
	}

	/**
	 * True for any non-null URI that differs from lastBadHtml.
	 */
	private boolean isNewBadHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping its place. If the
	 * service holds a different list object that matches newPlaylist, the current index is taken
	 * from that list. When that index is -1 or doesn't point at the service's current item, it is
	 * looked up in newPlaylist by item and then by URI. A non-matching service list makes this
	 * return without changes.
	 */
	private void mergeServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.ensureInitialized();
				// When the service already holds the activity's own list no index is transferred;
				// only the playback state is copied.
				if (!serviceList.equals(playlist))
				{
					if (!serviceList.matches(newPlaylist))
						return;
					int trackIndex = serviceList.getCurrentIndex();
					// Example: the service's index 4 does not hold its current item, which sits at
					// index 7 of newPlaylist, so indexOf finds 7 and newPlaylist's current index
					// becomes 7. An index not valid for newPlaylist is ignored.
					if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							trackIndex = -1;
					}
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Cancels a running lookup so no callback later posts dialogs for a destroyed activity, and
	 * drops the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Keys here must match the reads in onCreate. The dialog's scroll offset is saved only while
	 * the info dialog is showing; otherwise none is stored and onCreate defaults it to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

	/**
	 * Builds the two managed dialogs: id 2 shows track info from the trackInfo fields, and id 3 is
	 * an indeterminate progress dialog while a lookup runs. Other ids go to the base class.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case 2: // Track info dialog
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields and scroll view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}

					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case 3: // Track info progress dialog
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling cancels the lookup and removes the dialog, so the next showDialog(3)
			// builds it again and reruns onPrepareDialog, which starts a new lookup.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackItem = null;
						removeDialog(3);   // ends the dialog
					}
				}
			});
			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown. For id 2 it fills the title and five optional
	 * sections; for id 3 it starts the lookup for pendingTrackItem.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case 2:
			// Nothing is filled unless the info dialog is meant to be showing and its view exists.
			if (!showingTrackInfo || trackInfoView == null)
				break;
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
			{
				textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle :
						getString(R.string.track_has_no_title));
			}
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each optional section follows one rule: heading, divider and text are shown together
			// when the value is non-empty and hidden together otherwise.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The saved offset is applied in a posted runnable rather than at once, so
						// it runs after the text change above has been processed.
						scrollView.post(new Runnable() {
							@Override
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
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			break;

		case 3:
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				// Live streams get listener stats from MetadataFetchTask. A URI equal to
				// lastBadHtml skips the fetch and opens the info dialog without stats.
				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.uri))
					{
						pendingTrackItem = item;
						MetadataFetchTask.DownloadListener taskListener = new MetadataFetchTask.DownloadListener() {
							@Override
							public void onResult(ListenerStats result)
							{
								// A null result is replaced by ListenerStats.empty(), so
								// showTrackInfo still opens the dialog.
								if (result instanceof ListenerStats)
									showTrackInfo(item, (ListenerStats) result);
								else
									showTrackInfo(item, ListenerStats.empty());
							}

							@Override
							public void onError(String url, int errorCode)
							{
								metadataTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Runnable() {
										@Override
										public void run()
										{
											removeDialog(3);
										}
									});
								}
							}

							public void onTaskCancelled()
							{
								removeDialog(3);
							}
						};
						MetadataFetchTask fetchTask = new MetadataFetchTask(taskListener);
						metadataTask = fetchTask;
						fetchTask.execute(new String[] {item.uri});
					}
					else
					{
						showTrackInfo(item, ListenerStats.empty());
					}
					break;
				}

				pendingTrackItem = item;
				// For files and remote tracks the dialog shows the item's own fields with the task's
				// tags.
				final TrackInfoCallback taskListener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo result)
					{
						// Result handling is delegated to Radio111252_TrackInfoCallback, which
						// receives this activity and the item.
						new Radio111252_TrackInfoCallback(Radio111252.this, item).onTrackInfo(result);
					}

					public void onTaskFailed()
					{
						metadataTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							handler.post(new Runnable() {
								@Override
								public void run()
								{
									removeDialog(3);
								}
							});
						}
					}

					public void onTaskCancelled()
					{
						removeDialog(3);
					}
				};

				// Bundled assets are opened through the AssetManager, prefixed by the playlist
				// folder when one is set: folder "tracks" and URI "a.mp3" give "tracks/a.mp3".
				// Other items go to StreamInfoTask by URI.
				if (item.isAsset())
				{
					AssetInfoTask assetInfoTask = new AssetInfoTask(taskListener);
					metadataTask = assetInfoTask;
					try
					{
						String path = item.uri;
						if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
							path = playlist.folder + "/" + path;
						assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
					}
					catch (IOException e)
					{
						// If the asset can't be opened, the lookup state is cleared and the
						// progress dialog removed.
						e.printStackTrace();
						metadataTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							handler.post(new Runnable() {
								@Override
								public void run()
								{
									removeDialog(3);
								}
							});
						}
					}
				}
				else
				{
					StreamInfoTask task = new StreamInfoTask(taskListener);
					metadataTask = task;
					task.execute(new String[] {item.uri});
				}
			}
			else
			{
				// With no pending item there is nothing to look up, so the progress dialog is
				// removed right away.
				if (handler != null)
				{
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Sets up controls and the list, restores saved state, decides auto-play and obtains the
	 * playlist. If the playlist manager is idle, an expandable playlist is loaded from its file
	 * and a fixed one is built at once from resource arrays. If the manager is busy, no new
	 * request is made and its broadcast delivers the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio111252_activity_title);
		
		// Initialize the music controls
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			// The stub becomes the radio controls layout. setInflatedId(NO_ID) leaves the inflated
			// view's own id in place, and a null result hides the stub.
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View stubView = viewStub.inflate();
			if (stubView == null)
				viewStub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Initialize the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1)
			stationId = StationUtils.getStationId(this);

		boolean resumeLoading = false;

		// Restore the Activity state
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A restored activity that was showing or fetching track info passes 0 rather than the
			// one-day age to loadPlaylistFromFile below.
			resumeLoading = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				resumeLoading = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// AutoPlayTrack is honoured only on a fresh start, never after recreation.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		if (!Radio111252_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandability is decided from the track types and files arrays; expandable lists go
			// through the manager and get the refresh action.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio111252_track_types, R.array.Radio111252_track_files);
			if (playlistExpandable)
			{
				// Keeps the refresh action in the menu; the load below passes 0 when restoring
				// track info and 86,400,000 ms otherwise.
				needRefreshAction = true;
				// Load from the playlist file, but only once a day
				loadPlaylistFromFile(showingTrackInfo || resumeLoading ? 0 : (24 * 60 * 60 * 1000));
			}
			else
			{
				// A fixed playlist is built in place from the four resource arrays, with repeat
				// off and the saved or default shuffle mode, and is shown immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path =
						"Radio111252/radio_playlist_482859_504518_111252";
				expander = expander.withResources(this, R.array.Radio111252_track_files,
						R.array.Radio111252_track_titles,
						R.array.Radio111252_track_descriptions,
						R.array.Radio111252_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getDefaultPlaylistOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else
		{
			// On recreation these two flags came from the bundle; on a fresh start they are
			// derived here.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio111252_track_types, R.array.Radio111252_track_files);
				needRefreshAction = playlistExpandable;
			}

			// While an expansion is running, the refresh progress is shown, or deferred until the
			// menu exists.
			if (Radio111252_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Do this so the media volume knob works when the activity is in front (instead of the ringtone volume)
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 tells applyToolbarTheme to take the colour from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * A fixed preferences file for shuffle and repeat modes, separate from getPreferences, which
	 * is per activity and holds list position and playback state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.fenvanix.wisconsinusa.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Order of precedence: the saved PLAYLIST_MODE, then the activity's playlist, then the
	 * service, then SEQUENTIAL. valueOf throws IllegalArgumentException if the saved name isn't a
	 * ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getDefaultPlaylistOrder()
	{
		SharedPreferences prefs = getPrefs();
		String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			else if (audioService != null)
				return audioService.getShuffleMode();
		}
		return shuffleMode != null ? shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Creates the adapter once and afterwards swaps in the current playlist, scrolls to the saved
	 * list index, then tries auto-play if the service is bound. A track plays only when the
	 * service is stopped, or paused on another list; example: autoPlayTrack 3 with the service
	 * stopped plays index 3. Either auto-play request is used up after one try, played or not, and
	 * with neither pending the method returns before clearing anything.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new AudioListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio111252));
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore the previous list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isOurs = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isOurs))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean isOurs = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isOurs))
					playTrack(0);
			}
			else
				return;
			autoPlayPending = false;
		}
	}

	/**
	 * The playlist is passed through the manager's static setCurrentPlaylist, since the intent
	 * carries only the file name; completion is reported as PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111252.PlaylistManager.action.SAVE", null,
				this, Radio111252_PlaylistManager.class);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111252_playlist.json");
		Radio111252_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays and save it
	 * afterwards. The manager is first given an expander-built playlist carrying the path, source,
	 * modes and owner. The result comes back as PLAYLIST_EXPANDED, and the refresh progress is
	 * shown meanwhile.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111252.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio111252_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path =
				"Radio111252/radio_playlist_482859_504518_111252";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getDefaultPlaylistOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio111252_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio111252_track_files);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio111252_track_titles);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio111252_track_descriptions);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio111252_track_types);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME",
				"Radio111252_playlist.json");
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Sets the current index and fetches the item through the adapter. With a bound service it
	 * hands over the playlist and sends a play intent with the index; without a service nothing is
	 * sent. trackTitleView is nulled so syncPlayerUi sets the title afresh. If not yet bound,
	 * binding starts with the same intent and the connection callback syncs the UI.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", position);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
					syncPlayerUi();
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position >= 0)
		{
			playTrack(position);

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Share is pinned to the action bar with its icon when enabled, and removed otherwise. The
	 * refresh item is kept only when needRefreshAction is set, and a progress display deferred by
	 * showRefreshAction starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionEnabled)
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

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Records the text in statusText so it survives recreation even when the view isn't found.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * textColor -1 means take the icon colour from the toolbar theme's primary colour; if the
	 * theme attribute doesn't resolve, the previous iconColor stays. The accent colour comes from
	 * the theme with iconColor as fallback. Play, pause, stop, title and time are then tinted with
	 * iconColor.
	 */
	private void applyToolbarTheme(int textColor)
	{
		if (textColor == -1)
		{
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeId));
				iconColor = textColor;
			}
		}
		else
			iconColor = textColor;

		accentColor = iconColor;
		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeId), iconColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(iconColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(iconColor);
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor)
	{
		// A -1 background leaves the controls bar as it is; the text colour is always passed on.
		if (bgColor != -1)
		{
			toolbarColor = bgColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(textColor);
	}

	/**
	 * Transport and mode buttons. Play resumes at the playlist's current index, or 0 without a
	 * playlist. Previous and next go to the service only when it plays this playlist; otherwise
	 * they move the local index and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		switch (view.getId())
		{
		case R.id.play:
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
			break;

		case R.id.pause:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.prev:
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			break;

		case R.id.next:
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			break;

		case R.id.indicator_shuffle:
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; without a playlist, the current mode
			// comes from getDefaultPlaylistOrder.
			if ((playlist != null ? playlist.shuffleMode : getDefaultPlaylistOrder()) == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			break;

		case R.id.indicator_repeat:
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it
			// starts from OFF.
			Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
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

			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Maps RingtoneManager types to label strings for the error toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeLabel(int ringtoneType)
	{
		int labelId;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			labelId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			labelId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			labelId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelId);
	}

	/**
	 * Checks in order: mounted external storage, a playlist, and a valid index with a non-null
	 * item. It then rejects live streams, and the ringtone type on devices without telephony.
	 * Otherwise SetRingtoneService gets the item, playlist folder and type, and its result is
	 * broadcast to SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(int trackIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = (playlist.isValidIndex(trackIndex) ?
						playlist.getItem(trackIndex) :
						null);
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneCapable() &&
							ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id the track index, which onContextItemSelected reads back. An invalid index gets
	 * no entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(trackIndex))
			{
				AudioItem trackItem = playlist.getItem(trackIndex);
				if (trackItem != null)
				{
					menu.setHeaderTitle(trackItem.title);
					menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
				}
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				if (ringtoneMenuEnabled && isPhoneCapable())
					menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
				if (notificationMenuEnabled)
					menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
				if (alarmMenuEnabled)
					menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
				if (shareMenuEnabled)
					menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Below API level M there is no runtime grant for writing settings, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE does not.
	 */
	private boolean isPhoneCapable()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Decodes a context menu choice: the item id is the track index and the group id the action.
	 * Ringtone groups 1 to 3 go through write-settings access first and then the storage
	 * permission. Other group ids fall into a second switch for cache and playback actions;
	 * unknown groups and an index of -1 go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Retrieve the playlist position of the item that was clicked
		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
			case 1:    // Ringtone
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
						requestRingtoneSave(1, trackIndex);
					else
						requestWriteSettings(1, trackIndex);
					return true;
				}
				break;

			case 2:     // Notification sound
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						requestRingtoneSave(2, trackIndex);
					else
						requestWriteSettings(2, trackIndex);
					return true;
				}
				break;

			case 3:     // Alarm sound
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						requestRingtoneSave(3, trackIndex);
					else
						requestWriteSettings(3, trackIndex);
					return true;
				}
				break;

			case 4:     // Share
				if (shareMenuEnabled)
				{
					// Share text comes from buildNowPlayingText; when that is empty, the station
					// name is used instead.
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String shareText = buildNowPlayingText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										StationUtils.getStationName(this, stationId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;

			case 6:		// Get track info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						if (audioItem.type.isLiveStream())
						{
							pendingTrackItem = audioItem;
							showDialog(3);
						}
						else
						{
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
				}
				break;

			default:
				switch (groupId)
				{
				case 11:    // Download, then play
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// The play intent carries the track index, playlist id, the manager's
							// action prefix, the title and a PendingIntent that reloads the
							// playlist file. It is wrapped in its own PendingIntent and handed to
							// the cache service's download with autoplay set.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.fenvanix.wisconsinusa.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null)
								playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID", currentPlaylist.id);
							playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX",
									Radio111252_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TITLE", title);
							Intent loadIntent = Radio111252_PlaylistManager.createLoadIntent(this, "Radio111252_playlist.json");
							playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (service != null)
							{
								// A bound cache service is called directly. Otherwise
								// AudioCacheService is started with a DOWNLOAD intent holding the
								// URI, AUTOPLAY true and the play PendingIntent. The break leaves
								// the inner switch, so the analytics calls run and true is
								// returned.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, service);
									break;
								}
								Intent downloadIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", service);
								startService(downloadIntent);
								break;
							}
							// Reached only when PendingIntent.getService returned null.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
					}
					return true;

				case 12:    // Download only
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Download only: the same direct-or-intent choice, with AUTOPLAY
							// false.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri);
								return true;
							}
							Intent downloadIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
							startService(downloadIntent);
							return true;
						}
					}
					return true;

				// Cancelling needs a bound cache service; without one the choice is consumed and
				// nothing happens.
				case 13:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					return true;

				case 14:
				// Both ids play the track, then fall through to the analytics calls after the
				// switch.
				case 15:
					playTrack(trackIndex);
					break;

				// Pause (16) and stop (17) act only if the service plays this playlist and the
				// chosen track is its current one.
				case 16:
					if (audioService != null && playlist != null &&
							playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					return true;

				case 17:
					if (audioService != null && playlist != null &&
							playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					return true;

				// Resets the cached length of the track's URI to 0, stopping playback first when
				// it is this playlist's current track; the list redraws when anything changed.
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null)
								audioCacheService.setLength(playlist.getUri(trackIndex), 0);
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setLength(playlist.getUri(trackIndex), 0);
							changed = true;
						}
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
					return true;

				case 19:    // Delete from the cache
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							// Deleted through a bound cache service, otherwise by starting
							// AudioCacheService with a DELETE intent.
							if (audioCacheService != null)
							{
								audioCacheService.deleteDownload(audioItem.uri);
								return true;
							}
							Intent deleteIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
							return true;
						}
					}
					return true;

				default:
					return super.onContextItemSelected(item);
				}

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				return true;
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * recognized false sends the item on to the base class; the shuffle entries apply their mode
	 * and are still passed on. Refresh saves the list position before forcing an expansion.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean recognized = true;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;

		case R.id.share:
		{
			// Share text prefers the service's now-playing text, unless it is the no_track string,
			// plus a shareable URI. Without a current service track it comes from the playlist's
			// current item, and an empty result falls back to the station name.
			String nowPlayingText = "";
			if (audioService != null && audioService.hasCurrentTrack())
			{
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track)))
				{
					nowPlayingText = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUri())
				{
					if (nowPlayingText.length() > 0)
						nowPlayingText = nowPlayingText + " ";
					nowPlayingText = nowPlayingText + audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (nowPlayingText.length() == 0)
			{
				nowPlayingText = getString(R.string.listening_to,
						StationUtils.getStationName(this, stationId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);
			break;
		}

		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				recognized = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				recognized = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				recognized = false;
			break;

		case R.id.shuffle_mode_off:
			setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
			recognized = false;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
			recognized = false;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		default:
			recognized = false;
			break;
		}
		if (!recognized)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}
		return true;
	}

	/**
	 * Reads the player type and starts binding with a START intent unless already bound or
	 * binding. It then registers the three local receivers and syncs the UI from whatever service
	 * state is known. serviceBinding is set before bindService so a repeated onStart doesn't bind
	 * twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// If the service isn't bound, start and bind to it
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.fenvanix.wisconsinusa.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to receive broadcasts from the service
		if (audioServiceReceiver == null)
		{
			IntentFilter audioIntentFilter =
					new IntentFilter("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.ERROR");
			audioIntentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
		}

		// Register to receive broadcasts from the ringtone service
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneIntentFilter =
					new IntentFilter("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
		}

		// Register to receive broadcasts from the playlist manager
		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter(
					"com.fenvanix.wisconsinusa.Radio111252.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.fenvanix.wisconsinusa.Radio111252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.fenvanix.wisconsinusa.Radio111252.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.fenvanix.wisconsinusa.Radio111252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.fenvanix.wisconsinusa.Radio111252.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}

		// Sync the UI with the service
		syncPlayerUi();
	}

	/**
	 * matches compares the lists rather than requiring the same object.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Leaves the time visible, so stopping mid-blink doesn't leave it hidden; without a time view
	 * the timer keeps running.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Zeros the seek bar and shows 0:00.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	/**
	 * Reacts to AudioService broadcasts, but only while the service plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore broadcasts from other playlists
			if (!isPlayingThisPlaylist())
				return;

			if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
				intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws
				// otherwise.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				// Stopped resets progress and buttons, and blanks the title unless it already
				// shows no_track. Preparing shows the service's text with zeroed progress, Playing
				// resyncs, and Paused starts the blink. Every state change redraws the list.
				if (state == AudioService.PlaybackState.Stopped)
				{
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
				}
				else if (state == AudioService.PlaybackState.Preparing)
				{
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
				}
				else if (state == AudioService.PlaybackState.Playing)
				{
					syncPlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
				}
				else if (state == AudioService.PlaybackState.Paused)
				{
					updatePlayPauseButtons(false);
					startBlinking();
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action))
			{
				int position;
				// The position always goes to the time text, and to the seek bar only if it was
				// found.
				if (seekBar != null)
				{
					position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped and the title shows
				// something else, the title is blanked instead.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action))
			{
				// A missing ERROR_MESSAGE leaves the title unchanged.
				String text = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");
				if (text != null)
				{
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Looks up the time view on first use.
	 */
	private void setTimeText(String formatted)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(formatted);
	}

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

	/**
	 * Handles playlist manager results. LOADED and EXPANDED adopt the manager's playlist with
	 * repeat OFF and the default shuffle mode, merge it into the service and refresh the list.
	 * LOADED also saves it, while expansions are saved by the manager as expandPlaylist requests.
	 * NOT_LOADED starts an expansion, and EXPANDED or an expansion error hides the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fenvanix.wisconsinusa.Radio111252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// isOurs is computed before playlist is replaced, so it compares the service's
				// list with the one shown until now. A service with no list counts as ours; no
				// service means false.
				boolean isOurs = (audioService != null && (
						audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistOrder();
				Playlist otherPlaylist = Radio111252_PlaylistManager.getCurrentPlaylist();
				if (otherPlaylist != null)
				{
					playlist = otherPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if (isOurs)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlayerUi();

					if (audioService != null && isPlayingThisPlaylist())
					{
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Paused)
						{
							startBlinking();
						}
					}
				}
			}
			else if ("com.fenvanix.wisconsinusa.Radio111252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.fenvanix.wisconsinusa.Radio111252.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isOurs = (audioService != null && (
						audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistOrder();
				Playlist otherPlaylist = Radio111252_PlaylistManager.getCurrentPlaylist();
				if (otherPlaylist != null)
				{
					playlist = otherPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshAdapter();
					if (isOurs)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			}
			else if ("com.fenvanix.wisconsinusa.Radio111252.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fenvanix.wisconsinusa.Radio111252.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String str = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");
				if (str != null)
				{
					// valueOf throws if STATUS isn't a PlaylistStatus name; only ERROR_EXPANDING
					// changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(str);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Updates title, time and buttons from the service, but only while it plays this playlist. The
	 * title is set only when trackTitleView is null, which playTrack and onStop arrange. A
	 * position of -1 shows 0:00, and while playing, progressRunnable is scheduled a second later.
	 */
	private void syncPlayerUi()
	{
		if ((audioService != null) && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				String positionStr = (position != -1 ? TimeFormatter.format(position) : "0:00");
				setTimeText(positionStr);
				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
						timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
			else
				setTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Stores the first fully visible row (0 when none), plus the playlist's state name and current
	 * index, in this activity's preferences; refreshAdapter scrolls back to listIndex.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null)
			return;

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1)
			listIndex = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Undoes onStart and stops background work. It saves an expandable playlist unless the manager
	 * is already saving or expanding, then cancels the cache task, unbinds and unregisters the
	 * receivers. Last, it forgets cached views and ends blinking and refresh progress.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio111252_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service to free that object
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister the receivers
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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

		trackTitleView = null;
		seekBar = null;
		stopBlinking();

		hideRefreshAction();
	}

	/**
	 * With no menu item yet, records the request in startProgressWhenReady so onCreateOptionsMenu
	 * can expand it later; with one, expands it and clears the flag.
	 */
	private void showRefreshAction()
	{
		boolean needProgressStart = false;
		if (refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);
		else
			needProgressStart = true;
		startProgressWhenReady = needProgressStart;
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Request codes 1 to 3 are the ringtone types sent by requestRingtoneSave; a grant sets the
	 * pending track. The pending pair is cleared on every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneFromItem(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneFromItem(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneFromItem(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isParentReachable()
	{
		return compatHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Marks a configuration-change restart; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio111252_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Ignores null or empty text.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettings. With access
	 * granted and both pending values set, the ringtone request is retried; without access they
	 * are cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system "modify system settings" screen
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 && pendingRequestTrack != -1) {
					requestRingtoneSave(pendingRequestType, pendingRequestTrack);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * For expandable playlists, refreshes the ad and acts on the manager's last status. EXPANDED
	 * triggers a fresh expansion, and SAVED a file load limited to one day (86,400,000 ms); other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Radio111252_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylistFromFile(24 * 60 * 60 * 1000);
		}
	}

	/**
	 * Refreshes the seek bar and time once, then reposts itself after 1000 ms only while playing.
	 * Once playback stops the chain ends, and syncPlayerUi starts it again. A position of -1 shows
	 * 0:00.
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
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * On connect, takes the service from the binder and syncs the UI, starting the blink if this
	 * playlist is paused. A service with no list or an empty one gets this activity's list; a
	 * matching list replaces the activity's own, so both share one object. Pending auto-play then
	 * runs as in refreshAdapter, and both auto-play requests are cleared.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// We've bound to our service, cast the IBinder and get service reference
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			syncPlayerUi();

			if (audioService != null && isPlayingThisPlaylist())
			{
				AudioService.PlaybackState state = audioService.getPlaybackState();
				if (state == AudioService.PlaybackState.Paused)
				{
					startBlinking();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}

				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * On connect, merges the shared audio_cache.dat into the service and then selects this
	 * station's own cache file, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.mergeCacheFile("audio_cache.dat");
			audioCacheService.selectCache("Radio111252_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// cacheRequest is dropped along with the bound flag.
			cacheBound = false;
			cacheRequest = null;
		}
	};

	// Toggles the time display while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips visibility; stopBlinking forces it back to VISIBLE.
			if (timeCurrentView != null)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
}
