/*
 * Supplies the Segment Analytics client for dependency injection. get() reads the BaseApplication
 * from its provider and passes it to the module's createSegmentAnalytics via the static
 * provideAnalytics, which callers may also use with their own module and application.
 */
package com.aldevex.analytics;

import com.aldevex.BaseApplication;
import com.segment.analytics.Analytics;

import dagger.internal.Factory;

public final class SegmentAnalyticsFactory implements Factory<Analytics> {
  private final AnalyticsFactory module;
  private final javax.inject.Provider<BaseApplication> applicationProvider;

  public SegmentAnalyticsFactory(AnalyticsFactory module, javax.inject.Provider<BaseApplication> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  public static SegmentAnalyticsFactory create(AnalyticsFactory module, javax.inject.Provider<BaseApplication> applicationProvider) {
    return new SegmentAnalyticsFactory(module, applicationProvider);
  }

  public static Analytics provideAnalytics(AnalyticsFactory instance, BaseApplication application) {
    // No null check is made here, so whatever the module returns, null included, is handed on.
    return instance.createSegmentAnalytics(application);
  }

  @Override
  public Analytics get() {
    return provideAnalytics(module, applicationProvider.get());
  }
}
