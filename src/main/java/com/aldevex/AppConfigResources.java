/*
 * Gives names to fourteen consecutive int constants, listed in ASCII sort order with uppercase
 * names first. Callers pass a name instead of a bare number, and Java inlines each value into the
 * classes that read it.
 */
package com.aldevex;

public final class AppConfigResources {
    /**
     * The values step by one from here through the last entry.
     */
    public static final int IS_QA_BUILD = 2131034112;
    public static final int IS_RELEASE_BUILD = 2131034113;
    public static final int REPLACE_BASE_URL = 2131034114;
    public static final int abc_action_bar_embed_tabs = 2131034115;
    public static final int abc_allow_stacked_button_bar = 2131034116;
    public static final int abc_config_actionMenuItemAllCaps = 2131034117;
    public static final int chat_server_enabled = 2131034118;
    public static final int contact_menu_selection = 2131034119;
    public static final int fcm_use_alternate_project = 2131034120;
    public static final int intercom_composer_fits_system_windows = 2131034121;
    public static final int intercom_composer_keyboard_takes_full_screen_in_landscape = 2131034122;
    public static final int intercom_is_two_pane = 2131034123;
    public static final int is_tablet = 2131034124;
    public static final int mtrl_btn_textappearance_all_caps = 2131034125;
}
