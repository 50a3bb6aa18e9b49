/*
 * Copies a URL into a file in chunks whose size the listener chooses, and rejects HTTP error codes
 * and listed MIME types before any byte is written. download connects, checks the status and then
 * the content type, tells the listener the length, and then fills and writes one buffer at a time.
 * After each buffer it reports the running byte count, until the stream ends or the listener asks
 * to stop. Any exit that does not reach the end of the stream deletes the target file, and an HTTP
 * connection is disconnected once the copy ends or fails.
 */
package net.mivorio.dev694783.app739145;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file, reporting its progress to a {@link Listener}.
 */
public class DownloadHelper {
	/**
	 * Follows a download.
	 */
	public interface Listener {
		/**
		 * The number of bytes to read between two progress reports.
		 */
		int getBufferSize();

		/**
		 * @return true to stop the download.
		 */
		boolean onProgress(long progressBytes);

		/**
		 * The size of the download, 0 when unknown.
		 */
		void setTotalBytes(long totalBytes);
	}

	/**
	 * Downloads fromUri into the file to. A download that fails or is stopped leaves no file.
	 *
	 * @param accept          The Accept header to send, or null.
	 * @param rejectMimeTypes MIME types that are refused with an IOException, or null.
	 */
	public static void download(String fromUri, File to, String accept, Collection<String> rejectMimeTypes, Listener listener) throws IOException {
		URLConnection connection = new URL(fromUri).openConnection();
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		try {
			connection.connect();
			if (connection instanceof HttpURLConnection) {
				int code = ((HttpURLConnection) connection).getResponseCode();
				// Any code from 400 up fails here, before the content type is looked at and before
				// the file is opened.
				if (code >= 400) {
					throw new IOException("HTTP " + code + " for " + fromUri);
				}
			}
			String contentType = connection.getContentType();
			if (contentType != null && rejectMimeTypes != null) {
				// Parameters and case are dropped, so "Text/HTML; charset=utf-8" compares as
				// "text/html".
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				for (String rejected : rejectMimeTypes) {
					if (mimeType.equalsIgnoreCase(rejected)) {
						throw new IOException("Refused MIME type " + mimeType + " for " + fromUri);
					}
				}
			}
			// getContentLengthLong returns -1 when the length is unknown; max turns that into the
			// 0 the listener expects.
			listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0L));
			boolean complete = false;
			try (InputStream in = new BufferedInputStream(connection.getInputStream());
			     OutputStream out = new FileOutputStream(to)) {
				// A size of 0 or below would give an empty buffer, which counts as full on every
				// pass and would loop forever; one byte is the minimum.
				byte[] buffer = new byte[Math.max(listener.getBufferSize(), 1)];
				long progress = 0;
				int filled;
				do {
					filled = 0;
					int count;
					// Reads until the buffer is full or the stream ends, so every report except
					// the last covers exactly one more buffer.
					while (filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) != -1) {
						filled += count;
					}
					out.write(buffer, 0, filled);
					progress += filled;
					if (listener.onProgress(progress)) {
						break;
					}
				} while (filled == buffer.length);
				// A stop on a full buffer leaves complete false, so the file is deleted. A stop
				// requested on the final, short buffer still counts as complete.
				complete = filled < buffer.length;
			} finally {
				if (!complete) {
					// Also runs when reading or writing throws, so a partial file is removed.
					to.delete();
				}
			}
		} finally {
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}
	}
}
