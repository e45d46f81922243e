/*
 * ViewPager that sizes itself to its tallest child whenever its height is not fixed by the parent.
 */
package com.aldevex.homespotter;

import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager of the property cards over the camera view. Its height wraps the tallest card, so it
 * covers only the top of the overlay (a plain ViewPager fills its parent).
 */
public class HomeSpotterViewPager extends ViewPager
{
	public HomeSpotterViewPager(Context context)
	{
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// An EXACTLY height from the parent is kept as it is; only wrap_content or unbounded
		// heights are computed here.
		if(MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
		{
			int height = 0;
			for(int i = 0; i < getChildCount(); i++)
			{
				View child = getChildAt(i);
				// Each child is measured with unlimited height to learn its natural size. For
				// example, cards of 120 and 180 px give 180; with no children the height is 0.
				child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				height = Math.max(height, child.getMeasuredHeight());
			}
			// Passes the tallest height on as an exact spec, so ViewPager's own measuring uses it.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
