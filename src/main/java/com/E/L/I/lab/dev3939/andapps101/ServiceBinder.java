package com.E.L.I.lab.dev3939.andapps101;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService return from onBind. A client reads the service
 * through the weak reference and checks it for null.
 */
public class ServiceBinder<S extends Service> extends Binder {

    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }

}
