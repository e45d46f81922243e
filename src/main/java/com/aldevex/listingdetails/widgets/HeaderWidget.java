/*
 * Holds the price drop text and a list of value and label pairs read from a header JSON entry, and
 * carries them across a Parcel. It builds no view of its own and always reports content, so other
 * code reads it only through its getters.
 */
package com.aldevex.listingdetails.widgets;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

public class HeaderWidget extends ListingDetailsWidget
{
    /**
     * Each pair keeps the value in first and the label in second, in the order the JSON array
     * lists them.
     */
    List<Pair<String, String>> labels;
    String priceDrop;

    public HeaderWidget(JsonObject json, HomeAnnotation annotation)
    {
        super(json, annotation);
    }

    @Override
    public void initFromJson(JsonObject json, HomeAnnotation annotation)
    {
        labels = new ArrayList<>();

        priceDrop = getJsonString(json, "price_drop");

        if (json.has("labels"))
        {
            JsonArray labelAry = json.getAsJsonArray("labels");
            // Entries missing either "value" or "label" are skipped, so the list can be shorter
            // than the array. For three entries where the second lacks "label", two pairs result.
            for (int i = 0; i < labelAry.size(); ++i)
            {
                JsonObject label = labelAry.get(i).getAsJsonObject();
                if (label.has("value") && label.has("label"))
                {
                    labels.add(Pair.create(label.get("value").getAsString(), label.get("label").getAsString()));
                }
            }
        }
    }

    @Override
    public WidgetType getWidgetType()
    {
        return WidgetType.Header;
    }

    @Override
    public View createView(LayoutInflater inflater)
    {
        // This is a special widget that does not create a view
        return null;
    }

    @Override
    public boolean hasContent()
    {
        // Always return true for this type of widget
        return true;
    }

    public List<Pair<String, String>> getLabels()
    {
        return labels;
    }

    public String getPriceDrop() { return priceDrop; }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);

        dest.writeString(priceDrop);
        // The count goes ahead of the pairs so the Parcel constructor knows how many string pairs
        // to read. A null list is written as zero; it stays null when the base constructor gets
        // null JSON and skips initFromJson.
        dest.writeInt(labels != null ? labels.size() : 0);
        if (labels != null)
        {
            for (Pair<String, String> label : labels)
            {
                dest.writeString(label.first);
                dest.writeString(label.second);
            }
        }
    }

    protected HeaderWidget(Parcel in)
    {
        super(in);

        // Fields are read in exactly the order writeToParcel wrote them after the base fields, and
        // changing one side without the other misaligns every later value.
        priceDrop = in.readString();
        labels = new ArrayList<>();
        int labelCount = in.readInt();
        for (int i = 0; i < labelCount; ++i)
        {
            Pair<String, String> label = Pair.create(in.readString(), in.readString());
            labels.add(label);
        }
    }

    public static final Creator CREATOR = new Creator<HeaderWidget>()
    {
        @Override
        public HeaderWidget createFromParcel(Parcel source)
        {
            return new HeaderWidget(source);
        }

        @Override
        public HeaderWidget[] newArray(int size)
        {
            return new HeaderWidget[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }
}
