// Stand-in for Google Maps' OnStreetViewPanoramaReadyCallback (play-services-maps cannot work here: no Google Play services).
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {

	void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
