/*
 * Stand-in for the ad service's placement lookup, which is not rebuilt here: there is no placement.
 */
package net.mivorio.dev694783.app739145;

import android.content.Context;

public class AdPlacementResolver {
	public static int resolve(Context context) {
		return 0;
	}
}
