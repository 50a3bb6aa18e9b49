/*
 * Keeps one loader per application context, with an LRU cache of decoded drawables measured in
 * bitmap bytes. loadImage answers from the cache at once. Otherwise it starts a Glide load of the
 * asset URI and returns null; the Glide target caches the result and hands it to the
 * ImageLoadCallback, which decides whether the view still wants it. Callers must handle both the
 * returned drawable and the later callback.
 */
package net.mivorio.dev694783.app739145;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.LruCache;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * Loads the asset photos through Glide (so GlideConfiguration's decode format applies) and keeps
 * the loaded ones in memory.
 */
public class ImageLoader
{
	private static ImageLoader instance;
	private final Context context;
	/**
	 * maxMemory and sizeOf are both in bytes, so the limit and the entry sizes share a unit.
	 * Example: a 256 MB heap limit gives a 32 MB cache.
	 */
	private final LruCache<String, BitmapDrawable> cache = new LruCache<String, BitmapDrawable>((int)(Runtime.getRuntime().maxMemory() / 8))
	{
		@Override
		protected int sizeOf(String key, BitmapDrawable value)
		{
			return value.getBitmap().getByteCount();
		}
	};

	private ImageLoader(Context context)
	{
		this.context = context;
	}

	public static synchronized ImageLoader getInstance(Context context)
	{
		// One loader per application.
		if (instance == null || instance.context != context.getApplicationContext())
		{
			// A different application context replaces the loader, and the cache goes with it.
			instance = new ImageLoader(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Returns the photo at once if it is already loaded; otherwise returns null, loads it in the
	 * background and hands it to the callback on the main thread. Call on the main thread.
	 */
	public BitmapDrawable loadImage(final String assetPath, final ImageLoadCallback callback)
	{
		BitmapDrawable drawable = cache.get(assetPath);
		if (drawable != null)
		{
			return drawable;
		}
		// Two calls for the same uncached path each start a load; both results are put under the
		// same key.
		Glide.with(context).load(Uri.parse("file:///android_asset/" + assetPath)).asBitmap().into(new SimpleTarget<Bitmap>()
		{
			@Override
			public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation)
			{
				BitmapDrawable loaded = new BitmapDrawable(context.getResources(), bitmap);
				// Cached before the callback runs, so a view bound later gets the drawable
				// straight from loadImage.
				cache.put(assetPath, loaded);
				callback.onImageLoaded(loaded);
			}
		});
		return null;
	}
}
