/*
 * Builds an HsAnalytics for dependency injection out of two other injected values. get() asks the
 * Firebase and Segment analytics providers for their current objects. It hands both to the
 * module's createHsAnalytics through the static provideHsAnalytics, which callers may also invoke
 * directly. Unlike the two plain analytics factories beside it, this path rejects a null result
 * instead of passing it on.
 */
package com.aldevex.analytics;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.segment.analytics.Analytics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HsAnalyticsFactory implements Factory<HsAnalytics> {
  private final AnalyticsFactory module;
  private final javax.inject.Provider<FirebaseAnalytics> firebaseAnalyticsProvider;
  private final javax.inject.Provider<Analytics> segmentAnalyticsProvider;

  public HsAnalyticsFactory(
      AnalyticsFactory module,
      javax.inject.Provider<FirebaseAnalytics> firebaseAnalyticsProvider,
      javax.inject.Provider<Analytics> segmentAnalyticsProvider) {
    this.module = module;
    this.firebaseAnalyticsProvider = firebaseAnalyticsProvider;
    this.segmentAnalyticsProvider = segmentAnalyticsProvider;
  }

  public static HsAnalyticsFactory create(
      AnalyticsFactory module,
      javax.inject.Provider<FirebaseAnalytics> firebaseAnalyticsProvider,
      javax.inject.Provider<Analytics> segmentAnalyticsProvider) {
    return new HsAnalyticsFactory(module, firebaseAnalyticsProvider, segmentAnalyticsProvider);
  }

  public static HsAnalytics provideHsAnalytics(
      AnalyticsFactory instance, FirebaseAnalytics firebaseAnalytics, Analytics segmentAnalytics) {
    // Preconditions.checkNotNull throws a NullPointerException with this message when the module
    // returns null. A non-null value is returned unchanged.
    return Preconditions.checkNotNull(
        instance.createHsAnalytics(firebaseAnalytics, segmentAnalytics),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public HsAnalytics get() {
    // Each get() call asks both providers again, Firebase first and then Segment.
    return provideHsAnalytics(
        module, firebaseAnalyticsProvider.get(), segmentAnalyticsProvider.get());
  }
}
