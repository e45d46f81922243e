/*
 * A LinearLayout whose translation can be set as a fraction of its own width or height, so a slide
 * does not depend on the view's size. If the view has no size yet, the fraction is stored and a
 * one-shot pre-draw listener reapplies it once layout has happened.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class SlideLinearLayout extends LinearLayout {
    /**
     * Last fraction requested; the getter returns it even before it has been applied.
     */
    float xFraction = 0;
    float yFraction = 0;
    /**
     * One field serves both axes: while a listener is pending, the other setter only stores its
     * fraction.
     */
    ViewTreeObserver.OnPreDrawListener preDrawListener = null;

    public float getXFraction() {
        return xFraction;
    }

    public float getYFraction() {
        return yFraction;
    }

    public void setXFraction(float xFraction) {
        this.xFraction = xFraction;
        // Width 0 means no layout yet; translating now would give 0 whatever the fraction.
        if(getWidth() == 0) {
            if(this.preDrawListener == null) {
                this.preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removes itself before reapplying; if the width is still 0, the setter
                        // registers a fresh listener for the next frame.
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        preDrawListener = null;
                        // Uses the latest stored fraction, so several calls made before layout
                        // reduce to the last one.
                        setXFraction(SlideLinearLayout.this.xFraction);
                        // Returning true lets this frame draw.
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
        } else {
            // Example: width 400 and fraction -0.5 give translationX -200.
            setTranslationX(getWidth() * xFraction);
        }
    }

    public void setYFraction(float yFraction) {
        this.yFraction = yFraction;
        if(getHeight() == 0) {
            if(this.preDrawListener == null) {
                this.preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        preDrawListener = null;
                        setYFraction(SlideLinearLayout.this.yFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
        } else {
            // Example: height 300 and fraction 1 give translationY 300, one full height down.
            setTranslationY(getHeight() * yFraction);
        }
    }

    public SlideLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SlideLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideLinearLayout(Context context) {
        super(context);
    }
}
