@file:JvmName("AppScreensKt")

package shop.mashhad.tv.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import shop.mashhad.tv.R
import shop.mashhad.tv.ai.AssistantState
import shop.mashhad.tv.core.SeriesDetail
import shop.mashhad.tv.core.pair.PairServer
import shop.mashhad.tv.core.pair.PairSession
import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.CategoryEntity
import shop.mashhad.tv.data.FavoriteEntity
import shop.mashhad.tv.data.Gate
import shop.mashhad.tv.data.ItemEntity
import shop.mashhad.tv.data.PlayRequest
import shop.mashhad.tv.data.ProgressEntity

/** Top-level router driven by [SessionViewModel.gate]. */
@Composable
fun AppRoot(graph: AppGraph) {
    val context = LocalContext.current
    // Make sure the stored mode and manager-pinned packages are loaded before
    // anything reads them.
    DeviceModes.ensure(context)
    PinnedPackages.ensure(context)
    val mode by DeviceModes.mode.collectAsState()
    // Only the exact value "phone" turns on the phone layout; "tv" and any unknown or unset mode
    // give false.
    CompositionLocalProvider(LocalPhoneLayout provides (mode == "phone")) {
        // Device choice comes first: without a known mode, ask the user.
        if (mode != "tv" && mode != "phone") {
            DevicePicker { DeviceModes.save(context, it) }
            // Returning here skips creating the session view model, so no gate is observed until
            // one of the two modes is chosen.
            return@CompositionLocalProvider
        }
        val model: SessionViewModel = viewModel(factory = factory { SessionViewModel(graph) })
        when (val gate = model.gate.collectAsState().value) {
            Gate.Loading -> Centered(stringResource(R.string.loading), fill = true)
            is Gate.Blocked -> BlockedScreen(gate)
            is Gate.NeedLogin -> LoginScreen(gate.error, model)
            Gate.Ready -> MainNav(graph, model)
        }
    }
}

// Device picker screen: the user chooses between the tv and phone options with the remote.
@Composable
private fun DevicePicker(
    onPick: (String) -> Unit
) {
    // 0 is tv, 1 is phone. Arrow keys set it rather than toggle, so repeated presses stay put.
    var sel by remember { mutableStateOf(0) }

    val requester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // Request focus up to six times, 80 ms apart, until it is granted.
        var focused = false
        repeat(6) {
            // Once focus is granted, the remaining iterations return at once with no further
            // request or delay.
            if (focused) return@repeat
            // A thrown request counts as a failure and is retried; the loop waits at most 6 × 80 =
            // 480 ms.
            focused = runCatching { requester.requestFocus() }.getOrDefault(false)
            if (!focused) delay(80)
        }
    }
    // The column itself takes focus so its preview handler sees remote keys before any child does;
    // without focus, arrows and select do nothing.
    Column(
        Modifier
            .fillMaxSize()
            .focusRequester(requester)
            .focusable()
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (e.key) {
                    Key.DirectionUp, Key.DirectionLeft -> {
                        sel = 0
                        true
                    }
                    Key.DirectionDown, Key.DirectionRight -> {
                        sel = 1
                        true
                    }
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        // Only the key path reads sel; clicking a card picks that card's option
                        // whatever sel is.
                        onPick(if (sel == 0) "tv" else "phone")
                        true
                    }
                    else -> false
                }
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            stringResource(R.string.pick_device),
            style = MaterialTheme.typography.headlineMedium,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(28.dp))
        MenuCard(stringResource(R.string.pick_tv), true) { onPick("tv") }
        Spacer(Modifier.height(8.dp))
        // An empty string still takes a line of height, so moving the marker does not shift the
        // layout.
        Text(if (sel == 0) "●" else "", color = gold)
        Spacer(Modifier.height(16.dp))
        MenuCard(stringResource(R.string.pick_phone), true) { onPick("phone") }
        Spacer(Modifier.height(8.dp))
        Text(if (sel == 1) "●" else "", color = gold)
    }
}

// ─────────────────────────── Navigation ───────────────────────────

@Composable
private fun MainNav(graph: AppGraph, model: SessionViewModel) {
    val nav = rememberNavController()
    // Keyed on Unit, so start() runs once when MainNav enters composition, not on recomposition.
    LaunchedEffect(Unit) { graph.assistant.start() }
    // Pause the always-on voice listener while a player screen is showing.
    val route = nav.currentBackStackEntryAsState().value?.destination?.route
    // Re-runs on every route change.
    LaunchedEffect(route) {
        // Route here is the pattern, not the filled path. The exact match works because "player"
        // and "live-play" take no arguments, so these strings must match the composable routes
        // below. A null route (no destination yet) counts as outside the player and leaves the
        // listener unpaused.
        val inPlayer = route == "player" || route == "live-play"
        graph.assistant.setPaused(inPlayer)
    }
    val ctx = LocalContext.current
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
                    nav.navigate("player")
                }
            }
            // Pins the lambda's return type to Unit whatever the when branches yield.
            Unit
        }
    }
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
    NavHost(
        navController = nav,
        startDestination = "home",
        enterTransition = enter,
        exitTransition = exit,
        popEnterTransition = popEnter,
        popExitTransition = popExit,
    ) {
        composable("home") { HomeScreen(graph, flags, nav, isPhone, ctx, toSearch, toFavs) }
        composable("live-play") { LivePlayScreen(graph, nav) }
        composable("browse/{kind}") { BrowseScreen(graph, nav, toSearch, toFavs) }
        composable("category/{kind}/{id}") { CategoryScreen(graph, nav, toSearch, toFavs, playItem) }
        composable("movie/{id}") { MovieScreen(graph, nav, toSearch, toFavs) }
        composable("series/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
            SeriesScreen(graph, nav, toSearch, toFavs)
        }
        composable("player") { PlayerScreen(graph, nav) }
        composable(
            "search?kind={kind}",
            arguments = listOf(navArgument("kind") { type = NavType.StringType; nullable = true; defaultValue = null })
        ) { SearchScreen(graph, nav, toFavs, playItem) }
        composable(
            "favorites?kind={kind}",
            arguments = listOf(navArgument("kind") { type = NavType.StringType; nullable = true; defaultValue = null })
        ) {
            FavoritesScreen(graph, nav, toSearch, playFav)
        }
        composable("settings") { SettingsScreen(graph, model, nav) }
        composable("packages") { PackagesScreen(graph, nav) }
    }
}

