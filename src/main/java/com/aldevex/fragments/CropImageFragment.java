package com.aldevex.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.aldevex.BaseApplication;
import com.aldevex.ViewIds;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.agent.ImageHelper;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.AgentEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.ProgressListener;
import com.aldevex.mappers.EditProfileDataMapper;
import com.aldevex.models.EditProfileData;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.widgets.CropImageView;
import com.aldevex.widgets.WebImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Dialog that shows a photo loaded from a file, lets the user crop it and uploads the cropped
 * image as the agent profile photo. The dialog stays open until the upload succeeds or the user
 * cancels.
 */
public class CropImageFragment extends BaseDialogFragment {

	public static final String TAG = CropImageFragment.class.getSimpleName();

	/**
	 * Initialize a new instance of this fragment
	 */
	public static CropImageFragment newInstance(File photoBitmapFile) {
		CropImageFragment f = new CropImageFragment();
		// The instance is retained across configuration changes, so a running save task keeps its
		// outer fragment. The view is rebuilt from the arguments instead.
		f.setRetainInstance(true);

		// setup arguments
		Bundle args = new Bundle();
		// Only the path goes into the arguments, not the bitmap. The image is decoded again from
		// the file whenever the view is created.
		args.putString("photoBitmapFile", photoBitmapFile.getPath());
		f.setArguments(args);

		// return instance
		return f;
	}

	/**
	 * Get title for dialog
	 */
	@Override
	public int getTitleResId() {
		return StringResources.crop_photo;
	}

	/*
	 * View members
	 */

	CropImageView cropImageView;
	FloatingActionButton cancelButton, saveButton;

	/*
	 * Loading state
	 */

	void setLoading(boolean loading) {
		// Every view is null-checked because this runs from task callbacks that may fire before
		// the view exists or after it is gone.
		if (cropImageView != null) {
			cropImageView.setProgressEnabled(loading);
		}
		if (saveButton != null) {
			if (loading) {
				saveButton.hide();
			} else {
				saveButton.show();
			}
		}
		if (cancelButton != null) {
			if (loading) {
				cancelButton.hide();
			} else {
				cancelButton.show();
			}
		}
	}

	/**
	 * Clear the cached image and store the new agent photo url
	 */
	void saveAgentPhotoUrl(String photoUrl) {
		// The cache entry for the returned URL is cleared before the URL is stored. Otherwise an
		// image cached under the same URL could still be shown.
		WebImage.removeImageCache(getActivity(), photoUrl);
		SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
		editor.putString("agentPhoto", photoUrl);
		editor.apply();
	}

	/*
	 * Save profile photo task
	 */

	SaveProfilePhotoTask saveTask;

	/*
	 * Cleanup
	 */

	@Override
	public void onCancel(DialogInterface dialog) {
		// if task running, cancel the task when cancelled
		super.onCancel(dialog);
		// Interrupts a running upload when the user backs out of the dialog. A task that has
		// already finished is left alone.
		TaskUtils.cancelIfRunning(saveTask, true);
	}

	@Override
	public void onDestroy() {
		// if task running, cancel the task when cancelled
		super.onDestroy();
		// The fragment is retained, so this only runs on final destruction. The upload is stopped
		// here so its callbacks do not touch a dead fragment.
		TaskUtils.cancelIfRunning(saveTask, true);
	}

	/**
	 * Get unique fragment tag representing this dialog
	 */
	@Override
	public String getDialogTag() {
		return TAG;
	}

