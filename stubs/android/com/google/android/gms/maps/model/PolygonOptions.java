// Stand-in for Google Maps' PolygonOptions (play-services-maps cannot work here: no Google Play services).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {

	private final List<LatLng> points = new ArrayList<>();
	private final List<List<LatLng>> holes = new ArrayList<>();
	private int strokeColor = 0xff000000;
	private int fillColor = 0;
	private float strokeWidth = 10f;

	public PolygonOptions addAll(Iterable<LatLng> points) {
		for(LatLng point : points) {
			this.points.add(point);
		}
		return this;
	}

	public PolygonOptions addHole(Iterable<LatLng> points) {
		List<LatLng> hole = new ArrayList<>();
		for(LatLng point : points) {
			hole.add(point);
		}
		holes.add(hole);
		return this;
	}

	public PolygonOptions strokeColor(int color) {
		strokeColor = color;
		return this;
	}

	public PolygonOptions strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}

	public PolygonOptions fillColor(int color) {
		fillColor = color;
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public List<List<LatLng>> getHoles() {
		return holes;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public int getFillColor() {
		return fillColor;
	}
}
