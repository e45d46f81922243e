/*
 * Parcelable event holding a widget type, an action and a listing, any of which may be null
 * depending on the constructor; the listing is added later through setAnnotation. writeToParcel
 * and the Parcel constructor must handle the same three values in the same order: the type as an
 * int ordinal, then the action, then the listing.
 */
package com.aldevex.listingdetails.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.search.HomeAnnotation;

/**
 * Posted when a widget asks for a screen of its own (the mortgage calculator, the commute times)
 * or an action is tapped; it travels to ListingDetailsActionActivity as the "widgetAction" extra,
 * with the listing it was raised for.
 */
public class WidgetActionEvent implements Parcelable
{
    WidgetType widgetType;
    Action action;
    HomeAnnotation annotation;

    public WidgetActionEvent(WidgetType widgetType)
    {
        this.widgetType = widgetType;
    }

    public WidgetActionEvent(WidgetType widgetType, Action action)
    {
        this.widgetType = widgetType;
        this.action = action;
    }

    /**
     * Action-only events leave the widget type null, and it is parcelled as -1.
     */
    public WidgetActionEvent(Action action)
    {
        this.action = action;
    }

    public WidgetType getWidgetType()
    {
        return widgetType;
    }

    public Action getAction()
    {
        return action;
    }

    /**
     * The URL the action opens (a web page or an attachment), or null without an action.
     */
    public String getWidgetId()
    {
        return action != null ? action.getUrl() : null;
    }

    public void setAnnotation(HomeAnnotation annotation)
    {
        this.annotation = annotation;
    }

    /**
     * Returns what setAnnotation stored; it is null until that is called.
     */
    public HomeAnnotation getListing()
    {
        return annotation;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // A null type is written as -1 because ordinal() needs an instance; MortgageCalc, for
        // example, is written as 15.
        dest.writeInt(widgetType != null ? widgetType.ordinal() : -1);
        dest.writeParcelable(action, flags);
        dest.writeParcelable(annotation, flags);
    }

    protected WidgetActionEvent(Parcel in)
    {
        // Reads in the order written; any negative value becomes a null type.
        int type = in.readInt();
        widgetType = type >= 0 ? WidgetType.values()[type] : null;
        // The class loaders of the concrete classes are passed so their creators can be found when
        // reading.
        action = in.readParcelable(Action.class.getClassLoader());
        annotation = in.readParcelable(HomeAnnotation.class.getClassLoader());
    }

    /**
     * Lets Android rebuild the event from a parcel, such as the "widgetAction" intent extra.
     */
    public static final Creator<WidgetActionEvent> CREATOR = new Creator<WidgetActionEvent>()
    {
        @Override
        public WidgetActionEvent createFromParcel(Parcel source)
        {
            return new WidgetActionEvent(source);
        }

        @Override
        public WidgetActionEvent[] newArray(int size)
        {
            return new WidgetActionEvent[size];
        }
    };
}
