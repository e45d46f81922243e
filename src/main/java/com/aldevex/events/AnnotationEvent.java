/*
 * Event naming either one listing, with an optional list position, or filter criteria. The
 * constructor used decides which fields are set; the others stay null, and the position stays -1.
 */
package com.aldevex.events;

import com.aldevex.FilterCriteria;
import com.aldevex.search.HomeAnnotation;

/**
 * A listing (or a set of listings given by criteria) chosen somewhere in the app; the map screen
 * opens or searches what it names.
 */
public class AnnotationEvent {
	public enum Type {
		ListingIds, SavedSearch, DeepLink, Selected, SelectedFavorite, MortgageCalculator, UpdateMarker
	}

	// -------[properties]------------------------//
	private final Type type;
	/**
	 * Set only by the annotation constructors; it is null when the event was built from criteria.
	 */
	private HomeAnnotation annotation;
	/**
	 * -1 means no position; the criteria constructors and the two-argument annotation constructor
	 * leave it at -1.
	 */
	private int position = -1;
	/**
	 * Null for events built from an annotation.
	 */
	private FilterCriteria criteria;

	// -------[constructors]----------------------//
	public AnnotationEvent(Type type, HomeAnnotation annotation, int position) {
		this.type = type;
		this.annotation = annotation;
		this.position = position;
	}

	public AnnotationEvent(Type type, HomeAnnotation annotation) {
		this(type, annotation, -1);
	}

	public AnnotationEvent(Type type, FilterCriteria criteria) {
		this.type = type;
		this.criteria = criteria;
	}

	/**
	 * Criteria alone ask for a search of the listings they name.
	 */
	public AnnotationEvent(FilterCriteria criteria) {
		this(Type.ListingIds, criteria);
	}

	// -------[accessors]-------------------------//
	public Type getType() {
		return type;
	}

	public HomeAnnotation getAnnotation() {
		return annotation;
	}

	public int getPosition() {
		return position;
	}

	public FilterCriteria getCriteria() {
		return criteria;
	}
}
