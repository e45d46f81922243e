/*
 * Sets up process-wide services at startup and holds the state other code reads through static
 * accessors: the brand configuration, the search context, saved filter criteria, the last map
 * region and the shared listing database. onCreate stores the instance in app first, because every
 * companion accessor reads through it. It then loads the brand, builds the injection graph, may
 * start a second Firebase app and restores persisted state. When the search context changes,
 * processPropertySearchConfiguration downloads it, readBrandChanges applies it to the brand, and
 * onSearchContextChanged resets the listing database and asks the map to refresh.
 */
package com.aldevex

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Looper
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import android.webkit.CookieSyncManager
import androidx.fragment.app.Fragment
import com.android.installreferrer.api.InstallReferrerClient
import com.flurry.android.FlurryAgent
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.security.ProviderInstaller
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.aldevex.analytics.AnalyticEvent
import com.aldevex.analytics.HsAnalytics
import com.aldevex.analytics.SegmentEvent
import com.aldevex.config.BrandConfig as Brand
import com.aldevex.chat.push.PushPreferences
import com.aldevex.di.AppComponent
import com.aldevex.di.ApplicationModule
import com.aldevex.di.AppComponentImpl as DaggerAppComponent
import com.aldevex.events.MapRefreshEvent
import com.aldevex.events.PushEventBus
import com.aldevex.events.StatusEvent
import com.aldevex.exceptions.AldeVexException
import com.aldevex.http.BaseHttpService
import com.aldevex.http.PropertyDbUpdateListener
import com.aldevex.http.PropertyDbUpdateWebService
import com.aldevex.search.CoordinateRegion
import com.aldevex.search.CoordinateRegionMinMax
import com.aldevex.search.GeocodeCache as PropertyDatabase
import com.aldevex.search.PropertyDbUpdater
import com.aldevex.search.PropertyMapSearch as SearchService
import com.aldevex.util.BrokerLogoProvider
import com.aldevex.util.SearchContextDownloader
import com.aldevex.util.TrackingUtil
import com.aldevex.viewmodel.AskForReviewPreferences
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.intercom.android.sdk.Intercom
import timber.log.Timber
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Acts as the listener of every database update started in onSearchContextChanged, so completion
 * and failures are reported back here.
 */
