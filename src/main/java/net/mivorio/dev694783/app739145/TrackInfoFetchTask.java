/*
 * Fetches the status page, strips its markup and parses the seven comma-separated fields into a
 * TrackInfo.
 */
package net.mivorio.dev694783.app739145;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's info from the Shoutcast-style status line at its server's /7.html:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 */
public class TrackInfoFetchTask extends TrackInfoTask<String> {
	public TrackInfoFetchTask(TrackInfoReceiver receiver) {
		super(receiver);
	}

	@Override
	TrackInfo read(String streamUri) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
		// Shoutcast servers answer /7.html only to browsers.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		String body;
		try (InputStream in = connection.getInputStream()) {
			body = new String(readAll(in), StandardCharsets.UTF_8);
		} finally {
			connection.disconnect();
		}
		// With limit 7 the title keeps its own commas: "12,1,40,100,9,128,A, B" splits into six
		// numbers and the title "A, B".
		String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer fields give null, and a non-numeric field throws NumberFormatException;
		// TrackInfoTask turns both into TrackInfo.empty().
		if (fields.length < 7) {
			return null;
		}
		return new TrackInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
				Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
				Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int count; (count = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}
}
