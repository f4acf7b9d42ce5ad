package com.mivorio.dev804224.app910817;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the system's part for the app under Robolectric: it creates the bound services, delivers
 * each started service's intents, and gives Robolectric's MediaPlayer a one-second track for
 * every source.
 */
class Host {
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<Intent> bindIntents = new ArrayList<>();
	private int startId;

	Host() {
		// Every source gets a 1000 ms track. A test may replace this provider after the Host is
		// built.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// A bind is matched by filterEquals, so these intents must equal the app's bind intents,
		// AudioService's action included.
		bindable(AudioService.class, new Intent("com.mivorio.dev804224.app910817.audio.action.START", null, app, AudioService.class));
		bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
	}

	private void bindable(Class<? extends Service> serviceClass, Intent bindIntent) {
		// The bound service is the same instance that service() returns, so tests inspect the very
		// service the screen talks to.
		final Service service = service(serviceClass);
		bindIntents.add(bindIntent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
				new ComponentName(app, serviceClass), new ServiceBinder<Service>(service));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) {
		// There is one instance per class, created on first use. Started intents for a class go to
		// that same instance.
		ServiceController<? extends Service> controller = services.get(serviceClass);
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass, controller);
		}
		return (T) controller.get();
	}

	/**
	 * Runs the main thread's work and delivers started services' intents until nothing is left,
	 * giving background threads up to the given time to post theirs.
	 */
	void settle(long millis) {
		// The loop body runs at least once, even when millis is 0.
		final long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				deliver(intent);
				shadowOf(Looper.getMainLooper()).idle();
			}
			try {
				// The sleep gives background threads time to post work or start services before
				// the next pass.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
		// This final idle runs whatever was posted during the last sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void settle() {
		// 300 ms is enough for the work of a single tap or lifecycle step.
		settle(300);
	}

	@SuppressWarnings("unchecked")
	private void deliver(Intent intent) {
		// Robolectric lists a bind among the started services; a bind starts nothing.
		for (Intent bindIntent : bindIntents) {
			if (bindIntent.filterEquals(intent)) {
				return;
			}
		}
		final Class<? extends Service> serviceClass;
		try {
			serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			// A started component that is not on the classpath is a setup error, so it fails the
			// test.
			throw new IllegalStateException(e);
		}
		// An IntentService gets a new instance per intent and handles it at once. Other services
		// get the shared instance with rising start ids.
		if (IntentService.class.isAssignableFrom(serviceClass)) {
			Robolectric.buildIntentService((Class<? extends IntentService>) serviceClass, intent).create().handleIntent();
		} else {
			service(serviceClass).onStartCommand(intent, 0, ++startId);
		}
	}
}
