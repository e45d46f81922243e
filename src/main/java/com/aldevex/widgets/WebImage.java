/*
 * Image view that loads a URL through Picasso into itself, animates a loading drawable meanwhile,
 * and shows an error drawable for an empty URL or a failed load. The constructor reads aspect
 * ratio, border, scale, badge and placeholder options from attributes and builds the scale and
 * rounded-border transformations. loadImage hands those transformations to Picasso, and
 * applyTransformations runs them on the drawable already shown. Picasso reports back through the
 * Callback methods, which set downloadComplete and stop the animator started by loadImage or
 * showLoadingDrawable. onMeasure sizes the view from the aspect ratio, and an optional badge
 * bitmap is built at layout and drawn over one corner.
 */
package com.aldevex.widgets;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.aldevex.ColorResources;
import com.aldevex.DimenRes;
import com.aldevex.DrawableRes;
import com.aldevex.StyleableRes;
import com.aldevex.transform.RoundedTransform;
import com.aldevex.transform.ScaleTransform;
import com.aldevex.util.DrawableUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads an image from the web using Picasso and applies zero or more transformations.
 * If no image source is provided, the error image will display
 */

public class WebImage extends AppCompatImageView implements Callback{

    /**
     * Indexed by the badgeOverlayShape attribute value: 0 selects DOT and 1 selects STAR; no other
     * non-negative value is in range.
     */
    private static final DrawableUtil.Shape[] BADGE_SHAPES = new DrawableUtil.Shape[]
            {
                DrawableUtil.Shape.DOT,
                DrawableUtil.Shape.STAR
            };

    public interface DownloadListener {
        void onDownloadFinished(String imageUrl);
        void onError();
    }

    /**
     * 0 means unset, and onMeasure then takes the ratio from the drawable.
     */
    private double imageAspectRatio;
    private DownloadListener downloadListener;
    protected String imageUrl;
    protected Drawable errorDrawable;
    protected Drawable loadingDrawable;
    protected DrawableUtil.Shape badgeOverlayShape = DrawableUtil.Shape.NONE;
    protected DrawableUtil.Alignment badgeOverlayLocation;
    private Bitmap badgeBitmap;

    /**
     * Transformations
     */
    private boolean useCircularBorder;
    /**
     * -1 means not set, matching the defaults the constructor passes when reading the attributes.
     */
    private float borderRadius = -1;
    private int strokeWidth = -1;
    private int strokeColor = -1;
    private boolean use16BitColor;
    private Transformation scaleTransform;
    private Transformation roundedBorderTransform;
    private ObjectAnimator loadingAnimator;

    /**
     * When true, the next requestLayout call is dropped; it is set by setImageDrawable when the
     * aspect ratio is fixed, and by loadImage.
     */
    boolean skipLayout;
    /**
     * False only while a request started by loadImage is pending; applyTransformations does
     * nothing until a Callback method sets it back to true.
     */
    boolean downloadComplete = true;

    public WebImage(Context context) {
        this(context, null);
    }

    public WebImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The defaults are loaded first, so the loading and error attributes read below can
        // replace them.
        loadPlaceholders(context);

        TypedArray attributes = context.obtainStyledAttributes(attrs,
                StyleableRes.WebImage, defStyle, 0);

        imageAspectRatio = attributes.getFloat(StyleableRes.WebImage_aspectRatio, 0);
        useCircularBorder = attributes.getBoolean(StyleableRes.WebImage_useCircularBorder, false);
        use16BitColor = attributes.getBoolean(StyleableRes.WebImage_use16BitColor, false);
        borderRadius = attributes.getDimensionPixelSize(StyleableRes.WebImage_borderRadius, -1);
        strokeColor = attributes.getColor(StyleableRes.WebImage_borderStrokeColor, -1);
        strokeWidth = attributes.getDimensionPixelSize(StyleableRes.WebImage_borderStrokeWidth, -1);

        // A stroke color given without a width gets the default_stroke_width dimension instead of
        // -1.
        if(strokeColor != -1 && strokeWidth == -1){
            strokeWidth = getResources().getDimensionPixelSize(DimenRes.default_stroke_width);
        }

        float scaleFactor = attributes.getFloat(StyleableRes.WebImage_scaleFactor, 1);
        scaleTransform = new ScaleTransform(scaleFactor);

        // The location attribute is an index into DrawableUtil.ALIGNMENTS; the -1 default leaves
        // the location null, which keeps hasBadge false.
        int locationIndex = attributes.getInt(StyleableRes.WebImage_badgeOverlayLocation,-1);
        if(locationIndex >= 0){
            setBadgeOverlayLocation(DrawableUtil.ALIGNMENTS[locationIndex]);
        }

