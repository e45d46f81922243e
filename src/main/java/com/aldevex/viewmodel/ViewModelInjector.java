package com.aldevex.viewmodel;

import com.aldevex.livedata.ConnectionStatusLD;
import com.aldevex.network.NetworkService;

/**
 * Sets NetworkViewModel fields directly, so those fields must stay reachable from this package.
 */
public final class ViewModelInjector implements dagger.MembersInjector<NetworkViewModel> {
    // The component calls the static inject methods with its own providers; this instance holds none.
    @Override
    public void injectMembers(NetworkViewModel instance) {}

    public static void injectConnectionStatus(NetworkViewModel networkViewModel, ConnectionStatusLD connectionStatusLD) {
        networkViewModel.connectionStatusLD = connectionStatusLD;
    }

    public static void injectDependency(NetworkViewModel networkViewModel, NetworkService networkService) {
        networkViewModel.networkService = networkService;
    }
}
