/*
 * Holds one open house as a date/time pair plus a locked flag, and parcels exactly those three
 * values. CREATOR reads them straight into the public constructor, so the order in writeToParcel
 * is the only definition of the format.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.Pair;

/**
 * One open house: the date (first, e.g. "Sat Jun 05"), the time (second, e.g. "1PM - 4:30PM")
 * and whether it is locked (broker only).
 */
public class OpenHouseData extends Pair<String, String> implements Parcelable
{
    final boolean locked;

    public OpenHouseData(String date, String time, boolean locked)
    {
        super(date, time);
        this.locked = locked;
    }

    public boolean isLocked()
    {
        return locked;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(first);
        dest.writeString(second);
        // Written as one byte, 1 for locked and 0 otherwise. The reader treats only 1 as locked.
        dest.writeByte(locked ? (byte) 1 : (byte) 0);
    }

    public static final Creator<OpenHouseData> CREATOR = new Creator<OpenHouseData>()
    {
        @Override
        public OpenHouseData createFromParcel(Parcel source)
        {
            return new OpenHouseData(source.readString(), source.readString(), source.readByte() == 1);
        }

        @Override
        public OpenHouseData[] newArray(int size)
        {
            return new OpenHouseData[size];
        }
    };
}
