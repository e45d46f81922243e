// Stand-in for Google Maps' UiSettings (play-services-maps cannot work here: no Google Play services).
// The stand-in map draws no toolbar; the setting is only kept.
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean mapToolbarEnabled = true;

	UiSettings() {
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbarEnabled = enabled;
	}

	public boolean isMapToolbarEnabled() {
		return mapToolbarEnabled;
	}
}
