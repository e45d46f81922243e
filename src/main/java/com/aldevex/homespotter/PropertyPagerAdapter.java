/*
 * Drives a three-page ViewPager as an endless carousel over a flattened list of property listings.
 * Each marker stands for one entry, or for one entry per child when its annotation is a cluster,
 * and totalItems is the length of that flat list. The three page views are inflated once and
 * always kept in place: the middle page shows the current entry at itemOffset, and the outer pages
 * show the entries before and after it with wrap-around. When a swipe settles, the offset moves
 * one step toward the page that was selected, all three pages are rebound, and the pager jumps
 * back to the middle without animation. Tapping a page posts a selection event carrying the
 * annotation and its flat index.
 */
package com.aldevex.homespotter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.overlay.MapOverlayRenderer;
import com.aldevex.overlay.OverlayFactory;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.List;

public class PropertyPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener
{
    public interface OnPageChangedListener
    {
        void onPageChanged(int index);
    }

    private ViewPager pager;
    private OnPageChangedListener listener;
    /**
     * Markers in display order; cluster children are expanded only when an index is resolved, in
     * getAnnotationAt.
     */
    private ArrayList<AnnotationMarker> items = new ArrayList<>();
    /**
     * Holds the last selected page, 0, 1 or 2; 1 means no step is pending.
     */
    private int scrollState = 1;
    private MapOverlayRenderer overlay;
    /**
     * Length of the flattened list, for example one cluster with 3 children plus one single
     * listing gives 4.
     */
    private int totalItems;
    /**
     * Flat index shown on the middle page.
     */
    private int itemOffset;

    public PropertyPagerAdapter(Context context, ViewPager pager, OnPageChangedListener listener)
    {
        this.pager = pager;
        this.listener = listener;

        LayoutInflater inflater = LayoutInflater.from(context);
        // The same layout is inflated three times and added straight to the pager; instantiateItem
        // later returns these existing children rather than creating new ones.
        this.pager.addView(inflater.inflate(LayoutRes.view_homespotter_property_detail, this.pager, false));
        this.pager.addView(inflater.inflate(LayoutRes.view_homespotter_property_detail, this.pager, false));
        this.pager.addView(inflater.inflate(LayoutRes.view_homespotter_property_detail, this.pager, false));
        this.pager.setCurrentItem(1);

        overlay = OverlayFactory.createOverlay(context, BrandConfig.getOverlayConfig());
        overlay.setThemeColorsEnabled(false);
    }

    /**
     * Walks the flattened list, for example with a 3-child cluster A followed by a single B, index
     * 3 returns B; an index past the end or below 0 returns null.
     */
    private HomeAnnotation getAnnotationAt(int index)
    {
        HomeAnnotation result = null;
        int currentIndex = 0;

        for(AnnotationMarker marker : items)
        {
            if(marker.getAnnotation().getChildCount() > 0)
            {
                for(HomeAnnotation a : marker.getAnnotation().getClusterAnnotations())
                {
                    if(currentIndex == index)
                    {
                        return a;
                    }
                    else
                    {
                        currentIndex++;
                    }
                }
            }
            else
            {
                if(currentIndex == index)
                {
                    return marker.getAnnotation();
                }
                else
                {
                    currentIndex++;
                }
            }
        }

        return result;
    }

    public void setItems(List<AnnotationMarker> newItems)
    {
        items.clear();

        if(newItems != null)
        {
            items.addAll(newItems);
        }

        scrollState = 1;
        totalItems = 0;
        itemOffset = 0;

        if(items != null)
        {
            for (AnnotationMarker marker : items)
            {
                // Markers with a listing count of 0 or less, including -1 for a missing
                // annotation, still take one slot.
                totalItems += marker.getListingCount() > 0 ? marker.getListingCount() : 1;
            }
        }

        // Snaps back to the middle page without animation, but the pages are not rebound here;
        // binding happens in onPageScrollStateChanged or showAnnotation.
        pager.setCurrentItem(1, false);
    }

    @Override
    public void onPageSelected(int state)
    {
        // Only records the selected page; the step itself is applied once scrolling settles in
        // onPageScrollStateChanged.
        scrollState = state;
        if(listener != null && pager.getVisibility() == View.VISIBLE)
        {
            listener.onPageChanged(itemOffset);
        }
    }

