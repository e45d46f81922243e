/*
 * Shows a listing-details card with one button built from the single JSON object under "value".
 * initFromJson parses that object into actionItem, and the parcel methods carry it as one
 * parcelable. createView sets the button's label and optional left icon, and runs the item's
 * Action on tap. hasContent reports whether an item was parsed.
 */
package com.aldevex.listingdetails.widgets;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.aldevex.BaseApplication;
import com.aldevex.DimenRes;
import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.listingdetails.models.ActionItem;
import com.aldevex.search.HomeAnnotation;

public class ButtonActionWidget extends ListingDetailsWidget {

    /**
     * Null when the JSON has no "value" key, and hasContent then returns false.
     */
    ActionItem actionItem;

    public ButtonActionWidget(JsonObject values, HomeAnnotation annotation) {
        super(values, annotation);
    }

    @Override
    public void initFromJson(JsonObject values, HomeAnnotation annotation) {
        if (values.has("value")) {
            JsonObject jsonValue = values.get("value").getAsJsonObject();
            if (jsonValue != null)
                actionItem = new ActionItem(jsonValue);
        }
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.ButtonAction;
    }

    @Override
    public boolean hasContent() {
        return actionItem != null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.actionItem, flags);
    }

    protected ButtonActionWidget(Parcel in) {
        super(in);
        // Reads back the single item written by writeToParcel, after the superclass fields.
        this.actionItem = in.readParcelable(ActionItem.class.getClassLoader());
    }

    /**
     * Android's parcel machinery uses this creator to rebuild the widget through the protected
     * Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<ButtonActionWidget>() {
        @Override
        public ButtonActionWidget createFromParcel(Parcel source) {
            return new ButtonActionWidget(source);
        }

        @Override
        public ButtonActionWidget[] newArray(int size) {
            return new ButtonActionWidget[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public View createView(LayoutInflater inflater) {

        ViewGroup vg = (ViewGroup) inflater.inflate(LayoutRes.view_detail_widget_button_action, null, false);

        applyTitle((TextView) vg.findViewById(ViewIds.widget_title));

        TextView tv = (TextView) vg.findViewById(ViewIds.btn_action_text);
        tv.setText(actionItem.getLabel());

        // A non-zero resource is set as the left compound drawable, spaced from the label by the
        // normal padding.
        int leftIcon = actionItem.getIconRes();
        if (leftIcon != 0) {
            int iconPadding = BaseApplication.getAppResources().getDimensionPixelSize(DimenRes.normal_padding);
            tv.setCompoundDrawablesWithIntrinsicBounds(leftIcon, 0, 0, 0);
            tv.setCompoundDrawablePadding(iconPadding);
        }

        View button = vg.findViewById(ViewIds.btn_action);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Action is fetched at tap time; when the item has none the tap does nothing
                // and shows no message.
                Action action = actionItem.getAction();
                if (action != null)
                    action.execute(v.getContext());
            }
        });

        return vg;
    }
}
