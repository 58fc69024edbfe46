/*
 * Adapts the Search back-stack entry to SearchScreen. It passes the optional kind argument and the
 * favorites and open-item callbacks through unchanged, and makes Back pop the navigation stack.
 */
package shop.mashhad.tv.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.ItemEntity

/** The Search route. */
class SearchDestination(
    private val graph: AppGraph,
    private val nav: NavHostController,
    private val openFavorites: (kind: String?) -> Unit,
    private val openItem: (ItemEntity) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The "kind" argument preselects the kind filter. It is null when the route carries
        // none.
        val initialKind = entry.arguments?.getString("kind")
        // Opening an item is left to the injected openItem callback, so this class never picks a
        // detail route itself.
        SearchScreen(
            graph = graph,
            initialKind = initialKind,
            onBack = { nav.popBackStack() },
            onFavorites = openFavorites,
            onOpen = openItem,
        )
    }
}
