/*
 * Shows a label in a TextSwitcher next to an indeterminate spinner, and toggles a loading state
 * that shows or hides the spinner while the switcher animates to new text. The three-argument
 * constructor reads text, size, color, progress color and the initial loading state from styled
 * attributes. initView then inflates the layout, applies these values to the two inner TextViews
 * and the spinner, and sets the starting state; the other constructors pass through it. The text
 * field holds the label that setIsLoading shows, and showLoading puts it back after showing a
 * loading message. onMeasure keeps the spinner square and as tall as the switcher.
 */
package com.aldevex.widgets;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldevex.AttrRes;
import com.aldevex.ColorResources;
import com.aldevex.DimenRes;
import com.aldevex.LayoutRes;
import com.aldevex.StyleableRes;
import com.aldevex.ViewIds;

public class ProgressTextView extends LinearLayout {

    protected TextSwitcher textSwitcher;
    protected ProgressBar progressBar;

    // Attributes
    private float textSize;
    /**
     * Applied to both inner TextViews and, through applyTextColor, to the spinner as well.
     */
    private int textColor;
    /**
     * Falls back to the text color when the attribute is absent.
     */
    private int progressColor;
    /**
     * Label restored after a loading message; null when no android:text attribute is given.
     */
    private CharSequence text;
    
    public ProgressTextView(Context context) {
        this(context, null, AttrRes.progressTextViewStyle);
    }
    
    /**
     * Sets both inner TextViews in raw pixels, since textSize holds a resolved dimension.
     */
    private void updateTextSize() {
        ((TextView) findViewById(ViewIds.original_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        ((TextView) findViewById(ViewIds.loading_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Does nothing until the spinner has been found; alpha 195 of 255 with SRC_IN replaces the
     * drawable's color while keeping its shape.
     */
    private void setProgressColor(int progressColor) {
        if (this.progressBar != null) {
            Drawable drawable = this.progressBar.getIndeterminateDrawable();
            if (drawable != null) {
                drawable.setColorFilter(Color.argb(195, Color.red(progressColor), Color.green(progressColor), Color.blue(progressColor)), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    protected void initView(Context context, boolean initialLoadingState) {
        // Inflates into this view, so the layout's views become its children and findViewById can
        // reach them.
        inflate(context, LayoutRes.widget_progress_text_view, this);

        this.textSwitcher = (TextSwitcher) findViewById(ViewIds.text_switcher);
        this.progressBar = (ProgressBar) findViewById(ViewIds.progress_spinner);

        ((TextView) findViewById(ViewIds.original_text)).setText(this.text);

        applyTextColor();
        updateTextSize();
        // Runs after applyTextColor, so the spinner ends up with progressColor rather than the
        // text color.
        setProgressColor(this.progressColor);

        // With false, new text slides in from the right and old text slides out to the left.
        Animation in = AnimationUtils.makeInAnimation(context, false);
        Animation out = AnimationUtils.makeOutAnimation(context, false);

        this.textSwitcher.setInAnimation(in);
        this.textSwitcher.setOutAnimation(out);

        // Only CHANGE_APPEARING stays on, so siblings animate when a view is added, while views
        // themselves appear and vanish at once.
        LayoutTransition transitions = new LayoutTransition();
        // disable growing/shrinking after layout
        transitions.disableTransitionType(LayoutTransition.CHANGING);
        // explicitly enable change-appearing
        transitions.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        // explicitly disable remaining animation types
        transitions.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        transitions.disableTransitionType(LayoutTransition.APPEARING);
        transitions.disableTransitionType(LayoutTransition.DISAPPEARING);
        this.textSwitcher.setLayoutTransition(transitions);

        // Called last, after the switcher and spinner exist, so both null checks in showLoading
        // pass.
        setIsLoading(initialLoadingState);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures first, so the switcher's measured height is known.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.progressBar != null && this.textSwitcher != null) {
            ViewGroup.LayoutParams layoutParams = this.progressBar.getLayoutParams();
            // Example: a switcher measured 42 px tall gives a 42 x 42 spinner; setLayoutParams
            // requests another layout pass to apply it.
            layoutParams.width = this.textSwitcher.getMeasuredHeight();
            layoutParams.height = this.textSwitcher.getMeasuredHeight();
            this.progressBar.setLayoutParams(layoutParams);
        }
    }

    public void setIsLoading(boolean loading) {
        // Shows the stored label: the XML attribute text or the last text set.
        showLoading(loading, this.text);
    }

    public void setText(CharSequence text) {
        this.text = text;
        // The null check covers calls made before initView has found the switcher; the field is
        // still stored.
        if (this.textSwitcher != null) {
            this.textSwitcher.setText(text);
        }
        invalidate();
    }
    
    public void setTextColor(int textColor) {
        this.textColor = textColor;
        // Also recolors the spinner with the new text color, replacing any progressColor.
        applyTextColor();
    }

    public ProgressTextView(Context context, AttributeSet attrs) {
        this(context, attrs, AttrRes.progressTextViewStyle);
    }

    public ProgressTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources res = context.getResources();

        // defStyle is the style attribute to fall back on; 0 means no default style resource.
        TypedArray ta = context.obtainStyledAttributes(attrs, StyleableRes.ProgressTextView, defStyle, 0);

        this.text = ta.getText(StyleableRes.ProgressTextView_android_text);
        // The fallback is the normal_text_size dimension, already resolved to pixels.
        this.textSize = ta.getDimension(StyleableRes.ProgressTextView_android_textSize, res.getDimension(DimenRes.normal_text_size));
        this.textColor = ta.getColor(StyleableRes.ProgressTextView_android_textColor, ContextCompat.getColor(context, ColorResources.default_text));
        this.progressColor = ta.getColor(StyleableRes.ProgressTextView_progressColor, this.textColor);

        boolean isLoading = ta.getBoolean(StyleableRes.ProgressTextView_isLoading, false);
        // Recycled before initView, which only reads the fields copied out above.
        ta.recycle();
        initView(context, isLoading);
    }

    private void applyTextColor() {
        ((TextView) findViewById(ViewIds.original_text)).setTextColor(this.textColor);
        ((TextView) findViewById(ViewIds.loading_text)).setTextColor(this.textColor);
        setProgressColor(this.textColor);
    }

    public void setTextSizeValue(int unit, int size) {
        // size is stored and applied as pixels whatever unit is passed.
        this.textSize = size;
        updateTextSize();
    }

    /**
     * Example: with text "Price", showLoading(true, "Loading") shows the spinner and "Loading",
     * then text is "Price" again, so setIsLoading(false) shows "Price". With loading false,
     * loadingText becomes the stored label.
     */
    public void showLoading(boolean loading, CharSequence loadingText) {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        // A loading message is only shown; the stored label stays for setIsLoading(false).
        CharSequence label = this.text;
        setText(loadingText);
        if (loading) {
            this.text = label;
        }
    }

}
