/*
 * Reads one school's name, grades, distance text and rating from JSON, and parcels them unchanged.
 * Distance stays the server's display text, so no unit conversion happens here. The rating is kept
 * as the raw int, with 0 meaning no rating.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.aldevex.listingdetails.JsonValues;

/**
 * One school of a school info widget: {"name", "grades", "distance" (display text), "rating"
 * (1-5, 0 for none)}.
 */
public class SchoolInfo implements Parcelable
{
    String name;
    String grades;
    String distance;
    int rating;

    public SchoolInfo(JsonObject json)
    {
        name = JsonValues.getString(json, "name");
        grades = JsonValues.getString(json, "grades");
        distance = JsonValues.getString(json, "distance");
        rating = JsonValues.getInt(json, "rating");
    }

    public String getName()
    {
        return name;
    }

    public String getGrades()
    {
        return grades;
    }

    public String getDistance()
    {
        return distance;
    }

    /**
     * The value is passed through unchecked. The 1-5 range and 0 for none come only from the JSON.
     */
    public int getRating()
    {
        return rating;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The field order here must match the Parcel constructor.
        dest.writeString(name);
        dest.writeString(grades);
        dest.writeString(distance);
        dest.writeInt(rating);
    }

    protected SchoolInfo(Parcel in)
    {
        name = in.readString();
        grades = in.readString();
        distance = in.readString();
        rating = in.readInt();
    }

    public static final Creator<SchoolInfo> CREATOR = new Creator<SchoolInfo>()
    {
        @Override
        public SchoolInfo createFromParcel(Parcel source)
        {
            return new SchoolInfo(source);
        }

        @Override
        public SchoolInfo[] newArray(int size)
        {
            return new SchoolInfo[size];
        }
    };
}
