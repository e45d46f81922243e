/*
 * Shows listing markers, a selection balloon, polygon overlays and a freehand draw layer on a
 * Google Maps view, and posts user actions to PushEventBus. onCreateView builds the view and asks
 * for the map asynchronously; onMapReady installs the listeners, and the map-loaded callback sets
 * mapLoaded, moves the camera and draws the markers. Until then, calls that need the map either
 * store their input (annotations, pendingRegion, satellite) or do nothing. onDestroyView drops the
 * map so a new view starts over, while annotations, selection and drawn polygons survive.
 */
package com.aldevex.maps.googlev2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.fragments.MraMapFragment;
import com.aldevex.maps.MapBalloonView;
import com.aldevex.maps.MapMarkerUtil;
import com.aldevex.maps.PolygonDrawView;
import com.aldevex.overlay.MapOverlayRenderer;
import com.aldevex.overlay.OverlayFactory;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.ThemeItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The map screen's map on the Google Maps API: a marker per listing (the listing kept in a
 * GoogleMarkerWrapper), a balloon for the selected listing, shapes for drawn areas and a draw
 * layer (PolygonDrawView) whose strokes become CoordinateRegionPolygons.
 */
public class GoogleV2MapFragment extends MraMapFragment implements OnMapReadyCallback {

	private MapView mapView;
	private GoogleMap map;
	private PolygonDrawView drawView;
	private MapBalloonView balloonView;
	private View satelliteButton;
	private MapOverlayRenderer overlayRenderer;
	/**
	 * Pairs each Marker with its annotation; drawMarkers rebuilds it in full, and marker taps
	 * search it by reference.
	 */
	private final List<GoogleMarkerWrapper> markers = new ArrayList<GoogleMarkerWrapper>();
	/**
	 * Shapes added by showPolygons, kept so clearOverlays can remove them from the map.
	 */
	private final List<Polygon> polygons = new ArrayList<Polygon>();
	/**
	 * Shapes finished on the draw layer, in map coordinates; emptied only when draw mode is turned
	 * on.
	 */
	private final List<CoordinateRegionPolygon> drawnPolygons = new ArrayList<CoordinateRegionPolygon>();
	/**
	 * A copy of the last list given, so caller changes do not alter the markers; indexOf on it
	 * gives the position posted with selection events.
	 */
	private List<HomeAnnotation> annotations = new ArrayList<HomeAnnotation>();
	private HomeAnnotation selectedListing;
	/**
	 * A region asked for before the map finished loading; only the last one is kept, and it wins
	 * over the stored and brand default regions.
	 */
	private CoordinateRegion pendingRegion;
	/**
	 * Gates camera-idle reports, getVisibleRegion and direct camera moves, since newLatLngBounds
	 * camera updates fail on a map not yet laid out.
	 */
	private boolean mapLoaded;
	private boolean satellite;

