/*
 * Serves as TrackInfoTask's read step, getting a track's title from the asset's embedded metadata.
 * The retriever and the descriptor are released whether reading succeeds or throws.
 */
package net.mivorio.dev694783.app739145;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the embedded title of an asset from its AssetFileDescriptor, which it closes.
 */
public class MetadataLoadTask extends TrackInfoTask<AssetFileDescriptor> {
	public MetadataLoadTask(TrackInfoReceiver receiver) {
		super(receiver);
	}

	@Override
	TrackInfo read(AssetFileDescriptor afd) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The start offset and length matter because an asset's descriptor can point into the
			// packed APK, which holds other data around this file.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			// A missing title gives null rather than a TrackInfo with no title.
			return title != null ? new TrackInfo(title) : null;
		} finally {
			retriever.release();
			afd.close();
		}
	}
}