// Home page: brand header, section menu, continue-watching row, suggestion groups,
// recent rows and the bottom action buttons.
@Composable
private fun HomeScreen(
    graph: AppGraph,
    showLive: Boolean,
    showMovies: Boolean,
    showSeries: Boolean,
    onNavigate: (String, String) -> Unit,
    onSectionSelected: (String) -> Unit,
    onPlay: (PlayRequest) -> Unit,
    onItemClick: (ItemEntity) -> Unit,
    onSearch: () -> Unit,
    onFavorites: () -> Unit,
    onSettings: () -> Unit
) {
    // viewModel() calls the factory only when the owner has no HomeViewModel yet. Later
    // recompositions reuse the same instance and its flows.
    val model: HomeViewModel = viewModel(factory = factory { HomeViewModel(graph) })
    val progress by model.progress.collectAsState()
    val recent by model.recentMovies.collectAsState()
    val seriesRecent by model.recentSeries.collectAsState()
    val for_you by model.suggestions.collectAsState()
    val refreshing by model.refreshing.collectAsState()

    val isWide = !isPhoneLayout()
    // The priority is movie, then series, then live, matching the card order. This falls back to
    // "live" even when showLive is false, and then no card takes initialFocus.
    val initialKey = when {
        showMovies -> "movie"
        showSeries -> "series"
        else -> "live"
    }
    val initialFocus = remember { FocusRequester() }

    // Only the card of the initially selected section takes the initial focus.
    fun focusFor(key: String): FocusRequester =
        if (key == initialKey) initialFocus else FocusRequester()

    // Focus is moved only on wide layouts. The short delay lets the menu row be composed and laid
    // out before the request. runCatching absorbs the failure that requestFocus raises when no
    // card holds initialFocus. This happens when the fallback key "live" is chosen but showLive is
    // false.
    LaunchedEffect(initialKey, isWide) {
        if (!isWide) return@LaunchedEffect
        delay(80)
        runCatching { initialFocus.requestFocus() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = if (isWide) 48.dp else 16.dp, vertical = if (isWide) 28.dp else 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The header title and brand sit side by side on wide layouts and are stacked otherwise.
        if (isWide) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineLarge)
                Spacer(Modifier.width(12.dp))
                Text(stringResource(R.string.brand_latin), color = gold, fontFamily = mashhadFont)
            }
        } else {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineLarge)
            Text(stringResource(R.string.brand_latin), color = gold, fontFamily = mashhadFont)
        }
        Spacer(Modifier.height(if (isWide) 28.dp else 20.dp))

        // Menu cards run horizontally and centered on wide layouts, and in a start-aligned compact
        // column otherwise. In both, cards appear only for enabled sections and in the same order
        // as initialKey's priority.
        if (isWide) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(28.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top
            ) {
                if (showMovies) {
                    MenuCard(
                        label = stringResource(R.string.home_movies),
                        requester = focusFor("movie")
                    ) { onSectionSelected("movie") }
                }
                if (showSeries) {
                    MenuCard(
                        label = stringResource(R.string.home_series),
                        requester = focusFor("series")
                    ) { onSectionSelected("series") }
                }
                if (showLive) {
                    MenuCard(
                        label = stringResource(R.string.home_live),
                        requester = focusFor("live")
                    ) { onSectionSelected("live") }
                }
            }
        } else {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                if (showMovies) {
                    MenuCard(
                        label = stringResource(R.string.home_movies),
                        compact = true,
                        requester = focusFor("movie")
                    ) { onSectionSelected("movie") }
                }
                if (showSeries) {
                    MenuCard(
                        label = stringResource(R.string.home_series),
                        compact = true,
                        requester = focusFor("series")
                    ) { onSectionSelected("series") }
                }
                if (showLive) {
                    MenuCard(
                        label = stringResource(R.string.home_live),
                        compact = true,
                        requester = focusFor("live")
                    ) { onSectionSelected("live") }
                }
            }
        }

        if (progress.isNotEmpty()) {
            Spacer(Modifier.height(if (isWide) 28.dp else 16.dp))
            Text(stringResource(R.string.home_continue), style = MaterialTheme.typography.titleLarge, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(10.dp))
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                // The continue-watching row shows at most 8 entries. Keys must be unique within
                // the row, because LazyRow rejects duplicate keys.
                items(progress.take(8), key = { it.key }) { entry ->
                    var showForgetConfirm by remember(entry.key) { mutableStateOf(false) }
                    // The fixed-size Box lets the close button overlay the card's top-start
                    // corner. The card fills the box through matchParentSize.
                    Box(modifier = Modifier.width(260.dp).height(FocusConfig.CARD_HEIGHT)) {
                        MediaCard(
                            kind = entry.kind,
                            data = PosterData(entry.titleLatin, entry.posterUrl),
                            subtitle = entry.titleFa,
                            modifier = Modifier.matchParentSize(),
                            onClick = {
                                onPlay(
                                    PlayRequest(
                                        kind = entry.kind,
                                        serverId = entry.serverId,
                                        itemId = entry.itemId,
                                        title = entry.titleLatin,
                                        titleFa = entry.titleFa,
                                        streamLocator = entry.streamLocator,
                                        poster = entry.posterUrl
                                    )
                                )
                            },
                            onLongPress = { showForgetConfirm = true }
                        )
                        // The close button forgets the entry at once, with no confirmation; long
                        // press goes through the dialog instead. The work runs on graph.scope, so
                        // it is not tied to this item, which leaves composition once the entry is
                        // gone.
                        IconButton(
                            onClick = { graph.scope.launch { graph.progress.forget(entry.key) } },
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .padding(8.dp)
                                .size(34.dp)
                        ) {
                            Icon(
                                Icons.Default.Close,
                                contentDescription = "حذف از ادامه تماشا",
                                tint = Color.White,
                                modifier = Modifier.background(Color.Black.copy(alpha = 0.5f)).padding(6.dp)
                            )
                        }
                    }
                    // The dialog is hidden before forget is launched, so it does not linger over
                    // an entry that is about to disappear.
                    if (showForgetConfirm) {
                        TvDialog(
                            onDismiss = { showForgetConfirm = false },
                            title = "حذف از ادامه تماشا؟",
                            body = {
                                Text(
                                    text = "نقطهٔ پخشِ ذخیره‌شدهٔ «${entry.titleFa}» پاک می‌شود.",
                                    color = muted
                                )
                            },
                            actions = {
                                TextButton(onClick = { showForgetConfirm = false }) { Text("انصراف", color = muted) }
                                TextButton(onClick = {
                                    showForgetConfirm = false
                                    graph.scope.launch { graph.progress.forget(entry.key) }
                                }) { Text("حذف", color = gold) }
                            }
                        )
                    }
                }
            }
        }

        for_you.forEach { group ->
            Spacer(Modifier.height(if (isWide) 28.dp else 16.dp))
            // A group with no "because" title gets the generic label.
            val label = if (group.because != null)
                stringResource(R.string.because_you_watched, group.because)
            else
                stringResource(R.string.for_you)
            // The label can embed a title of any length, so it is kept to one ellipsized line.
            Text(label, style = MaterialTheme.typography.titleLarge,
                maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
                modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(10.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier.fillMaxWidth()) {
                items(group.items, key = { it.key }) { item ->
                    PosterCard(
                        kind = item.kind,
                        data = item.toPoster(),
                        modifier = Modifier.width(150.dp),
                        onClick = { onItemClick(item) }
                    )
                }
            }
        }

        // Recent movies are hidden whenever the movie section is disabled, even if data exists. An
        // empty list also shows no header.
        if (showMovies && recent.isNotEmpty()) {
            Spacer(Modifier.height(if (isWide) 28.dp else 16.dp))
            Text(stringResource(R.string.recent_movies), style = MaterialTheme.typography.titleLarge, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(10.dp))
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                items(recent, key = { it.key }) { item ->
                    PosterCard(
                        kind = item.kind,
                        data = item.toPoster(),
                        modifier = Modifier.width(150.dp),
                        onClick = { onItemClick(item) }
                    )
                }
            }
        }

        // The same rule applies to series: the row needs both the section flag and at least one
        // item.
        if (showSeries && seriesRecent.isNotEmpty()) {
            Spacer(Modifier.height(if (isWide) 28.dp else 16.dp))
            Text(stringResource(R.string.recent_series), style = MaterialTheme.typography.titleLarge, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(10.dp))
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                items(seriesRecent, key = { it.key }) { item ->
                    PosterCard(
                        kind = item.kind,
                        data = item.toPoster(),
                        modifier = Modifier.width(150.dp),
                        onClick = { onItemClick(item) }
                    )
                }
            }
        }

        // The loading note is appended below the existing rows, so cached content stays visible
        // during a refresh.
        if (refreshing) {
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.loading), color = muted)
        }

        // The action buttons always appear last, whichever rows above are present.
        Spacer(Modifier.height(if (isWide) 28.dp else 20.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            TvButton(stringResource(R.string.search), onSearch)
            TvButton(stringResource(R.string.favorites), onFavorites)
            TvButton(stringResource(R.string.settings), onSettings)
        }
    }
}

@Composable
fun CategoryLine(title: String, subtitle: String, onClick: () -> Unit) {
    CategoryLine(title, subtitle, false, Modifier, null, onClick)
}

@Composable
fun BrowseScreen(
    graph: AppGraph,
    kind: String,
    onBack: () -> Unit,
    onOpenKind: (String) -> Unit,
    onKindAction: (String) -> Unit,
    onCategory: (kind: String, id: String) -> Unit,
    onItem: (ItemEntity) -> Unit,
    onItemLong: (ItemEntity) -> Unit,
) {
    // On a phone, live skips TvLiveStart and falls through to the plain category list below.
    val phoneNow = isPhoneLayout()
    // پوسته تلویزیون: بخش زنده با صفحهٔ شروع ویژهٔ خود (TvLiveStart) باز می‌شود؛
    // فیلم/سریال در CinemaBrowse نمایش داده می‌شوند.
    if (!phoneNow && kind == "live") {
        TvLiveStart(graph, onBack, onItem)
        return
    }
    if (kind == "movie" || kind == "series") {
        CinemaBrowse(graph, kind, onBack, onItemLong, { id -> onCategory(kind, id) }, { onOpenKind(kind) }, { onKindAction(kind) })
        return
    }
    // Both flows start empty, so the empty-category message shows until the first database
    // emission. remember(kind) keeps one flow per kind across recompositions.
    val categories by remember(kind) { graph.db.catalog().categories(kind) }.collectAsState(emptyList())
    val posterList by remember(kind) { graph.db.catalog().categoryPosters(kind) }.collectAsState(emptyList())
    // If a category id repeats, associate keeps the last poster. A category with no poster gets an
    // empty subtitle.
    val posters = remember(posterList) { posterList.associate { it.categoryId to it.poster } }
    val pinned by PinnedPackages.ids.collectAsState()
    // Pinned ids are a key, so pinning re-sorts the list even when the data is unchanged.
    val sortedCategories = remember(categories, kind, pinned) {
        categories.sortedWith(catalogOrder(kind, { it.name }, { 0 }, kind == "live", { it.categoryId }, pinned))
    }
    ListPage(titleFor(kind), onBack, { onOpenKind(kind) }, { onKindAction(kind) }) {
        when {
            sortedCategories.isEmpty() -> Text(
                stringResource(R.string.empty_category),
                style = MaterialTheme.typography.bodyLarge,
            )
            else -> LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keys must be unique within the list, because a repeated key makes LazyColumn
                // throw.
                items(sortedCategories, key = { it.key }) { category ->
                    CategoryLine(category.name, posters[category.categoryId].orEmpty()) {
                        onCategory(kind, category.categoryId)
                    }
                }
            }
        }
    }
}

