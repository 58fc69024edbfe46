/*
 * Draws one grid cell as a poster card for the item at the given index, and clicking the card
 * passes that same item to onOpen.
 */
package shop.mashhad.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import shop.mashhad.tv.data.ItemEntity

private class CategoryGridItem(
    private val items: List<ItemEntity>,
    private val onOpen: (ItemEntity) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val item = items[index]
        PosterCard(item.title, item.poster) {
            onOpen(item)
        }
    }
}
