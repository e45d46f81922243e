/*
 * Tracks one map annotation relative to the device's current location, keeping a 3D straight-line
 * distance and a compass bearing to it. The constructor records a fixed initial distance and then
 * runs update once, so distance and bearing are filled from the start. Later callers pass fresh
 * locations to update. The visible flag is independent state that only setVisible changes.
 * Equality and hashing both delegate to the wrapped annotation, so two markers for equal
 * annotations count as the same.
 */
package com.aldevex.homespotter;

import android.location.Location;

import com.aldevex.search.Coordinate;
import com.aldevex.search.HomeAnnotation;

public class AnnotationMarker
{
	private Coordinate coordinate;
	private HomeAnnotation annotation;
	private double distance = 0;
	private double bearing = 0;
	/**
	 * Set once in the constructor from the coordinate's distanceTo and never changed by update, so
	 * callers can compare it with the live distance.
	 */
	private double initialDistance;
	private boolean visible = false;

	public AnnotationMarker(HomeAnnotation annotation, Location currentLocation)
	{
		this.annotation = annotation;
		this.coordinate = annotation.getCoordinate();
		initialDistance = annotation.getCoordinate().distanceTo(currentLocation);
		update(currentLocation);
	}

	/**
	 * Does nothing when the coordinate is null, so distance and bearing keep their previous
	 * values, which are 0 until the first successful update.
	 */
	public void update(Location currentLocation)
	{
		if(coordinate == null)
		{
			return;
		}

		//Update current distance values
		double baseDistance = coordinate.distanceTo(currentLocation);
		double heightDifference = currentLocation.getAltitude() - coordinate.getAltitude();
		// Combines the ground distance with the altitude gap by Pythagoras, for example a 300 m
		// ground distance and a 40 m altitude difference give sqrt(90000 + 1600), about 302.7 m.
		distance = Math.sqrt(Math.pow(heightDifference, 2) + Math.pow(baseDistance, 2));

		double angle = 0;
		if(currentLocation.getAltitude() > coordinate.getAltitude())
		{
			angle = Math.abs(currentLocation.getAltitude() - coordinate.getAltitude()) / distance;
		}
		else if(currentLocation.getAltitude() < coordinate.getAltitude())
		{
			angle = -Math.abs(currentLocation.getAltitude() - coordinate.getAltitude()) / distance;
		}

		angle = Math.sin(angle);

		//Update the bearing
		bearing = bearingTo(currentLocation, coordinate);
	}

	public Coordinate getCoordinate()
	{
		return coordinate;
	}

	public HomeAnnotation getAnnotation()
	{
		return annotation;
	}

	public double getDistance() { return distance; }

	public double getInitialDistance() { return initialDistance; }

	/**
	 * Any AnnotationMarker wrapping an equal annotation is equal, which matches hashCode using
	 * only the annotation.
	 */
	@Override
	public boolean equals(Object obj)
	{
		//Compare by reference, then by annotation
		return (obj == this ||
				(obj != null &&
					obj instanceof AnnotationMarker &&
					isSameAs((AnnotationMarker) obj))
		);
	}

	public int getListingCount()
	{
		// -1 is returned when there is no annotation, so callers must treat values of 0 or less as
		// a single listing.
		int result = -1;

		if(annotation != null)
		{
			result = annotation.getChildCount();
		}

		return result;
	}

	public boolean isVisible()
	{
		return visible;
	}

	@Override
	public int hashCode()
	{
		return annotation.hashCode();
	}

	public double getBearing()
	{
		return bearing;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public boolean isSameAs(AnnotationMarker other)
	{
		return other == this || (annotation.equals(other.annotation));
	}

	/**
	 * Initial great-circle bearing from the current location to the coordinate; longA and longB
	 * hold the two latitudes in radians.
	 */
	public static double bearingTo(Location currentLocation, Coordinate annotationLocation) {

		double dLong = annotationLocation.getLongitude() - currentLocation.getLongitude();
		dLong = Math.toRadians(dLong);

		double longA = Math.toRadians(currentLocation.getLatitude());
		double longB = Math.toRadians(annotationLocation.getLatitude());

		double y = Math.sin(dLong) * Math.cos(longB);
		double x = Math.cos(longA) * Math.sin(longB) -
				Math.sin(longA) * Math.cos(longB) * Math.cos(dLong);

		// The result is in radians in the range -π to π, measured from north with positive values
		// toward the east.
		return Math.atan2(y, x);
	}
}
