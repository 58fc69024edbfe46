/*
 * Renders the movie detail destination for the id argument, which defaults to an empty string when
 * it is missing.
 */
package shop.mashhad.tv.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import shop.mashhad.tv.data.AppGraph

internal class MainNavMovieEntry(
    private val graph: AppGraph,
    private val nav: NavHostController,
    private val openSearch: (kind: String) -> Unit,
    private val openFavorites: (kind: String) -> Unit,
) {
  @Composable
  operator fun invoke(
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
  ) {
    // Search and favorites always pass the fixed kind movie. onPlay sets graph.playRequest before
    // navigating to player, so the request is already stored when that route opens.
    MovieDetail(
      graph,
      streamId =
        backStackEntry.arguments?.getString("id").orEmpty(),
      onBack = { nav.popBackStack() },
      onSearch = { openSearch("movie") },
      onFavorites = { openFavorites("movie") },
      onPlay = { request ->
        graph.playRequest = request
        nav.navigate("player")
      },
    )
  }
}
