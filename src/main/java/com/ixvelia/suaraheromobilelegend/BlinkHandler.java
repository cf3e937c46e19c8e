/*
 * start posts the loop, whose first tick comes one interval later, and each run posts itself again
 * while running is set. stop clears the flag and removes the pending post, so after a stop on the
 * main thread no tick runs.
 */
package com.ixvelia.suaraheromobilelegend;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms while started.
 */
final class BlinkHandler {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			if (running) {
				tick.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	BlinkHandler(Runnable tick) {
		this.tick = tick;
	}

	void start() {
		// A second start would post the loop twice and double the tick rate, so it is ignored.
		if (running) {
			return;
		}
		running = true;
		handler.postDelayed(loop, INTERVAL_MILLIS);
	}

	void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
