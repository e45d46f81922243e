/*
 * Pairs the value held by ObjectWrapper with a Google Maps Marker. Both are fixed at construction
 * and read through getValue and getMarker.
 */
package com.aldevex.maps.googlev2;

import com.google.android.gms.maps.model.Marker;
import com.aldevex.maps.ObjectWrapper;

class GoogleMarkerWrapper extends ObjectWrapper<Marker>
{

    private Marker marker;

    public GoogleMarkerWrapper(Object value, Marker marker)
    {
        super(value);
        this.marker = marker;
    }

    public Marker getMarker()
    {
        return marker;
    }

}
