/*
 * Receives the result of the asynchronous security provider update started in onCreate; success
 * does nothing and failure only logs an error.
 */
package com.aldevex

import android.content.Intent
import com.google.android.gms.security.ProviderInstaller
import timber.log.Timber

internal class SslProviderInstallListener : ProviderInstaller.ProviderInstallListener
{
    override fun onProviderInstalled()
    {
    }

    override fun onProviderInstallFailed(i: Int, intent: Intent?)
    {
        Timber.e("Error installing any missing SSL or TSL providers")
    }
}
