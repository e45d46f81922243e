/*
 * Base view model whose network service and connection status fields the application's component
 * injects during construction.
 */
package com.aldevex.viewmodel

import android.app.Application

import com.aldevex.BaseApplication
import com.aldevex.network.NetworkService
import com.aldevex.livedata.ConnectionStatusLD

import javax.inject.Inject

open class NetworkViewModel(application: Application) : AppViewModel(application) {
	@Inject
	lateinit var networkService: NetworkService

	@Inject
	lateinit var connectionStatusLD: ConnectionStatusLD

	/**
	 * If the context isn't a BaseApplication, nothing is injected and reading either field throws.
	 */
	init {
		(application.applicationContext as? BaseApplication)?.appComponent?.injectViewModel(this)
	}

}
