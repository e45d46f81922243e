/*
 * Returns the builder's own NetworkService after storing the resolved NetworkServiceAPI in it. The
 * service object therefore acts both as the module that builds the networking chain and as the
 * injected dependency.
 */
package com.aldevex.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ServiceProvider implements Factory<NetworkService> {

    private final NetworkService networkService;
    private final Provider<NetworkServiceAPI> apiServiceProvider;

    public ServiceProvider(NetworkService networkService, Provider<NetworkServiceAPI> apiServiceProvider) {
        this.networkService = networkService;
        this.apiServiceProvider = apiServiceProvider;
    }

    @Override
    public NetworkService get() {
        // Resolving the API here builds the whole Retrofit chain before the service is handed out.
        return provideService(networkService, apiServiceProvider.get());
    }

    public static ServiceProvider create(NetworkService networkService, Provider<NetworkServiceAPI> apiServiceProvider) {
        return new ServiceProvider(networkService, apiServiceProvider);
    }

    public static NetworkService provideService(NetworkService instance, NetworkServiceAPI api) {
        // setApi changes the passed instance in place. A null instance fails here in setApi before
        // the null check runs, so the check always sees a non-null value.
        instance.setApi(api);
        return Preconditions.checkNotNull(instance, "Cannot return null from a non-@Nullable @Provides method");
    }

}
