package com.fenvanix.wisconsinusa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Downloads files one at a time on a worker thread. A request names the source in FROM_URI and
 * the local file in TO_PATH; it may add ACCEPT_HEADER (sent as the Accept header) and
 * UNACCEPTABLE_MIME_TYPES (content types that make the download fail). The data goes to
 * "TO_PATH.part", which replaces TO_PATH only when the download is complete, so a failed or
 * cancelled download leaves no partial file behind.
 *
 * Local broadcasts, each carrying all extras of the request (FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT, ...): DOWNLOADING when a download starts,
 * PROGRESS (+ PROGRESS_BYTES, TOTAL_BYTES; TOTAL_BYTES is 0 when unknown) at most twice a
 * second, then one of DOWNLOADED, CANCELLED or ERROR (+ ERROR_MESSAGE).
 *
 * The CANCEL action (FROM_URI, TIMESTAMP) cancels the running download and drops queued requests
 * of that URI whose TIMESTAMP is not later than the cancel's. Dropped requests are reported as
 * CANCELLED at once.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.fenvanix.wisconsinusa.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.fenvanix.wisconsinusa.FileDownloader.broadcast.";

    private static final String EXTRA_FROM_URI = "com.fenvanix.wisconsinusa.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.fenvanix.wisconsinusa.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.fenvanix.wisconsinusa.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.fenvanix.wisconsinusa.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.fenvanix.wisconsinusa.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.fenvanix.wisconsinusa.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.fenvanix.wisconsinusa.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.fenvanix.wisconsinusa.extra.ERROR_MESSAGE";

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final int MAX_REDIRECTS = 5;
    private static final long PROGRESS_INTERVAL = 500;

    private LocalBroadcastManager broadcaster;

    //Guards waiting, current and currentSignal, which the main and worker threads share
    private final Object lock = new Object();
    //Download requests accepted by onStartCommand that have not started yet
    private final List<Intent> waiting = new ArrayList<>();
    //The request being downloaded, and its cancel signal
    private Intent current;
    private CancelSignal currentSignal;
    //The open connection of the running download, so a cancel can break a blocked read
    private volatile URLConnection currentConnection;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Stops a download that is still running.
        synchronized (lock)
        {
            if (currentSignal != null)
            {
                currentSignal.cancel();
            }
        }
        disconnect(currentConnection);

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued for onHandleIntent, so a CANCEL can reach
     * the download in progress and the requests still waiting.
     */
    @Override
    public int onStartCommand(Intent pIntent, int pFlags, int pStartId)
    {
        if (pIntent != null)
        {
            if (ACTION_CANCEL.equals(pIntent.getAction()))
            {
                cancel(pIntent.getStringExtra(EXTRA_FROM_URI), pIntent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
            }
            else
            {
                synchronized (lock)
                {
                    waiting.add(pIntent);
                }
            }
        }

        return super.onStartCommand(pIntent, pFlags, pStartId);
    }

    @Override
    protected void onHandleIntent(Intent pIntent)
    {
        if ((pIntent == null) || ACTION_CANCEL.equals(pIntent.getAction()))
        {
            return;
        }

        CancelSignal signal = new CancelableCallback();
        synchronized (lock)
        {
            // A request that is no longer waiting was cancelled and already reported.
            if (!waiting.remove(pIntent))
            {
                return;
            }
            current = pIntent;
            currentSignal = signal;
        }
        try
        {
            download(pIntent, signal);
        }
        finally
        {
            synchronized (lock)
            {
                current = null;
                currentSignal = null;
            }
            currentConnection = null;
        }
    }

    /**
     * Cancel the running download of pFrom and drop its waiting requests, if they were made no
     * later than pTimestamp.
     */
    private void cancel(String pFrom, long pTimestamp)
    {
        if ((pFrom == null) || (pFrom.length() == 0))
        {
            return;
        }
        List<Intent> dropped = new ArrayList<>();
        boolean running = false;
        synchronized (lock)
        {
            Iterator<Intent> iterator = waiting.iterator();
            while (iterator.hasNext())
            {
                Intent request = iterator.next();
                if (matches(request, pFrom, pTimestamp))
                {
                    iterator.remove();
                    dropped.add(request);
                }
            }
            if ((current != null) && (currentSignal != null) && matches(current, pFrom, pTimestamp))
            {
                currentSignal.cancel();
                running = true;
            }
        }
        // The worker sees the signal and reports CANCELLED itself.
        if (running)
        {
            disconnect(currentConnection);
        }
        for (Intent request : dropped)
        {
            broadcast("CANCELLED", request, null);
        }
    }

    private static boolean matches(Intent pRequest, String pFrom, long pTimestamp)
    {
        return(pFrom.equals(pRequest.getStringExtra(EXTRA_FROM_URI)) &&
               (pRequest.getLongExtra(EXTRA_TIMESTAMP, 0) <= pTimestamp));
    }

    /**
     * Closes a connection on a separate thread, which makes a read blocked on it fail. Closing can
     * touch the network, so it is not done on the main thread.
     */
    private static void disconnect(final URLConnection pConnection)
    {
        if (pConnection instanceof HttpURLConnection)
        {
            new Thread(new Runnable()
            {
                public void run()
                {
                    ((HttpURLConnection) pConnection).disconnect();
                }
            }, "FileDownloader-cancel").start();
        }
    }

    /**
     * Sends a result broadcast with the request's extras plus pExtras (may be null).
     */
    private void broadcast(String pResult, Intent pRequest, Intent pExtras)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + pResult);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if ((pRequest != null) && (pRequest.getExtras() != null))
        {
            intent.putExtras(pRequest.getExtras());
        }
        if ((pExtras != null) && (pExtras.getExtras() != null))
        {
            intent.putExtras(pExtras.getExtras());
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(Intent pRequest, String pMessage)
    {
        Intent extras = new Intent();
        extras.putExtra(EXTRA_ERROR_MESSAGE, pMessage);
        broadcast("ERROR", pRequest, extras);
    }

    /**
     * Downloads one request and reports the outcome.
     */
    private void download(Intent pRequest, CancelSignal pSignal)
    {
        String from = pRequest.getStringExtra(EXTRA_FROM_URI);
        String to = pRequest.getStringExtra(EXTRA_TO_PATH);
        if ((from == null) || (from.length() == 0) || (to == null) || (to.length() == 0))
        {
            broadcastError(pRequest, "Nothing to download: the source or the target is missing");
            return;
        }

        broadcast("DOWNLOADING", pRequest, null);

        File target = new File(to);
        File part = new File(to + ".part");
        File dir = target.getParentFile();
        if (dir != null)
        {
            dir.mkdirs();
        }

        boolean complete = false;
        String error = null;
        URLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try
        {
            connection = connect(from, pRequest.getStringExtra(EXTRA_ACCEPT_HEADER));

            String type = connection.getContentType();
            ArrayList<String> unacceptable = pRequest.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((type != null) && (unacceptable != null))
            {
                String base = type.split(";", 2)[0].trim();
                for (String mime : unacceptable)
                {
                    if ((mime != null) && mime.trim().equalsIgnoreCase(base))
                    {
                        throw new IOException("Unacceptable content type " + base + " from " + from);
                    }
                }
            }

            long total = contentLength(connection);
            long progress = 0;
            long lastProgress = 0;
            in = connection.getInputStream();
            out = new FileOutputStream(part);
            byte[] buffer = new byte[16 * 1024];
            int count;
            while (!pSignal.isCancelled() && ((count = in.read(buffer)) != -1))
            {
                out.write(buffer, 0, count);
                progress += count;

                long now = System.currentTimeMillis();
                if (now - lastProgress >= PROGRESS_INTERVAL)
                {
                    lastProgress = now;
                    Intent extras = new Intent();
                    extras.putExtra(EXTRA_PROGRESS_BYTES, progress);
                    extras.putExtra(EXTRA_TOTAL_BYTES, total);
                    broadcast("PROGRESS", pRequest, extras);
                }
            }

            if (!pSignal.isCancelled())
            {
                if ((total > 0) && (progress < total))
                {
                    throw new IOException("Incomplete download of " + from + ": " + progress + " of " + total + " bytes");
                }
                out.close();
                out = null;
                if (!part.renameTo(target))
                {
                    // Some file systems will not rename over an existing file.
                    target.delete();
                    if (!part.renameTo(target))
                    {
                        throw new IOException("Unable to write " + to);
                    }
                }
                complete = true;
            }
        }
        catch (IOException | RuntimeException e)
        {
            // A cancel that closed the connection shows up here as an exception.
            if (!pSignal.isCancelled())
            {
                e.printStackTrace();
                error = e.getMessage();
                if ((error == null) || (error.length() == 0))
                {
                    error = e.getClass().getSimpleName() + ": " + from;
                }
            }
        }
        finally
        {
            close(in);
            close(out);
            if (connection instanceof HttpURLConnection)
            {
                ((HttpURLConnection) connection).disconnect();
            }
            if (!complete)
            {
                part.delete();
            }
        }

        if (complete)
        {
            broadcast("DOWNLOADED", pRequest, null);
        }
        else if (pSignal.isCancelled())
        {
            broadcast("CANCELLED", pRequest, null);
        }
        else
        {
            broadcastError(pRequest, error);
        }
    }

    /**
     * Opens the source and checks the response. HTTP redirects are followed, also between http
     * and https, which HttpURLConnection does not do by itself.
     * @throws IOException on a network error or a response other than 2xx.
     */
    private URLConnection connect(String pFrom, String pAccept) throws IOException
    {
        URL url = new URL(pFrom);
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++)
        {
            URLConnection connection = url.openConnection();
            currentConnection = connection;
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if ((pAccept != null) && (pAccept.length() > 0))
            {
                connection.setRequestProperty("Accept", pAccept);
            }
            if (!(connection instanceof HttpURLConnection))
            {
                connection.connect();
                return(connection);
            }

            HttpURLConnection http = (HttpURLConnection) connection;
            http.setInstanceFollowRedirects(true);
            int code = http.getResponseCode();
            if ((code == HttpURLConnection.HTTP_MOVED_PERM) || (code == HttpURLConnection.HTTP_MOVED_TEMP) ||
                (code == HttpURLConnection.HTTP_SEE_OTHER) || (code == 307) || (code == 308))
            {
                String location = http.getHeaderField("Location");
                http.disconnect();
                if ((location == null) || (location.length() == 0))
                {
                    throw new IOException("HTTP " + code + " without a location from " + url);
                }
                url = new URL(url, location);
                continue;
            }
            if ((code < 200) || (code >= 300))
            {
                String message = http.getResponseMessage();
                http.disconnect();
                throw new IOException("HTTP " + code + ((message != null) ? " " + message : "") + " from " + url);
            }
            return(http);
        }
        throw new IOException("Too many redirects from " + pFrom);
    }

    /**
     * Returns the Content-Length as a long, 0 when unknown.
     */
    private static long contentLength(URLConnection pConnection)
    {
        String value = pConnection.getHeaderField("Content-Length");
        long length = 0;
        if (value != null)
        {
            try
            {
                length = Long.parseLong(value.trim());
            }
            catch (NumberFormatException ignored)
            {
            }
        }
        return((length > 0) ? length : 0);
    }

    private static void close(java.io.Closeable pCloseable)
    {
        if (pCloseable != null)
        {
            try
            {
                pCloseable.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }
}
