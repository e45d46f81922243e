/*
 * Offers an in-app request form for more information and/or a showing on the listing details
 * screen. initFromJson turns three optional JSON booleans into flags, and the constructor also
 * keeps the HomeAnnotation; both travel through the parcel together. createView checks the flags
 * against form-field lists held in BrandConfig. It builds a RequestInfoView only when an enabled
 * request type has its list, and otherwise returns null.
 */
package com.aldevex.listingdetails.widgets;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import com.google.gson.JsonObject;
import com.aldevex.config.BrandConfig;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.views.RequestInfoView;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;

public class RequestWidget extends ListingDetailsWidget {

    boolean infoRequestEnabled;
    boolean showingRequestEnabled;
    boolean mortgageEnabled;

    boolean extraFlag;

    /**
     * Kept here because the parcel carries it and createView passes it to RequestInfoView.
     */
    HomeAnnotation annotation;

    public RequestWidget(JsonObject obj, HomeAnnotation annotation) {
        super(obj, annotation);
        this.annotation = annotation;
    }

    @Override
    public void initFromJson(JsonObject obj, HomeAnnotation annotation) {
        // A missing key leaves its flag false.
        infoRequestEnabled = obj.has("info_request_enabled") && obj.get("info_request_enabled").getAsBoolean();
        showingRequestEnabled = obj.has("showing_request_enabled") && obj.get("showing_request_enabled").getAsBoolean();
        mortgageEnabled = obj.has("mortgage_checkbox_enabled") && obj.get("mortgage_checkbox_enabled").getAsBoolean();
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.Request;
    }

    @Override
    public boolean hasContent() {
        // Always true, so whether anything shows is decided in createView, which can return null.
        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeByte(infoRequestEnabled ? (byte)1 : (byte)0);
        dest.writeByte(showingRequestEnabled ? (byte)1 : (byte)0);
        dest.writeByte(mortgageEnabled ? (byte)1 : (byte)0);

        // Written after the three flag bytes and read back in the same order.
        dest.writeParcelable(annotation, flags);
    }

    protected RequestWidget(Parcel in) {
        super(in);

        infoRequestEnabled = in.readByte() == 1;
        showingRequestEnabled = in.readByte() == 1;
        mortgageEnabled = in.readByte() == 1;

        annotation = in.readParcelable(HomeAnnotation.class.getClassLoader());
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<RequestWidget>() {
        @Override
        public RequestWidget createFromParcel(Parcel source) {return new RequestWidget(source);}

        @Override
        public RequestWidget[] newArray(int size) {return new RequestWidget[size];}
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        BrandConfig config = BrandConfig.getInstance();
        ArrayList<Bundle> infoFormFields = config.getParcelableList("mraRequestMoreInfoFormList");
        ArrayList<Bundle> showingFormFields = config.getParcelableList("mraRequestShowingFormList");

        // For example, if info requests are enabled but BrandConfig has no
        // mraRequestMoreInfoFormList, and showing requests are disabled, this yields null.
        if ((infoRequestEnabled && infoFormFields != null) || (showingRequestEnabled && showingFormFields != null)) {
            return new RequestInfoView(inflater.getContext(), annotation, false, infoRequestEnabled, showingRequestEnabled, -1, mortgageEnabled);
        } else {
            return null;
        }
    }
}
