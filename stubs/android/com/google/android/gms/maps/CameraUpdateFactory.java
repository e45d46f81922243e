// Stand-in for Google Maps' CameraUpdateFactory (play-services-maps cannot work here: no Google Play services).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLng(final LatLng latLng) {
		return new CameraUpdate(new CameraUpdate.Target() {
			@Override
			public CameraPosition resolve(GoogleMap map) {
				CameraPosition current = map.getCameraPosition();
				return new CameraPosition(latLng, current.zoom, current.tilt, current.bearing);
			}
		});
	}

	public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
		return new CameraUpdate(new CameraUpdate.Target() {
			@Override
			public CameraPosition resolve(GoogleMap map) {
				CameraPosition current = map.getCameraPosition();
				return new CameraPosition(latLng, GoogleMap.clampZoom(zoom), current.tilt, current.bearing);
			}
		});
	}

	public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
		return new CameraUpdate(new CameraUpdate.Target() {
			@Override
			public CameraPosition resolve(GoogleMap map) {
				// No zoom limit is applied here, so the zoom is taken as given; the real map keeps
				// the zoom between its minimum and maximum.
				return cameraPosition;
			}
		});
	}

	/** Like the real one, this needs the map's size: it throws while the map view has not been laid out. */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate(new CameraUpdate.Target() {
			@Override
			public CameraPosition resolve(GoogleMap map) {
				return map.cameraForBounds(bounds, padding);
			}
		});
	}
}
