/*
 * Static helpers that move fragments in and out of one FragmentManager and keep the toolbar title
 * in step with the back stack by posting TextLabel events on PushEventBus. Back-stack screens go
 * through commitFragment, which names each back-stack entry with the fragment's tag and stores the
 * title as its breadcrumb. onBackPressed and popToTag later read that name and breadcrumb back to
 * find the top fragment and the title to show. Popup dialogs skip the back stack and go through
 * showDialogSimple.
 */
package com.aldevex.fragments;

import android.content.Context;
import android.os.Build;
import android.util.Pair;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.aldevex.AnimationResources;
import com.aldevex.BaseApplication;
import com.aldevex.ViewIds;
import com.aldevex.events.PushEventBus;
import com.aldevex.events.TextLabel;
import logging.util.Logger;

public class FragmentNavigator {

    /**
     * The view ID of the container fragments are placed into; CONTAINER_ID is the same value under
     * a second name.
     */
    public static final int FRAGMENT_CONTAINER_ID = ViewIds.fragment_container;
    public static final int CONTAINER_ID = FRAGMENT_CONTAINER_ID;

    /**
     * A null name with POP_BACK_STACK_INCLUSIVE clears the whole stack synchronously, so the null
     * TextLabel that follows clears the title because no entry remains.
     */
    public static void popAll(FragmentManager fm) {
        fm.popBackStackImmediate((String)null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        PushEventBus.post(new TextLabel(null));
    }

    public static boolean isOffline() {
        return !BaseApplication.isOnline();
    }

    /**
     * Removes and re-adds the same map and list instances; executePendingTransactions forces the
     * removal to finish first, so attachMapAndList adds them to the manager afresh rather than
     * onto instances that are still attached.
     */
    public static void showMapAndList(FragmentManager fm, MraMapFragment map, MraListFragment list) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(list);
        ft.remove(map);
        ft.commit();
        fm.executePendingTransactions();
        attachMapAndList(fm, map, list);
    }

    public static boolean hasFragment(FragmentManager fm, String tag) {
        return findFragment(fm, tag) != null;
    }

    /**
     * Returns true when a fragment with the tag exists, not when removal has finished, because
     * removeFragment commits without executing.
     */
    public static boolean removeFragmentByTag(FragmentManager fm, String tag) {
        return removeFragment(fm, findFragment(fm, tag));
    }

    /**
     * Adds list and map under their TAG constants into the containers their getThemeId() values
     * name; these commits are not executed before this method returns.
     */
    public static void attachMapAndList(FragmentManager fm, MraMapFragment map, MraListFragment list) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(list.getThemeId(), list, MraListFragment.TAG);
        ft.add(map.getThemeId(), map, MraMapFragment.Companion.getTAG());
        ft.commit();

