/*
 * Shows a labelled row with a slider and one or two numeric entry fields, and keeps an amount and
 * its percentage of the property price in step. The property price is held by the primary field.
 * setAmount, setPercentage and setPropertyPrice each derive one value from the other.
 * updateEditTexts then writes both values into the fields, using the primary field's entry type to
 * choose which field shows which value. The secondary field and its divider stay hidden until
 * setUseExtraEditText(true). The row's values, label, period text and extra-field flag are saved
 * to and restored from a Bundle across instance-state cycles.
 */
package com.aldevex.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldevex.ColorResources;
import com.aldevex.ViewIds;
import com.aldevex.LayoutRes;
import com.aldevex.util.MortgageCalculator;
import com.aldevex.StyleableRes;

import java.lang.reflect.Method;

public class MortgageCalculatorRow extends RelativeLayout {

    MortgageCalculatorEditText primaryEditText;
    MortgageCalculatorEditText secondaryEditText;
    SeekBar slider;
    View editTextDivider;
    /**
     * When true, the secondary field and divider are visible and updateEditTexts also writes the
     * second value into the secondary field.
     */
    boolean useExtraEditText;
    /**
     * Amount and percentage are meant to satisfy percentage = amount / price * 100, with price
     * read from the primary field.
     */
    double amount = 0;
    double percentage = 0;
    /**
     * A value above zero makes recalculateFromLockedAmount take the amount from here and marks the
     * primary field locked in Currency mode; zero or less turns both off.
     */
    double lockedAmount = 0;
    /**
     * Read from the mc_label attribute and saved with instance state.
     */
    String labelText = "";
    String periodText = "";

    public MortgageCalculatorRow(Context context) {
        super(context);
        initViews(context, null, 0);
    }