open class BaseApplication : Application(), PropertyDbUpdateListener
{
    companion object
    {
        // When this preference holds a non-empty value, it is used as the search context ahead of
        // the MLS choice.
        private const val agentSearchContextPrefKey = "agentSearchContext"
        private const val currentMlsIdPrefKey = "currentMls"

        // Set at the very start of onCreate. Reading it before then, directly or through any
        // accessor below, throws because the lateinit is still uninitialized.
        @JvmStatic
        lateinit var app: BaseApplication
            private set

        // Read from the is_tablet resource in onCreate, and read again by updateIsTablet from an
        // activity's resources.
        @JvmStatic
        var isTablet: Boolean = false
            private set

        // In this file, only RetrieveAdvertisingId sets this, once it finishes. It stays null
        // until then, and stays null if the ID can't be read.
        var searchContextValue: String? = null
        // Together these keep updateSessionStart from counting a return to the app within a minute
        // as a new launch.
        private var lastLaunchTime: Long = 0
        private var isAppLaunchRecent: Boolean = false

        // Lazy, so it must first be read after onCreate has set app. The result is then fixed for
        // the life of the process.
        val DEBUGGABLE: Boolean by lazy { (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) > 0 }

        @JvmStatic
        val CRASH_REPORTING_ENABLED: Boolean by lazy { !DEBUGGABLE }

        // Picks the agent context when one is set. Otherwise it builds "search" followed by the
        // chosen MLS number, so MLS 12 gives "search12". Otherwise it returns null.
        private fun getSearchContext(preferences: SharedPreferences): String?
        {
            val agentSearchContext = preferences.getString(agentSearchContextPrefKey, "")
            Timber.d("Agent search context: $agentSearchContext")
            if (!TextUtils.isEmpty(agentSearchContext))
            {
                return agentSearchContext
            }
            else
            {
                // MlsSwitchHelper stores the chosen MLS as an int; a choice never made gives no context.
                val mlsId = if (preferences.contains(currentMlsIdPrefKey)) preferences.getInt(currentMlsIdPrefKey, 0).toString() else ""
                Timber.d("Current MLS ID: $mlsId")
                if (!TextUtils.isEmpty(mlsId))
                {
                    return "search$mlsId"
                }
            }
            return null
        }

        @JvmStatic
        fun getAppSystemService(name: String): Any
        {
            return app.getSystemService(name)
        }

        // Falls back to "Unknown" if the package can't be found, whereas versionCode throws in
        // that case.
        @JvmStatic
        val versionName: String
            get()
            {
                return try
                {
                    app.packageManager.getPackageInfo(app.packageName, 0).versionName
                }
                catch (e: PackageManager.NameNotFoundException)
                {
                    e.printStackTrace()
                    "Unknown"
                }
            }

        @JvmStatic
        val versionCode: Int
            get()
            {
                try
                {
                    return app.packageManager.getPackageInfo(app.packageName, 0).versionCode
                }
                catch (e: PackageManager.NameNotFoundException)
                {
                    throw RuntimeException("Could not get package name: $e")
                }
            }

        @JvmStatic
        val baseMraUrl: String
            get() = app.resources.getString(R.string.base_mra_url)

        @JvmStatic
        val appResources: Resources
            get() = app.resources

        @JvmStatic
        val defaultPreferences: SharedPreferences
            get() = PreferenceManager.getDefaultSharedPreferences(app)

        @JvmStatic
        fun getPreferences(): SharedPreferences
        {
            // Most of the state in this class lives in the "APP_PREFS" file; mode 0 is
            // MODE_PRIVATE.
            return getSharedPreferences("APP_PREFS", 0)
        }

        fun getSharedPreferences(name: String, mode: Int): SharedPreferences
        {
            return app.getSharedPreferences(name, mode)
        }

        // The in-memory region from saveLastMapRegion wins; only without it are the bounds saved
        // in preferences read.
        val storedMapRegion: CoordinateRegion?
            get()
            {
                if (app.lastMapRegion != null)
                {
                    return app.lastMapRegion
                }
                val prefs = app.getSharedPreferences("APP_PREFS", 0)
                // The defaults lie just outside valid coordinates, so a region never saved fails
                // the range check below and gives null. For example, with no keys minLatitude is
                // -181, which is below -180.
                val minLatitude = getDouble(prefs, "mapMinLatitude", -181.0)
                val minLongitude = getDouble(prefs, "mapMinLongitude", -181.0)
                val maxLatitude = getDouble(prefs, "mapMaxLatitude", 181.0)
                val maxLongitude = getDouble(prefs, "mapMaxLongitude", 181.0)
                if (minLatitude >= -180 && minLongitude >= -180 && maxLatitude <= 180 && maxLongitude <= 180)
                {
                    return CoordinateRegionMinMax(minLatitude, minLongitude, maxLatitude, maxLongitude)
                }
                return null
            }

        // Created on first access and then reused. onSearchContextChanged resets and reconfigures
        // this same instance rather than replacing it.
        @JvmStatic
        val listingDatabase: PropertyDatabase?
            get()
            {
                if (app.propertyDatabase == null)
                {
                    app.propertyDatabase = app.createListingDatabase()
                }
                return app.propertyDatabase
            }

        @JvmStatic
        val packageInfo: PackageInfo?
            get()
            {
                try
                {
                    return app.packageManager.getPackageInfo(app.packageName, 0)
                }
                catch (e: PackageManager.NameNotFoundException)
                {
                    e.printStackTrace()
                }

                return null
            }

        // Each read builds a new SearchService, and all of them share the one listing database.
        val searchService: SearchService
            get() = app.createSearchService()

        // Read into savedSearchCriteria at startup. An absent, empty or unparsable stored value
        // gives a fresh default FilterCriteria, never null.
        val storedFilterCriteria: FilterCriteria
            get()
            {
                val startTime = System.nanoTime()
                val rawString = getPreferences().getString("storedFilterCriteria", null)
                try
                {
                    if (!TextUtils.isEmpty(rawString))
                    {
                        Timber.d("FilterCriteria: $rawString")
                        if (rawString != null)
                        {
                            val filterCriteria = FilterCriteria.parse(rawString)
                            val elapsedTime = System.nanoTime() - startTime
                            Timber.d("FilterCriteria restore time: " + TimeUnit.NANOSECONDS.toMillis(elapsedTime) + "ms")
                            return filterCriteria
                        }
                    }
                }
                catch (e: Exception)
                {
                    Timber.e(e, "Unable to parse stored FilterCriteria!")
                }

                return FilterCriteria()
            }

        val isReleaseBuild: Boolean
            get() = app.resources.getBoolean(R.bool.IS_RELEASE_BUILD)

        val isReleaseOrQaBuild: Boolean
            get() = app.resources.getBoolean(R.bool.IS_RELEASE_BUILD) || app.resources.getBoolean(R.bool.IS_QA_BUILD)

        @JvmStatic
        val shouldReplaceBaseUrl: Boolean
            get() = app.resources.getBoolean(R.bool.REPLACE_BASE_URL)

        /**
         * Requests to the app's own servers go to another server: the one chosen in the
         * development tool, else base_mra_url, when the build replaces the base URL.
         */
        @JvmStatic
        fun isProxyServletEnabled(): Boolean
        {
            return shouldReplaceBaseUrl && !TextUtils.isEmpty(getProxyServletUrl())
        }

        // The development tool URL from preferences takes precedence; otherwise the base_mra_url
        // resource is used.
        @JvmStatic
        fun getProxyServletUrl(): String
        {
            val developmentToolUrl = getPreferences().getString("developmentToolUrl", null)
            return if (!developmentToolUrl.isNullOrEmpty()) developmentToolUrl else baseMraUrl
        }

        /** Whether a network connection is up. */
        @JvmStatic
        fun isOnline(): Boolean
        {
            val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivity.activeNetworkInfo
            return network != null && network.isConnected
        }

        /** Network requests and responses are logged in full in debuggable builds. */
        val isNetworkLoggingEnabled: Boolean
            get() = DEBUGGABLE

        /** Brands in gallery mode show listings as photo cards without the list header. */
        @JvmStatic
        fun isGalleryMode(): Boolean
        {
            return Brand.getInstance().getBoolean("mraGalleryMode")
        }

        /** The listing list may show several columns unless the brand turns grid mode off. */
        @JvmStatic
        fun isGridModeEnabled(): Boolean
        {
            return Brand.getInstance().getBooleanOrDefault("mraEnableGridMode", true)
        }

        // Persists savedSearchCriteria under the key that storedFilterCriteria reads. When nothing
        // has been saved yet, no preference is written, but the timing is still logged.
        fun storeFilterCriteria()
        {
            val startTime = System.nanoTime()
            val criteria = app.savedSearchCriteria
            if (criteria != null)
            {
                val serialized = criteria.serialize()
                Timber.d("FilterCriteria: $serialized")
                val editor = getPreferences().edit()
                editor.putString("storedFilterCriteria", serialized)
                editor.apply()
            }
            val elapsedTime = System.nanoTime() - startTime
            Timber.d("FilterCriteria storage time: " + TimeUnit.NANOSECONDS.toMillis(elapsedTime) + "ms")
        }

        // Re-reads is_tablet through the activity's resources, which follow that activity's
        // current configuration.
        fun updateIsTablet(activity: Activity)
        {
            isTablet = activity.resources.getBoolean(R.bool.is_tablet)
        }

        // Counts a launch only when three things hold: started is true, the previous call was not
        // also a start, and the previous call was over a minute ago. Every call, start or stop,
        // records its state and time. For example, leaving the app and returning 30 seconds later
        // records a stop and then a start 30 seconds apart, so no launch is counted.
        fun updateSessionStart(applicationContext: Context, started: Boolean)
        {
            if (started)
            {
                if (!isAppLaunchRecent && lastLaunchTime < System.nanoTime() - TimeUnit.MINUTES.toNanos(1))
                {
                    // The first counted launch, with count 1, also sends the first-launch event.
                    val launchCount = AskForReviewPreferences.incrementAppLaunchCount(applicationContext)
                    if (launchCount == 1)
                    {
                        HsAnalytics.trackWithAnnotation(AnalyticEvent.SESSION___FIRST_APP_LAUNCH)
                    }
                    HsAnalytics.trackWithAnnotation(AnalyticEvent.SESSION___APP_LAUNCH)
                    HsAnalytics.trackSegmentEvent(
                        SegmentEvent.createWithProperties(
                            "Connect App Launched",
                            mapOf("launch_source" to "other", "launch_count" to launchCount.toString())
                        )
                    )
                }
            }
            isAppLaunchRecent = started
            lastLaunchTime = System.nanoTime()
        }

        // SharedPreferences has no double type, so a double is stored as the long holding its bit
        // pattern; getDouble reverses this.
        private fun putDouble(edit: SharedPreferences.Editor, key: String, value: Double): SharedPreferences.Editor
        {
            return edit.putLong(key, java.lang.Double.doubleToRawLongBits(value))
        }

        private fun getDouble(prefs: SharedPreferences, key: String, defaultValue: Double): Double
        {
            return java.lang.Double.longBitsToDouble(prefs.getLong(key, java.lang.Double.doubleToLongBits(defaultValue)))
        }

        /** Looks the class up in the brand's package first, then in the base package. */
        @JvmStatic
        @Throws(ClassNotFoundException::class)
        fun findClass(className: String): Class<*>
        {
            val brandPackage = Brand.getInstance()?.getBasePackage()
            // Without a brand base package, the app's own package is tried first. For example,
            // "fragments.Foo" is tried as "<package>.fragments.Foo" and then as
            // "com.aldevex.fragments.Foo". A failure of the second lookup propagates to the
            // caller.
            val packageName = if (brandPackage.isNullOrEmpty()) app.packageName else brandPackage
            return try
            {
                Class.forName(String.format("%s.%s", packageName, className))
            }
            catch (e: ClassNotFoundException)
            {
                Class.forName(String.format("com.aldevex.%s", className))
            }
        }
    }

