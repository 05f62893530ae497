/*
 * Runs a radio playlist screen: it shows the tracks, controls playback through a bound audio
 * service, and offers per-track actions such as track info, sharing, caching and setting a track
 * as the ringtone, notification sound or alarm sound. The playlist is either built at once from
 * resource arrays in onCreate or obtained from the playlist manager service, whose results arrive
 * as local broadcasts; both routes end in updatePlaylistAdapter. The service connection and the
 * playlist's arrival can happen in either order, so both onServiceConnected and
 * updatePlaylistAdapter check the autoplay flags, and whichever runs with both ready decides the
 * autoplay once. Playback state comes back through AudioServiceReceiver broadcasts, which drive
 * the title, the time text, the seek bar and the play/pause buttons. The binding and all three
 * receivers are set up in onStart and released in onStop, and the track info fields are kept in
 * saved instance state across restarts.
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
 * The activity is its own click listener for the transport buttons and also the list adapter's
 * item-click and context-menu listener. All user actions therefore arrive in onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected, and those methods share the playlist and
 * service fields declared below.
 */
public class Radio111268
extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{

    // ================================
    // data

    /** The app name (for creating share menu item) */
    int appNameResId = -1;

    /** keys of the data stored in the saved instance state bundle between restarts */
    private static abstract class StateKeys
    {
        /** Private constructor prevents instantiation */
        private StateKeys () {}

        /**
         * Each key is written once in onSaveInstanceState and read back in onCreate. A value
         * changed between a save and the matching restore would simply not be found, and the field
         * would then get the bundle's default (null, false or 0).
         */
        public static final String GETTING_TRACK_INFO = "GettingTrackInfo";
        public static final String LAST_BAD_77_HTML = "LastBad7Html";
        public static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
        public static final String TRACK_INFO_TITLE = "TrackInfoTitle";
        public static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
        public static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
        public static final String TRACK_INFO_YEAR = "TrackInfoYear";
        public static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        public static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
        public static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

        /**
         * The restored status text is also pushed into the title view through setTrackTitle, so
         * after a restart the title row shows the last status or error text before any broadcast
         * arrives.
         */
        public static final String STATUS_TEXT = "StatusText";
        // restarting progress for sync menu item (in case we recreated the option menu)
        public static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
        public static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
        public static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    }

    private static boolean sDefaultState = true;

    // Navigation helper for parent reachability theme
    private static AndromoActivity.ParentReachability navigationHelper = new AndromoActivity.ParentReachability();

    /** the pending permission request (-1 means "no pending request") */
    private int mPendingPermissionRequest = -1;
    /** the track index waiting for the pending permission request */
    private int mPendingRingtoneType = -1;

    /** the player type from our preferences */
    private PlayerType mPlayerType = PlayerType.STREAM;

    /** toast for showing playing mode updates (to make sure there is no queue of toasts) */
    private Toast mToast = null;

    /** custom primary color or none if -536870913 */
    private int mPrimaryColor = -536870913;
    /** custom accent color or none if equals primary color */
    private int mAccentColor = mPrimaryColor;

    /** the toolbar color picked for the music controls */
    private int mToolbarColor;

    /** binding to audio service */
    private AudioService mService;
    /** true if mService is bound */
    private boolean mBound = false;
    /** true if bindService has been called and not finished yet */
    private boolean mBinding = false;
    /** true if setting ringtone is available */
    private boolean mCanSetRingtone = false;
    /** true if setting notification sound is available */
    private boolean mCanSetNotificationSound = false;
    /** true if setting alarm sound is available */
    private boolean mCanSetAlarmSound = false;
    /** true if sharing is available */
    private boolean mCanShare = true;
    /** true if we should show a share action item */
    private boolean mShowShareAction = true;
    /** last status text shown as track title */
    private String mStatusText;
    /** blink state of the current time text */
    private boolean mTitleVisible = false;
    /** handler for initiating UI updates */
    private final Handler mHandler = new Handler();
    /** last seen display rotation */
    private int mDisplayRotation = -1;
    /** if >= 0, the track index to autoplay */
    private int mAutoPlayTrack = -1;
    /** true if we should start playing the first track once the playlist and service are ready */
    private boolean mAutoPlay;

    /** true if restoring instance by retaining retained objects */
    private boolean mRetainedInstance;

    /** the seek bar of the music controls */
    private SeekBar mControls;
    /** the widget for displaying the current playback time */
    private TextView mCurrentTime;
    /** the widget for displaying the name of the current song */
    private TextView mTrackTitle;
    /** the play, pause and stop buttons */
    private ImageButton mPlayButton;
    /**
     * Play, pause and stop are looked up lazily and cached. updatePlayPauseButtons keeps play and
     * pause mutually exclusive, while stop stays visible at all times.
     */
    private ImageButton mPauseButton;
    private ImageButton mStopButton;
    /** the list of tracks */
    protected RecyclerView mRecycler;
    /** our layout manager for our list */
    protected LinearLayoutManager mLayoutManager;
    /** refresh action item */
    private MenuItem mRefreshActionItem;
    /** true if we should start indeterminate progress when we create the options menu */
    private boolean mStartProgressWhenReady;
    /** true if we need an action button for the indeterminate progress */
    private boolean mNeedRefreshAction;
    /** true if the playlist is loaded and expanded by the playlist manager */
    private boolean mPlaylistExpandable;
    /** our current playlist */
    private Playlist mPlaylist;
    /** cleared when the audio cache service disconnects */
    private CacheServiceHandle mCacheObserver;

    /** true if our "get track info" dialog is showing */
    boolean mShowingTrackInfo;
    /** from previous call to fetch track info */
    String mTrackInfoTitle;
    /**
     * Together with mTrackInfoTitle, these are the texts onPrepareDialog writes into the track
     * info dialog. A null or empty value hides that section's heading, divider and text.
     */
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * The track whose info is being fetched. Group 6 of the context menu sets it before the
     * connecting dialog is shown, and it is cleared when a result arrives, when the fetch is
     * cancelled and in onDestroy. It is saved as a Parcelable across restarts.
     */
    AudioItem mGettingTrackInfo;
    /**
     * The running fetch task, kept so that cancelling the progress dialog and onDestroy can cancel
     * it. A result or a failure sets it back to null.
     */
    TrackInfoTask mGetTrackInfoTask;
    /**
     * Holds the uri of the last live stream whose metadata fetch produced null stats, and is read
     * by hasNewBadHtml. It is declared volatile, so a write from whatever thread runs the fetch
     * listener is visible to later reads on the UI thread.
     */
    volatile String mLastBad7Html;
    /** the dialog view that is showing our track info */
    private View mTrackInfoView;
    /** the last scrollY of our track info view */
    int mTrackInfoScrollY;

    /** the audio cache service */
    private AudioCacheService mAudioCacheService;
    /** true if the audio cache service is bound */
    private boolean mAudioCacheBound;

    // Receiver for the broadcasts of the AudioService
    private AudioServiceReceiver mStateChangeReceiver;

    // Receiver for the results of the playlist manager
    private PlaylistManagerReceiver mPlaylistManagerReceiver;

    // Receiver for the results of the set ringtone service
    private SetRingtoneReceiver mSetRingtoneReceiver;

    // The local broadcast manager instance for receiving broadcasts of our state
    private LocalBroadcastManager mLocalBroadcastManager;

    /** Our task for caching tracks (so we can cancel it) */
    private CacheUpdateTask mCacheTask;

    // ================================
    // constants

    /** the request code for the write settings screen */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /** the dialog for "show track info" */
    private static final int DIALOG_TRACK_INFO = 2;
    /** the dialog for "connecting for track info" */
    private static final int DIALOG_CONNECTING_FOR_TRACK_INFO = 3;

    // ================================
    // service connections and runnables

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Reads the service out of the binder's serviceRef. The null checks below allow for
            // mService being null even after the connection is reported.
            mService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            mBound = true;
            // The controls are refreshed first, so a service already playing our playlist shows
            // its title, time and pause button as soon as the binding completes.
            updatePlaybackUi();
            // A service paused on our playlist starts the blinking time here, matching what a
            // Paused broadcast would do, because no broadcast arrives for a state that already
            // existed before the connection.
            if ((mService != null) && isPlayingCurrentPlaylist()
                    && (mService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (mBlinker != null) {
                    mBlinker.start();
                }
            }
            // Reconciliation needs both a playlist and a service. If the playlist is not ready
            // yet, updatePlaylistAdapter handles the autoplay later, once the manager delivers it.
            if ((mPlaylist != null) && (mService != null)) {
                Playlist playlist = mService.getPlaylist();
                if ((playlist != null) && (playlist.size() != 0)) {
                    // adopt the service's playlist if it is ours
                    if (mPlaylist.matches(playlist)) {
                        // Taking the service's own object keeps the service's current index and
                        // playback state. The adapter is pointed at that same object, so the list
                        // and the service advance one shared playlist.
                        mPlaylist = playlist;
                        mService.playerType = 3;
                        mService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) mRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by ours, so later play,
                    // next and previous intents act on these tracks.
                    mService.setPlaylist(mPlaylist);
                    mService.playerType = 3;
                    mService.setAutoPlay(false);
                }
                // This is computed after the reconciliation above, so when the service had no
                // tracks it now holds ours and sameUser is true. Example: a service paused on a
                // different playlist gives sameUser false and canAutoPlay true, so our autoplay
                // replaces it. A service paused on our own playlist gives canAutoPlay false, so
                // the user's pause is kept.
                boolean sameUser = mPlaylist.matches(mService.getPlaylist());
                boolean canAutoPlay = mService.isStopped() || (mService.isPaused() && !sameUser);
                // A specific track from the launch intent takes priority over plain autoplay. Both
                // flags are cleared whether or not playback began, so a later reconnect cannot
                // autoplay a second time.
                if (mAutoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(mAutoPlayTrack);
                    }
                    mAutoPlayTrack = -1;
                    mAutoPlay = false;
                    return;
                }
                if (mAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    mAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops here. mService keeps its reference until onDestroy clears
            // it, so code that tests mService for null still sees the old object after a
            // disconnect.
            mBound = false;
        }
    };

    private ServiceConnection mCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            mAudioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            mAudioCacheBound = true;
            // Two calls in sequence: the common audio_cache.dat is merged into the service, and
            // then Radio111268_cache.dat is selected as the cache this activity works with.
            mAudioCacheService.mergeCacheFile("audio_cache.dat");
            mAudioCacheService.selectCache("Radio111268_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the observer handle. mAudioCacheService itself is left
            // unchanged, and the context menu cases test that field rather than mAudioCacheBound.
            mAudioCacheBound = false;
            mCacheObserver = null;
        }
    };

    /** blinks the current time while playback is paused */
    private BlinkTimer mBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the time view between visible and invisible, and mTitleVisible holds
            // the state for the next run, so the paused time blinks at the timer's period. The
            // code that stops the timer sets the view back to VISIBLE itself, because the view may
            // be left hidden.
            if (mCurrentTime != null) {
                TextView view;
                int visibility;
                if (mTitleVisible) {
                    view = mCurrentTime;
                    visibility = View.VISIBLE;
                } else {
                    view = mCurrentTime;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                mTitleVisible = !mTitleVisible;
            }
        }
    });

    /** updates the seek bar and the current time once a second while playing */
    private Runnable mProgressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Runs only while a service exists. It reposts itself one second later only while the
            // service reports playing, so a pause or stop ends the loop after the next run.
            if (mService != null) {
                if (mControls != null) {
                    int position = mService.getCurrentPosition();
                    // A position of -1 means the service has no position yet. The time then shows
                    // 0:00, and the seek bar is still handed the same value.
                    if (position != -1) {
                        mControls.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        mControls.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (mService.isPlaying()) {
                        // With a seek bar, the callback is posted on the seek bar. Without one,
                        // the branch below updates only the time text and posts on the time view
                        // instead.
                        mControls.postDelayed(mProgressRunnable, 1000L);
                    }
                    return;
                }
                // No seek bar: only the time text follows the service position, with the same -1
                // rule as above.
                int position = mService.getCurrentPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (mService.isPlaying()) {
                    mCurrentTime.postDelayed(mProgressRunnable, 1000L);
                }
            }
        }
    };


    @Override
    public final void onItemClick(int position)
    // Playback item onClick listener
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored before
        // playTrack can change the playlist's current index.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // ================================
    // methods

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    // Context menu listener
    {
        // mPlaylist should not be null, but if for some reason it is, we don't want a context menu.
        if ((mPlaylist != null) && mPlaylist.isValidIndex(position)) {
            // Each menu item's id carries the track position and its group id carries the action:
            // 6 for track info, 1 for ringtone, 2 for notification sound, 3 for alarm sound and 4
            // for share. onContextItemSelected switches on these same group numbers.
            AudioItem track = mPlaylist.getItem(position);
            // track should not be null, but if for some reason it is, we don't have anything to show.
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs telephony. hasPhoneService returns false only when the
            // phone type is PHONE_TYPE_NONE, so the entry is left out on such devices.
            if (mCanSetRingtone && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (mCanSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (mCanSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (mCanShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    // Return the activity title for analytics
    {
        return getString(R.string.Radio111268_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    // Return the parent activity class names from the resources
    {
        // The names of the activities that count as parents come from a string array resource
        // rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared static helper for the "material" theme key, with
        // this activity passed in.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen's result is handled here. resultCode is not consulted;
        // whether the right was granted is read back through canWriteSettings instead.
        switch (requestCode) {

            case REQUEST_WRITE_SETTINGS_PERMISSION_REQUEST:
                if (canWriteSettings()) {
                    // Resumes the action stored by requestWriteSettingsPermission: the request (1,
                    // 2 or 3) and the track index held in mPendingRingtoneType. Track index 0 is
                    // valid, so only -1 means nothing is pending.
                    if ((mPendingPermissionRequest != -1) && (mPendingRingtoneType != -1)) {
                        setRingtoneWithPermission(mPendingPermissionRequest, mPendingRingtoneType);
                    }
                } else {
                    // The right is still missing, so the pending action is dropped. Otherwise a
                    // later grant could act on a stale track.
                    mPendingPermissionRequest = -1;
                    mPendingRingtoneType = -1;
                }
                break;

        }
        // The base class still receives every result, including the one handled above.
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
        // A null view maps to id 0, which matches no branch, so the click is ignored.
        int id = (v != null) ? v.getId() : 0;
        // Play gives our playlist to the service and sends a play intent with the playlist's
        // current index (0 when there is no playlist) and the fixed player type 3. Play therefore
        // starts from the row chosen with previous or next while idle.
        if (id == R.id.play) {
            if (mService != null) {
                Playlist playlist = this.mPlaylist;
                mService.setPlaylist(playlist);
                mService.playerType = 3;

                // Start the audio service.
                Intent intent = new Intent(mService.getPlayAction(), null,
                        this, mService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                // set the track index and player type
                intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (mService != null) {
                // pause playback
                Intent intent = new Intent(mService.getPauseAction(), null,
                        this, mService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (mService != null) {
                // stop playback
                Intent intent = new Intent(mService.getStopAction(), null,
                        this, mService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays our playlist, previous and next go to the service. Otherwise
            // they only move the playlist's current index and redraw the list, ready for the next
            // Play, and without a playlist an error toast is shown.
            if (isPlayingCurrentPlaylist()) {
                // start playing the previous track
                Intent intent = new Intent(mService.getPreviousAction(), null,
                               this, mService.getClass());
                startService(intent);
            } else if (mPlaylist != null) {
                mPlaylist.previous();
                RecyclerView.Adapter adapter = mRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                // start playing the next track
                Intent intent = new Intent(mService.getNextAction(), null,
                        this, mService.getClass());
                startService(intent);
            } else if (mPlaylist != null) {
                mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = mRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle){
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode, including one
            // reported by the service, goes back to SEQUENTIAL. The toast names the new state.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                // otherwise, restore the default shuffle mode
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // the current repeat mode is taken from our playlist, or OFF without one
            Playlist.RepeatMode mode = ((mPlaylist != null) && (mPlaylist.repeatMode != null))
                    ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step stores
            // the mode in the service, the playlist and preferences through setRepeatMode, and
            // shows a toast.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, message);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, message);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, message);
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set in onCreateItemContextMenu, and the group id selects
        // the action. An id of -1 is passed to the base class untouched, and so is any group not
        // listed below.
        int groupId = item.getGroupId();
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (groupId) {
            default:
                return super.onContextItemSelected(item);
            // Groups 1 to 3 share one flow. Without the system write-settings right,
            // requestWriteSettingsPermission stores the action and explains, and onActivityResult
            // resumes it. With the right, setRingtoneWithPermission still checks storage
            // permission. The group number doubles as that permission request code.
            case 1:
                // Set this item as the ringtone.
                if (mCanSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if (mCanSetNotificationSound) {
                    // Set this item as the notification sound.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (mCanSetAlarmSound) {
                    // Set this item as the alarm sound.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;
            // Sharing a row uses buildTrackDescription. When that returns an empty string, for
            // example for a track with neither title nor uri, the station name fills the
            // listening_to text instead.
            case 4:
                if (mCanShare) {
                    Intent intent = null;
                    if (mPlaylist != null) {
                        AudioItem track = mPlaylist.getItem(trackIndex);
                        if (track != null) {
                            String title = buildTrackDescription(track);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, StationUtils.getStationName(this, appNameResId));
                            }
                            // Create the share intent.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Group 11 applies only to downloadable tracks that are not live streams. It asks the
            // cache service to download the track and hands it a PendingIntent that starts
            // playback of that track through the audio service.
            case 11:
                // Play the selected item.
                if (mPlaylist != null)
                {
                    AudioItem track = mPlaylist.getItem(trackIndex);
                    if ((track != null)
                    && track.isDownloadable()
                    && !track.type.isLiveStream()
                    ) {
                        // Separate request codes from RequestCodes.next keep this PendingIntent
                        // and the nested load one distinct. PendingIntents whose intents differ
                        // only in extras would otherwise be matched as the same one.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = mPlaylist;
                        String title = track.title;
                        // put our playlist id and index into the start intent in case it gets
                        // interrupted (to re-create our playlist)
                        Intent contentIntent = new Intent(
                            "com.fenvanix.wisconsinusa.audio.action.PLAY", null,
                            this, AudioService.class
                        );
                        contentIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", trackIndex);
                        contentIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            contentIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID", playlist.id);
                        }
                        String actionPrefix = Radio111268_PlaylistManager.getActionPrefix();
                        contentIntent.putExtra(
                                "com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX",
                                actionPrefix
                        );
                        // we want to show the track title in the cache notification
                        if ((title != null) && !title.isEmpty()) {
                            contentIntent.putExtra(
                                    "com.fenvanix.wisconsinusa.extra.TITLE",
                                    title
                            );
                        }
                        // put our load intent in case the playlist has to be reloaded
                        Intent loadIntent = Radio111268_PlaylistManager.createLoadIntent(
                                this,
                                "Radio111268_playlist.json"
                        );
                        // The load intent travels inside the play intent's extras as its own
                        // PendingIntent, so the playlist file can be reloaded from the play intent
                        // alone.
                        contentIntent.putExtra(
                                "com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)
                        );
                        PendingIntent contentPendIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                contentIntent,
                                0
                        );

                        // When no PendingIntent is returned, only an error toast is shown, and the
                        // item is still reported as handled.
                        if (contentPendIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // is sent as a DOWNLOAD intent carrying the uri, the autoplay flag and
                            // the play PendingIntent.
                            if (mAudioCacheService != null) {
                                mAudioCacheService.download(
                                        track.uri,
                                        false,
                                        true,
                                        contentPendIntent
                                );
                            }
                            // the cache service is not bound, so ask it to download and autoplay
                            else
                            {
                                Intent intent = new Intent(
                                        "com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", track.uri);
                                intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
                                intent.putExtra(
                                        "com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT",
                                        contentPendIntent
                                );
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // just post a message to the user
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Group 6 only records the track and shows the connecting dialog. The fetch itself
            // starts in onPrepareDialog, which runs each time that dialog is shown.
            case 6:
                if (mPlaylist != null) {
                    AudioItem track = mPlaylist.getItem(trackIndex);
                    if (track != null) {
                        boolean isRadioStream = track.type.isLiveStream();
                        mGettingTrackInfo = track;

                        // this will call onPrepareDialog
                        showDialog(DIALOG_CONNECTING_FOR_TRACK_INFO);
                    }
                }
                break;
            // Uses the same eligibility test as group 11. The bound-service path calls the
            // one-argument download, and the intent path sends AUTOPLAY false with no play intent.
            case 12:
                // download the item without playing it
                if (mPlaylist != null) {
                    AudioItem track = mPlaylist.getItem(trackIndex);
                    if ((track != null)
                    && track.isDownloadable()
                    && !track.type.isLiveStream()
                    ) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.download(track.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", track.uri);
                            intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service. Without it, or without the track, the case
            // breaks and the method still returns true.
            case 13:
                if ((mPlaylist != null) && (mAudioCacheService != null)) {
                    AudioItem track = mPlaylist.getItem(trackIndex);
                    if (track != null) {
                        mAudioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both play the row's track, exactly as a tap on the row does.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop (groups 16 and 17) act only when the service holds our playlist and
            // this row is its current index. Any other row leaves playback alone.
            case 16:
                if ((mService != null) && (mPlaylist != null)) {
                    boolean userValid = mPlaylist.matches(mService.getPlaylist()) && mPlaylist.isCurrentIndex(trackIndex);
                    if (userValid) {
                        mService.playerType = 3;
                        mService.setAutoPlay(false);
                        Intent intent = new Intent(mService.getPauseAction(), null,
                                this, mService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 17:
                if ((mService != null) && (mPlaylist != null)) {

                    boolean userValid = mPlaylist.matches(mService.getPlaylist()) && mPlaylist.isCurrentIndex(trackIndex);
                    if (userValid) {
                        mService.playerType = 3;
                        mService.setAutoPlay(false);
                        // stop the audio service
                        Intent intent = new Intent(mService.getStopAction(), null,
                                this, mService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Group 18 resets the track's cached length to 0. When the row is the service's
            // current track on our playlist, playback is first stopped directly through
            // stopPlayback. Otherwise the length is reset only when the cache service is bound.
            // The list is redrawn whenever something changed.
            case 18:
                if ((mService != null) && (mPlaylist != null)) {
                    boolean invalidate = false;
                    boolean userValid = mPlaylist.matches(mService.getPlaylist()) && mPlaylist.isCurrentIndex(trackIndex);
                    if (userValid) {
                        mService.playerType = 3;
                        mService.setAutoPlay(false);
                        // stop the audio service
                        mService.stopPlayback();
                        if (mAudioCacheService != null) {
                            mAudioCacheService.setLength(mPlaylist.getUri(trackIndex), 0);
                        }
                        invalidate = true;
                    } else if (mAudioCacheService != null) {
                        mAudioCacheService.setLength(mPlaylist.getUri(trackIndex), 0);
                        invalidate = true;
                    }
                    if (invalidate) {
                        RecyclerView.Adapter adapter = mRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Group 19 removes the cached copy, either through the bound service or with a DELETE
            // intent for the track's uri.
            case 19:
                // remove track from the cache
                if (mPlaylist != null) {
                    AudioItem track = mPlaylist.getItem(trackIndex);
                    if (track != null) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.deleteDownload(track.uri);
                            return true;
                        } else {
                            Intent intent = new Intent(
                                    "com.fenvanix.wisconsinusa.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", track.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                return true;
        }
        // Every case that breaks ends here and also reports the item as handled. Only the default
        // group and id -1 reach the base class.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Fetched first because onStart registers all three receivers with this manager and onStop
        // unregisters them.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio111268_activity_title);

        // The music controls sit in a stub inflated with radio_controls. setInflatedId(-1) leaves
        // the inflated root with the id it has in that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                // Stub was not inflated, so hide it
                stub.setVisibility(View.GONE);
            }
        }

        // set listener for our "play" control
        if (mPlayButton == null) {
            // Each button is looked up only if it is not already cached, and the activity itself
            // handles all three clicks.
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        // set listener for our "pause" control
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }
        // set listener for our "stop" control
        if (mStopButton == null) {
            mStopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (mStopButton != null) {
            mStopButton.setOnClickListener(this);
        }

        // get our recycler view
        mRecycler = (RecyclerView) findViewById(R.id.recycler);
        // to improve performance if the content of the RecyclerView has a fixed size
        mRecycler.setHasFixedSize(true);
        // Kept in a field because savePlaybackState reads the first fully visible row from it and
        // updatePlaylistAdapter scrolls back to that row.
        mLayoutManager = new LinearLayoutManager(this);
        mRecycler.setLayoutManager(mLayoutManager);

        // appNameResId starts at -1 and is resolved once here. It later supplies the station name
        // for share texts.
        if (appNameResId == -1) {
            appNameResId = StationUtils.getStationId(this);
        }

        // true if track info was showing or being fetched before the restart
        boolean restoringTrackInfo;
        // On a restart, the track info texts, the scroll position, the last failed stream and the
        // refresh-progress flags come back from the bundle. restoringTrackInfo is also set when a
        // fetch was in progress, which makes the playlist load below pass a maximum age of 0
        // instead of one day.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(StateKeys.SHOWING_TRACK_INFO);
            mShowingTrackInfo = restoringTrackInfo;
            mLastBad7Html = savedInstanceState.getString(StateKeys.LAST_BAD_77_HTML);
            mGettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(StateKeys.GETTING_TRACK_INFO);
            if (mGettingTrackInfo != null) {
                restoringTrackInfo = true;
            }

            mTrackInfoTitle = savedInstanceState.getString(StateKeys.TRACK_INFO_TITLE);
            mTrackInfoAlbum = savedInstanceState.getString(StateKeys.TRACK_INFO_ALBUM);
            mTrackInfoArtist = savedInstanceState.getString(StateKeys.TRACK_INFO_ARTIST);
            mTrackInfoYear = savedInstanceState.getString(StateKeys.TRACK_INFO_YEAR);
            mTrackInfoShoutcast = savedInstanceState.getString(StateKeys.TRACK_INFO_SHOUTCAST);
            mTrackInfoDescription = savedInstanceState.getString(StateKeys.TRACK_INFO_DESCRIPTION);
            mTrackInfoScrollY = savedInstanceState.getInt(StateKeys.TRACK_INFO_SCROLL_Y, 0);

            mStatusText = savedInstanceState.getString(StateKeys.STATUS_TEXT);
            // Restoring the status text also writes it to the title view through setTrackTitle.
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }
            mStartProgressWhenReady = savedInstanceState.getBoolean(StateKeys.START_PROGRESS_WHEN_READY);
            mNeedRefreshAction = savedInstanceState.getBoolean(StateKeys.NEED_REFRESH_ACTION);
            mPlaylistExpandable = savedInstanceState.getBoolean(StateKeys.PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent theIntent = getIntent();
        boolean fromNotification;
        if (theIntent != null) {
            // The autoplay extras count only on a fresh creation. After a restart both stay off,
            // so a recreated activity does not start playback again. Opening from a notification
            // also turns off plain autoplay.
            mAutoPlayTrack = (savedInstanceState == null) ? theIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = theIntent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        mAutoPlay = (savedInstanceState == null) && !fromNotification;

        // When the manager is not already loading, this branch decides how the playlist is
        // obtained: an expandable playlist goes through the manager, and any other one is built
        // synchronously from the resource arrays.
        if (!Radio111268_PlaylistManager.isLoading(this)) {
            // Find out if we should be refreshing our playlist automatically.
            mPlaylistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio111268_track_types,
                    R.array.Radio111268_track_files
            );

            if (mPlaylistExpandable) {
                // show the spinner while we wait for the update
                mNeedRefreshAction = true;
                // reload at once if track info was showing, otherwise only when older than a day
                long timeout = !mShowingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                // Example: on a normal launch timeout is 86,400,000 ms, that is 24 × 60 × 60 ×
                // 1000, the same one-day value onRestart computes. When track info is being
                // restored, it is 0.
                loadPlaylistIfStale(timeout);
            } else {
                // the playlist comes straight from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same path, source, shuffle, repeat and owner settings,
                // so both routes describe their playlists the same way.
                builder.path = "Radio111268/radio_playlist_482859_504518_111268";
                Playlist.PlaylistExpander expander = builder.withResources(
                        this,
                        R.array.Radio111268_track_files,
                        R.array.Radio111268_track_titles,
                        R.array.Radio111268_track_descriptions,
                        R.array.Radio111268_track_types
                );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                // A playlist built from resources is ready at once, so the adapter and any pending
                // autoplay are handled here rather than in the manager receiver.
                mPlaylist = expander.build();
                updatePlaylistAdapter();
            }
        }
        else {
            // A load is already running. Only a fresh creation recomputes the expandable and
            // refresh flags, since after a restart they were restored from the bundle. The
            // progress indicator is shown only while the manager is expanding.
            if (savedInstanceState == null) {
                mNeedRefreshAction = mPlaylistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio111268_track_types,
                        R.array.Radio111268_track_files
                );
            }
            if (Radio111268_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        // get the start rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mDisplayRotation = display.getRotation();
        }
        // -1 means no color was chosen, so applyThemeColor takes the primary color from the
        // toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            // The info dialog's view is stored in mTrackInfoView because onPrepareDialog fills it
            // and onSaveInstanceState reads its scroll position. Both OK and cancel clear
            // mShowingTrackInfo, so onPrepareDialog and the saved state stop treating the dialog
            // as shown.
            case DIALOG_TRACK_INFO:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok,
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int whichButton) {
                                     mShowingTrackInfo = false;
                                 }
                             })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .create();
                    return dialog;
                }
            case DIALOG_CONNECTING_FOR_TRACK_INFO:
                // The connecting dialog is indeterminate. Cancelling it stops the fetch task and
                // removes the dialog, but only while a task exists; after removal, the next
                // showDialog creates a new dialog and onPrepareDialog starts a new fetch.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            if (mGetTrackInfoTask != null) {
                                mGetTrackInfoTask.cancel(true);
                                mGetTrackInfoTask = null;
                                mGettingTrackInfo = null;
                                removeDialog(DIALOG_CONNECTING_FOR_TRACK_INFO);
                            }
                        }
                    }
                );
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);
        // When the share action is enabled, it is forced into the toolbar with its own icon.
        // Otherwise the menu item is removed.
        if (mShowShareAction) {
            MenuItem miShare = menu.findItem(R.id.share);
            if (miShare != null)
            {
                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (miShare != null) {
                    miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    miShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for an expandable playlist. Its reference lets
        // showRefreshProgress expand the item's action view, and a progress request made before
        // the menu existed is replayed here.
        if (mNeedRefreshAction) {
            mRefreshActionItem = menu.findItem(R.id.refresh);

            // restart the progress that was requested before the menu existed
            if (mStartProgressWhenReady) {
                showRefreshProgress();
            }
        }
        // no refresh action without a playlist to expand
        else {
            mRefreshActionItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and the menu, with a false flag, through its
        // three-argument variant.
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The ad container is reloaded after the base class has done its own delayed load.
        AdHelper.loadAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );
    }

    @Override
    protected void onDestroy()
    {
        // cancel fetching track info
        if (mGetTrackInfoTask != null) {
            // Any running fetch task is cancelled, and the fetch and service references are
            // cleared, before the base class tears down.
            mGetTrackInfoTask.cancel(true);
            mGetTrackInfoTask = null;
        }
        mGettingTrackInfo = null;
        mService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.share:
                {
                    // The share text is chosen in three tiers. First comes the service's
                    // now-playing text wrapped in listening_to, followed by the current station's
                    // uri when it is shareable. Next is the playlist's current track through
                    // buildTrackDescription. Last is the station name. Example: now-playing text
                    // "Song X" with a shareable uri gives the listening_to text, a space and then
                    // the uri.
                    String title = "";
                    if ((mService != null) && mService.hasCurrentTrack()) {
                        String text = mService.getNowPlayingText();
                        // The no_track placeholder is never shared as a title. When only a
                        // shareable uri is left, the shared text is the bare uri.
                        if ((text != null) && (text.length() > 0) && !text.equals(getString((R.string.no_track)))) {
                            title = getString(R.string.listening_to, text);
                        }
                        AudioItem currentStation = mService.getCurrentItem();
                        if ((currentStation != null) && currentStation.hasShareableUri()) {
                            if (title.length() > 0) {
                                title += " ";
                            }
                            title += currentStation.uri;
                        }
                    } else if ((mPlaylist != null) && (mPlaylist.getCurrentIndex() != -1)) {
                        title = buildTrackDescription(mPlaylist.getCurrentItem());
                    }
                    if (title.length() == 0) {
                        title = getString(R.string.listening_to, StationUtils.getStationName(this, appNameResId));
                    }

                    // Create the share intent and start it.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, title);
                    startActivity(intent);
                }
                break;

            case R.id.shuffle_mode_off:
                {
                    // The shuffle choices set handled to false, so the base class also receives
                    // the item after the mode is stored.
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, null);
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                // The repeat choices need a playlist. Without one, the item goes to the base class
                // unchanged.
                if (mPlaylist != null) {
                    // no repeat mode (back to normal)
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, null);
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    // repeat all songs in the list
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    // repeat only the current song
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.refresh:
                {
                    // Refresh all tracks
                    savePlaybackState();
                    // The list position and playback state are saved first, then the manager is
                    // asked to rebuild the playlist, which shows the progress indicator until it
                    // answers.
                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.goto_current_track:
                // This menu item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (mService != null) {
                    // stop playback
                    Intent intent = new Intent(mService.getStopAction(), null,
                            this, mService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;

        }

        // Unhandled items, and the shuffle items, go to the base class, and its answer is
        // returned.
        if (handled) {
            return true;
        } else {
            // Let superclasses give the item a try
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // save our playback state
        savePlaybackState();
        // Saving on each pause keeps the list position and current track in the activity
        // preferences. The retain flag set by onRetainCustomNonConfigurationInstance is reset
        // here.
        mRetainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView text;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // There is nothing to fill unless the info dialog is meant to be showing and its
                // view exists.
                if (!mShowingTrackInfo || (mTrackInfoView == null)) {
                    return;
                }
                // title
                text = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A missing title shows the track_has_no_title text rather than a blank line.
                    if ((mTrackInfoTitle == null) || (mTrackInfoTitle.length() == 0)) {
                        text.setText(getString(R.string.track_has_no_title));
                    } else {
                        text.setText(mTrackInfoTitle);
                    }
                }
                // artist
                View head = mTrackInfoView.findViewById(R.id.artist_heading);
                View line = mTrackInfoView.findViewById(R.id.artist_line);
                text = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                // Each optional section hides its heading, divider and text together when the
                // value is null or empty, and shows all three otherwise. fillTrackInfo sets
                // artist, album and year to "" for live streams, so those sections disappear
                // there.
                if ((mTrackInfoArtist == null) || (mTrackInfoArtist.length() == 0)) {
                    if (head != null) {
                        head . setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line . setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (head != null) {
                        head . setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line . setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(mTrackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                // album
                head = mTrackInfoView.findViewById(R.id.album_heading);
                line = mTrackInfoView.findViewById(R.id.album_line);
                text = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                if ((mTrackInfoAlbum == null) || (mTrackInfoAlbum.length() == 0)) {
                    if (head != null) {
                        head . setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line . setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (head != null) {
                        head . setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line . setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(mTrackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                // year
                head = mTrackInfoView.findViewById(R.id.year_heading);
                line = mTrackInfoView.findViewById(R.id.year_line);
                text = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                if ((mTrackInfoYear == null) || (mTrackInfoYear.length() == 0)) {
                    if (head != null) {
                        head . setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line . setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (head != null) {
                        head . setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line . setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(mTrackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                // shoutcast
                head = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                line = mTrackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                // The shoutcast section holds the listener statistics text built by fillTrackInfo.
                // The file-track path sets it to "", so the section appears only for live streams
                // that returned statistics.
                if ((mTrackInfoShoutcast == null) || (mTrackInfoShoutcast.length() == 0)) {
                    if (head != null) {
                        head . setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line . setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (head != null) {
                        head . setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line . setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(mTrackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                // description
                head = mTrackInfoView.findViewById(R.id.description_heading);
                line = mTrackInfoView.findViewById(R.id.description_line);
                text = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                if ((mTrackInfoDescription == null) || (mTrackInfoDescription.length() == 0)) {
                    if (head != null) {
                        head.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (head != null) {
                        head . setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line . setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(mTrackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the text was just set and the view is
                            // not laid out yet. mTrackInfoScrollY is 0 for a new result and the
                            // saved value after a restart.
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // restore the saved scroll position
                                        scrollView.scrollTo(0, mTrackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                }
                break;

            case DIALOG_CONNECTING_FOR_TRACK_INFO:
                {
                    // The fetch starts here. The item is copied into a final local so the
                    // listeners below keep it after mGettingTrackInfo is cleared.
                    final AudioItem titem = mGettingTrackInfo;
                    if (titem != null) {
                        if (titem.type.isLiveStream()) {
                            // only query the stream again if it did not fail last time
                            if (hasNewBadHtml(titem.uri)) {
                                mGettingTrackInfo = titem;
                                // A null stats result marks this uri as bad, and showTrackInfo
                                // still opens the dialog, with only the title and description.
                                MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
                                    @Override
                                    public void onResult(ListenerStats stats) {
                                        if (stats == null) {
                                            // remember the failure so it is not retried
                                            mLastBad7Html = titem.uri;
                                        }
                                        showTrackInfo(titem, stats);
                                    }
                                };
                                MetadataFetchTask task = new MetadataFetchTask(listener);
                                mGetTrackInfoTask = task;
                                task.execute(new String[] {titem.uri});
                                return;
                            }
                            // A stream whose last fetch failed is not fetched again. The empty
                            // stats make fillTrackInfo show just the item's title and description.
                            showTrackInfo(titem, ListenerStats.empty());
                            return;
                        }
                        mGettingTrackInfo = titem;
                        // For file tracks, the callback moves the UI work onto the handler. It
                        // removes the connecting dialog, uses the fetched title or falls back to
                        // the item's title, takes album, artist and year from the info, leaves the
                        // shoutcast text empty, and opens the info dialog.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                mGetTrackInfoTask = null;
                                mGettingTrackInfo = null;
                                mHandler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_CONNECTING_FOR_TRACK_INFO);
                                                mTrackInfoTitle = ((info != null) && (info.title != null) && (info.title.length() > 0))
                                                        ? info.title : titem.title;
                                                mTrackInfoAlbum = (info != null) ? info.album : null;
                                                mTrackInfoArtist = (info != null) ? info.artist : null;
                                                mTrackInfoYear = (info != null) ? info.year : null;
                                                mTrackInfoShoutcast = "";
                                                mTrackInfoDescription = titem.description;
                                                mTrackInfoScrollY = 0;
                                                mShowingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                            }
                                        }
                                );
                            }
                        };
                        // Assets are opened relative to the playlist folder. Example: folder
                        // "audio" and uri "a.mp3" open "audio/a.mp3", while a null or empty folder
                        // opens "a.mp3".
                        if (titem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            mGetTrackInfoTask = task;
                            try {
                                String filename = titem.uri;
                                String audioFolder = (mPlaylist != null) ? mPlaylist.folder : null;
                                String path = ((audioFolder != null) && !"".equals(audioFolder))
                                        ? audioFolder + "/" + filename : filename;
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                mGetTrackInfoTask = null;
                                mGettingTrackInfo = null;
                                if (mHandler != null) {
                                    mHandler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_CONNECTING_FOR_TRACK_INFO);
                                                    showTrackInfo(titem, null);
                                                }
                                            }
                                    );
                                }
                                return;
                            }
                        }
                        // File tracks that are not assets are read as streams from their uri.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        mGetTrackInfoTask = task;
                        task.execute(new String[] {titem.uri});
                        return;
                    }
                    // When there is no item to fetch, the connecting dialog is just removed on the
                    // handler.
                    if (mHandler != null) {
                        mHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_CONNECTING_FOR_TRACK_INFO);
                                    }
                                }
                        );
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
                                           String permissions[], int[] grantResults) {
        // The pending fields are cleared after every result, including request codes passed to the
        // base class, so a denied request leaves nothing pending.
        switch (requestCode) {
            // Request codes 1, 2 and 3 are the group numbers setRingtoneWithPermission passes to
            // requestPermissions. Each maps to its RingtoneManager type, while
            // mPendingRingtoneType holds the track index.
            case 1: // storage permission for setting the ringtone
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneFromItem(mPendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    }

                }
                break;

            case 2: // storage permission for setting the notification sound
                {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneFromItem(mPendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    }

                }
                break;

            case 3: // storage permission for setting the alarm sound
                {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneFromItem(mPendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    }

                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // reset our pending permissions
        mPendingPermissionRequest = -1;
        mPendingRingtoneType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable playlist is refreshed on return. An EXPANDED status starts a new
        // expansion, and a SAVED status asks for a load with a one-day maximum age.
        if (mPlaylistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio111268_PlaylistManager.getStatus(this);
            if (status ==  PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, the same value onCreate passes.
                long timeout = 24L * 60 * 60 * 1000;
                loadPlaylistIfStale(timeout);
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
        // Marks that the instance is being retained across a configuration change. onPause sets
        // the flag back to false.
        mRetainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The in-flight track is written only when set, so onCreate reads null otherwise.
        if (mGettingTrackInfo != null) {
            savedInstanceState.putParcelable(StateKeys.GETTING_TRACK_INFO, mGettingTrackInfo);
        }
        savedInstanceState.putString(StateKeys.LAST_BAD_77_HTML, mLastBad7Html);
        savedInstanceState.putBoolean(StateKeys.SHOWING_TRACK_INFO, mShowingTrackInfo);
        // The scroll position is read from the live view only while the dialog is shown. Otherwise
        // no key is written, and onCreate restores 0.
        if (mShowingTrackInfo && (mTrackInfoView != null)) {
            // save the scroll position
            View view = mTrackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                mTrackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(StateKeys.TRACK_INFO_SCROLL_Y, mTrackInfoScrollY);
            }
        }
        savedInstanceState.putString(StateKeys.TRACK_INFO_TITLE, mTrackInfoTitle);
        savedInstanceState.putString(StateKeys.TRACK_INFO_ALBUM, mTrackInfoAlbum);
        savedInstanceState.putString(StateKeys.TRACK_INFO_ARTIST, mTrackInfoArtist);
        savedInstanceState.putString(StateKeys.TRACK_INFO_YEAR, mTrackInfoYear);
        savedInstanceState.putString(StateKeys.TRACK_INFO_SHOUTCAST, mTrackInfoShoutcast);
        savedInstanceState.putString(StateKeys.TRACK_INFO_DESCRIPTION, mTrackInfoDescription);

        savedInstanceState.putBoolean(StateKeys.START_PROGRESS_WHEN_READY, mStartProgressWhenReady);
        savedInstanceState.putBoolean(StateKeys.NEED_REFRESH_ACTION, mNeedRefreshAction);
        savedInstanceState.putBoolean(StateKeys.PLAYLIST_IS_EXPANDABLE, mPlaylistExpandable);
        savedInstanceState.putString(StateKeys.STATUS_TEXT, mStatusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read again on each start.
        mPlayerType = PodcastPreferences.getPlayerType(this);

        // bind to our audio service if we aren't binding and we aren't bound
        if (!mBound && !mBinding) {
            // mBinding blocks a second bindService while the first is still pending. onStop resets
            // both flags, and playTrack also sets mBinding when it binds.
            mBinding = true;

            // The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent(
                    "com.fenvanix.wisconsinusa.audio.action.START", null,
                    this, AudioService.class
            );
            intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
            bindService(
                    intent,
                    mConnection,
                    Context.BIND_AUTO_CREATE
            );
        }

        // register a local receiver for the broadcasts of the AudioService
        if (mStateChangeReceiver == null) {
            // Each receiver is registered only when its field is null, and onStop unregisters it
            // and nulls the field, so each start and stop pair registers each receiver exactly
            // once.
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mStateChangeReceiver = new AudioServiceReceiver();
            if (mStateChangeReceiver != null) {
                mLocalBroadcastManager.registerReceiver(
                    mStateChangeReceiver,
                    intentFilter
                );
            }
        }

        // register a local receiver for the results of the SetRingtoneService
        if (mSetRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                mLocalBroadcastManager.registerReceiver(
                    mSetRingtoneReceiver,
                    intentFilter
                );
            }
        }

        // register a local receiver for the results of the playlist manager
        if (mPlaylistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.fenvanix.wisconsinusa.Radio111268.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            intentFilter.addAction("com.fenvanix.wisconsinusa.Radio111268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.Radio111268.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.Radio111268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.Radio111268.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                mLocalBroadcastManager.registerReceiver(
                    mPlaylistManagerReceiver,
                    intentFilter
                );
            }
        }

        // With the receivers in place, the controls are refreshed from what the service reports
        // now.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is given to the manager for saving, unless the manager is already saving or
        // expanding.
        if (mPlaylistExpandable && !Radio111268_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel our cache update task
        if (mCacheTask != null) {
            // The cache update task is cancelled so it stops between tracks, and its result will
            // not redraw the list.
            mCacheTask.cancel(true);
            mCacheTask = null;
        }

        // unbind from our service
        if (mBound || mBinding) {
            // mBinding is reset only here. A pending bind is unbound as well, so onStart can
            // bind again on the next start.
            unbindService(mConnection);
            mBound = false;
            mBinding = false;
        }

        // unregister our state change receiver
        if (mStateChangeReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mStateChangeReceiver);
            mStateChangeReceiver = null;
        }

        // unregister our set ringtone receiver
        if (mSetRingtoneReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }

        // unregister our playlist manager receiver
        if (mPlaylistManagerReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // free the current track title
        mTrackTitle = null;

        // free the controls (just in case)
        mControls = null;

        // Progress is collapsed and the deferred request cleared. The blinking time is stopped and
        // made visible, so the next start does not find it hidden.
        hideRefreshProgress();
        if ((mBlinker != null) && (mCurrentTime != null)) {
            mBlinker.stop();
            mCurrentTime.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int pickedColor, int chosenColor)
    {
        // -1 means no color was picked, and the controls' background stays unchanged. The chosen
        // color goes to applyThemeColor in either case.
        if (pickedColor != -1) {
            mToolbarColor = pickedColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(mToolbarColor);
            }
        }
        applyThemeColor(chosenColor);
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

    private void applyThemeColor(int chosenColor)
    // Apply a theme color to our button images
    {
        // -1 selects the primary color of the toolbar theme. If that attribute does not resolve,
        // mPrimaryColor keeps its current value.
        if (chosenColor == -1) {
            int themeRes = ThemeUtils.resolveThemeAttr(
                    this,
                    R.attr.toolbar_theme
            );
            if (themeRes != 0) {
                mPrimaryColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemeStyle(
                                this,
                                themeRes
                        )
                );
            }
        } else {
            mPrimaryColor = chosenColor;
        }
        // The accent starts equal to the primary color and is replaced by the theme's accent, with
        // the primary passed along, when the theme attribute resolves.
        mAccentColor = mPrimaryColor;
        int themeRes = ThemeUtils.resolveThemeAttr(
                this,
                R.attr.toolbar_theme
        );
        if (themeRes != 0) {
            mAccentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemeStyle(
                            this,
                            themeRes
                    ), mPrimaryColor
            );
        }

        ImageView imageView;

        // The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color. The title and time text use the same primary color.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(mPrimaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(mPrimaryColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // ================================
    // text/track methods

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int type)
    {
        int resId;
        // Maps the three RingtoneManager types to readable names for toasts. Any other value
        // throws, and the callers in this class pass only those three.
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setRingtoneFromItem(int trackIndex, int ringtoneType)
    {
        // The checks run in order: external storage mounted, a playlist present, a valid index, a
        // track that is not a live stream, and a phone for the ringtone type. Each failure shows
        // its own toast. Example: a notification sound on a device without telephony passes, while
        // a ringtone there fails.
        String media_state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(media_state)) {
            if (mPlaylist != null) {
                AudioItem track = mPlaylist.isValidIndex(trackIndex)
                    ? mPlaylist.getItem(trackIndex)
                    : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // let the service copy the track and set it
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, its playlist folder and the ringtone type go to
                        // SetRingtoneService. SetRingtoneReceiver listens for that service's
                        // RINGTONE_SET and ERROR broadcasts.
                        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private void setRingtoneWithPermission(int request, final int trackIndex)
    {
        // The pending action is stored before the check, because the permission answer arrives
        // later in onRequestPermissionsResult, which reads these fields.
        mPendingPermissionRequest = request;
        mPendingRingtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                // ask for the permission after the explanation
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface f, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // When a rationale is due, the request is made only after
                                        // the user accepts the explanation, using
                                        // mPendingPermissionRequest as the request code. Declining
                                        // or cancelling clears the pending fields instead.
                                        ActivityCompat.requestPermissions(
                                                Radio111268.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                mPendingPermissionRequest
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // reset our pending permissions
                                        mPendingPermissionRequest = -1;
                                        mPendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface f) {
                                // reset our pending permissions
                                mPendingPermissionRequest = -1;
                                mPendingRingtoneType = -1;
                            }
                        }
                );

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request
                );

                // The callback method gets the result of the request.
            }

        } else {
            // The permission is already held, so the action runs at once and the pending fields
            // are then cleared. A request other than 1, 2 or 3 only clears them.
            switch (request) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // reset our pending permissions
            mPendingPermissionRequest = -1;
            mPendingRingtoneType = -1;
        }
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The shuffle mode comes from our playlist first, then from the service, then defaults to
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (mPlaylist != null) {
                return mPlaylist.shuffleMode;
            }
            if (mService != null) {
                return mService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void setTrackTitle(String text)
    {
        // mStatusText is updated even when the view is missing, so the text is saved in state and
        // shown once the view is found.
        mStatusText = text;
        if (mTrackTitle == null) {
            mTrackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (mTrackTitle != null) {
            mTrackTitle.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        // The time view is looked up lazily, and the lookup also fills mCurrentTime for
        // mProgressRunnable and the blinker.
        if (mCurrentTime == null) {
            mCurrentTime = (TextView) findViewById(R.id.time_current);
        }
        if (mCurrentTime != null) {
            mCurrentTime.setText(text);
        }
    }

    private SharedPreferences getAppPreferences()
    {
        // A named preference file, unlike getPreferences in savePlaybackState, which is private to
        // this activity class. setRepeatMode and setShuffleMode store their modes here.
        return getSharedPreferences(
                "com.fenvanix.wisconsinusa.AudioActivity",
                MODE_PRIVATE
        );
    }

    /**
     * This builds the share text: the title, then artist, album and year in brackets, then the
     * link for web tracks. Without a title, the file name is used instead. A non-empty result
     * passes through R.string.listening_to, and an empty one is returned empty.
     */
    private String buildTrackDescription(AudioItem item)
    {
        String result = "";
        if (item != null) {
            String title = item.title;

            // if we have a title, it should take priority
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Example: title "Song", artist "Ann", no album and year "1999" give "Song (Ann,
                // 1999)". Album "Live" alone gives "Song (Live)".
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

                // append the link of the track
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                result = title;
            }
            // without a title, use the file name
            else {
                String filename = item.uri;
                if ((filename != null) && (filename.length() > 0)) {
                    result = item.uri;
                }
            }
        }

        // Example: "Song (Ann, 1999)" becomes the listening_to text with that value filled in.
        // Callers treat an empty return as a cue to use the station name.
        result = (result.length() > 0) ? getString(R.string.listening_to, result) : "";
        return result;
    }

    private void loadPlaylistIfStale(long timeoutMillisecs)
    // ask the playlist manager to load the saved playlist if it is older than the timeout
    {
        // Callers pass 86,400,000 ms (one day), or 0 from onCreate when track info is being
        // restored. The manager's answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast.
        Intent loadIntent = new Intent(
                "com.fenvanix.wisconsinusa.Radio111268.PlaylistManager.action.LOAD", null,
                this, Radio111268_PlaylistManager.class
        );
        loadIntent.putExtra(
                "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME",
                "Radio111268_playlist.json"
        );
        loadIntent.putExtra(
                "com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                timeoutMillisecs
        );
        startService(loadIntent);
    }

    private boolean canWriteSettings()
    {
        // Below API 23 there is no separate write-settings grant, so this check always passes
        // there.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService()
    {
        // A missing TelephonyManager counts as having a phone. Only an explicit PHONE_TYPE_NONE
        // returns false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean hasNewBadHtml(String filename)
    // true unless the filename is the one whose stream info failed last
    {
        // Example: after the fetch for stream uri U returned null, mLastBad7Html is U, so
        // hasNewBadHtml(U) is false and the next request shows empty stats without fetching. Any
        // other uri returns true, and a null filename returns false.
        return (filename != null) && !filename.equals(mLastBad7Html);
    }

    private boolean hasCachedFile(String filename)
    {
        // The cache service maps the file name to a path, and the file must exist at that path.
        // Without the bound service, or with a null or empty name, the result is false.
        return (mAudioCacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(mAudioCacheService.getPath(filename)).exists();
    }

    private void requestWriteSettingsPermission(int request, final int trackIndex)
    {
        // Stores the pending action, then explains. OK opens the system write-settings screen for
        // this package, and the result returns through onActivityResult with request code 50.
        // Cancel or dismissal clears the pending fields.
        mPendingPermissionRequest = request;
        mPendingRingtoneType = trackIndex;

        // ask for the permission
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface f, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS
                            );
                            intent.setData(
                                    Uri.parse(
                                        "package:com.fenvanix.wisconsinusa"
                                    )
                            );
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION_REQUEST);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // reset our pending permissions
                            mPendingPermissionRequest = -1;
                            mPendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface f) {
                    // reset our pending permissions
                    mPendingPermissionRequest = -1;
                    mPendingRingtoneType = -1;
                }
            }
        );
    }

    /**
     * One click listener receives both buttons and tells them apart by its which argument.
     * Dismissal goes to the separate cancel listener, so callers must clear pending state in both.
     */
    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener onDialogListener,
        DialogInterface.OnCancelListener onCancelListener
    )
    {
        // the same listener handles both buttons
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onDialogListener)
        .setNegativeButton(android.R.string.cancel, onDialogListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show()
        ;
    }

    private void savePlaylist()
    {
        // request that the playlist manager save our current playlist.
        Intent saveIntent = new Intent(
                "com.fenvanix.wisconsinusa.Radio111268.PlaylistManager.action.SAVE", null,
                this, Radio111268_PlaylistManager.class
        );
        saveIntent.putExtra(
                "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME",
                "Radio111268_playlist.json"
        );
        // The playlist is placed in the manager's static slot before the SAVE intent starts,
        // because the intent carries only the file name.
        Radio111268_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(saveIntent);
    }

    private void showToast(String message)
    {
        // Null or empty messages are dropped. The single Toast is created on first use with empty
        // text, and afterwards only its text is replaced before each show.
        if ((message != null) && (message.length() > 0)) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    // ================================
    // play methods

    void showTrackInfo(final AudioItem item, final ListenerStats stats)
    {
        // The fetch state is cleared at once, then all UI work runs on the handler: remove the
        // connecting dialog, fill the fields, reset the scroll and show the info dialog, whose
        // onPrepareDialog fills the view.
        mGetTrackInfoTask = null;
        mGettingTrackInfo = null;

        if (mHandler != null) {
            mHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_CONNECTING_FOR_TRACK_INFO);
                            fillTrackInfo(Radio111268.this, item, stats);
                            mTrackInfoScrollY = 0;
                            mShowingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            hasNewBadHtml(item.uri);
                        }
                    }
            );
        }
    }

    private static void fillTrackInfo(Radio111268 radio, AudioItem item, ListenerStats stats)
    // Copy the track and stream info into the fields shown by the track info dialog
    {
        String shoutcast;
        // Statistics count only when they are non-null and not the same object as
        // ListenerStats.empty(). In that case the title gains two line separators and the stream's
        // song title, when that is non-empty.
        if ((stats != null) && (stats != ListenerStats.empty())) {
            String property = System.getProperty("line.separator");
            radio.mTrackInfoTitle = (stats.getSongTitle().length() > 0)
                    ? item.title + property + property + stats.getSongTitle()
                    : item.title;
            // Example: streamStatus 0 gives the offline text, followed by one line for current and
            // unique listeners, then peak, maximum and bitrate, all joined by the line separator.
            shoutcast = new StringBuilder()
                    .append(radio.getString(stats.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(property)
                    .append(radio.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(property)
                    .append(radio.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(stats.peakListeners))).append(property)
                    .append(radio.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(stats.maxListeners))).append(property)
                    .append(radio.getString(R.string.metadata_bitrate,
                            Integer.valueOf(stats.bitrate))).toString();
        } else {
            radio.mTrackInfoTitle = item.title;
            shoutcast = "";
        }
        radio.mTrackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked on this path, so onPrepareDialog hides those
        // sections.
        radio.mTrackInfoArtist = "";
        radio.mTrackInfoAlbum = "";
        radio.mTrackInfoYear = "";
        radio.mTrackInfoDescription = item.description;
    }

    private void updatePlaybackUi()
    {
        // Does nothing unless the service holds our playlist.
        if ((mService != null) && isPlayingCurrentPlaylist()) {

            // update the track title view
            if (mService.hasCurrentTrack()) {
                // The title is taken from the service only when the view reference is null, which
                // happens after onStop or playTrack cleared it. Otherwise the broadcasts keep the
                // title current.
                if (mTrackTitle == null) {
                    String title = mService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int progress = mService.getCurrentPosition();
                String time = (progress != -1)
                    ? TimeFormatter.format(
                            progress
                    ) : "0:00";
                setCurrentTimeText(time);

                // get a real-time update (if playing)
                if (mService.isPlaying() && (mCurrentTime != null)) {
                    // Starts the once-a-second loop, which mProgressRunnable keeps reposting while
                    // the service plays.
                    mCurrentTime.postDelayed(mProgressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // update the buttons
            updatePlayPauseButtons(mService.isPlaying());
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True when the service's playlist matches ours, whatever the playback state. The UI
        // handlers use it to ignore a service that is working on a different playlist.
        return (mService != null) && (mPlaylist != null)
        && mPlaylist.matches(mService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Playback on a different playlist counts as not playing, so the play button shows. Once
        // both buttons are found, exactly one of play and pause is visible.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (isPlaying) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (isPlaying) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The mode goes to the service, to our playlist and to the REPEAT_MODE preference as the
        // enum name, for example "ONE_TRACK", and commit writes it synchronously. The menu path
        // passes a null message, so it changes the mode without a toast.
        if (mService != null) {
            mService.setRepeatMode(mode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = mode;
        }

        SharedPreferences sp = getAppPreferences();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Unlike setRepeatMode, shuffle is set on the service's playlist object rather than
        // through the service. When that object is ours, as after the adoption in
        // onServiceConnected, both assignments hit the same playlist.
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = mode;
        }

        Playlist playlist = (mService != null) ? mService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        SharedPreferences sp = getAppPreferences();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // ================================
    // playlist methods

    private void savePlaybackState()
    {
        if (mLayoutManager != null) {
            // Example: with rows 3 to 9 fully visible, listIndex is 3. A value of -1, meaning no
            // row is fully visible, is stored as 0. Nothing is saved before the layout manager
            // exists.
            int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            index = (index != -1) ? index : 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor ed = settings.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (mPlaylist != null) {
                        ed.putString("playerState", mPlaylist.playbackState.name());
                        ed.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void showRefreshProgress()
    {
        // If the menu item is not there yet, the request is remembered in mStartProgressWhenReady,
        // which is saved in state and replayed by onCreateOptionsMenu. If the item exists, its
        // action view is expanded now and the flag is cleared.
        boolean later = mRefreshActionItem == null;
        if (!later) {
            MenuItemCompat.expandActionView(mRefreshActionItem);
        }
        // start it once the options menu exists
        mStartProgressWhenReady = later;
    }

    private void hideRefreshProgress()
    {
        // Also clears the deferred request, so a later menu creation does not start the progress
        // indicator.
        if (mRefreshActionItem != null) {
            MenuItemCompat.collapseActionView(mRefreshActionItem);
        }
        mStartProgressWhenReady = false;
    }

    private void syncServicePlaylist(Playlist playlist)
    // Hand a newly loaded playlist to the audio service, keeping its current track
    {
        // Does nothing without a service or playlist. When the service has no playlist, the index
        // work is skipped and the new playlist is simply handed over.
        if ((mService != null) && (playlist != null)) {
            Playlist servicePlaylist = mService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Callers assign the new playlist to mPlaylist first, so this compares the
                // service's playlist with the new one. If they are equal, no index work is needed.
                if (!servicePlaylist.equals(mPlaylist)) {
                    // A service playlist that does not match the new one is left in the service
                    // untouched, and the method returns.
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the service's current
                    // item. Otherwise that item is searched for in the new playlist, first as the
                    // same item and then by uri. Example: index 4 points at a different item than
                    // the one playing, and the playing item is found at 2 by uri, so the new
                    // current index becomes 2.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), mService.getCurrentItem())) {
                        AudioItem audioItem = mService.getCurrentItem();
                        if (audioItem != null) {
                            index = playlist.indexOf(audioItem);
                            // use the filename if we can't find the exact item
                            if (index == -1) {
                                index = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before it is given to
                // the service.
                playlist.playbackState = mService.getPlaybackState();
            }
            mService.setPlaylist(playlist);
            mService.playerType = 3;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    // Handle notifications from the audio service
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // ignore the action if it is not for our playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
                int playerType = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);
                {
                    // A state name that is not a PlaybackState constant makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the new title and the pause button at once, stops any
                        // blinking and resets the time to 0:00.
                        case Preparing:
                            if (mService != null) {
                                setTrackTitle(mService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((mBlinker != null) &&  (mCurrentTime != null)) {
                                mBlinker.stop();
                                mCurrentTime.setVisibility(View.VISIBLE);
                            }

                            if (mControls != null) {
                                mControls.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;

                        // Stopped resets the seek bar and time, shows play and stops blinking. It
                        // blanks the title unless the title already shows the no_track text.
                        case Stopped:
                            if (mControls == null) {
                                mControls = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (mControls != null) {
                                mControls.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if ((mBlinker != null) &&  (mCurrentTime != null)) {
                                mBlinker.stop();
                                mCurrentTime.setVisibility(View.VISIBLE);
                            }
                            if ((mStatusText != null) && !mStatusText.equals(getString((R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if ((mBlinker != null) &&  (mCurrentTime != null)) {
                                mBlinker.stop();
                                mCurrentTime.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows play and starts the blink timer, which flips the time
                        // view's visibility on each tick.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (mBlinker != null) {
                                mBlinker.start();
                            }
                            break;

                        default:
                            break;

                    }
                }

                // update the icon for this item in our view
                RecyclerView.Adapter adapter = mRecycler.getAdapter();
                // Every state change redraws the list, so the rows can reflect the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action)) {
                // get the new seek (current time) position
                if (mControls != null) {
                    // With or without a seek bar, the time text follows the broadcast position,
                    // which is 0 when the extra is missing.
                    int seekPos = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                    mControls.setProgress(seekPos);
                    setCurrentTimeText(
                            TimeFormatter.format(
                                    seekPos
                            )
                    );
                }
                else {
                    int seekPos = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(
                            TimeFormatter.format(
                                    seekPos
                            )
                    );
                }
            } else if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // get the new title
                String text = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. A non-empty text that arrives while stopped is
                // blanked, unless the title already reads no_track. Example: after a stop the
                // title is "", so a later text broadcast is blanked again.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((mService != null)
                && (mService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                && (mStatusText != null)
                && !mStatusText.equals(getString(R.string.no_track))
                ) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");
                // An error message replaces the title, and a missing message changes nothing.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    // Handle notifications from the set ringtone service
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    // Handle notifications from the playlist manager
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenvanix.wisconsinusa.Radio111268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // validateTrack is decided against the old playlist, before it is replaced. It is
                // true when the service has no playlist or holds one matching ours.
                boolean validateTrack = false;
                if ((mService != null)
                && ((mService.getPlaylist() == null) || mService.getPlaylist().matches(mPlaylist))) {
                    validateTrack = true;
                }
                // The loaded playlist always restarts with repeat OFF. Shuffle carries over from
                // getPlaylistMode, which is read before mPlaylist changes.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist nextPlaylist = Radio111268_PlaylistManager.getCurrentPlaylist();
                if (nextPlaylist != null) {
                    mPlaylist = nextPlaylist;
                    // update shuffle and repeat in our playlist
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(mPlaylist);

                    updatePlaylistAdapter();
                    // A loaded playlist is sent back to the manager to be saved.
                    savePlaylist();

                    // Forced hand-over: even if syncServicePlaylist returned early, a service that
                    // held our old playlist, or none, now gets the new one.
                    if (validateTrack) {
                        mService.setPlaylist(mPlaylist);
                        mService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if ((mService != null) && isPlayingCurrentPlaylist()
                    && (mService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (mBlinker != null) {
                            mBlinker.start();
                        }
                    }
                }
                return;
            }
            else if ("com.fenvanix.wisconsinusa.Radio111268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // NOT_LOADED falls back to expandPlaylist, which builds the playlist from the
                // resource arrays through the manager.
                expandPlaylist();
                return;

            } else if ("com.fenvanix.wisconsinusa.Radio111268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Works like the LOADED branch, except that nothing is saved here, because the
                // expand request already carries the save flag. The progress indicator is hidden
                // even when the manager has no playlist.
                boolean validateTrack = false;
                if ((mService != null)
                && ((mService.getPlaylist() == null) || mService.getPlaylist().matches(mPlaylist))) {
                    validateTrack = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist nextPlaylist = Radio111268_PlaylistManager.getCurrentPlaylist();
                if (nextPlaylist != null) {
                    mPlaylist = nextPlaylist;
                    // update shuffle and repeat in our playlist
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(mPlaylist);

                    updatePlaylistAdapter();

                    if (validateTrack) {
                        mService.setPlaylist(mPlaylist);
                        mService.playerType = 3;
                    }
                }
                hideRefreshProgress();
                return;
            }
            // we ignore save actions
            else if (!"com.fenvanix.wisconsinusa.Radio111268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            ) {
                // Only errors are inspected. ERROR_EXPANDING hides the progress indicator, and
                // loading, saving or other errors change nothing. An unknown status name makes
                // valueOf throw.
                if ("com.fenvanix.wisconsinusa.Radio111268.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String playlistText = intent.getStringExtra(
                            "com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS"
                    );
                    if (playlistText != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(playlistText);
                        switch (status) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                hideRefreshProgress();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    private void expandPlaylist()
    // Ask our playlist manager to expand the playlist
    {
        Intent intent = new Intent(
                "com.fenvanix.wisconsinusa.Radio111268.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Radio111268_PlaylistManager.class
         );
        // A playlist built without the resource arrays is placed in the manager first. The intent
        // then carries the four resource array ids, the JSON file name and the
        // save-after-expanding flag.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio111268/radio_playlist_482859_504518_111268";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio111268_PlaylistManager.setCurrentPlaylist(expander.build());
        // the resources the playlist manager expands the playlist from
        intent.putExtra(
                "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio111268_track_files
        );
        intent.putExtra(
                "com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio111268_track_titles
        );
        intent.putExtra(
                "com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio111268_track_descriptions
        );
        intent.putExtra(
                "com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio111268_track_types
        );
        intent.putExtra(
                "com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME",
                "Radio111268_playlist.json"
        );
        // save after expanding
        intent.putExtra(
                "com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(intent);

        // Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshProgress();
    }

    private void updatePlaylistAdapter()
    // Show the current playlist and start any pending autoplay
    {
        if (mRecycler == null) {
            return;
        }

        // The adapter is created once, with this activity passed for all three listener and
        // context arguments. Later calls only give it the new playlist.
        if (mRecycler.getAdapter() == null) {
            mRecycler.setAdapter(
                new AudioListAdapter(
                    this,
                    this,
                    this,
                    mPlaylist,
                    R.layout.audio_list_row_radio111268
                )
            );
        } else {
            AudioListAdapter adapter = (AudioListAdapter) mRecycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }

        // restore the list position
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // Scrolls back to the row saved by savePlaybackState, or to 0 if none was saved.
        if (settings != null) {
            int savedListIndex = settings.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(savedListIndex);
            }
        }

        // Mirror of the autoplay in onServiceConnected. It runs only when the service is already
        // connected, and it clears the flags once it has decided.
        if ((mPlaylist != null) && (mService != null)) {
            if (mAutoPlayTrack >= 0) {
                boolean sameUser = mPlaylist.matches(mService.getPlaylist());
                if (mService.isStopped() || (mService.isPaused() && !sameUser)) {
                    playTrack(mAutoPlayTrack);
                }
                mAutoPlayTrack = -1;
            } else {
                // With no autoplay pending, the method returns before clearing anything.
                if (!mAutoPlay) {
                    return;
                }
                boolean sameUser = mPlaylist.matches(mService.getPlaylist());
                if (mService.isStopped() || (mService.isPaused() && !sameUser)) {
                    playTrack(0);
                }
            }
            mAutoPlay = false;
        }
    }

    private void playTrack(int trackIndex)
    {
        // update the current playlist
        if (mPlaylist != null) {
            // The index is set on the playlist even without a service, so a later Play starts from
            // it.
            mPlaylist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) mRecycler.getAdapter();
        // Without an adapter item or a service, only the index changes.
        AudioItem clickedItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        // Start the player.
        if ((clickedItem != null) && (mService != null)) {
            mService.setPlaylist(mPlaylist);
            mService.playerType = 3;
            mService.setAutoPlay(false);

            Intent intent = new Intent(mService.getPlayAction(), null,
                    this, mService.getClass());
            intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi fetch the new track's title
            // from the service.
            mTrackTitle = null;

            // If the activity is not bound, the same play intent is used to bind, and
            // onServiceConnected refreshes the UI instead.
            if (!mBound) {
                mBinding = true;
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    // ================================
    // cache methods

    final class CacheUpdateTask extends AsyncTask
    // Updates the cache states of the playlist tracks in the background
    {
        /** the activity whose cache states are updated */
        Radio111268 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Runs on a background thread and reads the activity's fields directly. Reconciliation
            // needs a playlist and a bound cache service, and storage availability and download
            // permission are read once for the whole pass.
            Playlist playlist = activity.mPlaylist;
            boolean changed = false;
            if ((playlist != null) && (activity.mAudioCacheService != null)) {
                boolean online = CacheConditions.isStorageAvailable();
                boolean canDownload = CacheConditions.canDownload();
                // With a service, the pass also marks the playing item. When the service holds a
                // different playlist, currentItem is the empty item instead of the service's
                // current one.
                if (activity.mService != null) {
                    boolean isCurrentPlaylist = activity.mPlaylist.matches(activity.mService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.mService.getCurrentItem() : AudioItem.empty();
                    int size = activity.mPlaylist.size();
                    for (int idx = 0; (idx < size) && !isCancelled(); idx++) {
                        AudioItem item = activity.mPlaylist.getItem(idx);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.mAudioCacheService.contains(path)) {
                                CacheItem cacheItem = activity.mAudioCacheService.getItem(path);
                                // A cached entry whose file is gone, or whose storage is
                                // unavailable, is marked not downloaded. An entry in DOWNLOADED
                                // state without the cached flag is confirmed when its file exists
                                // and reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(online && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.mAudioCacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (online && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.mAudioCacheService.setDownloaded(path, true);
                                    } else {
                                        activity.mAudioCacheService.setState(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries start downloading when downloads are allowed and
                                // the track is downloadable and not live. A PLAYING or STREAMING
                                // state left on any track other than the service's current one
                                // becomes STOPPED.
                                if (canDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.mAudioCacheService.download(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.mAudioCacheService.setState(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while it is paused. A stopped service leaves it as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if (activity.mService.isPlaying()) {
                                    if (activity.mService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.mService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.mAudioCacheService.setState(path, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file reconciliation runs, and only
                    // entries whose state was rewritten set changed.
                    int size = activity.mPlaylist.size();
                    for (int idx = 0; (idx < size) && !isCancelled(); idx++) {
                        AudioItem item = activity.mPlaylist.getItem(idx);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.mAudioCacheService.contains(path)) {
                                CacheItem cacheItem = activity.mAudioCacheService.getItem(path);
                                if (cacheItem.cached) {
                                    if (online && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.mAudioCacheService.setDownloaded(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (online && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.mAudioCacheService.setDownloaded(path, true);
                                    } else {
                                        activity.mAudioCacheService.setState(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.mPlaylist != null) {
                AudioCacheService service = activity.mAudioCacheService;
            }
            // The Boolean tells onPostExecute whether the list needs to be redrawn.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        // This method runs on the UI thread.
        {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && changed && (activity.mRecycler != null)) {
                RecyclerView.Adapter adapter = activity.mRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    // Handle notifications from the audio cache service
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

}
