/*
 * Stores travel minutes for each of the four modes, all starting at zero, and can write itself
 * into an Android Parcel and read itself back. CommuteTime owns one instance and sends each
 * per-mode read and write to the matching field.
 */
package com.aldevex.commute.models;

import android.os.Parcel;
import android.os.Parcelable;

public class TravelTime implements Parcelable
{
    /**
     * These fields are package-private, so other classes in this package can reach them directly
     * without the setters.
     */
    int drive = 0;
    int transit = 0;
    int walk = 0;
    int bike = 0;

    public TravelTime() {}

    public void setBike(int bike)
    {
        this.bike = bike;
    }

    public void setDrive(int drive)
    {
        this.drive = drive;
    }

    public void setTransit(int transit)
    {
        this.transit = transit;
    }

    public void setWalk(int walk)
    {
        this.walk = walk;
    }

    /**
     * Returns all four values to zero, the same values a new instance starts with.
     */
    public void reset()
    {
        drive = 0;
        transit = 0;
        walk = 0;
        bike = 0;
    }

    public int getBike()
    {
        return bike;
    }

    public int getDrive()
    {
        return drive;
    }

    public int getTransit()
    {
        return transit;
    }

    public int getWalk()
    {
        return walk;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        // The order drive, transit, walk, bike must match the Parcel constructor below.
        dest.writeInt(drive);
        dest.writeInt(transit);
        dest.writeInt(walk);
        dest.writeInt(bike);
    }

    protected TravelTime(Parcel in)
    {
        drive = in.readInt();
        transit = in.readInt();
        walk = in.readInt();
        bike = in.readInt();
    }

    /**
     * Rebuilds instances for Parcel.readParcelable, which is how CommuteTime reads its travel
     * times.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<TravelTime>() {
        @Override
        public TravelTime createFromParcel(Parcel source)
        {
            return new TravelTime(source);
        }

        @Override
        public TravelTime[] newArray(int size)
        {
            return new TravelTime[size];
        }
    };
}
