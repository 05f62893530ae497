/*
 * Runs the radio screen: an Android activity that lists the station playlist in a RecyclerView,
 * controls an AudioService through action intents and a bound connection, and mirrors the playback
 * state in its controls. onCreate either builds the playlist directly from resource arrays or asks
 * Radio111272_PlaylistManager to load or expand it. PlaylistManagerReceiver then takes the
 * finished playlist, hands it to the service and redraws the list. onStart binds the service and
 * registers the local broadcast receivers, and onStop saves, unbinds and unregisters them, so
 * receivers and the bound service act only between those two calls. Row context-menu actions fetch
 * track info in background tasks shown through two managed dialogs, set sounds after a two-step
 * permission flow, share text and drive the audio cache, while the playlist, the service reference
 * and the track-info fields are the state these paths share.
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
import android.graphics.Color;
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
 * Serves as the click listener for the control buttons and implements the adapter's item-click and
 * context-menu listener interfaces; refreshList passes the activity into the AudioListAdapter
 * constructor.
 */
public class Radio111272 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Set only by onToolbarSwatchReady when a background color other than -1 arrives, and then
	 * painted behind the music controls.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
	 * the instance state and compared with the no_track string to decide whether a stop blanks the
	 * title.
	 */
	private String statusText;

	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one reachability helper; isParentReachable
	 * queries it with the key "material".
	 */
	private static ParentReachability parentReachability = new ParentReachability();

	/**
	 * Starts as white; onCreate swaps in StationUtils.getStationId only while it is still white,
	 * and share texts pass it to StationUtils.getStationName for the fallback station text.
	 */
	int accentColor = Color.WHITE;
	/**
	 * Together with pendingRequestArg, this holds the sound request across the permission dialog,
	 * the system permission prompt and the settings screen; -1 in either means nothing is pending,
	 * and every outcome path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	/**
	 * Filled in by playlistConnection from the binder and set to null in onDestroy; callers check
	 * it for null because it stays null until the first connection.
	 */
	private AudioService audioService;
	/**
	 * Assigned by cacheConnection; the context-menu cache actions fall back to sending intents to
	 * AudioCacheService when it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;
	/**
	 * Assigned in onStart from PodcastPreferences; the intents in this class pass
	 * PLAYER_TYPE_STREAM rather than this field.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * One Toast is reused by showToast so a new message replaces the text of the visible one
	 * instead of queueing another toast.
	 */
	private Toast toast = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop so no cache sync outlives the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * White masked with 0xDFFFFFFF gives 0xDFFFFFFF: white with alpha 0xDF (223 of 255);
	 * applyToolbarColor overwrites it before the controls are tinted.
	 */
	private int accentTint = Color.WHITE & 0xDFFFFFFF;
	/**
	 * Starts like accentTint; applyToolbarColor sets it to accentTint or to the toolbar theme's
	 * accent color.
	 */
	private int toolbarTint = Color.WHITE & 0xDFFFFFFF;
	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog, filled in onPrepareDialog
	 * and read for its scroll offset in onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, restored by a posted scrollTo after layout; it is
	 * reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * These text fields feed the sections of the track-info dialog; a null or empty value hides
	 * the matching heading, line and text, and all of them survive recreation through the instance
	 * state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched, set before the progress dialog is shown and cleared when
	 * the result or a cancel arrives; a restored non-null value makes onCreate load the playlist
	 * with a max age of 0.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Running info task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * isNewHtml treats a uri equal to this value as already seen; volatile so a write on one
	 * thread is visible to reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * playlistBound turns true on connection; playlistBinding turns true when bindService is
	 * called, so onStart does not bind twice while a connection is still pending.
	 */
	private boolean playlistBound = false;
	private boolean playlistBinding = false;
	/**
	 * Result of Playlist.isExpandable for this activity's resource arrays; it decides whether
	 * onStop saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification; whichever of
	 * refreshList and onServiceConnected first has both a playlist and a service consumes it.
	 */
	private boolean autoPlayPending;
	/**
	 * The ringtone, notification, alarm and share flags decide which context-menu entries
	 * onCreateItemContextMenu adds, and onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Controls whether onCreateOptionsMenu pins the share item to the toolbar or removes it.
	 */
	private boolean shareAction = true;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu runs, and stays null when the refresh action is not needed,
	 * which is why the refresh animation has to be deferred.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when the refresh spinner should run but the menu item does not exist yet;
	 * onCreateOptionsMenu starts it later, and the value survives recreation.
	 */
	private boolean refreshing;
	/**
	 * Set when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only when
	 * this is true.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be visible; OK and cancel clear it, and a
	 * restored true forces onCreate to load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoLoader cacheService;
	private SeekBar seekBar;
	/**
	 * Visibility phase for the blinker; each tick applies the current value and then flips it.
	 */
	private boolean progressVisible = false;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Created with the activity, so posted runnables run on the thread that built the activity;
	 * task callbacks use it to reach the dialogs.
	 */
	final private Handler handler = new Handler();
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Row index to play from the EXTRA_AUTO_PLAY_TRACK extra on a fresh launch, -1 otherwise; when
	 * set it takes priority over autoPlayPending and is reset once it has been tried.
	 */
	private int autoPlayTrack = -1;

	// Blinks the elapsed time while playback is paused.
	private BlinkTimer trackBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				// Alternates the time view between visible and invisible on each tick: visible
				// when the phase is true, then the phase flips so the next tick hides it.
				if (progressVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				progressVisible = !progressVisible;
			}
		}
	});

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Builds share text for an item. Example: title "Song", album "LP", no year and comment "live"
	 * give "Song (LP, live)". An online item then gets a space and its uri appended. A non-empty
	 * result goes through R.string.listening_to; an empty one is returned as is.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String result = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String album = audioItem.album;
				String year = audioItem.year;
				// The last slot inside the parentheses is filled from audioItem.artist.
				String comment = audioItem.artist;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasComment = comment != null && comment.length() > 0;
				// With none of the three parts present, the title is used bare with no
				// parentheses.
				if (hasAlbum || hasYear || hasComment)
				{
					StringBuilder sb = new StringBuilder();
					sb.append(title);
					sb.append(" (");
					if (hasAlbum)
					{
						sb.append(album);
						if (hasYear)
						{
							sb.append(", ");
							sb.append(year);
						}
						if (hasComment)
						{
							sb.append(", ");
							sb.append(comment);
						}
					}
					else if (hasYear)
					{
						sb.append(year);
						if (hasComment)
						{
							sb.append(", ");
							sb.append(comment);
						}
					}
					else if (hasComment)
					{
						sb.append(comment);
					}
					sb.append(')');
					title = sb.toString();
				}
				// Only items that report a shareable uri get the uri appended after a space.
				if (!audioItem.hasShareableUri())
					result = title;
				else
				{
					if (title.length() > 0)
						title += " ";
					result = title + audioItem.uri;
				}
			}
			else
			{
				// With no title, the uri alone is used. With neither a title nor a uri, the result
				// stays empty.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
					result = audioItem.uri;
			}
		}
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	/**
	 * Records the request before any check so the dialog callbacks and onRequestPermissionsResult
	 * can read the row later; when storage permission is already granted, it maps the request code
	 * to a RingtoneManager type and calls setAsSound at once.
	 */
	private void saveAudioWithPermission(int requestCode, int rowNumber)
	{
		pendingRequestCode = requestCode;
		pendingRequestArg = rowNumber;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested
				// again once the user accepts it.

				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Yes button
								// Show the permission request
								ActivityCompat.requestPermissions(Radio111272.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							// Falls through to default, so the cancel button and any other button
							// both drop the pending request.
							case DialogInterface.BUTTON_NEGATIVE:
								// No button
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission is already granted

			// Save audio
			switch (requestCode)
			{
				case PERMISSIONS_REQUEST_SET_RINGTONE:
					setAsSound(rowNumber, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
					setAsSound(rowNumber, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
					setAsSound(rowNumber, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		// Reads the candidate parent class names from the activity_000_classes resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public final void onItemClick(int selectedTrackIndex) {
		// Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (selectedTrackIndex < 0)
			return;

		playTrack(selectedTrackIndex);

		String eventName = Radio111272.getEventName();
		String title = getActivityTitleForAnalytics();
	}

	/**
	 * Sends a LOAD action to the playlist manager service with the file name and the maximum
	 * accepted age; PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
	 * broadcasts with those names.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		final String playlistFileName = "Radio111272_playlist.json";
		Intent loadIntent = new Intent("com.fenvanix.wisconsinusa.Radio111272.PlaylistManager.action.LOAD", null, this, Radio111272_PlaylistManager.class);
		loadIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", playlistFileName);
		loadIntent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Called by the info-task callbacks and after a failed asset open; it clears the task state
	 * immediately and posts the dialog work to the handler, so dismissing the progress overlay and
	 * showing the info dialog happen on the handler's thread.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_OVERLAY_GETTING_TRACK_INFO);
					// The comparison with ListenerStats.empty() is by reference, so only null or
					// that same returned object counts as having no statistics.
					if (stats == null || stats == ListenerStats.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String lineSep = System.getProperty("line.separator");
						// Example: item title "Radio" and song title "Tune" give "Radio", two line
						// separators, then "Tune"; an empty song title leaves just "Radio".
						trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + stats.getSongTitle() : item.title;
						// Builds five lines: online or offline (any non-zero streamStatus counts
						// as online), current with unique listeners, peak, maximum and bitrate,
						// all filled in through format strings.
						trackInfoShoutcast =
							getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
								getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSep +
								getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSep +
									getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSep +
									getString(R.string.metadata_bitrate, stats.bitrate);
					}
					// Artist, album and year are emptied so onPrepareDialog hides those sections
					// for stream info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, then stores its
	 * name under PREF_PLAYLIST_MODE with a synchronous commit so getShuffleMode reads it back; a
	 * null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Same pattern as setShuffleMode, but the service gets the mode through setRepeatMode and the
	 * value is stored under PREF_REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Both buttons share one click listener, so that listener must switch on the button id; the
	 * cancel listener covers dismissal by back or an outside touch.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(Radio111272.this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	private void updatePlayPauseButtons(boolean forPlaying)
	{
		// The pause button shows only when playing is requested and the service holds this
		// activity's playlist; in every other case the play button shows.
		boolean objectivelyPlaying = forPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (objectivelyPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (objectivelyPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns false for a null uri and for the uri stored in lastBadHtml; any other uri counts as
	 * new.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Android grants write-settings access on a system settings screen rather than in a runtime
	 * prompt, so a positive answer opens that screen for this package; onActivityResult then
	 * resumes the flow using the pending code and row.
	 */
	private void requestSettingsPermission(int requestCode, int rowNumber)
	{
		pendingRequestCode = requestCode;
		pendingRequestArg = rowNumber;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Yes button
						// Send the user to the settings page to give permission
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.fenvanix.wisconsinusa"));
						startActivityForResult(settingsIntent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// No button
					default:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		});
	}

	private void showToast(String message)
	{
		// Null or empty messages are dropped; the single Toast is created on first use.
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
	 * White, which is also -1, means "use the theme": the toolbar theme's primary color becomes
	 * accentTint when the theme attribute resolves, and otherwise accentTint keeps its previous
	 * value. Any other color is used as is. toolbarTint is then derived from the theme's accent
	 * color given accentTint, and the play, pause and stop icons plus the title and time text are
	 * tinted with accentTint.
	 */
	private void applyToolbarColor(int newColor)
	{
		if (newColor == Color.WHITE)
		{
			int tres = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (tres != 0)
			{
				Resources.Theme toolbarContext = ThemeUtils.getThemeStyle(this, tres);
				newColor = accentTint = ThemeUtils.getPrimaryColor(toolbarContext);
			}
		}
		else
			accentTint = newColor;
		toolbarTint = accentTint;
		int tres = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (tres != 0)
		{
			Resources.Theme toolbarContext = ThemeUtils.getThemeStyle(this, tres);
			toolbarTint = ThemeUtils.getAccentColor(toolbarContext, accentTint);
		}
		ImageView buttonView = (ImageView)findViewById(R.id.play);
		if (buttonView != null)
			buttonView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		buttonView = (ImageView)findViewById(R.id.pause);
		if (buttonView != null)
			buttonView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(accentTint);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentTint);
		buttonView = (ImageView)findViewById(R.id.stop);
		if (buttonView != null)
			buttonView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid row, not a live stream,
	 * and, for ringtones only, a phone-capable device; each failure shows a toast and stops. On
	 * success the item, folder and sound type go to SetRingtoneService, whose RINGTONE_SET and
	 * ERROR broadcasts the receiver registered in onStart listens for.
	 */
	private void setAsSound(int rowNumber, int soundType)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {

			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				return;
			}

			AudioItem audioItem = playlist.isValidIndex(rowNumber) ? playlist.getItem(rowNumber) : null;
			if (audioItem == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

				return;
			}

			if (audioItem.type.isLiveStream())
			{
				// Cannot set live stream as a sound
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();

				return;
			}
			else if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE)
			{
				// Device doesn't support ringtones.
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

				return;
			}

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_ITEM", audioItem);
			intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_TYPE", soundType);
			startService(intent);
		} else {
			// External storage is neither readable nor writable.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the write-settings screen's result is handled here; once settings access exists,
		// the storage-permission step runs with the same pending code and row, and every result
		// still reaches the superclass.
		if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRequestArg != -1)
					saveAudioWithPermission(pendingRequestCode, pendingRequestArg);
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setTimeText(String text)
	{
		// The time view is looked up lazily and cached; calls made before it exists do nothing.
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Moves the playlist's current index first, then reads the item from the adapter; without a
	 * bound service only the index changes. recyclerView must already be set, which onCreate does.
	 */
	private void playTrack(int selectedTrackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(selectedTrackIndex);

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(selectedTrackIndex) : null;
		if (audioItem != null && audioService != null) {

			audioService.setPlaylist(playlist);
			// The service receives this playlist, the stream player type and autoplay off before
			// the play intent with the track index is sent.
			audioService.playerType = PLAYER_TYPE_STREAM;

			audioService.setAutoPlay(false);

			// Start service
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			playIntent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", selectedTrackIndex);

			startService(playIntent);

			// Clearing the cached title view makes the next updateNowPlayingUi look it up again
			// and rewrite the title, since updateNowPlayingUi sets the title only when this
			// reference is null.
			trackTitleView = null;

			// If the service is not bound yet, binding with the same play intent lets
			// playlistConnection refresh the UI once it connects.
			if (!playlistBound)
			{
				playlistBinding = true;
				bindService(playIntent, playlistConnection, BIND_AUTO_CREATE);
			}
			else
				updateNowPlayingUi();
		}
	}

	private void setTrackTitle(String text)
	{
		// The text is recorded before the view lookup, so it survives in the saved state even when
		// the view does not exist.
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Builds the context menu for a row of the track list.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int selectedMenuItemId)
	{
		// Each entry uses the row index as its item id and a MENU_GROUP constant as its group;
		// onContextItemSelected decodes both, so they must stay paired.
		if (playlist != null && playlist.isValidIndex(selectedMenuItemId))
		{
			AudioItem audioItem = playlist.getItem(selectedMenuItemId);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_GROUP_GET_TRACK_INFO, selectedMenuItemId, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry also needs a device with telephony; isPhoneCapable treats a
			// missing TelephonyManager as capable.
			if (ringtoneAllowed && isPhoneCapable())
				menu.add(MENU_GROUP_SET_RINGTONE, selectedMenuItemId, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, selectedMenuItemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(MENU_GROUP_SET_ALARM_SOUND, selectedMenuItemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(MENU_GROUP_SHARE, selectedMenuItemId, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	private String getSoundTypeName(int soundType)
	{
		int msgId;
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				msgId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				msgId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				msgId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(msgId);
	}

	/**
	 * Returns the analytics event name for this activity type, in lowercase.
	 *
	 * @return The resultant event name.
	 */
	static private String getEventName()
	{
		String eventName = "Radio";
		eventName = eventName.toLowerCase();
		// "Radio" is lowered to "radio", so the result is "radio_event".
		return eventName + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio111272_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Builds an empty playlist descriptor (fixed path, automatic source, current shuffle mode,
	 * repeat off, this class as owner) and stores it through the manager's static setter before
	 * sending the EXPAND intent with the resource array ids; the manager is asked to save the
	 * result to the JSON file after expanding.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111272.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio111272_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		final String playlistId = "Radio111272/radio_playlist_482859_504518_111272";

		expander.path = playlistId;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();

		Radio111272_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111272_track_files);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111272_track_titles);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111272_track_descriptions);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111272_track_types);
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", "Radio111272_playlist.json");
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner is stopped by the PLAYLIST_EXPANDED broadcast or by an ERROR broadcast with
		// status ERROR_EXPANDING.
		startRefreshAnimation();
	}

	private void refreshList()
	{
		if (recyclerView == null)
			return;

		// The adapter is created once; later calls only hand it the new playlist object.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new AudioListAdapter(
				this, this, this, playlist,
				R.layout.audio_list_row_radio111272));
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Restores the first fully visible row saved by savePlaybackState, defaulting to the
			// top.
			int scrollIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(scrollIndex);
		}
		// Autoplay waits until both the playlist and the service exist; onServiceConnected runs
		// the same check for the case where the service arrives last.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// Plays only when the service is stopped, or paused on a different playlist;
				// example: a service already playing another station is left alone, yet
				// autoPlayTrack is still reset so it is not tried again.
				boolean autoPlaySamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !autoPlaySamePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (!autoPlayPending)
				return;
			else
			{
				// Autoplay
				boolean autoPlaySamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !autoPlaySamePlaylist))
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// A shared preference file under a fixed name, separate from getPreferences, which Android
		// keys by activity; this one holds the shuffle and repeat modes.
		return getSharedPreferences("com.fenvanix.wisconsinusa.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		String saved = prefs != null ? prefs.getString(PREF_PLAYLIST_MODE, null) : null;
		// A stored name that matches no ShuffleMode constant makes valueOf throw
		// IllegalArgumentException.
		Playlist.ShuffleMode shuffleMode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
		// Without a saved mode, the playlist's mode wins over the service's mode, and SEQUENTIAL
		// is used when neither exists.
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

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row, or 0 when none is fully visible, in the
			// activity's own preferences; the playlist's state name and current index are added
			// only when a playlist exists.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, index);
					if (playlist != null)
					{
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True when the service holds a playlist matching this one, whether or not it is actually
		// playing.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 (API 23) there is no per-app write-settings grant, so access is
		// assumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	private boolean isPhoneCapable()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE rules ringtones out.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and playback state are stored on every pause so refreshList and
		// later launches can restore them.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void savePlaylist()
	{
		// The playlist is passed through the manager's static setter before the SAVE intent
		// starts, so the manager is handed the current object.
		Intent intent = new Intent("com.fenvanix.wisconsinusa.Radio111272.PlaylistManager.action.SAVE", null, Radio111272.this, Radio111272_PlaylistManager.class);
		final String playlistFileName = "Radio111272_playlist.json";
		intent.putExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.FILENAME", playlistFileName);
		Radio111272_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startRefreshAnimation()
	{
		// The menu item may not exist yet; in that case remember to start the
		// busy indicator once onCreateOptionsMenu() has run.
		if (refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);
		// The flag records a deferred start: it is true only when there was no menu item to
		// animate.
		refreshing = refreshMenuItem == null;
	}

	private void stopRefreshAnimation()
	{
		if (null != refreshMenuItem)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshing = false;
	}

	private void updateNowPlayingUi()
	{
		// Update status
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int pos = audioService.getCurrentPosition();
				setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null)
					timeCurrentView.postDelayed(progressUpdater, 1000);
			}
			else
				setTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Hands a freshly loaded playlist to the audio service, keeping the current track in sync.
	private void updateServicePlaylist(Playlist updatedPlaylist)
	{
		// Hands the updated playlist to the service and keeps the current track aligned. When the
		// service holds no playlist, the new one is handed over as is.
		if (audioService != null && updatedPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.ensureInitialized();
				// When the service's playlist is not equal to the activity's playlist field and
				// does not match the updated one, the method returns without changing the service.
				if (!oldPlaylist.equals(playlist))
				{
					if (!oldPlaylist.matches(updatedPlaylist))
						return;
					int newIndex = oldPlaylist.getCurrentIndex();
					// The old index is kept if it still points at the item the service is playing;
					// otherwise the playing item is searched by item and then by uri, and -1
					// leaves the new playlist's index as it was.
					if (newIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem()))
					{
						// Look up the playing item in the new playlist.
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							newIndex = updatedPlaylist.indexOf(currentItem);
							if (newIndex == -1)
								newIndex = updatedPlaylist.indexOfUri(currentItem.uri);
						}
						else
							newIndex = -1;
					}
					if (updatedPlaylist.isValidIndex(newIndex))
						updatedPlaylist.setCurrentIndex(newIndex);
				}
				// The new playlist takes over the service's playback state so the service
				// continues in the same state with the new object.
				updatedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(updatedPlaylist);
			audioService.playerType = PLAYER_TYPE_STREAM;
		}
	}

	/**
	 * Updates the controls from AudioService broadcasts; every broadcast is ignored unless the
	 * service holds this activity's playlist, which also means none is handled before the service
	 * connects.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.fenvanix.wisconsinusa.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.STATE");
				intent.getIntExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					// Preparing shows the pause button, stops blinking with the time visible, and
					// resets the seek bar and the time to 0:00.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);

						if (trackBlinker != null && timeCurrentView != null)
						{
							trackBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					}
					case Stopped:
					{
						// Stopped resets progress and shows the play button; the title is blanked
						// unless it is the no_track text.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");

						updatePlayPauseButtons(false);

						if (trackBlinker != null && timeCurrentView != null)
						{
							trackBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
					case Playing:
					{
						updateNowPlayingUi();

						updatePlayPauseButtons(true);
						if (trackBlinker != null && timeCurrentView != null)
						{
							trackBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Paused starts the blinker, which keeps flashing the time until another state
					// or onStop stops it.
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (trackBlinker != null)
							trackBlinker.start();
						break;
					}
					default:
						break;
				}
				// Every state change redraws the rows so their playing indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.fenvanix.wisconsinusa.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.fenvanix.wisconsinusa.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.fenvanix.wisconsinusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string; while the service is stopped, any
				// other text is replaced by an empty title unless the current title is no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.fenvanix.wisconsinusa.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fenvanix.wisconsinusa.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE");
				// Error messages replace the track title; a missing message leaves the title
				// unchanged.
				if (message != null)
				{
					setTrackTitle(message);
				}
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Handles notification of completion of setting a ringtone.
		 */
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
	 * Receives the playlist manager's results. The loaded and expanded paths both adopt the
	 * manager's current playlist, force repeat off, apply the stored shuffle mode, reconcile it
	 * with the service and redraw the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles broadcasts from the playlist manager about loading, expanding and saving.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fenvanix.wisconsinusa.Radio111272.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced: true when the service has no
				// playlist or its playlist matches the old one.
				boolean isCurrentlyPlaying = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Radio111272_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					// A loaded playlist is written back at once through savePlaylist.
					savePlaylist();
					if (isCurrentlyPlaying)
					{
						// Bring the playlist that's currently playing into the new list
						// with the same track index and player state.
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_STREAM;
					}
					updateNowPlayingUi();
					// When the service is paused on this playlist, the blinker resumes so the
					// paused state is visible after a reload.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (trackBlinker != null)
							trackBlinker.start();
					}
				}
			}
			else if ("com.fenvanix.wisconsinusa.Radio111272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.fenvanix.wisconsinusa.Radio111272.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isCurrentlyPlaying = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Radio111272_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					// Unlike the loaded path, nothing is saved here because expandPlaylist already
					// asked the manager to save after expanding.
					refreshList();
					if (isCurrentlyPlaying)
					{
						// Bring the playlist that's currently playing into the new list
						// with the same track index and player state.
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_STREAM;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.fenvanix.wisconsinusa.Radio111272.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fenvanix.wisconsinusa.Radio111272.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.fenvanix.wisconsinusa.PlaylistManager.extra.STATUS");
				// A missing status is ignored; an unknown name makes valueOf throw; only
				// ERROR_EXPANDING triggers a reaction, which stops the spinner.
				PlaylistStatus status = statusString != null ? PlaylistStatus.valueOf(statusString) : null;
				if (status != null)
				{
					switch (status)
					{
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_SAVING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// A fresh view is inflated each time the dialog is created and kept in
				// trackInfoView for onPrepareDialog and onSaveInstanceState.
				LayoutInflater factory = LayoutInflater.from(Radio111272.this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(Radio111272.this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			}
			// Indeterminate overlay shown while info is fetched; the fetch itself starts in
			// onPrepareDialog.
			case DIALOG_OVERLAY_GETTING_TRACK_INFO: {
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running task and removes the dialog, so the next
						// showDialog creates it again and prepares a new fetch.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_OVERLAY_GETTING_TRACK_INFO);
						}
					}
				});
				return dlg;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// Fills the title plus five optional sections (artist, album, year, stream statistics,
			// description); each heading, line and text is shown only when its value is non-empty,
			// and the title falls back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
						// The scroll is restored in a posted runnable because scrollTo before
						// layout would be clamped to a range that does not exist yet.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Restore the previous scroll position once laid out.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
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
				return;
			}
		}
		else if (id == DIALOG_OVERLAY_GETTING_TRACK_INFO)
		{
			// This is where the info fetch starts: a live stream with a new uri gets a
			// MetadataFetchTask for listener statistics, a live stream seen before gets empty
			// statistics, and other items are read either from an asset or from their uri.
			final AudioItem audioItem = this.pendingInfoItem;
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					if (isNewHtml(audioItem.uri))
					{
						this.pendingInfoItem = audioItem;
						MetadataFetchTask streamTask = new MetadataFetchTask(new MetadataFetchTask.DownloadListener()
						{
							@Override
							public void onResult(ListenerStats stats)
							{
								showTrackInfo(audioItem, stats);
							}
						});
						infoTask = streamTask;
						streamTask.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, ListenerStats.empty());
					return;
				}
				this.pendingInfoItem = audioItem;
				TrackInfoCallback listener = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						infoTask = null;
						pendingInfoItem = null;
						removeDialog(DIALOG_OVERLAY_GETTING_TRACK_INFO);
						// Uses the fetched title if it is non-empty and the item's title
						// otherwise; with no info at all, album, artist and year become null and
						// their sections hide.
						trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
						trackInfoAlbum = info != null ? info.album : null;
						trackInfoArtist = info != null ? info.artist : null;
						trackInfoYear = info != null ? info.year : null;
						trackInfoShoutcast = "";
						trackInfoDescription = audioItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};
				if (audioItem.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;
					try
					{
						String fileName = audioItem.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
						// empty folder gives "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						infoTask = null;
						this.pendingInfoItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(audioItem, ListenerStats.empty());
								}
							});
						}
						return;
					}
				}
				StreamInfoTask remoteTask = new StreamInfoTask(listener);
				infoTask = remoteTask;
				remoteTask.execute(new String[]{audioItem.uri});
				return;
			}
			// With no pending item the overlay is removed in a posted runnable, after the current
			// prepare call has returned.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_OVERLAY_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Handles the AudioService binding: it fills audioService, refreshes the controls, reconciles
	 * the playlists and runs any pending autoplay.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			playlistBound = true;

			updateNowPlayingUi();

			// Start the trackBlinker right away
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (trackBlinker != null)
					trackBlinker.start();
			}

			if (playlist != null && audioService != null) {
				Playlist oldPlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty matching playlist, the activity adopts
				// that object so both share one instance; if the service holds none or an empty
				// one, it receives the activity's playlist; a non-matching playlist is left in the
				// service.
				if (oldPlaylist != null && oldPlaylist.size() != 0) {
					if (playlist.matches(oldPlaylist)) {
						// Use the playlist the service is already playing.
						playlist = oldPlaylist;
						audioService.playerType = PLAYER_TYPE_STREAM;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(oldPlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_STREAM;
					audioService.setAutoPlay(false);
				}
				// As in refreshList, autoplay starts only if the service is stopped, or paused on a
				// different playlist.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; audioService still refers to the old service until
			// onDestroy.
			playlistBound = false;
		}
	};

	/**
	 * Polls the service position once per second and reschedules itself only while the service is
	 * playing; a position of -1 puts -1 into the seek bar and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
					return;
				}
				int pos = audioService.getCurrentPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
					timeCurrentView.postDelayed(progressUpdater, 1000);
			}
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			audioCacheBound = true;
			// The general cache file is merged first, then this activity's own cache file is
			// selected.
			audioCacheService.mergeCacheFile("audio_cache.dat");
			audioCacheService.selectCache("Radio111272_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			audioCacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Reconciles the audio cache with the playlist and the playback state on a background thread;
	 * the activity field must be set before execute, and the task returns a Boolean telling
	 * whether any cache entry changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio111272 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] args)
		{
			boolean modified = false;

			// Needs both a playlist and a bound cache service; without them it reports no change.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Synchronize audio cache service with current playlist.
				boolean useCaching = CacheConditions.isStorageAvailable();
				boolean wifiOrEthernet = CacheConditions.canDownload();
				if (activity.audioService != null)
				{
					boolean current = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service holds another playlist, items are compared against
					// AudioItem.empty() instead of a playing item.
					AudioItem playingAudio = current ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++)
					{
						if (isCancelled())
							break;

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							// First make sure we always have the cached items
							// in sync with the local audio cache.
							String fromUri = audioItem.uri;
							boolean relates = audioItem.isSameAs(playingAudio);

							if (activity.audioCacheService.contains(fromUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								// If audioItem is cached but no longer available, mark it as uncached.
								if (cacheItem.cached)
								{
									// An entry counts as available only when caching storage
									// exists, the file name is non-empty and the file exists at
									// the cache service's path.
									boolean available = (useCaching && activity.audioCacheService != null && cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());
									if (!available)
									{
										activity.audioCacheService.setDownloaded(fromUri, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean available = (useCaching && activity.audioCacheService != null && cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());
									if (available)
										activity.audioCacheService.setDownloaded(fromUri, true);
									else
										activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
									modified = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// If audioItem is queued for downloading but not downloading, queue it.
								if (wifiOrEthernet && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										activity.audioCacheService.download(audioItem.uri);
								}
								// If audioItem is streaming/playing but the item is not the one actually
								// playing, it is stopped.
								else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									(!current || !relates))
								{
									activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}

							// The playing item's entry is set to STREAMING or PLAYING from the
							// service's streaming flag, or to PAUSED when paused.
							if (current && relates)
							{
								// The cache's track is the one playing right now.
								// Make sure that if we are playing, the cache state matches that.
								if (activity.audioService.isPlaying())
								{
									CacheItem.CacheState cacheState = activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									activity.audioCacheService.setState(fromUri, cacheState);
									modified = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else
				{
					// Audio service is not running.
					int trackCount = activity.playlist.size();
					// Without an audio service only the file-availability checks run; no playing
					// state is touched.
					for (int i = 0; i < trackCount; i++)
					{
						if (isCancelled())
							break;

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String fromUri = audioItem.uri;
							if (activity.audioCacheService.contains(fromUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								if (cacheItem.cached)
								{
									boolean available = (useCaching && activity.audioCacheService != null && cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());
									if (!available)
									{
										// It is downloaded but the downloaded file is no longer present,
										// so mark the item as uncached
										activity.audioCacheService.setDownloaded(fromUri, false);
										modified = true;
									}

								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// It is downloaded, so check for availability.
									boolean available = (useCaching && activity.audioCacheService != null && cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists());
									if (available)
										activity.audioCacheService.setDownloaded(fromUri, true);
									else
										activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
									modified = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(modified);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean modified = (Boolean)result;

			// Runs on the main thread, so redrawing the list is done here and only when something
			// changed and the task was not cancelled.
			if (!isCancelled() && modified && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);
		// With shareAction set, the share item is pinned to the toolbar with the share icon;
		// otherwise it is removed.
		if (shareAction)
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
		// The refresh item is kept only when the playlist can be expanded; a spinner deferred by
		// startRefreshAnimation starts here now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshing)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads an ad into contentAdLayout once the delayed load fires.
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Repeat items need a playlist; the shuffle items set the mode but leave handled false, so
		// the superclass also receives them.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.refresh:
			{
				// Refresh saves the scroll position and playback state, then rebuilds the playlist
				// from resources.
				savePlaybackState();
				expandPlaylist();
				handled = true;

				String eventName = Radio111272.getEventName();
				String title = getActivityTitleForAnalytics();
				break;
			}
			case R.id.share:
			{
				// Share text comes from the service's current track (now-playing text unless empty
				// or no_track, plus a shareable uri), else from the playlist's current item
				// through describeTrack, else from the station name.
				String shareText = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, nowPlayingText);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri())
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					shareText = describeTrack(playlist.getCurrentItem());
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, StationUtils.getStationName(Radio111272.this, accentColor));
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		// Unhandled items, and the shuffle items, go to the superclass, whose answer is returned.
		if (!handled) {
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}
		else
			return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio111272_activity_title);

		// Inflates radio_controls into the stub; NO_ID keeps the inflated layout's own id, which
		// onToolbarSwatchReady later looks up as music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == Color.WHITE)
			accentColor = StationUtils.getStationId(this);

		boolean late = false;

		// Restores the dialog, status and refresh state; a restored pending info item marks the
		// load as late so fresh playlist data is requested.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
			pendingInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			late = pendingInfoItem != null;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			refreshing = savedInstanceState.getBoolean(STATE_REFRESHING);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}

		boolean startedFromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// Autoplay from the intent applies only to a fresh start, so recreation after rotation
			// does not restart playback.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
			startedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = savedInstanceState == null && !startedFromNotification;
		// When the manager is idle, an expandable playlist is loaded, with a max age of 0 if
		// dialog state was restored and one day otherwise; a fixed playlist is built directly from
		// resource arrays and shown at once.
		if (!Radio111272_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio111272_track_types,
				R.array.Radio111272_track_files);
			if (playlistExpandable)
			{
				// Load the saved playlist first; it is expanded if nothing usable is on disk.
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || late ? 0 : CACHE_ACTIVITY_DATA_MS);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				final String playlistId = "Radio111272/radio_playlist_482859_504518_111272";

				expander.path = playlistId;
				expander = expander.withResources(this,
					R.array.Radio111272_track_files,
					R.array.Radio111272_track_titles,
					R.array.Radio111272_track_descriptions,
					R.array.Radio111272_track_types
					);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = this.getClass().getName();

				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// When the manager is busy, its broadcast will deliver the playlist to the receiver
			// registered in onStart; the spinner is started if it is expanding.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio111272_track_types,
					R.array.Radio111272_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio111272_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 is Color.WHITE, so the initial tint comes from the toolbar theme.
		applyToolbarColor(-1);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null)
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingInfoItem);
		outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The dialog's scroll offset is read from the live view and saved only while the dialog is
		// showing; otherwise onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_REFRESHING, refreshing);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onDestroy() {
		// Cancels any running info task so its callback does not reach a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For expandable playlists the manager's stored status decides: EXPANDED triggers a new
		// expand, SAVED a load with a one-day max age, and any other status does nothing.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Radio111272_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(CACHE_ACTIVITY_DATA_MS);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Each sound request continues only when the first result is a grant; a denial does
		// nothing. The pending code and row are cleared in every case, including codes passed to
		// the superclass.
		switch (requestCode)
		{
			case PERMISSIONS_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding is skipped while a bind is already pending or connected; the intent carries the
		// start action and the stream player type.
		if (!playlistBound && !playlistBinding) {
			playlistBinding = true;
			// Create the service
			Intent intent = new Intent("com.fenvanix.wisconsinusa.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
			bindService(intent, playlistConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when absent; onStop unregisters it and sets
		// it back to null so the next onStart registers it again.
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.fenvanix.wisconsinusa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.wisconsinusa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.fenvanix.wisconsinusa.Radio111272.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111272.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.wisconsinusa.Radio111272.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updateNowPlayingUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio111272_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// playlistBinding is cleared together with the binding, also one that has not connected yet.
		if (playlistBound || playlistBinding) {
			unbindService(playlistConnection);
			playlistBound = false;
			playlistBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached view references are dropped so the next lookups find the current views, and the
		// spinner and blinker stop with the time left visible.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		if (trackBlinker != null && timeCurrentView != null) {
			trackBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 means there is none; because -1 equals Color.WHITE, a white
		// background is also skipped. The text color then passes through applyToolbarColor, where
		// white selects the theme colors.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(textColor);
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		switch (v.getId()) {
			// Play hands the playlist to the service and asks it to play the playlist's current
			// index, or 0 without a playlist.
			case R.id.play:
				if (audioService != null) {

					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_STREAM;

					Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());

					intent.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE",
						PLAYER_TYPE_STREAM);

					startService(intent);

					String eventName = Radio111272.getEventName();
					String title = getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;

			// When the service holds this playlist, prev and next go to the service; otherwise
			// only the local current index moves and the rows are redrawn.
			case R.id.prev:
				// Go to previous track
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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

			case R.id.next:
				// Go to next track
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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

			case R.id.indicator_shuffle:
				// Toggle shuffle play
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;

			case R.id.indicator_repeat:
				// A null repeat mode counts as OFF; each press moves OFF to ONE_TRACK, ONE_TRACK
				// to ALL_TRACKS and ALL_TRACKS back to OFF.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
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

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row index set in onCreateItemContextMenu; -1 goes straight to the
		// superclass.
		int selectedMenuItem = item.getItemId();
		if (selectedMenuItem == -1)
			return super.onContextItemSelected(item);

		AudioItem audioItem;
		Intent intent;
		switch (item.getGroupId())
		{
			case MENU_GROUP_GET_TRACK_INFO:
				if (playlist != null)
				{
					audioItem = playlist.getItem(selectedMenuItem);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// The fetch starts in onPrepareDialog for the overlay, which reads
						// pendingInfoItem.
						pendingInfoItem = audioItem;
						// Starts a background task to get the track info, which then shows it.
						showDialog(DIALOG_OVERLAY_GETTING_TRACK_INFO);
					}
				}
				return true;

			case MENU_GROUP_SET_RINGTONE:
				if (ringtoneAllowed) {
					// Sound requests first need write-settings access, then storage permission
					// through saveAudioWithPermission.
					if (canWriteSettings())
						saveAudioWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE, selectedMenuItem);
					else
						requestSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, selectedMenuItem);
					return true;
				}
				break;

			case MENU_GROUP_SET_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings())
						saveAudioWithPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, selectedMenuItem);
					else
						requestSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, selectedMenuItem);
					return true;
				}
				break;

			case MENU_GROUP_SET_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings())
						saveAudioWithPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, selectedMenuItem);
					else
						requestSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, selectedMenuItem);
					return true;
				}
				break;

			case MENU_GROUP_SHARE:
			{
				if (shareAllowed)
				{
					intent = null;
					if (playlist != null)
					{
						audioItem = playlist.getItem(selectedMenuItem);
						if (audioItem != null)
						{
							String shareText = describeTrack(audioItem);
							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, StationUtils.getStationName(Radio111272.this, accentColor));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
			}
			break;

			case MENU_GROUP_PLAY:
			case MENU_GROUP_START_PLAYING:
			{
				playTrack(selectedMenuItem);
				String eventName = Radio111272.getEventName();
				String title = getActivityTitleForAnalytics();
				return true;
			}

			case MENU_GROUP_PAUSE:
				// Pause and stop act only when the row is the current index of the playlist the
				// service holds.
				if (audioService != null &&
					playlist != null &&
					playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(selectedMenuItem))
				{
					audioService.playerType = PLAYER_TYPE_STREAM;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			case MENU_GROUP_STOP:
				if (audioService != null &&
					playlist != null &&
					playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(selectedMenuItem))
				{
					audioService.playerType = PLAYER_TYPE_STREAM;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			case MENU_GROUP_CACHE:
				if (audioService != null && playlist != null)
				{
					boolean doUpdate = false;
					// For the current row, playback stops before the cached length is set to 0;
					// without a bound cache service, other rows are left unchanged.
					if (playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(selectedMenuItem))
					{
						audioService.playerType = PLAYER_TYPE_STREAM;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
							audioCacheService.setLength(playlist.getUri(selectedMenuItem), 0);
						doUpdate = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setLength(playlist.getUri(selectedMenuItem), 0);
						doUpdate = true;
					}
					if (doUpdate)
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

			case MENU_GROUP_DOWNLOAD:
				if (playlist != null)
				{
					audioItem = playlist.getItem(selectedMenuItem);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Uses the bound cache service when present; otherwise a DOWNLOAD intent
						// with autoplay off reaches AudioCacheService.
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri);
							return true;
						}
						intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;

			case MENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null)
				{
					audioItem = playlist.getItem(selectedMenuItem);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;

			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					audioItem = playlist.getItem(selectedMenuItem);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						PendingIntent pendingIntent;
						// Each PendingIntent gets its own code from RequestCodes.next(), since
						// Android reuses an existing PendingIntent with the same code and an equal
						// intent.
						int reqCode = RequestCodes.next();
						{
							Intent intent2 = new Intent("com.fenvanix.wisconsinusa.audio.action.PLAY", null,
								Radio111272.this, AudioService.class);

							intent2.putExtra("com.fenvanix.wisconsinusa.extra.TRACK_INDEX", selectedMenuItem);
							intent2.putExtra("com.fenvanix.wisconsinusa.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);

							if (playlist != null)
								intent2.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_ID",
									playlist.id);

							intent2.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_MANAGER_PREFIX",
								Radio111272_PlaylistManager.getActionPrefix());

							String playlistTitle = audioItem.title;
							if (playlistTitle != null && !playlistTitle.isEmpty())
								intent2.putExtra("com.fenvanix.wisconsinusa.extra.TITLE", playlistTitle);
							final String playlistFileName = "Radio111272_playlist.json";
							// A nested PendingIntent that loads the playlist file travels with the
							// play intent.
							Intent loadIntent = Radio111272_PlaylistManager.newLoadIntent(Radio111272.this, playlistFileName);
							PendingIntent loadPendingIntent = PendingIntent.getService(this,
								RequestCodes.next(),
								loadIntent, 0);
							intent2.putExtra("com.fenvanix.wisconsinusa.extra.PLAYLIST_LOAD_INTENT",
								loadPendingIntent);

							pendingIntent = PendingIntent.getService(Radio111272.this, reqCode,
								intent2, 0);
						}
						if (pendingIntent != null)
						{
							if (audioCacheService != null)
							{
								// The cache service receives the play PendingIntent, so it can
								// start playback once the download finishes; without a bound
								// service the same request is sent as a DOWNLOAD intent with
								// autoplay on.
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							}
							else
							{
								intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY", true);
								intent.putExtra("com.fenvanix.wisconsinusa.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							String eventName = Radio111272.getEventName();
							String title = getActivityTitleForAnalytics();
							return true;
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;

			case MENU_GROUP_DELETE:
				if (playlist != null)
				{
					audioItem = playlist.getItem(selectedMenuItem);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteDownload(audioItem.uri);
							return true;
						}
						intent = new Intent("com.fenvanix.wisconsinusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.fenvanix.wisconsinusa.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Every case that breaks out lands here, so the event counts as handled even when its
		// condition failed.
		return true;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Group ids shared by onCreateItemContextMenu and onContextItemSelected; they must stay
	 * distinct from each other.
	 */
	static final int MENU_GROUP_SET_RINGTONE = 1;
	static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	static final int MENU_GROUP_SHARE = 4;
	static final int MENU_GROUP_GET_TRACK_INFO = 6;
	static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	static final int MENU_GROUP_DOWNLOAD = 12;
	static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	static final int MENU_GROUP_PLAY = 14;
	static final int MENU_GROUP_START_PLAYING = 15;
	static final int MENU_GROUP_PAUSE = 16;
	static final int MENU_GROUP_STOP = 17;
	static final int MENU_GROUP_CACHE = 18;
	static final int MENU_GROUP_DELETE = 19;

	/**
	 * Keys for onSaveInstanceState and the restore in onCreate; a changed key silently drops the
	 * restored value.
	 */
	static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
	static final String STATE_REFRESHING = "StartProgressWhenActionReady";
	static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	static final String STATE_STATUS_TEXT = "StatusText";

	// One day.
	static final long CACHE_ACTIVITY_DATA_MS = 24L * 60L * 60L * 1000L;

	/**
	 * Intent extra holding the row to play; it is read only when the activity starts without saved
	 * state.
	 */
	static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * Passed in play and start intents and assigned to the service's playerType.
	 */
	static final int PLAYER_TYPE_STREAM = 3;

	/**
	 * The three sound codes serve as permission request codes and as selectors in
	 * saveAudioWithPermission; 50 is the startActivityForResult code for the settings screen and
	 * differs from all three.
	 */
	static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
	static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * The first three keys live in the activity's own preferences, and the two mode keys in the
	 * shared file returned by getPrefs.
	 */
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK_INDEX = "currentTrack";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Managed dialog ids handled by onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_OVERLAY_GETTING_TRACK_INFO = 3;
}
