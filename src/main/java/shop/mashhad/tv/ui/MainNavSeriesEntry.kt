/*
 * Renders the series destination for the id argument, which falls back to an empty string when it
 * is missing.
 */
package shop.mashhad.tv.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import shop.mashhad.tv.data.AppGraph

internal class MainNavSeriesEntry(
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
    // Search and favorites are fixed to the series kind. Playing stores the request on the shared
    // graph before navigating to player.
    SeriesScreen(
      graph,
      seriesId =
        backStackEntry.arguments?.getString("id").orEmpty(),
      onBack = { nav.popBackStack() },
      onSearch = { openSearch("series") },
      onFavorites = { openFavorites("series") },
      onPlay = { request ->
        graph.playRequest = request
        nav.navigate("player")
      },
    )
  }
}
