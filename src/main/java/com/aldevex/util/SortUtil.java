/*
 * Lets the user choose how property results are sorted, using either the brand setting
 * "mraSortOptionList" or, when that is absent, the built-in ListSortType order matched against
 * string-array resources. showSortMenu shows a popup anchored to a view or a dialog, and the
 * chosen position becomes a SortField posted on PushEventBus as a SortChangedEvent. Labels, fields
 * and selection all rely on position: entry i of the labels must describe the same sort as item i
 * of the configured list or constant i of the enum. Selecting an option posts the event but leaves
 * currentSortField unchanged; only setCurrentSortField replaces it.
 */
package com.aldevex.util;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.PopupMenu;

import com.aldevex.AppStyleIds;
import com.aldevex.LayoutRes;
import com.aldevex.PropertySortResources;
import com.aldevex.StringResources;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.PushEventBus;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.SortField;
import com.aldevex.search.SortField.SortOrder;

public class SortUtil
{
    /**
     * One value shared by every caller in the process; it starts as SortField.getDefault() when
     * the class loads.
     */
    private static SortField currentSortField = SortField.getDefault();

    /**
     * Event posted on PushEventBus when the user picks a sort option; subscribers read the chosen
     * SortField from it.
     */
    public static class SortChangedEvent
    {
        private SortField sortField;

        public SortChangedEvent(SortField sortField, String optionName)
        {
            this.sortField = sortField;
        }

        public SortField getSortField()
        {
            return sortField;
        }
    }

    /**
     * Ordinals double as positions: ordinal i selects entry i of the label resource arrays and is
     * what menu position i maps to in the fallback path, so reordering or inserting constants
     * changes which label and sort each position means.
     */
    public static enum ListSortType
    {
        PRICE_DESCEND, PRICE_ASCEND, LISTING_DATE_DESCEND, SQRFEET_DESCEND, SQRFEET_ASCEND, STATUS, MLS_ID
    }

    public static void setCurrentSortField(SortField sortField)
    {
        currentSortField = sortField;
    }

    /**
     * Without an anchor view, the choices are shown in a dialog instead.
     */
    public static void showSortMenu(Context context, View view)
    {
        if (view != null)
        {
            showSortPopupMenu(context, view);
        }
        else
        {
            showSortDialog(context);
        }
    }

    public static SortField getCurrentSortField()
    {
        return currentSortField;
    }

    /**
     * With a configured list, the label comes from the first option whose SortField equals sort,
     * with an arrow appended when requested. Otherwise only price, square footage and descending
     * listing date get a label; for example, price ascending maps to PRICE_ASCEND, ordinal 1, and
     * returns entry 1 of the chosen array. Any other field returns "".
     */
    public static String getSortLabel(Context context, SortField sort, boolean includeSortDirectionIndicator)
    {
        OptionList sortOptionList = BrandConfig.getInstance().getOptionList("mraSortOptionList");
        if (sortOptionList != null)
        {
            for (OptionItem option : sortOptionList.getItemsInGroup(null))
            {
                if (option != null)
                {
                    SortField sortField = new SortField(option);
                    // Matching relies on SortField.equals between sort and a SortField rebuilt
                    // from each option.
                    if (sort.equals(sortField))
                    {
                        if (includeSortDirectionIndicator)
                        {
                            return appendSortDirection(option.getLabel(), sort);
                        }
                        return option.getLabel();
                    }
                }
            }

            // A configured list with no matching option returns "" without trying the built-in
            // labels.
            return "";
        }

        ListSortType sortType = null;
        if (PropertyField.PRICE.getName().equals(sort.getFieldName()))
        {
            sortType = (sort.getSortOrder() == SortOrder.ASCENDING) ? ListSortType.PRICE_ASCEND : ListSortType.PRICE_DESCEND;
        }
        else if (PropertyField.SQR_FOOTAGE.getName().equals(sort.getFieldName()))
        {
            sortType = (sort.getSortOrder() == SortOrder.ASCENDING) ? ListSortType.SQRFEET_ASCEND : ListSortType.SQRFEET_DESCEND;
        }
        else if (PropertyField.LISTING_DATE.getName().equals(sort.getFieldName()))
        {
            // Ascending listing date leaves sortType null, so no label is found for it.
            sortType = (sort.getSortOrder() == SortOrder.DESCENDING) ? ListSortType.LISTING_DATE_DESCEND : sortType;
        }

        if (sortType != null && context != null)
        {
            String[] labelsArray =
                    context.getResources().getStringArray(
                        includeSortDirectionIndicator ? PropertySortResources.property_sort_labels
                                : PropertySortResources.property_sort_list_items);
            final int sortTypeIndex = sortType.ordinal();
            // Guards against a resource array shorter than the enum; a missing entry yields "".
            if (sortTypeIndex < labelsArray.length)
            {
                return labelsArray[sortTypeIndex];
            }
        }

        return "";
    }

