package frog.makcrit.mak.plekenture;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound service hands its clients: a weak reference to the service, so a client that
 * outlives it does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		// Clients must check get() for null, since the service may already be gone.
		serviceRef = new WeakReference<>(service);
	}
}
