/*
 * Pairs a start date and an end date. The constructor stores both references as given, without
 * checking nulls or their order, so the Date objects stay shared with the caller.
 */
package com.aldevex.events;

import java.util.Date;

/**
 * this class wraps the date range event
 */
public class DateRangeEvent {
	// -------[private properties]--------------------------------------------//
	private Date startDate;
	private Date endDate;

	// -------[accessors]-----------------------------------------------------//
	public Date getEndDate() {
		return endDate;

	}

	public Date getStartDate() {
		return startDate;
	}

	// -------[constructors]--------------------------------------------------//
	public DateRangeEvent(Date startDate, Date endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
	}
}
