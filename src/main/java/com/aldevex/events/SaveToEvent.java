/*
 * Carries the outcome of a save or selection step: a type code, an optional message, an
 * annotation, an optional exception and a name. It travels as a Parcelable, and writeToParcel and
 * the Parcel constructor must keep the same field order: type, message, annotation, error.
 */
package com.aldevex.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.search.HomeAnnotation;

public class SaveToEvent implements Parcelable {
	public static enum Type {
		SaveTaskFinished, SelectCart, SelectContact,
	}

	// -------[static ]---------------------------------------------------------------------------------------------------
	public static final Parcelable.Creator<SaveToEvent> CREATOR = new Parcelable.Creator<SaveToEvent>() {

		public SaveToEvent createFromParcel(Parcel in) {
			return new SaveToEvent(in);
		}

		public SaveToEvent[] newArray(int size) {
			return new SaveToEvent[size];
		}
	};
	// -------[properties ]-----------------------------------------------------------------------------------------------
	HomeAnnotation annotation;
	int type;
	String message;
	Exception error;
	/**
	 * name is neither written to nor read from a parcel, so an instance rebuilt from one has a
	 * null name until setName is called.
	 */
	String name;

	// -------[setters/getters ]------------------------------------------------------------------------------------------
	public HomeAnnotation getAnnotation() {
		return annotation;
	}
	
	public String getName() {
		return name;
	}


	public void setType(int type) {
		this.type = type;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public Exception getError() {
		return error;
	}

	// -------[ctor(s) ]---------------------------------------------------------------------------------------------
	public SaveToEvent(Parcel in) {
		type = in.readInt();
		message = in.readString();
		annotation = in.readParcelable(HomeAnnotation.class.getClassLoader());
		// Casts the deserialized value back to Exception; a null error written by
		// writeSerializable reads back as null.
		error = (Exception) in.readSerializable();
	}

	/**
	 * The String parameter named error is stored as the message, while the Exception parameter
	 * goes into the error field.
	 */
	public SaveToEvent(Exception exception, String error, HomeAnnotation annotation, int type) {
		this.error = exception;
		this.message = error;
		this.annotation = annotation;
		this.type = type;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public SaveToEvent(HomeAnnotation annotation, int type) {
		this(annotation, null, type);
	}

	public SaveToEvent(HomeAnnotation annotation, String message, int type) {
		this.annotation = annotation;
		this.message = message;
		this.type = type;
	}

	// -------[overrides ]-----------------------------------------------------------------------------------------------
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeString(message);
		// The annotation is written with flags 0 rather than the flags passed in.
		dest.writeParcelable(annotation, 0);
		dest.writeSerializable(error);
	}
}
