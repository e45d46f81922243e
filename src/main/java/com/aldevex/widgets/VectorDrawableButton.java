/*
 * Button whose start, end, top and bottom compound drawables come from custom attributes, so
 * vector resources can be used on any API level. Both constructors that take attributes run
 * applyAttributes after the superclass has set up; the context-only constructor sets no drawables.
 * The drawables are then handed to the relative setter, so start and end follow the layout
 * direction.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.aldevex.StyleableRes;

import androidx.core.widget.TextViewCompat;

/**
 * Button that loads its compound drawables (vector drawables included) from custom
 * start/end/top/bottom attributes, honouring the layout direction.
 */
public class VectorDrawableButton extends AppCompatButton {
    public VectorDrawableButton(Context context) {
        super(context);
    }

    public VectorDrawableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public VectorDrawableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        if(attrs != null) {
            // Recycled only after all four drawables have been read and set below.
            TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableRes.VectorDrawableButton);

            Drawable drawableStart = null;
            Drawable drawableEnd = null;
            Drawable drawableBottom = null;
            Drawable drawableTop = null;

            // From Lollipop on, TypedArray.getDrawable inflates vector resources itself; older
            // platforms load each drawable by resource ID through AppCompatResources.getDrawable,
            // which can inflate vectors there.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                drawableStart = a.getDrawable(StyleableRes.VectorDrawableButton_drawableStartCompat);
                drawableEnd = a.getDrawable(StyleableRes.VectorDrawableButton_drawableEndCompat);
                drawableTop = a.getDrawable(StyleableRes.VectorDrawableButton_drawableTopCompat);
                drawableBottom = a.getDrawable(StyleableRes.VectorDrawableButton_drawableBottomCompat);
            } else {
                // A missing attribute yields the -1 default, and only IDs greater than 1 are
                // loaded; anything else leaves that side null, meaning no drawable on that side.
                int drawableStartID = a.getResourceId(StyleableRes.VectorDrawableButton_drawableStartCompat, -1);
                if(drawableStartID > 1) {
                    drawableStart = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, drawableStartID);
                }

                int drawableEndID = a.getResourceId(StyleableRes.VectorDrawableButton_drawableEndCompat, -1);
                if(drawableEndID > 1) {
                    drawableEnd = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, drawableEndID);
                }

                int drawableTopID = a.getResourceId(StyleableRes.VectorDrawableButton_drawableTopCompat, -1);
                if(drawableTopID > 1) {
                    drawableTop = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, drawableTopID);
                }

                int drawableBottomID = a.getResourceId(StyleableRes.VectorDrawableButton_drawableBottomCompat, -1);
                if(drawableBottomID > 1) {
                    drawableBottom = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, drawableBottomID);
                }
            }


            // The Compat attributes use start and end, so the relative setter is used and the
            // platform places them once the layout direction is resolved.
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(this, drawableStart, drawableTop, drawableEnd, drawableBottom);

            a.recycle();
        }
    }

}
