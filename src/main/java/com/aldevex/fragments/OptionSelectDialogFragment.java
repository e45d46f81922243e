/*
 * Shows a dialog that lists OptionItems grouped in sections, in single- or multi-choice mode, and
 * reports the chosen items to a SelectionListener when Done is pressed. Callers supply the option
 * list, the starting selection, the listener and the multi-select flag through setters. onCreate
 * restores everything except the listener from saved state. createDialogView flattens the sections
 * into one ListView through SectionListAdapter, which adds a header row for every named section,
 * and it records defaultPosition while doing so. applySelection then checks the starting items.
 * handleItemClick keeps the default row exclusive and, when sections are exclusive, unchecks rows
 * from other sections. getSelectedItems turns the checked rows, plus any hidden preselected items,
 * into the result list.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OptionSelectDialogFragment extends BaseDialogFragment {

    public static final String TAG = OptionSelectDialogFragment.class.getSimpleName();

    public static interface SelectionListener {

        public void onOptionsSelected(OptionSelectDialogFragment fragment, List<OptionItem> selectedItems);
    }

    protected View rootView;
    protected ListView listView = null;
    protected SectionListAdapter sectionAdapter;
    /**
     * Flat list index of the default row, which is the first item of a section whose value is
     * empty. -1 means there is no default row.
     */
    protected int defaultPosition = -1;
    protected OptionList optionList;
    protected SelectionListener listener;
    protected List<OptionItem> selectedItems;
    protected boolean multiSelect;
    /**
     * Preselected items marked hidden. They have no checkable row, but they are still added to
     * every result.
     */
    protected List<OptionItem> extraItems = new ArrayList<>();

    /**
     * Walks the checked rows in list order. A checked default row ends the walk. With exclusive
     * sections it returns every item with a non-empty value in that row's section, and otherwise
     * it returns the default item itself. The result is null only when there is no default row and
     * nothing was collected, so with a default row it can be an empty list.
     */
    protected ArrayList<OptionItem> getSelectedItems() {
        ArrayList<OptionItem> selected = new ArrayList<>();
        int cnt = listView.getAdapter().getCount();
        for (int i = 0; i < cnt; i++) {
            if (i == defaultPosition && listView.isItemChecked(i)) {
                // find all items in this section and include them
                if (optionList.isSectionExclusive()) {
                    // getPositionInSection gives the item's index across all sections, without
                    // header rows. For sections A (2 items) and B (3 items), row 4 (the first item
                    // of B) becomes 2, which is the index that getSectionForItem takes.
                    String section = optionList.getSectionForItem(sectionAdapter.getPositionInSection(i));
                    OptionItem[] items = optionList.getItems(section);
                    for (OptionItem item : items) {
                        if (!TextUtils.isEmpty(item.getValue())) {
                            selected.add(item);
                        }
                    }
                } else {
                    Object item = listView.getItemAtPosition(i);
                    if (item instanceof OptionItem) {
                        selected.add((OptionItem) item);
                    }
                }
                break;
            } else if (listView.isItemChecked(i)) {
                Object item = listView.getItemAtPosition(i);
                if (item instanceof OptionItem) {
                    selected.add((OptionItem) item);
                }
            }
        }

        for (OptionItem item : extraItems) {
            selected.add(item);
        }

        if (defaultPosition < 0 && selected.isEmpty()) {
            selected = null;
        }

        return selected;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setOptionList(OptionList optionList) {
        this.optionList = optionList;
    }

    public void setSelectedItems(List<OptionItem> selectedItems) {
        this.selectedItems = selectedItems;
    }

    /**
     * With a default row, clicking it unchecks every other row, and clicking any other row
     * unchecks the default.
     */
    protected void handleItemClick(View v, int position) {
        if (defaultPosition >= 0) {
            if (position == defaultPosition) {
                // selected the default item, unselect all other items
                listView.setItemChecked(defaultPosition, true);
                int cnt = listView.getCount();
                for (int i = 0; i < cnt; i++) {
                    if (i != defaultPosition) {
                        listView.setItemChecked(i, false);
                    }
                }
            } else {
                // unselect the default item
                listView.setItemChecked(defaultPosition, false);
            }
        }

        if (optionList.isSectionExclusive()) {
            String section = optionList.getSectionForItem(sectionAdapter.getPositionInSection(position));
            if (section != null) {
                // uncheck all items that are not in this section
                int ct = listView.getCount();
                // pos counts only OptionItem rows, so it matches the header-free index that
                // getSectionForItem uses. With A (2) and B (3), row 5 has pos 3.
                int pos = 0;
                for (int i = 0; i < ct; i++) {
                    Object item = listView.getItemAtPosition(i);
                    if (item instanceof OptionItem) {
                        if (i != position) {
                            // not the selected item
                            if (!section.equals(optionList.getSectionForItem(pos))) {
                                // this is not in the selected item's list
                                listView.setItemChecked(i, false);
                            }
                        }
                        pos++; // do not offset because of section headers
                    }
                }
            }
        }
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /**
     * selected_items is written only when non-empty, so a missing key restores selectedItems as
     * null. The listener is never stored in the bundle.
     */
    @Override
    public void onCreate(@Nullable Bundle b) {
        super.onCreate(b);
        setAlertDialog(true);
        if (b != null) {
            optionList = b.getParcelable("option_list");
            multiSelect = b.getBoolean("is_multi_select");
            selectedItems = b.getParcelableArrayList("selected_items");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        b.putParcelable("option_list", optionList);
        b.putBoolean("is_multi_select", multiSelect);
        if (selectedItems != null && selectedItems.size() > 0) {
            b.putParcelableArrayList("selected_items", new ArrayList<>(selectedItems));
        }
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    protected View createDialogView(LayoutInflater inflater,
                                    @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.dialog_option_select, container, false);

        listView = (ListView) rootView.findViewById(ViewIds.option_list);
        // A null list is replaced so that later calls on optionList, such as isSectionExclusive,
        // have an object. createAdapter sets defaultPosition, and that has to happen before
        // setupListView, because applySelection reads it.
        if (optionList == null) {
            optionList = new OptionList();
        }
        sectionAdapter = createAdapter(optionList);
        listView.setAdapter(sectionAdapter);
        setupListView(listView, selectedItems);

        return rootView;
    }

    protected void setupListView(final ListView listView, List<OptionItem> selected) {
        listView.setCacheColorHint(0);
        listView.setItemsCanFocus(false);
        // The choice mode has to be set before applySelection, because ListView ignores
        // setItemChecked in CHOICE_MODE_NONE.
        listView.setChoiceMode(multiSelect ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);

        applySelection(listView, selected);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View view, int position, long id) {
                handleItemClick(view, position);
            }
        });
    }

    @Override
    protected void configureBuilder(AlertDialog.Builder builder) {

        // A null listener on the negative button just closes the dialog, without reporting
        // anything.
        builder.setNegativeButton(StringResources.cancel, null);
        builder.setPositiveButton(StringResources.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onPositiveClick(dialog);
            }
        });
    }

    /**
     * When getSections is null, all items go into one unnamed section that has no header row, and
     * the default can only be row 0. Otherwise pos tracks flat row indexes. For A (2) then B (3,
     * first value empty), pos becomes 1, then 3, then 4, so defaultPosition is 4, and then pos
     * becomes 7. A later qualifying section overrides an earlier one.
     */
    protected SectionListAdapter createAdapter(OptionList optionList) {
        SectionListAdapter adapter = new SectionListAdapter(getActivity());
        if (optionList != null) {
            Set<String> sectionKeys = optionList.getSections();
            if (sectionKeys == null) {
                OptionItem[] items = optionList.getItems(null);
                adapter.addSection("", items);
                if (items.length > 0) {
                    String id = items[0].getValue();
                    if (id == null || id.length() < 1) {
                        defaultPosition = 0;
                    }
                }
            } else {
                int pos = 0;
                for (String key : sectionKeys) {
                    OptionItem[] items = optionList.getItems(key);
                    adapter.addSection(key, items);
                    pos++;
                    if (items.length > 0) {
                        String id = items[0].getValue();
                        if (id == null || id.length() < 1) {
                            defaultPosition = pos;
                        }
                    }
                    pos += items.length;
                }
            }
        } else {
            adapter.addSection("", new OptionItem[0]);
        }
        return adapter;
    }

    /**
     * Rows are checked through selected.contains, so matching depends on OptionItem equality. When
     * there is no starting selection, the default row is checked instead.
     */
    protected void applySelection(ListView listView, List<OptionItem> selected) {
        // check the given selection
        if (selected != null && selected.size() > 0) {
            int cnt = listView.getAdapter().getCount();
            for (int i = 0; i < cnt; i++) {
                Object item = listView.getItemAtPosition(i);
                if (item instanceof OptionItem) {
                    listView.setItemChecked(i, selected.contains(item));
                }
            }
            for (OptionItem item : selected) {
                if (item.isHidden()) {
                    extraItems.add(item);
                }
            }
        } else if (defaultPosition >= 0) {
            // no selection, choose the item marked as default
            listView.setItemChecked(defaultPosition, true);
        }
    }

    /**
     * The result is kept in selectedItems so that onSaveInstanceState stores the last confirmed
     * selection.
     */
    protected void onPositiveClick(DialogInterface dialog) {
        if (listener != null) {
            selectedItems = getSelectedItems();
            listener.onOptionsSelected(this, selectedItems);
        }
    }

    public void onFilterChanged(String text) {

    }

    /**
     * Presents several per-section ArrayAdapters as one flat list. Named sections are preceded by
     * a header row, and the unnamed "" section has none. Every position walk depends on the
     * LinkedHashMap keeping the sections in insertion order.
     */
    protected static class SectionListAdapter extends BaseAdapter {

        protected Context context;
        protected Map<String, ArrayAdapter<OptionItem>> sections;
        protected ArrayAdapter<String> headerAdapter;

        public SectionListAdapter(Context context) {
            this.context = context;
            sections = new LinkedHashMap<>();
            headerAdapter = new ArrayAdapter<>(context, LayoutRes.list_multi_select_title_item, android.R.id.text1);
        }

        /**
         * headerAdapter gets one entry for every section, including the unnamed one, so its
         * indexes follow insertion order.
         */
        public void addSection(String section, OptionItem[] items) {
            headerAdapter.add(section);
            ArrayAdapter<OptionItem> adapter = new ArrayAdapter<OptionItem>(context, LayoutRes.list_multi_select_subtitle_item, items);
            sections.put(section, adapter);
        }

        /**
         * Adds one row per named section plus its items. For example, A (2) and B (3) give 7 rows.
         */
        @Override
        public int getCount() {
            int total = 0;
            for (String section : sections.keySet()) {
                if (!"".equals(section)) {
                    total++; // Add the section header
                }
                total += sections.get(section).getCount();
            }

            return total;
        }

        /**
         * Returns the section name String for a header row, the OptionItem for an item row, and
         * null past the end.
         */
        @Override
        public Object getItem(int position) {
            Object item = null;
            for (String section : sections.keySet()) {
                if (!"".equals(section)) {
                    // Check if position inside this section
                    if (position == 0) {
                        return section;
                    }
                    position--;
                }
                // Check if position inside this adapter
                ArrayAdapter<OptionItem> adapter = sections.get(section);
                int size = adapter.getCount();
                if (position < size) {
                    return adapter.getItem(position);
                }
                // Otherwise jump into next section
                position -= size;
            }
            return item;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Headers are type 0, and item types are offset by 1 plus the type counts of earlier
         * sections. With ArrayAdapter's single type, A's items are type 1 and B's items are type
         * 2, which agrees with getViewTypeCount returning 3.
         */
        public int getItemViewType(int position) {
            int type = 1;
            for (String section : sections.keySet()) {
                if (!"".equals(section)) {
                    // Check if position inside this section
                    if (position == 0) {
                        return 0;
                    }
                    position--;
                }
                // Check if position inside this adapter
                ArrayAdapter<OptionItem> adapter = sections.get(section);
                int size = adapter.getCount();
                if (position < size) {
                    return type + adapter.getItemViewType(position);
                }
                // Otherwise jump into next section
                position -= size;
                type += adapter.getViewTypeCount();
            }
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // headerCount advances once per section, named or not, and so indexes headerAdapter
            // correctly for the header found.
            View view = null;
            int headerCount = 0;
            for (String section : sections.keySet()) {
                if (!"".equals(section)) {
                    // Check if position inside this section
                    if (position == 0) {
                        return headerAdapter.getView(headerCount, convertView, parent);
                    }
                    position--;
                }

                // Check if position inside this adapter
                ArrayAdapter<OptionItem> adapter = sections.get(section);
                int size = adapter.getCount();
                if (position < size) {
                    OptionItem item = adapter.getItem(position);
                    // ListView only passes back a recycled view of the same view type, so an item
                    // row never receives a header view here.
                    view = convertView;
                    if (view == null) {
                        view = LayoutInflater.from(context).inflate(LayoutRes.list_multi_select_subtitle_item, parent, false);
                    }
                    TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                    TextView text2 = (TextView) view.findViewById(android.R.id.text2);
                    text1.setText(item.getLabel());
                    // The subtitle line is hidden rather than left blank, so a recycled row does
                    // not keep an earlier subtitle.
                    if (!TextUtils.isEmpty(item.getSubtitle())) {
                        text2.setText(item.getSubtitle());
                        text2.setVisibility(View.VISIBLE);
                    } else {
                        text2.setVisibility(View.GONE);
                    }
                    return view;
                }
                headerCount++;

                // Otherwise jump into next section
                position -= size;
            }

            return view;
        }

        @Override
        public int getViewTypeCount() {
            int total = 1;
            for (Adapter adapter : sections.values()) {
                total += adapter.getViewTypeCount();
            }
            return total;
        }

        /**
         * Header rows, which are type 0, cannot be clicked or checked.
         */
        @Override
        public boolean isEnabled(int position) {
            return (getItemViewType(position) != 0);
        }

        /**
         * Despite its name, this returns the item's index across all sections, with header rows
         * removed. Positions at or past the end give -1.
         */
        public int getPositionInSection(int position) {
            int s = 0;
            for (String sect : sections.keySet()) {
                if (!"".equals(sect)) {
                    // Check if position inside this section
                    position--;
                }
                s += sections.get(sect).getCount();

                if (position < s) {
                    return position;
                }
            }
            return -1;
        }
    }
}
