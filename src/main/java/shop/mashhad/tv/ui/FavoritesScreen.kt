/*
 * Lists saved favorites in movie, series and live rows, narrowed by a kind filter. FavoritesScreen
 * collects the favorites flow, splits it by kind, and shows one ResultRow for each non-empty
 * group. A tap returns the row's index, which is mapped back to the matching FavoriteEntity and
 * passed to onOpen. The active filter is local state that is also passed to onSearch, so a search
 * started here knows the selected kind.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import shop.mashhad.tv.R
import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.FavoriteEntity

/**
 * Reports the tapped position within items, so callers must build items from the list they index
 * back into, in the same order.
 */
@Composable
internal fun ResultRow(title: String, items: List<Pair<String, String?>>, onClick: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The heading carries the count, so three entries read "movie (3)".
        Text("$title (${items.size})", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(10.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Items carry no keys, so each button is identified by its position, the same index
            // reported through onClick.
            items(items.size) { index ->
                val (name, _) = items[index]
                // Only the name is shown, and each button reports its own index.
                Button(onClick = { onClick(index) }) { Text(name) }
            }
        }
    }
}

/**
 * Filtered lists are remembered on favoritesRaw, so they are recomputed only when the flow emits,
 * never when the filter changes.
 */
@Composable
internal fun FavoritesScreen(
    graph: AppGraph,
    initialKind: String?,
    onBack: () -> Unit,
    onSearch: (String?) -> Unit,
    onOpen: (FavoriteEntity) -> Unit
) {
    // Kept across recompositions so collectAsState keeps one collection rather than restarting on
    // each recomposition.
    val favoritesFlow = remember { graph.db.catalog().favorites() }
    // Starts empty, so "No favorites" shows until the first emission arrives.
    val favoritesRaw by favoritesFlow.collectAsState(initial = emptyList<FavoriteEntity>())
    // Seeded once; later changes to initialKind are ignored.
    val activeKind = remember { mutableStateOf(initialKind) }
    // Each filtered list keeps the flow's order, which is both the order shown and the order
    // indexes map back into.
    val movies = remember(favoritesRaw) { favoritesRaw.filter { it.kind == "movie" } }
    // Episodes are grouped with series and appear under the "series" filter.
    val series = remember(favoritesRaw) { favoritesRaw.filter { it.kind == "series" || it.kind == "episode" } }
    // Favorites of any kind other than movie, series, episode or live appear in no row.
    val live = remember(favoritesRaw) { favoritesRaw.filter { it.kind == "live" } }

    // Search receives the kind selected when it is pressed, or null for all.
    ListPage(
        stringResource(R.string.favorites),
        onBack,
        { onSearch(activeKind.value) }
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Kind filter; null shows every section
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // null comes first and is labelled "all"; a press only sets activeKind, which
                    // recomposes the sections below.
                    listOf(null, "movie", "series", "live").forEach { kind ->
                        Button(onClick = { activeKind.value = kind }) { Text(kind ?: "all") }
                    }
                }
            }
            // Only checks the whole list: a filter whose kind has no entries, or entries of other
            // kinds, shows no section and no message.
            if (favoritesRaw.isEmpty()) {
                item { Text("No favorites") }
            }
            // A section shows when the filter is null or names its kind, and its group is not
            // empty.
            if ((activeKind.value == null || activeKind.value == "movie") && movies.isNotEmpty()) {
                item {
                    // Index maps back into movies because the row was built from it.
                    ResultRow("movie", movies.map { it.title to it.poster.orEmpty() }) { index -> onOpen(movies[index]) }
                }
            }
            if ((activeKind.value == null || activeKind.value == "series") && series.isNotEmpty()) {
                item {
                    // An index may land on an episode favorite, since series also holds episodes,
                    // and onOpen receives the entity with its own kind.
                    ResultRow("series", series.map { it.title to it.poster.orEmpty() }) { index -> onOpen(series[index]) }
                }
            }
            if ((activeKind.value == null || activeKind.value == "live") && live.isNotEmpty()) {
                item {
                    // Live favorites map back into live the same way.
                    ResultRow("live", live.map { it.title to it.poster.orEmpty() }) { index -> onOpen(live[index]) }
                }
            }
        }
    }
}
