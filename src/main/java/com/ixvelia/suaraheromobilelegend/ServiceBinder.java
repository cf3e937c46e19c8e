/*
 * The binder holds the service weakly, so a client that keeps the binder does not keep the service
 * object alive through it.
 */
package com.ixvelia.suaraheromobilelegend;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients. The reference is weak, so it can yield null.
 */
class ServiceBinder<T> extends Binder {
	final WeakReference<T> serviceReference;

	ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
