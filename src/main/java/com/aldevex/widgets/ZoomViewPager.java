/*
 * A ViewPager that leaves horizontal drags to any TouchImageView it contains, when that view says
 * it can scroll.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ZoomViewPager extends ViewPager {

	public ZoomViewPager(Context context) {
		super(context);
	}

	public ZoomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		boolean result = false;
		if (v instanceof TouchImageView) {
			// A TouchImageView is asked directly, with the sign of dx flipped, instead of going
			// through super's check.
			result = v.canScrollHorizontally(-dx);
		} else {
			result = super.canScroll(v, checkV, dx, x, y);
		}

		return result;
	}
}
