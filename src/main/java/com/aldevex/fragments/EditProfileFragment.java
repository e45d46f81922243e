/*
 * Lets an agent edit their profile and photo inside a dialog: first and last name, an optional
 * office name, phone and email, all prefilled from the app's shared preferences. Saving trims the
 * fields and skips the request when nothing differs from the stored values. It then checks that
 * the required fields are filled and runs UpdateProfileTask, which posts the values as JSON,
 * writes the returned profile back to preferences when asked, and reports the result. Photo
 * changes go through a popup menu to the camera, the system picker or the current image, and each
 * path ends in cropPhoto, which hands a cached copy to CropImageFragment. Permission denials are
 * retried from onRequestPermissionsResult with request codes 4 and 5, and the camera's output file
 * survives recreation through the saved instance state.
 */
package com.aldevex.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.aldevex.BaseApplication;
import com.aldevex.agent.AgentBranding;
import com.aldevex.agent.ImageHelper;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.events.AgentEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.ContentType;
import com.aldevex.mappers.EditProfileDataMapper;
import com.aldevex.models.EditProfileData;
import com.aldevex.ViewIds;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.TransitionResourceIds;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.util.PermissionHelper;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.WebImage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Dialog fragment hosting the edit form. Request codes 0 and 1 mark gallery and camera results; 4
 * and 5 mark camera and storage permission requests.
 */
public class EditProfileFragment extends BaseDialogFragment {

    public static final String TAG = EditProfileFragment.class.getSimpleName();

    /**
     * The running save task, kept so onStop can cancel it.
     */
    UpdateProfileTask updateTask;
    /**
     * Read from the brand config key mraEnableEditOfficeName, default true. When false, the office
     * field stays hidden, is left out of change detection and the posted data, and setFormEnabled
     * leaves it alone.
     */
    boolean officeNameEnabled;
    /**
     * Set by the photo download listener; the photo menu offers Edit Photo only while this is
     * true.
     */
    boolean hasAgentPhoto;
    View rootView;
    /**
     * Camera output file created in launchCamera. It is saved in onSaveInstanceState, restored in
     * onActivityCreated and cleared once onActivityResult reads it.
     */
    File imageFile;
    /**
     * Tells onRequestPermissionsResult which storage retry to run for code 5: true re-edits the
     * current photo (set by cropPhoto), false reopens the picker (set by pickPhoto).
     */
    boolean useExistingPhoto;
    /**
     * Photo handed in before the view can show it; createDialogView or updateAgentPhoto displays
     * it and then clears it, so it is applied only once.
     */
    Bitmap pendingBitmap;

