/*
 * Runs one radio screen: a RecyclerView of playlist rows above a strip of play, pause and stop
 * controls, with playback itself done by AudioService. The playlist is either built in place from
 * resource arrays or loaded, expanded and saved by Radio111243_PlaylistManager, whose results
 * return as local broadcasts to PlaylistManagerReceiver. User actions become start-service intents
 * to AudioService, and its state, position, now-playing and error broadcasts drive the title, time
 * text, seek bar and buttons. onStart binds the service and registers the receivers and onStop
 * undoes both, so broadcast-driven updates arrive only between the two.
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
import android.content.res.Resources;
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
 * Serves as the row click, row context-menu and control-button listener at once;
 * refreshPlaylistView passes this same instance to AudioListAdapter three times, so row taps
 * arrive in onItemClick and long-presses in onCreateItemContextMenu.
 */
public class Radio111243 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Returned as the analytics type and lower-cased by getEventKey, which turns "Radio" into
     * "radio_event".
     */
    private static final String EVENT_TYPE = "Radio";
    /**
     * Reported through isDetailActivity; false marks this screen as a top-level list rather than a
     * detail page.
     */
    private static final boolean IS_DETAIL = false;

    /**
     * Feature switches copied into the per-instance flags below; with the three sound switches
     * false, onCreateItemContextMenu never adds groups 1 to 3, so the set-as-sound paths run only
     * if those instance flags are changed.
     */
    private static final boolean
            RINGTONE_ENABLED = false,
            NOTIFICATION_SOUND_ENABLED = false,
            ALARM_SOUND_ENABLED = false,
            SHARE_ENABLED = true;

    /**
     * Station id used for the share fallback text; -1 means not yet resolved, and onCreate fills
     * it from StationUtils.getStationId before anything reads it.
     */
    int colorId = -1;

    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentReachability navigationHelper = new AndromoActivity.ParentReachability();

    /**
     * Carry the context-menu group (1 ringtone, 2 notification, 3 alarm) and row index across the
     * settings screen and the storage permission dialog; -1 in either means nothing is pending and
     * onActivityResult then does not resume.
     */
    private int pendingPermissionType = -1, pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast so a new message replaces the text of the toast already on screen
     * instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Both text colors start at the same constant; applyToolbarColor overwrites them once the
     * theme or a toolbar swatch supplies a color.
     */
    private int toolbarColor, toolbarTextColor = 0xDFFFFFFF, toolbarColorAdjusted = 0xDFFFFFFF;

    /**
     * serviceBindRequested is set before bindService returns so onStart never binds twice while a
     * connection is pending; serviceBound is set only once onServiceConnected runs. onStop clears
     * both. titleBlinkOn is the phase flipped by titleBlinkRunnable, and shareOptionVisible
     * decides whether the toolbar share item is kept or removed.
     */
    private boolean
            // true if the service is already bound this activity
            serviceBound = false,
            // true if we've requested binding between the service and this activity
            serviceBindRequested = false,
            ringtoneEnabled = RINGTONE_ENABLED,
            notificationSoundEnabled = NOTIFICATION_SOUND_ENABLED,
            alarmSoundEnabled = ALARM_SOUND_ENABLED,
            shareEnabled = SHARE_ENABLED,
            shareOptionVisible = SHARE_ENABLED,
            titleBlinkOn = false;

    /**
     * Last text handed to setTrackTitle; kept even when the title view is missing, saved across
     * recreation, and compared with the no_track string to decide whether a stopped player should
     * blank the title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop the
     * old reference is still used until the next connection replaces it.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection; while null, the download and delete actions fall back to starting
     * AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is null exactly while it is unregistered; onStart creates and registers,
     * onStop unregisters and nulls, which keeps registration one-to-one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcasts only reach receivers in this process, which is why all three receivers are
     * registered through this manager rather than the context.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop so a background cache walk never outlives the visible
     * activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once when dialog 2 is created; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;

    // track info

    String
        trackInfoTitle,
        trackInfoAlbum,
        trackInfoArtist,
        trackInfoYear,
        trackInfoShoutcast,
        trackInfoDescription;

    /**
     * Restored from saved state and applied by posting a scrollTo after the dialog lays out;
     * showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;

    // item we're getting track info for
    AudioItem gettingTrackItem;
    /**
     * The fetch started by onPrepareDialog for dialog 3; cancelling the progress dialog or
     * destroying the activity cancels it, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;

    // html we received last time when we got junk as track info
    volatile String lastBadHtml;

    /**
     * playlistExpandable picks between the PlaylistManager path and the in-place build, and also
     * gates saving in onStop and reloading in onRestart. autoPlayOnStart is true only for a fresh
     * launch not opened from a notification and is consumed once. configurationChanging is set
     * when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean playlistExpandable, autoPlayOnStart, configurationChanging;


    // UI

    private final Handler handler = new Handler();

    // ...for the list of recordings
    protected RecyclerView recyclerView;
    /**
     * Used to restore and save the list scroll position under the "listIndex" preference key.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar refresh item, present only when refreshNeeded; null while the menu has not been
     * built or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressPending remembers a request to show refresh progress that arrived before the menu
     * existed; refreshNeeded decides whether onCreateOptionsMenu keeps the refresh item at all.
     */
    private boolean progressPending, refreshNeeded;

    /**
     * Looked up lazily because the control strip is inflated from a ViewStub in onCreate;
     * updatePlayPauseButtons repeats the lookup if they are still null.
     */
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Cleared by playTrack and onStop; syncPlaybackUi rewrites the title only while this is null,
     * so clearing it is what forces a fresh now-playing title.
     */
    private TextView trackTitleView;

    /**
     * Track requested by the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset to -1 after the first attempt to play it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * True while the track info dialog should be visible; saved across recreation and makes
     * onCreate ask for a playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist; replaced by PlaylistManager broadcasts, or by the service's
     * object when onServiceConnected finds a matching one, so both then share a single cursor.
     */
    private Playlist playlist;
    private TrackInfoLoader listHelper;

    /**
     * Recorded from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Found on the first Stopped broadcast and dropped in onStop; POSITION_CHANGED and
     * progressRunnable take a time-text-only branch while it is null.
     */
    private SeekBar seekBar;
    /**
     * Resolved lazily by setCurrentTimeText; titleBlinkRunnable toggles its visibility while the
     * player is paused.
     */
    private TextView currentTimeView;

    @Override
    public final void onItemClick(int index)
    {
        // Negative indices are ignored before anything touches the playlist or the service.
        if (index < 0)
            return;

        // Sets the playlist cursor and, when the service is bound, starts playback of that row.
        playTrack(index);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Encodes each action as the menu group id and the row position as the item id;
     * onContextItemSelected decodes the same pair, so both switches must use matching group
     * numbers.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Without a playlist or with an out-of-range position the menu is left empty.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            // Track info (group 6) is offered only for a real item; a null item gets the generic
            // header and no info entry.
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Ringtone entries also require telephony, checked again in setAsSound before the
            // ringtone is written.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationSoundEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmSoundEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            // Share is the only entry enabled by the compile-time switches, so it is normally the
            // entry shown next to track info.
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }


    // event and title methods

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio111243_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return EVENT_TYPE;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return IS_DETAIL;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The "material" key selects which reachability rule the shared helper applies.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // activity code

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 matches the startActivityForResult in requestWriteSettingsPermission. If
        // the user granted WRITE_SETTINGS in the system screen, the pending save resumes at the
        // storage permission step; otherwise the pending pair is cleared so a later result cannot
        // replay it.
        if (requestCode == 50)
        {
            // returning from the package settings dialog where the user choose to grant the WRITE_SETTINGS permission

            if (canWriteSettings())
            {
                // write permission was granted

                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    saveWithPermissionCheck(pendingPermissionType, pendingTrackIndex);
            }
            else
            {
                // write permission was not granted

                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        // Called for every request code, including 50, so the base activity still sees all
        // results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Each button maps to one AudioService action sent with startService; nothing here waits for a
     * reply, because the resulting state comes back through AudioServiceReceiver.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            // The play and transport branches need a bound service; with none, a tap on play,
            // pause or stop does nothing.
            if (viewId == R.id.play)
            {
                // playButton

                if (audioService != null)
                {
                    // Handing over the playlist before the intent lets the service play this list
                    // even if it last played another one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // The action string comes from the service and the component is the service's
                    // own class, so the intent reaches the same running service that is bound
                    // here.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the playlist cursor, or from row 0 when there is no playlist.
                    intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                // pauseButton

                if (audioService != null)
                {
                    // Pause and stop carry no extras; the service applies them to whatever it is
                    // playing.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                // stopButton

                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // prevButton

                if (isPlayingThisPlaylist())
                {
                    // When the service holds this playlist it steps tracks itself and reports back
                    // by broadcast.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Without playback of this list only the local cursor moves, and the rows are
                    // redrawn so the highlight follows it; nothing starts playing.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.next)
            {
                // nextButton

                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    // MANUAL marks the step as user-driven for Playlist.advance, the same reason
                    // the next button would give the service.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE; any stored mode other than SEQUENTIAL
                // switches to SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // A missing playlist or repeat mode counts as OFF, so the first tap always selects
                // ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step persisted and
                // announced with a toast by applyRepeatMode.
                switch (mode)
                {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in onCreateItemContextMenu.
        int index = item.getItemId();

        // -1 means the entry is not tied to a row, so it goes straight to the base class.
        if (index != -1)
        {
            int group = item.getGroupId();

            // Every handled group ends with break and reaches the return true below, so a
            // recognised group consumes the selection even when its preconditions failed.
            switch (group)
            {
            // Sound groups go directly to the storage check when system settings are already
            // writable; otherwise the user is first sent to grant WRITE_SETTINGS, and
            // onActivityResult resumes from there.
            case 1:
                // ringtone

                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        saveWithPermissionCheck(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;

            case 2:
                // notification sound

                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                        saveWithPermissionCheck(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;

            case 3:
                // alarm sound

                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                        saveWithPermissionCheck(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;

            // Builds plain-text share content for the row; on any failure a toast explains it and
            // no chooser is started.
            case 4:
                // share

                if (shareEnabled)
                {
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null)
                        {
                            // A row without title or uri still gets share text, because
                            // describeTrack returns "" for it and the station name is used.
                            String text = describeTrack(selectedItem);

                            // Example: a row whose describeTrack text is empty shares the
                            // listening_to string formatted with the station name resolved from
                            // colorId.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, StationUtils.getStationName(this, colorId));

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    // Returns true only after a chooser was actually started; failures fall to the
                    // break, which also returns true.
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;

            // Track info is started indirectly: setting gettingTrackItem and showing dialog 3
            // makes onPrepareDialog pick the right fetch task.
            case 6:
                // get track info

                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null)
                    {
                        selectedItem.type.isLiveStream();

                        // Must be assigned before showDialog, because onPrepareDialog runs during
                        // that call and reads it to decide what to fetch.
                        gettingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads the row into the cache and has the cache service start playback when the
            // file is ready; live streams and rows that are not downloadable are skipped.
            case 11:
                // download with autoplay

                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        // A fresh request code per call keeps PendingIntent.getService from
                        // returning an older PendingIntent with stale extras, since extras are not
                        // part of PendingIntent matching.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String uri = selectedItem.uri, title = selectedItem.title;

                        // This play intent is not sent now; it becomes the callback the cache
                        // service fires after the download.
                        Intent playIntent = new Intent("com.fenvanix.wisconsinusa.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null)
                            playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID", currentPlaylist.id);

                        // The manager prefix and playlist id let the service tie the callback back
                        // to this screen's playlist.
                        playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111243_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TITLE", title);

                        // Wrapped as a PendingIntent so the service can reload the saved playlist
                        // file if it no longer holds the list by the time the download finishes.
                        Intent loadIntent = Radio111243_PlaylistManager.createLoadIntent(this, "Radio111243_playlist.json");

                        playIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Uses the request code taken at the start of this branch, distinct from
                        // the one used for the load intent.
                        PendingIntent callback = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (callback != null)
                        {
                            // A bound cache service is called directly; otherwise the same uri,
                            // autoplay flag and callback travel as extras on a DOWNLOAD intent
                            // that starts the service.
                            if (audioCacheService != null)
                                audioCacheService.download(uri, false, true, callback);
                            else
                            {
                                Intent intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", uri);
                                intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", callback);

                                startService(intent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                        // Returns true even when the callback could not be created, after showing
                        // the error toast.
                        return true;
                    }
                }
                break;

            // Same eligibility rules as group 11 but no playback callback, and the intent fallback
            // sends AUTOPLAY false.
            case 12:
                // download

                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                            audioCacheService.download(selectedItem.uri);
                        else
                        {
                            Intent intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);

                            startService(intent);
                        }

                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback for it.
            case 13:
                // cancel download

                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null)
                    {
                        audioCacheService.cancelDownload(selectedItem.uri);

                        return true;
                    }
                }
                break;

            // Both play groups behave like tapping the row.
            case 14:
            case 15:
                // play

                playTrack(index);

                getEventKey();
                getActivityTitleForAnalytics();

                return true;

            case 16:
                // pause

                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    // Pause and stop act only when this row is the service's current track of this
                    // playlist; auto-play is switched off first so the service does not resume on
                    // its own.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);

                    return true;
                }
                break;

            case 17:
                // stop

                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);

                    return true;
                }
                break;

            // Resets the row to its start by setting its cached length to 0; if it is the track
            // now playing, playback is also stopped.
            case 18:
                // jump to start

                if (audioService != null && playlist != null)
                {
                    // Stays false when neither branch applies, in which case no redraw happens.
                    boolean updated = false;

                    // The current-track case must stop playback before the length is reset,
                    // otherwise the service would keep playing past the reset position.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null)
                            audioCacheService.setLength(playlist.getUri(index), 0);

                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // For a row that is not playing only the stored length changes, and only
                        // when the cache service is bound.
                        audioCacheService.setLength(playlist.getUri(index), 0);
                        updated = true;
                    }

                    // Rows are redrawn so the reset progress shows at once.
                    if (updated)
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

            // Deletes the cached file for the row, directly or through a DELETE intent to the
            // cache service.
            case 19:
                // delete

                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteFile(selectedItem.uri);
                        else
                        {
                            Intent intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", selectedItem.uri);

                            startService(intent);
                        }

                        return true;
                    }
                }
                break;

            // Unknown groups belong to the base class and return its result.
            default:
                return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Taken before any receiver can be registered in onStart, which always runs after
        // onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio111243_activity_title);

        // music controls

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        // The control strip lives in a ViewStub so the radio_controls layout is inflated into the
        // common audio_main layout.
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of being
            // renamed to the stub's inflated id.
            viewStub.setInflatedId(View.NO_ID);

            View childView = viewStub.inflate();

            if (childView == null)
                viewStub.setVisibility(View.GONE);
        }

        // Buttons can only be found after the stub is inflated, so these lookups must come after
        // the block above.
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


        // recycler view

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row content changes do not resize the list itself, so the RecyclerView can skip a full
        // layout pass when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved before the playlist code, since share text built later needs the station id.
        if (colorId == -1)
            colorId = StationUtils.getStationId(this);

        // playlist initialization

        if (savedInstanceState != null)
        {
            // The keys read here must stay identical to those written in onSaveInstanceState,
            // including the exact spelling of "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A track whose info was being fetched survives recreation; dialog 3 is shown again by
            // the activity's managed dialogs and onPrepareDialog restarts the fetch.
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text immediately so it does not flash empty while the service
            // reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            // The refresh progress request and refresh item visibility survive recreation so
            // onCreateOptionsMenu can rebuild them.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();

        if (intent != null)
        {
            // Read only on a fresh creation, so a rotation never replays the requested track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a launch from a notification or any recreation leaves autoPlayOnStart false, so
        // nothing starts on its own.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is idle this screen starts its own load; when it is already loading or
        // expanding, the broadcast from that run will deliver the playlist instead.
        if (!Radio111243_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable means the resource arrays describe a list that the manager has to expand
            // into a full playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio111243_track_types, R.array.Radio111243_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;

                // Passes 0 instead of 86400000 ms (24 hours) as the allowed age when track info is
                // open or pending.
                long maxPlaylistAge = (showingTrackInfo || gettingTrackItem != null) ? 0 : 86400000L;

                loadPlaylist(maxPlaylistAge);
            }
            else
            {
                // Non-expandable lists are built synchronously from the four resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio111243/radio_playlist_482859_504518_111243";

                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio111243_track_files, R.array.Radio111243_track_titles, R.array.Radio111243_track_descriptions, R.array.Radio111243_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from the stored preference, while repeat always starts OFF.
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();

                // Creates the adapter and may trigger auto-play if the service is already bound.
                refreshPlaylistView();
            }
        }
        else
        {
            // loading or expanding

            if (savedInstanceState == null)
            {
                // Only a fresh creation recomputes these; after recreation the restored values
                // stay.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio111243_track_types, R.array.Radio111243_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Shows refresh progress now, or marks it pending until the options menu exists.
            if (Radio111243_PlaylistManager.isExpanding(this))
                updateRefreshMenu();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ad initialization
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyToolbarColor to use the theme's primary color until a toolbar swatch
        // arrives.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while fetching it; both are
     * managed dialogs, so onPrepareDialog runs each time one is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case 2:

            // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach it
            // later.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Dismissing by OK or by cancel both clear the flag, so a recreated
                            // activity will not reopen the dialog.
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
                    })
                    .create();

        case 3:

            // Indeterminate because the fetch reports no progress, only a finished result.
            ProgressDialog trackInfoDialog = new ProgressDialog(this);
            trackInfoDialog.setMessage(getString(R.string.getting_track_info));
            trackInfoDialog.setIndeterminate(true);
            trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling stops the running fetch and drops the pending item so a late
                    // result is not wanted.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackItem = null;

                        // Removing rather than dismissing forces a new dialog next time, so
                        // onPrepareDialog starts a new fetch.
                        removeDialog(3);
                    }
                }
            });

            return trackInfoDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * The share and refresh items are adjusted after inflation, because the menu resource always
     * contains both.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled the share item always sits in the toolbar with its icon;
        // otherwise it is removed.
        if (shareOptionVisible)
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

        // The refresh item is captured only while it is needed, and a progress request that
        // arrived earlier is applied now.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending)
                updateRefreshMenu();
        }
        else
        {
            // Clearing the field keeps updateRefreshMenu from expanding a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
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
        // Cancelling here keeps a finished fetch from posting a dialog onto a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Dropping the service reference means later calls treat the service as unbound.
        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId())
        {
        // Saves scroll and playback state first, then asks the manager to rebuild the playlist
        // from resources.
        case R.id.refresh:
            savePlaybackState();
            reloadPlaylist();

            getEventKey();
            getActivityTitleForAnalytics();
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
            break;

        // Always answers with the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        // Prefers what the service is playing, then the playlist cursor, then the station name, so
        // the shared text is never empty.
        case R.id.share:
            {
                String text = "";

                // hasCurrentTrack is checked first, so a service with no track falls through to
                // the playlist description.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    // The placeholder no_track text is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);

                    AudioItem currentItem = audioService.getCurrentItem();

                    // Example: now-playing "Song A" with a shareable uri U gives the listening_to
                    // string for "Song A", a space, then U.
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (text.length() > 0)
                            text += " ";

                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = describeTrack(playlist.getCurrentItem());

                // Reached when neither source produced text, for example with no service and no
                // current row.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, StationUtils.getStationName(this, colorId));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(sendIntent);
            }
            break;

        // Repeat items apply only with a playlist; without one the item goes to the base class.
        case R.id.repeat_mode_off:
            if (playlist != null)
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                result = super.onOptionsItemSelected(item);
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                result = super.onOptionsItemSelected(item);
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                result = super.onOptionsItemSelected(item);
            break;

        // Shuffle items are applied with or without a playlist, and the base class is still given
        // the item and its return value is used.
        case R.id.shuffle_mode_off:
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

            result = super.onOptionsItemSelected(item);
            break;

        case R.id.shuffle_mode_on:
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

            result = super.onOptionsItemSelected(item);
            break;

        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving here covers every exit from the screen, including rotation and leaving the app.
        savePlaybackState();
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case 2:

            // Fills the dialog only when it is meant to be visible; each section is hidden when
            // its text is null or empty.
            if (showingTrackInfo && trackInfoView != null)
            {
                // title

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                // An empty title shows the track_has_no_title string instead of a blank line.
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                // Each section has a heading, a divider line and a text view; all three are shown
                // or hidden together, which is how the empty artist, album and year set by
                // showTrackInfo disappear.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // artist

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

                // album

                headingView = trackInfoView.findViewById(R.id.album_heading);
                // Album section, same show-or-hide rule as the artist section.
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

                // year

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

                // shoutcast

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


                // description

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                // Description section; it also restores the scroll position, since the description
                // is the long part of the dialog.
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

                        // The scroll is posted rather than applied now, because before layout the
                        // ScrollView has no content height and scrollTo would be clamped to 0.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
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
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }

            break;

        case 3:
            // A missing item, as after a restore without one, leads to the failure message being
            // posted instead of a fetch.
            if (gettingTrackItem != null)
            {
                AudioItem item = gettingTrackItem;

                // Live streams get station statistics; files get tag metadata from the asset or
                // stream.
                if (item.type.isLiveStream())
                {
                    // Fetches only when the stream uri differs from lastBadHtml; otherwise the
                    // dialog is shown at once with empty statistics.
                    if (hasNewBadHtml(item.uri))
                    {
                        gettingTrackItem = item;

                        TrackResultListener listener = new TrackResultListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);

                        trackInfoTask = task;
                        // The task reports through TrackResultListener, which hands the item and
                        // statistics back to this activity.
                        task.execute(item.uri);
                    }
                    else
                        showTrackInfo(item, ListenerStats.empty());
                }
                else
                {
                    gettingTrackItem = item;

                    // One listener serves both asset and stream tasks, so both report the same
                    // way.
                    TrackInfoLoadedListener listener = new TrackInfoLoadedListener(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try
                        {
                            String assetUri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // Example: folder "music" and uri "a.mp3" open the asset
                            // "music/a.mp3"; a null or empty folder uses the uri as is.
                            if (folder != null && !"".equals(folder))
                                assetUri = folder + '/' + assetUri;

                            AssetFileDescriptor afd = getAssets().openFd(assetUri);

                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened the fetch is abandoned and the dialog
                            // shows the item's own fields instead.
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackItem = null;

                            // Posted so the fallback dialog is shown after this preparation
                            // finishes rather than inside it.
                            if (handler != null)
                                handler.post(new ShowTrackInfoTask(this, item));
                        }
                    }
                    else
                    {
                        // Anything that is not an asset is read from its uri.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;

                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // Posted so the failure is shown after the dialog preparation returns.
                if (handler != null)
                    handler.post(new TrackInfoFailedTask(this));
            }

            break;

        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the sound groups passed into requestPermissions by
        // saveWithPermissionCheck, so each maps back to its sound type.
        switch (requestCode)
        {
        case 1:
            // Example: group 2 granted sets the pending row as notification sound; an empty grant
            // array, as when the request was interrupted, sets nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Cleared for every request code, so a denied or unrelated result never leaves a stale
        // pending save.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-built playlists need checking when returning to the screen.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            // EXPANDED triggers a fresh expand and SAVED a load accepting a copy up to 86400000 ms
            // (24 hours) old; any other status leaves the current playlist alone.
            PlaylistStatus status = Radio111243_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                reloadPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only written when a fetch is pending, so onCreate reads null otherwise.
        if (gettingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);

        // Storing the last bad uri keeps a recreated activity from fetching the same stream again.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it is shown; otherwise no
        // position is written and onCreate falls back to 0.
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

        // The refresh progress request, refresh item visibility and playlist kind all survive
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The title text is kept so onCreate can show it before the service reconnects.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start so a preference changed elsewhere applies when returning.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a connection still in flight is not requested a second time.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type extra travel with the bind intent.
            Intent intent = new Intent("com.fenvanix.wisconsinusa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // register for broadcast messages

        if (audioServiceReceiver == null)
        {
            IntentFilter filter;

            // The actions the audio service broadcasts; AudioServiceReceiver branches on the same
            // strings.
            filter = new IntentFilter("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.wisconsinusa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter;

            // Result and error of SetRingtoneService after setAsSound starts it.
            filter = new IntentFilter("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            // Every PlaylistManager outcome this screen reacts to, from loading through expanding
            // and saving to errors.
            IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.Radio111243.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111243.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111243.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111243.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Binding is asynchronous, so on the first start this does nothing; after a restart it
        // uses the old service reference kept since the previous stop.
        syncPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding, since that run will
        // produce the saved file itself.
        if (playlistExpandable && !Radio111243_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds after a completed or still pending connection. Both flags are reset so the next
        // onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregistering here pairs with the registration in onStart, so broadcasts stop while the
        // screen is not visible.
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

        // throw away UI fields

        trackTitleView = null;
        // Views are dropped so the next start looks them up again.
        seekBar = null;

        // throw away action bar item

        hideRefreshProgress();

        // Stops the blink and leaves the time visible, since stopping mid-blink could leave it
        // invisible.
        if (titleBlinkRunnable != null && currentTimeView != null)
        {
            titleBlinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int adjustedColor)
    {
        // -1 means the swatch has no color, so only the text colors are updated.
        if (color != -1)
        {
            toolbarColor = color;

            // The control strip takes the toolbar color so both read as one bar.
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlLayout != null)
                controlLayout.setBackgroundColor(toolbarColor);
        }

        // Called in both cases so text and icons always follow the latest adjusted color.
        applyToolbarColor(adjustedColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Every view looked up in onCreate comes from this layout.
        setContentView(R.layout.audio_main);
    }



    // private

    private void applyRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // update player
        if (audioService != null)
            audioService.setRepeatMode(mode);

        // update playlist
        if (playlist != null)
            playlist.repeatMode = mode;

        // persist
        SharedPreferences prefs = getPrefs();

        // Repeat is pushed to the service and the playlist, then stored under REPEAT_MODE in the
        // getPrefs file; commit writes synchronously before the toast.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu items pass null, so they change the mode silently; the on-screen toggles pass a
        // message.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shuffle is set on this playlist and, separately, on the service's playlist object, since the
     * two can be different objects.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // update playlist
        if (playlist != null)
            playlist.shuffleMode = mode;

        // update player
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null)
            svcPlaylist.shuffleMode = mode;

        // persist
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // getPlaylistMode reads this value back, so playlists built or loaded later start
                // in the chosen shuffle mode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void applyToolbarColor(int adjustedColor)
    {
        // -1 means no swatch color: the toolbar theme's primary color is used, and if the theme
        // attribute is missing the current text color is kept.
        if (adjustedColor == -1)
        {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (theme != 0)
            {
                Resources.Theme context = ThemeUtils.getThemeStyle(this, theme);
                adjustedColor = ThemeUtils.getPrimaryColor(context);
                toolbarTextColor = adjustedColor;
            }
        }
        else
            toolbarTextColor = adjustedColor;

        // The accent variant starts equal to the text color and is replaced when the toolbar theme
        // supplies one.
        toolbarColorAdjusted = toolbarTextColor;

        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (theme != 0)
        {
            Resources.Theme context = ThemeUtils.getThemeStyle(this, theme);
            toolbarColorAdjusted = ThemeUtils.getAccentColor(context, toolbarTextColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN so only their shapes take the text
        // color; the title and time text get it directly.
        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null)
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null)
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(toolbarTextColor);

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(toolbarTextColor);


        imageView = (ImageView) findViewById(R.id.stop);

        if (imageView != null)
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    private void hideRefreshProgress()
    {
        // Collapsing the action view removes the progress indicator from the refresh item.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        // Cleared even when the item does not exist, so a later menu build does not show stale
        // progress.
        progressPending = false;
    }

    // shows the refresh progress now, or remembers to do so once the menu item exists
    private void updateRefreshMenu()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE means no telephony; a missing TelephonyManager counts as having it.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        // Before Android M, WRITE_SETTINGS was granted at install, so only M and later ask the
        // system.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    private boolean isCachedFile(String filePath)
    {
        // False when the cache service is unbound or the name is empty; otherwise the service maps
        // the name to a path and the file's existence decides.
        return audioCacheService != null && filePath != null && filePath.length() > 0 && new File(audioCacheService.getPath(filePath)).exists();
    }

    private boolean isPlayingThisPlaylist()
    {
        // Checks only that the service holds a playlist matching this one, whether or not it is
        // actually playing.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean hasNewBadHtml(String uri)
    {
        // True when the uri differs from the last one that returned bad data; a null uri gives
        // false.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void loadPlaylist(long maxPlaylistAge)
    {
        // The manager loads the saved JSON playlist and answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111243.PlaylistManager.action.LOAD", null, this, Radio111243_PlaylistManager.class);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111243_playlist.json");
        // The manager receives the maximum age in milliseconds for the saved copy it may use.
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);

        startService(intent);
    }

    // carries the service's current track and state over to a freshly loaded playlist, then hands it to the service
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // With no service playlist there is no state to carry over, and the new playlist is
            // simply handed to the service below.
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null)
            {
                Playlist.ensureInitialized();

                // If the service already holds this activity's current playlist object, its index
                // is left as is and only the playback state is copied.
                if (!svcPlaylist.equals((Object) playlist))
                {
                    // A service playing an unrelated list keeps it; the method returns without
                    // replacing it.
                    if (!svcPlaylist.matches(newPlaylist))
                        return;

                    // Keeps the service's index when the item there is still the service's current
                    // item.
                    int index = svcPlaylist.getCurrentIndex();

                    // Otherwise the current item is looked up in the new list, by item first and
                    // by uri second. Example: the playing item moved from row 4 to row 2 after
                    // expanding, so indexOf finds 2.
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index not found in the new list leaves the new playlist's cursor where it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The service's playing, paused or stopped state is copied so the new list reports
                // it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The merged list becomes the service's playlist, so later broadcasts refer to the
            // same object this screen shows.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void playTrack(final int index)
    {
        // Uses a local copy of the field so the cursor update and the service handover use the
        // same playlist.
        Playlist playlist = this.playlist;

        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item comes from the adapter, which shows the same playlist, and is only used to
        // check that the row exists.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        // Without a bound service only the cursor moves; nothing is played.
        if (selectedItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Auto-play is switched off because the play action below names the exact track to
            // start.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the view makes syncPlaybackUi rewrite the title for the new track.
            trackTitleView = null;

            // If the service is not yet bound, binding with the same intent lets
            // onServiceConnected sync the UI later; otherwise the UI syncs now.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                syncPlaybackUi();
        }
    }

    private void reloadPlaylist()
    {
        // The application context keeps the intent independent of this activity instance.
        Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111243.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio111243_PlaylistManager.class);

        // A base playlist with the path, modes and owner is placed in the manager's static slot
        // for the expand to fill.
        Playlist.PlaylistExpander mgrPlaylist = new Playlist.PlaylistExpander(this);
        mgrPlaylist.path = "Radio111243/radio_playlist_482859_504518_111243";
        mgrPlaylist.source = Playlist.PlaylistSource.AUTOMATIC;
        mgrPlaylist.shuffleMode = getPlaylistMode();
        mgrPlaylist.repeatMode = Playlist.RepeatMode.OFF;
        mgrPlaylist.ownerClassName = getClass().getName();

        Radio111243_PlaylistManager.setLoadedPlaylist(mgrPlaylist.build());

        // The manager expands from the same four resource arrays used for the in-place build in
        // onCreate.
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111243_track_files);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111243_track_titles);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111243_track_descriptions);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111243_track_types);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111243_playlist.json");
        // The manager saves the expanded result itself, so no extra SAVE follows.
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        updateRefreshMenu();
    }

    private void refreshPlaylistView()
    {
        // Guards calls that can arrive before the list view exists.
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        // The first call creates the adapter; later calls only swap in the new playlist so the
        // list keeps its adapter.
        if (adapter == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio111243));
        else
        {
            adapter = recyclerView.getAdapter();

            if (adapter != null)
                ((AudioListAdapter)adapter).setPlaylist(playlist);
        }

        // Scroll position comes from this activity's own preferences, a different store from the
        // getPrefs file used for modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            // Example: a saved index of 7 scrolls row 7 into view; with nothing saved the list
            // starts at row 0.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Auto-play needs both a playlist and a bound service; otherwise the flags stay for
        // onServiceConnected to handle.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean playlistMatch = playlist.matches(audioService.getPlaylist());

                // && binds tighter than ||, so this plays when the service is stopped, or paused
                // on a different playlist; paused on this playlist does not auto-play.
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatch)
                    playTrack(autoPlayTrackIndex);

                // Cleared whether or not playback started, so the request is honoured at most
                // once.
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart)
            {
                boolean playlistMatch = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !playlistMatch)
                    playTrack(0);

                autoPlayOnStart = false;
            }
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex)
    {
        // Stored first so onActivityResult can resume the same save after the settings screen
        // returns.
        pendingPermissionType = requestCode;
        pendingTrackIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);

        // One listener serves both buttons; which tells them apart.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // Points the system screen at this app's own package.
                    intent.setData(Uri.parse("package:com.fenvanix.wisconsinusa"));

                    // 50 is the request code onActivityResult checks for.
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // Declining clears the pending save so nothing resumes later.
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };

        // Dismissing the dialog without a button clears the pending save the same way.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    private void saveWithPermissionCheck(final int requestCode, final int itemIndex)
    {
        // Stored first so either permission path can resume with the same group and row.
        pendingPermissionType = requestCode;
        pendingTrackIndex = itemIndex;

        // Writing a sound needs external storage write access besides WRITE_SETTINGS.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier denial an explanation dialog comes first; otherwise the system
            // request is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the pending group as the request code, read when OK is pressed;
                            // onRequestPermissionsResult maps it back to a sound type.
                            ActivityCompat.requestPermissions(Radio111243.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                            // callback is onRequestPermissionsResult
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, clickListener, cancelListener);
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                // callback is onRequestPermissionsResult
        }
        else
        {
            // permission is already granted

            switch (requestCode)
            {
            // With storage access already granted, the group maps straight to a RingtoneManager
            // type.
            case 1:
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            // Cleared once the save has been started.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void savePlaybackState()
    {
        // Nothing is saved before onCreate has created the layout manager.
        if (layoutManager == null)
            return;

        // The first fully visible row is the one refreshPlaylistView scrolls back to.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();

        // -1 means no row is fully visible, as with an empty list, and is stored as 0.
        if (index == -1)
            index = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // save scroll state

                editor.putInt("listIndex", index);

                // save playlist state

                if (playlist != null)
                {
                    // Playback state and cursor of the playlist are saved beside the scroll
                    // position.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are stored before the activity may be
                // stopped.
                editor.commit();
            }
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111243.PlaylistManager.action.SAVE", null, this, Radio111243_PlaylistManager.class);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111243_playlist.json");

        // The playlist goes through the manager's static slot, set before the SAVE request is sent
        // so the service finds it when it runs.
        Radio111243_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share clickListener; the cancel listener covers back-press and outside
        // taps.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Created once with empty text and reused for every message.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    void showTrackInfo(final AudioItem item, final ListenerStats stats)
    {
        // Cleared at once so cancel handling and a later fetch do not see the finished task.
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null)
        {
            // The dialog work is posted to the handler's thread, the thread that created the
            // activity, because results may arrive from a fetch task.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);

                    // Lines use the platform line separator.
                    String newline = System.getProperty("line.separator");

                    // Real statistics add the live song and listener figures; empty statistics
                    // show just the item's title.
                    if (stats != null && stats != ListenerStats.empty())
                    {
                        // Example: title "Station" and song "Song A" give "Station", two line
                        // breaks, then "Song A"; an empty song title leaves just "Station".
                        trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + newline + newline + stats.getSongTitle() : item.title;

                        // A non-zero streamStatus shows the online text, 0 the offline text.
                        String statusText = getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        // Five lines: status, current and unique listeners, peak, maximum and
                        // bitrate.
                        trackInfoShoutcast =
                                statusText + newline +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Empty strings make onPrepareDialog hide the artist, album and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new track always opens at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog so onPrepareDialog fills the
                    // fields.
                    showDialog(2);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    private String describeTrack(AudioItem selectedItem)
    {
        // Starts empty, so an item with neither title nor uri yields "".
        String valueText = "";

        if (selectedItem != null)
        {
            String title = selectedItem.title;

            // With a title, the details follow in brackets and a shareable uri is appended.
            if (title != null && title.length() > 0)
            {
                String artist = selectedItem.artist, album = selectedItem.album, year = selectedItem.year;
                boolean hasArtist = artist != null && artist.length() > 0, hasAlbum = album != null && album.length() > 0, hasYear = year != null && year.length() > 0;

                valueText = title;

                // Example: title "T", artist "A" and year "Y" with no album give "T (A, Y)"; album
                // and year alone give "T (B, Y)"; no details give just "T".
                if (hasArtist || hasAlbum || hasYear)
                {
                    valueText += " (";

                    if (hasArtist)
                    {
                        valueText += artist;

                        if (hasAlbum)
                            valueText += ", " + album;

                        if (hasYear)
                            valueText += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        valueText += album;

                        if (hasYear)
                            valueText += ", " + year;
                    }
                    else if (hasYear)
                        valueText += year;

                    valueText += ")";
                }

                // Only shareable uris are appended, separated by a space.
                if (selectedItem.hasShareableUri())
                {
                    if (valueText.length() > 0)
                        valueText += " ";

                    valueText += selectedItem.uri;
                }
            }
            else
            {
                // Without a title the uri is used alone, with no shareable check.
                String uri = selectedItem.uri;

                if (uri != null && uri.length() > 0)
                    valueText = selectedItem.uri;
            }
        }

        // Any text is wrapped in the listening_to string; an empty description stays "" so callers
        // can fall back to the station name.
        return valueText.length() > 0 ? getString(R.string.listening_to, valueText) : "";
    }

    private void setAsSound(int itemIndex, int soundType)
    {
        // Writing a sound needs mounted external storage; otherwise the toast names the sound type
        // that failed.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An out-of-range index gives null and the could-not-get-item toast.
                AudioItem selectedItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

                if (selectedItem != null)
                {
                    // Live streams cannot become sounds, and ringtones also need telephony; the
                    // other two types do not.
                    if (selectedItem.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type, and reports back to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", soundType);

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
            // no external storage

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType)
    {
        int resId;

        switch (soundType)
        {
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
            // Only the three RingtoneManager types have names; callers here pass only those.
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTrackTitle(String newTitle)
    {
        // Stored even when no view exists, so onSaveInstanceState keeps the latest text.
        statusText = newTitle;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(newTitle);
    }

    private void syncPlaybackUi()
    {
        // Only a service holding this playlist updates this screen.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is rewritten only when the view was cleared, as after playTrack or
                // onStop.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                // -1 means no position is known and shows "0:00".
                int audioPosition = audioService.getCurrentPosition();

                if (audioPosition != -1)
                    setCurrentTimeText(TimeFormatter.format(audioPosition));
                else
                    setCurrentTimeText("0:00");

                // Starts the one-second progress loop; progressRunnable keeps rescheduling itself
                // while the service plays.
                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else
                setCurrentTimeText("0:00");

            // Buttons follow the service's playing flag.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only when playing and the service holds this playlist; otherwise
        // play shows.
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file, separate from the activity's getPreferences store.
        return getSharedPreferences("com.fenvanix.wisconsinusa.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        // The stored name wins; valueOf throws IllegalArgumentException for a name that is not a
        // ShuffleMode constant.
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;

        if (modeName != null)
            mode = Playlist.ShuffleMode.valueOf(modeName);

        // With nothing stored, the current playlist's mode, then the service's, then SEQUENTIAL.
        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private static String getEventKey()
    {
        // Always yields "radio_event".
        return EVENT_TYPE.toLowerCase() + "_event";
    }



    // service event handling

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // cache events need no handling here
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Read before the guard below.
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored so they cannot change this screen.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action))
            {
                String playerStateName = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
                int playerType = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);
                // The state arrives as the name of a PlaybackState constant.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);

                switch (playerState)
                {
                // Stopped resets the bar, time and buttons, stops the blink, and blanks the title
                // unless it already shows no_track.
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);

                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);

                    if (titleBlinkRunnable != null && currentTimeView != null)
                    {
                        titleBlinkRunnable.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // Example: the title "Song A" is cleared to ""; the no_track placeholder is
                    // left.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");

                    break;

                // Preparing shows the service's text and switches to pause before sound starts.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());

                    // true shows pause, so the user can cancel while buffering.
                    updatePlayPauseButtons(true);

                    if (titleBlinkRunnable != null && currentTimeView != null)
                    {
                        titleBlinkRunnable.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setCurrentTimeText("0:00");
                    break;

                // Playing syncs the UI, which starts the progress loop.
                case Playing:
                    syncPlaybackUi();

                    updatePlayPauseButtons(true);

                    if (titleBlinkRunnable != null && currentTimeView != null)
                    {
                        titleBlinkRunnable.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Paused shows play and blinks the time text.
                case Paused:
                    updatePlayPauseButtons(false);

                    if (titleBlinkRunnable != null)
                        titleBlinkRunnable.start();

                    break;

                default:
                    break;
                }

                // Rows are redrawn after every state change so the playing row shows its state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek position is used both as bar progress and as the formatted time; the
                // bar is only updated once it was found.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track.
                if (trackTitle == null || trackTitle.length() == 0)
                    trackTitle = getString(R.string.no_track);
                else
                {
                    // Example: while stopped, a non-empty text clears the title unless it already
                    // shows no_track.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);
            }
            else if ("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(action))
                ;
            else if ("com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Registered in onStart for the ringtone result and error actions; both branches take no
     * action.
     */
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
     * Applies PlaylistManager results: loaded and expanded playlists replace the current one, a
     * failed load falls back to expanding, and expand errors end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Loaded from the saved file: replace the playlist and save it back.
            if ("com.fenvanix.wisconsinusa.Radio111243.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // replace the current playlist with the loaded one

                boolean playlistMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Loaded playlists start with repeat OFF and the stored shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The playlist comes from the manager's static slot; a null slot leaves everything
                // unchanged.
                Playlist mgrPlaylist = Radio111243_PlaylistManager.getLoadedPlaylist();

                if (mgrPlaylist != null)
                {
                    playlist = mgrPlaylist;

                    // Modes are set before the merge so the service receives them with the
                    // playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and state over before the list is shown.
                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Saves the list back, refreshing the saved file.
                    savePlaylist();

                    // playlistMatch was computed before the replacement, against the old list, so
                    // the service takes the new list only when it held the old one or none.
                    if (playlistMatch)
                    {
                        // replace the playing playlist

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Syncs after the service holds the new list.
                    syncPlaybackUi();

                    // Restarts the blink when the service is paused on this list.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (titleBlinkRunnable != null)
                                titleBlinkRunnable.start();
                        }
                    }
                }
            }
            else if ("com.fenvanix.wisconsinusa.Radio111243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                reloadPlaylist();
            else if ("com.fenvanix.wisconsinusa.Radio111243.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // replace the current playlist with the expanded one

                boolean playlistMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Same replacement as PLAYLIST_LOADED, without a save, because the expand request
                // asked the manager to save.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist mgrPlaylist = Radio111243_PlaylistManager.getLoadedPlaylist();

                if (mgrPlaylist != null)
                {
                    playlist = mgrPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merge before showing, as in the loaded branch.
                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playlistMatch)
                    {
                        // replace the playing playlist

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hides refresh progress even when the slot was empty.
                hideRefreshProgress();
            }
            else if ("com.fenvanix.wisconsinusa.Radio111243.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                ;
            else if ("com.fenvanix.wisconsinusa.Radio111243.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The error names a PlaylistStatus constant; a null name is ignored.
                String statusName = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    // Only an expand error needs UI work, ending the refresh progress; save and
                    // load errors take no action.
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;

                    case ERROR_SAVING:
                        break;

                    case ERROR_LOADING:
                        break;
                    }
                }
            }
        }
    }




    // caching support

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be set before execute, because doInBackground reads the playlist and services
         * through it.
         */
        Radio111243 owner;

        /**
         * Walks the playlist off the main thread and reconciles cache records with files and the
         * service; true means some record changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean updated = false;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (owner.playlist != null && owner.audioCacheService != null)
            {
                // When storage is unavailable every file check counts as missing.
                boolean cacheEnabled = CacheConditions.isStorageAvailable();
                boolean autoDownload = CacheConditions.canDownload();

                CacheItem.CacheState cacheState;

                if (owner.audioService != null)
                {
                    // The service's item is compared only when it holds this playlist; otherwise
                    // AudioItem.empty stands in.
                    boolean playlistMatch = owner.playlist.matches(owner.audioService.getPlaylist());

                    AudioItem svcItem = playlistMatch ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = owner.playlist.size();

                    // isCancelled is checked each step so cancelling in onStop stops the walk
                    // early.
                    for (int index = 0; index < itemCount && !isCancelled(); ++index)
                    {
                        AudioItem item = owner.playlist.getItem(index);

                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(svcItem);

                        // Items without a cache record skip the file check.
                        if (owner.audioCacheService.contains(uri))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                            // A record marked cached whose file is missing is marked not
                            // downloaded.
                            if (cacheItem.cached)
                            {
                                boolean hasFile = cacheEnabled && isCachedFile(cacheItem.fileName);

                                if (!hasFile)
                                {
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED record not yet marked cached gets the flag if the
                                // file exists, or resets to NONE.
                                boolean hasFile = cacheEnabled && isCachedFile(cacheItem.fileName);

                                if (hasFile)
                                    owner.audioCacheService.setDownloaded(uri, true);
                                else
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);

                                updated = true;
                            }

                            cacheState = cacheItem.state;

                            // Queued items download only when allowed, and only if downloadable
                            // and not live.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    owner.audioCacheService.download(item.uri);
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                            {
                                // PLAYING or STREAMING on any item other than the service's
                                // current one becomes STOPPED.
                                if (!playlistMatch || !isCurrentItem)
                                {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The current item's record follows the service: streaming or playing,
                        // paused, or unchanged when stopped.
                        if (playlistMatch)
                        {
                            if (isCurrentItem)
                            {
                                CacheItem.CacheState playState;

                                // continue skips the update when the service neither plays nor
                                // pauses.
                                if (owner.audioService.isPlaying())
                                    playState = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                else if (owner.audioService.isPaused())
                                    playState = CacheItem.CacheState.PAUSED;
                                else
                                    continue;

                                owner.audioCacheService.setState(uri, playState);

                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only file records are checked, with the same two rules.
                    int itemCount = owner.playlist.size();

                    for (int index = 0; index < itemCount && !isCancelled(); ++index)
                    {
                        AudioItem item = owner.playlist.getItem(index);

                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (owner.audioCacheService.contains(uri))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                            if (cacheItem.cached)
                            {
                                boolean hasFile = cacheEnabled && isCachedFile(cacheItem.fileName);

                                if (!hasFile)
                                {
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    updated = true;
                                }

                                continue;
                            }

                            // Only DOWNLOADED records need the file check here.
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;

                            boolean hasFile = cacheEnabled && isCachedFile(cacheItem.fileName);

                            if (hasFile)
                                owner.audioCacheService.setDownloaded(uri, true);
                            else
                                owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);

                            updated = true;
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(Boolean updated)
        {
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && updated && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }






    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Takes the service from the binder's reference, syncs the UI, then reconciles playlists
        // and handles auto-play.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder baseBinder)
        {
            // The binder holds the service through serviceRef.
            audioService = (AudioService) ((ServiceBinder) baseBinder).serviceRef.get();

            // Set before the sync so later binding checks see the connection.
            serviceBound = true;

            syncPlaybackUi();

            // A service already paused on this list starts the blink.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (titleBlinkRunnable != null)
                    titleBlinkRunnable.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();

                // An empty service takes this playlist with auto-play off.
                if (svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(svcPlaylist))
                {
                    // A matching service playlist replaces this one so both share one object and
                    // cursor.
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // The adapter shows the shared object.
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(svcPlaylist);
                }

                // Like refreshPlaylistView, this path plays only when the service is stopped or
                // paused on another playlist. Clearing both flags afterwards keeps a later rebind
                // in onStart from starting playback again.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));

                if (autoPlayTrackIndex >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrackIndex);

                    // only play the requested track one time
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (canAutoPlay)
                        playTrack(0);

                    // only play the first time we're starting the activity
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag clears; serviceBindRequested stays true, so onStart does not
            // rebind and onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder baseBinder)
        {
            // Takes the cache service from the binder and marks it bound.
            audioCacheService = (AudioCacheService) ((ServiceBinder) baseBinder).serviceRef.get();

            cacheServiceBound = true;

            // Merges the shared audio_cache.dat records, then selects this screen's own cache
            // file.
            audioCacheService.mergeCacheFile("audio_cache.dat");
            audioCacheService.selectCache("Radio111243_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clears the bound flag and the list helper.
            cacheServiceBound = false;

            listHelper = null;
        }
    };

    /**
     * Set and cleared by cacheConnection.
     */
    private boolean cacheServiceBound;

    /**
     * Runs this runnable to blink the time text while paused; start is called on Paused, stop on
     * other states.
     */
    private BlinkTimer titleBlinkRunnable = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // Does nothing before the time view is found.
                    if (currentTimeView != null) {
                        TextView txTareas = currentTimeView;
                        // Alternates visibility on each run: false hides the text, true shows it.
                        if (titleBlinkOn) {
                            txTareas.setVisibility(View.VISIBLE);
                        } else {
                            txTareas.setVisibility(View.INVISIBLE);
                        }
                        // titleBlinkOn is not reset when blinking stops, so a new blink may start
                        // in either phase.
                        titleBlinkOn = (titleBlinkOn == false);
                    }
                }
            });

    /**
     * Updates the seek bar and time once a second and reschedules itself only while the service is
     * playing.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Without a service the loop stops.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // -1 means no position, shown as "0:00".
                    int currentTime = audioService.getCurrentPosition();

                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    }
                    else
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    // Reschedules on the seek bar while playing; otherwise the loop ends.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    // Without a seek bar only the time text updates.
                    int currentTime = audioService.getCurrentPosition();

                    if (currentTime != -1)
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    else
                        setCurrentTimeText("0:00");

                    // Reschedules on the time view instead.
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
}
