/*
 * Draws a timeline marker: a 2dp grey vertical line through the center, overlaid with a filled
 * circle in the given color. DotType chooses the segment: Start draws the top half, End the bottom
 * half, Both the full height, and any other value no line.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.aldevex.DimenRes;
import com.aldevex.listingdetails.models.HistoryRowData;

public class HistoryIconView extends View {

	private Paint linePaint;
	private Paint fillPaint;
	
	private HistoryRowData.DotType dotType;
	
	private int inset;
	
	public HistoryIconView(Context context, HistoryRowData.DotType dotType, int color) {
		super(context);
		setup(dotType, color);
	}
	
	private void setup(HistoryRowData.DotType dotType, int color){
		
		this.dotType = dotType;
		// Subtracted from the smaller side so the circle leaves a margin inside the view.
		inset = getResources().getDimensionPixelOffset(DimenRes.large_padding);
		
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setColor(color);
		
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(0xffe0e0e0);
		linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		linePaint.setStrokeWidth((float)getResources().getDisplayMetrics().density * 2); // 2dp stroke
	}
	
	@Override
	public void onDraw(Canvas canvas){
		
		int centerX = (int)(getWidth()/2);
		int centerY = (int)(getHeight()/2);
		
		// Draw lines
		switch(dotType){
		case Start:
			canvas.drawLine(centerX, 0, centerX, centerY, linePaint);
			break;
		case End:
			canvas.drawLine(centerX, centerY, centerX, getHeight(), linePaint);
			break;
		case Both:
			canvas.drawLine(centerX, 0, centerX, getHeight(), linePaint);
			break;
		default:
			break;
		}
		
		// Use the smaller dimension so the circle fits
		int lesserDim = Math.min(getMeasuredWidth(), getMeasuredHeight());
		// For example, a 48x60 view with a 16px inset gives a radius of (48-16)/2 = 16. The circle
		// is drawn after the line so it covers it.
		int radius = (lesserDim - inset) / 2;
		
		// Draw circle
		canvas.drawCircle(centerX, centerY, radius, fillPaint);
		
	}
}
