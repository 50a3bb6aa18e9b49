/*
 * Reads the user's player type from the default shared preferences, falling back to STREAM when
 * none is stored.
 */
package net.mivorio.dev694783.app739145;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("PLAYER_TYPE", PlayerType.STREAM.name());
		// A stored name that matches no constant makes valueOf throw.
		return PlayerType.valueOf(name);
	}
}
