/*
 * Shows a listing's photos in a grid and opens a clicked photo in a ListingDetailsPhotoFragment
 * over a dimming mask, animating the fragment container between the grid cell's bounds and a
 * full-size frame. A click runs selectPhoto, which stores the position as the container's tag and
 * plays the enter animation, and then the fragment is added on the back stack. Back, the mask, the
 * toolbar home button and the fragment's dismiss callback all lead to onBackPressed, which plays
 * the reverse animation and pops the fragment after 300 ms. The container tag is shared state: -1
 * or no tag means no photo is open, and a non-negative tag is saved as "selectedItem" so a
 * recreated activity reopens the photo. A counter shows the total in grid view and "n/total" while
 * a photo is shown.
 */
package com.aldevex.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.DimenRes;
import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.adapters.GridSpacingDecoration;
import com.aldevex.adapters.ImagePagerAdapter;
import com.aldevex.fragments.ListingDetailsPhotoFragment;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.WebImage;
import com.aldevex.widgets.WebImagePager;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Locale;

public class ListingDetailsPhotosActivity extends BaseActivity implements ImagePagerAdapter.ImageClickListener, WebImagePager.OnImageChangeListener, ListingDetailsPhotoFragment.PhotoPageListener {

	private HomeAnnotation annotation;
	private RecyclerView photoList;
	private View mask;
	private View fragmentContainer;
	/**
	 * Orientation captured once in onCreate; it decides both the grid layout and the target size
	 * of an opened photo.
	 */
	private int orientation;
	private int screenWidth;
	/**
	 * True while the close animation runs, so that page changes do not overwrite the counter reset
	 * to the total.
	 */
	private boolean transitioning;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setMAllowRotation(true);
		super.onCreate(savedInstanceState);

		setContentView(LayoutRes.activity_listing_details_photos);
		setTitle(null);

		Intent intent = getIntent();
		annotation = intent.getParcelableExtra("com.aldevex.ANNOTATION");
		// An annotation is required, and a missing one makes onCreate throw.
		if(annotation == null) {
			throw new RuntimeException("An annotation must be passed to " + ListingDetailsPhotosActivity.class.getSimpleName());
		}

		orientation = getResources().getConfiguration().orientation;

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Screen width in pixels, used for the landscape column count and the target photo width.
		screenWidth = metrics.widthPixels;

		setImageCount(annotation.getImageCount());
		setupPhotoGrid();

