/*
 * Draws one saved-progress entry of a lazy list as a poster card with its title and poster, and
 * hands that entry to onPlay when the card is clicked.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.data.ProgressEntity

private class HomeProgressItem(
    private val items: List<ProgressEntity>,
    private val onPlay: (ProgressEntity) -> Unit,
    private val graph: AppGraph,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index falls outside items.
        val p = items[index]
        PosterCard(p.title, p.poster) { progressPlay(onPlay, p, graph) }
    }
}

/** Hands the clicked entry to onPlay. */
private fun progressPlay(onPlay: (ProgressEntity) -> Unit, entry: ProgressEntity, graph: AppGraph) = onPlay(entry)
