/*
 * Shows a progress dialog while BoundaryTask loads the boundary for a saved search's URL, then
 * hands the updated criteria to the target fragment and dismisses itself. The criteria arrive as a
 * Parcelable argument read in onCreate. onStart starts a download when none exists and no error is
 * showing. onStop cancels and clears the task, so returning to the screen starts a fresh download.
 * A load error swaps the spinner for a message and an OK button, and that error state is saved and
 * restored across recreation.
 */
package com.aldevex.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.aldevex.FilterCriteria;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.tasks.BoundaryTask;

import java.util.List;

public class SavedSearchDownloadDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener {
    private BoundaryTask downloadTask;
    private FilterCriteria filterCriteria;
    private AlertDialog dialog;
    private boolean showingError;
    
    static SavedSearchDownloadDialogFragment createWithCriteria(FilterCriteria criteria) {
        SavedSearchDownloadDialogFragment fragment = new SavedSearchDownloadDialogFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("filterCriteria", criteria);
        fragment.setArguments(args);
        
        return fragment;
    }
    
    /**
     * Clearing the field even when the task had already finished is what lets onStart start a new
     * download.
     */
    private void cancelDownload() {
        
        // ensure the background task is cancelled
        if(downloadTask != null && downloadTask.isRunning()) {
            downloadTask.cancel(true);
        }
        
        downloadTask = null;
    }
    
    /**
     * Relies on the dialog built in onCreateDialog. showingError is set first, so the state is
     * saved even if some views are missing.
     */
    private void showLoadError() {
        showingError = true;
        
        View progress = dialog.findViewById(ViewIds.progress_spinner);
        if(progress != null) {
            progress.setVisibility(View.GONE);
        }
        
        TextView message = (TextView) dialog.findViewById(ViewIds.dialog_message);
        if(message != null) {
            message.setText(StringResources.save_search_load_error);
        }
        
        // The positive button is shown with OK text, and the cancel button is hidden.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if(button != null) {
            button.setVisibility(View.VISIBLE);
            button.setText(StringResources.ok);
        }
        
        button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if(button != null) {
            button.setVisibility(View.GONE);
        }
    }
    
    private void startDownload() {
        MraSearchItem search = null;
        if(filterCriteria != null) {
            search = filterCriteria.getSearchItem();
        }
        
        // Without a search URL, no task is created.
        if(search == null || TextUtils.isEmpty(search.getUrl())) {
            return;
        }
        
        downloadTask = new BoundaryTask(new BoundaryTask.BoundaryListener() {
            
            @Override
            public void onLoaded(String boundaryUrl, List<CoordinateRegionPolygon> polygons) {
                // Set the criteria data and inform our listener that everything should be good.
                if(polygons != null) {
                    filterCriteria.setBoundaryUrl(boundaryUrl);
                    filterCriteria.setPolygons(polygons);
                }

                // let our target know we're done
                Fragment targetFragment = getTargetFragment();
                // The target must implement DownloadResultListener; otherwise the result is
                // dropped.
                if(targetFragment instanceof DownloadResultListener) {
                    ((DownloadResultListener) targetFragment).onCriteriaReady(filterCriteria);
                }
                
                dismiss();
            }
            
            @Override
            public void onError(CharSequence errorMessage) {
                showLoadError();
            }

            @Override
            public void onCancelled() {
                return;
            }
        });
        
        downloadTask.execute(search.getUrl());
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        cancelDownload();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle args = getArguments();
        if(args != null) {
            filterCriteria = args.getParcelable("filterCriteria");
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putBoolean("showError", showingError);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // A restored error state is redrawn instead of downloading again.
        if(showingError) {
            showLoadError();
        } else if(downloadTask == null) {
            startDownload();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        
        cancelDownload();
    }
    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(LayoutRes.dialog_saved_search_download, null, false);
        
        dialog = new AlertDialog.Builder(getContext()).setView(dialogView)
        .setNegativeButton(StringResources.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Routes the cancel button through onCancel so it also stops the download.
                onCancel(SavedSearchDownloadDialogFragment.this.dialog);
            }
        }).create();
        
        dialog.setOnCancelListener(this);

        // set the error if we're showing one
        if(savedInstanceState != null) {
            showingError = savedInstanceState.getBoolean("showError");
        }

        return dialog;
    }
    
    /**
     * Implemented by the target fragment to receive the criteria with their boundary data filled
     * in.
     */
    interface DownloadResultListener {
        void onCriteriaReady(FilterCriteria criteria);
    }
}
