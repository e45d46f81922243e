// Stand-in for Google Maps' MapView (play-services-maps cannot work here: no Google Play services).
// A FrameLayout that draws its GoogleMap (no tiles), pans it by dragging and passes taps to it;
// getMapAsync calls back on the main looper.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private final GoogleMap map;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private float downX;
	private float downY;
	private float lastX;
	private float lastY;
	private boolean dragging;

	public MapView(Context context) {
		this(context, null, 0);
	}

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		map = new GoogleMap(this);
	}

	/** For SupportMapFragment, which keeps one map while its view is made again. */
	MapView(Context context, GoogleMap map) {
		super(context);
		setWillNotDraw(false);
		this.map = map;
		map.attach(this);
	}

	/**
	 * These lifecycle methods are empty in this stub, and the map is made in the constructor; the
	 * real MapView needs them forwarded from its host before it shows its map.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}

	GoogleMap getMap() {
		return map;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if(right - left > 0 && bottom - top > 0) {
			map.onLaidOut();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		map.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only one-finger drags and taps are handled here; unlike the real view, there is no pinch
		// zoom, rotation or fling.
		switch(event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = event.getX();
				downY = lastY = event.getY();
				dragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				if(!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
					dragging = true;
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				if(dragging) {
					map.panBy(lastX - event.getX(), lastY - event.getY());
					lastX = event.getX();
					lastY = event.getY();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if(dragging) {
					map.onPanEnded();
				} else {
					map.onTap(event.getX(), event.getY());
				}
				dragging = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				if(dragging) {
					map.onPanEnded();
				}
				dragging = false;
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}
}
