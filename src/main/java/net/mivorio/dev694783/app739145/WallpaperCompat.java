/*
 * Checks through the application's package manager whether any activity resolves each intent, and
 * launches the picker. supportsChooser, hasFallback and launchFallback are aliases of
 * hasSetAsSupport, hasCustomPicker and openCustomPicker.
 */
package net.mivorio.dev694783.app739145;

import android.app.Activity;
import android.content.Intent;

/**
 * The ways the device offers to set a wallpaper: the "set as" chooser (ACTION_ATTACH_DATA) and the
 * device's wallpaper picker (ACTION_SET_WALLPAPER), which is also the fallback.
 */
public class WallpaperCompat
{
	private static boolean resolves(Intent intent)
	{
		return !MivorioApplication.getInstance().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	public static boolean supportsChooser()
	{
		return hasSetAsSupport();
	}

	public static boolean hasSetAsSupport()
	{
		return resolves(new Intent(Intent.ACTION_ATTACH_DATA).setType("image/*"));
	}

	public static boolean hasCustomPicker()
	{
		return resolves(new Intent(Intent.ACTION_SET_WALLPAPER));
	}

	public static void openCustomPicker(Activity activity)
	{
		// Wraps the intent in a chooser titled from set_as_chooser_title, so the user picks among
		// the wallpaper apps.
		activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER), activity.getString(R.string.set_as_chooser_title)));
	}

	public static boolean hasFallback()
	{
		return hasCustomPicker();
	}

	public static void launchFallback(Activity activity)
	{
		openCustomPicker(activity);
	}
}
