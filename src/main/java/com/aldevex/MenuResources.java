/*
 * Six consecutive int constants in sorted name order, copied into any caller as compile-time
 * values.
 */
package com.aldevex;

public final class MenuResources {
    public static final int menu_edit_photos = 2131558400;
    public static final int menu_map = 2131558401;
    public static final int menu_pdf_viewer = 2131558402;
    public static final int menu_saved_searches = 2131558403;
    public static final int uv_forum = 2131558404;
    public static final int uv_portal = 2131558405;
}
