/*
 * An image view that draws its bitmap through its own matrix, so the user can pinch to zoom, drag
 * to pan and double-tap to zoom in. Touch events go to a scale detector, and when no pinch is
 * running they also go to a gesture detector. The detector callbacks change currentMatrix directly
 * and then redraw. When a gesture ends, adjustScale and clampTranslation animate the matrix back
 * into range: the scale is kept between the scale of originalMatrix and maxScale times that scale,
 * and after a pan the image is moved back against the view's edges. Each animation frame goes
 * through setImageMatrix. Setting a new image, or a changed layout, resets both matrices.
 */
package com.aldevex.widgets;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;
import timber.log.Timber;

public class ZoomImageView extends AppCompatImageView {
	private ScaleGestureDetector scaleDetector;

	private GestureDetector gestureDetector;

	boolean isPanning;

	/**
	 * This is a limit on the scale relative to originalMatrix, not an absolute matrix scale.
	 * Subclasses can change it through getMaxScale.
	 */
	private float maxScale = 5.0f;

	private ObjectAnimator animator;

	/**
	 * currentMatrix is what onDraw uses to draw the image. originalMatrix is the fitted matrix
	 * that zoom is measured against.
	 */
	final Matrix currentMatrix = new Matrix();
	final Matrix originalMatrix = new Matrix();

	/**
	 * The last focus point, in view coordinates. The pinch uses it to pan, and animateShrink uses
	 * it as the pivot.
	 */
	float lastFocusX = 0;
	float lastFocusY = 0;

	public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initGestureDetectors(context);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ZoomImageView(Context context) {
		super(context);

		initGestureDetectors(context);
	}

	protected void initGestureDetectors(Context context) {
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		gestureDetector = new GestureDetector(context, new GestureListener());

		maxScale = getMaxScale();
	}

	protected float getMaxScale() {
		return maxScale;
	}

	protected void animateZoomAt(float focusX, float focusY) {
		Timber.d("zoomAnimation(" + focusX + ", " + focusY + ")");
		Matrix targetMatrix = new Matrix();
		targetMatrix.set(currentMatrix);
		// A fixed zoom step of 1.75 about the tapped point. If this goes past maxScale,
		// adjustScale shrinks the image back when the animation ends.
		targetMatrix.postScale(1.75f, 1.75f, focusX, focusY);

		animateMatrix(currentMatrix, targetMatrix);
	}

	private void resetToOriginal() {
		Timber.d("fillAnimation()");
		animateMatrix(currentMatrix, originalMatrix);
	}

	private void resetMatrices() {
		// May be called from the super constructor before the fields are initialized
		if (originalMatrix != null) {
			currentMatrix.set(getImageMatrix());
			originalMatrix.set(currentMatrix);
			lastFocusX = lastFocusY = 0;
			if (animator != null) {
				animator.removeAllListeners();
				animator.cancel();
			}
			animator = null;
			maxScale = getMaxScale();
		}
	}

	/**
	 * Returns 0 for any index outside 0..8. A new array is filled on each call.
	 */
	private static float getMatrixValue(Matrix m, int i) {
		float[] values = new float[9];
		m.getValues(values);

		return (i >= 0 && i < 9) ? values[i] : 0.0f;
	}

	/**
	 * Returns the horizontal shift that closes a gap at the view's edge. If left > 0, there is a
	 * gap on the left, so the image moves left by that amount. Otherwise, if the image's right
	 * edge (left + bmLength) is short of the view width, it moves right. For example, with view
	 * 1000, bitmap 500 at scale 3 (1500) and left -700, right is -1700 and dx is 200, so the image
	 * ends flush at 1000.
	 */
	private float getDeltaX() {
		float dx = 0.0f;
		float left = getMatrixValue(currentMatrix, Matrix.MTRANS_X);
		float scale = getMatrixValue(currentMatrix, Matrix.MSCALE_X);
		float bmLength = getDrawable().getIntrinsicWidth() * scale;
		float right = left - getWidth();

		if (left > 0.0f) {
			dx = 0.0f - left;
		} else if (right < -bmLength) {
			dx = 0.0f - (bmLength + right);
		}

		return dx;
	}

