/*
 * Handles one request at a time on the IntentService worker thread, so the blocking download and
 * copy stay off the main thread. onHandleIntent reads the item, folder and sound type, calls
 * setSound and turns its outcome into one local broadcast. setSound chooses the public folder and
 * MediaStore flag, takes a stream from openAudio, and writes it through the media store or to a
 * file. Only then does it make the new row the default. The single temporary download file never
 * clashes, because requests run one after another.
 */
package net.mivorio.dev694783.app739145;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes an audio item the default ringtone, notification or alarm sound: copies its audio (an asset
 * of the playlist folder, or a remote file by download) into the matching public folder, adds its
 * MediaStore row and sets it through RingtoneManager. Broadcasts RINGTONE_SET, or ERROR with an
 * ERROR_MESSAGE; both carry the RINGTONE_TYPE.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "net.mivorio.dev694783.app739145.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent broadcast;
		try {
			setSound(item, folder, type);
			broadcast = new Intent(BROADCAST_RINGTONE_SET);
		} catch (IOException | RuntimeException e) {
			// RuntimeException is caught too, so a null item or another runtime failure still
			// reaches the listener as ERROR instead of ending the worker.
			broadcast = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.ringtone_error, e.getMessage()));
		}
		// Both outcomes carry the type, so a receiver can tell which sound the result is for.
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.putExtra(EXTRA_RINGTONE_TYPE, type));
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException {
		String directory;
		String flag;
		// Only NOTIFICATION and ALARM get their own folder and flag; any other value, TYPE_ALL
		// included, counts as a ringtone.
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
			break;
		case RingtoneManager.TYPE_ALARM:
			directory = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.AudioColumns.IS_ALARM;
			break;
		default:
			directory = Environment.DIRECTORY_RINGTONES;
			flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
			break;
		}
		String uri = AudioItem.normalizeUri(item.uri);
		// The file takes the URI's last path segment, e.g. song.mp3 for .../a/song.mp3, so items
		// ending in the same segment share one file.
		String name = Uri.parse(uri).getLastPathSegment();
		ContentResolver resolver = getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		values.put(flag, true);
		Uri ringtoneUri;
		// Closing the stream here also deletes a downloaded temporary file, whether the write
		// below succeeded or threw.
		try (InputStream in = openAudio(item, uri, folder)) {
			if (Build.VERSION.SDK_INT >= 29) {
				// Scoped storage: the media store places the file in the public folder.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// Here the row is inserted first and the audio written through its URI, since the
				// media store chooses where the file goes.
				ringtoneUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (ringtoneUri == null) {
					throw new IOException(getString(R.string.ringtone_error_media_store, name));
				}
				try (OutputStream out = resolver.openOutputStream(ringtoneUri)) {
					copy(in, out);
				}
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				if (!dir.isDirectory() && !dir.mkdirs()) {
					throw new IOException(getString(R.string.ringtone_error_folder, dir));
				}
				File file = new File(dir, name);
				// An earlier row for this file goes first (the media store deletes its file with it).
				Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
				resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
				try (OutputStream out = new FileOutputStream(file)) {
					copy(in, out);
				}
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				ringtoneUri = resolver.insert(contentUri, values);
				if (ringtoneUri == null) {
					throw new IOException(getString(R.string.ringtone_error_media_store, file));
				}
			}
		}
		// Reached only after a row exists in either branch; any exception above leaves the
		// previous default in place.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
	}

	/**
	 * Opens an asset of the playlist folder, or downloads a remote file into the cache and opens that.
	 */
	private InputStream openAudio(AudioItem item, String uri, String folder) throws IOException {
		// Assets are read by path: folder songs with uri a.mp3 opens songs/a.mp3, and a null or
		// empty folder opens the uri alone.
		if (!item.isRemote()) {
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
		}
		final File download = new File(getCacheDir(), "ringtone.download");
		DownloadHelper.download(uri, download, null, null, new DownloadHelper.Listener() {
			@Override
			public int getBufferSize() {
				return 0x10000;
			}

			@Override
			public boolean onProgress(long progressBytes) {
				return false;
			}

			@Override
			public void setTotalBytes(long totalBytes) {
			}
		});
		// The subclass deletes the download on close, so no copy stays in the cache after
		// setSound.
		return new FileInputStream(download) {
			@Override
			public void close() throws IOException {
				super.close();
				download.delete();
			}
		};
	}

	/**
	 * Copies in 64 KiB chunks to the end of the stream; the callers' try-with-resources blocks
	 * close out.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[0x10000];
		for (int count; (count = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, count);
		}
	}
}
