/*
 * Holds one saved commute setting, made of a named address with coordinates, a travel mode, a
 * minute limit, a grid size and toll and enabled flags. It also carries runtime data: per-mode
 * travel minutes and the polygons of the reachable area. equals and hashCode use only the settings
 * and ignore uuid, index, the dirty flag and the runtime data. The runtime fields are transient,
 * so Gson skips them, but the Parcelable path writes and reads every field in one fixed order.
 * getBounds folds the polygons into one bounding box, and reset clears only the travel minutes.
 */
package com.aldevex.commute.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.commute.constants.CommuteType;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.List;
import java.util.UUID;

public class CommuteTime implements Parcelable
{
    private UUID uuid;
    private String name;
    private String address;
    /**
     * Stays -1 until setIndex assigns a position.
     */
    private int index = -1;
    /**
     * A new commute starts with a 30-minute limit, grid size 9, enabled, tolls allowed and driving
     * mode.
     */
    private int minutes = 30;
    private int gridSize = 9;
    private boolean enabled = true;
    private boolean avoidTolls = false;
    private CommuteType mode = CommuteType.DRIVE;
    private double latitude;
    private double longitude;
    private transient boolean dirty = false;
    private transient TravelTime travelTime = new TravelTime();
    /**
     * Null until setPolygons is called; hasPolygons treats null and an empty list alike.
     */
    private transient List<CoordinateRegionPolygon> polygons;

    public CommuteTime() {}

    public List<CoordinateRegionPolygon> getPolygons()
    {
        return polygons;
    }

    public int getIndex()
    {
        return index;
    }

    public boolean isDirty()
    {
        return dirty;
    }

