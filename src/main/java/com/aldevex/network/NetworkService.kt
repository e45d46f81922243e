package com.aldevex.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.aldevex.BaseApplication
import com.aldevex.config.BrandConfig

import dagger.Module
import dagger.Provides

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import app.serialization.retrofit.asConverterFactory
import kotlinx.serialization.json.Json
import retrofit2.Retrofit
import timber.log.Timber

/**
 * this is for internet data (networking), not DB data.
 */
@Module
class NetworkService {

	lateinit var api: NetworkServiceAPI

    private class HeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val fetchedUrl = chain.request().url.toString()
			Timber.d("Calling Examplecorp URL: $fetchedUrl")

			// add each header in the format header: value, i.e. Accept: application/json
			val requestBuilder = chain.request().newBuilder()
			// Headers are chosen per URL, so different endpoints can receive different header
			// sets.
			val headers :Map<String, String> = BrandConfig.getInstance().getHeaders(fetchedUrl)
			for ((key, value) in headers) {
				Timber.d("Header: $key")
				requestBuilder.addHeader(key, value)
            }
            // The request is rebuilt with the added headers before it is passed down the chain;
            // without this, the original request would be sent unchanged.
            return chain.proceed(requestBuilder.build())
        }
    }

	/**
	 * Read once when the module is constructed; later changes to BaseApplication.baseUrl are not
	 * picked up.
	 */
	private val baseUrl :String = BaseApplication.baseMraUrl

    // Provides the HTTP client configuration, including
    // timeouts and interceptors
	@Provides
	fun provideClient(): OkHttpClient {
		val builder = OkHttpClient.Builder()
		builder.apply {
			connectTimeout(20, TimeUnit.SECONDS)
			readTimeout(20, TimeUnit.SECONDS)
			writeTimeout(20, TimeUnit.SECONDS)
			addInterceptor(HeaderInterceptor())

			// BODY level logs the full request and response bodies and headers, including any
			// header values added above.
			if (BaseApplication.isNetworkLoggingEnabled) {
				// Create logging interceptor
				val logging = HttpLoggingInterceptor()
				logging.level = HttpLoggingInterceptor.Level.BODY
				// Add the logging to the client
				addInterceptor(logging)
			}
		}

		return builder.build()
	}

    // Provides Gson object which converts JSON to kotlin objects
	@Provides
	fun provideGson(): Gson {
		val builder = GsonBuilder()
		builder
				.setLenient()
				.serializeNulls()

		return builder.create()
	}

	// Provides implementation of @NetworkServiceAPI
	@Provides
	fun provideAPI(retrofit: Retrofit): NetworkServiceAPI {
		return retrofit.create(NetworkServiceAPI::class.java)
	}

	// Provides implementation of Retrofit client
	// using the kotlinx serialization JSON converter and the HTTP client
	@Provides
	fun provideRetrofit(gson: Gson, okHttpClient: OkHttpClient): Retrofit {
		// Responses are decoded by the kotlinx serialization converter, not by the Gson object
		// passed in.
		val mediaType = "application/json".toMediaType()
		val builder = Retrofit.Builder()
		builder.apply {
			baseUrl(baseUrl)
			//json format support
			addConverterFactory(Json.asConverterFactory(mediaType))
			client(okHttpClient)
		}

		return builder.build()
	}

	@Provides
	fun providesNetworkService(api: NetworkServiceAPI): NetworkService {
		// The module instance fills its own api field and returns itself, so the provided
		// NetworkService is this module object.
		this.api = api
		return this
	}

}
