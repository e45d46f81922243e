/*
 * Draws a camera-style overlay. A compass sits at the bottom-left and a card per marker floats at
 * a screen position derived from the device azimuth (orientation[0]), the pitch (orientation[1])
 * and the marker's bearing. setCoordinates builds one HomeSpotterCoordinateView per marker and
 * passes the list to the compass and, on phones, to a property pager. setOrientation stores the
 * sensor angles and requests a redraw, and onDraw recomputes, lays out and draws every visible
 * card each frame. Taps and pager swipes update one shared selection, which shows the pager on
 * phones and posts an AnnotationEvent otherwise. compassView is created in the first onMeasure
 * with a non-zero size, so setCoordinates and onDraw must come after that.
 */
package com.aldevex.homespotter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.aldevex.BaseApplication;
import com.aldevex.ColorResources;
import com.aldevex.DimenRes;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import timber.log.Timber;

public class HomeSpotterOverlayView extends RelativeLayout implements PropertyPagerAdapter.OnPageChangedListener
{
	private float[] orientation;
	private List<HomeSpotterCoordinateView> coordinateViews;
	private HomeSpotterCoordinateView selectedView;
	private int viewWidth;
	private int viewHeight;
	private int overlayWidth;
	private int overlayHeight;
	private int pagerHeight;
	private float density;
	/**
	 * With 0 the viewing-angle setters apply as named, and any other value swaps their roles.
	 */
	private int mode = 0;
	private CompassView compassView;
	/**
	 * Base altitude for adjustForAngle: 80, or 85 on portrait tablets. It is recomputed as 2 *
	 * verticalViewingAngle - angleStep.
	 */
	private float viewingAngleBase;
	private float angleStep;
	private int verticalViewingAngle = 45;
	private int horizontalViewingAngle = 45;
	/**
	 * Rolling window of at most 60 frame timestamps, in nanoseconds, used by getFpsCount.
	 */
	private LinkedList<Long> frameTimes;
	private static final float NANOS_PER_SECOND = TimeUnit.SECONDS.toNanos( 1 );
	private Paint paint;
	private PropertyPagerAdapter pagerAdapter;
	private ViewPager pager;
	private Context context;

