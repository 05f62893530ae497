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
 * Plays this station's fixed playlist through a bound AudioService. The controls follow the
 * service only while it holds this same playlist (isSame). Expanding, loading and saving the list
 * go through Radio111276_PlaylistManager using the file Radio111276_playlist.json.
 */
public class Radio111276 extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {

	private static boolean flagEnabled = true;
	/** The reachability checker. */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	/** The RecyclerView holding the list of tracks. */
	protected RecyclerView recyclerView;
	/** The layout manager for the RecyclerView. */
	protected LinearLayoutManager layoutManager;
	/** The station ID. */
	int stationId = -1;

	/** Whether to play the first track once the playlist is ready. */
	private boolean autoPlayPending;
	/** The index of the track to autoplay, if provided on the
	 * host {@link Activity}'s intent.
	 */
	private int autoPlayTrack = -1;

	/** The current request code. */
	private int pendingRequestCode = -1;

	/** The current request argument. */
	private int pendingRequestArg = -1;

	/** The audio player type. */
	private PlayerType playerType = PlayerType.STREAM;

	/** The toast to display messages on the UI thread. */
	private Toast toast = null;

	/** The {@link LocalBroadcastManager} for sending and receiving messages
	 *  from {@link AudioService}.
	 */
	private LocalBroadcastManager broadcastManager;

	/** The {@link BroadcastReceiver} for {@link AudioService} messages. */
	private AudioServiceReceiver audioServiceReceiver;

	/** The {@link BroadcastReceiver} for {@link SetRingtoneService} messages. */
	private SetRingtoneReceiver setRingtoneReceiver;

	/** Whether we are binding to the {@link AudioService}. */
	private boolean serviceBinding = false;

	/** Whether the activity is bound to the {@link AudioService}. */
	private boolean serviceBound = false;

	/** The connection to the {@link AudioService}. */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		/** Called when a connection to the {@link AudioService} is established. */
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// serviceBound is set before updatePlaybackUi so the UI update sees the connection;
			// audioService itself is still null-checked below.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// Update the UI
			updatePlaybackUi();

	        // If the device is in pause state, start blinking the progress
	        if (audioService != null && isPlayingThisPlaylist()
	        		&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}

