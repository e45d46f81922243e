/*
 * Reads one history event from JSON into display strings, a timeline dot shape and a resolved
 * colour. The colour is fixed at construction: "icon_color" is parsed when present, otherwise the
 * app's primary colour is looked up. The parcel therefore carries a plain int and needs no context
 * to read back. The dot shape is parcelled as its enum ordinal.
 */
package com.aldevex.listingdetails.models;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.aldevex.BaseApplication;
import com.aldevex.ColorResources;
import com.aldevex.listingdetails.JsonValues;

/**
 * One event of a history widget: {"date", "price", "description", "icon" (start | end | both),
 * "icon_color" (#rrggbb, optional)}.
 */
public class HistoryRowData implements Parcelable
{
    /**
     * Where the timeline line meets the row's dot: Start draws the line above it, End below it,
     * Both through it, None not at all.
     */
    public enum DotType
    {
        /**
         * Parcels store the ordinal, so the order of these constants must not change.
         */
        None, Start, End, Both;

        /**
         * Matches constant names ignoring case, so "start" and "START" both give Start. Null,
         * unknown text and the literal "none" all give None.
         */
        static DotType fromString(String value)
        {
            if (value != null)
            {
                for (DotType type : values())
                {
                    if (type.name().equalsIgnoreCase(value))
                    {
                        return type;
                    }
                }
            }
            return None;
        }
    }

    String date;
    String price;
    String description;
    DotType iconType;
    int iconState;

    public HistoryRowData(JsonObject json)
    {
        date = JsonValues.getString(json, "date");
        price = JsonValues.getString(json, "price");
        description = JsonValues.getString(json, "description");
        iconType = DotType.fromString(JsonValues.getString(json, "icon"));
        String color = JsonValues.getString(json, "icon_color");
        // Color.parseColor accepts #rrggbb or #aarrggbb. Any other text throws
        // IllegalArgumentException, which aborts building the row.
        iconState = !TextUtils.isEmpty(color)
                ? Color.parseColor(color)
                : ContextCompat.getColor(BaseApplication.getApp(), ColorResources.primary_color);
    }

    public String getDate()
    {
        return date;
    }

    public String getPrice()
    {
        return price;
    }

    public String getDescription()
    {
        return description;
    }

    public DotType getIconType()
    {
        return iconType;
    }

    /**
     * The colour of the row's dot.
     */
    public int getIconState()
    {
        return iconState;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(date);
        dest.writeString(price);
        dest.writeString(description);
        dest.writeInt(iconType.ordinal());
        dest.writeInt(iconState);
    }

    protected HistoryRowData(Parcel in)
    {
        date = in.readString();
        price = in.readString();
        description = in.readString();
        // Indexes values() with the ordinal that writeToParcel wrote.
        iconType = DotType.values()[in.readInt()];
        iconState = in.readInt();
    }

    public static final Creator<HistoryRowData> CREATOR = new Creator<HistoryRowData>()
    {
        @Override
        public HistoryRowData createFromParcel(Parcel source)
        {
            return new HistoryRowData(source);
        }

        @Override
        public HistoryRowData[] newArray(int size)
        {
            return new HistoryRowData[size];
        }
    };
}
