/*
 * Shows a listing on a Google map with a custom home marker, optional boundary lines and amenity
 * markers whose circular icons are cached per amenity type. onCreate reads the annotation, loads
 * the typeface and requests the map; onMapReady then draws the home marker and boundaries and
 * centers on the home at zoom 19. Amenities passed to updateAmenities before the map exists are
 * stored and drawn from onMapLoaded. Each amenity update clears the whole map and redraws home,
 * boundaries and amenities, so polygons set through setPolygons appear on the next full draw.
 * Marker clicks toggle one open info window at a time.
 */
package com.aldevex.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.aldevex.BaseApplication;
import com.aldevex.ColorResources;
import com.aldevex.DimenRes;
import com.aldevex.DrawableRes;
import com.aldevex.config.BrandConfig;
import com.aldevex.listingdetails.models.AmenityData;
import com.aldevex.maps.MapMarkerUtil;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

public class ListingDetailsMapFragment extends SupportMapFragment implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, GoogleMap.OnMarkerClickListener
{
	public static final String TAG = ListingDetailsMapFragment.class.getSimpleName();

	/**
	 * Null until onMapReady and again after onDestroy; the public entry points check it before
	 * use.
	 */
	GoogleMap map;
	Typeface typeface;
	/**
	 * Replaced on every addHomeMarker call and added to amenityMarkers, so the camera fit includes
	 * the house.
	 */
	Marker homeMarker;
	/**
	 * Marker whose info window is currently shown, or null when none is open.
	 */
	Marker selectedMarker;
	HomeAnnotation annotation;
	/**
	 * Markers drawn by the last updateAmenities, with the home marker appended last; rebuilt on
	 * each update.
	 */
	List<Marker> amenityMarkers;
	/**
	 * Kept so onMapLoaded can draw a list that arrived before the map was ready.
	 */
	List<AmenityData> amenities;
	/**
	 * Keyed by amenity type, so each type's icon bitmap is built once per fragment instance.
	 */
	SparseArray<BitmapDescriptor> markerIcons;
	List<CoordinateRegionPolygon> polygons;
	/**
	 * Also picks the boundary color in drawBoundaries.
	 */
	private int mapType = GoogleMap.MAP_TYPE_NORMAL;

	public static ListingDetailsMapFragment newInstance(HomeAnnotation annotation)
	{
		Bundle arguments = new Bundle();
		arguments.putParcelable("com.aldevex.ANNOTATION", annotation);

		ListingDetailsMapFragment fragment = new ListingDetailsMapFragment();
		fragment.setArguments(arguments);
		// Retained so the cached icons and stored amenities survive configuration changes.
		fragment.setRetainInstance(true);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		// Required: onMapReady and addHomeMarker read its coordinate without a null check.
		annotation = arguments.getParcelable("com.aldevex.ANNOTATION");
		amenityMarkers = new ArrayList<Marker>();
		markerIcons = new SparseArray<BitmapDescriptor>();
		String fontFile = BrandConfig.getInstance().getString("mraCustomFont");
		// Falls back to a bundled font when the brand config gives none; the file is loaded from
		// the assets "fonts/" folder.
		if (TextUtils.isEmpty(fontFile))
		{
			fontFile = "Avenir-Roman.otf";
		}

		typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + fontFile);

		// Triggers onMapReady once the map is available.
		getMapAsync(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Dropping the map turns later updateAmenities, setMapType and zoomToFitMarkers calls into
		// no-ops.
		map = null;
	}

