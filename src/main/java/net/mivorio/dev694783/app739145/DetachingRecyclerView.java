package net.mivorio.dev694783.app739145;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A subclass of {@link android.support.v7.widget.RecyclerView} which detaches its adapter from
 * itself when its {@link #onDetachedFromWindow()} method is called.
 */
public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Runs after the superclass detach. Existing views are removed and recycled, so an adapter
		// must be set again if this view is reattached.
		swapAdapter(null, true);
	}
}
