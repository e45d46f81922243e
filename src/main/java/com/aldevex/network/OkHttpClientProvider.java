/*
 * Asks the NetworkService for its OkHttpClient on every get and rejects a null result with
 * checkNotNull.
 */
package com.aldevex.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class OkHttpClientProvider implements Factory<OkHttpClient> {

    private final NetworkService networkService;

    public OkHttpClientProvider(NetworkService networkService) {
        this.networkService = networkService;
    }

    @Override
    public OkHttpClient get() {
        return provideOkHttpClient(networkService);
    }

    public static OkHttpClientProvider create(NetworkService networkService) {
        return new OkHttpClientProvider(networkService);
    }

    public static OkHttpClient provideOkHttpClient(NetworkService instance) {
        // The module method is provideClient, not provideOkHttpClient. The single shared client
        // comes from the DoubleCheck wrapper in AppComponentImpl.
        return Preconditions.checkNotNull(instance.provideClient(), "Cannot return null from a non-@Nullable @Provides method");
    }

}
