/*
 * Builds the listing-details header: it inflates its layout into itself, and the bind methods then
 * fill the photo pager, price, address, labels and drive time from a HomeAnnotation and a
 * HeaderWidget. bindImages has to run before bindWidget, because bindWidget calls setImages on the
 * photoAdapter that bindImages creates, and updatePageCounter writes to the counter that
 * bindImages stores. Pager drag and idle callbacks call hide and show. These fade a fixed set of
 * overlay views, and the shared timestamps showAt, hideAt and idleUntil coordinate those fades.
 * Address taps open directions, and drive time loads asynchronously and is canceled when its text
 * view detaches.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.viewpager.widget.ViewPager;

import com.aldevex.AttrRes;
import com.aldevex.BaseApplication;
import com.aldevex.ColorResources;
import com.aldevex.DimenRes;
import com.aldevex.DrawableRes;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.activities.ListingDetailsPhotosActivity;
import com.aldevex.adapters.ImagePagerViewAdapter;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.analytics.SegmentEvent;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.commute.constants.CommuteType;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.commutetime.CommuteTaskListener;
import com.aldevex.commutetime.CommuteTimeManager;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.listingdetails.widgets.HeaderWidget;
import com.aldevex.search.Coordinate;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.ListingUtils;
import com.aldevex.util.LocationFinder;

import androidx.core.view.GestureDetectorCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HeaderView extends FrameLayout
{
    /**
     * Extra view that show and hide fade along with the header overlays; it stays null unless
     * setTitleView is called, and the fade loops skip null views.
     */
    private View titleView;
    protected boolean hidden;
    /**
     * Millisecond timestamps from System.currentTimeMillis: showAt is when the latest fade-in
     * ends, hideAt is when the latest fade-out ends (reset to zero once a fade-in runs), and
     * idleUntil is the earliest time a pending fade-in may start.
     */
    protected long showAt, hideAt, idleUntil;

    /**
     * Created by bindImages and later given the full photo list by bindWidget, so bindWidget
     * depends on bindImages having run first.
     */
    ImagePagerViewAdapter photoAdapter;
    private TextView pageCounter;

    public void setTitleView(View v)
    {
        this.titleView = v;
    }

    public HeaderView(Context context) {
        this(context, null, AttrRes.headerViewStyle);
    }

    public HeaderView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, AttrRes.headerViewStyle);
    }

    /**
     * Both shorter constructors delegate here with the headerViewStyle attribute as the default
     * style.
     */
    public HeaderView(Context context, AttributeSet attributeSet, int attr)
    {
        super(context, attributeSet, attr);
        inflate(context);
    }

    private void inflate(Context context)
    {
        // Passing this as the root attaches the inflated views as children, which is what lets
        // every later findViewById call on this view find them.
        inflate(context, LayoutRes.view_detail_widget_header, this);
    }

    protected void updatePageCounter(int page, int totalPages)
    {
        // For example, page 2 of 12 becomes "2/12"; pageCounter must already have been stored by
        // bindImages.
        String text = String.format(Locale.getDefault(), "%s/%s", page, totalPages);
        pageCounter.setText(text);
    }

    /**
     * Starts the pager with only the annotation's single main image URL; bindWidget later replaces
     * it with the full photo list, keeping the current position.
     */
    public void bindImages(TextView pageCounter, final HomeAnnotation annotation)
    {
        if (pageCounter == null) return;
        this.pageCounter = pageCounter;

        ViewPager photosPager = (ViewPager) findViewById(ViewIds.header_image);
        if(photosPager != null)
        {
            int totalImages = annotation.getImageCount();
            List<String> imageUrls = new ArrayList<>();
            imageUrls.add(annotation.getImageUrl());

            ImagePagerViewAdapter.PagerListener pagerListener = null;
            // The listener exists only when the image count is positive; with zero images, tapping
            // and paging neither open the photo viewer nor toggle the header.
            if (totalImages > 0) {
                pagerListener = new ImagePagerViewAdapter.PagerListener() {
                    @Override
                    public void onImageClick(View v, int position) {
                        Intent intent = new Intent(getContext(), ListingDetailsPhotosActivity.class);
                        intent.putExtra("com.aldevex.ANNOTATION", annotation);
                        getContext().startActivity(intent);

                        HsAnalytics.trackWithAnnotation("ldp",
                            "open photo viewer", null, null, null, annotation);
                        HsAnalytics.trackSegmentEvent(
                            SegmentEvent.create("Connect Listing Photos Opened"));
                    }

                    @Override
                    public void onPageChanged(int page, int totalPages) {
                        // Pager pages are zero-based and the counter is one-based, so page 0 shows
                        // as "1/n".
                        updatePageCounter(page + 1, totalPages);
                    }

                    @Override
                    public void onPageDragging(int page) {
                        // The hidden flag means a drag calls hide only while the header is
                        // visible, and idle calls show only while it is hidden.
                        if (!hidden) {
                            hide();
                        }
                    }

                    @Override
                    public void onPageIdle(int page) {
                        if (hidden) {
                            show();
                        }
                    }
                };
            }

            photoAdapter = new ImagePagerViewAdapter(imageUrls, pagerListener);
            photosPager.addOnPageChangeListener(photoAdapter);
            photosPager.setAdapter(photoAdapter);

            // With no images, the counter is made INVISIBLE rather than GONE, so it keeps its
            // layout space.
            if (totalImages > 0)
                updatePageCounter(1, totalImages);
            else
                pageCounter.setVisibility(INVISIBLE);
        }
    }

    public void bindPriceAndAddress(final HomeAnnotation annotation)
    {
        TextView priceTextView = (TextView) findViewById(ViewIds.header_price);
        if(priceTextView != null)
        {
            priceTextView.setText(annotation.getFormattedPrice());
        }
        TextView addressTextView = (TextView) findViewById(ViewIds.header_address);
        if(addressTextView != null)
        {
            addressTextView.setText(annotation.getFullAddress());
        }
    }

    /**
     * The price-drop badge is shown only when getPriceDrop is non-null; otherwise its visibility
     * is left as the layout set it. Directions taps and drive time are wired only when the address
     * is not hidden, and drive time also needs a coordinate and a last-known location.
     */
    public void bindWidget(final HeaderWidget widget, final HomeAnnotation annotation)
    {
        TextView priceChangedTextView = (TextView) findViewById(ViewIds.header_price_changed);

        if(priceChangedTextView != null)
        {
            String priceDrop = widget.getPriceDrop();
            if(priceDrop != null)
            {
                Drawable priceBackground = ContextCompat.getDrawable(getContext(), DrawableRes.bg_price_change);
                // SRC_IN replaces the drawable's colors with opaque red while keeping its alpha
                // shape.
                priceBackground.setColorFilter(
                    new PorterDuffColorFilter(0xffe53935, PorterDuff.Mode.SRC_IN));
                priceChangedTextView.setBackground(priceBackground);
                priceChangedTextView.setCompoundDrawablesWithIntrinsicBounds(
                    androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(), DrawableRes.icv_arrow_down_white),
                    null, null, null);
                priceChangedTextView.setText(priceDrop);

                priceChangedTextView.setVisibility(VISIBLE);
            }
        }

        ViewPager photosPager = (ViewPager) findViewById(ViewIds.header_image);
        if(photosPager != null)
        {
            // Passes the pager's current position together with the annotation.getPhotoUrls("l")
            // list, replacing the single placeholder URL from bindImages.
            photoAdapter.setImages(photosPager.getCurrentItem(), annotation.getPhotoUrls("l"));
        }

        populateLabels(widget.getLabels());

        if(!annotation.isAddressHidden())
        {
            setupAddressTouch(annotation);

            TextView travelTimeTextView = (TextView) findViewById(ViewIds.header_travel_time);
            if(travelTimeTextView != null && annotation.getCoordinate() != null)
            {
                Location location = getCurrentLocation();
                if(location != null)
                {
                    loadTravelTime(travelTimeTextView, annotation.getCoordinate(), location);
                }
            }
        }
    }

    /**
     * Rebuilds the container on every call. Each label pair becomes a vertical column: first is
     * large default text, second is small light text. labels must be non-null.
     */
    private void populateLabels(List<Pair<String, String>> labels)
    {
        LinearLayout linearLayout = (LinearLayout) findViewById(ViewIds.labels_container);
        if(linearLayout != null)
        {
            linearLayout.removeAllViews();

            int padding = getResources().getDimensionPixelSize(DimenRes.small_padding);
            // A single LayoutParams instance is shared by every column and every text view.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;

            // Fewer than three labels widen each column: with a padding of 8px, the minimum width
            // is 8*12 = 96px normally and 144px with a ratio of 1.5.
            float ratio = 1f;
            if(labels.size() < 3)
            {
                ratio = 1.5f;
            }

            for (Pair<String, String> label : labels) {
                LinearLayout llyt = new LinearLayout(getContext());
                llyt.setMinimumWidth((int) (padding * 12 * ratio));
                llyt.setPadding(padding, 0, padding, 0);
                llyt.setOrientation(LinearLayout.VERTICAL);
                llyt.setLayoutParams(layoutParams);

                TextView textView = new TextView(getContext());
                textView.setLayoutParams(layoutParams);
                textView.setText(label.first);
                textView.setTextColor(ContextCompat.getColor(getContext(), ColorResources.default_text));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
                    DimenRes.large_text_size));
                llyt.addView(textView);

                textView = new TextView(getContext());
                textView.setLayoutParams(layoutParams);
                textView.setText(label.second);
                textView.setTextColor(ContextCompat.getColor(getContext(), ColorResources.default_text_light));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
                    DimenRes.x_small_text_size));
                llyt.addView(textView);

                linearLayout.addView(llyt);
            }
        }
    }

    /**
     * Gives three routes to openDirections: a widened touch delegate on the parent, a click on the
     * wrapper, and a single-tap detector on the address text.
     */
    private void setupAddressTouch(final HomeAnnotation annotation)
    {
        final View addressLineWrapper = findViewById(ViewIds.header_address_line_wrapper);
        if(addressLineWrapper != null)
        {
            final View parent = (View) addressLineWrapper.getParent();
            // Posting defers reading the hit rect until after layout, when the wrapper has real
            // bounds; the parent's only touch delegate is replaced.
            parent.post(new Runnable()
            {
                public void run()
                {
                    Rect rect = new Rect();
                    addressLineWrapper.getHitRect(rect);
                    float adjust = getResources().getDimensionPixelSize(DimenRes.details_address_touch_adjustment_size);
                    // The touch area is widened vertically only; for example, a hit rect of
                    // 100..140 with an adjustment of 12 becomes 88..152.
                    rect.top -= adjust;
                    rect.bottom += adjust;
                    parent.setTouchDelegate(new TouchDelegate(rect, addressLineWrapper));
                }
            });

            addressLineWrapper.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    openDirections(annotation);
                }
            });

            // Add tap for Address Textview
            final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent event) {
                    openDirections(annotation);
                    return true;
                }
            });

            // onSingleTapConfirmed fires only after the double-tap timeout, so a double tap on the
            // address does not open directions.
            final View addressTextView = findViewById(ViewIds.header_address);
            if (addressTextView != null) {
                addressTextView.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return gestureDetector.onTouchEvent(event);
                    }
                });
            }
        }
    }

    private void openDirections(HomeAnnotation annotation)
    {
        Intent intent = ListingUtils.getDirectionsIntent(getContext(), annotation);
        getContext().startActivity(intent);

        HsAnalytics.trackWithAnnotation("ldp",
            "open directions", "from ldp", null, null, annotation);
    }

    /**
     * Returns null when location permission is denied, and bindWidget then skips the drive time;
     * it uses the application context.
     */
    private Location getCurrentLocation()
    {
        LocationFinder locationFinder = new LocationFinder(BaseApplication.getApp());
        try {
            return locationFinder.findLastKnownLocation();
        }
        catch (PermissionDeniedException e) {
            return null;
        }
    }

    /**
     * Requests a DRIVE route from the current location to the listing coordinate.
     */
    private void loadTravelTime(
        final TextView travelTimeTextView, final Coordinate coordinate, final Location location)
    {
        CommuteTime commuteTime = new CommuteTime();
        commuteTime.setMode(CommuteType.DRIVE);
        commuteTime.setLatitude(location.getLatitude());
        commuteTime.setLongitude(location.getLongitude());

        final AsyncTask task = CommuteTimeManager.getInstance().fetchRoute(
            commuteTime, coordinate, new CommuteTaskListener()
        {
            @Override
            public void onLoadFinished()
            {
                // Looks up the travel-time view again and clears its text.
                TextView travelTimeTextView = (TextView) findViewById(ViewIds.header_travel_time);
                if(travelTimeTextView != null)
                {
                    travelTimeTextView.setText("");
                }
            }

            @Override
            public void onLoadResult(int minutes, CommuteType mode)
            {
                // Zero or negative minutes leave the text unchanged.
                if (minutes > 0)
                {
                    String travel_str = getResources().getString(StringResources.details_header_travel_time_text);
                    travelTimeTextView.setText(String.format(travel_str, minutes));
                }
            }
        });

        // Cancels the route task once the text view leaves the window, so a finished load does not
        // touch a view that is off screen.
        travelTimeTextView.addOnAttachStateChangeListener(
            new OnAttachStateChangeListener()
            {
                @Override
                public void onViewAttachedToWindow(View view)
                {

                }

                @Override
                public void onViewDetachedFromWindow(View view)
                {
                    TaskUtils.cancelIfRunning(task, true);
                }
            });
    }

    /**
     * Each call moves idleUntil to now+2000 and posts a check for 2000ms later, so only the last
     * call in a burst fades in. For example, calls at t=0 and t=1500 post checks for 2000 and
     * 3500: the first sees idleUntil 3500 and returns, the second runs.
     */
    private void fadeIn(final View... views) {

        idleUntil = System.currentTimeMillis() + 2000;

        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Time to hide not elapsed, do nothing
                if (hideAt > System.currentTimeMillis())
                    return;

                // A later call extended the idle period
                if (idleUntil > System.currentTimeMillis())
                    return;

                // Marks when this 300ms fade-in ends, so that fadeOut can start from a partial
                // alpha if it interrupts.
                showAt = System.currentTimeMillis() + 300;

                for (View view: views) {
                    if (view != null) {
                        AlphaAnimation anim = new AlphaAnimation(0f, 1f);
                        anim.setDuration(300);
                        // fillAfter keeps the final alpha after the animation ends, because the
                        // view's own alpha property is never changed.
                        anim.setFillAfter(true);
                        view.startAnimation(anim);
                    }
                }
                // Reset hideAt back to zero
                hideAt = 0;
            }
        }, 2000);
    }


    /**
     * Skips the whole call while hideAt is nonzero, meaning a fade-out already ran and no fade-in
     * has reset it.
     */
    private void fadeOut(View... views) {

        // Already animated hiding, stop here
        if (hideAt > 0)
            return;

        for (View view: views) {
            if (view != null) {
                view.clearAnimation();

                // Seconds left in a running fade-in; for example, showAt 200ms ahead gives 0.2, so
                // startAlpha is 0.8 and the fade-out lasts 240ms.
                float modifier = (showAt - System.currentTimeMillis()) / 1000f;
                if (modifier < 0)
                    modifier = 0;

                float startAlpha = 1f - modifier;

                AlphaAnimation anim = new AlphaAnimation(startAlpha, 0f);
                anim.setDuration((long)(300 * startAlpha));
                anim.setFillAfter(true);
                view.startAnimation(anim);
            }
        }
    }

    public void show() {
        fadeIn(
            findViewById(ViewIds.header_address),
            findViewById(ViewIds.header_price_wrapper),
            findViewById(ViewIds.top_black_gradient),
            titleView);

        // hidden is cleared at once, even though the fade-in itself waits at least two seconds.
        hidden = false;
    }

    public void hide() {
        fadeOut(
            findViewById(ViewIds.header_address),
            findViewById(ViewIds.header_price_wrapper),
            findViewById(ViewIds.top_black_gradient),
            titleView);

        // Marks the end of the 300ms fade-out; it stays nonzero until a fade-in runs, which both
        // blocks further fadeOut calls and delays fadeIn.
        hideAt = System.currentTimeMillis() + 300;

        hidden = true;
    }
}
