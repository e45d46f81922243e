/*
 * Draws loaded property boundaries onto the small listing map and hands them back to the owning
 * map widget. When the boundary load finishes, each non-null polygon becomes a white polyline
 * whose width comes from a dimension resource. The full list is then copied into the widget, so
 * later launches of the full-screen map can forward it.
 */
package com.aldevex.listingdetails.widgets;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.PolylineOptions;
import com.aldevex.BaseApplication;
import com.aldevex.DimenRes;
import com.aldevex.listingdetails.tasks.BoundariesTask;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.ArrayList;

class BoundaryCallback implements BoundariesTask.BoundariesCallback
{
    final GoogleMap googleMap;
    final MapReadyCallback readyCallback;

    BoundaryCallback(MapReadyCallback readyCallback, GoogleMap googleMap)
    {
        this.readyCallback = readyCallback;
        this.googleMap = googleMap;
    }

    @Override
    public void onBoundariesLoaded(ArrayList<CoordinateRegionPolygon> polygonList)
    {
        // Drawing is skipped when there is no map, but the boundary copy at the end is still
        // stored.
        if (googleMap != null)
        {
            int color = ContextCompat.getColor(readyCallback.mapView.getContext(), android.R.color.white);
            // getDimensionPixelSize rounds the dimension to whole pixels, and the result is then
            // cast to the float width the polyline needs.
            int lineWidth = BaseApplication.getAppResources().getDimensionPixelSize(DimenRes.details_map_boundary_width);
            for (CoordinateRegionPolygon polygon : polygonList)
            {
                if (polygon != null)
                {
                    PolylineOptions options = new PolylineOptions();
                    options.addAll(polygon.getPoints());
                    options.color(color);
                    options.width((float)lineWidth);
                    googleMap.addPolyline(options);
                }
            }
        }

        // Keep a copy of the boundaries so they can be passed to the map activity
        readyCallback.widget.boundaries = new ArrayList<>(polygonList);
    }
}