    /**
     * A null option leaves a null entry, so item positions still match getItem(i) and the menu
     * position stays aligned with onSortOptionSelected.
     */
    public static String[] getSortOptionLabels(Resources res)
    {
        String[] items;

        OptionList sortOptionList = BrandConfig.getInstance().getOptionList("mraSortOptionList");
        if (sortOptionList != null)
        {
            items = new String[sortOptionList.getCount()];
            for (int i = 0; i < sortOptionList.getCount(); i++)
            {
                OptionItem option = sortOptionList.getItem(i);
                if (option != null)
                {
                    items[i] = option.getLabel();
                }
            }
        }
        else
        {
            items = res.getStringArray(PropertySortResources.property_sort_list_items);
        }

        return items;
    }

    /**
     * Builds the SortField for each menu position, with the same mapping as onSortOptionSelected.
     */
    public static SortField[] getSortFields(Resources res)
    {
        SortField[] fields;

        OptionList sortOptionList = BrandConfig.getInstance().getOptionList("mraSortOptionList");
        if (sortOptionList != null)
        {
            fields = new SortField[sortOptionList.getCount()];
            for (int i = 0; i < sortOptionList.getCount(); i++)
            {
                OptionItem option = sortOptionList.getItem(i);
                if (option != null)
                {
                    fields[i] = new SortField(option);
                }
            }
        }
        else
        {
            String[] labels = res.getStringArray(PropertySortResources.property_sort_list_items);
            ListSortType[] sortOptions = ListSortType.values();

            // The label array sets the length; positions with no enum constant stay null. Example:
            // 8 labels and 7 constants leave fields[7] null.
            fields = new SortField[labels.length];
            for (int i = 0; i < labels.length; i++)
            {
                SortField sortField = null;
                if (i >= 0 && i < sortOptions.length)
                {
                    switch (sortOptions[i])
                    {
                        case PRICE_DESCEND:
                            sortField =
                                    new SortField(PropertyField.PRICE.getName(), SortOrder.DESCENDING);
                            break;
                        case PRICE_ASCEND:
                            sortField =
                                    new SortField(PropertyField.PRICE.getName(), SortOrder.ASCENDING);
                            break;
                        case SQRFEET_DESCEND:
                            sortField =
                                    new SortField(PropertyField.SQR_FOOTAGE.getName(), SortOrder.DESCENDING);
                            break;
                        case SQRFEET_ASCEND:
                            sortField =
                                    new SortField(PropertyField.SQR_FOOTAGE.getName(), SortOrder.ASCENDING);
                            break;
                        case LISTING_DATE_DESCEND:
                            sortField = new SortField(
                                    PropertyField.LISTING_DATE.getName(), SortOrder.DESCENDING);
                            break;
                        case STATUS:
                            sortField = new SortField(
                                    PropertyField.PROPERTY_STATUS.getName(), SortOrder.ASCENDING);
                            break;
                        case MLS_ID:
                            sortField = new SortField(
                                    PropertyField.MLS_ID.getName(), SortOrder.DESCENDING);
                            break;
                    }
                }

                if (sortField != null)
                {
                    fields[i] = sortField;
                }
            }
        }

        return fields;
    }

