/*
 * Picasso transformation that center-crops an image to a square and redraws it with rounded
 * corners or as a circle, optionally outlined by a stroke.
 */
package com.aldevex.transform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class RoundedTransform implements Transformation
{
    private int strokeColor;
    private float radius;
    private int strokeWidth;
    
    public RoundedTransform(float radius, int strokeSize, int strokeColor) {
        this.radius = radius;
        this.strokeWidth = strokeSize;
        this.strokeColor = strokeColor;
    }

    @Override
    public Bitmap transform(Bitmap source) {
    	// A non-positive radius returns the source unchanged and skips the crop as well.
    	if(radius<=0) return source;
        // Get height and width of the original bitmap
    	int fullWidth = source.getWidth();
    	int fullHeight = source.getHeight();
    	
    	// The square's side is the shorter edge; for a 400 by 300 image it is 300, cut from x 50,
    	// y 0.
    	int size = Math.min(fullWidth, fullHeight);
    	//first crop the image into a square
        Bitmap squareBitmap = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, 
        		(source.getHeight() - size) / 2, size, size);
        // Picasso expects the input to be recycled whenever a different bitmap is returned;
        // createBitmap may hand back the source itself.
        if (squareBitmap != source) {
            source.recycle();
        }

        //next create a new bitmap and draw the cropped bitmap and circle/round border around it
        Bitmap output = Bitmap.createBitmap(size, size, squareBitmap.getConfig());
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Paint strokePaint = null;
        // A stroke is drawn only when the color is not -1 and the width is positive.
        if(strokeColor!=-1 && strokeWidth>0) {
            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setColor(strokeColor);
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setStyle(android.graphics.Paint.Style.STROKE);
        }
        
        //each coordinate is offset by half the stroke width
        int offset = strokeWidth/2;
        paint.setShader(new BitmapShader(squareBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // a radius of 999999 means a full circle
        if(radius==999999.0f) {
	        // Strokes straddle their path, so both shapes are inset by half the stroke width to
	        // keep the border inside the bitmap: a width of 6 on a 300 square gives a circle of
	        // radius 147.
	        float imageCenter = size / 2f;
	        float rad = imageCenter - offset;
	        canvas.drawCircle(imageCenter, imageCenter, rad, paint);
	        if(strokePaint!=null) {
	            canvas.drawCircle(imageCenter, imageCenter, rad, strokePaint);
	        }
        }
        else {
            RectF rect = new RectF(offset, offset, size - offset, size - offset);
            canvas.drawRoundRect(rect, radius, radius, paint);
	        if(strokePaint!=null) {
	            canvas.drawRoundRect(rect, radius, radius, strokePaint);
	        }
        }

        squareBitmap.recycle();
        return output;
    }

    @Override
    public String key() {
        // Includes every parameter so that Picasso caches results made with different settings
        // separately.
        return "radius(borderRadius=" + radius + ", strokeSize="+strokeWidth+", strokeColor="+strokeColor+")";
    }
}
