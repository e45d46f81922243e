/*
 * Shows a zoomable image that is forced to center-crop under a dashed circular guide, and can
 * produce a square cropped bitmap of what is visible. A progress mode darkens the view and sweeps
 * a clockwise wedge from twelve o'clock, redrawing the image at its current matrix inside the
 * wedge. The wedge animates toward the value given to setProgress in steps of 1.2 per frame.
 * setProgressEnabled computes the wedge bounds, or resets the state when turned off, and the
 * progress state survives instance-state saving.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import timber.log.Timber;

public class CropImageView extends ZoomImageView {
    /**
     * While true, onDraw draws only the image, so the overlays stay out of the cropped bitmap.
     */
    private boolean generatingBitmap;
    private Paint progressPaint;
    private Paint borderPaint;

    private Path progressPath;
    private Path clipPath;

    private RectF cropRect;
    private RectF outerRect;

    private boolean progressComplete;
    private boolean progressEnabled;

    /**
     * progress is the target in percent, with 0 to 100 mapping to 0 to 360 degrees;
     * animatedProgress is the value currently drawn and trails behind it.
     */
    private double progress;
    private double animatedProgress;

    public CropImageView(Context context) {
        super(context);
        initGestureDetectors(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGestureDetectors(context);
    }

    /**
     * Called when progress is disabled and from onDraw once the animation catches up with the
     * target. The paths must already exist.
     */
    private void resetProgress() {
        progress = 0;
        animatedProgress = 0;
        clipPath.reset();
        progressPath.reset();
    }

    @Override
    protected void initGestureDetectors(final Context context) {
        super.initGestureDetectors(context);
        setScaleType(ScaleType.CENTER_CROP);

        outerRect = new RectF();
        cropRect = new RectF();

        progressPath = new Path();
        clipPath = new Path();

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(12f);
        borderPaint.setPathEffect(new DashPathEffect(new float[]{12, 12}, 0));

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(Color.WHITE);
    }

    public Bitmap getCroppedBitmap() {
        setGeneratingBitmap(true);
        float imageWidth = getDrawable().getIntrinsicWidth();
        float imageHeight = getDrawable().getIntrinsicHeight();

        // The output side is the shorter intrinsic side divided by the zoom factor, capped at
        // 1000. Example: a 3000x2000 image at scale 2 gives 1000, and a 1200x1600 image at scale 1
        // gives 1200, which is capped to 1000.
        int outWidth = (int)(imageHeight / getScaleFactor());
        if(imageHeight > imageWidth) {
            outWidth = (int)(imageWidth / getScaleFactor());
        }

        final int maxOutWidth = 1000;
        if(outWidth > maxOutWidth) {
            outWidth = maxOutWidth;
        }

        // The view is drawn, with overlays suppressed, into a square bitmap as wide as the view,
        // then scaled to the output size. A drawable must be set.
        final Bitmap bm = Bitmap.createBitmap(this.getWidth(), this.getWidth(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bm);
        this.draw(canvas);
        setGeneratingBitmap(false);

        Bitmap output = Bitmap.createScaledBitmap(bm, outWidth, outWidth, false);
        Timber.d("Output size: " + outWidth + ", " + outWidth);

        return output;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerX = this.getWidth() / 2;
        int centerY = this.getHeight() / 2;
        int padding = 6;

        // Example: a 600-pixel-wide view gives a center of 300 and a radius of 294, so the circle
        // plus half the 12-pixel stroke reaches 300, the view's edge.
        int radius = centerX - padding;

        // The drawable must be a BitmapDrawable, because its bitmap is redrawn inside the progress
        // wedge.
        BitmapDrawable drawable = (BitmapDrawable) getDrawable();

        if(drawable == null || generatingBitmap) {
            return;
        }

        canvas.drawCircle(centerX, centerY, radius, borderPaint);

        // Draws while progress is complete, while it is enabled, or while it is still animating
        // toward its target after being disabled.
        if(progressComplete || progressEnabled || animatedProgress < progress) {
            // Example: an animatedProgress of 25 gives a 90-degree sweep.
            float sweepAngle = (float) (animatedProgress * 360) / 100;
            // Darkens the whole view with black at alpha 100 before the wedge is drawn.
            canvas.drawARGB((int) 100, 0, 0, 0);

            progressPath.reset();
            progressPath.moveTo(outerRect.centerX(), outerRect.centerY());
            // The white wedge uses outerRect, which reaches past the view's corners, while the
            // image is clipped to the matching wedge of cropRect.
            progressPath.addArc(outerRect, -90, sweepAngle);
            progressPath.lineTo(outerRect.centerX(), outerRect.centerY());
            canvas.drawPath(progressPath, progressPaint);

            clipPath.reset();
            clipPath.moveTo(cropRect.centerX(), cropRect.centerY());
            clipPath.addArc(cropRect, -90, sweepAngle);
            clipPath.lineTo(cropRect.centerX(), cropRect.centerY());
            canvas.clipPath(clipPath);

            canvas.drawBitmap(drawable.getBitmap(), getCurrentMatrix(), null);
            // Each frame advances by 1.2 and schedules another draw until the target or 100 is
            // reached.
            if(animatedProgress < 100 && animatedProgress < progress) {
                animatedProgress += 1.2;
                invalidate();
            }
            // Once progress is disabled and the animation has caught up, the state is cleared, so
            // the next draw skips the progress overlay.
            if(!progressEnabled && animatedProgress >= progress) {
                resetProgress();
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The wedge bounds depend on the view size, so they are recomputed on each layout while
        // progress is enabled.
        if(progressEnabled) {
            updateCropBounds();
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        progressEnabled = ss.progressEnabled;
        // animatedProgress is set to the saved target, so restored progress appears at once
        // instead of replaying.
        progress = animatedProgress = ss.progress;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss.progressEnabled = progressEnabled;
        ss.progress = progress;

        return ss;
    }

    protected void setGeneratingBitmap(boolean generatingBitmap) {
        this.generatingBitmap = generatingBitmap;
        invalidate();
    }

    public void setProgress(double progress) {
        this.progress = progress;

        invalidate();
    }

    public void setProgressComplete(boolean done) {
        progressComplete = done;
        // Completing shows the image at its current matrix; clearing it restores the original
        // matrix.
        setImageMatrix(done ? getCurrentMatrix() : getOriginalMatrix());
    }

    public void setProgressEnabled(boolean progressEnabled) {
        this.progressEnabled = progressEnabled;
        if(progressEnabled) {
            updateCropBounds();
        } else {
            resetProgress();
            invalidate();
        }
    }

    /**
     * {@inheritDoc}
     * <p/>
     * <p/>
     * The only acceptable ScaleType is CENTER_CROP as this view
     * requires a 1:1 aspect ratio.
     */
    @Override
    public void setScaleType(ScaleType type) {
        if(type != ScaleType.CENTER_CROP) {
            Timber.w("CropImageView requires a 1:1 aspect ratio so scale type of CENTER_CROP must be used. It will be set automatically if not specified in the XML attributes.");
        }

        super.setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected float getMaxScale() {
        // Example: a 2000x3000 image allows a scale of 20, and with no drawable the limit is 1.
        if(getDrawable() == null) {
            return 1.0f;
        }

        float imageWidth = getDrawable().getIntrinsicWidth();
        float imageHeight = getDrawable().getIntrinsicHeight();
        if(imageHeight > imageWidth) {
            return imageWidth / 100;
        }

        return imageHeight / 100;
    }

    private void updateCropBounds() {
        cropRect.set(0, 0, getWidth(), getHeight());

        // outerRect is a square centered on the view whose side is the longer view side times the
        // square root of 2, so the swept wedge covers the corners. Example: a 600x400 view gives a
        // side of 848, offsets of 124 and 224, and the rect (-124, -224, 724, 624). The animation
        // also restarts from zero.
        int diagonal = (int) (Math.max(getWidth(), getHeight()) * Math.sqrt(2));
        int widthOffset = (diagonal - getWidth()) / 2;
        int heightOffset = (diagonal - getHeight()) / 2;

        outerRect.set(-widthOffset, -heightOffset, diagonal - widthOffset, diagonal - heightOffset);
        animatedProgress = 0;
    }

    protected static class SavedState extends BaseSavedState {
        boolean progressEnabled;
        double progress;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Fields are read in the same order writeToParcel writes them: a flag byte of 1 or 0,
            // then the progress double.
            progressEnabled = in.readByte() == 1;
            progress = in.readDouble();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeByte((byte)(progressEnabled ? 1 : 0));
            out.writeDouble(progress);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
