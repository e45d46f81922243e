/*
 * Static helpers for drawables and bitmaps. Tinting and copying work on mutated drawables so that
 * shared resource state is not changed. Badges are drawn by drawShape, which fills a dot or
 * five-pointed star in the given colour and outlines it in white. A badge goes either onto a new
 * bitmap sized from an image size or onto a copy of an existing bitmap at one of its corners.
 * addBadge first renders a drawable to a bitmap through drawableToBitmap.
 */
package com.aldevex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Drawable helpers: tinting, copying, converting to bitmaps, and small badges (a dot or a star)
 * drawn in a corner of an image or icon.
 */
public class DrawableUtil {

    /**
     * Where a badge or overlay sits. TOP also names the top compound drawable of a text view.
     */
    public enum Alignment {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        /**
         * TOP is not in ALIGNMENTS, so no attribute value selects it; addIndicator places it at
         * the top right.
         */
        TOP
    }

    public enum Shape {
        NONE,
        DOT,
        STAR
    }

    /**
     * The corner alignments in the order of the badgeOverlayLocation and imageCountAlign attribute
     * values (0 top left, 1 top right, 2 bottom left, 3 bottom right).
     */
    public static final Alignment[] ALIGNMENTS = new Alignment[] {
            Alignment.TOP_LEFT,
            Alignment.TOP_RIGHT,
            Alignment.BOTTOM_LEFT,
            Alignment.BOTTOM_RIGHT
    };

    /**
     * The drawable resource tinted with the colour.
     */
    public static Drawable getTintedDrawable(Context context, int resId, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        return drawable != null ? tint(context, drawable, color) : null;
    }

    /**
     * A tinted copy of the drawable; the drawable itself and others sharing its state are left
     * as they are.
     */
    public static Drawable tint(Context context, Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }
        // Without mutate, the tint would reach every drawable loaded from the same resource; wrap
        // lets DrawableCompat tint on older platforms.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    public static Drawable copy(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        Drawable.ConstantState state = drawable.getConstantState();
        // newDrawable gives a separate instance; without a constant state, the drawable itself is
        // returned, mutated.
        return state != null ? state.newDrawable().mutate() : drawable.mutate();
    }

    /**
     * The text view's compound drawable at the alignment (TOP: the one above the text), or null
     * for a view that is not a text view.
     */
    public static Drawable getCompoundDrawable(View view, Alignment alignment) {
        if (!(view instanceof TextView)) {
            return null;
        }
        Drawable[] drawables = ((TextView) view).getCompoundDrawables();
        if (alignment == Alignment.TOP) {
            // getCompoundDrawables orders its drawables left, top, right, bottom, so index 1 is
            // the top one.
            return drawables[1];
        }
        return null;
    }

    /**
     * A new bitmap with the drawable drawn at its intrinsic size (never the drawable's own bitmap,
     * which callers may recycle).
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A drawable with no intrinsic size reports -1, and createBitmap rejects sizes below 1, so
        // such drawables are drawn at 1 by 1.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap toBitmap(Drawable drawable) {
        return drawableToBitmap(drawable);
    }

    /**
     * The badge for an image of the given size: a square a third of that size holding the shape in
     * the colour, with a white outline.
     */
    public static Bitmap createBadgeBitmap(int size, Shape shape, int color) {
        // A size of 90 gives a 30-pixel badge; sizes under 3 give 1 pixel.
        int badgeSize = Math.max(1, size / 3);
        Bitmap bitmap = Bitmap.createBitmap(badgeSize, badgeSize, Bitmap.Config.ARGB_8888);
        drawShape(new Canvas(bitmap), shape, color, 0, 0, badgeSize);
        return bitmap;
    }

    /**
     * The bitmap with a small indicator (a quarter of its width) in the colour at the corner.
     */
    public static Drawable addIndicator(Context context, Bitmap bitmap, int color, Shape shape, Alignment alignment) {
        // The copy leaves the caller's bitmap untouched and is mutable, which a Canvas requires.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // For a 120 by 80 bitmap the badge is 20 pixels; at BOTTOM_RIGHT it sits at left 100, top
        // 60.
        int badgeSize = Math.max(1, Math.min(result.getWidth(), result.getHeight()) / 4);
        // An alignment that is neither a left nor a bottom one, TOP included, lands at the top
        // right.
        float left = (alignment == Alignment.TOP_LEFT || alignment == Alignment.BOTTOM_LEFT) ? 0 : result.getWidth() - badgeSize;
        float top = (alignment == Alignment.BOTTOM_LEFT || alignment == Alignment.BOTTOM_RIGHT) ? result.getHeight() - badgeSize : 0;
        drawShape(new Canvas(result), shape, color, left, top, badgeSize);
        return new BitmapDrawable(context.getResources(), result);
    }

    public static Drawable addBadge(Context context, Drawable drawable, int color, Shape shape, Alignment alignment) {
        if (drawable == null) {
            return null;
        }
        return addIndicator(context, drawableToBitmap(drawable), color, shape, alignment);
    }

    private static void drawShape(Canvas canvas, Shape shape, int color, float left, float top, float size) {
        if (shape == null || shape == Shape.NONE) {
            return;
        }
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(color);
        Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
        outline.setColor(Color.WHITE);
        outline.setStyle(Paint.Style.STROKE);
        // The outline scales with the badge at 1/12 of its size, but at least 1; a 30-pixel badge
        // gets 2.5.
        outline.setStrokeWidth(Math.max(1f, size / 12f));

        float cx = left + size / 2f;
        float cy = top + size / 2f;
        // The stroke is centred on the path, so shrinking the radius by its width keeps the whole
        // outline inside the square; a 30-pixel badge gets radius 12.5.
        float radius = size / 2f - outline.getStrokeWidth();
        if (shape == Shape.DOT) {
            // The fill is drawn first so the white outline is drawn over its edge.
            canvas.drawCircle(cx, cy, radius, fill);
            canvas.drawCircle(cx, cy, radius, outline);
        } else {
            // A five-pointed star: outer points on the radius, inner points at 40% of it.
            Path star = new Path();
            for (int i = 0; i < 10; i++) {
                // Ten points sit 36 degrees apart, starting straight up and alternating outer and
                // inner. y is subtracted because canvas y grows downward.
                double angle = Math.PI / 2 + i * Math.PI / 5;
                float r = (i % 2 == 0) ? radius : radius * 0.4f;
                float x = cx + (float) (r * Math.cos(angle));
                float y = cy - (float) (r * Math.sin(angle));
                if (i == 0) {
                    star.moveTo(x, y);
                } else {
                    star.lineTo(x, y);
                }
            }
            star.close();
            canvas.drawPath(star, fill);
            canvas.drawPath(star, outline);
        }
    }
}
