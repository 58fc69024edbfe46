/*
 * Renders the player destination from the shared graph alone, and back pops the stack. No argument
 * is read from the back-stack entry; other entries set graph.playRequest before they navigate
 * here.
 */
package shop.mashhad.tv.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import shop.mashhad.tv.data.AppGraph

internal class MainNavPlayerEntry(
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
  @Composable
  operator fun invoke(
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
  ) {
    PlayerScreen(graph, onBack = { nav.popBackStack() })
  }
}
