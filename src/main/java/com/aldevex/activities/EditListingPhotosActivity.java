/*
 * Hosts the photo-list fragment for a listing and handles adding photos to it. A menu action from
 * the fragment checks storage permission, plus camera permission for a capture, and asks for any
 * that are missing. It then launches either the camera, writing to a new file in a hidden pictures
 * folder, or a document picker. The captured or chosen image path is kept in photoUri and passed
 * to EditPhotoActivity, and when that screen returns OK the fragment reloads its photos. photoUri
 * is carried across activity recreation in the saved instance state.
 */
package com.aldevex.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import com.aldevex.ColorResources;
import com.aldevex.LayoutRes;
import com.aldevex.MenuResources;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.agent.ImageHelper;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.fragments.EditListingPhotosFragment;
import com.aldevex.util.PermissionHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import logging.util.Logger;

public class EditListingPhotosActivity extends BaseActivity
		implements EditListingPhotosFragment.EditPhotosListener
{

	/**
	 * Created on first launch; after recreation it is found again by tag, so this is the same
	 * instance the fragment manager restored.
	 */
	private EditListingPhotosFragment photosFragment;
	private Menu menu;
	private Uri photoUri;

	@Override
	public void onBackPressed()
	{
		// The fragment gets the back press first, and true means it consumed it.
		if (photosFragment != null && photosFragment.onBackPressed())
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
		setContentView(LayoutRes.activity_edit_listing_photos);

		// either get a new instance of the fragment, or retrieve it from the
		// manager
		if (savedInstanceState == null)
		{
			Intent intent = getIntent();
			photosFragment = EditListingPhotosFragment.newInstance(intent.getStringExtra("editPhotoUrlConstant"));
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.add(ViewIds.fragment_container, photosFragment, EditListingPhotosFragment.TAG);
			trans.commit();
		} else
		{
			photosFragment = (EditListingPhotosFragment) getSupportFragmentManager().findFragmentByTag(EditListingPhotosFragment.TAG);
			// Restores the camera's target path, so a capture result that arrives after the
			// activity was recreated still knows which file to edit.
			photoUri = savedInstanceState.getParcelable("photoUri");
		}

		Toolbar toolbar = (Toolbar)findViewById(ViewIds.toolbar);
		invalidateOptionsMenu();
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setTitle(photosFragment.getTitleResId());
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable("photoUri", photoUri);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(MenuResources.menu_edit_photos, menu);
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id = item.getItemId();
        // Up closes the screen outright, while the cancel action goes through onBackPressed so the
        // fragment can handle it first.
        if (id == android.R.id.home) {
            finish();
        } else if (id == ViewIds.btn_cancel_action) {
            onBackPressed();
        }
		return true;
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied permission stops here without launching. The request code is the menu item
        // that was passed to requestPermissions, so a full grant resumes the same action.
        for (int grantResult : grantResults)
        {
            if (grantResult != PackageManager.PERMISSION_GRANTED)
            {
                return;
            }
        }

        launchPhotoIntent(requestCode);
    }

	@Override
	public void onEditModeChanged(boolean inEditMode)
	{
		// The menu is null until onCreateOptionsMenu runs; the cancel action is visible only in
		// edit mode.
		if (menu != null)
		{
			menu.findItem(ViewIds.btn_cancel_action).setVisible(inEditMode);
		}
	}

	@Override
	public void onMenuActionSelected(int item)
	{
		try
		{
			// 1 = take a photo with the camera
			if (item == 1)
				PermissionHelper.requirePermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
			else
				PermissionHelper.requirePermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		} catch (PermissionDeniedException e)
		{
			// The menu item doubles as the request code, which onRequestPermissionsResult hands
			// back to launchPhotoIntent.
			PermissionHelper.requestPermissions(this, getString(StringResources.permission_photo_storage), item, e.getNeededPermissions());
			return;
		}

		launchPhotoIntent(item);
	}

	/**
	 * Builds the intent for item 1 (camera) or item 2 (picker) and starts it with request code 4,
	 * which onActivityResult sends on to the edit screen.
	 */
	private void launchPhotoIntent(int item)
	{
		Intent photoIntent = new Intent();
		if (item == 1)
		{
			photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Ensure that there's a camera activity to handle the intent
			if (photoIntent.resolveActivity(getPackageManager()) != null)
			{
				File photoFile = null;
				try
				{
					photoFile = createImageFile();
				} catch (IOException e)
				{
					e.printStackTrace();
				}

				// continue only if the file was successfully created
				if (photoFile != null)
				{
					// Stored as a plain file path for EditPhotoActivity, while the camera gets a
					// content URI from the FileProvider whose authority is the package name plus
					// ".provider".
					photoUri = Uri.parse(photoFile.getAbsolutePath());
					Uri cameraUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", photoFile);
					photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);

					// From Lollipop on, the framework copies EXTRA_OUTPUT into the clip data and
					// grants write access itself; older versions need this done by hand so the
					// camera can write the file.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
					{
						photoIntent.setClipData(ClipData.newUri(getContentResolver(), "Photo", cameraUri));
						photoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}

				}
			}
		} else if (item == 2)
		{
			// 2 = choose an existing photo
			photoIntent.setType("image/*");
			photoIntent.setAction(android.content.Intent.ACTION_GET_CONTENT);
			photoIntent.addCategory(Intent.CATEGORY_OPENABLE);
		}

		// For an item other than 1 or 2, or when no app can handle the intent, the start fails
		// and nothing is opened.
		try
		{
			startActivityForResult(photoIntent, 4);
		} catch (ActivityNotFoundException e)
		{
			Logger.error("No activity for the photo intent", e);
		}
	}

    /**
     * Deletes the temp folder and its contents first, then recreates it and makes a file named
     * JPEG_ plus a yyyyMMdd_HHmmss stamp, an underscore, a random part and .jpg. Returns null when
     * the folder still exists after deletion or cannot be created.
     */
    private File createImageFile() throws IOException
    {
        File photoFile = null;
        File storePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File tempDir = new File(storePath + "/.listingviewer/");
        deleteTempFile(tempDir);

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        if (!tempDir.exists() && tempDir.mkdirs())
        {
            photoFile = File.createTempFile(imageFileName, /* prefix */
                    ".jpg", /* suffix */
                    tempDir /* directory */
            );
        }
        return photoFile;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case 1:
					photosFragment.loadPhotos();
					break;
				case 4:
					// A picker result carries the chosen URI, which is turned into a file path. A
					// camera result has no data, so the path set before the capture is used.
					if (data != null && data.getData() != null)
						photoUri = Uri.parse(ImageHelper.getPathFromUri(this, data.getData()));

					Intent intent = new Intent(this, EditPhotoActivity.class);
					intent.putExtra("editPhotoFileUriConstant", photoUri);
					intent.putExtra("editPhotoOptionsConstant", photosFragment.getPhotoOptions());
					startActivityForResult(intent, 5);
					// Cleared after it is passed on, so a later result cannot reuse the old path.
					photoUri = null;
					break;
				case 5:
					photosFragment.setLoadingText("Getting latest photo data from server...", true);
					// Shows the loading text at once and reloads the photos 100 ms later on the
					// main thread.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							photosFragment.loadPhotos();
						}
					}, 100);
					break;
			}
        } else if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            // A cancelled request 1 brings the login screen forward; CLEAR_TOP drops any
            // activities above an existing instance of it.
            Intent intent = new Intent(this, AgentLoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (requestCode == 5 && resultCode == -999999999)
        {
            // The edit screen returning this exact result code closes this screen as well.
            finish();
        }
	}

    /**
     * Deletes depth first, because a directory can only be removed once it is empty; a plain file
     * or a missing path just goes to delete.
     */
    private void deleteTempFile(File tempDir)
    {
        if(tempDir.isDirectory() && tempDir.listFiles() != null)
        {
            for (File file : tempDir.listFiles())
                deleteTempFile(file);
        }

        if(tempDir.delete())
            Logger.debug("Successfully deleted the temporary image file " + tempDir.getPath());
    }

}
