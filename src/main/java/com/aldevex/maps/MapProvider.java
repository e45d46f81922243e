/*
 * Decides whether maps can run and builds the map screen's entry points. resolveMapProvider gets a
 * status from getPlayServicesStatus, which requires a GL ES version of at least 131072 and the
 * com.android.vending package before asking Google Play services, and reports 1 when the
 * com.google.android.maps shared library is absent. Depending on that code it may show an install
 * or an error dialog, yet it returns GOOGLE_MAPS_V2 in every case. getMapActivityClass and
 * createMapIntent pick the map activity name from BrandConfig the same way, and the intent also
 * carries saved or default search criteria.
 */
package com.aldevex.maps;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;

import com.google.android.gms.common.GoogleApiAvailability;
import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.StringResources;
import com.aldevex.config.BrandConfig;
import com.aldevex.fragments.MraMapFragment;
import com.aldevex.maps.googlev2.GoogleV2MapFragment;
import com.aldevex.search.SortField;

public class MapProvider {
    public enum MapProviderType {
        GOOGLE_MAPS_V2
    }

    public static MapProviderType resolveMapProvider(Context context, OnCancelListener listener) {

        MapProviderType mapType = MapProviderType.GOOGLE_MAPS_V2;

        //make sure Google Play Services are installed...
        int code = getPlayServicesStatus(context, GoogleApiAvailability.getInstance());
        // Codes 0 and 2 continue without a dialog, 1 and 3 get the install dialog, and any other
        // code, including the 9 set when a device check fails, gets the error dialog. show() does
        // not block, so the method returns while a dialog is still open.
        switch (code) {
            case 2:
            case 0:
                break;

            case 1:
            case 3:
                showInstallMapsDialog(context, listener);
                break;

            default:
                showMapsErrorDialog(context, listener);
                break;
        }

        return mapType;
    }

    private static boolean hasMapsLibrary(Context context) {
        PackageManager pm = context.getPackageManager();
        String[] sharedLibraryNames = pm.getSystemSharedLibraryNames();
        // A null list from the package manager counts as the library being absent.
        if (sharedLibraryNames == null) return false;
        for (String lib : sharedLibraryNames) {
            if ("com.google.android.maps".equals(lib)) return true;
        }
        return false;
    }

    private static boolean supportsOpenGlEs2(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager
                .getDeviceConfigurationInfo();
        // reqGlEsVersion is compared as a plain integer, so any value at or above 131072 passes.
        return configurationInfo.reqGlEsVersion >= 131072;
    }

    private static boolean isPlayStoreInstalled(Context context) {
        try {
            // Only existence matters here: NameNotFoundException means the package is not
            // installed.
            context.getPackageManager().getPackageInfo(
                    "com.android.vending", 0);
            return true;
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    private static void showInstallMapsDialog(final Context context, OnCancelListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(StringResources.install_maps_dialog_title);
        alert.setMessage(StringResources.install_maps_dialog_message);
        // Only an install button is offered. If the dialog is cancelled instead, the listener
        // passed in is called.
        alert.setPositiveButton(StringResources.google_maps_install_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "market://details?id=com.google.android.apps.maps"));
                context.startActivity(intent);
            }
        });
        alert.setOnCancelListener(listener);
        alert.show();
    }

    private static void showMapsErrorDialog(final Context context, final OnCancelListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(StringResources.google_maps_error_dialog_title);
        alert.setMessage(StringResources.google_maps_error_dialog_message);
        alert.setPositiveButton(StringResources.google_maps_close_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Close goes to the same cancel listener, so callers handle close and cancel
                // alike.
                listener.onCancel(dialogInterface);
            }
        });
        alert.setNegativeButton(StringResources.google_maps_check_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "market://details?id=com.google.android.apps.maps"));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app can open the store link; handle it the same way as closing.
                    listener.onCancel(dialogInterface);
                }
            }
        });
        alert.setOnCancelListener(listener);
        alert.show();
    }

    private static int getPlayServicesStatus(Context context, GoogleApiAvailability googleApi) {
        int status;
        // Play services is queried only when both device checks pass; otherwise status 9 is used,
        // which resolveMapProvider treats as an error.
        if (supportsOpenGlEs2(context) && isPlayStoreInstalled(context)) {
            status = googleApi.isGooglePlayServicesAvailable(context);
            if (status == 0) {
                // check for the maps library
                if (!hasMapsLibrary(context)) {
                    // A success result still becomes 1 when the maps library is missing, which
                    // leads to the install dialog.
                    status = 1;
                }
            }
        } else {
            status = 9;
        }
        return status;
    }

    public static MraMapFragment createMapFragment(MapProviderType providerType) {
        if (providerType == MapProviderType.GOOGLE_MAPS_V2) {
            return new GoogleV2MapFragment();
        }
        return null;  //The map provider requested is not known.
    }

    public static Class getMapActivityClass() throws ClassNotFoundException {
        BrandConfig config = BrandConfig.getInstance();
        // The name is resolved in this order: an explicit mraMapName value, else
        // MapMlsSwitchingActivity when mraMlsSwitchingEnabled is true, else MapActivity. It is
        // then prefixed with activities. and passed to BaseApplication.findClass.
        String mapName = config.hasKey("mraMapName") ?
                BrandConfig.getInstance().getString("mraMapName") :
                config.getBoolean("mraMlsSwitchingEnabled") ?
                        "MapMlsSwitchingActivity" :
                        "MapActivity";
        String mapClassString = String.format("activities.%s", mapName);
        return BaseApplication.findClass(mapClassString);
    }

    public static Intent createMapIntent(Context currentContext) throws ClassNotFoundException {

        BrandConfig config = BrandConfig.getInstance();
        String mapName = config.hasKey("mraMapName") ?
                BrandConfig.getInstance().getString("mraMapName") :
                config.getBoolean("mraMlsSwitchingEnabled") ?
                        "MapMlsSwitchingActivity" :
                        "MapActivity";

        BaseApplication app = BaseApplication.getApp();

        String mapClassString = String.format("activities.%s", mapName);
        Intent intent = new Intent(currentContext, BaseApplication.findClass(mapClassString));
        FilterCriteria filterCriteria = app.getSavedSearchCriteria();
        // Without saved criteria, a fresh set is used with the defaults, sorted by Price
        // descending, and with an empty search text.
        if (filterCriteria == null) {
            filterCriteria = new FilterCriteria();
            filterCriteria.setDefaults();
            filterCriteria.addSort("Price", SortField.SortOrder.DESCENDING);
            filterCriteria.setSearchText("");
        }
        intent.putExtra("com.aldevex.FILTER_CRITERIA", filterCriteria);
        // If the map activity is already in the task, the activities above it are closed rather
        // than a new copy being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}
