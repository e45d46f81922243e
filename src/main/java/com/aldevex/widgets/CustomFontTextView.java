/*
 * A text label that applies a font named in layout attributes and shows text containing tags as
 * parsed HTML. It also sets start, end, top and bottom compound drawables from attributes. Each
 * constructor runs the superclass, then applyAttributes, which reads one TypedArray, applies the
 * typeface and passes the same array to applyCompoundDrawables before recycling it. Views created
 * without attributes get neither a custom font nor drawables.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import com.aldevex.util.TypefaceLoader;
import com.aldevex.StyleableRes;

public class CustomFontTextView extends AppCompatTextView {
    public CustomFontTextView(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs)
    {
        // In the layout editor preview no font or drawables are applied.
        if (isInEditMode())
        {
            return;
        }

        if (attrs != null)
        {
            TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableRes.CustomFontTextView);
            String fontName = a.getString(StyleableRes.CustomFontTextView_fontName);
            Typeface typeface = TypefaceLoader.getTypeface(context, fontName);

            if (typeface != null)
                setTypeface(typeface);

            // The drawables are read from the array a, so this call must come before a.recycle(),
            // after which the array can no longer be read.
            applyCompoundDrawables(context, a);
            a.recycle();
        }

    }

    @Override
    public void setText(CharSequence text, BufferType type){
        // A null text is tested as the empty string, so it skips HTML parsing and null is passed
        // to the superclass unchanged.
        String strText = text == null ? "" : String.valueOf(text);
        // Only a whole single-line string holding a <...> tag is parsed with Html.fromHtml; any
        // other text is set as given.
        if(strText.matches(".*\\<[^>]+>.*")){
            // text contains HTML tags
            super.setText(Html.fromHtml(strText), type);
        }
        else{
            // text no HTML tags
            super.setText(text, type);
        }
    }


    /**
     * Fills the four relative compound drawables from the attribute array; a side whose drawable
     * stays null shows no drawable.
     */
    private void applyCompoundDrawables(Context context, TypedArray a) {
        Drawable drawableStart;
        Drawable drawableEnd;
        Drawable drawableTop;
        Drawable drawableBottom;
        // From Lollipop on, the array inflates the drawables itself; older versions look up each
        // resource id and load it through AppCompatResources, which can also load vector drawables
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawableStart = a.getDrawable(StyleableRes.VectorDrawableButton_drawableStartCompat);
            drawableEnd = a.getDrawable(StyleableRes.VectorDrawableButton_drawableEndCompat);
            drawableTop = a.getDrawable(StyleableRes.VectorDrawableButton_drawableTopCompat);
            drawableBottom = a.getDrawable(StyleableRes.VectorDrawableButton_drawableBottomCompat);
        } else {
            // An unset attribute returns the default -1. Only ids above 1 are loaded, and any
            // other value leaves that side null; the same check repeats for end, top and bottom.
            int drawableStartId = a.getResourceId(StyleableRes.VectorDrawableButton_drawableStartCompat, -1);
            if(drawableStartId > 1){
                drawableStart = AppCompatResources.getDrawable(context, drawableStartId);
            }
            else{
                drawableStart = null;
            }

            int drawableEndId = a.getResourceId(StyleableRes.VectorDrawableButton_drawableEndCompat, -1);
            if(drawableEndId > 1){
                drawableEnd = AppCompatResources.getDrawable(context, drawableEndId);
            }
            else{
                drawableEnd = null;
            }

            int drawableTopId = a.getResourceId(StyleableRes.VectorDrawableButton_drawableTopCompat, -1);
            if(drawableTopId > 1){
                drawableTop = AppCompatResources.getDrawable(context, drawableTopId);
            }
            else{
                drawableTop = null;
            }

            int drawableBottomId = a.getResourceId(StyleableRes.VectorDrawableButton_drawableBottomCompat, -1);
            if(drawableBottomId > 1){
                drawableBottom = AppCompatResources.getDrawable(context, drawableBottomId);
            }
            else{
                drawableBottom = null;
            }

        }

        // Start and end are set as relative drawables, so they map to left and right by the
        // layout direction once it is resolved. In RTL the start drawable goes on the right.
        // Displays the drawables.
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(this,
                drawableStart,
                drawableTop,
                drawableEnd,
                drawableBottom);
    }


}
