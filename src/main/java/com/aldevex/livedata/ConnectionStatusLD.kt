/*
 * Exposes whether a cellular or Wi-Fi network is available as a LiveData of ConnectionStatus. The
 * network callback is registered in onActive and unregistered in onInactive, so these two calls
 * must stay paired. Each callback event posts a new status through postValue.
 */
package com.aldevex.livedata

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import androidx.lifecycle.LiveData

class ConnectionStatusLD(val applicationContext: Context?) : LiveData<ConnectionStatusLD.ConnectionStatus>() {
    private val networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()

    /**
     * Resolved on the first read of connectivityManager. It yields null when the context is null
     * or the service is not a ConnectivityManager, and then registering and unregistering the
     * callback are skipped.
     */
    private val connectivityManagerDelegate: Lazy<ConnectivityManager?> = lazy {
        applicationContext?.getSystemService(Context.CONNECTIVITY_SERVICE).let {
            if (it is ConnectivityManager) {
                it
            } else {
                null
            }
        }
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            postValue(ConnectionStatus(true))
        }

        override fun onUnavailable() {
            super.onUnavailable()
            postValue(ConnectionStatus(false))
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            postValue(ConnectionStatus(false))
        }
    }

    override fun onActive() {
        super.onActive()
        // Nothing is posted before the first callback event, so observers see no value until then.
        connectivityManager?.registerNetworkCallback(networkRequest, networkCallback)
    }

    override fun onInactive() {
        super.onInactive()
        connectivityManager?.unregisterNetworkCallback(networkCallback)
    }

    private val connectivityManager: ConnectivityManager? get() = connectivityManagerDelegate.value

    data class ConnectionStatus(val connected: Boolean)

}
