/*
 * Handles a tap on one sort choice: shows its label in the header, collapses the choice list, and
 * posts the sort change event through the view 250 ms later.
 */
package com.aldevex.widgets;

import android.view.View;
import android.widget.TextView;

import com.aldevex.search.SortField;

class SortItemClickListener implements View.OnClickListener {
    final PropertyListSortView propertyListSortView;
    final TextView optionView;
    final String label;
    final SortField sortField;
    
    SortItemClickListener(PropertyListSortView propertyListSortView, TextView optionView, String label, SortField sortField) {
        this.propertyListSortView = propertyListSortView;
        this.optionView = optionView;
        this.label = label;
        this.sortField = sortField;
    }
    
    @Override
    public void onClick(View v) {
        this.optionView.setText(label);
        this.propertyListSortView.showOptions(this.propertyListSortView.sortOptions);
        // The event goes out 250 ms after the click, on the view's message queue, not during the
        // click itself.
        this.propertyListSortView.postDelayed(new SortEventRunnable(this), 250L);
    }
}
