/*
 * Implements an app bar with two modes. Drawer mode shows the drawer icon, search and the default
 * title; back mode shows the back icon, a given title and the option buttons. The constructor
 * reads an icon and a title from style attributes. initView inflates the layout, looks up the
 * child views and sends clicks to a NavigationBarListener, while BrandConfig flags decide whether
 * office branding and the MLS picker are set up. The isBackNavigation flag routes contact clicks,
 * and it is saved and restored with the title so back mode survives recreation.
 */
package com.aldevex.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldevex.AttrRes;
import com.aldevex.ColorResources;
import com.aldevex.DrawableRes;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.StyleableRes;
import com.aldevex.ViewIds;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.ChangeEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.models.MLS;
import com.aldevex.util.DrawableUtil;
import com.aldevex.util.MlsSwitchHelper;

public class NavigationBar extends RelativeLayout {

    private ImageView navigationIcon;
    private ImageView contactImage;
    private TextView titleView;
    private TextView subtitleView;
    private LinearLayout optionsLayout;
    private View searchView;

    private Drawable drawerIcon;
    private Drawable backIcon;

    /**
     * Set by setBackNavigation and cleared by setDrawerNavigation; while true, a click on the
     * contact area calls onNavigationBack instead of onContactClicked.
     */
    private boolean isBackNavigation;
    /**
     * Once hideContactImage sets this it is never cleared, so setTitleLogoVisible leaves the image
     * hidden from then on.
     */
    private boolean contactImageHidden;
    private NavigationBarListener listener;

    /**
     * Title that setDrawerNavigation restores; it starts as the attribute title, then office
     * branding replaces it with the brand name and setMlsInfo with the office id.
     */
    private String defaultTitle;

    private NavBarButtonType buttonType;

    public static enum NavBarButtonType {
        RefineSearch,
        SwitchMls
    }

    public interface NavigationBarListener {
        void onSearchClicked();
        void onContactClicked();
        void onNavigationBack();
    }

    public NavigationBar(Context context) {
        this(context, null, AttrRes.navigationBarStyle);
    }
    
    public NavigationBar(Context context, AttributeSet attrs) {
        this(context, attrs, AttrRes.navigationBarStyle);
    }

    public NavigationBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Values come from the XML attributes, then from the defStyle theme attribute; the array
        // is recycled before initView, so only the extracted icon and title are passed on.
        TypedArray attrArr = context.obtainStyledAttributes(attrs, StyleableRes.NavigationBar, defStyle, 0);
        Drawable icon = attrArr.getDrawable(StyleableRes.NavigationBar_navIcon);
        String title = attrArr.getString(StyleableRes.NavigationBar_navTitle);
        attrArr.recycle();
        
