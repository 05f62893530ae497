package com.fenvanix.wisconsinusa;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the screens that bind a local service. It holds only a weak reference, so a
 * binder kept by a client does not keep a destroyed service alive; clients check get() for null.
 */
public class ServiceBinder<S extends Service> extends Binder {

    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
