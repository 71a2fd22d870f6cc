/*
 * A Binder that gives bound clients a way back to the service object of type T.
 */
package com.mivorio.dev476632.app507918;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the services hand to their clients. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Clients must test get() for null, since it returns null once the service has been collected.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
