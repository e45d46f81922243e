package com.aldevex;

import com.aldevex.analytics.HsAnalytics;

import dagger.MembersInjector;

/**
 * Sets the analytics field on BaseApplication directly; the field must stay reachable from this
 * package.
 */
public final class BaseApplicationMembersInjector implements MembersInjector<BaseApplication> {
  // The component calls injectAnalytics with its own provider; this instance holds none.
  @Override
  public void injectMembers(BaseApplication instance) {}

  public static void injectAnalytics(BaseApplication instance, HsAnalytics analytics) {
    instance.hsAnalytics = analytics;
  }
}
