/*
 * Draws map marker bitmaps with Canvas, scaling every size by the screen density. renderMarker
 * paints the base pin: a shadow oval, a two-tone stem, a body split into a base-color right half
 * and a left half, and an outline. The public create methods return it as a Bitmap or as a
 * BitmapDrawable with bounds. The text, count and icon badge helpers each return a new bitmap,
 * drawn on a mutable copy or on a larger canvas, so the bitmap passed in is not drawn on.
 * createAnnotationMarker chains these steps: a full-size unselected marker, then the short price
 * centred on it.
 */
package com.aldevex.maps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.ThemeItem;

public class MapMarkerUtil {
	public enum Badge {
		Favorite,
		New,
		OpenHouse,
		PriceReduced
	}

    public static Bitmap drawCenteredText(Bitmap bitmap, String text,
            int textColor, boolean textShadow, Typeface typeface,
            float density) {
        return drawCenteredTextWithSize(bitmap, text, textColor, textShadow, typeface, true, density);
    }

    public static BitmapDrawable createMarkerDrawableWithBounds(Resources resources,
            int color, boolean small, boolean selected) {
        Bitmap bitmap = MapMarkerUtil.createMarkerBitmap(resources, color, small, selected);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
        // The bounds match the bitmap, so the drawable can be drawn directly without anything else
        // setting them.
        bitmapDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return bitmapDrawable;
    }

    private static Bitmap renderMarker(Resources resources,
            int color, boolean small, boolean selected) {
        float pd = resources.getDisplayMetrics().density;

        // The marker is 46dp square at full size and 23dp when small; at density 2 that is 92px or
        // 46px, truncated to whole pixels.
        int bgWidth = (int) ((small ? 23 : 46) * pd);
        int bgHeight = (int) ((small ? 23 : 46) * pd);
        if (selected) {
            // Selected markers keep their RGB but get alpha 165 of 255, which replaces any alpha
            // the caller passed.
            color = Color.argb(165, Color.red(color), Color.green(color),
                    Color.blue(color));
        }

        // Each name records a full-size dp coordinate on the 46dp grid, and the small variant uses
        // about half of it.
        float v05 = (small ? 0.5f : 1f) * pd;
        float v3 = (small ? 1.5f : 3f) * pd;
        float v9 = (small ? 4.5f : 9f) * pd;
        float v18 = (small ? 9f : 18f) * pd;
        float v225 = (small ? 11.5f : 22.5f) * pd;
        float v25 = (small ? 12.5f : 25f) * pd;
        float v28 = (small ? 14f : 28f) * pd;
        float v42 = (small ? 21f : 42f) * pd;
        float v44 = (small ? 22f : 44f) * pd;
        float v45 = (small ? 22.5f : 45f) * pd;

        Bitmap bitmap = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Draw the marker from simple filled paths
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(0xCC333333);

        // shadow (oval)
        RectF shadowRect;
        if (small) {
        	shadowRect = new RectF(9.5f * pd, 21.0f * pd, 13.0f * pd, 22.0f * pd);
        } else {
        	shadowRect = new RectF(19.0f * pd, 42.0f * pd, 26.0f * pd, 44.0f * pd);
        }
        // The shadow is drawn first so the stem, whose tip reaches y 45dp at x 22.5dp, paints over
        // the part of the oval it crosses.
        canvas.drawOval(shadowRect, paint);
        
        // Triangle (outer)
        Path path = new Path();
        // The stem runs from the body's bottom edge at y 25dp down to the tip. Its left half is
        // dark gray and its right half, drawn next, is lighter gray.
        path.moveTo(v18, v25);
        path.lineTo(v225, v25);
        path.lineTo(v225, v45);
        path.close();
        paint.setColor(0xFF606060);
        canvas.drawPath(path, paint);

        // Triangle (inner)
        path.reset();
        path.moveTo(v225, v25);
        path.lineTo(v28, v25);
        path.lineTo(v225, v45);
        path.close();
        paint.setColor(0xFFA1A1A1);
        canvas.drawPath(path, paint);

        // Right half of the body (background color)
        path.reset();
        // The body is a pentagon from y 0.5dp to 25dp, split at x 22.5dp so each half can be
        // colored separately.
        path.moveTo(v225, v25);
        path.lineTo(v42, v25);
        path.lineTo(v44, v9);
        path.lineTo(v225, v05);
        path.close();
        paint.setColor(color);
        canvas.drawPath(path, paint);

        // Left half of the body, darkened on large markers
        path.reset();
        path.moveTo(v05, v9);
        path.lineTo(v3, v25);
        path.lineTo(v225, v25);
        path.lineTo(v225, v05);
        path.close();
        // Large markers darken the left half: each channel is scaled by 0.9 and truncated, so red
        // 200 becomes 180, and alpha is unchanged. Small markers keep the paint's current color,
        // so both halves match.
        if (!small) {
            float r = Color.red(color) * 0.9f;
            float g = Color.green(color) * 0.9f;
            float b = Color.blue(color) * 0.9f;
            paint.setColor(Color.argb(Color.alpha(color),
                    Math.min(255, (int) r), Math.min(255, (int) g),
                    Math.min(255, (int) b)));
        }
        canvas.drawPath(path, paint);

        // Outer border
        path.reset();
        path.moveTo(v05, v9);
        path.lineTo(v3, v25);
        path.lineTo(v42, v25);
        path.lineTo(v44, v9);
        path.lineTo(v225, v05);
        path.close();
        // Small markers get a white outline unless their color is exactly 0xFFFBFBFB, while large
        // markers always get gray. The 1dp stroke follows the body's pentagon.
        paint.setColor((small && (color != 0xFFFBFBFB) ? 0xFFFFFFFF
                : 0xFF7C7C7C));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.0f * pd);
        canvas.drawPath(path, paint);

