package frog.makcrit.mak.plekenture;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it hands the service itself to the client.
 */
public class ServiceBinder<T> extends Binder {

	final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
