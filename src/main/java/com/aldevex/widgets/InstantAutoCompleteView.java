/*
 * Provides an autocomplete text field that offers suggestions as soon as it gains focus, even when
 * empty. It keeps the keyboard's enter action and can take optional start and end drawables from
 * custom XML attributes.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.widget.TextViewCompat;

import com.aldevex.StyleableRes;

public class InstantAutoCompleteView
extends AppCompatAutoCompleteTextView {
    public InstantAutoCompleteView(Context context) {
        super(context);
    }

    public InstantAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initDrawables(context, attrs);
    }

    public InstantAutoCompleteView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        this.initDrawables(context, attrs);
    }

    /**
     * Only the constructors that receive attributes call this. On API 21+ the drawables are read
     * directly; older versions resolve the resource id through AppCompatResources, which can
     * inflate vector drawables there. A missing attribute yields -1 and so no drawable.
     */
    private void initDrawables(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs, StyleableRes.InstantAutoCompleteView);
        Drawable start;
        Drawable end;
        if (Build.VERSION.SDK_INT >= 21) {
            start = typedArray.getDrawable(StyleableRes.InstantAutoCompleteView_drawableStartCompat);
            end = typedArray.getDrawable(StyleableRes.InstantAutoCompleteView_drawableEndCompat);
        } else {
            int startId = typedArray.getResourceId(StyleableRes.InstantAutoCompleteView_drawableStartCompat, -1);
            start = startId > 1 ? AppCompatResources.getDrawable(context, startId) : null;
            int endId = typedArray.getResourceId(StyleableRes.InstantAutoCompleteView_drawableEndCompat, -1);
            end = endId > 1 ? AppCompatResources.getDrawable(context, endId) : null;
        }
        // The start and end drawables are set as relative drawables, so each appears on its
        // logical side once the layout direction is resolved.
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(this, start, null, end, null);
        // The TypedArray goes back to the pool here and must not be read after this call.
        typedArray.recycle();
    }

    /**
     * Empty text counts as enough to filter, so suggestions can appear before anything is typed;
     * for non-empty text the threshold check in the superclass applies.
     */
    @Override
    public boolean enoughToFilter() {
        if (TextUtils.isEmpty(this.getText())) {
            return true;
        }
        return super.enoughToFilter();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection initialConnection = super.onCreateInputConnection(outAttrs);
        // clear IME_FLAG_NO_ENTER_ACTION so the enter key keeps its action
        outAttrs.imeOptions &= -1073741825;
        return initialConnection;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Filtering starts on focus with the current text, only when an adapter is set; together
        // with enoughToFilter, this lets an empty field open its dropdown right away.
        if (focused && this.getAdapter() != null) {
            this.performFiltering(this.getText(), 0);
        }
    }
}
