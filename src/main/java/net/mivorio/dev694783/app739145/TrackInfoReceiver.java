/*
 * Receives TrackInfo.empty() rather than null when nothing could be read.
 */
package net.mivorio.dev694783.app739145;

/**
 * Gets the result of a {@link TrackInfoTask} on the main thread.
 */
public interface TrackInfoReceiver {
	void onTrackInfoReceived(TrackInfo info);
}
