/*
 * Draws a round compass badge onto a canvas it is handed. The badge is a translucent black disc
 * with a red rim, N/S/E/W letters, a gray wedge rotated by the azimuth in orientation[0], and one
 * dot per marker placed by that marker's bearing and distance. setPoints copies the markers and
 * records the largest distance, which scales every dot so the farthest one sits at 75% of the
 * radius. drawWithOrientation swaps in the caller's orientation array and then draws. onLayout
 * stores the bounds in arcRect, and onMeasure reports them, but onDraw later resets arcRect to the
 * wedge's bounding square.
 */
package com.aldevex.homespotter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.FrameLayout;

import com.aldevex.BaseApplication;
import com.aldevex.ColorResources;
import com.aldevex.DimenRes;

import java.util.ArrayList;
import java.util.List;

public class CompassView extends FrameLayout
{
	private int arcAngle = 50;
	private float[] orientation = new float[3];
	private int radius;
	private int textSize;
	private int strokeWidth;
	private RectF arcRect;
	private Paint paint;
	private Path path;
	private List<AnnotationMarker> points = new ArrayList<>();
	private float maxDistance;
	/**
	 * These static fields are shared by every instance, and each construction overwrites them.
	 */
	private static int dotColor;
	private static int selectedDotColor;
	private static float density;
	private static boolean navigationMenuVisible;

	public CompassView( Context context )
	{
		super( context );
		initialize();
	}

	private void initialize()
	{
		// On tablets everything is drawn shifted right by the navigation menu width (see onDraw).
		navigationMenuVisible = BaseApplication.isTablet();
		density = getResources().getDisplayMetrics().density;
		// Sizes are in dp, converted to pixels. At density 2 the radius is 92 px and the text size
		// is 40 px.
		radius = dpToPx( 46 );
		textSize = dpToPx( 20 );
		strokeWidth = dpToPx( 2 );
		path = new Path();
		arcRect = new RectF();
		paint = new Paint();
		dotColor = getResources().getColor( ColorResources.compass_dot_color );
		selectedDotColor = getResources().getColor( ColorResources.compass_dot_selected_color );
		setWillNotDraw( false );
	}

