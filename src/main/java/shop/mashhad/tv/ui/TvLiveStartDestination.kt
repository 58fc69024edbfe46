package shop.mashhad.tv.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import shop.mashhad.tv.data.AppGraph

/**
 * The TV Live start page. Picking a channel plays it fullscreen and pops this
 * page off the back stack so a later Back isn't trapped here.
 */
class TvLiveStartDestination(
    private val graph: AppGraph,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Every pick starts from position 0 with the guide hidden. The inclusive popUpTo removes
        // "live-play", so Back from the player skips this page.
        TvLiveStart(
            graph = graph,
            onBack = { nav.popBackStack() },
            onPlay = { item ->
                graph.playRequest = item.toRequest(0L)
                graph.showGuide = false
                // Swap the start page for the player on the back stack.
                nav.navigate("player") { popUpTo("live-play") { inclusive = true } }
            },
        )
    }
}