    public boolean hasPolygons()
    {
        return (polygons != null) &&
                (polygons.size() > 0);
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public boolean isAvoidTolls()
    {
        return avoidTolls;
    }

    public void setUuid(UUID uuid)
    {
        this.uuid = uuid;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setIndex(final int index)
    {
        this.index = index;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) { return true; }
        // Requires the exact class, so an instance of a subclass never equals a CommuteTime, which
        // keeps equals symmetric.
        if ((obj == null) || (CommuteTime.class != obj.getClass())) { return false; }

        CommuteTime that = (CommuteTime) obj;
        if (this.enabled != that.enabled) { return false; }
        if (this.gridSize != that.gridSize) { return false; }
        if (this.minutes != that.minutes) { return false; }
        // Double.compare is used instead of == so that NaN equals NaN and 0.0 differs from -0.0,
        // matching the bit-based hashing in hashCode.
        if (Double.compare(that.latitude, this.latitude) != 0) { return false; }
        if (Double.compare(that.longitude, this.longitude) != 0) { return false; }
        if (this.avoidTolls != that.avoidTolls) { return false; }
        if (!this.address.equals(that.address)) { return false; }
        if (this.mode != that.mode) { return false; }
        return this.name.equals(that.name);
    }

    public String getId()
    {
        return (uuid == null) ? null : uuid.toString();
    }

    @Override
    public int hashCode()
    {
        int result;
        long temp;
        // Hashes the same nine fields that equals compares, each folded in with the multiplier 31,
        // so equal objects get equal hashes.
        result = this.name.hashCode();
        result = 31 * result + this.address.hashCode();
        temp = Double.doubleToLongBits(this.latitude);
        // Folds the 64 bits of the double into an int by xoring the high and low halves, as
        // Double.hashCode does.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(this.longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + this.minutes;
        result = 31 * result + this.mode.hashCode();
        result = 31 * result + this.gridSize;
        result = 31 * result + (this.avoidTolls ? 1 : 0);
        result = 31 * result + (this.enabled ? 1 : 0);
        return result;
    }

    public void reset()
    {
        // Sets only the cached per-mode minutes to zero; settings, polygons and the dirty flag
        // stay as they are.
        travelTime.reset();
    }

    public String getAddress()
    {
        return address;
    }

    public int getGridSize()
    {
        return gridSize;
    }

    public CommuteType getMode()
    {
        return mode;
    }

    public int getMinutes()
    {
        return minutes;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public String getName()
    {
        return name;
    }

    public CoordinateRegionMinMax getBounds()
    {
        if (hasPolygons()) {
            // The start values lie outside every valid coordinate, so the first polygon always
            // replaces all four. For example, polygons spanning latitudes 10 to 20 and 15 to 30
            // give minLat 10 and maxLat 30.
            double minLat = 181;
            double maxLat = -181;
            double minLng = 181;
            double maxLng = -181;
            for (CoordinateRegionPolygon polygon : polygons) {
                if (minLat > polygon.getMinLatitude()) { minLat = polygon.getMinLatitude(); }
                if (maxLat < polygon.getMaxLatitude()) { maxLat = polygon.getMaxLatitude(); }
                if (minLng > polygon.getMinLongitude()) { minLng = polygon.getMinLongitude(); }
                if (maxLng < polygon.getMaxLongitude()) { maxLng = polygon.getMaxLongitude(); }
            }
            return new CoordinateRegionMinMax(minLat, minLng, maxLat, maxLng);
        }
        return null;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public void setAvoidTolls(boolean avoidTolls)
    {
        this.avoidTolls = avoidTolls;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public void setMinutes(int minutes)
    {
        this.minutes = minutes;
    }

    public void setGridSize(int gridSize)
    {
        this.gridSize = gridSize;
    }

    public void setMode(CommuteType mode)
    {
        this.mode = mode;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }

    public int getTravelMinutes(final CommuteType commuteType)
    {
        // Only null falls through to -1, which keeps it apart from the 0 that an unset or reset
        // time reads.
        if (commuteType == CommuteType.DRIVE) { return travelTime.getDrive(); }
        if (commuteType == CommuteType.TRANSIT) { return travelTime.getTransit(); }
        if (commuteType == CommuteType.WALK) { return travelTime.getWalk(); }
        if (commuteType == CommuteType.BIKE) { return travelTime.getBike(); }
        return -1;
    }

    public void setTravelMinutes(final CommuteType commuteType, final int minutes)
    {
        // A null mode leaves every time unchanged.
        if (commuteType == CommuteType.DRIVE) { travelTime.setDrive(minutes); }
        else if (commuteType == CommuteType.TRANSIT) { travelTime.setTransit(minutes); }
        else if (commuteType == CommuteType.WALK) { travelTime.setWalk(minutes); }
        else if (commuteType == CommuteType.BIKE) { travelTime.setBike(minutes); }
    }

    public void setPolygons(List<CoordinateRegionPolygon> polygons)
    {
        this.polygons = polygons;
    }

    protected CommuteTime(Parcel in)
    {
        // Reads fields in exactly the order writeToParcel writes them; changing one side without
        // the other shifts every later field.
        uuid = UUID.fromString(in.readString());
        name = in.readString();
        address = in.readString();
        index = in.readInt();
        minutes = in.readInt();
        gridSize = in.readInt();
        enabled = (in.readByte() != 0);
        avoidTolls = (in.readByte() != 0);
        dirty = (in.readByte() != 0);
        latitude = in.readDouble();
        longitude = in.readDouble();
        String modeName = in.readString();
        // When no name was stored, mode keeps the DRIVE already set by the field initializer.
        if (modeName != null) {
            mode = CommuteType.fromName(modeName);
        }
        travelTime = in.readParcelable(TravelTime.class.getClassLoader());
        polygons = in.createTypedArrayList(CoordinateRegionPolygon.CREATOR);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // uuid must be set before writing, because the reader parses this string back with
        // UUID.fromString.
        dest.writeString(uuid.toString());
        dest.writeString(name);
        dest.writeString(address);
        dest.writeInt(index);
        dest.writeInt(minutes);
        dest.writeInt(gridSize);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeByte((byte) (avoidTolls ? 1 : 0));
        dest.writeByte((byte) (dirty ? 1 : 0));
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        // Writes the constant name and falls back to DRIVE when mode is null, so the reader always
        // gets a name that fromName can match.
        dest.writeString((mode == null ? CommuteType.DRIVE : mode).name());
        dest.writeParcelable(travelTime, flags);
        // A null list is written as absent and read back as null by createTypedArrayList.
        dest.writeTypedList(polygons);
    }

    /**
     * Android uses this creator to rebuild instances from a Parcel through the protected
     * constructor.
     */
    public static final Parcelable.Creator<CommuteTime> CREATOR = new Parcelable.Creator<CommuteTime>() {
        @Override
        public CommuteTime createFromParcel(Parcel in)
        {
            return new CommuteTime(in);
        }

        @Override
        public CommuteTime[] newArray(int size)
        {
            return new CommuteTime[size];
        }
    };
}
