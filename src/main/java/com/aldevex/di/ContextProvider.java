/*
 * Supplies the Context held by an ApplicationModule on each get and rejects a null result with
 * checkNotNull.
 */
package com.aldevex.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextProvider implements Factory<Context> {

    private final ApplicationModule module;

    public ContextProvider(ApplicationModule module) {
        this.module = module;
    }

    @Override
    public Context get() {
        // The module is asked on every call; the single shared Context comes from the DoubleCheck
        // wrapper in AppComponentImpl.
        return provideContext(module);
    }

    public static ContextProvider create(ApplicationModule module) {
        return new ContextProvider(module);
    }

    public static Context provideContext(ApplicationModule instance) {
        return Preconditions.checkNotNull(instance.provideContext(), "Cannot return null from a non-@Nullable @Provides method");
    }

}
