/*
 * Builds the app's single navigation host and the shared callbacks its screens use to move between
 * destinations. It starts the background assistant once on entry and pauses it whenever the player
 * or live-play screen is on top. Item and favorite taps either open a series or movie detail
 * route, or store a PlayRequest in graph.playRequest and then navigate to "player", so the player
 * reads a request set just before it opened. Search and favorites take an optional kind as a query
 * argument; the other routes take path arguments or none.
 */
package shop.mashhad.tv.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.FavoriteEntity
import shop.mashhad.tv.data.ItemEntity

// ─────────────────────────── Navigation ───────────────────────────

@Composable
internal fun MainNav(graph: AppGraph, model: SessionViewModel) {
    // The controller is remembered, so the back stack survives recomposition; every callback below
    // and the NavHost share this one instance.
    val nav = rememberNavController()
    // Keyed on Unit, so start() runs once when MainNav enters composition, not on recomposition.
    LaunchedEffect(Unit) { graph.assistant.start() }
    // Pause the assistant's crawl and embedding while a player screen is showing.
    val route = nav.currentBackStackEntryAsState().value?.destination?.route
    // Re-runs on every route change.
    LaunchedEffect(route) {
        // Route here is the pattern, not the filled path. The exact match works because "player"
        // and "live-play" take no arguments, so these strings must match the composable routes
        // below. A null route (no destination yet) counts as outside the player and leaves the
        // assistant unpaused.
        val inPlayer = route == "player" || route == "live-play"
        graph.assistant.paused = inPlayer
    }
    // Read here and handed to the home destination, the only one that receives a Context.
    val ctx = LocalContext.current
    // Null while the session has no config; the home destination receives the possibly null
    // features as is.
    val flags = graph.session.config?.features
    val isPhone = isPhoneLayout()

    // Keyed on nav and graph, so screens get the same lambda instance on every recomposition.
    val playItem = remember(nav, graph) {
        { it: ItemEntity ->
            when (it.kind) {
                "series" -> nav.navigate("series/${it.refId}")
                "movie" -> nav.navigate("movie/${it.refId}")
                else -> {
                    // Items opened from a list always start from the beginning. Series and movies
                    // open their detail screen instead of playing directly.
                    graph.playRequest = it.toRequest(resumeMs = 0L)
                    // The request must be stored before navigating, because PlayerScreen copies
                    // graph.playRequest into its own state when it is first composed.
                    nav.navigate("player")
                }
            }
            // Pins the lambda's return type to Unit whatever the when branches yield.
            Unit
        }
    }
    // Same routing as playItem, but for favorite rows; a playable favorite builds its request
    // through FavoriteEntity.toRequest rather than taking a resume argument.
    val playFav = remember(nav, graph) {
        { it: FavoriteEntity ->
            when (it.kind) {
                "series" -> nav.navigate("series/${it.refId}")
                "movie" -> nav.navigate("movie/${it.refId}")
                else -> {
                    graph.playRequest = it.toRequest()
                    nav.navigate("player")
                }
            }
            Unit
        }
    }
    // A null kind uses the bare route, which the nullable default of null in "search?kind={kind}"
    // covers. Otherwise the kind fills the query argument.
    val toSearch = remember(nav) { { kind: String? -> nav.navigate(if (kind == null) "search" else "search?kind=$kind"); Unit } }
    // Same pattern as toSearch: null opens every favorite, a kind opens the route filtered by that
    // kind.
    val toFavs = remember(nav) { { kind: String? -> nav.navigate(if (kind == null) "favorites" else "favorites?kind=$kind"); Unit } }

    // No animated transitions between screens; the lambdas are remembered once.
    val enter: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition =
        remember { { EnterTransition.None } }
    val exit: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition =
        remember { { ExitTransition.None } }
    val popEnter: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition =
        remember { { EnterTransition.None } }
    val popExit: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition =
        remember { { ExitTransition.None } }
    // Home is the start destination, so it sits at the bottom of the back stack.
    NavHost(
        navController = nav,
        startDestination = "home",
        enterTransition = enter,
        exitTransition = exit,
        popEnterTransition = popEnter,
        popExitTransition = popExit,
    ) {
        // Each destination helper is first called with its dependencies, and the result is then
        // invoked with this composable scope and the back stack entry.
        composable("home") { HomeDestination(graph, flags, nav, isPhone, ctx, toSearch, toFavs)(this, it) }
        composable("live-play") { TvLiveStartDestination(graph, nav)(this, it) }
        composable("browse/{kind}") { MainNavBrowseEntry(graph, nav, toSearch, toFavs)(this, it) }
        composable("category/{kind}/{id}") { MainNavCategoryEntry(graph, nav, toSearch, toFavs, playItem)(this, it) }
        composable("movie/{id}") { MainNavMovieEntry(graph, nav, toSearch, toFavs)(this, it) }
        // Only this route declares its argument's type explicitly, as a string; the other path
        // arguments use the default type.
        composable("series/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
            MainNavSeriesEntry(graph, nav, toSearch, toFavs)(this, it)
        }
        // The player route has no arguments; it plays whatever request was stored in
        // graph.playRequest before navigating.
        composable("player") { MainNavPlayerEntry(graph, nav)(this, it) }
        composable(
            "search?kind={kind}",
            arguments = listOf(navArgument("kind") { type = NavType.StringType; nullable = true; defaultValue = null })
        ) { SearchDestination(graph, nav, toFavs, playItem)(this, it) }
        composable(
            "favorites?kind={kind}",
            arguments = listOf(navArgument("kind") { type = NavType.StringType; nullable = true; defaultValue = null })
        ) {
            // Favorites gets toSearch and search gets toFavs, so each page can jump to the other.
            FavoritesDestination(graph, nav, toSearch, playFav)(this, it)
        }
        // Settings is the only destination that receives the SessionViewModel.
        composable("settings") { SettingsDestination(graph, model, nav)(this, it) }
        composable("packages") { PackagesDestination(graph, nav)(this, it) }
    }
}
