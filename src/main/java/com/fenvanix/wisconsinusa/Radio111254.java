/*
 * Drives a radio screen that lists a playlist in a RecyclerView and controls playback through a
 * bound AudioService. The playlist comes from one of two places. Radio111254_PlaylistManager can
 * load, expand and save it, and reports back through local broadcasts handled by
 * PlaylistManagerReceiver. Otherwise it is built at once from resource arrays. The activity shares
 * the playlist, audioService and audioCacheService fields between service callbacks, receivers,
 * menus and dialogs. onCreate must run before onStart, because onStart registers receivers on the
 * LocalBroadcastManager that onCreate obtains; onStop unbinds and unregisters so each start pairs
 * with one stop. Context-menu and option-menu actions cover track info, sounds, sharing and cache
 * downloads.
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
 * Implements both adapter callbacks so the list rows can start playback (onItemClick) and build
 * per-row context menus (onCreateItemContextMenu), which this class then answers in
 * onContextItemSelected.
 */
public class Radio111254 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved in instance state and compared with R.string.no_track before clearing the title.
	 */
	private String statusText;
	/**
	 * Set only when onToolbarSwatchReady receives a color other than -1; used as the background of
	 * the music_controls layout.
	 */
	private int toolbarColor;
	private static boolean enabled = true;
	/**
	 * Static and shared by every instance; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentReachability activityHelper = new AndromoActivity.ParentReachability();
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( "com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
			}
			else if ( "com.fenvanix.wisconsinusa.SetRingtoneService.ERROR".equals( action ) ) {
			}
		}
	}
	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED both adopt the playlist that
	 * Radio111254_PlaylistManager.getLastPlaylist() holds. NOT_LOADED falls back to expanding, and
	 * an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( "com.fenvanix.wisconsinusa.Radio111254.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				// Computed before the playlist field is replaced, because it must compare the
				// service's playlist with the old one. It is true when the service has no playlist
				// yet or is already playing this one, so a different playlist in the service is
				// left alone.
				boolean updatePlayer = audioService != null
						&& ( audioService.getPlaylist() == null || audioService.getPlaylist()
								.matches( playlist ) );
				// Repeat mode is forced to OFF and shuffle is taken from getShuffleMode, which
				// still reads the old playlist here. The loaded file therefore keeps the shuffle
				// mode the user had on screen.
				Playlist.RepeatMode presetRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode presetShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio111254_PlaylistManager.getLastPlaylist();
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = presetRepeatMode;
					playlist.shuffleMode = presetShuffleMode;
					// syncPlaylist runs before updateList so the current index and playback state
					// copied from the service are already in place when the adapter redraws.
					syncPlaylist( playlist );
					updateList();
					// The loaded list is written back through the manager; the EXPANDED branch
					// skips this because expandPlaylist asks the service to save after expanding.
					savePlaylist();
					if ( updatePlayer ) {
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// When the service is paused on this playlist, the time display starts
					// blinking again after the new list object is adopted.
					if ( audioService != null && isPlayingPlaylist() ) {
						if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
							if ( blinkTimer != null )
								blinkTimer.start();
						}
					}
				}
			}
			else if ( "com.fenvanix.wisconsinusa.Radio111254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				// No usable saved file, so expandPlaylist builds the list from the resource arrays
				// and starts the refresh animation; the result comes back later as
				// PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ( "com.fenvanix.wisconsinusa.Radio111254.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				// Same adoption as the LOADED branch, but without saving, updatePlaybackUi or
				// blink handling.
				boolean updatePlayer = audioService != null
						&& ( audioService.getPlaylist() == null || audioService.getPlaylist()
								.matches( playlist ) );
				Playlist.RepeatMode presetRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode presetShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio111254_PlaylistManager.getLastPlaylist();
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = presetRepeatMode;
					playlist.shuffleMode = presetShuffleMode;
					syncPlaylist( playlist );
					updateList();
					if ( updatePlayer ) {
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
				}
				// Runs even when getLastPlaylist() returned null, so the refresh spinner stops
				// after every expansion broadcast.
				stopRefreshAnimation();
			}
			else if ( "com.fenvanix.wisconsinusa.Radio111254.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
			}
			else if ( "com.fenvanix.wisconsinusa.Radio111254.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				// The status extra is parsed with PlaylistStatus.valueOf, which throws
				// IllegalArgumentException for a name that is not a constant. Of the error kinds,
				// only ERROR_EXPANDING has a visible effect.
				String status = intent.getStringExtra( "com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS" );
				if ( status != null ) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
					switch ( playlistStatus ) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
		}
	}
	/**
	 * Updates the transport controls from AudioService broadcasts. Every broadcast is dropped
	 * while the service plays some other playlist, so another screen's playback never moves this
	 * screen's seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ( !isPlayingPlaylist() )
				return;
			if ( "com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals( action ) ) {
				String stateString = intent.getStringExtra( "com.fenvanix.wisconsinusa.extra.STATE" );
				intent.getIntExtra( "com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0 );
				// valueOf throws for a missing or unknown state name, so the sender must put a
				// PlaybackState constant name in the STATE extra.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateString );
				switch ( state ) {
					// Stopped resets the seek bar and the clock to zero and shows the play button.
					// It also ends blinking with the time left visible, and blanks the title
					// unless it already shows the no-track text.
					case Stopped:
						if ( seekBar == null )
							seekBar = (SeekBar)findViewById( R.id.seekbar );
						if ( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setTimeText( "0:00" );
						updatePlayPauseButtons( false );
						if ( blinkTimer != null && currentTimeView != null ) {
							blinkTimer.stop();
							currentTimeView.setVisibility( View.VISIBLE );
						}
						if ( statusText != null
								&& !statusText.equals( getString( R.string.no_track ) ) ) {
							setTrackTitle( "" );
						}
						break;
					// Preparing shows the service's now-playing text and the pause button before
					// audio starts, and resets the position display to zero.
					case Preparing:
						if ( audioService != null ) {
							setTrackTitle( audioService.getNowPlayingText() );
						}
						updatePlayPauseButtons( true );
						if ( blinkTimer != null && currentTimeView != null ) {
							blinkTimer.stop();
							currentTimeView.setVisibility( View.VISIBLE );
						}
						if ( seekBar != null )
							seekBar.setProgress( 0 );
						setTimeText( "0:00" );
						break;
					// Playing refreshes the whole control area, which also schedules seekRunnable
					// to tick the clock once a second.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons( true );
						if ( blinkTimer != null && currentTimeView != null ) {
							blinkTimer.stop();
							currentTimeView.setVisibility( View.VISIBLE );
						}
						break;
					// Paused keeps the last position on screen and makes it blink through
					// blinkTimer.
					case Paused:
						updatePlayPauseButtons( false );
						if ( blinkTimer != null )
							blinkTimer.start();
						break;
					default:
						break;
				}
				// After any state change the list is redrawn so each row can show the new state;
				// recyclerView is set in onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else if ( "com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals( action ) ) {
				if ( seekBar != null ) {
					// A missing SEEK_POSITION extra counts as 0.
					int seekPosition = intent.getIntExtra(
							"com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( seekPosition );
					setTimeText( TimeFormatter.format( seekPosition ) );
				}
				else {
					int seekPosition = intent.getIntExtra(
							"com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0 );
					setTimeText( TimeFormatter.format( seekPosition ) );
				}
			}
			else if ( "com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				// Empty text is replaced by the no-track string. If the service is stopped and the
				// title is not already the no-track text, the title is blanked instead, matching
				// the Stopped branch so a late text broadcast cannot bring the old title back.
				String nowPlayingText = intent.getStringExtra( "com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT" );
				if ( nowPlayingText == null || nowPlayingText.length() == 0 ) {
					nowPlayingText = getString( R.string.no_track );
				}
				else if ( audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals( getString( R.string.no_track ) ) ) {
					nowPlayingText = "";
				}
				setTrackTitle( nowPlayingText );
			}
			else if ( "com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals( action ) ) {
			}
			else if ( "com.fenvanix.wisconsinusa.broadcast.ERROR".equals( action ) ) {
				// A non-null error message replaces the track title; a null one leaves the title
				// as it was.
				String errorText = intent.getStringExtra( "com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE" );
				if ( errorText != null )
					setTrackTitle( errorText );
			}
		}
	}
	/**
	 * Background pass that reconciles cache entries with files on disk and with the current
	 * playback state. The radio field must be set before execute, since doInBackground reads every
	 * field through it. The Boolean result says whether any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio111254 radio;
		@Override
		protected Object doInBackground( Object[] params ) {
			boolean contentChanged = false;
			// Nothing to reconcile without both a playlist and a bound cache service; the result
			// is false.
			if ( radio.playlist == null || radio.audioCacheService == null ) {
				if ( radio.playlist != null ) {
					AudioCacheService cache = radio.audioCacheService;
				}
				return new Boolean( contentChanged );
			}
			// The first flag decides whether local files are checked at all; the second decides
			// whether queued downloads are started.
			boolean mobileStreamingAllowed = CacheConditions.isStorageAvailable();
			boolean keepCacheUpToDate = CacheConditions.canDownload();
			if ( radio.audioService != null ) {
				boolean isPlayingPlaylist = radio.playlist.matches( radio.audioService.getPlaylist() );
				// AudioItem.empty() stands in when another playlist is playing, so isSameAs always
				// gets an item to compare against.
				AudioItem playingTrack = isPlayingPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
				int numTracks = radio.playlist.size();
				// The loop also ends early once the task is cancelled, which onStop does through
				// cacheSyncTask.cancel(true).
				for ( int track = 0; track < numTracks && !isCancelled(); track++ ) {
					AudioItem item = radio.playlist.getItem( track );
					if ( item == null )
						continue;
					String itemUri = item.uri;
					boolean isPlayingTrack = item.isSameAs( playingTrack );
					if ( radio.audioCacheService.contains( itemUri ) ) {
						CacheItem cacheItem = radio.audioCacheService.getItem( itemUri );
						// A cached entry whose file is missing is marked not downloaded. When the
						// first flag is false the file is never checked, so localFileExists stays
						// false and every cached entry is marked not downloaded.
						if ( cacheItem.cached ) {
							boolean localFileExists = false;
							if ( mobileStreamingAllowed && radio.audioCacheService != null
									&& cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) {
								String localFileFilename = radio.audioCacheService.getPath( cacheItem.fileName );
								File localFile = new File( localFileFilename );
								if ( localFile.exists() )
									localFileExists = true;
							}
							if ( !localFileExists ) {
								radio.audioCacheService.setDownloaded( itemUri, false );
								contentChanged = true;
							}
						}
						else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
							boolean localFileExists = false;
							if ( mobileStreamingAllowed && radio.audioCacheService != null
									&& cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) {
								String localFileFilename = radio.audioCacheService.getPath( cacheItem.fileName );
								File localFile = new File( localFileFilename );
								if ( localFile.exists() )
									localFileExists = true;
							}
							if ( localFileExists )
								radio.audioCacheService.setDownloaded( itemUri, true );
							else
								radio.audioCacheService.setState( itemUri, CacheItem.CacheState.NONE );
							contentChanged = true;
						}
						CacheItem.CacheState cacheState = cacheItem.state;
						// A queued entry starts downloading only when the second flag is true and
						// the item is downloadable and not a live stream.
						if ( keepCacheUpToDate && cacheState == CacheItem.CacheState.QUEUED ) {
							if ( item.isDownloadable() && !item.type.isLiveStream() )
								radio.audioCacheService.download( item.uri );
						}
						else if ( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING ) {
							if ( !isPlayingPlaylist || !isPlayingTrack ) {
								radio.audioCacheService.setState( itemUri, CacheItem.CacheState.STOPPED );
								contentChanged = true;
							}
						}
					}
					// The current track's state follows the service: STREAMING or PLAYING while it
					// plays, PAUSED while paused. This runs even when the cache did not contain
					// the item's URI.
					if ( isPlayingPlaylist && isPlayingTrack ) {
						if ( radio.audioService.isPlaying() ) {
							if ( radio.audioService.isStreaming() ) {
								radio.audioCacheService.setState( itemUri, CacheItem.CacheState.STREAMING );
							}
							else {
								radio.audioCacheService.setState( itemUri, CacheItem.CacheState.PLAYING );
							}
							contentChanged = true;
						}
						else if ( radio.audioService.isPaused() ) {
							radio.audioCacheService.setState( itemUri, CacheItem.CacheState.PAUSED );
							contentChanged = true;
						}
					}
				}
			}
			else {
				// Without an audio service only the file checks run; queued downloads are not
				// started and playback states are not touched.
				int numTracks = radio.playlist.size();
				for ( int track = 0; track < numTracks && !isCancelled(); track++ ) {
					AudioItem item = radio.playlist.getItem( track );
					if ( item == null )
						continue;
					String itemUri = item.uri;
					if ( radio.audioCacheService.contains( itemUri ) ) {
						CacheItem cacheItem = radio.audioCacheService.getItem( itemUri );
						if ( cacheItem.cached ) {
							boolean localFileExists = false;
							if ( mobileStreamingAllowed && radio.audioCacheService != null
									&& cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) {
								String localFileFilename = radio.audioCacheService.getPath( cacheItem.fileName );
								File localFile = new File( localFileFilename );
								if ( localFile.exists() )
									localFileExists = true;
							}
							if ( !localFileExists ) {
								radio.audioCacheService.setDownloaded( itemUri, false );
								contentChanged = true;
							}
						}
						else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
							boolean localFileExists = false;
							if ( mobileStreamingAllowed && radio.audioCacheService != null
									&& cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) {
								String localFileFilename = radio.audioCacheService.getPath( cacheItem.fileName );
								File localFile = new File( localFileFilename );
								if ( localFile.exists() )
									localFileExists = true;
							}
							if ( localFileExists )
								radio.audioCacheService.setDownloaded( itemUri, true );
							else
								radio.audioCacheService.setState( itemUri, CacheItem.CacheState.NONE );
							contentChanged = true;
						}
					}
				}
			}
			return new Boolean( contentChanged );
		}
		@Override
		protected void onCancelled() {
		}
		@Override
		protected void onPostExecute( Object result ) {
			Boolean b = (Boolean)result;
			// The list is redrawn only when something changed and the task was not cancelled in
			// the meantime.
			if ( !isCancelled() && b ) {
				if ( radio.recyclerView != null ) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Builds the share text from an item. Example: title "Song", album "A", no artist, year "1999"
	 * gives "Song (A, 1999)". If shouldShareUrl is true, a space and the item URI are appended.
	 * With no title, the URI alone is used. A non-empty result is passed through
	 * R.string.listening_to; otherwise an empty string is returned.
	 */
	private String getListeningText(AudioItem item) {
		String listeningToText = "";
		if ( item != null ) {
			String mainText = item.title;
			if ( mainText != null && mainText.length() > 0 ) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if ( hasAlbum || hasArtist || hasYear ) {
					mainText += " (";
					if ( hasAlbum ) {
						mainText += album;
						if ( hasArtist )
							mainText += ", " + artist;
						if ( hasYear )
							mainText += ", " + year;
					}
					else if ( hasArtist ) {
						mainText += artist;
						if ( hasYear )
							mainText += ", " + year;
					}
					else if ( hasYear )
						mainText += year;
					mainText += ")";
				}
				listeningToText = mainText;
				if ( item.hasShareableUri() ) {
					if ( listeningToText.length() > 0 )
						listeningToText += " " ;
					listeningToText += item.uri;
				}
			}
			else {
				String url = item.uri;
				if ( url != null && url.length() > 0 )
					listeningToText = item.uri;
			}
		}
		return listeningToText.length() > 0 ? getString( R.string.listening_to, listeningToText ) : "";
	}
	
	/**
	 * Stores the sound type and track first so onActivityResult can resume once the user returns
	 * from the system settings screen. The positive button opens that screen for this package with
	 * request code 50; any other button or a cancel clears the pending values.
	 */
	private void requestWriteSettingsPermission( int requestType, int trackIndex ) {
		pendingSoundType = requestType;
		pendingTrackIndex = trackIndex;
		String message = getString( R.string.write_settings_permission_request );
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				switch ( which ) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData( Uri.parse( "package:com.fenvanix.wisconsinusa" ) );
						startActivityForResult( intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE );
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( DialogInterface dialog ) {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionRationale( message, dialogClickListener, cancelListener );
	}

	/**
	 * Second step after the write-settings check, gating on storage permission. The sound type (1
	 * ringtone, 2 notification, 3 alarm) doubles as the permission request code, so
	 * onRequestPermissionsResult can tell which sound to set. With permission already granted, the
	 * sound is set at once and the pending values are cleared.
	 */
	private void setSoundWithPermission( int requestType, int trackIndex ) {
		pendingSoundType = requestType;
		pendingTrackIndex = trackIndex;
		if ( ContextCompat.checkSelfPermission( this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						switch ( which ) {
							case DialogInterface.BUTTON_POSITIVE:
								String[] permissions = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
								ActivityCompat.requestPermissions( Radio111254.this, permissions,
										pendingSoundType );
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionRationale( getString( R.string.file_save_permission_request ),
						dialogClickListener, cancelListener );
			}
			else {
				String[] permissions = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions( Radio111254.this, permissions, requestType );
			}
		}
		else {
			// Same mapping of 1, 2 and 3 to RingtoneManager types as in onRequestPermissionsResult
			// and the context menu groups; any other value sets nothing.
			switch ( requestType ) {
				case 1:
					setTrackAsSound( trackIndex, RingtoneManager.TYPE_RINGTONE );
					break;
				case 2:
					setTrackAsSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case 3:
					setTrackAsSound( trackIndex, RingtoneManager.TYPE_ALARM );
					break;
			}
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Passes one click listener to both buttons; the listener tells them apart by the which
	 * argument.
	 */
	private void showPermissionRationale( String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener ) {
		new AlertDialog.Builder( this ).setMessage( message )
				.setPositiveButton( android.R.string.ok, clickListener )
				.setNegativeButton( android.R.string.cancel, clickListener )
				.setOnCancelListener( cancelListener ).create().show();
	}
	
	/**
	 * -1 in this field and the next means no sound request is waiting for a permission result.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Kept apart from the request codes 1 to 3 used for the storage permission, so
	 * onActivityResult only reacts to the settings screen.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
	/**
	 * -1 until onCreate asks StationUtils for the station; used for the fallback share text.
	 */
	int stationId = -1;

	/**
	 * Maps request codes 1 to 3 back to sound types. An empty grantResults array, which the
	 * platform gives when the request is interrupted, counts as denied. The pending values are
	 * cleared after every result, including codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[],
			int[] grantResults ) {
		switch ( requestCode ) {
			case 1: {
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setTrackAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
				}
				/* else permission denied */
			}
				break;
			case 2: {
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setTrackAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				/* else permission denied */
			}
				break;
			case 3: {
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setTrackAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
				}
				/* else permission denied */
			}
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Hands the given playlist to the service, first carrying over the service's position and
	 * state. When the service holds a different playlist object that does not match the given one,
	 * the method returns without touching the service. With no playlist in the service, the given
	 * one is set directly.
	 */
	private void syncPlaylist( Playlist playlist ) {
		if ( audioService == null )
			return;
		if ( playlist == null )
			return;
		Playlist copy = audioService.getPlaylist();
		if ( copy != null ) {
			Playlist.ensureInitialized();
			if ( !copy.equals( this.playlist ) ) {
				if ( !copy.matches( playlist ) )
					return;
				// The index comes from the service's copy when that index points at the item the
				// service is actually on. Otherwise the current item is found in the new list by
				// item, then by URI. For example, if the copy says index 3 but the service's item
				// sits at index 5 of the new list, the new list's index becomes 5.
				int index = copy.getCurrentIndex();
				if ( index == -1 || !AudioItem.areSame( copy.getItem( index ), audioService.getCurrentItem() ) ) {
					AudioItem item = audioService.getCurrentItem();
					if ( item != null ) {
						index = playlist.indexOf( item );
						if ( index == -1 ) {
							index = playlist.indexOfUri( item.uri );
						}
					}
					else {
						index = -1;
					}
				}
				// An index that is -1 or out of range leaves the new list's current index
				// unchanged.
				if ( playlist.isValidIndex( index ) )
					playlist.setCurrentIndex( index );
			}
			playlist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist( playlist );
		audioService.playerType = 3;
	}
	
	/**
	 * The list on screen and the one given to the service. It is replaced as a whole by the
	 * playlist receiver and by the service's own copy in onServiceConnected.
	 */
	private Playlist playlist;
	private Radio111254.CacheSyncTask cacheSyncTask;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheServiceHandle cacheHandle;
	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Track to start on launch, from the "AutoPlayTrack" extra on a fresh start; -1 means none. It
	 * is consumed by updateList or onServiceConnected, whichever first finds both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;
	private Toast toast = null;
	private boolean showShareAction = true;
	private MenuItem refreshItem;
	/**
	 * True when the refresh animation was requested before the options menu created refreshItem;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh action; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Start-from-the-top request used when no specific track was asked for. It is set on a fresh
	 * start not opened from a notification, and consumed by the same two places as autoPlayTrack.
	 */
	private boolean autoPlayPending;
	private boolean retaining;
	private PlayerType playbackMode = PlayerType.STREAM;
	private View trackInfoView;
	/**
	 * True while the track info dialog is open; saved and restored so a recreated activity reopens
	 * it with the same contents and scroll offset.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * This group holds the track info dialog's text, filled by applyTrackInfo, shown by
	 * onPrepareDialog and carried through instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is saved in instance state, so a recreated activity
	 * knows a fetch was running and loads the playlist with a zero age limit.
	 */
	AudioItem infoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against in isNewBadHtml and written to instance state under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it;
	 * onTrackInfoReady and onPrepareDialog use it to move work back to the UI.
	 */
	private final Handler handler = new Handler();
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * ARGB defaults: alpha 0xDF over white; both are replaced by applyToolbarColor.
	 */
	private int textColor = 0xDfffffff;
	private int highlightColor = 0xDfffffff;
	private TextView trackTitleView;
	/**
	 * serviceBound turns true once onServiceConnected runs. serviceBinding marks a bindService
	 * call in progress, so onStart does not bind twice. onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private int lastRotation = -1;

	/**
	 * A color of -1 means the theme's primary color is taken from the toolbar theme attribute; if
	 * that attribute is missing, textColor keeps its previous value. The highlight becomes the
	 * theme's accent color, with textColor as fallback. The result tints the play, pause and stop
	 * icons and colors the title and clock.
	 */
	private void applyToolbarColor( int color ) {
		if ( color == -1 ) {
			int toolbarThemeId = ThemeUtils.resolveThemeAttr( this,
					com.fenvanix.wisconsinusa.R.attr.toolbar_theme );
			if ( toolbarThemeId != 0 ) {
				color = ThemeUtils.getPrimaryColor( ThemeUtils.getThemeStyle( this, toolbarThemeId ) );
				textColor = color;
			}
		}
		else {
			textColor = color;
		}
		highlightColor = textColor;
		int toolbarThemeId = ThemeUtils.resolveThemeAttr( this, com.fenvanix.wisconsinusa.R.attr.toolbar_theme );
		if ( toolbarThemeId != 0 ) {
			highlightColor = ThemeUtils.getAccentColor(
					ThemeUtils.getThemeStyle( this, toolbarThemeId ), textColor );
		}
		int iconColor = textColor;
		ImageView imageView = (ImageView)findViewById( R.id.play );
		if ( imageView != null )
			imageView.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
		imageView = (ImageView)findViewById( R.id.pause );
		if ( imageView != null )
			imageView.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );		
		TextView textView = (TextView)findViewById( R.id.track_title );
		if ( textView != null )
			textView.setTextColor( textColor );
		textView = (TextView)findViewById( R.id.time_current );
		if ( textView != null )
			textView.setTextColor( textColor );
		imageView = (ImageView)findViewById( R.id.stop );
		if ( imageView != null )
			imageView.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );		
	}
	
	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and for ringtones a phone radio. Each failure shows its own toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type; its
	 * outcome comes back as the broadcasts SetRingtoneReceiver is registered for.
	 */
	private void setTrackAsSound( int position, int type ) {
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
			if ( playlist != null ) {
				AudioItem selectedItem = playlist.isValidIndex( position )
						? playlist.getItem( position )
						: null;					
				if ( selectedItem != null ) {
					if ( selectedItem.type.isLiveStream() ) {
						String message = getString( R.string.unable_to_set_live_stream, getSoundTypeName( type ) );
						Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
					}
					else if ( !hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE ) {
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
					}
					else {
						Intent intent = new Intent( this, SetRingtoneService.class );
						intent.putExtra( "com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", selectedItem );						
						intent.putExtra( "com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
						intent.putExtra( "com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", type );
						startService( intent );
					}
				}
				else {
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else {
			String message = getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( type ) );
			Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
		}
	}
	
	/**
	 * The view lookup is cached; playTrack and onStop reset the cache so the next call finds the
	 * view again.
	 */
	private void setTrackTitle( String title ) {
	    statusText = title;
		if ( trackTitleView == null ) {
			trackTitleView = (TextView)findViewById( R.id.track_title );
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText( title );
		}
	}

	private void setTimeText( String timeText ) {
		if ( currentTimeView == null )
			currentTimeView = (TextView)findViewById( R.id.time_current );
		if ( currentTimeView != null ) {
			currentTimeView.setText( timeText );
		}
	}

	/**
	 * Moves the local cursor, then asks the service to play that index with the whole playlist.
	 * The item is looked up through the adapter, so updateList must have created it. Without a
	 * service nothing is played, which is why the auto-play paths wait for onServiceConnected.
	 * When not yet bound, the same intent is also used to bind.
	 */
	private void playTrack( int index ) {
		if ( playlist != null )
			playlist.setCurrentIndex( index );
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem( index ) : null;
		if ( item != null ) {
			if ( audioService != null ) {
				audioService.setPlaylist( playlist );
				audioService.playerType = 3;
				audioService.setAutoPlay( false );
				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				intent.putExtra( "com.fenvanix.wisconsinusa.extra.TRACK_INDEX", index );
				startService( intent );
				trackTitleView = null;
				if ( !serviceBound ) {
					serviceBinding = true;
					bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName name, IBinder binder ) {
			// serviceRef.get() can return null; the checks below guard every later use.
			audioService = (AudioService)( (ServiceBinder)binder ).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if ( audioService != null ) {
				if ( isPlayingPlaylist() ) {
					if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
						if ( blinkTimer != null )
							blinkTimer.start();
					}
				}
			}
			// When the service already holds a non-empty matching playlist, that copy replaces the
			// local one so its index and state continue; otherwise the local playlist is pushed
			// into the service.
			if ( playlist != null ) {
				if ( audioService != null ) {
					Playlist copy = audioService.getPlaylist();
					if ( copy != null && copy.size() != 0 ) {
						if ( playlist.matches( copy ) ) {
							playlist = copy;
							audioService.playerType = 3;
							audioService.setAutoPlay( false );
							AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
							if ( adapter != null )
								adapter.setPlaylist( copy );
						}
					}
					else {
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
						audioService.setAutoPlay( false );
					}
					// Auto-play may interrupt only a stopped service, or one paused on another
					// playlist. A specific track has priority over the start-from-the-top request,
					// and both requests are cleared whether or not playback started.
					boolean canAutoPlay = audioService.isStopped()
							|| ( audioService.isPaused() && !playlist.matches( audioService.getPlaylist() ) );
					if ( autoPlayTrack >= 0 ) {
						if ( canAutoPlay )
							playTrack( autoPlayTrack );
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if ( autoPlayPending ) {
						if ( canAutoPlay )
							playTrack( 0 );
						autoPlayPending = false;
					}
				}
			}
		}
		@Override
		public void onServiceDisconnected( ComponentName name ) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName name, IBinder binder ) {
			// Once bound, the shared cache file "audio_cache.dat" is merged in before this
			// screen's own cache file is selected.
			audioCacheService = (AudioCacheService)( (ServiceBinder)binder ).serviceRef.get();
			cacheBound = true;
			audioCacheService.mergeCacheFile( "audio_cache.dat" );
			audioCacheService.selectCache( "Radio111254_cache.dat" );
		}
		@Override
		public void onServiceDisconnected( ComponentName name ) {
			cacheBound = false;
			cacheHandle = null;
		}
	};
	/**
	 * Each tick flips the clock between visible and invisible; blinkOn holds the next state.
	 * Callers start it on pause and stop it with the clock forced visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer( new Runnable() {
		@Override
		public void run() {
			if ( currentTimeView != null ) {
				if ( blinkOn )
					currentTimeView.setVisibility( View.VISIBLE );
				else
					currentTimeView.setVisibility( View.INVISIBLE );
				blinkOn = !blinkOn;
			}
		}
	} );
	
	/**
	 * Updates the seek bar and clock from the service position, then reposts itself one second
	 * later only while the service is playing, so the loop ends by itself on pause or stop. A
	 * position of -1 means none and shows "0:00".
	 */
	private Runnable seekRunnable = new Runnable() {
		@Override
		public void run() {
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int msec = audioService.getCurrentPosition();
					if ( msec != -1 ) {
						seekBar.setProgress( msec );
						setTimeText( TimeFormatter.format( msec ) );
					}
					else {
						seekBar.setProgress( msec );
						setTimeText( "0:00" );
					}
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed( this, 1000L );
					}
				}
				else {
					int msec = audioService.getCurrentPosition();
					if ( msec != -1 ) {
						setTimeText( TimeFormatter.format( msec ) );
					}
					else {
						setTimeText( "0:00" );
					}
					if ( audioService.isPlaying() ) {
						currentTimeView.postDelayed( this, 1000L );
					}
				}
			}
		}	
	};
	
	/**
	 * If the menu has not been built yet, the request is stored and onCreateOptionsMenu starts the
	 * animation once refreshItem exists.
	 */
	private void startRefreshAnimation() {
		if ( refreshItem != null ) {
			MenuItemCompat.expandActionView( refreshItem );
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if ( refreshItem != null ) {
			MenuItemCompat.collapseActionView( refreshItem );
		}
		// Clearing the flag also cancels a start still waiting for the menu.
		startProgressWhenReady = false;
	}
	
	/**
	 * The intent carries only the file name, so the playlist goes through
	 * Radio111254_PlaylistManager.setLastPlaylist before the SAVE action is started.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent(
				"com.fenvanix.wisconsinusa.Radio111254.PlaylistManager.action.SAVE",
				null, this, Radio111254_PlaylistManager.class );
		serviceIntent.putExtra(
				"com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111254_playlist.json" );
		Radio111254_PlaylistManager.setLastPlaylist( playlist );
		startService( serviceIntent );
	}
	
	
	/**
	 * Uses matches rather than identity, so a service copy of the same playlist still counts as
	 * playing this playlist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.matches( audioService.getPlaylist() );
	}
	
	/**
	 * Shuffle and repeat modes live in a preferences file named for the audio activity, apart from
	 * getPreferences, which holds the list position.
	 */
	private SharedPreferences getAudioPrefs() {
		SharedPreferences prefs = getSharedPreferences(
				"com.fenvanix.wisconsinusa.AudioActivity",
				android.content.Context.MODE_PRIVATE );
		return prefs;
	}
	
	/**
	 * Does nothing unless the service is playing this playlist. The title is set from the service
	 * only while the view is not yet cached. seekRunnable is scheduled only when playback is
	 * running, and the buttons follow isPlaying.
	 */
	private void updatePlaybackUi() {
		if ( audioService != null && isPlayingPlaylist() ) {
			if ( audioService.hasCurrentTrack() ) {
				if ( trackTitleView == null )
					setTrackTitle( audioService.getNowPlayingText() );
				int msec = audioService.getCurrentPosition();
				if ( msec != -1 ) {
					setTimeText( TimeFormatter.format( msec ) );
				}
				else {
					setTimeText( "0:00" );
				}
				if ( audioService.isPlaying() ) {
					if ( currentTimeView != null )
						currentTimeView.postDelayed( seekRunnable, 1000L );
				}
			}
			else {
				setTimeText( "0:00" );
			}
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons( isPlaying );
		}
	}
	
	/**
	 * Below API 23 there is no per-app write-settings grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			result = Settings.System.canWrite( this );
		}
		return result;
	}
	
	/**
	 * A missing TelephonyManager counts as a possible phone; only PHONE_TYPE_NONE rules calls out.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		boolean maybePhone = true;
		if ( telManager != null ) {
			int phoneType = telManager.getPhoneType();
			if ( phoneType == TelephonyManager.PHONE_TYPE_NONE )
				maybePhone = false;
		}
		return maybePhone;
	}
	
	/**
	 * Creates the adapter on the first call, with this activity as both row listeners, and later
	 * only swaps its playlist. It then scrolls to the "listIndex" saved by saveListPosition
	 * (default 0) and resolves any pending auto-play with the same rule as onServiceConnected.
	 */
	private void updateList() {
		if ( recyclerView == null )
			return;
		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter( new AudioListAdapter(
					Radio111254.this, Radio111254.this, this, playlist, R.layout.audio_list_row_radio111254 ) );
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setPlaylist( playlist );
		}
		SharedPreferences prefs = getPreferences( android.content.Context.MODE_PRIVATE );
		if ( prefs != null ) {
			int index = prefs.getInt( "listIndex", 0 );
			if ( layoutManager != null )
				layoutManager.scrollToPosition( index );
		}
		if ( playlist != null && audioService != null ) {
			if ( autoPlayTrack >= 0 ) {
				boolean playlistChanged = playlist.matches( audioService.getPlaylist() );
				boolean isPlaying = audioService.isStopped();
				if ( isPlaying || ( audioService.isPaused() && !playlistChanged ) ) {
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if ( autoPlayPending ) {
				boolean playlistChanged = playlist.matches( audioService.getPlaylist() );
				boolean isPlaying = audioService.isStopped();
				if ( isPlaying || ( audioService.isPaused() && !playlistChanged ) ) {
					playTrack( 0 );
				}
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * Starts a background expansion. A skeleton playlist with the current shuffle mode and repeat
	 * OFF goes through setLastPlaylist, and the intent names the four resource arrays plus the
	 * file to save into. The spinner it starts is stopped by PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent( "com.fenvanix.wisconsinusa.Radio111254.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio111254_PlaylistManager.class );
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.path = "Radio111254/radio_playlist_482859_504518_111254";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio111254_PlaylistManager.setLastPlaylist( expander.build() );
		serviceIntent.putExtra( "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111254_track_files );
		serviceIntent.putExtra( "com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111254_track_titles );
		serviceIntent.putExtra( "com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111254_track_descriptions );
		serviceIntent.putExtra( "com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111254_track_types );
		serviceIntent.putExtra( "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111254_playlist.json" );
		serviceIntent.putExtra( "com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( serviceIntent );
		startRefreshAnimation();
	}
	
	/**
	 * timeLimit is a maximum age in milliseconds for the saved file; callers pass 24 * 60 * 60 *
	 * 1000 = 86,400,000 (one day) or 0. The answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist( long timeLimit ) {
		Intent serviceIntent = new Intent(
				"com.fenvanix.wisconsinusa.Radio111254.PlaylistManager.action.LOAD",
				null, this, Radio111254_PlaylistManager.class );
		serviceIntent.putExtra(
				"com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111254_playlist.json" );
		serviceIntent.putExtra( "com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", timeLimit );
		startService( serviceIntent );
	}
	
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		if ( infoItem != null )
			outState.putParcelable( "GettingTrackInfo", infoItem );
		outState.putString( "LastBad7Html", lastBadHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The scroll offset is read from the live dialog view only while it is open; otherwise no
		// offset is written and onCreate restores 0.
		if ( showingTrackInfo && trackInfoView != null ) {
			final View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}
	
	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}
	
	/**
	 * Can be called from a fetch task's callback, so the UI work is posted to handler. The task
	 * and infoItem are cleared first so a new fetch can start. The posted code swaps the progress
	 * dialog for the info dialog with the scroll reset to the top.
	 */
	void onTrackInfoReady( final AudioItem item ,
			final ListenerStats result ) {
		this.trackInfoTask = null;
		infoItem = null;
		if ( handler != null ) {
			handler.post( new Runnable() {
				@Override
				public void run() {
					removeDialog( DIALOG_TRACK_INFO_PROGRESS );
					applyTrackInfo( item, result );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO );
					isNewBadHtml( item.uri );
				}
			} );
		}
	}
	
	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	
	/**
	 * Applies the mode to the local playlist and to the service's copy, which may be the same
	 * object, and stores it as "PLAYLIST_MODE" with a synchronous commit. A toast is shown only
	 * for non-empty text.
	 */
	private void setShuffleMode( final Playlist.ShuffleMode mode, String toast ) {
		if ( playlist != null )
			playlist.shuffleMode = mode;
		Playlist copy = null;
		if ( audioService != null )
			copy = audioService.getPlaylist();
		if ( copy != null )
			copy.shuffleMode = mode;
		SharedPreferences prefs = getAudioPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}			
		}
		if ( toast != null && toast.length() > 0 ) {
			showToast( toast );
		}
	}
	
	/**
	 * The service gets the mode through its setter rather than through its playlist copy; the
	 * value is stored as "REPEAT_MODE".
	 */
	private void setRepeatMode( final Playlist.RepeatMode mode, String toast ) {
		if ( audioService != null )
			audioService.setRepeatMode( mode );
		if ( playlist != null )
			playlist.repeatMode = mode;
		SharedPreferences prefs = getAudioPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}
		if ( toast != null && toast.length() > 0 ) {
			showToast( toast );
		}
	}
	
	private void applyTrackInfo( AudioItem item, ListenerStats result ) {
		String statusInfo = "";
		// This is a reference comparison. Only the exact object returned by ListenerStats.empty()
		// takes the else branch.
		if ( result != null && result != ListenerStats.empty() ) {
			// The song title, when present, goes under the item title after a blank line. For
			// example, "Station" with song "Tune" gives "Station", two line separators, "Tune".
			// Artist, album and year are cleared because stream stats have none.
			String lineSeparator = System.getProperty( "line.separator" );
			if ( result.getSongTitle().length() > 0 )
				trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
			else
				trackInfoTitle = item.title;
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			// A non-zero streamStatus reads as online; the listener counts and bitrate are each
			// appended on their own line.
			int strId = result.streamStatus != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline;
			statusInfo = getString( strId ) + lineSeparator;
			statusInfo += getString( R.string.metadata_current_listeners,
					result.currentListeners, result.uniqueListeners );
			statusInfo += lineSeparator + getString(
					R.string.metadata_peak_listeners, result.peakListeners );
			statusInfo += lineSeparator + getString(
					R.string.metadata_max_listeners, result.maxListeners );
			statusInfo += lineSeparator + getString(
					R.string.metadata_bitrate, result.bitrate );
		}
		else {
			trackInfoTitle = item.title;
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
		}
		trackInfoShoutcast = statusInfo;
		trackInfoDescription = item.description;
	}
	
	/**
	 * True for any non-null value that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null URI counts as new, and onPrepareDialog then starts a metadata fetch.
	 */
	private boolean isNewBadHtml( String html ) {
		boolean result = html != null
				&& !html.equals( lastBadHtml );
		return result;
	}
	
	private void updatePlayPauseButtons( boolean isPlaying ) {
		// The pause button shows only when playback runs on this playlist; playback of another
		// playlist shows the play button here.
		final boolean showPause = isPlaying &&
				isPlayingPlaylist();
		if ( playButton == null )
			playButton = (ImageButton)findViewById( R.id.play );
		if ( playButton != null ) {
			if ( showPause ) {
				playButton.setVisibility( View.GONE );				
			}
			else {
				playButton.setVisibility( View.VISIBLE );
			}			
		}
		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById( R.id.pause );
		if ( pauseButton != null ) {
			if ( showPause ) {
				pauseButton.setVisibility( View.VISIBLE );				
			}
			else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	@Override
	public void onClick( View view ) {
		if ( view == null )
			return;
		// Play sends the whole playlist at its current index (0 with no playlist). Prev and next
		// go to the service when it plays this playlist, and otherwise move only the local cursor
		// and redraw.
		int id = view.getId();
		if ( id == R.id.play ) {
			if ( audioService != null ) {
				audioService.setPlaylist( playlist );
				audioService.playerType = 3;
				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra( "com.fenvanix.wisconsinusa.extra.TRACK_INDEX", index );
				intent.putExtra( "com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3 );
				startService( intent );
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if ( id == R.id.pause ) {
			if ( audioService != null ) {
				Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		}
		else if ( id == R.id.stop ) {
			if ( audioService != null ) {
				Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		}
		else if ( id == R.id.prev ) {
			if ( isPlayingPlaylist() ) {
				Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
				startService( intent );
			}
			else if ( playlist != null ) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if ( id == R.id.next ) {
			if ( isPlayingPlaylist() ) {
				Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
				startService( intent );
			}
			else if ( playlist != null ) {
				playlist.advance( Playlist.AdvanceReason.MANUAL );
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if ( id == R.id.indicator_shuffle ) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			Playlist.ShuffleMode mode = getShuffleMode();
			if ( mode == Playlist.ShuffleMode.SEQUENTIAL ) {
				String text = getString( R.string.audio_shuffle_is_on );
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, text );
			}
			else {
				String text = getString( R.string.audio_shuffle_is_off );
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, text );
			}
		}
		else if ( id == R.id.indicator_repeat ) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
			// starts the cycle from OFF.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			String text;
			switch ( repeatMode ) {
				case OFF:
					text = getString( R.string.repeating_current_song );
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, text );
					break;
				case ONE_TRACK:
					text = getString( R.string.repeating_all_songs );
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, text );
					break;
				case ALL_TRACKS:
					text = getString( R.string.repeat_is_off );
					setRepeatMode( Playlist.RepeatMode.OFF, text );
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Called when an item in the context menu is selected.
	 * 
	 * @param item The selected menu item.
	 * @return true to consume the menu selection event, or false to allow it
	 *         to be passed to other observers.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		// Each menu item's id is the playlist position and its group id selects the action,
		// matching the menu.add(group, position, ...) calls in onCreateItemContextMenu. A position
		// of -1 goes to super.
		int pos = item.getItemId();
		if ( pos != -1 ) {
			switch ( item.getGroupId() ) {
				// Group 6 records the item and shows the progress dialog; onPrepareDialog starts
				// the actual fetch.
				case 6:
					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem( pos );
						if ( audioItem != null ) {
							audioItem.type.isLiveStream();
							infoItem = audioItem;
							showDialog( DIALOG_TRACK_INFO_PROGRESS );
						}
					}
					break;
				// Groups 1 to 3 first need the write-settings grant and then the storage
				// permission; either step may open a dialog and resume later.
				case 1:
					if ( ringtoneEnabled ) {
						if ( canWriteSettings() ) {
							setSoundWithPermission( 1, pos );
						}
						else {
							requestWriteSettingsPermission( 1, pos );
						}
					}
					break;
				case 2:
					if ( notificationEnabled ) {
						if ( canWriteSettings() ) {
							setSoundWithPermission( 2, pos );
						}
						else {
							requestWriteSettingsPermission( 2, pos );
						}
					}
					break;
				case 3:
					if ( alarmEnabled ) {
						if ( canWriteSettings() ) {
							setSoundWithPermission( 3, pos );
						}
						else {
							requestWriteSettingsPermission( 3, pos );
						}
					}
					break;
				// Group 4 shares the item's listening text, falling back to the station name when
				// the item yields no text.
				case 4: {
					Intent intent = null;
					if ( shareEnabled ) {
						int toastId = 0;
						if ( playlist != null ) {
							AudioItem selectedItem = playlist.getItem( pos );
							if ( selectedItem != null ) {
								String listeningToText = getListeningText( selectedItem );
								if ( listeningToText.length() == 0 ) {
									listeningToText = getString( R.string.listening_to, StationUtils.getStationName( this, stationId ) );
								}
								intent = new Intent( Intent.ACTION_SEND );
								intent.setType( "text/plain" );
								intent.putExtra( Intent.EXTRA_TEXT, listeningToText );
							}
							else {
								toastId = R.string.error_could_not_get_selected_item;
							}
						}
						else {
							toastId = R.string.error_no_playlist;
						}
						if ( toastId != 0 ) {
							Toast.makeText( this, toastId, Toast.LENGTH_LONG ).show();
						}
						if ( intent != null ) {
							startActivity( intent );
						}
					}
					break;
				}
				// Group 11 downloads, then plays. A PendingIntent for AudioService's PLAY action
				// carries the track index, playlist id, manager prefix, title and a nested
				// PendingIntent that reloads the playlist file. Each PendingIntent gets its own
				// request code from RequestCodes.next(). Without a bound cache service, a DOWNLOAD
				// intent with AUTOPLAY set carries the same PendingIntent.
				case 11:
					if ( playlist != null ) {
						AudioItem selectedItem = playlist.getItem( pos );
						if ( selectedItem != null ) {
							if ( selectedItem.isDownloadable()
									&& !selectedItem.type.isLiveStream() ) {
								int requestCode = RequestCodes.next();
								Playlist playlistCopy = playlist;
								String title = selectedItem.title;
								Intent playIntent = new Intent(
										"com.fenvanix.wisconsinusa.audio.action.PLAY",
										null, this, AudioService.class );
								playIntent.putExtra( "com.fenvanix.wisconsinusa.extra.TRACK_INDEX", pos );
								playIntent.putExtra(
										"com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3 );
								if ( playlistCopy != null )
									playIntent.putExtra(
											"com.fenvanix.wisconsinusa.extra.PLAYLIST_ID",
											playlistCopy.id );
								playIntent.putExtra(
										"com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX",
										Radio111254_PlaylistManager.getKeyPrefix() );
								if ( title != null && !title.isEmpty() )
									playIntent.putExtra(
											"com.fenvanix.wisconsinusa.extra.TITLE", title );
								Intent loadIntent = Radio111254_PlaylistManager.createLoadIntent( this,
										"Radio111254_playlist.json" );
								playIntent.putExtra(
										"com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );
								PendingIntent pendingIntent = PendingIntent.getService(
										this, requestCode, playIntent, 0 );
								if ( pendingIntent != null ) {
									if ( audioCacheService != null ) {
										audioCacheService.download( selectedItem.uri, false, true, pendingIntent );
									}
									else {
										Intent cacheIntent = new Intent(
												"com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class );
										cacheIntent.putExtra(
												"com.fenvanix.wisconsinusa.extra.FROM_URI",
												selectedItem.uri );
										cacheIntent.putExtra(
												"com.fenvanix.wisconsinusa.extra.AUTOPLAY", true );
										cacheIntent.putExtra(
												"com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", pendingIntent );
										startService( cacheIntent );
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
								}
							}
						}
					}
					break;
				// Group 12 downloads only; the fallback intent sets AUTOPLAY to false.
				case 12:
					if ( playlist != null ) {
						AudioItem selectedItem = playlist.getItem( pos );
						if ( selectedItem != null ) {
							if ( selectedItem.isDownloadable()
									&& !selectedItem.type.isLiveStream() ) {
								if ( audioCacheService != null ) {
									audioCacheService.download( selectedItem.uri );
								}
								else {
									Intent cacheIntent = new Intent(
											"com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class );
									cacheIntent.putExtra(
											"com.fenvanix.wisconsinusa.extra.FROM_URI",
											selectedItem.uri );
									cacheIntent.putExtra(
											"com.fenvanix.wisconsinusa.extra.AUTOPLAY", false );
									startService( cacheIntent );
								}
							}
						}
					}
					break;
				// Group 13 cancels a download only when the cache service is bound; there is no
				// intent fallback.
				case 13:
					if ( playlist != null
							&& audioCacheService != null ) {
						AudioItem selectedItem = playlist.getItem( pos );
						if ( selectedItem != null ) {
							audioCacheService.cancelDownload( selectedItem.uri );
						}
					}
					break;
				case 14:
				case 15:
					playTrack( pos );
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Groups 16 and 17 pause or stop only when the chosen row is the current track of
				// the playlist the service is playing; otherwise nothing happens.
				case 16:
					if ( audioService != null
							&& playlist != null ) {
						boolean isPlayingTrack = false;
						if ( playlist.matches( audioService.getPlaylist() ) ) {
							if ( playlist.isCurrentIndex( pos ) ) {
								isPlayingTrack = true;
							}
						}
						if ( isPlayingTrack ) {
							audioService.playerType = 3;
							audioService.setAutoPlay( false );
							Intent intent = new Intent( audioService.getPauseAction(), null,
									this, audioService.getClass() );
							startService( intent );
						}
					}
					break;
				case 17:
					if ( audioService != null
							&& playlist != null ) {
						boolean isPlayingTrack = false;
						if ( playlist.matches( audioService.getPlaylist() ) ) {
							if ( playlist.isCurrentIndex( pos ) ) {
								isPlayingTrack = true;
							}
						}
						if ( isPlayingTrack ) {
							audioService.playerType = 3;
							audioService.setAutoPlay( false );
							Intent intent = new Intent( audioService.getStopAction(), null,
									this, audioService.getClass() );
							startService( intent );
						}
					}
					break;
				// Group 18 stops playback if the row is the current track, then calls setLength
				// with 0 on the row's URI in the cache; the list is redrawn whenever the cache was
				// reached.
				case 18:
					if ( audioService != null
							&& playlist != null ) {
						boolean syncPlaylist = false;
						boolean isPlayingTrack = false;
						if ( playlist.matches( audioService.getPlaylist() ) ) {
							if ( playlist.isCurrentIndex( pos ) ) {
								isPlayingTrack = true;
							}
						}
						if ( isPlayingTrack ) {
							audioService.playerType = 3;
							audioService.setAutoPlay( false );
							audioService.stopPlayback();
							if ( audioCacheService != null )
								audioCacheService.setLength( playlist.getUri( pos ), 0 );
							syncPlaylist = true;
						}
						else if ( audioCacheService != null ) {
							audioCacheService.setLength( playlist.getUri( pos ), 0 );
							syncPlaylist = true;
						}
						if ( syncPlaylist ) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null ) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if ( playlist != null) {
						AudioItem selectedItem = playlist.getItem( pos );
						if ( selectedItem != null ) {
							if ( audioCacheService != null ) {
								audioCacheService.deleteDownload( selectedItem.uri );
							}
							else {
								Intent cacheIntent = new Intent(
										"com.fenvanix.wisconsinusa.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class );
								cacheIntent.putExtra(
										"com.fenvanix.wisconsinusa.extra.FROM_URI",
										selectedItem.uri );
								startService( cacheIntent );
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected( item );
			}
			// Every recognised group consumes the event, even when a disabled flag or missing
			// playlist meant nothing was done.
			return true;
		}
		return super.onContextItemSelected( item );
	}
	
	/**
	 * Reuses a single Toast so quick repeated toggles replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast( String text ) {
		if ( text != null && text.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null ) {
				toast.setText( text );
				toast.show();
			}
		}
	}
	
	/**
	 * Called when the context menu for a playlist item is being created.
	 * 
	 * @param menu The context menu that is being created.
	 * @param position The item's index in the playlist.
	 */
	@Override
	public void onCreateItemContextMenu( ContextMenu menu, int position ) {
		if ( playlist != null ) {
			if ( playlist.isValidIndex( position ) ) {
				AudioItem item = playlist.getItem( position );
				// Track info is offered only for a real item; ringtone needs a phone radio as well
				// as its flag. The group ids used here are the ones onContextItemSelected switches
				// on.
				int resId = 0;
				if ( item != null ) {
					menu.setHeaderTitle( item.title );
					resId = R.string.audio_context_menu_track_info;
					menu.add( 6, position, 0, resId );
				}
				else
					menu.setHeaderTitle( R.string.audio_context_menu_title );
				if ( ringtoneEnabled && hasPhoneService() ) {
					resId = R.string.audio_context_menu_ringtone;
					menu.add( 1, position, 0, resId );
				}
				if ( notificationEnabled ) {
					resId = R.string.audio_context_menu_notification_sound;
					menu.add( 2, position, 0, resId );
				}
				if ( alarmEnabled ) {
					resId = R.string.audio_context_menu_alarm_sound;
					menu.add( 3, position, 0, resId );
				}
				if ( shareEnabled ) {
					resId = R.string.audio_context_menu_share;
					menu.add( 4, position, 0, resId );
				}
			}
		}
	}
	
	/**
	 * Event handler for a playlist item being selected.
	 * 
	 * @param position The playlist position.
	 */
	@Override
	public void onItemClick( int position ) {
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if ( position < 0 )
			return;
		playTrack( position );
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(
				this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved whenever the screen leaves the foreground, so updateList can
		// scroll back to it.
		saveListPosition();
		retaining = false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(
				R.string.Radio111254_activity_title );
	}

	@Override
	protected void onToolbarSwatchReady( int color, int bodyTextColor ) {
		// A color of -1 leaves the controls background as it was. bodyTextColor is passed on
		// either way, and -1 there triggers the theme lookup in applyToolbarColor.
		if ( color != -1 ) {
			toolbarColor = color;
			LinearLayout ll = (LinearLayout)findViewById( R.id.music_controls );
			if ( ll != null ) {
				ll.setBackgroundColor( toolbarColor );
			}
		}
		applyToolbarColor( bodyTextColor );
	}

	private void saveListPosition() {
		if ( layoutManager != null ) {
			// Uses the first fully visible row; -1, when no row is fully visible, is stored as 0.
			// The playback state name and current index are saved alongside.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( position == -1 )
				position = 0;
			SharedPreferences prefs = getPreferences( android.content.Context.MODE_PRIVATE );
			if ( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null ) {
					editor.putInt( "listIndex", position );
					if ( playlist != null ) {
						editor.putString(
								"playerState",
								playlist.playbackState.name() );
						editor.putInt(
								"currentTrack",
								playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent is decided by the shared static helper.
		return activityHelper.isReachable( this, "material" );
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the R.array.activity_000_classes resource.
		return getResources().getStringArray(
				R.array.activity_000_classes );
	}

	/**
	 * Accepts only the three RingtoneManager types that setTrackAsSound passes; anything else
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName( int soundtype ) {
		String result = "";
		int resId = 0;
		switch ( soundtype ) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + soundtype );
		}
		result = getString( resId );
		return result;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/* Analytics event name for this activity. */
	private static String getEventName() {
		// "Radio" lower-cased plus "_event" yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.radio_list_options_menu, menu );
		// Share is pinned to the toolbar when enabled and removed otherwise. The refresh item is
		// kept and captured only when a refresh action is needed, and a spinner requested earlier
		// is started now that the item exists.
		if ( showShareAction ) {
			MenuItem item = menu.findItem( R.id.share );
			if ( item != null ) {
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( item != null ) {
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( com.fenvanix.wisconsinusa.R.drawable.ic_share_black_24dp );
				}
			}
			
		}
		else {
			menu.removeItem( R.id.share );
		}
		if ( needRefreshAction ) {
			refreshItem = menu.findItem( R.id.refresh );
			if ( startProgressWhenReady ) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}
		boolean handled = super.onCreateOptionsMenu( inflater, menu, false );
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		boolean handled = super.onPrepareOptionsMenu( menu );
		return handled;
	}

	/**
	 * Order of precedence: the local playlist's mode, then the service's mode, then SEQUENTIAL
	 * when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if ( mode == null ) {
			if ( playlist != null )
				mode = playlist.shuffleMode;
			else if ( audioService != null )
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean handled = false;
		switch ( item.getItemId() ) {
			// This entry always answers with the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;
			// The three repeat entries act, and count as handled, only when a playlist exists.
			case R.id.repeat_mode_off:
				if ( playlist != null ) {
					final Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode( newRepeatMode, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if ( playlist != null ) {
					final Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode( newRepeatMode, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if ( playlist != null ) {
					final Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode( newRepeatMode, null );
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;
			case R.id.stop:
				if ( audioService != null ) {
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				handled = true;
				break;
			// Refresh saves the scroll position first so the rebuilt list can return to it, then
			// re-expands from the resource arrays.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share: {
				String listeningToText = "";
				// Share prefers the service's now-playing text (ignoring the no-track placeholder)
				// plus a shareable URI, then the local playlist's current item, then the station
				// name.
				if ( audioService != null && audioService.hasCurrentTrack() ) {
					String title = audioService.getNowPlayingText();
					if ( title != null && title.length() > 0
							&& !title.equals( getString( R.string.no_track ) ) ) {
						listeningToText = getString( R.string.listening_to, title );
					}
					AudioItem selectedItem = audioService.getCurrentItem();
					if ( selectedItem != null ) {
						if ( selectedItem.hasShareableUri() ) {
							if ( listeningToText.length() > 0 )
								listeningToText += " ";
							listeningToText += selectedItem.uri;
						}
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
					listeningToText = getListeningText( playlist.getCurrentItem() );
				}
				if ( listeningToText.length() == 0 ) {
					listeningToText = getString( R.string.listening_to, StationUtils.getStationName( this, stationId ) );
				}
				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, listeningToText );
				startActivity( intent );
				handled = true;
				break;
			}
		}
		if ( !handled ) {
			handled = super.onOptionsItemSelected( item );
		}				
		return handled;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// The settings screen's result code is not used; the grant is checked again. If granted,
		// the storage permission step runs for the stored request; if not, the request is dropped.
		if ( requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE ) {
			if ( canWriteSettings() ) {
				if ( pendingSoundType != -1 && pendingTrackIndex != -1 ) {
					setSoundWithPermission( pendingSoundType, pendingTrackIndex );
				}
			}
			else {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists the manager's stored status decides the refresh: EXPANDED
		// re-expands, SAVED reloads the file if it is under one day old, and any other status does
		// nothing.
		if ( playlistExpandable ) {
			AdHelper.refresh();
			PlaylistStatus status = Radio111254_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
				expandPlaylist();
			else if ( status == PlaylistStatus.SAVED )
				loadPlaylist( 24 * 60 * 60 * 1000 );
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType( this );
		// Binds with the START action and player type 3; serviceBinding stops a second bind while
		// the first is pending.
		if ( !serviceBound && !serviceBinding ) {
			serviceBinding = true;
			Intent intent = new Intent(
					"com.fenvanix.wisconsinusa.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3 );
			bindService( intent, audioConnection, BIND_AUTO_CREATE );
		}
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field, so each start registers exactly once.
		if ( audioServiceReceiver == null ) {
			IntentFilter audioIntentFilter = new IntentFilter(
					"com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED" );
			audioIntentFilter.addAction( "com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			audioIntentFilter.addAction( "com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED" );
			audioIntentFilter.addAction( "com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED" );
			audioIntentFilter.addAction( "com.fenvanix.wisconsinusa.broadcast.ERROR" );
			audioIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
				localBroadcastManager.registerReceiver( audioServiceReceiver, audioIntentFilter );
		}
		if ( setRingtoneReceiver == null ) {
			IntentFilter ringtoneIntentFilter = new IntentFilter(
					"com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET" );
			ringtoneIntentFilter.addAction(
					"com.fenvanix.wisconsinusa.SetRingtoneService.ERROR" );
			ringtoneIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
				localBroadcastManager.registerReceiver( setRingtoneReceiver, ringtoneIntentFilter );
		}
		if ( playlistManagerReceiver == null ) {
			IntentFilter playlistIntentFilter = new IntentFilter(
					"com.fenvanix.wisconsinusa.Radio111254.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			playlistIntentFilter.addAction( "com.fenvanix.wisconsinusa.Radio111254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			playlistIntentFilter.addAction( "com.fenvanix.wisconsinusa.Radio111254.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			playlistIntentFilter.addAction( "com.fenvanix.wisconsinusa.Radio111254.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			playlistIntentFilter.addAction( "com.fenvanix.wisconsinusa.Radio111254.PlaylistManager.broadcast.ERROR" );
			playlistIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
				localBroadcastManager.registerReceiver( playlistManagerReceiver, playlistIntentFilter );
		}
		// Refreshes controls right away in case the service was already bound before this start.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving.
		if ( playlistExpandable && !Radio111254_PlaylistManager.isSaving( this ) ) {
			savePlaylist();
		}
		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}
		if ( serviceBound || serviceBinding ) {
			unbindService( audioConnection );
			serviceBound = false;
			serviceBinding = false;
		}
		if ( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null ) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are forgotten so the next start finds them again; blinking stops with the
		// clock left visible.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		if ( blinkTimer != null && currentTimeView != null ) {
			blinkTimer.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the mark.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
        // A running fetch is cancelled so its callback does not touch a destroyed activity.
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
		infoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// Must come before onStart, which registers receivers on this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance( this );
		setToolbarTitle(
				R.string.Radio111254_activity_title );
		// The controls stub is replaced by the radio_controls layout; an inflated id of -1 leaves
		// the layout root's own id in place.
		ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
		if ( stub != null ) {
			stub.setLayoutResource( R.layout.radio_controls );
			stub.setInflatedId( -1 );
			if ( stub.inflate() == null ) {
				stub.setVisibility( View.GONE );
			}
		}
		if ( playButton == null )
			playButton = (ImageButton)findViewById( R.id.play );
		if ( playButton != null )
			playButton.setOnClickListener( this );
		if ( pauseButton == null )
			pauseButton = (ImageButton)findViewById( R.id.pause );
		if ( pauseButton != null )
			pauseButton.setOnClickListener( this );
		if ( stopButton == null )
			stopButton = (ImageButton)findViewById( R.id.stop );
		if ( stopButton != null )
			stopButton.setOnClickListener( this );
		recyclerView = (RecyclerView)findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );
		if ( stationId == -1 ) {
			stationId = StationUtils.getStationId( this );
		}
		boolean needsServerCheck = false;
		// Restores the track info dialog state, title and menu flags saved in onSaveInstanceState.
		// A pending infoItem sets needsServerCheck, which makes the playlist load below use a zero
		// age limit.
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			infoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( infoItem != null )
				needsServerCheck = true;
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null )
				setTrackTitle( statusText );
			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		boolean startedFromNotification = false;
		Intent intent = getIntent();
		if ( intent != null ) {
			// Auto-play requests from the intent apply only to a fresh start, not to a recreation.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra( "AutoPlayTrack", -1 ) : -1;
			startedFromNotification = intent.getBooleanExtra( "fromNotification", false );
		}
		autoPlayPending = savedInstanceState == null && !startedFromNotification;
		// When no load is already running, the resource arrays decide the path: an expandable
		// playlist loads in the background (one-day age limit, or 0 when the info dialog or a
		// fetch was pending), and any other playlist is built at once and shown.
		if ( !Radio111254_PlaylistManager.isLoading( this ) ) {
			playlistExpandable = Playlist.isExpandable( this, R.array.Radio111254_track_types,
					R.array.Radio111254_track_files );
			if ( playlistExpandable ) {
				needRefreshAction = true;
				loadPlaylist( !showingTrackInfo && !needsServerCheck ? 24 * 60 * 60 * 1000 : 0 );
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.path = "Radio111254/radio_playlist_482859_504518_111254";
				expander = expander.withResources( this, R.array.Radio111254_track_files, R.array.Radio111254_track_titles,
						R.array.Radio111254_track_descriptions, R.array.Radio111254_track_types );
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
		        expander.shuffleMode = getShuffleMode();
		        expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				updateList();
			}
		}
		else {
			// A load already in progress delivers its result through the receiver; only the flags
			// and a running expansion's spinner are set up here.
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable( this, R.array.Radio111254_track_types,
						R.array.Radio111254_track_files );
				needRefreshAction = playlistExpandable;
			}
			if ( Radio111254_PlaylistManager.isExpanding( this ) ) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		AdHelper.loadAd(
				this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
		// The display rotation is stored in lastRotation.
		Display display = ( (WindowManager)getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null ) {
			lastRotation = display.getRotation();
		}
		// -1 makes the controls take their colors from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarColor( -1 );
	}

	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog = null;
		switch ( id ) {
			// The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset; OK and cancel both clear
			// showingTrackInfo.
			case DIALOG_TRACK_INFO:
				LayoutInflater li = LayoutInflater.from( this );
				trackInfoView = li.inflate( R.layout.audio_track_info, null );
				DialogInterface.OnClickListener dialogOnClickListener =
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int whichButton ) {
							showingTrackInfo = false;
						}
					};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						showingTrackInfo = false;
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder( this );
				builder.setTitle( R.string.track_info_dialog_title );
				builder.setView( trackInfoView );
				builder.setPositiveButton( android.R.string.ok, dialogOnClickListener );
				builder.setOnCancelListener( cancelListener );
				dialog = builder.create();
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog( this );
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				// Cancelling the progress dialog stops a running fetch and removes the dialog, so
				// the next request builds a fresh one.
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						if ( trackInfoTask != null ) {
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							infoItem = null;
							removeDialog( DIALOG_TRACK_INFO_PROGRESS );
						}
					}
				};
				progressDialog.setOnCancelListener( onCancelListener );
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog( id );
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog( int id, final Dialog dialog ) {
		super.onPrepareDialog( id, dialog );
		switch ( id ) {
			case DIALOG_TRACK_INFO:
				// Fills the info dialog only while showingTrackInfo is set. Artist, album, year,
				// stream status and description each show their heading and divider only when
				// non-empty, and the title falls back to R.string.track_has_no_title.
				if ( !showingTrackInfo || trackInfoView == null )
					break;
				TextView textView = (TextView)trackInfoView.findViewById( R.id.title_text );
				if ( textView != null ) {
					String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString( R.string.track_has_no_title );
					textView.setText( text );
				}
				View heading = trackInfoView.findViewById( R.id.artist_heading );
				View line = trackInfoView.findViewById( R.id.artist_line );
				textView = (TextView)trackInfoView.findViewById( R.id.artist_text );
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if ( heading != null )
						heading.setVisibility( View.VISIBLE );
					if ( line != null )
						line.setVisibility( View.VISIBLE );
					if ( textView != null ) {
						textView.setText( trackInfoArtist );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else {
					if ( heading != null )
						heading.setVisibility( View.GONE );
					if ( line != null )
						line.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}
				heading = trackInfoView.findViewById( R.id.album_heading );
				line = trackInfoView.findViewById( R.id.album_line );
				textView = (TextView)trackInfoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if ( heading != null )
						heading.setVisibility( View.VISIBLE );
					if ( line != null )
						line.setVisibility( View.VISIBLE );
					if ( textView != null ) {
						textView.setText( trackInfoAlbum );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else {
					if ( heading != null )
						heading.setVisibility( View.GONE );
					if ( line != null )
						line.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}
				heading = trackInfoView.findViewById( R.id.year_heading );
				line = trackInfoView.findViewById( R.id.year_line );
				textView = (TextView)trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if ( heading != null )
						heading.setVisibility( View.VISIBLE );
					if ( line != null )
						line.setVisibility( View.VISIBLE );
					if ( textView != null ) {
						textView.setText( trackInfoYear );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else {
					if ( heading != null )
						heading.setVisibility( View.GONE );
					if ( line != null )
						line.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}
				heading = trackInfoView.findViewById( R.id.shoutcast_heading );
				line = trackInfoView.findViewById( R.id.shoutcast_line );
				textView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if ( heading != null )
						heading.setVisibility( View.VISIBLE );
					if ( line != null )
						line.setVisibility( View.VISIBLE );
					if ( textView != null ) {
						textView.setText( trackInfoShoutcast );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else {
					if ( heading != null )
						heading.setVisibility( View.GONE );
					if ( line != null )
						line.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}
				heading = trackInfoView.findViewById( R.id.description_heading );
				line = trackInfoView.findViewById( R.id.description_line );
				textView = (TextView)trackInfoView.findViewById( R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if ( heading != null )
						heading.setVisibility( View.VISIBLE );
					if ( line != null )
						line.setVisibility( View.VISIBLE );
					if ( textView != null ) {
						textView.setText( trackInfoDescription );
						textView.setVisibility( View.VISIBLE );
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
						if ( scrollView != null ) {
							// The scroll restore is posted so it runs after the dialog has been
							// laid out.
							scrollView.post( new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
					}
				}
				else {
					if ( heading != null )
						heading.setVisibility( View.GONE );
					if ( line != null )
						line.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
				// Showing the progress dialog is what starts a fetch, including after recreation
				// when infoItem was restored. With no item, the dialog removal is posted to run
				// after this prepare returns.
				final AudioItem item = infoItem;
				if ( item == null ) {
					if ( handler != null ) {
						handler.post( new Runnable() {
							@Override
							public void run() {
								removeDialog( DIALOG_TRACK_INFO_PROGRESS );
							}
						} );
					}
				}
				else if ( item.type.isLiveStream() ) {
					if ( isNewBadHtml( item.uri ) ) {
						infoItem = item;
						MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener() {
							@Override
							public void onResult( ListenerStats result ) {
								onTrackInfoReady( item, result );
							}
						};
						MetadataFetchTask metadataTask = new MetadataFetchTask( callback );
						trackInfoTask = metadataTask;
						metadataTask.execute( item.uri );
					}
					else {
						onTrackInfoReady( item, ListenerStats.empty() );
					}
				}
				else {
					infoItem = item;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo( TrackInfo info ) {
							new Radio111254_TrackInfoCallback( Radio111254.this, item ).onTrackInfo( info );
						}
					};
					// Assets are opened under the playlist folder when it is set, for example
					// folder "music" and URI "a.mp3" give "music/a.mp3". An IOException posts an
					// empty result so the progress dialog still closes.
					if ( item.isAsset() ) {
						AssetInfoTask assetTask = new AssetInfoTask( callback );
						trackInfoTask = assetTask;
						String assetFileName;
						try {
							String fromUri = item.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							if ( audioFolder != null && !"".equals( audioFolder ) ) {
								assetFileName = audioFolder + "/" + fromUri;
							}
							else {
								assetFileName = fromUri;
							}
							AssetFileDescriptor afd = getAssets().openFd( assetFileName );
							assetTask.execute( afd );
						} catch ( IOException e ) {
							e.printStackTrace();
							trackInfoTask = null;
							infoItem = null;
							if ( handler != null ) {
								handler.post( new Runnable() {
									@Override
									public void run() {
										onTrackInfoReady( item, ListenerStats.empty() );
									}
								} );
							}
						}
					}
					else {
						// Anything else is read over its URI by StreamInfoTask; both non-live
						// paths deliver results through Radio111254_TrackInfoCallback.
						StreamInfoTask httpTask = new StreamInfoTask( callback );
						trackInfoTask = httpTask;
						httpTask.execute( item.uri );
					}
				}
				break;
		}
	}

	@Override
	protected void setContentView() {
		// Supplies audio_main as this screen's layout.
		setContentView( R.layout.audio_main );
	}
}
