/*
 * A selectable row with a toggle label and either an editable input or fixed placeholder text.
 * Tapping the row flips its selection; in editable mode typing selects it and clearing the text
 * deselects it. Each selection change is copied to the toggle view and passed to the listener,
 * which a group uses to clear its other rows. The reported value is always the input's text, even
 * when the input is hidden.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.LayoutRes;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.PhoneUtils;

public class FormToggleInputField extends FormRowView
{
    public interface SelectionListener
    {
        void onSelectionChanged(View view, boolean isSelected);
    }

    String toggleText;
    String placeholderText;
    boolean editable;
    /**
     * Receives every setSelected call, including deselects and restores.
     */
    SelectionListener selectionListener;


    public FormToggleInputField(Context context)
    {
        this(context, null);
    }

    public FormToggleInputField(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public FormToggleInputField(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // Editable is still false at this point, so the input starts hidden and the placeholder
        // shown; setEditable changes this afterwards.
        initViews(context);
    }

    void initViews(Context context)
    {
        View.inflate(context, LayoutRes.view_detail_widget_yes_no_button, this);
        // Horizontal replaces the vertical orientation set by the base init.
        setOrientation(HORIZONTAL);

        TextView toggleTextView = findViewById(android.R.id.toggle);
        toggleTextView.setText(toggleText);

        inputView = findViewById(android.R.id.input);
        inputView.setHint(hintText);
        inputView.setVisibility(editable ? View.VISIBLE : View.GONE);

        if (editable)
        {
            inputView.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void afterTextChanged(Editable s)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    if (s != null) FormToggleInputField.this.setSelected(s.length() > 0);
                }
            });
        }

        TextView placeholderTextView = findViewById(android.R.id.text1);
        placeholderTextView.setText(placeholderText);
        placeholderTextView.setVisibility(editable ? View.GONE : View.VISIBLE);

        errorView = findViewById(android.R.id.text2);

        setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Flips the selection, so a second tap deselects.
                FormToggleInputField.this.setSelected(!FormToggleInputField.this.isSelected());
            }
        });
    }

    @Override
    public Pair<String, String> getUrlParamAndValue()
    {
        // For a non-editable row the hidden input holds the value given through setText.
        return Pair.create(urlParam, inputView.getText().toString());
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        if (state instanceof Bundle)
        {
            Bundle b = (Bundle)state;
            if (b.getBoolean("isSelected"))
            {
                // Only a saved true is applied; setSelected notifies the listener, so a restored
                // group clears its other rows.
                setSelected(true);
            }

            state = b.getParcelable("superState");
        }

        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        Bundle b = new Bundle();
        b.putParcelable("superState", super.onSaveInstanceState());
        b.putBoolean("isSelected", isSelected());
        return b;
    }

    public void setEditable(boolean editable)
    {
        this.editable = editable;

        inputView = findViewById(android.R.id.input);
        inputView.setVisibility(this.editable ? View.VISIBLE : View.GONE);

        if (this.editable)
        {
            inputView.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void afterTextChanged(Editable s)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Empty text deselects, so deleting the last character of a name unselects the
                    // row.
                    if (s != null) FormToggleInputField.this.setSelected(s.length() > 0);
                }
            });
        }

        TextView placeholderTextView = findViewById(android.R.id.text1);
        placeholderTextView.setVisibility(this.editable ? View.GONE : View.VISIBLE);
    }

    public void setHintText(String hintText)
    {
        if (editable)
        {
            this.hintText = hintText;
            // In editable mode the text becomes the input's hint; otherwise it is shown as the
            // placeholder.
            setViewText(android.R.id.input, this.hintText);
        }
        else
        {
            this.placeholderText = hintText;
            setViewText(android.R.id.text1, this.placeholderText);
        }
    }

    public void setOnSelectionChangedListener(SelectionListener listener)
    {
        this.selectionListener = listener;
    }

    @Override
    public void setSelected(boolean isSelected)
    {
        super.setSelected(isSelected);

        View toggleView = findViewById(android.R.id.toggle);
        toggleView.setSelected(isSelected);

        // Fires on every call, even when the selection does not change.
        if (selectionListener != null) selectionListener.onSelectionChanged(FormToggleInputField.this, isSelected);
    }

    public void setToggleText(String toggleText)
    {
        this.toggleText = toggleText;
        setViewText(android.R.id.toggle, this.toggleText);
    }

    @Override
    public boolean validate(String text)
    {
        // Rows that are unselected or not editable always pass, so only a selected editable row is
        // checked.
        if (editable && isSelected())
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
                // With minLength 2, "A" fails and "Al" passes; text must not be null on this path.
                if(text.length() < minLength)
                {
                    return false;
                }
            }

        }

        return true;
    }

    void setViewText(int viewId, String text)
    {
        View v = findViewById(viewId);
        if (v != null)
        {
            // EditText is tested first because it is also a TextView: inputs get a hint, other
            // text views get text.
            if (v instanceof EditText)
            {
                ((EditText)v).setHint(text);
            }
            else if (v instanceof TextView)
            {
                ((TextView)v).setText(text);
            }
        }
    }
}
