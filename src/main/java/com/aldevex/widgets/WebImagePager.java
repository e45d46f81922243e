/*
 * Shows a list of image URLs as horizontally swipeable pages, using three reusable WebImage
 * children for the previous, current and next page. Touches pass through onInterceptTouchEvent and
 * a gesture detector into PagerGestureListener, which moves scrollOffset through dragBy. On
 * release or fling, setCurrentImage starts a scroller animation, and computeScroll feeds its
 * positions back into dragBy until the pages settle; settleRunnable then rotates the pages and
 * loads the current URL. currentIndex, scrollOffset and the three page fields change together, and
 * the pages must exist (onFinishInflate) before measuring, layout or attaching.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.EdgeEffectCompat;
import androidx.core.widget.ScrollerCompat;

import com.aldevex.ViewIds;
import com.aldevex.util.DrawableUtil;
import com.aldevex.StyleableRes;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import timber.log.Timber;

public class WebImagePager extends ViewGroup
{
    /**
     * Shifts only the WebImage pages left by scrollOffset, so all three slide together while other
     * children such as the count view stay in place. For example, scrollOffset 300 moves the
     * current page to x = -300 and pulls the next page, laid out at width + spacing, into view.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean more;
        if ((child instanceof WebImage)) {
            // save/restore keeps this page's translation from carrying over to the next child
            // drawn.
            canvas.save();
            canvas.translate(-this.scrollOffset, 0);
            more = super.drawChild(canvas, child, drawingTime);
            canvas.restore();
        }
        else {
            more = super.drawChild(canvas, child, drawingTime);
        }

        return more;
    }
    /**
     * IDLE means no motion, DRAGGING means the finger is moving the pages, and SETTLING means the
     * scroller is animating toward a page.
     */
    protected static enum ScrollState {
        IDLE,
        DRAGGING,
        SETTLING;
    }

    /**
     * Receives the events that onTouchEvent feeds to gestureDetector, so it only sees gestures the
     * pager handles itself or has intercepted.
     */
    class PagerGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Leaving SETTLING aborts the scroller in setScrollState, so a new touch stops a
			// running settle where the pages are. Returning true keeps the detector reporting the
			// rest of the gesture.
			setScrollState(ScrollState.IDLE);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (scrollListener != null) {
                scrollListener.onImageFling(velocityX, velocityY);
            }

            // A fling to the right shows the previous image, to the left the next one
			if (swipeEnabled && Math.abs(velocityX) > Math.abs(velocityY) - touchSlop) {
				if (velocityX > 0) {
					showPrevious();
				}
				else {
					showNext();
				}
				return true;
			}
			
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (scrollListener != null) {
                scrollListener.onImageScroll(e1, e2);
            }

			if (swipeEnabled) {
				// distanceX is the change since the last scroll event and is positive when the
				// finger moves left, so adding it to scrollOffset reveals the next page.
				// resolveScrollState only moves out of IDLE, so once dragging starts it continues
				// until a down event or a settle resets it.
				setScrollState(resolveScrollState(scrollState, distanceX, distanceY));
				if (scrollState == ScrollState.DRAGGING) {
					dragBy((int)distanceX);
					return true;
				}
			}

			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Reports currentIndex, which mid-drag can differ from the index shown in the count
			// text.
			if (clickListener != null) {
				clickListener.onImageClick(WebImagePager.this, currentIndex);
			}
			
			return true;
		}
    };

    /**
     * Called from setCurrentImage with the target index as soon as a change is requested, before
     * any animation finishes.
     */
    public interface OnImageChangeListener {
        public void onImageChanged(WebImagePager slideshow, int index);
    }
    public static interface OnImageClickListener {
        void onImageClick(WebImagePager slideshow, int index);
    }
    /**
     * onScrollStarted fires when dragging begins, onImageScroll and onImageFling fire for each
     * detector event, and onScrollSettled fires when a settle ends or a touch interrupts it.
     */
    public static interface OnImageScrollListener {
        void onImageFling(float velocityX, float velocityY);
        void onImageScroll(MotionEvent e1, MotionEvent e2);
        void onScrollStarted();
        void onScrollSettled();
    }

    protected GestureDetectorCompat gestureDetector;
    protected ScrollerCompat scroller;
    /**
     * The list that currentIndex, displayedIndex and the count text all index into.
     */
    protected List<String> imageUrls = new ArrayList<String>();
    /**
     * The objects behind these three fields are swapped by shiftPages; at layout the previous page
     * always sits left of the current page and the next page right of it.
     */
    protected WebImage previousImage;
    protected WebImage currentImage;
    protected WebImage nextImage;
    protected TextView imageCountView;
    protected EdgeEffectCompat leftEdge;
    protected EdgeEffectCompat rightEdge;
    /**
     * Index of the URL the current page shows once settled; it only changes in shiftPages,
     * setCurrentImage and clearImages.
     */
    protected int currentIndex = 0;
    /**
     * Index shown in the count text; dragBy switches it when a neighbour is more than half
     * visible, before currentIndex follows.
     */
    protected int displayedIndex = 0;
    protected boolean swipeEnabled = true;
    protected boolean use16BitColor = false;
    protected boolean downloadOffscreenImages = false;
    /**
     * Pixel offset of the page strip from the current page; positive moves toward the next page.
     * Page shifts keep it within about one page step (width + imageSpacing) either way.
     */
    protected int scrollOffset;
    /**
     * Width divided by height; zero or less makes onMeasure let the pages size themselves.
     */
    protected double imageAspectRatio;
    protected float imageScaleFactor;
    /**
     * Gap in pixels between neighbouring pages; also part of the page step used by shiftPages and
     * getPageOffset.
     */
    protected int imageSpacing;
    /**
     * Down position, used by onInterceptTouchEvent to measure total movement rather than per-event
     * deltas.
     */
    protected float downX;
    protected float downY;
    protected int touchSlop;
    protected boolean showImageCount = false;
    protected boolean alwaysShowImageCount = false;
    protected boolean fadeImageCount = true;
    /**
     * Stays null when the count was disabled in XML and no alignment is set, which makes onLayout
     * skip placing the count view.
     */
    protected DrawableUtil.Alignment imageCountAlignment;
    protected Drawable loadingDrawable;
    protected Drawable errorDrawable;
    protected ScrollState scrollState = ScrollState.IDLE;
    // Used to save the user-set images count margin from XML
    private int imageCountLeftMargin = 0;
    private int imageCountTopMargin = 0;
    private int imageCountRightMargin = 0;
    private int imageCountBottomMargin = 0;
    /**
     * Reused scratch object for reading the count view's current alpha in fadeInImageCount.
     */
    private Transformation transformation;
    protected OnImageChangeListener changeListener;
    protected OnImageScrollListener scrollListener;
    /**
     * Static, so setImageCountFormat changes it for every pager; it is formatted with two ints,
     * the one-based index and the image total.
     */
    private static String imageCountFormat = "%d of %d";
    protected OnImageClickListener clickListener;
    protected Runnable settleRunnable;

    /**
     * Created from code, so showImageCount keeps its default of false and the aspect ratio and
     * scale factor stay 0; init sets the spacing to 4 dp.
     */
    public WebImagePager(Context context) {
        super(context);
        init(context);
        // Not inflated, so nothing else creates the pages.
        onFinishInflate();
    }

    public WebImagePager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attributes are read before init and before onFinishInflate, so createPageImage sees the XML
     * drawables, ratio and colour setting.
     */
    public WebImagePager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableRes.WebImagePager, defStyle, 0);
        showImageCount = a.getBoolean(StyleableRes.WebImagePager_showImageCount, true);
        fadeImageCount = a.getBoolean(StyleableRes.WebImagePager_fadeImageCount, true);
        a.getBoolean(StyleableRes.WebImagePager_showNavigationDots, false);
        use16BitColor = a.getBoolean(StyleableRes.WebImagePager_use16BitColor, false);
        downloadOffscreenImages = a.getBoolean(StyleableRes.WebImagePager_downloadOffscreenImages, false);
        imageAspectRatio = a.getFloat(StyleableRes.WebImagePager_aspectRatio, 0f);
        imageScaleFactor = a.getFloat(StyleableRes.WebImagePager_imageScaleFactor, 0f);

        // Read image count alignment
        if (showImageCount) {
            imageCountLeftMargin = a.getDimensionPixelOffset(StyleableRes.WebImagePager_imageCountLeftMargin, 0);
            imageCountTopMargin = a.getDimensionPixelOffset(StyleableRes.WebImagePager_imageCountTopMargin, 0);
            imageCountRightMargin = a.getDimensionPixelOffset(StyleableRes.WebImagePager_imageCountRightMargin, 0);
            imageCountBottomMargin = a.getDimensionPixelOffset(StyleableRes.WebImagePager_imageCountBottomMargin, 0);
            // Non-negative values index into DrawableUtil.ALIGNMENTS, and -1 (attribute absent)
            // falls back to bottom right.
            int align = a.getInt(StyleableRes.WebImagePager_imageCountAlign, -1);
            if (align >= 0) {
                imageCountAlignment = DrawableUtil.ALIGNMENTS[align];
            } else {
                imageCountAlignment = DrawableUtil.Alignment.BOTTOM_RIGHT;
            }
        }

        // Check for loading drawable from XML
        Drawable loadingImage = a.getDrawable(StyleableRes.WebImagePager_loadingDrawable);
        // Fields are only set when the attribute exists, so createPageImage skips the page setters
        // otherwise.
        if (loadingImage != null) {
            loadingDrawable = loadingImage;
        }
        Drawable errorImage = a.getDrawable(StyleableRes.WebImagePager_errorDrawable);
        if (errorImage != null) {
            errorDrawable = errorImage;
        }
        init(context);

        // Read after init because init overwrites imageSpacing with 4 dp; the XML value wins here,
        // and the 4 dp value serves as the fallback.
        imageSpacing = a.getDimensionPixelSize(StyleableRes.WebImagePager_imageSpacing, imageSpacing);
        // Recycling must come after the last attribute read.
        a.recycle();
    }

    /**
     * Shared setup for both constructor paths; it creates the detector, scroller, edge glows and
     * settle task but not the pages.
     */
    protected void init(Context context) {

        // A ViewGroup skips its own draw by default; clearing that flag makes the overridden draw
        // run, and it paints the edge glows.
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetectorCompat(context, new PagerGestureListener());
        scroller = ScrollerCompat.create(context);
        transformation = new Transformation();
        leftEdge = new EdgeEffectCompat(context);
        rightEdge = new EdgeEffectCompat(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // 4 dp in pixels, truncated; for example, density 2.0 gives 8.
        imageSpacing = (int)(metrics.density * 4);

        // Posted by computeScroll when a settle finishes. It rotates the pages if the offset
        // reached a full step, then loads the currentIndex URL into the current page only if that
        // page holds a different URL.
        settleRunnable = new Runnable() {

            @Override
            public void run() {
                shiftPages();
                String imageUrl = imageUrls.get(currentIndex);
                if(imageUrl != null && !imageUrl.equals(currentImage.getImageUrl())) {
                    currentImage.downloadImage(imageUrl);
                    invalidate();
                }
            }
        };
    }

    /**
     * Copies the pager's settings into a new page. They are read only here, so later calls to the
     * ratio or drawable setters don't reach existing pages; setScaleType is the one setter that
     * forwards to all three.
     */
    protected WebImage createPageImage(Context context) {
        WebImage image = new WebImage(context);
        image.setImageAspectRatio(imageAspectRatio);
        image.setImageScaleFactor(imageScaleFactor);
        image.setUse16BitColor(use16BitColor);
        if (loadingDrawable != null) {
            image.setLoadingDrawable(loadingDrawable);
        }
        if (errorDrawable != null) {
            image.setErrorDrawable(errorDrawable);
        }
        return image;
    }

    /**
     * Starts loading the current URL on attach. Neighbours load here only with
     * downloadOffscreenImages; otherwise dragBy loads them when they come into view.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!imageUrls.isEmpty()) {
            currentImage.downloadImage(imageUrls.get(currentIndex));
            if (downloadOffscreenImages) {
                preloadAdjacent(currentIndex);
            }
        }
    }

    /**
     * Lays the pages side by side one step apart. With width 1080 and spacing 8: previous at
     * -1088..-8, current at 0..1080, next at 1088..2168. drawChild's translation then slides them,
     * and shiftPages calls this directly after swapping pages.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        int width = right - left;
        int height = bottom - top;

        currentImage.layout(0, 0, width, height);
        previousImage.layout(-width - imageSpacing, 0, -imageSpacing, height);
        nextImage.layout(width + imageSpacing, 0, width * 2 + imageSpacing, height);
        if (imageCountView != null && imageCountAlignment != null) {
            int childLeft = -1;
            int childTop = -1;
            int childRight = -1;
            int childBottom = -1;

            // Margins are measured from the edges of the chosen corner; the default branch handles
            // BOTTOM_RIGHT and any other alignment value.
            switch (imageCountAlignment) {
                case TOP_LEFT:
                    childLeft = imageCountLeftMargin;
                    childTop = imageCountTopMargin;
                    childRight = imageCountLeftMargin + imageCountView.getMeasuredWidth();
                    childBottom = imageCountTopMargin + imageCountView.getMeasuredHeight();
                    break;

                case BOTTOM_LEFT:
                    childLeft = imageCountLeftMargin;
                    childTop = height - imageCountView.getMeasuredHeight() - imageCountBottomMargin;
                    childRight = imageCountLeftMargin + imageCountView.getMeasuredWidth();
                    childBottom = height - imageCountBottomMargin;
                    break;

                case TOP_RIGHT:
                    childLeft = width - imageCountView.getMeasuredWidth() - imageCountRightMargin;
                    childTop = imageCountTopMargin;
                    childRight = width - imageCountRightMargin;
                    childBottom = imageCountTopMargin + imageCountView.getMeasuredHeight();
                    break;

                default:
                    childLeft = width - imageCountView.getMeasuredWidth() - imageCountRightMargin;
                    childTop = height - imageCountView.getMeasuredHeight() - imageCountBottomMargin;
                    childRight = width - imageCountRightMargin;
                    childBottom = height - imageCountBottomMargin;
                    break;
            }
            imageCountView.layout(childLeft, childTop, childRight, childBottom);
        }
    }

    /**
     * Takes the gesture from the children once horizontal movement passes the slop test, measured
     * from the down point. From then on it returns true, so later events go to onTouchEvent
     * instead of the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        final int action = MotionEventCompat.getActionMasked(ev);
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            setScrollState(ScrollState.IDLE);
            downX = ev.getX();
            downY = ev.getY();
            break;

        case MotionEvent.ACTION_MOVE:
            if (swipeEnabled) {
                setScrollState(resolveScrollState(scrollState, ev.getX() - downX, ev.getY() - downY));
                if (scrollState == ScrollState.DRAGGING) {
                    // Stops ancestors, such as a vertical scroller, from taking the drag away once
                    // it is horizontal.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
            break;

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            // Hands interception back to ancestors when the gesture ends.
            getParent().requestDisallowInterceptTouchEvent(false);
            break;
        }

        return scrollState == ScrollState.DRAGGING;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // The detector runs first, so a fling can call setCurrentImage and switch to SETTLING
        // before the release check below, which then skips the snap.
        boolean consumed = gestureDetector.onTouchEvent(ev);
        final int action = MotionEventCompat.getActionMasked(ev);
        switch (action) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // A release mid-drag snaps by distance. With width 1080, offset 600 goes to
            // currentIndex + 1, and -300 returns to currentIndex. setCurrentImage ignores targets
            // outside the list.
            if (scrollState == ScrollState.DRAGGING){
                // Animate to current image
                int width = getWidth();
                if (Math.abs(scrollOffset) < width / 2) {
                    setCurrentImage(currentIndex, true);
                }

                // Animate to the next/previous image
                else {
                    setCurrentImage(scrollOffset > 0 ? currentIndex + 1 : currentIndex - 1, true);
                }

                // The non-short-circuit | releases both glows even when the first reports it needs
                // a redraw.
                if (leftEdge.onRelease() | rightEdge.onRelease()) {
                    ViewCompat.postInvalidateOnAnimation(this);
                }
            }
            break;
        }

        return consumed || scrollState == ScrollState.DRAGGING;
    }

    /**
     * Scroller x is a position on the whole strip (getPageOffset(index) + offset), so delta
     * converts it into a change of scrollOffset. With step 1008, going from index 2 to 3 runs from
     * 2016 to 3024: x 2500 gives offset 484, and x 3024 gives 1008. dragBy doesn't shift at
     * exactly one step, so settleRunnable's shiftPages then makes index 3 with offset 0.
     */
    @Override
    public void computeScroll() {

        if (scrollState == ScrollState.SETTLING) {

            boolean keepGoing = scroller.computeScrollOffset();
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();
            int delta = x - getPageOffset(currentIndex) - scrollOffset;
            if (delta != 0) {
                dragBy(delta);
            }
            // Once the final position is reached, any remaining duration is cut short instead of
            // waiting it out.
            if (keepGoing && x == scroller.getFinalX() && y == scroller.getFinalY()) {
                scroller.abortAnimation();
                keepGoing = scroller.isFinished();
            }

            if (keepGoing) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
            else if (scrollState != ScrollState.IDLE) {
                setScrollState(ScrollState.IDLE);
                post(settleRunnable);
            }
        }
    }

    /**
     * The glows draw along the top of their canvas, so each is rotated onto a side. 270 degrees
     * plus the translate puts the left glow down the left edge, and 90 degrees shifted by width
     * puts the right glow on the right edge. Width and height are swapped in setSize to match. It
     * keeps invalidating while either glow animates.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        boolean needsInvalidate = false;
        if (!leftEdge.isFinished()) {
            int restoreCount = canvas.save();
            int height = getHeight() - getPaddingTop() - getPaddingBottom();
            int width = getWidth();

            canvas.rotate(270);
            canvas.translate(-height + getPaddingTop(), 0);
            leftEdge.setSize(height, width);
            needsInvalidate |= leftEdge.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }
        if (!rightEdge.isFinished()) {
            int restoreCount = canvas.save();
            int width = getWidth();
            int height = getHeight() - getPaddingTop() - getPaddingBottom();

            canvas.rotate(90);
            canvas.translate(-getPaddingTop(), -width);
            rightEdge.setSize(height, width);
            needsInvalidate |= rightEdge.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }

        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Side effects run only on transitions. Entering DRAGGING from another state fades the count
     * in and calls onScrollStarted. Going from SETTLING to IDLE stops the scroller, hides the
     * count after 1 s and calls onScrollSettled. Setting SETTLING, or the same state again, only
     * stores it.
     */
    protected void setScrollState(ScrollState newState) {

        switch (newState) {
        case DRAGGING:
            if (scrollState != ScrollState.DRAGGING) {
                fadeInImageCount();
                if (scrollListener != null) {
                    scrollListener.onScrollStarted();
                }
            }
            break;

        case IDLE:
            if (scrollState == ScrollState.SETTLING) {
                scroller.abortAnimation();
                hideImageCountAfter(1000);
            	if (scrollListener != null) {
            		scrollListener.onScrollSettled();
            	}
            }
            break;
        }

        scrollState = newState;
    }

    /**
     * Only IDLE can change, and only to DRAGGING. Horizontal movement must exceed the slop and
     * must be no more than one slop below the vertical movement. With slop 16: dx 20 and dy 30
     * gives DRAGGING, while dx 10 stays IDLE.
     */
    protected ScrollState resolveScrollState(ScrollState scrollState, float dragX, float dragY) {

        if (scrollState == ScrollState.IDLE) {
            float adx = Math.abs(dragX);
            float ady = Math.abs(dragY);
            if (adx > ady - touchSlop && adx > touchSlop) {
                scrollState = ScrollState.DRAGGING;
            }
        }

        return scrollState;
    }

    /**
     * The count starts invisible; fadeInImageCount or setAlwaysShowImageCount makes it visible.
     */
    public void setupImageCountView(TextView imageCountView) {
        this.imageCountView = imageCountView;
        this.imageCountView.setClickable(false);
        this.imageCountView.setSingleLine(true);
        this.imageCountView.setEllipsize(null);
        this.imageCountView.setVisibility(INVISIBLE);

        // Make sure the view is large enough to show end values
        setupCountTextViewSize(imageCountView);
    }

    /**
     * onMeasure measures the count view at exactly its layout size, so a WRAP_CONTENT dimension
     * must first become a pixel size. When either dimension wraps, both are fixed to fit the
     * format with 99 and 99, so the box doesn't resize as the text changes.
     */
    public static void setupCountTextViewSize(TextView countTextView) {
        if (countTextView == null) {
            return;
        }

        ViewGroup.LayoutParams params = countTextView.getLayoutParams();
        if (params.width != ViewGroup.LayoutParams.WRAP_CONTENT &&
            params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            return;
        }

        // Compute the amount of space needed to show larger image count text
        Paint textPaint = countTextView.getPaint();
        String maxCountText = String.format(Locale.getDefault(), imageCountFormat, 99, 99);
        // Syncs the paint with the view's text size before measuring with it.
        textPaint.setTextSize(countTextView.getTextSize());
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        params.width = (int)Math.ceil(textPaint.measureText(maxCountText)) + countTextView.getPaddingLeft() + countTextView.getPaddingRight();
        // ascent is negative, so descent - ascent + leading is the full line height, with vertical
        // padding added.
        params.height = Math.round(metrics.descent - metrics.ascent + metrics.leading) + countTextView.getPaddingTop() + countTextView.getPaddingBottom();
        countTextView.setLayoutParams(params);
    }

    /**
     * Each page is added at index 0, so the child order becomes current, previous, next, then the
     * inflated children; the count view therefore draws over the pages.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        Context context = getContext();
        nextImage = createPageImage(context);
        addView(nextImage, 0);
        previousImage = createPageImage(context);
        addView(previousImage, 0);
        currentImage = createPageImage(context);
        addView(currentImage, 0);

        // Without a TextView carrying this id, showImageCount becomes false and the count never
        // fades in.
        View child = findViewById(ViewIds.image_count_text);
        if (child instanceof TextView) {
            setupImageCountView((TextView)child);
        }
        else {
            showImageCount = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentWidthMode = MeasureSpec.getMode(widthMeasureSpec);

        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        int parentHeightMode = MeasureSpec.getMode(heightMeasureSpec);

        int width;
        int height;
        // Without a usable ratio, or with no constraints at all, the pages measure with the
        // parent's specs and the pager takes the current page's size.
        if (imageAspectRatio <= 0 || (parentWidthMode == MeasureSpec.UNSPECIFIED && parentHeightMode == MeasureSpec.UNSPECIFIED)) {
            currentImage.measure(widthMeasureSpec, heightMeasureSpec);
            previousImage.measure(widthMeasureSpec, heightMeasureSpec);
            nextImage.measure(widthMeasureSpec, heightMeasureSpec);
            width = currentImage.getMeasuredWidth();
            height = currentImage.getMeasuredHeight();
        }
        else {
            // A bounded height gives a width from the ratio, capped by the parent width; an
            // unspecified height takes the parent width as is.
            if (parentHeightMode != MeasureSpec.UNSPECIFIED) {
                width = (int)Math.round(parentHeight * imageAspectRatio);
                if (parentWidth > 0) {
                    width = Math.min(parentWidth, width);
                }
            }
            else {
                width = parentWidth;
            }

            if (parentWidthMode != MeasureSpec.UNSPECIFIED) {
                height = (int)Math.round(parentWidth / imageAspectRatio);
                if (parentHeight > 0) {
                    height = Math.min(parentHeight, height);
                }
            }
            else {
                height = parentHeight;
            }

            // Shrinks whichever side is too long so the box matches the ratio exactly. With ratio
            // 1.5 and parent exactly 1080x2000: width min(1080, 3000) = 1080, height min(2000,
            // 720) = 720, and 1.5 is not below 1.5, so height = 720.
            if (imageAspectRatio < (double)width / height) {
                width = (int)Math.round(height * imageAspectRatio);
            }
            else {
                height = (int)Math.round(width / imageAspectRatio);
            }

            int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            currentImage.measure(widthSpec, heightSpec);
            previousImage.measure(widthSpec, heightSpec);
            nextImage.measure(widthSpec, heightSpec);
        }

        // Measure the count view at exactly its layout size
        if (imageCountView != null) {
            // params.width and params.height are used as pixel sizes, which setupCountTextViewSize
            // supplies for wrapped dimensions.
            ViewGroup.LayoutParams params = imageCountView.getLayoutParams();
            int childWidthMeasureSpecMode = View.MeasureSpec.EXACTLY;
            int childHeightMeasureSpecMode = View.MeasureSpec.EXACTLY;
            int childWidthMeasureSpecSize = params.width;
            int childHeightMeasureSpecSize = params.height;

            int childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(childWidthMeasureSpecSize, childWidthMeasureSpecMode);
            int childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(childHeightMeasureSpecSize, childHeightMeasureSpecMode);
            imageCountView.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Single place where scrollOffset moves, for finger drags and settle frames alike. It adds the
     * delta, rotates pages past a full step, pins the offset at the list ends with an edge glow,
     * loads the neighbour coming into view, and updates the count.
     */
    protected void dragBy(int dragDelta) {

        // Ensure scrollOffset doesn't move past current image
        scrollOffset += dragDelta;

        int width = getWidth();
        // Strictly greater, so an offset of exactly one step stays until shiftPages runs from
        // settleRunnable.
        if (Math.abs(scrollOffset) > width + imageSpacing) {
            shiftPages();
        }

        // On the first page, pulling toward previous shows the left glow at a fraction of the
        // width (-270 of 1080 gives 0.25) and pins the offset to 0.
        if (currentIndex == 0 && scrollOffset < 0) {
            float pull = (float)Math.abs(scrollOffset) / width;
            leftEdge.onPull(pull);
            scrollOffset = 0;
        }
        else if (currentIndex >= imageUrls.size() - 1 && scrollOffset > 0) {
            float pull = (float)scrollOffset / width;
            rightEdge.onPull(pull);
            scrollOffset = 0;
        }
        else {
            // A neighbour keeps its old URL after page rotation; it is reloaded only when its URL
            // differs from the one needed, so repeated drag events don't restart a download.
            WebImage offsetImage = scrollOffset < 0 ? previousImage : nextImage;
            String offsetImageUrl = null;

            if (scrollOffset > 0 && currentIndex < imageUrls.size() - 1) {
                offsetImageUrl = imageUrls.get(currentIndex + 1);
            }
            else if (scrollOffset < 0 && currentIndex > 0) {
                offsetImageUrl = imageUrls.get(currentIndex - 1);
            }

            if (offsetImageUrl != null && !offsetImageUrl.equals(offsetImage.getImageUrl())) {
                if (scrollState == ScrollState.SETTLING) {
                    offsetImage.downloadImage(offsetImageUrl);
                }
                else {
                    offsetImage.downloadImage(offsetImageUrl);
                }
            }
        }

        // The count moves on once more than half a page has passed. With width 1080, an offset of
        // 541 shows the next index, while 540 does not.
        int newIndex = currentIndex;
        int halfWidth = width / 2;
        if (scrollOffset < 0 && -scrollOffset > halfWidth) {
            newIndex--;
        }
        else if (scrollOffset > 0 && scrollOffset > halfWidth) {
            newIndex++;
        }
        updateImageCount(newIndex);
        invalidate();
    }

    /**
     * Reformats only when the index changes; the text shows index + 1 out of the list size.
     */
    protected void updateImageCount(int index)
    {
        if(index != displayedIndex)
        {
            displayedIndex = index;
            if(imageCountView != null)
            {
                String imageCountText = String.format(Locale.getDefault(), imageCountFormat, displayedIndex + 1, imageUrls.size());
                imageCountView.setText(imageCountText);
            }
        }
    }

    /**
     * Rotates pages once the offset reaches a full step (width + imageSpacing). The swapped-out
     * page moves to the opposite neighbour slot with its old URL, and dragBy or preloadAdjacent
     * reloads it when needed. Removing one step keeps getPageOffset(currentIndex) + scrollOffset
     * unchanged: with step 1008, offset 1008 becomes index + 1 and offset 0.
     */
    protected void shiftPages() {

        int width = getWidth();
        if (Math.abs(scrollOffset) >= width + imageSpacing) {
            // Swap the front and back images
            WebImage tmp = currentImage;
            if (scrollOffset < 0) {
                // Shift previous to current
                currentIndex--;
                currentImage = previousImage;
                previousImage = tmp;
                scrollOffset += width + imageSpacing;
            }
            else {
                // Shift next to current
                currentIndex++;
                currentImage = nextImage;
                nextImage = tmp;
                scrollOffset -= width + imageSpacing;
            }

            // Update the image count
            updateImageCount(currentIndex);
            if (downloadOffscreenImages) {
                preloadAdjacent(currentIndex);
            }
            // Lays out directly so the swapped pages take their new positions in the same frame.
            onLayout(false, getLeft(), getTop(), getRight(), getBottom());
        }
    }
    
    /**
     * X position of a page on the strip; with width 1080 and spacing 8, index 3 is at 3264.
     */
    protected final int getPageOffset(int index)
    {
    	return (getWidth() + imageSpacing) * index;
    }

    public void addImage(String url) {
        addImage(-1, url);
    }

    /**
     * -1 appends. Other indices go to List.add, which shifts later URLs and throws outside
     * 0..size. Null or empty URLs are ignored. currentIndex is not adjusted and nothing is loaded
     * here.
     */
    public void addImage(int index, String url) {
        if (url != null && url.length() > 0) {
            if(index != -1) {
                this.imageUrls.add(index, url);
            } else {
                this.imageUrls.add(url);
            }
            invalidate();
        }
    }

    /**
     * Chooses between alpha animations and instant visibility changes when the count shows and
     * hides.
     */
    public void setEnableOverlayFade(boolean enabled) {
        fadeImageCount = enabled;
    }

    public void setImageCountAlignment(DrawableUtil.Alignment align) {
        imageCountAlignment = align;
    }

    /**
     * Turns showing and fading on or off together.
     */
    public void setImageCountOverlayEnabled(boolean enabled)
    {
        showImageCount = enabled;
        fadeImageCount = enabled;
    }

    /**
     * Resets only the list and index; scrollOffset, displayedIndex and the images already in the
     * pages are left as they are.
     */
    public void clearImages() {
        imageUrls.clear();
        currentIndex = 0;
    }

    /**
     * Returns the index, not a view.
     */
    public int getCurrentImage() {
        return currentIndex;
    }

    public int getImageCount() {
        return imageUrls.size();
    }

    public Drawable getErrorDrawable() {
        return errorDrawable;
    }

    public double getImageAspectRatio() {
        return imageAspectRatio;
    }

    public Drawable getLoadingDrawable() {
        return loadingDrawable;
    }

    /**
     * Shows the count and refreshes its text whichever value is passed; with true,
     * fadeInImageCount and hideImageCountAfter then leave it alone.
     */
    public void setAlwaysShowImageCount(boolean alwaysShowImageCount) {
        this.alwaysShowImageCount = alwaysShowImageCount;
        if (imageCountView != null) {
            imageCountView.setVisibility(VISIBLE);
            String imageCountText = String.format(Locale.getDefault(), imageCountFormat, displayedIndex + 1, imageUrls.size());
            imageCountView.setText(imageCountText);
        }
    }

    /**
     * Ignores out-of-range indices. Before layout (width 0) or without animation it jumps at once,
     * loading only the current page. Otherwise it scrolls from the current strip position at 100
     * ms per page, clamped to 500..2000 ms: 1 page takes 500 ms, 8 take 800 ms, 30 take 2000 ms.
     * currentIndex changes later, as pages rotate.
     */
    public void setCurrentImage(int index, boolean animated) {
        if (index < 0 || imageUrls.size() <= index) {
            return;
        }

        if (!animated || getWidth() <= 0) {
            // Called before the jump so any running settle is stopped first.
            setScrollState(ScrollState.IDLE);
            currentImage.downloadImage(imageUrls.get(index));
            currentIndex = index;
            scrollOffset = 0;
        }
        else {
            int startX = getPageOffset(currentIndex) + scrollOffset;
            int finalX = getPageOffset(index);
            scroller.startScroll(startX, 0, finalX - startX, 0, Math.min(2000, Math.max(500, Math.abs(index - currentIndex) * 100)));
            setScrollState(ScrollState.SETTLING);
        }

        invalidate();
        if(changeListener != null) {
            changeListener.onImageChanged(this, index);
        }
    }

    public void setImageAspectRatio(double aspectRatio) {
        imageAspectRatio = aspectRatio;
    }

    public void setImageDrawable(Drawable drawable) {
        currentImage.setImageDrawable(drawable);
    }

    /**
     * Shows a resource in the current page and empties the URL list, after which dragBy pins every
     * drag at 0. An out-of-memory error is logged instead of thrown.
     */
    public void setImageResource(int imageResId) {
        try {
            currentImage.setImageResource(imageResId);
        } catch (OutOfMemoryError e) {
            Timber.e(e, "Error setting image");
        }
        clearImages();
    }

    /**
     * Applied at the next layout or drag; nothing is re-laid out here.
     */
    public void setImageSpacing(int space) {
        imageSpacing = space;
    }

    public void setLoadingDrawable(Drawable drawable) {
        loadingDrawable = drawable;
    }

    public void setOnImageChangeListener(OnImageChangeListener listener) {
        changeListener = listener;
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        clickListener = listener;
    }

    public void setOnImageScrollListener(OnImageScrollListener listener) {
    	scrollListener = listener;
    }
    
    public void setScaleType(ImageView.ScaleType scaleType) {
        currentImage.setScaleType(scaleType);
        previousImage.setScaleType(scaleType);
        nextImage.setScaleType(scaleType);
    }

    public void setErrorDrawable(Drawable drawable) {
        this.errorDrawable = drawable;
    }

    /**
     * Writes the static format, so every pager and later count sizing uses it; it must accept two
     * ints.
     */
    public void setImageCountFormat(String imageCountFormat) {
        WebImagePager.imageCountFormat = imageCountFormat;
    }

    /**
     * Acts only with the count enabled, not always shown, at least two images, and the view shown.
     * With fading, alpha drops from 1 to 0 over 1 s after the delay, fillAfter holds it
     * transparent, and the view becomes invisible at the end. Without fading, it turns invisible
     * after the delay.
     */
    protected void hideImageCountAfter(final int delay) {
        if (showImageCount && !alwaysShowImageCount && imageCountView != null && 
                imageUrls.size() > 1 && imageCountView.isShown()) {
            if (fadeImageCount) {
                Animation anim = new AlphaAnimation(1, 0);
                anim.setDuration(1000);
                anim.setStartOffset(delay);
                anim.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener() {
    
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        imageCountView.setVisibility(INVISIBLE);
                    }
    
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
    
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    
                });
                // Cancels a running fade-in so the two animations don't overlap.
                imageCountView.clearAnimation();
                imageCountView.startAnimation(anim);
            }
            else {
                postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        imageCountView.setVisibility(INVISIBLE);
                    }
                }, delay);
            }
        }
    }
 
    /**
     * Sets the text and makes the count visible. A fade starts from the alpha of any running
     * animation, so an interrupted fade-out at 0.5 rises from 0.5 to 1 instead of jumping to 0.
     */
    protected void fadeInImageCount() {
        if (showImageCount && !alwaysShowImageCount && 
                imageCountView != null && imageUrls.size() > 1) {
            String imageCountText = String.format(Locale.getDefault(), imageCountFormat, displayedIndex + 1, imageUrls.size());
            imageCountView.setText(imageCountText);
            imageCountView.setVisibility(VISIBLE);
            if (fadeImageCount) {
                float startAlpha = 0.0f;
                Animation anim = imageCountView.getAnimation();
                if (anim != null) {
                    anim.getTransformation(imageCountView.getDrawingTime(), transformation);
                    startAlpha = transformation.getAlpha();
                }
                anim = new AlphaAnimation(startAlpha, 1);
                anim.setDuration(1000);
                anim.setFillAfter(true);
                imageCountView.clearAnimation();
                imageCountView.startAnimation(anim);
            }
        }
    }

    /**
     * Loads each neighbour URL into its side page when the index is inside the list; at either end
     * only one side loads.
     */
    private void preloadAdjacent(int index) {
        if (previousImage != null && index - 1 >= 0 && index - 1 < imageUrls.size()) {
            previousImage.downloadImage(imageUrls.get(index - 1));
        }
        if (nextImage != null && index + 1 >= 0 && index + 1 < imageUrls.size()) {
            nextImage.downloadImage(imageUrls.get(index + 1));
        }
    }

    /**
     * Animated one-page move; on the last page setCurrentImage ignores the out-of-range index and
     * nothing happens.
     */
    public void showNext()
    {
    	setCurrentImage(currentIndex + 1, true);
    }

    /**
     * Animated one-page move back; on the first page the index -1 is ignored.
     */
    public void showPrevious()
    {
    	setCurrentImage(currentIndex - 1, true);
    }
}
