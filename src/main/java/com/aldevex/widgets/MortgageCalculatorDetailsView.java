/*
 * Shows a breakdown of a mortgage payment as currency amounts: principal and interest, taxes,
 * insurance, HOA and PMI. The text colors come from brand theme values, and the HOA label changes
 * in bi-weekly mode. The HOA and PMI rows appear only when the view is wider than 250dp. showHoa
 * and showPmi record the request in a flag, so onLayout can reveal the row once the width is
 * known. A top border can be shown or faded out.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.config.BrandConfig;
import com.aldevex.util.MortgageCalculator;

import java.text.DecimalFormat;

public class MortgageCalculatorDetailsView
extends LinearLayout {
    /**
     * Whole dollars with thousands grouping; for example, 1234567 becomes "$1,234,567" and -250
     * becomes "-$250".
     */
    private static final DecimalFormat currencyFormat = new DecimalFormat("$###,###");
    private TextView principalInterestText;
    private TextView propertyTaxesText;
    private TextView homeInsuranceText;
    private TextView hoaText;
    private TextView pmiText;
    private View hoaContainer;
    private View pmiContainer;
    private View topBorder;
    /**
     * These flags remember a show request made while the view was narrow, so onLayout can show the
     * row once it becomes wide; the hide methods clear them.
     */
    private boolean hoaRequested;
    private boolean pmiRequested;
    /**
     * In pixels, 250dp times the screen density; for example, density 2.0 gives 500px.
     */
    private float wideThreshold;

    public MortgageCalculatorDetailsView(Context context) {
        super(context);
        this.init(context);
    }

    public MortgageCalculatorDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    /**
     * Before the first layout the width is 0, so this returns false.
     */
    private boolean isWide() {
        return (float)this.getWidth() > this.wideThreshold;
    }

    public void hideHoa() {
        this.hoaRequested = false;
        this.hoaContainer.setVisibility(8);
    }

    public void hidePmi() {
        this.pmiRequested = false;
        this.pmiContainer.setVisibility(8);
    }

    /**
     * Runs only when the border is VISIBLE; after a 100ms fade it becomes INVISIBLE, so it keeps
     * its space and showTopBorder can restore it.
     */
    public void fadeOutTopBorder() {
        if (this.topBorder.getVisibility() == 0) {
            AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
            alpha.setDuration(100);
            alpha.setAnimationListener(new Animation.AnimationListener(){

                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    MortgageCalculatorDetailsView.this.topBorder.setVisibility(4);
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            this.topBorder.startAnimation(alpha);
        }
    }

    /**
     * Called before layout, this hides the row because the width is still 0; onLayout shows it
     * later once the view is wide.
     */
    public void showHoa() {
        this.hoaRequested = true;
        if (this.isWide()) {
            this.hoaContainer.setVisibility(0);
        } else {
            this.hoaContainer.setVisibility(8);
        }
    }

    public void showPmi() {
        this.pmiRequested = true;
        if (this.isWide()) {
            this.pmiContainer.setVisibility(0);
        } else {
            this.pmiContainer.setVisibility(8);
        }
    }

    public void showTopBorder() {
        this.topBorder.setVisibility(0);
    }

    /**
     * Shows a requested row only on a changed layout that is wide; this method never hides rows.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed && this.isWide()) {
            if (this.hoaRequested) {
                this.hoaContainer.setVisibility(0);
            }
            if (this.pmiRequested) {
                this.pmiContainer.setVisibility(0);
            }
        }
    }

    /**
     * Each amount setter formats an int with currencyFormat, for example 250 becomes "$250".
     */
    public void setHoa(int value) {
        this.hoaText.setText(currencyFormat.format(value));
    }

    public void setHomeInsurance(int value) {
        this.homeInsuranceText.setText(currencyFormat.format(value));
    }

    public void setPmi(int value) {
        this.pmiText.setText(currencyFormat.format(value));
    }

    public void setPrincipalAndInterest(int value) {
        this.principalInterestText.setText(currencyFormat.format(value));
    }

    public void setPropertyTaxes(int value) {
        this.propertyTaxesText.setText(currencyFormat.format(value));
    }

    /**
     * Inflates the layout into this view and caches its children; the brand colors are applied
     * only when non-zero, so a zero keeps the layout's own color.
     */
    private void init(Context context) {
        View root = LinearLayout.inflate(context, LayoutRes.view_mortgage_calculator_details, this);
        this.principalInterestText = (TextView)root.findViewById(ViewIds.principal_interest_text);
        this.propertyTaxesText = (TextView)root.findViewById(ViewIds.property_taxes_text);
        this.homeInsuranceText = (TextView)root.findViewById(ViewIds.home_insurance_text);
        this.hoaText = (TextView)root.findViewById(ViewIds.hoa_text);
        this.pmiText = (TextView)root.findViewById(ViewIds.pmi_text);
        BrandConfig config = BrandConfig.getInstance();
        int primaryColor = config.getThemeInt("mortgageCalcPrimaryColor");
        int taxesColor = config.getThemeInt("mortgageCalcTaxesColor");
        int insuranceColor = config.getThemeInt("mortgageCalcHomeInsuranceColor");
        int pmiColor = config.getThemeInt("mortgageCalcPmiColor");
        int hoaColor = config.getThemeInt("mortgageCalcHoaColor");
        if (primaryColor != 0) {
            this.principalInterestText.setTextColor(primaryColor);
        }
        if (taxesColor != 0) {
            this.propertyTaxesText.setTextColor(taxesColor);
        }
        if (insuranceColor != 0) {
            this.homeInsuranceText.setTextColor(insuranceColor);
        }
        if (pmiColor != 0) {
            this.pmiText.setTextColor(pmiColor);
        }
        if (hoaColor != 0) {
            this.hoaText.setTextColor(hoaColor);
        }
        // In bi-weekly mode the HOA label uses the strata fees string resource.
        if (MortgageCalculator.getInstance().isBiWeekly()) {
            TextView hoaLabel = (TextView)root.findViewById(ViewIds.hoa_label);
            hoaLabel.setText(StringResources.strata_fees_two_lines);
        }
        this.hoaContainer = root.findViewById(ViewIds.hoa);
        this.pmiContainer = root.findViewById(ViewIds.pmi);
        this.topBorder = root.findViewById(ViewIds.top_border);
        // The 250dp width is converted to pixels once here and compared against getWidth in
        // isWide.
        float minWidth = this.getResources().getDisplayMetrics().density * 250.0f;
        this.wideThreshold = minWidth;
    }

}
