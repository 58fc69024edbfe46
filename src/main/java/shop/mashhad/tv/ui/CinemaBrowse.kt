/*
 * Builds the movie or series browse screen from catalog DAO flows, collected as Compose state and
 * filtered to the current kind. The screen is laid out as a vertical list of horizontal shelves.
 * CinemaBrowse owns the caption state, and each CategoryShelf updates it through its onFocus
 * callback when a poster gains focus. Continue and favorite entries are resolved back to catalog
 * items in a coroutine before onOpen runs, while category posters pass their item straight to
 * onOpen. CategoryShelf reads the shared ShelfPlace to decide whether to pull focus back onto one
 * of its posters. CinemaPoster is a focusable poster card that reports focus and clicks through
 * callbacks.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import shop.mashhad.tv.R
import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.CategoryEntity
import shop.mashhad.tv.data.ItemEntity
import shop.mashhad.tv.data.ProgressEntity

/**
 * Movies or series as shelves: continue watching and favorites of this kind first, then one shelf
 * per category. The caption above shows the plot of the focused poster.
 */
@Composable
internal fun CinemaBrowse(
    graph: AppGraph,
    kind: String,
    onBack: () -> Unit,
    onOpen: (ItemEntity) -> Unit,
    onCategory: (String) -> Unit,
    onSearch: () -> Unit,
    onFavorites: () -> Unit,
) {
    // All reads go through the catalog DAO; its flows below are wrapped in remember, so each stays
    // one collection across recompositions.
    val dao = graph.db.catalog()
    val phone = isPhoneLayout()
    // Categories are queried again only when kind changes; until the first emission the list is
    // empty and no category shelves show.
    val genres by remember(kind) { dao.categories(kind) }.collectAsState(emptyList())
    // Progress and favorites hold every kind; the filters below narrow them, so only entries for
    // this screen's kind reach the shelves.
    val progress by remember { dao.progress() }.collectAsState(emptyList())
    val favorites by remember { dao.favorites() }.collectAsState(emptyList())
    // Series are watched as episodes, so their continue shelf holds the episode entries.
    val continuing = remember(progress, kind) { progress.filter { it.kind == if (kind == "movie") "movie" else "episode" } }
    // Favorites must match the page kind exactly, so a series page lists favorited series and
    // never favorited episodes.
    val favored = remember(favorites, kind) { favorites.filter { it.kind == kind } }
    val ordered = remember(genres, kind) { genres.sortedWith(catalogOrder(kind, { it.name }, { 0 })) }
    // Holds the poster that last gained focus; it stays null until a category poster is focused,
    // and while it is null no caption shows.
    val pending = remember { mutableStateOf<ItemEntity?>(null) }
    val scope = rememberCoroutineScope()
    // Continue and favorite entries open the catalog title they stand for; an episode stands for
    // its series, found by the series title the entry keeps as subtitle.
    val openTitle = { id: String?, episodeOf: String? ->
        scope.launch {
            // For an episode, the series key is looked up by title and the part after the first
            // colon is kept, so "series:42" yields "42". A movie entry uses its own id. A missing
            // key leaves ref null, and nothing opens.
            val ref = if (episodeOf != null) dao.seriesKeyByTitle(episodeOf)?.substringAfter(':') else id
            // The item is looked up with the page kind, so an episode resolves to its series row;
            // when no catalog row matches, onOpen is not called.
            ref?.let { dao.item(kind, it) }?.let(onOpen)
        }
        Unit
    }
    ListPage(titleFor(kind), onBack, onSearch, onFavorites) {
        Column(Modifier.fillMaxSize()) {
            // Falls back to the title when the focused item has no plot, and is cut to two lines
            // with an ellipsis.
            pending.value?.let { Text(it.plot ?: it.title, color = Muted, maxLines = 2, overflow = TextOverflow.Ellipsis) }
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                // Fixed keys keep the continue and favorite shelves apart from the category
                // shelves, whose keys come from the category rows.
                if (continuing.isNotEmpty()) item(key = "continue") {
                    Column {
                        Section(stringResource(R.string.home_continue)) {
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                                // Keys come from the progress rows, so a poster keeps its
                                // composition when the list reorders.
                                items(continuing.size, key = { continuing[it].key }) { index ->
                                    ProgressShelfItems(continuing, phone, kind) { p: ProgressEntity ->
                                        openTitle(p.refId, if (p.kind == "episode") p.subtitle.orEmpty() else null)
                                    }(this, index)
                                }
                            }
                        }
                    }
                }
                // The whole favorite shelf, heading included, is left out when no favorite of this
                // kind exists.
                if (favored.isNotEmpty()) item(key = "favorite") {
                    Column {
                        Section(stringResource(R.string.favorites)) {
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                                items(favored.size, key = { favored[it].key }) { index ->
                                    FavoriteShelfItems(favored, phone, kind) { openTitle(it.refId, null) }(this, index)
                                }
                            }
                        }
                    }
                }
                // Adds one shelf per category, in catalogOrder's order. The onFocus lambda writes
                // the focused item into pending, which refreshes the caption above.
                items(ordered, key = { it.key }) { genre ->
                    CategoryShelf(graph, kind, genre, phone, { pending.value = it }, onOpen, { onCategory(genre.categoryId) })
                }
            }
        }
    }
}