	public HomeSpotterOverlayView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		init( context );
	}

	public HomeSpotterOverlayView( Context context, AttributeSet attrs, int defStyleAttr )
	{
		super( context, attrs, defStyleAttr );
		init( context );
	}

	public HomeSpotterOverlayView( Context context )
	{
		super( context );
		init( context );
	}

	private void init( Context context )
	{
		this.context = context;
		overlayWidth = getResources().getDimensionPixelSize( DimenRes.home_spotter_overlay_width );
		overlayHeight = getResources().getDimensionPixelSize( DimenRes.home_spotter_overlay_height );
		pagerHeight = overlayHeight;
		orientation = new float[3];
		coordinateViews = new ArrayList<>();
		density = getResources().getDisplayMetrics().density;
		frameTimes = new LinkedList<>();

		paint = new Paint();
		paint.setStyle( Paint.Style.FILL );
		paint.setColor( Color.YELLOW );
		paint.setTextSize( 20 * density );
		paint.setFakeBoldText( true );

		if ( !BaseApplication.isTablet() )
		{
			// On phones the pager takes half the card height and stays hidden until a card is
			// selected.
			pagerHeight = overlayHeight / 2;
			pager = new HomeSpotterViewPager( context );
			pagerAdapter = new PropertyPagerAdapter( context, pager, this );
			pager.setAdapter( pagerAdapter );
			pager.setOnPageChangeListener( pagerAdapter );
			pager.setBackgroundResource( ColorResources.transparent_35 );
			pager.setFitsSystemWindows( true );
			pager.setVisibility( View.GONE );
			RelativeLayout.LayoutParams pagerLayoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
			pagerLayoutParams.addRule( ALIGN_PARENT_TOP );
			addView( pager, pagerLayoutParams );
		}

		viewingAngleBase = 80;
		// Density 3+ gives 5, 2+ gives 10, 1.5+ gives 15, and anything lower gives 20.
		if ( density >= 3 )
		{
			angleStep = 5;
		}
		else if ( density >= 2 )
		{
			angleStep = 10;
		}
		else if ( density >= 1.5 )
		{
			angleStep = 15;
		}
		else
		{
			angleStep = 20;
		}

		if ( BaseApplication.isTablet() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
		{
			viewingAngleBase += 5;
		}

		setWillNotDraw( false );
	}

	/**
	 * The compass is a 148 dp square. It is never added as a child, so its bounds are set by hand
	 * and onDraw draws it directly.
	 */
	private void initCompass()
	{
		float dpi = getResources().getDisplayMetrics().density;
		int radius = Math.round( 148 * dpi );
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( radius, radius );
		compassView = new CompassView( context );
		compassView.setLayoutParams( layoutParams );
		layoutCompass();
	}

	private void layoutCompass()
	{
		float dpi = getResources().getDisplayMetrics().density;
		int margin = (int) ( dpi * 8 );
		int radius = Math.round( 148 * dpi );
		// Bottom-left with an 8 dp margin. At density 2, margin 16 and side 296 give bounds (16,
		// h-312, 312, h-16).
		compassView.layout( margin, viewHeight - radius - margin, radius + margin, viewHeight - margin );
	}

	/**
	 * Frames per second over the stored window: count / seconds since the oldest stored time,
	 * measured before the oldest is dropped. The first call returns 0. With 60 frames spanning 1 s
	 * it returns 60.
	 */
	private float getFpsCount()
	{
		long time = System.nanoTime();
		final float s = frameTimes.size() > 0 ? ( time - frameTimes.getFirst() ) / NANOS_PER_SECOND : 0;
		frameTimes.addLast( time );
		if ( frameTimes.size() > 60 )
		{
			frameTimes.removeFirst();
		}
		return s > 0 ? frameTimes.size() / s : 0;
	}

	@Override
	public void onDraw( Canvas canvas )
	{
		// The compass is drawn first so the cards paint over it.
		compassView.drawWithOrientation( canvas, orientation );
		canvas.save();
		if ( coordinateViews != null && !coordinateViews.isEmpty() )
		{
			for ( HomeSpotterCoordinateView coordinate : coordinateViews )
			{
				Rect rect = computeRect( orientation[ 0 ], adjustForAngle( orientation[ 1 ] ) );
				rect = placeOnRect( rect, coordinate );
				// Off-screen cards are not laid out again and keep their previous bounds, which
				// onTouchEvent still hit-tests.
				boolean willDraw = isOnScreen( rect );
				if ( willDraw )
				{
					Timber.d( String.format( "l,t,r,b: %s, %s, %s, %s", rect.left, rect.top, rect.right, rect.bottom ) );
					coordinate.layout( rect.left, rect.top, rect.right, rect.bottom );
					coordinate.draw( canvas );
				}
			}
		}
		canvas.restore();
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
		int oldWidth = viewWidth;
		int oldHeight = viewHeight;
		viewWidth = MeasureSpec.getSize( widthMeasureSpec );
		viewHeight = MeasureSpec.getSize( heightMeasureSpec );
		setMeasuredDimension( viewWidth, viewHeight );
		// The compass is created once a real size is known, then relaid out only when the size
		// changes.
		if ( compassView == null && viewWidth != 0 && viewHeight != 0 )
		{
			initCompass();
		}
		else if ( compassView != null )
		{
			if ( oldHeight != viewHeight || oldWidth != viewWidth )
			{
				layoutCompass();
			}
		}
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		// Only ACTION_DOWN is handled, and it is always consumed.
		if ( event.getAction() == MotionEvent.ACTION_DOWN )
		{
			float x = event.getX();
			float y = event.getY();
			boolean didSelect = false;
			for ( HomeSpotterCoordinateView view : coordinateViews )
			{
				// A card at (0,0) is treated as never laid out. The hit box uses overlayWidth and
				// overlayHeight rather than the card's own size, and the first match in list order
				// wins.
				if ( view.getLeft() != 0 || view.getTop() != 0 )
				{
					int left = view.getLeft();
					int right = left + overlayWidth;
					int top = view.getTop();
					int bottom = top + overlayHeight;
					if ( x > left && x < right && y > top && y < bottom )
					{
						select( view );
						didSelect = true;
						break;
					}
				}
			}

			if ( !didSelect )
			{
				// A tap that hits no card passes the current selection to select, which deselects
				// it.
				select( selectedView );
			}

			return true;
		}
		else
		{
			return super.onTouchEvent( event );
		}
	}

	public boolean isSelectionEnabled()
	{
		return true;
	}

	public void setHorizontalViewingAngle( float horizontalViewingAngle )
	{
		// In mode 0 this sets the horizontal angle and the compass wedge, which setArcAngle limits
		// to 30..75 or else 50. Otherwise it sets the vertical angle: 45 with angleStep 10 gives a
		// base of 80.
		if ( mode == 0 )
		{
			this.horizontalViewingAngle = Math.round( horizontalViewingAngle );
			if ( compassView != null )
			{
				compassView.setArcAngle( (int) horizontalViewingAngle );
			}
		}
		else
		{
			this.verticalViewingAngle = Math.round( horizontalViewingAngle );
			viewingAngleBase = 2 * verticalViewingAngle - angleStep;
		}
	}

	public void setVerticalViewingAngle( float verticalViewingAngle )
	{
		if ( mode == 0 )
		{
			this.verticalViewingAngle = Math.round( verticalViewingAngle );
			viewingAngleBase = 2 * this.verticalViewingAngle - angleStep;
		}
		else
		{
			this.horizontalViewingAngle = Math.round( verticalViewingAngle );
			if ( compassView != null )
			{
				compassView.setArcAngle( (int) verticalViewingAngle );
			}
		}
	}

	/**
	 * Pager positions count every clustered annotation, so each card covers annotationCount
	 * consecutive indices. With counts [1,3,2], index 0 maps to card 1, 1..3 to card 2, 4..5 to
	 * card 3, and 6 to null.
	 */
	private HomeSpotterCoordinateView findViewByAnnotationIndex( int index )
	{
		int start = 0;
		for ( HomeSpotterCoordinateView view : coordinateViews )
		{
			int additional = view.getAnnotationCount();
			if ( start + additional > index )
			{
				return view;
			}
			start += additional;
		}
		return null;
	}

	public void setOrientation( float[] orientation, int mode )
	{
		this.orientation = orientation;
		if ( compassView != null )
		{
			compassView.setArcAngle( horizontalViewingAngle );
		}
		this.mode = mode;
		postInvalidate();
	}

	/**
	 * A fresh card is built for each marker on every call. selectedView keeps pointing at the card
	 * object it had.
	 */
	public void setCoordinates( List<AnnotationMarker> coordinates )
	{
		if ( pagerAdapter != null )
		{
			pagerAdapter.setItems( coordinates );
		}
		compassView.setPoints( coordinates );

		coordinateViews.clear();
		if ( coordinates != null )
		{
			for ( AnnotationMarker coordinate : coordinates )
			{
				HomeSpotterCoordinateView view = new HomeSpotterCoordinateView( context, coordinate );
				coordinateViews.add( view );
			}
		}
		invalidate();
	}

	private boolean isOnScreen( Rect rect )
	{
		// The rect is in pixels and counts as visible if any part overlaps the view.
		return ( rect.right > 0 && rect.left < viewWidth && rect.bottom > 0 && rect.top < viewHeight );
	}

	/**
	 * Works in degrees. Bearing 10 with a 45-degree angle gives left 10 - 22 = -12 and right 33.
	 * The vertical fields hold altitude +/- half the vertical angle, so top > bottom. placeOnRect
	 * reads only left and right.
	 */
	private Rect computeRect( float bearing, float altitude )
	{
		// calculate the offset, wrapped into [-180, 180]
		int left = (int) ( bearing - ( horizontalViewingAngle / 2 ) );
		while ( left < -180 || left > 180 )
		{
			if ( left < -180 )
			{
				left += 360;
			}
			if ( left > 180 )
			{
				left -= 360;
			}
		}

		int right = horizontalViewingAngle + left;
		int top = (int) ( ( verticalViewingAngle / 2 ) + altitude );
		int bottom = (int) ( altitude - ( verticalViewingAngle / 2 ) );

		return new Rect( left, top, right, bottom );
	}

	private Rect placeOnRect( Rect bounds, HomeSpotterCoordinateView image )
	{
		// Converts the marker bearing from radians to degrees and measures it from the rect's left
		// edge, wrapped into [-180, 180].
		float bearing = (float) ( image.getCoordinate().getBearing() * 360 / ( 2 * Math.PI ) );
		float rectBearing;
		if ( bounds.left < bearing || bearing > bounds.right )
		{
			rectBearing = bearing - bounds.left;
		}
		else
		{
			rectBearing = ( ( 360 - bounds.left ) + bearing );
		}

		while ( rectBearing < -180 || rectBearing > 180 )
		{
			if ( rectBearing < -180 )
			{
				rectBearing += 360;
			}
			if ( rectBearing > 180 )
			{
				rectBearing -= 360;
			}
		}

		// The pixel width of a full 360-degree turn. With an angle of 45 and a width of 1080 that
		// is 8640, and a card running past it is shifted one turn left.
		float degPerWidth = 360 / (float) horizontalViewingAngle * (float) viewWidth;
		// With left -12, bearing 10, angle 45 and width 1080: rectBearing 22 gives x = 528 minus
		// half the card width.
		float x = ( rectBearing / horizontalViewingAngle ) * viewWidth - ( overlayWidth / 2 );
		if ( x + overlayWidth > degPerWidth )
		{
			x -= degPerWidth;
		}
		int top = computeVerticalOffset( image.getCoordinate() );
		int y = top;

		bounds.set( (int) x, y, overlayWidth + (int) x, y + overlayHeight );

		return bounds;
	}

	private int computeVerticalOffset( AnnotationMarker coordinate )
	{
		// viewHeight / 165 is integer division, so 1920 gives 11.
		double halfScreen = viewHeight / 2;
		double verticalScale = viewHeight / 165;
		double dist = coordinate.getInitialDistance();
		double square = Math.pow( dist, 2 );
		// Spreads cards vertically by initial distance. The integer of dist squared mod 1600,
		// minus 750, falls in -750..849 for non-negative distances, then is scaled by density.
		double fuzz = ( (int) square % 1600 - 750 ) * density;
		double desiredBottom = halfScreen + pagerHeight * fuzz / ( verticalViewingAngle * verticalScale );
		// Worked example with density 2, pagerHeight 200, vertical angle 45 and height 1920.
		// Distance 30 gives fuzz 300 and a desired top of 960 + 60000/495, about 1081. That is
		// then capped above the compass and floored at 320.
		return (int) Math.max( Math.min( desiredBottom, compassView.getTop() - ( overlayHeight / 2 ) ), ( viewHeight / 6 ) );
	}

	/**
	 * Tapping the selected card again clears the selection, tapping another card moves it there,
	 * and passing null clears it.
	 */
	public void select( HomeSpotterCoordinateView view )
	{
		if ( view != null )
		{
			if ( this.selectedView != null )
			{
				this.selectedView.setSelected( false );
				if ( this.selectedView.equals( view ) )
				{
					this.selectedView = null;
					setDetailVisible( false );
					return;
				}
			}
			view.setSelected( true );
			this.selectedView = view;
			setDetailVisible( true );
		}
		else
		{
			if ( this.selectedView != null )
			{
				this.selectedView.setSelected( false );
				this.selectedView = null;
			}
			setDetailVisible( false );
		}
	}

	private void setDetailVisible( boolean visible )
	{
		if ( visible )
		{
			// Phones scroll the pager to the marker and show it. Tablets post a Selected event
			// instead, and hiding then does nothing.
			if ( this.pager != null )
			{
				pagerAdapter.showAnnotation( selectedView.getCoordinate() );
				this.pager.setVisibility( View.VISIBLE );
			}
			else
			{
				HomeAnnotation selectedHome = selectedView.getCoordinate().getAnnotation();
				PushEventBus.post( new AnnotationEvent( AnnotationEvent.Type.Selected, selectedHome, 0 ) );
			}
		}
		else if ( this.pager != null )
		{
			this.pager.setVisibility( View.GONE );
		}
	}

	private float adjustForAngle( float deg )
	{
		// Both branches equal viewingAngleBase + 0.1 * |deg - 90|. With base 80, pitch 60 and
		// pitch 120 both give 83.
		if ( deg > 90 )
		{
			return viewingAngleBase + 0.10f * ( deg - 90 );
		}
		return viewingAngleBase - 0.10f * ( deg - 90 );
	}

	@Override
	public void onPageChanged( int position )
	{
		// Called by the pager adapter. It expects a current selection, since it deselects it
		// without a null check.
		selectedView.setSelected( false );
		selectedView = findViewByAnnotationIndex( position );
		if ( selectedView != null )
		{
			selectedView.setSelected( true );
		}
	}
}
