/*
 * A form row wrapping a single checkbox whose label comes from setText. Its submitted value is
 * "true" or "false" under the row's url parameter, and it never fails validation.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.core.widget.CompoundButtonCompat;

import com.aldevex.AttrRes;
import com.aldevex.ColorResources;
import com.aldevex.LayoutRes;

public class FormCheckboxField extends FormRowView {

    private CheckBox checkBox;

    public FormCheckboxField(Context context) {
        this(context, null);
    }

    public FormCheckboxField(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FormCheckboxField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Inflates the checkbox layout into this row and tints the box. Unchecked uses the theme's
     * colorControlNormal, or 0 if it is unset, and checked uses the primary color.
     */
    void initViews(Context context)  {
        LinearLayout.inflate(context, LayoutRes.view_detail_widget_checkbox_field, this);
        checkBox = (CheckBox)findViewById(android.R.id.checkbox);

        //Approximate API 21 style tinting
        TypedValue typedValue = new TypedValue();
        int[] attrs = { AttrRes.colorControlNormal };
        TypedArray ta = context.obtainStyledAttributes(typedValue.data, attrs);
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked}, // unchecked
                new int[] {  android.R.attr.state_checked}  // checked
        };
        int[] colors = new int[] {
                ta.getColor(0, 0),
                getResources().getColor(ColorResources.primary_color)
        };
        ta.recycle();
        CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(states, colors));
    }

    /**
     * Because it never fails, collectFormValues always keeps this row's value.
     */
    @Override
    public boolean validate(String lastValue) {
        //Always valid
        return true;
    }

    /**
     * The result is null only if the checkbox was not found; collectFormValues skips a null pair.
     */
    @Override
    public Pair<String, String> getUrlParamAndValue() {
        if (checkBox != null)   {
            String value = checkBox.isChecked() ? "true" : "false";
            return Pair.create(urlParam, value);
        } else {
            return null;
        }
    }

    /**
     * The label goes on the checkbox itself, and the call is ignored if the checkbox is missing.
     */
    @Override
    public void setText(CharSequence charSequence) {
        if (checkBox != null)   {
            checkBox.setText(charSequence);
        }
    }
}
