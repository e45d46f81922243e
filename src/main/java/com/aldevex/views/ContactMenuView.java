/*
 * Builds a scrolling side menu from a brand-configuration bundle. reloadMenu picks the branded or
 * default menu bundle and inflates its layout. setupButtons then walks the "buttonList" entries,
 * finding or creating each button and storing its bundle in buttonParameters under the view id. A
 * click goes through onClick to handleButtonAction, which turns the bundle's "buttonFunction"
 * string into a ContactMenuOption, marks selectable options as selected, and runs a per-option
 * method that either posts the option on PushEventBus or starts a dial, email, share or web action
 * directly. Shared preferences fill the agent and office header views, and a preference listener
 * rebuilds the menu when agent-branding keys change.
 */
package com.aldevex.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldevex.AttrRes;
import com.aldevex.BaseApplication;
import com.aldevex.ColorResources;
import com.aldevex.DimenRes;
import com.aldevex.DrawableRes;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.activities.BaseActivity;
import com.aldevex.agent.AgentBranding;
import com.aldevex.listingstate.SessionManager;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.analytics.SegmentEvent;
import com.aldevex.apis.MraApiRouter;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.PushEventBus;
import com.aldevex.fragments.AppFeedbackDialogFragment;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.models.MLS;
import com.aldevex.models.ShareInfo;
import com.aldevex.tasks.ShareAppTask;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.util.MlsSwitchHelper;
import com.aldevex.util.PhoneUtils;
import com.aldevex.util.RateAppDialog;
import com.aldevex.util.ShareUtil;
import com.aldevex.widgets.WebImage;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

/**
 * View that displays the app's contact menu options and actions.
 */
public class ContactMenuView extends ScrollView implements View.OnClickListener {


    /**
     * Share-app request that is currently running. It is kept so a second ShareApp tap can detect
     * a pending request through TaskUtils and return without starting another.
     */
    ShareAppTask shortCodeRequest;

    /**
     * Agent id read from preferences on every reloadMenu, or null when none is stored. It hides
     * FindAnAgent, gates the agent header and is passed to the share helpers.
     */
    String agentId;

    /**
     * Agent name from preferences, defaulting to an empty string. applyAgentInfo shows it and
     * shareApp passes it along.
     */
    String agentName;

    /**
     * View currently shown as selected. setSelectedButton un-selects it before replacing it, so at
     * most one button carries the selected state.
     */
    View selectedButton;

    /**
     * Whether the menu is filtered down to account options. setMyAccountMenu writes it only on its
     * logged-in path, and reloadMenu reapplies it after every rebuild.
     */
    boolean myAccountMenu;

    /**
     * Option of the current selection. handleButtonAction compares against it to ignore a repeated
     * tap on the same selectable option, and it is saved and restored with the view state.
     */
    ContactMenuOption selectedOption;

    // map of contact button IDs & their respective parameter bundle
    SparseArray<Bundle> buttonParameters;

    /**
     * Delegates with the contactInfoViewStyle attribute, so a menu created in code gets the same
     * themed defaults as one inflated from XML.
     */
    public ContactMenuView(Context context) {
        this(context, null, AttrRes.contactInfoViewStyle);
    }

