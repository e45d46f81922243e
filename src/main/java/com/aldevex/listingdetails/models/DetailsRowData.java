/*
 * Holds one details row as a label/value pair plus the raw action URL, and builds an Action from
 * that URL when it is non-empty. Only the three strings are parcelled. When the row is read back,
 * the Action is rebuilt from actionUrl through the same constructor, so it gets the same type.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.util.Pair;

/**
 * One row of a details widget: the label (first, may be null for a plain text row), the value
 * (second) and an optional action URL that makes the value a button.
 */
public class DetailsRowData extends Pair<String, String> implements Parcelable
{
    final String actionUrl;
    final Action action;

    public DetailsRowData(String label, String value, String action)
    {
        super(label, value);
        this.actionUrl = action;
        this.action = !TextUtils.isEmpty(action) ? new Action(action) : null;
    }

    public Action getAction()
    {
        return action;
    }

    /**
     * True when the value is the link itself: the row is then one button with a link icon.
     */
    public boolean isSingleButton()
    {
        // Compares the raw URL with the value. A row with value "x" and action "x" becomes one
        // button, while the same action under the value "Visit" stays a value with a button.
        return action != null && actionUrl.equals(second);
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
        dest.writeString(actionUrl);
    }

    public static final Creator<DetailsRowData> CREATOR = new Creator<DetailsRowData>()
    {
        @Override
        public DetailsRowData createFromParcel(Parcel source)
        {
            return new DetailsRowData(source.readString(), source.readString(), source.readString());
        }

        @Override
        public DetailsRowData[] newArray(int size)
        {
            return new DetailsRowData[size];
        }
    };
}
