/*
 * Resolves theme attributes, following references to their final value, and wraps a context in
 * another theme.
 */
package net.mivorio.dev694783.app739145;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from a context's theme.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** Returns the colour the theme gives attr, or -1 when it gives none. */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// The value counts only if its resolved type lies in the colour range; any other type
		// yields -1.
		if (context.getTheme().resolveAttribute(attr, value, true) && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
				&& value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		return -1;
	}

	/** Returns the resource id the theme gives attr, or 0. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Gives 0 when the theme does not define the attribute.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	public static int getPrimaryColor(Context context) {
		return resolveColor(context, R.attr.colorPrimary);
	}

	/** The theme's accent colour, or defaultColor when it has none. */
	public static int getSecondaryColor(Context context, int defaultColor) {
		// Opaque white is 0xFFFFFFFF, which equals -1 as an int, so a white accent also yields
		// defaultColor.
		int color = resolveColor(context, R.attr.colorAccent);
		return color != -1 ? color : defaultColor;
	}
}