/**
 * One category's shelf: its name (which opens the category's grid) over a row of posters. When the
 * last poster opened came from this shelf ([ShelfPlace]), focus goes back to it.
 */
@Composable
internal fun CategoryShelf(
    graph: AppGraph,
    kind: String,
    category: CategoryEntity,
    phone: Boolean,
    onFocus: (ItemEntity) -> Unit,
    onOpen: (ItemEntity) -> Unit,
    onMore: () -> Unit,
) {
    // The query is keyed on kind and category, so the flow is rebuilt if this shelf is reused for
    // another category.
    val items by remember(kind, category.categoryId) { graph.db.catalog().items(kind, category.categoryId) }.collectAsState(emptyList())
    // A category with no items shows nothing, not even its title, and the same holds while the
    // first query is still pending.
    if (items.isEmpty()) return
    // Restore is true only when the shared ShelfPlace names both this kind and this category.
    val restore = ShelfPlace.kind == kind && ShelfPlace.row == category.categoryId
    val focus = remember { FocusRequester() }
    // Runs again when the item count changes, so a shelf whose list grows asks for focus again.
    LaunchedEffect(restore, items.size) {
        if (!restore) return@LaunchedEffect
        // Lets the row lay its posters out before focus is asked for.
        delay(80)
        // A throw, as when no poster holds the requester yet, is swallowed, and focus stays where
        // it was.
        runCatching { focus.requestFocus() }
    }
    Column {
        CategoryLine(category.name, "", onMore)
        Spacer(Modifier.height(10.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            items(items.size, key = { items[it].key }) { index ->
                ItemShelfItems(items, phone, restore, focus, onFocus, kind, category.categoryId, onOpen)(this, index)
            }
        }
    }
}

/**
 * A portrait poster with its title below. [focusRequester], when given, lets a shelf put focus
 * back on it; [onFocus] runs whenever it gains focus and [onSelect] on a click.
 */
@Composable
internal fun CinemaPoster(
    title: String,
    poster: String?,
    isPhone: Boolean,
    focusRequester: FocusRequester?,
    onFocus: () -> Unit,
    onSelect: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // Phone layouts use narrower posters. Height is 1.5 times width, so 110dp gives 165dp and
    // 150dp gives 225dp.
    val width = if (isPhone) 110.dp else 150.dp
    val shape = RoundedCornerShape(10.dp)
    // The whole card is one focusable click target; onFocusChanged stays before clickable so it
    // sees the focus clickable adds.
    Column(
        Modifier
            .width(width)
            .let { if (focusRequester != null) it.focusRequester(focusRequester) else it }
            .onFocusChanged {
                // focused drives the border below; onFocus runs only when focus is gained, not
                // when it is lost.
                focused = it.isFocused
                if (it.isFocused) onFocus()
            }
            .clickable(onClick = onSelect)
    ) {
        Box(
            Modifier
                .size(width, width * 1.5f)
                .clip(shape)
                .background(CardNavy)
                .border(if (focused) 3.dp else 1.dp, if (focused) Gold else CardNavy, shape)
        ) {
            // A null or blank poster URL skips the image and leaves the navy box with its border.
            if (!poster.isNullOrBlank()) {
                AsyncImage(model = poster, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
        Spacer(Modifier.height(6.dp))
        // Titles wrap to two lines and then end in an ellipsis, inside the card's fixed width.
        Text(title, color = Ivory, fontFamily = MashhadFont, fontSize = if (isPhone) 13.sp else 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}
