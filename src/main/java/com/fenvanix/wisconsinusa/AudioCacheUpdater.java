/*
 * Records a downloaded audio item in an on-disk cache map from a background worker and reports the
 * outcome through local broadcasts. onStartCommand runs on the main thread for every request. On
 * Android O and later it moves the service to the foreground, and for a CANCEL request it cancels
 * the work in progress at once. onHandleIntent then handles queued requests one at a time on the
 * worker thread: it loads the map, marks the entry downloaded, saves it, and broadcasts SAVED,
 * CANCELLED or ERROR. The volatile cancelSignal is the only link between the two threads.
 */
package com.fenvanix.wisconsinusa;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * Used both to create the channel in onCreate and to build the foreground notification, so the
     * two must match.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read on the main thread, hence volatile; it is non-null
     * only while a load or save can still be cancelled.
     */
    private volatile CancelSignal cancelSignal;
    /**
     * Lets stopForeground run only after startForeground was actually called.
     */
    private boolean isForeground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");

    }

    /**
     * Copies the request's extras so receivers can tell which request was cancelled.
     */
    private void broadcastCancelled(Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.fenvanix.wisconsinusa.AudioCacheUpdater.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cancelledIntent.putExtras(intent.getExtras());
        }
        broadcaster.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.fenvanix.wisconsinusa.AudioCacheUpdater.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras are copied only when present, so an error for a bare intent still broadcasts.
        if (intent != null && intent.getExtras() != null) {
            errorIntent.putExtras(intent.getExtras());
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager manager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        // Notification channels exist only from O on; the channel is created here so
        // startForeground can find it later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            //---configure the notification channel---
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Reads the volatile field once, so the null check and the cancel act on the same signal
        // even if the worker clears the field meanwhile.
        CancelSignal signal = cancelSignal;
        if (signal != null) {
            signal.cancel();
            cancelSignal = null;
        }

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every "break handle" skips the fallback broadcastError below but still reaches the
        // stopForeground step at the end.
        handle:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.fenvanix.wisconsinusa.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String mp3File = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.AUDIO_CACHE_FILENAME");
                // Filename, key and path must each be non-empty; if any one is missing, control
                // falls through to broadcastError.
                if (mp3File != null && mp3File.length() > 0) {
                    final String key = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.KEY");
                    if (key != null && key.length() > 0) {
                        final String url = intent.getStringExtra("com.fenvanix.wisconsinusa.extra.PATH");
                        if (url != null && url.length() > 0) {
                            AudioCacheMap audioCacheMap = new AudioCacheMap();

                            CancelSignal loadSignal = new CancelableCallback();
                            // Published before loading so a CANCEL arriving on the main thread can
                            // stop this load.
                            cancelSignal = loadSignal;
                            try {
                                audioCacheMap.load(AudioCacheUpdater.this, mp3File, loadSignal);
                                // A cancelled load ends the request here, before the map is
                                // changed or saved.
                                if (loadSignal.isCancelled()) {
                                    broadcastCancelled(intent);
                                    cancelSignal = null;
                                    break handle;
                                }
                                cancelSignal = null;
                            } catch (FileNotFoundException ignored) {

                            } catch (IOException e) {
                                e.printStackTrace();

                                broadcastError(intent);

                                cancelSignal = null;
                                break handle;
                            }

                            // The entry is stored and flagged as cached and DOWNLOADED before the
                            // map is written back.
                            audioCacheMap.put(key, url);
                            audioCacheMap.setCached(key, true);
                            audioCacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                            if (mp3File != null && mp3File.length() > 0) {
                                CancelSignal saveSignal = new CancelableCallback();
                                cancelSignal = saveSignal;
                                try {
                                    audioCacheMap.save(AudioCacheUpdater.this, mp3File, saveSignal);
                                    if (saveSignal.isCancelled()) {
                                        broadcastCancelled(intent);
                                        break handle;
                                    }
                                    cancelSignal = null;

                                    Intent savedIntent = new Intent();
                                    savedIntent.setAction("com.fenvanix.wisconsinusa.AudioCacheUpdater.broadcast.SAVED");
                                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        savedIntent.putExtras(intent.getExtras());
                                    }
                                    broadcaster.sendBroadcast(savedIntent);
                                    // Success leaves the block so the trailing error broadcast is
                                    // not sent.
                                    break handle;

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                broadcastError(intent);
            } else if ("com.fenvanix.wisconsinusa.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }

        // Leaves the foreground after each handled intent, whatever the outcome.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect even while the
     * worker is busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            // Each request on O and later promotes the service again, because onHandleIntent drops
            // the foreground state after every intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                isForeground = true;
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            if (action != null && action.equals("com.fenvanix.wisconsinusa.AudioCacheUpdater.action.CANCEL")) {
                CancelSignal signal = cancelSignal;
                if (signal != null) {
                    signal.cancel();
                }

                stopForeground(true);
                isForeground = false;

                // Stopping the service also runs onDestroy, which cancels any signal still set.
                stopSelf();
            }
        }

        // Still queues the intent, including CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
