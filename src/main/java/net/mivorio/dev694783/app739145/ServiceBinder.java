/*
 * Clients reach the service through serviceRef, whose get() returns null once the service has been
 * garbage collected.
 */
package net.mivorio.dev694783.app739145;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients; it holds the service itself.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		this.serviceRef = new WeakReference<T>(service);
	}
}
