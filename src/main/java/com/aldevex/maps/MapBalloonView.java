/*
 * Builds a map info balloon that holds one caller-supplied content view and a pointer shown above
 * or below it. Every constructor runs initViews, which pads the view, looks up the inflated
 * children and makes the main layout clickable. Clicks go to the main layout: setOnClickListener
 * registers there, and setContentView makes any nested WebImagePager forward image taps as a click
 * on it.
 */
package com.aldevex.maps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.widgets.WebImagePager;

public class MapBalloonView extends FrameLayout {

	protected ViewGroup mainLayout;
	protected ViewGroup innerLayout;
	protected ImageView pointerUp;
	protected ImageView pointerDown;
	
	public enum PointerPosition {
		TOP,
		BOTTOM;
	}
	
	public MapBalloonView(Context context) {
		super(context);
		initViews(context);
	}

	protected void initViews(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        dm = context.getResources().getDisplayMetrics();
        float paddingDP = 10f;
        // Sets 10dp of padding on the left and right only; at density 2.0 this is 20px.
        int paddingPx = Math.round(paddingDP * dm.density);
        setPadding(paddingPx, 0, paddingPx, 0);        

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(LayoutRes.balloon_map_overlay, this);
		ViewGroup balloonOverlayWrapper = (ViewGroup) view.findViewById(ViewIds.balloon_overlay_wrapper);
		mainLayout = (ViewGroup) view.findViewById(ViewIds.balloon_main_layout);
		// Made clickable so that image taps forwarded through performClick reach the listener.
		mainLayout.setClickable(true);
		innerLayout = (ViewGroup) view.findViewById(ViewIds.balloon_inner_layout);
		pointerUp = (ImageView) view.findViewById(ViewIds.balloon_pointer_up);
		pointerDown = (ImageView) view.findViewById(ViewIds.balloon_pointer_down);
	}
	
	public View getContentView() {
		// Only the first child counts as content, and this is null until content has been set.
		if (innerLayout != null && innerLayout.getChildCount() > 0) {
			return innerLayout.getChildAt(0);
		}
		return null;
	}
	
	public void setContentView(View view) {
		// A null view is ignored and the old content stays; otherwise the inner layout ends up
		// holding only this view.
		if (view != null && innerLayout != null) {
			innerLayout.removeAllViews();
			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			innerLayout.addView(view, p);
			setImagePagerListener(innerLayout); 
		}
	}
	
	/**
	 * Sets the image click listener on the image pager to trigger the main layout click event.
	 * @param viewGroup
	 */
	protected void setImagePagerListener(ViewGroup viewGroup) {
		// Searches depth-first. A WebImagePager gets the listener and its own children are not
		// searched, while any other ViewGroup is searched recursively.
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View view = viewGroup.getChildAt(i);
			if (view instanceof WebImagePager) {
				((WebImagePager)view).setOnImageClickListener(new WebImagePager.OnImageClickListener() {
					
					@Override
					public void onImageClick(WebImagePager view, int position) {
						mainLayout.performClick();
					}
				});
			} else if (view instanceof ViewGroup) {
				setImagePagerListener((ViewGroup)view);
			}
		}
	}

	/**
	 * The listener is registered on the main layout, so taps in this view's side padding do not
	 * fire it.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		// Register click handler on the main layout
		mainLayout.setOnClickListener(listener);
	}

	public MapBalloonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public MapBalloonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}
	
	/**
	 * Sets pointer position.  Offset is used to indicate offset of pointer center from left edge (x) of balloon.
	 * @param position
	 * @param offset
	 */
	public void setPointerPosition(PointerPosition position, int offset) {
		// Example: offset 60 and a 21px wide drawable give (21 + 1) / 2 = 11, so a left padding of
		// 49 centres the pointer near x 60. With no drawable, the padding equals the offset.
		ImageView pointer = position == PointerPosition.TOP ? pointerUp : pointerDown;
		ImageView otherPointer = position == PointerPosition.TOP ? pointerDown : pointerUp;
		otherPointer.setVisibility(View.GONE);
		pointer.setVisibility(View.VISIBLE);
		Drawable pointerDrawable = pointer.getDrawable();
		int pointerLeft = offset;
		// Half the pointer width, rounded up
		if (pointerDrawable != null) {
			pointerLeft -= (pointerDrawable.getIntrinsicWidth() + 1) / 2;
		}
		pointer.setPadding(pointerLeft, 0, 0, 0);
		requestLayout();
	}
	
}
