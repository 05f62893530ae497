/*
 * Runs a screen that lists a radio playlist and drives playback through a bound AudioService,
 * while a separate playlist manager service loads, expands and saves the list. Requests go out as
 * intents to those services, and answers come back as local broadcasts to the inner receivers.
 * Those receivers swap in the list published by Radio111260_PlaylistManager.getCurrentPlaylist()
 * and reconcile it with the service's own list. The playlist field, the audioService reference and
 * the one-shot autoplay flags are shared by the connection callback, the receivers and
 * updateRecyclerAdapter. Ringtone setting and track info each span several callbacks, so their
 * pending request is carried in fields between dialogs, permission results and background tasks.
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
 * List rows report taps and long presses through the adapter's ItemClickListener and
 * ContextMenuListener, which land in onItemClick and onCreateItemContextMenu. The transport
 * buttons of the inflated control bar report to onClick.
 */
public class Radio111260 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	
	/**
	 * Item whose track info is being fetched while progress dialog 3 is up. It is saved in the
	 * instance state, so a recreated activity that restores it treats the playlist as needing a
	 * fresh load (maxAge 0 in onCreate).
	 */
	AudioItem				pendingTrackInfoItem;
	/**
	 * Fetch task currently running for dialog 3. It is cancelled in onDestroy and when the
	 * progress dialog is cancelled.
	 */
	TrackInfoTask			trackInfoTask;
	/**
	 * A value of -1 means the station has not been looked up yet. onCreate fills it from
	 * StationUtils, and it names the station in the fallback share text.
	 */
	int						stationId	= -1;
	
	/**
	 * Reached from a MetadataFetchTask result, or directly with ListenerStats.empty() when a live
	 * stream's uri matches lastBadHtml. The task fields are cleared at once. The rest is posted to
	 * the handler, which swaps the progress dialog for the track info dialog that onPrepareDialog
	 * fills.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		// Clearing the task first means a later cancel of dialog 3 finds no task and does nothing
		// further.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				
				@Override
				public void run()
				{
					// removeDialog, unlike dismiss, drops the managed dialog, so the next
					// showDialog(3) goes through onCreateDialog again.
					removeDialog(3);
					
					String info = "";
					// The stats block is built only for a non-null result that is not the object
					// returned by ListenerStats.empty(). Otherwise only the item title is shown.
					if (stats != null && stats != ListenerStats.empty())
					{
						String newline = System.getProperty("line.separator");
						// Example: item title "Morning" and song title "Tune" give "Morning", two
						// platform line separators, then "Tune". An empty song title leaves just
						// "Morning".
						trackInfoTitle = (stats.getSongTitle().length() > 0)
								? item.title + newline + newline + stats.getSongTitle()
								: item.title;
						// A non-zero streamStatus selects the online text, and zero selects the
						// offline text. Each line ends with the platform line separator except the
						// last, the bitrate line.
						info = getString((stats.streamStatus != 0) ? R.string.metadata_status_online :
												R.string.metadata_status_offline) + newline;
						info += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline;
						info += getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline;
						info += getString(R.string.metadata_max_listeners, stats.maxListeners) + newline;
						info += getString(R.string.metadata_bitrate, stats.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					// A live stream carries only these listener figures, so artist, album and year
					// are blanked. onPrepareDialog hides every section whose text is empty.
					trackInfoShoutcast = info;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					
					// Resetting the scroll opens the description at the top instead of at a
					// position saved for an earlier track.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					
					isDifferentFromLastHtml(item.uri);
				}
				
			});
		}
	}
	
	/**
	 * Builds share text for item, wrapped in R.string.listening_to unless empty. Example: title
	 * "Song", artist "A" and year "1999" give "Song (A, 1999)", and a shareable item then gets a
	 * space and its URI. With no title, the URI stands in and no metadata is added. A null item
	 * gives an empty string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			// A missing title is the only case where the URI itself becomes the text. The metadata
			// and shareable-URI steps in the else branch are skipped.
			if (title == null || title.length() <= 0)
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					title = item.uri;
				}
				else
				{
					title = "";
				}
				text = title;
			}
			else
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The bracket is added only if at least one field is present. Example: no artist,
				// album "B" and year "2001" give "Song (B, 2001)". Only year "1999" gives "Song
				// (1999)".
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				// The URI is appended after the bracket. For example, a shareable item gives "Song
				// (A) " followed by its uri.
				if (item.hasShareableUri())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			}
		}
		text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
		return text;
	}
	
	/**
	 * These flags gate the ringtone, notification and alarm entries, both when
	 * onCreateItemContextMenu adds them and when onContextItemSelected acts on them.
	 */
	private boolean					ringtoneAllowed				= false;
	private boolean					notificationSoundAllowed	= false;
	private boolean					alarmSoundAllowed			= false;
	/**
	 * Request code passed to startActivityForResult for the system write-settings screen.
	 * onActivityResult matches on it to resume the ringtone flow.
	 */
	private static final int		WRITE_SETTINGS_REQUEST = 50;
	/**
	 * This pair carries a ringtone request across the asynchronous settings and permission round
	 * trips, with -1 meaning nothing pending. permissionRingtoneType is filled with the list
	 * position of the item and is later passed to setRingtone as that position.
	 */
	private int						permissionRequestCode = -1;
	private int						permissionRingtoneType = -1;
	
	/**
	 * First stage when settings cannot be written yet. The request is stored and the user is asked
	 * to confirm. OK opens the system write-settings screen for this package, and onActivityResult
	 * later resumes with the stored values. Cancel, back or any other button clears the stored
	 * request.
	 */
	private void requestWriteSettingsThenSetRingtone(final int requestCode, int ringtoneType)
	{
		permissionRequestCode = requestCode;
		permissionRingtoneType = ringtoneType;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						switch (i)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The manage-write-settings screen is pointed at one app through a
								// "package:" URI naming it.
								intent.setData(Uri.parse("package:com.fenvanix.wisconsinusa"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
								/* function continues in onActivityResult */
								break;
							}
							// Both dialog buttons share this listener, so the negative button
							// lands here along with any other value.
							case DialogInterface.BUTTON_NEGATIVE:
								/* fall-thru */
							default:
							{
								permissionRequestCode = -1;
								permissionRingtoneType = -1;
								break;
							}
						}
					}
					
				},
				new DialogInterface.OnCancelListener()
				{
					
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						permissionRequestCode = -1;
						permissionRingtoneType = -1;
					}
					
				});
	}
	
	/* Shows a message with OK and Cancel buttons; both buttons go to the same listener */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		// The OnCancelListener runs when the dialog is dismissed by back or an outside touch.
		// Button presses reach only the click listener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	/**
	 * Asks the playlist manager service to load PLAYLIST_FILENAME, passing the allowed age in
	 * milliseconds. The reply is handled in PlaylistManagerReceiver: PLAYLIST_LOADED installs the
	 * loaded list, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis)
	{
		Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111260.PlaylistManager.action.LOAD",
				null, this, Radio111260_PlaylistManager.class);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Second stage, reached once settings can be written. With WRITE_EXTERNAL_STORAGE already
	 * granted, request codes 1, 2 and 3 go straight to setRingtone and the stored request is
	 * cleared. Otherwise the permission is requested, after a rationale dialog when the platform
	 * asks for one. The answer arrives in onRequestPermissionsResult under the same request code,
	 * with the position still stored.
	 */
	private void setRingtoneWithPermission(int requestCode, int itemPosition)
	{
		permissionRequestCode = requestCode;
		permissionRingtoneType = itemPosition;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			/*
			 * Request permission from the user. This will make asynchronous
			 * call to onRequestPermissionsResult
			 * when user makes selection
			 */
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								switch (i)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										/* Request permission. Result is returned
										 * to onRequestPermissionsResult */
										ActivityCompat.requestPermissions
														(Radio111260.this,
														new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
														permissionRequestCode
														);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
										/* fall-thru */
									default:
									{
										permissionRequestCode = -1;
										permissionRingtoneType = -1;
										break;
									}
								}
							}
							
						},
						new DialogInterface.OnCancelListener()
						{
							
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								permissionRequestCode = -1;
								permissionRingtoneType = -1;
							}
							
						});
			}
			else
			{
				/* No rationale to show, ask for the permission directly */
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode
						);
			}
		}
		else
		{
			/* Permission has been granted previously */
			switch (requestCode)
			{
				// Request codes 1, 2 and 3 map to RingtoneManager types 1, 2 and 4. Any other code
				// does nothing.
				case 1:
					setRingtone(itemPosition, 1); /* 1 == ringtone */
					break;
				case 2:
					setRingtone(itemPosition, 2); /* 2 = notification sound */
					break;
				case 3:
					setRingtone(itemPosition, 4); /* 4 = alarm sound */
					break;
				default:
					break;
			}
			// The stored request is cleared only on this path. In the asking branches it must
			// survive until onRequestPermissionsResult reads the position.
			permissionRequestCode = -1;
			permissionRingtoneType = -1;
		}
	}
	
	/**
	 * Request codes 1, 2 and 3 are the ones setRingtoneWithPermission passes. A grant of the first
	 * permission sets the sound for the stored item position. An empty grantResults array counts
	 * as a refusal. Any other code goes to super. The stored request is cleared whatever the
	 * outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionRingtoneType, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionRingtoneType, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionRingtoneType, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionRingtoneType = -1;
	}
	
	/**
	 * Share is allowed in the row menu and shown in the action bar by default.
	 */
	private boolean				shareAllowed		= true;
	private boolean				shareMenuEnabled	= true;
	/**
	 * The list shown by the adapter. It is replaced by the service's instance when the two match
	 * (onServiceConnected) and by the manager's published list after a load or expand.
	 */
	private Playlist			playlist;
	/**
	 * Set by cacheServiceConnection. audioCacheService is used directly when present, and the
	 * cache actions otherwise fall back to intents.
	 */
	private boolean				cacheServiceBound;
	private AudioCacheService	audioCacheService;
	private CacheSyncTask		cacheSyncTask;
	/**
	 * True only on a fresh launch that did not come from a notification. It is consumed once, by
	 * onServiceConnected or updateRecyclerAdapter.
	 */
	private boolean				autoPlayOnStart;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean				retainingInstance;
	/**
	 * Whether the track resources need expanding by the manager service. It decides between
	 * manager loading and direct building in onCreate, the reload in onRestart and the save in
	 * onStop.
	 */
	private boolean				playlistExpandable;
	/**
	 * Contents of the track info dialog. They are saved and restored with the instance state, so
	 * the dialog survives recreation.
	 */
	int							trackInfoScrollY;
	String						trackInfoTitle;
	String						trackInfoArtist;
	String						trackInfoAlbum;
	String						trackInfoYear;
	String						trackInfoShoutcast;
	String						trackInfoDescription;
	/**
	 * Last text written to the title view. It is saved across recreation and compared with the
	 * no_track text in the service receiver.
	 */
	private String				statusText;
	/**
	 * View inflated for dialog 2. It is read by onPrepareDialog and by onSaveInstanceState for the
	 * scroll offset.
	 */
	private View				trackInfoView;
	/**
	 * Track index requested by the launch intent, with -1 meaning none. It is consumed once the
	 * service and playlist are both ready.
	 */
	private int					autoPlayTrack = -1;
	private int					displayRotation = -1;
	
	/*
	 * Receives the broadcasts of the AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			
		}
		
	}
	
	/**
	 * The layout manager's first fully visible row is saved to preferences and restored as a
	 * scroll position.
	 */
	protected RecyclerView		recyclerView;
	
	protected LinearLayoutManager	layoutManager;
	
	/**
	 * refreshMenuItem is only held while needRefresh keeps the refresh entry. refreshAnimating
	 * records a start requested before the menu existed, so onCreateOptionsMenu can start the
	 * animation late.
	 */
	private MenuItem				refreshMenuItem;
	private boolean					refreshAnimating;
	private boolean					needRefresh;
	
	/**
	 * True while the track info dialog is open. It is cleared by its OK button or by cancel, and
	 * saved across recreation.
	 */
	boolean						showingTrackInfo;
	
	/**
	 * On connection the service is taken from the ServiceBinder and the UI synced to its state.
	 * The two playlists are then reconciled: an empty service list receives ours, and a matching
	 * service list replaces ours, so both sides share one instance and the adapter shows it.
	 * Finally any pending autoplay is attempted once.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			// The reference may yield null, which is why every later step checks audioService.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			
			/*
			 * Set UI according to playback state
			 * of the Service
			 */
			updatePlaybackUi();
			
			// Blinking of the time display is stopped while the service is paused on this list, as
			// in the Paused broadcast.
			if (audioService != null && isServicePlayingPlaylist())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinkRunnable != null)
					{
						blinkRunnable.stop();
					}
				}
			}
			
			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						/* The service has no playlist yet, give it ours */
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					else if (playlist.matches(servicePlaylist))
					{
						/* Replace activity playlist with same from service */
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						/*
						 * Update the adapter with new Playlist,
						 * from the service
						 */
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
					// Autoplay may only start when the service is stopped, or paused on a
					// different list. Reconnecting therefore never restarts or takes over playback
					// of this list. Example: the service is paused on a matching list, so this is
					// false and nothing plays.
					boolean canAutoPlay = audioService.isStopped()
							|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
					if (autoPlayTrack >= 0)
					{
						if (canAutoPlay)
						{
							playTrack(autoPlayTrack);
						}
						// Both flags are cleared even when play was refused, so autoplay is tried
						// at most once per launch.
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
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
		
	};
	
	/**
	 * On connection the service is told to merge the shared CACHE_FILENAME data and to select this
	 * screen's AUDIO_PLAYLIST_FILENAME cache.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		
		@Override
		public void onServiceConnected(ComponentName className,
									   android.os.IBinder serviceBody)
		{
			ServiceBinder binder = (ServiceBinder)serviceBody;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.mergeCacheFile(CACHE_FILENAME);
			audioCacheService.selectCache(AUDIO_PLAYLIST_FILENAME);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			cacheServiceLink = null;
		}
		
	};
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The share entry is forced into the action bar with an icon when shareMenuEnabled is set, and
	 * removed otherwise. The refresh entry is kept only while needRefresh holds, and remembered so
	 * the refresh animation can expand and collapse its action view. A start requested earlier
	 * through refreshAnimating is carried out here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareMenuEnabled)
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
		
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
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
	
	/**
	 * Resolution order: the activity playlist's mode, then the service's mode, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	/**
	 * Mode 0 is Context.MODE_PRIVATE. This file holds the repeat and shuffle choices that
	 * setPlaylistMode and setRepeatMode persist.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences(AUDIO_PREFERENCES, 0);
	}
	
	/**
	 * Applies the mode to both the activity list and the service list, which may be the same
	 * object. It then persists the enum name with a synchronous commit and toasts only for
	 * non-empty text. mode must be non-null, because mode.name() is called.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = (mode);
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = (mode);
		}
		
		SharedPreferences sharedPrefs = getAudioPreferences();
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCE_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}
	
	/**
	 * Same pattern as setPlaylistMode. The service gets the mode through its setter, the activity
	 * list has its field set, and the enum name is persisted under PREFERENCE_REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		SharedPreferences sharedPrefs = getAudioPreferences();
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCE_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Intent intent = null;
		switch (item.getItemId())
		{
			// The share text is chosen in order. First comes the service's now-playing text,
			// unless it is the no_track placeholder, plus the current item's shareable URI. Next
			// comes the activity list's current item through buildNowPlayingText. Last comes
			// "listening to" the station name.
			case R.id.share:
				{
					String text = "";
					if (audioService != null && audioService.hasCurrentTrack())
					{
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 &&
								!title.equals(getString(R.string.no_track)))
						{
							text = getString(R.string.listening_to, title);
						}
						AudioItem item1 = audioService.getCurrentItem();
						if (item1 != null && item1.hasShareableUri())
						{
							if (text.length() > 0)
							{
								text += " ";
							}
							text += item1.uri;
						}
					}
					else if (playlist != null)
					{
						int currentIndex = playlist.getCurrentIndex();
						if (currentIndex != -1)
						{
							AudioItem item1 = playlist.getCurrentItem();
							text = buildNowPlayingText(item1);
						}
					}
					if (text.length() == 0)
					{
						String stationName = StationUtils.getStationName(this, stationId);
						text = getString(R.string.listening_to, stationName);
					}
					intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
					startActivity(intent);
					handled = true;
				}
				break;
			case R.id.stop:
				{
					// Stop goes to the service as an intent with its stop action, not as a direct
					// call.
					if (audioService != null)
					{
						Intent stopIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(stopIntent);
					}
					handled = true;
				}
				break;
			case R.id.refresh:
				{
					// The list position is saved before re-expanding, and expandPlaylist starts
					// the refresh animation that the PLAYLIST_EXPANDED or ERROR broadcast later
					// stops.
					savePlaybackState();
					expandPlaylist();
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
							.show();
					handled = true;
				}
				break;
			// handled stays false, so after the mode change the item is also offered to
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// The repeat choices act only when a playlist exists. Without one they fall
				// through to super.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			default:
				break;
		}
		
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
			if (handled)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Stores the first fully visible row, with 0 when none is fully visible (for example an empty
	 * list), in the activity-private preferences. When a playlist exists it also stores its
	 * playback state name and current index. updateRecyclerAdapter scrolls back to the saved row.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null)
		{
			return;
		}
		int listIndex = layoutManager
				.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1)
		{
			listIndex = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null)
		{
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
		{
			return;
		}
		editor.putInt(PREFERENCE_LIST_INDEX, listIndex);
		if (playlist != null)
		{
			editor.putString(PREFERENCE_PLAYER_STATE, playlist.playbackState.name());
			editor.putInt(PREFERENCE_CURRENT_TRACK, playlist.getCurrentIndex());
		}
		editor.commit();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public final void onItemClick(int itemPosition)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1) during layout changes, are
		// ignored.
		if (itemPosition < 0)
		{
			return;
		}
		playTrack(itemPosition);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Each entry's group id encodes the action (6 track info, 1 ringtone, 2 notification, 3 alarm,
	 * 4 share), and its item id carries the row position. onContextItemSelected decodes the two
	 * with getGroupId and getItemId. The ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition)
	{
		if (playlist != null && playlist.isValidIndex(itemPosition))
		{
			AudioItem item = playlist.getItem(itemPosition);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, itemPosition, Menu.NONE,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService())
			{
				menu.add(1, itemPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed)
			{
				menu.add(2, itemPosition, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed)
			{
				menu.add(3, itemPosition, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, itemPosition, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Checks run in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and a ringtone needs a phone radio. The work is then handed to
	 * SetRingtoneService with the item, the playlist folder and the type. The type must be a
	 * RingtoneManager constant, because the messages call getRingtoneTypeName, which throws
	 * otherwise.
	 */
	private void setRingtone(int itemPosition, int ringtoneType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem item = null;
		if (playlist != null)
		{
			// An invalid index leaves item null, which ends in the could-not-get-item toast.
			if (playlist.isValidIndex(itemPosition))
			{
				item = playlist.getItem(itemPosition);
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (item != null)
		{
			if (item.type.isLiveStream())
			{
				Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream, getRingtoneTypeName
								(ringtoneType)),
						Toast.LENGTH_LONG).show();
				return;
			}
			if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		}
		else
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Reports a phone radio unless the telephony manager says PHONE_TYPE_NONE. A missing manager
	 * also counts as having one.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their labels and throws
	 * IllegalArgumentException for any other value.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int textId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				textId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				textId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				textId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		String text = getString(textId);
		return text;
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio111260_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ACTIVITY_TYPE;
	}
	
	private static String getAnalyticsEventName()
	{
		// With ACTIVITY_TYPE "Radio" this yields "radio_event". toLowerCase uses the default
		// locale.
		String eventName = ACTIVITY_TYPE.toLowerCase() + "_event";
		return eventName;
	}
	
	/*
	 * Using the PlaylistManager, cause a Playlist to be created in
	 * memory, build from resource files, as specified by the extras in
	 * the Intent. The received broadcast will call
	 * updateRecyclerAdapter()
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111260.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio111260_PlaylistManager.class);
		// The skeleton gets path STORAGE_KEY, automatic source, the current shuffle mode, repeat
		// off and this class as owner. It is published through the static setCurrentPlaylist
		// before the service starts, together with the resource array ids below.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = STORAGE_KEY;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// This local shadows the playlist field. The field only changes when
		// PlaylistManagerReceiver receives PLAYLIST_EXPANDED and reads getCurrentPlaylist().
		Playlist playlist = expander.build();
		Radio111260_PlaylistManager.setCurrentPlaylist(playlist);
		/* Resources */
		intent.putExtra(
				"com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111260_track_files);
		intent.putExtra(
				"com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111260_track_titles);
		intent.putExtra(
				"com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio111260_track_descriptions
		);
		intent.putExtra(
				"com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111260_track_types);
		/* Storage */
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Asks the manager to save the expanded list to PLAYLIST_FILENAME, which is why the
		// EXPANDED handler does not call savePlaylist itself.
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
	 * the saved row, default 0. With both service and playlist present it consumes pending
	 * autoplay under the same stopped-or-paused-elsewhere rule as onServiceConnected. Without a
	 * service the flags are kept for the connection callback.
	 */
	private void updateRecyclerAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
					new AudioListAdapter(Radio111260.this, Radio111260.this,
							Radio111260.this, playlist, R.layout.audio_list_row_radio111260));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt(PREFERENCE_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist savedPlaylist = audioService.getPlaylist();
				boolean matches = playlist.matches(savedPlaylist);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !matches))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart)
			{
				Playlist savedPlaylist = audioService.getPlaylist();
				boolean matches = playlist.matches(savedPlaylist);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !matches))
				{
					playTrack(0);
				}
			}
			else
			{
				// With no pending autoplay the method ends here and autoPlayOnStart is left
				// untouched.
				return;
			}
			autoPlayOnStart = false;
		}
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/**
	 * Value passed to onError by the last failed metadata fetch. onPrepareDialog skips a new fetch
	 * for a live stream whose uri equals it. It is saved in the instance state.
	 */
	volatile String	lastBadHtml;
	
	private boolean isDifferentFromLastHtml(String html)
	{
		// Null input gives false, so a null uri is never fetched.
		return html != null && !html.equals(lastBadHtml);
	}
	
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			// Play first hands this list to the service, then sends the play action with the
			// list's current index (0 without a list) and player type 3.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service holds this list, previous and next go through the service.
				// Otherwise only the local cursor moves and the rows are redrawn, with no playback
				// started.
				if (isServicePlayingPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast
								.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isServicePlayingPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast
								.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
				// state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// A missing list or null mode counts as OFF. Taps cycle OFF to ONE_TRACK to
				// ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string
								.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Decodes the row position from the item id and the action from the group id set in
	 * onCreateItemContextMenu. An item id of -1 goes to super. Groups 11 to 19 handle cache
	 * downloads and playback control. A group whose action is disabled or unavailable still
	 * returns true, and unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemPosition = menuItem.getItemId();
		if (itemPosition == -1)
		{
			return super.onContextItemSelected(menuItem);
		}
		int subMenuType = menuItem.getGroupId();
		
		Intent intent = null;
		switch (subMenuType)
		{
			/* Track info context menu item */
			case 6:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemPosition);
					if (item != null)
					{
						item.type.isLiveStream();
						// The item is parked and the progress dialog shown. onPrepareDialog(3)
						// then starts the fetch that suits the item.
						pendingTrackInfoItem = item;
						showDialog(3);
					}
				}
				break;
			}
			/* Set ringtone context menu item */
			case 1:
			{
				if (ringtoneAllowed)
				{
					// If settings are already writable, the flow goes straight to the storage
					// permission stage. Otherwise the write-settings screen comes first.
					if (canWriteSettings())
					{
						setRingtoneWithPermission(1, itemPosition);
					}
					else
					{
						requestWriteSettingsThenSetRingtone(1, itemPosition);
					}
					return true;
				}
				break;
			}
			/* Set notification context menu item */
			case 2:
			{
				if (notificationSoundAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(2, itemPosition);
					}
					else
					{
						requestWriteSettingsThenSetRingtone(2, itemPosition);
					}
					return true;
				}
				break;
			}
			/* Set alarm context menu item */
			case 3:
			{
				if (alarmSoundAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(3, itemPosition);
					}
					else
					{
						requestWriteSettingsThenSetRingtone(3, itemPosition);
					}
					return true;
				}
				break;
			}
			/* Share context menu item */
			case 4:
			{
				if (shareAllowed)
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemPosition);
						if (item != null)
						{
							String text = buildNowPlayingText(item);
							// An item yielding no text, for example one without a title or URI, is
							// shared as "listening to" the station name.
							if (text.length() == 0)
							{
								String stationName = StationUtils.getStationName(this, stationId);
								text = getString(R.string.listening_to, stationName);
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;
			}
			/* Cache: queue download context menu item */
			case 12:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemPosition);
					// Only downloadable, non-live items are queued. The bound cache service is
					// called directly when present. Otherwise a DOWNLOAD intent with AUTOPLAY
					// false starts it.
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(item.uri);
						}
						else
						{
							intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", item.uri);
							intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13:
			{
				/* Cache: cancel download context menu item */
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(itemPosition);
					if (item != null)
					{
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			case 11:
			{
				/* Cache: download now context menu item */
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemPosition);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						// Download-now prepares a PLAY intent for AudioService, carrying the row
						// index, player type 3, the playlist id, the manager action prefix, the
						// title and a PendingIntent that reloads the playlist file. The PLAY
						// intent is wrapped in a PendingIntent the cache service can fire once the
						// download is done.
						int requestCode = RequestCodes.next();
						Playlist mediaPlaylist = playlist;
						String logTitle = item.title;
						Intent playIntent = new Intent("com.fenvanix.wisconsinusa.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", itemPosition);
						playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
						if (mediaPlaylist != null)
						{
							playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID", mediaPlaylist.id);
						}
						playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX",
								Radio111260_PlaylistManager.getActionPrefix());
						if (logTitle != null && !logTitle.isEmpty())
						{
							playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TITLE", logTitle);
						}
						Intent loadIntent = Radio111260_PlaylistManager.createLoadIntent
								(this, PLAYLIST_FILENAME);
						// Each PendingIntent gets its own code from RequestCodes.next(). The
						// platform treats two PendingIntents with equal intents and the same
						// request code as one.
						PendingIntent loadPending = PendingIntent.getService(this,
								RequestCodes.next(), loadIntent, 0);
						playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT",
								loadPending);
						PendingIntent autoPlayIntent = PendingIntent.getService(this,
								requestCode, playIntent, 0);
						// If getService returns null, a toast explains and the handler returns.
						if (autoPlayIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(item.uri,
										false, true, autoPlayIntent);
							}
							else
							{
								intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", item.uri);
								intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
								intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
							}
						}
						else
						{
							Toast.makeText(this, R.string
									.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			/* Cache: play cached file context menu item */
			case 14:
			{
			}
			/* Cache: stream context menu item */
			case 15:
			{
				playTrack(itemPosition);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			/* Cache: pause context menu item */
			case 16:
			{
				if (audioService != null && playlist != null)
				{
					// Pause acts only when the service holds a matching list and this row is its
					// current index.
					boolean isCurrent = (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemPosition));
					if (isCurrent)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent1 = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent1);
					}
				}
				break;
			}
			/* Cache: stop context menu item */
			case 17:
			{
				if (audioService != null && playlist != null)
				{
					boolean isCurrent = (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemPosition));
					if (isCurrent)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent1 = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent1);
					}
				}
				break;
			}
			/* Cache: stop and cancel download context menu item */
			case 18:
			{
				// If the row is the current track, playback is stopped and its cached length reset
				// to 0. Otherwise only the length is reset, and that needs the cache service. The
				// rows are redrawn when either happened.
				boolean cancelled = false;
				if (audioService != null && playlist != null)
				{
					boolean isCurrent = (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemPosition));
					if (isCurrent)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setLength(playlist.getUri(itemPosition), 0);
						}
						cancelled = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setLength(playlist.getUri(itemPosition), 0);
						cancelled = true;
					}
					if (cancelled)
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
			}
			/* Cache: delete cached file context menu item */
			case 19:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemPosition);
					if (item != null)
					{
						// The bound cache service deletes directly. Otherwise a DELETE intent
						// carries the uri.
						if (audioCacheService != null)
						{
							audioCacheService.deleteDownload(item.uri);
						}
						else
						{
							intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}
		return true;
	}

	/**
	 * Created while the activity is built on the main thread, so posted runnables run there. Task
	 * callbacks use it to touch dialogs.
	 */
	private final Handler						handler							= new Handler();
	/* Set while the current time is blinked out of view */
	private boolean								timeHidden						= false;
	/**
	 * Each tick flips the time view between visible and invisible, so the time blinks while
	 * BlinkTimer runs it.
	 */
	private BlinkTimer							blinkRunnable					= new BlinkTimer(new Runnable()
	{
		
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (timeHidden)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeHidden = !timeHidden;
			}
		}
		
	});
	/**
	 * Refresh loop. Each run shows the service position on the seek bar and time text, with "0:00"
	 * for -1, and re-posts itself after 1000 ms only while the service is playing. Once playback
	 * stops the loop ends by itself.
	 */
	private Runnable							progressRunnable				= new Runnable()
	{
		
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Radio111260.this.progressRunnable, 1000L);
					}
					return;
				}
				int position = audioService.getCurrentPosition();
				if (position != -1)
				{
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					currentTimeView.postDelayed(Radio111260.this.progressRunnable, 1000L);
				}
			}
		}
		
	};
	/**
	 * A single Toast is reused, so a new message replaces the shown text rather than queueing
	 * another toast.
	 */
	private Toast								toast							= null;
	/**
	 * Defaults used until applyThemeColors resolves colors from the toolbar theme or the swatch.
	 */
	private int									currentThemeColor				= 0xDFFFFFFF;
	private int									themeAccentColor				= 0xDFFFFFFF;
	private int									toolbarColor;
	
	private ImageButton							playButton;
	private ImageButton							pauseButton;
	private ImageButton							stopButton;
	private TextView							trackTitleView;
	private TextView							currentTimeView;
	private SeekBar								seekBar;
	private AudioService						audioService;
	/**
	 * serviceBound is set in onServiceConnected. serviceBinding covers the gap after bindService.
	 * onStop unbinds if either is set.
	 */
	private boolean								serviceBound					= false;
	private boolean								serviceBinding					= false;
	private AudioServiceReceiver				audioServiceReceiver;
	private SetRingtoneReceiver					setRingtoneReceiver;
	private PlaylistManagerReceiver				playlistManagerReceiver;
	private LocalBroadcastManager				localBroadcastManager;
	
	/**
	 * Broadcasts are ignored unless the service holds a list matching ours. STATE_CHANGED drives
	 * the play/pause buttons, the time blink and resets. POSITION_CHANGED moves the seek bar.
	 * NOW_PLAYING_TEXT_CHANGED and ERROR set the title line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isServicePlayingPlaylist())
			{
				return;
			}
			if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
				intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);
				
				// Enum.valueOf throws for a missing or unknown state string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				int position = 0;
				switch (state)
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkRunnable != null && currentTimeView != null)
						{
							blinkRunnable.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(position);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkRunnable != null && currentTimeView != null)
						{
							blinkRunnable.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkRunnable != null)
						{
							blinkRunnable.stop();
						}
						break;
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(position);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkRunnable != null && currentTimeView != null)
						{
							blinkRunnable.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On stop the title is blanked unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string
								.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after any state change so the playing marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra(
						"com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track string. Non-empty text is blanked while the
				// service is stopped and the title is not the no_track text.
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					if (audioService != null && audioService.getPlaybackState() ==
							AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals
							(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(action))
			{
				
			}
			else if ("com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
		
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
	 * LOADED and EXPANDED install the list the manager published, keeping the user's shuffle mode
	 * and repeat off, and push it to the service. LOADED also saves it, and EXPANDED stops the
	 * refresh animation. NOT_LOADED falls back to expanding from resources. ERROR stops the
	 * animation only for expansion failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fenvanix.wisconsinusa.Radio111260.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced. It records whether the service had no
				// list or one matching the previous activity list, and only then does it get the
				// new one.
				boolean matches = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the assignment, so the shuffle mode comes from the previous list and
				// survives the reload.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio111260_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					updateRecyclerAdapter();
					savePlaylist();
					if (matches)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null)
					{
						if (isServicePlayingPlaylist())
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							{
								if (blinkRunnable != null)
								{
									blinkRunnable.stop();
								}
							}
						}
					}
				}
			}
			else if ("com.fenvanix.wisconsinusa.Radio111260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				expandPlaylist();
			}
			else if ("com.fenvanix.wisconsinusa.Radio111260.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				boolean matches = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio111260_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					updateRecyclerAdapter();
					if (matches)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				stopRefreshAnimation();
				
			}
			else if ("com.fenvanix.wisconsinusa.Radio111260.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
			}
			else if ("com.fenvanix.wisconsinusa.Radio111260.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusKey =
						intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");
				if (statusKey != null)
				{
					// valueOf throws for a status name not in PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
		
	}
	
	/**
	 * Moves the service onto a new playlist object while keeping its position. If the service
	 * holds a different, matching object, its current index is kept when it still points at the
	 * playing item. Otherwise the playing item is searched for in the new list by item, then by
	 * uri. The service's playback state is copied across. A non-matching service list makes the
	 * method return without handing anything over.
	 */
	private void applyPlaylistToService(Playlist playlist)
	{
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				if (!servicePlaylist.equals((Object)this.playlist))
				{
					if (!servicePlaylist.matches(playlist))
					{
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					boolean sameTrack = false;
					if (currentIndex == -1)
					{
						sameTrack = false;
					}
					else
					{
						sameTrack = AudioItem.areSame(servicePlaylist.getItem(currentIndex),
								audioService.getCurrentItem());
					}
					
					if (!sameTrack)
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							// Example: the service plays an item found at 5 in the reloaded list,
							// so the new list's cursor becomes 5. When neither lookup finds it,
							// the index is -1 and the cursor is left as is.
							currentIndex = playlist.indexOf(item);
							if (currentIndex == -1)
							{
								currentIndex = playlist.indexOfUri(item.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					
					if (playlist.isValidIndex(currentIndex))
					{
						playlist.setCurrentIndex(currentIndex);
					}
				}
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * A color of -1 means the toolbar theme's primary color is used. Any other color is used as
	 * given. The chosen color tints the play, pause and stop icons and colors the title and time
	 * text. If -1 is passed and no toolbar theme resolves, the previous color stays.
	 */
	private void applyThemeColors(int backgroundColor)
	{
		if (backgroundColor == -1)
		{
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				backgroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeId));
				currentThemeColor = backgroundColor;
			}
		}
		else
		{
			currentThemeColor = backgroundColor;
		}
		themeAccentColor = currentThemeColor;
		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			themeAccentColor = ThemeUtils
					.getAccentColor(ThemeUtils.getThemeStyle(this, themeId), currentThemeColor);
		}
		
		ImageView staticImage = (ImageView)findViewById(R.id.play);
		if (staticImage != null)
		{
			staticImage.setColorFilter(currentThemeColor, PorterDuff.Mode.SRC_IN);
		}
		staticImage = (ImageView)findViewById(R.id.pause);
		if (staticImage != null)
		{
			staticImage.setColorFilter(currentThemeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(currentThemeColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(currentThemeColor);
		}
		staticImage = (ImageView)findViewById(R.id.stop);
		if (staticImage != null)
		{
			staticImage.setColorFilter(currentThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private boolean canWriteSettings()
	{
		// From API 23 writing system settings needs the user's grant, checked with canWrite.
		// Earlier versions grant it at install, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// On return from the write-settings screen the grant is re-checked. The storage stage
		// resumes only if both stored values are present, and the stored request is dropped when
		// the grant is still missing.
		switch (requestCode)
		{
			case WRITE_SETTINGS_REQUEST:
				if (canWriteSettings())
				{
					if (this.permissionRequestCode != -1 &&
							this.permissionRingtoneType != -1)
					{
						/* Can't do this if we don't have the ringtone type */
						setRingtoneWithPermission(this.permissionRequestCode,
								this.permissionRingtoneType);
					}
				}
				else
				{
					this.permissionRequestCode = -1;
					this.permissionRingtoneType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Inflates the control bar, wires the buttons and list, restores saved state and decides on
	 * autoplay. The playlist is then obtained. With the manager idle, an expandable list is loaded
	 * if younger than a day, and a fixed list is built straight from the resource arrays. With the
	 * manager busy, only the flags and the refresh animation are restored.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio111260_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// ViewStub.NO_ID leaves the inflated layout's own id in place instead of overriding
			// it.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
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
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		
		if (stationId == -1)
		{
			stationId = StationUtils.getStationId(this);
		}
		boolean shouldPlay = false;
		if (savedInstanceState != null)
		{
			// Here shouldPlay records that track info was showing or pending. It only forces a
			// fresh playlist load below.
			shouldPlay = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			this.showingTrackInfo = shouldPlay;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
			this.pendingTrackInfoItem =
					(AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null)
			{
				shouldPlay = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean(STATE_PROGRESS_VISIBLE);
			this.needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			this.playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// The launch extra counts only on a fresh start, so recreation, for example rotation,
			// does not replay the track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
			fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
		}
		
		// Launches from a notification, and recreated instances, never autoplay the first track.
		autoPlayOnStart = (savedInstanceState == null && !fromNotification);
		
		/* If the PlaylistManager is working, reload */
		if (!Radio111260_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio111260_track_types,
					R.array.Radio111260_track_files);
			if (playlistExpandable)
			{
				this.needRefresh = true;
				// 86400 seconds times 1000 gives 86,400,000 ms, one day. Restored track info
				// forces age 0, which means reload.
				long maxAge = 86400;
				if (showingTrackInfo || shouldPlay)
				{
					maxAge = 0;
				}
				loadPlaylistIfStale(maxAge * 1000);
			}
			else
			{
				/* Load playlist from resource file */
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = STORAGE_KEY;
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Radio111260_track_files,
						R.array.Radio111260_track_titles,
						R.array.Radio111260_track_descriptions,
						R.array.Radio111260_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				updateRecyclerAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio111260_track_types,
						R.array.Radio111260_track_files);
				this.needRefresh = playlistExpandable;
			}
			if (Radio111260_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}
	
	/**
	 * The swatch background, unless -1, colors the control bar. The title color is passed on, with
	 * -1 again meaning the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout topLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (topLayout != null)
			{
				topLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleTextColor);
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
		// Cancelling the fetch keeps its callback from opening dialogs on a destroyed activity.
		if (this.trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving on every pause keeps the list position and track current even if the process is
		// later killed.
		savePlaybackState();
		this.retainingInstance = false;
	}
	
	private void setCurrentTimeText(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}
	
	/**
	 * Play and pause are mutually exclusive. Pause shows only when asked for and the service holds
	 * this list, and play shows otherwise. Missing views are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean show)
	{
		boolean showPauseButton = show;
		if (showPauseButton)
		{
			if (!isServicePlayingPlaylist())
			{
				showPauseButton = false;
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPauseButton)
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPauseButton)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private boolean isServicePlayingPlaylist()
	{
		if (audioService == null || playlist == null)
		{
			return false;
		}
		// True whenever the service holds a matching list, whatever its playback state.
		boolean isSame = playlist.matches(audioService.getPlaylist());
		return isSame;
	}
	
	/**
	 * Sets the cursor and checks through the adapter that the row exists, so nothing happens
	 * without an adapter. It then gives the service the list and sends the play action with the
	 * index. If no connection exists yet, it binds using the same intent, and the connection
	 * callback refreshes the UI.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem track = null;
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			track = (AudioItem)adapter.getItem(trackIndex);
		}
		if (track != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				trackTitleView = null; /* reset, to be set by the first status update */
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}
	
	/**
	 * Does nothing unless the service holds this list. The now-playing text is written only when
	 * no title view is cached (after playTrack or onStop). The current time is shown, and the
	 * one-second refresh loop starts while playing.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null)
		{
			if (isServicePlayingPlaylist())
			{
				if (audioService.hasCurrentTrack())
				{
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String currentTime;
					if (position != -1)
					{
						currentTime = TimeFormatter.format(position);
					}
					else
					{
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);
					if (audioService.isPlaying())
					{
						if (currentTimeView != null)
						{
							currentTimeView.postDelayed(progressRunnable, 1000);
						}
					}
				}
				else
				{
					setCurrentTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	private void setTrackTitle(String title)
	{
		this.statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists are refreshed here. An EXPANDED status re-expands from resources,
		// and a SAVED status reloads the file when it is more than a day old.
		if (this.playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Radio111260_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistIfStale(86400 * 1000);
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (this.pendingTrackInfoItem != null)
		{
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		
		outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
		
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing. Otherwise
		// the last stored value is not written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		outState.putBoolean(STATE_PROGRESS_VISIBLE, this.refreshAnimating);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, this.needRefresh);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, this.statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}
	
	/**
	 * Reads the player type preference. It binds to AudioService with the START action unless
	 * bound or binding already. The three local receivers are registered once each and
	 * unregistered in onStop, and the UI is synced with whatever the service already holds.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		Intent prefsIntent;
		
		PlayerType prefs = PodcastPreferences.getPlayerType(this);
		playbackMode = prefs;
		
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			prefsIntent = new Intent("com.fenvanix.wisconsinusa.audio.action.START", null,
					this, AudioService.class);
			prefsIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
			bindService(prefsIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.fenvanix.wisconsinusa.Radio111260.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111260.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111260.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		updatePlaybackUi();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Expandable lists are saved on stop unless the manager is already saving.
		if (this.playlistExpandable)
		{
			if (!Radio111260_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// Dropping the cached views makes the next start look them up again and rewrite the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
	/**
	 * With the refresh entry present its action view expands at once. Otherwise refreshAnimating
	 * asks onCreateOptionsMenu to start it later.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else
		{
			refreshAnimating = true;
		}
	}
	
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}
	
	private static final String		CACHE_FILENAME	= "audio_cache.dat";
	
	/**
	 * Background pass matching cache records to files and playback. For each playlist item the
	 * cache knows: a cached item whose file is missing is marked not downloaded, and a DOWNLOADED
	 * record is confirmed or reset to NONE. Queued items download when allowed. Rows playing but
	 * not current become STOPPED, and the service's current track gets PLAYING, STREAMING or
	 * PAUSED. The Boolean result tells onPostExecute whether to redraw rows.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		
		/**
		 * Must be set before execute, because doInBackground dereferences it straight away.
		 */
		Radio111260	activity;
		
		@Override
		protected Object doInBackground(Object[] nothing)
		{
			boolean needsUpdate = false;
			
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// File existence is only tested while onWifi is true. When it is false every
				// cached record counts as missing its file.
				boolean onWifi = CacheConditions.isStorageAvailable();
				boolean canDownload = CacheConditions.canDownload();
				if (activity.audioService != null)
				{
					boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = (isSamePlaylist)
							? activity.audioService.getCurrentItem() :
							AudioItem.empty();
					int size = activity.playlist.size();
					AudioItem item;
					// Checking isCancelled on every item lets cancel in onStop end the pass early.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isSameTrack = item.isSameAs(currentItem);
							if (activity.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached)
								{
									boolean fileExists = false;
									if (onWifi && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File cacheFile = new File(activity.audioCacheService.getPath(cacheItem.fileName));
										if (cacheFile.exists())
										{
											fileExists = true;
										}
									}
									if (!fileExists)
									{
										activity.audioCacheService.setDownloaded(uri, false);
										needsUpdate = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileExists = false;
										if (onWifi && activity.audioCacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											File cacheFile = new File(activity.audioCacheService.getPath(cacheItem.fileName));
											if (cacheFile.exists())
											{
												fileExists = true;
											}
										}
										if (fileExists)
										{
											activity.audioCacheService.setDownloaded(uri, true);
										}
										else
										{
											activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
										}
										needsUpdate = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								if (canDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									if (!isSamePlaylist || !isSameTrack)
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										needsUpdate = true;
									}
								}
							}
							if (isSamePlaylist && isSameTrack)
							{
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying())
								{
									state = (activity.audioService.isStreaming())
											? CacheItem.CacheState.STREAMING :
											CacheItem.CacheState.PLAYING;
								}
								else if (activity.audioService.isPaused())
								{
									state = CacheItem.CacheState.PAUSED;
								}
								else
								{
									// A stopped service leaves the current row's cache state
									// untouched.
									continue;
								}
								activity.audioCacheService.setState(uri, state);
								needsUpdate = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run. There are no queue or playback
					// updates.
					AudioItem item;
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached)
								{
									boolean fileExists = false;
									if (onWifi && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File cacheFile = new File(activity.audioCacheService.getPath(cacheItem.fileName));
										if (cacheFile.exists())
										{
											fileExists = true;
										}
									}
									if (!fileExists)
									{
										activity.audioCacheService.setDownloaded(uri, false);
										needsUpdate = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileExists = false;
										if (onWifi && activity.audioCacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											File cacheFile = new File(activity.audioCacheService.getPath(cacheItem.fileName));
											if (cacheFile.exists())
											{
												fileExists = true;
											}
										}
										if (fileExists)
										{
											activity.audioCacheService.setDownloaded(uri, true);
										}
										else
										{
											activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
										}
										needsUpdate = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService acs = activity.audioCacheService;
			}
			return new Boolean(needsUpdate);
		}
		
		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected void onPostExecute(Object needsUpdate)
		{
			// A cancelled task leaves the rows untouched even if its pass found changes.
			if (!isCancelled())
			{
				if ((Boolean)needsUpdate)
				{
					if (activity.recyclerView != null)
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
		
	}
	
	/**
	 * Dialog 2 shows track info in an inflated view kept in trackInfoView, and OK or cancel clears
	 * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel aborts the
	 * running fetch and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				{
					LayoutInflater factory = LayoutInflater.from(this);
					trackInfoView = factory.inflate(R.layout.audio_track_info, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
								
							});
					AlertDialog dialog = builder.create();
					return dialog;
				}
			case 3:
				{
					ProgressDialog dialog = new ProgressDialog(this);
					dialog.setMessage(getString(R.string.getting_track_info));
					dialog.setIndeterminate(true);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
							}
						}
						
					});
					return dialog;
				}
			default:
				return super.onCreateDialog(id);
		}
	}
	
	/**
	 * For dialog 2, the title (or a no-title text) and each section are filled, and a section
	 * shows only when its text is non-empty. For dialog 3, the fetch starts. A live stream gets
	 * MetadataFetchTask unless its uri equals lastBadHtml, in which case empty stats are shown. An
	 * asset gets AssetInfoTask on its file descriptor, and any other item gets StreamInfoTask on
	 * its uri.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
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
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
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
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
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
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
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
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							/* Restore the scroll position once the text is laid out */
							scrollView.post(new Runnable()
							{
								
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
								
							});
						}
						return;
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
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if (id == 3)
		{
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isDifferentFromLastHtml(item.uri))
					{
						this.pendingTrackInfoItem = item;
						MetadataFetchTask statsTask = new MetadataFetchTask(new MetadataFetchTask.DownloadListener()
						{
							
							@Override
							public void onResult(ListenerStats stats)
							{
								showTrackInfo(item, stats);
							}
							
							@Override
							public void onError(String html, int errorCode)
							{
								lastBadHtml = html;
							}
							
						});
						// Storing the task lets a cancel of dialog 3 or onDestroy stop it.
						trackInfoTask = statsTask;
						statsTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, ListenerStats.empty());
					return;
				}
				this.pendingTrackInfoItem = item;
				TrackInfoCallback tagsListener = new TrackInfoCallback()
				{
					
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
						// A tag title is used only when non-empty. Otherwise the item title is
						// kept.
						trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : item.title;
						trackInfoArtist = info != null ? info.artist : null;
						trackInfoAlbum = info != null ? info.album : null;
						trackInfoYear = info != null ? info.year : null;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
					
				};
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
					trackInfoTask = assetTask;
					try
					{
						String fileName = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3". A null or
						// empty folder leaves "a.mp3".
						String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
						// openFd throws IOException for a missing asset or one that cannot be
						// opened as a descriptor. The catch then clears the task and removes the
						// progress dialog.
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						this.pendingTrackInfoItem = null;
						if (handler != null)
						{
							// The removal is posted so it runs after onPrepareDialog has returned
							// for this same dialog.
							handler.post(new Runnable()
							{
								
								@Override
								public void run()
								{
									removeDialog(3);
								}
								
							});
						}
						return;
					}
				}
				StreamInfoTask streamTask = new StreamInfoTask(tagsListener);
				trackInfoTask = streamTask;
				streamTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item there is nothing to fetch, so the progress dialog is removed on
			// the next turn of the main loop.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					
					@Override
					public void run()
					{
						removeDialog(3);
					}
					
				});
			}
		}
	}
	
	private void showToast(String text)
	{
		// Empty or null text shows nothing.
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void savePlaylist()
	{
		// The current list is published through the static setter, and then the manager is asked
		// to save it to PLAYLIST_FILENAME.
		Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111260.PlaylistManager.action.SAVE",
				null, this, Radio111260_PlaylistManager.class);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio111260_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private static final String	ACTIVITY_TYPE						= "Radio";
	/**
	 * File the manager loads and saves the playlist in. STORAGE_KEY below is the path given to
	 * every PlaylistExpander.
	 */
	private static final String	PLAYLIST_FILENAME					= "Radio111260_playlist.json";
	private static final String	STORAGE_KEY							= "Radio111260/radio_playlist_482859_504518_111260";
	private static final String	AUDIO_PLAYLIST_FILENAME				= "Radio111260_cache.dat";
	/**
	 * Keys in the activity-private preferences written by savePlaybackState. Only listIndex is
	 * read back here.
	 */
	private static final String	PREFERENCE_CURRENT_TRACK			= "currentTrack";
	private static final String	PREFERENCE_LIST_INDEX				= "listIndex";
	private static final String	PREFERENCE_PLAYER_STATE				= "playerState";
	/**
	 * Bundle keys for onSaveInstanceState and onCreate.
	 */
	private static final String	STATE_SHOWING_TRACK_INFO			= "ShowingTrackInfo";
	private static final String	STATE_LAST_BAD_7_HTML				= "LastBad7Html";
	private static final String	STATE_GETTING_TRACK_INFO			= "GettingTrackInfo";
	private static final String	STATE_TRACK_INFO_TITLE				= "TrackInfoTitle";
	private static final String	STATE_TRACK_INFO_ALBUM				= "TrackInfoAlbum";
	private static final String	STATE_TRACK_INFO_ARTIST				= "TrackInfoArtist";
	private static final String	STATE_TRACK_INFO_YEAR				= "TrackInfoYear";
	private static final String	STATE_TRACK_INFO_SHOUTCAST			= "TrackInfoShoutcast";
	private static final String	STATE_TRACK_INFO_DESCRIPTION		= "TrackInfoDescription";
	private static final String	STATE_TRACK_INFO_SCROLL_Y			= "TrackInfoScrollY";
	private static final String	STATE_PROGRESS_VISIBLE				= "StartProgressWhenActionReady";
	private static final String	STATE_NEED_REFRESH_ACTION			= "NeedRefreshAction";
	private static final String	STATE_PLAYLIST_IS_EXPANDABLE		= "PlaylistIsExpandable";
	private static final String	STATE_STATUS_TEXT					= "StatusText";
	/**
	 * Name of the shared preference file holding REPEAT_MODE and PLAYLIST_MODE.
	 */
	private static final String	AUDIO_PREFERENCES					= "com.fenvanix.wisconsinusa.AudioActivity";
	private static final String	PREFERENCE_REPEAT_MODE				= "REPEAT_MODE";
	private static final String	PREFERENCE_PLAYLIST_MODE			= "PLAYLIST_MODE";
	/**
	 * Launch intent extras: the track to autoplay and whether the launch came from a notification.
	 */
	private static final String	AUTO_PLAY_TRACK						= "AutoPlayTrack";
	private static final String	FROM_NOTIFICATION					= "fromNotification";
	/**
	 * Replaced in onStart by the player type read from PodcastPreferences.
	 */
	private PlayerType       	playbackMode						= PlayerType.STREAM;

	private TrackInfoLoader cacheServiceLink;
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names come from the activity_000_classes resource array.
		String[] array = getResources().getStringArray(R.array.activity_000_classes);
		return array;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void setContentView()
	{
		// Layout hook the base class calls to set this screen's content.
		setContentView(R.layout.audio_main);
	}
	
	private static AndromoActivity.ParentReachability	parentChecker	= new AndromoActivity.ParentReachability();
	static private boolean								defaultEnabled	= true;
}
