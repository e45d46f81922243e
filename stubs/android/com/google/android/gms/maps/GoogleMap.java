// Stand-in for Google Maps' GoogleMap (play-services-maps cannot work here: no Google Play services).
// Keeps the camera, markers, polylines and polygons, draws them (no map tiles) on its MapView, and calls the
// listeners back on the main looper: camera move/idle, map click, marker click and map loaded (after the first layout).
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraMoveListener {
		void onCameraMove();
	}

	public interface OnCameraIdleListener {
		void onCameraIdle();
	}

	private static final float MIN_ZOOM = 2f;
	private static final float MAX_ZOOM = 21f;

	private static final class MarkerEntry {
		final Marker marker;
		final MarkerOptions options;

		MarkerEntry(Marker marker, MarkerOptions options) {
			this.marker = marker;
			this.options = options;
		}
	}

	private static final class PolylineEntry {
		final Polyline polyline;
		final PolylineOptions options;

		PolylineEntry(Polyline polyline, PolylineOptions options) {
			this.polyline = polyline;
			this.options = options;
		}
	}

	private static final class PolygonEntry {
		final Polygon polygon;
		final PolygonOptions options;

		PolygonEntry(Polygon polygon, PolygonOptions options) {
			this.polygon = polygon;
			this.options = options;
		}
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<MarkerEntry> markers = new ArrayList<>();
	private final List<PolylineEntry> polylines = new ArrayList<>();
	private final List<PolygonEntry> polygons = new ArrayList<>();
	private MapView view;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean loaded;
	private OnMapClickListener mapClickListener;
	private OnMapLoadedCallback mapLoadedCallback;
	private OnMarkerClickListener markerClickListener;
	private OnCameraMoveListener cameraMoveListener;
	private OnCameraIdleListener cameraIdleListener;

	GoogleMap(MapView view) {
		this.view = view;
	}

	/** A SupportMapFragment keeps its map while its view is made again. */
	void attach(MapView view) {
		this.view = view;
		view.invalidate();
	}

	public final CameraPosition getCameraPosition() {
		return camera;
	}

	public final void moveCamera(CameraUpdate update) {
		setCamera(update.target.resolve(this));
	}

	/** The stand-in does not animate: the camera moves at once and the listeners are called as for moveCamera. */
	public final void animateCamera(CameraUpdate update) {
		setCamera(update.target.resolve(this));
	}

	public final Marker addMarker(MarkerOptions options) {
		final MarkerEntry[] entry = new MarkerEntry[1];
		final Marker marker = new Marker(options.getPosition(), options.getTitle(), new Runnable() {
			@Override
			public void run() {
				onInfoWindowChanged(entry[0].marker);
			}
		}, new Runnable() {
			@Override
			public void run() {
				markers.remove(entry[0]);
				invalidate();
			}
		});
		entry[0] = new MarkerEntry(marker, options);
		markers.add(entry[0]);
		invalidate();
		return marker;
	}

	public final Polyline addPolyline(PolylineOptions options) {
		final PolylineEntry[] entry = new PolylineEntry[1];
		Polyline polyline = new Polyline(options.getPoints(), new Runnable() {
			@Override
			public void run() {
				polylines.remove(entry[0]);
				invalidate();
			}
		});
		entry[0] = new PolylineEntry(polyline, options);
		polylines.add(entry[0]);
		invalidate();
		return polyline;
	}

	public final Polygon addPolygon(PolygonOptions options) {
		final PolygonEntry[] entry = new PolygonEntry[1];
		Polygon polygon = new Polygon(options.getPoints(), new Runnable() {
			@Override
			public void run() {
				polygons.remove(entry[0]);
				invalidate();
			}
		});
		entry[0] = new PolygonEntry(polygon, options);
		polygons.add(entry[0]);
		invalidate();
		return polygon;
	}

	/** Removes every marker, polyline and polygon. */
	public final void clear() {
		markers.clear();
		polylines.clear();
		polygons.clear();
		invalidate();
	}

	public final int getMapType() {
		return mapType;
	}

	public final void setMapType(int type) {
		mapType = type;
		invalidate();
	}

	public final UiSettings getUiSettings() {
		return uiSettings;
	}

	public final Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight(), density());
	}

	public final void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public final void setOnCameraMoveListener(OnCameraMoveListener listener) {
		cameraMoveListener = listener;
	}

	public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
		cameraIdleListener = listener;
	}

	/** Called once, after the map view's first layout; at once (posted) when that has already happened. */
	public final void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		mapLoadedCallback = callback;
		if(loaded && callback != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					fireMapLoaded();
				}
			});
		}
	}

	static float clampZoom(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	CameraPosition cameraForBounds(LatLngBounds bounds, int padding) {
		int width = view.getWidth();
		int height = view.getHeight();
		if(width == 0 || height == 0) {
			throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. Most likely, layout has not yet occured for the map view.");
		}
		double innerWidth = width - 2.0 * padding;
		double innerHeight = height - 2.0 * padding;
		if(innerWidth <= 0 || innerHeight <= 0) {
			throw new IllegalStateException("View size is too small after padding is applied.");
		}
		double west = Projection.mercatorX(bounds.southwest.longitude);
		double east = Projection.mercatorX(bounds.northeast.longitude);
		if(east < west) {
			east += 1.0;
		}
		double north = Projection.mercatorY(bounds.northeast.latitude);
		double south = Projection.mercatorY(bounds.southwest.latitude);
		double zoomX = (east - west) > 0 ? log2(innerWidth / (Projection.worldSize(0f, density()) * (east - west))) : MAX_ZOOM;
		double zoomY = (south - north) > 0 ? log2(innerHeight / (Projection.worldSize(0f, density()) * (south - north))) : MAX_ZOOM;
		LatLng center = new LatLng(Projection.latitudeOf((north + south) / 2), Projection.longitudeOf((west + east) / 2));
		return new CameraPosition(center, clampZoom((float) Math.min(zoomX, zoomY)), camera.tilt, camera.bearing);
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2.0);
	}

	private float density() {
		return view.getResources().getDisplayMetrics().density;
	}

	private void invalidate() {
		view.invalidate();
	}

	/**
	 * Each camera change gives one onCameraMove followed at once by onCameraIdle, both posted
	 * together to the main looper. The real map may call onCameraMove many times while an
	 * animation or gesture runs.
	 */
	private void setCamera(CameraPosition position) {
		camera = position;
		invalidate();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if(cameraMoveListener != null) {
					cameraMoveListener.onCameraMove();
				}
				if(cameraIdleListener != null) {
					cameraIdleListener.onCameraIdle();
				}
			}
		});
	}

	private void fireMapLoaded() {
		OnMapLoadedCallback callback = mapLoadedCallback;
		mapLoadedCallback = null;
		if(callback != null) {
			callback.onMapLoaded();
		}
	}

	/** Only one info window shows at a time. */
	private void onInfoWindowChanged(Marker changed) {
		if(changed.isInfoWindowShown()) {
			for(MarkerEntry entry : new ArrayList<>(markers)) {
				if(entry.marker != changed && entry.marker.isInfoWindowShown()) {
					entry.marker.hideInfoWindow();
				}
			}
		}
		invalidate();
	}

	// Called by MapView.

	void onLaidOut() {
		// Here, loaded means that the map view has had its first layout. The real map calls
		// OnMapLoadedCallback only once it has finished rendering the map.
		if(!loaded) {
			loaded = true;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					fireMapLoaded();
					if(cameraIdleListener != null) {
						cameraIdleListener.onCameraIdle();
					}
				}
			});
		}
	}

	/** Drags the camera by a screen distance in pixels. */
	void panBy(float dx, float dy) {
		Projection projection = getProjection();
		Point center = projection.toScreenLocation(camera.target);
		LatLng target = projection.fromScreenLocation(new Point(Math.round(center.x + dx), Math.round(center.y + dy)));
		camera = new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing);
		invalidate();
		if(cameraMoveListener != null) {
			cameraMoveListener.onCameraMove();
		}
	}

	void onPanEnded() {
		if(cameraIdleListener != null) {
			cameraIdleListener.onCameraIdle();
		}
	}

	/** A tap: the topmost marker under it gets the marker click, else the map gets the click. */
	void onTap(float x, float y) {
		Projection projection = getProjection();
		for(int i = markers.size() - 1; i >= 0; i--) {
			MarkerEntry entry = markers.get(i);
			if(markerRect(entry, projection).contains(x, y)) {
				Marker marker = entry.marker;
				if(markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
					// The real map's default: show the info window and centre on the marker.
					marker.showInfoWindow();
					animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
				}
				return;
			}
		}
		for(MarkerEntry entry : new ArrayList<>(markers)) {
			if(entry.marker.isInfoWindowShown()) {
				entry.marker.hideInfoWindow();
			}
		}
		if(mapClickListener != null) {
			mapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
		}
	}

	private RectF markerRect(MarkerEntry entry, Projection projection) {
		Point point = projection.toScreenLocation(entry.marker.getPosition());
		Bitmap bitmap = entry.options.getIcon() != null ? entry.options.getIcon().getBitmap() : null;
		if(bitmap != null) {
			// Anchored at the middle of its bottom edge, as the real default anchor (0.5, 1).
			return new RectF(point.x - bitmap.getWidth() / 2f, point.y - bitmap.getHeight(), point.x + bitmap.getWidth() / 2f, point.y);
		}
		// A marker with no icon bitmap is hit-tested and drawn as a red circle with a radius of 12
		// dp, where the real map shows its default pin.
		float radius = 12 * density();
		return new RectF(point.x - radius, point.y - 2 * radius, point.x + radius, point.y);
	}

	void draw(Canvas canvas) {
		switch(mapType) {
			case MAP_TYPE_NONE:
				break;
			case MAP_TYPE_SATELLITE:
			case MAP_TYPE_HYBRID:
				canvas.drawColor(0xff3d4a3a);
				break;
			default:
				canvas.drawColor(0xffe8e4dc);
				break;
		}

		Projection projection = getProjection();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		for(PolygonEntry entry : polygons) {
			Path path = new Path();
			path.setFillType(Path.FillType.EVEN_ODD);
			addRing(path, entry.options.getPoints(), projection, true);
			for(List<LatLng> hole : entry.options.getHoles()) {
				addRing(path, hole, projection, true);
			}
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(entry.options.getFillColor());
			canvas.drawPath(path, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(entry.options.getStrokeWidth());
			paint.setColor(entry.options.getStrokeColor());
			canvas.drawPath(path, paint);
		}
		paint.setStyle(Paint.Style.STROKE);
		for(PolylineEntry entry : polylines) {
			Path path = new Path();
			addRing(path, entry.options.getPoints(), projection, false);
			paint.setStrokeWidth(entry.options.getWidth());
			paint.setColor(entry.options.getColor());
			canvas.drawPath(path, paint);
		}

		paint.setStyle(Paint.Style.FILL);
		for(MarkerEntry entry : markers) {
			RectF rect = markerRect(entry, projection);
			Bitmap bitmap = entry.options.getIcon() != null ? entry.options.getIcon().getBitmap() : null;
			if(bitmap != null) {
				canvas.drawBitmap(bitmap, rect.left, rect.top, paint);
			} else {
				paint.setColor(0xffe53935);
				canvas.drawCircle(rect.centerX(), rect.top + rect.width() / 2, rect.width() / 2, paint);
			}
		}
		for(MarkerEntry entry : markers) {
			if(entry.marker.isInfoWindowShown()) {
				drawInfoWindow(canvas, entry.marker.getTitle(), markerRect(entry, projection), paint);
			}
		}
	}

	private void addRing(Path path, List<LatLng> points, Projection projection, boolean close) {
		for(int i = 0; i < points.size(); i++) {
			Point point = projection.toScreenLocation(points.get(i));
			if(i == 0) {
				path.moveTo(point.x, point.y);
			} else {
				path.lineTo(point.x, point.y);
			}
		}
		if(close && !points.isEmpty()) {
			path.close();
		}
	}

	private void drawInfoWindow(Canvas canvas, String title, RectF anchor, Paint paint) {
		float density = density();
		// Only the title is drawn, in a plain white box above the marker; the real default info
		// window also shows the marker's snippet under the title when one is set.
		paint.setTextSize(14 * density);
		float pad = 8 * density;
		float textWidth = paint.measureText(title);
		RectF box = new RectF(anchor.centerX() - textWidth / 2 - pad, anchor.top - 2 * pad - 14 * density - pad,
				anchor.centerX() + textWidth / 2 + pad, anchor.top - pad);
		paint.setColor(0xffffffff);
		canvas.drawRoundRect(box, 4 * density, 4 * density, paint);
		paint.setColor(0xff202020);
		canvas.drawText(title, box.left + pad, box.bottom - pad - paint.descent(), paint);
	}
}
