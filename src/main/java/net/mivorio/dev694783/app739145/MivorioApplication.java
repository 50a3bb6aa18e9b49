/*
 * Publishes the Application through a static field set in onCreate; getInstance returns null
 * before onCreate has run.
 */
package net.mivorio.dev694783.app739145;

import android.app.Application;

/**
 * The application; gives static helpers a Context through {@link #getInstance()}.
 */
public class MivorioApplication extends Application {
	private static MivorioApplication instance;

	public static MivorioApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