    /**
     * Each menu item's id is its list position, which onSortOptionSelected turns back into a sort.
     */
    @TargetApi(11)
    private static void showSortPopupMenu(Context context, View anchor)
    {
        final String[] list = getSortOptionLabels(anchor.getResources());

        final PopupMenu popupMenu = new PopupMenu(context, anchor);
        Menu sortMenu = popupMenu.getMenu();
        sortMenu.clear();

        for (int i = 0; i < list.length; i++)
        {
            sortMenu.add(1, i, 1, list[i]);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                int itemId = item.getItemId();
                String title = item.getTitle().toString();
                onSortOptionSelected(itemId, title);
                popupMenu.dismiss();
                return false;
            }
        });

        popupMenu.show();
    }

    /**
     * A null context shows nothing; the dialog is styled through a ContextThemeWrapper with the
     * FragmentDialog_Alert style.
     */
    private static void showSortDialog(Context context)
    {
        if (context != null)
        {
            Resources res = context.getResources();

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                    AppStyleIds.FragmentDialog_Alert));
            builder.setTitle(context.getString(StringResources.property_sort_dialog_title));
            final String[] list = getSortOptionLabels(res);
            ListAdapter adapter = new ArrayAdapter<String>(context, LayoutRes.list_generic_item, list);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // which is the adapter position, the same index the popup uses as item id.
                    onSortOptionSelected(which, list[which]);
                }
            });
            builder.create().show();
        }
    }

    /**
     * Turns a menu position into a SortField: the configured item at that position, or else the
     * enum constant with that ordinal. A null configured item or a position outside the enum posts
     * nothing.
     */
    static void onSortOptionSelected(int which, String optionName)
    {
        SortField sortField = null;
        OptionList sortOptionList = BrandConfig.getInstance().getOptionList("mraSortOptionList");
        if (sortOptionList != null)
        {
            OptionItem optionItem = sortOptionList.getItem(which);
            if (optionItem != null)
            {
                sortField = new SortField(optionItem);
            }
        }
        else
        {
            final ListSortType[] sortOptions = ListSortType.values();
            if (which >= 0 && which < sortOptions.length)
            {
                switch (sortOptions[which])
                {
                    case PRICE_DESCEND:
                        sortField =
                                new SortField(PropertyField.PRICE.getName(), SortOrder.DESCENDING);
                        break;
                    case PRICE_ASCEND:
                        sortField =
                                new SortField(PropertyField.PRICE.getName(), SortOrder.ASCENDING);
                        break;
                    case SQRFEET_DESCEND:
                        sortField =
                                new SortField(PropertyField.SQR_FOOTAGE.getName(), SortOrder.DESCENDING);
                        break;
                    case SQRFEET_ASCEND:
                        sortField =
                                new SortField(PropertyField.SQR_FOOTAGE.getName(), SortOrder.ASCENDING);
                        break;
                    case LISTING_DATE_DESCEND:
                        sortField = new SortField(
                                PropertyField.LISTING_DATE.getName(), SortOrder.DESCENDING);
                        break;
                    case STATUS:
                        sortField = new SortField(
                                PropertyField.PROPERTY_STATUS.getName(), SortOrder.ASCENDING);
                        break;
                    case MLS_ID:
                        sortField = new SortField(PropertyField.MLS_ID.getName(),
                                SortOrder.DESCENDING);

                }
            }
        }

        if (sortField != null)
        {
            // Posted only when a sort was found.
            PushEventBus.post(new SortChangedEvent(sortField, optionName));
        }
    }

    /**
     * Keeps the text before the first comma and adds an up arrow for ascending or a down arrow
     * otherwise. Example: "Price, low to high" with an ascending sort becomes "Price" plus the up
     * arrow; a label with no comma comes back unchanged.
     */
    private static String appendSortDirection(String optionName, SortField sort)
    {
        if (optionName == null)
            return "";
        if (optionName.contains(",") && sort != null)
        {
            optionName = String.format(
                    "%s %s",
                    optionName.substring(0, optionName.indexOf(",")),
                    (sort.getSortOrder() == SortOrder.ASCENDING) ? "\u2191"
                            : "\u2193");
        }
        return optionName;
    }
}