    // Filled by appComponent.injectApplication during onCreate and unusable before that call.
    @Inject
    lateinit var hsAnalytics: HsAnalytics
    // Built once in onCreate, with a module that receives this application.
    lateinit var appComponent: AppComponent
        private set
    // Restored from storage at startup and replaced with a copy by saveSearchCriteria;
    // storeFilterCriteria persists it.
    var savedSearchCriteria: FilterCriteria? = null
        private set
    // False until readBrandChanges has applied a search context. The exception is a brand without
    // a dynamic search context, for which onCreate sets it to true at once.
    private var isSearchContextLoaded: Boolean = false

    // Assigned in onCreate before anything reads it; customFont and calligraphyConfig depend on
    // it.
    private lateinit var brand: Brand
    val customFont: String? by lazy {
        brand.getString("mraCustomFont")
    }
    // onCreate installs this into ViewPump only when customFont is non-empty, so the font path it
    // uses there names a real font.
    val calligraphyConfig: CalligraphyConfig? by lazy {
        CalligraphyConfig.Builder()
            .setDefaultFontPath("fonts/$customFont")
            .build()
    }

    // The nanoTime of the last reload, used for the 15-second throttle in
    // processPropertySearchConfiguration.
    private var lastUpdate: Long = 0
    private var propertyDatabase: PropertyDatabase? = null
    // In-memory copy of the last region passed to saveLastMapRegion, checked before the stored
    // bounds.
    private var lastMapRegion: CoordinateRegion? = null