    public MortgageCalculatorRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
    }

    public MortgageCalculatorRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs, defStyle);
    }

    /**
     * The defStyleRes argument only reaches the superclass; initViews still passes 0 as the
     * default style resource when reading attributes.
     */
    @TargetApi(21)
    public MortgageCalculatorRow(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initViews(context, attrs, defStyle);
    }

    /**
     * Inflates the row layout into this view and looks up the child views that every other method
     * uses, so it must run in each constructor. The label is read only when attributes are given.
     * The secondary field and divider start as GONE.
     */
    private void initViews(Context context, AttributeSet attrs, int defStyle) {
        inflate(context, LayoutRes.view_mortgage_calculator_row, this);

        if(attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableRes.MortgageCalculatorRow, defStyle, 0);
            // TypedArray.getString returns null when the attribute is unset, so the label can end
            // up null.
            labelText = a.getString(StyleableRes.MortgageCalculatorRow_mc_label);

            ((TextView)findViewById(ViewIds.mc_row_label)).setText(labelText);

            // The TypedArray goes back to the pool only after the label has been read from it.
            a.recycle();
        }

        this.slider = (SeekBar)findViewById(ViewIds.mc_row_slider);
        setSliderColor(this.slider);

        this.primaryEditText = (MortgageCalculatorEditText)findViewById(ViewIds.mc_row_edit_text_1);
        this.secondaryEditText = (MortgageCalculatorEditText)findViewById(ViewIds.mc_row_edit_text_2);
        this.secondaryEditText.setVisibility(View.GONE);
        this.editTextDivider = findViewById(ViewIds.mc_row_edit_text_divider);
        this.editTextDivider.setVisibility(View.GONE);
    }

    /**
     * Tints the slider's progress layer with the primary colour using SRC_ATOP, which keeps the
     * drawable's shape and recolours its pixels. Index 2 is the progress layer in Android's usual
     * background, secondary-progress, progress layer order. Drawables with two or fewer layers are
     * left as they are.
     */
    private void setSliderColor(SeekBar slider) {
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(
                ContextCompat.getColor(getContext(), ColorResources.primary_color),
                PorterDuff.Mode.SRC_ATOP);

        Drawable progressDrawable = slider.getProgressDrawable();
        if(progressDrawable instanceof LayerDrawable) {
            LayerDrawable progressLayer = (LayerDrawable)progressDrawable;
            if (progressLayer.getNumberOfLayers() > 2) {
                Drawable progress = progressLayer.getDrawable(2);
                progress.setColorFilter(colorFilter);
            }
        }
        else if(progressDrawable instanceof StateListDrawable && Build.VERSION.SDK_INT >= 21) {
            try {
                // look up the layer drawable for the current state via reflection
                StateListDrawable sliderDrawable = (StateListDrawable)progressDrawable;
                int[] states = sliderDrawable.getState();

                Method getStateDrawableIndex = StateListDrawable.class.getMethod("getStateDrawableIndex",
                        new Class[]{int[].class});

                // Finds the child index that matches the drawable's current state set;
                // getStateDrawable then returns that child.
                int index = (Integer)getStateDrawableIndex.invoke(sliderDrawable, new Object[] { states });

                Method getStateDrawable = StateListDrawable.class.getMethod("getStateDrawable",
                        new Class[] { int.class });

                LayerDrawable progressLayer = (LayerDrawable)getStateDrawable.invoke(sliderDrawable, index);

                if(progressLayer.getNumberOfLayers() > 2) {
                    Drawable progress = progressLayer.getDrawable(2);
                    progress.setColorFilter(colorFilter);
                }
            }
            catch(Exception e) {
                // do nothing
            }
        }
    }

    /**
     * Applies the entry type, allowed percentage range, decimal places, change listener and view
     * id to the primary field. The secondary variant below does the same for the other field.
     */
    public void configurePrimaryEditText(int id, MortgageCalculatorEditText.EntryType defaultEntryType, double minPct, double maxPct,
                                         MortgageCalculatorEditText.DecimalPlaces decimalPlaces, MortgageCalculatorEditText.ValueChangeListener changeListener) {
        primaryEditText.setEntryType(defaultEntryType);
        primaryEditText.setMinPercentage(minPct);
        primaryEditText.setMaxPercentage(maxPct);
        primaryEditText.setDecimalPlaces(decimalPlaces);
        setEditTextListener(changeListener);
        setEditTextId(id);
    }

    public void configureSecondaryEditText(int id, MortgageCalculatorEditText.EntryType defaultEntryType, double minPct, double maxPct,
                                         MortgageCalculatorEditText.DecimalPlaces decimalPlaces, MortgageCalculatorEditText.ValueChangeListener changeListener) {
        secondaryEditText.setEntryType(defaultEntryType);
        secondaryEditText.setMinPercentage(minPct);
        secondaryEditText.setMaxPercentage(maxPct);
        secondaryEditText.setDecimalPlaces(decimalPlaces);
        setSecondaryEditTextListener(changeListener);
        setSecondaryEditTextId(id);
    }

    /**
     * updateEditTexts switches on the primary field's type, so this pair decides that the primary
     * field shows the percentage and the secondary field shows the currency amount; the alternate
     * method swaps them.
     */
    public void setDefaultEntryTypes() {
        primaryEditText.setEntryType(MortgageCalculatorEditText.EntryType.Percentage);
        secondaryEditText.setEntryType(MortgageCalculatorEditText.EntryType.Currency);
    }

    public void setAlternateEntryTypes() {
        primaryEditText.setEntryType(MortgageCalculatorEditText.EntryType.Currency);
        secondaryEditText.setEntryType(MortgageCalculatorEditText.EntryType.Percentage);
    }

    /**
     * Formats the amount with the shared currency format and the percentage with the primary
     * field's formatter. Each field is written only when its text differs, which avoids needless
     * text updates. For example, with amount 50000 and percentage 20 in Percentage mode, the
     * primary field gets the formatted 20 and the secondary field, if used, gets the formatted
     * 50000. Nothing happens before the primary field or its entry type is set.
     */
    public void updateEditTexts() {
        if(this.primaryEditText == null || this.primaryEditText.getEntryType() == null)
            return;

        TextView periodView = (TextView)findViewById(ViewIds.mc_row_period);

        String formattedAmount = MortgageCalculator.currencyFormat.format(amount);
        String formattedPercentage = primaryEditText.formatValue(percentage);

        switch (this.primaryEditText.getEntryType()) {
            case Percentage:
                if (this.primaryEditText.getText() != null &&
                        !formattedPercentage.equals(this.primaryEditText.getText().toString())) {
                    this.primaryEditText.setText(formattedPercentage);
                }
                if(this.secondaryEditText.getText() != null && useExtraEditText &&
                        !formattedAmount.equals(this.secondaryEditText.getText().toString())) {
                    // The secondary field is written through setTextWithoutWatcher with false,
                    // unlike the primary field, which uses plain setText.
                    this.secondaryEditText.setTextWithoutWatcher(formattedAmount, false);
                }
                // The period label shows only in Currency mode, so it is cleared here.
                periodView.setText("");
                break;
            case Currency:
                if (this.primaryEditText.getText() != null &&
                        !formattedAmount.equals(this.primaryEditText.getText().toString())) {
                    this.primaryEditText.setText(formattedAmount);
                }
                if(this.secondaryEditText.getText() != null && useExtraEditText &&
                        !formattedPercentage.equals(this.secondaryEditText.getText().toString())) {
                    this.secondaryEditText.setTextWithoutWatcher(formattedPercentage, false);
                }
                // Only Currency mode with a positive locked amount marks the field; nothing in
                // this method unmarks it.
                if (lockedAmount > 0) {
                    this.primaryEditText.markLocked();
                }
                periodView.setText(periodText);
                break;
        }
    }

    /**
     * For example, lockedAmount 30000 with price 150000 gives amount 30000 and percentage 20. A
     * price of zero or less zeroes both values. A locked amount of zero or less leaves them
     * untouched. The texts are not refreshed here; updateEditTexts must follow.
     */
    public void recalculateFromLockedAmount() {
        if(lockedAmount > 0) {
            if(this.primaryEditText.getPropertyPrice() > 0) {
                amount = lockedAmount;
                percentage = amount / this.primaryEditText.getPropertyPrice() * 100;
            }
            else {
                amount = 0;
                percentage = 0;
            }
        }
    }

    /**
     * For example, amt 40000 with price 200000 gives percentage 20.
     */
    public void setAmount(double amt, boolean updateTexts) {
        this.amount = amt;
        // A price of zero or less leaves the percentage at zero rather than dividing by it.
        double price = this.primaryEditText.getPropertyPrice();
        this.percentage = price > 0 ? amt / price * 100 : 0;
        if(updateTexts)
            updateEditTexts();
    }

    /**
     * The amount follows from the price, for example 10 percent of 300000 gives 30000; a price of
     * zero gives amount 0.
     */
    public void setPercentage(double pct, boolean updateTexts) {
        this.percentage = pct;
        this.amount = pct * this.primaryEditText.getPropertyPrice() / 100;
        if(updateTexts)
            updateEditTexts();
    }

    public double getAmount() {
        return amount;
    }

    public double getPercentage() {
        return percentage;
    }

    public MortgageCalculatorEditText getEditText() {
        return this.primaryEditText;
    }

    public MortgageCalculatorEditText getSecondaryEditText() {
        return this.secondaryEditText;
    }

    /**
     * Unpacks the Bundle written by onSaveInstanceState, restoring the fields from the same keys.
     * State that is not a Bundle passes straight to the superclass. The field texts are not
     * rewritten here.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if(state instanceof Bundle) {
            Bundle bundle = (Bundle)state;
            state = bundle.getParcelable("instanceState");
            useExtraEditText = bundle.getBoolean("useExtraEditText");
            amount = bundle.getDouble("currentAmount");
            percentage = bundle.getDouble("currentPercentage");
            lockedAmount = bundle.getDouble("lockedAmount");
            labelText = bundle.getString("labelText");
            periodText = bundle.getString("periodText");

            // update view visibilities in the run loop to make sure everything is visible
            post(new Runnable() {
                @Override
                public void run() {
                    secondaryEditText.setVisibility(useExtraEditText ? View.VISIBLE : View.GONE);
                    editTextDivider.setVisibility(useExtraEditText ? View.VISIBLE : View.GONE);
                }
            });
        }
        // The superclass must receive the inner state it saved, not the wrapping Bundle.
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("instanceState", super.onSaveInstanceState());
        state.putBoolean("useExtraEditText", useExtraEditText);
        state.putDouble("currentAmount", amount);
        state.putDouble("currentPercentage", percentage);
        state.putDouble("lockedAmount", lockedAmount);
        state.putString("labelText", labelText);
        state.putString("periodText", periodText);
        state.putInt("sliderMax", slider.getMax());
        return state;
    }

    /**
     * Sends the price to both fields, then recomputes the amount so that the percentage stays
     * fixed. For example, 20 percent at price 250000 gives 50000. The texts are not refreshed
     * here.
     */
    public void setPropertyPrice(double price) {
        if(this.primaryEditText == null)
            return;
        this.primaryEditText.setPropertyPrice(price);
        this.secondaryEditText.setPropertyPrice(price);
        this.amount = percentage * price / 100;
    }

    public void setEditTextListener(MortgageCalculatorEditText.ValueChangeListener listener) {
        this.primaryEditText.setChangeListener(listener);
    }

    public void setEditTextId(int id) {
        this.primaryEditText.setId(id);
    }

    public void setSecondaryEditTextListener(MortgageCalculatorEditText.ValueChangeListener listener) {
        this.secondaryEditText.setChangeListener(listener);
    }

    public void setSecondaryEditTextId(int id) {
        this.secondaryEditText.setId(id);
    }

    public void setLockedAmount(double amount) {
        this.lockedAmount = amount;
    }

    public void setPeriodText(String text) {
        this.periodText = text;
    }

    /**
     * Delegates to refreshText on the primary field only.
     */
    public void clearEditText() {
        this.primaryEditText.refreshText();
    }

    /**
     * Visibility follows the flag at once here, while a restored flag is applied through a posted
     * update.
     */
    public void setUseExtraEditText(boolean use) {
        this.useExtraEditText = use;
        this.secondaryEditText.setVisibility(useExtraEditText ? View.VISIBLE : View.GONE);
        this.editTextDivider.setVisibility(useExtraEditText ? View.VISIBLE : View.GONE);
    }

    public void setSliderProgress(int progress) {
        this.slider.setProgress(progress);
    }

    /**
     * Replaces any earlier seek-bar listener. Only progress changes are forwarded, and fromUser
     * tells user drags apart from setProgress calls.
     */
    public void setSliderListener(final SliderListener listener) {
        this.slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onProgressChanged(progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * The max is set before the progress because SeekBar clamps progress to its max. The new
     * listener is attached last, so the setProgress call here reaches only an earlier listener, if
     * one is set.
     */
    public void setSliderRange(int max, int progress, SliderListener listener) {
        this.slider.setMax(max);
        this.slider.setProgress(progress);
        setSliderListener(listener);
    }

    public interface SliderListener {
        public void onProgressChanged(int progress, boolean fromUser);
    }

}
