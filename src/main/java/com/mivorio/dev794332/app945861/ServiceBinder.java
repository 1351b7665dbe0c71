package com.mivorio.dev794332.app945861;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands out; clients read the service from serviceReference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
