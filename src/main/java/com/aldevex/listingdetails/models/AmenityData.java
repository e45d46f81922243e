/*
 * Turns one entry of an amenities group into a place with a name, coordinates and a numeric type.
 * The type is the group's position in GROUPS. The JSON constructor throws on an unknown group or
 * on an entry missing either coordinate, so a bad entry fails outright instead of becoming a place
 * at 0,0.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.aldevex.listingdetails.JsonValues;

/**
 * One place near a listing, from the amenities JSON ({"<group>": [{"name", "latitude",
 * "longitude"}, ...]}); its type is the group's key: coffee 0, food 1, fun 2, schools 3,
 * shopping 4.
 */
public class AmenityData implements Parcelable
{
    /**
     * The index in this array is the type. Reordering or inserting entries changes the meaning of
     * every stored and parcelled type.
     */
    static final String[] GROUPS = {"coffee", "food", "fun", "schools", "shopping"};

    String name;
    double latitude;
    double longitude;
    int type;

    /**
     * @throws IllegalArgumentException when the place has no coordinates or the group is unknown
     */
    public AmenityData(JsonObject json, String groupName)
    {
        // The group is checked first, so an unknown group is reported even when the coordinates
        // are also missing.
        type = getGroupKey(groupName);
        if (type < 0)
        {
            throw new IllegalArgumentException("Unknown amenity group: " + groupName);
        }
        // Only the presence of the keys is tested here. Reading their values is left to
        // JsonValues.getDouble.
        if (!json.has("latitude") || !json.has("longitude"))
        {
            throw new IllegalArgumentException("Amenity without coordinates");
        }
        name = JsonValues.getString(json, "name");
        latitude = JsonValues.getDouble(json, "latitude");
        longitude = JsonValues.getDouble(json, "longitude");
    }

    /**
     * The key of a group name (coffee 0, food 1, fun 2, schools 3, shopping 4), or -1.
     */
    public static int getGroupKey(String groupName)
    {
        // Case is ignored, so "Coffee" gives 0. Null or an unmatched name never equals an entry
        // and falls through to -1.
        for (int i = 0; i < GROUPS.length; i++)
        {
            if (GROUPS[i].equalsIgnoreCase(groupName))
            {
                return i;
            }
        }
        return -1;
    }

    public int getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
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
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(type);
    }

    protected AmenityData(Parcel in)
    {
        name = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        type = in.readInt();
    }

    public static final Creator<AmenityData> CREATOR = new Creator<AmenityData>()
    {
        @Override
        public AmenityData createFromParcel(Parcel source)
        {
            return new AmenityData(source);
        }

        @Override
        public AmenityData[] newArray(int size)
        {
            return new AmenityData[size];
        }
    };
}
