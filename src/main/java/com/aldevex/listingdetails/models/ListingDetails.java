/*
 * Gathers a listing's header and its tabs into one Parcelable value. The tab list starts empty and
 * grows through addTab, in the order the caller adds tabs. getTabs hands out the live list, so
 * changes made through it change this object.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.listingdetails.widgets.HeaderWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * One listing's details page: the header widget and the tabs of widgets, in the order of the
 * listing details JSON.
 */
public class ListingDetails implements Parcelable
{
    HeaderWidget header;
    List<ListingDetailsTab> tabs = new ArrayList<>();

    public ListingDetails()
    {
    }

    public HeaderWidget getHeader()
    {
        return header;
    }

    public void setHeader(HeaderWidget header)
    {
        this.header = header;
    }

    public List<ListingDetailsTab> getTabs()
    {
        return tabs;
    }

    public void addTab(ListingDetailsTab tab)
    {
        tabs.add(tab);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The header may be null and is written with its class name. The tabs go as a typed list,
        // which the reader rebuilds with ListingDetailsTab.CREATOR in the same order.
        dest.writeParcelable(header, flags);
        dest.writeTypedList(tabs);
    }

    protected ListingDetails(Parcel in)
    {
        header = in.readParcelable(HeaderWidget.class.getClassLoader());
        // Appends into the empty list already created by the field initializer.
        in.readTypedList(tabs, ListingDetailsTab.CREATOR);
    }

    public static final Creator<ListingDetails> CREATOR = new Creator<ListingDetails>()
    {
        @Override
        public ListingDetails createFromParcel(Parcel source)
        {
            return new ListingDetails(source);
        }

        @Override
        public ListingDetails[] newArray(int size)
        {
            return new ListingDetails[size];
        }
    };
}
