/*
 * Shows the current sort method above a collapsible list of choices, one CheckedTextView for each
 * field that SortUtil returns for these resources. Each choice carries its SortField as a tag and
 * a SortItemClickListener, which relabels the header, collapses the list and later posts the
 * change. Only updateChecked moves the check marks, so a caller must pass the new field after a
 * change for the list to reflect it.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.LayoutRes;
import com.aldevex.ViewIds;
import com.aldevex.search.SortField;
import com.aldevex.util.SortUtil;
import com.aldevex.util.ViewUtils;

public class PropertyListSortView extends LinearLayout {

    /**
     * Found in initView before populateOptions adds the choices to it.
     */
    LinearLayout sortOptions;

    public PropertyListSortView(Context context, SortField fieldSort) {
        super(context);
        initView(context, fieldSort);
    }
    
    private void initView(Context context, SortField fieldSort) {
        inflate(context, LayoutRes.widget_property_list_sort, this);
        this.sortOptions = (LinearLayout) findViewById(ViewIds.sort_options);
        findViewById(ViewIds.current_sort_container).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the list is visible, showOptions is called, which collapses it; otherwise
                // hideOptions expands it.
                if (PropertyListSortView.this.sortOptions.getVisibility() == VISIBLE) {
                    PropertyListSortView.this.showOptions(PropertyListSortView.this.sortOptions);
                } else {
                    PropertyListSortView.this.hideOptions(PropertyListSortView.this.sortOptions);
                }
            }
        });
        populateOptions(context, (TextView) findViewById(ViewIds.current_sort_method), fieldSort);
    }

    void hideOptions(View view) {
        ViewUtils.expandView(view);
    }
    
    public void updateChecked(SortField fieldSort) {
        if(this.sortOptions != null) {
            for (int i=0; i<this.sortOptions.getChildCount(); i++) {
                View child = this.sortOptions.getChildAt(i);
                // Children that are not a CheckedTextView are skipped; fieldSort must be non-null,
                // since equals is called on it.
                if (child != null && child instanceof CheckedTextView) {
                    ((CheckedTextView) child).setChecked(fieldSort.equals(child.getTag()));
                }
            }
        }
    }

    private void populateOptions(Context context, TextView optionView, SortField fieldSort) {
        Resources res = getResources();
        SortField[] fields = SortUtil.getSortFields(res);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (SortField field : fields) {
            String label = SortUtil.getSortLabel(getContext(), field, false);
            // With attachToRoot false, the item takes its layout params from sortOptions but is
            // added explicitly below.
            CheckedTextView textView = (CheckedTextView) inflater.inflate(LayoutRes.list_property_sort_item, this.sortOptions, false);
            if (textView != null) {
                textView.setTag(field);
                textView.setText(label);
                // Only the field equal to fieldSort starts checked.
                textView.setChecked(field.equals(fieldSort));
                textView.setOnClickListener(new SortItemClickListener(this, optionView, label, field));
                this.sortOptions.addView(textView);
            }
        }
    }

    void showOptions(View view) {
        ViewUtils.collapseView(view, true);
    }
}
