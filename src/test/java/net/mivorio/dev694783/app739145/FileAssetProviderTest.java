/*
 * Checks the asset content provider through the app's content resolver, with a content URI made of
 * the provider's authority followed by an asset path. Query, type and open are compared with the
 * bytes read straight from the assets. A missing asset still yields a row from query, but no size
 * column, and opening it fails with FileNotFoundException.
 */
package net.mivorio.dev694783.app739145;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {
	private static final String PHOTO = "Gallery126738/gallery_739145_694783_126738/photo_01.jpg";
	/**
	 * Every URI is this base followed by an asset path relative to the assets root.
	 */
	private static final String BASE = "content://net.mivorio.dev694783.app739145.provider.FileAssetProvider/";

	@Test
	public void queryAndOpenAnAsset() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri uri = Uri.parse(BASE + PHOTO);
		// The expected bytes and length come straight from the asset manager, not from the
		// provider.
		byte[] expected = readAll(RuntimeEnvironment.getApplication().getAssets().open(PHOTO));

		try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			// The display name is the last segment of the asset path.
			assertEquals("photo_01.jpg", cursor.getString(cursor.getColumnIndex("_display_name")));
			assertEquals(expected.length, cursor.getLong(cursor.getColumnIndex("_size")));
			assertEquals("image/jpeg", cursor.getString(cursor.getColumnIndex("mime_type")));
		}
		assertEquals("image/jpeg", resolver.getType(uri));
		try (AssetFileDescriptor afd = resolver.openAssetFileDescriptor(uri, "r")) {
			assertArrayEquals(expected, readAll(afd.createInputStream()));
		}
	}

	@Test
	public void aMissingAssetIsNotFound() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri uri = Uri.parse(BASE + "no/such.jpg");
		// A missing asset still gives one row, but the _size column is absent, so getColumnIndex
		// returns -1.
		try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals(-1, cursor.getColumnIndex("_size"));
		}
		try {
			resolver.openAssetFileDescriptor(uri, "r");
			fail("opened a missing asset");
		} catch (FileNotFoundException e) {
			// The exception message names the missing path.
			assertTrue(e.getMessage(), e.getMessage().contains("no/such.jpg"));
		}
	}

	/**
	 * Closes the stream it is given after reading it to the end.
	 */
	static byte[] readAll(InputStream in) throws Exception {
		try (InputStream stream = in) {
			return stream.readAllBytes();
		}
	}
}
