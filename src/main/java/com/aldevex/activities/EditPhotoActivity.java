/*
 * Shows a single photo in an editing fragment, built from an existing MraPhoto or a local file URI
 * in the intent, with the photo options passed along. When neither extra is present it shows an
 * error dialog instead of a fragment. In that case the toolbar falls back to a default title.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.aldevex.ColorResources;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.apis.mra.model.MraPhoto;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.fragments.EditPhotoFragment;

public class EditPhotoActivity extends BaseActivity
{

	/**
	 * Assigned only when there is no saved state; while it is null, back presses go straight to
	 * the superclass and the default title is used.
	 */
	private EditPhotoFragment photoFragment;

	@Override
	public void onBackPressed()
	{
		if (photoFragment != null && photoFragment.onBackPressed())
			return;
		else
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		int statusBarColor = ContextCompat.getColor(this, ColorResources.listing_details_default_color);
		setStatusBarColor(statusBarColor);

		// Set an appropriate content view
		setContentView(LayoutRes.activity_edit_photo);

		// create a new instance of the fragment when there is no saved state
		if (savedInstanceState == null)
		{
			Intent intent = getIntent();

			MraPhoto intentPhoto = intent.getParcelableExtra("editPhotoFileConstant");
			Uri uriPhoto = intent.getParcelableExtra("editPhotoFileUriConstant");
			PhotoOptions photoOptions = intent.getParcelableExtra("editPhotoOptionsConstant");

			// If both extras are set, the existing photo wins over the file URI.
			if ((intentPhoto != null))
				photoFragment = EditPhotoFragment.newInstance(intentPhoto, photoOptions);
			else if ((uriPhoto != null))
				photoFragment = EditPhotoFragment.newInstance(uriPhoto, photoOptions);
			else
				showErrorDialog(getString(StringResources.unable_to_process_photo), true);

			if (photoFragment != null)
			{
				FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
				trans.add(ViewIds.fragment_container, photoFragment);
				trans.commit();
			} else
			{
				// Posted, because the dialog is only shown once the activity has started.
				findViewById(android.R.id.content).post(new Runnable() {
					@Override
					public void run() {
						showErrorDialog(getString(StringResources.unable_to_process_photo), true);
					}
				});
			}
		}

		Toolbar toolbar = (Toolbar)findViewById(ViewIds.toolbar);
		invalidateOptionsMenu();
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null)
		{
			int titleResId = photoFragment != null ? photoFragment.getTitleResId() : StringResources.edit_photo;

			getSupportActionBar().setTitle(titleResId);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id = item.getItemId();
        // Only Up is handled, by finishing, yet every item is reported as consumed.
        if (id == android.R.id.home) {
            finish();
        }
		return true;
	}

}
