/*
 * Records local broadcasts of the given actions, in arrival order, from the moment of
 * construction. await() repeatedly idles the main looper and then scans the record, so broadcasts
 * posted by background threads get delivered. Tests clear or filter received themselves when they
 * need only newer broadcasts.
 */
package net.mivorio.dev694783.app739145;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Records the local broadcasts of the given actions, and waits for them on the main looper.
 */
final class Broadcasts extends BroadcastReceiver {
	final List<Intent> received = new ArrayList<>();

	Broadcasts(Context context, String... actions) {
		IntentFilter filter = new IntentFilter();
		// The filter also matches intents that carry the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	/** Idles the main looper until a broadcast of action arrives, or ten seconds pass. */
	Intent await(String action) {
		// A ten-second limit in real time, since the awaited work may run on real threads.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent found = find(action);
			// Returns null when the limit passes without a match.
			if (found != null || System.currentTimeMillis() > end) {
				return found;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt also ends the wait with null.
				return null;
			}
		}
	}

	/**
	 * Returns the earliest recorded broadcast of the action, or null.
	 */
	Intent find(String action) {
		for (Intent intent : received) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}
}