        // When offline the list is added and then detached in a second transaction, so its view is
        // torn down while the fragment stays in the manager.
        if (isOffline()) {
            ft = fm.beginTransaction();
            ft.detach(list);
            ft.commit();
        }
    }

    /**
     * Called before a pop, so it posts the title of the entry that will be on top afterwards. With
     * 3 entries count becomes 2 and the label comes from index 1; with 1 entry count is 0 and the
     * title is cleared; with none count is -1 and nothing is posted.
     */
    private static void publishBackStackChange(FragmentManager fm) {
        int count = fm.getBackStackEntryCount() - 1;
        Logger.log("BackStack entry count = "+count);

        if (count == 0) {
            PushEventBus.post(new TextLabel(null));
        } else if (count > 0) {
            FragmentManager.BackStackEntry top = fm.getBackStackEntryAt(--count);
            PushEventBus.post(new TextLabel(top.getBreadCrumbTitleRes()));
        }
    }

    /**
     * Flag 1 is POP_BACK_STACK_INCLUSIVE, so the entry named tag and every entry above it are
     * popped. Executing the pop before reading the count makes count - 1 the new top entry.
     */
    public static void popToTag(FragmentManager fm, String tag) {
        fm.popBackStack(tag, 1);
        fm.executePendingTransactions();
        int count = fm.getBackStackEntryCount();
        if (count == 0) {
            PushEventBus.post(new TextLabel(null));
        } else {
            PushEventBus.post(new TextLabel(fm.getBackStackEntryAt(count - 1).getBreadCrumbTitleRes()));
        }
    }

    /**
     * A theme ID of -9999 or an alert dialog is shown as a floating dialog. Anything else is
     * committed into its theme container, and it goes on the back stack, with the transitions as
     * shared elements, only when showsActionBar() is true.
     */
    @SafeVarargs
    public static void showDialogWithTransition(FragmentManager fm, BaseDialogFragment dialog, Pair<View, String>... transitions) {

        int titleResId = dialog.getTitleResId();

        if (dialog.getThemeId() == -9999 || dialog.isAlertDialog()) {
            showDialogSimple(fm, dialog, titleResId);
        } else {
            commitFragment(fm, dialog, dialog.getDialogTag(), dialog.getThemeId(), titleResId, dialog.showsActionBar(), transitions);
        }
    }

    /**
     * Adds the fragment without the back stack, so no breadcrumb title is stored and no TextLabel
     * is posted.
     */
    public static void addFragment(FragmentManager fm, BaseDialogFragment dialog) {
        commitFragment(fm, dialog, dialog.getDialogTag(), dialog.getThemeId(), dialog.getTitleResId(), false);
    }

    public static void showDialog(FragmentManager fm, BaseDialogFragment dialog) {
        showDialogSimple(fm, dialog, dialog.getTitleResId());
    }

    /**
     * A null manager or dialog is ignored. A title ID of 0 leaves the dialog title untouched; any
     * other ID is resolved through the application context.
     */
    private static void showDialogSimple(FragmentManager fm, BaseDialogFragment dialog, int titleResId) {
        if (fm == null || dialog == null) {
            return;
        }

        if (titleResId != 0) {
            Context context = BaseApplication.getApp();
            String title = context.getString(titleResId);
            dialog.setDialogTitle(title);
        }

        dialog.setAlertDialog(true);
        dialog.show(fm, dialog.getDialogTag());
    }

    /**
     * A container ID of -1 leaves nowhere to place the fragment, so nothing is committed.
     */
    @SafeVarargs
    private static void commitFragment(FragmentManager fm, Fragment fragment, String tag, int containerId, int titleResId, boolean addToBackStack, Pair<View, String>... transitions) {
        if (containerId == -1) {
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();

        if (addToBackStack) {
            // Shared-element transitions need API 21. When no transitions are given, or on older
            // devices, the open and close animations are used for both push and pop.
            if (transitions != null && transitions.length > 0 && Build.VERSION.SDK_INT >= 21) {
                for (Pair<View, String> transition : transitions) {
                    ft.addSharedElement(transition.first, transition.second);
                }
            } else {
                ft.setCustomAnimations(AnimationResources.fragment_open, AnimationResources.fragment_close, AnimationResources.fragment_open, AnimationResources.fragment_close);
            }

            // The entry name equals the fragment tag, which onBackPressed relies on to find the
            // top fragment. The breadcrumb title is what popToTag and publishBackStackChange post
            // later.
            ft.addToBackStack(tag);
            ft.setBreadCrumbTitle(titleResId);
            ft.replace(containerId, fragment, tag);

            PushEventBus.post(new TextLabel(titleResId));
        } else {
            ft.add(containerId, fragment, tag);
        }

        ft.commit();
        // Executing at once makes the new fragment findable by tag and keeps the logged count
        // current when this returns.
        fm.executePendingTransactions();

        Logger.log("BackStack entry count = " + fm.getBackStackEntryCount());
    }

    private static boolean removeFragment(FragmentManager fm, Fragment fragment) {
        if (fragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment);
            ft.commit();
            return true;
        }

        return false;
    }

    /**
     * The top fragment gets the first chance to consume the press; only if it declines is the
     * title updated and the stack popped. popBackStackImmediate returns false when the stack was
     * empty, so the caller can handle the press itself.
     */
    public static boolean onBackPressed(FragmentManager fm) {
        int backStackCount = fm.getBackStackEntryCount();
        Fragment currentFragment;

        // Let the top fragment consume the back press first
        if (backStackCount > 0) {
            FragmentManager.BackStackEntry top = fm.getBackStackEntryAt(backStackCount - 1);
            if (top != null) {
                currentFragment = findFragment(fm, top.getName());

                if (currentFragment != null) {
                    if (currentFragment instanceof BaseDialogFragment) {
                        if (((BaseDialogFragment) currentFragment).onBackPressed()) {
                            return true;
                        }
                    } else if (currentFragment instanceof BaseFragment) {
                        if (((BaseFragment) currentFragment).onBackPressed()) {
                            return true;
                        }
                    }
                }
            }
        }

        publishBackStackChange(fm);
        return fm.popBackStackImmediate();
    }

    /**
     * The cast is unchecked, so T is whatever the caller expects; a fragment of another type under
     * the tag fails with ClassCastException at the caller's assignment. A null manager gives null.
     */
    public static <T extends Fragment> T findFragment(FragmentManager fm, String tag) {
        if (fm != null) {
            return (T) fm.findFragmentByTag(tag);
        }

        return null;
    }
}
