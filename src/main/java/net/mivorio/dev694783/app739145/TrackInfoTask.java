/*
 * Subclasses implement only read; doInBackground catches every exception from it and never passes
 * null on.
 */
package net.mivorio.dev694783.app739145;

import android.os.AsyncTask;

/**
 * Reads a track's info in the background and hands it to a {@link TrackInfoReceiver}:
 * {@link TrackInfo#empty()} when there is nothing to read, and nothing once cancelled.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo> {
	private final TrackInfoReceiver receiver;

	TrackInfoTask(TrackInfoReceiver receiver) {
		this.receiver = receiver;
	}

	/**
	 * @return the info read from source, or null when it holds none.
	 */
	abstract TrackInfo read(Params source) throws Exception;

	@Override
	protected final TrackInfo doInBackground(Params... sources) {
		TrackInfo info = null;
		try {
			// Only the first source is read; calling execute with none throws inside the try,
			// which gives the empty info.
			info = read(sources[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info != null ? info : TrackInfo.empty();
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// After a cancel AsyncTask calls onCancelled instead of this, so the receiver hears
		// nothing.
		receiver.onTrackInfoReceived(info);
	}
}
