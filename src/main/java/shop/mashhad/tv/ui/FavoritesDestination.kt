/*
 * Adapts the Favorites back-stack entry to FavoritesScreen. It reads the optional kind argument,
 * passes the search and open callbacks through unchanged, and makes Back pop the navigation stack.
 */
package shop.mashhad.tv.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.FavoriteEntity

/** The Favorites route. */
class FavoritesDestination(
    private val graph: AppGraph,
    private val nav: NavHostController,
    private val openSearch: (kind: String?) -> Unit,
    private val openFavorite: (FavoriteEntity) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // This is null when the entry has no arguments or no kind string, and FavoritesScreen
        // receives it as is.
        val initialKind = entry.arguments?.getString("kind")
        FavoritesScreen(
            graph = graph,
            initialKind = initialKind,
            onBack = { nav.popBackStack() },
            onSearch = openSearch,
            onOpen = openFavorite,
        )
    }
}
