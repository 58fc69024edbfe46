/*
 * Renders the browse destination and turns each BrowseScreen callback into a navigation call. The
 * kind argument falls back to an empty string when it is missing, and the scope parameter goes
 * unused.
 */
package shop.mashhad.tv.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import shop.mashhad.tv.data.AppGraph

internal class MainNavBrowseEntry(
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
    // Playing an item builds its request with 0L and stores it on the shared graph before opening
    // player. A long press opens series/<refId> only when kind is exactly series, and
    // movie/<refId> for any other kind.
    BrowseScreen(
      graph,
      kind =
        backStackEntry.arguments?.getString("kind").orEmpty(),
      onBack = { nav.popBackStack() },
      onSearch = openSearch,
      onFavorites = openFavorites,
      onCategory = { k, row -> nav.navigate("category/$k/$row") },
      onItem = { item ->
        graph.playRequest = item.toRequest(0L)
        nav.navigate("player")
      },
      onItemLong = { item ->
        if (item.kind ==
          "series"
        ) {
          nav.navigate("series/${item.refId}")
        } else {
          nav.navigate(
            "movie/${item.refId}"
          )
        }
      },
    )
  }
}
