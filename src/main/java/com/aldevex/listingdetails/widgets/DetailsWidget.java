/*
 * Renders listing details as a table of titled sections, each holding label/value rows, where a
 * value may carry a clickable action. initFromJson fills an insertion-ordered map from either a
 * sections array or a single root title/values pair. parseRows turns each values array into
 * DetailsRowData and drops empty results. The same map is written to a parcel and read back.
 * createView adds each section through addSection, collapses the table when there are more than 20
 * rows, and posts an ExpandButtonReveal to show the expand control.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.ColorResources;
import com.aldevex.DimenRes;
import com.aldevex.DrawableRes;
import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.DetailsRowData;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.views.ExpandableTableLayout;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DetailsWidget extends ListingDetailsWidget {

    /**
     * Keyed by section title in config order. A repeated title replaces the earlier rows but keeps
     * the first title's position, because the map is a LinkedHashMap.
     */
    Map<String, List<DetailsRowData>> sections;

    public DetailsWidget(JsonObject json, HomeAnnotation annotation) {
        super(json, annotation);
    }

    @Override
    public void initFromJson(JsonObject json, HomeAnnotation annotation) {
        // Rebuilt on each call, so calling again discards any earlier sections.
        sections = new LinkedHashMap<String, List<DetailsRowData>>();

        // Use the sections array when the config has one
        if (json.has("sections")) {
            JsonArray sectionsArray = json.getAsJsonArray("sections");
            for (int i = 0; i < sectionsArray.size(); i++) {
                // Entries without both title and values are skipped. A section whose values
                // produce no rows is left out of the map, because parseRows returns null.
                JsonObject sectionConfig = sectionsArray.get(i).getAsJsonObject();
                if (sectionConfig != null && sectionConfig.has("title") && sectionConfig.has("values")) {
                    String sectionTitle = sectionConfig.get("title").getAsString();
                    JsonArray array = sectionConfig.getAsJsonArray("values");
                    if (array != null) {
                        List<DetailsRowData> rows = parseRows(array);
                        if (rows != null) {
                            sections.put(sectionTitle, rows);
                        }
                    }
                }
            }
        }
        // Otherwise read title/values at the root as a single section
        else if (json.has("title") && json.has("values")) {
            String sectionTitle = json.get("title").getAsString();
            JsonArray array = json.getAsJsonArray("values");
            if (array != null) {
                List<DetailsRowData> rows = parseRows(array);
                if (rows != null) {
                    sections.put(sectionTitle, rows);
                }
            }
        }
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Details;
    }

    @Override
    public boolean hasContent() {
        // False when no section produced rows, including a config that has neither a sections
        // array nor a root title/values pair.
        if (sections != null && sections.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Parcel layout: section count, then for each section its title, its row count and each
        // row as a parcelable. The parcel constructor reads in exactly this order.
        dest.writeInt(sections != null ? sections.size() : 0);
        for (Map.Entry<String, List<DetailsRowData>> entry : sections.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeInt(entry.getValue() != null ? entry.getValue().size() : 0);
            for (DetailsRowData row : entry.getValue()) {
                dest.writeParcelable(row, flags);
            }
        }
    }

    protected DetailsWidget(Parcel in) {
        super(in);
        // Reads back into a LinkedHashMap in the written order, so sections keep the order they
        // had in the config.
        sections = new LinkedHashMap<>();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String sectionTitle = in.readString();
            int rowCount = in.readInt();
            List<DetailsRowData> rows = new ArrayList<>();
            for (int j = 0; j < rowCount; j++) {
                rows.add(in.<DetailsRowData>readParcelable(DetailsRowData.class.getClassLoader()));
            }
            sections.put(sectionTitle, rows);
        }
    }

    /**
     * Keeps only entries that have a value; label and action are optional and null when absent. It
     * returns null rather than an empty list so callers can skip the section. Example:
     * [{label:"Beds", value:"3"}, {label:"x"}] gives one row.
     */
    private List<DetailsRowData> parseRows(JsonArray array) {
        List<DetailsRowData> rows = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            JsonObject pair = array.get(i).getAsJsonObject();
            if (pair != null && pair.has("value")) {
                String label = pair.has("label") ? pair.get("label").getAsString() : null;
                String value = pair.get("value").getAsString();
                String action = pair.has("action") ? pair.get("action").getAsString() : null;

                DetailsRowData rowData = new DetailsRowData(label, value, action);
                rows.add(rowData);
            }
        }

        return rows.size() > 0 ? rows : null;
    }


    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(LayoutRes.view_detail_widget_details, null, false);

        TextView widTitleText = (TextView)view.findViewById(ViewIds.widget_title);
        applyTitle(widTitleText);

        final ExpandableTableLayout table = (ExpandableTableLayout)view.findViewById(ViewIds.table_container);

        // Add each section of rows to the container
        int numRows = 0;
        boolean firstSection = true;
        for (Map.Entry<String, List<DetailsRowData>> section : sections.entrySet()) {
            String sectionTitle = section.getKey();
            List<DetailsRowData> rows = section.getValue();
            numRows += addSection(inflater.getContext(), table, sectionTitle, rows, firstSection);
            firstSection = false;
        }
        // The count covers rows in all sections but not headers or dividers. 20 or fewer start
        // expanded, 21 or more start collapsed; for example, sections of 12 and 9 rows total 21
        // and collapse.
        table.setExpanded(numRows <= 20);

        final View actionsContainer = view.findViewById(ViewIds.expand_button_container);
        final View expand = view.findViewById(ViewIds.btn_expand);
        // Posted to the table's message queue rather than run at once, so the check of isExpanded
        // happens after this method returns.
        table.post(new ExpandButtonReveal(this, table, actionsContainer, expand));

        return view;
    }

    /**
     * Returns only the number of data rows added, which createView sums for the 20-row threshold.
     * A null title adds neither divider nor header, but its rows are still added.
     */
    private int addSection(Context context, ViewGroup parent, String title, List<DetailsRowData> rows, boolean firstSection) {
        int marginSmall = (int)context.getResources().getDimension(DimenRes.small_padding);
        int rowCount = 0;

        if (title != null) {
            // The 1px-high divider goes only between sections, never above the first.
            if (!firstSection) {
                TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 1);
                params.topMargin = marginSmall;
                params.bottomMargin = marginSmall;
                View view = new View(context);
                view.setLayoutParams(params);
                view.setBackgroundColor(ContextCompat.getColor(context, ColorResources.default_divider_color));
                parent.addView(view);
            }

            TextView header = new TextView(context);

            // The lock icon is shown only on the first section's header, and only when the base
            // class marks the widget as locked.
            if (locked && firstSection) {
                header.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableRes.ic_lock_outline_black_18dp, 0);
            }

            header.setPadding(0, marginSmall, 0, marginSmall);
            header.setTextColor(ContextCompat.getColor(context, ColorResources.default_text_light_color));
            header.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(DimenRes.small_text_size));
            header.setText(title);
            CalligraphyUtils.applyFontToTextView(header, Typeface.DEFAULT);
            parent.addView(header);
        }

        for (DetailsRowData row : rows) {
            // Rows with no label become full-width plain text. Labelled rows become a two-column
            // table row.
            if (row.first == null) {
                parent.addView(createTextRow(context, row.second, marginSmall));
            } else {
                parent.addView(createDetailRow(context, row, marginSmall));
            }
            rowCount++;
        }
        return rowCount;
    }

    private View createTextRow(Context context, String text, int margin) {
        int textSize = context.getResources().getDimensionPixelSize(DimenRes.details_widget_text_size);
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = margin;

        TextView tv = new TextView(context);
        tv.setLayoutParams(params);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        CalligraphyUtils.applyFontToTextView(tv, Typeface.DEFAULT);
        return tv;
    }

    /**
     * Label and value share the row 2:3 by weight, with zero base widths; in a 500px row the label
     * gets 200px and the value 300px.
     */
    private View createDetailRow(Context context, final DetailsRowData row, int margin) {
        int textSize = context.getResources().getDimensionPixelSize(DimenRes.details_widget_text_size);
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = margin;

        TableRow tr = new TableRow(context);
        tr.setLayoutParams(params);

        TableRow.LayoutParams labelParams = new TableRow.LayoutParams(
                0,
                TableRow.LayoutParams.WRAP_CONTENT, 2f);

        TextView label = new TextView(context);
        label.setText(row.first);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        CalligraphyUtils.applyFontToTextView(label, Typeface.DEFAULT);

        TableRow.LayoutParams valueParams = new TableRow.LayoutParams(
                0,
                TableRow.LayoutParams.WRAP_CONTENT, 3f);

        TextView value = new TextView(context);
        // Right padding is added only when there is an action, to give the button background room
        // around the text.
        value.setPadding(margin, 0, row.getAction() != null ? margin : 0, 0);
        value.setText(row.second);
        value.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        FrameLayout buttonLayout = null;

        // With an action, the value is wrapped in a FrameLayout and given a width that fits its
        // content, so the button background fits the text rather than the whole column. A
        // single-button row also gets a trailing copy-link icon.
        if (row.getAction() != null) {
            FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            buttonLayout = new FrameLayout(context);

            if (row.isSingleButton()) {
                value.setBackground(ContextCompat.getDrawable(context, DrawableRes.bg_single_button));
                value.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableRes.ic_details_copylink, 0);
                value.setCompoundDrawablePadding(margin);
            } else {
                value.setBackgroundResource(DrawableRes.bg_detail_widget_action);
            }
            value.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action is read from the row captured here at click time and runs with
                    // the clicked view's context.
                    row.getAction().execute(v.getContext());
                }
            });

            buttonLayout.addView(value, buttonParams);
        }
        // The bold font is applied to the value whether or not it has an action.
        CalligraphyUtils.applyFontToTextView(value, Typeface.DEFAULT_BOLD);

        tr.addView(label, labelParams);
        // When a wrapper exists, it takes the 3f column params in the value's place.
        tr.addView(buttonLayout == null ? value : buttonLayout, valueParams);
        return tr;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<DetailsWidget>() {
        @Override
        public DetailsWidget createFromParcel(Parcel in) {
            return new DetailsWidget(in);
        }

        @Override
        public DetailsWidget[] newArray(int size) {
            return new DetailsWidget[size];
        }
    };
}
