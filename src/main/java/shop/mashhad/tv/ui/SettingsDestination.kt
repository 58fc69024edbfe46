/*
 * Shows SettingsScreen with the shared AppGraph and session view model. Back pops the stack and
 * the packages action pushes the "packages" route.
 */
package shop.mashhad.tv.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import shop.mashhad.tv.data.AppGraph

/** The Settings route. */
class SettingsDestination(
    private val graph: AppGraph,
    private val session: SessionViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Because "packages" is pushed on top of settings, Back from Packages returns here.
        SettingsScreen(
            graph = graph,
            session = session,
            onBack = { nav.popBackStack() },
            onPackages = { nav.navigate("packages") },
        )
    }
}
