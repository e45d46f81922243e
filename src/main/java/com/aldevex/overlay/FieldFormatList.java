/*
 * Builds a one-line listing text from an ordered list of field entries. format walks the entries
 * in the order addField added them and gets each value through valueOf: the listing getters first,
 * then the listing's extras, then the brand configuration. A missing or zero value uses the
 * bad-value format, and any other value goes through applyFormat; the non-empty parts are then
 * joined. The entries are the whole state, and the parcel carries exactly them.
 */
package com.aldevex.overlay;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldevex.config.BrandConfig;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.PropertyField;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The text of one balloon or list view: listing fields, each written with its format and joined
 * on one line. A format holds "#" (a whole number), "#.#" (one decimal) or "%s" (the value as
 * text); no format shows the value alone. A field without a value shows its bad-value format, or
 * nothing when it has none.
 */
public class FieldFormatList implements Parcelable
{
    /**
     * Each array is {field, format, badValueFormat, separator}, and both format and the parcel
     * code index it by position.
     */
    private final List<String[]> fields = new ArrayList<String[]>();

    public FieldFormatList()
    {
    }

    /**
     * @param separator text put before this field when an earlier field shows; null for a space
     */
    public void addField(String field, String format, String badValueFormat, String separator)
    {
        fields.add(new String[] { field, format, badValueFormat, separator });
    }

    public boolean containsField(String field)
    {
        for (String[] entry : fields)
        {
            if (entry[0] != null && entry[0].equalsIgnoreCase(field))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The text for this listing; summary is accepted for the renderer's short balloons, which
     * use the same fields.
     */
    public String format(HomeAnnotation props, boolean summary)
    {
        StringBuilder text = new StringBuilder();
        for (String[] entry : fields)
        {
            Object value = valueOf(props, entry[0]);
            String part;
            // An empty string and any number equal to 0 also count as no value, so 0 bedrooms
            // shows entry[2], or nothing when that is null.
            if (value == null || "".equals(value) || (value instanceof Number && ((Number) value).doubleValue() == 0))
            {
                part = entry[2];
            }
            else
            {
                part = applyFormat(entry[1], value);
            }
            // An empty part adds neither text nor separator, and a separator comes only after
            // earlier text. Example: numeric bedrooms 3 with "# bd", then bathrooms 2 with "# ba"
            // and separator " | ", give "3 bd | 2 ba".
            if (!TextUtils.isEmpty(part))
            {
                if (text.length() > 0)
                {
                    text.append(entry[3] != null ? entry[3] : " ");
                }
                text.append(part);
            }
        }
        return text.toString();
    }

    private static String applyFormat(String format, Object value)
    {
        if (format == null)
        {
            // A Double gets grouping and at most one decimal, so 1234.56 gives "1,234.6", while an
            // Integer 1500 stays "1500".
            return value instanceof Double ? new DecimalFormat("#,##0.#").format(value) : String.valueOf(value);
        }
        // Checked before the "#" case, because that case replaces every "#" with the rounded whole
        // number and would turn "#.# ac" with 2.5 into "2.2 ac" instead of "2.5 ac".
        if (format.contains("#.#") && value instanceof Number)
        {
            return format.replace("#.#", new DecimalFormat("#,##0.#").format(value));
        }
        if (format.contains("#") && value instanceof Number)
        {
            return format.replace("#", new DecimalFormat("#,##0").format(value));
        }
        if (format.contains("%s"))
        {
            return String.format(format, value);
        }
        // Reached for a non-numeric value with no "%s": each "#" becomes the value's text, and a
        // format with no "#" is returned unchanged.
        return format.replace("#", String.valueOf(value));
    }

    /**
     * The value of a listing field by its brand name; names that are no listing field are read
     * from the listing's extras, then from the brand (e.g. "AgencyName").
     */
    private static Object valueOf(HomeAnnotation props, String field)
    {
        // fromString gives null only for a null name and EXTRA_FIELD for unknown ones, so unknown
        // names go on to the extras lookup below.
        PropertyField propertyField = PropertyField.fromString(field);
        if (propertyField == null)
        {
            return null;
        }
        switch (propertyField)
        {
            case PROPERTY_STATUS:
                return props.getDisplayStatus();
            case PRICE:
            case RENT:
                // A price of 0 or less counts as no value; otherwise the formatted price is used,
                // not the raw number.
                return props.getPrice() > 0 ? props.getFormattedPrice() : null;
            case MLS:
                return props.getMls();
            case ADDRESS:
                return props.isAddressHidden() ? null : props.getAddress();
            case CITY:
                return props.getCity();
            case STATE:
                return props.getState();
            case ZIPCODE:
                return props.getZipcode();
            case SQR_FOOTAGE:
                return props.getSqrFootage();
            case YEAR_BUILT:
                return props.getYearBuilt();
            case BEDROOMS:
                return props.getBedrooms();
            case BATHROOMS:
                return props.getBathrooms();
            case ACRES:
                return props.getAcres();
            case BROKER:
                return props.getBroker();
            case LISTING_AGENT_ID:
                return props.getListingAgentId();
            case FORECLOSURE_STATUS:
                return props.getForeclosureStatus();
            case SOLD_DATE:
                return props.getSoldDate();
            // Listed fields without a case here, such as ADDRESS_HIDDEN, are looked up in the
            // extras and the brand like unknown names.
            default:
                break;
        }
        // The first source holding the name wins: list extras, then double extras, then boolean
        // extras, then the brand.
        if (props.hasListExtra(field))
        {
            return TextUtils.join(", ", props.getListExtra(field));
        }
        if (props.hasDoubleExtra(field))
        {
            return props.getDoubleExtra(field);
        }
        if (props.hasBooleanExtra(field))
        {
            // A true flag shows the field's own name as its value, and false counts as no value.
            return props.getBooleanExtra(field) ? field : null;
        }
        BrandConfig brand = BrandConfig.getInstance();
        return brand.hasValue(field) ? brand.getString(field) : null;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The count goes first so createFromParcel knows how many arrays to read.
        dest.writeInt(fields.size());
        for (String[] entry : fields)
        {
            dest.writeStringArray(entry);
        }
    }

    public static final Creator<FieldFormatList> CREATOR = new Creator<FieldFormatList>()
    {
        @Override
        public FieldFormatList createFromParcel(Parcel source)
        {
            FieldFormatList list = new FieldFormatList();
            int count = source.readInt();
            for (int i = 0; i < count; i++)
            {
                list.fields.add(source.createStringArray());
            }
            return list;
        }

        @Override
        public FieldFormatList[] newArray(int size)
        {
            return new FieldFormatList[size];
        }
    };
}