@Composable
private fun CategoryScreen(
    graph: AppGraph,
    kind: String,
    categoryId: String,
    onBack: () -> Unit,
    onFilter: (String) -> Unit,
    onSort: (String) -> Unit,
    onOpen: (ItemEntity) -> Unit,
) {
    // Live channels keep provider order; other kinds are sorted with catalogOrder.
    val items by remember(kind, categoryId) {
        if (kind == "live") graph.db.catalog().itemsInSourceOrder(kind, categoryId)
        else graph.db.catalog().items(kind, categoryId)
    }.collectAsState(emptyList())
    // Sorting reruns only when the query emits a new list or the kind changes, not on every
    // recomposition.
    val ordered = remember(items, kind) {
        if (kind == "live") items
        else items.sortedWith(catalogOrder(kind, { it.title }, { channelNumber(it) }))
    }
    ListPage(titleFor(kind), onBack, { onFilter(kind) }, { onSort(kind) }) {
        // Before the query first emits, items is the empty initial list, so this message also
        // shows briefly while loading.
        if (ordered.isEmpty()) Text(stringResource(R.string.empty_category), style = MaterialTheme.typography.bodyLarge)
        else if (kind == "live") {
            // Live channels are shown as a list.
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keys must be unique within the list, since lazy layouts reject duplicate keys.
                items(ordered, key = { it.key }) { item ->
                    ZompCard(item.title, "", null, Modifier.fillMaxWidth(), { onOpen(item) }, onKey = allowBackKey) {
                        Text(item.title, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        } else {
            // Other kinds are shown as a poster grid.
            LazyVerticalGrid(
                GridCells.Adaptive(if (isPhoneLayout()) 120.dp else 160.dp),
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                items(ordered, key = { it.key }) { item ->
                    MediaItem(
                        item = item, width = Dimensions.PosterWidth, height = Dimensions.PosterHeight,
                        modifier = Modifier.fillMaxWidth(), showProgress = false,
                        onClick = { onOpen(item) },
                    )
                }
            }
        }
    }
}

// ─────────────────────────── Series detail ─────────────────────────────
@Composable
private fun SeriesScreen(graph: AppGraph, seriesId: String, onBack: () -> Unit, onPlay: () -> Unit, onOpen: () -> Unit, onRequest: (PlayRequest) -> Unit) {
    // Keyed on seriesId so a new series starts from null rather than showing the previous series'
    // detail while it loads.
    val detail = remember(seriesId) { mutableStateOf<SeriesDetail?>(null) }
    val failed = remember(seriesId) { mutableStateOf(false) }
    // Keyed on seriesId, so a change of series cancels the old load and an older result can never
    // overwrite a newer one.
    LaunchedEffect(seriesId) {
        val result = graph.library.seriesDetail(seriesId)
        detail.value = result
        // Null with failed false means still loading; null with failed true means the load
        // finished without a result.
        failed.value = result == null
    }
    // The series detail is shown with the cinematic layout; a missing result marks it as failed.
    CinematicSeries(graph, detail.value, failed.value, onBack, onPlay, onOpen, onRequest)
}

// Settings screen: lays out its buttons and notes and wires them to the home and session view models.
@Composable
private fun SettingsScreen(graph: AppGraph, session: SessionViewModel, onBack: () -> Unit, onPackages: () -> Unit) {
    // viewModel returns the instance already held by the current owner; the factory only runs when
    // none exists yet.
    val home: HomeViewModel = viewModel(factory = factory { HomeViewModel(graph) })
    // Clear jobs launched in this scope are cancelled if the screen leaves composition before they
    // finish.
    val scope = rememberCoroutineScope()
    ListPage(stringResource(R.string.settings), onBack = onBack) {
        TvButton(stringResource(R.string.refresh), { home.refresh() })
        Spacer(Modifier.height(12.dp))
        TvButton(stringResource(R.string.packages_order), onPackages)
        Spacer(Modifier.height(12.dp))
        AssistantPanel(graph)
        Spacer(Modifier.height(12.dp))
        // LocalContext can only be read during composition, so the context is captured here for
        // use inside the click lambda.
        val ctx = LocalContext.current
        TvButton(stringResource(R.string.device_mode), { DeviceModes.save(ctx, null) })
        Spacer(Modifier.height(12.dp))
        RotationButton()
        Spacer(Modifier.height(12.dp))
        TvButton(stringResource(R.string.clear_favorites), { scope.launch { clearFavorites(graph) } })
        Spacer(Modifier.height(12.dp))
        TvButton(stringResource(R.string.clear_progress), { scope.launch { clearProgress(graph) } })
        Spacer(Modifier.height(12.dp))
        TvButton(stringResource(R.string.logout), session::logout)
        Spacer(Modifier.height(20.dp))
        Text(stringResource(R.string.protected_note), color = muted)
        Spacer(Modifier.height(8.dp))
        Text("${stringResource(R.string.version)} 1.6.3", color = muted)
    }
}

// Lists the live categories so packages can be pinned or unpinned.
@Composable
fun PackagesScreen(graph: AppGraph, onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembering the flow keeps one query across recompositions. Until the first emission the
    // list is empty, so the empty-category text can show briefly.
    val all by remember { graph.db.catalog().categories("live") }.collectAsState(emptyList())
    val pinnedIds by PinnedPackages.ids.collectAsState()

    // Sorted in live catalog order, with pinned packages taken into account.
    val ordered = remember(all, pinnedIds) {
        // This re-sorts only when the catalog list or the pinned id set changes.
        all.sortedWith(catalogOrder("live", { it.name }, { 0 }, true, { it.categoryId }, pinnedIds))
    }
    val pinnedMark = stringResource(R.string.pinned_mark)

    ListPage(stringResource(R.string.packages_order), onBack) {
        Column(Modifier.fillMaxSize()) {
            Text(stringResource(R.string.packages_hint), color = Muted)
            Spacer(Modifier.height(12.dp))
            if (ordered.isEmpty()) Text(stringResource(R.string.empty_category),
                style = MaterialTheme.typography.bodyLarge)
            else LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying by the stable item key keeps each row's identity when a pin toggle
                // reorders the list, rather than binding rows by position.
                items(ordered, key = { it.key }) { category ->
                    val pinned = category.categoryId in pinnedIds
                    FilmRow(
                        if (pinned) "${category.name}$pinnedMark" else category.name,
                        if (pinned) stringResource(R.string.unpin_package)
                        else stringResource(R.string.pin_package),
                    ) { PinnedPackages.toggle(context, category.categoryId) }
                }
            }
        }
    }
}

@Composable
private fun LoginScreen(hint: String, model: SessionViewModel) {
    // Pre-fill the fields from the saved login, if there is one; otherwise start empty.
    val saved = remember { model.savedLogin() }
    var server by remember { mutableStateOf(saved?.server.orEmpty()) }
    var user by remember { mutableStateOf(saved?.username.orEmpty()) }
    var pass by remember { mutableStateOf(saved?.password.orEmpty()) }

    // Phones get a plain scrolling form; the pairing server below runs only in the TV layout.
    if (isPhoneLayout()) {
        Column(
            Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LoginIntro(compact = true)
            Spacer(Modifier.height(20.dp))
            LoginFields(
                server = server, user = user, password = pass, error = hint,
                onServer = { server = it }, onUser = { user = it }, onPassword = { pass = it },
                onSubmit = { model.login(server, user, pass) },
            )
        }
        return
    }

    // On TV the login can be typed here or arrive from a paired device.
    // `incoming` is where the pairing server hands us a login; reacting to it fills the
    // form and signs in as if typed. The generation counter restarts the pairing server
    // every ten minutes, which gives a fresh pairing address.
    val incoming = remember { MutableStateFlow<PairSession.Login?>(null) }
    val received by incoming.collectAsState()
    // StateFlow drops a value equal to the current one, so the same login sent twice signs in only
    // once.
    LaunchedEffect(received) {
        // The flow starts at null, so the first composition signs nothing in.
        val login = received ?: return@LaunchedEffect
        server = login.server; user = login.user; pass = login.pass
        model.login(login.server, login.user, login.pass)
    }
    var generation by remember { mutableStateOf(0) }
    var address by remember { mutableStateOf<PairServer.Address?>(null) }
    // When generation changes, Compose runs the old server's onDispose before this block starts a
    // new one, so only one pairing server runs at a time.
    DisposableEffect(generation) {
        // This callback may run off the main thread, so it only sets the flow's value.
        val pair = PairServer { incoming.value = it }
        address = pair.start()
        onDispose { pair.stop() }
    }
    LaunchedEffect(generation) {
        delay(600_000L)
        // Bumping the key restarts this delay too, so the restart repeats for as long as the
        // screen stays shown; leaving the screen cancels it and stops the server.
        generation++
    }

    TvLoginLayout(
        server = server, user = user, password = pass, error = hint,
        address = address,
        onServer = { server = it }, onUser = { user = it }, onPassword = { pass = it },
        onSubmit = { model.login(server, user, pass) },
    )
}

@Composable
fun TvLoginLayout(
    server: String, user: String, pass: String, error: String?,
    address: PairServer.Address?, onServer: (String) -> Unit, onUser: (String) -> Unit, onPass: (String) -> Unit, onLogin: () -> Unit,
) = BoxWithConstraints(Modifier.fillMaxSize()) {
    // The layout is designed for 960x540dp; on smaller screens the density is lowered so the
    // whole design fits, but it is never scaled up beyond its authored size.
    val scale = min(1f, min(maxWidth / 960.dp, maxHeight / 540.dp))
    val baseDensity = LocalDensity.current
    // Only density is scaled, so the dp sizes inside shrink with the screen, and sp text shrinks
    // too because it is converted through density as well as fontScale.
    CompositionLocalProvider(LocalDensity provides Density(baseDensity.density * scale, baseDensity.fontScale)) {
        TvLoginContent(server, user, pass, error, address, onServer, onUser, onPass, onLogin)
    }
}

@Composable
private fun TvLoginContent(
    server: String, user: String, pass: String, error: String?,
    address: PairServer.Address?, onServer: (String) -> Unit, onUser: (String) -> Unit, onPass: (String) -> Unit, onLogin: () -> Unit,
) = BoxWithConstraints(Modifier.fillMaxSize()) {
    // Children measure in the scaled density, so a 640x360dp screen (scale 0.667) appears here as
    // 960x540dp, giving 76.8dp side padding.
    val hp    = maxWidth * 0.08f
    val vp    = maxHeight * 0.08f
    val gap   = maxWidth * 0.05f
    // At a measured height of 540dp, 30% is 162dp, so the cap yields 160dp.
    val qrSize = minOf(maxHeight * 0.30f, 160.dp)
    Row(
        Modifier
            .fillMaxSize()
            .padding(horizontal = hp, vertical = vp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(gap),
    ) {
        // Both columns take weight 1f, so they split the width left after padding and gap equally.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            LoginIntro(false, true)
            Spacer(Modifier.height(18.dp))
            PhonePairing(address, qrSize)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            LoginFields(server, user, pass, error, onServer, onUser, onPass, true, onLogin)
        }
    }
}

// Draws the app name, brand line and login hint, either with name and brand in one row
// or stacked full width.
@Composable
private fun LoginIntro(centered: Boolean, sideBySide: Boolean = false) {
    // Only the stacked layout reads this; the side-by-side row always starts at the leading edge,
    // whatever centered is.
    val align = if (centered) TextAlign.Center else TextAlign.Start
    if (sideBySide) {
        // Name and brand share a bottom-aligned row; the hint goes below it
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
            Text(
                stringResource(R.string.app_name),
                color = Ivory, fontSize = 34.sp, fontWeight = FontWeight.Bold,
                fontFamily = MashhadFont,
            )
            Spacer(Modifier.width(12.dp))
            // The 8dp bottom padding lifts the 14sp brand off the row's bottom edge, so it does
            // not sit flush with the foot of the 34sp name.
            Text(
                stringResource(R.string.brand_latin),
                color = Gold, fontSize = 14.sp, fontFamily = MashhadFont,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.login_hint),
            color = Muted, fontSize = 15.sp, fontFamily = MashhadFont, lineHeight = 22.sp,
        )
        // Returning here stops the stacked texts below from being drawn too.
        return
    }
    // Each stacked text fills the width because textAlign places lines only within the text's own
    // bounds; without it Center would show no effect.
    Text(
        stringResource(R.string.app_name),
        style = MaterialTheme.typography.headlineLarge,
        textAlign = align,
        modifier = Modifier.fillMaxWidth(),
    )
    Text(
        stringResource(R.string.brand_latin),
        color = Gold, fontSize = 18.sp, fontFamily = MashhadFont,
        textAlign = align,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(12.dp))
    Text(
        stringResource(R.string.login_hint),
        color = Muted,
        textAlign = align,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Shows the local pairing address as a QR code, link and code, or a note when there is no network. */
@Composable
private fun PhonePairing(address: PairServer.Address?, qrSize: Dp) {
    if (address == null) {
        Text(
            text = stringResource(R.string.pair_no_network),
            color = muted,
            fontSize = 14.sp,
            fontFamily = mashhadFont,
        )
        // Without an address, the pairing details and the privacy note below are both skipped.
        return
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        QrCode(address.qr, Modifier.size(qrSize))
        Spacer(Modifier.width(16.dp))
        Column(verticalArrangement = Arrangement.Top) {
            Text(
                stringResource(R.string.pair_title),
                color = ivory,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = mashhadFont,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.pair_manual),
                color = muted,
                fontSize = 13.sp,
                fontFamily = mashhadFont,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(4.dp))
            // The URL is always laid out left to right.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Text(
                    address.url.removePrefix("http://"),
                    color = gold,
                    fontSize = 14.sp,
                    fontFamily = mashhadFont,
                    maxLines = 1,
                    softWrap = false,
                )
            }
            Text(
                stringResource(R.string.pair_code, address.code),
                color = gold,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = mashhadFont,
            )
        }
    }
    Spacer(Modifier.height(10.dp))
    Text(
        stringResource(R.string.pair_private),
        color = muted,
        fontSize = 12.sp,
        fontFamily = mashhadFont,
        lineHeight = 17.sp,
    )
}

