// Stand-in for Google Maps' Polygon (play-services-maps cannot work here: no Google Play services).
// Made by the stand-in GoogleMap.addPolygon.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

	private final List<LatLng> points;
	private final Runnable onRemove;

	/** Made by GoogleMap.addPolygon; the runnable drops the polygon from the map. */
	public Polygon(List<LatLng> points, Runnable onRemove) {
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
