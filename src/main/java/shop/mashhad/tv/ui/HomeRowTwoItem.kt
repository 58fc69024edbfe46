/*
 * Draws one item of a lazy row as a poster card with its title and poster, and a click passes that
 * same item through rowTwoDetail to onDetail.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import shop.mashhad.tv.data.ItemEntity

private class HomeRowTwoItem(
    private val items: List<ItemEntity>,
    private val onDetail: (ItemEntity) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val it = items[index]
        PosterCard(it.title, it.poster) { rowTwoDetail(onDetail, it) }
    }
}

/** Forwards the clicked item to onDetail. */
private fun rowTwoDetail(onDetail: (ItemEntity) -> Unit, item: ItemEntity) = onDetail(item)
