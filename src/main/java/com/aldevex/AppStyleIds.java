/*
 * Republishes four dialog and theme style ids from R as public constants, so other code can refer
 * to them by these names.
 */
package com.aldevex;

/**
 * Style resource ids, equal to the generated R ids.
 */
public final class AppStyleIds {
    public static final int FragmentDialog = R.style.FragmentDialog;
    public static final int FragmentDialog_Alert = R.style.FragmentDialog_Alert;
    public static final int Theme_AlertDialog = R.style.Theme_AlertDialog;
    public static final int Theme_Base_ListingDetails_Action = R.style.Theme_Base_ListingDetails_Action;
}
