/*
 * Prepares the Robolectric application before BaseApplication's own startup runs. It grants the
 * normal permissions, initialises Firebase and attaches Picasso's content provider, and calls
 * super.onCreate last so that the app code finds all of them in place.
 */
package com.aldevex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ProviderInfo;

import com.google.firebase.FirebaseApp;
import com.squareup.picasso.PicassoProvider;

/**
 * The device's part that Robolectric leaves out: an installed app holds its manifest's normal
 * permissions before it starts, and the manifest's providers (Firebase's init provider, Picasso's)
 * have been created. Robolectric uses this class (Test + the manifest's application) in place of
 * BaseApplication in tests and the start.
 */
public class TestBaseApplication extends BaseApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.FOREGROUND_SERVICE);
        FirebaseApp.initializeApp(this);
        ProviderInfo picasso = new ProviderInfo();
        // The authority is the package name plus Picasso's suffix; attachInfo runs the provider's
        // onCreate with this context.
        picasso.authority = getPackageName() + ".com.squareup.picasso";
        new PicassoProvider().attachInfo(this, picasso);
        super.onCreate();
    }
}
