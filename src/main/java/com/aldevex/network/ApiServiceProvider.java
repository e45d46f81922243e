/*
 * Produces the NetworkServiceAPI by handing a Retrofit instance to NetworkService.provideAPI and
 * rejecting a null result.
 */
package com.aldevex.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiServiceProvider implements Factory<NetworkServiceAPI> {

    private final NetworkService networkService;
    private final Provider<Retrofit> retrofitProvider;

    public ApiServiceProvider(NetworkService networkService, Provider<Retrofit> retrofitProvider) {
        this.networkService = networkService;
        this.retrofitProvider = retrofitProvider;
    }

    @Override
    public NetworkServiceAPI get() {
        // Retrofit is resolved on each get. Through the component's DoubleCheck provider, this is
        // the shared instance, and building it on demand builds Gson and OkHttpClient first.
        return provideApiService(networkService, retrofitProvider.get());
    }

    public static ApiServiceProvider create(NetworkService networkService, Provider<Retrofit> retrofitProvider) {
        return new ApiServiceProvider(networkService, retrofitProvider);
    }

    /**
     * The API comes from the module method with the given Retrofit, so it uses that instance's
     * converter and client.
     */
    public static NetworkServiceAPI provideApiService(NetworkService instance, Retrofit retrofit) {
        return Preconditions.checkNotNull(instance.provideAPI(retrofit), "Cannot return null from a non-@Nullable @Provides method");
    }

}
