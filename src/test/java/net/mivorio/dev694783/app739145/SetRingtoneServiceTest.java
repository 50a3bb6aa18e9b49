/*
 * Robolectric tests for SetRingtoneService. setSound builds an AudioItem from an asset file name
 * and a fixed title, then starts the service with the asset folder and one RingtoneManager type.
 * The tests wait for RINGTONE_SET or ERROR. On success, the default URI for that type must name a
 * MediaStore row whose bytes equal the asset, with that type's flag set, the given title, and a
 * path in the matching public directory.
 */
package net.mivorio.dev694783.app739145;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String PREFIX = "net.mivorio.dev694783.app739145.SetRingtoneService.";
	private static final String FOLDER = "Audio258148/playlist_739145_694783_258148";
	private final Application app = RuntimeEnvironment.getApplication();
	private final Broadcasts broadcasts = new Broadcasts(app, PREFIX + "RINGTONE_SET", PREFIX + "ERROR");

	private void setSound(String file, int type) {
		AudioItem.Builder builder = new AudioItem.Builder();
		builder.uri = file;
		builder.title = "Night Tone";
		// The item carries only a bare file name; the service receives the folder separately as
		// AUDIO_FOLDER.
		Intent intent = new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", builder.build())
				.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER).putExtra(PREFIX + "RINGTONE_TYPE", type);
		broadcasts.received.clear();
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void anAssetBecomesEachTypesDefault() throws Exception {
		// types, dirs and flags line up by index: the ringtone type goes with DIRECTORY_RINGTONES
		// and IS_RINGTONE, and so on.
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		byte[] audio = FileAssetProviderTest.readAll(app.getAssets().open(FOLDER + "/track_03.mp3"));
		ContentResolver resolver = app.getContentResolver();
		for (int i = 0; i < 3; i++) {
			setSound("track_03.mp3", types[i]);
			assertNotNull(broadcasts.await(PREFIX + "RINGTONE_SET"));

			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			// The default URI must open the copied bytes, identical to the asset.
			assertArrayEquals(audio, FileAssetProviderTest.readAll(resolver.openInputStream(uri)));
			try (Cursor row = resolver.query(uri, null, null, null, null)) {
				assertTrue(row.moveToFirst());
				assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flags[i])));
				assertEquals("Night Tone", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
				String path = row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
				// The row's path must lie under the type's directory and keep the track's base
				// name.
				assertTrue(path, path.contains("/" + dirs[i] + "/track_03"));
			}
		}
	}

	@Test
	public void unreadableAudioGivesError() {
		setSound("no_such_track.mp3", RingtoneManager.TYPE_ALARM);
		Intent error = broadcasts.await(PREFIX + "ERROR");
		// A missing asset fails with a message that names the file, and no default alarm is set.
		assertTrue(error.getStringExtra(PREFIX + "ERROR_MESSAGE").contains("no_such_track.mp3"));
		assertNull(broadcasts.find(PREFIX + "RINGTONE_SET"));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
