/*
 * Opens the URL with MediaMetadataRetriever and returns its title tag; no title gives null, which
 * TrackInfoTask turns into TrackInfo.empty().
 */
package net.mivorio.dev694783.app739145;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the embedded title of a remote audio file from its URL.
 */
public class StreamInfoFetchTask extends TrackInfoTask<String> {
	public StreamInfoFetchTask(TrackInfoReceiver receiver) {
		super(receiver);
	}

	@Override
	TrackInfo read(String uri) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uri, new HashMap<String, String>());
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			return title != null ? new TrackInfo(title) : null;
		} finally {
			// Runs even when setDataSource throws, so the retriever is released on every path.
			retriever.release();
		}
	}
}
