package com.mivorio.dev804224.app910817;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between {@link #start()} and {@link #stop()}.
 */
final class BlinkController {
	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	BlinkController(final Runnable action) {
		tick = new Runnable() {
			@Override
			public void run() {
				// The action runs before the next post is queued, so an action that takes time
				// pushes every later tick back by that much.
				action.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	void start() {
		// Guards against a second start queuing a second chain of ticks.
		if (!running) {
			running = true;
			// The first tick comes half a second after start, not at once.
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
