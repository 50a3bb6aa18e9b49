/*
 * A plain ViewPager with the two standard constructors, so it can be built in code or inflated
 * from XML, plus one public field for the viewer.
 */
package net.mivorio.dev694783.app739145;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the photo viewer.
 */
public class PhotoViewPager extends ViewPager
{
	/**
	 * A marker of the page in use; the viewer clears it whenever a page is selected. Nothing else
	 * reads it.
	 */
	public Object pageMarker;

	public PhotoViewPager(Context context)
	{
		super(context);
	}

	public PhotoViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
