/*
 * Gives every item the same half gap on all four sides, so two neighbours together are one full
 * gap apart while the grid's outer edge gets only half.
 */
package net.mivorio.dev694783.app739145;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Leaves a gap of the given size in dp between the items of a grid.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration
{
	private final int halfSpacing;

	public SpacingDecoration(Context context, float spacingDp)
	{
		// E.g. 8 dp on a screen of density 2.0 is 16 px, giving 8 px per side.
		halfSpacing = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp, context.getResources().getDisplayMetrics()) / 2);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
	{
		outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
	}
}