    /** Firebase app - the alternate "FCM" app if it was initialized, otherwise the default one. */
    val fcmInstance: FirebaseApp by lazy {
        // Evaluated on first access and then kept. If that access happens before onCreate creates
        // the "FCM" app, the default app is kept for good.
        try {
            FirebaseApp.getInstance("FCM")
        } catch (e: Exception) {
            FirebaseApp.getInstance()
        }
    }

    override fun onCreate()
    {
        super.onCreate()
        // Must come first: the companion accessors and lazy values used below all read app.
        app = this

        // When crash reporting is on, warnings and errors go to Crashlytics. Debuggable builds
        // turn collection off and log locally, with the method and line in the tag.
        if (CRASH_REPORTING_ENABLED)
        {
            Timber.plant(CrashReportingTree())
        }
        else
        {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false)
            Timber.plant(BrandingLogTree())
        }
        // The brand XML is found by the resource name "brand" in the app's package. It is loaded
        // here, before any of the brand lookups below.
        val brandResourceId = resources.getIdentifier("brand", "xml", packageName.lowercase())
        this.brand = Brand.getInstance()
        brand.loadBrand(applicationContext, brandResourceId)

        // Initialize Dagger
        this.appComponent = DaggerAppComponent.builder()
            .applicationModule(ApplicationModule(this))
            .build()

