/*
 * Shows a dialog listing the properties grouped under one clustered map annotation. newInstance
 * stores the HomeAnnotation in the arguments, and loadAnnotations reads its cluster annotations
 * into a new list. createDialogView feeds that list into a PropertyRecyclerAdapter, and
 * refreshAnnotations feeds it in again. updateAnnotation and addAnnotation forward single
 * annotations to the adapter's markHidden and markFavorite. onStart sizes the dialog window.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.BaseApplication;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.adapters.WrapLinearLayoutManager;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

public class GroupedAnnotationListFragment extends BaseDialogFragment {

    public static final String TAG = GroupedAnnotationListFragment.class.getSimpleName();

    /**
     * Created only in createDialogView when an activity is present. refreshAnnotations,
     * updateAnnotation and addAnnotation all dereference it.
     */
    private PropertyRecyclerAdapter adapter;

    public static GroupedAnnotationListFragment newInstance(HomeAnnotation annotation) {
        GroupedAnnotationListFragment groupedAnnotationListFragment = new GroupedAnnotationListFragment();

        // A freshly constructed fragment has no arguments yet, so a new Bundle is created here.
        Bundle args = groupedAnnotationListFragment.getArguments();
        if(args == null) {
            args = new Bundle();
        }

        args.putParcelable("annotation", annotation);

        groupedAnnotationListFragment.setArguments(args);
        return groupedAnnotationListFragment;
    }

    @Override
    public int getTitleResId() {
        return StringResources.grouped_annotation_list_title;
    }

    /**
     * Returns an empty list when there are no arguments or no stored annotation.
     */
    private List<HomeAnnotation> loadAnnotations() {
        List<HomeAnnotation> propertyItems = new ArrayList<>();

        if(getArguments() != null) {
            HomeAnnotation annotation = getArguments().getParcelable("annotation");
            if(annotation != null) {
                propertyItems.addAll(annotation.getClusterAnnotations());
            }

        }

        return propertyItems;
    }

    public void refreshAnnotations() {
        adapter.setAnnotations(loadAnnotations());
    }

    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutRes.fragment_grouped_annotations, container, false);
        if(rootView != null && getActivity() != null) {
            adapter = new PropertyRecyclerAdapter(getActivity(), false, true);
            adapter.setAnnotations(loadAnnotations());
            RecyclerView recycler = (RecyclerView) rootView.findViewById(ViewIds.grouped_recycler_view);

            recycler.setAdapter(adapter);
            recycler.setLayoutManager(new WrapLinearLayoutManager(getActivity()));
            // Together with the wrap-content layout manager, this lets the list render inside a
            // dialog whose height is WRAP_CONTENT.
            recycler.setHasFixedSize(true);
        }

        return rootView;
    }

    public void updateAnnotation(HomeAnnotation annotation) {
        adapter.markHidden(annotation);
    }

    public void addAnnotation(HomeAnnotation annotation) {
        adapter.markFavorite(annotation);
    }

    @Override
    public boolean showsActionBar() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        if(getDialog() != null && getDialog().getWindow() != null) {

            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

            // 92.5% of the screen width; for example, 1080 px gives 999 px.
            int width = (int) (displayMetrics.widthPixels * 0.925);

            float density = displayMetrics.density;
            // 324 dp converted to pixels; at density 2.0 this is 648 px.
            float fixedWidth = density * 324.0f;

            // large screens use a fixed 324dp width instead of a share of the screen width
            int layoutWidth = (int) (!BaseApplication.isTablet() ? width : fixedWidth);

            // Only the width is fixed; the height wraps the list's content.
            getDialog().getWindow().setLayout(layoutWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }
}
