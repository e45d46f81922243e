/*
 * Carries an account event's type code and result code, plus an optional annotation and a handled
 * flag, between components and across parcels. CREATOR and the protected Parcel constructor
 * rebuild what writeToParcel writes, so both sides must handle the same fields in the same order.
 */
package com.aldevex.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.search.HomeAnnotation;

public class AccountEvent implements Parcelable {
	// -------[static ]---------------------------------------------------------------------------------------------------
	public static final Parcelable.Creator<AccountEvent> CREATOR = new Parcelable.Creator<AccountEvent>() {

		// Delegates to the protected constructor, which reads the fields back in the order they
		// were written.
		public AccountEvent createFromParcel(Parcel in) {
			return new AccountEvent(in);
		}

		public AccountEvent[] newArray(int size) {
			return new AccountEvent[size];
		}
	};
	// -------[properties ]-----------------------------------------------------------------------------------------------
	private int eventType;
	/**
	 * Changed through setResult; AccountDialogFragment sets it to 1 after a login result and to 2
	 * on cancel before posting the event.
	 */
	private int result;
	private boolean handled;
	private HomeAnnotation annotation;

	// -------[setters/getters ]------------------------------------------------------------------------------------------
	public void setResult(int result) {
		this.result = result;
	}

	public int getEventType() {
		return eventType;
	}

	public int getResult() {
		return result;
	}

	public HomeAnnotation getHomeAnnotation() {
		return annotation;
	}

	public boolean isHandled() {
		return handled;
	}

	// -------[ctor(s) ]---------------------------------------------------------------------------------------------
	public AccountEvent(int type, int result) {
		this.eventType = type;
		this.result = result;
	}

	// -------[overrides ]-----------------------------------------------------------------------------------------------
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes eventType, result, then annotation; handled is not written, so an instance rebuilt
	 * from a parcel starts with handled false.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(eventType);
		dest.writeInt(result);
		dest.writeParcelable(annotation, flags);
	}

	public void setHandled(boolean handled) {
		this.handled = handled;
	}

	public void setHomeAnnotation(HomeAnnotation annotation) {
		this.annotation = annotation;
	}

	protected AccountEvent(Parcel in) {
		eventType = in.readInt();
		result = in.readInt();
		// HomeAnnotation's class loader lets readParcelable create that type; a null written by
		// writeParcelable reads back as null.
		annotation = in.readParcelable(HomeAnnotation.class.getClassLoader());
	}
}
