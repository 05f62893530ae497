/*
 * Runs a radio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * AudioListAdapter, and sends play, pause, stop, next and previous requests to AudioService as
 * start-service intents, while the title, time, seek bar and play/pause views follow the service's
 * broadcasts. When the list is expandable, its data comes from Radio111258_PlaylistManager, whose
 * LOAD, EXPAND and SAVE intents answer through local broadcasts handled by
 * PlaylistManagerReceiver; otherwise it is built at once from resource arrays. The bound service
 * reference, the playlist and the pending permission request code and index are shared state that
 * service callbacks, receivers and menu handlers read and replace. Context menu entries route
 * ringtone, share, track-info and cache actions, and ringtone requests pass a write-settings check
 * and a storage permission check before SetRingtoneService is started.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click, row-click and context-menu listener, so the same instance is
 * handed to the buttons and to AudioListAdapter, and every callback lands in methods of this class
 * that share its fields.
 */
public class Radio111258 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    /**
     * The list shown by the adapter. It is replaced when the playlist manager broadcasts a loaded
     * or expanded list, and by the service's own list object when that list matches on connect, so
     * the activity and the service can end up holding the same instance.
     */
    private Playlist playlist;

    private TextView trackTitleView;
    private TextView timeView;
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton stopButton;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable lists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when refresh progress was asked for before the menu item existed; onCreateOptionsMenu
     * applies it and updateRefreshMenu clears it once the item's action view is expanded.
     */
    private boolean refreshProgressPending;

    /**
     * Held only while the menu keeps the refresh item; null otherwise, which makes
     * updateRefreshMenu record the request instead of acting.
     */
    private MenuItem refreshMenuItem;

    /**
     * Taken from the binder in playbackConnection, null until then and set back to null in
     * onDestroy; almost every handler checks it before sending an intent to the service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;
    private CacheServiceHandle cacheStatus;

    private static boolean flagEnabled = true;

    /**
     * Request code (1, 2 or 3) and track index carried across the write-settings screen and the
     * runtime permission dialog; -1 in both means nothing is pending, and every outcome path
     * resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;

    /**
     * Station id used for the fallback share text when an item gives no description; onCreate
     * fills it from StationUtils while it is still -1.
     */
    int stationId = -1;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even without a view so onSaveInstanceState can store
     * it and the receiver can compare it with the no_track string.
     */
    private String statusText;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting values only; applyThemeColor replaces themeColor from the toolbar theme or a swatch
     * color before any view is tinted.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    /**
     * True between onServiceConnected and onStop or a disconnect. serviceStarting covers the time
     * after bindService and before the connection, so onStart does not bind a second time.
     */
    private boolean serviceBound = false;

    private Radio111258.CacheSyncTask cacheSyncTask;
    private boolean serviceStarting = false;
    private boolean playlistExpandable;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blink tick so the time view alternates between shown and hidden while
     * playback is paused.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created with the activity, so posted work runs on the activity's thread; the track-info
     * callbacks use it to show dialogs and toasts from task results.
     */
    private final Handler mainHandler = new Handler();
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * View inflated for dialog 2, kept so onPrepareDialog can fill its rows and
     * onSaveInstanceState can read its scroll position.
     */
    View trackInfoView;
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog; showTrackInfo or the info callback fills them, and
     * they are saved and restored so the dialog can be rebuilt after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True while the info dialog should be visible; OK and cancel clear it, and onPrepareDialog
     * fills nothing when it is false.
     */
    boolean trackInfoShowing;
    /**
     * Item whose info is being fetched. onPrepareDialog for dialog 3 reads it to start the fetch,
     * and it is saved as a parcelable so a recreated activity knows a fetch was running.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification; cleared after one
     * auto-play attempt, either in setupAdapter or in onServiceConnected.
     */
    private boolean autoPlayFirst;
    private boolean retainingConfig;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on first creation; -1
     * when absent or already used.
     */
    private int autoPlayTrack = -1;
    /**
     * Compared by isNewHtml with a stream URI before fetching stream metadata; restored from and
     * saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * One helper for all instances, used by isParentReachable.
     */
    private static AndromoActivity.ParentReachability parentHelper = new AndromoActivity.ParentReachability();

    /**
     * Builds share text for one item. With a title, the tags that are present follow in
     * parentheses, comma separated, in artist, album, year order. Title "Song", artist "Band",
     * year "1999" gives "Song (Band, 1999)". Remote items append a space and the URI. Without a
     * title the URI alone is used; a null item gives empty text. Non-empty text is wrapped in
     * the listening_to string; empty text is returned as it is.
     */
    private String describeItem(final AudioItem trackToShare) {
        String text = "";
        if (null != trackToShare) {
            final String titleText = trackToShare.title;
            if (null != titleText && titleText.length() > 0) {
                final String mp3ArtistTag = trackToShare.artist;
                final String mp3AlbumTag = trackToShare.album;
                final String mp3YearTag = trackToShare.year;
                final boolean haveArtistTag = (null != mp3ArtistTag && mp3ArtistTag.length() > 0);
                final boolean haveAlbumTag = (null != mp3AlbumTag && mp3AlbumTag.length() > 0);
                final boolean haveYearTag = (null != mp3YearTag && mp3YearTag.length() > 0);
                String md = titleText;
                // Commas go only between tags that are present: artist and year without an album
                // give "Band, 1999", and an album alone gives "(Album)".
                if (haveArtistTag || haveAlbumTag || haveYearTag) {
                    md += " (";
                    if (haveArtistTag) {
                        md += mp3ArtistTag;
                        if (haveAlbumTag) {
                            md += ", ";
                            md += mp3AlbumTag;
                            if (haveYearTag) {
                                md += ", ";
                                md += mp3YearTag;
                            }
                        } else if (haveYearTag) {
                            md += ", ";
                            md += mp3YearTag;
                        }
                    } else if (haveAlbumTag) {
                        md += mp3AlbumTag;
                        if (haveYearTag) {
                            md += ", ";
                            md += mp3YearTag;
                        }
                    } else if (haveYearTag) {
                        md += mp3YearTag;
                    }
                    md += ")";
                }
                // md always starts with the non-empty title here, so the URI is separated from it
                // by one space: "Song (Band) " followed by the URI.
                if (trackToShare.hasShareableUri()) {
                    if (md.length() > 0) {
                        md += " ";
                    }
                    md += trackToShare.uri;
                }
                text = md;
            } else {
                // Without a title no tags are used; a null or empty URI leaves the text empty, and
                // the method then returns empty rather than a bare listening_to string.
                final String fileName = trackToShare.uri;
                if (null != fileName && fileName.length() > 0) {
                    text = trackToShare.uri;
                }
            }
        }
        // Empty input stays empty so callers can test the length and fall back to the station
        // name, as both share handlers do.
        return text.length() > 0 ? getString(com.fenvanix.wisconsinusa.R.string.listening_to, text) : "";
    }

    /**
     * Records the request, then either asks for WRITE_EXTERNAL_STORAGE, showing a rationale dialog
     * first when the system suggests one, or, if the check passes, calls setRingtone at once.
     * Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, the values getRingtoneTypeLabel
     * accepts.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestIndex = trackIndex;
        // Any result other than 0 leads to a request; the method returns after it, and the answer
        // arrives in onRequestPermissionsResult, which reads the stored index.
        if (ContextCompat.checkSelfPermission((Context)this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(com.fenvanix.wisconsinusa.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // The pressed button arrives in which. Only -1 goes on to the system
                        // request, using the request code stored in the field; any other value
                        // drops the pending request.
                        switch (which) {
                            default: {
                                Radio111258.this.pendingRequestCode = -1;
                                Radio111258.this.pendingRequestIndex = -1;
                                return;
                            }
                            case -2: {
                                Radio111258.this.pendingRequestCode = -1;
                                Radio111258.this.pendingRequestIndex = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Radio111258.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio111258.this.pendingRequestCode);
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialog1) {
                        Radio111258.this.pendingRequestCode = -1;
                        Radio111258.this.pendingRequestIndex = -1;
                    }
                });
            } else {
                // No rationale needed: the system dialog is shown directly with the caller's
                // request code.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
            return;
        }
        // Permission already held. Code 3 becomes type 4, matching the alarm label; unknown codes
        // only clear the pending fields, and each branch clears them after acting.
        switch (requestCode) {
            default: {
                this.pendingRequestCode = -1;
                this.pendingRequestIndex = -1;
                break;
            }
            case 2: {
                this.setRingtone(trackIndex, 2);
                this.pendingRequestCode = -1;
                this.pendingRequestIndex = -1;
                break;
            }
            case 1: {
                this.setRingtone(trackIndex, 1);
                this.pendingRequestCode = -1;
                this.pendingRequestIndex = -1;
                break;
            }
            case 3: {
                this.setRingtone(trackIndex, 4);
                this.pendingRequestCode = -1;
                this.pendingRequestIndex = -1;
                break;
            }
        }

    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing maxAge in the
     * MAX_AGE_MILLISECS extra. The answer comes back as PLAYLIST_LOADED, handled by adopting the
     * list, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111258.PlaylistManager.action.LOAD", (Uri)null, (Context)this, Radio111258_PlaylistManager.class);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111258_playlist.json");
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Ends a track-info fetch: it is called from the metadata task's listener, from the asset-open
     * failure path and directly when a stream page is not new. The task and pending item are
     * cleared first so a later onSaveInstanceState stores no running fetch; the dialog work is
     * posted to the main handler because task callbacks may come from elsewhere.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats listenerStats) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post((Runnable)new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is the progress dialog; removing it before showing dialog 2 also
                    // forces it to be rebuilt next time.
                    Radio111258.this.removeDialog(3);
                    // Stats count only when they are not the shared empty instance, compared by
                    // reference. With a song title, the dialog title is the item title, a blank
                    // line, then the song: "Radio X", blank line, "Song".
                    if (listenerStats != null && listenerStats != ListenerStats.empty()) {
                        final String newline = System.getProperty("line.separator");
                        String currentListeners;
                        if (listenerStats.getSongTitle().length() > 0) {
                            currentListeners = item.title + newline + newline + listenerStats.getSongTitle();
                        } else {
                            currentListeners = item.title;
                        }
                        Radio111258.this.trackTitle = currentListeners;
                        // A nonzero streamStatus picks the online string and zero the offline one;
                        // the five lines status, current and unique listeners, peak, max and
                        // bitrate form the shoutcast block.
                        final String status = Radio111258.this.getString((listenerStats.streamStatus != 0) ? com.fenvanix.wisconsinusa.R.string.metadata_status_online : com.fenvanix.wisconsinusa.R.string.metadata_status_offline);
                        currentListeners = Radio111258.this.getString(com.fenvanix.wisconsinusa.R.string.metadata_current_listeners, new Object[] { listenerStats.currentListeners, listenerStats.uniqueListeners });
                        final String peakListeners = Radio111258.this.getString(com.fenvanix.wisconsinusa.R.string.metadata_peak_listeners, new Object[] { listenerStats.peakListeners });
                        final String maxListeners = Radio111258.this.getString(com.fenvanix.wisconsinusa.R.string.metadata_max_listeners, new Object[] { listenerStats.maxListeners });
                        final String bitRate = Radio111258.this.getString(com.fenvanix.wisconsinusa.R.string.metadata_bitrate, new Object[] { listenerStats.bitrate });
                        Radio111258.this.trackShoutcast = status + newline + currentListeners + newline + peakListeners + newline + maxListeners + newline + bitRate;
                    } else {
                        Radio111258.this.trackTitle = item.title;
                        Radio111258.this.trackShoutcast = "";
                    }
                    // Streams have no tags, so artist, album and year are cleared and
                    // onPrepareDialog hides those rows.
                    Radio111258.this.trackArtist = "";
                    Radio111258.this.trackAlbum = "";
                    Radio111258.this.trackYear = "";
                    Radio111258.this.trackDescription = item.description;
                    // A new item starts at the top; onSaveInstanceState updates the value from the
                    // live scroll view.
                    Radio111258.this.trackInfoScrollY = 0;
                    Radio111258.this.trackInfoShowing = true;
                    Radio111258.this.showDialog(2);
                    Radio111258.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's list and to the service's list, which may be a
     * different object, then stores its name under PLAYLIST_MODE so getPlaylistMode and later
     * builders use it. Menu callers pass null text and get no toast.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // After commit the stored value is what getPlaylistMode reads, so the next onClick
                // toggle starts from the new mode.
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service receives the mode through setRepeatMode.
     * Lists arriving from the playlist manager are given OFF regardless of what is stored here.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside touch goes to cancelListener instead, so callers clear pending state in both.
     */
    private void showConfirmDialog(final String theMessage, final DialogInterface.OnClickListener yesNoListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder((Context)this).setMessage(theMessage).setPositiveButton(17039370, (DialogInterface.OnClickListener)yesNoListener).setNegativeButton(17039360, (DialogInterface.OnClickListener)yesNoListener).setOnCancelListener((DialogInterface.OnCancelListener)cancelListener).create().show();
    }

    /**
     * A playing service counts only when it plays this list, so playback started from another list
     * leaves play visible here. The play and pause buttons always receive opposite visibility
     * values, and each view is looked up only when not yet cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && this.isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(com.fenvanix.wisconsinusa.R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(com.fenvanix.wisconsinusa.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * True for a non-null page that differs from lastBadHtml; null gives false, and while
     * lastBadHtml is null every non-null page counts as new.
     */
    private boolean isNewHtml(String page) {
        if (page != null && !page.equals(this.lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Stores the pending request and asks for confirmation. On -1 it opens the system screen for
     * modifying system settings for this package with request code 50; onActivityResult then
     * checks canWriteSettings and continues with the storage step. Any other button or a cancel
     * clears the pending fields.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestIndex = trackIndex;
        this.showConfirmDialog(this.getString(com.fenvanix.wisconsinusa.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    default: {
                        Radio111258.this.pendingRequestCode = -1;
                        Radio111258.this.pendingRequestIndex = -1;
                        return;
                    }
                    case -2: {
                        Radio111258.this.pendingRequestCode = -1;
                        Radio111258.this.pendingRequestIndex = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.fenvanix.wisconsinusa"));
                        Radio111258.this.startActivityForResult(intent, 50);
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(final DialogInterface dialog1) {
                Radio111258.this.pendingRequestCode = -1;
                Radio111258.this.pendingRequestIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the current track if the service plays the same list.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                // When equals reports the service's list to be the activity's own list, the index
                // search is skipped and only the playback state is copied.
                if (!currentPlaylist.equals((Object) this.playlist)) {
                    // A service list that does not match the new one is left alone: the method
                    // returns before setPlaylist, so another screen's playback is not replaced.
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if its item is the one playing; otherwise the
                    // playing item is looked up in the new list, first as an item and then by URI.
                    // Example: the service plays X while its index says 2; if indexOf(X) in the
                    // new list is 6, 6 becomes the current index.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so the adapter rows built
                // from it show the same state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * One Toast is kept and its text replaced, so a quick second message reuses the same toast;
     * empty or null text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText((Context)this, (CharSequence)"", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText((CharSequence)text);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means none was given: the toolbar theme's primary color is used, and
     * themeColor keeps its old value if the theme attribute resolves to 0. The accent starts as
     * the primary and is replaced by the theme's accent when available. Play, pause and stop icons
     * are tinted and the title and time texts colored with themeColor.
     */
    private void applyThemeColor(int color) {
        if (-1 == color) {
            final int toolbarStyle = ThemeUtils.resolveThemeAttr((Context)this, com.fenvanix.wisconsinusa.R.attr.toolbar_theme);
            if (0 != toolbarStyle) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle((Context)this, toolbarStyle));
                this.themeColor = color;
            }
        } else {
            this.themeColor = color;
        }
        this.themeAccentColor = this.themeColor;
        final int toolbarStyle2 = ThemeUtils.resolveThemeAttr((Context)this, com.fenvanix.wisconsinusa.R.attr.toolbar_theme);
        if (0 != toolbarStyle2) {
            this.themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle((Context)this, toolbarStyle2), this.themeColor);
        }
        final ImageView playImage = (ImageView)this.findViewById(com.fenvanix.wisconsinusa.R.id.play);
        if (null != playImage) {
            playImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView)this.findViewById(com.fenvanix.wisconsinusa.R.id.pause);
        if (null != pauseImage) {
            pauseImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(com.fenvanix.wisconsinusa.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        final TextView timeText = (TextView)this.findViewById(com.fenvanix.wisconsinusa.R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.themeColor);
        }
        final ImageView stopImage;
        if (null != (stopImage = (ImageView)this.findViewById(com.fenvanix.wisconsinusa.R.id.stop))) {
            stopImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and for type 1 a device with telephony. Each failure shows a long toast;
     * success hands the item, the playlist folder and the type to SetRingtoneService, whose
     * outcome arrives as RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtone(final int trackIndex, final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getRingtoneTypeLabel throws for types other than 1, 2 and 4, so callers
                        // convert request code 3 to 4 before calling here.
                        Toast.makeText((Context)this, (CharSequence)this.getString(com.fenvanix.wisconsinusa.R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeLabel(type) }), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == 1) {
                        Toast.makeText((Context)this, com.fenvanix.wisconsinusa.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent((Context)this, (Class)SetRingtoneService.class);
                        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText((Context)this, com.fenvanix.wisconsinusa.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText((Context)this, com.fenvanix.wisconsinusa.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText((Context)this, (CharSequence)this.getString(com.fenvanix.wisconsinusa.R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeLabel(type) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up only when not cached; onStop clears other cached views, and a missing
     * view makes this a no-op.
     */
    private void setTimeText(final String text) {
        if (this.timeView == null) {
            this.timeView = (TextView)this.findViewById(com.fenvanix.wisconsinusa.R.id.time_current);
        }
        if (this.timeView != null) {
            this.timeView.setText((CharSequence)text);
        }
    }

    /**
     * Sets the list's current index, then takes the item from the adapter; without an item at that
     * index nothing is sent. With a service, this list is installed, auto-play is turned off and a
     * play intent carrying TRACK_INDEX is started.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // recyclerView is assigned in onCreate, before any path that reaches playTrack.
        final AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item == null) {
            return;
        }
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass());
            intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes updatePlaybackUi fetch the now-playing text
            // again, since it only sets the title when this view is null.
            this.trackTitleView = null;
            // If the service is not bound yet, binding starts from the same intent, and
            // onServiceConnected later refreshes the controls; otherwise they are refreshed now.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.playbackConnection, 1);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is recorded even when no view exists, so onSaveInstanceState keeps the text
     * across recreation.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(com.fenvanix.wisconsinusa.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText((CharSequence)title);
        }
    }

    /**
     * Accepts the types setRingtone receives, 1, 2 and 4; any other value throws
     * IllegalArgumentException, including request code 3 if it were passed unconverted.
     */
    private String getRingtoneTypeLabel(final int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 1: {
                return this.getString(com.fenvanix.wisconsinusa.R.string.ringtone);
            }
            case 2: {
                return this.getString(com.fenvanix.wisconsinusa.R.string.notification_sound);
            }
            case 4: {
                return this.getString(com.fenvanix.wisconsinusa.R.string.alarm_sound);
            }
        }
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a fresh playlist from the asset path and the current shuffle mode, stores it as the
     * manager's current playlist, and asks the manager to expand it from the four track resource
     * arrays and save the result to the JSON file. Refresh progress is shown until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls hideRefreshMenu.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111258.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio111258_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio111258/radio_playlist_482859_504518_111258";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio111258_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", com.fenvanix.wisconsinusa.R.array.Radio111258_track_files);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", com.fenvanix.wisconsinusa.R.array.Radio111258_track_titles);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.fenvanix.wisconsinusa.R.array.Radio111258_track_descriptions);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.fenvanix.wisconsinusa.R.array.Radio111258_track_types);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111258_playlist.json");
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshMenu();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. The row
     * position saved under listIndex by savePlaybackState is scrolled to on every call. Auto-play
     * runs only when a playlist and a service both exist; before the service connects the flags
     * stay set for onServiceConnected.
     */
    private void setupAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, com.fenvanix.wisconsinusa.R.layout.audio_list_row_radio111258));
            } else {
                final AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences querySharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (querySharedPreferences != null) {
                final int scrollPos = querySharedPreferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(scrollPos);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                // A requested track wins over track 0. Playback starts only if the service is
                // stopped, or paused on a different list; example: service paused on this same
                // list, so nothing restarts but autoPlayTrack is still reset to -1.
                if (this.autoPlayTrack >= 0) {
                    final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayFirst) {
                    final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        this.playTrack(0);
                    }
                } else {
                    // With neither flag set, the method returns before clearing autoPlayFirst,
                    // which is already false.
                    return;
                }
                this.autoPlayFirst = false;
            }
        }
    }

    /**
     * Named file holding PLAYLIST_MODE and REPEAT_MODE, separate from the per-activity preferences
     * that hold listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.fenvanix.wisconsinusa.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved shuffle mode is used; without one the fallbacks below apply.
        final SharedPreferences prefs = this.getPrefs();
        // Enum.valueOf throws IllegalArgumentException if the stored text names no constant.
        final String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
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
     * Stores the first fully visible row, or 0 when none is fully visible, so setupAdapter can
     * scroll back; with a playlist also its playback state name and current index. Nothing is
     * saved while layoutManager is null.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            final int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            final int savedIndex = (index != -1) ? index : 0;
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", savedIndex);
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
     * True when a service is bound and its list matches this activity's list; the playback state
     * is not consulted, so a paused or stopped service also passes.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime check for this setting, so the method reports it as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite((Context)this);
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise any phone type other than 0
     * does.
     */
    private boolean hasTelephony() {
        final TelephonyManager systemService = (TelephonyManager)this.getSystemService("phone");
        return systemService == null || systemService.getPhoneType() != 0;
    }

    /**
     * With the item present its action view is expanded now; without it the wish is kept for
     * onCreateOptionsMenu.
     */
    private void updateRefreshMenu() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshProgressPending = false;
        } else {
            this.refreshProgressPending = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a later menu creation does not show
     * stale progress.
     */
    private void hideRefreshMenu() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshProgressPending = false;
    }

    /**
     * Does nothing unless a service is bound and plays this list. It shows the current position,
     * or 0:00 for -1 or no track, and while playing posts progressUpdater one second later on the
     * time view, which then keeps rescheduling itself. Called from onStart, the service
     * connection, playTrack and state broadcasts.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int currentPosition = this.audioService.getCurrentPosition();
                String message;
                if (currentPosition != -1) {
                    message = TimeFormatter.format(currentPosition);
                } else {
                    message = "0:00";
                }
                this.setTimeText(message);
                if (this.audioService.isPlaying() && this.timeView != null) {
                    this.timeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Publishes the activity's list as the manager's current playlist and asks it to save the JSON
     * file; onStop calls it for expandable lists unless a save is already running.
     */
    private void savePlaylistState() {
        final Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111258.PlaylistManager.action.SAVE", (Uri)null, (Context)this, Radio111258_PlaylistManager.class);
        intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111258_playlist.json");
        Radio111258_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        final String evt = getEventName();
        final String title = this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle((CharSequence)item.title);
                menu.add(6, index, 0, com.fenvanix.wisconsinusa.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.fenvanix.wisconsinusa.R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, com.fenvanix.wisconsinusa.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, com.fenvanix.wisconsinusa.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, com.fenvanix.wisconsinusa.R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, com.fenvanix.wisconsinusa.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.fenvanix.wisconsinusa.R.string.Radio111258_activity_title);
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
        // Class names of screens that can act as this activity's parent come from a resource
        // array.
        return this.getResources().getStringArray(com.fenvanix.wisconsinusa.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static helper for the "material" style.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingRequestIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (null != view) {
            switch (view.getId()) {
                case com.fenvanix.wisconsinusa.R.id.indicator_shuffle: {
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(com.fenvanix.wisconsinusa.R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(com.fenvanix.wisconsinusa.R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case com.fenvanix.wisconsinusa.R.id.indicator_repeat: {
                    // The current repeat mode is taken from the playlist, OFF when unset.
                    switch ((this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.fenvanix.wisconsinusa.R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.fenvanix.wisconsinusa.R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.fenvanix.wisconsinusa.R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }

                case com.fenvanix.wisconsinusa.R.id.next: {
                    // When the service plays this list, next is sent as a service action;
                    // otherwise only the local list index moves and the rows redraw, without
                    // starting playback. Previous works the same way.
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText((Context)this, com.fenvanix.wisconsinusa.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case com.fenvanix.wisconsinusa.R.id.prev: {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText((Context)this, com.fenvanix.wisconsinusa.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                // Stop and pause go to any bound service, even one playing another list.
                case com.fenvanix.wisconsinusa.R.id.stop: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
                    }
                    break;
                }
                case com.fenvanix.wisconsinusa.R.id.pause: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
                    }
                    break;
                }
                // Play installs this list in the service and starts at the list's current index,
                // or 0 without a list; the player type is sent both on the service field and as an
                // extra.
                case com.fenvanix.wisconsinusa.R.id.play: {
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass());
                        intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
                        this.startService(intent);
                        final String evt = getEventName();
                        final String title = this.getActivityTitleForAnalytics();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int selectedTrack = item.getItemId();
        if (-1 != selectedTrack) {
            switch (item.getGroupId()) {
                default: {
                    return super.onContextItemSelected(item);
                }
                case 1: {
                    // Without write-settings permission the settings request goes first and
                    // continues into the storage step through onActivityResult; with it, the
                    // storage step starts directly. A disabled feature still consumes the
                    // selection.
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, selectedTrack);
                        } else {
                            this.requestWriteSettingsPermission(1, selectedTrack);
                        }
                        return true;
                    }
                    return true;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, selectedTrack);
                        } else {
                            this.requestWriteSettingsPermission(2, selectedTrack);
                        }
                        return true;
                    }
                    return true;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, selectedTrack);
                        } else {
                            this.requestWriteSettingsPermission(3, selectedTrack);
                        }
                        return true;
                    }
                    return true;
                }
                case 4: {
                    if (this.shareEnabled) {
                        // Empty describeItem text, as for an item with no title and no URI, falls
                        // back to listening_to with the station name.
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem trackToShare = this.playlist.getItem(selectedTrack);
                            if (trackToShare != null) {
                                String message = this.describeItem(trackToShare);
                                if (message.length() == 0) {
                                    message = this.getString(com.fenvanix.wisconsinusa.R.string.listening_to, StationUtils.getStationName(this, this.stationId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", message);
                            } else {
                                Toast.makeText((Context)this, com.fenvanix.wisconsinusa.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText((Context)this, com.fenvanix.wisconsinusa.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                        return true;
                    }
                    return true;
                }
                // Stores the item and opens progress dialog 3; onPrepareDialog for that dialog
                // starts the actual fetch.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem trackToShare2 = this.playlist.getItem(selectedTrack);
                        if (trackToShare2 != null) {
                            trackToShare2.type.isLiveStream();
                            this.pendingTrackItem = trackToShare2;
                            this.showDialog(3);
                        }
                        return true;
                    }
                    return true;
                }
                // Pause and stop act only when the selected row is the current track of this list
                // in the service; otherwise the selection is consumed without effect.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedTrack)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
                        return true;
                    }
                    return true;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedTrack)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
                        return true;
                    }
                    return true;
                }
                // Groups 14 and 15 both play the track, then reach the shared tail after the
                // switch.
                case 14:
                case 15: {
                    this.playTrack(selectedTrack);
                    break;
                }
                // Resets the cached length of the track's URI. If the row is the current track of
                // this list, playback is stopped first; the rows redraw when anything changed.
                // Without a cache service the current track is still stopped.
                case 18: {
                    boolean moved = false;
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedTrack)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.cacheService != null) {
                                this.cacheService.setLength(this.playlist.getUri(selectedTrack), 0);
                            }
                            moved = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setLength(this.playlist.getUri(selectedTrack), 0);
                            moved = true;
                        }
                        if (moved) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                        return true;
                    }
                    return true;
                }
                // Cancels a running download of the item's URI; it needs the bound cache service
                // and does nothing otherwise.
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem audioItem = this.playlist.getItem(selectedTrack);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                        return true;
                    }
                    return true;
                }
                // Download then play: builds a play intent for AudioService with track index,
                // player type, playlist id, the manager's action prefix, an optional title and a
                // PendingIntent that reloads the saved playlist. That intent is wrapped in a
                // PendingIntent the cache fires after the download. Without a bound cache service
                // the request goes to AudioCacheService as a DOWNLOAD intent.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(selectedTrack);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes from RequestCodes.next keep each PendingIntent
                            // distinct; with flags 0 a matching existing PendingIntent would be
                            // returned with its old extras, so an earlier track's index could be
                            // played.
                            final int requestCode = RequestCodes.next();
                            final Playlist playlist = this.playlist;
                            final String s = audioItem.title;
                            final Intent intent = new Intent("com.fenvanix.wisconsinusa.audio.action.PLAY", (Uri)null, (Context)this, (Class)AudioService.class);
                            intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", selectedTrack);
                            intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111258_PlaylistManager.getActionPrefix());
                            if (null != s && !s.isEmpty()) {
                                intent.putExtra("com.fenvanix.wisconsinusa.extra.TITLE", s);
                            }
                            final Intent loadIntent = Radio111258_PlaylistManager.createLoadIntent((Context)this, "Radio111258_playlist.json");
                            intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService((Context)this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent autoplayIntent = PendingIntent.getService((Context)this, requestCode, intent, 0);
                            if (null != autoplayIntent) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    final Intent cacheIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    this.startService(cacheIntent);
                                }
                            } else {
                                Toast.makeText((Context)this, com.fenvanix.wisconsinusa.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // Success breaks out of the switch into the shared tail, which returns
                            // true.
                            break;
                        }
                    }
                    return true;
                }
                // Deletes the cached file through the bound service, or by a DELETE intent to
                // AudioCacheService when not bound.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(selectedTrack);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteDownload(audioItem.uri);
                                return true;
                            }
                            final Intent cacheIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
                            this.startService(cacheIntent);
                            return true;
                        }
                    }
                    return true;
                }
                // Plain download without autoplay, limited like group 11 to downloadable items
                // that are not live streams.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(selectedTrack);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri);
                                return true;
                            }
                            final Intent cacheIntent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                            return true;
                        }
                    }
                    return true;
                }
            }
            // Shared tail for groups that break out of the switch; it returns true.
            final String evt = getEventName();
            final String title = this.getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance((Context)this);
        this.setToolbarTitle(com.fenvanix.wisconsinusa.R.string.Radio111258_activity_title);
        final ViewStub controlsStub = (ViewStub)this.findViewById(com.fenvanix.wisconsinusa.R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(com.fenvanix.wisconsinusa.R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(com.fenvanix.wisconsinusa.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(com.fenvanix.wisconsinusa.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(com.fenvanix.wisconsinusa.R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener((View.OnClickListener)this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(com.fenvanix.wisconsinusa.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager((Context) this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = StationUtils.getStationId((Context) this);
        }
        boolean statusEnded = false;
        // Restores the fields written by onSaveInstanceState under the same keys; a saved pending
        // item means a fetch was running when the activity was destroyed.
        if (savedInstanceState != null) {
            this.trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            statusEnded = (null != this.pendingTrackItem);
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (null != this.statusText) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        final Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on first creation, so recreating the activity does not
            // start the track again.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from a notification skips playing track 0; a recreated activity skips it as
        // well.
        this.autoPlayFirst = (savedInstanceState == null && !fromNotification);
        if (!Radio111258_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable((Context) this, com.fenvanix.wisconsinusa.R.array.Radio111258_track_types, com.fenvanix.wisconsinusa.R.array.Radio111258_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A track-info dialog that was showing or being fetched gives a max age of 0;
                // otherwise 86400000 is passed.
                final long delay = (this.trackInfoShowing || statusEnded) ? 0L : 86400000L;
                this.loadPlaylist(delay);
            } else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio111258/radio_playlist_482859_504518_111258";
                final Playlist.PlaylistExpander loadedBuilder = builder.withResources(this, com.fenvanix.wisconsinusa.R.array.Radio111258_track_files, com.fenvanix.wisconsinusa.R.array.Radio111258_track_titles,
                        com.fenvanix.wisconsinusa.R.array.Radio111258_track_descriptions, com.fenvanix.wisconsinusa.R.array.Radio111258_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = this.getPlaylistMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.ownerClassName = this.getClass().getName();
                final Playlist nonHls = loadedBuilder.build();
                this.playlist = nonHls;
                this.setupAdapter();
            }
        } else {
            // While the manager is loading, only a fresh start recomputes the expandable flag;
            // after recreation the restored values stand.
            if (savedInstanceState == null) {
                final boolean b = Playlist.isExpandable((Context) this, com.fenvanix.wisconsinusa.R.array.Radio111258_track_types, com.fenvanix.wisconsinusa.R.array.Radio111258_track_files);
                this.playlistExpandable = b;
                this.needRefreshAction = b;
            }
            if (Radio111258_PlaylistManager.isExpanding(this)) {
                this.updateRefreshMenu();
            }
        }
        this.setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(com.fenvanix.wisconsinusa.R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColor for the theme's primary color; onToolbarSwatchReady may later
        // pass a real color.
        this.applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                return (Dialog)new AlertDialog.Builder((Context)this).setTitle(com.fenvanix.wisconsinusa.R.string.track_info_dialog_title).setView(this.trackInfoView = LayoutInflater.from((Context)this).inflate(com.fenvanix.wisconsinusa.R.layout.audio_track_info, null)).setPositiveButton(17039370, (DialogInterface.OnClickListener) new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        Radio111258.this.trackInfoShowing = false;
                    }
                }).setOnCancelListener((DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialog) {
                        Radio111258.this.trackInfoShowing = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog;
                (progressDialog = new ProgressDialog((Context)this)).setMessage((CharSequence)this.getString(com.fenvanix.wisconsinusa.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener((DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialog) {
                        if (Radio111258.this.trackInfoTask != null) {
                            Radio111258.this.trackInfoTask.cancel(true);
                            Radio111258.this.trackInfoTask = null;
                            Radio111258.this.pendingTrackItem = null;
                            Radio111258.this.removeDialog(3);
                        }
                    }
                });
                return (Dialog)progressDialog;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(com.fenvanix.wisconsinusa.R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem menuItem = menu.findItem(com.fenvanix.wisconsinusa.R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(com.fenvanix.wisconsinusa.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.fenvanix.wisconsinusa.R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.fenvanix.wisconsinusa.R.id.refresh);
            if (this.refreshProgressPending) {
                this.updateRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.fenvanix.wisconsinusa.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout view = (LinearLayout) this.findViewById(com.fenvanix.wisconsinusa.R.id.contentAdLayout);
        AdHelper.loadAd(this, view);
    }

    @Override
    protected void onDestroy() {
        if (null != this.trackInfoTask) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean optionsItemSelected = false;
        switch (item.getItemId()) {
            default: {
                optionsItemSelected = false;
                break;
            }
            case com.fenvanix.wisconsinusa.R.id.goto_current_track: {
                Toast.makeText((Context)this, com.fenvanix.wisconsinusa.R.string.no_current_track, Toast.LENGTH_LONG).show();
                optionsItemSelected = true;
                break;
            }
            case com.fenvanix.wisconsinusa.R.id.refresh: {
                // Refresh saves the scroll position first, then rebuilds the list from the source
                // through expandPlaylist.
                this.savePlaybackState();
                this.expandPlaylist();
                final String evt = getEventName();
                final String title = this.getActivityTitleForAnalytics();
                optionsItemSelected = true;
                break;
            }
            case com.fenvanix.wisconsinusa.R.id.share: {
                // Share text prefers the service's now-playing text, unless it equals no_track,
                // plus the current item's shareable URI. Without a current service track it
                // describes the list's current item; empty text falls back to the station name.
                String text = "";
                if (null != this.audioService && this.audioService.hasCurrentTrack()) {
                    final String title2 = this.audioService.getNowPlayingText();
                    if (title2 != null && title2.length() > 0 && !title2.equals(this.getString(com.fenvanix.wisconsinusa.R.string.no_track))) {
                        text = this.getString(com.fenvanix.wisconsinusa.R.string.listening_to, title2);
                    }
                    final AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (null != currentTrack && currentTrack.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentTrack.uri;
                    }
                } else if (null != this.playlist && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = this.getString(com.fenvanix.wisconsinusa.R.string.listening_to, StationUtils.getStationName(this, this.stationId));
                }
                final Intent intent;
                (intent = new Intent("android.intent.action.SEND")).setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                optionsItemSelected = true;
                break;
            }
            // The repeat items need a playlist; without one they fall through to the superclass.
            case com.fenvanix.wisconsinusa.R.id.repeat_mode_all: {
                if (null != this.playlist) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    optionsItemSelected = true;
                    break;
                }
                break;
            }
            case com.fenvanix.wisconsinusa.R.id.repeat_mode_single: {
                if (null != this.playlist) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    optionsItemSelected = true;
                    break;
                }
                break;
            }
            case com.fenvanix.wisconsinusa.R.id.repeat_mode_off: {
                if (null != this.playlist) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    optionsItemSelected = true;
                    break;
                }
                break;
            }
            case com.fenvanix.wisconsinusa.R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                optionsItemSelected = false;
                break;
            }
            case com.fenvanix.wisconsinusa.R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                optionsItemSelected = false;
                break;
            }
            case com.fenvanix.wisconsinusa.R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
                }
                optionsItemSelected = true;
                break;
            }
        }
        return optionsItemSelected || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (!this.trackInfoShowing || null == this.trackInfoView) {
                return;
            }
            final TextView titleTextView = (TextView)this.trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.title_text);
            if (titleTextView != null) {
                // A null or empty title shows the track_has_no_title string.
                titleTextView.setText((CharSequence)((this.trackTitle != null && this.trackTitle.length() > 0) ? this.trackTitle : this.getString(com.fenvanix.wisconsinusa.R.string.track_has_no_title)));
            }
            final View artistHeading = this.trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.artist_line);
            final TextView artistTextView = (TextView)this.trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.artist_text);
            if (this.trackArtist != null && this.trackArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(0);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(0);
                }
                if (artistTextView != null) {
                    artistTextView.setText((CharSequence)this.trackArtist);
                    artistTextView.setVisibility(0);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(8);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(8);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(8);
                }
            }
            final View albumHeading = this.trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.album_line);
            final TextView albumTextView = (TextView)this.trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.album_text);
            if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(0);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(0);
                }
                if (albumTextView != null) {
                    albumTextView.setText((CharSequence)this.trackAlbum);
                    albumTextView.setVisibility(0);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(8);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(8);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(8);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.year_line);
            final TextView yearTextView = (TextView)this.trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.year_text);
            if (this.trackYear != null && this.trackYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(0);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(0);
                }
                if (yearTextView != null) {
                    yearTextView.setText((CharSequence)this.trackYear);
                    yearTextView.setVisibility(0);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(8);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(8);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(8);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.shoutcast_line);
            final TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.shoutcast_text);
            if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(0);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(0);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText((CharSequence)this.trackShoutcast);
                    shoutcastTextView.setVisibility(0);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(8);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(8);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(8);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.description_line);
            final TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.description_text);
            if (this.trackDescription != null && this.trackDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(0);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(0);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText((CharSequence)this.trackDescription);
                    descriptionTextView.setVisibility(0);
                    final ScrollView scrollview;
                    // The scroll is posted so it runs after the view has been laid out with the
                    // description text.
                    if (null != (scrollview = (ScrollView)this.trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.scrollview))) {
                        scrollview.post((Runnable)new Runnable() {
                            @Override
                            public final void run() {
                                scrollview.scrollTo(0, Radio111258.this.trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(8);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(8);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(8);
                }
            }
        } else if (id == 3) {
            final AudioItem trackItem;
            if (null != (trackItem = this.pendingTrackItem)) {
                if (trackItem.type.isLiveStream()) {
                    // A stream page equal to lastBadHtml skips the network fetch and shows the
                    // dialog with the empty stats, so only the item title and description appear.
                    if (this.isNewHtml(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        this.trackInfoTask = new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {
                            public final void onResult(final ListenerStats result) {
                                Radio111258.this.showTrackInfo(trackItem, result);
                            }
                        });
                        // The task's result reaches showTrackInfo, which removes this progress
                        // dialog and shows dialog 2.
                        this.trackInfoTask.execute(new String[] { trackItem.uri });
                    } else {
                        this.showTrackInfo(trackItem, ListenerStats.empty());
                    }
                } else {
                    this.pendingTrackItem = trackItem;
                    // For files the dialog shows the item's title and description with the
                    // loader's tags.
                    final TrackInfoCallback loader = new TrackInfoCallback() {
                        public final void onTrackInfo(final TrackInfo info) {
                            new Radio111258_TrackInfoCallback(Radio111258.this, trackItem).onTrackInfo(info);
                        }
                    };
                    // Assets are opened inside the playlist folder: folder "music" and file
                    // "a.mp3" give "music/a.mp3"; a null or empty folder uses the file name alone.
                    if (trackItem.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(loader);
                        this.trackInfoTask = assetTask;
                        try {
                            final String fileName = trackItem.uri;
                            final String folder = (this.playlist != null) ? this.playlist.folder : null;
                            final String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio111258.this.showTrackInfo(trackItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        (this.trackInfoTask = new StreamInfoTask(loader)).execute(new String[] { trackItem.uri });
                    }
                }
            } else if (null != this.mainHandler) {
                // Without a pending item an error toast is posted instead of starting a fetch.
                this.mainHandler.post((Runnable) new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText((Context) Radio111258.this, com.fenvanix.wisconsinusa.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRequestIndex, 4);
                    break;
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRequestIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRequestIndex, 2);
                    break;
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Radio111258_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        if (this.trackInfoShowing && null != this.trackInfoView) {
            final View scroller;
            if (null != (scroller = this.trackInfoView.findViewById(com.fenvanix.wisconsinusa.R.id.scrollview))) {
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY = scroller.getScrollY());
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound) {
            if (!this.serviceStarting) {
                this.serviceStarting = true;
                final Intent intent = new Intent("com.fenvanix.wisconsinusa.audio.action.START", (Uri)null, (Context)this, (Class)AudioService.class);
                intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 3);
                this.bindService(intent, this.playbackConnection, 1);
            }
        }
        if (null == this.audioReceiver) {
            final IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.wisconsinusa.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (null != this.audioReceiver) {
                this.localBroadcastManager.registerReceiver((BroadcastReceiver)this.audioReceiver, filter);
            }
        }
        if (null == this.ringtoneReceiver) {
            final IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver((BroadcastReceiver)this.ringtoneReceiver, filter);
            }
        }
        if (null == this.playlistReceiver) {
            final IntentFilter filter = new IntentFilter("com.fenvanix.wisconsinusa.Radio111258.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111258.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.wisconsinusa.Radio111258.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (null != this.playlistReceiver) {
                this.localBroadcastManager.registerReceiver((BroadcastReceiver)this.playlistReceiver, filter);
            }
        }
        // Refreshes the controls for a service that is already bound; a new binding refreshes them
        // in onServiceConnected.
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio111258_PlaylistManager.isSaving(this)) {
            this.savePlaylistState();
        }
        if (null != this.cacheSyncTask) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver((BroadcastReceiver)this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver((BroadcastReceiver)this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver((BroadcastReceiver)this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshMenu();
        if (null != this.blinker) {
            this.blinker.stop();
        }
        if (null != this.timeView) {
            this.timeView.setVisibility(0);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int accentColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            final LinearLayout headerLayout = (LinearLayout)this.findViewById(com.fenvanix.wisconsinusa.R.id.music_controls);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.fenvanix.wisconsinusa.R.layout.audio_main);
    }

    // Reconciles the cache state of each playlist item with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The owning activity; it must be set before execute, since every step reads its playlist
         * and services from the background thread.
         */
        Radio111258 activity;

        /**
         * For each item, a cached entry whose file is missing is marked not downloaded, and a
         * DOWNLOADED entry is confirmed or reset to NONE by checking the file. With a service
         * bound, QUEUED items are downloaded when caching is allowed, stale PLAYING or STREAMING
         * states become STOPPED, and the current track follows the service. The result tells
         * whether anything changed.
         */
        protected final Object doInBackground(final Object[] array) {
            boolean updatedSomething = false;
            if (null != activity.playlist && null != activity.cacheService) {
                // Holds the result of isStorageAvailable; when false, every file check fails and
                // cached entries are marked not downloaded.
                final boolean networkConnected = CacheConditions.isStorageAvailable();
                final boolean cachingAllowed = CacheConditions.canDownload();
                if (activity.audioService != null) {
                    final boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int n = activity.playlist.size();
                    // isCancelled is checked for each item, so a cancel from onStop ends the loop
                    // early.
                    for (int index = 0; index < n && !isCancelled(); ++index) {
                        final AudioItem trackItem = activity.playlist.getItem(index);
                        if (null != trackItem) {
                            final String uriString = trackItem.uri;
                            final boolean current = trackItem.isSameAs(currentItem);
                            if (activity.cacheService.contains(uriString)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uriString);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (networkConnected && null != activity.cacheService && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final String localUriString = activity.cacheService.getPath(cacheItem.fileName);
                                        if (new File(localUriString).exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uriString, false);
                                        updatedSomething = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheReady = false;
                                    if (networkConnected && null != activity.cacheService && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final String localUriString = activity.cacheService.getPath(cacheItem.fileName);
                                        if (new File(localUriString).exists()) {
                                            cacheReady = true;
                                        }
                                    }
                                    if (cacheReady) {
                                        activity.cacheService.setDownloaded(uriString, true);
                                    }
                                    else {
                                        activity.cacheService.setState(uriString, CacheItem.CacheState.NONE);
                                    }
                                    updatedSomething = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (cachingAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.download(trackItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing || !current)) {
                                    activity.cacheService.setState(uriString, CacheItem.CacheState.STOPPED);
                                    updatedSomething = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged when stopped.
                            if (playing && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uriString, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setState(uriString, CacheItem.CacheState.PLAYING);
                                    }
                                    updatedSomething = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uriString, CacheItem.CacheState.PAUSED);
                                    updatedSomething = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file checks run, with no download or
                    // play-state updates.
                    final int n2 = activity.playlist.size();
                    for (int n3 = 0; n3 < n2 && !isCancelled(); ++n3) {
                        final AudioItem currentItem = activity.playlist.getItem(n3);
                        if (null != currentItem) {
                            final String uriString2 = currentItem.uri;
                            if (activity.cacheService.contains(uriString2)) {
                                final CacheItem cacheItem2 = activity.cacheService.getItem(uriString2);
                                if (cacheItem2.cached) {
                                    boolean fileExists2 = false;
                                    if (networkConnected && null != activity.cacheService && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0) {
                                        final String localUriString2 = activity.cacheService.getPath(cacheItem2.fileName);
                                        if (new File(localUriString2).exists()) {
                                            fileExists2 = true;
                                        }
                                    }
                                    if (!fileExists2) {
                                        activity.cacheService.setDownloaded(uriString2, false);
                                        updatedSomething = true;
                                    }
                                }
                                else if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheReady2 = false;
                                    if (networkConnected && null != activity.cacheService && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0) {
                                        final String localUriString2 = activity.cacheService.getPath(cacheItem2.fileName);
                                        if (new File(localUriString2).exists()) {
                                            cacheReady2 = true;
                                        }
                                    }
                                    if (cacheReady2) {
                                        activity.cacheService.setDownloaded(uriString2, true);
                                    }
                                    else {
                                        activity.cacheService.setState(uriString2, CacheItem.CacheState.NONE);
                                    }
                                    updatedSomething = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(updatedSomething);
        }

        protected final void onCancelled() {
        }

        /**
         * Rows redraw only when something changed and the task was not cancelled.
         */
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean)o;
            if (!isCancelled() && b && null != activity.recyclerView) {
                final RecyclerView.Adapter adapter;
                if (null != (adapter = activity.recyclerView.getAdapter())) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * All broadcasts are ignored unless the service plays this list. STATE_CHANGED updates
         * title, buttons, seek bar, time and blinking for the new state and then redraws the rows;
         * POSITION_CHANGED moves the seek bar and time; NOW_PLAYING_TEXT_CHANGED sets the title;
         * ERROR shows its message as the title.
         */
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio111258.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
                final int playerType = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is null or not a constant name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (null != Radio111258.this.audioService) {
                            Radio111258.this.setTrackTitle(Radio111258.this.audioService.getNowPlayingText());
                        }
                        Radio111258.this.updatePlayPauseButtons(true);
                        if (null != Radio111258.this.blinker && null != Radio111258.this.timeView) {
                            Radio111258.this.blinker.stop();
                            Radio111258.this.timeView.setVisibility(0);
                        }
                        if (null != Radio111258.this.seekBar) {
                            Radio111258.this.seekBar.setProgress(0);
                        }
                        Radio111258.this.setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        Radio111258.this.updatePlaybackUi();
                        Radio111258.this.updatePlayPauseButtons(true);
                        if (null != Radio111258.this.blinker && null != Radio111258.this.timeView) {
                            Radio111258.this.blinker.stop();
                            Radio111258.this.timeView.setVisibility(0);
                            break;
                        }
                        break;
                    }
                    // Paused starts the blinking time; Preparing, Playing and Stopped stop it and
                    // restore the time view.
                    case Paused: {
                        Radio111258.this.updatePlayPauseButtons(false);
                        if (null != Radio111258.this.blinker) {
                            Radio111258.this.blinker.start();
                            break;
                        }
                        break;
                    }
                    case Stopped: {
                        if (null == Radio111258.this.seekBar) {
                            Radio111258.this.seekBar = (SeekBar) Radio111258.this.findViewById(com.fenvanix.wisconsinusa.R.id.seekbar);
                        }
                        if (null != Radio111258.this.seekBar) {
                            Radio111258.this.seekBar.setProgress(0);
                        }
                        Radio111258.this.setTimeText("0:00");
                        Radio111258.this.updatePlayPauseButtons(false);
                        if (null != Radio111258.this.blinker && null != Radio111258.this.timeView) {
                            Radio111258.this.blinker.stop();
                            Radio111258.this.timeView.setVisibility(0);
                        }
                        // After a stop the title is cleared, unless the status is null or already
                        // shows no_track.
                        if (null != Radio111258.this.statusText && !Radio111258.this.statusText.equals(Radio111258.this.getString(com.fenvanix.wisconsinusa.R.string.no_track))) {
                            Radio111258.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter;
                if (null != (adapter = Radio111258.this.recyclerView.getAdapter())) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != Radio111258.this.seekBar) {
                    final int position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                    Radio111258.this.seekBar.setProgress(position);
                    Radio111258.this.setTimeText(TimeFormatter.format(position));
                }
                else {
                    final int position = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
                    Radio111258.this.setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlayingText = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
                String showText;
                if (null == nowPlayingText || nowPlayingText.length() == 0) {
                    showText = Radio111258.this.getString(com.fenvanix.wisconsinusa.R.string.no_track);
                }
                else {
                    showText = nowPlayingText;
                    // While stopped, a new text over a real status clears the title, matching the
                    // stop handling; the text is shown as is only when the status is null or
                    // no_track.
                    if (null != Radio111258.this.audioService && Radio111258.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && null != Radio111258.this.statusText && !Radio111258.this.statusText.equals(Radio111258.this.getString(com.fenvanix.wisconsinusa.R.string.no_track))) {
                        showText = "";
                    }
                }
                Radio111258.this.setTrackTitle(showText);
            }
            else if (!"com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(action) && "com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");
                if (null != message) {
                    Radio111258.this.setTrackTitle(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * LOADED and EXPANDED take the manager's current playlist, reset repeat to OFF and reapply
         * the stored shuffle mode, sync it into the service and rebind the adapter. LOADED also
         * saves the list and refreshes the controls; NOT_LOADED falls back to expanding; an
         * ERROR_EXPANDING status hides refresh progress.
         */
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.fenvanix.wisconsinusa.Radio111258.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service with the
                // old list: true when the service has no list or plays the list being replaced.
                final boolean updatePlayer = Radio111258.this.audioService != null && (Radio111258.this.audioService.getPlaylist() == null || Radio111258.this.audioService.getPlaylist().matches(Radio111258.this.playlist));
                final Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode currentShuffleMode = Radio111258.this.getPlaylistMode();
                final Playlist playlist = Radio111258_PlaylistManager.getCurrentPlaylist();
                if (null != playlist) {
                    Radio111258.this.playlist = playlist;
                    Radio111258.this.playlist.repeatMode = currentRepeatMode;
                    Radio111258.this.playlist.shuffleMode = currentShuffleMode;
                    Radio111258.this.syncServicePlaylist(Radio111258.this.playlist);
                    Radio111258.this.setupAdapter();
                    // Saving right after adoption keeps the JSON file in step with the list now
                    // shown.
                    Radio111258.this.savePlaylistState();
                    if (updatePlayer) {
                        Radio111258.this.audioService.setPlaylist(Radio111258.this.playlist);
                        Radio111258.this.audioService.playerType = 3;
                    }
                    Radio111258.this.updatePlaybackUi();
                    // Resumes the blinking time if the service is paused on this list.
                    if (Radio111258.this.audioService != null && Radio111258.this.isPlayingThisPlaylist() && Radio111258.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio111258.this.blinker != null) {
                        Radio111258.this.blinker.start();
                    }
                }
            }
            else if ("com.fenvanix.wisconsinusa.Radio111258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio111258.this.expandPlaylist();
            }
            else if ("com.fenvanix.wisconsinusa.Radio111258.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updatePlayer = Radio111258.this.audioService != null && (Radio111258.this.audioService.getPlaylist() == null || Radio111258.this.audioService.getPlaylist().matches(Radio111258.this.playlist));
                final Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode currentShuffleMode = Radio111258.this.getPlaylistMode();
                final Playlist playlist = Radio111258_PlaylistManager.getCurrentPlaylist();
                if (null != playlist) {
                    Radio111258.this.playlist = playlist;
                    Radio111258.this.playlist.repeatMode = currentRepeatMode;
                    Radio111258.this.playlist.shuffleMode = currentShuffleMode;
                    Radio111258.this.syncServicePlaylist(Radio111258.this.playlist);
                    Radio111258.this.setupAdapter();
                    if (updatePlayer) {
                        Radio111258.this.audioService.setPlaylist(Radio111258.this.playlist);
                        Radio111258.this.audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when the manager had no playlist to hand over.
                Radio111258.this.hideRefreshMenu();
            }
            else {
                if ("com.fenvanix.wisconsinusa.Radio111258.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
                else if ("com.fenvanix.wisconsinusa.Radio111258.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String status = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");
                    if (null != status) {
                        // Enum.valueOf throws if the STATUS extra names no constant.
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_LOADING:
                            case ERROR_SAVING: {
                                break;
                            }
                            case ERROR_EXPANDING: {
                                Radio111258.this.hideRefreshMenu();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else if ("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * On connect it takes the service from the binder, refreshes the controls and reconciles the
     * playlists. If the service has a non-empty list matching this one, the activity adopts the
     * service's list object; if the service has no list or an empty one, it is given this list; a
     * different non-empty list is left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Radio111258.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio111258.this.serviceBound = true;
            Radio111258.this.updatePlaybackUi();
            if (null != Radio111258.this.audioService && Radio111258.this.isPlayingThisPlaylist() && Radio111258.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (null != Radio111258.this.blinker) {
                    Radio111258.this.blinker.start();
                }
            }
            if (null != Radio111258.this.playlist && null != Radio111258.this.audioService) {
                final Playlist currentPlaylist;
                if (null != (currentPlaylist = Radio111258.this.audioService.getPlaylist()) && currentPlaylist.size() != 0) {
                    if (Radio111258.this.playlist.matches(currentPlaylist)) {
                        // Sharing one list object means index and playback state changes made by
                        // the service show up in the adapter rows directly.
                        Radio111258.this.playlist = currentPlaylist;
                        Radio111258.this.audioService.playerType = 3;
                        Radio111258.this.audioService.setAutoPlay(false);
                        final RecyclerView.Adapter adapter;
                        if (null != (adapter = Radio111258.this.recyclerView.getAdapter())) {
                            ((AudioListAdapter)adapter).setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    Radio111258.this.audioService.setPlaylist(Radio111258.this.playlist);
                    Radio111258.this.audioService.playerType = 3;
                    Radio111258.this.audioService.setAutoPlay(false);
                }
                // An explicit track request wins over playing the first track. Both flags are
                // cleared so setupAdapter does not repeat the start. As in setupAdapter, playback
                // starts only when the service is stopped, or paused on a different list.
                final boolean canAutoPlay = Radio111258.this.audioService.isStopped()
                        || (Radio111258.this.audioService.isPaused() && !Radio111258.this.playlist.matches(Radio111258.this.audioService.getPlaylist()));
                if (Radio111258.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio111258.this.playTrack(Radio111258.this.autoPlayTrack);
                    }
                    Radio111258.this.autoPlayTrack = -1;
                    Radio111258.this.autoPlayFirst = false;
                }
                else if (Radio111258.this.autoPlayFirst) {
                    if (canAutoPlay) {
                        Radio111258.this.playTrack(0);
                    }
                    Radio111258.this.autoPlayFirst = false;
                }
            }
        }

        // Only clears the bound flag; audioService keeps its last reference until onDestroy.
        public final void onServiceDisconnected(final ComponentName componentName) {
            Radio111258.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect it merges audio_cache.dat into the cache, then selects Radio111258_cache.dat
        // as this screen's cache file.
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Radio111258.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio111258.this.cacheBound = true;
            Radio111258.this.cacheService.mergeCacheFile("audio_cache.dat");
            Radio111258.this.cacheService.selectCache("Radio111258_cache.dat");
        }

        public final void onServiceDisconnected(final ComponentName componentName) {
            // Disconnect clears the bound flag and the cache status handle but keeps the
            // cacheService reference.
            Radio111258.this.cacheBound = false;
            Radio111258.this.cacheStatus = null;
        }
    };
    /**
     * Each tick applies the current flag and then flips it, so the time view alternates between
     * shown and hidden while BlinkTimer runs; without a time view the flag is not flipped.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio111258.this.timeView != null) {
                Radio111258.this.timeView.setVisibility(Radio111258.this.timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio111258.this.timeBlinkVisible = !Radio111258.this.timeBlinkVisible;
            }
        }
    });
    /**
     * Shows the service position once and reschedules itself one second later while the service is
     * playing, so the chain ends when playback stops. With a seek bar it also moves the bar and
     * posts through it, otherwise through the time view; a position of -1 shows 0:00 and is passed
     * to the seek bar unchanged.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio111258.this.audioService != null) {
                if (Radio111258.this.seekBar != null) {
                    final int currentPosition = Radio111258.this.audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        Radio111258.this.seekBar.setProgress(currentPosition);
                        Radio111258.this.setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        Radio111258.this.seekBar.setProgress(currentPosition);
                        Radio111258.this.setTimeText("0:00");
                    }
                    if (Radio111258.this.audioService.isPlaying()) {
                        Radio111258.this.seekBar.postDelayed(Radio111258.this.progressUpdater, 1000L);
                    }
                }
                else {
                    final int currentPosition = Radio111258.this.audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        Radio111258.this.setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        Radio111258.this.setTimeText("0:00");
                    }
                    if (Radio111258.this.audioService.isPlaying()) {
                        Radio111258.this.timeView.postDelayed(Radio111258.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
}
