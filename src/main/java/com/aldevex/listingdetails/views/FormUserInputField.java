/*
 * Plain text row whose typed value is reported under its URL parameter. Validation checks the
 * configured type, which is phone, email or minimum length, and lets any other type pass.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.LinearLayout;

import com.aldevex.LayoutRes;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.PhoneUtils;

public class FormUserInputField extends FormRowView
{
    public FormUserInputField(Context context)
    {
        this(context, null);
    }

    public FormUserInputField(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public FormUserInputField(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    void initViews(Context context)
    {
        LinearLayout.inflate(context, LayoutRes.view_user_input_field, this);

        inputView = findViewById(android.R.id.input);
        // Here text1 is the error line, not a value display.
        errorView = findViewById(android.R.id.text1);
    }

    @Override
    public Pair<String, String> getUrlParamAndValue()
    {
        return Pair.create(urlParam, (inputView).getText().toString());
    }

    @Override
    public boolean validate(String text)
    {
        // Empty optional input passes at once; required input or any typed text is checked, so
        // with type "length" and minLength 3, "ab" fails while an optional empty field passes.
        if (required || TextUtils.isEmpty(text) == false)
        {
            if ("phone".equalsIgnoreCase(validationType))
            {
                return PhoneUtils.isValidPhoneNumber(text, true);
            }
            else if ("email".equalsIgnoreCase(validationType))
            {
                return EmailValidator.isValidEmail(text);
            }
            else if ("length".equalsIgnoreCase(validationType))
            {
                if (text.length() < minLength)
                {
                    return false;
                }
            }
        }

        return true;
    }
}