/** Renders [content] as a QR code with ZXing: dark modules in navy on a white background; draws nothing if encoding fails. */
@Composable
private fun QrCode(content: String, modifier: Modifier) {
    // Keyed on content, so the matrix is rebuilt only when the pairing address changes, not on
    // every recomposition.
    val matrix = remember(content) {
        // An encoding failure, such as content too long for a QR code, yields null, and the
        // composable then draws nothing instead of throwing during composition.
        runCatching {
            // Width and height 0 make ZXing return the smallest matrix, with one cell per module.
            // MARGIN 1 keeps a one-module quiet zone on each side, so a 25-module code gives a
            // 27×27 matrix.
            QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 1))
        }.getOrNull()
    } ?: return

    Canvas(modifier = modifier.clip(RoundedCornerShape(10.dp)).background(Color.White)) {
        // The cell size comes from the width alone, so the canvas should be square. For example, a
        // 27-cell matrix on 135 px gives 5 px cells.
        val cell = size.width / matrix.width
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                if (matrix.get(x, y)) {
                    // Each cell is drawn half a pixel larger so that neighbouring cells overlap.
                    // This hides hairline seams when the cell size is fractional.
                    drawRect(
                        color = navy,
                        topLeft = Offset(x * cell, y * cell),
                        size = Size(cell + .5f, cell + .5f),
                    )
                }
            }
        }
    }
}

