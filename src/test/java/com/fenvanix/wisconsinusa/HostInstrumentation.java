/*
 * Makes a bind to a named component get the binder that Host.current creates or reuses for that
 * service class. With no running Host, or an intent with no component, ShadowInstrumentation's own
 * wrapper is returned.
 */
package com.fenvanix.wisconsinusa;

import android.app.Instrumentation;
import android.content.Intent;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Lets bindService reach the Host, which hands out the bound service's real binder.
 */
@Implements(Instrumentation.class)
public class HostInstrumentation extends ShadowInstrumentation {

    @Override
    protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
        Host host = Host.current;
        if (host != null && intent.getComponent() != null)
            return new ServiceConnectionDataWrapper(intent.getComponent(),
                    host.binder(intent.getComponent().getClassName()));
        return super.getServiceConnectionDataWrapper(intent);
    }
}
