/*
 * Renders a listing-details card that shows a vertical list of tappable actions, each parsed from
 * one object in the JSON "values" array into an ActionItem. initFromJson fills actionItems.
 * writeToParcel and the Parcel constructor round-trip that list as a count followed by each item.
 * createView inflates the card layout and appends one row per item. createItemView wraps the row
 * from buildItemView with background, margin, padding and a click handler that runs the item's
 * Action, while buildLabel joins label and sublabel into one styled string.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.ColorResources;
import com.aldevex.DimenRes;
import com.aldevex.DrawableRes;
import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.listingdetails.models.ActionItem;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.WebImage;

import androidx.appcompat.content.res.AppCompatResources;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActionsWidget extends ListingDetailsWidget {

    /**
     * Null until initFromJson sees a "values" key; the Parcel constructor always replaces it with
     * a list, which is empty when the parcel count is zero.
     */
    List<ActionItem> actionItems;

    public ActionsWidget(JsonObject values, HomeAnnotation annotation) {
        super(values, annotation);
    }

    @Override
    public void initFromJson(JsonObject values, HomeAnnotation annotation) {

        // Without a "values" key the list stays null, and writeToParcel then writes a count of
        // zero.
        if (values.has("values")) {

            actionItems = new ArrayList<>();

            JsonArray jsonArray = values.get("values").getAsJsonArray();
            if (jsonArray != null) {

                for (int i = 0; i < jsonArray.size(); i++) {

                    // Each array element is expected to be a JSON object; Gson's getAsJsonObject
                    // throws for other element types.
                    JsonObject jsonItem = jsonArray.get(i).getAsJsonObject();
                    if (jsonItem != null) {
                        ActionItem item = new ActionItem(jsonItem);
                        actionItems.add(item);
                    }
                }
            }
        }
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Actions;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // The count is written before the items so the Parcel constructor knows how many
        // readParcelable calls to make; both sides keep this order, after the superclass fields.
        int listSize = actionItems != null ? actionItems.size() : 0;
        dest.writeInt(listSize);
        if (actionItems != null) {
            for (Parcelable item : actionItems) {
                dest.writeParcelable(item, flags);
            }
        }
    }

    protected ActionsWidget(Parcel in) {
        super(in);
        this.actionItems = new ArrayList<>();
        // Reads the count written by writeToParcel, then that many items; a count of 0 leaves an
        // empty, non-null list.
        int listSize = in.readInt();
        for (int i = 0; i < listSize; i++) {
            ActionItem item = in.readParcelable(ActionItem.class.getClassLoader());
            actionItems.add(item);
        }
    }

    @Override
    public View createView(LayoutInflater inflater) {

        // Inflated without a parent, so the caller attaches the returned view; the root is cast to
        // ViewGroup because item rows are appended to it after the layout's own children.
        ViewGroup v = (ViewGroup) inflater.inflate(LayoutRes.view_detail_widget_actions, null, false);

        applyTitle((TextView) v.findViewById(ViewIds.widget_title));

        // Only the parcel constructor guarantees a list; a widget built from JSON without a
        // "values" key has a null list, and this loop then adds no items.
        for (final ActionItem item : actionItems != null ? actionItems : new ArrayList<ActionItem>()) {

            // createItemView returns null for an item whose label is empty, so such items add no
            // row.
            View itemView = createItemView(v.getContext(), item);
            if (itemView != null)
                v.addView(itemView);
        }

        return v;
    }

    private View createItemView(final Context context, final ActionItem item) {

        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemParams.topMargin = context.getResources().getDimensionPixelSize(DimenRes.details_widget_action_item_top_margin);
        itemParams.gravity = Gravity.CENTER_VERTICAL;

        // Padding values come from dimension resources in pixels; the small one is also passed on
        // as the gap between icon and text in buildItemView.
        int smallPadding = context.getResources().getDimensionPixelOffset(DimenRes.small_padding);
        int normalPadding = context.getResources().getDimensionPixelOffset(DimenRes.normal_padding);
        int xLargePadding = context.getResources().getDimensionPixelOffset(DimenRes.x_large_padding);

        View v = buildItemView(context, item, smallPadding);
        if (v != null) {
            v.setBackground(ContextCompat.getDrawable(context, DrawableRes.bg_detail_widget_clickable));
            v.setClickable(true);
            v.setLayoutParams(itemParams);
            // Set after setBackground so these values replace any padding the background drawable
            // would apply; the right side adds the extra-large padding to the small one, leaving
            // more room at the trailing edge.
            v.setPadding(smallPadding, normalPadding, smallPadding + xLargePadding, normalPadding);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Action is looked up at click time; when the item has none, a long toast
                    // reports an error.
                    Action action = item.getAction();
                    if (action != null)
                        action.execute(v.getContext());
                    else
                        Toast.makeText(context, "There was an error processing the action.", Toast.LENGTH_LONG).show();
                }
            });
        }

        return v;
    }

    /**
     * Builds a view for {@link ActionItem}
     */
    private View buildItemView(Context context, ActionItem item, int iconPadding) {

        // A missing or empty label yields null, which makes createItemView and createView skip the
        // item entirely.
        if (TextUtils.isEmpty(item.getLabel()))
            return null;

        int leftIcon = item.getIconRes();
        View textView;

        TextView tv = new TextView(context);
        // A non-zero icon resource is drawn inline at the left of the text, spaced by iconPadding,
        // and that case returns the bare TextView below.
        if (leftIcon != 0) {
            Drawable icon = AppCompatResources.getDrawable(context, item.getIconRes());
            tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            tv.setCompoundDrawablePadding(iconPadding);
        }
        tv.setEllipsize(TextUtils.TruncateAt.END);
        // Long labels wrap to at most two lines and are cut with an ellipsis at the end.
        tv.setMaxLines(2);
        tv.setText(buildLabel(context, item));
        tv.setTextColor(ContextCompat.getColor(context, ColorResources.default_text));
        // The dimension is already in pixels, so the unit is set to pixels to keep it from being
        // scaled again.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(DimenRes.details_widget_text_size));
        CalligraphyUtils.applyFontToTextView(tv, Typeface.DEFAULT);
        textView = tv;

        if (leftIcon != 0) {
            return textView;
        }

        LinearLayout layout = new LinearLayout(context);

        int size = context.getResources().getDimensionPixelSize(DimenRes.details_actions_icon_size);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(size, size);
        iconParams.rightMargin = iconPadding;

        // Without an icon resource the row reserves a fixed square for a remote image; with no
        // icon URL the square is still added but nothing is downloaded into it.
        WebImage icon = new WebImage(context);
        if (item.getIconUrl() != null)
            icon.downloadImage(item.getIconUrl());

        layout.addView(icon, iconParams);
        layout.addView(textView);

        return layout;
    }

    /**
     * Builds the {@link SpannableString} for this item from the label and sublabels
     */
    SpannableString buildLabel(Context context, ActionItem item) {
        // With label "Tour" and sublabel "Today", the text is "Tour Today" and the light-color
        // span runs from 4 to 10, covering the joining space and the sublabel; an empty or null
        // sublabel returns the label alone.
        String mainText = item.getLabel();
        String subText = item.getSubLabel();

        SpannableString main = null;

        if (!TextUtils.isEmpty(subText)) {
            String text = String.format(Locale.getDefault(), "%s %s", mainText, subText);
            main = new SpannableString(text);

            ForegroundColorSpan subTextColor = new ForegroundColorSpan(
                    ContextCompat.getColor(context, ColorResources.default_text_light));
            main.setSpan(subTextColor, mainText.length(), text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            main = new SpannableString(mainText);
        }

        return main;
    }

    /**
     * Android's parcel machinery uses this creator to rebuild the widget through the protected
     * Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<ActionsWidget>() {
        @Override
        public ActionsWidget createFromParcel(Parcel source) {
            return new ActionsWidget(source);
        }

        @Override
        public ActionsWidget[] newArray(int size) {
            return new ActionsWidget[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean hasContent() {
        // Always true, so the card counts as having content even when no action rows will be
        // shown.
        return true;
    }
}
