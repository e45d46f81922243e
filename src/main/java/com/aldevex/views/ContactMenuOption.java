/*
 * Lists the contact menu entries, each carrying whether it can be selected, whether it is a
 * secondary entry and a default button text resource. Selection also needs the app-wide
 * contact_menu_selection resource flag, which is read on every isSelectable call.
 */
package com.aldevex.views;

import com.aldevex.AppConfigResources;
import com.aldevex.BaseApplication;
import com.aldevex.StringResources;
import com.aldevex.config.BrandConfig;

public enum ContactMenuOption {
    AppFeedback(false, true, StringResources.contact_app_feedback),
    AppSuggestions(false, true, StringResources.app_suggestions),
    AgentRoster(true),
    BillingIssues(false, true, StringResources.billing_issues),
    BookAShowing(true),
    CallAgency(false),
    CallAgent(false),
    CallOffice(false),
    Chat(false),
    ContactUs(true),
    EditableSavedSearches(true),
    EditProfile(false),
    EmailAgency(false),
    EmailAgent(false),
    EmailOffice(false),
    Favorites(true),
    FindAnAgent(true),
    HiddenListings(true),
    HomeSpotter(false),
    Intercom(false, true, StringResources.help_and_support),
    /**
     * Has a button text yet is never secondary; ShareApp is the only other entry with a text that
     * can be primary.
     */
    LaunchMatrix(false, false, StringResources.contact_launch_matrix),
    Logout(false, true, StringResources.logout),
    Messages(false),
    MlsCarts(true),
    MortgageCalculator(true),
    MyListings(false),
    MyListingsIdx(false),
    MyContacts(true),
    RateApp(false, true, StringResources.contact_rate_app),
    SavedSearches(true),
    Search(false),
    SearchNearby(false),
    /**
     * Constants are built once, when the enum class is first used, so the brand config is read
     * then: with mraEnableChat on, ShareApp is selectable and primary; with it off, ShareApp is
     * secondary and not selectable. Later config changes are not reflected.
     */
    ShareApp(BrandConfig.getInstance().getBoolean("mraEnableChat"), !BrandConfig.getInstance().getBoolean("mraEnableChat"), StringResources.contact_share_app),
    ShowAgentProfile(false),
    ShowContactHours(false),
    ShowEula(false, true, StringResources.contact_eula),
    ShowPrivacyPolicy(false, true, StringResources.contact_privacy_policy),
    ShowTermsOfUse(false, true, StringResources.contact_terms_of_use),
    SmsAgent(false),
    ShowDisclosure(false, true, StringResources.contact_disclosure_title),
    WebAction(false, true, StringResources.web_page),
    SELECT_DEFAULT(false);

    private final boolean selectable;
    private final boolean isSecondary;
    private final int defaultButtonText;

    /**
     * Entries built with this constructor are primary and have -1 as their button text, which
     * getDefaultButtonText returns unchanged.
     */
    private ContactMenuOption(boolean selectable) {
        this(selectable, false, -1);
    }

    private ContactMenuOption(boolean selectable, boolean isSecondary, int buttonText) {
        this.selectable = selectable;
        this.isSecondary = isSecondary;
        defaultButtonText = buttonText;
    }

    public int getDefaultButtonText() {
        return defaultButtonText;
    }

    public boolean isSecondary() {
        return isSecondary;
    }

    public boolean isSelectable() {
        return selectable && BaseApplication.getAppResources().getBoolean(AppConfigResources.contact_menu_selection);
    }
}
