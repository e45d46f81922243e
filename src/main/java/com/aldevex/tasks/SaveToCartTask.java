/*
 * Adds a listing to a cart through MraApiRouter off the main thread and posts the outcome as a
 * SaveToEvent, with a null error on success. The customer cart id is the listing's alternate uid
 * or its MLS value, depending on config. The cross-property cart id comes from the first execute
 * argument, or else from the value read from config at construction. isCrossCartError recognises
 * the mismatch error, and showCrossCartPrompt lets the user retry with the cross-property cart.
 */
package com.aldevex.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.MraApiRouter;
import com.aldevex.apis.matrix.MatrixApiException;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.PushEventBus;
import com.aldevex.events.SaveToEvent;
import com.aldevex.search.HomeAnnotation;

public class SaveToCartTask extends AsyncTask<String, Void, Exception> {

    /**
     * A non-empty id makes analytics log a contact cart save instead of a plain cart save.
     */
    String agentId;
    HomeAnnotation listing;
    /**
     * Read once at construction, not on each run.
     */
    String crossCartId;

    public SaveToCartTask(String agentId, HomeAnnotation listing) {
        this.agentId = agentId;
        this.listing = listing;
        crossCartId = BrandConfig.getInstance()
                .getString("mraMatrixCrossPropertyCartId");
    }

    /**
     * Returns false for null or for any exception other than a MatrixApiException.
     */
    public static boolean isCrossCartError(Exception exception) {
        return exception instanceof MatrixApiException && ((MatrixApiException)exception).isCrossCartException();
    }

    @Override
    protected Exception doInBackground(String... params) {
        Exception error = null;
        BrandConfig config = BrandConfig.getInstance();
        String customerCartId = config
                .getBoolean("mraSaveToCartWithAlternateId") ?
                listing.getAlternateUid() : listing.getMls();
        // Calling execute() with no arguments, or with a null first argument, falls back to
        // crossCartId.
        String crossPropertyCartId = params != null && params.length != 0 && params[0] != null
                ? params[0] : crossCartId;
        try {
            MraApiRouter api = MraApiRouter.getInstance();
            api.addToCart(listing, customerCartId, agentId, crossPropertyCartId);
        } catch (Exception ex) {
            // Any failure is captured and posted in the event rather than thrown.
            error = ex;
        }
        return error;
    }

    @Override
    public void onPostExecute(Exception error) {
        // Analytics are tracked only on success, but the event below is posted in both cases.
        if(error == null) {
            HsAnalytics.trackWithAnnotation("mls integration",
                    !TextUtils.isEmpty(agentId)
                            ? "add listing to contact cart"
                            : "add listing to cart", null,
                    null, null, listing);
        }

        PushEventBus.post(new SaveToEvent(error, agentId, listing, 1));
    }

    /**
     * Needs a Context that can show a dialog. Choosing "Yes" starts a new task with the same agent
     * and listing, passing its configured cross cart id; "Cancel" does nothing.
     */
    public static void showCrossCartPrompt(Context context, final String agentId, final HomeAnnotation listing) {
        new AlertDialog.Builder(context)
                .setTitle("Type Mismatch")
                .setMessage("The property type and cart type don't match. " +
                        "Would you like to save this property to your Cross Property Cart?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SaveToCartTask task = new SaveToCartTask(agentId, listing);
                        task.execute(task.crossCartId);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }
}
