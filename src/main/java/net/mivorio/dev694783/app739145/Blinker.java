/*
 * Repeats a task on the main-thread handler every interval milliseconds for as long as the running
 * flag stays set. The owner sets running and posts runnable to start it; clearing running or
 * removing the callback stops it.
 */
package net.mivorio.dev694783.app739145;

import android.os.Handler;

/**
 * Runs a task every interval while running is set: the owner posts runnable to handler and sets
 * running; clearing running (or removing the callback) stops it.
 */
public class Blinker {
	public final Handler handler = new Handler();
	public final Runnable runnable;
	public long interval = 500L;
	public boolean running;

	public Blinker(final Runnable task) {
		runnable = new Runnable() {
			@Override
			public void run() {
				if (running) {
					task.run();
					// Re-posting happens only after a run while running is set, so clearing the
					// flag ends the loop at the next tick; interval is read fresh each time.
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
