/*
 * Shows a listing's agent remarks and public remarks in one view that switches between them with a
 * pair of toggle buttons. initFromJson reads the remark texts and button titles from the widget
 * JSON, and takes the email-subject parts from the HomeAnnotation. writeToParcel and the Parcel
 * constructor carry the same fields plus the selected tab. createView inflates the layout, opens
 * the flipper on the remembered tab, wires each button only when its remark exists, and linkifies
 * both texts with a subject built by applyEmailSubject.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.JsonObject;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.TextViewHelper;

public class RemarksWidget extends ListingDetailsWidget {

    /**
     * hasContent and createView test these only for null, so an empty string still counts as a
     * present remark and gets its button wired.
     */
    String publicRemarks;
    String agentRemarks;

    String publicRemarksTitle;
    String agentRemarksTitle;

    String listingAddress;
    String cityState;

    /**
     * Tracks which tab is shown. The click handlers update it and it is parceled, so a rebuilt
     * view or a restored copy reopens on the same tab.
     */
    boolean publicSelected = false;

    public RemarksWidget(JsonObject obj, HomeAnnotation annotation) {
        super(obj, annotation);
    }

    @Override
    public void initFromJson(JsonObject obj, HomeAnnotation annotation) {
        publicRemarks = getJsonString(obj, "public_remarks");
        agentRemarks = getJsonString(obj, "agent_remarks");

        publicRemarksTitle = getJsonString(obj, "public_remarks_title");
        agentRemarksTitle = getJsonString(obj, "agent_remarks_title");

        // listingAddress takes the annotation's MLS value, and cityState joins address and city,
        // e.g. "12 Oak St" and "Springfield" give "12 Oak St, Springfield". cityState is never
        // null, because concatenation turns a null part into the text "null".
        listingAddress = annotation.getMls();
        cityState = annotation.getAddress() + ", " + annotation.getCity();
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Remarks;
    }

    @Override
    public boolean hasContent() {
        // Only null counts as missing, so a widget with just one kind of remark still has content.
        return publicRemarks != null || agentRemarks != null;
    }

    /**
     * The write order must match the read order in the Parcel constructor field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(publicRemarks);
        dest.writeString(agentRemarks);

        dest.writeString(publicRemarksTitle);
        dest.writeString(agentRemarksTitle);

        dest.writeString(listingAddress);
        dest.writeString(cityState);
        dest.writeByte(publicSelected ? (byte)1 : (byte)0);
    }

    protected RemarksWidget(Parcel in) {
        super(in);
        this.publicRemarks = in.readString();
        this.agentRemarks = in.readString();

        this.publicRemarksTitle = in.readString();
        this.agentRemarksTitle = in.readString();

        this.listingAddress = in.readString();
        this.cityState = in.readString();
        // Any byte other than 1 reads as false, which matches the 1/0 written for publicSelected.
        this.publicSelected = in.readByte() == 1;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<RemarksWidget>() {
        @Override
        public RemarksWidget createFromParcel(Parcel source) {return new RemarksWidget(source);}

        @Override
        public RemarksWidget[] newArray(int size) {return new RemarksWidget[size];}
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View widget = inflater.inflate(
                LayoutRes.view_detail_widget_remarks,
                null,
                false
        );

        // Equal 280 ms fade-in and fade-out make the outgoing and incoming remarks cross-fade when
        // the flipper switches.
        Animation inAnimation = new AlphaAnimation(0, 1);
        inAnimation.setDuration(280);

        Animation outAnimation = new AlphaAnimation(1, 0);
        outAnimation.setDuration(280);

        final ViewFlipper flipper = widget.findViewById(ViewIds.remarks_view_flipper);
        flipper.setInAnimation(inAnimation);
        flipper.setOutAnimation(outAnimation);
        // Opens on the remembered tab: child 1 holds the public remarks and child 0 the agent
        // remarks.
        flipper.setDisplayedChild(publicSelected ? 1 : 0);

        final Button agentButton = widget.findViewById(ViewIds.btn_agent_remarks);
        final Button publicButton = widget.findViewById(ViewIds.btn_public_remarks);

        // Each click handler touches both buttons, so nothing is wired unless both exist; in that
        // case the remark texts and titles are not set either.
        if (publicButton != null && agentButton != null) {
            if (agentRemarks != null) {
                // The agent button is selected exactly when the public tab is not.
                agentButton.setSelected(!publicSelected);
                agentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clicks on the button that is already selected are ignored so the flipper
                        // never moves off the shown tab. ViewAnimator wraps past the last child,
                        // so with two children showNext from child 1 lands on child 0.
                        if (!view.isSelected()) {
                            publicButton.setSelected(false);
                            agentButton.setSelected(true);
                            flipper.showNext();
                            publicSelected = false;
                        }
                    }
                });

                TextView agentText = widget.findViewById(ViewIds.agent_remarks_text);
                if (agentText != null) {
                    agentText.setText(agentRemarks);

                    // Links inside the remarks get a prefilled email subject when both listing
                    // parts are known.
                    applyEmailSubject(inflater.getContext(), agentText);
                }
            }

            if (publicRemarks != null) {
                publicButton.setSelected(publicSelected);
                publicButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!view.isSelected()) {
                            publicButton.setSelected(true);
                            agentButton.setSelected(false);
                            // showPrevious from child 0 wraps to the last child, the public
                            // remarks.
                            flipper.showPrevious();
                            publicSelected = true;
                        }
                    }
                });

                TextView publicText = widget.findViewById(ViewIds.public_remarks_text);
                if (publicText != null) {
                    publicText.setText(publicRemarks);
                    applyEmailSubject(inflater.getContext(), publicText);
                }
            }

            // Titles from the JSON replace the layout's button labels only when they are
            // non-empty.
            if (!TextUtils.isEmpty(publicRemarksTitle))
                publicButton.setText(publicRemarksTitle);

            if (!TextUtils.isEmpty(agentRemarksTitle))
                agentButton.setText(agentRemarksTitle);
        }

        return widget;
    }

    private void applyEmailSubject(Context context, TextView textView) {
        // The subject stays null unless both parts exist; for example, a null listingAddress
        // passes a null subject to the linkifier.
        String defaultEmailSubject = null;
        if (listingAddress != null && cityState != null) {
            // The format string takes listingAddress and then cityState as its two arguments, in
            // that order.
            String fmt = context.getString(StringResources.listing_remarks_request_info_subject);
            defaultEmailSubject = String.format(fmt, listingAddress, cityState);
        }
        TextViewHelper.linkifyWithSubject(textView, 7, defaultEmailSubject);
    }
}
