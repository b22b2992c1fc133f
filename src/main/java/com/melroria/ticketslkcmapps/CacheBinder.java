package com.melroria.ticketslkcmapps;

import android.os.Binder;

/**
 * Hands the bound service itself to clients in the same process.
 */
public class CacheBinder<T> extends Binder {

    private final T service;

    public CacheBinder(T service) {
        this.service = service;
    }

    /**
     * Returns the service object itself, which only works for clients in the same process.
     */
    public T getService() {
        return service;
    }
}
