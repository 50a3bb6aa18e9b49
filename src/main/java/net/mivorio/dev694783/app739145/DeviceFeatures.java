/*
 * Reports whether wallpaper can be set, from the framework's wallpaper-service flag and the user
 * restriction on setting it.
 */
package net.mivorio.dev694783.app739145;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.UserManager;

/**
 * What the device allows: read from the system's configuration and the user's restrictions.
 */
public class DeviceFeatures
{
	/**
	 * True when the device runs no wallpaper service.
	 */
	public static boolean isWallpaperDisabled()
	{
		Resources system = Resources.getSystem();
		// getIdentifier returns 0 when the framework has no such resource; the service then counts
		// as enabled.
		int id = system.getIdentifier("config_enableWallpaperService", "bool", "android");
		return id != 0 && !system.getBoolean(id);
	}

	/**
	 * True when the user may not change the wallpaper (or the device has none).
	 */
	public static boolean isWallpaperRestricted()
	{
		UserManager users = (UserManager)MivorioApplication.getInstance().getSystemService(Context.USER_SERVICE);
		// The user restriction exists only from API 24, so older devices depend on the framework
		// flag alone; getInstance must already be set by MivorioApplication.onCreate.
		return isWallpaperDisabled() || (Build.VERSION.SDK_INT >= 24 && users.hasUserRestriction(UserManager.DISALLOW_SET_WALLPAPER));
	}
}
