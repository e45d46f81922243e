/*
 * Runs the save-to-cart flow for a listing. showSaveToDialog opens a popup at a view, and the
 * chosen item opens either the cart picker or the contact picker with a picker event that carries
 * the listing. The picker's choice and SaveToCartTask's result return as SaveToEvents that the
 * host passes to handleSaveToEvent. That method closes the open picker, starts the task and shows
 * its outcome.
 */
package com.aldevex.apis.savelists;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.aldevex.events.SaveToEvent;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.MlsCartsDialogFragment;
import com.aldevex.fragments.MyContactsFragment;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.SaveToCartTask;

/**
 * Saving a listing to an MLS cart (agent brands): the user picks one of their carts or a
 * contact, the listing is added through SaveToCartTask, and its result is shown.
 *
 * SaveToEvent types: 0 opens a picker with the listing, 4 is a pick (the picked cart's or
 * contact's id travels as the message), 1 is SaveToCartTask's result (the contact's id as the
 * message, with the error if it failed).
 */
public class SaveToListHelper {

    /**
     * Event types shared with the pickers and SaveToCartTask; the values must match what they
     * post.
     */
    static final int TYPE_PICKER = 0;
    static final int TYPE_RESULT = 1;
    static final int TYPE_PICKED = 4;

    /**
     * Menu item ids that tell the two popup entries apart in the click listener.
     */
    static final int MENU_MY_CART = 1;
    static final int MENU_CONTACT_CART = 2;

    /**
     * Offers "My Cart" (the user's carts) and "A Contact's Cart" (the user's contacts) at the
     * anchor.
     */
    public static void showSaveToDialog(final Activity activity, View anchor, final HomeAnnotation annotation) {
        // Both pickers are fragment dialogs that need a support FragmentManager, so other
        // activities get no menu.
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        final FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        PopupMenu menu = new PopupMenu(activity, anchor);
        menu.getMenu().add(0, MENU_MY_CART, 0, "Save to My Cart");
        menu.getMenu().add(0, MENU_CONTACT_CART, 1, "Save to a Contact's Cart");
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The same picker event goes to either dialog, which sends it back as a pick with
                // the chosen id.
                SaveToEvent event = new SaveToEvent(annotation, TYPE_PICKER);
                if (item.getItemId() == MENU_MY_CART) {
                    FragmentNavigator.showDialog(fm, MlsCartsDialogFragment.withSaveToEvent(event));
                } else {
                    FragmentNavigator.showDialog(fm, MyContactsFragment.newInstanceFromEvent(event));
                }
                return true;
            }
        });
        menu.show();
    }

    public static void handleSaveToEvent(Activity activity, FragmentManager fm, SaveToEvent event) {
        HomeAnnotation listing = event.getAnnotation();
        if (event.getType() == TYPE_PICKED) {
            String pickedId = event.getMessage();
            // Which picker is still open decides what the picked id means; if both are open, the
            // contact picker wins, and if neither is, the pick is dropped.
            Fragment contacts = fm.findFragmentByTag(MyContactsFragment.TAG);
            Fragment carts = fm.findFragmentByTag(MlsCartsDialogFragment.TAG);
            if (contacts != null) {
                dismiss(contacts);
                // A contact's id goes to the constructor, so the listing is saved to that
                // contact's cart.
                new SaveToCartTask(pickedId, listing).execute();
            } else if (carts != null) {
                dismiss(carts);
                // The picked cart replaces the brand's cross property cart.
                new SaveToCartTask(null, listing).execute(pickedId);
            }
        } else if (event.getType() == TYPE_RESULT) {
            Exception error = event.getError();
            // A null error means SaveToCartTask succeeded.
            if (error == null) {
                Toast.makeText(activity, "The property was saved to the cart.", Toast.LENGTH_LONG).show();
            } else if (SaveToCartTask.isCrossCartError(error)) {
                // Passes the event's message, the contact's id, so the prompt can retry for the
                // same contact.
                SaveToCartTask.showCrossCartPrompt(activity, event.getMessage(), listing);
            } else {
                // Uses the server's text when there is one, and a generic message otherwise.
                String message = error.getMessage();
                new AlertDialog.Builder(activity)
                        .setTitle("Error")
                        .setMessage(!TextUtils.isEmpty(message) ? message : "The property could not be saved to the cart.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    }

    private static void dismiss(Fragment fragment) {
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }
}
