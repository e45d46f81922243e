// Stand-in for Google Maps' SupportMapFragment (play-services-maps cannot work here: no Google Play services).
// Shows a stand-in MapView; getMapAsync calls back on the main looper once the view exists. The map outlives the view.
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
			mapView.getMapAsync(callback);
		}
		pendingCallbacks.clear();
		return mapView;
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		if(mapView != null) {
			mapView.getMapAsync(callback);
		} else {
			pendingCallbacks.add(callback);
		}
	}
}
