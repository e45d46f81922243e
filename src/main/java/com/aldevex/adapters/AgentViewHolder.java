/*
 * Holds the views of one agent-details row for AgentRosterAdapter, looked up once by id when the
 * holder is made. An optional view is null when the inflated layout lacks its id, which is why the
 * adapter checks each one before use. The ten key and ten value text views are kept in two lists
 * in slot order, so the adapter can fill them by index.
 */
package com.aldevex.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.ViewIds;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.List;

public class AgentViewHolder extends RecyclerView.ViewHolder {
    /**
     * Index i pairs keyViews.get(i) with valueViews.get(i). Both lists always hold ten entries,
     * and any of them may be null.
     */
    private List<TextView> keyViews;
    private List<TextView> valueViews;

    public TextView nameView;
    public WebImage photoView;
    public TextView locationView;
    public TextView officeView;
    public TextView licenseView;
    public View setAsAgentButton;
    public View viewListingsButton;
    public TextView sectionHeader;

    public AgentViewHolder(View v) {
        super(v);
        keyViews = new ArrayList<>();
        valueViews = new ArrayList<>();

        nameView = (TextView) v.findViewById(ViewIds.agent_name);
        photoView = (WebImage) v.findViewById(ViewIds.agent_photo);
        locationView = (TextView) v.findViewById(ViewIds.agent_location);
        officeView = (TextView) v.findViewById(ViewIds.agent_office_name);
        licenseView = (TextView) v.findViewById(ViewIds.agent_license_number);
        setAsAgentButton = v.findViewById(ViewIds.btn_set_as_agent);
        viewListingsButton = v.findViewById(ViewIds.btn_view_listings);
        sectionHeader = (TextView) v.findViewById(ViewIds.agent_list_section_header);

        // Added in order 0 through 9, so the list index equals the number in the id.
        keyViews.add((TextView) v.findViewById(ViewIds.agent_key_0));
        keyViews.add((TextView) v.findViewById(ViewIds.agent_key_1));
        keyViews.add((TextView) v.findViewById(ViewIds.agent_key_2));
        keyViews.add((TextView) v.findViewById(ViewIds.agent_key_3));
        keyViews.add((TextView) v.findViewById(ViewIds.agent_key_4));
        keyViews.add((TextView) v.findViewById(ViewIds.agent_key_5));
        keyViews.add((TextView) v.findViewById(ViewIds.agent_key_6));
        keyViews.add((TextView) v.findViewById(ViewIds.agent_key_7));
        keyViews.add((TextView) v.findViewById(ViewIds.agent_key_8));
        keyViews.add((TextView) v.findViewById(ViewIds.agent_key_9));

        valueViews.add((TextView) v.findViewById(ViewIds.agent_value_0));
        valueViews.add((TextView) v.findViewById(ViewIds.agent_value_1));
        valueViews.add((TextView) v.findViewById(ViewIds.agent_value_2));
        valueViews.add((TextView) v.findViewById(ViewIds.agent_value_3));
        valueViews.add((TextView) v.findViewById(ViewIds.agent_value_4));
        valueViews.add((TextView) v.findViewById(ViewIds.agent_value_5));
        valueViews.add((TextView) v.findViewById(ViewIds.agent_value_6));
        valueViews.add((TextView) v.findViewById(ViewIds.agent_value_7));
        valueViews.add((TextView) v.findViewById(ViewIds.agent_value_8));
        valueViews.add((TextView) v.findViewById(ViewIds.agent_value_9));
    }

    /**
     * Returns null for an index outside 0 to 9 and also for a slot whose view the layout lacks, so
     * callers need only a null check.
     */
    public TextView getKeyView(int index) {
        if (index >= 0 && index < keyViews.size()) {
            return keyViews.get(index);
        }
        return null;
    }

    /**
     * Same bounds rule as getKeyView, for the value column.
     */
    public TextView getValueView(int index) {
        if (index >= 0 && index < valueViews.size()) {
            return valueViews.get(index);
        }
        return null;
    }
}
