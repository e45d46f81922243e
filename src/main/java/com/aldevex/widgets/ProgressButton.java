/*
 * Wraps a Button with a TextSwitcher label and a progress spinner, all configured from style
 * attributes. The constructor collects text, size, color, padding, background and flags, and
 * initView inflates the layout and applies them; clicks and the enabled state go to the inner
 * button. setLoadingState toggles the spinner and switches the visible text, while the text field
 * keeps the label that setIsLoading shows.
 */
package com.aldevex.widgets;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldevex.AttrRes;
import com.aldevex.ColorResources;
import com.aldevex.DimenRes;
import com.aldevex.LayoutRes;
import com.aldevex.StyleableRes;
import com.aldevex.ViewIds;

public class ProgressButton extends RelativeLayout {

    private ProgressBar progressSpinner;
    private CharSequence text;
    private float textSize;
    private int textColor;
    private TextSwitcher textSwitcher;
    private Button button;

    public ProgressButton(Context context) {
        this(context, null);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        this(context, attrs, AttrRes.progressTextViewStyle);
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources res = context.getResources();
        TypedArray attrArr = context.obtainStyledAttributes(attrs, StyleableRes.ProgressTextView, defStyle, 0);
        text = attrArr.getText(StyleableRes.ProgressTextView_android_text);
        // Size and color fall back to app resources when the attributes are absent; the size is
        // kept in pixels.
        textSize = attrArr.getDimension(StyleableRes.ProgressTextView_android_textSize, res.getDimension(DimenRes.normal_text_size));
        textColor = attrArr.getColor(StyleableRes.ProgressTextView_android_textColor, ContextCompat.getColor(context, ColorResources.default_text));
        attrArr.getColor(StyleableRes.ProgressTextView_progressColor, textColor);
        boolean isLoading = attrArr.getBoolean(StyleableRes.ProgressTextView_isLoading, false);
        // Padding from the attributes goes to the inner button, and the container's own padding is
        // zeroed below.
        float buttonPadding = attrArr.hasValue(StyleableRes.ProgressTextView_android_padding) ? attrArr.getDimension(StyleableRes.ProgressTextView_android_padding, 0) : 0;
        Drawable buttonBackground = attrArr.hasValue(StyleableRes.ProgressTextView_buttonBackground) ? attrArr.getDrawable(StyleableRes.ProgressTextView_buttonBackground) : null;
        boolean hideShadow = attrArr.getBoolean(StyleableRes.ProgressTextView_hideShadow, false);
        setPadding(0, 0, 0, 0);
        attrArr.recycle();

        initView(context, isLoading, hideShadow, (int) buttonPadding, buttonBackground);
    }

    protected void initView(Context context, boolean isLoading, boolean hideShadow, int buttonPadding, Drawable buttonBackground) {
        ProgressButton.inflate(context, LayoutRes.widget_progress_button, this);
        textSwitcher = (TextSwitcher) findViewById(ViewIds.text_switcher);
        progressSpinner = (ProgressBar) findViewById(ViewIds.progress_spinner);
        button = (Button) findViewById(ViewIds.button);
        if (buttonBackground != null) {
            button.setBackground(buttonBackground);
        }
        if (buttonPadding > 0) {
            button.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        }
        // hideShadow removes the inner button's top and bottom margins by editing its layout
        // params in place.
        if (hideShadow) {
            MarginLayoutParams mp = (MarginLayoutParams)button.getLayoutParams();
            mp.topMargin = 0;
            mp.bottomMargin = 0;
        }

        ((TextView)findViewById(ViewIds.original_text)).setText(text);
        applyTextColors();
        applyTextSize();

        // New text slides in from the right and old text slides out to the left whenever the
        // switcher text changes.
        Animation in = AnimationUtils.makeInAnimation(context, false);
        Animation out = AnimationUtils.makeOutAnimation(context, false);
        textSwitcher.setInAnimation(in);
        textSwitcher.setOutAnimation(out);

        LayoutTransition lt = new LayoutTransition();
        // Only CHANGE_APPEARING is enabled, so when a view appears the other views animate into
        // place, and no other layout change is animated.
        lt.disableTransitionType(LayoutTransition.CHANGING);
        lt.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        lt.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        lt.disableTransitionType(LayoutTransition.APPEARING);
        lt.disableTransitionType(LayoutTransition.DISAPPEARING);
        textSwitcher.setLayoutTransition(lt);

        // Called after the text is set on original_text, so the switcher starts from the stored
        // label.
        setIsLoading(isLoading);

        // Elevation exists from API 21; it lifts the spinner and the text above the button.
        if (Build.VERSION.SDK_INT >= 21) {
            progressSpinner.setElevation(getResources().getDimension(DimenRes.above_button_elevation));
            textSwitcher.setElevation(getResources().getDimension(DimenRes.above_button_elevation));
        }
    }

