package com.fenvanix.wisconsinusa;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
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
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own button, row-click and row context-menu listener. For that reason
 * updateAdapter passes `this` to the AudioListAdapter constructor three times along with the
 * playlist and row layout.
 */
public class Radio111257 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Name of the playlist file sent to the manager in the load, expand and save intents, and to
	 * createLoadIntent for download-and-play. All of these must use the same name so that they
	 * address one saved playlist.
	 */
	private static final String			PLAYLIST_FILE = "Radio111257_playlist.json";
    protected RecyclerView              recyclerView;
    protected LinearLayoutManager       layoutManager;

	/**
	 * Static, so it is shared by every instance of this activity; isParentReachable asks it with
	 * the "material" key.
	 */
	private static AndromoActivity.ParentReachability   parentReachabilty = new AndromoActivity.ParentReachability ();
	private static boolean				enabled = true;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate. A key must be
	 * identical in both places, or the track-info dialog text, its scroll offset and the refresh
	 * state are lost when the activity is recreated.
	 */
	private static final String	        SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String		    LAST_BAD_7_HTML = "LastBad7Html";
	private static final String			GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String			TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String			TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String			TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String			TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String			TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String			TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String			TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String         REFRESH_PROGRESS_PENDING = "StartProgressWhenActionReady";
	private static final String         NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String         PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String         STATUS_TEXT = "StatusText";

	/**
	 * Intent extra holding a track index to play automatically. onCreate reads it only on a fresh
	 * launch; when state is being restored, autoPlayTrackIndex stays -1.
	 */
	private static final String         AUTO_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 * GETTING_TRACK_INFO_DIALOG is the spinner shown while metadata is fetched, and
	 * GET_TRACK_INFO_DIALOG shows the result.
	 */
	private static final int		    GET_TRACK_INFO_DIALOG = 2;
	private static final int		    GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Shown when there is no current track or the service reports a position of -1.
	 */
	private static final String 		Time_ZERO = "0:00";

	/**
	 * Shared preference file holding the shuffle and repeat mode names as strings, written by
	 * setPlaylistMode and setRepeatMode. It is a different store from the activity's
	 * getPreferences file, which holds the list scroll position.
	 */
	private static final String			AUDIO_ACTIVITY_PREFERENCES = "com.fenvanix.wisconsinusa.AudioActivity";
	private static final String			PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String         REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Request code for the write-settings screen started by requestWriteSettingsPermission;
	 * onActivityResult matches on it to resume a pending ringtone request.
	 */
	private static final int            REQUEST_EXTERNAL_STORAGE = 50;
	/**
	 * Player type sent to the audio service in intents and assigned to audioService.playerType
	 * whenever this activity hands it a playlist.
	 */
	private static final int            PLAYER_TYPE_RADIO = 3;

	// Context menu groups; the ringtone groups double as permission request codes.
	private static final int            MENU_GROUP_RINGTONE = 1;
	private static final int            MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int            MENU_GROUP_ALARM_SOUND = 3;
	private static final int            MENU_GROUP_SHARE = 4;
	private static final int            MENU_GROUP_TRACK_INFO = 6;
	/**
	 * The remaining groups choose cache and playback actions in onContextItemSelected. Every row
	 * menu item uses its row position as the item id, so each handler reads the position from
	 * getItemId.
	 */
	private static final int            MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int            MENU_GROUP_DOWNLOAD = 12;
	private static final int            MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int            MENU_GROUP_PLAY = 14;
	private static final int            MENU_GROUP_RESUME = 15;
	private static final int            MENU_GROUP_PAUSE = 16;
	private static final int            MENU_GROUP_STOP = 17;
	private static final int            MENU_GROUP_RESET_POSITION = 18;
	private static final int            MENU_GROUP_DELETE = 19;

	/**
	 * Action, extra and broadcast names exchanged with Radio111257_PlaylistManager. The filter
	 * built in onStart matches replies by these exact strings, so a change here must be made on
	 * the manager side as well.
	 */
	private static final String         ACTION_PLAYLIST_LOAD = "com.fenvanix.wisconsinusa.Radio111257.PlaylistManager.action.LOAD";
	private static final String         ACTION_PLAYLIST_EXPAND = "com.fenvanix.wisconsinusa.Radio111257.PlaylistManager.action.EXPAND";
	private static final String         ACTION_PLAYLIST_SAVE = "com.fenvanix.wisconsinusa.Radio111257.PlaylistManager.action.SAVE";
	private static final String         EXTRA_PLAYLIST_FILENAME = "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME";
	private static final String         EXTRA_MAX_AGE_MILLISECS = "com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String         EXTRA_FILES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID";
	private static final String         EXTRA_TITLES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String         EXTRA_DESCRIPTIONS_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String         EXTRA_TRACK_TYPES_RES_ID = "com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String         EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String         EXTRA_PLAYLIST_STATUS = "com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS";
	private static final String         BROADCAST_PLAYLIST_LOADED = "com.fenvanix.wisconsinusa.Radio111257.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String         BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvanix.wisconsinusa.Radio111257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String         BROADCAST_PLAYLIST_SAVED = "com.fenvanix.wisconsinusa.Radio111257.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String         BROADCAST_PLAYLIST_EXPANDED = "com.fenvanix.wisconsinusa.Radio111257.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String         BROADCAST_PLAYLIST_ERROR = "com.fenvanix.wisconsinusa.Radio111257.PlaylistManager.broadcast.ERROR";

	/**
	 * Audio service action and extra names. onStart registers AudioServiceReceiver for the five
	 * BROADCAST_ names.
	 */
	private static final String         ACTION_AUDIO_START = "com.fenvanix.wisconsinusa.audio.action.START";
	private static final String         ACTION_AUDIO_PLAY = "com.fenvanix.wisconsinusa.audio.action.PLAY";
	private static final String         EXTRA_TRACK_INDEX = "com.fenvanix.wisconsinusa.extra.TRACK_INDEX";
	private static final String         EXTRA_PLAYER_TYPE = "com.fenvanix.wisconsinusa.extra.PLAYER_TYPE";
	private static final String         EXTRA_PLAYLIST_ID = "com.fenvanix.wisconsinusa.extra.PLAYLIST_ID";
	private static final String         EXTRA_PLAYLIST_MANAGER_PREFIX = "com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String         EXTRA_TITLE = "com.fenvanix.wisconsinusa.extra.TITLE";
	private static final String         EXTRA_PLAYLIST_LOAD_INTENT = "com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT";
	private static final String         EXTRA_STATE = "com.fenvanix.wisconsinusa.extra.STATE";
	private static final String         EXTRA_SEEK_POSITION = "com.fenvanix.wisconsinusa.extra.SEEK_POSITION";
	private static final String         EXTRA_NOW_PLAYING_TEXT = "com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT";
	private static final String         EXTRA_ERROR_MESSAGE = "com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE";
	private static final String         BROADCAST_STATE_CHANGED = "com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED";
	private static final String         BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String         BROADCAST_POSITION_CHANGED = "com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED";
	private static final String         BROADCAST_TRACK_CHANGED = "com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED";
	private static final String         BROADCAST_ERROR = "com.fenvanix.wisconsinusa.broadcast.ERROR";

	/**
	 * Cache service actions. They are used only when audioCacheService is not bound, as an
	 * intent-based fallback to the direct calls.
	 */
	private static final String         ACTION_CACHE_DOWNLOAD = "com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD";
	private static final String         ACTION_CACHE_DELETE = "com.fenvanix.wisconsinusa.AudioCache.action.DELETE";
	private static final String         EXTRA_FROM_URI = "com.fenvanix.wisconsinusa.extra.FROM_URI";
	private static final String         EXTRA_AUTOPLAY = "com.fenvanix.wisconsinusa.extra.AUTOPLAY";
	private static final String         EXTRA_AUTOPLAY_INTENT = "com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT";

	/**
	 * Ringtone service extras carry the item, its playlist folder and the RingtoneManager type
	 * from setTrackAs. The two broadcast names are what SetRingtoneReceiver listens for.
	 */
	private static final String         RINGTONE_SET = "com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET";
	private static final String         RINGTONE_ERROR = "com.fenvanix.wisconsinusa.SetRingtoneService.ERROR";
	private static final String         EXTRA_AUDIO_ITEM = "com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM";
	private static final String         EXTRA_AUDIO_FOLDER = "com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER";
	private static final String         EXTRA_RINGTONE_TYPE = "com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE";

    /**
     * True when the resource arrays describe an expandable playlist. In that case the playlist
     * goes through the manager: it is loaded in onCreate, re-expanded or reloaded in onRestart,
     * and saved in onStop.
     */
    private boolean                     playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. It is cleared
     * after the first auto-play check, which runs in updateAdapter or onServiceConnected,
     * whichever first sees both a playlist and the service.
     */
    private boolean 					autoPlayOnStart;
	private boolean 					retainingInstance;

    /**
     * refreshItem stays null until onCreateOptionsMenu finds the refresh item. When expansion
     * starts before that, updateRefreshAction sets refreshProgressPending, and onCreateOptionsMenu
     * applies the progress once the item exists.
     */
    private MenuItem                    refreshItem;
    private boolean                     refreshProgressPending;
    private boolean                     needRefreshAction;
	boolean				                showingTrackInfo;		        // are we currently showing the track info?
	/**
	 * Text shown in the track-info dialog. showTrackInfo fills these fields, they survive
	 * recreation through the saved-state bundle, and onPrepareDialog hides any section whose text
	 * is null or empty.
	 */
	String				                trackInfoTitle;
	String 				                trackInfoAlbum;
	String 				                trackInfoArtist;
	String 				                trackInfoYear;
	String                              trackInfoShoutcast;
	String                              trackInfoDescription;
	int					                trackInfoScrollY;
	/**
	 * Item whose info is being fetched. A non-null value means the spinner dialog is pending; it
	 * is saved as a parcelable and makes onCreate load the playlist with a maximum age of 0.
	 */
	AudioItem					        trackInfoItem;
	/**
	 * Background task for the current fetch. The spinner's cancel listener and onDestroy cancel
	 * it, and showTrackInfo clears it once results arrive.
	 */
	TrackInfoTask  				        trackInfoTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceHandle          pendingLoadTask;
	volatile String				        lastBadHtml;			        // The last stream URL that gave no usable metadata.
	/**
	 * The activity's own playlist. It is null until built in onCreate or delivered by the manager,
	 * and it is replaced by loaded or expanded playlists and by the service's matching instance on
	 * connect, which is why handlers null-check it.
	 */
	private Playlist                    playlist;

	private ImageButton	playButton;
	private ImageButton	pauseButton;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView trackTitleView;
	private View trackInfoView;

	private String statusText;

	private ImageButton stopButton;

	/**
	 * -1 until onCreate resolves it through StationUtils. The share actions use it to name the
	 * station when nothing more specific is available.
	 */
	int stationId = -1;
	/**
	 * State of a ringtone request in flight. permissionRequestCode holds the menu group, which
	 * doubles as the permission request code, and pendingRingtoneType holds the track index. -1 in
	 * both means no request, and the paths that finish or abandon a request reset both.
	 */
	private int permissionRequestCode = -1;
	private int pendingRingtoneType = -1;

	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * Created lazily by showToast and then reused, so each new message updates the one Toast
	 * instead of creating another.
	 */
	private Toast toast = null;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private int toolbarColor;
	/**
	 * Overwritten by applyToolbarColors, which onCreate calls with -1 and onToolbarSwatchReady
	 * calls with the swatch title color.
	 */
	private int accentColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Bound to the live service between onServiceConnected and onDestroy. Null means playback
	 * actions are skipped or fall back to intents.
	 */
	private AudioService audioService;
	/**
	 * audioServiceBinding is true between bindService and the connection callback. onStart checks
	 * both flags so it never binds twice, and onStop unbinds when either flag is set.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;

	/**
	 * Set only by cacheServiceConnection. While it is null, cache actions start AudioCacheService
	 * with intents, and isCachedFileAvailable returns false.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * These flags decide which items onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on a chosen ringtone or share item.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
	 */
	private boolean showShareAction = true;

	/**
	 * Flipped on every blinker tick to alternate the time view between visible and invisible.
	 */
	private boolean titleVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted to it from task callbacks
	 * run where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler ();

	private int displayRotation = -1;

	/**
	 * Track index to auto-play once both playlist and service are ready; -1 means none. It takes
	 * priority over autoPlayOnStart.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Toggles the visibility of the current time view while blinking.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer (new Runnable ()
	{
		@Override
		public void run ()
		{
			if (currentTimeView != null)
			{
				// The view is shown when the flag is set and the flag is then flipped, so
				// successive ticks alternate between visible and invisible until the blinker is
				// stopped.
				if (titleVisible)
				{
					currentTimeView.setVisibility (View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility (View.INVISIBLE);
				}

				titleVisible = !titleVisible;
			}
		}
	});

	//---------------------------------------
	// AndromoActivity Methods
	//---------------------------------------

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        // result stays false for unhandled ids and for repeat items chosen while there is no
        // playlist, and those then reach the superclass. The shuffle items do their work but also
        // leave result false.
        boolean      result = false;

        switch (item.getItemId ())
        {
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode (Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode (Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode (Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            case R.id.goto_current_track:
            {
                Toast toast;

                toast = Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show ();
                result = true;
                break;
            }

            case R.id.refresh:
            {
            	// Saves the scroll position and current track first, because the expand that
            	// follows replaces the playlist. startPlaylistExpand registers a new playlist with
            	// the manager, asks it to rebuild from the resource arrays and shows progress on
            	// the refresh item.
            	savePlaybackState ();
                startPlaylistExpand ();
                getEventName ();
                getActivityTitleForAnalytics ();
                result = true;
                break;
            }

            case R.id.share:
            {
                String contentText = "";

                // Try to tell what we're listening to
                if (audioService != null && audioService.hasCurrentTrack ())
                {
                    String  title;

                    title = audioService.getNowPlayingText ();
                    // The placeholder no_track text is left out so that the share text never says
                    // the user is listening to "no track".
                    if (title != null && title.length () > 0 &&
                            !title.equals (getString (R.string.no_track)))
                    {
                        contentText = getString (R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem ();
                    if (audioItem != null && audioItem.hasShareableUri ())
                    {
                        if (contentText.length () > 0)
                        {
                            contentText += " ";
                        }

                        contentText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex () != -1)
                {
                	contentText = buildListeningText (playlist.getCurrentItem ());
                }

                // If we're not listening to anything, talk about the station
                if (contentText.length () == 0)
                {
                    contentText = getString (R.string.listening_to, StationUtils.getStationName (this, stationId));
                }

                // Plain-text ACTION_SEND started directly with startActivity.
                Intent sendIntent = new Intent (Intent.ACTION_SEND);
                sendIntent.setType ("text/plain");
                sendIntent.putExtra (Intent.EXTRA_TEXT, contentText);
                startActivity (sendIntent);
                result = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent  intent;

                    // Delegate to the active service.
                    intent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
                    startService (intent);
                }
                result = true;
                break;
            }
        }

        if (!result)
        {
            result = super.onOptionsItemSelected (item);
        }

        return result;
    }


    @Override
    public void onClick (View view)
    {
        Intent  intent;

        if (view != null)
        {
            switch (view.getId ())
            {
                case R.id.play:
                {
                    // Play always hands the service this activity's playlist before starting, so
                    // it switches the service over even if the service was playing another list.
                    // With no playlist the index sent is 0.
                    if (audioService != null)
                    {
                        audioService.setPlaylist (playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;

                        intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
                        intent.putExtra (EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex () : 0);
                        intent.putExtra (EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                        startService (intent);
	                    getEventName ();
	                    getActivityTitleForAnalytics ();
                        break;
                    }
                    break;
                }

                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        // Delegate to the active service.
                        intent = new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());
                        startService (intent);
                        break;
                    }
                    break;
                }

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        // Delegate to the active service.
                        intent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
                        startService (intent);
                        break;
                    }
                    break;
                }

                case R.id.prev:
                {
                    // When the service is playing this playlist, the service moves the track
                    // itself. Otherwise only the local selection moves and the list is redrawn so
                    // that the new current row shows.
                    if (isPlayingCurrentPlaylist ())
                    {
                        // Delegate to the active service.
                        intent = new Intent (audioService.getPreviousAction (), null, this, audioService.getClass ());
                        startService (intent);
                        break;
                    }
                    else if (playlist != null)
                    {
                        playlist.previous ();
                        RecyclerView.Adapter   adapter;

                        adapter = recyclerView.getAdapter ();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged ();
                        }
                        break;
                    }
                    else
                    {
                        Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
                    }
                    break;
                }

                case R.id.next:
                {
                    if (isPlayingCurrentPlaylist ())
                    {
                        // Delegate to the active service.
                        intent = new Intent (audioService.getNextAction (), null, this, audioService.getClass ());
                        startService (intent);
                        break;
                    }
                    else if (playlist != null)
                    {
                        playlist.advance (Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter   adapter;

                        adapter = recyclerView.getAdapter ();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged ();
                        }
                        break;
                    }
                    else
                    {
                        Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
                    }
                    break;
                }

                case R.id.indicator_shuffle:
                {
                    // Toggles between sequential and shuffle based on getPlaybackMode, which reads
                    // this playlist first, then the service, then defaults to sequential.
                    if (getPlaybackMode () == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaylistMode (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaylistMode (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
                    }

                    break;
                }

                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode     newRepeatMode;
                    Playlist.RepeatMode     currentRepeatMode;

                    // Repeat cycles OFF to one track to all tracks and back to OFF. With no
                    // playlist the current mode counts as OFF, so a tap selects one-track repeat
                    // and still reaches the service and preferences.
                    currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (currentRepeatMode)
                    {
                        case OFF:
                            newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode (newRepeatMode, getString (R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode (newRepeatMode, getString (R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            newRepeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode (newRepeatMode, getString (R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }

                    break;
                }
            }
        }
    }

	//---------------------------------------
	//
	// Interface ItemClickListener
	//
	//---------------------------------------

	@Override
	public void onItemClick (int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION for a row no longer bound, are
		// ignored.
		if (position < 0)
		{
			return;
		}

		playTrackAt (position);
		getEventName ();
		getActivityTitleForAnalytics ();
	}

	//---------------------------------------
	//
	// Interface ContextMenuListener
	//
	//---------------------------------------

	@Override
	public void onCreateItemContextMenu (ContextMenu menu, int position)
	{
		AudioItem   audioItem;

		// Each item added below uses the row position as its item id, so onContextItemSelected can
		// tell which row was picked. Invalid positions produce no menu at all.
		if (playlist == null || !playlist.isValidIndex (position))
		{
			return;
		}

		audioItem = playlist.getItem (position);
		if (audioItem != null)
		{
			menu.setHeaderTitle (audioItem.title);
			menu.add (MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle (R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs telephony; isPhoneCapable treats a missing
		// TelephonyManager as capable.
		if (canSetRingtone && isPhoneCapable ())
		{
			menu.add (MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (canSetNotification)
		{
			menu.add (MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (canSetAlarm)
		{
			menu.add (MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (canShare)
		{
			menu.add (MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		// The item id is the row position set when the menu was built. An id of -1 is handed to
		// the superclass before any group is examined.
		int     position = item.getItemId ();

		if (position == -1)
		{
			return super.onContextItemSelected (item);
		}

		int     groupId = item.getGroupId ();
		// Stores the item and opens the spinner dialog. onPrepareDialog for that dialog reads
		// trackInfoItem and starts the matching metadata fetch.
		if (groupId == MENU_GROUP_TRACK_INFO)
		{
			if (playlist != null)
			{
				AudioItem   audioItem = playlist.getItem (position);
				if (audioItem != null)
				{
					audioItem.type.isLiveStream ();
					trackInfoItem = audioItem;
					showDialog (GETTING_TRACK_INFO_DIALOG);
				}
			}

			return true;
		}

		switch (groupId)
		{
			// The three sound groups share one path that checks the flag for its own group. If the
			// app can already write settings it goes straight to the storage-permission step;
			// otherwise it first asks the user to allow writing settings, and onActivityResult
			// resumes the request afterwards.
			case MENU_GROUP_RINGTONE:
			case MENU_GROUP_NOTIFICATION_SOUND:
			case MENU_GROUP_ALARM_SOUND:
			{
				boolean     allowed;

				if (groupId == MENU_GROUP_RINGTONE)
				{
					allowed = canSetRingtone;
				}
				else if (groupId == MENU_GROUP_NOTIFICATION_SOUND)
				{
					allowed = canSetNotification;
				}
				else
				{
					allowed = canSetAlarm;
				}

				if (allowed)
				{
					if (canWriteSettings ())
					{
						requestRingtoneSave (groupId, position);
					}
					else
					{
						requestWriteSettingsPermission (groupId, position);
					}
				}

				return true;
			}

			case MENU_GROUP_SHARE:
			{
				if (canShare)
				{
					// sendIntent stays null when there is no playlist or no item at the position.
					// In those cases a toast explains and the item is still consumed.
					Intent      sendIntent = null;

					if (playlist != null)
					{
						AudioItem   audioItem = playlist.getItem (position);
						if (audioItem != null)
						{
							String  contentText = buildListeningText (audioItem);
							if (contentText.length () == 0)
							{
								contentText = getString (R.string.listening_to, StationUtils.getStationName (this, stationId));
							}

							sendIntent = new Intent (Intent.ACTION_SEND);
							sendIntent.setType ("text/plain");
							sendIntent.putExtra (Intent.EXTRA_TEXT, contentText);
						}
						else
						{
							Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
						}
					}
					else
					{
						Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
					}

					if (sendIntent != null)
					{
						startActivity (sendIntent);
						return true;
					}
				}

				return true;
			}

			// Builds a PLAY intent for this row and wraps it in a PendingIntent that the cache
			// fires when the download completes. The PLAY intent also carries the playlist id, the
			// manager action prefix, the title when it is non-empty, and a PendingIntent from
			// createLoadIntent for the playlist file. Live streams and items that are not
			// downloadable are ignored.
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem   audioItem = playlist.getItem (position);
					if (audioItem != null && audioItem.isDownloadable () && !audioItem.type.isLiveStream ())
					{
						int         requestCode = RequestCodes.next ();
						Playlist    currentPlaylist = playlist;
						String      title = audioItem.title;
						Intent      playIntent;

						playIntent = new Intent (ACTION_AUDIO_PLAY, null, this, AudioService.class);
						playIntent.putExtra (EXTRA_TRACK_INDEX, position);
						playIntent.putExtra (EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
						if (currentPlaylist != null)
						{
							playIntent.putExtra (EXTRA_PLAYLIST_ID, currentPlaylist.id);
						}

						playIntent.putExtra (EXTRA_PLAYLIST_MANAGER_PREFIX, Radio111257_PlaylistManager.getActionPrefix ());
						if (title != null && !title.isEmpty ())
						{
							playIntent.putExtra (EXTRA_TITLE, title);
						}

						Intent      loadIntent = Radio111257_PlaylistManager.createLoadIntent (this, PLAYLIST_FILE);
						playIntent.putExtra (EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService (this, RequestCodes.next (), loadIntent, 0));

						PendingIntent   playPendingIntent = PendingIntent.getService (this, requestCode, playIntent, 0);
						if (playPendingIntent == null)
						{
							Toast.makeText (this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show ();
							return true;
						}

						// Calls the bound cache service directly when available. Otherwise it
						// starts AudioCacheService with the same URI, autoplay flag and play
						// PendingIntent as extras.
						if (audioCacheService != null)
						{
							audioCacheService.download (audioItem.uri, false, true, playPendingIntent);
						}
						else
						{
							Intent  downloadIntent;

							downloadIntent = new Intent (ACTION_CACHE_DOWNLOAD, null, getApplicationContext (), AudioCacheService.class);
							downloadIntent.putExtra (EXTRA_FROM_URI, audioItem.uri);
							downloadIntent.putExtra (EXTRA_AUTOPLAY, true);
							downloadIntent.putExtra (EXTRA_AUTOPLAY_INTENT, playPendingIntent);
							startService (downloadIntent);
						}

						getEventName ();
						getActivityTitleForAnalytics ();
						return true;
					}
				}

				return true;
			}

			// Same as download-and-play but with autoplay false and no play intent.
			case MENU_GROUP_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem   audioItem = playlist.getItem (position);
					if (audioItem != null && audioItem.isDownloadable () && !audioItem.type.isLiveStream ())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download (audioItem.uri);
							return true;
						}

						Intent  downloadIntent;

						downloadIntent = new Intent (ACTION_CACHE_DOWNLOAD, null, getApplicationContext (), AudioCacheService.class);
						downloadIntent.putExtra (EXTRA_FROM_URI, audioItem.uri);
						downloadIntent.putExtra (EXTRA_AUTOPLAY, false);
						startService (downloadIntent);
						return true;
					}
				}

				return true;
			}

			// Cancelling needs the bound cache service; without it the item is consumed with no
			// effect.
			case MENU_GROUP_CANCEL_DOWNLOAD:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem   audioItem = playlist.getItem (position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload (audioItem.uri);
						return true;
					}
				}

				return true;
			}

			case MENU_GROUP_PLAY:
			case MENU_GROUP_RESUME:
			{
				playTrackAt (position);
				getEventName ();
				getActivityTitleForAnalytics ();
				return true;
			}

			// Pause and stop act only when the service's playlist matches this one and the row is
			// its current track. Both also turn the service's auto-play off so playback does not
			// resume on its own.
			case MENU_GROUP_PAUSE:
			{
				if (audioService != null && playlist != null
						&& playlist.matches (audioService.getPlaylist ()) && playlist.isCurrentIndex (position))
				{
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlay (false);
					startService (new Intent (audioService.getPauseAction (), null, this, audioService.getClass ()));
					return true;
				}

				return true;
			}

			case MENU_GROUP_STOP:
			{
				if (audioService != null && playlist != null
						&& playlist.matches (audioService.getPlaylist ()) && playlist.isCurrentIndex (position))
				{
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlay (false);
					startService (new Intent (audioService.getStopAction (), null, this, audioService.getClass ()));
					return true;
				}

				return true;
			}

			// Resets the cache entry's length for the row to 0. If the row is the one playing,
			// playback is stopped first. The list is redrawn only when something changed.
			case MENU_GROUP_RESET_POSITION:
			{
				if (audioService != null && playlist != null)
				{
					boolean     changed = false;

					if (playlist.matches (audioService.getPlaylist ()) && playlist.isCurrentIndex (position))
					{
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoPlay (false);
						audioService.stopPlayback ();
						if (audioCacheService != null)
						{
							audioCacheService.setLength (playlist.getUri (position), 0);
						}

						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setLength (playlist.getUri (position), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter   adapter = recyclerView.getAdapter ();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged ();
							return true;
						}
					}
				}

				return true;
			}

			// Deletes the cached download for the row, either directly or through an
			// ACTION_CACHE_DELETE intent when the cache service is not bound.
			case MENU_GROUP_DELETE:
			{
				if (playlist != null)
				{
					AudioItem   audioItem = playlist.getItem (position);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteDownload (audioItem.uri);
							return true;
						}

						Intent  deleteIntent;

						deleteIntent = new Intent (ACTION_CACHE_DELETE, null, getApplicationContext (), AudioCacheService.class);
						deleteIntent.putExtra (EXTRA_FROM_URI, audioItem.uri);
						startService (deleteIntent);
						return true;
					}
				}

				return true;
			}

			default:
				return super.onContextItemSelected (item);
		}
	}

	//======================================================================================================================
	//
	// Private Methods
	//
	//======================================================================================================================

	private void requestRingtoneSave (final int ringtoneType, final int trackIndex)
	{
		// Records the pending request first so that the dialog callbacks and
		// onRequestPermissionsResult can find it. The menu group becomes the request code, which
		// is how the result is mapped back to a ringtone type.
		permissionRequestCode = ringtoneType;
		pendingRingtoneType = trackIndex;

		if (ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			final Activity     thisActivity = this;

			// We do not have the WRITE_EXTERNAL_STORAGE permission and must request it.
			if (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation first; the permission is requested once the user confirms.
				showConfirmDialog (thisActivity.getString (R.string.file_save_permission_request),
						new DialogInterface.OnClickListener ()
						{
							@Override
							public void onClick (DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// The result arrives in onRequestPermissionsResult ().
										ActivityCompat.requestPermissions (thisActivity, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);

										break;
									}

									case DialogInterface.BUTTON_NEGATIVE:
									{
										permissionRequestCode = -1;
										pendingRingtoneType = -1;
										break;
									}

									default:
									{
										permissionRequestCode = -1;
										pendingRingtoneType = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener ()
						{
							@Override
							public void onCancel (DialogInterface dialog)
							{
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
							}
						}
				);
			}
			else
			{
				// The result arrives in onRequestPermissionsResult ().
				ActivityCompat.requestPermissions (thisActivity, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		}
		else
		{
			// The WRITE_EXTERNAL_STORAGE permission has already been granted.
			switch (ringtoneType)
			{
				// Maps each menu group to its RingtoneManager type. For example,
				// MENU_GROUP_ALARM_SOUND (3) becomes TYPE_ALARM. Any other code falls through
				// without saving, and the pending state is cleared below either way.
				case MENU_GROUP_RINGTONE:
				{
					setTrackAs (trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case MENU_GROUP_ALARM_SOUND:
				{
					setTrackAs (trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}

				case MENU_GROUP_NOTIFICATION_SOUND:
				{
					setTrackAs (trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
			}

			permissionRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

    /**
     * Asks the manager service to load the saved playlist file no older than maxAgeMilliSecs. The
     * receiver registered in onStart handles the loaded and not-loaded broadcasts; the not-loaded
     * case falls back to expanding.
     */
    private void loadPlaylist (long maxAgeMilliSecs)
    {
        Intent   intent;

        intent = new Intent (ACTION_PLAYLIST_LOAD, null, this, Radio111257_PlaylistManager.class);
        intent.putExtra (EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE);
        intent.putExtra (EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSecs);
        startService (intent);
    }

	/*
	 *  Show the GET_TRACK_INFO_DIALOG.
	*/
	void showTrackInfo (final AudioItem audioItem, final ListenerStats listenerStats)
	{
		// Clearing these first means the spinner's cancel listener no longer sees a running task,
		// and onSaveInstanceState no longer saves a pending fetch.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			// Dialog work is posted through the handler so that it runs on the main thread no
			// matter which thread the fetch callback came from.
			handler.post (new Runnable ()
			{
				@Override
				public void run ()
				{
					removeDialog (GETTING_TRACK_INFO_DIALOG);

					String newLine = System.getProperty ("line.separator");
					String statsText;

					// Null or empty stats give the item title alone and no stats section.
					// Otherwise a non-empty stream song title goes under the item title after two
					// line breaks, so "Station" and "Hit" become "Station", a blank line, then
					// "Hit".
					if (listenerStats == null || listenerStats == ListenerStats.empty ())
					{
						trackInfoTitle = audioItem.title;
						statsText = "";
					}
					else
					{
						if (listenerStats.getSongTitle ().length () > 0)
						{
							trackInfoTitle = audioItem.title + newLine + newLine + listenerStats.getSongTitle ();
						}
						else
						{
							trackInfoTitle = audioItem.title;
						}

						// A non-zero streamStatus counts as online. Each stat goes on its own
						// line, in the order status, current and unique listeners, peak, max,
						// bitrate.
						statsText = getString (listenerStats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString (R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners) + newLine +
								getString (R.string.metadata_peak_listeners, listenerStats.peakListeners) + newLine +
								getString (R.string.metadata_max_listeners, listenerStats.maxListeners) + newLine +
								getString (R.string.metadata_bitrate, listenerStats.bitrate);
					}

					trackInfoShoutcast = statsText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					// The flag must be set before showDialog, because onPrepareDialog returns
					// without filling the view unless showingTrackInfo is true.
					showingTrackInfo = true;
					showDialog (GET_TRACK_INFO_DIALOG);
					isNewBadHtml (audioItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to this playlist and also to the service's playlist, which may be a
	 * different list, and then persists the mode name. A toast appears only when text is given;
	 * the options menu passes null and the indicator button passes a message.
	 */
	private void setPlaylistMode (Playlist.ShuffleMode shuffleMode, String toastText)
	{
 		Playlist   playlist;

		playlist = this.playlist;
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		playlist = audioService != null ? audioService.getPlaylist () : null;
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		SharedPreferences sp = getListPreferences ();
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit ();
			if (spe != null)
			{
				spe.putString (PLAYLIST_MODE, shuffleMode.name ());
				// commit writes synchronously, so the mode is on disk before the method returns.
				spe.commit ();
			}
		}

		if (toastText != null && toastText.length () > 0)
		{
			showToast (toastText);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, except the service gets the mode through setRepeatMode
	 * rather than through a field on its playlist.
	 */
	private void setRepeatMode (Playlist.RepeatMode newRepeatMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode (newRepeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = newRepeatMode;
		}

		SharedPreferences sp = getListPreferences ();
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit ();
			if (spe != null)
			{
				spe.putString (REPEAT_MODE, newRepeatMode.name ());
				spe.commit ();
			}
		}

		if (toastText != null && toastText.length () > 0)
		{
			showToast (toastText);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument. Dismissing by
	 * back or outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog (String        msg,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder (this)
	        .setMessage (msg)
	        .setPositiveButton (android.R.string.ok, listener)
	        .setNegativeButton (android.R.string.cancel, listener)
			.setOnCancelListener (cancelListener)
		    .create ()
	        .show ();
	}

    /**
     * Builds the sharing text for one item. Worked example: title "Song", artist "Band", album
     * "Live" and year "1999" give "Song (Band, Live, 1999)"; with only a year, the result is "Song
     * (1999)". A shareable URI is appended after a space. An item without a title falls back to
     * its URI. A non-empty result is wrapped in R.string.listening_to; an empty one stays empty.
     */
    private String buildListeningText (AudioItem audioItem)
    {
        String result = "";

		if (audioItem != null)
		{
			String  title = audioItem.title;

			if (title != null && title.length () > 0)
			{
				String  artist = audioItem.artist;
				String  album = audioItem.album;
				String  year = audioItem.year;

				boolean artistIsValid = artist != null && artist.length () > 0;
				boolean albumIsValid = album != null && album.length () > 0;
				boolean yearIsValid = year != null && year.length () > 0;

				if (artistIsValid || albumIsValid || yearIsValid)
				{
					String  titleInfo;

					// Build the title information.
					titleInfo = title + " (";
					if (artistIsValid)
					{
						titleInfo += artist;
						if (albumIsValid)
						{
							titleInfo += ", " + album;
						}

						if (yearIsValid)
						{
							titleInfo += ", " + year;
						}
					}
					else
					{
						if (albumIsValid)
						{
							titleInfo += album;
							if (yearIsValid)
							{
								titleInfo += ", " + year;
							}
						}
						else
						{
							if (yearIsValid)
							{
								titleInfo += year;
							}
						}
					}

					title = titleInfo + ")";
				}

				if (audioItem.hasShareableUri ())
				{
					// title is non-empty at this point, so a single space always separates it from
					// the URI.
					result = (title.length () > 0 ? title + " " : title) + audioItem.uri;
				}
				else
				{
					result = title;
				}
			}
			else
			{
				// Without a title, the URI alone is used; with neither, the result stays empty and
				// the caller supplies the station fallback.
				String  uri = audioItem.uri;
				if (uri != null && uri.length () > 0)
				{
					result = audioItem.uri;
				}
			}
		}

		return result.length () > 0 ? getString (R.string.listening_to, result) : "";
    }

    private void updatePlayPauseButtons (boolean isStreamPlaying)
    {
        boolean playing;

        // If we're playing the current playlist, note that.
        playing = isStreamPlaying && isPlayingCurrentPlaylist ();

        // Update the visibility of the Play button.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById (R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility (View.GONE);
            }
            else
            {
                playButton.setVisibility (View.VISIBLE);
            }
        }

        // Update the visibility of the Pause button.
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById (R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility (View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility (View.GONE);
            }
        }
    }

    /**
     * True when the URL differs from the last one that returned no stats. For example, with
     * lastBadHtml "u1", the URL "u1" gives false and the stats fetch is skipped, "u2" gives true,
     * and a null URL gives false.
     */
    private boolean isNewBadHtml (String urlString)
	{
		boolean isNewBadHtml;

		isNewBadHtml = urlString != null && (lastBadHtml == null || !urlString.equals (lastBadHtml));
		return isNewBadHtml;
	}

	/**
	 * Needs the bound cache service and a non-empty name; the file path comes from the cache
	 * service's getPath.
	 */
	private boolean isCachedFileAvailable (String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length () > 0
				&& new File (audioCacheService.getPath (fileName)).exists ();
	}

	private void showToast (String message)
	{
		if (message != null && message.length () > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText (message);
				toast.show ();
			}
		}
	}

	@TargetApi(23)
	private void requestWriteSettingsPermission (final int ringtoneType, final int trackIndex)
	{
		// Records the request the same way requestRingtoneSave does, because the OK path leaves
		// this activity for the settings screen and onActivityResult needs both values to resume.
		permissionRequestCode = ringtoneType;
		pendingRingtoneType = trackIndex;

		showConfirmDialog (getString (R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener ()
				{
					@TargetApi(23)
					@Override
					public void onClick (DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent  intent;

								// Open the settings screen where the user can allow writing system settings.
								intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Points the settings screen at this app's package. Its result
								// returns to onActivityResult under REQUEST_EXTERNAL_STORAGE.
								intent.setData (Uri.parse ("package:com.fenvanix.wisconsinusa"));

								startActivityForResult (intent, REQUEST_EXTERNAL_STORAGE);

								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							{
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}

							default:
							{
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener ()
				{
					@Override
					public void onCancel (DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
					}
				}
		);
	}

	/**
	 * Makes the service use the given playlist, keeping its current track selected where possible.
	 */
	private void attachPlaylistToService (Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist    servicePlaylist = audioService.getPlaylist ();

			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized ();
				// The track is carried over only when the service holds a different playlist
				// object from the playlist field. When that list does not match newPlaylist, the
				// method returns without attaching anything.
				if (!servicePlaylist.equals ((Object)playlist))
				{
					if (!servicePlaylist.matches (newPlaylist))
					{
						return;
					}

					// The service's current index is used first. When it is -1, or points at a
					// different item from the one the service is playing, the playing item is
					// looked up in the new list by identity and then by URI; an index that is not
					// found or not valid leaves the selection unchanged.
					int     index = servicePlaylist.getCurrentIndex ();
					if (index == -1 || !AudioItem.areSame (servicePlaylist.getItem (index), audioService.getCurrentItem ()))
					{
						AudioItem   currentItem = audioService.getCurrentItem ();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf (currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri (currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex (index))
					{
						newPlaylist.setCurrentIndex (index);
					}
				}

				// Copies the service's playback state onto the new playlist so the list rows
				// reflect what the service is doing.
				newPlaylist.playbackState = audioService.getPlaybackState ();
			}

			audioService.setPlaylist (newPlaylist);
			audioService.playerType = PLAYER_TYPE_RADIO;
		}
	}

	private void applyToolbarColors (int swatchBgColor)
	{
		int     theme;

		// Without a given color, derive the foreground color from the toolbar theme.
		if (swatchBgColor == -1)
		{
			theme = ThemeUtils.resolveThemeAttr (this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				accentColor = ThemeUtils.getPrimaryColor (ThemeUtils.getThemeStyle (this, theme));
			}
		}
		else
		{
			accentColor = swatchBgColor;
		}

		secondaryColor = accentColor;

		theme = ThemeUtils.resolveThemeAttr (this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			secondaryColor = ThemeUtils.getAccentColor (ThemeUtils.getThemeStyle (this, theme), accentColor);
		}

		ImageView   playIcon;

		// The play, pause and stop icons are tinted with SRC_IN, and the title and time text take
		// the same accent color.
		playIcon = (ImageView)findViewById (R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView   pauseIcon;

		pauseIcon = (ImageView)findViewById (R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText;

		titleText = (TextView)findViewById (R.id.track_title);
		if (titleText != null)
		{
			titleText.setTextColor (accentColor);
		}

		TextView currentTimeText;

		currentTimeText = (TextView)findViewById (R.id.time_current);
		if (currentTimeText != null)
		{
			currentTimeText.setTextColor (accentColor);
		}

		ImageView   stopIcon;

		stopIcon = (ImageView)findViewById (R.id.stop);
		if (stopIcon != null)
		{
			stopIcon.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setTrackAs (int position, int ringtoneType)
	{
		String  state;

		// The checks run in order: external storage mounted, playlist present, valid item, not a
		// live stream, and telephony when setting a ringtone. Each failure shows its own toast,
		// and only when all pass is SetRingtoneService started with the item, its folder and the
		// type.
		state = Environment.getExternalStorageState ();
		if (Environment.MEDIA_MOUNTED.equals (state))
		{
			Intent 		intent;
			AudioItem   audioItem;

			if (playlist != null)
			{
				audioItem = playlist.isValidIndex (position) ? playlist.getItem (position) : null;

				// Make sure we have an item to save.
				if (audioItem != null)
				{
					// Live streams can't be saved.
					if (!audioItem.type.isLiveStream ())
					{
						// make sure the user is not trying to set the ringtone on a device without telephony
						if (!isPhoneCapable () && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show ();
							return;
						}

						// Save the item in the background.
						intent = new Intent (this, SetRingtoneService.class);
						intent.putExtra (EXTRA_AUDIO_ITEM, audioItem);
						intent.putExtra (EXTRA_AUDIO_FOLDER, playlist.folder);
						intent.putExtra (EXTRA_RINGTONE_TYPE, ringtoneType);
						startService (intent);
					}
					else
					{
						Toast.makeText (this, getString (R.string.unable_to_set_live_stream, getRingtoneTypeName (ringtoneType)), Toast.LENGTH_LONG).show ();
					}
				}
				else
				{
					Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
				}
			}
			else
			{
				Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
			}
		}
		else
		{
			Toast.makeText (this, getString (R.string.unable_to_set_no_external_storage, getRingtoneTypeName (ringtoneType)), Toast.LENGTH_LONG).show ();
		}
	}

	/**
	 * The view is looked up lazily because onCreate does not cache it, and a null text is passed
	 * through to setText.
	 */
	private void setTimeText (@Nullable String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById (R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText (text);
		}
	}

	private void playTrackAt (int position)
	{
		AudioItem       audioItem;
		AudioListAdapter   adapter;

		if (playlist != null)
		{
			// The row is selected locally even when the service is absent, so the list can show
			// the choice before playback starts.
			playlist.setCurrentIndex (position);
		}

		adapter = (AudioListAdapter)recyclerView.getAdapter ();
		audioItem = adapter != null ? (AudioItem)adapter.getItem (position) : null;

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist (playlist);
			audioService.playerType = PLAYER_TYPE_RADIO;
			audioService.setAutoPlay (false);

			Intent  serviceIntent;

			serviceIntent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
			serviceIntent.putExtra (EXTRA_TRACK_INDEX, position);
			startService (serviceIntent);
			// Clearing the reference makes refreshPlaybackUi write the new now-playing text,
			// because it sets the title only while trackTitleView is null.
			trackTitleView = null;
			// If the service is not bound yet, it is bound with the same PLAY intent, and
			// onServiceConnected refreshes the UI. If it is already bound no connect callback will
			// come, so the UI is refreshed here.
			if (!audioServiceBound)
			{
				audioServiceBinding = true;
				bindService (serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				// The service is already bound. Make sure the UI reflects the new playback.
				refreshPlaybackUi ();
			}
		}
	}

	private void setTrackTitle (String title)
	{
		// statusText is saved with the instance state, and the Stopped handler compares it with
		// the no_track text to decide whether to clear the title.
		this.statusText = title;
		if (trackTrackTitleViewIsNull ())
		{
			trackTitleView = (TextView)findViewById (R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText (title);
		}
	}

	private boolean trackTrackTitleViewIsNull ()
	{
		boolean isNull;

		isNull = this.trackTitleView == null;

		return isNull;
	}

	private String getRingtoneTypeName (int type)
	{
		int     resourceId;

		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException ("Invalid type: " + type);
		}

		return getString (resourceId);
	}

    private static String getEventName ()
    {
        return "Radio".toLowerCase () + "_event";
    }

    private void startPlaylistExpand ()
    {
        Intent                  expandIntent;
        Playlist.PlaylistExpander    expander;
        Playlist                playlist;

        // Builds a playlist with the current shuffle mode and repeat off and registers it as the
        // manager's current playlist. The expand request then carries the four resource array ids,
        // the file name and the save-after-expanding flag, and the result comes back as the
        // expanded broadcast.
        expandIntent = new Intent (ACTION_PLAYLIST_EXPAND,
                null,
                getApplicationContext (),
                Radio111257_PlaylistManager.class);

        expander = new Playlist.PlaylistExpander (this);
        expander.path = "Radio111257/radio_playlist_482859_504518_111257";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode ();
        expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass ().getName ();
        playlist = expander.build ();
        Radio111257_PlaylistManager.setCurrentPlaylist (playlist);

        expandIntent.putExtra (EXTRA_FILES_RES_ID, R.array.Radio111257_track_files);
        expandIntent.putExtra (EXTRA_TITLES_RES_ID, R.array.Radio111257_track_titles);
        expandIntent.putExtra (EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio111257_track_descriptions);
        expandIntent.putExtra (EXTRA_TRACK_TYPES_RES_ID, R.array.Radio111257_track_types);
        expandIntent.putExtra (EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE);
        expandIntent.putExtra (EXTRA_SAVE_AFTER_EXPANDING, true);

        startService (expandIntent);
        updateRefreshAction ();
    }

    private void updateAdapter ()
    {
		SharedPreferences    preferences;

		if (recyclerView == null)
        {
            return;
        }

        // The adapter is created on the first call and reused afterwards, with only its playlist
        // swapped.
        if (recyclerView.getAdapter () == null)
        {
            recyclerView.setAdapter (new AudioListAdapter (this, this, this, playlist, R.layout.audio_list_row_radio111257));
        }
        else
        {
            AudioListAdapter   adapter;

            adapter = (AudioListAdapter)recyclerView.getAdapter ();
            if (adapter != null)
            {
                adapter.setPlaylist (playlist);
            }
        }

		// Restores the scroll position that savePlaybackState stored under "listIndex", defaulting
		// to the top.
		preferences = getPreferences (MODE_PRIVATE);
		if (preferences != null)
		{
			int     listIndex;

			listIndex = preferences.getInt ("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition (listIndex);
			}
		}

        // One-shot auto-play, possible only once both the playlist and the service exist; if the
        // service is still null, the flags survive for onServiceConnected. An explicit index takes
        // priority over autoPlayOnStart, and a track starts only if the service is stopped, or
        // paused on a different playlist.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean     sameList;
                sameList = playlist.matches (audioService.getPlaylist ());
                if (audioService.isStopped ())
                {
                    playTrackAt (autoPlayTrackIndex);
                }
                else if (audioService.isPaused ())
                {
                    // A paused playlist is only replaced when it is a different one.
                    if (sameList == false)
                    {
                        playTrackAt (autoPlayTrackIndex);
                    }
                }
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayOnStart)
            {
                boolean     sameList;

                sameList = playlist.matches (audioService.getPlaylist ());
                if (audioService.isStopped ())
                {
                    playTrackAt (0);
                }
                else if (audioService.isPaused ())
                {
                    // A paused playlist is only replaced when it is a different one.
                    if (sameList == false)
                    {
                        playTrackAt (0);
                    }
                }
            }
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getListPreferences ()
    {
        return getSharedPreferences (AUDIO_ACTIVITY_PREFERENCES, MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaybackMode ()
    {
        Playlist.ShuffleMode    shuffleMode = null;

        // The order is this playlist's mode, then the service's mode, then SEQUENTIAL.
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }

            if (audioService != null)
            {
                return audioService.getShuffleMode ();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void savePlaybackState ()
    {
    	int				listIndex = 0;
	    SharedPreferences    preferences;

	    if (layoutManager != null)
        {
            // Saves the first fully visible row, or 0 when none is fully visible, plus the
            // playlist's playback state and current index. Nothing is saved while the layout
            // manager is null.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition ();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            preferences = getPreferences (MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor;

                editor = preferences.edit ();
                if (editor != null)
                {
                    editor.putInt ("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString ("playerState", playlist.playbackState.name ());
                        editor.putInt ("currentTrack", playlist.getCurrentIndex ());
                    }

                    editor.commit ();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist ()
    {
        boolean  result;

        // The current playlist is playing if the audio service has a playlist and that playlist is the same as ours.
        result = audioService != null && playlist != null && playlist.matches (audioService.getPlaylist ());

        return result;
    }

	private boolean canWriteSettings ()
	{
		boolean canWrite;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
        	canWrite = Settings.System.canWrite (this);
		}
		else
		{
			// Before Marshmallow no permission was needed to set ringtones.
			canWrite = true;
		}
		return canWrite;
	}

	private boolean isPhoneCapable ()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone-capable, and only PHONE_TYPE_NONE counts as
		// incapable.
		if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
        {
			return true;
        }
		else
        {
			return false;
        }
	}

    private void updateRefreshAction ()
    {
       boolean  pending;

       // Start showing progress on the refresh item if it exists. If it doesn't yet, set the flag to update it later.
       if (refreshItem != null)
       {
          android.support.v4.view.MenuItemCompat.expandActionView (refreshItem);
          pending = false;
       }
       else
       {
          pending = true;
       }

       refreshProgressPending = pending;
    }

    private void hideRefreshAction ()
    {
       // Stop showing progress on the refresh item if it exists. Reset the pending flag so we don't show it later.
       if (refreshItem != null)
       {
          android.support.v4.view.MenuItemCompat.collapseActionView (refreshItem);
       }

       refreshProgressPending = false;
    }

    private void refreshPlaybackUi ()
    {
    	// Only runs while the service plays a playlist matching this one. The title is written
    	// only when its view reference is null, a position of -1 shows 0:00, and progressUpdater
    	// is scheduled one second out while playing.
    	if (audioService != null && isPlayingCurrentPlaylist ())
		{
    		if (audioService.hasCurrentTrack ())
    		{
    			if (this.trackTitleView == null)
    			{
    				setTrackTitle (audioService.getNowPlayingText ());
    			}

    			int timeValue;

    			timeValue = audioService.getCurrentPosition ();
    			if (timeValue != -1)
    			{
    				setTimeText (TimeFormatter.format (timeValue));
    			}
    			else
    			{
    				setTimeText (Time_ZERO);
    			}

    			if (audioService.isPlaying ())
    			{
    				if (currentTimeView != null)
    				{
    					currentTimeView.postDelayed (progressUpdater, 1000);
    				}
    			}
    		}
    		else
    		{
    			setTimeText (Time_ZERO);
    		}

    		updatePlayPauseButtons (audioService.isPlaying ());
		}
    }

    private void savePlaylist ()
    {
        Intent  saveIntent;

        // The manager saves whatever playlist is registered as current, so this playlist is
        // registered before the save intent is sent.
        saveIntent = new Intent (ACTION_PLAYLIST_SAVE, null, this, Radio111257_PlaylistManager.class);
        saveIntent.putExtra (EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE);
        Radio111257_PlaylistManager.setCurrentPlaylist (playlist);

        startService (saveIntent);
    }

    //======================================================================================================================
    //
    // Main Menu Definition
    //
    //======================================================================================================================

    @Override
    protected String getActivityTitleForAnalytics ()
    {
        return getString (R.string.Radio111257_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics ()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor ()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray ()
    {
        return getResources ().getStringArray (R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity ()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable ()
    {
        // Delegates to the shared static reachability helper with the "material" key.
        return parentReachabilty.isReachable (this, "material");
    }

    @Override
    protected boolean isToolbarEnabled ()
    {
        return true;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog (id, dialog);

        switch (id)
        {
            case GET_TRACK_INFO_DIALOG:
            {
                // If we're not showing track info, a dialog that isn't current was reactivated and should be ignored.
                if (! showingTrackInfo || trackInfoView == null)
                {
                    return;
                }

                TextView            titleText;
                View                headingView;
                View                lineView;
                TextView    textView;

                // Below, each of the five sections (artist, album, year, stream stats,
                // description) follows one pattern. Its heading, divider line and text are shown
                // with the value when it is non-empty, and all three are hidden otherwise.
                titleText = (TextView)trackInfoView.findViewById (R.id.title_text);
                if (titleText != null)
                {
                    String      text;

                    text = trackInfoTitle != null && trackInfoTitle.length () > 0
                            ? trackInfoTitle
                            : getString (R.string.track_has_no_title);
                    titleText.setText (text);
                }

                headingView = trackInfoView.findViewById (R.id.artist_heading);
                lineView = trackInfoView.findViewById (R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById (R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length () > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility (View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility (View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText (trackInfoArtist);
                        textView.setVisibility (View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility (View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility (View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility (View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById (R.id.album_heading);
                lineView = trackInfoView.findViewById (R.id.album_line);
                textView = (TextView)trackInfoView.findViewById (R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length () > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility (View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility (View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText (trackInfoAlbum);
                        textView.setVisibility (View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility (View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility (View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility (View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById (R.id.year_heading);
                lineView = trackInfoView.findViewById (R.id.year_line);
                textView = (TextView)trackInfoView.findViewById (R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length () > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility (View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility (View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText (trackInfoYear);
                        textView.setVisibility (View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility (View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility (View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility (View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById (R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById (R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById (R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length () > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility (View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility (View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText (trackInfoShoutcast);
                        textView.setVisibility (View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility (View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility (View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility (View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById (R.id.description_heading);
                lineView = trackInfoView.findViewById (R.id.description_line);
                textView = (TextView)trackInfoView.findViewById (R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length () > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility (View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility (View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText (trackInfoDescription);
                        textView.setVisibility (View.VISIBLE);

                        final ScrollView  scrollView;

                        scrollView = (ScrollView)trackInfoView.findViewById (R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the saved offset from onSaveInstanceState is applied after
                            // the new description text has been laid out.
                            scrollView.post (new Runnable ()
                            {
                                @Override
                                public void run ()
                                {
                                    scrollView.scrollTo (0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility (View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility (View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility (View.GONE);
                    }
                }

                break;
            }

            case GETTING_TRACK_INFO_DIALOG:
            {
                // The fetch starts whenever the spinner dialog is prepared, including when the
                // managed dialog is restored after recreation with trackInfoItem read back from
                // the bundle.
                if (trackInfoItem != null)
                {
                    AudioItem   audioItem;

                    // Get a local copy we can use safely.
                    audioItem = trackInfoItem;

                    // If it's a stream instead of a sound file
                    if (audioItem.type.isLiveStream ())
                    {
                        // Only query streams that haven't already failed to give metadata.
                        if (isNewBadHtml (audioItem.uri))
                        {
                            MetadataFetchTask.DownloadListener  listener;
                            MetadataFetchTask   fetchTask;

                            listener = new MetadataFetchTask.DownloadListener () {
                                @Override
                                public void onResult (ListenerStats listenerStats) {
                                    // Any non-empty stats clear the remembered bad URL. An empty
                                    // result records this stream's URI, so the next request for it
                                    // skips the network and shows the empty result at once.
                                    if (listenerStats != null && listenerStats != ListenerStats.empty ())
                                    {
                                        // The stream reported its statistics.
                                        lastBadHtml = null;
                                    }
                                    else
                                    {
                                        // Remember the stream so it isn't queried again.
                                        lastBadHtml = audioItem.uri;
                                    }

                                    showTrackInfo (audioItem, listenerStats);
                                }
                            };

                            // Run a background task to get the ListenerStats.
                            fetchTask = new MetadataFetchTask (listener);
                            trackInfoTask = fetchTask;
                            fetchTask.execute (audioItem.uri);
                        }
                        else
                        {
                            // Make note of no metadata for the user.
                            showTrackInfo (audioItem, ListenerStats.empty ());
                        }
                    }
                    else
                    {
                        // It's not a stream - it's a file.
                        TrackInfoCallback  listener;

                        listener = new TrackInfoCallback () {
                            @Override
                            public void onTrackInfo (TrackInfo info) {
                                // The dialog shows the item's own title and description, as before.
                                showTrackInfo (audioItem, ListenerStats.empty ());
                            }
                        };

                        // Run a background task to get the track info from a file.
                        if (audioItem.isAsset ())
                        {
                            // It's an asset. Load the metadata as an asset.
                            AssetInfoTask   assetInfoTask;

                            assetInfoTask = new AssetInfoTask (listener);
                            trackInfoTask = assetInfoTask;

                            try {
                                AssetFileDescriptor     descriptor;

                                // Use the playlist folder if it exists.
                                String                  fixedName;

                                // A null playlist counts as no folder. Worked example: folder "sounds"
                                // and uri "a.mp3" open the asset "sounds/a.mp3"; a null or empty
                                // folder opens "a.mp3".
                                fixedName = audioItem.uri;
                                if (playlist != null && playlist.folder != null && !"".equals (playlist.folder))
                                {
                                    fixedName = playlist.folder + "/" + fixedName;
                                }

                                // openFd works only for uncompressed assets. Any IOException lands
                                // in the catch, which clears the request and closes the spinner
                                // without showing info.
                                descriptor = getAssets ().openFd (fixedName);
                                assetInfoTask.execute (descriptor);
                            } catch (IOException e) {
                                e.printStackTrace ();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post (new Runnable () {
                                        @Override
                                        public void run () {
                                            removeDialog (GETTING_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Load the metadata as a stream.
                            StreamInfoTask  streamInfoTask;

                            // Non-asset files are read from their URI by a stream task, and its
                            // result goes through the same callback as the asset task.
                            streamInfoTask = new StreamInfoTask (listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute (audioItem.uri);
                        }
                    }
                }
                else
                {
                    // There is no item to get info about, so close the progress dialog.
                    if (handler != null)
                    {
                        handler.post (new Runnable () {
                            @Override
                            public void run () {
                                removeDialog (GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		return super.onPrepareOptionsMenu (menu);
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// Back from the write-settings screen. If writing is now allowed and a request is still
		// pending, it resumes at the storage-permission step; otherwise the pending request is
		// dropped.
		if (requestCode == REQUEST_EXTERNAL_STORAGE)
		{
			if (canWriteSettings ())
			{
				if (permissionRequestCode != -1 && pendingRingtoneType != -1)
				{
					requestRingtoneSave (permissionRequestCode, pendingRingtoneType);
				}
			}
			else
			{
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult (requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed ()
	{
		super.onBackPressed ();
	}

	@Override
	protected void onUserLeaveHint ()
	{
	}

    @Override
    protected void onRestart ()
    {
        super.onRestart ();

        PlaylistStatus      status;

        // Only expandable playlists are affected. EXPANDED status expands again, SAVED reloads
        // with a maximum age of 86,400,000 ms (24 hours), and any other status does nothing.
        if (playlistExpandable)
        {
        	AdHelper.refresh ();
            status = Radio111257_PlaylistManager.readStatus (this);
            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand ();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist (86400000L);
            }
        }
    }

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance (this);
        boolean isFromNotification = false;
        boolean gettingTrackInfo = false;

        setToolbarTitle (R.string.Radio111257_activity_title);

		// Inflate the view stub for the music controls.
		ViewStub stub = (ViewStub) findViewById (R.id.music_controls);
		// Inflates the radio control layout into the stub; if inflation yields no view, the stub
		// is hidden.
		if (stub != null)
		{
			stub.setLayoutResource (R.layout.radio_controls);
			stub.setInflatedId (View.NO_ID);
			View inflated = stub.inflate ();

			if (inflated == null)
			{
				stub.setVisibility (View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById (R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener (this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById (R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener (this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById (R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener (this);
		}

	    recyclerView = (RecyclerView)findViewById (R.id.recycler);
	    recyclerView.setHasFixedSize (true);

		layoutManager = new LinearLayoutManager (this);
        recyclerView.setLayoutManager (layoutManager);

		if (stationId == -1)
		{
			stationId = StationUtils.getStationId (this);
		}

    	if (savedInstanceState != null)
    	{
	    	showingTrackInfo = savedInstanceState.getBoolean (SHOWING_TRACK_INFO);
	    	// A showing dialog or a pending fetch both count as "getting track info", which later
	    	// forces a fresh playlist load with maximum age 0.
	    	gettingTrackInfo = showingTrackInfo;

	    	lastBadHtml = savedInstanceState.getString (LAST_BAD_7_HTML);

			trackInfoItem = savedInstanceState.getParcelable (GETTING_TRACK_INFO);
			if (trackInfoItem != null)
			{
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString (TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString (TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString (TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString (TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString (TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString (TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt (TRACK_INFO_SCROLL_Y, 0);

			this.statusText = savedInstanceState.getString (STATUS_TEXT);
			if (this.statusText != null)
			{
				setTrackTitle (this.statusText);
			}

            refreshProgressPending = savedInstanceState.getBoolean (REFRESH_PROGRESS_PENDING);
            needRefreshAction = savedInstanceState.getBoolean (NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean (PLAYLIST_IS_EXPANDABLE);
        }

        if (getIntent () != null)
        {
        	// The launch intent's auto-play index applies only to a fresh start. Notification
        	// launches and restored activities never auto-play from track 0.
        	autoPlayTrackIndex = savedInstanceState == null ? getIntent().getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
            isFromNotification = getIntent().getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = savedInstanceState == null && !isFromNotification;

        // load the playlist
        if (! Radio111257_PlaylistManager.isLoadingOrExpanding (this))
        {
            playlistExpandable = Playlist.isExpandable (this, R.array.Radio111257_track_types, R.array.Radio111257_track_files);
            if (playlistExpandable)
            {
                // A one-day maximum age normally, or 0 when track info was being shown or fetched.
                long    maxAgeMillisecs = 86400000L;

                needRefreshAction = true;
                if (showingTrackInfo || gettingTrackInfo)
                {
                    maxAgeMillisecs = 0;
                }

                loadPlaylist (maxAgeMillisecs);
            }
            else
            {
                // Non-expandable playlists are built synchronously from the resource arrays
                // without the manager, so the list can be shown at once.
                Playlist.PlaylistExpander     expander;

                expander = new Playlist.PlaylistExpander (this);
                expander.path = "Radio111257/radio_playlist_482859_504518_111257";
                expander = expander.withResources (this, R.array.Radio111257_track_files, R.array.Radio111257_track_titles, R.array.Radio111257_track_descriptions, R.array.Radio111257_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaybackMode ();
                expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass ().getName ();
                playlist = expander.build ();

                // load the list view
                updateAdapter ();
            }
        }
        else
        {
            // Expandability is recomputed only on a fresh launch, because restored state already
            // holds it. Progress shows at once if an expansion is running.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable (this, R.array.Radio111257_track_types, R.array.Radio111257_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio111257_PlaylistManager.isExpanding (this))
            {
                updateRefreshAction ();
            }
        }

		// Make sure the volume keys control the music stream.
		setVolumeControlStream (AudioManager.STREAM_MUSIC);

	    LinearLayout    PanelLayout;

	    PanelLayout = (LinearLayout)findViewById (R.id.contentAdLayout);
	    AdHelper.loadAd (this, PanelLayout);

		WindowManager   wm;
		Display         display;

		wm = (WindowManager)getSystemService (Context.WINDOW_SERVICE);
		// The display rotation is recorded when the activity is created.
		display = wm.getDefaultDisplay ();
		if (display != null)
		{
			displayRotation = display.getRotation ();
		}

		applyToolbarColors (-1);
	}

	@Override
	protected Dialog onCreateDialog (int id)
	{
		switch (id)
		{
			case GET_TRACK_INFO_DIALOG:
			{
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach its text and scroll views. Both OK and cancel clear showingTrackInfo.
				trackInfoView = LayoutInflater.from (this).inflate (R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder (this)
						.setTitle (R.string.track_info_dialog_title)
						.setView (trackInfoView)
						.setPositiveButton (android.R.string.ok,
								new DialogInterface.OnClickListener ()
								{
									@Override
									public void onClick (DialogInterface dialog, int which)
									{
										showingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener (new DialogInterface.OnCancelListener ()
						{
							@Override
							public void onCancel (DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create ();
			}

			case GETTING_TRACK_INFO_DIALOG:
			{
				ProgressDialog ringTask;

				ringTask = new ProgressDialog (this);
				ringTask.setMessage (getString (R.string.getting_track_info));
				ringTask.setIndeterminate (true);
				// Cancelling stops the fetch and removes the managed dialog so it is not restored
				// again on recreation. When no task is running, nothing is cleared here.
				ringTask.setOnCancelListener (new DialogInterface.OnCancelListener ()
				{
					@Override
					public void onCancel (DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel (true);
							trackInfoTask = null;
							trackInfoItem = null;

							removeDialog (GETTING_TRACK_INFO_DIALOG);
						}
					}
				});

				return ringTask;
			}
		}

		return super.onCreateDialog (id);
	}

	@Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater inflater = getMenuInflater ();
        inflater.inflate (R.menu.radio_list_options_menu, menu);

        if (showShareAction == true)
        {
        	MenuItem menuItem = menu.findItem (R.id.share);
	    	if (menuItem != null)
	    	{
	    		menuItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		if (menuItem != null)
	    		{
	    			menuItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon (R.drawable.ic_share_black_24dp);
	    		}
	    	}
        }
        else
        {
        	menu.removeItem (R.id.share);
        }

        // When expansion started before the menu existed, updateRefreshAction now finds
        // refreshItem and shows its progress. Playlists that cannot be expanded lose the refresh
        // item entirely.
        if (needRefreshAction)
        {
           refreshItem = menu.findItem (R.id.refresh);
           if (refreshProgressPending)
           {
              // The refresh item now exists, so show the pending progress on it.
              updateRefreshAction ();
           }
        }
		else
		{
		   refreshItem = null;
		   menu.removeItem (R.id.refresh);
		}

        return super.onCreateOptionsMenu (inflater, menu, false);
    }

	@Override
	public void onDelayedAdLoad ()
	{
		super.onDelayedAdLoad ();

        LinearLayout    PanelLayout;

        PanelLayout = (LinearLayout)findViewById (R.id.contentAdLayout);
        AdHelper.loadAd (this, PanelLayout);
	}

	@Override
	protected void onDestroy ()
	{
		// Cancels any metadata fetch so its callback does not show dialogs for a destroyed
		// activity. The service reference is dropped, but the service keeps running.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel (true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

        // The activity will be destroyed but the service will still be running.
        audioService = null;

		super.onDestroy ();
	}

	@Override
	protected void onPause ()
	{
		super.onPause ();

        // Saving on every pause keeps the scroll position available to updateAdapter after the
        // activity is recreated.
        savePlaybackState ();
        retainingInstance = false;
	}

	@Override
	protected void onRestoreInstanceState (Bundle instanceState)
	{
		super.onRestoreInstanceState (instanceState);
	}

	@Override
	protected void onResume ()
	{
		super.onResume ();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance ()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance ();
	}

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // The request code is the menu group set in requestRingtoneSave, and
            // pendingRingtoneType supplies the track index. A denied or cancelled request saves
            // nothing, and the pending state is cleared after the switch either way.
            case MENU_GROUP_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs (pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case MENU_GROUP_ALARM_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs (pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            case MENU_GROUP_NOTIFICATION_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs (pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

			default:
			{
				super.onRequestPermissionsResult (requestCode, permissions, grantResults);
			}
        }

		// The request is finished either way.
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
    }

	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState (outState);

		// The item is saved only while a fetch is pending, and its presence tells onCreate to
		// restart the fetch state.
		if (trackInfoItem != null)
		{
			outState.putParcelable (GETTING_TRACK_INFO, trackInfoItem);
		}

		outState.putString (LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean (SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read from the live dialog view so the description reopens at the
		// same place.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView;

			scrollView = trackInfoView.findViewById (R.id.scrollview);
			if (scrollView != null)
			{
				int scrollY;

				scrollY = scrollView.getScrollY ();
				trackInfoScrollY = scrollY;
				outState.putInt (TRACK_INFO_SCROLL_Y, scrollY);
			}
		}

		outState.putString (TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString (TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString (TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString (TRACK_INFO_YEAR, trackInfoYear);
		outState.putString (TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString (TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean (REFRESH_PROGRESS_PENDING, refreshProgressPending);
        outState.putBoolean (NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean (PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString (STATUS_TEXT, this.statusText);
	}

	@Override
	protected void onStart ()
	{
	    super.onStart  ();

	    this.streamMode = PodcastPreferences.getPlayerType (this);

        // Bind to the audio service.
        Intent      intent;

		// Binds only when neither bound nor binding, so repeated onStart calls do not stack
		// bindings. The radio player type goes in the bind intent.
		if (! audioServiceBound && ! audioServiceBinding)
		{
			audioServiceBinding = true;
			intent = new Intent (ACTION_AUDIO_START, null, this, AudioService.class);
			intent.putExtra (EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
			bindService (intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

	    // Register a listener of updates to the audio service: state changed, track changed, track position changed.
	    if (audioServiceReceiver == null)
	    {
	        IntentFilter	audioFilter;

		    audioFilter = new IntentFilter (BROADCAST_STATE_CHANGED);
		    audioFilter.addAction (BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		    audioFilter.addAction (BROADCAST_POSITION_CHANGED);
		    audioFilter.addAction (BROADCAST_TRACK_CHANGED);
	        audioFilter.addAction (BROADCAST_ERROR);
	        audioFilter.addCategory (Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver ();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver (audioServiceReceiver, audioFilter);
            }
	    }

	    // Register to receive notifications of service completion and errors.
	    if (setRingtoneReceiver == null)
	    {
	    	IntentFilter	ringtoneFilter;

	    	ringtoneFilter = new IntentFilter (RINGTONE_SET);
	    	ringtoneFilter.addAction (RINGTONE_ERROR);
		    ringtoneFilter.addCategory (Intent.CATEGORY_DEFAULT);

		    setRingtoneReceiver = new SetRingtoneReceiver ();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver (setRingtoneReceiver, ringtoneFilter);
            }
	    }

        if (playlistManagerReceiver == null)
        {
            IntentFilter    playlistFilter;

            playlistFilter = new IntentFilter (BROADCAST_PLAYLIST_LOADED);
            playlistFilter.addAction (BROADCAST_PLAYLIST_NOT_LOADED);
            playlistFilter.addAction (BROADCAST_PLAYLIST_SAVED);
            playlistFilter.addAction (BROADCAST_PLAYLIST_EXPANDED);
            playlistFilter.addAction (BROADCAST_PLAYLIST_ERROR);
            playlistFilter.addCategory (Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver ();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver (playlistManagerReceiver, playlistFilter);
            }
        }

        // Does nothing until the service is connected, and onServiceConnected calls it again then.
        refreshPlaybackUi ();
	}

	@Override
	protected void onStop ()
	{
        super.onStop ();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding, so no save competes with a job in progress.
        if (playlistExpandable && ! Radio111257_PlaylistManager.isSavingOrExpanding (this))
        {
            savePlaylist ();
        }

	    // Cancel any running cache sync task.
	    if (cacheSyncTask != null)
	    {
	    	cacheSyncTask.cancel (true);
            cacheSyncTask = null;
	    }

        // Unbind from the audio service.
	    if (audioServiceBound || audioServiceBinding)
	    {
		    // Both flags are cleared so that the next onStart binds again.
		    unbindService (audioServiceConnection);
		    audioServiceBound = false;
		    audioServiceBinding = false;
	    }

	    // Stop listening to broadcasts.
	    if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver (audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver (setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver (playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these view references makes later updates look them up again; refreshPlaybackUi
        // rewrites the title because the reference is null.
        trackTitleView = null;
        seekBar = null;

        // Stop showing progress on the refresh action.
        hideRefreshAction ();

        // Stopping the blinker can leave the time hidden, so it is made visible again.
        if (titleBlinker != null)
        {
            titleBlinker.stop ();
        }
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility (View.VISIBLE);
        }
	}

	@Override
	protected void onToolbarSwatchReady (int backgroundColor, int titleColor)
	{
		// -1 means no swatch background. The title color is still passed on, and
		// applyToolbarColors treats -1 as "use the toolbar theme".
		if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout	controlView;

            controlView = (LinearLayout)findViewById (R.id.music_controls);
            if (controlView != null)
            {
                controlView.setBackgroundColor (toolbarColor);
            }
        }

		applyToolbarColors (titleColor);
	}

	@Override
	protected void setContentView ()
	{
		setContentView (R.layout.audio_main);
	}

	/**
	 * Updates the seek bar and current time once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable ()
	{
		@Override
		public void run ()
		{
			int     timeValue;

            // The updater reschedules itself one second later only while the service is playing,
            // so it stops on its own when playback pauses or stops. It posts on the seek bar when
            // there is one and on the time view otherwise.
            if (audioService != null)
            {
            	if (seekBar != null)
            	{
            		seekBar.setProgress (timeValue = audioService.getCurrentPosition ());
            		if (timeValue != -1)
            		{
            	        setTimeText (TimeFormatter.format (timeValue));
            		}
            		else
            		{
        				setTimeText (Time_ZERO);
            		}

                    if (audioService.isPlaying ())
                    {
                    	// Wait one second and run again
                        seekBar.postDelayed (progressUpdater, 1000);
                    }
            	}
            	else
            	{
            		timeValue = audioService.getCurrentPosition ();
            		if (timeValue != -1)
            		{
            			setTimeText (TimeFormatter.format (timeValue));
            		}
            		else
            		{
        				setTimeText (Time_ZERO);
            		}

            		if (audioService.isPlaying ())
            		{
            			currentTimeView.postDelayed (progressUpdater, 1000);
            		}
            	}
            }
		}
	};

	/**
	 * Defines the Radio111257 service connection.  When the service is bound,
	 * fetch the playlist and restore activity UI state.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection ()
	{
		@Override
		public void onServiceConnected (ComponentName className, IBinder service)
		{
			ServiceBinder   binder = (ServiceBinder)service;

			// Marks the service bound and refreshes the UI. A paused matching playlist starts the
			// time blinking.
			audioService = (AudioService)binder.serviceRef.get ();
			audioServiceBound = true;
            refreshPlaybackUi ();

			// If our playlist is paused in the service, blink the time.
            if (audioService != null && isPlayingCurrentPlaylist () &&
                audioService.getPlaybackState () == AudioService.PlaybackState.Paused)
			{
				if (titleBlinker != null)
				{
                    titleBlinker.start ();
				}
			}

            // When the service holds a non-empty list matching this one, the activity adopts the
            // service's instance so both share one object. When the service list is null or empty,
            // the service is given this playlist. A non-matching, non-empty list is left in the
            // service.
            if (playlist != null && audioService != null)
            {
                Playlist      newPlaylist = audioService.getPlaylist ();
                if (newPlaylist != null  && newPlaylist.size () != 0 )
                {
                    if (playlist.matches (newPlaylist) == true)
                    {
                        playlist = newPlaylist;

                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay (false);

                        AudioListAdapter   adapter;

                        adapter = (AudioListAdapter)recyclerView.getAdapter ();
                        if (adapter != null)
                        {
                            adapter.setPlaylist (newPlaylist);
                        }
                    }
                }
				else
				{
					audioService.setPlaylist (playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlay (false);
				}

                // As in updateAdapter, this starts the requested track only when the service is
                // stopped, or paused on a different playlist. Both flags are cleared so start-up
                // auto-play happens only once.
                boolean     canAutoPlay = audioService.isStopped ()
                        || (audioService.isPaused () && !playlist.matches (audioService.getPlaylist ()));
                if (autoPlayTrackIndex >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrackAt (autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (canAutoPlay)
                    {
                        playTrackAt (0);
                    }
                    autoPlayOnStart = false;
                }
            }
		}

		@Override
		public void onServiceDisconnected (ComponentName arg0)
		{
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection ()
    {
        @Override
        public void onServiceConnected (ComponentName componentName, IBinder service)
        {
	        ServiceBinder   binder = (ServiceBinder)service;

            // The shared cache file is merged first and then this station's cache file is
            // selected, so entries from the shared file are available under the selected cache.
            audioCacheService = (AudioCacheService)binder.serviceRef.get ();
            cacheServiceBound = true;

            // Initialize the cache after we're bound to it.
            audioCacheService.mergeCacheFile ("audio_cache.dat");
            audioCacheService.selectCache ("Radio111257_cache.dat");
        }

		@Override
		public void onServiceDisconnected (ComponentName arg0)
		{
			cacheServiceBound = false;

			pendingLoadTask = null;
		}
    };

	/**
	 * Defines callbacks for state changes of the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String  action = intent.getAction ();

			if (! isPlayingCurrentPlaylist ())
            {
                // If the currently-playing thing isn't mine, don't worry about info changing on it.
                return;
            }

			// Is the intent for a state change of the audio service?
			if (BROADCAST_STATE_CHANGED.equals (action))
			{
				RecyclerView.Adapter   adapter;

				String	stateString;

				stateString = intent.getStringExtra (EXTRA_STATE);
				intent.getIntExtra (EXTRA_PLAYER_TYPE, 0);
				// valueOf needs EXTRA_STATE to name a PlaybackState constant; a missing or unknown
				// value throws.
				switch (AudioService.PlaybackState.valueOf (stateString))
				{
					// Preparing already shows the pause button and resets the time and seek bar to
					// zero, before any audio has started.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle (audioService.getNowPlayingText ());
						}

						updatePlayPauseButtons (true);

						// Stop blinking the time
						if (titleBlinker != null && currentTimeView != null)
						{
							titleBlinker.stop ();
							currentTimeView.setVisibility (View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress (0);
						}

						setTimeText (Time_ZERO);

						break;
					}

					case Playing:
					{
						refreshPlaybackUi ();
						updatePlayPauseButtons (true);
						if (titleBlinker != null && currentTimeView != null)
						{
							titleBlinker.stop ();
							currentTimeView.setVisibility (View.VISIBLE);
						}

						break;
					}

					// Paused shows the Play button and blinks the time until another state stops
					// the blinker.
					case Paused:
					{
						updatePlayPauseButtons (false);

						// Start blinking the time
						if (titleBlinker != null)
						{
							titleBlinker.start ();
						}

						break;
					}

					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById (R.id.seekbar);
						}

						// Don't remove the seekbar, reset it
						if (seekBar != null)
						{
							seekBar.setProgress (0);
						}

						setTimeText (Time_ZERO);

					    updatePlayPauseButtons (false);

						// Stop blinking the time
						if (titleBlinker != null && currentTimeView != null)
						{
							titleBlinker.stop ();
							currentTimeView.setVisibility (View.VISIBLE);
						}

						// Clear the title unless it shows the "no track" text
						if (statusText != null && !statusText.equals (getString (R.string.no_track)))
						{
							setTrackTitle ("");
						}

						break;
					}

					default:
						break;
				}

				// Every state change redraws the list so the rows reflect the new playback state.
				adapter = recyclerView.getAdapter ();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged ();
				}

				return;
			}

			// Is the intent for a change of position on the track we're listening to?
			if (BROADCAST_POSITION_CHANGED.equals (action))
			{
				// A position update needs no seek bar; the time text is updated either way.
				if (seekBar != null)
				{
					int     position;

					position = intent.getIntExtra (EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress (position);
					setTimeText (TimeFormatter.format (position));
				}
				else
				{
	                int     position;

	                position = intent.getIntExtra (EXTRA_SEEK_POSITION, 0);
	                setTimeText (TimeFormatter.format (position));
				}

				return;
			}


			if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals (action))
			{
				String      text;

				// Use the new now-playing text as the title line.
				text = intent.getStringExtra (EXTRA_NOW_PLAYING_TEXT);
				// An empty text becomes the no_track placeholder. A non-empty text arriving while
				// stopped becomes "" unless the title already shows that placeholder.
				if (text == null || text.length () == 0)
				{
					// Don't hand the user a blank display.
					text = getString (R.string.no_track);
				}
				else
				{
					// While stopped, clear the title unless it shows the "no track" text
					if (audioService != null && audioService.getPlaybackState () == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals (getString (R.string.no_track)))
						{
							text = "";
						}
					}
				}

				setTrackTitle (text);

				return;
			}

			// Has the audio service changed tracks?
			if (BROADCAST_TRACK_CHANGED.equals (action))
			{
				return;
			}

			// Does the audio service report an error?
			if (BROADCAST_ERROR.equals (action))
            {
                String      message;

                message = intent.getStringExtra (EXTRA_ERROR_MESSAGE);
                // An error message replaces the track title; a missing message leaves the title
                // unchanged.
                if (message != null)
                {
					setTrackTitle (message);
                }
            }
		}
	}

	/**
	 * Defines callbacks for ringtone set notifications
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String  action;

			action = intent.getAction ();

			if (!RINGTONE_SET.equals (action))
			{
				RINGTONE_ERROR.equals (action);
			}
		}
	}

	/**
	 * Reconciles cache entries with the files on disk and with the service's playback, in the
	 * background. It reads all state through its activity field, and the list is redrawn only when
	 * an entry changed.
	 */
	final class CacheSyncTask extends AsyncTask
    {
	    Radio111257     activity;

        @Override
        protected final Object doInBackground (Object[] params)
        {
            boolean     uiUpdateNeeded = false;
            boolean     isWifiFileStorageOk;
	        boolean     isWifiDownloadOk;

            if (activity.playlist != null && activity.audioCacheService != null)
	        {
	            isWifiFileStorageOk = CacheConditions.isStorageAvailable ();
	            isWifiDownloadOk = CacheConditions.canDownload ();

		        if (activity.audioService != null)
		        {
			        boolean         isCurrent;
			        AudioItem       audioItem;

                    isCurrent = activity.playlist.matches (activity.audioService.getPlaylist ());
                    // When the service is not playing this playlist, AudioItem.empty() stands in
                    // for the current item. The later checks also require isCurrent, so no row is
                    // treated as current in that case.
                    audioItem = isCurrent ? activity.audioService.getCurrentItem () : AudioItem.empty ();

                    // For every item in the playlist,
                    int         count = activity.playlist.size ();
                    for (int i = 0; i < count && !isCancelled (); ++i)
                    {
                        AudioItem   sfi = activity.playlist.getItem (i);

                        if (sfi != null)
                        {
                            String      url = sfi.uri;
                            boolean     isCurrentAudioItem = sfi.isSameAs (audioItem);

                            if (activity.audioCacheService.contains (url))
                            {
                                CacheItem   cacheItem = activity.audioCacheService.getItem (url);

                                // An entry flagged as cached loses the flag when storage is
                                // unavailable or its file is gone.
                                if (cacheItem.cached)
                                {
                                    // The cached file is gone; mark the item as not downloaded.
                                    if (!(isWifiFileStorageOk && activity.isCachedFileAvailable (cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded (url, false);
                                        uiUpdateNeeded = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (isWifiFileStorageOk && activity.isCachedFileAvailable (cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded (url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState (url, CacheItem.CacheState.NONE);
                                    }

                                    uiUpdateNeeded = true;
                                }

				                CacheItem.CacheState        fromState = cacheItem.state;

                                // Queued downloads restart only when downloading is currently
                                // allowed, and only for downloadable items that are not live
                                // streams.
                                if (isWifiDownloadOk && fromState == CacheItem.CacheState.QUEUED)
                                {
                                    // Restart the download.
                                    if (sfi.isDownloadable () && !sfi.type.isLiveStream ())
                                    {
                                        activity.audioCacheService.download (sfi.uri);
                                    }
                                }
					            else if ((fromState == CacheItem.CacheState.PLAYING ||
							            fromState == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentAudioItem))
                                {
                                    // It is no longer the current item.
							        activity.audioCacheService.setState (url, CacheItem.CacheState.STOPPED);
                                    uiUpdateNeeded = true;
                                }
                            }

                            // Mirror the service's state on the current item.
                            if (isCurrent && isCurrentAudioItem)
                            {
                                CacheItem.CacheState    newState;

                                // A stopped service leaves the current entry's state unchanged.
                                // Playing sets STREAMING or PLAYING depending on how the service
                                // plays, and paused sets PAUSED.
                                if (activity.audioService.isPlaying ())
                                {
                                    if (activity.audioService.isStreaming ())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused ())
                                    {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setState (url, newState);
                                uiUpdateNeeded = true;
                            }
                        }
                    }
		        }
                else
                {
                    // For every item in the playlist,
                    int         count = activity.playlist.size ();
                    for (int i = 0; i < count && !isCancelled (); ++i)
                    {
                        AudioItem   sfi = activity.playlist.getItem (i);
                        if (sfi != null)
                        {
                            String      url = sfi.uri;

                            if (activity.audioCacheService.contains (url))
                            {
                                CacheItem   cacheItem = activity.audioCacheService.getItem (url);

                                if (cacheItem.cached)
                                {
                                    if (isWifiFileStorageOk && activity.isCachedFileAvailable (cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded (url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (isWifiFileStorageOk && activity.isCachedFileAvailable (cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded (url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState (url, CacheItem.CacheState.NONE);
                                    }
                                }

                                uiUpdateNeeded = true;
                            }
                        }
                    }
                }
	        }
	        else if (activity.playlist != null)
	        {
		        AudioCacheService   cacheService = activity.audioCacheService;
	        }

            return new Boolean (uiUpdateNeeded);
        }

        @Override
        protected final void onPostExecute (Object result)
        {
            boolean     uiUpdateNeeded = ((Boolean)result).booleanValue ();

            // Nothing is redrawn when the task was cancelled, when nothing changed, or when the
            // list view is gone.
            if (! isCancelled () && uiUpdateNeeded && activity.recyclerView != null)
            {
                RecyclerView.Adapter       adapter;

                adapter = activity.recyclerView.getAdapter ();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged ();
                }
            }
        }

	    @Override
	    protected final void onCancelled ()
	    {
	    }
    }

	/**
	 * Defines callbacks for state changes of the audio cache service.
     */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
		}
	}

	/**
	 * Defines callbacks for playlist loaded, not loaded, saved, expanded and error notifications
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String  action;

			action = intent.getAction ();

			if (BROADCAST_PLAYLIST_LOADED.equals (action))
			{
				Playlist            newPlaylist;
				boolean             playlistsAreEqual;

				// Computed before the playlist field is replaced, so it shows whether the service
				// had no list or was using the old one. It is false when the service is absent.
				playlistsAreEqual = audioService != null && (audioService.getPlaylist () == null || audioService.getPlaylist ().matches (playlist));

				Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
				// Read before the swap, so the loaded list inherits the old playlist's shuffle
				// mode while repeat resets to OFF.
				Playlist.ShuffleMode    newShuffleMode = getPlaybackMode ();

				newPlaylist = Radio111257_PlaylistManager.getCurrentPlaylist ();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;
					attachPlaylistToService (playlist);

					updateAdapter ();
					// The loaded list is saved right away through the manager, which also
					// registers it as the manager's current playlist.
					savePlaylist ();

					// if the service was using our playlist, give it the loaded one
					if ( playlistsAreEqual )
					{
						audioService.setPlaylist (playlist);

						audioService.playerType = PLAYER_TYPE_RADIO;
					}

					// Updates the title and time now that the service may be playing the new list,
					// and blinks the time if it is paused.
					refreshPlaybackUi ();

					// If our playlist is paused in the service, blink the time.
					if (audioService != null && isPlayingCurrentPlaylist () &&
							audioService.getPlaybackState () == AudioService.PlaybackState.Paused)
					{
						if (titleBlinker != null)
						{
							titleBlinker.start ();
						}
					}
				}
			}
			else if (BROADCAST_PLAYLIST_NOT_LOADED.equals (action))
			{
				// Build the playlist by the default method.
				startPlaylistExpand ();
			}
            else if (BROADCAST_PLAYLIST_EXPANDED.equals (action))
            {
                Playlist            newPlaylist;
                boolean             playlistsAreEqual;

                // Same replacement as the loaded case, but without a save here, because the expand
                // request already set EXTRA_SAVE_AFTER_EXPANDING. Refresh progress is hidden at
                // the end whether or not a playlist arrived.
                playlistsAreEqual = audioService != null && (audioService.getPlaylist () == null || audioService.getPlaylist ().matches (playlist));

                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode    newShuffleMode = getPlaybackMode ();

                newPlaylist = Radio111257_PlaylistManager.getCurrentPlaylist ();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    attachPlaylistToService (playlist);

                    updateAdapter ();

                    // if the service was using our playlist, give it the expanded one
                    if ( playlistsAreEqual )
                    {
                        audioService.setPlaylist (playlist);

                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }

                hideRefreshAction ();
            }
			else if (BROADCAST_PLAYLIST_SAVED.equals (action))
			{
			}
			else if (BROADCAST_PLAYLIST_ERROR.equals (action))
			{
				String          status;

				// The status string must name a PlaylistStatus constant, or valueOf throws. Only
				// an expansion error hides the refresh progress.
				status = intent.getStringExtra (EXTRA_PLAYLIST_STATUS);
				if (status != null)
				{
					switch (PlaylistStatus.valueOf (status))
					{
						case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction ();
                            break;

                        default:
                            break;
					}
				}
			}
		}
	}
}
