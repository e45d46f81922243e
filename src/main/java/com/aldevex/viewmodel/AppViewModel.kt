package com.aldevex.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel

/**
 * convenience class: use this if you need application context but aren't going to be
 * injecting anything service-like. classes which need services should use NetworkViewModel.
 */
open class AppViewModel(application: Application) : AndroidViewModel(application)
