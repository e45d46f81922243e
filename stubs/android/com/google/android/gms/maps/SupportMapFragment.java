// Stand-in for Google Maps' SupportMapFragment (play-services-maps cannot work here: no Google Play services).
// Shows a stand-in MapView; getMapAsync calls back on the main looper once the view is attached to its window (after
// the window's first layout, so a bounds update from the callback finds the map's size). The map outlives the view.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

	private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
	private MapView mapView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = mapView == null ? new MapView(inflater.getContext()) : new MapView(inflater.getContext(), mapView.getMap());
		for(OnMapReadyCallback callback : pendingCallbacks) {
			getMapAsync(callback);
		}
		pendingCallbacks.clear();
		return mapView;
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		if(mapView != null) {
			final MapView view = mapView;
			// View.post holds the call until the view is attached.
			view.post(new Runnable() {
				@Override
				public void run() {
					callback.onMapReady(view.getMap());
				}
			});
		} else {
			pendingCallbacks.add(callback);
		}
	}
}