    /**
     * Factory that attaches an empty arguments bundle; this class reads nothing from it.
     */
    public static EditProfileFragment newInstance() {
        EditProfileFragment fragment = new EditProfileFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public int getDefaultThemeId() {
        return -9999;
    }

    @Override
    public int getTitleResId() {
        return StringResources.edit_profile;
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    @Override
    protected View createDialogView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(LayoutRes.fragment_edit_profile, container, false);
        if (rootView != null) {
            SharedPreferences prefs = BaseApplication.getPreferences();
            BrandConfig config = BrandConfig.getInstance();

            officeNameEnabled = config.getBooleanOrDefault("mraEnableEditOfficeName", true);

            String agentPhoto = prefs.getString("agentPhoto", "");
            WebImage webImage = (WebImage) rootView.findViewById(ViewIds.agent_photo);
            if (webImage != null) {
                // A pending bitmap is shown right away instead of waiting for the download. This
                // branch installs no download listener, so hasAgentPhoto keeps whatever value it
                // already had.
                if (pendingBitmap != null) {
                    webImage.setImageBitmap(pendingBitmap);
                    pendingBitmap = null;
                    webImage.forceDownloadImage(agentPhoto, true);
                }
                else {
                    // The listener records whether the stored photo URL loaded, which decides if
                    // Edit Photo appears in showPhotoOptions.
                    webImage.setDownloadListener(new WebImage.DownloadListener() {
                        @Override
                        public void onDownloadFinished(String url) {
                            hasAgentPhoto = true;
                        }

                        @Override
                        public void onError() {
                            hasAgentPhoto = false;
                        }
                    });

                    webImage.downloadImage(agentPhoto);
                }
            }

            // Each field is prefilled from the same preference key that hasChangedFields later
            // compares against, so the two must keep matching keys.
            TextInputLayout inputLayout = (TextInputLayout) rootView.findViewById(ViewIds.first_name_wrapper);
            if (inputLayout != null) {
                EditText editText = inputLayout.getEditText();
                if (editText != null) {
                    editText.setText(prefs.getString("agentFirstName", ""));
                }
            }

            inputLayout = (TextInputLayout) rootView.findViewById(ViewIds.last_name_wrapper);
            if (inputLayout != null) {
                EditText editText = inputLayout.getEditText();
                if (editText != null) {
                    editText.setText(prefs.getString("agentLastName", ""));
                }
            }

            inputLayout = (TextInputLayout) rootView.findViewById(ViewIds.office_name_wrapper);
            // The office wrapper is made visible only when enabled. Otherwise getFieldText returns
            // "" for it, because it reads only visible views.
            if (inputLayout != null && officeNameEnabled) {
                inputLayout.setVisibility(View.VISIBLE);

                EditText editText = inputLayout.getEditText();
                if (editText != null) {
                    editText.setText(prefs.getString("agentOfficeName", ""));
                }
            }

            inputLayout = (TextInputLayout) rootView.findViewById(ViewIds.phone_number_wrapper);
            if (inputLayout != null) {
                EditText editText = inputLayout.getEditText();
                if (editText != null) {
                    editText.setText(prefs.getString("agentPhoneNumber", ""));
                }
            }

            inputLayout = (TextInputLayout) rootView.findViewById(ViewIds.email_wrapper);
            if (inputLayout != null) {
                EditText editText = inputLayout.getEditText();
                if (editText != null) {
                    editText.setText(prefs.getString("agentEmail", ""));
                }
            }

            // wire up the photo selection binding
            View photoWrapper = rootView.findViewById(ViewIds.photo_wrapper);
            if (photoWrapper != null) {
                photoWrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The anchor is looked up inside the clicked wrapper, so the popup
                        // attaches to the photo view.
                        showPhotoOptions(v.findViewById(ViewIds.agent_photo));
                    }
                });
            }

