/*
 * Asks the NetworkService for its Gson instance on every get and rejects a null result with
 * checkNotNull.
 */
package com.aldevex.network;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class GsonProvider implements Factory<Gson> {

    private final NetworkService networkService;

    public GsonProvider(NetworkService networkService) {
        this.networkService = networkService;
    }

    @Override
    public Gson get() {
        // No caching here; the component's DoubleCheck wrapper ensures Retrofit and other users
        // share one Gson.
        return provideGson(networkService);
    }

    public static GsonProvider create(NetworkService networkService) {
        return new GsonProvider(networkService);
    }

    public static Gson provideGson(NetworkService instance) {
        return Preconditions.checkNotNull(instance.provideGson(), "Cannot return null from a non-@Nullable @Provides method");
    }

}
