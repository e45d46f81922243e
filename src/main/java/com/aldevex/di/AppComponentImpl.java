/*
 * Builds the object graph that supplies networking, connection status and analytics objects to the
 * application, the map activity and the network view model. The builder needs an ApplicationModule
 * and creates a default NetworkService and AnalyticsFactory itself. The constructor then runs
 * initialize, which wraps every factory in DoubleCheck, so each object is created once on its
 * first get and shared after that. The inject methods read from these providers. The first
 * injection that needs the service therefore builds Gson and OkHttpClient, then Retrofit, then the
 * API, and finally the NetworkService.
 */
package com.aldevex.di;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.aldevex.BaseApplication;
import com.aldevex.BaseApplicationMembersInjector;
import com.aldevex.activities.MapActivity;
import com.aldevex.activities.MapActivityInjector;
import com.aldevex.analytics.AnalyticsFactory;
import com.aldevex.analytics.FirebaseAnalyticsFactory;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.analytics.HsAnalyticsFactory;
import com.aldevex.analytics.SegmentAnalyticsFactory;
import com.aldevex.network.ApiServiceProvider;
import com.aldevex.network.GsonProvider;
import com.aldevex.network.NetworkService;
import com.aldevex.network.NetworkServiceAPI;
import com.aldevex.network.OkHttpClientProvider;
import com.aldevex.network.RetrofitProvider;
import com.aldevex.network.ServiceProvider;
import com.aldevex.livedata.ConnectionStatusFactory;
import com.aldevex.livedata.ConnectionStatusLD;
import com.aldevex.viewmodel.NetworkViewModel;
import com.aldevex.viewmodel.ViewModelInjector;
import com.segment.analytics.Analytics;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class AppComponentImpl implements AppComponent {
  /**
   * Yields the builder's NetworkService after ServiceProvider has set its API on it; MapActivity
   * and NetworkViewModel both receive this same instance.
   */
  private Provider<NetworkService> serviceProvider;

  private Provider<NetworkServiceAPI> apiServiceProvider;

  private Provider<Retrofit> retrofitProvider;

  private Provider<Gson> gsonProvider;

  private Provider<OkHttpClient> okHttpProvider;

  private Provider<Context> contextProvider;

  private Provider<ConnectionStatusLD> connectionStatusProvider;

  private Provider<BaseApplication> applicationProvider;

  private Provider<FirebaseAnalytics> firebaseAnalyticsProvider;

  private Provider<Analytics> segmentAnalyticsProvider;

  private Provider<HsAnalytics> hsAnalyticsProvider;

  private AppComponentImpl(ApplicationModule applicationModuleParam,
      NetworkService networkServiceParam, AnalyticsFactory analyticsFactoryParam) {

    initialize(applicationModuleParam, networkServiceParam, analyticsFactoryParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters here: each factory keeps the provider object it is given at creation. Every
   * provider field must therefore be assigned before it is passed on, or the dependent factory
   * would store null.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final ApplicationModule applicationModuleParam,
      final NetworkService networkServiceParam, final AnalyticsFactory analyticsFactoryParam) {
    this.gsonProvider = DoubleCheck.provider(GsonProvider.create(networkServiceParam));
    this.okHttpProvider = DoubleCheck.provider(OkHttpClientProvider.create(networkServiceParam));
    this.retrofitProvider =
        DoubleCheck.provider(RetrofitProvider.create(networkServiceParam, gsonProvider, okHttpProvider));
    this.apiServiceProvider =
        DoubleCheck.provider(ApiServiceProvider.create(networkServiceParam, retrofitProvider));
    this.serviceProvider = DoubleCheck.provider(ServiceProvider.create(networkServiceParam, apiServiceProvider));
    // Context and application both come from the one module: the context feeds connection status,
    // and the application feeds the Firebase and Segment clients.
    this.contextProvider = DoubleCheck.provider(ContextProvider.create(applicationModuleParam));
    this.connectionStatusProvider = DoubleCheck.provider(ConnectionStatusFactory.create(contextProvider));
    this.applicationProvider = DoubleCheck.provider(BaseApplicationProvider.create(applicationModuleParam));
    this.firebaseAnalyticsProvider =
        DoubleCheck.provider(FirebaseAnalyticsFactory.create(analyticsFactoryParam, applicationProvider));
    this.segmentAnalyticsProvider =
        DoubleCheck.provider(SegmentAnalyticsFactory.create(analyticsFactoryParam, applicationProvider));
    // Resolving HsAnalytics resolves Firebase and Segment first, so the first injection creates
    // all three analytics objects together.
    this.hsAnalyticsProvider = DoubleCheck.provider(HsAnalyticsFactory.create(analyticsFactoryParam,
        firebaseAnalyticsProvider, segmentAnalyticsProvider));
  }

  private BaseApplication injectBaseApplication(BaseApplication instance) {
    // The first call triggers creation of the analytics chain; later injections reuse the cached
    // HsAnalytics.
    BaseApplicationMembersInjector.injectAnalytics(instance, hsAnalyticsProvider.get());
    return instance;
  }

  private MapActivity injectMapActivityMembers(MapActivity instance) {
    MapActivityInjector.injectDependency(instance, serviceProvider.get());
    return instance;
  }

  private NetworkViewModel injectNetworkViewModel(NetworkViewModel instance) {
    // Both values come from singleton providers, so every view model shares one connection status
    // object and one NetworkService.
    ViewModelInjector.injectConnectionStatus(instance, connectionStatusProvider.get());
    ViewModelInjector.injectDependency(instance, serviceProvider.get());
    return instance;
  }

  @Override
  public void injectApplication(BaseApplication baseApplication) {
    injectBaseApplication(baseApplication);
  }

  @Override
  public void injectMapActivity(MapActivity mapActivity) {
    injectMapActivityMembers(mapActivity);
  }

  @Override
  public void injectViewModel(NetworkViewModel networkViewModel) {
    injectNetworkViewModel(networkViewModel);
  }

  public static final class Builder {
    private ApplicationModule applicationModule;

    private NetworkService networkService;

    private AnalyticsFactory analyticsFactory;

    private Builder() {}

    /**
     * Only the application module is mandatory; checkBuilderRequirement fails the build when it
     * was never set.
     */
    public AppComponent build() {
      Preconditions.checkBuilderRequirement(applicationModule, ApplicationModule.class);
      // This builder has no setter for networkService or analyticsFactory, so build always creates
      // fresh defaults here.
      if (networkService == null) {
        this.networkService = new NetworkService();
      }
      if (analyticsFactory == null) {
        this.analyticsFactory = new AnalyticsFactory();
      }
      return new AppComponentImpl(applicationModule, networkService, analyticsFactory);
    }

    public Builder applicationModule(ApplicationModule applicationModule) {
      // A null module is rejected at once by checkNotNull, not later at build.
      this.applicationModule = Preconditions.checkNotNull(applicationModule);
      return this;
    }
  }
}
