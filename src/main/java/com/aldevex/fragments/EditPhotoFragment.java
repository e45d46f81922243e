/*
 * Shows a dialog in which the user adds a new photo, or views or edits an existing photo's title
 * and description, and then uploads or updates it through a PhotoEditTask. One of the two
 * factories fills the arguments. onCreate reads them into fields and works out the image path, and
 * createDialogView builds the form from the PhotoOptions and loads the image. The save button
 * calls savePhoto, which validates the fields, may ask a confirmation question and then starts the
 * task. The task's listener callbacks drive a progress dialog and finish the activity. The image
 * path and any running task are kept in the saved-state bundle, and onCreate restarts a saved
 * task.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.aldevex.ColorResources;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.agent.ImageHelper;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.mra.model.MraPhoto;
import com.aldevex.apis.mra.model.PhotoField;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.config.BrandConfig;
import com.aldevex.tasks.PhotoEditTask;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import timber.log.Timber;

/**
 * Acts as the PhotoEditTask listener, so the task reports start, success, error and cancel back to
 * this fragment.
 */
public class EditPhotoFragment extends BaseApiDialogFragment implements PhotoEditTask.PhotoEditListener {
    static final String TAG = EditPhotoFragment.class.getSimpleName();

    /**
     * Null means a new photo is being added, and several branches below use this to choose between
     * the add and edit paths.
     */
    MraPhoto photo;
    PhotoOptions photoOptions;
    /**
     * Either a local file path or a remote URL. createDialogView tells them apart by an "http"
     * prefix.
     */
    String photoPath;
    View contentView;
    ProgressDialog progressDialog;
    /**
     * The task last started by savePhoto or restored in onCreate. It is written to saved state
     * while non-null, and onError clears it so a failed task is not saved.
     */
    PhotoEditTask editTask;

