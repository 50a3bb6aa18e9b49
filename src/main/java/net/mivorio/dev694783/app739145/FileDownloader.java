package net.mivorio.dev694783.app739145;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling downloading in a background thread.
 */
public class FileDownloader extends IntentService {
	/**
	 * Set on the main thread by onStartCommand and onDestroy, and read on the worker thread after
	 * the download returns. Nothing resets it for the life of this service instance.
	 */
	private volatile boolean cancelled;
	volatile DownloadProgressListener listener;

	/**
	 * This listener passes the download progress along as broadcasts.
	 */
	private final class DownloadProgressListener implements DownloadHelper.Listener {
		/**
		 * Set to true when the user requests the task be cancelled.
		 */
		volatile boolean cancelled;
		private String fromUri;
		private Intent intent;
		private long totalBytes;

		DownloadProgressListener(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final int getBufferSize() {
			// The result is 5% of the total, but never below 0x200000 (2,097,152) bytes. A
			// 100,000,000-byte file gets 5,000,000. Anything under 41,943,040 bytes, or an unknown
			// total of 0, gets the 2,097,152 floor.
			return Math.max((int) (this.totalBytes * 0.05), 0x200000);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				broadcastProgress(fromUri, progressBytes, totalBytes, intent);
			}
			// Returns the cancel flag. Once it is set, no more progress broadcasts go out.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	/**
	 * The URI currently being downloaded.
	 */
	private volatile String fromUri;

	/**
	 * Timestamp of the current download request; cancel requests older than this are ignored.
	 */
	private volatile long timestamp;

	/**
	 * Local broadcast manager.
	 */
	LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Download the file.
	 *
	 * @param fromUri            The Uri to download from.
	 * @param toPath             Either the folder to store the download in or the full path and filename to store the file as.
	 * @param acceptHeader       The accept header value to send, or null.
	 * @param rejectMimeHeaders  A list of mime types to reject, or null.
	 * @param overwrite          If true, any existing file is overwritten.
	 * @param intent             The original intent.
	 * @return A File to reference the downloaded file or null if the download was not successful.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> rejectMimeHeaders, boolean overwrite, Intent intent) {
		if (fromUri == null || toPath == null) {
			return null;
		}

		File destinationFile = new File(toPath);

		// If toPath is a folder, add a filename guessed from the URI.
		if (destinationFile.isDirectory()) {
			// With a folder as toPath, the file name comes from the URI. Two URIs with the same
			// last segment therefore map to the same file.
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				// This is not an IOException, so it is not turned into an ERROR broadcast and
				// leaves onHandleIntent unhandled.
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			destinationFile = new File(destinationFile, filename);
		}

		// Keep an existing file unless it should be overwritten.
		if (!overwrite && destinationFile.exists()) {
			// No DOWNLOADING broadcast is sent on this path. onHandleIntent still reports
			// DOWNLOADED for the existing file.
			return destinationFile;
		}

		// Acquire a Wifi lock if available.
		final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		final WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (lock != null) {
				// With reference counting off, one release frees the lock however many times it
				// was acquired. The finally block releases only while the lock is held, which
				// covers an acquire that threw.
				lock.setReferenceCounted(false);
				try {
					lock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
					// Continue without the Wifi lock.
				}
			}

			// Actually download the file.
			final String destinationPath = destinationFile.getAbsolutePath();
			broadcastDownloading(fromUri, destinationPath, intent);
			// The listener gets its own copy of the intent, so progress broadcasts carry the
			// request's extras.
			listener = new DownloadProgressListener(fromUri, new Intent(intent));
			DownloadHelper.download(fromUri, destinationFile, acceptHeader, rejectMimeHeaders, listener);
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), intent);
			return null;
		} finally {
			// Release the Wifi lock if one was acquired.
			if (lock != null && lock.isHeld()) {
				lock.release();
			}
		}

		return destinationFile;
	}

	/**
	 * Send a broadcast to announce that the user cancelled the download.
	 *
	 * @param fromUri  The Uri being downloaded.
	 * @param intent   The original intent.
	 */
	private void broadcastCancelled(String fromUri, Intent intent) {
		final String action = "net.mivorio.dev694783.app739145.FileDownloader.broadcast.CANCELLED";
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			// The original extras are copied first, so the FROM_URI value put afterwards replaces
			// any same-key value from the request. The same order holds in every broadcast method.
			// A request without extras, such as a cancel-everything request, copies nothing.
			broadcastIntent.putExtras(intent);
		}
		broadcastIntent.putExtra("net.mivorio.dev694783.app739145.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Send a broadcast to announce to the app that a download failed.
	 * Be sure to register an Activity receiver for this.
	 *
	 * @param fromUri       The Uri being downloaded.
	 * @param errorMessage  The error message text.
	 * @param intent        The original intent.
	 */
	private void broadcastError(String fromUri, String errorMessage, Intent intent) {
		final String action = "net.mivorio.dev694783.app739145.FileDownloader.broadcast.ERROR";
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcastIntent.putExtras(intent);
		}
		broadcastIntent.putExtra("net.mivorio.dev694783.app739145.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("net.mivorio.dev694783.app739145.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Send a broadcast to announce to the app what file is currently being downloaded.
	 * Be sure to register an Activity receiver for this.
	 *
	 * @param fromUri    The Uri being downloaded.
	 * @param filePath   The file to be stored by the download.
	 * @param intent     The original intent.
	 */
	private void broadcastDownloading(String fromUri, String filePath, Intent intent) {
		final String action = "net.mivorio.dev694783.app739145.FileDownloader.broadcast.DOWNLOADING";
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcastIntent.putExtra("net.mivorio.dev694783.app739145.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("net.mivorio.dev694783.app739145.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Send a broadcast to announce to the app what file was successfully downloaded.
	 * Be sure to register an Activity receiver for this.
	 *
	 * @param fromUri  The Uri being downloaded.
	 * @param filePath The stored file location.
	 * @param intent   The original intent.
	 */
	private void broadcastDownloaded(String fromUri, String filePath, Intent intent) {
		final String action = "net.mivorio.dev694783.app739145.FileDownloader.broadcast.DOWNLOADED";
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcastIntent.putExtra("net.mivorio.dev694783.app739145.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("net.mivorio.dev694783.app739145.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Send a broadcast to announce to the app the current download progress.
	 * Be sure to register an Activity receiver for this.
	 *
	 * @param fromUri       The Uri being downloaded.
	 * @param progressBytes The number of bytes downloaded so far.
	 * @param totalBytes    The total number of bytes in the file.
	 * @param intent        The original intent.
	 */
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
		final String action = "net.mivorio.dev694783.app739145.FileDownloader.broadcast.PROGRESS";
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcastIntent.putExtra("net.mivorio.dev694783.app739145.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("net.mivorio.dev694783.app739145.extra.PROGRESS_BYTES", progressBytes);
		broadcastIntent.putExtra("net.mivorio.dev694783.app739145.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Tell the service to cancel the download in case it has not already been stopped.
		this.cancelled = true;
		if (listener != null) {
			// The flag on the listener is set as well, so onProgress stops broadcasting and
			// returns true.
			listener.cancelled = true;
		}
		super.onDestroy();
	}

	/**
	 * Retrieves the URI to download and where to save it to from the intent extras.
	 *
	 * @param intent The Intent supplying the URI and path extras.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL request was already handled by onStartCommand; its queued copy is not a download.
		if ("net.mivorio.dev694783.app739145.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		// These fields are volatile because onStartCommand reads them on the main thread while
		// this worker thread writes them for each request.
		fromUri = intent.getStringExtra("net.mivorio.dev694783.app739145.extra.FROM_URI");
		timestamp = intent.getLongExtra("net.mivorio.dev694783.app739145.extra.TIMESTAMP", 0L);
		String toPath = intent.getStringExtra("net.mivorio.dev694783.app739145.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("net.mivorio.dev694783.app739145.extra.ACCEPT_HEADER");
		ArrayList<String> rejectMimeHeaders = intent.getStringArrayListExtra("net.mivorio.dev694783.app739145.extra.UNACCEPTABLE_MIME_TYPES");
		// A missing OVERWRITE extra means an existing file is replaced.
		boolean overwrite = intent.getBooleanExtra("net.mivorio.dev694783.app739145.extra.OVERWRITE", true);

		// NPE guard.
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		// Download the file and send a broadcast to announce the successful operation.
		File destinationFile = downloadFile(fromUri, toPath, acceptHeader, rejectMimeHeaders, overwrite, intent);
		// Cancellation is checked before the result, so a cancelled run never reports DOWNLOADED,
		// even when a file was returned.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}
		if (destinationFile != null) {
			broadcastDownloaded(fromUri, destinationFile.getAbsolutePath(), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals("net.mivorio.dev694783.app739145.FileDownloader.action.CANCEL")) {
				// Cancel the download if the request matches the current operation.
				String fromUri = intent.getStringExtra("net.mivorio.dev694783.app739145.extra.FROM_URI");
				// A missing timestamp reads as 0. A 0 on either side disables the age check, so
				// the request is matched by URI alone.
				long timestamp = intent.getLongExtra("net.mivorio.dev694783.app739145.extra.TIMESTAMP", 0L);

				// A cancel request older than the current download is ignored.
				boolean timestampIsValid = (timestamp == 0L || this.timestamp == 0L) || timestamp >= this.timestamp;

				// A null FROM_URI cancels whatever is running. An empty one cancels nothing.
				// Otherwise the URI must equal the current one and the request must not be older
				// than the current download, e.g. timestamp 90 against a current 100 is ignored.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampIsValid)) {
					// Set the flag to stop without delay.
					cancelled = true;
					if (listener != null) {
						listener.cancelled = true;
					}
					// Send a broadcast to report that the operation was cancelled.
					broadcastCancelled(this.fromUri, intent);
					// Stop the service.
					stopSelf();
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
