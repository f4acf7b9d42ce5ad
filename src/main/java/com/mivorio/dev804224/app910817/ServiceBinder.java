package com.mivorio.dev804224.app910817;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client a weak reference to a service running in this process.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		// Weak, so a destroyed service is not kept alive; get() can return null.
		serviceReference = new WeakReference<T>(service);
	}
}
