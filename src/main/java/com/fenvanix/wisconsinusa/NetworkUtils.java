package com.fenvanix.wisconsinusa;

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
     * Is there a usable network? True when some network interface is up, is not loopback, and has
     * an address that is not link-local (an IPv4 or a global IPv6 address). This only asks the
     * kernel for its interface list, so it does no network I/O and may run on the main thread.
     * It says nothing about whether a given server can be reached.
     */
    public static boolean isAvailable()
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