@Composable
private fun LoginFields(
    serverUrl: String,
    username: String,
    password: String,
    error: String?,
    onServer: (String) -> Unit,
    onUsername: (String) -> Unit,
    onPassword: (String) -> Unit,
    loading: Boolean = false,
    onSubmit: () -> Unit,
) {
    // Remembered so focus targets survive recomposition; Next moves server to username to
    // password.
    val userFocus = remember { FocusRequester() }
    val passFocus = remember { FocusRequester() }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // آدرس سرور؛ برای http هشدار نمایش داده می‌شود
        TvField(serverUrl, stringResource(R.string.login_server), imeAction = ImeAction.Next, keyboardType = KeyboardType.Uri, readOnly = loading, onNext = { userFocus.requestFocus() }, onChange = onServer)
        Text(stringResource(R.string.login_server_hint), color = muted, fontSize = 13.sp, textAlign = TextAlign.Center)
        if (serverUrl.trim().startsWith("http://", ignoreCase = true)) {
            Text(stringResource(R.string.warn_http), color = gold, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(10.dp))
        TvField(username, stringResource(R.string.login_user), imeAction = ImeAction.Next, modifier = Modifier.focusRequester(userFocus), readOnly = loading, onNext = { passFocus.requestFocus() }, onChange = onUsername)
        Spacer(Modifier.height(10.dp))
        // Done on the password field submits through onNext.
        TvField(password, stringResource(R.string.login_pass), secret = true, imeAction = ImeAction.Done, modifier = Modifier.focusRequester(passFocus), readOnly = loading, onNext = onSubmit, onChange = onPassword)
        // Shown only for a non-null, non-blank error.
        if (!error.isNullOrBlank()) { Spacer(Modifier.height(10.dp)); Text(messageFor(error), color = gold, textAlign = TextAlign.Center) }
        Spacer(Modifier.height(16.dp))
        TvButton(stringResource(R.string.login_action), enabled = true, onClick = onSubmit)
    }
}

// --- مسدود/به‌روزرسانی ---

@Composable
private fun BlockedScreen(blocked: Gate.Blocked) {
    val ctx = LocalContext.current
    Column(
        Modifier.fillMaxSize().padding(if (isPhoneLayout()) 20.dp else 80.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text(blockedTitle(blocked.code), style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(12.dp))
        // Maintenance and disabled show the server's detail text as-is; other codes go through
        // messageFor, and a blank result shows nothing.
        val msg = when (blocked.code) {
            "maintenance", "disabled" -> blocked.detail
            else -> messageFor(blocked.code)
        }
        if (msg.isNotBlank()) Text(msg, color = muted)
        if (blocked.code == "update" && blocked.detail.startsWith("https://")) {
            Spacer(Modifier.height(20.dp))
            // لینک به‌روزرسانی فقط برای آدرس‌های https باز می‌شود
            val updateLabel = stringResource(R.string.update_action)
            // Keyed on ctx and blocked so the lambda is rebuilt when either changes; it opens
            // blocked.detail, already limited to https by the check above.
            val openChangelog = remember(ctx, blocked) {
                {
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(blocked.detail))
                    )
                }
            }
            TvButton(updateLabel, openChangelog)
        }
    }
}

// Full-screen list page: a header row with back button, title and optional actions,
// followed by the page content filling the remaining height.
@Composable
private fun ListPage(
    title: String,
    onBack: () -> Unit,
    onSearch: (() -> Unit)? = null,
    onFavorites: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val phone = isPhoneLayout()
    Column(Modifier.fillMaxSize().padding(horizontal = if (phone) 12.dp else 36.dp, vertical = if (phone) 12.dp else 20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TvButton(stringResource(R.string.back), onBack)
            Spacer(Modifier.width(12.dp))
            // With weight(1f) the title takes only the leftover width and is cut to one line, so
            // the action buttons stay at the right edge.
            Text(
                title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            PageActions(onSearch, onFavorites)
        }
        Spacer(Modifier.height(16.dp))
        // The weight fills only the height left below the header.
        Box(Modifier.weight(1f).fillMaxWidth()) { content() }
    }
}


/**
 * Emits its buttons straight into the caller's layout with no wrapper of its own, so the caller's
 * Row places them inline after the title.
 */
@Composable

fun PageActions(onSearch: (() -> Unit)?, onFavorites: (() -> Unit)?) {
    // The spacer sits inside each null check, so a gap appears only before a button that is
    // actually shown.
    if (onSearch != null) { Spacer(Modifier.width(8.dp)); TvButton(stringResource(R.string.search), onSearch) }
    if (onFavorites != null) { Spacer(Modifier.width(8.dp)); TvButton(stringResource(R.string.favorites), onFavorites) }
}

@Composable
internal fun ChannelButton(entity: ItemEntity, onClick: () -> Unit) {
    // Focus swaps colours: gold background with navy text.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // Only numbers 1..9999 are shown; otherwise a bullet is displayed.
    val number = channelNumber(entity).takeIf { it in 1..9999 }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (focused) Gold else CardNavy)
            .border(1.dp, Gold, shape)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 48dp width keeps titles aligned across rows.
        Text(
            text = number?.toString() ?: "•",
            modifier = Modifier.width(48.dp),
            color = if (focused) Navy else Gold,
            fontSize = 18.sp,
            fontFamily = MashhadFont,
        )
        // Image and spacer are skipped for blank posters, so those titles start right after the
        // number column.
        if (!entity.poster.isNullOrBlank()) {
            val context = LocalContext.current
            // Decodes at 96x96 pixels and crops into a 40dp box.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(entity.poster)
                    .size(96, 96)
                    .crossfade(false)
                    .build(),
                contentDescription = null,
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(6.dp)),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(10.dp))
        }
        Text(
            text = entity.title,
            color = if (focused) Navy else Ivory,
            fontSize = 18.sp,
            fontFamily = MashhadFont,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun RotationButton() {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("mashhad_ui", Context.MODE_PRIVATE) }
    // Defaults to true until the user first toggles it.
    var on by remember { mutableStateOf(prefs.getBoolean("rotate_video", true)) }
    // The remembered lambda captures the state holder, so it reads the current value on every
    // click.
    TvButton(
        stringResource(if (on) R.string.rotate_on else R.string.rotate_off),
        remember(prefs) {
            {
                on = !on
                // Saves the value after it is flipped, so the stored flag matches the label.
                prefs.edit().putBoolean("rotate_video", on).apply()
            }
        },
    )
}

// 0 when the name contains an Arabic-block character, 1 otherwise, so Arabic names sort first.
private fun arabicFirst(name: String): Int =
    if (name.none { it.code in 0x0600..0x06FF }) 1 else 0

/**
 * Sort keys in order: pin position (live with groups only), Arabic-first, channel number (live
 * only), then name. Unpinned ids map to Int.MAX_VALUE, so they follow all pinned ones; with pinned
 * ["b","a"], "b" sorts before "a".
 */
fun <T> catalogOrder(
    kind: String,
    name: (T) -> String,
    number: (T) -> Int,
    groups: Boolean = false,
    id: (T) -> String = { "" },
    pinned: List<String> = emptyList(),
): Comparator<T> = compareBy(
    { if (groups && kind == "live") pinned.indexOf(id(it)).let { p -> if (p < 0) Int.MAX_VALUE else p } else 0 },
    { arabicFirst(name(it)) },
    { if (kind == "live") number(it) else 0 },
    name,
)

internal fun lastLiveRequest(context: Context): PlayRequest? {
    val prefs = context.getSharedPreferences("mashhad_ui", Context.MODE_PRIVATE)
    // A missing or blank id means no replayable channel, so no request is built.
    val id = prefs.getString("last_live_id", null)?.takeIf { it.isNotBlank() } ?: return null
    return PlayRequest(
        "live",
        id,
        prefs.getString("last_live_title", "") ?: "",
        prefs.getString("last_live_poster", null),
        prefs.getString("last_live_ext", null),
        null,
        0L,
        null,
    )
}

/**
 * Keys must match those read in lastLiveRequest; apply() writes asynchronously.
 */
private fun rememberLive(context: Context, item: ItemEntity) {
    context.getSharedPreferences("mashhad_ui", Context.MODE_PRIVATE).edit()
        .putString("last_live_id", item.refId)
        .putString("last_live_category", item.categoryId)
        .putString("last_live_title", item.title)
        .putString("last_live_poster", item.poster)
        .putString("last_live_ext", item.extension)
        .apply()
}

