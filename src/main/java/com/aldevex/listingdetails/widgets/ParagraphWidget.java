/*
 * Shows a titled block of plain text taken from the "value" key of its JSON. initFromJson stores
 * the text, and hasContent reports content only when that value is non-null. createView places the
 * text under the title. The text is the only field this class adds to the parcel, written after
 * the superclass state.
 */
package com.aldevex.listingdetails.widgets;

import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.search.HomeAnnotation;

public class ParagraphWidget extends ListingDetailsWidget {
    String value;

    public ParagraphWidget(JsonObject json, HomeAnnotation homeAnnotation) {
        super(json, homeAnnotation);
    }

    @Override
    public void initFromJson(JsonObject json, HomeAnnotation homeAnnotation) {
        // A null result here makes hasContent return false.
        value = getJsonString(json, "value");
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Paragraph;
    }

    @Override
    public boolean hasContent() {
        // An empty string still counts as content; only null does not.
        return value != null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(value);
    }

    protected ParagraphWidget(Parcel in) {
        // The superclass state is read first, matching the order in writeToParcel.
        super(in);
        this.value = in.readString();
    }

    @Override
    public View createView(LayoutInflater inflater) {
        final View view = inflater.inflate(LayoutRes.view_detail_widget_paragraph, null, false);
        applyTitle((TextView) view.findViewById(ViewIds.widget_title));

        TextView textTv = (TextView) view.findViewById(ViewIds.text);
        textTv.setText(value);
        return view;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        public ParagraphWidget createFromParcel(Parcel parcel) {
            return new ParagraphWidget(parcel);
        }

        public ParagraphWidget[] newArray(int size) {
            return new ParagraphWidget[size];
        }
    };
}