		final Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
		if(toolbar != null) {
			setSupportActionBar(toolbar);
			if(getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}

			// The toolbar's top margin is set with = and the grid is padded by the inset with
			// clipToPadding off, so the first row starts below the status bar but can scroll under
			// it; the listener removes itself after the first call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

				final View content = findViewById(android.R.id.content);
				ViewCompat.setOnApplyWindowInsetsListener(content, new OnApplyWindowInsetsListener() {
					@Override
					public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
						int inset = windowInsets.getSystemWindowInsetTop();
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
						params.topMargin = inset;
						toolbar.setLayoutParams(params);

						photoList.setPadding(0, inset, 0, 0);
						photoList.setClipToPadding(false);

						ViewCompat.setOnApplyWindowInsetsListener(content, (OnApplyWindowInsetsListener) null);
						return windowInsets;
					}
				});

			}
		}

		mask = findViewById(ViewIds.mask);
		mask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		fragmentContainer = findViewById(ViewIds.fragment_container);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if(savedInstanceState.containsKey("selectedItem")) {
			final int position = savedInstanceState.getInt("selectedItem");
			// Posted so that selectPhoto runs after restoration finishes; if the grid has no
			// holder for the position yet, selectPhoto sets the mask alpha directly instead of
			// animating.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					selectPhoto(position);
				}
			});
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Object fragmentTag = fragmentContainer.getTag();
		if(fragmentTag instanceof Integer) {
			int position = (int) fragmentTag;
			// A tag of -1, left after closing a photo, is not saved, so no photo is reopened.
			if(position >= 0) {
				outState.putInt("selectedItem", (int) fragmentTag);
			}
		}
	}

	@Override
	public void onPageSelected(int page) {
		updateImageCount(page, annotation.getImageCount());
	}

	@Override
	public void onImageClick(WebImage image, final int position) {

		// selectPhoto runs before the transaction, so the container already has its position tag
		// and enter animation when the fragment is placed.
		selectPhoto(position);

		// Load the fragment for the given photo
		ListingDetailsPhotoFragment fragment = ListingDetailsPhotoFragment.newInstance(annotation, position);
		androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(ViewIds.fragment_container, fragment, ListingDetailsPhotoFragment.TAG);
		// Putting the transaction on the back stack lets onBackPressed remove the photo with
		// popBackStack.
		transaction.addToBackStack((String) null);
		transaction.commit();

		updateImageCount(position, annotation.getImageCount());
	}

	@Override
	public void onImageChanged(WebImagePager pager, int position) {
		if(!transitioning) {
			updateImageCount(position, annotation.getImageCount());
		}
	}

	@Override
	public void onDismiss() {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {

		// A visible mask means a photo is open; otherwise back leaves the activity.
		if(mask.getVisibility() == View.VISIBLE) {
			startClosePhotoAnimation();

			// The pop is delayed by 300 ms, the same as the close animation, so the fragment stays
			// visible while it shrinks back; the tag is then reset to -1.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						getSupportFragmentManager().popBackStack();
						fragmentContainer.setTag(-1);
					} catch(IllegalStateException e) {
						e.printStackTrace();
					}
				}
			}, 300);
			setImageCount(annotation.getImageCount());
		} else {
			super.onBackPressed();
		}
	}

	private void updateImageCount(int position, int count) {
		((TextView) findViewById(ViewIds.image_count_text)).setText(String.format(Locale.US, "%d/%d", position + 1, count));
	}

	private void setImageCount(int count) {
		((TextView) findViewById(ViewIds.image_count_text)).setText(String.valueOf(count));
	}

	/**
	 * Starts the closing animation for the open photo.
	 */
	private void startClosePhotoAnimation() {

		transitioning = true;

		// Stays -1 when the container has no Integer tag.
		int position = -1;
		Object fragmentTag = fragmentContainer.getTag();
		if(fragmentTag instanceof Integer) {
			position = (int) fragmentTag;
		}

		// Find the photo fragment currently shown
		ListingDetailsPhotoFragment fragment = findPhotoFragment();

		// Move back to the grid item only if the fragment still shows the selected photo, otherwise fade out
		AnimatorSet animator = animatePhotoTransition(position, false, position == (fragment != null ? fragment.getCurrentPosition() : -1));

		// A null animator means no grid cell was found, so the mask is hidden at once.
		if(animator == null) {
			// No animation available so just hide
			mask.setVisibility(View.GONE);
		} else {
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mask.setVisibility(View.GONE);
					transitioning = false;
				}
			});
		}
	}

	private boolean isPortrait() {
		return orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	private AnimatorSet animatePhotoTransition(final int position, boolean enter, boolean showImage) {

		// Returns null when the grid cell for the position is not laid out, for example when it
		// has scrolled off screen.
		RecyclerView.ViewHolder holder = photoList.findViewHolderForAdapterPosition(position);
		if(holder == null) {
			return null;
		}

		View view = holder.itemView;
		int startWidth = view.getWidth();
		// Outside portrait, use a 4:3 aspect ratio for the target view
		int endWidth = isPortrait() ? screenWidth : (int) (photoList.getHeight() * 1.3333);
		int startHeight = view.getHeight();
		int endHeight = photoList.getHeight();

		int startY = view.getTop();
		// endHeight equals the list height, so endY is always 0.
		int endY = (photoList.getHeight() - endHeight) / 2;

		int startX = view.getLeft();
		// In landscape the photo is centred horizontally; a 1920-pixel-wide screen and a width of
		// 1199 give endX = 721 / 2 = 360.
		int endX = isPortrait() ? 0 : (screenWidth - endWidth) / 2;

		// Entering runs each animator from the grid cell's values to the full-size values, and
		// closing runs the same pairs in reverse.
		ObjectAnimator transAnimY = ObjectAnimator.ofFloat(fragmentContainer, "translationY", enter ? startY : endY, enter ? endY : startY);
		ObjectAnimator transAnimX = ObjectAnimator.ofFloat(fragmentContainer, "translationX", enter ? startX : endX, enter ? endX : startX);
		ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(fragmentContainer, "alpha", enter ? 0 : 1, enter ? 1 : 0);
		ObjectAnimator maskAlphaAnimator = ObjectAnimator.ofFloat(mask, "alpha", enter ? 0 : 0.85f, enter ? 0.85f : 0);
		ValueAnimator sizeWidthAnimator = ValueAnimator.ofInt(enter ? startWidth : endWidth, enter ? endWidth : startWidth);
		ValueAnimator sizeHeightAnimator = ValueAnimator.ofInt(enter ? startHeight : endHeight, enter ? endHeight : startHeight);

		sizeWidthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				ViewGroup.LayoutParams params = fragmentContainer.getLayoutParams();
				params.width = (Integer) animation.getAnimatedValue();
				fragmentContainer.setLayoutParams(params);
			}
		});

		sizeHeightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				ViewGroup.LayoutParams params = fragmentContainer.getLayoutParams();
				params.height = (Integer) animation.getAnimatedValue();
				fragmentContainer.setLayoutParams(params);
			}
		});

		AnimatorSet set = new AnimatorSet();
		// 300 ms matches the pop delay in onBackPressed.
		set.setDuration(300);

		// When the open fragment has paged away from the grid cell, only the container and the
		// mask fade, with no move or resize.
		if(showImage) {
			set.playTogether(transAnimX, transAnimY, maskAlphaAnimator, sizeWidthAnimator, sizeHeightAnimator);
		} else {
			set.playTogether(maskAlphaAnimator, alphaAnimator);
		}
		// The set is started here and returned so the caller can attach an end listener.
		set.start();

		return set;
	}

	private void selectPhoto(int position) {

		// Remember the selected position and show the mask
		fragmentContainer.setTag(position);
		// The alpha is reset because a fade-style close leaves the container at alpha 0.
		fragmentContainer.setAlpha(1);
		mask.setVisibility(View.VISIBLE);
		AnimatorSet animator = animatePhotoTransition(position, true, true);

		// The animation may not have run if the view holder was missing, so just set the attributes now
		if(animator == null) {
			mask.setAlpha(0.85f);
			fragmentContainer.setAlpha(1);
		}
	}

	private ListingDetailsPhotoFragment findPhotoFragment() {
		return (ListingDetailsPhotoFragment) getSupportFragmentManager().findFragmentByTag(ListingDetailsPhotoFragment.TAG);
	}

	private void setupPhotoGrid() {

		int columnCount;
		int spanCount;
		// In the portrait grid every third item spans both columns, for example positions 0, 3 and
		// 6.
		if(isPortrait()) {
			// Create a grid with 2 columns and use group spans to convert this into a 1-3 grid
			columnCount = 2;
			spanCount = 3;
		} else {
			// Separate the screen into as many columns as possible
			int minimumWidth = getResources().getDimensionPixelSize(DimenRes.photo_gallery_minimum_width);
			// In landscape the column count is the number of whole minimum-width columns that fit,
			// for example 1920 / 300 gives 6.
			columnCount = screenWidth / minimumWidth;
			spanCount = 0;
		}

		GridLayoutManager layoutManager = new GridLayoutManager(this, columnCount);
		if(isPortrait()) {
			layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					// In portrait, positions 0, 3, 6 and so on span both columns, which gives one
					// wide photo followed by two half-width ones.
					return position % 3 == 0 ? 2 : 1;
				}
			});
		}

		photoList = (RecyclerView) findViewById(ViewIds.photo_list_view);
		photoList.setHasFixedSize(true);
		photoList.setLayoutManager(layoutManager);
		int margin = (int) getResources().getDimension(DimenRes.photo_list_item_margin);
		photoList.addItemDecoration(new GridSpacingDecoration(spanCount, columnCount, margin));
		// The adapter reports clicks back to this activity through onImageClick.
		ImagePagerAdapter adapter = new ImagePagerAdapter(annotation.getPhotoUrls("l"), this);
		photoList.setAdapter(adapter);
	}
}
