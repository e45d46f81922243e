/*
 * Shows a date chosen elsewhere as read-only text and reports it as a URL parameter. The owner
 * marks a choice with setOptionHasBeenSelected and puts the date in with setText; until a choice
 * is marked, the reported value is the fixed "Best Available". State is saved as a Bundle that
 * wraps the base row's saved state, and that wrapped state is unwrapped again before the base
 * restore runs.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.LayoutRes;

public class FormDateField extends FormRowView
{
    TextView valueText;
    /**
     * Set only through setOptionHasBeenSelected or a restore, and it decides both the reported
     * value and validity.
     */
    boolean optionSelected;


    public FormDateField(Context context)
    {
        this(context, null);
    }

    public FormDateField(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public FormDateField(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        inflateLayout(context);
    }

    void inflateLayout(Context context)
    {
        // No input view is bound here, so inputView stays null and the base setters that act on it
        // do nothing; text2 serves as the error line.
        LinearLayout.inflate(context, LayoutRes.view_detail_widget_date_field, this);

        valueText = findViewById(android.R.id.text1);
        errorView = findViewById(android.R.id.text2);
    }

    @Override
    public Pair<String, String> getUrlParamAndValue()
    {
        if (optionSelected == false)
        {
            return Pair.create(urlParam, "Best Available");
        }

        return Pair.create(urlParam, (String)valueText.getText());
    }

    @Override
    public boolean isValid()
    {
        // Overridden because the base version checks inputView, which is null here, so validity
        // depends only on the flag.
        return validate(null);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        if (state instanceof Bundle)
        {
            Bundle b = (Bundle)state;
            optionSelected = b.getBoolean("optionHasBeenSelected");
            String str = b.getString("text");
            // Text is put back only for a made choice; an empty or unchosen saved value leaves the
            // layout's text as it is.
            if (optionSelected && TextUtils.isEmpty(str) == false && valueText != null)
            {
                valueText.setText(str);
            }

            // The base restore casts its argument to its own SavedState, so the wrapped state must
            // be handed on instead of the Bundle.
            state = b.getParcelable("superState");
        }

        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        Bundle b = new Bundle();
        b.putParcelable("superState", super.onSaveInstanceState());
        b.putBoolean("optionHasBeenSelected", optionSelected);
        b.putString("text", valueText.getText().toString());
        return b;
    }

    public void setOptionHasBeenSelected(boolean optionSelected)
    {
        this.optionSelected = optionSelected;

        setHasError(false);
    }

    @Override
    public void setText(CharSequence text)
    {
        if (valueText != null)
        {
            valueText.setText(text);
        }
    }

    @Override
    public boolean validate(String text)
    {
        // The text argument is ignored: valid when optional or chosen, so a required field with no
        // choice gives false.
        if (required == false || optionSelected)
        {
            return true;
        }

        return false;
    }
}