	        if (playlist != null && audioService != null) {
	        	// Update our playlist if the device is still playing that playlist
	        	Playlist existingPlaylist = audioService.getPlaylist();
	        	// Only a non-empty service playlist is compared. A non-empty but different
	        	// playlist in the service is left as it is; ours is handed over only when the
	        	// service has none or an empty one.
	        	if (existingPlaylist != null && existingPlaylist.size() != 0) {
		        	boolean samePlaylist = playlist.matches(existingPlaylist);
		        	if (samePlaylist) {
		        		// The service's own instance is adopted, so the current index and player
		        		// state shown here are the ones the service advances.
		        		playlist = existingPlaylist;
			            audioService.playerType = 3;
			            audioService.setAutoPlay(false);

			            // Update the list
				        AudioListAdapter existingAdapter = (AudioListAdapter)recyclerView.getAdapter();
				        if (existingAdapter != null) {
				            existingAdapter.setPlaylist(existingPlaylist);
				        }
		        	}
		        }

	        	// If we are playing a different playlist, replace it
	        	else {
	        		// Set our playlist into the audio service
		        	audioService.setPlaylist(playlist);
		        	audioService.playerType = 3;
		            audioService.setAutoPlay(false);
	        	}

	        	// A track index from the starting intent wins over first-launch autoplay. Both
	        	// flags are cleared so a later reconnect does not start playback again.
	        	boolean canAutoPlay = audioService.isStopped()
	        			|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
	        	if (autoPlayTrack >= 0) {
	        		// If we have a track to autoplay, do that now
	        		if (canAutoPlay) {
	        			playTrack(autoPlayTrack);
	        		}
	        		autoPlayTrack = -1;
	        		autoPlayPending = false;
	        		return;
	        	}

	        	if (autoPlayPending) {
	        		// Begin playback of the first element
	        		if (canAutoPlay) {
			        	playTrack(0);
	        		}
			        autoPlayPending = false;
	        	}
			}
		}

		/** Called when the connection to the {@link AudioService} is unexpectedly lost. */
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/** Whether the progress indicator is visible in this period. */
	private boolean blinkVisible = false;

	/** The {@link BlinkTimer} to indicate the progress is paused. */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each tick flips visibility. blinkVisible starts false, so the first tick hides
				// the time.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

    /** Updates the progress bar. */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
	        // Reposts itself every 1000 ms only while the service reports playing. Pausing or
	        // stopping ends the loop until updatePlaybackUi posts it again. Position -1 shows
	        // 0:00.
	        if (audioService != null) {
		        // Update the progress bar
		        if (seekBar != null) {
		            int position = audioService.getCurrentPosition();
		            if (position != -1) {
		            	seekBar.setProgress(position);
		            	setCurrentTimeText(TimeFormatter.format(position));
		            }
		            else {
		            	seekBar.setProgress(position);
		            	setCurrentTimeText("0:00");
		            }
		            if (audioService.isPlaying()) {
				        seekBar.postDelayed(this, 1000);
			        }
		        }
		        else {
		            int position = audioService.getCurrentPosition();
		            if (position != -1) {
		            	setCurrentTimeText(TimeFormatter.format(position));
		            }
		            else {
		            	setCurrentTimeText("0:00");
		            }
		            if (audioService.isPlaying()) {
				        currentTimeView.postDelayed(this, 1000);
			        }
		        }
	        }
		}
    };

	/** The bound {@link AudioService}. */
    private AudioService audioService;

    /** The SeekBar track position. */
    private SeekBar seekBar;

	/** The current time string. */
	private TextView currentTimeView;

	/** The View for the station callsign or track title. */
	private TextView trackTitleView;

    /** The last status string. */
    private String statusText;

    /** The play menu item in the control bar. */
	private ImageButton playButton;
	/** The pause menu item in the control bar. */
	private ImageButton pauseButton;
	/** The stop menu item in the control bar. */
	private ImageButton stopButton;

	/** Whether the ringtone item is enabled in the context menu. */
	private boolean ringtoneMenuEnabled = false;

	/** Whether the notification sound item is enabled in the context menu. */
	private boolean notificationMenuEnabled = false;

	/** Whether the alarm sound item is enabled in the context menu. */
	private boolean alarmMenuEnabled = false;

	/** Whether the share item is enabled in the context menu. */
	private boolean shareMenuEnabled = true;

	/** Whether the share item is enabled in the options menu. */
	private boolean showShareAction = true;

    /** The rotation of the display. */
    private int displayRotation = -1;

	/** The custom color the user has chosen. */
    private int primaryColor = -536870913;
    /** A secondary color that works well on a white or grey background. */
    private int secondaryColor = -536870913;

    /** The playlist. */
    private Playlist playlist;

	/** Whether the playlist is expandable. */
	private boolean playlistExpandable;

    /** Handler for posting to the UI thread. */
    private final Handler handler = new Handler();

    /** The media cache service. */
    private AudioCacheService audioCacheService;

    /** Whether the cache service is bound to this activity. */
    private boolean cacheBound;

    /** The {@link ServiceConnection} to the cache service. */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			// The cache index and HTTP cache files are loaded as soon as the cache service is
			// bound.
			audioCacheService.mergeCacheFile("audio_cache.dat");
			audioCacheService.selectCache("Radio111276_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			statusPoller = null;
		}
	};

    /** The current playlist cache task. */
	private PlaylistCacheTask cacheTask;

	@SuppressWarnings("unused")
	private CacheServiceHandle statusPoller;

	/** The View for the track info dialog. */
	private View trackInfoView;

    /**
     * These track info fields go into the saved instance state so the dialog can be refilled after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem gettingTrackInfoItem;

	/** Whether track info is currently showing. */
	boolean showingTrackInfo;

	/** The AsyncTask retrieving the track info, if any. */
	TrackInfoTask gettingTrackInfoTask;

	/** The stream whose listener statistics could not be loaded last. */
	volatile String last7Html;

	/** Whether a non-configuration instance is being retained. */
	private boolean retainingInstance;

	/** The {@link BroadcastReceiver} for {@link Radio111276_PlaylistManager} messages. */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** The toolbar swatch color. */
	private int toolbarColor;

	/** Whether we should show the refresh progress in the toolbar. */
	private boolean showRefreshProgress;

	/** The refresh {@link MenuItem}. */
	private MenuItem refreshMenuItem;

	/** Whether the refresh menu item will be present in the options menu. */
    private boolean needRefreshAction;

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

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio111276_activity_title);

		// Inflate the player controls
    	ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    	if (viewStub != null) {
	    	viewStub.setLayoutResource(R.layout.radio_controls);
	    	// With an inflated id of -1, the inflated root keeps the id declared in
	    	// radio_controls.
	    	viewStub.setInflatedId(-1);
	    	View inflated = viewStub.inflate();
	    	if (inflated == null) {
	    		// problem occurred
	    		viewStub.setVisibility(View.GONE);
	    	}
		}

		// Set up the player button event handlers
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(Radio111276.this);
        recyclerView.setLayoutManager(layoutManager);

		// -1 means not set yet; the id is then taken from StationUtils.
		if (stationId == -1) {
			stationId = StationUtils.getStationId(this);
		}

        // trackInfoPending also turns true when a track info fetch was under way, not only when
        // the dialog was showing.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
        	// Whether we are displaying track information
        	trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = trackInfoPending;

	        last7Html = savedInstanceState.getString("LastBad7Html");

			// Retrieve track information
        	gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
	        if (gettingTrackInfoItem != null) {
	        	trackInfoPending = true;
	        }
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

	        // Restore status text
	        statusText = savedInstanceState.getString("StatusText");
	        if (statusText != null) {
	        	setTrackTitle(statusText);
	        }

	        // Check whether the refresh progress was animating
        	showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent startingIntent = getIntent();
		boolean fromNotification = false;
        if (startingIntent != null) {
			autoPlayTrack = savedInstanceState == null ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;

			fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay the first track if this is the first launch
        if (savedInstanceState != null
        		|| fromNotification) {
        	// Autoplay happens only on a fresh launch. A recreated activity, or one opened from
        	// the playback notification, must not restart the track.
        	autoPlayPending = false;
        }
        else {
        	autoPlayPending = true;
        }

        // While the manager is loading or expanding, its broadcast delivers the playlist, so
        // nothing is built here.
        if (!Radio111276_PlaylistManager.isLoadingOrExpanding(this)) {
			// Parse the tracks list
			playlistExpandable = Playlist.isExpandable(this,
	        		R.array.Radio111276_track_types,
	        		R.array.Radio111276_track_files);
	        if (playlistExpandable) {
	        	// Load the playlist from the manager service
	        	needRefreshAction = true;
	        	// 86400000 ms is 24 hours, so a saved playlist up to a day old is accepted. When
	        	// the track info dialog or its fetch is being restored, the limit passed is 0
	        	// instead.
	        	loadPlaylist(showingTrackInfo || trackInfoPending ? 0L : 86400000L);
	        }
			else {
				// Build a playlist from the same arrays
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				// Same name as in reloadPlaylist; keep both in step.
				playlistExpander.path = "Radio111276/radio_playlist_482859_504518_111276";
				playlistExpander = playlistExpander.withResources(this, R.array.Radio111276_track_files,
						R.array.Radio111276_track_titles, R.array.Radio111276_track_descriptions,
						R.array.Radio111276_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = resolvePlaylistMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();

		        // Connect it to the adapter
		        refreshPlaylistView();
			}
        } else {
        	// Without saved state the expandable flag is unknown here. It is recomputed so the
        	// refresh action appears.
        	if (savedInstanceState == null) {
	        	needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
		        		R.array.Radio111276_track_types,
		        		R.array.Radio111276_track_files);
			}

        	// Show progress while the playlist is expanding
        	if (Radio111276_PlaylistManager.isExpanding(this)) {
        		startRefreshAnimation();
        	}
        }

        // Use the volume controls to adjust media volume in the activity
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load and display an ad, if appropriate
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }

        // -1 takes the primary color from the toolbar theme.
        applyColorScheme(-1);
	}

	@Override
	public void onBackPressed() {
		// Call the superclass
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(Radio111276.this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
		        dialog = new AlertDialog.Builder(Radio111276.this)
								.setTitle(R.string.track_info_dialog_title)
		        				.setView(trackInfoView)
		        				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		        					@Override
			        				public void onClick(DialogInterface dialog, int which) {
			        					// Both ways of closing clear showingTrackInfo, so the
			        					// dialog is not reopened from saved state.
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
				break;
			// The cancel listener calls removeDialog. The next showDialog(3) then builds a new
			// dialog, and onPrepareDialog starts a fresh fetch.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(Radio111276.this);
		        progressDialog.setMessage(getString(R.string.getting_track_info));
		        progressDialog.setIndeterminate(true);

		        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		            @Override
		            public final void onCancel(DialogInterface dialog) {
		                if (gettingTrackInfoTask != null) {
		                    gettingTrackInfoTask.cancel(true);
							gettingTrackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
		                }
		            }
		        });
		        dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		// Return the dialog
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        switch (id) {
        	case 2:
				if (showingTrackInfo
					&& trackInfoView != null) {
					// Set text on the title field
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
											: getString(R.string.track_has_no_title));
					}

					View artistHeading = (View)trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = (View)trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Show artist text, if we have any in the metadata
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						// Show artist text
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						// Hide artist text
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = (View)trackInfoView.findViewById(R.id.album_heading);
					View albumLine = (View)trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					// Show album text, if we have any in the metadata
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						// Show album text
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						// Hide album text
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = (View)trackInfoView.findViewById(R.id.year_heading);
					View yearLine = (View)trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					// Show year text, if we have any in the metadata
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						// Show year text
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						// Hide year text
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = (View)trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					// Show shoutcast text, if we have any
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						// Show shoutcast text
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						// Hide shoutcast text
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = (View)trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = (View)trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					// Show the description text
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						// Show description text
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Restore the saved scroll position
							ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								final ScrollView finalScroller = scroller;

								// Posted so the scroll runs after the description has been laid
								// out; before layout there is nothing to scroll.
								scroller.post(new Runnable() {
									@Override
									public void run() {
										finalScroller.scrollTo(0, trackInfoScrollY);
						            }
						        });
							}
						}
					}
					else {
						// Hide description text
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
	            break;

        	case 3:
	            // Fetch track info if user chose that option
				final AudioItem item = gettingTrackInfoItem;
	            if (item != null) {
	            	if (item.type.isLiveStream()) {
	            		// A stream whose stats failed before (its URL is in last7Html) is not
	            		// queried again; the dialog opens with empty stats.
	            		if (isNewHtml(item.uri)) {
							// Retrieve the listener statistics
				            this.gettingTrackInfoItem = item;

							MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
				            	@Override
				            	public void onResult(final ListenerStats listenerStats) {
									// A failed fetch arrives here as null, after onError.
									showTrackInfo(item, listenerStats);
				            	}

				            	@Override
				            	public void onError(String url, int errorCode) {
				            		// Do not query this stream again
				            		last7Html = item.uri;
				            	}
				            };

				            // Execute the task
				            MetadataFetchTask streamInfoTask = new MetadataFetchTask(listener);
				            // Stored so the progress dialog's cancel listener and onDestroy can
				            // cancel it.
				            this.gettingTrackInfoTask = streamInfoTask;

							streamInfoTask.execute(item.uri);
							return;
	            		}
            			showTrackInfo(item, ListenerStats.empty());
            			return;
	            	}

			        this.gettingTrackInfoItem = item;

            		TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo result) {
							// The results are posted to handler, which was created with the
							// activity, so the dialog calls run on the activity's thread.
							gettingTrackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										// Without tags (null result) the item's own title is shown.
										trackInfoTitle = result != null && result.title != null && result.title.length() > 0 ? result.title : item.title;
										trackInfoAlbum = result != null ? result.album : null;
										trackInfoArtist = result != null ? result.artist : null;
										trackInfoYear = result != null ? result.year : null;
										// Asset and stream metadata carry no listener stats, so
										// that section is hidden.
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}

						public void onTrackInfoError(final AudioItem result, Exception e) {
							gettingTrackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showToast(getString(R.string.error_getting_track_info));
									}
								});
							}
						}
					};

	            	// Execute the task
	            	if (item.isAsset()) {
		            	AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
			            this.gettingTrackInfoTask = assetInfoTask;

			        	// This is an asset file info task
						try {
			            	String asset = item.uri;
			            	// Asset files may be in a subfolder
			            	String folder = (playlist != null) ? playlist.folder : null;
			            	// Example: folder "music" and URL "a.mp3" open the asset
			            	// "music/a.mp3". A null or empty folder means the asset is at the
			            	// root.
			            	if (folder != null && !"".equals(folder)) {
			            		asset = folder + "/" + asset;
			            	}
			            	AssetFileDescriptor fd = getAssets().openFd(asset);
			            	assetInfoTask.execute(fd);
			            	return;
						}
						catch (IOException e) {
							// An asset that cannot be opened takes the same path as a metadata
							// error: the dialog is removed and a toast is shown.
							e.printStackTrace();
							gettingTrackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showToast(getString(R.string.error_getting_track_info));
									}
								});
							}
							return;
						}
	            	}

	            	// This is a stream audio info task
	            	StreamInfoTask metadataTask = new StreamInfoTask(listener);
		            this.gettingTrackInfoTask = metadataTask;
					metadataTask.execute(item.uri);
					return;
				}
	            else {
					// With no item to look up, the progress dialog is closed with an error.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								showToast(getString(R.string.error_getting_track_info));
							}
						});
					}
				}
	            break;
        }
	}

	/**
	 * True only for a non-null URL that is not the one whose stats last failed.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(last7Html);
	}

	/** Shows the track info dialog for an item. */
	void showTrackInfo(final AudioItem item, final ListenerStats listenerStats) {
		gettingTrackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, listenerStats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/** Fills the track info fields from an item and its listener statistics. */
	private void setTrackInfo(AudioItem item, ListenerStats listenerStats) {
		String shoutcast;
		// ListenerStats.empty() is compared by reference. Only real stats fill the shoutcast
		// section; otherwise it stays empty and hidden.
		if (listenerStats != null && listenerStats != ListenerStats.empty()) {
			String separator = System.getProperty("line.separator");
			// Example: item title "Station" and song "Tune" give "Station", a blank line, then
			// "Tune". With no song title, the item title is used alone.
			trackInfoTitle = listenerStats.getSongTitle().length() > 0
					? item.title + separator + separator + listenerStats.getSongTitle()
					: item.title;
			shoutcast = new StringBuilder()
					.append(getString(listenerStats.streamStatus != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(listenerStats.currentListeners),
							Integer.valueOf(listenerStats.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(listenerStats.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(listenerStats.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(listenerStats.bitrate))).toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Cleared so values from a track shown earlier do not remain.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	protected void onPause() {
        super.onPause();
        // Keep track of the current screen position
        savePlaybackState();
		// Reset on every pause; onRetainCustomNonConfigurationInstance sets it again when an
		// instance is retained.
		retainingInstance = false;
	}

	/** Returns the activity title for analytics. */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio111276_activity_title);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set before the superclass call, so it already holds while the instance is being
		// retained.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// An absent key restores as null, so no fetch is resumed.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", last7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view, because trackInfoScrollY is not updated
		// while the user scrolls.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onDestroy() {
		if (gettingTrackInfoTask != null) {
			gettingTrackInfoTask.cancel(true);
			gettingTrackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch color. The text color is applied regardless, and applyColorScheme
		// falls back to the theme color when that is -1 too.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyColorScheme(textColor);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Update the {@link AudioService}
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

        // Update the playlist
        if (playlist != null) {
        	playlist.repeatMode = mode;
        }

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the mode is stored before this returns.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Update the playlist
        if (playlist != null) {
        	playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;

		// Get the playlist from the audio service, if possible
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

        if (servicePlaylist != null) {
            // Update the audio service's playlist mode
        	servicePlaylist.shuffleMode = mode;
        }

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused so a new message replaces the one showing instead of queuing
			// behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Set up the share item in the Action Bar
		if (showShareAction) {
	        MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for an expandable playlist. A refresh requested before the
		// menu existed starts its animation now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// If a refresh is running, start the progress animation
			if (showRefreshProgress) {
		    	startRefreshAnimation();
			}
		}

		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Call the superclass
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // false lets the superclass see the item too. The shuffle cases act and still pass the
        // item on.
        boolean result = true;
        switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		        break;
			case R.id.refresh:
				// Keep track of the current screen position
				savePlaybackState();

				reloadPlaylist();

				getEventKey();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					result = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					result = false;
				}
				break;
			case R.id.share:
		        // Share text order: the service's now-playing text plus the current item's
		        // shareable URL; else the selected item of this playlist; else the station name.
		        // The no_track placeholder never counts as a title.
		        String message = "";

				// If the track is playing, return the track's title
		        if (audioService != null && audioService.hasCurrentTrack()) {
				    String trackTitle = audioService.getNowPlayingText();
				    if (trackTitle != null && trackTitle.length() > 0
				    		&& !trackTitle.equals(getString(R.string.no_track))) {
					    message = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + currentItem.uri;
					}
				}
				else {
					// If there is a current track, include it
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						message = buildListeningText(playlist.getCurrentItem());
					}
				}

				// If there was no track, return the station name
				if (message.length() == 0) {
					String label = StationUtils.getStationName(this, stationId);

					message = getString(R.string.listening_to, label);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, message);

				startActivity(intent);
		    	break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				break;

			default:
				result = false;
		}

        // Return true if some action was performed
		if (result) {
			return true;
		}

		// Call the superclass
		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		// If not handled, return false
		return false;
	}

	@Override
    protected void onRestart() {
		super.onRestart();

		// An expanded playlist is expanded again from resources. A saved one is loaded if at most
		// 86400000 ms (24 h) old. Other statuses do nothing.
		if (playlistExpandable) {
			AdHelper.refresh();

			// If we have a saved playlist, reload it
			PlaylistStatus playlistStatus = Radio111276_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				reloadPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
    }

	@Override
	protected void onStart() {
		super.onStart();

		// Set the audio player type to use
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service so we can send it Intents
    	if (!serviceBound && !serviceBinding) {
		    // serviceBinding stops a second bindService while the first connection is pending.
		    // onStop resets it together with serviceBound.
		    serviceBinding = true;
			Intent bindIntent = new Intent("com.fenvanix.wisconsinusa.audio.action.START", null,
					Radio111276.this, AudioService.class);
			// 3 is the player type this activity passes on every call and intent to AudioService;
			// keep all of them equal.
			bindIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    	}

		// Register our audio service receiver
		if (audioServiceReceiver == null) {
    		// Receivers are registered once per start and unregistered in onStop. The null checks
    		// prevent double registration.
    		IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED");
    		filter.addAction("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.wisconsinusa.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null) {
		    	broadcastManager.registerReceiver(audioServiceReceiver, filter);
		    }
    	}

    	// Register our ringtone service receiver
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		    setRingtoneReceiver = new SetRingtoneReceiver();
		    if (setRingtoneReceiver != null) {
	        	broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		    }
    	}

		// Register our playlist manager receiver
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.Radio111276.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111276.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111276.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistManagerReceiver = new PlaylistManagerReceiver();
		    if (playlistManagerReceiver != null) {
	        	broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		    }
		}

		// Update the media state
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

	    // Save the playlist, if appropriate
    	if (playlistExpandable
    			&& !Radio111276_PlaylistManager.isSavingOrExpanding(Radio111276.this)) {
			// Saving is skipped while the manager is already saving or expanding. An expand saves
			// its own result.
			savePlaylist();
		}

		// Stop the cache task
		if (cacheTask != null) {
			// The cache task reads this activity's fields on a worker thread, so it is cancelled
			// when the activity stops.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the service
		if (serviceBound || serviceBinding) {
	    	unbindService(audioServiceConnection);
	    	serviceBound = false;
	    	serviceBinding = false;
	    }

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

		// Clear the views
		trackTitleView = null;
		// Dropped so the views are looked up again after a restart.
		seekBar = null;

		// Stop progress on the menu action view
		stopRefreshAnimation();

		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Implements event handlers. */
	@Override
	public void onClick(View v) {
		// Do nothing if no view was sent
    	if (v == null) {
    		return;
    	}

    	// Get the ID of the view clicked
		int id = v.getId();

    	// Play button
    	if (id == R.id.play) {
            if (audioService != null) {
            	// Update the playlist in the audio service
            	audioService.setPlaylist(playlist);
	            audioService.playerType = 3;

	            Intent playIntent = new Intent(audioService.getPlayAction(), null,
	    				this, audioService.getClass());
	            // Without a playlist the service is told to start at index 0.
	            int trackIndex = (playlist != null
	            		? playlist.getCurrentIndex()
	            		: 0);

		        playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", trackIndex);
	            playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);

	            startService(playIntent);

				getEventKey();
				getActivityTitleForAnalytics();
			}
    	}

    	// Pause button
    	else if (id == R.id.pause) {
            if (audioService != null) {
            	Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass());
				startService(pauseIntent);
			}
    	}

    	// Stop button
    	else if (id == R.id.stop) {
    		if (audioService != null) {
            	Intent stopIntent = new Intent(audioService.getStopAction(), null,
	    				this, audioService.getClass());
				startService(stopIntent);
			}
    	}

    	// Previous track button
    	else if (id == R.id.prev) {
        	// Change track in the audio service
	    	if (isPlayingThisPlaylist()) {
      			// When the service plays this playlist, the service changes track. Otherwise only
      			// the selection in the list moves and nothing plays.
      			Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                		this, audioService.getClass());
				startService(prevIntent);
			}

			// Otherwise, just change the app's selected track in the playlist
			else if (playlist != null) {
    			// Select the previous track in the playlist
				playlist.previous();

		    	RecyclerView.Adapter existingAdapter = recyclerView.getAdapter();
				if (existingAdapter != null) {
			    	// Refresh the track list view
				    existingAdapter.notifyDataSetChanged();
			    }
    		}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
    		}
    	}

		// Next track button
    	else if (id == R.id.next) {
        	// Change track in the audio service
	    	if (isPlayingThisPlaylist()) {
      			Intent nextIntent = new Intent(audioService.getNextAction(), null,
                		this, audioService.getClass());
				startService(nextIntent);
			}

			// Otherwise, just change the app's selected track in the playlist
			else if (playlist != null) {
    			// Select the next track in the playlist
				playlist.advance(Playlist.AdvanceReason.MANUAL);

		    	RecyclerView.Adapter existingAdapter = recyclerView.getAdapter();
				if (existingAdapter != null) {
			    	// Refresh the track list view
				    existingAdapter.notifyDataSetChanged();
  			    }
    		}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
    	}

    	// Shuffle mode button
		else if (id == R.id.indicator_shuffle) {
			if (resolvePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
	    		setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
    					getString(R.string.audio_shuffle_is_on));
			}
			else {
	    		setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
	    				getString(R.string.audio_shuffle_is_off));
			}
	    }

    	// Repeat mode button
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode currentMode = (playlist != null && playlist.repeatMode != null
					? playlist.repeatMode
					: Playlist.RepeatMode.OFF);

			switch (currentMode) {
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
	    }
	}

	private void setTrackTitle(String title) {
		// Kept even when the view is missing, so onSaveInstanceState can still save it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/** Shows the pause button while playing and the play button otherwise. */
	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while playing and while the service holds this playlist.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/** Selects a track and starts playing it in the {@link AudioService}. */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		// Playback starts only when the adapter has an item at this index and the service is
		// bound. Otherwise only the local current index changes.
		if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Dropping the cached title view makes updatePlaybackUi look it up again.
			// updatePlaybackUi writes the now-playing title only while this reference is null.
			trackTitleView = null;
			// Not bound yet: bind with the same intent and return. onServiceConnected then updates
			// the UI.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			// No valid track for the view
			return;
		}

		// Play the selected track
		playTrack(index);

		getEventKey();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		// The group id selects the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share).
		// The item id carries the track index, which onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				String title = audioItem.title;
				contextMenu.setHeaderTitle(title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Add buttons if the menu is enabled
			if (ringtoneMenuEnabled && hasPhoneService()) {
				// Offered only on devices with phone service; setItemAsSound refuses a ringtone
				// without it as well.
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();

		// Do nothing for a root menu
		if (index == -1) {
			// Item id -1 marks a menu item without a track index.
			return super.onContextItemSelected(item);
		}

		// Track info
		int groupId = item.getGroupId();
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					gettingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		Intent intent = null;

		switch (groupId) {
			case 1:
				// Set the track as the ringtone
				if (ringtoneMenuEnabled) {
					// If we cannot write system settings, prompt the user for permission
					if (canWriteSettings()) {
						// WRITE_SETTINGS is checked first; saveAudioAs then checks the storage
						// permission.
						saveAudioAs(1, index);
					}
					else {
						requestWriteSettings(1, index);
					}
					return true;
				}
				break;

			case 2:
				// Set the track as the notification sound
				if (notificationMenuEnabled) {
					// If we cannot write system settings, prompt the user for permission
					if (canWriteSettings()) {
						saveAudioAs(2, index);
					}
					else {
						requestWriteSettings(2, index);
					}
					return true;
				}
				break;

			case 3:
				// Set the track as the alarm
				if (alarmMenuEnabled) {
					// If we cannot write system settings, prompt the user for permission
					if (canWriteSettings()) {
						saveAudioAs(3, index);
					}
					else {
						requestWriteSettings(3, index);
					}
					return true;
				}
				break;

			case 4:
				if (shareMenuEnabled) {
					// Share the item
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
					        // Build and return the text message
							String message = buildListeningText(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, StationUtils.getStationName(this, stationId));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;

			case 11:
				// Download and play the media
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code. PendingIntent matching
						// ignores extras, so a reused code would return an earlier intent carrying
						// the old track index.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.fenvanix.wisconsinusa.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX",
									Radio111276_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TITLE", title);
						}

						// Set an intent to load the playlist if the service has been killed by the OS
						Intent loadPlaylistIntent = Radio111276_PlaylistManager.createLoadIntent(this, "Radio111276_playlist.json");
						PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this,
								RequestCodes.next(), loadPlaylistIntent, 0);
						playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// Cache the file and launch the player upon success
							if (audioCacheService != null) {
								// A bound cache service downloads directly. Otherwise the request
								// goes by intent, and the PendingIntent starts playback once the
								// download succeeds.
								audioCacheService.download(audioItem.uri,
										false, true, pendingIntent);
							}
							else {
								Intent cacheIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
					    		cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
					    		cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
					    		cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", pendingIntent);
					    		startService(cacheIntent);
					    	}

							getEventKey();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;

			case 12:
				// Cache the media
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						}
						else {
							Intent cacheIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
				    		cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
				    		cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
				    		startService(cacheIntent);
				    	}
				    }
				}

				return true;

			case 13:
				// Stop downloading the media
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;

			case 14:
			case 15:
				// Start playing the selected track
				playTrack(index);

				getEventKey();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop act only when the service holds this playlist and this track is its
			// current one.
			case 16:
				// Pause the selected track
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
		        	audioService.setAutoPlay(false);

		            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                			this, audioService.getClass());
    				startService(pauseIntent);
				}
	            return true;

			case 17:
				// Stop playing the selected track
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
		        	audioService.setAutoPlay(false);

		            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                			this, audioService.getClass());
    				startService(stopIntent);
	   	        }
	            return true;

			case 18:
				// Reset the download of the selected track
				if (audioService != null && playlist != null) {
					boolean result = false;
					// If the track is the one playing, playback stops before its download is
					// reset.
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						// Stop playing the audio service
						audioService.playerType = 3;
			        	audioService.setAutoPlay(false);
			        	audioService.stopPlayback();

						if (audioCacheService != null) {
							audioCacheService.setLength(playlist.getUri(index), 0);
						}
						result = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setLength(playlist.getUri(index), 0);
						result = true;
					}

					if (result) {
		            	RecyclerView.Adapter existingAdapter = recyclerView.getAdapter();
			            if (existingAdapter != null) {
			            	existingAdapter.notifyDataSetChanged();
			    		}
					}
		   	    }
	            return true;

			case 19:
				// Delete the selected track's downloaded media
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteDownload(audioItem.uri);
						}
						else {
							Intent deleteIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
				    		deleteIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
				    		startService(deleteIntent);
						}
					}
				}
				return true;

			default:
				// Call the superclass
				return super.onContextItemSelected(item);
        }

		return true;
	}

    /** Returns a standard message for the selected tracks metadata. */
    private String buildListeningText(AudioItem item) {
        // Build the text
    	String artistAlbumYear = "";
    	if (item != null) {
	        // Get the artist metadata
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;

		        boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
		        boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
		        boolean haveYear = (trackYear != null && trackYear.length() > 0);

		        artistAlbumYear = trackTitle;
		        if (haveArtist || haveAlbum || haveYear) {
					// Show the artist text
					artistAlbumYear = trackTitle + " (";
			        if (haveArtist) {
				        artistAlbumYear = artistAlbumYear + trackArtist;
				        if (haveAlbum) {
					        artistAlbumYear = artistAlbumYear + ", " + trackAlbum;
				            if (haveYear) {
					            artistAlbumYear = artistAlbumYear + ", " + trackYear;
				            }
				        }
				        else if (haveYear) {
					        artistAlbumYear = artistAlbumYear + ", " + trackYear;
				        }
			        }
			        else
			        if (haveAlbum) {
				        artistAlbumYear = artistAlbumYear + trackAlbum;
				        if (haveYear) {
					        artistAlbumYear = artistAlbumYear + ", " + trackYear;
				        }
			        }
			        else
			        if (haveYear) {
				        artistAlbumYear = artistAlbumYear + trackYear;
			        }
					artistAlbumYear += ")";
				}

				if (item.hasShareableUri()) {
					if (artistAlbumYear.length() > 0) {
						artistAlbumYear += " ";
					}
					artistAlbumYear += item.uri;
				}
			}
			else {
				String mediaUrl = item.uri;
				if (mediaUrl != null && mediaUrl.length() > 0) {
					artistAlbumYear = item.uri;
				}
			}
        }

        return artistAlbumYear.length() > 0 ? getString(R.string.listening_to, artistAlbumYear) : "";
    }

    private void saveAudioAs(final int ringtoneType, final int index) {
        // Keep request code
        pendingRequestCode = ringtoneType;
        // A permission result reports only the request code. So the sound type is used as the
        // request code (1, 2 or 3), and the track index waits in pendingRequestArg.
        pendingRequestArg = index;

        // If we cannot write to external storage, prompt the user for permission
	    if (ContextCompat.checkSelfPermission(Radio111276.this,
	    		android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
	        // When a rationale is due, the request is made only after the user accepts the
	        // explanation. Declining or cancelling clears the pending request.
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            		android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	        	// Show an explanation to the user *asynchronously* -- don't block
	            // this thread waiting for the user's response! After the user
	            // sees the explanation, try again to request the permission.
        		DialogInterface.OnClickListener listener
        				= new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode still holds ringtoneType here, so the result
								// maps back to the sound type.
								ActivityCompat.requestPermissions(Radio111276.this,
									new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
                    			pendingRequestCode = -1;
                    			pendingRequestArg = -1;
                    			break;
						}
                	}
                };

        		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
    					pendingRequestCode = -1;
    					pendingRequestArg = -1;
					}
        		};

            	showPermissionDialog(getString(R.string.file_save_permission_request),
        				listener, cancelListener);
            }
	        else {
	            // No explanation needed, we can request the permission.
		        ActivityCompat.requestPermissions(Radio111276.this,
		        		new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
		        		ringtoneType);
	        }
		}
	    else {
            // Permission has already been granted
	        switch (ringtoneType) {
	            case 1:
	                setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
	                break;

	            case 2:
	            	setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
	                break;

	            case 3:
	            	setItemAsSound(index, RingtoneManager.TYPE_ALARM);
	                break;

	            default:
	                break;
	        }

		    // Cleared after use so a later onActivityResult does not repeat the action.
		    pendingRequestCode = -1;
		    pendingRequestArg = -1;
		}
    }

    @Override
    public void onRequestPermissionsResult(int ringtoneType, String[] permissions,
    										int[] grantResults) {
        // Request codes 1, 2 and 3 match the sound types from saveAudioAs. An empty grantResults
        // means the request was cancelled.
        switch (ringtoneType) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    	            setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    	            setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    	            setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
            	super.onRequestPermissionsResult(ringtoneType, permissions, grantResults);
            }
        }

		// Cleared for every request, whether granted or not.
		pendingRequestCode = -1;
		pendingRequestArg = -1;
    }

    private void requestWriteSettings(final int ringtoneType, final int index) {
        // Keep request code
        pendingRequestCode = ringtoneType;
        pendingRequestArg = index;

		DialogInterface.OnClickListener listener
				= new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			            intent.setData(Uri.parse("package:com.fenvanix.wisconsinusa"));
			            // 50 identifies the write-settings screen in onActivityResult.
			            startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
            			pendingRequestCode = -1;
            			pendingRequestArg = -1;
            			break;
				}
        	}
        };

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		};

    	showPermissionDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
    		// The permission is checked again instead of trusting resultCode. On success
    		// saveAudioAs continues with the stored type and index, now checking the storage
    		// permission.
    		if (canWriteSettings()) {
				// -1 in either field means the request was abandoned.
				if (pendingRequestCode != -1
						&& pendingRequestArg != -1) {
					saveAudioAs(pendingRequestCode, pendingRequestArg);
    			}
    		}
			else {
    			pendingRequestCode = -1;
    			pendingRequestArg = -1;
			}
    	}

        // Call the superclass
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
    	// Before API 23 (Android 6.0), WRITE_SETTINGS is granted at install, so the result stays
    	// true.
    	boolean result = true;
	    // If we have to write settings to the system, prompt the user for permission
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	result = Settings.System.canWrite(this);
	    }
	    return result;
    }

	private void showPermissionDialog(String message,
    					DialogInterface.OnClickListener listener,
    					DialogInterface.OnCancelListener cancelListener) {
		// One listener handles both buttons and tells them apart by which.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void setItemAsSound(int index, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise a toast names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            // Get the playlist
            if (playlist != null) {
            	// Get the selected item
            	AudioItem selectedItem = (playlist.isValidIndex(index)
						? playlist.getItem(index)
						: null);
				if (selectedItem != null) {
					// Do not process live streams
					if (selectedItem.type.isLiveStream()) {
						// Live streams cannot become a ringtone, notification or alarm sound.
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// Check if we have phone service
					boolean hasPhoneService = hasPhoneService();

					if (!hasPhoneService && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Radio111276.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", selectedItem);
					setRingtoneIntent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(setRingtoneIntent);
				}
				else {
					Toast.makeText(Radio111276.this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			}
			else {
				Toast.makeText(Radio111276.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		}
	    else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	    }
    }

    private String getSoundTypeLabel(int ringtoneType) {
    	String result;
    	switch (ringtoneType) {
    		case RingtoneManager.TYPE_RINGTONE:
    			result = getString(R.string.ringtone);
    			break;

  		    case RingtoneManager.TYPE_NOTIFICATION:
               	result = getString(R.string.notification_sound);
            	break;

   		    case RingtoneManager.TYPE_ALARM:
              	result = getString(R.string.alarm_sound);
               	break;

   		    default:
   		    	// Only the three RingtoneManager types are valid; any other value throws.
   		    	throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}

		return result;
    }

	/** Broadcast receiver for {@link SetRingtoneService} messages. */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	        // Get intent extras
        	String action = intent.getAction();
	    	if ("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
	    		// Intent: ringtone set
	    	}
	    	else
	    	if ("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR".equals(action)) {
	    		// Intent: error occurred
	    	}
        }
	}

	/** Broadcast receiver for {@link Radio111276_PlaylistManager} messages. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	        // Get intent extras
        	String action = intent.getAction();
			// samePlaylist is computed from the old playlist before it is replaced. It is true
			// when the service has no playlist or already holds this one, and only then is the new
			// list pushed to the service.
			if ("com.fenvanix.wisconsinusa.Radio111276.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Intent: playlist loaded successfully
				boolean samePlaylist = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist)));

				// Load the new playlist
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

				// Update the current list with the new playlist
				Playlist newPlaylist = Radio111276_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;

					// Repeat is reset to OFF on every load, and shuffle comes from
					// resolvePlaylistMode, not from the loaded file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylistState(playlist);

					// Update the UI
					refreshPlaylistView();

					// Saved right after loading so the file holds the merged current index and the
					// modes set above.
					savePlaylist();

					// Set up the playlist in the audio service
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
				        audioService.playerType = 3;
					}

					updatePlaybackUi();

			        // If the device is in pause state, start blinking the progress
			        if (audioService != null && isPlayingThisPlaylist()
			        		&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			}
			else
			if ("com.fenvanix.wisconsinusa.Radio111276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Intent: playlist could not be loaded
				reloadPlaylist();
			}
			else
			if ("com.fenvanix.wisconsinusa.Radio111276.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Intent: playlist expanded and saved successfully
				boolean samePlaylist = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist)));

				// Load the new playlist
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

				// Update the current list with the new playlist
				Playlist newPlaylist = Radio111276_PlaylistManager.getLoadedPlaylist();

				// No savePlaylist here: reloadPlaylist asks the manager to save after expanding.
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylistState(playlist);

					// Update the UI
					refreshPlaylistView();

					// Set up the playlist in the audio service
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
				        audioService.playerType = 3;
					}
				}

				// Stops the animation started by reloadPlaylist, whether or not a playlist came
				// back.
				stopRefreshAnimation();
			}
			else if ("com.fenvanix.wisconsinusa.Radio111276.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Intent: playlist saved successfully
			}
			else if ("com.fenvanix.wisconsinusa.Radio111276.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Intent: playlist error occurred
				String statusValue = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// valueOf throws on an unknown name, so the STATUS extra must be a
					// PlaylistStatus name. ERROR_LOADING and ERROR_SAVING need no UI change here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
						case ERROR_EXPANDING:
							// Stop the refresh animation, if it is still spinning
							stopRefreshAnimation();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	/** Keeps the track position and state of the {@link AudioService}'s playlist in a new playlist, then hands it to the service. */
	private void mergePlaylistState(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null) {
				Playlist.ensureInitialized();
				// playlist here is the field, which both callers have already set to newPlaylist.
				// When the service's list differs from it but is the same logical list, its
				// current track is carried over. A list that is not the same returns without
				// handing anything to the service.
				if (!existingPlaylist.equals((Object)playlist)) {
					if (!existingPlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the item the service is
					// playing. Otherwise the playing item is looked up in the new list, first as
					// an item and then by URL; -1 means not found.
					int position = existingPlaylist.getCurrentIndex();
					if (position == -1
							|| !AudioItem.areSame(existingPlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							position = newPlaylist.indexOf(currentAudioItem);
							if (position == -1) {
								// Now search by path
								position = newPlaylist.indexOfUri(currentAudioItem.uri);
							}
						}
						else {
							position = -1;
						}
					}
					// An index that was not found or is out of range leaves the new playlist's own
					// current index.
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}

				// Update the new playlist with the {@link AudioService}'s last state
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Reached whenever the service is bound, including when it had no playlist yet.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/** Broadcast receiver for {@link AudioService} messages. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/** Reacts to audio notifications. */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the Intent's action string
          	String action = intent.getAction();

			// If we are not currently playing, do not change the UI
			if (!isPlayingThisPlaylist()) {
				// Broadcasts about another playlist must not change this screen's controls.
				return;
			}

	    	if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action)) {
	    		String stateString = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
	    		intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);
	    		// valueOf throws on a missing or unknown name, so the STATE extra must be a
	    		// PlaybackState name.
	    		AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

	            switch (state) {
	                case Preparing: {
	                	if (audioService != null) {
		                	setTrackTitle(audioService.getNowPlayingText());
	                	}

	                	// Show the pause button and hide the play button
						updatePlayPauseButtons(true);

						// Stop the blinking and show the time
	                	if (progressBlinker != null
	                			&& currentTimeView != null) {
			            	progressBlinker.stop();
		                	currentTimeView.setVisibility(View.VISIBLE);
	                	}

	                    // Reset the progress indicator
					    if (seekBar != null) {
	                        seekBar.setProgress(0);
					    }
	                    setCurrentTimeText("0:00");
	                    break;
	                }

	                case Stopped: {
					    // Set the progress indicator to 0
	            	    if (seekBar == null) {
	            		    seekBar = (SeekBar)findViewById(R.id.seekbar);
	            		}
	            		if (seekBar != null) {
	                        seekBar.setProgress(0);
	            		}
	            		setCurrentTimeText("0:00");

	    				// Show the Play button and hide the Pause button
	                	updatePlayPauseButtons(false);

			            // Stop the blinking and show the time
			            if (progressBlinker != null
			              	&& currentTimeView != null) {
			            	progressBlinker.stop();
			            	currentTimeView.setVisibility(View.VISIBLE);
			            }

			            // Clear the track title
			            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
			                // Same rule as the now-playing broadcast: the placeholder stays, any
			                // other title is cleared.
			                setTrackTitle("");
			            }
					    break;
	                }

	                case Playing: {
	                	updatePlaybackUi();

	                	// Show pause button, hide the play button
	                	updatePlayPauseButtons(true);

	                	// Stop the blinking and show the time
	                	if (progressBlinker != null
	                			&& currentTimeView != null) {
	                		progressBlinker.stop();
	                		currentTimeView.setVisibility(View.VISIBLE);
	                	}

	                	break;
	                }

	                case Paused: {
	    				// Show the Play button and hide the Pause button
	                	updatePlayPauseButtons(false);

	    	            // Start the blinking text view
		                if (progressBlinker != null) {
		                	progressBlinker.start();
		                }

		                break;
	                }

	                default:
	                	break;
	            }

	            // Tell the list to update its UI
				RecyclerView.Adapter existingAdapter = recyclerView.getAdapter();
	            if (existingAdapter != null) {
	            	existingAdapter.notifyDataSetChanged();
	            }
	    	}

	    	else if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the playback position
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}

				else {
					int currentPosition = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
			    }
	    	}

    		else if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Retrieve metadata
    			String nowPlayingText = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
    			// An empty now-playing text shows the no_track placeholder. While stopped, any
    			// other text is cleared unless the placeholder is already showing.
    			if (nowPlayingText == null
    					|| nowPlayingText.length() == 0) {
    				nowPlayingText = getString(R.string.no_track);
    			}
    			else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
    				if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
    					nowPlayingText = "";
		            }
    			}

    			setTrackTitle(nowPlayingText);
    		}

    		else if ("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(action)) {
    			// Intent: track changed
			}

    		else if ("com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action)) {
    			// Error message
				String errorMsg = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");
    			if (errorMsg != null) {
				    setTrackTitle(errorMsg);
    			}
	    	}
	    }
	}

	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist()));
	}

	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is written only while the view reference is null, that is on the first
				// update after onStop or playTrack. Broadcasts keep it current otherwise.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

		        int position = audioService.getCurrentPosition();
		        if (position != -1) {
		            setCurrentTimeText(TimeFormatter.format(position));
		        }
		        else {
		        	setCurrentTimeText("0:00");
		        }

		        // progressUpdater then reposts itself every 1000 ms while playing.
		        if (audioService.isPlaying() && currentTimeView != null) {
		            currentTimeView.postDelayed(progressUpdater, 1000);
			    }
			}
			else {
	    		setCurrentTimeText("0:00");
	    	}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/** Sets the current time text on the TextView. */
	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/** Expands the playlist for the current view from resources. */
	private void reloadPlaylist() {
        // Create an intent for the playlist manager service
        Intent manageIntent = new Intent("com.fenvanix.wisconsinusa.Radio111276.PlaylistManager.action.EXPAND",
        		null, getApplicationContext(), Radio111276_PlaylistManager.class);

    	// Expand the playlist asynchronously
    	Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		// The expander playlist carries only name, modes and owner. The manager fills it from the
		// resource array ids below and writes the same file loadPlaylist reads.
		playlistExpander.path = "Radio111276/radio_playlist_482859_504518_111276";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = resolvePlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();
    	Radio111276_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

		manageIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111276_track_files);
		manageIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111276_track_titles);
		manageIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111276_track_descriptions);
		manageIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111276_track_types);
    	manageIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111276_playlist.json");
    	// The manager saves after expanding, so the EXPANDED handler does not save again.
    	manageIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(manageIntent);

        // Show progress
		startRefreshAnimation();
	}

	/** Loads the saved playlist for the current view if it is not older than the given age. */
	private void loadPlaylist(long maxAgeMillis) {
        // Create an intent for the playlist manager service
        Intent manageIntent = new Intent("com.fenvanix.wisconsinusa.Radio111276.PlaylistManager.action.LOAD",
        		null, this, Radio111276_PlaylistManager.class);

        // Run the load command
		manageIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111276_playlist.json");
		manageIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(manageIntent);
	}

    /** Saves the playlist for the current view. */
	private void savePlaylist() {
        // Create an intent for the playlist manager service
        Intent manageIntent = new Intent("com.fenvanix.wisconsinusa.Radio111276.PlaylistManager.action.SAVE",
        		null, this, Radio111276_PlaylistManager.class);

        // Run the save command
        manageIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111276_playlist.json");

        // Hand the playlist to the manager
    	Radio111276_PlaylistManager.setLoadedPlaylist(playlist);

        // Started after setLoadedPlaylist so the manager saves this instance.
        startService(manageIntent);
	}

	/** Saves the list position and the playlist state. */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 when no row is fully visible, as with an empty list or a row taller than the
			// list; stored as 0.
			if (listIndex == -1) {
				listIndex = 0;
			}
			// Preferences private to this activity; refreshPlaylistView reads listIndex back from
			// them.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/** Returns whether a cached file exists for the given file name. */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	/** Broadcast receiver for {@link AudioCacheService} messages. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * activity must be set before execute. doInBackground reads the activity's fields on a worker
	 * thread, and the loops stop at the next item once cancelled.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Radio111276 activity;

        @Override
		protected Object doInBackground(Object[] params) {
            // Update the playlist
	        boolean result = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean allowCache = CacheConditions.isStorageAvailable();
				boolean allowDownload = CacheConditions.canDownload();

	        	if (activity.audioService != null) {
			        boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem;
		        	if (samePlaylist) {
		        		currentItem = activity.audioService.getCurrentItem();
			        }
			        else {
			        	currentItem = AudioItem.empty();
				    }

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String audioItemPath = item.uri;
							boolean audioItemPlaying = item.isSameAs(currentItem);
							if (activity.audioCacheService.contains(audioItemPath)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioItemPath);
								// A cached entry whose file is gone, or for which caching is no
								// longer allowed, is marked uncached.
								if (cacheItem.cached) {
									// Check for cache expiration
									if (!(allowCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(audioItemPath, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download becomes cached if its file exists and
									// caching is allowed; otherwise its state resets to NONE.
									if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(audioItemPath, true);
									}
									else {
										activity.audioCacheService.setState(audioItemPath, CacheItem.CacheState.NONE);
							        }
							        result = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								if (allowDownload && state == CacheItem.CacheState.QUEUED) {
							    	if (item.isDownloadable() && !item.type.isLiveStream()) {
							    		activity.audioCacheService.download(item.uri);
								    }
								}
								else
								if ((state == CacheItem.CacheState.PLAYING
								|| state == CacheItem.CacheState.STREAMING)
								&& (!samePlaylist || !audioItemPlaying)) {
									// A PLAYING or STREAMING mark on any item other than the
									// service's current one becomes STOPPED.
									activity.audioCacheService.setState(audioItemPath, CacheItem.CacheState.STOPPED);
							        result = true;
								}
							}

							// The service's current item is marked STREAMING, PLAYING or PAUSED
							// from the live service state.
							if (samePlaylist && audioItemPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(audioItemPath, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setState(audioItemPath, CacheItem.CacheState.PLAYING);
									}
									result = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(audioItemPath, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
					    }
					}
	        	}
		    	else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String audioItemPath = item.uri;
							if (activity.audioCacheService.contains(audioItemPath)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioItemPath);
								if (cacheItem.cached) {
									if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(audioItemPath, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(audioItemPath, true);
									}
									else {
										activity.audioCacheService.setState(audioItemPath, CacheItem.CacheState.NONE);
							        }
								}
						        result = true;
							}
					    }
					}
			    }
			}

            // true means some cache state changed, so onPostExecute refreshes the list.
            return new Boolean(result);
		}

        @Override
        protected void onPostExecute(Object result) {
			Boolean flag = (Boolean)result;

			if (!isCancelled() && flag
			&& activity.recyclerView != null) {
				RecyclerView.Adapter existingAdapter = activity.recyclerView.getAdapter();
				if (existingAdapter != null) {
					// Refresh the track list view
					existingAdapter.notifyDataSetChanged();
				}
            }
	    }

	    @Override
	    protected void onCancelled() {
	    }
	}

	private boolean hasPhoneService() {
		// Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
		// no phone service.
		boolean result = true;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}

		// Return the result
		return result;
	}

	/**
	 * Without the menu item, the request is kept in showRefreshProgress. onCreateOptionsMenu and
	 * the saved state pick it up later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			showRefreshProgress = false;
		}
		else {
			// Start once the menu item is ready
			showRefreshProgress = true;
		}
    }

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		showRefreshProgress = false;
    }

	private void refreshPlaylistView() {
		// RecyclerView
		if (recyclerView == null) {
			return;
        }
        // The adapter is created once; later calls only swap in the playlist.
        if (recyclerView.getAdapter() == null) {
        	// Create the adapter
        	recyclerView.setAdapter(new AudioListAdapter(this, this, this,
        			playlist, R.layout.audio_list_row_radio111276));
        }

        // If we already have an adapter, just refresh it
        else {
        	AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
            if (audioListAdapter != null) {
                // Update the playlist
            	audioListAdapter.setPlaylist(playlist);
            }
        }

        // Restore the saved scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    if (prefs != null) {
        	int listIndex = prefs.getInt("listIndex", 0);

        	if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
    	}

        if (playlist != null
        	&& audioService != null) {
            // Autoplay runs only when the service is stopped, or paused on a different playlist,
            // so playback already under way is not interrupted. autoPlayTrack is dropped either
            // way.
            if (autoPlayTrack >= 0) {
            	boolean playlistsAreEqual = playlist.matches(audioService.getPlaylist());
            	if (audioService.isStopped()
            			|| (audioService.isPaused() && !playlistsAreEqual)) {
            		playTrack(autoPlayTrack);
            	}
        		autoPlayTrack = -1;
        	}

        	else if (autoPlayPending) {
    	        // Autoplay the first track if this is the first launch
            	boolean playlistsAreEqual = playlist.matches(audioService.getPlaylist());
            	if (audioService.isStopped()
            			|| (audioService.isPaused() && !playlistsAreEqual)) {
    	        	playTrack(0);
            	}
        	}
			else {
				return;
			}

        	// Reached only with a bound service. Without one, the flags stay set for
        	// onServiceConnected.
        	autoPlayPending = false;
        }
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.fenvanix.wisconsinusa.AudioActivity", MODE_PRIVATE);
	}

	/** Returns the {@link Playlist.ShuffleMode} for this playlist. */
	private Playlist.ShuffleMode resolvePlaylistMode() {
		Playlist.ShuffleMode result = null;
		if (result == null) {
			// Check the local playlist
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			// Check the audio service
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	/** Returns the key for analytics events. */
	private static String getEventKey() {
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void applyColorScheme(int customColor) {
		// Set the primary color
		if (customColor == -1) {
        	// -1 means the primary color comes from the toolbar theme. Without that theme,
        	// primaryColor keeps its current value.
        	int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        	if (themeId != 0) {
                customColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeId));
                primaryColor = customColor;
            }
		}
		else {
			primaryColor = customColor;
		}

		// Set the secondary color
		secondaryColor = primaryColor;
    	// The secondary color starts as the primary and is replaced by the theme's derived color
    	// when the theme is present.
    	int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    	if (themeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeId), primaryColor);
        }

		// Apply custom color to play controls
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}
}
