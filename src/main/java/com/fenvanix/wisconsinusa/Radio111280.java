/*
 * Runs a radio station screen. It lists a playlist of tracks in a RecyclerView, binds to
 * AudioService to play them, and reflects the service's local broadcasts in the play, pause and
 * stop bar, the time display and the list rows. An expandable playlist is loaded, expanded and
 * saved through Radio111280_PlaylistManager, whose results come back as broadcasts to
 * PlaylistManagerReceiver; any other playlist is built directly from resource arrays. The activity
 * and the service hand Playlist objects to each other: the activity pushes its playlist before
 * each play request, and it adopts the service's copy when the two match. A long press on a track
 * opens a menu to set ringtones, share, show track info and manage cached downloads.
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
 * Implements the adapter's click and context-menu callbacks. Tapping a row plays that track, and a
 * long press builds the per-track menu that onContextItemSelected handles by group id.
 */
public class Radio111280 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Created with the activity on the main thread, so runnables posted here from track-info
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private static boolean enabled = true;
    /**
     * -1 means not yet set. onCreate replaces it with StationUtils.getStationId, and the result is
     * then passed to StationUtils.getStationName when share text has to fall back to the station
     * name.
     */
    int themeColor = -1;
    /**
     * True when the track resources can be expanded by the playlist manager. It decides whether
     * the playlist goes through load, expand and save requests, whether onStop saves it and
     * whether onRestart re-syncs it. It is kept across recreation in the saved state.
     */
    private boolean playlistExpandable;
    protected LinearLayoutManager layoutManager;
    private ImageButton pauseButton;
    /**
     * Set when refresh progress should show but the refresh menu item does not exist yet;
     * onCreateOptionsMenu applies and clears it once the item is found.
     */
    private boolean progressPending;
    /**
     * Only non-null while the options menu keeps its refresh entry; updateRefreshItem and
     * hideRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh entry; true for expandable playlists and
     * preserved across recreation.
     */
    private boolean needRefreshAction;
    private LocalBroadcastManager broadcastManager;
    /**
     * Registered in onStart and unregistered in onStop; null means not registered, which is what
     * the guard in onStart checks.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set when the activity is retained across a configuration change and reset in every onPause.
     */
    private boolean configChanging;
    /**
     * Static, so every instance of this activity shares one reachability checker.
     */
    private static ParentReachability parentChecker = new ParentReachability();
    /**
     * True from a bindService call until onStop. It keeps onStart and playTrack from binding a
     * second time before onServiceConnected sets serviceBound.
     */
    private boolean serviceBinding;




    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list's scroll row and the playlist's playback state and index each time the
        // activity leaves the foreground.
        savePlaylistState();
        this.configChanging = false;
    }

    private boolean canWriteSettings() {
        // On API 23 and later, writing system settings needs the user to grant it on a settings
        // screen; earlier versions grant it with the app, so true is returned.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track-info dialog, whose contents onPrepareDialog fills in. Dialog 3 is
        // the indeterminate progress shown while that info is being fetched.
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its child views later.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing showingTrackInfo on OK or on cancel keeps onSaveInstanceState
                        // from recording the dialog as still open.
                        Radio111280.this.showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio111280.this.showingTrackInfo = false;
                    }
                });
                return builder.create();
            }

            case 3: {
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress aborts the running fetch and removes dialog 3.
                        // The next showDialog(3) then builds a new dialog, and onPrepareDialog
                        // starts a fresh fetch for the new pendingItem.
                        if (Radio111280.this.infoTask != null) {
                            Radio111280.this.infoTask.cancel(true);
                            Radio111280.this.infoTask = null;
                            Radio111280.this.pendingItem = null;
                            Radio111280.this.removeDialog(3);
                        }
                    }
                });
                return progressDlg;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Checks a request and hands the chosen track to SetRingtoneService. ringtoneType is a
     * RingtoneManager type: 1 for ringtone, 2 for notification, 4 for alarm. Each failed check
     * shows a long toast (duration 1) and returns before the service starts; the service reports
     * back through broadcasts that SetRingtoneReceiver listens for.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; with storage in any other state no
        // sound file can be written, so the request stops here.
        boolean canSetRingtone = "mounted".equals(Environment.getExternalStorageState());
        if (!canSetRingtone) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                    getRingtoneTypeName(ringtoneType)
            }), 1).show();
            return;
        }
        AudioItem audioItem = null;
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        // An index outside the playlist leaves audioItem null, which leads to the error toast
        // below.
        if (this.playlist.isValidIndex(trackIndex)) {
            audioItem = this.playlist.getItem(trackIndex);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            return;
        }
        // Live streams have no finite file that could serve as a sound, so they are refused for
        // every ringtone type.
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                    getRingtoneTypeName(ringtoneType)
            }), 1).show();
            return;
        }
        // Only the phone ringtone (type 1) needs telephony. Notification and alarm sounds are
        // still allowed on devices without a phone radio.
        if (!hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
        }
        // The item, the playlist folder and the type travel as extras, so the service needs no
        // reference to this activity.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the
     * activity's playlist and is synced to the service. A failed load starts an expansion, and an
     * expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {


        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isSame;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            // isSame is computed before the playlist is replaced, so it compares the service's
            // playlist with the old activity playlist. A service with no playlist counts as the
            // same, which lets it receive the new one.
            if ("com.fenvanix.wisconsinusa.Radio111280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                isSame = false;
                if (Radio111280.this.audioService != null) {
                    Playlist servicePlaylist = Radio111280.this.audioService.getPlaylist();
                    isSame = servicePlaylist == null || servicePlaylist.matches(Radio111280.this.playlist);
                }

                // The loaded playlist's modes are overwritten: repeat always becomes OFF, and
                // shuffle comes from getPlaylistShuffleMode.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistShuffleMode();
                Playlist loadedPlaylist = Radio111280_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio111280.this.playlist = loadedPlaylist;
                    Radio111280.this.playlist.repeatMode = repeatMode;
                    Radio111280.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs after this.playlist has been replaced, so its
                    // equality check compares the service playlist with the new one.
                    Radio111280.this.syncServicePlaylist(Radio111280.this.playlist);

                    Radio111280.this.setupAdapter();
                    // A freshly loaded playlist is written back through the manager. The expanded
                    // branch below skips this because expandPlaylist already requests
                    // SAVE_AFTER_EXPANDING.
                    Radio111280.this.savePlaylist();
                    // When isSame, the service is pointed at the new object even if
                    // syncServicePlaylist returned early because the playlists did not match.
                    if (isSame) {
                        Radio111280.this.audioService.setPlaylist(Radio111280.this.playlist);
                        Radio111280.this.audioService.playerType = 3;
                    }

                    Radio111280.this.refreshPlayerState();
                    // A paused service on this playlist should show a steady time display, so the
                    // blinker is stopped after refreshPlayerState has updated the controls.
                    if (Radio111280.this.audioService != null && isPlayingThisPlaylist() && Radio111280.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Radio111280.this.progressBlinker != null) {
                            Radio111280.this.progressBlinker.stop();
                        }
                    }
                }
            } else if ("com.fenvanix.wisconsinusa.Radio111280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist could not be loaded, so it is rebuilt from the track
                // resources; the result returns as PLAYLIST_EXPANDED or ERROR.
                Radio111280.this.expandPlaylist();
            } else {
                if ("com.fenvanix.wisconsinusa.Radio111280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    isSame = false;
                    if (Radio111280.this.audioService != null) {
                        Playlist servicePlaylist = Radio111280.this.audioService.getPlaylist();
                        isSame = servicePlaylist == null || servicePlaylist.matches(Radio111280.this.playlist);
                    }

                    repeatMode = Playlist.RepeatMode.OFF;
                    shuffleMode = getPlaylistShuffleMode();
                    Playlist expandedPlaylist = Radio111280_PlaylistManager.getCurrentPlaylist();
                    if (expandedPlaylist != null) {
                        Radio111280.this.playlist = expandedPlaylist;
                        Radio111280.this.playlist.repeatMode = repeatMode;
                        Radio111280.this.playlist.shuffleMode = shuffleMode;
                        Radio111280.this.syncServicePlaylist(Radio111280.this.playlist);

                        Radio111280.this.setupAdapter();
                        if (isSame) {
                            Radio111280.this.audioService.setPlaylist(Radio111280.this.playlist);
                            Radio111280.this.audioService.playerType = 3;
                        }
                    }

                    // Expansion runs with refresh progress showing, so the progress is hidden
                    // whether or not a playlist came back.
                    Radio111280.this.hideRefreshProgress();
                    return;
                } else if ("com.fenvanix.wisconsinusa.Radio111280.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    // A completed save needs no change to the screen.
                    return;
                } else if ("com.fenvanix.wisconsinusa.Radio111280.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The status arrives as the name of a PlaylistStatus constant. Only
                    // ERROR_EXPANDING ends the refresh progress; load and save errors are ignored
                    // here.
                    String statusName = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                            default:
                                break;
                            case ERROR_EXPANDING:
                                Radio111280.this.hideRefreshProgress();
                        }
                    }
                }

            }
        }


    }

    // Hands the new playlist to the service, carrying over the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service and a new playlist. If the service holds a
        // playlist, the new one takes over its playback state. The current index is carried over
        // only when the service playlist is not equal to the new one but still matches it.
        if (this.audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = this.audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.ensureInitialized();
                if (!audioPlaylist.equals((Object) this.playlist)) {
                    // A service playlist that does not match the new one holds other content. The
                    // method returns without replacing it, so the service keeps what it is
                    // playing.
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Example: the service playlist is at index 3, and its item there is the
                    // service's current item, so index 3 is reused. If that item differs, or there
                    // is no index, the current item is looked up in the new playlist, first with
                    // indexOf and then by its uri.
                    int newTrackPos = audioPlaylist.getCurrentIndex();
                    if (newTrackPos == -1 || !AudioItem.areSame(audioPlaylist.getItem(newTrackPos), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            newTrackPos = newPlaylist.indexOf(currentItem);
                            if (newTrackPos == -1) {
                                newTrackPos = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newTrackPos = -1;
                        }
                    }

                    // An index of -1, or one past the new playlist's end, leaves the new
                    // playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(newTrackPos)) {
                        newPlaylist.setCurrentIndex(newTrackPos);
                    }
                }

                // Copying the state lets list rows built from the new playlist show the same
                // playing, paused or stopped status as the service.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // Player type 3 is the same value this activity sends in the PLAYER_TYPE extra of its
            // play and start requests.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
     * request starts, so the service finds it when it handles the intent. The file name must match
     * the one used by loadPlaylist and expandPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111280.PlaylistManager.action.SAVE", null,
                this, Radio111280_PlaylistManager.class);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111280_playlist.json");
        Radio111280_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to build the playlist from the four track resource arrays and then
     * save it; the answer comes as PLAYLIST_EXPANDED or ERROR. A skeleton playlist holding the
     * path, source, modes and owner class is registered as current first, and the request itself
     * carries only resource ids.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111280.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio111280_PlaylistManager.class);
        // The builder fields mirror the ones onCreate sets when it builds a non-expandable
        // playlist directly, so both paths produce playlists with the same identity settings.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio111280/radio_playlist_482859_504518_111280";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();

        Playlist pendingPlaylist = builder.build();
        Radio111280_PlaylistManager.setCurrentPlaylist(pendingPlaylist);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111280_track_files);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111280_track_titles);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111280_track_descriptions);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111280_track_types);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111280_playlist.json");
        // The manager saves the expanded result itself, which is why the PLAYLIST_EXPANDED branch
        // of the receiver does not call savePlaylist.
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Refresh progress starts here and runs until the receiver calls hideRefreshProgress on
        // PLAYLIST_EXPANDED or on an expansion error.
        this.updateRefreshItem();
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. A missing TelephonyManager is treated as
     * having telephony, so only an explicit "no phone" disables ringtone setting.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephony = (TelephonyManager) this.getSystemService("phone");
        if (telephony != null && telephony.getPhoneType() == 0) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry the track index and group ids carry the action, as
        // onCreateItemContextMenu adds them. An item id of -1 goes straight to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm (groups 1 to 3) share one flow. With
                    // settings write access, the request goes straight to the storage-permission
                    // step; otherwise the user is first sent to grant write access. The group
                    // number also serves as the permission request code.
                    if (this.allowRingtone) {
                        if (this.canWriteSettings()) {
                            this.handlePermissionAndSetRingtone(1, index);
                        } else {
                            this.requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (this.allowNotificationSound) {
                        if (this.canWriteSettings()) {
                            this.handlePermissionAndSetRingtone(2, index);
                        } else {
                            this.requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (this.allowAlarmSound) {
                        if (this.canWriteSettings()) {
                            this.handlePermissionAndSetRingtone(3, index);
                        } else {
                            this.requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (this.allowShare) {
                        // errorStringId stays -1 when the share intent is built. A missing
                        // playlist or item sets it, so a toast is shown instead of the share
                        // sheet.
                        int errorStringId = -1;
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlayingText = this.buildNowPlayingText(audioItem);
                                // buildNowPlayingText returns an empty string for an item with
                                // neither title nor uri; the station name is shared in that case.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = this.getString(R.string.listening_to, new Object[] {
                                            StationUtils.getStationName(this, this.themeColor)
                                    });
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            } else {
                                errorStringId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorStringId = R.string.error_no_playlist;
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        } else if (errorStringId != -1) {
                            Toast.makeText(this, errorStringId, 1).show();
                        }
                    }
                    break;
                // Track info parks the chosen item in pendingItem and shows progress dialog 3.
                // onPrepareDialog for dialog 3 then starts the fetch for that item.
                case 6:
                    if (this.playlist != null) {
                        AudioItem trackInfo = this.playlist.getItem(index);
                        if (trackInfo != null) {
                            trackInfo.type.isLiveStream();
                            this.pendingItem = trackInfo;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download and play: a PLAY intent for this track and playlist is wrapped in a
                // PendingIntent and given to the cache download, together with a PendingIntent
                // that reloads the saved playlist file. Live streams and items that cannot be
                // downloaded are skipped.
                case 11:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). The system treats PendingIntents with equal
                            // intents and the same request code as one, so distinct codes keep
                            // them apart.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = downloadItem.title;
                            Intent downloadServiceIntent = new Intent("com.fenvanix.wisconsinusa.audio.action.PLAY", null,
                                    this, AudioService.class);
                            downloadServiceIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", index);
                            downloadServiceIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                downloadServiceIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            downloadServiceIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio111280_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                downloadServiceIntent.putExtra("com.fenvanix.wisconsinusa.extra.TITLE", title);
                            }

                            Intent loadPlaylistIntent = Radio111280_PlaylistManager.createLoadIntent(this,
                                    "Radio111280_playlist.json");
                            PendingIntent loadPlaylistAction = PendingIntent.getService(this, RequestCodes.next(),
                                    loadPlaylistIntent, 0);
                            downloadServiceIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT",
                                    loadPlaylistAction);
                            // getService can return null, which is reported to the user as a
                            // failure to start the audio service.
                            PendingIntent playAction = PendingIntent.getService(this, requestCode, downloadServiceIntent, 0);
                            if (playAction != null) {
                                // A bound cache service takes the request directly. Otherwise the
                                // DOWNLOAD action starts AudioCacheService with the same uri, the
                                // autoplay flag and the play action as extras.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(downloadItem.uri, false, true, playAction);
                                } else {
                                    Intent intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", downloadItem.uri);
                                    intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
                                    intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", playAction);
                                    this.startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            }
                            break;
                        }
                    }
                    break;
                // Download only, with autoplay off: same eligibility checks as group 11, but no
                // play action is attached.
                case 12:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(downloadItem.uri);
                            } else {
                                Intent intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                            break;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no start-intent fallback as
                // for downloads.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem cancelItem = this.playlist.getItem(index);
                        if (cancelItem != null) {
                            this.audioCacheService.cancelDownload(cancelItem.uri);
                            break;
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track, the same as tapping the row.
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop (groups 16 and 17) act only when the service is on this playlist
                // and the chosen row is its current track. Autoplay is switched off before the
                // request is sent.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null,
                                    this, this.audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                                    this, this.audioService.getClass());
                            startService(stopIntent);
                        }
                        break;
                    }
                    break;
                // Resets the track's cached length to 0. If the track is the service's current
                // track on this playlist, playback stops first. Without a cache service, only that
                // current-track case still counts as a change and redraws the rows.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setLength(this.playlist.getUri(index), 0);
                            }

                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setLength(this.playlist.getUri(index), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                    break;
                // Deletes the track's cached download, directly through a bound cache service or
                // by starting AudioCacheService with the DELETE action.
                case 19:
                    if (this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(index);
                        if (deleteItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteDownload(deleteItem.uri);
                            } else {
                                Intent intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", deleteItem.uri);
                                this.startService(intent);
                            }
                            break;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Every group handled above reports the item as consumed, even when its guards stopped
            // the action.
            return true;
        }
    }

    /**
     * Key in the audio preferences file under which the shuffle mode name is stored.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * True on a fresh start that did not come from the notification. It asks for track 0 to
     * autoplay once a playlist and a service are both present.
     */
    private boolean autoPlayOnStart;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stopped player blanks the title.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Each use checks for null
     * because the connection may not have been made yet.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. Download actions use it directly when present and fall
     * back to start intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and restored by
     * onPrepareDialog after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the contents of dialog 2. showTrackInfo writes them,
     * onSaveInstanceState saves them, and onPrepareDialog renders them; a null or empty value
     * hides that whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is saved as a Parcelable, so a recreated activity
     * knows a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * Running track-info fetch, kept so cancelling dialog 3 or destroying the activity can abort
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri that isNewHtml compares against; a live stream with this uri skips the metadata fetch.
     * It is volatile, so a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;

    /**
     * Keys in the activity's private preferences that savePlaylistState writes and setupAdapter
     * reads.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Request code for the system write-settings screen, handled in onActivityResult.
     */
    private static final int REQUEST_SETTINGS = 50;
    /**
     * True while dialog 2 is meant to be open. It is cleared by the dialog's OK and cancel
     * handlers and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist on screen. After onServiceConnected adopts the service's playlist, both refer
     * to the same object, so changing its index or modes here also changes the service's copy.
     */
    private Playlist playlist;
    private TrackInfoLoader metadataLoader;
    /**
     * Looked up lazily in the Stopped broadcast and cleared in onStop. Most updates check it for
     * null and then update only the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private TextView trackTitleView;
    private ImageButton stopButton;
    /**
     * Together with pendingTrackIndex, this holds a ringtone request across the settings screen
     * and the permission dialog. -1 in both means nothing is pending, and every outcome resets
     * both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused for every message.
     */
    private Toast toast = null;
    /**
     * Text and icon tint for the player bar, replaced by applyThemeColors from the theme or the
     * toolbar swatch.
     */
    private int textColor = -536870913;
    private int secondaryTextColor = -536870913;
    /**
     * Set in onServiceConnected and cleared on disconnect or onStop; together with serviceBinding
     * it decides whether a new bind is needed.
     */
    private boolean serviceBound = false;
    /**
     * These flags gate which context-menu entries are added and which selected actions run;
     * ringtone, notification and alarm stay off unless changed elsewhere.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    private int displayRotation = -1;

    /**
     * True when the service is bound and its playlist matches the activity's. Most UI updates and
     * the whole service-broadcast receiver depend on this check.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;

        if (this.audioService != null && this.playlist != null) {
            Playlist audioPlaylist = this.audioService.getPlaylist();
            if (this.playlist.matches(audioPlaylist)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh create; -1
     * means none. It is consumed by whichever of setupAdapter or onServiceConnected first has both
     * a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * The permission request codes equal the context-menu group numbers. Code 3 (alarm) maps to
     * RingtoneManager type 4, not 3.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;
    private boolean progressBlinkVisible = false;
    /**
     * On each tick, progressBlinkVisible is applied to the time view and then flipped, so the time
     * alternates between visible and invisible while the timer runs.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio111280.this.currentTimeView != null) {
                if (Radio111280.this.progressBlinkVisible) {
                    Radio111280.this.currentTimeView.setVisibility(android.view.View.VISIBLE);
                } else {
                    Radio111280.this.currentTimeView.setVisibility(android.view.View.INVISIBLE);
                }

                Radio111280.this.progressBlinkVisible = !Radio111280.this.progressBlinkVisible;
            }

        }
    });

    /**
     * Connects the activity to AudioService. It reconciles the two playlists, refreshes the
     * controls and performs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // The binder exposes the service through serviceRef. serviceBound is set before
            // refreshPlayerState so that later playTrack calls skip rebinding.
            Radio111280.this.audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
            Radio111280.this.serviceBound = true;
            Radio111280.this.refreshPlayerState();

            // A service paused on this playlist should not leave the time blinking, so the blinker
            // is stopped here just as in the PLAYLIST_LOADED handler.
            if (Radio111280.this.audioService != null && Radio111280.this.isPlayingThisPlaylist() && Radio111280.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio111280.this.progressBlinker != null) {
                Radio111280.this.progressBlinker.stop();
            }

            // Playlist reconciliation: a non-empty service playlist that matches is adopted, so
            // both sides share one object and the list shows the service's position. A missing or
            // empty one is replaced by the activity's playlist.
            if (Radio111280.this.playlist != null && Radio111280.this.audioService != null) {
                Playlist playlist = Radio111280.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Radio111280.this.playlist.matches(playlist)) {
                        Radio111280.this.playlist = playlist;
                        Radio111280.this.audioService.playerType = 3;
                        Radio111280.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)Radio111280.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Radio111280.this.audioService.setPlaylist(Radio111280.this.playlist);
                    Radio111280.this.audioService.playerType = 3;
                    Radio111280.this.audioService.setAutoPlay(false);
                }

                // Since && binds tighter than ||, autoplay is allowed when the service is stopped,
                // or when it is paused on a different playlist. Playing anything, or being paused
                // on this playlist, blocks it.
                boolean canAutoPlay = Radio111280.this.audioService.isStopped() || Radio111280.this.audioService.isPaused() && !Radio111280.this.playlist.matches(Radio111280.this.audioService.getPlaylist());
                // An explicit track takes precedence over autoPlayOnStart, which would start track
                // 0. Both flags are cleared even when playback was blocked, so autoplay is
                // attempted at most once.
                if (Radio111280.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio111280.this.playTrack(Radio111280.this.autoPlayTrack);
                    }
                    Radio111280.this.autoPlayTrack = -1;
                    Radio111280.this.autoPlayOnStart = false;
                } else if (Radio111280.this.autoPlayOnStart) {
                    if (canAutoPlay) {
                        Radio111280.this.playTrack(0);
                    }
                    Radio111280.this.autoPlayOnStart = false;
                }

            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // Only serviceBound is cleared; audioService keeps its last reference until onDestroy
            // sets it to null.
            Radio111280.this.serviceBound = false;
        }
    };
    /**
     * Once connected, the shared audio_cache.dat is merged first and this activity's own cache
     * file selected after it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            Radio111280.this.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
            Radio111280.this.cacheBound = true;
            Radio111280.this.audioCacheService.mergeCacheFile("audio_cache.dat");
            Radio111280.this.audioCacheService.selectCache("Radio111280_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            Radio111280.this.cacheBound = false;
            // The metadata loader is dropped together with the cache connection.
            Radio111280.this.metadataLoader = null;
        }
    };
    private boolean cacheBound;
    /**
     * Ticks while the service plays. It sets the seek bar and time from getCurrentPosition,
     * showing -1 as 0:00, and reposts itself one second later on whichever view exists. Once
     * playback stops, the next tick does not repost, which ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio111280.this.audioService != null) {
                if (Radio111280.this.seekBar != null) {
                    int position = Radio111280.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Radio111280.this.seekBar.setProgress(position);
                        Radio111280.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio111280.this.seekBar.setProgress(position);
                        Radio111280.this.setTimeText("0:00");
                    }

                    if (Radio111280.this.audioService.isPlaying()) {
                        Radio111280.this.seekBar.postDelayed(Radio111280.this.progressUpdater, 1000L);
                    }
                } else {
                    int position = Radio111280.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Radio111280.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio111280.this.setTimeText("0:00");
                    }

                    if (Radio111280.this.audioService.isPlaying()) {
                        Radio111280.this.currentTimeView.postDelayed(Radio111280.this.progressUpdater, 1000L);
                    }
                }
            }

        }
    };

    /**
     * Builds the lower-cased name plus "_event", giving "radio_event".
     */
    private static String getEventName() {
        String name = "Radio";
        String event = name.toLowerCase() + "_event";

        return event;
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }

        this.playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Stores the first fully visible row in the activity's private preferences (mode 0), along
     * with the playlist's playback state name and current index. setupAdapter reads LIST_INDEX
     * back. commit writes synchronously, so the values are on disk before the activity goes
     * further into the background.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // NO_POSITION is returned when no row is fully visible, for example with an empty
            // list. 0 is stored instead, so restoring scrolls to the top.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstVisible);
                    if (this.playlist != null) {
                        editor.putString(PLAYER_STATE, this.playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Attaches the playlist to the list. The adapter is created once, and after that only its
     * playlist is swapped. The saved scroll row is then restored and any pending autoplay is
     * performed. It is called after every playlist change and does nothing without a recyclerView.
     */
    private void setupAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        else if (this.recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio111280);
            this.recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(0);
        int firstVisibleItem;
        boolean play;
        boolean isSame;
        if (prefs != null) {
            // Row 0 is used when no position has been saved yet.
            firstVisibleItem = prefs.getInt(LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        // Same autoplay rule as in onServiceConnected: play only if the service is stopped, or
        // paused on another playlist. The flags are cleared after one attempt.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                isSame = this.playlist.matches(this.audioService.getPlaylist());
                play = false;
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    play = true;
                }

                if (play) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
                this.autoPlayOnStart = false;
            } else if (this.autoPlayOnStart) {
                isSame = this.playlist.matches(this.audioService.getPlaylist());
                play = false;
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    play = true;
                }

                if (play) {
                    this.playTrack(0);
                }

                this.autoPlayOnStart = false;
            }

        }
    }



    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch(view.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        // Play pushes the activity's playlist to the service and resumes at the
                        // playlist's current index, or at 0 when there is no playlist.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int trackIndex = 0;
                        if (this.playlist != null) {
                            trackIndex = this.playlist.getCurrentIndex();
                        }

                        intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
                        this.startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service is not on this playlist, prev and next only move the local
                    // playlist cursor and redraw the rows; nothing starts playing.
                    if (this.isPlayingThisPlaylist()) {
                        Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    break;
                case R.id.next:
                    if (this.isPlayingThisPlaylist()) {
                        Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than
                    // SEQUENTIAL counts as on, so the next tap turns it off.
                    if (this.getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A null
                    // playlist or mode starts the cycle at OFF, so the first tap gives ONE_TRACK.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
            }
        }

    }



    /**
     * Second step of the ringtone flow: makes sure WRITE_EXTERNAL_STORAGE is granted before
     * setRingtone runs. The request is stored in the pending fields so onRequestPermissionsResult
     * knows the track. If the permission is already held, the work is done at once and the fields
     * are reset.
     */
    private void handlePermissionAndSetRingtone(int requestType, int trackIndex) {
        int permissionCode = PackageManager.PERMISSION_GRANTED;
        final String permissionName = "android.permission.WRITE_EXTERNAL_STORAGE";
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, permissionName) != permissionCode) {
            // When the system says a rationale should be shown, the user confirms first. OK
            // requests the permission with the stored request type as its code; Cancel or
            // dismissing the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio111280.this, new String[]{
                                        permissionName
                                }, Radio111280.this.pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio111280.this.pendingRequestType = -1;
                                Radio111280.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio111280.this.pendingRequestType = -1;
                        Radio111280.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        permissionName
                }, requestType);
            }
        } else {
            // Request types map to RingtoneManager types: 1 gives ringtone (1), 2 gives
            // notification (2), and 3 gives alarm (4).
            switch (requestType) {
                case REQUEST_PERMISSION_RINGTONE:
                    this.setRingtone(trackIndex, 1);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                    this.setRingtone(trackIndex, 2);
                    break;
                case REQUEST_PERMISSION_ALARM_SOUND:
                    this.setRingtone(trackIndex, 4);
                    break;
            }

            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Builds the long-press menu with the action as group id and the track index as item id;
     * onContextItemSelected reads them back the same way. An invalid index gets no entries. The
     * ringtone entry also needs telephony, matching the check in setRingtone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is only offered when the item exists; without an item, the header
                // falls back to the generic title.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.allowRingtone && this.hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.allowNotificationSound) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.allowAlarmSound) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.allowShare) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // Return from the system write-settings screen. If access is now granted, the stored
        // ringtone request moves on to the storage-permission step; otherwise it is dropped. Every
        // result is also passed to the superclass.
        if (requestCode == REQUEST_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.handlePermissionAndSetRingtone(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * First step when settings cannot be written. After the user confirms, the system
     * MANAGE_WRITE_SETTINGS screen for this app's package opens with REQUEST_SETTINGS, and
     * onActivityResult picks up from there. Cancel or dismissing the dialog clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.fenvanix.wisconsinusa"));
                        Radio111280.this.startActivityForResult(intent, REQUEST_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio111280.this.pendingRequestType = -1;
                        Radio111280.this.pendingTrackIndex = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio111280.this.pendingRequestType = -1;
                Radio111280.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Request codes 1 to 3 come from handlePermissionAndSetRingtone. A grant runs setRingtone for
     * the stored track; a denial or an empty result does nothing. The pending fields are reset for
     * every code, including those passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before reading its first entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case REQUEST_PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.updateRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads are placed into the content ad container each time the base activity signals a
        // delayed load.
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track-info fetch and drops the service reference; unbinding already
        // happened in onStop.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from the background re-syncs an expandable playlist from the manager's stored
        // status. EXPANDED means expand again from resources; SAVED means reload the file with a
        // maximum age of 86,400,000 ms, which is 24 hours. Other statuses leave the current
        // playlist as it is.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio111280_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    /**
     * Asks the manager to load the saved playlist file; the answer comes as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. maxAgeMillis is passed through unchanged as the maximum age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111280.PlaylistManager.action.LOAD", null, this, Radio111280_PlaylistManager.class);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111280_playlist.json");
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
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
        // Marks that the activity is being retained for a configuration change; the flag is reset
        // in the next onPause.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate reads back: the pending track-info item, the state and contents of
        // dialog 2, the refresh flags, expandability and the title text. Key names must match
        // those read in onCreate exactly.
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing, so a reopened
        // dialog returns to the same place.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            android.view.View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);

    }

    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        // -1 means no title color was found, so the control bar keeps its background. Text colors
        // are still applied from bodyTextColor, where -1 falls back to the theme's own colors.
        if (titleTextColor != -1) {
            this.toolbarColor = titleTextColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Order of precedence: the stored preference, then the current playlist's mode, then the
     * service's mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getAudioPreferences();
        String modeName = prefs != null ? prefs.getString(PLAYLIST_MODE, null) : null;
        if (modeName != null) {
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, which may be the same
     * object, then stores it so getPlaylistShuffleMode returns it for the next playlist. A toast
     * is shown only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * Repeat reaches the service through setRepeatMode rather than through its playlist. It is
     * then set on the activity's playlist and stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    private SharedPreferences getAudioPreferences() {
        // Private (mode 0) preferences file shared by the shuffle and repeat settings.
        return this.getSharedPreferences("com.fenvanix.wisconsinusa.AudioActivity", 0);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back presses and outside touches reach cancelListener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void setTimeText(String timeText) {
        // The time view is looked up on first use and cached until it is found.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    /**
     * Selects trackIndex in the playlist, then asks the service to play it if the adapter has an
     * item at that index. The playlist is pushed to the service first, so the TRACK_INDEX extra
     * refers to it. Without a bound service nothing is sent.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing trackTitleView makes the next refreshPlayerState look it up again and write
            // the new now-playing text, because that method only sets the title while the
            // reference is null.
            this.trackTitleView = null;
            // The same PLAY intent is used to bind when no connection exists. Binding does not
            // deliver the intent as a start command, so no second play request results.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, android.content.Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlayerState();
            }

        }
    }

    /**
     * Exactly one of play and pause is visible: pause while active and the service is on this
     * playlist, play otherwise.
     */
    private void updatePlayerControls(boolean active) {
        boolean played = active && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (played) {
                this.playButton.setVisibility(android.view.View.GONE);
            } else {
                this.playButton.setVisibility(android.view.View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (played) {
                this.pauseButton.setVisibility(android.view.View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(android.view.View.GONE);
            }
        }

    }
    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the saved state and the
        // stopped-title checks still see the latest text.
        statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio111280_activity_title);
        // The control bar is a ViewStub replaced by radio_controls. NO_ID keeps the inflated
        // layout's own root id instead of assigning a new one.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(android.view.View.NO_ID);
            android.view.View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(android.view.View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // Rows do not change the list's own size, so setHasFixedSize lets RecyclerView skip
        // relayout of the list when its contents change.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = StationUtils.getStationId(this);
        }

        // pendingTrackInfo records a track-info fetch interrupted by recreation. It forces a zero
        // maximum age on the playlist load below.
        boolean pendingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                pendingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is written to the view right away, before any service broadcast
            // arrives.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        android.content.Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is honored only on a fresh start, never after recreation, so rotating
            // does not restart playback. Fresh starts that did not come from the notification
            // autoplay track 0 when no track is given.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from the saved file (and
        // expanded if loading fails), while a fixed one is built from resources at once. When the
        // manager is busy, its result arrives by broadcast; only the flags are set, and refresh
        // progress shows during expansion.
        if (!Radio111280_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio111280_track_types, R.array.Radio111280_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is one day normally, and 0 while track info is showing or being
                // fetched.
                this.loadPlaylist(!this.showingTrackInfo && !pendingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio111280/radio_playlist_482859_504518_111280";
                // withResources returns the builder used for the remaining fields, so its result
                // replaces builder before source and modes are set.
                builder = builder.withResources(this, R.array.Radio111280_track_files, R.array.Radio111280_track_titles, R.array.Radio111280_track_descriptions, R.array.Radio111280_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getPlaylistShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio111280_track_types, R.array.Radio111280_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio111280_PlaylistManager.isExpanding(this)) {
                this.updateRefreshItem();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Get the orientation of the display on the device.
        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        // The rotation at creation is kept in displayRotation.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme until a swatch arrives
        // through onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Brings the title, time and buttons in line with the service when it plays this playlist;
     * otherwise nothing changes. While playing, it schedules progressUpdater one second ahead, and
     * that runnable keeps itself going.
     */
    private void refreshPlayerState() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (!this.audioService.hasCurrentTrack()) {
                this.setTimeText("0:00");
            } else {
                // The title is written only when the view has not been looked up yet, so titles
                // set by broadcasts are not overwritten on every refresh.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                } else {
                    this.setTimeText("0:00");
                }

                if (this.audioService.isPlaying()) {
                    if (this.currentTimeView != null) {
                        this.currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }

            this.updatePlayerControls(this.audioService.isPlaying());
        }

    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // Clearing the flag stops onCreateOptionsMenu from restarting progress that has already
        // ended.
        this.progressPending = false;
    }

    /**
     * Binds to AudioService with a START intent and player type 3 unless a bind is live or
     * pending, and registers three local receivers. Each registration is guarded by null, so a
     * repeated onStart does not register twice; onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.fenvanix.wisconsinusa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, android.content.Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.wisconsinusa.Radio111280.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.Radio111280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.Radio111280.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.Radio111280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvanix.wisconsinusa.Radio111280.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // If the service is already bound, the controls are updated right away instead of waiting
        // for the next broadcast.
        this.refreshPlayerState();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds, unregisters the receivers, and drops view references that
     * are looked up again later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio111280_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // serviceBinding is included because a bind that was requested but has not connected yet
        // still has to be released.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. If the item does not
     * exist yet, progressPending stays true and onCreateOptionsMenu applies it later.
     */
    private void updateRefreshItem() {
        this.progressPending = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            // The shuffle items leave processed false, so after the mode is set the item also
            // reaches the superclass handler.
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    processed = true;
                }
                break;
            // The scroll position is saved before expanding, so setupAdapter can restore it when
            // the expanded playlist arrives.
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Share text prefers the service's now-playing text, unless it is the no_track
            // placeholder, followed by a shareable uri. Without a current service track, the
            // playlist's current item goes through buildNowPlayingText. The station name is the
            // last fallback.
            case R.id.share:
                String playbackText = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        playbackText = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (playbackText.length() > 0) {
                            playbackText = playbackText + " ";
                        }

                        playbackText = playbackText + currentItem.uri;
                    }
                } else if (this.playlist != null) {
                    int current = this.playlist.getCurrentIndex();
                    if (current != -1) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        playbackText = this.buildNowPlayingText(currentItem);
                    }
                }

                if (playbackText.length() == 0) {
                    playbackText = this.getString(R.string.listening_to, new Object[]{
                            StationUtils.getStationName(this, this.themeColor)
                    });
                }

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", playbackText);
                this.startActivity(sendIntent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                processed = false;
                break;
        }

        return processed ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the title plus a bracketed list of the non-empty artist, album and year, then appends
     * a shareable uri. Example: title Song, artist Band, no album, year 1999 gives Song (Band,
     * 1999); with no metadata it gives just Song. Without a title the uri alone is used, and a
     * null item gives an empty string.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String playbackText = "";

        if (currentItem != null) {
            String name = currentItem.title;
            if (name != null && name.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean validArtist = artist != null && artist.length() > 0;
                boolean validAlbum = album != null && album.length() > 0;
                boolean validYear = year != null && year.length() > 0;
                if (validArtist || validAlbum || validYear) {
                    name = name + " (";
                    if (validArtist) {
                        name = name + artist;
                        if (validAlbum) {
                            name = name + ", " + album;
                        }

                        if (validYear) {
                            name = name + ", " + year;
                        }
                    } else if (validAlbum) {
                        name = name + album;
                        if (validYear) {
                            name = name + ", " + year;
                        }
                    } else if (validYear) {
                        name = name + year;
                    }

                    name = name + ")";
                }

                playbackText = name;
                // Only uris the item reports as shareable are appended, separated from the text by
                // one space.
                if (currentItem.hasShareableUri()) {
                    String uri = currentItem.uri;
                    if (playbackText.length() > 0) {
                        playbackText = playbackText + " ";
                    }

                    playbackText = playbackText + uri;
                }
            } else {
                String uri = currentItem.uri;
                if (uri != null && uri.length() > 0) {
                    playbackText = currentItem.uri;
                }
            }
        }

        // A non-empty result is wrapped in the listening_to string. An empty playbackText is
        // returned as is.
        return playbackText.length() > 0 ? this.getString(R.string.listening_to, new Object[]{
                playbackText
        }) : "";
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is refilled each time it is shown, from the trackInfo fields. Dialog 3 starts
        // the fetch for pendingItem each time it is prepared.
        super.onPrepareDialog(id, dialog);
        TextView textView;
        if (id == 2) {
            // Nothing is filled in unless showingTrackInfo is set and the dialog view exists.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or missing title shows the track_has_no_title string instead of a blank
                // line.
                textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            android.view.View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            android.view.View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each optional section (artist, album, year, statistics, description) shows its
            // heading, divider and text together when its value is non-empty, and hides all three
            // otherwise.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(android.view.View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(android.view.View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(android.view.View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(android.view.View.GONE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(android.view.View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(android.view.View.GONE);
                }
            }

            android.view.View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            android.view.View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(android.view.View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(android.view.View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(android.view.View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(android.view.View.GONE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(android.view.View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(android.view.View.GONE);
                }
            }

            android.view.View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            android.view.View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(android.view.View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(android.view.View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(android.view.View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(android.view.View.GONE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(android.view.View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(android.view.View.GONE);
                }
            }

            android.view.View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            android.view.View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(android.view.View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(android.view.View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(android.view.View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(android.view.View.GONE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(android.view.View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(android.view.View.GONE);
                }
            }

            android.view.View descriptionHeader = this.trackInfoView.findViewById(R.id.description_heading);
            android.view.View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeader != null) {
                    descriptionHeader.setVisibility(android.view.View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(android.view.View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(android.view.View.VISIBLE);

                    // The scroll is posted so it runs after the description has been laid out;
                    // scrolling earlier could be limited by the previous content height.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio111280.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeader != null) {
                    descriptionHeader.setVisibility(android.view.View.GONE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(android.view.View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(android.view.View.GONE);
                }
            }
        } else if (id == 3) {
            // The task is stored in infoTask so cancelling dialog 3 can abort it. Each task gets a
            // listener built with this activity and the item to handle its result.
            if (this.pendingItem != null) {
                if (this.pendingItem.type.isLiveStream()) {
                    AudioItem audioItem = this.pendingItem;
                    // A live stream whose uri equals lastBadHtml skips the metadata fetch and
                    // shows its title and description with empty statistics.
                    boolean newHtml = this.isNewHtml(audioItem.uri);
                    if (newHtml) {
                        this.pendingItem = audioItem;
                        TrackInfoDownloadListener listener = new TrackInfoDownloadListener(this, audioItem);
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                        this.infoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{
                                audioItem.uri
                        });
                    } else {
                        this.showTrackInfo(audioItem, ListenerStats.empty());
                    }
                } else {
                    AudioItem audioItem = this.pendingItem;
                    this.pendingItem = audioItem;

                    TrackInfoReadyCallback listener = new TrackInfoReadyCallback(this, audioItem);
                    // Bundled assets are opened with AssetManager.openFd, with the playlist folder
                    // prepended when set; folder music and uri a.mp3 give music/a.mp3. openFd
                    // throws IOException when the file is missing or stored compressed in the
                    // package.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        this.infoTask = assetInfoTask;

                        try {
                            String assetUri = audioItem.uri;
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetUri = folder + "/" + assetUri;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(assetUri);

                            assetInfoTask.execute(new AssetFileDescriptor[]{
                                    afd
                            });
                        } catch (IOException e) {
                            // On failure, the fetch state is cleared and TrackInfoFallbackRunnable
                            // is posted for the item on the UI thread.
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoFallbackRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Any other non-stream track is read from its uri by StreamInfoTask.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        this.infoTask = streamInfoTask;

                        streamInfoTask.execute(new String[]{
                                audioItem.uri
                        });
                    }
                }
            } else {
                // With no pending item, for example after a cancel,
                // Radio111280_TrackInfoErrorRunnable is posted instead of starting a fetch.
                if (this.handler != null) {
                    this.handler.post(new Radio111280_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Receives a fetch result. The fetch state is cleared at once; then, on the UI thread, the
     * progress dialog is removed, the trackInfo fields are filled and dialog 2 is shown. Artist,
     * album and year are always blanked, so only title, statistics and description appear.
     */
    void showTrackInfo(final AudioItem activity, final ListenerStats stats) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio111280.this.removeDialog(3);
                    String statsText = "";
                    // Statistics are shown only for a real result; the empty() instance is
                    // compared by reference. The stream's current song title goes below the track
                    // title after a blank line.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String statusText = stats.getSongTitle();
                        Radio111280.this.trackInfoTitle = activity.title;
                        if (statusText.length() > 0) {
                            Radio111280.this.trackInfoTitle = Radio111280.this.trackInfoTitle + lineSeparator + lineSeparator + statusText;
                        }

                        // A non-zero streamStatus is shown as online. Current and unique listener
                        // counts share one line, followed by peak, maximum and bitrate lines.
                        statsText = Radio111280.this.getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        statsText = statsText + lineSeparator + Radio111280.this.getString(R.string.metadata_current_listeners, new Object[]{
                                stats.currentListeners, stats.uniqueListeners
                        });
                        statsText = statsText + lineSeparator + Radio111280.this.getString(R.string.metadata_peak_listeners, new Object[]{
                                stats.peakListeners
                        });
                        statsText = statsText + lineSeparator + Radio111280.this.getString(R.string.metadata_max_listeners, new Object[]{
                                stats.maxListeners
                        });
                        statsText = statsText + lineSeparator + Radio111280.this.getString(R.string.metadata_bitrate, new Object[]{
                                stats.bitrate
                        });
                    } else {
                        Radio111280.this.trackInfoTitle = activity.title;
                    }

                    Radio111280.this.trackInfoShoutcast = statsText;
                    Radio111280.this.trackInfoArtist = "";
                    Radio111280.this.trackInfoAlbum = "";
                    Radio111280.this.trackInfoYear = "";
                    Radio111280.this.trackInfoDescription = activity.description;
                    // Scroll is reset so a newly opened dialog starts at the top, unlike a
                    // restored one.
                    Radio111280.this.trackInfoScrollY = 0;
                    Radio111280.this.showingTrackInfo = true;
                    Radio111280.this.showDialog(2);
                    Radio111280.this.isNewHtml(activity.uri);
                }
            });
        }
    }

    /**
     * A null uri is never new. Any other uri is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Empty or null messages are ignored. One Toast object is created on first use and reused with
     * new text for each message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * textColor -1 means take the primary color of the toolbar theme, if that attribute resolves.
     * secondaryTextColor is the theme's accent color, with textColor as the fallback argument.
     * Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
     * replaces its color.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int resourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, resourceId));
            }
        } else {
            this.textColor = textColor;
        }

        this.secondaryTextColor = this.textColor;
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.secondaryTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, resId), this.textColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Accepts only the three RingtoneManager types 1, 2 and 4, and throws for anything else.
     * setRingtone receives only these values from handlePermissionAndSetRingtone and
     * onRequestPermissionsResult.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId = -1;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String type = "Radio";
        return type;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio111280_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {

        // The parent activity classes come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static checker shared by all instances, with "material" as its argument.
        return parentChecker.isReachable(this, "material");
    }
    /**
     * Background pass that reconciles the cache service's records for each playlist track with
     * files on disk and with what the service is playing, returning whether anything changed.
     * activity must be set before execute. The loop stops early once cancelled, as onStop does.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity whose playlist and services are read from the background thread.
         */
        Radio111280 activity;

        @Override
        final protected Object doInBackground(Object[] args) {

            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Storage and network conditions are read once per run, not per track.
                boolean isCacheable = CacheConditions.isStorageAvailable();
                boolean isConnected = CacheConditions.canDownload();
                if (this.activity.audioService != null) {
                    boolean isValid = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, isValid is false, so no row gets
                    // the current-track update below.
                    AudioItem current = isValid ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();

                    for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(current);
                            if (this.activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                boolean found = false;
                                // A record marked cached whose file is gone is marked not
                                // downloaded. The same happens when the file cannot be checked
                                // because storage is unavailable or no file name is stored.
                                if (cacheItem.cached) {
                                    if (isCacheable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(this.activity.audioCacheService.getPath(cacheItem.fileName));
                                        found = file.exists();
                                    }

                                    if (!found) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(this.activity.audioCacheService.getPath(cacheItem.fileName));
                                        found = file.exists();
                                    }

                                    if (found) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only while downloading is possible. Rows
                                // left in PLAYING or STREAMING that are not the service's current
                                // track are marked STOPPED.
                                if (isConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isValid || !isCurrent) {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. Any other service state goes on
                            // to the next track without a change.
                            if (isValid && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (!this.activity.audioService.isPaused()) {
                                    continue;
                                } else {
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.audioCacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; no play states are touched.
                    int count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            boolean found = false;
                            String uri = track.uri;
                            if (this.activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    if (isCacheable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(this.activity.audioCacheService.getPath(cacheItem.fileName));
                                        found = file.exists();
                                    }

                                    if (!found) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(this.activity.audioCacheService.getPath(cacheItem.fileName));
                                        found = file.exists();
                                    }

                                    if (found) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        /**
         * Redraws the list only for a run that finished uncancelled and changed something.
         */
        @Override
        final protected void onPostExecute(Object result) {
            boolean changed = (Boolean)result;
            if (!this.isCancelled()) {
                if (changed && this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        }

        @Override
        final protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Reflects AudioService broadcasts in the player bar and list. Broadcasts are ignored entirely
     * while the service is on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as the name of a PlaybackState constant.
                String stateName = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Preparing shows the new title, switches to the pause button and makes the
                    // time blink at 0:00 until playback starts.
                    case Preparing:
                        if (Radio111280.this.audioService != null) {
                            Radio111280.this.setTrackTitle(audioService.getNowPlayingText());
                        }

                        Radio111280.this.updatePlayerControls(true);
                        if (Radio111280.this.progressBlinker != null && Radio111280.this.currentTimeView != null) {
                            Radio111280.this.progressBlinker.start();
                            Radio111280.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (Radio111280.this.seekBar != null) {
                            Radio111280.this.seekBar.setProgress(0);
                        }

                        Radio111280.this.setTimeText("0:00");
                        break;
                    // Playing refreshes title, time and the progress loop, then keeps the time
                    // blinking and the pause button shown.
                    case Playing:
                        Radio111280.this.refreshPlayerState();
                        Radio111280.this.updatePlayerControls(true);
                        if (Radio111280.this.progressBlinker != null && Radio111280.this.currentTimeView != null) {
                            Radio111280.this.progressBlinker.start();
                            Radio111280.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and stops the blinker.
                    case Paused:
                        Radio111280.this.updatePlayerControls(false);
                        if (Radio111280.this.progressBlinker != null) {
                            Radio111280.this.progressBlinker.stop();
                        }
                        break;
                    // Stopped resets the seek bar and time, shows play, makes the time blink, and
                    // blanks the title unless it already shows the no_track text.
                    case Stopped:
                        if (Radio111280.this.seekBar == null) {
                            Radio111280.this.seekBar = (SeekBar)Radio111280.this.findViewById(R.id.seekbar);
                        }

                        if (Radio111280.this.seekBar != null) {
                            Radio111280.this.seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        Radio111280.this.updatePlayerControls(false);
                        if (Radio111280.this.progressBlinker != null && Radio111280.this.currentTimeView != null) {
                            Radio111280.this.progressBlinker.start();
                            Radio111280.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (Radio111280.this.statusText != null && !Radio111280.this.statusText.equals(Radio111280.this.getString(R.string.no_track))) {
                            Radio111280.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so they reflect the service's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; it moves the seek bar when there is one and
                // always updates the time text.
                if (Radio111280.this.seekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                    Radio111280.this.seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. While stopped, and with a current title
                // other than no_track, the new text is replaced by an empty string, matching the
                // Stopped handling.
                String nowPlayingText = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio111280.this.getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio111280.this.statusText != null && !Radio111280.this.statusText.equals(Radio111280.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                Radio111280.this.setTrackTitle(nowPlayingText);
            } else if ("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line; a null message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");
                if (message != null) {
                    Radio111280.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; neither
     * branch changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }
}
