/*
 * Builds one action row from its JSON object and keeps the raw strings for display. The label also
 * becomes the Action's title, and "user_agent" is copied onto the Action by writing its
 * package-visible fields directly. When "action" is missing or empty, no Action is made and
 * getAction returns null.
 */
package com.aldevex.listingdetails.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.aldevex.BaseApplication;
import com.aldevex.listingdetails.JsonValues;

/**
 * One row of an actions widget or the button of a button action widget:
 * {"label", "sublabel", "icon" (a drawable name), "icon_url", "action" (the URL), "user_agent"}.
 */
public class ActionItem implements Parcelable
{
    String label;
    String subLabel;
    String iconName;
    String iconUrl;
    Action action;

    public ActionItem(JsonObject json)
    {
        label = JsonValues.getString(json, "label");
        subLabel = JsonValues.getString(json, "sublabel");
        iconName = JsonValues.getString(json, "icon");
        iconUrl = JsonValues.getString(json, "icon_url");
        String url = JsonValues.getString(json, "action");
        if (!TextUtils.isEmpty(url))
        {
            action = new Action(url);
            action.title = label;
            action.userAgent = JsonValues.getString(json, "user_agent");
        }
    }

    public String getLabel()
    {
        return label;
    }

    public String getSubLabel()
    {
        return subLabel;
    }

    /**
     * The drawable that "icon" names, or 0 when there is none.
     */
    public int getIconRes()
    {
        // An empty name returns 0 before any lookup. getIdentifier also returns 0 when no drawable
        // has that name, so callers can treat 0 as no icon either way.
        if (TextUtils.isEmpty(iconName))
        {
            return 0;
        }
        // The name is resolved again on every call, against the app's own package.
        return BaseApplication.getAppResources().getIdentifier(iconName, "drawable", BaseApplication.getApp().getPackageName());
    }

    public String getIconUrl()
    {
        return iconUrl;
    }

    public Action getAction()
    {
        return action;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(label);
        dest.writeString(subLabel);
        dest.writeString(iconName);
        dest.writeString(iconUrl);
        // The Action may be null and is written with its class name. The reader passes Action's
        // class loader so the Action can be rebuilt.
        dest.writeParcelable(action, flags);
    }

    protected ActionItem(Parcel in)
    {
        // These reads must follow the exact order used in writeToParcel.
        label = in.readString();
        subLabel = in.readString();
        iconName = in.readString();
        iconUrl = in.readString();
        action = in.readParcelable(Action.class.getClassLoader());
    }

    public static final Creator<ActionItem> CREATOR = new Creator<ActionItem>()
    {
        @Override
        public ActionItem createFromParcel(Parcel source)
        {
            return new ActionItem(source);
        }

        @Override
        public ActionItem[] newArray(int size)
        {
            return new ActionItem[size];
        }
    };
}
