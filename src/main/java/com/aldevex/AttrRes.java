/*
 * Republishes, as Java constants read from R, the theme attribute ids for several custom view
 * styles, the three state attributes and colorControlNormal.
 */
package com.aldevex;

/**
 * Attribute resource ids, equal to the generated R ids.
 */
public final class AttrRes {
    /**
     * Each constant is assigned from R when the class initialises, so it carries the generated id
     * of the same build.
     */
    public static final int colorControlNormal = R.attr.colorControlNormal;
    public static final int contactChipStyle = R.attr.contactChipStyle;
    public static final int contactInfoViewStyle = R.attr.contactInfoViewStyle;
    public static final int headerViewStyle = R.attr.headerViewStyle;
    public static final int mlsChangedViewStyle = R.attr.mlsChangedViewStyle;
    public static final int navigationBarStyle = R.attr.navigationBarStyle;
    public static final int progressTextViewStyle = R.attr.progressTextViewStyle;
    public static final int stateOne = R.attr.stateOne;
    public static final int stateThree = R.attr.stateThree;
    public static final int stateTwo = R.attr.stateTwo;
    public static final int statusBarStyle = R.attr.statusBarStyle;
}
