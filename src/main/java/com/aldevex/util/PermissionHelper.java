/*
 * Checks runtime permissions and requests them from an Activity or a Fragment. When the caller
 * gives a reason, it first shows it in a dialog if a permission was never asked or the platform
 * recommends a rationale. The names of asked permissions go into a string set under
 * "permissionsAsked" in BaseApplication preferences. The request methods check that set with
 * wasPermissionAsked before updating it through markPermissionAsked. requirePermissions does not
 * prompt; it only throws for whatever is not yet granted.
 */
package com.aldevex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.aldevex.BaseApplication;
import com.aldevex.StringResources;
import com.aldevex.exceptions.PermissionDeniedException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PermissionHelper {

    /**
     * Collects every permission not granted and throws them together in one
     * PermissionDeniedException. Returns normally when all are granted or none are passed.
     */
    public static void requirePermissions(String... permissions) throws PermissionDeniedException {
        List<String> missingPermissions = new ArrayList<>();

        for (String permission : permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(BaseApplication.getApp(), permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }

        if (missingPermissions.size() > 0) {
            String[] missingPermissionsArray = missingPermissions.toArray(new String[missingPermissions.size()]);
            throw new PermissionDeniedException(missingPermissionsArray);
        }
    }

    private static void markPermissionAsked(String permission) {
        SharedPreferences settings = BaseApplication.getPreferences();
        // A missing set is treated as empty, and the new name is added to a copy.
        Set<String> permissionsAskedSet = settings.getStringSet("permissionsAsked", null);
        if (permissionsAskedSet == null) {
            permissionsAskedSet = new HashSet<>();
        } else {
            // the stored set must not be modified in place, or the change is not persisted
            permissionsAskedSet = new HashSet<>(permissionsAskedSet);
        }
        permissionsAskedSet.add(permission);
        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet("permissionsAsked", permissionsAskedSet);
        editor.apply();
    }

    public static void requestPermissions(final Activity activity, String reason, final int requestCode, final String... permissions) {
        boolean explanationRequired = false;

        for (String permission : permissions) {
            // Each permission is checked before it is marked, so a first-time request still counts
            // as needing an explanation. Every permission is marked even if the dialog is never
            // answered.
            if (!PermissionHelper.wasPermissionAsked(permission) || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                explanationRequired = true;
            }
            PermissionHelper.markPermissionAsked(permission);
        }

        // An empty or null reason skips the dialog even when an explanation would apply.
        if (explanationRequired && !TextUtils.isEmpty(reason)) {
            new AlertDialog.Builder(activity)
                    .setTitle("Improve Your Experience")
                    .setMessage(reason)
                    .setPositiveButton(StringResources.okay, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancelling the dialog go on to the system request, so
                            // the explanation never blocks it.
                            ActivityCompat.requestPermissions(activity, permissions, requestCode);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            ActivityCompat.requestPermissions(activity, permissions, requestCode);
                        }
                    })
                    .create()
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /**
     * Same flow as the Activity version, but the system request goes through the fragment, so its
     * result is delivered to the fragment's onRequestPermissionsResult. The dialog uses the
     * fragment's host activity as its context.
     */
    public static void requestPermissions(final Fragment fragment, String reason, final int requestCode, final String... permissions) {
        boolean explanationRequired = false;
        for (String permission : permissions) {
            if (!PermissionHelper.wasPermissionAsked(permission) || fragment.shouldShowRequestPermissionRationale(permission)) {
                explanationRequired = true;
            }
            PermissionHelper.markPermissionAsked(permission);
        }

        if (explanationRequired && !TextUtils.isEmpty(reason)) {
            new AlertDialog.Builder(fragment.getActivity())
                    .setTitle("Improve Your Experience")
                    .setMessage(reason)
                    .setPositiveButton(StringResources.okay, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fragment.requestPermissions(permissions, requestCode);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            fragment.requestPermissions(permissions, requestCode);
                        }
                    })
                    .create()
                    .show();
        } else {
            fragment.requestPermissions(permissions, requestCode);
        }
    }

    /**
     * Returns false when nothing has been recorded yet.
     */
    public static boolean wasPermissionAsked(String permission) {
        SharedPreferences settings = BaseApplication.getPreferences();
        Set<String> permissionsAskedSet = settings.getStringSet("permissionsAsked", null);
        if (permissionsAskedSet == null) {
            permissionsAskedSet = new HashSet<>();
        }
        return permissionsAskedSet.contains(permission);
    }
}
