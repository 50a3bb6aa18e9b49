package net.mivorio.dev694783.app739145;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A {@link android.content.ContentProvider} for assets stored in the APK file.
 */
public class FileAssetProvider extends ContentProvider {
	private AssetManager assets;

	private static String buildOpenError(Uri uri) {
		return MivorioApplication.getInstance().getString(R.string.unable_to_open_file, uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Not possible with assets.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Every URI reports JPEG, whatever the asset's name or real content.
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Not possible with assets.
		return null;
	}

	@Override
	public boolean onCreate() {
		this.assets = getContext().getAssets();
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		// Get the segments of the Uri to retrieve specified filename from asset folder.
		String filename = uri.getPath().substring(1);
		if (filename == null) {
			throw new FileNotFoundException(buildOpenError(uri));
		}

		try {
			// The asset name is the URI path without its leading slash, so a path of /images/a.jpg
			// opens images/a.jpg. openFd only works for assets stored uncompressed in the APK;
			// compressed ones throw and end up as FileNotFoundException.
			return assets.openFd(filename);
		} catch (IOException e) {
			throw new FileNotFoundException(buildOpenError(uri));
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		// Not possible with assets.
		return null;
	}

	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
		// Get the segments of the Uri to retrieve specified filename from asset folder.
		String filename = uri.getPath().substring(1);
		if (filename == null) {
			throw new FileNotFoundException(buildOpenError(uri));
		}

		try {
			return assets.openFd(filename);
		} catch (IOException e) {
			throw new FileNotFoundException(buildOpenError(uri));
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Get the segments of the Uri to retrieve specified filename from asset folder.
		String filename = uri.getPath().substring(1);

		// Try to determine the size of the asset; 0 means unknown.
		long assetSize = 0;
		// Any failure leaves the size at 0, which is treated the same as an unknown size.
		if (filename != null) {
			try {
				AssetFileDescriptor afd = assets.openFd(filename);
				if (afd != null) {
					assetSize = afd.getLength();
					try {
						afd.close();
					} catch (IOException e) {
						// Ignored.
					}
				}
			} catch (IOException e) {
				// Ignored.
			}
		}

		String[] columnsArray;

		// A zero-byte asset also lands here and is listed without a size column.
		if (assetSize == 0) {
			// Use the columns that do not include SIZE.
			columnsArray = new String[] {"_display_name", "mime_type", "_data"};
		} else {
			// Use the columns that include SIZE.
			columnsArray = new String[] {"_display_name", "_size", "mime_type", "_data"};
		}

		final MatrixCursor cursor = new MatrixCursor(columnsArray);
		Object[] rowArray;

		// Both display name and _data hold only the last path segment, so images/a.jpg becomes
		// a.jpg. _data is not a filesystem path.
		if (assetSize == 0) {
			// For columns, display_name is the filename and mime_type is the MIME type.
			rowArray = new Object[] {uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()};
		} else {
			// For columns, display_name is the filename, SIZE is the file size, mime_type is the MIME type.
			rowArray = new Object[] {uri.getLastPathSegment(), assetSize, "image/jpeg", uri.getLastPathSegment()};
		}

		// Populate the row.
		cursor.addRow(rowArray);

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Not possible with assets.
		return 0;
	}
}
