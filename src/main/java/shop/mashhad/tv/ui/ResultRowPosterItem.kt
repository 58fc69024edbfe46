/*
 * Draws the poster card for the name and poster at one index, and hands that same index to onOpen
 * on click.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ResultRowPosterItem(
    private val rows: List<Pair<String, String?>>,
    private val onOpen: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (name, poster) = rows[index]
        PosterCard(name, poster) { onOpen(index) }
    }
}
