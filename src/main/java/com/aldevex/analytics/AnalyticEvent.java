/*
 * Fixed analytics events, each holding the category and action strings that HsAnalytics reads when
 * it tracks the event. The logged values come from these strings, not from the constant names, so
 * renaming a constant changes nothing that is sent.
 */
package com.aldevex.analytics;

/**
 * The app's named analytics events, each a category and an action (CATEGORY___ACTION).
 */
public enum AnalyticEvent {
    SESSION___FIRST_APP_LAUNCH("session", "first app launch"),
    SESSION___APP_LAUNCH("session", "app launch"),
    MENU___SEND_SHARE_THIS_APP("menu", "send share this app"),
    LDP___OPEN_LDP("ldp", "open ldp"),
    AGENT_BRANDING___SET_BRANDED_AGENT_FROM_LINK("agent branding", "set branded agent from link");

    /**
     * The text that track puts under "category". Together with the action, it forms the event name
     * when no explicit name is given.
     */
    private final String category;
    private final String action;

    AnalyticEvent(String category, String action) {
        this.category = category;
        this.action = action;
    }

    public String getCategory() {
        return category;
    }

    public String getAction() {
        return action;
    }
}
