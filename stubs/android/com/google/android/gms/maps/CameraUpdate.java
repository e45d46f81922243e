// Stand-in for Google Maps' CameraUpdate (play-services-maps cannot work here: no Google Play services).
// Made by CameraUpdateFactory; GoogleMap.moveCamera/animateCamera turn it into the new camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

	interface Target {
		CameraPosition resolve(GoogleMap map);
	}

	final Target target;

	CameraUpdate(Target target) {
		this.target = target;
	}
}
