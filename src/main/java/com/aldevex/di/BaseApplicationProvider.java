/*
 * Supplies the BaseApplication held by an ApplicationModule. Each get asks the module again, and a
 * null result is rejected by checkNotNull with the given message.
 */
package com.aldevex.di;

import com.aldevex.BaseApplication;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class BaseApplicationProvider implements Factory<BaseApplication> {

    private final ApplicationModule module;

    public BaseApplicationProvider(ApplicationModule module) {
        this.module = module;
    }

    @Override
    public BaseApplication get() {
        // No caching happens here; AppComponentImpl wraps this factory in DoubleCheck, so the
        // module is asked only once.
        return provideApplication(module);
    }

    public static BaseApplicationProvider create(ApplicationModule module) {
        return new BaseApplicationProvider(module);
    }

    public static BaseApplication provideApplication(ApplicationModule instance) {
        return Preconditions.checkNotNull(instance.provideApplication(), "Cannot return null from a non-@Nullable @Provides method");
    }

}