	@Override
	public void onDraw( Canvas canvas )
	{
		canvas.save();

		int offset = textSize / 2;
		// The canvas belongs to the parent, so the centre is computed in parent coordinates.
		// getLeft() doubles as the margin. With left 16 and width 296, xOffset is 16 + 148 = 164.
		int margin = getLeft();
		float xOffset = margin + getWidth() / 2;
		float yOffset = getBottom() - getHeight() / 2 - margin;

		int shift = 0;
		if ( navigationMenuVisible )
		{
			int menuSize = (int) getResources().getDimension( DimenRes.navigation_menu_width );
			shift += menuSize;
			xOffset += (float) menuSize;
		}

		paint.setStyle( Paint.Style.FILL );
		paint.setColor( Color.BLACK );
		// 255 * 0.75 truncates to an alpha of 191.
		paint.setAlpha( (int) ( 255 * .75f ) );
		canvas.drawCircle( xOffset, yOffset, radius, paint );

		paint.setColor( Color.RED );
		paint.setAlpha( 255 );
		paint.setStyle( Paint.Style.STROKE );
		paint.setStrokeWidth( strokeWidth );
		canvas.drawCircle( xOffset, yOffset, radius, paint );

		paint.setStyle( Paint.Style.FILL );
		paint.setColor( Color.WHITE );
		paint.setTextSize( textSize );
		paint.setTextAlign( Paint.Align.CENTER );
		canvas.drawText( "N", xOffset, getTop() + margin, paint );
		canvas.drawText( "S", xOffset, getBottom() - margin, paint );
		canvas.drawText( "E", getRight() - offset + shift, yOffset + offset, paint );
		canvas.drawText( "W", getLeft() + offset + shift, yOffset + offset, paint );
		paint.setStrokeWidth( strokeWidth + 2 );//set stroke width for the triangle(fans out from centre of the compass)
		paint.setColor( Color.GRAY );
		paint.setStyle( Paint.Style.FILL_AND_STROKE );
		paint.setAntiAlias( true );
		path.reset();
		path.setFillType( Path.FillType.EVEN_ODD );
		path.moveTo( xOffset, yOffset );
		arcRect.set( xOffset - radius, yOffset - radius, xOffset + radius, yOffset + radius );
		// Android arc angles run clockwise from 3 o'clock. The wedge spans -arcAngle/2 to
		// +arcAngle/2 around east, using integer division, so 45 gives -22 to 23. arcTo adds the
		// line from the centre to the arc's start.
		path.arcTo( arcRect, -arcAngle / 2, arcAngle );
		path.lineTo( xOffset, yOffset );
		path.close();
		canvas.save();
		// Rotating by azimuth minus 85 degrees turns the east-facing wedge so that, at azimuth 0,
		// it points 5 degrees clockwise of straight up.
		canvas.rotate( orientation[ 0 ] - 85, xOffset, yOffset );
		canvas.drawPath( path, paint );
		canvas.restore();

		for ( AnnotationMarker point : points )
		{
			// The dot's radial distance scales with maxDistance. For distance 500, maxDistance
			// 1000 and radius 92, it is 0.5 * 92 * 0.75 = 34.5 px.
			float distance = (float) ( ( point.getDistance() / maxDistance ) * radius ) * 0.75f;
			// The bearing, in radians clockwise from north, becomes a math angle from the +x axis.
			// Bearing 0 gives PI/2, which puts the dot straight above the centre because y is
			// subtracted below.
			float angleRad = (float) ( Math.PI / 2 - point.getBearing() );
			float x = (float) ( distance * Math.cos( angleRad ) );
			float y = (float) ( distance * Math.sin( angleRad ) );
			// Dot radius in dp, by listing count: 1 gives 3.5, 2 gives 5.25, 3 gives 5.25, 4 and
			// up reach the 7 cap. A count of 0 is treated as 1.
			int listingCount = Math.max( 1, point.getListingCount() );
			float size = listingCount * 1.75f;
			if ( listingCount == 1 )
			{
				size *= 2.0f;
			}
			else if ( listingCount == 2 )
			{
				size *= 1.5f;
			}
			size = size > 7 ? 7 : size;
			int sizePx = dpToPx( size );
			paint.setColor( point.isVisible() ? selectedDotColor : dotColor );
			paint.setStyle( Paint.Style.FILL );
			canvas.drawCircle( xOffset + x, yOffset - y, sizePx, paint );
			// This stroke width is 2 raw pixels, not dp.
			paint.setStrokeWidth( 2 );
			paint.setColor( getResources().getColor( android.R.color.white ) );
			paint.setStyle( Paint.Style.STROKE );
			canvas.drawCircle( xOffset + x, yOffset - y, sizePx, paint );
		}

		canvas.restore();
	}

	@Override
	public void onLayout( boolean changed, int l, int t, int r, int b )
	{
		if ( changed )
		{
			arcRect.left = l;
			arcRect.top = t;
			arcRect.right = r;
			arcRect.bottom = b;
		}
	}

	@Override
	public void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		// Reports the last laid-out or drawn arcRect size, which is zero before either has
		// happened.
		setMeasuredDimension( (int) arcRect.width(), (int) arcRect.height() );
	}

	private int dpToPx( float value )
	{
		return Math.round( value * density );
	}

	public void setArcAngle( int degrees )
	{
		// Values outside 30..75 fall back to 50 rather than being clamped to the nearest bound.
		this.arcAngle = degrees < 30 || degrees > 75 ? 50 : degrees;
	}

	public void setPoints( List<AnnotationMarker> points )
	{
		// The caller's list is copied, so later changes to it do not affect the drawing. A null
		// list simply clears the points.
		this.points.clear();
		if ( points != null )
		{
			this.points.addAll( points );
		}

		// maxDistance is recomputed from the current points on every call.
		maxDistance = 0;
		for ( AnnotationMarker point : this.points )
		{
			float distance = (float) point.getDistance();
			if ( distance > maxDistance )
			{
				maxDistance = distance;
			}
		}

		postInvalidate();
	}

	public void drawWithOrientation( Canvas canvas, float[] orientation )
	{
		// The caller's array reference is kept as is, so the caller's later writes show up in the
		// next draw.
		this.orientation = orientation;
		draw( canvas );
	}
}
