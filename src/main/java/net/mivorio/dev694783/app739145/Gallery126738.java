/*
 * Shows a grid of photo thumbnails read from bundled assets, opens a detail activity on tap, and
 * offers a long-press menu to share a photo or set it as wallpaper. PhotoAdapter binds one string
 * array to ThumbnailViewHolder views through ImageLoader; each holder forwards taps to the
 * activity and builds a context menu whose item id is the adapter position. Sharing sends a
 * content URI for the asset path, while wallpaper needs storage permission, then copies the asset
 * to public pictures, registers it with MediaStore and offers it to a chooser, with
 * WallpaperManager as fallback.
 */
package net.mivorio.dev694783.app739145;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery126738 extends MivorioActivity	implements PhotoClickListener
{
	/**
	 * Looks the detail activity class up by name at run time; if it cannot be loaded the tap is
	 * silently ignored. Otherwise the tapped position travels as the index_position extra, and
	 * CLEAR_TOP reuses an existing instance of that activity in the task instead of stacking
	 * another.
	 */
	@Override
	public final void onPhotoSelected(int position)
	{
		Class<?> cls;
		Intent intent;
		try {
			cls = Class.forName(
					"net.mivorio.dev694783.app739145.Gallery126738_Content");
		}
		catch (ClassNotFoundException e) {
			cls = null;
		}
		if (cls != null) {
			intent = new Intent(this, cls);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(IndexPositionKey, position);
			ActivityLauncher.start(this, intent);
		}
	}

	/**
	 * Listens for system wallpaper changes; wallpaperInProgress is set only on the direct
	 * WallpaperManager paths in setAsWallpaper, so changes made through the chooser or by other
	 * apps show no toast, and the flag is reset so one change yields one toast.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			// Only report wallpapers that this activity has set itself
			if (wallpaperInProgress) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperInProgress = false;
			}
		}
	}

	/**
	 * Feeds thumbnails to the RecyclerView: one item per entry of the index array, each shown as a
	 * square of thumbnailWidth pixels. Positions in that array must line up with the full-size
	 * array read by getPhotoPath, because the same position is used for both.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ThumbnailViewHolder>
	{
		private final LayoutInflater inflater;
		private PhotoClickListener clickListener;
		private int thumbnailWidth;
		private ImageLoader imageLoader = null;
		int photoFilesArrayId = R.array.Gallery126738_photo_index_files;
		Resources resources;
		String[] photoFiles;

		public PhotoAdapter(Context context, int photoWidth, PhotoClickListener clickListener)
		{
			this.inflater = LayoutInflater.from(context);
			this.imageLoader = ImageLoader.getInstance(context);
			resources = context.getResources();
			// Read once here; getItemCount and binding use this array and do not reread resources.
			photoFiles = resources.getStringArray(photoFilesArrayId);
			this.thumbnailWidth = photoWidth;
			this.clickListener = clickListener;
		}



		/**
		 * Holds one grid cell; listeners are attached once per created view, not per bind, so the
		 * position is read from getAdapterPosition at event time rather than stored.
		 */
		public final static class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
		{
			private PhotoClickListener itemClickListener;
			ImageView thumbnail = null;

			public ThumbnailViewHolder(View itemView, int thumbnailWidth, PhotoClickListener itemClickListener)
			{
				super(itemView);
				this.itemClickListener = itemClickListener;
				itemView.setOnClickListener(this);
				// The context menu is only hooked up when at least one menu action exists, so
				// otherwise a long press creates no menu.
				if (wallpaperSupported || shareEnabled) {
					itemView.setOnCreateContextMenuListener(this);
				}
				thumbnail = (ImageView)itemView.findViewById(R.id.thumbnail);
				if (thumbnail != null) {
					// Width and height both use thumbnailWidth, so every cell is a square sized by
					// onCreate to fill the row exactly.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbnailWidth, thumbnailWidth);
					thumbnail.setLayoutParams(params);
				}
			}
			/*
			 * Propagates the click to the listener
			 */
			@Override
			public final void onClick(View view)
			{
				if (itemClickListener != null) {
					// getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the item is
					// being removed or rebound; that value is passed on as is.
					int position = this.getAdapterPosition();
					itemClickListener.onPhotoSelected(position);
				}
			}

			@Override
			public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				// The position becomes the item id of each added entry, so onContextItemSelected
				// recovers the photo from item.getItemId(), while the group id tells share from
				// wallpaper.
				int position = getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (wallpaperSupported) {
					menu.add(MENU_WALLPAPER_GROUP_ID, position, Menu.NONE, R.string.photo_context_menu_wallpaper);
				}
				if (shareEnabled) {
					menu.add(MENU_SHARE_GROUP_ID, position, Menu.NONE, R.string.photo_context_menu_share);
				}
			}
		}
		@Override
		public final int getItemCount()
		{
			return photoFiles.length;
		}
		@Override
		public final void onBindViewHolder(ThumbnailViewHolder holder, int position)
		{
			// Check for a bad view
			if (holder != null && holder.thumbnail != null) {
				// Thumbnail asset paths are photoDir plus the index entry, e.g. an entry a.jpg
				// becomes Gallery126738/gallery_739145_694783_126738/a.jpg.
				final String photoFilename = photoDir + photoFiles[position];
				ImageLoadCallback imageLoadCallback = new ImageLoadCallback(holder.thumbnail, photoFilename);
				// Tag the ImageView with the filename it is waiting for
				holder.thumbnail.setTag(photoFilename);
				// An image that is available right away is set directly
				BitmapDrawable bitmap = imageLoader.loadImage(photoFilename, imageLoadCallback);
				// A non-null result means the image was ready at once; the tag is then cleared
				// since the view already shows its final drawable. A null result leaves the view
				// tagged while the load completes through imageLoadCallback.
				if (bitmap != null) {
					holder.thumbnail.setImageDrawable(bitmap);
					holder.thumbnail.setTag(null);
				}
			}
		}

		@Override
		public final ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// Inflated with the parent for layout parameters but not attached, as RecyclerView
			// attaches item views itself.
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
			return new ThumbnailViewHolder(itemView, thumbnailWidth, clickListener);
		}
	}

	PhotoAdapter adapter;
	/**
	 * Asset folder prefix shared by thumbnail and full-size paths.
	 */
	private static final String photoDir = "Gallery126738/gallery_739145_694783_126738/";
	/**
	 * -1 means not yet resolved; onCreate fills it once.
	 */
	int adPlacementId = -1;
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	private int selectedIndex = -1;
	/**
	 * True only between a direct WallpaperManager.setStream call and the resulting broadcast or
	 * failure.
	 */
	private boolean wallpaperInProgress = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

	private int thumbnailSize = 0;
	private int columnCount = 0;
	/**
	 * Assigned only here, so onCreate always takes the grid branch.
	 */
	private int layoutType = LayoutTypeGrid;
	private static final int LayoutTypeList = 0;
	private static final int LayoutTypeGrid = 1;

	/**
	 * Context menu group ids; Menu.FIRST is 1, giving 1 for wallpaper and 3 for share.
	 */
	private static final int MENU_WALLPAPER_GROUP_ID = Menu.FIRST;
	private static final int MENU_SHARE_GROUP_ID = Menu.FIRST + 2;
	private static final String IndexPositionKey = "index_position";
	/**
	 * Computed once at class load, so it also decides whether holders get a context menu at all.
	 */
	private static final boolean wallpaperSupported = !DeviceFeatures.isWallpaperDisabled();
	private static final boolean shareEnabled = true;
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Builds a file uri in the given directory whose file name is not taken yet, adding a number to the name where needed.
	 *
	 * @param path
	 *            The path to use for the file;
	 * @param fileName
	 *            The name of the file, used as a prefix part
	 * @param extension
	 *            The filename extension
	 * @return the file uri
	 */
	private static String uniqueFileUri(String path, String fileName, String extension)
	{
		String result = null;
		String fileNamePlusExtension = fileName + extension;
		File file = new File(path, fileNamePlusExtension);
		int fileSuffix = 0;
		while (file.exists()) {
			fileSuffix++;
			fileNamePlusExtension = fileName + fileSuffix + extension;
			file = new File(path, fileNamePlusExtension);
		}
		result = "file://" + path + File.separator + fileNamePlusExtension;
		return result;
	}
	/**
	 * Copy the photo at the specified position from the assets to the public pictures directory.
	 *
	 * @param position
	 *            Index of the photo in the photo file array.
	 * @param isWallpaper
	 *            Whether the copy is named as a wallpaper.
	 * @return file URI of the copy, or null if the photo has no path
	 */
	private Uri copyPhotoToPictures(int position, boolean isWallpaper)
	{
		// Copy the asset file to where other activities can access it
		Uri uri;
		String photoFilenameBase, photoFilenameExtension, uriString = null;
		File directory;
		// An empty path means the array entry is blank, and the method then returns null.
		String photoPath = getPhotoPath(position);
		File externalFile = null;
		if (photoPath != "") {
			uri = Uri.parse(photoPath);
			if (uri != null) {
				// The extension keeps its dot, e.g. pose.png gives .png; for a wallpaper copy only
				// the base name is replaced with wallpaper, so the file type stays the same.
				photoFilenameBase = uri.getLastPathSegment();
				int extensionPos = photoFilenameBase.lastIndexOf(".");
				photoFilenameExtension = photoFilenameBase.substring(extensionPos);
				if (isWallpaper) {
					if (photoFilenameBase != null && (!"".equals(photoFilenameBase))) {
						extensionPos = photoFilenameBase.lastIndexOf(".");
						photoFilenameExtension = photoFilenameBase.substring(extensionPos);
						photoFilenameBase = "wallpaper";
					}
					else {
						photoFilenameBase = "wallpaper";
						photoFilenameExtension = ".jpg";
					}
				}
				else {
					if (photoFilenameBase == null || "".equals(photoFilenameBase)) {
						photoFilenameBase = "image";
						photoFilenameExtension = ".jpg";
					}
				}
				// API 8 added getExternalStoragePublicDirectory; older versions build the same
				// Pictures subfolder under the storage root by hand.
				if (Build.VERSION.SDK_INT >= 8) {
					directory = new File(Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES), File.separator + "Yoga Poses");
				}
				else {
					directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Yoga Poses");
				}
				if (!directory.exists()) {
					// Created before naming so uniqueFileUri and the copy work in an existing
					// folder.
					directory.mkdirs();
				}
				String dirPath = directory.getAbsolutePath();
				if (dirPath != null) {
					uriString = uniqueFileUri(dirPath, photoFilenameBase, photoFilenameExtension);
				}
				if (uriString != null) {
					uri = Uri.parse(uriString);
					if (uri != null) {
						externalFile = new File(uri.getPath());
					}
				}
				else {
					uri = null;
				}
				if (externalFile != null) {
					// Copy the asset photo to external storage directory so that
					// activity intents like share and set wallpaper can access
					// the file.
					try {
						AssetFileDescriptor assetDescriptor = getResources().getAssets().openFd(photoPath);
						copyAsset(assetDescriptor, externalFile);
						// Asks the media scanner to index the new file; the scan runs later, which
						// is why setAsWallpaper inserts a MediaStore row itself when its query
						// finds none.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
					}
					catch (IOException e) {
						// A failed copy is only logged and the URI is still returned;
						// setAsWallpaper checks that the file exists before inserting it into
						// MediaStore.
						e.printStackTrace();
					}
					return uri;
				}
				return uri;
			}
		}
		return null;
	}
	/**
	 * Copies the asset to the destination file.
	 */
	private static void copyAsset(AssetFileDescriptor asset, File destination) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new BufferedInputStream(asset.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(destination));
			// Streams in 8 KB chunks until read returns -1 at the end of the asset.
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			// Both streams are closed on every exit, and a close failure is logged and rethrown to
			// the caller.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}
	/**
	 * Maps a position to the full-size asset path from the photo_files array; a blank entry yields
	 * an empty string, which the callers treat as no photo. The position must lie within that
	 * array.
	 */
	private String getPhotoPath(int position)
	{
		String result = "";
		Resources res = getResources();
		String[] photoFilesArray = res.getStringArray(R.array.Gallery126738_photo_files);
		if (!"".equals(photoFilesArray[position])) {
			result = photoDir + photoFilesArray[position];
		}
		return result;
	}

	// This is used to track the photo that is selected in the context menu, so that we can act upon it after permissions have been granted.
	private int selectedPosition;
	/**
	 * Request code for the storage permission; set to 2 before any request so the case 2 branch of
	 * onRequestPermissionsResult matches.
	 */
	int storageRequestCode;

	/**
	 * Offers the photo to the system's set-as chooser when the platform allows it, otherwise
	 * writes it as wallpaper directly. The chooser needs a MediaStore content URI, so the asset is
	 * first copied to public storage, then its row is looked up by file path or inserted if
	 * absent. If no activity handles the chooser, a custom picker is tried, and failing that the
	 * asset stream goes straight to WallpaperManager.
	 */
	private void setAsWallpaper(int position)
	{
		if (wallpaperSupported) {
			if (android.os.Build.VERSION.SDK_INT >= 9 || WallpaperCompat.supportsChooser()) {
				if (wallpaperSupported) {
					File externalFile;
					InputStream stream = null;
					String photoPath = getPhotoPath(position);
					if (photoPath != "") {
						// The second argument is true here, so the copy is named wallpaper plus a
						// free number.
						Uri uri = copyPhotoToPictures(position, wallpaperSupported);
						externalFile = new File(uri.getPath());
						String filePath = externalFile.getAbsolutePath();
						Uri uriFile = null;
						// Matches the exact absolute path in the DATA column to reuse any row the
						// media scan has already created.
						Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { filePath }, null);
						if (cursor != null && cursor.moveToFirst()) {
							int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							uriFile = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						}
						else if (externalFile.exists()) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, filePath);
							uriFile = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						if (cursor != null) {
							cursor.close();
						}
						if (uriFile != null) {
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(uriFile, "image/*");
							intent.putExtra("mimeType", "image/*");
							// Read and write grants let the receiving app open the MediaStore
							// image.
							intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
							Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivityTitleForAnalytics();
							try {
								startActivity(chooser);
							}
							catch (ActivityNotFoundException e) {
								if (WallpaperCompat.hasCustomPicker()) {
									WallpaperCompat.openCustomPicker(this);
								}
								else {
									// Fall back to setting the wallpaper directly
									try {
										if (photoPath != "") {
											try {
												// Set before setStream so the wallpaper-changed
												// broadcast this call triggers shows the success
												// toast; cleared again if opening or writing fails.
												wallpaperInProgress = true;
												stream = getResources().getAssets().open(photoPath);
												WallpaperManager wm = WallpaperManager.getInstance(this);
												wm.setStream(stream);
												stream.close();
												getActivityTitleForAnalytics();
											}
											catch (IOException e1) {
												wallpaperInProgress = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									}
									catch (NullPointerException e1) {

									}
								}
							}
						}
						else {
							// The copy or its MediaStore row failed.
							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else {
				// Without the chooser, set the wallpaper directly
				if (wallpaperSupported) {
					// Same direct path as the fallback above, used on older platforms without
					// chooser support.
					String photoPath = getPhotoPath(position);
					if (photoPath != "") {
						try {
							wallpaperInProgress = true;
							InputStream stream = getResources().getAssets().open(photoPath);
							WallpaperManager wm = WallpaperManager.getInstance(this);
							wm.setStream(stream);
							stream.close();
							getActivityTitleForAnalytics();
						}
						catch (IOException e1) {
							wallpaperInProgress = false;
							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	protected boolean isDetailActivity()
	{
		return false;
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery126738_activity_title);
	}
	protected String getActivityTypeForAnalytics()
	{
		return "Photo Index";
	}

	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Delegates to the single ParentChecker shared by all instances, passing the fixed key
	 * material.
	 */
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		this.registerReceiver(wallpaperReceiver, filter);
		// Resolved only once; any value other than -1 is kept.
		if (adPlacementId == -1) {
			adPlacementId = AdPlacementResolver.resolve(this);
		}
		setToolbarTitle(R.string.Gallery126738_activity_title);

		// Create and display the RecyclerView
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		Display display;
		WindowManager winman;
		if (recyclerView != null) {
			winman = (WindowManager)getSystemService(WINDOW_SERVICE);
			display = winman.getDefaultDisplay();
			// Use the smaller of display.getHeight() / 3 or display.getWidth() / 3 to get the thumbnail size.
			thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			// Rounds the column count up and then divides the width evenly, e.g. a 1000x1500
			// display gives min(333, 500) = 333, 1000 / 333 = 3 columns, 3 < 3.003 so 4 columns,
			// and thumbnails of 1000 / 4 = 250 pixels; on 1080x1920 it stays at 3 columns of 360.
			columnCount = display.getWidth() / thumbnailSize;
			if (columnCount < (double)display.getWidth() / (double)thumbnailSize) {
				columnCount++;
			}
			thumbnailSize = display.getWidth() / columnCount;
			recyclerView.setHasFixedSize(true);
			switch (layoutType) {
				case LayoutTypeList:
					layoutManager = new LinearLayoutManager(this);
					break;
				case LayoutTypeGrid:
					layoutManager = new GridLayoutManager(this, columnCount);
					break;
				default:
					layoutManager = new LinearLayoutManager(this);
			}
			recyclerView.setLayoutManager(layoutManager);
			adapter = new PhotoAdapter(this, thumbnailSize, this);
			if (layoutType == LayoutTypeGrid) {
				float padding = 4;
				recyclerView.addItemDecoration(new SpacingDecoration(this, padding));
			}
			recyclerView.setAdapter(adapter);
	}
		// The ad is loaded whether or not the RecyclerView was found.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);
}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Reloads into the same container used in onCreate.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with the register in onCreate; unregistering a receiver that was never registered
		// throws IllegalArgumentException.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the adapter position set in onCreateContextMenu; -1 goes to the
		// superclass.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case MENU_SHARE_GROUP_ID:
				{
					if (shareEnabled) {
						Intent chooser = null;
						if (shareEnabled) {
							// The share branch passes a content URI built from the asset path and
							// needs no copy or storage permission here.
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("image/jpeg");
							String photoPath = getPhotoPath(position);
							if (photoPath != "") {
								intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://net.mivorio.dev694783.app739145.provider.FileAssetProvider/" + photoPath));
								chooser = Intent.createChooser(intent, getString(R.string.share_using));
							}
							else {
								chooser = null;
							}
						}
						else {
							chooser = null;
						}
						// When no chooser was built the case breaks and the method still returns
						// true at the end.
						if (chooser != null) {
							startActivity(chooser);
							return true;
						}
					}
				}
				break;
				case MENU_WALLPAPER_GROUP_ID:
				{
					if (wallpaperSupported) {
						boolean hasPermission;
						storageRequestCode = 2;
						selectedPosition = position;
						// WRITE_EXTERNAL_STORAGE is needed because setAsWallpaper writes a copy
						// into public storage. With permission the wallpaper is set now; otherwise
						// a request with code 2 is made, after a rationale dialog when the system
						// asks for one, and onRequestPermissionsResult resumes with
						// selectedPosition.
						hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
						if (!hasPermission) {
							if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
								String alertMessage = getString(R.string.file_save_permission_request);
								DialogInterface.OnClickListener storageListener = new DialogInterface.OnClickListener()
								{
									@Override
									public final void onClick(DialogInterface dialog, int which)
									{
										// Only the OK button requests permission; cancel dismisses
										// the dialog without a request, so nothing is set.
										switch (which) {
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Gallery126738.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, storageRequestCode);
												break;
										}
									}
								};
								new android.support.v7.app.AlertDialog.Builder(this).setMessage(alertMessage).setPositiveButton(android.R.string.ok, storageListener).setNegativeButton(android.R.string.cancel, storageListener).create().show();
							}
							else {
								ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
							}
						}
						else {
							setAsWallpaper(selectedPosition);
						}
						// Returns true in every wallpaper case, even while the permission request
						// is still pending.
						return true;
					}
				}
				break;
				// Group id 2 is not used by either menu entry and is consumed without action.
				case 2:
					break;
				default:
					return super.onContextItemSelected(item);
			}
		}
		else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 2:
				// An empty result array occurs when the request is interrupted; only a granted
				// first result sets the wallpaper.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsWallpaper(selectedPosition);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}
	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
		// Supplies the index layout that holds the recycler and ad container looked up in
		// onCreate.
		this.setContentView(R.layout.photo_index_main);
	}
}
