/*
 * Runs a radio playlist screen. It builds the playlist from track resources or gets it from the
 * playlist manager service, shows it in a RecyclerView, and drives playback through a bound
 * AudioService by sending it play, pause, stop, next and previous intents. Local broadcasts from
 * the player and the playlist manager come back through inner receivers, which update the title,
 * time, seek bar and play/pause buttons, but only while the service holds a playlist matching this
 * screen's. The playlist field is shared by every path and is handed to the service whenever the
 * two match or a track is started. onStart binds the player and registers the receivers; onStop
 * saves an expandable playlist, unbinds and unregisters them.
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

public class Radio111282 extends AndromoActivity
    implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    private static boolean sEnabled = true;

    /**
     * One checker shared by every instance of this screen; isParentReachable asks it, with the
     * "material" key, whether a parent activity can be reached.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key renamed on one
     * side must be renamed on the other, or the value silently comes back as null, false or 0.
     */
    private static final String KEY_SHOWING_TRACKINFO = "ShowingTrackInfo";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Ids of the two managed dialogs. Showing DIALOG_LOADING_METADATA makes onPrepareDialog start
     * a metadata fetch, and the fetch result removes that dialog and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_METADATA = 3;

    /**
     * Background pass that reconciles each playlist entry's cache record with the files on disk
     * and with the service's current track, returning whether any record changed so the list is
     * redrawn once at the end. The activity field has to be set before execute, because
     * doInBackground dereferences it without a null check.
     */
    final class CacheSyncTask
        extends AsyncTask<Void,Void,Boolean>
    {
        Radio111282 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            // Set by any record change; it decides in onPostExecute whether the adapter is told to
            // redraw.
            boolean changed = false;
            if (activity.playlist != null &&
                activity.audioCacheService != null)
            {
                // Both conditions are read once per run, so every entry in the loop is judged
                // against the same snapshot. When wifiActive is false, mediaFileExists is false
                // for every entry, so every cached entry is un-marked in this pass.
                boolean wifiActive = CacheConditions.isStorageAvailable();
                boolean downloadAllowed = CacheConditions.canDownload();
                // With a connected player the loop also tracks which entry is current and writes
                // its live state; without one, the else branch only reconciles records with files.
                if (activity.audioService != null)
                {
                    // Get current track info so we can check for cached media
                    boolean currentList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds a different list, AudioItem.empty() is used as the
                    // current item, and because currentList is false the state-writing block for
                    // the current track is skipped for every entry.
                    AudioItem currentItem = currentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // isCancelled is checked once per entry, so the cancel(true) sent from onStop
                    // ends the loop early instead of finishing the whole list.
                    for (int i = 0; i < n && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        // Update cache state
                        if (activity.audioCacheService.contains(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // Two-way reconciliation: an entry marked cached whose file is gone is
                            // un-marked; an entry in DOWNLOADED state but not marked cached is
                            // marked when its file exists, or reset to NONE when it doesn't. Both
                            // branches count as a change.
                            if (cacheItem.cached)
                            {
                                boolean mediaFileExists = wifiActive && activity.fileExists(cacheItem.fileName);
                                if (!mediaFileExists)
                                {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean mediaFileExists = wifiActive && activity.fileExists(cacheItem.fileName);
                                if (mediaFileExists)
                                    activity.audioCacheService.setDownloaded(url, true);
                                else
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            // Queued entries start downloading only when downloads are allowed and
                            // the item is downloadable and not a live stream.
                            CacheItem.CacheState state = cacheItem.state;
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() &&
                                    !item.type.isLiveStream())
                                    activity.audioCacheService.download(item.uri);
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // An entry left in PLAYING or STREAMING that is not the service's
                                // current track, or belongs to a list the service isn't holding,
                                // is moved to STOPPED so only one row keeps a live state.
                                if (!currentList ||
                                    !isCurrent)
                                {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track gets its live state: STREAMING or PLAYING while
                        // playing, PAUSED while paused. A stopped current track keeps whatever
                        // state the earlier steps left it in.
                        if (currentList &&
                            isCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Same file reconciliation as above, without any play-state updates, since no
                    // player is connected.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        if (activity.audioCacheService.contains(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached)
                            {
                                boolean mediaFileExists = wifiActive && activity.fileExists(cacheItem.fileName);
                                if (!mediaFileExists)
                                {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean mediaFileExists = wifiActive && activity.fileExists(cacheItem.fileName);
                                if (mediaFileExists)
                                    activity.audioCacheService.setDownloaded(url, true);
                                else
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // onPostExecute runs on the UI thread; the adapter is redrawn only when the task was
            // not cancelled and the background pass changed at least one record.
            if (!isCancelled() && result.booleanValue())
            {
                if (activity.playlistRecycler != null)
                {
                    RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask syncTask;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio111282_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Content view of the track-info dialog, replaced each time onCreateDialog inflates it;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's scroll view; reset to 0 for each new track and
     * restored after the dialog is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. Non-null while the loading dialog is up, saved under
     * KEY_GETTING_TRACK_INFO so recreation restarts the fetch, and cleared when the result is
     * shown or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * True while the track-info dialog is open; onPrepareDialog fills nothing while it is false,
     * and the dialog's OK and cancel handlers reset it.
     */
    boolean showingTrackInfo;
    /**
     * Running metadata task, kept so the loading dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last stream whose stats fetch failed; isDifferentFromLastBad uses it so that
     * stream is not queried again. volatile makes a write from one thread visible to reads from
     * another.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need expanding by the playlist manager; it enables the save in
     * onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. Whichever of
     * refreshPlaylistView or onServiceConnected first sees both a playlist and a service starts
     * track 0 (if allowed) and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Refresh item of the options menu, null until onCreateOptionsMenu finds it or when the item
     * is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-animation request made before the menu existed; onCreateOptionsMenu
     * starts the animation once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;

    /**
     * Set in onCreate before any receiver is registered, so the receivers and click handlers use
     * it without null checks.
     */
    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager layoutManager;

    /**
     * This screen's playlist. It can be replaced by the service's own instance when the two match
     * (onServiceConnected) or by a newly loaded or expanded one from the playlist manager.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle; saved across recreation and compared against no_track to
     * decide whether a stop blanks the title.
     */
    private String statusText;

    /**
     * Receivers are registered in onStart and unregistered in onStop; null means not currently
     * registered, which is what the null checks in both methods rely on.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Taken from the binder in onServiceConnected; null until then and again after onDestroy, so
     * every use checks it.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. The download, cancel and delete menu actions use it when present and
     * fall back to startService intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private TrackInfoLoader cacheStatus;

    /**
     * serviceBound follows the connection callbacks; serviceBindRequested guards against a second
     * bindService while one is pending. onStop unbinds when either is set and resets both, so the
     * next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;

    private PlayerType playbackMode = PlayerType.STREAM;

    // Autoplay
    private int autoPlayTrack = -1;

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    // Part of a one-size-fits-all approach that eliminates multiple toasts appearing at the same time.
    private Toast toast = null;

    // Colors
    private int toolbarTextColor = 0xDFFFFFFF; // set by toolbar swatch
    /**
     * Recomputed in applyToolbarColor from the toolbar theme's accent color, falling back to the
     * text color.
     */
    private int toolbarAccentColor = 0xDFFFFFFF;
    /**
     * Swatch color from onToolbarSwatchReady, painted on the music-controls bar.
     */
    private int toolbarColor;

    // Notifications, Ringtones, Alarm Sound
    private boolean ringtoneSupported = false;
    /**
     * With ringtoneSupported above, these flags gate both the context-menu entries and their
     * handlers; with the values set here, only the share entry of the four is offered.
     */
    private boolean notificationSupported = false;
    private boolean alarmSupported = false;
    private boolean shareSupported = true;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and the permType value, which
     * setAsRingtone uses as the playlist index, kept while a permission or settings prompt is
     * open. -1 means nothing pending; every exit path of the prompts resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;
    /**
     * Keeps the share item in the options menu and shows it as an action icon.
     */
    private boolean shareVisible = true;

    /**
     * Station id from StationUtils, looked up once in onCreate and used to name the station when a
     * share has no track text.
     */
    int brandIcon = -1;

    // Progress
    private SeekBar seekBar;
    /**
     * Views are looked up lazily on first use; onStop clears trackTitleView and seekBar so they
     * are found again after a restart.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Play and pause occupy the same slot: updatePlayPauseButtons always shows exactly one of them
     * when both are found.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Toggled on each blink tick; the time view is made visible when it was true and invisible
     * when it was false.
     */
    private boolean timeBlinkOn = false;

    /**
     * Created while the activity is constructed, so posted runnables run on the UI thread, where
     * dialogs and views may be touched.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Connection to the player. On connect it shares a playlist with the service, refreshes the
     * controls and serves any pending autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder exposes the service through serviceRef; get() can yield null, which the
            // checks below handle.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            isLiveStream();
            syncPlaybackUi();

            // A paused session on this playlist makes the time blink, as a Paused broadcast would.
            if (audioService != null && isPlaybackActive() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // If the service holds a non-empty list matching ours, the service's instance replaces
            // ours so both share one index and state, and the adapter is pointed at it. If the
            // service has no list or an empty one, ours is handed over. A non-empty list that
            // doesn't match leaves both sides alone.
            if (playlist != null &&
                audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheSupported());
                        isCacheSupported();

                        AudioListAdapter adapter = (AudioListAdapter) playlistRecycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheSupported());
                }
                isCacheSupported();

                // Autoplay never interrupts another session: it needs the service stopped, or
                // paused on a different list. Example: the service is playing another station's
                // list, so canAutoPlay is false and the request is dropped.
                boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit AutoPlayTrack from the launch intent wins over the default track 0.
                // Either request is consumed here even when canAutoPlay is false, so it is
                // attempted at most once.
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
        public final void onServiceDisconnected(ComponentName className)
        {
            // The service field is kept; only the bound flag changes, and onStop's unbind still
            // runs because of it or serviceBindRequested.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; each connect merges the shared audio_cache.dat into the
     * service and then selects this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.mergeCacheFile("audio_cache.dat");
            audioCacheService.selectCache("Radio111282_cache.dat");
            isCacheSupported();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // cacheStatus is cleared with the binding; audioCacheService itself keeps its last
            // value.
            cacheBound = false;
            cacheStatus = null;
            isCacheSupported();
        }
    };

    /**
     * Each tick flips the time view between visible and invisible; stopBlinking stops the timer
     * and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable()
        {
            @Override
            public final void run()
            {
                if (timeCurrentView != null)
                {
                    timeCurrentView.setVisibility(
                        timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    timeBlinkOn = !timeBlinkOn;
                }
            }
        });

    /**
     * Shows the position once and reposts itself after 1000 ms while the service reports playing,
     * so the loop ends by not reposting once playback stops. The seek bar is moved only when it
     * has already been looked up.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();

                    // -1 means the service has no position; the text falls back to 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setTimeText(formatTime(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    // The repost is tied to the seek bar's queue while it exists and to the time
                    // view's otherwise.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
                else
                {
                    // Without a seek bar only the time text is updated.
                    isLiveStream();
                    int pos = audioService.getCurrentPosition();

                    if (pos != -1)
                    {
                        setTimeText(formatTime(pos));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    // Fixed feature flags of this radio player.
    private static boolean isPodcast()
    {
        return false;
    }

    private static boolean isLiveStream()
    {
        return true;
    }

    private static boolean showsNowPlayingText()
    {
        return true;
    }

    /**
     * Cache support is off, so onServiceConnected passes false to setAutoPlay, as playTrack does
     * explicitly.
     */
    private static boolean isCacheSupported()
    {
        return false;
    }

    /**
     * Applied to each playlist that arrives from the playlist manager, overriding any mode the
     * file carried.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    /**
     * Example: title "Song", artist "Band" and year "1999" give "Song (Band, 1999)" inside the
     * listening_to string. With source text, the URL follows after a space. An empty title falls
     * back to the URL. Empty text (for example from a null item) is returned empty, not wrapped.
     */
    private String formatTrackText(AudioItem audioItem)
    {
        String text = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null &&
                title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                String titleLine = title;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The parenthesised part joins whichever of artist, album and year are present
                // with ", ". Example: no artist, album "Live", year "2001" gives "Song (Live,
                // 2001)"; only a year gives "Song (2001)".
                if (haveArtist || haveAlbum || haveYear)
                {
                    titleLine += " (";

                    if (haveArtist)
                    {
                        titleLine += artist;
                        if (haveAlbum)
                            titleLine += ", " + album;
                        if (haveYear)
                            titleLine += ", " + year;
                    }
                    else if (haveAlbum)
                    {
                        titleLine += album;
                        if (haveYear)
                            titleLine += ", " + year;
                    }
                    else if (haveYear)
                    {
                        titleLine += year;
                    }

                    titleLine += ")";
                }

                // titleLine always starts with the non-empty title, so the separating space is
                // always added before a shareable URI.
                if (audioItem.hasShareableUri())
                {
                    if (titleLine.length() > 0)
                        titleLine += " ";
                    titleLine += audioItem.uri;
                }

                text = titleLine;
            }
            else
            {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    text = audioItem.uri;
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Shows pause and hides play only when play is true and the service holds this screen's
     * playlist; in every other case play is shown. Example: the service is playing another
     * screen's list, so play stays visible even while audio runs.
     */
    private void updatePlayPauseButtons(boolean play)
    {
        boolean playVisible = play && isPlaybackActive();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playVisible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playVisible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the time view on first use; does nothing if the layout has none.
     */
    private void setTimeText(String time)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * The view is forced visible after stopping, since a tick may have left it hidden. Nothing
     * happens until the time view has been looked up.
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
     * Clears both the seek bar and the time text back to the start.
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
     * False without a cache service or with an empty name; otherwise checks the file at the path
     * the cache service builds for that name.
     */
    private boolean fileExists(String filename)
    {
        return audioCacheService != null &&
            filename != null &&
            filename.length() > 0 &&
            new File(audioCacheService.getPath(filename)).exists();
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheSupported();
        }
    }

    /**
     * Handles the player broadcasts registered in onStart. Every broadcast is ignored unless the
     * service holds this screen's playlist, so another list's events never touch these controls.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!Radio111282.this.isPlaybackActive())
                return;

            if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateStr))
                {
                    // Before audio starts: show the service's now-playing text, switch to the
                    // pause button and reset the time display to 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                            Radio111282.this.setTrackTitle(audioService.getNowPlayingText());
                        Radio111282.this.updatePlayPauseButtons(true);
                        Radio111282.this.stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                    // The title is blanked only when it shows something other than no_track, so a
                    // no_track message survives the stop.
                    case Stopped:
                    {
                        Radio111282.this.resetProgress();
                        Radio111282.this.updatePlayPauseButtons(false);
                        Radio111282.this.stopBlinking();

                        if (statusText != null &&
                            !statusText.equals(Radio111282.this.getString(R.string.no_track)))
                            Radio111282.this.setTrackTitle("");
                        break;
                    }
                    // syncPlaybackUi restarts the 1-second progress loop and sets the buttons from
                    // the service's own playing flag.
                    case Playing:
                    {
                        isPodcast();
                        isLiveStream();
                        Radio111282.this.syncPlaybackUi();
                        Radio111282.this.updatePlayPauseButtons(true);
                        Radio111282.this.stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        Radio111282.this.updatePlayPauseButtons(false);
                        Radio111282.this.startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the whole list; playlistRecycler is set in onCreate,
                // before the receiver is registered.
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            // SEEK_POSITION defaults to 0 when absent; the seek bar is moved only if it has
            // already been looked up, and the time text is updated either way.
            if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }
                isLiveStream();
                int position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(position));
                return;
            }

            // Empty text becomes no_track. Non-empty text is replaced by "" while the service is
            // stopped and the status shows something other than no_track. Example: stopped, status
            // "Song A", incoming "Song B" gives an empty title.
            if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                showsNowPlayingText();
                String text = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0)
                    text = Radio111282.this.getString(R.string.no_track);
                else if (audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(Radio111282.this.getString(R.string.no_track)))
                    text = "";

                Radio111282.this.setTrackTitle(text);
                return;
            }

            // Only ERROR reaches the body; an ERROR without a message leaves the title as it was.
            if (!"com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(action) &&
                "com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");
                if (message != null)
                    Radio111282.this.setTrackTitle(message);
            }
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.fenvanix.wisconsinusa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the current one and
     * is handed to the service, a failed load triggers an expansion from the track resources, and
     * an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // autostart is decided before playlist is replaced, against the old playlist: true
            // when the service has no list or holds one matching the current one.
            boolean autostart = false;
            if ("com.fenvanix.wisconsinusa.Radio111282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                if (audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)))
                    autostart = true;

                // Repeat mode is reset to the default and shuffle to the saved preference for
                // every loaded list.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio111282.this.getPlaylistMode();

                // The manager hands the result over through a static slot rather than the intent;
                // null leaves the screen unchanged.
                Playlist newPlaylist = Radio111282_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Radio111282.this.syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // After the view is refreshed, the loaded list is written back through the
                    // manager at once.
                    savePlaylist();

                    if (autostart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isPodcast();
                    isLiveStream();
                    Radio111282.this.syncPlaybackUi();

                    if (audioService != null && Radio111282.this.isPlaybackActive() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        Radio111282.this.startBlinking();

                    isCacheSupported();
                }
                return;
            }

            // Nothing could be loaded, so the playlist is rebuilt from the track resources.
            if ("com.fenvanix.wisconsinusa.Radio111282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                Radio111282.this.expandPlaylist();
                return;
            }

            // Same handover as PLAYLIST_LOADED but without a save here, since expandPlaylist
            // already asked the manager to save after expanding. The refresh animation stops even
            // when no playlist came back.
            if ("com.fenvanix.wisconsinusa.Radio111282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)))
                    autostart = true;

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio111282.this.getPlaylistMode();

                Playlist newPlaylist = Radio111282_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Radio111282.this.syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (autostart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheSupported();
                }

                Radio111282.this.stopRefreshAnimation();
                return;
            }

            // Only ERROR reaches the body, and only ERROR_EXPANDING has a visible effect; save and
            // load errors are ignored. valueOf throws on an unknown status name.
            if (!"com.fenvanix.wisconsinusa.Radio111282.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                "com.fenvanix.wisconsinusa.Radio111282.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");

                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio111282.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    // Copies the current index and state of the service playlist into the given playlist
    // and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new list nothing happens.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();

                // When the service holds the activity's own playlist object, no index is copied.
                // Otherwise the service list must match the new one; a mismatch returns before the
                // new list is handed over.
                if (!servicePlaylist.equals((Object) playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // The service list's index is trusted only if it points at the service's
                    // current item; otherwise that item is searched in the new list by identity,
                    // then by URI. Example: index 4 no longer holds the playing item, the search
                    // finds it at 2, and the new list gets index 2.
                    int ind = servicePlaylist.getCurrentIndex();
                    if (ind == -1 || !AudioItem.areSame(servicePlaylist.getItem(ind), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            ind = newPlaylist.indexOf(serviceItem);
                            if (ind == -1)
                                ind = newPlaylist.indexOfUri(serviceItem.uri);
                        }
                        else
                            ind = -1;
                    }

                    // A failed search (-1) leaves the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(ind))
                        newPlaylist.setCurrentIndex(ind);
                }

                // The playback state is copied whenever the service had a list, so the new list
                // reflects whether audio is playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached also when the service had no list, so it always ends up holding the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Seeds the manager's static slot with a playlist built from the expander's settings, then
     * asks the manager service to expand the track resources and save the result to the same JSON
     * file that loadPlaylist reads. PlaylistManagerReceiver handles the broadcasts that follow.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111282.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio111282_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio111282/radio_playlist_482859_504518_111282";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = Radio111282.this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The slot must be filled before startService so the manager finds the playlist when the
        // intent arrives.
        Radio111282_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111282_track_files);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111282_track_titles);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111282_track_descriptions);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111282_track_types);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111282_playlist.json");
        // Saving after expansion is why the PLAYLIST_EXPANDED branch does not save again.
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list, creating the adapter the first time, scrolls to the row
     * saved by savePlaybackState, and then serves any pending autoplay request under the same
     * stopped-or-paused-elsewhere rule as onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (playlistRecycler == null)
            return;
        if (playlistRecycler.getAdapter() == null)
            playlistRecycler
                .setAdapter(new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio111282));
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) playlistRecycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The scroll index comes from this activity's own preferences, written in
        // savePlaybackState; 0 when never saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int ind = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(ind);
        }

        if (playlist != null &&
            audioService != null)
        {
            // An explicit AutoPlayTrack wins over the default track 0 and is consumed even when
            // the service is busy.
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending request the method ends here and autoPlayPending stays false.
                if (!autoPlayPending)
                    return;
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preferences under a fixed file name rather than getPreferences, so the shuffle and repeat
     * values stored here don't depend on this activity's class name.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.fenvanix.wisconsinusa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE wins; without one, the playlist's mode, then the service's, then
     * SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences prefs = getPrefs();
        String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;

        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to both the activity's and the service's playlist objects, which may be the
     * same object, persists it, and toasts msg when given. commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            Radio111282.this.showToast(msg);
        }
    }

    /**
     * The service is told through its own setter and the local playlist through its field; the
     * choice is persisted under REPEAT_MODE and toasted when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            Radio111282.this.showToast(toastMessage);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, for
     * refreshPlaylistView to scroll back to, plus the playlist's state and current index. Runs
     * from onPause and before a refresh; does nothing before onCreate has built the layout
     * manager.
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
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putInt("listIndex", listIndex);
                if (playlist != null)
                {
                    ed.putString("playerState", playlist.playbackState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * The playlist reaches the manager through the static slot, not the intent; only the file name
     * travels in the intent.
     */
    private void savePlaylist()
    {
        Intent intent =
            new Intent("com.fenvanix.wisconsinusa.Radio111282.PlaylistManager.action.SAVE",
                null,
                this,
                Radio111282_PlaylistManager.class);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111282_playlist.json");
        Radio111282_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Selects index in the playlist, hands the playlist to the service and sends the service's
     * play action for that index. Nothing is sent when the adapter has no item at index or no
     * service is connected.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter) playlistRecycler.getAdapter();
        AudioItem track = null;
        if (adapter != null)
            track = (AudioItem) adapter.getItem(index);
        if (track != null && audioService != null)
        {
            // Update service layer playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next syncPlaybackUi set the title from the
            // service's now-playing text.
            trackTitleView = null;
            // If the binding was dropped, it is requested again with the same play intent;
            // otherwise the controls are refreshed at once.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else
                syncPlaybackUi();
        }
    }

    /**
     * Records the text in statusText even when the layout has no title view, so it is still saved
     * and compared later.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * With no refresh item yet, the request is deferred through progressWhenReady for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
            pending = true;
        progressWhenReady = pending;
    }

    /**
     * Also clears any deferred request so a later menu build doesn't restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * True when the service holds a list matching this screen's; the receivers and most control
     * updates are gated on it.
     */
    private boolean isPlaybackActive()
    {
        return audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android 6.0 (M) writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * Stores the pending request, then asks the user to allow writing system settings. OK opens
     * the system screen with request code 50, and onActivityResult continues the request from
     * there; Cancel, back or any other button clears it.
     */
    private void showWriteSettingsRationale(int requestCode, int permType)
    {
        pendingRequestCode = requestCode;
        pendingPermissionType = permType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingRequestCode = -1;
                            pendingPermissionType = -1;
                            return;
                        }
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.fenvanix.wisconsinusa"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                        default:
                        {
                            pendingRequestCode = -1;
                            pendingPermissionType = -1;
                            return;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingPermissionType = -1;
                }
            });
    }

    /**
     * One listener receives both buttons, so callers switch on which.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Null or empty messages are dropped; the single Toast is created on first use and its text
     * replaced for each message.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Only acts for the session on this playlist. With a current track it shows the position and,
     * while playing, starts the 1-second progress loop; without one it shows 0:00. The buttons
     * follow the service's playing flag.
     */
    private void syncPlaybackUi()
    {
        if (audioService != null && isPlaybackActive())
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is set only when the title view has not been looked up yet, which
                // playTrack and onStop arrange by clearing it.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getCurrentPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAgeMillis with it; onCreate
     * passes 86400000 (24 hours) normally and 0 when the track-info dialog is open or pending.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent =
            new Intent("com.fenvanix.wisconsinusa.Radio111282.PlaylistManager.action.LOAD", null, this, Radio111282_PlaylistManager.class);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111282_playlist.json");
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Records the request, then either asks for WRITE_EXTERNAL_STORAGE, with a rationale dialog
     * first when Android suggests one, or, when already granted, sets the sound at once and clears
     * the pending state. Permission results arrive in onRequestPermissionsResult.
     */
    private void startSaveWithPermission(int requestCode, int permType)
    {
        pendingRequestCode = requestCode;
        pendingPermissionType = permType;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale's OK requests the permission with the stored code; its cancel paths
            // clear the pending state instead.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingRequestCode = -1;
                                    pendingPermissionType = -1;
                                    return;
                                }
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(Radio111282.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    return;
                                }
                                default:
                                {
                                    pendingRequestCode = -1;
                                    pendingPermissionType = -1;
                                    return;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingPermissionType = -1;
                        }
                    });
                return;
            }

            // Requested directly when no rationale is needed; the pending state stays set for
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
            return;
        }

        // Request codes 1, 2 and 3 map to ringtone, notification and alarm sound; any other code
        // only clears the pending state.
        switch (requestCode)
        {
            case 1:
                setAsRingtone(permType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(permType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(permType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Request code 50 is the write-settings screen opened by showWriteSettingsRationale. If
     * writing is now allowed, the stored request moves on to the storage-permission step;
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (this.canWriteSettings())
            {
                if (pendingRequestCode != -1 &&
                    pendingPermissionType != -1)
                {
                    startSaveWithPermission(pendingRequestCode, pendingPermissionType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode)
        {
            // Each code sets its sound type only when the first result is a grant; an empty result
            // array (a cancelled request) sets nothing. The pending state is cleared afterwards in
            // every case.
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, a non-null
     * item, not a live stream, and for ringtones a phone. Each failure shows a long toast naming
     * the reason; success hands the item, the playlist folder and the type to SetRingtoneService.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                else
                    item = null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Ringtones need phone service; notification and alarm sounds are allowed
                        // without it.
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            // Cannot use a ringtone on devices without phone service
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to display names.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId = 0;
        switch (ringtoneType)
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
                // Any other type throws, so callers must pass only TYPE_RINGTONE,
                // TYPE_NOTIFICATION or TYPE_ALARM.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        String name = getString(resId);
        return name;
    }

    /**
     * textColor -1 means take the toolbar theme's primary color; if the theme attribute does not
     * resolve, toolbarTextColor keeps its previous value. The result tints the play, pause and
     * stop icons and colours the title and time text.
     */
    private void applyToolbarColor(int textColor)
    {
        if (textColor == -1)
        {
            int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (styleId != 0)
            {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, styleId));
                toolbarTextColor = textColor;
            }
        }
        else
            toolbarTextColor = textColor;

        // Use accent color by default
        toolbarAccentColor = toolbarTextColor;
        // The accent starts as the text color and is replaced by the theme's accent color when the
        // style resolves.
        int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (styleId != 0)
        {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, styleId), toolbarTextColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(toolbarTextColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(toolbarTextColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Fills the dialog fields for a stream. With real stats, meaning non-null and not the
     * ListenerStats.empty() instance, the stream's song title follows the item title after a blank
     * line, and the stats block lists status, listeners, peak, max and bitrate, one per line.
     * Otherwise only the item's title and description are set. Artist, album and year are always
     * cleared.
     */
    private void setTrackInfo(AudioItem audioItem, ListenerStats stats)
    {
        String text;
        if (stats != null &&
            stats != ListenerStats.empty())
        {
            String sep = System.getProperty("line.separator");
            String titleText = stats.getSongTitle();
            if (titleText.length() > 0)
                trackInfoTitle = audioItem.title + sep + sep + titleText;
            else
                trackInfoTitle = audioItem.title;

            // A streamStatus of 0 reads as offline; any other value as online.
            int stringId =
                stats.streamStatus != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline;
            text = getString(stringId) +
                sep +
                getString(R.string.metadata_current_listeners,
                    Integer.valueOf(stats.currentListeners),
                    Integer.valueOf(stats.uniqueListeners)) +
                sep +
                getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(stats.peakListeners)) +
                sep +
                getString(R.string.metadata_max_listeners,
                    Integer.valueOf(stats.maxListeners)) +
                sep +
                getString(R.string.metadata_bitrate,
                    Integer.valueOf(stats.bitrate));
        }
        else
        {
            trackInfoTitle = audioItem.title;
            text = "";
        }

        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the pending fetch at once, then posts the dialog switch to the UI thread: remove the
     * loading dialog, fill the fields, reset the scroll offset and show the track-info dialog.
     * audioItem must be non-null, since the posted code reads its fields.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats stats)
    {
        pendingTask = null;
        pendingTrackItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_LOADING_METADATA);
                    setTrackInfo(audioItem, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Null or empty text hides the heading, divider and text together so no empty section shows;
     * otherwise all three are shown and the text set.
     */
    private void addDialogItem(View dialogView, int headingId, int lineId, int textId, String text)
    {
        View heading = dialogView.findViewById(headingId);
        View line = dialogView.findViewById(lineId);
        TextView textView = (TextView) dialogView.findViewById(textId);

        if (text != null && text.length() > 0)
        {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (textView != null)
            {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (textView != null)
                textView.setVisibility(View.GONE);
        }
    }

    /**
     * A managed dialog is built once and reused by later showDialog calls; removeDialog discards
     * the loading dialog after each fetch, so the next showDialog builds it again and
     * onPrepareDialog starts a fresh fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its children.
            case DIALOG_TRACK_INFO:
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                int which)
                            {
                                // Both closing paths clear showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });
                return builder.create();
            // The spinner is indeterminate because the fetch reports no progress.
            case DIALOG_LOADING_METADATA:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch task and forgets the pending item; the dialog
                        // is removed so the next request builds it afresh.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_LOADING_METADATA);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog, so the track-info dialog is refilled from the fields each time and
     * the loading dialog starts a new fetch each time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Nothing is filled unless the dialog is meant to be open and its view exists.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty or missing title shows track_has_no_title.
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title)));
                }

                addDialogItem(trackInfoView,
                    R.id.artist_heading,
                    R.id.artist_line,
                    R.id.artist_text,
                    trackInfoArtist);
                addDialogItem(trackInfoView,
                    R.id.album_heading,
                    R.id.album_line,
                    R.id.album_text,
                    trackInfoAlbum);
                addDialogItem(trackInfoView,
                    R.id.year_heading,
                    R.id.year_line,
                    R.id.year_text,
                    trackInfoYear);
                addDialogItem(trackInfoView,
                    R.id.shoutcast_heading,
                    R.id.shoutcast_line,
                    R.id.shoutcast_text,
                    trackInfoShoutcast);

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description gets its own block because it also restores the saved scroll
                // offset after layout.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the dialog is laid out
                        final ScrollView scroll =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            scroll.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                break;
            }
            // Starts a fetch for pendingTrackItem chosen by type: listener stats for live streams,
            // embedded tags for asset files, stream tags otherwise. With no pending item the
            // dialog only removes itself.
            case DIALOG_LOADING_METADATA:
            {
                final AudioItem item = pendingTrackItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A stream whose previous stats fetch failed goes straight to the dialog
                        // with empty stats instead of being queried again.
                        if (isDifferentFromLastBad(item.uri))
                        {
                            pendingTrackItem = item;

                            MetadataFetchTask.DownloadListener statsListener = new MetadataFetchTask.DownloadListener()
                            {
                                @Override
                                public void onResult(ListenerStats stats)
                                {
                                    // A failed fetch was already shown by onError.
                                    if (stats != null)
                                        showTrackInfo(item, stats);
                                }

                                @Override
                                public void onError(String url, int errorCode)
                                {
                                    // Remember the failing stream so it is not queried again
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, ListenerStats.empty());
                                }
                            };

                            // pendingTask is kept so the cancel listener and onDestroy can cancel
                            // it.
                            MetadataFetchTask task = new MetadataFetchTask(statsListener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }

                        showTrackInfo(item, ListenerStats.empty());
                        return;
                    }

                    // Tag results for asset and non-live items both go through this callback.
                    pendingTrackItem = item;
                    TrackInfoCallback infoListener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                            // Without tags (null info) the failure path shows the item's own data.
                            if (info == null)
                            {
                                onTrackInfoFailed();
                                return;
                            }
                            pendingTask = null;
                            pendingTrackItem = null;
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_LOADING_METADATA);
                                    // The tag title wins when present; otherwise the item's own
                                    // title is used. Stats text is cleared because tags have none.
                                    trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                                    trackInfoAlbum = info.album;
                                    trackInfoArtist = info.artist;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }

                        // Failure shows the dialog with the item's own title and description and
                        // no stats.
                        public void onTrackInfoFailed()
                        {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    };

                    // Asset files are opened by name, prefixed by the playlist folder when that is
                    // non-empty. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(infoListener);
                        pendingTask = task;
                        try
                        {
                            String track = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                track = folder + "/" + track;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(track)});
                        }
                        catch (IOException ex)
                        {
                            // An asset that cannot be opened still gets a dialog, filled from the
                            // item alone.
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_LOADING_METADATA);
                                        setTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        return;
                    }

                    // Any other item is read from its URI.
                    StreamInfoTask task = new StreamInfoTask(infoListener);
                    pendingTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }

                // No pending item means nothing to fetch; the loading dialog is removed on the
                // next UI-thread turn.
                if (mainHandler != null)
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_LOADING_METADATA);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * A null URL counts as not different, so no fetch is started for it.
     */
    private boolean isDifferentFromLastBad(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores dialog and title state, then
     * gets a playlist: expandable resources go through the playlist manager unless it is already
     * busy, fixed ones are built directly from the track resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio111282_activity_title);

        // The controls are inflated into the stub; if inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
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

        // The layout is expected to contain the recycler; the code below dereferences it without a
        // check.
        playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
        playlistRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(layoutManager);

        if (brandIcon == -1)
            brandIcon = StationUtils.getStationId(this);

        boolean trackInfoPending;
        // A bundle means recreation: the dialog fields, status text and refresh flags are restored
        // from it.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACKINFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            // A pending fetch item restored from the bundle counts as pending track info, which
            // makes loadPlaylist ask with max age 0.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACKINFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(KEY_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }
        else
            trackInfoPending = false;

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            // Only a fresh launch honours AutoPlayTrack, so recreation does not start the track
            // again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
            fromNotification = false;

        // Recreation and launches from a notification never autoplay track 0.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading, this screen waits for its broadcast instead of
        // starting another load.
        if (!Radio111282_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio111282_track_types,
                R.array.Radio111282_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; with the track-info dialog open or pending, 0 is passed
                // instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // Fixed resources are turned into the playlist directly, with the saved shuffle
                // mode and repeat off.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio111282/radio_playlist_482859_504518_111282";
                Playlist.PlaylistExpander filled = expander.withResources(this,
                    R.array.Radio111282_track_files,
                    R.array.Radio111282_track_titles,
                    R.array.Radio111282_track_descriptions,
                    R.array.Radio111282_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy, the expandable flag is computed only on a fresh launch;
            // after recreation the restored value stands. A running expansion restarts the refresh
            // animation.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio111282_track_types,
                    R.array.Radio111282_track_files);
            if (Radio111282_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            rotation = defaultDisplay.getRotation();

        // -1 asks applyToolbarColor to take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Keeps the share item as an always-shown action when shareVisible; keeps the refresh item
     * only when needRefreshAction, starting an animation that was requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible)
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
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Shuffle choices report unhandled so the superclass also sees them; every other handled item
     * returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the playlist is expanded again.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text prefers the service's now-playing text (unless it is no_track) plus a
            // shareable URI; without a service track it uses the playlist's current item via
            // formatTrackText.
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = formatTrackText(playlist.getCurrentItem());

                // With no text at all, a "listening to" line names the station instead.
                String shareText = text.length() == 0 ?
                    getString(R.string.listening_to, StationUtils.getStationName(this, brandIcon)) :
                    text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // SEQUENTIAL is the off state for shuffle; no toast is shown from the menu.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // The stop action is sent only with a connected service, but the item counts as
            // handled either way.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Saving here keeps the scroll row and playback state even if the process is killed while in
     * the background.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Saves the dialog fields, the fetch item and the failed-stream URI so onCreate can rebuild
     * the dialog after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);

        savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);

        savedInstanceState.putBoolean(KEY_SHOWING_TRACKINFO, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the earlier value is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt(KEY_TRACKINFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(KEY_TRACKINFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACKINFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACKINFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACKINFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACKINFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(KEY_PROGRESS_WHEN_READY, progressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * For expandable playlists, returning to the screen checks the manager's last status: EXPANDED
     * triggers a new expansion, SAVED reloads with a 24-hour max age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Radio111282_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the player type preference, binds to AudioService once per start cycle, registers the
     * three receivers and syncs the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);

        // The START intent carries the player type extra that the playback intents here also use.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.fenvanix.wisconsinusa.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks keep a receiver from being registered twice; onStop unregisters each and
        // nulls it.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.wisconsinusa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.Radio111282.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111282.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111282.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // With no service connected yet this does nothing; onServiceConnected syncs again.
        syncPlaybackUi();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; a text color of -1 is resolved from
     * the theme by applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(textColor);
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

    /**
     * Negative positions are ignored; any other tap plays that index.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id selects the action in onContextItemSelected and the item id carries the
     * playlist index, read back there as itemId. Nothing is added for an invalid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trueIndex)
    {
        if (playlist != null && playlist.isValidIndex(trueIndex))
        {
            AudioItem item = playlist.getItem(trueIndex);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track-info dialog.
                menu.add(6, trueIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs both the flag and phone service.
            if (ringtoneSupported && hasPhoneService())
            {
                menu.add(1,
                    trueIndex,
                    0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationSupported)
            {
                menu.add(2,
                    trueIndex,
                    0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmSupported)
            {
                menu.add(3,
                    trueIndex,
                    0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareSupported)
                menu.add(4,
                    trueIndex,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist; pause and stop just send
     * the service's actions.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With a null playlist, setPlaylist above receives null before index 0 is
                    // sent.
                    intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the service isn't on this playlist, previous and next only move the local
                // playlist's position and redraw the list; nothing is played. Without a playlist a
                // toast is shown.
                if (isPlaybackActive())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlaybackActive())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Flips between SEQUENTIAL and SHUFFLE using the saved mode, with a toast for the
                // new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast;
                // without a playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode)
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
            }
        }
    }

    /**
     * Cancels any running metadata fetch and drops the service reference before the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds, unregisters the receivers and forgets cached views so they are looked up again
     * after a restart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio111282_PlaylistManager.isSaving(this))
            savePlaylist();

        // cancel(true) makes the sync loop stop at its next isCancelled check.
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind when bound or a bind is pending. serviceBindRequested is reset too, so onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        // Cleared so the next start looks these views up again.
        trackTitleView = null;
        seekBar = null;

        this.stopRefreshAnimation();
        stopBlinking();
    }

    /**
     * The group id picks the action and the item id is the playlist index. Groups 1 to 3 pass
     * through the write-settings check first; groups 11 to 19 act on one track's download or
     * playback and always report handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An item id of -1 carries no playlist index, so the superclass handles it.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Showing the loading dialog makes onPrepareDialog start the metadata fetch for this item.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_LOADING_METADATA);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // With settings writable the request goes straight to the storage-permission step;
            // otherwise the rationale dialog sends the user to system settings first.
            case 1:
                if (ringtoneSupported)
                {
                    if (canWriteSettings())
                        startSaveWithPermission(1, itemId);
                    else
                        showWriteSettingsRationale(1, itemId);
                    return true;
                }
                break;
            case 2:
                if (notificationSupported)
                {
                    if (canWriteSettings())
                        startSaveWithPermission(2, itemId);
                    else
                        showWriteSettingsRationale(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (alarmSupported)
                {
                    if (canWriteSettings())
                        startSaveWithPermission(3, itemId);
                    else
                        showWriteSettingsRationale(3, itemId);
                    return true;
                }
                break;
            // Share text comes from formatTrackText, falling back to a "listening to" line with
            // the station name.
            case 4:
                if (shareSupported)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String text = formatTrackText(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, StationUtils.getStationName(this, brandIcon));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
            // Downloads the item with a PendingIntent that plays it through AudioService at this
            // index once ready; that play intent also carries the playlist id, the manager's
            // action prefix, the title and a second PendingIntent that reloads the saved playlist.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null &&
                        audioItem.isDownloadable() &&
                        !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the two don't replace each other.
                        int requestCode = RequestCodes.next();
                        Playlist pls = playlist;
                        String title = audioItem.title;

                        Intent svcIntent = new Intent("com.fenvanix.wisconsinusa.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                        svcIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", itemId);
                        svcIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
                        if (pls != null)
                            svcIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID", pls.id);
                        svcIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio111282_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            svcIntent.putExtra("com.fenvanix.wisconsinusa.extra.TITLE", title);

                        Intent loadIntent =
                            Radio111282_PlaylistManager.buildLoadIntent(this, "Radio111282_playlist.json");
                        svcIntent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                RequestCodes.next(),
                                loadIntent,
                                0));

                        PendingIntent pendingIntent =
                            PendingIntent.getService(this, requestCode, svcIntent, 0);
                        // Without a PendingIntent the download is not started and a toast explains
                        // why.
                        if (pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With a connected cache service the download is requested directly;
                        // otherwise a DOWNLOAD intent with autoplay and the PendingIntent is sent
                        // to AudioCacheService.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            Intent svc = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            svc.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
                            svc.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
                            svc.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(svc);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            }
            // Downloads without autoplay, directly or through a DOWNLOAD intent when the cache
            // service is not connected.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null &&
                        audioItem.isDownloadable() &&
                        !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            // Cancelling needs a connected cache service; without one nothing happens.
            case 13:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }
            // Both groups play the chosen index.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause is sent only when the chosen item is the current one of the service's list.
            case 16:
            {
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            }
            case 17:
            {
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            }
            // Stops playback if the item is the current one of the service's list, then resets its
            // cached length to 0; a non-current item only has its length reset. The list is
            // redrawn after either change.
            case 18:
            {
                boolean update = false;
                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setLength(playlist.getUri(itemId), 0);
                        update = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setLength(playlist.getUri(itemId), 0);
                        update = true;
                    }

                    if (update)
                    {
                        RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            // Deletes the item's download, directly or through a DELETE intent when the cache
            // service is not connected.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteDownload(audioItem.uri);
                            return true;
                        }
                        Intent intent =
                            new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }
}
