package com.fenvanix.wisconsinusa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network helpers that need no Context.
 */
public final class NetworkUtils
{
    private NetworkUtils()
    {
    }

    /**
     * Is there a usable network? The running app's ConnectivityManager answers when it can: an
     * active network that is connected. Without it (no app, or no ACCESS_NETWORK_STATE), a
     * network interface must be up, not loopback, and have an address that is not link-local.
     * Neither does network I/O, so this may run on the main thread. It says nothing about whether
     * a given server can be reached.
     */
    public static boolean isAvailable()
    {
        Boolean connected = connectedByManager();
        return((connected != null) ? connected : hasNetworkInterface());
    }

    /**
     * The ConnectivityManager's answer, null when there is none.
     */
    private static Boolean connectedByManager()
    {
        try
        {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app instanceof Context)
            {
                ConnectivityManager manager = (ConnectivityManager) ((Context) app).getSystemService(Context.CONNECTIVITY_SERVICE);
                if (manager != null)
                {
                    NetworkInfo info = manager.getActiveNetworkInfo();
                    return((info != null) && info.isConnected());
                }
            }
        }
        catch (ReflectiveOperationException | RuntimeException | LinkageError e)
        {
            // No app in this process, or no permission to ask: the interfaces decide.
        }
        return(null);
    }

    private static boolean hasNetworkInterface()
    {
        boolean available = false;
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while ((interfaces != null) && interfaces.hasMoreElements() && !available)
            {
                NetworkInterface ni = interfaces.nextElement();
                if (ni.isUp() && !ni.isLoopback())
                {
                    Enumeration<InetAddress> addresses = ni.getInetAddresses();
                    while (addresses.hasMoreElements() && !available)
                    {
                        InetAddress address = addresses.nextElement();
                        if (!address.isLoopbackAddress() && !address.isLinkLocalAddress())
                        {
                            available = true;
                        }
                    }
                }
            }
        }
        catch (SocketException | RuntimeException e)
        {
            available = false;
        }
        return(available);
    }
}