        initView(context, icon, title);
    }
    
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle written by onSaveInstanceState is unpacked; any other state goes to the
        // superclass unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            Parcelable superState = bundle.getParcelable("instanceState");
            isBackNavigation = bundle.getBoolean("restoreIsBackNavigation");
            if (isBackNavigation) {
                String strType = bundle.getString("restoreButtonType");
                // onSaveInstanceState stores an empty string when no button type is set, and
                // valueOf would throw on it, so that case is skipped.
                if (!TextUtils.isEmpty(strType)) {
                    buttonType = NavBarButtonType.valueOf(strType);
                }
                // Reapplies the whole back mode with the saved title (icon, options, hidden
                // search), not just the flag.
                setBackNavigation(bundle.getString("restoreTitleText"));
            }
            // The superclass receives only its own nested state, which it saved under
            // instanceState.
            state = superState;
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        // Saved as null when the layout has no title view, because getViewText returns null then.
        bundle.putString("restoreTitleText", getViewText(titleView));
        bundle.putBoolean("restoreIsBackNavigation", isBackNavigation);
        bundle.putString("restoreButtonType", (buttonType != null) ? buttonType.toString() : "");
        return bundle;
    }

    /**
     * Returns the text of a TextView, or null for a null view or any other view type.
     */
    private String getViewText(View v) {
        if (v != null && v instanceof TextView) {
            TextView tv = (TextView) v;
            return tv.getText().toString();
        } else {
            return null;
        }
    }

    private void initView(Context ctx, Drawable defaultIcon, String defaultTitle) {
        // Inflates with this view as the parent, so the layout's children join this bar and every
        // findViewById below searches them.
        NavigationBar.inflate(ctx, LayoutRes.view_navigation_bar, this);

        // In the layout editor only the inflated layout is shown; the BrandConfig and MLS
        // singletons below are not touched.
        if (isInEditMode()) {
            return;
        }

        optionsLayout = (LinearLayout) findViewById(ViewIds.nav_options);

        BrandConfig brandConfig = BrandConfig.getInstance();

        int titleColor = ContextCompat.getColor(ctx, ColorResources.default_title_text_color);
        // Built once here and reused by setBackNavigation, tinted with the same title color as the
        // drawer icon.
        backIcon = DrawableUtil.getTintedDrawable(ctx, DrawableRes.ic_navigation_back, titleColor);
        titleView = (TextView) findViewById(ViewIds.nav_title_text);
        if (titleView != null) {
            this.defaultTitle = defaultTitle;
            titleView.setText(defaultTitle);
        }

        subtitleView = (TextView) findViewById(ViewIds.nav_subtitle_text);

        navigationIcon = (ImageView) findViewById(ViewIds.navigation_icon);
        if (navigationIcon != null) {
            drawerIcon = DrawableUtil.getTintedDrawable(ctx, DrawableRes.ic_navigation_drawer, titleColor);
            navigationIcon.setImageDrawable(drawerIcon);
            // The tag records which icon is showing: ic_drawer here and in setDrawerNavigation,
            // ic_back in setBackNavigation.
            navigationIcon.setTag("ic_drawer");
        }

        contactImage = (ImageView) findViewById(ViewIds.nav_contact_image);
        if (contactImage != null) {
            if (defaultIcon != null) {
                contactImage.setImageDrawable(defaultIcon);
            }

            //no title on bar, make image wrap content for logo
            if (brandConfig.getBoolean("hideNavTitle")) {
                ViewGroup.LayoutParams lp = contactImage.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                contactImage.setLayoutParams(lp);

                // The title container is hidden too; setTitleLogoVisible(false) makes it visible
                // again later, for example in back mode.
                View titleContainer = findViewById(ViewIds.nav_title_container);
                if (titleContainer != null) {
                    titleContainer.setVisibility(View.GONE);
                }
            }
        }

        searchView = findViewById(ViewIds.nav_search);
        if (searchView != null) {
            StateListDrawable searchButtonState = brandConfig.createStateDrawable(ctx, DrawableRes.ic_search_normal, DrawableRes.ic_search_selected, titleColor, titleColor);
            ((TextView) searchView).setTextColor(titleColor);
            // The search icon is set only when there is no options layout; with one, the search
            // view gets just the text color.
            if (optionsLayout == null) {
                ((TextView)searchView).setCompoundDrawablesWithIntrinsicBounds(searchButtonState, null, null, null);
            }
            searchView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSearchClicked();
                    }
                }
            });
        }

        // Office branding hides the contact image for good and swaps defaultTitle for the brand
        // name, while the title view keeps the attribute title until something else sets it.
        boolean showOfficeInfo = BrandConfig.getInstance().getBoolean("mraOfficeBrandingEnabled");
        if (showOfficeInfo) {
            hideContactImage();
            initOfficeInfo();
        }

        boolean enableMlsSwitching = BrandConfig.getInstance().getBoolean("mraMlsSwitchingEnabled");
        // Runs after office branding, so setMlsInfo can replace defaultTitle again, this time with
        // the current MLS office id.
        if (enableMlsSwitching) {
            initMlsPicker();
            setMlsInfo(MlsSwitchHelper.getInstance().getCurrentMls());
        }

        View contactView = findViewById(ViewIds.nav_contact);
        if (contactView != null) {
            contactView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener, clicks are ignored in both modes.
                    if (listener == null) {
                        return;
                    }

                    if (isBackNavigation) {
                        listener.onNavigationBack();
                    } else {
                        listener.onContactClicked();
                    }
                }
            });
        }
    }

    /**
     * The picker container is made visible only when MLS switching is enabled; each tap builds and
     * opens a new menu anchored to it.
     */
    private void initMlsPicker() {
        View pickerContainer = findViewById(ViewIds.nav_mls_picker);
        if (pickerContainer != null) {
            pickerContainer.setVisibility(View.VISIBLE);
            pickerContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMlsMenu(v);
                }
            });
        }
    }

    private void initOfficeInfo() {
        View officeInfoContainer = findViewById(ViewIds.nav_office_info);
        if (officeInfoContainer != null) {
            officeInfoContainer.setVisibility(View.VISIBLE);
        }

        defaultTitle = BrandConfig.getInstance().getBrandName();
    }

    public void translateIcon(float openFraction) {
        if (navigationIcon != null) {
            int width = navigationIcon.getWidth();
            // Slides the icon left by up to half its width as the drawer opens: a width of 48 px
            // with openFraction 0.5 gives -12 px, 1.0 gives -24 px, and 0 puts it back.
            float translation = -openFraction * width * 0.5f;
            navigationIcon.setTranslationX(translation);
        }
    }
    
    /**
     * Adds offset to the bar's height and to its top padding together, so the extra space sits
     * above the content; layout params must already be set, and each call adds the offset again.
     */
    public void adjustHeight(int offset) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.height += offset;
        setLayoutParams(lp);

        int top = getPaddingTop();
        setPadding(getPaddingLeft(), top + offset, getPaddingRight(), getPaddingBottom());
    }

    @TargetApi(11)
    protected void showMlsMenu(View anchorView) {
        PopupMenu menu = new PopupMenu(getContext(), anchorView);

        // Read once when the menu is built; the click listener compares against this value, not
        // the MLS that is current at click time.
        final int selectedId = MlsSwitchHelper.getInstance().getCurrentMlsId();

        String formatString = anchorView.getContext().getString(StringResources.mls_change_menu_item_format);

        Menu m = menu.getMenu();
        m.clear();

        for (MLS mls : MlsSwitchHelper.getInstance().getMlsList()) {
            // Each item shows the MLS name and annotation count through the format string and uses
            // the MLS id as its item id, so onMlsSelected receives that id.
            String title = String.format(formatString, mls.getName(), mls.getAnnotationCount());
            MenuItem item = m.add(Menu.NONE, mls.getId(), Menu.NONE, title);
            if (mls.getId() == selectedId) {
                item.setChecked(true);
            }
        }


        // Makes every item in the default group checkable with exclusive marking, so only the
        // current MLS shows a check.
        m.setGroupCheckable(Menu.NONE, true, true);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Choosing the MLS that is already selected posts nothing; returning false reports
                // the click as not handled.
                if (item.getItemId() != selectedId) {
                    onMlsSelected(item.getItemId());
                }
                return false;
            }
        });
        menu.show();
    }

    public void setMlsInfo(MLS mls) {
        // A null MLS leaves the bar unchanged.
        if (mls != null) {
            loadLogo(mls.getOfficeWebsite());
            setMlsPickerText(mls.getName());
            // Runs before defaultTitle is updated, so a missing office id or street falls back to
            // the previous default title.
            setOfficeNameText(mls.getOfficeId(), mls.getOfficeStreet());
            // An office website both loads the logo and switches the bar to logo mode; without
            // one, the title and office info are shown instead.
            setTitleLogoVisible(!TextUtils.isEmpty(mls.getOfficeWebsite()));
            defaultTitle = mls.getOfficeId();
        }
    }

    private void loadLogo(String url) {
        WebImage nti = (WebImage) findViewById(ViewIds.nav_title_logo);
        // Nothing is downloaded for an empty URL, so an earlier logo stays in the view, although
        // setTitleLogoVisible hides it.
        if (nti != null && !TextUtils.isEmpty(url)) {
            nti.downloadImage(url);
        }
    }

    protected void onMlsSelected(int id) {
        PushEventBus.post(new ChangeEvent(id));
    }

    /**
     * The logo and the other three views (contact image, title container, office info) are set to
     * opposite states: true shows only the logo.
     */
    private void setTitleLogoVisible(boolean visible) {
        WebImage nti = (WebImage) findViewById(ViewIds.nav_title_logo);
        if (nti != null) {
            nti.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        // An image hidden through hideContactImage, for example by office branding, stays hidden;
        // otherwise it is toggled.
        if (contactImage != null && !contactImageHidden) {
            contactImage.setVisibility(visible ? View.GONE : View.VISIBLE);
        }

        View titleContainer = findViewById(ViewIds.nav_title_container);
        if (titleContainer != null) {
            titleContainer.setVisibility(visible ? View.GONE : View.VISIBLE);
        }

        View mlsInfoContainer = findViewById(ViewIds.nav_office_info);
        if (mlsInfoContainer != null) {
            mlsInfoContainer.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    private void setMlsPickerText(CharSequence text) {
        TextView tv = (TextView) findViewById(ViewIds.btn_mls_picker_text);
        if (tv != null) {
            tv.setText(text);
        }
    }

    private void setOfficeNameText(CharSequence name, CharSequence address) {
        // If either part is missing, both are dropped: the name becomes defaultTitle and the
        // address becomes empty.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(address)) {
            name = defaultTitle;
            address = "";
        }

        // With a title view the name goes there; the office name view is used only when the layout
        // has no title view.
        if (titleView != null) {
            titleView.setText(name);
        }
        else {
            TextView office = (TextView) findViewById(ViewIds.nav_office_name);
            if (office != null) {
                // Without an address, which includes every fallback case, the office name view
                // shows the brand name; for example, an office id with an empty street gives the
                // brand name.
                if (!TextUtils.isEmpty(address)) {
                    office.setText(name);
                }
                else {
                    office.setText(BrandConfig.getInstance().getBrandName());
                }
            }
        }
    }

    public void setTitle(String title) {
        setTitles(title, null);
    }
    
    public void setTitles(CharSequence title, CharSequence subtitle) {
        if (titleView != null) {
            // A null title clears the text instead of leaving the old one.
            if (title != null) {
                titleView.setText(title);
            } else {
                titleView.setText("");
            }
        }
        
        if (subtitleView != null) {
            // A null or empty subtitle hides the view, so no blank line remains.
            if (subtitle != null && subtitle.length() != 0) {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(subtitle);
            } else {
                subtitleView.setVisibility(View.GONE);
            }
        }
    }

    public void setButtonVisible(NavBarButtonType buttonType, boolean visible) {
        if (optionsLayout != null) {
            // Buttons are found by a tag equal to the enum value; the view with that tag must be
            // an ImageView.
            ImageView button = (ImageView) optionsLayout.findViewWithTag(buttonType);
            if (button != null) {
                button.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Hides the whole container, unlike setOptionsHidden, which hides each child; back mode resets
     * both.
     */
    public void setOptionsLayoutHidden(boolean hidden) {
        if (optionsLayout != null) {
            optionsLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    public void hideContactImage() {
        // The flag is set even when there is no contact image, so later visibility toggles never
        // show one.
        contactImageHidden = true;
        if (contactImage != null) {
            contactImage.setVisibility(View.GONE);
        }
    }

    public void setDrawerNavigation() {
        // Without a title view nothing changes, and isBackNavigation keeps its value.
        if (titleView != null) {
            setTitle(defaultTitle);
            // Hides the option buttons one by one; the options container keeps its own visibility.
            setOptionsHidden(true);
            if (searchView != null) {
                searchView.setVisibility(View.VISIBLE);
            }

            if (navigationIcon != null) {
                navigationIcon.setImageDrawable(drawerIcon);
                navigationIcon.setTag("ic_drawer");
            }

            boolean enableMlsSwitching = BrandConfig.getInstance().getBoolean("mraMlsSwitchingEnabled");
            // Reapplies the current MLS, which also restores the logo or title visibility that
            // back mode changed.
            if (enableMlsSwitching) {
                setMlsInfo(MlsSwitchHelper.getInstance().getCurrentMls());
            }

            isBackNavigation = false;
        }
    }

    public void setBackNavigation(int resourceId) {
        // A resource id of 0 is ignored, and the bar stays in its current mode.
        if (resourceId != 0) {
            setBackNavigation(getResources().getString(resourceId));
        }
    }

    public void setBackNavigation(String title) {
        if (titleView != null) {
            setTitle(title);
            // Both the container and each child are shown, undoing setOptionsLayoutHidden(true)
            // and the hiding done by drawer mode.
            setOptionsLayoutHidden(false);
            setOptionsHidden(false);
            // Turns off logo mode, which shows the title container and office info, and the
            // contact image unless it was hidden.
            setTitleLogoVisible(false);
            // Hides the SwitchMls button again after setOptionsHidden(false) showed every child.
            setButtonVisible(NavBarButtonType.SwitchMls,false);
            if (searchView != null) {
                searchView.setVisibility(View.GONE);
            }
            if (navigationIcon != null) {
                // Stops any running animation on the icon so it does not play on the back icon.
                navigationIcon.clearAnimation();
                navigationIcon.setImageDrawable(backIcon);
                navigationIcon.setTag("ic_back");
            }

            isBackNavigation = true;
        }
    }

    /**
     * Sets every direct child of the options layout to the same visibility; nested views keep
     * their own.
     */
    private void setOptionsHidden(boolean hidden) {
        if (optionsLayout != null) {
            for (int i = 0; i < optionsLayout.getChildCount(); i++) {
                View v = optionsLayout.getChildAt(i);
                if (v != null) {
                    v.setVisibility(hidden ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    /**
     * Only one listener is kept; passing null turns off all callbacks.
     */
    public void setNavigationBarListener(NavigationBarListener listener) {
        this.listener = listener;
    }
}
