/*
 * Starts another screen from the given activity by passing the intent straight to startActivity.
 */
package net.mivorio.dev694783.app739145;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the screens that one screen opens.
 */
public class ActivityLauncher
{
	public static void start(Activity activity, Intent intent)
	{
		activity.startActivity(intent);
	}
}