    /**
     * Factory for a new photo chosen from a file. Only the URI's path is stored, and a null URI
     * stores an empty path. isNewPhoto is always true here.
     */
    public static EditPhotoFragment newInstance(Uri uri, PhotoOptions photoOptions) {
        EditPhotoFragment fragment = new EditPhotoFragment();
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString("editPhotoFileUriConstant", uri != null ? uri.getPath() : "");
        args.putParcelable("editPhotoOptionsConstant", photoOptions);
        args.putBoolean("isNewPhoto", true);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public int getTitleResId() {
        int titleResId = StringResources.photo_details;
        boolean isNewPhoto = getArguments().getBoolean("isNewPhoto");
        if (isNewPhoto) {
            return StringResources.add_photo;
        }

        PhotoOptions options = getArguments().getParcelable("editPhotoOptionsConstant");
        if (options != null && options.canEdit()) {
            return StringResources.edit_photo;
        }

        return titleResId;
    }

    /**
     * Configures the title input from the options' title field. A missing field hides the layout,
     * and an existing photo without edit rights becomes read-only. Otherwise the field's type
     * picks the input style, so type 1 and 2 get a suggestion adapter and a tap handler for the
     * drop-down, while type 0 stays plain text.
     */
    void setupTitleField(TextInputLayout titleLayout, PhotoOptions options, MraPhoto photo) {
        AutoCompleteTextView titleViewEdit = (AutoCompleteTextView) titleLayout.getEditText();
        // Only the edit text is cast, and without one there is nothing to set up.
        if (titleViewEdit == null) {
            return;
        }
        final PhotoField titleField = options.getTitleField();
        if (photo != null) titleViewEdit.setText(photo.getTitle());
        if (titleField != null) {
            final int titleLength = titleField.getMaxLength();
            titleLayout.setCounterMaxLength(titleLength);
            titleLayout.setHint(titleField.getLabel());
            // Read-only only when an existing photo can't be edited, and a new photo stays
            // editable. Clearing the compound drawables removes the drop-down arrow, and returning
            // early skips attaching any adapter or listeners.
            if (!options.canEdit() && photo != null) {
                titleLayout.setEnabled(false);
                titleLayout.setCounterEnabled(false);
                titleViewEdit.setFocusable(false);
                titleViewEdit.setFocusableInTouchMode(false);
                titleViewEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                return;
            }

            // type 1: pick from a drop-down list, type 2: free text with suggestions, type 0: plain text
            final int titleType = titleField.getType();
            if (titleType == 2 || titleType == 1) {
                List<Pair<String, String>> values = titleField.getValues();
                final SuggestionAdapter adapter = new SuggestionAdapter(getActivity(), values);
                titleViewEdit.setAdapter(adapter);

                // Only free-text titles get a length filter. Pick-list titles take their text from
                // the list and have their counter turned off below.
                if (titleType == 2) {
                    titleViewEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(titleLength) });
                }

                titleViewEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The adapter's items are pairs whose second value is the text shown and
                        // entered.
                        Pair<String,String> item = (Pair<String,String>)parent.getItemAtPosition(position);
                        if (item != null) {
                            String itemText = (String)item.second;
                            if (!TextUtils.isEmpty(itemText)) {
                                titleViewEdit.setText(itemText);
                                // For free text, the cursor moves to the end of the chosen text
                                // and focus moves on to the next field below, so the user can keep
                                // typing.
                                if (titleType == 2) {
                                    titleViewEdit.setSelection(itemText.length());
                                    View next = titleLayout.focusSearch(View.FOCUS_DOWN);
                                    if (next != null) {
                                        next.requestFocus();
                                    }
                                }
                            }
                        }
                    }
                });


                titleViewEdit.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (v instanceof TextView && event.getAction() == MotionEvent.ACTION_UP) {
                            // Type 1 opens the list on any tap. Type 2 opens it only when the tap
                            // lands on the right-hand compound drawable, meaning the x position is
                            // at least the view's right edge minus the drawable width. For
                            // example, with a right edge of 600 and a 48-wide drawable, taps at
                            // 552 or more open it.
                            if (titleType == 1) {
                                return showDropdown();
                            } else {
                                TextView tv = (TextView) v;
                                Drawable drawableRight = tv.getCompoundDrawables()[2];
                                if (drawableRight != null) {
                                    int rightDrawableWidth = drawableRight.getBounds().width();
                                    if (event.getX() >= (v.getRight() - rightDrawableWidth)) {
                                        return showDropdown();
                                    }
                                }
                            }
                        }

                        // Returning false leaves all other touches to the text view's normal
                        // handling.
                        return false;
                    }

                    // Sets showAll and then sets the text to what it already is, so the widget
                    // filters again with the list unrestricted before showing the drop-down.
                    // Returning true consumes the tap.
                    boolean showDropdown() {
                        if (!titleViewEdit.isPopupShowing()) {
                            adapter.setShowAll(true);
                            titleViewEdit.setText(titleViewEdit.getText());
                            titleViewEdit.showDropDown();
                        }
                        return true;
                    }
                });

                // A pick-list title behaves like a selector, so it has no visible cursor, no text
                // selection and no character counter.
                if (titleType == 1) {
                    titleViewEdit.setCursorVisible(false);
                    titleViewEdit.setTextIsSelectable(false);
                    titleLayout.setCounterEnabled(false);
                }
            } else if (titleType == 0) {
                titleViewEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        } else {
            titleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Configures the description input. It is hidden when either the options' description field or
     * the edit text is missing. Unlike the title, the length filter is always applied, and
     * read-only mode keeps the layout visible but disabled.
     */
    void setupDescriptionField(TextInputLayout descLayout, PhotoOptions options, MraPhoto photo) {
        EditText descViewEdit = descLayout.getEditText();
        PhotoField descField = options.getDescField();

        if (descField != null && descViewEdit != null) {
            if (photo != null) descViewEdit.setText(photo.getDescription());
            final int descLength = descField.getMaxLength();
            descLayout.setCounterMaxLength(descLength);
            descLayout.setHint(descField.getLabel());
            descViewEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(descLength) });

            if (!options.canEdit() && photo != null) {
                descLayout.setEnabled(false);
                descLayout.setCounterEnabled(false);
                descViewEdit.setFocusable(false);
                descViewEdit.setFocusableInTouchMode(false);
            }
        } else {
            descLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Factory for an existing photo, or for a new one when photo is null, because isNewPhoto is
     * derived from the null check. Both factories store the options under the same key.
     */
    public static EditPhotoFragment newInstance(MraPhoto photo, PhotoOptions options) {
        EditPhotoFragment fragment = new EditPhotoFragment();

        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putParcelable("editPhotoFileConstant", photo);
        args.putParcelable("editPhotoOptionsConstant", options);
        args.putBoolean("isNewPhoto", photo == null);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Priority order: the path saved by onSaveInstanceState, then the existing photo's URL, then
     * the file path from the URI factory. This keeps a recreated dialog on the same image even if
     * the arguments differ.
     */
    String resolvePhotoPath(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            return savedInstanceState.getString("editPhotoUrlConstant");
        } else if (photo != null) {
            return photo.getUrl();
        } else {
            return getArguments().getString("editPhotoFileUriConstant");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // photo must be read before resolvePhotoPath, which falls back to its URL.
        photo = getArguments().getParcelable("editPhotoFileConstant");
        photoOptions = getArguments().getParcelable("editPhotoOptionsConstant");
        photoPath = resolvePhotoPath(savedInstanceState);

        if (savedInstanceState != null) {
            // A task saved while running is rebuilt with this fragment as listener and executed
            // again, so an interrupted upload or update resumes after recreation.
            Bundle taskBundle = savedInstanceState.getBundle("editTask");
            if (taskBundle != null) {
                editTask = PhotoEditTask.fromBundle(taskBundle, this);
                if (editTask != null) editTask.execute();
            }
        }
    }

    /**
     * Returns the text of the edit field inside the given layout, or null if the layout or its
     * edit text is missing. savePhoto treats null as empty through TextUtils.isEmpty.
     */
    String getLayoutText(int viewId) {
        TextInputLayout layout = (TextInputLayout) contentView.findViewById(viewId);
        if (layout != null) {
            TextView tv = layout.getEditText();
            if (tv != null) {
                return tv.getText().toString();
            }
        }

        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Read back first by resolvePhotoPath on recreation.
        bundle.putString("editPhotoUrlConstant", photoPath);

        if (editTask != null) {
            bundle.putBundle("editTask", editTask.toBundle());
        }
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    @Override
    public void finishSelection() {
        // Sets a fixed result code and closes the host activity, but only while the fragment is
        // still attached.
        if (getActivity() != null) {
            getActivity().setResult(-999999999);
            getActivity().finish();
        }
    }

    @Override
    public void refresh() {
        if (contentView != null) {
            View saveButton = contentView.findViewById(ViewIds.btn_save_photo);
            if (saveButton != null) {
                saveButton.performClick();
            }
        }
    }

    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The button and the input layouts are looked up by id in this view, and getLayoutText and
        // refresh use the same stored view later.
        contentView = inflater.inflate(LayoutRes.fragment_edit_listing_photo, container, false);

        if (contentView != null) {
            final FloatingActionButton saveButton = (FloatingActionButton) contentView.findViewById(ViewIds.btn_save_photo);

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Title and description are read at click time from the current field
                    // contents, and the button label starts as null so savePhoto can show its
                    // confirmation step.
                    String title = getLayoutText(ViewIds.title_view_container);
                    String desc = getLayoutText(ViewIds.desc_view_container);
                    savePhoto(photoPath, title, desc, null);
                }
            });

            // Matches the read-only rule of the field setup: an existing photo whose options
            // forbid editing. Missing options count as editable here.
            boolean isReadOnly = photoOptions != null && !photoOptions.canEdit() && photo != null;

            if (!isReadOnly) {
                // Runs on every layout pass and hides the floating save button while the keyboard
                // seems to be open, so it does not sit above the keyboard.
                contentView.getViewTreeObserver()
                        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                Rect r = new Rect();
                                contentView.getWindowVisibleDisplayFrame(r);
                                int screenHeight = contentView.getRootView().getHeight();

                                // The height hidden below the visible frame. For example, a
                                // 2000-pixel root with a visible bottom of 1200 gives 800, which
                                // is above the 300 threshold, so the button is hidden. A visible
                                // bottom of 1900 gives 100, so the button is shown.
                                int keypadHeight = screenHeight - r.bottom;

                                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                                    // keyboard probably open: hide the button
                                    saveButton.hide();
                                } else {
                                    // keyboard probably closed: show the button
                                    saveButton.show();
                                }
                            }
                        });
            }

            // The field setup is skipped without options. The read-only check above treats missing
            // options as not read-only.
            if (photoOptions != null) {
                TextInputLayout titleLayout = (TextInputLayout) contentView.findViewById(ViewIds.title_view_container);
                if (titleLayout != null) setupTitleField(titleLayout, photoOptions, photo);

                TextInputLayout descLayout = (TextInputLayout) contentView.findViewById(ViewIds.desc_view_container);
                if (descLayout != null) setupDescriptionField(descLayout, photoOptions, photo);
            }

            final WebImage photoImage = (WebImage) contentView.findViewById(ViewIds.edit_photo_image);
            if (photoPath != null && !photoPath.startsWith("http")) {
                // On recreation the file was already processed, so it is shown directly without
                // running the background step again.
                if (savedInstanceState != null) {
                    photoImage.downloadImage("file://" + photoPath);
                } else {
                    AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... voids) {
                            // Loads the bitmap off the main thread and writes it back to the same
                            // path. A null result means the file could not be read.
                            Bitmap bitmap = ImageHelper.loadBitmap(photoPath);
                            if (bitmap != null) {
                                ImageHelper.saveBitmap(photoPath, bitmap);
                                return photoPath;
                            }
                            return null;
                        }

                        @Override
                        public void onPreExecute() {
                            photoImage.showLoadingDrawable();
                            // The save button stays hidden until the image is ready, so a photo
                            // can't be saved before processing finishes.
                            saveButton.hide();
                        }

                        @Override
                        public void onPostExecute(String result) {
                            // The background work may end after the fragment has detached, and
                            // without an activity there is nothing to show a dialog on.
                            if (getActivity() == null) return;
                            // On failure the image is hidden and a dialog that can't be cancelled
                            // is shown. Its only button dismisses this dialog and closes the
                            // activity.
                            if (result == null) {
                                photoImage.setVisibility(View.INVISIBLE);
                                new AlertDialog
                                    .Builder(getActivity())
                                    .setTitle("Error")
                                    .setMessage(StringResources.photo_selection_error)
                                    .setCancelable(false)
                                    .setPositiveButton(StringResources.okay, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            EditPhotoFragment.this.dismissDialog();
                                            EditPhotoFragment.this.getActivity().finish();
                                        }
                                    })
                                    .create()
                                    .show();
                            } else {
                                photoImage.downloadImage("file://" + photoPath);
                                saveButton.show();
                            }
                        }
                    };
                    task.execute();
                }
            } else {
                photoImage.downloadImage(photoPath);
            }
        }

        return contentView;
    }

    @Override
    public void onSuccess(int requestCode, int count) {
        if (getActivity() != null) {
            if (photo == null)
                HsAnalytics.trackEvent("mls integration", "add photo", "from ldp");
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    @Override
    public void openContacts() {
        finishSelection();
    }

    /**
     * Steps through checks in order: missing options do nothing, a required title or description
     * that is empty shows an error, and a required confirmation with no answer yet shows a
     * question. Only then does it start an add task for a new photo or an update task for an
     * existing one. If neither adding nor editing is allowed, nothing happens.
     */
    void savePhoto(final String photoPath, final String title, final String description, final String buttonLabel) {
        if (photoOptions == null) {
            // nothing to save without photo options
        } else if (photoOptions.isTitleRequired() && TextUtils.isEmpty(title)) {
            // The field's own label is used in the message. For example, a label of "caption"
            // reads "A photo caption is required. Please enter a caption for this image."
            String emptyString = photoOptions.getTitleField().getLabel();
            showErrorMessage("A photo " + emptyString
                    + " is required. Please enter a " + emptyString + " for this image.",
                    false);
        } else if (photoOptions.isDescriptionRequired() && TextUtils.isEmpty(description)) {
            String emptyString = photoOptions.getDescField().getLabel();
            showErrorMessage("A photo " + emptyString
                    + " is required. Please enter a " + emptyString + " for this image.",
                    false);
        } else if (photoOptions.isConfirmationDialogRequired() && TextUtils.isEmpty(buttonLabel)){
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setTitle(photoOptions.getDialogTitle());
            b.setMessage(photoOptions.getDialogMessage());
            // Captured so the dialog button handlers pass on the description that was validated.
            final String descriptionValue = description;
            b.setPositiveButton(photoOptions.getDialogButtonTitle1(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    savePhoto(photoPath, title, descriptionValue, photoOptions.getDialogButtonValue1());
                }
            });
            b.setNegativeButton(photoOptions.getDialogButtonTitle2(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    savePhoto(photoPath, title, descriptionValue, photoOptions.getDialogButtonValue2());
                }
            });
            b.show();
        } else if (photo == null && photoOptions.canAdd()) {
            Map<String, String> params = new HashMap<>();
            params.put("title", title);
            params.put("description", description);
            // The confirmation answer is sent with new uploads only, and the update path below
            // does not include it.
            if (!TextUtils.isEmpty(buttonLabel)) {
                params.put("dialog-rsp", buttonLabel);
            }
            // Kept in the field so onSaveInstanceState can save it and onError can clear it.
            editTask = PhotoEditTask.createUpload(photoOptions.getAddAction(), photoPath, params, EditPhotoFragment.this);
            editTask.execute();
        } else if (photo != null && photoOptions.canEdit()) {
            // An unchanged description is sent as an empty string. For example, if the stored
            // description is "Kitchen" and the field still reads "Kitchen", the update sends ""
            // for it.
            String desc = description.equals(photo.getDescription()) ? "" : description;
            Map<String, String> params = new HashMap<>();
            params.put("id", photo.getId());
            params.put("title", title);
            params.put("description", desc);
            editTask = PhotoEditTask.createUpdate(photoOptions.getEditAction(), params, EditPhotoFragment.this);
            editTask.execute();
        }

    }

    @Override
    public void onStarted(int titleId, int descId) {
        // The progress dialog is indeterminate and can't be cancelled by the user. It stays open
        // until onError or onCancelled dismisses it, or onSuccess finishes the activity.
        progressDialog = ProgressDialog.show(getActivity(), getResourceString(titleId), getResourceString(descId), true, false);
        // On API levels below 21 the dialog title is tinted with the primary color through
        // BrandConfig.
        if (progressDialog != null && Build.VERSION.SDK_INT < 21) {
            BrandConfig.getInstance().tintDialogTitle(getResources(), progressDialog, ContextCompat.getColor(getActivity(), ColorResources.primary_color));
        }
    }

    @Override
    public void onError(Exception ex) {
        // Cleared first so a failed task is not saved and restarted by onCreate.
        editTask = null;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The generic message is shown only when handleException reports that it did not deal with
        // the error.
        if (!handleException(ex)) {
            showErrorMessage("There was an unknown error. Please try again.", false);
        }
    }

    @Override
    public void onCancelled() {
        // Only the progress dialog is dismissed, and editTask is left as it is.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Suggestion list for the title field. It filters pairs by a case-insensitive substring match
     * on their second value, and a showAll flag shows every item when the drop-down is opened on
     * purpose.
     */
    class SuggestionAdapter extends ArrayAdapter<Pair<String,String>> {
        /**
         * A private copy of the full list. ArrayAdapter works on the list it is given, and clear()
         * in publishResults would otherwise empty it, leaving no way to restore items.
         */
        List<Pair<String,String>> allItems;
        boolean showAll;
        CharSequence lastQuery;
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults fr = new FilterResults();

                // A null constraint gives empty results, which publishResults turns into the full
                // list.
                if (constraint != null) {
                    // showAll lasts only while the query stays the same as the last one. For
                    // example, after the drop-down is opened on "ab", filtering "ab" again lists
                    // everything, but typing "abc" turns showAll off and keeps only items
                    // containing "abc".
                    if (showAll && !constraint.equals(lastQuery)) {
                        showAll = false;
                    }
                    Timber.d("Current vs Previous: " + constraint + " -> " + lastQuery);
                    lastQuery = constraint;
                    List<Pair<String, String>> matches = new ArrayList<>();
                    for (Pair<String,String> item : allItems) {
                        if (showAll || (item != null && item.second.toLowerCase().contains(constraint.toString().toLowerCase()))) {
                            matches.add(item);
                        }
                    }
                    fr.values = matches;
                    fr.count = matches.size();
                }

                return fr;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                clear();
                // When nothing matches, the full list is shown again instead of an empty
                // drop-down.
                if (results != null && results.count > 0) {
                    addAll((List<Pair<String,String>>) results.values);
                } else {
                    addAll(allItems);
                }
                notifyDataSetChanged();
            }

            @Override
            public String convertResultToString(Object resultValue) {
                if (resultValue instanceof Pair) {
                    return String.valueOf(((Pair) resultValue).second);
                } else {
                    return resultValue.toString();
                }
            }
        };

        public SuggestionAdapter(Context context, List<Pair<String, String>> list) {
            super(context, LayoutRes.list_generic_item, list);
            allItems = new ArrayList<>(list);
        }

        public void setShowAll(boolean show) {
            if (showAll != show) {
                showAll = show;
            }
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Drop-down rows use the same single-line view as getView.
            return getView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row only when there is no recycled view. The text is set only when
            // the row is a TextView, and any other view is returned unchanged.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(LayoutRes.list_generic_item, parent, false);
            }
            if (convertView instanceof TextView) {
                TextView textView = (TextView) convertView;
                textView.setMaxLines(1);
                // Long suggestions are cut to one line and end with an ellipsis.
                textView.setEllipsize(TextUtils.TruncateAt.END);
                Pair<String, String> item = getItem(position);
                if (item != null) {
                    textView.setText(item.second);
                }
            }
            return convertView;
        }
    }
}
