/*
 * Supplies a FirebaseAnalytics object for dependency injection. get() takes the current
 * BaseApplication from the injected provider and passes it to the module's
 * createFirebaseAnalytics. The static create and provideFirebaseAnalytics let a caller build the
 * factory, or run the same step without one.
 */
package com.aldevex.analytics;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldevex.BaseApplication;

import dagger.internal.Factory;

public final class FirebaseAnalyticsFactory implements Factory<FirebaseAnalytics> {
  private final AnalyticsFactory module;
  private final javax.inject.Provider<BaseApplication> applicationProvider;

  public FirebaseAnalyticsFactory(AnalyticsFactory module, javax.inject.Provider<BaseApplication> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  public static FirebaseAnalyticsFactory create(AnalyticsFactory module, javax.inject.Provider<BaseApplication> applicationProvider) {
    return new FirebaseAnalyticsFactory(module, applicationProvider);
  }

  public static FirebaseAnalytics provideFirebaseAnalytics(AnalyticsFactory instance, BaseApplication application) {
    return instance.createFirebaseAnalytics(application);
  }

  @Override
  public FirebaseAnalytics get() {
    // The module method runs again on every get() call; this class keeps no result between calls.
    return provideFirebaseAnalytics(module, applicationProvider.get());
  }
}
