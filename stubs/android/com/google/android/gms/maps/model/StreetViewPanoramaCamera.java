// Stand-in for Google Maps' StreetViewPanoramaCamera (play-services-maps cannot work here: no Google Play services).
package com.google.android.gms.maps.model;

public class StreetViewPanoramaCamera {

	public final float zoom;
	public final float tilt;
	public final float bearing;

	/**
	 * Keeps the values as given; Play services wraps bearing to 0–360 and rejects tilt beyond ±90.
	 */
	public StreetViewPanoramaCamera(float zoom, float tilt, float bearing) {
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}

	@Override
	public String toString() {
		return "StreetViewPanoramaCamera{zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}";
	}

	public static final class Builder {

		private float zoom;
		private float tilt;
		private float bearing;

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		public Builder tilt(float tilt) {
			this.tilt = tilt;
			return this;
		}

		public Builder bearing(float bearing) {
			this.bearing = bearing;
			return this;
		}

		public StreetViewPanoramaCamera build() {
			return new StreetViewPanoramaCamera(zoom, tilt, bearing);
		}
	}
}
