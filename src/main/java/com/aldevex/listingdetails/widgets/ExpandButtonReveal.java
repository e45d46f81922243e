/*
 * Runs once after the details table is built: if the table is collapsed, it shows the expand
 * button's container and sets a click listener that expands the table and hides that container
 * again.
 */
package com.aldevex.listingdetails.widgets;

import android.view.View;

import com.aldevex.views.ExpandableTableLayout;

class ExpandButtonReveal implements Runnable {
    private final ExpandableTableLayout table;
    private final View actionsContainer;
    private final View expand;

    ExpandButtonReveal(final DetailsWidget widget, final ExpandableTableLayout table, final View actionsContainer, final View expand) {
        this.table = table;
        this.actionsContainer = actionsContainer;
        this.expand = expand;
    }

    @Override
    public void run() {
        // An expanded table, which is 20 rows or fewer, leaves the container's visibility as the
        // layout set it.
        if (!table.isExpanded()) {
            actionsContainer.setVisibility(View.VISIBLE);
            expand.setOnClickListener(new ExpandClickListener(this));
        }
    }

    private class ExpandClickListener implements View.OnClickListener {
        ExpandClickListener(ExpandButtonReveal expandButtonReveal) {
        }

        @Override
        public void onClick(View v) {
            table.setExpanded(true);
            actionsContainer.setVisibility(View.GONE);
        }
    }
}
