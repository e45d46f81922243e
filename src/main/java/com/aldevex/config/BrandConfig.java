/*
 * Keeps the app's settings in one Bundle per process. loadBrand fills it from the brand resource
 * and snapshots it as baseValues. loadConfigSource restores that snapshot and overlays a search
 * context, so it expects loadBrand to have run first. read, readChildren and readValue walk the
 * XML recursively, each leaving the parser on the end tag of what it read, and put stores every
 * value as a typed Bundle entry; the getters read entries back, converting strings where they can.
 */
package com.aldevex.config;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldevex.BaseApplication;
import com.aldevex.http.HttpUtils;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.RangeValue;
import com.aldevex.search.SearchFieldType;
import com.aldevex.search.ThemeItem;
import com.aldevex.search.ThemeList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

/**
 * The brand of the build: the settings of res/xml/brand.xml, overlaid by a search context file
 * (a file of the same form downloaded into the app's files, or an xml resource of that name).
 *
 * The file holds one root element, whose attributes name the brand's package and product, and one
 * element per key: string, bool, int, res (a resource reference), color, dict (a Bundle of
 * named child elements), array (a list of dicts) and list (a list of strings), each with a name
 * attribute and, for the simple kinds, a value attribute. Search settings add three kinds: long
 * (a number of milliseconds), range (min and max attributes, either left out for an open end: a
 * RangeValue) and options (an OptionList of item elements with display, value, number, type,
 * label, group, match ("any"; else all) and selected (a default choice) attributes; multiple="true"
 * for a multiple choice list, exclusive="true" when a choice in one group clears the others).
 */
public class BrandConfig
{
    /**
     * Created lazily by getInstance; the lock covers only creation, not loading or reading.
     */
    private static BrandConfig instance;

    private final Bundle values = new Bundle();
    /**
     * A shallow copy: nested bundles, lists and option lists are the same objects here and in
     * values.
     */
    private Bundle baseValues = new Bundle();
    /**
     * Set only from the brand's root element; a load with resource id 0, or any search context,
     * never changes them.
     */
    private String basePackage;
    private String productName;
    /**
     * Application context of the last load. resolveResource needs it for named references and
     * gives 0 while it is null.
     */
    private Context context;
    /**
     * Built from values, so both kinds of load clear it.
     */
    private final Map<String, ThemeList> themeLists = new HashMap<>();

    public static synchronized BrandConfig getInstance()
    {
        if (instance == null)
        {
            instance = new BrandConfig();
        }
        return instance;
    }

    /** Reads the brand from an xml resource; a resource id of 0 leaves the brand empty. */
    public void loadBrand(Context context, int xmlResId)
    {
        this.context = context.getApplicationContext();
        // Cleared so that keys of an earlier brand or overlay do not survive a reload.
        values.clear();
        themeLists.clear();
        if (xmlResId != 0)
        {
            try
            {
                read(context.getResources().getXml(xmlResId), values, true);
            }
            catch (XmlPullParserException | IOException e)
            {
                // Keys read before the failure stay and become part of the base.
                Timber.e(e, "Unable to read the brand");
            }
        }
        // Later loadConfigSource calls start from this copy.
        baseValues = new Bundle(values);
    }

