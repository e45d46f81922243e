// Stand-in for Google Maps' MarkerOptions (play-services-maps cannot work here: no Google Play services).
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	private LatLng position;
	private BitmapDescriptor icon;
	private String title;

	public MarkerOptions position(LatLng latlng) {
		// A null position is accepted here; the real method throws for one.
		position = latlng;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor iconDescriptor) {
		icon = iconDescriptor;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}
}
