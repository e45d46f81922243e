/*
 * Shows one row per saved commute address, with its name and street and drive, transit, walk and
 * bike times to the listing's coordinate. initFromJson keeps the coordinate and asks
 * CommuteTimeManager to refresh. createView inflates the layout, wires the edit button to post a
 * WidgetActionEvent, and calls populateRows. populateRows builds a row for each non-null entry in
 * the manager's list, or shows the empty-state container. Each row starts with loading
 * placeholders and, when a coordinate exists, starts a fetch task whose listener fills in and
 * recolors the mode views; detaching the row cancels that task. The coordinate goes through
 * parcels as a presence byte plus two doubles.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.aldevex.BaseApplication;
import com.aldevex.ColorResources;
import com.aldevex.DimenRes;
import com.aldevex.DrawableRes;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.commute.constants.CommuteType;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.commute.tasks.CommuteTimeTask;
import com.aldevex.commutetime.CommuteTaskListener;
import com.aldevex.commutetime.CommuteTimeFormatter;
import com.aldevex.commutetime.CommuteTimeManager;
import com.aldevex.events.PushEventBus;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.search.Coordinate;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.TaskUtils;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.util.List;
import java.util.Locale;

public class CommuteTimeWidget extends ListingDetailsWidget {

    /**
     * Target of every fetch started in createRow. It is null when the annotation had none; rows
     * are then built but no task is started, so their mode views keep the loading text.
     */
    Coordinate coordinate;

    @Override
    public boolean hasContent() {
        // Always true so the rows show their loading placeholders until the results arrive.
        return true;
    }

    public CommuteTimeWidget(JsonObject json, HomeAnnotation annotation) {
        super(json, annotation);
    }

    @Override
    public void initFromJson(JsonObject json, HomeAnnotation annotation) {
        // Only the coordinate is kept from the annotation.
        coordinate = annotation.getCoordinate();
        // Asks the shared manager to refresh all its commute entries each time the widget is built
        // from JSON, before any view reads the manager's list.
        CommuteTimeManager.getInstance().refreshAll();
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.CommuteTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A flag byte (1 present, 0 absent) tells the reader whether two doubles follow. Latitude
        // is written before longitude, and the parcel constructor must read them in this same
        // order.
        dest.writeByte(coordinate != null ? (byte)1 : (byte)0);
        if (coordinate != null) {
            dest.writeDouble(coordinate.getLatitude());
            dest.writeDouble(coordinate.getLongitude());
        }
    }

    protected CommuteTimeWidget(Parcel in) {
        super(in);
        // The base fields are read first, mirroring writeToParcel. Java evaluates arguments left
        // to right, so the first readDouble becomes latitude and the second longitude, matching
        // the write order.
        if (in.readByte() == 1) {
            coordinate = new Coordinate(in.readDouble(), in.readDouble());
        }
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // The view is inflated with no parent, so the XML root's layout params are not applied
        // here; the caller decides where it is attached.
        ViewGroup view = (ViewGroup)inflater.inflate(LayoutRes.view_detail_widget_commute_time, null, false);

        View editButton = view.findViewById(ViewIds.btn_edit);
        // The layout may have no edit button. A click only posts an event tagged CommuteTime on
        // the bus; whoever subscribes does the handling.
        if (editButton != null) {
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PushEventBus.post(new WidgetActionEvent(WidgetType.CommuteTime));
                }
            });
        }

        populateRows(view);

        return view;
    }

    /**
     * Public so rows can be rebuilt on a view that is already inflated. Each call empties the row
     * container first, so repeated calls don't stack duplicate rows. Example: a list of three
     * entries where one is null yields two rows.
     */
    public void populateRows(View view) {
        List<CommuteTime> addresses = CommuteTimeManager.getInstance().getCommuteTimes();

        // A null or empty list shows the no-addresses message and hides the emptied row container
        // instead.
        if (addresses != null && addresses.size() > 0) {
            view.findViewById(ViewIds.no_addresses_container).setVisibility(View.GONE);
            ViewGroup container = (ViewGroup) view.findViewById(ViewIds.row_container);
            container.removeAllViews();
            container.setVisibility(View.VISIBLE);
            for (int i = 0; i < addresses.size(); i++) {
                CommuteTime address = addresses.get(i);
                if (address != null) {
                    container.addView(createRow(view.getContext(), address));
                }
            }
        } else {
            view.findViewById(ViewIds.no_addresses_container).setVisibility(View.VISIBLE);
            ViewGroup container = (ViewGroup) view.findViewById(ViewIds.row_container);
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a horizontal row: a weighted text column with the name and address, then four
     * fixed-width mode views in the order drive, transit, walk, bike. Each call may start its own
     * fetch task, tied to this row's attach state.
     */
    private View createRow(final Context context, final CommuteTime address) {
        int paddingSm = context.getResources().getDimensionPixelOffset(DimenRes.small_padding);
        int textSizeNorm = context.getResources().getDimensionPixelOffset(DimenRes.normal_text_size);
        int textSizeSm = context.getResources().getDimensionPixelOffset(DimenRes.small_text_size);
        int textSizeXSm = context.getResources().getDimensionPixelOffset(DimenRes.x_small_text_size);

        LinearLayout.LayoutParams params;

        LinearLayout row = new LinearLayout(context);
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(params);
        row.setBackgroundResource(DrawableRes.default_background_stroke_bottom);
        row.setPadding(0, paddingSm, 0, paddingSm);
        row.setOrientation(LinearLayout.HORIZONTAL);

        // A width of 0 with weight 1 lets the text column take whatever width the four fixed-width
        // mode views leave over.
        params = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f);
        params.rightMargin = paddingSm;
        params.gravity = Gravity.CENTER_VERTICAL;
        LinearLayout textContainer = new LinearLayout(context);
        textContainer.setLayoutParams(params);
        textContainer.setGravity(Gravity.CENTER_VERTICAL);
        textContainer.setOrientation(LinearLayout.VERTICAL);

        // This one params object is shared by the name and address views; both wrap their content
        // and are cut to one line with an ellipsis.
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView nameView = new TextView(context);
        nameView.setLayoutParams(params);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setMaxLines(1);
        nameView.setText(address.getName());
        nameView.setTextColor(ContextCompat.getColor(context, ColorResources.default_text_color));
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNorm);
        CalligraphyUtils.applyFontToTextView(nameView, Typeface.DEFAULT);

        TextView addressView = new TextView(context);
        addressView.setLayoutParams(params);
        addressView.setEllipsize(TextUtils.TruncateAt.END);
        addressView.setMaxLines(1);
        addressView.setText(address.getAddress());
        addressView.setTextColor(ContextCompat.getColor(context, ColorResources.default_text_light_color));
        addressView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeSm);
        CalligraphyUtils.applyFontToTextView(addressView, Typeface.DEFAULT);

        textContainer.addView(nameView);
        textContainer.addView(addressView);

        // A single params object is shared by all four mode views. Each side gets half the small
        // padding, so a small_padding of 16px gives 8px margins all round.
        int iconWidth = context.getResources().getDimensionPixelOffset(DimenRes.details_commute_icon_view_width);
        params = new LinearLayout.LayoutParams(
                iconWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = paddingSm / 2;
        params.topMargin = paddingSm / 2;
        params.rightMargin = paddingSm / 2;
        params.bottomMargin = paddingSm / 2;
        params.gravity = Gravity.CENTER;

        // Mode views use the fixed disabled color until a result arrives. outlineColor comes from
        // the formatter using this entry's index, so each address row can get its own color once
        // loaded.
        final int disabledColor = Color.parseColor("#999999");
        final int outlineColor = CommuteTimeFormatter.getOutlineColor(context, address.getIndex());

        // Each mode view shows its icon above the text and starts with the loading string. Only
        // the listener below changes its text and color.
        final TextView driveView = new TextView(context);
        driveView.setCompoundDrawablesWithIntrinsicBounds(
                null,
                AppCompatResources.getDrawable(context, DrawableRes.icv_details_commute_car),
                null,
                null);
        driveView.setCompoundDrawablePadding(paddingSm / 2);
        driveView.setGravity(Gravity.CENTER);
        driveView.setText(StringResources.details_commute_time_loading);
        driveView.setTextColor(disabledColor);
        driveView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeXSm);
        CalligraphyUtils.applyFontToTextView(driveView, Typeface.DEFAULT);

        final TextView transitView = new TextView(context);
        transitView.setCompoundDrawablesWithIntrinsicBounds(
                null,
                AppCompatResources.getDrawable(context, DrawableRes.icv_details_commute_bus),
                null,
                null);
        transitView.setCompoundDrawablePadding(paddingSm / 2);
        transitView.setGravity(Gravity.CENTER);
        transitView.setText(StringResources.details_commute_time_loading);
        transitView.setTextColor(disabledColor);
        transitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeXSm);
        CalligraphyUtils.applyFontToTextView(transitView, Typeface.DEFAULT);

        final TextView walkView = new TextView(context);
        walkView.setCompoundDrawablesWithIntrinsicBounds(
                null,
                AppCompatResources.getDrawable(context, DrawableRes.icv_details_commute_walk),
                null,
                null);
        walkView.setCompoundDrawablePadding(paddingSm / 2);
        walkView.setGravity(Gravity.CENTER);
        walkView.setText(StringResources.details_commute_time_loading);
        walkView.setTextColor(disabledColor);
        walkView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeXSm);
        CalligraphyUtils.applyFontToTextView(walkView, Typeface.DEFAULT);

        final TextView bikeView = new TextView(context);
        bikeView.setCompoundDrawablesWithIntrinsicBounds(
                null,
                AppCompatResources.getDrawable(context, DrawableRes.icv_details_commute_bike),
                null,
                null);
        bikeView.setCompoundDrawablePadding(paddingSm / 2);
        bikeView.setGravity(Gravity.CENTER);
        bikeView.setText(StringResources.details_commute_time_loading);
        bikeView.setTextColor(disabledColor);
        bikeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeXSm);
        CalligraphyUtils.applyFontToTextView(bikeView, Typeface.DEFAULT);

        // The mode views receive the shared params when they are added, rather than through
        // setLayoutParams.
        row.addView(textContainer);
        row.addView(driveView, params);
        row.addView(transitView, params);
        row.addView(walkView, params);
        row.addView(bikeView, params);

        if (coordinate != null) {
            // Issue the task and update the text views with each result.  The task is
            //  cancelled when the row is detached from the window.
            final CommuteTimeTask task = CommuteTimeManager.getInstance().fetchTravelTime(address, coordinate, new CommuteTaskListener() {
                // Nothing to do on completion, because each view is updated as soon as its own
                // result arrives.
                @Override
                public void onLoadFinished() {
                }

                @Override
                public void onLoadResult(int minutes, CommuteType type) {

                    // Picks the view for the reported mode; each mode's result comes through its
                    // own call.
                    TextView textView = null;
                    switch (type) {
                        case DRIVE:
                            textView = driveView;
                            break;
                        case TRANSIT:
                            textView = transitView;
                            break;
                        case WALK:
                            textView = walkView;
                            break;
                        case BIKE:
                            textView = bikeView;
                            break;
                    }

                    // 60 minutes or more shows the hour-plus string. 0 to 59 is put into the
                    // duration template with the default locale; for example, 25 fills the
                    // template's placeholder with 25. A negative value keeps the loading text, but
                    // the view is still recolored below.
                    if (minutes >= 60) {
                        textView.setText(StringResources.details_commute_time_hour_plus);
                    } else if (minutes >= 0) {
                        String text = BaseApplication.getApp().getString(StringResources.details_commute_time_duration_text);
                        textView.setText(String.format(Locale.getDefault(), text, minutes));
                    }

                    textView.setTextColor(outlineColor);
                    // Below API 23 there is no compound drawable tint, so the top drawable (index
                    // 1 of left, top, right, bottom) gets an SRC_IN color filter. From 23 on, a
                    // ColorStateList with one empty state set matches every state and tints it
                    // with outlineColor.
                    if (Build.VERSION.SDK_INT < 23) {
                        Drawable drawable = textView.getCompoundDrawables()[1];
                        if (drawable != null) {
                            drawable.setColorFilter(outlineColor, PorterDuff.Mode.SRC_IN);
                        }
                    } else {
                        textView.setCompoundDrawableTintList(
                                new ColorStateList(
                                        new int[][]{new int[0]},
                                        new int[]{outlineColor}
                                )
                        );
                    }
                }
            });

            row.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Do nothing
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // The task is started only when the row is built, so a row that is detached
                    // and attached again does not fetch again.
                    TaskUtils.cancelIfRunning(task, true);
                }
            });
        }

        return row;
    }

    @Override
    public int describeContents() {
        // No special objects such as file descriptors are written, so the flags are 0.
        return 0;
    }

    /**
     * Restores through the parcel constructor, which skips initFromJson (and so the refresh).
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<CommuteTimeWidget>() {
        @Override
        public CommuteTimeWidget createFromParcel(Parcel in) {
            return new CommuteTimeWidget(in);
        }

        @Override
        public CommuteTimeWidget[] newArray(int size) {
            return new CommuteTimeWidget[size];
        }
    };
}