	public GoogleV2MapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_google_map, container, false);

		// The MapView is made in code, so onCreate and the later lifecycle calls must be forwarded
		// to it, here and in onResume, onPause and onDestroyView.
		mapView = new MapView(inflater.getContext());
		mapView.onCreate(savedInstanceState);
		((ViewGroup) rootView.findViewById(R.id.map_view_container)).addView(mapView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		drawView = (PolygonDrawView) rootView.findViewById(R.id.polygon_draw_view);
		drawView.setAllowMultiplePolygons(true);
		drawView.setOnPolygonDrawnListener(new PolygonDrawView.OnPolygonDrawnListener() {
			@Override
			public void onPolygonDrawn(List<Point> points) {
				addDrawnPolygon(points);
			}
		});

		balloonView = (MapBalloonView) rootView.findViewById(R.id.map_balloon_view);
		balloonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedListing != null) {
					// indexOf gives -1 when annotations no longer hold the listing, as after
					// clearMarkers, which keeps the selection.
					PushEventBus.post(new AnnotationEvent(AnnotationEvent.Type.Selected, selectedListing, annotations.indexOf(selectedListing)));
				}
			}
		});

		bindButton(rootView, R.id.btn_map_my_location, EventType.MyLocation);
		satelliteButton = bindButton(rootView, R.id.btn_map_satellite, EventType.Satellite);
		bindButton(rootView, R.id.btn_map_draw_tool, EventType.DrawTool);
		bindButton(rootView, R.id.btn_map_info, EventType.Info);
		View commuteButton = bindButton(rootView, R.id.btn_map_commute_time, EventType.CommuteTime);
		BrandConfig brand = BrandConfig.getInstance();
		// Commute time stays visible if the brand enables either provider.
		if (commuteButton != null && !brand.getBoolean("mraEnableCommuteTimeInrix") && !brand.getBoolean("mraEnableCommuteTimeWalkScore")) {
			commuteButton.setVisibility(View.GONE);
		}

		mapView.getMapAsync(this);
		return rootView;
	}

	/**
	 * Posts MapFragmentEvent on click, and with the extra true flag on long click. A layout
	 * without the id leaves the button null and unwired, so callers must check the returned view.
	 */
	private View bindButton(View rootView, int id, final EventType type) {
		View button = rootView.findViewById(id);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PushEventBus.post(new MapFragmentEvent(v, type));
				}
			});
			button.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					PushEventBus.post(new MapFragmentEvent(v, type, true));
					return true;
				}
			});
		}
		return button;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
	}

	@Override
	public void onPause() {
		if (mapView != null) {
			mapView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		if (mapView != null) {
			mapView.onDestroy();
		}
		super.onDestroyView();
		// These markers and shapes belong to the destroyed map, so the lists are only emptied;
		// with mapLoaded false, later calls store or skip until a new map loads.
		markers.clear();
		polygons.clear();
		map = null;
		mapView = null;
		mapLoaded = false;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		map.getUiSettings().setMapToolbarEnabled(false);
		map.setMapType(satellite ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				HomeAnnotation annotation = findAnnotation(marker);
				if (annotation != null) {
					setSelectedListing(annotation);
					PushEventBus.post(new AnnotationEvent(AnnotationEvent.Type.Selected, annotation, annotations.indexOf(annotation)));
				}
				// Returning true consumes the tap, so the map skips its default of centering on
				// the marker and opening its info window.
				return true;
			}
		});
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				setSelectedListing(null);
			}
		});
		map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
			@Override
			public void onCameraIdle() {
				// Camera settles before the map has loaded are not reported.
				if (mapLoaded) {
					notifyRegionChanged(true);
				}
			}
		});
		map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				mapLoaded = true;
				// The camera target, in order of preference, is the region asked for by
				// showRegion, then the stored region, then the brand default; with none the camera
				// stays put.
				CoordinateRegion region = pendingRegion;
				if (region == null) {
					region = BaseApplication.Companion.getStoredMapRegion();
				}
				if (region == null) {
					region = BrandConfig.getInstance().getRegionMinMax("mraMarketDefaultRegion");
				}
				pendingRegion = null;
				if (region != null) {
					map.moveCamera(CameraUpdateFactory.newLatLngBounds(toBounds(region), 0));
				}
				// Markers set before loading are drawn now, before listeners learn the map is
				// ready.
				drawMarkers();
				notifyMapReady();
			}
		});
	}

	/**
	 * The min corner becomes southwest and the max corner northeast; LatLngBounds throws if the
	 * southern latitude exceeds the northern one, so regions must keep min ≤ max latitude.
	 */
	private static LatLngBounds toBounds(CoordinateRegion region) {
		return new LatLngBounds(new LatLng(region.getMinLatitude(), region.getMinLongitude()),
				new LatLng(region.getMaxLatitude(), region.getMaxLongitude()));
	}

	private HomeAnnotation findAnnotation(Marker marker) {
		for (GoogleMarkerWrapper wrapper : markers) {
			if (wrapper.getMarker() == marker) {
				return (HomeAnnotation) wrapper.getValue();
			}
		}
		return null;
	}

	private void addDrawnPolygon(List<Point> points) {
		// Fewer than three points cannot enclose an area, so they are dropped.
		if (map == null || points == null || points.size() < 3) {
			return;
		}
		// Screen points are converted with the current projection, so this must run before the
		// camera moves; a point at the view's top-left corner maps to the visible region's
		// northwest corner.
		Projection projection = map.getProjection();
		CoordinateRegionPolygon polygon = new CoordinateRegionPolygon();
		for (Point point : points) {
			LatLng latLng = projection.fromScreenLocation(point);
			polygon.addPoint(latLng.latitude, latLng.longitude);
		}
		drawnPolygons.add(polygon);
	}

	@Override
	public CoordinateRegion getVisibleRegion() {
		if (map == null || !mapLoaded) {
			return null;
		}
		LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
		return new CoordinateRegionMinMax(bounds.southwest.latitude, bounds.southwest.longitude,
				bounds.northeast.latitude, bounds.northeast.longitude);
	}

	@Override
	public float getZoomLevel() {
		return map != null ? map.getCameraPosition().zoom : 0f;
	}

	@Override
	public void setAnnotations(List<HomeAnnotation> annotations) {
		this.annotations = annotations != null ? new ArrayList<HomeAnnotation>(annotations) : new ArrayList<HomeAnnotation>();
		// A selection missing from the new list is cleared, which also hides the balloon.
		if (selectedListing != null && !this.annotations.contains(selectedListing)) {
			setSelectedListing(null);
		}
		drawMarkers();
	}

	private void drawMarkers() {
		// Old markers are always removed first, even with no map, so markers never double up;
		// annotations without a coordinate get no marker.
		removeMarkers();
		if (map == null) {
			return;
		}
		for (HomeAnnotation annotation : annotations) {
			Coordinate coordinate = annotation.getCoordinate();
			if (coordinate == null) {
				continue;
			}
			Marker marker = map.addMarker(new MarkerOptions()
					.position(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()))
					.title(annotation.getAddress())
					.icon(BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(annotation, annotation == selectedListing))));
			markers.add(new GoogleMarkerWrapper(annotation, marker));
		}
	}

	private Bitmap createMarkerBitmap(HomeAnnotation annotation, boolean selected) {
		Resources resources = getResources();
		float density = resources.getDisplayMetrics().density;
		Bitmap bitmap;
		// A selected marker uses the listing's theme background, with its short price centered in
		// the theme text colour.
		if (selected) {
			int backgroundColor = annotation.getThemeColor(ThemeItem.ColorType.BACKGROUND, false);
			int textColor = annotation.getThemeColor(ThemeItem.ColorType.TEXT, false);
			bitmap = MapMarkerUtil.drawCenteredText(MapMarkerUtil.createMarkerBitmap(resources, backgroundColor, false, true),
					annotation.getShortPrice(), textColor, false, Typeface.DEFAULT_BOLD, density);
		} else {
			bitmap = MapMarkerUtil.createAnnotationMarker(annotation, Typeface.DEFAULT_BOLD, resources);
		}
		// Grouped annotations get a count badge, e.g. a child count of 4 draws "4"; a count of 1
		// or 0 gets none.
		if (annotation.getChildCount() > 1) {
			bitmap = MapMarkerUtil.drawCountBadge(bitmap, String.valueOf(annotation.getChildCount()), Typeface.DEFAULT_BOLD, selected, density);
		}
		return bitmap;
	}

	private void removeMarkers() {
		for (GoogleMarkerWrapper wrapper : markers) {
			wrapper.getMarker().remove();
		}
		markers.clear();
	}

	@Override
	public void updateAnnotation(HomeAnnotation annotation) {
		// Ignores which annotation changed and redraws every marker.
		drawMarkers();
	}

	@Override
	public void clearMarkers() {
		// Empties the list too, so a later redraw shows nothing; the selection and balloon stay as
		// they are.
		annotations = new ArrayList<HomeAnnotation>();
		removeMarkers();
	}

	@Override
	public void clearOverlays() {
		for (Polygon polygon : polygons) {
			polygon.remove();
		}
		polygons.clear();
	}

	@Override
	public void setSelectedListing(HomeAnnotation annotation) {
		HomeAnnotation previous = selectedListing;
		selectedListing = annotation;
		if (balloonView != null) {
			if (annotation != null) {
				// The overlay renderer is made on the first selection and reused after that.
				if (overlayRenderer == null) {
					overlayRenderer = OverlayFactory.createOverlay(getActivity(), BrandConfig.getInstance());
				}
				View content = overlayRenderer.createView(annotation, true);
				// Android refuses to add a view that already has a parent, so content returned
				// again by the renderer is detached first.
				if (content.getParent() instanceof ViewGroup) {
					((ViewGroup) content.getParent()).removeView(content);
				}
				balloonView.setContentView(content);
				balloonView.setPointerPosition(MapBalloonView.PointerPosition.BOTTOM, balloonView.getWidth() / 2);
				balloonView.setVisibility(View.VISIBLE);
			} else {
				balloonView.setVisibility(View.GONE);
			}
		}
		// Markers are redrawn only when the selection changes, which swaps the old and new
		// selected bitmaps.
		if (previous != annotation) {
			drawMarkers();
		}
	}

	@Override
	public HomeAnnotation getSelectedListing() {
		return selectedListing;
	}

	@Override
	public void showRegion(CoordinateRegion region) {
		if (region == null) {
			return;
		}
		if (map != null && mapLoaded) {
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(toBounds(region), 0));
		} else {
			// Replaces any earlier pending region; onMapLoaded uses it.
			pendingRegion = region;
		}
	}

	@Override
	public void showLocation(double latitude, double longitude, float zoomLevel) {
		if (map != null) {
			// Unlike showRegion, a location asked for before the map is ready is not kept.
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomLevel));
		}
	}

	@Override
	public boolean isSatellite() {
		return satellite;
	}

	@Override
	public void setSatellite(boolean satellite) {
		this.satellite = satellite;
		if (satelliteButton != null) {
			satelliteButton.setSelected(satellite);
		}
		if (map != null) {
			map.setMapType(satellite ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
		}
	}

	@Override
	public void setDrawMode(boolean drawing) {
		if (drawView != null) {
			drawView.clear();
			drawView.setVisibility(drawing ? View.VISIBLE : View.GONE);
		}
		if (drawing) {
			// Only entering draw mode empties drawnPolygons, so after leaving, getDrawnPolygons
			// still returns what was drawn.
			drawnPolygons.clear();
			setSelectedListing(null);
		}
	}

	@Override
	public boolean isDrawMode() {
		return drawView != null && drawView.getVisibility() == View.VISIBLE;
	}

	@Override
	public List<CoordinateRegionPolygon> getDrawnPolygons() {
		return new ArrayList<CoordinateRegionPolygon>(drawnPolygons);
	}

	@Override
	public void showPolygons(List<CoordinateRegionPolygon> regions, int strokeColor, int fillColor) {
		// Adds to earlier shapes without clearing them; call clearOverlays first to replace them.
		if (map == null || regions == null) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		for (CoordinateRegionPolygon region : regions) {
			PolygonOptions options = new PolygonOptions()
					.addAll(region.getPoints())
					.strokeColor(strokeColor)
					.strokeWidth(2 * density)
					.fillColor(fillColor);
			for (List<Coordinate> hole : region.getHoles()) {
				List<LatLng> points = new ArrayList<LatLng>();
				for (Coordinate coordinate : hole) {
					points.add(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()));
				}
				options.addHole(points);
			}
			polygons.add(map.addPolygon(options));
		}
	}
}
