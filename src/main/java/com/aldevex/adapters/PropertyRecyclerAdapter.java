/*
 * Backs a RecyclerView of property listings: an optional sort header at position 0, then one row
 * per HomeAnnotation, with the header count subtracted from adapter positions whenever the list is
 * indexed. Rows are bound by view type: when MLS switching is on, listings from an MLS other than
 * the current one show only an MLS name and listing count, while the rest show photos, overlay
 * fields and favorite and hide buttons sized by the current row size. The adapter registers itself
 * as a listener with the favorites and hidden-listings managers, toggles those states on button
 * taps for logged-in users, and rebinds a row when a manager reports failure. Selection, saved
 * photo pages and the per-MLS grouping live in fields that setAnnotations, addAnnotation,
 * removeAnnotation and clear reset.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.BaseApplication;
import com.aldevex.DrawableRes;
import com.aldevex.LayoutRes;
import com.aldevex.agent.AgentBranding;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.analytics.SegmentEvent;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.ChangeEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.listingstate.FavoriteListener;
import com.aldevex.listingstate.FavoriteResult;
import com.aldevex.listingstate.FavoritesManager;
import com.aldevex.listingstate.HiddenListener;
import com.aldevex.listingstate.HiddenListingsManager;
import com.aldevex.listingstate.HiddenResult;
import com.aldevex.listingstate.SessionManager;
import com.aldevex.models.MLS;
import com.aldevex.overlay.MapOverlayRenderer;
import com.aldevex.overlay.OverlayFactory;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.ButtonUtil;
import com.aldevex.util.MlsSwitchHelper;
import com.aldevex.util.SortUtil;
import com.aldevex.widgets.PropertyListSortView;
import com.aldevex.widgets.WebImagePager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class PropertyRecyclerAdapter extends RecyclerView.Adapter<ListingViewHolder> implements ListingViewHolder.ListingActionListener, FavoriteListener, HiddenListener {
    protected BrandConfig preferences;
    /**
     * Rows actually shown; can be a different list from filteredAnnotations when MLS switching
     * reassigns the list in setAnnotations.
     */
    protected List<HomeAnnotation> annotations;
    protected LayoutInflater inflater;
    /**
     * The list exactly as last passed to setAnnotations, before any MLS reassignment.
     */
    protected List<HomeAnnotation> filteredAnnotations;
    protected FavoritesManager favoritesManager;
    protected HiddenListingsManager hiddenManager;
    protected MapOverlayRenderer fieldListOverlay;
    /**
     * 1 when a sort header occupies position 0, otherwise 0; getAnnotation subtracts it to turn
     * adapter positions into list indexes.
     */
    protected int headerCount;
    /**
     * Photo page last shown by each row's pager, saved in bindImages; replaced with a zeroed array
     * whenever the list changes, so pagers then restart at the first photo.
     */
    protected int[] imageIndices;
    /**
     * -1 means nothing is selected; setSelectedPosition stores the raw adapter position.
     */
    protected int selectedPosition;
    protected boolean mlsSwitchingEnabled;
    /**
     * Size code passed to buildPhotoUrl for SMALL rows, with normalImageSize used for NORMAL rows.
     */
    protected String smallImageSize;
    protected String normalImageSize;
    protected PropertyRowSize rowSize;
    protected boolean mlsCacheEnabled;
    /**
     * Created only when the cache is enabled in the three-argument constructor, so it is null
     * otherwise.
     */
    protected SparseArray<MLS> mlsCache;
    /**
     * Set on each setAnnotations call; until then it is false and no hide button shows.
     */
    private boolean hideEnabled;

    public enum PropertyRowSize {
        NORMAL,
        SMALL
    }

    public PropertyRecyclerAdapter(Context context) {
        // The sort header is shown unless the app is in gallery mode.
        this(context, !BaseApplication.isGalleryMode());
    }

    public PropertyRecyclerAdapter(Context context, boolean showHeader) {
        this.headerCount = 0;
        this.selectedPosition = -1;
        this.smallImageSize = "s";
        this.normalImageSize = "m";
        this.rowSize = PropertyRowSize.NORMAL;
        initialize(context, showHeader);
    }

    public PropertyRecyclerAdapter(Context context, boolean showHeader, boolean useMlsCache) {
        this.headerCount = 0;
        this.selectedPosition = -1;
        this.smallImageSize = "s";
        this.normalImageSize = "m";
        this.rowSize = PropertyRowSize.NORMAL;
        initialize(context, showHeader);
        // Needs both the caller's request and MLS switching being configured; initialize must run
        // first because it reads that setting.
        this.mlsCacheEnabled = useMlsCache && this.mlsSwitchingEnabled;
        if (this.mlsCacheEnabled) {
            this.mlsCache = new SparseArray<>();
            // One fresh MLS object per configured MLS, keyed by id, so setAnnotations can group
            // listings per MLS for the counts on other-MLS rows.
            for (MLS mls : MlsSwitchHelper.getInstance().getMlsList()) {
                this.mlsCache.put(mls.getId(), new MLS(mls));
            }
        }
    }

    private void initialize(Context context, boolean showHeader) {
        this.preferences = BrandConfig.getInstance();
        this.annotations = new LinkedList<>();
        this.favoritesManager = FavoritesManager.getInstance();
        // From here on the managers hold this adapter and deliver the success and failure
        // callbacks below.
        this.favoritesManager.addListener(this);
        this.hiddenManager = HiddenListingsManager.getInstance();
        this.hiddenManager.addListener(this);
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        this.fieldListOverlay = OverlayFactory.createOverlay(context, this.preferences, "mraListViewFieldList");
        this.mlsSwitchingEnabled = this.preferences.getBoolean("mraMlsSwitchingEnabled");
        this.headerCount = showHeader ? 1 : 0;
        // A configured size replaces the default "s" small size.
        String imageSize = this.preferences.getString("mraPropertyListImageSize");
        if (imageSize != null) {
            this.smallImageSize = imageSize;
        }
        // Derives the normal size from the small one: "s" gives "m", "m" gives "l", and any other
        // value leaves the constructor's "m"; the hash test only narrows the case before equals
        // confirms it.
        String str = this.smallImageSize;
        int sizeIndex = -1;
        int hashCode = str.hashCode();
        if (hashCode != 109) {
            if (hashCode == 115 && str.equals("s")) {
                sizeIndex = 0;
            }
        } else if (str.equals("m")) {
            sizeIndex = 1;
        }
        if (sizeIndex != 0) {
            if (sizeIndex == 1) {
                this.normalImageSize = "l";
            }
        } else {
            this.normalImageSize = "m";
        }
        // On screens of 480 dpi or more both codes get a "2x" suffix, so "s" and "m" become "s2x"
        // and "m2x"; the endsWith test keeps a configured value already ending in "2x" from
        // getting it twice.
        if (context.getResources().getDisplayMetrics().densityDpi >= 480 && !this.smallImageSize.endsWith("2x")) {
            this.smallImageSize += "2x";
            this.normalImageSize += "2x";
        }
    }

    private int getHeaderCount() {
        return this.headerCount;
    }

    private boolean isHeaderPosition(int position) {
        return position == 0 && getHeaderCount() > 0;
    }

    public HomeAnnotation getAnnotation(int position) {
        HomeAnnotation annotation = null;
        // With a header, position 1 maps to index 0, and position 0 maps to -1 and returns null;
        // any index past the list's end also returns null.
        int pos = position - getHeaderCount();
        if (this.annotations != null && this.annotations.size() > pos && pos >= 0) {
            annotation = this.annotations.get(pos);
        }
        return annotation;
    }

    public HomeAnnotation getSelectedAnnotation() {
        // Bounds-checks the stored position against the annotation count, then lets getAnnotation
        // remove the header offset.
        if (this.selectedPosition < 0 || this.selectedPosition >= this.annotations.size()) {
            return null;
        }
        return getAnnotation(this.selectedPosition);
    }

    public List<HomeAnnotation> getAnnotations() {
        return this.annotations;
    }

    public boolean isSelected(int position) {
        return this.selectedPosition == position - getHeaderCount();
    }

    public void refreshHeader() {
        notifyItemChanged(0);
    }

    public void setSelectedPosition(int position) {
        // The position is an adapter position; it already includes the header offset.
        int previousPos = this.selectedPosition;
        this.selectedPosition = position;
        // Rebinding only the old and the new row is enough to move the highlight, since
        // onBindViewHolder sets each row's selected state.
        notifyItemChanged(previousPos);
        notifyItemChanged(this.selectedPosition);
    }

    protected void postSelectedEvent(HomeAnnotation annotation, int position) {
        PushEventBus.post(new AnnotationEvent(AnnotationEvent.Type.Selected, annotation, position));
    }

    @Override
    public ListingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            // Types match getItemViewType: 0 for a listing from another MLS, 1 for a normal row, 2
            // for a small row, 3 for the sort header, which is built in code rather than inflated.
            case 0:
                view = this.inflater.inflate(LayoutRes.list_property_hidden_item, parent, false);
                break;
            case 1:
                view = this.inflater.inflate(LayoutRes.list_property_normal_item, parent, false);
                break;
            case 2:
                view = this.inflater.inflate(LayoutRes.list_property_small_item, parent, false);
                break;
            case 3:
                view = new PropertyListSortView(parent.getContext(), SortUtil.getCurrentSortField());
                break;
            default:
                view = null;
                break;
        }
        return new ListingViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(ListingViewHolder holder, int position) {
        View view = holder.rowView;
        if (isHeaderPosition(position)) {
            if (view instanceof PropertyListSortView) {
                ((PropertyListSortView) view).updateChecked(SortUtil.getCurrentSortField());
            }
        } else {
            HomeAnnotation annotation = getAnnotation(position);
            // Layouts without a thumbnail pager skip photo binding.
            if (holder.thumbPager != null) {
                bindImages(holder.thumbPager, annotation, position);
            }
            if (view != null) {
                view.setSelected(this.selectedPosition == position);
            }
            switch (getItemViewType(position)) {
                case 0:
                    // Other-MLS rows get only the MLS name and count, no buttons or overlay
                    // fields.
                    bindMlsCounts(holder, annotation);
                    return;
                case 1:
                case 2:
                    bindButtons(holder, annotation);
                    boolean small = false;
                    if (this.rowSize == PropertyRowSize.SMALL) {
                        small = true;
                    }
                    // Overlay fields are bound in their small form when rows are SMALL and in full
                    // form otherwise.
                    this.fieldListOverlay.bindFields(holder.rowView, annotation, small);
                    this.fieldListOverlay.bindOverlayViews(holder.rowView, annotation);
                    return;
                default:
                    return;
            }
        }
    }

    private boolean isFavorite(HomeAnnotation home) {
        return ButtonUtil.isButtonEnabled(this.preferences, home, ButtonUtil.Type.Favorite);
    }

    private boolean isHideVisible(HomeAnnotation home) {
        // Needs the flag computed in setAnnotations and ButtonUtil's per-listing permission.
        return this.hideEnabled && ButtonUtil.isButtonEnabled(this.preferences, home, ButtonUtil.Type.Hide);
    }

    public void markFavorite(HomeAnnotation home) {
        this.favoritesManager.addFavorite(home.getMlsId(), home.getMls());
        // indexOf gives the row's adapter position, so only that row rebinds to show the new
        // state.
        notifyItemChanged(indexOf(home));
    }

    public void markHidden(HomeAnnotation home) {
        this.hiddenManager.addHidden(home.getMlsId(), home.getMls());
        notifyItemChanged(indexOf(home));
    }

    protected void bindButtons(ListingViewHolder holder, HomeAnnotation home) {
        boolean visible;
        if (holder.favoriteButton != null) {
            boolean showFavorite = false;
            // The favorite button needs both the list-level config switch and ButtonUtil's
            // per-listing permission; 0 and 8 are View.VISIBLE and View.GONE, so a hidden button
            // takes no space.
            if (this.preferences.getBoolean("mraShowFavoritesInList") && isFavorite(home)) {
                showFavorite = true;
            }
            if (showFavorite) {
                holder.favoriteButton.setSelected(this.favoritesManager.isFavorite(home.getMls()));
            }
            holder.favoriteButton.setVisibility(showFavorite ? 0 : 8);
        }
        if (holder.hideButton != null) {
            if (isHideVisible(home)) {
                visible = true;
            } else {
                visible = false;
            }
            if (visible) {
                holder.hideButton.setVisibility(0);
                // The selected state mirrors whether the hidden-listings manager currently lists
                // this MLS number.
                holder.hideButton.setSelected(this.hiddenManager.isHidden(home.getMls()));
                return;
            }
            holder.hideButton.setVisibility(8);
        }
    }

    public void clear() {
        if (this.annotations != null) {
            this.annotations.clear();
        }
        if (this.filteredAnnotations != null) {
            this.filteredAnnotations.clear();
        }
        this.selectedPosition = -1;
        // Saved photo pages are dropped along with the rows, and the next setAnnotations or
        // addAnnotation recreates the array.
        this.imageIndices = null;
        notifyDataSetChanged();
    }

    public void updateRowSize(int prevSpan, int currSpan) {
        // Going from 1 to 2 columns, or from 2 to 3 or more, gives NORMAL; any other change, such
        // as 2 back to 1 or 1 straight to 3, gives SMALL.
        if ((currSpan == 2 && prevSpan == 1) || (currSpan > 2 && prevSpan == 2)) {
            this.rowSize = PropertyRowSize.NORMAL;
        } else {
            this.rowSize = PropertyRowSize.SMALL;
        }
    }

    /**
     * Rows are small whenever the list shows more than one column.
     */
    public void setColumnCount(int columns, int maxColumns) {
        this.rowSize = columns > 1 ? PropertyRowSize.SMALL : PropertyRowSize.NORMAL;
    }

    public boolean hasItemAt(int index) {
        // index is a list index, so the header count is added back to cancel getAnnotation's
        // subtraction: with a header, index 0 becomes position 1 and reads the first annotation.
        return getAnnotation(index + getHeaderCount()) != null;
    }

    public void addAnnotation(HomeAnnotation home) {
        if (this.annotations == null) {
            // setAnnotations then points both lists at the new empty list.
            setAnnotations(new ArrayList<HomeAnnotation>());
        }
        this.annotations.add(home);
        // When both fields refer to the same list object, one add already updates both, so adding
        // again would duplicate the listing.
        if (this.filteredAnnotations != null && this.filteredAnnotations != this.annotations) {
            this.filteredAnnotations.add(home);
        }
        this.imageIndices = new int[this.annotations.size()];
        notifyDataSetChanged();
    }

    public void removeAnnotation(HomeAnnotation home) {
        int position = indexOf(home);
        if (position >= 0) {
            // indexOf returns an adapter position, so the header count is removed to get the list
            // index; the filtered list is then searched for that same object.
            HomeAnnotation removed = this.annotations.remove(position - getHeaderCount());
            if (this.filteredAnnotations != null && this.filteredAnnotations != this.annotations) {
                this.filteredAnnotations.remove(removed);
            }
            this.imageIndices = new int[this.annotations.size()];
            notifyDataSetChanged();
        }
    }

    public void setSmallRows(boolean enableSmallRows) {
        this.rowSize = enableSmallRows ? PropertyRowSize.SMALL : PropertyRowSize.NORMAL;
    }

    public void setAnnotations(List<HomeAnnotation> annotationList) {
        this.filteredAnnotations = annotationList;
        // Each cached MLS is emptied, then every listing is added to the entry for its MLS id;
        // listings whose id has no cache entry are left out of the counts.
        if (this.mlsCacheEnabled && annotationList != null) {
            for (int i = 0; i < this.mlsCache.size(); i++) {
                this.mlsCache.get(this.mlsCache.keyAt(i)).clearAnnotations();
            }
            for (HomeAnnotation home : annotationList) {
                int mlsId = home.getMlsId();
                if (this.mlsCache.get(mlsId) != null) {
                    this.mlsCache.get(mlsId).addAnnotation(home);
                }
            }
        }
        if (this.preferences.getBoolean("mraMlsSwitchingEnabled")) {
            // From here the displayed list can be the helper's reassigned list, while
            // filteredAnnotations keeps the list as it was passed in.
            annotationList = MlsSwitchHelper.getInstance().assignAnnotations(annotationList);
        }
        // A null list keeps the previous annotations but resets the stored image positions.
        if (annotationList != null) {
            this.imageIndices = new int[annotationList.size()];
            this.annotations = annotationList;
        } else {
            this.imageIndices = new int[this.annotations.size()];
        }
        // Hiding needs it enabled in config and the user not having the agent role, checked again
        // on each new list.
        this.hideEnabled = this.preferences.isHideListingEnabled() && !AgentBranding.isAgentRole();
        notifyDataSetChanged();
    }

    public int indexOf(HomeAnnotation home) {
        if (home == null) {
            return -1;
        }
        String key = home.getMls();
        // A listing from another MLS is located through the first of its cluster annotations that
        // belongs to the current MLS; if none does, the listing's own MLS number is used.
        if (this.mlsSwitchingEnabled) {
            int mlsId = MlsSwitchHelper.getInstance().getCurrentMlsId();
            if (home.getMlsId() != mlsId) {
                Iterator<HomeAnnotation> it = home.getClusterAnnotations().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    HomeAnnotation child = it.next();
                    if (child.getMlsId() == mlsId) {
                        key = child.getMls();
                        break;
                    }
                }
            }
        }
        return indexOfKey(key);
    }

    public List<HomeAnnotation> getFilteredAnnotations() {
        return this.filteredAnnotations;
    }

    protected int indexOfKey(String key) {
        if (this.annotations == null) {
            return -1;
        }
        for (HomeAnnotation h : this.annotations) {
            if (h.getMls().equals(key)) {
                // The first listing with a matching MLS number wins, and the header count is added
                // so the result is an adapter position.
                return this.annotations.indexOf(h) + getHeaderCount();
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        // The header is counted even with no annotations, so an empty list with a header still has
        // one item.
        return this.annotations != null ? this.annotations.size() + getHeaderCount() : getHeaderCount();
    }

    @Override
    public long getItemId(int position) {
        HomeAnnotation annotation;
        if (isHeaderPosition(position) || (annotation = getAnnotation(position)) == null) {
            return -1;
        }
        // Header and empty positions share -1; a listing's id is its hashCode.
        return (long) annotation.hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return 3;
        }
        if (this.mlsSwitchingEnabled) {
            HomeAnnotation annotation = getAnnotation(position);
            // Under MLS switching, any row whose listing belongs to a different MLS than the
            // current one becomes type 0, whatever the row size.
            if (MlsSwitchHelper.getInstance().getCurrentMlsId() != annotation.getMlsId()) {
                return 0;
            }
        }
        if (this.rowSize == PropertyRowSize.SMALL) {
            return 2;
        }
        return 1;
    }

    @Override
    public void onListingClick(View view, int position) {
        // Rows from another MLS clear the selection without rebinding and are not selected; the
        // selection event is posted for every click either way.
        boolean isCurrentMls = true;
        HomeAnnotation annotation = getAnnotation(position);
        if (this.mlsSwitchingEnabled) {
            if (MlsSwitchHelper.getInstance().getCurrentMlsId() != annotation.getMlsId()) {
                isCurrentMls = false;
            }
            if (!isCurrentMls) {
                this.selectedPosition = -1;
            }
        }
        postSelectedEvent(annotation, position);
        if (isCurrentMls) {
            setSelectedPosition(position);
        }
    }

    @Override
    public void onMlsInfoClick(View view, int position) {
        PushEventBus.post(new ChangeEvent(true));
    }

    @Override
    public void onHideClick(View view, int position) {
        HomeAnnotation home = getAnnotation(position);
        if (home == null) {
            return;
        }
        // Logged-out users only trigger an account event carrying the listing, and the hidden
        // state is left unchanged.
        if (SessionManager.isLoggedIn()) {
            String action = "hide property";
            String label = "Connect Property Hidden";
            if (this.hiddenManager.isHidden(home.getMls())) {
                this.hiddenManager.removeHidden(home.getMlsId(), home.getMls());
                action = "unhide property";
                label = "Connect Property Unhidden";
            } else {
                this.hiddenManager.addHidden(home.getMlsId(), home.getMls());
            }
            notifyItemChanged(position);
            PushEventBus.post(new AnnotationEvent(AnnotationEvent.Type.UpdateMarker, home));
            // The analytics label tells gallery mode from list mode.
            HsAnalytics.trackWithAnnotation("account", action, BaseApplication.isGalleryMode() ? "from gallery" : "from list", null, null, home);
            HsAnalytics.trackSegmentEvent(SegmentEvent.createForListing(label, home, null, null));
            return;
        }
        AccountEvent e = new AccountEvent(4, 0);
        e.setHomeAnnotation(home);
        PushEventBus.post(e);
    }

    @Override
    public void onFavoriteClick(View view, int position) {
        HomeAnnotation home = getAnnotation(position);
        if (home == null) {
            return;
        }
        if (SessionManager.isLoggedIn()) {
            String action = "save property";
            String category = "FavoritedListing";
            String label = "Connect Property Saved";
            if (this.favoritesManager.isFavorite(home.getMls())) {
                this.favoritesManager.removeFavorite(home.getMlsId(), home.getMls());
                action = "unsave property";
                // Unsaving sends no category with the tracked event.
                category = null;
                label = "Connect Property Unsaved";
            } else {
                this.favoritesManager.addFavorite(home.getMlsId(), home.getMls());
            }
            notifyItemChanged(position);
            PushEventBus.post(new AnnotationEvent(AnnotationEvent.Type.UpdateMarker, home));
            HsAnalytics.trackWithAnnotation("account", action, BaseApplication.isGalleryMode() ? "from gallery" : "from list", category, null, home);
            HsAnalytics.trackSegmentEvent(SegmentEvent.createForListing(label, home, null, null));
            return;
        }
        AccountEvent e = new AccountEvent(1, 0);
        e.setHomeAnnotation(home);
        PushEventBus.post(e);
    }

    @Override
    public void onFavoriteSuccess(FavoriteResult favorite) {
    }

    @Override
    public void onFavoriteFailure(Exception exception, String mls) {
        // Rebinding the row lets its button fall back to whatever state the manager reports after
        // the failed change.
        int idx = indexOfKey(mls);
        if (idx != -1) {
            notifyItemChanged(idx);
        }
    }

    @Override
    public void onHiddenSuccess(HiddenResult hiddenResult) {
    }

    @Override
    public void onHiddenFailure(Exception exception, String mls) {
        int idx = indexOfKey(mls);
        if (idx != -1) {
            notifyItemChanged(idx);
        }
    }

    protected void bindImages(View view, HomeAnnotation home, int position) {
        if (view instanceof WebImagePager) {
            WebImagePager pager = (WebImagePager) view;
            // The tag holds the position this recycled pager was last bound to, so its current
            // page is saved for that old row before the pager is reused.
            Integer lastPos = (Integer) pager.getTag();
            // Skips saving when the pager is new (no tag) or the array has shrunk below the old
            // position.
            if (!(lastPos == null || lastPos.intValue() >= this.imageIndices.length)) {
                this.imageIndices[lastPos.intValue()] = pager.getCurrentImage();
            }
            pager.setTag(Integer.valueOf(position));
            pager.clearImages();
            if (home.getImageCount() > 0) {
                for (int i = 0; i < home.getImageCount(); i++) {
                    // One URL per photo, using the size code that matches the current row size.
                    pager.addImage(home.buildPhotoUrl(this.rowSize == PropertyRowSize.SMALL ? this.smallImageSize : this.normalImageSize, i));
                }
                try {
                    // Restores the page saved for this row; a position with no slot in the array
                    // throws, which is caught and leaves the pager on its default page.
                    pager.setCurrentImage(this.imageIndices[position], false);
                    return;
                } catch (ArrayIndexOutOfBoundsException e) {
                    // no stored image index for this position
                    return;
                }
            } else {
                // Listings without photos show a placeholder drawable instead.
                pager.setImageResource(DrawableRes.no_photo_listview);
            }
        }
    }

    protected void bindMlsCounts(ListingViewHolder holder, HomeAnnotation home) {
        MlsSwitchHelper mlsHelper = MlsSwitchHelper.getInstance();
        int mlsId = home.getMlsId();
        // With the cache on, the count comes from the cached MLS entry, or 0 if that id has none;
        // otherwise the helper supplies the MLS's result count.
        int annotationCount = this.mlsCacheEnabled ? this.mlsCache.get(mlsId) != null ? this.mlsCache.get(mlsId).getAnnotationCount() : 0 : mlsHelper.getMlsResultCount(mlsId);
        // A count of 12 reads "Tap to see 12 listings", with the number formatted for the default
        // locale.
        String count = String.format(Locale.getDefault(), "Tap to see %d listings", new Object[]{Integer.valueOf(annotationCount)});
        if (holder.mlsNameLabel != null) {
            holder.mlsNameLabel.setText(mlsHelper.getMlsName(mlsId));
            // Text is 14 in small rows and 18 in normal rows, for both labels.
            holder.mlsNameLabel.setTextSize(this.rowSize == PropertyRowSize.SMALL ? 14.0f : 18.0f);
        }
        if (holder.listingsCountLabel != null) {
            holder.listingsCountLabel.setText(count);
            holder.listingsCountLabel.setTextSize(this.rowSize == PropertyRowSize.SMALL ? 14.0f : 18.0f);
        }
    }
}
