/*
 * Dagger factory that builds a new ConnectionStatusLD from the Context its provider gives, on
 * every call to get. It holds no instance itself, so whether the app shares one instance depends
 * on the scope the component binds it in.
 */
package com.aldevex.livedata;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for the connection status LiveData of the application context.
 */
public final class ConnectionStatusFactory implements Factory<ConnectionStatusLD> {

    private final Provider<Context> contextProvider;

    public ConnectionStatusFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public ConnectionStatusLD get() {
        return new ConnectionStatusLD(contextProvider.get());
    }

    public static ConnectionStatusFactory create(Provider<Context> contextProvider) {
        return new ConnectionStatusFactory(contextProvider);
    }
}
