/*
 * Two composable screens that read catalog data through the app graph and hand the user's choice
 * back through callbacks. The category screen watches the database rows for one kind and category,
 * re-sorts non-live rows in memory, and shows them inside ListPage as either a channel list or a
 * poster grid. The series screen loads one series detail per id and passes it, with a failure
 * flag, to CinematicSeries.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import shop.mashhad.tv.R
import shop.mashhad.tv.core.SeriesDetail
import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.ItemEntity
import shop.mashhad.tv.data.PlayRequest

@Composable
internal fun CategoryScreen(
    graph: AppGraph,
    kind: String,
    categoryId: String,
    onBack: () -> Unit,
    onSearch: (String) -> Unit,
    onFavorites: (String) -> Unit,
    onOpen: (ItemEntity) -> Unit,
) {
    // Live channels keep provider order; other kinds are sorted with catalogOrder.
    val items by remember(kind, categoryId) {
        // The query flow is remembered on kind and categoryId, so a new query is built only when
        // either changes.
        if (kind == "live") graph.db.catalog().itemsInSourceOrder(kind, categoryId)
        else graph.db.catalog().items(kind, categoryId)
    }.collectAsState(emptyList())
    // Sorting runs again only when the database emits a new list or the kind changes, not on every
    // recomposition.
    val ordered = remember(items, kind) {
        if (kind == "live") items
        else items.sortedWith(catalogOrder(kind, { it.title }, { channelNumber(it) }))
    }
    ListPage(titleFor(kind), onBack, { onSearch(kind) }, { onFavorites(kind) }) {
        // Collection starts from an empty list, so this message also shows until the first
        // database emission arrives.
        if (ordered.isEmpty()) Text(stringResource(R.string.empty_category), style = MaterialTheme.typography.bodyLarge)
        else if (kind == "live") {
            // Live channels are shown as a list.
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keys must be unique within the list, because lazy layouts reject duplicate keys.
                items(ordered, key = { it.key }) { item ->
                    ChannelButton(item) {
                        onOpen(item)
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
                // The same key rule applies to the grid.
                items(ordered, key = { it.key }) { item ->
                    PosterCard(
                        item.title, item.poster,
                        onClick = { onOpen(item) },
                    )
                }
            }
        }
    }
}

// ─────────────────────────── Series detail ─────────────────────────────
@Composable
internal fun SeriesScreen(graph: AppGraph, seriesId: String, onBack: () -> Unit, onSearch: () -> Unit, onFavorites: () -> Unit, onPlay: (PlayRequest) -> Unit) {
    // State is keyed on seriesId, so opening another series resets to null instead of showing the
    // previous detail.
    val detail = remember(seriesId) { mutableStateOf<SeriesDetail?>(null) }
    val failed = remember(seriesId) { mutableStateOf(false) }
    // When seriesId changes, the running load is cancelled and a new one starts.
    LaunchedEffect(seriesId) {
        val result = graph.library.seriesDetail(seriesId)
        detail.value = result
        // Null detail with failed false means still loading, and null with failed true means the
        // load returned nothing.
        failed.value = result == null
    }
    // The series detail is shown with the cinematic layout; a missing result marks it as failed.
    CinematicSeries(graph, detail.value, failed.value, onBack, onSearch, onFavorites, onPlay)
}