// Live-TV start screen: loads the live categories and channels, restores the
// last channel (or the first one), moves focus into the screen and handles the back keys.
@Composable
private fun TvLiveStart(
    graph: AppGraph,
    onBack: () -> Unit,
    onPlay: (ItemEntity) -> Unit,
) {
    val categories by remember { graph.db.catalog().categories("live") }.collectAsState(initial = emptyList())
    val pinnedIds by PinnedPackages.ids.collectAsState()
    // Re-sorts whenever the categories or pinned ids change.
    val orderedCategories = remember(categories, pinnedIds) { categories.sortedWith(catalogOrder("live", { it.name }, { 0 }, true, { it.categoryId }, pinnedIds)) }
    val firstCategory = orderedCategories.firstOrNull()
    val categoryId = firstCategory?.categoryId.orEmpty()
    val items by remember(categoryId) { graph.db.catalog().itemsInSourceOrder("live", categoryId) }.collectAsState(initial = emptyList())
    val focusRequester = remember { FocusRequester() }
    val context = LocalContext.current
    var ready by remember { mutableStateOf(false) }
    var saved by remember { mutableStateOf<ItemEntity?>(null) }
    var started by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        val preferences = context.getSharedPreferences("mashhad_ui", 0)
        // A blank stored id counts as no saved channel.
        saved = preferences.getString("last_live_id", null)
            ?.takeIf { it.isNotBlank() }
            ?.let { graph.db.catalog().item("live", it) }
        ready = true
    }

    // Waits for the saved-id lookup before choosing, so the first item cannot win while the lookup
    // is still running; keying on the first item's key re-runs this once channels arrive.
    LaunchedEffect(ready, saved?.key, items.firstOrNull()?.key) {
        if (!ready || started) return@LaunchedEffect
        val target = saved ?: items.firstOrNull() ?: return@LaunchedEffect
        // Set before onPlay so that later re-runs, when the saved item or first item changes,
        // never start playback a second time.
        started = true
        rememberLive(context, target)
        onPlay(target)
    }

    // The node may not be attached yet, so focus is retried a few times.
    LaunchedEffect(Unit) {
        repeat(6) {
            // A throw from requestFocus counts as a failure; six tries 80 ms apart wait about 480
            // ms in all.
            if (runCatching { focusRequester.requestFocus() }.getOrDefault(false)) return@LaunchedEffect
            delay(80)
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent {
                val nativeKey = it.nativeKeyEvent.keyCode
                if (it.key == Key.Back || it.key == Key.Escape || nativeKey == AndroidKeyEvent.KEYCODE_BACK) {
                    // Both down and up are consumed, but onBack fires only on key up, so one press
                    // triggers it once.
                    if (it.type == KeyEventType.KeyUp) onBack()
                    true
                } else {
                    false
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Centered(stringResource(R.string.loading), items.isEmpty())
    }
}

private fun Modifier.categoryLineFocusHandler(
    onFocus: (() -> Unit)?,
    state: MutableState<Boolean>
): Modifier = onFocusChanged {
    // The flag follows both focus gain and loss, but onFocus runs only on gain.
    state.value = it.isFocused
    if (it.isFocused) onFocus?.invoke()
}

fun channelNumber(item: ItemEntity): Int {
    if (item.number > 0) return item.number
    // Otherwise use the first run of up to four digits in the title.
    val fromTitle = Regex("""(\d{1,4})""").find(item.title)?.groupValues?.get(1)?.toIntOrNull()
    // Items with no positive number and no digits in the title get Int.MAX_VALUE, so an ascending
    // sort by this value puts them last. A title like "Sport 12345" yields 1234.
    return fromTitle ?: Int.MAX_VALUE
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Text(title, style = MaterialTheme.typography.titleLarge)
    Spacer(Modifier.height(10.dp))
    content()
}

@Composable
private fun PosterCard(title: String, imageUrl: String?, large: Boolean = false, onClick: () -> Unit) {
    val isFocused = remember { mutableStateOf(false) }
    // A large card is landscape (220x120 dp) and a normal card is portrait (160x220 dp).
    val targetWidth = if (large) 220.dp else 160.dp
    val targetHeight = if (large) 120.dp else 220.dp

    Column(modifier = Modifier.width(targetWidth)) {
        // onFocusChanged must stay before clickable in the chain, because it only reports focus
        // from the focusable that clickable adds after it; reversing them would stop the gold
        // border from appearing.
        Box(
            modifier = Modifier
                .size(width = targetWidth, height = targetHeight)
                .clip(RoundedCornerShape(12.dp))
                .background(cardNavy)
                .border(if (isFocused.value) 3.dp else 1.dp, if (isFocused.value) gold else cardNavy, RoundedCornerShape(12.dp))
                .onFocusChanged { isFocused.value = it.isFocused }
                .clickable(onClick = onClick)
        ) {
            // With a null or blank URL no request is made, and only the navy background shows.
            if (!imageUrl.isNullOrBlank()) {
                val context = LocalContext.current
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(imageUrl)
                        .size(240, 360)
                        .crossfade(false)
                        .build(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            title,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            fontFamily = mashhadFont,
            fontSize = 16.sp
        )
    }
}

@Composable
fun TvButton(label: String, onClick: () -> Unit) {
    TvButton(label, false, onClick = onClick)
}

@Composable
fun TvButton(
    label: String,
    highlighted: Boolean = false,
    requester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    // The phone layout shrinks padding from 28/12 dp to 14/8 dp and the label from 20 sp to 16 sp.
    val bp = isPhoneLayout()
    // focusRequester is attached only when a requester is given. Highlighted swaps to a gold
    // container with navy text.
    Button(
        onClick = onClick,
        modifier = Modifier.let { if (requester != null) it.focusRequester(requester) else it },
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (highlighted) gold else cardNavy,
            contentColor = if (highlighted) navy else ivory,
        ),
        contentPadding = PaddingValues(horizontal = if (bp) 14.dp else 28.dp, vertical = if (bp) 8.dp else 12.dp),
    ) {
        Text(label, fontFamily = mashhadFont, fontSize = if (bp) 16.sp else 20.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun TvField(
    value: String,
    hint: String,
    password: Boolean = false,
    imeAction: ImeAction = ImeAction.Done,
    onAction: () -> Unit = {},
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    compact: Boolean = false,
    onValueChange: (String) -> Unit,
) {
    // Drives the border colour: gold while focused, muted otherwise. onFocusChanged comes before
    // border, and padding after it, so the padding falls inside the border.
    var focused by remember { mutableStateOf(false) }
    // A password field always uses KeyboardType.Password, whatever keyboardType is passed. Done
    // and Next both call onAction, so either imeAction works with one callback.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = TextStyle(
            color = ivory,
            fontSize = if (compact) 18.sp else 22.sp,
            fontFamily = mashhadFont,
            textAlign = TextAlign.Center,
        ),
        cursorBrush = SolidColor(gold),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (password) KeyboardType.Password else keyboardType,
            imeAction = imeAction,
        ),
        keyboardActions = KeyboardActions(onDone = { onAction() }, onNext = { onAction() }),
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .border(2.dp, if (focused) gold else muted, RoundedCornerShape(10.dp))
            .padding(horizontal = 16.dp, vertical = if (compact) 9.dp else 14.dp),
        decorationBox = { inner ->
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Placeholder shown while the field is empty
                if (value.isEmpty()) {
                    // The hint is 2 to 4 sp smaller than typed text: 16 vs 18 compact, 18 vs 22
                    // otherwise.
                    Text(
                        hint, color = muted, fontSize = if (compact) 16.sp else 18.sp,
                        fontFamily = mashhadFont, textAlign = TextAlign.Center,
                    )
                }
                // Drawn after the hint so the text and cursor layer sit above the placeholder in
                // the Box. The hint is only composed while value is empty.
                inner()
            }
        },
    )
}

/**
 * The second spacer is kept even when loading is false.
 */
@Composable
private fun Centered(message: String, loading: Boolean) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineLarge)
            Spacer(Modifier.height(16.dp))
            if (loading) CircularProgressIndicator(color = Gold)
            Spacer(Modifier.height(12.dp))
            Text(message, color = Muted)
        }
    }
}

/**
 * Unlisted codes show the generic error; "update" reuses the update title.
 */
@Composable
private fun messageFor(code: String) = stringResource(
    when (code) {
        "offline" -> R.string.err_offline
        "banned" -> R.string.err_banned
        "expired" -> R.string.err_expired
        "cleartext" -> R.string.err_cleartext
        "empty_provider" -> R.string.err_not_ready
        "server" -> R.string.err_server
        "update" -> R.string.update_title
        "unsupported_schema" -> R.string.err_schema
        "disabled" -> R.string.err_disabled
        "invalid" -> R.string.err_login
        else -> R.string.err_generic
    },
)

/**
 * Unknown reasons fall back to the generic error text.
 */
@Composable
private fun blockedTitle(reason: String) = stringResource(
    when (reason) {
        "update" -> R.string.update_title
        "maintenance" -> R.string.maintenance_title
        "disabled" -> R.string.disabled_title
        else -> R.string.err_generic
    },
)

/**
 * Any kind besides "live" and "movie" gets the series heading.
 */
@Composable
private fun titleFor(kind: String) = stringResource(
    when (kind) { "live" -> R.string.home_live; "movie" -> R.string.home_movies; else -> R.string.home_series },
)

/**
 * The caller picks the resume point; the sixth and last fields stay null.
 */
fun ItemEntity.toRequest(resumeMs: Long) =
    PlayRequest(kind, refId, title, poster, extension, null, resumeMs, null)

