/*
 * Shows the bundled asset photos in a swipeable pager, one PhotoViewerFragment per page. Each page
 * is built from three parallel string arrays (files, titles, captions) that share the same index.
 * Menu and context-menu actions toggle captions, share the current photo through a file provider,
 * or set it as wallpaper. Wallpaper is set either by streaming the asset straight into
 * WallpaperManager, or by exporting it to public Pictures, registering it in the media store and
 * launching an attach-data chooser. The caption flag survives instance state and is pushed into
 * live pages through the adapter's weak-reference map.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery126738_Content extends MivorioActivity implements ViewPager.OnPageChangeListener
{
	/**
	 * Static, so every instance shares one checker; isParentReachable queries it with the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	PhotoViewPager viewPager;
	PhotoPagerAdapter pagerAdapter;
	int pendingPosition = -1;
	
	/**
	 * Set to 2 by requestStoragePermission and reused by the rationale dialog's OK button;
	 * onRequestPermissionsResult matches the literal 2.
	 */
	private int permissionRequestCode;
	/**
	 * When true, onCreate opens the page named by the "index_position" intent extra.
	 */
	private boolean restorePosition = true;
	/**
	 * Evaluated once when the activity is constructed; it hides the wallpaper menu entries and
	 * gates setWallpaper.
	 */
	private boolean wallpaperEnabled = !DeviceFeatures.isWallpaperRestricted();
	private boolean shareEnabled = true;
	private boolean captionsEnabled = true;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * Set true just before a direct WallpaperManager stream so the change broadcast shows one
	 * success toast; cleared on IOException or by the receiver.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Caption visibility applied to every page; onCreate and onRestoreInstanceState replace this
	 * initial value from the bundle key "CaptionState".
	 */
	private boolean captionState = captionsEnabled;
	/**
	 * Assigned in onCreate before the adapter exists, so every fragment created by getItem
	 * receives a non-null loader.
	 */
	private ImageLoader imageLoader = null;
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}	
	
	@Override
	protected boolean isParentReachable() 
	{
		return parentChecker.isReachable(this, "material");
	}		

	@Override
	protected String getActivityTypeForAnalytics() 
	{
		return "Photo";
	}	

	@Override
	protected int getDetailOverridesResId()
	{
		// Swaps each unpinned detail style for its pinned counterpart, e.g. UnpinnedNoImage
		// becomes PinnedNoImage; any other style id passes through unchanged.
		int alternativeResId = super.getDetailOverridesResId();
		if (alternativeResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
		{
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		if (alternativeResId == R.style.DetailOverrides_UnpinnedNoImage)
		{
			return R.style.DetailOverrides_PinnedNoImage;
		}
		return alternativeResId;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		if (savedInstanceState != null)
		{
			// Same key and default (true) as onCreate uses, so a missing key shows captions.
			captionState = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		if (outState != null)
		{
			outState.putBoolean("CaptionState", captionState);
		}
	}

	private Uri exportPhoto(int position, boolean forWallpaper)
	{
		Uri exportedFileUri = null;
		File exportedFile = null;
		String sourcePath = getPhotoPath(position);
		if (sourcePath != "")
		{
			Uri sourceFileUri = Uri.parse(sourcePath);
			if (sourceFileUri != null)
			{
				// Both prefix and suffix come from the last path segment; for "pose.png" the
				// suffix is ".png", taken from the last dot.
				String fileNamePrefix = sourceFileUri.getLastPathSegment();
				String fileNameSuffix = fileNamePrefix.substring(fileNamePrefix.lastIndexOf("."));
				if (forWallpaper)
				{
    					if (fileNamePrefix != null && !"".equals(fileNamePrefix)) 
					{
						fileNameSuffix = fileNamePrefix.substring(fileNamePrefix.lastIndexOf("."));
    					}
    					else
    					{
    						fileNameSuffix = ".jpg";
    					}
    					// Wallpaper exports are all named "wallpaper" plus the source extension,
    					// so repeated exports become wallpaper.png, wallpaper1.png and so on.
    					fileNamePrefix = "wallpaper";
				}
				else
				{
    					if (fileNamePrefix == null || "".equals(fileNamePrefix)) 
						{fileNamePrefix = "image"; fileNameSuffix = ".jpg";}
    					else
    					{
    						fileNameSuffix = fileNamePrefix.substring(fileNamePrefix.lastIndexOf("."));
    					}
				}

				File destinationDir = null;
				// getExternalStoragePublicDirectory exists from API 8; older devices get the same
				// path built by string concatenation.
				if (Build.VERSION.SDK_INT >= 8)
				{
					destinationDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Yoga Poses");
				}
				else
				{
					destinationDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Yoga Poses");
				}
				
				if (!destinationDir.exists())
				{
					destinationDir.mkdirs();
				}
				String fileUriString = destinationDir.getAbsolutePath();
				if (fileUriString != null)
				{
					fileUriString = makeUniqueFileUri(fileUriString, fileNamePrefix, fileNameSuffix);
				}

				if (fileUriString != null)
				{
					exportedFileUri = Uri.parse(fileUriString);
				}
				if (exportedFileUri != null)
				{
					exportedFile = new File(exportedFileUri.getPath());
				}
				if (exportedFile != null)
				{
					try
					{
						AssetFileDescriptor afd = getResources().getAssets().openFd(sourcePath);
						copyAssetToFile(afd, exportedFile);
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, exportedFileUri);
						sendBroadcast(intent);
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
			}
		}
		return exportedFileUri;
	}
	
	private static String makeUniqueFileUri(String folderPath, String fileNamePrefix, String fileNameSuffix)
	{
		String baseName = fileNamePrefix + fileNameSuffix;
		File dest = new File(folderPath, baseName);

		int index = 0;
		while(dest.exists())
		{
			baseName = fileNamePrefix + (++index) + fileNameSuffix;
			dest = new File(folderPath, baseName);
		}
		return "file://" + folderPath + File.separator + baseName;
	}

	/**
	 * Streams the asset into file in 8 KB chunks. Any IOException is printed and rethrown. The
	 * finally block closes input first, then output, and rethrows a close failure.
	 */
	private static void copyAssetToFile(AssetFileDescriptor descriptor, File file) throws IOException
	{
		InputStream input = null;
		OutputStream output = null;
		try
		{
			byte[] buffer = new byte[8192];
			input = new BufferedInputStream(descriptor.createInputStream());
			output = new BufferedOutputStream(new FileOutputStream(file));
			int read;
			while ((read = input.read(buffer)) != -1)
			{
				output.write(buffer, 0, read);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			try
			{
				if (input != null)
				{
					input.close();
				}
				if (output != null)
				{
					output.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	/**
	 * Makes WRITE_EXTERNAL_STORAGE a precondition of setWallpaper. If it is already granted, the
	 * current page is set at once. Otherwise a rationale dialog is shown when Android asks for
	 * one, and its OK button requests the permission; Cancel does nothing. Without a rationale the
	 * request is made directly. Either request ends in onRequestPermissionsResult.
	 */
	private void requestStoragePermission()
	{
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		this.permissionRequestCode = 2;
		
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(Gallery126738_Content.this);
				String message = getString(R.string.file_save_permission_request);
				
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
				{
					@Override
					public final void onClick(DialogInterface dialog, int which) 
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery126738_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								break;
						}
						return;
					}
				};
				AlertDialog dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create();
				dialog.show();
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			}
		}
		else
		{
			setWallpaper(viewPager.getCurrentItem());
		}
	}	

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		switch (requestCode)
		{
			// Request code 2 is handled here and does not reach super. A denial or an empty result
			// array simply ends the flow.
			case 2:
				{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setWallpaper(viewPager.getCurrentItem());
				}
				return;
				}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the content ad into the same layout that onCreate fills.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int position = 0;
		
		switch (item.getItemId())
		{
			case R.id.captions:
				// Flips the flag and force-refreshes the visible page. The loop then gives a
				// non-forced update to every other page whose fragment is still referenced. Pages
				// whose references were cleared pick up captionState when getItem rebuilds them.
				captionState = !captionState;
				
				int newPosition = this.viewPager.getCurrentItem();
				refreshFragment(newPosition, captionState, true);
				
				for (int i = 0; i < pagerAdapter.getCount(); ++i)
				{
					Fragment nextFragment = null;
					WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
					if (fragmentRef != null)
					{
						nextFragment = fragmentRef.get();
					}
					PhotoViewerFragment fragment = (PhotoViewerFragment) nextFragment;
					if (i != newPosition && fragment != null)
					{
						fragment.updateCaption(captionState, false);
					}
				}				
				
				return true;
			case R.id.set_as_wallpaper:
				requestStoragePermission();
				return true;
			case R.id.share:
				position = this.viewPager.getCurrentItem();
				// createShareChooser returns null when the copy or its provider URI fails.
				Intent chooser = createShareChooser(position);
				if (chooser != null)
				{
					startActivity(chooser);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}	

	/**
	 * Positions outside 0..count-1 are ignored, so onPageScrolled may pass position+1 on the last
	 * page. instantiateItem returns the page's existing fragment or creates one, and in both cases
	 * records it in fragmentRefs.
	 */
	private void refreshFragment(int position, boolean showCaption, boolean forceUpdate)
	{
		if (position < 0 || position  >= pagerAdapter.getCount())
		{
			return;
		}
		PhotoViewerFragment pvf = (PhotoViewerFragment)pagerAdapter.instantiateItem(this.viewPager, position);
		if (pvf != null)
		{
			pvf.updateCaption(showCaption, forceUpdate);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null)
		{
			if (!captionsEnabled)
			{
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled)
			{
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		// Share is added in code rather than removed from the inflated menu, and is pinned to the
		// toolbar with an icon.
		if (shareEnabled)
		{
			MenuItem menuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    { 
        super.onCreateContextMenu(menu, v, menuInfo);
        // Entries are told apart by group id (1 = wallpaper, 3 = share); onContextItemSelected
        // switches on the group, and every item id is 0.
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled)
        {
        	menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled)
        {
        	menu.add(3, 0, 0, R.string.photo_context_menu_share);
    	}
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		int position = this.viewPager.getCurrentItem();

        if (position != -1)
        {
			switch (item.getGroupId())
			{
				case 1:
					{
					// Set as wallpaper
					if (wallpaperEnabled)
					{
						requestStoragePermission();
					}
					return true;
					}
					
				// No entry with group 2 is added here; such an item is consumed without any
				// action.
				case 2:
					{
					return true;	
					}

				case 3:
					{
					// Share using Android's sharing support
					if (shareEnabled)
					{
						Intent intent = createShareChooser(position);
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					return true;
					}
			}
		}
		return super.onContextItemSelected(item);
	}
		
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery126738_activity_title);
	}

	@Override
	protected void setContentView() 
	{
		setContentView(R.layout.photo_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The caption flag comes from the saved bundle on re-creation, and from captionsEnabled on
		// a first start.
		setToolbarTitle(R.string.Gallery126738_activity_title);

		if (savedInstanceState != null)
		{
			captionState = savedInstanceState.getBoolean("CaptionState", true);
		}
		else
		{
			captionState = captionsEnabled;
		}
		imageLoader = ImageLoader.getInstance(this);
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with unregisterReceiver in onDestroy, so the receiver lives for the whole
		// activity lifetime.
		this.registerReceiver(wallpaperReceiver, filter);
		
		this.pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
		this.viewPager = (PhotoViewPager)findViewById(R.id.pager);
		// Converts a 16dp gap between pages to pixels, e.g. 32 px at density 2.0.
		int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		this.viewPager.setPageMargin(margin);

		this.viewPager.setAdapter(this.pagerAdapter);
		this.viewPager.setOnPageChangeListener(this);		
		
		if (restorePosition)
		{
			Bundle extras = this.getIntent().getExtras();
			int index = -1;
			if (extras != null)
			{
				// A missing extra or -1 leaves the pager on its first page; a valid index is shown
				// without animation.
				index = extras.getInt("index_position", -1);
			}
			if (index != -1)
			{
				this.viewPager.setCurrentItem(index, false);
			}
		}					
		
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		
	}
	
    @Override
    protected void onResume()
    {
       super.onResume();
            
    }
    
   @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    }	
    
	@Override
    protected void onPause() 
	{
	    super.onPause();


	}
    
	@Override
	protected void onStop() 
	{
		super.onStop();
		
	}
	
	@Override
	public final void onPageScrollStateChanged(int state)
	{
	}
	
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		// During a drag both partly visible pages get a non-forced caption refresh.
		refreshFragment(position, captionState, false);
		refreshFragment(position + 1, captionState, false);
	}
	
	@Override
	public final void onPageSelected(int position)
	{
		this.viewPager.pageMarker = null;
		refreshFragment(position, captionState, false);
	}
	
	/**
	 * Any wallpaper change fires this receiver, but it toasts only when this activity flagged a
	 * direct set. It then clears the flag, so there is one toast per set.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver 
	{
	    @Override
	    public final void onReceive(Context context, Intent intent)
	    {
	    	if (wallpaperPending)
	    	{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();		    	
		    	wallpaperPending = false;
		    }
	    }

	}	

	/**
	 * Page count equals the length of the files array. fragmentRefs maps each position to a weak
	 * reference to its latest fragment, so the map never keeps a fragment alive. destroyItem
	 * clears the reference but leaves the map entry, so a lookup then yields null.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
	{
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
		
		public PhotoPagerAdapter(FragmentManager manager)
		{
			super(manager);
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object)
		{
			super.destroyItem(container, position, object);

			WeakReference<Fragment> refToRemove = fragmentRefs.get(position);
			if (refToRemove != null)
			{
				refToRemove.clear();
			}		
		}
		
		@Override
		public final int getCount()
		{
			Resources localResources = getResources();
			String[] filesArray = localResources.getStringArray(R.array.Gallery126738_photo_files);
			return filesArray.length;
		}

		@Override
		public final Fragment getItem(int position)
		{
			Fragment pvf = null;
			
			Resources localResources = getResources();
			if (localResources != null)
			{
                String[] filesArray = localResources.getStringArray(R.array.Gallery126738_photo_files);
    			String[] titlesArray = localResources.getStringArray(R.array.Gallery126738_photo_titles);
    			String[] captionsArray = localResources.getStringArray(R.array.Gallery126738_photo_captions);

    			if (filesArray != null && titlesArray != null && captionsArray != null)
    			{
    				pvf = PhotoViewerFragment.newInstance("Gallery126738/gallery_739145_694783_126738/" + filesArray[position], titlesArray[position], captionsArray[position], captionState, imageLoader);	
    			}
			}
			
			return pvf;
		}

		
		@Override
		public final Object instantiateItem (ViewGroup container, int position)
		{ 
		    Object item = super.instantiateItem(container, position);
			if (item != null)
			{
				PhotoViewerFragment pvf = (PhotoViewerFragment)item;
				// Any older reference for this position is cleared before the current fragment
				// replaces it.
				WeakReference<Fragment> refToRemove = fragmentRefs.get(position);
				if (refToRemove != null)
				{
					refToRemove.clear();
				}
		    	fragmentRefs.put(position, new WeakReference<Fragment>(pvf));
			}
		    return item;
		}
	}

	/**
	 * Copies the asset into app-private storage under a file named by the current millisecond time
	 * plus the asset's extension (e.g. "<millis>.png"). It then exposes that file through the
	 * provider whose authority is packageName + ".provider", granting read access. Returns null
	 * when sharing is off, when the path is empty, or when any exception occurs during the copy or
	 * the URI lookup.
	 */
	private Intent createShareIntent(int position) 
	{
		Intent localIntent = null;
	
		if (shareEnabled)
		{
			localIntent = new Intent(Intent.ACTION_SEND);
			if (localIntent != null)
			{
				localIntent.setType("image/*");
		        String path = getPhotoPath(position);
		        if (path != "") 
				{
					String extension = path.substring(path.lastIndexOf("."));
					String currentTimeStamp = "" + System.currentTimeMillis();
					currentTimeStamp += extension;
					
			        File f = new File(this.getFilesDir(), currentTimeStamp);
			        try 
			        {
			            InputStream is = this.getAssets().open(path);
			            byte[] buffer = new byte[1024];
			            FileOutputStream fos = new FileOutputStream(f);
			            int len = 0;
			            while ((len = is.read(buffer, 0, 1024)) > 0) 
			            {
			            	fos.write(buffer, 0, len);
			            }
			            
			            fos.close();
			            is.close();

						Uri uri = FileProviderWrapper.getUriForFile(this.getApplicationContext(), this.getPackageName() + ".provider", f);
						localIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						localIntent.putExtra(Intent.EXTRA_STREAM, uri);
			        } 
			        catch (Exception e) 
			        {
			        	return null;
			        }
				}
				else
				{
					localIntent = null;
				}
			}
		}
    
    return localIntent;
  }
	
	private Intent createShareChooser(int position) 
	{
		if (shareEnabled)
		{
			Intent shareIntent = createShareIntent(position);
			if (shareIntent != null)
			{
				// Wraps the send intent in a system chooser titled share_using; a null intent
				// yields null.
				return Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}
		return null;
	}	
	
	/**
	 * Returns the asset path under the gallery folder, or an empty string when the position is out
	 * of range; callers treat the empty string as no photo.
	 */
	private String getPhotoPath(int position)
	{
        Resources localResources = getResources();
        String[] filesArray = localResources.getStringArray(R.array.Gallery126738_photo_files);
        
        if (position >= 0 && position < filesArray.length)
        {
        	String path = filesArray[position];
        	if (path != "")
        	{
        		path = "Gallery126738/gallery_739145_694783_126738/" + path;
        		return path;
        	}
    	}
        return "";
	}
	
	/**
	 * Chooses between two routes. Below API 9 without set-as support, the asset is streamed
	 * directly into WallpaperManager. Otherwise it is exported, resolved to a media-store content
	 * URI, and offered to an ACTION_ATTACH_DATA chooser.
	 */
	private void setWallpaper(int position)
	{
		if (wallpaperEnabled)
		{
			if (android.os.Build.VERSION.SDK_INT < 9 && !WallpaperCompat.hasSetAsSupport())
			{
				String path = getPhotoPath(position);
			    if (path != "") 
				{
					try
					{
	                    // Set before setStream so the resulting broadcast triggers the success
	                    // toast.
	                    wallpaperPending = true;
						InputStream stream = getResources().getAssets().open(path);
						final WallpaperManager manager = WallpaperManager.getInstance(this);
			            manager.setStream(stream);
			            stream.close();

			            getActivityTitleForAnalytics();
					} 
					catch (IOException e) 
					{
                        wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			{
		        if (wallpaperEnabled)
		        {
					String path = getPhotoPath(position);
				    if (path != "") 
		            {
				    	// wallpaperEnabled is true in this branch, so the export is named
				    	// wallpaper<N><ext>.
				    	Uri uri = exportPhoto(position, wallpaperEnabled);
					    
					    // Look up the exported file in the media store, registering it if it is not there yet
				    	File f = new File(uri.getPath());
				    	
				    	String filePath = f.getAbsolutePath();
				    	Uri filePathUri = null;
				    	
				    	// Looks up the row whose DATA column equals the absolute path; id 42, for
				    	// example, gives EXTERNAL_CONTENT_URI/42. When no row exists but the file
				    	// does, a row holding only DATA is inserted. The cursor is closed after
				    	// either branch.
				    	Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[] {filePath}, null);
				    	if (cursor != null && cursor.moveToFirst())
				    	{
				    		int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
				    		filePathUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
				    	}
				    	else if (f.exists()) 
				        {
				    		ContentValues values = new ContentValues();
				    		values.put(MediaStore.Images.Media.DATA, filePath);
				    		filePathUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				    	}				    	
				    	
				    	if (cursor != null)
				    	{
				    		cursor.close();
				    	}
				        if (filePathUri != null)
				        {
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(filePathUri, "image/*");
							intent.putExtra("mimeType", "image/*");
					        // Lets the chosen handler read the media-store URI; NEW_TASK is added
					        // to the chooser intent.
					        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							Intent destIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
						    destIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
						    getActivityTitleForAnalytics();
	
						    try
						    {
						    	startActivity(destIntent);
						    }
						    catch (ActivityNotFoundException anfe)
						    {
						    	// No "set as" handler: fall back to setting the wallpaper directly
						    	if (WallpaperCompat.hasFallback())
						    	{
						    		// The fallback is used only when no set-as handler exists and
						    		// WallpaperCompat offers one; otherwise the asset is streamed
						    		// directly as on older devices.
						    		WallpaperCompat.launchFallback(this);
						    	}	
						    	else
						    	{
									try
									{
					                    wallpaperPending = true;
										InputStream stream = getResources().getAssets().open(path);
										final WallpaperManager manager = WallpaperManager.getInstance(this);
							            manager.setStream(stream);
							            stream.close();

							            getActivityTitleForAnalytics();
									} 
									catch (IOException e) 
									{
					                    wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
									catch (NullPointerException npe)
									{
										
									}
								}
						    }
				        }
				        else
				        {
				        	// The export or its media store row failed.
				        	Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				        }
				    }
				}
			}
		}
	}
}