	private float getDeltaY() {
		float dy = 0.0f;
		float y = getMatrixValue(currentMatrix, Matrix.MTRANS_Y);
		// The x scale is also used for height. Every scaling done in this class uses equal x and y
		// factors.
		float scale = getMatrixValue(currentMatrix, Matrix.MSCALE_X);
		float bmHeight = getDrawable().getIntrinsicHeight() * scale;
		float viewHeight = getHeight();
		float bottom = y - viewHeight;
		if (y > 0.0f) {
			dy = 0.0f - y;
		} else if (bottom < -bmHeight) {
			dy = 0.0f - (bmHeight + bottom);
		}

		Timber.d("Scale height: " + bmHeight + " " + viewHeight + " " + bottom);
		Timber.d("dy = " + dy);
		return dy;
	}

	private void animateMatrix(Matrix start, Matrix end) {
		// The "imageMatrix" property makes the animator call setImageMatrix on every frame with
		// the interpolated matrix. That setter copies the value into currentMatrix.
		animator = ObjectAnimator.ofObject(this, "imageMatrix", new MatrixEvaluator(), start, end);
		animator.setDuration(350);
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// no-op
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// When the animation finishes, the scale is checked again, so a zoom that
				// overshoots leads to a second animation that brings it back.
				adjustScale();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				// no-op
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				// no-op
			}
		});
		animator.start();
	}

	private void animateShrink() {
		Timber.d("shrinkAnimation()");

		float origScale = getMatrixValue(originalMatrix, Matrix.MSCALE_X);
		float curScale = getMatrixValue(currentMatrix, Matrix.MSCALE_X);

		// This factor takes the current scale to exactly maxScale times the original. For example,
		// with original 0.5, current 3.0 and maxScale 5, the factor is 5*0.5/3 ≈ 0.833, which
		// gives a final scale of 2.5.
		float scale = maxScale * origScale / curScale;

		Matrix endMatrix = new Matrix();
		endMatrix.set(currentMatrix);
		endMatrix.postScale(scale, scale, lastFocusX, lastFocusY);

		animateMatrix(currentMatrix, endMatrix);
	}

	private void clampTranslation() {
		if (getDrawable() == null) {
			return;
		}
		float dx = getDeltaX();
		float dy = getDeltaY();

		Timber.d("dx/dy = " + dx + ", " + dy);

		if (dx != 0.0f || dy != 0.0f) {
			Matrix target = new Matrix();
			target.set(currentMatrix);
			target.postTranslate(dx, dy);

			animateMatrix(currentMatrix, target);
		}
	}

	/**
	 * Interpolates all nine matrix values linearly. At fraction 0.5, a scale of 1 going to 1.75
	 * gives 1.375. A new Matrix is returned for each frame.
	 */
	class MatrixEvaluator implements TypeEvaluator<Matrix> {
		@Override
		public Matrix evaluate(float fraction, Matrix startValue, Matrix endValue) {
			float startMatrix[] = new float[9];
			float endMatrix[] = new float[9];
			float result[] = new float[9];
			startValue.getValues(startMatrix);
			endValue.getValues(endMatrix);
			for (int i = 0; i < 9; i++) {
				result[i] = (1.0f - fraction) * startMatrix[i] + endMatrix[i] * fraction;
			}
			Matrix resultMatrix = new Matrix();
			resultMatrix.setValues(result);
			return resultMatrix;
		}
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true from onDown is what lets the detector go on to report scrolls and
			// double taps.
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// The tap point is stored so that a later shrink past maxScale uses the same pivot.
			lastFocusX = e.getX();
			lastFocusY = e.getY();
			animateZoomAt(e.getX(), e.getY());
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			isPanning = true;
			// distanceX and distanceY are the previous position minus the current one, so negating
			// them moves the image with the finger.
			currentMatrix.postTranslate(-distanceX, -distanceY);
			invalidate();
			return true;
		}

	}

	class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			Matrix transform = new Matrix();

			float fx = detector.getFocusX();
			float fy = detector.getFocusY();

			float scale = detector.getScaleFactor();
			// The image is scaled about the focus and then moved by the focus movement since the
			// last event, so moving two fingers also pans the image.
			transform.postScale(scale, scale, fx, fy);
			// When scaling about the focus, the point under the fingers stays in place.
			transform.postTranslate(fx - lastFocusX, fy - lastFocusY);
			// postConcat applies this step in view coordinates, after the transform that is
			// already there.
			currentMatrix.postConcat(transform);

			lastFocusX = fx;
			lastFocusY = fy;
			invalidate();
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Seeding the focus here keeps the first onScale from adding a jump for the focus
			// movement.
			lastFocusX = detector.getFocusX();
			lastFocusY = detector.getFocusY();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			adjustScale();
		}
	}

	public Matrix getCurrentMatrix() {
		return currentMatrix;
	}

	public Matrix getOriginalMatrix() {
		return originalMatrix;
	}

	protected float getScaleFactor() {
		// The value is 1 when the image is at its fitted size and above 1 when it is zoomed in.
		return getMatrixValue(currentMatrix, Matrix.MSCALE_X) /
			getMatrixValue(originalMatrix, Matrix.MSCALE_X);
	}

	/**
	 * A scale correction comes first. The translation is clamped only when no scale animation has
	 * been started, so that two animations do not overlap.
	 */
	protected void settleMatrix() {
		if (!adjustScale()) {
			clampTranslation();
		}
	}

	protected boolean adjustScale() {
		boolean scaleAdjusted = false;
		float scale = getScaleFactor();
		// Below the fitted size, the image animates back to originalMatrix, which resets both the
		// scale and the position.
		if (scale < 1) {
			resetToOriginal();
			scaleAdjusted = true;
		} else if (scale > maxScale) {
			animateShrink();
			scaleAdjusted = true;
		}

		return scaleAdjusted;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The drawable must be a BitmapDrawable, or the cast throws. super.onDraw is not called,
		// so only this matrix drawing appears.
		BitmapDrawable drawable = (BitmapDrawable)getDrawable();
		if (drawable != null) {
			Bitmap bm = drawable.getBitmap();
			canvas.drawBitmap(bm, currentMatrix, null);
		}
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Layout probably changed the matrix
		// so fetch the current matrix
		// and preserve it.
		if (changed) {
			currentMatrix.set(getImageMatrix());
			originalMatrix.set(currentMatrix);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (animator != null) {
				// The listeners are removed before cancel, because cancel also reports the
				// animation as ended, which would run adjustScale and start a new animation under
				// the finger.
				animator.removeAllListeners();
				animator.cancel();
				animator = null;
			}
		}

		boolean consumed = false;
		consumed = scaleDetector.onTouchEvent(ev);
		Timber.d("mScaleDetector result: " + consumed);

		// Pan and double-tap handling is skipped while a pinch is running. A pan is settled on
		// ACTION_UP before the gesture detector sees the event.
		if (!scaleDetector.isInProgress()) {
			Timber.d("mIsPanning ACTION_UP? " + isPanning + " " + ev.getAction());
			if (isPanning && ev.getAction() == MotionEvent.ACTION_UP) {
				isPanning = false;
				settleMatrix();
			}

			boolean gestureConsumed = gestureDetector.onTouchEvent(ev);
			consumed = gestureConsumed || consumed;
			// Logs the gesture detector's result for this event.
			Timber.d("mGestureDetector result: " + gestureConsumed);
		}

		return consumed || super.onTouchEvent(ev);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// This is called after super, so the matrices are read once the new drawable has been
		// installed.
		resetMatrices();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		resetMatrices();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		resetMatrices();
	}

	@Override
	public void setImageMatrix(Matrix matrix) {
		super.setImageMatrix(matrix);
		// This is also the setter the animator uses, so keeping currentMatrix in sync makes onDraw
		// draw each animated frame.
		currentMatrix.set(matrix);
	}
}
