/*
 * Builds Retrofit from the NetworkService module, using Gson and OkHttpClient resolved from their
 * own providers at the moment get is called.
 */
package com.aldevex.network;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class RetrofitProvider implements Factory<Retrofit> {

    private final NetworkService networkService;
    private final Provider<Gson> gsonProvider;
    private final Provider<OkHttpClient> okHttpProvider;

    public RetrofitProvider(
            NetworkService networkService,
            Provider<Gson> gsonProvider,
            Provider<OkHttpClient> okHttpProvider
    ) {
        this.networkService = networkService;
        this.gsonProvider = gsonProvider;
        this.okHttpProvider = okHttpProvider;
    }

    @Override
    public Retrofit get() {
        // Gson is resolved before OkHttpClient because Java evaluates arguments left to right.
        // Through the component, each provider yields its cached singleton.
        return provideRetrofit(
                networkService,
                gsonProvider.get(),
                okHttpProvider.get()
        );
    }

    public static RetrofitProvider create(
            NetworkService networkService,
            Provider<Gson> gsonProvider,
            Provider<OkHttpClient> okHttpProvider
    ) {
        return new RetrofitProvider(networkService, gsonProvider, okHttpProvider);
    }

    public static Retrofit provideRetrofit(
            NetworkService instance,
            Gson gson,
            OkHttpClient okHttpClient
    ) {
        // A null Retrofit from the module fails here with the message, rather than later when the
        // API is created.
        return Preconditions.checkNotNull(instance.provideRetrofit(gson, okHttpClient), "Cannot return null from a non-@Nullable @Provides method");
    }

}
