/*
 * Builds a contact label with a close button. Its text comes from the android:text attribute or
 * from setText, and pressing close hands this chip to the registered listener, which decides what
 * to remove. Read-only mode hides the close button.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.AttrRes;
import com.aldevex.DimenRes;
import com.aldevex.DrawableRes;
import com.aldevex.LayoutRes;
import com.aldevex.StyleableRes;

public class ContactChip extends LinearLayout {
    ChipListener chipListener;
    View closeButton;
    TextView textView;
    CharSequence text;

    public ContactChip(Context context) {
        this(context, null);
    }

    public ContactChip(Context context, AttributeSet attrs) {
        // Uses the contactChipStyle theme attribute as the default style.
        this(context, attrs, AttrRes.contactChipStyle);
    }

    public ContactChip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The initial text is read before inflation so that initView can put it into the label.
        // The typed array is recycled right away.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableRes.ContactChip, defStyleAttr, 0);
        text = a.getText(StyleableRes.ContactChip_android_text);
        a.recycle();
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, LayoutRes.widget_contact_chip, this);
        setBackgroundResource(DrawableRes.bg_widget_contact_chip);

        // Minimum height of 32dp
        float dp = context.getResources().getDisplayMetrics().density;
        // Example: at density 2.0 the minimum height is 64 pixels. The cast truncates fractional
        // pixels.
        int touchSize = (int) (dp * 32);
        setMinimumHeight(touchSize);

        setOrientation(HORIZONTAL);

        int padding = getResources().getDimensionPixelSize(DimenRes.small_padding);
        setPadding(padding, 0, padding, 0);

        // The close button and the label use framework ids in the chip layout, and both are
        // optional.
        closeButton = findViewById(android.R.id.closeButton);
        if(closeButton != null) {
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(chipListener != null) {
                        // Only reports the close; the chip does not remove itself.
                        chipListener.onChipClosed(ContactChip.this);
                    }
                }
            });
        }

        textView = (TextView) findViewById(android.R.id.text1);
        if(textView != null) {
            textView.setText(text);
        }
    }

    public void setChipListener(ChipListener listener) {
        chipListener = listener;
    }

    public void setIsReadOnly(boolean isReadOnly) {
        if(closeButton != null) {
            closeButton.setVisibility(isReadOnly ? GONE : VISIBLE);
        }
    }

    public void setText(CharSequence text) {
        // A null text is stored but leaves the label's current text unchanged.
        this.text = text;

        if(textView != null && text != null) {
            textView.setText(text);
        }
    }

    public interface ChipListener {
        void onChipClosed(ContactChip chip);
    }
}
