/*
 * Wraps a service in a Binder so a local client can reach it by calling get() on serviceReference.
 */
package com.evvotia.md;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound service to its clients. The reference is weak, so a client that keeps
 * the binder does not keep a destroyed service; get() may return null.
 */
public class ServiceBinder<S extends Service> extends Binder {
    /**
     * Final, so the binder only ever refers to the service given to the constructor, or to nothing
     * once that service is collected.
     */
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
