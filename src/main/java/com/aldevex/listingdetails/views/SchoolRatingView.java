/*
 * Draws a school rating as a row of five dots. The first dots, up to the rating, take a color
 * picked by the rating, and the rest are grey. The view's size depends only on the dot dimension
 * and the padding.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.aldevex.ColorResources;
import com.aldevex.DimenRes;

public class SchoolRatingView extends View
{
	private Paint paint;
	private int rating;
	private int ratingColor;
	private int dotSize;

	public SchoolRatingView(Context context, int rating)
	{
		super(context);

		init(context, rating);
	}

	private int resolveRatingColor(Context context, int rating)
	{
		// Ratings 1 to 4 map to their own colors, and any rating above 4 uses the rating-5 color.
		// Zero or less returns 0, which no dot uses, since every dot is then grey.
		if (rating > 0)
		{
			int colorResource = ColorResources.details_widget_rating_5;

			if (rating == 4)
			{
				colorResource = ColorResources.details_widget_rating_4;
			}
			else if (rating == 3)
			{
				colorResource = ColorResources.details_widget_rating_3;
			}
			else if (rating == 2)
			{
				colorResource = ColorResources.details_widget_rating_2;
			}
			else if (rating == 1)
			{
				colorResource = ColorResources.details_widget_rating_1;
			}

			return ContextCompat.getColor(context, colorResource);
		}

		return 0;
	}

	private void init(Context context, int rating)
	{
		this.rating = rating;
		this.ratingColor = resolveRatingColor(context, rating);

		int padding = getResources().getDimensionPixelOffset(DimenRes.normal_padding);
		// Vertical padding is a third of the horizontal padding.
		int vPadding = padding / 3;
		setPadding(padding, vPadding, padding, vPadding);
		dotSize = getResources().getDimensionPixelSize(DimenRes.details_school_dot_size);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		int centerX = dotSize/2;
		// Dots sit at the vertical center. The first is centered at half a dot size, and each
		// following center is 1.5 dot sizes further; dotSize 20 gives centers 10, 40, 70, 100 and
		// 130.
		int centerY = getHeight()/2;

		// five dots, colored up to the rating and grey after it
		for(int i=0; i<5; i++)
		{
			if (rating > i)
			{
				paint.setColor(ratingColor);
			}
			else
			{
				paint.setColor(0xFFBBBBBB);
			}

			canvas.drawCircle(centerX, centerY, dotSize / 2, paint);

			centerX += dotSize + dotSize / 2;
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The width covers five dots at their 1.5x spacing plus the padding. Measure specs from
		// the parent are ignored.
		int desiredWidth = dotSize + 4 * (dotSize + dotSize / 2) + getPaddingLeft() + getPaddingRight();
		// With dotSize 20 the dots span 20 + 4 × 30 = 140 px. The height is one dot plus top and
		// bottom padding.
		int desiredHeight = dotSize + getPaddingTop() + getPaddingBottom();

		setMeasuredDimension(desiredWidth, desiredHeight);
	}
}
