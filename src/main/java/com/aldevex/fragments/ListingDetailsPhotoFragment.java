/*
 * Shows a listing's photos in a swipeable pager inside a dialog fragment. newInstance stores the
 * annotation and a start index, and createDialogView builds the pager from the annotation's photo
 * URLs, opening at that index. Page changes and taps outside an image go to the host activity when
 * it implements PhotoPageListener. The close button sends a back press to the activity and is
 * hidden inside ListingDetailsPhotosActivity.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.aldevex.DrawableRes;
import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.activities.ListingDetailsPhotosActivity;
import com.aldevex.adapters.ImagePagerViewAdapter;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.TouchImageView;
import com.aldevex.widgets.WebImage;
import com.aldevex.widgets.ZoomViewPager;

import java.util.List;

public class ListingDetailsPhotoFragment extends BaseDialogFragment
{
	public static final String TAG = ListingDetailsPhotoFragment.class.getSimpleName();

	/**
	 * Implemented by the host activity to follow paging and to close the viewer.
	 */
	public interface PhotoPageListener
	{
		void onPageSelected(int position);
		void onDismiss();
	}

	PhotoPagerAdapter adapter;
	PhotoPageListener listener;
	ZoomViewPager viewPager;

	public static ListingDetailsPhotoFragment newInstance(HomeAnnotation annotation, int selectedPosition)
	{
		ListingDetailsPhotoFragment instance = new ListingDetailsPhotoFragment();
		Bundle args = new Bundle();
		args.putParcelable("com.aldevex.ANNOTATION", annotation);
		args.putInt("editPhotoSelectedIndexConstant", selectedPosition);
		instance.setArguments(args);

		return instance;
	}

	/**
	 * Returns -1 before the view is created or when no pager was built.
	 */
	public int getCurrentPosition()
	{
		if (viewPager != null)
		{
			return viewPager.getCurrentItem();
		}
		return -1;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The listener is optional; without it page changes and outside taps go unreported.
		if (activity instanceof PhotoPageListener)
		{
			listener = (PhotoPageListener)activity;
		}
	}

	@Override
	public int getTitleResId() {
		return 0;
	}

	@Override
	public String getDialogTag()
	{
		return TAG;
	}

	@Override
	protected View createDialogView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		HomeAnnotation annotation = getArguments().getParcelable("com.aldevex.ANNOTATION");
		View result = inflater.inflate(LayoutRes.fragment_listing_detail_photos, container, false);
		// Without an annotation the layout is returned with no adapter, and viewPager stays null.
		if (result != null && annotation != null)
		{
			int selectedPosition = getArguments().getInt("editPhotoSelectedIndexConstant");

			adapter = new PhotoPagerAdapter(annotation.getPhotoUrls("l"));
			viewPager = (ZoomViewPager)result.findViewById(ViewIds.view_pager);
			viewPager.setAdapter(adapter);
			// Jumps without animation, before the listener is added, so the initial page is not
			// reported as a selection.
			viewPager.setCurrentItem(selectedPosition, false);
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
			{
				@Override
				public void onPageSelected(int position)
				{
					if (listener != null)
					{
						listener.onPageSelected(position);
					}
				}

				@Override
				public void onPageScrollStateChanged(int state) {}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			});

			View buttonClose = result.findViewById(ViewIds.btn_close);
			if (buttonClose != null)
			{
				buttonClose.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (getActivity() != null)
						{
							// Closing delegates to the activity's back handling rather than
							// dismissing the dialog directly.
							getActivity().onBackPressed();
						}
					}
				});

				if (getActivity() instanceof ListingDetailsPhotosActivity)
				{
					// Hidden in that activity, where back navigation closes the viewer.
					buttonClose.setVisibility(View.GONE);
				}
			}
		}

		return result;
	}

	/**
	 * Swaps the base image views for zoomable TouchImageViews and reports taps outside the image.
	 */
	class PhotoPagerAdapter extends ImagePagerViewAdapter
	{

		public PhotoPagerAdapter(List<String> imageUrls)
		{
			super(imageUrls, null);
		}

		@Override
		protected WebImage createImageView(Context context)
		{
			TouchImageView view = new TouchImageView(context);
			// FIT_CENTER keeps the whole photo visible at the initial zoom.
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			view.setLoadingDrawable(ContextCompat.getDrawable(context, DrawableRes.loading_progress_bar));
			return view;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position)
		{
			View result = super.instantiateItem(container, position);
			// Checked because the base adapter may return a view that is not a TouchImageView.
			if (result instanceof TouchImageView)
			{
				((TouchImageView)result).setOnOutsideImageListener(new TouchImageView.OnOutsideImageListener()
				{
					@Override
					public void onOutsideImage()
					{
						if (listener != null)
						{
							listener.onDismiss();
						}
					}
				});
			}

			return result;
		}
	}
}
