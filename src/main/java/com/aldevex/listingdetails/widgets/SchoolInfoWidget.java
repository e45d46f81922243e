/*
 * Lists nearby schools, each with its grades, distance and rating, followed by a disclaimer.
 * initFromJson fills the school list only when the JSON has both disclaimer and schools, and drops
 * entries without a name; hasContent reports whether any remain. The list travels through the
 * parcel as a count followed by each SchoolInfo. createView inflates the titled container and
 * appends one view per school from createSchoolView, each followed by a one-pixel divider, then
 * ends with the disclaimer text.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.ColorResources;
import com.aldevex.DimenRes;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.SchoolInfo;
import com.aldevex.listingdetails.views.SchoolRatingView;
import com.aldevex.search.HomeAnnotation;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.util.ArrayList;
import java.util.List;

public class SchoolInfoWidget extends ListingDetailsWidget {

    String disclaimer;
    /**
     * Null until initFromJson finds both keys. The Parcel constructor always sets a list, which
     * may be empty.
     */
    List<SchoolInfo> schools;

    public SchoolInfoWidget(JsonObject obj, HomeAnnotation annotation) {
        super(obj, annotation);
    }

    @Override
    public void initFromJson(JsonObject obj, HomeAnnotation annotation) {
        // If either key is absent, both fields stay null and hasContent returns false.
        if (obj.has("disclaimer") && obj.has("schools")) {
            schools = new ArrayList<>();
            disclaimer = obj.get("disclaimer").getAsString();

            JsonArray schoolsList = obj.get("schools").getAsJsonArray();
            for (int n = 0; n < schoolsList.size(); n++) {
                JsonObject schoolObj = schoolsList.get(n).getAsJsonObject();
                SchoolInfo school = new SchoolInfo(schoolObj);
                // Schools with a null name are skipped, so an input of 5 schools with 2 unnamed
                // keeps 3.
                if (school.getName() != null)
                    schools.add(school);
            }
        }
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.SchoolInfo;
    }

    @Override
    public boolean hasContent() {
        // An empty list, e.g. when every school was unnamed, counts as no content.
        return schools != null && schools.size() > 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(disclaimer);
        // The count comes first so the reader knows how many parcelables follow. A null list is
        // written as 0 and comes back as an empty list.
        dest.writeInt(schools != null ? schools.size() : 0);
        if (schools != null) {
            for (SchoolInfo item : schools)
                dest.writeParcelable(item, flags);
        }
    }

    protected SchoolInfoWidget(Parcel in) {
        super(in);
        disclaimer = in.readString();
        schools = new ArrayList<>();
        int size = in.readInt();
        for (int n = 0; n < size; n++) {
            // Items are read back in write order, using the SchoolInfo class loader.
            SchoolInfo school = in.readParcelable(SchoolInfo.class.getClassLoader());
            schools.add(school);
        }
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<SchoolInfoWidget>() {
        @Override
        public SchoolInfoWidget createFromParcel(Parcel source) {return new SchoolInfoWidget(source);}

        @Override
        public SchoolInfoWidget[] newArray(int size) {return new SchoolInfoWidget[size];}
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        ViewGroup widget = (ViewGroup) inflater.inflate(
                LayoutRes.view_detail_widget_school_info,
                null,
                false
        );

        applyTitle((TextView) widget.findViewById(ViewIds.widget_title));

        Context context = inflater.getContext();
        // getDimension returns a float and the cast drops the fraction, e.g. 8.75 px becomes 8.
        int x_small_padding = (int) context.getResources().getDimension(DimenRes.small_padding);

        // Iterates schools directly, so it expects a non-null list, i.e. hasContent true. Every
        // school, the last one included, is followed by a divider, so the disclaimer sits below a
        // divider.
        for (SchoolInfo school : schools) {
            widget.addView(createSchoolView(context, school));

            // A height of 1 pixel with full width gives a hairline divider.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            View space = new View(context);
            space.setLayoutParams(params);
            space.setBackgroundColor(ContextCompat.getColor(context, ColorResources.default_divider_color));
            widget.addView(space);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView disclaimerText = new TextView(inflater.getContext());
        disclaimerText.setLayoutParams(params);
        // Top padding is twice the small padding and bottom padding is once, e.g. 8 px gives 16
        // above and 8 below.
        disclaimerText.setPadding(0, x_small_padding * 2, 0, x_small_padding);
        disclaimerText.setText(disclaimer);
        disclaimerText.setTextColor(ContextCompat.getColor(context, ColorResources.default_text_light_color));
        // getDimensionPixelSize already converts to pixels, so the size is applied with
        // COMPLEX_UNIT_PX to avoid scaling it twice.
        disclaimerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(DimenRes.x_small_text_size));
        CalligraphyUtils.applyFontToTextView(disclaimerText, Typeface.DEFAULT);
        widget.addView(disclaimerText);

        return widget;
    }

    /**
     * Builds one vertical block per school: name, optional grades, distance, then either a rating
     * view or a no-rating text. All rows share one MATCH_PARENT by WRAP_CONTENT params object.
     */
    private View createSchoolView(Context context, SchoolInfo school) {
        int x_small_padding = (int) context.getResources().getDimension(DimenRes.x_small_padding);
        float small_text_size = context.getResources().getDimensionPixelSize(DimenRes.small_text_size);

        float details_widget_text_size = context.getResources().getDimensionPixelSize(DimenRes.details_widget_text_size);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(params);
        // Double x-small padding above and below separates each block from the dividers around it.
        layout.setPadding(0, x_small_padding * 2, 0, x_small_padding * 2);

        TextView name = new TextView(context);
        name.setLayoutParams(params);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setPadding(0, 0, 0, x_small_padding);
        name.setText(school.getName());
        name.setTextColor(ContextCompat.getColor(context, ColorResources.default_text_color));
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, details_widget_text_size);
        CalligraphyUtils.applyFontToTextView(name, Typeface.DEFAULT);
        layout.addView(name);

        // The grades row is left out when grades are null or empty, so blocks can differ in
        // height.
        if (!TextUtils.isEmpty(school.getGrades())) {
            TextView grades = new TextView(context);
            grades.setLayoutParams(params);
            grades.setPadding(0, 0, 0, x_small_padding);
            grades.setText(school.getGrades());
            grades.setTextColor(ContextCompat.getColor(context, ColorResources.default_text_light_color));
            grades.setTextSize(TypedValue.COMPLEX_UNIT_PX, small_text_size);
            CalligraphyUtils.applyFontToTextView(grades, Typeface.DEFAULT);
            layout.addView(grades);
        }

        TextView distance = new TextView(context);
        distance.setLayoutParams(params);
        distance.setPadding(0, 0, 0, x_small_padding);
        // Distance is always added, even when getDistance gives no text.
        distance.setText(school.getDistance());
        distance.setTextColor(ContextCompat.getColor(context, ColorResources.default_text_light_color));
        distance.setTextSize(TypedValue.COMPLEX_UNIT_PX, small_text_size);
        CalligraphyUtils.applyFontToTextView(distance, Typeface.DEFAULT);
        layout.addView(distance);

        // Any rating above 0 draws a SchoolRatingView. A rating of 0 or below shows the no-rating
        // text in its own colour.
        if (school.getRating() > 0) {
            SchoolRatingView rating = new SchoolRatingView(context, school.getRating());
            rating.setLayoutParams(params);
            layout.addView(rating);
        } else {
            TextView no_rating = new TextView(context);
            no_rating.setLayoutParams(params);
            no_rating.setPadding(0, 0, 0, x_small_padding);
            no_rating.setText(StringResources.details_school_no_rating_text);
            no_rating.setTextColor(ContextCompat.getColor(context, ColorResources.details_school_info_no_rating_color));
            no_rating.setTextSize(TypedValue.COMPLEX_UNIT_PX, small_text_size);
            CalligraphyUtils.applyFontToTextView(no_rating, Typeface.DEFAULT);
            layout.addView(no_rating);
        }

        return layout;
    }
}
