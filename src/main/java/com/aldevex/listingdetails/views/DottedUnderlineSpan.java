/*
 * Draws a span's text unchanged and adds a dashed line under it, yOffset below the baseline.
 * Stroke width, dash length and offset come from dimension resources, and the color defaults to
 * the divider color.
 */
package com.aldevex.listingdetails.views;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import androidx.core.content.ContextCompat;

import com.aldevex.BaseApplication;
import com.aldevex.ColorResources;
import com.aldevex.DimenRes;

public class DottedUnderlineSpan extends ReplacementSpan
{
	private Paint paint;
	private float measuredWidth;
	private boolean widthMeasured = false;
	private float yOffset;
	/**
	 * The underline length comes from this string, not from the range being drawn.
	 */
	private String text;

	public DottedUnderlineSpan(String text)
	{
		this(ContextCompat.getColor(BaseApplication.getApp(), ColorResources.default_divider_color), text);
	}

	public DottedUnderlineSpan(int color, String text)
	{
		Resources res = BaseApplication.getAppResources();
		float strokeWidth = res.getDimension(DimenRes.dotted_underline_span_stroke_width);
		float dashWidth = res.getDimension(DimenRes.dotted_underline_span_dash_width);
		yOffset = res.getDimension(DimenRes.dotted_underline_span_y_offset);

		paint = new Paint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		// Dash and gap share the same length, giving evenly spaced dashes.
		paint.setPathEffect(new DashPathEffect(new float[]{ dashWidth, dashWidth }, 0));
		paint.setStrokeWidth(strokeWidth);

		this.text = text;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
	{
		canvas.drawText(text, start, end, x, y, paint);

		// The width is measured once, with the paint of the first draw call, and cached for later
		// draws.
		if (!widthMeasured)
		{
			measuredWidth = paint.measureText(this.text);
			widthMeasured = true;
		}

		canvas.drawLine(x, y + yOffset, x + measuredWidth, y + yOffset, this.paint);
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
	{
		// Reports the range's own text width and leaves fm untouched, so the line height is
		// unaffected.
		return (int) paint.measureText(text, start, end);
	}
}
