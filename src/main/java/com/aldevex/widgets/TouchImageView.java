/*
 * Lays a zoom matrix over the image matrix of the WebImage it extends. Pinches go to a scale
 * detector, and drags and taps go to a gesture detector. Every zoom change passes through
 * fixTranslation, which holds the image against the view's edges and snaps back to the fitted
 * state at scale 1. getDisplayedImageRect maps the drawable through both matrices, so edge checks,
 * tap hits and pager scrolling all use one rectangle.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * A downloaded image that can be zoomed (pinch, or double tap for 2.5x and back) and panned while
 * zoomed. While zoomed it scrolls horizontally until its edge, so a pager turns the page only
 * then. A tap outside the drawn image is reported to the OnOutsideImageListener.
 */
public class TouchImageView extends WebImage {

    public interface OnOutsideImageListener {
        void onOutsideImage();
    }

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    /**
     * The zoom on top of the fitted image; identity means unzoomed. Only equal x and y factors are
     * ever applied, so MSCALE_X is the zoom level.
     */
    private final Matrix zoomMatrix = new Matrix();
    private final float[] values = new float[9];
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private OnOutsideImageListener outsideImageListener;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float factor = detector.getScaleFactor();
                // Kept between the fitted size and MAX_SCALE.
                factor = Math.max(1f / scale, Math.min(factor, MAX_SCALE / scale));
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fixTranslation();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (isZoomed()) {
                    // The distances are old position minus new, so they are negated to move the
                    // image with the finger. Unzoomed drags return false and move nothing.
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    fixTranslation();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (isZoomed()) {
                    // The zoom branch scales about the tap point, so the tapped spot stays under
                    // the finger until fixTranslation clamps it.
                    zoomMatrix.reset();
                } else {
                    zoomMatrix.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
                    fixTranslation();
                }
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF imageRect = getDisplayedImageRect();
                // With no drawable, every tap counts as outside. Without a listener, or for a tap
                // on the image, the view's normal click runs.
                if (outsideImageListener != null && (imageRect == null || !imageRect.contains(e.getX(), e.getY()))) {
                    outsideImageListener.onOutsideImage();
                    return true;
                }
                return performClick();
            }
        });
    }

    public void setOnOutsideImageListener(OnOutsideImageListener listener) {
        this.outsideImageListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Field initializers run only after the super constructor returns, so zoomMatrix can still
        // be null here although it is final.
        super.setImageDrawable(drawable);
        // A new image starts unzoomed. (Called by the super constructor before init, too.)
        if (zoomMatrix != null) {
            zoomMatrix.reset();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and returning true keeps the whole gesture with this
        // view. A parent pager decides through canScrollHorizontally instead.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.save();
        // The zoom is applied before the ImageView draws with its own image matrix; restore keeps
        // the zoom out of anything drawn afterwards.
        canvas.concat(zoomMatrix);
        super.onDraw(canvas);
        canvas.restore();
    }

    /**
     * While zoomed: true when the image reaches past the view's edge on that side (direction < 0:
     * the left edge, > 0: the right edge).
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!isZoomed()) {
            return false;
        }
        RectF rect = getDisplayedImageRect();
        if (rect == null) {
            return false;
        }
        if (direction < 0) {
            // The one-pixel margin absorbs float rounding after fixTranslation has set an edge
            // exactly on the view's border. With width 1000, a right edge at 1000.4 reports no
            // further scrolling.
            return rect.left < -1f;
        }
        return rect.right > getWidth() + 1f;
    }

    private boolean isZoomed() {
        // Just above 1, so rounding after a pinch back to the fitted size does not count as
        // zoomed.
        return getScale() > 1.01f;
    }

    private float getScale() {
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * The image's rectangle on screen: its drawable bounds through the image matrix, the padding
     * and the zoom.
     */
    private RectF getDisplayedImageRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        if (rect.width() <= 0 || rect.height() <= 0) {
            // A drawable with no intrinsic size (a width or height of zero or less) is treated as
            // filling the view.
            rect.set(0, 0, getWidth(), getHeight());
        } else {
            getImageMatrix().mapRect(rect);
            rect.offset(getPaddingLeft(), getPaddingTop());
        }
        zoomMatrix.mapRect(rect);
        return rect;
    }

    /**
     * Keeps the zoomed image covering the view: no gap at an edge while the image is larger than
     * the view, centred while it is smaller.
     */
    private void fixTranslation() {
        RectF rect = getDisplayedImageRect();
        if (rect != null) {
            float dx = 0;
            float dy = 0;
            if (rect.width() <= getWidth()) {
                // For example, a view 1000 wide and an image 800 wide at left 50 give dx 50, which
                // centres the image at 100 to 900. An image 2000 wide at left 30 gives dx -30,
                // which closes the gap.
                dx = (getWidth() - rect.width()) / 2f - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < getWidth()) {
                dx = getWidth() - rect.right;
            }
            if (rect.height() <= getHeight()) {
                dy = (getHeight() - rect.height()) / 2f - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < getHeight()) {
                dy = getHeight() - rect.bottom;
            }
            zoomMatrix.postTranslate(dx, dy);
        }
        // At or below the fitted scale, any leftover translation is dropped too, so unzoomed
        // always means the identity matrix.
        if (getScale() <= 1f) {
            zoomMatrix.reset();
        }
        invalidate();
    }
}
