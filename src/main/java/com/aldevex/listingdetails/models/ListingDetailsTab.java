/*
 * Turns a tab's JSON into a widget that owns a list of child widgets. Each child is made by
 * WidgetFactory from one object of the tab's "widgets" array. A tab counts as content only when at
 * least one child was kept. It is parcelled as the base fields, then a count, then each child.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.aldevex.listingdetails.WidgetFactory;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.widgets.ListingDetailsWidget;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of the listing details page: a title and the widgets of its "widgets" array, built by
 * WidgetFactory. Widgets of an unknown type or without content are left out.
 */
public class ListingDetailsTab extends ListingDetailsWidget
{
    // No initializer: initFromJson fills it during the super constructor.
    List<ListingDetailsWidget> widgets;

    public ListingDetailsTab(JsonObject json, HomeAnnotation annotation)
    {
        super(json, annotation);
        // Guards against the list still being null after super returns, so getWidgets, hasContent
        // and writeToParcel never see null.
        if (widgets == null)
        {
            widgets = new ArrayList<>();
        }
    }

    @Override
    public void initFromJson(JsonObject json, HomeAnnotation annotation)
    {
        // Starts a fresh list on every call, so running it again replaces the children instead of
        // appending to them.
        widgets = new ArrayList<>();
        if (json.has("widgets") && json.get("widgets").isJsonArray())
        {
            JsonArray widgetsJson = json.getAsJsonArray("widgets");
            for (JsonElement element : widgetsJson)
            {
                // Entries that are not objects are skipped. A null from the factory, or a widget
                // with no content, is dropped, so the list holds only widgets that can be shown.
                if (element.isJsonObject())
                {
                    ListingDetailsWidget widget = WidgetFactory.getInstance().createWidget(element.getAsJsonObject(), annotation);
                    if (widget != null && widget.hasContent())
                    {
                        widgets.add(widget);
                    }
                }
            }
        }
    }

    public List<ListingDetailsWidget> getWidgets()
    {
        return widgets;
    }

    @Override
    public WidgetType getWidgetType()
    {
        return WidgetType.Tab;
    }

    @Override
    public View createView(LayoutInflater inflater)
    {
        // A tab is shown as a page of its widgets, not as a view of its own.
        return null;
    }

    @Override
    public boolean hasContent()
    {
        // Applies to the tab the same test this class applies to each of its children.
        return !widgets.isEmpty();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        // The count comes first so the reader knows how many parcelables follow. It comes after
        // the base fields and must be read after them.
        dest.writeInt(widgets.size());
        for (ListingDetailsWidget widget : widgets)
        {
            // Written with its class name, so each widget comes back as its own type.
            dest.writeParcelable(widget, flags);
        }
    }

    protected ListingDetailsTab(Parcel in)
    {
        super(in);
        widgets = new ArrayList<>();
        int count = in.readInt();
        for (int i = 0; i < count; i++)
        {
            // Uses the base class's loader to resolve each child's concrete class. A null entry is
            // skipped, so the rebuilt list can be shorter than count.
            ListingDetailsWidget widget = in.readParcelable(ListingDetailsWidget.class.getClassLoader());
            if (widget != null)
            {
                widgets.add(widget);
            }
        }
    }

    public static final Creator<ListingDetailsTab> CREATOR = new Creator<ListingDetailsTab>()
    {
        @Override
        public ListingDetailsTab createFromParcel(Parcel source)
        {
            return new ListingDetailsTab(source);
        }

        @Override
        public ListingDetailsTab[] newArray(int size)
        {
            return new ListingDetailsTab[size];
        }
    };
}
