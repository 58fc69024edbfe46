/*
 * Builds the Home screen and turns each of its callbacks into a navigation call. Feature flags
 * decide which sections appear. Playing writes the request into the shared AppGraph before
 * navigating to "player". Picking a section depends on whether the layout is phone or TV and on
 * whether a last live request exists.
 */
package shop.mashhad.tv.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import shop.mashhad.tv.core.FeatureFlags
import shop.mashhad.tv.data.AppGraph

/**
 * The Home route. Owns the whole set of outbound intents from Home: browse a
 * rail, play a rail, open a tile (movie/series detail), reach
 * Search/Favorites/Settings.
 */
class HomeDestination(
    private val graph: AppGraph,
    private val features: FeatureFlags?,
    private val nav: NavHostController,
    private val phoneLayout: Boolean,
    private val context: Context,
    private val openSearch: (kind: String?) -> Unit,
    private val openFavorites: (kind: String?) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Only an explicit false hides a section, so a null FeatureFlags shows Live, Movies and
        // Series.
        val liveEnabled = features?.liveTv != false
        val moviesEnabled = features?.movies != false
        val seriesEnabled = features?.series != false
        // The onNavigate title is ignored, because the browse route carries only the kind, for
        // example "browse/movies".
        HomeScreen(
            graph = graph,
            showLive = liveEnabled,
            showMovies = moviesEnabled,
            showSeries = seriesEnabled,
            onNavigate = { kind, title -> nav.navigate("browse/$kind") },
            onSectionSelected = { kind ->
                val live = kind == "live"
                // On TV, Live resumes the last channel if there is one.
                val last = if (live && !phoneLayout) lastLiveRequest(context) else null
                when {
                    // For example, picking "live" on TV opens the player if a last request exists,
                    // and opens "live-play" if not. On a phone, picking "live" goes to
                    // "browse/live", the same as any other kind.
                    last != null -> {
                        // The request and guide flag are set before navigating, so they are
                        // already in AppGraph when the player route composes.
                        graph.playRequest = last; graph.showGuide = false; nav.navigate("player")
                    }
                    live && !phoneLayout -> nav.navigate("live-play")
                    else -> nav.navigate("browse/$kind")
                }
            },
            onPlay = { req -> graph.playRequest = req; nav.navigate("player") },
            onItemClick = { item ->
                if (item.kind == "series") nav.navigate("series/${item.refId}")
                else nav.navigate("movie/${item.refId}")
            },
            onSearch = { openSearch(null) },
            onFavorites = { openFavorites(null) },
            onSettings = { nav.navigate("settings") },
        )
    }
}
