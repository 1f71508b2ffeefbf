package com.telderen.lagunellakharismaoffline2019;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients of a local service. It holds the service weakly, so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