    /**
     * Lays the settings of a search context over the brand: the downloaded file of that name when
     * there is one, else the xml resource of that name. A null context restores the brand alone.
     */
    public void loadConfigSource(Context context, Resources resources, String searchContext)
    {
        this.context = context.getApplicationContext();
        values.clear();
        // Each overlay starts from the brand alone, so the keys of a previous search context are
        // dropped.
        values.putAll(baseValues);
        themeLists.clear();
        // Null and empty both mean the brand alone.
        if (TextUtils.isEmpty(searchContext))
        {
            return;
        }
        try
        {
            // A downloaded file wins over a packaged resource: "homes" looks for homes.xml in the
            // files directory first, then for an xml resource named homes.
            File file = new File(context.getFilesDir(), searchContext + ".xml");
            if (file.exists())
            {
                InputStream in = new FileInputStream(file);
                try
                {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, "UTF-8");
                    // false, so the overlay's root attributes never touch basePackage or
                    // productName.
                    read(parser, values, false);
                }
                finally
                {
                    // Closed even when parsing throws.
                    in.close();
                }
            }
            else
            {
                // getIdentifier gives 0 for an unknown name, and then nothing is overlaid.
                int id = resources.getIdentifier(searchContext, "xml", context.getPackageName());
                if (id != 0)
                {
                    read(resources.getXml(id), values, false);
                }
            }
        }
        catch (XmlPullParserException | IOException e)
        {
            // An overlay that fails midway keeps the keys read before the failure.
            Timber.e(e, "Unable to read the search context " + searchContext);
        }
    }

    private void read(XmlPullParser parser, Bundle target, boolean isBrand) throws XmlPullParserException, IOException
    {
        int event = parser.getEventType();
        // Skips the prolog to the root's start tag; a document without elements leaves target
        // unchanged.
        while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT)
        {
            event = parser.next();
        }
        if (event == XmlPullParser.END_DOCUMENT)
        {
            return;
        }
        if (isBrand)
        {
            basePackage = parser.getAttributeValue(null, "package");
            productName = parser.getAttributeValue(null, "product");
        }
        // Only the root's children become keys; the root itself has no name or value.
        readChildren(parser, target);
    }

    /** Reads the children of the current element into target, up to the element's end. */
    private void readChildren(XmlPullParser parser, Bundle target) throws XmlPullParserException, IOException
    {
        // An END_TAG reports the same depth as its START_TAG, so this depth marks the end of the
        // element whose children are read.
        int depth = parser.getDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT)
        {
            if (event == XmlPullParser.END_TAG && parser.getDepth() == depth)
            {
                return;
            }
            if (event == XmlPullParser.START_TAG)
            {
                // Read before readValue, which moves the parser past this element and its
                // attributes.
                String name = parser.getAttributeValue(null, "name");
                Object value = readValue(parser);
                // A nameless element is still read to its end, which keeps the parser in step, and
                // is then dropped.
                if (name != null)
                {
                    // A repeated name replaces the earlier entry whole, so an overlay dict
                    // replaces the brand's dict instead of merging into it.
                    put(target, name, value);
                }
            }
        }
    }

    private Object readValue(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        // Every branch must leave the parser on this element's END_TAG. That is why simpleValue is
        // called for range, and for each options item, even where its result is unused.
        String tag = parser.getName();
        // Taken now, while the parser is still on the start tag.
        String value = parser.getAttributeValue(null, "value");
        switch (tag)
        {
            case "dict":
            {
                Bundle bundle = new Bundle();
                readChildren(parser, bundle);
                return bundle;
            }
            // Each child is read with readValue, so a child of any kind is consumed, but only dict
            // children are kept.
            case "array":
            {
                ArrayList<Bundle> list = new ArrayList<>();
                int depth = parser.getDepth();
                int event;
                while ((event = parser.next()) != XmlPullParser.END_DOCUMENT
                        && !(event == XmlPullParser.END_TAG && parser.getDepth() == depth))
                {
                    if (event == XmlPullParser.START_TAG)
                    {
                        Object item = readValue(parser);
                        if (item instanceof Bundle)
                        {
                            list.add((Bundle) item);
                        }
                    }
                }
                return list;
            }
            // Each child gives a string, whatever its tag: its value attribute, else its text.
            case "list":
            {
                ArrayList<String> list = new ArrayList<>();
                int depth = parser.getDepth();
                int event;
                while ((event = parser.next()) != XmlPullParser.END_DOCUMENT
                        && !(event == XmlPullParser.END_TAG && parser.getDepth() == depth))
                {
                    if (event == XmlPullParser.START_TAG)
                    {
                        list.add(simpleValue(parser, parser.getAttributeValue(null, "value")));
                    }
                }
                return list;
            }
            case "options":
                return readOptions(parser);
            case "range":
            {
                String min = parser.getAttributeValue(null, "min");
                String max = parser.getAttributeValue(null, "max");
                simpleValue(parser, value);
                // An absent or empty end becomes Integer.MIN_VALUE or Integer.MAX_VALUE, so
                // min="100000" alone gives a range of 100000 to 2147483647.
                return new RangeValue(TextUtils.isEmpty(min) ? Integer.MIN_VALUE : Double.parseDouble(min),
                        TextUtils.isEmpty(max) ? Integer.MAX_VALUE : Double.parseDouble(max));
            }
            // Milliseconds as a long. put stores it with putLong, so getIntegerValue reads it as
            // 0.
            case "long":
                value = simpleValue(parser, value);
                return value == null ? 0L : Long.parseLong(value.trim());
            case "bool":
                // Only "true", in any case, gives true; anything else, or no value, gives false.
                return Boolean.parseBoolean(simpleValue(parser, value));
            case "int":
                value = simpleValue(parser, value);
                return value == null ? 0 : Integer.parseInt(value.trim());
            // Stored as an int by put; for example, "#FF336699" becomes -13408615.
            case "color":
                return parseColor(simpleValue(parser, value));
            case "res":
                return resolveResource(simpleValue(parser, value));
            // string and any unknown tag give the text or the value attribute, never null.
            default:
                return simpleValue(parser, value);
        }
    }

    /** An options element: its item children, each added to its group when it names one. */
    private static OptionList readOptions(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        OptionList list = new OptionList();
        // Both flags are false when their attribute is missing.
        list.setMultiple(Boolean.parseBoolean(parser.getAttributeValue(null, "multiple")));
        list.setSectionExclusive(Boolean.parseBoolean(parser.getAttributeValue(null, "exclusive")));
        int depth = parser.getDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT
                && !(event == XmlPullParser.END_TAG && parser.getDepth() == depth))
        {
            if (event == XmlPullParser.START_TAG)
            {
                // Every child element is taken as an item, whatever its tag.
                String itemValue = parser.getAttributeValue(null, "value");
                String display = parser.getAttributeValue(null, "display");
                String number = parser.getAttributeValue(null, "number");
                // display falls back to value, and a missing number gives -1.
                OptionItem item = new OptionItem(display != null ? display : itemValue, itemValue,
                        TextUtils.isEmpty(number) ? -1 : Integer.parseInt(number.trim()),
                        parser.getAttributeValue(null, "type"), parser.getAttributeValue(null, "label"));
                String group = parser.getAttributeValue(null, "group");
                item.setGroup(group);
                item.setSelected(Boolean.parseBoolean(parser.getAttributeValue(null, "selected")));
                if ("any".equalsIgnoreCase(parser.getAttributeValue(null, "match")))
                {
                    item.setMatchType(OptionItem.MatchType.ANY);
                }
                // Consumes the item to its end tag, so nothing inside it is taken as another item.
                simpleValue(parser, null);
                // An empty group attribute is passed as no group.
                list.addItem(item, TextUtils.isEmpty(group) ? null : group);
            }
        }
        return list;
    }

    /** The value attribute, else the element's text; reads to the element's end. */
    private static String simpleValue(XmlPullParser parser, String value) throws XmlPullParserException, IOException
    {
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        int event;
        // Text inside nested elements is collected too, since every TEXT event before the end tag
        // counts.
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT)
        {
            if (event == XmlPullParser.END_TAG && parser.getDepth() == depth)
            {
                break;
            }
            if (event == XmlPullParser.TEXT)
            {
                text.append(parser.getText());
            }
        }
        // A value attribute wins over text: value="x" with text "y" gives "x". Otherwise the text
        // is trimmed, so " Hi " gives "Hi". The result is never null.
        return value != null ? value : text.toString().trim();
    }

    private static void put(Bundle target, String name, Object value)
    {
        // Order matters: Bundle is tested before Parcelable because a Bundle is also Parcelable.
        // Integer covers int, color and res values.
        if (value instanceof Bundle)
        {
            target.putBundle(name, (Bundle) value);
        }
        else if (value instanceof Boolean)
        {
            target.putBoolean(name, (Boolean) value);
        }
        else if (value instanceof Integer)
        {
            target.putInt(name, (Integer) value);
        }
        else if (value instanceof Long)
        {
            target.putLong(name, (Long) value);
        }
        else if (value instanceof android.os.Parcelable)
        {
            target.putParcelable(name, (android.os.Parcelable) value);
        }
        else if (value instanceof ArrayList)
        {
            @SuppressWarnings("unchecked")
            ArrayList<Object> list = (ArrayList<Object>) value;
            // The first element decides the type. String lists go in as strings; array lists, and
            // any empty list, go in as parcelable bundle lists.
            if (!list.isEmpty() && list.get(0) instanceof String)
            {
                ArrayList<String> strings = new ArrayList<>();
                for (Object o : list)
                {
                    strings.add((String) o);
                }
                target.putStringArrayList(name, strings);
            }
            else
            {
                ArrayList<Bundle> bundles = new ArrayList<>();
                for (Object o : list)
                {
                    bundles.add((Bundle) o);
                }
                target.putParcelableArrayList(name, bundles);
            }
        }
        else
        {
            target.putString(name, (String) value);
        }
    }

    private static int parseColor(String value)
    {
        if (value == null)
        {
            return 0;
        }
        // Parsed as a long and then narrowed, so eight hex digits with the top bit set still fit
        // into an int.
        return (int) Long.parseLong(value.trim().replace("#", ""), 16);
    }

    /** A compiled reference ("@2131165184") or a named one ("@drawable/logo"); 0 if neither. */
    private int resolveResource(String value)
    {
        if (TextUtils.isEmpty(value) || !value.startsWith("@"))
        {
            return 0;
        }
        // "@+" is accepted as well as "@".
        String ref = value.substring(value.startsWith("@+") ? 2 : 1);
        // A numeric reference is taken as the id itself, without checking that it exists.
        if (ref.matches("\\d+"))
        {
            return Integer.parseInt(ref);
        }
        int slash = ref.indexOf('/');
        if (slash < 0 || context == null)
        {
            return 0;
        }
        // "@drawable/logo" becomes getIdentifier("logo", "drawable", package); an unknown name
        // gives 0.
        return context.getResources().getIdentifier(ref.substring(slash + 1), ref.substring(0, slash), context.getPackageName());
    }

    // -------[keys]------------------------------//

    public boolean hasKey(String key)
    {
        return values.containsKey(key);
    }

    /** True when the key is set to something other than an empty string. */
    public boolean hasValue(String key)
    {
        // A key holding "" counts as absent here but as present for hasKey.
        Object value = values.get(key);
        return value != null && !(value instanceof String && ((String) value).isEmpty());
    }

    public String getString(String key)
    {
        Object value = values.get(key);
        // An entry of any kind is turned into text; for example, an int 5 gives "5".
        return value == null ? null : String.valueOf(value);
    }

    public String getStringValue(String key)
    {
        return getString(key);
    }

    public String getConfigString(String key)
    {
        return getString(key);
    }

    public boolean getBoolean(String key)
    {
        return getBooleanOrDefault(key, false);
    }

    public boolean getBooleanValue(String key)
    {
        return getBoolean(key);
    }

    public boolean getBooleanOrDefault(String key, boolean defaultValue)
    {
        // Strings are parsed. Entries of other kinds, such as an int 1, give the default.
        Object value = values.get(key);
        if (value instanceof Boolean)
        {
            return (Boolean) value;
        }
        if (value instanceof String)
        {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    public int getIntegerValue(String key)
    {
        // A long entry is not an Integer and reads as 0, as do missing keys and non-numeric
        // strings.
        Object value = values.get(key);
        if (value instanceof Integer)
        {
            return (Integer) value;
        }
        if (value instanceof String)
        {
            try
            {
                return Integer.parseInt(((String) value).trim());
            }
            catch (NumberFormatException e)
            {
                return 0;
            }
        }
        return 0;
    }

    /** A resource id (res) or a plain number naming one. */
    public int getResourceId(String key)
    {
        return getIntegerValue(key);
    }

    /** A colour of the brand's theme (color entries, #AARRGGBB). */
    public int getThemeInt(String key)
    {
        return getIntegerValue(key);
    }

    public Bundle getBundle(String key)
    {
        // Returns the nested bundle stored in values, not a copy.
        return values.getBundle(key);
    }

    public ArrayList<Bundle> getParcelableList(String key)
    {
        return values.getParcelableArrayList(key);
    }

    public ArrayList<Bundle> getBundleList(String key)
    {
        return getParcelableList(key);
    }

    public List<String> getStringList(String key)
    {
        ArrayList<String> list = values.getStringArrayList(key);
        // Returns the stored list itself when present; the empty list given otherwise is
        // immutable.
        return list != null ? list : Collections.<String>emptyList();
    }

    /** A dict with minLatitude, minLongitude, maxLatitude and maxLongitude; null if absent. */
    public CoordinateRegionMinMax getRegionMinMax(String key)
    {
        Bundle region = getBundle(key);
        if (region == null)
        {
            return null;
        }
        return new CoordinateRegionMinMax(number(region, "minLatitude"), number(region, "minLongitude"),
                number(region, "maxLatitude"), number(region, "maxLongitude"));
    }

    private static double number(Bundle bundle, String key)
    {
        // Coordinates must be string entries of the dict; missing or empty ones read as 0.
        String value = bundle.getString(key);
        return TextUtils.isEmpty(value) ? 0 : Double.parseDouble(value);
    }

    /** The dict of mraSearchFieldList whose fieldName is the given one. */
    public Bundle getFieldBundle(String fieldName)
    {
        ArrayList<Bundle> fields = getParcelableList("mraSearchFieldList");
        if (fields != null && fieldName != null)
        {
            // The first field with that name wins; a null name or a missing list gives null.
            for (Bundle field : fields)
            {
                if (fieldName.equals(field.getString("fieldName")))
                {
                    return field;
                }
            }
        }
        return null;
    }

    /** The field type of the mraSearchFieldList field of that name; UNKNOWN when there is none. */
    public SearchFieldType getFieldType(String fieldName)
    {
        Bundle field = getFieldBundle(fieldName);
        return SearchFieldType.fromString(field != null ? field.getString("fieldType") : null);
    }

    /** An options entry of the brand; null if absent. The list is shared: callers see one another's changes. */
    public OptionList getOptionList(String key)
    {
        Object value = values.get(key);
        return value instanceof OptionList ? (OptionList) value : null;
    }

    /**
     * A theme (mraPropertyThemeList): an array of dicts with name, label, iconLabel and the colours
     * backgroundColor and textColor; null if absent.
     */
    public ThemeList getThemeList(String key)
    {
        // Built once per key and cached until the next load, so later calls return the same
        // ThemeList.
        ThemeList themeList = themeLists.get(key);
        if (themeList == null)
        {
            ArrayList<Bundle> items = getParcelableList(key);
            if (items == null)
            {
                return null;
            }
            themeList = new ThemeList();
            for (Bundle item : items)
            {
                // Colours come from getInt, so they must be color or int entries; missing ones
                // give 0.
                themeList.addItem(new ThemeItem(item.getString("name"), item.getString("label"), item.getString("iconLabel"),
                        item.getInt("backgroundColor"), item.getInt("textColor")));
            }
            themeLists.put(key, themeList);
        }
        return themeList;
    }

    /** The brand the listing overlays (balloons, list rows) are drawn with. */
    public static BrandConfig getOverlayConfig()
    {
        // Always the same singleton that getInstance returns.
        return getInstance();
    }

    // -------[brand]-----------------------------//

    public String getBrandName()
    {
        // Reads mraBrandName from the current values, so a search context can override it.
        return getString("mraBrandName");
    }

    public String getProductName()
    {
        return productName;
    }

    public String getBasePackage()
    {
        return basePackage;
    }

    public String getBrandClass()
    {
        return getBasePackage();
    }

    public boolean isHideListingEnabled()
    {
        // Both URLs must be non-empty.
        return hasValue("mraHideListingUrl") && hasValue("mraUnhideListingUrl");
    }

    public boolean isHideEnabled()
    {
        return isHideListingEnabled();
    }

    /** The brand hides agent branding from a user who registered for VOW access. */
    public boolean isVowHideBrandingActive()
    {
        // Needs both the brand flag and the stored vowRegistration preference.
        return getBoolean("mraVowHideBranding")
                && BaseApplication.getPreferences().getBoolean("vowRegistration", false);
    }

    // -------[headers]---------------------------//

    /** The app's headers (HttpUtils.buildHeaders) for the app's own servers; none for others. */
    public Map<String, String> getHeaders(String url)
    {
        // A null url, or a server that HttpUtils.isTrustedServer rejects, gets an empty, immutable
        // map.
        if (url != null && HttpUtils.isTrustedServer(url))
        {
            return HttpUtils.buildHeaders(BaseApplication.getPreferences());
        }
        return Collections.emptyMap();
    }

    public Map<String, String> getHeaders(HttpURLConnection connection)
    {
        return getHeaders(connection.getURL().toString());
    }

    public Map<String, String> getRequestHeaders(String url)
    {
        return getHeaders(url);
    }

    public void applyHeaders(HttpURLConnection connection)
    {
        for (Map.Entry<String, String> entry : getHeaders(connection).entrySet())
        {
            // Entries with a null value are skipped; the others replace any request property of
            // the same name.
            if (entry.getValue() != null)
            {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    // -------[views]-----------------------------//

    /** Colours the title and title divider of a framework dialog. */
    public void tintDialogTitle(Resources resources, Dialog dialog, int color)
    {
        if (dialog == null)
        {
            return;
        }
        // The ids are looked up by name in the android package. When getIdentifier gives 0 or the
        // view is missing, that part is skipped.
        int dividerId = resources.getIdentifier("titleDivider", "id", "android");
        View divider = dividerId != 0 ? dialog.findViewById(dividerId) : null;
        if (divider != null)
        {
            divider.setBackgroundColor(color);
        }
        int titleId = resources.getIdentifier("alertTitle", "id", "android");
        View title = titleId != 0 ? dialog.findViewById(titleId) : null;
        if (title instanceof TextView)
        {
            ((TextView) title).setTextColor(color);
        }
    }

    /** The normal drawable, and the selected one for the pressed and selected states, each tinted. */
    public StateListDrawable createStateDrawable(Context context, int normalRes, int selectedRes, int normalColor, int selectedColor)
    {
        StateListDrawable states = new StateListDrawable();
        Drawable selected = tinted(context, selectedRes, selectedColor);
        Drawable normal = tinted(context, normalRes, normalColor);
        // A StateListDrawable uses the first state that matches. The pressed and selected states
        // therefore come before the empty state set, which matches everything.
        if (selected != null)
        {
            states.addState(new int[] { android.R.attr.state_pressed }, selected);
            states.addState(new int[] { android.R.attr.state_selected }, selected);
        }
        // A missing drawable only drops its own states.
        if (normal != null)
        {
            states.addState(new int[] {}, normal);
        }
        return states;
    }

    private static Drawable tinted(Context context, int res, int color)
    {
        Drawable drawable = ContextCompat.getDrawable(context, res);
        if (drawable != null)
        {
            // mutate gives this drawable its own state, so the colour filter does not reach other
            // drawables made from the same resource.
            drawable = drawable.mutate();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        return drawable;
    }

    /** A date "yyyy-MM-dd", or a number of days from today (0 today, -7 a week ago). */
    public static Date parseDate(String value)
    {
        if (TextUtils.isEmpty(value))
        {
            return null;
        }
        try
        {
            // SimpleDateFormat is not thread-safe, so a fresh one per call keeps this static
            // method usable from any thread. A parsed date falls at local midnight.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value);
        }
        catch (ParseException e)
        {
            try
            {
                // An offset keeps the current time of day, unlike a parsed date.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_YEAR, Integer.parseInt(value.trim()));
                return calendar.getTime();
            }
            catch (NumberFormatException nfe)
            {
                return null;
            }
        }
    }
}
