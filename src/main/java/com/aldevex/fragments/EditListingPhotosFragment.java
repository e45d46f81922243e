/*
 * Shows a listing's photos in a grid where they can be dragged to reorder, deleted or added, with
 * the photo options loaded from a URL. onCreate builds the adapter and either starts a
 * LoadPhotosTask or, on restore, refills the adapter from the options the base class kept through
 * setRetrievedObject. Edit mode is turned on by a long press when deleting is allowed and turned
 * off by back. It hides the add button, makes the adapter editable and tells the host activity.
 * Deleting goes through a confirmation and then a PhotoEditTask, whose callbacks drive the
 * progress dialog and remove the item. Taps open EditPhotoActivity, and add-menu choices go to the
 * host activity.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.aldevex.activities.EditListingPhotosActivity;
import com.aldevex.activities.EditPhotoActivity;
import com.aldevex.adapters.DragTouchHelper;
import com.aldevex.adapters.GridSpacingDecoration;
import com.aldevex.adapters.PhotoAdapter;
import com.aldevex.apis.MraApiRouter;
import com.aldevex.apis.mra.model.MraPhoto;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.tasks.PhotoEditTask;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.ViewIds;
import com.aldevex.DimenRes;
import com.aldevex.DimenResources;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.widgets.ProgressTextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import timber.log.Timber;

public class EditListingPhotosFragment extends BaseApiDialogFragment<PhotoOptions> implements 
        PhotoEditTask.PhotoEditListener, PhotoAdapter.PhotoViewHolder.PhotoActionListener {

    public static final String TAG = EditListingPhotosFragment.class.getSimpleName();

    /**
     * Read from the arguments in onCreate and passed to getPhotoOptions on every load.
     */
    String loadPhotosUrl;
    
    /**
     * Saved in onSaveInstanceState and read back in onCreate, then applied to the new views in
     * createDialogView.
     */
    boolean editMode;

    /**
     * Written by LoadPhotosTask on a background thread and read on the main thread afterwards. It
     * stays null until a load or restore succeeds, and the long-click, delete and photo-tap
     * handlers dereference it.
     */
    PhotoOptions photoOptions;

    PhotoAdapter photoAdapter;
    
    View rootView;

    /**
     * Set to null when a load completes. A cancelled, non-null task left by onStop makes onStart
     * load again.
     */
    LoadPhotosTask loadTask;
    
    /**
     * Never reset once a delete has started, so from then on refresh no longer reloads the photos.
     */
    PhotoEditTask deleteTask;

    /**
     * Set in onAttach only when the host is EditListingPhotosActivity. Otherwise it stays null and
     * the menu and edit-mode notices are dropped.
     */
    EditPhotosListener listener;
    
    /**
     * Shown by onStarted and dismissed by the success, error and cancel callbacks of the edit
     * task.
     */
    ProgressDialog progressDialog;

    FloatingActionButton addPhotoButton;

    public static EditListingPhotosFragment newInstance(String loadPhotosUrl) {

        EditListingPhotosFragment fragment = new EditListingPhotosFragment();
        Bundle args = new Bundle();
        args.putString("loadPhotosUrl", loadPhotosUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getDefaultThemeId() {

        return FragmentNavigator.CONTAINER_ID;
    }

    @Override
    public int getTitleResId() {

        return StringResources.edit_photos;
    }
    
    public PhotoOptions getPhotoOptions() {
        
        return photoOptions;
    }
    
    public void loadPhotos() {
        
        // The adapter is cleared first so that a reload does not append to the photos already
        // shown.
        photoAdapter.clearPhotos();
        loadTask = new LoadPhotosTask();
        loadTask.execute();
    }

    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(LayoutRes.fragment_listing_photos, container, false);
        
        if (rootView != null) {
                
            //content span array for nice photo displays
            int spanCount = getResources().getInteger(DimenResources.edit_photos_grid_span_count);
  
            //initialize the drag and drop view
            RecyclerView listView = (RecyclerView) rootView.findViewById(android.R.id.list);
            listView.setAdapter(photoAdapter);
            listView.setHasFixedSize(true);
            
            //setup up a grid layout manager with the correct span
            listView.setLayoutManager(new GridLayoutManager(getActivity(), spanCount));
            listView.addItemDecoration(new GridSpacingDecoration(0, spanCount, 
                getResources().getDimensionPixelSize(DimenRes.normal_padding)));
            
            //setup a drag and drop touch helper
            DragTouchHelper.DragCallback callback = new DragTouchHelper.DragCallback(photoAdapter);
            ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(listView);
            photoAdapter.setItemTouchHelper(touchHelper);
            
            addPhotoButton = (FloatingActionButton) rootView.findViewById(ViewIds.btn_add_photo);

            if (addPhotoButton != null) addPhotoButton.setOnClickListener(
                new View.OnClickListener() {
    
                @Override
                public void onClick(View v) {
    
                    showAddPhotoMenu(v);
                }
            });
        
            if (TaskUtils.cancelIfRunning(loadTask, false)) setLoadingVisible(true);
            
            // Reapplies the edit mode restored in onCreate to the newly created button and
            // adapter.
            setEditMode(editMode);                    
        }

        return rootView;
    }

    @Override
    public void onSuccess(int editOperation, int position) {

        //operation 1 removes the photo at the given position
        if (editOperation == 1) photoAdapter.removePhoto(position);
        
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void refresh() {
        
        if (deleteTask == null) loadPhotos();
    }

    @Override
    public void openContacts() {
        
        showAuthDialog(this);
    }

    @Override
    public void finishSelection() {
        
        if (getActivity() != null) getActivity().finish();
    }

    @Override
    public void setLoadingVisible(boolean visible) {

        setLoadingText(getString(StringResources.loading_photos), visible);
    }

    protected void setEditMode(boolean editing) {
        
        // The host is told before the button, the field and the adapter change.
        if (listener != null) listener.onEditModeChanged(editing);
           
        //toggle the add photo FAB
        if (addPhotoButton != null) {
            
            if (editing) addPhotoButton.hide();
            else addPhotoButton.show();
        }
        
        editMode = editing;
        photoAdapter.setEditable(editing);
    }

    /**
     * Show the no photos view
     * @param visible
     */
    public void setEmptyViewVisible(boolean visible) {

        if (rootView != null) {
            
            View emptyView = rootView.findViewById(ViewIds.empty_list_view);
            if (emptyView != null) emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCancelled() {
        
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        if (activity instanceof EditListingPhotosActivity) listener = (EditListingPhotosActivity) activity;
    }

    @Override
    public boolean onBackPressed() {
        
        // Returning true consumes the back press, so the first press only leaves edit mode.
        if (editMode) {
            setEditMode(false);
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        loadPhotosUrl = getArguments().getString("loadPhotosUrl");
        
        photoAdapter = new PhotoAdapter(this);

        // A fresh start loads from the network. On restore the kept options refill the adapter,
        // and if none were kept a reload starts unless handleError reports it has dealt with the
        // error.
        if (savedInstanceState == null) loadPhotos();
        else 
        {
            editMode = savedInstanceState.getBoolean("editMode");
            photoOptions = getRetrievedObject();
            
            if (photoOptions != null) {
                
                photoAdapter.applyOptions(photoOptions);
                photoAdapter.addPhotos(photoOptions.getPhotoList());
                photoAdapter.snapshotPhotos();
            }
            else {
                
                if (!handleError(true)) loadPhotos();
            }
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Delete the temporary image file.
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        // Removes the hidden .listingviewer folder and its contents from the public pictures
        // directory when the fragment is destroyed.
        File mediaStorageDir = new File(storageDir + "/.listingviewer/");
        deleteRecursively(mediaStorageDir);
    }

    @Override
    public void onError(Exception e) {

        // Reloads the photos when handleException returns false for the edit error.
        if (!handleException(e)) loadPhotos();
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("editMode", editMode);
    }

    @Override
    public void onStop() {

        super.onStop();

        TaskUtils.cancelIfRunning(loadTask, true);
    }

    @Override
    public void onStart() {

        super.onStart();

        // Restarts a load that onStop cancelled. A finished load has set loadTask to null, so it
        // is not repeated.
        if (loadTask != null && loadTask.isCancelled()) loadPhotos();
    }


    @Override
    public String getDialogTag() {

        return TAG;
    }

    @Override
    public int getAlertThemeId() {

        return FragmentNavigator.FRAGMENT_CONTAINER_ID;
    }
    
    @Override
    public void onPhotoLongClick(View view, int position) {
        
        //enable edit mode on long click
        if (photoOptions.canDelete()) setEditMode(true);
    }
    
    /**
     * Show the update in progress view
     * @param text
     * @param visible
     */
    public void setLoadingText(String text, boolean visible) {
        
        if (rootView != null) {
            
            ProgressTextView progressView = (ProgressTextView) rootView.findViewById(ViewIds.photos_loading_view);
            if (progressView != null) {
                
                progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
                progressView.setText(text);
            }
        }
    }
    
    @Override
    public void onDeleteClick(View view, final int position) {
        
        //create a confirm delete dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Delete Photo?");
        builder.setMessage("Are you sure you want to delete this photo? This action cannot be undone.");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
                // The position is captured when the dialog opens, and the photo is looked up only
                // when Delete is pressed.
                MraPhoto photo = photoAdapter.getItem(position);                
                String action = photoOptions.getDeleteAction();
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", photo.getId());
                
                deleteTask = PhotoEditTask.createDelete(action, position, params, EditListingPhotosFragment.this);
                deleteTask.execute();                
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.create();
        builder.show();
    }

    /**
     * Deletes depth first: the children go before their directory, because File.delete fails on a
     * directory that is not empty. It also works on a plain file. Only successful deletions are
     * logged, and failures are ignored.
     */
    public void deleteRecursively(File directory) {

        if (directory.isDirectory()) {
            File[] children = directory.listFiles();
            if (children != null) {
                for (File child : children)
                    deleteRecursively(child);
            }
        }

        boolean success = directory.delete();
        if (success) {

            Timber.d("Successfully deleted the temporary image file " + directory.getPath());
        }
    }

    @Override
    public void onStarted(int titleRes, int messageRes) {
        
        // The dialog is indeterminate and cannot be cancelled by the user, so only the task
        // callbacks close it.
        progressDialog = ProgressDialog.show(getActivity(), 
            getResourceString(titleRes), getResourceString(messageRes), true, false);
    }
    
    @Override
    public void onPhotoClick(View v, int position) {
        // Ignored in edit mode. The activity is started from the host activity with request code
        // 5, so the result goes to the activity, not to this fragment.
        if (getActivity() != null && !editMode) {
            MraPhoto file = photoAdapter.getItem(position);
            Intent photoEditIntent = new Intent(getActivity(), EditPhotoActivity.class);
            photoEditIntent.putExtra("editPhotoOptionsConstant", photoOptions);
            photoEditIntent.putExtra("editPhotoFileConstant", file);
            getActivity().startActivityForResult(photoEditIntent, 5);
        }
    }

    void showAddPhotoMenu(View view) {
        
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);                      
        
        Menu menu = popupMenu.getMenu();
        menu.clear();
        
        // Item ids 1 and 2 are the values passed to onMenuActionSelected.
        menu.add(1, 1, 0, "From "+"Camera");
        menu.add(1, 2, 0, "From "+"Gallery");

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                
                int menuAction = item.getItemId();
                
                //make sure the listener is still valid
                if (listener != null) listener.onMenuActionSelected(menuAction);
                // Returning false means the click is not marked as handled here. The host activity
                // acts on it.
                return false;
            }
        });
        
        //show the edit popup menu
        popupMenu.show();
    }

    class LoadPhotosTask extends AsyncTask<Void, Void, Exception> {

        @Override
        protected Exception doInBackground(Void... voids) {

            try {
                // Assigns the fragment field directly. The main thread reads it only in
                // onPostExecute.
                photoOptions = MraApiRouter.getInstance().getPhotoOptions(loadPhotosUrl);
            } catch (Exception e) {
                e.printStackTrace();
                return e;
            }

            return null;
        }

        @Override
        protected void onPreExecute() {

            setLoadingVisible(true);
        }

        @Override
        protected void onPostExecute(Exception result) {

            setLoadingVisible(false);
            // The error is reported first. The adapter is filled only when the load succeeded.
            handleException(result);

            if (result == null) {

                //show the results in the main thread
                photoAdapter.applyOptions(photoOptions);
                photoAdapter.addPhotos(photoOptions.getPhotoList());
                photoAdapter.snapshotPhotos();
                photoAdapter.notifyDataSetChanged();
    
                //display the no photos view if there's an empty adapter
                setEmptyViewVisible(photoAdapter.getItemCount() == 0);
            }
            // Stores the outcome even on failure, so a restore in onCreate can tell a failed load
            // apart from one that never ran.
            setException(result);
            setRetrievedObject(photoOptions);
            // Clearing the task marks the load as finished, so onStart will not start it again.
            loadTask = null;
        }
    }
    
    /**
     * Implemented by the host activity to receive add-menu choices and edit-mode changes.
     */
    public interface EditPhotosListener {
    
        void onMenuActionSelected(int menuAction);
        
        void onEditModeChanged(boolean editing);
    }
}
