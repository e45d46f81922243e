/*
 * Renders a listing-details card showing an estimated monthly mortgage payment and an optional HOA
 * fee, both computed from the listing's HomeAnnotation through MortgageUtils, plus a disclaimer
 * link and a preapproval button. The JSON constructor reads the logo URL and the preapproval flag,
 * and initFromJson fills in the payment and the fee. createView turns those fields into an
 * inflated view whose taps are posted as WidgetActionEvent on PushEventBus. The same four fields
 * go through writeToParcel and the Parcel constructor, so the card can be rebuilt without the
 * JSON.
 */
package com.aldevex.listingdetails.widgets;

import android.os.Parcel;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.aldevex.BaseApplication;
import com.aldevex.ViewIds;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.analytics.SegmentEvent;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.PushEventBus;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.MortgageUtils;
import com.aldevex.widgets.WebImage;

import java.util.HashMap;
import java.util.Locale;

public class MortgageCalcWidget extends ListingDetailsWidget {
    /**
     * Monthly payment amount, formatted with MortgageUtils.currencyFormat in createView.
     */
    double monthlyPayment;
    /**
     * HOA fee in whole units; zero or a negative value hides the HOA line.
     */
    int hoaFee;

    /**
     * Logo image URL; an empty value keeps the powered-by row hidden.
     */
    String poweredByLogo;
    /**
     * Read from "preapproved_enabled"; one of three conditions for showing the preapproval button.
     */
    boolean preapproved;

    public MortgageCalcWidget(JsonObject json, HomeAnnotation homeAnnotation) {
        super(json, homeAnnotation);

        // Falls back to an empty string when the key is absent, which createView treats as no
        // logo.
        poweredByLogo = (json.has("powered_by_logo"))?json.get("powered_by_logo").getAsString():"";
        // A missing key means false.
        preapproved = json.has("preapproved_enabled") && json.get("preapproved_enabled").getAsBoolean();
    }

    @Override
    public void initFromJson(JsonObject json, HomeAnnotation homeAnnotation) {
        // Both values come from the listing annotation, not from the JSON object passed in.
        this.monthlyPayment = MortgageUtils.getInstance().getMonthlyPayment(homeAnnotation);
        this.hoaFee = MortgageUtils.getHoaFee(homeAnnotation);
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.MortgageCalc;
    }

    @Override
    public boolean hasContent() {
        // Reports content unconditionally, whatever the computed payment is.
        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel order here (parent, monthlyPayment, hoaFee, poweredByLogo, preapproved) must
        // match the Parcel constructor exactly.
        super.writeToParcel(dest, flags);
        dest.writeDouble(this.monthlyPayment);
        dest.writeInt(this.hoaFee);
        dest.writeString(this.poweredByLogo);
        dest.writeByte(this.preapproved ? (byte) 1 : (byte) 0);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        final View view = inflater.inflate(LayoutRes.view_detail_widget_mortgage_calc, null, false);

        View widgetLayout = view.findViewById(ViewIds.mortgage_calc_widget);
        widgetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One tap posts the calculator action and records two analytics events: a
                // category/action/label event and a Segment event with source "listing".
                PushEventBus.post(new WidgetActionEvent(WidgetType.MortgageCalc));
                HsAnalytics.trackCategoryActionLabel("mortgage calculator", "open mortgage calculator", "from ldp");
                HashMap<String,String> segProps = new HashMap<>();
                segProps.put("source", "listing");

                HsAnalytics.trackSegmentEvent(SegmentEvent.createWithProperties("Connect Mortgage Calculator Opened", segProps));
            }
        });

        applyTitle((TextView) view.findViewById(ViewIds.widget_title));

        TextView monthlyPaymentTv = (TextView) view.findViewById(ViewIds.monthly_payment);
        if(monthlyPaymentTv != null) {
            monthlyPaymentTv.setText(MortgageUtils.currencyFormat.format(monthlyPayment));
        }

        TextView hoaView = (TextView) view.findViewById(ViewIds.hoa);
        if(hoaView != null) {
            // The HOA line appears only for a positive fee when isHoaIncluded returns false;
            // otherwise the view is set to GONE. Example: hoaFee 250 with isHoaIncluded false puts
            // the currency-formatted 250 into the details_mort_calc_hoa format string.
            if(hoaFee > 0 && !MortgageUtils.getInstance().isHoaIncluded()) {
                String format = BaseApplication.getAppResources().getString(StringResources.details_mort_calc_hoa);
                hoaView.setText(String.format(Locale.getDefault(), format, MortgageUtils.currencyFormat.format(hoaFee)));
            } else {
                hoaView.setVisibility(View.GONE);
            }
        }

        View disclaimerLink = view.findViewById(ViewIds.disclaimer_link);
        disclaimerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The disclaimer URL is read from BrandConfig on each click, not when the view is
                // built.
                String url = BrandConfig.getInstance().getString("mraMortgageCalcDisclaimer");

                Action action = new Action(url);
                PushEventBus.post(new WidgetActionEvent(action));
            }
        });

        View requestPreapprovalButton = view.findViewById(ViewIds.pre_approved_button);
        // All three conditions must hold; otherwise the button keeps the visibility the layout
        // gives it and gets no listener.
        if(requestPreapprovalButton != null && preapproved && !TextUtils.isEmpty(BrandConfig.getInstance().getString("mraMortgageRequestUrl"))) {
            requestPreapprovalButton.setVisibility(View.VISIBLE);
            requestPreapprovalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posts a fixed action name; the configured request URL only decides whether
                    // the button is shown.
                    Action action = new Action("mortgage-request-form");
                    PushEventBus.post(new WidgetActionEvent(action));
                }
            });
        }

        WebImage poweredByImage = (WebImage) view.findViewById(ViewIds.powered_by_image);
        if(poweredByImage != null && !TextUtils.isEmpty(poweredByLogo)) {
            // The powered-by container becomes visible only when a logo string exists, and the
            // image is then downloaded from that URL.
            view.findViewById(ViewIds.powered_by_layout).setVisibility(View.VISIBLE);
            poweredByImage.downloadImage(poweredByLogo);
        }

        return view;
    }

    protected MortgageCalcWidget(Parcel in) {
        super(in);
        this.monthlyPayment = in.readDouble();
        this.hoaFee = in.readInt();
        this.poweredByLogo = in.readString();
        // Any byte other than 1 reads back as false, matching the 1/0 written in writeToParcel.
        this.preapproved = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        public MortgageCalcWidget createFromParcel(Parcel source) {
            return new MortgageCalcWidget(source);
        }

        public MortgageCalcWidget[] newArray(int size) {
            return new MortgageCalcWidget[size];
        }
    };
}
