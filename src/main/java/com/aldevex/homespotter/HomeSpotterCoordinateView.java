/*
 * Builds a floating info card for one marker, meant to be laid out and drawn by a parent onto the
 * parent's canvas. initialize precomputes three text lines: a truncated address, the formatted
 * price, and a distance in feet, yards or miles plus a cluster count. On tablets it also shows a
 * placeholder bitmap and starts ImageLoadTask. That task downloads the photo off the UI thread,
 * falls back to a stock image, rounds the left corners, and hands the result back through
 * onPostExecute, which replaces image. Selection state lives on the marker itself, so setSelected,
 * isSelected and equals all go through it.
 */
package com.aldevex.homespotter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.aldevex.BaseApplication;
import com.aldevex.DimenRes;
import com.aldevex.DrawableRes;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.Locale;
import timber.log.Timber;

public class HomeSpotterCoordinateView extends FrameLayout
{
	private static float density;
	private Paint paint;
	protected String distanceText;
	protected int annotationCount;
	protected int width;
	protected int height;
	protected int cornerRadius;
	protected String addressText;
	protected String titleText;
	private RectF rect;
	protected Bitmap image;
	protected AnnotationMarker coordinate;
	/**
	 * Static, so the last constructed card sets it for all cards.
	 */
	private static boolean imagesEnabled;

	public HomeSpotterCoordinateView( Context context, AnnotationMarker point )
	{
		super( context );
		this.coordinate = point;
		// Counts the annotations clustered under this marker, never less than 1. Used for the "(n
		// properties)" suffix and for pager index mapping.
		annotationCount = Math.max( 1, point.getAnnotation().getClusterAnnotations().size() );
		initialize();
	}

	public void initialize()
	{
		imagesEnabled = BaseApplication.isTablet();
		density = getResources().getDisplayMetrics().density;
		paint = new Paint();
		paint.setColor( Color.WHITE );
		rect = new RectF();
		// Corner radius is 8 dp, which is 16 px at density 2. It also pads the text from the card
		// edge.
		cornerRadius = (int) ( 8.0f * density );
		NumberFormat currencyFormat = NumberFormat.getCurrencyInstance( Locale.getDefault() );
		currencyFormat.setMaximumFractionDigits( 0 );
		if ( coordinate != null )
		{
			double distance = coordinate.getDistance();
			// The distance is in metres. 100 m gives "328 feet" and 500 m gives "546 yards".
			// 1609.344 m gives "1.00 miles". Locale.US keeps ASCII digits and a dot decimal
			// separator.
			if ( distance < 152.4 )
			{
				distanceText = String.format( Locale.US, "%d feet", (int) ( distance * 3.28083990 ) );
			}
			else if ( distance < 822 /*0.5 mi*/ )
			{
				distanceText = String.format( Locale.US, "%d yards", (int) ( distance * 1.0936133 ) );
			}
			else
			{
				distanceText = String.format( Locale.US, "%.2f miles", distance * 0.000621371192 );
			}

			if ( annotationCount > 1 )
			{
				// For example, "546 yards (3 properties)".
				distanceText += String.format( Locale.US, " (%d properties)", annotationCount );
			}

			titleText = coordinate.getAnnotation().getFormattedPrice();
			addressText = coordinate.getAnnotation().getAddress();
			// A null or empty address becomes "", so the length check and drawText always get a
			// string.
			if ( TextUtils.isEmpty( addressText ) )
			{
				addressText = "";
			}

			// Longer addresses keep 21 characters plus "...", 24 characters in all.
			if ( addressText.length() > 21 )
			{
				addressText = addressText.substring( 0, 21 ) + "...";
			}

			// Thumbnail size in pixels. The text is offset right by width even when images are
			// off.
			width = Math.round( getResources().getDimensionPixelSize( DimenRes.home_spotter_overlay_image_width ) );
			height = Math.round( getResources().getDimensionPixelSize( DimenRes.home_spotter_overlay_image_height ) );
			if ( imagesEnabled )
			{
				// The placeholder is decoded at half resolution, then scaled to exactly width by
				// height so it fills the same slot as the downloaded photo.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				options.inScaled = true;
				options.outWidth = width;
				options.outHeight = height;
				image = BitmapFactory.decodeResource( getResources(), DrawableRes.loading_photo, options );
				image = Bitmap.createScaledBitmap( image, width, height, false );
				// The placeholder stays on screen until onPostExecute swaps in the result.
				new ImageLoadTask().execute( coordinate.getAnnotation().getImageUrl() );
			}
		}
	}

	@Override
	public boolean equals( Object other )
	{
		// Two cards are equal when their markers match by isSameAs. select uses this to detect a
		// tap on the already selected card.
		return ( other instanceof HomeSpotterCoordinateView ) &&
				( (HomeSpotterCoordinateView) other ).getCoordinate().isSameAs( coordinate );
	}

	public int getAnnotationCount()
	{
		return annotationCount;
	}

	public AnnotationMarker getCoordinate()
	{
		return coordinate;
	}

	@Override
	public boolean isSelected()
	{
		// Because the flag is on the marker, a new card built for the same marker object reports
		// the same selection.
		return coordinate.isVisible();
	}

