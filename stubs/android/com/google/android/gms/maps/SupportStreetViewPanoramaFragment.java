// Stand-in for Google Maps' SupportStreetViewPanoramaFragment (play-services-maps cannot work here: no Google Play
// services). Shows an empty view (no imagery); getStreetViewPanoramaAsync calls back on the main looper once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Callbacks requested before onCreateView wait in a list, and later ones go straight to the
 * main-looper handler. Every callback receives the one panorama object that this fragment created.
 */
public class SupportStreetViewPanoramaFragment extends Fragment {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<OnStreetViewPanoramaReadyCallback> pendingCallbacks = new ArrayList<>();
	private final StreetViewPanorama panorama = new StreetViewPanorama();
	private boolean viewCreated;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(0xff202020);
		viewCreated = true;
		for(OnStreetViewPanoramaReadyCallback callback : pendingCallbacks) {
			post(callback);
		}
		pendingCallbacks.clear();
		return view;
	}

	public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
		if(viewCreated) {
			post(callback);
		} else {
			pendingCallbacks.add(callback);
		}
	}

	private void post(final OnStreetViewPanoramaReadyCallback callback) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onStreetViewPanoramaReady(panorama);
			}
		});
	}
}
