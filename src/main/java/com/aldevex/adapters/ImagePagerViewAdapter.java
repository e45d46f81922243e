/*
 * A ViewPager PagerAdapter that creates one WebImage page per image URL and also forwards the
 * pager's page events to a PagerListener. Live pages are tracked in pageViews, keyed by position:
 * instantiateItem adds them and destroyItem removes them. refreshImages and notifyDataSetChanged
 * walk pageViews to reload images on pages that are still alive. The adapter keeps its own copy of
 * the URL list, so changes to a caller's list only reach it through setImages.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.aldevex.DrawableRes;
import com.aldevex.ViewIds;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.List;

public class ImagePagerViewAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

  public interface PagerListener {
    void onPageDragging(int position);
    void onPageChanged(int position, int pageCount);
    void onImageClick(View view, int position);

    void onPageIdle(int position);
  }

  List<String> imageUrls;
  PagerListener listener;

  SparseArray<View> pageViews;

  public ImagePagerViewAdapter(List<String> imageUrls, PagerListener listener) {
    this.listener = listener;
    // A copy, so later edits to the caller's list do not change getCount behind the pager's back.
    this.imageUrls = new ArrayList<>(imageUrls);
    this.pageViews = new SparseArray<>();
  }

  public void setImages(int currentIndex, List<String> imageUrls) {
    // A null or empty list is ignored and the current images stay.
    if (imageUrls != null && imageUrls.size() > 0) {
      this.imageUrls.clear();
      this.imageUrls.addAll(imageUrls);
      refreshImages(currentIndex);
    }
  }

  /*============================================
		ViewPager.OnPageChangeListener Overrides
	============================================*/

  @Override
  public void onPageSelected(int position) {
    if (this.listener != null) {
      // pageCount is the current number of URLs.
      this.listener.onPageChanged(position, this.imageUrls.size());
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    if (listener != null) {
      // A zero offset means the pager sits exactly on a page, and any other value means it is
      // between pages. For example, position 2 with offset 0.4 calls onPageDragging(2).
      if (positionOffset != 0) {
        listener.onPageDragging(position);
      } else {
        listener.onPageIdle(position);
      }
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  /*==================================
		PagerAdapter Overrides
	==================================*/

  public void refreshImages(int currentItem) {
    for (int i = 0; i < pageViews.size(); ++i) {
      int index = pageViews.keyAt(i);
      // Skips pages past the end of a shorter list. For example, when 5 URLs become 3, a live page
      // at index 4 is not reloaded.
      if (index >= imageUrls.size()) {
        continue;
      }
      WebImage image = (WebImage)pageViews.get(index);
      // Only the current page is force-downloaded with the true flag. Other live pages use a plain
      // download.
      if (index == currentItem) {
        image.forceDownloadImage(imageUrls.get(index), true);
      } else {
        image.downloadImage(imageUrls.get(index));
      }
    }
    // Calls the superclass directly because this class's own notifyDataSetChanged would run a
    // second download pass over the same pages.
    super.notifyDataSetChanged();
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View)object);
    // Keeps pageViews limited to pages the pager still holds.
    pageViews.remove(position);
  }

  @Override
  public int getCount() {
    return imageUrls.size();
  }

  @Override
  public void notifyDataSetChanged() {
    for (int i = 0; i < pageViews.size(); ++i) {
      int index = pageViews.keyAt(i);
      if (index >= imageUrls.size()) {
        continue;
      }
      WebImage image = (WebImage)pageViews.get(index);
      image.downloadImage(imageUrls.get(index));
    }
    super.notifyDataSetChanged();
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // Each page object is the WebImage itself, because instantiateItem returns the view.
    return view == object;
  }

  @Override
  public View instantiateItem(ViewGroup container, final int position) {
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    WebImage image = createImageView(container.getContext());
    image.downloadImage(imageUrls.get(position));
    image.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          // position is captured when the page is created, so the click reports that index even
          // after setImages swaps the URLs.
          listener.onImageClick(v, position);
        }
      }
    });

    container.addView(image, params);
    pageViews.put(position, image);

    return image;
  }

  protected WebImage createImageView(Context context) {
    WebImage image = new WebImage(context);
    // Every page gets the same view id.
    image.setId(ViewIds.web_image_pager);
    image.setImageAspectRatio(1.3333333333);
    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    image.setLoadingDrawable(ContextCompat.getDrawable(context, DrawableRes.loading_progress_bar));
    return image;
  }

}