        return bitmap;
    }

    /**
     * @param large - Text size large (smaller otherwise)
     */
    public static Bitmap drawCenteredTextWithSize(Bitmap bitmap, String text, int textColor, boolean textShadow,
            Typeface typeface, boolean large, float density) {
	    float textSize = (large ? 12.0f : 9.5f) * density;
	    float textVOffset = -3.0f;
	    // Integer division happens before conversion, so a 93px width gives x 46. On a 92px marker
	    // at density 2, x is 46 and the baseline y is 46 - 6 = 40, which puts the text in the
	    // upper body.
	    float x = bitmap.getWidth() / 2;
	    float y = (bitmap.getHeight() / 2) + (textVOffset * density);
	
	    // With textShadow set, the text is drawn once in black and textColor is ignored.
	    int color = (textShadow ? Color.BLACK : textColor);
	
	    Paint paint = new Paint();
	    paint.setAntiAlias(true);
	    paint.setColor(color);
	    paint.setTextAlign(Paint.Align.CENTER);
	    paint.setTextSize(textSize);
	    paint.setTypeface(typeface);
	    bitmap = drawTextAt(bitmap, text, x, y, paint);
	    return bitmap;
	}

    public static Bitmap drawTextAt(Bitmap bitmap, String text, float x,
            float y, Paint paint) {
        // Canvas needs a mutable bitmap, so drawing goes onto an ARGB_8888 copy and the caller's
        // bitmap stays as it was.
        Bitmap newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawText(text, x, y, paint);
        return newBitmap;
    }

    public static Bitmap drawCountBadge(Bitmap bitmap, String text,
            Typeface typeface, boolean selected, float density) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Bitmap newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        // Any text longer than one character, such as 12 or 9+, is treated as two digits.
        boolean twoDigits = text.length() > 1;
        // At density 2 on a 92px bitmap, the circle is centred at (68, 18) with a radius of 16.
        float dx = newBitmap.getWidth() - (12.0f * density);
        float dy = 9.0f * density;
        float radius = 8.0f * density;
        float strokeWidth = 1.0f * density;
        // For two digits the font shrinks to 10dp and the text moves 1dp left. For one digit the
        // offset is -1px, not scaled by density, which enlarges the font by 1px, so at density 2
        // the font is 25px instead of 20px.
        float textXOffset = (twoDigits ? 2.0f * density : -1.0f);
        float fontSize = (12.0f * density) - textXOffset;
        // A selected marker gets a half-size badge: every measure is halved, and the centre moves
        // so the red fill reaches the right edge.
        if (selected) {
            radius /= 2;
            dx = newBitmap.getWidth() - radius;
            dy /= 2;
            strokeWidth /= 2;
            fontSize /= 2;
            textXOffset /= 2;
        }

        Canvas canvas = new Canvas(newBitmap);
        paint.setColor(0xFFE6E6E6);
        // The light circle is larger by strokeWidth and drawn first, so the red circle on top
        // leaves it showing as a ring.
        canvas.drawCircle(dx, dy, radius + strokeWidth, paint);
        paint.setColor(0xFFCC3300);
        canvas.drawCircle(dx, dy, radius, paint);
        paint.setColor(Color.WHITE);
        paint.setTypeface(typeface);
        paint.setTextSize(fontSize);
        // Paint keeps its default left alignment, so the text starts half a radius left of the
        // centre with its baseline half a radius below. At density 2 with one digit, that is x
        // 60.5 and y 26.
        canvas.drawText(text, dx - (radius / 2) - (textXOffset / 2), dy
                + (radius / 2), paint);

        return newBitmap;
    }
    
    public static Bitmap drawBadge(Bitmap bitmap, Badge badge, int textColor, float density) {
        float badgeSize = 8.0f * density;
        float dx = (bitmap.getWidth() - (2.0f * density));
        float dy = (badgeSize / 2.0f) + (4.0f * density);
        float strokeWidth = (0.75f * density);
        
        // Create a larger bitmap so we don't chop off the badge
        Bitmap newBitmap = Bitmap.createBitmap(
        		(int) (bitmap.getWidth() + badgeSize),
        		(int) (bitmap.getHeight() + (badgeSize * 1.5f)), 
        		Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        // The marker is drawn 12dp down to leave room above it. At density 2, a 92px square grows
        // to 108 by 116, the badge spans x 72 to 104 and y 0 to 32, and the marker starts at y 24.
        canvas.drawBitmap(bitmap, 0, badgeSize * 1.5f, null);
        
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // The white disc gets a gray shadow offset left and down by the stroke width. The shadow
        // is cleared right after, so the icons draw without it.
        paint.setShadowLayer(strokeWidth, -strokeWidth, strokeWidth, 0xFF666666);
        
        // Use white background for badge
        canvas.drawCircle(dx, dy, badgeSize, paint);
        paint.clearShadowLayer();

        paint.setColor(textColor);
        // iconSize is 6dp, so iconLeft and iconTop are the corner of a 12dp box centred on the
        // badge, and each icon below is laid out in that box.
        float iconSize = (badgeSize / 1.3333333334f);
        float iconLeft = dx - iconSize;
        float iconTop = dy - iconSize;
        switch (badge) {
        	case New:
	        	canvas.drawCircle(dx, dy, badgeSize/2f, paint);
        		break;
        	case PriceReduced:
        		float thirdWidth = 5.25f * density;
        		float dartWidth = 6.75f * density;
        		float dartHeight = 6.0f * density;
        		float dartTipHeight = 12.0f * density;
        		Path path = new Path();
                // Traces a downward arrow in the box: a stem from x 5.25dp to 6.75dp that ends at
                // y 6dp, then a head from x 0 to 12dp that narrows to a tip at (6dp, 12dp).
                path.moveTo(iconLeft, iconTop + dartHeight);
                path.lineTo(iconLeft + thirdWidth, iconTop + dartHeight);
                path.lineTo(iconLeft + thirdWidth, iconTop);
                path.lineTo(iconLeft + dartWidth, iconTop);
                path.lineTo(iconLeft + dartWidth, iconTop + dartHeight);
                path.lineTo(iconLeft  + dartTipHeight, iconTop + dartHeight);
                path.lineTo(iconLeft   + dartHeight, iconTop + dartTipHeight);
                path.lineTo(iconLeft, iconTop + dartHeight);
                path.close();
                
                canvas.drawPath(path, paint);
        		break;
        	case OpenHouse:
        		float edgeOffset = 1.75f * density;
        		RectF outerRect = new RectF(
        				iconLeft + edgeOffset, 
        				iconTop + (edgeOffset * 1.25f),
        				dx + iconSize - edgeOffset, 
        				iconTop + (edgeOffset * 1.25f) + (1.5f * edgeOffset));
        		// A filled rounded bar is drawn first, before the paint switches to stroke. Then
        		// comes an outline from the bar down to 1.75dp above the box bottom, then two
        		// vertical strokes that cross the bar's top edge, each 1.75dp in from the bar's
        		// ends.
        		canvas.drawRoundRect(outerRect, 1.5f * density, 1.5f * density, paint);
        		
        		RectF fullRect = new RectF(
        				iconLeft + edgeOffset, 
        				iconTop + (edgeOffset * 1.25f),
        				dx + iconSize - edgeOffset, 
        				dy + iconSize - edgeOffset);
        		paint.setStyle(Paint.Style.STROKE);
        		paint.setStrokeWidth(1.0f * density);
        		canvas.drawRoundRect(fullRect, 1.5f * density, 1.5f * density, paint);
        		
        		canvas.drawLine(iconLeft + edgeOffset + edgeOffset, 
        				iconTop + (edgeOffset * 1.25f) + edgeOffset, 
        				iconLeft + edgeOffset + edgeOffset, 
        				iconTop + (edgeOffset * 1.25f) - edgeOffset, 
        				paint);
        		canvas.drawLine(dx + iconSize - edgeOffset - edgeOffset, 
        				iconTop + (edgeOffset * 1.25f) + edgeOffset, 
        				dx + iconSize - edgeOffset - edgeOffset, 
        				iconTop + (edgeOffset * 1.25f) - edgeOffset, 
        				paint);
        		break;
        	case Favorite:
        		// Draw the heart on its own larger bitmap
        		paint.setColor(0xFFD50000);
        		// The heart gets its own bitmap, 20dp square truncated to whole pixels (40px at
        		// density 2), and its centre uses integer division.
        		int favoriteIconSize = (int) (badgeSize * 2.5f);
        		Bitmap favoriteBadge = Bitmap.createBitmap(favoriteIconSize, favoriteIconSize, Bitmap.Config.ARGB_8888);
        		Canvas favoriteCanvas = new Canvas(favoriteBadge);
        		float favoriteDX = favoriteIconSize / 2;
        		float favoriteDY = favoriteDX;
        		
        		// Size of the heart's rounded lobes
        		float favoriteDotSize = favoriteIconSize / 3.25f;
        		
        		// We will draw heart horizontally & rotate to 45 degrees
        		favoriteCanvas.rotate(45.0f, favoriteDX, favoriteDY);
        		
        		// Before the 45 degree clockwise rotation, the path runs left from the centre,
        		// arcs round a lobe on the left and another lobe above, then returns to the
        		// centre. After rotation the lobes sit upper left and upper right, and the centre
        		// becomes the heart's bottom tip.
        		Path favoritePath = new Path();
        		// Right side of heart (V)
        		favoritePath.moveTo(favoriteDX, favoriteDY);
        		favoritePath.lineTo(favoriteDX - favoriteDotSize, favoriteDY);
        		
        		// This is half the lobe size and offsets each lobe's rect from the centre lines.
        		// At density 2 the lobe size is 40 / 3.25, about 12.3px.
        		float favoriteStrokeSize = favoriteDotSize / 2.0f;
        		favoritePath.arcTo(
        			new RectF(
        				favoriteDX - favoriteDotSize - favoriteStrokeSize, 
        				favoriteDY - favoriteDotSize, 
        				favoriteDX - favoriteStrokeSize,
        				favoriteDY
        			),
        			90, 
        			180
        		);
        		favoritePath.arcTo(
    				new RectF(
        				favoriteDX - favoriteDotSize, 
        				favoriteDY - favoriteDotSize - favoriteStrokeSize, 
        				favoriteDX,
        				favoriteDY - favoriteStrokeSize
        			),
        			180, 
        			180
    			);

        		// Left side of heart (V)
        		favoritePath.lineTo(favoriteDX, favoriteDY);
        		favoritePath.close();
        		
        		favoriteCanvas.drawPath(favoritePath, paint);
        		
        		// The 20dp heart bitmap is placed 4dp left of the 12dp icon box and 1.6dp below
        		// its top.
        		canvas.drawBitmap(favoriteBadge, iconLeft - (badgeSize / 2.0f), iconTop + (badgeSize / 5.0f), null);
        		break;
        }

        return newBitmap;
    }

    public static Bitmap createMarkerBitmap(Resources resources, int backgroundColor, boolean small, boolean selectedLabel) {
        Bitmap bitmap;
        bitmap = MapMarkerUtil.renderMarker(resources, 
        		backgroundColor, small, selectedLabel);
        return bitmap;
    }

    /*
     * Creates the full-size marker drawable
     */
    public static BitmapDrawable createMarkerDrawable(Resources resources, int backgroundColor, boolean selected) {
        return createMarkerDrawableWithBounds(resources, backgroundColor, 
        		false, selected);
    }

    public static Bitmap createAnnotationMarker(HomeAnnotation item, Typeface typeface, Resources resources) {
	    float density = resources.getDisplayMetrics().density;
	    String text = item.getShortPrice();
	    int backgroundColor = item.getThemeColor(ThemeItem.ColorType.BACKGROUND, false);
	    int textColor = item.getThemeColor(ThemeItem.ColorType.TEXT, false);
	    Bitmap marker = createMarkerBitmap(resources, backgroundColor, false, false); 
	    return drawCenteredText(marker, text, textColor, false, typeface, density);
	}

}
