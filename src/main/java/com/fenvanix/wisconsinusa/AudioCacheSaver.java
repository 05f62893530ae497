package com.fenvanix.wisconsinusa;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves cache map files one at a time on a worker thread. Each request names the file in the
 * FILENAME extra; the map itself is looked up with AudioCacheService.getCache, where the service
 * registered it before starting the saver. The result is reported as SAVED, CANCELLED or ERROR by
 * local broadcast, carrying the request's extras (FILENAME). The service is started with
 * startForegroundService, so from O on every start goes to the foreground.
 */
public class AudioCacheSaver extends IntentService
{
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcaster;
    private volatile CancelSignal cancelSignal;
    private volatile boolean isForeground;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Sends a result broadcast with the action suffix and the request's extras.
     */
    private void broadcast(String pResult, Intent pRequest)
    {
        Intent intent = new Intent();
        intent.setAction("com.fenvanix.wisconsinusa.AudioCacheSaver.broadcast." + pResult);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if ((pRequest != null) && (pRequest.getExtras() != null))
        {
            intent.putExtras(pRequest.getExtras());
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager manager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        // The channel must exist before onStartCommand posts the foreground notification, and
        // onCreate always runs first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy()
    {
        // Stops a save that is still running.
        CancelSignal signal = cancelSignal;
        if (signal != null)
        {
            signal.cancel();
            cancelSignal = null;
        }

        if (isForeground)
        {
            stopForeground(true);
            isForeground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent pIntent)
    {
        if (pIntent != null)
        {
            String filename = pIntent.getStringExtra("com.fenvanix.wisconsinusa.extra.FILENAME");
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
            {
                // A missing name, or a name that was never registered.
                broadcast("ERROR", pIntent);
            }
            else
            {
                CancelSignal signal = new CancelableCallback();
                cancelSignal = signal;
                try
                {
                    map.save(AudioCacheSaver.this, filename, signal);
                    broadcast(signal.isCancelled() ? "CANCELLED" : "SAVED", pIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    broadcast("ERROR", pIntent);
                }
                cancelSignal = null;
            }
        }

        // Leaves the foreground after every intent, whatever the outcome.
        if (isForeground)
        {
            stopForeground(true);
            isForeground = false;
        }
    }

    /**
     * Runs on the main thread before the intent is queued for onHandleIntent. From O on, every
     * start goes to the foreground with the low-importance notification.
     */
    @Override
    public int onStartCommand(Intent pIntent, int pFlags, int pStartId)
    {
        if ((pIntent != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O))
        {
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

        return super.onStartCommand(pIntent, pFlags, pStartId);
    }
}