        // Populates the @Inject fields such as hsAnalytics.
        this.appComponent.injectApplication(this)

        //Initialize Alternate FCM
        if (resources.getBoolean(R.bool.fcm_use_alternate_project)) {
            // Runs once per install: it clears the legacy push registration and records FCM_FIX,
            // so later starts skip this step.
            if (!BaseApplication.getPreferences().getBoolean("FCM_FIX", false)) {
                PushPreferences.clearLegacyRegistration()
                BaseApplication.getPreferences().edit().putBoolean("FCM_FIX", true).apply()
            }

            val builder = FirebaseOptions.Builder()
            builder.setApplicationId(getString(R.string.fcm_google_app_id))
            builder.setApiKey(getString(R.string.fcm_google_api_key))
            builder.setGcmSenderId(getString(R.string.fcm_gcm_defaultSenderId))
            builder.setProjectId(getString(R.string.fcm_project_id))

            val firebaseOptions = builder.build()
            // The app is registered under the name "FCM", the name fcmInstance looks up.
            FirebaseApp.initializeApp(this, firebaseOptions, "FCM")
        }

        isTablet = resources.getBoolean(R.bool.is_tablet)

        // Brands without mraDynamicSearchContext count as already loaded. Other brands start
        // unloaded and apply any stored context immediately, without downloading.
        this.isSearchContextLoaded = !brand.hasKey("mraDynamicSearchContext")

        if (!this.isSearchContextLoaded)
        {
            localSearchContextRefresh()
        }

        if (!customFont.isNullOrEmpty())
        {
            ViewPump.init(
                ViewPump.builder()
                    .addInterceptor(CalligraphyInterceptor(calligraphyConfig))
                    .build()
            )
        }

        ProviderInstaller.installIfNeededAsync(applicationContext, SslProviderInstallListener())

        // Restores the criteria saved by storeFilterCriteria, or a default when none can be read.
        savedSearchCriteria = storedFilterCriteria

        CookieSyncManager.createInstance(this)
        val appPrefs = getSharedPreferences("APP_PREFS", 0)
        // Runs once: cookie acceptance is turned on and the flag is set to 1, so later starts skip
        // this step.
        if( appPrefs.getInt("forceCookieReset", 0) < 1 ) {
            BaseHttpService.setCookieAcceptance(true)
            val editor = appPrefs.edit()
            editor.putInt("forceCookieReset", 1)
            editor.apply()
        }

        if (brand.getBoolean("mraEnableIntercomSupport"))
        {
            Intercom.initialize(this, getString(R.string.intercom_api_key), getString(R.string.intercom_app_id))
            Intercom.setLogLevel(8)
        }

        FlurryAgent.Builder().withLogEnabled(false).build(this, getString(R.string.flurry_api_key))

