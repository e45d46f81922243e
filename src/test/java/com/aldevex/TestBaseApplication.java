package com.aldevex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.google.firebase.FirebaseApp;

/**
 * The device's part that Robolectric leaves out: an installed app holds its manifest's normal
 * permissions before it starts, and the manifest's Firebase init provider has set up the default
 * Firebase app. Robolectric uses this class (Test + the manifest's application) in place of
 * BaseApplication in tests and the start.
 */
public class TestBaseApplication extends BaseApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.FOREGROUND_SERVICE);
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
