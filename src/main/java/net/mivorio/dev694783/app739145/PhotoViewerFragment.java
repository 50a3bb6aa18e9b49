/*
 * Builds one viewer page from its arguments bundle. newInstance stores path, title, caption and
 * caption visibility there, and keeps the ImageLoader in a plain field that a recreated fragment
 * lacks. onCreateView fills the texts and tags the ImageView with the path. It then uses a cached
 * drawable at once or lets ImageLoadCallback set the image later. updateCaption writes the
 * visibility back into the arguments, so a rebuilt view shows the same state.
 */
package net.mivorio.dev694783.app739145;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of the photo viewer: the photo with its title and caption.
 */
public class PhotoViewerFragment extends Fragment
{
	private static final String ARG_PATH = "path";
	private static final String ARG_TITLE = "title";
	private static final String ARG_CAPTION = "caption";
	private static final String ARG_SHOW_CAPTION = "show_caption";
	private ImageLoader imageLoader;
	private TextView captionView;

	public static PhotoViewerFragment newInstance(String path, String title, String caption, boolean showCaption, ImageLoader imageLoader)
	{
		PhotoViewerFragment fragment = new PhotoViewerFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PATH, path);
		args.putString(ARG_TITLE, title);
		args.putString(ARG_CAPTION, caption);
		args.putBoolean(ARG_SHOW_CAPTION, showCaption);
		fragment.setArguments(args);
		// Not in the bundle, so it is lost when the system recreates the fragment; onCreateView
		// then falls back to the shared loader.
		fragment.imageLoader = imageLoader;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.photo_viewer, container, false);
		Bundle args = getArguments();
		((TextView)view.findViewById(R.id.title)).setText(args.getString(ARG_TITLE));
		captionView = (TextView)view.findViewById(R.id.caption);
		captionView.setText(args.getString(ARG_CAPTION));
		captionView.setVisibility(args.getBoolean(ARG_SHOW_CAPTION) ? View.VISIBLE : View.GONE);

		if (imageLoader == null)
		{
			// A fragment that the pager restored from saved state.
			imageLoader = ImageLoader.getInstance(getActivity());
		}
		String path = args.getString(ARG_PATH);
		ImageView photo = (ImageView)view.findViewById(R.id.photo);
		// Set before loadImage, so a callback delivered for this path finds the view still waiting
		// for it.
		photo.setTag(path);
		BitmapDrawable drawable = imageLoader.loadImage(path, new ImageLoadCallback(photo, path));
		if (drawable != null)
		{
			photo.setImageDrawable(drawable);
			// The same end state as a delivered callback: the photo is set and no file is awaited.
			photo.setTag(null);
		}
		// A long press on the photo opens the viewer's context menu (wallpaper, share).
		getActivity().registerForContextMenu(photo);
		return view;
	}

	/**
	 * Shows or hides the caption; the view is updated when the state changes or when forced.
	 */
	public void updateCaption(boolean show, boolean force)
	{
		Bundle args = getArguments();
		// Stored in the arguments even when no view exists, so the next onCreateView uses it.
		// Example: with the caption shown, updateCaption(false, false) hides it; repeating the
		// call does nothing unless force is true.
		boolean changed = args.getBoolean(ARG_SHOW_CAPTION) != show;
		args.putBoolean(ARG_SHOW_CAPTION, show);
		// captionView is null until onCreateView has run, so only the stored flag changes before
		// then.
		if ((changed || force) && captionView != null)
		{
			captionView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
}
