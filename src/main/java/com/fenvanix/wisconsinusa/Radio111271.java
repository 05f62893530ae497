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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Implements the list's item click and context menu callbacks itself, so the adapter reports
 * positions straight back here; the position doubles as the menu item id that
 * onContextItemSelected decodes.
 */
public class Radio111271 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean featureEnabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    /**
     * Starts at -1 meaning not yet resolved; onCreate fills it from StationUtils, and the share
     * paths use it to name the station when no track text can be built.
     */
    int appId = -1;
    private int toolbarColor;
    /**
     * Menu action code (1 ringtone, 2 notification, 3 alarm) of a ringtone request waiting on a
     * permission dialog or the system settings screen; -1 when nothing is waiting, and every path
     * that ends the request resets it together with pendingTrackIndex.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position of the track for the waiting ringtone request; -1 when none.
     */
    private int pendingTrackIndex = -1;
    /**
     * Last text passed to setTrackTitle; saved in the instance state and compared with the
     * no_track string to decide when a stopped player should blank the title.
     */
    private String statusText;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast already on
     * screen instead of queuing another.
     */
    private Toast toast = null;
    /**
     * -1 has every bit set and the XOR clears bit 29, giving 0xDFFFFFFF; this value stays only
     * until applyThemeColors replaces it with a theme or swatch colour.
     */
    private int iconColor = -1 ^ 0x20000000;
    private int secondaryColor = -1 ^ 0x20000000;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; serviceBinding covers
     * the gap after bindService is called, so onStart does not bind twice and onStop unbinds in
     * either state.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Radio111271.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Visibility the next blink tick gives the time view; flipped on each tick.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread, so metadata callbacks that may run on a worker
     * thread post their dialog and toast work through it.
     */
    private final Handler uiHandler = new Handler();
    private int rotation = -1;
    /**
     * Track index asked for by the launching intent, or -1; read only on a fresh creation and
     * cleared once the autoplay decision is made.
     */
    private int autoPlayTrack = -1;
    private Radio111271.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, read from its scroll view when state is saved and
     * applied again when the dialog is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Listener statistics text for the track info dialog; empty when no statistics were fetched,
     * which hides that section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while dialog 3 is shown; saved in the instance state so a
     * recreated activity asks for the playlist with a max age of 0 instead of a day.
     */
    AudioItem pendingItem;
    /**
     * Background fetch behind dialog 3; cancelled when that dialog is cancelled or the activity is
     * destroyed, and cleared once a result or error comes back.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri that isNotLastBadHtml rejects; volatile because fetch callbacks may run off the main
     * thread. It is only restored from saved state here.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; asks for track 0 to start
     * once both the playlist and the service exist.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * The refresh menu item while its action view can show progress; null before the menu is built
     * or when the refresh entry was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was asked for before the menu item existed, so onCreateOptionsMenu
     * can start it; also saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; set when the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog should show its stored fields; cleared by its OK button or
     * by cancelling it.
     */
    boolean showingTrackInfo;
    private TrackInfoLoader activeTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    /**
     * On connect it adopts the service, refreshes controls, reconciles the service's playlist with
     * this activity's list and then applies any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Reads the service object held by the binder's serviceRef; a null result leaves every
            // later step that needs the service skipped.
            Radio111271.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Radio111271.this.serviceBound = true;
            Radio111271.this.refreshPlaybackUi();
            // A service already paused on this list makes the time display blink, as the Paused
            // broadcast would.
            if (Radio111271.this.audioService != null && Radio111271.this.isCurrentPlaylistPlaying() && Radio111271.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio111271.this.blinkTask != null) {
                Radio111271.this.blinkTask.start();
            }

            // An empty service gets this activity's list; a service already on the same list is
            // kept, and this activity takes over the service's instance so the adapter shows the
            // service's current index and state. A service on some other list is left untouched.
            if (Radio111271.this.playlist != null && Radio111271.this.audioService != null) {
                Playlist playlist = Radio111271.this.audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    Radio111271.this.audioService.setPlaylist(Radio111271.this.playlist);
                    Radio111271.this.audioService.playerType = 3;
                    Radio111271.this.audioService.setAutoPlay(false);
                } else if (Radio111271.this.playlist.matches(playlist)) {
                    Radio111271.this.playlist = playlist;
                    Radio111271.this.audioService.playerType = 3;
                    Radio111271.this.audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter)Radio111271.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // An explicit track from the launching intent wins over the generic autoplay of
                // track 0. Both requests are cleared, so autoplay happens at most once per launch.
                // As in setupPlaylistView, autoplay runs only when the service is stopped, or
                // paused on another list.
                boolean canAutoPlay = Radio111271.this.audioService.isStopped() || Radio111271.this.audioService.isPaused() && !Radio111271.this.playlist.matches(Radio111271.this.audioService.getPlaylist());
                if (Radio111271.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio111271.this.playTrack(Radio111271.this.autoPlayTrack);
                    }
                    Radio111271.this.autoPlayTrack = -1;
                    Radio111271.this.autoPlayPending = false;
                } else if (Radio111271.this.autoPlayPending) {
                    if (canAutoPlay) {
                        Radio111271.this.playTrack(0);
                    }
                    Radio111271.this.autoPlayPending = false;
                }

            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio111271.this.serviceBound = false;
        }
    };
    /**
     * Selects this activity's own cache file after merging the shared audio_cache.dat into the
     * service, so the merge happens before per-station lookups begin.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Radio111271.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Radio111271.this.cacheBound = true;
            Radio111271.this.audioCacheService.mergeCacheFile("audio_cache.dat");
            Radio111271.this.audioCacheService.selectCache("Radio111271_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio111271.this.cacheBound = false;
            // A cache disconnect also drops activeTask.
            Radio111271.this.activeTask = null;
        }
    };
    /**
     * Each tick flips the current time view between visible and invisible; the paused state starts
     * it, and every stop path sets the view visible again so it is never left hidden.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio111271.this.currentTimeView != null) {
                int visibility;

                if (Radio111271.this.blinkState) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }

                Radio111271.this.currentTimeView.setVisibility(visibility);
                Radio111271.this.blinkState = !Radio111271.this.blinkState;
            }

        }
    });
    /**
     * Copies the service's playback position into the seek bar and time text, then reposts itself
     * after one second only while the service is playing, so the loop ends on its own once
     * playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio111271.this.audioService != null) {
                int position;
                if (Radio111271.this.seekBar != null) {
                    position = Radio111271.this.audioService.getCurrentPosition();
                    // A position of -1 means none is known; the time then reads 0:00.
                    if (position != -1) {
                        Radio111271.this.seekBar.setProgress(position);
                        Radio111271.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio111271.this.seekBar.setProgress(position);
                        Radio111271.this.setCurrentTimeText("0:00");
                    }

                    // The repost rides on the seek bar when it exists, otherwise on the time view;
                    // both run the callback on the main thread.
                    if (Radio111271.this.audioService.isPlaying()) {
                        Radio111271.this.seekBar.postDelayed(Radio111271.this.progressUpdater, 1000L);
                    }

                } else {
                    position = Radio111271.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Radio111271.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio111271.this.setCurrentTimeText("0:00");
                    }

                    if (Radio111271.this.audioService.isPlaying()) {
                        Radio111271.this.currentTimeView.postDelayed(Radio111271.this.progressUpdater, 1000L);
                    }

                }
            }
        }
    };

    /**
     * Builds the share text for a track. Title "Song" with album "Live" and artist "Band" gives
     * "Song (Live, Band)". With only the artist it gives "Song (Band)", and with no extras just
     * "Song". A linked item gets a space and its uri appended. An item with no title uses its uri
     * alone. A non-empty result is wrapped in R.string.listening_to; otherwise "" is returned.
     */
    private String describeTrack(AudioItem item) {
        String item_desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    item_desc = title + " (";
                    // Extra fields join with ", " in the order album, artist, year: album "Live"
                    // and year "1999" give "Song (Live, 1999)", and year alone gives "Song
                    // (1999)".
                    if (hasAlbum) {
                        item_desc = item_desc + album;
                        if (hasArtist) {
                            item_desc = item_desc + ", " + artist;
                        }

                        if (hasYear) {
                            item_desc = item_desc + ", " + year;
                        }
                    } else if (hasArtist) {
                        item_desc = item_desc + artist;
                        if (hasYear) {
                            item_desc = item_desc + ", " + year;
                        }
                    } else if (hasYear) {
                        item_desc = item_desc + year;
                    }

                    title = item_desc + ")";
                }

                item_desc = title;
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        item_desc = title + " ";
                    }

                    item_desc = item_desc + item.uri;
                }
            } else {
                // With no title, the uri alone is the description, and an empty or null uri leaves
                // "" so the callers fall back to the station name.
                if (item.uri != null) {
                    if (item.uri.length() > 0) {
                        item_desc = item.uri;
                    }
                }
            }
        }

        return item_desc.length() > 0 ? this.getString(R.string.listening_to, item_desc) : "";
    }

    /**
     * Runs after the write settings check has passed and gates on external storage write
     * permission. The menu action code (1, 2 or 3) doubles as the permission request code so
     * onRequestPermissionsResult knows which sound type to set, and on an immediate grant code 3
     * is mapped to sound type 4. For example, an alarm request on track 5 with permission granted
     * calls startSetRingtone(5, 4).
     */
    private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = itemIndex;
        if (ActivityCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale is due, the explanation dialog runs first and only
            // its OK button issues the real permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is the negative (Cancel) button and -1 the positive (OK) button of
                        // the dialog built by showConfirmDialog.
                        switch (which) {
                            case -2:
                                Radio111271.this.pendingRingtoneType = -1;
                                Radio111271.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                // The pending code, not the sound type, is sent as request code,
                                // so alarm still arrives as 3 and is mapped to 4 when the result
                                // comes back.
                                ActivityCompat.requestPermissions(Radio111271.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio111271.this.pendingRingtoneType);
                                break;
                            default:
                                Radio111271.this.pendingRingtoneType = -1;
                                Radio111271.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio111271.this.pendingRingtoneType = -1;
                        Radio111271.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Code 3 becomes sound type 4 because getRingtoneTypeLabel and the ringtone service
            // use 4 for alarms and reject 3.
            switch (ringtoneType) {
                case 1:
                    this.startSetRingtone(itemIndex, 1);
                    break;
                case 2:
                    this.startSetRingtone(itemIndex, 2);
                    break;
                case 3:
                    this.startSetRingtone(itemIndex, 4);
            }

            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as the age
     * limit in milliseconds. The outcome comes back as a broadcast to PlaylistManagerReceiver,
     * where PLAYLIST_NOT_LOADED starts an expand instead. Callers pass 86400000 (24 × 60 × 60 ×
     * 1000, one day) or 0.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111271.PlaylistManager.action.LOAD", (Uri)null, this, Radio111271_PlaylistManager.class);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111271_playlist.json");
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Receives live stream statistics from the metadata fetch and may run off the main thread, so
     * only the pending fields are cleared here and the dialog work is posted to uiHandler.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats result) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog before the info dialog opens, so the two never
                    // show together.
                    Radio111271.this.removeDialog(3);
                    String extraInfo;
                    // A null or empty result shows just the item title and no statistics section.
                    if (result != null && result != ListenerStats.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A known song is put under the station title after a blank line, e.g.
                        // title "Station" and song "Band - Tune" give "Station", an empty line,
                        // then "Band - Tune".
                        if (result.getSongTitle().length() > 0) {
                            Radio111271.this.trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            Radio111271.this.trackInfoTitle = item.title;
                        }

                        // Statistics become five lines, status, current and unique listeners,
                        // peak, maximum and bitrate, with the system line separator after every
                        // one but the last.
                        extraInfo = Radio111271.this.getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        String info = extraInfo + Radio111271.this.getString(R.string.metadata_current_listeners, new Object[]{result.currentListeners, result.uniqueListeners}) + newline;
                        info = info + Radio111271.this.getString(R.string.metadata_peak_listeners, new Object[]{result.peakListeners}) + newline;
                        info = info + Radio111271.this.getString(R.string.metadata_max_listeners, new Object[]{result.maxListeners}) + newline;
                        info = info + Radio111271.this.getString(R.string.metadata_bitrate, new Object[]{result.bitrate});
                        extraInfo = info;
                    } else {
                        Radio111271.this.trackInfoTitle = item.title;
                        extraInfo = "";
                    }

                    Radio111271.this.trackInfoShoutcast = extraInfo;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for a live stream.
                    Radio111271.this.trackInfoArtist = "";
                    Radio111271.this.trackInfoAlbum = "";
                    Radio111271.this.trackInfoYear = "";
                    Radio111271.this.trackInfoDescription = item.description;
                    Radio111271.this.trackInfoScrollY = 0;
                    Radio111271.this.showingTrackInfo = true;
                    Radio111271.this.showDialog(2);
                    Radio111271.this.isNotLastBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Sets the shuffle mode on both this activity's list and the service's list, which can be
     * different objects, then stores the mode's enum name under PLAYLIST_MODE so
     * getPlaylistModeSetting finds it first. commit writes synchronously; a null or empty message
     * shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor editor = audioPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Sets the repeat mode on the service and this activity's list and stores its name under
     * REPEAT_MODE. Loading or expanding a playlist resets the list's repeat mode to OFF whatever
     * was stored.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor editor = audioPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Both buttons share one click listener, which tells them apart by the button code, while back
     * or a touch outside goes to the cancel listener; every caller clears its pending request in
     * both of those paths.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when the service reports playing and
     * its playlist matches this activity's list, play otherwise. Buttons are looked up lazily so
     * the method also works after the cached references were dropped.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show;
        if (isPlaying && this.isCurrentPlaylistPlaying()) {
            show = true;
        } else {
            show = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    // True when the cache service has a file with the given name on disk.
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getPath(fileName)).exists();
    }

    /**
     * False for a null uri or one equal to lastBadHtml, which makes the track info path skip the
     * network fetch and show empty statistics.
     */
    private boolean isNotLastBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Starts the write settings route for sound types that need it: OK opens the system screen for
     * this package with request code 50, and onActivityResult resumes the pending request from
     * there. Cancel or dismissing the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio111271.this.pendingRingtoneType = -1;
                        Radio111271.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.fenvanix.wisconsinusa"));
                        Radio111271.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio111271.this.pendingRingtoneType = -1;
                        Radio111271.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio111271.this.pendingRingtoneType = -1;
                Radio111271.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // When the service's list is not this activity's list, only a matching list is
                // touched; a different list keeps playing unchanged.
                if (!serviceList.equals((Object)this.playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept while it still points at the item the service is
                    // playing; otherwise the item is searched in the new list, first as an item
                    // and then by uri. For example, if an item is inserted before the playing one
                    // at index 5, index 5 no longer matches, and indexOf finds it at 6.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index as it
                    // is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied so rows and controls drawn from the new
                // list show the real state, such as Paused.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // With no service list at all, the new list is handed over without any index matching.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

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
     * -1 means "take the colour from the theme": the primary colour of the toolbar_theme style
     * becomes the icon colour. Any other value is used as given, as when onToolbarSwatchReady
     * passes a swatch colour. The secondary colour is the theme accent with the icon colour as
     * fallback, and the play, pause and stop buttons and the title and time text are tinted with
     * the icon colour.
     */
    private void applyThemeColors(int current_col) {
        if (current_col == -1) {
            int typedValueAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (typedValueAttr != 0) {
                current_col = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, typedValueAttr));
                this.iconColor = current_col;
            }
        } else {
            this.iconColor = current_col;
        }

        this.secondaryColor = this.iconColor;
        int typedValueAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (typedValueAttr != 0) {
            Resources.Theme color = ThemeUtils.getThemeStyle(this, typedValueAttr);
            this.secondaryColor = ThemeUtils.getAccentColor(color, this.iconColor);
        }

        ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.iconColor);
        }

        TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.iconColor);
        }

        ImageView stopButton = (ImageView)this.findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream, and that a ringtone (type 1) is set only on a
     * device with telephony. Each failure shows its own long toast. Passing every check starts
     * SetRingtoneService with the item, the playlist folder and the type. The type must be 1, 2 or
     * 4 because the error toasts label it with getRingtoneTypeLabel.
     */
    private void startSetRingtone(int selectedItem, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem selectedItemAudioItem = null;
                if (this.playlist.isValidIndex(selectedItem)) {
                    selectedItemAudioItem = this.playlist.getItem(selectedItem);
                }

                if (selectedItemAudioItem != null) {
                    if (selectedItemAudioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", selectedItemAudioItem);
                        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    private void setCurrentTimeText(String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }

    }

    /**
     * Selects the track in this activity's list, hands that list to the service and sends a play
     * intent with the index. Binding with the same intent happens when the service is not bound
     * yet; otherwise the controls refresh at once.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The adapter, not the playlist, supplies the item; a null item (no adapter or nothing at
        // that index) sends nothing, though the list's index has already moved.
        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi, which only sets the title
            // when that view is null, fetch the new now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }

    }

    /**
     * Records the text in statusText even when the view is missing, so it survives into saved
     * state and the stopped-title checks.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Sound types 1, 2 and 4 have labels; 3 (the alarm menu code before mapping) and any other
     * value throw IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String ringtoneTypeLabel;
        switch (ringtoneType) {
            case 1:
                ringtoneTypeLabel = this.getString(R.string.ringtone);
                return ringtoneTypeLabel;
            case 2:
                ringtoneTypeLabel = this.getString(R.string.notification_sound);
                return ringtoneTypeLabel;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                ringtoneTypeLabel = this.getString(R.string.alarm_sound);
                return ringtoneTypeLabel;
        }
    }

    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager. A base
     * list with this activity's path, shuffle setting, repeat OFF and owner class name is placed
     * in the manager's shared slot before the EXPAND intent is sent. SAVE_AFTER_EXPANDING asks the
     * manager to save the result as well, and refresh progress runs until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.fenvanix.wisconsinusa.Radio111271.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio111271_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio111271/radio_playlist_482859_504518_111271";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistModeSetting();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Playlist expanded = expander.build();
        Radio111271_PlaylistManager.setLoadedPlaylist(expanded);
        expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111271_track_files);
        expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111271_track_titles);
        expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111271_track_descriptions);
        expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111271_track_types);
        expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111271_playlist.json");
        expandIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshProgress();
    }

    /**
     * Shows the current playlist, restores the saved scroll row and then applies any pending
     * autoplay. Both autoplay branches need the service, so with no service yet the flags stay set
     * and onServiceConnected applies them later.
     */
    private void setupPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio111271));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // Scroll position comes from this activity's private preferences, written by
            // savePlaybackState, and defaults to row 0.
            SharedPreferences audioPreferences = this.getPreferences(0);
            if (audioPreferences != null) {
                int listIndex = audioPreferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean differentList = !this.playlist.matches(this.audioService.getPlaylist());
                    // Autoplay interrupts nothing: it runs only when the service is stopped, or
                    // paused on a list other than this one.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && differentList) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // With neither autoplay request set there is nothing to clear, so the method
                    // ends here.
                    if (!this.autoPlayPending) {
                        return;
                    }

                    boolean differentList = !this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && differentList) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }

        }
    }

    /**
     * A named preference file, so every screen using this name shares the shuffle and repeat
     * settings, unlike the per-activity file behind getPreferences.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.fenvanix.wisconsinusa.AudioActivity", 0);
    }

    /**
     * Order of precedence: the stored PLAYLIST_MODE, then this activity's list, then the service,
     * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistModeSetting() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            String modeName = audioPreferences.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                mode = Playlist.ShuffleMode.valueOf(modeName);
            }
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
     * Stores the first fully visible row (0 when none is fully visible), the list's playback state
     * name and its current index. Nothing is stored without a layout manager.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences audioPreferences = this.getPreferences(0);
            if (audioPreferences != null) {
                SharedPreferences.Editor editor = audioPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True whenever the service's list matches this activity's list, whether it is playing, paused
     * or stopped; broadcasts and UI updates are limited to that case.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Runtime write settings permission exists from API 23; older versions count as granted.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only a reported phone type of
        // NONE means no phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows progress in the refresh item's action view when that item exists; otherwise remembers
     * the request so onCreateOptionsMenu can start it once the menu is built.
     */
    private void startRefreshProgress() {
        boolean doProgress = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            doProgress = false;
        }

        this.progressWhenReady = doProgress;
    }

    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Runs only while the service is on this activity's list. It sets the title only when no title
     * view is cached yet, writes the current time (0:00 without a track or position) and starts
     * the one-second progress loop while playing.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int currentPosition = this.audioService.getCurrentPosition();
                String timeStamp;
                if (currentPosition != -1) {
                    timeStamp = TimeFormatter.format(currentPosition);
                } else {
                    timeStamp = "0:00";
                }

                this.setCurrentTimeText(timeStamp);
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            boolean playing = this.audioService.isPlaying();
            this.updatePlayPauseButtons(playing);
        }

    }

    /**
     * Puts this activity's list in the manager's shared slot, then asks the manager to save it to
     * the JSON file.
     */
    private void savePlaylist() {
        Intent doneIntent = new Intent("com.fenvanix.wisconsinusa.Radio111271.PlaylistManager.action.SAVE", (Uri)null, this, Radio111271_PlaylistManager.class);
        doneIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111271_playlist.json");
        Radio111271_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(doneIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio111271_activity_title);
    }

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
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the system write settings screen opened by
        // requestWriteSettingsPermission. With the permission granted, a pending request goes on
        // to the storage permission check; otherwise it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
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
     * Control buttons: play starts the current index of this activity's list (0 without a list)
     * after handing that list to the service, and pause and stop are passed on to the service.
     * Previous and next go to the service only while it is on this list; otherwise they move this
     * list's index and redraw rows without playing anything.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            Intent intent;
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }

                    intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (this.isCurrentPlaylistPlaying()) {
                    intent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    intent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles from the stored shuffle setting rather than from the list, so the toggle
                // matches what getPlaylistModeSetting reports.
                Playlist.ShuffleMode mode = this.getPlaylistModeSetting();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a
                // missing list or mode counting as OFF.
                Playlist.RepeatMode currentMode = Playlist.RepeatMode.OFF;
                if (this.playlist != null && this.playlist.repeatMode != null) {
                    currentMode = this.playlist.repeatMode;
                }
                switch (currentMode) {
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
     * Reads the action from the group id and the row from the item id, and an item id of -1 goes
     * to the superclass. Groups that match but cannot act break out and still return true, so the
     * menu counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent;
                AudioItem selectedItem;
                switch (groupId) {
                    case 1:
                        // Sound actions check write settings first and storage permission second;
                        // both checks keep the action code and row as pending state across the
                        // dialogs.
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.setRingtoneWithPermission(1, i);
                            } else {
                                this.requestWriteSettingsPermission(1, i);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.setRingtoneWithPermission(2, i);
                            } else {
                                this.requestWriteSettingsPermission(2, i);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.setRingtoneWithPermission(3, i);
                            } else {
                                this.requestWriteSettingsPermission(3, i);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            Intent shareIntent = null;
                            int errorMessage;
                            if (this.playlist != null) {
                                selectedItem = this.playlist.getItem(i);
                                if (selectedItem != null) {
                                    String message = this.describeTrack(selectedItem);
                                    String message1 = message;
                                    // When describeTrack gives nothing, the share text names the
                                    // station instead.
                                    if (message.length() == 0) {
                                        message1 = this.getString(R.string.listening_to, StationUtils.getStationName(this, this.appId));
                                    }

                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", message1);
                                } else {
                                    errorMessage = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                errorMessage = R.string.error_no_playlist;
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    case 11:
                        if (this.playlist != null) {
                            selectedItem = this.playlist.getItem(i);
                            // Downloads and then plays a downloadable, non-live item. The play
                            // intent carries the row, player type, playlist id, manager prefix,
                            // title and a PendingIntent that reloads the playlist file, and each
                            // PendingIntent gets its own code from RequestCodes.next(). The bound
                            // cache service gets the download with the play intent; without it the
                            // same request goes out as a DOWNLOAD intent with autoplay set.
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                intent = new Intent("com.fenvanix.wisconsinusa.audio.action.PLAY", (Uri)null, this, AudioService.class);
                                intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", i);
                                intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
                                if (this.playlist != null) {
                                    intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID", this.playlist.id);
                                }

                                intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111271_PlaylistManager.getActionPrefix());
                                String title = selectedItem.title;
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.fenvanix.wisconsinusa.extra.TITLE", title);
                                }

                                Intent plIntent = Radio111271_PlaylistManager.createLoadIntent(this, "Radio111271_playlist.json");
                                intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), plIntent, 0));
                                PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (playIntent != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(selectedItem.uri, false, true, playIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", selectedItem.uri);
                                        downloadIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", playIntent);
                                        this.startService(downloadIntent);
                                    }

                                    getEventName();
                                    this.getActivityTitleForAnalytics();
                                    return true;
                                }

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    case 12:
                        if (this.playlist != null) {
                            selectedItem = this.playlist.getItem(i);
                            // Plain download without autoplay, through the bound cache service or
                            // a DOWNLOAD intent when it is not bound.
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(selectedItem.uri);
                                } else {
                                    intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                }

                                return true;
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound cache service; without it nothing happens.
                        if (this.playlist != null && this.audioCacheService != null) {
                            selectedItem = this.playlist.getItem(i);
                            if (selectedItem != null) {
                                this.audioCacheService.cancelDownload(selectedItem.uri);
                                return true;
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        this.playTrack(i);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    case 16:
                        if (this.audioService != null && this.playlist != null) {
                            boolean isCurrentTrack = false;
                            boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                            // Pause and stop apply only to the row that is the current track of
                            // the service's list, and only when that list matches this one.
                            if (isCurrentPlaylist && this.playlist.isCurrentIndex(i)) {
                                isCurrentTrack = true;
                            }

                            if (isCurrentTrack) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                                this.startService(pauseIntent);
                                return true;
                            }
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null) {
                            boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                            boolean isCurrentTrack = false;
                            if (isCurrentPlaylist && this.playlist.isCurrentIndex(i)) {
                                isCurrentTrack = true;
                            }

                            if (isCurrentTrack) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                                this.startService(stopIntent);
                                return true;
                            }
                        }
                        break;
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            boolean wasCached = false;
                            boolean isItemCurrent = false;
                            boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                            if (isCurrentPlaylist && this.playlist.isCurrentIndex(i)) {
                                isItemCurrent = true;
                            }

                            // Stops playback when the row is the current track, then sets the
                            // cached length for its uri to 0 and redraws the rows. When the row is
                            // current the rows are redrawn even without a cache service.
                            if (isItemCurrent) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.audioService.stopPlayback();
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setLength(this.playlist.getUri(i), 0);
                                }

                                wasCached = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setLength(this.playlist.getUri(i), 0);
                                wasCached = true;
                            }

                            if (wasCached) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    case 19:
                        if (this.playlist != null) {
                            selectedItem = this.playlist.getItem(i);
                            if (selectedItem != null) {
                                // Deleting works with or without the bound cache service, falling
                                // back to a DELETE intent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteDownload(selectedItem.uri);
                                } else {
                                    intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", selectedItem.uri);
                                    this.startService(intent);
                                }

                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                // Track info: the item becomes pendingItem and dialog 3 opens, and onPrepareDialog
                // starts the matching fetch.
                AudioItem selectedItem = this.playlist.getItem(i);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    this.pendingItem = selectedItem;
                    this.showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls, list and playlist, restores saved state and records the launch intent's
     * autoplay request. The playlist is either requested from the manager or built at once from
     * resources. Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio111271_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, which leaves the inflated layout's own root id in place.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean playlistOnly = false;
        if (this.appId == -1) {
            this.appId = StationUtils.getStationId(this);
        }

        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress at recreation forces a fresh playlist load (max age 0)
            // below.
            playlistOnly = this.pendingItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean initFromIntent = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // The launch intent's track is used only on a fresh creation, so rotating the screen
            // does not restart playback.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            initFromIntent = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from a notification returns to playback already running, so only other fresh
        // launches ask to start track 0.
        this.autoPlayPending = savedInstanceState == null && !initFromIntent;
        // When the manager is already loading or expanding, no new request is sent and the
        // playlist arrives through PlaylistManagerReceiver.
        boolean isNewPlaylist = !Radio111271_PlaylistManager.isLoadingOrExpanding(this);
        if (isNewPlaylist) {
            // Expandable lists go through the manager; others are built here from the four track
            // resource arrays and shown right away.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio111271_track_types, R.array.Radio111271_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAge;
                // A one-day age limit normally applies, and 0 when a track info dialog or fetch is
                // being restored.
                if (!this.showingTrackInfo && !playlistOnly) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio111271/radio_playlist_482859_504518_111271";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio111271_track_files, R.array.Radio111271_track_titles, R.array.Radio111271_track_descriptions, R.array.Radio111271_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistModeSetting();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.setupPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio111271_track_types, R.array.Radio111271_track_files);
                // On a fresh start while the manager is busy, the refresh entry is kept whenever
                // the list is expandable.
                this.refreshNeeded = this.playlistExpandable;
            }

            if (Radio111271_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        // Records the display rotation at creation.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 takes the colours from the theme until the toolbar swatch is ready.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog trackInfoDialog;
        AlertDialog.Builder builder;
        switch (id) {
            // Dialog 2 shows track info; its view is kept in trackInfoView, where onPrepareDialog
            // fills it and onSaveInstanceState reads its scroll offset. OK or cancel clears
            // showingTrackInfo.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView);
                builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio111271.this.showingTrackInfo = false;
                    }
                });
                builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio111271.this.showingTrackInfo = false;
                    }
                });
                trackInfoDialog = builder.create();
                return trackInfoDialog;
            // Dialog 3 is the indeterminate "getting track info" spinner; cancelling it cancels
            // the running fetch and removes the dialog, but only when a fetch is recorded.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio111271.this.pendingTask != null) {
                            Radio111271.this.pendingTask.cancel(true);
                            Radio111271.this.pendingTask = null;
                            Radio111271.this.pendingItem = null;
                            Radio111271.this.removeDialog(3);
                        }

                    }
                });
                trackInfoDialog = progressDialog;
                return trackInfoDialog;
            default:
                trackInfoDialog = super.onCreateDialog(id);
                return trackInfoDialog;
        }
    }

    /**
     * The share item is pinned to the action bar (2 is SHOW_AS_ACTION_ALWAYS) or removed, and the
     * refresh item is kept only when refreshNeeded is set. Progress asked for before the menu
     * existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareMenuItem;
        if (this.shareMenuEnabled) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running fetch so its callback does not touch a destroyed activity, then drops
        // the service reference.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the scroll row and state before expanding, so setupPlaylistView can scroll
            // back after the new list arrives.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String message = "";
                // With a track on the service, the text is "listening to" plus the now-playing
                // text, unless that text is the no_track string, followed by a space and the uri
                // when it is shareable. Without one, the current item of this activity's list is
                // described instead, and an empty result names the station.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, title);
                    }

                    AudioItem track = this.audioService.getCurrentItem();
                    if (track != null && track.hasShareableUri()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }

                        message = message + track.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem track = this.playlist.getCurrentItem();
                    message = this.describeTrack(track);
                }

                String message1 = message;
                if (message.length() == 0) {
                    message1 = this.getString(R.string.listening_to, StationUtils.getStationName(this, this.appId));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message1);
                this.startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle entries leave handled false, so the superclass also sees them after
                // the mode is set.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll row and playback state are saved on every pause.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Fills the info dialog from the stored fields: the title, or the track_has_no_title
            // string when empty, then the artist, album, year, statistics and description
            // sections. Each section's heading, line and text are shown only when its field is
            // non-empty and hidden otherwise.
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String titleSet;
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            titleSet = this.trackInfoTitle;
                        } else {
                            titleSet = this.getString(R.string.track_has_no_title);
                        }

                        titleTextView.setText(titleSet);
                    }

                    View extraHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View extraLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView extraText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (extraHeading != null) {
                            extraHeading.setVisibility(View.VISIBLE);
                        }

                        if (extraLine != null) {
                            extraLine.setVisibility(View.VISIBLE);
                        }

                        if (extraText != null) {
                            extraText.setText(this.trackInfoArtist);
                            extraText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (extraHeading != null) {
                            extraHeading.setVisibility(View.GONE);
                        }

                        if (extraLine != null) {
                            extraLine.setVisibility(View.GONE);
                        }

                        if (extraText != null) {
                            extraText.setVisibility(View.GONE);
                        }
                    }

                    extraHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    extraLine = this.trackInfoView.findViewById(R.id.album_line);
                    extraText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (extraHeading != null) {
                            extraHeading.setVisibility(View.VISIBLE);
                        }

                        if (extraLine != null) {
                            extraLine.setVisibility(View.VISIBLE);
                        }

                        if (extraText != null) {
                            extraText.setText(this.trackInfoAlbum);
                            extraText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (extraHeading != null) {
                            extraHeading.setVisibility(View.GONE);
                        }

                        if (extraLine != null) {
                            extraLine.setVisibility(View.GONE);
                        }

                        if (extraText != null) {
                            extraText.setVisibility(View.GONE);
                        }
                    }

                    extraHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    extraLine = this.trackInfoView.findViewById(R.id.year_line);
                    extraText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (extraHeading != null) {
                            extraHeading.setVisibility(View.VISIBLE);
                        }

                        if (extraLine != null) {
                            extraLine.setVisibility(View.VISIBLE);
                        }

                        if (extraText != null) {
                            extraText.setText(this.trackInfoYear);
                            extraText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (extraHeading != null) {
                            extraHeading.setVisibility(View.GONE);
                        }

                        if (extraLine != null) {
                            extraLine.setVisibility(View.GONE);
                        }

                        if (extraText != null) {
                            extraText.setVisibility(View.GONE);
                        }
                    }

                    extraHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    extraLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    extraText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (extraHeading != null) {
                            extraHeading.setVisibility(View.VISIBLE);
                        }

                        if (extraLine != null) {
                            extraLine.setVisibility(View.VISIBLE);
                        }

                        if (extraText != null) {
                            extraText.setText(this.trackInfoShoutcast);
                            extraText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (extraHeading != null) {
                            extraHeading.setVisibility(View.GONE);
                        }

                        if (extraLine != null) {
                            extraLine.setVisibility(View.GONE);
                        }

                        if (extraText != null) {
                            extraText.setVisibility(View.GONE);
                        }
                    }

                    extraHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    extraLine = this.trackInfoView.findViewById(R.id.description_line);
                    extraText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (extraHeading != null) {
                            extraHeading.setVisibility(View.VISIBLE);
                        }

                        if (extraLine != null) {
                            extraLine.setVisibility(View.VISIBLE);
                        }

                        if (extraText != null) {
                            extraText.setText(this.trackInfoDescription);
                            extraText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // new text; scrolling earlier would find nothing to scroll.
                            final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, Radio111271.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (extraHeading != null) {
                            extraHeading.setVisibility(View.GONE);
                        }

                        if (extraLine != null) {
                            extraLine.setVisibility(View.GONE);
                        }

                        if (extraText != null) {
                            extraText.setVisibility(View.GONE);
                        }
                    }
                }

                return;
            // Dialog 3 starts the fetch for pendingItem. Live streams fetch listener statistics
            // unless the uri is null or equals lastBadHtml, in which case empty statistics are
            // shown. Other items read track info from an asset file or from the uri. With no
            // pending item the dialog is removed again.
            case 3:
                if (this.pendingItem != null) {
                    // A final copy lets the callbacks keep the item after pendingItem is cleared.
                    final AudioItem item = this.pendingItem;
                    if (item.type.isLiveStream()) {
                        if (this.isNotLastBadHtml(item.uri)) {
                            this.pendingItem = item;
                            MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener() {
                                @Override
                                public final void onResult(ListenerStats assetInfoResult) {
                                    Radio111271.this.showTrackInfo(item, assetInfoResult);
                                }

                                @Override
                                public final void onError(String url, final int exceptionId) {
                                    Radio111271.this.pendingTask = null;
                                    Radio111271.this.pendingItem = null;
                                    if (Radio111271.this.uiHandler != null) {
                                        Radio111271.this.uiHandler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                Radio111271.this.removeDialog(3);
                                                // The error code is no string resource.
                                                Toast.makeText(Radio111271.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }

                                }
                            };
                            MetadataFetchTask shoutcastInfoTask = new MetadataFetchTask(callback);
                            this.pendingTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[]{item.uri});
                        } else {
                            this.showTrackInfo(item, ListenerStats.empty());
                        }

                        return;
                    }

                    this.pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            new Radio111271_TrackInfoCallback(Radio111271.this, item).onTrackInfo(info);
                        }

                        // TrackInfoCallback has no error channel, so nothing calls this.
                        public final void onTrackInfoException(final int exceptionId) {
                            Radio111271.this.pendingTask = null;
                            Radio111271.this.pendingItem = null;
                            if (Radio111271.this.uiHandler != null) {
                                Radio111271.this.uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio111271.this.removeDialog(3);
                                        Toast.makeText(Radio111271.this, exceptionId, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        this.pendingTask = assetInfoTask;

                        try {
                            String filename = item.uri;
                            // Asset names are relative to the playlist folder, e.g. folder "music"
                            // and uri "a.mp3" open "music/a.mp3"; an empty or null folder leaves
                            // the name as it is.
                            if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) {
                                filename = this.playlist.folder + "/" + filename;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(filename);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio111271.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        this.pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                } else if (this.uiHandler != null) {
                    this.uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio111271.this.removeDialog(3);
                        }
                    });
                }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the menu action codes from setRingtoneWithPermission: 1 and 2 map to
        // the same sound types and 3 to the alarm type 4. An empty result array, as when the
        // request is interrupted, sets nothing, and the pending request is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list, the manager's status decides what happens on return: EXPANDED
        // expands again, SAVED reloads with a one-day age limit, and any other status leaves the
        // list as it is.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio111271_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is stored only while a fetch is pending; onCreate treats its presence as the
        // cue to reload the playlist with max age 0.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read live from the open dialog, because trackInfoScrollY is not
        // updated while the user scrolls.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroll = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                this.trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service with a START intent when it is neither bound nor binding, and
     * registers the three broadcast receivers. Each receiver is registered only while its field is
     * null, and onStop unregisters it and clears the field, so each start and stop pair registers
     * it once. The controls refresh at the end with whatever service reference is still held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read on every start.
        this.streamMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound) {
            if (!this.serviceBinding) {
                this.serviceBinding = true;
                Intent intent = new Intent("com.fenvanix.wisconsinusa.audio.action.START", (Uri)null, this, AudioService.class);
                intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            }
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.fenvanix.wisconsinusa.broadcast.ERROR");
            stateFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, stateFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter ringFilter = new IntentFilter("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET");
            ringFilter.addAction("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR");
            ringFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.fenvanix.wisconsinusa.Radio111271.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenvanix.wisconsinusa.Radio111271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenvanix.wisconsinusa.Radio111271.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenvanix.wisconsinusa.Radio111271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenvanix.wisconsinusa.Radio111271.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio111271.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (this.playlistExpandable && !Radio111271_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // Cancelling the cache sync task lets its loop end at the next isCancelled check.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped, so refreshPlaybackUi fetches the title again after the next
        // start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
        // Blinking stops and the time view is left visible, so a paused track does not come back
        // with its time hidden.
        if (this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
        // A swatch of -1 leaves the controls' background alone; the icon colour goes to
        // applyThemeColors, which treats -1 as "use the theme".
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvanix.wisconsinusa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's list with repeat
     * OFF and the stored shuffle setting, then sync the service's list and redraw. NOT_LOADED
     * starts an expand, SAVED needs nothing, and an ERROR with status ERROR_EXPANDING stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean autoPlay;
            if ("com.fenvanix.wisconsinusa.Radio111271.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Radio111271.this.audioService != null) {
                    Playlist first = Radio111271.this.audioService.getPlaylist();
                    // Decided before this activity's list is replaced: the service follows the new
                    // list when it has no list or is on the old one. autoPlay is true only with a
                    // service, so the later service calls are reached only when it exists.
                    autoPlay = first == null || first.matches(Radio111271.this.playlist);
                } else {
                    autoPlay = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio111271.this.getPlaylistModeSetting();
                Playlist loaded = Radio111271_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Radio111271.this.playlist = loaded;
                    Radio111271.this.playlist.repeatMode = repeatMode;
                    Radio111271.this.playlist.shuffleMode = shuffleMode;
                    Radio111271.this.syncServicePlaylist(Radio111271.this.playlist);
                    Radio111271.this.setupPlaylistView();
                    // A loaded list is saved back again, while an expanded one is saved by the
                    // manager itself because expandPlaylist asks for that.
                    Radio111271.this.savePlaylist();
                    if (autoPlay) {
                        Radio111271.this.audioService.setPlaylist(Radio111271.this.playlist);
                        Radio111271.this.audioService.playerType = 3;
                    }

                    Radio111271.this.refreshPlaybackUi();
                    // A service already paused on this list makes the time blink, matching the
                    // connection callback.
                    if (Radio111271.this.audioService != null && Radio111271.this.isCurrentPlaylistPlaying() && Radio111271.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio111271.this.blinkTask != null) {
                        Radio111271.this.blinkTask.start();
                    }
                }

            } else if ("com.fenvanix.wisconsinusa.Radio111271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio111271.this.expandPlaylist();
            } else if ("com.fenvanix.wisconsinusa.Radio111271.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio111271.this.audioService != null) {
                    Playlist first = Radio111271.this.audioService.getPlaylist();
                    autoPlay = first == null || first.matches(Radio111271.this.playlist);
                } else {
                    autoPlay = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio111271.this.getPlaylistModeSetting();
                Playlist expanded = Radio111271_PlaylistManager.getLoadedPlaylist();
                if (expanded != null) {
                    Radio111271.this.playlist = expanded;
                    Radio111271.this.playlist.repeatMode = repeatMode;
                    Radio111271.this.playlist.shuffleMode = shuffleMode;
                    Radio111271.this.syncServicePlaylist(Radio111271.this.playlist);
                    Radio111271.this.setupPlaylistView();
                    if (autoPlay) {
                        Radio111271.this.audioService.setPlaylist(Radio111271.this.playlist);
                        Radio111271.this.audioService.playerType = 3;
                    }

                }

                Radio111271.this.stopRefreshProgress();
            } else if (!"com.fenvanix.wisconsinusa.Radio111271.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.fenvanix.wisconsinusa.Radio111271.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusCode = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");
                    if (statusCode != null) {
                        // A status that is not a PlaylistStatus constant makes valueOf throw
                        // IllegalArgumentException.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                        switch (status) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                return;
                            case ERROR_EXPANDING:
                                Radio111271.this.stopRefreshProgress();
                        }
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

    /**
     * Mirrors playback broadcasts into the controls, but only while the service is on this
     * activity's list. State changes update title, buttons, time, seek bar and blinking, and then
     * redraw every row. Position, now-playing text and error broadcasts update the time and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio111271.this.isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);
                // A missing or unknown state extra makes valueOf throw, NullPointerException for
                // null and IllegalArgumentException otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                RecyclerView.Adapter adapter;
                switch (state) {
                    case Preparing:
                        if (Radio111271.this.audioService != null) {
                            Radio111271.this.setTrackTitle(Radio111271.this.audioService.getNowPlayingText());
                        }

                        Radio111271.this.updatePlayPauseButtons(true);
                        if (Radio111271.this.blinkTask != null && Radio111271.this.currentTimeView != null) {
                            Radio111271.this.blinkTask.stop();
                            Radio111271.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (Radio111271.this.seekBar != null) {
                            Radio111271.this.seekBar.setProgress(0);
                        }

                        Radio111271.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (Radio111271.this.seekBar == null) {
                            Radio111271.this.seekBar = (SeekBar)Radio111271.this.findViewById(R.id.seekbar);
                        }

                        if (Radio111271.this.seekBar != null) {
                            Radio111271.this.seekBar.setProgress(0);
                        }

                        Radio111271.this.setCurrentTimeText("0:00");
                        Radio111271.this.updatePlayPauseButtons(false);
                        if (Radio111271.this.blinkTask != null && Radio111271.this.currentTimeView != null) {
                            Radio111271.this.blinkTask.stop();
                            Radio111271.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stopped player blanks the title unless it already reads no_track.
                        if (Radio111271.this.statusText != null && !Radio111271.this.statusText.equals(Radio111271.this.getString(R.string.no_track))) {
                            Radio111271.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio111271.this.refreshPlaybackUi();
                        Radio111271.this.updatePlayPauseButtons(true);
                        if (Radio111271.this.blinkTask != null && Radio111271.this.currentTimeView != null) {
                            Radio111271.this.blinkTask.stop();
                            Radio111271.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        Radio111271.this.updatePlayPauseButtons(false);
                        if (Radio111271.this.blinkTask != null) {
                            Radio111271.this.blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }

                adapter = Radio111271.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action)) {
                int seconds;
                if (Radio111271.this.seekBar != null) {
                    // SEEK_POSITION defaults to 0, which shows as 0:00.
                    seconds = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                    Radio111271.this.seekBar.setProgress(seconds);
                    String timeStamp = TimeFormatter.format(seconds);
                    Radio111271.this.setCurrentTimeText(timeStamp);
                } else {
                    seconds = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                    String timeStamp = TimeFormatter.format(seconds);
                    Radio111271.this.setCurrentTimeText(timeStamp);
                }

            } else if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // Empty text becomes the no_track string. Non-empty text is still blanked
                    // while the service is stopped and the title is not no_track, so a stopped
                    // player shows no stale track.
                    if (Radio111271.this.audioService != null && Radio111271.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio111271.this.statusText != null && !Radio111271.this.statusText.equals(Radio111271.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio111271.this.getString(R.string.no_track);
                }

                Radio111271.this.setTrackTitle(text);
            } else {
                if (!"com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action)) {
                        String message = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");
                        if (message != null) {
                            Radio111271.this.setTrackTitle(message);
                        }
                    }

                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        Radio111271 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Works from this.radio's playlist and services; nothing happens without a playlist
            // and a bound cache service.
            Playlist playlist = this.radio.playlist;
            boolean changed = false;
            if (playlist != null && this.radio.audioCacheService != null) {
                boolean isCacheEnabled = CacheConditions.isStorageAvailable();
                boolean isPrefetchEnabled = CacheConditions.canDownload();
                // With the playback service available, each item's cache flags are checked against
                // the files and against what the player is doing; without it only the file checks
                // run.
                if (this.radio.audioService != null) {
                    boolean isCurrentPlaylist = this.radio.playlist.matches(this.radio.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (isCurrentPlaylist) {
                        playingItem = this.radio.audioService.getCurrentItem();
                    } else {
                        // For a list other than the service's, sameItem has no effect, because
                        // every check that uses it also needs isCurrentPlaylist.
                        playingItem = AudioItem.empty();
                    }

                    int trackCount = this.radio.playlist.size();
                    changed = false;

                    // isCancelled is checked on every step, so cancel(true) from onStop stops the
                    // loop between items.
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            boolean sameItem = audioItem.isSameAs(playingItem);
                            if (this.radio.audioCacheService.contains(itemUri)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    // A cached flag with no file on disk, or with storage
                                    // unavailable, is cleared.
                                    if (!(isCacheEnabled && this.radio.cachedFileExists(cacheItem.fileName))) {
                                        this.radio.audioCacheService.setDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled && this.radio.cachedFileExists(cacheItem.fileName)) {
                                        this.radio.audioCacheService.setDownloaded(itemUri, true);
                                    } else {
                                        this.radio.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only when downloading is allowed,
                                // and never for live streams or items that cannot be downloaded.
                                if (isPrefetchEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.radio.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !sameItem)) {
                                    this.radio.audioCacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped player leaves its state as it is.
                            if (isCurrentPlaylist && sameItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        service = this.radio.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.radio.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.radio.audioService.isPaused()) {
                                        continue;
                                    }

                                    service = this.radio.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setState(itemUri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int trackCount = this.radio.playlist.size();
                    changed = false;

                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            if (this.radio.audioCacheService.contains(itemUri)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    if (isCacheEnabled && this.radio.cachedFileExists(cacheItem.fileName)) {
                                        // A cached item whose file still exists is correct and
                                        // does not count as a change.
                                        continue;
                                    }

                                    this.radio.audioCacheService.setDownloaded(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (isCacheEnabled && this.radio.cachedFileExists(cacheItem.fileName)) {
                                        this.radio.audioCacheService.setDownloaded(itemUri, true);
                                    } else {
                                        this.radio.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // Reports whether any cache state was written, so onPostExecute redraws only when
            // something changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // No redraw after cancellation or without a list view.
            if (!this.isCancelled() && changed && this.radio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }
}
