/*
 * Backs a suggestion dropdown of MraSearchItem rows and keeps recent searches in SharedPreferences
 * under previousSearchItems, serialized through MraSearchItem.Companion. Items flagged as dismiss
 * items are held apart in dismissItem instead of being listed. loadItems resets the list to a
 * current-location entry followed by the saved recent items; addItems and replaceItems append
 * search results. savePreviousItem moves or inserts an item at the head of the recent list,
 * capping it at five when adding, and writes it back. Each row shows the item's icon and text,
 * plus a status icon tinted from the brand theme list.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevex.DimenRes;
import com.aldevex.LayoutRes;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.config.BrandConfig;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.ThemeItem;
import com.aldevex.search.ThemeList;
import com.aldevex.util.DrawableUtil;
import com.aldevex.util.ViewFinder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import timber.log.Timber;

public class SearchSuggestionAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<MraSearchItem> items;
    private MraSearchItem dismissItem;
    /**
     * Newest first; loaded from preferences at construction and written back on every
     * savePreviousItem call.
     */
    private LinkedList<MraSearchItem> previousItems;
    private int iconPadding;
    private SharedPreferences prefs;

    public SearchSuggestionAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        items = new ArrayList<MraSearchItem>();
        previousItems = new LinkedList<MraSearchItem>();
        iconPadding = context.getResources().getDimensionPixelSize(DimenRes.list_icon_padding);
        prefs = context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);

        String previousItemString = prefs.getString("previousSearchItems", "");
        if (!TextUtils.isEmpty(previousItemString)) {
            List<MraSearchItem> savedItems = MraSearchItem.Companion.parseList(previousItemString);
            if (savedItems != null) {
                for (MraSearchItem item : savedItems) {
                    previousItems.add(item);
                }
            }
        }
    }

    /**
     * Removes only the first dismiss item from the given list, changing the caller's list, and
     * keeps it. If there is none, the held dismiss item is cleared, so a later batch without one
     * drops an earlier one.
     */
    private void extractDismissItem(List<MraSearchItem> items) {
        Iterator<MraSearchItem> iter = items.iterator();
        while (iter.hasNext()) {
            MraSearchItem item = iter.next();
            if (item.isDismissItem()) {
                dismissItem = item;
                iter.remove();
                return;
            }
        }
        dismissItem = null;
    }

    /**
     * A dismiss item replaces the held one instead of being listed. No notify happens here, so
     * loadItems notifies once after all its additions.
     */
    public void addSearchItem(MraSearchItem item) {
        if (item.isDismissItem()) {
            dismissItem = item;
        } else {
            this.items.add(item);
        }
    }

    /**
     * addItems then resets the dismiss item, replacing it if the new batch has one and clearing it
     * otherwise, and notifies the list.
     */
    public void replaceItems(List<MraSearchItem> items) {
        this.items.clear();
        addItems(items);
    }

    public void loadItems()
    {
        clearItems();
        // The current-location entry is added first, ahead of the saved items.
        MraSearchItem item = MraSearchItem.mraSearchItemFromType(HomeOptions.SearchItem.CURRENT_LOCATION);
        item.setDisplayString(HomeOptions.SearchItem.CURRENT_LOCATION.getFullName());
        addSearchItem(item);

        // The saved list is read again from preferences rather than from previousItems, so it
        // matches what savePreviousItem last wrote.
        String previousItemString = prefs.getString("previousSearchItems", "");
        if (!TextUtils.isEmpty(previousItemString)) {
            List<MraSearchItem> savedItems = MraSearchItem.Companion.parseList(previousItemString);
            if (savedItems != null) {
                for (MraSearchItem sitem : savedItems) {
                    // Null entries and ones with empty display text are skipped; the rest are
                    // marked default before being added.
                    if (sitem != null && !TextUtils.isEmpty(sitem.getDisplayString())) {
                        sitem.setDefault(true);
                        addSearchItem(sitem);
                    }
                }
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // Rows are reused, so each field below has to be set for every item; the icon, for
        // example, is hidden again when it does not apply.
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(LayoutRes.list_suggestion_row, viewGroup, false);
        }

        MraSearchItem item = items.get(i);

        TextView tv = (TextView) ViewFinder.find(v, android.R.id.text1);
        if (tv != null && item!= null) {
            tv.setCompoundDrawablesWithIntrinsicBounds(item.getDrawableId(), 0, 0, 0);
            tv.setCompoundDrawablePadding(iconPadding);
            tv.setText(item.getDisplayString());
        }

        ImageView icon = (ImageView) ViewFinder.find(v, android.R.id.icon);
        if (icon != null && item != null) {
            int color = getStatusColor(item);
            // The status icon is shown only when the item has a status and the theme gives it a
            // nonzero colour; otherwise it is hidden.
            if (!TextUtils.isEmpty(item.getStatus()) && color != 0) {
                Drawable d = DrawableUtil.tint(icon.getContext(), icon.getDrawable(), color);
                icon.setImageDrawable(d);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
        }

        return v;
    }

    /**
     * Passing false makes savePreviousItem move or insert the item before saving.
     */
    public void addPreviousItem(MraSearchItem item) {
        savePreviousItem(item, false);
    }

    public void addItems(List<MraSearchItem> items) {
        // The dismiss item is pulled out before adding, and the passed list itself loses it.
        extractDismissItem(items);
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * After memory and preferences are wiped, loadItems rebuilds the shown list, which leaves just
     * the current-location entry.
     */
    public void clearPreviousItems() {
        previousItems.clear();

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("previousSearchItems");
        editor.apply();

        notifyDataSetChanged();
        loadItems();
    }

    public void clearItems() {
        items.clear();
        dismissItem = null;
        notifyDataSetChanged();
    }

    /** The first suggestion shown; null when there is none. */
    public MraSearchItem getTopSuggestion() {
        return items.isEmpty() ? null : items.get(0);
    }

    public MraSearchItem getDismissItem() {
        return dismissItem;
    }

    private int getStatusColor(MraSearchItem item)
    {
        String display = item.getDisplayString();
        // Items whose display text starts with this prefix get colour 0, so their status icon
        // stays hidden.
        if (display != null && display.startsWith("MLS #s")) {
            return 0;
        }

        // The colour comes from the brand's property theme list, looked up by the item's status;
        // without that list the result is 0.
        ThemeList list = BrandConfig.getInstance().getThemeList("mraPropertyThemeList");
        if (list != null) {
            return list.getColor(item.getStatus(), ThemeItem.ColorType.BACKGROUND);
        }
        return 0;
    }

    /**
     * With addItemsToList true, the recent list is left unchanged and only written back to
     * preferences.
     */
    public void savePreviousItem(MraSearchItem item, boolean addItemsToList) {

        // if this is true, this item is already in the list and we are just moving it to the top of the list
        boolean foundItem = false;

        if (!addItemsToList) {
            for (MraSearchItem pItem : previousItems) {
                // Matching relies on MraSearchItem.equals. The list is changed inside the for-each
                // only right before break, so the iterator is never advanced after the change.
                if (item.equals(pItem)) {
                    previousItems.remove(pItem);
                    previousItems.add(0, pItem);
                    foundItem = true;
                    break;
                }
            }

            if (!foundItem) {

                // At five entries the oldest, at the tail, is dropped before the new one goes to
                // the head; for example, with five saved, a sixth search leaves the five newest.
                if (previousItems.size() >= 5) {
                    Timber.d("Previous item too large; removing last item");
                    previousItems.removeLast();
                }


                // The flag is cleared so that addSearchItem does not treat the stored entry as a
                // dismiss item.
                item.setDismissItem(false);

                previousItems.add(0,item);
                Timber.d("Previous item size: " + previousItems.size());
            }

        }

        // apply writes to disk in the background, but reads from the same preferences see the new
        // string at once.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("previousSearchItems", MraSearchItem.Companion.serializeList(previousItems));
        editor.apply();
    }
}
