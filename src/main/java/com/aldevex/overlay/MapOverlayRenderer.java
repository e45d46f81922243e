/*
 * Builds and fills the balloon views shown for properties on a map: one layout for a single
 * property, one for a cluster and one for a summary, each inflated once in the constructor and
 * rebound on every createView call. Text views are bound through FieldFormatList objects keyed by
 * view id, loaded first from branded field rules and then from built-in defaults. A view id can
 * also carry qualified rules that pick another format list by property status and type. Theme
 * colors tint status text and backgrounds, and the summary balloon gets a ribbon bitmap drawn with
 * the theme label, cached by label and color.
 */
package com.aldevex.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldevex.ColorResources;
import com.aldevex.DrawableRes;
import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.config.BrandConfig;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.ThemeItem;
import com.aldevex.search.ThemeList;
import com.aldevex.util.BrokerLogoProvider;
import com.aldevex.widgets.WebImage;
import com.aldevex.widgets.WebImagePager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapOverlayRenderer
{
    /**
     * Pairs a format list with optional status and type filters; a null filter list places no
     * limit on that property.
     */
    protected static class OverlayRule
    {
        FieldFormatList formatList = null;
        List<String> statuses = null;
        List<Integer> types = null;

        public OverlayRule(FieldFormatList list)
        {
            this.formatList = list;
        }

        /**
         * Statuses are stored lowercased, and matchesStatus lowercases its argument too, so
         * matching ignores case.
         */
        public void addStatus(String status)
        {
            if (statuses == null)
                statuses = new ArrayList<String>(1);
            
            statuses.add(status.toLowerCase());
        }

        /**
         * A rule without status filters, or a property with a null status, counts as a match.
         */
        public boolean matchesStatus(String status)
        {
            return (statuses == null || status == null || statuses.contains(status.toLowerCase()));
        }

        /**
         * Callers pass 0 when the property has no type item, so a rule with type filters then
         * matches only if 0 is among its types.
         */
        public boolean matchesType(int propertyType)
        {
            return (types == null || types.contains(propertyType));
        }

        public void addType(int propertyType)
        {
            if (types == null)
                types = new ArrayList<Integer>(1);

            types.add(propertyType);
        }

        public FieldFormatList getFormats()
        {
            return formatList;
        }
    }

    protected Context appContext;
    protected Resources resources;

    protected View propertyBalloonView;
    protected View groupedBalloonView;
    protected View summaryBalloonView;
    
    /**
     * Default format list per view id; bindFieldsFull visits only these keys, so a view id with
     * qualified rules but no entry here is never bound by it.
     */
    protected SparseArray<FieldFormatList> fieldFormats;
    /**
     * Qualified rules per view id in load order, left null until loadFieldRules stores a first
     * rule.
     */
    protected Map<Integer, List<OverlayRule>> rulesByLayout;
    
    protected ThemeList themeList;
    /**
     * Maps a property status string to a ribbon drawable id; used only when themeList is null.
     */
    protected Bundle ribbonImages;
    
    /**
     * Ribbon bitmaps keyed by uppercased label plus "|" plus background color.
     */
    protected Map<String,Bitmap> ribbonBitmapCache;
    
    /**
     * Each value holds the view id resource name at index 0; the second element is not read in
     * this class.
     */
    protected Map<OverlayView, String[]> overlayResourceNames;
    
    /**
     * Zero for either icon id turns off that branch of the broker image choice in
     * bindOverlayViews.
     */
    protected int reciprocityIconRes = 0;
    protected int featuredIconRes = 0;
    protected boolean isAgent = false;
    protected boolean useImageBaseUrl = false;
    
    /** 
     * Can be set to disable theme colors.
     */
    protected boolean themeColorsEnabled = true;
    
    /**
     * Order matters here: views are inflated before any binding, and branded rules load before
     * loadDefaultFields so those entries are not replaced by the defaults.
     */
    public MapOverlayRenderer(Context context, String fieldListName)
    {
        this.appContext = context;
        this.resources = appContext.getResources();

        ribbonBitmapCache = new HashMap<String,Bitmap>();
        fieldFormats = new SparseArray<FieldFormatList>();
        
        SharedPreferences prefs = context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Only the stored role "agent" sets isAgent; a missing role reads as empty and leaves
            // it false.
            isAgent = "agent".equals(prefs.getString("role", ""));
        }
        
        BrandConfig brand = BrandConfig.getInstance();
        // When the brand has no theme list, theme colors and ribbon bitmaps are skipped and
        // ribbonImages is used for the summary status icon.
        themeList = brand.getThemeList("mraPropertyThemeList");
        ribbonImages = brand.getBundle("mraMapBalloonRibbonImages");

        // inflate default views
        inflatePropertyView(LayoutRes.balloon_map_property);
        inflateGroupedView(LayoutRes.balloon_map_property_grouped);
        inflateSummaryView(LayoutRes.balloon_map_property_summary);
        
        if (brand.hasValue("mraPropertyImageBaseUrl"))
        {
            useImageBaseUrl = true;
        }
        
        // Falls back to the default rule list key when the given name is null or the brand has no
        // value for it.
        String fieldList = "mraMapOverlayFieldList";
        if (fieldListName != null && brand.hasValue(fieldListName))
        {
            fieldList = fieldListName;
        }

        ArrayList<Bundle> fieldRules = brand.getBundleList(fieldList);
        if (fieldRules != null)
        {
            loadFieldRules(brand, fieldRules);
        }

        // Runs after loadFieldRules; registerFieldFormat only adds a view id not yet present, so a
        // branded unqualified rule for the same view wins.
        loadDefaultFields(brand);
        loadOverlaySettings(brand);
    }

    /**
     * Allows extensions to provide their own grouped property view.
     */
    public void inflateGroupedView(int viewRes)
    {
        LayoutInflater factory = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        groupedBalloonView = factory.inflate(viewRes, null);
    }

    /**
     * Allows extensions to provide their own property view.
     */
    public void inflatePropertyView(int viewRes)
    {
        LayoutInflater factory = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        propertyBalloonView = factory.inflate(viewRes, null);
    }
    
    /**
     * Allows extensions to provide their own summary view.
     */
    public void inflateSummaryView(int viewRes)
    {
        LayoutInflater factory = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        summaryBalloonView = factory.inflate(viewRes, null);
    }
    
    /**
     * Binds the text fields of the summary layout.
     */
    protected void bindTextFields(View view, HomeAnnotation props)
    {
        // Uses the default map entries directly, so qualified rules from findFieldFormatList do
        // not affect the summary balloon.
        TextView label = (TextView) view.findViewById(ViewIds.address_line);
        if (label != null)
        {
            String addressText = props.getAddress();
            // prominent MLS courtesy shows the MLS number instead of the address
            if (!props.isCluster() && props.isProminentCourtesyOf())
            {
                addressText = "MLS# " + props.getMls();
            }
            else
            {
                // For a cluster, the address comes from this format when one exists, otherwise
                // from getAddress.
                FieldFormatList formats = fieldFormats.get(ViewIds.address_line);
                if (formats != null)
                {
                    addressText = formats.format(props, false);
                }
            }
            
            label.setText(addressText);
            // INVISIBLE keeps the label's space in the layout, unlike the GONE used by the other
            // binders.
            label.setVisibility(TextUtils.isEmpty(addressText)? View.INVISIBLE : View.VISIBLE);
        }
        
        TextView detailsLabel = (TextView) view.findViewById(ViewIds.details);
        if (detailsLabel != null)
        {
            String detailText = props.getSummary();
            // Without a registered format the property's own summary text is shown.
            FieldFormatList badFormats = fieldFormats.get(ViewIds.details);
            if (badFormats != null)
                {detailText = badFormats.format(props, false);}
            detailsLabel.setText(detailText);
            detailsLabel.setVisibility(TextUtils.isEmpty(detailText)? View.INVISIBLE : View.VISIBLE);
        }

    }
    
    /**
     * Binds every view field that has a field format list, without a default font color.
     *  
     * @param view The view to bind to values for
     * @param props The property or set of properties to bind to.
     */
    public void bindFieldsDefault(View view, HomeAnnotation props)
    {
        // A color of 0 means bindFieldsFull applies no color unless a theme color is found for a
        // status field.
        this.bindFieldsWithColor(view, props, 0);
    }

    /**
     * Set whether or not theme colors are used with this map overlay renderer.
     * By default, theme colors are enabled.
     * 
     * @param enabled true to use theme colors, false otherwise
     */
    public void setThemeColorsEnabled(boolean enabled)
    {
        this.themeColorsEnabled = enabled;
    }

    protected void loadOverlaySettings(BrandConfig brand)
    {
        // The map is rebuilt on each call, so the broker reciprocity entry is the only overlay
        // view bound unless a subclass adds more after this runs.
        overlayResourceNames = new HashMap<OverlayView, String[]>();
        this.overlayResourceNames.put(OverlayView.BROKER_RECIPROCITY, new String[]{ "broker_reciprocity", null });

        this.reciprocityIconRes = brand.getResourceId("mraBrokerReciprocityIcon");
        this.featuredIconRes = brand.getResourceId("mraBrokerFeaturedIcon");
    }

    /**
     * For each overlay entry, resolves the view id by name at run time, binds the image, then
     * calls onBindOverlayView; afterwards the summary balloon gets its status ribbon.
     */
    public void bindOverlayViews(View view, HomeAnnotation props)
    {
        // bind different overlay types to views

        for (OverlayView overlayView : overlayResourceNames.keySet())
        {
            String[] mapping = overlayResourceNames.get(overlayView);

            // get resource id for view
            int viewId = resources.getIdentifier(mapping[0], "id", appContext.getPackageName());
            // The lookup finds nothing when the layout lacks this view or the name has no id, and
            // the image work is skipped.
            ImageView imageView = (ImageView) view.findViewById(viewId);

            if (imageView != null)
            {
                switch (overlayView)
                {
                    case BROKER_RECIPROCITY:
                    {
                        // The continue also skips onBindOverlayView, so subclasses get no call for
                        // this entry when the user is an agent.
                        if (isAgent)
                        {
                            // Agents always hide
                            imageView.setVisibility(View.INVISIBLE);
                            continue;
                        }
                        
                        // Image choice in order: featured icon for a featured property, downloaded
                        // broker logo for a WebImage with a usable URL, branded reciprocity icon,
                        // then the built-in drawable.
                        String reciprocityUrl = BrokerLogoProvider.getInstance().getLogoUrl(props.getMlsId());

                        // set the featured icon for cluster and single property
                        if (featuredIconRes != 0 && props.isFeatured())
                        {
                            imageView.setImageResource(featuredIconRes);
                        }
                        else if (imageView instanceof WebImage && reciprocityUrl != null && reciprocityUrl.length() > 0 && !reciprocityUrl.contains("broker-logos.example/br.png"))
                        {
                            ((WebImage) imageView).downloadImage(reciprocityUrl);
                        }
                        else if (reciprocityIconRes != 0)
                        {
                            imageView.setImageResource(reciprocityIconRes);
                        }
                        else
                        {
                            imageView.setImageResource(DrawableRes.br);
                        }

                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Called even when imageView is null, so overrides must handle a missing view.
            onBindOverlayView(overlayView, imageView, props);
        }
        
        // work with summary balloon
        if (view != null && view == summaryBalloonView)
        {
            // The identity check means this only runs for the summary instance created in the
            // constructor.
            ImageView status = (ImageView) view.findViewById(ViewIds.home_icon);
            if (status != null)
            {
                
                if (themeList != null)
                {
                    int backColor = props.getThemeColor(ThemeItem.ColorType.BACKGROUND);
                    int textColor = nonMatchingColor(props.getThemeColor(ThemeItem.ColorType.TEXT), backColor);
                    
                    // only draw a ribbon when a background color exists
                    if (backColor != 0)
                    {
                        // Example: a status whose theme background is red gets a small ribbon
                        // tinted red with its uppercased label, or white text if the theme text
                        // color is also red.
                        Bitmap ribbon = createRibbonBitmap(DrawableRes.ribbon_small_empty, props.getThemeLabel(), backColor, textColor);
                        status.setImageBitmap(ribbon);
                    }
                    else
                    {
                        status.setImageDrawable(null);
                    }
                }
                else if (ribbonImages != null)
                {
                    // Bundle.getInt returns 0 for an unknown status, and then the current image is
                    // left as it is.
                    int ribbonResId = ribbonImages.getInt(props.getPropertyStatus());
                    // change image
                    if (ribbonResId != 0)
                    {
                        status.setImageResource(ribbonResId);
                    }
                }
            }
        }

    }

    /**
     * Hook for subclasses; runs once per overlay entry after the built-in binding, with the found
     * ImageView or null.
     */
    protected void onBindOverlayView(OverlayView type, View view, HomeAnnotation props)
    {
    }

    /**
     * Swaps in the primary color when the given color is too light to read as text on the property
     * balloon.
     */
    private int adjustForLightBackground(int color)
    {
        /*
         * The status label uses a bitmap filter to handle background color. This 
         * does not work very well for lighter colors. Because of this, the primary
         * color is used instead when the background color is considered light.
         */

        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = (color >> 0) & 0xFF;

        // perceived brightness
        int brightness = ((red * 299) + (green * 587) + (blue * 114)) / 1000;
        // The threshold is three quarters of 255; weights sum to 1000, so yellow (255, 255, 0)
        // gives (76245 + 149685) / 1000 = 225 and returns the primary color.
        if (brightness > 191.25)
        {
            return ContextCompat.getColor(appContext, ColorResources.primary_color);
        }

        return color;
    }
    
    /**
     * Parses formatting instructions and sets up any views that
     * can be bound.
     */
    protected void loadDefaultFields(BrandConfig brand)
    {
        // Each call resolves the view's id by name and adds a one-field format list only if that
        // id has no list yet.
        registerField(OverlayView.STATUS.getResourceName(), PropertyField.PROPERTY_STATUS.getName());
        registerField(OverlayView.PRICE.getResourceName(), PropertyField.PRICE.getName());
        registerField(OverlayView.MLS_NUMBER.getResourceName(), PropertyField.MLS.getName());
        registerField(OverlayView.ADDRESS.getResourceName(), PropertyField.ADDRESS.getName());
        registerField(OverlayView.CITY.getResourceName(), PropertyField.CITY.getName());
        registerField(OverlayView.STATE.getResourceName(), PropertyField.STATE.getName());
        
        registerFieldFormat(OverlayView.FINISHED_SQUARE_FEET.getResourceName(), PropertyField.SQR_FOOTAGE.getName(), "SF: #", "SF: 0");
        registerFieldFormat(OverlayView.YEAR_BUILT.getResourceName(), PropertyField.YEAR_BUILT.getName(), "YB: #", "YB: 0");
        registerFieldFormat(OverlayView.BEDROOMS.getResourceName(), PropertyField.BEDROOMS.getName(), "BR: #", "BR: 0");
        registerFieldFormat(OverlayView.BATHROOMS.getResourceName(), PropertyField.BATHROOMS.getName(), "BA: #.#", "BA: 0");

        // The name-only flag is checked first, so it wins when both broker flags are set.
        if (brand.getBoolean("mraBrokerNameOnly"))
        {
            registerFieldFormat(OverlayView.REALTOR.getResourceName(), PropertyField.BROKER.getName(), "%s", null);
        }
        else if (brand.getBoolean("mraBrokerAgencyOnly"))
        {
            registerFieldFormat(OverlayView.REALTOR.getResourceName(), "AgencyName", "Shown by %s", null);
        }
        else
        {
            String reciprocityLocal = brand.getString("mraBrokerReciprocityLabel");

            String courtesyFormat;
            if (TextUtils.isEmpty(reciprocityLocal))
            {
                courtesyFormat = "Courtesy of %s";
            }
            else
            {
                // The branded label takes the place of "Courtesy of", e.g. a label "Listed by"
                // gives "Listed by %s".
                courtesyFormat = reciprocityLocal + " %s";
            }

            registerFieldFormat(OverlayView.REALTOR.getResourceName(), PropertyField.BROKER.getName(), courtesyFormat, null);
        }
    }

    protected void loadFieldRules(BrandConfig brand, List<Bundle> rules)
    {
        // load the list of property types so we can get the ID values
        OptionList propertyTypes = brand.getOptionList("mraPropertyTypeList");
        
        for (Bundle rule : rules)
        {
            // Each rule bundle needs a non-zero view id and a format list; bundles missing either
            // are skipped.
            int labelId = rule.getInt("layoutName", 0);
            FieldFormatList formatList = rule.getParcelable("fieldFormatList");
            
            if (labelId != 0 && formatList != null)
            {
                List<String> statusList = rule.getStringArrayList("propertyStatusList");
                List<String> typeList = rule.getStringArrayList("propertyTypeList");

                // A rule with neither list is unqualified and is stored as the view's default,
                // replacing any earlier one for that id, so the last such rule wins.
                if (statusList != null || typeList != null)
                {
                    // create rule
                    OverlayRule r = new OverlayRule(formatList);
                    
                    if (statusList != null)
                    {
                        for (String status : statusList)
                        {
                            r.addStatus(status);
                        }
                    }
                    
                    // get the pt values
                    if (typeList != null)
                    {
                        for (String type : typeList)
                        {
                            // Type names are turned into option ids; names not found in the type
                            // list are dropped without notice.
                            OptionItem item = propertyTypes.getItem(type);
                            if (item != null)
                            {
                                r.addType(item.getId());
                            }
                        }
                    }

                    // at least one exists - add it to the rule set
                    if (r.statuses != null || r.types != null)
                    {
                        // A rule whose listed types were all unknown and which had no statuses has
                        // both filters null and is discarded here.
                        if (rulesByLayout == null)
                        {
                            // lazy init for most cases
                            rulesByLayout = new HashMap<Integer, List<OverlayRule>>();
                        }
                        
                        List<OverlayRule> rulesMatchingLayout = rulesByLayout.get(labelId);
                        if (rulesMatchingLayout == null)
                        {
                            rulesMatchingLayout = new ArrayList<OverlayRule>(1);
                            rulesByLayout.put(labelId, rulesMatchingLayout);
                        }
                        
                        rulesMatchingLayout.add(r);
                    }
                }
                else
                {
                    // no qualifiers - just add it so it matches all
                    fieldFormats.put(labelId, formatList);
                }
            }
        }
    }

    protected void registerField(String resourceName, String bindField)
    {
        registerFieldFormat(resourceName, bindField, null, null);
    }
    
    protected void registerFieldFormat(String resourceName, String bindField, String format, String badValueFormat)
    {
        // Resolves the view id from its resource name in the app package at run time.
        int labelResId = resources.getIdentifier(resourceName, "id", appContext.getPackageName());
        if (fieldFormats.get(labelResId, null) == null)
        {
            FieldFormatList list = new FieldFormatList();
            list.addField(bindField, format, badValueFormat, null);
            fieldFormats.put(labelResId, list);
        }
    }
    
    /**
     * The same inflated view objects are returned each time, so a later call rebinds a view
     * returned earlier.
     */
    public View createView(HomeAnnotation props, boolean summary)
    {
        View view;

        if (summary)
        {
            view = summaryBalloonView;
        }
        else if (props.isCluster())
        {
            view = groupedBalloonView;
        }
        else
        {
            view = propertyBalloonView;
        }
        
        // Summary balloons use the summary binder, clusters the plain binder, and single
        // properties the rule-aware bindFieldsDefault.
        if (summary)
        {
            bindTextFields(view, props);
        }
        else if (props.isCluster())
        {
            bindDefaultTextFields(view, props);
        }
        else
        {
            bindFieldsDefault(view, props);
        }
        
        bindOverlayViews(view, props);
        
        // Summary balloons never load photos.
        if (!summary)
        {
            bindImages(view, props);
        }

        return view;
    }

    public void bindFields(View view, HomeAnnotation props, boolean summary)
    {
        this.bindFieldsFull(view, props, 0, summary);
    }

    public void bindFieldsWithColor(View view, HomeAnnotation props, int fontColor)
    {
        this.bindFieldsFull(view, props, fontColor, false);
    }
    
    /**
     * For each view id with a default list, binds the matching TextView with the format picked by
     * findFieldFormatList and works out colors from the theme when the list shows the status
     * field.
     */
    public void bindFieldsFull(View view, HomeAnnotation props, int fontColor, boolean summary)
    {
        for (int index = 0; index < fieldFormats.size(); index++)
        {
            // get view to edit
            int labelId = fieldFormats.keyAt(index);

            // Ids whose views are missing from this layout or are not TextViews are skipped.
            View labelView = view.findViewById(labelId);
            if (labelView == null || !(labelView instanceof TextView))
            {
                continue;
            }

            // get text
            FieldFormatList formats = findFieldFormatList(labelId, props);
            // Starts from the caller's color; stays that way for fields that do not show the
            // status.
            int textColor = fontColor;

            int backColor = 0;
            
            // theme colors apply only when a theme list exists and the text contains the status
            if (themeList != null && formats.containsField(PropertyField.PROPERTY_STATUS.getName()))
            {
                // The status label normally gets the theme background and a text color that
                // differs from it.
                backColor = props.getThemeColor(ThemeItem.ColorType.BACKGROUND);
                int foreColor = nonMatchingColor(props.getThemeColor(ThemeItem.ColorType.TEXT), backColor);

                // Example: on the single property balloon a green background becomes the green
                // text color itself and no background is painted; a very light one is replaced by
                // the primary color.
                if (view.equals(propertyBalloonView))
                {
                    // property balloon: text takes the background color, adjusted for light colors
                    foreColor = adjustForLightBackground(backColor);
                    backColor = 0;
                }
                
                textColor = foreColor;
            }
            
            // A color of 0 or disabled theme colors leave the view's own colors untouched.
            if (textColor == 0 || !themeColorsEnabled)
                {setFieldText(formats, (TextView) labelView, props, summary);}
            else
                {setFieldTextWithColors(formats, (TextView) labelView, props, textColor, backColor, summary);}
        }
        
    }
    
    /**
     * Returns the format list of the first qualified rule whose status and type both match, else
     * the view's default list, which may be null for an id with no default.
     */
    public FieldFormatList findFieldFormatList(int labelId, HomeAnnotation props)
    {
        FieldFormatList result;
        String propertyStatus = props.getPropertyStatus();
        OptionItem propertyType = props.getPropertyTypeItem();
        // A property without a type item is treated as type id 0.
        int propertyTypeId = propertyType != null ? propertyType.getId() : 0;
        List<OverlayRule> rules;
        FieldFormatList checkList = null;
        
        if (rulesByLayout != null && (rules = rulesByLayout.get(labelId)) != null)
        {
            for (OverlayRule rule : rules)
            {
                // Rules are checked in the order they were loaded, so earlier branded rules take
                // priority.
                if (rule.matchesStatus(propertyStatus) && rule.matchesType(propertyTypeId))
                {
                    checkList = rule.getFormats();
                    break;
                }
            }
        }

        if (checkList != null)
        {
            result = checkList;
        }
        else
        {
            // get the default one
            result = fieldFormats.get(labelId);
        }

        return result;
    }

    protected void setFieldText(FieldFormatList list, TextView view, HomeAnnotation props, boolean summary)
    {
        // The formatted value is parsed as HTML, so markup in formats is rendered as styled text.
        String value = list.format(props, summary);
        view.setText(Html.fromHtml(value));
        view.setVisibility(!TextUtils.isEmpty(value)? View.VISIBLE : View.GONE);
    }

    protected void setFieldTextWithColors(FieldFormatList list, TextView view, HomeAnnotation props, int fontColor, int backColor, boolean summary)
    {
        // Colors are applied only after the text sets visibility, so hidden empty fields keep
        // their colors.
        setFieldText(list, view, props, summary);

        // check set color
        if (view.getVisibility() == View.VISIBLE)
        {
            // color for non price fields
            if (!list.containsField(PropertyField.PRICE.getName()))
            {
                // Fields whose list includes the price keep the layout's text color.
                view.setTextColor(fontColor);
            }

            // set background color
            if (backColor != 0)
            {
                // An existing background drawable is tinted with SRC_ATOP so its shape stays while
                // its pixels take the color; otherwise a plain color fill is set.
                Drawable bg = view.getBackground();
                if (bg != null)
                {
                    bg.setColorFilter(new PorterDuffColorFilter(backColor, PorterDuff.Mode.SRC_ATOP));
                    view.setBackgroundDrawable(bg);
                }
                else
                {
                    view.setBackgroundColor(backColor);
                }
            }
        }
    }

    /**
     * This is the default binding for text fields. It may be overridden to provide
     * unique rendering.
     */
    protected void bindDefaultTextFields(View view, HomeAnnotation props)
    {
        // set the price text
        String priceText = props.getFormattedPrice();
        // Used for cluster balloons from createView; price views are hidden with GONE when there
        // is no price text.
        TextView label = (TextView) view.findViewById(ViewIds.price);
        if (label != null)
        {
            label.setText(priceText);
            label.setVisibility(TextUtils.isEmpty(priceText)? View.GONE : View.VISIBLE);
        }

        // set the address
        label = (TextView) view.findViewById(ViewIds.address_line);
        if (label != null)
        {
            // The registered address format, when present, replaces the raw address.
            String addressText = props.getAddress();
            FieldFormatList formats = fieldFormats.get(ViewIds.address_line);
            if (formats != null)
            {
                addressText = formats.format(props, false);
            }
            
            label.setText(addressText);
            label.setVisibility(TextUtils.isEmpty(addressText)? View.GONE : View.VISIBLE);
        }
        
        // this still needs support from rule lists
        label = (TextView) view.findViewById(ViewIds.details);
        if (label != null)
        {
            // clusters keep the price text here
            String details = priceText;
            String summaryText = props.getSummary();
            // Clusters show the price text in the details view; single properties use the
            // registered details format or else the summary.
            if (!props.isCluster())
            {
                // get select format
                FieldFormatList formats = fieldFormats.get(ViewIds.details);
                if (formats != null)
                {
                    details = formats.format(props, false);
                }
                else
                {
                    details = summaryText;
                }
            }

            label.setText(details);
            label.setVisibility(TextUtils.isEmpty(details)? View.GONE : View.VISIBLE);
        }
    }

    protected void bindImages(View view, HomeAnnotation props)
    {
        // A single WebImage downloads the main photo; a WebImagePager gets a list of photos; any
        // other view type is left as it is.
        View imageView = view.findViewById(ViewIds.property_thumb);
        if (imageView instanceof WebImage)
        {
            String propertyUrl = props.getImageUrl();
            if (propertyUrl != null && propertyUrl.length() > 0)
            {
                WebImage webView = (WebImage)imageView;
                webView.downloadImage(propertyUrl);
            }
            else
            {
                ((WebImage) imageView).setImageResource(DrawableRes.no_photo);
            }
        }
        else if (imageView instanceof WebImagePager)
        {
            WebImagePager pagerView = (WebImagePager)imageView;
            // Clearing first matters because the pager belongs to a reused balloon view and would
            // otherwise keep the last property's photos.
            pagerView.clearImages();
            int imageCount = props.getImageCount();
            
            if (imageCount == 0)
            {
                pagerView.setImageResource(DrawableRes.no_photo);
            }
            else
            {
                // Without an image base URL only the main image is shown and the image count
                // overlay is turned off.
                if (!useImageBaseUrl)
                {
                    pagerView.addImage(props.getImageUrl());
                    pagerView.setImageCountOverlayEnabled(false);
                }
                else
                {
                    for (int i=0; i<imageCount; i++)
                    {
                        // Builds each photo URL sized to the pager's current width and height;
                        // null URLs are skipped.
                        String propertyUrl = props.getPhotoUrl(imageView.getWidth(), imageView.getHeight(), i, false);
                        if (propertyUrl != null)
                        {
                            pagerView.addImage(propertyUrl);
                        }
                    }
    
                    pagerView.setImageCountOverlayEnabled(true);
                }
            }
        }
    }

    private Bitmap createRibbonBitmap(int ribbonResId, String label, int bgColor, int textColor)
    {
        // Null labels become empty and labels are uppercased so "Sold" and "SOLD" share one cache
        // entry.
        if (label == null)
        {
            label = "";
        }
    
        label = label.toUpperCase();
    
        String hashKey = label + "|" + bgColor;
        if (ribbonBitmapCache.get(hashKey) != null)
        {
            return ribbonBitmapCache.get(hashKey);
        }
    
        Resources res = appContext.getResources();
        float scale = res.getDisplayMetrics().density;
    
        // The decoded resource is copied as a mutable bitmap because a Canvas can only draw into a
        // mutable one.
        Bitmap bmp = BitmapFactory.decodeResource(res, ribbonResId);
        Bitmap.Config bmpConfig = bmp.getConfig();
        if (bmpConfig == null)
        {
            bmpConfig = Bitmap.Config.ARGB_8888;
        }
    
        bmp = bmp.copy(bmpConfig, true);
    
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
    
        // draw background theme
        paint.setAntiAlias(true);
        // Drawing the bitmap onto itself with a MULTIPLY filter tints the white ribbon art with
        // the background color.
        paint.setColorFilter(new PorterDuffColorFilter(bgColor, PorterDuff.Mode.MULTIPLY));
        canvas.drawBitmap(bmp, 0, 0, paint);
        canvas.save();
    
        // draw label text
        paint.setColorFilter(null);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
    
        paint.setColor(textColor);
    
        final float textMargin = 18f;
        final float vertOffset = 4f;
    
        // The text is drawn rotated, so its room runs along the bitmap height less a
        // density-scaled margin of 18 dp.
        float maxTextWidth = bmp.getHeight() - (textMargin * scale);
        Rect textBounds = fitTextSize(paint, maxTextWidth, label);
    
        // Centers the measured text box in the bitmap before the rotation about the center.
        int textX = (bmp.getWidth() - textBounds.width()) / 2;
        int textY = (bmp.getHeight() + textBounds.height()) / 2;
    
        // postion the vert text correctly
        canvas.save();
        float drawOffset = 0;
        if (ribbonResId != DrawableRes.ribbon_small_empty)
        {
            // Ribbons other than the small one shift the text up by 4 dp; the call in this class
            // always passes the small ribbon, so the offset stays 0 there.
            drawOffset = -(vertOffset * scale);
        }
        
        canvas.translate(0, drawOffset);
        // Rotating 270 degrees about the center makes the label run bottom to top along the
        // ribbon.
        canvas.rotate(270, canvas.getWidth() / 2, canvas.getHeight() / 2);
    
        canvas.drawText(label, textX, textY, paint);
        canvas.restore();
        
        // clean up
        canvas.restore();
    
        ribbonBitmapCache.put(hashKey, bmp);
    
        return bmp;
    }

    /**
     * Sets the paint to 24 px and shrinks the size in proportion when the text is wider than
     * maxWidth; it never grows it.
     */
    private static Rect fitTextSize(Paint paint, float maxWidth, String text)
    {
        final float defaultTextSize = 24f;
    
        paint.setTextSize(defaultTextSize);
        Rect textBounds = new Rect();
    
        if (!TextUtils.isEmpty(text))
        {
            paint.getTextBounds(text, 0, text.length(), textBounds);
    
            // Example: maxWidth 60 and a measured width of 120 give 24 × 60 / 120 = 12, so the
            // text is drawn at 12 px.
            float adjustedDefaultSize = (defaultTextSize * maxWidth) / textBounds.width();
            if (adjustedDefaultSize < defaultTextSize)
            {
                paint.setTextSize(adjustedDefaultSize);
            }
        }
        else
        {
            paint.setTextSize(defaultTextSize);
        }

        // Measures again at the final size so callers center the text with its real bounds.
        paint.getTextBounds(text, 0, text.length(), textBounds);
    
        return textBounds;
    }

    /**
     * Returns white when the two colors are equal, so text never matches its background; e.g.
     * theme text 0xFF000000 on the same background becomes white.
     */
    private int nonMatchingColor(int color, int checkColor)
    {
        return (checkColor == color)? Color.WHITE : color;
    }

}