    /**
     * XML inflation path; it uses the same default style attribute as the code-only constructor.
     */
    public ContactMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, AttrRes.contactInfoViewStyle);
    }

    /**
     * The menu is built right away, so BrandConfig and the app preferences must already be
     * readable at construction time. Saved state is restored only after this first build.
     */
    public ContactMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        reloadMenu();
    }

    /**
     * Rebuilds the menu when one of four agent-branding keys changes; any other key is only
     * logged. The listener is held in a field because SharedPreferences keeps only a weak
     * reference to registered listeners, and a local instance could be collected and stop firing.
     */
    SharedPreferences.OnSharedPreferenceChangeListener sharedPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener(){
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Timber.i("onSharedPreferenceChanged" + key);
            // A full reload re-inflates the layout and reapplies visibility and selection.
            // Unrelated keys therefore skip that cost.
            if(key.equals("agentId") || key.equals("agentLogo") || key.equals("agentMlsLogo") || key.equals("agentPhoto")) {
                Timber.i("AgentBranding: onSharedPreferenceChanged" + key);
                reloadMenu();
            }
        }
    };

    /**
     * Called for every direct child added to this ScrollView. The layout that reloadMenu inflates
     * is such a child, so the listener is registered whenever menu content is attached.
     */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        Timber.i("AgentBranding: registerSharedPrefListener");
        BaseApplication.getPreferences().registerOnSharedPreferenceChangeListener(sharedPrefListener);
    }

    /**
     * removeAllViews in reloadMenu lands here and unregisters the listener. The inflate that
     * follows triggers onViewAdded, which registers it again, so the listener stays active across
     * rebuilds.
     */
    @Override
    public void onViewRemoved(View child) {
        Timber.i("AgentBranding: unregisterSharedPrefListener");
        BaseApplication.getPreferences().unregisterOnSharedPreferenceChangeListener(sharedPrefListener);
        super.onViewRemoved(child);
    }

    /**
     * Wraps the ScrollView's own state in a Bundle with three extra values. onRestoreInstanceState
     * must unwrap the "instanceState" entry with the same key before handing it to the superclass.
     * The enum selection goes in as a Serializable.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle saveState = new Bundle();
        Parcelable superState = super.onSaveInstanceState();
        saveState.putParcelable("instanceState", superState);
        saveState.putBoolean("isMyAccountMenu", myAccountMenu);
        saveState.putSerializable("currentSelectionType", selectedOption);
        saveState.putSparseParcelableArray("contactButtonParameters", buttonParameters);
        return saveState;
    }

    /**
     * A state that is not a Bundle is passed to the superclass unchanged. Restoring these fields
     * does not by itself change any view's visibility or selected look, because the constructor
     * built the views before this runs.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle restoredState = (Bundle) state;
            // Replaces the wrapper with the ScrollView's own saved state, so the superclass gets
            // the type it wrote.
            state = restoredState.getParcelable("instanceState");
            myAccountMenu = restoredState.getBoolean("isMyAccountMenu");
            selectedOption = (ContactMenuOption)restoredState.getSerializable("currentSelectionType");
            buttonParameters = restoredState.getSparseParcelableArray("contactButtonParameters");
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * Chooses the menu definition from BrandConfig. The branded bundle is used only when the app
     * is agent-branded, VOW hide-branding is off and a branded bundle exists. For example, a
     * branded app with hide-branding active gets the consumer "mraContactMenu". The result can be
     * null when neither bundle is configured.
     */
    protected Bundle getMenuBundle(BrandConfig config) {
        // force agent menu if app is agent branded
        if (AgentBranding.isAppBranded() && !config.isVowHideBrandingActive()) {
            Bundle menu = config.getBundle("mraContactMenuBranded");
            if (menu != null) {
                // there's an agent specific menu defined, so use it
                return menu;
            }
        }
        // if no agent menu defined, use the default (consumer) menu
        return config.getBundle("mraContactMenu");
    }

    /**
     * Inflates the configured layout into this ScrollView. A missing "menuLayout" key reads as 0
     * through Bundle.getInt, which selects the agent or consumer default layout by branding.
     */
    protected ViewGroup inflateMenuLayout(Bundle menuInfo) {
        // inflate the menu layout, according to specified resource ID
        int layoutId = menuInfo.getInt("menuLayout");
        if (layoutId == 0) {
            // no layout specified, fall back to the default layout
            if (AgentBranding.isAppBranded()) {
                layoutId = LayoutRes.contact_menu_agent;
            } else {
                layoutId = LayoutRes.contact_menu;
            }
        }
        // Inflating with this view as root attaches the layout and returns the root, which is this
        // ScrollView rather than the inflated layout. reloadMenu ignores the return value.
        // ScrollView allows only one direct child, so removeAllViews must run first.
        return (ViewGroup) ScrollView.inflate(getContext(), layoutId, this);

    }

    /**
     * Rebuilds the whole menu, and the order matters. Agent preferences are read first because
     * setupButtons and applyAgentInfo use them. setupButtons must fill buttonParameters before
     * setMyAccountMenu and the selection step read it. updateLogo runs before setOfficeInfo so the
     * office section's logo toggle wins. When no menu bundle is configured, the existing content
     * is left untouched.
     */
    public void reloadMenu() {
        SharedPreferences prefs = BaseApplication.getPreferences();
        // Stored as null rather than empty when absent. The agent-header test below checks for
        // null, while addContactButton uses TextUtils.isEmpty.
        agentId = prefs.getString("agentId", null);
        agentName = prefs.getString("agentName", "");

        BrandConfig config = BrandConfig.getInstance();
        Bundle menuInfo = getMenuBundle(config);
        if (menuInfo != null) {
            // clear the view
            removeAllViews();

            // inflate the menu layout, according to specified resource ID
            inflateMenuLayout(menuInfo);
            // Check to see if Equal Housing Opportunity icon should be displayed
            boolean ehoIconEnabled = menuInfo.getBoolean("mraShowEqualHousingIcon");
            // A missing "mraShowEqualHousingIcon" reads as false, so the icon is GONE unless the
            // menu bundle turns it on.
            View iconEqualHousing = findViewById(ViewIds.equal_housing_icon);
            if (iconEqualHousing != null) {
                iconEqualHousing.setVisibility(ehoIconEnabled ? View.VISIBLE : View.GONE);
            }
            // set the view layouts according to specified bundles
            setupButtons(menuInfo);

            // refresh the button list
            setMyAccountMenu(myAccountMenu);

            // perform is false here, so this only re-marks the selection without running its
            // action. If that button is not visible after setMyAccountMenu, nothing is marked and
            // selectedOption keeps its value.
            if (selectedOption != null) {
                // if there was an option previously selected, make sure it's selected
                selectButton(selectedOption, false);
            }

            // Runs before the office and agent sections because setOfficeInfo may flip the logo
            // visibility that updateLogo sets.
            updateLogo();

            // show office info if enabled
            Bundle officeInfoBundle = menuInfo.getBundle("officeInfo");
            // Office details need both an "officeInfo" bundle and mraOfficeBrandingEnabled in the
            // brand config.
            if (officeInfoBundle != null && config.getBoolean("mraOfficeBrandingEnabled")) {
                setOfficeInfo(officeInfoBundle);
            }
            Bundle agentInfoBundle = menuInfo.getBundle("agentInfo");
            if (agentInfoBundle != null) {
                applyAgentInfo(prefs, agentInfoBundle);
            }
            // hideAgentHeader is passed as !isOffice. An office account gets a visible agent
            // header and a hidden find-agent button; any other account gets the reverse. Both
            // require office branding and a stored agent id.
            if (config.getBoolean("mraOfficeBrandingEnabled") && agentId != null) {
                updateAgentHeader(!AgentBranding.isOffice());
            }

        }
    }

    /**
     * Re-runs the remembered option's action, but only for logged-in users. selectedOption is
     * cleared first so handleButtonAction's "already selected" check does not return early. When
     * nothing was selected, the null option makes selectButton run the first visible button with a
     * valid function.
     */
    public void restoreSelection() {
        if (SessionManager.isLoggedIn()) {
            // re-activate a new menu option
            ContactMenuOption typeToSelect = selectedOption;
            clearSelection();
            activateOption(typeToSelect);
        }
    }

    /**
     * Updates only the office section from the current MLS, without re-inflating the menu or
     * touching buttons or selection.
     */
    public void refreshOfficeInfo() {
        BrandConfig config = BrandConfig.getInstance();
        Bundle menuInfo = getMenuBundle(config);
        if (menuInfo != null) {
            // If office info enabled
            Bundle officeInfoBundle = menuInfo.getBundle("officeInfo");
            if (officeInfoBundle != null && config.getBoolean("mraOfficeBrandingEnabled")) {
                setOfficeInfo(officeInfoBundle);
            }
        }
    }

    public ContactMenuOption getSelectedButtonType() {
        return selectedOption;
    }

    /**
     * Shares the app in one of three ways. With chat enabled, a ShareApp event is posted. With a
     * customer short code, a ShareAppTask fetches share info that carries the code. Otherwise the
     * default link is shared with null share info. handleButtonAction discards the boolean this
     * and the sibling action methods return.
     */
    protected boolean shareApp(Bundle buttonInfo) {
        // get app share link
        BrandConfig config = BrandConfig.getInstance();
        // share through chat, if enabled
        if (config.getBoolean("mraEnableChat")) {
            postOptionEvent(ContactMenuOption.ShareApp);
        } else if (config.hasKey("mraCustomerShortCode")) {
            // this branded app has a short code, so fetch the app share info
            // to ensure that the short code is applied to the app share link
            if (TaskUtils.cancelIfRunning(shortCodeRequest, false)) {
                // request in progress, don't bother sending another
                return false;
            }
            // The callback reads agentId and agentName when it fires, so a reload before the task
            // finishes changes the values shared.
            ShareAppTask.ShareAppListener listener = new ShareAppTask.ShareAppListener() {
                @Override
                public void onLoaded(ShareInfo share) {
                    ShareUtil.shareApp(getContext(), share, agentId, agentName);
                }
            };
            // Stored before starting the task, so a tap during the request finds it through
            // cancelIfRunning.
            shortCodeRequest = new ShareAppTask(agentId, listener);
            ShareUtil.shareAppWithTask(getContext(), shortCodeRequest, agentId, agentName);
        } else {
            // use the regular app share link
            ShareUtil.shareApp(getContext(), (ShareInfo) null, agentId, agentName);
        }
        // The analytics label depends only on agent role, whichever share path ran above.
        String userType = AgentBranding.isAgentRole() ? "agent sharing" : "consumer sharing";
        HsAnalytics.trackCategoryActionLabel(
                "menu",
                "open share this app",
                userType);
        return false;
    }

    /**
     * A "buttonPhone" value in the button bundle overrides the config AgencyPhoneNumber. With
     * neither set, nothing is dialed and an error is logged. The call analytics event is still
     * sent, possibly with a null number.
     */
    protected boolean callAgency(Bundle buttonInfo) {
        String phoneNumber = buttonInfo.getString("buttonPhone");
        if (phoneNumber == null) {
            // fall back to general agency phone setting
            phoneNumber = BrandConfig.getInstance().getString("AgencyPhoneNumber");
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            PhoneUtils.dialPhone(getContext(), phoneNumber);
        } else {
            Timber.e("Could not find agency phone number");
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("Agency phone number", phoneNumber);
        HsAnalytics.trackWithParams("menu", "call company", null,
                "CallCompany", params);
        return true;
    }

    /**
     * Dials the phone of the currently selected MLS from MlsSwitchHelper; the button bundle is not
     * read.
     */
    protected boolean callAgentPhone(Bundle buttonInfo) {
        String phone = MlsSwitchHelper.getInstance().getCurrentMlsPhone();
        if (!TextUtils.isEmpty(phone)) {
            PhoneUtils.dialPhone(getContext(), phone);
        } else {
            Timber.e("Could not find agent phone number");
        }
        return true;
    }

    /**
     * With mraConfirmUserLogout set, the Logout event posts only when the user picks Yes; No has
     * no listener and simply dismisses. Without the flag, logout posts at once. The analytics
     * event fires on the tap, before any answer.
     */
    protected boolean confirmLogout(Bundle buttonInfo) {
        if (BrandConfig.getInstance().getBoolean("mraConfirmUserLogout")) {
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle("Logout?")
                    .setMessage("Are you sure you want to logout?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            postOptionEvent(ContactMenuOption.Logout);
                        }
                    })
                    .setNegativeButton("No", null)
                    .create();
            dialog.show();
        } else {
            // do it now without asking
            postOptionEvent(ContactMenuOption.Logout);
        }
        HsAnalytics.trackCategoryAction("menu", "log out");
        return true;
    }

    /**
     * Chat and Messages buttons both arrive here and post the same Chat option.
     */
    protected boolean openRequestChat(Bundle buttonInfo) {
        postOptionEvent(ContactMenuOption.Chat);
        return true;
    }

    protected boolean openContactUs(Bundle buttonInfo) {
        postOptionEvent(ContactMenuOption.ContactUs);
        return true;
    }

    /**
     * The button's "buttonEmail" overrides the config AgencyEmailAddress. The subject comes from
     * AgencyEmailSubject, or the question string resource when that key is absent. Analytics is
     * sent even when no address was found.
     */
    protected boolean emailAgency(Bundle buttonInfo) {
        String email = buttonInfo.getString("buttonEmail");
        if (email == null) {
            BrandConfig config = BrandConfig.getInstance();
            // fall back to general agency email setting
            email = config.getString("AgencyEmailAddress");
        }
        if (!TextUtils.isEmpty(email)) {
            String subject = BrandConfig.getInstance().getString("AgencyEmailSubject");
            if (subject == null) {
                subject = getResources().getString(StringResources.question);
            }
            EmailValidator.sendEmail(getContext(), StringResources.email_us, email, subject);
        } else {
            Timber.e("Could not find agency email address");
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("Agency Email", email);
        HsAnalytics.trackWithParams("menu", "email company", null,
                "EmailCompany", params);
        return true;
    }

    /**
     * Uses the current MLS email and the optional "mraAgentEmailSubject". The chooser title comes
     * from the button's "dialogTitle", which is null when the bundle lacks it.
     */
    protected boolean emailOffice(Bundle buttonInfo) {
        MlsSwitchHelper mlsSwitch = MlsSwitchHelper.getInstance();
        String officeEmail = mlsSwitch.getCurrentMlsEmail();
        if (!TextUtils.isEmpty(officeEmail)) {
            String subject = BrandConfig.getInstance().getString("mraAgentEmailSubject");
            if (subject == null) {
                subject = getResources().getString(StringResources.question);
            }
            String dialogTitle = buttonInfo.getString("dialogTitle");
            EmailValidator.sendEmail(getContext(), dialogTitle, officeEmail, subject);
        } else {
            Timber.e("Could not find agency email address");
        }
        return true;
    }

    /**
     * The "userRole" values idxMember and listHubMember open the IDX list. Any other role, or
     * none, opens the default list, and only that path records analytics.
     */
    protected boolean openMyListings(Bundle buttonInfo) {
        String accountType = buttonInfo.getString("userRole");
        if (accountType != null && (accountType.equals("idxMember") || accountType.equals("listHubMember"))) {
            // open idx listings
            postOptionEvent(ContactMenuOption.MyListingsIdx);
        } else {
            // use the default my listings screen
            postOptionEvent(ContactMenuOption.MyListings);
            HsAnalytics.trackCategoryAction("menu", "my listings");
        }
        return true;
    }

    /**
     * Posts the option and records that carts were opened from the menu.
     */
    protected boolean openMlsCarts(Bundle buttonInfo) {
        postOptionEvent(ContactMenuOption.MlsCarts);
        HsAnalytics.trackCategoryActionLabel(
                "mls integration", "access carts", "from mls menu");
        return true;
    }

    /**
     * Posts the option and sends two analytics events, one by category/action and one as a
     * SegmentEvent.
     */
    protected boolean openMyContacts(Bundle buttonInfo) {
        postOptionEvent(ContactMenuOption.MyContacts);
        HsAnalytics.trackCategoryActionLabel(
                "mls integration", "access contacts", "from mls menu");
        HsAnalytics.trackSegmentEvent(SegmentEvent.create("Connect MLS Contact List Accessed"));
        return true;
    }

    /**
     * Opens the UserVoice forum. User fields come from the separate "APP_PREFS" preference file,
     * not BaseApplication.getPreferences. The id is "uuid", falling back to "mraAgentId". When no
     * email is stored, a synthetic address is formatted from that id; an empty id yields the
     * prefix joined straight to the domain.
     */
    protected boolean openAppSuggestions() {
        SharedPreferences sp = getContext().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        String userId = sp.getString("uuid", "");
        if (TextUtils.isEmpty(userId)) {
            userId = sp.getString("mraAgentId", "");
        }
        String name = sp.getString("fullName", "");
        String email = sp.getString("email", "");
        if (TextUtils.isEmpty(email)) {
            email = String.format(Locale.getDefault(), "hsuser-%s@mailinator.com", userId);
        }
        BrandConfig config = BrandConfig.getInstance();
        String userVoiceUrl = config.getString("mraUserVoiceUrl");
        int forumId = config.getIntegerValue("mraUserVoiceForumId");
        com.uservoice.uservoicesdk.Config userVoiceConfig = new com.uservoice.uservoicesdk.Config(userVoiceUrl);
        userVoiceConfig.setShowContactUs(false);
        userVoiceConfig.setShowKnowledgeBase(false);
        // A missing "mraUserVoiceForumId" reads as 0 and leaves the SDK's forum choice alone.
        if (forumId != 0) {
            userVoiceConfig.setForumId(forumId);
        }
        // The user is identified only when both id and name are non-empty; the email may be the
        // synthetic one.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(name)) {
            userVoiceConfig.identifyUser(userId, name, email);
        }
        // init must run before launchUserVoice so the SDK uses this configuration.
        com.uservoice.uservoicesdk.UserVoice.init(userVoiceConfig, getContext());
        com.uservoice.uservoicesdk.UserVoice.launchUserVoice(getContext());
        HsAnalytics.trackCategoryAction("menu", "open app suggestions");
        return false;
    }

    /**
     * Posts AgentRoster and records the roster open under its own analytics category.
     */
    protected boolean openAgentRoster(Bundle buttonInfo) {
        postOptionEvent(ContactMenuOption.AgentRoster);
        HsAnalytics.trackCategoryAction("agent roster", "open agent roster");
        return true;
    }

    /**
     * Favorites, HiddenListings and HomeSpotter all return false; the result has no effect because
     * handleButtonAction discards it.
     */
    protected boolean openFavorites(Bundle buttonInfo) {
        postOptionEvent(ContactMenuOption.Favorites);
        return false;
    }

    /**
     * SavedSearches and EditableSavedSearches both post SavedSearches. The analytics category is
     * "mls integration" when any MLS API is enabled through MraApiRouter, and "account" otherwise.
     */
    protected boolean openSavedSearches(Bundle buttonInfo) {
        postOptionEvent(ContactMenuOption.SavedSearches);
        if (MraApiRouter.getInstance().isAnyApiEnabled()) {
            HsAnalytics.trackCategoryActionLabel(
                    "mls integration", "access saved searches", "from mls menu");
            HsAnalytics.trackSegmentEvent(SegmentEvent.create("Connect MLS Saved Search List Accessed"));
        } else {
            HsAnalytics.trackCategoryActionLabel(
                    "account", "access saved searches", "from menu");
        }
        return true;
    }

    protected boolean openHiddenListings(Bundle buttonInfo) {
        postOptionEvent(ContactMenuOption.HiddenListings);
        return false;
    }

    /**
     * Posts HomeSpotter and records the open under "augmented reality" with the label "from menu".
     */
    protected boolean openHomeSpotter(Bundle buttonInfo) {
        postOptionEvent(ContactMenuOption.HomeSpotter);
        HsAnalytics.trackCategoryActionLabel("augmented reality", "open spot", "from menu");
        return false;
    }

    /**
     * Posts Intercom and records a "contact support" menu action.
     */
    protected boolean openIntercom(Bundle buttonInfo) {
        postOptionEvent(ContactMenuOption.Intercom);
        HsAnalytics.trackCategoryAction("menu", "contact support");
        return true;
    }

    protected boolean openSearch(Bundle buttonInfo) {
        postOptionEvent(ContactMenuOption.Search);
        return true;
    }

    /**
     * Posts SearchNearby and records the search started from the menu's nearby option.
     */
    protected boolean openSearchNearby(Bundle buttonInfo) {
        postOptionEvent(ContactMenuOption.SearchNearby);
        HsAnalytics.trackCategoryActionLabel(
                "search", "select current location", "from menu search nearby");
        return true;
    }

    /**
     * Records the open twice: a category/action event and a SegmentEvent whose "source" property
     * is "menu".
     */
    protected boolean openMortgageCalculator(Bundle buttonInfo) {
        postOptionEvent(ContactMenuOption.MortgageCalculator);
        HsAnalytics.trackCategoryActionLabel("mortgage calculator",
                "open mortgage calculator", "from menu");
        HashMap<String, String> params = new HashMap<>();
        params.put("source", "menu");
        HsAnalytics.trackSegmentEvent(SegmentEvent
                .createWithProperties("Connect Mortgage Calculator Opened", params));
        return true;
    }

    /**
     * Posts a WidgetActionEvent for document and web buttons. ShowEula, ShowDisclosure,
     * ShowPrivacyPolicy and ShowTermsOfUse each name a config key that supplies the URL when the
     * button's "buttonAction" is empty. WebAction and LaunchMatrix reach the default case: no
     * config key, so the URL comes only from the bundle, and no category is tracked. For example,
     * ShowPrivacyPolicy with no "buttonAction" uses "mraPrivacyPolicyUrl" and tracks "privacy
     * policy".
     */
    protected boolean openLegalDocument(Bundle buttonInfo, ContactMenuOption docType) {
        String configKey = null;
        String category = "terms of use";
        switch (docType) {
            // The EULA keeps the initial "terms of use" category, so it is tracked under the same
            // label as the terms document.
            case ShowEula:
                // open the EULA/license agreement
                configKey = "EULA";
                break;
            case ShowDisclosure:
                configKey = "mraDisclosureUrl";
                category = null;
                break;
            case ShowPrivacyPolicy:
                configKey = "mraPrivacyPolicyUrl";
                category = "privacy policy";
                break;
            case ShowTermsOfUse:
                configKey = "mraTermsOfUseUrl";
                category = "terms of use";
                break;
            default:
                category = null;
                break;
        }
        // Without a "buttonTitle", the option's default button text resource becomes the page
        // title.
        String buttonTitle = buttonInfo.getString("buttonTitle", null);
        if (buttonTitle == null) {
            buttonTitle = getResources().getString(docType.getDefaultButtonText());
        }
        // Defaulting to "" lets the isEmpty test below treat a missing and a blank "buttonAction"
        // the same way.
        String url = buttonInfo.getString("buttonAction", "");
        if (configKey != null && TextUtils.isEmpty(url)) {
            url = BrandConfig.getInstance().getString(configKey);
        }
        // The URL fills both of the first two arguments. The last argument is true only for
        // LaunchMatrix, which reaches here by falling through from handleButtonAction.
        Action docAction = new Action(
                url,
                url,
                buttonTitle,
                docType == ContactMenuOption.LaunchMatrix);
        WidgetActionEvent actionEvent = new WidgetActionEvent(docAction);
        PushEventBus.post(actionEvent);

        if (category != null) {
            HsAnalytics.trackCategoryAction("menu", category);
        }

        return false;
    }

    protected boolean rateApp(Bundle buttonInfo) {
        RateAppDialog.showRateAppDialog(getContext());
        return false;
    }

    /**
     * Shows the feedback dialog only when the view's context is a BaseActivity, which provides the
     * support fragment manager. Otherwise nothing happens and no analytics is sent.
     */
    protected boolean showAppFeedback(Bundle params) {
        if (getContext() instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) getContext();
            AppFeedbackDialogFragment dialog = AppFeedbackDialogFragment.newInstance();
            // display the dialog
            FragmentNavigator.showDialog(activity.getSupportFragmentManager(), dialog);
            HsAnalytics.trackCategoryAction("menu", "open app feedback");
        }
        // don't close the menu
        return false;
    }

    /**
     * Posts BookAShowing and records the showing-integration menu action.
     */
    protected boolean openBookAShowing(Bundle params) {
        // sends out a generic event for the showing integration
        postOptionEvent(ContactMenuOption.BookAShowing);
        HsAnalytics.trackCategoryAction("menu", "showing integration");
        return true;
    }

    /**
     * Posts FindAnAgent with no analytics.
     */
    protected boolean openFindAnAgent(Bundle params) {
        postOptionEvent(ContactMenuOption.FindAnAgent);
        return true;
    }

    /**
     * Sends email to "mraBillingEmail" with a subject built around "mraBrandName". It ignores the
     * button bundle, so handleButtonAction calls it with no arguments.
     */
    protected boolean openBillingEmail() {
        String toAddress = BrandConfig.getInstance().getString(
                "mraBillingEmail");
        String subject = "I have a billing question about my " +
                BrandConfig.getInstance().getString("mraBrandName") + " app.";
        EmailValidator.sendEmail(getContext(), toAddress, subject);
        return false;
    }

    /**
     * Fills the office section from the current MLS in MlsSwitchHelper. Each "officeInfo" entry is
     * a view id, and 0 means the layout has no such field. Name, phone and email are hidden when
     * empty. The address lines and office icon are shown only when an MLS is selected, and the
     * contact logo is then hidden, so those two groups always show opposite states.
     */
    protected void setOfficeInfo(Bundle officeInfoBundle) {
        MlsSwitchHelper mlsSwitch = MlsSwitchHelper.getInstance();
        MLS selectedMls = mlsSwitch.getCurrentMls();
        // Only checks that an MLS is selected, not whether its address strings are filled.
        boolean hasAddress = selectedMls != null;
        // make office information section visible
        View officeInfoLayout = findViewById(ViewIds.office_info);
        if (officeInfoLayout != null) {
            officeInfoLayout.setVisibility(View.VISIBLE);
        }
        // set the office name, if output for this
        int officeNameId = officeInfoBundle.getInt("officeName");
        if (officeNameId != 0) {
            TextView officeNameView = (TextView) findViewById(officeNameId);
            if (officeNameView != null) {
                // show the office name, if known
                String officeName = mlsSwitch.getOfficeName();
                boolean hideOfficeName = TextUtils.isEmpty(officeName);
                officeNameView.setVisibility(hideOfficeName ? View.GONE : View.VISIBLE);
                officeNameView.setText(mlsSwitch.getOfficeName());
            }
        }
        // set the office phone, if output for this
        int officePhoneId = officeInfoBundle.getInt("officePhone");
        if (officePhoneId != 0) {
            TextView officePhoneView = (TextView) findViewById(officePhoneId);
            if (officePhoneView != null) {
                // show the office phone, if known
                final String phone = mlsSwitch.getCurrentMlsPhone();
                boolean hidePhone = TextUtils.isEmpty(phone);
                officePhoneView.setVisibility(hidePhone ? View.GONE : View.VISIBLE);
                officePhoneView.setText(phone);
                // handle when office phone is clicked
                if (!TextUtils.isEmpty(phone) && PhoneUtils.hasPhoneService()) {
                    officePhoneView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PhoneUtils.dialPhone(view.getContext(), phone);
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("Agency Phone Number", phone);
                            HsAnalytics.trackWithParams("menu", "call company",
                                    null, "CallCompany", params);
                        }
                    });
                }
            }
        }
        // set the office email address, if output for this
        final int officeEmailId = officeInfoBundle.getInt("officeEmail");
        if (officeEmailId != 0) {
            TextView officeEmailView = (TextView) findViewById(officeEmailId);
            if (officeEmailView != null) {
                // show the office email, if known
                final String emailAddress = mlsSwitch.getCurrentMlsEmail();
                boolean hideEmail = TextUtils.isEmpty(emailAddress);
                officeEmailView.setVisibility(hideEmail ? View.GONE : View.VISIBLE);
                officeEmailView.setText(emailAddress);
                // handle when user clicks on an email address
                if (!TextUtils.isEmpty(emailAddress)) {
                    // Unlike the phone listener, this one reads the address from the view's text
                    // when tapped instead of the value captured here.
                    officeEmailView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String to = String.valueOf(officeEmailView.getText());
                            EmailValidator.sendEmail(
                                    getContext(),
                                    to);
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("Agency Email", to);
                            HsAnalytics.trackWithParams("menu", "email company",
                                    null, "EmailCompany", params);
                        }
                    });
                }
            }
        }
        // set the office address line 1, if output for this
        int addressLine1Id = officeInfoBundle.getInt("officeAddress1");
        if (addressLine1Id != 0) {
            TextView addressView = (TextView) findViewById(addressLine1Id);
            if (addressView != null) {
                addressView.setVisibility(hasAddress ? View.VISIBLE : View.GONE);
                addressView.setText(mlsSwitch.getAddressLine1());
            }
        }
        // set the office address line 2, if output for this
        int addressLine2Id = officeInfoBundle.getInt("officeAddress2");
        if (addressLine2Id != 0) {
            TextView addressView = (TextView) findViewById(addressLine2Id);
            if (addressView != null) {
                addressView.setVisibility(hasAddress ? View.VISIBLE : View.GONE);
                addressView.setText(mlsSwitch.getAddressLine2());
            }
        }
        // set the office icon, if output for this
        int officeIconId = officeInfoBundle.getInt("officeIcon");
        if (officeIconId != 0) {
            View officeIconView = findViewById(officeIconId);
            if (officeIconView != null) {
                officeIconView.setVisibility(hasAddress ? View.VISIBLE : View.GONE);
            }
        }
        // toggle logo visibility, if necessary
        ImageView logo = (ImageView) findViewById(ViewIds.logo);
        if (logo != null) {
            logo.setVisibility(hasAddress ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Switches between the account menu and the main menu by toggling visibility of registered
     * buttons only. Buttons that addContactButton left hidden or unregistered are never shown
     * here. The call does nothing, and does not record the flag, when the user is logged out or
     * "mraAgentAccessOnly" is set. For example, Favorites is visible in the account menu and GONE
     * in the main one.
     */
    public void setMyAccountMenu(boolean myAccountOnly) {
        if (SessionManager.isLoggedIn() && !BrandConfig.getInstance().getBoolean("mraAgentAccessOnly")) {
            // HiddenListings is kept out of the account menu for agent-role users and whenever
            // hide-listing is off in the brand config.
            boolean hideHiddenListings = AgentBranding.isAgentRole() || !BrandConfig.getInstance().isHideListingEnabled();
            for (int i = 0; i < buttonParameters.size(); i++) {
                Bundle buttonInfo = buttonParameters.valueAt(i);
                if (buttonInfo != null) {
                    try {
                        int buttonId = buttonInfo.getInt("buttonId");
                        final String buttonFunction = buttonInfo.getString("buttonFunction");
                        View button = findViewById(buttonId);
                        // only toggle button visibility if it's used by the vendor
                        final ContactMenuOption buttonOption = ContactMenuOption.valueOf(buttonFunction);
                        if (button != null) {
                            if (myAccountOnly) {
                                // this is the "my account" menu, only show account-related options
                                boolean showButtonInAccountMenu =
                                        // show buttons that are NOT selectable
                                        !buttonOption.isSelectable()
                                                // and the account lists
                                                || buttonOption == ContactMenuOption.Favorites
                                                || buttonOption == ContactMenuOption.SavedSearches
                                                || buttonOption == ContactMenuOption.EditableSavedSearches
                                                // and this one too if HiddenListings not disabled
                                                || (buttonOption == ContactMenuOption.HiddenListings && !hideHiddenListings);
                                // Account menu: every non-selectable option (actions like calls
                                // and links) plus the three list options, and HiddenListings when
                                // allowed.
                                button.setVisibility(showButtonInAccountMenu ? View.VISIBLE : View.GONE);
                            } else {
                                boolean showButtonInMainMenu =
                                        // show buttons that aren't favorites, hidden listings
                                        (buttonOption != ContactMenuOption.Favorites
                                                && buttonOption != ContactMenuOption.HiddenListings)
                                                && (buttonOption != ContactMenuOption.EditableSavedSearches
                                                && buttonOption != ContactMenuOption.SavedSearches);
                                // Main menu: everything except Favorites, HiddenListings,
                                // SavedSearches and EditableSavedSearches, which appear only in
                                // the account menu.
                                button.setVisibility(showButtonInMainMenu ? View.VISIBLE : View.GONE);
                            }
                        }
                    } catch (IllegalArgumentException e) {
                        // vendor called out something that's not a valid menu option
                        e.printStackTrace();
                    }
                }
            }
            // Recorded only after a successful toggle, so reloadMenu reapplies the last mode that
            // took effect.
            myAccountMenu = myAccountOnly;
        }
    }

    /**
     * Marks the option's button as selected without running its action; activateOption below runs
     * the action instead.
     */
    public void selectOption(ContactMenuOption option) {
        selectButton(option, false);
    }

    public void activateOption(ContactMenuOption option) {
        selectButton(option, true);
    }

    /**
     * Looks up the tapped view's bundle by id. Only buttons that addContactButton registered have
     * one, so other views, or taps before setupButtons, are ignored.
     */
    @Override
    public void onClick(View v) {
        Bundle buttonInfo = null;
        if (buttonParameters != null) {
            buttonInfo = buttonParameters.get(v.getId());
        }
        if (buttonInfo != null) {
            handleButtonAction(v, buttonInfo);
        }
    }

    /**
     * Only forgets the option. The previously selected view keeps its selected look until
     * setSelectedButton replaces it.
     */
    public void clearSelection() {
        selectedOption = null;
    }

    /**
     * Walks the configured "buttonList" in order, re-reading the menu bundle from BrandConfig. It
     * skips entries whose function is missing or unknown. The first entry matching the option (any
     * entry when option is null) whose view exists and is VISIBLE wins. With perform it runs the
     * action; otherwise it only records and marks the selection. When nothing matches, no state
     * changes.
     */
    private void selectButton(ContactMenuOption option, boolean perform) {
        BrandConfig config = BrandConfig.getInstance();
        Bundle menuInfo = getMenuBundle(config);
        ArrayList<Parcelable> buttonList = menuInfo.getParcelableArrayList("buttonList");

        if (buttonList != null) {
            for (Parcelable parcelable : buttonList) {
                Bundle buttonInfo = (Bundle) parcelable;
                // get the button function associated with this ID, if any
                final ContactMenuOption buttonOption;
                try {
                    // Catching Exception covers both a missing function name and an unknown one.
                    buttonOption = ContactMenuOption.valueOf(buttonInfo.getString("buttonFunction"));
                } catch (Exception e) {
                    // missing or unknown button function, skip this entry
                    continue;
                }
                // if there was a specific button specified, look for a match
                if (option != null && buttonOption != option) {
                    // keep looking until we find a match
                    continue;
                }
                View buttonView = findViewById(buttonInfo.getInt("buttonId"));
                // The VISIBLE check keeps buttons hidden by setMyAccountMenu or addContactButton
                // from being selected or run.
                if (buttonView != null && buttonView.getVisibility() == View.VISIBLE) {
                    // the button exists with the specified (or any) button function
                    if (perform) {
                        handleButtonAction(buttonView, buttonInfo);
                    } else {
                        // mark the button selected
                        selectedOption = buttonOption;
                        setSelectedButton(buttonView);
                    }
                    break;
                }
            }
        }
    }

    /**
     * The new view must be non-null; the old one is un-selected first so only one view looks
     * selected.
     */
    private void setSelectedButton(View view) {
        if (selectedButton != null) {
            // deselect previously selected button
            selectedButton.setSelected(false);
        }
        selectedButton = view;
        selectedButton.setSelected(true);
    }

    /**
     * Runs a button's action. A selectable option is ignored when it already equals
     * selectedOption. Otherwise the keyboard is hidden and the selection is updated before
     * dispatch. Non-selectable options run on every tap and leave the selection alone. Options
     * with no case do nothing. Any exception, including an unknown function name, is logged with
     * the view id rather than thrown.
     */
    protected void handleButtonAction(View buttonView, Bundle buttonInfo) {
        final ContactMenuOption buttonOption;
        try {
            buttonOption = ContactMenuOption.valueOf(buttonInfo.getString("buttonFunction"));
            if (buttonOption.isSelectable()) {
                // A repeated tap on the current selectable option returns early; restoreSelection
                // clears selectedOption so it can get past this.
                if (buttonOption == selectedOption) {
                    // this button is already selected, don't do anything else
                    return;
                }
                KeyboardUtils.hideKeyboard(buttonView);
                setSelectedButton(buttonView);
                selectedOption = buttonOption;
            }
            switch (buttonOption) {
                case AppFeedback:
                    showAppFeedback(buttonInfo);
                    break;
                case AppSuggestions:
                    openAppSuggestions();
                    break;
                case AgentRoster:
                    openAgentRoster(buttonInfo);
                    break;
                case BookAShowing:
                    openBookAShowing(buttonInfo);
                    break;
                case BillingIssues:
                    openBillingEmail();
                    break;
                case CallAgency:
                    callAgency(buttonInfo);
                    break;
                case CallOffice:
                    callAgentPhone(buttonInfo);
                    break;
                case ContactUs:
                    openContactUs(buttonInfo);
                    break;
                case EmailAgency:
                    emailAgency(buttonInfo);
                    break;
                case EmailOffice:
                    emailOffice(buttonInfo);
                    break;
                case Favorites:
                    openFavorites(buttonInfo);
                    break;
                case FindAnAgent:
                    openFindAnAgent(buttonInfo);
                    break;
                case Chat:
                case Messages:
                    openRequestChat(buttonInfo);
                    break;
                case Logout:
                    confirmLogout(buttonInfo);
                    break;
                case MyListings:
                    openMyListings(buttonInfo);
                    break;
                case MyContacts:
                    openMyContacts(buttonInfo);
                    break;
                case MlsCarts:
                    openMlsCarts(buttonInfo);
                    break;
                case HiddenListings:
                    openHiddenListings(buttonInfo);
                    break;
                case HomeSpotter:
                    openHomeSpotter(buttonInfo);
                    break;
                case Intercom:
                    openIntercom(buttonInfo);
                    break;
                // There is no break after the analytics event, so LaunchMatrix continues into
                // openLegalDocument with its own option.
                case LaunchMatrix:
                    HashMap<String, String> params = new HashMap<>();
                    params.put("source", "menu");
                    HsAnalytics.trackSegmentEvent(SegmentEvent
                            .createWithProperties("Connect Launched Matrix", params));
                    // fall through to open the web action
                case ShowEula:
                case ShowDisclosure:
                case ShowTermsOfUse:
                case ShowPrivacyPolicy:
                case WebAction:
                    openLegalDocument(buttonInfo, buttonOption);
                    break;
                case MortgageCalculator:
                    openMortgageCalculator(buttonInfo);
                    break;
                case RateApp:
                    rateApp(buttonInfo);
                    break;
                case SavedSearches:
                case EditableSavedSearches:
                    openSavedSearches(buttonInfo);
                    break;
                case Search:
                    openSearch(buttonInfo);
                    break;
                case SearchNearby:
                    openSearchNearby(buttonInfo);
                    break;
                case ShareApp:
                    shareApp(buttonInfo);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Timber.e(e, "Error handling action for contact button ID " + buttonView.getId());
        }
    }

    /**
     * Replaces buttonParameters with an empty array on every rebuild, so ids from an earlier
     * layout are dropped. A failing entry, such as one that is not a Bundle, is logged and skipped
     * while the rest are still added.
     */
    protected void setupButtons(Bundle menuInfo) {
        buttonParameters = new SparseArray<Bundle>();
        ArrayList<Parcelable> buttonList = menuInfo.getParcelableArrayList("buttonList");
        if (buttonList != null) {
            for (Parcelable buttonParams : buttonList) {
                try {
                    Bundle buttonInfo = (Bundle) buttonParams;
                    // add a button with the specified parameters
                    addContactButton(buttonInfo);
                } catch (Exception e) {
                    // something went wrong setting up a button... defend against this as gracefully as possible
                    Timber.d(e, "Error setting up contact menu buttons");
                }
            }
        }
    }

    /**
     * Chooses the contact logo. A "mraContactLogo" resource id from config wins. Otherwise the
     * logo_contact drawable is tried, then the plain logo drawable. Whichever image is set, the
     * logo is hidden for agent-branded apps and agent-role users.
     */
    protected void updateLogo() {
        ImageView logo = (ImageView) findViewById(ViewIds.logo);
        if (logo != null) {
            // check for logo specified in brand config
            BrandConfig config = BrandConfig.getInstance();
            int logoId = config.getIntegerValue("mraContactLogo");
            if (logoId != 0) {
                logo.setImageResource(logoId);
            } else {
                // use logo drawable from customer resources
                Drawable drawable = null;
                try {
                    // A missing drawable id makes ContextCompat.getDrawable throw
                    // Resources.NotFoundException. It is swallowed here so the plain logo is used
                    // as the fallback.
                    drawable = ContextCompat.getDrawable(getContext(), DrawableRes.logo_contact);
                } catch (Exception e) {
                }
                if (drawable == null) {
                    drawable = ContextCompat.getDrawable(getContext(), DrawableRes.logo);
                }
                if (drawable != null) {
                    logo.setImageDrawable(drawable);
                }
            }
            // hide logo for agent accounts, app-branded apps
            if (AgentBranding.isAppBranded() || AgentBranding.isAgentRole()) {
                logo.setVisibility(GONE);
            } else {
                logo.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Fills the agent header from preferences. Branded apps and agent-role users also get a
     * clickable account container and an edit-profile button, each posting its own option. Each
     * "agentInfo" entry is a view id, 0 meaning absent. The agent name view is always shown;
     * office name and license are hidden when empty. "agentNameColor", when present, colors all
     * three text views.
     */
    protected void applyAgentInfo(SharedPreferences prefs, Bundle agentInfoBundle) {
        if (AgentBranding.isAppBranded() || AgentBranding.isAgentRole()) {
            // enable account container if agent account is enabled
            View accountContainer = findViewById(ViewIds.agent_info_container);
            if (accountContainer != null) {
                // make agent account section visible
                accountContainer.setVisibility(View.VISIBLE);
                accountContainer.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        postOptionEvent(ContactMenuOption.ShowAgentProfile);
                    }
                });
            }
            // show edit profile button if account is enabled
            View editProfileButton = findViewById(ViewIds.btn_edit_profile);
            if (editProfileButton != null) {
                editProfileButton.setVisibility(View.VISIBLE);
                editProfileButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        postOptionEvent(ContactMenuOption.EditProfile);
                    }
                });
            }
        }

        int textId = agentInfoBundle.getInt("agentName");
        if (textId != 0) {
            TextView agentNameView = (TextView) findViewById(textId);
            if (agentNameView != null) {
                agentNameView.setVisibility(View.VISIBLE);
                agentNameView.setText(agentName);
                if (agentInfoBundle.containsKey("agentNameColor")) {
                    // containsKey is checked first, so Color.WHITE applies only if the stored
                    // value is not an int.
                    agentNameView.setTextColor(agentInfoBundle.getInt("agentNameColor", Color.WHITE));
                }
            }
        }

        textId = agentInfoBundle.getInt("officeName");
        if (textId != 0) {
            TextView officeNameView = (TextView) findViewById(textId);
            if (officeNameView != null) {
                String officeName = prefs.getString("agentOfficeName", "");
                if (!TextUtils.isEmpty(officeName)) {
                    officeNameView.setVisibility(View.VISIBLE);
                    officeNameView.setText(officeName);
                    if (agentInfoBundle.containsKey("agentNameColor")) {
                        officeNameView.setTextColor(agentInfoBundle.getInt("agentNameColor", Color.WHITE));
                    }
                } else {
                    officeNameView.setVisibility(View.GONE);
                }
            }
        }

        TextView licenseView = (TextView) findViewById(ViewIds.agent_license_number);
        if (licenseView != null) {
            String licenseNumber = prefs.getString("agentLicenseNumber", "");
            if (!TextUtils.isEmpty(licenseNumber)) {
                licenseView.setVisibility(View.VISIBLE);
                licenseView.setText(licenseNumber);
                if (agentInfoBundle.containsKey("agentNameColor")) {
                    licenseView.setTextColor(agentInfoBundle.getInt("agentNameColor", Color.WHITE));
                }
            } else {
                licenseView.setVisibility(View.GONE);
            }
        }

        // Set only when an MLS logo download actually starts; the photo-centering step below
        // depends on it.
        boolean hasMlsLogo = false;
        int id = agentInfoBundle.getInt("agentMlsLogo");
        if (id != 0) {
            View mlsLogo = findViewById(id);
            if (mlsLogo != null && mlsLogo instanceof WebImage) {
                String mlsLogoUrl = prefs.getString("agentMlsLogo", "");
                if (!TextUtils.isEmpty(mlsLogoUrl)) {
                    mlsLogo.setVisibility(View.VISIBLE);
                    WebImage image = (WebImage) mlsLogo;
                    image.downloadImage(mlsLogoUrl);
                    hasMlsLogo = true;
                }
            }
        }
        // The photo is shown and downloaded even when the "agentPhoto" preference is empty.
        id = agentInfoBundle.getInt("agentPhoto");
        if (id != 0) {
            View photoView = findViewById(id);
            if (photoView instanceof WebImage) {
                WebImage headshot = (WebImage) findViewById(id);
                String agentPhotoUrl = prefs.getString("agentPhoto", "");
                if (headshot != null) {
                    headshot.setVisibility(View.VISIBLE);
                    headshot.downloadImage(agentPhotoUrl);
                    // With no MLS logo beside it, the photo is centered. These rules change the
                    // inflated layout params, which the next reloadMenu re-inflates.
                    if (!hasMlsLogo && headshot.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                        // center the photo alone
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) headshot.getLayoutParams();
                        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        lp.addRule(RelativeLayout.LEFT_OF, 0); // clear the special rule that anchors the agent photo to the left of the mls logo
                        lp.rightMargin = 0;
                        headshot.setLayoutParams(lp);
                    }
                }
            }
        }
        // The agent logo is shown only when the view is a WebImage and an "agentLogo" URL is
        // stored.
        id = agentInfoBundle.getInt("agentLogo");
        if (id != 0) {
            View logoView = findViewById(id);
            if (logoView != null && logoView instanceof WebImage) {
                String logoUrl = prefs.getString("agentLogo", "");
                if (!TextUtils.isEmpty(logoUrl)) {
                    logoView.setVisibility(View.VISIBLE);
                    WebImage webLogo = (WebImage) logoView;
                    webLogo.downloadImage(logoUrl);
                }
            }
        }
    }

    /**
     * The agent header and the find-agent button are always set to opposite visibility.
     */
    private void updateAgentHeader(boolean hideAgentHeader) {
        View agentHeaderView = findViewById(ViewIds.agent_header);
        if (agentHeaderView != null) {
            agentHeaderView.setVisibility(hideAgentHeader ? GONE : VISIBLE);
        }

        View findAgentButton = findViewById(ViewIds.btn_find_agent);
        if (findAgentButton != null) {
            findAgentButton.setVisibility(!hideAgentHeader ? VISIBLE : GONE);
        }
    }

    /**
     * Builds a secondary row button in code instead of finding it in the layout. The title is
     * "buttonTitle" or the option's default text, and an empty title returns null, which
     * addContactButton treats as no button. The button takes "buttonId" as its id so findViewById
     * and onClick can locate it. It starts GONE and addContactButton decides whether to show it.
     */
    View createSecondaryButton(Bundle buttonInfo, ContactMenuOption option) {
        final int id = buttonInfo.getInt("buttonId");
        // allow button title to be redefined, if set
        String buttonTitle = buttonInfo.getString("buttonTitle");
        if (buttonTitle == null) {
            // fall back to the default button text for this button type
            buttonTitle = getResources().getString(option.getDefaultButtonText());
        }
        if (TextUtils.isEmpty(buttonTitle)) {
            // don't create the button if we don't have a title to display
            return null;
        }
        // create secondary menu button and add it to the rest of the buttons
        Resources res = getResources();
        // All sizes are read as pixels. setTextSize then uses COMPLEX_UNIT_PX so the text size is
        // not scaled a second time.
        final int rowHeight = res.getDimensionPixelSize(DimenRes.contact_secondary_row_height);
        final int leftPadding = res.getDimensionPixelSize(DimenRes.contact_secondary_row_left_padding);
        final int rightPadding = res.getDimensionPixelSize(DimenRes.contact_secondary_row_right_padding);
        final ColorStateList appRowTextColors = ContextCompat.getColorStateList(getContext(), ColorResources.contact_app_row_text_color);
        final int textSize = res.getDimensionPixelSize(DimenRes.contact_secondary_text_size);
        final int bgResId = DrawableRes.bg_contact_menu_button;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                rowHeight
        );
        Button btnMenuOption = new Button(getContext());
        btnMenuOption.setId(id);
        btnMenuOption.setLayoutParams(lp);
        btnMenuOption.setBackgroundResource(bgResId);
        btnMenuOption.setEllipsize(TextUtils.TruncateAt.END);
        btnMenuOption.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        btnMenuOption.setMaxLines(1);
        btnMenuOption.setPadding(leftPadding, 0, rightPadding, 0);
        btnMenuOption.setText(buttonTitle);
        btnMenuOption.setTextColor(appRowTextColors);
        btnMenuOption.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        btnMenuOption.setVisibility(View.GONE);
        // Applies the default typeface through Calligraphy to this code-built button.
        CalligraphyUtils.applyFontToTextView(btnMenuOption, Typeface.DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A null outline provider drops the outline-based shadow on API 21 and later.
            btnMenuOption.setOutlineProvider(null); // remove elevation
        }
        // Without a contact_app_list container, the button is built but never attached, so
        // findViewById will not find it later.
        ViewGroup buttonListView = (ViewGroup) findViewById(ViewIds.contact_app_list);
        if (buttonListView != null) {
            // add the button to the end of the contact app list
            buttonListView.addView(btnMenuOption);
        }
        return btnMenuOption;
    }

    /**
     * Registers one configured button. It is hidden when CallAgency has no phone service, when
     * FindAnAgent meets a stored agent on a non-office account, or when ShareApp meets
     * "mraDisableIdx". With "isHidden" set, it is left as the layout defines it. Only the last
     * branch shows the button and registers it for clicks. Hidden buttons therefore never reach
     * onClick or setMyAccountMenu.
     */
    private void addContactButton(Bundle buttonInfo) {
        final int id = buttonInfo.getInt("buttonId");
        final boolean isHidden = buttonInfo.getBoolean("isHidden");
        final String buttonFunction = buttonInfo.getString("buttonFunction");
        final String buttonTitle = buttonInfo.getString("buttonTitle");
        final String buttonSubTitle = buttonInfo.getString("buttonSubTitle");
        try {
            // An unknown function name throws IllegalArgumentException, caught below, so that one
            // entry is skipped.
            ContactMenuOption option = ContactMenuOption.valueOf(buttonFunction);
            View button;
            if (option.isSecondary()) {
                button = createSecondaryButton(buttonInfo, option);
            } else {
                button = findViewById(id);
            }
            if (button != null) {
                if (option == ContactMenuOption.CallAgency && !PhoneUtils.hasPhoneService()) {
                    // phone isn't available on this device, so no place for a user to call!
                    button.setVisibility(GONE);
                } else if (option == ContactMenuOption.FindAnAgent && !TextUtils.isEmpty(agentId) && !AgentBranding.isOffice()) {
                    button.setVisibility(GONE);
                    // A hidden FindAnAgent cannot stay selected, so a restored or earlier
                    // selection of it is cleared.
                    if (selectedOption == ContactMenuOption.FindAnAgent) {
                        clearSelection();
                    }
                } else if (option == ContactMenuOption.ShareApp && BrandConfig.getInstance().getBoolean("mraDisableIdx")) {
                    // hide share link when IDX is disabled
                    button.setVisibility(GONE);
                } else if (!isHidden) {
                    // A non-empty title replaces the layout text, and a subtitle is appended after
                    // whichever text the button ends up with.
                    if (button instanceof TextView) {
                        // put the title on the button
                        if (!TextUtils.isEmpty(buttonTitle)) {
                            ((TextView) button).setText(buttonTitle);
                        }
                        if (!TextUtils.isEmpty(buttonSubTitle)) {
                            applySubtitle((TextView) button, buttonTitle, buttonSubTitle);
                        }
                    }
                    button.setVisibility(VISIBLE);
                    button.setOnClickListener(this);
                    // remember what to do when the user clicks the button
                    buttonParameters.put(id, buttonInfo);
                }
            }
        } catch (IllegalArgumentException err) {
            // vendor called out something that's not a valid menu option
            err.printStackTrace();
        }
    }

    /**
     * Appends the subtitle in a lighter color. For example, title "Call" and subtitle "Now" give
     * "Call Now", and the span runs from index 4 to 8, coloring the joining space and the
     * subtitle. An empty title falls back to the view's current text.
     */
    void applySubtitle(TextView textView, String title, String subTitle) {
        if (TextUtils.isEmpty(title)) {
            title = textView.getText().toString();
        }
        String buttonText = title + " " + subTitle;
        int textColor = ContextCompat.getColor(getContext(), ColorResources.default_text_light_color);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(textColor);
        SpannableString text = new SpannableString(buttonText);
        text.setSpan(foregroundColorSpan, title.length(), buttonText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(text);
    }

    /**
     * Posts the enum value itself as the event object on PushEventBus; every event-based menu
     * action goes through here.
     */
    void postOptionEvent(ContactMenuOption option) {
        PushEventBus.post(option);
    }
}
