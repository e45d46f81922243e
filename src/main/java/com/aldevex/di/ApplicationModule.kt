/*
 * Dagger module that hands the BaseApplication it was built with to the graph, both as itself and
 * as a Context.
 */
package com.aldevex.di

import android.content.Context
import com.aldevex.BaseApplication
import dagger.Module
import dagger.Provides

@Module
class ApplicationModule(private val application: BaseApplication) {

	@Provides
	fun provideApplication() : BaseApplication {
		return application
	}

	@Provides
	fun provideContext() : Context {
		return application
	}
}
