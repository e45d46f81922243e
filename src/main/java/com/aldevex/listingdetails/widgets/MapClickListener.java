package com.aldevex.listingdetails.widgets;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * Any tap on the small map opens the full-screen map on its plain map tab with no extra overlays.
 */
class MapClickListener implements GoogleMap.OnMapClickListener
{
    final MapReadyCallback readyCallback;

    MapClickListener(MapReadyCallback readyCallback)
    {
        this.readyCallback = readyCallback;
    }

    @Override
    public void onMapClick(LatLng latLng)
    {
        readyCallback.widget.openMap(readyCallback.mapView.getContext(), GoogleMap.MAP_TYPE_NORMAL, false, false);
    }
}
