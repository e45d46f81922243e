/*
 * Shows a Street View panorama near a listing and turns the camera to face it. The host activity
 * must implement StreetViewListener, checked in onAttach. onCreate requests the panorama; on first
 * creation it searches for imagery around the listing and registers for one change event. That
 * event either reports no panorama or computes the distance and bearing to the listing, reports
 * when it is too far, aims the camera and unregisters.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.aldevex.search.Coordinate;
import com.aldevex.search.HomeAnnotation;
import timber.log.Timber;

public class ListingDetailsStreetViewFragment extends SupportStreetViewPanoramaFragment implements StreetViewPanorama.OnStreetViewPanoramaChangeListener
{
	public static final String TAG = ListingDetailsStreetViewFragment.class.getSimpleName();

	public interface StreetViewListener
	{
		void onTooFarFromListing();
		void onPanoramaUnavailable();
	}

	HomeAnnotation annotation;
	StreetViewPanorama streetViewPanorama;
	StreetViewListener listener;

	public static ListingDetailsStreetViewFragment newInstance(HomeAnnotation annotation)
	{
		ListingDetailsStreetViewFragment instance = new ListingDetailsStreetViewFragment();
		Bundle args = new Bundle();
		args.putParcelable("com.aldevex.ANNOTATION", annotation);
		instance.setArguments(args);

		return instance;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// Fails fast with ClassCastException if the host cannot receive the callbacks.
		if (!(activity instanceof StreetViewListener))
		{
			throw new ClassCastException("Activity must implement " + StreetViewListener.class.getSimpleName());
		}

		listener = (StreetViewListener) getActivity();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		listener = null;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		annotation = arguments.getParcelable("com.aldevex.ANNOTATION");
		getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback()
		{
			@Override
			public void onStreetViewPanoramaReady(StreetViewPanorama panorama)
			{
				streetViewPanorama = panorama;
				streetViewPanorama.setStreetNamesEnabled(true);
				// Zoom gestures off; street names and walking between panoramas stay on.
				streetViewPanorama.setZoomGesturesEnabled(false);
				streetViewPanorama.setUserNavigationEnabled(true);
				// Only on first creation; after restore the panorama is not repositioned and the
				// camera is not re-aimed.
				if (savedInstanceState == null)
				{
					Coordinate coordinate = annotation.getCoordinate();
					LatLng point = new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
					streetViewPanorama.setOnStreetViewPanoramaChangeListener(ListingDetailsStreetViewFragment.this);
					// 2000 is the search radius in meters for the nearest panorama.
					streetViewPanorama.setPosition(point, 2000);
				}
			}
		});
	}

	@Override
	public void onStreetViewPanoramaChange(StreetViewPanoramaLocation location)
	{
		// Ignores events that arrive after the view is gone or before the panorama is set.
		if (getView() == null || streetViewPanorama == null)
		{
			return;
		}

		if (location == null) //There is no panorama image for this location
		{
			if (listener != null)
			{
				listener.onPanoramaUnavailable();
			}
			return;
		}

		Location start = new Location("startlocation");
		start.setLatitude(location.position.latitude);
		start.setLongitude(location.position.longitude);
		Location end = new Location("endlocation");
		end.setLatitude(annotation.getCoordinate().getLatitude());
		end.setLongitude(annotation.getCoordinate().getLongitude());

		// Distance in meters; e.g. a panorama 200 m away triggers the callback, yet the camera is
		// still aimed.
		if (start.distanceTo(end) > 150)
		{
			//Too far from the property
			if (listener != null)
			{
				listener.onTooFarFromListing();
			}
		}

		Timber.d("Start: " + start.toString());
		Timber.d("End: " + end.toString());
		// Degrees east of true north from panorama to listing; e.g. 90 means the listing is due
		// east.
		float angle = start.bearingTo(end);

		Timber.d("Bearing: " + angle);

		StreetViewPanoramaCamera.Builder builder = new StreetViewPanoramaCamera.Builder();
		builder.bearing(angle);
		builder.tilt(0);
		builder.zoom(0);
		StreetViewPanoramaCamera camera = builder.build();
		Timber.d("Builder: " + camera.toString());

		// Duration 0 jumps straight to the bearing with no animation.
		streetViewPanorama.animateTo(camera, 0);
		// One-shot: later moves by the user do not re-aim the camera.
		streetViewPanorama.setOnStreetViewPanoramaChangeListener(null);
	}
}
