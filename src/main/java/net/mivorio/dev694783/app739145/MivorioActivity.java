/*
 * Runs every screen's onCreate in a fixed order. Detail theme overrides come before
 * super.onCreate, followed by the subclass's layout, the status-bar colour and the action bar
 * set-up. An ad load is posted for one second later, and onDestroy cancels it. Subclasses steer
 * all of this by overriding the flag and hook methods rather than onCreate. ParentChecker caches,
 * per activity class and navigation style, whether any parent class from getParentClassNamesArray
 * is a declared activity of this package.
 */
package net.mivorio.dev694783.app739145;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of the app's screens: sets the screen's layout, its toolbar (the action bar) and its
 * options menu, and loads the ad after the screen is up.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	/**
	 * The delay between the end of onCreate and onDelayedAdLoad.
	 */
	private static final long AD_LOAD_DELAY_MILLIS = 1000L;
	private final Handler handler = new Handler();
	/**
	 * Kept in a field so that onDestroy can remove the same Runnable instance that onCreate
	 * posted.
	 */
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Tells whether an activity's parent screens are part of this app, so that Up can lead there.
	 */
	public static class ParentChecker {
		/**
		 * The key joins class name and style, so each pair asks the PackageManager only once.
		 * isReachable is synchronized to guard this HashMap.
		 */
		private final Map<String, Boolean> results = new HashMap<>();

		public synchronized boolean isReachable(Activity activity, String navigationStyle) {
			String key = activity.getClass().getName() + "/" + navigationStyle;
			Boolean reachable = results.get(key);
			if (reachable == null) {
				reachable = false;
				if (activity instanceof MivorioActivity) {
					for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
						try {
							// getActivityInfo throws NameNotFoundException for a class that is not
							// declared as an activity of this package; the first declared parent
							// ends the search.
							activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
							reachable = true;
							break;
						} catch (PackageManager.NameNotFoundException e) {
							// Not a screen of this app.
						}
					}
				}
				// Negative answers are cached as well, including for activities that are not
				// MivorioActivity.
				results.put(key, reachable);
			}
			return reachable;
		}
	}

	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();

	protected boolean isToolbarEnabled() {
		return false;
	}

	protected boolean isDetailActivity() {
		return true;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Empty by default, so ParentChecker finds no parent.
	 */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	/**
	 * Used only when isDetailActivity is true, which is the default.
	 */
	protected int getDetailOverridesResId() {
		return R.style.DetailOverrides_UnpinnedNoImage;
	}

	/**
	 * Called with the toolbar's colours once it is set up; -1 stands for a colour there is none of.
	 */
	protected void onToolbarSwatchReady(int colorDefault, int colorOnLight) {
	}

	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (isDetailActivity()) {
			// Theme overrides must be applied before super.onCreate and the layout inflation, so
			// that the views are built with them; force true lets them replace attributes the base
			// theme already set.
			getTheme().applyStyle(getDetailOverridesResId(), true);
		}
		super.onCreate(savedInstanceState);
		setContentView();
		// -1 means there is no primary colour. The status bar is tinted only from API 21, where
		// setStatusBarColor exists, and only when the subclass opts in.
		int primaryColor = ThemeUtils.getPrimaryColor(this);
		if (getHandleCustomWindowColor() && primaryColor != -1 && Build.VERSION.SDK_INT >= 21) {
			getWindow().setStatusBarColor(primaryColor);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// Up is shown only when the subclass reports a reachable parent;
				// onOptionsItemSelected applies the same check.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
				// Told after the screen's own onCreate, once the views it colours are built.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The on-light colour is always -1 here, and primaryColor may itself be
						// -1.
						onToolbarSwatchReady(primaryColor, -1);
					}
				});
			} else {
				// With the toolbar disabled, the action bar is hidden and no swatch callback is
				// posted.
				actionBar.hide();
			}
		}
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
	}

	@Override
	protected void onDestroy() {
		// Stops an ad load that has not run yet from reaching a destroyed screen.
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Routes through the three-argument hook, which subclasses override, with showUp true.
		return onCreateOptionsMenu(getMenuInflater(), menu, true);
	}

	/**
	 * Builds the options menu from what the screen has put in it.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showUp) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes this screen, which returns to whatever lies below it in the task, instead of
		// starting the parent. Without a reachable parent, the event goes to the default handling.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