    private void applyTextSize() {
        TextView tv = (TextView) findViewById(ViewIds.original_text);
        // Pixels are used because getDimension already converted the attribute, and the default sp
        // unit would scale it a second time.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        tv = (TextView) findViewById(ViewIds.loading_text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the inner button is enabled or disabled; the container's own enabled state stays as
        // it was.
        button.setEnabled(enabled);
    }

    public void setIsLoading(boolean loading) {
        // The text passed in is the stored label (the attribute text or the last text set), so
        // loading shows the spinner without changing the label.
        setLoadingState(loading, text);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Clicks are delivered by the inner button, so the listener receives that Button as its
        // view.
        button.setOnClickListener(listener);
    }

    public void setText(CharSequence value) {
        text = value;
        // Guards against calls made before initView has found the switcher.
        if (textSwitcher != null) {
            textSwitcher.setText(value);
        }
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        applyTextColors();
    }

    private void applyTextColors() {
        TextView tv = (TextView) findViewById(ViewIds.original_text);
        tv.setTextColor(textColor);

        tv = (TextView) findViewById(ViewIds.loading_text);
        tv.setTextColor(textColor);

        // The spinner is tinted with the text color as well.
        setProgressColor(textColor);
    }

    private void setProgressColor(int color) {
        if (progressSpinner != null) {
            Drawable progressDrawable = progressSpinner.getIndeterminateDrawable();
            if (progressDrawable != null) {
                int red = Color.red(color);
                int green = Color.green(color);
                int blue = Color.blue(color);
                // Alpha is fixed at 195 and the color's own alpha is dropped: 0xFF336699 becomes
                // argb(195, 0x33, 0x66, 0x99), applied with SRC_IN.
                progressDrawable.setColorFilter(Color.argb(195, red, green, blue), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Example: with the label Save, setLoadingState(true, "Saving") shows Saving and the spinner
     * while text stays Save, and setIsLoading(false) then shows Save again. With isLoading false,
     * originalText becomes the new label.
     */
    public void setLoadingState(boolean isLoading, CharSequence originalText) {
        if (progressSpinner != null) {
            progressSpinner.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }

        // A loading message is only shown; the stored label stays, so setIsLoading(false) shows
        // the label again.
        CharSequence label = text;
        setText(originalText);
        if (isLoading) {
            text = label;
        }
    }

    public void setTypefaceForChildren(Typeface typeface, int style) {
        // The switcher holds two text views, one shown and one for the next text, and both get the
        // style so it survives a switch; a null typeface keeps each view's current face.
        View child = textSwitcher.getChildAt(0);
        if (child != null && child instanceof TextView) {
            Typeface updated = typeface != null ? typeface : ((TextView)child).getTypeface();
            ((TextView)child).setTypeface(updated, style);
        }

        child = textSwitcher.getChildAt(1);
        if (child != null && child instanceof TextView) {
            Typeface updated = typeface != null ? typeface : ((TextView)child).getTypeface();
            ((TextView)child).setTypeface(updated, style);
        }
    }
}