/**
 * Resumes at the saved positionMs with the saved subtitle; the sixth field comes from graph.direct
 * by kind and refId.
 */
private fun ProgressEntity.toRequest(graph: AppGraph) =
    PlayRequest(kind, refId, title, poster, extension, graph.direct.get(kind, refId), positionMs, subtitle)

/**
 * Favorites always start at 0 ms with no subtitle.
 */
private fun FavoriteEntity.toRequest() =
    PlayRequest(kind, refId, title, poster, extension, null, 0L, null)

/**
 * Search page with a text field, a kind filter and per-kind result rows. Which body shows depends
 * on the query length and the state of the results.
 */
@Composable
private fun SearchScreen(
    graph: AppGraph,
    initialQuery: String,
    onBack: () -> Unit,
    onKindSelected: (String?) -> Unit,
    onOpen: (ItemEntity) -> Unit,
) {
    // viewModel keeps one instance per owner, so initialQuery only seeds the first creation. A
    // later value passed in is ignored while that instance lives.
    val vm: SearchViewModel = viewModel(factory = factory { SearchViewModel(graph, initialQuery) })
    val query by vm.query.collectAsState()
    val results by vm.results.collectAsState()
    val activeKind by vm.activeKind.collectAsState()
    val focus = remember { FocusRequester() }
    // Wait briefly so the field is laid out before asking for focus.
    LaunchedEffect(Unit) { kotlinx.coroutines.delay(120); runCatching { focus.requestFocus() } }

    // The lambda reads activeKind when it is invoked, so it passes the filter selected at that
    // moment rather than the one from first composition.
    ListPage(stringResource(R.string.search), onBack, onActiveKind = { onKindSelected(activeKind) }) {
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = vm::setQuery,
                    singleLine = true,
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = AppColor.Accent) },
                    placeholder = { Text(stringResource(R.string.search_hint), color = AppColor.TextMuted) },
                    modifier = Modifier.widthIn(max = 760.dp).focusRequester(focus).focusable(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = AppColor.TextPrimary,
                        unfocusedTextColor = AppColor.TextPrimary,
                        cursorColor = AppColor.Accent,
                        focusedBorderColor = AppColor.Accent,
                        unfocusedBorderColor = AppColor.BorderLight,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                    ),
                )
            }
            // The filter row stays visible in every state, including the short-query hint, so the
            // kind can be chosen before typing.
            item { KindFilter(activeKind, vm::filterKind) }

            when {
                // The length check comes first, so a query that trims to under two characters,
                // such as " a ", shows the hint even when older results or a preparing state are
                // still held.
                query.trim().length < 2 -> item {
                    Box(Modifier.fillMaxWidth().height(220.dp), contentAlignment = Alignment.Center) {
                        Text(stringResource(R.string.search_hint), color = AppColor.TextMuted, fontSize = 20.sp)
                    }
                }
                // This is checked before the empty case, so the not-found message never appears
                // while results are still being prepared.
                results.preparing -> item {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(top = 34.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        CircularProgressIndicator(color = AppColor.Accent)
                        Text(
                            text = stringResource(R.string.search_preparing),
                            color = AppColor.TextPrimary,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            text = stringResource(R.string.search_preparing_body),
                            color = AppColor.TextMuted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // An empty result only shows the not-found message once a search has run. Before
                // that it falls through to the branch below, where every section is skipped and
                // nothing is drawn.
                results.searched && results.isEmpty -> item {
                    Text(
                        text = stringResource(R.string.search_missing),
                        color = AppColor.TextMuted,
                        fontSize = 20.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                else -> {
                    // Each section is a single lazy item holding both its header and its row, so
                    // the two scroll as one. A section with no results is left out entirely.
                    if (results.movies.isNotEmpty()) item {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            SectionTitle(stringResource(R.string.home_movies))
                            Text(
                                text = stringResource(R.string.home_search_type_note),
                                color = AppColor.TextMuted,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            // Keys only need to be unique within this row. The same id can also
                            // appear in another section's row, but a repeated id inside one list
                            // makes LazyRow throw.
                            items(results.movies, key = { it.id }) { item ->
                                PosterCard(item, onClick = { onOpen(item) }, width = 150.dp, height = 225.dp)
                            }
                        }
                    }
                    if (results.series.isNotEmpty()) item {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            SectionTitle(stringResource(R.string.home_series))
                            Text(
                                text = stringResource(R.string.home_search_type_note),
                                color = AppColor.TextMuted,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            items(results.series, key = { it.id }) { item ->
                                PosterCard(item, onClick = { onOpen(item) }, width = 150.dp, height = 225.dp)
                            }
                        }
                    }
                    if (results.channels.isNotEmpty()) item {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            SectionTitle(stringResource(R.string.channels))
                            Text(
                                text = stringResource(R.string.home_search_type_note),
                                color = AppColor.TextMuted,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            items(results.channels, key = { it.id }) { item ->
                                ChannelCard(item, onClick = { onOpen(item) })
                            }
                        }
                    }
                    if (results.meaning.isNotEmpty()) item {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            SectionTitle(stringResource(R.string.search_related))
                            Text(
                                text = stringResource(R.string.home_search_type_note),
                                color = AppColor.TextMuted,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            // This row can mix kinds. isChannel is tested first, so an item
                            // flagged as both channel and series gets a channel card.
                            items(results.meaning, key = { it.id }) { item ->
                                when {
                                    item.isChannel -> ChannelCard(item, onClick = { onOpen(item) })
                                    item.isSeries -> PosterCard(item, onClick = { onOpen(item) }, width = 150.dp, height = 225.dp)
                                    else -> PosterCard(item, onClick = { onOpen(item) }, width = 150.dp, height = 225.dp)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Row of buttons, one per kind. A null kind means no filter, and selected == kind highlights "all"
 * when nothing is selected.
 */
@Composable
private fun KindFilter(
    selected: String?,
    onSelect: (String?) -> Unit,
) {
    val options = listOf(
        null to stringResource(R.string.filter_all),
        "movie" to stringResource(R.string.home_movies),
        "series" to stringResource(R.string.home_series),
        "live" to stringResource(R.string.channels),
    )

    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Items are addressed by index without keys, which relies on the options list keeping a
        // fixed order.
        items(options.size) { index ->
            val (kind, label) = options[index]
            TvButton(label, selected = selected == kind, onClick = { onSelect(kind) })
        }
    }
}

/**
 * Reports the tapped position within items, so callers must build items from the list they index
 * back into, in the same order.
 */
@Composable
private fun ResultRow(title: String, items: List<Pair<String, String>>, onClick: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("$title (${items.size})", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(10.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            items(items.size) { index ->
                val (name, _) = items[index]
                Button(onClick = { onClick(index) }) { Text(name) }
            }
        }
    }
}

@Composable
private fun FavoritesScreen(
    graph: AppGraph,
    initialKind: String?,
    onBack: () -> Unit,
    onRemove: (String?) -> Unit,
    onOpen: (FavoriteEntity) -> Unit
) {
    // Kept across recompositions so collectAsState keeps one collection rather than restarting on
    // each recomposition.
    val favoritesFlow = remember { graph.db.catalog().favorites() }
    // Starts empty, so "No favorites" shows until the first emission arrives.
    val favoritesRaw by favoritesFlow.collectAsState(initial = emptyList<FavoriteEntity>())
    // Seeded once; later changes to initialKind are ignored.
    val favoritesState = remember { mutableStateOf(initialKind) }
    val movies = remember(favoritesRaw) { favoritesRaw.filter { it.kind == "movie" } }
    // Episodes are grouped with series and appear under the "series" filter.
    val series = remember(favoritesRaw) { favoritesRaw.filter { it.kind == "series" || it.kind == "episode" } }
    val live = remember(favoritesRaw) { favoritesRaw.filter { it.kind == "live" } }

    ListPage(
        stringResource(R.string.favorites),
        onBack,
        { onRemove(favoritesState.value) }
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Kind filter; null shows every section
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(null, "movie", "series", "live").forEach { kind ->
                        Button(onClick = { favoritesState.value = kind }) { Text(kind ?: "all") }
                    }
                }
            }
            // Only checks the whole list: a filter whose kind has no entries, or entries of other
            // kinds, shows no section and no message.
            if (favoritesRaw.isEmpty()) {
                item { Text("No favorites") }
            }
            if ((favoritesState.value == null || favoritesState.value == "movie") && movies.isNotEmpty()) {
                item {
                    // Index maps back into movies because the row was built from it.
                    ResultRow("movie", movies.map { it.title to it.poster.orEmpty() }) { index -> onOpen(movies[index]) }
                }
            }
            if ((favoritesState.value == null || favoritesState.value == "series") && series.isNotEmpty()) {
                item {
                    ResultRow("series", series.map { it.title to it.poster.orEmpty() }) { index -> onOpen(series[index]) }
                }
            }
            if ((favoritesState.value == null || favoritesState.value == "live") && live.isNotEmpty()) {
                item {
                    ResultRow("live", live.map { it.title to it.poster.orEmpty() }) { index -> onOpen(live[index]) }
                }
            }
        }
    }
}

/**
 * Status card for the assistant: current state, catalog counts and on/off and download controls.
 */
@Composable
private fun AssistantPanel(graph: AppGraph) {
    val assistant = graph.assistant
    val state by assistant.state.collectAsState()
    val enabled by assistant.enabled.collectAsState()
    val dao = graph.db.catalog()
    // remember keeps one flow per composition, so recomposing does not restart the query; 0 shows
    // until the first emission.
    val titles by remember { dao.titleCount() }.collectAsState(0)
    val details by remember { dao.detailCount() }.collectAsState(0)
    // Falls back to 0 whenever the state is not Ready; that count is only displayed in the Ready
    // branch.
    val version = (state as? AssistantState.Ready)?.version ?: 0
    // Keyed on version, so a new Ready version re-queries instead of reusing the old flow.
    val understood by remember(version) { dao.understoodCount(version) }.collectAsState(0)
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(CardNavy).padding(16.dp)
    ) {
        Text(stringResource(R.string.assistant_title), style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(6.dp))
        Text(
            when (val current = state) {
                AssistantState.Off -> stringResource(R.string.assistant_off)
                AssistantState.Unsupported -> stringResource(R.string.assistant_unsupported)
                AssistantState.Starting -> stringResource(R.string.loading)
                is AssistantState.WaitingForWifi -> stringResource(R.string.assistant_wifi, current.megabytes)
                AssistantState.NoSpace -> stringResource(R.string.assistant_space)
                AssistantState.Offline -> stringResource(R.string.assistant_offline)
                is AssistantState.Downloading -> stringResource(R.string.assistant_downloading, (current.progress * 100).toInt())
                is AssistantState.Ready -> stringResource(R.string.assistant_ready, understood, titles, details)
                AssistantState.Failed -> stringResource(R.string.assistant_failed)
            },
            color = Ivory
        )
        Spacer(Modifier.height(6.dp))
        Text(stringResource(R.string.assistant_privacy), color = Muted, fontSize = 14.sp)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            TvButton(stringResource(if (enabled) R.string.assistant_turn_off else R.string.assistant_turn_on)) {
                assistant.setEnabled(!enabled)
            }
            // A manual download is offered only while waiting for Wi-Fi.
            if (state is AssistantState.WaitingForWifi) {
                TvButton(stringResource(R.string.assistant_download_now)) { assistant.downloadNow() }
            }
        }
    }
}

/**
 * Side dock with a channel column (shown only when [pane] is 1) next to a category column,
 * always laid out left to right. Each column scrolls to keep its focused index visible.
 */
@Composable
fun TvChannelDock(categories: List<CategoryEntity>, channels: List<ItemEntity>, categoryIndex: Int, channelIndex: Int, pane: Int, playingId: String?, favoriteIds: Set<String>, openedIndex: Int) {
    val categoryState = rememberLazyListState()
    // Held outside the pane check, so the channel list keeps its scroll position while hidden and
    // reshown.
    val channelState = rememberLazyListState()
    // Keying on size as well as index reruns the reveal when a list is loaded or replaced while
    // the index stays the same.
    LaunchedEffect(categoryIndex, categories.size) { reveal(categoryState, categoryIndex, categories.size) }
    LaunchedEffect(channelIndex, channels.size) { reveal(channelState, channelIndex, channels.size) }

    // Under a right-to-left locale the Row would otherwise put the channel column on the right of
    // the categories.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Column(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth(0.42f)
                .background(Color(0x990B1530))
                .padding(6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (pane == 1) {
                    // With both columns shown, channels get 1.35 / 2.35 ≈ 57% of the row;
                    // otherwise categories take the full width.
                    LazyColumn(Modifier.weight(1.35f).fillMaxHeight(), state = channelState) {
                        items(channels.size) { index ->
                            val item = channels[index]
                            ChannelRow(
                                item = item,
                                focused = index == channelIndex,
                                playing = item.id == playingId,
                                favorite = item.id in favoriteIds,
                            )
                        }
                    }
                }
                LazyColumn(Modifier.weight(1f).fillMaxHeight(), state = categoryState) {
                    items(categories.size) { index ->
                        CategoryRow(
                            item = categories[index],
                            selected = index == openedIndex,
                            focused = pane == 0 && index == categoryIndex,
                        )
                    }
                }
            }
        }
    }
}

/** اگر اندیس وارد/خارج بصری باشد، فقط با اسکرول کم‌منتقل کن (بدون پرش کل صفحه). */
private suspend fun reveal(state: LazyListState, index: Int, size: Int) {
    if (size <= 0) return
    // An out-of-range index is clamped to the nearest end, so callers may pass past-the-end
    // values.
    val i = index.coerceIn(0, size - 1)
    val info = state.layoutInfo
    val visible = info.visibleItemsInfo
    // Before the first layout pass nothing is visible, so there is no frame to compare against and
    // we jump directly.
    if (visible.isEmpty()) {
        state.scrollToItem(i)
        return
    }
    val first = visible.first().index
    val last = visible.last().index
    when {
        i < first -> state.scrollToItem(i)               // بالاتر از قاب → برو به لبهٔ بالا
        // i == last also scrolls, because the last visible item may be only partly shown.
        i >= last -> {                                   // پایین‌تر از قاب → پایین بیاور با همان اسکرول کم
            // This is one less than the number of visible items. For example, first=10, last=15,
            // i=16 gives 5, so top=12.
            val visibleCount = (last - first).coerceAtLeast(1)
            val top = (i - visibleCount + 1).coerceAtLeast(0)
            state.scrollToItem(top)
        }
        else -> { /* داخل قاب دیده می‌شود → تکان نخور */ }
    }
}

@Composable
private fun DockLine(text: String, num: Int?, active: Boolean, menuOpen: Boolean, showStar: Boolean, maxTitleLines: Int = 1) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 2.dp)
            .background(if (active) getGold().copy(alpha = .85f) else Color.Transparent)
            .padding(horizontal = 4.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // نوار کوچک طلایی در سمت چپ اگر منو باز باشد
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(18.dp)
                .background(if (menuOpen) getGold() else Color.Transparent)
        )
        Spacer(Modifier.width(6.dp))
        // Numbers outside 1..9999 are hidden, which keeps them inside the fixed 28dp column.
        if (num != null && num in 1..9999) {
            Text(
                num.toString(),
                modifier = Modifier.width(28.dp),
                color = if (active) getNavy() else getGold(),
                fontFamily = getMashhadFont(),
                fontSize = 14.sp,
                maxLines = 1
            )
        }
        if (showStar) Text("★", color = if (active) getNavy() else getGold(), modifier = Modifier.padding(end = 4.dp), fontFamily = getMashhadFont())
        Text(
            text, modifier = Modifier.weight(1f),
            color = if (active) getNavy() else getIvory(),
            fontFamily = getMashhadFont(), fontSize = 15.sp, maxLines = maxTitleLines, overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun CategoryLine(
    text: String,
    iconUrl: String?,
    isProvidersHeader: Boolean = false,
    modifier: Modifier = Modifier,
    onFocusedCb: (() -> Unit)? = null,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // وضعیت فوکوس را نگه دار و هنگام گرفتن فوکوس callback را صدا بزن
    val onFocus = remember(onFocusedCb) {
        { fs: FocusState ->
            focused = fs.isFocused
            if (fs.isFocused) onFocusedCb?.invoke()
        }
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (focused || isProvidersHeader) getGold() else getCardNavy())
            .border(if (focused) 3.dp else 1.dp, getGold(), shape)
            .onFocusChanged(onFocus)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null or blank URL drops both the icon and its spacer.
        if (!iconUrl.isNullOrBlank()) {
            val ctx = LocalContext.current
            // Decodes at 128x128 pixels instead of the full image size.
            val req = ImageRequest.Builder(ctx).data(iconUrl).size(128, 128).crossfade(false).build()
            AsyncImage(
                model = req,
                contentDescription = null,
                modifier = Modifier.size(52.dp).clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(14.dp))
        }
        Text(
            text,
            color = if (focused || isProvidersHeader) getNavy() else getIvory(),
            fontFamily = getMashhadFont(), fontSize = 18.sp,
            maxLines = 2, overflow = TextOverflow.Ellipsis
        )
    }
}
