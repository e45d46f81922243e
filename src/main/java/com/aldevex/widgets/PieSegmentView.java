/*
 * Draws a pie segment as a determinate ProgressBar out of 100 whose progress drawable is a colored
 * GradientDrawable. The portion comes from XML or setPiePortion and is halved into progress,
 * initProgressDrawable applies the color and progress, and rotation and scaling move the segment
 * into place.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.aldevex.DrawableRes;
import com.aldevex.StyleableRes;

public class PieSegmentView extends ProgressBar {

    private int piePortion;
    private int segmentColor;

    public PieSegmentView(Context context) {
        super(context);
        initProgressDrawable();
    }

    public PieSegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attrArray = context.getTheme().obtainStyledAttributes(attrs, StyleableRes.MortgageCalculatorGraphView, 0, 0);

        try {
            segmentColor = attrArray.getInteger(StyleableRes.MortgageCalculatorGraphView_mc_color, 0);
            // The portion is halved before use: an attribute of 45 gives 22.5, which rounds to 23
            // of 100.
            piePortion = portionToProgress(attrArray.getInteger(StyleableRes.MortgageCalculatorGraphView_mc_progress, 0));
        } finally {
            attrArray.recycle();
        }

        initProgressDrawable();
    }

    private int portionToProgress(double portion) {
        return (int)Math.round(portion * 0.5);
    }

    private void initProgressDrawable() {
        // When the one-argument constructor calls this, segmentColor and piePortion are still 0.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        setIndeterminate(false);
        setMax(100);
        setProgress(piePortion);

        GradientDrawable pie = (GradientDrawable) ContextCompat.getDrawable(getContext(), DrawableRes.mc_pie);
        pie.setColor(segmentColor);
        setProgressDrawable(pie);
    }

    public void rotateBy(float degrees) {
        // Sets an absolute rotation, not a cumulative one: calling rotateBy(30) twice leaves -30
        // degrees.
        setRotation(-1 * degrees);
    }

    public void animateScale(float scale) {
        Animation animation = new PieScaleAnimation(scale, getWidth());
        // Zero duration with fill-after applies the scale at once and keeps it after the animation
        // ends.
        animation.setDuration(0);
        animation.setFillAfter(true);
        startAnimation(animation);
    }

    public int getPiePortion() {
        return piePortion;
    }

    public void setPiePortion(double perc) {
        this.piePortion = portionToProgress(perc);
        setProgress(piePortion);
    }

    public void setSegmentColor(int color) {
        GradientDrawable pie = (GradientDrawable) getProgressDrawable();
        if (pie != null) {
            pie.setColor(color);
        }
    }

    public void setFull() {
        // Sets progress straight to the maximum, bypassing the halving done in setPiePortion.
        piePortion = 100;
        setProgress(piePortion);
    }

    class PieScaleAnimation extends Animation {
        private float scale;
        private float viewWidth;

        public PieScaleAnimation(float iScale, float iWidth) {
            scale = iScale;
            viewWidth = iWidth;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            final Matrix matrix = transformation.getMatrix();
            // Scales about the origin, then shifts vertically: a width of 200 at scale 2 moves by
            // (100 - 200) / 2 = -50.
            matrix.postScale(scale, scale);
            matrix.postTranslate(0, ((viewWidth / scale) - viewWidth)/2.0f);
        }

        @Override
        public boolean willChangeTransformationMatrix() {
            return true;
        }
    }
}