	@Override
	protected void onDraw( Canvas canvas )
	{
		canvas.save();
		rect.set( getLeft(), getTop(), getRight(), getBottom() );
		// When selected the card is a mostly opaque yellowish fill, otherwise a 60% white one.
		paint.setColor( coordinate.isVisible() ? 0xBFFFDC4E : 0x99FFFFFF );
		paint.setStyle( Paint.Style.FILL );
		canvas.drawRoundRect( rect, cornerRadius, cornerRadius, paint );
		// The canvas is the parent's, so drawing is positioned at getLeft()/getTop(). The image
		// occupies the left slot.
		if ( imagesEnabled )
		{
			//draw image
			canvas.drawBitmap( image, getLeft(), getTop(), null );
		}

		//stroke with light gray
		paint.setColor( 0xD9CCCCCC );
		paint.setStyle( Paint.Style.STROKE );
		paint.setStrokeWidth( dpToPx( 2 ) );
		canvas.drawRoundRect( rect, cornerRadius, cornerRadius, paint );

		//actual text
		paint.setStyle( Paint.Style.FILL );
		paint.setColor( 0xCC000000 );
		paint.setTextSize( dpToPx( 16 ) );
		// Three baselines at 14, 34 and 54 dp below the padded top, starting just right of the
		// image slot.
		canvas.drawText( addressText, getLeft() + cornerRadius + width, getTop() + cornerRadius + dpToPx( 14 ), paint );
		canvas.drawText( titleText, getLeft() + cornerRadius + width, getTop() + cornerRadius + dpToPx( 34 ), paint );
		canvas.drawText( distanceText, getLeft() + cornerRadius + width, getTop() + cornerRadius + dpToPx( 54 ), paint );
		canvas.restore();
	}

	@Override
	public void onLayout( boolean changed, int l, int t, int r, int b )
	{
		// The bounds assigned by the parent are stored so that onMeasure can report the same size.
		if ( changed )
		{
			rect.left = l;
			rect.top = t;
			rect.right = r;
			rect.bottom = b;
		}
	}

	@Override
	public void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		setMeasuredDimension( (int) rect.width(), (int) rect.height() );
	}

	@Override
	public void setSelected( boolean selected )
	{
		coordinate.setVisible( selected );
	}

	private float dpToPx( float value )
	{
		// Unlike CompassView, this conversion is not rounded.
		return value * density;
	}

	class ImageLoadTask extends AsyncTask<String, Void, Bitmap>
	{
		/**
		 * Captured in onPreExecute on the UI thread so the background thread can decode the
		 * fallback drawable.
		 */
		private Resources resources;
		private String imageUrl;

		@Override
		protected Bitmap doInBackground( String... params )
		{
			if ( params == null )
			{
				return null;
			}

			imageUrl = params[ 0 ];
			Bitmap bitmap = null;
			try
			{
				// The URL string is URL-decoded with UTF-8 before it is parsed, so the marker
				// supplies it percent-encoded.
				URL url = new URL( URLDecoder.decode( imageUrl, "utf-8" ) );
				URLConnection urlConnection = url.openConnection();
				InputStream is = urlConnection.getInputStream();
				BufferedInputStream bis = new BufferedInputStream( is );
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				options.inPurgeable = true;
				if ( !this.isCancelled() )
				{
					try
					{
						// An OutOfMemoryError during decoding leaves bitmap null, which leads to
						// the no_photo fallback below.
						bitmap = BitmapFactory.decodeStream( bis, null, options );
					}
					catch ( OutOfMemoryError ignored )
					{
					}
				}

				try
				{
					bis.close();
				}
				catch ( IOException ignored )
				{
				}
				if ( !this.isCancelled() )
				{
					// The photo is scaled to the card's image slot. A cancelled task skips this
					// step. Any exception, such as a malformed URL or a network failure, is logged
					// and also ends in the fallback.
					bitmap = Bitmap.createScaledBitmap( bitmap, width, height, false );
				}
			}
			catch ( Exception e )
			{
				Timber.e(e, "Error downloading image: " + params[ 0 ]);
			}

			if ( bitmap == null )
			{
				bitmap = BitmapFactory.decodeResource( resources, DrawableRes.no_photo );
			}

			// applyRoundedCorners draws into this bitmap through a Canvas, which needs a mutable
			// bitmap, so immutable results are copied first.
			if ( !bitmap.isMutable() )
			{
				bitmap = bitmap.copy( Bitmap.Config.ARGB_8888, true );
			}

			applyRoundedCorners( bitmap );
			return bitmap;
		}

		/**
		 * Builds a rounded-rect mask cornerRadius wider than the image, so only the left corners
		 * fall inside the slot. Drawing it with DST_IN keeps the bitmap's pixels only where the
		 * mask is opaque, which makes the left corners transparent. The passed bitmap is modified
		 * in place.
		 */
		private Bitmap applyRoundedCorners( Bitmap bitmap )
		{
			Bitmap output = Bitmap.createBitmap( width, height,
					Bitmap.Config.ARGB_8888 );
			Canvas canvas = new Canvas( output );

			final Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );

			RectF rectF = new RectF( 0, 0, width + cornerRadius, height );
			canvas.drawRoundRect( rectF, cornerRadius, cornerRadius, paint );

			paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.DST_IN ) );
			canvas.drawBitmap( output, 0, 0, paint );
			canvas = new Canvas( bitmap );
			canvas.drawBitmap( bitmap, 0, 0, null );
			canvas.drawBitmap( output, 0, 0, paint );
			return bitmap;
		}

		@Override
		protected void onPreExecute()
		{
			resources = getResources();
		}

		@Override
		protected void onPostExecute( Bitmap imageBitmap )
		{
			// Runs on the UI thread. It does not invalidate, so the new image appears on the
			// parent's next redraw.
			image = imageBitmap;
		}
	}
}
