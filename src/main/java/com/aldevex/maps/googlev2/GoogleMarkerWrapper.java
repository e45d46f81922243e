package com.aldevex.maps.googlev2;

import com.google.android.gms.maps.model.c;
import com.aldevex.maps.ObjectWrapper;

class GoogleMarkerWrapper extends ObjectWrapper<c>
{

    /**
     * Held alongside the wrapped value.
     */
    private c marker;

    public GoogleMarkerWrapper(Object value, c marker)
    {
        super(value);
        this.marker = marker;
    }

    public c getMarker()
    {
        return marker;
    }

}