        int shapeIndex = attributes.getInt(StyleableRes.WebImage_badgeOverlayShape, -1);
        if(shapeIndex >= 0) {
            setBadgeOverlayShape(BADGE_SHAPES[shapeIndex]);
        }

        Drawable loadingDrawableAttr = attributes.getDrawable(StyleableRes.WebImage_loadingDrawable);
        if(loadingDrawableAttr != null){
            loadingDrawable = loadingDrawableAttr;
        }

        Drawable errorDrawableAttr = attributes.getDrawable(StyleableRes.WebImage_errorDrawable);
        if(errorDrawableAttr != null){
            errorDrawable = errorDrawableAttr;
        }

        // The circular flag overrides any borderRadius attribute with 999999, and the rounded
        // transformation is built only after that, so it receives the final radius.
        borderRadius = useCircularBorder ? 999999 : borderRadius;
        roundedBorderTransform = new RoundedTransform(borderRadius, strokeWidth, strokeColor);

        attributes.recycle();
    }

    private void loadPlaceholders(Context context) {

        loadingDrawable = ContextCompat.getDrawable(context, DrawableRes.loading_progress_bar);
        errorDrawable = ContextCompat.getDrawable(context, DrawableRes.no_photo_listview);

        String id = imageUrl;
        if( id != null) {
            downloadImage(imageUrl);
        }

    }

    private void createBadge() {
        if(hasBadge()){
            // The larger measured side is passed on, so a 120x80 view gives createBadgeBitmap 120;
            // before measurement both sides are 0 and no bitmap is built.
            int width = (int)Math.max(getMeasuredWidth(),getMeasuredHeight());
            if(width > 0) {
                badgeBitmap = DrawableUtil.createBadgeBitmap(width,
                        badgeOverlayShape,
                        ContextCompat.getColor(getContext(), ColorResources.primary_color));
            }
        }
    }

    /**
     * Removes Picasso's memory-cached entry for the URL; the context is only checked for null, and
     * Uri.parse needs a non-null URL.
     */
    public static void removeImageCache(Context context, String url){
        if(context != null) {
            Picasso.get().invalidate(Uri.parse(url));
        }
    }

    public void applyTransformations(){
        Bitmap bitmap = null;
        Drawable drawable = getDrawable();
        // Only a finished download with a drawable of positive intrinsic size is processed; a
        // pending load, or a drawable without an intrinsic size such as a plain color, leaves the
        // image as it is.
        if (downloadComplete && null != drawable && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = DrawableUtil.drawableToBitmap(drawable);

            // Each transformation replaces the bitmap with its output, so scaling runs first and
            // the border is drawn on the scaled image.
            if(scaleTransform != null) {
                bitmap = scaleTransform.transform(bitmap);
            }

            if(roundedBorderTransform != null) {
                bitmap = roundedBorderTransform.transform(bitmap);
            }

            // This goes through the overridden single-argument setImageDrawable, which does not
            // apply transformations again, so there is no recursion.
            setImageDrawable(new BitmapDrawable(getResources(), bitmap));
        }
    }

    public void cancelLoad(){
        // Cancels any pending Picasso request that targets this view, then stops the loading
        // animation.
        Picasso.get().cancelRequest(this);
        stopLoadingAnimator();
    }

    private void stopLoadingAnimator() {
        // The animator is both cancelled and dropped, so a later onAttachedToWindow has nothing to
        // restart.
        if (loadingAnimator != null) {
            loadingAnimator.cancel();
            loadingAnimator = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the animation of a load that is still in progress when the view is attached
        // again.
        if (loadingAnimator != null) {
            loadingAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled but kept, unlike in stopLoadingAnimator, so reattaching the view resumes it.
        if (loadingAnimator != null) {
            loadingAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    public void downloadImage() {
        if(imageUrl != null) {
            downloadImage(imageUrl);
        }
    }

    public void forceDownloadImage(String url, boolean immediate){
        // Only a URL that differs from the current one is loaded; immediate is passed as
        // shouldPeek, which skips the placeholder, the fade and the loading animation.
        if (url != null && !url.equals(imageUrl)) {
            loadImage(url, immediate);
        }
    }

    public DrawableUtil.Alignment getBadgeOverlayLocation() {
        return badgeOverlayLocation;
    }

    public Drawable getErrorDrawable() {
        return errorDrawable;
    }

    public double getImageAspectRatio() {
        return imageAspectRatio;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Drawable getLoadingDrawable() {
        return loadingDrawable;
    }

    public boolean isDownloadComplete() {
        return downloadComplete;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The badge is placed on a square whose side is the larger of width and height: in a
        // 100x80 view with a 20 px badge, TOP_RIGHT draws at x 80 and BOTTOM_LEFT at y 80.
        if(hasBadge() && badgeBitmap != null){
            int width = getWidth();
            int height = getHeight();
            int size = Math.max(width, height);
            switch (badgeOverlayLocation){
                case TOP_LEFT:
                    canvas.drawBitmap(badgeBitmap,0,0,null);
                    break;
                case TOP_RIGHT:
                    canvas.drawBitmap(badgeBitmap, size - badgeBitmap.getWidth(),0f,null);
                    break;
                case BOTTOM_RIGHT:
                    canvas.drawBitmap(badgeBitmap,
                            size - badgeBitmap.getWidth(),
                            size - badgeBitmap.getHeight(),null);
                    break;
                case BOTTOM_LEFT:
                    canvas.drawBitmap(badgeBitmap,0f, size - badgeBitmap.getHeight(),null);
            }
        }
    }

    @Override
    public void onError(Exception e) {
        // A failure still counts as complete, so isDownloadComplete reports true and
        // applyTransformations can run again.
        downloadComplete = true;
        stopLoadingAnimator();
        if (downloadListener != null) {
            downloadListener.onError();
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The badge is built once, on the first layout that needs it, because measured sizes are
        // known by then; later size changes do not rebuild it.
        if(hasBadge() && badgeBitmap == null){
            createBadge();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        double mRatio = imageAspectRatio;

        Drawable d = getDrawable();
        //check to see if mRatio hasn't been set by a custom attribute in layout xml
        if ( 0.0 == mRatio  && d != null ){
            // Each side is floored by the suggested minimum, so a 400x200 drawable gives a ratio
            // of 2.0; a non-positive height leaves the ratio at 0, and the superclass then
            // measures.
            int intrinsicWidth = Math.max(d.getIntrinsicWidth(), getSuggestedMinimumWidth());
            int intrinsicHeight = Math.max(d.getIntrinsicHeight(), getSuggestedMinimumHeight());
            if ( intrinsicHeight > 0 ) {
                mRatio = (double) intrinsicWidth / intrinsicHeight;
            }
        }

        // Get the max possible width given our constraints
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Both sizes are capped by maxWidth and maxHeight before the ratio is applied.
        int widthSize = Math.min(MeasureSpec.getSize(widthMeasureSpec), getMaxWidth());
        int heightSize= Math.min(MeasureSpec.getSize(heightMeasureSpec), getMaxHeight());
        // Largest size a measure spec can carry
        int maxSize = MeasureSpec.getSize(-1);
        // A side is dynamic when it has a real bound and the other side is not fixed; when both
        // sides are dynamic, width wins.
        boolean widthDynamic = widthMode != MeasureSpec.UNSPECIFIED &&
                widthSize != maxSize &&
                heightMode != MeasureSpec.EXACTLY;
        boolean heightDynamic = heightMode != MeasureSpec.UNSPECIFIED &&
                heightSize != maxSize &&
                widthMode != MeasureSpec.EXACTLY;
        // Example: a ratio of 2.0 with width AT_MOST 300 and height UNSPECIFIED makes width
        // dynamic and measures 300x150; with no ratio and no dynamic side, the superclass measures
        // instead.
        if ( mRatio > 0.0 && (widthDynamic || heightDynamic) ) {
            if (widthDynamic) {
                heightSize = (int) (widthSize / mRatio);
            } else {
                widthSize = (int) (heightSize * mRatio);
            }
            setMeasuredDimension(widthSize, heightSize);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onSuccess() {
        // Reports imageUrl as loadImage stored it for this request.
        downloadComplete = true;
        stopLoadingAnimator();
        if (downloadListener != null) {
            downloadListener.onDownloadFinished(imageUrl);
        }
    }

    @Override
    public void requestLayout() {
        // Dropping a request also clears the flag, so each time the flag is set at most one
        // request is skipped.
        if(skipLayout) {
            skipLayout = false;
        }
        else{
            super.requestLayout();
        }
    }

    public void setBadgeOverlayLocation(DrawableUtil.Alignment badgeOverlayLocation) {
        this.badgeOverlayLocation = badgeOverlayLocation;
    }

    public void setBadgeOverlayShape(DrawableUtil.Shape badgeOverlayShape) {
        this.badgeOverlayShape = badgeOverlayShape;
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void setErrorDrawable(Drawable errorDrawable) {
        this.errorDrawable = errorDrawable;
    }

    /**
     * Wrapper methods for WebImage Layout attributes.
     * These can also be set programmatically.
     */
    public void setHasRoundedBorder(boolean useCircularBorder){
        this.useCircularBorder = useCircularBorder;
        // Turning the flag off discards the radius only if it is the 999999 that the flag itself
        // set, restoring -1; a radius from the attribute, such as 16, survives.
        borderRadius = this.useCircularBorder ? 999999 : (borderRadius == 999999 ? -1 : borderRadius);
        // The transformation is rebuilt, not changed in place; the new one affects later loads and
        // applyTransformations calls, not the image already shown.
        roundedBorderTransform = new RoundedTransform(borderRadius, strokeWidth, strokeColor);
    }

    public void setImageAspectRatio(double imageAspectRatio) {
        this.imageAspectRatio = imageAspectRatio;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        setImageDrawable(drawable, false);
    }

    public void setImageDrawable(Drawable drawable, boolean applyTransformations){
        if(imageAspectRatio > 0) {
            //skip the next layout request, the aspect ratio already determines the size.
            //This flag is reset on the next layout request.
            skipLayout = true;
        }
        super.setImageDrawable(drawable);


        // False for plain setImageDrawable calls, including the one applyTransformations makes, so
        // only explicit callers such as the empty-URL path start processing.
        if(applyTransformations){
            applyTransformations();
        }
    }

    public void setImageScaleFactor(float imageScaleFactor) {
        scaleTransform = new ScaleTransform(imageScaleFactor);
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLoadingDrawable(Drawable loadingDrawable){
        this.loadingDrawable = loadingDrawable;
    }

    public void showLoadingDrawable() {
        setImageDrawable(loadingDrawable);
        stopLoadingAnimator();
        // The level runs from 0 to 10000, the full Drawable level range, every 500ms until the
        // view detaches or an image loads. This suits a level-driven spinner such as a rotate
        // drawable.
        final ObjectAnimator anim = ObjectAnimator.ofInt(loadingDrawable, "level", 0, 10000);
        anim.setDuration(500);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        loadingAnimator = anim;
        anim.start();
    }

    public void setStrokeBorderWidth(int strokeBorderWidth) {
        strokeWidth = strokeBorderWidth;
        roundedBorderTransform = new RoundedTransform(borderRadius, strokeWidth, strokeColor);
    }

    public void setUse16BitColor(boolean use16BitColor){
        this.use16BitColor  = use16BitColor;
    }


    public void downloadImage(String url){
        loadImage(url, false);
    }

    /**
     * A badge needs both a shape other than NONE and a location; if either is missing, the badge
     * is neither built nor drawn.
     */
    private boolean hasBadge(){
        return badgeOverlayShape != null &&
                badgeOverlayShape != DrawableUtil.Shape.NONE &&
                badgeOverlayLocation != null;
    }

    protected void loadImage(String url, boolean shouldPeek){
        // Both empty and null URLs take the error branch below.
        if (!TextUtils.isEmpty(url)) {
            /**
             *Animate the loading drawable while the image is loading
             */
            stopLoadingAnimator();
            // The level animation matches showLoadingDrawable but does not set the drawable
            // itself; Picasso shows it as the placeholder set below, and skipLayout drops the next
            // requestLayout.
            if (!shouldPeek && null != loadingDrawable) {
                skipLayout = true;
                final ObjectAnimator anim = ObjectAnimator.ofInt(loadingDrawable, "level", 0, 10000);
                anim.setDuration(500);
                anim.setRepeatCount(ValueAnimator.INFINITE);
                anim.setInterpolator(new LinearInterpolator());
                loadingAnimator = anim;
                anim.start();
            }

            // Stored before the request so that onSuccess reports this URL, and downloadComplete
            // set to false blocks applyTransformations until a callback arrives.
            imageUrl = url;
            downloadComplete = false;

            List<Transformation> transforms = new ArrayList<>();
            // Picasso applies these in list order, so here the border is drawn before scaling, the
            // reverse of the order in applyTransformations.
            transforms.add(roundedBorderTransform);
            transforms.add(scaleTransform);

            RequestCreator requestCreator = Picasso.get().load(imageUrl);
            // RGB_565 halves bitmap memory compared with the default ARGB_8888 but has no alpha
            // channel.
            if(use16BitColor) {
                requestCreator.config(Bitmap.Config.RGB_565);
            }

            if(shouldPeek){
                requestCreator.noPlaceholder();
                requestCreator.noFade();
            }
            else{
                requestCreator.placeholder(loadingDrawable);
            }

            // FIT_START, FIT_CENTER and FIT_END map to centerInside and CENTER_CROP maps to
            // centerCrop; any other scale type requests neither.
            switch (getScaleType()){
                case FIT_START:
                case FIT_CENTER:
                case FIT_END:
                    requestCreator.centerInside();
                    break;
                case CENTER_CROP:
                    requestCreator.centerCrop();
                    break;
            }

            requestCreator.error(errorDrawable);
            // fit() makes Picasso wait until the view has a size and then resize the image to that
            // size.
            requestCreator.fit();

            requestCreator.transform(transforms);
            // The view is both the target and the Callback, so the load ends in onSuccess or
            // onError.
            requestCreator.into(this,this);
        } else {
            //if the url is empty, display the error image
            setImageDrawable(getErrorDrawable(), true);
        }
    }

}
