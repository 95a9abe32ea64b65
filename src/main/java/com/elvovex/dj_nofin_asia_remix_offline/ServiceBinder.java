package com.elvovex.dj_nofin_asia_remix_offline;

import android.os.Binder;

/**
 * Hands a bound local service to its clients.
 */
final class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
