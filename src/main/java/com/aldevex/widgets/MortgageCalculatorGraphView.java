/*
 * Shows cost shares as five wedge views of a pie inflated from a layout and tinted from theme
 * colors. setPortions fills the principal-and-interest wedge, turns each other amount into a
 * percentage of the property price, and rotates each of those wedges by 180 degrees plus the
 * running total of shares up to and including its own. The setters must run in the order
 * setPortions uses, since each angle sums wedges set before it. A layout listener, removed once a
 * nonzero width is seen, fixes the width to a required size when the view is narrower and scales
 * every wedge to fit.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.aldevex.DimenRes;
import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.config.BrandConfig;

public class MortgageCalculatorGraphView extends FrameLayout {
    /**
     * Zero until a layout with nonzero width; animateRotation uses zero to choose its pivot.
     */
    private float graphWidth;

    private PieSegmentView principalInterestWedge;
    private PieSegmentView taxesWedge;
    private PieSegmentView homeInsuranceWedge;
    private PieSegmentView pmiWedge;
    private PieSegmentView hoaWedge;

    public MortgageCalculatorGraphView(Context context) {
        super(context);
        init(context);
    }

    public MortgageCalculatorGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void reset() {
        // Only the principal wedge is refilled; the others keep their portions until set again.
        principalInterestWedge.setFull();
    }

    public void setPortions(double propertyPrice, double taxPercentage, double homeownersPercentage, double pmiPercentage, int hoa, boolean animate) {
        reset();
        // Each amount is divided by the price and multiplied by 100: a tax of 3000 on a 300000
        // price is 1 percent, which computeAngle turns into 3.6 degrees. Order matters: taxes,
        // then HOA, then PMI, then home insurance, matching the sums each setter uses.
        setPropertyTaxesPortion(taxPercentage / propertyPrice * 100);
        setHoaPortion(hoa / propertyPrice * 100);
        setPmiPortion(pmiPercentage / propertyPrice * 100);
        setHomeInsurancePortion(homeownersPercentage / propertyPrice * 100);
        // Only the first child of this frame is rotated.
        if (animate) animateRotation(getChildAt(0));
    }

    private void init(Context context) {
        // Inflating with this frame as parent attaches the layout and returns the frame, so root
        // below is this view.
        final View root = FrameLayout.inflate(context, LayoutRes.view_mortgage_calculator_graph, this);

        principalInterestWedge = (PieSegmentView) root.findViewById(ViewIds.mc_principal_interest_wedge);
        taxesWedge = (PieSegmentView) root.findViewById(ViewIds.mc_property_taxes_wedge);
        homeInsuranceWedge = (PieSegmentView) root.findViewById(ViewIds.mc_home_insurance_wedge);
        pmiWedge = (PieSegmentView) root.findViewById(ViewIds.mc_pmi_wedge);
        hoaWedge = (PieSegmentView) root.findViewById(ViewIds.mc_hoa_wedge);

        final BrandConfig brandConfig = BrandConfig.getInstance();
        int color = brandConfig.getThemeInt("mortgageCalcPrimaryColor");
        // A theme color of 0 means none is configured, so the layout's color stays.
        if (color != 0) {
            principalInterestWedge.setSegmentColor(color);
        }

        color = brandConfig.getThemeInt("mortgageCalcTaxesColor");
        if (color != 0) {
            taxesWedge.setSegmentColor(color);
        }

        color = brandConfig.getThemeInt("mortgageCalcHomeInsuranceColor");
        if (color != 0) {
            homeInsuranceWedge.setSegmentColor(color);
        }

        color = brandConfig.getThemeInt("mortgageCalcPmiColor");
        if (color != 0) {
            pmiWedge.setSegmentColor(color);
        }

        color = brandConfig.getThemeInt("mortgageCalcHoaColor");
        if (color != 0) {
            hoaWedge.setSegmentColor(color);
        }

        // Fires on each layout pass until the width is nonzero; then it removes itself so later
        // layouts do not resize again.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MortgageCalculatorGraphView.this.graphWidth = root.getWidth();
                if (MortgageCalculatorGraphView.this.graphWidth > 0) {
                    float requiredWidth = getResources().getDimension(DimenRes.mortgage_calculator_graph_width);
                     /* figure out if our width < our required width */
                    if  (MortgageCalculatorGraphView.this.graphWidth < requiredWidth){
                        // The parent must be a LinearLayout or this cast throws.
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
                         /* set our width as a set pixel width */
                        layoutParams.width = (int) requiredWidth;
                        setLayoutParams(layoutParams);
                         /* scale our segments */
                        float scale = MortgageCalculatorGraphView.this.graphWidth / requiredWidth;
                        principalInterestWedge.animateScale(scale);
                        taxesWedge.animateScale(scale);
                        homeInsuranceWedge.animateScale(scale);
                        pmiWedge.animateScale(scale);
                        hoaWedge.animateScale(scale);
                    }

                    // removeOnGlobalLayoutListener exists from API 16; older systems use the
                    // earlier method name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });
    }

    public void setHoaPortion(double hoaPortion) {
        hoaWedge.setPiePortion(hoaPortion);
        float degrees = computeAngle(taxesWedge.getPiePortion(), hoaWedge.getPiePortion());
        hoaWedge.rotateBy(degrees);
    }

    public void setHomeInsurancePortion(double homeInsurancePortion) {
        homeInsuranceWedge.setPiePortion(homeInsurancePortion);
        float degrees = computeAngle(taxesWedge.getPiePortion(), hoaWedge.getPiePortion(), pmiWedge.getPiePortion(), homeInsuranceWedge.getPiePortion());
        homeInsuranceWedge.rotateBy(degrees);
    }

    public void setPmiPortion(double pmiPortion) {
        pmiWedge.setPiePortion(pmiPortion);
        float degrees = computeAngle(taxesWedge.getPiePortion(), hoaWedge.getPiePortion(), pmiWedge.getPiePortion());
        pmiWedge.rotateBy(degrees);
    }

    public void setPropertyTaxesPortion(double propertyTaxesPortion) {
        taxesWedge.setPiePortion(propertyTaxesPortion);
        float degrees = computeAngle(taxesWedge.getPiePortion());
        taxesWedge.rotateBy(degrees);
    }

    /**
     * Sums percentages and maps them onto degrees past a 180 start: portions of 10 and 5 give 180
     * + 0.15 × 360 = 234.
     */
    private float computeAngle(double... wedges) {
        float angle = 0;
        for (double part : wedges) {
            angle += part;
        }
         /* provide an initial angle of 180 degrees so the wedge builds from the right */
        return 180 + (angle / 100) * 360;
    }

    /**
     * Turns half a circle after a 300 ms delay over 300 ms and keeps the end state; before a width
     * is measured it pivots on the view center, otherwise horizontally at half the measured width
     * and vertically at the center.
     */
    private void animateRotation(View graphView) {
         /* if there's no width then just spin around a central point */
        RotateAnimation rotate;
        if (graphWidth == 0f){
            rotate = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            rotate = new RotateAnimation(0, 180, Animation.ABSOLUTE, graphWidth / 2, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        rotate.setStartOffset(300);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        graphView.startAnimation(rotate);
    }
}