	/**
	 * Create the custom view which contains the crop view and buttons
	 */
	@Override
	protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// inflate dialog view
		View v = inflater.inflate(LayoutRes.fragment_crop_image, container, false);
		// A missing view or missing arguments returns the view unbound: no image, no button
		// listeners.
		if (v != null && getArguments() != null) {
			// bind image
			Bitmap photoBitmap = null;
			if (getArguments() != null) {
				String photoBitmapFilePath = getArguments().getString("photoBitmapFile");
				if (photoBitmapFilePath != null) {
					photoBitmap = ImageHelper.loadBitmap(photoBitmapFilePath);
				}
			}
			cropImageView = (CropImageView) v.findViewById(ViewIds.crop_image_view);
			if (cropImageView != null && photoBitmap != null) {
				cropImageView.setImageBitmap(photoBitmap);
			}

			// bind buttons
			cancelButton = (FloatingActionButton) v.findViewById(ViewIds.btn_cancel_edit);
			if (cancelButton != null) {
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onErrorDismissed();
					}
				});
			}
			saveButton = (FloatingActionButton) v.findViewById(ViewIds.btn_save_photo);
			if (saveButton != null) {
				saveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						saveTask = new SaveProfilePhotoTask();
						// The crop is taken on the UI thread at click time. Only the bitmap is
						// passed to the background work.
						saveTask.execute(cropImageView.getCroppedBitmap());
						Toast.makeText(getActivity(), "Saving photo...", Toast.LENGTH_LONG).show();
					}
				});
			}

			// setup initial state
			setLoading(TaskUtils.cancelIfRunning(saveTask, false));
		}

		// return inflated view
		return v;
	}

	@Override
	public int getDefaultThemeId() {
		return -9999;
	}

	/**
	 * Save the profile photo
	 */
	public class SaveProfilePhotoTask extends AsyncTask<Bitmap, Double, Exception> {
		// pending bitmap on the profile photo
		Bitmap pendingBitmap;

		@Override
		public void onPreExecute() {
			// update ui
			setLoading(true);
		}

		@Override
		protected void onProgressUpdate(Double... values) {
			if (cropImageView != null) {
				// Upload progress arrives as a fraction from 0 to 1 and is scaled to a percentage,
				// so 0.42 becomes 42.0.
				cropImageView.setProgress(values[0] * 100.0d);
			}
		}

		@Override
		protected Exception doInBackground(Bitmap... params) {
			// Three outcomes: null means success, a caught exception is passed back as is, and any
			// other result falls through to a generic error.
			try {
				// get url to call
				String url = BaseApplication.getBaseMraUrl() + "/appserver/update_profile_photo/";
				// The brand short code is added straight after the trailing slash, giving the form
				// base/appserver/update_profile_photo/CODE.
				url += BrandConfig.getInstance().getString("mraCustomerShortCode");

				// get bitmap for upload
				pendingBitmap = params[0];
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 100 has no effect on the output.
				pendingBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

				// submit the image
				EditProfileData data = BaseHttpService.createForm().uploadParsed(url, "agent_photo", stream.toByteArray(), new EditProfileDataMapper(), new ProgressListener() {
					@Override
					public void onProgress(double p) {
						publishProgress(p);
					}
				});

				// check for errors and handle response
				if (data != null) {
					if (data.wasSuccessful()) {
						// update ui
						String newPhotoUrl = data.getPhotoUrl();
						if (newPhotoUrl != null) {
							// save the new photo url in shared prefs
							saveAgentPhotoUrl(newPhotoUrl);
							// Success requires a non-null response, a success flag and a returned
							// photo URL. If any is missing, the generic error below is returned.
							return null;
						}
					}
				}
			} catch (AldeVexException | IOException ex) {
				ex.printStackTrace();
				return ex;
			}

			return new AldeVexException("There was a problem while attempting to update this photo to your profile. Please try again.");
		}

		@Override
		public void onPostExecute(final Exception ex) {
			// On success the progress circle is completed, other screens are refreshed, and then
			// the dialog closes. The fragments being refreshed are found by tag and may be absent.
			if (ex == null) {
				// hide the progress circle
				if (cropImageView != null) {
					cropImageView.setProgressComplete(true);
				}

				// send a branding update to all of the views that listen for branding update events
				PushEventBus.post(new AgentEvent(null, AgentEvent.Type.BRANDED));

				// update the edit profile fragment
				EditProfileFragment editProfileFragment = (EditProfileFragment) FragmentNavigator.findFragment(getFragmentManager(), EditProfileFragment.TAG);
				if (editProfileFragment != null && pendingBitmap != null) {
					editProfileFragment.updateAgentPhoto(pendingBitmap);
				}

				// update the profile fragment
				AgentProfileFragment profileFragment = (AgentProfileFragment) FragmentNavigator.findFragment(getFragmentManager(), AgentProfileFragment.TAG);
				if (profileFragment != null) {
					profileFragment.updateAgentInfo();
				}

				// done updating - dismiss this dialog
				onErrorDismissed();
			} else {
				// problem updating photo - reset state and allow them to try again
				setLoading(false);
				// Buttons are turned back on so the user can retry with the same crop.
				showErrorMessage(ex.getMessage(), false);
			}
		}
	}
}
