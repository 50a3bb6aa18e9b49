/*
 * Robolectric tests for the photo grid (Gallery126738) and the photo viewer
 * (Gallery126738_Content). They click, long-press and pick menu items, then check the intents that
 * were started, the page shown, and the copies and MediaStore rows written. launchGrid and
 * launchViewer build the activities, and launchGrid waits until every thumbnail holds a drawable.
 * Loads finish on other threads and post their results to the main looper, so idleUntil drains
 * that looper between short sleeps until a condition holds or ten seconds pass. finishImageLoads
 * runs after each test and waits until Glide has no load still in flight.
 */
package net.mivorio.dev694783.app739145;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
	/**
	 * Asset folder of the photos. The tags, asset(), and the path part of the FileAssetProvider
	 * URI are all this prefix plus a file name, such as DIR + "photo_02.jpg".
	 */
	private static final String DIR = "Gallery126738/gallery_739145_694783_126738/";
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Glide outlives a test, but Robolectric empties the main looper when a test ends: a load whose
	 * result was on its way would stay pending, and a later test's load of that photo would wait on it.
	 */
	@After
	public void finishImageLoads() {
		// Reads Glide's engine and its jobs map by reflection; each entry is a load not yet
		// delivered, so an empty map means nothing can still post to the main looper. getField
		// throws if those internal field names differ.
		Map<?, ?> jobs = ReflectionHelpers.getField(ReflectionHelpers.getField(Glide.get(app), "engine"), "jobs");
		idleUntil(jobs::isEmpty);
	}

	@Test
	public void theGridShowsOneThumbnailPerIndexEntry() {
		RecyclerView grid = launchGrid().findViewById(R.id.recycler);
		// getChildCount counts views that are laid out, not adapter items, so this also requires
		// every index entry to be on screen at once.
		assertEquals(app.getResources().getStringArray(R.array.Gallery126738_photo_index_files).length, grid.getChildCount());
		for (int i = 0; i < grid.getChildCount(); i++) {
			// launchGrid already waited for a drawable on each row; here it must be a
			// BitmapDrawable, which means a decoded photo.
			assertTrue(thumbnail(grid, i).getDrawable() instanceof BitmapDrawable);
		}
	}

	@Test
	public void tappingAThumbnailOpensTheViewerAtThatPhoto() {
		Gallery126738 grid = launchGrid();
		((RecyclerView) grid.findViewById(R.id.recycler)).getChildAt(2).performClick();
		// Robolectric records the started intent instead of launching anything, so the test builds
		// the viewer itself from that intent.
		Intent intent = shadowOf(grid).getNextStartedActivity();
		assertEquals(Gallery126738_Content.class.getName(), intent.getComponent().getClassName());
		// The tapped position travels as "index_position"; the default -1 makes a missing extra
		// fail the check.
		assertEquals(2, intent.getIntExtra("index_position", -1));

		Gallery126738_Content viewer = Robolectric.buildActivity(Gallery126738_Content.class, intent).setup().get();
		// viewPager and pagerAdapter are read straight from the activity's fields.
		assertEquals(2, viewer.viewPager.getCurrentItem());
		assertPageShows(viewer, 2);
	}

	@Test
	public void theViewerSwipesToTheNextPhoto() {
		Gallery126738_Content viewer = launchViewer(2);
		viewer.viewPager.setCurrentItem(3, false);
		// Runs the queued fragment work so the new page has a view before page() reads it.
		idle();
		assertPageShows(viewer, 3);
	}

	@Test
	public void theCaptionsItemHidesAndShowsTheCaptions() {
		Gallery126738_Content viewer = launchViewer(0);
		shadowOf(viewer).clickMenuItem(R.id.captions);
		assertEquals(View.GONE, page(viewer).findViewById(R.id.caption).getVisibility());
		viewer.viewPager.setCurrentItem(1, false);
		idle();
		assertEquals(View.GONE, page(viewer).findViewById(R.id.caption).getVisibility());
		shadowOf(viewer).clickMenuItem(R.id.captions);
		assertEquals(View.VISIBLE, page(viewer).findViewById(R.id.caption).getVisibility());
	}

	@Test
	public void shareInTheViewerOffersACopyThroughFileProvider() throws Exception {
		Gallery126738_Content viewer = launchViewer(4);
		// Viewer index 4 shares photo_05.jpg: positions count from 0 and file names from 01.
		shadowOf(viewer).clickMenuItem(R.id.share);
		Intent send = chosen(shadowOf(viewer));
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("net.mivorio.dev694783.app739145.provider", uri.getAuthority());
		assertArrayEquals(asset("photo_05.jpg"), FileAssetProviderTest.readAll(app.getContentResolver().openInputStream(uri)));

		// Where the copy cannot be written, share offers nothing and the viewer stays.
		File files = app.getFilesDir();
		// files.delete only removes an empty directory, so its contents go first.
		for (File file : files.listFiles()) {
			assertTrue(file.delete());
		}
		// A plain file now takes the directory's name, so writing the copy inside it must fail.
		assertTrue(files.delete() && files.createNewFile());
		shadowOf(viewer).clickMenuItem(R.id.share);
		assertNull(shadowOf(viewer).getNextStartedActivity());
	}

	@Test
	public void longPressShareInTheGridOffersTheAssetUri() throws Exception {
		Gallery126738 grid = launchGrid();
		chooseFromContextMenu(gridItem(grid, 1), R.string.photo_context_menu_share);
		Intent send = chosen(shadowOf(grid));
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The URI is the provider authority plus the asset path, so the grid exposes the asset
		// itself without copying it.
		assertEquals("content://net.mivorio.dev694783.app739145.provider.FileAssetProvider/" + DIR + "photo_02.jpg", uri.toString());
		assertArrayEquals(asset("photo_02.jpg"), FileAssetProviderTest.readAll(app.getContentResolver().openInputStream(uri)));
	}

	@Test
	public void setAsWallpaperCopiesThePhotoAndOffersItsMediaStoreRow() throws Exception {
		// With the permission granted, the copy goes ahead without any request dialog.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Robolectric's fake MediaStore refuses _data as Android 10 did; Android 11 and later take
		// it (file path access), so the inserts are recorded here without the fake.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
		Gallery126738 grid = launchGrid();
		chooseFromContextMenu(gridItem(grid, 0), R.string.photo_context_menu_wallpaper);
		// The viewer's copy in the same folder is expected as wallpaper1.jpg because wallpaper.jpg
		// from the grid is still there; both run in one test.
		assertWallpaperOffered(shadowOf(grid), "wallpaper.jpg", "photo_01.jpg");

		Gallery126738_Content viewer = launchViewer(2);
		shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
		assertWallpaperOffered(shadowOf(viewer), "wallpaper1.jpg", "photo_03.jpg");
	}

	@Test
	public void withoutStoragePermissionItAsksAndCopiesNothing() {
		Gallery126738 grid = launchGrid();
		chooseFromContextMenu(gridItem(grid, 0), R.string.photo_context_menu_wallpaper);
		ShadowActivity.PermissionsRequest request = shadowOf(grid).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
		grid.onRequestPermissionsResult(2, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });

		// Where the user was told why before, the viewer explains and asks on OK.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		Gallery126738_Content viewer = launchViewer(0);
		shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
		// With the rationale flag set, the viewer shows its dialog first and sends no request
		// until the positive button is clicked.
		assertNull(shadowOf(viewer).getLastRequestedPermission());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, shadowOf(viewer).getLastRequestedPermission().requestCode);

		// The two requests are all that started: no "set as" chooser.
		for (int i = 0; i < 2; i++) {
			// The queue read through the grid's shadow also holds the viewer's request, so two
			// entries are taken from it.
			assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(grid).getNextStartedActivity().getAction());
		}
		assertNull(shadowOf(grid).getNextStartedActivity());
		assertFalse(new File(picturesDir(), "wallpaper.jpg").exists());
	}

	@Test
	public void imageLoaderDecodesArgb8888AndSetsOnlyWhileTheTagMatches() {
		// view's tag matches the path it loads, while reused's tag names photo_01 but its callback
		// loads photo_04, which is what a recycled row looks like.
		ImageView view = new ImageView(app);
		ImageView reused = new ImageView(app);
		view.setTag(DIR + "photo_06.jpg");
		reused.setTag(DIR + "photo_01.jpg");
		ImageLoader loader = ImageLoader.getInstance(app);
		// null means the photo was not cached yet and the result arrives later through the
		// callback.
		assertNull(loader.loadImage(DIR + "photo_06.jpg", new ImageLoadCallback(view, DIR + "photo_06.jpg")));
		boolean[] delivered = { false };
		// The subclass only records that a result was delivered to reused, so the test can tell
		// "delivered but not set" from "not yet delivered".
		assertNull(loader.loadImage(DIR + "photo_04.jpg", new ImageLoadCallback(reused, DIR + "photo_04.jpg") {
			@Override
			public void onImageLoaded(BitmapDrawable drawable) {
				super.onImageLoaded(drawable);
				delivered[0] = true;
			}
		}));
		// The two loads finish in no fixed order, so the test waits for both.
		idleUntil(() -> view.getDrawable() != null && delivered[0]);

		assertEquals(Bitmap.Config.ARGB_8888, ((BitmapDrawable) view.getDrawable()).getBitmap().getConfig());
		// A matching load sets the drawable and clears the tag.
		assertNull(view.getTag());
		// A load whose path no longer matches the tag is delivered but never set.
		assertNull(reused.getDrawable());
		// The second load of photo_06 is answered at once with the very drawable already set, and
		// it needs no callback.
		assertSame(view.getDrawable(), loader.loadImage(DIR + "photo_06.jpg", null));
	}

	private Gallery126738 launchGrid() {
		// The package's launch intent gives the grid the same intent a launcher would send.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Gallery126738 grid = Robolectric.buildActivity(Gallery126738.class, intent).setup().get();
		RecyclerView recycler = grid.findViewById(R.id.recycler);
		// Waits for at least one row and a drawable on every row that exists; an empty grid waits
		// until the time runs out.
		idleUntil(() -> {
			for (int i = 0; i < recycler.getChildCount(); i++) {
				if (thumbnail(recycler, i).getDrawable() == null) {
					return false;
				}
			}
			return recycler.getChildCount() > 0;
		});
		return grid;
	}

	private Gallery126738_Content launchViewer(int index) {
		Intent intent = new Intent(app, Gallery126738_Content.class).putExtra("index_position", index);
		return Robolectric.buildActivity(Gallery126738_Content.class, intent).setup().get();
	}

	private static View page(Gallery126738_Content viewer) {
		// Takes the fragment that pagerAdapter recorded for the current position and returns its
		// view, so the fragment must exist by now.
		return viewer.pagerAdapter.fragmentRefs.get(viewer.viewPager.getCurrentItem()).get().getView();
	}

	private void assertPageShows(Gallery126738_Content viewer, int index) {
		View page = page(viewer);
		// Titles and captions are parallel arrays indexed by photo position, and a shown caption
		// must also be visible.
		assertEquals(app.getResources().getStringArray(R.array.Gallery126738_photo_titles)[index],
				((TextView) page.findViewById(R.id.title)).getText().toString());
		TextView caption = page.findViewById(R.id.caption);
		assertEquals(app.getResources().getStringArray(R.array.Gallery126738_photo_captions)[index], caption.getText().toString());
		assertEquals(View.VISIBLE, caption.getVisibility());
	}

	private void assertWallpaperOffered(ShadowActivity activity, String copy, String photo) throws Exception {
		// chosen fails unless the next started activity is a chooser, and it takes that entry off
		// the queue.
		Intent attach = chosen(activity);
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		File file = new File(picturesDir(), copy);
		try (FileInputStream in = new FileInputStream(file)) {
			assertArrayEquals(asset(photo), FileAssetProviderTest.readAll(in));
		}
		// Both wallpaper runs in one test insert rows, so only the newest insert belongs to this
		// call.
		ShadowContentResolver.InsertStatement row = shadowOf(app.getContentResolver()).getInsertStatements()
				.get(shadowOf(app.getContentResolver()).getInsertStatements().size() - 1);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getUri());
		// The row's _data column must hold the copy's absolute path.
		assertEquals(file.getAbsolutePath(), row.getContentValues().getAsString(MediaStore.Images.Media.DATA));
		assertTrue(attach.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
	}

	private static File picturesDir() {
		// The public Pictures directory plus the "Yoga Poses" folder is where the wallpaper copies
		// are expected to be written.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Yoga Poses");
	}

	private static Intent chosen(ShadowActivity activity) {
		Intent chooser = activity.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private byte[] asset(String name) throws Exception {
		return FileAssetProviderTest.readAll(app.getAssets().open(DIR + name));
	}

	private static View gridItem(Activity grid, int position) {
		return ((RecyclerView) grid.findViewById(R.id.recycler)).getChildAt(position);
	}

	private static ImageView thumbnail(RecyclerView recycler, int position) {
		return recycler.getChildAt(position).findViewById(R.id.thumbnail);
	}

	/** Long-presses the view and picks the context menu's item of the given title. */
	private static void chooseFromContextMenu(View view, int title) {
		assertTrue(view.performLongClick());
		idle();
		ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are matched by their shown title text, so the order of the menu items does not
			// matter.
			if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(view.getContext().getString(title))) {
				// No row view is passed; the list still sends the click for position i to the
				// menu.
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail("no menu item " + view.getContext().getString(title));
	}

	private static void idle() {
		// Runs every task already queued on the main looper, including those posted by background
		// threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleUntil(BooleanSupplier condition) {
		// Ten-second budget. Each pass drains the main looper once and then sleeps 20 ms, so
		// background threads can post more work.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupted sleep fails the test instead of being ignored.
				throw new AssertionError(e);
			}
		}
	}
}
