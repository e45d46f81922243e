/*
 * A Picasso transformation that resizes a loaded bitmap by a fixed factor and returns the source
 * unchanged for a factor of exactly one or of zero and below.
 */
package com.aldevex.transform;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Scales an image by a factor (1 leaves it as it is), e.g. 0.5 halves its width and height.
 */
public class ScaleTransform implements Transformation
{
    private final float scaleFactor;

    public ScaleTransform(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        if (scaleFactor <= 0 || scaleFactor == 1) {
            return source;
        }
        // Each side is rounded and kept at least 1 pixel: 1000 by 750 at 0.5 gives 500 by 375, and
        // at 0.0001 gives 1 by 1.
        int width = Math.max(1, Math.round(source.getWidth() * scaleFactor));
        int height = Math.max(1, Math.round(source.getHeight() * scaleFactor));
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        // Picasso expects the source to be recycled when a different bitmap is returned.
        // createScaledBitmap can return the source itself when the size is unchanged, and that
        // bitmap must stay alive.
        if (scaled != source) {
            source.recycle();
        }
        return scaled;
    }

    @Override
    public String key() {
        // The factor is part of the key, so images scaled by different factors are cached apart.
        return "scale(factor=" + scaleFactor + ")";
    }
}
