/*
 * Delivers an image loaded in the background to one ImageView. The view's tag records which file
 * the view is waiting for; PhotoViewerFragment sets it before calling ImageLoader.
 */
package net.mivorio.dev694783.app739145;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Receives an image that {@link ImageLoader} loaded in the background, and sets it on the
 * ImageView only while the view's tag still names that file (a recycled view may wait for another).
 */
public class ImageLoadCallback
{
	private final ImageView imageView;
	private final String filename;

	public ImageLoadCallback(ImageView imageView, String filename)
	{
		this.imageView = imageView;
		this.filename = filename;
	}

	public void onImageLoaded(BitmapDrawable drawable)
	{
		// A null tag, as left by an earlier delivery, fails this check, so a late delivery for a
		// view that is already filled is dropped.
		if (filename.equals(imageView.getTag()))
		{
			imageView.setImageDrawable(drawable);
			// The view no longer waits for this file.
			imageView.setTag(null);
		}
	}
}
