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
    private val openFavorites: (category: String?) -> Unit,
    private val openItem: (ItemEntity) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The "kind" argument is reused as the initial query. It is null when the route carries
        // none.
        val initial = entry.arguments?.getString("kind")
        // Back pops only this entry. Category and item picks go to the caller's handlers.
        SearchScreen(
            graph = graph,
            initialQuery = initial,
            onBack = { nav.popBackStack() },
            onFavorites = openFavorites,
            onOpen = openItem,
        )
    }
}
