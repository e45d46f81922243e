/*
 * Draws a rounded rectangle filled with one colour over the whole canvas, with a line of text
 * centred on it, for use as a placeholder image. The colours, text size and corner radius are
 * fixed in the constructor; each shorter constructor fills in app-resource defaults and delegates
 * to the full one.
 */
package com.aldevex.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;

import androidx.core.content.ContextCompat;

import com.aldevex.BaseApplication;
import com.aldevex.ColorResources;
import com.aldevex.DimenRes;

public class PlaceholderDrawable extends ColorDrawable {

	private Paint backgroundPaint, textPaint;
	private RectF bounds;
	private String text;
	private float cornerRadius;

	public PlaceholderDrawable(String text) {
		this(text, BaseApplication.getAppResources().getDimensionPixelSize(DimenRes.placeholder_text_size),
			ContextCompat.getColor(BaseApplication.getApp(), ColorResources.placeholder_background_color),
			Color.WHITE,
			BaseApplication.getAppResources().getDimensionPixelSize(DimenRes.x_small_padding));
	}

	public PlaceholderDrawable(String text, int textSize) {
		this(text, textSize,
			ContextCompat.getColor(BaseApplication.getApp(), ColorResources.placeholder_background_color),
			Color.WHITE,
			BaseApplication.getAppResources().getDimensionPixelSize(DimenRes.x_small_padding));
	}

	public PlaceholderDrawable(String text, int textSize, int backgroundColor, int textColor, boolean circle) {
		// When circle is true, the corner radius is far larger than half the side of any normal
		// rectangle, so the corners are rounded as far as they can go.
		this(text, textSize, backgroundColor, textColor, circle ? 999999 : BaseApplication.getAppResources().getDimensionPixelSize(DimenRes.x_small_padding));
	}

	/**
	 * The last argument is used only as the corner radius.
	 */
	public PlaceholderDrawable(String placeholderText, int textSize, int backgroundColor, int textColor, int padding) {
		// ColorDrawable is given colour 0, which is fully transparent, so super.draw paints
		// nothing visible and only the shapes below appear.
		super(0);

		text = placeholderText;

		backgroundPaint = new Paint();
		backgroundPaint.setColor(backgroundColor);
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setDither(true);
		backgroundPaint.setStyle(Paint.Style.FILL);

		textPaint = new Paint();
		textPaint.setColor(textColor);
		textPaint.setAntiAlias(true);
		textPaint.setDither(true);
		textPaint.setTextSize(textSize);

		cornerRadius = padding;

		bounds = new RectF();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		// The canvas size is used instead of getBounds; left and top stay 0, so the rectangle
		// always covers the whole canvas.
		bounds.right = canvas.getWidth();
		bounds.bottom = canvas.getHeight();

		canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, backgroundPaint);

		// Centres the text horizontally by taking half its measured width away from the canvas
		// midpoint.
		float x = canvas.getWidth() / 2 - textPaint.measureText(text) / 2.0f;
		// Sets the baseline so the glyph box is centred vertically. Ascent is negative: with
		// height 100, ascent -20 and descent 5, y = 50 - (-15)/2 = 57.5.
		float y = canvas.getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2.0f;
		canvas.drawText(text, x, y, textPaint);
	}
}
