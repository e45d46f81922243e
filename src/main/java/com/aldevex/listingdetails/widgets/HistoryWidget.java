/*
 * Reads a titled price history from JSON into a header, an optional price drop and a list of row
 * data, carries these across a Parcel, and renders them as a table. createView inflates the widget
 * layout and fills or hides the header and price drop. It then calls createRowView once per row to
 * build a TableRow with an icon column and three text columns, in the order price, description,
 * date. hasContent decides whether the widget is shown at all, based on the title, the header and
 * at least one row.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.DimenRes;
import com.aldevex.DrawableRes;
import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.HistoryRowData;
import com.aldevex.listingdetails.views.HistoryIconView;
import com.aldevex.search.HomeAnnotation;

import androidx.appcompat.content.res.AppCompatResources;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.util.ArrayList;
import java.util.List;

public class HistoryWidget extends ListingDetailsWidget
{
    /**
     * Both constructors create this list, except when the base constructor receives null JSON and
     * skips initFromJson, which leaves it null.
     */
    List<HistoryRowData> rows;
    String priceDrop;
    String header;

    public HistoryWidget(JsonObject json, HomeAnnotation annotation)
    {
        super(json, annotation);
    }

    @Override
    public void initFromJson(JsonObject json, HomeAnnotation annotation)
    {
        rows = new ArrayList<>();
        header = getJsonString(json, "header");
        priceDrop = getJsonString(json, "price_drop");

        if (json.has("history"))
        {
            // Each element of "history" becomes one HistoryRowData in array order, which is also
            // the order of the rows on screen.
            JsonArray jsonAry = json.get("history").getAsJsonArray();
            for (int i = 0; i < jsonAry.size(); ++i)
            {
                JsonObject jsonRow = jsonAry.get(i).getAsJsonObject();
                rows.add(new HistoryRowData(jsonRow));
            }
        }
    }

    @Override
    public WidgetType getWidgetType()
    {
        return WidgetType.History;
    }

    /**
     * An absent JSON title becomes an empty string in the base constructor, which passes the null
     * test. This check therefore mostly fails on a missing header or on a missing or empty
     * history.
     */
    @Override
    public boolean hasContent()
    {
        // Make sure we have at least a title
        // and we have a header and the list of rows
        return (title != null && header != null && rows != null && rows.size() > 0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);

        dest.writeString(header);
        dest.writeString(priceDrop);
        // The row count is written ahead of the rows so the Parcel constructor can loop exactly
        // that many readParcelable calls. A null list is written as a count of zero.
        dest.writeInt(rows != null ? rows.size() : 0);
        if (rows != null)
        {
            for (HistoryRowData data : rows)
            {
                dest.writeParcelable(data, flags);
            }
        }
    }

    protected HistoryWidget(Parcel in)
    {
        super(in);

        header = in.readString();
        priceDrop = in.readString();
        rows = new ArrayList<>();
        int rowCount = in.readInt();
        for (int i = 0; i < rowCount; ++i)
        {
            // HistoryRowData's own class loader is passed so readParcelable can find its creator.
            // The order header, price drop, count, rows must match writeToParcel.
            HistoryRowData data = in.readParcelable(HistoryRowData.class.getClassLoader());
            rows.add(data);
        }
    }

    public static final Creator CREATOR = new Creator<HistoryWidget>()
    {
        @Override
        public HistoryWidget createFromParcel(Parcel source)
        {
            return new HistoryWidget(source);
        }

        @Override
        public HistoryWidget[] newArray(int size)
        {
            return new HistoryWidget[size];
        }
    };

    @Override
    public View createView(LayoutInflater inflater)
    {
        // Create the layout for this view
        View layout = inflater.inflate(LayoutRes.view_detail_widget_history, null, false);

        // Apply the title (the title view is hidden if there is no title)
        applyTitle((TextView) layout.findViewById(ViewIds.widget_title));

        // Setup the header text (hide it if not supplied)
        TextView headerView = (TextView) layout.findViewById(ViewIds.widget_header);
        if (header != null)
        {
            headerView.setText(header);
        }
        else
        {
            headerView.setVisibility(View.GONE);
        }

        // Setup the price drop view
        TextView priceDropView = (TextView) layout.findViewById(ViewIds.price_drop);
        // Without a price drop, the view keeps whatever visibility the layout gives it. With one,
        // the drawable icv_arrow_down_white is placed to the left of the text and the view is made
        // visible.
        if (priceDrop != null)
        {
            priceDropView.setText(priceDrop);
            priceDropView.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(inflater.getContext(), DrawableRes.icv_arrow_down_white), null, null, null);
            priceDropView.setVisibility(View.VISIBLE);
        }

        // Create a row view for each entry in our row list
        ViewGroup dataContainer = (ViewGroup) layout.findViewById(ViewIds.row_data_container);
        for (HistoryRowData rowData : rows)
        {
            View rowView = createRowView(inflater.getContext(), rowData);
            dataContainer.addView(rowView);
        }

        // Return the layout
        return layout;
    }

    private View createRowView(Context context, HistoryRowData rowData)
    {
        // Create a table row
        TableRow row = new TableRow(context);

        // Get the dimension for the icon width and text padding
        int iconWidth = (int)context.getResources().getDimension(DimenRes.details_widget_history_icon_width);
        // getDimension returns a float that these casts truncate, so an icon width of 36.7 px
        // becomes 36. The text size instead uses getDimensionPixelSize, which rounds, and is later
        // applied in raw pixels so it is not scaled a second time.
        int rowPadding = (int)context.getResources().getDimension(DimenRes.normal_padding);
        int textSize = context.getResources().getDimensionPixelSize(DimenRes.details_widget_text_size);

        // Setup the icon layout params
        TableRow.LayoutParams iconParams = new TableRow.LayoutParams(iconWidth, TableRow.LayoutParams.MATCH_PARENT);

        // Create the icon view
        View historyIconView = new HistoryIconView(context, rowData.getIconType(), rowData.getIconState());
        // The icon gets a fixed width and fills the row height through MATCH_PARENT, so the icon
        // column has the same width on every row.
        historyIconView.setLayoutParams(iconParams);

        // Setup the text views layout params
        TableRow.LayoutParams textParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, -2);
        // -2 is the WRAP_CONTENT constant. The same params object is shared by all three text
        // views, so changing it alters every text column.
        textParams.gravity = Gravity.CENTER_VERTICAL;

        // Create the first text view
        TextView priceView = new TextView(context);
        priceView.setLayoutParams(textParams);
        priceView.setPadding(0, rowPadding, 0, rowPadding);
        priceView.setText(rowData.getPrice());
        priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        CalligraphyUtils.applyFontToTextView(priceView, Typeface.DEFAULT);

        // Create the second text view
        TextView descView = new TextView(context);
        descView.setLayoutParams(textParams);
        // Only the description gets horizontal padding, which spaces it from the price on its left
        // and the date on its right.
        descView.setPadding(rowPadding, rowPadding, rowPadding, rowPadding);
        descView.setText(rowData.getDescription());
        descView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        CalligraphyUtils.applyFontToTextView(descView, Typeface.DEFAULT);

        // Create the third text view
        TextView dateView = new TextView(context);
        dateView.setLayoutParams(textParams);
        dateView.setPadding(0, rowPadding, 0, rowPadding);
        dateView.setText(rowData.getDate());
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        CalligraphyUtils.applyFontToTextView(dateView, Typeface.DEFAULT);

        // Add the views to the row and return it
        row.addView(historyIconView);
        row.addView(priceView);
        row.addView(descView);
        row.addView(dateView);
        return row;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
