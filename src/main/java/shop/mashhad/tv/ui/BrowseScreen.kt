/*
 * Shows the browse screen for one catalog kind. On a non-phone layout "live" goes to TvLiveStart,
 * and "movie" or "series" go to CinemaBrowse on any layout. Every other case lists the kind's
 * categories from the catalog database, sorted with the pinned ids, and each row shows a poster
 * taken from a representative item.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import shop.mashhad.tv.R
import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.ItemEntity

@Composable
fun CategoryLine(title: String, subtitle: String, onClick: () -> Unit) {
    // Short form that passes fixed values for the longer overload's remaining parameters.
    CategoryLine(title, subtitle, false, Modifier, null, onClick)
}

@Composable
fun BrowseScreen(
    graph: AppGraph,
    kind: String,
    onBack: () -> Unit,
    onSearch: (String) -> Unit,
    onFavorites: (String) -> Unit,
    onCategory: (kind: String, id: String) -> Unit,
    onItem: (ItemEntity) -> Unit,
    onItemLong: (ItemEntity) -> Unit,
) {
    val phoneNow = isPhoneLayout()
    // پوسته تلویزیون: بخش زنده با صفحهٔ شروع ویژهٔ خود (TvLiveStart) باز می‌شود؛
    // فیلم/سریال در CinemaBrowse نمایش داده می‌شوند.
    if (!phoneNow && kind == "live") {
        TvLiveStart(graph, onBack, onItem)
        return
    }
    // This check runs after the TV live branch, so on phones "live" falls through to the category
    // list below.
    if (kind == "movie" || kind == "series") {
        CinemaBrowse(graph, kind, onBack, onItemLong, { id -> onCategory(kind, id) }, { onSearch(kind) }, { onFavorites(kind) })
        return
    }
    // remember(kind) keeps the same Flow across recompositions, so collection only restarts when
    // kind changes. The empty initial list shows the empty text until the first emission.
    val categories by remember(kind) { graph.db.catalog().categories(kind) }.collectAsState(emptyList())
    val posterList by remember(kind) { graph.db.catalog().categoryPosters(kind) }.collectAsState(emptyList())
    // Re-runs whenever posterList changes and starts from an empty map, so rows show no poster
    // until the lookups finish.
    val posters by produceState(emptyMap<String, String?>(), posterList) {
        // Each row carries an item id; that item's own poster stands for the category.
        value = posterList.associate { it.categoryId to graph.db.catalog().item(kind, it.poster)?.poster }
    }
    val pinned by PinnedPackages.ids.collectAsState()
    // Re-sorts only when the categories, kind or pinned ids change. The live kind passes true to
    // catalogOrder.
    val sortedCategories = remember(categories, kind, pinned) {
        categories.sortedWith(catalogOrder(kind, { it.name }, { 0 }, kind == "live", { it.categoryId }, pinned))
    }
    ListPage(titleFor(kind), onBack, { onSearch(kind) }, { onFavorites(kind) }) {
        when {
            sortedCategories.isEmpty() -> Text(
                stringResource(R.string.empty_category),
                style = MaterialTheme.typography.bodyLarge,
            )
            else -> LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(sortedCategories, key = { it.key }) { category ->
                    CategoryLine(category.name, posters[category.categoryId].orEmpty()) {
                        onCategory(kind, category.categoryId)
                    }
                }
            }
        }
    }
}