    @Override
    public int getCount()
    {
        // Always the three fixed pages, whatever the number of listings.
        return 3;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // Returns the already added child at that position, so the pager reuses the three views.
        return pager.getChildAt(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
    }

    @Override
    public boolean isViewFromObject(View v, Object o)
    {
        return v == o;
    }

    @Override
    public int getItemPosition(Object object)
    {
        // -1 is PagerAdapter.POSITION_UNCHANGED, so the pages keep their positions when the data
        // changes and are only rebound by this class.
        return -1;
    }

    /**
     * Sets the offset to the first flat index of the given marker by adding up the slots of all
     * markers before it; a marker not in the list gives offset 0.
     */
    public void showAnnotation(AnnotationMarker marker)
    {
        //Find the starting annotation for this marker
        int markerIndex = items.indexOf(marker);
        int currentIndex = 0;
        itemOffset = 0;

        //Now iterate over the items until we hit the marker
        for(AnnotationMarker m : items)
        {
            if(currentIndex >= markerIndex)
            {
                break;
            }
            itemOffset += m.getListingCount() > 0 ? m.getListingCount() : 1;
            currentIndex++;
        }

        // Rebinds as if scrolling had just settled; if scrollState is still 0 or 2 from an earlier
        // swipe, that step is applied on top of the new offset.
        onPageScrollStateChanged(0);
    }

    private void bindPage(int viewIndex, int index)
    {
        View view = pager.getChildAt(viewIndex);
        bindView(view, index);
    }

    private void bindView(View view, int position)
    {
        if(view == null)
        {
            return;
        }

        // Out-of-range positions, including -1 when the list is empty, resolve to null and leave
        // the view unchanged.
        final HomeAnnotation annotation = getAnnotationAt(position);
        if(annotation == null)
        {
            return;
        }

        overlay.bindFieldsDefault(view, annotation);
        overlay.bindOverlayViews(view, annotation);

        WebImage thumb = (WebImage) view.findViewById(ViewIds.property_thumb);
        if(thumb != null)
        {
            thumb.downloadImage(annotation.getImageUrl());
        }

        TextView mlsNum = (TextView) view.findViewById(ViewIds.mls_num);
        if(mlsNum != null)
        {
            mlsNum.setText("MLS# " + annotation.getMls());
            // MLS number and broker are hidden for cluster annotations.
            mlsNum.setVisibility(!annotation.isCluster() ? View.VISIBLE : View.GONE);
        }

        TextView price = (TextView) view.findViewById(ViewIds.price);
        if(price != null)
        {
            price.setText(annotation.getFormattedPrice());
        }

        TextView status = (TextView) view.findViewById(ViewIds.status);
        if(status != null)
        {
            status.setText(annotation.getDisplayStatus());
        }

        TextView address = (TextView) view.findViewById(ViewIds.address_line);
        if(address != null)
        {
            address.setText(annotation.getAddress());
        }

        TextView sf = (TextView) view.findViewById(ViewIds.sf);
        if(sf != null)
        {
            // Square footage of 0 or less clears the text so no stale value from a previous
            // listing stays visible.
            if(annotation.getSqrFootage() > 0)
            {
                sf.setText("SF: " + annotation.getSqrFootage());
            }
            else
            {
                sf.setText("");
            }
        }

        TextView br = (TextView) view.findViewById(ViewIds.br);
        if(br != null)
        {
            br.setText("BR: " + annotation.getBedrooms());
        }

        TextView ba = (TextView) view.findViewById(ViewIds.ba);
        if(ba != null)
        {
            ba.setText("BA: " + annotation.getBathrooms());
        }

        TextView yb = (TextView) view.findViewById(ViewIds.yb);
        if(yb != null)
        {
            yb.setText("YB: " + annotation.getYearBuilt());
        }

        TextView realtor = (TextView) view.findViewById(ViewIds.realtor);
        if(realtor != null)
        {
            realtor.setText(annotation.getBroker());
            realtor.setVisibility(!annotation.isCluster() ? View.VISIBLE : View.GONE);
        }

        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Captures the flat index this view was bound to, so the event reports the listing
                // that was on screen when it was tapped.
                PushEventBus.post(new AnnotationEvent(AnnotationEvent.Type.Selected, annotation, position));
            }
        });
    }

    @Override
    public void onPageScrolled(int i, float v, int i1)
    {

    }

    @Override
    public void onPageScrollStateChanged(int position)
    {
        //Don't do anything if we're still scrolling
        if(position == 0)
        {
            //Moved to the left page, step back one item
            if (scrollState == 0)
            {
                // The left page was selected, so step back one entry, wrapping from 0 to the last
                // entry.
                itemOffset = wrapIndex(itemOffset, totalItems, false);
            }
            //Moved to the right page, step forward one item
            else if(scrollState == 2)
            {
                // The right page was selected, so step forward one entry, wrapping from the last
                // entry to 0.
                itemOffset = wrapIndex(itemOffset, totalItems, true);
            }

            // All three pages are rebound because after the jump back to the middle each one holds
            // a different entry.
            bindPage(1, itemOffset);
            bindPage(0, wrapIndex(itemOffset, totalItems, false));
            bindPage(2, wrapIndex(itemOffset, totalItems, true));

            // Jumps back to the middle page without animation so there is always a page on each
            // side to swipe to.
            pager.setCurrentItem(1, false);
        }
    }

    //Steps the index by one, wrapping around at both ends
    private int wrapIndex(int index, int max, boolean descending)
    {
        // With max 5, index 4 and descending true give 0, and index 0 with descending false gives
        // 4; with max 0 the backward step gives -1, which getAnnotationAt resolves to null.
        int result = 0;

        if(descending)
        {
            result = index >= max - 1 ? 0 : index + 1;
        }
        else
        {
            result = index <= 0 ? max - 1 : index - 1;
        }

        return result;
    }
}
