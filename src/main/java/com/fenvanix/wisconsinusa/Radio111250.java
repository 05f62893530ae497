/*
 * Radio playlist screen. It gets its playlist from Radio111250_PlaylistManager, shows it in a
 * RecyclerView, and drives playback by binding to AudioService and sending it play, pause, stop,
 * previous and next intents. onStart binds the service and registers local broadcast receivers,
 * which keep the track title, time text, seek bar and play/pause buttons in step with the service;
 * onStop undoes both. Playlist loading is asynchronous: the manager broadcasts PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED (which starts an expansion from resource arrays) or PLAYLIST_EXPANDED, and
 * the receiver swaps in the new playlist and hands it to the service. An auto-play request from
 * the launch intent waits in autoPlayTrack or autoPlayPending until both the playlist and the
 * bound service exist, whichever arrives last. A track info dialog fetches metadata in a
 * background task and keeps its text across recreation through the saved instance state.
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

public class Radio111250 extends AndromoActivity
   implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Local broadcast actions that AudioServiceReceiver filters on in onStart; they must match the
	 * actions the audio service broadcasts, or the controls stop following playback.
	 */
	private static final String STATE_CHANGED      = "com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED";
	private static final String TRACK_CHANGED      = "com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED";
	private static final String POSITION_CHANGED   = "com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED";
	private static final String NOW_PLAYING_CHANGED = "com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String ERROR              = "com.fenvanix.wisconsinusa.broadcast.ERROR";
	
	/**
	 * True while the track info dialog (id 2) is meant to be on screen; OK and cancel clear it. It
	 * is saved in onSaveInstanceState so onPrepareDialog knows whether to refill a restored
	 * dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * The list on screen. It is null until the manager broadcasts a loaded or expanded playlist,
	 * unless onCreate builds it directly, so most methods check it for null.
	 */
	private Playlist	playlist;
	private SeekBar		seekBar;
	private TextView	trackTitleView;
	private TextView	timeCurrentView;
	private ImageButton	playButton;
	private ImageButton	pauseButton;
	private ImageButton	stopButton;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
	private AudioService           audioService;
	/**
	 * Set only by cacheConnection; while it is null, the download and delete menu actions fall
	 * back to sending intents to AudioCacheService.
	 */
	private AudioCacheService      audioCacheService;
	private AudioServiceReceiver   stateReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver    ringtoneReceiver;
	/**
	 * With these starting values, onCreateItemContextMenu offers only track info and share, and
	 * the ringtone, notification and alarm actions return without effect.
	 */
	private boolean                ringtoneAllowed = false;
	private boolean                notificationAllowed = false;
	private boolean                alarmAllowed = false;
	private boolean                shareAllowed = true;
	private boolean                shareVisible = true;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType		       streamMode = PlayerType.STREAM;
	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once the connection
	 * arrives. startService() binds only when both are false, and onStop unbinds when either is
	 * true, so a bind still in flight is released as well.
	 */
	private boolean                serviceBound = false;
	private boolean                serviceBinding = false;
	private boolean                cacheBound;
	/**
	 * Inflated once by onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads
	 * its scroll position.
	 */
	private View                   trackInfoView;
	/**
	 * Text for the track info dialog. It is filled before every showDialog(2) and saved across
	 * recreation; an empty or null field hides its whole section.
	 */
	int                            trackInfoScrollY;
	String                         trackInfoTitle;
	String                         trackInfoAlbum;
	String                         trackInfoArtist;
	String		                   trackInfoYear;
	String                         trackInfoShoutcast;
	String                         trackInfoDescription;
	/**
	 * The item whose info is being fetched and the task fetching it. The progress dialog's cancel
	 * and onDestroy cancel the task. pendingItem is saved as "GettingTrackInfo", so a recreated
	 * activity restarts the fetch.
	 */
	AudioItem		               pendingItem;
	TrackInfoTask		           pendingTask;
	/**
	 * Compared in isNewBadHtml. It is volatile because it is read when task results arrive as well
	 * as on the main thread.
	 */
	volatile String		           lastBadHtml;
	/**
	 * True only for a fresh launch that did not come from a notification. It is consumed, and
	 * cleared, by whichever of onServiceConnected or refreshPlaylistView first sees both the
	 * playlist and the service.
	 */
	private boolean                autoPlayPending;
	private boolean                playlistExpandable;
	/**
	 * Remembers a refresh animation requested before the menu item existed, so onCreateOptionsMenu
	 * can start it once the item is created.
	 */
	private boolean                refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
	 * playlists.
	 */
	private boolean                needRefresh;
	/**
	 * Holds the visibility the next blink tick applies; the tick then flips it.
	 */
	private boolean                blinkState = false;
	private CacheServiceHandle     cacheHandle;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * and restored, and compared with the no_track string to decide whether a stopped player
	 * should blank the title.
	 */
	private String		           statusText;
	/**
	 * Track index from the "AutoPlayTrack" extra, or -1 when there is none. It takes precedence
	 * over autoPlayPending and is reset to -1 once used.
	 */
	private int                    autoPlayTrack = -1;
	private boolean                configChanging;
	private int                    rotation = -1;
	/**
	 * The refresh menu item, or null before the menu is created or when the item was removed.
	 */
	private MenuItem			   refreshItem;
	/**
	 * A single Toast reused by showToast, so a new message replaces the one showing instead of
	 * queueing behind it.
	 */
	private Toast                  toast = null;
	/**
	 * -1 until onCreate fills it from StationUtils.getStationId. It is later passed to
	 * StationUtils.getStationName for the share fallback text.
	 */
	int                            accentColor = -1;
	private int                    toolbarColor;
	/**
	 * Recomputed by applyToolbarColor, which tints the controls with textColor.
	 */
	private int                    textColor = 0xDFFFFFFF;
	private int                    dimmedColor = 0xDFFFFFFF;
	/**
	 * Remember a pending ringtone-type request (1 ringtone, 2 notification, 3 alarm) and its track
	 * while the settings screen or the permission prompt is open; -1 means none. Every ending path
	 * resets both.
	 */
	private int                    permissionRequestCode = -1;
	private int                    permissionTrackIndex = -1;
	protected RecyclerView         recyclerView;
	protected LinearLayoutManager  layoutManager;
	/**
	 * Built on the thread that constructs the activity, the main thread, so runnables posted from
	 * task callbacks can touch views and dialogs.
	 */
	private final Handler		   handler = new Handler();
	private LocalBroadcastManager broadcastManager;

	/**
	 * Connection for AudioService. On connect it adopts the service, reconciles the service's
	 * playlist with ours, and runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder baService)
		{
			// The binder carries the service through serviceRef, whose get() can return null; the
			// code below checks for that before use.
			audioService = (AudioService) ((ServiceBinder) baService).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// Blink the time while paused
			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
			{
				if (blinker != null)
					blinker.start();
			}

			if ((playlist != null) && (audioService != null))
			{
		        // An idle service (no playlist or an empty one) takes ours. A service already on a
		        // matching playlist keeps its instance, and we adopt it, so the list shows the
		        // service's current index and state.
		        Playlist curPlaylist = audioService.getPlaylist();
		        if ((curPlaylist == null) || (curPlaylist.size() == 0))
		        {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
			        audioService.setAutoPlay(false);
		        }
		        else if (playlist.matches(curPlaylist))
		        {
		        	playlist = curPlaylist;
		        	audioService.playerType = 3;
		        	audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		        	if (adapter != null)
						adapter.setPlaylist(curPlaylist);
		        }
				// Auto-play only when the service is stopped, or paused on some other playlist. A
				// track of this playlist that is playing or paused is never restarted. For
				// example, a service paused on this playlist gives canAutoPlay false, and the
				// request is simply dropped.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				// An explicit track wins over autoPlayPending. Both are cleared, even when nothing
				// plays, so refreshPlaylistView will not act on them again.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending)
				{
					if (canAutoPlay)
						playTrack(0);
                    autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag changes; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder baService)
		{
			// On connect the cache service merges "audio_cache.dat" into its records and then
			// switches to this screen's cache file; the merge runs first.
			audioCacheService = (AudioCacheService) ((ServiceBinder) baService).serviceRef.get();
			cacheBound = true;
			audioCacheService.mergeCacheFile("audio_cache.dat");
			audioCacheService.selectCache("Radio111250_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// The handle belongs to the disconnected service, so it is dropped with it.
			cacheHandle = null;
		}
	};

	// Toggles the current time text on and off
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the time text between visible and invisible. Paused state starts the
			// timer; the other states and onStop stop it and force the text visible, so it is
			// never left hidden.
			if (timeCurrentView != null)
			{
				if (blinkState)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

    /**
     * Polls the service once a second and reposts itself only while it is playing, so the chain
     * ends on its own after a pause or stop. A position of -1 shows "0:00". The post goes on
     * whichever view exists, the seek bar or the time text.
     */
    private Runnable progressUpdater = new Runnable()
    {
    	@Override
    	public void run()
        {   
            if (audioService != null)
            {
            	if (seekBar != null)
            	{
		            int posn = audioService.getCurrentPosition();
		            if (posn != -1)
		            {
		                seekBar.setProgress(posn);
		                setCurrentTimeText(TimeFormatter.format(posn));
		            }
		            else
		            {
		                seekBar.setProgress(posn);
		                setCurrentTimeText("0:00");
		            }
		            if(audioService.isPlaying())
		            {
		                seekBar.postDelayed(progressUpdater, 1000);
		            }
            	}
            	else
            	{
		            int posn = audioService.getCurrentPosition();
		            if (posn != -1)
		                setCurrentTimeText(TimeFormatter.format(posn));
		            else
		                setCurrentTimeText("0:00");
		            if (audioService.isPlaying())
		            {
		                timeCurrentView.postDelayed(progressUpdater, 1000);
		            }            		
            	}
            }
        }
    };

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Type and title reported by the analytics hooks of AndromoActivity.
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio111250_activity_title);
	}

	/**
	 * Static, so every instance of this screen shares one reachability checker.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
	private static boolean enabled = true;

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker, with the key "material", whether a parent screen can be reached
		// from here.
		return parentChecker.isReachable(this,"material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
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
	public String[] getParentClassNamesArray()
	{
		// Parent screen class names come from a resource array, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Background reconciliation of cache records against files on disk and the service's playback
	 * state. It returns a Boolean telling whether any record changed, and onPostExecute then
	 * redraws the list. It reads everything through radio, which must be assigned before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio111250 radio;
		
		@Override
		protected void onCancelled()
		{
		}
	
		@Override
		@SuppressWarnings("deprecation")
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;		
		    
		    // Without a playlist or a bound cache service there is nothing to compare, so the
		    // result is false.
		    if ((radio.playlist == null) || (radio.audioCacheService == null))
		    {
		    	if (radio.playlist != null)
		    	{
		    		AudioCacheService acs = radio.audioCacheService;
		    	}
		    	return new Boolean(changed);
		    }
		    
			// A cached file is kept only while isStorageAvailable holds (stored in wifi); allow
			// decides whether queued downloads may start.
			boolean wifi = CacheConditions.isStorageAvailable();
			boolean allow = CacheConditions.canDownload(); 

			if (radio.audioService != null)
			{
				// The service's current item is compared only when it plays this playlist;
				// otherwise every row is compared with AudioItem.empty().
				boolean matches = radio.playlist.matches(radio.audioService.getPlaylist());
				
				AudioItem currentItem = matches ? radio.audioService.getCurrentItem() : AudioItem.empty(); 
				int n = radio.playlist.size();
				for (int i = 0; (i < n) && !isCancelled(); i++)
				{
					AudioItem item = radio.playlist.getItem(i);
					if (item == null)
						continue;
					
					String url = item.uri;
					boolean isCurrent = item.isSameAs(currentItem);
					
					// A record flagged cached loses the flag when storage is unavailable or its
					// file name is empty or missing on disk. A record in DOWNLOADED that is not
					// yet flagged becomes cached when its file exists, and is reset to NONE
					// otherwise.
					if (radio.audioCacheService.contains(url))
					{
						CacheItem cacheItem = radio.audioCacheService.getItem(url);
						if (cacheItem.cached)
						{
							boolean keep = wifi && 
								(radio.audioCacheService != null) &&
								(cacheItem.fileName != null) &&
								(cacheItem.fileName.length() > 0) &&							
								(new File(radio.audioCacheService.getPath(cacheItem.fileName))).exists(); 
							if (!keep)
							{
								radio.audioCacheService.setDownloaded(url, false);
								changed = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							boolean keep = wifi && 
								(radio.audioCacheService != null) &&
								(cacheItem.fileName != null) &&
								(cacheItem.fileName.length() > 0) &&							
								(new File(radio.audioCacheService.getPath(cacheItem.fileName))).exists(); 
							if (keep)
								radio.audioCacheService.setDownloaded(url, true);
							else
								radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
							changed = true;
						}
						
						CacheItem.CacheState st = cacheItem.state;
						// Queued records start downloading only when allowed and the item is
						// downloadable and not a live stream.
						if (allow && (st == CacheItem.CacheState.QUEUED))
						{
							if (item.isDownloadable() && !item.type.isLiveStream())
								radio.audioCacheService.download(item.uri);
						}
						else if (((st == CacheItem.CacheState.PLAYING) || (st == CacheItem.CacheState.STREAMING)) && (!matches || !isCurrent))
						{
							radio.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
							changed = true;
						}
					}
					
					// The current row then mirrors the service: STREAMING or PLAYING depending on
					// isStreaming while playing, or PAUSED. A stopped service leaves the row
					// unchanged.
					if (matches && isCurrent)
					{
						if (radio.audioService.isPlaying())
						{
							boolean streaming = radio.audioService.isStreaming();
							radio.audioCacheService.setState(url, streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING); 
							changed = true;
						}
						else if (radio.audioService.isPaused())
						{
							radio.audioCacheService.setState(url, CacheItem.CacheState.PAUSED); 
							changed = true;
						}
					}
				}
			}
			else
			{
				// Without an audio service only the file checks run; no playback or download
				// states are changed.
				int n = radio.playlist.size();
				for (int i = 0; (i < n) && !isCancelled(); i++)
				{
					AudioItem item = radio.playlist.getItem(i);
					if (item == null)
						continue;
					
					String url = item.uri;
					if (radio.audioCacheService.contains(url))
					{
						CacheItem cacheItem = radio.audioCacheService.getItem(url);
						if (cacheItem.cached)
						{
							boolean keep = wifi && 
								(radio.audioCacheService != null) &&
								(cacheItem.fileName != null) &&
								(cacheItem.fileName.length() > 0) &&							
								(new File(radio.audioCacheService.getPath(cacheItem.fileName))).exists(); 
							if (!keep)
							{
								radio.audioCacheService.setDownloaded(url, false);
								changed = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							boolean keep = wifi && (radio.audioCacheService != null) &&
									(cacheItem.fileName != null) &&
									(cacheItem.fileName.length() > 0) &&							
									(new File(radio.audioCacheService.getPath(cacheItem.fileName))).exists(); 
							if (keep)
								radio.audioCacheService.setDownloaded(url, true);
							else
								radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
							changed = true;
						}
					}
				}
			}
			return new Boolean(changed);
		}
	
		@Override
		protected void onPostExecute(Object result)
		{
			// A cancelled task, or one that changed nothing, leaves the list alone.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed)
			{
				if (radio.recyclerView != null)
				{
			    	RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
			    	if (adapter != null)
			    		adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Builds the share text for one item: the title, then album, artist and year in that order
	 * inside parentheses, joined by ", " with empty parts skipped, then the uri when it is
	 * shareable. For title "Song", artist "Band", year "1999" and no album, the text is "Song
	 * (Band, 1999)". An empty result returns "" so callers can fall back to the station name.
	 */
	private String describeTrack(AudioItem item)
	{
		String s = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				
				s = title;
				if (hasAlbum || hasArtist || hasYear)
				{
					s = title + " (";
					
					if (hasAlbum)
					{
						s += album;
							
						if (hasArtist)
							s += ", " + artist;
	
						if (hasYear)
							s += ", " + year;
					}
					else if (hasArtist)
					{
						s += artist;
	
						if (hasYear)
							s += ", " + year;
					}
					else if (hasYear)
						s += year;
	
					s += ")";
				}
					
				String url = item.uri;
				// The uri is appended only after a title; a shareable uri is also only checked
				// here.
				if (item.hasShareableUri())
				{
					if (s.length() > 0)
						s += " ";
					s += url;
				}
			}
			else
			{
				// Without a title the bare uri is used, whether or not it is shareable.
				String url = item.uri;
				if ((url != null) && (url.length() > 0))
					s = item.uri;
			}
		}		
		
		return (s.length() > 0) ? getString(R.string.listening_to, s) : "";
	}
	
	/**
	 * Finds the time view on first use; when the layout has none, the call does nothing.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(timeText);
		}
	}
	
	/**
	 * Uses matches rather than identity, so the service's own copy of an equivalent playlist
	 * counts as this playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && 
			   (playlist != null) && 
			   playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * Preferences store holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity's own
	 * getPreferences store.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.fenvanix.wisconsinusa.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * The stored preference wins, then the playlist's mode, then the service's, then SEQUENTIAL.
	 * valueOf throws IllegalArgumentException if a stored name matches no enum constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		if (storedMode != null)
			mode = Playlist.ShuffleMode.valueOf(storedMode);
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	/**
	 * The playlist reaches the manager service through its static setter, not the intent, so it is
	 * handed over before the service is started. The manager writes it to
	 * "Radio111250_playlist.json".
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111250.PlaylistManager.action.SAVE", null, this, Radio111250_PlaylistManager.class);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111250_playlist.json");
		Radio111250_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Stores the first fully visible row (0 when none is) as "listIndex", plus the playlist's
	 * playback state and current index, in the activity's preferences. refreshPlaylistView scrolls
	 * back to listIndex. commit writes synchronously, so the values are on disk before the
	 * activity can be killed after onPause.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION)
				pos = 0;
		
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null)
			{
				SharedPreferences.Editor e = pref.edit();
				if (e != null)
				{
					e.putInt("listIndex", pos);
					if (playlist != null)
					{
						e.putString("playerState", playlist.playbackState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}
	
	/**
	 * Asks the manager to load the saved JSON playlist, passing maxAge in milliseconds. The answer
	 * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylistIfStale(long maxAge)
	{
		Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111250.PlaylistManager.action.LOAD", null, this, Radio111250_PlaylistManager.class);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111250_playlist.json");
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * With no menu item yet, refreshSpinning stays true so onCreateOptionsMenu can start the
	 * animation later; with the item present it expands at once and the flag is cleared.
	 */
	private void startRefreshAnimation()
	{
		refreshSpinning = true;
		if (refreshItem != null)
		{
			refreshSpinning = false;
			MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		refreshSpinning = false;
	}
	
	/**
	 * Builds a fresh playlist shell with the current shuffle mode and repeat OFF, hands it to the
	 * manager's static slot, and asks the manager to fill it from the four resource arrays and
	 * save it to the JSON file. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * broadcast stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111250.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio111250_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio111250/radio_playlist_482859_504518_111250";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Playlist newPlaylist = expander.build();
		Radio111250_PlaylistManager.setLoadedPlaylist(newPlaylist);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111250_track_files);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111250_track_titles);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111250_track_descriptions);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111250_track_types);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111250_playlist.json");
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	private boolean isNewBadHtml(String html)
	{
		// Null gives false; any other string counts as new unless it equals lastBadHtml.
		return (html != null) && !html.equals(lastBadHtml);
	}
	
    /**
     * Called from a task's result callback, so the work is posted to the handler and the dialogs
     * and fields are changed on the main thread. It closes the progress dialog, builds the title
     * and listener-stats text, and opens the track info dialog.
     */
    @SuppressWarnings("deprecation")
	void showTrackInfo(final AudioItem item, final ListenerStats stats)
    {
    	pendingTask = null;
    	pendingItem = null;

    	if (handler != null)
    	{
	    	handler.post( new Runnable()
	    	{
				@Override
				public void run()
				{
					removeDialog(3);
					
					final String lineSeparator = System.getProperty("line.separator");
					// Stats that are null or are the ListenerStats.empty() object (compared by
					// reference) give just the item title and no stats section.
					if ((stats != null) && (stats != ListenerStats.empty()))
					{						
				        // A stream song title goes under the station title, separated by a blank
				        // line. For "Station" and "Tune" the result is "Station", two line
				        // separators, then "Tune".
				        if (stats.getSongTitle().length() > 0)
				        	trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
				        else
				        	trackInfoTitle = item.title;
				        
				        StringBuilder sb = new StringBuilder();
				        sb.append(getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
				        sb.append(lineSeparator);
				        sb.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners));
				        sb.append(lineSeparator);
				        sb.append(getString(R.string.metadata_peak_listeners, stats.peakListeners));
				        sb.append(lineSeparator);
				        sb.append(getString(R.string.metadata_max_listeners, stats.maxListeners));
				        sb.append(lineSeparator);
				        sb.append(getString(R.string.metadata_bitrate, stats.bitrate));
				        trackInfoShoutcast = sb.toString();
					}
					else
					{
				        trackInfoTitle = item.title;
				        trackInfoShoutcast = "";					
					}
	    			// Stream stats carry no artist, album or year, so those sections are hidden.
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
	 * Dialogs managed by showDialog are created once per id and then prepared on each show. Id 2
	 * is the track info alert; both OK and cancel clear showingTrackInfo so recreation will not
	 * bring it back. Id 3 is an indeterminate progress dialog whose cancel aborts the pending
	 * fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    switch(id) 
	    {
	    	case 2:
	    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
	    			}).setOnCancelListener(new DialogInterface.OnCancelListener() 
	    			{
						@Override
				    	public void onCancel(DialogInterface dialog) 
						{
							showingTrackInfo = false;
				    	}
	    			})
	    			.create();
	    		
	    	case 3:
	    	{
	    		ProgressDialog dlg = new ProgressDialog(this);
	    		dlg.setMessage(getString(R.string.getting_track_info));
	    		dlg.setIndeterminate(true);
	    		dlg.setOnCancelListener( new DialogInterface.OnCancelListener()
	    		{
	    			@Override
	    			public void onCancel(DialogInterface dialog)
	    			{
	    				// removeDialog discards the cached dialog, so the next showDialog(3)
	    				// builds a new one and onPrepareDialog starts a new fetch.
	    				if (pendingTask != null)
	    				{
    						pendingTask.cancel(true);
    						pendingTask = null;
    						pendingItem = null;
	    			    	removeDialog(3);
	    				}
	    			}
	    		});
	    		
	    		return dlg;
	    	}
	    }
	    
	    return super.onCreateDialog(id);
    }
    
	/**
	 * Runs on every showDialog, including the one that restores dialogs after recreation. For id 2
	 * it copies the trackInfo fields into the inflated view. For id 3 it starts the fetch for
	 * pendingItem: a metadata task for live streams, AssetInfoTask for bundled assets,
	 * StreamInfoTask for everything else.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
	    super.onPrepareDialog(id, dialog);
	    
	    if (id == 2)
	    {
	    	// Skips filling when the dialog is not meant to be showing or the view was never
	    	// inflated.
	    	if (!showingTrackInfo || (trackInfoView == null))
	    		return;
	    	
			final TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
	    	if (titleView != null)
	    		titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
	    			
    	    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    	    View artistLine = trackInfoView.findViewById(R.id.artist_line);
    	    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
    	    // Each section (artist, album, year, stats, description) has a heading, a separator
    	    // line and a text view. All three become visible when the value is non-empty and GONE
    	    // otherwise, so no empty heading is left behind.
    	    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
    	    {
    	    	if (artistHeading != null)
    	    		artistHeading.setVisibility(View.VISIBLE);
    	    	if (artistLine != null)
    	    		artistLine.setVisibility(View.VISIBLE);
    	    	if (artistView != null)
    	    	{
    	    		artistView.setText(trackInfoArtist);
    	    		artistView.setVisibility(View.VISIBLE);
    	    	}
    		}
    	    else
    	    {
    	    	if (artistHeading != null)
    	    		artistHeading.setVisibility(View.GONE);
    	    	if (artistLine != null)
    	    		artistLine.setVisibility(View.GONE);
    	    	if (artistView != null)
    	    		artistView.setVisibility(View.GONE);
    	    }
	    				    				
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    	    View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
    	    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
   	    	{
   	    		if (albumHeading != null)
   	    			albumHeading.setVisibility(View.VISIBLE);
   	    		if (albumLine != null)
   		    		albumLine.setVisibility(View.VISIBLE);
    	    	if (albumView != null)
    	    	{
    	    		albumView.setText(trackInfoAlbum);
    	    		albumView.setVisibility(View.VISIBLE);
    	    	}
    		}
    	    else
    	    {
   	    		if (albumHeading != null)
   	    			albumHeading.setVisibility(View.GONE);
   	    		if (albumLine != null)
   		    		albumLine.setVisibility(View.GONE);
    	    	if (albumView != null)
    	    		albumView.setVisibility(View.GONE);
    	    }
    	    
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    	    View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
    	    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
   	    	{
   	    		if (yearHeading != null)
   	    			yearHeading.setVisibility(View.VISIBLE);
   	    		if (yearLine != null)
   	    			yearLine.setVisibility(View.VISIBLE);
    	    	if (yearView != null)
    	    	{
    	    		yearView.setText(trackInfoYear);
    	    		yearView.setVisibility(View.VISIBLE);
    	    	}
    		}
    	    else
    	    {
   	    		if (yearHeading != null)
   	    			yearHeading.setVisibility(View.GONE);
   	    		if (yearLine != null)
   	    			yearLine.setVisibility(View.GONE);
    	    	if (yearView != null)
    	    		yearView.setVisibility(View.GONE);
    	    }
    	    
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    	    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    	    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
   	    	{
   	    		if (shoutcastHeading != null)
   	    			shoutcastHeading.setVisibility(View.VISIBLE);
   	    		if (shoutcastLine != null)
   	    			shoutcastLine.setVisibility(View.VISIBLE);
    	    	if (shoutcastView != null)
    	    	{
    	    		shoutcastView.setText(trackInfoShoutcast);
    	    		shoutcastView.setVisibility(View.VISIBLE);
    	    	}
    		}
    	    else
    	    {
   	    		if (shoutcastHeading != null)
   	    			shoutcastHeading.setVisibility(View.GONE);
   	    		if (shoutcastLine != null)
   	    			shoutcastLine.setVisibility(View.GONE);
    	    	if (shoutcastView != null)
    	    		shoutcastView.setVisibility(View.GONE);
    	    }
    	    
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    	    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
    	    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
   	    	{
   	    		if (descriptionHeading != null)
   	    			descriptionHeading.setVisibility(View.VISIBLE);
   	    		if (descriptionLine != null)
   	    			descriptionLine.setVisibility(View.VISIBLE);
    	    	if (descriptionView != null)
    	    	{
    	    		descriptionView.setText(trackInfoDescription);
    	    		descriptionView.setVisibility(View.VISIBLE);

    	    		final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
    	    		if (scrollView != null)
    	    		{
	    	    		// Posted so the scroll runs after layout, once the description has its
	    	    		// height. trackInfoScrollY is 0 for a new dialog or the value saved before
	    	    		// recreation.
	    	    		scrollView.post(new Runnable() 
	  	    	    	{ 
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
   	    		if (descriptionHeading != null)
   	    			descriptionHeading.setVisibility(View.GONE);
   	    		if (descriptionLine != null)
   	    			descriptionLine.setVisibility(View.GONE);
    	    	if (descriptionView != null)
    	    		descriptionView.setVisibility(View.GONE);
    	    }
	    }
	    else if (id == 3)
	    {
	    	// Captured as final so the callbacks below see this item even after pendingItem is
	    	// cleared.
	    	final AudioItem item = pendingItem;
	    	if (item != null)
	    	{
	    		if (item.type.isLiveStream())
	    		{
	    			// Live streams fetch listener stats only when isNewBadHtml accepts the uri;
	    			// otherwise the dialog opens at once with empty stats.
	    			if (isNewBadHtml(item.uri))
	    			{
	    				pendingItem = item;
	    				MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.DownloadListener()
	    				{
	    					@Override
	    					public void onResult(ListenerStats stats)
	    					{
	    						showTrackInfo(item, stats);
	    					}
	    				});
	    				pendingTask = task;
	    				task.execute(item.uri);
	    				return;
	    			}
	    			showTrackInfo(item, ListenerStats.empty());
	    			return;
	    		}

	    		pendingItem = item;
			    // Called when the file or stream info task finishes, so it posts to the handler. A
			    // null result still opens the dialog, with the no-title text and the item's
			    // description.
			    TrackInfoCallback infoListener = new TrackInfoCallback()
				{	
					@Override
					public void onTrackInfo(final TrackInfo info)
					{
						pendingTask = null;
						pendingItem = null;

						if (handler != null)
				    		handler.post(new Runnable()
				    		{
								@Override
								public void run()
								{
									removeDialog(3);
									if (info != null)
									{
										trackInfoTitle = info.getTitle();
										trackInfoAlbum = info.getAlbum();
										trackInfoArtist = info.getArtist();
										trackInfoYear = info.getYear();
										trackInfoDescription = item.description;
										trackInfoShoutcast = "";
										
					    				trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
										return;
									}

									trackInfoTitle = getString(R.string.track_has_no_title);
									trackInfoAlbum = "";
									trackInfoArtist = "";
									trackInfoYear = "";
									trackInfoDescription = item.description;
									trackInfoShoutcast = "";

				    				trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
					}
				};
				
	    		// Assets are opened on the main thread and the file descriptor is passed to the
	    		// task. An IOException, such as an asset not found at that path, falls through to
	    		// a dialog with only the title and description.
	    		if (item.isAsset())
	    		{
	    			AssetInfoTask task = new AssetInfoTask(infoListener);
					pendingTask = task;
					try
					{
						String uri = item.uri;
						// Assets live under the playlist folder when it has one. For example,
						// folder "music" and url "a.mp3" open "music/a.mp3". playlist can still be
						// null when the dialog is restored before the playlist has loaded.
						String path = (playlist != null) ? playlist.folder : null;
						if ((path != null) && !"".equals(path))
							uri = path + "/" + uri;
				    	task.execute(getAssets().openFd(uri));
				    	return;
                    }
                    catch (IOException e1)
                    {
                        e1.printStackTrace();
                    }
                    
    				pendingTask = null;
    				pendingItem = null;

    				if (handler != null)
			    		handler.post(new Runnable()
			    		{
							@Override
							public void run()
							{
								removeDialog(3);

								trackInfoTitle = item.title;
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
								trackInfoShoutcast = "";
								trackInfoDescription = 	item.description;

			    				trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
    				return;
	    		}	    		

	    		// Any other item is read from its uri by StreamInfoTask.
	    		StreamInfoTask task = new StreamInfoTask(infoListener);
				pendingTask = task;
				task.execute(item.uri);
	    	}
	    	else if (handler != null)
			{
	    		// Dialog 3 shown without a pending item, as when it is restored after the fetch
	    		// already finished, is removed on the next turn of the message loop.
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
	
	/**
	 * Positive and negative buttons share one listener, which tells them apart by the which
	 * argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(Radio111250.this);
		alert.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener);
		alert.create().show();
	}
	
	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists from API 23; below that, writing system settings needs
		// no runtime grant.
		return (Build.VERSION.SDK_INT < 23) || Settings.System.canWrite(this);  
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
		// On return the grant is checked again; if granted, the remembered request goes on to the
		// storage permission step, otherwise the request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((permissionRequestCode != -1) && (permissionTrackIndex != -1))
					saveSoundWithPermission(permissionRequestCode, permissionTrackIndex);
			}
			else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    /**
     * First step for ringtone-type actions on API 23 and up. It remembers the request, explains
     * why, and on OK opens the system write-settings screen for this package with request code 50;
     * cancel or any other button drops the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), 
		             new DialogInterface.OnClickListener()
		             {	
		            	 @Override
		            	 public void onClick(DialogInterface dialog, int which) {
		            		 switch (which)
		            		 {
			            		 case DialogInterface.BUTTON_POSITIVE:
			            		 {
			            			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);  
		            			    intent.setData(Uri.parse("package:com.fenvanix.wisconsinusa"));  
		            			    startActivityForResult(intent, 50);
			            			break;
			            		 }
			            		 case DialogInterface.BUTTON_NEGATIVE:
			            			 permissionRequestCode = -1;
			            			 permissionTrackIndex = -1;
			            			 break;
			            		 default:
			            			 permissionRequestCode = -1;
			            			 permissionTrackIndex = -1;
			            			 break;
		            		 }
		                 }
		             },
		             new DialogInterface.OnCancelListener()
		             {		 
						@Override
						public void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
						}
		             }
		 );
    }
	
	/**
	 * Second step: the storage permission. When it is missing, a rationale dialog or a direct
	 * prompt follows, and onRequestPermissionsResult finishes the job. When it is granted, codes
	 * 1, 2 and 3 map to ringtone, notification and alarm at once. The request code doubles as the
	 * permission request code, so the result callback can tell the sound types apart.
	 */
	private void saveSoundWithPermission(int requestCode, int trackIndex)
	{
	    permissionRequestCode = requestCode;
	    permissionTrackIndex = trackIndex;
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
	    {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
	        {
	            showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                         @Override
                         public void onClick(DialogInterface dialog, int which)
                         {
                             switch (which)
                             {
                             case DialogInterface.BUTTON_POSITIVE:
                                 // Uses the field rather than the parameter; both hold the same
                                 // value here, since it was set above.
                                 ActivityCompat.requestPermissions(Radio111250.this,
                                                 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                 break;
                             case DialogInterface.BUTTON_NEGATIVE:
                                 permissionRequestCode = -1;
                                 permissionTrackIndex = -1;
                                 break;
                             default:
                                 permissionRequestCode = -1;
                                 permissionTrackIndex = -1;
                                 break;
                             }
                         }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                         @Override
                         public void onCancel(DialogInterface dialog)
                         {
                             permissionRequestCode = -1;
                             permissionTrackIndex = -1;
                         }
                    }
	            );
	        }
	        else
	        {
	            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
	        }
	    }
	    else
	    {
	        switch (requestCode)
	        {
	        case 1:
	            setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
	            break;
	        case 2:
	            setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
	            break;
	        case 3:
	            setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
	            break;
	        }
	        permissionRequestCode = -1;
	        permissionTrackIndex = -1;
	    }
	}
	
	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int type)
	{
		int resId = 0;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE : resId = R.string.ringtone; break;		
			case RingtoneManager.TYPE_NOTIFICATION : resId = R.string.notification_sound; break;		
			case RingtoneManager.TYPE_ALARM : resId = R.string.alarm_sound; break;		
			default : throw new IllegalArgumentException("Invalid type: " + type);
		}
			
		return getString(resId);
	}
	
	/**
	 * A null TelephonyManager counts as a phone, so only a device that reports PHONE_TYPE_NONE is
	 * refused a ringtone.
	 */
	private boolean hasPhoneService()
	{
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	
	/**
	 * Checks in this order, showing a toast and returning at the first failure: external storage
	 * mounted, playlist present, index valid, item not a live stream, phone present for ringtones.
	 * The copy itself runs in SetRingtoneService, which receives the item, the playlist folder and
	 * the sound type.
	 */
	private void setTrackAsSound(int trackIndex, int type)
	{		
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem item = null;
		if (playlist != null)
		{
			if (playlist.isValidIndex(trackIndex))
				item = playlist.getItem(trackIndex);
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
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
				return;
			}
			if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
		else
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}

	/**
	 * The index is set on the playlist, but the item is read from the adapter, so it must be a row
	 * position. The service gets this playlist and a play intent with the index. If it is not
	 * bound yet, the same intent is used to bind, and onServiceConnected then refreshes the UI.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", trackIndex);

			startService(intent);
			// Clearing the cached view makes refreshPlaybackUi fetch the view again and rewrite
			// the title with the new now-playing text.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
		 		bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}
	
    private void setTrackTitle(String titleOrStatus)
    {
		// statusText is recorded even when no title view exists, so it can be saved and restored.
		statusText = titleOrStatus;
    	if (trackTitleView == null)
    	{
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	
    	if (trackTitleView != null)
    		trackTitleView.setText(titleOrStatus);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
    }
	
    /**
     * Every broadcast is ignored unless the service is bound and playing this playlist, so
     * playback of another playlist never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
			
			if (STATE_CHANGED.equals(action))
			{
				String strState = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
				intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);
				// valueOf throws on an unknown or null state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
				switch (state)
				{
				    // Preparing shows the new now-playing text and the pause button, stops any
				    // blink, and resets the time to "0:00" before playback starts.
				    case Preparing:
					{
						if (audioService != null)
			    			setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if ((blinker != null) && (timeCurrentView != null))
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}					
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
				    case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinker != null) && (timeCurrentView != null))
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already shows no_track; the
						// NOW_PLAYING_CHANGED branch relies on this to keep it blank.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
			    			setTrackTitle("");
						break;
					}
				    case Playing:
					{
						// refreshPlaybackUi restarts the once-a-second progress updater, which
						// ended itself on the last pause or stop.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if ((blinker != null) && (timeCurrentView != null))
						{
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}					
						break;
					}
				    case Paused:
					{
						// progressUpdater stops on its own once isPlaying is false, so pausing
						// only needs the button swap and the blink.
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					}
				    default:
				    	break;
				}

				// Rows draw their own playback indicators, so every state change redraws the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if (adapter != null)
            		adapter.notifyDataSetChanged();
			}
			else if (POSITION_CHANGED.equals(action))
			{
				if (seekBar != null)
				{
					// A missing extra is treated as position 0.
					int pos = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else
				{
					int pos = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if (NOW_PLAYING_CHANGED.equals(action))
			{
				String text = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
				
				// Empty text shows no_track. While the service is stopped and the title was
				// already blanked, incoming text is replaced with "", so a stopped player keeps an
				// empty title. For example, after a stop set statusText to "", a later "Song"
				// still shows "".
				if ((text == null) || (text.length() == 0))
				{
					text = Radio111250.this.getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(Radio111250.this.getString(R.string.no_track)))
						text = "";
				}
				
    			setTrackTitle(text);
			}
			else if (TRACK_CHANGED.equals(action))
			{
			}
			else if (ERROR.equals(action))
			{
				// The service's error message replaces the title; a broadcast without a message
				// leaves the title as it is.
				String msg = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");
				if (msg != null)
	    			setTrackTitle(msg);
			}
		}
    }
    
    /**
     * Creates the adapter with the radio row layout the first time and only swaps its playlist
     * afterwards. It then scrolls to the saved listIndex, and runs a pending auto-play under the
     * same rules as onServiceConnected, for when the playlist arrives after the service.
     */
    private void refreshPlaylistView()
	{
    	if (recyclerView == null)
    	{
    		return;
    	}
    	
    	if (recyclerView.getAdapter() == null)
    	{
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio111250);
			recyclerView.setAdapter(adapter);
    	}
    	else
    	{
    		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    		if (adapter != null)
    			adapter.setPlaylist(playlist);
    	}
		
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null)
		{
			int pos = pref.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(pos);
		}
		
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0) 
			{
				boolean matches = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean matches = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches))
					playTrack(0);

				autoPlayPending = false;
			}
		}
    }

    /**
     * Hands newTarget to the service without disturbing its current playback. If the service holds
     * another instance that does not match, it returns and the service keeps its playlist. If the
     * instance matches, the service's current item is looked up in newTarget. Either way newTarget
     * takes the service's playback state before it is installed.
     */
    private void syncServicePlaylist(Playlist newTarget)
    {
		if ((audioService != null) && (newTarget != null))
		{
    		Playlist curPlaylist = audioService.getPlaylist();
    		if (curPlaylist != null)
    		{    			
    			Playlist.ensureInitialized();

    			if (!curPlaylist.equals(playlist))
    			{
    				if (!curPlaylist.matches(newTarget))
    					return;

          			// The service plays an item of the new playlist; select that item in it
        			int trackNo = curPlaylist.getCurrentIndex();
        			if ((trackNo == -1) || !AudioItem.areSame(curPlaylist.getItem(trackNo), audioService.getCurrentItem()))
        			{
        				AudioItem currentItem = audioService.getCurrentItem();
        				if (currentItem != null)
        				{
        					trackNo = newTarget.indexOf(currentItem);
        					if (trackNo == -1)
        						trackNo = newTarget.indexOfUri(currentItem.uri);
        				}
        				else
        					trackNo = -1;
        			}
        			if (newTarget.isValidIndex(trackNo))
        				newTarget.setCurrentIndex(trackNo);
    			}
    			newTarget.playbackState = audioService.getPlaybackState();
    		}    		
    		
			audioService.setPlaylist(newTarget);
    		audioService.playerType = 3;
		}
    }
	
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Computed before the playlist is replaced: true when the service is bound and either
			// has no playlist or one matching the outgoing list. In that case it is handed the new
			// one below.
			boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			if ("com.fenvanix.wisconsinusa.Radio111250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				Playlist newPlaylist = Radio111250_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					// A loaded playlist always gets repeat OFF and the shuffle mode from
					// getPlaylistMode, whatever the file held.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					// Saving right after the load writes those modes back to the JSON file.
					savePlaylist();
					
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					// Blink the time while paused
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.fenvanix.wisconsinusa.Radio111250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist (or one too old) is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.fenvanix.wisconsinusa.Radio111250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				Playlist newPlaylist = Radio111250_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// No save here: expansion was started with SAVE_AFTER_EXPANDING, so the
					// manager writes the file itself.
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when no playlist came back.
				stopRefreshAnimation();
			}
			else if ("com.fenvanix.wisconsinusa.Radio111250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// No action needed
			}
			else if ("com.fenvanix.wisconsinusa.Radio111250.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String strStatus = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");
				if (strStatus != null)
				{
					// valueOf throws on an unknown status name. Only an expansion failure needs a
					// UI change: stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						
						case ERROR_LOADING:
							// No action needed
							break;
							
						case ERROR_SAVING:
							// No action needed
							break;

						default:
							break;
					}
				}
			}
		}
    }
    
    private void updatePlayPauseButtons(boolean playing)
    {
    	// The pause button is shown only while playing and while the service plays this playlist;
    	// play and pause are never visible together.
    	boolean show = playing && isPlayingThisPlaylist();
    	
    	if (playButton == null)
    		playButton = (ImageButton)findViewById(R.id.play);
    	if (playButton != null)
    		playButton.setVisibility(show ? View.GONE : View.VISIBLE);
    	
    	if (pauseButton == null)
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	if (pauseButton != null)
    		pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Binds rather than starts: the START action and player type travel on the bind intent, and
     * BIND_AUTO_CREATE creates the service if needed. The flags prevent a second bind while one is
     * pending or held.
     */
    private void startService()
    {
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
	  		Intent intent = new Intent("com.fenvanix.wisconsinusa.audio.action.START", null, this, AudioService.class);
	   		intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    	broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio111250_activity_title);

        // The radio control bar is inflated into the stub; it is hidden if inflation returns
        // nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
        	stub.setLayoutResource(R.layout.radio_controls);
        	stub.setInflatedId(View.NO_ID);
        	if (stub.inflate() == null)
        		stub.setVisibility(View.GONE);
        }

        if (playButton == null)
        	playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        	playButton.setOnClickListener(this);
        if (pauseButton == null)
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        	pauseButton.setOnClickListener(this);
        if (stopButton == null)
        	stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
        	stopButton.setOnClickListener(this);
        
   		// findViewById is not null-checked here, so the layout set by setContentView must contain
   		// R.id.recycler.
   		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = StationUtils.getStationId(this);

		// True when a track info fetch was in progress when state was saved; together with
		// showingTrackInfo it makes the playlist load below use a max age of 0.
		boolean statusBadHtml = false;
    	if (savedInstanceState != null)
    	{
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		lastBadHtml = savedInstanceState.getString("LastBad7Html");
    		pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
    		if (pendingItem != null)
    			statusBadHtml = true;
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
    		refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
    	
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// The auto-play extra is honoured only on a fresh creation, so rotating the screen
			// never restarts a track.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = ((savedInstanceState == null) && !fromNotification);
		
		// When the manager is idle, an expandable playlist shows the refresh item and loads the
		// saved JSON if it is younger than a day (86400000 ms). A fixed playlist is built straight
		// from the resource arrays and shown, with no service round trip.
		if (!Radio111250_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio111250_track_types, R.array.Radio111250_track_files);
		    if (playlistExpandable)
			{
		    	needRefresh = true;
		    	long maxAge = !showingTrackInfo && !statusBadHtml ? 86400000L : 0L;
				loadPlaylistIfStale(maxAge);
			}
		    else
		    {
		    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		    	expander.path = "Radio111250/radio_playlist_482859_504518_111250";
		    	expander = expander.withResources(this, R.array.Radio111250_track_files, R.array.Radio111250_track_titles, R.array.Radio111250_track_descriptions, R.array.Radio111250_track_types);
		    	expander.source = Playlist.PlaylistSource.AUTOMATIC;
		    	expander.shuffleMode = getPlaylistMode();
		    	expander.repeatMode = Playlist.RepeatMode.OFF;
		    	expander.ownerClassName = getClass().getName();
		    	playlist = expander.build();
		        refreshPlaylistView();
		    }
		}
		else
		{
			// The manager is busy, and its broadcast will deliver the playlist. The flags are
			// recomputed only on a fresh creation, because restored ones came from the saved
			// state, and the spinner reappears during an expansion.
			if (savedInstanceState == null)
			{
			    playlistExpandable = Playlist.isExpandable(this, R.array.Radio111250_track_types, R.array.Radio111250_track_files);
				needRefresh = playlistExpandable;
			}
			
			if (Radio111250_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		
    	// Volume keys adjust music volume on this screen.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

		Display screenDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (screenDisplay != null)
			rotation = screenDisplay.getRotation();

        // 0xFFFFFFFF makes applyToolbarColor take the color from the toolbar theme.
        applyToolbarColor(0xFFFFFFFF);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
      super.onDelayedAdLoad();
      LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdHelper.loadAd(this, contentAdLayout);
    }
    
    /**
     * 0xFFFFFFFF means: use the toolbar theme's primary color, keeping the current value if the
     * theme attribute is missing; any other value is used as given. dimmedColor takes the theme's
     * accent color, with textColor as the fallback. The play, pause and stop icons and both text
     * views are tinted with textColor.
     */
    private void applyToolbarColor(int toolbarTextColor)
    {
        if (toolbarTextColor == 0xFFFFFFFF)
        {
        	int themeResId = ThemeUtils.resolveThemeAttr(Radio111250.this, R.attr.toolbar_theme);
        	if (themeResId != 0)
        		textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(Radio111250.this, themeResId));
        }
        else
        	textColor = toolbarTextColor;
        
        dimmedColor = textColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(Radio111250.this, R.attr.toolbar_theme);
	    if (toolbarTheme != 0)
	    	dimmedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(Radio111250.this, toolbarTheme), textColor); // Dimmed version of text color

	    ImageView playImage = (ImageView)findViewById(R.id.play);
	    if (playImage != null)
	    	playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

	    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
	    if (pauseImage != null)
	    	pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

	    TextView titleText = (TextView)findViewById(R.id.track_title);
	    if (titleText != null)
	    	titleText.setTextColor(textColor);

	    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
	    if (timeCurrent != null)
	    	timeCurrent.setTextColor(textColor);

	    ImageView stopImage = (ImageView)findViewById(R.id.stop);
	    if (stopImage != null)
	    	stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor)
    {   	
    	// A background of 0xFFFFFFFF leaves the control bar unpainted; text colors are updated in
    	// both cases.
    	if (backgroundColor != 0xFFFFFFFF)
    	{
    		toolbarColor = backgroundColor;
    		LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
    		if (controlsLayout != null)
    			controlsLayout.setBackgroundColor(toolbarColor);
    	}
    	
    	applyToolbarColor(bodyTextColor);
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
    
    /**
     * Rebinds the service and registers the three local receivers; onStop undoes each. The null
     * checks prevent double registration. The final refresh covers a service that was bound before
     * this start.
     */
    @Override
	protected void onStart()
	{
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);		
		
		startService();

		if (stateReceiver == null)
		{
			IntentFilter filter = new IntentFilter(STATE_CHANGED);
			filter.addAction(NOW_PLAYING_CHANGED);
			filter.addAction(POSITION_CHANGED);
			filter.addAction(TRACK_CHANGED);
			filter.addAction(ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			stateReceiver = new AudioServiceReceiver();
			if (stateReceiver != null)
				broadcastManager.registerReceiver(stateReceiver, filter);
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.Radio111250.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111250.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111250.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		
		refreshPlaybackUi();
	}
    
    /**
     * Works only while the service plays this playlist. The title is rewritten only when the
     * cached title view was cleared, after playTrack or onStop. The progress updater starts only
     * while playing.
     */
    private void refreshPlaybackUi()
    {
		if ((audioService != null) && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
	    			setTrackTitle(audioService.getNowPlayingText());
				}
				int posn = audioService.getCurrentPosition();		
    			setCurrentTimeText(posn != -1 ? TimeFormatter.format(posn) : "0:00");
				if (audioService.isPlaying() && (timeCurrentView != null))
					timeCurrentView.postDelayed(progressUpdater, 1000);
			}
			else
			{
    			setCurrentTimeText("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
    }
	
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels cache work, unbinds, unregisters the receivers, and drops cached views, which the
     * next start looks up again. The blink stops with the time left visible.
     */
    @Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Radio111250_PlaylistManager.isSavingOrExpanding(this))
		{
        	savePlaylist();
		}
        if (cacheTask != null)
		{
        	cacheTask.cancel(true);
        	cacheTask = null;
		}
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (stateReceiver != null)
		{
			broadcastManager.unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		if ((blinker != null) && (timeCurrentView != null))
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
    @Override
    protected void onDestroy()
    {
    	// The fetch is cancelled so its callback cannot post dialogs for a destroyed activity.
    	if (pendingTask != null)
    	{
			pendingTask.cancel(true);
			pendingTask = null;
    	}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving on every pause keeps the scroll position and current track for the next
		// refreshPlaylistView.
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Codes 1 to 3 come from saveSoundWithPermission and map to ringtone, notification and alarm
	 * for the remembered track. Any other code goes to the superclass. The pending request is
	 * cleared whether or not the permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists react. An EXPANDED status is expanded again, and a SAVED one
		// is reloaded if older than a day; other statuses do nothing.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Radio111250_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylistIfStale(86400000L);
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
		// Marks a configuration change in progress; onPause resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is saved and onCreate reads 0.
		if (showingTrackInfo && (trackInfoView != null))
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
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

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;

		playTrack(position);
		       
		getEventName();
		getActivityTitleForAnalytics();
	}    
    
	/**
	 * Each entry's item id is the row position and its group id is the action, so
	 * onContextItemSelected recovers both from the MenuItem. Groups used here: 6 track info, 1
	 * ringtone, 2 notification, 3 alarm, 4 share.
	 */
	@Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist == null) || !playlist.isValidIndex(position))
			return;
		
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
	    	menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
	    	menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (ringtoneAllowed && hasPhoneService())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

		if (notificationAllowed)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

		if (shareAllowed)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}
    
	@Override
    public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
        
        // An id of -1 belongs to no row, so the superclass handles it.
        if (position == -1)
        	return super.onContextItemSelected(item);

        Intent intent = null;
        
		switch (item.getGroupId())
		{
			case 6:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// Setting pendingItem before showDialog(3) is what makes onPrepareDialog
						// start the fetch.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 1:
			{
				if (ringtoneAllowed)
				{
					// Writing system settings is checked first; the storage permission step
					// follows in saveSoundWithPermission.
					if (canWriteSettings())
						saveSoundWithPermission(1, position);
					else
						requestWriteSettingsPermission(1, position);
				}
				break;
			}
			case 2:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
						saveSoundWithPermission(2, position);
					else
						requestWriteSettingsPermission(2, position);
				}
				break;
			}
			case 3:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
						saveSoundWithPermission(3, position);
					else
						requestWriteSettingsPermission(3, position);
				}
				break;
			}
			case 4: 
			{
				if (shareAllowed)
				{
					String title;
					if (playlist != null)
					{
    			        AudioItem audioItem = playlist.getItem(position);
    			        if (audioItem != null)
    			        {
							// An item that describes to nothing is shared as the station name.
							title = describeTrack(audioItem);
							if (title.length() == 0)
						        title = getString(R.string.listening_to, StationUtils.getStationName(this, accentColor));
					        intent = new Intent(Intent.ACTION_SEND);
					        intent.setType("text/plain");
					        intent.putExtra(Intent.EXTRA_TEXT, title);
    			        }
    			        else
    			        	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
				break;
			}
			case 11:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Both PendingIntents get their own RequestCodes.next() value, so they do
						// not replace each other or earlier ones. The play intent names the track,
						// player type, playlist id, manager prefix and title, and carries a nested
						// PendingIntent that reloads the JSON playlist. The cache service fires it
						// once the download allows playback.
						int requestCode = RequestCodes.next();
	    	    
					    Playlist pList = playlist;
					    String title = audioItem.title;

					    Intent playIntent = new Intent("com.fenvanix.wisconsinusa.audio.action.PLAY", null, this, AudioService.class);
					    playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", position);
					    playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
					    if (pList != null)
					    	playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID", pList.id);
					    playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111250_PlaylistManager.getActionPrefix());
					    
					    if ((title != null) && !title.isEmpty())
					    	playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TITLE", title);
		                Intent loadIntent = Radio111250_PlaylistManager.createLoadIntent(this, "Radio111250_playlist.json");
					    playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					    PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pending != null)
						{
							// A bound cache service takes the request directly; otherwise the same
							// request goes out as a DOWNLOAD intent with AUTOPLAY set.
							if (audioCacheService != null)
								audioCacheService.download(audioItem.uri, false, true, pending);
							else
							{
					            Intent serviceIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					            serviceIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
					    		serviceIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
					    		serviceIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", pending);
					            startService(serviceIntent);	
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
			}
			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Download without auto-play, directly or by intent, as in group 11.
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri);
						}
						else
						{
				            intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				            intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
				    		intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
				            startService(intent);
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancelling needs the bound cache service; without it the request does nothing.
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
			{
				playTrack(position);
               
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16:
			{
				// Pause and stop apply only to the row the service is playing from this playlist.
				if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
    			    audioService.playerType = 3;
	  	      		audioService.setAutoPlay(false); 
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
				}
				break;
			}
			case 17:
			{
				if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
    			    audioService.playerType = 3;
	  	      		audioService.setAutoPlay(false); 
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
				}
				break;
			}
			case 18:
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean queueItem = false;
					
            		// When the row is the service's current track, playback is stopped first.
            		// Either way the cached length for its uri is set to 0 and the list is
            		// redrawn; without a cache service only the stop happens and the list is left
            		// as is.
            		if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            		{
            			audioService.playerType = 3;
	  	      			audioService.setAutoPlay(false); 
            			audioService.stopPlayback();
            			if (audioCacheService != null)
            				audioCacheService.setLength(playlist.getUri(position), 0);
            			queueItem = true;
            		}
	    			else if (audioCacheService != null)
	    			{
	    				audioCacheService.setLength(playlist.getUri(position), 0);
	    				queueItem = true;
	    			}
	    				
	    			if (queueItem)
	    			{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
	    			}
				}
				break;
			}
			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// Deletion goes to the bound cache service directly, or as a DELETE intent
						// when it is not bound.
						if (audioCacheService != null)
						{
							audioCacheService.deleteDownload(audioItem.uri);
						}
						else
						{
				            intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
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
	
	private static String getEventName()
	{
		// Always returns "radio_event".
		return ("Radio".toLowerCase() + "_event");
	}

	/**
	 * Share is pinned to the toolbar with its icon when shareVisible, and removed otherwise.
	 * Refresh is kept only when needRefresh, and a spinner requested earlier is started now that
	 * the item exists. The three-argument super call hands the inflater and menu to
	 * AndromoActivity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareVisible)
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
			menu.removeItem(R.id.share);
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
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
	 * Applied to both our playlist and the service's, then stored under PLAYLIST_MODE so
	 * getPlaylistMode returns it from now on. A toast appears only when text is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toast)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;
		
		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null)
			serviceList.shuffleMode = mode;
		
		SharedPreferences pref = getAudioPreferences();
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ((toast == null) || (toast.length() <= 0))
			return;
		
		showToast(toast);		
	}
	
	/**
	 * Goes to the service through setRepeatMode, to our playlist, and to REPEAT_MODE in the audio
	 * preferences. Playlists loaded later still get repeat OFF from PlaylistManagerReceiver.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		
		if (playlist != null)
			playlist.repeatMode = mode;
		
		SharedPreferences pref = getAudioPreferences();
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ((toast == null) || (toast.length() <= 0))
			return;
		
		showToast(toast);		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean intercepted = false;
		
		switch (itemId)
		{
			case R.id.goto_current_track: 
			{
				intercepted = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.share : 
			{
				String title = "";
				// Prefers the service's now-playing text (unless it is no_track) plus a shareable
				// uri. Failing that, it uses the playlist's current item through describeTrack,
				// and finally the station name.
				if ((audioService != null) && audioService.hasCurrentTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
						title = getString(R.string.listening_to, trackTitle);
					AudioItem item2 = audioService.getCurrentItem();
					if ((item2 != null) && item2.hasShareableUri())
					{
						if (title.length() > 0)
							title += " ";
						title += item2.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					title = describeTrack(playlist.getCurrentItem());

				if (title.length() == 0)
			        title = getString(R.string.listening_to, StationUtils.getStationName(this, accentColor));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				intercepted=true;
				break;
			}
			case R.id.refresh : 
			{
				// The scroll position is saved first so refreshPlaylistView can restore it after
				// the expansion replaces the list.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				intercepted = true;
				break;
			}
			case R.id.shuffle_mode_off: 
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: 
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_all: 
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					intercepted = true;
				}
				break;
			}
			case R.id.repeat_mode_off: 
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					intercepted = true;
				}
				break;
			}
			case R.id.stop: 
			{
				if (audioService != null)
				{
					Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}

				intercepted = true;
				break;
			}
			case R.id.repeat_mode_single: 
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					intercepted = true;
				}
				break;
			}
		}
		
		return intercepted ? true : super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;
		
		int id = v.getId();
		switch (id)
		{
		// Play hands the service this playlist and starts the playlist's current index, or 0 when
		// there is no playlist.
		case R.id.play: 
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
      			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      			intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
      			intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
		        startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		}
		case R.id.pause:
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
   		 		startService(intent);
   		 	}
   			break;
		}
		case R.id.stop:
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
   		 		startService(intent);
   		 	}
   			break;
		}
		case R.id.prev:
		{
			// Previous and next go through the service while it plays this playlist; otherwise
			// only the local index moves and the list is redrawn, with no playback.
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
		}
		case R.id.next:
		{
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
		}
    	case R.id.indicator_shuffle:
		{
			String shuffleText;
			Playlist.ShuffleMode mode;
			// Toggles between SEQUENTIAL and SHUFFLE based on the stored or derived mode, not on
			// what the service is doing.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				mode = Playlist.ShuffleMode.SHUFFLE;
				shuffleText = getString(R.string.audio_shuffle_is_on);
			}
			else 
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				shuffleText = getString(R.string.audio_shuffle_is_off);
			}
			
			setPlaylistMode(mode, shuffleText);
			break;
		}
		case R.id.indicator_repeat:
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no playlist or no mode,
			// OFF is assumed, so the next mode is ONE_TRACK.
			Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(mode)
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
			break;
		}
		}
	}
	
    private void showToast(String message)
    {
    	if ((message == null) || (message.length() <= 0))
    		return;

	    // The one Toast is created on first use, then only its text changes, so rapid messages
	    // replace each other.
	    if (toast == null)
	    	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

	    if (toast != null)
	    {
	    	toast.setText(message);
	    	toast.show();
	    }
    }
}
