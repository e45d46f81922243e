// Stand-in for Google Maps' Polyline (play-services-maps cannot work here: no Google Play services).
// Made by the stand-in GoogleMap.addPolyline.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final List<LatLng> points;
	private final Runnable onRemove;

	/** Made by GoogleMap.addPolyline; the runnable drops the line from the map. */
	public Polyline(List<LatLng> points, Runnable onRemove) {
		this.points = new ArrayList<>(points);
		this.onRemove = onRemove;
	}

	public List<LatLng> getPoints() {
		return new ArrayList<>(points);
	}

	public void remove() {
		onRemove.run();
	}
}
