// Stand-in for Google Maps' StreetViewPanorama (play-services-maps cannot work here: no Google Play services).
// There is no Street View imagery here: setPosition finds no panorama, so the change listener gets null
// (on the main looper), as the real one does where no panorama exists.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewPanorama {

	public interface OnStreetViewPanoramaChangeListener {
		void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnStreetViewPanoramaChangeListener changeListener;
	private StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera(0f, 0f, 0f);
	private boolean streetNamesEnabled = true;
	private boolean userNavigationEnabled = true;
	private boolean zoomGesturesEnabled = true;

	StreetViewPanorama() {
	}

	/**
	 * These three settings are only stored and nothing reads them, while the real panorama changes
	 * its labels and gestures.
	 */
	public void setStreetNamesEnabled(boolean enabled) {
		streetNamesEnabled = enabled;
	}

	public void setUserNavigationEnabled(boolean enabled) {
		userNavigationEnabled = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGesturesEnabled = enabled;
	}

	public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
		changeListener = listener;
	}

	public void setPosition(LatLng position, int radius) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if(changeListener != null) {
					changeListener.onStreetViewPanoramaChange(null);
				}
			}
		});
	}

	/**
	 * The camera is set at once and the duration is ignored; the real one animates over that many
	 * milliseconds.
	 */
	public void animateTo(StreetViewPanoramaCamera camera, long duration) {
		this.camera = camera;
	}

	public StreetViewPanoramaCamera getPanoramaCamera() {
		return camera;
	}
}
