/*
 * Draws a white, shadowed wedge over the bottom of the image, rising toward the right edge. The
 * outline is rebuilt from the measured size on each changed layout and painted after the image in
 * onDraw, so it covers it.
 */
package com.aldevex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CoveredImageView extends AppCompatImageView {
    Path outlinePath;
    Paint paint;
    Point startPoint;
    Point cornerPoint;
    Point endPoint;

    /**
     * Static, so every instance shares it; each constructor overwrites it with its own context's
     * density.
     */
    static float density = 1f;

    public CoveredImageView(Context context) {
        this(context, null);
    }

    public CoveredImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CoveredImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        outlinePath = new Path();
        paint = new Paint();
        startPoint = new Point();
        cornerPoint = new Point();
        endPoint = new Point();

        // Software rendering lets the paint's shadow layer appear on the path;
        // hardware-accelerated drawing does not support shadow layers on shapes on older platform
        // versions.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    void buildPath() {
        Point ip = new Point();
        ip.x = 0;
        ip.y = 0;

        int dp10 = (int)(10 * density);
        paint.setColor(0xffffffff);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        paint.setShadowLayer(dp10, 0, -1, 0xaa000000);

        // With density 2, dp10 is 20: for a 300 by 200 view the wedge runs from (-20, 200) up to
        // (320, 96), down to (320, 200) and (320, 220), then back to (-20, 220), so it overruns
        // the left, right and bottom edges.
        ip.x -= dp10;

        int width = getMeasuredWidth();
        width += dp10;
        int height = getMeasuredHeight();
        startPoint.set(ip.x, height);
        cornerPoint.set(width, height - (int) (52 * density));
        endPoint.set(width, height);

        // The path is reset first, so each layout change draws a single wedge.
        outlinePath.reset();
        outlinePath.setFillType(Path.FillType.EVEN_ODD);
        outlinePath.moveTo(startPoint.x, startPoint.y);
        outlinePath.lineTo(cornerPoint.x, cornerPoint.y);
        outlinePath.lineTo(endPoint.x, endPoint.y);
        outlinePath.lineTo(endPoint.x, endPoint.y + dp10);
        outlinePath.lineTo(startPoint.x, startPoint.y + dp10);
        outlinePath.close();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawPath(outlinePath, paint);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            buildPath();
        }
    }
}
