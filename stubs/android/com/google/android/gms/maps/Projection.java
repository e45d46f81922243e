// Stand-in for Google Maps' Projection (play-services-maps cannot work here: no Google Play services).
// Plain Web-Mercator of the camera at the time it was taken: 256 dp world at zoom 0, north up (bearing and tilt ignored).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

	private static final double MAX_LATITUDE = 85.05112878;

	private final CameraPosition camera;
	private final int width;
	private final int height;
	private final float density;

	Projection(CameraPosition camera, int width, int height, float density) {
		this.camera = camera;
		this.width = width;
		this.height = height;
		this.density = density;
	}

	public Point toScreenLocation(LatLng location) {
		double worldSize = worldSize(camera.zoom, density);
		double dx = (mercatorX(location.longitude) - mercatorX(camera.target.longitude)) * worldSize;
		// The nearer of the world's copies, as the map repeats east to west.
		if(dx > worldSize / 2) {
			dx -= worldSize;
		} else if(dx < -worldSize / 2) {
			dx += worldSize;
		}
		double dy = (mercatorY(location.latitude) - mercatorY(camera.target.latitude)) * worldSize;
		return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
	}

	public LatLng fromScreenLocation(Point point) {
		double worldSize = worldSize(camera.zoom, density);
		double x = mercatorX(camera.target.longitude) + (point.x - width / 2.0) / worldSize;
		double y = mercatorY(camera.target.latitude) + (point.y - height / 2.0) / worldSize;
		return new LatLng(latitudeOf(y), longitudeOf(x));
	}

	/**
	 * The four corners here always form a north-up rectangle; the real region becomes a trapezoid
	 * when the camera is tilted.
	 */
	public VisibleRegion getVisibleRegion() {
		LatLng nearLeft = fromScreenLocation(new Point(0, height));
		LatLng nearRight = fromScreenLocation(new Point(width, height));
		LatLng farLeft = fromScreenLocation(new Point(0, 0));
		LatLng farRight = fromScreenLocation(new Point(width, 0));
		LatLngBounds bounds = new LatLngBounds.Builder().include(nearLeft).include(nearRight).include(farLeft).include(farRight).build();
		return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
	}

	/** Width of the whole world in pixels at this zoom. */
	static double worldSize(float zoom, float density) {
		return 256.0 * density * Math.pow(2.0, zoom);
	}

	/** 0 at 180 degrees west, 1 at 180 degrees east. */
	static double mercatorX(double longitude) {
		return (longitude + 180.0) / 360.0;
	}

	/** 0 at the north edge of the map, 1 at the south edge. */
	static double mercatorY(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static double longitudeOf(double x) {
		return x * 360.0 - 180.0;
	}

	static double latitudeOf(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * y)));
	}
}
