/*
 * Gives bound screens their service through serviceRef, and callers must check get() for null
 * before each use.
 */
package com.mivorio.dev391844.app835828;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand to the screens that bind them. It holds the
 * service only weakly, so a screen that keeps the binder does not keep a destroyed service alive;
 * serviceRef.get() can therefore return null.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * This is final, so the binder only ever points at the service it was made for, or at nothing
     * once that service is collected.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