            // wire up the edit/save button
            View editButton = rootView.findViewById(ViewIds.btn_edit_profile);
            if (editButton != null) {
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Values are trimmed before both the change check and validation. So " Ann
                        // " matches a stored "Ann", and a field holding only spaces counts as
                        // empty.
                        String firstName = getFieldText(ViewIds.first_name_wrapper).trim();
                        String lastName = getFieldText(ViewIds.last_name_wrapper).trim();
                        String officeName = getFieldText(ViewIds.office_name_wrapper).trim();
                        String phoneNumber = getFieldText(ViewIds.phone_number_wrapper).trim();
                        String email = getFieldText(ViewIds.email_wrapper).trim();

                        // The change check runs first. With nothing changed, the dialog is closed
                        // through onErrorDismissed, with no validation and no network call.
                        if (!hasChangedFields(firstName, lastName, officeName, phoneNumber, email)) {
                            Toast.makeText(BaseApplication.getApp(), "No changes made", Toast.LENGTH_SHORT).show();
                            onErrorDismissed();
                        }
                        else if (validateFields(firstName, lastName, phoneNumber, email)) {
                            // The argument order is the positional contract read by
                            // doInBackground: 0 first name, 1 last name, 2 office, 3 phone, 4
                            // email.
                            updateTask = new UpdateProfileTask();
                            updateTask.execute(
                                    firstName,
                                    lastName,
                                    officeName,
                                    phoneNumber,
                                    email);

                            trackAnalytics("submit edit my profile");
                        }
                    }
                });
            }
        }
        return rootView;
    }

    /**
     * Accepts a new photo from outside. When the dialog view exists and isAlertDialog() is true,
     * the photo is shown now; otherwise it waits in pendingBitmap for createDialogView.
     */
    public void updateAgentPhoto(Bitmap photo) {
        pendingBitmap = photo;

        if (isAlertDialog() && rootView != null) {
            if (pendingBitmap != null) {
                String agentPhoto = BaseApplication.getPreferences().getString("agentPhoto", "");
                WebImage webImage = (WebImage) rootView.findViewById(ViewIds.agent_photo);
                if (webImage != null) {
                    webImage.setImageBitmap(pendingBitmap);
                    pendingBitmap = null;

                    // After the local bitmap is shown, forceDownloadImage is called with the
                    // stored photo URL.
                    webImage.forceDownloadImage(agentPhoto, true);
                }
            }
        }
    }

    /**
     * Returns the text of a visible TextView, or of a visible TextInputLayout's EditText. It
     * returns "" when the root, the view or the EditText is missing, or when the view is not
     * VISIBLE. Callers pass wrapper ids, so the TextInputLayout branch is the one they reach.
     */
    String getFieldText(int resId) {
        if (rootView != null) {
            View v = rootView.findViewById(resId);
            if (v != null && v.getVisibility() == View.VISIBLE) {
                if (v instanceof TextView) {
                    return ((TextView) v).getText().toString();
                }
                else if (v instanceof TextInputLayout) {
                    TextInputLayout inputLayout = (TextInputLayout) v;
                    EditText et = inputLayout.getEditText();
                    if (et != null) {
                        return et.getText().toString();
                    }
                }
            }
        }

        return "";
    }

    /**
     * Checks every required field without stopping at the first failure, so all empty fields show
     * their errors together; the office name is never checked. Example: an empty first name and an
     * empty email set two errors and return false. Each failing layout gets a watcher attached,
     * and each filled one has its error turned off.
     */
    boolean validateFields(String firstName, String lastName, String phoneNumber, String email) {
        boolean valid = true;

        if (rootView != null) {
            TextInputLayout inputLayout = (TextInputLayout) rootView.findViewById(ViewIds.first_name_wrapper);
            if (inputLayout != null) {
                if (TextUtils.isEmpty(firstName)) {
                    inputLayout.setError("Please enter a first name");
                    ViewUtils.attachInputLayoutWatcher(ViewUtils.ErrorType.Generic, inputLayout);
                    valid = false;
                } else {
                    inputLayout.setErrorEnabled(false);
                }
            }

            inputLayout = (TextInputLayout) rootView.findViewById(ViewIds.last_name_wrapper);
            if (inputLayout != null) {
                if (TextUtils.isEmpty(lastName)) {
                    inputLayout.setError("Please enter a last name");
                    ViewUtils.attachInputLayoutWatcher(ViewUtils.ErrorType.Generic, inputLayout);
                    valid = false;
                } else {
                    inputLayout.setErrorEnabled(false);
                }
            }

            inputLayout = (TextInputLayout) rootView.findViewById(ViewIds.phone_number_wrapper);
            if (inputLayout != null) {
                if (TextUtils.isEmpty(phoneNumber)) {
                    inputLayout.setError("Please enter a phone number");
                    ViewUtils.attachInputLayoutWatcher(ViewUtils.ErrorType.Generic, inputLayout);
                    valid = false;
                } else {
                    inputLayout.setErrorEnabled(false);
                }
            }

            inputLayout = (TextInputLayout) rootView.findViewById(ViewIds.email_wrapper);
            if (inputLayout != null) {
                if (TextUtils.isEmpty(email)) {
                    inputLayout.setError("Please enter an email address");
                    ViewUtils.attachInputLayoutWatcher(ViewUtils.ErrorType.Generic, inputLayout);
                    valid = false;
                } else {
                    inputLayout.setErrorEnabled(false);
                }
            }
        }

        return valid;
    }

    /**
     * Compares each trimmed form value with its stored preference and returns true at the first
     * difference; the office name counts only when officeNameEnabled. Missing keys read as "", so
     * a blank field compared with a never-saved value is not a change.
     */
    boolean hasChangedFields(String firstName, String lastName, String officeName, String phoneNumber, String email) {
        SharedPreferences prefs = BaseApplication.getPreferences();

        if (!prefs.getString("agentFirstName", "").equals(firstName)) {
            return true;
        }

        if (!prefs.getString("agentLastName", "").equals(lastName)) {
            return true;
        }

        String officeNameText = prefs.getString("agentOfficeName", "");
        if (officeNameEnabled && !officeNameText.equals(officeName)) {
            return true;
        }

        if (!prefs.getString("agentPhoneNumber", "").equals(phoneNumber)) {
            return true;
        }

        if (!prefs.getString("agentEmail", "").equals(email)) {
            return true;
        }

        return false;
    }

    /**
     * Requires camera and storage permission. On denial it requests the missing ones with code 4,
     * and onRequestPermissionsResult calls this method again once one is granted.
     */
    void launchCamera() {
        try {
            // ask the runtime for approval to the camera and external storage
            PermissionHelper.requirePermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // A millisecond timestamp makes each capture's cache file name distinct. The file is
            // kept in imageFile because the camera's result intent carries no data.
            imageFile = ImageHelper.cacheFile("image" + new Date().getTime() + ".png");

            Context context = getContext();
            // FileProvider needs an authority matching the provider declared in the app manifest;
            // here it is the package name plus .provider.
            String authority = context.getApplicationContext().getPackageName() + ".provider";
            Uri uri = FileProvider.getUriForFile(context, authority, imageFile);

            pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            // On API 21 and below, the URI is also attached as ClipData with read and write grant
            // flags, so the camera app gets access to the provider URI.
            if (Build.VERSION.SDK_INT <= 21) {
                pictureIntent.setClipData(ClipData.newRawUri("", uri));
                pictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // Request code 1 marks a camera capture in onActivityResult.
            startActivityForResult(pictureIntent, 1);
        }
        catch (PermissionDeniedException ex) {
            PermissionHelper.requestPermissions(this, null, 4, ex.getNeededPermissions());
        }
    }

    /**
     * Clears useExistingPhoto first, so a storage grant under code 5 reopens the picker rather
     * than re-editing the current photo.
     */
    void pickPhoto() {
        try {
            useExistingPhoto = false;
            PermissionHelper.requirePermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

            // ask the system to display the file picker so the user can choose an image
            startActivityForResult(Intent.createChooser(intent, "Select Image"), 0);
        }
        catch (PermissionDeniedException ex) {
            // Same request code 5 as cropPhoto uses; useExistingPhoto decides which of the two
            // actions the retry resumes.
            PermissionHelper.requestPermissions(this, null, 5, ex.getNeededPermissions());
        }
    }

    /**
     * Builds the photo menu each time it opens; Edit Photo is listed only after the current photo
     * has downloaded.
     */
    void showPhotoOptions(View anchorView) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchorView);
        Menu menu = popupMenu.getMenu();
        menu.clear();
        menu.add("Take Photo");
        menu.add("Choose Photo");

        if (hasAgentPhoto) {
            menu.add("Edit Photo");
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Items are matched by comparing item.toString() with the labels added above, so a
                // label change must be made in both places.
                if ("Edit Photo".equals(item.toString())) {
                    if (rootView != null) {
                        WebImage agentImage = (WebImage) rootView.findViewById(ViewIds.agent_photo);
                        if (agentImage != null) {
                            String imageUrl = agentImage.getImageUrl();
                            // Loads the current photo by URL through Picasso and passes it to
                            // cropPhoto; a failed load does nothing.
                            Picasso.get()
                                    .load(imageUrl)
                                    .into(new Target() {
                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                            cropPhoto(bitmap);
                                        }

                                        @Override
                                        public void onBitmapFailed(Exception e, Drawable drawable) {
                                        }

                                        @Override
                                        public void onPrepareLoad(Drawable drawable) {
                                        }
                                    });
                        }
                    }
                }
                else if ("Take Photo".equals(item.toString())) {
                    launchCamera();
                }
                else if ("Choose Photo".equals(item.toString())) {
                    pickPhoto();
                }
                // Returns false for every item.
                return false;
            }
        });

        popupMenu.show();
    }

    /**
     * Takes a bitmap from the gallery, the camera or the current photo, writes it to a new cache
     * file and opens CropImageFragment on that file. Without storage permission it sets
     * useExistingPhoto, requests code 5 and returns before writing anything. The bitmap is not
     * kept, so the retry reloads the current photo by URL.
     */
    void cropPhoto(Bitmap bitmap) {
        try {
            useExistingPhoto = true;
            // ask the user for permission to save the image
            PermissionHelper.requirePermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        catch (PermissionDeniedException ex) {
            PermissionHelper.requestPermissions(this, null, 5, ex.getNeededPermissions());
            return;
        }

        File imageFile = ImageHelper.cacheFile("image" + new Date().getTime() + ".png");
        ImageHelper.saveBitmap(imageFile.getPath(), bitmap);

        CropImageFragment fragment = CropImageFragment.newInstance(imageFile);

        Pair<View,String> shared1 = null;
        Pair<View,String> shared2 = null;
        // Shared-element transitions are set up only on Lollipop and later, and only with an
        // attached activity. Otherwise both pairs stay null and the dialog opens without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getActivity() != null) {
            TransitionInflater inflater = TransitionInflater.from(getActivity());

            Transition transition = inflater.inflateTransition(TransitionResourceIds.bounds_change_transition);
            fragment.setSharedElementEnterTransition(transition);
            fragment.setEnterTransition(new Fade());
            fragment.setSharedElementReturnTransition(transition);
            setExitTransition(new Fade());

            View editButton = rootView.findViewById(ViewIds.btn_edit_profile);
            View photoButton = rootView.findViewById(ViewIds.agent_photo);

            // Pairs the edit button and the photo view with transition names for the
            // shared-element transition.
            shared1 = Pair.create(editButton, "actionButton");
            shared2 = Pair.create(photoButton, "agentImage");
        }

        // The crop dialog is opened through FragmentNavigator with the two shared-element pairs,
        // which may be null.
        FragmentNavigator.showDialogWithTransition(getFragmentManager(), fragment, shared1, shared2);

        trackAnalytics("edit photo");
    }

    /**
     * Writes the server-returned profile to the preference keys that prefill the form and drive
     * hasChangedFields. agentName joins first and last name and trims the result, so first name
     * Ann with an empty last name gives Ann. It is called from doInBackground, and apply() writes
     * asynchronously.
     */
    void saveProfileLocally(EditProfileData data) {
        SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();

        String agentName = String.format("%s %s", data.getFirstName(), data.getLastName()).trim();
        editor.putString("agentName", agentName);
        editor.putString("agentFirstName", data.getFirstName());
        editor.putString("agentLastName", data.getLastName());
        editor.putString("agentOfficeName", data.getOfficeName());
        editor.putString("agentPhoneNumber", data.getPhoneNumber());
        editor.putString("agentEmail", data.getEmailAddress());
        editor.apply();
    }

    /**
     * Passing true locks the form while a save runs: it hides the edit button, makes the photo
     * unclickable, and disables the first, last and office name fields. Passing false restores
     * them. The phone and email fields are not touched here.
     */
    void setFormEnabled(boolean enabled) {
        FloatingActionButton editButton = (FloatingActionButton) rootView.findViewById(ViewIds.btn_edit_profile);
        if (editButton != null) {
            if (enabled) {
                editButton.hide();
            }
            else {
                editButton.show();
            }
        }

        View photoWrapper = rootView.findViewById(ViewIds.photo_wrapper);
        if (photoWrapper != null) {
            photoWrapper.setClickable(!enabled);
        }

        TextInputLayout inputLayout = (TextInputLayout) rootView.findViewById(ViewIds.first_name_wrapper);
        if (inputLayout != null) {
            inputLayout.setEnabled(!enabled);
            if (inputLayout.getEditText() != null) {
                inputLayout.getEditText().setEnabled(!enabled);
            }
        }

        inputLayout = (TextInputLayout) rootView.findViewById(ViewIds.last_name_wrapper);
        if (inputLayout != null) {
            inputLayout.setEnabled(!enabled);
            if (inputLayout.getEditText() != null) {
                inputLayout.getEditText().setEnabled(!enabled);
            }
        }

        inputLayout = (TextInputLayout) rootView.findViewById(ViewIds.office_name_wrapper);
        if (inputLayout != null && officeNameEnabled) {
            inputLayout.setEnabled(!enabled);
            if (inputLayout.getEditText() != null) {
                inputLayout.getEditText().setEnabled(!enabled);
            }
        }
    }

    /**
     * Sends an event under the category agent branding, with the given label and a description of
     * the current agent.
     */
    void trackAnalytics(String eventLabel) {
        HsAnalytics.trackCategoryActionLabel("agent branding", eventLabel, AgentBranding.describeCurrentAgent());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // restore the pending camera output file, if any
        if(savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState.
            String imagePath = savedInstanceState.getString("imageFilePath");
            if(imagePath != null) {
                imageFile = new File(imagePath);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only OK results for the picker (0) or the camera (1) are handled. A cancelled capture
        // leaves imageFile set.
        if (resultCode == Activity.RESULT_OK && (requestCode == 0 || requestCode == 1)) {
            Uri uri = null;
            // there's no returned value when using ACTION_IMAGE_CAPTURE
            if(requestCode == 1 && imageFile != null) {
                uri = Uri.fromFile(imageFile);
                // imageFile is cleared once used, so a later result cannot reuse an old capture.
                imageFile = null;
            }
            // there's a returned value when using ACTION_GET_CONTENT
            else if (data != null) {
                // The picker returns the chosen image's URI in the result intent.
                uri = data.getData();
            }

            String filePath = ImageHelper.getPathFromUri(getActivity(), uri);
            if (filePath == null) {
                showErrorMessage("There was a problem loading the image. The image might not be supported or could be corrupt. Please try again. If the issue persists, attempt to use a different image.", false);
            }

            Bitmap bitmap = ImageHelper.loadBitmap(filePath);
            ImageHelper.clearCache();
            if (bitmap != null) {
                // Both sides must be at least 100 pixels. A 120x90 image is rejected because its
                // height is below 100, while 100x100 goes on to cropping.
                if (bitmap.getWidth() >= 100 && bitmap.getHeight() >= 100) {
                    cropPhoto(bitmap);
                }
                else {
                    showMessageDialog("Image Too Small", "The image that was selected is too small. Please make sure the image that is selected has a dimension of at least 100x100 and try again.", false);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any single granted result triggers the retry, and the retry runs only once per
        // request even when several permissions are granted.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                // Code 4 retries the camera; code 5 retries whichever storage action last set
                // useExistingPhoto.
                if (requestCode == 4) {
                    launchCamera();
                }
                else if (requestCode == 5) {
                    if (useExistingPhoto) {
                        // Reloads the current photo by URL the same way the Edit Photo menu item
                        // does, then crops it.
                        WebImage agentImage = (WebImage) rootView.findViewById(ViewIds.agent_photo);
                        if (agentImage != null) {
                            String imageUrl = agentImage.getImageUrl();
                            Picasso.get()
                                    .load(imageUrl)
                                    .into(new Target() {
                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                            cropPhoto(bitmap);
                                        }

                                        @Override
                                        public void onBitmapFailed(Exception e, Drawable drawable) {
                                        }

                                        @Override
                                        public void onPrepareLoad(Drawable drawable) {
                                        }
                                    });
                        }
                    }
                    else {
                        pickPhoto();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // keep the camera output path across recreation
        if(imageFile != null) {
            // The path is saved so a capture that finishes after this fragment is recreated can
            // still be found.
            outState.putString("imageFilePath", imageFile.getPath());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        KeyboardUtils.hideKeyboard(rootView);
        // An update still running when the fragment stops is cancelled, so its results are not
        // applied to a stopped fragment; onCancelled unlocks the form for another save.
        TaskUtils.cancelIfRunning(updateTask, true);
    }

    /**
     * Posts the edited profile on a background thread and returns null on success or the exception
     * to show. onPreExecute locks the form, and onPostExecute or onCancelled unlocks it.
     */
    public class UpdateProfileTask extends AsyncTask<String, Void, Exception> {

        /**
         * Parsed server response, set in doInBackground and read in onPostExecute.
         */
        EditProfileData updatedProfile;

        @Override
        protected Exception doInBackground(String... params) {
            Map<String, String> data = new HashMap<String, String>();
            data.put("first_name", params[0]);
            data.put("last_name", params[1]);

            // office_name is sent only when the field is enabled; otherwise params[2] is ignored.
            if (officeNameEnabled) {
                data.put("office_name", params[2]);
            }

            data.put("phone_number", params[3]);
            data.put("email_address", params[4]);

            // The endpoint is the base URL, then the update path, then the brand's customer short
            // code.
            String url = BaseApplication.getBaseMraUrl();
            url += "/homespotter/update_profile_info/";
            url += BrandConfig.getInstance().getStringValue("mraCustomerShortCode");

            try {
                BaseHttpService service = BaseHttpService.createWithType(ContentType.JSON);

                // The response is parsed by EditProfileDataMapper. Local preferences are
                // overwritten only when the parsed response asks for it.
                updatedProfile = service.requestParsed(url, data, BaseHttpService.HttpMethod.POST, new EditProfileDataMapper());
                if (updatedProfile != null) {
                    if (updatedProfile.shouldUpdateLocalValues()) {
                        saveProfileLocally(updatedProfile);
                    }
                }
                else {
                    // A null parse result becomes an error carrying a user message, so
                    // onPostExecute sees a non-null exception.
                    return new AldeVexException("There was a problem while attempting to save the changes made to your profile. Please try again.");
                }
            }
            catch (AldeVexException | IOException ex) {
                // Network and app exceptions are returned rather than thrown, so their message can
                // be shown on the UI thread.
                ex.printStackTrace();
                return ex;
            }

            return null;
        }

        @Override
        public void onPreExecute() {
            // Locks the form and hides the keyboard before the request starts.
            setFormEnabled(true);
            KeyboardUtils.hideKeyboard(rootView);

            Toast.makeText(BaseApplication.getApp(), "Updating Profile...", Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onCancelled(Exception ex) {
            setFormEnabled(false);
        }

        @Override
        public void onPostExecute(Exception ex) {
            // The form is unlocked before any outcome is shown.
            setFormEnabled(false);

            if (ex == null) {
                // With no error, the response flags choose between a success dialog, an error
                // message, or returning straight away. A missing activity skips the dialogs and
                // returns.
                if (updatedProfile != null && getActivity() != null) {
                    if (updatedProfile.showSuccessDialog()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(StringResources.edit_profile_success_title);
                        builder.setMessage(updatedProfile.getSuccessMessage());
                        // Both the OK button and cancelling the dialog return to the agent
                        // profile, so every way out of the success dialog refreshes it.
                        builder.setPositiveButton(StringResources.okay, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                returnToAgentProfile();
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                returnToAgentProfile();
                            }
                        });
                        builder.show();

                        trackAnalytics("edit my profile successful");
                    } else if (updatedProfile.showErrorDialog()) {
                        showErrorMessage(updatedProfile.getErrorMessage(), false);
                        trackAnalytics("edit my profile error");
                    } else {
                        returnToAgentProfile();
                    }
                } else {
                    returnToAgentProfile();
                }
            }
            else {
                // Shows the exception's message; returnToAgentProfile is not called on this path.
                showErrorMessage(ex.getMessage(), false);
            }
        }

        /**
         * Posts an AgentEvent of type BRANDED and refreshes the agent profile fragment if
         * FragmentNavigator finds it by tag. It then calls onErrorDismissed.
         */
        void returnToAgentProfile() {
            PushEventBus.post(new AgentEvent(null, AgentEvent.Type.BRANDED));

            AgentProfileFragment fragment = (AgentProfileFragment) FragmentNavigator.findFragment(getFragmentManager(), AgentProfileFragment.TAG);
            if (fragment != null) {
                fragment.updateAgentInfo();
            }

            onErrorDismissed();
        }
    }
}
