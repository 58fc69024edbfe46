/*
 * Shows PackagesScreen with the shared AppGraph for the packages route. Its Back pops the
 * navigation back stack to the previous destination.
 */
package shop.mashhad.tv.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import shop.mashhad.tv.data.AppGraph

/** The Packages route. */
class PackagesDestination(
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        PackagesScreen(graph = graph, onBack = { nav.popBackStack() })
    }
}
