/*
 * Shows a small map of the listing with buttons for directions, street view and nearby amenities,
 * and launches the full-screen listing map in the chosen mode. createView wires a MapView whose
 * MapReadyCallback centers the map and sends map taps to openMap. When a boundaries URL is
 * present, that callback also loads boundaries, which BoundaryCallback draws and copies into the
 * boundaries field. openMap forwards the annotation, the amenities URL and whatever boundaries are
 * stored at that moment to the map activity. The URLs, annotation and boundaries also travel
 * across a Parcel.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.gson.JsonObject;
import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.activities.ListingDetailsMapActivity;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.ListingUtils;

import java.util.ArrayList;

public class MapDirectionsWidget extends ListingDetailsWidget
{
    String amenitiesUrl;
    String boundariesUrl;
    ArrayList<CoordinateRegionPolygon> boundaries;
    HomeAnnotation annotation;

    public MapDirectionsWidget(JsonObject json, HomeAnnotation annotation)
    {
        super(json, annotation);

        // The base constructor has already stored this same annotation through initFromJson.
        // Setting it again also covers null JSON, where initFromJson is skipped.
        this.annotation = annotation;
        // Created here rather than in initFromJson, so the list exists even when the JSON was
        // null.
        this.boundaries = new ArrayList<>();
    }

    @Override
    public void initFromJson(JsonObject json, HomeAnnotation annotation)
    {
        amenitiesUrl = getJsonString(json, "amenities_url");
        boundariesUrl = getJsonString(json, "boundaries_url");

        this.annotation = annotation;
    }

    @Override
    public View createView(LayoutInflater inflater)
    {
        // Create the layout
        View layout = inflater.inflate(LayoutRes.view_detail_widget_map_directions, null, false);

        // Apply the title
        applyTitle((TextView) layout.findViewById(ViewIds.widget_title));

        // Setup the map
        MapView mapView = (MapView) layout.findViewById(ViewIds.map_view);
        // A MapView needs onCreate and onResume forwarded before it renders. Here both run right
        // away with no saved state.
        mapView.onCreate((Bundle) null);
        mapView.onResume();
        mapView.getMapAsync(new MapReadyCallback(this, mapView));

        // Setup directions button
        View directionsButton = layout.findViewById(ViewIds.btn_directions);
        if (annotation.hasAddressAndCity())
        {
            directionsButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = ListingUtils.getDirectionsIntent(v.getContext(), annotation);
                    v.getContext().startActivity(intent);

                    HsAnalytics.trackWithAnnotation("ldp", "open directions", "from ldp", null, null, annotation);
                }
            });
        }
        else
        {
            // If we don't have an address/city then hide the directions button and it's separator
            layout.findViewById(ViewIds.directions_separator).setVisibility(View.GONE);
            directionsButton.setVisibility(View.GONE);
        }

        // Setup street view button
        View streetViewButton = layout.findViewById(ViewIds.btn_street_view);
        streetViewButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Street view asks for the normal map type with street view on and default
                // amenities off. The nearby button below flips these two flags.
                openMap(v.getContext(), GoogleMap.MAP_TYPE_NORMAL, false, true);
            }
        });

        // Setup nearby amenities button
        View amenitiesButton = layout.findViewById(ViewIds.btn_nearby);
        amenitiesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openMap(v.getContext(), GoogleMap.MAP_TYPE_NORMAL, true, false);
            }
        });

        // Return the layout
        return layout;
    }

    /**
     * Both boolean flags go straight into intent extras, so the listing map activity decides what
     * they mean. Map taps call this method with both flags false.
     */
    void openMap(Context context, int mapType, boolean showDefaultAmenities, boolean showStreetView)
    {
        // Create an intent to open our detail map view
        Intent intent = new Intent(context, ListingDetailsMapActivity.class);
        intent.putExtra("com.aldevex.ANNOTATION", annotation);
        intent.putExtra("amenitiesUrl", amenitiesUrl);
        intent.putExtra("mapType", mapType);
        intent.putExtra("showStreetView", showStreetView);
        intent.putExtra("showDefaultAmenities", showDefaultAmenities);
        // Passes the list held right now, so a map opened before the boundary load finishes still
        // receives the empty list from the constructor.
        intent.putParcelableArrayListExtra("propertyBoundaries", boundaries);

        // And open the map
        context.startActivity(intent);

        // The analytics label is "street view" when street view was requested and "map view" for
        // every other call, including the amenities button and map taps.
        HsAnalytics.trackWithAnnotation("ldp", showStreetView ? "street view" : "map view", null, null, null, annotation);
    }

    @Override
    public boolean hasContent()
    {
        return true;
    }

    @Override
    public WidgetType getWidgetType()
    {
        return WidgetType.MapDirections;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);

        dest.writeString(amenitiesUrl);
        dest.writeString(boundariesUrl);
        dest.writeParcelable(annotation, flags);
        // The boundaries are written last, after the strings and annotation, and the Parcel
        // constructor reads them back in that same order.
        dest.writeTypedList(boundaries);
    }

    protected MapDirectionsWidget(Parcel in)
    {
        super(in);

        amenitiesUrl = in.readString();
        boundariesUrl = in.readString();
        // HomeAnnotation's class loader is passed so readParcelable can find its creator.
        annotation = in.readParcelable(HomeAnnotation.class.getClassLoader());

        // The list must exist before readTypedList fills it
        boundaries = new ArrayList<>();
        in.readTypedList(boundaries, CoordinateRegionPolygon.CREATOR);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<MapDirectionsWidget>()
    {
        @Override
        public MapDirectionsWidget createFromParcel(Parcel source)
        {
            return new MapDirectionsWidget(source);
        }

        @Override
        public MapDirectionsWidget[] newArray(int size)
        {
            return new MapDirectionsWidget[size];
        }
    };
}
