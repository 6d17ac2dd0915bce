/*
 * Works only for clients in the same process, which receive the service object itself rather than
 * a proxy.
 */
package com.soltazo.babysleep;

import android.os.Binder;

/**
 * The binder a local service returns from onBind: it hands a bound client the service itself.
 */
class ServiceBinder<T> extends Binder {

	private final T service;

	ServiceBinder(T service) {
		this.service = service;
	}

	T getService() {
		return service;
	}
}
