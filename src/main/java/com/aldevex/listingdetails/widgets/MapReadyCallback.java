package com.aldevex.listingdetails.widgets;

import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.listingdetails.tasks.BoundariesTask;

/**
 * When the map is ready, centres it on the listing, opens the full-screen map on tap and starts
 * loading boundaries.
 */
class MapReadyCallback implements OnMapReadyCallback
{
    final MapView mapView;
    final MapDirectionsWidget widget;

    MapReadyCallback(MapDirectionsWidget widget, MapView mapView)
    {
        this.widget = widget;
        this.mapView = mapView;
    }

    @Override
    public void onMapReady(final GoogleMap googleMap)
    {
        // Move the map to the position for the property
        LatLng defaultLatLng = new LatLng(widget.annotation.getCoordinate().getLatitude(), widget.annotation.getCoordinate().getLongitude());
        // Initialises the Maps library before CameraUpdateFactory is used.
        MapsInitializer.initialize(mapView.getContext());
        // Zoom 19 is a street-level view of the property.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLatLng, 19));

        // Turn off a setting of the map's UI
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        // Setup listener to launch the full screen map
        googleMap.setOnMapClickListener(new MapClickListener(this));

        // If we have a boundary url then go ahead and start the task to load those boundaries
        if (!TextUtils.isEmpty(widget.boundariesUrl))
        {
            // Loading starts only when a boundaries URL was given.
            final BoundariesTask task = new BoundariesTask(new BoundaryCallback(this, googleMap));
            task.execute(widget.boundariesUrl);

            // Cancel the task when the map view is detached from the window
            mapView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
            {
                @Override
                public void onViewAttachedToWindow(View v)
                {
                }

                @Override
                public void onViewDetachedFromWindow(View v)
                {
                    // Cancelling on detach stops the result from drawing onto a map that is no
                    // longer shown.
                    TaskUtils.cancelIfRunning(task, true);
                }
            });
        }
    }
}
