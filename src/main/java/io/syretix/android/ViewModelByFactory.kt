package io.syretix.android

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

/**
 * The fragment's ViewModel, built by [factory] the first time it is read.
 */
inline fun <reified VM : ViewModel> Fragment.viewModelByFactory(noinline factory: () -> VM): Lazy<VM> =
    viewModels { viewModelFactory { initializer { factory() } } }
