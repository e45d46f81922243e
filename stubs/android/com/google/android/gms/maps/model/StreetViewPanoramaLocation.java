// Stand-in for Google Maps' StreetViewPanoramaLocation (play-services-maps cannot work here: no Google Play services).
// The stand-in panorama has no imagery, so it never makes one; the fields are those the callers read.
package com.google.android.gms.maps.model;

public class StreetViewPanoramaLocation {

	public final LatLng position;
	public final String panoId;

	public StreetViewPanoramaLocation(LatLng position, String panoId) {
		this.position = position;
		this.panoId = panoId;
	}
}
