/*
 * Gives bound clients the service object through a weak reference, so a client holding the binder
 * does not keep the service alive, and get() may yield null once the service is gone.
 */
package com.elrizo.gospel;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services; clients reach the service through serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