	@Override
    public void onMapReady(GoogleMap map)
    {
        this.map = map;
		// Applies a type chosen through setMapType before the map existed.
		this.map.setMapType(mapType);
		this.map.setOnMapLoadedCallback(this);
		this.map.setOnMarkerClickListener(this);

		addHomeMarker();
		drawBoundaries();

		Coordinate centerPoint = annotation.getCoordinate();
		LatLng center = new LatLng(centerPoint.getLatitude(), centerPoint.getLongitude());
		// Starts close in on the home; a later amenity update may animate out to fit all markers.
		this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 19f));
    }

	/**
	 * Only stores the list; lines appear on the next onMapReady or updateAmenities.
	 */
	public void setPolygons(List<CoordinateRegionPolygon> polygons)
	{
		this.polygons = polygons;
	}

	void drawBoundaries()
	{
		if (polygons != null && polygons.size() > 0)
		{
			// Brand color on the normal map, white on any other map type for contrast.
			int colorResourceId = mapType == GoogleMap.MAP_TYPE_NORMAL ? ColorResources.primary_color : android.R.color.white;
			int color = ContextCompat.getColor(BaseApplication.getApp(), colorResourceId);
			int width = BaseApplication.getAppResources().getDimensionPixelSize(DimenRes.details_map_boundary_width);

			// Null entries are skipped; each polygon is drawn as an unfilled polyline through its
			// points.
			for (CoordinateRegionPolygon polygon : polygons)
			{
				if (polygon != null)
				{
					PolylineOptions options = new PolylineOptions();
					options.addAll(polygon.getPoints());
					options.color(color);
					options.width(width);
					map.addPolyline(options);
				}
			}
		}
	}

	void addHomeMarker()
	{
		//Add marker to map
		Coordinate point = annotation.getCoordinate();
		LatLng center = new LatLng(point.getLatitude(), point.getLongitude());
		// The home bitmap is rebuilt on every call rather than cached.
		BitmapDescriptor markerImage = BitmapDescriptorFactory.fromBitmap(MapMarkerUtil.createAnnotationMarker(annotation, typeface, getResources()));
		MarkerOptions options = new MarkerOptions();
		options.position(center);
		options.icon(markerImage);
		homeMarker = map.addMarker(options);
	}

	void zoomToFitMarkers()
	{
		if (map != null)
		{
			// Within this class it runs only with at least two markers, so the builder always has
			// points to bound.
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (Marker marker : amenityMarkers)
			{
				builder.include(marker.getPosition());
			}
			LatLngBounds bounds = builder.build();
			// Padding of one marker width keeps markers at the edges from being clipped.
			int padding = getResources().getDimensionPixelSize(DimenRes.details_map_marker_width);
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
		}
	}

	/**
	 * Applied at once if the map exists; boundary colors change only on the next redraw.
	 */
	public void setMapType(int mapType)
	{
		this.mapType = mapType;
		if (map != null)
		{
			map.setMapType(mapType);
		}
	}

	public int getMapType()
	{
		return mapType;
	}

	@Override
	public void onMapLoaded()
	{
		if (amenities != null && amenities.size() > 0)
		{
			// Replays the stored amenities and fits the camera to them.
			updateAmenities(amenities, true);
		}
	}

	public void updateAmenities(List<AmenityData> amenities, boolean adjustCameraZoom)
	{
		// Stored before the null check so an early list is not lost.
		this.amenities = amenities;
		if (map == null)
		{
			return;
		}

		// Clearing removes the home marker and boundary lines too, hence the redraw of both.
		map.clear();
		amenityMarkers.clear();
		addHomeMarker();
		drawBoundaries();

		for (AmenityData amenity : amenities)
		{
			int type = amenity.getType();
			// E.g. three amenities of type 0 produce one bitmap; the next two reuse it from the
			// cache.
			BitmapDescriptor icon = markerIcons.get(type);
			if (icon == null)
			{
				Bitmap image = createMarkerIcon(getActivity(), amenity);
				icon = BitmapDescriptorFactory.fromBitmap(image);
				markerIcons.put(type, icon);
			}
			MarkerOptions options = new MarkerOptions();
			options.position(new LatLng(amenity.getLatitude(), amenity.getLongitude()));
			options.icon(icon);
			options.title(amenity.getName());

			Marker marker = map.addMarker(options);

			amenityMarkers.add(marker);
		}

		if (homeMarker != null)
		{
			// E.g. one amenity plus the home gives two markers and a camera fit; with no amenities
			// only the home remains and the camera stays put.
			amenityMarkers.add(homeMarker);
		}

		if (adjustCameraZoom && amenityMarkers.size() > 1)
		{
			zoomToFitMarkers();
		}
	}

	Bitmap createMarkerIcon(Context context, AmenityData amenityData)
	{
		// Create circle pin icons based on amenity type
		int res = 0;
		int type = amenityData.getType();
		// Types 0 to 4 each select a circular pin drawable.
		switch (type)
		{
		case 0:
			res = DrawableRes.icv_details_map_coffee;
			break;
		case 1:
			res = DrawableRes.icv_details_map_food;
			break;
		case 2:
			res = DrawableRes.icv_details_map_fun;
			break;
		case 3:
			res = DrawableRes.icv_details_map_schools;
			break;
		case 4:
			res = DrawableRes.icv_details_map_shopping;
			break;
		}

		int blurWidth = getResources().getDimensionPixelSize(DimenRes.details_map_marker_shadow_radius);
		int width = getResources().getDimensionPixelSize(DimenRes.details_map_marker_width);
		int height = getResources().getDimensionPixelSize(DimenRes.details_map_marker_height);
		// The bitmap is enlarged by the shadow radius on each axis; e.g. a 40 by 40 marker with
		// radius 4 gives a 44 by 44 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(width + blurWidth, height + blurWidth, Bitmap.Config.ARGB_8888);
		Drawable background = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, res);
		if (background != null)
		{
			background.setBounds(0, 0, width, height);
			// Before Lollipop the drawable is tinted to the primary color with SRC_IN.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			{
				background.setColorFilter(ContextCompat.getColor(context, ColorResources.primary_color), PorterDuff.Mode.SRC_IN);
			}
			Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
			shadow.setColor(0xFFFFFFFF);
			// White fill with a semi-transparent black shadow offset one pixel downward.
			shadow.setShadowLayer(blurWidth, 0, 1, 0xAA000000);

			Canvas canvas = new Canvas(bitmap);
			// Radius is (max side minus blur) / 2 in integer math; for 40 by 40 with blur 4 that
			// is 18, leaving room for the shadow.
			canvas.drawCircle(width / 2, height / 2, (Math.max(width, height) - blurWidth) / 2, shadow);
			background.draw(canvas);
		}

		return bitmap;
	}

	@Override
	public boolean onMarkerClick(Marker marker)
	{
		// Clicking the open marker again closes it; clicking another marker moves the info window
		// there.
		if (selectedMarker != null) {
			selectedMarker.hideInfoWindow();

			if (selectedMarker.equals(marker)) {
				selectedMarker = null;
				return true;
			}
		}

		marker.showInfoWindow();
		selectedMarker = marker;

		// Returning true consumes the click, so the map skips its default camera move and info
		// window.
		return true;
	}
}
