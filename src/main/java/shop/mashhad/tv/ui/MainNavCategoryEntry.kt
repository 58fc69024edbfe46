/*
 * Renders the category destination, reading kind and id from the back-stack arguments and using
 * empty strings for either one when it is missing.
 */
package shop.mashhad.tv.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.ItemEntity

internal class MainNavCategoryEntry(
    private val graph: AppGraph,
    private val nav: NavHostController,
    private val openSearch: (kind: String) -> Unit,
    private val openFavorites: (kind: String) -> Unit,
    private val openItem: (ItemEntity) -> Unit,
) {
  @Composable
  operator fun invoke(
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
  ) {
    // Only onBack calls nav directly. Search, favorites and opening an item are handed to
    // callbacks from the caller, so this entry builds no routes of its own.
    CategoryScreen(
      graph,
      kind =
        backStackEntry.arguments?.getString("kind").orEmpty(),
      categoryId = backStackEntry.arguments?.getString("id").orEmpty(),
      onBack = { nav.popBackStack() },
      onSearch = openSearch,
      onFavorites = openFavorites,
      onOpen = openItem,
    )
  }
}
