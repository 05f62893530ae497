/*
 * Shows one radio playlist in a RecyclerView and drives its playback through a bound AudioService.
 * Loading, expanding and saving the playlist go to Radio111256_PlaylistManager as startService
 * intents. The results come back as local broadcasts: PlaylistManagerReceiver swaps in the new
 * Playlist, hands it to the service and refreshes the adapter. AudioServiceReceiver turns the
 * service's state, position and now-playing broadcasts into button, title and time-text updates.
 * The service binding and all receivers are set up in onStart and torn down in onStop, so
 * broadcast-driven UI updates only happen between those calls. Ringtone-style context actions pass
 * through a write-settings step and then a storage-permission step. Track info is fetched by
 * background tasks behind a progress dialog.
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

/**
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener. Rows built by AudioListAdapter therefore call back into onItemClick and
 * onCreateItemContextMenu here.
 */
public class Radio111256
	extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static ParentReachability parentChecker = new ParentReachability();

	/**
	 * Ids for the activity-managed dialogs: showDialog, onCreateDialog and onPrepareDialog all
	 * switch on them, and ids not listed go to the superclass.
	 */
	private static final int ID_DIALOG_TRACK_INFO = 2;
	private static final int ID_DIALOG_PROGRESS = 3;


	// Define the broadcast receiver
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Registered with the local broadcast manager in onStart and unregistered in onStop. Reacts
     * only while the service's playlist matches this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service is shared by other screens, so broadcasts about a playlist that does not
            // match this one must not touch these controls; in that case every action is ignored.
            if(isPlayingThisPlaylist()) {
                if("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
                    intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState constant, and NullPointerException if the extra is missing.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // While preparing: show the service's now-playing text, show the pause
                        // button, start blinking the time view and reset the seek bar and time to
                        // zero.
                        case Preparing:
                            if(audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Passing true still shows pause only if isPlayingThisPlaylist holds;
                            // the guard above has already checked that.
                            updatePlayPauseButtons(true);
                            if(blinker != null && timeCurrentView != null) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");

                            break;
                        case Stopped:
                            // onStop nulls seekBar, so it is looked up again before the reset; if
                            // the layout has no seek bar it stays null and only the text resets.
                            if(seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if(blinker != null && timeCurrentView != null) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared only when it is not already the "no track"
                            // placeholder, so the placeholder text survives a stop.
                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Once playing, syncPlaybackUi refreshes the time text and, if the service
                        // reports playing, schedules progressRunnable one second later.
                        case Playing:
                            syncPlaybackUi();
                            updatePlayPauseButtons(true);
                            if(blinker != null && timeCurrentView != null) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Pausing stops the blinker and leaves the time view in whatever
                        // visibility its last toggle set.
                        case Paused:
							updatePlayPauseButtons(false);
							if(blinker != null) blinker.stop();
                            break;
                    }
                    // Every state change redraws all rows so the adapter can show the new
                    // current-track state; recyclerView is set in onCreate and assumed non-null
                    // here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                } else if("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        // The position extra defaults to 0 when missing; the same value drives
                        // both the seek bar and the formatted time text.
                        int position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes the placeholder. Otherwise, if the service
                    // is stopped and the title is not the placeholder, the text is replaced with
                    // an empty string so a stopped player shows no stale title.
                    if(text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if(audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
                    setTrackTitle(text);
                } else if("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(action)) {
                } else if("com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action)) {
                    // The error message takes the place of the track title; a broadcast without a
                    // message changes nothing.
                    String message = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");
                    if(message != null) {
                        setTrackTitle(message);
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
	private SetRingtoneReceiver ringtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR".equals(action)) {

            }
        }
	}
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Handles the manager's replies. A loaded or expanded playlist replaces the field, is attached
     * to the service and shown. A missing saved file triggers an expansion. An expansion error
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.fenvanix.wisconsinusa.Radio111256.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist newPlaylist = null;
                boolean fireEvent = false;
                // Decided before the field is replaced, so it compares the service against the old
                // playlist: the service gets the new list if it had none or was playing the
                // matching old one.
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
					fireEvent = true;
                }
				// Every load resets repeat to OFF and takes the shuffle mode from getPlaylistMode,
				// so persisted shuffle wins over whatever the file held.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The manager keeps the current playlist in a static slot; expandPlaylist and
				// savePlaylist also write that slot, so it is read right after the broadcast.
				newPlaylist = Radio111256_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
                    playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
                    refreshAdapter();
                    // A loaded list is written back through the manager at once, which also puts
                    // it into the manager's current slot.
                    savePlaylist();
                    if(fireEvent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
					syncPlaybackUi();
					// Adopting a paused session must not leave the time view blinking.
					if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if(blinker != null) blinker.stop();
					}
                }
            } else if("com.fenvanix.wisconsinusa.Radio111256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the list is rebuilt from resources; the
                // answer comes back later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if("com.fenvanix.wisconsinusa.Radio111256.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same adoption as PLAYLIST_LOADED but without savePlaylist: expandPlaylist
                // already asked the manager to save after expanding.
                Playlist newPlaylist = null;
                boolean fireEvent = false;
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
					fireEvent = true;
                }
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				newPlaylist = Radio111256_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
                    playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshAdapter();
					if(fireEvent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
                }

                // Expansion is finished whether or not a playlist came back, so the refresh
                // spinner is collapsed.
                collapseRefresh();
            } else if("com.fenvanix.wisconsinusa.Radio111256.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if("com.fenvanix.wisconsinusa.Radio111256.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name; valueOf throws for an unknown name. Only
				// ERROR_EXPANDING changes the UI, by stopping the spinner.
				String statusName = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");
				if(statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
						case ERROR_LOADING: break;
						case ERROR_SAVING: break;
						case ERROR_EXPANDING: collapseRefresh(); break;
						default: break;
					}
				}
			}
        }
    }
    /**
     * Obtained in onCreate and used to register and unregister all three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

	// Hands a freshly loaded playlist to the audio service, taking over the service's current track if it plays the same list
	private void attachPlaylistToService(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if(serviceList != null) {
				Playlist.ensureInitialized();
				// When the service already holds the very playlist in the field, the index
				// transfer is skipped and only the playback state is copied.
				if(!serviceList.equals((Object) playlist)) {
					// The service is playing an unrelated playlist: nothing is handed over and the
					// service keeps its own list.
					if(!serviceList.matches(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					// The service's index is trusted only if the item at it is the service's
					// current item; otherwise it is searched for in the new list.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						// Try to find based on current item
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = newPlaylist.indexOf(serviceItem);
							if(index == -1) {
								// Try to find based on URI
								index = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that was not found (-1) or is out of range is ignored, and the new
					// list keeps its own current index.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so the rows of the new list can show playing
				// or paused correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Player type 3 is the same value sent as the PLAYER_TYPE extra throughout this
			// activity.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}


    // Define the service connection
    private AudioService audioService;
    /**
     * Set when the connection arrives and cleared on disconnect or in onStop.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time while a
     * connection is still pending.
     */
    private boolean serviceBindRequested = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // serviceRef.get() can give null, which is why the code below checks audioService
            // before each use.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if(blinker != null) blinker.stop();
                }
            }
			// If the service has no tracks, this screen's playlist becomes the service's list,
			// with autoplay off.
			if(playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if(serviceList == null || serviceList.size() == 0) {
					// The service is not playing anything. Make the adapter list be the master list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// If the service already plays a matching list, its instance is adopted so
					// activity, adapter and service share one Playlist object.
					if (playlist.matches(serviceList)) {
						// This service is playing the playlist that matches
						// what we expect, so use it!
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if(adapter != null) adapter.setPlaylist(serviceList);
					}
				}
                // Auto-start is allowed only when the service is stopped, or paused on a different
                // list. Example: paused on this same playlist gives false, so the user's pause is
                // kept.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // A requested start track is consumed once: it plays if allowed and is then reset
                // to -1, which also cancels the default start at track 0.
                if(autoPlayTrack >= 0) {
                    if(canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsInitialPlay = false;
                } else if(needsInitialPlay) {
					if(canAutoPlay) playTrack(0);
					needsInitialPlay = false;
				}
			}
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };


    // Caching support
    private boolean cacheServiceBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.mergeCacheFile("audio_cache.dat");
            audioCacheService.selectCache("Radio111256_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheHandle = null;
        }
    };
    private CacheServiceHandle cacheHandle;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;


	// Toggles the elapsed-time view to make it blink
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	/**
	 * True while the track-info dialog is open. It is saved across recreation and makes onCreate
	 * load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	private int permissionRequestCode = -1;	// Store the most recent request code, only one request can happen at a time
	private int permissionTrackIndex = -1;	// Store the index

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cached views are looked up lazily; onStop nulls seekBar and trackTitleView so the next
     * access finds them again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Mirrors the last title passed to setTrackTitle, even when no title view exists; it is saved
	 * in instance state and restored in onCreate.
	 */
	private String statusText;

	private Playlist playlist;
	/**
	 * -1 means no requested start track; otherwise it is the index taken from the launching
	 * intent.
	 */
	private int autoPlayTrack = -1;
    /**
     * True only for a fresh creation not launched from a notification; cleared once any start
     * decision has been made.
     */
    private boolean needsInitialPlay;

    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    private View trackInfoView;

    private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Feature switches read by onCreateItemContextMenu and onContextItemSelected; with these
	 * values only the share action is offered.
	 */
	private boolean shareEnabled = true;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean showShareAction = true;
	/**
	 * Whether the resource track list can be expanded; when true the playlist comes from the
	 * manager instead of being built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
	 * replays the request.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item at all.
	 */
	private boolean refreshPending;
	private MenuItem refreshMenuItem;
	private int toolbarColor;
	private int toolbarIconColor = 0xDFFFFFFF;
	private int toolbarTextColor = 0xDFFFFFFF;
	/**
	 * -1 means unset; onCreate fills it once, and share texts pass it to
	 * StationUtils.getStationName.
	 */
	int accentColor = -1;


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Lowercases "Radio" and appends a suffix, giving "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * -1 means no vibrant color was found. In that case the controls keep their background, but
	 * the text and icon colors are still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
		if(vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	/**
	 * With -1, the icon color comes from the toolbar theme's primary color when the theme
	 * attribute resolves, and otherwise keeps its current value. The play, pause and stop icons,
	 * track title and time text are all tinted with toolbarIconColor.
	 */
	private void applyToolbarColors(int color) {
		if(color == -1) {
			int theme = ThemeUtils.resolveThemeAttr(Radio111256.this, R.attr.toolbar_theme);
			if(theme != 0) {
				int primary = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(Radio111256.this, theme));
				toolbarIconColor = primary;
			}
		} else {
			toolbarIconColor = color;
		}
		toolbarTextColor = toolbarIconColor;
		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			int tc = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, theme), toolbarIconColor);
			toolbarTextColor = tc;
		}
		ImageView playBtn = (ImageView)findViewById(R.id.play);
		if(playBtn != null) {
			// SRC_IN keeps the icon's shape and replaces its color with the tint.
			playBtn.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseBtn = (ImageView)findViewById(R.id.pause);
		if(pauseBtn != null) {
			pauseBtn.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle != null) {
			trackTitle.setTextColor(toolbarIconColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if(timeCurrent != null) {
			timeCurrent.setTextColor(toolbarIconColor);
		}
		ImageView stopBtn = (ImageView)findViewById(R.id.stop);
		if(stopBtn != null) {
			stopBtn.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio111256_activity_title);

		// The controls placeholder is a ViewStub filled with radio_controls. Passing -1 as the
		// inflated id leaves the inflated root with the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if(inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
        // The buttons live in the inflated controls, so they are looked up only after the stub has
        // been inflated.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
		if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		// recyclerView is required: later code uses it without null checks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(accentColor == -1) {
			accentColor = StationUtils.getStationId(this);
		}

		boolean trackInfoPending = false;
		// Restores the dialog, title and refresh state saved by onSaveInstanceState. A saved
		// pending item means a track-info fetch was in progress, so trackInfoPending becomes true.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if(intent != null) {
			// Auto-start comes from the intent only on a fresh creation; after recreation it is
			// -1, so a rotation does not restart a track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		needsInitialPlay = savedInstanceState == null && !fromNotification;

		// If the manager is not already working, decide here how the playlist is obtained;
		// otherwise wait for its broadcast.
		if(!Radio111256_PlaylistManager.isLoading(this)) {
			// Check if the playlist is expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio111256_track_types, R.array.Radio111256_track_files);
			if(playlistExpandable) {
				refreshPending = true;
				// An expandable list loads from the saved file with a max age of 24*60*60*1000 =
				// 86,400,000 ms (one day). While track info is shown or pending, 0 is passed
				// instead.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000 : 0);
			} else {
				// A non-expandable list is built synchronously from the resource arrays and shown
				// at once, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio111256/radio_playlist_482859_504518_111256";
				Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Radio111256_track_files, R.array.Radio111256_track_titles, R.array.Radio111256_track_descriptions, R.array.Radio111256_track_types);
				withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
				withTracks.shuffleMode = getPlaylistMode();
				withTracks.repeatMode = Playlist.RepeatMode.OFF;
				withTracks.ownerClassName = getClass().getName();
				playlist = withTracks.build();
				refreshAdapter();
			}
		} else {
			// Make the refresh menu appear and be in progress
			if(savedInstanceState == null) {
				// On a fresh start the expandable flag is worked out here; after recreation the
				// restored flag stands.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio111256_track_types, R.array.Radio111256_track_files);
				refreshPending = playlistExpandable;
			}
			// The menu does not exist yet during onCreate, so updateRefreshItem only records
			// progressPending for onCreateOptionsMenu.
			boolean isExpanding = Radio111256_PlaylistManager.isExpanding(this);
			if(isExpanding) {
				updateRefreshItem();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}

		// Uses theme colors until onToolbarSwatchReady delivers real ones.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
	 * saved by savePrefs. The auto-start rules are the same as in onServiceConnected. Whichever of
	 * the playlist arriving or the service connecting happens second consumes autoPlayTrack or
	 * needsInitialPlay, because each path needs both the playlist and the service.
	 */
	private void refreshAdapter() {
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio111256));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if(adapter != null) adapter.setPlaylist(playlist);
		}

		// getPreferences is private to this activity, unlike getPrefs, which names a shared
		// preferences file.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			int index = 0;
			index = prefs.getInt("listIndex", index);
			if(layoutManager != null) layoutManager.scrollToPosition(index);
		}
		// Example: service stopped and autoPlayTrack 2 gives playTrack(2); service paused on this
		// list gives no playback, but the request is still cleared.
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				Playlist serviceList = audioService.getPlaylist();
				boolean serviceMatches = playlist.matches(serviceList);
				if(audioService.isStopped() || (audioService.isPaused() && !serviceMatches)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				needsInitialPlay = false;
				return;
			} else if(needsInitialPlay) {
				Playlist serviceList = audioService.getPlaylist();
				boolean serviceMatches = playlist.matches(serviceList);
				if(audioService.isStopped() || (audioService.isPaused() && !serviceMatches)) {
					playTrack(0);
				}
				needsInitialPlay = false;
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON file if it is no older than maxAge milliseconds; the
	 * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.fenvanix.wisconsinusa.Radio111256.PlaylistManager.action.LOAD", null, Radio111256.this, Radio111256_PlaylistManager.class);
		loadIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111256_playlist.json");
		loadIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);	// Playlist must not be older than X milliseconds old
		startService(loadIntent);
	}

	/**
	 * Seeds the manager's current-playlist slot with an empty builder playlist carrying path,
	 * shuffle and owner. It then sends the resource array ids so the manager can fill it and save
	 * it to the JSON file, and shows the spinner.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.fenvanix.wisconsinusa.Radio111256.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio111256_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio111256/radio_playlist_482859_504518_111256";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// The manager reads this static slot, so it must be set before startService.
		Radio111256_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111256_track_files);
		expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111256_track_titles);
		expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111256_track_descriptions);
		expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111256_track_types);
		expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111256_playlist.json");
		expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		updateRefreshItem();
	}

	/**
	 * The manager saves whatever is in its current slot, so this playlist is placed there before
	 * the save is requested.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.fenvanix.wisconsinusa.Radio111256.PlaylistManager.action.SAVE", null, this, Radio111256_PlaylistManager.class);
		saveIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111256_playlist.json");
		Radio111256_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The file name is not tied to this activity, so any activity opening the same name sees the
	 * same shuffle and repeat settings.
	 */
	private SharedPreferences getPrefs() {
		String PREFS_KEY = "com.fenvanix.wisconsinusa.AudioActivity";
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Resolves shuffle in order: saved preference, this playlist's mode, the service's mode, then
	 * SEQUENTIAL. valueOf throws if the stored name matches no constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences modePrefs = getPrefs();
		String modeName = modePrefs != null ? modePrefs.getString("PLAYLIST_MODE", null) : null;
		if(modeName != null) playlistMode = Playlist.ShuffleMode.valueOf(modeName);
		if(playlistMode == null) {
			if(playlist != null) {
				return playlist.shuffleMode;
			} else if(audioService != null) {
				return audioService.getShuffleMode();
			}
			playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, then persists it. commit
	 * writes synchronously so getPlaylistMode sees the new value at once.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist serviceList;
		if(audioService != null) {
			serviceList = audioService.getPlaylist();
		} else {
			serviceList = null;
		}
		if(serviceList != null) {
			serviceList.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if(prefEditor != null) {
				prefEditor.putString("PLAYLIST_MODE", mode.name());
				prefEditor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, except that the service is told through its own setter
	 * instead of a playlist field.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if(prefEditor != null) {
				prefEditor.putString("REPEAT_MODE", mode.name());
				prefEditor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Saves the first fully visible row (0 when findFirstCompletelyVisibleItemPosition returns
	 * -1), plus the playlist's state name and current index, into this activity's private
	 * preferences.
	 */
	private void savePrefs() {
		if(layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1) index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor prefEditor = prefs.edit();
				if(prefEditor != null) {
					prefEditor.putInt("listIndex", index);
					if(playlist != null) {
						prefEditor.putString("playerState", playlist.playbackState.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefEditor.commit();
				}
			}
		}
	}


    @Override
    protected void onDestroy() {
		// A fetch still running is cancelled with interruption so its callback does not post
		// dialog work for a destroyed activity.
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
        // The binding itself was already released in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Uses matches rather than identity, so a separate but matching Playlist instance in the
     * service still counts as this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if(audioService == null || playlist == null || !playlist.matches(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }
	/**
	 * A missing TelephonyManager counts as having telephony; only a PHONE_TYPE_NONE device reports
	 * false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Before API 23 WRITE_SETTINGS is granted at install time, so it reports true there.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the pending action and track, then asks the user. OK opens the system write-settings
	 * screen for this package with request code 50, which onActivityResult handles. Cancel, back
	 * or any other button clears the pending state.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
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
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener click, DialogInterface.OnCancelListener cancel) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, click).setNegativeButton(android.R.string.cancel, click)
				.setOnCancelListener(cancel).create().show();
	}

    /**
     * A single Toast is reused, so a quick series of messages replaces the text instead of queuing
     * several toasts.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Call when the application enters the STARTED state.
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start so a change made in preferences takes effect when the user
        // returns.
        playerMode = PodcastPreferences.getPlayerType(this);	// User selected player type from preferences

        // Binds with the START action and player type 3; BIND_AUTO_CREATE creates the service if
        // it is not running. The results arrive in serviceConnection.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.fenvanix.wisconsinusa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop nulls it
        // after unregistering, so one start never registers a receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
        }

		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}


        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.Radio111256.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111256.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111256.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111256.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio111256.PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Bring the Play/Pause/Prev/Next/seekBar etc. into sync with audioService...
        syncPlaybackUi();
    }

    /**
     * Only acts when the service plays this playlist. A position of -1 means none is known and
     * shows 0:00. The title is refreshed only when trackTitleView is null, which is the case after
     * onStop or playTrack cleared it.
     */
    private void syncPlaybackUi() {
        if(audioService != null) {
            if(isPlayingThisPlaylist()) {
                if(audioService.hasCurrentTrack()) {
					if(trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying() && timeCurrentView != null) {
                        // progressRunnable reposts itself each second while the service plays, so
                        // this one post starts the periodic updates.
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // Call when the application leaves the STARTED state.
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving.
        if(playlistExpandable && !Radio111256_PlaylistManager.isSaving(this)) savePlaylist();

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        // Unbinds even if only a bind was requested, and clears both flags so the next onStart
        // binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }


		if(ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are dropped so the next setter or sync looks them up again.
		trackTitleView = null;
		seekBar = null;

		// Stops the refresh spinner; an expansion still running will not show progress after the
		// activity returns.
		collapseRefresh();
    }

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Share is forced to always show as an action with its icon. The refresh item stays only when
	 * refreshPending is set, and a spinner requested earlier is replayed once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if(showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				updateRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The spinner is the refresh item's expanded action view. Without the item, the request is
	 * remembered in progressPending until onCreateOptionsMenu calls here again.
	 */
	private void updateRefreshItem() {
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
		switch(id) {
			case R.id.refresh:
                // Scroll position is saved first so refreshAdapter can restore it after the
                // expanded list arrives.
                savePrefs();
                expandPlaylist();
                handled = true;
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
            case R.id.goto_current_track:
				// This screen offers no jump to the current track; it only shows a message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
                break;
			// The shuffle and repeat cases leave handled false, so the superclass also receives
			// these items.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			// Stopping goes through the service's own stop-action intent, not a direct call.
			case R.id.stop:
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			// The share text is built from the service's now-playing text plus a shareable uri, or
			// else from the playlist's current item, or else from the station name. Example: title
			// "Song" gives the listening_to string with "Song", followed by " " and the uri.
			case R.id.share:
				String currentText = "";
				if(audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						currentText = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if(item2 != null && item2.hasShareableUri()) {
						if(currentText.length() > 0) currentText += " ";
						currentText += item2.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrentItem();
					currentText = buildNowPlayingText(item2);
				}
				if(currentText.length() == 0) {
					currentText = getString(R.string.listening_to, StationUtils.getStationName(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, currentText);
				startActivity(shareIntent);
				handled = true;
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
	 * Builds "title (artist, album, year)", leaving out empty parts, and appends the uri if it is
	 * shareable; a titleless item falls back to its uri. Example: title "A", artist "B", year "C"
	 * gives "A (B, C)", wrapped by the listening_to string. An item with neither title nor uri
	 * gives "".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String currentText = "";
		if(item != null && item.title != null && item.title.length() > 0) {
			currentText = item.title;

			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			if(hasArtist || hasAlbum || hasYear) {
				currentText += " (";
				if(hasArtist) {
					currentText += artist;
					if(hasAlbum) {
						currentText += ", " + album;
					}
					if(hasYear) {
						currentText += ", " + year;
					}
				} else if(hasAlbum){
					currentText += album;
					if(hasYear) {
						currentText += ", " + year;
					}
				} else {
					currentText += year;
				}
				currentText += ")";
			}
			if (item.hasShareableUri()) {
				// Add URL too
				if(currentText.length() > 0) currentText += " ";
				currentText += item.uri;
			}
		} else if(item != null && item.uri != null && item.uri.length() > 0) {
			currentText = item.uri;
		}

		// The wrapper is applied only to non-empty text, so callers can test for length 0 to
		// choose their own fallback.
		currentText = currentText.length() > 0 ? getString(R.string.listening_to, currentText) : "";
		return currentText;
	}

	/**
	 * statusText is recorded even when no title view exists, so onSaveInstanceState keeps the
	 * latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if(trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null) trackTitleView.setText(title);
	}

    private void setTimeText(String time) {
        if(timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
        if(timeCurrentView != null) timeCurrentView.setText(time);
	}

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneLabel(int ringtoneType) {
		int resId;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
    	return getString(resId);
	}

	/**
	 * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
	 * and telephony present if a phone ringtone is wanted. It then hands the item, playlist folder
	 * and type to SetRingtoneService. Each failed check shows a toast instead.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(storageState)) {
			if(playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if(item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					} else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Context items carry the track position as item id and the action as group id, matching what
	 * onCreateItemContextMenu adds. Groups that break out of the switch still return true at the
	 * end, so a disabled feature still counts as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if(position != -1) {
			int category = menuItem.getGroupId();
			Intent intent = null;
			switch (category) {
				// Ringtone, notification and alarm first need write-settings access;
				// requestFileAction then handles the storage permission.
				case 1:
					if(ringtoneEnabled) {
						if(canWriteSettings()) {
							requestFileAction(1, position);
						} else {
							requestWriteSettings(1, position);
						}
						return true;
					}
					break;
				case 2:
					if(notificationSoundEnabled) {
						if(canWriteSettings()) {
							requestFileAction(2, position);
						} else {
							requestWriteSettings(2, position);
						}
						return true;
					}
					break;
				case 3:
					if(alarmSoundEnabled) {
						if(canWriteSettings()) {
							requestFileAction(3, position);
						} else {
							requestWriteSettings(3, position);
						}
						return true;
					}
					break;
				case 4:
					if(shareEnabled) {
						int errorId = 0;
						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								String currentText = buildNowPlayingText(item);
								if (currentText.length() == 0) {
									currentText = getString(R.string.listening_to, StationUtils.getStationName(this, accentColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, currentText);
							} else {
								errorId = R.string.error_could_not_get_selected_item;
							}
						} else {
							errorId = R.string.error_no_playlist;
						}
						if (errorId != 0) {
							Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				case 6:
					// The int overload only stores the item and opens the progress dialog; the
					// fetch starts in onPrepareDialog.
					showTrackInfo(position);
					break;
				// Download-then-play builds a play intent for the service and wraps it in a
				// PendingIntent, so the cache can start playback when the download finishes.
				case 11:
					if(playlist != null) {
						AudioItem item = playlist.getItem(position);
						if(item != null) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								// Each PendingIntent gets its own request code from
								// RequestCodes.next so it is not matched to another pending intent
								// built from an equal Intent.
								int requestCode = RequestCodes.next();
								Playlist p = playlist;
								String title = item.title;
								intent = new Intent("com.fenvanix.wisconsinusa.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", position);
								intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
								if (p != null) {
									intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID", p.id);
								}
								// The prefix and load intent travel with the play request; the
								// load intent starts the manager's load of the same JSON file.
								intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111256_PlaylistManager.getPrefix());
								if (title != null && !title.isEmpty()) {
									intent.putExtra("com.fenvanix.wisconsinusa.extra.TITLE", title);
								}
								Intent loadIntent = Radio111256_PlaylistManager.createLoadIntent(this, "Radio111256_playlist.json");
								intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, intent, 0);
								if (pendingPlay != null) {
									// A connected cache service is called directly; otherwise the
									// same download is sent to it as an intent with the autoplay
									// extras.
									if (audioCacheService != null) {
										audioCacheService.download(item.uri, false, true, pendingPlay);
									} else {
										Intent downloadIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", item.uri);
										downloadIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", pendingPlay);
										startService(downloadIntent);
									}
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}

								getAnalyticsEvent();
								getActivityTitleForAnalytics();
								return true;
							}
						}
					}
					break;
				// Plain download with no autoplay, only for downloadable items that are not live
				// streams.
				case 12:
					if(playlist != null) {
						AudioItem item = playlist.getItem(position);
						if(item != null) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(item.uri);
								} else {
									Intent downloadIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
								return true;
							}
						}
					}
					break;
				// Cancelling needs the connected cache service; without it the case breaks out and
				// still returns true.
				case 13:
					if(playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(position);
						if(item != null) {
							audioCacheService.cancelDownload(item.uri);
							return true;
						}
					}
					break;
				// Both groups simply play the track at this position.
				case 14:
				case 15:
					playTrack(position);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					return true;
				// Pause and stop act only when the service plays this playlist and the position is
				// its current track.
				case 16:
					if(audioService != null && playlist != null) {
						if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				case 17:
					if(audioService != null && playlist != null) {
						if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				// On the current track, playback stops and its cached length is reset to 0. On any
				// other track only the length is reset, and only if the cache service is
				// connected. Rows are redrawn after either change.
				case 18:
					if(audioService != null && playlist != null) {
						boolean changed = false;
						if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setLength(playlist.getUri(position), 0);
							}
							changed = true;
						} else if(audioCacheService != null) {
							audioCacheService.setLength(playlist.getUri(position), 0);
							changed = true;
						}
						if(changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				// Deletes the downloaded copy, directly or through an intent when the cache
				// service is not connected.
				case 19:
					if(playlist != null) {
						AudioItem item = playlist.getItem(position);
						if(item != null) {
							if(audioCacheService != null) {
								audioCacheService.deleteDownload(item.uri);
							} else {
								Intent deleteIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", item.uri);
								startService(deleteIntent);
							}
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Negative positions (no row) are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if(position < 0) return;
		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the current index first, then checks that the adapter has an item at that index. It
	 * hands the playlist to the service and sends a play intent with the index. If not yet bound,
	 * it binds with that intent so syncPlaybackUi runs when the connection arrives.
	 */
	private void playTrack(int index) {
		if(playlist != null) playlist.setCurrentIndex(index);
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if(adapter != null) item = (AudioItem)adapter.getItem(index);
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the view makes the next syncPlaybackUi set the title from the service's new
			// now-playing text.
			trackTitleView = null;
			if(!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}

	/**
	 * Remembers the action and track, then needs WRITE_EXTERNAL_STORAGE. If missing, it asks
	 * (after a rationale dialog when Android suggests one), and the result arrives in
	 * onRequestPermissionsResult with requestId as code. If already granted, it runs the action
	 * and clears the pending state. requestId must be 1, 2 or 3 to act.
	 */
	private void requestFileAction(final int requestId, final int trackIndex) {
		permissionRequestCode = requestId;
		permissionTrackIndex = trackIndex;
		final String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored request code at click time, which equals
								// requestId unless another request has replaced it.
								ActivityCompat.requestPermissions(Radio111256.this, permissions, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, permissions, requestId);
			}
		} else {
			switch(requestId) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Each entry uses the action as group id and the position as item id, which
	 * onContextItemSelected decodes. Ringtone is offered only on devices with telephony, and
	 * nothing is added for an invalid position.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if(pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog so onPrepareDialog can restore it after
		// recreation.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			// Returning from the system write-settings screen: if writing is now allowed and an
			// action is pending, it continues into the storage step; otherwise the pending action
			// is dropped.
			case 50:	// WRITE_SETTINGS
				if(canWriteSettings()) {
					if(permissionRequestCode != -1 && permissionTrackIndex != -1) {
						requestFileAction(permissionRequestCode, permissionTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending action is cleared whatever the result, so a denial simply ends the request.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Safe to call before the menu exists: it then only clears progressPending.
	 */
	private void collapseRefresh() {
		if(refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
		progressPending = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the list position for refreshAdapter even if the process is
		// killed later.
		savePrefs();
		retainingInstance = false;
	}

	/**
	 * Set while the framework retains state across a configuration change and reset on pause.
	 */
	private boolean retainingInstance;
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Pause shows only when playing is true and the service plays this playlist; otherwise play
	 * shows. Example: another playlist playing passes true, but thisPlaylist is false, so play
	 * stays visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean thisPlaylist = playing ? isPlayingThisPlaylist() : false;
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (thisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (thisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Texts shown by the track-info dialog. showTrackInfo fills them and onPrepareDialog reads
	 * them; they are saved and restored across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Called from the fetch callbacks. It clears the pending fetch and then posts to uiHandler, so
	 * the dialog work runs on the main thread whatever thread the callback used.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		infoTask = null;
		pendingTrackItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(ID_DIALOG_PROGRESS);
					String shoutcast = "";
					// Stats count only when they are not the shared empty instance (an identity
					// check). The stream's song title is then appended to the item title, and
					// status, listener, peak, max and bitrate lines are built.
					if(stats != null && stats != ListenerStats.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if(stats.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A streamStatus of 0 shows offline; any other value shows online.
						shoutcast += getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
						shoutcast += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator;
						shoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator;
						shoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator;
						shoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(ID_DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Compared against a live stream's uri in isNewHtml; it is saved and restored under
	 * "LastBad7Html". volatile because it can be read from more than one thread.
	 */
	volatile String lastBadHtml;

	// True if the string is set and differs from the last one that could not be used.
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

    /**
     * The item whose info is being fetched; non-null while the progress dialog is active, and
     * saved as a Parcelable so a restart can retry.
     */
    AudioItem pendingTrackItem;
	/**
	 * The running fetch (metadata, asset or stream task); the progress dialog's cancel and
	 * onDestroy cancel it.
	 */
	TrackInfoTask infoTask;
    private void showTrackInfo(int index) {
        if(playlist != null) {
            AudioItem item = playlist.getItem(index);
			if(item != null) {
				pendingTrackItem = item;
				showDialog(ID_DIALOG_PROGRESS);
			}
        }
    }



    /**
     * Play restarts the playlist's current index (0 when there is no playlist), while pause and
     * stop send the service's own action intents. Each action is skipped while the service is
     * unbound.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // If the service plays this playlist, the service moves; otherwise only the local
                // selection moves and rows redraw.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                	// Just move the selection
					if(playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
					// Just move the selection
					if(playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    private int lastRotation = -1;
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Runs about once a second. Each run writes the current position to the seek bar (if any) and
     * the time text, and reposts itself only while the service still plays, so a pause or stop
     * ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means no position is known: the text shows 0:00 and the value is passed
                    // to the seek bar unchanged.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getCurrentPosition();
                    if(position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

	/**
	 * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog runs
	 * on every showDialog to refresh their content.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case ID_DIALOG_TRACK_INFO:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				// Kept so onPrepareDialog can fill the dialog and onSaveInstanceState can read its
				// scroll offset.
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case ID_DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling abandons the fetch and removes the dialog so the next request builds
				// a fresh one. This happens only while a task is set.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(ID_DIALOG_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case ID_DIALOG_TRACK_INFO:
				// Each section's heading, divider and text are shown together when its text is
				// non-empty, and hidden together otherwise. A missing title shows a placeholder.
				if(showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String title = trackInfoTitle;
						if (title == null || title.length() == 0) {
							title = getString(R.string.track_has_no_title);
						}
						titleView.setText(title);
					}

					View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
						if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if(artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if(artistHeader != null) artistHeader.setVisibility(View.GONE);
						if(artistLine != null) artistLine.setVisibility(View.GONE);
						if(artistView != null) artistView.setVisibility(View.GONE);
					}

					View albumHeader = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
						if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if(albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if(albumHeader != null) albumHeader.setVisibility(View.GONE);
						if(albumLine != null) albumLine.setVisibility(View.GONE);
						if(albumView != null) albumView.setVisibility(View.GONE);
					}

					View yearHeader = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
						if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if(yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if(yearHeader != null) yearHeader.setVisibility(View.GONE);
						if(yearLine != null) yearLine.setVisibility(View.GONE);
						if(yearView != null) yearView.setVisibility(View.GONE);
					}

					View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(shoutcastHeader != null) shoutcastHeader.setVisibility(View.VISIBLE);
						if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if(shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if(shoutcastHeader != null) shoutcastHeader.setVisibility(View.GONE);
						if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if(shoutcastView != null) shoutcastView.setVisibility(View.GONE);
					}

					View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(descriptionHeader != null) descriptionHeader.setVisibility(View.VISIBLE);
						if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if(descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								// The scroll is posted so it runs after the new text has been laid
								// out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if(descriptionHeader != null) descriptionHeader.setVisibility(View.GONE);
						if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if(descriptionView != null) descriptionView.setVisibility(View.GONE);
					}
				}
				break;
			// The fetch starts here, on every show of the progress dialog, including a re-show
			// after recreation with a restored pendingTrackItem.
			case ID_DIALOG_PROGRESS:
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Live streams fetch stream metadata unless their uri equals lastBadHtml,
						// in which case the info shows at once with empty stats.
						if(isNewHtml(item.uri)) {
							pendingTrackItem = item;
							// Attempt to fetch metadata. if Shoutcast v1,
							// this will also show track metadata; if Shoutcast
							// 2, just show listener counts
							MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {

								@Override
								public void onResult(ListenerStats stats) {
									showTrackInfo(item, stats);
								}
							});
							infoTask = fetchTask;
							fetchTask.execute(item.uri);
						} else {
							showTrackInfo(item, ListenerStats.empty());
						}
					} else {
						pendingTrackItem = item;
						// Tag values replace the item's fields only when present and non-empty,
						// after cleanup by fixDashDash (and fixTicks for artist and album).
						TrackInfoCallback listener = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								// Without tags (null info) the item keeps its own title and fields.
								String id3Title = info != null ? info.title : null;
								String id3Artist = info != null ? info.artist : null;
								String id3Album = info != null ? info.album : null;
								String id3Year = info != null ? info.year : null;
								if(id3Title != null && id3Title.length() > 0) {
									item.title = TrackInfoTask.fixDashDash(id3Title);
								}
								if(id3Artist != null && id3Artist.length() > 0) {
									item.artist = TrackInfoTask.fixDashDash(id3Artist);
									item.artist = TrackInfoTask.fixTicks(item.artist);
								}
								if(id3Album != null && id3Album.length() > 0) {
									item.album = TrackInfoTask.fixDashDash(id3Album);
									item.album = TrackInfoTask.fixTicks(item.album);
								}
								if(id3Year != null && id3Year.length() > 0) {
									item.year = id3Year;
								}
								// TrackInfo carries no address: the item keeps its own uri.
								showTrackInfo(item, ListenerStats.empty());
							}
						};
						// Assets are opened by path, prefixed with the playlist folder when set.
						// Example: folder "music" and uri "a.mp3" give "music/a.mp3".
						if(item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							infoTask = assetTask;
							try {
								String filename = item.uri;
								String baseFolder = playlist != null ? playlist.folder : null;
								if (baseFolder != null && !"".equals(baseFolder)) {
									filename = baseFolder + "/" + filename;
								}
								assetTask.execute(getAssets().openFd(filename));
								// Returns with the task and pending item still set; the listener
								// finishes the work.
								return;
							} catch (IOException e) {
								e.printStackTrace();
							}
							// openFd threw, so the pending state is cleared and the info shows at
							// once with the item's own fields.
							infoTask = null;
							pendingTrackItem = null;
							if(uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(ID_DIALOG_PROGRESS);
										showTrackInfo(item, ListenerStats.empty());
									}
								});
							}
						} else {
							// Any other item has its tags read from its uri by StreamInfoTask.
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							infoTask = streamTask;
							streamTask.execute(item.uri);
						}
					}
				} else if(uiHandler != null) {
					// No pending item (nothing left to fetch): just close the progress dialog.
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(ID_DIALOG_PROGRESS);
						}
					});
				}
				break;
		}
	}
	/**
	 * Created without a Looper argument, it uses the thread that builds the activity, which is the
	 * main thread.
	 */
	private final Handler uiHandler = new Handler();

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists it reads the manager's last status. EXPANDED asks for another
		// expansion; SAVED reloads the saved file if no older than one day (86,400,000 ms).
		if(playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Radio111256_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio111256_activity_title);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

//------------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist, services and list view the task reads and updates.
         */
        Radio111256 host;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks every playlist item off the main thread and reconciles the cache's records with
         * the files on disk and with what the service is playing. It returns whether anything
         * changed. Each loop stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
			Playlist playlist = host.playlist;
			boolean updated = false;
			if (playlist != null && host.audioCacheService != null) {
                // File existence checks only pass when isStorageAvailable is true; queued
                // downloads restart only when canDownload is true.
                boolean hasWifi = CacheConditions.isStorageAvailable();
                boolean hasNetwork = CacheConditions.canDownload();
				if(host.audioService != null) {
					boolean match = host.playlist.matches(host.audioService.getPlaylist());
					// If the service plays another list, items are compared with AudioItem.empty()
					// instead of the service's current item.
					AudioItem currentItem = match ? host.audioService.getCurrentItem() : AudioItem.empty();
					int count = host.playlist.size();
					for (int t = 0; t < count; t++) {
						if(isCancelled()) break;
						AudioItem item = host.playlist.getItem(t);
						if (item != null) {
							String uri = item.uri;
							boolean isMyTrack = item.isSameAs(currentItem);
							if(host.audioCacheService.contains(uri)) {
								CacheItem cacheItem = host.audioCacheService.getItem(uri);
								// A cached entry whose file is missing, or cannot be checked, is
								// marked not downloaded.
								if (cacheItem.cached) {
									// Mark the file as not available if it is missing
									boolean exists = hasWifi && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(host.audioCacheService.getPath(cacheItem.fileName)).exists();
									if (!exists) {
										host.audioCacheService.setDownloaded(uri, false);

										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED entry not flagged as cached is confirmed as
									// downloaded if its file exists, and reset to NONE otherwise.
									boolean exists = hasWifi && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(host.audioCacheService.getPath(cacheItem.fileName)).exists();
									if (exists) {
										host.audioCacheService.setDownloaded(uri, true);
									} else {
										host.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								CacheItem.CacheState cis = cacheItem.state;
								// Queued items are downloaded again when the network allows, but
								// only for downloadable items that are not live streams.
								if(hasNetwork && cis == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										host.audioCacheService.download(item.uri);
									}
								} else if(cis == CacheItem.CacheState.PLAYING || cis == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on anything but the service's
									// current track of this list is stale and becomes STOPPED.
									if(!match || !isMyTrack) {
										host.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The service's current track gets PLAYING or STREAMING while playing,
							// or PAUSED while paused.
							if (match && isMyTrack) {
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
										host.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										host.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (host.audioService.isPaused()) {
									host.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file checks run; play states are left as they
					// are.
					int count = host.playlist.size();
					for (int t = 0; t < count; t++) {
						if(isCancelled()) break;
						AudioItem item = host.playlist.getItem(t);
						if (item != null) {
							String uri = item.uri;
							// See if the cache service has this track.
							if(host.audioCacheService.contains(uri)) {
								CacheItem cacheItem = host.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									// Mark the file as not available if it is missing
									boolean exists = hasWifi && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(host.audioCacheService.getPath(cacheItem.fileName)).exists();
									if (!exists) {
										host.audioCacheService.setDownloaded(uri, false);

										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = hasWifi && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(host.audioCacheService.getPath(cacheItem.fileName)).exists();
									if (exists) {
										host.audioCacheService.setDownloaded(uri, true);
									} else {
										host.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			} else if(host.playlist != null) {
				AudioCacheService service = host.audioCacheService;
            }
			return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object o) {
			Boolean updated = (Boolean)o;
			// Runs on the main thread: rows redraw only when something changed and the task was
			// not cancelled.
			if(!isCancelled()) {
				if (updated && host.recyclerView != null) {
					RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
        }
    }
}
