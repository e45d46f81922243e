// Stand-in for Google Maps' Marker (play-services-maps cannot work here: no Google Play services).
// Made by the stand-in GoogleMap.addMarker, which draws it and hit-tests taps on it.
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final String title;
	private final Runnable onInfoWindowChange;
	private final Runnable onRemove;
	private boolean infoWindowShown;
	private Object tag;

	/** Made by GoogleMap.addMarker; the runnables tell the map to redraw and to drop the marker. */
	public Marker(LatLng position, String title, Runnable onInfoWindowChange, Runnable onRemove) {
		this.position = position;
		this.title = title;
		this.onInfoWindowChange = onInfoWindowChange;
		this.onRemove = onRemove;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	/** Like the real one: nothing shows for a marker without a title. */
	public void showInfoWindow() {
		if(title != null) {
			infoWindowShown = true;
			onInfoWindowChange.run();
		}
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
		onInfoWindowChange.run();
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}

	public void remove() {
		infoWindowShown = false;
		onRemove.run();
	}
}
