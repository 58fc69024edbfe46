/*
 * Shows every live category in the same order the player's guide uses, and lets the user pin or
 * unpin a category by clicking its line. The list comes from a database flow combined with the
 * shared pinned id set. Pins change through PinnedPackages.toggle, and whenever the collected id
 * set changes, the list is sorted again and the labels and highlight update.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import shop.mashhad.tv.R
import shop.mashhad.tv.data.AppGraph

// Lists the live categories so packages can be pinned or unpinned.
@Composable
fun PackagesScreen(graph: AppGraph, onBack: () -> Unit) {
    // Captured for PinnedPackages.toggle, which takes a Context.
    val context = LocalContext.current
    // Remembering the flow keeps one query across recompositions. Until the first emission the
    // list is empty, so the empty-category text can show briefly.
    val all by remember { graph.db.catalog().categories("live") }.collectAsState(emptyList())
    // Collected as state, so a change to the pinned set recomposes this screen and reruns the
    // remembered sort below.
    val pinnedIds by PinnedPackages.ids.collectAsState()

    // Sorted in live catalog order, with pinned packages taken into account.
    val ordered = remember(all, pinnedIds) {
        // This re-sorts only when the catalog list or the pinned id set changes.
        all.sortedWith(catalogOrder("live", { it.name }, { 0 }, true, { it.categoryId }, pinnedIds))
    }
    // Resolved once per composition and appended to the name of each pinned row.
    val pinnedMark = stringResource(R.string.pinned_mark)

    ListPage(stringResource(R.string.packages_order), onBack) {
        Column(Modifier.fillMaxSize()) {
            Text(stringResource(R.string.packages_hint), color = Muted)
            Spacer(Modifier.height(12.dp))
            // Empty covers both a catalog with no live categories and the moment before the
            // database's first emission.
            if (ordered.isEmpty()) Text(stringResource(R.string.empty_category),
                style = MaterialTheme.typography.bodyLarge)
            else LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying by the stable item key keeps each row's identity when a pin toggle
                // reorders the list, rather than binding rows by position.
                items(ordered, key = { it.key }) { category ->
                    val pinned = category.categoryId in pinnedIds
                    // The pinned flag is used twice: once for the appended mark and once as
                    // CategoryLine's third argument.
                    CategoryLine(
                        if (pinned) "${category.name}$pinnedMark" else category.name,
                        null, pinned,
                    ) { PinnedPackages.toggle(context, category.categoryId) }
                }
            }
        }
    }
}
