package com.fenvanix.wisconsinusa;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads cache map files one at a time on a worker thread. Each request names the file in the
 * FILENAME extra. The loaded map is registered with AudioCacheService.registerCache, and the
 * result is reported as LOADED, FILE_NOT_FOUND, CANCELLED or ERROR by local broadcast. Every
 * broadcast carries the request's extras (FILENAME and, if given, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
    private LocalBroadcastManager broadcaster;
    private Handler mainHandler;
    private volatile CancelSignal cancelSignal;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDestroy()
    {
        // Stops a load that is still running.
        CancelSignal signal = cancelSignal;
        if (signal != null)
        {
            signal.cancel();
            cancelSignal = null;
        }

        super.onDestroy();
    }

    /**
     * Sends a result broadcast with the action suffix and the request's extras.
     */
    private void broadcast(String pResult, Intent pRequest)
    {
        Intent intent = new Intent();
        intent.setAction("com.fenvanix.wisconsinusa.AudioCacheLoader.broadcast." + pResult);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if ((pRequest != null) && (pRequest.getExtras() != null))
        {
            intent.putExtras(pRequest.getExtras());
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent pIntent)
    {
        if (pIntent == null)
        {
            return;
        }
        final Intent request = pIntent;
        final String filename = request.getStringExtra("com.fenvanix.wisconsinusa.extra.FILENAME");
        if ((filename == null) || (filename.length() == 0))
        {
            broadcast("ERROR", request);
            return;
        }

        final AudioCacheMap loaded = new AudioCacheMap();
        CancelSignal signal = new CancelableCallback();
        cancelSignal = signal;
        try
        {
            loaded.load(AudioCacheLoader.this, filename, signal);
        }
        catch (FileNotFoundException e)
        {
            cancelSignal = null;
            broadcast("FILE_NOT_FOUND", request);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            cancelSignal = null;
            broadcast("ERROR", request);
            return;
        }
        cancelSignal = null;

        if (signal.isCancelled())
        {
            broadcast("CANCELLED", request);
            return;
        }

        // The registry is used on the main thread, so the map is registered there, and before
        // LOADED is sent, because the receiver looks the map up by file name. Entries already
        // registered in memory under this name are newer than the file, so they are merged in.
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                AudioCacheMap existing = AudioCacheService.getCache(filename);
                if ((existing != null) && (existing != loaded))
                {
                    loaded.merge(existing);
                }
                AudioCacheService.registerCache(filename, loaded);
                broadcast("LOADED", request);
            }
        });
    }
}
