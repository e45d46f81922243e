/*
 * Lists the four commute modes with their lowercase JSON names for Gson, and offers name lookup,
 * two mode-group checks and display labels.
 */
package com.aldevex.commute.constants;

import com.google.gson.annotations.SerializedName;

public enum CommuteType
{
    @SerializedName("drive")
    DRIVE, @SerializedName("transit")
    TRANSIT, @SerializedName("bike")
    BIKE, @SerializedName("walk")
    WALK;

    /**
     * Ignores case when matching the constant name, so "walk" and "WALK" both give WALK. An
     * unmatched or null name returns null rather than throwing.
     */
    public static CommuteType fromName(String name)
    {
        CommuteType[] types = CommuteType.values();
        for (CommuteType type : types) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }

    public static boolean isInrixType(CommuteType commuteType)
    {
        return (commuteType != null) &&
                (commuteType == DRIVE);
    }

    /**
     * True for all four modes and false only for null.
     */
    public static boolean isWalkScoreType(CommuteType commuteType)
    {
        return ((commuteType != null) && (commuteType == DRIVE)) ||
                (commuteType == TRANSIT) ||
                (commuteType == BIKE) ||
                (commuteType == WALK);
    }

    @Override
    public String toString()
    {
        switch (this) {
            case DRIVE:
                return "Drive";
            case TRANSIT:
                return "Transit";
            case BIKE:
                return "Bike";
            case WALK:
                return "Walk";
        }
        // No current constant reaches this line, but Java still needs a return after a switch on
        // an enum.
        return "Unknown";
    }
}
