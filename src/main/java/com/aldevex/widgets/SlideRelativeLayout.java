/*
 * A RelativeLayout whose translation is set as a fraction of its own width or height, so a slide
 * does not depend on the view's size. Before the view has a size, the fraction is stored and a
 * one-shot pre-draw listener reapplies it after layout.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

public class SlideRelativeLayout extends RelativeLayout {
    /**
     * Last fraction requested; the getter returns it even before it has been applied.
     */
    float xFraction = 0;
    float yFraction = 0;
    /**
     * Shared by both axes: while one listener is pending, the other setter only stores its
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
        // A width of 0 means the view is not laid out yet, and any translation would come out as
        // 0.
        if(getWidth() == 0) {
            if(this.preDrawListener == null) {
                this.preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Unregisters itself first; if the width is still 0, the setter adds a new
                        // listener for the next frame.
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        preDrawListener = null;
                        // Reads the field, so only the most recent fraction set before layout is
                        // applied.
                        setXFraction(SlideRelativeLayout.this.xFraction);
                        // Returning true lets the pending frame draw.
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
        } else {
            // Example: width 600 and fraction 0.25 give translationX 150.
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
                        setYFraction(SlideRelativeLayout.this.yFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
        } else {
            // Example: height 200 and fraction -1 give translationY -200, one full height up.
            setTranslationY(getHeight() * yFraction);
        }
    }

    public SlideRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SlideRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideRelativeLayout(Context context) {
        super(context);
    }
}
