package com.aldevex;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The user's search: the filter fields by name, the typed search and location text (the search
 * state, cleared when the search context changes) and the result offset (transient, never
 * stored). Stored between runs as the JSON text of serialize().
 */
public class FilterCriteria implements Parcelable
{
    private final Map<String, String> fields = new LinkedHashMap<String, String>();
    private String searchText;
    private String locationText;
    private int offset;

    public FilterCriteria()
    {
    }

    public static FilterCriteria parse(String text) throws JSONException
    {
        JSONObject json = new JSONObject(text);
        FilterCriteria criteria = new FilterCriteria();
        JSONObject fields = json.optJSONObject("fields");
        if (fields != null)
        {
            Iterator<String> keys = fields.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                criteria.fields.put(key, fields.getString(key));
            }
        }
        criteria.searchText = json.has("searchText") ? json.getString("searchText") : null;
        criteria.locationText = json.has("locationText") ? json.getString("locationText") : null;
        return criteria;
    }

    public String serialize()
    {
        try
        {
            JSONObject json = new JSONObject();
            json.put("fields", new JSONObject(fields));
            if (searchText != null)
            {
                json.put("searchText", searchText);
            }
            if (locationText != null)
            {
                json.put("locationText", locationText);
            }
            return json.toString();
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public FilterCriteria duplicate()
    {
        FilterCriteria copy = new FilterCriteria();
        copy.fields.putAll(fields);
        copy.searchText = searchText;
        copy.locationText = locationText;
        copy.offset = offset;
        return copy;
    }

    /** Drops what belongs to one run only: the result offset. */
    public void clearTransientState()
    {
        offset = 0;
    }

    /** Drops the typed search and location, which belong to the previous search context. */
    public void clearSearchState()
    {
        searchText = null;
        locationText = null;
        offset = 0;
    }

    // -------[Parcelable]------------------------//

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(serialize());
        dest.writeInt(offset);
    }

    public static final Creator<FilterCriteria> CREATOR = new Creator<FilterCriteria>()
    {
        @Override
        public FilterCriteria createFromParcel(Parcel source)
        {
            try
            {
                FilterCriteria criteria = parse(source.readString());
                criteria.offset = source.readInt();
                return criteria;
            }
            catch (JSONException e)
            {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public FilterCriteria[] newArray(int size)
        {
            return new FilterCriteria[size];
        }
    };
}
