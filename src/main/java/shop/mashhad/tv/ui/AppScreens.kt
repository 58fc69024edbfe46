@file:JvmName("AppScreensKt")
@file:JvmMultifileClass

package shop.mashhad.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import shop.mashhad.tv.R
import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.Gate

/** Top-level router driven by [SessionViewModel.gate]. */
@Composable
fun AppRoot(graph: AppGraph) {
    val context = LocalContext.current
    // Make sure the stored mode and manager-pinned packages are loaded before
    // anything reads them.
    DeviceModes.ensure(context)
    PinnedPackages.ensure(context)
    val mode by DeviceModes.mode.collectAsState()
    // Only the exact value "phone" turns on the phone layout; "tv" and any unknown or unset mode
    // give false.
    CompositionLocalProvider(LocalPhoneLayout provides (mode == "phone")) {
        // Device choice comes first: without a known mode, ask the user.
        if (mode != "tv" && mode != "phone") {
            DevicePicker { DeviceModes.save(context, it) }
            // Returning here skips creating the session view model, so no gate is observed until
            // one of the two modes is chosen.
            return@CompositionLocalProvider
        }
        val model: SessionViewModel = viewModel(factory = factory { SessionViewModel(graph) })
        when (val gate = model.gate.collectAsState().value) {
            Gate.Loading -> Centered(stringResource(R.string.loading), loading = true)
            is Gate.Blocked -> BlockedScreen(gate)
            is Gate.NeedLogin -> LoginScreen(gate.error.orEmpty(), model)
            Gate.Ready -> MainNav(graph, model)
        }
    }
}
