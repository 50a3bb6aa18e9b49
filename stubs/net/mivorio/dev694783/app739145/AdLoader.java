/*
 * Stand-in for the ad service, which is not rebuilt here: it loads and shows no ad.
 */
package net.mivorio.dev694783.app739145;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {
	public static void load(Activity activity, LinearLayout layout) {
	}

	public static void loadContentAd(Activity activity, LinearLayout layout) {
	}

	public static void loadAd(Activity activity, LinearLayout layout, AdConfig.Placement placement) {
	}

	public static void refresh() {
	}
}
