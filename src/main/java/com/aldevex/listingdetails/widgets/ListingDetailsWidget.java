/*
 * Base for listing detail widgets that are built from JSON and passed between screens as
 * Parcelables. The JSON constructor reads the title, locked and body font values, then calls the
 * subclass's initFromJson before the subclass constructor body runs. Subclass Parcel code handles
 * its own fields after the title and locked flag written here.
 */
package com.aldevex.listingdetails.widgets;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.aldevex.listingdetails.JsonValues;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.search.HomeAnnotation;

public abstract class ListingDetailsWidget implements Parcelable
{
    protected String title;
    protected boolean locked;
    protected boolean largeBodyFont;

    public abstract WidgetType getWidgetType();
    public abstract View createView(LayoutInflater inflater);

    public abstract void initFromJson(JsonObject json, HomeAnnotation annotation);

    public abstract boolean hasContent();

    /**
     * With null JSON nothing is read and initFromJson is not called, so subclass fields keep their
     * defaults.
     */
    public ListingDetailsWidget(JsonObject json, HomeAnnotation annotation)
    {
        // Read the values common to all widgets
        if (json != null)
        {
            // A missing title becomes an empty string, which applyTitle treats like no title and
            // hides.
            title = json.has("title") ? json.get("title").getAsString() : "";
            locked = json.has("locked") ? json.get("locked").getAsBoolean() : false;
            largeBodyFont = json.has("font_size_body") ? json.get("font_size_body").getAsBoolean() : false;
            initFromJson(json, annotation);
        }
    }

    protected void applyTitle(TextView titleView)
    {
        if (!TextUtils.isEmpty(title))
        {
            titleView.setText(title);
        }
        else
        {
            // Hide the view if no text is present
            titleView.setVisibility(View.GONE);
        }

        // Hide any drawable if the widget is not locked
        if (!locked)
        {
            // Clearing the compound drawables removes any icon the layout set on the title, while
            // locked widgets keep it.
            titleView.setCompoundDrawables(null, null, null, null);
        }
    }

    public String getTitle()
    {
        return title;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(title);
        // Locked is stored as a single byte, and the Parcel constructor reads it back as true only
        // for exactly 0x01.
        dest.writeByte(locked ? (byte) 0x01 : (byte) 0x00);
    }

    protected ListingDetailsWidget(Parcel in)
    {
        title = in.readString();
        locked = in.readByte() == 0x01;
    }

    protected String getJsonString(JsonObject json, String key)
    {
        return JsonValues.getString(json, key);
    }
}
