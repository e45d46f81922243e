/*
 * Dagger component combining ApplicationModule and NetworkService; its three inject methods fill
 * @Inject fields on the application, a NetworkViewModel and MapActivity.
 */
package com.aldevex.di

import com.aldevex.BaseApplication
import com.aldevex.activities.MapActivity
import com.aldevex.network.NetworkService
import com.aldevex.viewmodel.NetworkViewModel

import dagger.Component

@Component(modules = [ApplicationModule::class, NetworkService::class])
interface AppComponent {
	fun injectApplication(application: BaseApplication)
	fun injectViewModel(viewModel: NetworkViewModel)
	fun injectMapActivity(mapActivity: MapActivity)
}
