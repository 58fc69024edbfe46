package shop.mashhad.tv.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Process-wide flag recording whether a refresh already ran in this app run; a logout clears it. */
var refreshedThisRun = false

/**
 * modelClass is ignored, so the factory always builds create()'s type, whatever class is
 * requested.
 */
fun <T : ViewModel> factory(create: () -> T): ViewModelProvider.Factory =
    object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <VM : ViewModel> create(modelClass: Class<VM>): VM = create() as VM
    }