        TrackingUtil.trackAppState(applicationContext, TrackingUtil.AppState.APP_START)

        //Clear any current conversation id
        PushPreferences.setCurrentConversationId("")

        // Runs in the background; the result reaches searchContextValue only when the task
        // finishes.
        RetrieveAdvertisingId().execute()

        // Must run before updateSessionStart below. That call increments the launch count, and
        // this check acts only while the count is 0.
        checkForAgentBrandingInstallReferrer()

        updateSessionStart(applicationContext, true)

        AskForReviewPreferences.setPositiveActionTaken(this)
    }

    // Progress reports are ignored; only cancellation, errors and completion are acted on.
    override fun onUpdateProgress(message: String, progressPercent: Double)
    {
    }
    override fun onUpdateCancelled()
    {
        Timber.e("PropertyDatabase updating was cancelled!")
    }
    override fun onUpdateError(exception: Exception)
    {
        Timber.e(exception, "PropertyDatabase updating experienced an error!")
    }
    override fun onUpdateStatus(data: PropertyDbUpdateWebService.UpdateStatus?)
    {
        Timber.e("PropertyDatabase update complete!")
        // The map searches the updated database, as after the scheduled update.
        PushEventBus.post(StatusEvent(4))
    }

    // Applies a search context to the brand configuration. Only when it is a change does it also
    // reset the search data for that context. In every case the context counts as loaded
    // afterwards, so the 15-second throttle in processPropertySearchConfiguration applies from
    // then on.
    internal fun readBrandChanges(searchContext: String?, isChange: Boolean)
    {
        brand.loadConfigSource(
            applicationContext
            , resources
            , searchContext
        )
        if (isChange)
        {
            onSearchContextChanged(searchContext)
        }
        isSearchContextLoaded = true
    }

    private fun createListingDatabase(): PropertyDatabase
    {
        Timber.d("Instantiating app-wide property database")
        return PropertyDatabase(this)
    }

    private fun createSearchService(): SearchService
    {
        Timber.d("Instantiating app-wide SearchService")

        return SearchService.create(listingDatabase)
    }

    // Applies the stored search context without a download. With no stored context nothing
    // happens, and isSearchContextLoaded keeps its value.
    private fun localSearchContextRefresh()
    {
        val preferences = getSharedPreferences("APP_PREFS", 0)
        val searchContext = getSearchContext(preferences)
        if (!TextUtils.isEmpty(searchContext))
        {
            readBrandChanges(searchContext, false)
        }
    }

    private fun checkForAgentBrandingInstallReferrer()
    {
        //only check this on the very first start of the app
        if (AskForReviewPreferences.getAppLaunchCount(this) == 0)
        {
            val referrerClient = InstallReferrerClient.newBuilder(this).build()
            referrerClient.startConnection( InstallReferrerListener( referrerClient ) )
        }
    }

    // Keeps the same database instance, and does nothing if the database has not been created yet.
    fun removeListingDatabaseDetailCache()
    {
        propertyDatabase?.reset()
    }

    // Compares the context last saved by onSearchContextChanged with the one derived now from
    // preferences. It does anything only for brands that have mraDynamicSearchContext.
    fun processSecurityContextChange()
    {
        if (brand.hasKey("mraDynamicSearchContext"))
        {
            val preferences = getPreferences()
            val previousSearchContext = preferences.getString("searchContext", null)
            val newSearchContext = getSearchContext(preferences)
            // Neither context is known, so any local context is applied again without a download.
            if (previousSearchContext == null && newSearchContext == null)
            {
                localSearchContextRefresh()
            }
            else
            {
                // With the case of both null handled above, one side being null counts as a
                // change. For example, a saved "search12" against a current "search15" also counts
                // as a change.
                val searchContextChanged = previousSearchContext == null || newSearchContext == null
                        || previousSearchContext != newSearchContext
                Timber.d("SearchContext\nprevSearchContext = " + previousSearchContext + "\nnewSearchContext = " + newSearchContext
                        + "\nsearchContextChanged = " + searchContextChanged)
                if (searchContextChanged)
                {
                    // Stored previous search items are dropped before the new context is loaded as
                    // a change.
                    preferences.edit().remove("previousSearchItems").apply()
                    processPropertySearchConfiguration(newSearchContext, true)
                }
            }
        }
    }

    // Order matters here. The brand already holds the new configuration when the database is reset
    // and reconfigured, and the background update is started with this object as listener. The
    // context is saved last, so processSecurityContextChange compares against it afterwards.
    private fun onSearchContextChanged(searchContext: String?)
    {
        savedSearchCriteria?.clearSearchState()
        listingDatabase?.reset()
        val brand = this.brand
        listingDatabase?.configure(brand)
        val updater = PropertyDbUpdater()
        updater.setListener(this)
        updater.startUpdate()
        try
        {
            // A failure to refresh MLS info is only logged and does not stop the rest of the
            // switch.
            BrokerLogoProvider.getInstance().refreshMlsInfo()
        }
        catch (e: AldeVexException)
        {
            e.printStackTrace()
        }
        catch (e: IOException)
        {
            e.printStackTrace()
        }
        val editor = getPreferences().edit()
        editor.putString("searchContext", searchContext)
        editor.apply()
        Timber.d("Saved new search context: $searchContext")
        // Posted sticky so a subscriber that registers later still receives the latest refresh.
        PushEventBus.postSticky(MapRefreshEvent(searchContext, true))
    }

    // The class needs a public no-argument constructor. Any failure, including a class that is not
    // a Fragment, gives null.
    fun createDynamicFragment(className: String): Fragment?
    {
        return try
        {
            val fragmentClass = findClass("fragments.$className")
            fragmentClass.getConstructor().newInstance() as Fragment
        }
        catch (e: Exception)
        {
            Timber.e("Could not find fragment class: $className")
            null
        }
    }

    // A null region clears only the in-memory copy. The stored bounds remain, so storedMapRegion
    // then falls back to them.
    fun saveLastMapRegion(region: CoordinateRegion?)
    {
        this.lastMapRegion = region
        val editor = getSharedPreferences("APP_PREFS", 0).edit()
        if (editor != null && region != null)
        {
            putDouble(editor, "mapMinLatitude", region.minLatitude)
            putDouble(editor, "mapMinLongitude", region.minLongitude)
            putDouble(editor, "mapMaxLatitude", region.maxLatitude)
            putDouble(editor, "mapMaxLongitude", region.maxLongitude)
            editor.apply()
        }
    }

    // Keeps a copy, so later changes to the caller's object don't alter the saved criteria, and
    // the copy's transient state is dropped.
    fun saveSearchCriteria(searchCriteria: FilterCriteria)
    {
        savedSearchCriteria = searchCriteria.duplicate()
        savedSearchCriteria?.clearTransientState()
    }

    /** Reloads the search context, downloading it in the background when called on the UI thread. */
    fun processPropertySearchConfiguration(searchContext: String?, isChange: Boolean): Boolean
    {
        // Reloads only if no context is loaded yet, the last reload was at least 15 seconds ago,
        // or isChange is set. For example, a second call 5 seconds after a reload, with isChange
        // false, does nothing and returns true. An empty argument falls back to the context
        // derived from preferences, and the stored ETag goes with the download.
        var contextToLoad = searchContext
        if (!isSearchContextLoaded || lastUpdate < System.nanoTime() - TimeUnit.SECONDS.toNanos(15) || isChange)
        {
            val preferences = getPreferences()
            val etag = preferences.getString("etagHeader", "")
            val isUiThread = Thread.currentThread() === Looper.getMainLooper().thread
            Timber.d("processPropertySearchConfiguration($searchContext, $isChange) called on UIThread? $isUiThread")
            if (TextUtils.isEmpty(contextToLoad))
            {
                contextToLoad = getSearchContext(preferences)
            }
            if (isUiThread)
            {
                // On the main thread the download runs as a task and its result is applied later,
                // so this returns true before the download completes.
                DownloadBrandXmlTask(isChange).execute(contextToLoad, etag)
            }
            else
            {
                val downloaded: String?
                try
                {
                    downloaded = SearchContextDownloader.downloadSearchContext(this, contextToLoad, etag)
                }
                catch (e: AldeVexException)
                {
                    e.printStackTrace()
                    // Returning before lastUpdate is set lets the next call try again without
                    // waiting out the throttle.
                    return false
                }
                catch (e: IOException)
                {
                    e.printStackTrace()
                    return false
                }
                readBrandChanges(downloaded, isChange)
            }
            // Set as soon as an async download starts, so further calls within 15 seconds skip
            // even while that download is still running.
            lastUpdate = System.nanoTime()
        }
        return true
    }

    // Downloads on the calling thread with no throttle, and download errors propagate to the
    // caller. A null result leaves the brand as it is. The result is applied as not a change, so
    // the listing database is not reset.
    @Throws(AldeVexException::class, IOException::class)
    fun checkForSearchContextUpdate(searchContext: String?)
    {
        val preferences = getPreferences()
        val etag = preferences.getString("etagHeader", "")
        val downloaded = SearchContextDownloader.downloadSearchContext(
            this,
            if (TextUtils.isEmpty(searchContext)) getSearchContext(preferences) else searchContext,
            etag
        )
        if (downloaded != null)
        {
            readBrandChanges(downloaded, false)
        }
    }

    // Takes the search context as the first parameter and the ETag as the second; a missing ETag
    // becomes an empty string. Download errors are logged and give null, so onPostExecute, which
    // runs on the main thread, applies nothing.
    inner class DownloadBrandXmlTask(private val isChange: Boolean) : AsyncTask<String?, Void, String?>()
    {
        override fun doInBackground(vararg params: String?): String?
        {
            var result: String? = null
            try
            {
                result = SearchContextDownloader.downloadSearchContext(this@BaseApplication, params[0], if (params.size > 1) params[1] else "")
            }
            catch (e: AldeVexException)
            {
                e.printStackTrace()
            }
            catch (e: IOException)
            {
                e.printStackTrace()
            }
            return result
        }

        override fun onPostExecute(result: String?)
        {
            if (result != null)
            {
                readBrandChanges(result, isChange)
            }
        }
    }

    // Fetches the advertising ID off the main thread. Any failure leaves searchContextValue
    // unchanged.
    inner class RetrieveAdvertisingId : AsyncTask<Void, Void, String?>()
    {
        override fun doInBackground(vararg voids: Void): String?
        {
            try
            {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this@BaseApplication)
                return adInfo.id
            }
            catch (e: Exception)
            {
                e.printStackTrace()
            }

            return null
        }

        override fun onPostExecute(sid: String?)
        {
            if (sid != null) { searchContextValue = rot(sid) }
        }

        /** Shifts every character except spaces by 47, wrapping values past '~' back by 94. */
        private fun rot(str: String) =
            str.map {
                // For example, 'A' (65) becomes 112, 'p'. 'p' becomes 159, which is past '~'
                // (126), so it wraps to 65, 'A'. For characters from '!' to '~', applying this
                // twice gives back the input.
                when(it) {
                    ' ' -> it
                    else -> it + 47
                }.let {
                    when {
                        it <= '~' -> it
                        else -> it - 94
                    }
                }

            }.joinToString("")

    }

    // Drops verbose and debug messages. Warnings and errors that carry a throwable are recorded as
    // non-fatal exceptions. Any other message, including an error without a throwable, is added to
    // the crash log as "priority/tag: message", for example "6/null: text" for an untagged error.
    private class CrashReportingTree : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            when {
                priority == Log.VERBOSE || priority == Log.DEBUG -> {}
                t != null && (priority == Log.ERROR || priority == Log.WARN) -> FirebaseCrashlytics.getInstance().recordException(t)
                else -> FirebaseCrashlytics.getInstance().log("$priority/$tag: $message")
            }
        }
    }


}
