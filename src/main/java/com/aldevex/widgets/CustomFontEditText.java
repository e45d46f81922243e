/*
 * A text input that applies a font named in its layout attributes and shows text containing
 * HTML-like tags as styled text. Each constructor runs the superclass first, then applyAttributes,
 * which loads the typeface through TypefaceLoader. setText runs on every text change, and each new
 * input connection keeps the editor action on the enter key.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;

import com.aldevex.util.TypefaceLoader;
import com.aldevex.StyleableRes;

public class CustomFontEditText extends AppCompatEditText
{
    public CustomFontEditText(Context context)
    {
        super(context);
        applyAttributes(context, null);
    }

    public CustomFontEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public CustomFontEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs)
    {
        // Layout editor previews skip font loading and keep the default typeface.
        if (isInEditMode())
        {
            return;
        }

        // Views built in code pass null attributes, so they keep the default typeface.
        if (attrs != null)
        {

            TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableRes.CustomFontTextView);
            String fontName = a.getString(StyleableRes.CustomFontTextView_fontName);

            Typeface typeface = TypefaceLoader.getTypeface(context, fontName);
            // The typeface is set only when the loader returns one; otherwise the inherited font
            // stays.
            if (typeface != null)
                setTypeface(typeface);

            a.recycle();
        }

    }

    // Clears IME_FLAG_NO_ENTER_ACTION so the keyboard keeps the editor action on its enter key.
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        // The superclass fills outAttrs while it creates the connection, so the flag is cleared
        // afterwards; clearing it first would be overwritten.
        final InputConnection ic = super.onCreateInputConnection(outAttrs);
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return ic;
    }

    @Override
    public void setText(CharSequence text, BufferType type){
        String strText = String.valueOf(text);
        // The whole string must match and . does not cross line breaks, so "Hi <b>x</b>" is parsed
        // as HTML while "a < b" or text over several lines is set as given.
        if(strText.matches(".*\\<[^>]+>.*")){
            // text contains HTML tags
            super.setText(Html.fromHtml(strText), type);
        }
        else{
            // text no HTML tags
            super.setText(text, type);
        }
    }
}
