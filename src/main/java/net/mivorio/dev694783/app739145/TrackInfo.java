/*
 * Holds immutable figures; the title-only constructor, used for file metadata, sets every count to
 * zero.
 */
package net.mivorio.dev694783.app739145;

/**
 * What the track info dialog shows of a track: its embedded song title and, for a live stream, the
 * figures of the stream server's status line. {@link #empty()} stands for "nothing to show".
 */
public class TrackInfo {
	/**
	 * Only this instance counts as empty; a new TrackInfo("") holds the same values but fails the
	 * identity check.
	 */
	private static final TrackInfo EMPTY = new TrackInfo("");

	public final int currentListeners;
	/** 1 while the stream is up, 0 otherwise. */
	public final int serverStatus;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbps. */
	public final int bitrate;
	private final String songTitle;

	TrackInfo(String songTitle) {
		this(0, 0, 0, 0, 0, 0, songTitle);
	}

	/**
	 * The arguments come in the status line's field order, so a parser can pass its fields
	 * straight through.
	 */
	TrackInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.serverStatus = serverStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The shared instance that stands for no info; callers compare against it by identity.
	 */
	public static TrackInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
